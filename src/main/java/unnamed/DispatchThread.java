/*
 * Runs menu commands off the caller's thread. One long-lived thread takes a single pending
 * command; while it is busy or already holding one, submit gives the command to a new WorkerThread
 * instead. The thread starts itself in its constructor and loops forever.
 */
package unnamed;

public final class DispatchThread extends Thread {
    private MenuItem pending;
    private boolean busy;

    public DispatchThread() {
        this.start();
    }

    public final void submit(MenuItem info) {
        synchronized (this) {
            if (this.busy || (this.pending != null)) {
                new WorkerThread(this, info).start();
                return;
            }

            this.pending = info;
            this.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                // busy is cleared only while waiting, so submit queues here only when the thread
                // is idle.
                this.busy = false;
                try {
                    while (this.pending == null) {
                        this.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.busy = true;
            }
            try {
                // The command is dispatched outside the lock, so a slow command never blocks
                // submit.
                this.pending.getParent().dispatchCommand(this.pending);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.pending = null;
        }
    }
}
