/*
 * Stores top-up package rows in the top_up table and reads them back by currency. createTableSql
 * gives the schema, and getInstance gives the lazily built singleton. findTopUpsByCurrency queries
 * DatabaseManager2 and copies each matching row into a ChatDetails object.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.database.Cursor;

import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;

public class TopUpStore {

    private static volatile TopUpStore instance;

    private TopUpStore() {
    }

    public static final String createTableSql() {

        // Every data column is declared VCHAR, so prices and bonus figures are stored and read
        // back as text.
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("CREATE TABLE IF NOT EXISTS ");
        sbuilder.append("top_up");
        sbuilder.append("( ");
        sbuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sbuilder.append("package_id").append(" VCHAR, ");
        sbuilder.append("priceFromFES").append(" VCHAR, ");
        sbuilder.append("priceFromPlay").append(" VCHAR, ");
        sbuilder.append("currencyCode").append(" VCHAR, ");
        sbuilder.append("packageName").append(" VCHAR, ");
        sbuilder.append("bonusPoints").append(" VCHAR, ");
        sbuilder.append("bonusPercent").append(" VCHAR ");
        sbuilder.append(")");

        return sbuilder.toString();
    }

    public static TopUpStore getInstance() {
        // Uses the same double-checked pattern as ProfileStore: the volatile field plus the second
        // null check inside the lock yield a single instance across threads.
        if (instance == null) {
            synchronized (TopUpStore.class) {
                if (instance == null) {
                    instance = new TopUpStore();
                }
            }
        }
        return instance;
    }

    public ArrayList<ChatDetails> findTopUpsByCurrency(String currency) {
        ArrayList<ChatDetails> topUps = new ArrayList<ChatDetails>();
        // A null currency skips the query and returns an empty list. When no row matches, the list
        // is also empty, never null.
        if (currency != null) {
            String where = "currencyCode" + "=?";
            String[] whereArgs = {
                currency
            };
            Cursor cursor = DatabaseManager2.getInstance().query("top_up",
                    null, where, whereArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Walks from the first row until the cursor is past the last. Columns are looked
                // up by name, so this loop does not depend on column order.
                while (!cursor.isAfterLast()) {

                    ChatDetails entry = new ChatDetails();
                    entry.setExtra(cursor.getString(cursor.getColumnIndex("bonusPoints")));
                    entry.setTopic(cursor.getString(cursor.getColumnIndex("bonusPercent")));
                    entry.setSubject(cursor.getString(cursor.getColumnIndex("currencyCode")));
                    entry.setRoomId(cursor.getString(cursor.getColumnIndex("package_id")));
                    // priceFromFES feeds both creator and roomName, and priceFromPlay goes to
                    // ownerId.
                    entry.setCreator(cursor.getString(cursor
                            .getColumnIndex("priceFromFES")));
                    entry.setRoomName(cursor.getString(cursor
                            .getColumnIndex("priceFromFES")));
                    entry.setOwnerId(cursor.getString(cursor
                            .getColumnIndex("priceFromPlay")));
                    topUps.add(entry);
                    cursor.moveToNext();
                }
            }

            // The cursor is closed after the loop, including when the query returned no rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return topUps;
    }

}
