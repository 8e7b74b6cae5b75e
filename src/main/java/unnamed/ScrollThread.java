/*
 * One background thread that advances every registered MarqueeItem once a second. Each item goes
 * back and forth between scrolling back and scrolling forward. The thread sleeps in wait() while
 * it has no items or while more than a minute has passed since the last user input. addItem wakes
 * it, and removeItem drops an item from the list.
 */
package unnamed;

import java.util.Vector;

final class ScrollThread extends Thread {
	private Vector pending = new Vector();

	final synchronized void addItem(MarqueeItem item) {
		pending.addElement(item);

		synchronized (this) {
			notify();
		}
	}

	final synchronized void removeItem(MarqueeItem item) {
		pending.removeElement(item);
	}

	public final void run() {
		while (true) {
			// The condition is checked again under the lock before wait(), so an addItem that
			// lands between the two checks is not missed.
			if (pending.size() == 0 || System.currentTimeMillis() 
					> Item.app.lastInputTime + 1 * 60 * 1000) {
				// Entire ScrollThread is frozen until a new item is added.
				try {
					synchronized (this) {
						if (pending.size() == 0 || System.currentTimeMillis()
								> Item.app.lastInputTime + 1 * 60 * 1000)
							wait();
					}
				} catch (Exception ex) {
				}
			}

			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}

			synchronized (this) {
				for (int i = 0; i < pending.size(); i++) {
					MarqueeItem marqueeItem = (MarqueeItem) pending
							.elementAt(i);

					// An item scrolls back until scrollBack reports the offset is 0, and forward
					// until scrollForward reports the text end is in view. Each false result
					// reverses scrollState. An item at state 0 is left still.
					if (marqueeItem.scrollState == 1) {
						if (!marqueeItem.scrollBack()) {
							marqueeItem.scrollState = -marqueeItem.scrollState;
						}
					} else if ((marqueeItem.scrollState == -1)
							&& !marqueeItem.scrollForward()) {
						marqueeItem.scrollState = -marqueeItem.scrollState;
					}
				}
			}
		}
	}
}
