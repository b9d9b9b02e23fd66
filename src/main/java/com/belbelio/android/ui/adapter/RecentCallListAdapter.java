/*
 * Binds call-log cursor rows to recent_call_row views. bindView turns each cursor row into a
 * CallLogEntry through the SDK call-log service, and getRecentRow then fills the row. It sets the
 * date, conference marker, number-type label, outgoing icon and repeat count, plus a contact name
 * resolved through the device contacts and cached per number. Taps on a row, its add-contact area
 * or its delete button go to RecentCallItemSelectedListener. While the listener reports an opened
 * item, row and add-contact taps only close that item.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.NewContactFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.util.TimeFormatter;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.ConversationStore;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.HashMap;

public class RecentCallListAdapter extends ContactBaseAdapter {

	private static final String TAG = RecentCallListAdapter.class
			.getSimpleName();
	/**
	 * SDK call-log service used by bindView to turn cursor rows into entries.
	 */
	private final ConversationStore mCallHistoryManager;
	private final LayoutInflater mLayoutInflater;
	private Drawable mOutGoingThemeDrawable;
	private Context mContext;
	/**
	 * Contact lookups keyed by number. A number with no matching contact is stored with id -1 and
	 * is not looked up again. A null result is stored as null, which get cannot tell apart from a
	 * missing key, so that number is looked up again on the next bind.
	 */
	private HashMap<String, CustomDetail> mCacheDeatils = new HashMap<String, CustomDetail>();

	private RecentCallItemSelectedListener mSelectedListener;

	public RecentCallListAdapter(Context context, Cursor c, boolean autoRequery,
			RecentCallItemSelectedListener selectedListener,
			ImageLoader imageLoader) {
		super(context, c, autoRequery, imageLoader);
		mContext = context;
		// Tinted outgoing icon used for free calls. Other outgoing calls use the plain icon
		// resource.
		mOutGoingThemeDrawable = ThemeUtils.getContextTintedDrawable(R.drawable.icon_outgoing_tr, context);
		mCallHistoryManager = ZalteriaSdk.getCallLogService();
		this.mSelectedListener = selectedListener;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Looks up a number in the device contacts through PhoneLookup and takes the first match's id
	 * and display name. Returns null for an empty number, a null context or missing contacts
	 * permission. When nothing matches, it returns an entry with id -1 and no name.
	 */
	private CustomDetail getContactDetails(final String number) {
		if (TextUtils.isEmpty(number) || mContext == null || !PermissionUtils.hasContactsPermission(mContext))
			return null;
		final String[] projection = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		if (uri == null)
			return null;
		Cursor cursor;
		CustomDetail customDetail = null;
		cursor = mContext.getContentResolver().query(uri, projection, null,
				null, null);
		if (cursor != null && cursor.moveToFirst()) {
			customDetail = new CustomDetail();
			// The _ID column is read as a string and parsed into a long.
			customDetail.id = Long.parseLong(cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID)));
			customDetail.name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		} else {
			// id -1 marks a number without a matching contact
			customDetail = new CustomDetail();
			customDetail.id = -1;
		}
		if (cursor != null)
			cursor.close();
		return customDetail;
	}
	
	@SuppressLint("InflateParams")
	private View getListRow(){
		// Inflated with no parent, so layout params on the XML root are not applied. newView uses
		// this for every new row.
		return mLayoutInflater.inflate(R.layout.recent_call_row, null);	
	}

	private class CustomDetail {
		long id;
		String name;
	}

	/**
	 * A row tap first closes the opened item if the listener reports one. Otherwise it calls the
	 * CallLogEntry stored in the view tag by getRecentRow, passing whether its number type is
	 * chargeable.
	 */
	private View.OnClickListener getRowOnClickListener(final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedListener.hasOpenedItem()) {
					mSelectedListener.closeOpenedItem();
				} else {
					CallLogEntry callLogItem = (CallLogEntry) v.getTag();
					boolean isCallFeeApplicable = callLogItem.getNumberType().isChargeable();
					mSelectedListener.makeCall(callLogItem.getAddress(),
							callLogItem.getName(), isCallFeeApplicable);
				}
			}
		};
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		// When toEntry returns null, the view is left unbound.
		final CallLogEntry callLogItem = mCallHistoryManager.toEntry(cursor);
		
		if (callLogItem != null)
			getRecentRow(view, callLogItem, mContext, cursor);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Fills one row in place on every bind. Each visible part is set on both branches, so content
	 * left from a recycled row is overwritten.
	 */
	public void getRecentRow(View recentRowView, final CallLogEntry callLogItem,
			final Context context, final Cursor cursor) {
		final BezelImageView contactimv = (BezelImageView) recentRowView
				.findViewById(R.id.recent_call_row_contactimv);
		LinearLayout recentCallRow = (LinearLayout) recentRowView.findViewById(R.id.recent_call_main_row);
		 LinearLayout deleteBtnContainer = (LinearLayout) recentRowView.findViewById(R.id.delete_btn_container);
		ZalteriaTextView contactNametv = (ZalteriaTextView) recentRowView
				.findViewById(R.id.recent_call_row_contactnametv);
		ZalteriaTextView callCounttv = (ZalteriaTextView) recentRowView
				.findViewById(R.id.recent_call_row_callcounttv);
		ZalteriaTextView callTypetv = (ZalteriaTextView) recentRowView
				.findViewById(R.id.recent_call_row_calltypetv);
		ImageView callTypeimv = (ImageView) recentRowView
				.findViewById(R.id.recent_call_row_calltypeimv);
		ZalteriaTextView callDatetv = (ZalteriaTextView) recentRowView
				.findViewById(R.id.recent_call_row_calldatetv);

		LinearLayout addContactLayout = (LinearLayout) recentRowView
				.findViewById(R.id.recent_call_rowadd_contact_layout);
		LinearLayout nonDeleteLayout = (LinearLayout) recentRowView
				.findViewById(R.id.recent_call_row_leftlayout);
		
		// The entry is kept in the view tag so the shared click listener knows which call to
		// place.
		nonDeleteLayout.setTag(
				callLogItem );
		nonDeleteLayout.setOnClickListener(getRowOnClickListener(context));

		

		callDatetv.setText(TimeFormatter.formatTimestamp(context, callLogItem
				.getCallTime()));
		if(!callLogItem.isConference()){
			recentRowView.findViewById(R.id.recent_call_row_conferenceimv)
			.setVisibility(View.GONE);
		}else{
			recentRowView.findViewById(R.id.recent_call_row_conferenceimv)
			.setVisibility(View.VISIBLE);
		}
		

		// Free calls get the app's free-call label in the theme colour and the tinted outgoing
		// icon. Other calls show the number type's toString text in the normal colour.
		if (callLogItem.getNumberType() ==  ZKTelephony.NumberType.FREE) {
			callTypetv.setText(AppUtils
					.getAppString(R.string.COMMON_call_type_voca_free));
			callTypetv.setTextColor(ThemeUtils.getBaseColor());
			if (callLogItem.getDirection() == CallLogEntry.CallDirection.OUTGOING)
				callTypeimv.setImageDrawable(mOutGoingThemeDrawable);
		} else {
			callTypetv.setText(callLogItem.getNumberType().toString());
			callTypetv.setTextColor(AppUtils.getAppResources().getColor(
					R.color.recent_call_row_calltypetv_normal_color));
			if (callLogItem.getDirection() ==  CallLogEntry.CallDirection.OUTGOING)
				callTypeimv.setImageResource(R.drawable.icon_outgoing);
		}

		// The direction icon is shown only for outgoing calls, which is why its image is set only
		// in those cases.
		if (callLogItem.getDirection() ==  CallLogEntry.CallDirection.OUTGOING)
			callTypeimv.setVisibility(View.VISIBLE);
		else
			callTypeimv.setVisibility(View.GONE);

		CustomDetail cd = mCacheDeatils.get(callLogItem.getNumber());
		if (cd == null) {
			cd = getContactDetails(callLogItem.getNumber());

			mCacheDeatils.put(callLogItem.getNumber(), cd);
		}
		// An id of 1 or more means a contact matched: its name is used when not empty, and the
		// add-contact icon is hidden. With id -1 or a null lookup, the log's own name shows and
		// the add-contact area offers to create a contact for the address.
		if (cd != null && cd.id >=  1) {
			String name = cd.name;
			if (!TextUtils.isEmpty(name))
				contactNametv.setText(name);
			else
				contactNametv.setText(callLogItem.getName());
			(addContactLayout.findViewById(R.id.recent_call_row_calladdinfoimv))
					.setVisibility(View.GONE);
			loadImage(cd.id, contactimv, cursor.getPosition());
		} else {
			contactNametv.setText(callLogItem.getName());
			(addContactLayout.findViewById(R.id.recent_call_row_calladdinfoimv))
					.setVisibility(View.VISIBLE);
			addContactLayout.setTag(callLogItem.getAddress());
			addContactLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mSelectedListener.hasOpenedItem()){
						mSelectedListener.closeOpenedItem();
					}else{
						// The cast requires mContext to be an Activity. The new-contact screen
						// opens only when requestContactsPermission returns true for request code
						// 501.
						if (PermissionUtils.requestContactsPermission((Activity)mContext, 501)) {
							Intent intent = new Intent(context, 
									AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY));
							intent.putExtras(NewContactFragment.getExtraBundle(v
									.getTag().toString()));
							context.startActivity(intent);
						}
					}
				}
			});
			loadImage(-1, contactimv, cursor.getPosition());
		}

		if (callLogItem.getDirection() == CallLogEntry.CallDirection.MISSED) {
			contactNametv.setTextColor(AppUtils.getAppResources().getColor(
					R.color.recent_call_row_normal_contact_missedcall_color));
		} else {
			contactNametv.setTextColor(AppUtils.getAppResources().getColor(
					R.color.recent_call_row_normal_contact_normal_color));
		}

		// Repeated calls show the count in brackets, so a repeat count of 3 gives "(3)". A count
		// of 1 hides the label.
		if (callLogItem.getRepeatCount() >1) {
			callCounttv.setVisibility(View.VISIBLE);
			callCounttv.setText("(" + callLogItem.getRepeatCount() + ")");
		} else
			callCounttv.setVisibility(View.GONE);

		

		recentCallRow.setTag(callLogItem);
		// Delete closes the opened item, removes the entry by its row id, and then asks the
		// listener to refresh the list.
		deleteBtnContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectedListener.closeOpenedItem();
				ZalteriaSdk.getCallLogService().deleteById(callLogItem.getRowId());
				mSelectedListener.updateList();
				
			}
		});

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	  return getListRow(); 
	}

	public interface RecentCallItemSelectedListener {
		void updateList();

		void closeOpenedItem();

		boolean hasOpenedItem();

		void makeCall(String phoneNumber, String name, boolean chargeFeeApplied);
	}

}
