package com.zalteria.sdk.android.internal.a.media;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.internal.main.Connector;

import java.io.File;

/**
 * Where chat attachments live on disk: a message's file is getDirectory(type) + message id +
 * getExtension(type), and its preview is "<message id>.jpg" in the primary folder.
 */
public final class AttachmentFiles {

    private AttachmentFiles() {
    }

    /**
     * The extension with its dot, e.g. ".jpg" for images; files and unknown types have none.
     */
    public static String getExtension(ZKAttachmentType type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case IMAGE:
            case LOCATION:
                return ".jpg";
            case VIDEO:
                return ".mp4";
            case AUDIO:
                return ".m4a";
            case CONTACT:
                return ".vcf";
            default:
                return "";
        }
    }

    /**
     * The folder for the type, ending with a separator. Locations share the images folder; files
     * and unknown types go to the primary folder.
     */
    public static String getDirectory(ZKAttachmentType type) {
        Connector connector = Connector.getInstance();
        if (type == null) {
            return connector.getPrimaryPath();
        }
        switch (type) {
            case IMAGE:
            case LOCATION:
                return connector.getImagesPath();
            case VIDEO:
                return connector.getVideosPath();
            case AUDIO:
                return connector.getAudiosPath();
            case CONTACT:
                return connector.getVCardPath();
            default:
                return connector.getPrimaryPath();
        }
    }

    /**
     * Removes the message's attachment file and its preview. Missing files are skipped.
     */
    public static void deleteAttachment(String msgId, ZKAttachmentType type) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        File file = new File(getDirectory(type) + msgId + getExtension(type));
        if (file.isFile()) {
            file.delete();
        }
        File preview = Connector.getInstance().getChatImageFile(msgId);
        if (preview != null) {
            preview.delete();
        }
    }
}
