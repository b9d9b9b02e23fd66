/*
 * Declares a chat message and the builder used to compose one to send. The interface exposes body,
 * sender, timestamps, location and attachment data, along with actions such as markAsRead, resend
 * and attachment download, while its enums give attachment kinds, sender kinds and message states.
 * ZKMessageBuilder is the write side: callers fill it through setters and pass it to
 * ZKConversation.sendMessage. It stores an attachment preview as Base64 text alongside its raw
 * byte size, which isInLimitSize checks against LIMIT_ATTACHMENT_PREVIEW_SIZE.
 */
package com.zalteria.sdk.android;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.internal.api.Constants;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public interface ZKMessage extends Serializable {

    /**
     * 30 * 1024 = 30720 bytes; the L suffix makes the product a long, and interface fields are
     * implicitly public static final.
     */
    public long LIMIT_ATTACHMENT_PREVIEW_SIZE = 1024 * 30L;

    /**
     * 1024 * 1024 * 16 = 16777216 bytes, which is 16 MiB.
     */
    public long LIMIT_ATTACHMENT_SIZE = 1024 * 1024 * 16L;

    public void acknowledgeMessage();

    public void beginToRead();

    public void cancelAttachmentTrasnfer();

    public void downloadAttachment();

    public ArrayList<ChatMessage> fetchAllMessageReceiptReports();

    public double getAccuracy();

    public double getAltitude();

    public String getAttachmentPreview();

    public ZKAttachmentType getAttachmentType();

    public String getBody();

    public long getChatId();

    public long getCreationTimestamp();

    public String getCustomField1();

    public long getDeliveryTimestamp();

    public long getExpiryTimestamp();

    public FileTransfer getFileTransferOperation();

    public long getId();

    public double getLatitude();

    public double getLongitude();

    public String getMessageId();

    public String getOrginalFile();

    public long getReadBeginTimestamp();

    public Participant getSender();

    public ZKMessageSenderType getSenderType();

    public ZKMessageState getState();

    public int getValidFor();

    public long getValidityTimestamp();

    public boolean hasLocationInfo();

    public boolean isAttachmentDownloaded();

    public boolean isAttachmentUploaded();

    public void markAsRead();

    public int resend();

    public static enum ZKAttachmentType {

        /**
         * Each constant carries the lowercase string that fromValue matches and getValue returns;
         * the builder stores this string alongside the enum.
         */
        NONE("none"), IMAGE("image"), VIDEO("video"), AUDIO("audio"), LOCATION("location"), FILE("file"), CONTACT("contact");

        private String value;

        private ZKAttachmentType(String value) {
            this.value = value;
        }

        /**
         * Linear scan with an exact, case-sensitive equals: "image" gives IMAGE, but "Image", an
         * unknown string or null gives NONE, since the constant's own value is the receiver and is
         * never null.
         */
        static public ZKAttachmentType fromValue(String value) {
            for (ZKAttachmentType type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return NONE;
        }

        public String getValue() {
            return this.value;
        }

    }

    public static enum ZKMessageSenderType {
        Self,
        Others,
        System;
    }

    public static enum ZKMessageState {
        Sending,
        Sent,
        Delivered,
        Read,
        Unread,
        Received,
        Deleting,
        AttachmentLoading,
        Failed,
        Downloading,
        Inactive,
        Acknowledged,
        Reserved1,
        Reserved2,
        Expired;
    }
    
    /**
     * Collects the fields of an outgoing message, which is passed to ZKConversation.sendMessage.
     * Body and custom field are kept as UTF-8 bytes and decoded back to strings by their getters.
     */
    public static class ZKMessageBuilder {

        private static final String TAG = ZKMessageBuilder.class.getSimpleName();

        private static final boolean DBG = false;

        /**
         * A double holding System.currentTimeMillis() from construction; it is protected, so
         * subclasses can replace it, and getCreatedTimeStamp returns it unchanged.
         */
        protected double creationTimestamp;

        private double altitude;

        private String attachmentName;

        private String attachmentPreview = null;

        private long attachmentPreviewSize;

        private Uri attachmentUri;

        private ZKAttachmentType attachmentType;

        /**
         * String form of attachmentType, kept in step with it by the constructor and by
         * setAttachmentType.
         */
        private String attachmentTypeValue;

        /**
         * Stays null until setBody succeeds, so until then getBody returns null.
         */
        private byte[] body;

        private ZKConversation.ConversationType chatType = ZKConversation.ConversationType.IM;

        private byte[] customField1;

        private long deliveryTS;

        private String encryptionAlgorithmName;

        private double horizontalAccuracy;

        private double lat = 0.0;

        private double lon = 0.0;

        private String recipients;

        private String senderAlias;

        private int validFor;

        private double verticalAccuracy;

        /**
         * Defaults are no altitude or accuracy (all 0.0), attachment type NONE with its value
         * "none", an empty attachment name, the cipher name from Constants.cipherAlgorithm, and a
         * creation time taken at construction.
         */
        public ZKMessageBuilder() {
            this.altitude = 0.0;
            this.horizontalAccuracy = 0.0;
            this.verticalAccuracy = 0.0;
            this.attachmentType = ZKAttachmentType.NONE;
            this.attachmentTypeValue = this.attachmentType.getValue();
            this.attachmentName = "";
            this.encryptionAlgorithmName = Constants.cipherAlgorithm;
            this.creationTimestamp = System.currentTimeMillis();
        }

        public double getAltitude() {
            return this.altitude;
        }

        public String getAttachmentName() {
            return this.attachmentName;
        }

        public String getAttachmentPreview() {
            return this.attachmentPreview;
        }

        public long getAttachmentPreviewSize() {
            return this.attachmentPreviewSize;
        }

        public ZKAttachmentType getAttachmentType() {
            return this.attachmentType;
        }

        public Uri getAttachmentUri() {
            return this.attachmentUri;
        }

        public String getBody() {
            // new String uses the platform default charset, which on Android is UTF-8, matching
            // the encoding setBody uses.
            return this.body == null ? null : new String(this.body);
        }

        public ZKConversation.ConversationType getChatType() {
            return this.chatType;
        }

        public double getCreatedTimeStamp() {
            return this.creationTimestamp;
        }

        public String getCustomField1() {
            return this.customField1 != null ? new String(this.customField1) : null;
        }

        public long getDeliveryTS() {
            return this.deliveryTS;
        }

        public double getHorizontalAccuracy() {
            return this.horizontalAccuracy;
        }

        public double getLat() {
            return this.lat;
        }

        public double getLon() {
            return this.lon;
        }

        public String getRecipients() {
            return this.recipients;
        }

        public String getSenderAlias() {
            return this.senderAlias;
        }

        public int getValidFor() {
            return this.validFor;
        }

        public double getVerticalAccuracy() {
            return this.verticalAccuracy;
        }

        protected boolean isInLimitSize() {
            // Compares the raw preview byte count, not the longer Base64 text: 30720 bytes passes
            // and 30721 fails, and a cleared preview has size 0 and passes.
            return attachmentPreviewSize <= ZKMessage.LIMIT_ATTACHMENT_PREVIEW_SIZE;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        public void setAttachmentName(String attachmentName) {
            this.attachmentName = attachmentName;
        }

        public void setAttachmentPreview(byte[] attachmentPreview) {
            // The size records the raw length before encoding, and NO_WRAP keeps the Base64 on one
            // line; for example, a 3000-byte preview gives size 3000 and a 4000-character string,
            // since Base64 emits 4 characters for every 3 bytes.
            if (attachmentPreview != null) {
                this.attachmentPreviewSize = attachmentPreview.length;
                this.attachmentPreview = Base64.encodeToString(attachmentPreview, Base64.NO_WRAP).trim();
            } else {
                this.attachmentPreviewSize = 0;
                this.attachmentPreview = null;
            }
        }

        public void setAttachmentType(ZKAttachmentType attachmentType) {
            // The value is read here, so attachmentType must not be null.
            this.attachmentType = attachmentType;
            this.attachmentTypeValue = attachmentType.getValue();
        }

        public void setAttachmentUri(Uri attachmentUri) {
            this.attachmentUri = attachmentUri;
        }

        public void setBody(String body) {
            // A null body throws inside the try and is caught, so the previous body stays in
            // place.
            try {
                this.body = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            } catch (Exception e) {
            }
        }

        public void setChatType(ZKConversation.ConversationType cType) {
            this.chatType = cType;
        }

        public void setCustomField1(String customField) {
            // Null or empty input is ignored, so the field keeps its earlier value and cannot be
            // cleared back to null through this setter.
            if (!TextUtils.isEmpty(customField)) {
                try {
                    this.customField1 = customField.getBytes("UTF-8");
                } catch (Exception e) {
                }
            }
        }

        public void setDeliveryTS(long deliveryTS) {
            this.deliveryTS = deliveryTS;
        }

        public void setHorizontalAccuracy(double horizontalAccuracy) {
            this.horizontalAccuracy = horizontalAccuracy;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public void setRecipients(String recipients) {
            this.recipients = recipients;
        }

        public void setSenderAlias(String senderAlias) {
            this.senderAlias = senderAlias;
        }

        public void setValidFor(int validFor) {
            this.validFor = validFor;
        }

        public void setVerticalAccuracy(double verticalAccuracy) {
            this.verticalAccuracy = verticalAccuracy;
        }


    }

}
