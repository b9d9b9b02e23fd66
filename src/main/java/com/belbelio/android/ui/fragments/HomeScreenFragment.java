/*
 * The fragment builds a home screen out of optional sections: recent calls, messages, contacts,
 * voca contacts and a credit banner. HomeScreenUiFactory fills each section into its own container
 * unless a CallAndMessageStats flag hides it. On resume it schedules a rebuild 50 ms later through
 * a Timer whose task posts setHomeScreenView to mHandler, and it registers contact and chat-list
 * listeners that onPause removes. setHomeScreenView ends in updateCredit, which goes through
 * setUserCredit to startCreditLowAnimation to fill the banner. The fragment is also the factory's
 * callback, supplying the shared image loader and starting calls and chats.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callator.android.R;
import com.belbelio.android.callbacks.UserCreditListener;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.factory.HomeScreenUiFactory;
import com.belbelio.android.ui.view.HomeMessageView;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.CallAndMessageStats;
import com.belbelio.android.util.InviteBannerHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class HomeScreenFragment.
 */
public class HomeScreenFragment extends BaseFragment implements
		UserCreditListener, HomeScreenUiFactory.OnHomeSubScreenCallback {

	/**
	 * These are static, so every instance shares them; setUserCredit passes them to the banner as
	 * the amount text and message, and nothing in this class assigns them.
	 */
	public static String message = "", finalValue = "";
	private RelativeLayout mCreditBannerView;
	private TypingProgressBar mAvailableAmtProgress;
	private LinearLayout mCreditView, mRecentCallDynamicLayout, mInviteBanner,
			mMessageDynamicLayout, mContactDynamicLayout,
			mVocaContactDynamicLayout;
	private ZalteriaButton mCreditAddBtn;
	private ImageLoader mContactImgLoader;
	private OnChatListChangeListener mOnChatListChangeListener;
	/**
	 * makeCall sets this when the credit flag is on, and setUserCredit or startCreditLowAnimation
	 * clears it, so the banner slides in at most once per call.
	 */
	private boolean animateCredit = false;

	private HomeMessageView mHomeMessageView;
	/**
	 * Rebuilds from the timer thread and from the contact listener are posted here, so view
	 * changes leave those threads.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Gates rebuilding the voca contact section so that plain resumes keep its existing views. It
	 * is set on attach, on view creation and on contact changes, and cleared once the section is
	 * rebuilt.
	 */
	private boolean needToUpdateVocaContact = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The factory's views get this loader back through getImageLoader, and its cache is
		// attached through the activity's fragment manager just below.
		mContactImgLoader = new ImageLoader(getActivity(), 75) {

		};

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
				"voca");
		cacheParams.setMemCacheSizePercent(0.6f);
		// The ImageCache object is loaded with the ImageCacheParams object
		mContactImgLoader.addImageCache(getActivity()
				.getSupportFragmentManager(), cacheParams);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the layout params of the root in the XML are not applied.
		View view = inflater.inflate(R.layout.homescreen_fragment_layout, null);

		initLayout(view);
		// A new view has empty containers, so the voca section must be rebuilt even if it was
		// built for an earlier view.
		needToUpdateVocaContact = true;

		/*
		 * This will manage if previously permission no shown than permission
		 * displayed here
		 */
		boolean isHomePermissionShown = AppPreferences.getInstance().getBoolean(
				"HOME_PERMISSION_SHOWN", false);

		// The flag is stored right after the request whatever the user answers, so the request is
		// made only while the preference is still unset.
		if (!isHomePermissionShown) {
			PermissionUtils.requestPermissions(getActivity(), 200);
			AppPreferences.getInstance().putBoolean("HOME_PERMISSION_SHOWN", true);
		}

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
	 * android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.home_screen_menu, menu);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem
	 * )
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The settings activity class comes from the screen resolver, not from a fixed class.
		if (id == R.id.home_setting) {
			startActivity(new Intent(mActivity, AppSettings.getInstance()
					.createScreenResolver()
					.getScreen(DefaultScreenResolver.ID_SETTING_ACTIVITY)));
		}

		// Even after starting settings, the result is whatever the superclass returns.
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// mActivity must be a BaseActivity for the cast below.
		super.onViewCreated(view, savedInstanceState);

		((BaseActivity) mActivity).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Intialize layout and ui components.
	 */
	private void initLayout(View view) {

		// The banner starts with the progress bar showing and the credit view hidden;
		// startCreditLowAnimation swaps them once an amount is known.
		mCreditBannerView = (RelativeLayout) view
				.findViewById(R.id.creditBannerView);
		mCreditBannerView.setVisibility(View.VISIBLE);

		mAvailableAmtProgress = (TypingProgressBar) view
				.findViewById(R.id.avialable_amount_progress);
		mAvailableAmtProgress.setVisibility(View.VISIBLE);

		mCreditView = (LinearLayout) view.findViewById(R.id.home_credit_view);
		mCreditView.setVisibility(View.GONE);

		mInviteBanner = (LinearLayout) view.findViewById(R.id.home_invite_banner);

		// The invite banner is set up here and again on each resume.
		InviteBannerHelper.showInviteBanner(mInviteBanner, this);
		
		mCreditAddBtn = (ZalteriaButton) view.findViewById(R.id.btnAdd);

		mRecentCallDynamicLayout = (LinearLayout) view
				.findViewById(R.id.home_screen_recentcall_dynamic_layout);

		mMessageDynamicLayout = (LinearLayout) view
				.findViewById(R.id.home_screen_message_dynamic_layout);

		mContactDynamicLayout = (LinearLayout) view
				.findViewById(R.id.home_screen_contact_dynamic_layout);

		mVocaContactDynamicLayout = (LinearLayout) view
				.findViewById(R.id.home_screen_voca_contact_dynamic_layout);

		mCreditAddBtn.setVisibility(View.GONE);

		// The add button leads to the credits screen through MainActivity and logs the top-up
		// source.
		mCreditAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startCreditFragment();
				AnalyticsTracker.logActivity("TopupFromHomeScreen");
			}
		});
	}

	/**
	 * Sets HomeScreen View like recent call, contacts and credit etc.
	 */
	private void setHomeScreenView() {

		// Each container is cleared before refilling, so repeated rebuilds (each resume, each
		// contact change) do not stack views. A true status flag hides that section.
		mRecentCallDynamicLayout.removeAllViews();

		if (!CallAndMessageStats.isRecentCallStatus()) {
			mRecentCallDynamicLayout.setVisibility(View.VISIBLE);
			HomeScreenUiFactory.getINSTANCE().getHomeScreenView(HomeScreenUiFactory.RECENT_CALL_VIEW,
					mActivity, mRecentCallDynamicLayout,
					CallAndMessageStats.getRecentCallCount(), this);
		} else {
			mRecentCallDynamicLayout.setVisibility(View.GONE);
		}

		mMessageDynamicLayout.removeAllViews();

		if (!CallAndMessageStats.isMessageStatus()) {
			mMessageDynamicLayout.setVisibility(View.VISIBLE);
			// The cast relies on MESSAGE_VIEW producing a HomeMessageView. The reference is kept so
			// chat list changes can reload it.
			mHomeMessageView = (HomeMessageView) HomeScreenUiFactory
					.getINSTANCE().getHomeScreenView(HomeScreenUiFactory.MESSAGE_VIEW, mActivity,
							mMessageDynamicLayout,
							CallAndMessageStats.getMessageCount(), this);
		} else {
			mMessageDynamicLayout.setVisibility(View.GONE);
		}

		/*
		 * Contact Logic
		 */
		mContactDynamicLayout.removeAllViews();

		// The contact container is only refilled when the flag is false; its visibility is not
		// changed here.
		if (!CallAndMessageStats.isContactStatus()) {
			// The grid flag picks ALL_CONTACT_LIST_VIEW; otherwise ALL_CONTACT_GRID_VIEW is used.
			if (!CallAndMessageStats.isViewAsGridStatus()) {
				HomeScreenUiFactory.getINSTANCE().getHomeScreenView(
						HomeScreenUiFactory.ALL_CONTACT_GRID_VIEW, mActivity, mContactDynamicLayout,
						CallAndMessageStats.getContactCount(), this);
			} else {
				HomeScreenUiFactory.getINSTANCE().getHomeScreenView(
						HomeScreenUiFactory.ALL_CONTACT_LIST_VIEW, mActivity, mContactDynamicLayout,
						CallAndMessageStats.getContactCount(), this);
			}
		}

		if (!CallAndMessageStats.isVocaContactStatus()) {
			mVocaContactDynamicLayout.setVisibility(View.VISIBLE);

			// The voca section is built with a count of 0 and only when the gate is set, so a
			// plain resume keeps its views.
			if (needToUpdateVocaContact) {

				needToUpdateVocaContact = false;

				mVocaContactDynamicLayout.removeAllViews();
				HomeScreenUiFactory.getINSTANCE().getHomeScreenView(
						HomeScreenUiFactory.VOCA_CONTACT_VIEW, mActivity,
						mVocaContactDynamicLayout, 0, this);
			}
		} else {
			mVocaContactDynamicLayout.setVisibility(View.GONE);
		}

		// Runs last, so the credit banner is refreshed on every rebuild.
		updateCredit();
	}

	/**
	 * Start credit fragment.
	 */
	private void startCreditFragment() {
		((MainActivity) mActivity).selectItem(DefaultScreenResolver.ID_CREDITS_FRAGMENT,
				AppUtils.getAppString(R.string.MENU_credits), false);
		((MainActivity) mActivity).updateNavigationList();
	}

	/**
	 * Starts the credit low animation.
	 */
	private void startCreditLowAnimation(String amount, String message) {

		// Returns when called before onCreateView has set up the views.
		if (mCreditBannerView == null || mCreditView == null) {
			return;
		}

		// The amount replaces the progress bar from here on.
		mAvailableAmtProgress.setVisibility(View.GONE);

		ZalteriaTextView available_amount = (ZalteriaTextView) mCreditBannerView
				.findViewById(R.id.tvAvailableAmount);

		ZalteriaTextView credit_messaage = (ZalteriaTextView) mCreditBannerView
				.findViewById(R.id.credit_message);

		ZalteriaTextView expireTime = (ZalteriaTextView) mCreditBannerView
				.findViewById(R.id.tvExpireTime);

		credit_messaage.setText(message);

		// Set the expiration. It is read once: a balance refresh on a timer thread may clear it
		// at any time.
		Date timestamp = AppSettings.getInstance().timestamp;
		if (timestamp != null) {
			DateFormat df = android.text.format.DateFormat
					.getMediumDateFormat(mActivity);
			expireTime.setText(AppUtils.getAppString(R.string.COMMON_expires) + " "
					+ df.format(timestamp));
		} else {
			expireTime.setText("");
		}

		available_amount.setText(amount);

		mCreditView.setVisibility(View.VISIBLE);

		// The slide-in needs three things: the credit flag, a call that armed animateCredit, and a
		// scale below 2. With a scale of exactly 2, setUserCredit lets the call through but no
		// slide runs.
		if (CallAndMessageStats.isCreditStatus() && animateCredit
				&& AppSettings.getInstance().scale < 2) {
			/* enable slide animation */
			AppUtils.slideInFromTop(mCreditBannerView);
		}

		// Cleared in every case, so the next refresh shows the banner without sliding.
		animateCredit = false;
	}

	/**
	 * Update credit.
	 */
	private void updateCredit() {

		// When the flag is on, the credit view is hidden and not refilled here; it is filled only
		// when setUserCredit is called from elsewhere, which happens after makeCall arms the
		// animation.
		if (CallAndMessageStats.isCreditStatus()) {
			mCreditView.setVisibility(View.GONE);
		} else {
			mCreditView.setVisibility(View.VISIBLE);
		}

		if (!CallAndMessageStats.isCreditStatus()) {

			// Display exiting credit.
			setUserCredit(AppSettings.getInstance().scale,
					AppSettings.getInstance().source);

		}

	}

	/**
	 * Update details.
	 */
	private void updateDetails() {
		// This is a one-shot delay of 50 ms. The task runs on the Timer's own thread, so it hands
		// setHomeScreenView to mHandler rather than touching views itself.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Cancelling inside the task ends the Timer's thread after this single run.
				timer.cancel();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setHomeScreenView();
					}
				});
			}
		}, 50);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A new attachment forces the voca section to be rebuilt on the next setHomeScreenView.
		needToUpdateVocaContact = true;
	}

	/**
	 * Registered in onResume and removed in onPause. The callback thread is up to the contact
	 * service, so the gate change and the rebuild are posted to mHandler together.
	 */
	ContactDatabase.ContactsListener onContactsChangedListener = new ContactDatabase.ContactsListener() {

		@Override
		public void onContactsChanged() {
			// Notify the UI about contact changes.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					needToUpdateVocaContact = true;
					setHomeScreenView();
				}
			});
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// The rebuild is scheduled rather than run here, so it happens about 50 ms after resume.
		updateDetails();
		ZalteriaSdk.getContactService().addContactsListener(onContactsChangedListener);
		
		InviteBannerHelper.showInviteBanner(mInviteBanner, this);

		// A new listener is made on each resume; onPause removes it and nulls the field, so at
		// most one of them is registered by this fragment at a time.
		mOnChatListChangeListener = new OnChatListChangeListener();
		ZalteriaSdk.getChatManager().addChatsListListener(
				mOnChatListChangeListener);

	}

	@Override
	public void onPause() {

		super.onPause();

		ZalteriaSdk.getContactService().removeContactsListener(onContactsChangedListener);

		if (mOnChatListChangeListener != null) {
			ZalteriaSdk.getChatManager().removeChatsListListener(
					mOnChatListChangeListener);
			mOnChatListChangeListener = null;
		}
	}

	@Override
	public void setUserCredit(float amount, String currency) {
		// When the flag is on, these checks work as follows. With no pending call animation, the
		// update is skipped. With an animation pending and a scale above 2, the animation is
		// dropped and the update is skipped.
		if (!animateCredit && CallAndMessageStats.isCreditStatus()) {
			return;
		}
		if (animateCredit && CallAndMessageStats.isCreditStatus()
				&& AppSettings.getInstance().scale > 2) {
			animateCredit = false;
			return;
		}

		// With no currency, the banner keeps its progress bar.
		if (TextUtils.isEmpty(currency)) {
			return;
		}

		long wholeAmount = (long) amount;

		// Display credit.
		AppUtils.updateCreditDisplay(amount, currency);
		// The banner shows the static finalValue and message, not the amount passed in.
		startCreditLowAnimation(finalValue, message);
	}

	@Override
	public ImageLoader getImageLoader() {
		return mContactImgLoader;
	}

	@Override
	public void makeCall(Activity activity, String number, String displayName,
			boolean offnet) {
		// The banner animation is armed only when the credit flag is on, so the next credit update
		// after the call slides it in.
		if (CallAndMessageStats.isCreditStatus()) {
			animateCredit = true;
		}
		AppUtils.startCall(activity, number, displayName, offnet);
		AnalyticsTracker.logCallAttempt(offnet, "Home");
	}

	@Override
	public void sendMessage(Activity activity, long chatId,
			String sourceAddress, String displayName) {
		AppUtils.openChat(activity, chatId, displayName, sourceAddress);
	}

	private class OnChatListChangeListener implements ChatManager.ChatsListListener {

		@Override
		public void onChatsListChanged() {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// This stays null until the message section has been built once.
					if (mHomeMessageView != null) {
						mHomeMessageView.relloadList();
					}
				}
			});

		}
	}

}
