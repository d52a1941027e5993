/*
 * Hashes a string with MD5 or SHA-1 and returns the digest as a lowercase hex string of fixed
 * width. hashMd5 and hashSha1 delegate to hash.
 */
package com.braneria.sdk.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    public static enum Algorithm {
        MD5("MD5"),
        SHA1("SHA-1");

        private String name;

        private Algorithm(String name) {
            this.name = name;
        }

        public static Algorithm toEnum(String name) {
            // Any name other than exactly "MD5" or "SHA-1" falls back to MD5; a null name throws.
            return name.equals("MD5") ? MD5 : name.equals("SHA-1") ? SHA1 : MD5;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static String hash(String value, Algorithm algo) {
        try {
            value = (null == value) ? "" : value;
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on different platforms.
            byte[] messageDigest = MessageDigest.getInstance(algo.toString()).digest(value.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            // Signum 1 keeps the number non-negative. The width of two hex digits per byte keeps
            // leading zeros, giving 32 characters for MD5 and 40 for SHA-1.
            return String.format("%0" + (messageDigest.length << 1) + "x", number);
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires both MD5 and SHA-1, so this branch is treated as
            // impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * MD5 hashing with fixed length output.
     *
     * @param value
     *            the value to be hashed
     * @return the hashed value
     */
    static public String hashMd5(String value) {
        return hash(value, Algorithm.MD5);
    }

    static public String hashSha1(String value) {
        return hash(value, Algorithm.SHA1);
    }
}
