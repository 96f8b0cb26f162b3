/*
 * get, post and delete each take a copy of the current headers and resolve the url, then start a
 * new thread. The thread opens the connection, writes any JSON body, reads the whole response as
 * UTF-8 and posts the status and text to the main looper. The User callback therefore runs on the
 * main thread, once per request, after success or after a caught exception. Headers added later
 * affect only later requests.
 */
package nz.co.alvono.getfita.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends JSON requests to the server on a background thread and answers on the main thread. The
 * Java system property getfita.server, when set, replaces the base url.
 */
public class AsyncHTTP {

	public interface User {
		void response(int status, String result);
	}

	private final String _baseUrl;
	private final Map<String, String> _headers = new HashMap<String, String>();
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public AsyncHTTP(String baseUrl) {
		_baseUrl = baseUrl;
	}

	public void addHeader(String name, String value) {
		_headers.put(name, value);
	}

	public void resetHeaders() {
		_headers.clear();
	}

	public Map<String, String> getHeaders() {
		return _headers;
	}

	public void get(String path, User user) {
		request("GET", path, null, user);
	}

	public void post(String path, String json, User user) {
		request("POST", path, json, user);
	}

	public void delete(String path, User user) {
		request("DELETE", path, null, user);
	}

	/**
	 * Error statuses answer with the error body; no connection answers status 0 and a null body.
	 */
	private void request(final String method, final String path, final String body, final User user) {
		// The property is read on each request, so setting it at runtime, as the tests do,
		// redirects every request made after that.
		final String url = System.getProperty("getfita.server", _baseUrl) + path;
		// The background thread reads only this copy, never the shared map, so header changes made
		// meanwhile do not reach it.
		final Map<String, String> headers = new HashMap<String, String>(_headers);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String result = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					connection.setRequestProperty("Accept", "application/json");
					for (Map.Entry<String, String> header : headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes(StandardCharsets.UTF_8));
						out.close();
					}
					status = connection.getResponseCode();
					// Statuses of 400 and above read the error stream, which may be null when
					// there is no body; result then stays null.
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					if (in != null) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						// Stops at the end of the stream, when read returns -1.
						for (int n; (n = in.read(buffer)) > 0;) {
							bytes.write(buffer, 0, n);
						}
						in.close();
						result = bytes.toString("UTF-8");
					}
				} catch (Exception e) {
					Log.d("GetFita", method + " " + url + " failed", e);
				}
				// If an exception comes after the response code was read, that status is kept with
				// a null body; if it comes earlier, the status stays 0.
				final int answerStatus = status;
				final String answer = result;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						user.response(answerStatus, answer);
					}
				});
			}
		}).start();
	}
}
