/*
 * Builds a focusable popup from the function_popup layout whose capture, transfer and VR180 items
 * call the matching FunctionListener methods. initItems must run before the show, hide and text
 * methods, since it looks up the items they change, and the listener must be set before an item is
 * clicked.
 */
package com.privaria.community.views.popup;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.asus.camera360.R;

/**
 * The player's menu: capture, 3D transfer and VR180 conversion.
 */
public class FunctionPopupWindow extends PopupWindow implements View.OnClickListener {
	private FunctionListener listener;
	private View transferItem;
	private TextView vr180Item;

	public interface FunctionListener {
		void deleteFun();

		void cutFunc();

		void transferFun();

		void vr180();

		void downloadFun();

		void reportFun();
	}

	// community: the menu of a community post; the player's menu is not one.
	public FunctionPopupWindow(Activity activity, boolean community) {
		// The final true makes the popup focusable, so it receives key events such as back.
		super(LayoutInflater.from(activity).inflate(R.layout.function_popup, null), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	// The VR180 item waits for showVr180Item.
	public void initItems() {
		View content = getContentView();
		content.findViewById(R.id.function_capture).setOnClickListener(this);
		transferItem = content.findViewById(R.id.function_transfer);
		transferItem.setOnClickListener(this);
		vr180Item = (TextView) content.findViewById(R.id.function_vr180);
		vr180Item.setOnClickListener(this);
		vr180Item.setVisibility(View.GONE);
	}

	public void hideTransferItem() {
		transferItem.setVisibility(View.GONE);
	}

	public void showVr180Item() {
		vr180Item.setVisibility(View.VISIBLE);
	}

	// The VR180 item's text names the conversion it does.
	public void setTransferText(String text) {
		vr180Item.setText(text);
	}

	public String getTransferText() {
		return vr180Item.getText().toString();
	}

	public void setFunctionListener(FunctionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Only the three items wired in initItems carry this listener, so any click that is
		// neither capture nor transfer comes from the VR180 item.
		if (v.getId() == R.id.function_capture)
			listener.cutFunc();
		else if (v.getId() == R.id.function_transfer)
			listener.transferFun();
		else
			listener.vr180();
	}
}
