/*
 * Supplies a fixed 27-entry alphabetic index ("#" followed by A to Z) as both list rows and
 * fast-scroll sections. A section is turned into a list position by asking the parent
 * SimpleSectionedListAdapter for the position of that letter, so the two adapters must use the
 * same letter strings. Rows only inflate a fixed layout and bind nothing from the entry.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.callator.android.R;

import java.util.Arrays;
import java.util.List;

public class DictionaryAdapter extends ArrayAdapter<String> implements SectionIndexer {

    private static final String[] DICTIONARY_INDEX = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private Context mContext;
    private SimpleSectionedListAdapter mParentAdapter;

    public DictionaryAdapter(Context context, int resource, SimpleSectionedListAdapter adapter) {
        super(context, resource);
        mContext = context;
        mParentAdapter = adapter;
    }

    public static List<String> getDictionaryIndex() {
        // Arrays.asList gives a fixed-size list backed by the static array, so callers cannot add
        // or remove letters.
        return Arrays.asList(DICTIONARY_INDEX);
    }

    @Override
    public int getCount() {
        return DICTIONARY_INDEX.length;
    }

    @Override
    public String getItem(int index) {
        return DICTIONARY_INDEX[index];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int validSectionIndex;
        // Clamps the requested section into 0..26 before indexing: 40 becomes 26 ("Z") and -3
        // becomes 0 ("#"), so the array access below stays in bounds.
        if (sectionIndex >= DICTIONARY_INDEX.length - 1) {
            validSectionIndex = DICTIONARY_INDEX.length - 1;
        } else {
            validSectionIndex = sectionIndex;
        }
        if (validSectionIndex < 0) {
            validSectionIndex = 0;
        }
        return mParentAdapter.getSectionPosition(DICTIONARY_INDEX[validSectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0, whatever letter it falls under.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Returns the shared static array itself, so writing into it changes the index for every
        // instance.
        return DICTIONARY_INDEX;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.contacts_dictionary_row, null);
        }

        return convertView;
    }
}
