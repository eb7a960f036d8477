/*
 * Collects every content record from one or more packages as an Android background task and
 * returns them with their total count. The constructor takes a map whose keys are package ids and
 * whose values fill the first placeholder of the package path. For each entry, doInBackground
 * first requests a single record to learn the package total, then pages through the package 50
 * records at a time and parses each page into contentList. totalSize sums the totals of all
 * packages. newInstance keeps one static task slot and cancels the previous task; onPostExecute
 * reports to the listener and empties that slot.
 */
package com.drarito.api.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.Content.Property;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.APIParser;
import com.drarito.api.tools.APIClient.LOGTYPE;
import com.drarito.api.tools.BadRequestException;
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

public class GetContentListTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "GetContentlListTask";
	/**
	 * Shared by all newInstance calls: the previous task is cancelled when a new one is made, and
	 * the slot is emptied when this task finishes.
	 */
	private static GetContentListTask task = null;
	/**
	 * Formatted with the map value first and the key second, so value "a" and key "p1" give
	 * "/api/a/package/p1".
	 */
	private final String PACKAGE = "/api/%s/package/%s";
	/**
	 * Set only after every map entry has been handled without an exception; a null map skips the
	 * loop and still counts as success, with an empty list.
	 */
	private boolean isSuccess = false;
	private Exception exception;
	/**
	 * The key is the package id, which is logged and used as the second path part; the value is
	 * the first path part.
	 */
	private HashMap<String, String> contentPackageMap;
	/**
	 * parserContent fills this across all pages of all packages. It is created empty in the
	 * constructor and never reassigned, so the listener never receives null.
	 */
	private List<Content> contentList;
	private GetContentListTask_OnPrePostExcute listener;
	private Context mContext;
	private AuthInfo authInfo;
	/**
	 * This is the sum of the "total" values from each package's first request, not the count of
	 * parsed records; the two differ when a page request fails.
	 */
	private int totalSize;

	public interface GetContentListTask_OnPrePostExcute {
		void OnPreExcute(AsyncTask<?, ?, ?> task);

		void OnPostExcute(boolean result, Exception e, int totalSize,
				List<Content> contentList);
	}

	public GetContentListTask(Context context, AuthInfo authInfo,
			HashMap<String, String> contentPackageMap,
			GetContentListTask_OnPrePostExcute listener) {
		this.mContext = context;
		this.listener = listener;
		this.authInfo = authInfo;
		this.contentPackageMap = contentPackageMap;
		this.contentList = new ArrayList<Content>();
	}

	/**
	 * Only builds the task; the caller must execute it. After cancel(true), the old task goes
	 * through onCancelled, so its listener never gets OnPostExcute.
	 */
	public static GetContentListTask newInstance(Context context,
			AuthInfo authInfo, HashMap<String, String> contentPackageMap,
			GetContentListTask_OnPrePostExcute listener) {
		if (task != null) {
			task.cancel(true);
		}

		task = new GetContentListTask(context, authInfo, contentPackageMap,
				listener);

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
	protected Void doInBackground(Void... args) {
		try {
			APIClient api = new APIClient(mContext);

			// A missing setting ends the task before any request is sent.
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
			AccessToken accessToken = authClient.getAccessToken();

			if (accessToken == null) {
				api.printLog(LOGTYPE.ERROR, TAG, "accessToken = null");
				throw new Exception("accessToken = null");
			}

			if (contentPackageMap != null) {
				Iterator<Map.Entry<String, String>> it = contentPackageMap
						.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();

					api.printLog(LOGTYPE.INFORMATION, TAG, "contentPackageId:"
							+ pairs.getKey());
					HttpClient httpClient = Network.getHttpClient();
					HashMap<String, String> params = new HashMap<String, String>();
					// 初始值
					params.put("offset", String.valueOf(0));
					params.put("length", String.valueOf(1));
					HttpGet httpGet = Network.getHttpGet(authInfo
							.getApiRootUrl()
							+ String.format(PACKAGE, pairs.getValue(),
									pairs.getKey()),
							initHeaders(accessToken), params);
					HttpResponse response = httpClient.execute(httpGet);

					final int statusCode = response.getStatusLine()
							.getStatusCode();
					String traceStr = "";
					// For the size request, 200 pages through the package. 400, 401 and 404 throw
					// and end the whole task, which leaves isSuccess false but keeps the records
					// already parsed. 403 is logged and the loop moves on to the next package. 500
					// or above throws IOException, and any other code throws a plain Exception.
					switch (statusCode) {
					case HttpURLConnection.HTTP_OK:
						String result = EntityUtils.toString(response
								.getEntity());

						traceStr = formatString(statusCode,
								"GetContentListSize", result);
						api.printLog(LOGTYPE.INFORMATION, TAG, traceStr);

						// If package exist , get all content
						int packageSize = parserPackageSize(result);
						totalSize += packageSize;

						// Offsets step by 50 up to the total: a total of 120 makes requests at
						// offsets 0, 50 and 100, and a total of 0 makes none.
						for (int i = 0; i < packageSize;) {
							params.put("offset", String.valueOf(i));
							params.put("length", String.valueOf(50));
							// create get package request
							httpGet = Network.getHttpGet(authInfo
									.getApiRootUrl()
									+ String.format(PACKAGE, pairs
											.getValue(), pairs
											.getKey()), initHeaders(accessToken),
									params);
							// Each page request uses a new client from Network.getHttpClient.
							HttpResponse contentResponse = Network
									.getHttpClient().execute(httpGet);

							final int contentStatusCode = contentResponse
									.getStatusLine().getStatusCode();
							// Page replies other than 200 are only logged at information level and
							// the loop goes on, so that page's records are left out of
							// contentList.
							switch (contentStatusCode) {
							case HttpURLConnection.HTTP_OK:
								result = EntityUtils.toString(contentResponse
										.getEntity());
								traceStr = formatString(contentStatusCode,
										"GetContentListOffsetLength,"+i+",50", result);
								api.printLog(LOGTYPE.INFORMATION, TAG, traceStr);

								parserContent(result);
								break;
							case HttpURLConnection.HTTP_BAD_REQUEST:
								traceStr = formatString(contentStatusCode,
										"GetContentListOffsetLength,"+i+",50",
										pairs.getKey());
								api.printLog(LOGTYPE.INFORMATION, TAG, traceStr);
								break;
							case HttpURLConnection.HTTP_SERVER_ERROR:
								traceStr = formatString(contentStatusCode,
										"GetContentListOffsetLength,"+i+",50",
										pairs.getKey());
								api.printLog(LOGTYPE.INFORMATION, TAG, traceStr);
								break;
							default:
								if (contentStatusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
									traceStr = formatString(contentStatusCode,
											"GetContentListOffsetLength,"+i+",50",
											pairs.getKey());
									api.printLog(LOGTYPE.INFORMATION, TAG,
											traceStr);

								} else {
									traceStr = formatString(contentStatusCode,
											"GetContentListOffsetLength,"+i+",50",
											pairs.getKey());
									api.printLog(LOGTYPE.INFORMATION, TAG, traceStr);

								}

							}
							// The step comes at the end of the loop body, so every branch of the
							// switch above advances the offset.
							i += 50;
						}
						break;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						traceStr = formatString(statusCode,
								"GetContentListSize", pairs.getKey());
						api.printLog(LOGTYPE.ERROR, TAG, traceStr);
						throw new BadRequestException();
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						traceStr = formatString(statusCode,
								"GetContentListSize", pairs.getKey());
						api.printLog(LOGTYPE.ERROR, TAG, traceStr);
						throw new ClientCredentialException();
					case HttpURLConnection.HTTP_FORBIDDEN:
						traceStr = formatString(statusCode,
								"GetContentListSize", pairs.getKey());
						api.printLog(LOGTYPE.ERROR, TAG, traceStr);

						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						traceStr = formatString(statusCode,
								"GetContentListSize", pairs.getKey());
						api.printLog(LOGTYPE.ERROR, TAG, traceStr);
						throw new NotFoundException();
					default:
						if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
							traceStr = formatString(statusCode,
									"GetContentListSize",
									pairs.getKey());
							api.printLog(LOGTYPE.ERROR, TAG, traceStr);
							throw new IOException();

						} else {
							traceStr = formatString(statusCode,
									"GetContentListSize",
									pairs.getKey());
							api.printLog(LOGTYPE.ERROR, TAG, traceStr);
							throw new Exception();
						}

					}

				}
			}

			// Reached only when no map entry threw.
			isSuccess = true;
		} catch (IOException e) {
			// Each catch keeps the exception for onPostExecute; records parsed before the failure
			// stay in contentList.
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
		} catch (BadRequestException e) {
			e.printStackTrace();
			exception = e;
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
		}
		return null;

	}

	/**
	 * Example: (200, "GetContentListSize", body) gives "statuseCode = 200 , act =
	 * GetContentListSize , result: " followed by the body.
	 */
	private String formatString(int statusCode, String act, String result) {
		return String.format("statuseCode = %d , act = %s , result: %s",
				statusCode, act, result);
	}

	/**
	 * Appends one Content for each element of the "data" array. Fixed fields come from optString,
	 * which yields an empty string for a missing key.
	 */
	private void parserContent(String result) {
		try {
			JSONObject mJsonObject = new JSONObject(result);

			JSONArray dataArray = mJsonObject.optJSONArray("data");
			for (int index = 0; index < dataArray.length(); index++) {
				Content content = new Content();
				JSONObject jsonObject = dataArray.optJSONObject(index);
				// 編號
				content.setGuid(jsonObject.optString("id"));
				// 資源名稱
				content.setName(jsonObject.optString("name"));
				// 描述
				content.setDescription(jsonObject.optString("description"));
				// 影片圖
				content.setImageURL(jsonObject.optString("image"));
				// 影片類型
				content.setType(jsonObject.optString("type"));

				// 套件資訊
				content = parserPackageInfo(
						jsonObject.optJSONObject("package"), content);

				/** 解析其他Property */

				Iterator<String> it = jsonObject.keys();
				// The remaining keys become properties: an object gives one PropertyItem, an array
				// gives one per element, and any other value gives an empty item list. "media" is
				// not in this skip list, so a media key is stored as a property.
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
							|| key.equalsIgnoreCase("item")) {
						continue;
					}
					Object tag = jsonObject.get(key);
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
							propItem.setExtra(propertyItemObject
									.optString("extra"));
							propItem.setValue(propertyItemObject
									.optString("value"));
							propertyItemList.add(propItem);
						}

					}

					property.setPropertyItemList(propertyItemList);
					Map<String, Content.Property> tempPropertyMap;
					// The map is made for the first property and reused after that; a repeated key
					// replaces the earlier property.
					if (content.getPropertyMap() != null)
						tempPropertyMap = content.getPropertyMap();
					else
						tempPropertyMap = new HashMap<String, Content.Property>();
					tempPropertyMap.put(key, property);
					content.setPropertyMap(tempPropertyMap);
				}

				contentList.add(content);

			}

		} catch (JSONException e) {
			// A malformed page adds nothing, or only the records parsed before the error, and the
			// paging loop goes on.
			e.printStackTrace();
		}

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
	 * Returns 0 when the body is not JSON or has no numeric "total", and a 0 means no paging
	 * requests for that package.
	 */
	private int parserPackageSize(String result) {
		int totalCount = 0;
		try {
			JSONObject jsonObject = new JSONObject(result);
			totalCount = jsonObject.optInt("total");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return totalCount;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {
			// Receives the accumulated totalSize and contentList even when isSuccess is false.
			listener.OnPostExcute(isSuccess, exception, totalSize, contentList);
		}
		// A finished task needs no cancelling, so the slot lets go of it and of what it holds
		if (task == this) {
			task = null;
		}

	}

	/**
	 * The token goes out as "Bearer <token>" in the Authorization header of every request.
	 */
	private Map<String, String> initHeaders(AccessToken accessToken) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken.getToken());
		return headers;
	}
}
