/*
 * Shared fill-parent and wrap-content LinearLayout parameter objects. Each is a single static
 * instance, so changing one affects every view using it.
 */
package org.galnelia.daneko;

import android.widget.LinearLayout;

public class LinearLayoutParams {
	public static final LinearLayout.LayoutParams FILL_PARENT = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
			);
	public static final LinearLayout.LayoutParams WRAP_CONTENT = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
			);
}
