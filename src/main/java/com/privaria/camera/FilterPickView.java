package com.privaria.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The row of filters to pick from.
 */
public class FilterPickView extends RecyclerView {
	public FilterPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
