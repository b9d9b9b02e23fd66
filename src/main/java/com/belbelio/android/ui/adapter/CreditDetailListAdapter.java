/*
 * Builds a two-section country list: rows for the most-counted countries first, then every country
 * ordered by its localized display name, each row showing a flag, a name and either minutes for
 * the balance or per-minute rates. setDetails stores the source lists and a flat search copy, then
 * update rebuilds the sectioned rows through updateDetatilsLocal and refreshes the view. The
 * Filter searches that flat copy instead and replaces the shown rows with its matches sorted by
 * display name, until update is called again. Section headers come from each row's position value
 * (the header id) and its topCount (which picks the title).
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.callator.android.R;
import com.belbelio.android.calls.ContactCountry;
import com.belbelio.android.stickylist.StickyHeaderAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.util.TimeFormatter;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.innerapi.StorageApi.ItemCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CreditDetailListAdapter extends BaseAdapter implements Filterable,SectionIndexer,StickyHeaderAdapter{
	private Context mContext;
	/**
	 * Balance given at construction; it is only used to turn a rate into a minutes figure when
	 * mIsGlobalRate is false.
	 */
	private float mAvailableAmount = 0;
	private boolean mIsGlobalRate = false;
	/**
	 * Set by setDetails; in global-rate mode it switches the rate text from three-decimal amounts
	 * to whole hundredths.
	 */
	private boolean mMakeLowerDenomination = false;
    private LayoutInflater mLayoutInflater;
	/**
	 * Rebuilt on every update: index 0 pairs 0 with the top-countries title, index 1 pairs the
	 * scores count with the all-countries title.
	 */
	private ArrayList<Integer> headerIds = new ArrayList<Integer>();
	private ArrayList<String> headerValues = new ArrayList<String>();
    /**
     * Rows currently shown; replaced as a whole by updateDetatilsLocal or by a filter result,
     * never edited in place.
     */
    private ArrayList<ContactCountry> countries = new ArrayList<ContactCountry>();
    private ArrayList<Location> mOrgCountryCallingRate = new ArrayList<Location>();
    /**
     * Flat, unsectioned rows that the filter searches; built only in setDetails.
     */
    private ArrayList<ContactCountry> mOrgCountries = new ArrayList<ContactCountry>();
    private ArrayList<ItemCount> mOrgTopCountry = new ArrayList<ItemCount>();
    
    /**
     * Same as passing false for global rate, so rows show minutes rather than rates.
     */
    public CreditDetailListAdapter(Context context,float availableAmount) {
		super();

		init(context, availableAmount, false);
	}
    
    public CreditDetailListAdapter(Context context,float availableAmount,boolean isGlobaRate) {
		super();
		
		init(context, availableAmount, isGlobaRate);
	}
    
    private void init (Context context,float availableAmount,boolean isGlobaRate){
    	mContext = context;
    	mLayoutInflater = LayoutInflater.from(mContext);
    	mIsGlobalRate = isGlobaRate;
    	mAvailableAmount = availableAmount;
    }
    
    /**
     * Orders filter results by localized display country name, in place.
     */
    private void sortAccordingToCountry(ArrayList<ContactCountry> array){
    	CountryComparator comparator = new CountryComparator();
		if (comparator != null) {
			Collections.sort(array, comparator);
		}
    }
    
    /**
     * Sorts the caller's list in place; because setDetails keeps a reference, the list that was
     * passed in is reordered too.
     */
    private void sortAccordingToCountryName(ArrayList<Location> array){
    	NameComparator comparator = new NameComparator();
		if (comparator != null) {
			Collections.sort(array, comparator);
		}
    }
    
    /**
     * Puts the highest counts first, in place, via CountComparator.
     */
    private void sortBasedOnCount(List<ItemCount> array) {
		CountComparator comparator = new CountComparator();
		if (comparator != null) {
			Collections.sort(array, comparator);
		}
	}
    
    /**
     * Builds the rows in two passes. Pass one walks the scores from the highest count and adds one
     * row per score whose name matches a location ignoring case, stopping at the first match; a
     * score with no matching location adds no row. Pass two adds every location again, sorted by
     * display name, so a top country appears in both sections. Example: scores FR=5 and US=12 with
     * locations FR, DE, US give rows US, FR, then DE, FR, US in English name order.
     */
    private void updateDetatilsLocal(ArrayList<Location> locats, ArrayList<ItemCount> scores) {
    	
    	String name;
    	countries = new ArrayList<ContactCountry>();
    	headerIds = new ArrayList<Integer>();
    	headerValues = new ArrayList<String>();

    	headerIds.add(Integer.valueOf(0));
		headerValues.add(AppUtils.getAppString(R.string.MINUTES_topCountries_section));
    	
    	sortBasedOnCount(scores);
		for (int i = 0; i < scores.size(); i++) {
			ItemCount score = scores.get(i);
			name = score.name.toLowerCase();
			for (int j = 0; j < locats.size(); j++) {
				Location loc = locats.get(j);
				if (loc.getName().toLowerCase().equalsIgnoreCase(name)) {
					ContactCountry contactCountry = new ContactCountry();
					contactCountry.country = loc;
					// A non-null topCount marks a top-section row; getHeaderView uses it to pick
					// the header title.
					contactCountry.topCount = score;
					// Header id 0 groups these rows under the top-countries header.
					contactCountry.position = 0;
					countries.add(contactCountry);
					break;
				}
			}
		}
		
		// The second entry is scores.size(); it equals the row index where all countries begin
		// only when every score found a location.
		headerIds.add(Integer.valueOf(scores.size()));
		headerValues.add(AppUtils.getAppString(R.string.MINUTES_allCountries_section));
		
		sortAccordingToCountryName(locats);
		for (int i = 0; i < locats.size(); i++) {
			Location loc = locats.get(i);
			ContactCountry contactCountry = new ContactCountry();
			contactCountry.country = loc;
			// A null topCount here is what selects the all-countries header title.
			contactCountry.topCount = null;
			// Header id 1 puts every row of this pass under the all-countries header.
			contactCountry.position = 1;
			countries.add(contactCountry);
		}
		
		// Makes the list call getCount and getView again on the rebuilt rows.
		notifyDataSetChanged();
	}
    

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Filter getFilter() {
		 // A new Filter per call; its results replace countries, so an empty query leaves an empty
		 // list rather than the sections, and update must be called to bring them back.
		 return new Filter() {

	            @SuppressWarnings("unchecked")
	            @Override
	            protected void publishResults(CharSequence constraint,FilterResults results) {
	            	
	            	countries = (ArrayList<ContactCountry>) results.values; // has the filtered values
	            	sortAccordingToCountry(countries);
	                notifyDataSetChanged();  // notifies the data with new filtered values
	            }

	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
					ArrayList<ContactCountry> filteredObjects = new ArrayList<ContactCountry>();


					// A null or empty query yields zero matches.
					if (constraint != null && constraint.toString().length() > 0) {

						for (int i = 0; i < mOrgCountries.size(); i++) {
							ContactCountry group = mOrgCountries.get(i);

							// Matches when the lowercased query occurs anywhere in the row's
							// toString text; the row text itself is not lowercased here.
							if (group.toString().contains(constraint.toString().toLowerCase())) {
								filteredObjects.add(group);
							}
						}

					}
	                results.values = filteredObjects;
	                results.count = filteredObjects.size();
	                
	                return results;
	            }
	        };
	}

	@Override
    public long getHeaderId(int position) {
        // Rows with equal values share one sticky header: 0 for top countries, 1 for all
        // countries.
        return countries.get(position).position;
    }
    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
       HeaderViewHolder holder;
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.credit_detail_row_header, parent,false);
			holder = new HeaderViewHolder();
			holder.name = (ZalteriaTextView) convertView.findViewById(R.id.tv_header_name);
			convertView.setTag(holder);
		}else{
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Maps the row to a headerValues index, 0 when it carries a score and 1 otherwise;
		// headerValues must already hold both titles, which updateDetatilsLocal ensures.
		int  pos = 0;
		// The title comes from the topCount field, not from position; updateDetatilsLocal sets
		// both together.
		if (countries.get(position).topCount != null) {
			pos = 0;
		} else {
			pos = 1;
		}

		holder.name.setText(headerValues.get(pos).toUpperCase());
		
		return convertView;
    }
    
	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids change whenever the list is rebuilt or filtered.
		return position;
	}

	@Override
	public int getPositionForSection(int arg0) {
		return -1;
	}

	@Override
	public int getSectionForPosition(int arg0) {
		return -1;
	}

	@Override
	public Object[] getSections() {
		// Returns a new array of the header titles, top countries first after an update.
		String[] sections = new String[headerValues.size()];
		for (int i = 0; i < headerValues.size(); i++) {
			sections[i] = headerValues.get(i);
		}
		return sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.credit_detail_list_row, parent,
					false);
			holder = new ViewHolder();
			holder.flagImage = (ImageView) convertView.findViewById(R.id.img_country_flag);
			holder.name = (ZalteriaTextView) convertView.findViewById(R.id.tv_country_name);
			holder.totalContacts = (ZalteriaTextView) convertView.findViewById(R.id.tv_total_contacts);
			holder.mobileMins = (ZalteriaTextView) convertView.findViewById(R.id.tv_mobile_mins);
			holder.landLineMins = (ZalteriaTextView) convertView.findViewById(R.id.tv_landline_mins);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Location locat = countries.get(position).country;
		// The flag drawable is looked up by the location name, and the same name is used as a
		// region code for the display name, e.g. "FR" shows as "France" in an English locale.
		int id = AppUtils.getDrawableIdByName(locat.getName());
		holder.flagImage.setImageResource(id);
		Locale locale = new Locale("", locat.getName());
		holder.name.setText(locale.getDisplayCountry());
		
		// Only top-section rows show a contact count, e.g. count 12 gives "12 " followed by the
		// contacts string.
		if (countries.get(position).topCount != null) {
			holder.totalContacts.setVisibility(View.VISIBLE);
			holder.totalContacts.setText(countries.get(position).topCount.count+" "+AppUtils.getAppString(R.string.COMMON_contacts));
		} else {
			holder.totalContacts.setVisibility(View.GONE);
		}
		
		// Longitude carries the mobile value and latitude the landline value; outside global-rate
		// mode both become minutes for the available balance via TimeFormatter.
		if (!mIsGlobalRate) {
			holder.mobileMins.setText(TimeFormatter.formatMinutesRatio(mAvailableAmount,locat.getLongitude()));
			holder.landLineMins.setText(TimeFormatter.formatMinutesRatio(mAvailableAmount,locat.getLatitude()));
		} else {
			float mobileRate = locat.getLongitude();
			float landLineRate = locat.getLatitude();
			String mobileRateText;
			String landLineRateText;

			// Lower denomination multiplies by 100 and truncates, so 0.129 becomes "12"; otherwise
			// the rate is formatted with three decimal places.
			if (mMakeLowerDenomination) {
				mobileRateText = String.format("%d", (long) (mobileRate * 100));
				landLineRateText = String.format("%d", (long) (landLineRate * 100));
				
			} else {
				mobileRateText = FormatUtils.formatAmount(mobileRate,
						3, false, false);
				landLineRateText = FormatUtils.formatAmount(landLineRate,
						3, false, false);
			}

			holder.mobileMins.setText(mobileRateText);
			holder.landLineMins.setText(landLineRateText);

		}
		
		return convertView;
	}
	
	/**
	 * Data entry point: keeps references to both lists, builds the flat filter rows without
	 * scores, then rebuilds the sections; both lists are later sorted in place.
	 */
	public void setDetails(ArrayList<Location> loactions,ArrayList<ItemCount> topCount ,boolean  onlyLowerDenom) {
		
		mMakeLowerDenomination = onlyLowerDenom;
		mOrgCountryCallingRate = loactions;
		mOrgTopCountry = topCount;
		
		mOrgCountries = new ArrayList<ContactCountry>();
    	for (int i = 0; i < mOrgCountryCallingRate.size(); i++) {
			Location loc = mOrgCountryCallingRate.get(i);
			ContactCountry contactCountry = new ContactCountry();
			contactCountry.country = loc;
			mOrgCountries.add(contactCountry);
		}
		
		update();
	}
	
	/**
	 * Rebuilds the sections from the stored lists, discarding any filter result; before setDetails
	 * the lists are empty, so only the two header titles are set and no rows appear.
	 */
	public void update() {
		updateDetatilsLocal(mOrgCountryCallingRate,mOrgTopCountry);
	}

	class HeaderViewHolder {
		ZalteriaTextView name;
	}

	private static class ViewHolder {
		ImageView flagImage;
		ZalteriaTextView name;
		ZalteriaTextView totalContacts;
		ZalteriaTextView mobileMins;
		ZalteriaTextView landLineMins;
	}
	
	
	
	/**
	 * Orders rows by the display country name of their location in the current default locale, so
	 * the order follows the device language.
	 */
	private class CountryComparator implements Comparator<ContactCountry> {

		@Override
		public int compare(ContactCountry lhs, ContactCountry rhs) {
			int result = 0;
			Locale locale1;
			Locale locale2;
			
			// An empty name sorts after all others, and two empty names compare as equal.
			if (!TextUtils.isEmpty(lhs.country.getName()) && !TextUtils.isEmpty(rhs.country.getName())) {
				locale1 = new Locale("", lhs.country.getName());
				locale2 = new Locale("", rhs.country.getName());
				result = locale1.getDisplayCountry().compareTo(locale2.getDisplayCountry());
			} else if (!TextUtils.isEmpty(lhs.country.getName())) {
				result = -1;
			} else if (!TextUtils.isEmpty(rhs.country.getName())) {
				result = 1;
			}

			return result;
		}
	}
	
	/**
	 * Same ordering as CountryComparator but on bare locations; it sorts the all-countries
	 * section.
	 */
	private class NameComparator implements Comparator<Location> {

		@Override
		public int compare(Location lhs, Location rhs) {
			int result = 0;
			Locale locale1;
			Locale locale2;
			
			if (!TextUtils.isEmpty(lhs.getName()) && !TextUtils.isEmpty(rhs.getName())) {
				locale1 = new Locale("", lhs.getName());
				locale2 = new Locale("", rhs.getName());
				result = locale1.getDisplayCountry().compareTo(locale2.getDisplayCountry());
			} else if (!TextUtils.isEmpty(lhs.getName())) {
				result = -1;
			} else if (!TextUtils.isEmpty(rhs.getName())) {
				result = 1;
			}

			return result;
		}
	}
	
	/**
	 * Descending by count: lhs 3 and rhs 7 give 4, so the 7 sorts first.
	 */
	private class CountComparator implements Comparator<ItemCount> {

		@Override
		public int compare(ItemCount lhs, ItemCount rhs) {
			return rhs.count -lhs.count;
		}
	}
}
