package com.meldavo.smartpos.sdk.net;

import com.meldavo.smartpos.sdk.net.security.SecureEngine;
import com.meldavo.smartpos.sdk.service.ApmpService;
import com.meldavo.smartpos.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request to the APMP platform: at the server URL, or once more at the server IP where
 * the URL's host can't be reached. Every request is signed with the work key; a new work key
 * goes with the first request after needResetWorkKey, RSA-encrypted with the service's modulus.
 */
public class NetEngine {

	private static boolean resetWorkKey = true;

	private final ApmpService apmpService;

	public NetEngine(ApmpService apmpService) {
		this.apmpService = apmpService;
	}

	public static synchronized void needResetWorkKey() {
		resetWorkKey = true;
	}

	private static synchronized void workKeyReset() {
		resetWorkKey = false;
	}

	/**
	 * Returns the reply's JSON object, or one with errCode and errorMsg where no reply comes.
	 */
	public JSONObject post(String body, Map<String, String> headerMap) {
		SecureEngine secureEngine = SecureEngine.engineInstance();
		SecureEngine.SecureInfo secureInfo = secureEngine.getSecureInfo(apmpService);
		Map<String, String> headers = new HashMap<String, String>(headerMap);
		try {
			boolean sendKey;
			String workKey;
			String workKeyId;
			synchronized (NetEngine.class) {
				sendKey = resetWorkKey || secureInfo.getWorkKey() == null;
				if (sendKey) {
					secureInfo.newWorkKey();
				}
				workKey = secureInfo.getWorkKey();
				workKeyId = secureInfo.getWorkKeyId();
			}
			if (sendKey) {
				headers.put("workKey", secureEngine.rsaEncrypt(workKey.getBytes(StandardCharsets.UTF_8),
						apmpService.getModulus()));
			}
			headers.put("workKeyId", workKeyId);
			headers.put("sign", secureEngine.md5(body + workKey));

			HttpURLConnection connection;
			try {
				connection = connect(apmpService.getServerUrl(), headers);
			} catch (IOException e) {
				Logger.warn(NetEngine.class, "server url not reached, trying its ip: " + e);
				connection = connect(apmpService.getServerIp(), headers);
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			JSONObject reply = new JSONObject(read(connection.getInputStream()));
			// the key is renewed again at the next post until a reply shows the server has it
			if (sendKey) {
				workKeyReset();
			}
			String session = connection.getHeaderField("session");
			if (session != null) {
				secureInfo.setSession(session);
			}
			return reply;
		} catch (Exception e) {
			Logger.error(NetEngine.class, "no reply: " + e);
			JSONObject error = new JSONObject();
			try {
				error.put("errCode", "-1");
				error.put("errorMsg", "No responding from server, " + e);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return error;
		}
	}

	private HttpURLConnection connect(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(60000);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() != null) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		connection.connect();
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
