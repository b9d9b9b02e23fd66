package com.zalteria.sdk.android.internal.transfer.model;

/**
 * Metadata and state for one transfer. A new record has status 0, which equals STATUS_IDLE, so
 * isActive() starts out false.
 */
public class TransferRecord {
    public static int STATUS_IDLE = 0;
    public static int STATUS_RUNNING = 1;

    private String title;
    private String description;
    private String fileName;
    private String path;
    private String url;
    private String checksum;
    private long timestamp;
    private long totalBytes;
    private int priority;
    private int status;
    private int progress;

    public String getPath() {
        return path;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * True for any status other than STATUS_IDLE. STATUS_RUNNING counts as active, and so does any
     * other non-zero value passed to setStatus.
     */
    public boolean isActive() {
        boolean result = false;
        if (status != STATUS_IDLE) {
            result = true;
        }
        return result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
