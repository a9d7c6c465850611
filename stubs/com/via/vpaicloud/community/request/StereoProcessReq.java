// Stand-in for the cloud library's stereo (3D) transfer request: plain fields.
package com.via.vpaicloud.community.request;

public class StereoProcessReq {
	public String uuid;
	public String videoUrl;
	public String thumbUrl;
}
