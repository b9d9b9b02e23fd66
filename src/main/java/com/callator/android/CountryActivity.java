/*
 * Lets the user pick a country from a wheel, then saves that country's codes and name to account
 * settings and returns it to the caller. onCreate reads the isFromAccount flag, shows a
 * transparent layout and starts LoadCountriesTask. initView inflates the country layout and calls
 * initCountryWheel, which sorts the countries list, builds the adapter and preselects the stored
 * ISO code. The countries list must be filled before initView runs, and onClickDone depends on the
 * wheel that initView creates.
 */
package com.callator.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callator.android.model.Country;
import com.callator.android.util.ActivityHelper;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;
import com.callator.android.widget.wheel.WheelView;
import com.callator.android.widget.wheel.adapters.CountryWheelAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Activity for selecting a country from a wheel.
 */

public class CountryActivity extends Activity {
  static final String TAG = CountryActivity.class.getSimpleName();
  /**
   * Raw list of Country. It is sorted in place, so a wheel position and a list index always refer
   * to the same country.
   */
  ArrayList countries; // All countries to show
  Preferences settings;
  ActivityHelper accountManager;
  private WheelView countryWheel;
  private TextView wheelTitle;
  private CountryWheelAdapter countryAdapter;
  private String selectedCountry;
  /**
   * Taken from the "isFromAccount" extra. When it is true, the wheel title shows the call-country
   * text.
   */
  boolean isFromAccount = false;
  
  final void initView(){
    Logger.debug(TAG, "initView");
    ViewGroup contentView = (ViewGroup) findViewById(R.id.empty_container);
    if (contentView == null) {
      Logger.warn(TAG, "mContainerView was NULL");
    }
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The country layout is attached into the container, and the title is then looked up inside
    // it.
    inflater.inflate(R.layout.country, contentView);
    wheelTitle = (TextView)contentView.findViewById(R.id.countryWheelTitle);
    if(isFromAccount){
      wheelTitle.setText(R.string.country_to_make_call);
    }
    Logger.debug(TAG, "Inlated layout");  
    RelativeLayout wheelContainer = (RelativeLayout) findViewById(R.id.wheel_container);
    // Padding is in pixels: 20 on top and 10 at the bottom.
    wheelContainer.setPadding(0,20,0,10);
    countryWheel=(WheelView)findViewById(R.id.country_list);
    initCountryWheel();
    
  }
  
 
  private void initCountryWheel(){
    Logger.debug(TAG, "initCountryWheel");
    if (countryWheel == null) {
      Logger.warn(TAG, "countryWheel was NULL");
    }
    else{
      Preferences preferences = new Preferences(getApplicationContext());
      // Sorted before the wheel's rows are made from it, so rows and positions read the same list.
      sortCountries();
      countryAdapter = new CountryWheelAdapter(this,countries);
      countryAdapter.setTextSize(24);
      countryWheel.setViewAdapter(countryAdapter);
      // Five rows of the wheel are visible at once.
      countryWheel.setVisibleItems(5);
      String tempCountry = preferences.getAccountSettings().getCountryIsoCode();
      // A stored code replaces selectedCountry only when it is non-null and non-empty.
      if(tempCountry!=null&&tempCountry.length()>0){
        selectedCountry = tempCountry;
      }
      // The index found is a position in the sorted list. If no code matches, the wheel keeps its
      // default item.
      if(selectedCountry!=null){
        for(int i =0; i<countries.size();i++){
          // The match ignores case, so a stored "no" selects the country whose code is "NO".
          if(selectedCountry.equalsIgnoreCase(((Country)countries.get(i)).getIsoCode())){
            countryWheel.setCurrentItem(i);
            break;
          }
        }
      }
      countryWheel.setInterpolator(new AnticipateOvershootInterpolator());
    }
  }
  
  
  private void sortCountries(){
    Collections.sort(countries,new CountrySortComparator(this));
  }
  

  
  private Country getSelectedCountry(){
    // The wheel's current position indexes the sorted list.
    return (Country) countries.get(countryWheel.getCurrentItem());
    
  }

  public void onClickDone(View view) {
    Logger.debug(TAG, "Done button clicked.");
    Country country = this.getSelectedCountry();
    Preferences preferences = new Preferences(this);
    //Save new countrycode in properties
    preferences.getAccountSettings().setCountryIsoCode(country.getIsoCode());
    preferences.getAccountSettings().setCallingCode(country.getCallingCode());
    preferences.getAccountSettings().setCountryName(country.getName());
    preferences.getAccountSettings().setNationalPrefix(country.getNationalPrefix());
    preferences.getAccountSettings().setInternationalPrefix(country.getInternationalPrefix());
    Intent intent = new Intent();
    // The caller receives the chosen Country under the "Country" key together with RESULT_OK.
    intent.putExtra("Country", country);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    setResult(RESULT_OK, intent);
    finish();
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    accountManager = new ActivityHelper(this);
    settings = new Preferences(this);
    Intent i = getIntent();
    isFromAccount = i.getBooleanExtra("isFromAccount", false);

    setContentView(R.layout.transparent_layout);
    Logger.debug(TAG, "Setting empty layout"); 
    // Loading runs asynchronously, so onCreate returns before any wheel exists.
    new LoadCountriesTask(this).execute(new String[0]);
   
  }
}
