/*
 * Edits which contacts belong to one group. onAttach loads the group's members from storage into
 * two maps with the same keys: mSelectedContactMap, which the pages change through addGroupToList,
 * and mOldSelectedContactMap, a snapshot of the starting members. Two pager pages list the
 * contacts, and updateAdapterView refreshes the other page after one changes. Saving compares the
 * maps: old members missing from the selection are deleted, unchanged ones are dropped from the
 * selection, and only the rest are written. Then a "group" broadcast is sent, RESULT_OK is set and
 * the activity finishes.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.calls.GroupListItem;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.adapter.EditGroupAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeEditGroupFragment extends BaseFragment implements SubHomeEditGroupFragment.NotifyDataStateChangeInterface {

	private static final String INTENT_DATA_GROUP_ID = "INTENT_DATA_GROUP_ID";
	/**
	 * The group's id is taken from the arguments, or falls back to AppSettings' homeScreenGroupId
	 * when the key or the arguments are absent.
	 */
	private long mGroupId;
	
	/**
	 * The current selection, with keys built by getGroupHashKey. After saveAndExit it holds only
	 * members that were added.
	 */
	public HashMap<String, GroupIdentifier> mSelectedContactMap = new HashMap<String, GroupIdentifier>();
	/**
	 * Filled only in initializeSelectedList, with the same objects as the selection, and never
	 * changed afterwards.
	 */
	public HashMap<String, GroupIdentifier> mOldSelectedContactMap = new HashMap<String, GroupIdentifier>();
	
	private ZalteriaButton mSaveBtn;
	private static final int POSITION_VOCA_CONTACTS = 0;
	private static final int POSITION_ALL_CONTACTS = 1;
	/**
	 * The list order must match the POSITION constants: VOCA at 0, ALL at 1. updateAdapterView and
	 * the pager index into it by position.
	 */
	private ArrayList<SubHomeEditGroupFragment> contactsFragments = new ArrayList<SubHomeEditGroupFragment>();
	
	private SubHomeEditGroupFragment createSubHomeEditGroupFragment(String title, SubHomeEditGroupFragment.HOME_SUB_CONTACT_SCREEN screen, int index){
		
		final DefaultScreenResolver defaultScreenResolver = new DefaultScreenResolver();
		// The cast below assumes the resolver returns a SubHomeEditGroupFragment for this id.
		final Fragment fragment = defaultScreenResolver.getFragment(DefaultScreenResolver.ID_SUB_HOME_EDIT_GROUP_FRAGMENT);
		Bundle args = SubHomeEditGroupFragment.getBundle(title, screen, index);	
		fragment.setArguments(args);
		return (SubHomeEditGroupFragment) fragment;
	}
	public class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// This is 2 once onCreateView has added both pages.
			return contactsFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return contactsFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			SubHomeEditGroupFragment selectedFragment=	contactsFragments.get(position);
			// The title is read back from the arguments that getBundle built in
			// createSubHomeEditGroupFragment.
			return selectedFragment.getArguments().getString(SubHomeEditGroupFragment.INTENT_TITLE);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
	
		super.onAttach(activity);
		
		Bundle args = getArguments();
		
		if(args!=null){
			mGroupId = args.getLong(INTENT_DATA_GROUP_ID, AppSettings.getInstance().homeScreenGroupId);
		}
		else{
			mGroupId = AppSettings.getInstance().homeScreenGroupId;
		}
		// The long id is cast to int for this query.
		Cursor groupMembers = InnerApiProvider.getStorageApi().queryGroupMembers((int)mGroupId);
		
		if (groupMembers != null && groupMembers.getCount() > 0) {
		 // This is needed because initializeSelectedList reads from the cursor's current position
		 // until it is after the last row.
		 groupMembers.moveToFirst();
		 initializeSelectedList(groupMembers);
		}
		if (groupMembers != null) {
		 // The cursor is closed whenever it is non-null, whether or not it had rows.
		 groupMembers.close();
		}
		
	}
	
	public static Bundle getBundle(long groupId) {
		Bundle bundle = new Bundle();
		bundle.putLong(INTENT_DATA_GROUP_ID, groupId);
		return bundle;
	}
	
	private void initializeSelectedList(Cursor groupMembers){
		while (!groupMembers.isAfterLast()) {
			ChatEntry chatEntry = InnerApiProvider.getStorageApi().readGroupMember(groupMembers);
			
			Contact identifier = new Contact();
			// The mapping is the reverse of the ChatEntry built in addGroupInList: update time
			// comes from getUpdatedAt, number from getTitle, id from getCreatedAt, and isZalteria
			// from isArchived.
			identifier.setUpdateTime(chatEntry.getUpdatedAt());
			identifier.setNumber(chatEntry.getTitle());
			identifier.setId(chatEntry.getCreatedAt());
			GroupIdentifier group = new GroupIdentifier();
			group.identifier = identifier;
			group.isZalteria = chatEntry.isArchived();
			// A negative id skips the contact lookup, so name stays null.
			if (chatEntry.getCreatedAt() >= 0) {
				ContactEntry contact = ZalteriaSdk.getContactService().getContact(chatEntry.getCreatedAt());
				if (contact != null) {
					group.name = contact.getLabel();
				}

			}
			// For example, update time 42 with isZalteria true gives the key "42-ZALTERIA".
			mSelectedContactMap.put(getGroupHashKey(chatEntry.getUpdatedAt(), chatEntry.isArchived()), group);
			// Both maps hold the same GroupIdentifier object under the same key.
			mOldSelectedContactMap.put(getGroupHashKey(chatEntry.getUpdatedAt(), chatEntry.isArchived()), group);
			groupMembers.moveToNext();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// This is required for onOptionsItemSelected to receive the home button.
		setHasOptionsMenu(true);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mLayoutInflater = inflater;
		View view = mLayoutInflater.inflate(R.layout.home_editgroup_fragment_layout, null);

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		ZalteriaContactPageIndicator indicator = (ZalteriaContactPageIndicator) view.findViewById(R.id.indicator);
		mSaveBtn = (ZalteriaButton) view.findViewById(R.id.home_edit_group_savebtn);
		RoundButtonDrawables mProductButtonDrawables = new RoundButtonDrawables(mActivity);
		mProductButtonDrawables.setNoCorners();
		AppUtils.setBackgroundCompat(mSaveBtn, mProductButtonDrawables.getButtonDrawable());

		SubHomeEditGroupFragment vocaFragment = createSubHomeEditGroupFragment(AppUtils.getAppString(R.string.CONTACTS_section_free_button),
				SubHomeEditGroupFragment.HOME_SUB_CONTACT_SCREEN.VOCA,
				POSITION_VOCA_CONTACTS);
		SubHomeEditGroupFragment allFragment = createSubHomeEditGroupFragment(AppUtils.getAppString(R.string.CONTACTS_section_all_button),
				SubHomeEditGroupFragment.HOME_SUB_CONTACT_SCREEN.ALL,
				POSITION_ALL_CONTACTS);

		contactsFragments.add(vocaFragment);
		contactsFragments.add(allFragment);
		
		pager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
		indicator.setViewPager(this, pager, 1);
		
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAndExit();
			}
		});
		return view;
	}
	
	private void saveAndExit(){
		// Removal must run first. It drops unchanged members from mSelectedContactMap, so
		// addGroupInList writes only new ones. For example, with old {A, B} and selected {B, C}, A
		// is deleted, B is removed from the selection, and only C is added.
		removeContactFromList();
		addGroupInList();
		exit();
	}
	
	private void exit(){
		Intent intent = new Intent();
		// The broadcast goes out before the result is set and the activity finishes.
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("group"));
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		super.onViewCreated(view, savedInstanceState);
		
		BaseActivity mainActivity = (BaseActivity) mActivity;
		mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		mainActivity.setCustomTitle(AppUtils.getAppString(R.string.CONTACTS_SELECTION_add_contacts_title));
		
		mainActivity.getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up exits without saving, yet it still sends the broadcast and RESULT_OK.
				exit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void updateAdapterView(int fragmentPosition) {
		// A change on one page refreshes the other page's adapter. For example, position 0
		// triggers updateOriginal on the ALL page.
		switch (fragmentPosition) {
			case POSITION_VOCA_CONTACTS:
				contactsFragments.get(POSITION_ALL_CONTACTS).mEditGroupAdapter.updateOriginal();
				break;
			case POSITION_ALL_CONTACTS:
				contactsFragments.get(POSITION_VOCA_CONTACTS).mEditGroupAdapter.updateOriginal();
				break;

			default:
				break;
		}
	}

	public void addGroupToList(String key, boolean isZalteria, Contact identifier, String name) {
		GroupIdentifier group = new GroupIdentifier();
		group.identifier = identifier;
		group.name = name;
		group.isZalteria = isZalteria;
		// An existing entry with the same key is replaced.
		mSelectedContactMap.put(key, group);
	}

	/**
	 * With isZalteriaGroup true, only Zalteria entries are returned. Order follows HashMap iteration,
	 * and every item gets id -500 and selected true.
	 */
	public ArrayList<GroupListItem> getSelectedContacts(boolean isZalteriaGroup) {
		ArrayList<GroupListItem> groupList = new ArrayList<GroupListItem>();
		for (Map.Entry<String, GroupIdentifier> selected : mSelectedContactMap.entrySet()) {
			GroupIdentifier groupIdentifier = selected.getValue();
			if (isZalteriaGroup ) {
				if (!groupIdentifier.isZalteria) {
					continue;
				}
			}
			GroupListItem listItem = new GroupListItem();
			// Every item gets this fixed id, and selected is true.
			listItem.id = -500;
			listItem.name = groupIdentifier.name;
			listItem.group = groupIdentifier;
			listItem.selected = true;
			groupList.add(listItem);
		}
		return groupList;
	}
	public static String getGroupHashKey(long id, boolean isZalteria){
		// For example, id 42 with isZalteria false gives "42-NON-ZALTERIA".
		return new StringBuilder(String.valueOf(id)).append("-").append(isZalteria?"ZALTERIA":"NON-ZALTERIA").toString();
	}
	private void addGroupInList(){
		
		for(Map.Entry<String, GroupIdentifier> selectedItem: mSelectedContactMap.entrySet()){
			GroupIdentifier selected = selectedItem.getValue();
			
			// for zalteria contact name comes from Contact service. 
			String name = selected.identifier.getNumber();
			// Only -1 skips the lookup here, and the name falls back to the identifier's number.
			if (selected.identifier.getId() != -1) {
				ContactEntry contact = ZalteriaSdk.getContactService().getContact(selected.identifier.getId());
				if (contact != null) {
					name = contact.getLabel();
				}
			}
			// The arguments are, in order: the group id, the contact id, the update time, the
			// number, the resolved name, and the Zalteria flag.
			ChatEntry entry = new ChatEntry(mGroupId, selected.identifier.getId(), selected.identifier.getUpdateTime(), selected.identifier.getNumber(),
					name, selected.isZalteria);
			
			InnerApiProvider.getStorageApi().addGroupMember(entry);
		}
		
	}
	
	private void removeContactFromList()
	 {
		for(Map.Entry<String, GroupIdentifier> oldSelectedItem: mOldSelectedContactMap.entrySet()) {
			GroupIdentifier oldSelected = oldSelectedItem.getValue();
			Contact identifier = oldSelected.identifier;
			// The key is rebuilt from the identifier's update time and flag, matching the key
			// given in initializeSelectedList.
			String oldContactKey = getGroupHashKey(identifier.getUpdateTime(), oldSelected.isZalteria);
			if(!mSelectedContactMap.containsKey(oldContactKey))
			{
				// Deletion goes by row id, so the member row's id is looked up and the row deleted
				// by it.
				long id = InnerApiProvider.getStorageApi().findGroupMemberId(mGroupId, identifier.getUpdateTime(), identifier.getNumber(), oldSelected.isZalteria);
				InnerApiProvider.getStorageApi().deleteGroupMember(id);
			}
			else {
				// This changes mSelectedContactMap, not the map being iterated, so the loop is
				// unaffected.
				mSelectedContactMap.remove(oldContactKey);
			}
		}
		 
	 }
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// The adapter's cache is cleared when this fragment is destroyed.
		EditGroupAdapter.clearCache();
	}

/**
 * One group member: its Contact, its display name and whether it is a Zalteria entry.
 */
public class GroupIdentifier
 {
	 public Contact identifier;
	 public String name;
	 public boolean isZalteria; 
 }

}
