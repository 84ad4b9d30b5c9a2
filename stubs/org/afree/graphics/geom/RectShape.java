// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.graphics.geom;

public class RectShape {
    public final float x, y, width, height;

    public RectShape(double x, double y, double width, double height) {
        this.x = (float) x;
        this.y = (float) y;
        this.width = (float) width;
        this.height = (float) height;
    }
}
