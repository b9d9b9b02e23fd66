/*
 * Shows the recent-call log in a swipeable list and, after the user comes back from a call placed
 * here, may slide in a low-credit banner. A CursorLoader reads the call log on a background
 * thread. onResume and updateList restart it, and onLoadFinished swaps the new cursor into
 * RecentCallListAdapter. The adapter calls makeCall, which sets isFromCall; the next onResume then
 * either asks for a fresh balance or passes stored settings straight into setUserCredit, which
 * clears the flag and shows the banner only for low balances. Each resume also marks missed calls
 * seen and clears their notification.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.callbacks.UserCreditListener;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.adapter.RecentCallListAdapter;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.chat.CallLogTable;

public class RecentCallListFragment extends BaseFragment
implements LoaderManager.LoaderCallbacks<Cursor>, UserCreditListener,
		RecentCallListAdapter.RecentCallItemSelectedListener {

	private static final String TAG = RecentCallListFragment.class.getName();
	private RecentCallListAdapter mListAdapter;
	private TextView mViewStubProgress;
	private TextView mViewStubText;
	private ZalteriaListView mZalteriaListView;
	private ImageLoader mContactImgLoader;
	private LinearLayout mCreditView;
	private ZalteriaButton mCreditAddBtn;
	private RelativeLayout mCreditBannerView;
	/**
	 * Set by makeCall and cleared by setUserCredit, so the credit check runs at most once for each
	 * call started from this screen.
	 */
	private boolean isFromCall = false;

	/**
	 * Runs the call-log query off the UI thread; the row limit comes from the recent_call_count
	 * integer resource.
	 */
	private static class RecentCallLoader extends CursorLoader {

		public RecentCallLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			return ZalteriaSdk.getCallLogService()
					.getCursor(VocaApplication.getInstance().getResources().getInteger(R.integer.recent_call_count));
		}
	}

	/**
	 * mZalteriaListView must be assigned before initViewStub runs, because the stub is bound as
	 * its empty view. The adapter also needs mContactImgLoader, which onCreate has already built.
	 */
	private void initList(View v) {
		mZalteriaListView = (ZalteriaListView) v.findViewById(R.id.recentcall_listView);

		
		initViewStub(v);
		// Starts with a null cursor; rows appear once onLoadFinished swaps one in.
		mListAdapter = new RecentCallListAdapter(getActivity(), null, true,this, mContactImgLoader);
		mZalteriaListView.setSwipeMode(3);
		mZalteriaListView.setSwipeActionLeft(0);
		// The offset is the screen width in pixels minus the delete button width. For example, a
		// 720px-wide screen with a 160px button gives 560.
		mZalteriaListView.setOffsetLeft(AppUtils.dpToPx(AppUtils.getScreenWidthDp())  - 
				AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width));
		mZalteriaListView.setAnimationTime(200L);

		mZalteriaListView.setAdapter(mListAdapter);
		mZalteriaListView
		.setScrollStateListener(new ZalteriaListView.ScrollStateListener() {
			@Override
			public void scrollStateIdle() {
				mListAdapter.notifyDataSetChanged();
				mListAdapter.setPauseWork(false);
			}

			@Override
			public void scrollStateFling() {
				mListAdapter.setPauseWork(true);
			}

			@Override
			public void scrollStateTouchScroll() {
				mListAdapter.setPauseWork(true);
			}
		});
	}
	/**
	 * Inflates the empty-state stub, sets its no-calls text and hides its progress text, so an
	 * empty log shows only the message.
	 */
	private void initViewStub(View v) {
		ViewStub viewstub = (ViewStub)v.findViewById(android.R.id.empty);
		View vs = viewstub.inflate();
		mViewStubProgress = (TextView) vs.findViewById(R.id.listview_viewstub_progress);
		mViewStubText = (TextView) vs.findViewById(R.id.listview_viewstub_text);

		mViewStubText.setText(AppUtils.getAppString(R.string.DASHBOARD_no_calls_yet));

		mZalteriaListView.setEmptyView(viewstub); // bind this view stub as the list's empty view
		mViewStubProgress.setVisibility(View.GONE);
	}

	/**
	 * Restart loader whenever data set is changed
	 */
	private void restartLoader() {
		// Id 0 is the only loader this fragment uses. Restarting it drops the old query and runs
		// RecentCallLoader again; the new cursor arrives in onLoadFinished.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Requires the host to be MainActivity. It switches to the credits screen, then refreshes the
	 * navigation list so the menu selection matches.
	 */
	private void startCreditFragment() {
		((MainActivity)mActivity).selectItem(DefaultScreenResolver.ID_CREDITS_FRAGMENT,
				AppUtils.getAppString(R.string.MENU_credits),false);
		((MainActivity)mActivity).updateNavigationList();
	}

	/**
	 * Fills the banner's amount and message, makes the credit container visible, and only then
	 * slides the banner in from the top.
	 */
	private void startCreditLowAnimation(String creditStr, String creditMsg) {
		ZalteriaTextView creditTextView = (ZalteriaTextView)mCreditBannerView.findViewById(R.id.tvAvailableAmount);
		ZalteriaTextView creditMsgTextView = (ZalteriaTextView)mCreditBannerView.findViewById(R.id.credit_message);
		creditTextView.setText(creditStr);
		creditMsgTextView.setText(creditMsg);
		mCreditView.setVisibility(View.VISIBLE);

		AppUtils.slideInFromTop(mCreditBannerView);
	}
	/**
	 * A variant banner that hides the amount, the message and the normal add button, and shows
	 * only the first-time button, which opens the credits screen.
	 */
	private void startSASCreditLow() {
		mCreditView.setVisibility(View.VISIBLE);
		ZalteriaTextView creditTextView = (ZalteriaTextView)mCreditBannerView.findViewById(R.id.tvAvailableAmount);
		ZalteriaTextView creditMsgTextView = (ZalteriaTextView)mCreditBannerView.findViewById(R.id.credit_message);
		ZalteriaButton addButton = (ZalteriaButton) mCreditBannerView.findViewById(R.id.btnAdd);
		ZalteriaButton addButtonFirstTime = (ZalteriaButton) mCreditBannerView.findViewById(R.id.first_time_button);
		creditTextView.setVisibility(View.GONE);
		creditMsgTextView.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		addButtonFirstTime.setVisibility(View.VISIBLE);
		addButtonFirstTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startCreditFragment();
				
			}
		});
		AppUtils.slideInFromTop(mCreditBannerView);
	}

	@Override
	public void closeOpenedItem() {
		mZalteriaListView.closeOpenedItems();
	}

	@Override
	public boolean hasOpenedItem() {
		return mZalteriaListView.isSwipeOpen();
	}

	@Override
	public void makeCall(String phone, String name, boolean withVideo) {
		// Marks that the next resume follows a call from this list, which triggers the credit
		// check there.
		isFromCall = true;
		AppUtils.startCall(mActivity, phone, name, withVideo);

		AnalyticsTracker.logCallAttempt(withVideo, "Recents");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		isFromCall = false;
		// initialize for avatar
		mContactImgLoader = new ImageLoader(getActivity(), 75) {

		};
		// The avatar loader is handed to the adapter in initList. Its cache is registered with the
		// activity's fragment manager and given 0.6 as its memory-cache share.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), "voca");
		cacheParams.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new RecentCallLoader(getActivity());
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View view = inflater.inflate(R.layout.recent_call_layout, null);
		mCreditBannerView = (RelativeLayout)view.findViewById(R.id.creditBannerView);

		// The banner container is visible, but the credit view inside it starts hidden, so nothing
		// shows until a low-credit path makes it visible.
		mCreditBannerView.setVisibility(View.VISIBLE);
		mCreditView = (LinearLayout) view.findViewById(R.id.home_credit_view);
		mCreditView.setVisibility(View.GONE);
		mCreditAddBtn = (ZalteriaButton)view.findViewById(R.id.btnAdd);
		mCreditAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCreditFragment();
			}
		});
		// Initialize list view
		initList(view);
		return view;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor is ignored, which leaves the previous rows on screen.
		if (data != null){
			mListAdapter.swapCursor(data);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the adapter no longer holds a
		// cursor the loader has released.
		mListAdapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		restartLoader();
		// The banner is hidden on every resume and comes back only through the credit check after
		// a call.
		mCreditView.setVisibility(View.GONE);
		if(isFromCall){
			// With the setting enabled, a balance refresh is requested. Otherwise the stored scale
			// and source values go straight into setUserCredit as the credit and the currency.
			if(AppSettings.getInstance().enabled)
				AppUtils.refreshCreditBalance();
			else
				setUserCredit(AppSettings.getInstance().scale, AppSettings.getInstance().source);
		}
		// -1 marks every missed call as seen while recents are on screen. Missed-call
		// notifications are cleared because the list now shows those calls.
		CallLogTable.getInstance().markMissedCallsSeen(-1L);
		NotificationHelper.getInstance().cancelMissedCallNotification();
	}
	/** The method is used to update credit balance*/
	@Override
	public void setUserCredit(float credit, String currency) {
		// Acts only right after a call, and clears the flag first, so later balance updates change
		// nothing. Balances above 2 return with no banner: 1.5 goes on to the banner, 2.5 stops,
		// and exactly 2 still shows it.
		if(isFromCall){
			isFromCall = false;
			if(credit > 2)
				return;
			final float finalCredit = credit;
			final String finalCurrency = currency;
			// View work is posted to the UI thread because this listener may be called from
			// elsewhere. An empty currency shows nothing. The banner texts are read from
			// HomeScreenFragment's static fields after updateCreditDisplay.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if(!TextUtils.isEmpty(finalCurrency)){
						long finalValue = (long)finalCredit;
						AppUtils.updateCreditDisplay(finalCredit, finalCurrency);
						startCreditLowAnimation(HomeScreenFragment.finalValue, HomeScreenFragment.message);
					}
				}
			});
		}
	}

	@Override
	public void updateList() {
		restartLoader();
	}
}
