package com.callator.android.IM;

/**
 * Brings message text into the form the chat store keeps: line ends become "\n", control
 * characters other than tab and line feed are dropped and surrounding white space is trimmed.
 */
public class MessageCodec {

    private static MessageCodec instance;

    public static synchronized MessageCodec getInstance() {
        if (instance == null) {
            instance = new MessageCodec();
        }
        return instance;
    }

    /**
     * A null text gives "".
     */
    public String encode(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == '\n' || c == '\t' || !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}
