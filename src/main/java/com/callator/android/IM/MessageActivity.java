/*
 * Drives the screen for one chat conversation. It shows that conversation's messages through a
 * MessageAdapter, sends typed text and shows received messages, and offers forward, copy and
 * delete on a single message, calling the participants, and adding participants. handleIntent
 * routes incoming intents: it opens a stored conversation, builds one from participant extras, or
 * appends a received message, and background tasks do the loading and sending. ServiceHub
 * connection callbacks enable or disable the send controls, and ChatManager update broadcasts
 * refresh the list. A select mode swaps the input bar for edit buttons, and onStop saves a draft
 * in the background once the conversation reports it is saved.
 */
package com.callator.android.IM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.callator.android.MainTabActivity;
import com.callator.android.R;
import com.callator.android.chat.ChatManager;
import com.callator.android.chat.ConversationSync;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.call.CallState;
import com.callator.android.service.EnablementListener;
import com.callator.android.service.ServiceHub;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.LoginTask;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MessageActivity extends Activity implements AdapterView.OnItemClickListener,
        ConversationChangeListener, EnablementListener {
    /**
     * Set to true when back is pressed and reset to false in onResume. It is static, so it holds
     * one value for every instance of this screen.
     */
    public static boolean backToTabs = false;
    public static boolean paused = false;
    /**
     * The message the action dialog acts on. onItemClick does nothing while it is null.
     */
    ChatMessage selectedMessage;
    MessageAdapter messageAdapter;
    static final String TAG = MessageActivity.class.getSimpleName();
    private ListView messageList;
    EditText messageInput;
    Button sendButton;
    TextView contactNameView;
    private ImageButton addParticipantsButton, callButton;
    Typeface customFont;
    private MenuItem deleteMenuItem, userInfoMenuItem;
    boolean selectMode;
    private ViewGroup editButtons;
    /**
     * Messages picked in select mode. Whether it is empty decides if the done button is enabled,
     * and exitSelectMode empties it.
     */
    List selectedMessages;
    private CheckBox selectAllCheckBox;
    private Button doneButton;
    private ListView actionList;
    /**
     * Read only by the stop-time save task, which copies it in onPreExecute before the background
     * work starts.
     */
    String draftText;
    /**
     * Rebuilt whenever the send controls are enabled and set to null when they are disabled, so
     * code that uses it must check for null.
     */
    AlertDialog actionDialog;
    private final int REQUEST_ADD_PARTICIPANTS = 1;
    private final int REQUEST_USER_INFO = 2;
    ProgressBar progressBar = null;
    private ContactLookup contactLookup;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread and can touch views.
     */
    private Handler handler = new Handler();
    String groupName = null;
    /**
     * Set by openConversation. The update receiver uses it to filter broadcasts, and onResume uses
     * it to restore the current conversation.
     */
    String conversationId = null;
    private boolean sendPending = false;
    private String userId = null;

    /**
     * Builds the message from the adapter's current conversation, so the adapter must already hold
     * a conversation or the getId call fails. The timestamp is the local time at creation.
     */
    private ChatMessage createMessage(String messageText, String sender, String uuid) {
        ChatMessage message = new ChatMessage();
        message.setText(messageText);
        message.setConversation(messageAdapter.getConversation());
        message.setSenderId(sender);
        // Every message built here gets STATUS_NEW, whether it is outgoing or received.
        message.setStatus(ChatMessage.STATUS_NEW);
        message.setUuid(uuid);
        message.setDate(new Date(System.currentTimeMillis()));
        message.setConversationId(messageAdapter.getConversation().getId());

        return message;
    }

    /**
     * Returns silently when either argument is null, and starts a chat only when the participant
     * list yields at least one number. Otherwise it just logs.
     */
    final void sendToRecipients(Context context, Conversation conversation) {
        if (context == null || conversation == null) {
            return;
        }
        String[] recpients = Conversation.getNumbers(conversation.getParticipants());
        if (recpients != null && recpients.length > 0) {
            String conversationId = conversation.getId();
            ChatStarter.start(context, conversationId, recpients);
        } else {
            Logger.log(TAG, "No recepient.");
        }
    }

    /**
     * Reads participants as indexed extras, so a count of 2 reads Participant0/ParticipantName0
     * and Participant1/ParticipantName1. A missing number or name makes Hashtable.put throw
     * NullPointerException. The group name replaces the header only when it is non-empty, and the
     * rest of the loading happens in LoadParticipantsTask.
     */
    private void loadParticipants(Intent dataIntent) {
        int count = dataIntent.getIntExtra("ParticipantsCount", 0);
        Hashtable contacts = new Hashtable();

        for (int i = 0; i < count; i++) {
            String number = dataIntent.getStringExtra("Participant"
                    + i);
            String displayName = dataIntent
                    .getStringExtra("ParticipantName" + i);
            contacts.put(number, displayName);
        }

        groupName = dataIntent.getStringExtra("groupName");

        if (!TextUtils.isEmpty(groupName)) {
            contactNameView.setText(groupName);
        }

        LoadParticipantsTask loadParticipantsTask = new LoadParticipantsTask(this, contacts);
        loadParticipantsTask.execute(new Intent[] { dataIntent });
    }

    /**
     * Adds the message to the list adapter only. Unlike receiveMessage, it does not add it to the
     * conversation model here.
     */
    private void appendMessage(ChatMessage message) {
        messageAdapter.add(message);
    }

    /**
     * The menu items stay null until onCreateOptionsMenu has run, hence the checks. Enabling
     * rebuilds the action dialog so it reflects the current state, and disabling drops it.
     */
    private void setSendControlsEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        addParticipantsButton.setEnabled(enabled);
        callButton.setEnabled(enabled);
        if (deleteMenuItem != null) {
            deleteMenuItem.setEnabled(enabled);
        }
        if (userInfoMenuItem != null) {
            userInfoMenuItem.setEnabled(enabled);
        }

        if (enabled) {
            buildActionDialog();
        } else {
            actionDialog = null;
        }
    }

    /**
     * Three action strings pick a branch. Whatever the branch, every intent is then checked for a
     * forwarded text and a conversation id to mark as read.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // A received message: the model and list are updated by ReceiveMessageTask, not here.
        if (action.equals("incomign")) {

            String messageBody = intent.getStringExtra("message");
            String sender = intent.getStringExtra("sender");
            String uuid = intent.getStringExtra("uuid");

            ReceiveMessageTask receiveMessageTask = new ReceiveMessageTask(this, messageBody, sender, uuid);
            receiveMessageTask.execute(new Intent[] { intent });

        } else if (action.equals("OPEN_CONVERSATION")) {
            openConversation(intent);
        } else if (action.equals("ADD_CONVERSATION")) {
            // Builds the header from names. For example, a count of 2 with names A and B gives
            // "Group: A,B", and a count of 1 gives just "A". A non-empty groupName replaces the
            // whole string.
            int count = intent.getIntExtra("ParticipantsCount", 0);
            Hashtable contacts = new Hashtable();
            String displayName = "";
            if (count > 1) {
                displayName = "Group: ";
            }
            for (int i = 0; i < count; i++) {
                String number = intent.getStringExtra("Participant"
                        + i);
                String name = intent
                        .getStringExtra("ParticipantName" + i);
                contacts.put(number, name);

                displayName = displayName + name;

                if (i + 1 < count) {
                    displayName = displayName + ",";
                }
            }

            groupName = intent.getStringExtra("groupName");

            if (!TextUtils.isEmpty(groupName)) {
                displayName = groupName;
            }
            contactNameView.setText(displayName);
            LoadConversationTask loadConversationTask = new LoadConversationTask(
                    this, contacts);
            loadConversationTask.execute(new Intent[] { intent });
        }

        String messageForward = intent
                .getStringExtra("forward_message");
        // A forwarded text is put into the input box and sent at once through addMessageToView,
        // which reads the input box.
        if (!TextUtils.isEmpty(messageForward)) {
            messageInput.setText(messageForward);
            addMessageToView(null);
        }

        String conversationId = intent
                .getStringExtra("conversationObjectId");

        if (conversationId != null) {
            ChatManager.getInstance().markConversationRead(conversationId);
        }
    }

    /**
     * Adds the message to the conversation model right away. The adapter add is posted through
     * handler, so the list only changes on the activity's thread.
     */
    final void receiveMessage(String messageBody, String senderId, String uuid) {
        ChatMessage chatMessage = createMessage(messageBody, senderId, uuid);
        messageAdapter.getConversation().addMessage(chatMessage, 1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageAdapter.add(chatMessage);
            }
        });
    }

    /**
     * Closes the screen when there is no store or the id is not found. Otherwise it marks this
     * conversation as current in ChatManager, which onPause clears and onResume restores.
     */
    private void openConversation(Intent intent) {
        conversationId = intent.getStringExtra("conversationObjectId");

        if (ChatManager.getInstance().getStore() == null
                || ChatManager.getInstance().getStore()
                        .getConversation(conversationId) == null) {
            finish();
        } else {
            Conversation conversation = ChatManager.getInstance().getStore()
                    .getConversation(conversationId);

            if (conversation == null) {
                conversation = Conversation.getById(conversationId);
            }

            // Read-only conversations keep the list but disable the text field and send button.
            if (conversation.isReadOnly()) {
                disableInput();
            }


            ChatManager.getInstance().setCurrentConversation(conversationId);
            messageAdapter.setConversation(conversation);
            String title = conversation.getName();
            // Unnamed conversations fall back to the conversation's default title, the same rule
            // updateTitle uses.
            if (TextUtils.isEmpty(title)) {
                title = conversation.getDefaultTitle();
            }
            contactNameView.setText(title);
            scrollToBottom();
        }
    }

    private void disableInput() {
        sendButton.setEnabled(false);
        messageInput.setEnabled(false);
    }

    /**
     * The initial send button state follows whether the input box is empty. After that, the
     * watcher below restyles the button on every edit.
     */
    private void setupInput() {
        messageList.setAdapter(messageAdapter);
        messageList.setDivider(null);
        messageList.setDividerHeight(0);

        if (messageInput.getText().toString().equals("")) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (messageInput.getText().toString().equals("")) {
                    sendButton.setEnabled(false);
                    sendButton.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.send_btn_disabled));
                    sendButton.setTextColor(getResources().getColor(
                            R.color.send_btn_disabled));
                } else {
                    // When logged out, typed text is wiped and a login prompt is shown. Wiping the
                    // text fires this watcher again with empty text, which disables the button.
                    if (!AccountInfo.isLoggedIn()) {
                        messageInput.setText("");
                        AccountInfo.showLoginPrompt(MessageActivity.this);

                    } else {

                        // While offline, it returns without enabling, so the button keeps its
                        // previous state.
                        if (!ServiceHub.getInstance().isOnline())
                            return;
                        sendButton.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.send_btn_enabled));
                        sendButton.setEnabled(true);
                        sendButton.setTextColor(getResources().getColor(
                                R.color.white));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }
        });
    }

    /**
     * Plays the bundled receive sound only when the ringer is in normal mode, on the ring stream.
     * The player releases itself when playback completes. In every mode, the volume keys are then
     * pointed at the ring stream.
     */
    final void playNotificationSound() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
        case AudioManager.RINGER_MODE_NORMAL:
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            try {
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://"
                        + getPackageName() + "/" + R.raw.messagereceive));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            break;
        case AudioManager.RINGER_MODE_SILENT:
            break;

        case AudioManager.RINGER_MODE_VIBRATE:
            break;
        }
        this.setVolumeControlStream(AudioManager.STREAM_RING);
    }

    /**
     * Caches the first non-null id. A null result is fetched again on the next call.
     */
    private String getCurrentUserId() {
        if (userId == null) {
            userId = AccountInfo.getUserId();
        }

        return userId;
    }

    /**
     * Posted by onMessagesChanged so the list scrolls and refreshes on the handler's thread.
     */
    final Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            scrollToBottom();
        }

    };

    /**
     * Toggles between the normal input bar and the select-mode bar. The local selectAllCheckBox
     * looks up the same view id as the field, so both refer to the same widget. Entering select
     * mode shows the message count in the tip and unchecks select-all.
     */
    private void refreshSelectionUi() {
        final ViewGroup sendControlPanel = (ViewGroup) findViewById(R.id.message_buttons);
        final ViewGroup tipViewGroup = (ViewGroup) findViewById(R.id.select_messages_helps);

        final TextView selectMsgTip = (TextView) findViewById(R.id.select_msg_tip);
        final CheckBox selectAllCheckBox = (CheckBox) findViewById(R.id.select_msg_checkbox);
        if (selectMode) {
            sendControlPanel.setVisibility(View.INVISIBLE);
            editButtons.setVisibility(View.VISIBLE);
            tipViewGroup.setVisibility(View.VISIBLE);
            selectMsgTip.setText(getString(R.string.message_select_all_msg,
                    messageAdapter.getCount()));
            selectAllCheckBox.setChecked(false);
            messageInput.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            sendControlPanel.setVisibility(View.VISIBLE);
            editButtons.setVisibility(View.GONE);
            tipViewGroup.setVisibility(View.INVISIBLE);
            messageInput.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }

        updateDeleteButton();
    }

    /**
     * Clears the selection before redrawing, so the done button ends up disabled.
     */
    final void exitSelectMode() {
        selectMode = false;
        selectedMessages.clear();
        refreshSelectionUi();
    }

    private void enterSelectMode() {
        this.selectMode = true;
        refreshSelectionUi();
    }

    private boolean isSelectMode() {
        return this.selectMode;
    }

    /**
     * Selects the position equal to the item count to bring the newest rows into view, then
     * notifies the adapter so the rows are redrawn.
     */
    final void scrollToBottom() {
        messageList.setSelection(messageAdapter.getCount());
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * show() does not block. The caller's next step runs before the user answers, and only the
     * positive button deletes. The negative button just dismisses.
     */
    private void confirmDeleteAll() {
        AlertDialog deleteAllConfirmationDialog = new AlertDialog.Builder(this)
                .create();

        deleteAllConfirmationDialog.setTitle(R.string.message_delete_all_msg);
        deleteAllConfirmationDialog.setMessage(this
                .getString(R.string.message_warn_deleteall));
        deleteAllConfirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.yes_button),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllMessages();
                    }
                });

        deleteAllConfirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.no_button),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        deleteAllConfirmationDialog.show();
    }

    /**
     * Empties the adapter and redraws at the bottom.
     */
    final void deleteAllMessages() {
        messageAdapter.clear();
        scrollToBottom();
    }

    final void updateDeleteButton() {
        doneButton.setEnabled(!selectedMessages.isEmpty());
    }

    /**
     * The order of items here (forward 0, copy 1, delete 2) is the position contract that
     * onItemClick relies on. Changing one means changing the other. Rows are restyled black on a
     * dialog background.
     */
    private void buildActionDialog() {
        actionList = new ListView(this);
        String forwardLabel = getResources().getString(R.string.forward);
        String copyLabel = getResources().getString(R.string.copy);
        String deleteLabel = getResources().getString(R.string.delete);
        String[] items = new String[] { forwardLabel, copyLabel, deleteLabel };
        ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(
                MessageActivity.this, android.R.layout.simple_list_item_1,
                items) {
            public View getView(int position, android.view.View convertView,
                    ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(Color.BLACK);
                textView.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.listitem_bg_dialog));
                return view;
            }
        };

        actionList.setOnItemClickListener(this);
        actionList.setAdapter(actionAdapter);
        actionList.setBackgroundColor(Color.WHITE);

        AlertDialog.Builder dlgAction = new AlertDialog.Builder(this);
        String actionTitle = getResources().getString(
                R.string.select_an_action);
        dlgAction.setTitle(actionTitle);
        dlgAction.setView(actionList);
        actionDialog = dlgAction.create();
        actionDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Ignores broadcasts for other conversations or with no id. The refresh runs on the UI thread
     * and only while the store still holds the conversation.
     */
    private final BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String id = intent.getStringExtra("conversationObjectId");
            if (TextUtils.isEmpty(id) || !id.equals(conversationId))
                return;

            MessageActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (ChatManager.getInstance().getStore()
                            .getConversation(id) != null) {
                        messageAdapter.refresh();
                        updateTitle();
                    }
                }
            });
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy. The two calls must stay paired, because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatManager.ACTION_CONVERSATION_UPDATED);
        registerReceiver(conversationUpdateReceiver, filter);
    }

    private void unregisterUpdateReceiver() {
        unregisterReceiver(conversationUpdateReceiver);
    }

    /**
     * Assumes the adapter holds a conversation. The name falls back to the default title.
     */
    final void updateTitle() {
        String title = null;

        Conversation conversation = messageAdapter.getConversation();

        title = conversation.getName();
        if (TextUtils.isEmpty(title)) {
            title = conversation.getDefaultTitle();
        }

        contactNameView.setText(title);
    }

    /**
     * Called through EnablementListener after this activity registers with ServiceHub in onCreate.
     */
    @Override
    public void onConnectionLost() {
        setSendControlsEnabled(false);
    }

    /**
     * Trims the input text. Whitespace-only input is just cleared. Otherwise the message is shown
     * in the list before SendMessageTask sends it, under a random UUID. The view argument is not
     * read, so the forward path can pass null.
     */
    public void addMessageToView(View view) {
        if (!AccountInfo.isLoggedIn()) {
            AccountInfo.showLoginPrompt(this);
        } else {
            String text = messageInput.getText().toString();
            Logger.log(TAG, "Be about to send message: " + text);

            if (text.trim().length() == 0) {
                messageInput.setText("");
            } else {
                String messageBody = text.trim();

                String sender = AccountInfo.getUserId();
                String uuid = UUID.randomUUID().toString();
                final ChatMessage chatMessage = createMessage(messageBody, sender, uuid);
                appendMessage(chatMessage);

                SendMessageTask sendMessageTask = new SendMessageTask(this, messageBody);
                sendMessageTask.execute(new ChatMessage[] { chatMessage });

                messageInput.setText("");
            }
        }
    }

    @Override
    public void onConnectionRestored() {
        setSendControlsEnabled(true);
    }

    /**
     * While selecting, it keeps the tip's message count current. The scroll is posted, not run
     * inline, so it happens on the handler's thread.
     */
    @Override
    public void onMessagesChanged() {
        if (selectMode) {
            final TextView selectMsgTip = (TextView) findViewById(R.id.select_msg_tip);
            final String selectmsgtip = getString(R.string.message_select_all_msg,
                    messageAdapter.getCount());
            selectMsgTip.setText(selectmsgtip);
        }
        handler.post(refreshTask);
    }

    /**
     * For user info, RESULT_OK reloads participants, a result code of 1 (the value of
     * RESULT_FIRST_USER) closes this screen, and any other code, such as a cancel, only refreshes
     * the title.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent dataIntent) {
        switch (requestCode) {
        case REQUEST_ADD_PARTICIPANTS:
            if (resultCode == RESULT_OK) {
                loadParticipants(dataIntent);
            }
            break;
        case REQUEST_USER_INFO:
            if (resultCode == RESULT_OK) {
                loadParticipants(dataIntent);
            } else if (resultCode == 1) {
                finish();
            } else{
                updateTitle();
            }
            break;
        }
    }

    /**
     * Passes the current participant numbers as indexed extras. The count extra is added only when
     * there is at least one participant. Pending state on the conversation is cleared first, and
     * select mode is left after launching.
     */
    public void onAddParticipantsBtnClick(View v) {
        if (!AccountInfo.isLoggedIn()) {
            AccountInfo.showLoginPrompt(this);
        } else {
            Intent intent = new Intent(this, SelectContactActivity.class);
            messageAdapter.getConversation().clearPending();
            String[] participants = Conversation.getNumbers(messageAdapter.getConversation()
                    .getParticipants());
            if (participants.length > 0) {
                intent.putExtra("ParticipantsCount",
                        String.valueOf(participants.length));
                for (int i = 0; i < participants.length; i++) {
                    intent.putExtra("Participant" + i,
                            participants[i]);
                }
            }

            startActivityForResult(intent, REQUEST_ADD_PARTICIPANTS);
            exitSelectMode();
        }
    }

    /**
     * The flag is set before the default back handling finishes the screen. The tab screen opens
     * on its SMS tab unless a call is in progress.
     */
    @Override
    public void onBackPressed() {
        backToTabs = true;

        super.onBackPressed();

        if (CallIntentFactory.callState != CallState.IN_CALL) {
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.putExtra("tabActivityOpenParam", "SMS");
            startActivity(intent);
        }
    }

    /**
     * Numbers that start with neither "00" nor "+" get a "+" prefix, so "4412" becomes "+4412"
     * while "0044…" and "+44…" are unchanged. One participant is called directly, and several open
     * a chooser. An empty map shows a toast and returns before select mode is exited.
     */
    public void onCallBtnClick(View v) {

        HashMap<String, String> contactList = Conversation
                .getParticipantMap(messageAdapter.getConversation());

        if (contactList == null || contactList.size() == 0) {
            Toast.makeText(this, R.string.no_contact_to_call, Toast.LENGTH_SHORT)
                    .show();
            return;
        } else if (contactList.size() == 1) {
            String[] numbers = new String[1];
            contactList.keySet().toArray(numbers);

            if (!numbers[0].startsWith("00") && !numbers[0].startsWith("+")) {
                numbers[0] = "+" + numbers[0];
            }

            Intent intent = CallIntentFactory.createCallIntent(
                    MessageActivity.this, numbers[0], 0, false, false);

            startActivity(intent);
        } else {
            ArrayList<String> displayNames = new ArrayList<String>();
            ArrayList<String> numbers = new ArrayList<String>();

            for (Map.Entry<String, String> entry : contactList.entrySet()) {
                String number = entry.getKey();
                if (!number.startsWith("00") && !number.startsWith("+")) {
                    number = "+" + number;
                }

                numbers.add(number);
                displayNames.add(entry.getValue());
            }

            Intent intent = MessageChooseCall.createIntent(MessageActivity.this,
                    displayNames, numbers);

            startActivity(intent);
        }

        exitSelectMode();
    }


    /**
     * Order matters here. The adapter must exist before setupInput attaches it and before
     * handleIntent uses it, and selectedMessages must exist before any selection UI runs. The
     * ServiceHub registration and the update receiver are added last, once the views they touch
     * are ready.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log(TAG, "oncreate");

        contactLookup = ComposeIntentFactory.from(this).create();

        setContentView(R.layout.message_discuss);

        customFont = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");

        messageList = (ListView) findViewById(R.id.listView1);

        // Fills the userId cache early. The returned value is not used here.
        getCurrentUserId(); // Cache the current user id.

        sendButton = (Button) findViewById(R.id.send);
        messageInput = (EditText) findViewById(R.id.user_message);
        contactNameView = (TextView) findViewById(R.id.contact_name);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        selectAllCheckBox = (CheckBox) findViewById(R.id.select_msg_checkbox);
        selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));

        addParticipantsButton = (ImageButton) findViewById(R.id.add_participants_button);
        callButton = (ImageButton) findViewById(R.id.call_button);

        selectedMessages = new ArrayList();

        editButtons = (ViewGroup) findViewById(R.id.message_edit_buttons);

        doneButton = (Button) findViewById(R.id.donebutton);
        doneButton.setOnClickListener(new DoneClickListener(this));
        Button cancelButton = (Button) findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new CancelClickListener(this));

        messageAdapter = new MessageAdapter(this, this, R.layout.single_message,
                messageInput, this);

        setupInput();

        buildActionDialog();

        if (getIntent() != null) {
            handleIntent(getIntent());
        }

        ServiceHub.getInstance().register(this);

        registerUpdateReceiver();
    }

    /**
     * Takes the menu items by index, so the menu resource must list delete first and user info
     * second.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message, menu);

        deleteMenuItem = menu.getItem(0);
        userInfoMenuItem = menu.getItem(1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override

    protected void onDestroy() {

        // Unregisters from ServiceHub so connection callbacks stop reaching a destroyed screen.
        // The update receiver is removed after the superclass call.
        ServiceHub.getInstance().unregister(this);

        super.onDestroy();

        Logger.log(TAG, "onDestroy");

        unregisterUpdateReceiver();
    }

    /**
     * Positions match the item order set in buildActionDialog: 0 forwards by opening contact
     * selection with the text, 1 copies to the clipboard, and 2 removes the message. The dialog is
     * then cancelled if it still exists.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        List toRemove = new ArrayList();

        if (selectedMessage == null) {
            return;
        }
        if (position == 1) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(selectedMessage.getText());
            Toast.makeText(MessageActivity.this,
                    getResources().getString(R.string.copied), Toast.LENGTH_LONG)
                    .show();

        } else if (position == 2) {
            toRemove.add(selectedMessage);
            messageAdapter.remove(toRemove);
            messageAdapter.notifyDataSetChanged();
        } else if (position == 0) {
            Intent intent = new Intent(this, SelectContactActivity.class);
            intent.putExtra("forward_message",
                    selectedMessage.getText());
            startActivity(intent);
        }

        if (actionDialog != null) {
            actionDialog.cancel();
        }
    }

    /**
     * In select mode, Back only leaves select mode and is consumed, so the screen stays open.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && selectMode) {
            exitSelectMode();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the same routing as onCreate, for intents that reach an existing instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (intent != null) {
            Logger.log("speed", "new intent start");
            handleIntent(intent);
        }
    }

    /**
     * Delete enters select mode and hides the keyboard. Delete all asks for confirmation and
     * returns true without calling the superclass. User info opens the details screen for a
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
        case R.id.menu_delete:
            if (!AccountInfo.isLoggedIn()) {
                AccountInfo.showLoginPrompt(this);
            } else {
                enterSelectMode();
                // Close keybord if it's showing.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        messageInput.getWindowToken(), 0);
            }
            break;
        case R.id.menu_delete_all:
            if (!AccountInfo.isLoggedIn()) {
                AccountInfo.showLoginPrompt(this);
            } else {
                confirmDeleteAll();
                exitSelectMode();
                return true;
            }
            break;
            
            
        case R.id.menu_user_info:
            Intent intent = new Intent(this, UserInfoActivity.class);
            intent.putExtra("conversationObjectId", messageAdapter.getConversation().getId());
            startActivityForResult(intent, REQUEST_USER_INFO);
            break;
            
            
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
        ChatManager.getInstance().setCurrentConversation(null);

    }

    /**
     * Returning false in select mode keeps the options menu from showing. The delete group is
     * enabled only when there are messages and the hub is online.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isSelectMode()) {
            return false;
        }

        // delete and delete all
        boolean isEnabled = (messageAdapter != null && !messageAdapter
                .isEmpty());

        if (!isEnabled) {
            menu.setGroupEnabled(R.id.delete_group, false);
        } else {
            menu.setGroupEnabled(R.id.delete_group, ServiceHub.getInstance()
                    .isOnline());
        }

         MenuItem aboutMenuItem = menu.findItem(R.id.menu_user_info);
        // message members size > 2 display group info
         if(aboutMenuItem != null){
             // A conversation with more than two members gets the group info label, and otherwise
             // the user info label.
             if(messageAdapter.getConversation().getMembers().size() > 2){          
                 aboutMenuItem.setTitle(getResources().getString(R.string.group_info));
             }else{
                 aboutMenuItem.setTitle(getResources().getString(R.string.user_info));
             }
         }
        return super.onPrepareOptionsMenu(menu);
    }

        /**
         * Resets the back flag, marks this conversation as current again, sets the send controls
         * from the online state, starts a sync and reloads the conversation from the store when it
         * is found. A login task is also started on each resume.
         */
        @Override
    protected void onResume() {

        super.onResume();

        Logger.log("speed", "onResume");

        backToTabs = false;

        ChatManager.getInstance().setCurrentConversation(conversationId);

        setSendControlsEnabled(ServiceHub.getInstance().isOnline());

        ConversationSync conversationSync = ConversationSync.getInstance();

        conversationSync.sync();

        if (!TextUtils.isEmpty(conversationId)) {
            Conversation conversation = ChatManager.getInstance().getStore()
                    .getConversation(conversationId);

            if (conversation != null) {
                messageAdapter.setConversation(conversation);
            }
        }

        LoginTask loginTask = new LoginTask();
        loginTask.start(new Preferences(getApplicationContext()), getApplicationContext());
    }

    /**
     * Starts the analytics session that onStop ends.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log(TAG, "onStop");

        FlurryAgent.onEndSession(this);

        // onPreExecute runs on the UI thread and copies draftText into the task before the
        // background step. An empty draft skips saving.
        AsyncTask<Conversation, Void, Void> task = new AsyncTask<Conversation, Void, Void>() {
            Conversation conversation;
            String draft;

            protected Void saveInBackground(Conversation[] params) {

                try {
                    conversation = params[0];

                    // Save last message.
                    if (!TextUtils.isEmpty(draft)) {
                        boolean isWaitingForSaveCompleted = true;

                        // Polls every 100 ms until the conversation reports it is saved, then
                        // writes the draft and saves again. Any exception in this step is printed
                        // and ends the task.
                        while (isWaitingForSaveCompleted) {
                            if (conversation.isSaved()) {
                                conversation.setDraft(draft);
                                conversation.save();
                                Logger.log(TAG, "saved last message finally");
                                isWaitingForSaveCompleted = false;
                            } else {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onSaveFinished(Void result) {

                super.onPostExecute(result);

            }

            protected Void doInBackground(Conversation... params) {

                return saveInBackground(params);
            }

            protected void onPostExecute(Void result) {

                onSaveFinished(result);
            }

            @Override
            protected void onPreExecute() {
                if (!TextUtils.isEmpty(draftText)) {
                    draft = new String(draftText);
                }
            }
        };

        // Saves against whatever conversation the adapter holds at stop time.
        task.execute(new Conversation[] { messageAdapter.getConversation() });
    }
}
