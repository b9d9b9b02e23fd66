package com.callator.android;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A row of the package list: a country of a package, with its flag and the package's price
 * label. A row with an empty product id is the header of a letter.
 */
class CountryItem {
    private final String name;
    private final String priceLabel;
    private final Bitmap flag;
    private final String productId;
    private final String productName;

    CountryItem(Context context, String name, String priceLabel, Bitmap flag, String productId,
            String productName) {
        this.name = name;
        this.priceLabel = priceLabel;
        this.flag = flag;
        this.productId = productId;
        this.productName = productName;
    }

    String getName() {
        return name;
    }

    String getPriceLabel() {
        return priceLabel;
    }

    Bitmap getFlag() {
        return flag;
    }

    String getProductId() {
        return productId;
    }

    String getProductName() {
        return productName;
    }

    boolean isHeader() {
        return productId.length() == 0;
    }
}
