/*
 * Menu entry model for a navigation list. The one- and two-argument constructors record the item
 * type and pass it to applyDefaults, which fills id with a drawable resource and title with a
 * localized string chosen by that type. The six-argument constructor takes every field explicitly.
 * The four-argument constructor stores an icon resource as id together with a group id and applies
 * no defaults. Children allow nested entries, and the remaining members are plain field access.
 */
package com.belbelio.android.calls;

import com.callator.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.AppUtils;

import java.util.ArrayList;

public class MenuItem2 {

	private int id;
	private String title;
	private String subtitle;
	private int type;
	private ArrayList<MenuItem2> children;
	private boolean selected;
	/**
	 * -1 means no group id was given. Only the four-argument constructor sets it.
	 */
	private long groupId = -1;

	/**
	 * Leaves id and type at 0, the strings and children null, and groupId at -1.
	 */
	public MenuItem2() {}

	public MenuItem2(int itemType) {
		setType(itemType);
		// applyDefaults takes the type directly, so a type it does not list leaves id at 0 and
		// title null.
		applyDefaults(itemType);
	}
	
	public MenuItem2(int itemType, String subtitle) {
		setType(itemType);
		applyDefaults(itemType);
		// applyDefaults never touches subtitle, so the given subtitle is not overwritten.
		setSubtitle(subtitle);
	}

	public MenuItem2(int id, String title, String subtitle,
			ArrayList<MenuItem2> children, boolean selected, int type) {
		// groupId keeps its default of -1 here.
		super();
		setId(id);
		setTitle(title);
		setSubtitle(subtitle);
		setChildren(children);
		setSelected(selected);
		setType(type);
	}

	/**
	 * Special case: the id holds the icon drawable
	 * resource used in the navigation drawer.
	 * */
	public MenuItem2(int iconRes, String title, int type, long groupId) {
		// Unlike the typed constructors, this skips applyDefaults, so the caller's title and icon
		// are kept as given.
		setType(type);
		setTitle(title);
		setId(iconRes);
		setGroupId(groupId);
	}

	/**
	 * Sets the navigation drawer icon as id and
	 * the title from a string resource.
	 * @param iconRes R.drawable.id
	 * @param title R.string.id
	 */
	private void setIdAndTitle(int iconRes, int title) {
		setId(iconRes);
		// The string resource is resolved to text through AppUtils.getAppString when the item is
		// built, not when it is shown.
		setTitle(AppUtils.getAppString(title));
	}

	/**
	 * Sets the icon and title for the given menu type.
	 * @param itemType
	 */
	private void applyDefaults(int itemType) {
		// Each known screen id maps to exactly one icon and one title, and any other value matches
		// no case. For example, ID_CONTACTS_FRAGMENT sets id to the contacts icon and title to the
		// MENU_contacts string.
		switch (itemType) {
			case DefaultScreenResolver.ID_HOME_SCREEN_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_home_screen,
						R.string.MENU_home_screen);
				break;
			case DefaultScreenResolver.ID_GLOBAL_RATES_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_global_rates,
						R.string.MENU_rates);
				break;
			case DefaultScreenResolver.ID_CONTACTS_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_contacts,
						R.string.MENU_contacts);
				break;
			case DefaultScreenResolver.ID_MESSAGE_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_messages,
						R.string.MENU_messages);
				break;
			case DefaultScreenResolver.ID_RECENT_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_recents,
						R.string.MENU_recents);
				break;
			case DefaultScreenResolver.ID_DIALPAD_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_keypad,
						R.string.MENU_keypad);
				break;
			case DefaultScreenResolver.ID_CREDITS_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_credit,
						R.string.MENU_credits);
				break;
			case DefaultScreenResolver.ID_EURO_BALANCE:
				setIdAndTitle(R.drawable.navigation_list_icon_euro_balance_icon,
						R.string.MENU_eurobonus_account);
				break;
			case DefaultScreenResolver.ID_MYPROFILE_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_my_profile,
						R.string.MENU_profile);
				break;
			case DefaultScreenResolver.ID_GET_FREE_CREDIT:
				setIdAndTitle(R.drawable.navigation_invite,
						R.string.MENU_get_free_credits);
				break;
			case DefaultScreenResolver.ID_SUPPORT_SCREEN:
				setIdAndTitle(R.drawable.ic_nav_support,
						R.string.SUPPORT_title);
				break;
			case DefaultScreenResolver.ID_RECORDED_CALLS_FRAGMENT:
				setIdAndTitle(R.drawable.navigation_list_icon_recorded_calls,
						R.string.MENU_recorded_calls);
				break;
		}
	}

	/**
	 * Returns -1 unless the four-argument constructor or setGroupId supplied a value.
	 */
	public long getGroupId() {
		return groupId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setChildren(ArrayList<MenuItem2> children) {
		this.children = children;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Depending on the constructor, this holds either a plain id or the drawable resource for the
	 * item's icon.
	 */
	public int getId() {
		return id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public ArrayList<MenuItem2> getChildren() {
		return children;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getType() {
		return type;
	}

}
