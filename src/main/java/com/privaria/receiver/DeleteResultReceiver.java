package com.privaria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the result of a cloud delete (CloudService) to the screen that asked for it. What the screen then
 * tells the rest of the app goes out under another action, so that it does not come back to it.
 */
public class DeleteResultReceiver extends BroadcastReceiver {
	public static final String ACTION_DELETE_RESULT = "com.privaria.action.DELETE_RESULT";
	public static final String ACTION_FILE_DELETED = "com.privaria.action.FILE_DELETED";
	private static final String EXTRA_RET = "ret";
	private static final String EXTRA_NAME = "name";

	private Callback callback;

	public interface Callback {
		// Called with the result code (0 deleted, 2 failed) and the file's name.
		void run(Object... objects);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void register(Context context) {
		context.registerReceiver(this, new IntentFilter(ACTION_DELETE_RESULT));
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (callback != null)
			callback.run(intent.getIntExtra(EXTRA_RET, 2), intent.getStringExtra(EXTRA_NAME));
	}

	public static void sendResult(Context context, int ret, String name) {
		send(context, ACTION_FILE_DELETED, ret, name);
	}

	public static void send(Context context, String action, int ret, String name) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_RET, ret);
		intent.putExtra(EXTRA_NAME, name);
		context.sendBroadcast(intent);
	}
}
