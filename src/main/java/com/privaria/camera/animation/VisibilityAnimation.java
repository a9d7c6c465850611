package com.privaria.camera.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows a view, runs an animation on it, and leaves it with the visibility that the animation ends in.
 */
class VisibilityAnimation {
	private View view;
	private Animation animation;

	void start(final View target, Animation anim, final int endVisibility) {
		target.clearAnimation();
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				target.setVisibility(endVisibility);
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}
		});
		target.setVisibility(View.VISIBLE);
		view = target;
		animation = anim;
		target.startAnimation(anim);
	}

	// Until the animation ends or another one takes the view.
	public boolean bAnimating() {
		return animation != null && view.getAnimation() == animation && !animation.hasEnded();
	}
}
