// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart.plot;

import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.time.TimeSeriesCollection;

public class XYPlot {
    private final TimeSeriesCollection mDataset;
    private final DateAxis mDomainAxis;
    private final NumberAxis mRangeAxis;
    private XYDifferenceRenderer mRenderer;
    private float mBackgroundAlpha = 1f;

    public XYPlot(TimeSeriesCollection dataset, DateAxis domainAxis, NumberAxis rangeAxis) {
        mDataset = dataset;
        mDomainAxis = domainAxis;
        mRangeAxis = rangeAxis;
    }

    public TimeSeriesCollection getDataset() {
        return mDataset;
    }

    public void setBackgroundAlpha(float alpha) {
        mBackgroundAlpha = alpha;
    }

    public float getBackgroundAlpha() {
        return mBackgroundAlpha;
    }

    public ValueAxis getRangeAxis() {
        return mRangeAxis;
    }

    public ValueAxis getDomainAxis() {
        return mDomainAxis;
    }

    /** Only renderer 0, the one for the dataset, is drawn. */
    public void setRenderer(int index, XYDifferenceRenderer renderer) {
        if (index == 0)
            mRenderer = renderer;
    }

    public XYDifferenceRenderer getRenderer() {
        return mRenderer;
    }
}
