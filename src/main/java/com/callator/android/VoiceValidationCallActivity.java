package com.callator.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.TextView;

import com.callator.android.model.CountryItem;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.AppStateManager;
import com.belbelio.android.util.Logger;
import com.callator.android.widget.wheel.WheelView;
import com.callator.android.widget.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the mobile number and reason passed in the intent and lets the user pick a country on a
 * wheel. Done sends the number, the country code and the reason to SendVoiceValidationTask.
 */
public class VoiceValidationCallActivity extends Activity
{
	
	private static final String LOG_TAG = VoiceValidationCallActivity.class.getSimpleName();
	
	ActivityHelper progressHelper;
	
	private WheelView countryWheel;
	private ArrayWheelAdapter countryAdapter;
	ArrayList countries;

	private final String failureCode = "FAILURE";
	private final String notAllowedCode = "NOTALLOWED";
	private final String blacklistedCode = "BLACKLISTED";
	private final String invalidCode = "INVALID";

	private String mobileNumber;
	private String reason;	


	/**
	 * Matches the device language code against the item codes, so "de" selects an item whose code
	 * is "de". A null or unmatched code falls back to "en", so countries must contain an item with
	 * code "en".
	 */
	private int indexOfCountry(String countryCode) 
	{
		if (countryCode != null) 
		{
			for (int i=0; i<countries.size(); i++) 
			{
				if (((CountryItem)countries.get(i)).getCode().equals(countryCode))
					return i;
			}
			return indexOfCountry("en");
		}
		else 
		{
			return indexOfCountry("en");
		}
	}
	




	final void initWheel()
	{
		countryWheel = (WheelView)findViewById(R.id.country_list);
		setupWheel();
	}



	/**
	 * If the wheel is missing this only logs, and selectedCountry would then fail on Done.
	 */
	private void setupWheel()
	{
		if (countryWheel == null) 
		{
			Logger.error(LOG_TAG, "countryWheel was NULL");
		}
		else 
		{
			countryAdapter = new ArrayWheelAdapter(this, countries);
			countryAdapter.setTextSize(24);
			countryWheel.setViewAdapter(countryAdapter);
			countryWheel.setVisibleItems(5);

			String lang = Locale.getDefault().getLanguage();

			countryWheel.setCurrentItem(indexOfCountry(lang));
			countryWheel.setInterpolator(new AnticipateOvershootInterpolator());

		}
	}

	public CountryItem selectedCountry() 
	{
		// The wheel position is used as the list index, so the adapter must wrap this same list.
		return (CountryItem)countries.get(countryWheel.getCurrentItem());
	}

	public void onClickCancel(View button)
	{
		Logger.debug(LOG_TAG, "Cancel button clicked.");

		finish();
	}

	public void onClickDone(View button)
	{
		Logger.debug(LOG_TAG, "Done button clicked.");

		//Get the selected item on the wheel
		CountryItem countryItem = selectedCountry();
		
		String title = getResources().getString(R.string.please_wait);
		String message = getResources().getString(R.string.retrieving_data);

		// Showing a dialog on a finishing activity can throw, so the dialog is skipped in that
		// state.
		if(!isFinishing())
		{
			AppStateManager.showProgressDialog(this, title, message);
		}

		// trigger the task passing necessary details as parameter
		new SendVoiceValidationTask(this).execute(mobileNumber, 
				countryItem.getCode(), reason);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.voice_validation);
		
		progressHelper = new ActivityHelper(this);
		
		Intent intent = getIntent();

		// retrieve phone number and reason passed by the calling page
		mobileNumber = intent.getStringExtra("TAG_MOBILE_NUMBER");
		// Missing extras come back as null and are passed on to the task unchanged.
		reason = intent.getStringExtra("TAG_REASON");

		TextView mobileNumberTextView = (TextView)findViewById(R.id.mobileNumber);
		mobileNumberTextView.setText(mobileNumber);
		

		String title = getResources().getString(R.string.please_wait);
		String message = getResources().getString(R.string.retrieving_data);

		if(!isFinishing())
		{
			AppStateManager.showProgressDialog(this, title, message);
		}

		//Trigger the task
		new LoadCountriesTask(this).execute();
		
	}
}
