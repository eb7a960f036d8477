/*
 * Starts AsyncTasks on one shared fixed pool instead of AsyncTask's own executors. On SDK versions
 * before Honeycomb it falls back to plain execute(), where executeOnExecutor does not exist. Tasks
 * beyond the pool size wait in its queue.
 */
package com.welrovan.tvpay.task;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	private static ExecutorService executor = Executors.newFixedThreadPool(20); //最多20个线程同时运行
	
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(executor, params);
		} else {
			task.execute(params);
		}
	}
	
	public static void executeNoArgs(AsyncTask<Void, ?, ?> task) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The cast selects the varargs overload and passes a null params array, which a Void
			// task does not read.
			task.executeOnExecutor(executor, (Void[])null);
		} else {
			task.execute();
		}
	}
}
