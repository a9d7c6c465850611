/*
 * Screen tests of a video lying in the media folder: each test first opens the same camera-named
 * clip, then drives the delete dialog, the share menu and its editor, frame capture and the VR180
 * rename through the base test's helpers, checking files on disk, toasts, started intents and view
 * state.
 */
package com.privaria.vpaiphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.asus.camera360.R;
import com.privaria.Config;
import com.privaria.gallery.EditVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;

// Delete, share, capture and VR180 conversion of a video in the media folder.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalFileTest extends ScreenTest {
	File video;

	@Before
	public void openVideo() throws Exception {
		video = localVideo("V2016_05_06_12_30_45.mp4");
		openLocal(video);
	}

	/**
	 * Opens the delete confirmation, presses the given button of the newest dialog, then lets 100
	 * ms pass so the answer takes effect.
	 */
	void answerDelete(int button) {
		click(R.id.vpai_video_id_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(100);
	}

	@Test
	public void deleteAsksFirst() {
		// Cancelling must leave both the file and the screen in place; only confirming deletes,
		// toasts and closes.
		answerDelete(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(video.exists());
		assertFalse(activity.isFinishing());
		answerDelete(DialogInterface.BUTTON_POSITIVE);
		assertFalse(video.exists());
		assertEquals("Deleted", toast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareOpensTheEditorOrTheShareSheet() {
		click(R.id.vpai_video_id_download);
		PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		// Before sign-in the WeChat entry only toasts; after it, the editor starts with share type
		// 5 and the file's URI as its stream.
		menu.getContentView().findViewById(R.id.share_to_weixin).performClick();
		assertEquals("Sign in to the cloud first", toast());
		signIn("wx", "abc");
		menu.getContentView().findViewById(R.id.share_to_weixin).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(5, edit.getIntExtra("share_type", 0));
		assertEquals(Uri.fromFile(video), edit.getParcelableExtra(Intent.EXTRA_STREAM));

		// Building the editor from that very intent checks that it names the file and target and
		// hands the same URI on to the chooser.
		EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, edit).setup().get();
		assertEquals("Share V2016_05_06_12_30_45.mp4 to WeChat", ((TextView) editor.findViewById(R.id.edit_video_target)).getText());
		editor.findViewById(R.id.edit_video_share).performClick();
		Intent sheet = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(video), sheet.getParcelableExtra(Intent.EXTRA_STREAM));

		menu.getContentView().findViewById(R.id.share_to_others).performClick();
		sheet = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sheet.getAction());
		// With no active network the Facebook entry stops at a toast.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu.getContentView().findViewById(R.id.share_to_facebook).performClick();
		assertEquals("No network", toast());
	}

	@Test
	public void captureSavesAJpegAndPlaysOn() throws Exception {
		idle(1000);
		clickMenuItem(R.id.function_capture);
		// Interactive mode reads 2 while the capture runs and 3 once it is done, which is what the
		// wait polls for.
		assertEquals(2, Config.getInstance().getInteractiveMode());
		waitFor(() -> Config.getInstance().getInteractiveMode() == 3);
		File[] shots = new File(Config.mediaRootPath).listFiles((dir, name) -> name.endsWith(".jpg"));
		try (FileInputStream in = new FileInputStream(shots[0])) {
			// A saved shot must begin with the JPEG start marker, FF D8.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		String time = text(R.id.vpai_video_video_time);
		idle(2000);
		// The mm:ss strings are zero-padded, so comparing them as text orders them by time.
		assertTrue(text(R.id.vpai_video_video_time).compareTo(time) > 0);
	}

	@Test
	public void vr180ConversionRenamesTheFileBothWays() {
		clickMenuItem(R.id.function_vr180);
		// Conversion adds the _V3D suffix to the name, selects the VR180 display mode and hides
		// the VR button; the menu item's text then offers the way back, and a second click
		// restores the first name.
		File vr180 = new File(Config.mediaRootPath, "V2016_05_06_12_30_45_V3D.mp4");
		assertTrue(vr180.exists());
		assertTrue(view(R.id.displaymode_vr180).isSelected());
		assertEquals(View.GONE, view(R.id.displaymode_vr).getVisibility());
		TextView item = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.function_vr180);
		assertEquals("3D to panorama", item.getText());
		clickMenuItem(R.id.function_vr180);
		assertTrue(video.exists());
		assertEquals("Panorama to 3D", item.getText());
	}
}
