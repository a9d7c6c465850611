package com.privaria.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An icon with its text beside it, that can be selected.
 */
public class HorizontalImageText extends TextView {
	public HorizontalImageText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelect(boolean select) {
		setSelected(select);
	}

	// The icon shows normalRes, or selectedRes while selected.
	public void changeView(int normalRes, int selectedRes, int textRes) {
		StateListDrawable icon = new StateListDrawable();
		icon.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(selectedRes));
		icon.addState(new int[0], getResources().getDrawable(normalRes));
		setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		setText(textRes);
	}
}
