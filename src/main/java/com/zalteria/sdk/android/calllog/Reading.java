/*
 * A measured value with its unit and timestamp, where date is held separately through setDate and
 * is not derived from the timestamp.
 */
package com.zalteria.sdk.android.calllog;

import java.util.Date;

public class Reading {
	private float value;
	private String unit;
	private Date date;
	private long timestamp;

	public Reading(String value, String unit, long timestamp) {
		super();
		// Text that cannot be parsed, such as "abc", leaves the value at 0.0, the same as a real
		// zero reading. A null string throws NullPointerException, which this catch does not
		// handle.
		float floatValue = 0.0f;
		try {
			floatValue = Float.valueOf(value);
		} catch(NumberFormatException e) {
		}
		this.value = floatValue;
		this.unit = unit;
		this.timestamp = timestamp;
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public float getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}
	
	@Override
	public String toString() {
		return value + " , " + unit + " , " + timestamp; 
	}

}
