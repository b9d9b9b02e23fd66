/*
 * Shows one row per top-up package with an add-credit label in the package's currency, an optional
 * free-extra amount and a view-minutes link. setPackages supplies the list and refreshes; getView
 * binds each row and attaches new click listeners for that row's package. Tapping the main area
 * hands the package to the OnCreditAdaperActionListtener, while the minutes link opens
 * CreditDetailActivity with the package amount and a currency code from AppUtils.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callator.android.R;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class CreditHomeListAdapter extends BaseAdapter {

	private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<ChatDetails> mPackages=new ArrayList<ChatDetails>();
    /**
     * May be null; taps on a package then do nothing.
     */
    private OnCreditAdaperActionListtener mActionListtener;
    public interface OnCreditAdaperActionListtener {
    	public void onSelected(ChatDetails pkg);
    }

    

    public CreditHomeListAdapter(Context context,OnCreditAdaperActionListtener listtener) {
		super();
		mContext = context;
		mActionListtener = listtener;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		
		return mPackages.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
	
		return mPackages.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
	
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("InflateParams") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		
		if(convertView == null){
			// Inflating with a null root means the parent's layout params are not applied to the
			// row, which is why InflateParams is suppressed.
			convertView = mLayoutInflater.inflate(R.layout.credit_home_list_row, null);
			holder = new ViewHolder();
			holder.amountButton = (ZalteriaTextView) convertView.findViewById(R.id.btn_amount);
			holder.viewCredit = (ZalteriaTextView) convertView.findViewById( R.id.view_credit);
			holder.viewAsMinutesView = (RelativeLayout) convertView.findViewById(R.id.view_as_minutes_layout); 
			holder.topLayout = (LinearLayout) convertView.findViewById(R.id.top_layout);
			// Each newly inflated row gets its own round-button drawable; recycled rows keep the
			// one they already have.
			RoundButtonDrawables drawables = new RoundButtonDrawables(mContext);
			AppUtils.setBackgroundCompat(holder.topLayout, drawables.getButtonDrawable());
			holder.getFreeTextView = (ZalteriaTextView) convertView. findViewById(R.id.tv_getfree_amount);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ChatDetails pkg = mPackages.get(position);
		// The subject is read as an ISO 4217 currency code; Currency.getInstance throws for a code
		// it does not know.
		Currency currency = Currency.getInstance(pkg.getSubject());
		String amountWithCurrency =  StringUtils.formatResourceWithString(R.string.CREDITS_add, pkg.getRoomName() + " " + currency.getCurrencyCode());
		holder.amountButton.setText(amountWithCurrency);
		// Topic holds the bonus percentage and room name the amount, both parsed as floats, so
		// non-numeric text throws NumberFormatException.
		float freePercent = Float.parseFloat(pkg.getTopic());
		
		if (freePercent > 0) {
			holder.getFreeTextView.setVisibility(View.VISIBLE);
			// Example: amount "10" and percentage "15" give 15 × 10 / 100 = 1.5, formatted with
			// two decimals.
			float getFree = ((freePercent * Float.parseFloat(pkg.getRoomName())) / 100);
			String freeAmountText = FormatUtils.formatAmount(getFree, 2,false, false);
			String getFreeText = String.format(AppUtils.getAppString(R.string.CREDITS_get_extra_for_free),freeAmountText);
			holder.getFreeTextView.setText(getFreeText);
		} else {
			// The text is cleared as well, so a recycled row shows no bonus left over from another
			// package.
			holder.getFreeTextView.setVisibility(View.GONE);
			holder.getFreeTextView.setText("");
		}
		// New listeners on every bind tie a recycled row to its current package rather than the
		// one it first showed.
		holder.viewAsMinutesView.setOnClickListener(new MinutesViewClickListener(pkg.getRoomName()));
	    
		String viewMinutesText = String.format(mContext.getResources().getString(R.string.CREDITS_view_minutes), pkg.getRoomName() + " " +pkg.getSubject());
	    holder.viewCredit.setText(viewMinutesText);
	    
	    holder.topLayout.setOnClickListener(new CreditButtonClickListener(pkg));
	   
		
		return convertView;
	}

	/**
	 * Keeps the given list itself, not a copy; later changes to it appear after the next refresh.
	 */
	public void setPackages(List<ChatDetails> pkgs){
		mPackages = pkgs;
		notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		ZalteriaTextView amountButton;
		ZalteriaTextView viewCredit;
		RelativeLayout viewAsMinutesView;
		LinearLayout topLayout;
		ZalteriaTextView getFreeTextView;
	}

	/**
	 * Holds the amount as text and parses it only on click; the currency code comes from AppUtils,
	 * not from the package.
	 */
	private class MinutesViewClickListener implements View.OnClickListener {
		private String mAvailableAmount;
		public MinutesViewClickListener(String availableAmount){
			mAvailableAmount = availableAmount;
		}
		@Override
		public void onClick(View v) {
	        Intent intent = new Intent(mContext, CreditDetailActivity.class);
	        intent.putExtra("INTENT_DATA_AVAILABLE_AMOUNT",Float.parseFloat(mAvailableAmount));
	        intent.putExtra("INTENT_DATA_CURRENCY_CODE",CurrencyUtils.getCurrencyCode(AppUtils.getCurrencyCode()));
	        mContext.startActivity(intent);
		}

	}

	private class CreditButtonClickListener implements View.OnClickListener {
		private ChatDetails mTopUpPackage;
		public CreditButtonClickListener(ChatDetails topUpPackage){
			mTopUpPackage = topUpPackage;
		}
		@Override
		public void onClick(View v) {
			if (mActionListtener != null) {
				mActionListtener.onSelected(mTopUpPackage);
			}
		}
	}
	
}
