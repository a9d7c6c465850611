package com.privaria.camera;

import android.preference.PreferenceManager;

import com.privaria.VPaiApplication;
import com.privaria.device.VPaiDevice;

public class RemoteCameraConnectManager {
	// The camera's "host:controlPort", saved when the camera was connected.
	public static final String KEY_CAMERA_ADDRESS = "camera_address";

	// The connected camera, or null when there is none.
	public static VPaiDevice curDevice() {
		String address = PreferenceManager.getDefaultSharedPreferences(VPaiApplication.getInstance())
				.getString(KEY_CAMERA_ADDRESS, null);
		if (address == null)
			return null;
		int colon = address.lastIndexOf(':');
		return new VPaiDevice(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}
}
