/*
 * An AsyncTask that forwards each stage to a TaskListener. The listener can then be written as a
 * plain object, such as an anonymous NoOpTaskListener subclass. Parameters and results are untyped
 * Objects, so callers cast them themselves. The UI-thread callbacks are skipped when the listener
 * is null.
 */
package com.welrovan.tvpay.task;

import android.os.AsyncTask;

public class CallbackTask extends AsyncTask<Object, Object, Object> {
	private TaskListener listener;
	public CallbackTask(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if (listener != null) {
			listener.onProgressUpdate(values);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Unlike the other stages, this one calls the listener without a null check, so a task
		// that is executed needs a non-null listener.
		return listener.doInBackground(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onPostExecute(result);
		}
	}
	
	@Override
	protected void onCancelled(Object result) {
		// AsyncTask's default onCancelled(result) calls onCancelled(), so on cancel the listener
		// gets onCancelled() first and then onCancelledWith(result).
		super.onCancelled(result);
		if (listener != null) {
			listener.onCancelledWith(result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null) {
			listener.onCancelled();
		}
	}
}
