package com.lornebex.android.MFA;

/**
 * Defines the interface for objects containing cryptographical secrets and generating one-time
 * codes based on those secrets.
 */
public interface OtpSource {

    /**
     * Returns a one-time code based on the cryptographical secret key provided to the HOTP/TOTP
     * generators.
     *
     * @param challenge the challenge to be sent to the generator
     * @return the one-time password shown to the user
     * @throws OtpSourceException if generating the code fails
     */
    public String getNextCode(String challenge) throws OtpSourceException;

    /**
     * Get the clock object associated with this generator.
     */
    public TotpClock getTotpClock();

    /**
     * Get the counter object associated with this generator.
     */
    public TotpCounter getTotpCounter();

}
