/*
 * Holds one chip recipient: display name, address, contact and row ids, and a validity flag. The
 * constructor is private, so instances come only from the two static factories. fromNameAndAddress
 * keeps the contact id the caller passes, while fromAddress takes the name from the parsed address
 * text. The other stored fields, such as label, photo id and lookup key, are null or fixed
 * placeholder numbers in both factories.
 */
package com.belbelio.android.widget.google.chips;

import android.net.Uri;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

public class Recipient {

	public boolean isValid() {
		return valid;
	}


	private final int entryId;
	private final String displayName;
	private final String address;
	private final int addressType;
	private final String label;
	private final long contactId;
	private final Long photoId;
	private final long rowId;
	private final Uri thumbnailUri;
	private byte[] photoBytes;
	private final boolean photoLoaded;
	private boolean valid;
	private final String lookupKey;
	private boolean isEnabled;


	/**
	 * Photo bytes always start null and photoLoaded false, whatever the arguments.
	 */
	private Recipient(int entryId, String displayName, String address, int addressType, String label, long contactId, Long photoId, long rowId, Uri thumbnailUri,
			boolean isEnabled, boolean valid, String lookupKey) {
		this.entryId = entryId;
		this.isEnabled = isEnabled;
		this.displayName = displayName;
		this.address = address;
		this.addressType = addressType;
		this.label = label;
		this.contactId = contactId;
		this.photoId = photoId;
		this.rowId = rowId;
		this.thumbnailUri = thumbnailUri;
		this.photoBytes = null;
		this.photoLoaded = false;
		this.valid = valid;
		this.lookupKey = lookupKey;

	}


	@Override
	public String toString() {
		// The output shows the name, the address in angle brackets and the validity flag.
		return displayName + " <" + address + ">, isValid=" + valid;
	}


	/**
	 * The contactId argument is stored as the contact id, and the row id is fixed at -2. Photo id,
	 * label and lookup key stay null.
	 */
	public static Recipient fromNameAndAddress(String displayName, String address, boolean valid, long contactId) {
		return new Recipient(0, displayName, address, -1, null, contactId, null, -2, null, true, valid, null);
	}


	public static Recipient fromAddress(String address, boolean valid) {
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
		String displayName;
		if (tokens.length > 0) {
			displayName = tokens[0].getAddress();
		} else {
			displayName = address;
		}
		// Contact id and row id are both -1 here, which sets these recipients apart from
		// fromNameAndAddress ones, whose row id is -2.
		return new Recipient(0, displayName, displayName, -1, null, -1, null, -1, null, true, valid, null);
	}


	public String getDisplayName() {
		return displayName;
	}


	public String getAddress() {
		return address;
	}


	public long getContactId() {
		return contactId;
	}


	public Long getPhotoId() {
		return photoId;
	}


	public long getRowId() {
		return rowId;
	}


	public String getLookupKey() {
		return lookupKey;
	}
}
