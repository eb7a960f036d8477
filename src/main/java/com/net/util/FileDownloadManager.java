/*
 * Runs each added request as a Job on a shared three-thread pool whose queue orders waiting jobs
 * by priority and then by id. A Job's download loop opens the GET through the engine, writes the
 * body to the part file through write, renames it, and retries failed attempts up to the request's
 * retryTime. Every event goes through deliver, which posts a Delivery to the main thread; Delivery
 * drops events of cancelled requests and removes finished requests from the map. cancel only sets
 * the request's flag, which the loop, write and Delivery each check.
 */
package com.net.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files on a few worker threads, higher priority first, and reports each download's
 * events to its callback on the main thread. The file is written beside its destination as
 * "<name>.part" and renamed when complete.
 */
public class FileDownloadManager {
	/**
	 * Event codes carried by Delivery; its switch treats any code other than the first four as
	 * FAILURE.
	 */
	private static final int START = 0, RETRY = 1, PROGRESS = 2, SUCCESS = 3, FAILURE = 4;
	/**
	 * Static, so ids are unique across all managers; the first add gets 1.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	/** Shared by all managers; idle threads end after 30 seconds. */
	private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "FileDownload");
					// Daemon threads don't keep the JVM from exiting while downloads wait.
					thread.setDaemon(true);
					return thread;
				}
			});

	static {
		// Lets the three core threads time out as well; without it they would stay alive.
		WORKERS.allowCoreThreadTimeOut(true);
	}

	private final Context context;
	private final HttpEngine engine;
	/**
	 * Bound to the main looper, so callbacks run on the main thread whichever thread builds the
	 * manager.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Concurrent because add and cancel run on callers' threads while Delivery removes finished
	 * requests on the main thread.
	 */
	private final Map<Integer, FileDownloadRequest> requests = new ConcurrentHashMap<>();

	FileDownloadManager(Builder builder) {
		context = builder.context;
		engine = builder.engine != null ? builder.engine : NetUtils.createEngine();
	}

	/** Queues the download and returns its id, which is never 0. */
	public int add(FileDownloadRequest request) {
		// The id is set before the request is stored and queued, so the worker and every Delivery
		// see it.
		request.id = NEXT_ID.incrementAndGet();
		requests.put(request.id, request);
		// The priority queue orders waiting Jobs by Job.compareTo; while fewer than three threads
		// exist, a new Job starts at once without queueing.
		WORKERS.execute(new Job(request));
		return request.id;
	}

	/** Stops the download: its partial file is deleted and its callback hears nothing more. */
	public boolean cancel(int downloadId) {
		// Removal makes a second cancel, or a cancel after onSuccess or onFailure ran, return
		// false.
		FileDownloadRequest request = requests.remove(downloadId);
		if (request == null) {
			return false;
		}
		request.canceled = true;
		return true;
	}

	private void download(FileDownloadRequest request) {
		File file = new File(request.destinationPath);
		File part = new File(request.destinationPath + ".part");
		// A nonzero allowedNetworkTypes without the 1 bit demands Wi-Fi; 0, or a value with that
		// bit, skips the check.
		if (request.allowedNetworkTypes != 0 && (request.allowedNetworkTypes & 1) == 0 && !NetUtils.isWifiConnected(context)) {
			deliver(request, FAILURE, 0, 0, "no allowed network");
			return;
		}
		// Kept across attempts so onStart fires only for the first answer that reaches 200.
		boolean started = false;
		// Attempt 0 is the first try; with retryTime 2, attempts 0, 1 and 2 run before failure is
		// reported. A cancel ends the loop at the next check.
		for (int attempt = 0; !request.canceled; attempt++) {
			int status = 0;
			try {
				if (attempt > 0) {
					deliver(request, RETRY, 0, 0, null);
					Thread.sleep(request.retryInterval);
				}
				HttpEngine.Connection connection = engine.open(request);
				try {
					status = connection.code();
					// Only 200 is accepted; any other code fails the attempt, and status keeps it
					// for onFailure.
					if (status != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP status " + status);
					}
					long total = connection.length();
					if (!started) {
						started = true;
						deliver(request, START, total, 0, null);
					}
					// Each attempt rewrites the part file from its start.
					write(request, connection.stream(), part, total);
				} finally {
					// Closed on every path, a failed write included, so the response is released
					// before a retry.
					connection.close();
				}
				// A cancel makes write return early; break so the part file is deleted below and
				// no success is reported.
				if (request.canceled) {
					break;
				}
				// A failed rename goes to the catch like any I/O error and may be retried.
				if (!part.renameTo(file)) {
					throw new IOException("cannot write " + file);
				}
				deliver(request, SUCCESS, 0, 0, file.getPath());
				return;
			} catch (IOException | InterruptedException e) {
				// A client error (4xx) would only come again, so it is not retried.
				if (!request.canceled && (attempt >= request.retryTime || status >= 400 && status < 500)) {
					part.delete();
					deliver(request, FAILURE, status, 0, e.toString());
					return;
				}
			}
		}
		// Reached only after a cancel; clears whatever the last attempt wrote.
		part.delete();
	}

	private void write(FileDownloadRequest request, InputStream in, File part, long total) throws IOException {
		part.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buffer = new byte[8192];
			long written = 0;
			long reported = 0;
			int count;
			// The flag is checked before each read, so a cancel stops writing after the chunk in
			// hand.
			while (!request.canceled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				written += count;
				long now = System.currentTimeMillis();
				// reported starts at 0, so the first chunk is always reported; written == total
				// forces the last one when the length is known (-1 never matches). With the 100 ms
				// default and chunks 40 ms apart, about every third chunk is reported.
				if (written == total || now - reported >= request.progressInterval) {
					reported = now;
					deliver(request, PROGRESS, written, total, null);
				}
			}
		} finally {
			out.close();
		}
	}

	private void deliver(FileDownloadRequest request, int event, long first, long second, String text) {
		// Handler posts run in order, so events reach the callback in the order they were raised.
		handler.post(new Delivery(request, event, first, second, text));
	}

	private class Job implements Runnable, Comparable<Job> {
		private final FileDownloadRequest request;

		Job(FileDownloadRequest request) {
			this.request = request;
		}

		@Override
		public int compareTo(Job other) {
			// The reversed comparison runs the greater priority, by DownloadPriority's own
			// ordering, first; equal priorities go by lower id, the earlier add.
			int order = other.request.priority.compareTo(request.priority);
			return order != 0 ? order : Integer.compare(request.id, other.request.id);
		}

		@Override
		public void run() {
			download(request);
		}
	}

	/** One event, run on the main thread unless the download was cancelled meanwhile. */
	private class Delivery implements Runnable {
		private final FileDownloadRequest request;
		private final int event;
		private final long first;
		private final long second;
		private final String text;

		Delivery(FileDownloadRequest request, int event, long first, long second, String text) {
			this.request = request;
			this.event = event;
			this.first = first;
			this.second = second;
			this.text = text;
		}

		@Override
		public void run() {
			// Events posted before a cancel but not yet run are dropped here.
			if (request.canceled) {
				return;
			}
			FileDownloadCallback callback = request.callback;
			switch (event) {
			case START:
				callback.onStart(request.id, first);
				break;
			case RETRY:
				callback.onRetry(request.id);
				break;
			case PROGRESS:
				callback.onProgress(request.id, first, second);
				break;
			case SUCCESS:
				// Finished requests leave the map before the callback runs, so from the callback
				// on, cancel returns false.
				requests.remove(request.id);
				callback.onSuccess(request.id, text);
				break;
			default:
				requests.remove(request.id);
				// For FAILURE, first carries the HTTP status.
				callback.onFailure(request.id, (int) first, text);
			}
		}
	}

	public static class Builder {
		/**
		 * Needed by download's Wi-Fi check.
		 */
		Context context;
		HttpEngine engine;

		public Builder context(Context context) {
			this.context = context;
			return this;
		}

		/** Without an engine, NetUtils.createEngine() picks one. */
		public Builder engine(HttpEngine engine) {
			this.engine = engine;
			return this;
		}

		public FileDownloadManager build() {
			return new FileDownloadManager(this);
		}
	}
}
