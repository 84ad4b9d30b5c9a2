// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.data.time;

import java.util.TreeMap;

/** Values by day, in date order. */
public class TimeSeries {
    private final Comparable<?> mKey;
    private final TreeMap<Day, Double> mValues = new TreeMap<Day, Double>();

    public TimeSeries(Comparable<?> key) {
        mKey = key;
    }

    /** Refuses a day that the series holds already. */
    public void add(Day day, double value) {
        if (mValues.containsKey(day))
            throw new IllegalArgumentException("The series " + mKey + " holds that day already.");
        mValues.put(day, value);
    }

    public void addOrUpdate(Day day, double value) {
        mValues.put(day, value);
    }

    public java.util.NavigableMap<Day, Double> getValues() {
        return mValues;
    }
}
