package com.net.util;

/**
 * Events of one download, delivered on the main thread: onStart once when the server answers,
 * onRetry before each further attempt, onProgress while the file is written, then onSuccess or
 * onFailure. A cancelled download gets no further events.
 */
public interface FileDownloadCallback {
	void onStart(int downloadId, long totalBytes);

	void onRetry(int downloadId);

	void onProgress(int downloadId, long bytesWritten, long totalBytes);

	void onSuccess(int downloadId, String filePath);

	/** statusCode is the HTTP status of the last answer, or 0 when none came. */
	void onFailure(int downloadId, int statusCode, String errMsg);
}
