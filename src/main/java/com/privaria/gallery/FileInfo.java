package com.privaria.gallery;

import com.privaria.Config;

import java.io.File;
import java.io.Serializable;

/**
 * A video or photo: a local file (path), or one on the camera or in the cloud (url) that may have a
 * downloaded copy in the media folder under its name.
 */
public class FileInfo implements Serializable {
	public String url;
	public String name;
	public String path;
	public String thumbnailUrl;
	public long lsize;
	public long modifytime;
	public int fileType;

	// The file's path, else its copy in the media folder when there is one or nothing else to go by, else
	// its URL.
	public String getFullPath() {
		if (path != null)
			return path;
		File local = new File(Config.mediaRootPath, name);
		if (url == null || local.exists())
			return local.getPath();
		return url;
	}

	public boolean is3DVideo() {
		return Config.getInstance().isVr180File(getFullPath());
	}

	@Override
	public String toString() {
		return "FileInfo{name=" + name + ", path=" + path + ", url=" + url + ", lsize=" + lsize + ", modifytime="
				+ modifytime + "}";
	}
}
