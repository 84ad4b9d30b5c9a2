// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.data.time;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesCollection {
    private final List<TimeSeries> mSeries = new ArrayList<TimeSeries>();

    public void addSeries(TimeSeries series) {
        mSeries.add(series);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public TimeSeries getSeries(int index) {
        return mSeries.get(index);
    }
}
