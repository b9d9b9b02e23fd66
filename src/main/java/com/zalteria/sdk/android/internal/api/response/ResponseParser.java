/*
 * Reads server responses shaped as statusCode, content and errorMessage. The static fromJson fills
 * any class by reflection from JSON keys that match its field names. The instance methods pull out
 * the status code, error message and content, and build a Country list, a single Country or a
 * LabelPair language list. The key names are instance constants, so these methods need a parser
 * instance. The list and country parsers return null when the expected keys are absent. The public
 * JSON strings are sample payloads in this same shape.
 */
package com.zalteria.sdk.android.internal.api.response;

import android.content.Context;
import android.text.TextUtils;

import com.zalteria.sdk.android.calllog.Country;
import com.zalteria.sdk.android.calllog.LabelPair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
	
	
	private static final String TAG = ResponseParser.class.getSimpleName();
 
	/**
	 * Returned by both status getters when the key is missing or unreadable.
	 */
	public static final Integer defaultStatusCode = 9999; // not set(default) 
	protected static final Integer fallbackStatusCode = 8888;
	private final String statusCodeKey = "statusCode";
	private final String contentKey = "content";
	private final String pricesKey = "prices";
	private final String countriesKey = "countries";
	private final String errorMessageKey = "errorMessage";
	private final String upgradeKey = "upgrade";
	private final String countryContainerKey = "countryContainer";
	private final String countryKey = "country";
	private final String countryNameKey = "countryName";
	private final String countryCodeKey = "countryCode";
	private final String countryIsoCodeKey = "countryISOCode";
	private final String regExpInterKey = "regExpInter";
	private final String regExpNatKey = "regExpNat";
	private final String userContainerKey = "userContainer";
	private final String ssValidationCodeLengthKey = "ssValidationCodeLength";
	private final String vvValidationCodeLengthKey = "vvValidationCodeLength";
	private final String sipContainerKey = "sipContainer";
	private final String xmppContainerKey = "xmppContainer";
	
	
	
	
	

	
	/**
	 * The sample status codes are quoted strings; getInt coerces "0000" to 0, so successJson
	 * counts as success, while "1111" reads as 1111.
	 */
	public static String serverErrorJson = "{\"statusCode\": \"1111\" }";
	public static String successJson = "{\"statusCode\": \"0000\",\"content\": {\"ssValidationCodeLength\": 4,\"vvValidationCodeLength\": 4}}";
	public static String invalidSessionJson = "{\"statusCode\": \"2222\",\"content\": {\"ssValidationCodeLength\": 4,\"vvValidationCodeLength\": 4}}";
	public static String countryContainerJson = "{\"statusCode\": \"1111\",\"content\": {\"countryContainer\": {\"countryCode\": \"46\",\"countryISOCode\": \"SE\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"}}}";
	public static String countryListJson = "{\"statusCode\": \"0000\",\"content\": {\"country\": [{\"countryCode\": \"46\",\"countryISOCode\": \"SE\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"358\",\"countryISOCode\": \"FI\",\"regExpInter\": \"(^\\\\+|^00|^99[049])(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"47\",\"countryISOCode\": \"NO\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"45\",\"countryISOCode\": \"DK\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"1\",\"countryISOCode\": \"US\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"49\",\"countryISOCode\": \"DE\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"43\",\"countryISOCode\": \"AT\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"420\",\"countryISOCode\": \"CZ\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"},{\"countryCode\": \"36\",\"countryISOCode\": \"HU\",\"regExpInter\": \"(^\\\\+|^00)(\\\\d+)\",\"regExpNat\": \"(^0)([1-9]\\\\d+)\"}]}}";

	/**
	 * Call this function to get an object of the given class from a JSONObject
	 * @param JsonObject
	 * @param clazz
	 * @return the filled object, or null if it could not be created or filled
	 */
	public static <T> T fromJson(JSONObject JsonObject,Class<T> clazz){
		
		T object = null;
		try {
			// The class needs an accessible no-arg constructor; otherwise the exception is caught
			// below and the method returns null.
			object = clazz.newInstance(); 
			// Only fields declared on clazz itself are filled, not inherited ones, and each field
			// name is used as the JSON key.
			for (Field field : clazz.getDeclaredFields()) { 
				// Missing keys give null here, so those fields keep their default values.
				Object value = JsonObject.opt(field.getName());
	            if (value != null) { 
	            	// Arrays become an ArrayList of raw elements, with nested objects kept as
	            	// JSONObject, so the target field must accept an ArrayList.
	            	if (value instanceof JSONArray){
	            		ArrayList<Object> list = new ArrayList<Object>();
	            		JSONArray array = (JSONArray)value;
	            		for (int i=0;i<array.length();i++)
	            			list.add(array.opt(i));
	            		field.setAccessible(true);
	                    field.set(object, list); 
	            	}else{
	            		field.setAccessible(true);
	            		// The value is stored as parsed. A type that does not fit the field throws
	            		// IllegalArgumentException, which discards the whole object and returns
	            		// null.
	            		field.set(object, value);
	            	}
	            } 
	        } 
			return object;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {			
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Parses the country container of a response.
	 * @param response
	 * @param ctx
	 * @return the country of the response
	 */
	
	public Country parseCountry(JSONObject response, Context ctx) {
		// Gives the same result as parseCountryContainer.
		return parseCountryContainer(response);
	}

	/**
	 * Read the statusCode inside the JSONOBject
	 * @param rspJson
	 * @return
	 */
	public int getStatusCode(JSONObject rspJson) {		
		// The default stays when the key is missing or not numeric, for example 9999 when there is
		// no statusCode.
		int statusCode = defaultStatusCode;
		try {
			statusCode = rspJson.getInt(statusCodeKey);
			if (statusCode != 0) {
				getErrorMessage(rspJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return statusCode;
	}
	
	/**
	 * Returns a status code from a given JSON object, as a string, else
	 * returning a {@link #defaultStatusCode} as a string.
	 * 
	 * @param rspJson
	 * @return
	 */
	public String getStatusCodeString(JSONObject rspJson) {
		String statusCode = defaultStatusCode + "";
		try {
			// optString returns the stored text, so "0000" stays "0000" here, while getStatusCode
			// gives 0.
			statusCode = rspJson.optString(statusCodeKey, statusCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return statusCode;
	}

	public String getErrorMessage(JSONObject rspJson) {
		String errorMessage = null;
		try {
			// A missing errorMessage leaves the result null.
			errorMessage = rspJson.getString(errorMessageKey);
		} catch (JSONException e) {
		} catch (Exception e) {
		}		
		return errorMessage;
	}

	public JSONObject getContent(JSONObject rspJson) {
		// Gives null when content is missing or is not an object.
		return rspJson.optJSONObject(contentKey);
	}
	
	/**
	 * Get content but as {@link JSONArray}
	 * 
	 * @param rspJson
	 * @return
	 */
	public JSONArray getContentArray(JSONObject rspJson) {
		return rspJson.optJSONArray(contentKey);
	}
	
	public JSONArray getCountries(JSONObject rspJson){		
		// Reads countries at the top level, not under content.
		return rspJson.optJSONArray(countriesKey);		
	}
	

	public ArrayList<Country> parseCountryList(JSONObject rspJson) {
		// A null result means there is no country array; an empty list means the array exists but
		// has no object entries.
		ArrayList<Country> _countryList = null;
		if (rspJson != null) {
			ArrayList<Country> countries = new ArrayList<Country>();
			JSONObject jsonObject = getContent(rspJson);
			if (jsonObject != null) {
				JSONArray jsonArray = jsonObject.optJSONArray(countryKey);
				if (jsonArray != null) {
					for (int i=0;i<jsonArray.length();i++){
						// Entries that are not objects are skipped.
						JSONObject object = jsonArray.optJSONObject(i);
						if (object != null) {
							Country country = new Country();
							// optString gives "" for missing keys; the countryListJson entries
							// have no countryName, so their names come out as "".
							country.setName(object.optString(countryNameKey));
							country.setIsdCode(object.optString(countryCodeKey));
							country.setCountryCode(object.optString(countryIsoCodeKey));
							countries.add(country);
						}
					}
					// only a response with a country array yields a list
					_countryList = countries;
				}
			}
		}
		return _countryList;
	}
	
	public ArrayList<LabelPair> parseLanguageList(JSONObject rspJson) {
		ArrayList<LabelPair> _languageList = null;
		try {
			if (rspJson != null) {
				ResponseParser responseParser = new ResponseParser();
				int statusCode = responseParser.getStatusCode(rspJson);
				// Any status other than 0 leaves the result null.
				if (statusCode == 0) {
					_languageList = new ArrayList<LabelPair>();
					// A missing content object or languageList throws, and the catch below turns
					// the whole result into null.
					JSONArray jsonArrayTemp = responseParser.getContent(rspJson).getJSONArray("languageList");
					for (int index = 0; index < jsonArrayTemp.length(); index++) {
						LabelPair info = new LabelPair();
						// Reading the entry as a string and reparsing it accepts either an object
						// or a JSON-encoded object string; a missing name or code discards the
						// whole list.
						JSONObject dataJsonTemp = new JSONObject(jsonArrayTemp.getString(index));
						String languageTemp = dataJsonTemp.getString("name");
						String code = dataJsonTemp.getString("code");
						info.setFirst(code);
						info.setSecond(languageTemp);
						_languageList.add(info);
					}
				}
			}
		} catch (Exception e) {
			_languageList = null;
		}
		return _languageList;
	}
	
	public Country parseCountryContainer(JSONObject rspJson) {
		Country country = null;
		try {
			JSONObject jsonObject = getContent(rspJson);
			if (jsonObject == null) {
				country = null;
			} else {
				JSONObject jsonCountryObject = jsonObject.optJSONObject(countryContainerKey);
				// A missing countryContainer gives null, the same as missing content.
				if (jsonCountryObject == null)
					return null;
				country = new Country();
				String countryIsoCode = jsonCountryObject.optString(countryIsoCodeKey);
				// A missing or empty countryISOCode gives Country.createDefault() instead of a
				// parsed country.
				if (TextUtils.isEmpty(countryIsoCode))
				{
					country = Country.createDefault();
				} else {
					// If countryCode is missing, getString throws and the method returns the fresh
					// Country with nothing set, not null.
					country.setIsdCode(jsonCountryObject.getString(countryCodeKey));
					country.setCountryCode(countryIsoCode);
					// For countryContainerJson this gives isd code "46", country code "SE" and a
					// name shown in the device's default locale.
					country.setName(new Locale("", countryIsoCode).getDisplayCountry());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return country;
	}
	
	
}
