// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.data.time;

import java.util.Calendar;

/** One calendar day; its time is noon of that day in the default time zone. */
public class Day implements Comparable<Day> {
    private final long mMiddle;

    public Day(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, 12, 0, 0);
        mMiddle = cal.getTimeInMillis();
    }

    public long getMiddleMillisecond() {
        return mMiddle;
    }

    @Override
    public int compareTo(Day other) {
        return Long.compare(mMiddle, other.mMiddle);
    }
}
