/*
 * Runs one authenticated content search off the UI thread and hands the parsed results to a
 * listener. The static newInstance factories cancel the task they created last and keep the new
 * one in a shared static slot, which onPostExecute clears. doInBackground checks the auth info,
 * fetches an access token, builds query parameters with initParams and a bearer header with
 * initHeaders, issues a GET, turns non-200 statuses into exceptions and parses a 200 body with
 * parserSearchResult. The outcome fields it writes in the background are read by onPostExecute and
 * passed to the listener, whose OnPreExcute was called before the work started.
 */
package com.drarito.api.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.Content.Property;
import com.drarito.api.data.Content.Property.PropertyItem;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.APIParser;
import com.drarito.api.tools.APIClient.LOGTYPE;
import com.drarito.api.tools.BadRequestException;
import com.drarito.api.tools.Network;
import com.drarito.api.tools.NotFoundException;
import com.drarito.api.tools.PermissionDeniedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import krc.itv.auth.AccessToken;
import krc.itv.auth.AuthClient;
import krc.itv.auth.AuthException;
import krc.itv.auth.ClientCredentialException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContentTask extends AsyncTask<Void, Void, Void>{
	private final static String TAG = "SearchMediaTask";
	/**
	 * The company id fills the placeholder, so companyId "c1" gives "/api/c1/content", appended to
	 * the API root URL.
	 */
	private final String SEARCH = "/api/%s/content";
	private Context mContext;
	private SearchMediaTask_OnPrePostExcute listener;
	private AuthInfo authInfo;
	private String companyId; 
	private List<String> packages; 
	private String keyWord ; 
	private String type;
	/**
	 * Extra filter parameters copied into the query. An identity map lets the same parameter name
	 * appear more than once.
	 */
	private IdentityHashMap<String, String> idproperty_map;
	/**
	 * Negative offset or length values are left out of the query by initParams.
	 */
	private int offset;
	private int length;
	
	private List<Content> contentList;
	private int mStatusCode;
	/**
	 * Set from the response's "total", or -1 when it is missing. It stays 0 if the request fails
	 * before parsing.
	 */
	private int mTotalSize;
	private Exception exception;
	/**
	 * Becomes true only after a 200 response has been parsed. Otherwise exception holds the cause.
	 */
	private boolean isSuccess;
	
	/**
	 * Last task created through newInstance, so the next call can cancel it.
	 */
	private static SearchContentTask task;
	/**
	 * The previous task gets cancel(true), so AsyncTask calls onCancelled instead of onPostExecute
	 * and its listener never receives results. The caller still has to call execute on the
	 * returned task.
	 */
	public static SearchContentTask newInstance(Context context, SearchMediaTask_OnPrePostExcute listener, AuthInfo authInfo, String companyId, String keyWord, String type, HashMap<String, String> idproperty_map, int offset, int length){
		if (task != null ) {
			task.cancel(true);
		}
		task = new SearchContentTask(context, listener, authInfo, companyId, keyWord, type, idproperty_map, offset, length);
		return task;
	}
	
	public static SearchContentTask newInstance(Context context, SearchMediaTask_OnPrePostExcute listener, AuthInfo authInfo, String companyId, String keyWord, String type, IdentityHashMap<String, String> idproperty_map, int offset, int length){
		if (task != null ) {
			task.cancel(true);
		}
		task = new SearchContentTask(context, listener, authInfo, companyId, keyWord, type, idproperty_map, offset, length);
		return task;
	}
	
	public static SearchContentTask newInstance(Context context, SearchMediaTask_OnPrePostExcute listener, AuthInfo authInfo, String companyId, String keyWord, String type, List<String> packages, IdentityHashMap<String, String> idproperty_map, int offset, int length){
		if (task != null ) {
			task.cancel(true);
		}
		task = new SearchContentTask(context, listener, authInfo, companyId, keyWord, type, packages, idproperty_map, offset, length);
		return task;
	}
	
	/**
	 * The HashMap is copied into a new IdentityHashMap, and each of its keys is distinct, so every
	 * filter name occurs once.
	 */
	public SearchContentTask(Context context, SearchMediaTask_OnPrePostExcute listener, AuthInfo authInfo, String companyId, String keyWord, String type, HashMap<String, String> idproperty_map, int offset, int length){
		this.mContext = context;
		this.listener = listener;
		this.authInfo = authInfo;
		this.companyId = companyId;
		this.keyWord = keyWord;
		this.type = type;
		this.idproperty_map = idproperty_map == null ? null : new IdentityHashMap<String, String>(idproperty_map);
		this.offset = offset;
		this.length = length;
	}
	
	/**
	 * The single package id is wrapped in a list. A null id is still added and is sent as "null",
	 * because initParams uses String.valueOf.
	 */
	public SearchContentTask(Context context, SearchMediaTask_OnPrePostExcute listener, AuthInfo authInfo, String companyId, String packageId, String keyWord, String type, HashMap<String, String> idproperty_map, int offset, int length){
		this.mContext = context;
		this.listener = listener;
		this.authInfo = authInfo;
		this.companyId = companyId;
		this.packages = new ArrayList<String>();
		this.packages.add(packageId);
		this.keyWord = keyWord;
		this.type = type;
		this.idproperty_map = idproperty_map == null ? null : new IdentityHashMap<String, String>(idproperty_map);
		this.offset = offset;
		this.length = length;
	}
	
	/**
	 * The identity map is kept by reference, so changes the caller makes before execution reach
	 * the query.
	 */
	public SearchContentTask(Context context, SearchMediaTask_OnPrePostExcute listener, AuthInfo authInfo, String companyId, String keyWord, String type, IdentityHashMap<String, String> idproperty_map, int offset, int length){
		this.mContext = context;
		this.listener = listener;
		this.authInfo = authInfo;
		this.companyId = companyId;
		this.keyWord = keyWord;
		this.type = type;
		this.idproperty_map = idproperty_map;
		this.offset = offset;
		this.length = length;
	}
	
	/**
	 * The packages list and filter map are kept by reference, not copied.
	 */
	public SearchContentTask(Context context, SearchMediaTask_OnPrePostExcute listener, AuthInfo authInfo, String companyId, String keyWord, String type, List<String> packages, IdentityHashMap<String, String> idproperty_map, int offset, int length){
		this.mContext = context;
		this.listener = listener;
		this.authInfo = authInfo;
		this.companyId = companyId;
		this.packages = packages;
		this.keyWord = keyWord;
		this.type = type;
		this.idproperty_map = idproperty_map;
		this.offset = offset;
		this.length = length;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.OnPreExcute();
		}
	}
	
	@Override
	protected Void doInBackground(Void... voids) {
		try {
			// All five auth values are required. A missing one ends in the generic catch, leaving
			// isSuccess false.
			if (authInfo == null ||
					authInfo.getApiRootUrl() == null ||
					authInfo.getClientId() == null ||
					authInfo.getClientSecret() == null ||
					authInfo.getFilePath() == null) {
				new APIClient(mContext).printLog(LOGTYPE.ERROR, TAG, "參數不完整");
				throw new Exception("參數不完整");
			}
			
			AuthClient authclient = new AuthClient(mContext, authInfo.getApiRootUrl() ,authInfo.getClientId() , authInfo.getClientSecret() , authInfo.getFilePath() );
			// Failures of the token request land in the catch blocks below and are reported
			// through exception.
			AccessToken accessToken = authclient.getAccessToken();
			DefaultHttpClient httpclient = Network.getHttpClient(); 
			
			IdentityHashMap<String, String> params = initParams();
			
			HttpGet httpGet = Network.getHttpGet(authInfo.getApiRootUrl() + String.format(SEARCH, companyId), initHeaders(accessToken), params);
			httpGet.setHeader("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
			HttpResponse response = httpclient.execute(httpGet);
			String result = null;
			mStatusCode = response.getStatusLine().getStatusCode();
			// A 400 becomes BadRequestException, 401 ClientCredentialException, 403
			// PermissionDeniedException and 404 NotFoundException. A status of 500 or above
			// becomes IOException. Any other non-200 status, such as 201 or 302, becomes a plain
			// Exception.
			if (mStatusCode != HttpStatus.SC_OK) {
				if (mStatusCode == HttpStatus.SC_BAD_REQUEST) {
					String str = formatString(mStatusCode, "SearchContent", "");
					new APIClient(mContext).printLog(LOGTYPE.ERROR, TAG, str);
					throw new BadRequestException();
				} else if (mStatusCode == HttpStatus.SC_UNAUTHORIZED) {
					String str = formatString(mStatusCode, "SearchContent", "");
					new APIClient(mContext).printLog(LOGTYPE.ERROR, TAG, str);
					throw new ClientCredentialException();
				} else if (mStatusCode == HttpStatus.SC_FORBIDDEN) {
					String str = formatString(mStatusCode, "SearchContent", "");
					new APIClient(mContext).printLog(LOGTYPE.ERROR, TAG, str);
					throw new PermissionDeniedException();
				} else if (mStatusCode == HttpStatus.SC_NOT_FOUND) {
					String str = formatString(mStatusCode, "SearchContent", "");
					new APIClient(mContext).printLog(LOGTYPE.ERROR, TAG, str);
					throw new NotFoundException();
				} else if (mStatusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String str = formatString(mStatusCode, "SearchContent", "");
					new APIClient(mContext).printLog(LOGTYPE.ERROR, TAG, str);
					throw new IOException();
				} else {
					String str = formatString(mStatusCode, "SearchContent", "");
					new APIClient(mContext).printLog(LOGTYPE.ERROR, TAG, str);
					throw new Exception();
				}
			} else {
				// The body is read only on a 200 response and is logged together with the status.
				result = EntityUtils.toString(response.getEntity());
				String r = formatString(mStatusCode, "SearchContent", result);
				new APIClient(mContext).printLog(LOGTYPE.INFORMATION, TAG, r);
			}
			// The parser always returns a list. After a JSON error it returns the items parsed so
			// far, and the task still counts as successful.
			contentList = parserSearchResult(result);
			
			isSuccess = true;
			
		} catch (IOException e) {
			e.printStackTrace();
			exception = e;
		} catch (BadRequestException e) {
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
		// The results travel in fields that onPostExecute reads, not through the return value.
		return null;
	}
	
	/**
	 * For {"data":[{"id":"a","color":{"extra":"x","value":"red"},"tags":[...]}],"total":12}, the
	 * parser yields one Content with guid "a". Its property map gets "color" with one item and
	 * "tags" with one item per array element, and mTotalSize becomes 12. A body with no "data"
	 * array leaves dataArray null, and the NullPointerException reaches the general catch in
	 * doInBackground.
	 */
	private List<Content> parserSearchResult(String result){
		List<Content> objects = new ArrayList<Content>();
		try {
			JSONObject resultObject = new JSONObject(result);
			JSONArray dataArray = resultObject.optJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {
				Content content = new Content();
				JSONObject contentJson = dataArray.optJSONObject(i);
				content.setGuid(contentJson.optString("id"));
				content.setName(contentJson.optString("name"));
				content.setDescription(contentJson.optString("description"));
				content.setImageURL(contentJson.optString("image"));
				content.setType(contentJson.optString("type"));
				// Package id and name are copied only when a "package" object exists.
				content = parserPackageInfo(contentJson.optJSONObject("package"), content);
				
				// Every key other than the fixed fields is stored as a custom property
				Iterator<String> it = contentJson.keys();
				while (it.hasNext()) {
					final String key = it.next();
					// The comparison ignores case. "company" and "item" are skipped as well, even
					// though they are never copied into the Content.
					if (key.equalsIgnoreCase("id") ||
							key.equalsIgnoreCase("name") ||
							key.equalsIgnoreCase("description") ||
							key.equalsIgnoreCase("image") ||
							key.equalsIgnoreCase("type") ||
							key.equalsIgnoreCase("company") ||
							key.equalsIgnoreCase("package") ||
							key.equalsIgnoreCase("item")) {
						continue;
					}
					// The key came from this object, so it is present. A value that is neither an
					// object nor an array, such as a string or number, yields a Property with an
					// empty item list.
					final Object object = contentJson.get(key);
					Property property = new Property();
					final List<PropertyItem> items = new ArrayList<Property.PropertyItem>();
					if (object instanceof JSONObject) {
						JSONObject jObject = (JSONObject)object;
						PropertyItem p_item = new PropertyItem();
						p_item.setExtra(jObject.optString("extra"));
						p_item.setValue(jObject.optString("value"));
						items.add(p_item);
					} else if (object instanceof JSONArray) {
						JSONArray jArray = (JSONArray)object;
						for (int k = 0; k < jArray.length(); k++) {
							JSONObject jObject = APIParser.propertyItemObject(jArray, k);
							PropertyItem p_item = new PropertyItem();
							p_item.setExtra(jObject.optString("extra"));
							p_item.setValue(jObject.optString("value"));
							items.add(p_item);
						}
					}
					property.setPropertyItemList(items);
					Map<String, Property> p_map;
					// The map is created on the first custom key only, so a content without custom
					// keys never has setPropertyMap called.
					if (content.getPropertyMap() != null) {
						p_map = content.getPropertyMap();
					} else {
						p_map = new HashMap<String, Property>();
					}
					p_map.put(key, property);
					content.setPropertyMap(p_map);
				}
				
				objects.add(content);
			}
			mTotalSize = resultObject.optInt("total", -1);
			new APIClient(mContext).printLog(LOGTYPE.INFORMATION, TAG, "mTotalSize:" + mTotalSize);
		} catch (JSONException e) {
			// A parse error keeps the items parsed so far and leaves mTotalSize unchanged.
			e.printStackTrace();
		}
		return objects;
	}
	
	private Content parserPackageInfo(JSONObject packageInfo ,Content content){
		// A content without a package object keeps no package id or name
		if (packageInfo != null) {
			content.setPackageId(packageInfo.optString("id"));
			content.setPackageName(packageInfo.optString("name"));
		}
		return content;
	}
	
	// Keys are new String instances so the identity map can hold repeated parameter names
	private IdentityHashMap<String, String> initParams(){
		// With keyWord "cat", packages ["p1","p2"], offset 0 and length -1, the map holds
		// name=cat, package=p1, package=p2 and offset=0.
		IdentityHashMap<String, String> params = new IdentityHashMap<String, String>();
		if (keyWord != null) {
			params.put(new String("name"), keyWord);
		}
		if (type != null ) {
			params.put(new String("type"), type);
		}
		if (packages != null ) {
			for (String packageId : packages) {
				params.put(new String("package"), String.valueOf(packageId));
			}
		}
		// An offset of zero is sent. Only negative values are dropped.
		if (offset > -1) {
			params.put(new String("offset"), String.valueOf(offset));
		}
		if (length > -1) {
			params.put(new String("length"), String.valueOf(length));
		}
		if (idproperty_map != null &&
				idproperty_map.size() > 0) {
			Iterator<Entry<String, String>> iter = idproperty_map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// A fresh key instance keeps each filter entry separate, even when it shares a
				// name such as "type" with a parameter added above.
				params.put(new String(entry.getKey()), entry.getValue());
			}
		}
		return params;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {
			// This runs on the UI thread. After a failure before parsing, contentList is null and
			// mTotalSize is 0.
			listener.OnPostExcute(isSuccess, exception, mTotalSize, contentList);
		}
		// A finished task needs no cancelling, so the slot lets go of it and of what it holds
		if (task == this) {
			task = null;
		}
	}
	
	private String formatString(int statusCode,String act ,String result){
		// A 404 gives "statuseCode = 404 , act = SearchContent , result: " with an empty result.
		return String.format("statuseCode = %d , act = %s , result: %s", statusCode, act, result);
	}
	
	private Map<String, String> initHeaders(final AccessToken accessToken){
		Map<String, String> params = new HashMap<String, String>();
		// The token is sent as "Bearer <token>" in the Authorization header.
		params.put("Authorization", "Bearer " + accessToken.getToken());
		return params;
	}
	
	/**
	 * Callbacks for the task: OnPreExcute runs before the background work, and OnPostExcute
	 * receives the success flag, the failure cause, the total and the parsed list.
	 */
	public interface SearchMediaTask_OnPrePostExcute {
		public void OnPreExcute();
		public void OnPostExcute(boolean isSuccess, Exception exception,
								int totalSize, List<Content> contentList);
	}
	
}
