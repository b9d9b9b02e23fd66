/*
 * Sends REST calls through HttpClient.sendRequest and turns replies into JSON. Each variant
 * serializes an optional JSONObject body to a string and sends it with a session token. The
 * parsing variants return a JSONObject only when there is a response, its status is 200, its body
 * is present and the body parses; in every other case they return null. The short overloads route
 * into requestJsonFull with fixed flags. requestJsonWithHeaders adds custom headers, and
 * requestRaw hands back the unparsed response.
 */
package com.zalteria.sdk.android.internal.api.response;

import android.content.Context;

import com.zalteria.sdk.android.internal.api.HttpClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	private static final String TAG = ApiClient.class.getSimpleName();	
	private static Context appContext;
	private static int primaryPort = 6666;
	private static int secondaryPort = 6667;


	/**
	 * Send a RestCall and delivers the answer as JSONObject.
	 *
	 * @param methodName
	 * @param sessionToken
	 * @return JSONObject, or null on an invalid answer.
	 */
	public static JSONObject requestJson(String methodName, String sessionToken) {
		// No body is sent, and both flags are false.
		return requestJsonFull(methodName, null, false, false, sessionToken);
	}
	
	public static JSONObject requestJsonWithHeaders(String methodName, String sessionToken, JSONObject params, 
			HashMap<String, String> headers, boolean isHttpsRequest) {
		JSONObject json = null;

		String rawContent = null;
		// A null params object means the request goes out with a null body string.
		if (params != null) {
			rawContent = params.toString();
		}
		HttpClient.HttpResponse response = HttpClient.sendRequest(methodName, sessionToken,rawContent, headers, isHttpsRequest);
		if (response != null) {
			// A missing response, a non-200 status, a null body and malformed JSON all end as
			// null, so callers cannot tell these apart.
			if (response.statusCode == 200) {
				if (response.body != null) {
					try {
						json = new JSONObject(response.body);
					} catch (JSONException e) {
					}
				}
			}
		}
		return json;
	}
    
	/**
	 * Send a RestCall and delivers the answer as JSONObject.
	 * 
	 * @param methodName
	 * @param bodyJson
	 * @return JSONObject
	 */
	public static JSONObject requestJsonWithBody(
			String methodName, JSONObject bodyJson) {
		// Goes through requestJsonWithFlags, so the token comes from RestClient rather than from
		// the caller.
		return requestJsonWithFlags(methodName, bodyJson, false, false);
	}
    
    /**
	 * Send a RestCall and delivers the answer as JSONObject.
	 *
	 * @param methodName
	 * @param bodyJson
	 * @param sessionToken
	 * @return JSONObject, or null on an invalid answer.
	 */
	public static JSONObject requestJsonForLocale(String methodName,
			JSONObject bodyJson, String sessionToken) {
		return requestJsonFull(methodName, bodyJson, false, false, sessionToken);
	}
    
    public static JSONObject requestJsonWithFlags(String methodName, JSONObject paramsJson, boolean checkAndUpdateBackend, boolean passSessionToken) {
    	// The token is read again on every call, so changed credentials apply to the next request.
    	String sessionToken = RestClient.getCredentials();
    	return requestJsonFull(methodName, paramsJson, checkAndUpdateBackend,
				passSessionToken, sessionToken);
    }
    
    public static JSONObject requestJsonFull(String methodName, JSONObject paramsJson, boolean checkAndUpdateBackend, boolean isHttps, String sessionToken) {
    	JSONObject rspJson = null;
    	
		String rawContent = null;
		if (paramsJson != null) {
			rawContent = paramsJson.toString();
		}
				// No extra headers are sent on this path.
				HttpClient.HttpResponse response = HttpClient.sendRequest(methodName, sessionToken,
						rawContent, null, isHttps);
				if (response != null) {
					if (response.statusCode == 200) {
						if (response.body != null) {
							try {
								rspJson = new JSONObject(response.body);
							} catch (JSONException e) {
							}
						}
					}
				}
    	
    	return rspJson;
    }
    
    public static void setContext(Context ctx) {
		// Stored statically and shared by all callers; the last call wins.
		appContext = ctx;
	}
    
	public static HttpClient.HttpResponse requestRaw(String methodName,
			JSONObject paramsJson, boolean checkAndUpdateBackend,
			boolean passSessionToken, String sessionToken) {
		String rawContent = null;
		if (paramsJson != null) {
			rawContent = paramsJson.toString();
		}

		// The response is returned as-is, including null and non-200 results, so the caller must
		// check statusCode itself.
		return HttpClient.sendRequest(methodName, sessionToken, rawContent, null, passSessionToken);
    }
}
