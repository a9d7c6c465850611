// Stand-in for the 360° renderer library's callback for a ready decode surface.
package com.via.vpailib.vpaiinterface;

public interface IOnPrepareMediaCallback {
	void onPrepareMedia();
}
