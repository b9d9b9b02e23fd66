/*
 * Plain holder for one group row with an id, name, account, group identifier and selection flag;
 * its string form is just the name.
 */
package com.belbelio.android.calls;

import com.belbelio.android.ui.fragments.HomeEditGroupFragment;
import com.zalteria.sdk.android.ContactEntry;

public class GroupListItem {
    public long id;
    public String name;
    public ContactEntry account;
    public HomeEditGroupFragment.GroupIdentifier group;
    public boolean selected;

    @Override
    public String toString() {
        return name;
    }
}
