package com.callator.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.callator.android.call.CallDirection;
import com.callator.android.h.PurchaseRecord;
import com.callator.android.model.ContactEntry;
import com.callator.android.model.PackageInfo2;
import com.callator.android.model.RecentCall;
import com.callator.android.util.Preferences;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;
import com.zalteria.sdk.android.internal.main.AccountManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * The old version's data store: favourites, recent calls, premium packages, pending purchases and
 * the app users found in the address book, each in its table of the old database
 * com.callator.android.db (schema by the SDK's DbAdapter).
 */
public class AppInitializer {
    private static AppInitializer instance;

    private final Context context;

    private AppInitializer(Context context) {
        this.context = context;
    }

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer(ZalteriaSdk.getContext());
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return Preferences.open(context);
    }

    // ------------------------------------------------------------------ premium packages

    /**
     * Adds the packages on offer to result and returns it. A package deployed to the account has
     * status "DEPLOYED" and its giveaway as bonus type; the others are "NEW". The second argument
     * is not used.
     */
    public ArrayList fetchProducts(ArrayList result, Object unused) {
        Cursor c = db().rawQuery("SELECT a.subscriptionId, a.subscriptionName, a.subscriptionType, a.pstnTime,"
                + " a.countryList, a.productID, d.subscriptionId, d.giveaway FROM available_premium_minutes a"
                + " LEFT JOIN deployed_package d ON d.subscriptionId = a.subscriptionId ORDER BY a.id", null);
        try {
            while (c.moveToNext()) {
                boolean deployed = !c.isNull(6);
                result.add(new PackageInfo2(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), deployed ? "DEPLOYED" : "NEW",
                        deployed ? c.getString(7) : null));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Puts the SDK's top-up products on offer in place of the packages stored before, each a
     * package for countryList (comma separated ISO codes) named by its price. Packages the user
     * bought (deployed_package) stay, and a product already stored for one is not added again.
     */
    public void saveProducts(List<ChatDetails> products, String countryList) {
        db().delete("available_premium_minutes", "NOT EXISTS (SELECT 1 FROM deployed_package d"
                + " WHERE d.subscriptionId = available_premium_minutes.subscriptionId)", null);
        for (ChatDetails product : products) {
            if (single("SELECT id FROM available_premium_minutes WHERE subscriptionId=?", product.getRoomId()) != null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("subscriptionId", product.getRoomId());
            values.put("subscriptionName", product.getRoomName() + " " + product.getSubject());
            values.put("setupFee", product.getRoomName());
            values.put("currency", product.getSubject());
            values.put("countryList", countryList);
            values.put("productID", product.getRoomId());
            db().insert("available_premium_minutes", null, values);
        }
    }

    /**
     * The minutes a package with this product id gives; 0 when it is not on offer.
     */
    public int getPackageMinutes(String productId) {
        return secondsToMinutes(single("SELECT pstnTime FROM available_premium_minutes WHERE productID=?",
                productId));
    }

    /**
     * The minutes left of the deployed package; 0 when it is not deployed.
     */
    public int getMinutes(String packageId) {
        String minutes = single("SELECT remainingMinute FROM deployed_package WHERE subscriptionId=?", packageId);
        try {
            return minutes == null ? 0 : (int) Double.parseDouble(minutes);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int secondsToMinutes(String seconds) {
        try {
            return seconds == null ? 0 : Integer.parseInt(seconds.trim()) / 60;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String single(String sql, String arg) {
        Cursor c = db().rawQuery(sql, new String[] { arg });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ purchases

    /**
     * The oldest purchase not yet credited, or null.
     */
    public PurchaseRecord getPendingPurchase() {
        Cursor c = db().query("successful_purchase_detail", new String[] { "payload", "username", "orderId" },
                null, null, null, null, null, "1");
        try {
            return c.moveToFirst() ? new PurchaseRecord(c.getString(0), c.getString(1), c.getString(2)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Called once the server has credited the purchase: its record is no longer pending.
     */
    public void saveCredentials(String payload, String username) {
        db().delete("successful_purchase_detail", "payload=? AND username=?", new String[] { payload, username });
    }

    // ------------------------------------------------------------------ SIP account

    /**
     * Records whether the SIP account with this id is active. Returns true when it is the
     * account stored at login (Preferences account_id).
     */
    public boolean setAccountActive(int accountId, boolean active) {
        Preferences preferences = new Preferences(context);
        boolean current = String.valueOf(accountId).equals(preferences.getSettings().getAccountId());
        if (current) {
            preferences.getSettings().setAccountActive(active);
        }
        return current;
    }

    /**
     * Logs in again with the stored credentials and starts SIP, which registers the account.
     */
    public void reregister() {
        AccountManager2.getInstance().autoLogin();
        ZalteriaSdk.getTelephony().initialize(context);
    }

    // ------------------------------------------------------------------ favourites

    public List<ContactEntry> getFavorites() {
        return entries(db().query("favorites", new String[] { "_id", "contactId", "name", "number" }, null, null,
                null, null, "name COLLATE NOCASE"));
    }

    /**
     * Saves a favourite, or removes it when it is no longer marked as one.
     */
    public void saveOrUpdateContact(ContactEntry entry) {
        String[] key = { String.valueOf(entry.contactId), String.valueOf(entry.number) };
        if (!entry.isFavorite()) {
            db().delete("favorites", "contactId=? AND number=?", key);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("contactId", entry.contactId);
        values.put("name", entry.name);
        values.put("number", entry.number);
        if (db().update("favorites", values, "contactId=? AND number=?", key) == 0) {
            entry.id = db().insert("favorites", null, values);
        }
    }

    /**
     * The app users found in the address book (callator_connections).
     */
    public List getContacts() {
        return entries(db().query("callator_connections", new String[] { "_id", "contactId", "NULL", "number" },
                null, null, null, null, null));
    }

    private static List<ContactEntry> entries(Cursor c) {
        List<ContactEntry> list = new ArrayList<ContactEntry>();
        try {
            while (c.moveToNext()) {
                ContactEntry entry = new ContactEntry();
                entry.id = c.getLong(0);
                entry.contactId = c.getLong(1);
                entry.name = c.getString(2);
                entry.number = c.getString(3);
                list.add(entry);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ------------------------------------------------------------------ recent calls

    /**
     * The calls logged for this account number, newest first.
     */
    public List<RecentCall> getRecents(String ownNumber) {
        Cursor c = db().query("recent_calls", new String[] { "_id", "contactId", "name", "mobile_no", "time",
                "call_type", "duration" }, "userName=?", new String[] { String.valueOf(ownNumber) }, null, null,
                "time DESC");
        List<RecentCall> list = new ArrayList<RecentCall>();
        try {
            while (c.moveToNext()) {
                RecentCall call = new RecentCall();
                call.id = c.getLong(0);
                call.contactId = c.getLong(1);
                call.name = c.getString(2);
                call.number = c.getString(3);
                call.time = c.getLong(4);
                call.callType = c.getInt(5);
                call.duration = c.getLong(6);
                list.add(call);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void deleteAllRecents() {
        db().delete("recent_calls", null, null);
    }

    /**
     * Removes one call from the log.
     */
    public void deleteRecent(long id) {
        db().delete("recent_calls", "_id=?", new String[] { String.valueOf(id) });
    }

    /**
     * A contact was saved for a number of the call log: the calls with any number of that contact
     * get its id and name, whatever their call type.
     */
    public void updateRecentContact(long contactId, String name, int callType) {
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) },
                null);
        if (phones == null) {
            return;
        }
        List<String> numbers = new ArrayList<String>();
        try {
            while (phones.moveToNext()) {
                numbers.add(phones.getString(0));
            }
        } finally {
            phones.close();
        }
        Cursor c = db().query("recent_calls", new String[] { "_id", "mobile_no" }, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                for (String number : numbers) {
                    if (PhoneNumberUtils.compare(number, c.getString(1))) {
                        ContentValues values = new ContentValues();
                        values.put("contactId", contactId);
                        values.put("name", name);
                        db().update("recent_calls", values, "_id=?", new String[] { c.getString(0) });
                        break;
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Logs a call as it starts and returns the row id for logEnd. A time of 0 means now.
     */
    public long logStart(long contactId, String name, String number, CallDirection direction, long duration,
            String ownNumber, long time) {
        ContentValues values = new ContentValues();
        values.put("contactId", contactId);
        values.put("name", name);
        values.put("mobile_no", number);
        values.put("call_type", direction.ordinal());
        values.put("duration", duration);
        values.put("userName", ownNumber);
        values.put("time", time == 0L ? System.currentTimeMillis() : time);
        return db().insert("recent_calls", null, values);
    }

    /**
     * Stores the length of the call in seconds.
     */
    public void logEnd(long durationMillis, int id) {
        ContentValues values = new ContentValues();
        values.put("duration", durationMillis / 1000);
        db().update("recent_calls", values, "_id=?", new String[] { String.valueOf(id) });
    }
}
