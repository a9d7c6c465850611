/*
 * Screen tests of remote media: before each test a 300000-byte clip is written to a temporary
 * folder and a local camera server is started on it, its control port saved as the camera address,
 * so camera files, cloud files and a community post are all fetched from that server. Tests open
 * entries with the cloud or remote flag, then check streaming, download, delete, link sharing and
 * the 3D transfer through toasts, files on disk, broadcasts and log lines.
 */
package com.privaria.vpaiphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.asus.camera360.R;
import com.privaria.Config;
import com.privaria.gallery.FileInfo;
import com.privaria.receiver.DeleteResultReceiver;
import com.sun.net.httpserver.HttpServer;
import com.via.vpaicloud.community.respond.Post;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import camera.CameraServer;

// Files on the camera and in the cloud, both served by the camera stand-in, and a post.
public class RemoteFileTest extends ScreenTest {
	static final String NAME = "V2016_05_06_12_30_45.mp4";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	CameraServer camera;
	File clip;

	@Before
	public void startCamera() throws Exception {
		clip = folder.newFile(NAME);
		// Zero bytes of the size the entries state, 300000, so a download can be compared byte for
		// byte.
		Files.write(clip.toPath(), new byte[300000]);
		camera = new CameraServer(folder.getRoot());
		camera.start(0, 0);
		setCameraPort(camera.controlPort());
	}

	@After
	public void stopCamera() throws Exception {
		camera.stop();
	}

	// The stream buffers 4%, then all; at 2.5 s the player fails.
	@Override
	ShadowMediaPlayer.MediaInfo clip(DataSource source) {
		ShadowMediaPlayer.MediaInfo info = super.clip(source);
		info.scheduleEventAtOffset(200, buffered(4));
		info.scheduleEventAtOffset(1500, buffered(100));
		info.scheduleErrorAtOffset(2500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SYSTEM);
		return info;
	}

	// What the device's decoder reports of the stream it fetches.
	static ShadowMediaPlayer.MediaEvent buffered(int percent) {
		// MediaPlayer keeps its buffering listener in a private field, so the event reads it by
		// reflection and calls it directly.
		return (player, shadow) -> ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player,
				"mOnBufferingUpdateListener")).onBufferingUpdate(player, percent);
	}

	void setCameraPort(int port) {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("camera_address", "localhost:" + port).commit();
	}

	FileInfo served(String name, int port) {
		FileInfo file = new FileInfo();
		// The URL points at the given port, so any server, or none, can stand behind an entry.
		file.url = "http://localhost:" + port + "/" + name;
		file.name = name;
		file.lsize = 300000;
		return file;
	}

	void openOnCamera(String name) {
		open(served(name, camera.httpPort()), false, true);
	}

	void openInCloud(String name, int port) {
		open(served(name, port), true, false);
	}

	void deleteAndWait(String expectedToast) throws Exception {
		click(R.id.vpai_video_id_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting first and asserting after makes a failure report the toast actually shown.
		waitFor(() -> expectedToast.equals(toast()));
		assertEquals(expectedToast, toast());
	}

	boolean visible(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void streamShowsBufferingAndReloadsAfterAnError() {
		openOnCamera(NAME);
		// The wheel shows 0% before any buffering news; by 600 ms it reads 50%.
		assertTrue(visible(R.id.progress_wheel));
		assertEquals("0%", text(R.id.percent_tv));
		idle(600);
		assertEquals("50%", text(R.id.percent_tv));
		idle(1500);
		// Full buffering at 1.5 s hides the wheel; the error at 2.5 s brings the reload button and
		// its toast, and a tap on it starts loading again.
		assertFalse(visible(R.id.progress_wheel));
		idle(1500);
		assertTrue(visible(R.id.vpai_video_view_reload));
		assertEquals("Loading failed, tap to retry", toast());
		click(R.id.vpai_video_view_reload);
		assertFalse(visible(R.id.vpai_video_view_reload));
		assertTrue(visible(R.id.progress_wheel));
	}

	@Test
	public void downloadLandsInTheMediaFolderOnce() throws Exception {
		openOnCamera(NAME);
		click(R.id.vpai_video_id_download);
		waitFor(() -> "Downloaded".equals(toast()));
		// The saved copy must equal the served bytes and carry the served name; a second request
		// is refused while it exists.
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(Config.mediaRootPath, NAME).toPath()));
		assertEquals(100, ((ProgressBar) view(R.id.vpai_video_download_progressbar)).getProgress());
		click(R.id.vpai_video_id_download);
		assertEquals("Already downloaded", toast());
	}

	@Test
	public void downloadFailsWithoutTheServerOrTheRoom() throws Exception {
		int closedPort;
		// Binding and closing a socket leaves a free port on which nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		open(served(NAME, closedPort), false, true);
		click(R.id.vpai_video_id_download);
		waitFor(() -> "Download failed".equals(toast()));
		assertEquals("Download failed", toast());
		// A failed download leaves nothing in the media folder.
		assertEquals(0, new File(Config.mediaRootPath).list().length);
		FileInfo huge = served(NAME, camera.httpPort());
		// A size beyond any free space is refused before a transfer starts, so the toast is there
		// at once, without waiting.
		huge.lsize = Long.MAX_VALUE / 2;
		open(huge, false, true);
		click(R.id.vpai_video_id_download);
		assertEquals("Not enough storage to download", toast());
	}

	@Test
	public void cameraDeleteRemovesTheFileAndCloses() throws Exception {
		openOnCamera(NAME);
		deleteAndWait("Deleted");
		assertFalse(clip.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraRefusalOrSilenceIsAFailure() throws Exception {
		// The camera refuses to delete a file it lacks, and the screen stays open.
		openOnCamera("missing.mp4");
		deleteAndWait("Delete failed");
		assertFalse(activity.isFinishing());
		// A socket that is bound but never read stands for a silent camera; within 19 s the delete
		// must give up and keep the clip.
		try (ServerSocket silent = new ServerSocket(0)) {
			setCameraPort(silent.getLocalPort());
			openOnCamera(NAME);
			click(R.id.vpai_video_id_delete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(19000);
			assertEquals("Delete failed", toast());
			assertTrue(clip.exists());
		}
	}

	@Test
	public void cloudDeleteAnswersThroughTheReceiverOnce() throws Exception {
		openInCloud(NAME, camera.httpPort());
		deleteAndWait("Deleted");
		assertFalse(clip.exists());
		assertTrue(activity.isFinishing());
		// The extra 500 ms gives a duplicate notice time to show up; exactly one
		// ACTION_FILE_DELETED broadcast for this name must exist.
		idle(500);
		long notices = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals(DeleteResultReceiver.ACTION_FILE_DELETED) && NAME.equals(i.getStringExtra("name"))).count();
		assertEquals(1, notices);
	}

	@Test
	public void cloudDeleteFailureKeepsTheScreen() throws Exception {
		openInCloud("missing.mp4", camera.httpPort());
		deleteAndWait("Delete failed");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cloudShareButtonSharesTheLink() {
		openInCloud(NAME, camera.httpPort());
		click(R.id.vpai_video_id_share);
		Intent sheet = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The text is the single URL, with no trailing newline.
		assertEquals("http://localhost:" + camera.httpPort() + "/" + NAME, sheet.getStringExtra(Intent.EXTRA_TEXT));
	}

	void transfer(String expectedToast) throws Exception {
		clickMenuItem(R.id.function_transfer);
		waitFor(() -> expectedToast.equals(toast()));
		assertEquals(expectedToast, toast());
	}

	@Test
	public void transferTo3dCarriesTheSignInAndReportsTheResult() throws Exception {
		openInCloud(NAME, camera.httpPort());
		// The sign-in decides the uuid sent: a wx account gives WX:abc, a cloud account plain abc,
		// a line account LI:abc.
		signIn("wx", "abc");
		transfer("Transferring to 3D…");
		// The transfer runs without the progress wheel.
		assertFalse(visible(R.id.progress_wheel));
		assertTrue(logged("VPaiVideoView", "uuid: WX:abc, videoUrl: http://localhost:"));
		openInCloud("missing.mp4", camera.httpPort());
		signIn("cloud", "abc");
		transfer("Transfer failed");
		assertTrue(logged("VPaiVideoView", "uuid: abc,"));
	}

	@Test
	public void transferTo3dSaysWhenTheServerIsBusy() throws Exception {
		HttpServer busy = HttpServer.create(new InetSocketAddress(0), 0);
		busy.createContext("/", exchange -> {
			// Answers 503 with no body, which the screen reports as busy.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		busy.start();
		try {
			openInCloud(NAME, busy.getAddress().getPort());
			signIn("line", "abc");
			transfer("The server is busy, try again later");
			assertTrue(logged("VPaiVideoView", "uuid: LI:abc"));
		} finally {
			busy.stop(0);
		}
	}

	@Test
	public void transferTo3dNeedsACloudFileAndTheFeature() throws Exception {
		// A camera file cannot be transferred; with the feature off a cloud file cannot either,
		// and finally turns it back on for the other tests.
		openOnCamera(NAME);
		transfer("Upload the video to the cloud first");
		Config.getInstance().stereoTransferEnabled = false;
		try {
			openInCloud(NAME, camera.httpPort());
			transfer("3D transfer is not available");
		} finally {
			Config.getInstance().stereoTransferEnabled = true;
		}
	}

	@Test
	public void communityPostPlaysWithTheBarsHidden() {
		Post post = new Post();
		post.atts = new Post.Att[] { new Post.Att() };
		post.atts[0].url = served(NAME, camera.httpPort()).url;
		post.createtime = 1500000000;
		// Opened with only a post, the screen hides the title bar and the system bar and still
		// plays.
		start(new Intent().putExtra("post", post));
		assertTrue(text(R.id.vpai_video_file_title).startsWith(new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
		assertEquals(View.GONE, view(R.id.vpai_video_video_title_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.vpai_video_id_player_system_bar).getVisibility());
		idle(2000);
		assertTrue(text(R.id.vpai_video_video_time).compareTo("00:00") > 0);
	}
}
