/*
 * Collects the fields of one outgoing chat message in a ZKMessageBuilder and sends it with a
 * background AsyncTask. Static helpers turn message states and system event strings into display
 * text. Callers set the body, location, expiry or attachment through the setters, then call
 * sendMessage. The task sends through the conversation and logs an analytics event, then plays the
 * send sound on the UI thread.
 */
package com.belbelio.android.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.callator.android.R;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageBuilder;
import com.zalteria.sdk.android.ZKMessage.ZKMessageState;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.File;
import java.util.List;

public class MessageHelper {

    private ZKConversation conversation;
    /**
     * Each helper has one builder, and every setter writes into it. sendMessage passes this same
     * instance to the task, so set all fields before sending. Setters called later change the
     * builder the task uses.
     */
    private ZKMessageBuilder messageBuilder;

    /**
     * Looks up the conversation by id through the chat manager. The result is kept as returned.
     */
    public MessageHelper(long conversationId) {

        conversation = ZalteriaSdk.getChatManager().getChat(conversationId);
        messageBuilder = new ZKMessageBuilder();
    }

    public MessageHelper(ZKConversation conversation) {

        // No lookup happens here: the given conversation is used directly.
        this.conversation = conversation;
        messageBuilder = new ZKMessageBuilder();
    }

    /**
     * Returns the localized label for a state. Inactive, and any state without a case, gives "".
     * AttachmentLoading shows the uploading label.
     */
    public static String getStateLabel(ZKMessageState messageState) {

        int stateId = -1;

        switch (messageState) {
            case Sending:
                stateId = R.string.MESSAGESTATE_sending;
                break;
            case Sent:
                stateId = R.string.MESSAGESTATE_sent;
                break;
            case Delivered:
                stateId = R.string.MESSAGESTATE_delivered;
                break;
            case Read:
                stateId = R.string.MESSAGESTATE_read;
                break;
            case Unread:
                stateId = R.string.MESSAGESTATE_unread;
                break;
            case Received:
                stateId = R.string.MESSAGESTATE_received;
                break;
            case Deleting:
                stateId = R.string.MESSAGESTATE_deleting;
                break;
            case AttachmentLoading:
                stateId = R.string.MESSAGESTATE_uploading;
                break;
            case Failed:
                stateId = R.string.MESSAGESTATE_failed;
                break;
            case Downloading:
                stateId = R.string.MESSAGESTATE_downloading;
                break;
            case Inactive:
            default:
                break;
        }

        // stateId is still -1 only when no labelled case matched.
        return (stateId != -1) ? AppUtils.getAppString(stateId) : "";
    }

    /**
     * Read becomes "Displayed", and every other state uses its own toString.
     */
    public static String getStateText(ZKMessageState messageState) {

        String state = "";

        switch (messageState) {
            case Read:
                state = "Displayed";
                break;
            default:
                state = messageState.toString();
        }

        return state;
    }

    /**
     * Parses system event strings of the form PREFIX_value. "CHANGE_Team" gives the group-renamed
     * text with "Team", and JOIN and LEAVE name the person whose number follows the underscore. A
     * string without an underscore comes back trimmed, and null or empty gives an empty span. A
     * string with an underscore but another prefix also gives an empty span.
     */
    public static SpannableStringBuilder formatSystemMessage(String message) {

        String myId = ZalteriaSdk.getMessagingService().getUsername();
        SpannableStringBuilder span = new SpannableStringBuilder("");

        if (!TextUtils.isEmpty(message) && message.contains("_")) {

            if (message.startsWith("CHANGE")) {

                // Only the first underscore splits the string, so "CHANGE_a_b" keeps the whole
                // name "a_b".
                String newName = message.substring(message.indexOf("_") + 1, message.length());
                span.append(StringUtils.formatResourceWithString(R.string.COMMON_group_name_changed, newName));

            } else {

                String target = message.substring(message.indexOf("_") + 1, message.length());

                String targetValue = null;
                // The own username is compared with the raw target, without the "+" added for the
                // contact lookup.
                if (myId.equals(target)) {

                    targetValue = AppUtils.getAppString(R.string.COMMON_you);

                } else {
                    // Use the first non-empty contact label for the number
                    String numberToCheck = "+" + target;

                    // The target is stored without a plus sign, so "LEAVE_4912345" looks up
                    // "+4912345".
                    List<ContactEntry> contacts = ZalteriaSdk.getContactService().findContactsByNumber(numberToCheck);

                    if (contacts != null) {

                        for (ContactEntry contact : contacts) {

                            String label = contact.getLabel();

                            if (!TextUtils.isEmpty(label)) {

                                targetValue = label;
                                break;
                            }
                        }
                    }
                }

                // With neither "you" nor a contact label, the number itself is shown, for example
                // "+4912345".
                if (targetValue == null) {

                    targetValue = "+" + target;
                }

                // CHANGE was handled above, so only JOIN and LEAVE add text here.
                if (message.startsWith("JOIN")) {

                    span.append(StringUtils.formatResourceWithString(R.string.COMMON_joined_the_chat, targetValue));

                } else if (message.startsWith("LEAVE")) {

                    span.append(StringUtils.formatResourceWithString(R.string.COMMON_left_the_chat, targetValue));
                }
            }

        } else {

            span.append(TextUtils.isEmpty(message) ? "" : message.trim());
        }

        return span;
    }

    public void sendMessage() {

        // Each call creates a new task, because an AsyncTask instance can run only once.
        new SendMessageTask(messageBuilder, conversation).execute();
    }

    public void setLocation(double lat, double lon) {

        messageBuilder.setLat(lat);
        messageBuilder.setLon(lon);
    }

    public void setValidFor(int validFor) {

        messageBuilder.setValidFor(validFor);
    }

    public void setAttachmentType(ZKAttachmentType attachmentType) {

        messageBuilder.setAttachmentType(attachmentType);
    }

    public void setBody(String body) {

        messageBuilder.setBody(body);
    }

    public void attachFile(String fileUri, ZKAttachmentType attachmentType) {

        // fileUri is a file system path, not a URI string, and Uri.fromFile turns it into a file:
        // URI.
        Uri uri = Uri.fromFile(new File(fileUri));
        messageBuilder.setAttachmentUri(uri);
        setAttachmentType(attachmentType);
    }

    public void setAttachmentPreview(byte[] thumbnail) {

        messageBuilder.setAttachmentPreview(thumbnail);
    }

    /**
     * Returns false without touching the builder when FileUtils gives no path for the contact.
     * Otherwise it attaches the file as a CONTACT attachment.
     */
    public boolean attachContact(String contactId) {

        String path = FileUtils.getContactFilePath(contactId);

        if (TextUtils.isEmpty(path)) {

            return false;
        }

        attachFile(path, ZKAttachmentType.CONTACT);

        return true;
    }

    private class SendMessageTask extends AsyncTask<Void, Void, Void> {

        private ZKConversation conversation;
        private ZKMessageBuilder builder;

        SendMessageTask(ZKMessageBuilder builder, ZKConversation conversation) {

            this.conversation = conversation;
            this.builder = builder;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Runs off the UI thread. logAttachmentSent is reached only when sendMessage
                // returns normally, for plain text messages as well. A FileTransferException skips
                // the log and the task ends normally.
                conversation.sendMessage(builder);
                AppEvents.logAttachmentSent();
            } catch (FileTransferException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            // Runs on the UI thread after doInBackground, so the sound plays whether or not the
            // send threw.
            RingtonePlayer.getInstance().playSendSound();
        }
    }
}
