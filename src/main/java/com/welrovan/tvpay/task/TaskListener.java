/*
 * Callbacks matching the AsyncTask stages, to which CallbackTask forwards each call. The return
 * values of both cancel methods are not used by CallbackTask.
 */
package com.welrovan.tvpay.task;

public interface TaskListener {
	public void onPreExecute();
	public Object doInBackground(Object... params);
	public void onProgressUpdate(Object... values);
	public void onPostExecute(Object result);
	public Object onCancelled();
	public Object onCancelledWith(Object result);
}
