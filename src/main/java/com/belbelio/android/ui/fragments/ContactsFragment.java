/*
 * Hosts two contact pages, built with the free and all screen types, in a pager that cannot be
 * swiped, and keeps an invite banner in step with a local broadcast. onAttach reads the from-call
 * flag, and onCreateView copies it into each page's arguments before handing the pages to the
 * adapter through the child fragment manager. onResume registers the banner receiver and onPause
 * unregisters it, while a tab change refreshes the banner only during the resumed window and
 * resets the chosen page's search. Any options item opens the new-contact screen once the contacts
 * permission call returns true.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.InviteBannerHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;

import java.util.ArrayList;

public class ContactsFragment extends BaseFragment implements ZalteriaContactPageIndicator.OnTabChangeListener
{
	private ZalteriaViewPager mViewPager;
	/**
	 * Backs the adapter, whose count and pages come straight from this list; onCreateView clears
	 * and refills it, so a recreated view never keeps pages built for an earlier one.
	 */
	private ArrayList<Fragment> contactsFragments;
	/**
	 * Read in onAttach and copied into each page's arguments; onPause clears it, so pages built
	 * after a pause get false.
	 */
	private boolean mIsFromCall;
	private boolean mIsResumed = false;
	/**
	 * Tells a resume that follows a pause apart from the first resume, so only the former
	 * refreshes the banner.
	 */
	private boolean mIsOnPause = false;
	private LinearLayout mInviteBanner;

	public ContactsFragment()
	{
		// Required empty public constructor
		contactsFragments = new ArrayList<Fragment>();
	}

	public class FragmentAdapter extends FragmentPagerAdapter
	{

		public FragmentAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		@Override
		public int getCount()
		{
			return contactsFragments.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return contactsFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			Fragment baseFragment = contactsFragments.get(position);
			// Relies on createSubContactFragment having set arguments with a title on every page;
			// a page without arguments would throw here.
			return baseFragment.getArguments().getString(SubContactFragment.INTENT_TITLE);
		}
	}

	private Fragment createSubContactFragment(String title, SubContactFragment.CONTACT_SCREEN contactScreen)
	{
		DefaultScreenResolver allScreenResolver = new DefaultScreenResolver();
		Fragment fragmentContactFreeAll = allScreenResolver.getFragment(DefaultScreenResolver.ID_SUB_CONTACTS_FRAGMENT);
		Bundle bundleAll = SubContactFragment.getBundle(title, contactScreen, -1L);
		bundleAll.putBoolean(NavigationDrawerFragment.INTENT_ARG_IS_FROM_CALL, mIsFromCall);
		fragmentContactFreeAll.setArguments(bundleAll);
		return fragmentContactFreeAll;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Bundle arguments = getArguments();
		if(arguments!=null)
			mIsFromCall = arguments.getBoolean(NavigationDrawerFragment.INTENT_ARG_IS_FROM_CALL, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.contact_main, menu);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A null root means the layout is not attached to the container, which is why the lint
		// warning is suppressed.
		View view = inflater.inflate(R.layout.contacts_base_screen, null);
		mLayoutInflater = inflater;
		String freeTitle = AppUtils.getAppString(R.string.CONTACTS_section_free_button);
		String allTitle = AppUtils.getAppString(R.string.CONTACTS_section_all_button);

		// Invite banner stays hidden until it is updated
		mInviteBanner = (LinearLayout)view.findViewById(R.id.home_invite_banner);
		mInviteBanner.setVisibility(View.GONE);

		// FREE and ALL Fragment creation
		Fragment fragmentContactFree = createSubContactFragment(freeTitle,SubContactFragment.CONTACT_SCREEN.FREE);
		Fragment fragmentContactAll = createSubContactFragment(allTitle,SubContactFragment.CONTACT_SCREEN.ALL);
		// Clearing first keeps the list at exactly two pages when the view is created again.
		contactsFragments.clear();
		contactsFragments.add(fragmentContactFree);
		contactsFragments.add(fragmentContactAll);

		// Adapter creation
		mViewPager = (ZalteriaViewPager)view.findViewById(R.id.pager);
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentAdapter fragmentAdapter = new FragmentAdapter(fragmentManager);
		// With swiping off, page changes come only through the tab indicator, which reports them
		// to onTabChange.
		mViewPager.setPagingEnabled(false);
		mViewPager.setAdapter(fragmentAdapter);
		ZalteriaContactPageIndicator tabIndicator = (ZalteriaContactPageIndicator)view.findViewById(R.id.indicator);
		tabIndicator.setViewPager(this, mViewPager, 1);

		// Keep both contact pages loaded
		mViewPager.setOffscreenPageLimit(2);

		// requesting permission
		PermissionUtils.requestContactsPermission(getActivity(), 501);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item is handled the same way and reported as consumed; the new-contact screen
		// opens only when the permission call returns true.
		if(PermissionUtils.requestContactsPermission(getActivity(), 501))
		{
			Intent intent = new Intent(mActivity, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY));
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing the flag here means later view creation no longer marks the pages as opened
		// from a call.
		mIsFromCall = false;
		mIsOnPause = true;
		mIsResumed = false;
		// Paired with the register call in onResume, so banner broadcasts are only handled while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mViewCountIncrementListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Skipped on the first resume, so the banner stays hidden until a broadcast or a tab
		// change updates it.
		if(mIsOnPause)
		{
			updateBanner();
		}
		mIsOnPause = false;
		mIsResumed = true;
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mViewCountIncrementListener, new IntentFilter("intent_contact_view_count"));
	}

	/**
	 * Updates the invite banner when the contact view count broadcast is received.
	 */
	private BroadcastReceiver mViewCountIncrementListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateBanner();
		};
	};

	private void updateBanner()
	{
		InviteBannerHelper.showInviteBanner(mInviteBanner, this);
	}

	/**
	 * Called when the tab is changed, with the new page index.
	 */
	@Override
	public void onTabChange(int pageIndex)
	{
		// The type check guards the cast below; pageIndex must be 0 or 1, otherwise the list
		// lookup throws.
		if(contactsFragments.get(pageIndex) instanceof SubContactFragment)
		{
			// The indicator may report a tab before the fragment resumes, and this check keeps the
			// banner from being updated then.
			if(mIsResumed)
				updateBanner();
			((SubContactFragment)contactsFragments.get(pageIndex)).resetSearch();
		}

	}

}
