package com.callator.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Refilters allItems into visibleItems on every edit, matching the text anywhere in the name,
 * ignoring case.
 */
class BuyPremiumPackageActivity$2 implements TextWatcher {

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {


String text = this.activity.searchField.getText().toString();
int textlength = text.length();
// The clear button shows only while there is text.
if (textlength > 0)
{
this.activity.clearSearchButton.setVisibility(View.VISIBLE);
}
else
{
this.activity.clearSearchButton.setVisibility(View.INVISIBLE);
}

// Emptied in place, since the adapter is notified about this same list.
this.activity.visibleItems.clear();
for (int i = 0; i < this.activity.allItems.size(); i++)
{
CountryItem item = (CountryItem) this.activity.allItems.get(i);
String name = item.getName();
// keep the entries whose name contains the entered text
if (textlength <= name.length())
{
if (name.toLowerCase().contains(text.toLowerCase()))
{
this.activity.visibleItems.add((CountryItem) this.activity.allItems.get(i));
}
}
}
// Headers are added again each time because clearing drops them.
this.activity.addSectionHeaders();

// The adapter is null until products have loaded.
if (this.activity.adapter != null)
{
this.activity.adapter.notifyDataSetChanged();
}

// Force ListView to scroll to the top.
this.activity.countriesList.setSelection(0);
}

@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {

}

@Override
public void afterTextChanged(Editable s) {

}

BuyPremiumPackageActivity$2(BuyPremiumPackageActivity activity) {
super();
this.activity = activity;
}

final BuyPremiumPackageActivity activity;

}
