/*
 * Shows the details of one chat conversation. A conversation with two or fewer members gets a
 * single contact's name and photo; a larger one gets an editable group name and a delete-and-exit
 * button. Both get a table of participant rows followed by an add-participants row. onCreate binds
 * the views and then loadConversation fills them from the conversation id in the launching intent.
 * Chats and contact selection started here come back through onActivityResult, which either
 * rebuilds the table or hands the selection back and finishes. The activity is added as a
 * ServiceHub listener on create and unregistered on destroy, and it toggles every control through
 * the EnablementListener callbacks and on each resume.
 */
package com.callator.android.IM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.callator.android.DialpadActivity;
import com.callator.android.R;
import com.callator.android.chat.ChatManager;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.data.AppInitializer;
import com.callator.android.service.EnablementListener;
import com.callator.android.service.ServiceHub;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ContactSyncHelper;
import com.callator.android.util.ImageLoader;
import com.belbelio.android.util.Logger;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserInfoActivity extends Activity implements EnablementListener {
	static final String TAG = UserInfoActivity.class.getSimpleName();
	private TableLayout participantsList;
	private RelativeLayout groupNameLayout;
	private RelativeLayout userPicNameLayout;
	private Button deleteAndExitButton;
	private TextView contactNameView;
	private ImageView contactPhotoView;
	private List contacts;
	TextView conversationTitleView;
	private View addParticipantsRow;
	EditText groupNameEdit;
	Conversation conversation;
	/**
	 * Request codes for onActivityResult; the delete path also reuses REQUEST_REFRESH's value, 1,
	 * as its result code.
	 */
	private final int REQUEST_SELECT_CONTACT = 10;
	private final int REQUEST_REFRESH = 1;
	private boolean isGroup = true;

	/**
	 * Must run after the views are bound in onCreate, because it sets visibility and text on them
	 * straight away.
	 */
	private void loadConversation(Intent intent) {
		String conversationObjectId = intent.getStringExtra("conversationObjectId");

		conversation = ChatManager.getInstance().getConversationStore().getConversation(conversationObjectId);

		// Two or fewer members counts as a one-to-one chat, so the group name and delete controls
		// are hidden and the single-contact header is shown instead.
		if (conversation.getMembers().size() <= 2) {
			isGroup = false;
			groupNameLayout.setVisibility(View.GONE);
			deleteAndExitButton.setVisibility(View.GONE);
			userPicNameLayout.setVisibility(View.VISIBLE);
		} else {
			userPicNameLayout.setVisibility(View.GONE);
			isGroup = true;
		}

		List participants = conversation.getParticipants(this);

		if (!isGroup) {
			contactNameView.setText(((Participant) participants.get(0)).name);
			// A photo is loaded only when the contact-id map exists, the first participant number
			// is non-empty and the map holds an id for it; otherwise the image view keeps its
			// layout default.
			if (!isGroup && conversation.getContactIds() != null) {
				String[] numbers = Conversation.getParticipantNumbers(conversation);
				if (!TextUtils.isEmpty(numbers[0])) {
					Integer contactId = (Integer) conversation.getContactIds().get(numbers[0]);
					if (contactId != null) {
						ImageLoader.getInstance(this).loadContactPhoto(contactId, contactPhotoView);
					}
				}
			}
		}

		showParticipants(participants);

		String title = conversation.getName();
		// A blank stored name falls back to the default title, and the edit field is left empty; a
		// real name is copied into the field with the cursor placed after its last character.
		if (TextUtils.isEmpty(title)) {
			title = conversation.getDefaultTitle();
		} else {
			groupNameEdit.setText(title);
			groupNameEdit.setSelection(title.length());
		}
		this.showTitle(title);
	}

	/**
	 * Appended after all participant rows, so it is always the table's last child; it is kept in a
	 * field so setControlsEnabled can toggle it.
	 */
	private void addAddParticipantsRow(LayoutInflater inflater, TableLayout userList) {
		addParticipantsRow = inflater.inflate(R.layout.message_userinfo_addparticipants_row, null);
		TextView addMoreParticipantsButton = (TextView) addParticipantsRow.findViewById(R.id.add_more_participants);
		userList.addView(addParticipantsRow);
		addParticipantsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AccountInfo.isRegistered()) {
					AccountInfo.showRegistrationPrompt(UserInfoActivity.this);
				} else {
					selectContacts();
				}
			}
		});
	}

	private void showTitle(String title) {
		conversationTitleView.setText(title);
	}

	/**
	 * When DialpadActivity is not registered yet, a contact sync is started first and the call
	 * intent is told so through the !isReady flag. contactId must be numeric, because it goes
	 * through Long.parseLong.
	 */
	private void startCall(String number, String contactId) {
		boolean isReady = DialpadActivity.registered;
		if (!isReady) {
			ContactSyncHelper syncHelper = new ContactSyncHelper(getApplicationContext());
			syncHelper.sync();
		}

		startActivity(CallIntentFactory.createCallIntent(this, number, Long.parseLong(contactId), !isReady, false));

	}

	/**
	 * Each participant adds two children to the table: its row and a one-pixel dark separator.
	 * Each row's tag holds its Participant, and the click listener reads it back from there.
	 */
	private void showParticipants(List participants) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < participants.size(); i++) {
			final Participant p = (Participant) participants.get(i);
			View convertView = inflater.inflate(R.layout.message_userinfo_row, null);
			ParticipantViewHolder holder = new ParticipantViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.numberView = (TextView) convertView.findViewById(R.id.number);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
			holder.nameView.setText(p.name);
			participantsList.addView(convertView);

			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 1);
			View line = new View(this);
			line.setLayoutParams(params);
			line.setBackgroundColor(Color.rgb(51, 51, 51));
			participantsList.addView(line);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Participant p = (Participant) v.getTag();
					// Numbers with an "sn" prefix are neither called nor chatted with; their arrow
					// is also hidden further down.
					if (p.number.startsWith("sn")) {
						return;
					}
					// isContact is set later in this same loop iteration, so it is always decided
					// before any click can happen.
					if (p.isContact) {
						String number = p.number;
						if (number.startsWith("+"))
							number = number.substring(1);
						// The contact-id map is keyed by the stored number as the row setup looked
						// it up; the leading "+" is stripped and put back for dialling.
						int id = (Integer) conversation.getContactIds().get(p.number);
						number = "+" + number;
						startCall(number, "" + id);
					} else {
						// For a non-contact, a number with neither a "+" nor a "00" prefix gets a
						// "+". For example, "4915112" becomes "+4915112" before the chat opens.
						String number = p.number;
						if (!number.startsWith("+") && !number.startsWith("00")) {
							number = "+" + number;
						}

						startChat(number);
					}
				}
			};

			convertView.setOnClickListener(listener);
			// "sn" rows keep an empty number and id 0. The test below marks them as contacts, but
			// their clicks return before isContact is read.
			String number = "";
			Integer id = 0;
			if (!p.number.startsWith("sn")) {
				number = p.number;
				id = (Integer) conversation.getContactIds().get(number);
				if (!number.startsWith("+"))
					number = "+" + number;
			}
			holder.numberView.setText(number);

			// Only a missing map entry or -1 marks a non-contact, which shows the add icon. If the
			// map gives 42 for "4915112", the row shows "+4915112" and a tap calls contact 42.
			if (id == null || TextUtils.isEmpty("" + id) || id == -1) {
				holder.arrowView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_menu_add));
				p.isContact = false;
			} else {
				p.isContact = true;
			}

			if (p.number.startsWith("sn")) {
				holder.arrowView.setVisibility(View.GONE);
			}
			convertView.setTag(p);

		}

		addAddParticipantsRow(inflater, participantsList);
	}

	/**
	 * Walks every table child, so separators and the add row are toggled too, along with the
	 * delete button and the name field.
	 */
	private void setControlsEnabled(boolean enabled) {
		for (int i = 0; i < participantsList.getChildCount(); i++) {
			participantsList.getChildAt(i).setEnabled(enabled);
		}

		deleteAndExitButton.setEnabled(enabled);
		addParticipantsRow.setEnabled(enabled);
		groupNameEdit.setEnabled(enabled);
	}

	@Override
	public void disableControls() {
		setControlsEnabled(false);
	}

	@Override
	public void enableControls() {
		setControlsEnabled(true);
	}

	/**
	 * Uses REQUEST_REFRESH so that returning from the chat rebuilds the participant table.
	 */
	final void startChat(String number) {
		Intent intent = ComposeIntentFactory.getInstance(this).getIntentBuilder().buildChatIntent(number);
		startActivityForResult(intent, REQUEST_REFRESH);
	}

	/**
	 * Passes the participant ids as "ParticipantsCount", given as a string, plus "Participant0" to
	 * "ParticipantN-1". With no participants, neither extra is added.
	 */
	final void selectContacts() {
		Intent intent = new Intent(this, SelectContactActivity.class);

		String[] participants = Conversation.splitParticipants(conversation.getParticipantIds());

		if (participants.length > 0) {
			intent.putExtra("ParticipantsCount", participants.length + "");
			for (int i = 0; i < participants.length; i++) {
				intent.putExtra("Participant" + i, participants[i]);
			}
		}

		startActivityForResult(intent, REQUEST_SELECT_CONTACT);
	}

	/**
	 * Runs after a rename is saved: on success it notifies every participant id in the
	 * conversation, and on error it only logs.
	 */
	final SaveCallback parseCallback = new SaveCallback() {

		@Override
		public void done(ParseException error) {
			if (error == null) {
				String[] participants = Conversation.splitParticipants(conversation.getParticipantIds());
				if (participants == null || participants.length <= 0) {
					Logger.debug(TAG, "No recepient.");
					return;
				}
				ChatStarter.notifyParticipants(UserInfoActivity.this, conversation.getObjectId(), participants);
			} else {
				Logger.error(TAG, error.toString());
			}

		}

	};

	/**
	 * One listener serves both dialog buttons and switches on which button was pressed.
	 */
	final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Deletion runs on a background thread, and the activity finishes without waiting
				// for it to complete.
				new AsyncTask<Void, Void, Void>() {
					protected Void leaveConversation(Void... voids) {
						Set conversations = new HashSet();
						conversations.add(conversation.getObjectId());
						ChatManager.getInstance().getConversationStore().deleteConversations(conversations);
						return null;
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {
						return leaveConversation(params);
					}
				}.execute();
				setResult(REQUEST_REFRESH, null);
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// nothing to do.
				break;
			}
		}
	};

	/**
	 * The message is the warning text, a line break, and then the continue question.
	 */
	private void confirmDelete() {
		CharSequence warnMessage = this.getResources().getString(R.string.conv_warn_delete_tip);
		CharSequence doYouWantToContinueSequence = this.getResources().getString(R.string.do_you_want_to_continue);

		CharSequence[] messages = { warnMessage, "\n", doYouWantToContinueSequence };

		StringBuilder messageBuilder = new StringBuilder("");
		for (int i = 0; i < messages.length; i++)
			messageBuilder.append(messages[i]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_caption_important);
		builder.setMessage(messageBuilder.toString()).setPositiveButton("Yes", deleteConfirmListener)
				.setNegativeButton("No", deleteConfirmListener).show();
	}

	public void onDeleteButtonClicked(View view) {
		confirmDelete();
	}

	/**
	 * resultCode is ignored for a refresh. All table children are removed first, including
	 * separators and the add row, or the rebuild would add them a second time.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
		case REQUEST_REFRESH:
			participantsList.removeAllViews();
			conversation.refresh(this);
			conversation.reloadParticipants(this, true);
			String title = conversation.getName();
			if (TextUtils.isEmpty(title)) {
				title = conversation.getDefaultTitle();
			}
			showTitle(title);
			showParticipants(conversation.getParticipants(this));
			break;
		// Only RESULT_OK forwards the returned intent to this activity's caller and closes the
		// screen; a cancelled selection leaves the screen open.
		case REQUEST_SELECT_CONTACT:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_user_info_screen);

		participantsList = (TableLayout) findViewById(R.id.participants_list);
		groupNameLayout = (RelativeLayout) findViewById(R.id.group_name_layout);
		userPicNameLayout = (RelativeLayout) findViewById(R.id.user_pic_name_layout);
		deleteAndExitButton = (Button) findViewById(R.id.delete_and_exit_group_button);
		contactNameView = (TextView) findViewById(R.id.contact_name);
		contactPhotoView = (ImageView) findViewById(R.id.contact_photo_imageview);
		conversationTitleView = (TextView) findViewById(R.id.conversation_title);
		groupNameEdit = (EditText) findViewById(R.id.groupName);
		groupNameEdit.setOnKeyListener(new android.view.View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter saves the new group name instead of inserting a line break
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					String newName = groupNameEdit.getText().toString();
					// A name made only of whitespace is ignored; otherwise the untrimmed text is
					// saved and shown as the title.
					if (!TextUtils.isEmpty(newName.trim())) {
						conversation.setName(newName);
						conversationTitleView.setText(newName);
						conversation.save(parseCallback);
					}
					// Enter is consumed even when nothing is saved, so the field never receives a
					// line break.
					return true;
				}
				return false;
			}
		});

		contacts = AppInitializer.getInstance().getContacts();
		loadConversation(this.getIntent());

		// Paired with the unregister call in onDestroy.
		ServiceHub.getInstance().addListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Brings the controls in line with the hub's current state, since it may have changed
		// while the screen was paused.
		setControlsEnabled(ServiceHub.getInstance().isEnabled());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ServiceHub.getInstance().unregister(this);
	}
}
