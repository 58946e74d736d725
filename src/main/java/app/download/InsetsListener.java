/*
 * Applies the largest inset on each edge as the view's padding and returns CONSUMED, so no child
 * receives those insets to pad by a second time.
 */
package app.download;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the root layout by the system bars and the display cutout, so its content stays clear of
 * them when the window is drawn edge to edge.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		// Or-ing the two type masks asks for their union, so each edge gets whichever inset is
		// larger.
		Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
				| WindowInsets.Type.displayCutout());
		view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		return WindowInsets.CONSUMED;
	}
}
