package com.zalteria.sdk.android.internal.api;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.internal.main.AppStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ParticipantUtils {
    private static final String TAG = ParticipantUtils.class.getSimpleName();

    private ParticipantUtils() {
    }

    /**
     * Uses the stored username as the self number.
     */
    public static List<Participant> filterRecords(List<Participant> contacts) {
    	String selfNumber = SdkSettings.getInstance().getUsername();
        return filterDistinctRecords(contacts, selfNumber);
    }

    /**
     * Eliminates duplicate contacts based on input keys and removes the contacts whose numbers
     * are same as self number.
     * @param participants list of participant objects.
     * @param selfNumber users self number.
     * @return filtered contact list.
     */
	public static List<Participant> filterDistinctRecords(List<Participant> participants,
			String selfNumber) {
		// Returns a new empty list for null or empty input. The input list is never modified.
		if (participants == null || participants.isEmpty()) {
			return new ArrayList<Participant>(0);
		}

		// An empty self number can never match, because empty keys are skipped before the
		// comparison.
		if (selfNumber == null) {
			selfNumber ="";
		}

		HashSet<String> hashSet = new HashSet<String>(participants.size());
		List<Participant> filteredParticipants = new ArrayList<Participant>(
				participants.size());
		Iterator<Participant> iterator = participants.iterator();
		while (iterator.hasNext()) {
			Participant participant = iterator.next();
			String contactKey = PhoneNumberHelper.toBareNumber(participant
					.getName());
			if (TextUtils.isEmpty(contactKey)) {
				continue;
			}

			// Participants are compared by the bare number of their name. Only the first
			// participant with a given number is kept, input order is preserved, and any entry
			// matching the self number is dropped.
			if (!hashSet.contains(contactKey)
					&& !selfNumber.equals(contactKey)) {
				hashSet.add(contactKey);
				filteredParticipants.add(participant);
			}
		}
		return filteredParticipants;
	}
	
	/**
	 * Setting default name and id for support contact
	 * @param participant
	 */
	public static void setDefaultName(Participant participant)
	{
		// A null participant is ignored. Otherwise the id is always set to 0.
		if(participant!=null)
		{
			participant.setId(0L);
			 int res= AppStorage.getSupportNameResId();
			 // The value from AppStorage.getSupportNameResId is used as a string resource id. -1
			 // selects the fixed English nickname.
			 if (res != -1) {
				 participant.setNickname(ZalteriaSdk.getContext().getResources().getString(res));
			 } else {
				 participant.setNickname("Support Team");
			 }
		}
	}
	
	public static boolean isValidNumber(String number) {
		return AppStorage.isCurrentPhoneNumber(number);
	}
}
