/*
 * Sends the device address book to the server's registered-user filter and records which contacts
 * came back as matches. uploadAddressBook builds a request from the SdkSettings credentials and
 * the JSON array made by toJsonArray, and stamps timing fields in SyncRefresher around the build
 * and the call. Entries in the response are keyed by number and matched against each uploaded
 * contact's normalizedNumber. Matched contacts get rank, score and label copied in, then go to
 * ContactIdCache and ConnectionStore. Unmatched contacts already in ContactIdCache are dropped
 * from the cache, ConnectionStore and AddressBookTable unless another number of the same contact
 * is verified.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.Context;
import android.util.Log;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.response.RestClient;
import com.zalteria.sdk.android.internal.api.response.ResponseParser;
import com.zalteria.sdk.android.internal.main.DownloadManager;
import com.zalteria.sdk.android.internal.main.ContactLookup;
import com.zalteria.sdk.android.internal.main.chat.AddressBookTable;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.contacts.ContactLoader.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the address book and stores the contacts found in the response.
 */
public class AddressBookUploader {

    private static final String TAG = AddressBookUploader.class
            .getSimpleName();
    /**
     * Context comes from ZalteriaSdk at construction and is only used to build the RestClient.
     */
    private Context context;
    private RestClient apiClient;

    public AddressBookUploader() {
        this.context = ZalteriaSdk.getContext();
        this.apiClient = new RestClient(context);
    }

    /**
     * Saves each matched contact through saveConnectionWithImage, keyed by its contactId and
     * normalized number, with the rank, score and label that uploadAddressBook copied from the
     * response.
     */
    private void storeMatchedContacts(List<Contact> list) {
        ConnectionStore store = ConnectionStore.getInstance();
        for (Contact c : list) {
            store.saveConnectionWithImage(c.contactId, 0, c.normalizedNumber, c.rank, c.score, c.label);
        }
    }

    // Converts the list to a JSON array for network comm.
    private JSONArray toJsonArray(ArrayList<Contact> list) {
        // Both exits stamp uploadBuildEnd, so the build duration is recorded even when a JSON put
        // fails and null is returned.
        SyncRefresher.getInstance().uploadBuildStart = System
                .currentTimeMillis();

        JSONArray array = new JSONArray();
        try {
            for (Contact contact : list) {
                JSONObject o = new JSONObject();
                // referId carries the contact's row id as a string; the response is matched back
                // by number, not by this id.
                o.put("referId", String.valueOf(contact.id));
                o.put("number", contact.normalizedNumber);
                array.put(o);
            }
        } catch (JSONException e) {
            SyncRefresher.getInstance().uploadBuildEnd = System
                    .currentTimeMillis();
            return null;
        }

        SyncRefresher.getInstance().uploadBuildEnd = System
                .currentTimeMillis();
        return array;
    }

    public boolean uploadAddressBook(ArrayList<Contact> list) {
        boolean ret = false;
        // A null list counts as failure, but an empty one counts as success with no request sent.
        if (null == list) {
            return ret;
        }
        if (list.size() == 0) {
            return true;
        }
        try {
            JSONObject reqObject = new JSONObject();
            // Without a customer id nothing is sent and the method returns false.
            if (SdkSettings.getInstance().getCustomerId() != null) {
                // The stored user token is itself a JSON string whose token field is sent; if it
                // does not parse, the JSONException is caught below and false is returned.
                JSONObject userToken = new JSONObject(SdkSettings.getInstance()
                        .getUserToken());

                reqObject.put("username", SdkSettings.getInstance()
                        .getCustomerId());
                reqObject.put("userToken", userToken
                        .optString("token"));

                reqObject.put("phoneNumber", SdkSettings.getInstance()
                        .getUsername());
                JSONArray array = this.toJsonArray(list);

                if (array == null) {
                    return ret;
                }

                reqObject.put("addressBook", array);

                SyncRefresher.getInstance().uploadApiStart = System
                        .currentTimeMillis();

                JSONObject response = this.apiClient
                        .filterRegisteredUsers(reqObject);
                SyncRefresher.getInstance().uploadApiEnd = System
                        .currentTimeMillis();

                if (null != response) {
                    ResponseParser respParser = new ResponseParser();
                    // Only status code 0 is processed; any other code, like a null response,
                    // leaves the result false.
                    if (respParser.getStatusCode(response) == 0) {

                        JSONObject statusContent = respParser
                                .getContent(response);
                        JSONArray userAddressBook = statusContent
                                .getJSONArray("addressBook");

                        HashMap<String, Contact> map = new HashMap<>();

                        int abSize = userAddressBook.length();

                        String fullPrefix = DownloadManager.getFullSizePrefix();
                        String thumbPrefix = DownloadManager.getThumbnailPrefix();

                        // Each entry is keyed by its number, so if the server repeats a number the
                        // later entry's values win. A missing number makes getString throw, which
                        // fails the whole upload.
                        for (int j = 0; j < abSize; j++) {
                            JSONObject jsonItem = userAddressBook
                                    .getJSONObject(j);
                            if (jsonItem == null) {
                                continue;
                            }

                            String number = jsonItem.getString("number");
                            if (null == number || number.length() <= 0) {
                                continue;
                            }

                            // capSame and capOther default to 0 and avatar to an empty string when
                            // absent.
                            int rank = jsonItem.optInt("capSame", 0);
                            int score = jsonItem.optInt("capOther", 0);
                            String label = jsonItem.optString("avatar", "");

                            // Both download prefixes are removed so only the rest of the avatar
                            // path is kept as the label, e.g. a thumbnail prefix followed by a
                            // file name leaves just the file name.
                            if (label.contains(thumbPrefix)) {
                                label = label.replace(thumbPrefix, "");
                            }

                            if (label.contains(fullPrefix)) {
                                label = label.replace(fullPrefix, "");
                            }

                            Contact active = new Contact();
                            active.rank = rank;
                            active.score = score;
                            active.label = label;
                            map.put(number, active);
                        }

                        if (map.size() == 0) {
                        }

                        ArrayList<Contact> matchedList = new ArrayList<Contact>(map.size());
                        // iterate original list to match
                        for (Contact c : list) {
                            // match number
                            if (map.containsKey(c.normalizedNumber)) {
                                // A hit mutates the caller's Contact object in place, so the list
                                // passed in also carries the server values afterwards.
                                Contact active = map.get(c.normalizedNumber);

                                c.rank = active.rank;
                                c.score = active.score;
                                c.label = active.label;
                                matchedList.add(c);
                                continue;
                            } else {
                                // An unmatched contact is only cleaned up if the cache already
                                // knows its contact id.
                                if (ContactIdCache.containsId(c.contactId)) {
                                    List<com.zalteria.sdk.android.Contact> entries = ContactLookup.findByContactId(c.contactId);
                                    boolean verified = false;
                                    if (entries != null) {
                                        for (int i = 0; i < entries.size(); i++) {
                                            com.zalteria.sdk.android.Contact entry = entries.get(i);
                                            // The entry for this contact's own phone number is
                                            // skipped; verified becomes true only if some other
                                            // number under the same contact id is verified.
                                            if (entry.getNumber().equals(c.phoneNumber)) {
                                                continue;
                                            }
                                            if (entry.isVerified()) {
                                                verified = true;
                                            }
                                        }
                                    }

                                    // With no such verified number, the contact is removed from
                                    // the id cache, from the connection store by people id and
                                    // from the address book table.
                                    if (!verified) {
                                        ContactIdCache.removeId(c.contactId);
                                        ConnectionStore store = ConnectionStore.getInstance();
                                        store.deleteByPeopleId(c.contactId);

                                        AddressBookTable table = AddressBookTable.getInstance();

                                        table.deleteByContactId(c.contactId);

                                    }
                                }
                            }
                        }

                        if (null != matchedList
                                && matchedList.size() > 0) {

                            // Matched ids and numbers are merged into ContactIdCache, then each
                            // contact is saved to ConnectionStore.
                            ContactIdCache.addEntries(matchedList);
                            this.storeMatchedContacts(matchedList);

                        }

                        // Success means the response was processed, even when no contact matched.
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including JSON errors while reading the response, is logged and
            // leaves the result false.
            Log.e(TAG, "Address book upload failed", e);
        }
        return ret;
    }

}
