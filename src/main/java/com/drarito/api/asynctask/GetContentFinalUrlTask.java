/*
 * Resolves a content item's URL to the address it redirects to, as an Android background task.
 * newInstance keeps one static slot and cancels the previous task. doInBackground sends a GET with
 * redirect following turned off, reads the Location header of a 302, 303 or 307 reply and writes
 * it back into the same ContentItem. onPostExecute hands the item, the success flag and any
 * exception to the listener, then empties the slot.
 */
package com.drarito.api.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.drarito.api.data.ContentItem;
import com.drarito.api.tools.Network;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class GetContentFinalUrlTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "GetContentFinalUrlTask";
	private static GetContentFinalUrlTask task = null;
	private boolean isSuccess = false;
	private Exception exception;
	private GetContentFinalUrlTask_OnPrePostExcute listener;
	private ContentItem contentItem;

	public interface GetContentFinalUrlTask_OnPrePostExcute {
		void OnPreExcute();

		void OnPostExcute(boolean result, Exception exception,
				ContentItem mContentItem);
	}

	public GetContentFinalUrlTask(GetContentFinalUrlTask_OnPrePostExcute listener,
			ContentItem item) {
		this.listener = listener;
		this.contentItem = item;
	}

	public static GetContentFinalUrlTask newInstance(
			GetContentFinalUrlTask_OnPrePostExcute listener, ContentItem item) {
		if (task != null) {
			task.cancel(true);
		}

		task = new GetContentFinalUrlTask(listener, item);

		return task;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (listener != null) {
			listener.OnPreExcute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		DefaultHttpClient httpClient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();

			// Don't follow redirects
			httpParameters.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

			HttpGet httpGet = Network.getHttpGet(contentItem.getUrl(), null,
					null);

			httpGet.setParams(httpParameters);

			Log.d(TAG, "before url:" + contentItem.getUrl());
			httpClient = Network.getHttpClient();

			HttpResponse response = httpClient.execute(httpGet);

			int statusCode = response.getStatusLine().getStatusCode();

			Log.d(TAG, "statusCode :" + statusCode);
			// Only these three codes count. A 200, a 301 or any other code leaves isSuccess false
			// with no exception set and the item's URL unchanged.
			if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER
					|| statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				Header[] headers = response.getHeaders("Location");
				if (headers != null) {
					// Header.toString yields "Name: value", so for "Location: X" the split below
					// keeps "X".
					String str_url = headers[0].toString();

					Log.d(TAG, "str_url :" + str_url);
					if (str_url.contains("Location")) {
						str_url = str_url.split("Location: ")[1];
						// Changes the caller's ContentItem in place, and the listener receives
						// that same object.
						contentItem.setUrl(str_url);
						isSuccess = true;
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
		} finally {
			// Shuts down the connection manager of the client from Network.getHttpClient, whether
			// the request succeeded or failed.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.OnPostExcute(isSuccess, exception, contentItem);
		}
		// A finished task needs no cancelling, so the slot lets go of it and of what it holds
		if (task == this) {
			task = null;
		}

	}

}
