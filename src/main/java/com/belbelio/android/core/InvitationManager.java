/*
 * Keeps invitation campaign text and a reward flag cached in app preferences and refreshes them
 * from the chat API. fetchInvitation requests the campaign for a language and currency and, on
 * success, stores it with them and broadcasts a campaign update inside the app. refreshInvitation
 * fetches again only when nothing is cached or the cached language or currency is missing or
 * differs from the current ones. checkRewardUpdate first runs a sign-up when the chat API is
 * registered, saving any returned id as pending rewards, and refreshes the invitation either way.
 */
package com.belbelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belbelio.android.VocaApplication;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.LocaleUtils;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.ChatApi;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.model.MemberInfo;

public class InvitationManager {

	protected static final String TAG = InvitationManager.class.getSimpleName();

	/**
	 * Stores the id under pending_rewards and sends a local broadcast, which only reaches
	 * receivers in this process.
	 */
	private void savePendingRewards(String number) {
		AppPreferences.getInstance().putString("pending_rewards", number);
		Intent intent = new Intent("com.belbelio.invite.pending_rewards");
		LocalBroadcastManager.getInstance(VocaApplication.getInstance()).sendBroadcast(intent);
	}

	/**
	 * True only when the reward flag is set and both a title and a description are cached;
	 * hasRewardFlag checks the flag alone.
	 */
	public static boolean hasInvitationReward() {
		return AppPreferences.getInstance().getBoolean("has_invitationreward", false)
				&& hasInvitationInfo();
	}

	private void refreshInvitation(Context context) {
		String currentLang = LocaleUtils.getLanguageCode();
		String currentCurrency = AppUtils.getCurrencyCode();
		if (!hasInvitationInfo()) {
			// fetch invitation if no invitation available
			fetchInvitation(context, currentLang, currentCurrency);
		} else {
			// check fetched invitation source language and currency, whether it
			// is same to current language and currency
			String lang = AppPreferences.getInstance().getString("invitation_language", "");
			String currency = AppPreferences.getInstance().getString("invitation_currency", "");
			// fetch invitation if language or currency is missing or changed
			if (TextUtils.isEmpty(lang) || TextUtils.isEmpty(currency)) {
				fetchInvitation(context, currentLang, currentCurrency);
			} else {
				// The comparison ignores case, so "EN" and "en" count as the same language.
				if (!lang.equalsIgnoreCase(currentLang) || !currency.equalsIgnoreCase(currentCurrency)) {
					fetchInvitation(context, currentLang, currentCurrency);
				}
			}
		}
	}

	public static boolean hasInvitationInfo() {
		String title = AppPreferences.getInstance().getString("invitation_title", "");
		String description = AppPreferences.getInstance().getString("invitation_description", "");
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)) {
			return true;
		}
		return false;
	}

	public static boolean hasRewardFlag() {
		return AppPreferences.getInstance().getBoolean("has_invitationreward", false);
	}

	private void sendCampaignUpdate() {
		Intent intent = new Intent("com.belbelio.campaign.update");
		LocalBroadcastManager.getInstance(VocaApplication.getInstance()).sendBroadcast(intent);
	}

	/**
	 * When not registered this only refreshes the invitation. Otherwise a SIGN_UP call runs; on
	 * success the API session is logged out, a non-empty returned id is saved as pending rewards,
	 * the invitation is refreshed and need_to_update_reward is cleared. An error still refreshes
	 * the invitation but leaves that flag as it was.
	 */
	public void checkRewardUpdate(final Context context) {
		if (!InnerApiProvider.getChatApi().isRegistered()) {
			refreshInvitation(context);
		} else {
			ChatApi.RegistrationType type = ChatApi.RegistrationType.SIGN_UP;
			final String lang = LocaleUtils.getLanguageCode();
			final String currency = AppUtils.getCurrencyCode();
			Callbacks.GenericCallback<MemberInfo> callback = new Callbacks.GenericCallback<MemberInfo>() {

				@Override
				public void onSuccess(MemberInfo result) {
					InnerApiProvider.getChatApi().logout();
					if (!TextUtils.isEmpty(result.id))
						savePendingRewards(result.id);
					refreshInvitation(context);
					AppPreferences.getInstance().putBoolean("need_to_update_reward", false);
				}

				@Override
				public void onError(int errorCode, String errorString) {
					refreshInvitation(context);
				}

			};
			InnerApiProvider.getChatApi().signUp(type, lang, currency, callback);
		}
	}

	/**
	 * The reply's name, avatarUrl and online fields are stored as title, description and reward
	 * flag, together with the language and currency asked for, which refreshInvitation later
	 * compares. A null reply or an error changes nothing and sends no broadcast.
	 */
	public void fetchInvitation(final Context context, final String language, final String currency) {
		ChatApi.RegistrationType type = ChatApi.RegistrationType.INVITATION;
		final String lang = language;
		final String cur = currency;
		Callbacks.GenericCallback<MemberInfo> callback = new Callbacks.GenericCallback<MemberInfo>() {
			@Override
			public void onSuccess(MemberInfo info) {
				if (info != null) {
					AppPreferences ap = AppPreferences.getInstance();
					ap.putString("invitation_title", info.name);
					ap.putString("invitation_description", info.avatarUrl);
					ap.putBoolean("has_invitationreward", info.online);
					ap.putString("invitation_language", language);
					ap.putString("invitation_currency", currency);
					sendCampaignUpdate();
				}
			}

			@Override
			public void onError(int errorCode, String errorString) {
			}
		};
		InnerApiProvider.getChatApi().signUp(type, lang, cur, callback);
	}

}
