package com.belriza.simplesearchlauncher.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Hash codes built field by field, and SHA-1 digests of strings as stable ids.
 */
public final class HashUtil {

    private static final int PRIME = 37;

    private HashUtil() {}

    /**
     * Folds the field's hash into the running result: result * 37 + hash(field), with 0 for
     * null and the element hashes for arrays.
     */
    public static int hash(int seed, Object field) {
        int fieldHash;
        if (field == null) {
            fieldHash = 0;
        } else if (field instanceof Object[]) {
            fieldHash = Arrays.deepHashCode((Object[]) field);
        } else if (field instanceof int[]) {
            fieldHash = Arrays.hashCode((int[]) field);
        } else if (field instanceof long[]) {
            fieldHash = Arrays.hashCode((long[]) field);
        } else {
            fieldHash = field.hashCode();
        }
        return PRIME * seed + fieldHash;
    }

    /** The SHA-1 digest of the string's UTF-8 bytes, as 40 lower-case hex digits. */
    public static String getSHA1Digest(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }
}
