/*
 * Serializable pair of two strings, first and second, which are set independently with no checks
 * and are both null until set.
 */
package com.zalteria.sdk.android.calllog;

import java.io.Serializable;

public class LabelPair implements Serializable{
	private String first;
	private String second;
	public String getFirst() {
		return first;
	}
	public void setFirst(String first) {
		this.first = first;
	}
	public String getSecond() {
		return second;
	}
	public void setSecond(String second) {
		this.second = second;
	}

}
