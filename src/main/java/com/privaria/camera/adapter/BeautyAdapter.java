/*
 * Lists the five beauty levels as numbered text items and marks one as chosen; onSelect moves the
 * mark and redraws the list.
 */
package com.privaria.camera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.asus.camera360.R;

/**
 * The beauty filter's levels, 0 (none) to 4.
 */
public class BeautyAdapter extends BaseAdapter {
	private static final int LEVELS = 5;

	private final Context context;
	private int selected = 0;

	public BeautyAdapter(Context context) {
		this.context = context;
	}

	public void onSelect(int level) {
		selected = level;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return LEVELS;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one, so rows are not rebuilt on each scroll.
		TextView item = convertView != null ? (TextView) convertView : new TextView(context);
		item.setText(String.valueOf(position));
		item.setTextColor(context.getResources().getColorStateList(R.color.mode_text));
		item.setPadding(24, 24, 24, 24);
		// Only the row equal to the chosen level is selected, letting the mode_text color state
		// list set it apart.
		item.setSelected(position == selected);
		return item;
	}
}
