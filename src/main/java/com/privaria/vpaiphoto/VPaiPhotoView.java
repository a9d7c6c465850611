package com.privaria.vpaiphoto;

/**
 * The types that the photo and video screens share.
 */
public class VPaiPhotoView {
	public enum LoadStatus {
		STATUS_LOAD
	}

	public interface ProjectModeChangeListener {
		// 0 perspective, 1 little planet, 2 fisheye, -1 any other projection.
		void showSphericalMediaPlayerMode(int mode);
	}
}
