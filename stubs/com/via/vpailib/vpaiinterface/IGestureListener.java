// Stand-in for the 360° renderer library's gesture interface (the library can't be had here).
package com.via.vpailib.vpaiinterface;

import android.view.MotionEvent;

public interface IGestureListener {
	void onClick(MotionEvent event);

	void onProjectModeChange(int mode);
}
