package com.lornebex.android.Data;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import com.lornebex.android.R;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class LornebexService extends JobIntentService {
    public static final String TAG = "LornebexService";
    private static final String PLATFORM_ANDROID = "android";
    public static final String FIELD_PASS = "pass";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_ASSIGNEE = "assignee";
    public static final String FIELD_URL = "url";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_COMMENT = "comment";
    public static final String FIELD_COLUMN_NAME = "columnname";
    public static final String FIELD_LANE_NAME = "lanename";
    public static final String FIELD_POSITION = "position";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DEADLINE = "deadline";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_VALUE_WITH_TIME = "value_with_time";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_COMPANYNAME = "companyname";
    public static final String FIELD_HISTORYEVENT = "historyevent";
    public static final String FIELD_HISTORYDETAILS = "historydetails";
    public static final String FIELD_HISTORYID = "historyid";
    public static final String FIELD_ENTRYDATE = "entrydate";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_COMMENTS = "comments";
    public static final String FIELD_ATTACHMENTS = "attachments";
    public static final String FIELD_HISTORY = "history";
    public static final String FIELD_ID = "id";
    public static final String FIELD_BOARDID = "boardid";
    public static final String FIELD_COLUMN_PATH = "columnpath";
    public static final String FIELD_LANE_ID = "laneid";
    public static final String FIELD_POSSIBLE_VALUES = "possibleValues";
    public static final String FIELD_COMPLETE = "complete";
    public static final String FIELD_TYPE_ID = "type_id";
    public static final String FIELD_ATTACHMENT = "attachment";
    public static final String FIELD_SUBTASKID = "subtaskid";
    public static final String FIELD_SUBTASKDETAILS = "subtaskdetails";
    public static final String FIELD_CLIENT_NAME = "clientName";
    public static final String FIELD_FILE_TYPE = "fileType";
    public static final String FIELD_APIKEY = "apikey";
    public static final String FIELD_MOVETOPATH = "movetopath";
    public static final String FIELD_TASK_ID = "taskid";
    public static final String FIELD_FILE_PATH = "filepath";
    public static final String FIELD_FILE_SIZE = "fileSize";
    public static final String FIELD_THUMBNAIL = "thumbnail";
    public static final String FIELD_OTPKEY = "otpkey";
    public static final String FIELD_SECRET = "secret";
    public static final String FIELD_ATTEMPT_ID = "attempt_id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_USERID = "userid";
    public static final String FIELD_BLOCKED = "blocked";
    public static final String FIELD_EXTERNAL_LINK = "extlink";
    public static final String FIELD_AUTHOR = "author";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_SUBDOMAINS = "subdomains";
    public static final String FIELD_SUBDOMAIN = "subdomain";
    public static final String FIELD_COMPLETIONDATE = "completiondate";
    public static final String FIELD_DEADLINEORIGINALFORMAT = "deadlineoriginalformat";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_IS_ENABLED = "is_enabled";
    public static final String FIELD_PLATFORM = "platform";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_LOGIN_EMAIL = "login_email";
    public static final String FIELD_OLD_TOKEN = "oldtoken";
    public static final String FIELD_NEW_TOKEN = "newtoken";
    public static final String FIELD_TASKPARENT = "taskparent";
    public static final String FIELD_SUBTASKS = "subtasks";
    public static final String FIELD_SUBTASKS_COMPLETE = "subtaskscomplete";
    public static final String FIELD_COLUMN_ID = "columnid";
    public static final String FIELD_TAGS = "tags";
    public static final String FIELD_TAG_IDS = "tag_ids";
    public static final String FIELD_TAG_ID = "tag_id";
    public static final String FIELD_TYPE_IDS = "type_ids";
    public static final String FIELD_CUSTOM_FIELDS = "customfields";
    public static final String FIELD_FIELD_ID = "field_id";
    /**
     * This is a different key from FIELD_FIELD_ID, which has an underscore.
     */
    public static final String FIELD_FIELDID = "fieldid";
    public static final String FIELD_EVENT = "event";
    public static final String EVENT_TYPE_BLOCK = "block";
    public static final String EVENT_TYPE_UNBLOCK = "unblock";
    public static final String EVENT_TYPE_EDIT_BLOCK = "editblock";
    public static final String FIELD_EVENTTYPE = "eventtype";
    public static final String FIELD_BLOCKED_REASON = "blockedreason";
    public static final String FIELD_LOGGEDTIME = "loggedtime";
    /**
     * This is a different key from FIELD_LOGGEDTIME. The two strings differ and are not
     * interchangeable.
     */
    public static final String FIELD_LOGEDTIME = "logedtime";
    public static final String FIELD_BLOCK_REASON = "blockreason";
    public static final String FIELD_EXCEEDING_REASON = "exceedingreason";
    public static final String FIELD_DETAILS = "details";
    public static final String FIELD_REALNAME = "realname";
    public static final String FIELD_RETURN_TASK_DETAILS = "returntaskdetails";

    public static final String FIELD_WORKFLOW = "workflow";
    public static final String FIELD_WORKFLOW_ID = "workflow_id";

    public static final String FUNCTION_GET_ALL_SUBDOMAINS_FOR_EMAIL = "get_all_subdomains_for_email";
    public static final String FUNCTION_LOGIN = "login";

    public static final String FUNCTION_GET_ALL_TASKS = "get_all_tasks";
    public static final String FUNCTION_GET_TASK_DETAILS = "get_task_details";
    public static final String FUNCTION_MOVE_TASK = "move_task";
    public static final String FUNCTION_EDIT_TASK = "edit_task";
    public static final String FUNCTION_ADD_COMMENT = "add_comment";
    public static final String FUNCTION_BLOCK_TASK = "block_task";
    public static final String FUNCTION_LOG_TIME = "log_time";
    public static final String FUNCTION_CREATE_NEW_TASK = "create_new_task";
    public static final String FUNCTION_DELETE_TASK = "delete_task";
    public static final String FUNCTION_ADD_ATTACHMENT = "add_attachment";
    public static final String FUNCTION_ADD_SUBTASK = "add_subtask";
    public static final String FUNCTION_EDIT_SUBTASK = "edit_subtask";
    public static final String FUNCTION_REGISTER_DEVICE_TOKEN = "register_device_token";
    public static final String FUNCTION_UNREGISTER_DEVICE_TOKEN = "unregister_device_token";
    public static final String FUNCTION_GET_ALL_AVATAR_URLS = "get_all_users_avatars";
    public static final String FUNCTION_GET_ATTACHMENT = "get_attachment";
    public static final String FUNCTION_GET_TASKS_FOR_CELL = "get_tasks_for_cell";
    public static final String FUNCTION_SEARCH_TASKS_FOR_CELL = "search_tasks_for_cell";
    public static final String FUNCTION_SEARCH_TASKS_WITH_QUERY = "search_tasks_with_query";
    public static final String FUNCTION_GET_SEARCH_FILTERS = "get_search_filters";
    public static final String FUNCTION_GET_BOARD_SETTINGS = "get_board_settings";
    public static final String FUNCTION_APPROVE_LOGIN_REQUEST = "verify_login_authentication";
    public static final String FUNCTION_LOCK_USER_ACCOUNT = "lock_user_account";

    public static final String FUNCTION_GET_CURRENT_BOARD_STRUCTURE = "get_current_board_structure";
    public static final String FUNCTION_ADD_BOARD_TO_FAVOURITES = "add_board_to_favourites";
    public static final String FUNCTION_REMOVE_BOARD_FROM_FAVOURITES = "remove_board_from_favourites";
    public static final String FUNCTION_GET_FAVOURITE_BOARDS = "get_favourite_boards";
    public static final String FUNCTION_GET_CUSTOM_FIELDS = "customFields";
    public static final String FUNCTION_GET_LINKED_CARDS = "get_linked_cards";
    public static final String FUNCTION_GET_INLINE_IMAGES = "get_inline_images";
    public static final String FUNCTION_SET_PUSH_AUTHENTICATION_STATUS = "set_push_authentication_status";
    public static final String FUNCTION_GET_PROJECTS_AND_BOARDS = "get_projects_and_boards";
    public static final String FUNCTION_GET_GLOBAL_TASK_TYPES = "getGlobalTaskTypes";
    public static final String FUNCTION_GET_BOARD_TASK_TYPES = "getBoardTaskTypes";
    public static final String FUNCTION_GET_GLOBAL_TAGS = "getGlobalTags";
    public static final String FUNCTION_GET_BOARD_TAGS = "getBoardTags";

    /**
     * These sets are matched by string value. A function name routes the same way as any other
     * constant with the same string.
     */
    private static final Set<String> apiV2GetFunctions = new HashSet<>(Arrays.asList(FUNCTION_GET_LINKED_CARDS,
            FUNCTION_GET_CURRENT_BOARD_STRUCTURE,
            FUNCTION_GET_FAVOURITE_BOARDS,
            FUNCTION_GET_BOARD_TASK_TYPES,
            FUNCTION_GET_BOARD_TAGS));
    /**
     * These functions go through the v2 API like the ones above. They sit in a separate set, so
     * they are handled apart from the plain GET set.
     */
    private static final Set<String> apiV2PostGetFunctions = new HashSet<>(Arrays.asList(FUNCTION_GET_CUSTOM_FIELDS,
            FUNCTION_GET_GLOBAL_TASK_TYPES,
            FUNCTION_GET_GLOBAL_TAGS));
    private static final Set<String> apiV2PutFunctions = new HashSet<>(Collections.singletonList(FUNCTION_ADD_BOARD_TO_FAVOURITES));
    private static final Set<String> apiV2DeleteFunctions = new HashSet<>(Collections.singletonList(FUNCTION_REMOVE_BOARD_FROM_FAVOURITES));

    /**
     * This map is static, so it is shared by every service instance for the life of the process.
     * HashMap is not synchronized, so any access from more than one thread needs outside locking.
     */
    private static final HashMap<String, String> replacedInlineImages = new HashMap<>();
    /**
     * This pattern is anchored to the start of the path. It requires exactly 20 ASCII letters or
     * digits after "/inlineImages/".
     */
    private static final Pattern inlineImagePattern = Pattern.compile("^/inlineImages/[a-zA-Z0-9]{20}");

    /**
     * This set is static like the map above and is not synchronized, so the same locking rule
     * applies to it.
     */
    private static final HashSet<String> inlineImagesInProgress = new HashSet<>();

    /**
     * JobIntentService needs every enqueueWork call for this class to use the same job ID.
     * Changing the value means changing every caller with it.
     */
    public static final int JOB_ID = 666;

    public static final String FIELD_TIMEZONE = "timezone";

    public static final String FIELD_TITLE = "title";
    public static final String FIELD_ALL_PROPERTIES_LOCKED = "all_properties_are_locked";
    public static final String FIELD_FORMAT = "format";
    /**
     * This has the same value as FIELD_NAME, so both constants address the same key.
     */
    public static final String FIELD_TYPE_NAME = "name";
    public static final String FIELD_CARD_COLOR_SYNC = "card_color_sync";
    public static final String FIELD_IMMUTABLE = "immutable";
    public static final String FIELD_MOBILE_LOGIN = "mobile_login";
    public static final String FIELD_UNIQUE_NAME = "uniqueName";
    public static final String FIELD_MANDATORY = "mandatory";
    public static final String FIELD_TEXTFORMAT = "textformat";
    public static final String FIELD_SEARCH_FILTER_ID = "searchFilterId";
    public static final String FIELD_SEARCH_QUERY = "searchQuery";
    public static final String FIELD_IDS = "field_ids";

    public static final String ACTION_EXECUTE_FUNCTION = "com.lornebex.android.execute_function";
    public static final String EXTRA_FUNCTION_NAME = "extra_function_name";
    public static final String EXTRA_ID = "extra_function_id";
    public static final String EXTRA_ID_ARRAY = "extra_function_id_array";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";
    public static final String EXTRA_FUNCTION_STATUS = "extra_function_status";
    public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
    public static final String EXTRA_SERVER_MESSAGE = "extra_server_message";
    public static final String EXTRA_EXTRA_SENT = "extra_extra_sent";
    public static final String EXTRA_OLD_VALUES = "extra_old_values";
    public static final String EXTRA_TASK_IDS = "extra_task_ids";
    public static final String EXTRA_BACKEND_VERSION = "EXTRA_BACKEND_VERSION";
    public static final String EXTRA_EXCEPTION = "extra_exception";
    public static final String EXTRA_EXCEPTION_MESSAGEID = "extra_exception_message";


    /**
     * 60 * 1000 = 60,000 ms.
     */
    public static final int CONNECTION_TIMEOUT = 60 * 1000; //60 second
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. This fits in an int, whose limit is 2,147,483,647,
     * but the same int product overflows past about 24.8 days. Any longer timeout needs a long
     * literal.
     */
    public static final int CACHE_TIMEOUT = 7 * 24 * 60 * 60 * 1000; // 1 week timeout

    /**
     * It extends IOException, so any caller that catches IOException also catches the
     * no-connection case.
     */
    public static class NoInternetConnectionException extends IOException {

        NoInternetConnectionException() {
            super();
        }
    }

    static String getGetAllSubdomainsForEmailURL(Context context) {
        return context.getResources().getString(R.string.get_all_subdomains_path);
    }


    static String getApiV1Url(Context context) {
        // The subdomain is inserted into the host as is. If no subdomain is stored, Java string
        // concatenation yields the host "null.lornebex.com".
        return "https://" + LornebexPreferences.getLastSubdomain(context) + ".lornebex.com/index.php/api/lornebex/";
    }

    /**
     * This URL is built from the same subdomain as v1, so it has the same null behaviour.
     */
    static String getApiV2Url(Context context) {
        return "https://" + LornebexPreferences.getLastSubdomain(context) + ".lornebex.com/api/v2/";
    }

    /**
     * This URL is also built from the stored subdomain, with the same null behaviour.
     */
    static String getApiV3Url(Context context) {
        return "https://" + LornebexPreferences.getLastSubdomain(context) + ".lornebex.com/apiv3/";
    }

    /**
     * JobIntentService calls this on its own background thread, one piece of work at a time.
     * Blocking network I/O is therefore allowed here.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        processRequest(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void processRequest(Intent data) {
        String action = data.getAction();
        // Only ACTION_EXECUTE_FUNCTION is handled. TextUtils.equals tolerates a null action, and
        // any other action is ignored without a broadcast.
        if (TextUtils.equals(action, ACTION_EXECUTE_FUNCTION)) {

            String functionName = data.getStringExtra(EXTRA_FUNCTION_NAME);
            // A missing ID reads as 0 and a missing request code as 0. Receivers cannot tell these
            // defaults from values that were really sent as 0.
            long id = data.getLongExtra(EXTRA_ID, 0);
            int requestCode = data.getIntExtra(EXTRA_REQUEST_CODE, 0);
            Bundle extras = data.getExtras();

            if (isConnectedToNetwork(this)) {

                // EXTRA_FUNCTION_NAME must be set. When the device is online, a missing name
                // throws here. When offline, it is passed to the failure broadcast as null.
                if (functionName.equals(FUNCTION_GET_ALL_SUBDOMAINS_FOR_EMAIL)) {
                    // Subdomain lookup has its own handler because its URL comes from a string
                    // resource. The v1/v2/v3 URLs below depend on the stored subdomain.
                    processFunctionGetAllSubdomainsForEmail(action, functionName, extras, requestCode);
                } else {
                    processFunction(action, functionName, id, extras, requestCode);
                }
            } else {
                // When offline, no request is attempted. Callers get a failure broadcast carrying
                // NoInternetConnectionException, together with the original extras and request
                // code.
                sendBroadcastRequestFailed(this, action, functionName, requestCode, extras, new NoInternetConnectionException(), null);
            }
        }
    }


}
