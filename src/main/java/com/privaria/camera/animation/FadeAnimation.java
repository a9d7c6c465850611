package com.privaria.camera.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Fades a view in (shown first) or out (hidden at the end); a view that already is so stays as it is.
 */
public class FadeAnimation extends VisibilityAnimation {
	private final float from, to;
	private long duration;

	public FadeAnimation(float from, float to) {
		this.from = from;
		this.to = to;
	}

	public void setDuration(long millis) {
		duration = millis;
	}

	public void start(View view) {
		boolean fadeIn = to > from;
		if ((view.getVisibility() == View.VISIBLE) == fadeIn)
			return;
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(duration);
		start(view, animation, fadeIn ? View.VISIBLE : View.INVISIBLE);
	}
}
