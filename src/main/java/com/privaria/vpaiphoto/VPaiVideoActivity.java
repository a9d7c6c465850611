package com.privaria.vpaiphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.via.vpaicloud.community.respond.Post;
import com.privaria.gallery.FileInfo;

/**
 * Plays the video that the intent names: a "FileInfo" (with "cloud" and "remote" saying where it lies) or
 * a community "post". With neither there is nothing to play, and it closes.
 */
public class VPaiVideoActivity extends Activity {
	private static final String TAG = "VPaiVideoActivity";

	private VPaiVideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		FileInfo file = (FileInfo) intent.getSerializableExtra("FileInfo");
		Post post = (Post) intent.getSerializableExtra("post");
		if (file == null && post == null) {
			finish();
			return;
		}
		videoView = new VPaiVideoView(this);
		setContentView(videoView);
		videoView.setActivity(this);
		videoView.setProjectModeChangeListener(new VPaiPhotoView.ProjectModeChangeListener() {
			@Override
			public void showSphericalMediaPlayerMode(int mode) {
				Log.d(TAG, "projection shown: " + mode);
			}
		});
		if (post != null)
			videoView.loadPost(post);
		else
			videoView.loadFile(file, intent.getBooleanExtra("cloud", false), intent.getBooleanExtra("remote", false));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (videoView != null)
			videoView.onResume();
	}

	@Override
	protected void onPause() {
		if (videoView != null)
			videoView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (videoView != null)
			videoView.onDestroy();
		super.onDestroy();
	}
}
