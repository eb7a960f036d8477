/*
 * Puts setter-style names over the methods of FileDownloadRequest's builder; each one delegates
 * and returns the builder so calls can be chained.
 */
package com.net.util;

import java.util.concurrent.TimeUnit;

/** FileDownloadRequest under the names the update checker uses, with its own timeouts. */
public class DownloadRequest extends FileDownloadRequest {
	/**
	 * Package-private, so callers can only get instances through Builder.build.
	 */
	DownloadRequest(Builder builder) {
		super(builder);
	}

	public static class Builder extends FileDownloadRequest.Builder {
		public Builder setUrl(String url) {
			url(url);
			return this;
		}

		public Builder setRetry(int retry) {
			retryTime(retry);
			return this;
		}

		public Builder setConnectTimeout(long timeout, TimeUnit unit) {
			// Stored in milliseconds; setConnectTimeout(15, TimeUnit.SECONDS) stores 15000.
			connectTimeout = unit.toMillis(timeout);
			return this;
		}

		public Builder setReadTimeout(long timeout, TimeUnit unit) {
			readTimeout = unit.toMillis(timeout);
			return this;
		}

		public Builder setPriority(DownloadPriority priority) {
			priority(priority);
			return this;
		}

		public Builder setNetworkTypes(int types) {
			allowedNetworkTypes(types);
			return this;
		}

		public Builder setDestination(String path) {
			destinationPath(path);
			return this;
		}

		public Builder setCallback(DownloadCallback callback) {
			callback(callback);
			return this;
		}

		@Override
		public DownloadRequest build() {
			// Returns the subclass, so callers get a DownloadRequest without a cast.
			return new DownloadRequest(this);
		}
	}
}
