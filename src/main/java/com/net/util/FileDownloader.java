/*
 * Subclasses the manager only to rename its entry points: enqueue hands the request to add, and
 * the Builder's setters call the parent's and return this subtype so build() yields a
 * FileDownloader.
 */
package com.net.util;

import android.content.Context;

/** FileDownloadManager under the names the update checker uses. */
public class FileDownloader extends FileDownloadManager {
	FileDownloader(Builder builder) {
		super(builder);
	}

	public int enqueue(DownloadRequest request) {
		return add(request);
	}

	public static class Builder extends FileDownloadManager.Builder {
		public Builder setContext(Context context) {
			context(context);
			return this;
		}

		public Builder setEngine(HttpEngine engine) {
			engine(engine);
			return this;
		}

		@Override
		public FileDownloader build() {
			return new FileDownloader(this);
		}
	}
}
