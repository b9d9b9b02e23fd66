package com.zalteria.sdk.android;

/**
 * An interface that represents a file transfer associated with a {@link ZKMessage} being sent or received on a chat.
 *
 */
public interface FileTransfer  {
    /** Possible directions for a file transfer */
    enum FileTransferDirection {
        /**
         * UPLOAD is for a message being sent, DOWNLOAD for one being received.
         */
        UPLOAD,
        DOWNLOAD
    }
    /** Possible states for a file transfer. */
    enum FileTransferState {
        /**
         * Progress comes from getBytesTransferred and getFileSize: 512 of 2048 bytes is 25%.
         * Divide only when the file size is above zero.
         */
        INITIATED,
        STARTED,
        PAUSED,
        COMPLETED,
        CANCELLED,
        FAILED
    }
    /**
     * Gets the direction of the transfer
     * @return the direction of the transfer
     */
    FileTransferDirection getDirection();

    /**
     * Gets the number of bytes that have been transferred so far
     * @return the number of bytes that have been transferred so far
     */
    long getBytesTransferred();

    /**
     * Gets the total size of the file that is being transferred
     * @return the total size of the file that is being transferred
     */
    long getFileSize();

    public long getLastUpdated();
    
    /**
     * Gets the path of the local file whether it is been uploaded or downloaded
     * @return the path of the local file whether it is been uploaded or downloaded
     */
    String getFilePath();
    
    /**
     * Gets the name of the file.
     * @return the name of the file
     */
    String getFileName();
}
