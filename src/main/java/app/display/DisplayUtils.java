package app.display;

import android.view.WindowManager;

public abstract class DisplayUtils {
	/**
	 * Mutates the given params in place; nothing is returned or applied here.
	 */
	public static void enableShortEdgesCutoutMode(WindowManager.LayoutParams attrs) {
		// let the content extend into display cutout areas on the short edges
		attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	}
}
