package unnamed;

public final class DispatchThread extends Thread {
    private MenuItem pending;
    private boolean waiting;

    public DispatchThread() {
        this.start();
    }

    public final void submit(MenuItem info) {
        synchronized (this) {
            if (this.waiting || (this.pending != null)) {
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
                this.waiting = false;
                try {
                    while (this.pending == null) {
                        this.wait();
                    }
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
            this.pending = null;
        }
    }
}
