package unnamed;

import java.util.Calendar;
import java.util.Date;

final class ClockThread extends Thread {
    private MainScreen owner;

    ClockThread(MainScreen owner) {
	this.owner = owner;
    }

    /**
     * Polls every two seconds but updates the title only when the minute changes; lastMinute starts
     * at -1, so the first poll sets it.
     */
    public final void run() {
	String title;
	int hour, minute, lastMinute = -1;
	while (true) {
	    MainScreen.getCalendar(owner)
		.setTime(new Date(System.currentTimeMillis()));
	    hour = MainScreen.getCalendar(owner).get(Calendar.HOUR_OF_DAY);
	    minute = MainScreen.getCalendar(owner).get(Calendar.MINUTE);

	    if (minute != lastMinute) {
		lastMinute = minute;
		// Zero-padded 24-hour time, e.g. 9:05 gives "09:05".
		title = new StringBuffer()
			.append(hour<10?"0":"")
			.append(hour)
			.append(":")
			.append(minute<10?"0":"")
			.append(minute).toString();

		MainScreen.setTitleText(owner, title);
		owner.repaintIfAttached();
	    }

	    try {
		sleep(2000);
	    } catch (Exception ignored) { }
	}
    }
}
