/*
 * Streams a URL into a ".part" file beside the target in the media folder, reporting start,
 * percent changes and end to the listener. The part is renamed to the final name only after a
 * full, uncancelled read; cancel sets a flag that the read loop checks between buffers.
 */
package com.privaria.util;

import android.util.Log;

import com.privaria.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into the media folder under the name. The file appears there only once it is whole; a
 * cancelled download ends without telling its listener.
 */
public class DownloadTask {
	private static final String TAG = "DownloadTask";

	final String url;
	private final String name;
	private final HttpDownloadManager.OnDownloadListener listener;
	private volatile int progress = 0;
	private volatile boolean cancelled = false;

	public DownloadTask(String name, String url, HttpDownloadManager.OnDownloadListener listener) {
		this.name = name;
		this.url = url;
		this.listener = listener;
	}

	// Percent done.
	public int getProgress() {
		return progress;
	}

	void cancel() {
		cancelled = true;
	}

	void run() {
		listener.onDownloadStart(this);
		File file = new File(Config.mediaRootPath, name);
		File part = new File(file.getPath() + ".part");
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			String length = conn.getHeaderField("Content-Length");
			// Without a Content-Length the total is -1 and progress stays 0.
			long total = length != null ? Long.parseLong(length) : -1;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[64 * 1024];
				long received = 0;
				int n;
				while (!cancelled && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					received += n;
					// The long product avoids overflow; 500,000 of 2,000,000 bytes gives 25,
					// reported once since equal percents are skipped.
					int percent = total > 0 ? (int) (received * 100 / total) : 0;
					if (percent != progress) {
						progress = percent;
						listener.onDownloadProgress(this, percent);
					}
				}
			}
			done = !cancelled && part.renameTo(file);
		} catch (IOException e) {
			Log.e(TAG, "download of " + url + " failed", e);
		}
		// A failed or cancelled download leaves no partial file behind.
		if (!done)
			part.delete();
		// A cancelled task skips onDownloadEnd, even after a full read.
		if (!cancelled)
			listener.onDownloadEnd(this, done);
	}
}
