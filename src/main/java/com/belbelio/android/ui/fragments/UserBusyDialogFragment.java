/*
 * Shows a dialog for a called number that lists each number of the matching contact with its call
 * rate, and lets the user tap a row to call that number. The number arrives through the arguments
 * built by getBundle and read in onAttach. The contact service then looks it up, and onGotContacts
 * takes each entry's label and numbers on the UI thread. queryPricesForIdentifiers asks the
 * messaging service for the rates. Its callback fills mCachedPrices and counts replies in
 * updatedCount, and when the count equals the number of identifiers, the rows are rebuilt on the
 * UI thread from the cache.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.HashMap;
import java.util.List;

public class UserBusyDialogFragment extends DialogFragment
{
	private String calledNumber;
	private Activity mActivity;
	private LayoutInflater mLayoutInflater;
	/**
	 * Keyed by the number string that the rate callback reports, while getRowlayout looks up by
	 * Contact.getNumber(), so a price shows only when both strings are identical.
	 */
	private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<String, ZalteriaPhoneNumberDetails>();
	/**
	 * Counts rate replies, successes and errors alike, since the last round started;
	 * queryPricesForIdentifiers resets it to zero.
	 */
	private int updatedCount = 0;
	private LinearLayout mDynamicLayout;
	/**
	 * Numbers of the last contact entry handled by onGotContacts; each entry replaces the list.
	 */
	List<Contact> mIdentifiers;
	private String mContactName;
	private Button btnCancel;

	class ZalteriaPhoneNumberDetails
	{
		String phoneNumber;
		String country;
		float price;
		boolean isUserCountry;
		String currency;
		ZKTelephony.CallType phoneType;
	}

	/**
	 * The key must match the one onAttach reads; a null or empty number later means no lookup and
	 * no rows.
	 */
	public static Bundle getBundle(String phoneNumber)
	{
		Bundle args = new Bundle();
		args.putString("PARAM_PHONE_NUMBER", phoneNumber);
		return args;
	}

	/**
	 * Builds one row whose name view shows the number and whose number view shows the formatted
	 * price. A resource of 0 keeps the layout's default background on that side, and the right
	 * side always receives the call action.
	 */
	private View getRowlayout(final Contact identifier, int imageResource, int actionImage, boolean showSeperator)
	{
		View view = mLayoutInflater.inflate(R.layout.user_busy_dialog_row, null);
		ZalteriaTextView numberView = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_number_textview);
		ZalteriaTextView nameTextView = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_name_textview);

		String priceString = "";
		ZalteriaPhoneNumberDetails phoneNumberDetails = mCachedPrices.get(identifier.getNumber());

		// A price appears only for a verified contact that has a cache entry; otherwise the price
		// text stays empty.
		if (phoneNumberDetails != null && identifier.isVerified())
		{
			Float value = phoneNumberDetails.price;
			if (value != null)
			{
				priceString = FormatUtils.formatAmount(value.floatValue(), 3, true, true);
			}
		}

		nameTextView.setVisibility(View.VISIBLE);
		numberView.setVisibility(View.VISIBLE);
		nameTextView.setText(identifier.getNumber());
		numberView.setText(priceString);

		if (imageResource != 0)
		{
			LinearLayout leftSpace = (LinearLayout) view.findViewById(R.id.contact_detail_row_left_layout);
			leftSpace.setBackgroundResource(imageResource);
		}

		LinearLayout rightSpace = null;
		if (actionImage != 0)
		{
			rightSpace = (LinearLayout) view.findViewById(R.id.contact_detail_row_right_layout);
			rightSpace.setBackgroundResource(actionImage);
		}

		if (!showSeperator)
		{
			view.findViewById(R.id.contact_detail_row_divider_view).setVisibility(View.GONE);
		}

		// The right area has to be fetched here when actionImage was 0, because it receives the
		// click listener either way.
		if (rightSpace == null)
		{
			rightSpace = (LinearLayout) view.findViewById(R.id.contact_detail_row_right_layout);
		}

		rightSpace.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calls the number with the name taken from the last contact entry processed,
				// closes the dialog, then logs the attempt as a recall.
				AppUtils.startCall(getActivity(), identifier.getNumber(), mContactName, true);
				dismiss();

				AnalyticsTracker.logCallAttempt(true, "Recall");
			}
		});

		return view;
	}

	private void populateContactRow()
	{
		if (mDynamicLayout != null)
		{
			// Clearing first lets each rebuild replace the rows instead of appending a second set.
			mDynamicLayout.removeAllViews();
		}

		for (int i = 0; mIdentifiers != null && i < mIdentifiers.size(); i++)
		{
			View view = null;
			Contact contact = mIdentifiers.get(i);
			// Picks the shape by position: a single row is rounded at both ends with no divider,
			// the first row gets top corners and a divider, the last gets bottom corners and no
			// divider, and middle rows get default backgrounds with a divider. Example: three
			// numbers give top, plain, bottom.
			if (mIdentifiers.size() == 1)
			{
				view = getRowlayout(contact, R.drawable.left_round_gray, R.drawable.right_round_white_bg, false);
			}
			else
			{
				if (i == 0)
				{
					view = getRowlayout(contact, R.drawable.left_top_round_gray, R.drawable.right_top_round_white_bg,
									true);
				}
				else if (i == mIdentifiers.size() - 1)
				{
					view = getRowlayout(contact, R.drawable.left_bottom_round_gray,
									R.drawable.right_bottom_round_white_bg, false);
				}
				else
				{
					view = getRowlayout(contact, 0, 0, true);
				}
			}

			// mDynamicLayout is dereferenced here, so the rebuild relies on onCreateView having
			// set it.
			mDynamicLayout.addView(view);
		}
	}

	private void queryPricesForIdentifiers()
	{
		// Starting each round at zero lets the completion check below compare against this round's
		// identifier count.
		updatedCount = 0;
		final MessagingService msgService = ZalteriaSdk.getMessagingService();

		MessagingService.StatsCallback callback = new MessagingService.StatsCallback()
		{
			@Override
			public void onSuccess(List<Float> prices, String countryIso, boolean userCountry, ZKTelephony.CallType type,
							String currencyCode, String number)
			{
				if (prices.size() > 0)
				{
					ZalteriaPhoneNumberDetails numberDetails = new ZalteriaPhoneNumberDetails();
					numberDetails.country = countryIso;
					numberDetails.currency = currencyCode;
					numberDetails.isUserCountry = userCountry;
					numberDetails.phoneNumber = number;
					numberDetails.phoneType = type;
					// The last prices entry is taken as the price. Empty prices leave no cache
					// entry, so that row shows no price.
					numberDetails.price = prices.get(prices.size() - 1);

					// Store the details
					mCachedPrices.put(number, numberDetails);

				}

				// Ask our Activity to populate the contact row
				updatedCount++;
				// Rows are built once, when replies equal the identifier count, so numbers without
				// a cached price still get a row with empty price text.
				if (updatedCount == mIdentifiers.size())
				{
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							populateContactRow();
						}
					});

				}
			}

			@Override
			public void onError(int statusCode, String errorDescription)
			{
				// Errors count as replies, so a failed rate query does not keep the rows from
				// being built.
				updatedCount++;
				if (updatedCount == mIdentifiers.size())
				{
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							populateContactRow();
						}
					});

				}
			}
		};

		if (mIdentifiers != null)
		{
			for (Contact contact : mIdentifiers)
			{
				// Null contacts are skipped and send no rate query.
				if (contact != null)
					msgService.queryCallRates(contact.getNumber(), AppUtils.getCurrencyCode(), callback);
			}
		}
	}

	@Override
	public void onAttach(Activity refActivity)
	{
		super.onAttach(refActivity);
		// Kept so the callbacks can post work to the UI thread.
		mActivity = refActivity;
		Bundle args = getArguments();
		if (args != null)
		{
			calledNumber = args.getString("PARAM_PHONE_NUMBER");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// this will set isShowing to be true of the dialog
		setShowsDialog(true);

		// remove title bar of dialog
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Stored for getRowlayout, which inflates rows after this method returns.
		mLayoutInflater = inflater;

		View view = inflater.inflate(R.layout.userbusy_dialogfragment, null);

		mDynamicLayout = (LinearLayout) view.findViewById(R.id.userbusy_dynamic_layout);

		// With no called number there is no lookup, and the dialog shows only its cancel button.
		if (!TextUtils.isEmpty(calledNumber))
		{
			ZalteriaSdk.getContactService().lookupContact(calledNumber, new Callbacks.ListCallback<ContactEntry>()
			{
				@Override
				public void onSuccess(final List<ContactEntry> contactsList)
				{
					onGotContacts(contactsList);
				}

				public void onError(int statusCode, String description)
				{
				}
			});
		}

		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserBusyDialogFragment.this.dismiss();
			}
		});

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Posts to the UI thread, then for each entry overwrites mContactName and mIdentifiers and
	 * starts a rate round, so the rows and the call label end up tied to the last entry processed;
	 * a null or empty list changes nothing.
	 */
	public void onGotContacts(final List<ContactEntry> contactsList)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (contactsList != null && contactsList.size() > 0)
				{
					for (int i = 0; i < contactsList.size(); i++)
					{
						ContactEntry contactEntry = contactsList.get(i);
						mContactName = contactEntry.getLabel();
						mIdentifiers = ZalteriaSdk.getContactService().getContactNumbers(contactEntry);
						queryPricesForIdentifiers();
					}
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if (!TextUtils.isEmpty(calledNumber))
		{
			// Each successful lookup goes through onGotContacts, and the rebuild that follows
			// clears existing rows before adding new ones.
			ZalteriaSdk.getContactService().lookupContact(calledNumber, new Callbacks.ListCallback<ContactEntry>()
			{
				@Override
				public void onSuccess(final List<ContactEntry> contactsList)
				{
					onGotContacts(contactsList);
				}

				public void onError(int statusCode, String description)
				{
				}
			});
		}
	}
}
