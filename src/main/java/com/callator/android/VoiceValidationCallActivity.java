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
 * Shows the mobile number and reason passed in the intent and lets the user pick a language on a
 * wheel. Done sends the number, the language code and the reason to SendVoiceValidationTask.
 */
public class VoiceValidationCallActivity extends Activity
{
	
	private static final String LOG_TAG = VoiceValidationCallActivity.class.getSimpleName();
	
	ActivityHelper progressHelper;
	
	private WheelView languageWheel;
	private ArrayWheelAdapter languageAdapter;
	ArrayList languages;

	private final String failureCode = "FAILURE";
	private final String notAllowedCode = "NOTALLOWED";
	private final String blacklistedCode = "BLACKLISTED";
	private final String invalidCode = "INVALID";

	private String mobileNumber;
	private String reason;	


	/**
	 * Matches the device language code against the item codes, so "de" selects an item whose code
	 * is "de". A null or unmatched code falls back to "en", so languages must contain an item with
	 * code "en".
	 */
	private int indexOfLanguage(String languageCode) 
	{
		if (languageCode != null) 
		{
			for (int i=0; i<languages.size(); i++) 
			{
				if (((CountryItem)languages.get(i)).getCode().equals(languageCode))
					return i;
			}
			return indexOfLanguage("en");
		}
		else 
		{
			return indexOfLanguage("en");
		}
	}
	




	final void initWheel()
	{
		languageWheel = (WheelView)findViewById(R.id.country_list);
		setupWheel();
	}



	/**
	 * If the wheel is missing this only logs, and selectedLanguage would then fail on Done.
	 */
	private void setupWheel()
	{
		if (languageWheel == null) 
		{
			Logger.error(LOG_TAG, "languageWheel was NULL");
		}
		else 
		{
			languageAdapter = new ArrayWheelAdapter(this, languages);
			languageAdapter.setTextSize(24);
			languageWheel.setViewAdapter(languageAdapter);
			languageWheel.setVisibleItems(5);

			String lang = Locale.getDefault().getLanguage();

			languageWheel.setCurrentItem(indexOfLanguage(lang));
			languageWheel.setInterpolator(new AnticipateOvershootInterpolator());

		}
	}

	public CountryItem selectedLanguage() 
	{
		// The wheel position is used as the list index, so the adapter must wrap this same list.
		return (CountryItem)languages.get(languageWheel.getCurrentItem());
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
		CountryItem languageItem = selectedLanguage();
		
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
				languageItem.getCode(), reason);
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
