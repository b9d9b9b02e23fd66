/*
 * Shows the contact stored in AppSettings: its name, group names, thumbnail and cover avatar, and
 * one row per phone number with that number's call rate. Each resume re-reads the contact and
 * starts a background e-mail lookup. It then fetches the numbers, loads the images, queries a call
 * rate for each number and registers a local broadcast receiver, which onPause unregisters. Rate
 * replies are stored in mCachedPrices on the main thread, and once every number has answered,
 * populateContactRow rebuilds the rows and decides how the top button invites a non-favorite
 * contact. Click handling reads the cached prices, the e-mail and contactPhoneNumber to choose
 * between a call, a chat, an SMS invite, a share dialog or an e-mail invite.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.core.InvitationManager;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZKTelephony.CallType;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatRecord;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactDetailFragment extends BaseFragment implements View.OnClickListener  {
	private static final boolean DBG = false;
    private static final String TAG = ContactDetailFragment.class.getSimpleName();

	/**
	 * Contact being shown; it is re-read from AppSettings in onCreateView and again in every
	 * onResume.
	 */
	private ContactEntry mContact; 
	/**
	 * Numbers of mContact, refreshed on each resume; their order sets the row order and the
	 * indexes stored in mZalteriaNumberPosition.
	 */
	private List<Contact> mIdentifiers = null;

	private ZalteriaRoundImageView mUserImageV;
	private ZalteriaAutoResizeTextView mContactNameTv;
	private ZalteriaTextView mContactDescTv;
	private LinearLayout mFreeCallLayout;
	private  LinearLayout mMessageLayout;
	private  LinearLayout mTopButtonLayout;
	private LinearLayout mDynamicLayout;
	/**
	 * Index of the first verified number, set by populateContactRow; -1 means no verified number
	 * was found.
	 */
	private int mZalteriaNumberPosition = -1;
	private ImageView mCoverImageView;
	private ImageView callImage;
	private ZalteriaTextView mCallTextView;
	private ArrayList<ChatRecord> mGroupList;
	private String mEmailString;
	/**
	 * Rate replies (successes and errors alike) counted in the current round; reaching
	 * mIdentifiers.size() triggers the row rebuild.
	 */
	private int updatedCount = 0;
	/**
	 * Round number, increased by each queryPricesForIdentifiers call; each reply compares the
	 * round it captured with this value, so replies from older rounds are dropped.
	 */
	private int mPriceRound = 0;
	private int mImageHeight;
	private LinearLayout.LayoutParams mCoverImageParam;
	private ZalteriaButton mAddToListBtn;
	private View mDividerView;
        /**
         * Number used for invitations: the first entry of mIdentifiers at query time, which
         * populateContactRow may switch to another number that is not a landline.
         */
        private String contactPhoneNumber;
	
	/**
	 * Rate details keyed by the destination string the rate service echoes back; cleared at the
	 * start of every query round.
	 */
	private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<String, ZalteriaPhoneNumberDetails>();
	
	/**
	 * Set by populateContactRow to record that a non-favorite contact can only be invited by
	 * e-mail or only by SMS.
	 */
	private boolean mInviteOnlyByEmail = false;
	private boolean mInviteOnlyBySMS = false;
	
	/**
	 * One rate reply for a number; price holds the last element of the returned price list.
	 */
	class ZalteriaPhoneNumberDetails {
		boolean isUserCountry;
		CallType phoneType;
		String country;
		String currency;
		String phoneNumber;
		float price;		
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The cover image is half as tall as the screen is wide, e.g. a 1080 px wide display gives
        // 540 px; onAttach runs before onCreateView, so the value is ready for initLayout.
        mImageHeight = metrics.widthPixels / 2;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Return the selected contact number if it is verified, otherwise the first verified one.
	 * Falls back to the selected contact number when none is verified.
	 */
	private Contact getIdentifier(){
		// With numbers [A unverified, B verified] and position 0, A is picked first, fails the
		// verified test, and the loop returns B; with position -1 and nothing verified, the result
		// is null.
		Contact identifier = null;
		List<Contact> local = mIdentifiers;
		int position = mZalteriaNumberPosition;
		if(local != null && local.size() > 0) {
			if (position >=0 && position < local.size()) {
				identifier = local.get(position);
			}
			if(identifier == null || !identifier.isVerified()) {
				for (Contact candidate : local){
					if(candidate.isVerified()){
						return candidate;
					}
				}
			}
		}
		return identifier;
	}

	@SuppressLint("InflateParams")
	private View getNewRowLayout(final Contact identifier, boolean needDivider) {
		View rowLayout = mLayoutInflater.inflate(R.layout.contact_detail_row_new, null);
		ZalteriaTextView textView = (ZalteriaTextView) rowLayout.findViewById(R.id.contact_detail_row_number_textview);
		ImageView iconV = (ImageView) rowLayout.findViewById(R.id.contact_detail_row_imv);
		ZalteriaTextView priceTv = (ZalteriaTextView) rowLayout.findViewById(R.id.contact_detail_row_price_textview);


		ZalteriaPhoneNumberDetails phoneInfo = mCachedPrices.get(identifier.getNumber());
		String price = "";

		textView.setVisibility(View.VISIBLE);

		if (phoneInfo != null) {
			iconV.setImageResource(AppUtils.getContactIconResId(phoneInfo.phoneType));
			price = FormatUtils.formatAmount(phoneInfo.price, 3, true, true);
		} else {
			iconV.setImageResource(AppUtils.getContactIconResId(null));
		}
		textView.setText(identifier.getNumber());

		if(TextUtils.isEmpty(price)) {
			priceTv.setText("");
		} else {
			priceTv.setText(price);
		}

		if(!needDivider) {
			rowLayout.findViewById(R.id.contact_detail_row_divider_view).setVisibility(View.GONE);
		}

		rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity()!=null){
					AppUtils.startCall(getActivity(), identifier.getNumber(), mContactNameTv.getText().toString(), true);
					AnalyticsTracker.logCallAttempt(true, "Contact Detail");
				}
			}
		});
		return rowLayout;
	}

	/**
	 * Binds the views and styles the top buttons; nothing is bound unless both mActivity and
	 * mContact are present. A visible favorite gets one fully rounded call button, a hidden
	 * favorite gets a left-rounded call button beside a right-rounded message button, and a
	 * non-favorite is turned into an invite button by updateForCampaign.
	 */
	private void initLayout(View view) {

		if (mActivity != null && mContact != null) {
			mDynamicLayout =(LinearLayout) view.findViewById(R.id.contact_detail_dynamic_layout);
			
			mTopButtonLayout = (LinearLayout)view.findViewById(R.id.contact_detail_green_btn_layout); 
			final RoundButtonDrawables topButtons = new RoundButtonDrawables(mActivity);
			AppUtils.setBackgroundCompat(mTopButtonLayout, topButtons.getButtonDrawable());

			mCoverImageView = (ImageView)view.findViewById(R.id.contact_detail__cover_img); 
			
			mUserImageV = (ZalteriaRoundImageView) view.findViewById(R.id.contact_detail_ContactImage);
			mContactNameTv = (ZalteriaAutoResizeTextView)view.findViewById(R.id.contact_detail_contact_nametv);
			mContactDescTv = (ZalteriaTextView)view.findViewById(R.id.contact_detail_contact_descriptiontv);
			
			mFreeCallLayout = (LinearLayout)view.findViewById(R.id.contact_detail_freecall_layout);
			mMessageLayout= (LinearLayout)view.findViewById(R.id.contact_detail_message_layout);
			final RoundButtonDrawables rightButton = new RoundButtonDrawables(mActivity);
			rightButton.setRightCorners();
			AppUtils.setBackgroundCompat(mMessageLayout, rightButton.getButtonDrawable());

			callImage = (ImageView)view.findViewById(R.id.call_button);
			callImage.setImageDrawable(ThemeUtils.getWhiteTintedDrawable(R.drawable.icon_freephone_white));
			mDividerView = view.findViewById(R.id.contact_detail_message_layout_divider);
			mCallTextView = (ZalteriaTextView) view.findViewById(R.id.call_textview);
			
			if(mContact.isFavorite()){
				if(!mContact.isHidden()){
					mMessageLayout.setVisibility(View.GONE);
					mDividerView.setVisibility(View.GONE);
					final RoundButtonDrawables bgDraw = new RoundButtonDrawables(mActivity);
					AppUtils.setBackgroundCompat(mFreeCallLayout, bgDraw.getButtonDrawable());		
				}else{
					final RoundButtonDrawables freeCallButton = new RoundButtonDrawables(mActivity);
					freeCallButton.setLeftCorners();
					AppUtils.setBackgroundCompat(mFreeCallLayout, freeCallButton.getButtonDrawable());
				}				
			} else {
				// updateForCampaign uses callImage, mMessageLayout and mDividerView, so it has to
				// run after those are bound above.
				updateForCampaign();
			}
			
			mAddToListBtn = (ZalteriaButton)view.findViewById(R.id.contact_detail_addtolist_btn);
			RoundButtonDrawables cancelDrawable = new RoundButtonDrawables(mActivity,
	                mActivity.getResources().getColor(R.color.cancel_button_color));
			AppUtils.setBackgroundCompat(mAddToListBtn, cancelDrawable.getPlainButtonDrawable());	
			
			// Applies the height computed in onAttach, keeping the cover at a fixed aspect ratio.
			mCoverImageParam = (LinearLayout.LayoutParams)mCoverImageView.getLayoutParams();
			mCoverImageParam.height = mImageHeight ;
			mCoverImageParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mCoverImageView.setLayoutParams(mCoverImageParam);
			
			mFreeCallLayout.setOnClickListener(this);
			mAddToListBtn.setOnClickListener(this);
			mMessageLayout.setOnClickListener(this);
		}
	}
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View v = inflater.inflate(R.layout.contact_detail_layout, null);
		// Read before initLayout, because initLayout binds nothing when there is no contact.
		mContact = AppSettings.getInstance().getContact();
                initLayout(v);
		return v;
	}
	
	@Override
	public void onViewCreated(View  view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Re-read so that changes made on other screens show up. mIdentifiers must be set before
		// queryPricesForIdentifiers, which iterates it and compares the reply count with its size.
		mContact = AppSettings.getInstance().getContact();
		if(mContact != null){
			updateEmailInBackground();
			mIdentifiers = ZalteriaSdk.getContactService().getContactNumbers(mContact);
			loadImage();
			queryPricesForIdentifiers();
			setGroupName();
			// Registered only while resumed; onPause removes it.
			listernBroadcast(true);
		}
	}

	@Override
	public void onClick(View v) {
		if(mContact != null && getActivity() != null) {
			if (v.getId() == R.id.contact_detail_freecall_layout) {
				if (mContact.isFavorite()) {
					// For a favorite, the call goes through a verified number; if none is
					// verified, the tap does nothing.
					Contact identifier = getIdentifier();

					if(identifier != null && identifier.isVerified()) {
						AppUtils.startCall(getActivity(), identifier.getNumber(), mContact.getLabel(), false);
						AnalyticsTracker.logCallAttempt(false, "Contact Detail");
					}
				} else {
					// Invite branch for non-favorites. With the reward flag, only a mobile number
					// leads to the forced invite dialog, and anything else shows the no-mobile
					// error. Without the flag, a mobile number plus e-mail opens the share dialog,
					// a mobile number alone opens the SMS app, e-mail alone sends an e-mail
					// invite, and otherwise the error dialog is shown.
					boolean noMobile  = false;
					boolean shareViaEmail = false;
					// If rate replies have not arrived yet, or the number got none, phoneDetails
					// is null and the number is treated as unknown.
					ZalteriaPhoneNumberDetails phoneDetails = mCachedPrices.get(contactPhoneNumber);
					if (InvitationManager.hasRewardFlag()){
						if(phoneDetails != null) {
							boolean isMobile = phoneDetails != null ? phoneDetails.phoneType == CallType.MOBILE : false;
							if(isMobile) {
								inviteViaSMS(true);
							} else noMobile = true;
						} else noMobile = true;
					} else {
	                                        // Both a device e-mail account and the contact's
	                                        // address from GetEmailAsyncTask are needed; until
	                                        // that task finishes, mEmailString is null and counts
	                                        // as having no e-mail.
	                                        boolean hasEmailAccount = AppUtils.hasEmailAccount(getActivity()) && !TextUtils.isEmpty(mEmailString);
	                                        if(phoneDetails != null) {
	                                                boolean isMobile = phoneDetails != null ? phoneDetails.phoneType == CallType.MOBILE : false;
	                                                if(isMobile) {
	                                                        if(hasEmailAccount) {
	                                                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	                                                                ShareContactDialogFragment shareDialog = new ShareContactDialogFragment();
	                                                                shareDialog.setArguments(ShareContactDialogFragment.getBundle(contactPhoneNumber, isMobile,
	                                                                                mEmailString));
	                                                                shareDialog.show(ft, ShareContactDialogFragment.class.getName());
	                                                        } else {
	                                                                inviteViaSMS(false);
	                                                        }
	                                                } else if(hasEmailAccount) {
	                                                        shareViaEmail = true;
	                                                } else noMobile = true;
	                                        } else if(hasEmailAccount) {
	                                                shareViaEmail = true;
	                                        } else noMobile = true;
					}

	                                if(noMobile) {
	                                        DialogUtils.buildAndShowDialog(getActivity(),
	                                                        AppUtils.getAppString(R.string.ERROR_no_mobile_title),
	                                                        AppUtils.getAppString(R.string.ERROR_no_mobile_body),
	                                                        AppUtils.getAppString(R.string.COMMON_ok), null, null, null);
	                                } else if(shareViaEmail) {
	                                        AppUtils.sendEmail(new String[]{""}, AppUtils.getAppString(R.string.EMAILINVITE_subject),
	                                                        AppUtils.getAppString(R.string.EMAILINVITE_body),
	                                                        mActivity);
	                                }
				}
			} else if (v.getId() == R.id.contact_detail_message_layout) {
				Contact identifier = getIdentifier();
				// Chat opens only through a verified number, identified by the contact id, label
				// and that number.
				if(identifier != null && identifier.isVerified()) {
					AppUtils.openChat(getActivity(), mContact.getId(), mContact.getLabel(),
							identifier.getNumber());
				}
			} else if (v.getId() == R.id.contact_detail_addtolist_btn) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				AddToListDialogFragment ad = new AddToListDialogFragment();
				// The request code 1 and the target fragment let the dialog report back to this
				// fragment.
				ad.setTargetFragment(this, 1);
				ad.show(ft, AddToListDialogFragment.class.getName());
			}
		}
	}

	/**
	 * Restyles the top button as an invite button: hides the call icon, the message button and the
	 * divider, picks the text by the reward flag and applies the cancel colour. It is called from
	 * initLayout and from the campaign broadcast, and it needs the views bound by initLayout.
	 */
	private void updateForCampaign(){
		callImage.setVisibility(View.GONE);
		if (InvitationManager.hasRewardFlag()){
			mCallTextView.setText(AppUtils.getAppString(R.string.CONTACTDETAILS_invite_and_get_award));
		}else{
			mCallTextView.setText(StringUtils.formatResourceWithString(R.string.MENU_invite_to, AppUtils.getAppString(R.string.APP_name)));
		}
		mMessageLayout.setVisibility(View.GONE);
		mDividerView.setVisibility(View.GONE);
		final RoundButtonDrawables inviteButtons = new RoundButtonDrawables(mActivity,
                mActivity.getResources().getColor(R.color.cancel_button_color)); 
		AppUtils.setBackgroundCompat(mFreeCallLayout, inviteButtons.getButtonDrawable());
	}

	private void updateEmailInBackground() {
		// The result reaches mEmailString in onPostExecute on the main thread, so reads made
		// before then still see the old value.
		new GetEmailAsyncTask(mContact.getId()).execute();
	}

	// Opens the invite dialog when forced, otherwise the SMS app with the invite text
	private void inviteViaSMS(boolean forceDialog) {
		// The forced path always opens InviteFriendDialogActivity, carrying true and
		// contactPhoneNumber in its extras.
		if (forceDialog) {
			Intent dialog = new Intent(mActivity, InviteFriendDialogActivity.class);
			dialog.putExtras(InviteFriendsDialogFragment.getBundle(true, contactPhoneNumber));
			mActivity.startActivity(dialog);
		} else {
			// Uri.encode keeps characters such as '+' or spaces intact inside the smsto URI; a
			// null number gives an SMS with no recipient filled in.
			String encodedSMSPhone = contactPhoneNumber != null ? Uri.encode(contactPhoneNumber) : "";

			Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
			smsIntent.setData(Uri.parse("smsto:" + encodedSMSPhone));
			smsIntent.putExtra("sms_body", AppUtils.getAppString(R.string.SMSINVITE_body));

			// Without an app that handles SMSTO nothing happens and nothing is logged, which
			// avoids ActivityNotFoundException.
			if (smsIntent.resolveActivity(mActivity.getPackageManager()) != null) {
				startActivity(smsIntent);
				AnalyticsTracker.logInvite("SMS");
			}
		}
	}

	/**
	 * true registers the receiver and false unregisters it; both do nothing when mActivity is
	 * null.
	 */
	private void listernBroadcast(boolean shouldListner){
		if(mActivity != null){
			if(shouldListner){
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.belbelio.campaign.update");
				LocalBroadcastManager.getInstance(mActivity).registerReceiver(mZalteriaBroadCastReceiver, intentFilter);  
			}else{
				LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mZalteriaBroadCastReceiver);
			}
		}
	}
	
	/**
	 * While registered (between onResume and onPause), a campaign update reapplies
	 * updateForCampaign, so the invite text follows changes to the reward flag.
	 */
	BroadcastReceiver mZalteriaBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.belbelio.campaign.update")) {
				updateForCampaign();
			}
		}
	};
	
	/**
	 * Loads the contact photo from the contact service stream and, if that fails or yields
	 * nothing, falls back to the storage thumbnail loaded with 75.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ContactEntry mContact = null;
		public LoadImageTask(ContactEntry c) {
			mContact= c;
		}

		@Override
		protected Bitmap doInBackground(Void... unused) {
			InputStream imageIs = null;
			Bitmap bitmap=null;
			try {
				imageIs = ZalteriaSdk.getContactService().openPhotoStream(mContact);
				if (imageIs != null) {
					bitmap = BitmapFactory.decodeStream(imageIs);
				}
			}
			catch (Exception e) {
				bitmap = null;
			} finally{
			    if(imageIs!=null){
			        try {
			            imageIs.close();
			            } catch (IOException e) {
			                e.printStackTrace();
			                }
			    }
			}

			if (bitmap == null) {
				bitmap = InnerApiProvider.getStorageApi().loadThumbnail(mContact, 75);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);

			if(bitmap != null){
				mUserImageV.setVisibility(View.VISIBLE);
				mUserImageV.setImageBitmap(bitmap);
				// With a photo, the name gets no top padding; without one, 16 px of top padding
				// keeps it clear of the cover.
				mContactNameTv.setPadding(16, 0, 16, 0);
			} else{
				mUserImageV.setVisibility(View.GONE);
				mContactNameTv.setPadding(16, 16, 16, 0);
			}
		}
	}

	private void loadImage() {
		// Starts two independent loads, thumbnail and avatar. Each callback checks getActivity so
		// that it does nothing once the fragment is detached, and posts its view changes to the UI
		// thread.
		ZalteriaSdk.getContactService().loadThumbnail(mContact, new Callbacks.ResultCallback<Bitmap>() {
			@Override
			public void onResult(final Bitmap bitmap) {  //Will cal on background thread
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(bitmap != null){
							mUserImageV.setVisibility(View.VISIBLE);
							mUserImageV.setImageBitmap(bitmap);
							mContactNameTv.setPadding(16, 0, 16, 0);
						}else{
							mUserImageV.setVisibility(View.GONE);
							mContactNameTv.setPadding(16, 16, 16, 0);
						}
					}
				});
			}
		});

		ZalteriaSdk.getContactService().loadAvatar(mContact, new Callbacks.ResultCallback<Bitmap>() {
			@Override
			public void onResult(final Bitmap bitmap) {  //Will cal on background thread
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null avatar leaves the current cover image in place instead of
						// clearing it.
						if(bitmap != null){
							mCoverImageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Finds the contact's first e-mail address in ContactsContract by contact id; it returns null
	 * when the cursor is null or has no rows.
	 */
	private class GetEmailAsyncTask extends AsyncTask<Void, Void, String> {
		private long mContactId;

		public GetEmailAsyncTask(long contactId){
			mContactId = contactId;
		}

		@Override
		protected String doInBackground(Void... params) {
			ContentResolver cr = VocaApplication.getInstance().getContentResolver();
			String email = null;

			// The id goes in as a selection argument, converted to a string, so it is not
			// concatenated into the SQL.
			Cursor emails = cr.query(Email.CONTENT_URI,null, Email.CONTACT_ID + " = ?", new String[]{mContactId+""}, null);
			if(emails != null) {
				if(emails.getCount() > 0) {
					emails.moveToPosition(0);
					int columnIdx = emails.getColumnIndex(Email.DATA);
					email = emails.getString(columnIdx);
				}
				emails.close();
			}
			return email;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mEmailString = result;
		}
	}
	
	/**
	 * Runs once all rate replies of a round are in. It resets the position and the invite flags,
	 * rebuilds every number row, records the first verified index, and for non-favorites decides
	 * which invite modes the top button offers.
	 */
	private void populateContactRow() {
		if (mContact != null) {
			final boolean  isFavorite = mContact.isFavorite();
			
			if (mDynamicLayout != null) {
				mDynamicLayout.removeAllViews();	
			}
			mZalteriaNumberPosition = -1;
			mInviteOnlyByEmail = false;
			mInviteOnlyBySMS = false;
			mTopButtonLayout.setVisibility(View.VISIBLE);
			mContactNameTv.setText(mContact.getLabel());
			for (int i = 0; mIdentifiers!=null && i < mIdentifiers.size(); i++) {
				Contact identifier = mIdentifiers.get(i);

				if (identifier != null) {
					if(identifier.isVerified() && mZalteriaNumberPosition <0) {
						mZalteriaNumberPosition = i;
					}

					// The first row is built without its divider.
					View numberRow = getNewRowLayout(identifier, (i == mIdentifiers.size() || i == 0)?false:true);
					mDynamicLayout.addView(numberRow);
				}
			}
			
			if(!isFavorite) {
				ZalteriaPhoneNumberDetails phoneDetails = mCachedPrices.get(contactPhoneNumber);
				boolean hasEmailAccount = AppUtils.hasEmailAccount(mActivity) && !TextUtils.isEmpty(mEmailString);
				if(phoneDetails != null) {
					boolean isMobile = phoneDetails != null ? phoneDetails.phoneType == CallType.MOBILE : false;
					
					// Example: numbers [L landline, M mobile] with contactPhoneNumber L. L is not
					// mobile, so the loop reaches M, whose type is not LANDLINE;
					// contactPhoneNumber becomes M and isMobile becomes true. Any cached type
					// other than LANDLINE passes this test.
					if(!isMobile) {
						// Look for another number of this contact that is not a landline
						for (int idx = 0;idx < mIdentifiers.size(); idx++)
						{
							Contact identifier = mIdentifiers.get(idx);
							if(identifier != null) {
								String phoneNumber = identifier.getNumber();
								// contains skips the current invite number and any number that
								// includes it as a substring; numbers without cached details are
								// skipped as well.
								if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.contains(contactPhoneNumber))  {
									ZalteriaPhoneNumberDetails details = mCachedPrices.get(phoneNumber);
									if(details != null) {
										isMobile = details != null ? details.phoneType!= CallType.LANDLINE : false;
										if(isMobile) {
											contactPhoneNumber = phoneNumber;
											break;
										}
									}
								}
							}
						}
					}
					
					// Mobile without e-mail means SMS only, and mobile with e-mail keeps both
					// options. Not mobile with e-mail means e-mail only, and with neither the top
					// button is hidden.
					if(isMobile) {
						if(!hasEmailAccount) {
							mInviteOnlyBySMS = true;
						}
					} else if(hasEmailAccount){
						mInviteOnlyByEmail = true;
					} 
					else mTopButtonLayout.setVisibility(View.GONE);
				} else if (hasEmailAccount) {
					mInviteOnlyByEmail = true;
				} else { // No known number type and no e-mail to invite with
				    mTopButtonLayout.setVisibility(View.GONE);
				}
				
				if (mInviteOnlyByEmail || mInviteOnlyBySMS) {
				    // Only the e-mail-only case hides the message button; the SMS-only flag
				    // changes nothing here.
				    if(mInviteOnlyByEmail) mMessageLayout.setVisibility(View.GONE);
				}

			}
		}
	}

	/**
	 * Starts a new round: resets the counter, clears the cache and contactPhoneNumber, and sends
	 * one rate query per number. Replies are handled on the main thread, and replies from earlier
	 * rounds are ignored.
	 */
	private void queryPricesForIdentifiers() {
		updatedCount = 0;
		final int round = ++mPriceRound;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mCachedPrices.clear();
		contactPhoneNumber = null;
	
		MessagingService messagingService = ZalteriaSdk.getMessagingService();
		MessagingService.StatsCallback statsCallback = new MessagingService.StatsCallback() {
			@Override
			public void onSuccess(final List<Float> prices, final String countryIso, final boolean isUserCountry,
					final CallType phoneType, final String currency, final String destination) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
				// Example: resuming twice quickly makes mPriceRound 2; late round-1 replies carry
				// round 1 and return here, so they neither fill the cache nor count towards round
				// 2.
				if (round != mPriceRound) {
					return;
				}
				// An empty price list (every error arrives this way) stores nothing but is still
				// counted, so the rows are rebuilt even when some queries fail.
				if ((prices.size() > 0)) {
					ZalteriaPhoneNumberDetails details = new ZalteriaPhoneNumberDetails();
					details.country = countryIso;
					details.currency = currency;
					details.isUserCountry = isUserCountry;
					details.phoneNumber = destination;
					details.phoneType = phoneType;
					details.price = prices.get(prices.size() - 1);

					// Entries are keyed by the destination the service echoes back, while rows
					// look them up by Contact.getNumber(). Both must be the same string for a price
					// and icon to appear.
					mCachedPrices.put(destination, details);
				}
				updatedCount++;
				
				// With an empty mIdentifiers no query is sent, so this point is never reached and
				// the rows are not rebuilt from here. Duplicate numbers each count as a reply but
				// share one map entry.
				if ( mIdentifiers!= null && updatedCount == mIdentifiers.size()) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							populateContactRow();
						}
					});
				}
					}
				});
			}
			@Override
			public void onError(int errorCode, String destination) {
				// Errors go through the same path as an empty success, so they are counted exactly
				// the same way.
				onSuccess(new ArrayList<Float>(), null, false, null, null, destination);
			}
		};

		String currencyCode = AppUtils.getCurrencyCode();

		if(mIdentifiers!=null){
			for (Contact identifier:mIdentifiers){
				String phoneNumber = identifier.getNumber();
				// The first number in list order becomes the initial invite number.
				if(contactPhoneNumber == null) {
					contactPhoneNumber = phoneNumber;
				}
				messagingService.queryCallRates(phoneNumber, currencyCode, statsCallback);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contact_detail, menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than Home are told apart by their order, not their id; order 0 opens the
		// edit-contact screen from the screen resolver. Every item is reported as handled.
		int orderId = item.getOrder();
		if(item.getItemId() == android.R.id.home){
			getActivity().finish();
		}else{
			switch (orderId) {
			case 0: {
				Intent intent = new Intent(mActivity, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_EDIT_CONTACT_ACTIVITY));
				mActivity.startActivity(intent);
				break;
			}
			}
		}
		return true;
	}

	/**
	 * Joins the group display names with ", ", e.g. Family and Work give "Family, Work"; an empty
	 * result hides the description. The contact id is cast to int for the lookup.
	 */
	public void setGroupName(){
		if(mContact != null){
			mGroupList = InnerApiProvider.getStorageApi().findGroupsByContactId((int) mContact.getId());
			if (this.mContactDescTv!= null && null != mGroupList) {
				String groupName = "";
				for (int i = 0; mGroupList != null && i < mGroupList.size(); i++) {
					groupName = groupName + AppUtils.getGroupDisplayName(mGroupList.get(i));
					if(i != mGroupList.size()-1)	groupName = groupName +  ", ";
				}
				if(TextUtils.isEmpty(groupName)){
					mContactDescTv.setVisibility(View.GONE);
				}else{
					mContactDescTv.setText(groupName);
					mContactDescTv.setVisibility(View.VISIBLE);
				}
			}
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver never runs while the fragment
        // is paused.
        listernBroadcast(false);
    }
}
