/*
 * Holds the state for sending one batch of picked files into a single conversation, created first
 * when createConversation is set. Image items are stored in pendingItems under their list index,
 * passed to compressFile with that index as request id, and sent from the compress callbacks. A
 * counter of finished items is compared with the number pending, and when they match the listener
 * is told of success two seconds later on the UI thread. Video items bypass this bookkeeping
 * entirely.
 */
package com.belbelio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.belbelio.android.calls.ContactDetail;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.ChatManager.CompressListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends picked files as messages. With isVideo, each item goes out at once as a video.
 * Otherwise each is compressed by the chat manager, then sent as an image with a thumbnail
 * preview.
 */
public class AttachmentSender implements CompressListener {
    public interface SendSuccessListener {
        void onSendSuccess();
    }

    /**
     * Message time-to-live passed unchanged to every MessageHelper; -1 is only the field default
     * before the constructor sets it.
     */
    private int validFor = -1;
    private boolean isVideo = false;
    private boolean createConversation = false;
    
    /**
     * Keys are positions in the list given to sendAttachments and double as compress request ids,
     * so each callback finds its item by id.
     */
    private SparseArray<ContactDetail> pendingItems = new SparseArray<>();
    /**
     * Counts image items that ended, whether sent or skipped, and is compared with
     * pendingItems.size() in onItemFinished.
     */
    private int completedCount = 0;
    
    private SendSuccessListener listener;
    private Activity activity;
    private ArrayList<Participant> recipients;
    
    private long conversationId;
    
    public AttachmentSender(Activity activity, long conversationId, 
            boolean isVideo, int validFor, boolean createConversation,
            ArrayList<Participant> recipients,
            SendSuccessListener listener) {
        this.conversationId = conversationId;
        this.isVideo = isVideo;
        this.validFor = validFor;
        this.createConversation = createConversation;
        this.recipients = recipients;
        this.activity = activity;
        this.listener = listener;
    }
    
    /**
     * Has to be reached once per image item on every path, or the counts never match and the
     * success callback never fires. Example: three items, two sent and one dropped for lack of a
     * thumbnail, still reach 3 == 3.
     */
    private void onItemFinished() {
        completedCount++;
        if (pendingItems.size() == completedCount) {
            notifySuccessDelayed();
        }
    }
    
    /**
     * Passes the item's stored path as actualImage, so EXIF is read from the picked original even
     * when file is the compressed output.
     */
    private void processItem(int index, String file, String message) {
        compressAndSend(index, file, pendingItems.get(index).path, message);
    }
    
    /**
     * The index is not used here. A null path still
     * counts the item as finished, so completion is not stalled.
     */
    private void compressAndSend(int index, String fileToSend, String actualImage, String messageBody) {                
        if (actualImage == null || fileToSend == null) {
            onItemFinished();
            return;
        }
       
        // Exif is read from the item's path. A read failure leaves exif null and falls back
        // to decoding fileToSend.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(actualImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        byte[] thumbnail = null;
        if (exif != null && exif.hasThumbnail()) {
            thumbnail = exif.getThumbnail();
        } else {
            thumbnail = createThumbnailFromFile(fileToSend);
        }        
        // Thumbnails above 30720 bytes (96*32*10) are re-encoded at JPEG quality 5; if that decode
        // fails the result is null and the item is skipped below.
        thumbnail = compressIfLarge(thumbnail);
        if (thumbnail == null) { //make sure we have thumbnail
            onItemFinished();
            return;
        }
        
        // Each image goes out as its own message in conversationId, which sendAttachments may just
        // have replaced with a new conversation.
        MessageHelper msgHelper = new MessageHelper(conversationId);
        msgHelper.attachFile(fileToSend, ZKMessage.ZKAttachmentType.IMAGE);
        msgHelper.setAttachmentPreview(thumbnail);
        // validFor is passed through as the message's ttl.
        msgHelper.setValidFor(validFor);
        msgHelper.setBody(messageBody);
        msgHelper.sendMessage();
        
        onItemFinished();
    }
    
    /**
     * Video items skip compression and counting; the preview is a MINI_KIND frame at JPEG quality
     * 20, and if no frame can be made the message goes without a preview.
     */
    private void sendVideo(ContactDetail fileInfo) {
        MessageHelper msgHelper = new MessageHelper(conversationId);
        msgHelper.setBody(fileInfo.caption);
        msgHelper.attachFile(fileInfo.path, ZKMessage.ZKAttachmentType.VIDEO);
        Bitmap bitmap =
                ThumbnailUtils.createVideoThumbnail(fileInfo.path,
                        MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
            msgHelper.setAttachmentPreview(stream.toByteArray());
        }
        msgHelper.setValidFor(validFor);
        msgHelper.sendMessage();
    }
    
    @SuppressLint("UseValueOf")
    private byte[] createThumbnailFromFile(String filepath) {
        byte [] toReturn = null;
        // Any failure, including a file that cannot be decoded so that original is null, is
        // swallowed and yields null.
        try {
            // scale to a height of 64, keeping the image's aspect ratio
            Bitmap original = BitmapFactory.decodeFile(filepath);
            Float original_width = new Float(original.getWidth());
            Float original_height = new Float(original.getHeight());
            Float scaling = original_width / original_height;
            // Example: a 1280x960 image gives scaling 1.333 and an 85x64 thumbnail; Math.max keeps
            // the width at least 1 for very tall images.
            int new_width = Math.max(1, (int) (64 * scaling));
            int new_height = 64;
            Bitmap scaled = Bitmap.createScaledBitmap(original, new_width, new_height, false);
            ByteArrayOutputStream byte_form = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 5, byte_form);
            toReturn = byte_form.toByteArray();
        } catch (Exception e) {
        }
        return toReturn;
    }

    private byte[] compressIfLarge(byte[] data) {
        if (data == null) {
            return null;
        }
        
        final int limit = 96*32*10;
                
        if (data.length > limit) {
            return compressBytes(data);
        }
        
        return data;
    }
    
    /**
     * A one-shot Timer waits 2000 ms on its own thread, cancels itself so that thread ends, and
     * posts onSendSuccess to the activity's UI thread.
     */
    private void notifySuccessDelayed() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSendSuccess();
                    }
                });
            }
        }, 2000);   
    }
    
    private byte[] compressBytes(byte[] original) {
        byte [] toReturn = null;
        if (original != null) {
            try {
                Bitmap original_image = BitmapFactory.decodeByteArray(original,0,original.length);
                ByteArrayOutputStream byte_form = new ByteArrayOutputStream();
                original_image.compress(Bitmap.CompressFormat.JPEG, 5, byte_form);
                toReturn = byte_form.toByteArray();
            } catch (Exception e) {
            }
        }
        return toReturn;
    }
            
    /**
     * pendingItems and completedCount are not cleared here, so a second call on the same instance
     * counts against the earlier items too.
     */
    public void sendAttachments(ArrayList<ContactDetail> list) {
        if (createConversation) {
            conversationId = ConversationUtils.createConversation(recipients, activity);
            // A negative id from createConversation stops before anything is sent, and the
            // listener is not called.
            if (conversationId < 0) {
                return;
            }
        }
        
        // A null or empty list sends nothing and never calls the listener.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ContactDetail detail = list.get(i);
                if (isVideo) {
                    sendVideo(detail);
                } else {
                    pendingItems.put(i, detail);
                }
            }
            
            if (isVideo) {
                // Video success is reported right away on the calling thread, without the
                // two-second delay and before any send has finished.
                listener.onSendSuccess();
            } else {
                // Keys are 0..n-1 in order, so pendingItems.get(i) and keyAt(i) refer to the same
                // item here.
                for (int i = 0; i < pendingItems.size(); i++) {
                    ZalteriaSdk.getChatManager()
                            .compressFile(this, 
                                    pendingItems.get(i).path, pendingItems.keyAt(i));
                }
            }
        }
    }
    
    @Override
    public void onCompressCompleted(int requestId, String outputFilePath) {
        // Sends the compressed output with the item's caption as the message body.
        processItem(requestId, outputFilePath, pendingItems.get(requestId).caption);
    }

    @Override
    public void onCompressFailed(int requestId, int errorCode, String errorMessage) {
        // When compression fails, the original file at path is sent instead.
        processItem(requestId, pendingItems.get(requestId).path, pendingItems.get(requestId).caption);
    }
}
