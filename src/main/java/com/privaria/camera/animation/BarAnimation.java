/*
 * Wraps one view with its slide-in and slide-out animation resources; the base class makes the
 * view visible, runs the animation and sets the final visibility.
 */
package com.privaria.camera.animation;

import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Slides a bar in and out with the given animations.
 */
public class BarAnimation extends VisibilityAnimation {
	private final View view;
	private final int inAnim, outAnim;

	public BarAnimation(View view, int inAnim, int outAnim) {
		this.view = view;
		this.inAnim = inAnim;
		this.outAnim = outAnim;
	}

	public void startOut() {
		// Hiding a bar that is not visible does nothing; a shown bar ends INVISIBLE.
		if (view.getVisibility() == View.VISIBLE)
			start(view, AnimationUtils.loadAnimation(view.getContext(), outAnim), View.INVISIBLE);
	}

	public void startToggle() {
		if (view.getVisibility() == View.VISIBLE)
			startOut();
		else
			start(view, AnimationUtils.loadAnimation(view.getContext(), inAnim), View.VISIBLE);
	}

	public void cancel() {
		view.clearAnimation();
	}
}
