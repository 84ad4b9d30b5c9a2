// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart.axis;

public class NumberAxis extends ValueAxis {
    public NumberAxis(String label) {
        super(label);
    }

    public static TickUnitSource createIntegerTickUnits() {
        return new TickUnitSource(true);
    }
}
