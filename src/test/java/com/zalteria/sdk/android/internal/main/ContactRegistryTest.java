/*
 * Exercises contact lookups and contact groups through getContactService(). Before each test, an
 * in-memory content provider is registered under the contacts authority and given three phone
 * rows: two for contact 7 and one for contact 9. Lookups by number, by name and by id are answered
 * from those rows. The group test creates a group and adds two members, renames the group and
 * finds it by a member's contact id, then reads and finds members, and finally deletes one member
 * and then the group.
 */
package com.zalteria.sdk.android.internal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.ChatRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

/** Device contacts and the SDK's contact groups, through getContactService(). */
public class ContactRegistryTest extends AppProcess {

    /** The device's contacts provider: phone rows, the contacts made of them, and number look-ups. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * An in-memory database, as SQLiteDatabase.create(null) makes, holding one row per phone
         * number.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Contact fields are repeated on each phone row. has_phone_number defaults to 1, so
            // every contact built from these rows reports having a number.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                    + " lookup TEXT, data1 TEXT, has_phone_number INTEGER DEFAULT 1)");
            return true;
        }

        public void add(long contactId, String name, String number) {
            ContentValues v = new ContentValues();
            v.put("contact_id", contactId);
            v.put("display_name", name);
            // Lookup keys follow the contact id, so contact 7 gets lk7.
            v.put("lookup", "lk" + contactId);
            v.put("data1", number);
            db.insert("data", null, v);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Gives one row per contact_id, renamed to _id. Contact 7's two phone rows fold into
            // one row, and since their name and key are equal, it makes no difference which row
            // SQLite takes.
            String contacts = "(SELECT contact_id AS _id, display_name, lookup, has_phone_number FROM data GROUP BY contact_id)";
            String table = "data";
            List<String> path = uri.getPathSegments();
            // A phone_lookup path matches data1 exactly against the escaped number in its second
            // segment, so +46709876543 gives _id 9.
            if ("phone_lookup".equals(path.get(0))) {
                table = "(SELECT contact_id AS _id, display_name, lookup FROM data WHERE data1 = "
                        + DatabaseUtils.sqlEscapeString(path.get(1)) + ")";
            } else if ("contacts".equals(path.get(0))) {
                // contacts/<id> narrows the grouped rows to that id, and a bare contacts path
                // gives all of them. Any other first segment queries the phone rows directly.
                table = path.size() > 1 ? "(SELECT * FROM " + contacts + " WHERE _id = " + Long.parseLong(path.get(1)) + ")" : contacts;
            }
            // Android's own collation; plain ordering does here
            sort = sort == null ? null : sort.replace(" COLLATE LOCALIZED", "");
            // The caller's projection, selection, arguments and sort pass to the chosen table,
            // with only the COLLATE LOCALIZED clause removed from the sort.
            return db.query(table, projection, selection, args, null, null, sort);
        }

        /**
         * Writes are ignored: insert returns null, and delete and update report 0 rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ContactRegistry registry;
    private DeviceContacts device;

    @Before
    public void setUp() {
        registry = ZalteriaSdk.getContactService();
        // Registering under ContactsContract.AUTHORITY sends the registry's contact queries to
        // this provider.
        device = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        device.add(7, "Anna Berg", "+46701234567");
        device.add(7, "Anna Berg", "+4681234567");
        device.add(9, "Bo Ek", "+46709876543");
    }

    @Test
    public void contactsAreFoundByNumberAndName() {
        List<ContactEntry> found = registry.findByNumber("+46709876543");
        assertEquals(1, found.size());
        assertEquals(9, found.get(0).getId());
        assertEquals("Bo Ek", found.get(0).getLabel());

        // A lower-case part of the name is enough to find contact 7.
        found = registry.findContactsByName("ann");
        assertEquals(1, found.size());
        assertEquals(7, found.get(0).getId());

        ContactEntry anna = registry.getContact(7);
        assertEquals("Anna Berg", anna.getLabel());
        // A set is used, so the check holds whatever order the numbers come in.
        HashSet<String> numbers = new HashSet<String>();
        for (Contact c : registry.getContactNumbers(anna)) {
            numbers.add(c.getNumber());
        }
        assertEquals(2, numbers.size());
        assertTrue(numbers.contains("+4681234567"));
    }

    @Test
    public void withoutContactsPermissionNoContactIsRead() {
        // With READ_CONTACTS denied, both lookups come back empty even though the provider still
        // holds the rows.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(registry.findByNumber("+46709876543").isEmpty());
        ContactEntry anna = new ContactEntry();
        anna.setId(7);
        assertTrue(registry.getContactNumbers(anna).isEmpty());
    }

    @Test
    public void groupsKeepTheirMembers() {
        long family = registry.createGroup("Family");
        assertTrue(family > 0);
        // The second constructor argument comes back later as getCreatedAt. The third argument and
        // the boolean must match in findGroupMemberId below.
        assertTrue(registry.addGroupMember(new ChatEntry(family, 7, 70, "+46701234567", "Anna Berg", false)));
        assertTrue(registry.addGroupMember(new ChatEntry(family, 9, 90, "+46709876543", "Bo Ek", true)));
        assertEquals(2, registry.countGroupMembers(family));
        assertTrue(registry.updateName(family, "Kin"));
        boolean listed = false;
        for (ChatRecord group : registry.findGroupsByContactId(9)) {
            // The |= runs over every listed group, so other groups that contain contact 9 do not
            // change the result.
            listed |= group.getId() == family && "Kin".equals(group.getName());
        }
        assertTrue(listed);

        Cursor members = registry.queryGroupMembers(family);
        // The first member row is expected to be the one for contact 7.
        assertTrue(members.moveToFirst());
        ChatEntry first = registry.readGroupMember(members);
        members.close();
        assertEquals("Anna Berg", first.getDescription());
        assertEquals("+46701234567", first.getTitle());
        assertEquals(7, first.getCreatedAt());

        long bo = registry.findGroupMemberId(family, 90, "+46709876543", true);
        assertTrue(bo > 0);
        // The same member looked up with false is not found, so the flag is part of the match.
        assertEquals(-1, registry.findGroupMemberId(family, 90, "+46709876543", false));
        registry.deleteGroupMember(bo);
        assertEquals(1, registry.countGroupMembers(family));

        assertTrue(registry.deleteGroup(family));
        // After deleteGroup the member count is 0, and renaming the removed group fails.
        assertEquals(0, registry.countGroupMembers(family));
        assertFalse(registry.updateName(family, "Gone"));
    }
}
