package com.lornebex.android.MFA;

/**
 * Maps time to the TOTP counter value: the number of whole time steps since the Unix epoch
 * (RFC 6238).
 */
public class TotpCounter {

    private final long timeStep;

    /**
     * @param timeStep the length of one step, in seconds
     */
    public TotpCounter(long timeStep) {
        this.timeStep = timeStep;
    }

    public long getTimeStep() {
        return timeStep;
    }

    /**
     * @param time seconds since the Unix epoch
     */
    public long getValueAtTime(long time) {
        return Math.floorDiv(time, timeStep);
    }

    /**
     * @return the first second, since the Unix epoch, at which the counter has this value
     */
    public long getValueStartTime(long value) {
        return value * timeStep;
    }
}
