/*
 * Unit checks of three rules: the title date read from a camera-style file name, the parsing of
 * camera replies, and which location a file entry resolves to.
 */
package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privaria.device.DeviceMessage;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.GalleryUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void titleDateComesOnlyFromTheCamerasNames() {
		assertEquals("2016/05/06 12:30", GalleryUtil.name2DateString("V2016_05_06_12_30_45_V3D.mp4"));
		assertEquals("2016/05/06 12:30", GalleryUtil.name2DateString("P2016_05_06_12_30_45.jpg"));
		// Without the seconds field the name does not match, so no date comes back.
		assertNull(GalleryUtil.name2DateString("V2016_05_06_12_30.mp4"));
		assertNull(GalleryUtil.name2DateString(null));
	}

	@Test
	public void onlyWholeAnswersFromTheCameraCount() {
		assertEquals(1, DeviceMessage.parse("{\"action\":\"deletefiles\",\"ret\":1}").ret);
		assertNull(DeviceMessage.parse("{\"action\":\"deletefiles\"}"));
		assertNull(DeviceMessage.parse("deletefiles 0"));
	}

	@Test
	public void aDownloadedCopyStandsInForTheUrl() throws Exception {
		// Pointing the media root at the temporary folder lets a file created there count as a
		// downloaded copy.
		Config.mediaRootPath = folder.getRoot().getPath();
		FileInfo file = new FileInfo();
		file.name = "V.mp4";
		file.url = "http://camera/V.mp4";
		assertEquals(file.url, file.getFullPath());
		File copy = folder.newFile("V.mp4");
		assertEquals(copy.getPath(), file.getFullPath());
		// An explicit path wins even over the copy in the media folder.
		file.path = "/elsewhere/V.mp4";
		assertEquals(file.path, file.getFullPath());
	}
}
