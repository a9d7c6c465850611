/*
 * Base for Robolectric tests of the player screen: a test starts VPaiVideoActivity with an Intent
 * carrying a FileInfo and the cloud and remote flags, then drives it through views, clicks,
 * touches and popup menu items. After each action the main looper is advanced by a fixed time so
 * posted work runs. The controller and activity fields hold the screen started last, so an open or
 * start call must come before any view helper.
 */
package com.privaria.vpaiphoto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.asus.camera360.R;
import com.privaria.Config;
import com.privaria.cloud.CloudConfig;
import com.privaria.gallery.FileInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the player screen as the launcher does. Robolectric's MediaPlayer stands for the device's
 * decoder: every clip lasts DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	static final int DURATION = 10000;

	ActivityController<VPaiVideoActivity> controller;
	VPaiVideoActivity activity;

	@Before
	public void resetModes() {
		// Config is a shared singleton, so both modes are reset before each test; otherwise one
		// test's mode change would carry into the next.
		Config.getInstance().setDisplayMode(101);
		Config.getInstance().setProjectionMode(0);
		// Every clip the player opens goes through clip(), which a subclass can override to give
		// some sources other lengths.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return clip(source);
			}
		});
	}

	ShadowMediaPlayer.MediaInfo clip(DataSource source) {
		// DURATION ms long and ready with no preparation delay.
		return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
	}

	File localVideo(String name) throws IOException {
		File file = new File(Config.mediaRootPath, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[1000]);
		}
		return file;
	}

	void open(FileInfo file, boolean cloud, boolean remote) {
		Intent intent = new Intent().putExtra("FileInfo", file).putExtra("cloud", cloud).putExtra("remote", remote);
		start(intent);
	}

	void openLocal(File file) {
		FileInfo info = new FileInfo();
		info.path = file.getPath();
		info.name = file.getName();
		info.lsize = file.length();
		info.modifytime = file.lastModified();
		open(info, false, false);
	}

	void start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible; the idle then runs
		// what those steps posted.
		controller = Robolectric.buildActivity(VPaiVideoActivity.class, intent).setup();
		activity = controller.get();
		idle(100);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// Waits for background work (sockets, HTTP, files) while the main thread goes on.
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms sleep plus 10 ms of looper time, about 5 s; it returns
		// quietly on timeout, so the caller must still check the result.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(10);
		}
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		idle(500);
	}

	VPaiVideoView videoView() {
		return (VPaiVideoView) ((ViewGroup) view(android.R.id.content)).getChildAt(0);
	}

	// A tap on the player, or two in a row.
	void tapPlayer(int taps) {
		View player = view(R.id.vpai_video_spherical_media_player);
		for (int i = 0; i < taps; i++) {
			long t = SystemClock.uptimeMillis();
			// Down and up at one point, 20 ms apart, make a tap; 100 ms between taps keeps two of
			// them inside the double-tap window.
			player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			player.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
			idle(100);
		}
		// A single tap is confirmed only once the double-tap timeout passes, so this idle lets
		// that callback fire.
		idle(1000);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void clickMenuItem(int id) {
		click(R.id.vpai_video_function);
		// The items live in the popup window that the function button opened, not in the
		// activity's views.
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle(500);
	}

	void signIn(String type, String unionid) {
		// commit writes at once, so code that reads these preferences next sees the sign-in.
		activity.getSharedPreferences(CloudConfig.PREFS, 0).edit().putString(CloudConfig.KEY_TYPE, type)
				.putString(CloudConfig.KEY_UNIONID, unionid).commit();
	}

	static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Matches by substring; logged("SphericalMediaPlayer", "projection mode 1") finds the
			// line setProjectionMode(1) writes.
			if (item.msg.contains(message))
				return true;
		}
		return false;
	}
}
