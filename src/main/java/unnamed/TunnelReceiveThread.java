/*
 * Reads on a connection's behalf by calling TunnelConnection.handleIncoming in a loop until
 * requestStop is called. Any exception ends the loop. If the connection is still marked connected
 * at that point, the thread disconnects it and calls the listener's onClosed when one is set.
 */
package unnamed;

final class TunnelReceiveThread extends Thread {

    /**
     * Volatile because requestStop sets it from another thread while run reads it on each pass.
     */
    private volatile boolean stopRequested;
    private TunnelConnection owner;

    TunnelReceiveThread(TunnelConnection owner) {
        this.owner = owner;
        this.stopRequested = false;
    }

    public final void requestStop() {
        this.stopRequested = true;
    }

    public final void run() {
        try {
            while (!stopRequested) {
                TunnelConnection.handleIncoming(owner);
            }
        } catch (Exception e) {
            if (owner.connected) {
                TunnelConnection.disconnectNow(owner);
                if (TunnelConnection.getListener(owner) != null) {
                    TunnelConnection.getListener(owner).onClosed();
                }
            }
        }
    }
}
