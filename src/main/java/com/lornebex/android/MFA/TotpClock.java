package com.lornebex.android.MFA;

import android.content.Context;

/**
 * The clock the time-based codes are computed from: the system's wall-clock time.
 */
public class TotpClock {

    public TotpClock(Context context) {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
