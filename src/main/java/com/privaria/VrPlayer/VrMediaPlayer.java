package com.privaria.VrPlayer;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays one video at a time into the surface that the 360° renderer decodes from. Playback starts by
 * itself once the player is prepared; start and pause before that are ignored.
 */
public class VrMediaPlayer implements MediaPlayer.OnPreparedListener {
	private static final String TAG = "VrMediaPlayer";

	private MediaPlayer player;
	private boolean prepared = false;
	private Surface surface;
	private MediaPlayer.OnPreparedListener preparedListener;

	public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void openRemoteFile(String url) {
		onDestroy();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		if (surface != null)
			player.setSurface(surface);
		try {
			player.setDataSource(url);
		} catch (IOException e) {
			Log.e(TAG, "can't open " + url, e);
		}
	}

	public void prepare() {
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		if (preparedListener != null)
			preparedListener.onPrepared(mp);
	}

	public void setSurface(Surface s) {
		surface = s;
		if (player != null)
			player.setSurface(s);
	}

	public void onResume() {
		if (prepared)
			player.start();
	}

	public void onPause() {
		if (prepared && player.isPlaying())
			player.pause();
	}

	// Stops for good, as when the file goes away: the player is let go.
	public void stop() {
		onDestroy();
	}

	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
			prepared = false;
		}
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public MediaPlayer getPlayer() {
		return player;
	}
}
