package com.lornebex.android.Data;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Model.SearchFilter;
import com.lornebex.android.Utilities.General;
import com.lornebex.android.Utilities.ImageUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import mf.javax.xml.parsers.DocumentBuilder;
import mf.javax.xml.parsers.DocumentBuilderFactory;
import mf.org.w3c.dom.Document;
import mf.org.w3c.dom.Element;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LornebexService extends JobIntentService {

    /**
     * These static collections are shared by every service instance. replacedInlineImages maps
     * each local file URL back to the remote URL it replaced.
     */
    private static final HashMap<String, String> replacedInlineImages = new HashMap<>();
    private static final HashSet<String> inlineImagesInProgress = new HashSet<>();

    /**
     * Actions listed here have JSON responses. Every other action is parsed as XML. The taskId is
     * only passed on to the XML handlers.
     */
    private Bundle processResponse(InputStream is, String action, long taskId, Bundle originalExtras) throws Exception {

        Bundle extras;
        switch (action) {

            case "get_inline_images":
                extras = processGetInlineImage(is, originalExtras);
                break;
            case "get_linked_cards":
                extras = processGetLinkedCards(is, originalExtras);
                break;
            case "remove_board_from_favourites":
                extras = processRemoveBoardFromFavourites(originalExtras);
                break;

            case "search_tasks_for_cell":
            case "search_tasks_with_query":
                extras = processSearchTasksWithQueryResponse(is, action, originalExtras);
                break;
            case "get_attachment":
                extras = processGetAttachment(is, originalExtras);
                break;
            case "get_favourite_boards":
                extras = processGetFavouriteBoards(is);
                break;
            case "add_board_to_favourites":
                extras = processAddBoardToFavourites(is, originalExtras);
                break;
            case "customFields":
                extras = processGetCustomFields(is, originalExtras);
                break;
            case "getGlobalTaskTypes":
                extras = processGetGlobalTaskTypes(is, originalExtras);
                break;
            case "getBoardTaskTypes":
                extras = processGetBoardTaskTypes(is, originalExtras);
                break;
            case "getBoardTags":
                extras = processGetBoardTags(is, originalExtras);
                break;
            case "getGlobalTags":
                extras = processGetGlobalTags(is, originalExtras);
                break;
            case "get_search_filters":
                extras = processGetSearchFilters(is);
                break;
            case "get_current_board_structure":
                extras = processElementGetCurrentBoardStructure(is, originalExtras);
                break;
            default:
                extras = processXMLResponse(is, action, taskId, originalExtras);
                break;
        }

        return extras;
    }

    /**
     * Handles the linked cards response and saves the linked cards in the database.
     */
    private Bundle processGetLinkedCards(InputStream is, Bundle originalExtras) throws JSONException {
        // Bundle.getLong gives 0 when "taskid" is absent, so the delete and the inserts then use
        // id 0.
        Long parentTaskId = originalExtras.getLong("taskid");

        // Clean up the entries from the LinkedCards table for the task.
        Uri uri = LornebexContentProvider.CONTENT_CARD_LINKS_URI;
        String selection = LornebexContentProvider.KEY_LINKS_CARD_ID + "=?";
        String[] selectionArgs = {parentTaskId.toString()};
        // Existing links for the task are deleted before the response is parsed. If parsing then
        // fails, the task is left with no stored links.
        getContentResolver().delete(LornebexContentProvider.CONTENT_CARD_LINKS_URI, selection, selectionArgs);

        String response = convertStreamToString(is);
        JSONObject obj = new JSONObject(response);
        JSONArray jsonArray = obj.getJSONArray("data");

        // The returned ids follow the order of the response array.
        long[] linkedCards = new long[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject linkedCardObject = jsonArray.getJSONObject(i);
            // Save Linked Card to database
            ContentValues values = new ContentValues();
            values.put(LornebexContentProvider.KEY_LINKS_CARD_ID, parentTaskId);
            long linkedTaskId = linkedCardObject.getLong("card_id");
            values.put(LornebexContentProvider.KEY_LINKS_LINKED_CARD_ID, linkedTaskId);
            values.put(LornebexContentProvider.KEY_LINKS_LINK_TYPE, linkedCardObject.getString("link_type"));
            values.put(LornebexContentProvider.KEY_LINKS_POSITION, linkedCardObject.getInt("position"));

            getContentResolver().insert(uri, values);
            linkedCards[i] = linkedTaskId;
        }

        Bundle extras = new Bundle();
        extras.putLongArray("extra_task_ids", linkedCards);

        return extras;
    }

    private Bundle processGetSearchFilters(InputStream is) throws JSONException {
        String response = convertStreamToString(is);
        JSONObject baseObject = new JSONObject(response);
        JSONArray jsonArray = baseObject.getJSONArray("data");

        // Each saved filter's query gets this select at index 0, which overwrites whatever the
        // server had there, so the stored query always asks for the full field list the task
        // parser reads.
        String filtersQueryString = "{\"command\":\"select\",\"field\":[\"title\",\"assignee\",\"deadline\",\"priority\",\"tcolor\",\"description\",\"blocked\",\"blockedreason\",\"attachments\",\"columnid\",\"columnname\",\"laneid\",\"lanename\",\"boardparent\",\"taskparent\",\"size\",\"tags\",\"extlink\",{\"fieldName\":\"positionInCell\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"finishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"number\",\"fieldId\":\"\",\"fieldName\":\"unfinishedSubtasksCount\",\"fieldType\":\"compositeField\"},{\"dataType\":\"text\",\"fieldId\":\"\",\"fieldName\":\"comments\",\"fieldType\":\"compositeField\"},{\"fieldName\":\"workItem\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"workflowId\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"childCardsProgress\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"number\"},{\"fieldName\":\"links\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"},{\"fieldName\":\"typeName\",\"fieldType\":\"compositeField\",\"fieldId\":\"\",\"dataType\":\"text\"}],\"operator\":\"\",\"value\":\"\"}";
        JSONObject createdQuery = new JSONObject(filtersQueryString);
        JSONObject takeMetadata = new JSONObject("{\"command\":\"take\",\"field\":\"\",\"operator\":\"\",\"value\":900}");

        ArrayList<SearchFilter> searchFilters = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            SearchFilter filter = new SearchFilter();
            filter.id = jsonObject.getInt("id");
            filter.name = jsonObject.getString("name");
            filter.enabled = true;
            // Server filters are ordered from 1000 in response order, so the third filter gets
            // 1002.
            filter.order = 1000 + i;

            JSONObject originalQuery = new JSONObject(jsonObject.getString("query"));
            JSONArray oldArray = originalQuery.getJSONArray("query");
            oldArray.put(0, createdQuery);
            // Only the first "take" command is removed, and index 0 is now the select, so it never
            // matches there. For example, [select, where, take 50] becomes [select, where] and
            // then [select, where, take 900].
            for (int j = 0; j < oldArray.length(); j++) {
                JSONObject object = oldArray.getJSONObject(j);
                boolean take = object.get("command").equals("take");
                if (take) {
                    oldArray.remove(j);
                    break;
                }
            }
            // The take command is appended last, so every stored filter ends with a limit of 900
            // tasks.
            oldArray.put(takeMetadata);
            originalQuery.put("query", oldArray);
            filter.query = originalQuery.toString();
            searchFilters.add(filter);
        }

        SearchFiltersManager.upsertSearchFiltersInDatabase(this, searchFilters);

        return new Bundle();
    }

    private Bundle processSearchTasksWithQueryResponse(InputStream is, String action, Bundle originalExtras) throws JSONException {
        // Only a cell search clears stored tasks, and only those matching board, column and lane.
        // A query search adds or updates tasks without deleting any.
        if (action.equals("search_tasks_for_cell")) {
            long boardId = originalExtras.getLong("boardid");
            String colId = originalExtras.getString("columnid");
            String laneId = originalExtras.getString("laneid");

            // Remove the cell's stored tasks before saving the fresh ones
            Uri uri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
            String selection = LornebexContentProvider.KEY_TASKS_BOARD_ID + " = ? AND "
                    + LornebexContentProvider.KEY_TASKS_COLUMN_ID + " = ? AND "
                    + LornebexContentProvider.KEY_TASKS_LANE_ID + " = ?";
            String[] selectionArgs = {Long.toString(boardId), colId, laneId};
            getContentResolver().delete(uri, selection, selectionArgs);
        }
        String response = convertStreamToString(is);

        JSONObject jObj = new JSONObject(response);
        JSONArray tasks = jObj.getJSONArray("data");

        // Loop through the data array and parse each task
        long[] taskIds = new long[tasks.length()];
        // A task that fails to parse is logged and skipped. Its slot in taskIds stays 0, so the
        // returned array can hold zeros.
        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskObject = null;
            try {
                taskObject = tasks.getJSONObject(j);
                long taskId = taskObject.getLong("taskid");
                long boardParentId = taskObject.getLong("boardparent");
                long workflowID = 0; // stays 0 when the response has no workflowId
                try {
                    workflowID = taskObject.getLong("workflowId");
                } catch (Exception e) {
                    //handle any kind of exception and do nothing
                }

                String columnId = taskObject.getString("columnid");
                String columnName = taskObject.getString("columnname");
                // A missing lane id becomes 0.
                int laneId = taskObject.optInt("laneid");
                String laneName = taskObject.getString("lanename");
                // The response position is 1-based and is stored 0-based. For example, 3 becomes
                // 2, and a missing value becomes 0.
                int positionInCell = taskObject.optInt("positionInCell", 1) - 1;
                String assignee = taskObject.optString("assignee");
                String taskTitle = taskObject.optString("title");
                String taskDesc = taskObject.optString("description");
                String color = taskObject.optString("tcolor");
                String priority = taskObject.optString("priority");
                String size = taskObject.optString("size");
                String typeName = taskObject.optString("typeName");
                String tags = taskObject.optString("tags");
                String extLink = taskObject.optString("extlink");
                String deadline = taskObject.optString("deadline");
                // A JSON null comes through optString as the text "null", so it is turned into an
                // empty deadline.
                if (deadline.equals("null")) {
                    deadline = "";
                }
                int finishedSubtasks = taskObject.optInt("finishedSubtasksCount");
                int unfinishedSubtasks = taskObject.optInt("unfinishedSubtasksCount");
                int subtasksCount = finishedSubtasks + unfinishedSubtasks;
                // Only the exact text "yes" marks a task as blocked.
                boolean blocked = taskObject.optString("blocked").equals("yes");
                String blockReason = taskObject.optString("blockedreason");
                JSONArray attachment = taskObject.optJSONArray("attachments");
                int attachmentCount = attachment != null ? attachment.length() : 0;
                int commentsCount = 0;
                try {
                    String comments = taskObject.getString("comments");
                    // Only the leading number of the comments text is used, so "3 comments" gives
                    // 3. Anything that does not parse leaves the count at 0.
                    String[] tempArray = comments.split("\\s+");
                    commentsCount = Integer.parseInt(tempArray[0]);
                } catch (Exception e) {
                    //Swallow exception
                }

                String workItemId = "";
                String parentTaskId = "";

                // workItem is read first, so when it is missing, taskparent is not read either and
                // both stay empty.
                try {
                    workItemId = taskObject.getString("workItem");
                    parentTaskId = taskObject.getString("taskparent");
                } catch (Exception e) {
                    Log.d("LornebexService", "Did not find workItem and/or taskParentId. Only subtasks must have them set so nothing to worry about.");
                }

                int childCardsProgress = 0;
                String childCards = "";

                try {
                    childCardsProgress = taskObject.getInt("childCardsProgress");
                } catch (Exception e) {
                    // Swallow exception
                }

                // childCards stays empty when there are no children. A task without a links object
                // is still reported to Crashlytics as a non-fatal exception.
                try {
                    JSONObject linkedCards = taskObject.getJSONObject("links");

                    if (linkedCards.has("children")) {
                        JSONArray childCardsArray = linkedCards.getJSONArray("children");
                        childCards = childCardsArray.toString();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("Could not get child cards");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                saveTaskToDatabase(boardParentId, workflowID, taskId, positionInCell, assignee, taskTitle,
                        taskDesc, color, columnName, "", columnId, laneName, priority, size, tags, deadline,
                        typeName, extLink, subtasksCount, finishedSubtasks, commentsCount,
                        attachmentCount, 0f, laneId, blocked ? 1 : 0, blockReason, workItemId,
                        parentTaskId, childCardsProgress, childCards);

                taskIds[j] = taskId;
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                FirebaseCrashlytics.getInstance().log("Failed to get a task from the data array: ");
                if (taskObject != null) {
                    FirebaseCrashlytics.getInstance().log(taskObject.toString());
                }
                Log.e("LornebexService", "Failed to get a task from the data array");
            }
        }

        Bundle extras = new Bundle();
        extras.putLongArray("extra_task_ids", taskIds);

        return extras;
    }

    private Bundle processGetAttachment(InputStream is, Bundle originalExtras) {
        // Only the exact value "yes" makes this a thumbnail. Thumbnails are returned as bytes in
        // the bundle, and full attachments as a path to a file in the cache directory.
        boolean isThumb = originalExtras.getString("thumbnail", "").equals("yes");
        Bundle extras = new Bundle();
        try {
            if (!isThumb) {
                // The lowercase form means the extra is read under the key "uniquename". If it is
                // absent, nothing is written and the bundle has no "attachment".
                String fileName = originalExtras.getString("uniqueName".toLowerCase());

                if (fileName != null) {
                    File file = new File(getCacheDir(), fileName);
                    // The canonical path check rejects names that leave the cache directory, such
                    // as "../x". The failure is then logged by the catch below.
                    if (!isInsideDirectory(getCacheDir(), file)) {
                        throw new IOException("Invalid attachment name: " + fileName);
                    }
                    FileUtils.copyInputStreamToFile(is, file);
                    ImageUtils.fixImageOrientation(file);
                    extras.putString("attachment", file.getPath());
                }
            } else {
                byte[] data = General.streamToByteArray(is);
                extras.putByteArray("attachment", data);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to get attachment with originalExtras: " + originalExtras);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return extras;
    }

    private Bundle processGetInlineImage(InputStream is, Bundle originalExtras) {
        try {
            String url = originalExtras.getString("url");
            Long taskId = originalExtras.getLong("taskid");

            // When no file is found, the stream constructor throws and the failure is logged
            // below. The URL is then left in inlineImagesInProgress.
            File file = getFileForInlineUrl(this, url);
            try {
                OutputStream os = new FileOutputStream(file);
                byte[] bytes = IOUtils.toByteArray(is);
                os.write(bytes);
                os.flush();
                replaceInlineImage(this, url, taskId, file, originalExtras.getInt("extra_request_code"));
            } finally {
                is.close();
            }
            // The URL is cleared from the in-progress set only after the file is written and the
            // stored text is rewritten.
            inlineImagesInProgress.remove(url);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to get inline image with originalExtras: " + originalExtras.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // This action always returns null extras. Results reach callers only through the rewritten
        // database rows.
        return null;
    }

    /**
     * The last path segment is either JSON carrying a "filename" or the file name itself. This
     * returns null when the result is outside the cache directory or the URL cannot be parsed.
     */
    private static File getFileForInlineUrl(Context context, String url) {
        File file = null;
        try {
            String path = Uri.parse(url).getLastPathSegment();
            try {
                JSONObject jsonObject = new JSONObject(path);
                String filename = jsonObject.getString("filename");
                file = new File(context.getCacheDir(), filename);
            } catch (Exception e) {
                file = new File(context.getCacheDir(), path);
            }
            if (!isInsideDirectory(context.getCacheDir(), file)) {
                file = null;
            }
        } catch (Exception e) {
            // Swallow exception
        }

        return file;
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // The separator is appended so that a sibling such as ".../cache2/x" does not pass as
        // inside ".../cache", and the directory itself does not count as inside it.
        String directoryPath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Request code 139 rewrites the description of the task with this id. Code 140 rewrites the
     * text of that task's comments. Any other code changes nothing.
     */
    private static void replaceInlineImage(Context context, String url, Long taskId, File file, int requestCode) {
        String newUrl = Uri.fromFile(file).toString();
        Cursor cursor;
        if (requestCode == 139) {
            Uri uri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
            String[] projection = {LornebexContentProvider.KEY_TASKS_ID, LornebexContentProvider.KEY_TASKS_DESCRIPTION};
            String selection = LornebexContentProvider.KEY_TASKS_ID + "=?";
            String[] selectionArgs = {taskId.toString()};

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String description = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_DESCRIPTION));

                    // The mapping is recorded for every matching row, even when the description
                    // does not contain the URL.
                    replacedInlineImages.put(newUrl, url);

                    description = description.replace(url, newUrl);
                    ContentValues values = new ContentValues();
                    values.put(LornebexContentProvider.KEY_TASKS_DESCRIPTION, description);
                    context.getContentResolver().update(uri, values, selection, selectionArgs);
                    // Observers of the task URI are notified after each description update.
                    context.getContentResolver().notifyChange(uri, null);
                }
                cursor.close();
            }
        } else if (requestCode == 140) {
            Uri uri = LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI;
            String[] projection = {LornebexContentProvider.KEY_ID, LornebexContentProvider.KEY_COMMENTS_TEXT};
            String selection = LornebexContentProvider.KEY_COMMENTS_TASK_PARENT_ID + "=?";
            String[] selectionArgs = {taskId.toString()};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String text = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_COMMENTS_TEXT));
                    int comId = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
                    // Only comments that contain the URL are updated, each one by its own id.
                    if (text.contains(url)) {
                        text = text.replace(url, newUrl);
                        ContentValues values = new ContentValues();
                        values.put(LornebexContentProvider.KEY_COMMENTS_TEXT, text);
                        // The selection is narrowed from the task to this single comment, so other
                        // comments of the same task are not overwritten.
                        selection = LornebexContentProvider.KEY_ID + "=?";
                        selectionArgs = new String[]{Integer.toString(comId)};
                        context.getContentResolver().update(uri, values, selection, selectionArgs);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * The whole response is parsed into a DOM before dispatch, so a malformed document throws to
     * the caller and no handler runs.
     */
    private Bundle processXMLResponse(InputStream is, String action, long taskId, Bundle originalExtras) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the response
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Entity references are kept as nodes rather than replaced with their content.
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(is);
        Element element = doc.getDocumentElement();

        return processElement(element, action, taskId, originalExtras);
    }

    /**
     * Dispatches a parsed XML root to its handler by action. TextUtils.equals tolerates a null
     * action, and an unmatched action returns null extras.
     */
    private Bundle processElement(Element element, String action, long taskId, Bundle originalExtras) {
        // Login Response
        if (TextUtils.equals(action, "login")) {
            return processElementLogin(element);

            // Get projects and boards response
        } else if (TextUtils.equals(action, "get_projects_and_boards")) {
            return processElementGetProjectsAndBoards(element);

            // Get tasks response
        } else if (TextUtils.equals(action, "get_all_tasks")) {
            // Passing empty column and lane ids distinguishes a full board load from a single-cell
            // load.
            return processElementGetAllTasks(element, action, taskId, "", "");
        } else if (TextUtils.equals(action, "get_tasks_for_cell")) {
            String colId = originalExtras.getString("columnid");
            String laneId = originalExtras.getString("laneid");
            return processElementGetAllTasks(element, action, taskId, colId, laneId);

            // Get board settings response
        } else if (TextUtils.equals(action, "get_board_settings")) {
            return processElementGetBoardSettings(element, taskId);

            // Get all users' avatars response
        } else if (TextUtils.equals(action, "get_all_users_avatars")) {
            return processElementGetAllAvatarUrls(element);

            // Delete task response
        } else if (TextUtils.equals(action, "delete_task")) {
            return processElementDeleteTask(element, taskId, originalExtras);

            // Move task response
        } else if (TextUtils.equals(action, "move_task")) {
            return processElementMoveTask(element, taskId, originalExtras);

            // Edit task response
        } else if (TextUtils.equals(action, "edit_task")) {
            return processElementEditTask(element, taskId, originalExtras);

            // Create new task response
        } else if (TextUtils.equals(action, "create_new_task")) {
            return processElementCreateNewTask(element, action, taskId);

            // Edit subtask response
        } else if (TextUtils.equals(action, "edit_subtask")) {
            return processElementEditSubTask(element, taskId);

            // Create new subtask response
        } else if (TextUtils.equals(action, "add_subtask")) {
            return processElementAddSubtask(element, taskId, originalExtras);

            // Get details response
        } else if (TextUtils.equals(action, "get_task_details")) {
            return processElementGetTaskDetails(element, action, taskId);

            // Add comment response
        } else if (TextUtils.equals(action, "add_comment")) {
            return processElementAddComment(element, originalExtras);

            // Register new device token response
        } else if (TextUtils.equals(action, "register_device_token")) {
            return processElementRegisterNewDeviceToken(element, originalExtras);

            // Delete device token response
        } else if (TextUtils.equals(action, "unregister_device_token")) {
            return processElementUnregisterDeviceToken(element, originalExtras);

            // Block task response
        } else if (TextUtils.equals(action, "block_task")) {
            return processElementBlockTask(originalExtras);

            // Add attachment response
        } else if (TextUtils.equals(action, "add_attachment")) {
            return processElementAddAttachment(element, originalExtras);
        }

        return null;
    }

}
