/*
 * Shows a contact parsed from a vCard file: its title, plus one tappable row per phone number with
 * a call-type icon and a rate, and buttons to close or to save the card. onAttach reads the file
 * path from the arguments, requires the host activity to be an ActionListener, and parses the file
 * into mVcfContact and mNumbers. onViewCreated sets the name and starts queryPricesForIdentifiers,
 * which requests a rate for every number and checks device contacts until one matches. Rate
 * replies fill mCachedPrices and are counted in updatedCount, and once all numbers have replied
 * the rows are built on the UI thread. Save hands the file to the system with ACTION_VIEW, first
 * asking the user when a matching contact was found.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.calls.ItemList;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.FileUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCFDetailFragment extends BaseFragment
{
	/**
	 * The host activity must implement this, since onAttach casts it and a non-implementing
	 * activity throws ClassCastException there.
	 */
	public interface ActionListener
	{
		void forceFinish();
	}

	/**
	 * Argument key written by getBundle and read in onAttach.
	 */
	public static final String INTENT_FILE_PATH = "file_path";

	private LayoutInflater mLayoutInflater;
	private ZalteriaAutoResizeTextView mContactNameTv;
	private LinearLayout mDynamicLayout;
	/**
	 * Rate replies, successes and errors, counted since the current round started.
	 */
	private int updatedCount = 0;
	/**
	 * Keyed by the number string from the rate callback and cleared at the start of each round, so
	 * prices from an earlier round never show.
	 */
	private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<String, ZalteriaPhoneNumberDetails>();
	private ItemList mVcfContact;
	/**
	 * The parsed vCard items; this stays null when parsing returns null, and then no rows are
	 * built.
	 */
	private ArrayList<String> mNumbers = null;
	/**
	 * Index of the first number that the storage API reports as a Zalteria number. It is -1 until one
	 * is found and is set only once.
	 */
	private int mZalteriaNumberPosition = -1;
	/**
	 * The first number of mNumbers, reset to null and set again in each round and in
	 * isContactsAlreadyExists.
	 */
	private String contactPhoneNumber;
	private ActionListener mActionListener;
	/**
	 * Becomes true once any number matched a device contact, and makes the save button ask before
	 * saving.
	 */
	private boolean mIsExists = false;
	private String mFilePath;
	private LinearLayout mFreeCallLayout, mMessageLayout;

	class ZalteriaPhoneNumberDetails
	{
		String phoneNumber;
		String country;
		float price;
		boolean isUserCountry;
		String currency;
		ZKTelephony.CallType phoneType;
	}

	public static Bundle getBundle(String pFilePath)
	{
		Bundle args = new Bundle();
		args.putString(INTENT_FILE_PATH, pFilePath);
		return args;
	}

	/**
	 * Builds one row: an icon for the cached call type, or for a null type when no price was
	 * cached, plus the formatted price. Tapping it calls the number with the displayed contact
	 * name.
	 */
	private View getNewRowLayout(final String
	identifier, boolean showSeperator)
	{
		View view = mLayoutInflater.inflate(R.layout.contact_detail_row_new, null);
		ZalteriaTextView numberView = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_number_textview);
		ImageView freeOrFeeImv = (ImageView) view.findViewById(R.id.contact_detail_row_imv);

		String priceString = "";
		ZalteriaPhoneNumberDetails phoneNumberDetails = mCachedPrices.get(identifier);

		if (phoneNumberDetails != null)
		{
			freeOrFeeImv.setImageResource(AppUtils.getContactIconResId(phoneNumberDetails.phoneType));
			Float value = phoneNumberDetails.price;
			if (value != null)
			{
				priceString = FormatUtils.formatAmount(value.floatValue(), 3, true, true);
			}
		}
		else
		{
			freeOrFeeImv.setImageResource(AppUtils.getContactIconResId(null));
		}

		numberView.setVisibility(View.VISIBLE);
		numberView.setText(identifier);
		ZalteriaTextView prieceTv = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_price_textview);

		if (TextUtils.isEmpty(priceString))
		{
			prieceTv.setText("");
		}
		else
		{
			prieceTv.setText(priceString);
		}

		if (!showSeperator)
		{
			view.findViewById(R.id.contact_detail_row_divider_view).setVisibility(View.GONE);
		}

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// After the fragment detaches, getActivity returns null, and the tap then does
				// nothing.
				if (VCFDetailFragment.this.getActivity() != null)
				{

					AppUtils.startCall(VCFDetailFragment.this.getActivity(), identifier,
									mContactNameTv.getText().toString(), true);
					AnalyticsTracker.logCallAttempt(true, "Contact Detail");
				}
			}
		});

		return view;
	}

	/**
	 * Returns true when mNumbers is null or every number matches a device contact. It stops at the
	 * first non-match and returns false, leaving mIsExists false. Example: for ["A", "B"] where
	 * only A is stored, A sets mIsExists true, B resets it, and the result is false.
	 */
	private boolean isContactsAlreadyExists()
	{
		if (mNumbers != null)
		{
			for (String number : mNumbers)
			{
				if (contactPhoneNumber == null)
				{
					contactPhoneNumber = number;
				}
				mIsExists = isContactExists(mActivity, number);
				if (!mIsExists)
				{
					return false;
				}
			}
			return true;
		}

		return true;
	}

	private void populateContactRow()
	{
		if (mDynamicLayout != null)
		{
			mDynamicLayout.removeAllViews();
		}

		for (int i = 0; mNumbers != null && i < mNumbers.size(); i++)
		{
			View view = null;
			final String number = mNumbers.get(i);
			// Records the index of the first number the storage API knows; later known numbers
			// leave it unchanged.
			if (InnerApiProvider.getStorageApi().isKnownUserNumber(number))
			{
				if (mZalteriaNumberPosition < 0)
				{
					mZalteriaNumberPosition = i;
				}
			}

			view = getNewRowLayout(number, !(i == mNumbers.size() || i == 0));
			mDynamicLayout.addView(view);
		}
	}

	private void queryPricesForIdentifiers()
	{
		updatedCount = 0;
		// Clearing the cache and the first number here keeps a new round from showing stale
		// prices.
		mCachedPrices.clear();
		contactPhoneNumber = null;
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
					// The last prices entry becomes the row price; an empty list adds no entry, so
					// that row shows the null-type icon and no price.
					numberDetails.price = prices.get(prices.size() - 1);

					// Store the details
					mCachedPrices.put(number, numberDetails);

				}

				// Ask our Activity to populate the contact row
				updatedCount++;
				// Failed responses also increment this in onError, so the rows still appear.
				if (mNumbers != null && updatedCount == mNumbers.size())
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
				updatedCount++;
				if (mNumbers != null && updatedCount == mNumbers.size())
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

		String currencyCode = AppUtils.getCurrencyCode();

		if (mNumbers != null)
		{
			for (String number : mNumbers)
			{
				if (contactPhoneNumber == null)
				{
					contactPhoneNumber = number;
				}

				// Device contacts are checked only until one number matches, and the remaining
				// numbers skip the lookup.
				if (!mIsExists)
				{
					mIsExists = isContactExists(mActivity, number);
				}

				// All numbers share one callback, and completion is detected only by counting
				// replies.
				msgService.queryCallRates(number, currencyCode, callback);
			}
		}
	}

	@Override
	public void onAttach(Activity refActivity)
	{
		super.onAttach(refActivity);
		Bundle args = getArguments();
		if (args != null)
		{
			mFilePath = args.getString(INTENT_FILE_PATH);
		}

		mActionListener = (ActionListener) refActivity;

		// An empty or missing path asks the host to finish.
		if (TextUtils.isEmpty(mFilePath))
		{
			mActionListener.forceFinish();
		}
		mLayoutInflater = LayoutInflater.from(refActivity);
		// Parsing happens at attach, before any views exist; the items become the rows and the
		// title becomes the name in onViewCreated.
		mVcfContact = FileUtils.parseVcf(mFilePath);
		if (mVcfContact != null)
		{
			mNumbers = mVcfContact.items;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.vcf_detail_fragment, null);
		mContactNameTv = (ZalteriaAutoResizeTextView) view.findViewById(R.id.contact_detail_contact_nametv);
		mDynamicLayout = (LinearLayout) view.findViewById(R.id.contact_detail_dynamic_layout);
		ImageButton closeImv = (ImageButton) view.findViewById(R.id.close_btn);
		closeImv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mActionListener.forceFinish();
			}
		});

		ImageButton saveImv = (ImageButton) view.findViewById(R.id.save_btn);

		saveImv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When a stored contact matched, the user confirms first and saving happens only
				// from the dialog's positive button.
				if (mIsExists)
				{
					DialogUtils.showConfigurableDialog(mActivity, R.string.COMMON_ALERT_oops,
									R.string.VCARDIMPORT_contact_already_exists, R.string.COMMON_ok,
									new ZalteriaDialog.PositiveListener()
									{
										@Override
										public void onClick()
										{
											saveContact();
										}
									}, R.string.COMMON_cancel, null);
				}
				else if (isContactsAlreadyExists())
				{
					return;
				}
				else
				{
					saveContact();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void saveContact()
	{
		Intent vcardfileIntent = new Intent();
		vcardfileIntent.setAction(android.content.Intent.ACTION_VIEW);
		// MimeTypeMap returns null for an unknown extension, in which case the intent carries no
		// type.
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
		File file = new File(mFilePath);
		// A missing file means no activity is started and the tap has no effect.
		if (file != null && file.exists())
		{
			vcardfileIntent.setDataAndType(Uri.fromFile(file), mimetype);
			mActivity.startActivity(vcardfileIntent);
		}
	}

	public boolean isContactExists(Context context, String number)
	{
		boolean isExists = false;
		// PhoneLookup matches by phone number, and the number is URI-encoded so characters such as
		// '+' or '#' survive in the path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
						ContactsContract.PhoneLookup.DISPLAY_NAME, };

		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

		try
		{
			// Any returned row counts as an existing contact; the finally block closes the cursor
			// on every path.
			if (cursor.moveToFirst())
			{
				isExists = true;
				return true;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return isExists;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// When parsing failed, the name stays unset and no rate round runs, so no rows appear.
		if (mVcfContact != null)
		{
			mContactNameTv.setText(mVcfContact.title);
			queryPricesForIdentifiers();
		}
	}
}
