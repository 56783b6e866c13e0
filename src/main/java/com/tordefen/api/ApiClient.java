/*
 * Sends every API call as a form POST to Base's API URL, adds the cached auth token, and turns
 * each text response into a map for an ApiResponseHandler. One shared instance holds the token (in
 * memory and in the "api" SharedPreferences file), a flag that is up while a get_token call is in
 * flight, and a queue of ApiRequest objects waiting for that call. Calls made while the token is
 * missing or being fetched are queued. requestToken, through auth, saves the new token, and
 * onTokenUpdate then replays or fails the queue. A 401 answer triggers a token refresh from the
 * stored email and Keystore-encrypted password, or a social login, followed by at most one retry.
 */
package com.tordefen.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.database.SettingsDatabaseAdapter;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.application.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton, so the token, flag and queue below are shared by every caller.
 */
public class ApiClient
{
	/**
	 * Values for the type argument of post. TYPE_SYNC sends through syncClient on the calling
	 * thread and TYPE_ASYNC through asyncClient; any other value is reported and nothing is sent.
	 */
	private static final int TYPE_SYNC = 1;
	private static final int TYPE_ASYNC = 2;
	
	private static ApiClient instance = null;
	
	/**
	 * True from the moment a get_token post starts until onTokenUpdate runs. While it is set,
	 * every other post goes to pendingRequests instead of the network.
	 */
	private boolean requestingToken = false;
	private AsyncHttpClient asyncClient;
	private SyncHttpClient syncClient;
	/**
	 * In-memory token. Empty means none is loaded yet, and getToken then checks the preferences
	 * again.
	 */
	private String token;
	
	private static final String SHARED_REFERENCE_API = "api";
	private static final String REFERENCE_KEY_TOKEN = "token";
	private static final String KEY_STORE = "AndroidKeyStore";
	private static final String KEY_ALIAS_PASSWORD = "password";
	
	/**
	 * Requests waiting for a token, in arrival order. onTokenUpdate either posts them all or fails
	 * them all, then empties the list.
	 */
	private ArrayList<ApiRequest> pendingRequests = new ArrayList<ApiRequest>();

	protected ApiClient()
	{
		// The arguments are the library's fixNoHttpResponseException flag, the HTTP port and the
		// HTTPS port.
		asyncClient = new AsyncHttpClient(false, 80, 443);
		syncClient = new SyncHttpClient(false, 80, 443);
		token = "";
		
		// Relaxes StrictMode for the constructing thread, so synchronous posts on that thread are
		// not stopped by the network-on-main-thread check.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		syncClient.addHeader("Accept", "text/html");
		syncClient.setConnectTimeout(4000);
		// No automatic retries. The only retry is the single one that handleStatusCode does after
		// a 401.
		syncClient.setMaxRetriesAndTimeout(0, 15000);
		syncClient.setResponseTimeout(15000);
		
		asyncClient.addHeader("Accept", "text/html");
		asyncClient.setConnectTimeout(4000);
		asyncClient.setMaxRetriesAndTimeout(0, 15000);
		asyncClient.setResponseTimeout(15000);
		
		// getInstance assigns instance only after this constructor returns, so on that first
		// construction this block is skipped. The token is then fetched later by
		// getToken(ApiRequest).
		if(this.getToken().isEmpty() && instance != null)
		{
			final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
			final ApiResponseHandler handlerToken = new ApiResponseHandler();
			
			// Social accounts get a token without credentials and then log in through the
			// connections module with the stored service gid and user id. Email accounts reuse the
			// stored email and the decrypted password.
			if(settings.getByGid("auth_type").equals("social"))
			{
				this.requestToken("", "", new ApiResponseHandler() {
					@Override 
					public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
					{
						handlerToken.onSuccess(response, messages, errors);
						
						String serviceGid = settings.getByGid("social_service_gid");
						String userId = settings.getByGid("social_user_id");
						
						ApiClient.this.loginBySocial(serviceGid, userId);
						
						super.onSuccess(response, messages, errors);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response)
					{
						handlerToken.onSuccess(statusCode, headers, response);
						super.onSuccess(statusCode, headers, response);
					}
				});
			}
			else
			{
				this.requestToken(settings.getByGid("email"), decryptPassword(settings.getByGid("password")), handlerToken);
			}
		}
	}
	
	/**
	 * Calls out only when both ids are non-empty and the users_connections module is active. It
	 * invokes the static login(String, String) with a null target. Every reflection failure,
	 * including an exception thrown inside login, is reported through Base.reportCrash and not
	 * rethrown.
	 */
	private void loginBySocial(String serviceGid, String userId)
	{
		if(serviceGid.isEmpty() || userId.isEmpty())
		{
			return;
		}
		
		if(!Arrays.asList(Base.getActiveModules()).contains("users_connections"))
		{
			return;
		}
		
		// The connections module is optional, so it is reached by reflection
		try
		{
			Class<?> ClassUsers = Class.forName("com.tordefen.datingpro.modules.users_connections.models.UsersConnections");
			Method method = ClassUsers.getDeclaredMethod("login", new Class[] {String.class, String.class});
			method.invoke(null, serviceGid, userId);
		}
		catch(ClassNotFoundException e)
		{
			Base.reportCrash(e);
		}
		catch(NoSuchMethodException e)
		{
			Base.reportCrash(e);
		}
		catch(IllegalAccessException e)
		{
			Base.reportCrash(e);
		}
		catch(InvocationTargetException e)
		{
			Base.reportCrash(e);
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one client.
	 */
	public static synchronized ApiClient getInstance()
	{
		if (instance == null)
		{
			instance = new ApiClient();
		}
		
		return instance;
	}
	
	/**
	 * Same singleton as getInstance(); the context is not used.
	 */
	public static ApiClient getInstance(Context context)
	{
		return getInstance();
	}
	
	/**
	 * Nested JSON objects arrive as Gson LinkedTreeMap values, which checkPermissions and
	 * requestToken test for. A null, empty or unparsable body, or one Gson reads as null, is
	 * reported and yields an empty map, so callers never get null. An "error" array is rewritten
	 * as a map keyed by each entry's index (0 for the first), converted with Utils.toString.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> parseJSON(String json, String request)
	{
		if(json == null || json.isEmpty())
		{
			Base.reportCrash("Request " + request + " is empty response");
			return new HashMap<String, Object>();
		}
		else
		{
			Map<String, Object> responseMap = new HashMap<String, Object>();
			
			final Type type = new TypeToken<TreeMap<String, Object>>(){}.getType();
			
			try {
				responseMap = new Gson().fromJson(json, type);
				
				if(responseMap.containsKey("error") && responseMap.get("error") instanceof ArrayList)
				{
					Map<String, Object> errors = new HashMap<String, Object>();
					int index = 0;
					
					for(Object error : (ArrayList<Object>)responseMap.get("error"))
					{
						errors.put(Utils.toString(Integer.valueOf(index)), error);
						index++;
					}
					
					responseMap.put("error", errors);
				}
			}
			catch(IllegalStateException e)
			{
				Base.reportCrash("Request " + request + " failed. Response: " + json, e);
				return new HashMap<String, Object>();
			}
			catch(Exception e)
			{
				Base.reportCrash(request + " failed. Result: " + json, e);
				return new HashMap<String, Object>();
			}
			
			return responseMap;
		}
	}
	
	/**
	 * requestToken calls this after every get_token answer, success or failure, once the new token
	 * or "" is saved. The flag is cleared first so that the replayed posts below go to the network
	 * and not back into the queue.
	 */
	private void onTokenUpdate()
	{
		requestingToken = false;
		
		if(pendingRequests.size() > 0)
		{
			if(!token.isEmpty())
			{
				// Each replay is asynchronous with repeat false and puts the fresh token into the
				// request's existing params.
				for(ApiRequest request : pendingRequests)
				{
					this.post(request);
				}
			}
			else
			{
				// Without a token the waiting requests fail as a failed request would. A request
				// that a handler posts meanwhile waits for the next token.
				ArrayList<ApiRequest> requests = new ArrayList<ApiRequest>(pendingRequests);
				pendingRequests.clear();
				
				for(ApiRequest request : requests)
				{
					Map<String, Object> result = new HashMap<String, Object>();
					
					// Every message is put under the same "error" key, so the map keeps only the
					// last one from Base.getApiError().
					for(String errorMessage : Base.getApiError())
					{
						result.put("error", errorMessage);
					}
					
					request.handler.onFailure(result);
					request.handler.onFinish();
				}
				
				return;
			}
			
			// Cleared only after the loop. The replayed posts add nothing to this list, because
			// the flag is already false and the token is non-empty.
			pendingRequests.clear();
		}
	}
	
	/**
	 * Duplicates are found with ApiRequest's inherited equals, which compares identity, so only
	 * the very same object is skipped. The 401 path always queues a new ApiRequest.
	 */
	private void addPendingRequest(ApiRequest request)
	{
		if(!pendingRequests.contains(request))
		{
			pendingRequests.add(request);
		}
	}
	
	private void clearPendingRequest(ApiRequest request)
	{
		pendingRequests.clear();
	}
	
	/**
	 * Default form: asynchronous and not a retry.
	 */
	public void post(final String action, final RequestParams params, final ApiResponseHandler handler)
	{
		this.post(action, params, handler, ApiClient.TYPE_ASYNC, false);
	}
	
	/**
	 * repeat marks a retry after a 401; handleStatusCode never retries a request that was posted
	 * with repeat true.
	 */
	public void post(final String action, final RequestParams params, final ApiResponseHandler handler, int type, final boolean repeat)
	{
		this.post(new ApiRequest(action, params, handler), type, repeat);
	}
	
	protected void post(final ApiRequest request)
	{
		this.post(request, ApiClient.TYPE_ASYNC, false);
	}
	
	/**
	 * Central send path. Without connectivity it opens ConnectActivity and returns without calling
	 * any handler method. get_token goes straight out and raises the flag. Other actions are
	 * queued while the flag is up; otherwise they get the token as the "token" param.
	 */
	protected void post(final ApiRequest request, int type, final boolean repeat)
	{
		final String action = request.url;
		final RequestParams params = request.params;
		final ApiResponseHandler handler = request.handler;
		
		if(!Utils.isConnectedToInternet())
		{
			Base.getInstance().startBaseActivity("ConnectActivity");
			return;
		}
		
		if("get_token".equals(action))
		{
			requestingToken = true;
		}
		else if(requestingToken)
		{
			this.addPendingRequest(request);
			return;
		}
		else
		{
			// When no token is stored, getToken(request) has already queued this request and
			// started a token call, so returning here leaves the send to onTokenUpdate.
			String token = getToken(request);
			
			if(token.isEmpty())
			{
				Base.reportCrash("Can't get token");
				return;
			}
			
			// Writes into the caller's RequestParams, so a replayed or retried request carries the
			// current token under the same key.
			params.put(ApiClient.REFERENCE_KEY_TOKEN, this.getToken());
		}
	
		// Snapshot of the token this request was sent with. On a 401, handleStatusCode compares it
		// with the current token to tell a stale token (just retry) from a rejected current one
		// (refresh first).
		final String token = this.getToken();
		final TextHttpResponseHandler asyncHandler = new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response)
			{
				Map<String, Object> result = parseJSON(response, action);
				
				// On access_denied the handler gets onFailure with an empty map. The text that
				// checkPermissions just stored in LanguagePages is added to Messages, and the
				// payments screen opens with group selection.
				if(checkPermissions(result))
				{
					// Handlers receive the parsed map first, then the raw body.
					handler.onSuccess(result);
					handler.onSuccess(statusCode, headers, response);
				}
				else
				{
					handler.onFailure(new HashMap<String, Object>());
					
					String message = Html.fromHtml(LanguagePages.getInstance().get("access_denied", Base.getInstance().getApplicationContext().getString(R.string.access_denied))).toString();
					
					Messages.getInstance().add(message);
					
					Bundle arguments = new Bundle();
					arguments.putBoolean("select_group", true);
					
					Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", arguments);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, final Throwable error)
			{
				// A connect timeout while the device still reports a connection opens
				// ConnectActivity; the handler still gets onFailure below.
				if((error.getCause() instanceof ConnectTimeoutException) && Utils.isConnectedToInternet())
				{
					Base.getInstance().startBaseActivity("ConnectActivity");
				}
				
				// Status handling runs before the handler's onFailure, so any 401 refresh or retry
				// is already under way when the caller sees the failure.
				handleStatusCode(statusCode, action, params, token, handler, repeat);
				
				Map<String, Object> result = new HashMap<String, Object>();
				
				for(String error_message : Base.getApiError())
				{
					result.put("error", error_message);
				}
				
				handler.onFailure(result);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String body, final Throwable error)
			{
				Map<String, Object> result = new HashMap<String, Object>();
				
				handleStatusCode(statusCode, action, params, token, handler, repeat);
				
				// Substitutes the text "null" so that the crash report shows an explicit marker
				// for a missing body.
				if(body == null || body.isEmpty())
				{
					body = "null";
				}
				
				Base.reportCrash("Request " + action + " is failed. Response: " + body);
				
				for(String errorMessage : Base.getApiError())
				{
					result.put("error", errorMessage);
				}
				
				handler.onFailure(result);
			}
			
			@Override
			public void onFinish()
			{
				// The library calls this after success or failure, so the caller's onFinish
				// follows whichever path ran.
				handler.onFinish();
			}
		};
		
		try
		{
			if(ApiClient.TYPE_SYNC == type)
			{
				// Synchronous mode runs the callbacks on the calling thread once the request
				// completes, instead of posting them to a Looper.
				asyncHandler.setUseSynchronousMode(true);
				
				syncClient.post(Base.getInstance().getApiUrl() + action, params, asyncHandler);
			}
			else if(ApiClient.TYPE_ASYNC == type)
			{
				asyncHandler.setUseSynchronousMode(false);
				
				asyncClient.post(Base.getInstance().getApiUrl() + action, params, asyncHandler);
			}
			else
			{
				Base.reportCrash("Wrong request type");
			}
		}
		catch (Exception e) 
		{
			Base.reportCrash(e);
		}
	}
	
	/**
	 * Maps HTTP errors to screens: 403 opens login, 404 the error screen and 503 the connect
	 * screen; other codes except 401 do nothing here. On a 401 the request is queued if a token
	 * call is in flight, and retried once if the token changed after it was sent. Otherwise a
	 * fresh token call starts, then Base is re-initialised and the request is retried once. A
	 * request with repeat true is never retried, which limits each original request to one retry.
	 */
	private void handleStatusCode(int statusCode, final String url, final RequestParams params, final String requestedToken, final ApiResponseHandler handler, final boolean repeat)
	{
		if(statusCode == 403)
		{
			Log.e("DATINGAPI", "403: " + url);
			Base.getInstance().startModuleActivity("users", "LoginActivity");
		}
		else if(statusCode == 404)
		{
			Log.e("DATINGAPI", "404: " + url);
			Base.getInstance().startBaseActivity("ErrorActivity");
		}
		else if(statusCode == 503)
		{
			Log.e("DATINGAPI", "503: " + url);
			Base.getInstance().startBaseActivity("ConnectActivity");
		}
		else if(statusCode == 401)
		{
			Log.e("DATINGAPI", "401: " + url);
			
			if(requestingToken)
			{
				// Queued as a new ApiRequest whose params still hold the old token; post
				// overwrites that token when onTokenUpdate replays it.
				this.addPendingRequest(new ApiRequest(url, params, handler));
				return;
			}
			
			if(!requestedToken.equals(this.getToken()))
			{
				if(!repeat)
				{
					post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
				}
			}
			else
			{
				// Each success form re-initialises Base and then retries once, whether init
				// succeeds or fails. Each failure form passes the error to the original handler
				// twice: first raw, then as a parsed map.
				final ApiResponseHandler handlerToken = new ApiResponseHandler()
				{
					@Override
					public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
					{
						super.onSuccess(response, messages, errors);
						
						Base.getInstance().init(new MobileResponseHandler()
						{
							@Override
							public void onSuccess()
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}
							
							@Override
							public void onFailure(String[] errors)
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}
						});
					}
					
					@Override
					public void onSuccess(int statusCode, Header headers[], JSONObject json) 
					{
						super.onSuccess(statusCode, headers, json);
						
						Base.getInstance().init(new MobileResponseHandler()
						{
							@Override
							public void onSuccess()
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}

							@Override
							public void onFailure(String[] errors) 
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}
						});
					}
					
					@Override
					public void onSuccess(int statusCode, Header headers[], JSONArray json) 
					{
						super.onSuccess(statusCode, headers, json);
						
						Base.getInstance().init(new MobileResponseHandler()
						{
							@Override
							public void onSuccess()
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}

							@Override
							public void onFailure(String[] errors) 
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}
						});
					}
					
					@Override
					public void onSuccess(int statusCode, Header headers[], String response) 
					{
						super.onSuccess(statusCode, headers, response);
						
						Base.getInstance().init(new MobileResponseHandler()
						{
							@Override
							public void onSuccess()
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}

							@Override
							public void onFailure(String[] errors) 
							{
								if(!repeat)
								{
									post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
								}
							}
						});
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response)
					{
						super.onFailure(statusCode, headers, error, response);
						
						handler.onFailure(statusCode, headers, error, response);
						handler.onFailure(parseJSON(response.toString(), "api/get_token"));
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray response)
					{
						super.onFailure(statusCode, headers, error, response);
						
						handler.onFailure(statusCode, headers, error, response);
						handler.onFailure(parseJSON(response.toString(), "api/get_token"));
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String response, Throwable error)
					{
						super.onFailure(statusCode, headers, response, error);
						
						handler.onFailure(statusCode, headers, response, error);
						handler.onFailure(parseJSON(response, "api/get_token"));
					}
				};
				
				final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
				
				// Same credential choice as in the constructor's early login block.
				if(settings.getByGid("auth_type").equals("social"))
				{
					this.requestToken("", "", new ApiResponseHandler() {
						@Override 
						public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
						{
							handlerToken.onSuccess(response, messages, errors);
							
							String serviceGid = settings.getByGid("social_service_gid");
							String userId = settings.getByGid("social_user_id");
							
							ApiClient.this.loginBySocial(serviceGid, userId);
							
							super.onSuccess(response, messages, errors);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response)
						{
							handlerToken.onSuccess(statusCode, headers, response);
							super.onSuccess(statusCode, headers, response);
						}
					});
				}
				else
				{
					this.requestToken(settings.getByGid("email"), decryptPassword(settings.getByGid("password")), handlerToken);
				}
			}
		}
	}
	
	/**
	 * Lazily loads the token from the "api" preferences and returns "" when none is stored. An
	 * empty stored value leaves the field empty, so the next call reads the preferences again.
	 */
	public String getToken()
	{
		if(this.token.isEmpty())
		{
			SharedPreferences preferences = Base.getApplicationSharedPreferences(ApiClient.SHARED_REFERENCE_API, Context.MODE_PRIVATE);
			String token = preferences.getString(ApiClient.REFERENCE_KEY_TOKEN, "");
			
			if(!token.isEmpty())
			{
				this.token = token;
			}
		}
		
		return this.token;
	}
	
	/**
	 * Returns the current token. If it is empty, this also raises the flag, queues the request and
	 * starts a token call with the stored credentials, yet still returns the empty string;
	 * onTokenUpdate sends the queued request once that call finishes.
	 */
	private String getToken(final ApiRequest request)
	{
		String token = this.getToken();
		
		if(token.isEmpty())
		{
			this.requestingToken = true;
			this.addPendingRequest(request);
			
			// Adds nothing to the base behaviour, since requestToken already saves the token and
			// replays the queue.
			final ApiResponseHandler handlerToken = new ApiResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject json)
				{
					super.onSuccess(statusCode, headers, json);
				}
			};
			
			final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
			
			if(settings.getByGid("auth_type").equals("social"))
			{
				this.requestToken("", "", new ApiResponseHandler() {
					@Override 
					public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
					{
						handlerToken.onSuccess(response, messages, errors);
						
						String serviceGid = settings.getByGid("social_service_gid");
						String userId = settings.getByGid("social_user_id");
						
						ApiClient.this.loginBySocial(serviceGid, userId);
						
						super.onSuccess(response, messages, errors);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response)
					{
						handlerToken.onSuccess(statusCode, headers, response);
						super.onSuccess(statusCode, headers, response);
					}
				});
			}
			else
			{
				this.requestToken(settings.getByGid("email"), decryptPassword(settings.getByGid("password")), handlerToken);
			}
		}
		
		return token;
	}
	
	public void setToken(String token)
	{
		this.token = token;
	}
	
	/**
	 * Runs auth and, on any answer, saves the token first, then calls the caller's handler and
	 * then onTokenUpdate. The token is empty on failure or when the response lacks one. Saving
	 * first matters because the replayed posts read the token through getToken.
	 */
	public void requestToken(final String email, final String password, final ApiResponseHandler handler)
	{
		this.auth(email, password, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
			{
				String token = "";
				
				// Gson delivers the nested "data" object as a LinkedTreeMap. Any other shape
				// leaves the token empty, which is reported and still saved.
				if(response.containsKey("data") && response.get("data") instanceof LinkedTreeMap)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> data = (Map<String, Object>)response.get("data");
					
					if(data != null && data.containsKey(ApiClient.REFERENCE_KEY_TOKEN))
					{
						token = Utils.toString(data.get(ApiClient.REFERENCE_KEY_TOKEN));
					}
				}
				
				if(token.isEmpty())
				{
					Base.reportCrash("Can not fetch api token from response. Response: " + response.toString());
				}
				
				ApiClient.this.saveToken(token);
				
				handler.onSuccess(response, messages, errors);
				
				super.onSuccess(response, messages, errors);
				ApiClient.this.onTokenUpdate();
			}
			
			@Override
			public void onSuccess(int statusCode, Header headers[], JSONObject json)
			{
				String token = "";
				
				try
				{
					// A missing "data" or "token" throws JSONException, and the empty token is
					// then saved as in the map path.
					JSONObject data = json.getJSONObject("data");
					token = data.getString(ApiClient.REFERENCE_KEY_TOKEN);
				}
				catch (JSONException e)
				{
					Base.reportCrash(e);
				}
				
				ApiClient.this.saveToken(token);
				
				handler.onSuccess(statusCode, headers, json);
				
				super.onSuccess(statusCode, headers, json);
				ApiClient.this.onTokenUpdate();
			}
			
			@Override
			public void onFailure(int statusCode, Header headers[], Throwable error, JSONObject res)
			{
				handler.onFailure(statusCode, headers, error, res);
				
				super.onFailure(statusCode, headers, error, res);
				// A failed token call clears the stored token, so onTokenUpdate fails every queued
				// request.
				ApiClient.this.saveToken("");
				ApiClient.this.onTokenUpdate();
			}
			
			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
			{
				handler.onFailure(response, messages, errors);
				
				super.onFailure(response, messages, errors);
				ApiClient.this.saveToken("");
				ApiClient.this.onTokenUpdate();
			}
		});
	}
	
	/**
	 * Clears every key in the "api" preferences before writing, so the file holds only the token.
	 * apply writes in the background, while the in-memory field changes at once and is what
	 * getToken returns first.
	 */
	private void saveToken(String token)
	{
		SharedPreferences preferences = Base.getApplicationSharedPreferences(ApiClient.SHARED_REFERENCE_API, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.putString(ApiClient.REFERENCE_KEY_TOKEN, token);
		editor.apply();
		
		this.setToken(token);
	}
	
	/**
	 * Stores the login after a successful get_token. Empty values return early, so the
	 * saveAuth("", "") calls in auth's failure paths change nothing. On a store, auth_type becomes
	 * email and the password is kept only in encrypted form.
	 */
	private void saveAuth(String email, String password)
	{	
		if(email.isEmpty() || password.isEmpty())
		{
			return;
		}
		
		SettingsDatabaseAdapter database = new SettingsDatabaseAdapter();
		
		if(!database.getByGid("auth_type").isEmpty())
		{
			database.update("auth_type", "email");
		}
		else
		{
			database.insert("auth_type", "email");
		}
		
		if(!database.getByGid("email").isEmpty())
		{
			database.update("email", email);
		}
		else
		{
			database.insert("email", email);
		}
		
		if(!database.getByGid("password").isEmpty())
		{
			database.update("password", encryptPassword(password));
		}
		else
		{
			database.insert("password", encryptPassword(password));
		}
	}
	
	/**
	 * The stored password is encrypted with an AES key that the Android Keystore holds (Android 6.0
	 * and newer; older versions store none). An empty password stays empty.
	 */
	public static String encryptPassword(String password)
	{
		if(password.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return "";
		}
		
		try
		{
			KeyStore keyStore = KeyStore.getInstance(ApiClient.KEY_STORE);
			keyStore.load(null);
			
			// The AES key is generated once under this alias and reused on later calls.
			if(!keyStore.containsAlias(ApiClient.KEY_ALIAS_PASSWORD))
			{
				KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ApiClient.KEY_STORE);
				generator.init(new KeyGenParameterSpec.Builder(ApiClient.KEY_ALIAS_PASSWORD, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
						.build());
				generator.generateKey();
			}
			
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is passed, so the Keystore cipher picks a fresh random one on each call; getIV
			// reads it back below.
			cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(ApiClient.KEY_ALIAS_PASSWORD, null));
			
			// Stored form is base64(IV) ":" base64(ciphertext with GCM tag). Base64 never contains
			// a colon, so decryptPassword can split on it.
			return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch(Exception e)
		{
			// Any Keystore or cipher error yields "", which auth then treats as no credentials.
			Base.reportCrash(e);
			return "";
		}
	}
	
	/**
	 * Reverses encryptPassword with the same Keystore key and expects a 128-bit GCM tag. Empty
	 * input, Android before 6.0, a value without the colon, or an altered value all give "". An
	 * empty password makes auth send no credentials.
	 */
	private static String decryptPassword(String stored)
	{
		if(stored.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return "";
		}
		
		try
		{
			KeyStore keyStore = KeyStore.getInstance(ApiClient.KEY_STORE);
			keyStore.load(null);
			Key key = keyStore.getKey(ApiClient.KEY_ALIAS_PASSWORD, null);
			String[] parts = stored.split(":");
			
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
			
			return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
		}
		catch(Exception e)
		{
			Base.reportCrash(e);
			return "";
		}
	}
	
	/**
	 * Sends email and password only when both are non-empty; otherwise get_token goes out without
	 * credentials, as in the social flow or after a failed decryption. On success the credentials
	 * are stored through saveAuth before the caller's handler runs.
	 */
	public void auth(final String email, final String password, final ApiResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		
		if(!email.isEmpty() && !password.isEmpty())
		{
			params.add("email", email);
			params.add("password", password);
		}
		
		post(new ApiRequest("get_token", params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
			{
				saveAuth(email, password);
				
				handler.onSuccess(response, messages, errors);
				
				super.onSuccess(response, messages, errors);
			}
			
			@Override
			public void onSuccess(int statusCode, Header headers[], JSONObject json)
			{
				saveAuth(email, password);
				
				handler.onSuccess(statusCode, headers, json);
				
				super.onSuccess(statusCode, headers, json);
			}
			
			@Override
			public void onFailure(int statusCode, Header headers[], Throwable error, JSONObject res)
			{
				saveAuth("", "");
				
				handler.onFailure(statusCode, headers, error, res);
				
				super.onFailure(statusCode, headers, error, res);
			}
			
			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> errors)
			{
				saveAuth("", "");
				
				handler.onFailure(response, messages, errors);
				
				super.onFailure(response, messages, errors);
			}
		}), ApiClient.TYPE_ASYNC, false);
	}
	
	/**
	 * gid is the only param set here; post adds the token.
	 */
	public void getProperty(final String gid, final ApiResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		params.put("gid", gid);
		
		post(new ApiRequest("properties/get_property", params, handler));
	}
	
	/**
	 * On success the caller receives only the inner "data" value, and a response without it is
	 * passed whole to onFailure. super.onSuccess runs after either path.
	 */
	public void getPaymentSystem(final String systemGid, final ApiResponseHandler handler) 
	{
		RequestParams params = new RequestParams();
		params.put("system_gid", systemGid);
		
		post(new ApiRequest("payments/get_system", params, new ApiResponseHandler() {
			@Override
			public void onSuccess(Map<String, Object> response)
			{
				if(response.containsKey("data"))
				{
					handler.onSuccess((Map<String, Object>)response.get("data"));
				}
				else
				{
					handler.onFailure(response);
				}
				
				super.onSuccess(response);
			}
		}));
	}
	
	/**
	 * No params of its own; post still adds the token.
	 */
	public void getCurrencies(final ApiResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		
		post(new ApiRequest("payments/get_currencies", params, handler), ApiClient.TYPE_ASYNC, false);
	}
	
	/**
	 * Logs out locally: auth_type goes back to email, the stored email, password and social ids
	 * are blanked, and the token is cleared. The next request therefore triggers a get_token
	 * without credentials.
	 */
	public static void resetLogins()
	{
		SettingsDatabaseAdapter database = new SettingsDatabaseAdapter();
		
		if(!database.getByGid("auth_type").isEmpty())
		{
			database.update("auth_type", "email");
		}
		else
		{
			database.insert("auth_type", "email");
		}
		
		if(!database.getByGid("email").isEmpty())
		{
			database.update("email", "");
		}
		else
		{
			database.insert("email", "");
		}
		
		if(!database.getByGid("password").isEmpty())
		{
			database.update("password", "");
		}
		else
		{
			database.insert("password", "");
		}
		
		if(!database.getByGid("social_service_gid").isEmpty())
		{
			database.update("social_service_gid", "");
		}
		else
		{
			database.insert("social_service_gid", "");
		}
		
		if(!database.getByGid("social_user_id").isEmpty())
		{
			database.update("social_user_id", "");
		}
		else
		{
			database.insert("social_user_id", "");
		}
		
		ApiClient.getInstance().saveToken("");
	}
	
	/**
	 * Returns false only when the response has an "info" object that contains access_denied. That
	 * text is saved into LanguagePages under the same key, and post's success path shows it.
	 */
	public boolean checkPermissions(Map<String, Object> response)
	{
		if(response.containsKey("info") && response.get("info") instanceof LinkedTreeMap)
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> info = (Map<String, Object>)response.get("info");
			
			if(info.containsKey("access_denied"))
			{
				LanguagePages.getInstance().set("access_denied", Utils.toString(info.get("access_denied")));
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}
