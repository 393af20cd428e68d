/*
 * Keeps one shared login session. It posts the account credentials and device details to the
 * server's /api/Authorize endpoint, stores the returned user id, token and server URL, and
 * persists them to SharedPreferences through save and load. The asynchronous reply handler turns
 * the server's Result code into an AuthResult and passes it to every registered state listener. A
 * -2 reply on a login with no explicit server repeats the login against the TargetUrl in the
 * reply. Renewals (firstLogin false) set loggingIn and notify login-start listeners first, and
 * while one is pending, further renewals return at once.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.AppConfig;
import com.beltatra.util.InstallationId;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.HashUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 授权器
 *
 */
public final class Authorizer implements StateStore {	
	
	
	/**
	 * Constants for the server's Result codes; the login handler also produces NETWORK_ERROR and
	 * SERVER_ERROR locally when no usable reply arrives.
	 */
	public enum AuthResult {
		NETWORK_ERROR(-101), //网络错误
		SERVER_ERROR(-100), //服务器错误
		SERVER_EXPIRED(-5), //服务器已过期
		SESSION_ALREADY_EXISTS(-3), //已经在別处登录，需要立即退出登录
		DISABLED(-1), //账号禁用，拒绝登录
		VALID_FAIL(0), //不合法(账号不存在，或密码错误)
		VALID_SUCCESS(1) //通过
		;
		AuthResult(int value) {
			this.value = value;
		}
		private int value;
		public final int value() {
			return value;
		}
		
		/**
		 * Maps a server code to its constant, and any code not listed falls back to VALID_FAIL;
		 * for example, a -2 reply on a login that already named its server reports VALID_FAIL.
		 */
		public static AuthResult valueOf(int code) {
			switch (code) {
			case -101:
				return NETWORK_ERROR;
			case -100:
				return SERVER_ERROR;
			case -5:
				return SERVER_EXPIRED;
			case -3:
				return SESSION_ALREADY_EXISTS;
			case -1:
				return DISABLED;			
			case 0:
				return VALID_FAIL;
			case 1:
				return VALID_SUCCESS;
			default:
				break;
			}
			return VALID_FAIL;			
		}
	}

	
	private static final String STATE_DEBUG_SERVER = "Authorize_DebugServer";
	private static final String STATE_DEBUG_MODE = "Authorize_DebugMode";
	private static final String STATE_UID = "Authorize_UID";
	private static final String STATE_TOKEN_ID = "Authorize_TokenID";
	private static final String STATE_TOKEN_KEY = "Authorize_TokenKey";
	private static final String STATE_SERVER_URL = "Authorize_ServerURL";

	private static final String STATE_ADDRESS_MAPPING = "Authorize_addressMapping";
	/**
	 * Created eagerly when the class loads; every field keeps its default until load or a
	 * successful login fills it.
	 */
	private static Authorizer instance = new Authorizer();
	
	public interface AuthStateListener {
		void onAuthStateChanged(AuthResult result);
	}
	
	public interface LoginStartListener {
		void onLoginStart();
	}
	
	private Authorizer() {
		
	}

	public static Authorizer getInstance() {
		return instance;
	}
	
	/**
	 * Created on the first login and reused for every later one, so cancelRequests reaches every
	 * request this class has sent.
	 */
	private AsyncHttpClient httpClient = null;
	public List<AuthStateListener> stateListeners = new ArrayList<AuthStateListener>();
	public List<LoginStartListener> loginStartListeners = new ArrayList<LoginStartListener>();

	/**
	 * Set only by renewals, and cleared as soon as either response callback runs.
	 */
	private boolean loggingIn = false;
		
	public long userId;
	public long tokenKey;
	public String tokenId;	
	public boolean firstLogin;
	
	public String serverUrl;	
	public boolean debugMode;
	public String debugServer;		
	
	/**
	 * Parsed form of addressMapping, built lazily by applyAddressMapping; a successful login
	 * resets it to null so the next call parses the new text.
	 */
	private JSONArray replaceMappings = null;
	/**
	 * JSON array text of objects with src and dst; an empty string or "[]" means no rewriting.
	 */
	public String addressMapping = "";
	private String getEncodedAddressMapping() {
		return HashUtils.md5(addressMapping);
	}
	
	/**
	 * Applies every src-to-dst pair in array order, and each String.replace hits all occurrences,
	 * so later pairs see the output of earlier ones; with [{"src":"old","dst":"new"}], "old/api"
	 * becomes "new/api".
	 */
	public final String applyAddressMapping(String originUrl) {
		// Text of two characters or fewer, such as "" or "[]", cannot hold a mapping, so the URL
		// comes back unchanged without parsing.
		if (addressMapping.length()<=2)
			return originUrl;
		if (replaceMappings==null) {
			try {
				replaceMappings = JSONArray.parseArray(addressMapping);
			} catch (Exception e) {
				// Unparsable text leaves the cache empty, so the URL passes through unchanged and
				// parsing is tried again on the next call.
				replaceMappings = null;
			}			
		}
		if (replaceMappings==null) {
			return originUrl;
		}
		String newUrl = originUrl;
		for (int i=0;i<replaceMappings.size();i++) {
			JSONObject obj = replaceMappings.getJSONObject(i);
			newUrl = newUrl.replace(obj.getString("src"), obj.getString("dst"));
		}
		return newUrl;
	}
	
	private void clearFirstLogin() {
		firstLogin = false;
	}
	private boolean isFirstLogin() {
		return firstLogin;
	}
	
	private String getDebugServer() {
		return debugServer;
	}
	
	private void setDebugServer(String url) {
		debugServer = url;
	}
	
	private boolean isDebugMode() {
		return debugMode;
	}
	
	private void setDebugMode(boolean mode) {
		debugMode = mode;
	}
	
	private long getUid() {
		return userId;
	}
	
	private long getTokenKey() {
		return tokenKey;
	}	
	
	private String getTokenId() {
		return tokenId;
	}
	
	
	
	private String getServerUrl() {
		return serverUrl;
	}
	
	/**
	 * Listeners are kept without duplicates, and the remove methods ignore null.
	 */
	private void addStateListener(AuthStateListener listener) {
		if (!stateListeners.contains(listener)) {
			stateListeners.add(listener);
		}
	}
	
	private void removeStateListener(AuthStateListener listener) {
		if (listener != null && stateListeners.contains(listener)) {
			stateListeners.remove(listener);
		}
	}
	
	private void addLoginStartListener(LoginStartListener listener) {
		if (!loginStartListeners.contains(listener)) {
			loginStartListeners.add(listener);
		}
	}
	
	private void removeLoginStartListener(LoginStartListener listener) {
		if (listener != null && loginStartListeners.contains(listener)) {
			loginStartListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are called in registration order.
	 */
	private void notifyState(AuthResult result) {
		for(AuthStateListener listener : stateListeners) {						
			listener.onAuthStateChanged(result);
		}
	}
	
	private void notifyLoginStart() {
		for(LoginStartListener listener : loginStartListeners) {						
			listener.onLoginStart();
		}
	}
	
	/**
	 * Passes no explicit server, so the target comes from the debug server or the configured login
	 * server.
	 */
	public final void login(Context context, String accountId, String password, boolean firstLogin) {
		loginWithServer(context, null, accountId, password, firstLogin);		
	}

	public String accountId = "";
	private String getAccountId() {
		return accountId;
	}
	
	public String password = "";
	private String getPassword() {
		return password;
	}	
	
	
	String server = "";
	private String getServer() {
		return server;
	}
	
	private void loginWithServer(final Context context, final String server, 
			final String accountId, final String password, final boolean firstLogin) {
		
		this.firstLogin = firstLogin;
		
		// Only renewals are de-duplicated; a first login neither checks nor sets loggingIn.
		if (!this.firstLogin) {
			if (this.loggingIn) {
				return;
			}
			this.loggingIn = true;	
			for(LoginStartListener listener : this.loginStartListeners) {						
				listener.onLoginStart();
			}
		}
		
		// A first login clears the online-user and team caches before the request is sent.
		if (firstLogin) {
			OnlineUserManager.getInstance();
			OnlineUserManager.clearCaches();
			TeamManager.getInstance();
			TeamManager.clearCache();
		}
		//远程登录
		new StringBuilder("Login ").append(server).append(" ").append(accountId).append(" ").append(password)
				.append(" firstLogin:").append(firstLogin);
		DebugLog.d();

		String versionName = "";
		String bundle = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			bundle = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}			
		
		// Precedence: an explicit server, which only the -2 redirect supplies, then debugServer
		// when debugMode is on, then the login server from AppConfig.
		String targetServer = (server!=null?server:(debugMode?debugServer:AppConfig.getLoginServerUrl(context)));
		String targetUrl = targetServer +"/api/Authorize";

		this.accountId = accountId;
		this.password = password;
		final String serverBase = targetServer;

		RequestParams params = new RequestParams();
		params.add("ID", accountId);
		params.add("Password", password);				
		params.add("ClientType", "1");
		params.add("GUID", InstallationId.getInstallationId(context));
		params.add("Version", versionName);
		// The device string is the model followed by ",SDK=" and the API level.
		params.add("device", android.os.Build.MODEL + ",SDK=" + android.os.Build.VERSION.SDK_INT);
		params.add("bundle", bundle);
		params.add("server", targetServer);
		this.server = targetServer;
		// Renew=1 is sent only for renewals.
		if (!this.firstLogin) {
			params.add("Renew", "1");
		}
		
		
		if (httpClient == null) {
			httpClient = ApiHelper.createClient(context);
		}	

		
		httpClient.post(targetUrl, params, new TextHttpResponseHandler() {
			@Override
			public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {	
				// loggingIn is cleared before notifying, so a listener can start a renewal
				// straight away.
				loggingIn = false;
				DebugLog.d();
				
				// HTTP statuses of 400 and above count as server errors; anything lower, such as
				// 0, counts as a network error.
				notifyState(statusCode>=400?AuthResult.SERVER_ERROR:AuthResult.NETWORK_ERROR);				
			}

			@Override
			public final void onSuccess(int statusCode, Header[] headers, String responseString) {				
				loggingIn = false;
				// A non-200 status, a null body, a body that parses to null or a JSONException all
				// end in SERVER_ERROR.
				if (statusCode == 200 && responseString != null) {
					DebugLog.d();
					try {
						JSONObject obj = JSON.parseObject(responseString);												
						if (obj == null) {							
							notifyState(AuthResult.SERVER_ERROR);
							return;
						}						
						// fastjson's getIntValue reads a missing Result as 0, which reports
						// VALID_FAIL.
						final int code = obj.getIntValue("Result");																
						if (code == 1) { //成功
							userId = obj.getLong("UID");
							tokenId = obj.getString("TokenID");
							tokenKey = obj.getLong("TokenKey");
							//如果有编码过的地址列表
							addressMapping = obj.getJSONArray("ReplaceAddressMapping")!=null?(obj.getJSONArray("ReplaceAddressMapping").toJSONString()):"[]";
							//重置缓存，下次使用时重新解析
							replaceMappings = null;
							// The new mapping is applied to ServerUrl straight away; a reply
							// without ReplaceAddressMapping stores "[]", which leaves the URL
							// unchanged.
							serverUrl = applyAddressMapping(obj.getString("ServerUrl"));
							notifyState(AuthResult.valueOf(code));
							return;
						}

						// The retry against TargetUrl passes a non-null server, so a second -2
						// falls through to VALID_FAIL instead of looping. For a renewal, loggingIn
						// was already cleared, so the retry sets it again and notifies login-start
						// listeners a second time.
						if (code == -2 && server == null) { //不对的服务器							
							loginWithServer(context, obj.getString("TargetUrl"), accountId, password, firstLogin);
							return;
						}

						if (code == -3) {
							notifyState(AuthResult.SESSION_ALREADY_EXISTS);
							return;								
						}						
						notifyState(AuthResult.valueOf(code));						
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				notifyState(AuthResult.SERVER_ERROR);	
			}
		});
	}


	/**
	 * Has no effect before the first login creates the client; true lets in-flight requests be
	 * interrupted.
	 */
	public final void cancelRequests() {
		if (httpClient!=null) {
			httpClient.cancelAllRequests(true);
		}
	}
	
	
	/**
	 * Writes every session field in one commit, which blocks until written, and always returns
	 * true.
	 */
	@Override 	
	public final boolean save(SharedPreferences pref, Context context) {
		SharedPreferences.Editor editor = pref.edit();       
		editor.putLong(STATE_UID, userId);	
		editor.putString(STATE_TOKEN_ID, tokenId);
		editor.putLong(STATE_TOKEN_KEY, tokenKey);
		editor.putString(STATE_SERVER_URL, serverUrl);
		editor.putBoolean(STATE_DEBUG_MODE, debugMode);
		editor.putString(STATE_DEBUG_SERVER, debugServer);
		editor.putString(STATE_ADDRESS_MAPPING, addressMapping);
		editor.commit();
		return true;
	}
	
	/**
	 * Returns false only if reading the user, token or server URL fields throws; fields read
	 * before the failure keep their new values and the rest keep their old ones.
	 */
	@Override
	public final boolean load(SharedPreferences pref, Context context) {
		try {
			userId = pref.getLong(STATE_UID, 0);
			tokenId = pref.getString(STATE_TOKEN_ID, "");
			tokenKey = pref.getLong(STATE_TOKEN_KEY, (long)0);			
			serverUrl = applyAddressMapping(pref.getString(STATE_SERVER_URL, ""));
			
            // Debug settings have their own guard: if reading them fails, debugMode and
            // debugServer keep their current values and loading carries on.
            try {
    			debugMode = pref.getBoolean(STATE_DEBUG_MODE, false);
    			debugServer = pref.getString(STATE_DEBUG_SERVER, "");	
            } catch (Exception e) {
            }

			addressMapping = pref.getString(STATE_ADDRESS_MAPPING, "");
			
			return true;
		} catch (Exception e) {
			DebugLog.event(context, "Authorize loadState", e.toString());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Always reports ready, with no preparation needed before load.
	 */
	@Override
	public final boolean isReady(SharedPreferences pref, Context context) {
		
		return true;		
	}

}
