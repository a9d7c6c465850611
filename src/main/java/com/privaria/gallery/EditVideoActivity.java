/*
 * Reads the video URI, its FileInfo and the share type from the intent, plays the video, shows the
 * file name with the target's name, and shares the URI when the share button is pressed.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.asus.camera360.R;
import com.privaria.util.SocialShareUtil;

/**
 * Shows the video about to be shared and where it goes ("share_type", as SharePopupWindow numbers the
 * places), and hands it on.
 */
public class EditVideoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_video);
		final Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		FileInfo file = (FileInfo) getIntent().getSerializableExtra("FileInfo");
		// Share types start at 1, so type 1 reads index 0 of share_targets; without the extra, 4
		// gives index 3.
		String target = getResources().getStringArray(R.array.share_targets)[getIntent().getIntExtra("share_type", 4) - 1];

		VideoView video = (VideoView) findViewById(R.id.edit_video_player);
		video.setVideoURI(uri);
		video.start();
		((TextView) findViewById(R.id.edit_video_target)).setText(getString(R.string.share_to, file.name, target));
		findViewById(R.id.edit_video_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialShareUtil.instance().shareVideo2Others(EditVideoActivity.this, uri);
			}
		});
	}
}
