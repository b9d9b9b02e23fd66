/*
 * Shows the details of one chat, looked up by the id in the fragment arguments. A group's name can
 * be edited, the chat can be left or removed, and each participant gets call and add-contact
 * actions. onAttach resolves the chat and prepares the inflater and call icon; onCreateView wires
 * the name field and buttons; onActivityCreated closes the activity when no chat was found and
 * fills in a group's name; onResume rebuilds the participant rows every time. A successful leave,
 * a remove, and starting to add people to a non-group chat all finish the activity with
 * LEAVE_CHAT_RESULT_CODE.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.DialogHelper.AlertFlags;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.List;

public class ConversationInfoFragment extends BaseFragment
{
    /**
     * Key under which getBundle stores the chat id; onAttach reads it back from the arguments.
     */
    private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";
    /**
     * Set as the host activity's result just before it finishes, after a successful leave, a
     * remove, or an add-participant start from a non-group chat.
     */
    public static final int LEAVE_CHAT_RESULT_CODE = 101;

    /**
     * Stays -1 when the fragment has no arguments; becomes 0 if the arguments lack the key, since
     * Bundle.getLong defaults to 0.
     */
    private long mChatId = -1;

    /**
     * Null when there were no arguments or the chat manager lookup returned null;
     * onActivityCreated then finishes the activity instead of using it.
     */
    private ZKConversation mZkChat;

    private LinearLayout mParticipantList;
    private LayoutInflater mLayoutInflater;
    /**
     * One mutated drawable that is set as the call image of every participant row.
     */
    private Drawable mFreeThemeIcon;
    private RelativeLayout mConversationImage;
    private ZalteriaEditText mConversationName;
    private ZalteriaButton mLeaveConversation;
    private ZalteriaButton mRemoveConversation;
    private LinearLayout mConversationActionsLayout;

    /**
     * Builds the arguments this fragment expects; onAttach passes the stored id to the chat
     * manager lookup.
     */
    public static Bundle getBundle(long chatId)
    {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID,chatId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // onAttach runs before this in the fragment lifecycle, so a null chat here means the
        // lookup failed; finishing early keeps the rest of the screen from dereferencing it.
        if(mZkChat == null)
        {
            mActivity.finish();
            return;
        }
        if(mZkChat.isGroup())
        {
            mConversationName.setImeActionLabel("DONE",EditorInfo.IME_ACTION_DONE);
            String subject = mZkChat.getDisplayName();
            mConversationName.setText(subject);

            // Puts the cursor after the existing subject so typing appends; skipped for a null or
            // empty subject.
            if(!TextUtils.isEmpty(subject)) {
                mConversationName.setSelection(subject.length());
            }
        }

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Bundle args = getArguments();
        if(args != null)
        {
            mChatId = args.getLong(INTENT_DATA_CHAT_ID);
            mZkChat = ZalteriaSdk.getChatManager().getChat(mChatId);
        }

        mLayoutInflater = LayoutInflater.from(activity);
        // The tinted icon is mutated so that later changes to it do not spread to other users of
        // the same drawable resource.
        Drawable themeIcon = ThemeUtils.getContextTintedDrawable(R.drawable.icon_freephone_white,activity);
        mFreeThemeIcon = themeIcon.mutate();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_conversation_info, null);
        mParticipantList = (LinearLayout) view.findViewById(R.id.participant_list);
        mConversationActionsLayout = (LinearLayout) view.findViewById(R.id.conversation_actions_layout);
        mConversationImage = (RelativeLayout) view.findViewById(R.id.im_info_conversation_image);
        mLeaveConversation = (ZalteriaButton) view.findViewById(R.id.im_info_leave_conversation);
        mRemoveConversation = (ZalteriaButton) view.findViewById(R.id.im_info_remove_conversation);
        mConversationName = (ZalteriaEditText) view.findViewById(R.id.info_conversation_name);

        // Only the DONE action triggers a rename and is consumed; other actions return false so
        // default handling goes on.
        mConversationName.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                boolean result = false;
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    modifyGroupChatName();
                    result = true;
                }
                return result;
            }
        });

        mLeaveConversation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                // Leaving needs an IM connection; a disconnected state and a failed leaveChat show
                // the same error dialog and keep the screen open.
                if(ZalteriaSdk.getChatManager().isIMConnected())
                {
                    if(mZkChat.leaveChat())
                    {
                        mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
                        mActivity.finish();
                    }
                    else
                    {
                        AppUtils.showMessageDialog(mActivity,R.string.ALERT_couldnt_leave_conversation,AlertFlags.ERROR);
                    }
                }
                else
                {
                    AppUtils.showMessageDialog(mActivity, R.string.ALERT_couldnt_leave_conversation, AlertFlags.ERROR);
                }
            }
        });

        mRemoveConversation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                // The chat is deleted only while connected. The leave result code is reused so
                // the caller treats a remove like a leave.
                if(ZalteriaSdk.getChatManager().isIMConnected())
                {
                    mZkChat.delete();
                    mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
                    mActivity.finish();
                }
                else
                {
                    AppUtils.showMessageDialog(mActivity, R.string.ALERT_couldnt_delete_conversation, AlertFlags.ERROR);
                }
            }
        });

        return view;
    }
    /**
     * Hides the soft keyboard opened for the name field; does nothing before the view exists.
     */
    private void hideKeyBoard()
    {
        if(mConversationName != null)
        {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mConversationName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Renames the group from the text field. It stops with an error when the chat is null, IM is
     * disconnected or the conversation is Inactive. A false result from rename shows the same
     * error, and the keyboard is hidden only after an actual rename attempt, not on the early
     * return.
     */
    private void modifyGroupChatName()
    {
        if(mZkChat == null
           || !ZalteriaSdk.getChatManager().isIMConnected()
           || (mZkChat.getState() == ZKConversation.ConversationState.Inactive))
        {
            AppUtils.showMessageDialog(mActivity,R.string.ALERT_couldnt_change_conversation_name,AlertFlags.ERROR);
            return;
        }

        if(!mZkChat.rename(mConversationName.getText().toString()))
        {
            AppUtils.showMessageDialog(mActivity,R.string.ALERT_couldnt_change_conversation_name,AlertFlags.ERROR);
        }
        hideKeyBoard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        updateHomeUpWithIconAndTitle(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon),
                                     AppUtils.getAppString(R.string.CONVERSATIONINFO_title));
    }

    /**
     * Runs on every resume, so participant changes made elsewhere, such as on the contact
     * selection screen, show up when the user returns.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(mZkChat != null)
        {
            // The conversation image is hidden in both branches; the actions layout and the leave
            // button are shown only for groups.
            if(!mZkChat.isGroup())
            {
               mConversationImage.setVisibility(View.GONE);
               mConversationActionsLayout.setVisibility(View.GONE);
               mLeaveConversation.setVisibility(View.GONE);
            }
            else
            {
                mConversationImage.setVisibility(View.GONE);
                mConversationActionsLayout.setVisibility(View.VISIBLE);
                mLeaveConversation.setVisibility(View.VISIBLE);
            }
            List<Participant> participants = mZkChat.getParticipants();
            // Clears the rows from the previous resume so they are not duplicated.
            mParticipantList.removeAllViews();
            if(participants != null && participants.size() > 0)
            {
                for(int i=0;i<participants.size();i++)
                {
                    Participant participant = participants.get(i);
                    if(participant != null)
                    {
                        View row = createParticipantRow(participant);
                        if(row != null)
                        {
                            mParticipantList.addView(row);
                        }
                        // The add-contact row is appended after the last participant, but only
                        // when that last entry is non-null, because this check sits inside the
                        // null guard. With three participants where the third is null, no add row
                        // appears.
                        if(i == participants.size() - 1)
                        {
                            View addContactRow = mLayoutInflater.inflate(R.layout.msg_info_participant_add_contact, null);
                            addContactRow.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v)
                                {
                                    // Adding people needs an IM connection and a conversation that
                                    // is not Inactive; otherwise an error dialog is shown.
                                    if(ZalteriaSdk.getChatManager().isIMConnected()
                                            && mZkChat.getState() != ZKConversation.ConversationState.Inactive)
                                    {
                                        Intent intent = new Intent(mActivity, MsgContactSelectionActivity.class);
                                        intent.putExtras(MsgContactSelectionFragment.getBundle(mZkChat.getLocalId()));
                                        ConversationInfoFragment.this.startActivity(intent);
                                        // For a one-to-one chat, this screen closes with
                                        // LEAVE_CHAT_RESULT_CODE right after the selection
                                        // activity is started.
                                        if(!mZkChat.isGroup())
                                        {
                                            mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
                                            mActivity.finish();
                                        }
                                    }
                                    else
                                    {
                                        AppUtils.showMessageDialog(mActivity,R.string.ALERT_couldnt_add_participants,AlertFlags.ERROR);
                                    }
                                }
                            });
                            mParticipantList.addView(addContactRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one participant row and picks its behaviour. A positive id with a nickname shows the
     * nickname, opens contact detail on tap and places a non-PSTN call. Any other case shows
     * getName(), reveals the add-contact button, opens the new-contact screen on tap and flags the
     * call as PSTN. For example, id 7 with nickname "Ann" shows "Ann", while id 0 shows the name.
     */
    private View createParticipantRow(Participant participant)
    {
        View view = mLayoutInflater.inflate(R.layout.msg_info_participant_list_row, null);
        ZalteriaTextView imInfoParticipant = (ZalteriaTextView) view.findViewById(R.id.im_info_participant);
        LinearLayout imInfoAddContact = (LinearLayout) view.findViewById(R.id.im_info_add_contact);
        LinearLayout imInfoCall = (LinearLayout) view.findViewById(R.id.im_info_call);
        ImageView callImage = ((ImageView) view.findViewById(R.id.free_Call_image));
        callImage.setImageDrawable(mFreeThemeIcon);
        String participantName = participant.getNickname();
        boolean isPstn = false;
        if(participant.getId() > 0)
        {
            if(TextUtils.isEmpty(participantName))
            {
                participantName = participant.getName();
                imInfoAddContact.setVisibility(View.VISIBLE);
                view.setOnClickListener(new AddContactButton(participant.getName(),
                                                             participant.getNickname()));
                isPstn = true;

            }
            else
            {
                imInfoAddContact.setVisibility(View.GONE);
                view.setOnClickListener(new OpenContactDetail(participant.getId()));

            }
        }
        else
        {
            participantName = participant.getName();
            imInfoAddContact.setVisibility(View.VISIBLE);
            view.setOnClickListener(new AddContactButton(participant.getName(),
                                                         participant.getNickname()));
            isPstn = true;

        }
        // Wired in every case, even when the button was just set to GONE.
        imInfoAddContact.setOnClickListener(new AddContactButton(participant.getName(),
                                                                 participant.getNickname()));
        // The constructor takes (pstn, phone, name), so getName() is passed as the phone number
        // and getNickname() as the name.
        imInfoCall.setOnClickListener(new OnCallButtonListener(isPstn,
                                                               participant.getName(),
                                                               participant.getNickname()));
        imInfoParticipant.setText(participantName);
        return view;
    }

    /**
     * Starts a call with the values captured when the row was built, then logs the attempt, tagged
     * "Group Chat" or "Single Chat" from the chat as it is at click time.
     */
    private class OnCallButtonListener implements View.OnClickListener
    {
        private boolean mIsPSTN;
        private String mPhoneNumber;
        private String mName;

        OnCallButtonListener(boolean ispstn,String phone,String name)
        {
            mIsPSTN = ispstn;
            mPhoneNumber = phone;
            mName = name;
        }
        @Override
        public void onClick(View v)
        {
            // Does nothing when mActivity is null, so neither a call nor a log entry happens.
            if(ConversationInfoFragment.this.mActivity != null)
            {
                AppUtils.startCall(ConversationInfoFragment.this.mActivity, mPhoneNumber, mName, mIsPSTN);

                String type = "Single Chat";
                if(mZkChat != null && mZkChat.isGroup())
                {
                    type = "Group Chat";
                }

                AnalyticsTracker.logCallAttempt(mIsPSTN, type);
            }
        }
    }

    /**
     * Opens the new-contact screen, found through the screen resolver, with mPhoneNumber, which
     * holds the participant's getName(), as its extras.
     */
    private class AddContactButton implements View.OnClickListener
    {
        private String mPhoneNumber;
        private String mName;

        public AddContactButton(String phoneNumber,String name)
        {
            mPhoneNumber = phoneNumber;
            mName = name;
        }
        @Override
        public void onClick(View v)
        {
            if(ConversationInfoFragment.this.mActivity != null)
            {
                Intent intent = new Intent(ConversationInfoFragment.this.mActivity, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY));
                intent.putExtras(NewContactFragment.getExtraBundle(mPhoneNumber));
                ConversationInfoFragment.this.mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Hands the contact id to the detail screen through the AppSettings singleton rather than
     * through intent extras; the id is set before the activity starts.
     */
    private class OpenContactDetail implements View.OnClickListener
    {
        private long mContactId;

        public OpenContactDetail(long contactId)
        {
            mContactId = contactId;
        }

        @Override
        public void onClick(View v)
        {
            AppSettings.getInstance().setContactId(mContactId);
            Intent intent = new Intent(ConversationInfoFragment.this.mActivity,  AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_CONTACT_DETAIL_ACTIVITY));
            ConversationInfoFragment.this.startActivity(intent);
        }
    }

}
