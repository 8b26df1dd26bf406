package lannotro.tagmanager.sdk.util.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtility {

    private static class Algorithm {
        static final String MD5 = "MD5";

        static final String SHA1 = "SHA-1";
    }

    /**
     * Create a hash value (MD5) of the given key.
     * 
     * @param key
     * @return
     */
    public static String hashMd5(String key) {
        return hash(key, Algorithm.MD5);
    }

    /**
     * Create a hash value (SHA1) of the given key.
     * 
     * @param key
     * @return
     */
    public static String hashSha1(String key) {
        return hash(key, Algorithm.SHA1);
    }

    private static String hash(String key, String algorithm) {
        MessageDigest hash = null;
        try {
            hash = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException noSuchAlgo) {
            // Callers get null, not an exception, when the algorithm is unavailable.
            return null;
        }
        // Uses the platform default charset to turn the key into bytes.
        hash.update(key.getBytes());
        byte[] digest = hash.digest();
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two lowercase hex digits, high nibble first. The mask drops sign
        // extension, so byte -1 gives "ff". MD5 yields 32 characters and SHA-1 yields 40.
        for (int b : digest) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString((b >> 0) & 0xf));
        }
        return builder.toString();
    }
}
