package unnamed;

final class RepeatThread extends Thread {
    private boolean active;
    private int repeatKey;
    private int delay;
    private MainScreen owner;

    RepeatThread(MainScreen owner) {
	this.owner = owner;
    }

    /**
     * Ignored while already repeating; a new key takes effect only after stopRepeating.
     */
    public final synchronized void trigger(int key) {
	if (!active) {
	    active = true;
	    repeatKey = key;
	    delay = 100;
	    synchronized (this) {
		notify();
	    }
	}
    }

    public final synchronized void stopRepeating() {
	active = false;
    }

    /**
     * Waits until triggered, then fires the key at once and again after each delay while active;
     * any exception, including interruption, ends the thread.
     */
    public final void run() {
	try {
	    while (true) {
		if (!active) {
		    synchronized (this) {
			if (!active)
			    wait();
		    }
		} else {
		    synchronized (this) {
			wait(delay);
		    }
		}
		// repeat the key while held, a little faster each time
		if (active)
		    owner.onKeyPressed(repeatKey);
		// Delay shrinks by 3 ms per repeat: 100, 97, ... 61, 58, then stays at 58.
		if (delay > 60)
		    delay -= 3;
	    }
	} catch (Exception ignored) { }
    }
}
