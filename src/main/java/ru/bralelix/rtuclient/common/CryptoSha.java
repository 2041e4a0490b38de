/*
 * Hex-encodes the SHA-256 digest of a string's UTF-8 bytes.
 */
package ru.bralelix.rtuclient.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoSha {
    public static String sha256(String base) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(base.getBytes(StandardCharsets.UTF_8));
        final byte[] hash = digest.digest();
        // Signum 1 keeps the 32-byte digest non-negative. %064x then restores the leading zeros
        // BigInteger drops, so the result is always 64 lowercase hex characters.
        final BigInteger bigInt = new BigInteger(1,hash);
        return String.format("%064x", bigInt);
    }
}
