// Stand-in for the 360° renderer library (a renderer can't be rebuilt here). It keeps the modes it is given
// and hands out the Surface that the video is decoded into, but draws nothing of its own: it logs the
// modes that it would render with. A single tap is
// reported as a click, a double tap moves to the next projection. With no renderer behind it no window
// makes its SurfaceTexture, so once attached it reports one of its own, as a window would.
package com.via.vpailib.vpaiinterface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

public class SphericalMediaPlayer extends TextureView {
	private static final int PROJECTION_PERSPECTIVE = 0;
	private static final int PROJECTION_LITTLEPLANET = 1;
	private static final int PROJECTION_FISHEYE = 2;

	private static final String TAG = "SphericalMediaPlayer";

	private int projectionMode, displayMode;
	private SurfaceTexture decodeTexture;
	private Surface decodeSurface;
	private IOnPrepareMediaCallback prepareCallback;
	private IGestureListener gestureListener;
	private final GestureDetector gestureDetector;

	public SphericalMediaPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				gestureListener.onClick(e);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (projectionMode == PROJECTION_PERSPECTIVE)
					projectionMode = PROJECTION_LITTLEPLANET;
				else if (projectionMode == PROJECTION_LITTLEPLANET)
					projectionMode = PROJECTION_FISHEYE;
				else
					projectionMode = PROJECTION_PERSPECTIVE;
				gestureListener.onProjectModeChange(projectionMode);
				return true;
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getSurfaceTextureListener() != null)
			getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), getWidth(), getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public void surfaceAvailable(SurfaceTexture surface, int width, int height, int flags) {
		releaseResources();
		decodeTexture = new SurfaceTexture(false);
		decodeSurface = new Surface(decodeTexture);
		prepareCallback.onPrepareMedia();
	}

	public Surface getVideoDecodeSurface() {
		return decodeSurface;
	}

	public void updatePending(int width, int height) {
		Log.d(TAG, "view size " + width + "x" + height);
	}

	public void releaseResources() {
		if (decodeSurface != null) {
			decodeSurface.release();
			decodeTexture.release();
			decodeSurface = null;
			decodeTexture = null;
		}
	}

	public void onDestroy() {
		releaseResources();
	}

	public void setOnPrepareMediaCallback(IOnPrepareMediaCallback callback) {
		prepareCallback = callback;
	}

	public void setOnGestureListener(IGestureListener listener) {
		gestureListener = listener;
	}

	public void setProjectionMode(int mode) {
		projectionMode = mode;
		Log.d(TAG, "projection mode " + mode);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
		Log.d(TAG, "display mode " + mode);
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setInteractiveMode(int mode) {
		Log.d(TAG, "interactive mode " + mode);
	}

	public void setVideoMode(int mode, int option) {
		Log.d(TAG, "video mode " + mode + " option " + option);
	}

	public void setVideoSize(int width, int height) {
		Log.d(TAG, "video size " + width + "x" + height);
	}
}
