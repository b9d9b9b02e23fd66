package com.zalteria.sdk.android;

/**
 * Represents an exception on file transfer
 *
 */
public class FileTransferException extends Throwable{
    public  enum FileTransferErrorType {
        UNKNOWN,
        USER_CANCELED,
        NETWORK_PROBLEM,
        FILE_TOO_BIG,
        /** The file do not exists. */
        FILE_NOT_EXIST,
        /** The file is not valid */
        FILE_NOT_VALID,
        /** The file cannot be accessed */
        NO_FILE_ACCESS
    }
    /**
     * The type is only stored: there is no getter, so it is visible only through toString.
     */
    private FileTransferErrorType errorType;
    
    public FileTransferException(String message, FileTransferErrorType fileTransferErrorType) {
        super(message);
        errorType = fileTransferErrorType;
    }
    
    @Override
    public String toString() {
        // The message passed to the constructor is left out here; getMessage still returns it.
        return "ZKFileTransferException [type=" + errorType + "]";
    }

}
