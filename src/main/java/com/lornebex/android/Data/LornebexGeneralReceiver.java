/*
 * Reacts to the broadcast LornebexService sends after executing a function, and only to failures
 * it reports. A failed task creation just alerts the user. A failed task edit first writes the
 * task's previous values back through the content provider, so the local copy matches the server
 * again, and then alerts the user. Each alert is a notification on the general channel plus a long
 * toast.
 */
package com.lornebex.android.Data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lornebex.android.R;

/** Broadcast receiver that notifies the user when a task could not be created or changed */
public class LornebexGeneralReceiver extends BroadcastReceiver {

  /**
   * These constants double as notification ids, so a new failure of the same kind replaces the
   * earlier notification instead of stacking.
   */
  public static int NOTIFICATION_TYPE_CANNOT_CHANGE_TASK_ERROR = 1;
  public static int NOTIFICATION_TYPE_CANNOT_MOVE_TASK = 2;
  public static int NOTIFICATION_TYPE_CANNOT_DELETE_TASK = 3;
  public static int NOTIFICATION_TYPE_CANNOT_CREATE_NEW_TASK = 4;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Bundle extras = intent.getExtras();
    Bundle bundleExtras = null;
    String functionName = "";
    if (extras != null) {
      bundleExtras = extras.getBundle(LornebexService.EXTRA_EXTRA_SENT);
    }
    if (extras != null) {
      functionName = extras.getString(LornebexService.EXTRA_FUNCTION_NAME, "");
    }

    if (TextUtils.equals(action, LornebexService.ACTION_EXECUTE_FUNCTION)) {
      // A broadcast without the status flag counts as a failure, because the default is false.
      boolean functionStatus = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false);
      // Successful calls fall through both checks and produce nothing.
      if (TextUtils.equals(functionName, LornebexService.FUNCTION_CREATE_NEW_TASK) && !functionStatus) {
        notifyUser(
            context,
            context.getString(R.string.app_name),
            context.getString(R.string.cannot_possible_save_task),
            "",
            NOTIFICATION_TYPE_CANNOT_CREATE_NEW_TASK);
      }

      if (TextUtils.equals(functionName, LornebexService.FUNCTION_EDIT_TASK) && !functionStatus) {
        // roll back changes to the task locally after editing failed
        Long boardID = bundleExtras.getLong("boardid");
        Long taskID = bundleExtras.getLong("taskid");
        String errorMessage = "";
        if (extras != null) {
          errorMessage = extras.getString(LornebexService.EXTRA_SERVER_MESSAGE);
        }

        // The URI carries the board id; the where clause below narrows the update to the single
        // task on that board.
        Uri task_uri_by_id =
            ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardID);
        // The previous values travel inside the nested bundle rather than the top-level extras.
        ContentValues oldContentValues =
            (ContentValues) bundleExtras.get(LornebexService.EXTRA_OLD_VALUES); // these are the old values that
        // need to set to the task
        if (oldContentValues == null) { // avoid NPE when old values are missing
          // Without stored values, the rollback restores only the visibility flag, making the task
          // shown again.
          oldContentValues = new ContentValues();
          oldContentValues.put(LornebexContentProvider.KEY_TASKS_ISVISIBLE, "1");
        }
        String whereClause =
            LornebexContentProvider.KEY_TASKS_BOARD_ID
                + "=? and "
                + LornebexContentProvider.KEY_ID
                + "=?";
        // Argument order must match the placeholders: board id first, then task id, e.g. board 7
        // and task 42 give {"7", "42"}.
        String[] whereArgs = new String[] {Long.toString(boardID), Long.toString(taskID)};
        context
            .getContentResolver()
            .update(task_uri_by_id, oldContentValues, whereClause, whereArgs);

        notifyUser(
            context,
            context.getString(R.string.app_name),
            String.format(context.getString(R.string.cannot_possible_change_task), taskID),
            errorMessage,
            NOTIFICATION_TYPE_CANNOT_CHANGE_TASK_ERROR);
      }
    }
  }

  /**
   * Posts the notification under the given id and then shows the same text as a toast.
   */
  private void notifyUser(
      Context context, String title, String text, String errorMessage, int notificationId) {
    // Alerting on every post means a repeated failure vibrates again even though it replaces the
    // old notification.
    Notification notification =
        new NotificationCompat.Builder(context, LornebexNotificationManager.CHANNEL_ID_GENERAL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(false)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setOnlyAlertOnce(false)
            .setTicker(text)
            .build();

    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .notify(notificationId, notification);
    // TODO some notifications need to have the errorMessage in the content

    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
  }
}
