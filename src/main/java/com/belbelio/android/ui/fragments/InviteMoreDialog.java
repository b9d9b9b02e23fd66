package com.belbelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaTextView;

/**
 * Dialog with three fixed invite rows built in code.
 */
public class InviteMoreDialog extends BaseDialogFragment {

    /** Container the invite rows are added to. */
    private LinearLayout mDynamicLayout;

    /**
     * Add dynamic invite rows.
     */
    private void addInviteRows() {
        // The array needs at least three entries, ordered to match the user, Facebook and LinkedIn
        // icons.
        String[] array = AppUtils.getAppResources().getStringArray(
                R.array.invite_more_list_option);

        // A color id of 0 keeps the layout's text color.
        View row1View = getInviteRow(array[0], R.drawable.icon_user, 0, true);
        // Only the first and last rows get rounded backgrounds. The middle row keeps the layout's
        // background.
        row1View.setBackgroundResource(R.drawable.top_round_white_normal);
        mDynamicLayout.addView(row1View);

        View row2View = getInviteRow(array[1], R.drawable.icon_facebook, 0,
                true);
        mDynamicLayout.addView(row2View);

        View row3View = getInviteRow(array[2], R.drawable.icon_linkedin, 0,
                false);
        row3View.setBackgroundResource(R.drawable.bottom_round_white_bg);
        mDynamicLayout.addView(row3View);
    }

    /**
     * Returns Invite row which will be added in dialog.
     * 
     * @param contactNumber text shown in the row.
     * @param leftImageResourceId resource id to set drawable to imageview side
     *            of row.
     * @param textColorId color id to set in text.
     * @param isFooterView whether the footer is shown or not
     * @return view of invite row
     */
    private View getInviteRow(String contactNumber, int leftImageResourceId,
            int textColorId, boolean isFooterView) {
        // mLayoutInflator must already be set. onCreateView assigns it before calling
        // addInviteRows.
        View view = mLayoutInflator.inflate(
                R.layout.contact_list_popup_dialog_row, null);
        ZalteriaTextView textView = (ZalteriaTextView) view
                .findViewById(R.id.contact_list_popup_dialog_row_nametv);
        if (textColorId != 0) {
            textView.setTextColor(AppUtils.getAppResources()
                    .getColor(textColorId));
        }
        textView.setText(contactNumber);
        if (leftImageResourceId != 0) {
            ImageView imageView = (ImageView) view
                    .findViewById(R.id.contact_list_popup_dialog_row_leftimagev);
            imageView.setImageResource(leftImageResourceId);
            imageView.setVisibility(View.VISIBLE);
        }

        // Only the last row hides its footer view.
        if (!isFooterView) {
            view.findViewById(R.id.contact_list_popup_dialog_row_footer_view)
                    .setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invite_more_list_dialog, null);
        // Must run before addInviteRows, which inflates every row through this field.
        mLayoutInflator = inflater;
        mDynamicLayout = (LinearLayout) view
                .findViewById(R.id.invite_more_list_dialog_dynamic_layout);
        addInviteRows();
        return view;

    }
}
