/*
 * Implements every TaskListener callback as empty, with the value-returning ones giving null.
 * Subclasses override only the stages they need, and an unused background stage yields a null
 * result.
 */
package com.welrovan.tvpay.task;

public class NoOpTaskListener implements TaskListener {

	@Override
	public void onPreExecute() {
	}
	
	@Override
	public Object doInBackground(Object... params) {
		return null;
	}

	@Override
	public void onProgressUpdate(Object... values) {
	}

	@Override
	public void onPostExecute(Object result) {
	}

	@Override
	public Object onCancelled() {
		return null;
	}

	@Override
	public Object onCancelledWith(Object result) {
		return null;
	}
}
