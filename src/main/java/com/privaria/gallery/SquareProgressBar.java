package com.privaria.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A download's progress, 0 to 100, as a bar (the layout gives it the horizontal style).
 */
public class SquareProgressBar extends ProgressBar {
	public SquareProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
