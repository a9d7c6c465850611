// Stand-in for the cloud library's storage client (the VPai cloud can't be had here). It works over plain
// HTTP against the file's own URL, as stubs/camera/CameraServer serves it: a 3D transfer request asks that
// the video is there (HEAD), a delete sends DELETE. Callbacks come on the main thread; a 503 answer means
// the server is busy (1001), other failures pass on the HTTP status, or -1 when the server can't be reached.
package com.via.vpaicloud.storage;

import android.os.Handler;
import android.os.Looper;

import com.via.vpaicloud.community.request.StereoProcessReq;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CloudStorageManager {
	public static final int ERR_SERVER_BUSY = 1001;

	private static CloudStorageManager instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface Callback {
		void onSuccess();

		void onFailure(int errcode);
	}

	public interface StereoProcessCallback extends Callback {
	}

	public static synchronized CloudStorageManager getInstance() {
		if (instance == null)
			instance = new CloudStorageManager();
		return instance;
	}

	public void startStereoProcess(StereoProcessReq req, StereoProcessCallback callback) {
		request("HEAD", req.videoUrl, callback);
	}

	public void deleteFile(String url, Callback callback) {
		request("DELETE", url, callback);
	}

	private void request(final String method, final String url, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method);
					code = conn.getResponseCode();
					conn.disconnect();
				} catch (IOException e) {
					code = -1;
				}
				final int result = (code == HttpURLConnection.HTTP_UNAVAILABLE) ? ERR_SERVER_BUSY : code;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result / 100 == 2)
							callback.onSuccess();
						else
							callback.onFailure(result);
					}
				});
			}
		}).start();
	}
}
