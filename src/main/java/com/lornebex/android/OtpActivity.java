/*
 * Shows the current one-time code and a progress bar that counts down its validity period, and
 * links to the key setup screen. Each onResume creates a TotpCountdownTask from the MfaManager
 * counter and clock, and each onPause stops it. The task's listener then moves the bar on every
 * countdown tick and reloads the code when the counter value changes. When the activity is
 * destroyed and push notifications are enabled, the stored device token is enrolled through
 * LornebexService.
 */
package com.lornebex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Data.MfaManager;
import com.lornebex.android.MFA.OtpSourceException;
import com.lornebex.android.MFA.TotpCountdownTask;

public class OtpActivity extends AppCompatActivity {
    /**
     * Status passed to showAlert to pick the no-key dialog, which is the only dialog it builds.
     */
    static final int NO_KEY = 0;

    /**
     * Tick interval in milliseconds handed to TotpCountdownTask, so the progress bar moves once a
     * second.
     */
    private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 1000;

    /**
     * Non-null only between onResume and onPause; stopTotpCountdownTask clears it.
     */
    public TotpCountdownTask mTotpCountdownTask;

    private ProgressBar mRemainingTimeProgressBar;

    private MfaManager mfaManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otp);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        Button btnSetupKey = findViewById(R.id.btnSetupKey);

        btnSetupKey.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent qrCodeScannerIntent = new Intent(OtpActivity.this, MfaSetupActivity.class);
                OtpActivity.this.startActivity(qrCodeScannerIntent);
            }
        });

        mfaManager = MfaManager.getInstance(this);

        mRemainingTimeProgressBar = findViewById(R.id.pbRemainingTime);
        // The bar runs from 0 to period − 1 because refreshProgressBar sets whole elapsed seconds.
        // With a 30-second period, the maximum is 29.
        mRemainingTimeProgressBar.setMax(mfaManager.getTotpPeriod() - 1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting on resume and stopping on pause keeps the countdown from running while the
        // screen is hidden, and refreshes the code on return.
        updateCodesAndStartTotpCountdownTask();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopTotpCountdownTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including rotation, but only when the push preference is on. It
        // re-sends the stored device token through LornebexService.
        if (LornebexPreferences.getPushNotificationsEnabled(getApplicationContext())) {
            String deviceToken = LornebexPreferences.getDeviceToken(getApplicationContext());
            LornebexService.enrollDeviceForPushAuthentication(getApplicationContext(),
                    146,
                    deviceToken);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void updateCodesAndStartTotpCountdownTask() {
        // Stops any earlier task first, so two tasks never drive the same views.
        stopTotpCountdownTask();

        mTotpCountdownTask =
                new TotpCountdownTask(mfaManager.getTotpCounter(), mfaManager.getTotpClock(),
                        TOTP_COUNTDOWN_REFRESH_PERIOD);
        mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {
            @Override
            public void onTotpCountdown(long millisRemaining) {
                // Ticks can still arrive after finish() has been called. The guard skips UI
                // updates for an activity that is going away.
                if (OtpActivity.this.isFinishing()) {
                    return;
                }

                refreshProgressBar(millisRemaining);
            }

            @Override
            public void onTotpCounterValueChanged() {
                if (OtpActivity.this.isFinishing()) {
                    return;
                }

                refreshOtp();
            }
        });
        mTotpCountdownTask.startAndNotifyListener();
    }

    /**
     * Safe to call repeatedly: a null field means nothing is running.
     */
    private void stopTotpCountdownTask() {
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }

    /**
     * Refreshes this activity's UI to display the latest OTP
     */
    private void refreshOtp() {
        TextView otpTextView = findViewById(R.id.tv_otp);

        try {
            // With no key set up, getOtp still returns a code, computed from the placeholder key
            // that every request sends; this screen shows none.
            if (!LornebexPreferences.hasMfaKey(this)) {
                throw new OtpSourceException("No key");
            }
            // Reached only when a key is stored.
            otpTextView.setText(mfaManager.getOtp());
        } catch (OtpSourceException e) {
            e.printStackTrace();
            // Thrown when no key is set up. The code text keeps its previous value and the no-key
            // dialog is shown.
            showAlert(NO_KEY);
        }
    }

    private void refreshProgressBar(long millisRemaining) {
        // Integer division truncates, so 29 999 ms counts as 29 seconds.
        int secondsRemaining = (int) (millisRemaining / 1000L);
        // Converts remaining time to elapsed seconds. With a 30-second period, 29 s remaining
        // gives 30 − 29 − 1 = 0 (start), and 0 s remaining gives 29 (full bar).
        mRemainingTimeProgressBar.setProgress(
                mfaManager.getTotpPeriod() - secondsRemaining - 1);
    }

    private void showAlert(int status) {
        // Any status other than NO_KEY shows nothing.
        if (status == NO_KEY) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_key_dialog_title)
                    .setMessage(R.string.no_key_dialog_message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing needs to happen in here
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }
    }
}
