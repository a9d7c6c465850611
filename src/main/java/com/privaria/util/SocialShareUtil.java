/*
 * Builds share intents and opens them through the system chooser: one sends a video as a stream by
 * its URI, the other sends the files' URLs as plain text, and both go through the same private
 * chooser step.
 */
package com.privaria.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.asus.camera360.R;
import com.privaria.gallery.FileInfo;

import java.util.ArrayList;

/**
 * Shares videos through the system's share sheet.
 */
public class SocialShareUtil {
	private static SocialShareUtil instance;

	public static synchronized SocialShareUtil instance() {
		if (instance == null)
			instance = new SocialShareUtil();
		return instance;
	}

	public void shareVideo2Others(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		share(activity, intent);
	}

	// Shares the cloud files' links, one a line; video tells videos from photos, which share alike.
	public void share2VPaiActivity(Activity activity, ArrayList<FileInfo> files, boolean video) {
		StringBuilder links = new StringBuilder();
		for (FileInfo file : files)
			links.append(file.url).append('\n');
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Trimming drops the newline after the last link, so one file shares its bare URL; an
		// empty list shares an empty string.
		intent.putExtra(Intent.EXTRA_TEXT, links.toString().trim());
		share(activity, intent);
	}

	private void share(Activity activity, Intent intent) {
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}
}
