/*
 * Wraps a content service's REST endpoints in blocking calls that report their outcome through an
 * APIContentResult instead of throwing. Most methods build an AuthClient from the stored AuthInfo,
 * obtain a bearer token, send one request through the Network helpers or an HttpURLConnection, map
 * non-200 statuses to exceptions, and parse the JSON body with the private parser methods. An
 * exception thrown inside a request method's try block is caught, printed and stored on the
 * result, and isSuccess is set only after the status branch completes without throwing. The
 * plan-loading methods also hand the fetched plans and a package-id-to-company map to an
 * APIClient.
 */
package com.drarito.api.tools;

import android.content.Context;
import android.util.Log;

import com.drarito.api.data.APIPackage;
import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Company;
import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.data.Plan;
import com.drarito.api.tools.APIClient.LOGTYPE;
import com.drarito.api.tools.ContentAPI.APIContentResult.ACTION;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import krc.itv.auth.AccessToken;
import krc.itv.auth.AuthClient;
import krc.itv.auth.AuthException;
import krc.itv.auth.ClientCredentialException;
import krc.itv.auth.IOUtils;
import krc.itv.auth.IncorrectUsernameOrPasswordException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no token or connection between calls: each method creates its own APIClient, AuthClient
 * and HTTP client, so an instance holds only the context and AuthInfo, and calls do not depend on
 * each other's order.
 */
public class ContentAPI {

	private static final String TAG = "ContentAPI";

	/**
	 * Paths appended to the AuthInfo API root; the %s slots are filled with String.format. For
	 * example, URL_PLANBYID with company "c1" and plan "p9" gives "/api/c1/plan/p9".
	 */
	private static final String URL_COMPANY = "/api/company";
	private static final String URL_PROPERTY = "/api/property/%s";
	private static final String URL_DETAIL = "/api/content/%s";
	private static final String URL_USERPLAN = "/user/plan";
	private static final String URL_PLAN = "/api/%s/plan";
	private static final String URL_PLANBYID = "/api/%s/plan/%s";
	private static final String URL_SEARCH = "/api/%s/content";
	private static final String URL_PREPAIDCARD = "/user/prepaidcard";
	private static final String URL_ORDER_LIST = "/mgr/api/orders";

	/**
	 * Null when the one-argument constructor was used; any method that dereferences it then hits a
	 * NullPointerException, which its catch-all stores on the result rather than throwing.
	 */
	private AuthInfo mAuthInfo;
	private Context mContext;

	/**
	 * Leaves mAuthInfo unset, so only getContentFinalUrl, getContentOnlyFinalUrl and the public
	 * parsers work on an instance built this way; the token-using calls return a failed result.
	 */
	public ContentAPI(Context context) {
		mContext = context;
	}

	/**
	 * Rejects a missing AuthInfo, or one lacking the API root, client id, client secret or file
	 * path, up front, because the token-using methods pass all four to AuthClient.
	 */
	public ContentAPI(Context context, AuthInfo authInfo) {
		mContext = context;
		if (authInfo == null || authInfo.getApiRootUrl() == null || authInfo.getClientId() == null
				|| authInfo.getClientSecret() == null || authInfo.getFilePath() == null) {
			throw new RuntimeException("params error");
		} else {
			this.mAuthInfo = authInfo;
		}
	}

	/**
	 * Delegates with valid set to true, so the plan-list request carries valid=true.
	 */
	public APIContentResult initUserInfo(List<Plan> planList) {
		return initUserInfo(planList, true);
	}

	/**
	 * Loads the user's plans and builds a map from each content package id to its plan's company
	 * id. When planList is null it first fetches the plan list from URL_USERPLAN. For each plan it
	 * then fetches the full plan by company and plan id, keeps the earlier status and collects the
	 * parsed plans. Every plan and the map are handed to APIClient, and the map becomes the
	 * result. On a single plan, any non-200 status other than 403 or 404 aborts the whole call.
	 */
	public APIContentResult initUserInfo(List<Plan> planList, boolean valid) {

		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.INITUSERINFO);
		Exception exception = null;
		String act = APIContentResult.ACTION.INITUSERINFO.toString();
		try {
			// A new AuthClient is built for each call. Its token is invalidated and then requested
			// again before any request is sent; the token from the second call is the one that
			// goes into every header below.
			AuthClient authCient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			authCient.getAccessToken().invalidate();

			AccessToken accessToken = authCient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}

			if (planList == null) {
				// get user's plan list
				HttpResponse response = null;
				HttpGet httpget = null;
				int statuseCode = 0;

				DefaultHttpClient httpClient = Network.getHttpClient();
				Map<String, String> params = new HashMap<String, String>();
				// With valid false the parameter is left out entirely rather than sent as false.
				if (valid) {
					params.put("valid", "true");
				}

				httpget = Network.getHttpGet(mAuthInfo.getApiRootUrl() + URL_USERPLAN, initHeaders(accessToken),
						params);
				response = httpClient.execute(httpget);
				statuseCode = response.getStatusLine().getStatusCode();

				// Any non-200 status aborts the call. 401 maps to a credential error; 403, 404 and
				// 400 map to their own exception types; 500 and above map to IOException; anything
				// else, such as 302, maps to a plain Exception. All of these are caught below and
				// stored on the result.
				if (statuseCode != 200) {
					if (statuseCode == 401) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new IncorrectUsernameOrPasswordException();
					} else if (statuseCode == 403) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new PermissionDeniedException();
					} else if (statuseCode >= 500) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new IOException();
					} else if (statuseCode == 404) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new NotFoundException();
					} else if (statuseCode == 400) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new BadRequestException();
					} else {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new Exception();
					}
				}

				HttpEntity entity = response.getEntity();
				// EntityUtils.toString reads the whole body into memory. The raw text is also kept
				// in APIClient through setUserPlanText once it has been parsed.
				String userplan = EntityUtils.toString(entity);
				String info = formatString(statuseCode, act, userplan);
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
				// The one-argument parser keeps only entries whose valid flag is true and that
				// carry a company object, whatever this method's valid argument was.
				planList = parserUserPlanList(userplan);
				apiClient.setUserPlanText(userplan);

			}

			// Get single plan
			List<Plan> validPlanList = new ArrayList<Plan>();
			// One GET per plan. With an empty list no request is made and the result is an empty
			// map.
			for (Plan plan : planList) {
				DefaultHttpClient httpClient = Network.getHttpClient();
				HttpGet httpGet = Network.getHttpGet(
						mAuthInfo.getApiRootUrl()
								+ String.format(URL_PLANBYID, plan.getCompanyGuid(), plan.getId()),
						initHeaders(accessToken), null);

				HttpResponse response = null;
				int statuseCode = 0;

				response = httpClient.execute(httpGet);
				statuseCode = response.getStatusLine().getStatusCode();

				if (statuseCode == 200) {
					HttpEntity entity = response.getEntity();
					String planInfo = EntityUtils.toString(entity);
					String info = formatString(statuseCode, "GetSinglePlan", planInfo);
					apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
					Plan parserSinglePlan = parserSinglePlan(planInfo);
					// parserSinglePlan returns null when the response data array is empty, and
					// such plans are left out. The detailed plan response carries no status, so
					// the status from the user plan list is copied onto it.
					if (parserSinglePlan != null) {
						parserSinglePlan.setStatus(plan.getStatus());
						apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "plan id :" + parserSinglePlan.getId());
						validPlanList.add(parserSinglePlan);
					}
				} else if (statuseCode >= 500) {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
					throw new IOException();
				} else if (statuseCode == 401) {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new ClientCredentialException();
				} else if (statuseCode == 403 || statuseCode == 404) {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.WARM, "ContentAPI", info);
				} else if (statuseCode == 400) {
					String info = formatString(statuseCode, "GetSinglePlan", "");
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new BadRequestException();
				} else {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new Exception();
				}

			}

			// Each package id maps to the company of the plan that contains it. If two plans hold
			// the same package id, the later plan in the list wins, because HashMap.put
			// overwrites.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			for (Plan plan : validPlanList) {
				apiClient.setPlanInfo(plan);
				for (APIPackage apip : plan.getApiPackageList()) {
					hashMap.put(apip.getId(), plan.getCompanyGuid());
				}
			}
			apiClient.setUserContentPackageMap(hashMap);
			result.setResult(hashMap);
			// Success is set only here, after every request has succeeded. On any throw, the
			// result keeps isSuccess false and carries the exception.
			result.setSuccess(true);

		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (BadRequestException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		// The exception is attached only when one was caught, so a successful result has a null
		// exception.
		if (exception != null) {
			result.setException(exception);
		}
		return result;
	}

	/**
	 * Same flow as initUserInfo with valid=true always sent, but the result is the List of
	 * detailed Plans rather than the package map. The map is still handed to APIClient, while the
	 * raw plan text is not stored.
	 */
	public APIContentResult initUserInfo22(List<Plan> planList) {

		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.INITUSERINFO);
		Exception exception = null;
		String act = APIContentResult.ACTION.INITUSERINFO.toString();
		try {
			AuthClient authCient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			authCient.getAccessToken().invalidate();

			AccessToken accessToken = authCient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}

			if (planList == null) {
				// get user's plan list
				HttpResponse response = null;
				HttpGet httpget = null;
				int statuseCode = 0;

				DefaultHttpClient httpClient = Network.getHttpClient();
				Map<String, String> params = new HashMap<String, String>();
				params.put("valid", "true");

				httpget = Network.getHttpGet(mAuthInfo.getApiRootUrl() + URL_USERPLAN, initHeaders(accessToken),
						params);
				response = httpClient.execute(httpget);
				statuseCode = response.getStatusLine().getStatusCode();

				if (statuseCode != 200) {
					if (statuseCode == 401) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new IncorrectUsernameOrPasswordException();
					} else if (statuseCode == 403) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new PermissionDeniedException();
					} else if (statuseCode >= 500) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new IOException();
					} else if (statuseCode == 404) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new NotFoundException();
					} else if (statuseCode == 400) {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new BadRequestException();
					} else {
						String info = formatString(statuseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new Exception();
					}
				}

				HttpEntity entity = response.getEntity();
				String userplan = EntityUtils.toString(entity);
				System.out.println("userplan = " + userplan);
				String info = formatString(statuseCode, act, userplan);
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
				planList = parserUserPlanList(userplan);

			}

			// Get single plan
			List<Plan> validPlanList = new ArrayList<Plan>();
			for (Plan plan : planList) {
				DefaultHttpClient httpClient = Network.getHttpClient();
				HttpGet httpGet = Network.getHttpGet(
						mAuthInfo.getApiRootUrl()
								+ String.format(URL_PLANBYID, plan.getCompanyGuid(), plan.getId()),
						initHeaders(accessToken), null);

				HttpResponse response = null;
				int statuseCode = 0;

				response = httpClient.execute(httpGet);
				statuseCode = response.getStatusLine().getStatusCode();

				if (statuseCode == 200) {
					HttpEntity entity = response.getEntity();
					String planInfo = EntityUtils.toString(entity);
					System.out.println("singleplan = " + planInfo);
					String info = formatString(statuseCode, "GetSinglePlan", planInfo);
					apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
					Plan parserSinglePlan = parserSinglePlan(planInfo);
					if (parserSinglePlan != null) {
						parserSinglePlan.setStatus(plan.getStatus());
						apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "plan id :" + parserSinglePlan.getId());
						validPlanList.add(parserSinglePlan);
					}
				} else if (statuseCode >= 500) {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
					throw new IOException();
				} else if (statuseCode == 401) {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new ClientCredentialException();
				} else if (statuseCode == 403 || statuseCode == 404) {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.WARM, "ContentAPI", info);
				} else if (statuseCode == 400) {
					String info = formatString(statuseCode, "GetSinglePlan", "");
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new BadRequestException();
				} else {
					String info = formatString(statuseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new Exception();
				}

			}

			HashMap<String, String> hashMap = new HashMap<String, String>();
			for (Plan plan : validPlanList) {
				apiClient.setPlanInfo(plan);
				for (APIPackage apip : plan.getApiPackageList()) {
					hashMap.put(apip.getId(), plan.getCompanyGuid());
				}
			}
			apiClient.setUserContentPackageMap(hashMap);
			// Unlike initUserInfo, the result here is List<Plan>, so callers must cast it to that
			// type.
			result.setResult(validPlanList);
			result.setSuccess(true);

		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (BadRequestException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}
		return result;
	}

	/**
	 * Builds an AuthClient from the stored AuthInfo, invalidates its token and returns the one
	 * fetched afterwards; the plan methods carry out the same two-step sequence inline. Checked
	 * exceptions propagate to the caller's catch blocks.
	 */
	private AccessToken createAccessToken() throws IOException, ClientCredentialException,
			IncorrectUsernameOrPasswordException, JSONException {
		AuthClient authClient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
				mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
		authClient.getAccessToken().invalidate();

		return authClient.getAccessToken();
	}

	/**
	 * Get client whole company list in one API
	 */

	public APIContentResult getCompanies(int offset, int length, String name, String company) {

		// Fetches the company list from URL_COMPANY, sending only the filters given: offset and
		// length when they are zero or more, and name and company when they are not null. On 200
		// the result is an ArrayList of Company parsed from the data array.
		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(ACTION.COMPANY);
		String action = result.getAction().toString();
		Exception exception = null;
		// IdentityHashMap compares keys by reference, so each key is created as a new String to
		// make every put a distinct entry.
		Map<String, String> params = new IdentityHashMap<String, String>();
		try {
			AccessToken accessToken = createAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}

			// A negative offset or length leaves that parameter out, so callers pass -1 to omit
			// it. For example, offset 0 with length -1 sends only offset=0.
			if (offset > -1) {
				params.put(new String("offset"), String.valueOf(offset));
			}
			if (length > -1) {
				params.put(new String("length"), String.valueOf(length));
			}
			if (name != null) {
				params.put(new String("name"), name);
			}
			if (company != null) {
				params.put(new String("company"), company);
			}

			DefaultHttpClient httpClient = Network.getHttpClient();
			// String.format on a constant with no placeholders returns the constant unchanged.
			HttpGet httpGet = Network.getHttpGet(mAuthInfo.getApiRootUrl() + String.format(URL_COMPANY),
					initHeaders(accessToken), params);

			HttpResponse response = null;
			int statusCode = 0;

			response = httpClient.execute(httpGet);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				String companyInfo = EntityUtils.toString(entity);
				System.out.println("company = " + companyInfo);
				String info = formatString(statusCode, action, companyInfo);
				apiClient.printLog(LOGTYPE.INFORMATION, TAG, info);
				ArrayList<Company> companies = parseCompanies(companyInfo);
				result.setResult(companies);
				if (companyInfo != null) {
					apiClient.printLog(LOGTYPE.INFORMATION, TAG, "company :" + companyInfo);
				}

			} else if (statusCode >= 500) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
				throw new IOException();
			} else if (statusCode == 401) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new ClientCredentialException();
			} else if (statusCode == 403 || statusCode == 404) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.WARM, "ContentAPI", info);
			} else if (statusCode == 400) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new BadRequestException();
			} else {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			}
			result.setSuccess(true);
		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (BadRequestException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}

		return result;
	}

	/**
	 * With planId null the company's plan-list URL is used; otherwise the single-plan URL is used.
	 * Either way the body goes through parserSinglePlan, which keeps only the last entry of the
	 * data array, so for a list the result is the last plan. 403 and 404 give success with a null
	 * result, and a null planId is logged as "null" on error paths.
	 */
	public APIContentResult getSinglePlan(String companyGuid, String planId) {

		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(ACTION.PLANBYID);
		Exception exception = null;
		String act = APIContentResult.ACTION.PLANBYID.toString();
		try {
			AuthClient authCient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			authCient.getAccessToken().invalidate();

			AccessToken accessToken = authCient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}

			DefaultHttpClient httpClient = Network.getHttpClient();
			String detailUrl = null;
			if (planId == null) {
				detailUrl = mAuthInfo.getApiRootUrl() + String.format(URL_PLAN, companyGuid);
			} else {
				detailUrl = mAuthInfo.getApiRootUrl() + String.format(URL_PLANBYID, companyGuid, planId);
			}
			HttpGet httpGet = Network.getHttpGet(detailUrl, initHeaders(accessToken), null);

			HttpResponse response = null;
			int statuseCode = 0;

			response = httpClient.execute(httpGet);
			statuseCode = response.getStatusLine().getStatusCode();
			Plan parserSinglePlan = null;
			if (statuseCode == 200) {
				HttpEntity entity = response.getEntity();
				String planInfo = EntityUtils.toString(entity);
				System.out.println("singleplan = " + planInfo);
				String info = formatString(statuseCode, "GetSinglePlan", planInfo);
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
				parserSinglePlan = parserSinglePlan(planInfo);
				if (parserSinglePlan != null) {
					apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "plan id :" + parserSinglePlan.getId());
				}
			} else if (statuseCode >= 500) {
				String info = formatString(statuseCode, "GetSinglePlan", planId);
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
				throw new IOException();
			} else if (statuseCode == 401) {
				String info = formatString(statuseCode, "GetSinglePlan", planId);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new ClientCredentialException();
			} else if (statuseCode == 403 || statuseCode == 404) {
				String info = formatString(statuseCode, "GetSinglePlan", planId);
				apiClient.printLog(LOGTYPE.WARM, "ContentAPI", info);
			} else if (statuseCode == 400) {
				String info = formatString(statuseCode, "GetSinglePlan", "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new BadRequestException();
			} else {
				String info = formatString(statuseCode, "GetSinglePlan", planId);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			}

			result.setResult(parserSinglePlan);
			result.setSuccess(true);

		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (BadRequestException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}
		return result;
	}

	/**
	 * Uses the cached token without invalidating it first. On 200 the body is parsed into a
	 * Content, which is null if the body is not a JSON object. Here 400 maps to a plain Exception,
	 * whereas the plan calls map it to BadRequestException.
	 */
	public APIContentResult getContentDetail(String contentGuid) {
		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.CONTENTDETAIL);
		String act = APIContentResult.ACTION.CONTENTDETAIL.toString();
		Exception exception = null;
		try {
			AuthClient authClient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			AccessToken accessToken = authClient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}
			DefaultHttpClient httpClient = Network.getHttpClient();
			// The API root is concatenated into the format string first, and String.format then
			// fills the %s of URL_DETAIL with the content id.
			HttpGet httpGet = Network.getHttpGet(String.format(mAuthInfo.getApiRootUrl() + URL_DETAIL, contentGuid),
					initHeaders(accessToken), null);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				String contentDetailInfo = EntityUtils.toString(entity);
				String info = formatString(statusCode, act, contentDetailInfo);
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
				result.setResult(parserContent(contentDetailInfo));
			} else if (statusCode == 400) {
				String info = formatString(statusCode, act, contentGuid);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			} else if (statusCode == 401) {
				String info = formatString(statusCode, act, contentGuid);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new ClientCredentialException();
			} else if (statusCode == 403) {
				String info = formatString(statusCode, act, contentGuid);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new PermissionDeniedException();
			} else if (statusCode == 404) {
				String info = formatString(statusCode, act, contentGuid);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new NotFoundException();
			} else if (statusCode >= 500) {
				String info = formatString(statusCode, act, contentGuid);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new IOException();
			} else {
				String info = formatString(statusCode, act, contentGuid);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			}
			result.setSuccess(true);
		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}
		return result;
	}

	public APIContentResult getContentUrl(Content content) {
		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.CONTENTURL);
		Exception exception = null;

		try {
			AuthClient authClient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			AccessToken accessToken = authClient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}
			if (content != null && content.getContentItemList().size() > 0) {
				for (ContentItem item : content.getContentItemList()) {
					String pre_url = item.getUrl();
					String final_url = pre_url + "?" + "access_token=" + accessToken.getToken();
					item.setUrl(final_url);
				}
			}
			result.setSuccess(true);
			result.setResult(content);
		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}

		return result;
	}

	/**
	 * Resolves one redirect hop. Automatic redirect handling is turned off for this request, so a
	 * 302, 303 or 307 response comes back itself, and its first Location header becomes the item's
	 * new URL. Success is set only in that case; any other status returns an unsuccessful result
	 * with no exception. No headers are sent, so any credential must already be in the item URL,
	 * such as the token getContentUrl adds.
	 */
	public APIContentResult getContentFinalUrl(ContentItem item) {

		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.CONTENTFINALURL);
		DefaultHttpClient httpClient = null;
		try {
			HttpParams params = new BasicHttpParams();
			// setParams replaces the request's parameter object, so this redirect flag is the only
			// request-level setting applied.
			params.setParameter("http.protocol.handle-redirects", false);

			HttpGet httpGet = Network.getHttpGet(item.getUrl(), null, null);
			httpGet.setParams(params);
			Log.d(TAG, "before url:" + stripQuery(item.getUrl()));
			httpClient = Network.getHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 302 || statusCode == 303 || statusCode == 307) {
				Header[] headers = response.getHeaders("Location");
				if (headers != null) {
					String url = headers[0].toString();
					Log.d(TAG, "after url :" + url);
					if (url.contains("Location")) {
						url = url.split("Location: ")[1];
						item.setUrl(url);
						result.setSuccess(true);
						result.setResult(item);
					}
				}
			}

		} catch (Exception e) {
			result.setException(e);
			e.printStackTrace();
		} finally {
			// Runs whether the request succeeded or threw, releasing the client's connections in
			// both cases.
			if (httpClient != null) {
				ClientConnectionManager mgr = httpClient.getConnectionManager();
				mgr.shutdown();
			}
		}

		return result;
	}

	/**
	 * Same redirect lookup as getContentFinalUrl, but the item is left unchanged and the result is
	 * the redirect target as a String.
	 */
	public APIContentResult getContentOnlyFinalUrl(ContentItem item) {

		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.CONTENTFINALURL);
		DefaultHttpClient httpClient = null;
		try {
			HttpParams params = new BasicHttpParams();
			params.setParameter("http.protocol.handle-redirects", false);

			HttpGet httpGet = Network.getHttpGet(item.getUrl(), null, null);
			httpGet.setParams(params);
			Log.d(TAG, "before url:" + stripQuery(item.getUrl()));
			httpClient = Network.getHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 302 || statusCode == 303 || statusCode == 307) {
				Header[] headers = response.getHeaders("Location");
				if (headers != null) {
					String url = headers[0].toString();
					Log.d(TAG, "after url :" + url);
					if (url.contains("Location")) {
						url = url.split("Location: ")[1];
						result.setSuccess(true);
						result.setResult(url);
					}
				}
			}

		} catch (Exception e) {
			result.setException(e);
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				ClientConnectionManager mgr = httpClient.getConnectionManager();
				mgr.shutdown();
			}
		}

		return result;
	}

	// Drops the query string, which may carry the access token, before logging
	private static String stripQuery(String url) {
		if (url == null) {
			return null;
		}
		int query = url.indexOf('?');
		return query >= 0 ? url.substring(0, query) : url;
	}

	public APIContentResult searchContent(String companyId, Object packageObj, int offset, int length,
			IdentityHashMap<String, String> filter) {

		// Shorthand that searches with no name or type filter.
		return searchContent(companyId, null, null, packageObj, offset, length, filter);
	}

	public APIContentResult searchContent(String companyId, String name, String type, Object packageObj, int offset,
			int length, IdentityHashMap<String, String> filter) {

		// Searches one company's content, sending the optional name, type, package, paging and
		// extra filters as query parameters. On 200, parserSearchResult fills this result with a
		// List of Content and the total count.
		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.SEARCHCONTENT);
		String act = APIContentResult.ACTION.SEARCHCONTENT.toString();
		Exception exception = null;
		// An IdentityHashMap compares keys by reference and every key below is a new String, so
		// the same name can appear more than once. For example, packages ["a","b"] give two
		// separate "package" entries, where a HashMap would keep only b.
		Map<String, String> params = new IdentityHashMap<String, String>();
		try {
			AuthClient authClient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			AccessToken accessToken = authClient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}
			if (name != null) {
				params.put(new String("name"), name);
			}

			if (type != null) {
				params.put(new String("type"), type);
			}

			// packageObj may be a List or a single String; any other type is ignored. The List
			// cast is unchecked, so a non-String element fails only inside the loop, where the
			// inner catch prints the error and keeps the entries already added.
			if (packageObj != null) {
				if (packageObj instanceof List) {
					List<String> packages = null;
					try {
						packages = (List<String>) packageObj;
						for (String pa : packages) {
							String key = new String("package");
							String value = String.valueOf(pa);
							params.put(key, value);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (packageObj instanceof String) {
					params.put(new String("package"), (String) packageObj);
				}

			}
			if (offset > -1) {
				params.put(new String("offset"), String.valueOf(offset));
			}
			if (length > -1) {
				params.put(new String("length"), String.valueOf(length));
			}

			// Filter keys are copied into new String objects, so a filter key such as offset that
			// is already present adds a second entry rather than replacing the first.
			if (filter != null) {
				for (Map.Entry<String, String> entry : filter.entrySet()) {
					params.put(new String(entry.getKey()), entry.getValue());
				}
			}

			DefaultHttpClient httpClient = Network.getHttpClient();
			HttpGet httpGet = Network.getHttpGet(mAuthInfo.getApiRootUrl() + String.format(URL_SEARCH, companyId),
					initHeaders(accessToken), params);

			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				String contentInfo = EntityUtils.toString(entity);
				String info = formatString(statusCode, act, contentInfo);
				apiClient.printLog(LOGTYPE.INFORMATION, TAG, info);

				// parserSearchResult writes the list and total into this same result object. If
				// the body is not valid JSON it prints the error and leaves the payload unset, and
				// success is still set below.
				parserSearchResult(contentInfo, result);
			} else if (statusCode == 400) {
				String info = formatString(statusCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			} else if (statusCode == 401) {
				String info = formatString(statusCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new ClientCredentialException();
			} else if (statusCode == 403) {
				String info = formatString(statusCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new PermissionDeniedException();
			} else if (statusCode == 404) {
				String info = formatString(statusCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new NotFoundException();
			} else if (statusCode >= 500) {
				String info = formatString(statusCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new IOException();
			} else {
				String info = formatString(statusCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			}
			result.setSuccess(true);
		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}

		return result;

	}

	/**
	 * Posts the card number as a form field to URL_PREPAIDCARD, with the bearer token plus client
	 * and client-key headers, the latter taken from AuthClient.getDeviceKey. On 200 the raw
	 * response body is the result; on 400 the body is logged before the call fails.
	 */
	public APIContentResult setPrepaidCard(String cardId) {

		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.PREPAIDCARD);
		String act = APIContentResult.ACTION.PREPAIDCARD.toString();
		Exception exception = null;
		Map<String, String> params = null;
		try {
			AuthClient authClient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());

			AccessToken accessToken = authClient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}

			params = new HashMap<String, String>();
			params.put("number", cardId);

			// initHeaders returns a new map on each call, so adding headers here affects only this
			// request.
			Map<String, String> header = initHeaders(accessToken);
			header.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			header.put("client", mAuthInfo.getClientId());
			header.put("client-key", authClient.getDeviceKey());

			DefaultHttpClient httpClient = Network.getHttpClient();
			HttpPost httpPost = Network.getHttpPost(mAuthInfo.getApiRootUrl() + URL_PREPAIDCARD, header, params);

			HttpResponse response = httpClient.execute(httpPost);
			int statuseCode = response.getStatusLine().getStatusCode();
			if (statuseCode == 200) {
				HttpEntity entity = response.getEntity();
				String respInfo = EntityUtils.toString(entity);
				String info = formatString(statuseCode, act, respInfo);
				apiClient.printLog(LOGTYPE.INFORMATION, TAG, info);
				result.setResult(respInfo);
			} else if (statuseCode == 400) {
				HttpEntity entity = response.getEntity();
				String finalInfo = EntityUtils.toString(entity);
				String info = formatString(statuseCode, act, finalInfo);
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			} else if (statuseCode == 401) {
				String info = formatString(statuseCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new ClientCredentialException();
			} else if (statuseCode == 403) {
				String info = formatString(statuseCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new PermissionDeniedException();
			} else if (statuseCode == 404) {
				String info = formatString(statuseCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new NotFoundException();
			} else if (statuseCode >= 500) {
				String info = formatString(statuseCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new IOException();
			} else {
				String info = formatString(statuseCode, act, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			}
			result.setSuccess(true);
		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}

		return result;
	}

	public APIContentResult getClientProperty(String key) {

		// Fetches one client property by key and returns the raw body as a String without parsing
		// it. The key is placed into the path by String.format.
		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(ACTION.PROPERTY);
		String action = result.getAction().toString();
		Exception exception = null;
		try {
			AuthClient authClient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			AccessToken accessToken = authClient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}

			DefaultHttpClient httpClient = Network.getHttpClient();
			HttpGet httpGet = Network.getHttpGet(String.format(mAuthInfo.getApiRootUrl() + URL_PROPERTY, key),
					initHeaders(accessToken), null);

			HttpResponse response = httpClient.execute(httpGet);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				String propertyInfo = EntityUtils.toString(entity);
				String info = formatString(statusCode, action, propertyInfo);
				apiClient.printLog(LOGTYPE.INFORMATION, TAG, info);
				result.setResult(propertyInfo);
			} else if (statusCode == 400) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			} else if (statusCode == 401) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new ClientCredentialException();
			} else if (statusCode == 403) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new PermissionDeniedException();
			} else if (statusCode == 404) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new NotFoundException();
			} else if (statusCode >= 500) {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new IOException();
			} else {
				String info = formatString(statusCode, action, "");
				apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
				throw new Exception();
			}

			result.setSuccess(true);
		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}

		return result;
	}

	/**
	 * Sets 10-second connect and read timeouts. The returned connection is not yet connected, so
	 * the method and headers can still be set.
	 */
	private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000); // milliseconds
		conn.setConnectTimeout(10000); // milliseconds
		return conn;
	}

	public APIContentResult initUserInfoTest(List<Plan> planList) {

		// Same steps as initUserInfo, carried out with HttpURLConnection instead of the HttpClient
		// helpers. The plan-list query asks for valid=false, but the body goes through the
		// one-argument parser, which keeps only valid entries. The status code stored on the
		// result is that of the last request made; with an empty planList passed in, no request
		// runs and it stays 0.
		APIClient apiClient = new APIClient(mContext);
		APIContentResult result = new APIContentResult();
		result.setAction(APIContentResult.ACTION.INITUSERINFO);
		Exception exception = null;
		String act = APIContentResult.ACTION.INITUSERINFO.toString();
		try {
			AuthClient authCient = new AuthClient(mContext, mAuthInfo.getApiRootUrl(), mAuthInfo.getClientId(),
					mAuthInfo.getClientSecret(), mAuthInfo.getFilePath());
			authCient.getAccessToken().invalidate();

			AccessToken accessToken = authCient.getAccessToken();
			if (accessToken == null) {
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "accessToken = null");
				throw new Exception("accessToken = null");
			}

			HttpURLConnection conn;
			int responseCode = 0;
			if (planList == null) {
				// get user's plan list
				conn = getHttpURLConnection(new URL(mAuthInfo.getApiRootUrl() + URL_USERPLAN + "?valid=false"));
				conn.setRequestProperty("Authorization", "Bearer " + accessToken.getToken());
				conn.setRequestMethod("GET");
				// getResponseCode sends the request and blocks until the status line arrives,
				// throwing IOException if the connection fails.
				responseCode = conn.getResponseCode();
				if (responseCode != 200) {
					if (responseCode == 401) {
						String info = formatString(responseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new IncorrectUsernameOrPasswordException();
					} else if (responseCode == 403) {
						String info = formatString(responseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new PermissionDeniedException();
					} else if (responseCode >= 500) {
						String info = formatString(responseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new IOException();
					} else if (responseCode == 404) {
						String info = formatString(responseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new NotFoundException();
					} else if (responseCode == 400) {
						String info = formatString(responseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new BadRequestException();
					} else {
						String info = formatString(responseCode, act, "");
						apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
						throw new Exception();
					}
				}
				// The input stream is read only after a 200, because
				// HttpURLConnection.getInputStream throws for error statuses. IOUtils.copy turns
				// it into the body text.
				String userplan = IOUtils.copy(conn.getInputStream());
				String info = formatString(responseCode, act, userplan);
				apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
				planList = parserUserPlanList(userplan);
			}

			// Get single plan
			List<Plan> validPlanList = new ArrayList<Plan>();
			for (Plan plan : planList) {
				conn = getHttpURLConnection(new URL(mAuthInfo.getApiRootUrl()
						+ String.format(URL_PLANBYID, plan.getCompanyGuid(), plan.getId())));
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Authorization", "Bearer " + accessToken.getToken());

				responseCode = conn.getResponseCode();
				if (responseCode == 200) {
					String planInfo = IOUtils.copy(conn.getInputStream());
					String info = formatString(responseCode, "GetSinglePlan", planInfo);
					apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
					Plan parserSinglePlan = parserSinglePlan(planInfo);
					if (parserSinglePlan != null) {
						parserSinglePlan.setStatus(plan.getStatus());
						apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "plan id :" + parserSinglePlan.getId());
						validPlanList.add(parserSinglePlan);
					}
				} else if (responseCode >= 500) {
					String info = formatString(responseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", info);
					throw new IOException();
				} else if (responseCode == 401) {
					String info = formatString(responseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new ClientCredentialException();
				} else if (responseCode == 403 || responseCode == 404) {
					String info = formatString(responseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.WARM, "ContentAPI", info);
				} else if (responseCode == 400) {
					String info = formatString(responseCode, "GetSinglePlan", "");
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new BadRequestException();
				} else {
					String info = formatString(responseCode, "GetSinglePlan", plan.getId());
					apiClient.printLog(LOGTYPE.ERROR, "ContentAPI", info);
					throw new Exception();
				}

			}

			HashMap<String, String> hashMap = new HashMap<String, String>();
			for (Plan plan : validPlanList) {
				apiClient.setPlanInfo(plan);
				for (APIPackage apip : plan.getApiPackageList()) {
					hashMap.put(apip.getId(), plan.getCompanyGuid());
				}
			}
			apiClient.setUserContentPackageMap(hashMap);
			result.setResult(hashMap);
			result.setStatusCode(responseCode);
			result.setSuccess(true);

		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		} catch (AuthException e) {
			exception = e;
			e.printStackTrace();
		} catch (PermissionDeniedException e) {
			exception = e;
			e.printStackTrace();
		} catch (NotFoundException e) {
			exception = e;
			e.printStackTrace();
		} catch (BadRequestException e) {
			exception = e;
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}

		if (exception != null) {
			result.setException(exception);
		}
		return result;
	}

	/**
	 * Reads id and name from each object of the data array, with missing fields becoming empty
	 * strings through optString. If the body is not JSON, the error is printed and an empty list
	 * is returned.
	 */
	public ArrayList<Company> parseCompanies(String info) {

		ArrayList<Company> companies = new ArrayList<Company>();
		try {

			JSONObject json = new JSONObject(info);
			JSONArray jsonArray = json.optJSONArray("data");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject companyObject = jsonArray.getJSONObject(i);
				Company company = new Company();
				company.setId(companyObject.optString("id"));
				company.setName(companyObject.optString("name"));
				companies.add(company);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return companies;
	}

	public static List<Plan> parserUserPlanList(String userPlanInfo) {
		// Defaults to dropping entries that are not marked valid.
		return parserUserPlanList(userPlanInfo, true);
	}

	/**
	 * Turns the data array of a user-plan response into Plans. With valid true, entries whose
	 * valid flag is false or missing are skipped. An entry is added only if it has a company
	 * object. It is added before its remaining fields are set, and those fields still reach it
	 * because the list holds the same object. For example, three entries, one invalid and one
	 * lacking company, yield one Plan.
	 */
	public static List<Plan> parserUserPlanList(String userPlanInfo, boolean valid) {
		List<Plan> userPlanList = new ArrayList<Plan>();
		try {
			JSONArray jsonArray = new JSONObject(userPlanInfo).optJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (valid && !jsonObject.optBoolean("valid")) {
					continue;
				}
				Plan plan = new Plan();
				plan.setId(jsonObject.optString("id"));
				plan.setStatus(jsonObject.optString("status"));
				plan.setValid(jsonObject.optBoolean("valid"));
				JSONObject cmpJsonObject = jsonObject.optJSONObject("company");
				if (cmpJsonObject != null) {
					plan.setCompanyGuid(cmpJsonObject.optString("id"));
					userPlanList.add(plan);
				}
				// Missing numeric fields default to 0 through optLong, and missing strings default
				// to empty.
				plan.setAppliedTime(jsonObject.optLong("appliedTime"));
				plan.setCreatedTime(jsonObject.optLong("createdTime"));
				plan.setExpireTime(jsonObject.optLong("expireTime"));
				plan.setScheduledApplyTime(jsonObject.optLong("scheduledApplyTime"));
				plan.setPrepaidCard(jsonObject.optString("prepaidCard"));
				JSONObject specJson = jsonObject.optJSONObject("spec");
				if (specJson != null) {
					Plan.PlanSpec spec = new Plan.PlanSpec();
					spec.setType(specJson.optString("type"));
					spec.setRule(specJson.optString("rule"));
					plan.setPlanSpec(spec);
				}

				JSONObject productGroupJson = jsonObject.optJSONObject("productGroup");
				if (productGroupJson != null) {
					Plan.PlanProductGroup productGroup = new Plan.PlanProductGroup();
					productGroup.setId(productGroupJson.optInt("id"));
					productGroup.setName(productGroupJson.optString("name"));
					productGroup.setDescription(productGroupJson.optString("description"));
					plan.setProductGroup(productGroup);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userPlanList;
	}

	/**
	 * Builds a Plan from each data entry in turn, so only the last entry survives, and an empty
	 * data array gives null. The price is read as an int and is 0 when absent. Package ids come
	 * from contentPackage through getApiPackageList; initUserInfo builds its package map from
	 * them.
	 */
	private Plan parserSinglePlan(String responseInfo) {

		Plan plan = null;

		try {
			JSONArray jsonArray = new JSONObject(responseInfo).optJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				plan = new Plan();
				plan.setId(jsonObject.optString("id"));
				plan.setName(jsonObject.optString("name"));
				plan.setDescription(jsonObject.optString("description"));
				JSONObject cmpJsonObject = jsonObject.optJSONObject("company");
				if (cmpJsonObject != null) {
					plan.setCompanyGuid(cmpJsonObject.optString("id"));
				}
				List<APIPackage> apiPackageList = getApiPackageList(jsonObject.opt("contentPackage"));
				plan.setApiPackageList(apiPackageList);
				plan.setPrice(jsonObject.optInt("price"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return plan;
	}

	/**
	 * A single JSONObject gives a one-element list and a JSONArray gives one package per element.
	 * Null, a missing value or any other type gives an empty list.
	 */
	private List<APIPackage> getApiPackageList(Object contentPackage) {
		List<APIPackage> apiPackages = new ArrayList<APIPackage>();
		if (contentPackage instanceof JSONObject) {
			APIPackage ap = new APIPackage();
			JSONObject obj = (JSONObject) contentPackage;
			ap.setId(obj.optString("id"));
			ap.setName(obj.optString("name"));
			ap.setDescription(obj.optString("description"));
			apiPackages.add(ap);
		} else if (contentPackage instanceof JSONArray) {
			JSONArray array = (JSONArray) contentPackage;
			for (int i = 0; i < array.length(); i++) {
				APIPackage ap = new APIPackage();
				JSONObject obj = array.optJSONObject(i);
				ap.setId(obj.optString("id"));
				ap.setName(obj.optString("name"));
				ap.setDescription(obj.optString("description"));
				apiPackages.add(ap);
			}
		}
		return apiPackages;
	}

	/**
	 * Each data element becomes a Content through parserContent, which yields null for an element
	 * that is not an object, so the list may hold nulls. total defaults to -1 when absent, which
	 * keeps a missing count distinct from zero. On a JSON error the result keeps whatever was set
	 * before.
	 */
	private APIContentResult parserSearchResult(String responseInfo, APIContentResult result) {
		List<Content> conList = new ArrayList<Content>();
		try {
			JSONObject jsonObject = new JSONObject(responseInfo);
			JSONArray contentListArray = jsonObject.optJSONArray("data");
			for (int i = 0; i < contentListArray.length(); i++) {
				Content content = parserContent(contentListArray.optJSONObject(i));
				conList.add(content);
			}
			int total = jsonObject.optInt("total", -1);
			APIClient apiClient = new APIClient(mContext);
			apiClient.printLog(LOGTYPE.INFORMATION, "ContentAPI", "mTotalSize:" + total);
			result.setTotalCount(total);
			result.setResult(conList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null when the text is not a JSON object.
	 */
	private Content parserContent(String contentDetailInfo) {
		try {
			JSONObject contentObject = new JSONObject(contentDetailInfo);
			return parserContent(contentObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps the fixed fields and the package, item and media data onto a new Content, then turns
	 * every remaining top-level key into a custom property. Returns null for a null object.
	 */
	private Content parserContent(JSONObject contentObject) {
		if (contentObject == null) {
			return null;
		}
		Content content = null;
		try {
			content = new Content();
			content.setGuid(contentObject.optString("id"));
			content.setName(contentObject.optString("name"));
			content.setDescription(contentObject.optString("description"));
			content.setImageURL(contentObject.optString("image"));
			content.setType(contentObject.optString("type"));
			// parserPackageInfo returns the same Content it was given, with the package id and
			// name filled in when the package object is present.
			content = parserPackageInfo(contentObject.optJSONObject("package"), content);
			// The item and media arrays share one parser, and each gives an empty list when
			// absent.
			content.setContentItemList(parserContentItemList(contentObject.optJSONArray("item")));
			content.setMediaItemList(parserContentItemList(contentObject.optJSONArray("media")));

			// Custom property
			Iterator<String> keys = contentObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equalsIgnoreCase("id") || key.equalsIgnoreCase("name") || key.equalsIgnoreCase("description")
						|| key.equalsIgnoreCase("image") || key.equalsIgnoreCase("type")
						|| key.equalsIgnoreCase("company") || key.equalsIgnoreCase("package")
						|| key.equalsIgnoreCase("item") || key.equalsIgnoreCase("media")) {
					continue;
				}
				Object value = contentObject.get(key);
				Content.Property property = new Content.Property();
				List<Content.Property.PropertyItem> propertyItemList = new ArrayList<Content.Property.PropertyItem>();
				if (value instanceof JSONObject) {
					JSONObject object = (JSONObject) value;
					Content.Property.PropertyItem item = new Content.Property.PropertyItem();
					item.setExtra(object.optString("extra"));
					item.setValue(object.optString("value"));
					propertyItemList.add(item);
				} else if (value instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) value;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject pObj = APIParser.propertyItemObject(jsonArray, i);
						Content.Property.PropertyItem item = new Content.Property.PropertyItem();
						item.setExtra(pObj.optString("extra"));
						item.setValue(pObj.optString("value"));
						propertyItemList.add(item);
					}
				}
				property.setPropertyItemList(propertyItemList);
				// The property map is created at the first custom key and reused after that, so a
				// content with only reserved keys keeps a null map.
				Map<String, Content.Property> properties = null;
				if (content.getPropertyMap() != null) {
					properties = content.getPropertyMap();
				} else {
					properties = new HashMap<String, Content.Property>();
				}
				properties.put(key, property);
				content.setPropertyMap(properties);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return content;
	}

	private Content parserPackageInfo(JSONObject packageObject, Content content) {
		// A content without a package object keeps no package id or name.
		if (packageObject == null) {
			return content;
		}
		content.setPackageId(packageObject.optString("id"));
		content.setPackageName(packageObject.optString("name"));
		return content;
	}

	/**
	 * A null array gives an empty list, so callers receive a list in every case. Each element
	 * supplies id, name, type and url, which are empty when missing.
	 */
	private List<ContentItem> parserContentItemList(JSONArray jsonArray) {
		List<ContentItem> itemList = new ArrayList<ContentItem>();

		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				ContentItem item = new ContentItem();
				item.setId(jsonObject.optString("id"));
				item.setName(jsonObject.optString("name"));
				item.setType(jsonObject.optString("type"));
				item.setUrl(jsonObject.optString("url"));
				itemList.add(item);
			}
		}

		return itemList;
	}

	/**
	 * For example, 404, "PROPERTY" and "" give "statuseCode = 404 , act = PROPERTY , result: ".
	 */
	private String formatString(int statusCode, String act, String responseInfo) {

		return String.format("statuseCode = %d , act = %s , result: %s", statusCode, act, responseInfo);
	}

	/**
	 * Returns a new mutable map holding only the Authorization header; for example, token "abc"
	 * gives "Bearer abc". Callers may add further headers to it.
	 */
	private Map<String, String> initHeaders(final AccessToken accessToken) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Authorization", "Bearer " + accessToken.getToken());
		return header;
	}

	/**
	 * Outcome of one call: which action ran, whether it succeeded, a payload whose type depends on
	 * the action, and any caught exception. isSuccess starts false and stays false unless the call
	 * reaches its success step, so callers check it before casting getResult.
	 */
	public static class APIContentResult {
		/**
		 * The payload type varies by method: Map<String,String> for initUserInfo, List<Plan> for
		 * initUserInfo22, Plan for getSinglePlan, List<Content> for searchContent, and String for
		 * getClientProperty and getContentOnlyFinalUrl.
		 */
		private Object result;
		private ACTION action;
		private boolean isSuccess;
		/**
		 * Set in this class only by initUserInfoTest; it stays 0 for every other call.
		 */
		private int mStatusCode;
		private Exception mException;
		/**
		 * Filled from search responses; it is -1 when the response had no total, and 0 when it was
		 * never set.
		 */
		private int totalCount;

		public boolean isSuccess() {
			return isSuccess;
		}

		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}

		public ACTION getAction() {
			return action;
		}

		public void setAction(ACTION action) {
			this.action = action;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public void setStatusCode(int statusCode) {
			this.mStatusCode = statusCode;
		}

		public Exception getException() {
			return mException;
		}

		public void setException(Exception exception) {
			this.mException = exception;
		}

		public Object getResult() {
			return result;
		}

		public void setResult(Object result) {
			this.result = result;
		}

		public int getTotalCount() {
			return totalCount;
		}

		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		/**
		 * Identifies the call that produced the result. In most calls its name is also the act
		 * text in log lines.
		 */
		public enum ACTION {
			INITUSERINFO, COMPANY, SEARCHCONTENT, CONTENTLIST, CONTENTDETAIL, CONTENTURL, CONTENTFINALURL, PROPERTY, USERPLAN, USERDETAIL, PLANBYID, PREPAIDCARD, ORDERLIST;
		}
	}

}
