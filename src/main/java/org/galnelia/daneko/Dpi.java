package org.galnelia.daneko;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts density-independent pixels to the pixels of the context's display.
 */
public class Dpi {
    public DisplayMetrics metrics;

    public Dpi(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public int get(int dp) {
        return (int) (dp * metrics.density + 0.5f);
    }
}
