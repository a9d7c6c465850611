package com.privaria.util;

import com.privaria.gallery.FileInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs downloads one after another in the background.
 */
public class HttpDownloadManager {
	private static HttpDownloadManager instance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// The downloads not yet ended, with the file that each is of.
	private final Map<DownloadTask, FileInfo> downloadInfos = new ConcurrentHashMap<DownloadTask, FileInfo>();

	public interface OnDownloadListener {
		void onDownloadStart(DownloadTask task);

		void onDownloadProgress(DownloadTask task, int progress);

		void onDownloadEnd(DownloadTask task, boolean ret);
	}

	public static synchronized HttpDownloadManager instance() {
		if (instance == null)
			instance = new HttpDownloadManager();
		return instance;
	}

	public Map<DownloadTask, FileInfo> getDownloadInfos() {
		return downloadInfos;
	}

	// The download of the URL that has not ended yet, or null.
	public DownloadTask getDownloadTask(String url) {
		for (DownloadTask task : downloadInfos.keySet()) {
			if (task.url.equals(url))
				return task;
		}
		return null;
	}

	public void cancelDownload(DownloadTask task) {
		task.cancel();
		downloadInfos.remove(task);
	}

	public void requestDownload(final DownloadTask task) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				task.run();
				downloadInfos.remove(task);
			}
		});
	}
}
