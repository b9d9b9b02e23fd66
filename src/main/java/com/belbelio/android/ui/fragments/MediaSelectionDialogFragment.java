/*
 * Shows a no-title dialog that lists media choices from a string-array resource. When a row is
 * tapped, it launches the matching picker or recorder activity and closes itself. Callers build
 * its arguments with getBundle. onAttach copies them into fields and builds the list adapter,
 * onCreateView attaches that adapter, and each row's click listener reads those same fields to
 * fill the next activity's extras. Gallery mode decides which pair of activities the rows lead to,
 * and the new-message flag decides whether the launch waits for a result.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.activity.ImageBucketActivity;
import com.belbelio.android.ui.activity.ImageShareActivity;
import com.belbelio.android.ui.activity.MsgVideoRecorder;
import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;

public class MediaSelectionDialogFragment extends DialogFragment {
    private static final String INTENT_CHAT_ID = "intent_chat_id";
    private static final String INTENT_FOR_GALLERY = "intent_for_gallery";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_NEW_MESSAGE = "intent_for_new_message";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    private Activity mActivity;
    private boolean mForGallery;
    private long mChatId = -1;
    private ListView mListView;
    private DialogListAdapter mDialogListAdapter;
    private int mExpireTime;
    private boolean mForNewMsg;
    private ArrayList<Participant> participants;

    public MediaSelectionDialogFragment() {
    }

    /**
     * Packs the arguments that onAttach reads back. The participants list goes in as a
     * Serializable, so its elements must be serializable for the bundle to be saved or passed on.
     */
    public static Bundle getBundle(long chatId, boolean forGallery, int expireTime, boolean forNewMessage, ArrayList<Participant> participants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_FOR_GALLERY, forGallery);
        bundle.putInt(INTENT_EXPIRE_TIME, expireTime);
        bundle.putBoolean(INTENT_FOR_NEW_MESSAGE, forNewMessage);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        // Defaults apply key by key: a missing chat id or expire time reads as -1, and a missing
        // gallery flag reads as true. With no arguments at all, mForGallery keeps its field
        // default of false and participants stays null.
        Bundle args = getArguments();
        if (args != null) {
            mChatId = args.getLong(INTENT_CHAT_ID, -1);
            mForGallery = args.getBoolean(INTENT_FOR_GALLERY, true);
            mForNewMsg = args.getBoolean(INTENT_FOR_NEW_MESSAGE, false);
            mExpireTime = args.getInt(INTENT_EXPIRE_TIME, -1);
            participants = (ArrayList<Participant>) args.getSerializable(INTENT_FOR_PARTICIPANTS);
        }

        // The adapter is built here because onAttach runs before onCreateView, so
        // mDialogListAdapter is ready when the list view is created.
        String[] list = AppUtils.getAppResources().getStringArray(R.array.get_media_type);
        mDialogListAdapter = new DialogListAdapter(activity, list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created, which is why it sits in
        // onCreate.
        setShowsDialog(true);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voca_simple_dialog_listview, null);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mDialogListAdapter);

        return view;
    }

    /**
     * Backs the dialog list with the string array: one row per label, with the row's index as its
     * id.
     */
    private class DialogListAdapter extends BaseAdapter {
        private String[] mList;
        private LayoutInflater mInflater;

        public DialogListAdapter(Context context, String[] list) {
            mList = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int position) {
            return mList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups
            // happen only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.dialog_invite_more_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imgIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(mList[position]);
            // The icon is chosen by label text. A label that contains the image string gets the
            // gallery icon, and every other label gets the camera icon.
            if (mList[position].toString().contains(AppUtils.getAppString(R.string.MEDIASELECTION_image))) {
                holder.imageView.setImageResource(R.drawable.popup_gallery);
            } else {
                holder.imageView.setImageResource(R.drawable.popup_camera);
            }
            // A new listener is attached on every bind because a recycled row may now stand for a
            // different position.
            convertView.setOnClickListener(new OnListItemClickListener(position));

            return convertView;
        }

        private class OnListItemClickListener implements View.OnClickListener {
            private int mPosition;

            public OnListItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View view) {
                // In gallery mode every row opens ImageBucketActivity. The rows differ only in the
                // boolean passed to its bundle: false for the first row, true for the others.
                if (mForGallery) {
                    Intent intent = new Intent(mActivity, ImageBucketActivity.class);
                    if (mPosition == 0) {
                        intent.putExtras(ImageBucketActivity.getBundle(mChatId, false, mExpireTime, mForNewMsg, participants));
                    } else {
                        intent.putExtras(ImageBucketActivity.getBundle(mChatId, true, mExpireTime, mForNewMsg, participants));
                    }
                    // With the new-message flag, the launch uses request code 201 so the host
                    // activity's onActivityResult receives the outcome. Otherwise it is a plain
                    // start with no result.
                    if (mForNewMsg)
                        mActivity.startActivityForResult(intent, 201);
                    else
                        mActivity.startActivity(intent);
                } else {
                    Intent intent = null;
                    // Outside gallery mode, the first row opens ImageShareActivity with extras
                    // built by ImageShareFragment.getBundle. Any other row uses the intent that
                    // MsgVideoRecorder builds, and results come back under request code 202.
                    if (mPosition == 0) {
                        intent = new Intent(mActivity, ImageShareActivity.class);
                        intent.putExtras(ImageShareFragment.getBundle(mChatId, false, mExpireTime, mForNewMsg, participants));
                    } else {
                        intent = MsgVideoRecorder.getIntent(mChatId, mExpireTime, mActivity, mForNewMsg, participants);
                    }
                    if (mForNewMsg)
                        mActivity.startActivityForResult(intent, 202);
                    else
                        mActivity.startActivity(intent);
                }
                // The dialog closes after either kind of launch, so one tap makes one choice.
                dismiss();
            }
        }

        class ViewHolder {
            public TextView title;
            public ImageView imageView;
        }
    }
}
