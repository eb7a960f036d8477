/*
 * Opens downloads with HttpURLConnection behind the HttpEngine interface. open applies the
 * request's TLS context and timeouts, and the returned Connection passes code, length, stream and
 * close straight through to that connection.
 */
package com.net.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** Downloads through the platform's HttpURLConnection. */
final class DefaultHttpEngine implements HttpEngine {
	/**
	 * One shared instance with no state; each call to open builds its own connection.
	 */
	private static final HttpEngine INSTANCE = new DefaultHttpEngine();

	static HttpEngine getInstance() {
		return INSTANCE;
	}

	@Override
	public Connection open(FileDownloadRequest request) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
		// If no context comes back, or the URL is not HTTPS, the platform's default socket factory
		// stays in place.
		SSLContext ssl = NetUtils.createSslContext();
		if (connection instanceof HttpsURLConnection && ssl != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
		}
		connection.setConnectTimeout((int) request.connectTimeout);
		connection.setReadTimeout((int) request.readTimeout);
		return new Connection() {
			@Override
			public int code() throws IOException {
				// The first of these calls is what actually opens the network connection.
				return connection.getResponseCode();
			}

			@Override
			public long length() {
				// Returns -1 when the server sends no length.
				return connection.getContentLengthLong();
			}

			@Override
			public InputStream stream() throws IOException {
				return connection.getInputStream();
			}

			@Override
			public void close() {
				connection.disconnect();
			}
		};
	}
}
