package com.privaria.gallery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GalleryUtil {
	// The camera names its files by the time they were taken: V2016_05_06_12_30_45.mp4.
	private static final Pattern NAME_DATE = Pattern.compile("[A-Za-z]*(\\d{4})_(\\d{2})_(\\d{2})_(\\d{2})_(\\d{2})_\\d{2}(\\D.*)?");

	// "V2016_05_06_12_30_45.mp4" gives "2016/05/06 12:30"; null for a name not of that form.
	public static String name2DateString(String name) {
		if (name == null)
			return null;
		Matcher m = NAME_DATE.matcher(name);
		if (!m.matches())
			return null;
		return m.group(1) + "/" + m.group(2) + "/" + m.group(3) + " " + m.group(4) + ":" + m.group(5);
	}
}
