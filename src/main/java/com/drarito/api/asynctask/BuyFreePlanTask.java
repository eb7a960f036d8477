/*
 * Buys, in the background, each plan priced at zero for the user behind the given credentials,
 * then reports the outcome to a listener on the UI thread. doInBackground checks the AuthInfo,
 * gets one access token, fetches the default company id, fetches that company's plans, and posts a
 * buy request for each zero-priced plan. Every HTTP status is logged, and most non-200 statuses
 * end the run by throwing a typed exception, which is kept in a field. onPostExecute hands
 * isSuccess and that exception to the listener. newInstance keeps the latest task in a static slot
 * and cancels the one it replaces.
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
import com.drarito.api.tools.Network;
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyFreePlanTask extends AsyncTask<Void, Void, Void> {
	private BuyFreePlanTask_OnPrePostExcute listener;
	
	private Context mContext;
	private AuthInfo authInfo;
	/**
	 * Holds the last task made by newInstance; it is replaced on each call and cleared when that
	 * task finishes.
	 */
	private static BuyFreePlanTask task;
	private static final String TAG = "BuyFreePlanTask";
	/**
	 * Holds the failure caught in doInBackground for onPostExecute to read; it stays null when the
	 * run succeeds.
	 */
	private Exception exception;
	/**
	 * The %s is filled with the company id taken from the property request.
	 */
	private final String ALLPLAN = "/api/%s/plan"; //get all plan
	/**
	 * The %s is filled with a plan id, and the request is posted with no body.
	 */
	private final String BUYPLANBYID  = "/user/plan/%s"; //個人買方案
	private final String PROPERTY = "/api/property/default_company";
	
	/**
	 * Becomes true only when doInBackground reaches its end without throwing.
	 */
	private boolean isSuccess = false;
	public static BuyFreePlanTask newInstance(Context mContext , AuthInfo authInfo , BuyFreePlanTask_OnPrePostExcute listener)
	{
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the replaced task's
		// listener never receives OnPostExcute; the caller must still call execute on the returned
		// task.
		if(task != null)
		{
			task.cancel(true);
		}
		task = new BuyFreePlanTask(mContext , authInfo ,listener);
		return task;
	}
	/**
	 * Tasks built here directly never enter the static slot, so newInstance will not cancel them.
	 */
	public BuyFreePlanTask(Context mContext , AuthInfo authInfo  ,BuyFreePlanTask_OnPrePostExcute listener  )
	{
		super();
		this.listener = listener;
		this.mContext = mContext;
		this.authInfo = authInfo;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A null listener is allowed and only means no callbacks are made.
		if(listener != null)
		{
			listener.OnPreExcute();
		}
	}
	
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		try 
		{
			
			APIClient apiClient = new APIClient(mContext);
			// All five fields are required, and a missing one ends the run before any network
			// call.
			if (authInfo == null || authInfo.getApiRootUrl() == null || authInfo.getClientId() == null
					|| authInfo.getClientSecret() == null || authInfo.getFilePath() == null) {
				apiClient.printLog(LOGTYPE.ERROR, TAG, "參數不完整");
				throw new Exception("參數不完整");
			}
			AuthClient authClient = new AuthClient(mContext, authInfo.getApiRootUrl(), authInfo.getClientId(),
					authInfo.getClientSecret(), authInfo.getFilePath());
			// The token is fetched once and sent as the Bearer header on every request of this
			// run.
			AccessToken accessToken = authClient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.ERROR, TAG, "accessToken = null");
				throw new Exception("accessToken = null");
			}
			List<String> idList = new ArrayList<>();
			
			//get all plan
			List<Plan> allPlanList = new ArrayList<Plan>();
			// The company id from this response chooses which plan list is fetched next.
			HttpGet httpGet = Network.getHttpGet( authInfo.getApiRootUrl() + PROPERTY , initHeaders(accessToken), null);
			HttpResponse httpResponse = Network.getHttpClient().execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			String companyId = null;
			if(code == HttpStatus.SC_OK){
				String strBody = EntityUtils.toString(httpResponse.getEntity());
				String msg = formatString(code, "GetCompanyId", strBody);
				companyId = parserCompanyId(strBody);
				apiClient.printLog(LOGTYPE.INFORMATION, TAG, msg);
			}else if(code == HttpStatus.SC_BAD_REQUEST){
				String msg = formatString(code, "GetCompanyId", "");
				apiClient.printLog(LOGTYPE.ERROR , TAG ,msg);
				throw new Exception();
			}else if(code == HttpStatus.SC_UNAUTHORIZED){ 
				String msg = formatString(code, "GetCompanyId", "");
				apiClient.printLog(LOGTYPE.ERROR , TAG ,msg);
				throw new ClientCredentialException();
				
			}else if(code == HttpStatus.SC_FORBIDDEN){
				String msg = formatString(code, "GetCompanyId", "");
				apiClient.printLog(LOGTYPE.ERROR , TAG ,msg);
				throw new PermissionDeniedException();
			}else if(code == HttpStatus.SC_NOT_FOUND){
				// A 404 is logged but not thrown, so companyId stays null, the plan requests are
				// skipped and the run still counts as a success.
				String msg = formatString(code, "GetCompanyId", "");
				apiClient.printLog(LOGTYPE.ERROR , TAG ,msg);
			}else if(code >= HttpStatus.SC_INTERNAL_SERVER_ERROR){
				String msg = formatString(code, "GetCompanyId", "");
				apiClient.printLog(LOGTYPE.ERROR , TAG ,msg);
				throw new IOException();
			}else{
				String msg = formatString(code, "GetCompanyId", "");
				apiClient.printLog(LOGTYPE.ERROR , TAG ,msg);
				throw new Exception();
			}
			// companyId is also null when a 200 body is an empty array or fails to parse.
			if(companyId != null){
				
				httpGet = Network.getHttpGet( authInfo.getApiRootUrl() +String.format(ALLPLAN , companyId) , initHeaders(accessToken), null);
				httpResponse = Network.getHttpClient().execute(httpGet);
				code = httpResponse.getStatusLine().getStatusCode();
				if(code == HttpStatus.SC_OK){
					String strBody = EntityUtils.toString(httpResponse.getEntity());
					
					String msg = formatString(code, "GetAllPlan", strBody);
					apiClient.printLog(LOGTYPE.INFORMATION, TAG, msg);
					// A parse failure gives an empty or partial list here rather than an
					// exception.
					allPlanList = parserAllPlan(strBody);
					apiClient.printLog(LOGTYPE.INFORMATION, TAG, "allPlanList size :" + allPlanList.size());
				}else if(code >= HttpStatus.SC_INTERNAL_SERVER_ERROR){
					String msg = formatString(code, "GetAllPlan", "");
					apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
					throw new IOException();
					
				}else{
					// Unlike the property request, a 404 here throws NotFoundException.
					if(code == HttpStatus.SC_UNAUTHORIZED){
						String msg = formatString(code, "GetAllPlan", "");
						apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
						throw new ClientCredentialException();
						
					} else if(code == HttpStatus.SC_FORBIDDEN){
						String msg = formatString(code, "GetAllPlan", "");
						apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
						throw new PermissionDeniedException();
						
					}else if(code == HttpStatus.SC_NOT_FOUND){
						String msg = formatString(code, "GetAllPlan", "");
						apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
						throw new NotFoundException();
					}else if(code == HttpStatus.SC_BAD_REQUEST){
						String msg = formatString(code, "GetAllPlan", "");
						apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
						throw new BadRequestException();
						
					}else{
						String msg = formatString(code, "GetAllPlan", "");
						apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
						throw new Exception();
					}
				}
				
				
				
				if(idList == null || idList.size() == 0){
					List<String> buyFreePlanList = new ArrayList<>();
					
					//選出是0元的方案id
					for(Plan plan : allPlanList){
						// optInt gives 0 when the field is missing, so a plan with no price field
						// also counts as free.
						if(plan.getPrice() == 0){
							apiClient.printLog(LOGTYPE.INFORMATION, TAG, "0元的");
							buyFreePlanList.add(plan.getId());
						}	
					}
					
					//買0元的方案
					if(buyFreePlanList != null && buyFreePlanList.size() > 0){
						// Buys are posted one at a time in list order; a thrown status stops the
						// loop, so plans already bought stay bought and later ones are not tried.
						for(String planId : buyFreePlanList){
							apiClient.printLog(LOGTYPE.INFORMATION, TAG, "準備購買");
							HttpPost httpPost = Network.getHttpPost(authInfo.getApiRootUrl()+String.format(BUYPLANBYID, planId), initHeaders(accessToken), null);
							HttpResponse buyResp = Network.getHttpClient().execute(httpPost);
							int statuseCode = buyResp.getStatusLine().getStatusCode();
							if(statuseCode == HttpStatus.SC_OK){
								String msg = formatString(statuseCode, "BuyFreePlan", (planId + "購買成功"));
								apiClient.printLog(LOGTYPE.INFORMATION, TAG, msg);
							}else if(statuseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR){
								String msg = formatString(statuseCode, "BuyFreePlan", (planId));
								apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
								throw new IOException();
							
							}else{
								// 403 and 404 are only logged as warnings and the loop moves on,
								// so one refused plan does not stop the rest.
								if(statuseCode == HttpStatus.SC_FORBIDDEN || statuseCode == HttpStatus.SC_NOT_FOUND){
									String msg = formatString(statuseCode, "BuyFreePlan", (planId));
									apiClient.printLog(LOGTYPE.WARM, TAG, msg);
								}else{
									// On a buy, 401 maps to IncorrectUsernameOrPasswordException,
									// whereas the earlier requests map it to
									// ClientCredentialException, so the listener can get either
									// type.
									if(statuseCode == HttpStatus.SC_UNAUTHORIZED){
										String msg = formatString(statuseCode, "BuyFreePlan", (planId));
										apiClient.printLog(LOGTYPE.ERROR, TAG, msg);
										throw new IncorrectUsernameOrPasswordException();
										
									}else if(statuseCode == HttpStatus.SC_BAD_REQUEST){
										String msg = formatString(statuseCode, "BuyFreePlan", planId);
										apiClient.printLog(LOGTYPE.ERROR, TAG , msg);
										throw new BadRequestException();
									}else{
										String msg = formatString(statuseCode, "BuyFreePlan", planId);
										apiClient.printLog(LOGTYPE.ERROR, TAG , msg);
										throw new Exception();
									}
									
								}
							}
						}
					}else{
						apiClient.printLog(LOGTYPE.INFORMATION, TAG, "無0元可購買");
					}
				}
				
			}
			
			// This is also reached when no company id was found or no plan was free.
			isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
			exception = e;
		}catch (AuthException e) {
			e.printStackTrace();
			exception = e;
		}catch(PermissionDeniedException e){
			e.printStackTrace();
			exception = e;
		}catch(BadRequestException e){
			e.printStackTrace();
			exception = e;
		}catch(Exception e){
			e.printStackTrace();
			exception = e;
		}
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	
		// Runs on the UI thread; if the caught exception is set, isSuccess is false, and if
		// isSuccess is true, the exception is null.
		if(listener != null)
		{
			listener.OnPostExcute(isSuccess ,  exception);
		}
		// A finished task needs no cancelling, so the slot lets go of it and of what it holds
		if (task == this) {
			task = null;
		}
	}
	
	/**
	 * OnPreExcute runs on the UI thread before the background work, and OnPostExcute after it,
	 * unless the task was cancelled.
	 */
	public interface BuyFreePlanTask_OnPrePostExcute{
		/**
		 * 任務開始執行前執行此 Function
		 */
		public void OnPreExcute();
		/**
		 * 任務執行後執行此 Function
		 * @param exception  如果有錯誤 參數 exception 即為錯誤 , 如果沒有錯誤則為null
		 */
		public void OnPostExcute( boolean isSuccess ,   Exception exception);
	}
	
	/**
	 * For example, formatString(200, "GetCompanyId", "[]") gives "statuseCode = 200 , act =
	 * GetCompanyId , result: []".
	 */
	private String formatString(int statusCode, String act, String result) {
		return String.format("statuseCode = %d , act = %s , result: %s", statusCode, act, result);
	}
	
	/**
	 * Takes "value" from the first element of a JSON array; for example, [{"value":"c1"}] gives
	 * "c1". Invalid JSON or an empty array gives null, and a first element without "value" gives
	 * an empty string, which is non-null and so still used in the plan path.
	 */
	private String parserCompanyId(String json){
		String companyId = null;
		try {
			JSONArray jarr = new JSONArray(json);
			if(jarr != null && jarr.length() > 0){
				companyId = jarr.optJSONObject(0).optString("value");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return companyId;
	}
	
	/**
	 * Reads the "data" array of the body; missing fields become "" or 0, and a JSONException
	 * midway returns the plans parsed so far.
	 */
	private List<Plan> parserAllPlan(String json){
		List<Plan> planList = new ArrayList<Plan>();
		try {
			JSONObject jo = new JSONObject(json);
			JSONArray jarr = jo.optJSONArray("data");
			for(int i = 0; i<jarr.length() ;i++){
				JSONObject obj = jarr.getJSONObject(i);
				Plan plan = new Plan();
				plan.setId(obj.optString("id"));
				plan.setName(obj.optString("name"));
				plan.setDescription(obj.optString("description"));
				
				JSONObject company = obj.optJSONObject("company");
				// The company object is optional, and without it the plan's company guid is never
				// set.
				if(company != null){
					plan.setCompanyGuid(company.optString("id"));
				}
				
				
				plan.setApiPackageList(getApiPackageList(obj.opt("contentPackage")));
				plan.setPrice(obj.optInt("price"));
				planList.add(plan);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return planList;
	}
	
	/**
	 * contentPackage may be one object or an array of them; anything else, including a missing
	 * value, gives an empty list.
	 */
	private List<APIPackage> getApiPackageList( Object data  ){
		List<APIPackage> apiPackageList = new ArrayList<APIPackage>();
		if( data  instanceof JSONObject )
		{
			APIPackage apip = new APIPackage();
			JSONObject apiPackageJson = (JSONObject)data; 
			apip.setId( apiPackageJson.optString(  "id"  ) );
			apip.setName( apiPackageJson.optString( "name"  ) );
			apip.setDescription( apiPackageJson.optString( "description"  ) );
			apiPackageList.add( apip );
		}
		else if( data  instanceof JSONArray )
		{
			JSONArray apiPackageJsonArray = (JSONArray)data; 
			for( int i = 0 ; i < apiPackageJsonArray.length()  ; i ++  )
			{
				APIPackage apip = new APIPackage();
				JSONObject apiPackageJson =  apiPackageJsonArray.optJSONObject(i); 
				apip.setId( apiPackageJson.optString(  "id"  ) );
				apip.setName( apiPackageJson.optString( "name"  ) );
				apip.setDescription( apiPackageJson.optString( "description"  ) );
				apiPackageList.add( apip );
			 
			}
		}
		return apiPackageList;
	}
	
	private Map<String, String> initHeaders(AccessToken accessToken) {
		// A new map is built for each request, so callers can change it freely.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken.getToken());
		return headers;
	}
	
	
	
}
