/*
 * Screen tests that open a local camera-named clip and drive the player by clicks, taps, seek-bar
 * callbacks and activity lifecycle steps, letting time pass with idle and checking the shown time,
 * bars, selected buttons, saved settings and log lines. Config and the preferences persist between
 * loads, so several tests close the screen and open the clip again to see what was kept.
 */
package com.privaria.vpaiphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.asus.camera360.R;
import com.privaria.Config;
import com.privaria.Features;
import com.privaria.camera.FilterPickView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

// A local video: playback, the bars, projections, VR, interaction modes, filters, leaving and coming back.
public class PlayerTest extends ScreenTest {
	void openVideo() throws Exception {
		openLocal(localVideo("V2016_05_06_12_30_45.mp4"));
	}

	boolean visible(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void playsWithTitleFromNameAndStartsOverAtTheEnd() throws Exception {
		openVideo();
		assertEquals("2016/05/06\n12:30", text(R.id.vpai_video_file_title));
		idle(3500);
		assertEquals("00:10", text(R.id.vpai_video_video_duration));
		assertTrue(text(R.id.vpai_video_video_time).compareTo("00:02") >= 0);
		// The seek bar counts milliseconds, so its maximum is the clip length.
		assertEquals(DURATION, ((SeekBar) view(R.id.vpai_video_player_seekbar)).getMax());
		// At 11.5 s in, the time is back under 00:03, so playback started over at the end; two
		// seconds later it has moved on again.
		idle(8000);
		assertTrue(text(R.id.vpai_video_video_time).compareTo("00:03") < 0);
		idle(2000);
		assertTrue(text(R.id.vpai_video_video_time).compareTo("00:01") > 0);
		// A clip that takes 3 s to prepare is waited for tick by tick, not in a busy loop.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 3000));
		long stops = playStops();
		openVideo();
		idle(4500);
		// Four and a half seconds may hold at most four more stops; after the 3 s prepare the clip
		// has played at least a second.
		assertTrue(playStops() - stops <= 4);
		assertTrue(text(R.id.vpai_video_video_time).compareTo("00:01") >= 0);
	}

	static long playStops() {
		return ShadowLog.getLogsForTag("VPaiVideoView").stream().filter(l -> l.msg.contains("play stop")).count();
	}

	@Test
	public void titleFallsBackToTheFileTime() throws Exception {
		openLocal(localVideo("holiday.mp4"));
		// A name without the camera pattern falls back to the file's time, shown in the same
		// two-line form.
		assertTrue(text(R.id.vpai_video_file_title).matches("\\d{4}/\\d\\d/\\d\\d\\n\\d\\d:\\d\\d"));
	}

	@Test
	public void playPauseAndSeek() throws Exception {
		openVideo();
		idle(2000);
		click(R.id.vpai_video_video_play);
		String paused = text(R.id.vpai_video_video_time);
		idle(2000);
		assertEquals(paused, text(R.id.vpai_video_video_time));
		click(R.id.vpai_video_video_play);
		SeekBar seekBar = view(R.id.vpai_video_player_seekbar);
		// Drives the drag through the bar's own listener, as a touch would: start, move to 7000
		// ms, stop.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(7000);
		drag.onStopTrackingTouch(seekBar);
		idle(1600);
		// 7 s plus about 1.6 s of playing reads 00:08.
		assertEquals("00:08", text(R.id.vpai_video_video_time));
	}

	@Test
	public void tapTogglesBarsUnlessAMenuIsOpen() throws Exception {
		openVideo();
		tapPlayer(1);
		assertFalse(visible(R.id.vpai_video_video_title_layout));
		assertFalse(visible(R.id.vpai_video_video_controls_bar));
		tapPlayer(1);
		assertTrue(visible(R.id.vpai_video_video_title_layout));
		click(R.id.vpai_video_id_player_setting);
		assertTrue(visible(R.id.player_mode_view));
		// With the mode menu open a tap closes it instead, leaving the bars shown.
		tapPlayer(1);
		assertFalse(visible(R.id.player_mode_view));
		assertTrue(visible(R.id.vpai_video_video_title_layout));
	}

	@Test
	public void projectionButtonCyclesAndPlayerReportsItsOwn() throws Exception {
		openVideo();
		// Each click moves the projection one step, panorama, little planet, crystal ball, back to
		// panorama; the button names the current one.
		click(R.id.displaymode_panorama);
		assertEquals(1, Config.getInstance().getProjectionMode());
		assertEquals("Little planet", text(R.id.displaymode_panorama));
		click(R.id.displaymode_panorama);
		assertEquals("Crystal ball", text(R.id.displaymode_panorama));
		click(R.id.displaymode_panorama);
		assertEquals("Panorama", text(R.id.displaymode_panorama));
		// The tapPlayer(2) gesture moves the projection from inside the player, which reports it
		// to the activity's listener as 1.
		tapPlayer(2);
		assertEquals("Little planet", text(R.id.displaymode_panorama));
		assertTrue(logged("VPaiVideoActivity", "projection shown: 1"));
	}

	@Test
	public void modeSwitcherOffersTheProjections() throws Exception {
		// The flag is static, so finally puts it back for the other tests.
		Features.modeSwitcherEnabled = true;
		try {
			openVideo();
			click(R.id.displaymode_panorama);
			ViewGroup switcher = view(R.id.vpai_video_displsy_mode_switcher);
			assertEquals(View.VISIBLE, switcher.getVisibility());
			// The switcher takes the projection button's place; its second child, fisheye, sets
			// projection mode 2, and closing the switcher brings the button back.
			assertEquals(View.INVISIBLE, view(R.id.displaymode_panorama).getVisibility());
			switcher.getChildAt(1).performClick();
			assertEquals(2, Config.getInstance().getProjectionMode());
			assertEquals(View.GONE, switcher.getVisibility());
			assertTrue(visible(R.id.displaymode_panorama));
		} finally {
			Features.modeSwitcherEnabled = false;
		}
	}

	@Test
	public void vrModesAreExclusiveAndKeptForTheNextLoad() throws Exception {
		openVideo();
		click(R.id.interactivemode_motion);
		// Motion stays selected under VR, VR locks the screen to sensor landscape, and within 3.5
		// s the bars hide by themselves.
		click(R.id.displaymode_vr);
		assertTrue(view(R.id.displaymode_vr).isSelected());
		assertTrue(view(R.id.interactivemode_motion).isSelected());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		idle(3500);
		assertFalse(visible(R.id.vpai_video_video_title_layout));
		// VR180 and VR exclude each other; VR180 is display mode 103.
		click(R.id.displaymode_vr180);
		assertFalse(view(R.id.displaymode_vr).isSelected());
		assertEquals(103, Config.getInstance().getDisplayMode());
		click(R.id.displaymode_vr);
		controller.pause().stop().destroy();
		openVideo();
		assertTrue(view(R.id.displaymode_vr).isSelected());
		// After reopening, VR is still chosen; the first back leaves VR for display mode 101 and
		// keeps the screen, only the second closes it.
		click(R.id.vpai_video_back_text);
		assertFalse(view(R.id.displaymode_vr).isSelected());
		assertEquals(101, Config.getInstance().getDisplayMode());
		assertFalse(activity.isFinishing());
		click(R.id.vpai_video_back_text);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneInteractionStaysOnAndTheChoiceIsSaved() throws Exception {
		openVideo();
		// Touch and motion exclude each other; the choice is saved, 1 standing for motion.
		click(R.id.interactivemode_touch);
		click(R.id.interactivemode_motion);
		assertFalse(view(R.id.interactivemode_touch).isSelected());
		assertTrue(view(R.id.interactivemode_motion).isSelected());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("player_interactive_mode", 0));
		controller.pause().stop().destroy();
		openVideo();
		assertFalse(view(R.id.interactivemode_touch).isSelected());
		click(R.id.interactivemode_touch);
		click(R.id.displaymode_vr);
		click(R.id.interactivemode_motion);
		assertTrue(view(R.id.interactivemode_motion).isSelected());
	}

	@Test
	public void filterAndBeautyLevelReachThePlayer() throws Exception {
		openVideo();
		click(R.id.vpai_video_id_filter_setting);
		assertTrue(visible(R.id.picker_back));
		FilterPickView picker = view(R.id.picker_view);
		// Adapter position 1 sets video mode 2 with option 0 and keeps the level grid hidden;
		// position 2 opens it, and the fifth level (index 4) is sent as option 4.
		picker.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(logged("SphericalMediaPlayer", "video mode 2 option 0"));
		assertFalse(visible(R.id.beauty_picker));
		idle(100);
		picker.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertTrue(visible(R.id.beauty_picker));
		GridView levels = view(R.id.beauty_view);
		levels.performItemClick(null, 4, 4);
		assertTrue(logged("SphericalMediaPlayer", "video mode 3 option 4"));
	}

	@Test
	public void leavingPausesAndComingBackPlays() throws Exception {
		openVideo();
		idle(2000);
		controller.pause();
		String left = text(R.id.vpai_video_video_time);
		idle(2000);
		assertEquals(left, text(R.id.vpai_video_video_time));
		controller.resume();
		idle(2000);
		assertTrue(text(R.id.vpai_video_video_time).compareTo(left) > 0);
		click(R.id.displaymode_vr);
		VPaiVideoView video = videoView();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		// VR's hide of the bars was still due: nothing of the closed screen may run later.
		assertFalse(video.handler.hasMessages(278));
	}

	@Test
	public void callersBarsAnimateAndLiftTheControls() throws Exception {
		openVideo();
		View title = new View(activity);
		View bar = new View(activity);
		bar.setMinimumHeight(120);
		// Handing the view outside bars makes it lift its control bar above them: a 120-pixel-high
		// bar gives a bottom margin of 120 - 48 = 72.
		videoView().setBars(title, bar);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(R.id.vpai_video_video_controls_bar).getLayoutParams();
		assertEquals(120 - 48, params.bottomMargin);
		// A tap then hides the caller's views too, as INVISIBLE so they keep their space.
		tapPlayer(1);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(View.INVISIBLE, title.getVisibility());
	}
}
