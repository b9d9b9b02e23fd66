package com.callator.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A premium minute package: a row of the old database's available_premium_minutes table, with the
 * state of its deployment (deployed_package) when the user owns it.
 */
public class PackageInfo2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String packageId;
    private final String name;
    private final String parentId;
    private final String seconds;
    private final String productId;
    private final ArrayList<String> countries;
    private final String status;
    private final String bonusType;

    /**
     * parentId is the subscription type ("ROOT" for the base package); countryList is a comma
     * separated list of ISO codes; bonusType is the deployed package's giveaway ("" if none).
     */
    public PackageInfo2(String packageId, String name, String parentId, String seconds, String countryList,
            String productId, String status, String bonusType) {
        this.packageId = packageId;
        this.name = name;
        this.parentId = parentId == null ? "" : parentId;
        this.seconds = seconds == null || seconds.length() == 0 ? "0" : seconds;
        this.productId = productId;
        this.countries = new ArrayList<String>();
        if (countryList != null) {
            for (String iso : countryList.split(",")) {
                if (iso.trim().length() > 0) {
                    countries.add(iso.trim());
                }
            }
        }
        this.status = status;
        this.bonusType = bonusType == null ? "" : bonusType;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * The minutes of the package in seconds, as text.
     */
    public String getSeconds() {
        return seconds;
    }

    public String getProductId() {
        return productId;
    }

    public ArrayList<String> getCountries() {
        return countries;
    }

    /**
     * "NEW" for a package the user has not bought, "DEPLOYED" for one deployed to the account.
     */
    public String getStatus() {
        return status;
    }

    public boolean isBonus() {
        return bonusType.length() > 0;
    }

    public String getBonusType() {
        return bonusType;
    }
}
