package se.nordevo.keysip;

/**
 * @brief Callback the native layer calls for the SRTP key carried in the SDP content.
 */
public interface SrtpKeyCallback {

    /**
     * @param isEncrypt true for the key of the outgoing stream
     * @param peerId Remote party
     * @param peerIdType Kind of the peer id
     * @param keyHash Hash of the key
     * @param keyType Kind of the key
     * @return The key, or null when none is known
     */
    String onSrtpKey(boolean isEncrypt, String peerId, String peerIdType, String keyHash, int keyType);
}
