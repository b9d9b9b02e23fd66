package com.zalteria.sdk.android.internal.transfer.model;

/**
 * Plain field holder. Callers read and write every field directly.
 */
public class TransferData {
    public String localPath;
    public String remoteId;
    public String mimeType;
    public String thumbnailPath;
    public boolean enabled;
    public String sender;
    public long size;
}
