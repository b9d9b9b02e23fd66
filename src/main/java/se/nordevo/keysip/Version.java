package se.nordevo.keysip;

/**
 * @brief Version
 * 
 * Methods for retrieving information about the library
 */
public final class Version {

    /**
     * @brief Get the string denoting this release
     * 
     * @return Version string
     */
    public static String getVersion() {
	// Constant string. Reading it needs no native library and no instance.
	return "2.2.0-2-g6dab451";
    }

}
