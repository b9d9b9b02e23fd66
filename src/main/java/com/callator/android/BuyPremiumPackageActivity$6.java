package com.callator.android;

import java.util.Comparator;

/**
 * Compares names with String.compareTo, which is case-sensitive: "Zambia" sorts before "aland".
 */
class BuyPremiumPackageActivity$6 implements Comparator {

@Override
public int compare(Object lhs, Object rhs)
{
return compareItems((CountryItem) lhs, (CountryItem) rhs);
}

public int compareItems(CountryItem item1, CountryItem item2)
{
return item1.getName().compareTo(item2.getName());
}

BuyPremiumPackageActivity$6(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
