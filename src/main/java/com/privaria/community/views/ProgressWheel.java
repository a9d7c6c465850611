package com.privaria.community.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinner for work of unknown length, such as buffering.
 */
public class ProgressWheel extends ProgressBar {
	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
