/*
 * Sends GET and form-encoded POST requests over HttpURLConnection and returns each response body
 * as a UTF-8 string. Both paths get their connection from open, which sets the timeouts, and end
 * in readBody, which checks the status, reads the whole body and disconnects.
 * postDataAndGetResponse encodes every pair with encodeString and turns the form into bytes before
 * it opens the connection, because fixed-length streaming needs the exact length up front. Pairs
 * come from a Hashtable, so they appear in the body in its iteration order, not in the order they
 * were put.
 */
package com.dramebex.giveaway.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Plain HttpURLConnection calls to the API. A status of 400 or above throws, like a failed
 * connection does.
 */
public class HttpUtil {

	/**
	 * Used for both the connect timeout and each read; 30000 ms is 30 seconds.
	 */
	private static final int TIMEOUT_MS = 30000;

	public static String encodeString(String value) {
		try {
			// Form encoding over UTF-8 bytes: a space becomes '+' and reserved characters become
			// %XX, so "a b&c" gives "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			// UTF-8 is always supported
			return value;
		}
	}

	public static String getHttpResponseBody(String url) throws Exception {
		return readBody(open(url));
	}

	/**
	 * Hashtable rejects null keys and values, so every pair reaching the loop has both.
	 */
	public String postDataAndGetResponse(String url, Hashtable<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// A '&' goes before every pair but the first, so {a=1, b=2} gives "a=1&b=2".
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(encodeString(param.getKey())).append('=').append(encodeString(param.getValue()));
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = open(url);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The byte count declared here must match what is written below; a mismatch makes the
		// stream fail.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			// Closing the stream ends the request body before readBody asks for the status.
			out.close();
		}
		return readBody(connection);
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private static String readBody(HttpURLConnection connection) throws Exception {
		try {
			// getResponseCode sends the request if it has not gone yet and blocks for the status
			// line, bounded by the read timeout.
			int status = connection.getResponseCode();
			// The error body is never read; the message carries only the status and the URL.
			if (status >= 400) {
				throw new Exception("HTTP " + status + " from " + connection.getURL());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return bytes.toString("UTF-8");
		} finally {
			// Runs on success and on every failure above, so the connection is always released.
			connection.disconnect();
		}
	}
}
