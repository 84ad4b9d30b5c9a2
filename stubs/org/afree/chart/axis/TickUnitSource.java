// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart.axis;

/** Which tick steps an axis may take. */
public class TickUnitSource {
    public final boolean integers;

    TickUnitSource(boolean integers) {
        this.integers = integers;
    }
}
