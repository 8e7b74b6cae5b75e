package unnamed;

public final class DispatchThread extends Thread {
    private MenuItem pending;
    private boolean waiting;

    public DispatchThread() {
        this.start();
    }

    public final void submit(MenuItem info) {
        if (this.waiting) {
            new WorkerThread(this, info).start();
            return;
        }

        this.pending = info;
        synchronized (this) {
            this.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                this.waiting = false;
                try {
                    this.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.waiting = true;
            }
            try {
                this.pending.getParent().dispatchCommand(this.pending);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
