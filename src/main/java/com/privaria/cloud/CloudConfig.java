package com.privaria.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.privaria.VPaiApplication;

/**
 * The cloud account that sign-in saved.
 */
public class CloudConfig {
	public static final String PREFS = "cloud_login";
	public static final String KEY_TYPE = "login_type";
	public static final String KEY_UNIONID = "unionid";
	public static final String TYPE_WX = "wx";
	public static final String TYPE_FB = "fb";
	public static final String TYPE_LINE = "line";

	public static class LoginUser {
		public String unionid;
		// How the user signed in: TYPE_WX, TYPE_FB, TYPE_LINE, or the cloud's own account.
		public String type;

		public boolean isWXLogin() {
			return TYPE_WX.equals(type);
		}

		public boolean isFBLogin() {
			return TYPE_FB.equals(type);
		}

		public boolean isLINELogin() {
			return TYPE_LINE.equals(type);
		}

		// Signed in to the cloud with an id that its requests can carry.
		public boolean isCloudLogin() {
			return unionid != null;
		}
	}

	// The signed-in user, or null when nobody signed in.
	public static LoginUser curUser() {
		SharedPreferences prefs = VPaiApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains(KEY_TYPE))
			return null;
		LoginUser user = new LoginUser();
		user.type = prefs.getString(KEY_TYPE, null);
		user.unionid = prefs.getString(KEY_UNIONID, null);
		return user;
	}
}
