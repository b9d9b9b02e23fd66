/*
 * A serializable country record holding a name, an ISD dialing code and a country code, all
 * strings with no validation. createDefault supplies a fixed fallback entry.
 */
package com.zalteria.sdk.android.calllog;

import java.io.Serializable;

public class Country implements Serializable{
	private String name;
	private String isdCode;
	private String countryCode;
	
	/**
	 * Builds a new instance on each call with name "Sweden", ISD code "46" and country code "SE",
	 * and the ISD code is stored without a leading plus.
	 */
	public static Country createDefault() {
	    Country c = new Country();
	    c.setName("Sweden");
	    c.setIsdCode("46");
	    c.setCountryCode("SE");
	    return c;
	}
	
	/**
	 * Leaves all three fields null until the setters run.
	 */
	public Country() {
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsdCode() {
		return isdCode;
	}

	public void setIsdCode(String isdCode) {
		this.isdCode = isdCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	@Override
	public String toString() {
		// For the default entry this yields "Country { name = Sweden isdCode=46 countryCode=SE }",
		// and a subclass would show its own simple name.
		StringBuilder b = new StringBuilder(100);
		b.append(getClass().getSimpleName()).append(" {");
		b.append(" name = ").append(name);
		b.append(" isdCode=").append(isdCode);
		b.append(" countryCode=").append(countryCode);
		b.append(" }");
		return b.toString();
	}

}
