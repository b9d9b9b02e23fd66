/*
 * Shows a no-title dialog offering to call the number from its arguments either through the free
 * button or through one of the verified numbers of favourite contacts matching that number.
 * getBundle builds the arguments that onAttach reads; onViewCreated starts a contact lookup, and
 * onGotContacts filters the results on the UI thread into the list adapter. The free button passes
 * false as the last argument of AppUtils.startCall and list rows pass true, and both then dismiss
 * the dialog. Every detach notifies the hosting activity, which must implement
 * ZalteriaDialogCancelListener.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;
import java.util.List;

public class FreeCallFailDialogFragment extends DialogFragment {

    private Activity mActivity;
    private String calledNumber;
    private static final String INTENT_PHONE_NUMBER = "phone_number";
    private ListView mListView;
    private DialogListAdapter mDialogListAdapter;
    private ZalteriaButton btnCancel;
    private String mCalleName;
    private static final String INTENT_NAME = "name";

    /**
     * Stores both values under the same keys onAttach reads back; either may be null.
     */
    public static Bundle getBundle(String phoneNumber, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_PHONE_NUMBER, phoneNumber);
        bundle.putString(INTENT_NAME, name);
        return bundle;
    }

    public interface ZalteriaDialogCancelListener {
        public void onFinishDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        Bundle arguments = getArguments();
        // Without arguments calledNumber stays null, onViewCreated skips the lookup and the list
        // stays empty.
        if (arguments != null) {
            calledNumber = arguments.getString(INTENT_PHONE_NUMBER);
            mCalleName = arguments.getString(INTENT_NAME);
        }
        // Created here, before onCreateView attaches it to the ListView, and starts with an empty
        // list.
        mDialogListAdapter = new DialogListAdapter(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        // Theme 0 lets the dialog pick the default theme for STYLE_NO_TITLE.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.free_call_fail_dialog, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mDialogListAdapter);
        btnCancel = (ZalteriaButton) view.findViewById(R.id.btnCancel);
        ZalteriaButton btnFree = (ZalteriaButton) view.findViewById(R.id.btnFree);
        btnFree.setText(AppUtils.getAppString(R.string.COMMON_call_type_voca_free));

        RoundButtonDrawables roundButton = new RoundButtonDrawables(mActivity);
        AppUtils.setBackgroundCompat(btnFree, roundButton.getButtonDrawable());

        btnFree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls the number from the arguments with false as the last startCall argument,
                // then closes.
                AppUtils.startCall(mActivity, calledNumber, mCalleName, false);
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds plain number strings; setNumbers swaps in a whole new list and refreshes the rows.
     */
    private class DialogListAdapter extends BaseAdapter {

        class ViewHolder {
            TextView title;
            ImageButton imbBtnIcon;
        }

        private LayoutInflater mInflater;
        private ArrayList<String> numbers = new ArrayList<String>();

        public DialogListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.dialog_free_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.imbBtnIcon = (ImageButton) convertView.findViewById(R.id.imbBtnIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Backgrounds follow position: a single row gets the left drawable, otherwise the
            // first gets top, the last bottom and the middle ones the plain colour, e.g. three
            // rows give top, colour, bottom.
            if (getCount() == 1) {
                holder.imbBtnIcon.setBackgroundResource(R.drawable.alert_free_list_item_left_padding);
            } else if (position == 0) {
                holder.imbBtnIcon.setBackgroundResource(R.drawable.alert_free_list_item_top_padding);
            } else if (position == getCount() - 1) {
                holder.imbBtnIcon.setBackgroundResource(R.drawable.alert_free_list_item_bottom_padding);
            } else {
                holder.imbBtnIcon.setBackgroundResource(R.color.call_fail_alert_free_list_image_bg);
            }
            // Padding, in pixels, is reapplied on every bind, after the background has been set.
            holder.imbBtnIcon.setPadding(0, 10, 0, 10);
            holder.title.setText(numbers.get(position));
            // A new listener on each bind captures the number shown now, so recycled rows never
            // call a stale number.
            convertView.setOnClickListener(new OnItemClickListener(numbers.get(position)));
            return convertView;
        }

        private class OnItemClickListener implements View.OnClickListener {

            private String mNumber;

            public OnItemClickListener(String number) {
                mNumber = number;
            }

            @Override
            public void onClick(View v) {

                // Row taps call the chosen number with true as the last startCall argument.
                AppUtils.startCall(mActivity, mNumber, mCalleName, true);
                dismiss();
            }

        }

        public void setNumbers(ArrayList<String> newNumbers) {
            this.numbers = newNumbers;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!TextUtils.isEmpty(calledNumber)) {
            // onError is empty, so on a failed lookup the list stays empty and only the free and
            // cancel buttons remain.
            ZalteriaSdk.getContactService().lookupContact(calledNumber, new Callbacks.ListCallback<ContactEntry>() {

                public void onError(int errorCode, String errorMessage) {
                }

                @Override
                public void onSuccess(List<ContactEntry> contacts) {
                    onGotContacts(contacts);
                }

            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((ZalteriaDialogCancelListener) mActivity).onFinishDialog();
    }


    /**
     * Keeps only favourite contacts and, within them, non-null verified identifiers with non-empty
     * numbers, in lookup order and without removing duplicates; a null or empty result leaves the
     * adapter untouched.
     */
    public void onGotContacts(final List<ContactEntry> contacts) {
        // The callback's thread is not fixed here, so the adapter is changed only through the
        // activity's UI thread.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (contacts != null && contacts.size() > 0) {
                    ArrayList<String> numbers = new ArrayList<String>();
                    for (int i = 0; i < contacts.size(); i++) {
                        ContactEntry contact = contacts.get(i);
                        if (contact.isFavorite()) {
                            List<Contact> videntfiers = ZalteriaSdk.getContactService().getContactNumbers(contact);
                            if (videntfiers != null && videntfiers.size() > 0) {
                                for (int j = 0; j < videntfiers.size(); j++) {
                                    Contact vInfo = videntfiers.get(j);
                                    if (vInfo != null && vInfo.isVerified()) {
                                        String num = vInfo.getNumber();
                                        if (!TextUtils.isEmpty(num)) {
                                            numbers.add(num);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Replaces the list even when filtering kept nothing, which clears any earlier
                    // entries.
                    mDialogListAdapter.setNumbers(numbers);
                }
            }
        });
    }
}
