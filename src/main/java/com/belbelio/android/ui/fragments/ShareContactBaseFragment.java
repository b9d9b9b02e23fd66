package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;

/**
 * 
 * Fragment holding the contact tabs - free, international and all
 * 
 */
public class ShareContactBaseFragment extends BaseFragment implements ZalteriaContactPageIndicator.OnTabChangeListener
{

    private static final String INTENT_CHAT_ID = "intent_chat_id";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    
    
	private ZalteriaViewPager mViewPager;
	private long mChatId;
	private boolean mForNewMsg;
	private ArrayList<Participant> participants;

	private ArrayList<Fragment> contactsFragments = new ArrayList<Fragment>();

	/**
	 * An adapter which provides the fragments for each tab
	 * 
	 */
	public class FragmentAdapter extends FragmentPagerAdapter
	{

		public FragmentAdapter(FragmentManager fm)
		{
			super(fm);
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
			// Each page title is read from its fragment's arguments under "title".
			return contactsFragments.get(position).getArguments().getString("title");
		}
	}

	/**
	 * Creates a share-contact fragment for the given tab title and screen type.
	 */
	private Fragment createShareContactFragment(String title, ShareContactFragment.SHARE_CONTACT_SCREEN type)
	{
		Fragment fragment = new ShareContactFragment();
		fragment.setArguments(ShareContactFragment.getBundle(title,type, mChatId, mForNewMsg, participants));

		return fragment;
	}

	/**
	 * Builds the arguments this fragment reads back in onAttach; the keys must stay the same in
	 * both places.
	 */
	public static Bundle getBundle(long chatId, boolean isForNewMsg, ArrayList<Participant> participants)
    {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, isForNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);

        return bundle;
    }
	/**
	 * Called when a Fragment is first attached to its Activity. Called before
	 * OnCreate().
	 * 
	 * @param activity
	 * @see Activity
	 * 
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Arguments are read in onAttach, before onCreateView builds the tab fragments that are
		// handed these values.
		Bundle bundle = getArguments();
        if(bundle != null)
        {
            // Without a chat id in the arguments, -1 is used.
            mChatId = bundle.getLong(INTENT_CHAT_ID, -1L);
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
            
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
            // The participant list is null when the arguments hold none.
            participants = (ArrayList<Participant>) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
	}

	/**
	 * Called when a Fragment is first created.
	 * 
	 * @param savedInstanceState
	 * @see #onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	/**
	 * Creates and returns the view hierarchy associated with the fragment. This
	 * will be called between {@link #onCreate(Bundle)} and
	 * {@link #onActivityCreated(Bundle)}. A common pattern is to inflate a
	 * layout with the given inflater and return that hierarchy. The inflater is
	 * used to inflate the XML description of the components to add to the
	 * parent. The parent can be found with the given view, but should not be
	 * assumed to be attached yet.
	 * 
	 * @param inflater
	 * 
	 * @param container
	 * 
	 * @param savedInstanceState
	 * 
	 * @return <code>View</code> The top-level view in the hierarchy of the
	 *         resource.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.msg_contacts_share_base_screen, null);
		mLayoutInflater = inflater;

		final String FREE = AppUtils.getAppString(R.string.CONTACTS_section_free_button);
		final String INTERNATIONAL = AppUtils.getAppString(R.string.CONTACTS_section_international_button);
		final String ALL = AppUtils.getAppString(R.string.CONTACTS_section_all_button);

		Fragment freeFragment = createShareContactFragment(FREE, ShareContactFragment.SHARE_CONTACT_SCREEN.FREE);
		Fragment interFragment = createShareContactFragment(INTERNATIONAL, ShareContactFragment.SHARE_CONTACT_SCREEN.INTERNATIONAL);
		Fragment allFragment = createShareContactFragment(ALL,ShareContactFragment.SHARE_CONTACT_SCREEN.ALL);

		// Insertion order fixes the tab order: index 0 is free, 1 is international, 2 is all.
		// onTabChange and the adapter both index this list.
		if (contactsFragments.isEmpty())
		{
			contactsFragments.add(freeFragment);
			contactsFragments.add(interFragment);
			contactsFragments.add(allFragment);
		}

		mViewPager = (ZalteriaViewPager) view.findViewById(R.id.pager);
		// The child fragment manager is used because the pages live inside this fragment, not
		// directly in the activity.
		FragmentManager fm = this.getChildFragmentManager();
		FragmentAdapter fragmentAdapter = new FragmentAdapter(fm);
		// With swiping off, pages change only through the tab indicator.
		mViewPager.setPagingEnabled(false); // disable swiping
		mViewPager.setAdapter(fragmentAdapter);

		ZalteriaContactPageIndicator titleIndicator = (ZalteriaContactPageIndicator) view.findViewById(R.id.indicator);
		titleIndicator.setViewPager(this, mViewPager, 2);

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * On tab change this method will be called to give the current selected
	 * tab's index. we have to intimate the current working fragment to reset
	 * itself
	 */
	@Override
	public void onTabChange(int index)
	{
		// Only the newly selected tab has its search reset; the guard skips any page that is not a
		// ShareContactFragment.
		if (contactsFragments.get(index) instanceof ShareContactFragment)
			((ShareContactFragment) contactsFragments.get(index)).resetSearch();
	}
}
