/*
 * Shows one table of call, chat and invite controls for each phone number of a contact. onCreate
 * binds the views and then reads the contact's id and name from the launch intent. loadContact
 * checks each stored number against the Callator service and hands the resulting ContactRow list
 * to populateRows, which inflates and wires one table per number. Every row's call and chat
 * buttons go into controlButtons, so enableControls and disableControls can switch them all at
 * once. showTenForTenDialog, performInvite, performCall and sendMessage are entry points for the
 * actions behind those controls, and onDestroy cancels any invite task that was started.
 */
package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.android.IM.AccountInfo;
import com.callator.android.IM.ChatLauncher;
import com.callator.android.IM.MessageItem;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.invite.InviteTask;
import com.callator.android.service.EnablementListener;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ContactFormatter;
import com.callator.android.util.ContactSyncHelper;
import com.callator.android.util.ImageLoader;
import com.callator.android.util.InviteSender;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;
import com.callator.android.util.StatusException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Shows one table per phone number of a contact, with call, chat and invite actions depending on
 * whether the number belongs to a Callator user. As an EnablementListener it toggles the call and
 * chat buttons.
 */
public class ContactsDetailScreen extends Activity implements EnablementListener {
  /**
   * Log tag passed to Logger when a status check fails.
   */
  private static final String TAG = ContactsDetailScreen.class.getSimpleName();

  private RelativeLayout userPicNameLayoutAlt;
  private RelativeLayout userPicNameLayout;
  private ImageView contactPhotoImage;
  private TextView contactNameView;
  private ImageView plingmHeaderImage;
  private LinearLayout detailLayout;

  /**
   * Created in onCreate. showTenForTenDialog writes through it, so it must be set before that
   * dialog can open.
   */
  Preferences settings;

  /**
   * Read from the "contactId" extra and passed to the photo loader, the phone query and each
   * Callator call listener.
   */
  long contactId;
  private String contactName;

  private ImageButton pstnCallButton;
  private ImageButton callButton;
  private ImageButton imButton;
  /**
   * Raw list of ImageButton. populateRows adds three buttons per number, in row order, and
   * setButtonsEnabled walks all of them.
   */
  private ArrayList controlButtons = new ArrayList();

  /**
   * Obtained during construction, before onCreate runs, with this activity as the context.
   */
  private ContactLookup contactStore = ComposeIntentFactory.getInstance(this).getContactLookup();
  /**
   * Set by performInvite and cancelled in onDestroy if it was ever created.
   */
  private InviteTask inviteTask;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contacts_detail_screen);
    settings = new Preferences(this);
    // Views must be bound before loading, because loadContact writes the name view and
    // populateRows adds tables to detailLayout.
    bindViews();
    loadContact(getIntent());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (inviteTask != null) {
      inviteTask.cancel();
    }
  }

  /**
   * Reads the "contactId" long and "contactName" string extras from the activity's launch intent.
   * If the intent has no extras bundle, the getLong call throws a NullPointerException.
   */
  private void loadContact(Intent intent) {
    contactId = getIntent().getExtras().getLong("contactId");
    contactName = getIntent().getExtras().getString("contactName");
    contactNameView.setText(contactName);

    ImageLoader.getInstance(this).loadContactPhoto(contactId, contactPhotoImage);

    // The cursor has one row per stored phone number, and the loop reads only the NUMBER column
    // from each.
    Cursor contactInformationCursor = contactStore.queryPhoneNumbers(contactId);

    ArrayList rowList = new ArrayList();
    // An empty cursor adds no rows, so the screen shows only the name and photo.
    if (contactInformationCursor.moveToFirst()) {
      while (!contactInformationCursor.isAfterLast()) {
        ContactRow row = new ContactRow(this);
        String phone = contactInformationCursor.getString(contactInformationCursor
            .getColumnIndex(CommonDataKinds.Phone.NUMBER));

        // A failed status check leaves the number treated as a non-Callator number, so its invite
        // row is shown.
        boolean isCallator = false;
        try {
          // This call formats the number and asks the service about it once for every phone
          // number, so a contact with four numbers makes four checks.
          isCallator = isCallatorUser(phone);
        } catch (StatusException e) {
          Logger.error(ContactsDetailScreen.TAG, "Error when testing callator status", e);
        }
        row.number = phone;
        row.isCallator = isCallator;
        rowList.add(row);
        contactInformationCursor.moveToNext();
      }
    }
    // The cursor is closed before the tables are built, because the rows already hold the number
    // strings they need.
    contactInformationCursor.close();
    populateRows(rowList);
  }

  /**
   * Keeps the new InviteTask in a field so onDestroy can cancel it, then sends the invite for the
   * given number through an InviteSender.
   */
  private void performInvite(View view, String number) {
    inviteTask = new InviteTask(this);
    InviteSender inviteSender = new InviteSender(getApplicationContext(), this, null);
    inviteSender.sendInvite(number);
  }

  /**
   * Starts a call to the number. payCall is passed through unchanged to the call intent.
   */
  final void performCall(String number, long contactId, boolean payCall) {
    boolean waitForSip = false;

    // When not registered, contacts are synced first and the call intent is flagged to wait for SIP.
    if (!DialpadActivity.registered) {
      ContactSyncHelper contactSync = new ContactSyncHelper(getApplicationContext());
      contactSync.sync();
      waitForSip = true;
    }
    // The factory receives waitForSip, which is true only when DialpadActivity.registered was
    // false at this moment.
    Intent startCallIntent = CallIntentFactory.createCallIntent(this, number, contactId, waitForSip, payCall);

    startActivity(startCallIntent);
  }

  /**
   * Opens a chat with a single recipient, unless the number is the user's own.
   */
  void sendMessage(String name, String number) {
    String phonenumber = "";
    try {
      phonenumber = ContactFormatter.formatNumber(this, number, false);
    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
      return;
    } catch (StatusException se) {
      se.printStackTrace();
      return;
    }
    // Strips one international prefix, so "+4712345678" and "004712345678" both become
    // "4712345678". If formatting threw, no chat is started.
    if (phonenumber.startsWith("00")) {
      phonenumber = phonenumber.replaceFirst("00", "");
    }
    else if (phonenumber.startsWith("+")) {
      phonenumber = phonenumber.replaceFirst("\\+", "");
    }
    
    // The check compares numbers without a prefix. If the account number is "4712345678", a
    // contact saved as "+4712345678" gets the self-messaging toast and no chat opens.
    String userNumber = AccountInfo.getUserNumber();
    if (phonenumber.equals(userNumber)) {
      Toast.makeText(this, R.string.self_messaging_blocked, Toast.LENGTH_LONG).show();
    } else {
      ChatLauncher launcher = new ChatLauncher(this);
      MessageItem toItem = new MessageItem(launcher,name,phonenumber);
      // The recipient array has exactly one entry, built from the contact name and the number
      // without its prefix.
      launcher.startChat(new MessageItem[] {toItem},null,true,this, null);
    }
  }

  /**
   * Each inflated table holds a Callator row, a regular-call row, an invite row and two divider
   * rows. Visibility is then set from row.isCallator.
   */
  private void populateRows(ArrayList rows) {

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (int i = 0; i < rows.size(); i++) {
      final ContactRow row = (ContactRow) rows.get(i);
      // The table is inflated with no parent, so its layout params come from the addView call at
      // the end of the loop.
      View view = inflater.inflate(R.layout.contacts_detail_screen_row, null);

      TableLayout tableLayout = ((TableLayout) view.findViewById(R.id.contact_detail_row_table_layout));
      TableRow plingmRow = (TableRow) tableLayout.findViewById(R.id.contact_row_plingm);
      TableRow pstnRow = (TableRow) tableLayout.findViewById(R.id.contact_row_pstn);
      TableRow inviteRow = (TableRow) tableLayout.findViewById(R.id.contact_row_invite);
      TableRow deviderRowOne = (TableRow) tableLayout.findViewById(R.id.contact_row_devider_one);
      TableRow deviderRowTwo = (TableRow) tableLayout.findViewById(R.id.contact_row_devider_two);

      // plingmRow
      TextView plingmNumberTextView = (TextView) plingmRow.findViewById(R.id.contact_row_plingm_number);
      // The callButton and pstnCallButton fields are overwritten on every pass and end up holding
      // the last row's buttons. controlButtons keeps the buttons of every row.
      callButton = (ImageButton) plingmRow.findViewById(R.id.contact_row_plingm_call);
      imButton = (ImageButton) plingmRow.findViewById(R.id.contact_row_plingm_im);

      callButton.setOnClickListener(new PlingmCallListener(this, contactName, row.number, contactId));
      imButton.setOnClickListener(new PlingmImListener(this, contactName, row.number));

      // pstnRow
      TextView pstnNumberTextView = (TextView) pstnRow.findViewById(R.id.contact_row_pstn_number);
      pstnCallButton = (ImageButton) pstnRow.findViewById(R.id.contact_row_pstn_call);
      ImageButton pstnImButton = (ImageButton) pstnRow.findViewById(R.id.contact_row_pstn_im);

      pstnCallButton.setOnClickListener(new PstnCallListener(this, contactName, row.number));
      // pstnImButton is not added to the list, so enableControls and disableControls never change
      // it.
      controlButtons.add(callButton);
      controlButtons.add(imButton);
      controlButtons.add(pstnCallButton);
      pstnImButton.setOnClickListener(new PstnImListener(this, contactName, row.number));

      // inviteButton
      Button inviteButton = (Button) inviteRow.findViewById(R.id.contact_row_invite_to_plingm_button);
      inviteButton.setOnClickListener(new InviteListener(this, contactName, row.number));

      // Both rows show the same number, because only one of them is shown for a non-Callator
      // number.
      plingmNumberTextView.setText(row.number);
      pstnNumberTextView.setText(row.number);

      // A Callator number shows the Callator and regular call rows and hides the invite row.
      // Otherwise only the regular call row and the invite row remain. Margins are in pixels.
      if (row.isCallator) {
        //User is Callator user
        inviteRow.setVisibility(View.GONE);
        deviderRowTwo.setVisibility(View.GONE);
        
        TableLayout.LayoutParams plingmLp = (TableLayout.LayoutParams) plingmRow.getLayoutParams();
        plingmLp.bottomMargin = 5;
        
        TableLayout.LayoutParams pstnLp = (TableLayout.LayoutParams) pstnRow.getLayoutParams();
        pstnLp.topMargin = 5;
        
      } else {
        //User is NOT Callator user
        deviderRowOne.setVisibility(View.GONE);
        plingmRow.setVisibility(View.GONE);
        
        TableLayout.LayoutParams pstnLp = (TableLayout.LayoutParams) pstnRow.getLayoutParams();
        pstnLp.bottomMargin = 5;
        pstnLp.topMargin = 5;
      }
      
      // The chat button in the regular-call row is hidden in every table. INVISIBLE still keeps
      // its space in the row.
      pstnImButton.setVisibility(View.INVISIBLE);
      
      TableLayout.LayoutParams p = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // This puts a 20-pixel gap below each table. The tables are added to detailLayout in cursor
      // order.
      p.bottomMargin = 20;
      detailLayout.addView(tableLayout, p);
      

    }
  }
  
  /**
   * Affects the call and chat buttons of every populated row.
   */
  private void setButtonsEnabled(boolean enabled) {
    // The loop casts each entry to ImageButton, so only ImageButtons may be added to
    // controlButtons.
    for (int i = 0; i < controlButtons.size(); i++) {
      ((ImageButton) controlButtons.get(i)).setEnabled(enabled);
    }
  }

  /**
   * Returns true only if the formatted number is recognised by CallIntentFactory.isCallatorNumber.
   * A timeout is printed and gives false. A StatusException goes to the caller, and loadContact
   * also treats it as false.
   */
  private boolean isCallatorUser(String number) throws StatusException {
    boolean isCallatorUser = false;
    try {
      String plingmNumber = ContactFormatter.formatNumber(this, number, false);
      if (CallIntentFactory.isCallatorNumber(this, plingmNumber)) {
        isCallatorUser = true;
      }
    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
    }

    return isCallatorUser;

  }
  
  final void showTenForTenDialog(final View view, final String number) {
    // The shown flag is saved before the dialog appears, so closing it without pressing OK still
    // counts as shown. Only the OK button calls performInvite.
    settings.getAccountSettings().setTenForTenShown(true);
    
    String message = this.getResources().getString(R.string.ten_for_ten_dialog_text);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setMessage(message);
    alertDialogBuilder.setTitle(R.string.ten_for_ten_dialog_header);

    String okButtonString = this.getResources().getString(R.string.ten_for_ten_ok_button);
    alertDialogBuilder.setPositiveButton(okButtonString, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        performInvite(view, number);
      }
    });
    alertDialogBuilder.show();
  }

  /**
   * Must run after setContentView, since findViewById looks in that layout.
   */
  private void bindViews() {
    plingmHeaderImage = (ImageView) findViewById(R.id.plingm_header_image);
    detailLayout = (LinearLayout) findViewById(R.id.contact_detail_layout);
    userPicNameLayout = (RelativeLayout) findViewById(R.id.user_pic_name_layout);
    contactPhotoImage = (ImageView) findViewById(R.id.contact_photo_imageview);
    contactNameView = (TextView) findViewById(R.id.contact_name);
    userPicNameLayoutAlt = (RelativeLayout) findViewById(R.id.user_pic_name_layout);
  }

  /**
   * Disables relevant controls.
   */
  @Override
  public void disableControls() {
    // Disables the call and chat buttons collected in controlButtons.
    setButtonsEnabled(false);
  }

  /**
   * Enables relevant controls.
   */
  @Override
  public void enableControls() {
    // Re-enables the call and chat buttons collected in controlButtons.
    setButtonsEnabled(true);
  }
}
