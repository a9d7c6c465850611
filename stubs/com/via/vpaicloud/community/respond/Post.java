// Stand-in for the cloud library's community post (the library can't be had here): plain fields.
package com.via.vpaicloud.community.respond;

import java.io.Serializable;

public class Post implements Serializable {
	public Att[] atts;
	// Seconds since the epoch.
	public long createtime;

	public static class Att implements Serializable {
		public String url;
		public long size;
	}
}
