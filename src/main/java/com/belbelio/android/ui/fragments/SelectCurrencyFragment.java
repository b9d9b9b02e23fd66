/*
 * Lists the currency codes from the messaging service's getSupportedCurrencies, each shown by
 * display name or code plus symbol, and returns the tapped code to the calling activity. The list
 * is reloaded synchronously on every onResume into an ArrayAdapter backed by mCurrencies, and
 * search text is applied through that adapter's own Filter. Focusing the search box slides its
 * cancel button in; tapping the button slides it out, then clears the text, hides the keyboard and
 * moves focus to the list.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Currency list whose items come from getSupportedCurrencies. A tap returns the code in extra
 * "currecny" with result code INTENT_CURRENCY_SELECT. Readers must use that exact key spelling.
 */
public class SelectCurrencyFragment extends BaseListFragment {
	/**
	 * Used as the result code itself, not RESULT_OK, so callers compare resultCode with 102.
	 */
	public static final int INTENT_CURRENCY_SELECT = 102;
	private CurrencyAdapter mAdapter;
	private ZalteriaEditText searchText;

	private ArrayList<String> mCurrencies = new ArrayList<String>();

	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs searchText, which is set in onCreateView, to exist.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void updateList() {
		// The ids are returned directly rather than through a callback, so the whole reload runs
		// on the UI thread during onResume.
		List<String> ids = ZalteriaSdk.getMessagingService().getSupportedCurrencies();
		// The adapter is cleared first, so each onResume lists every id once.
		if (mAdapter != null) {
			mAdapter.clear();
			// ArrayAdapter.addAll is only available from Honeycomb on
			if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
				mAdapter.addAll(ids);
			} else {
				for (String id : ids) {
					mAdapter.add(id);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Resource -1 is never used because getView inflates its own row. The adapter is backed by
		// mCurrencies, so added ids go into that list.
		mAdapter = new CurrencyAdapter(getActivity(), -1, mCurrencies);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View countryView = inflater.inflate(R.layout.activity_select_country,
				null);
		final Button button = (Button) countryView
				.findViewById(R.id.btn_cancel);
		searchText = (ZalteriaEditText) countryView
				.findViewById(R.id.search_edittext);
		// Loaded once and reused for every cancel tap; its listener, set further down, does the
		// clearing work when the slide ends.
		final Animation animFadeOut = AnimationUtils.loadAnimation(mActivity,
				R.anim.slide_right);
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus is handled: the button becomes VISIBLE when the slide-in
				// finishes, and losing focus leaves it as it is.
				if (hasFocus) {
					Animation animFadeIn = AnimationUtils.loadAnimation(
							mActivity, R.anim.slide_left);
					animFadeIn.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							button.setVisibility(View.VISIBLE);

						}
					});

					button.startAnimation(animFadeIn);

				}

			}
		});
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Trimmed text goes to ArrayAdapter's default filter, which matches
				// case-insensitively against the start of each item's string or of any word in it.
				// Items are codes, so "us" keeps "USD" even though the row shows the display name.
				// Passing null restores the full list, and results are published asynchronously.
				if (s.toString().trim().length() > 0) {

					mAdapter.getFilter().filter(s.toString().trim());
				} else {
					mAdapter.getFilter().filter(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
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
				button.setVisibility(View.GONE);
				// Clearing the text triggers the watcher above, which calls filter(null) and so
				// brings back every currency.
				searchText.setText("");
				hideKeyBoard();
				getListView().requestFocus();
			}
		});
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				button.startAnimation(animFadeOut);

			}
		});
		return countryView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mActivity.finish();
			break;
		default:
			break;
		}
		// Returns true for every item; Up finishes the activity without setting a result.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BaseActivity activity = ((BaseActivity) getActivity());
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.setCustomTitle(AppUtils.getAppString(R.string.CURRENCYPICKER_title));
		activity.getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
		getListView().setAdapter(mAdapter);
	}

	public class CurrencyAdapter extends ArrayAdapter<String> {
		private LayoutInflater mLayoutInflator;

		public CurrencyAdapter(Context context, int resource,
				List<String> objects) {
			super(context, resource, objects);
			mLayoutInflator = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int arg, View convertView, ViewGroup arg2) {
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mLayoutInflator.inflate(
						R.layout.country_list_row, null);
				holder.numberTv = (TextView) convertView
						.findViewById(R.id.tv_country_name);
				holder.rightImv = (ImageView) convertView
						.findViewById(R.id.img_country_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String currency = getItem(arg);
			// Currency.getInstance throws IllegalArgumentException for a code it does not know as
			// ISO 4217, so every supported id must be such a code.
			Currency curr = Currency.getInstance(currency);
			// Currency.getDisplayName exists only from KitKat on, so older devices show the
			// upper-cased code, e.g. "USD ($)", and newer ones the localized name, such as "US
			// Dollar ($)" in a US English locale.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				holder.numberTv.setText(currency.toUpperCase() + " ("
						+ curr.getSymbol(Locale.getDefault()) + ")");
			} else {
				holder.numberTv.setText(curr.getDisplayName(Locale.getDefault()) + " ("
						+ curr.getSymbol(Locale.getDefault()) + ")");
			}
			// The row layout is shared with the country picker, and its flag image has no use for
			// currencies.
			holder.rightImv.setVisibility(View.GONE);
			// Rebound on every call so that a recycled row returns the currency it currently
			// shows.
			convertView.setOnClickListener(new OnCurrencyItemClickListener(
					currency));
			return convertView;
		}

		public class ViewHolder {

			TextView numberTv;
			ImageView rightImv;
		}

		public class OnCurrencyItemClickListener implements View.OnClickListener {

			private String mCurrecny;

			public OnCurrencyItemClickListener(String currency) {
				mCurrecny = currency;
			}

			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("currecny", mCurrecny);
				mActivity.setResult(INTENT_CURRENCY_SELECT, returnIntent);
				mActivity.finish();
			}

		}
	}

}
