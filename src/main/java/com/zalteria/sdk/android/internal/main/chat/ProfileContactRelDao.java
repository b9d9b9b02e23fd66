/*
 * Only supplies the CREATE TABLE statement for profile_contact_rel_table, which links a profile_id
 * to a contact_id. The private constructor and the lack of any factory leave the static
 * getCreateTableSql as the only member to call.
 */
package com.zalteria.sdk.android.internal.main.chat;

public class ProfileContactRelDao
{
    private static final String tag = "[SDK_IM] -" + ProfileContactRelDao.class.getSimpleName();

    private ProfileContactRelDao()
    {
    }

    public final static String getCreateTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS profile_contact_rel_table( _id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, contact_id INTEGER )";
    }
}
