/*
 * Stores in-app purchases in the unconsumed_inapp table through DatabaseManager, keyed by purchase
 * token. Booleans are written as 1 or 0 and read back as true only for exactly 1. Rows become
 * InventoryItem objects. A row the InventoryItem constructor rejects with JSONException is
 * skipped, so findByToken returns null and getAll returns a shorter list.
 */
package com.belbelio.android.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.belbelio.android.util.billing.InventoryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class UnconsumedPurchaseDao {

	private String nullToEmpty(String str)
	{
		// Maps null to empty so the where argument is never null; a null token then matches only a
		// row whose token is the empty string.
		return TextUtils.isEmpty(str) ? "" : str;
	}
	
	public int updateStates(String token, boolean consumed, boolean verified) {
		ContentValues values = new ContentValues();

		int intConsumed = consumed ? 1 : 0;
		int intVerified = verified ? 1 : 0;
		values.put("consumed", intConsumed);
		values.put("verified", intVerified);
		// Returns the number of rows changed, which is 0 when no row has this token.
		return DatabaseManager.getInstance().update(
				"unconsumed_inapp", 
				values, 
				"purchaseToken=?", 
				new String[]{nullToEmpty(token)}
				);
	}
	
	/**
	 * Inserts a purchase and returns the inserted row id.
	 */
	public long insertPurchase(String purchaseToken, String purchaseData,
			String transactionSignature, boolean isConsumed, boolean isVerified) {
		ContentValues values = new ContentValues();

		int intConsumed = isConsumed ? 1 : 0;
		int intVerified = isVerified ? 1 : 0;
		values.put("purchaseToken", purchaseToken);
		values.put("purchaseData", purchaseData);
		values.put("transactionSignature", transactionSignature);
		values.put("consumed", intConsumed);
		values.put("verified", intVerified);
		// Returns -1 if the insert fails, for example when the token already exists, because
		// purchaseToken is the primary key.
		return DatabaseManager.getInstance().insert(
				"unconsumed_inapp", 
				null, 
				values
				);
	}

	public InventoryItem findByToken(String purchaseToken) {
		InventoryItem item = null;
		Cursor cursor = DatabaseManager.getInstance().rawQuery(
				"SELECT * FROM unconsumed_inapp WHERE purchaseToken = ?", new String[] {
				purchaseToken });
		// Only the first row is read; since the token is the primary key, there is at most one
		// row.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String data = cursor.getString(cursor
					.getColumnIndex("purchaseData"));
			String signature = cursor.getString(cursor
					.getColumnIndex("transactionSignature"));
			int dbIntConsumed = cursor.getInt(cursor
					.getColumnIndex("consumed"));
			int dbIntVerified = cursor
					.getInt(cursor.getColumnIndex("verified"));

			boolean isConsumed = dbIntConsumed == 1;
			boolean isVerified = dbIntVerified == 1;
			try {
				item = new InventoryItem(data, signature, isConsumed,
						isVerified);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return item;
	}

	public List<InventoryItem> getAll() {
		List<InventoryItem> data = new ArrayList<>();

		Cursor cursor = DatabaseManager.getInstance().query("unconsumed_inapp",
				null, null, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Visits every row in order; a row that fails to parse is left out and the loop goes
			// on to the next.
			while (!cursor.isAfterLast()) {
				String purchaseData = cursor.getString(cursor
						.getColumnIndex("purchaseData"));
				String transactionSignature = cursor.getString(cursor
						.getColumnIndex("transactionSignature"));
				int dbIntConsumed = cursor.getInt(cursor
						.getColumnIndex("consumed"));
				int dbIntVerified = cursor.getInt(cursor
						.getColumnIndex("verified"));

				boolean isConsumed = dbIntConsumed == 1;
				boolean isVerified = dbIntVerified == 1;
				try {
					data.add(new InventoryItem(purchaseData, transactionSignature, isConsumed, isVerified));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return data;
	}

	/**
	 * purchaseData is not used; only the token selects the row to delete.
	 */
	public boolean deleteByToken(String purchaseToken, String purchaseData) {
		boolean succeed = false;
		int count = DatabaseManager.getInstance().delete("unconsumed_inapp", "purchaseToken=?",
				new String[] { purchaseToken });

		// True when at least one row was removed.
		if (count > 0) {
			succeed = true;
		}

		return succeed;
	}
}
