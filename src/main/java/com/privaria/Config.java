package com.privaria;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * The player's settings, kept for the whole app: the modes a video was last shown in, the filter, and the
 * features that are switched on.
 */
public class Config {
	// The folder that local and downloaded media live in; VPaiApplication sets it.
	public static String mediaRootPath;

	private static final int DISPLAY_MODE_FLAT = 101;
	private static final int INTERACTIVE_BOTH = 3;

	private static Config instance;

	public boolean stereoTransferEnabled = true;
	public boolean vr180Enabled = true;
	private int displayMode = DISPLAY_MODE_FLAT;
	private int projectionMode = 0;
	private int interactiveMode = INTERACTIVE_BOTH;
	private int filterType = 0;
	private int beautyLevel = 0;

	public static synchronized Config getInstance() {
		if (instance == null)
			instance = new Config();
		return instance;
	}

	public boolean isStereoTransferEnabled() {
		return stereoTransferEnabled;
	}

	public boolean isVr180Enabled() {
		return vr180Enabled;
	}

	// A VR180 (3D) video carries the "_V3D.mp4" ending that the player's conversion gives it.
	public boolean isVr180File(String path) {
		return path != null && path.endsWith("_V3D.mp4");
	}

	// Gives the screen back its own orientation once VR no longer holds it in landscape.
	public void restoreOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public int getProjectionMode() {
		return projectionMode;
	}

	public void setProjectionMode(int mode) {
		projectionMode = mode;
	}

	public int getInteractiveMode() {
		return interactiveMode;
	}

	public void setInteractiveMode(int mode) {
		interactiveMode = mode;
	}

	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int type) {
		filterType = type;
	}

	public int getBeautyLevel() {
		return beautyLevel;
	}

	public void setBeautyLevel(int level) {
		beautyLevel = level;
	}
}
