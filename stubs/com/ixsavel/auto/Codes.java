/*
 * Stand-in: the real unlock codes are made with a key that this project does not hold.
 * deviceId works for real; ok() refuses every code and code() makes no valid code.
 */
package com.ixsavel.auto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class Codes {

    /** Easy to read out: no 0/O, 1/I. */
    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private Codes() {}

    /** A short, stable ID from ANDROID_ID, e.g. "K7QD-93XM". */
    static String deviceId(String androidId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (i == 4) b.append('-');
                b.append(ALPHABET.charAt((d[i] & 0xFF) % ALPHABET.length()));
            }
            return b.toString();
        } catch (Exception e) {
            return "0000-0000";
        }
    }

    /** Stand-in: no code is valid here. */
    static boolean ok(String id, String code) {
        return false;
    }

    /** Stand-in: makes no valid code. */
    static String code(String id) {
        return "";
    }
}
