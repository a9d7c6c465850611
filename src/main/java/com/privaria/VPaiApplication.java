/*
 * Holds the app object for static access and, at start, creates the app's own external Movies
 * folder and publishes its path in Config.mediaRootPath for the classes that save or find media
 * there.
 */
package com.privaria;

import android.app.Application;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class VPaiApplication extends Application {
	private static VPaiApplication instance;

	// Keeps touches on the bars from reaching the player below them.
	public static final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		File media = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		media.mkdirs();
		Config.mediaRootPath = media.getPath();
	}

	public static VPaiApplication getInstance() {
		return instance;
	}

	/**
	 * Works only after onCreate has set the instance.
	 */
	public static void showToast(int resId) {
		Toast.makeText(instance, resId, Toast.LENGTH_SHORT).show();
	}
}
