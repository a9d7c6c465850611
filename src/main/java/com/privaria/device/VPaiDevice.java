/*
 * Represents a camera by host and control port and sends it JSON requests, each over a fresh
 * socket on its own thread: one request line out, one answer line back, then the socket closes.
 * Delete requests name the files in a "files" array.
 */
package com.privaria.device;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A camera, reached over its control port.
 */
public class VPaiDevice {
	private static final String TAG = "VPaiDevice";

	public final CtrlPortConnection ctrlPortConn;

	public VPaiDevice(String host, int ctrlPort) {
		ctrlPortConn = new CtrlPortConnection(host, ctrlPort);
	}

	public static class CtrlPortConnection {
		private final String host;
		private final int port;

		CtrlPortConnection(String host, int port) {
			this.host = host;
			this.port = port;
		}

		// Asks the camera to delete the file; its answer line reaches the callback on a background thread.
		// A camera that can't be reached gives no answer.
		public void requestDeleteRemoteFile(String name, DeviceMessage.DeviceMessageCallback callback) {
			try {
				JSONObject request = new JSONObject();
				request.put("action", "deletefiles");
				// For the name V2016_05_06_12_30_45.mp4 the request carries action deletefiles and
				// files ["V2016_05_06_12_30_45.mp4"].
				request.put("files", new JSONArray().put(name));
				send(request.toString(), callback);
			} catch (JSONException e) {
				Log.e(TAG, "bad request", e);
			}
		}

		private void send(final String request, final DeviceMessage.DeviceMessageCallback callback) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try (Socket socket = new Socket(host, port)) {
						// Autoflush makes println push the line out before the read below waits
						// for the answer.
						new PrintWriter(socket.getOutputStream(), true).println(request);
						String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
						// A connection that closes without an answer line leaves the callback
						// uncalled, as does any IOException.
						if (answer != null)
							callback.onMessageResult(answer);
					} catch (IOException e) {
						Log.e(TAG, "control port " + host + ":" + port, e);
					}
				}
			}).start();
		}
	}
}
