/*
 * Fetches one content record by id over HTTP as an Android background task and hands the parsed
 * result to a listener on the UI thread. newInstance keeps one static task slot and cancels the
 * previous task before making a new one; the caller still has to execute it. doInBackground checks
 * the auth settings, gets an access token and sends a GET with a bearer header. It maps the status
 * code to success or an exception, and parses a 200 body through parserContent, parserPackageInfo
 * and parserContentItemList. onPostExecute reports isSuccess, the stored exception and the
 * content, then empties the slot.
 */
package com.drarito.api.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.Content.Property;
import com.drarito.api.data.ContentItem;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.APIParser;
import com.drarito.api.tools.APIClient.LOGTYPE;
import com.drarito.api.tools.Network;
import com.drarito.api.tools.NotFoundException;
import com.drarito.api.tools.PermissionDeniedException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import krc.itv.auth.AccessToken;
import krc.itv.auth.AuthClient;
import krc.itv.auth.AuthException;
import krc.itv.auth.ClientCredentialException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContentDetailTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "GetContentDetailTask";
	/**
	 * Shared by every newInstance call: it holds the most recent task so that task can be
	 * cancelled when the next one is made, and onPostExecute clears it.
	 */
	private static GetContentDetailTask task = null;
	/**
	 * Appended to the API root and formatted with guid, so guid "x1" gives "/api/content/x1" and a
	 * null guid gives "/api/content/null".
	 */
	private final String DETAIL = "/api/content/%s";
	/**
	 * Becomes true only after a 200 reply has been parsed; every thrown path leaves it false.
	 */
	private boolean isSuccess = false;
	/**
	 * Holds whatever ended doInBackground early, so the UI-thread callback can report it.
	 */
	private Exception exception;
	private GetContentDetailTask_OnPrePostExcute listener;
	private Content content;
	private String guid;
	private Context mContext;
	private AuthInfo authInfo;

	/**
	 * OnPreExcute receives the task itself; OnPostExcute gets the success flag, the exception
	 * (null on success) and the parsed content.
	 */
	public interface GetContentDetailTask_OnPrePostExcute {
		void OnPreExcute(AsyncTask<?, ?, ?> task);

		void OnPostExcute(boolean result, Exception exception, Content content);
	}

	public GetContentDetailTask(Context context, AuthInfo authInfo,
			GetContentDetailTask_OnPrePostExcute listener, String guid) {
		this.mContext = context;
		this.listener = listener;
		this.guid = guid;
		this.authInfo = authInfo;
	}

	/**
	 * cancel(true) lets the running request be interrupted; AsyncTask then calls onCancelled
	 * instead of onPostExecute, so the old listener never gets OnPostExcute.
	 */
	public static GetContentDetailTask newInstance(Context context,
			AuthInfo authInfo, GetContentDetailTask_OnPrePostExcute listener,
			String guid) {
		if (task != null) {
			task.cancel(true);
		}

		task = new GetContentDetailTask(context, authInfo, listener, guid);

		return task;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (listener != null) {
			listener.OnPreExcute(this);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {

			APIClient api = new APIClient(mContext);
			// Each of these settings is passed to AuthClient, so a missing one ends the task here
			// with an exception before any network call.
			if (authInfo == null || authInfo.getApiRootUrl() == null
					|| authInfo.getClientId() == null
					|| authInfo.getClientSecret() == null
					|| authInfo.getFilePath() == null) {
				api.printLog(LOGTYPE.ERROR, TAG, "參數不完整");
				throw new Exception("參數不完整");

			}
			AuthClient authClient = new AuthClient(mContext,
					authInfo.getApiRootUrl(), authInfo.getClientId(),
					authInfo.getClientSecret(), authInfo.getFilePath());
			// The token is needed for the Authorization header built in initHeaders.
			AccessToken accessToken = authClient.getAccessToken();
			if (accessToken == null) {
				api.printLog(LOGTYPE.ERROR, TAG, "accessToken = null");
				throw new Exception("accessToken = null");

			}

			HttpClient httpClient = Network.getHttpClient();
			HttpGet httpGet = Network.getHttpGet(
					authInfo.getApiRootUrl() + String.format(DETAIL, guid),
					initHeaders(accessToken), null);
			HttpResponse response = httpClient.execute(httpGet);

			final int statusCode = response.getStatusLine().getStatusCode();
			// 200 parses the body; 400, 401, 403 and 404 each throw their own exception type; any
			// code of 500 or above throws IOException; any other code, such as 302, throws a plain
			// Exception. Error paths log the guid rather than the body.
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				String result = EntityUtils.toString(response.getEntity());
				String trackStr = formatString(statusCode, "GetDetail", result);
				api.printLog(LOGTYPE.INFORMATION, TAG, trackStr);

				// If the body is not valid JSON, parserContent returns null and isSuccess is still
				// set, so the listener can get true with null content.
				content = parserContent(result);
				isSuccess = true;
				break;
			case HttpURLConnection.HTTP_BAD_REQUEST:
				trackStr = formatString(statusCode, "GetDetail", guid);
				api.printLog(LOGTYPE.ERROR, TAG, trackStr);
				throw new Exception();// 請傳入正確格式
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				trackStr = formatString(statusCode, "GetDetail", guid);
				api.printLog(LOGTYPE.ERROR, TAG, trackStr);
				throw new ClientCredentialException();// 帳號或密碼錯誤
			case HttpURLConnection.HTTP_FORBIDDEN:
				trackStr = formatString(statusCode, "GetDetail", guid);
				api.printLog(LOGTYPE.ERROR, TAG, trackStr);
				throw new PermissionDeniedException();// 尚未獲得OPEN
														// API授權，或尚未設定存取的物件
			case HttpURLConnection.HTTP_NOT_FOUND:
				trackStr = formatString(statusCode, "GetDetail", guid);
				api.printLog(LOGTYPE.ERROR, TAG, trackStr);
				throw new NotFoundException();// 找不到此物件
			default:
				if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
					trackStr = formatString(statusCode, "GetDetail", guid);
					api.printLog(LOGTYPE.ERROR, TAG, trackStr);
					throw new IOException();// Server 內部錯誤
				} else {
					trackStr = formatString(statusCode, "GetDetail", guid);
					api.printLog(LOGTYPE.ERROR, TAG, trackStr);
					throw new Exception();
				}
			}

		} catch (IOException e) {
			// Every catch block does the same thing: it keeps the exception for onPostExecute and
			// leaves isSuccess false.
			e.printStackTrace();
			exception = e;

		} catch (AuthException e) {
			e.printStackTrace();
			exception = e;
		} catch (PermissionDeniedException e) {
			e.printStackTrace();
			exception = e;
		} catch (NotFoundException e) {
			e.printStackTrace();
			exception = e;
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
		}

		// The AsyncTask result type is Void, so results travel through fields instead.
		return null;
	}

	/**
	 * Reads the fixed fields with optString, which yields an empty string for a missing key. Then
	 * it reads the package info and the item and media lists, and turns every remaining key into a
	 * property.
	 */
	private Content parserContent(String result) {
		Content content = null;
		try {
			JSONObject mJsonObject = new JSONObject(result);
			content = new Content();
			// 編號
			content.setGuid(mJsonObject.optString("id"));
			// 資源名稱
			content.setName(mJsonObject.optString("name"));
			// 描述
			content.setDescription(mJsonObject.optString("description"));
			// 影片圖
			content.setImageURL(mJsonObject.optString("image"));
			// 影片類型
			content.setType(mJsonObject.optString("type"));

			// 套件資訊
			content = parserPackageInfo(mJsonObject.optJSONObject("package"),
					content);

			// 項目列表
			content.setContentItemList(parserContentItemList(mJsonObject
					.optJSONArray("item")));

			// 影音檔列表
			content.setMediaItemList(parserContentItemList(mJsonObject
					.optJSONArray("media")));

			/** 解析其他Property */

			Iterator<String> it = mJsonObject.keys();
			// Each key that is not skipped becomes a property: a JSON object gives one
			// PropertyItem, an array gives one per element, and any other value, such as a string
			// or a number, gives a property with an empty item list. "company" is skipped without
			// being read anywhere.
			while (it.hasNext()) {
				String key = it.next();

				// skip keys that are parsed above
				if (key.equalsIgnoreCase("id")
						|| key.equalsIgnoreCase("name")
						|| key.equalsIgnoreCase("description")
						|| key.equalsIgnoreCase("image")
						|| key.equalsIgnoreCase("type")
						|| key.equalsIgnoreCase("company")
						|| key.equalsIgnoreCase("package")
						|| key.equalsIgnoreCase("item")
						|| key.equalsIgnoreCase("media")) {
					continue;
				}
				Object tag = mJsonObject.get(key);
				Content.Property property = new Content.Property();

				List<Property.PropertyItem> propertyItemList = new ArrayList<Property.PropertyItem>();
				if (tag instanceof JSONObject) {
					// 單筆
					JSONObject propertyItemObject = (JSONObject) tag;
					Property.PropertyItem propItem = new Property.PropertyItem();
					propItem.setExtra(propertyItemObject.optString("extra"));
					propItem.setValue(propertyItemObject.optString("value"));
					propertyItemList.add(propItem);
				} else if (tag instanceof JSONArray) {
					// 多筆
					JSONArray propertyArray = (JSONArray) tag;
					for (int i = 0; i < propertyArray.length(); i++) {
						JSONObject propertyItemObject = APIParser.propertyItemObject(propertyArray, i);
						Property.PropertyItem propItem = new Property.PropertyItem();
						propItem.setExtra(propertyItemObject.optString("extra"));
						propItem.setValue(propertyItemObject.optString("value"));
						propertyItemList.add(propItem);
					}

				}

				property.setPropertyItemList(propertyItemList);
				Map<String, Content.Property> tempPropertyMap;
				// The map is created for the first property and reused after that; a later put
				// with the same key replaces the earlier property.
				if (content.getPropertyMap() != null)
					tempPropertyMap = content.getPropertyMap();
				else
					tempPropertyMap = new HashMap<String, Content.Property>();
				tempPropertyMap.put(key, property);
				content.setPropertyMap(tempPropertyMap);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This is null if the body failed to parse as a JSON object; otherwise it is the content
		// as far as it was filled.
		return content;
	}

	private Content parserPackageInfo(JSONObject mJsonObject, Content content) {
		// A content without a package object keeps no package id or name
		if (mJsonObject != null) {
			content.setPackageId(mJsonObject.optString("id"));
			content.setPackageName(mJsonObject.optString("name"));
		}

		return content;
	}

	/**
	 * When the array is absent the result is an empty list, not null; each element's id, name,
	 * type and url become empty strings when missing.
	 */
	private List<ContentItem> parserContentItemList(JSONArray mContentItemList) {
		List<ContentItem> mList = new ArrayList<ContentItem>();
		if (mContentItemList != null) {
			for (int i = 0; i < mContentItemList.length(); i++) {
				JSONObject mJSONObject = mContentItemList.optJSONObject(i);
				ContentItem item = new ContentItem();
				item.setId(mJSONObject.optString("id"));
				item.setName(mJSONObject.optString("name"));
				item.setType(mJSONObject.optString("type"));
				item.setUrl(mJSONObject.optString("url"));
				mList.add(item);
			}
		}

		return mList;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground returns.
		super.onPostExecute(result);
		if (listener != null) {
			listener.OnPostExcute(isSuccess, exception, content);
		}
		// A finished task needs no cancelling, so the slot lets go of it and of what it holds
		if (task == this) {
			task = null;
		}

	}

	/**
	 * Example: (404, "GetDetail", "x1") gives "statuseCode = 404 , act = GetDetail , result: x1".
	 */
	private String formatString(int statusCode, String act, String result) {
		return String.format("statuseCode = %d , act = %s , result: %s",
				statusCode, act, result);
	}

	/**
	 * The token string is sent as "Bearer <token>" in the Authorization header.
	 */
	private Map<String, String> initHeaders(AccessToken accessToken) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken.getToken());
		return headers;
	}

}
