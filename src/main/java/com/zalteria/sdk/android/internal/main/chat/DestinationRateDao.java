/*
 * Caches call rates per country and currency in destination_rates. saveRates wraps each Location
 * in a SipProfile together with the currency code and upserts it inside one transaction.
 * updateRate first rewrites any row matching countryISO and currencyCode, and insertRate adds a
 * row when the update changed nothing. Null or empty text is stored as an empty string, so the
 * update's match keys agree with what insert wrote. getRatesByCurrency reads rows back into
 * Location objects, with the country code as the name and the fixed and mobile rates as latitude
 * and longitude.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.a.sip.SipProfile;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;

import java.util.ArrayList;
import java.util.List;

public class DestinationRateDao
{
    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed object.
     */
    private static volatile DestinationRateDao instance;

    private DestinationRateDao()
    {

    }

    public final static String getCreateTableSql()
    {
        // Readers use index 1 for countryISO, 3 for rate_fixed and 4 for rate_mobile.
        return "CREATE TABLE IF NOT EXISTS destination_rates (_id INTEGER PRIMARY KEY AUTOINCREMENT, countryISO VARCHAR, currencyCode VARCHAR, rate_fixed VARCHAR, rate_mobile VARCHAR, minutes_fixed VARCHAR, minutes_mobile VARCHAR );";
    }

    public static DestinationRateDao getInstance()
    {
        if (instance == null)
        {
            synchronized (DestinationRateDao.class)
            {
                if (instance == null)
                {
                    instance = new DestinationRateDao();
                }
            }
        }

        return instance;
    }

    /**
     * update table Replace data (insert if no data,update if exists)
     * 
     * @param currencyCode
     * @param rates
     */
    public int saveRates(String currencyCode, List<Location> rates)
    {
        // With nothing to write, returns 0 without opening a transaction.
        if (TextUtils.isEmpty(currencyCode) || rates == null || rates.size() == 0)
        {
            return 0;
        }

        SQLiteDatabase db = DatabaseManager2.getInstance().getWritableDatabase();
        // endTransaction in finally commits only if setTransactionSuccessful was reached;
        // otherwise the transaction is rolled back.
        db.beginTransaction();
        boolean hasError = false;
        int countInsert = 0;
        int countUpdate = 0;

        try
        {
            int rcf = 0;
            for (Location rate : rates)
            {
                // The SipProfile getters supply the column values for both updateRate and
                // insertRate.
                SipProfile profile = new SipProfile(currencyCode, rate);
                rcf = updateRate(profile);
                // A result of 0 means no row exists yet for this country and currency, so one is
                // inserted. For example, with two rates where the first country is already stored
                // and the second is new, countUpdate is 1, countInsert is 1 and the method returns
                // 2.
                if (rcf <= 0)
                {
                    insertRate(profile);
                    countInsert++;
                }
                else
                {
                    countUpdate++;
                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // Any exception makes the whole call return 0.
            hasError = true;
        }
        finally
        {
            db.endTransaction();
        }

        if (hasError)
        {
            return 0;
        }
        else
        {
            // Equals the number of Locations processed, one per element of rates, split between
            // updates and inserts.
            return countInsert + countUpdate;
        }
    }

    /**
     * insert data
     * 
     * @param rate
     */
    public void insertRate(SipProfile rate)
    {
        String countryISO = rate.getCountryIso();
        String currencyCode = rate.getCurrencyCode();
        String rateFixed = rate.getRateFixed();
        String rateMobile = rate.getRateMobile();
        String minutesFixed = rate.getMinutesFixed();
        String minutesMobile = rate.getMinutesMobile();
        ContentValues contentValues = new ContentValues();
        contentValues.put("countryISO", emptyIfNull(countryISO));
        contentValues.put("currencyCode", emptyIfNull(currencyCode));
        contentValues.put("rate_fixed", emptyIfNull(rateFixed));
        contentValues.put("rate_mobile", emptyIfNull(rateMobile));
        contentValues.put("minutes_fixed", emptyIfNull(minutesFixed));
        contentValues.put("minutes_mobile", emptyIfNull(minutesMobile));
        try
        {
            // A constraint violation is swallowed here, and saveRates still counts the rate as
            // inserted.
            DatabaseManager2.getInstance().insert("destination_rates", null, contentValues);
        }
        catch (SQLiteConstraintException exception)
        {
        }
    }

    private String emptyIfNull(String str)
    {
        // TextUtils.isEmpty is true for both null and "", so both come back as "".
        if (TextUtils.isEmpty(str))
        {
            return "";
        }
        else
        {
            return str;
        }
    }

    /**
     * update data
     * 
     * @param rate
     * @return affect data rows
     */
    public int updateRate(SipProfile rate)
    {
        String countryISO = rate.getCountryIso();
        String currencyCode = rate.getCurrencyCode();
        String rateFixed = rate.getRateFixed();
        String rateMobile = rate.getRateMobile();
        String minutesFixed = rate.getMinutesFixed();
        String minutesMobile = rate.getMinutesMobile();
        ContentValues contentValues = new ContentValues();
        contentValues.put("countryISO", emptyIfNull(countryISO));
        contentValues.put("currencyCode", emptyIfNull(currencyCode));
        contentValues.put("rate_fixed", emptyIfNull(rateFixed));
        contentValues.put("rate_mobile", emptyIfNull(rateMobile));
        contentValues.put("minutes_fixed", emptyIfNull(minutesFixed));
        contentValues.put("minutes_mobile", emptyIfNull(minutesMobile));

        String whereClause = "countryISO=? AND currencyCode=?";
        // The match keys pass through emptyIfNull just like the stored values, so a rate with no
        // country matches rows stored with "".
        String[] whereArgs = new String[] { emptyIfNull(countryISO), emptyIfNull(currencyCode) };

        // Returns the number of rows changed; if several rows share this country and currency, all
        // of them are overwritten.
        return DatabaseManager2.getInstance().update("destination_rates", contentValues,
                whereClause, whereArgs);
    }
    
    public ArrayList<Location> getRatesByCurrency(String currencyCode)
    {
        ArrayList<Location> countries = new ArrayList<Location>();
        // A null currency returns an empty list without querying.
        if (currencyCode != null)
        {
            String selection = "currencyCode=?";
            String[] selectionArgs = { String.valueOf(currencyCode) };
            Cursor cursor = DatabaseManager2.getInstance().query("destination_rates", null,
                    selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // moveToFirst followed by isAfterLast walks every row once.
                while (!cursor.isAfterLast())
                {
                    String countryISO = cursor.getString(1);
                    String rateFixed = cursor.getString(3);
                    String rateMobile = cursor.getString(4);
                    Location location = new Location();
                    location.setName(countryISO);
                    // Float.valueOf parses the stored rate text, e.g. "0.12" gives 0.12f. Text
                    // that is not a number throws NumberFormatException out of this method.
                    location.setLatitude(Float.valueOf(rateFixed));
                    location.setLongitude(Float.valueOf(rateMobile));
                    countries.add(location);
                    cursor.moveToNext();
                }
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }
        return countries;
    }
}
