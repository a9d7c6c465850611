/*
 * Asks the cloud storage to delete a file and turns the callback into a broadcast that
 * DeleteResultReceiver delivers to the screen registered for it.
 */
package com.privaria.cloud;

import android.content.Context;

import com.via.vpaicloud.storage.CloudStorageManager;
import com.privaria.gallery.FileInfo;
import com.privaria.receiver.DeleteResultReceiver;

public class CloudService {
	public static final int DELETE_OK = 0;
	public static final int DELETE_FAILED = 2;

	// Deletes the file from the cloud in the background; the result reaches DeleteResultReceiver.
	public static void startDeleteFile(final Context context, final FileInfo file) {
		// The application context stays valid after the calling screen finishes, so the broadcast
		// can still be sent then.
		final Context app = context.getApplicationContext();
		CloudStorageManager.getInstance().deleteFile(file.url, new CloudStorageManager.Callback() {
			@Override
			public void onSuccess() {
				DeleteResultReceiver.send(app, DeleteResultReceiver.ACTION_DELETE_RESULT, DELETE_OK, file.name);
			}

			@Override
			public void onFailure(int errcode) {
				// Every error code maps to DELETE_FAILED.
				DeleteResultReceiver.send(app, DeleteResultReceiver.ACTION_DELETE_RESULT, DELETE_FAILED, file.name);
			}
		});
	}
}
