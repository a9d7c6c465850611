package com.privaria.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.asus.camera360.R;

/**
 * The menu of places to share a video to; a click on an item goes to the listener.
 */
public class SharePopupWindow extends PopupWindow {
	// By share type code: 1 Facebook, 2 YouTube, 3 VPai cloud, 4 others, 5 WeChat.
	private static final int[] ITEMS = { R.id.share_to_facebook, R.id.share_to_youtube, R.id.share_to_vpaicloud,
			R.id.share_to_others, R.id.share_to_weixin };

	public SharePopupWindow(Activity activity, View.OnClickListener listener) {
		super(LayoutInflater.from(activity).inflate(R.layout.share_popup, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int id : ITEMS)
			getContentView().findViewById(id).setOnClickListener(listener);
	}

	// Shows or hides each item whose bit 1 << (type - 1) is set in mask.
	public void showShareItem(int mask, boolean show) {
		for (int i = 0; i < ITEMS.length; i++) {
			if ((mask & (1 << i)) != 0)
				getContentView().findViewById(ITEMS[i]).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
