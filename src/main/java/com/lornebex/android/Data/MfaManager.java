/*
 * Process-wide holder for the current account's MFA secret, which produces time-based one-time
 * codes from it. The secret is read once from LornebexPreferences and cached, so loadKey must be
 * called again after the stored key or the current account changes. saveKey updates the cache and
 * storage together. Codes come from an OtpProvider built with a 30-second period and a clock
 * created from the first context.
 */
package com.lornebex.android.Data;

import android.content.Context;

import com.lornebex.android.MFA.OtpProvider;
import com.lornebex.android.MFA.OtpSource;
import com.lornebex.android.MFA.OtpSourceException;
import com.lornebex.android.MFA.TotpClock;
import com.lornebex.android.MFA.TotpCounter;

public class MfaManager {

    private static MfaManager ourInstance;

    private static final int TOTP_PERIOD = 30;
    private String mKey;

    private Context mContext;
    private final OtpSource mOtpProvider;

    /**
     * Each call replaces the stored context with the one passed in. The key and the OTP provider,
     * including its clock's context, stay as created on the first call.
     */
    public static MfaManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new MfaManager(context);
        } else {
            ourInstance.mContext = context;
        }
        return ourInstance;
    }

    private MfaManager(Context context) {
        mContext = context;
        loadKey();
        mOtpProvider = new OtpProvider(TOTP_PERIOD, new TotpClock(mContext));
    }

    public void loadKey() {
        mKey = LornebexPreferences.getMfaKey(mContext);
    }

    public void saveKey(String key) {
        mKey = key;
        LornebexPreferences.setMfaKey(mContext, key);
    }

    public String getOtp() throws OtpSourceException {
        // Uses the cached key. If none was ever stored, this is the preferences placeholder string
        // rather than a real secret.
        return mOtpProvider.getNextCode(mKey);
    }

    public TotpCounter getTotpCounter() {
        return mOtpProvider.getTotpCounter();
    }

    public TotpClock getTotpClock() {
        return mOtpProvider.getTotpClock();
    }

    public int getTotpPeriod() {
        return TOTP_PERIOD;
    }

}
