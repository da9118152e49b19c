/*
 * Plays an animation on a view while changing its visibility, so a hide is seen before the view is
 * gone.
 */
package cl.renvetor.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Visibility changes that play an animation: a shown view animates in, a hidden view animates out
 * and takes its new visibility when the animation ends.
 */
public final class AnimationHelper {

	private AnimationHelper() {
	}

	public static void setVisibilityWithAnim(final View view, final int visibility, Animation anim) {
		// A view being shown must become visible first, or its animation would not be drawn. A
		// view being hidden keeps its current visibility until the listener runs at the end of the
		// animation.
		if (visibility == View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		} else {
			// This replaces any listener already set on anim.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(visibility);
				}
			});
		}
		view.startAnimation(anim);
	}
}
