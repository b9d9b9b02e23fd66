/*
 * Support screen with six rows, each bound to a listener tagged with one ITEM value. A click opens
 * a page in GeneralWebview with a title, sends a support email, or opens AppDetailWebview. The
 * about, terms and privacy URLs are SUPPORT_URL_base plus a page name, while FAQ has its own URL
 * and an injected script.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.ui.activity.AppDetailWebview;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.InviteBannerHelper;

public class SupportFragment extends BaseFragment {

	/**
	 * One value per support row, chosen in onCreateView.
	 */
	private enum ITEM {
		FAQ, EMAIL, ABOUT, TERMS, PRIVACY, APP_DETAILS
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_support, null);
		LinearLayout faq = (LinearLayout) rootView.findViewById(R.id.support_faq);
		LinearLayout email = (LinearLayout) rootView.findViewById(R.id.support_email_support);
		LinearLayout about = (LinearLayout) rootView.findViewById(R.id.support_about_voca);
		LinearLayout tAC = (LinearLayout) rootView.findViewById(R.id.support_tac);
		LinearLayout privacy = (LinearLayout) rootView.findViewById(R.id.support_privacy);
		LinearLayout app_details = (LinearLayout) rootView.findViewById(R.id.support_app_details);

		faq.setOnClickListener(new OnItemClickListener(ITEM.FAQ));
		email.setOnClickListener(new OnItemClickListener(ITEM.EMAIL));
		about.setOnClickListener(new OnItemClickListener(ITEM.ABOUT));
		tAC.setOnClickListener(new OnItemClickListener(ITEM.TERMS));
		privacy.setOnClickListener(new OnItemClickListener(ITEM.PRIVACY));
		app_details.setOnClickListener(new OnItemClickListener(ITEM.APP_DETAILS));

		return rootView;
	}

	private class OnItemClickListener implements View.OnClickListener {

		private ITEM mItem;

		public OnItemClickListener(ITEM item) {
			mItem = item;
		}

		@Override
		public void onClick(View v) {
			String title = null;
			// Default base. ABOUT, for example, becomes that base plus "about.html".
			String url = AppUtils.getAppString(R.string.SUPPORT_URL_base);
			String script = null;
			switch (mItem) {
				case FAQ:
					title = AppUtils.getAppString(R.string.SUPPORT_FAQ);
					url = AppUtils.getAppString(R.string.FAQ_url);
					// Removes the page header from the FAQ page
					script = "var element = document.getElementsByTagName('header'); element[0].parentNode.removeChild(element[0]);";
					break;
				case EMAIL:
					InviteBannerHelper.sendSupportEmail(mActivity);
					// EMAIL and APP_DETAILS clear url, so the webview step below is skipped after
					// their own action.
					url = null;
					title = null;
					break;
				case ABOUT:
					title = AppUtils.getAppString(R.string.SUPPORT_about);
					url += "about.html";
					break;
				case TERMS:
					title = AppUtils.getAppString(R.string.SUPPORT_terms_and_conditions);
					url += "terms-conditions.html";
					break;
				case PRIVACY:
					title = AppUtils.getAppString(R.string.SUPPORT_privacy);
					url += "privacy-policy.html";
					break;
				case APP_DETAILS:
					title = null;
					url = null;
					Intent appDetails = new Intent(mActivity, AppDetailWebview.class);
					startActivity(appDetails);
					break;
			}
			// The web page opens only when a non-empty URL was chosen.
			if (!TextUtils.isEmpty(url)) {
				Intent intent = GeneralWebview.getIntent(url, title, false, mActivity);
				Intent updatedIntent = intent;
				// Only FAQ sets a script. When one is set, an intent that also carries the script
				// replaces the plain one.
				if (!TextUtils.isEmpty(script)) {
					updatedIntent = GeneralWebview.getIntent(url, title, false, mActivity, false, script);
				}
				startActivity(updatedIntent);
			}
		}
	}
}
