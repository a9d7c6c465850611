// Stand-in for the 360° camera and for the cloud storage, which can't be had here. It serves a folder over
// HTTP (GET, HEAD, DELETE) and answers the camera's control port, one JSON line in and one out:
// {"action":"deletefiles","files":["name"]} -> {"action":"deletefiles","ret":0} (ret 1: not deleted).
// Run: java stubs/camera/CameraServer.java <folder> <httpPort> <controlPort>
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraServer {
	private static final Pattern ACTION = Pattern.compile("\"action\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern FILES = Pattern.compile("\"files\"\\s*:\\s*\\[([^\\]]*)\\]");
	private static final Pattern NAME = Pattern.compile("\"([^\"]*)\"");

	private final File folder;
	private HttpServer http;
	private ServerSocket control;

	public CameraServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		CameraServer server = new CameraServer(new File(args[0]));
		server.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("serving " + args[0] + " on http port " + server.httpPort() + ", control port " + server.controlPort());
	}

	// Port 0 takes a free port.
	public void start(int httpPort, int controlPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
		control = new ServerSocket(controlPort);
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!control.isClosed()) {
					try (Socket socket = control.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
						String line = in.readLine();
						if (line != null)
							out.println(answer(line));
					} catch (IOException e) {
						// closed, or the client went away
					}
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int controlPort() {
		return control.getLocalPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		control.close();
	}

	private File fileOf(String name) {
		return new File(folder, new File(name).getName());
	}

	String answer(String request) {
		Matcher action = ACTION.matcher(request);
		if (!action.find())
			return "{\"ret\":-1}";
		int ret = -1;
		Matcher files = FILES.matcher(request);
		if (action.group(1).equals("deletefiles") && files.find()) {
			ret = 0;
			Matcher name = NAME.matcher(files.group(1));
			while (name.find()) {
				if (!fileOf(name.group(1)).delete())
					ret = 1;
			}
		}
		return "{\"action\":\"" + action.group(1) + "\",\"ret\":" + ret + "}";
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = fileOf(exchange.getRequestURI().getPath());
		String method = exchange.getRequestMethod();
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else if (method.equals("DELETE")) {
			exchange.sendResponseHeaders(file.delete() ? 200 : 500, -1);
		} else if (method.equals("GET")) {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		} else {
			exchange.sendResponseHeaders(method.equals("HEAD") ? 200 : 405, -1);
		}
		exchange.close();
	}
}
