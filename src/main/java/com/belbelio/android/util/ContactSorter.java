/*
 * Sorts a list of participants in place by the lowercase form of each participant's toString, so
 * letter case is ignored.
 */
package com.belbelio.android.util;

import com.zalteria.sdk.android.Participant;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactSorter {

    private class NameComparator implements Comparator {

        public int compareNames(Participant contactEntry1, Participant contactEntry2) {
            // compareTo compares character codes, not locale collation rules, so accented letters
            // sort after plain ones.
            String name1 = contactEntry1.toString().toLowerCase();
            String name2 = contactEntry2.toString().toLowerCase();

            return (name1.compareTo(name2));
        }

        @Override
        public int compare(Object object1, Object object2) {

            return compareNames((Participant) object1, (Participant) object2);
        }
    }

    public void sortByName(List<Participant> contactEntries) {
        NameComparator nameComparator = new NameComparator();

        // A null list is left untouched.
        if (nameComparator != null && contactEntries != null) {
            Collections.sort(contactEntries, nameComparator);
        }
    }
}
