package com.belbelio.android.ui;

import android.annotation.SuppressLint;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.BaseListFragment;
import com.belbelio.android.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps screen ids to class names held in string resources, and builds fragments from those classes
 * by reflection.
 */
public class DefaultScreenResolver implements IScreenResolver {

	/** HomeScreen activity*/
	public static final int ID_HOME_SCREEN = 1;
	
	/** Fragment of the home screen*/
	public static final int ID_HOME_SCREEN_FRAGMENT = 2;
	
	/** Fragment hosts dial pad */
	public static final int ID_DIALPAD_FRAGMENT = 3;

	/** Fragment shows recent conversations */
	public static final int ID_RECENT_FRAGMENT = 4;
	
	/** Fragment shows messages */
	public static final int ID_MESSAGE_FRAGMENT = 5;

	/** Fragment shows contact list */
	public static final int ID_CONTACTS_FRAGMENT = 6;

	/** Fragment shows sub-contacts list */
	public static final int ID_SUB_CONTACTS_FRAGMENT = 7;

	/** Fragment shows credits*/
	public static final int ID_CREDITS_FRAGMENT = 8;
	
	/** Fragment shows global rates*/
	public static final int ID_GLOBAL_RATES_FRAGMENT = 9;
	
	/** Fragment shows my profile*/
	public static final int ID_MYPROFILE_FRAGMENT = 10;
	
	/** Fragment shows recorded calls*/
	public static final int ID_RECORDED_CALLS_FRAGMENT = 11;
	
	/** In-call screen*/
	public static final int ID_INCALL_FRAGMENT = 12;

	/** Activity shows details of a contact*/
	public static final int ID_CONTACT_DETAIL_ACTIVITY = 13;

	/** Activity to add new contact*/
	public static final int ID_NEW_CONTACT_ACTIVITY = 15;

	/** Activity to edit contact*/
	public static final int ID_EDIT_CONTACT_ACTIVITY = 16;
	
	/** Activity to manage the settings*/
	public static final int ID_SETTING_ACTIVITY = 17;
	
	/** Selection activity of the settings*/
	public static final int ID_SETTINGS_SELECT_COUNT_ACTIVITY = 18;

	/** Activity to manage profile pin*/
	public static final int ID_MYPROFILE_PINCODE_ACTIVITY = 19;
	
	/** Activity to edit groups*/
	public static final int ID_HOME_EDIT_GROUP_ACTIVITY = 20;
	
	/** Fragment to show list of  group in edit group*/
	public static final int ID_SUB_HOME_EDIT_GROUP_FRAGMENT = 21;
	
	
	/** Fragment to show euro balance*/
	public static final int ID_EURO_BALANCE = 22;
	
	
	/** Fragment to show get free credit  screen*/
	public static final int ID_GET_FREE_CREDIT = 23;
	
	/** Fragment to show support screen*/
	public static final int ID_SUPPORT_SCREEN = 24;
	
	
	/**
	 * Keys are the ID_ constants. Values are string resource ids whose text is a fully qualified
	 * class name. ID_RECORDED_CALLS_FRAGMENT, ID_EURO_BALANCE and ID_GET_FREE_CREDIT have no
	 * screen class and no entry, so getScreen returns null for them.
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, Integer> screen_map = new HashMap<Integer, Integer>();

	static {
		screen_map.put(ID_HOME_SCREEN, R.string.id_screen_home);
		screen_map.put(ID_HOME_SCREEN_FRAGMENT, R.string.id_home_screen_fragment);
		screen_map.put(ID_DIALPAD_FRAGMENT, R.string.id_dialpad_fragment);
		screen_map.put(ID_RECENT_FRAGMENT, R.string.id_recent_fragment);
		screen_map.put(ID_MESSAGE_FRAGMENT, R.string.id_messages_fragment);
		screen_map.put(ID_CONTACTS_FRAGMENT, R.string.id_contacts_fragment);
		screen_map.put(ID_SUB_CONTACTS_FRAGMENT, R.string.id_sub_contacts_fragment);
		screen_map.put(ID_CREDITS_FRAGMENT, R.string.id_credits_fragment);
		screen_map.put(ID_GLOBAL_RATES_FRAGMENT, R.string.id_global_rates_fragment);
		screen_map.put(ID_MYPROFILE_FRAGMENT, R.string.id_myprofile_fragment);
		screen_map.put(ID_INCALL_FRAGMENT, R.string.id_incall_fragment);
		screen_map.put(ID_CONTACT_DETAIL_ACTIVITY, R.string.id_contactdetail_activity);
		screen_map.put(ID_NEW_CONTACT_ACTIVITY, R.string.id_newcontact_activity);
		screen_map.put(ID_EDIT_CONTACT_ACTIVITY, R.string.id_editcontact_activity);
		screen_map.put(ID_SETTING_ACTIVITY, R.string.id_setting_activity);
		screen_map.put(ID_SETTINGS_SELECT_COUNT_ACTIVITY, R.string.id_setting_select_count_activity);
		screen_map.put(ID_MYPROFILE_PINCODE_ACTIVITY, R.string.id_myprofile_pin_code_activity);
		screen_map.put(ID_HOME_EDIT_GROUP_ACTIVITY, R.string.id_home_edit_group_activity);
		screen_map.put(ID_SUB_HOME_EDIT_GROUP_FRAGMENT, R.string.id_sub_home_edit_group_fragment);
		screen_map.put(ID_SUPPORT_SCREEN, R.string.id_suport_fragment);
	}

	@Override
	public BaseFragment getFragment(int screen_id) {
		BaseFragment fragment = null;
		IScreenResolver resolver = AppSettings.getInstance().createScreenResolver();
		Class<?> clazz = resolver.getScreen(screen_id);
		if (clazz != null) {
			fragment = getFragment(clazz);
		}
		return fragment;
	}

	/**
	 * The class needs a public no-argument constructor. Instantiation failures are swallowed and
	 * give null. A class that is not a BaseFragment throws ClassCastException.
	 */
	public BaseFragment getFragment(Class<?> screen) {
		BaseFragment fragment = null;
		try {
			fragment = (BaseFragment) screen.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		return fragment;
	}

	public BaseListFragment getListFragment(int screen_id) {
		BaseListFragment fragment = null;
		IScreenResolver resolver = AppSettings.getInstance().createScreenResolver();
		Class<?> clazz = resolver.getScreen(screen_id);
		if (clazz != null) {
			fragment = getListFragment(clazz);
		}
		return fragment;

	}

	/**
	 * Same contract as getFragment(Class), except the class must extend BaseListFragment.
	 */
	public BaseListFragment getListFragment(Class<?> screen) {
		BaseListFragment fragment = null;
		try {
			fragment = (BaseListFragment) screen.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		return fragment;

	}

	@Override
	public Class<?> getScreen(int id) {
		Class<?> fragment = null;
		try {
			// An unmapped id gives a null Integer. Unboxing it throws NullPointerException, which
			// is caught, so the result is null, the same as for an unknown class name.
			fragment = Class.forName(AppUtils.getAppString(screen_map.get(id)));
		} catch (ClassNotFoundException e) {
		} catch (NullPointerException e) {

		}
		return fragment;
	}

}
