/*
 * Handles the approve and lock actions for a push login request. Each action posts work to the
 * main thread. That work reads the stored device token and the intent's login attempt and secret
 * ids, then calls the matching LornebexService method. Only approving also dismisses the
 * notification, whose id is the login attempt id.
 */
package com.lornebex.android.Data;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PushAuthenticationService extends IntentService {

    public static final String ACTION_APPROVE = "approve";
    public static final String ACTION_LOCK = "lock";

    public static final String EXTRA_LOGIN_ATTEMPT_ID = "EXTRA_LOGIN_ATTEMPT_ID";
    public static final String EXTRA_SECRET_ID = "EXTRA_SECRET_ID";


    public PushAuthenticationService() {
        super("PushAuthenticationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents, intents without an action, and unknown actions are ignored.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_APPROVE: {
                    // The work runs on the main thread after onHandleIntent has already returned,
                    // so it does not hold up this service's worker thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        final String deviceToken = LornebexPreferences.getDeviceToken(PushAuthenticationService.this);
                        // A missing extra defaults to 0. The device token is null if none was ever
                        // saved.
                        int loginAttemptId = intent.getIntExtra(EXTRA_LOGIN_ATTEMPT_ID, 0);
                        final String secretId = intent.getStringExtra(EXTRA_SECRET_ID);

                        LornebexService.approveLoginAttempt(PushAuthenticationService.this, 147, deviceToken, loginAttemptId, secretId);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // The notification for a login request is cancelled by its login attempt
                        // id.
                        notificationManager.cancel(loginAttemptId);
                    });
                }
                break;
                case ACTION_LOCK:
                    new Handler(Looper.getMainLooper()).post(() -> {
                        final String deviceToken = LornebexPreferences.getDeviceToken(PushAuthenticationService.this);
                        int loginAttemptId = intent.getIntExtra(EXTRA_LOGIN_ATTEMPT_ID, 0);
                        final String secretId = intent.getStringExtra(EXTRA_SECRET_ID);

                        LornebexService.lockUserAccount(PushAuthenticationService.this, 148, deviceToken, loginAttemptId, secretId);
                    });
                    break;
            }
        }
    }

}
