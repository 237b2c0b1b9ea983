/*
 * Turns a Base32 secret into a six-digit time-based code. The clock's seconds give the TotpCounter
 * step, and HMAC-SHA1 of that counter under the decoded key is truncated to 31 bits and reduced to
 * six digits. Decoding, key and algorithm errors all surface as OtpSourceException.
 */
package com.lornebex.android.MFA;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes as RFC 6238 gives them: HMAC-SHA1 over the counter of time steps,
 * dynamic truncation, 6 digits. The secret is the stored key, read as Base32.
 */
public class OtpProvider implements OtpSource {

    private static final int DIGITS = 6;

    private final TotpCounter totpCounter;
    private final TotpClock totpClock;

    public OtpProvider(int timeStepSeconds, TotpClock clock) {
        totpCounter = new TotpCounter(timeStepSeconds);
        totpClock = clock;
    }

    @Override
    public String getNextCode(String secret) throws OtpSourceException {
        if (secret == null || secret.isEmpty()) {
            throw new OtpSourceException("No key");
        }
        try {
            byte[] key = Base32String.decode(secret);
            // Milliseconds become whole seconds before the floorDiv by the step; with a 30 s step,
            // 59 s is counter 1 and 60 s is counter 2.
            long counter = totpCounter.getValueAtTime(totpClock.currentTimeMillis() / 1000);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "RAW"));
            // The counter is hashed as 8 big-endian bytes, which is ByteBuffer's default order.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // The low 4 bits of the last byte pick an offset from 0 to 15, so offset + 3 stays
            // inside the 20-byte SHA-1 hash; the 0x7f mask clears the sign bit.
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // The remainder is zero-padded, so 1234 becomes "001234".
            return String.format(Locale.US, "%0" + DIGITS + "d", binary % 1_000_000);
        } catch (Base32String.DecodingException | GeneralSecurityException | IllegalArgumentException e) {
            throw new OtpSourceException("Cannot compute the code", e);
        }
    }

    @Override
    public TotpClock getTotpClock() {
        return totpClock;
    }

    @Override
    public TotpCounter getTotpCounter() {
        return totpCounter;
    }
}
