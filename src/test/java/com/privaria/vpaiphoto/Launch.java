package com.privaria.vpaiphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.asus.camera360.R;
import com.privaria.gallery.FileInfo;
import com.via.vpaicloud.community.respond.Post;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, run by hand (see README): opens the video that -Dvideo names on the player screen as the
 * launcher does, plays it for -Dseconds (5), prints what the screen shows and draws it to -Dpng
 * (target/launch.png). -Dremote or -Dcloud take -Dvideo as a URL on the camera or in the cloud, -Dpost as a
 * community post's. Robolectric's MediaPlayer stands for the device's decoder: -Dduration (ms, 60000) tells
 * it the clip's length.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class Launch extends ScreenTest {
	@Override
	ShadowMediaPlayer.MediaInfo clip(DataSource source) {
		return new ShadowMediaPlayer.MediaInfo(Integer.getInteger("duration", 60000), 0);
	}

	@Test
	public void launch() throws Exception {
		String video = System.getProperty("video");
		Intent intent = new Intent();
		if (Boolean.getBoolean("post")) {
			Post post = new Post();
			post.atts = new Post.Att[] { new Post.Att() };
			post.atts[0].url = video;
			post.createtime = System.currentTimeMillis() / 1000;
			intent.putExtra("post", post);
		} else {
			FileInfo file = new FileInfo();
			boolean remote = Boolean.getBoolean("remote"), cloud = Boolean.getBoolean("cloud");
			if (remote || cloud) {
				file.url = video;
				file.name = Uri.parse(video).getLastPathSegment();
			} else {
				File local = new File(video).getAbsoluteFile();
				file.path = local.getPath();
				file.name = local.getName();
				file.lsize = local.length();
				file.modifytime = local.lastModified();
			}
			intent.putExtra("FileInfo", file).putExtra("cloud", cloud).putExtra("remote", remote);
		}
		start(intent);
		idle(1000L * Integer.getInteger("seconds", 5));
		System.out.println("title: " + text(R.id.vpai_video_file_title).replace('\n', ' '));
		System.out.println("time: " + text(R.id.vpai_video_video_time) + " of " + text(R.id.vpai_video_video_duration));
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		String png = System.getProperty("png", "target/launch.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}
}
