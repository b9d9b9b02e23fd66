/*
 * Checks a contact's detail screen reached from MainActivity's drawer: that each of one contact's
 * two numbers gets its own price when the screen first opens, and that a list made through its Add
 * to list dialog appears in the drawer once MainActivity comes back. setUp registers the SDK and
 * installs a contacts provider holding one contact with two numbers, serving a generated PNG for
 * photo queries and photo files. openDetail opens the contact list, clicks the first row and stops
 * MainActivity, keeping its controller so a test can restart it, and returns the intent the click
 * started, from which the tests build ContactDetailActivity.
 */
package com.belbelio.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.calls.MenuItem2;
import com.belbelio.android.ui.fragments.AddToListDialogFragment;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.ui.AppProcess;
import com.callator.android.R;
import com.zalteria.sdk.android.internal.api.AccountService;
import com.zalteria.sdk.android.internal.main.ContactRegistryTest.DeviceContacts;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Contacts from the drawer: a contact's detail screen, its numbers' prices and its "Add to list". */
public class ContactDetailTest extends AppProcess {

    /**
     * Set by openDetail and reused to bring the same MainActivity back after the detail screen is
     * closed.
     */
    private ActivityController<MainActivity> main;

    /** The device's contacts, each with a photo (its thumbnail row and its display photo file). */
    public static class Contacts extends DeviceContacts {
        private static byte[] png() {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 4x4 ARGB bitmap compressed to PNG at quality 100, made afresh on each call.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only URIs whose path ends in /photo get the generated photo; every other query goes
            // to DeviceContacts' own rows.
            if (!uri.getPath().endsWith("/photo")) {
                return super.query(uri, projection, selection, args, sort);
            }
            // One row whose only value is the PNG bytes, which fits a projection of a single blob
            // column.
            MatrixCursor photo = new MatrixCursor(projection);
            photo.addRow(new Object[] {png()});
            return photo;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Rewritten on each open in the cache directory; a write failure becomes
            // FileNotFoundException, the only checked exception openFile declares.
            File file = new File(getContext().getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(png());
            } catch (IOException e) {
                throw new FileNotFoundException(file.getPath());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestEnv.register();
        // Registered under the contacts authority, so the app's ContactsContract queries reach
        // these rows.
        DeviceContacts device = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Both rows share id 7, which makes one contact with two numbers.
        device.add(7, "Anna Berg", "+46701234567");
        device.add(7, "Anna Berg", "+4681234567");
    }

    private static void settle() {
        // Lets the main looper run 300 ms of posted and delayed work, such as fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The drawer's Contacts, then the contact's row: what it starts, the detail screen. */
    private Intent openDetail() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        ExpandableListView drawer = (ExpandableListView) main.get().findViewById(R.id.navigation_drawer);
        drawer.getChildAt(drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4))).performClick();
        settle();
        final Fragment contacts = main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        final ListView[] list = new ListView[1];
        // Polls each page fragment of the contacts screen, keeping the last list that has rows,
        // until one has.
        waitFor("contact rows", new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment page : contacts.getChildFragmentManager().getFragments()) {
                    ListView l = (ListView) page.getView().findViewById(R.id.contact_screen_list);
                    list[0] = l.getChildCount() > 0 ? l : list[0];
                }
                return list[0] != null;
            }
        });
        list[0].getChildAt(0).findViewById(R.id.contactdetaillayout).performClick();
        // MainActivity is paused and stopped as it would be beneath the detail screen; the second
        // test later restarts this same instance.
        main.pause().stop();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** The price shown on the detail screen's row of this number. */
    private static String price(ViewGroup rows, String number) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (number.equals(((TextView) row.findViewById(R.id.contact_detail_row_number_textview)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.contact_detail_row_price_textview)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void eachNumberGetsItsOwnPriceOnTheFirstOpening() throws Exception {
        Intent shown = openDetail();
        ActivityController<ContactDetailActivity> detail;
        // the stand-in answers after the test lets go of its state: both numbers ask while the prices load
        synchronized (ReflectionHelpers.getField(server, "state")) {
            // Built inside the lock, and the wait below also runs inside it, until AccountService
            // holds two pending callbacks under USD, one per number; only then is the lock let go.
            detail = Robolectric.buildActivity(ContactDetailActivity.class, shown).setup();
            waitFor("both lookups queued", new Callable<Boolean>() {
                public Boolean call() {
                    // pendingCallbacks is read by reflection as a map from currency to waiting
                    // callbacks; no USD entry counts as nothing queued yet.
                    List<?> waiting = ReflectionHelpers.<Map<String, List<?>>>getStaticField(AccountService.class,
                            "pendingCallbacks").get("USD");
                    return waiting != null && waiting.size() == 2;
                }
            });
        }
        final ViewGroup rows = (ViewGroup) detail.get().findViewById(R.id.contact_detail_dynamic_layout);
        waitFor("number rows", new Callable<Boolean>() {
            public Boolean call() {
                // Both number rows must exist before their prices are compared.
                return rows.getChildCount() == 2;
            }
        });
        // the stand-in's Swedish prices (mobile 0.05, landline 0.02 EUR) at its USD rate 1.17
        assertEquals(FormatUtils.formatAmount(0.0585f, 3, true, true), price(rows, "+46701234567"));
        assertEquals(FormatUtils.formatAmount(0.0234f, 3, true, true), price(rows, "+4681234567"));
    }

    @Test
    public void aListMadeFromTheDetailIsInTheDrawerBackOnTheMainScreen() throws Exception {
        ActivityController<ContactDetailActivity> detail = Robolectric.buildActivity(ContactDetailActivity.class,
                openDetail()).setup();
        detail.get().findViewById(R.id.contact_detail_addtolist_btn).performClick();
        settle();
        DialogFragment add = (DialogFragment) detail.get().getSupportFragmentManager()
                .findFragmentByTag(AddToListDialogFragment.class.getName());
        ViewGroup rows = (ViewGroup) add.getView().findViewById(R.id.contact_popup_dialog_dynamic_layout);
        // the number, then "add new list", the name and Enter
        rows.getChildAt(0).performClick();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        // the keyboard comes up after 500 ms, while the user types
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((EditText) rows.findViewById(R.id.contact_list_popup_edittext_row_et)).setText("Team");
        // A single Enter key-down sent to the dialog confirms the typed name as a new list.
        add.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        // The detail screen is destroyed and the stopped MainActivity restarted, the order a Back
        // press would give.
        detail.pause().stop().destroy();
        main.restart().start().resume();
        settle();

        ExpandableListView drawer = (ExpandableListView) main.get().findViewById(R.id.navigation_drawer);
        boolean listed = false;
        // Scans every child of drawer group 4 for a MenuItem2 titled Team, so the new list counts
        // wherever it is placed among the children.
        for (int child = 0; child < drawer.getExpandableListAdapter().getChildrenCount(4); child++) {
            listed |= "Team".equals(((MenuItem2) drawer.getExpandableListAdapter().getChild(4, child)).getTitle());
        }
        assertTrue(listed);
    }
}
