/*
 * Mutable wrapper around a single string, which is null until setText is called.
 */
package com.belbelio.android.calls;

public class TextHolder {

	private String text;
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
