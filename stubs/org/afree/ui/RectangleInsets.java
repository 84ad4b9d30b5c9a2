// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.ui;

public class RectangleInsets {
    public final double top, left, bottom, right;

    public RectangleInsets(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
