package unnamed;

final class KeepAliveThread extends Thread {

	private boolean stopped;
	private TunnelConnection connection;

	KeepAliveThread(TunnelConnection connection) { 
	this.connection = connection;
	this.stopped = false;
	}

	public final void halt() {
	// The flag is set before the notify, so a run() waking from wait sees it and exits.
	this.stopped = true;
	synchronized(this) { notifyAll(); }
	}

	public final void run()
	{
	while (!this.stopped)
	{
		/* Wait, then send a keep-alive control message. */
		while (!this.stopped)
		{
			synchronized(this) {
				   // Keep-alives go every 9 s when proxied and every 120 s otherwise.
				   try { if (TunnelConnection.isProxied(this.connection))
				       wait(9*1000); else wait(120*1000); } 
				   catch(Exception e) { }
			}
			// The flag is checked again after waking, so no keep-alive is sent after halt().
			if (this.stopped) break;
			try {
				TunnelConnection.sendControl(this.connection, 0xF0, null);
			} catch(Exception e) { 
				MainScreen.showAlert(e.toString());
				// After a failed send the listener is told and the connection dropped, but only if
				// it is still connected. The loop then keeps going.
				if (this.connection.connected) {
					TunnelConnection.getListener(
						this.connection).onClosed();
					TunnelConnection.disconnectNow(this.connection);
				}
			}
		}
	}
	}
}
