/*
 * Static helpers for the screens and the data layer: error and feedback dialogs, logout, support
 * mail, date formats, dp conversion, column-section names and colours, and reading a task's stored
 * values. The class holds no state beyond constants, and date formats and colour arrays are built
 * anew on each call. The section helpers treat the text before the first underscore of a column id
 * as one of the SectionNames.
 */
package com.lornebex.android.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Data.MfaManager;
import com.lornebex.android.LoginActivity;
import com.lornebex.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens and the data layer.
 */
public class General {

    /**
     * The ordinal is the board server's workflow type number.
     */
    public enum WorkflowType {Card, Initiative}

    /**
     * Why the login screen is shown; passed to it as the ordinal.
     */
    public enum LoginReason {INITIAL_LOGIN, ADD_ACCOUNT}

    /**
     * The board server's column sections 1 to 5, at index section - 1. A section name starts
     * every column id path.
     */
    public static final String[] SectionNames = {"backlog", "requested", "progress", "done", "archive"};

    /**
     * The number of app launches after which the feedback invitation is shown, once.
     */
    private static final int LAUNCHES_BEFORE_FEEDBACK_INVITATION = 10;

    public static void showErrorDialog(Context context, String message, String serverMessage, boolean finishActivity) {
        // A finish request is honoured only when the context is an Activity; then OK finishes it,
        // and otherwise OK just closes the dialog.
        showErrorDialog(context, message, serverMessage, null, finishActivity && context instanceof Activity
                ? (dialog, which) -> ((Activity) context).finish() : null);
    }

    public static void showErrorDialog(Context context, String message, String serverMessage, String title,
                                       DialogInterface.OnClickListener onOk) {
        // An empty message falls back to the generic error text, and a server message is added
        // after a blank line, so "Save failed" and "Timeout" show as two paragraphs.
        String text = TextUtils.isEmpty(message) ? context.getString(R.string.exception_error_unknown_error) : message;
        if (!TextUtils.isEmpty(serverMessage)) {
            text = text + "\n\n" + serverMessage;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title == null ? context.getString(R.string.general_error_title) : title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onOk);
        // With an OK action the dialog cannot be cancelled by back or an outside touch, so the
        // action, such as finishing the screen, cannot be skipped.
        if (onOk != null) {
            builder.setCancelable(false);
        }
        builder.show();
    }

    /**
     * Logs the current account out: the push token is unregistered with the account's
     * credentials, then the database and the stored accounts are cleared.
     */
    public static void logout(Context context, boolean openLoginScreen) {
        String token = LornebexPreferences.getDeviceToken(context);
        // Unregistering is attempted only when both the device token and the API key are stored,
        // and it is started before the local data and accounts are deleted.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(LornebexPreferences.getApiKey(context))) {
            LornebexService.unregisterDeviceToken(context, 124, token);
        }
        LornebexContentProvider.clearDatabase(context);
        LornebexPreferences.deleteAllUserAccounts(context);
        LornebexPreferences.setLastUserAccount(context, "");
        MfaManager.getInstance(context).loadKey();
        if (openLoginScreen) {
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK lets a non-Activity context start the screen, and with CLEAR_TASK the
            // existing task is cleared, so back cannot return to the logged-out account's screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static void sendMailToSupport(Context context, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps, and the chooser is
        // titled with the subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static void sendFeedback(Activity activity) {
        sendMailToSupport(activity, activity.getString(R.string.feedback_email_subject), "");
    }

    public static void showPrivacyPolicy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
    }

    public static void showFeedbackInvitationIfNeeded(Activity activity) {
        // The flag is set before the dialog appears, so the invitation is shown once even if it is
        // dismissed; it waits for at least 10 recorded launches.
        if (LornebexPreferences.getFeedbackInvitationShown(activity)
                || LornebexPreferences.getNumberOfAppLaunches(activity) < LAUNCHES_BEFORE_FEEDBACK_INVITATION) {
            return;
        }
        LornebexPreferences.setFeedbackInvitationShown(activity, true);
        new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.feedback_invitation)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> sendFeedback(activity))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public static byte[] streamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8 KiB chunks until read returns -1; the stream is left open, so the caller
        // must close it.
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Writes the text to the file and returns the file's URL.
     */
    public static String saveTextAsFile(File file, String text) {
        // try-with-resources closes the file, and a write failure returns null instead of
        // throwing, so callers must check for null.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * The board server's date format.
     */
    public static DateFormat getApiDateFormat() {
        // Each call builds a new SimpleDateFormat, which is not thread-safe, so no instance is
        // shared; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static DateFormat getTaskDetailsDateFormat() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public static DateFormat getTaskDetailsDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    public static DateFormat getTaskItemDateFormat() {
        // A two-digit day followed by the abbreviated month name, in the device's locale.
        return new SimpleDateFormat("dd MMM", Locale.getDefault());
    }

    public static String getDateTimeString(long millis) {
        // Uses the same medium-date, short-time style as getTaskDetailsDateTimeFormat, in the
        // default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system display metrics, not a context's; at density 2.0, 8 dp is 16 px, and the
        // reverse turns 16 px into 8 dp.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * A column id path is "section_parentId_..._columnId"; the section is its first part.
     */
    public static String getSectionFromColumnId(String columnId) {
        if (columnId == null) {
            return "";
        }
        // "progress_12_34" gives "progress"; an id without "_" is returned whole, and null gives
        // "".
        int end = columnId.indexOf('_');
        return end == -1 ? columnId : columnId.substring(0, end);
    }

    /**
     * The index of the section in SectionNames, or -1 for an unknown one.
     */
    public static int getSectionIndex(String section) {
        // The lookup is case-sensitive: "done" gives 3, and "Done" gives -1.
        return Arrays.asList(SectionNames).indexOf(section);
    }

    public static Drawable getColorDrawableForSection(Context context, String section) {
        // These colours line up with SectionNames by index, so both arrays must keep the same
        // order; an unknown section gets a transparent drawable.
        int[] sectionColors = {R.color.task_item_icon_tint, R.color.orange, R.color.blue, R.color.green, R.color.brown};
        int index = getSectionIndex(section);
        return new ColorDrawable(index == -1 ? Color.TRANSPARENT : context.getColor(sectionColors[index]));
    }

    /**
     * The task colours offered besides the palette.
     */
    public static int[] getAllTaskColors(Context context, Resources.Theme theme) {
        int[] ids = {R.color.task_color_1, R.color.red, R.color.orange, R.color.green, R.color.blue, R.color.brown,
                R.color.priority_low, R.color.priority_average};
        int[] colors = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Each colour is resolved against the given theme, so theme-dependent colour resources
            // follow it.
            colors[i] = context.getResources().getColor(ids[i], theme);
        }
        return colors;
    }

    public static String getHexColor(int color) {
        // The mask drops alpha: 0x80FF8800 gives "#FF8800", and the result always has six hex
        // digits.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * A text colour that can be read on the given background: black on light colours, white on
     * dark ones.
     */
    public static int getColorLightOrDark(Context context, int backgroundColor) {
        // Weighted luminance runs from 0 to 1: yellow (255, 255, 0) gives 0.886 and takes black,
        // blue (0, 0, 255) gives 0.114 and takes white, and exactly 0.5 takes white.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The stored row of the task, and each of its custom field values under the field id.
     */
    public static ContentValues getTaskOldValues(Context context, long boardId, long taskId) {
        ContentValues values = new ContentValues();
        // The board id is appended to the tasks URI and the row is picked by task id; only the
        // first matching row is copied, and no match leaves no task columns.
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardId);
        try (Cursor cursor = context.getContentResolver().query(uri, null,
                LornebexContentProvider.KEY_TASKS_ID + "=?", new String[]{Long.toString(taskId)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
        }
        try (Cursor cursor = context.getContentResolver().query(LornebexContentProvider.CONTENT_TASK_CUSTOM_FIELDS_URI,
                null, LornebexContentProvider.KEY_CUSTOM_FIELDS_TASK_PARENT_ID + "=?",
                new String[]{Long.toString(taskId)}, null)) {
            // Each custom field value is put under its field id as a string, such as field 7 under
            // "7", in the same ContentValues as the task columns; a null cursor adds nothing.
            while (cursor != null && cursor.moveToNext()) {
                values.put(cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_ID)),
                        cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_CUSTOM_FIELDS_VALUE)));
            }
        }
        // Both cursors have been closed by try-with-resources before the values are returned.
        return values;
    }
}
