// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart;

import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.XYPlot;
import org.afree.data.time.TimeSeriesCollection;

public class ChartFactory {
    public static AFreeChart createTimeSeriesChart(String title, String timeAxisLabel, String valueAxisLabel,
            TimeSeriesCollection dataset, boolean legend, boolean tooltips, boolean urls) {
        return new AFreeChart(title, new XYPlot(dataset, new DateAxis(timeAxisLabel), new NumberAxis(valueAxisLabel)));
    }
}
