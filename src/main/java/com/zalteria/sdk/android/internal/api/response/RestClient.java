/*
 * Builds and sends the SDK's JSON requests to its REST backend. configure must run first: it
 * derives a shared base URL, host and basic-auth credentials from a customer host name and a mode
 * flag, and every request URL is built from those static fields. login posts user and device data,
 * turns the response's voip and im sections into SIP and IM account configs, and stores them along
 * with the user token in SdkSettings. The other static methods read that stored token back as the
 * "auth" object. Instance methods use versioned paths under the host for calls, missed calls,
 * address-book sync and signup lookups.
 */
package com.zalteria.sdk.android.internal.api.response;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.api.HttpClient.HttpResponse;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.alert.sender.MissedCallNotifier;
import com.zalteria.sdk.android.internal.a.sip.AccountConfig;
import com.zalteria.sdk.android.internal.a.sip.AccountInfo;
import com.zalteria.sdk.android.internal.a.sip.SipConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AppInfo, which supplies appName, appVersion, packageName, platformName and loadAppInfo
 * used below.
 */
public class RestClient extends AppInfo {

	private static final String TAG = RestClient.class.getSimpleName();
	/**
	 * Kept only so the constructor can hand it to ApiClient; no request method here reads it.
	 */
	private Context context;
	/**
	 * baseUrl, credentials and host are static, so one configure call sets them for every instance
	 * and every static request method.
	 */
	protected static String baseUrl = "";
	/**
	 * Holds "username:password" as joined by configure and is passed to most ApiClient calls;
	 * getExpirationTime and startCall do not pass it.
	 */
	protected static String credentials = "";
	/**
	 * Holds the full customer host as given, dots included, while baseUrl uses only its first
	 * label.
	 */
	protected static String host = "";

	/**
	 * Passes the context to ApiClient's static setter, so building any instance updates what
	 * ApiClient holds.
	 */
	public RestClient(Context context) {
		super();
		this.context = context;
		ApiClient.setContext(this.context);
	}

	public static String getCredentials() {
		return credentials;
	}

	public static void configure(String customerId, String username, String password, boolean mode) {

		// Port part of the base URL
		String port = "443";

		// Runs before the fields are set, so the inherited app info follows the same mode flag.
		loadAppInfo(mode);
		// Stores the full host before customerId is cut down, because the switches below match on
		// the full host.
		RestClient.host = customerId;
		// Keeps only the text before the first dot. A value made only of dots splits into an empty
		// array, so the length check leaves customerId unchanged.
		if(customerId.contains(".")){
			String[] customerIdParam = customerId.split("[.]");
			if(customerIdParam != null && customerIdParam.length > 0){
				customerId = customerIdParam[0];
			}
		}

		// With mode set, the listed gateway hosts go to port 8650, and every other host, including
		// unknown ones, goes to the as-prod name on 443.
		if (mode) {
			switch (RestClient.host) {
			case "ot3cbdic4i52.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "sikgl8zt0jb9.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "jcvhzwrekz4v.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "e0344hsqgylt.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "iqz6w9l29twa.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "j685uo3f04ke.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "iuuz34964v1i.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "h1cclpfr4v9j.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "fmbd7rrqt43i.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "blfkfmne406w.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "cgdm9iodj5ei.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "tqvnocfyl9hx.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "cbrxbrjd4j5p.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			case "test.zalteria.com":
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			default:
				RestClient.baseUrl = "https://as-prod-" + customerId + ".backend.example:";
				port = "443";
				break;
			}
		}

		else {
			// Without mode, the gateway hosts still use port 8650. The others set no port and keep
			// the 443 assigned at the top. "j685uo3f04ke.zalteria.com" gets an as-stage name, and
			// all the rest get as-qa.
			switch (RestClient.host) {
			case "ot3cbdic4i52.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "sikgl8zt0jb9.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "jcvhzwrekz4v.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "e0344hsqgylt.zalteria.com":
				RestClient.baseUrl = "https://vas.gateway.example:";
				port = "8650";
				break;
			case "j685uo3f04ke.zalteria.com":
				RestClient.baseUrl = "https://as-stage-" + customerId + ".backend.example:";
				break;
			case "h1cclpfr4v9j.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			case "fmbd7rrqt43i.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			case "blfkfmne406w.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			case "cgdm9iodj5ei.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			case "tqvnocfyl9hx.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			case "iuuz34964v1i.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			case "cbrxbrjd4j5p.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			case "test.zalteria.com":
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			default:
				RestClient.baseUrl = "https://as-qa-" + customerId + ".backend.example:";
				break;
			}
		}

		// Each branch leaves baseUrl ending in ":", so the port and slash must be appended here
		// before any path is added.
		RestClient.baseUrl += port + "/";
		// A local stand-in of the REST API can be named with -Dzalteria.api.url=...
		RestClient.baseUrl = System.getProperty("zalteria.api.url", RestClient.baseUrl);
		// Neither part is checked, so null values are joined as the text "null".
		RestClient.credentials = username + ":" + password;
	}

	/**
	 * Convenience form that always reloads the profile after a successful login.
	 */
	public static boolean login(String phoneNumberE164, String countryISO, String cusId, String authResponse,
			String name, String emailAddress) {
		return login(phoneNumberE164, countryISO, cusId, authResponse, name, emailAddress, true);
	}

	/**
	 * Returns true only when the request succeeds and both the voip and im sections parse. Nothing
	 * is written to SdkSettings before both parses pass, so a failed login leaves earlier settings
	 * as they were. authResponse must be a JSON object string, or the JSONException path returns
	 * false.
	 */
	public static boolean login(String phoneNumberE164, String countryISO, String cusId, String authResponse, 
			String name, String emailAddress, boolean reloadProfile) {
		// The path ends with the device id from getAccountId, for example
		// ".../v1/rest/test.zalteria.com/login/<cusId>/<deviceId>".
		String requestUrl = RestClient.getRestBaseUrl() + "login/" + cusId + "/" + RestClient.getAccountId();
		JSONObject response = null;
		try {
			JSONObject auth = new JSONObject(authResponse);
			JSONObject user = new JSONObject();
			user.put("auth", auth);
			// The "name" key carries the phone number; the name argument goes under "nickname"
			// only when it is not empty.
			user.put("name", phoneNumberE164);
			user.put("phone_number", phoneNumberE164);
			if (!TextUtils.isEmpty(emailAddress)) {
				user.put("email", emailAddress);
			}
			if (!TextUtils.isEmpty(name)) {
				user.put("nickname", name);
			}
			user.put("country", countryISO);

			JSONObject body = new JSONObject();
			body.put("user", user);
			// The push token is always tagged as type "gcm" and is sent even if no token is
			// stored.
			String gcmRegId = SdkSettings.getInstance().getGcmRegId();
			JSONObject device = new JSONObject();
			device.put("push", new JSONObject().put("type", "gcm").put("token", gcmRegId));
			device.put("physical", new JSONObject().put("platform", platformName).put("model", Build.DEVICE));
			device.put("os", new JSONObject().put("name", platformName).put("version", Build.VERSION.RELEASE));
			device.put("app", new JSONObject().put("name", appName).put("version", appVersion));
			body.put("device", device);
			// A null response counts as a failed login and stops before any parsing.
			response = ApiClient.requestJsonForLocale(requestUrl, body, credentials);
			if (response == null) {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// The voip section is parsed first, so a response missing it fails without the im section
		// being read.
		SipConfig adaptedSipConfig = parseVoipAccount(response);
		if (adaptedSipConfig == null) {
			return false;
		}

		AccountConfig adaptedAccountConfig = parseImAccount(response);
		if (adaptedAccountConfig == null) {
			return false;
		}

		// Saves both configs, then the identity fields, and sets the logged-in flag last, after
		// everything it depends on is stored.
		SdkSettings settings = SdkSettings.getInstance();

		settings.saveSipMap(adaptedSipConfig);
		settings.saveXmppMap(adaptedAccountConfig);
		settings.setUsername(phoneNumberE164);
		settings.setCountryIso(countryISO);
		settings.setUserToken(authResponse);
		settings.setCustomerId(cusId);
		settings.setUserLoggedIn(true);
		// Clears the account caches before syncing missed calls, so the sync runs against the
		// newly stored account.
		if(reloadProfile) {
			AccountManager2.getInstance().clearCaches();
			MissedCallNotifier.getInstance().syncMissedCalls();
		}
		return true;
	}

	/**
	 * Every field is read with a strict getter, so one missing key throws JSONException, which is
	 * logged, and the method returns null. Pairs of values are stored as strings under
	 * AccountConfig key names.
	 */
	private static AccountConfig parseImAccount(JSONObject response) {
		try {
			JSONObject im = response.getJSONObject("im");

			String password = im.getString("auth_token");
			String username = im.getString("user");
			String domain = im.getString("domain");

			JSONObject xmpp = im.getJSONObject("xmpp");

			String server = xmpp.getString("server");
			int port = xmpp.getInt("port");
			String protocol = xmpp.getString("protocol");

			HashMap<String, String> values = new HashMap<String, String>(10);
			values.put(AccountConfig.AccountKey.password.toString(), password);
			values.put(AccountConfig.AccountKey.jid.toString(), username);
			values.put(AccountConfig.AccountKey.domain.toString(), domain);
			values.put(AccountConfig.AccountKey.server.toString(), server);
			// The port is read as an int, which checks that it is numeric, and is then stored as
			// text because the config map holds only strings.
			values.put(AccountConfig.AccountKey.port.toString(), String.valueOf(port));
			values.put(AccountConfig.AccountKey.protocol.toString(), protocol);

			AccountConfig config = new AccountConfig();
			config.setValues(values);

			return config;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the sip, stun and rtp objects nested under "voip". As with the im parser, any missing
	 * key leads to a logged exception and a null result.
	 */
	private static SipConfig parseVoipAccount(JSONObject response) {
		try {
			JSONObject voip = response.getJSONObject("voip");

			String sipAuthPassword = voip.getString("auth_token");
			String sipUser = voip.getString("user");
			String domain = voip.getString("domain");
			JSONObject sip = voip.getJSONObject("sip");
			int localSipPort = sip.getInt("local_port");
			String outboundProxy = sip.getString("server");
			int outboundProxyPort = sip.getInt("port");
			int registerInterval = sip.getInt("register_interval");
			String sipProtocol = sip.getString("protocol");
			JSONObject stun = voip.getJSONObject("stun");
			String serverStun = stun.getString("server");
			JSONObject rtp = voip.getJSONObject("rtp");
			int localRtpPort = rtp.getInt("local_port");

			HashMap<String, String> values = new HashMap<String, String>(20);
			values.put(SipConfig.ConfigKey.authPassword.toString(), sipAuthPassword);
			values.put(SipConfig.ConfigKey.sipUrl.toString(), sipUser + "@" + domain);
			values.put(SipConfig.ConfigKey.localSipPort.toString(), String.valueOf(localSipPort));
			values.put(SipConfig.ConfigKey.outboundProxy.toString(), outboundProxy);
			values.put(SipConfig.ConfigKey.outboundProxyPort.toString(), String.valueOf(outboundProxyPort));
			values.put(SipConfig.ConfigKey.registerInterval.toString(), String.valueOf(registerInterval));
			values.put(SipConfig.ConfigKey.sipProtocol.toString(), sipProtocol);
			values.put(SipConfig.ConfigKey.stunServer.toString(), serverStun);
			values.put(SipConfig.ConfigKey.localRtpPort.toString(), String.valueOf(localRtpPort));

			SipConfig config = new SipConfig();
			config.setValues(values);

			return config;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Asks the backend to start voice validation for a phone number. If building the JSON fails,
	 * no request is sent and null is returned.
	 */
	public static HttpResponse requestVoiceValidation(String phoneNumberE164, String countryISO, String name) {
		String requestUrl = RestClient.getRestBaseUrl() + "user";

		HttpResponse response = null;
		try {
			JSONObject user = new JSONObject();
			user.put("name", name);
			user.put("phone_number", phoneNumberE164);

			JSONObject request = new JSONObject();
			request.put("user", user);
			request.put("validation_type", "voice");

			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}
		return response;
	}

	/**
	 * A null user token is replaced by an empty string, which JSONObject cannot parse, so a
	 * JSONException reaches the caller. Only the "token" field of the stored token object is sent.
	 */
	private JSONObject buildUserContainer(AccountInfo account) throws JSONException {
		JSONObject container = new JSONObject();

		container.put("username", account.getUsername());
		container.put("phoneNumber", account.getPhoneNumber());
		container.put("type", account.getType());
		container.put("countryISO", account.getCountryIso());
		JSONObject userToken = new JSONObject(account.getUserToken() == null ? "" : account.getUserToken());
		container.put("userToken", userToken.optString("token"));
		container.put("password", account.getPassword());

		container.put("customerId", account.getCustomerId());
		// The customer id is sent twice, under both "customerId" and "userID".
		container.put("userID", account.getCustomerId());
		return container;
	}

	/**
	 * Same body and endpoint as requestVoiceValidation, differing only in validation_type "sms".
	 */
	public static HttpResponse requestSmsValidation(String phoneNumberE164, String countryISO, String name) {
		String requestUrl = RestClient.getRestBaseUrl() + "user";

		HttpResponse response = null;
		try {
			JSONObject user = new JSONObject();
			user.put("name", name);
			user.put("phone_number", phoneNumberE164);

			JSONObject request = new JSONObject();
			request.put("user", user);
			request.put("validation_type", "sms");

			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}
		return response;
	}

	/**
	 * tempUrl is appended as the last path segment after "validate/"; validateMode is sent as the
	 * validation type.
	 */
	public static HttpResponse validateCode(String tempUrl, String smsCode, String validateMode) {
		String requestUrl = RestClient.getRestBaseUrl() + "validate/" + tempUrl;

		HttpResponse response = null;
		try {
			JSONObject request = new JSONObject();
			request.put("validation_code", smsCode);
			request.put("validation_type", validateMode);

			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}
		return response;
	}

	/**
	 * Posts one field/value pair next to the stored auth object, to the profile URL plus apiName.
	 * A stored token that is not valid JSON, or a null field, throws, and null is returned with no
	 * request sent.
	 */
	public static HttpResponse updateUserField(String apiName, String field, String value) {
		String requestUrl = RestClient.getProfileUrl() + apiName;

		HttpResponse response = null;
		try {
			JSONObject userToken = new JSONObject(SdkSettings.getInstance().getUserToken());

			JSONObject user = new JSONObject();
			user.put("auth", userToken);

			JSONObject request = new JSONObject();
			request.put("user", user);

			// org.json drops a key whose value is null, so a null value sends the body without
			// that field.
			request.put(field, value);

			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}
		return response;
	}

	public static HttpResponse updateProfile(String profileId, String avatar, String thumbnail) {
		// The profileId becomes the last path segment of the profile URL.
		String requestUrl = RestClient.getProfileUrl() + profileId;

		HttpResponse response = null;
		try {
			JSONObject userToken = new JSONObject(SdkSettings.getInstance().getUserToken());

			JSONObject user = new JSONObject();
			user.put("auth", userToken);

			JSONObject request = new JSONObject();
			request.put("user", user);

			request.put("avatar", avatar);
			request.put("thumbnail", thumbnail);

			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}
		return response;
	}

	/**
	 * The account id is the device id kept in SdkSettings, so it changes only if that stored value
	 * changes.
	 */
	public static String getAccountId() {
		return SdkSettings.getInstance().getDeviceId();
	}

	/**
	 * Needs a logged-in user: the stored token and customer id come from SdkSettings as written by
	 * login.
	 */
	public static HttpResponse getBalance() {
		String requestUrl = RestClient.getUserBaseUrl() + "balance";

		HttpResponse response = null;
		try {
			JSONObject userToken = new JSONObject(SdkSettings.getInstance().getUserToken());

			JSONObject user = new JSONObject();
			user.put("auth", userToken);

			JSONObject request = new JSONObject();
			request.put("user", user);

			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}
		return response;
	}

	/**
	 * Posts to the user base URL itself, with no further path segment.
	 */
	public static HttpResponse getUserInfo() {
		String requestUrl = RestClient.getUserBaseUrl();

		HttpResponse response = null;
		try {
			JSONObject userToken = new JSONObject(SdkSettings.getInstance().getUserToken());

			JSONObject user = new JSONObject();
			user.put("auth", userToken);

			JSONObject request = new JSONObject();
			request.put("user", user);

			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}
		return response;
	}

	/**
	 * baseUrl already ends in "/", so these give, for example, ".../443/test.zalteria.com/v2/abs".
	 */
	private String getAbsV2Url() {
		return baseUrl + host + "/v2/abs";
	}

	private String getAbsV4Url() {
		return baseUrl + host + "/v4/abs";
	}

	private String getV3Url() {
		return baseUrl + host + "/v3/";
	}

	private static String getRestBaseUrl() {
		return baseUrl + "v1/rest/" + host + "/";
	}

	/**
	 * appCode is added only when a push provider is stored, so the server may receive the
	 * container without it.
	 */
	private JSONObject buildAppContainer() throws JSONException {
		JSONObject container = new JSONObject();
		String appName = getAppName();
		String appVersion = getAppVersion();
		String pushProvider = AppStorage.getPushProvider();

		container.put("appName", appName);
		container.put("appVersion", appVersion);
		if (!TextUtils.isEmpty(pushProvider)) {
			container.put("appCode", pushProvider);
		}
		return container;
	}

	private static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	private static String getDevice() {
		return Build.DEVICE;
	}

	private static String getModel() {
		return Build.MODEL;
	}

	private static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	private String getAppName() {
		return appName;
	}

	private static String getAppVersion() {
		return appVersion;
	}

	private String getAppBundleId() {
		return packageName;
	}

	/**
	 * The value depends on SdkSettings.isEnabled at call time, not on the mode given to configure.
	 */
	private String getMode() {
		return SdkSettings.isEnabled() ? "PRODUCTION" : "SANDBOX";
	}

	/**
	 * Reads the customer id saved by login, so these URLs are only complete after a successful
	 * login.
	 */
	private static String getUserBaseUrl() {
		return RestClient.getRestBaseUrl() + "user/" + SdkSettings.getInstance().getCustomerId() + "/";
	}

	private static String getProfileUrl() {
		return RestClient.getUserBaseUrl() + "profile/";
	}

	/**
	 * Unlike the other versioned paths, this one has no host segment after baseUrl.
	 */
	private String getExpirationTimeUrl() {
		return baseUrl + "v3/purchase/getexpirationtime";
	}

	/**
	 * If the user container cannot be built, the exception is swallowed and the request is still
	 * sent, carrying only what was added before the failure.
	 */
	public HttpResponse getCallPricePerMinute(String countryISO2, AccountInfo user) {
		String requestUrl = getV3Url() + "purchase/getcallpriceperminutetoallcountries";
		JSONObject request = new JSONObject();
		try {
			JSONObject userContainer = buildUserContainer(user);
			request.put("userContainer", userContainer);

			request.put("currencyCode", countryISO2);
		} catch (JSONException e) {
			// Ignore simply here
		}

		HttpResponse response = ApiClient.requestRaw(requestUrl, request, false, true, credentials);
		return response;
	}

	/**
	 * Sent through requestJsonWithBody, which is not given the stored credentials.
	 */
	public JSONObject getExpirationTime(AccountInfo user) {
		String requestUrl = getExpirationTimeUrl();
		JSONObject request = new JSONObject();
		try {
			JSONObject container = buildUserContainer(user);
			request.put("userContainer", container);
		} catch (JSONException e) {
			// Ignore simply here
		}

		JSONObject response = ApiClient.requestJsonWithBody(requestUrl, request);
		return response;
	}

	/**
	 * Asks for the last 15 missed calls, optionally passing a Last-Modified header. If one
	 * container fails to build, the request still goes out with the parts added before it.
	 */
	public JSONObject getMissedCalls(AccountInfo account, String deviceToken, String lastModifiedTime) {
		String requestUrl = baseUrl + host + "/v2/communication/getmissedcalls";
		JSONObject requestBody = new JSONObject();
		HashMap<String, String> headers = new HashMap<String, String>();
		try {
			JSONObject userContainer = buildUserContainer(account);
			requestBody.put("userContainer", userContainer);
			JSONObject deviceContainer = buildDeviceContainer();
			requestBody.put("deviceContainer", deviceContainer);
			JSONObject appContainer = buildAppContainer();
			requestBody.put("appContainer", appContainer);
			requestBody.put("deviceToken", deviceToken);
			requestBody.put("noOfLastCalls", 15);
			// trim is used only for the emptiness test; the untrimmed value is then reshaped by
			// putting a colon before its last two characters, so an offset ending "+0530" becomes
			// "+05:30". The value must be at least two characters long, or substring throws.
			if (lastModifiedTime != null && !TextUtils.isEmpty(lastModifiedTime.trim())) {
				headers.put("Last-Modified", lastModifiedTime.substring(0, lastModifiedTime.length() - 2) + ":"
						+ lastModifiedTime.substring(lastModifiedTime.length() - 2, lastModifiedTime.length()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The header map is sent even when empty, which happens when no last-modified value was
		// given.
		JSONObject response = ApiClient.requestJsonWithHeaders(requestUrl, credentials, requestBody, headers, false);
		return response;
	}

	/**
	 * Sends device and app details with the phone number to the v4 start path. userToken is added
	 * only when it is not empty, and deviceToken is always sent as an empty string.
	 */
	public JSONObject startCall(String phone, String countryIso, String userToken) {
		String requestUrl = baseUrl + host + "/v4/start";

		String appBundleId = getAppBundleId();
		String appVersion = getAppVersion();
		String manufacturer = getManufacturer();
		String device = getDevice();
		String model = getModel();
		String idParam = getAccountId();
		String platform = platformName;
		String osVersion = getOsVersion();

		String mode = getMode();

		JSONObject request = new JSONObject();
		try {
			request.put("phoneNumber", phone);
			request.put("countryISO", countryIso);
			request.put("appBundleId", appBundleId);
			request.put("appVersion", appVersion);
			request.put("platform", manufacturer);
			request.put("model", device);
			request.put("modelVersion", model);
			request.put("deviceId", idParam);
			request.put("OS", platform);
			request.put("osVersion", osVersion);
			request.put("mode", mode);
			request.put("deviceToken", "");
			if (!TextUtils.isEmpty(userToken)) {
				request.put("userToken", userToken);
			}
		} catch (JSONException e) {
			// Ignore here
		}

		JSONObject response = ApiClient.requestJsonWithBody(requestUrl, request);
		return response;
	}

	/**
	 * Sends the caller's JSON unchanged to the v4 address-book filter path; a null requestParams
	 * is passed on as null.
	 */
	public JSONObject filterRegisteredUsers(JSONObject requestParams) {
		String requestUrl = getAbsV4Url() + "/filterregisteredusers";

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Encoding", "gzip");
		int contentLength = requestParams == null ? 0 : requestParams.toString().length();
		headers.put("Content-Length", contentLength + "");

		JSONObject response = ApiClient.requestJsonWithHeaders(requestUrl, credentials, requestParams, null, false);
		return response;
	}

	/**
	 * Posts the caller's JSON to the v2 address-book sync path; homeAccount is not read.
	 */
	public JSONObject syncAddressBook(JSONObject requestParams, AccountInfo homeAccount) {
		String requestUrl = getAbsV2Url() + "/syncaddressbook";

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Encoding", "gzip");
		int contentLength = requestParams == null ? 0 : requestParams.toString().length();
		headers.put("Content-Length", contentLength + "");

		JSONObject response = ApiClient.requestJsonWithHeaders(requestUrl, credentials, requestParams, null, false);
		return response;
	}

	/**
	 * Sends no body, so what the request carries is left to ApiClient.requestRaw's handling of a
	 * null body.
	 */
	public HttpResponse getSupportedCountries() {
		String requestUrl = baseUrl + host + "/v2/signup/getsupportedcountries";

		HttpResponse response = ApiClient.requestRaw(requestUrl, null, false, false, credentials);
		return response;
	}

	/**
	 * Both signup lookups use requestJson with only a URL and credentials.
	 */
	public JSONObject getAvailableLanguages() {

		String availableLanguagesUrl = baseUrl + host + "/v3/signup/getavailablevvlanguages";
		return ApiClient.requestJson(availableLanguagesUrl, credentials);
	}

	public JSONObject identifyCountryByIp() {
		String identifyCountryByIp = baseUrl + host + "/v2/signup/identifycountrybyipaddress";
		return ApiClient.requestJson(identifyCountryByIp, credentials);
	}

	/**
	 * Same device fields as startCall, under the same keys, with the device id taken from
	 * getAccountId.
	 */
	public JSONObject buildDeviceContainer() throws JSONException {
		JSONObject container = new JSONObject();

		container.put("platform", getManufacturer());
		container.put("model", getDevice());
		container.put("modelVersion", getModel());
		container.put("deviceId", getAccountId());
		container.put("OS", platformName);
		container.put("osVersion", getOsVersion());

		return container;
	}

	/**
	 * Like getBalance, it posts only the stored auth object, here to the user's "products" path,
	 * and returns null without sending if the token does not parse.
	 */
	public HttpResponse getProducts() {
		String requestUrl = RestClient.getUserBaseUrl() + "products";

		HttpResponse response = null;
		try {
			JSONObject userToken = new JSONObject(SdkSettings.getInstance().getUserToken());
			JSONObject user = new JSONObject();
			user.put("auth", userToken);
			JSONObject request = new JSONObject();
			request.put("user", user);
			response = ApiClient.requestRaw(requestUrl, request, false, false, credentials);
		} catch (JSONException e) {
			// Ignore here
		}

		return response;
	}

}
