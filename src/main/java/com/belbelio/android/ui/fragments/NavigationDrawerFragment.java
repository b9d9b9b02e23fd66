/*
 * Hosts the app's side menu in an expandable list and turns menu taps into screen changes carried
 * out by the host activity. The activity must implement NavigationDrawerCallbacks, which onAttach
 * checks. It must also call setUp with its DrawerLayout before anything touches mDrawerLayout or
 * mDrawerToggle, such as selectItem, openDrawer or onConfigurationChanged. A tap arrives through
 * onMenuItemSelected and goes to selectItem, which closes the drawer, records the screen id and
 * passes a fragment to updateScreen. updateScreen waits 250 ms, then picks the title and action
 * bar mode from mCurrentFragmentId and asks the activity to show the fragment.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.callbacks.UserCreditListener;
import com.belbelio.android.calls.MenuItem2;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.ui.adapter.NavigationDrawerAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.InviteBannerHelper;
import com.belbelio.android.widget.ZalteriaTextView;

import java.util.ArrayList;

public class NavigationDrawerFragment extends BaseFragment implements NavigationDrawerAdapter.OnZalteriaMenuClickListener {

    public static final String INTENT_ARG_IS_FROM_CALL = "is_from_call";
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; updateScreen uses it to delay screen swaps.
     */
    private Handler mHandler = new Handler();
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private NavigationDrawerAdapter navigationDrawerAdapter;
    private IScreenResolver mDefaultScreenResolver;
    private ExpandableListView mExpandableListView;
    /**
     * Id of the last chosen screen, compared with DefaultScreenResolver ids by the title rules,
     * the drawer-open refresh and updateNavigationList; starts at 0.
     */
    private int mCurrentFragmentId;
    private String mTitle;
    private Fragment currentFragment;
    /**
     * Set to -1 for position-based picks, or to the group id passed with a ready-made fragment;
     * this class only stores it.
     */
    private long mContactGroupId;
    private NavigationDrawerCallbacks mNavigationFragmentListener;

    private ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Builds the list footer: the provider text gets four trailing spaces, and the last space is
     * replaced on screen by the logo drawable, so the logo follows the text.
     */
    private View getFooter() {

        View v = LayoutInflater.from(mActivity).inflate(R.layout.drawer_list_footer, null);
        ZalteriaTextView zalteriaTextView = (ZalteriaTextView) v.findViewById(R.id.navigationlist_zaarklogo_text);
        zalteriaTextView.setText(AppUtils.getAppString(R.string.MENU_logo_provider) + "    ");
        SpannableString logoText = new SpannableString(zalteriaTextView.getText());
        Drawable d = AppUtils.getAppResources().getDrawable(R.drawable.zalteria_logo);
        // ImageSpan draws the drawable inside its bounds, so without setBounds the logo would have
        // no size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        // The span covers only the final appended space, from length-1 to length, so the words
        // themselves stay visible.
        logoText.setSpan(span, zalteriaTextView.length()-1, zalteriaTextView.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        zalteriaTextView.setText(logoText);
        return v;
    }

    public Fragment getCurrentFragment() {

        return currentFragment;
    }

    public int getCurrentFragmentId() {
        return mCurrentFragmentId;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the interface the activity has to
            // implement.
            mNavigationFragmentListener = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resolver maps menu positions to new fragment instances for selectItem; one is made
        // per fragment instance.
        mDefaultScreenResolver = AppSettings.getInstance().createScreenResolver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mDrawerLayout != null && isDrawerOpen()) {

        } else {

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The adapter reports taps back through this fragment's two onMenuItemSelected methods.
        navigationDrawerAdapter = new NavigationDrawerAdapter(mActivity, this);
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.left_drawer);
        // The footer is added before setAdapter because older ListView versions accept header and
        // footer views only before an adapter is set.
        mExpandableListView.addFooterView(getFooter());
        mExpandableListView.setAdapter(navigationDrawerAdapter);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a delayed updateScreen runnable firing after detach returns without
        // touching the activity.
        mNavigationFragmentListener = null;
    }

    @Override
    public void onMenuItemSelected(int position, String title) {
        // The free-credit entry opens no screen: it closes the drawer and starts the invite flow,
        // and mCurrentFragmentId stays as it was.
        if (position == DefaultScreenResolver.ID_GET_FREE_CREDIT)//Invite contacts
        {
            mDrawerLayout.closeDrawer(mExpandableListView);
            InviteBannerHelper.onInviteBarClicked(mActivity);
        } else {
            mContactGroupId = -1;
            selectItem(position, title, false);
        }
    }


    @Override
    public void onMenuItemSelected(Fragment fragment, String title, int id, long contactGroupId) {
        // The id is stored before selectItem because the delayed runnable in updateScreen reads
        // mCurrentFragmentId, not this argument.
        mCurrentFragmentId = id;
        mContactGroupId = contactGroupId;
        selectItem(fragment, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; other items fall
        // through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mExpandableListView);
    }

    public void refreshMenu() {
        if (navigationDrawerAdapter != null)
            navigationDrawerAdapter.notifyDataSetChanged();
    }

    public void selectItem(int position, String title, boolean fromCall) {
        mDrawerLayout.closeDrawer(mExpandableListView);
        // Re-selecting the current item only reloads the sub-contacts screen; for the contacts
        // screen it sends a broadcast instead.
        if (mCurrentFragmentId == position && position != DefaultScreenResolver.ID_SUB_CONTACTS_FRAGMENT) {
            // For example, tapping contacts while contacts is current sends the view-count
            // broadcast and builds no fragment; tapping sub-contacts again skips this branch and
            // builds a new sub-contacts screen.
            if (mCurrentFragmentId == position && mCurrentFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT) {
                Intent intent = new Intent("intent_contact_view_count");
                LocalBroadcastManager.getInstance(VocaApplication.getInstance()).sendBroadcast(intent);
            }
        } else {
            // The id must be set before updateScreen, whose runnable decides the title and action
            // bar mode from mCurrentFragmentId.
            setIds(position);
            Fragment fragment = mDefaultScreenResolver.getFragment(position);
            Bundle bundle = new Bundle();
            bundle.putBoolean(INTENT_ARG_IS_FROM_CALL, fromCall);
            // setArguments replaces any bundle the fragment already had, so the from-call flag is
            // the only argument it receives here.
            fragment.setArguments(bundle);
            updateScreen(fragment, title, false);
        }
    }

    /**
     * Unlike the position overload, this leaves mCurrentFragmentId alone; callers set it first, as
     * onMenuItemSelected does.
     */
    public void selectItem(Fragment fragment, String title) {
        mDrawerLayout.closeDrawer(mExpandableListView);
         updateScreen(fragment, title, false);
    }

    public void setAvailableAmount(String amount) {
        navigationDrawerAdapter.setAvailableAmount(amount);
    }

    public void setContactGroupId(long contactGroupId) {
        this.mContactGroupId = contactGroupId;
    }

    public void setIds(int currentFragmentId) {
        mCurrentFragmentId = currentFragmentId;
    }

    /**
     * fragmentId is the id of the drawer container view in the activity layout; isDrawerOpen and
     * the first-run opening test that view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.APP_name, R.string.APP_name) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The keypad is hidden every time the drawer finishes opening.
                mNavigationFragmentListener.hideKeyPad();
                // While the recent screen is current, each drawer opening redraws the menu rows.
                if (mCurrentFragmentId == DefaultScreenResolver.ID_RECENT_FRAGMENT && navigationDrawerAdapter != null) {
                    navigationDrawerAdapter.notifyDataSetChanged();
                }
            }
        };
        // Neither flag is assigned in this class, so both stay false and each setUp call opens the
        // drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {

            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // syncState is posted so it runs after the DrawerLayout has settled, letting the toggle
        // icon match the drawer's real open state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Registering the toggle animates its icon while the drawer slides and makes the
        // onDrawerOpened override run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    public void updateCreditFragment() {
        // Pushes the credit values from AppSettings only when the shown screen implements
        // UserCreditListener.
        if (currentFragment != null && currentFragment instanceof UserCreditListener) {
            ((UserCreditListener) currentFragment).setUserCredit(AppSettings.getInstance().scale, AppSettings.getInstance().source);
        }
    }

    public void updateNavigationDrawer() {
        if (navigationDrawerAdapter != null)
            navigationDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the first menu item whose type equals mCurrentFragmentId and passes its index to
     * setItems, or -1 when none matches; if the third item matches, setItems gets 2.
     */
    public void updateNavigationList() {
        int index = -1;
        ArrayList<MenuItem2> menuItems = navigationDrawerAdapter.getNavigationList();
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem2 menuItem = menuItems.get(i);
            if (menuItem != null && menuItem.getType() == mCurrentFragmentId) {
                index = i;
                break;
            }
        }
        navigationDrawerAdapter.setItems(menuItems, index);
    }

    public void updateScreen(final Fragment fragment, final String fragmentTitle, final boolean hideActionbar) {
        // The runnable reads mCurrentFragmentId when it fires, so an id changed within the 250 ms
        // delay decides the title and action bar mode.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the fragment was detached during the delay, nothing changes, not even
                // currentFragment.
                if (mNavigationFragmentListener == null)
                    return;
                currentFragment = fragment;
                // The dial pad and home screens always get an empty title. My profile and the
                // in-call screen, or hideActionbar, pass true to setActionBar.
                if (mCurrentFragmentId == DefaultScreenResolver.ID_DIALPAD_FRAGMENT || mCurrentFragmentId == DefaultScreenResolver.ID_HOME_SCREEN_FRAGMENT)
                    mTitle = "";
                else
                    mTitle = fragmentTitle;
                if (hideActionbar || mCurrentFragmentId == DefaultScreenResolver.ID_MYPROFILE_FRAGMENT || mCurrentFragmentId == DefaultScreenResolver.ID_INCALL_FRAGMENT)
                    mNavigationFragmentListener.setActionBar(true);
                else
                    mNavigationFragmentListener.setActionBar(false);
                mNavigationFragmentListener.openNewFragment(fragment, mTitle);
            }
        }, 250);
    }

    /**
     * Implemented by the host activity: setActionBar receives the mode updateScreen chooses, and
     * openNewFragment shows the chosen screen.
     */
    public interface NavigationDrawerCallbacks {

        void setActionBar(boolean isBlankTitle);

        void hideKeyPad();

        void openNewFragment(Fragment fragment, String title);
    }
}
