/*
 * Static helpers for downloads: checking for an active Wi-Fi network, making random hex ids and
 * MD5 hex strings, deriving a local file name from a URL or Content-Disposition header, building
 * an SSL context with default trust, and choosing an HTTP engine by whether OkHttp is present.
 * When no usable name is found, the file-name helpers fall back to the MD5 of the URL plus
 * ".down". baseName strips any directory parts so a returned name holds no path separators.
 */
package com.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public final class NetUtils {

	static boolean isWifiConnected(Context context) {
		if (context == null) {
			return false;
		}

		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}

		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static String generateUuid() {
		// A UUID has 36 characters, and removing its four hyphens leaves 32 hex digits.
		return UUID.randomUUID().toString().trim().replaceAll("-", "");
	}

	static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes("UTF-8"));
			// BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints
			// only 31 digits until it is padded.
			StringBuilder builder = new StringBuilder(new BigInteger(1, digest.digest()).toString(16));
			// Pad with leading zeros to the full 32 hex digits.
			while (builder.length() < 32) {
				builder.insert(0, "0");
			}
			return builder.toString();
		} catch (Exception e) {
			// On failure the result is random, so the same text would then give different names.
			return generateUuid();
		}
	}

	static String getFileName(String url) {
		String defaultName = NetUtils.md5(url) + ".down";
		String name = defaultName;
		int index = url.lastIndexOf("/");
		if (index > 0) {
			name = url.substring(index + 1);

			index = name.indexOf("?");
			if (index > 0) {
				name = name.substring(0, index);
			}

			if (!name.contains(".")) {
				name = defaultName;
			}
		}

		return name;
	}

	public static String resolveFileName(String url, String contentDisposition) {
		String encoding = "UTF-8";

		String name = null;
		if (!TextUtils.isEmpty(contentDisposition)) {
			int index = contentDisposition.indexOf("filename");
			// For example, 'attachment; filename="a b.txt"' gives "a b.txt"; a header without
			// "filename", or with it at position 0, falls back to the URL.
			if (index > 0) {
				// This is the text after "filename=" up to the next parameter, without quotes, and is
				// not URL-decoded, unlike the name taken from the URL.
				return baseName(contentDisposition.substring(index + "filename=".length()).split(";")[0].trim().replace("\"", ""), url);
			} else {
				name = NetUtils.getFileName(url);
			}
		} else {
			name = NetUtils.getFileName(url);
		}

		try {
			// For example, "my%20file.zip" becomes "my file.zip"; decoding runs before baseName,
			// so a decoded %2F is stripped as a separator.
			name = URLDecoder.decode(name, encoding);
		} catch (UnsupportedEncodingException e) {
		}

		return baseName(name, url);
	}

	private static String baseName(String name, String url) {
		// For example, "..\\x/y.txt" gives "y.txt", and "dir/" gives an empty base, which falls
		// back to the MD5 name.
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(index + 1);
		if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
			return NetUtils.md5(url) + ".down";
		}
		return base;
	}

	/**
	 * Returns null if setup fails, so callers must check for null.
	 */
	static SSLContext createSslContext() {
		try {
			SSLContext context = SSLContext.getInstance("SSL");
			// Use the platform's default trust managers.
			context.init(null, null, new SecureRandom());

			return context;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Uses OkHttpEngine only if OkHttp's client class can be loaded at runtime. Otherwise it uses
	 * DefaultHttpEngine.
	 */
	static HttpEngine createEngine() {
		try {
			Class.forName("okhttp3.OkHttpClient");
			return OkHttpEngine.getInstance();
		} catch (ClassNotFoundException e) {
			return DefaultHttpEngine.getInstance();
		}
	}
}
