// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.graphics;

public class SolidColor {
    public final int color;

    public SolidColor(int color) {
        this.color = color;
    }
}
