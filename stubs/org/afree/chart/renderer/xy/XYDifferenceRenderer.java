// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart.renderer.xy;

import android.graphics.Paint;
import android.util.SparseArray;

import org.afree.graphics.SolidColor;

/** Fills between series 0 and 1 with the positive paint; draws each series in its own colour. */
public class XYDifferenceRenderer {
    private final Paint mPositive;
    private final SparseArray<SolidColor> mSeriesPaint = new SparseArray<SolidColor>();

    public XYDifferenceRenderer(Paint positive, Paint negative, boolean shapes) {
        mPositive = positive;
    }

    public void setSeriesPaintType(int series, SolidColor paint) {
        mSeriesPaint.put(series, paint);
    }

    public SolidColor getSeriesPaintType(int series) {
        return mSeriesPaint.get(series);
    }

    public Paint getPositivePaint() {
        return mPositive;
    }
}
