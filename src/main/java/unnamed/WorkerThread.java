package unnamed;

/**
 * Background thread that submits a single request to its handler.
 */
final class WorkerThread extends Thread {
    private final MenuItem request;

    WorkerThread(DispatchThread dispatcher, MenuItem request) {
        this.request = request;
    }

    /** Submits the request to its handler. */
    public final void run() {
        // Any exception from submit is printed and ends the thread; nothing reports back.
        try {
            request.getParent().dispatchCommand(request);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
