// Stand-in for the stereo player library (a renderer can't be rebuilt here). This project never plays a
// stereo panorama (isPanoStereo stays false), so it only keeps the plain state that its callers set.
package com.via.stereoplayerlib;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class PanoStereoVideoPlayer extends View {
	private PlayerListener listener;
	private Uri uri;
	private boolean playing, seeking, vrMode, touchTracking, pureTouchTracking;
	private int position;

	public interface PlayerListener {
		void onPrepared(int duration);

		void onCompletion();

		void onSingleTap();

		void onProgressUpdate(int currentStep);

		void onBufferingUpdate(int currentStep);

		void onVrModeExit();
	}

	public PanoStereoVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void play(Uri uri) {
		this.uri = uri;
		playing = true;
	}

	public void pause() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isPaused() {
		return !playing;
	}

	public long getCurrentPosition() {
		return position;
	}

	// Nothing is decoded, so no duration is known.
	public long getDuration() {
		return 0;
	}

	public void startSeeking() {
		seeking = true;
	}

	public void seekTo(int position) {
		this.position = position;
	}

	public void stopSeeking() {
		seeking = false;
	}

	public void toggleVrMode() {
		vrMode = !vrMode;
	}

	public void setTouchTrackingEnabled(boolean enabled) {
		touchTracking = enabled;
	}

	public void setPureTouchTracking(boolean pure) {
		pureTouchTracking = pure;
	}

	public void release() {
		playing = false;
		uri = null;
		listener = null;
	}
}
