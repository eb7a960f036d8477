/*
 * Holds one download's settings, copied from its Builder at build time, plus the id and cancel
 * flag the manager sets. The Builder's defaults give a single attempt, a 1000 ms retry wait,
 * progress at most every 100 ms, NORMAL priority and any network.
 */
package com.net.util;

import java.util.concurrent.TimeUnit;

/** One file to fetch: where from, where to, how often to retry, how to report. */
public class FileDownloadRequest {
	final String url;
	final int retryTime;
	final long retryInterval;
	final long progressInterval;
	final long connectTimeout;
	final long readTimeout;
	final DownloadPriority priority;
	final int allowedNetworkTypes;
	final String destinationPath;
	final FileDownloadCallback callback;
	/**
	 * Assigned by FileDownloadManager.add; 0 until then.
	 */
	int id;
	/**
	 * Volatile because cancel sets it on the caller's thread while the worker and the main thread
	 * read it.
	 */
	volatile boolean canceled;

	FileDownloadRequest(Builder builder) {
		url = builder.url;
		retryTime = builder.retryTime;
		retryInterval = builder.retryInterval;
		progressInterval = builder.progressInterval;
		connectTimeout = builder.connectTimeout;
		readTimeout = builder.readTimeout;
		priority = builder.priority;
		allowedNetworkTypes = builder.allowedNetworkTypes;
		destinationPath = builder.destinationPath;
		callback = builder.callback;
	}

	public static class Builder {
		String url;
		/**
		 * 0 means the first attempt only; 2 allows up to three attempts.
		 */
		int retryTime;
		long retryInterval = 1000;
		long progressInterval = 100;
		/** 0 leaves the engine's own timeout. */
		long connectTimeout;
		/**
		 * In milliseconds; 0 leaves the engine's own read timeout.
		 */
		long readTimeout;
		DownloadPriority priority = DownloadPriority.NORMAL;
		/** 0 allows any network; without bit 1 (mobile) only Wi-Fi is allowed. */
		int allowedNetworkTypes;
		String destinationPath;
		FileDownloadCallback callback;

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		/** Attempts after the first one. */
		public Builder retryTime(int retryTime) {
			this.retryTime = retryTime;
			return this;
		}

		public Builder retryInterval(long interval, TimeUnit unit) {
			// Stored in milliseconds: 2 SECONDS becomes 2000.
			retryInterval = unit.toMillis(interval);
			return this;
		}

		public Builder progressInterval(long interval, TimeUnit unit) {
			// With 0, every chunk read is reported.
			progressInterval = unit.toMillis(interval);
			return this;
		}

		public Builder priority(DownloadPriority priority) {
			this.priority = priority;
			return this;
		}

		public Builder allowedNetworkTypes(int types) {
			allowedNetworkTypes = types;
			return this;
		}

		public Builder callback(FileDownloadCallback callback) {
			this.callback = callback;
			return this;
		}

		public Builder destinationPath(String path) {
			destinationPath = path;
			return this;
		}

		public FileDownloadRequest build() {
			return new FileDownloadRequest(this);
		}
	}
}
