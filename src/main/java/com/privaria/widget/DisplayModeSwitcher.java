/*
 * A horizontal row of three tappable labels, one per projection, shown in place of another view; a
 * tap hides the row, shows that view again and reports the choice to the listener. The labels are
 * added once in the constructor, so a child's index is its place in the name table, and both
 * setCurrentMode and onClick rely on that.
 */
package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.asus.camera360.R;

/**
 * Offers the three projections in place of another view (the other parent view) while it is shown.
 */
public class DisplayModeSwitcher extends LinearLayout implements View.OnClickListener {
	// By index: 0 perspective, 1 fisheye, 2 little planet.
	private static final int[] NAMES = { R.string.str_panorama, R.string.str_crystalball, R.string.str_asteroid };

	private DisplayModeSwitchListener listener;
	private View otherParentView;

	public interface DisplayModeSwitchListener {
		// 1 perspective, 2 fisheye, 3 little planet.
		void onDisplayModeSelected(int mode);
	}

	public DisplayModeSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int name : NAMES) {
			TextView item = new TextView(context);
			item.setText(name);
			item.setTextColor(getResources().getColorStateList(R.color.mode_text));
			item.setPadding(16, 16, 16, 16);
			item.setOnClickListener(this);
			addView(item);
		}
	}

	public void setOnDisplayModeSwitchListener(DisplayModeSwitchListener listener) {
		this.listener = listener;
	}

	public void setOtherParentView(View view) {
		otherParentView = view;
	}

	public void showSwitcher() {
		setVisibility(VISIBLE);
	}

	public void closePopup() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
			if (otherParentView != null)
				otherParentView.setVisibility(VISIBLE);
		}
	}

	// mode: 0 perspective, 1 fisheye, 2 little planet.
	public void setCurrentMode(int mode) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == mode);
	}

	@Override
	public void onClick(View v) {
		// Child index plus one: the second label (index 1, fisheye) reports 2.
		int mode = indexOfChild(v) + 1;
		// Hiding first means the other view is visible again before the listener runs.
		closePopup();
		listener.onDisplayModeSelected(mode);
	}
}
