/*
 * Lists the countries returned by the messaging service's fetchSupportedCountries in a searchable
 * list and hands the tapped Country back to the calling activity. Each onResume refetches, sorts
 * by localized display name, stores the result in mCountries and copies it into CountryAdapter,
 * which keeps its own list. Typing in the search box filters mCountries by substring over name,
 * ISD code and country code; clearing the box restores the full list. A row tap sets result code
 * INTENT_COUNTRY_SELECT with the Country under extra "country" and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SelectCountryFragment extends BaseListFragment {
    /**
     * Sent as the result code itself rather than RESULT_OK, so callers must compare resultCode
     * against 101.
     */
    public static final int INTENT_COUNTRY_SELECT = 101;
    private CountryAdapter mAdapter;
    private LinearLayout mSearchLayout;
    private ZalteriaButton mCancelButton;
    private ZalteriaEditText mSearchView;
    /**
     * Full sorted list from the last successful fetch. The search filter always reads from here,
     * never from the adapter's list, so a new query never narrows an already filtered result.
     */
    private ArrayList<Country> mCountries = new ArrayList<Country>();

    private class CountryComparator implements Comparator<Country> {

        @Override
        public int compare(Country lhs, Country rhs) {
            int res=0;
            // Sorts by the country's display name in the default locale, not by getName(). Entries
            // with an empty country code sort after all others and compare equal among themselves.
            // Because Collections.sort is stable, such entries keep their relative order.
            if (!TextUtils.isEmpty(lhs.getCountryCode()) && !TextUtils.isEmpty(rhs.getCountryCode())) {
                Locale lhsLocale = new Locale("", lhs.getCountryCode());
                Locale rhsLocale = new Locale("", rhs.getCountryCode());
                res = lhsLocale.getDisplayCountry().compareTo(rhsLocale.getDisplayCountry());
            } else if (!TextUtils.isEmpty(lhs.getCountryCode())) {
                res = -1;
            } else if (!TextUtils.isEmpty(rhs.getCountryCode())) {
                res = 1;
            }
            return res;
        }

    }

    /**
     * Builds the text the search box is matched against: name, ISD code and country code joined by
     * spaces. For a country named France with ISD code 33 and code FR this is "France 33 FR", so
     * after lowercasing the queries "fra", "33" and "fr" all match it; "fr" also matches any other
     * name containing those letters, such as South Africa.
     */
    private String getCountryString(Country country) {
        StringBuilder countryString = new StringBuilder(100);
        countryString.append(country.getName());
        countryString.append(" ").append(country.getIsdCode());
        countryString.append(" ").append(country.getCountryCode());
        return countryString.toString();
    }

    /**
     * Uses mSearchView's window token, so it needs onCreateView to have run; HIDE_NOT_ALWAYS
     * leaves up a keyboard the user opened explicitly.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sorts the given list in place, so the caller's own list is reordered rather than a copy.
     */
    private void sortAccordingToCountry(ArrayList<Country> countries) {
        Comparator<Country> comparator = new CountryComparator();
        if (comparator != null) {
            Collections.sort(countries, comparator);
        }
    }

    private void updateList() {
    	// The spinner is dismissed in both callbacks, and each callback moves its work onto the UI
    	// thread with runOnUiThread before touching views or the adapter.
    	ProgressHelper.showProgress(getActivity());
    	ZalteriaSdk.getMessagingService().fetchSupportedCountries(new MessagingService.CallListCallback() {
    		
    		@Override
    		public void onSuccess(final ArrayList<Country> countries) {
    			mActivity.runOnUiThread(new Runnable() {
    				
    				@Override
    				public void run() {
    					ProgressHelper.dismissProgress();
    					sortAccordingToCountry(countries);
    					// mCountries takes the fetched list instance itself, while the adapter
    					// copies its contents, so later filtering cannot disturb the full list.
    					mCountries = countries;
    					mAdapter.setList(countries);
					}
				});
    		}
    		
    		@Override
    		public void onError(int arg0, String arg1) {
    			// On failure only the spinner is removed; mCountries and the adapter keep what the
    			// last successful fetch left, which is empty on the first run.
    			mActivity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					ProgressHelper.dismissProgress();
    				}
    			});
    		}
    	});
        // Runs as soon as fetchSupportedCountries returns rather than after a callback, so it only
        // redraws the adapter's current contents; new data reaches the screen through setList in
        // onSuccess.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Built in onCreate so it survives view recreation; its constructor reads mActivity, which
        // must already be set at this point.
        mAdapter = new CountryAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View countryView = inflater.inflate(R.layout.activity_select_country, null);
        mSearchView = (ZalteriaEditText) countryView.findViewById(R.id.search_edittext);
        // Send and Done only close the keyboard and are consumed; other actions return false and
        // get the default handling.
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.hideKeyboard(mActivity, mSearchView);
                    handled = true;
                }
                return handled;
            }
        });
        mCancelButton = (ZalteriaButton) countryView.findViewById(R.id.btn_cancel);
        // Hidden until text is inserted into the search box, which the TextWatcher set in
        // onViewCreated detects.
        mCancelButton.setVisibility(View.GONE);
        mSearchLayout = (LinearLayout) countryView.findViewById(R.id.searchView);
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
        // Returns true for every item, consuming even ones not handled here; Up finishes the
        // activity without setting a result.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, including a return from another screen; a successful fetch
        // resets the adapter to the full list.
        updateList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseActivity activity=((BaseActivity) getActivity());
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        activity.setCustomTitle(AppUtils.getAppString(R.string.COUNTRYPICKER_title));
        activity.getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
        // The views were found in onCreateView, so mSearchView and mCancelButton are non-null from
        // here on.
        getListView().setAdapter(mAdapter);
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is how many characters were inserted and before how many were replaced.
                // Both zero means nothing changed, so filtering is skipped; a pure deletion (count
                // 0) hides the cancel button and any insertion shows it.
                if (count == 0 && before == 0) {
                    return;
                } else if (count == 0) {
                    if (mCancelButton.getVisibility() == View.VISIBLE) {
                        mCancelButton.setVisibility(View.GONE);
                    }
                } else {
                    if (mCancelButton.getVisibility() == View.GONE) {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }
                }
                if (TextUtils.isEmpty(s)) {
                    mAdapter.setList(mCountries);
                } else {
                    // Case-insensitive substring match over getCountryString; for example "33"
                    // keeps every country whose built string contains 33.
                    String constraint = s.toString().toLowerCase();
                    ArrayList<Country> list = new ArrayList<Country>();
                    for (int i = 0; i < mCountries.size(); i++) {
                        Country c = mCountries.get(i);
                        String countryString = getCountryString(c).toLowerCase();
                        if (countryString.contains(constraint)) {
                            list.add(c);
                        }
                    }
                    // mCountries is already sorted, so the matches keep their relative order;
                    // setList then copies this list into the adapter.
                    sortAccordingToCountry(list);
                    mAdapter.setList(list);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher, which restores the full list before the
                // button is hidden here.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                getListView().setVisibility(View.VISIBLE);
                getListView().requestFocus();
            }
        });
    
   }

    /**
     * Owns a private copy of its rows: setList clears and refills it, so the list passed in can
     * change later without affecting what is shown.
     */
    public class CountryAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflator;
        private ArrayList<Country> mCountryList;

        public CountryAdapter() {
            mCountryList = new ArrayList<Country>();
            mLayoutInflator = LayoutInflater.from(mActivity);
        }

        @Override
        public int getCount() {
            return mCountryList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mCountryList.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever filtering changes the list.
            return position;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
        	ViewHolder holder = new ViewHolder(); 
            if (convertView == null) {
                convertView = mLayoutInflator.inflate(R.layout.country_list_row, null);
                holder.numberTv = (TextView) convertView.findViewById(R.id.tv_country_name);
                holder.rightImv = (ImageView) convertView.findViewById(R.id.img_country_image);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            Country country = mCountryList.get(arg0);
            holder.numberTv.setText(country.getName());
            // The flag drawable is looked up using the country code as the resource name.
            holder.rightImv.setImageResource(AppUtils.getDrawableIdByName(country.getCountryCode()));
            // A fresh listener is bound on every call, so a recycled row returns the country it
            // currently shows, not the one it was first created for.
            convertView.setOnClickListener(new OnCountryItemClickListener(country));
            return convertView;
        }

        public void setList(ArrayList<Country> countries) {
            mCountryList.clear();
            mCountryList.addAll(countries);
            notifyDataSetChanged();
        }
        
        public class ViewHolder {
        	
        	TextView numberTv;
        	 ImageView rightImv ;
        }
        public class OnCountryItemClickListener implements View.OnClickListener {

            private Country mCountry;

            public OnCountryItemClickListener(Country country) {
                mCountry = country;
            }

            @Override
            public void onClick(View v) {
                // The tapped Country itself is returned, not its index, so the result does not
                // depend on the current filter.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("country", mCountry);
                mActivity.setResult(INTENT_COUNTRY_SELECT,returnIntent);                
                mActivity.finish();
            }

        }
    }

}
