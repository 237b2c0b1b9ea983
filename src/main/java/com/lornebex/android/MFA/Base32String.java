/*
 * Decodes Base32 text to bytes by first cleaning the input, then feeding five bits per character
 * into a bit buffer and emitting a byte each time eight bits are ready.
 */
package com.lornebex.android.MFA;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Base32 decoding with the RFC 4648 alphabet (A-Z, 2-7), as authenticator keys are written.
 * Case, spaces, hyphens and trailing padding are ignored.
 */
public class Base32String {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String encoded) throws DecodingException {
        // Padding is stripped only at the end, so an "=" anywhere else fails the illegal-character
        // check.
        String text = encoded.replace(" ", "").replace("-", "").toUpperCase(Locale.US).replaceAll("=+$", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bitsLeft = 0;
        for (char c : text.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new DecodingException("Illegal character: " + c);
            }
            buffer = (buffer << 5) | value;
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                // For "MY", M is 12 and Y is 24, so the buffer becomes 12 << 5 | 24 = 408 holding
                // 10 bits; 408 >> 2 = 102 is written and 2 bits stay. Leftover bits at the end are
                // dropped, and write keeps only the low 8 bits, so older high bits never matter.
                out.write(buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        return out.toByteArray();
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
