/*
 * Shows the filter names from R.array.filters in a RecyclerView and passes clicks to a listener.
 * On setSelected it marks the chosen row, scrolls to it and tells the video view which filter to
 * use. Names and their array numbers sit in two parallel lists, so removing a row keeps each
 * remaining filter's number.
 */
package com.privaria.camera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.asus.camera360.R;
import com.privaria.camera.FilterPickView;
import com.privaria.vpaiphoto.VPaiVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filters of R.array.filters; each keeps its own number, its place in that array, for the player.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {
	private final FilterPickView pickView;
	private final VPaiVideoView videoView;
	private final List<String> names;
	/**
	 * Parallel to names: numbers.get(i) is the array index of the name shown at row i.
	 */
	private final List<Integer> numbers = new ArrayList<Integer>();
	private int selected = 0;
	private OnItemClickListener listener;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	static class Holder extends RecyclerView.ViewHolder {
		Holder(View view) {
			super(view);
		}
	}

	public FilterAdapter(FilterPickView pickView, Context context, VPaiVideoView videoView) {
		this.pickView = pickView;
		this.videoView = videoView;
		names = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.filters)));
		for (int i = 0; i < names.size(); i++)
			numbers.add(i);
	}

	public void remove(int position) {
		names.remove(position);
		// Both lists lose the same row; after removing row 1 of three, row 1 holds number 2.
		numbers.remove(position);
		notifyItemRemoved(position);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	// Marks the filter at the position as chosen and has the player apply it at the beauty level.
	public void setSelected(int position, int level) {
		selected = position;
		// Rebinds every row so the previously chosen one loses its mark.
		notifyDataSetChanged();
		pickView.scrollToPosition(position);
		// Passes the filter's array index, not its row.
		videoView.setVideoMode(numbers.get(position), level);
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView item = new TextView(parent.getContext());
		item.setTextColor(parent.getResources().getColorStateList(R.color.mode_text));
		item.setPadding(24, 24, 24, 24);
		return new Holder(item);
	}

	@Override
	public void onBindViewHolder(final Holder holder, int position) {
		TextView item = (TextView) holder.itemView;
		item.setText(names.get(position));
		item.setSelected(position == selected);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the position at click time, as rows shift after remove;
				// setOnItemClickListener must have been called first.
				listener.onItemClick(v, holder.getAdapterPosition());
			}
		});
	}

	@Override
	public int getItemCount() {
		return names.size();
	}
}
