/*
 * Collects the static helpers that the app's screens call directly: density and unit conversion,
 * reading and writing the platform contacts provider, decoding and saving bitmaps, starting chats
 * and calls through the messaging SDK, managing chat groups, and refreshing the calling credit.
 * Every chat entry point follows the same path. A participant is built, the chat manager returns
 * an id, showChatErrorIfAny turns a negative id into a dialog, and only after that is a message
 * sent or ConversationActivity opened. Most helpers reach resources and the content resolver
 * through the VocaApplication singleton, so they need no Context but do rely on that application
 * instance existing. Mutable state lives in the static verifyState cache, the AppSettings
 * singleton and static fields of HomeScreenFragment.
 */
package com.belbelio.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.HomeScreenFragment;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.SdkManager;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.calllog.Reading;
import com.zalteria.sdk.android.internal.innerapi.ChatRecord;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {


    /**
     * Scales by densityDpi over the 160 dpi baseline. On a 480 dpi screen, 10 dp becomes 10 × 3 =
     * 30 px. The result stays a float and is not rounded.
     */
    public static float dpToPx(float dp) {
        DisplayMetrics displayMetrics = getAppResources().getDisplayMetrics();
        return dp * (displayMetrics.densityDpi / 160f);
    }

    /**
     * Returns a contact icon resource based on the call type
     *
     * @param callType the call type for which you need the contact resource id
     * @return returns a resource id
     */
    public static int getContactIconResId(ZKTelephony.CallType callType) {
        // A null call type is treated as MOBILE. Every type other than LANDLINE, not only MOBILE,
        // falls to the default branch and gets the mobile icon.
        int resId;
        if (callType == null)
            callType = ZKTelephony.CallType.MOBILE;

        switch (callType) {
            case LANDLINE:
                resId = R.drawable.ic_contact_icon_landline;
                break;
            default:
                resId = R.drawable.ic_contact_icon_mobile;
        }
        return resId;
    }

    /**
     * Wraps a single participant in a list and asks the SDK chat manager to create a chat. The
     * display name goes into the nickname and the number into the participant's name field. The
     * returned long is either the chat id or a negative error marker, which callers hand to
     * showChatErrorIfAny.
     */
    private static long createRemoteContact(long contactId, String name, String number) {
        Participant participant = new Participant();
        participant.setId(contactId);
        participant.setNickname(name);
        participant.setName(number);
        ArrayList<Participant> list = new ArrayList<Participant>();
        list.add(participant);
        return SdkManager.getChatManager().createChat(list);
    }

    /**
     * name falls back to number. An empty number skips contact creation entirely.
     * Returns -1 both for that case and when the created id is an error code, after its dialog has
     * been shown.
     */
    public static long startConversation(Activity context, long contactId, String name, String number, String message, boolean openChat) {

        if (TextUtils.isEmpty(name))
            name = number;
        if (!TextUtils.isEmpty(number)) {
            // From here contactId no longer holds the caller's id; it holds the chat id or
            // negative marker returned by the chat manager, and that value is what later steps and
            // the return use.
            contactId = createRemoteContact(contactId, name, number);

            if (!showChatErrorIfAny(contactId, context)) {
                // The message is sent only after chat creation passed the error check, so it is
                // never sent to a negative marker id, and each send is also logged through
                // AppEvents.
                if (!TextUtils.isEmpty(message)) {
                    MessageHelper messageHelper = new MessageHelper(contactId);
                    messageHelper.setBody(message);
                    messageHelper.sendMessage();
                    AppEvents.logMessageSent();
                }
                if (openChat) {
                    Intent chatIntent = new Intent(context, ConversationActivity.class);
                    chatIntent.putExtras(ConversationFragment.getBundle(contactId, true));
                    context.startActivity(chatIntent);
                }
            } else {
                contactId = -1;
            }
        } else {
            contactId = -1;
        }
        return contactId;
    }


    /**
     * Resources come from the application singleton rather than an Activity, so helpers can run
     * without a Context but always see the application's configuration.
     */
    public static Resources getAppResources() {
        return VocaApplication.getInstance().getResources();
    }

    /**
     * Decodes in two passes over the same URI. The first reads only the bounds and the second
     * decodes pixels with a power-of-two sample size, so images with a side above 1024 px never
     * load at full size. The stream is reopened because the bounds pass consumes it. A missing
     * file or read error gives null.
     */
    public static Bitmap loadScaledBitmap(Context context, String filePath) {
        Bitmap bitmap = null;
        Uri uri = fileToUri(filePath);
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, boundsOptions);
            is.close();

            final int REQUIRED_SIZE = 1024;
            double scaleRatio = 0.0;
            int scale = 1;
            if ((boundsOptions.outHeight > REQUIRED_SIZE) || (boundsOptions.outWidth > REQUIRED_SIZE)) {
                // Example: a 4000×3000 image gives ratio 1024/4000 = 0.256, and
                // log(0.256)/log(0.5) ≈ 1.97 rounds to 2, so scale is 4 and about 1000×750 is
                // decoded. A 1500 px side gives ratio ≈ 0.68, exponent ≈ 0.55 → 1, scale 2,
                // decoding 750 px. Rounding means the result can land slightly above or below
                // 1024.
                scaleRatio = REQUIRED_SIZE
                        / (double) Math
                        .max(boundsOptions.outHeight, boundsOptions.outWidth);
                scale = (int) Math.pow(
                        2.0,
                        (int) Math.round(Math.log(scaleRatio)
                                / Math.log(0.5)));
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = scale;

            is = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            return bitmap;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Tries the full photo stream from the SDK contact service first, and falls back to the
     * storage API thumbnail only when decoding yields null. A null entry returns null without any
     * lookup.
     */
    public static Bitmap loadContactPhoto(ContactEntry cEntry) {
        Bitmap contactPhoto = null;
        if (cEntry != null && cEntry != null) {
            InputStream photoStream = SdkManager.getContactService().openPhotoStream(cEntry);
            contactPhoto = BitmapFactory.decodeStream(photoStream);
            // The stream is closed after decoding whether or not decoding succeeded. A failing
            // close is ignored so it cannot hide a decoded photo.
            if (photoStream != null) {
                try {
                    photoStream.close();
                } catch (IOException e) {
                }
            }
            if (contactPhoto == null) {
                contactPhoto = InnerApiProvider.getStorageApi().loadThumbnail(cEntry, 75);
            }
        }


        return contactPhoto;
    }

    public static Uri fileToUri(String filePath) {
        return Uri.fromFile(new File(filePath));
    }

    public static String getAppString(int resourceId) {
        return getAppResources().getString(resourceId);
    }

    /**
     * Reads the first structured-name row of the contact through queryContactNameCursor and takes
     * its given-name column. It returns null when there is no row or when anything throws. The
     * cursor is closed in finally on every path.
     */
    public static String getGivenName(long contactId) {
        Cursor nameCursor = queryContactNameCursor(contactId);
        String givenName = null;
        try {
            if (nameCursor != null) {
                if (nameCursor.getCount() > 0) {
                    nameCursor.moveToFirst();
                    int firstNameIdx = nameCursor.getColumnIndex(StructuredName.GIVEN_NAME);
                    givenName = nameCursor.getString(firstNameIdx);
                }
            }
        } catch (Exception e) {
            givenName = null;
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }
        return givenName;
    }


    /**
     * Looks up the external MediaStore thumbnail row for an image id and returns its DATA path, or
     * "" when the query gives no row or null. closeQuietly runs in finally after the return value
     * has already been read.
     */
    public static String getImageThumbnailPath(Context ctx, long imageId) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[]{"" + imageId};
            String thumbSelection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
            cursor = ctx.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, thumbSelection, selectionArgs, null);
            return cursor != null && cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA)) : "";
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into the app-private files directory, replacing any
     * file of the same name. Exceptions are only printed, and the path built from getFilesDir is
     * returned either way, so the file at that path may not exist.
     */
    public static String saveBitmap(Context context, Bitmap bitmapImage, String imageFileName) {
        try {
            FileOutputStream fos = context.openFileOutput(imageFileName, Context.MODE_PRIVATE);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return context.getApplicationContext().getFilesDir() + File.separator + imageFileName;
    }

    /**
     * Uses the same quality-90 JPEG write, but into the private directory that getDir opens or
     * creates under pathString. The absolute path is returned even when the write threw.
     */
    public static String saveBitmapToDir(Context context, Bitmap bitmapImage, String pathString, String imageFileName) {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir(pathString, Context.MODE_PRIVATE);
        File imageFile = new File(directory, imageFileName);

        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imageFile.getAbsolutePath();
    }

    /**
     * The conversation's display name wins when present. Otherwise participants are sorted
     * by name and joined with "," and no space, using the given name or else the family name. A
     * null conversation gives "".
     */
    public static String getContactNames(ZKConversation conversation) {
        String nameString = "";
        if (conversation != null) {
            nameString = conversation.getDisplayName();
            if (TextUtils.isEmpty(nameString)) {
                // getDisplayName may return null. Resetting to "" keeps the later concatenation
                // from beginning with the text "null".
                nameString = "";
                List<Participant> participants = conversation.getParticipants();
                if (participants != null && participants.size() > 0) {
                    ContactSorter contactSorter = new ContactSorter();
                    contactSorter.sortByName(participants);
                    for (int i = 0; i < participants.size(); i++) {
                        Participant participant = participants.get(i);
                        if (participant != null) {
                            // A comma goes before every participant after index 0, so three names
                            // A, B, C give "A,B,C" with no spaces.
                            if (i != 0) {
                                nameString = nameString + ",";
                            }
                            if (!TextUtils.isEmpty(participant.getNickname())) {
                                nameString = nameString + participant.getNickname();
                            } else {
                                nameString = nameString + participant.getName();
                            }
                        }
                    }
                }
            }
        }
        return nameString;
    }

    /**
     * Returns the group name to display based on the type of group
     *
     * @param chatRecord ChatRecord for which the display name is needed
     * @return the display name
     */
    public static String getGroupDisplayName(ChatRecord chatRecord) {
        String displayName;
        // The group whose id equals AppSettings.homeScreenGroupId is shown with the home screen title. Two
        // reserved internal names map to localized titles, compared ignoring case. Any other group
        // shows its stored name.
        if (AppSettings.getInstance().homeScreenGroupId == chatRecord.getId()) {
            displayName = getAppString(R.string.DEFAULT_CONTACT_LIST_homescreen);
        } else if ("COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE".equalsIgnoreCase(chatRecord.getName())) {
            displayName = getAppString(R.string.DEFAULT_CONTACT_LIST_coworker);
        } else if ("COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE".equalsIgnoreCase(chatRecord.getName())) {
            displayName = getAppString(R.string.DEFAULT_CONTACT_LIST_family);
        } else {
            displayName = chatRecord.getName();
        }
        return displayName;
    }

    /**
     * Summarises the matches for a number. One match gives its label, and more give the first
     * label plus a count of the rest. For example, three matches give "<first label> and 2
     * others". No match or a null list gives null.
     */
    public static String getContactDisplayName(String phoneNumberToCheckFor, Context context) {
        List<ContactEntry> entries = SdkManager.getContactService().findContacts(phoneNumberToCheckFor);
        String     finalString = null;
        if (entries != null && entries.size() > 0) {
            if (entries.size() == 1) {
              finalString  = entries.get(0).getLabel();
            } else {
                finalString  = entries.get(0).getLabel() + " and " + (entries.size() - 1) + " others";
            }
        }
        return finalString;
    }

    /**
     * Only formats and stores values in HomeScreenFragment's static fields; nothing is redrawn
     * here, so the fragment must read them later. For example, 1.5 with "usd" gives "1.50 USD",
     * though the decimal mark follows the default locale. Balances of 2 or less, including exactly
     * 2, pick the low-credit message. currencyCode must not be null.
     */
    public static void updateCreditDisplay(float balance, String currencyCode) {
        String formattedFinalValue = String.format("%.2f %s", balance, currencyCode.toUpperCase());
        String msg = balance <= 2 ? getAppString(R.string.CONTACTS_low_credit_msg) : getAppString(R.string.DASHBOARD_available_points_in_calling_balance);
        HomeScreenFragment.message = msg;
        HomeScreenFragment.finalValue = formattedFinalValue;
    }

    /**
     * Tries the market: scheme first. If no app handles it, the ActivityNotFoundException leads to
     * the store web page for the same package name. A null activity does nothing.
     */
    public static void openAppStore(Activity activity) {
        if (null != activity) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        }
    }

    public static void showMessageDialog(Activity activity, int resourceId, DialogHelper.AlertFlags flags) {
        showMessageDialog(activity, getAppString(resourceId), flags);
    }

    public static void openChat(Activity ctx, long contactId, String name, String number) {
        // Runs the shared conversation path with no message text.
        openConversation(ctx, contactId, name, number, null);
    }

    public static void openConversation(Activity ctx, long contactId, String name, String number, String message) {
        // Runs the shared chat path with openChat false and then opens the conversation itself
        // with the one-argument bundle. A -1 result, caused by an empty number or an error dialog
        // already shown, opens nothing.
        contactId = startConversation(ctx, contactId, name, number, message, false);
        if (contactId != -1) {
            Intent chatIntent = new Intent(ctx, ConversationActivity.class);
            chatIntent.putExtras(ConversationFragment.getBundle(contactId));
            ctx.startActivity(chatIntent);
        }
    }

    public static void showMessageDialog(Activity context, String text, DialogHelper.AlertFlags flags) {
        DialogHelper.Popup.create(context, text, flags).show();
    }

    /**
     * Checks in a fixed order: network first, then voice permissions, then the launch. When
     * permissions are missing they are requested with request code 502 and the call is not
     * started, so the caller has to start it again from its permission result.
     */
    public static void startCall(Activity activity, String telUrl, String name, boolean isDTMF) {
        if (!NetworkUtils.isNetworkAvailable()) {
            showMessageDialog(activity, R.string.WARNING_no_internet_connection, DialogHelper.AlertFlags.DEFAULT);
        } else {
            List<String> missingPermissions = PermissionUtils.getMissingVoicePermissions(activity);
            if (!missingPermissions.isEmpty()) {
                String[] permissionsArray = new String[missingPermissions.size()];
                ActivityCompat.requestPermissions(activity, missingPermissions.toArray(permissionsArray), 502);
            } else {
                Intent intent = new Intent(activity, CallInScreenActivity.class);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Spaces are stripped from the dial string, so "12 34 56" becomes "123456". A null
                // telUrl is passed through unchanged.
                intent.putExtras(InCallFragment.getOutGoingCallBundle(telUrl != null ? telUrl.replaceAll(" ", "") : telUrl, name, isDTMF));
                activity.startActivityForResult(intent, 104);
            }
        }

    }

    /**
     * Deletes, in one batch, every raw contact whose CONTACT_ID column equals the given value, so
     * the argument is compared with the aggregate contact id. Remote and operation failures are
     * printed and swallowed, and the caller gets no result.
     */
    public static void deleteRawContacts(ContentResolver contactHelper, long rawContactId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] whereParams = new String[]{String.valueOf(rawContactId)};
        operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(where, whereParams)
                .build());
        try {
            contactHelper.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the view's window token to close the soft keyboard. A null context or view makes this a
     * no-op.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Exceptions thrown while closing are ignored, so a close failure in a finally block cannot
     * replace the result a caller is already returning.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Moves the view from 300 px above its place down to its place over 1000 ms. Z adjustment 1 is
     * Animation.ZORDER_TOP, so it draws above other content while moving. Fill-after keeps the
     * final position once the animation ends.
     */
    public static void slideInFromTop(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, -300, 0);
        animate.setZAdjustment(1);
        animate.setDuration(1000);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists only from API 16, so older devices take the deprecated
        // setBackgroundDrawable. @TargetApi keeps lint from flagging the newer call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static void sendEmail(String[] recipients, String subject, String body, Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The message/rfc822 type narrows the chooser to apps that handle email. The chooser title
        // is fixed English text, not a resource.
        emailIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    /**
     * Negative ids returned by the chat manager are error markers, not contacts. Error code 106
     * gets its own text and any other code gets a generic one. Returns true only when a dialog was
     * shown.
     */
    public static boolean showChatErrorIfAny(long conversationId, Activity context) {

        boolean error;
        if (conversationId < 0) {
            int errorCode = SdkManager.getChatManager().getChatErrorCode(conversationId);

            String errorMsg;
            if (errorCode == ErrorCodes.EB_DISALLOWED_SELF_OPERATION)
                errorMsg = "You cannot create a chat with yourself.";
            else
                errorMsg = "Unknown error";

            // The dialog cannot be cancelled by back or an outside tap. The OK button has a null
            // listener, so it only dismisses. The title is the app name resource.
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(context.getResources().getString(R.string.APP_name))
                    .setMessage(errorMsg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            error = true;
        } else {
            error = false;
        }
        return error;
    }

    /**
     * Rows are matched on Data.CONTACT_ID using rawContactId. Phone rows are updated by their
     * Data._ID, which each Contact holds as its update time, so numbers without an existing row are
     * not added and the phone type is left as it is. contacts must not be null. The result is
     * always true.
     */
    public static boolean updateContact(ContentResolver resolver, long rawContactId, String givenName, String familyName, ArrayList<Contact> contacts, byte[] thumImg, boolean reset) {
        boolean ok = true;

        /* Update contact name.*/
        String[] whereArgs = {String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE};
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
        // This update changes only existing structured-name rows for that id. When no such row
        // exists nothing is inserted, and the update count is ignored.
        resolver.update(ContactsContract.Data.CONTENT_URI, values,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ", whereArgs);

        for (Contact contact : contacts) {
            // Each phone update requires all three conditions to match. A Contact whose id matches
            // no phone row changes nothing, silently.
            String[] whereArgs2 = {String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(contact.getUpdateTime())};
            ContentValues values2 = new ContentValues();
            values2.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getNumber());
            resolver.update(ContactsContract.Data.CONTENT_URI, values2,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data._ID + " = ? ", whereArgs2);
        }

        /* Update thumbnail photo. */
        if (thumImg != null) {
            long rawId = -1;
            String[] whereArgs3 = {String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
            ContentValues values00 = new ContentValues();
            // With reset, existing photo rows are overwritten and none is added if absent. Without
            // reset, the first raw contact of that contact is looked up and a new photo row is
            // inserted for it. If the query finds no raw contact, rawId stays -1 and no photo is
            // written.
            if (reset) {
                values00.put(ContactsContract.CommonDataKinds.Photo.PHOTO, thumImg);
                resolver.update(ContactsContract.Data.CONTENT_URI, values00,
                        ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ", whereArgs3);
            } else {

                Cursor cursor = null;
                try {
                    cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[]{ContactsContract.RawContacts._ID},
                            ContactsContract.RawContacts.CONTACT_ID + "=?",
                            new String[]{String.valueOf(rawContactId)}, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            rawId = cursor.getLong(0);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (rawId != -1) {
                    values00.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                    values00.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    values00.put(ContactsContract.CommonDataKinds.Photo.PHOTO, thumImg);
                    resolver.insert(ContactsContract.Data.CONTENT_URI, values00);
                }
            }
        }
        return ok;
    }

    /**
     * An empty raw contact is created first, because its id is
     * needed for the name, mobile number and optional photo rows. Returns true once the raw
     * contact exists, without checking the later inserts. A null resolver gives false.
     */
    public static boolean insertContact(ContentResolver resolver, String givenName, String familyName, String number, byte[] thumImg) {
        boolean ok = false;
        if (resolver != null) {
            ContentValues values = new ContentValues();
            // An empty ContentValues creates a raw contact with no data. parseId then takes the
            // trailing numeric id from the returned URI so the following data rows can point at
            // it.
            Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            if (rawContactUri != null) {
                long rawContactId = ContentUris.parseId(rawContactUri);

                /* Insert contact name.*/
                ContentValues values1 = new ContentValues();
                values1.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values1.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                values1.put(StructuredName.GIVEN_NAME, givenName);
                values1.put(StructuredName.FAMILY_NAME, familyName);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values1);

                /* Insert contact number.*/
                ContentValues values2 = new ContentValues();
                values2.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values2.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values2.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                // The number is always stored with TYPE_MOBILE, whatever kind of number was
                // passed.
                values2.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values2);

                /* Insert thumbnail photo.*/
                if (thumImg != null) {
                    ContentValues values00 = new ContentValues();
                    values00.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values00.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    values00.put(ContactsContract.CommonDataKinds.Photo.PHOTO, thumImg);
                    resolver.insert(ContactsContract.Data.CONTENT_URI, values00);
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Scans the accounts AccountManager exposes and stops at the first whose name matches
     * Patterns.EMAIL_ADDRESS. No accounts or no match gives false.
     */
    public static boolean hasEmailAccount(Context context) {
        boolean ok = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                ok = true;
                break;
            }
        }
        return ok;
    }

    /**
     * This method converts screen pixels into DPs unit .
     *
     * @return The DP value of screen width.
     */
    public static float getScreenWidthDp() {
        // Divides width pixels by density. For example, 1080 px at density 3.0 gives 360 dp.
        DisplayMetrics metrics = AppUtils.getAppResources().getDisplayMetrics();
        float fpixels = metrics.widthPixels;
        float density = AppUtils.getAppResources().getDisplayMetrics().density;
        return fpixels / density;
    }

    /**
     * Uses scaledDensity, which includes the user's font-size setting. For example, 14 sp at
     * scaledDensity 3.0 gives 42 px.
     */
    public static float spToPx(float scaledFont) {
        DisplayMetrics metrics = AppUtils.getAppResources().getDisplayMetrics();
        return scaledFont * metrics.scaledDensity;
    }

    /**
     * Lower-cases the name, so "US" looks up "us", then resolves it as a drawable in the package
     * that owns the unknown drawable. getIdentifier returns 0 for a missing name, and that is
     * replaced by the unknown drawable. Empty names and swallowed exceptions also end with the
     * unknown drawable.
     */
    public static int getDrawableIdByName(String drawableName) {
        int imageResourceId = R.drawable.unknown;
        try {
            if (!TextUtils.isEmpty(drawableName)) {
                String drawName = drawableName.toLowerCase();
                if (drawName.equals("do")) { // "do" is reserved word, so we add a _flag.
                    drawName = "do_flag";
                    imageResourceId = AppUtils.getAppResources().getIdentifier(drawName, "drawable", AppUtils.getAppResources().getResourcePackageName(R.drawable.unknown));
                } else {
                    imageResourceId = AppUtils.getAppResources().getIdentifier(drawName, "drawable", AppUtils.getAppResources().getResourcePackageName(R.drawable.unknown));
                }
            }
        } catch (SecurityException se) {
        } catch (Exception e) {
        }

        if (imageResourceId == 0) {
            imageResourceId = R.drawable.unknown; // Set the unknown flag
        }

        return imageResourceId;
    }

    public static String getFamilyName(long contactId) {
        Cursor nameCursor = queryContactNameCursor(contactId);
        String familyName = null;
        try {
            if (nameCursor != null) {
                if (nameCursor.getCount() > 0) {
                    nameCursor.moveToFirst();
                    int lastNameIdx = nameCursor.getColumnIndex(StructuredName.FAMILY_NAME);
                    familyName = nameCursor.getString(lastNameIdx);
                }
            }
        } catch (Exception e) {
            familyName = null;
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }
        return familyName;
    }


    /**
     * Video counterpart of getImageThumbnailPath. It returns the DATA path of the first thumbnail
     * row for the video id, or "" when none is found.
     */
    public static String getVideoThumbnailPath(Context ctx, long videoId) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[]{"" + videoId};
            String thumbSelection = MediaStore.Video.Thumbnails.VIDEO_ID + " = ?";
            cursor = ctx.getContentResolver().query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, thumbSelection, selectionArgs, null);

            return cursor != null && cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)) : "";

        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Follows the same creation path as startConversation without a message. familyName is passed
     * where createRemoteContact takes the number, and givenName falls back to it. An empty
     * familyName does nothing. On success the three-argument bundle is used.
     */
    public static void openChatWithFlags(Activity ctx, long contactId, String givenName, String familyName) {
        if (TextUtils.isEmpty(givenName)) {
            givenName = familyName;
        }
        if (!TextUtils.isEmpty(familyName)) {
            contactId = createRemoteContact(contactId, givenName, familyName);
            if (!showChatErrorIfAny(contactId, ctx)) {
                Intent chatIntent = new Intent(ctx, ConversationActivity.class);
                chatIntent.putExtras(ConversationFragment.getBundle(contactId, true, true));
                ctx.startActivity(chatIntent);
            }
        }
    }

    /**
     * Walks the tree depth-first, clearing each background drawable's callback so it no longer
     * refers to the view. Children are unbound before removeAllViews because once removed they can
     * no longer be reached through getChildAt.
     */
    public static void unbindView(View view) {
        Drawable d = view.getBackground();
        if (d != null) {
            d.setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindView(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Pixel width from the application's current display metrics, so it changes with orientation.
     */
    public static int getScreenWidthPx() {
        DisplayMetrics metrics = AppUtils.getAppResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Queries the data directory of the aggregate contact, built from Contacts.CONTENT_URI plus
     * the id, filtered to structured-name rows. The caller owns the cursor, which may be null, and
     * must close it.
     */
    private static Cursor queryContactNameCursor(long contactId) {
        String where = Data.MIMETYPE + "=?";
        String[] params = new String[]{StructuredName.CONTENT_ITEM_TYPE};
        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI,
                contactId), Contacts.Data.CONTENT_DIRECTORY);
        return VocaApplication.getInstance().getContentResolver().query(uri, null, where, params, null);
    }

    /**
     * Compares stored group names case-insensitively and creates the group only when none matches.
     * These are raw stored names, unlike createUniqueGroup, which compares display names.
     */
    public static void ensureGroup(String groupName) {
        boolean ok = false;
        ArrayList<ChatRecord> records = InnerApiProvider.getStorageApi().getAllGroups();
        for (int i = 0; i < records.size(); i++) {
            String name = records.get(i).getName();
            if (groupName.equalsIgnoreCase(name)) {
                ok = true;
                break;
            }
        }
        if (!ok) {
            InnerApiProvider.getStorageApi().createGroup(groupName);
        }
    }

    /**
     * grpId is overwritten on each pass, so a match breaks out with that group's id. Without a
     * match it is replaced by the id of the newly created group.
     */
    public static long getHomeScreenGroupId() {
        boolean ok = false;
        long grpId = -1;
        ArrayList<ChatRecord> records = InnerApiProvider.getStorageApi().getAllGroups();
        for (int i = 0; i < records.size(); i++) {
            String name = records.get(i).getName();
            grpId = records.get(i).getId();
            if ("COM.VOCA.ANDROID.HOME_SCREEN_GROUP_PRIVATE".equalsIgnoreCase(name)) {
                ok = true;
                break;
            }
        }
        if (!ok) {
            grpId = InnerApiProvider.getStorageApi().createGroup("COM.VOCA.ANDROID.HOME_SCREEN_GROUP_PRIVATE");
        }
        return grpId;
    }

    /**
     * @param phoneNumberToCheckFor phone number for which the corresponding contact is to be retrieved
     * @return contact entry corresponding to the phone number
     */
    public static ContactEntry findFirstContact(String phoneNumberToCheckFor) {
        ContactEntry cEntry = null;
        // A null or empty number returns null without querying the contact service. Otherwise the
        // first match is returned.
        if (!TextUtils.isEmpty(phoneNumberToCheckFor)) {
            List<ContactEntry> entries = SdkManager.getContactService().findContacts(phoneNumberToCheckFor);
            if (entries != null && entries.size() > 0) {
                cEntry = entries.get(0);
            }
        }
        return cEntry;
    }

    public static int defaultIndex =-1;

    /**
     * Creates a group with the given name, appending a number suffix when a group
     * with that display name already exists.
     */
    public static long createUniqueGroup(String groupName) {

        // Collects numeric suffixes from groups whose display name is groupName followed by
        // digits, and records 0 for an exact match. A number is appended only when an exact match
        // exists. For example, "Team", "Team 2" and "Team3" give [0,2,3] and create "Team 4". If
        // only "Team 2" exists, 0 is absent and plain "Team" is created.
        ArrayList<ChatRecord> records = InnerApiProvider.getStorageApi().getAllGroups();
        ArrayList<Integer> nameNumberSuffixList = new ArrayList<>();
        for (int i = 0; records != null && i < records.size(); i++) {
            String name = getGroupDisplayName(records.get(i));
            if (name.equalsIgnoreCase(groupName))
                nameNumberSuffixList.add(0);
            else {
                int suffix = 0;
                String numberSuffix = "";
                // Walks back over trailing digits, but the length - k > 0 condition never takes
                // the first character. For example, an all-digit name "123" gets base "1" and
                // suffix "23".
                for (int k = 1; name.length() - k > 0 && Character.isDigit(name.charAt(name.length() - k)); k++) {
                    suffix += 1;
                    numberSuffix = name.charAt(name.length() - k) + numberSuffix;
                }
                String baseName = name.substring(0, name.length() - suffix);
                // Trimming lets both "Team 2" and "Team2" count as suffixed forms of "Team".
                baseName = baseName.trim();
                if (groupName.equalsIgnoreCase(baseName) && !"".equalsIgnoreCase(numberSuffix) && baseName.length() == groupName.length())
                    nameNumberSuffixList.add(Integer.parseInt(numberSuffix));
                else
                    continue;
            }
        }
        Collections.sort(nameNumberSuffixList);
        // The list is sorted, so its last element is the highest suffix seen, and the new name
        // takes that value plus one.
        if (nameNumberSuffixList.size() != 0 && nameNumberSuffixList.contains(0))
            groupName = groupName + " " + (nameNumberSuffixList.get(nameNumberSuffixList.size() - 1) + 1);
        return InnerApiProvider.getStorageApi().createGroup(groupName);
    }

    /**
     * Caches the verification result: -1 means not yet checked, 1 means the resource name matched,
     * and 0 means it did not. The check is computed on the first call and reused afterwards.
     */
    public static int verifyState =-1;
    public static boolean isAppVerified() {
        if(verifyState == -1){
            if("VOCA".equalsIgnoreCase(AppUtils.getAppString(R.string.app_verify_name))){
                verifyState = 1;
            }else{
                verifyState = 0;
            }
        }
        return verifyState == 1 ? true:false;
    }

    public static synchronized void refreshCreditBalance() {

        // Returns before touching settings when the messaging service is logged out.
        if (SdkManager.getMessagingService().isLoggedOut())
            return;

        // Clears the cached credit in AppSettings and broadcasts the update action locally, so
        // listeners show the cleared state before the asynchronous request answers.
        AppSettings.getInstance().enabled = false;
        String currency = CurrencyUtils.getCurrencyCode(AppUtils.getCurrencyCode());
        AppSettings.getInstance().scale = 0.0f;
        AppSettings.getInstance().source = currency;
        AppSettings.getInstance().timestamp = null;
        AppSettings.getInstance().enabled = false;

        Intent intent = new Intent("com.belbelio.update_credit_info");
        LocalBroadcastManager.getInstance(VocaApplication.getInstance()).sendBroadcast(intent);

        // The callback runs later, outside this synchronized method. On status 0 it stores the
        // reading's value, unit and date and broadcasts again. Any other status only sets enabled
        // to true and sends no broadcast.
        InnerApiProvider.getChatApi().getChatDetails(currency, new MessagingService.ItemCallback() {
            @Override
            public void onResult(int status, Reading reading) {
                if (status == 0) {
                    AppSettings.getInstance().scale = reading.getValue();
                    AppSettings.getInstance().source = reading.getUnit();
                    AppSettings.getInstance().timestamp = reading.getDate();
                    AppSettings.getInstance().enabled = false;

                    Intent intent = new Intent("com.belbelio.update_credit_info");
                    LocalBroadcastManager.getInstance(VocaApplication.getInstance()).sendBroadcast(intent);
                } else {
                    AppSettings.getInstance().enabled = true;
                }
            }
        });
    }

    /**
     * Accepts an optional leading plus followed by 3 to 15 ASCII digits and nothing else. For
     * example, "+12345" passes, while "12", "123-456" and null fail. The case-insensitive flag has
     * no effect on digits.
     */
    public static boolean isValidPhoneNumber(String phoneNumber)
    {
        boolean isValid = false;
        if (phoneNumber == null)
            return isValid;

        String expression = "^[+]{0,1}[0-9]{3,15}$";
        CharSequence inputStr = phoneNumber;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    public static String getCurrencyCode() {
        // Always returns "USD". refreshCreditBalance passes it through
        // CurrencyUtils.getCurrencyCode before requesting details.
        return "USD";
    }

    public static boolean isManufacturer(String manufacturerName) {
        // Runs a case-sensitive substring test on Build.MANUFACTURER, so a lowercase argument does
        // not match a capitalised manufacturer string.
        String deviceManufacturerString = Build.MANUFACTURER;
        if (deviceManufacturerString != null && deviceManufacturerString.contains(manufacturerName)) {
            return true;
        }
        return false;
    }

    public static String getAppName() {
        return getAppString(R.string.APP_name);
    }
}
