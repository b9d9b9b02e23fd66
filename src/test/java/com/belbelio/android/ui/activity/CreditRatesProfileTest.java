/*
 * Drives MainActivity under Robolectric to check the credit, rates and profile screens that the
 * navigation drawer opens. Each test builds a fresh activity through open, which taps a drawer
 * group row found by drawerRow and then advances the main looper so the fragment swap lands in
 * fragment_container. Screens started from there are built by next from the last started intent.
 * waitFor and waitForText wait on asynchronous SDK results that show up in views or storage. Four
 * of the six tests register an account first, and the rates test reads the REST test data file to
 * compute the price it expects.
 */
package com.belbelio.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.store.UnconsumedPurchaseDao;
import com.belbelio.android.ui.fragments.MyProfileFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.ui.AppProcess;
import com.callator.android.R;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;
import com.zalteria.sdk.android.internal.main.chat.DestinationRateDao;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Credit, rates and profile screens as the drawer opens them. */
public class CreditRatesProfileTest extends AppProcess {

    /**
     * Set by open and read by drawerRow and the tests, so drawerRow only works after open has run
     * in the same test.
     */
    private MainActivity main;

    /** MainActivity with the drawer's group at this position tapped (credits 5, rates 6, profile 7). */
    private Fragment open(int group) {
        // setup() runs the whole start-up lifecycle, so the drawer's views exist before the tap.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawerRow(group).performClick();
        // The drawer swaps screens after a delay, so the looper is advanced 300 ms to run that
        // posted swap before the container is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Returns whatever fragment now fills the container, and callers cast it or check its
        // type.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Scrolls the drawer to a group's row and returns that row's view, so the row can be clicked
     * or read even if it starts off screen.
     */
    private View drawerRow(int group) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
        // Groups and expanded children share one flat list, so the packed group position is mapped
        // to a flat index; if group 4 alone were expanded with two children, group 5 would sit at
        // flat index 7.
        int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        drawer.setSelection(flat);
        // Idling lets the list lay itself out after setSelection, otherwise getChildAt would still
        // see the old rows.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the visible children, so the first visible position is subtracted
        // from the flat index.
        return drawer.getChildAt(flat - drawer.getFirstVisiblePosition());
    }

    /** Builds the activity the screen started last. */
    private static Activity next(Activity from) throws Exception {
        // Takes the next started intent off the shadow's queue, so each call consumes one start
        // and a second call sees the start after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded by name from the intent's component and built with that same intent,
        // so the new screen gets its extras.
        return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Waits until the view's text contains the given text, and uses that text as the wait's label.
     */
    private static void waitForText(final TextView view, final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return view.getText().toString().contains(text);
            }
        });
    }

    @Test
    public void creditShowsProductsAndRefusesAPurchase() throws Exception {
        SdkTestEnv.register();
        // Group 5 is the credit screen.
        Fragment credit = open(5);
        final ListView list = (ListView) credit.getView().findViewById(R.id.lv_credit_home);
        // The product list fills asynchronously, so the test waits for all six rows to arrive.
        waitFor("products", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 6;
            }
        });
        int bonuses = 0;
        // Each row is made fresh through the adapter with getView(i, null, list), so no recycled
        // view carries state from another row.
        for (int i = 0; i < 6; i++) {
            bonuses += list.getAdapter().getView(i, null, list).findViewById(R.id.tv_getfree_amount).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // Exactly two of the six products show a free bonus.
        assertEquals(2, bonuses);
        // The available amount contains 1 once the new account's balance has loaded.
        waitForText((TextView) credit.getView().findViewById(R.id.tv_available_amount), "1");

        // Tapping the first product starts a purchase, and without a Google account the screen
        // shows a dialog instead.
        list.getAdapter().getView(0, null, list).findViewById(R.id.top_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.CREDITS_no_google_account_title), shadowOf(dialog).getTitle());
        // The refused purchase left no unconsumed purchase in storage.
        assertTrue(new UnconsumedPurchaseDao().getAll().isEmpty());
    }

    @Test
    public void aServerBalanceChangeReachesTheDrawer() throws Exception {
        // register returns the new account's number, which is used to set its balance on the test
        // server.
        String number = SdkTestEnv.register();
        // Group 0 opens the home screen, while the drawer's credit row (group 5) keeps showing the
        // balance.
        open(0);
        waitForText((TextView) drawerRow(5).findViewById(R.id.navigationlist_messagetv), "1.00 ");
        // The server balance is changed first and the native bridge's balance callback is then
        // fired, so the drawer must pick up 7.50 from this update.
        server.setBalance(number, "7.50");
        JNIBridge.getBridge().notifyBalanceUpdated(7.5);
        waitForText((TextView) drawerRow(5).findViewById(R.id.navigationlist_messagetv), "7.50 ");
    }

    @Test
    public void theHomeCreditBannerSaysTheCreditIsLow() throws Exception {
        SdkTestEnv.register();
        // Group 0 opens the home screen, whose credit banner is read.
        Fragment home = open(0);
        // the stand-in's new account starts with 1.00, which is low credit
        waitForText((TextView) home.getView().findViewById(R.id.credit_message), main.getString(R.string.CONTACTS_low_credit_msg));
    }

    @Test
    public void aChosenCurrencyChangesTheRates() throws Exception {
        SdkTestEnv.register();
        // Group 6 is the rates screen.
        Fragment rates = open(6);
        // Tapping the currency row starts the currency picker for a result.
        rates.getView().findViewById(R.id.currency_main_layout).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The picker is built from the captured intent and driven directly.
        Activity currencies = Robolectric.buildActivity(CurrencySelectionActivity.class, pick.intent).setup().get();
        ListView list = (ListView) currencies.findViewById(android.R.id.list);
        list.getAdapter().getView(7, null, list).performClick(); // GBP
        // Picking a row finishes the picker.
        assertTrue(currencies.isFinishing());
        // The picker's result code and intent are handed back to main by hand, as the framework
        // would do when the picker returns.
        shadowOf(main).receiveResult(pick.intent, shadowOf(currencies).getResultCode(), shadowOf(currencies).getResultIntent());
        waitForText((TextView) rates.getView().findViewById(R.id.currency), "GBP");
        // Rates in the chosen currency arrive asynchronously and are stored per currency.
        waitFor("rates in GBP", new Callable<Boolean>() {
            public Boolean call() {
                return !DestinationRateDao.getInstance().getRatesByCurrency("GBP").isEmpty();
            }
        });
        // the stand-in's EUR price for Sweden, converted at its GBP rate
        JSONObject data = new JSONObject(new Scanner(getClass().getResourceAsStream("/restserver/data.json"), "UTF-8")
                .useDelimiter("\\A").next());
        // The first rate entry must be Sweden, or the computed price below would belong to another
        // country.
        JSONObject sweden = data.getJSONArray("rates").getJSONObject(0);
        assertEquals("SE", sweden.getString("countryISOCode"));
        // Expected price is the mobile price times the GBP exchange rate, rounded half-up to four
        // decimals; a price of 0.12345 at a rate of 0.9 gives 0.111105, which rounds to 0.1111.
        BigDecimal expected = new BigDecimal(sweden.getString("mobile"))
                .multiply(new BigDecimal(data.getJSONObject("exchangeRates").getString("GBP")))
                .setScale(4, RoundingMode.HALF_UP);
        Location stored = null;
        // Stored rates carry the ISO code in the location's name, and the loop keeps the last
        // match.
        for (Location rate : DestinationRateDao.getInstance().getRatesByCurrency("GBP")) {
            if (rate.getName().equals("SE")) {
                stored = rate;
            }
        }
        // The stored rate is held in the location's longitude and compared as a float with zero
        // tolerance, so app and test must round the same way.
        assertEquals(expected.floatValue(), stored.getLongitude(), 0f);
    }

    @Test
    public void yesOnTheChangeNumberWarningShowsTheSdksError() throws Exception {
        // Group 7 is the profile, and its change-number row starts the change-number screen.
        open(7).getView().findViewById(R.id.profile_change_number).performClick();
        Activity change = next(main);
        // The country code field fills asynchronously with +46.
        waitForText((TextView) change.findViewById(R.id.tv_country_code), "+46");
        // no number typed: the screen warns, and the user sends it anyway
        change.findViewById(R.id.btn_continue).performClick();
        // The warning dialog is kept so the wait below can tell it apart from the dialog that
        // follows it.
        final Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.buttonPositive).performClick();
        // Waits until a different dialog has become the latest one and is showing.
        waitFor("error shown", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The content must equal the app's message for error code 102.
        assertEquals(ErrorMessages.getErrorMessage(102),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void theProfileOpensEachOfItsScreensAndAChosenThemeReachesAnOpenScreen() throws Exception {
        // A group is created before the profile opens, so the groups screen has a row to find.
        AppUtils.createUniqueGroup("Family");
        Fragment profile = open(7);
        // Group 7 must map to MyProfileFragment.
        assertTrue(profile instanceof MyProfileFragment);

        profile.getView().findViewById(R.id.profile_change_number).performClick();
        Activity change = next(main);
        waitForText((TextView) change.findViewById(R.id.tv_country_code), "+46");
        ((TextView) change.findViewById(R.id.tv_mobile_number)).setText("0701234567");
        // A number is typed here, unlike the empty-number test, and the wait below looks only for
        // the SDK's own dialog type.
        change.findViewById(R.id.btn_continue).performClick();
        // the SDK answers a change of number with its own error
        waitFor("error shown", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ZalteriaDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The shown text is the app's string for minor technical problems.
        assertEquals(AppUtils.getAppString(R.string.ERROR_minor_technical_problems_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());

        // The same profile fragment is reused, and next(main) takes the following start from
        // main's queue.
        profile.getView().findViewById(R.id.profile_groups).performClick();
        ListView groups = (ListView) next(main).findViewById(android.R.id.list);
        boolean listed = false;
        // Rows are built through the adapter, so names are read without scrolling.
        for (int i = 0; i < groups.getAdapter().getCount() - 1; i++) { // the last row adds a group
            View row = groups.getAdapter().getView(i, null, groups);
            // The |= keeps the flag true once any row matches.
            listed |= "Family".equals(((TextView) row.findViewById(R.id.contact_list_popup_dialog_row_nametv)).getText().toString());
        }
        assertTrue(listed);

        profile.getView().findViewById(R.id.profile_appearance).performClick();
        Activity appearance = next(main);
        // The start-page row must start SettingActivity, and only its intent is checked, not
        // built.
        appearance.findViewById(R.id.appearance_layout_start_page).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(appearance).getNextStartedActivity().getComponent().getClassName());
        appearance.findViewById(R.id.appearance_theme).performClick();
        // next(appearance) builds the theme list that the appearance screen started, not one from
        // main.
        Activity themes = next(appearance);
        ListView list = (ListView) themes.findViewById(android.R.id.list);
        // Row 5 of the theme list is expected to select the cerulean blue theme.
        list.getAdapter().getView(5, null, list).performClick();
        // Idling lets the theme change reach the still-open main activity before its theme
        // resource is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.AppTheme_cerulean_blue, main.getThemeResId());
    }
}
