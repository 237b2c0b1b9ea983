/*
 * Handles the snooze action from a notification. It dismisses the notification and schedules it to
 * be shown again one hour later. The original notification's data bundle is passed to
 * LornebexNotificationManager, which builds the intent that shows it again. A one-shot alarm then
 * starts that intent as a service.
 */
package com.lornebex.android.Data;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NotificationSnoozeIntentService extends IntentService {


    public NotificationSnoozeIntentService() {
        super("NotificationSnoozeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String action = intent.getAction();
            if (LornebexNotificationManager.ACTION_SNOOZE_NOTIFICATION.equals(action)) {
                // A missing id defaults to 0, so the cancel below and the alarm's request code
                // would both use 0.
                final int notificationId = intent.getIntExtra("EXTRA_KEY_NOTIFICATION_ID", 0);
                final Bundle notificationData = intent.getBundleExtra(LornebexNotificationManager.EXTRA_NOTIFICATION_DATA);
                handleActionSnoozeNotification(notificationId, notificationData);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("NotificationSnoozeIntentService", "Failed to handle notification intent with exception: " + e.getMessage());
        }
    }

    private void handleActionSnoozeNotification(int notificationId, Bundle data) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }

        Intent showNotificationIntent = LornebexNotificationManager.newShowNotificationIntent(this, data);
        // Using the notification id as the request code keeps a separate pending intent for each
        // snoozed notification. Two snoozes of the same id would map to the same pending intent
        // instead.
        PendingIntent startNotificationPendingIntent = PendingIntent.getService(this, notificationId, showNotificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // 3600000 ms is 60 minutes.
        long timeToWait = 3600000L;
        long alarmTime = SystemClock.elapsedRealtime() + timeToWait;

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, so wall-clock
            // changes don't shift the alarm, and it wakes the device. On newer Android versions
            // set() is inexact, so it may fire somewhat later.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, startNotificationPendingIntent);
        }
    }
}
