/*
 * Builds a multiple-choice list of the address book's phone numbers, each reduced to its
 * Conversation.toKey form, and checks the rows whose keys were passed in. The names and numbers
 * lists run in step with the list rows, so a checked position indexes both. done() turns the
 * checked rows into a result Intent or starts the chat itself. Which of the two it does depends on
 * fromMessages, which onCreate copies from the static flag.
 */
package com.callator.android.IM;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.callator.android.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Picks chat recipients among the address book's phone numbers. Numbers passed in as
 * "ParticipantsCount"/"Participant{i}" start checked. Started for a result it returns
 * "ParticipantsCount" (int), "Participant{i}", "ParticipantName{i}" and "groupName"; otherwise
 * (from the conversation list, or to forward "forward_message") it opens the chat itself.
 */
public class SelectContactActivity extends Activity {

    /** Set by the conversation list before it opens the picker; the picker takes and clears it. */
    public static boolean startedFromMessages = false;

    /**
     * Copy of startedFromMessages taken in onCreate; when true, done() starts the chat even if the
     * picker was started for a result.
     */
    private boolean fromMessages;

    /**
     * Parallel to numbers and to the list rows: index i of each describes row i.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> numbers = new ArrayList<String>();
    private ListView list;
    private EditText groupNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading and then clearing the static flag means a later picker takes the
        // conversation-list path only if the flag is set again.
        fromMessages = startedFromMessages;
        startedFromMessages = false;
        setContentView(R.layout.select_contact);
        list = (ListView) findViewById(R.id.select_contact_list);
        groupNameEdit = (EditText) findViewById(R.id.select_contact_group_name);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        HashSet<String> preselected = new HashSet<String>();
        // The count arrives as a String extra; if it is absent or empty, nothing is preselected,
        // and if it is not a number, parseInt throws NumberFormatException.
        String count = getIntent().getStringExtra("ParticipantsCount");
        if (!TextUtils.isEmpty(count)) {
            for (int i = 0; i < Integer.parseInt(count); i++) {
                // Keys are built with the same toKey call as the cursor rows below, so the two can
                // be compared directly.
                preselected.add(Conversation.toKey(getIntent().getStringExtra("Participant" + i)));
            }
        }

        ArrayList<String> rows = new ArrayList<String>();
        String own = AccountInfo.getUserNumber();
        HashSet<String> listed = new HashSet<String>();
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER },
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(1);
                String key = Conversation.toKey(number);
                // Skips numbers with no key, the user's own number, and keys already listed:
                // listed.add returns false for a repeat, so only the first entry by name order
                // keeps a shared number.
                if (TextUtils.isEmpty(key) || key.equals(own) || !listed.add(key)) {
                    continue;
                }
                String name = c.getString(0);
                // A contact without a display name is shown and returned under its raw number.
                names.add(TextUtils.isEmpty(name) ? number : name);
                numbers.add(key);
                // Row text is the name, a line break, then "+" and the key, so a key of 4915123
                // shows as "+4915123".
                rows.add(names.get(names.size() - 1) + "\n+" + key);
            }
            c.close();
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        // Preselection is applied after setAdapter, by row position, matching keys found in the
        // address book; passed-in numbers that are not there are ignored.
        for (int i = 0; i < numbers.size(); i++) {
            if (preselected.contains(numbers.get(i))) {
                list.setItemChecked(i, true);
            }
        }

        ((Button) findViewById(R.id.select_contact_done)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        done();
                    }
                });
        ((Button) findViewById(R.id.select_contact_cancel)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    private void done() {
        ArrayList<Integer> chosen = new ArrayList<Integer>();
        // The array returns false for positions never checked, so unchecked rows drop out.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < numbers.size(); i++) {
            if (checked.get(i)) {
                chosen.add(i);
            }
        }
        // Finishing with nothing checked counts as a cancel on both paths.
        if (chosen.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String groupName = groupNameEdit.getText().toString().trim();
        // getCallingActivity is null when the picker was opened with plain startActivity, so that
        // case also takes the chat-start branch.
        if (!fromMessages && getCallingActivity() != null) {
            Intent data = new Intent();
            data.putExtra("ParticipantsCount", chosen.size());
            for (int i = 0; i < chosen.size(); i++) {
                // The suffix i counts checked rows from zero, not list positions: checking rows 2
                // and 5 gives Participant0 and Participant1.
                data.putExtra("Participant" + i, numbers.get(chosen.get(i)));
                data.putExtra("ParticipantName" + i, names.get(chosen.get(i)));
            }
            if (!TextUtils.isEmpty(groupName)) {
                data.putExtra("groupName", groupName);
            }
            setResult(RESULT_OK, data);
        } else {
            ChatLauncher launcher = new ChatLauncher(this);
            MessageItem[] items = new MessageItem[chosen.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new MessageItem(launcher, names.get(chosen.get(i)), numbers.get(chosen.get(i)));
            }
            // forward_message is passed as read, so it is null when nothing is being forwarded.
            launcher.startChat(items, groupName, true, this, getIntent().getStringExtra("forward_message"));
        }
        // Reached on both branches, so the picker closes whether it returned a result or opened
        // the chat.
        finish();
    }
}
