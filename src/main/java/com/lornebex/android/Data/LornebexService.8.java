package com.lornebex.android.Data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import mf.org.w3c.dom.Element;
import mf.org.w3c.dom.NodeList;

/**
 * Background worker for calls to the Lornebex service. Each static helper builds an intent with
 * action "com.lornebex.android.execute_function", names the call in "extra_function_name" and
 * usually tags it with "extra_request_code" so the caller can match the result. Every helper
 * enqueues with job id 666, because JobIntentService needs one job id for all work queued for the
 * same service class.
 */
public class LornebexService extends JobIntentService {
    /**
     * Static, so there is one map per process, shared by all requests. getTaskDetails clears it
     * before every details request.
     */
    private static final HashMap<String, String> replacedInlineImages = new HashMap<>();

    /**
     * Applies a block, unblock or block-reason edit to the locally stored task row. Always returns
     * null. If "event" is missing or is not one of the three cases, no column is set.
     */
    private Bundle processElementBlockTask( Bundle extras) {
        long task_id = extras.getLong("taskid");
        long board_id = extras.getLong("boardid");
        String taskEvent = extras.getString("event");

        ContentResolver cr;
        ContentValues values;

        cr = this.getContentResolver();
        values = new ContentValues();

        if(taskEvent != null){
            switch(taskEvent) {
                case "unblock":
                    // unblocked succesfully
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED,false);
                    // Unblocking stores an empty reason, not null.
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON,"");
                    break;
                case "block":
                    // blocked succesfully
                    String blocked_reason = extras.getString("blockreason");
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED,true);
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON,blocked_reason);

                    break;
                // Changes only the reason; the blocked flag stays as it was.
                case "editblock":
                    // edited the blocked reason

                    String new_blocked_reason = extras.getString("blockreason");
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON,new_blocked_reason);
                    break;
            }
        }
        // The board id goes into the URI path and the task id into the selection. The task id is a
        // long, so concatenating it can only add digits and a sign to the clause.
        Uri task_uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, board_id);
        cr.update(task_uri, values, LornebexContentProvider.KEY_ID + " = " + task_id, null);

        return null;
    }

    /**
     * Each child of root must be an element whose first child holds a status text. "1" means
     * success. Any other text is put in "extra_error_message", so when several statuses fail only
     * the last one is kept. Each success writes the edited fields to the local row again.
     */
    private Bundle processElementEditTask(Element root, long function_id, Bundle extras) {
        Bundle f_result = new Bundle();
        f_result.putLong("extra_function_id", function_id);

        NodeList op_statuses = root.getChildNodes();
        if (op_statuses != null && op_statuses.getLength() > 0) {
            for (int i = 0; i < op_statuses.getLength(); i++) {
                String op_st = ((Element) op_statuses.item(i)).getChildNodes().item(0).getNodeValue();
                if (!op_st.equals("1"))
                    f_result.putString("extra_error_message", op_st);
                else {
                    long board_id = 0;
                    long task_id = 0;
                    ContentResolver cr;
                    ContentValues values;

                    board_id = extras.getLong("boardid");
                    task_id = extras.getLong("taskid");
                    cr = this.getContentResolver();
                    values = new ContentValues();

                    // Only keys present in extras are written, so fields the caller did not send
                    // keep their stored values. A key that is present with a null value writes
                    // null.
                    if (extras.containsKey("color"))
                        values.put(LornebexContentProvider.KEY_TASKS_COLOR, extras.getString("color"));
                    if (extras.containsKey("type"))
                        values.put(LornebexContentProvider.KEY_TASKS_TYPE, extras.getString("type"));
                    // "size" is read as a long. If it was stored under another type, Bundle
                    // returns 0 and 0 is written.
                    if (extras.containsKey("size"))
                        values.put(LornebexContentProvider.KEY_TASKS_SIZE, extras.getLong("size"));
                    if (extras.containsKey("extlink"))
                        values.put(LornebexContentProvider.KEY_TASKS_EXTERNAL_LINK, extras.getString("extlink"));
                    if (extras.containsKey("priority"))
                        values.put(LornebexContentProvider.KEY_TASKS_PRIORITY, extras.getString("priority"));
                    if (extras.containsKey("deadline"))
                        values.put(LornebexContentProvider.KEY_TASKS_DEADLINE, extras.getString("deadline"));
                    if (extras.containsKey("description"))
                        values.put(LornebexContentProvider.KEY_TASKS_DESCRIPTION, extras.getString("description"));
                    if (extras.containsKey("title"))
                        values.put(LornebexContentProvider.KEY_TASKS_TITLE, extras.getString("title"));

                    // Skips the provider call when no editable key was sent.
                    if (values.size() > 0) {
                        Uri task_uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, board_id);
                        cr.update(task_uri, values, LornebexContentProvider.KEY_ID + " = " + task_id, null);
                    }
                }
            }
        }
        return f_result;
    }

    /**
     * The first status child's text must parse as a long, or parseLong throws. It becomes the new
     * task id. The second child is passed on as the task details element.
     */
    private Bundle processElementCreateNewTask(Element root, String function_name, long function_id) {
        Bundle f_result = new Bundle();
        f_result.putLong("extra_function_id", function_id);
        NodeList op_statuses = root.getChildNodes();
        if (op_statuses != null && op_statuses.getLength() > 0) {
            f_result.putLong("EXTRA_KEY_TASK_ID", Long.parseLong(((Element) op_statuses.item(0)).getChildNodes().item(0).getNodeValue()));
            Element task_details = (Element) op_statuses.item(1);
            processElementGetTaskDetails(task_details, function_name, function_id);
        }

        return f_result;
    }

    /**
     * Sends no "extra_function_id", unlike the task-details and delete calls.
     */
    public static void addComment(Context context, int requestCode, long taskId, long boardId, String comment) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "add_comment");

        Bundle extras = new Bundle();
        extras.putLong("taskid", taskId);
        extras.putLong("boardid", boardId);
        extras.putString("comment", comment);

        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    /**
     * Defaults to no history and no forced update.
     */
    public static void getTaskDetails(Context context, int requestCode, long boardId, long taskId) {
        getTaskDetails(context, requestCode, boardId, taskId, false, false);
    }

    public static void getTaskDetails(Context context, int requestCode, long boardId, long taskId, boolean withHistory) {

        getTaskDetails(context, requestCode, boardId, taskId, withHistory, false);

    }

    /**
     * Fetching by id is done as a search whose query lists the ids.
     */
    public static void getTasksWithIds(Context context, int requestCode, long[] taskIds) {

        String query = SearchFiltersManager.getQueryForTaskIdsSearch(taskIds);
        searchTasksWithQuery(context, requestCode, query);
    }

    /**
     * Comments and history ids are always requested. Full history is requested only with
     * withHistory. forceUpdate is sent as event "loggedtime". The board id doubles as
     * "extra_function_id".
     */
    public static void getTaskDetails(Context context, int requestCode, long boardId, long taskId, boolean withHistory, boolean forceUpdate) {
        replacedInlineImages.clear();

        Intent lornebexIntent = new Intent(context, LornebexService.class);

        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "get_task_details");

        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putString("textformat", "html");
        extras.putLong("taskid", taskId);
        extras.putString("comments", "yes");
        extras.putString("historyid", "yes");
        if (withHistory)
            extras.putString("history", "yes");
        if (forceUpdate)
            extras.putString("event", "loggedtime");

        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_function_id", boardId);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);

    }

    /**
     * The date is sent as yyyy-MM-dd, using the default time zone. A new SimpleDateFormat is made
     * for each call because that class is not thread-safe.
     */
    public static void logTime(Context context, int requestCode, long taskId, float loggedTime, String description, Date date) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "log_time");

        String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);

        Bundle extras = new Bundle();
        extras.putLong("taskid", taskId);
        extras.putFloat("loggedtime", loggedTime);
        extras.putString("description", description);
        extras.putString("date", formattedDate);

        lornebexIntent.putExtras(extras);

        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    /**
     * boardId and workflowId must be non-null, since toString is called on them. The delete runs
     * synchronously on the caller's thread before the search is queued. The local list for this
     * workflow stays empty until results are stored, and nothing here restores it if the search
     * brings nothing back.
     */
    public static void searchTasksForWorkflow(Context context, int requestCode, Long boardId, Long workflowId) {
        // first we need to delete the content that we already have for this workflow
        Uri tasks_uri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
        String selection = LornebexContentProvider.KEY_TASKS_BOARD_ID + " = ? AND " + LornebexContentProvider.KEY_TASKS_WORKFLOW_ID + " = ?";
        String[] selectionArgs = {boardId.toString(), workflowId.toString()};

        context.getContentResolver().delete(tasks_uri, selection, selectionArgs);

        String query = SearchFiltersManager.getQueryForWorkflowTasksSearch(boardId, workflowId);
        searchTasksWithQuery(context, requestCode, query);
    }

    public static void getSavedSearchFilters(Context context, int requestCode) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "get_search_filters");
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    public static void searchTasksWithQuery(Context context, int requestCode, String query) {
        // -1 means the query is not tied to a saved filter.
        searchTasksWithQuery(context, requestCode, query, -1);
    }

    public static void searchTasksWithQuery(Context context, int requestCode, String query, int searchFilterId) {

        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "search_tasks_with_query");
        Bundle extras = new Bundle();
        extras.putString("searchQuery", query);
        extras.putInt("searchFilterId", searchFilterId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }


    public static void getAllSubdomainsForEmail(Context context, int requestCode, String email) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "get_all_subdomains_for_email");
        Bundle extras = new Bundle();
        extras.putString("login_email", email);
        extras.putString("mobile_login", "1");
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    // performs login
    public static void login(Context context, int requestCode, String username, String password) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "login");

        Bundle extras = new Bundle();
        extras.putString("email", username);
        extras.putString("pass", password);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    public static void getProjectsAndBoards(Context context, int requestCode) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "get_projects_and_boards");
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    /**
     * When the cached structure is under a week old and forceUpdate is false, no request is
     * queued. The caller is told of success at once, on its own thread, with a null result.
     */
    public static void getCurrentBoardStructure(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "get_current_board_structure");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_function_id", boardId);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        if (forceUpdate || boardStructureNeedsUpdate(context, boardId))
            enqueueWork(context, LornebexService.class, 666, lornebexIntent);
        else {
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra("extra_function_name"), null, true, requestCode, lornebexIntent.getExtras(), null);
        }
    }

    /**
     * Only the first row's last-updated time is checked. No rows, or a null cursor, counts as
     * stale.
     */
    private static boolean boardStructureNeedsUpdate(Context context, long boardId) {
        Uri board_uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI, boardId);

        Cursor cursor = context.getContentResolver().query(board_uri, new String[]{LornebexContentProvider.KEY_COLUMN_LAST_UPDATED}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Long lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_COLUMN_LAST_UPDATED));
            Long now = new Date().getTime();

            // Times are in epoch milliseconds. 604800000 is 7 × 24 × 3600 × 1000. For example, a
            // row updated 8 days ago gives a delta of 691200000 and is stale. If the clock moves
            // backwards, delta is negative and the cache counts as fresh.
            Long delta = now - lastUpdated;
            cursor.close();
            // stale after one week
            return delta >= 604800000L;
        }
        return true;
    }

    /**
     * A refresh also queues task types (code 150) and tags (code 151) with the same forceUpdate.
     * Those calls repeat the same staleness check against the same timestamp.
     */
    public static void getBoardSettings(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "get_board_settings");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_function_id", boardId);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        if (forceUpdate || boardSettingsNeedUpdate(context, boardId)) {
            enqueueWork(context, LornebexService.class, 666, lornebexIntent);

            getBoardTaskTypes(context, 150, boardId, forceUpdate);
            getBoardTags(context, 151, boardId, forceUpdate);
        } else {
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra("extra_function_name"), null, true, requestCode, lornebexIntent.getExtras(), null);

        }
    }

    /**
     * The board usernames' last-updated time stands for the freshness of all board settings, task
     * types and tags. They share one timestamp and one one-week limit.
     */
    private static boolean boardSettingsNeedUpdate(Context context, long boardId) {
        Uri usernames_uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_USERNAMES_URI, boardId);

        Cursor cursor = context.getContentResolver().query(usernames_uri, new String[]{LornebexContentProvider.KEY_USERNAMES_LAST_UPDATED}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Long lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_USERNAMES_LAST_UPDATED));
            Long now = new Date().getTime();

            Long delta = now - lastUpdated;
            cursor.close();
            // stale after one week
            return delta >= 604800000L;
        }
        return true;

    }

    /**
     * Sends no request code and no function id, so callers cannot match a result by code.
     */
    public static void getExtraInfoForDateCustomFields(Context context, long boardId, long[] customFieldIds) {

        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "customFields");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLongArray("field_ids", customFieldIds);
        lornebexIntent.putExtras(extras);

        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    /**
     * The board id and type ids are put straight on the intent instead of through a Bundle. They
     * end up as the same top-level extras.
     */
    public static void getGlobalTaskTypes(Context context, int requestCode, long boardId, long[] taskTypeIds) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "getGlobalTaskTypes");

        lornebexIntent.putExtra("boardid", boardId);

        lornebexIntent.putExtra("type_ids", taskTypeIds);

        lornebexIntent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    public static void getBoardTaskTypes(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "getBoardTaskTypes");

        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_function_id", boardId);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        if (forceUpdate || boardSettingsNeedUpdate(context, boardId))
            enqueueWork(context, LornebexService.class, 666, lornebexIntent);
        else {
            // The cached path reports with the code replaceFunctionRequestCode derives from
            // requestCode and 149, not with requestCode itself.
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra("extra_function_name"), null, true, replaceFunctionRequestCode(requestCode, 149), lornebexIntent.getExtras(), null);
        }
    }

    public static void getBoardTags(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "getBoardTags");

        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_function_id", boardId);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        if (forceUpdate || boardSettingsNeedUpdate(context, boardId))
            enqueueWork(context, LornebexService.class, 666, lornebexIntent);
        else {
            // The cached path always reports with 151, whatever requestCode was passed.
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra("extra_function_name"), null, true, 151, lornebexIntent.getExtras(), null);
        }
    }

    public static void getGlobalTags(Context context, int requestCode, long boardId, long[] tagIds) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "getGlobalTags");

        lornebexIntent.putExtra("boardid", boardId);

        lornebexIntent.putExtra("tag_ids", tagIds);

        lornebexIntent.putExtra("extra_request_code", requestCode);

        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    /**
     * The caller's params Bundle is modified in place. The parent id is sent as a string under
     * "taskparent".
     */
    public static void addSubTask(Context context, int requestCode, long parentTaskId, Bundle params) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "add_subtask");

        if (params == null)
            params = new Bundle();

        params.putString("taskparent", Long.toString(parentTaskId));
        lornebexIntent.putExtras(params);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    public static void editSubTask(Context context, int requestCode, long boardId, long subtaskId, Bundle params) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "edit_subtask");

        if (params == null)
            params = new Bundle();


        // These overwrite any "boardid" or "subtaskid" already in the caller's params, which are
        // modified in place.
        params.putLong("boardid", boardId);
        params.putLong("subtaskid", subtaskId);
        lornebexIntent.putExtras(params);


        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    public static void deleteTask(Context context, int requestCode, long boardId, long taskId) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "delete_task");
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLong("taskid", taskId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra("extra_function_id", boardId);
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);
    }

    public static void createNewTask(Context context, int requestCode, long boardId, Bundle params) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction("com.lornebex.android.execute_function");
        lornebexIntent.putExtra("extra_function_name", "create_new_task");

        if (params == null)
            params = new Bundle();

        // A "boardid" already in params wins over the argument. "extra_function_id" always takes
        // the argument.
        if (!params.containsKey("boardid"))
            params.putLong("boardid", boardId);

        lornebexIntent.putExtras(params);
        lornebexIntent.putExtra("extra_function_id", boardId);
        // Sent as the string "1" on the intent, outside params.
        lornebexIntent.putExtra("returntaskdetails", "1");
        lornebexIntent.putExtra("extra_request_code", requestCode);
        enqueueWork(context, LornebexService.class, 666, lornebexIntent);

    }
}
