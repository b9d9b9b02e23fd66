package se.nordevo.keymessages;

/**
 * @brief Error raised while parsing a Message or MessageParam.
 */
public class MessageException extends Exception {

    /**
     * @brief Constructor MessageException
     *
     * @param code Error code
     * @param msg Error text
     */
    public MessageException(int code, String msg) {
	super(msg);
    }
}
