/*
 * Builds random strings of a fixed length from 62 letters and digits, drawing each character from
 * a SecureRandom.
 */
package chat.blackout.app.utils;

import java.security.SecureRandom;

public class RandomStringGenerator {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final SecureRandom random = new SecureRandom();
    private final int length;

    public RandomStringGenerator(int length) {
        this.length = length;
    }

    public String generate() {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives an index from 0 to 61, each character chosen independently; a
            // length of 0 returns an empty string.
            builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }
}
