/*
 * Sends a blocking form-encoded POST with HttpURLConnection and parses the whole reply as JSON.
 * The params map is copied into a Bundle so ZME_Utils.encodeUrl can build the body. A reply
 * carrying "error_code" is thrown as a ZME_Error, whatever the HTTP status.
 */
package com.android.zing;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZME_Connection {

	/**
	 * POSTs the params form-encoded and returns the JSON reply. A reply with an "error_code"
	 * becomes a ZME_Error.
	 */
	public static JSONObject request(String endpoint, Map<String, String> params)
			throws IOException, JSONException, ZME_Error {
		Bundle form = new Bundle();
		for (Map.Entry<String, String> param : params.entrySet()) {
			form.putString(param.getKey(), param.getValue());
		}
		byte[] body = ZME_Utils.encodeUrl(form).getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			// Status 400 and above is read from the error stream, so a JSON error body still
			// reaches the error_code check below. For example, a 400 reply
			// {"error_code":5,"error_message":"bad"} throws ZME_Error "bad" with code 5.
			InputStream in = connection.getResponseCode() >= 400
					? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();

			JSONObject json = new JSONObject(reply.toString("UTF-8"));
			if (json.has("error_code")) {
				throw new ZME_Error(json.optString("error_message"),
						json.optString("error_type", null), json.getInt("error_code"));
			}
			return json;
		} finally {
			// Runs alike on success, on a thrown ZME_Error and on any IOException or
			// JSONException.
			connection.disconnect();
		}
	}
}
