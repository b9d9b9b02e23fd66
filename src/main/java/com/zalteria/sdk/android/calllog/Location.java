/*
 * Named point with float coordinates, where latitude and longitude stay 0 until set and name stays
 * null.
 */
package com.zalteria.sdk.android.calllog;

public class Location {
	private String name;
	private float latitude;
	private float longitude;

	public Location() {
	}

	public String getName() {
		return name;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLongitude() {
		return longitude;
	}
	
	@Override
	public String toString() {
		// Puts longitude before latitude, so a name "Home" at latitude 59.3 and longitude 18.0
		// prints "Home , 18.0 , 59.3".
		return name + " , " + longitude + " , " + latitude;
	}

}
