package com.privaria.gallery;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Turns the screen with the device while it is not in VR; in VR the screen stays as VR set it.
 */
public class OrientationController {
	private Activity activity;
	private OrientationEventListener listener;
	private boolean inVR = false;

	public void onCreate(Activity act) {
		activity = act;
		listener = new OrientationEventListener(act) {
			@Override
			public void onOrientationChanged(int degrees) {
				if (inVR || degrees == ORIENTATION_UNKNOWN)
					return;
				// The device's rotation, to the nearest quarter turn, clockwise from upright.
				int quarter = ((degrees + 45) / 90) % 4;
				int[] orientations = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE };
				activity.setRequestedOrientation(orientations[quarter]);
			}
		};
	}

	public void onResume() {
		if (listener != null)
			listener.enable();
	}

	public void onPause() {
		if (listener != null)
			listener.disable();
	}

	public void onDestroy() {
		onPause();
		listener = null;
		activity = null;
	}

	public void enterVR() {
		inVR = true;
	}

	public void exitVR() {
		inVR = false;
	}
}
