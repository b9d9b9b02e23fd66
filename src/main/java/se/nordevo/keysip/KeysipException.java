package se.nordevo.keysip;

/**
 * @brief Error raised by the Keysip library, with the library's error code.
 *
 * Unchecked: sendCommand and the video surface setters declare no throws.
 */
public class KeysipException extends RuntimeException {

    /**
     * @brief Constructor KeysipException
     *
     * @param code Library error code
     * @param msg Error text
     */
    public KeysipException(int code, String msg) {
	super(msg);
	this.code = code;
    }

    /**
     * @brief Library error code
     *
     * @return Library error code
     */
    public int getCode() {
	return code;
    }

    private final int code;
}
