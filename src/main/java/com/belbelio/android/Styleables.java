package com.belbelio.android;

import com.callator.android.R;

/**
 * Attribute sets for obtainStyledAttributes, in the index order the views read them. The ids are
 * declared in res/values/attrs.xml in this same order, so each array is ascending as
 * obtainStyledAttributes requires.
 */
public final class Styleables {

    private Styleables() {
    }

    public static final class ListViewStyleable {

        /** thumb drawable, track drawable, switch padding. */
        public static final int[] ZalteriaSwitchBtn = {
                R.attr.zalteriaThumb, R.attr.zalteriaTrack, R.attr.zalteriaSwitchPadding
        };

        /** front view id, back view id of a swipe row. */
        public static final int[] ZalteriaListView = {
                R.attr.frontViewId, R.attr.backViewId
        };

        private ListViewStyleable() {
        }
    }
}
