/*
 * Backs the navigation drawer's ExpandableListView: top-level entries live in mGroupItems, and a
 * group shows children only while its MenuItem2 reports isSelected. getNavigationList builds
 * entries from the R.array.menu_ids resource and gives the contacts entry one child per stored
 * chat group, while setItems installs a list and redraws. Selection is held as a group index and a
 * child index, with -1 meaning none. Click listeners attached during view binding update both,
 * call notifyDataSetChanged and then onItemSelected, which reports the choice to the
 * OnZalteriaMenuClickListener. Badge text such as credit amount, missed calls and unread messages
 * is read fresh each time a group row is bound.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callator.android.R;
import com.belbelio.android.calls.MenuItem2;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.core.InvitationManager;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.SubContactFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatRecord;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends BaseExpandableListAdapter {

	private ArrayList<MenuItem2> mGroupItems;

	/**
	 * Index of the selected group in mGroupItems, or -1 for none. setItems and both click
	 * listeners write it.
	 */
	private int mSeletedItem = -1;
	/**
	 * Index of the selected child within its group, or -1 when the group row itself is the
	 * selection. getGroupView highlights the group only while this is -1.
	 */
	private int mSubMenuItemSelected = -1;
	private int mSelectedColor = 0;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Badge text for the credits entry, set through setAvailableAmount. Null or empty shows a
	 * blank badge.
	 */
	private String mAvailableAmount = null;

	private OnZalteriaMenuClickListener onClickListener;

	/**
	 * Chat groups read by the latest getDynamicContactSubItems call. Each call replaces this list.
	 */
	private ArrayList<ChatRecord> mGroupList;

	/**
	 * Receives drawer choices. The int form gets a group's type and title, and the Fragment form
	 * gets a prepared SubContactFragment plus the chat group id of the clicked child.
	 */
	public interface OnZalteriaMenuClickListener {
		void onMenuItemSelected(int menuId, String tag);

		void onMenuItemSelected(Fragment fragment, String tag, int type,
				long contactGroupId);
	}

	static class GroupViewHolder {
		ZalteriaTextView titleTv, messageTv;
		RelativeLayout llParentLayout;
	}

	static class ChildViewHolder {
		ZalteriaTextView titleTv, messageTv;
		LinearLayout llParentLayout;
		View divider;
	}

	public NavigationDrawerAdapter(Context context,
			OnZalteriaMenuClickListener onClickListener) {
		mGroupItems = new ArrayList<MenuItem2>();
		mContext = context;
		this.onClickListener = onClickListener;
		// Fills the static icon size that getDrawableUsingId applies. setCompoundDrawables draws
		// each drawable with its existing bounds, so these values set how big every icon appears.
		imageWidth = (int) AppUtils.getAppResources().getDimension(
				R.dimen.navigationlist_image_width);
		imageHeight =(int) AppUtils.getAppResources().getDimension(
				R.dimen.navigationlist_image_height);
		mLayoutInflater = LayoutInflater.from(mContext);
		mSelectedColor = AppUtils.getAppResources().getColor(
				R.color.zalteria_menu_selected_item_color);
	}

	/**
	 * Loads a drawable resource and gives it the fixed icon bounds. A freshly loaded drawable has
	 * empty bounds, so setCompoundDrawables would otherwise draw nothing visible.
	 */
	private Drawable getDrawableUsingId(int id) {

		Drawable d = AppUtils.getAppResources().getDrawable(id);
		d.setBounds(0, 0, imageWidth, imageHeight);
		return d;
	}

	/**
	 * Builds one type-7 child per stored group and skips the group whose id equals AppSettings
	 * expiry. The group id goes in the item's groupId, and onItemSelected later hands it to
	 * SubContactFragment. Also replaces mGroupList. If getGroups returns null, the result is an
	 * empty list.
	 */
	private ArrayList<MenuItem2> getDynamicContactSubItems() {
		ArrayList<MenuItem2> mNavigationList = new ArrayList<MenuItem2>();
		mGroupList = InnerApiProvider.getStorageApi().getAllGroups();
		for (int i = 0; mGroupList != null && i < mGroupList.size(); i++) {
				long conversationId = mGroupList.get(i).getId();
				if(AppSettings.getInstance().homeScreenGroupId!=conversationId){
				String groupName = mGroupList.get(i).getName();
				// the private default groups are listed only when they have members
				if ("COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE"
						.equalsIgnoreCase(groupName)
						|| "COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE"
								.equalsIgnoreCase(groupName)) {
					if (InnerApiProvider.getStorageApi().countGroupMembers(conversationId) > 0) {
						String conversationName = AppUtils
								.getGroupDisplayName(mGroupList.get(i));
						// Icon 0 makes getChildView draw the transparent drawable instead of an
						// icon for every chat-group child.
						mNavigationList.add(getNavigationItem(0,
								conversationName,
								DefaultScreenResolver.ID_SUB_CONTACTS_FRAGMENT,
								mGroupList.get(i).getId()));
					}
				} else {
					String conversationName = AppUtils
							.getGroupDisplayName(mGroupList.get(i));
					mNavigationList.add(getNavigationItem(0, conversationName,
							DefaultScreenResolver.ID_SUB_CONTACTS_FRAGMENT,
							mGroupList.get(i).getId()));
				}
			}

		}
		return mNavigationList;
	}

	private MenuItem2 getNavigationItem(int icon, String text, int type,
			long groupId) {
		return new MenuItem2(icon, text, type, groupId);
	}

	/**
	 * Returns a child only while its group is marked selected and has a non-empty child list, and
	 * otherwise returns null. A null here makes onItemSelected ignore the click.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (mGroupItems != null && mGroupItems.size() > groupPosition
				&& mGroupItems.get(groupPosition).isSelected()) {
			ArrayList<MenuItem2> list = mGroupItems.get(groupPosition)
					.getChildren();
			if (list != null && list.size() > 0) {
				return list.get(childPosition);
			}
		}
		return null;
	}

	/**
	 * Every child and group reports id 0, which is consistent with hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Recycles convertView through ChildViewHolder. Background, icon and both texts are set on
	 * every bind, so a reused view does not keep a previous row's look.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.navigation_list_child_item, parent, false);
			viewHolder = new ChildViewHolder();
			viewHolder.titleTv = (ZalteriaTextView) convertView
					.findViewById(R.id.navigationlist_child_titletv);
			viewHolder.messageTv = (ZalteriaTextView) convertView
					.findViewById(R.id.navigationlist_child_messagetv);
			viewHolder.llParentLayout = (LinearLayout) convertView
					.findViewById(R.id.llchildLayout);
			viewHolder.divider = convertView
					.findViewById(R.id.navigationlist_child_divider);
			// The child title colour never changes, so it is applied once at inflation and not on
			// every bind.
			viewHolder.titleTv.setTextColor(AppUtils.getAppResources().getColor(
					R.color.zalteria_sub_menu_text_color));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}

		// Only the last child of a group shows its divider. INVISIBLE keeps the space the divider
		// takes, so every child row keeps the same layout.
		if (isLastChild) {
			viewHolder.divider.setVisibility(View.VISIBLE);
		} else {
			viewHolder.divider.setVisibility(View.INVISIBLE);
		}

		// Reads the list directly instead of through getChild. This relies on the list calling
		// this method only for positions below getChildrenCount.
		MenuItem2 item = mGroupItems.get(groupPosition).getChildren()
				.get(childPosition);

		// A child row uses mSelectedColor when its index equals mSubMenuItemSelected. Any other
		// row gets the list item background back.
		if (childPosition == mSubMenuItemSelected) {
			viewHolder.llParentLayout.setBackgroundColor(mSelectedColor);
		} else {
			viewHolder.llParentLayout
					.setBackgroundResource(R.drawable.menu_list_item_bg);
		}

		if (item != null) {
			viewHolder.titleTv.setText(item.getTitle());
			// A MenuItem2 id doubles as a drawable resource id, and 0 means no icon. The
			// transparent drawable then replaces any icon a recycled view still carries.
			if (item.getId() != 0) {
				Drawable drawable = getDrawableUsingId(item.getId());
				viewHolder.titleTv.setCompoundDrawables(drawable, null, null,
						null);
			} else {
				Drawable drawable = getDrawableUsingId(R.drawable.transparent_drawable);
				viewHolder.titleTv.setCompoundDrawables(drawable, null, null,
						null);
			}

			if (!TextUtils.isEmpty(item.getSubtitle())) {
				viewHolder.messageTv.setText(item.getSubtitle());
			} else {
				viewHolder.messageTv.setText("");
			}
		}
		// A fresh listener captures this row's positions on each bind, because a recycled view may
		// now stand for a different child.
		convertView.setOnClickListener(new OnChildItemSelected(groupPosition,
				childPosition));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return (mGroupItems != null && mGroupItems.size() > groupPosition
				&& mGroupItems.get(groupPosition).isSelected() && mGroupItems
					.get(groupPosition).getChildren() != null) ? mGroupItems
				.get(groupPosition).getChildren().size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupItems != null ? mGroupItems.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return mGroupItems != null ? mGroupItems.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}
	
	/**
	 * These fields are static, so the most recently constructed adapter sets the icon size for all
	 * instances.
	 */
	private static int imageWidth,imageHeight;

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.navigation_list_item,parent, false);
			viewHolder = new GroupViewHolder();
			viewHolder.titleTv = (ZalteriaTextView) convertView
					.findViewById(R.id.navigationlist_titletv);
			
			viewHolder.llParentLayout = (RelativeLayout) convertView
					.findViewById(R.id.llParentLayout);
			viewHolder.messageTv = (ZalteriaTextView) convertView
					.findViewById(R.id.navigationlist_messagetv);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		MenuItem2 item = mGroupItems.get(groupPosition);

		// The group row is highlighted only when it is the selected group and no child is
		// selected. After a child click, the child row carries the highlight instead.
		if (groupPosition == mSeletedItem && mSubMenuItemSelected == -1) {
			viewHolder.llParentLayout.setBackgroundColor(mSelectedColor);
		} else {
			viewHolder.llParentLayout.setBackgroundResource(R.drawable.menu_list_item_bg);
		}

		if (item != null) {
			viewHolder.titleTv.setText(item.getTitle());
			if (!TextUtils.isEmpty(item.getSubtitle())) {
				viewHolder.messageTv.setText(item.getSubtitle());
			} else {
				viewHolder.messageTv.setText("");
			}

			// Some entries replace the subtitle with live data: credits shows mAvailableAmount,
			// recent shows the unseen missed-call count and messages shows the unread chat count.
			// Each is blank when empty or 0, so 3 missed calls shows "3".
			if (item.getType() == DefaultScreenResolver.ID_CREDITS_FRAGMENT) {
				if (!TextUtils.isEmpty(mAvailableAmount)) {
					viewHolder.messageTv.setText(mAvailableAmount);
				} else {
					viewHolder.messageTv.setText("");
				}
			} else if (item.getType() == DefaultScreenResolver.ID_RECENT_FRAGMENT) {
				int missedCount = ZalteriaSdk.getCallLogService().getUnseenMissedCount();
				if (missedCount > 0) {
					viewHolder.messageTv.setText(missedCount+"");
				} else {
					viewHolder.messageTv.setText("");
				}
			} else if (item.getType() == DefaultScreenResolver.ID_GET_FREE_CREDIT) {
				// Without the reward flag, the invite entry's title is rebuilt from MENU_invite_to
				// and the app name. Further down, its icon is also swapped for
				// navigation_invite_no_campaign.
				if (!InvitationManager.hasRewardFlag()) {
					String title = StringUtils.formatResourceWithString(
							R.string.MENU_invite_to,
							AppUtils.getAppString(R.string.APP_name));
					viewHolder.titleTv.setText(title);
				}
			} else if (item.getType() == DefaultScreenResolver.ID_MESSAGE_FRAGMENT) {
				int missedCount = ZalteriaSdk.getChatManager().getUnreadCount();
				if (missedCount > 0) {
					viewHolder.messageTv.setText(missedCount+"");
				} else {
					viewHolder.messageTv.setText("");
				}
			}

			if (item.getId() != 0) {
				Drawable drawable = getDrawableUsingId(item.getId());
				if (item.getType() == DefaultScreenResolver.ID_GET_FREE_CREDIT
						&& !InvitationManager.hasRewardFlag()) {
					drawable = getDrawableUsingId(R.drawable.navigation_invite_no_campaign);
				}
				viewHolder.titleTv.setCompoundDrawables(drawable, null, null,
						null);

			} else {
				Drawable drawable = getDrawableUsingId(R.drawable.transparent_drawable);
				viewHolder.titleTv.setCompoundDrawables(drawable, null, null,
						null);
			}

		}

		// Each bind attaches a new click listener and then expands the group. The cast requires
		// the parent to be an ExpandableListView, and whether children appear still depends on
		// getChildrenCount.
		convertView.setOnClickListener(new OnGroupItemSelected(groupPosition));
		((ExpandableListView) parent).expandGroup(groupPosition);
		return convertView;
	}

	/**
	 * Builds top-level entries in the order of R.array.menu_ids. The contacts id gets its icon,
	 * title and chat-group children, and the recent id gets the unseen missed-call count as
	 * subtitle when it is above 0. Other ids carry only the id. The list is returned, not
	 * installed; setItems installs it.
	 */
	public ArrayList<MenuItem2> getNavigationList() {
		ArrayList<MenuItem2> mNavigationList = new ArrayList<MenuItem2>();

		int ids[] = AppUtils.getAppResources().getIntArray(R.array.menu_ids);
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				
				if (ids[i] == DefaultScreenResolver.ID_CONTACTS_FRAGMENT) {
					String title = AppUtils.getAppString(R.string.MENU_contacts);
					mNavigationList.add(new MenuItem2(R.drawable.navigation_list_icon_contacts, title, "",
							getDynamicContactSubItems(), true,
							DefaultScreenResolver.ID_CONTACTS_FRAGMENT));
				} else if (ids[i] == DefaultScreenResolver.ID_RECENT_FRAGMENT) {
					int missedCount = ZalteriaSdk.getCallLogService()
							.getUnseenMissedCount();
					if (missedCount > 0) {
						mNavigationList.add(new MenuItem2(ids[i], missedCount+""));
					} else {
						mNavigationList.add(new MenuItem2(ids[i]));
					}
				} else {
					mNavigationList.add(new MenuItem2(ids[i]));
				}
			}
		}

		return mNavigationList;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Stores the credit text and redraws, so the credits row shows it on its next getGroupView.
	 */
	public void setAvailableAmount(String amount) {
		mAvailableAmount = amount;

		this.notifyDataSetChanged();
	}

	private class OnGroupItemSelected implements View.OnClickListener {

		private int mPosition;

		public OnGroupItemSelected(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			// The free-credit entry goes straight to the listener and leaves selection and
			// highlight as they were. Any other group becomes the selection with no child, is
			// redrawn, and then is reported.
			MenuItem2 item = (MenuItem2) getGroup(mPosition);
			 if (item != null
					&& item.getType() == DefaultScreenResolver.ID_GET_FREE_CREDIT) {
				if (onClickListener != null) {
					onClickListener
							.onMenuItemSelected(item.getType(),
									item.getTitle());
				}
			} else {
				mSeletedItem = mPosition;
				mSubMenuItemSelected = -1;
				notifyDataSetChanged();
				onItemSelected(mSeletedItem, mSubMenuItemSelected);
			}
		}
	}

	private class OnChildItemSelected implements View.OnClickListener {

		private int mGroupPosition;
		private int mChildPosition;

		public OnChildItemSelected(int groupPosition, int childPosition) {
			mGroupPosition = groupPosition;
			mChildPosition = childPosition;
		}

		@Override
		public void onClick(View v) {
			// Both indexes are stored before notifyDataSetChanged, so the redraw highlights this
			// child and drops the group highlight.
			mSeletedItem = mGroupPosition;
			mSubMenuItemSelected = mChildPosition;
			notifyDataSetChanged();
			onItemSelected(mSeletedItem, mSubMenuItemSelected);
		}
	}

	/**
	 * When childPosition >= 0, opens a SubContactFragment for the group id held in the child's
	 * groupId. Nothing happens if getChild returns null. Otherwise the group's type and title go
	 * to the listener.
	 */
	private void onItemSelected(int groupPosition, int childPosition) {
		if (childPosition >= 0) {
			MenuItem2 item = (MenuItem2) getChild(groupPosition, childPosition);
			if (item != null && onClickListener != null) {
				DefaultScreenResolver screenResolver = new DefaultScreenResolver();
				Fragment fragment = screenResolver.getFragment(DefaultScreenResolver.ID_SUB_CONTACTS_FRAGMENT);
				fragment.setArguments(SubContactFragment.getBundle(
						item.getTitle(), SubContactFragment.CONTACT_SCREEN.GROUP,
						item.getGroupId()));
				onClickListener.onMenuItemSelected(fragment, item.getTitle(),
						DefaultScreenResolver.ID_SUB_CONTACTS_FRAGMENT, item.getGroupId());
			}
		} else {
			MenuItem2 item = (MenuItem2) getGroup(groupPosition);
			if (item != null && onClickListener != null) {

				onClickListener.onMenuItemSelected(item.getType(),
						item.getTitle());
			}
		}
	}

	/**
	 * Replaces the entry list and the selected group, then redraws. The child selection is left
	 * unchanged, and a null list shows no rows because getGroupCount returns 0.
	 */
	public final void setItems(ArrayList<MenuItem2> items, int selectedItem) {
		mGroupItems = items;
		mSeletedItem = selectedItem;
		this.notifyDataSetChanged();
	}

}
