/*
 * Shows per-minute calling rates for one currency in a list that the search field can filter.
 * updateList writes the header and records the requested currency under the fragment's lock. A
 * background thread then loads a list right away and starts a fresh fetch, and it drops any result
 * whose currency is no longer the requested one. getTopCountries pairs the accepted prices with
 * storage item counts and hands both to the adapter on the UI thread. The currency changes through
 * CurrencySelectionActivity's result, and the cancel button's fade-out clears the search.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.activity.CurrencySelectionActivity;
import com.belbelio.android.ui.adapter.CreditDetailListAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.StorageApi;

import java.util.ArrayList;

public class GlobalRateFragment extends BaseFragment {

	/**
	 * Stays 0 in this class, and is passed to the adapter only once, in onAttach.
	 */
	private float mAvailableAmount = 0;
	/**
	 * Replaced as a whole list and never changed in place, so readers on another thread see either
	 * the old list or the new one.
	 */
	private volatile ArrayList<Location> mPrices = new ArrayList<Location>();
	/**
	 * The most recent currency asked for, read and written only while holding the fragment's lock.
	 * Results fetched for any other currency are discarded.
	 */
	private String mRequestedCurrency;
	private ZalteriaHeadersListView mZalteriaHeadersListView;
	private TextView mViewStubProgress, mViewStubText;
	private CreditDetailListAdapter mCreditDetailListAdapter;
	private RelativeLayout mCurrencyLayout;
	private ZalteriaTextView mCurrencyTV;
	/**
	 * Set only from the currency picker's result.
	 */
	private String mSelectedCurrency;
	private EditText searchText;

	/**
	 * Pairs the current mPrices with the contacts' counts per country and hands both to the adapter on the UI
	 * thread. If storage returns null, the adapter keeps what it had.
	 */
	private void getTopCountries(final boolean needLowerDenomination) {
		// Runs on whichever thread calls it: the worker thread in updateList, or the UI thread
		// from the onSuccess runnable.
		final ArrayList<StorageApi.ItemCount> list = InnerApiProvider.getStorageApi().getItemCounts();
		if (list != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// mPrices is read when the runnable runs, not when it is posted, so the
					// adapter gets the latest accepted list.
					mCreditDetailListAdapter.setDetails(mPrices, list, needLowerDenomination);
				}
			});
		}
	}

	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard that was opened explicitly by the user in place.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}


	private void initViewStub(View v) {
		ViewStub viewStub = (ViewStub) v.findViewById(android.R.id.empty);
		View emptyView = viewStub.inflate();
		mViewStubProgress = (TextView)emptyView.findViewById(R.id.listview_viewstub_progress);
		mViewStubText= (TextView)emptyView.findViewById(R.id.listview_viewstub_text);

		mZalteriaHeadersListView.setEmptyView(viewStub);
		// The empty state starts as plain text with the progress indicator hidden.
		mViewStubText.setVisibility(View.VISIBLE);
		mViewStubProgress.setVisibility(View.GONE);
	}

	/**
	 * Must be called on the UI thread because it sets the header text before going to the
	 * background. The first list is shown as soon as getCallingPrices returns one. A later onSuccess
	 * replaces it, while onError leaves it in place.
	 */
	private void updateList(final String currency) {
		// The header is the upper-cased code plus the per-minute label. For example, "usd" shows
		// as "USD " followed by that string.
		mCurrencyTV.setText(currency.toUpperCase()+" "+AppUtils.getAppString(R.string.RATES_per_minute));
		// The lock makes the write visible to the worker thread and to the onSuccess runnable,
		// which compare under the same lock.
		synchronized (this) {
			mRequestedCurrency = currency;
		}
		new Thread() {

			@Override
			public void run() {
				ArrayList<Location> list = ZalteriaSdk.getMessagingService().getCallingPrices(currency);
				if (list != null) {
					boolean current;
					synchronized (GlobalRateFragment.this) {
						// This is the stale check. If "eur" is requested and then "gbp" before the
						// "eur" list arrives, this thread sees "gbp", and its "eur" list is never
						// stored.
						current = currency.equals(mRequestedCurrency);
						if (current) {
							mPrices = list;
						}
					}
					if (current) {
						// Called outside the lock, so the storage read happens on this worker
						// thread and not on the UI thread.
						getTopCountries(false);
					}
				}
				// The fetch starts whether or not a list was found above, so a null first list
				// still gets a later update.
				ZalteriaSdk.getMessagingService().fetchCallingPrices(currency, new MessagingService.ConversationListCallback() {

					@Override
					public void onSuccess(final ArrayList<Location> result) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again on the UI thread, because the currency may have
								// changed while the fetch was in flight.
								synchronized (GlobalRateFragment.this) {
									if (!currency.equals(mRequestedCurrency)) {
										return;
									}
									mPrices = result;
								}
								getTopCountries(false);
							}
						});
					}

					@Override
					public void onError(int errorCode, String errMsg) {

					}
				});
			}
		}.start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The extra key must match the sender's key exactly as spelled here, and data is assumed
		// non-null.
		if (resultCode == SelectCurrencyFragment.INTENT_CURRENCY_SELECT) {
			 mSelectedCurrency =(String) data.getSerializableExtra("currecny");
			updateList(mSelectedCurrency);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter exists before onCreateView attaches it to the list.
		mCreditDetailListAdapter = new CreditDetailListAdapter(activity, mAvailableAmount, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the container's layout params are not applied to the root view.
		View rootView = inflater.inflate(R.layout.credit_detail_view, null);
		mZalteriaHeadersListView = (ZalteriaHeadersListView) rootView.findViewById(R.id.list);
		initViewStub(rootView);
		mCurrencyLayout = (RelativeLayout)rootView.findViewById(R.id.currency_main_layout);
		mCurrencyLayout.setVisibility(View.VISIBLE);
		mCurrencyTV = (ZalteriaTextView) rootView.findViewById(R.id.currency);
		mCurrencyLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chosen currency comes back in onActivityResult.
				startActivityForResult(new Intent(mActivity, CurrencySelectionActivity.class),
						SelectCurrencyFragment.INTENT_CURRENCY_SELECT);
			}
		});
		mZalteriaHeadersListView.setDivider(AppUtils.getAppResources().getDrawable(R.color.color_cecece));
		mZalteriaHeadersListView.setAdapter(mCreditDetailListAdapter);
		mZalteriaHeadersListView.setTextFilterEnabled(true);

		final Button button = (Button) rootView.findViewById(R.id.btn_cancel);

		searchText = (EditText) rootView.findViewById(R.id.search_edittext);
		// Loaded once and reused for every cancel tap, and its listener below does the reset.
		final Animation animFadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_right);
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus only slides the button in. Losing focus does nothing, so the
				// button is hidden only after the fade-out.
				if (hasFocus) {
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							button.setVisibility(View.VISIBLE);														
						}
					});
					button.startAnimation(anim);
					
					
				} 
				
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {

				// Trimmed first, so whitespace-only text counts as empty and restores the full
				// list through update.
				if (text.toString().trim().length() > 0) {
					mCreditDetailListAdapter.getFilter().filter(text.toString().trim());
				} else {
					mCreditDetailListAdapter.update();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {	}
		});

		
		animFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Order of the reset: hide the button, then clear the text (which fires
				// onTextChanged and restores the full list), hide the keyboard, and finally move
				// focus to the list so the search field gives it up.
				button.setVisibility(View.GONE);
				searchText.setText("");
				hideKeyBoard();	
				mZalteriaHeadersListView.requestFocus();
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				button.startAnimation(animFadeOut);
			}
		});	
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The initial currency is the app's code, lower-cased. updateList upper-cases it for the
		// header.
		updateList(CurrencyUtils.getCurrencyCode(AppUtils.getCurrencyCode()).toLowerCase());
	}
}
