/*
 * Tracks calls from start to end and writes each finished one to the SDK call log. addCall records
 * a number and start time and returns an index, which the caller later passes to finishCall with
 * end and start times. finishCall works out the duration and direction, reports the call and, for
 * a missed call, refreshes the missed-call notification shortly after.
 */
package com.belbelio.android.core;

import android.text.TextUtils;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.calls.AccountState;
import com.zalteria.sdk.android.CallLogEntry.CallDirection;
import com.zalteria.sdk.android.ZKTelephony.NumberType;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CallLogManager {
	/**
	 * Entries are appended and never removed here, so an index from addCall keeps pointing at the
	 * same call.
	 */
	private ArrayList<AccountState> pendingCalls = new ArrayList<AccountState>();
	private static CallLogManager instance;

	/**
	 * Creation happens under the class lock, so racing callers still get a single instance.
	 */
	public static CallLogManager getInstance() {
		synchronized (CallLogManager.class) {
			if (null == instance) {
				instance = new CallLogManager();
			}
		}
		return instance;
	}

	private void reportCall(NumberType type, CallDirection direction, AccountState state) {
		ZalteriaSdk.getCallLogService().insert(state.getNumber(), direction, type, state.getStartTime(), state.getDuration(), null);
	}

	/**
	 * A one-shot Timer runs the refresh 500 ms later on its own thread and then cancels itself so
	 * that thread can end.
	 */
	private void scheduleCallRefresh() {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				NotificationHelper.getInstance().showMissedCallNotification();
				timer.cancel();
			}

		};
		timer.schedule(task, 500);
	}

	/**
	 * Returns -1 for a null or empty number without recording anything, otherwise the new entry's
	 * index.
	 */
	public int addCall(String phoneNumber, boolean isIncoming, boolean isPstn) {
		int pos = -1;
		if (!TextUtils.isEmpty(phoneNumber) && -1 == pos) {
			AccountState accountState = new AccountState();
			accountState.setNumber(phoneNumber);
			accountState.setPstn(isPstn);
			accountState.setIncoming(isIncoming);
			accountState.setPinned(false);
			accountState.setStartTime(System.currentTimeMillis());
			accountState.setDuration(0);
			pendingCalls.add(accountState);
			pos = pendingCalls.size() - 1;
		}
		return pos;
	}

	/**
	 * pos should be an index from addCall; one at or past the list end returns null and reports
	 * nothing. The duration uses the startTime argument, while the logged start time is the one
	 * stored by addCall. PSTN calls are logged as MOBILE and others as FREE.
	 */
	public AccountState finishCall(int pos, long endTime, long startTime, boolean skipNotificationUpdate) {
		AccountState accountState = null;
		if (pos < pendingCalls.size()) {
			accountState = pendingCalls.get(pos);
			if (null != accountState) {
				int durationSec = 0;
				// Duration is in whole seconds, and a connected call under one second is stored as
				// 1, e.g. 400 ms gives 1. An endTime <= 0 gives 0, which turns an incoming call
				// into MISSED.
				if (endTime > 0) {
					durationSec = (int) ((endTime - startTime) / 1000);
					if (0 == durationSec) {
						durationSec = 1;
					}
				}
				accountState.setDuration(durationSec);
				CallDirection direction;
				if (accountState.isIncoming()) {
					if (durationSec > 0) {
						direction = CallDirection.INCOMING;
					} else {
						direction = CallDirection.MISSED;
					}
				} else {
					direction = CallDirection.OUTGOING;
				}
				reportCall(accountState.isPstn() ? NumberType.MOBILE : NumberType.FREE, direction, accountState);
				if (CallDirection.MISSED == direction && !skipNotificationUpdate) {
					scheduleCallRefresh();
				}
			}
		}
		return accountState;
	}
}
