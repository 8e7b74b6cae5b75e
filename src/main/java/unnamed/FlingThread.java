/*
 * Turns scroll deltas into a scroll that slows down. addDelta adds 200 per unit to a shared
 * accumulator and wakes the thread. Every 100 ms the thread then scrolls by accumulator/100 and
 * cuts the accumulator to 10/14 of itself.
 */
package unnamed;

final class FlingThread extends Thread {

    private int accumulator;
    private Scrollable listener;

    public final synchronized void addDelta(Scrollable owner, int delta) {
        accumulator += delta * 200;
        this.listener = owner;
        notifyAll();
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                if (accumulator < 100 && accumulator > -100) {
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                }
                listener.scrollBy(accumulator / 100);
                // A delta of 1 scrolls 2 (200), then 1 (142), then 1 (101); at 72 the thread waits
                // again.
                accumulator = accumulator * 10 / 14;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }
}
