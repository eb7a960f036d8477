/*
 * Loads a user's plan details and content packages in the background and hands the result to a
 * listener. doInBackground validates the AuthInfo and obtains an access token. Unless a plan list
 * was supplied, it requests the user's valid plans from "/user/plan". It then fetches each plan's
 * details, builds a package-id-to-company map, and stores both in APIClient. onPostExecute reports
 * success, any caught exception, the map and the detailed plans. newInstance keeps one tracked
 * instance in a static slot and cancels the previous one before replacing it.
 */
package com.drarito.api.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.drarito.api.data.APIPackage;
import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Plan;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.APIClient.LOGTYPE;
import com.drarito.api.tools.BadRequestException;
import com.drarito.api.tools.NotFoundException;
import com.drarito.api.tools.PermissionDeniedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krc.itv.auth.AccessToken;
import krc.itv.auth.AuthClient;
import krc.itv.auth.AuthException;
import krc.itv.auth.ClientCredentialException;
import krc.itv.auth.IncorrectUsernameOrPasswordException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitUserInfoTask extends AsyncTask<Void, Void, Void> {

	private Exception exception;
	private static final String TAG = "InitUserInfoTask";
	private Context mContext;
	/**
	 * Holds the most recent instance created through newInstance; tasks built directly with a
	 * constructor never enter this slot.
	 */
	private static InitUserInfoTask task;
	/**
	 * Maps each package id to the company guid of its plan; stays null if doInBackground fails
	 * before the mapping step.
	 */
	private HashMap<String, String> contentPackageMap;
	private List<Plan> userPlanList;
	private AuthInfo authInfo;
	private List<Plan> planList;

	/**
	 * Becomes true only after every step of doInBackground finishes without throwing, so the
	 * listener can trust the map and list only when this is true.
	 */
	private boolean isSuccess;

	public interface InitUserInfoTask_OnPrePostExcute {
		public void OnPreExcute();

		// postExecute(Void result)
		public void OnPostExcute(boolean success, Exception exception,
				HashMap<String, String> map, List<Plan> userPlanList);
	}

	private InitUserInfoTask_OnPrePostExcute listener;

	private final String USERPLAN = "/user/plan";
	/**
	 * Takes the company id first, then the plan id, so company "c1" and plan "p9" give
	 * "/api/c1/plan/p9".
	 */
	private final String PLANBYID = "/api/%s/plan/%s";

	public InitUserInfoTask(Context context, AuthInfo info,
			InitUserInfoTask_OnPrePostExcute listener) {
		// via constructor passes the object with callback.
		isSuccess = false;

		this.listener = listener;
		this.mContext = context;
		this.authInfo = info;
	}

	/**
	 * A non-null planList makes doInBackground skip the "/user/plan" request; each plan's details
	 * are fetched directly, and each plan's status is copied from these entries.
	 */
	public InitUserInfoTask(Context context, AuthInfo info,
			InitUserInfoTask_OnPrePostExcute listener, List<Plan> planList) {
		// via constructor passes the object with callback.
		isSuccess = false;

		this.listener = listener;
		this.mContext = context;
		this.authInfo = info;
		this.planList = planList;
	}

	public static InitUserInfoTask newInstance(Context context, AuthInfo info,
			InitUserInfoTask_OnPrePostExcute listener) {
		// Cancels the previously tracked task (interrupting it if it is running) so that at most
		// one tracked task feeds a listener.
		if (task != null) {
			task.cancel(true);
		}
		task = new InitUserInfoTask(context, info, listener);
		return task;
	}

	public static InitUserInfoTask newInstance(Context context, AuthInfo info,
			InitUserInfoTask_OnPrePostExcute listener, List<Plan> planList) {
		if (task != null) {
			task.cancel(true);
		}
		task = new InitUserInfoTask(context, info, listener, planList);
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
	protected Void doInBackground(Void... arg0) {
		try {

			APIClient client = new APIClient(mContext);
			// All four AuthInfo values are required to build AuthClient; a missing one ends the
			// task with a plain Exception and isSuccess false.
			if (authInfo == null || authInfo.getApiRootUrl() == null
					|| authInfo.getClientId() == null
					|| authInfo.getClientSecret() == null
					|| authInfo.getFilePath() == null) {
				client.printLog(LOGTYPE.ERROR,TAG,"參數不完整");
				throw new Exception("參數不完整");
			}
			AuthClient authClient = new AuthClient(mContext,
					authInfo.getApiRootUrl(), authInfo.getClientId(),
					authInfo.getClientSecret(), authInfo.getFilePath());
			// Invalidates the current token before asking again, so the token used below is
			// whatever AuthClient returns after invalidation.
			authClient.getAccessToken().invalidate();
			AccessToken accessToken = authClient.getAccessToken();

			if (accessToken == null) {
				client.printLog(LOGTYPE.INFORMATION,TAG,"accessToken = null");
				throw new Exception("accessToken = null");
			}
			List<Plan> plans = new ArrayList<>();
			if (planList == null) {

				// 2. 取得用戶的方案資訊
				HttpResponse resp = null;
				DefaultHttpClient httpClient = null;
				HttpGet request = null;
				HashMap<String, String> params = null;

				httpClient = com.drarito.api.tools.Network.getHttpClient();
				params = new HashMap<String, String>();
				// Sends valid=true as a request parameter, so only the plans the server treats as
				// valid are listed.
				params.put("valid", "true");
				request = com.drarito.api.tools.Network.getHttpGet(
						authInfo.getApiRootUrl() + USERPLAN,
						initHeaders(accessToken), params);
				resp = httpClient.execute(request);

				int statuseCode = resp.getStatusLine().getStatusCode();

				if (statuseCode == HttpStatus.SC_OK) {// 200
					HttpEntity entity = resp.getEntity();
					String responseBody = EntityUtils.toString(entity);
					client.printLog(LOGTYPE.INFORMATION,TAG, formatString(statuseCode,"GetUserPlan", responseBody));

					plans = parserUserPlanList(responseBody);
				} else {
					// Every non-200 status on the plan list throws, and the exception type encodes
					// the status: 401 gives IncorrectUsernameOrPasswordException, 403 gives
					// PermissionDenied, 5xx gives IOException, 404 gives NotFound, 400 gives
					// BadRequest, and anything else gives a plain Exception.
					if (statuseCode == HttpStatus.SC_UNAUTHORIZED) {// 401
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetUserPlan", ""));
						throw new IncorrectUsernameOrPasswordException();
					} else if (statuseCode == HttpStatus.SC_FORBIDDEN) {// 403
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetUserPlan", ""));
						throw new PermissionDeniedException();
					} else if (statuseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetUserPlan", ""));
						throw new IOException();
					} else if (statuseCode == HttpStatus.SC_NOT_FOUND) {// 404
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetUserPlan", ""));
						throw new NotFoundException();
					} else if (statuseCode == HttpStatus.SC_BAD_REQUEST) { // 400
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetUserPlan", ""));
						throw new BadRequestException();
					} else { // others
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetUserPlan", ""));
						throw new Exception();
					}
				}

			} else {
				plans = planList;
			}

			// Recreated on each run; if a later plan throws, the plans added before it remain here
			// and reach the listener alongside isSuccess false.
			userPlanList = new ArrayList<>();
			// 3. 取得方案詳細
			for (Plan plan : plans) {
				String planId = plan.getId();
				String companyId = plan.getCompanyGuid();
				// 3. 取得單個方案內容
				HttpResponse resp = null;
				DefaultHttpClient httpClient = null;
				HttpGet request = null;
				httpClient = com.drarito.api.tools.Network.getHttpClient();
				request = com.drarito.api.tools.Network.getHttpGet(authInfo.getApiRootUrl()
						+ String.format(PLANBYID, companyId, planId),
						initHeaders(accessToken), null);
				resp = httpClient.execute(request);
				int statuseCode = resp.getStatusLine().getStatusCode();
				if (statuseCode == HttpStatus.SC_OK) {// 200
					HttpEntity entity = resp.getEntity();
					String responseBody = EntityUtils.toString(entity);
					client.printLog(LOGTYPE.INFORMATION,TAG, formatString(statuseCode,"GetSinglePlan", responseBody));
					Plan curPlan = parserSinglePlan(responseBody);
					if (curPlan != null) {
						// The detail response is not parsed for status, so the status from the
						// list entry (or supplied plan) is carried over.
						curPlan.setStatus(plan.getStatus());
						client.printLog(LOGTYPE.INFORMATION,TAG, "plan id :"+curPlan.getId());
						userPlanList.add(curPlan);
					} else {
						// A null parse result, which occurs when the data array is empty, silently
						// drops this plan.
						continue;
					}
				} else {
					if (statuseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						client.printLog(LOGTYPE.INFORMATION,TAG, formatString(statuseCode,"GetSinglePlan", plan.getId()));
						throw new IOException();
					} else if (statuseCode == HttpStatus.SC_UNAUTHORIZED) { // 401
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetSinglePlan", plan.getId()));
						throw new ClientCredentialException();
					} else if (statuseCode == HttpStatus.SC_FORBIDDEN
							|| statuseCode == HttpStatus.SC_NOT_FOUND) {
						client.printLog(LOGTYPE.WARM,TAG, formatString(statuseCode,"GetSinglePlan", plan.getId()));
						continue;
					} else if (statuseCode == HttpStatus.SC_BAD_REQUEST) { // 400
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetSinglePlan", ""));
						throw new BadRequestException();
					} else { // others
						client.printLog(LOGTYPE.ERROR,TAG, formatString(statuseCode,"GetSinglePlan", plan.getId()));
						throw new Exception();
					}
				}
			}

			contentPackageMap = new HashMap<String, String>();
			// Package ids shared by several plans keep the company of the last plan processed; if
			// plan A then plan B both hold package "k", "k" maps to B's company.
			for (Plan plan : userPlanList) {
				client.setPlanInfo(plan);
				for (APIPackage apip : plan.getApiPackageList())
					contentPackageMap.put(apip.getId(), plan.getCompanyGuid());
			}
			client.setUserContentPackageMap(contentPackageMap);

			isSuccess = true;

		} catch (IOException e) {
			e.printStackTrace();
			this.exception = e;
		} catch (AuthException e) {
			e.printStackTrace();
			this.exception = e;
		} catch (PermissionDeniedException e) {
			e.printStackTrace();
			this.exception = e;
		} catch (NotFoundException e) {
			e.printStackTrace();
			this.exception = e;
		} catch (BadRequestException e) {
			e.printStackTrace();
			this.exception = e;
		} catch (Exception e) {
			e.printStackTrace();
			this.exception = e;
		}
		return null;
	}

	/**
	 * For example, (404, "GetSinglePlan", "p1") yields "statuseCode = 404 , act = GetSinglePlan ,
	 * result: p1".
	 */
	private String formatString(int statusCode,String act,String result) {
		return String.format("statuseCode = %d , act = %s , result: %s",statusCode,act,result);
	}

	private Plan parserSinglePlan(String str) {
		Plan plan = null;

		try {
			JSONObject jobj = new JSONObject(str);
			JSONArray jsonArray = jobj.optJSONArray("data");
			// Each entry overwrites plan, so if data holds several objects only the last one is
			// returned.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				plan = new Plan();
				plan.setId(jsonObject.optString("id"));
				plan.setName(jsonObject.optString("name"));
				plan.setDescription(jsonObject.optString("description"));

				JSONObject customObj = jsonObject.optJSONObject("company");
				// Without a company object the guid is left unset on the plan.
				if (customObj != null)
					plan.setCompanyGuid(customObj.optString("id"));

				// json object or json array
				plan.setApiPackageList(getApiPackageList(jsonObject
						.opt("contentPackage")));
				plan.setPrice(jsonObject.optInt("price"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return plan;
	}

	/**
	 * A single JSONObject becomes a one-item list, and a JSONArray yields one package per element.
	 * Any other value, including a missing key, gives an empty list, so callers never receive
	 * null.
	 */
	private List<APIPackage> getApiPackageList(Object obj) {
		List<APIPackage> packageList = new ArrayList<APIPackage>();

		if (obj instanceof JSONObject) {
			APIPackage pack = new APIPackage();
			pack.setId(((JSONObject) obj).optString("id"));
			pack.setName(((JSONObject) obj).optString("name"));
			pack.setDescription(((JSONObject) obj).optString("description"));
			packageList.add(pack);
		} else if (obj instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) obj).length(); i++) {
				APIPackage pack = new APIPackage();
				JSONObject obj1 = ((JSONArray) obj).optJSONObject(i);
				pack.setId(obj1.optString("id"));
				pack.setName(obj1.optString("name"));
				pack.setDescription(obj1.optString("description"));
				packageList.add(pack);
			}
		}

		return packageList;
	}

	private List<Plan> parserUserPlanList(String str) {

		List<Plan> plans = new ArrayList<>();
		try {
			JSONObject jobj = new JSONObject(str);
			JSONArray jsonArray = jobj.optJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Plan plan = new Plan();
				plan.setId(jsonObject.optString("id"));
				plan.setStatus(jsonObject.optString("status"));
				JSONObject customObj = jsonObject.optJSONObject("company");
				// Entries without a company object are dropped, because the company id is needed
				// to build the detail URL.
				if (customObj != null) {
					plan.setCompanyGuid(customObj.optString("id"));
					plans.add(plan);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return plans;
	}

	// 3. 在主执行緒中调用回调,如onpostexcute();
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the main thread after doInBackground. On failure the map may be null and the
		// plan list null or partial.
		if (listener != null) {
			listener.OnPostExcute(isSuccess, exception, contentPackageMap,
					userPlanList);
		}
		// A finished task needs no cancelling, so the slot lets go of it and of what it holds
		if (task == this) {
			task = null;
		}
	}

	private Map<String, String> initHeaders(AccessToken accessToken) {
		HashMap<String, String> headers = new HashMap<String, String>();
		// Sends the token as a Bearer credential in the Authorization header of every request in
		// this task.
		String accessStr = "Bearer " + accessToken.getToken();
		headers.put("Authorization", accessStr);
		return headers;

	}

}
