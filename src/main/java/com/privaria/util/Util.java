/*
 * Static checks the screens make before acting: whether a path names an existing file, whether a
 * network is connected, and how many bytes a folder can still take.
 */
package com.privaria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class Util {
	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Bytes free for this app in the folder.
	public static long getAvailableSpace(String path) {
		return new File(path).getUsableSpace();
	}
}
