package com.lornebex.android.Data;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.MFA.OtpSourceException;
import com.lornebex.android.Model.Attachment;
import com.lornebex.android.Model.Column;
import com.lornebex.android.Model.Lane;
import com.lornebex.android.Utilities.ImageUtils;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Static helpers that build an intent with the common action and an "extra_function_name" that
 * selects the operation, then enqueue it on this service. The helpers also keep the local task
 * counters in the content provider up to date.
 */
public class LornebexService extends JobIntentService {

    public static void editTask(Context context, int requestCode, long boardId, long taskId, Bundle taskProperties, ContentValues oldValues) {

        // Build the intent handled by this service.
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");

        //---We add an extra using the putExtra() method. The key represents an identifier of the intent
        // and the value represents the data you are passing to the operation.
        intent.putExtra("extra_function_name", "edit_task");
        // A null bundle becomes an empty one so the ids below can still be added. The description
        // is rewritten only when the caller supplied one.
        if (taskProperties == null) {
            taskProperties = new Bundle();
        } else if (taskProperties.containsKey("description")) {
            String description = taskProperties.getString("description");
            taskProperties.putString("description", replaceBackInlineImagesWithOriginalUrls(description));
        }
        // Ids already in the bundle take precedence over the boardId and taskId arguments.
        if (!taskProperties.containsKey("boardid")) {
            taskProperties.putLong("boardid", boardId);
        }
        if (!taskProperties.containsKey("taskid")) {
            taskProperties.putLong("taskid", taskId);
        }

        // The bundle entries are copied into the extras first, and the routing extras below are
        // added after them.
        intent.putExtras(taskProperties);
        intent.putExtra("EXTRA_KEY_TASK_ID", taskId);
        intent.putExtra("extra_function_id", boardId);
        intent.putExtra("extra_request_code", requestCode);
        intent.putExtra("extra_old_values", oldValues);

        // Every request uses the same job id, 666, which JobIntentService requires for all work
        // enqueued to one service class.
        enqueueWork(context, LornebexService.class, 666, intent);
    }

    /**
     * Turns each local path back into its original URL so the server gets the original image
     * addresses. Entries with a null URL are skipped.
     */
    private static String replaceBackInlineImagesWithOriginalUrls(String description) {
        String result = description;
        for (String path : replacedInlineImages.keySet()) {
            String url = replacedInlineImages.get(path);
            if (url != null) {
                result = result.replace(path, url);
            }
        }
        return result;
    }

    public static String createMoveToPathParameter(Lane lane, Column column) {
        // %d requires an integral lane id. For example, lane 7 with column id path "3_5" gives
        // "l_7_c_3_5".
        return String.format("l_%d_c_%s", lane.getLaneID(), column.getColumnIDPath());
    }

    public static void moveTask(Context context, int requestCode, long boardId, long taskId,
                                Column column, Lane lane, int position, String exceedingReason) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "move_task");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLong("taskid", taskId);
        extras.putString("columnname", column.getName());
        extras.putString("columnpath", column.getColumnPath());
        extras.putString("columnid", column.getColumnIDPath());
        extras.putString("lanename", lane.getName());
        extras.putString("laneid", String.valueOf(lane.getLaneID()));
        extras.putString("movetopath", createMoveToPathParameter(lane, column));
        // A negative position leaves the parameter out, and a null reason is likewise not sent.
        if (position >= 0) {
            extras.putString("position", Integer.toString(position));
        }
        if (exceedingReason != null) {
            extras.putString("exceedingreason", exceedingReason);
        }
        intent.putExtras(extras);
        intent.putExtra("extra_function_id", boardId);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void blockTask(Context context, int requestCode, long boardID, long taskID, String blockReason) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        // Block, unblock and edit-block all share the "block_task" function. They are told apart
        // only by the "event" value.
        intent.putExtra("extra_function_name", "block_task");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardID);
        extras.putLong("taskid", taskID);
        extras.putString("blockreason", blockReason);
        extras.putString("event", "block");
        intent.putExtras(extras);
        intent.putExtra("extra_function_id", boardID);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void unblockTask(Context context, int requestCode, long boardID, long taskID) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "block_task");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardID);
        extras.putLong("taskid", taskID);
        // Unblocking sends no reason.
        extras.putString("event", "unblock");
        intent.putExtras(extras);
        intent.putExtra("extra_function_id", boardID);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void editBlockReason(Context context, int requestCode, long boardId, long taskId, String newReason) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "block_task");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLong("taskid", taskId);
        extras.putString("blockreason", newReason);
        extras.putString("event", "editblock");
        intent.putExtras(extras);
        intent.putExtra("extra_function_id", boardId);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void registerNewDeviceToken(Context context, int requestCode, String newToken, String oldToken) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "register_device_token");
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("newtoken", newToken);
        // The old token is sent only when there is one to replace.
        if (oldToken != null) {
            extras.putString("oldtoken", oldToken);
        }
        intent.putExtras(extras);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void unregisterDeviceToken(Context context, int requestCode, String token) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "unregister_device_token");
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        //--- supply auth credentials as request parameters
        extras.putString("subdomain", LornebexPreferences.getLastSubdomain(context));
        extras.putString("apikey", LornebexPreferences.getApiKey(context));
        // If no OTP can be obtained, the failure is logged and the request is still enqueued, just
        // without "otpkey".
        try {
            MfaManager mfaManager = MfaManager.getInstance(context);
            extras.putString("otpkey", mfaManager.getOtp());
        } catch (OtpSourceException ex) {
            FirebaseCrashlytics.getInstance().log("Failed to get OTP");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        intent.putExtras(extras);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void enrollDeviceForPushAuthentication(Context context, int requestCode, String token) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "set_push_authentication_status");
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        extras.putLong("status", 1L);
        intent.putExtras(extras);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void approveLoginAttempt(Context context, int requestCode, String token, int attemptId, String secret) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "verify_login_authentication");
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        // The int attempt id is stored as a long, so the reader must use getLong.
        extras.putLong("attempt_id", attemptId);
        extras.putString("secret", secret);
        intent.putExtras(extras);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void lockUserAccount(Context context, int requestCode, String token, int attemptId, String secret) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "lock_user_account");
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        extras.putLong("attempt_id", attemptId);
        extras.putString("secret", secret);
        intent.putExtras(extras);
        intent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void getAttachment(Context context, int requestCode, Attachment attachment, Boolean thumbnail) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "get_attachment");
        intent.putExtra("extra_request_code", requestCode);

        Bundle extras = new Bundle();
        extras.putLong("taskid", attachment.getTaskID());
        // The key ends up as "uniquename".
        extras.putString("uniqueName".toLowerCase(), attachment.getUniqueName());

        // A null Boolean throws on unboxing. Only a full download clears the attachment's error
        // before it is queued.
        if (thumbnail) {
            extras.putString("thumbnail", "yes");
        }
        else {
            attachment.setError(null);
        }

        intent.putExtras(extras);
        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void addAttachment(Context context, int requestCode, Long taskID, Long boardID, String filePath) {

        // The file's orientation is fixed on the calling thread before the upload is queued.
        ImageUtils.fixImageOrientation(new File(filePath));

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "add_attachment");
        intent.putExtra("extra_request_code", requestCode);

        Bundle extras = new Bundle();
        // Null Long ids throw on unboxing here.
        extras.putLong("taskid", taskID);
        extras.putLong("boardid", boardID);
        extras.putString("filepath", filePath);

        intent.putExtras(extras);
        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void getLinkedCards(Context context, int requestCode, Long taskID) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "get_linked_cards");
        intent.putExtra("extra_request_code", requestCode);

        Bundle extras = new Bundle();
        extras.putLong("taskid", taskID);
        intent.putExtras(extras);

        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void updateAttachmentsCountForTask(String taskID, Long boardID, Context context) {

        Uri allAttachmentsUri = LornebexContentProvider.CONTENT_ATTACHMENTS_URI;
        String[] projection = {LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID};
        String where = LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID + "=?";
        String[] whereArgs = {taskID};

        int numberOfAttachments = 0;
        // A null cursor leaves the count at 0. The count is taken from the number of matching
        // rows.
        try (Cursor attachments = context.getContentResolver().query(allAttachmentsUri, projection, where, whereArgs, null)){
            if (attachments != null) {
                numberOfAttachments = attachments.getCount();
            }
        }

        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardID);
        String whereStatement = LornebexContentProvider.KEY_ID + "=?";
        String[] whereArguments = {taskID};
        ContentValues values = new ContentValues();
        // Counts are stored as strings.
        values.put(LornebexContentProvider.KEY_TASKS_ATTACHMENTS, Integer.toString(numberOfAttachments));
        context.getContentResolver().update(uri, values, whereStatement, whereArguments);
        // The change is signalled on the base tasks URI, not on the board-specific URI that was
        // updated.
        context.getContentResolver().notifyChange(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, null);
    }

    //--- Updates both number of complete subtasks and number of all subtasks
    public static void updateSubtasksCompleteCountForTask(String taskID, Long boardID, Context context) {

        Uri subtasksUri = LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI;
        String[] projection = { LornebexContentProvider.KEY_SUBTASKS_COMPLETE };
        // Rows whose visibility is "0" are left out of both counts.
        String where = LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID + "=? AND "
                + LornebexContentProvider.KEY_SUBTASKS_ISVISIBLE + "<>?";
        String[] whereArgs = {taskID, "0"};

        int numberOfCompletedSubtasks = 0;
        int allSubtasksCount = 0;
        try (Cursor subtaskCursor = context.getContentResolver().query(subtasksUri, projection, where, whereArgs, null)){
            if (subtaskCursor != null) {
                while (subtaskCursor.moveToNext()) {
                    allSubtasksCount++;
                    String isCompleteString = subtaskCursor.getString(subtaskCursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_SUBTASKS_COMPLETE));
                    // Only the exact string "1" counts as complete.
                    if (isCompleteString.equals("1")) {
                        numberOfCompletedSubtasks++;
                    }
                }
            }
        }

        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardID);
        String whereStatement = LornebexContentProvider.KEY_ID + "=?";
        String[] whereArguments = {taskID};
        ContentValues values = new ContentValues();
        values.put(LornebexContentProvider.KEY_TASKS_SUBTASKSCOMPLETE, Integer.toString(numberOfCompletedSubtasks));
        values.put(LornebexContentProvider.KEY_TASKS_SUBTASKS, Integer.toString(allSubtasksCount));
        context.getContentResolver().update(uri, values, whereStatement, whereArguments);
        context.getContentResolver().notifyChange(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, null);
    }

    public static void updateCommentsCountForTask(String taskID, Long boardID, Context context) {

        Uri allCommentsUri = LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI;
        String where = LornebexContentProvider.KEY_COMMENTS_TASK_PARENT_ID + "=?";
        String[] whereArgs = new String[] {taskID};

        int numberOfComments = 0;
        // A null projection returns every column even though only the row count is used.
        try(Cursor comments = context.getContentResolver().query(allCommentsUri, null,
                where, whereArgs, null)) {
            if (comments != null) {
                numberOfComments = comments.getCount();
            }
        }

        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardID);
        String whereStatement = LornebexContentProvider.KEY_ID + "=?";
        String[] whereArguments = new String[] { taskID };
        ContentValues values = new ContentValues();
        values.put(LornebexContentProvider.KEY_TASKS_COMMENTS_COUNT, Integer.toString(numberOfComments));
        context.getContentResolver().update(uri, values, whereStatement, whereArguments);
        context.getContentResolver().notifyChange(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, null);
    }

    /**
     * Maps a local path to the original inline image URL it replaced. It is static, so every
     * caller shares it, and editTask reverses these substitutions before a description is sent.
     */
    private static final HashMap<String, String> replacedInlineImages = new HashMap<>();
    /**
     * Matches only URLs that begin with "/inlineImages/" followed by 20 letters or digits.
     * Anything may follow those 20 characters, but a URL with a scheme or host in front never
     * matches.
     */
    private static final Pattern inlineImagePattern = Pattern.compile("^/inlineImages/[a-zA-Z0-9]{20}");
    /**
     * Holds inline image URLs whose download has been queued. A URL that is already here is never
     * enqueued again, and gettingInlineImagesIsFinished reports true only when this set is empty.
     */
    private static final HashSet<String> inlineImagesInProgress = new HashSet<>();

    public static void getInlineImages(Context context, int requestCode, long taskId, String html) {
        Document document = Jsoup.parse(html);
        // Only img elements that have a src are visited. Each result from getInlineImage is
        // ignored.
        Elements elements = document.select("img[src]");
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String url = element.attr("src");
            getInlineImage(context, requestCode, taskId, url);
        }
    }

    public static boolean getInlineImage(Context context, int requestCode, long taskId, String url) {
        // URLs that do not match the inline pattern are ignored and return false.
        if (inlineImagePattern.matcher(url).find()) {
            File file = getFileForInlineUrl(context, url);
            // A file that is already cached is swapped in directly and no download is queued.
            if (file != null && file.exists()) {
                replaceInlineImage(context, url, taskId, file, requestCode);
                return true;
            }
            // The URL is recorded before the work is enqueued, so repeated calls for the same
            // image queue only one download.
            if (!inlineImagesInProgress.contains(url)) {
                inlineImagesInProgress.add(url);
                Intent intent = new Intent(context, LornebexService.class);
                intent.setAction("com.lornebex.android.execute_function");
                intent.putExtra("extra_function_name", "get_inline_images");
                Bundle extras = new Bundle();
                extras.putLong("taskid", taskId);
                extras.putString("url", url);
                extras.putString("format", "binary");
                intent.putExtras(extras);
                intent.putExtra("extra_request_code", requestCode);
                enqueueWork(context, LornebexService.class, 666, intent);
            }
        }
        // False means the image is not available locally yet: it was just queued, was already
        // queued, or is not an inline image URL.
        return false;
    }

    public static boolean gettingInlineImagesIsFinished() {
        return inlineImagesInProgress.isEmpty();
    }

    public static void getFavouriteBoards(Context context, int requestCode) {
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "get_favourite_boards");
        intent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void addBoardToFavourites(Context context, int requestCode, long boardId) {
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "add_board_to_favourites");
        intent.putExtra("extra_request_code", requestCode);
        intent.putExtra("EXTRA_KEY_BOARD_ID", boardId);
        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static void removeBoardFromFavourites(Context context, int requestCode, long boardId) {
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction("com.lornebex.android.execute_function");
        intent.putExtra("extra_function_name", "remove_board_from_favourites");
        intent.putExtra("extra_request_code", requestCode);
        intent.putExtra("EXTRA_KEY_BOARD_ID", boardId);
        enqueueWork(context, LornebexService.class, 666, intent);
    }

    public static boolean isConnectedToNetwork (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.isConnected();
            }
        }
        return false;
    }

    public static class NoInternetConnectionException extends IOException {
        /**
         * The constructor is package-private, so only code in this package can create this
         * exception, and it carries no message.
         */
        NoInternetConnectionException() {}
    }

    public static String extractErrorMessage(Context context, Intent intent) {
        String message;

        String serverMessage = intent.getStringExtra("extra_server_message");
        int exceptionCode = intent.getIntExtra("extra_exception_message", 0);

        // 0 means no exception code was sent. Any other value is used as a string resource id.
        if (exceptionCode != 0) {
            message = context.getString(exceptionCode);
        }
        else {
            message = "";
        }
        // A non-empty server message always wins over the local text. The result is "" when
        // neither is present.
        if ((serverMessage != null) && (!serverMessage.equals(""))) {
            message = serverMessage;
        }
        return message;
    }

    // Keeps the upper bits of the request code and replaces the low byte with the new function code.
    static int replaceFunctionRequestCode(int requestCode, int newFunctionCode) {
        // The low 8 bits are cleared with an arithmetic shift, so the sign and upper bits survive.
        // For example, 0x1234 (4660) >> 8 << 8 gives 0x1200, and adding 5 gives 0x1205. The new
        // code is added, not masked, so a value above 255 carries into the upper bits.
        requestCode = (requestCode >> 8) << 8;
        return requestCode + newFunctionCode;
    }
}
