/*
 * Keeps user profiles in the Profile table of ProfileDatabase: createTableSql defines the schema,
 * the insert and update methods write rows, and the find and fetch methods turn matching rows back
 * into profile objects through readProfile. Rows are addressed either by the numeric _id key or by
 * the text id column, and each method uses one of the two. The active flag follows the SIM flag:
 * each delete and each SIM insert calls resetActiveProfiles, which marks SIM rows active and
 * non-SIM rows inactive. The class keeps no data of its own beyond its lazily built singleton; all
 * profile data lives in the database.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.Conversation;
import com.zalteria.sdk.android.internal.profile.ProfileDatabase;
import com.zalteria.sdk.android.internal.profile.UserProfile;

import java.io.File;
import java.util.ArrayList;

public class ProfileStore {


    private static final String TAG = "[PROFILE]" + " -" + ProfileStore.class.getSimpleName();

    /**
     * Set once under the class lock by getInstance; volatile makes the fully built object visible
     * to threads that read the field outside the lock.
     */
    public static volatile ProfileStore instance;

    private ProfileStore() {
    }

    /**
     * Create the profile table.
     * 
     * @return the Query
     */
    public static String createTableSql() {

        StringBuilder sb = new StringBuilder();
        // Column order matters because readProfile reads by position: _id is 0, id 1, phoneNumber
        // 12, profileImageLocalPath 16, profile_status 18 and voiceMailLocalPath 24. A column
        // added anywhere but the end shifts those indexes. IF NOT EXISTS lets the statement run
        // again on an existing database without error.
        sb.append("CREATE TABLE IF NOT EXISTS " + "Profile" + " ").append(
                "( ").append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ").append("id TEXT, ")
                .append("profileName TEXT, ").append("isActive INTEGER, ")
                .append("expiryDate TEXT, ").append("activationDate TEXT, ")
                .append("callBadgeCount INTEGER, ").append("muteNotifications INTEGER, ")
                .append("isSIMProfile INTEGER, ").append("imBadgeCount INTEGER, ")
                .append("voicemailBadgeCount INTEGER, ").append("smsBadgeCount INTEGER, ")
                .append("phoneNumber TEXT, ").append("profileImageServerPath TEXT, ")
                .append("isSyncedWithServer INTEGER, ").append("isProfileImageDownloaded INTEGER, ")
                .append("profileImageLocalPath TEXT, ").append("profile_state INTEGER, ")
                .append("profile_status INTEGER, ").append("country TEXT, ").append("city TEXT, ")
                .append("state TEXT, ").append("is_free_vn INTEGER, ")
                .append("voiceMailSettings INTEGER, ")// 23
                .append("voiceMailLocalPath VARCHAR").append(" );"); // 24

        return sb.toString();
    }

    /**
     * Get the singleton instance.
     * 
     * @return
     */
    public static ProfileStore getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (ProfileStore.class) {
                if (instance == null) {
                    instance = new ProfileStore();
                }
            }
        }
        return instance;
    }

    /**
     * Closes the cursor
     * 
     * @param cursor
     */
    private void closeCursor(Cursor cursor) {
        // A null cursor is ignored, and any exception from close is swallowed, so cleanup after a
        // query never throws.
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Makes the active flag follow the SIM flag. Example: row A (SIM, inactive) and row B
     * (non-SIM, active) end with A active and B inactive. If no SIM row exists, every non-SIM row
     * ends inactive and findActiveProfile returns null. A row whose isSIMProfile is neither 1 nor
     * 0 is matched by neither update.
     */
    private void resetActiveProfiles() {
        String whereClauseActive = "isSIMProfile" + " = ?";
        String[] selectionArgsActive = {
            "1"
        };

        /**
         * Resetting the active set to 1 ie, true.
         */
        ContentValues activeValues = new ContentValues();
        activeValues.put("isActive", 1);

        ProfileDatabase.getInstance().update("Profile", activeValues,
                whereClauseActive, selectionArgsActive);

        /**
         * Resetting all other sets to false.
         */

        ContentValues values = new ContentValues();
        values.put("isActive", 0);
        String whereClause = "isSIMProfile" + " = ?";
        String[] selectionArgs = {
            "0"
        };
        ProfileDatabase.getInstance().update("Profile", values, whereClause,
                selectionArgs);
    }

    /**
     * Read & parse a profile from the cursor
     * 
     * @param cursor
     * @return
     */
    public UserProfile readProfile(Cursor cursor) {
        // Precondition: the cursor is on a row and carries every column in createTableSql order;
        // the callers here query with a null column list for this. Columns 5 to 7, 9 to 11, 13 to
        // 15, 17 and 22 are not read.
        UserProfile p = new UserProfile();

        // Column indexes follow the column order in createTableSql()
        p.setDbId(cursor.getLong(0));
        p.setProfileId(cursor.getString(1));
        p.setNumber(cursor.getString(12));
        p.setProfileName(cursor.getString(2));
        p.setExpire(cursor.getString(4));
        // Flags are stored as 0 or 1, and any value other than 1 maps to false.
        p.setSimProfile(cursor.getInt(8) == 1);
        p.setActive(cursor.getInt(3) == 1);

        p.setCountry(cursor.getString(19));
        p.setCity(cursor.getString(20));
        p.setState(cursor.getString(21));

        String path = cursor.getString(16);
        // A null or empty path leaves the local image unset instead of building a Uri from an
        // empty file name.
        if (!TextUtils.isEmpty(path)) {
            p.setProfileLocalImage(Uri.fromFile(new File(path)));
        }

        // profile_status (index 18) is read as a MuteMode ordinal. A negative value is clamped to
        // 0, so a stored -1 gives values()[0]. insertProfileDetailed writes 0 here.
        int on_off = cursor.getInt(18);
        if (on_off < 0)
            on_off = 0;
        p.setAvailability(Conversation.MuteMode.values()[on_off]);

        // voiceMailSettings (index 23) is read as a NotificationMode ordinal with the same clamp.
        // The voicemail path methods store the Custom ordinal in this column.
        int status = cursor.getInt(23);
        if (status < 0)
            status = 0;
        p.setVoiceMailSetting(Conversation.NotificationMode.values()[status]);

        p.setVoiceMailPath(cursor.getString(24));

        return p;
    }

    /**
     * Find a profile by ID
     * 
     * @param id
     * @return
     */
    public Conversation findById(String id) {
        // Runs the same lookup as fetchById, but any exception from the query or from readProfile
        // is swallowed and reported as null. A caller therefore cannot tell a failure from a
        // missing row. If several rows match, only the first is returned.
        Cursor c = null;
        String where = "id" + " = ?";
        String[] whereArgs = {
            id
        };
        try {
            c = ProfileDatabase.getInstance().query("Profile", null, where,
                    whereArgs, null, null, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return readProfile(c);
            }
        } catch (Exception ex) {
        } finally {
            if (c != null) {
                // The finally block closes the cursor on the early return inside the try as well
                // as after a failure.
                c.close();
            }
        }
        return null;
    }

    /**
     * Delete a profile by database id
     * 
     * @param dbId
     */
    public void deleteProfile(long dbId) {
        // Deletes by the numeric primary key. deleteProfile(String) matches the text id column
        // instead.
        String where = "_id" + " = ?";
        String[] whereArgs = {
            String.valueOf(dbId)
        };
        ProfileDatabase.getInstance().delete("Profile", where, whereArgs);

        // Recomputes the active flags after the removal, so deleting the only SIM row leaves no
        // active profile.
        resetActiveProfiles();
    }

    public void updateProfile(Conversation profile, String profileName, String country,
            String state, String city, String expiryDate, boolean isFreeVn,
            int voiceMailSettings, int profileStatus, String phoneNumber) {
        // A null profile makes this a no-op. Rows are matched by id against
        // profile.getProfileId(). The isActive, isSIMProfile and image columns are left as they
        // are.
        if (profile != null) {
            ContentValues conVal = new ContentValues();
            conVal.put("profileName", profileName);
            conVal.put("country", country);
            conVal.put("expiryDate", expiryDate);
            conVal.put("state", state);
            conVal.put("city", city);
            conVal.put("is_free_vn", isFreeVn ? 1 : 0);
            conVal.put("voiceMailSettings", voiceMailSettings);
            conVal.put("profile_status", profileStatus);
            conVal.put("phoneNumber", phoneNumber);

            // Every row with this id is updated, so rows that share an id all receive the same
            // values.
            String whereClause = "id" + " = ?";
            String[] selectionArgs = {
                profile.getProfileId()
            };
            ProfileDatabase.getInstance().update("Profile", conVal, whereClause,
                    selectionArgs);
        }
    }

    public void insertProfile(String id, String phoneNumber, String profileName,
            String profileCountry, String profileState, String profileCity,
            String profileExpiryDate, boolean isSimPofile) {
        // Delegates with isFreeVn set to false and the voicemail setting set to 0 as defaults.
        insertProfileDetailed(id, phoneNumber, profileName, profileCountry, profileState,
                profileCity, profileExpiryDate, isSimPofile, false, 0);
    }

    public void insertProfileDetailed(String id, String phoneNumber, String profileName,
            String profileCountry, String profileState, String profileCity,
            String profileExpiryDate, boolean isSimPofile, boolean isFreeVn, int voicemailSettings) {

        // Skips the insert when a row with this id already exists, so duplicate ids are not added
        // here. The lookup lets query failures propagate, so a failed lookup does not lead to an
        // insert.
        if (fetchById(id) == null) {
            ContentValues conVal = new ContentValues();
            conVal.put("id", id);
            conVal.put("phoneNumber", phoneNumber);
            conVal.put("profileName", profileName);
            conVal.put("country", profileCountry);
            conVal.put("expiryDate", profileExpiryDate);
            conVal.put("state", profileState);
            conVal.put("city", profileCity);
            // New rows start inactive; for a SIM profile the reset below flips this to 1.
            conVal.put("isActive", 0);
            // The deletion state is stored as the ordinal of Created, so reordering DeletionState
            // would change the meaning of existing rows.
            conVal.put("profile_state", Conversation.DeletionState.Created.ordinal());
            conVal.put("is_free_vn", isFreeVn ? 1 : 0);
            conVal.put("voiceMailSettings", voicemailSettings);
            // A status of 0 is what readProfile maps to MuteMode.values()[0].
            conVal.put("profile_status", 0);
            conVal.put("isSIMProfile", isSimPofile != false ? 1 : 0);
            ProfileDatabase.getInstance().insert("Profile", null, conVal);

            /**
             * Resetting all other sets to false
             */
            if (isSimPofile) {
                // Only a SIM insert triggers the reset. A non-SIM insert keeps the current active
                // flags, and the new row stays inactive.
                resetActiveProfiles();
            }
        }
    }

    public boolean updateProfileImagePath(long dbId, String localPath) {
        boolean status = false;
        // Returns false and writes nothing when localPath is null. Otherwise it returns true once
        // the update is issued, whether or not a row has this _id. A new path also sets
        // isProfileImageDownloaded back to 0.
        if (localPath != null) {
            ContentValues values = new ContentValues();
            values.put("profileImageLocalPath", localPath);
            values.put("isProfileImageDownloaded", 0);
            String mClause = "_id" + " =?";
            String[] mArgs = {
                String.valueOf(dbId)
            };
            ProfileDatabase.getInstance().update("Profile", values, mClause, mArgs);
            status = true;
        }

        return status;
    }

    public boolean updateProfileImageDownloaded(String id, int isImageDownloaded) {
        boolean status = false;
        // Matches the text id column. A null id skips the write and returns false, and a true
        // result does not confirm that any row matched.
        if (id != null) {
            ContentValues values = new ContentValues();
            values.put("isProfileImageDownloaded", isImageDownloaded);
            String mClause = "id" + " =?";
            String[] mArgs = {
                String.valueOf(id)
            };
            ProfileDatabase.getInstance().update("Profile", values, mClause, mArgs);
            status = true;
        }

        return status;
    }

    public boolean updateVoiceMailPath(String profileId, String path) {
        boolean status = false;
        // A null path skips both columns and returns false.
        if (path != null) {
            ContentValues values = new ContentValues();
            values.put("voiceMailLocalPath", path);
            // The ordinal is written as text. The INTEGER affinity of the column stores it as a
            // number. profileId is matched against the id column.
            values.put("voiceMailSettings",
                    String.valueOf(Conversation.NotificationMode.Custom.ordinal()));
            String mClause = "id" + " =?";
            String[] mArgs = {
                profileId
            };
            ProfileDatabase.getInstance().update("Profile", values, mClause, mArgs);
            status = true;
        }

        return status;
    }

    public boolean updateProfileImage(String pId, String path, int imageDownloadStatus) {
        boolean status = false;
        // Sets the path and the download flag together, matched by text id. pId goes through
        // String.valueOf, so a null pId is bound as the text "null" and the write is not skipped.
        if (path != null) {
            ContentValues values = new ContentValues();
            values.put("profileImageLocalPath", path);
            values.put("isProfileImageDownloaded", imageDownloadStatus);
            String mClause = "id" + " =?";
            String[] mArgs = {
                String.valueOf(pId)
            };
            ProfileDatabase.getInstance().update("Profile", values, mClause, mArgs);
            status = true;
        }

        return status;
    }

    /**
     * Returns the first row whose phoneNumber matches, or null. This is the same query and result
     * as fetchByPhoneNumber, and query exceptions are not caught.
     */
    public Conversation findByPhoneNumber(String phoneNumber) {
        String where = "phoneNumber" + " = ?";
        String[] whereArgs = {
            phoneNumber
        };
        Cursor c = ProfileDatabase.getInstance().query("Profile", null, where,
                whereArgs, null, null, null);
        Conversation p = null;
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            p = readProfile(c);
        }
        closeCursor(c);
        return p;
    }

    /**
     * Makes the same two writes as updateVoiceMailPath, but chooses the row by the numeric _id
     * key.
     */
    public boolean updateVoiceMailPathById(long id, String path) {
        boolean status = false;
        if (path != null) {
            ContentValues values = new ContentValues();
            values.put("voiceMailLocalPath", path);
            values.put("voiceMailSettings",
                    String.valueOf(Conversation.NotificationMode.Custom.ordinal()));
            String mClause = "_id" + " =?";
            String[] mArgs = {
                String.valueOf(id)
            };
            ProfileDatabase.getInstance().update("Profile", values, mClause, mArgs);
            status = true;
        }

        return status;
    }

    /**
     * After resetActiveProfiles this is a SIM row. If several rows are active, only the first one
     * the cursor yields is returned.
     */
    public Conversation findActiveProfile() {
        String where = "isActive" + " = ?";
        String[] whereArgs = {
            "1"
        };
        Cursor c = ProfileDatabase.getInstance().query("Profile", null, where,
                whereArgs, null, null, null);
        Conversation p = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            p = readProfile(c);
        }

        closeCursor(c);
        return p;
    }

    public String findIdByPhoneNumber(String phoneNumber) {
        String id = null;
        String where = "phoneNumber" + " = ?";
        String[] whereArgs = {
            phoneNumber
        };
        String[] columns = {
            "id"
        };
        // Only the id column is projected, so it sits at index 0 and readProfile cannot be used on
        // this cursor. Returns null when no row has the number.
        Cursor c = ProfileDatabase.getInstance().query("Profile", columns, where,
                whereArgs, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            id = c.getString(0);
        }
        closeCursor(c);
        return id;
    }

    /*
     * Find a sim profile
     */
    public Conversation findSimProfile() {
        // Returns the first row flagged as SIM, or null when there is none.
        String where = "isSIMProfile" + " = ?";
        String[] whereArgs = {
            "1"
        };
        Cursor c = ProfileDatabase.getInstance().query("Profile", null, where,
                whereArgs, null, null, null);
        Conversation p = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            p = readProfile(c);
        }

        closeCursor(c);
        return p;
    }

    /**
     * Find a profile by ID
     * 
     * @param id
     * @return
     */
    public Conversation fetchById(String id) {
        // Same query as findById but without the catch, so failures reach the caller;
        // insertProfileDetailed uses this method as its existence check.
        String where = "id" + " = ?";
        String[] whereArgs = {
            id
        };
        Cursor c = ProfileDatabase.getInstance().query("Profile", null, where,
                whereArgs, null, null, null);
        Conversation p = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            p = readProfile(c);
        }
        closeCursor(c);
        return p;
    }

    /**
     * Find a profile by phone number
     * 
     * @param phoneNumber
     * @return
     */
    public Conversation fetchByPhoneNumber(String phoneNumber) {
        String where = "phoneNumber" + " = ?";
        String[] whereArgs = {
            phoneNumber
        };
        Cursor c = ProfileDatabase.getInstance().query("Profile", null, where,
                whereArgs, null, null, null);
        Conversation p = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            p = readProfile(c);
        }
        closeCursor(c);
        return p;
    }

    /**
     * Get All Profiles
     * 
     * 
     * @return
     */
    public ArrayList<Conversation> getAllProfiles() {

        // The list is created before the query, so an empty table gives an empty list, never null.
        ArrayList<Conversation> userProfiles = new ArrayList<Conversation>();
        Cursor c = ProfileDatabase.getInstance().query("Profile", null, null, null,
                null, null, null);
        Conversation tempUserProfile = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            for (int i = 0; i < c.getCount(); i++) {
                // Each row is visited by absolute position from 0 to count minus 1 and converted
                // with readProfile, so the list keeps the cursor's row order.
                c.moveToPosition(i);
                tempUserProfile = readProfile(c);
                userProfiles.add(tempUserProfile);
            }
        }
        closeCursor(c);
        return userProfiles;
    }

    /**
     * To get the user profiles Ids in an String ArrayList
     * 
     * @return String ArrayList userId
     */
    public ArrayList<String> getAllProfileIds() {

        ArrayList<String> userProfileIds = new ArrayList<String>();
        String[] columns = {
            "id"
        };

        // Only the id column is projected and read at index 0 of each row. Duplicate ids are kept,
        // each as its own entry.
        Cursor c = ProfileDatabase.getInstance().query("Profile", columns, null,
                null, null, null, null);
        String tempUserProfileId = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                tempUserProfileId = c.getString(0);
                userProfileIds.add(tempUserProfileId);
            }
        }
        closeCursor(c);
        return userProfileIds;
    }

    public void deleteProfile(String pId) {
        // Removes every row with this text id, then recomputes the active flags as
        // deleteProfile(long) does.
        String where = "id" + " = ?";
        String[] whereArgs = {
            pId
        };
        ProfileDatabase.getInstance().delete("Profile", where, whereArgs);
        resetActiveProfiles();
    }

}
