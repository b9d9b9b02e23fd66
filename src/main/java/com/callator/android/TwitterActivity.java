package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belbelio.android.util.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter with OAuth in a WebView, or reuses an access token saved in
 * "twitterPrefs", then shows a box for posting one tweet.
 */
public class TwitterActivity extends Activity 
{
	private Twitter twitter;
	private RequestToken requestToken;
	
	private SharedPreferences prefs;	

	private EditText tweetEditText;
	private Button tweetButton;

	private static final String LOG_TAG = 
			TwitterActivity.class.getSimpleName();

	//Build web page using our token results from Twitter (URL)
	private void startAuthentication()
	{
		try 
		{
			Logger.debug(LOG_TAG, "Request App Authentication");

			//Fetch request token from twitter.com, send user to the custom calling URL
			requestToken = twitter.getOAuthRequestToken("android:///");

			//Show the twitter web site in the WebView for Authentication
			WebView view = (WebView)findViewById(R.id.twitter_webView);
			view.setWebViewClient(new OAuthWebViewClient(this));

			requestToken.getAuthenticationURL();

			//Load the web address for the user to login to
			view.loadUrl(requestToken.getAuthenticationURL());
		}
		catch (TwitterException e) 
		{
			Logger.error(LOG_TAG, "Error"+e);

			Toast.makeText(this, "Twitter Login error, try again later"+e, Toast.LENGTH_SHORT).show();
			
		}
	}

	/**
	 * Construct AccessToken with User credential details
	 * @param outhVerifier the OAuth verifier
	 * Verifier is the automatically generated token from twitter after successful login 
	 */
	void completeAuthentication(String outhVerifier)
	{
		try 
		{
			//Construct the twitter AccessToken from the request token plus the verifier
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, outhVerifier);
			
			// The token must be set on this instance before the layout swap, because postTweet
			// posts through the same Twitter object.
			twitter.setOAuthAccessToken(accessToken);
		
			//Save this AccessToken in application preferences to be used by future Twitter tasks
			saveAccessToken(accessToken);
			
			// The tweet views exist only in this layout, so they can only be looked up after
			// setContentView.
			setContentView(R.layout.twitter_dialog);
			
			//Obtain access to the tweet EditText for later update
			tweetEditText = (EditText)findViewById(R.id.twitter_editText);
			tweetButton = (Button)findViewById(R.id.twitt_button);
			
			tweetButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					postTweet();
					
				}
			});
		}
		catch (TwitterException e) 
		{
			// On failure the login page stays on screen and nothing restarts the sign-in.
			Toast.makeText(this, "Twitter auth error x01, try again later", 

					Toast.LENGTH_SHORT).show();
		}
	}

	//save newly registered user details for next use
	private void saveAccessToken(AccessToken accessToken)
	{
		//retrieves data from access token
		String token = accessToken.getToken();
		String secret = accessToken.getTokenSecret();

		//Editing prefs
		SharedPreferences.Editor editor = prefs.edit();
		
		//Adds it to preferences
		editor.putString("accessToken", token);
		editor.putString("accessTokenSecret", secret);

		//committing it to preferences
		editor.commit();
	}

	/**
	 * Only called when "accessToken" is saved. The token and secret are always written together by
	 * saveAccessToken, so the secret is expected to be present as well.
	 */
	private void restoreSession()
	{
		String token = prefs.getString("accessToken", null);
		String secret = prefs.getString("accessTokenSecret", null);

		AccessToken accessToken = new AccessToken(token, secret);

		// No request is made here, so a saved token is only tested by the first tweet.
		twitter.setOAuthAccessToken(accessToken);
		//You have a TwitterOAuth session running, present the 'Dialog'
		setContentView(R.layout.twitter_dialog);
		
		//Obtain access to the tweet EditText for later update
		tweetEditText = (EditText)findViewById(R.id.twitter_editText);
		tweetButton = (Button)findViewById(R.id.twitt_button);
		
		tweetButton.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
		{
		postTweet();
		
		}
		});
		
	}

	//post new thwitt
	final void postTweet()
	{
		try 
		{
			//Post twitt as per user request
			String textinChatToTweet = tweetEditText.getText().toString();
			twitter.updateStatus(textinChatToTweet);

			//show successful twitter pop message
			Toast.makeText(this, getResources().getString(R.string.tweet_successful), Toast.LENGTH_SHORT).show();

			// The activity closes only after a successful post. A failed post keeps it open so the
			// user can try again.
			finish();
		}
		//catch twitter error
		catch (TwitterException e) 
		{
			//Depending on twitter error code, show appropriate message to the user
			if(e.getStatusCode() == 403)
			{
				// A 403 shows a dialog whose OK button closes the activity. Any other status only
				// shows a toast, so the text stays for a retry.
				Logger.debug(LOG_TAG,"Error while posting=="+getResources().getString(R.string.twitter_error_message));
				showErrorDialog();
			}
			else
			{
				Logger.debug(LOG_TAG, " Tweet errorwhile posting, try again later");
				Toast.makeText(this, "Tweet error, try again later", Toast.LENGTH_SHORT).show();
			}
		}
	}

	//show error dialog
	private void showErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(TwitterActivity.this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.twitter_error_message);
		builder.setPositiveButton(getResources().getString(R.string.ok_button), 

				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				//Exit the Dialog
				finish();
			}
		}
				);

		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_webview);

		prefs = getSharedPreferences("twitterPrefs", MODE_PRIVATE);
		prefs = getSharedPreferences("twitterPrefs", MODE_PRIVATE);
		Logger.debug(LOG_TAG, "Got Preferences");

		twitter = new TwitterFactory().getInstance();
		Logger.debug(LOG_TAG, "Got Twitter4j");
		// The consumer must be set before startAuthentication or restoreSession uses this
		// instance.
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY","YOUR_TWITTER_CONSUMER_SECRET");
		Logger.debug(LOG_TAG, "Inflated Twitter4j");


		// Only the token key is checked to choose the returning-user path.
		if(prefs.contains("accessToken"))
		{
			Logger.debug(LOG_TAG, "Repeat User");
			restoreSession();
		}
		else 
		{
			Logger.debug(LOG_TAG, "New User");
			startAuthentication();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Logger.debug(LOG_TAG, "Arrived at onResume");

	}
	
	

}
