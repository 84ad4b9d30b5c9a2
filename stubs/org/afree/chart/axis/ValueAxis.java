// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart.axis;

public class ValueAxis {
    protected String mLabel;
    protected TickUnitSource mTickUnits = new TickUnitSource(false);

    public ValueAxis(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    /** Ticks always come from the standard units, so this changes nothing. */
    public void setAutoTickUnitSelection(boolean auto) {
    }

    public void setStandardTickUnits(TickUnitSource units) {
        mTickUnits = units;
    }

    /** A step of 1, 2 or 5 times a power of ten that cuts the range into at most six parts. */
    public double getTickStep(double range) {
        double step = mTickUnits.integers ? 1 : 1e-3;
        for (int i = 0; range / step > 6; i++)
            step *= (i % 3 == 1) ? 2.5 : 2;
        return step;
    }
}
