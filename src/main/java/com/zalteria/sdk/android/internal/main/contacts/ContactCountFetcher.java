/*
 * Asks the server how many contacts in a batch it knows and returns the noOfContacts value from a
 * successful response. fetchContactCount sends the customer id, the token field of the stored user
 * token, the user's number and a name/number array from toJsonArray to syncAddressBook together
 * with the stored AccountInfo, stamping count timings in SyncRefresher. It returns 0 for a null or
 * empty list, a missing customer id, a null response or a non-zero status. It returns -1 when the
 * array cannot be built or any exception is thrown; doSync in ContactSyncManager skips a batch's
 * upload only on a negative result.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.Context;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.response.RestClient;
import com.zalteria.sdk.android.internal.api.response.ResponseParser;
import com.zalteria.sdk.android.internal.a.sip.AccountInfo;
import com.zalteria.sdk.android.internal.main.contacts.ContactLoader.Contact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This can be used to fetch contacts count from the server.
 *
 */
public class ContactCountFetcher {

    private static final String TAG = ContactCountFetcher.class
            .getSimpleName();

    private Context context;
    private RestClient apiClient;

    public ContactCountFetcher() {
        this.context = ZalteriaSdk.getContext();
        this.apiClient = new RestClient(context);
    }

    // Converts the list to a JSON array for network comm.
    private JSONArray toJsonArray(ArrayList<Contact> list) {
        SyncRefresher.getInstance().countBuildStart = System
                .currentTimeMillis();

        JSONArray array = new JSONArray();
        try {
            for (Contact contact : list) {
                JSONObject o = new JSONObject();
                // Unlike the upload request, each entry carries the display name instead of the
                // row id.
                o.put("name", contact.displayName);
                o.put("number", contact.normalizedNumber);
                array.put(o);
            }
        } catch (JSONException e) {
            // Returning null here makes fetchContactCount answer -1.
            return null;

        }

        SyncRefresher.getInstance().countBuildEnd = System
                .currentTimeMillis();
        return array;
    }

    public int fetchContactCount(ArrayList<Contact> list) {
        int ret = 0;
        if (null == list || list.size() == 0) {
            return ret;
        }
        try {
            JSONObject reqObject = new JSONObject();
            if (SdkSettings.getInstance().getCustomerId() != null) {

                String userNumber = SdkSettings
                        .getInstance().getUsername();

                JSONObject userToken = new JSONObject(SdkSettings.getInstance()
                        .getUserToken());

                reqObject.put("username", SdkSettings.getInstance()
                        .getCustomerId());

                reqObject.put("userToken", userToken
                        .optString("token"));

                reqObject.put("phoneNumber", userNumber);

                JSONArray array = toJsonArray(list);
                if (array == null) {
                    return -1;
                }

                reqObject.put("addressBook", array);

                SyncRefresher.getInstance().countApiStart = System
                        .currentTimeMillis();
                // The account info from SdkSettings is passed to syncAddressBook alongside the
                // request body.
                AccountInfo accountInfo = SdkSettings.getInstance().getAccountInfo();
                JSONObject resObject = this.apiClient.syncAddressBook(reqObject, accountInfo);
                SyncRefresher.getInstance().countApiEnd = System
                        .currentTimeMillis();

                if (null != resObject) {
                    ResponseParser respParser = new ResponseParser();
                    if (respParser.getStatusCode(resObject) == 0) {
                        JSONObject statusContent = respParser
                                .getContent(resObject);

                        // getInt throws when noOfContacts is missing or not numeric, and the catch
                        // below turns that into -1.
                        ret = statusContent.getInt("noOfContacts");
                    }
                }
            }
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }
}
