/*
 * Turns each download request into one synchronous OkHttp call and wraps the Response as an
 * HttpEngine.Connection whose methods read its code, body length and body stream; close releases
 * the response.
 */
package com.net.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads through an OkHttp client; a request's own timeouts override the client's. */
public class OkHttpEngine implements HttpEngine {
	private static HttpEngine instance;
	private final OkHttpClient client;

	private OkHttpEngine(OkHttpClient client) {
		this.client = client;
	}

	public static OkHttpEngine create(OkHttpClient client) {
		return new OkHttpEngine(client);
	}

	/**
	 * Lazily builds one shared engine over a default client; synchronized so concurrent first
	 * callers get the same instance.
	 */
	static synchronized HttpEngine getInstance() {
		if (instance == null) {
			instance = create(new OkHttpClient());
		}
		return instance;
	}

	@Override
	public Connection open(FileDownloadRequest request) throws IOException {
		// newBuilder keeps the client's connection pool and settings and changes only the timeouts
		// for this call.
		OkHttpClient.Builder builder = client.newBuilder();
		if (request.connectTimeout > 0) {
			builder.connectTimeout(request.connectTimeout, TimeUnit.MILLISECONDS);
		}
		if (request.readTimeout > 0) {
			builder.readTimeout(request.readTimeout, TimeUnit.MILLISECONDS);
		}
		// execute blocks the calling worker thread; a non-200 answer still returns, and the
		// manager checks the code.
		final Response response = builder.build().newCall(new Request.Builder().url(request.url).build()).execute();
		return new Connection() {
			@Override
			public int code() {
				return response.code();
			}

			@Override
			public long length() {
				return response.body().contentLength();
			}

			@Override
			public InputStream stream() {
				return response.body().byteStream();
			}

			@Override
			public void close() {
				response.close();
			}
		};
	}
}
