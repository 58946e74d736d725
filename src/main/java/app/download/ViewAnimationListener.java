/*
 * Applies an animator's progress to a LogoView in one of two ways, chosen by mode.
 */
package app.download;

import android.animation.ValueAnimator;

public final class ViewAnimationListener implements
		ValueAnimator.AnimatorUpdateListener {
	public final int mode;
	public final LogoView view;
	public ViewAnimationListener(LogoView logoView, int mode) {
		this.mode = mode;
		this.view = logoView;
	}
	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		switch (mode) {
		case 0:
			// Mode 0 sways the logo by up to 2.25 degrees: fraction 0.25 gives +2.25 and 0.75
			// gives -2.25.
			view.logoView.setRotation((float) (Math.sin(2 * Math.PI
					* valueAnimator.getAnimatedFraction()) * 2.25));
			break;
		default:
			view.sweepPhase = valueAnimator.getAnimatedFraction();
			view.invalidate();
			break;
		}
	}
}
