package com.privaria.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.TextureView;

import com.privaria.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the player's picture as a JPEG in the media folder, named by the time as the camera names its
 * photos. The file is written in the background; the listener hears the end on the main thread.
 */
public class CaptureImage {
	private static final String TAG = "CaptureImage";

	private final Activity activity;
	private final ICaptureListener listener;

	public interface ICaptureListener {
		void onCapturing();

		void captureFinished();

		void captureError();
	}

	public CaptureImage(Activity activity, ICaptureListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void capture(TextureView view) {
		listener.onCapturing();
		final Bitmap picture;
		try {
			picture = view.getBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "the player has no size yet", e);
			listener.captureError();
			return;
		}
		final File file = new File(Config.mediaRootPath,
				new SimpleDateFormat("'P'yyyy_MM_dd_HH_mm_ss'.jpg'", Locale.US).format(new Date()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean saved;
				try (FileOutputStream out = new FileOutputStream(file)) {
					saved = picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} catch (IOException e) {
					Log.e(TAG, "can't write " + file, e);
					saved = false;
				}
				final boolean ok = saved;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ok)
							listener.captureFinished();
						else
							listener.captureError();
					}
				});
			}
		}).start();
	}
}
