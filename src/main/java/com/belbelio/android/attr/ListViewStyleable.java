package com.belbelio.android.attr;

import com.belbelio.android.Styleables;

/**
 * The list view attribute sets under this package's name; the values are Styleables'.
 */
public final class ListViewStyleable {

    /** front view id, back view id of a swipe row. */
    public static final int[] ZalteriaListView = Styleables.ListViewStyleable.ZalteriaListView;

    private ListViewStyleable() {
    }
}
