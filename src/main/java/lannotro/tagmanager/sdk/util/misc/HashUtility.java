package lannotro.tagmanager.sdk.util.misc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests; a null text is hashed as "", and "bad_id" stands for an unavailable algorithm.
 */
public final class HashUtility {

    private HashUtility() {
        throw new AssertionError("HashUtility can't be instantiated!");
    }

    public static String hashMd5(String text) {
        return hash(text, "MD5");
    }

    public static String hashSha1(String text) {
        return hash(text, "SHA-1");
    }

    private static String hash(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest((text == null ? "" : text).getBytes());
            return String.format("%0" + (digest.length << 1) + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "bad_id";
        }
    }
}
