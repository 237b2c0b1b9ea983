/*
 * Turns push payloads carried in a Bundle into system notifications, doing the work as
 * JobIntentService jobs off the caller's thread. Callers hand a payload to showNotification, which
 * wraps it in an ACTION_SHOW_NOTIFICATION intent and queues it. onHandleWork then routes by the
 * payload's NotificationCategory, either to a login-approval prompt with Approve and Deny actions
 * or to a board event notification. Event notifications open a board or a task (Flutter or native
 * screen, chosen by a preference), add Snooze, Show in board and Reply actions where they apply,
 * load the actor's avatar, post, and then record the notification through the content provider. An
 * ACTION_SNOOZE_NOTIFICATION intent cancels a posted notification and uses an alarm to show the
 * same payload again later. On Android 8 and later, registerNotificationChannels must run before
 * posting so both channel ids exist.
 */
package com.lornebex.android.Data;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.BoardViewActivity;
import com.lornebex.android.FlutterBoardViewActivity;
import com.lornebex.android.PushAuthenticationActivity;
import com.lornebex.android.R;
import com.lornebex.android.TaskDetailsActivity;
import com.lornebex.android.Utilities.GlideApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LornebexNotificationManager extends JobIntentService {

    /**
     * Values of the payload's NotificationCategory extra. handleActionShowNotification compares
     * against them exactly, and mention notifications take the same path as plain remote
     * notifications.
     */
    public static final String CATEGORY_REMOTE_PUSH_AUTHENTICATION = "RemotePushAuthenticationCategory";
    public static final String CATEGORY_REMOTE_NOTIFICATION = "RemoteNotificationCategory";
    public static final String CATEGORY_REMOTE_MENTION_NOTIFICATION = "RemoteMentionNotificationCategory";
    /**
     * Channel ids used by the builders below. They must match the channels created in
     * registerNotificationChannels, or Android 8 and later will not show the notification.
     */
    public static final String CHANNEL_ID_GENERAL = "com.lornebex.android.channel_id.general";
    public static final String CHANNEL_ID_PUSH_AUTHENTICATION = "com.lornebex.android.channel_id.push_authentication";
    private static final String TAG = LornebexNotificationManager.class.getSimpleName();
    /**
     * Intent action and extra key that carry a payload Bundle into onHandleWork. The snooze alarm
     * reuses them, so the delayed notification is rebuilt from the same payload.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.lornebex.android.action.SHOW.NOTIFICATION";
    public static final String EXTRA_NOTIFICATION_DATA = "com.lornebex.android.extra.NOTIFICATION.DATA";
    public static final String ACTION_SNOOZE_NOTIFICATION = "com.lornebex.android.action.SNOOZE.NOTIFICATION";
    /**
     * Job id passed to enqueueWork. JobIntentService expects one fixed id per service class, so
     * every enqueue of this class uses it.
     */
    static final int JOB_ID = 1000;
    /**
     * Default-action values that mark a task notification. shouldOpenTaskDetails matches both
     * through their shared "OpenTask" text, and getNativeTaskIntent maps them to task tabs.
     */
    public static final String ACTION_OPEN_TASK_COMMENTS = "OpenTaskComments";
    public static final String ACTION_OPEN_TASK_SUBTASKS = "OpenTaskSubtasks";

    // For Oreo or above
    public static void registerNotificationChannels(Context context) {
        // Channels exist only from Android 8. Below that, NotificationCompat ignores the channel
        // id and the per-notification defaults apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // General Channel
        CharSequence name = context.getString(R.string.txt_notification_channel_general_name);
        String description = context.getString(R.string.txt_notification_channel_general_description);
        // High importance lets these notifications appear as heads-up alerts. Re-creating an
        // existing channel later changes only its name and description, so repeated calls keep the
        // user's own channel settings.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_GENERAL, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);

        // Login confirmation channel
        name = context.getString(R.string.txt_notification_channel_login_name);
        description = context.getString(R.string.txt_notification_channel_login_description);
        channel = new NotificationChannel(CHANNEL_ID_PUSH_AUTHENTICATION, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds the explicit intent that onHandleWork recognises as a show request. The payload
     * travels as one nested Bundle under EXTRA_NOTIFICATION_DATA.
     */
    public static Intent newShowNotificationIntent(Context context, Bundle extrasData) {
        Intent intent = new Intent(context, LornebexNotificationManager.class);
        intent.setAction(ACTION_SHOW_NOTIFICATION);
        intent.putExtra(EXTRA_NOTIFICATION_DATA, extrasData);

        return intent;
    }

    /**
     * Entry point for callers. It queues the payload so that the database query and the blocking
     * avatar download run on JobIntentService's background thread rather than the caller's.
     */
    public static void showNotification(Context context, Bundle extrasData) {
        enqueueWork(
                context,
                LornebexNotificationManager.class,
                JOB_ID,
                LornebexNotificationManager.newShowNotificationIntent(context, extrasData)
        );
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Any failure, such as a missing or non-numeric LoginAttemptId or Timestamp, is logged and
        // reported to Crashlytics instead of crashing the service, so one bad payload does not
        // stop later work.
        try {
            final String action = intent.getAction();
            if (ACTION_SHOW_NOTIFICATION.equals(action)) {
                final Bundle extrasData = intent.getBundleExtra(EXTRA_NOTIFICATION_DATA);
                // A show intent without a payload is ignored silently.
                if (extrasData != null) {
                    handleActionShowNotification(extrasData);
                }
            } else if (ACTION_SNOOZE_NOTIFICATION.equals(action)) {
                // A missing id falls back to 0. That 0 is then cancelled and used as the alarm's
                // request code.
                int notificationId = intent.getIntExtra("EXTRA_KEY_NOTIFICATION_ID", 0);
                Bundle extras = intent.getBundleExtra(EXTRA_NOTIFICATION_DATA);
                handleActionSnoozeNotification(notificationId, extras);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to handle notification intent with exception: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Dismisses the posted notification and schedules the same payload to be shown again through
     * an alarm that starts this service.
     */
    private void handleActionSnoozeNotification(int notificationId, Bundle extrasData) {
        // Clear the notification.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }

        // Alarm intent to show snoozed notification.
        Intent alarmIntent = LornebexNotificationManager.newShowNotificationIntent(this, extrasData);
        // Using the notification id as the request code keeps snoozes of different notifications
        // from replacing each other's pending intent. FLAG_ONE_SHOT lets the alarm fire it only
        // once.
        PendingIntent pendingIntent = PendingIntent.getService(
                this,
                notificationId,
                alarmIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        // Show notification after 1 hour from now.
        long duration = SystemClock.elapsedRealtime() + 3600000L;

        // AlarmManager to show snoozed notification.
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // ELAPSED_REALTIME_WAKEUP counts from boot, so changing the wall clock does not move
            // the alarm, and it wakes the device when due. When the alarm fires, the unchanged
            // payload reproduces the same notification id.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, duration, pendingIntent);
        }
    }

    /**
     * Unknown or missing categories (the default is "") fall through and show nothing.
     */
    public void handleActionShowNotification(Bundle extrasData) {
        String category = extrasData.getString("NotificationCategory", "");
        if (category.equals(CATEGORY_REMOTE_PUSH_AUTHENTICATION)) {
            showPushAuthenticationNotification(extrasData);
        } else if (category.equals(CATEGORY_REMOTE_NOTIFICATION) || category.equals(CATEGORY_REMOTE_MENTION_NOTIFICATION)) {
            showEventPushNotification(extrasData);
        }
    }

    /**
     * Posts the login approval prompt. The login attempt id is both the notification id and the
     * request code of all three pending intents, which stay distinct because they differ in target
     * component or action.
     */
    public void showPushAuthenticationNotification(Bundle extrasData) {
        String helloText = this.getString(R.string.txt_do_you_approve_login);
        // parseInt throws on a missing id (default ""), and onHandleWork's catch then ends the
        // work.
        int loginAttemptId = Integer.parseInt(extrasData.getString("LoginAttemptId", ""));
        String secretId = extrasData.getString("SecretId", "");
        // Only the last three digits are shown: attempt 123456 is displayed as 456. The resource
        // text receives it through String.format as an integer.
        int shortLoginAttemptId = loginAttemptId % 1000;
        String contentText = String.format(helloText, shortLoginAttemptId);


        // Intent to launch when the notification has been hit
        Intent activityLaunchIntent = new Intent(this, PushAuthenticationActivity.class);
        activityLaunchIntent.setAction(PushAuthenticationActivity.ACTION_LOGIN_APPROVAL);
        activityLaunchIntent.putExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, loginAttemptId);
        activityLaunchIntent.putExtra(PushAuthenticationService.EXTRA_SECRET_ID, secretId);
        // Tapping the notification body opens the approval screen with the attempt id and the
        // secret id.
        PendingIntent activityLaunchPendingIntent = PendingIntent.getActivity(
                this,
                loginAttemptId,
                activityLaunchIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );


        // Approve login attempt
        Intent approveLoginIntent = new Intent(this, PushAuthenticationService.class);
        approveLoginIntent.setAction(PushAuthenticationService.ACTION_APPROVE);
        approveLoginIntent.putExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, loginAttemptId);
        approveLoginIntent.putExtra(PushAuthenticationService.EXTRA_SECRET_ID, secretId);
        // Approve goes straight to the service without opening any screen.
        PendingIntent approveLoginAttemptPendingIntent = PendingIntent.getService(
                this,
                loginAttemptId,
                approveLoginIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        // Lock account
        Intent lockAccountIntent = new Intent(this, PushAuthenticationActivity.class);
        lockAccountIntent.setAction(PushAuthenticationActivity.ACTION_LOCK_ACCOUNT_CONFIRMATION);
        lockAccountIntent.putExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, loginAttemptId);
        lockAccountIntent.putExtra(PushAuthenticationService.EXTRA_SECRET_ID, secretId);
        // The Deny button does not reject directly; it opens the lock-account confirmation screen.
        PendingIntent lockAccountPendingIntent = PendingIntent.getActivity(
                this,
                loginAttemptId,
                lockAccountIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        // Notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_PUSH_AUTHENTICATION)
                .setContentIntent(activityLaunchPendingIntent)
                .setSmallIcon(R.drawable.ic_logo_silhoette)
                .setColor(ContextCompat.getColor(this, R.color.blue))
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setOngoing(false)
                .setDefaults(this.getNotificationDefaults())
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
        ;

        // Add Approve and Deny actions
        builder.addAction(R.drawable.ic_block_black_24dp, this.getString(R.string.txt_deny), lockAccountPendingIntent);
        // Actions appear in the order they are added, so Deny is shown before Approve.
        builder.addAction(R.drawable.ic_check_black_24dp, this.getString(R.string.txt_approve), approveLoginAttemptPendingIntent);

        // Visibility and priority
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posting again with the same attempt id replaces an earlier prompt for that attempt.
            manager.notify(loginAttemptId, builder.build());
        }
    }

    /**
     * Builds the defaults bitmask from three user preferences. For example, sound and lights on
     * with vibration off gives DEFAULT_SOUND | DEFAULT_LIGHTS, and 0 means none. On Android 8 and
     * later the channel settings decide instead.
     */
    int getNotificationDefaults() {
        int defaults = 0;
        if (LornebexPreferences.getPushNotificationsSound(this)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (LornebexPreferences.getPushNotificationsVibration(this)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (LornebexPreferences.getPushNotificationsLight(this)) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        return defaults;
    }

    /**
     * Builds and posts a board event notification, then stores it. The payload keys read here are
     * the same ones written to the database at the end.
     */
    public void showEventPushNotification(Bundle extrasData) {
        // Common values
        String ticker = extrasData.getString("message", "");
        String contentTitle = extrasData.getString("summary", "");
        // Timestamp and board id arrive as strings. A non-numeric value throws
        // NumberFormatException, while a missing one becomes 0.
        long timestamp = Long.parseLong(extrasData.getString("Timestamp", "0"));
        String notificationActionUser = extrasData.getString("NotificationActionUser", "");
        String notificationDefaultAction = extrasData.getString("NotificationDefaultAction", "");
        String swimlaneId = extrasData.getString("NotificationSwimlaneID", null);
        String columnId = extrasData.getString("NotificationColumnID", null);
        String category = extrasData.getString("NotificationCategory", "");
        long boardId = Long.parseLong(extrasData.getString("NotificationBoardIdKey", "0"));
        // Only the first task id feeds the notification id and the request codes; all ids go to
        // the board intent.
        long[] taskIds = getTaskIDs(extrasData.getString("NotificationTaskIdsKey"), ticker, notificationDefaultAction);
        long taskId = 0;
        if (taskIds.length > 0) {
            taskId = taskIds[0];
        }
        String historyIdsJson = extrasData.getString("NotificationHistoryIdsKey");
        // Sum of timestamp, first task id and message hash, truncated to its low 32 bits:
        // timestamp 100, task 5 and hash 20 give id 125. The same payload always yields the same
        // id, so a repeated or snoozed push replaces the earlier notification rather than adding
        // another.
        int notificationId = (int) (timestamp + taskId + ticker.hashCode());


        final Intent boardIntent = getBoardIntent(this, notificationDefaultAction,
                swimlaneId, columnId, boardId, taskIds);
        // CLEAR_TOP with SINGLE_TOP reuses a running board screen instead of stacking a new one.
        boardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code for pending intents that open the board: board 2, task 5 and timestamp 100
        // give 107.
        int requestCode = (int) (boardId + taskId + timestamp);

        PendingIntent pendingIntent;
        PendingIntent showInBoardIntent = null;
        Intent openTaskIntent = null;

        // Task actions open the task on top of a board screen, so Back returns to the board. Other
        // actions open the board directly.
        if (shouldOpenTaskDetails(notificationDefaultAction)) {
            if (LornebexPreferences.getFlutterTaskDetailsIsEnabled(this)) {
                // Open task in flutter view
                Long subtaskId = null;
                Long commentId = null;

                // For subtasks the highest subtask id is focused; for comments, the highest
                // history id.
                if (notificationDefaultAction.equals(ACTION_OPEN_TASK_SUBTASKS)) {
                    try {
                        String subtasksIdsJson = extrasData.getString("NotificationSubtaskIdsKey");
                        if (subtasksIdsJson != null) {
                            subtaskId = getLastIdFromJsonArray(subtasksIdsJson);
                        }
                    } catch (Exception e) {
                        // Parse failures are only reported. The id stays null and the task opens
                        // without a focus target.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (notificationDefaultAction.equals(ACTION_OPEN_TASK_COMMENTS)) {
                    try {
                        commentId = getLastIdFromJsonArray(historyIdsJson);
                        // For example, history ids [10, 12] give 12, and a mention then focuses
                        // 11.
                        if (category.equals(CATEGORY_REMOTE_MENTION_NOTIFICATION)) {
                            // Mention notifications focus the comment one below the last history id.
                            commentId = commentId - 1;
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                openTaskIntent = FlutterBoardViewActivity.getOpenTaskIntent(this, taskId, boardId, notificationDefaultAction, subtaskId, commentId);
                openTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                // In the Flutter path the parent screen is a plain board screen, without the board
                // id or task extras.
                final Intent intent = new Intent(this, BoardViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(intent);
                stackBuilder.addNextIntent(openTaskIntent);

                // Tab 0 is used here, so the request code is timestamp plus task id.
                pendingIntent = stackBuilder.getPendingIntent(
                        getTaskRequestCode(timestamp, taskId, 0),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                // Open task in native view
                openTaskIntent = getNativeTaskIntent(this, notificationDefaultAction, boardId, taskId, historyIdsJson);
                // The flag tells the task screen it was started from a notification.
                openTaskIntent.putExtra(TaskDetailsActivity.EXTRA_KEY_LAUNCHED_FROM_NOTIFICATION, true);
                openTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Here the parent is the full board intent, carrying the board id, task ids and
                // swimlane and column, unlike the Flutter path.
                stackBuilder.addNextIntent(boardIntent);
                stackBuilder.addNextIntent(openTaskIntent);

                pendingIntent = stackBuilder.getPendingIntent(
                        // The tab is part of the request code so comment and subtask notifications differ.
                        getTaskRequestCode(timestamp, taskId, openTaskIntent.getIntExtra(TaskDetailsActivity.EXTRA_KEY_TAB, TaskDetailsActivity.TAB_DETAILS)),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                );
            }

            // Setup open in board notification action.
            boardIntent.putExtra("EXTRA_KEY_NOTIFICATION_ID", notificationId);
            // Show in board opens the board intent, which now also carries the notification id. It
            // exists only for task notifications, because otherwise the body tap already opens the
            // board.
            showInBoardIntent = PendingIntent.getActivity(
                    this,
                    requestCode,
                    boardIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            // For non-task actions, tapping the notification opens the board directly.
            pendingIntent = PendingIntent.getActivity(
                    this,
                    requestCode,
                    boardIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        // The payload's message is the body and the expanded text, and its summary is the title.
        // setWhen multiplies the timestamp by 1000, so the timestamp is read as seconds.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_GENERAL)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_logo_silhoette)
                .setColor(ContextCompat.getColor(this, R.color.blue))
                .setContentTitle(contentTitle)
                .setContentText(ticker)
                .setTicker(contentTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
                .setShowWhen(true)
                .setWhen(1000 * timestamp)
                .setOngoing(false)
                .setDefaults(this.getNotificationDefaults())
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
        ;

        // Snooze action is only for versions < 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The intent goes to a separate snooze service with the notification id and the full
            // payload, so the notification can be rebuilt later.
            Intent snoozeIntent = new Intent(this, NotificationSnoozeIntentService.class);
            snoozeIntent.setAction(ACTION_SNOOZE_NOTIFICATION);
            snoozeIntent.putExtra("EXTRA_KEY_NOTIFICATION_ID", notificationId);
            snoozeIntent.putExtra(EXTRA_NOTIFICATION_DATA, extrasData);
            PendingIntent snoozePendingIntent = PendingIntent.getService(this, notificationId, snoozeIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action snoozeAction = new NotificationCompat.Action(R.drawable.ic_stat_snooze,
                    "Snooze", snoozePendingIntent);
            builder.addAction(snoozeAction);
        }

        if (showInBoardIntent != null) {
            NotificationCompat.Action showInBoardAction = new NotificationCompat.Action(R.drawable.ic_stat_open_board,
                    "Show in board", showInBoardIntent);
            builder.addAction(showInBoardAction);
        }

        // Add reply notification action for comment mentions.
        if (category.equals(CATEGORY_REMOTE_MENTION_NOTIFICATION) &&
                notificationDefaultAction.equals(ACTION_OPEN_TASK_COMMENTS) && openTaskIntent != null) {
            // The copy keeps the reply extras out of the body-tap intent. Prefix example: user
            // "sam" gives "@sam ". Using notificationId as the request code keeps this pending
            // intent apart from the body tap's.
            Intent replyIntent = new Intent(openTaskIntent);
            String replyAutoFill = "@" + notificationActionUser + " ";
            replyIntent.putExtra("EXTRA_KEY_REPLY_AUTOFILL", replyAutoFill);
            replyIntent.putExtra("EXTRA_KEY_NOTIFICATION_ID", notificationId);
            PendingIntent replyPendingIntent = PendingIntent.getActivity(
                    this,
                    notificationId,
                    replyIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Action replyAction = new NotificationCompat.Action(R.drawable.ic_stat_reply,
                    "Reply", replyPendingIntent);
            builder.addAction(replyAction);
        }

        // Visibility and priority
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH);

        // Get the avatar URL from the database
        ContentResolver resolver = getContentResolver();
        // Looks up the acting user's avatar among the board's usernames. Only the first matching
        // row is read, and no match leaves the URL null.
        Uri boardNamesUri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_USERNAMES_URI, boardId);
        String[] projection = new String[]{LornebexContentProvider.KEY_USERNAMES_AVATAR_URL};
        String where = LornebexContentProvider.KEY_USERNAMES_USERNAME + "=?";
        String[] whereValues = new String[]{notificationActionUser};

        Cursor cursor = resolver.query(boardNamesUri, projection, where, whereValues, null);
        String avatarUrl = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int index = cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_USERNAMES_AVATAR_URL);
            avatarUrl = cursor.getString(index);

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        Bitmap bitmap = null;
        try {
            int height = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_width);
            // get() waits on this worker thread until Glide finishes. The image is circle-cropped
            // to the system large-icon size.
            final Drawable image = (Drawable) GlideApp.with(this)
                    .load(avatarUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .submit(width, height)
                    .get();
            // A drawable that is not a BitmapDrawable also leaves bitmap null, so the default
            // avatar is used.
            if (image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null) {
                bitmap = ((BitmapDrawable) image).getBitmap();
            }
        } catch (Exception e) {
            // A failed load is only logged. bitmap stays null, and the default avatar is used
            // below.
            Log.d(TAG, "Failed to obtain user avatar");
        }

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar));
        }

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }


        // Add notification to DB
        ContentValues values = new ContentValues();
        // The notification id doubles as the row key, so a repeated payload yields the same key.
        // The task and history id arrays are stored as their raw JSON strings.
        values.put(LornebexContentProvider.KEY_ID, notificationId);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_MESSAGE, ticker);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_SUMMARY, contentTitle);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_TIMESTAMP, timestamp);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_ACTION_USER, notificationActionUser);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_DEFAULT_ACTION, notificationDefaultAction);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_SWIMLANE_ID, swimlaneId);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_COLUMN_ID, columnId);
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_BOARD_ID, boardId);

        // Store notification task ids and history ids for later use.
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_TASK_IDS, extrasData.getString("NotificationTaskIdsKey"));
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_HISTORY_IDS, extrasData.getString("NotificationHistoryIdsKey"));

        // Store notification category for later use.
        values.put(LornebexContentProvider.KEY_NOTIFICATIONS_CATEGORY, category);

        // The row is inserted only after posting. If any earlier step throws, no row is written.
        resolver.insert(LornebexContentProvider.CONTENT_NOTIFICATIONS_URI, values);
    }

    /**
     * Substring match: both task actions count, and so does any other action containing
     * "OpenTask". A null action throws, so callers pass the "" default.
     */
    public static boolean shouldOpenTaskDetails(String defaultAction) {
        return defaultAction.contains("OpenTask");
    }

    /**
     * Reads the task ids as longs, with non-numeric entries becoming 0. When the action contains
     * "OpenBoard" and the message contains "deleted", the ids are dropped and an empty array is
     * returned. Malformed JSON also returns an empty array, after reporting.
     */
    public static long[] getTaskIDs(String taskIDsJSON, String ticker, String action) {
        long[] taskIDs = new long[0];
        try {
            JSONArray taskIds = new JSONArray(taskIDsJSON);
            // If the task is not deleted
            if (!action.contains("OpenBoard") || !ticker.contains("deleted")) {
                taskIDs = new long[taskIds.length()];
                for (int i = 0; i < taskIds.length(); i++) {
                    taskIDs[i] = taskIds.optLong(i, 0);
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return taskIDs;
    }

    /**
     * Builds the native task screen intent in edit mode. The tab is details unless the action asks
     * for subtasks or comments. For ACTION_OPEN_TASK_COMMENTS with history [3, 8], it selects the
     * comments tab with focus id 8.
     */
    public static Intent getNativeTaskIntent(Context context, String defaultAction, long boardId, long taskId, String historyIdsJson) {
        int tab = TaskDetailsActivity.TAB_DETAILS;
        Intent taskIntent = new Intent(context, TaskDetailsActivity.class);
        switch (defaultAction) {
            case ACTION_OPEN_TASK_SUBTASKS:
                tab = TaskDetailsActivity.TAB_SUBTASKS;
                break;
            case ACTION_OPEN_TASK_COMMENTS:
                tab = TaskDetailsActivity.TAB_COMMENTS;
                // If the JSON is invalid, the comments tab still opens, but without a focus id.
                try {
                    taskIntent.putExtra("EXTRA_KEY_FOCUS_COMMENT_ID", getLastIdFromJsonArray(historyIdsJson));
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
        }
        taskIntent.putExtra("EXTRA_KEY_BOARD_ID", boardId);
        taskIntent.putExtra("EXTRA_KEY_TASK_ID", taskId);
        taskIntent.putExtra(TaskDetailsActivity.EXTRA_KEY_OPERATION, TaskDetailsActivity.OPERATION_EDIT);
        taskIntent.putExtra(TaskDetailsActivity.EXTRA_KEY_TAB, tab);

        return taskIntent;
    }

    /**
     * Parses a json array of ids given as string and returns the last id of the array after sorting
     */
    private static Long getLastIdFromJsonArray(String jsonArrayOfIds) throws JSONException {
        // For example, [7, 3, 9] sorts to [3, 7, 9] and returns 9. Non-numeric entries count as 0,
        // and an empty array throws IndexOutOfBoundsException because size() - 1 is -1.
        JSONArray historyIds = new JSONArray(jsonArrayOfIds);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < historyIds.length(); i++) {
            ids.add(historyIds.optLong(i, 0));
        }
        Collections.sort(ids);
        return ids.get(ids.size() - 1);
    }


    /**
     * @param timestamp the notification timestamp
     * @param taskId    the ID of the task
     * @param tab       the TAB of the TaskDetailsActivity The intent opens
     * @return a pseudo unique request code based on the task id, tab and timestamp
     */
    int getTaskRequestCode(long timestamp, long taskId, int tab) {
        // The sum is truncated to int: timestamp 100, task 5 and tab 0 give 105. A different tab
        // shifts the code by the difference in tab values.
        return (int) (taskId + tab + timestamp);
    }

    /**
     * Creates board intent for displaying on board
     */
    public static Intent getBoardIntent(Context context, String defaultAction,
                                        String swimlaneId, String columnId,
                                        long boardId, long[] taskIds) {
        // Swimlane and column are added only when both are present and non-empty, so the board
        // never receives just one of them.
        Intent boardIntent = BoardViewActivity.newNotificationIntent(context, boardId, taskIds, defaultAction);
        if (swimlaneId != null && !swimlaneId.equals("") && columnId != null && !columnId.equals("")) {
            boardIntent.putExtra("EXTRA_KEY_SWIMLANE_ID", swimlaneId);
            boardIntent.putExtra("EXTRA_KEY_COLUMN_ID", columnId);
        }
        return boardIntent;
    }
}
