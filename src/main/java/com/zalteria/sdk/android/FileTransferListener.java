package com.zalteria.sdk.android;

/**
 * This can be used with {@link ChatManager} to listen to file transfer events that would
 *  happen with a chat component.
 *
 */
public interface FileTransferListener {
    
    /**
     * Notifies that the file transfer has been started.
     * @param transfer the transfer
     */
    void onFileTransferStarted(FileTransfer transfer);
    
    /**
     * Notifies that an ongoing file transfer, whether upload or download, has progressed.
     * @param transfer the transfer
     */
    void onFileTransferProgress(FileTransfer transfer);

    /**
     * Notifies that a file transfer failed with a specific exception
     * @param transfer the transfer
     * @param exception the exception describing the failure
     */
    void onFileTransferFail(FileTransfer transfer, FileTransferException exception);
    /**
     * Notifies that a file transfer has completed successfully 
     * @param transfer the transfer
     */
    void onFileTransferComplete(FileTransfer transfer);

}
