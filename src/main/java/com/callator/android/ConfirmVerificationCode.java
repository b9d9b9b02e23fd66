/*
 * Runs the screen where the user enters the verification code for the phone number stored in
 * Preferences, and sends it with that number to RegisterTask. A code can be typed or filled in
 * from SMSReceiver.parsedCode, and the field auto-submits once it reaches the expected length.
 * onCreate starts a countdown of timeoutMinutes on a Handler; when it ends, timerTask sets
 * timerExpired and restyles the button that opens VoiceValidationCallActivity with request code 1,
 * whose result onActivityResult shows. The cancel dialog and the first back press reset the
 * account and return to RegistrationActivity. onDestroy stops the timer, cancels a running task
 * and unregisters the SMS receiver.
 */
package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callator.android.broadcast.SMSReceiver;
import com.callator.android.broadcast.SmsCallback;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.AppStateManager;
import com.callator.android.util.ConnectivityHelper;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;

import org.pjsip.android.UAStateReceiver;

public class ConfirmVerificationCode extends Activity {

	String lastCode;
	private boolean hasNetwork;
	EditText codeField;
	private AsyncTask verifyTask = null;
	private SMSReceiver smsReceiver;
	private boolean receiverRegistered = false;
	/**
	 * Absolute SystemClock.uptimeMillis value at which the countdown ends, set once in onCreate;
	 * timerTask subtracts the current uptime from it on each tick.
	 */
	long deadlineMillis = 0;
	private int timeoutMinutes = 1; //code expiration timeout in minutes
	/**
	 * These three are recomputed by timerTask on every tick; remainingMillis goes negative once
	 * the deadline has passed.
	 */
	long remainingMillis = 0;
	int remainingSeconds = 0;
	int remainingMinutes = 0;
	/**
	 * Stays false until timerTask sees less than one second left; the voice validation button
	 * ignores clicks while it is false.
	 */
	boolean timerExpired = false;
	/**
	 * Read from the launching intent's extras in onCreate; the TextWatcher submits once the field
	 * holds this many characters.
	 */
	int codeLength = 0;
	private TextView validationCodeView;
	/**
	 * Static, so it outlives this activity; onCreate uses it to pick the "smsLength" or "vvLength"
	 * extra, and a successful voice validation switches it to "VV".
	 */
	static String verificationType ="SS";
	String codeSamplePrefix; 
	
	Button languageSettingButton;
	TextView remainingTimeView;
	String mobileNumber; 
	
	//preferences
	Preferences sessionHelper;

	/**
	 * Sums everything in seconds before scaling, e.g. (0, 1, 0) gives 60 seconds and so 60000 ms.
	 */
	private static long toMillis(int hours, int minutes, int seconds) {
		return (hours * 60 * 60 + minutes * 60 + seconds) * 1000;
	}

	// Clears the stored registration data when a session exists.
	final void clearSession(Preferences session) {
		// With an empty auth token nothing is cleared; otherwise the SIP credentials, display
		// name, balance, currency and account id become empty strings while the auth token stays.
		if (!TextUtils.isEmpty(session.getAccount().getAuthToken())) {
			session.getAccount().setSipUser("");
			session.getSettings().setBalance("");
			session.getSettings().setCurrency("");
			session.getAccount().setSipPassword("");
			session.getAccount().setSipDomain("");
			session.getAccount().setDisplayName("");
			session.getSettings().setAccountId("");
		}		
	}

	/**
	 * Removing pending callbacks keeps timerTask from touching views after destroy; nulling the
	 * handler makes a second call a no-op.
	 */
	private void stopTimer() {
		if (handler != null) {
			handler.removeCallbacks(timerTask);
			handler = null;
		}
	}

	final void fillCodeFromSms() {
		// Setting the text fires the TextWatcher, so a code of full length is submitted at once;
		// the static is then cleared so a later instance does not reuse it.
		codeField.setText(SMSReceiver.parsedCode);
		SMSReceiver.parsedCode = null;
	}

	final void goToRegistration() {
		sessionHelper.getAccount().reset();
		Intent reg = new Intent(this, RegistrationActivity.class);
		// CLEAR_TOP removes activities above an existing RegistrationActivity in the task, and
		// finish() drops this screen as well.
		reg.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(reg);
		this.finish();
	}

	final void goToMainTabs() {
		// The logged-in flag and registered setting are set, and the broadcast is sent, before the
		// main tabs start; the extras mark the start as a first-time launch.
		CallatorApplication.setUserLoggedIn(true);
		sessionHelper.getSettings().setRegistered(true);
		sendRegistrationBroadcast();
		Intent intent = new Intent(this, MainTabActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("saveInDB", true);
		intent.putExtra("isFirstTime", true);
		startActivity(intent);
		this.finish();
	}
	
	private void sendRegistrationBroadcast() {
		Intent intent = new Intent("USER_REGISTRATION_COMPLETE");
		sendBroadcast(intent);	
	}
	
	/**
	 * The view may be null because the TextWatcher calls this method directly.
	 */
	public void OnClickProceed(View view){
		String code = codeField.getText().toString();		
		if (code.length() > 0) {
			hasNetwork = ConnectivityHelper.isNetworkAvailable(ConfirmVerificationCode.this);
			if (hasNetwork) {
			// The task is kept so onDestroy can cancel it; each call starts a new task and
			// replaces the reference.
			verifyTask = new RegisterTask(ConfirmVerificationCode.this).execute(code.trim(), phoneNumber);
			} else {
				ConnectivityHelper.showNoNetworkAlert(ConfirmVerificationCode.this);
			}
		}
		else {
			// For an empty field, an analytics event is logged and an OK-only dialog is shown; its
			// empty handler only dismisses it.
			FlurryAgent.onEvent("REG_REGISTER_CODEEMPTY");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.enter_verification_code);
            builder.setPositiveButton(getResources().getString(R.string.ok_button),new DialogInterface.OnClickListener() {                                           
                    @Override
                    public void onClick(DialogInterface dialog,
                                    int which) {
                            
                    }
            });
            builder.show();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // Results that are not RESULT_OK are ignored, and only request code 1, sent by the voice
        // validation button, is handled.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                {
                    Bundle bundle = data.getExtras();
                    // Without extras the failure text is shown and the switch case is left.
                    if(bundle==null){
                    	validationCodeView.setText(R.string.voice_validation_result_failure);
                    	break;
                    }
                    // Result 0 means success, 1 failure and 2 not allowed; any other value also
                    // shows the failure text.
                    int result = bundle.getInt("RESULT");
                    if(result==0){
                    	// Switching to "VV" changes which length extra later instances of this
                    	// screen read.
                    	verificationType="VV";
                    	validationCodeView.setText(R.string.voice_validation_result_success);
                    	
                    }else if(result==1){
                    	validationCodeView.setText(R.string.voice_validation_result_failure);
                    }else if(result==2){
                    	validationCodeView.setText(R.string.voice_validation_result_notallowed_block_invalid);
                    }else{
                    	validationCodeView.setText(R.string.voice_validation_result_failure);
                    }
                    
                    break;
                }
            }

        }
    }
	
/**
 * "Yes" logs a cancel event and returns to registration; "No" only dismisses the dialog.
 */
public void onClickCancel(View view){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.cancel_registration));
	       builder.setPositiveButton(getResources().getString(R.string.yes_button), 
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	FlurryAgent.onEvent("REG_REGISTER_CODECANCELLED");
	                    	goToRegistration();
	                    }
	                });
	       builder.setNegativeButton(getResources().getString(R.string.no_button), 
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	       builder.show();	
	}

	/**
	 * Read from Preferences in onCreate and sent with every code.
	 */
	String phoneNumber;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
   	  
        super.onCreate(savedInstanceState);  

        // The handler must exist before the last step of onCreate, which posts timerTask only when
        // it is non-null.
        handler = new Handler();
        // E.g. uptime 500000 with timeoutMinutes 1 gives a deadline of 560000.
        deadlineMillis = toMillis(0, timeoutMinutes, 0) + SystemClock.uptimeMillis();

        sessionHelper = new Preferences(this);
        registrationHelper = new ActivityHelper(this);
        
        phoneNumber = sessionHelper.getAccount().getPhoneNumber();
        
        codeSamplePrefix = getResources().getString(R.string.code_sample) + " ";
        
        setContentView(R.layout.code_number_verification);
        
        codeField = (EditText) this.findViewById(R.id.verification_code_editText);
        validationCodeView = (TextView) this.findViewById(R.id.enter_validation_code_textView);
        
        remainingTimeView = (TextView) this.findViewById(R.id.code_verification_remaining_time);
        languageSettingButton = (Button) this.findViewById(R.id.code_verification_language_setting_button);
        // The button starts in a light, inactive style; timerTask switches it to green with white
        // text on expiry.
        languageSettingButton.setBackgroundResource(R.drawable.white_light);
		languageSettingButton.setTextColor(getResources().getColor(
				R.color.black_opaque));
		remainingTimeView
				.setTextColor(getResources().getColor(R.color.black_opaque));
        ((TextView) this.findViewById(R.id.headerText)).setText("+"+phoneNumber);
		mobileNumber = sessionHelper.getAccount().getPhoneNumber(); 
        languageSettingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks before expiry do nothing; after it, the call screen starts with request
				// code 1, which onActivityResult handles.
				if (timerExpired) {
					Intent i = new Intent(ConfirmVerificationCode.this,
							VoiceValidationCallActivity.class);
					i.putExtra("TAG_MOBILE_NUMBER", mobileNumber);
					i.putExtra("TAG_REASON", "REGISTRATION");
					ConfirmVerificationCode.this.startActivityForResult(i, 1);
				}
			}
		});

        Bundle bnd = getIntent().getExtras();
        // The length extra is chosen by the static verificationType, so a previous voice success
        // makes this screen read "vvLength".
        if(verificationType=="SS"){
          codeLength =  bnd.getInt("smsLength");

        } else{
          codeLength =  bnd.getInt("vvLength");

        }
        // Every "3" in the instruction text and in the hint becomes the code length, e.g. 4 gives
        // "4" in both.
        String instruction = validationCodeView.getText().toString().replace("3", String.valueOf(codeLength) );
        validationCodeView.setText(instruction);

        String codeHint=getResources().getString(R.string.three_digit_code);
        codeHint=codeHint.replace("3", String.valueOf(codeLength) );
        codeField.setHint(codeHint);
        codeField.addTextChangedListener(new TextWatcher()
        	{  
            @Override  
            public void afterTextChanged(Editable s)
               {
            	Logger.debug("jdoe", "val length :"+codeLength);
            	// Any text change that leaves the field at or past codeLength calls
            	// OnClickProceed, including text filled in from an SMS.
            	if(codeField.getText().length()>=codeLength){
            		OnClickProceed(null);
            	}
            }  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,int after){}  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count){}                    
            }); 
        
        // With no parsed code yet, a receiver is registered and will fill the field later; a
        // non-empty code is filled in at once, while an empty string does neither.
        if (SMSReceiver.parsedCode == null) {
	        // Recorded so onDestroy unregisters only a receiver that was actually registered.
	        receiverRegistered = true;
	        smsReceiver = new SMSReceiver();
	       
	        smsReceiver.setListener(new SmsCallback() {
				@Override
				public void onSmsReceived() {
					fillCodeFromSms();
				}
	        });
	        
	        // The same receiver is registered for normal and data SMS; one unregisterReceiver call
	        // in onDestroy removes both registrations.
	        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION));
        }
        else {
        	if (SMSReceiver.parsedCode.length() > 0) fillCodeFromSms();
        }

        // The first tick runs after 100 ms and later ticks every second.
        if (handler != null) handler.postDelayed(timerTask, 100);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        stopTimer();
        AppStateManager.update();
    	// Only a task still running is cancelled, with interruption allowed.
    	if (verifyTask != null && verifyTask.getStatus() == AsyncTask.Status.RUNNING) {
    	    verifyTask.cancel(true);
    	}
        if (receiverRegistered && smsReceiver != null) unregisterReceiver(smsReceiver);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        
		boolean eventConsumed = false;
		// The first back press returns to registration and is consumed; repeated key events and
		// other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			
			goToRegistration();
			
			eventConsumed = true;
		} else
			eventConsumed = super.onKeyDown(keyCode, event);
			return eventConsumed;
	}    
        
    @Override
    protected void onPause() {
            super.onPause();       
	} 

    @Override
    protected void onResume() {
    	 super.onResume();
         // The static flag is consumed once: it is reset, and the task is moved behind other
         // tasks.
         if(UAStateReceiver.isFromBackground)
         {
         	UAStateReceiver.isFromBackground = false;
         	moveTaskToBack(true);
         }
    }

    @Override
    protected void onStart(){
            super.onStart();
            // The analytics session opened here is closed in onStop.
            FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
    
    @Override
	protected void onStop(){
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
    
    
	ActivityHelper registrationHelper;
	/**
	 * Null after stopTimer, which ends the countdown.
	 */
	protected Handler handler;
	
	// Counts down the remaining time and enables the voice validation button when it runs out.
	private Runnable timerTask = new Runnable() {
		
		@Override
		public void run() {
			
			// E.g. 45300 ms left gives seconds 45, so the label shows "45 s"; 7000 ms shows "07
			// s"; a small negative value truncates to 0.
			remainingMillis = deadlineMillis - SystemClock.uptimeMillis();
			long seconds = remainingMillis/1000;
			remainingSeconds = (int) (seconds % 60);
			// Minutes within the hour, e.g. 75 seconds gives 1; only the seconds appear in the
			// label.
			remainingMinutes = (int) (seconds % 3600 / 60);
			
			if (remainingSeconds < 10) {
				if (remainingMinutes < 10) {
					remainingTimeView.setText( codeSamplePrefix + "0"+remainingSeconds+" s");
				}else{
			    remainingTimeView.setText( codeSamplePrefix +"0" + remainingSeconds+" s");
				}
			} else {
				if (remainingMinutes < 10) {
					remainingTimeView.setText( codeSamplePrefix +remainingSeconds +" s");
				}else{
			    remainingTimeView.setText( codeSamplePrefix +""+ remainingSeconds+" s");
				}
			}		
			// The countdown stops once less than one second remains, including when the deadline
			// has already passed. timerExpired unlocks the voice validation
			// button.
			if (remainingMillis < 1000) {
				timerExpired = true;
				languageSettingButton.setBackgroundResource(R.drawable.btn_background_green_rnd_button);
				languageSettingButton.setTextColor(Color.WHITE);
				remainingTimeView.setTextColor(Color.BLACK);
				languageSettingButton.setText(R.string.code_button_clickable);
				remainingTimeView.setVisibility(View.INVISIBLE);
			}else{
				// The task re-posts itself one second later until the deadline is reached.
				handler.postDelayed(this, 1000);
			}			
		}
	};	
}
