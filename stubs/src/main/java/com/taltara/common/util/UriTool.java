// Stand-in for the platform's client library: URI helpers (random request ids).
package com.taltara.common.util;

import java.security.SecureRandom;

public final class UriTool {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private UriTool() {
    }

    /** A random id of 16 characters [a-z0-9]. */
    public static String randomId() {
        StringBuilder id = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            id.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return id.toString();
    }
}
