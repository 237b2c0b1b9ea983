/*
 * Runs the app's server calls as queued background work and stores the replies in the local
 * content provider. Static helper methods build an intent with ACTION_EXECUTE_FUNCTION, a function
 * name, request fields and a request code, then enqueue it; onHandleWork passes it to
 * processRequest, which checks the network and calls processFunction. processFunction picks a v1,
 * v2 or v3 URL, an HTTP method and a body from the function name, then hands a successful body to
 * processResponse, which routes JSON and binary functions to their own parsers and the rest
 * through processXMLResponse and processElement. The outcome goes out as a local broadcast
 * carrying the function name, the request code and the sender's extras. Two static collections are
 * shared between callers and jobs: the map of inline images swapped for local files, and the set
 * of image URLs still downloading.
 */
package com.lornebex.android.Data;
import static com.lornebex.android.Data.LornebexContentProvider.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.MFA.OtpSourceException;
import com.lornebex.android.Model.Attachment;
import com.lornebex.android.Model.Column;
import com.lornebex.android.Model.Lane;
import com.lornebex.android.Model.SearchFilter;
import com.lornebex.android.R;
import com.lornebex.android.Utilities.General;
import com.lornebex.android.Utilities.ImageUtils;
import com.lornebex.android.Utilities.MultipartHttpUtility;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import mf.javax.xml.parsers.DocumentBuilder;
import mf.javax.xml.parsers.DocumentBuilderFactory;
import mf.javax.xml.parsers.ParserConfigurationException;
import mf.org.w3c.dom.Document;
import mf.org.w3c.dom.Element;
import mf.org.w3c.dom.Node;
import mf.org.w3c.dom.NodeList;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

/**
 * JobIntentService hands each enqueued intent to onHandleWork on a background worker thread, so
 * the HTTP calls, XML and JSON parsing and content-provider writes below run off the main thread.
 * The static helpers near the end of the class run on whatever thread calls them.
 */
public class LornebexService extends JobIntentService {
    public static final String TAG = "LornebexService";
    private static final String PLATFORM_ANDROID = "android";
    /**
     * Key names of request and response fields. Many methods below write the same keys as string
     * literals rather than through these constants, so renaming a constant does not change what is
     * sent or read; search for the literal text as well.
     */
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
    /**
     * Two spellings exist because the v2 JSON replies use field_id while the XML task replies use
     * fieldid; processGetCustomFields and processTask each read their own.
     */
    public static final String FIELD_FIELD_ID = "field_id";
    public static final String FIELD_FIELDID = "fieldid";
    public static final String FIELD_EVENT = "event";
    /**
     * Values of the event extra that processElementBlockTask switches on; blockTask, unblockTask
     * and editBlockReason each set one, and the same string also reaches the server in the JSON
     * body.
     */
    public static final String EVENT_TYPE_BLOCK = "block";
    public static final String EVENT_TYPE_UNBLOCK = "unblock";
    public static final String EVENT_TYPE_EDIT_BLOCK = "editblock";
    public static final String FIELD_EVENTTYPE = "eventtype";
    public static final String FIELD_BLOCKED_REASON = "blockedreason";
    /**
     * logTime sends the duration under loggedtime as a float, which processFunction turns into
     * text with Float.toString, while processTask reads the stored time back from the logedtime
     * tag of task XML, so both spellings are in use.
     */
    public static final String FIELD_LOGGEDTIME = "loggedtime";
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

    /**
     * Each function name doubles as the last path segment of the v1 URL, unless the switch in
     * processFunction gives it another address, and as the key that chooses a response parser in
     * processResponse and processElement.
     */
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
     * Membership in these four sets decides the HTTP method in processFunction; a name in none of
     * them is sent as a POST with a JSON or multipart body. A v2 function added to the URL switch
     * must also be added to one of these sets, or it is posted to its v2 address with a JSON body.
     */
    private static final Set<String> apiV2GetFunctions = new HashSet<>(Arrays.asList(FUNCTION_GET_LINKED_CARDS,
            FUNCTION_GET_CURRENT_BOARD_STRUCTURE,
            FUNCTION_GET_FAVOURITE_BOARDS,
            FUNCTION_GET_BOARD_TASK_TYPES,
            FUNCTION_GET_BOARD_TAGS));
    /**
     * The request body for these carries only the field_ids, tag_ids and type_ids extras; every
     * other extra of these intents stays on the device and only comes back in the result
     * broadcast.
     */
    private static final Set<String> apiV2PostGetFunctions = new HashSet<>(Arrays.asList(FUNCTION_GET_CUSTOM_FIELDS,
            FUNCTION_GET_GLOBAL_TASK_TYPES,
            FUNCTION_GET_GLOBAL_TAGS));
    /**
     * PUT and DELETE requests carry no body; the board id is already in the path, taken from the
     * EXTRA_KEY_BOARD_ID extra.
     */
    private static final Set<String> apiV2PutFunctions = new HashSet<>(Collections.singletonList(FUNCTION_ADD_BOARD_TO_FAVOURITES));
    private static final Set<String> apiV2DeleteFunctions = new HashSet<>(Collections.singletonList(FUNCTION_REMOVE_BOARD_FROM_FAVOURITES));

    /**
     * Maps a local file URI string, as produced by Uri.fromFile, to the server path it replaced in
     * a task description. replaceInlineImage fills it for request code 139, getTaskDetails clears
     * it before each details request, and replaceBackInlineImagesWithOriginalUrls reads it so
     * editTask sends server paths rather than device paths. Being static, it is shared by every
     * caller and job in the process.
     */
    private static final HashMap<String, String> replacedInlineImages = new HashMap<>();
    /**
     * find() with the leading anchor accepts only a string that starts with this path, followed by
     * at least twenty letters or digits. A src of /inlineImages/ plus twenty alphanumerics
     * matches, while a full https URL to the same image, or a hyphen among the first twenty
     * characters after the slash, does not, and such a src is left alone by getInlineImage.
     */
    private static final Pattern inlineImagePattern = Pattern.compile("^/inlineImages/[a-zA-Z0-9]{20}");

    /**
     * URLs whose download job has been enqueued and has not yet ended. getInlineImage adds a URL
     * before enqueueing, processRequest removes it after the job ends whether it worked or not,
     * and gettingInlineImagesIsFinished reports whether it is empty; a URL in the set is not
     * enqueued again.
     */
    private static final HashSet<String> inlineImagesInProgress = new HashSet<>();

    /**
     * Every enqueueWork call in this class passes this same id, as JobIntentService expects one id
     * for all work sent to one service class.
     */
    public static final int JOB_ID = 666;

    public static final String FIELD_TIMEZONE = "timezone";

    public static final String FIELD_TITLE = "title";
    public static final String FIELD_ALL_PROPERTIES_LOCKED = "all_properties_are_locked";
    public static final String FIELD_FORMAT = "format";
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

    /**
     * The only action processRequest acts on. Result broadcasts reuse it as their own action, so a
     * receiver registered for it sees every function's result and must filter by
     * EXTRA_FUNCTION_NAME and EXTRA_REQUEST_CODE.
     */
    public static final String ACTION_EXECUTE_FUNCTION = "com.lornebex.android.execute_function";
    public static final String EXTRA_FUNCTION_NAME = "extra_function_name";
    public static final String EXTRA_ID = "extra_function_id";
    public static final String EXTRA_ID_ARRAY = "extra_function_id_array";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";
    /**
     * True or false on every result broadcast; processElementLogin also puts it inside its result
     * bundle, where a false value tells processFunction to report a failure.
     */
    public static final String EXTRA_FUNCTION_STATUS = "extra_function_status";
    public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
    public static final String EXTRA_SERVER_MESSAGE = "extra_server_message";
    /**
     * Holds the bundle the request was made with, including the function name, the request fields
     * and, after a 200 or 204 reply, the backend version; receivers read their own input back from
     * it.
     */
    public static final String EXTRA_EXTRA_SENT = "extra_extra_sent";
    /**
     * editTask stores the caller's old ContentValues under this key; processFunction never sends
     * it, so it only returns to the receiver inside EXTRA_EXTRA_SENT.
     */
    public static final String EXTRA_OLD_VALUES = "extra_old_values";
    public static final String EXTRA_TASK_IDS = "extra_task_ids";
    /**
     * Filled by processFunction from a response header before the reply is parsed; the value is
     * null when the reply has no such header.
     */
    public static final String EXTRA_BACKEND_VERSION = "EXTRA_BACKEND_VERSION";
    /**
     * The exception travels as a Serializable extra; EXTRA_EXCEPTION_MESSAGEID next to it holds
     * the string resource chosen for it.
     */
    public static final String EXTRA_EXCEPTION = "extra_exception";
    public static final String EXTRA_EXCEPTION_MESSAGEID = "extra_exception_message";


    /**
     * Milliseconds: 60 * 1000 is 60000. It is passed to setConnectTimeout, so a server that cannot
     * be reached within a minute gives a SocketTimeoutException, which getExceptionMessageID maps
     * through its IOException branch to the unknown-error text.
     */
    public static final int CONNECTION_TIMEOUT = 60 * 1000; //60 second
    /**
     * In milliseconds: 7 * 24 * 60 * 60 * 1000 is 604800000, which still fits in an int whose
     * limit is 2147483647, so the product does not overflow. boardStructureNeedsUpdate and
     * boardSettingsNeedUpdate compare it with the age of a stored timestamp.
     */
    public static final int CACHE_TIMEOUT = 7 * 24 * 60 * 60 * 1000; // 1 week timeout

    /**
     * Created only in processRequest when isConnectedToNetwork reports no connection. It is an
     * IOException, so getExceptionMessageID tests for it before its generic IOException branch in
     * order to map it to the connection-problem text.
     */
    public static class NoInternetConnectionException extends IOException {

        NoInternetConnectionException() {
            super();
        }
    }

    /**
     * The address comes from a string resource and not from the stored subdomain, so it can be
     * used before any subdomain is known; processFunctionGetAllSubdomainsForEmail posts the email
     * to it.
     */
    static String getGetAllSubdomainsForEmailURL(Context context) {
        return context.getResources().getString(R.string.get_all_subdomains_path);
    }


    static String getApiV1Url(Context context) {
        // The subdomain is inserted into the host as is. If no subdomain is stored, Java string
        // concatenation yields the host "null.lornebex.com".
        return "https://" + LornebexPreferences.getLastSubdomain(context) + ".lornebex.com/index.php/api/lornebex/";
    }

    /**
     * Read on every call, so a change of the stored subdomain applies to the next request built.
     * processFunction appends resource paths such as boards/<id>/tags to this base.
     */
    static String getApiV2Url(Context context) {
        return "https://" + LornebexPreferences.getLastSubdomain(context) + ".lornebex.com/api/v2/";
    }

    /**
     * Base for search and saved search filters; processFunction appends the resource name and its
     * query string.
     */
    static String getApiV3Url(Context context) {
        return "https://" + LornebexPreferences.getLastSubdomain(context) + ".lornebex.com/apiv3/";
    }

    /**
     * JobIntentService calls this on its worker thread once per enqueued intent and treats the
     * work as done when it returns, so everything processRequest does, including the result
     * broadcast, happens inside this call.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        processRequest(intent);
    }


    /**
     * Passes straight to JobIntentService, which queues the intent for onHandleWork.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents with any other action are ignored without a broadcast. The steps are: read the
     * function name, id and request code, check the network, run the request, and finally release
     * an inline-image URL so that it can be fetched again later.
     */
    private void processRequest(Intent data) {
        String action = data.getAction();
        if (TextUtils.equals(action, ACTION_EXECUTE_FUNCTION)) {

            // Every intent must carry a function name; without one the equals call below throws
            // before any broadcast is sent.
            String functionName = data.getStringExtra(EXTRA_FUNCTION_NAME);
            // EXTRA_ID defaults to 0 and reaches the XML handlers as functionId. For task details,
            // create, move, edit, block and delete the helpers set it to the board id, while
            // addSubTask, editSubTask and several others leave it out, so 0 arrives.
            long id = data.getLongExtra(EXTRA_ID, 0);
            int requestCode = data.getIntExtra(EXTRA_REQUEST_CODE, 0);
            // The whole extras bundle is passed on, including EXTRA_FUNCTION_NAME,
            // EXTRA_REQUEST_CODE and EXTRA_ID. processFunction skips those keys when it builds a
            // JSON body, and the same bundle later rides back to the caller as EXTRA_EXTRA_SENT.
            Bundle extras = data.getExtras();

            // Offline requests never reach the server: the failure broadcast carries a
            // NoInternetConnectionException, which becomes the connection-problem message id.
            if (isConnectedToNetwork(this)) {

                // The subdomain lookup has its own method because it posts a form-encoded body to
                // a fixed address and needs no stored subdomain, API key or OTP.
                if (functionName.equals(FUNCTION_GET_ALL_SUBDOMAINS_FOR_EMAIL)) {
                    processFunctionGetAllSubdomainsForEmail(action, functionName, extras, requestCode);
                } else {
                    processFunction(action, functionName, id, extras, requestCode);
                }
            } else {
                sendBroadcastRequestFailed(this, action, functionName, requestCode, extras, new NoInternetConnectionException(), null);
            }
            // A finished download, failed or not, no longer counts as in progress.
            if (FUNCTION_GET_INLINE_IMAGES.equals(functionName)) {
                inlineImagesInProgress.remove(extras.getString("url"));
            }
        }
    }

	/**
	 * Works in two phases. The first builds the URL, headers and body; any exception there,
	 * including one from getOtp or a malformed URL, is broadcast as a failure and the method
	 * returns. The second reads the reply: 200 or 204 goes to processResponse, whose bundle can
	 * still turn the result into a failure, and any other status or exception is broadcast as a
	 * failure together with whatever text tryToParseServerError finds.
	 */
	private void processFunction(String broadcastAction, String functionName, long functionID, Bundle extra, int requestCode) {
		StringBuilder urlStringBuilder;
		switch (functionName) {
			case FUNCTION_GET_CURRENT_BOARD_STRUCTURE: {
				// Board ids come from the request extras as longs; a missing key reads as 0 and
				// the URL then names board 0.
				long boardId = extra.getLong("boardid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "boards/" + boardId + "/currentStructure/");
				break;
			}
			case FUNCTION_GET_FAVOURITE_BOARDS:
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "myFavoriteBoards");
				break;
			// Both favourite calls share one address; apiV2PutFunctions and apiV2DeleteFunctions
			// later make one a PUT and the other a DELETE. The board id is read from
			// EXTRA_KEY_BOARD_ID, which addBoardToFavourites and removeBoardFromFavourites put
			// straight on the intent.
			case FUNCTION_ADD_BOARD_TO_FAVOURITES:
			case FUNCTION_REMOVE_BOARD_FROM_FAVOURITES: {
				long boardId = extra.getLong("EXTRA_KEY_BOARD_ID");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "myFavoriteBoards/" + boardId);
				break;
			}
			// No board id is in the path; the field ids go in the POST body built below, and
			// processGetCustomFields takes the board id from the request extras instead.
			case FUNCTION_GET_CUSTOM_FIELDS:
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "customFields");
				break;
			case FUNCTION_GET_LINKED_CARDS: {
				long taskid = extra.getLong("taskid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "cards/" + taskid + "/linkedCards/");
				break;
			}
			case FUNCTION_GET_BOARD_TASK_TYPES: {
				long boardid = extra.getLong("boardid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "boards/" + boardid + "/cardTypes");
				break;
			}
			case FUNCTION_GET_BOARD_TAGS: {
				long boardid = extra.getLong("boardid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "boards/" + boardid + "/tags");
				break;
			}
			// Global types and tags are requested by id; processGetBoardTaskTypes and
			// processGetBoardTags enqueue these calls with the ids they have just read from the
			// board-level reply.
			case FUNCTION_GET_GLOBAL_TASK_TYPES:
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "cardTypes");
				break;
			// The is_enabled filter goes in the query string while the tag ids go in the override
			// body, so both reach the server on one request.
			case FUNCTION_GET_GLOBAL_TAGS:
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "tags");
				urlStringBuilder.append("?is_enabled=1");
				break;
			// Unlike the other calls, this one takes its subdomain, and below its API key and OTP,
			// from values stored in the extras when unregisterDeviceToken was called, so it still
			// addresses the account that held the token if the preferences change before the job
			// runs.
			case FUNCTION_UNREGISTER_DEVICE_TOKEN:
				String subdomain = extra.getString("subdomain");
				urlStringBuilder = new StringBuilder("https://" + subdomain + ".service.example/index.php/api/app/" + functionName + "/");
				break;
			// The user id comes from preferences at the time the job runs, and shared_with_all=1
			// is sent as a fixed flag beside it.
			case FUNCTION_GET_SEARCH_FILTERS:
				urlStringBuilder = new StringBuilder(getApiV3Url(this) + "searchfilters?userid[]=" + LornebexPreferences.getUserId(this) + "&shared_with_all=1");
				break;
			case FUNCTION_SEARCH_TASKS_FOR_CELL:
			case FUNCTION_SEARCH_TASKS_WITH_QUERY:
				// The query is URL-encoded with URLEncoder, which writes a space as + and other
				// reserved characters as %XX; for example a b&c becomes a+b%26c. UTF-8 is a
				// charset every Java platform must support, so the catch branch that leaves the
				// query raw is not expected to run.
				String query = extra.getString("searchQuery");
				try {
					query = URLEncoder.encode(query, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.e(TAG, "Could not encode query");
				}
				urlStringBuilder = new StringBuilder(getApiV3Url(this) + "search?searchquery=" + query);
				break;

			default:
				// Default case for v1 functions: the name becomes a path segment with a trailing
				// slash, so move_task is posted to the v1 base followed by move_task/.
				urlStringBuilder = new StringBuilder(getApiV1Url(this) + functionName + "/");
				break;
		}

		HttpURLConnection connection;
		try {
			// A MalformedURLException raised here reaches the catch below and is mapped by
			// getExceptionMessageID to the domain-error text.
			URL url = new URL(urlStringBuilder.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			// Sent on every request built in this method and in the subdomain lookup.
			connection.addRequestProperty("k-mobile", "1");

			// Login sends no credentials at all; unregister_device_token uses the key and OTP
			// captured in its extras; every other function sends the current stored API key and a
			// fresh OTP from MfaManager. An exception from getOtp stops the request here and is
			// reported as a failure by the catch below.
			if (!functionName.equalsIgnoreCase(FUNCTION_LOGIN)) {
				if (!functionName.equalsIgnoreCase(FUNCTION_UNREGISTER_DEVICE_TOKEN)) {
					connection.addRequestProperty("apikey", LornebexPreferences.getApiKey(this));
					connection.addRequestProperty("otp", MfaManager.getInstance(this).getOtp());
				} else {
					connection.addRequestProperty("apikey", extra.getString("apikey"));
					// The OTP header falls back to an empty value when unregisterDeviceToken could
					// not get an OTP.
					connection.addRequestProperty("otp", extra.getString("otpkey", ""));
				}
			}

			// GET requests have no body, so any extras beyond those used in the URL above never
			// reach the server and only come back in the broadcast.
			if (functionName.equals(FUNCTION_SEARCH_TASKS_FOR_CELL) || functionName.equals(FUNCTION_SEARCH_TASKS_WITH_QUERY)
					|| functionName.equals(FUNCTION_GET_SEARCH_FILTERS) || apiV2GetFunctions.contains(functionName)) {
				connection.setRequestMethod("GET");
			} else if (apiV2PostGetFunctions.contains(functionName)) {
				// POST with a method override so the id lists travel in the body
				connection.setRequestMethod("POST");
				// The server is told to treat this POST as a GET; setDoOutput must be set before
				// getOutputStream is called further down.
				connection.addRequestProperty("x-http-method-override", "GET");
				connection.setDoOutput(true);

				// Only the three id-list keys are copied into the form body. Each array becomes
				// one comma-separated value: type_ids {3, 7, 12} gives the pair type_ids=3,7,12,
				// which Uri.Builder then percent-encodes.
				Uri.Builder builderCustomFields = new Uri.Builder();
				for (String k : extra.keySet()) {
					if (TextUtils.equals(k, "field_ids") || TextUtils.equals(k, "tag_ids") || TextUtils.equals(k, "type_ids")) {
						long[] ids = extra.getLongArray(k);
						// A null or empty array is skipped, so no key is sent with an empty value.
						if (ids != null && ids.length > 0) {
							StringBuilder idsString = new StringBuilder();
							for (long id : ids) {
								idsString.append(id).append(",");
							}
							// Removes the trailing comma left by the loop; the array is known to
							// be non-empty here, so at least one comma exists.
							idsString.deleteCharAt(idsString.length() - 1);
							builderCustomFields.appendQueryParameter(k, idsString.toString());
						}
					}
				}

				// The encoded pairs are written as the body; closing the writer and stream
				// completes it, and the reply is read later through getResponseCode.
				String encodedQuery = builderCustomFields.build().getEncodedQuery();
				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
				writer.write(encodedQuery);
				writer.flush();
				writer.close();
				outputStream.close();
			} else if (apiV2PutFunctions.contains(functionName)) {
				// PUT and DELETE go out without a body when getResponseCode is called below.
				connection.setRequestMethod("PUT");
			} else if (apiV2DeleteFunctions.contains(functionName)) {
				connection.setRequestMethod("DELETE");
			} else {
				// All remaining functions, which include the v1 calls and unregister_device_token,
				// are posted with either a multipart or a JSON body.
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Attachments are uploaded as multipart form data: a params field holding taskid
				// and boardid as JSON, and a file part read from the filepath extra.
				// getFinalizedUrlConnection returns the connection whose reply is read below, so
				// it replaces the local variable.
				if (functionName.equals(FUNCTION_ADD_ATTACHMENT)) {
					MultipartHttpUtility multipartHttpUtility = new MultipartHttpUtility(connection, "UTF-8");
					JSONObject jsonParam = new JSONObject();
					jsonParam.put("taskid", extra.getLong("taskid"));
					jsonParam.put("boardid", extra.getLong("boardid"));

					String params = jsonParam.toString();
					multipartHttpUtility.addFormField("params", params);
					String path = extra.getString("filepath", "");
					multipartHttpUtility.addFilePart("file", new File(path));
					connection = multipartHttpUtility.getFinalizedUrlConnection();
				} else {
					// Every other extra becomes a JSON string property. The id keys listed below
					// are read as longs and loggedtime as a float, then turned into text;
					// everything else is read with getString, which returns null for a value of
					// another type, so an int or long stored under an unlisted key is left out of
					// the body.
					Set<String> keys = extra.keySet();
					JSONObject jsonParam = new JSONObject();
					for (String k : keys) {
						String value;
						// Bookkeeping keys of the intent itself; they never go to the server but
						// still come back in EXTRA_EXTRA_SENT.
						if (TextUtils.equals(k, EXTRA_FUNCTION_NAME) || TextUtils.equals(k, EXTRA_ID)
								|| TextUtils.equals(k, EXTRA_REQUEST_CODE) || TextUtils.equals(k, "EXTRA_KEY_TASK_ID")
								|| TextUtils.equals(k, EXTRA_OLD_VALUES)) {
							continue;
						}
						// These keys must be stored as longs in the bundle: getLong returns 0 for
						// a missing key or a value of another type, so a taskid put as a String
						// would be sent as 0. A stored 42 is sent as the string 42.
						if (TextUtils.equals(k, "boardid") || TextUtils.equals(k, "taskid") || TextUtils.equals(k, "subtaskid")
								|| TextUtils.equals(k, "status") || TextUtils.equals(k, "attempt_id")) {
							value = Long.toString(extra.getLong(k));
						} else if (TextUtils.equals(k, "loggedtime")) {
							value = Float.toString(extra.getFloat(k));
						} else {
							value = extra.getString(k);
						}
						if (value != null) {
							jsonParam.put(k, value);
						}
					}

					// The JSON text is written as UTF-8 bytes.
					byte[] postDataBytes = jsonParam.toString().getBytes(StandardCharsets.UTF_8);
					OutputStream outputStream = connection.getOutputStream();
					outputStream.write(postDataBytes);
					outputStream.close();
				}
			}
		} catch (Exception e) {
			// The failure is broadcast first and then logged; no reply is read.
			notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra, e);
			printError(e, broadcastAction, functionName);
			return;
		}

		try {
			// For GET, PUT and DELETE this call is what sends the request; for the POST variants
			// the body has already been written above.
			int responseCode = connection.getResponseCode();
			// Both 200 and 204 count as success. A 204 reply has no body, which
			// processRemoveBoardFromFavourites does not need because it never reads the stream.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				InputStream inputStream = connection.getInputStream();
				// The version value, or null when the reply has none, is stored in the request
				// extras so it returns to the caller inside EXTRA_EXTRA_SENT.
				String version = connection.getHeaderField("X-Lornebex-Version");
				extra.putString(EXTRA_BACKEND_VERSION, version);
				Bundle result = processResponse(inputStream, functionName, functionID, extra);
				// Three outcomes are possible from a parsed reply. A bundle with a false status,
				// which only processElementLogin produces, becomes a failure carrying
				// APIKEYException when its message id is the API-key text, and an
				// HttpResponseException with the 200 or 204 code otherwise. A String error
				// message, set by the move, edit, delete and edit-subtask handlers, becomes a
				// failure with that text. Anything else, null included, is a success.
				if (result != null && result.containsKey(EXTRA_FUNCTION_STATUS) && !result.getBoolean(EXTRA_FUNCTION_STATUS)) {
					notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra,
							result.getInt(EXTRA_ERROR_MESSAGE) == R.string.youneedgenerateapikey ? new APIKEYException() : new HttpResponseException(responseCode));
				} else if (result != null && result.get(EXTRA_ERROR_MESSAGE) instanceof String) {
					// A status list refused the change: its text is the server's message.
					sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra,
							new HttpResponseException(responseCode), result.getString(EXTRA_ERROR_MESSAGE));
				} else {
					// Handlers that return null produce a success broadcast with no result keys,
					// so the receiver sees only the function name, request code and its own
					// extras.
					notifyFunctionResult(this, broadcastAction, functionName, result, true, requestCode, extra, null);
				}
			} else {
				// Any other status, 4xx and 5xx included, is reported with the parsed server text
				// when there is one, and the HTTP reason phrase otherwise.
				sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, new HttpResponseException(responseCode), tryToParseServerError(connection));
			}
		} catch (Exception e) {
			try {
				// Exceptions from reading or parsing the reply, such as a SAXException or
				// JSONException from a malformed body, land here and are mapped to the
				// parsing-problem text; tryToParseServerError may still find server text to send
				// along.
				sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, e, tryToParseServerError(connection));
			} catch (Exception e1) {
				notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra, e1);
				printError(e1, broadcastAction, functionName);
			}
		}
	}

	/**
	 * Posts every extra except the function name and request code as form fields, in practice
	 * login_email and mobile_login from getAllSubdomainsForEmail. Unlike processFunction it sends
	 * no API key or OTP, accepts only a 200 status, and answers with a list of subdomains under
	 * the key subdomains.
	 */
	private void processFunctionGetAllSubdomainsForEmail(String broadcastAction, String functionName, Bundle extra, int requestCode) {
		String visitUrl = getGetAllSubdomainsForEmailURL(this);
		URL url;
		HttpURLConnection connection;
		try {
			url = new URL(visitUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.addRequestProperty("k-mobile", "1");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			// Values are percent-encoded by Uri.Builder, as in an HTML form submission, rather
			// than sent as JSON.
			Uri.Builder builderFirst = new Uri.Builder();
			for (String k : extra.keySet()) {
				if (TextUtils.equals(k, EXTRA_FUNCTION_NAME) || TextUtils.equals(k, EXTRA_REQUEST_CODE)) {
					continue;
				}
				builderFirst.appendQueryParameter(k, extra.getString(k));
			}

			String query = builderFirst.build().getEncodedQuery();

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
		} catch (Exception e) {
			sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, e, null);
			return;
		}

		try {
			int responseCode = connection.getResponseCode();
			// Only 200 counts as success here; a 204 goes to the failure branch below.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				String jsonString = convertStreamToString(inputStream);
				JSONObject jObject = new JSONObject(jsonString);

				// The reply is JSON with a boolean response and a resparray: on true an array of
				// subdomain strings, on false an object describing the error. A missing response
				// key throws and reaches the outer catch.
				boolean result = jObject.getBoolean("response");
				if (result) {
					JSONArray arr = jObject.getJSONArray("resparray");
					ArrayList<String> domaindsInArray = new ArrayList<>();

					// One unreadable entry fails the whole lookup; no partial list is broadcast.
					for (int i = 0; i < arr.length(); i++) {
						try {
							domaindsInArray.add(arr.getString(i));
						} catch (JSONException e) {
							/**
							 * Log the parsing error for debugging
							 */
							Log.d(TAG, "Error parsing JSON", e);
							FirebaseCrashlytics.getInstance().recordException(e);
							notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra, e);
							return;
						}
					}
					Bundle extraToSend = new Bundle();
					extraToSend.putStringArrayList("subdomains", domaindsInArray);
					notifyFunctionResult(this, broadcastAction, functionName, extraToSend, true, requestCode, extra, null);
				} else {
					// When resparray is not an object the message stays empty and the fallback
					// text below is used.
					String errorMessage = "";
					try {
						errorMessage = jObject.getJSONObject("resparray").toString();
					} catch (Exception e) {
						/**
						 * Log the parsing error for debugging
						 */
						Log.d(TAG, "Error parsing resparray", e);
						FirebaseCrashlytics.getInstance().recordException(e);
					}
					// The failure carries an HttpResponseException with the 200 code, since the
					// server answered and the refusal is only in the body.
					errorMessage = !TextUtils.isEmpty(errorMessage) ? errorMessage : getString(R.string.server_returned_unknown_error);
					sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, new HttpResponseException(responseCode), errorMessage);
				}
			} else {
				sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, new HttpResponseException(responseCode), tryToParseServerError(connection));
			}
		} catch (Exception e) {
			sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, e, tryToParseServerError(connection));
		}
	}

	/**
	 * Looks for a readable message in an XML error body. It walks the root's direct children,
	 * keeping the text of each as it goes, and stops at the first one named Error or response in
	 * any letter case; with neither it keeps the last child's text. For example, a root holding a
	 * code element with 5 and an Error element with Bad gives Bad. When nothing usable is found
	 * and the status is not 200, the HTTP reason phrase is used. Parsing and network errors inside
	 * are logged rather than thrown.
	 */
	private String tryToParseServerError(HttpURLConnection connection) {
		String errorMessage = null;
		try {
			// getErrorStream gives null when the server sent no error body, and parsing null
			// throws; that exception is caught below and the reason phrase is tried instead.
			InputStream err = connection.getErrorStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(err);
			Element documentElement = doc.getDocumentElement();
			NodeList nodeListElements = documentElement.getChildNodes();
			if (nodeListElements != null && nodeListElements.getLength() > 0) {
				for (int i = 0; i < nodeListElements.getLength(); i++) {
					// The cast requires each direct child to be an element; a whitespace text node
					// between tags makes it throw, which ends the walk with whatever text was
					// found so far.
					Element element = (Element) nodeListElements.item(i);
					errorMessage = element.getFirstChild().getNodeValue();
					if (element.getNodeName().equalsIgnoreCase("Error") || element.getNodeName().equalsIgnoreCase("response")) {
						errorMessage = element.getFirstChild().getNodeValue();
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Parsing server error failed.", e);
			e.printStackTrace();
		}

		try {
			// getResponseCode returns the already known status when it was read before, so no
			// second request is made.
			if (TextUtils.isEmpty(errorMessage) && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				try {
					errorMessage = connection.getResponseMessage();
				} catch (Exception e) {
					Log.d(TAG, "Getting response message failed.", e);
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Getting server response failed.", e);
			e.printStackTrace();
		}
		return errorMessage;
	}

	/**
	 * Reads the whole stream line by line and puts a newline after each line, so a\r\nb becomes
	 * a\nb\n, then closes the stream. The reader uses the platform default charset. An IOException
	 * mid-read is logged and the text read up to that point is returned.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// NOTIFY RESULTFUNCTION
	private static void notifyFunctionResult(Context context, String broadcastAction, String functionName,
											Bundle extraForResponse, boolean success, int requestCode, Bundle extraFromSenderActivity,
											Exception exception) {
		// The response bundle is used only on success and the exception only on failure; failures
		// sent through here carry no server message.
		if (success) {
			sendBroadcastRequestSuccessful(context, broadcastAction, functionName, extraForResponse, requestCode, extraFromSenderActivity);
		} else {
			sendBroadcastRequestFailed(context, broadcastAction, functionName, requestCode, extraFromSenderActivity, exception, null);
		}
	}

	/**
	 * Logs the action and function name, then the stack trace of the exception.
	 */
	private void printError(Exception e, String broadcastAction, String functionName) {
		Log.e(TAG, broadcastAction + " - " + functionName);
		e.printStackTrace();
	}

	// HELPER FUNCTIONS
	public static void sendBroadcastRequestSuccessful(Context context, String broadcastAction, String functionName, Bundle extraForResponse, int requestCode, Bundle extraFromSenderActivity) {
		// The result goes out through LocalBroadcastManager, so only receivers in this app process
		// registered for broadcastAction get it.
		Intent resultIntent = new Intent(broadcastAction);
		resultIntent.putExtra(EXTRA_FUNCTION_NAME, functionName);
		resultIntent.putExtra(EXTRA_FUNCTION_STATUS, true);
		resultIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		if (extraFromSenderActivity != null) {
			// Attaching the sender's bundle lets a receiver match the reply to its request, for
			// example by the taskid it sent.
			resultIntent.putExtra(EXTRA_EXTRA_SENT, extraFromSenderActivity); // Always add the recieved extra
		}
		if (extraForResponse != null) {
			// putExtras merges the result keys into the intent after the fixed ones, so a result
			// key with the same name as EXTRA_FUNCTION_NAME, EXTRA_FUNCTION_STATUS or
			// EXTRA_REQUEST_CODE would replace it.
			resultIntent.putExtras(extraForResponse); // When needing to return information as a result from processing
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	/**
	 * Same broadcast shape as the success case, with status false. When an exception is given it
	 * travels as an extra together with a string resource id derived from it; a non-empty server
	 * message is added as well. getErrorFromIntent and extractErrorMessage choose between these
	 * two texts in opposite orders.
	 */
	public static void sendBroadcastRequestFailed(Context context, String broadcastAction, String functionName, int requestCode, Bundle extraFromSenderActivity, Exception exception, String errorMessage) {
		Intent resultIntent = new Intent(broadcastAction);
		resultIntent.putExtra(EXTRA_FUNCTION_NAME, functionName);
		resultIntent.putExtra(EXTRA_FUNCTION_STATUS, false);
		resultIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		if (extraFromSenderActivity != null) {
			resultIntent.putExtra(EXTRA_EXTRA_SENT, extraFromSenderActivity);
		}
		if (exception != null) {
			// Intent.putExtra stores the exception as a Serializable, since Throwable implements
			// Serializable.
			resultIntent.putExtra(EXTRA_EXCEPTION, exception);
		}
		if (exception != null) {
			resultIntent.putExtra(EXTRA_EXCEPTION_MESSAGEID, LornebexService.getExceptionMessageID(exception));
		}
		if (!TextUtils.isEmpty(errorMessage)) {
			resultIntent.putExtra(EXTRA_SERVER_MESSAGE, errorMessage);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	/**
	 * Works with the intent received in the result handling functions. In order to show the right error.
	 * @return the correct error message.
	 */
	public static String getErrorFromIntent(Context context, Intent intent) {
		// The resource id wins over the server text. sendBroadcastRequestFailed sets an id
		// whenever it has an exception, so a server message is shown here only for failures sent
		// without one; extractErrorMessage below prefers the server text instead.
		String errorMessage = context.getString(R.string.exception_error_unknown_error);
		int resourceId = intent.getIntExtra(EXTRA_EXCEPTION_MESSAGEID, 0);
		if (resourceId != 0) {
			errorMessage = context.getString(resourceId);
		} else {
			String serverError = intent.getStringExtra(EXTRA_SERVER_MESSAGE);
			if (serverError != null && !serverError.isEmpty()) {
				errorMessage = serverError;
			}
		}
		return errorMessage;
	}

	// Convert an error to the right error message string resource id
	private static int getExceptionMessageID(Exception e) {
		// Order matters because several of these types are IOExceptions:
		// NoInternetConnectionException, UnknownHostException and MalformedURLException are tested
		// before the IOException branch, which would otherwise give them the generic unknown-error
		// text.
		if (e instanceof NoInternetConnectionException || e instanceof UnknownHostException) {
			return R.string.exception_error_connection_problem;
		} else if (e instanceof NullPointerException) {
			return R.string.exception_error_unknown_error;
		} else if (e instanceof MalformedURLException) {
			return R.string.exception_error_domainerror;
		} else if (e instanceof IOException) {
			return R.string.exception_error_unknown_error;
		} else if (e instanceof ParserConfigurationException) {
			return R.string.exception_error_parsing_problem;
		} else if (e instanceof SAXException) {
			return R.string.exception_error_parsing_problem;
		} else if (e instanceof APIKEYException) {
			return R.string.youneedgenerateapikey;
		} else if (e instanceof JSONException) {
			return R.string.exception_error_parsing_problem;
		} else {
			return R.string.exception_error_unknown_error;
		}
	}

    /**
     * Actions listed here have JSON responses. Every other action is parsed as XML. The functionId is
     * only passed on to the XML handlers.
     */
    private Bundle processResponse(InputStream is, String action, long functionId, Bundle originalExtras) throws Exception {

        Bundle extras;
        // JSON and binary functions have their own cases; the inline-image and attachment handlers
        // read raw bytes rather than JSON. Every name without a case is parsed as XML, which
        // includes login and the v1 task calls.
        switch (action) {

            case FUNCTION_GET_INLINE_IMAGES:
                extras = processGetInlineImage(is, originalExtras);
                break;
            case FUNCTION_GET_LINKED_CARDS:
                extras = processGetLinkedCards(is, originalExtras);
                break;
            case FUNCTION_REMOVE_BOARD_FROM_FAVOURITES:
                extras = processRemoveBoardFromFavourites(originalExtras);
                break;

            case FUNCTION_SEARCH_TASKS_FOR_CELL:
            case FUNCTION_SEARCH_TASKS_WITH_QUERY:
                extras = processSearchTasksWithQueryResponse(is, action, originalExtras);
                break;
            case FUNCTION_GET_ATTACHMENT:
                extras = processGetAttachment(is, originalExtras);
                break;
            case FUNCTION_GET_FAVOURITE_BOARDS:
                extras = processGetFavouriteBoards(is);
                break;
            case FUNCTION_ADD_BOARD_TO_FAVOURITES:
                extras = processAddBoardToFavourites(is, originalExtras);
                break;
            case FUNCTION_GET_CUSTOM_FIELDS:
                extras = processGetCustomFields(is, originalExtras);
                break;
            case FUNCTION_GET_GLOBAL_TASK_TYPES:
                extras = processGetGlobalTaskTypes(is, originalExtras);
                break;
            case FUNCTION_GET_BOARD_TASK_TYPES:
                extras = processGetBoardTaskTypes(is, originalExtras);
                break;
            case FUNCTION_GET_BOARD_TAGS:
                extras = processGetBoardTags(is, originalExtras);
                break;
            case FUNCTION_GET_GLOBAL_TAGS:
                extras = processGetGlobalTags(is, originalExtras);
                break;
            case FUNCTION_GET_SEARCH_FILTERS:
                extras = processGetSearchFilters(is);
                break;
            case FUNCTION_GET_CURRENT_BOARD_STRUCTURE:
                extras = processElementGetCurrentBoardStructure(is, originalExtras);
                break;
            default:
                extras = processXMLResponse(is, action, functionId, originalExtras);
                break;
        }

        return extras;
    }

    /**
     * Handles the linked cards response and saves the linked cards in the database.
     */
    private Bundle processGetLinkedCards(InputStream is, Bundle originalExtras) throws JSONException {
        // taskid must be in the extras as a long, as getLinkedCards puts it; a missing key reads
        // as 0.
        Long parentTaskId = originalExtras.getLong("taskid");

        // Clean up the entries from the LinkedCards table for the task.
        Uri uri = LornebexContentProvider.CONTENT_CARD_LINKS_URI;
        String selection = LornebexContentProvider.KEY_LINKS_CARD_ID + "=?";
        String[] selectionArgs = {parentTaskId.toString()};
        // Old links for the task are removed before the reply is parsed, so a body that fails to
        // parse leaves the task with no stored links, and a successful one replaces them with
        // exactly the received set.
        getContentResolver().delete(LornebexContentProvider.CONTENT_CARD_LINKS_URI, selection, selectionArgs);

        String response = convertStreamToString(is);
        JSONObject obj = new JSONObject(response);
        JSONArray jsonArray = obj.getJSONArray("data");

        // The returned ids keep the order of the data array, whatever position the server gives
        // each link.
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
        extras.putLongArray(EXTRA_TASK_IDS, linkedCards);

        return extras;
    }

    /**
     * Saves the user's server-side search filters locally after rewriting each one's stored query.
     * Each query's command list has its first entry replaced by
     * SearchFiltersManager.selectCommand, its first take entry removed, and
     * SearchFiltersManager.takeCommand appended. For example [A, B, take] becomes [select, B,
     * take2], where select and take2 stand for those two commands.
     */
    private Bundle processGetSearchFilters(InputStream is) throws JSONException {
        String response = convertStreamToString(is);
        JSONObject baseObject = new JSONObject(response);
        JSONArray jsonArray = baseObject.getJSONArray("data");

        JSONObject createdQuery = new JSONObject(SearchFiltersManager.selectCommand);
        JSONObject takeMetadata = new JSONObject(SearchFiltersManager.takeCommand);

        ArrayList<SearchFilter> searchFilters = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            SearchFilter filter = new SearchFilter();
            filter.id = jsonObject.getInt("id");
            filter.name = jsonObject.getString("name");
            filter.enabled = true;
            // Orders start at 1000 and follow the server's order, so the third filter gets 1002;
            // every filter is stored as enabled.
            filter.order = 1000 + i;

            JSONObject originalQuery = new JSONObject(jsonObject.getString("query"));
            JSONArray oldArray = originalQuery.getJSONArray("query");
            oldArray.put(0, createdQuery);
            for (int j = 0; j < oldArray.length(); j++) {
                JSONObject object = oldArray.getJSONObject(j);
                // get throws when an entry has no command key, which fails the whole reply; only
                // the first take entry is removed.
                boolean take = object.get("command").equals("take");
                if (take) {
                    oldArray.remove(j);
                    break;
                }
            }
            oldArray.put(takeMetadata);
            originalQuery.put("query", oldArray);
            filter.query = originalQuery.toString();
            searchFilters.add(filter);
        }

        // The rewritten filters are stored in one call; the empty bundle returned leads to a
        // success broadcast with no result keys.
        SearchFiltersManager.upsertSearchFiltersInDatabase(this, searchFilters);

        return new Bundle();
    }

    /**
     * Stores tasks from a v3 search reply and returns their ids under EXTRA_TASK_IDS. For a cell
     * search the cell's stored tasks are deleted first, so tasks that left the cell disappear; a
     * plain query search only updates or inserts through saveTaskToDatabase and leaves other
     * stored tasks alone.
     */
    private Bundle processSearchTasksWithQueryResponse(InputStream is, String action, Bundle originalExtras) throws JSONException {
        if (action.equals(FUNCTION_SEARCH_TASKS_FOR_CELL)) {
            long boardId = originalExtras.getLong("boardid");
            String colId = originalExtras.getString("columnid");
            String laneId = originalExtras.getString("laneid");

            // Remove the cell's stored tasks before saving the fresh ones
            Uri uri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
            String selection = LornebexContentProvider.KEY_TASKS_BOARD_ID + " = ? AND "
                    + LornebexContentProvider.KEY_TASKS_COLUMN_ID + " = ? AND "
                    + LornebexContentProvider.KEY_TASKS_LANE_ID + " = ?";
            // The column and lane ids are compared as strings, so they must be in the extras as
            // Strings, while boardid must be a long.
            String[] selectionArgs = {Long.toString(boardId), colId, laneId};
            getContentResolver().delete(uri, selection, selectionArgs);
        }
        String response = convertStreamToString(is);

        JSONObject jObj = new JSONObject(response);
        JSONArray tasks = jObj.getJSONArray("data");

        // Loop through the data array and parse each task
        long[] taskIds = new long[tasks.length()];
        // A task that fails with a JSONException is skipped and its slot in taskIds keeps the
        // default 0, so receivers can get zeros among the ids.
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
                int laneId = taskObject.optInt("laneid");
                String laneName = taskObject.getString("lanename");
                // positionInCell is 1-based in the reply and stored 0-based: 3 becomes 2, and a
                // missing value defaults to 1 and becomes 0.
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
                // optString turns a JSON null into the four-letter text null, which is mapped back
                // to an empty deadline here; the other optString fields keep that text.
                if (deadline.equals("null")) {
                    deadline = "";
                }
                int finishedSubtasks = taskObject.optInt("finishedSubtasksCount");
                int unfinishedSubtasks = taskObject.optInt("unfinishedSubtasksCount");
                // The total is derived from the two counts; for example 2 finished and 3
                // unfinished give 5.
                int subtasksCount = finishedSubtasks + unfinishedSubtasks;
                // Only the exact text yes counts as blocked; anything else, a missing key
                // included, stores 0.
                boolean blocked = taskObject.optString("blocked").equals("yes");
                String blockReason = taskObject.optString("blockedreason");
                JSONArray attachment = taskObject.optJSONArray("attachments");
                int attachmentCount = attachment != null ? attachment.length() : 0;
                int commentsCount = 0;
                try {
                    String comments = taskObject.getString("comments");
                    // Only the leading number before the first whitespace is used, so a value such
                    // as 4 new gives 4; a missing or non-numeric value leaves the count at 0.
                    String[] tempArray = comments.split("\\s+");
                    commentsCount = Integer.parseInt(tempArray[0]);
                } catch (Exception e) {
                    //Swallow exception
                }

                String workItemId = "";
                String parentTaskId = "";

                try {
                    // Both values are read in one try, so when workItem is present and taskparent
                    // is not, workItemId keeps the value already read and parentTaskId stays
                    // empty.
                    workItemId = taskObject.getString("workItem");
                    parentTaskId = taskObject.getString("taskparent");
                } catch (Exception e) {
                    Log.d(TAG, "Did not find workItem and/or taskParentId. Only subtasks must have them set so nothing to worry about.");
                }

                int childCardsProgress = 0;
                String childCards = "";

                try {
                    childCardsProgress = taskObject.getInt("childCardsProgress");
                } catch (Exception e) {
                    // Swallow exception
                }

                try {
                    // The children array of the links object is stored as its JSON text; a task
                    // without links is logged to Crashlytics and stored with an empty string.
                    JSONObject linkedCards = taskObject.getJSONObject("links");

                    if (linkedCards.has("children")) {
                        JSONArray childCardsArray = linkedCards.getJSONArray("children");
                        childCards = childCardsArray.toString();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("Could not get child cards");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Column path is passed as empty and logged time as 0; since saveTaskToDatabase
                // writes every column it is given, a task already stored from a details reply gets
                // those two values replaced.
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
                Log.e(TAG, "Failed to get a task from the data array");
            }
        }

        Bundle extras = new Bundle();
        extras.putLongArray(EXTRA_TASK_IDS, taskIds);

        return extras;
    }

    private Bundle processGetAttachment(InputStream is, Bundle originalExtras) {
        // The flag comes from the thumbnail extra, which getAttachment sets to yes only for
        // thumbnails. A thumbnail is returned as bytes inside the bundle, while a full file is
        // written to the cache directory and its path returned; both use the attachment key.
        boolean isThumb = originalExtras.getString("thumbnail", "").equals("yes");
        Bundle extras = new Bundle();
        try {
            if (!isThumb) {
                // The key is FIELD_UNIQUE_NAME in lower case, the same expression getAttachment
                // uses when it stores the name; the same key is also sent to the server in the
                // JSON body.
                String fileName = originalExtras.getString(FIELD_UNIQUE_NAME.toLowerCase());

                if (fileName != null) {
                    File file = new File(getCacheDir(), fileName);
                    // The canonical-path check rejects names that leave the cache directory, such
                    // as ../other; the IOException is caught below like any other failure.
                    if (!isInsideDirectory(getCacheDir(), file)) {
                        throw new IOException("Invalid attachment name: " + fileName);
                    }
                    FileUtils.copyInputStreamToFile(is, file);
                    // The ImageUtils orientation step runs on the saved file before its path is
                    // returned.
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

        // After a failure in either branch the bundle has no attachment key, and processFunction
        // still broadcasts success, so receivers must check for the key.
        return extras;
    }

    private Bundle processGetInlineImage(InputStream is, Bundle originalExtras) {
        try {
            // url is the server path that getInlineImage matched; taskId is used only to find the
            // rows whose text is rewritten.
            String url = originalExtras.getString("url");
            Long taskId = originalExtras.getLong("taskid");

            // When no file is found, the stream constructor throws and the failure is logged
            // below. processRequest clears the URL from inlineImagesInProgress either way.
            File file = getFileForInlineUrl(this, url);
            try (OutputStream os = new FileOutputStream(file)) {
                byte[] bytes = IOUtils.toByteArray(is);
                os.write(bytes);
                os.flush();
                // The text is rewritten only after the bytes are written and flushed, so a
                // description or comment is switched to the file once it is complete on disk.
                replaceInlineImage(this, url, taskId, file, originalExtras.getInt(EXTRA_REQUEST_CODE));
            } finally {
                is.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to get inline image with originalExtras: " + originalExtras.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Returning null gives a success broadcast with no result keys, also when the download
        // failed above; the rewritten text is visible through the content provider.
        return null;
    }

    /**
     * Maps an inline image URL to a file in the cache directory. The last path segment is tried
     * first as a JSON object with a filename field; when it is not JSON, the segment itself is the
     * file name. For /inlineImages/ followed by twenty letters and digits and nothing else, the
     * file is named after those twenty characters. A path outside the cache directory, or any
     * parse failure, gives null.
     */
    private static File getFileForInlineUrl(Context context, String url) {
        File file = null;
        try {
            // getLastPathSegment returns the decoded segment, so a percent-encoded JSON object in
            // the URL can be parsed below.
            String path = Uri.parse(url).getLastPathSegment();
            try {
                JSONObject jsonObject = new JSONObject(path);
                String filename = jsonObject.getString("filename");
                file = new File(context.getCacheDir(), filename);
            } catch (Exception e) {
                file = new File(context.getCacheDir(), path);
            }
            // A segment such as .. would name the cache directory's parent; the check turns that
            // into null, and callers treat null as not cached.
            if (!isInsideDirectory(context.getCacheDir(), file)) {
                file = null;
            }
        } catch (Exception e) {
            // Swallow exception
        }

        return file;
    }

    /**
     * The separator is appended before comparing so a sibling directory with the same prefix does
     * not pass: with a cache at /data/cache, /data/cache2/f fails, and so does the directory
     * itself. Canonical paths resolve .. and symbolic links first.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Swaps a server image path for the local file URI in stored text. Request code 139 rewrites
     * the description of the task row with that id and records the swap in replacedInlineImages;
     * 140 rewrites each comment of the task that contains the path, selected by comment id. Any
     * other code changes nothing.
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

                    // The mapping is recorded whether or not this description contains the path,
                    // so replaceBackInlineImagesWithOriginalUrls may hold entries that match
                    // nothing; those leave the text unchanged there.
                    replacedInlineImages.put(newUrl, url);

                    description = description.replace(url, newUrl);
                    ContentValues values = new ContentValues();
                    values.put(LornebexContentProvider.KEY_TASKS_DESCRIPTION, description);
                    // Every matching row shares the id, so each loop pass updates all of them with
                    // the text of the current row; notifyChange lets observers of the tasks URI
                    // reload.
                    context.getContentResolver().update(uri, values, selection, selectionArgs);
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
                    // Only comments that contain the path are rewritten, each selected by its own
                    // id.
                    if (text.contains(url)) {
                        text = text.replace(url, newUrl);
                        ContentValues values = new ContentValues();
                        values.put(LornebexContentProvider.KEY_COMMENTS_TEXT, text);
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
     * Parses the body into a DOM and hands the root element on; a SAXException from a malformed
     * body propagates to processFunction, which reports the parsing-problem text.
     */
    private Bundle processXMLResponse(InputStream is, String action, long functionId, Bundle originalExtras) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the response
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(is);
        Element element = doc.getDocumentElement();

        return processElement(element, action, functionId, originalExtras);
    }

    /**
     * Chooses the XML handler by function name. A name with no branch, such as log_time,
     * lock_user_account or set_push_authentication_status, falls through to null, so for those the
     * reply only has to be well-formed XML for the receiver to get a success broadcast.
     */
    private Bundle processElement(Element element, String action, long functionId, Bundle originalExtras) {
        // Login Response
        if (TextUtils.equals(action, FUNCTION_LOGIN)) {
            return processElementLogin(element);

            // Get projects and boards response
        } else if (TextUtils.equals(action, FUNCTION_GET_PROJECTS_AND_BOARDS)) {
            return processElementGetProjectsAndBoards(element);

            // Get tasks response
        } else if (TextUtils.equals(action, FUNCTION_GET_ALL_TASKS)) {
            // Empty column and lane ids are passed, so each task's own columnid and laneid tags
            // supply them.
            return processElementGetAllTasks(element, action, functionId, "", "");
        } else if (TextUtils.equals(action, FUNCTION_GET_TASKS_FOR_CELL)) {
            String colId = originalExtras.getString("columnid");
            String laneId = originalExtras.getString("laneid");
            // Cell loads pass the requested column and lane as fallbacks; the request extras must
            // hold them as Strings.
            return processElementGetAllTasks(element, action, functionId, colId, laneId);

            // Get board settings response
        } else if (TextUtils.equals(action, FUNCTION_GET_BOARD_SETTINGS)) {
            return processElementGetBoardSettings(element, functionId);

            // Get all users' avatars response
        } else if (TextUtils.equals(action, FUNCTION_GET_ALL_AVATAR_URLS)) {
            return processElementGetAllAvatarUrls(element);

            // Delete task response
        } else if (TextUtils.equals(action, FUNCTION_DELETE_TASK)) {
            return processElementDeleteTask(element, functionId, originalExtras);

            // Move task response
        } else if (TextUtils.equals(action, FUNCTION_MOVE_TASK)) {
            return processElementMoveTask(element, functionId, originalExtras);

            // Edit task response
        } else if (TextUtils.equals(action, FUNCTION_EDIT_TASK)) {
            return processElementEditTask(element, functionId, originalExtras);

            // Create new task response
        } else if (TextUtils.equals(action, FUNCTION_CREATE_NEW_TASK)) {
            // The create reply contains a full task, and the action name is passed through to
            // processTask, where any name other than get_tasks_for_cell shifts the position by
            // one.
            return processElementCreateNewTask(element, action, functionId);

            // Edit subtask response
        } else if (TextUtils.equals(action, FUNCTION_EDIT_SUBTASK)) {
            return processElementEditSubTask(element, functionId);

            // Create new subtask response
        } else if (TextUtils.equals(action, FUNCTION_ADD_SUBTASK)) {
            return processElementAddSubtask(element, functionId, originalExtras);

            // Get details response
        } else if (TextUtils.equals(action, FUNCTION_GET_TASK_DETAILS)) {
            // Details requests use functionId, which getTaskDetails sets to the board id, as the
            // board of the task.
            return processElementGetTaskDetails(element, action, functionId);

            // Add comment response
        } else if (TextUtils.equals(action, FUNCTION_ADD_COMMENT)) {
            return processElementAddComment(element, originalExtras);

            // Register new device token response
        } else if (TextUtils.equals(action, FUNCTION_REGISTER_DEVICE_TOKEN)) {
            return processElementRegisterNewDeviceToken(element, originalExtras);

            // Delete device token response
        } else if (TextUtils.equals(action, FUNCTION_UNREGISTER_DEVICE_TOKEN)) {
            return processElementUnregisterDeviceToken(element, originalExtras);

            // Block task response
        } else if (TextUtils.equals(action, FUNCTION_BLOCK_TASK)) {
            return processElementBlockTask(originalExtras);

            // Add attachment response
        } else if (TextUtils.equals(action, FUNCTION_ADD_ATTACHMENT)) {
            return processElementAddAttachment(element, originalExtras);
        }

        return null;
    }

	/**
	 * The reply supplies the comment's id, author and date, while the request supplies its text,
	 * so the stored text is what was sent. getElementsByTagName searches the whole reply, so the
	 * first id element anywhere is taken; a missing id, author or date throws and becomes a
	 * failure broadcast. Both the history and comments tables get a row, the task's comment count
	 * is recounted, and the four values are returned to the receiver.
	 */
	private Bundle processElementAddComment(Element root, Bundle originalExtras) {

		//We need the commentid, taskid, boardid
		//Task and board id should already be in function bundle, get it from there
		//Format is: <apiResponse><comment><id>70</id><date>2012-01-24 15:12:00</date><author>...</author><event>comment</event></comment></apiResponse>

		Long taskid = 0L;
		Long commentid = 0L;
		Long boardid = 0L;
		String commentdate = "";
		String commentauthor = "";
		String comment = "";
		Bundle response;

		commentid = Long.parseLong(root.getElementsByTagName("id").item(0).getFirstChild().getNodeValue());
		commentauthor = root.getElementsByTagName("author").item(0).getFirstChild().getNodeValue();
		commentdate = root.getElementsByTagName("date").item(0).getFirstChild().getNodeValue();

		// taskid and boardid must be longs in the extras, as addComment puts them; a missing key
		// reads as 0.
		taskid = originalExtras.getLong("taskid");
		boardid = originalExtras.getLong("boardid");
		comment = originalExtras.getString("comment");

		// OK, we have everything, add comment now
		ContentValues historyvalues = new ContentValues();

		// The comment id from the reply is stored as KEY_ID in both the history row and the
		// comments row.
		historyvalues.put(LornebexContentProvider.KEY_ID, commentid);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID, taskid);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_DETAILS, comment);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_EVENTTYPE, LornebexContentProvider.HISTORY_EVENT_TYPE_COMMENTS);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_HISTORYEVENT, LornebexContentProvider.HISTORY_EVENT_COMMENT_ADDED);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_AUTHOR, commentauthor);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_ENTRYDATE, commentdate);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_ISVISIBLE, 1);
		// The recount further down reads the comments table, so both inserts must come before it.
		getContentResolver().insert(LornebexContentProvider.CONTENT_BOARD_HISTORY_URI, historyvalues);

        // We also need to add the comment to the comments table
        ContentValues commentsvalues = new ContentValues();
        commentsvalues.put(LornebexContentProvider.KEY_ID, commentid);
        commentsvalues.put(LornebexContentProvider.KEY_COMMENTS_AUTHOR, commentauthor);
        commentsvalues.put(LornebexContentProvider.KEY_COMMENTS_TEXT, comment);
        commentsvalues.put(LornebexContentProvider.KEY_COMMENTS_DATE, commentdate);
        commentsvalues.put(LornebexContentProvider.KEY_COMMENTS_TASK_PARENT_ID, taskid);
        getContentResolver().insert(LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI, commentsvalues);

		// We need to update the COMMENT_COUNT in the TASKS table; this is used just for the information badge
		updateCommentsCountForTask(taskid.toString(), boardid, getApplicationContext());

		// Return the data back so UI can update immediately
		response = new Bundle();
		response.putLong("id", commentid);
		response.putString("author", commentauthor);
		response.putString("date", commentdate);
		response.putString("text", comment);

		return (response);

	}


	/**
	 * An empty apikey element is reported as a false status with the youneedgenerateapikey message
	 * id, which processFunction converts to an APIKEYException. Otherwise apikey, username, email
	 * and realname must all have text or the lookups throw; userid is optional, and companyname
	 * and timezone are copied only when their element has text.
	 */
	private Bundle processElementLogin(Element root) {
		String apikey = "";
        Bundle response;

        response = new Bundle();

        // First check to see if any data has been returned
        if (root.getElementsByTagName("apikey").item(0).getChildNodes().getLength() == 0) {
            response.putBoolean(EXTRA_FUNCTION_STATUS, false);
            response.putInt(EXTRA_ERROR_MESSAGE, R.string.youneedgenerateapikey);

            return (response);
        }
		// The returned keys become extras of the success broadcast, so the receiver reads the key
		// and profile values from that intent.
		apikey = root.getElementsByTagName("apikey").item(0).getFirstChild().getNodeValue();
        response.putString("apikey", apikey);

		String username = root.getElementsByTagName("username").item(0).getFirstChild().getNodeValue();
        response.putString("username", username);

		String email = root.getElementsByTagName("email").item(0).getFirstChild().getNodeValue();
        response.putString("email", email);

		String realname = root.getElementsByTagName("realname").item(0).getFirstChild().getNodeValue();
        response.putString("realname", realname);

		// A missing userid element makes item(0) null and the lookup throw; the catch simply
		// leaves userid out of the bundle.
		try {
			String uid = root.getElementsByTagName("userid").item(0).getFirstChild().getNodeValue();
            response.putString("userid", uid);
        }
		catch (Exception e) {
			// If not, it's ok to continue
		}


		// The element itself must exist, since item(0) is used directly; only its text is
		// optional.
		if (root.getElementsByTagName("companyname").item(0).getFirstChild() != null) {
            String companyname = root.getElementsByTagName("companyname").item(0).getFirstChild().getNodeValue();
            response.putString("companyname", companyname);
        }
        if (root.getElementsByTagName("timezone").item(0).getFirstChild() != null) {
			String timezone = root.getElementsByTagName("timezone").item(0).getFirstChild().getNodeValue();
            response.putString("timezone", timezone);
        }

        return (response);
	}

    /**
     * Replaces all stored projects and boards with the reply's tree. Projects and boards share one
     * running counter for their position: projects A with boards x and y, then B with board z, get
     * positions A 0, x 1, y 2, B 3, z 4. The result bundle holds every stored board id in that
     * order under EXTRA_ID_ARRAY.
     */
    private Bundle processElementGetProjectsAndBoards(Element root) {
        // We will always refresh this table - delete everything in it first
        getContentResolver().delete(LornebexContentProvider.CONTENT_PROJECTS_URI, null, null);
        // The deletes run before parsing, so a reply that fails to parse leaves both tables empty
        // until the next successful load.
        getContentResolver().delete(LornebexContentProvider.CONTENT_BOARDS_URI, null, null);

        Bundle response;
        int numboards;
        Vector<Long> obj_ids = new Vector<>();

        NodeList nodelist = root.getElementsByTagName("projects").item(0).getChildNodes(); //  projects node
        if (nodelist == null || nodelist.getLength() <= 0) {
            // Do nothing
        } else {
            // The counter starts at -1 and is raised before use, so the first project gets 0. A
            // project skipped for having no boards still uses up a number: an empty project first,
            // then A with board x, gives A 1 and x 2.
            numboards = -1;
            int i, j;
            for (i = 0; i < nodelist.getLength(); i++) {
                Element element;
                numboards++;
                int projectposition = numboards;

                element = (Element) nodelist.item(i);

                // Do NOT import project if it doesn't have any boards
                NodeList boardlist = element.getElementsByTagName("boards").item(0).getChildNodes();
                // A project with no boards is not stored, and its name and id are not read.
                if (boardlist.getLength() == 0) continue;

                // Now also check if project has a name - yes, this can happen
                Node projectnamenode = element.getElementsByTagName("name").item(0).getFirstChild();
                String projectname = "";

                if (projectnamenode != null) projectname = projectnamenode.getNodeValue().trim();

                // The project is only stored once we know it has boards
                int projectid = Integer.parseInt(element.getElementsByTagName("id").item(0).getFirstChild().getNodeValue());

                // Set up data in values
                ContentValues projectvalues = new ContentValues();
                // Project rows store their position under the same KEY_BOARD_PROJECT_POSITION
                // constant that board rows use.
                projectvalues.put(LornebexContentProvider.KEY_ID, projectid);
                projectvalues.put(LornebexContentProvider.KEY_PROJECT_NAME, projectname);
                projectvalues.put(LornebexContentProvider.KEY_BOARD_PROJECT_POSITION, projectposition);

                // Store
                getContentResolver().insert(LornebexContentProvider.CONTENT_PROJECTS_URI, projectvalues);
                getContentResolver().notifyChange(LornebexContentProvider.CONTENT_PROJECTS_URI, null);

                // Each board
                for (j = 0; j < boardlist.getLength(); j++) {
                    long boardid;

                    numboards++; // Counter shared by projects and boards to keep their order
                    int boardposition = numboards;

                    Element board = (Element) boardlist.item(j);

                    // Name
                    String boardname;
                    boardname = "";
                    if (board.getElementsByTagName("name").item(0).getFirstChild() != null) {
                        boardname = board.getElementsByTagName("name").item(0).getFirstChild().getNodeValue().trim();
                    }

                    // Now board id
                    boardid = Long.parseLong(board.getElementsByTagName("id").item(0).getFirstChild().getNodeValue());

                    ContentValues boardvalues = new ContentValues();
                    // Board ids are parsed as long, while project ids above are parsed as int.
                    boardvalues.put(LornebexContentProvider.KEY_ID, boardid);
                    boardvalues.put(LornebexContentProvider.KEY_BOARD_NAME, boardname);
                    boardvalues.put(LornebexContentProvider.KEY_BOARD_PROJECT_ID, projectid);
                    boardvalues.put(LornebexContentProvider.KEY_BOARD_PROJECT_POSITION, boardposition);
                    getContentResolver().insert(LornebexContentProvider.CONTENT_BOARDS_URI, boardvalues);
                    getContentResolver().notifyChange(LornebexContentProvider.CONTENT_BOARDS_URI, null);

                    // OK done with this board
                    obj_ids.add(boardid);
                }

            }
        }

        // Finally let's notify anyone interested that we've got everything
        getContentResolver().notifyChange(LornebexContentProvider.CONTENT_PROJECTS_AND_BOARDS, null);

        // Result data
        response = new Bundle();

        long[] ids = new long[obj_ids.size()];
        int i = 0;
        for (Long id : obj_ids) {
            ids[i++] = id;
        }

        // Every board id stored, in the order it was read.
        response.putLongArray(EXTRA_ID_ARRAY, ids);

        return (response);
    }

	/**
	 * boardid here is the EXTRA_ID value that processRequest read, 0 when the intent has none. The
	 * new subtask id is taken from the reply's children, while title, assignee and parent come
	 * from the request extras. A non-zero id stores the subtask as incomplete and visible and
	 * recounts the parent's subtasks.
	 */
	private Bundle processElementAddSubtask(Element element, long boardid, Bundle originalExtras) {

		//Useful subtask values
		String title;
		String assignee;
		long subtaskid = 0L;
		String parent;

		//Temporary values, only used within function
		NodeList subtasknodes;
		Element subtask;
		NodeList subtaskinfo;

		Bundle response;


		subtasknodes = element.getChildNodes(); //apiResponse node
		if (subtasknodes == null || subtasknodes.getLength() <= 0) {
			// Nothing returned
		} else {

			// Fetch data; the last returned id wins
			for (int m = 0; m < subtasknodes.getLength(); m++) {
				//Get next subtask
				subtask = (Element) subtasknodes.item(m);

				//Subtaskid is the text of this node
				subtaskinfo = subtask.getChildNodes();
				// The id is the text of the child's first node; non-numeric text throws and
				// becomes a failure broadcast.
				subtaskid = Long.parseLong(subtaskinfo.item(0).getNodeValue());
			}
		}

		// Prepare data taken from input bundle for processing and storing
		assignee = originalExtras.getString("assignee", getString(R.string.value_NONE));
		// taskparent is the parent id as a String, as addSubTask puts it, and is stored and used
		// for the recount in that form; the assignee above defaults to the NONE resource text when
		// none was sent.
		parent = originalExtras.getString("taskparent");
		title = originalExtras.getString("title");

		// Process
		if (subtaskid != 0) {
			// With an id of 0 nothing is stored, but the bundle below is still returned with 0 as
			// the subtask id.
			ContentValues subtaskvalues = new ContentValues();
			subtaskvalues.put(LornebexContentProvider.KEY_ID, subtaskid);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_ASSIGNEE, assignee);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_BOARD_ID, boardid);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_COMPLETE, 0);
			// The String cast picks the put overload for strings so SQL NULL is stored; a bare
			// null would match several overloads and not compile.
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_COMPLETIONDATE, (String) null);  //Do not set if not complete
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID, parent);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_TITLE, title);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_ISVISIBLE, 1);
			// The recount below reads this row, so the insert must come first.
			getContentResolver().insert(LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI, subtaskvalues);

			// We need to update the SUBTASKS_COMPLETE_COUNT in the TASKS table; this is used just for the information badge
			updateSubtasksCompleteCountForTask(parent, boardid, getApplicationContext());

		}

		// Return data to function caller
		response = new Bundle();
		// The bundle keys are merged into the success broadcast; EXTRA_KEY_SUBTASK_ID carries the
		// new id.
		response.putLong("EXTRA_KEY_SUBTASK_ID", subtaskid);
		response.putString("title", title);
		response.putString("assignee", assignee);

		return (response);

	}

    /**
     * Reports refusal through EXTRA_ERROR_MESSAGE, which processFunction turns into a failure
     * broadcast carrying the text. Nothing is written locally, even on success.
     */
    private Bundle processElementEditSubTask(Element root, long returncode) {
        Bundle response = new Bundle();

        // Get function processing code
        response.putLong(EXTRA_ID, returncode);

        // Process input
        NodeList subnodes = root.getChildNodes(); //apiResponse node

        if (subnodes == null || subnodes.getLength() <= 0) {
            //Do nothing
        } else {
            // Fetch data
            for (int h = 0; h < subnodes.getLength(); h++) {
                Element data = (Element) subnodes.item(h);

                // Each child's first node holds a status: 1 means done and any other text is the
                // server's message; with several failing children the last message is kept.
                String returnedvalue = data.getChildNodes().item(0).getNodeValue();

                // Anything other than "1" is an error message
                if (!returnedvalue.equals("1")) {
                    response.putString(EXTRA_ERROR_MESSAGE, returnedvalue);
                }
            }
        }

        // Return data
        return (response);

    }


    /**
     * On a status of 1, removes the task row matching the board and task id in the request; on any
     * other status the text becomes EXTRA_ERROR_MESSAGE and nothing is deleted.
     */
    private Bundle processElementDeleteTask(Element root, long returncode, Bundle input) {

        Bundle response = new Bundle();

        // Get function processing code
        response.putLong(EXTRA_ID, returncode);

        // Process input
        NodeList subnodes = root.getChildNodes(); //apiResponse node

        if (subnodes == null || subnodes.getLength() <= 0) {
            //Do nothing
        } else {
            // Fetch data
            for (int h = 0; h < subnodes.getLength(); h++) {
                Element data = (Element) subnodes.item(h);

                String returnedvalue = data.getChildNodes().item(0).getNodeValue();

                if (!returnedvalue.equals("1")) {
                    // Report error
                    response.putString(EXTRA_ERROR_MESSAGE, returnedvalue);
                }
                else {

                    // Update DB only if XML string is successful

                    // -----------------------------------------------------------------------
                    // Delete task
                    // -----------------------------------------------------------------------

                    // Input data
                    long getboardid = input.getLong("boardid");
                    // boardid and taskid must be longs in the extras, as deleteTask puts them; a
                    // missing key reads as 0 and matches no row.
                    long gettaskid = input.getLong("taskid");

                    Uri task_Uri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
                    String wh = LornebexContentProvider.KEY_TASKS_BOARD_ID + " =? AND " + LornebexContentProvider.KEY_ID + "=?";
                    String[] whArgs = {Long.toString(getboardid), Long.toString(gettaskid)};

                    getContentResolver().delete(task_Uri, wh, whArgs);
                }

            }
        }

        // Return data
        return (response);

    }


    /**
     * After the server accepts a move, mirrors it in the local tasks table. Positions are 0-based
     * within a cell, one column id and lane id together. The task's current cell and position are
     * read first; the other tasks are then shifted so positions stay contiguous, and finally the
     * task gets its new column, lane and position.
     */
    private Bundle processElementMoveTask(Element root, long returncode, Bundle input) {

        Bundle response = new Bundle();

        // Some shared data
        Cursor taskcursor;

        // Get function processing code
        response.putLong(EXTRA_ID, returncode);

        // Input data: where the task is moved to
        long getboardid = input.getLong("boardid");
        long gettaskid = input.getLong("taskid");
        String newcolumnname = input.getString("columnname");
        String newcolumnpath = input.getString("columnpath");
        String newcolumnid = input.getString("columnid");
        String newlanename = input.getString("lanename");
        // laneid must be present as a String holding an integer; a missing one throws here, before
        // the reply is examined, and becomes a failure broadcast.
        Integer newlaneid = Integer.valueOf(Objects.requireNonNull(input.getString("laneid")));
        // A missing position becomes -1, which the different-column branch treats as append to the
        // end, and the same cell as staying in place.
        int newposition = Integer.parseInt(input.getString("position","-1"));

        // Process input
        NodeList subnodes = root.getChildNodes(); //apiResponse node

        if (subnodes == null || subnodes.getLength() <= 0) {
            //Do nothing
        } else {
            // Fetch data
            for (int h = 0; h < subnodes.getLength(); h++) {
                Element data = (Element) subnodes.item(h);

                // 1 means the server moved the task; any other text is kept as the error message
                // and nothing local changes.
                String returnedvalue = data.getChildNodes().item(0).getNodeValue();

                if (!returnedvalue.equals("1")) {
                    // Update response output
                    response.putString(EXTRA_ERROR_MESSAGE, returnedvalue);
                }
                else {
                    // Update the task's column, lane and position in the tasks table

                    // Where the task currently is
                    int currentposition;
                    String currentcolumnid;
                    Integer currentlaneid;

                    // Task parent details
                    ContentValues taskinfovalues = new ContentValues();

                    // Get current task to check then if we need to update positions
                    Uri tasktableuri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, getboardid);
                    // tasktableuri carries the board id, and the task is looked up by id within
                    // it.
                    String whtasktables = LornebexContentProvider.KEY_TASKS_ID + "=?";
                    String[] whArgstasks = {Long.toString(gettaskid)};
                    taskcursor = getContentResolver().query(tasktableuri, null, whtasktables, whArgstasks, null);

                    if (taskcursor != null) {
                        if (taskcursor.getCount() > 0) {
                            // We should always have one value anyway..
                            taskcursor.moveToFirst();

                            // Both lane ids are Integers, so equals below compares their values.
                            currentcolumnid = taskcursor.getString(taskcursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_COLUMN_ID));
                            currentlaneid = taskcursor.getInt(taskcursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_LANE_ID));
                            currentposition = taskcursor.getInt(taskcursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_POSITION));

                            // OK, we also need to reposition the other task cards accordingly
                            if (newcolumnid != null) {
                                // Same-cell moves shift only the tasks between the old and new
                                // positions; cross-cell moves close the gap in the old cell and
                                // open one in the new cell.
                                if ((newcolumnid.equals(currentcolumnid)) && (newlaneid.equals(currentlaneid))) {
                                    // Without a position the task keeps its place in its cell.
                                    if (newposition < 0) newposition = currentposition;
                                    // We've moved the task within the same column and lane,
                                    // so only the tasks in between need to be adjusted
                                    if (currentposition > newposition) {
                                        // The loops below use stored positions as cursor indexes,
                                        // so they depend on the positions in a cell being 0, 1, 2
                                        // and so on without gaps, in the order the sorted query
                                        // returns them. Moving up from 4 to 1 adds one to the
                                        // tasks at 1, 2 and 3, making them 2, 3 and 4, and the
                                        // final update puts the task at 1.
                                        String[] TASK_COLUMN = {LornebexContentProvider.KEY_TASKS_ID, LornebexContentProvider.KEY_TASKS_POSITION};

                                        String taskcw = LornebexContentProvider.KEY_TASKS_COLUMN_ID + "=? AND " + LornebexContentProvider.KEY_TASKS_LANE_ID + "=?";
                                        String[] taskc = {newcolumnid, newlaneid.toString()};
                                        String sort3 = LornebexContentProvider.KEY_TASKS_POSITION;

                                        Cursor taskcursor2 = getContentResolver().query(tasktableuri, TASK_COLUMN, taskcw, taskc, sort3);
                                        if (taskcursor2 != null) {
                                            ContentValues values = new ContentValues();

                                            String w = LornebexContentProvider.KEY_TASKS_ID + "=?";

                                            // Move through them one by one and adjust its position
                                            for (int mn = newposition; mn < currentposition; mn++) {
                                                // Update that particular task
                                                taskcursor2.moveToPosition(mn);
                                                int gettid = taskcursor2.getInt(taskcursor2.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
                                                Integer tp = taskcursor2.getInt(taskcursor2.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_POSITION));
                                                tp = tp + 1;
                                                values.put(LornebexContentProvider.KEY_TASKS_POSITION, tp);

                                                String[] wa = new String[1];
                                                wa[0] = Integer.toString(gettid);
                                                getContentResolver().update(tasktableuri, values, w, wa);
                                            }

                                            taskcursor2.close();

                                        }

                                    }
                                    // Task moved further down the column
                                    else if (currentposition < newposition) {
                                        // Moving down from 1 to 4 runs over indexes 1 to 4: the
                                        // moved task itself goes to 0 and the tasks at 2, 3 and 4
                                        // go to 1, 2 and 3; the final update then sets the moved
                                        // task to 4.
                                        String[] TASK_COLUMN = {LornebexContentProvider.KEY_TASKS_ID, LornebexContentProvider.KEY_TASKS_POSITION};

                                        String taskcw = LornebexContentProvider.KEY_TASKS_COLUMN_ID + "=? AND " + LornebexContentProvider.KEY_TASKS_LANE_ID + "=?";
                                        String[] taskc = {newcolumnid, newlaneid.toString()};
                                        String sort3 = LornebexContentProvider.KEY_TASKS_POSITION;

                                        Cursor taskcursor2 = getContentResolver().query(tasktableuri, TASK_COLUMN, taskcw, taskc, sort3);
                                        if (taskcursor2 != null) {
                                            ContentValues values = new ContentValues();

                                            String w = LornebexContentProvider.KEY_TASKS_ID + "=?";

                                            // Move through them one by one and adjust its position
                                            for (int mn = currentposition; mn <= newposition; mn++) {

                                                taskcursor2.moveToPosition(mn);
                                                int gettid = taskcursor2.getInt(taskcursor2.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
                                                Integer tp = taskcursor2.getInt(taskcursor2.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_POSITION));
                                                tp = tp - 1;
                                                values.put(LornebexContentProvider.KEY_TASKS_POSITION, tp);

                                                String[] wa = new String[1];
                                                wa[0] = Integer.toString(gettid);
                                                getContentResolver().update(tasktableuri, values, w, wa);
                                            }

                                            taskcursor2.close();

                                        }

                                    }

                                }
                                // If we've moved it to a different column or lane, close the gap in the old one
                                else {
                                    // Uses the old column and lane. Every task after the one
                                    // leaving moves up by one: with five tasks and the task
                                    // leaving from 1, the tasks at 2, 3 and 4 become 1, 2 and 3.
                                    String[] TASK_COLUMN = {LornebexContentProvider.KEY_TASKS_ID, LornebexContentProvider.KEY_TASKS_POSITION};

                                    String taskcw = LornebexContentProvider.KEY_TASKS_COLUMN_ID + "=? AND " + LornebexContentProvider.KEY_TASKS_LANE_ID + "=?";
                                    String[] taskc = {currentcolumnid, currentlaneid.toString()};
                                    String sort3 = LornebexContentProvider.KEY_TASKS_POSITION;

                                    // The moved task is still stored in its old cell at this
                                    // point, so getCount includes it and the loop skips it by
                                    // starting at currentposition + 1.
                                    Cursor taskcursor2 = getContentResolver().query(tasktableuri, null, taskcw, taskc, sort3);
                                    if (taskcursor2 != null) {
                                        ContentValues values = new ContentValues();

                                        String w = LornebexContentProvider.KEY_TASKS_ID + "=?";

                                        // Move through them one by one and adjust its position
                                        for (int mn = currentposition + 1; mn < taskcursor2.getCount(); mn++) {

                                            taskcursor2.moveToPosition(mn);
                                            int gettid = taskcursor2.getInt(taskcursor2.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
                                            Integer tp = taskcursor2.getInt(taskcursor2.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_POSITION));
                                            tp = tp - 1;
                                            values.put(LornebexContentProvider.KEY_TASKS_POSITION, tp);

                                            String[] wa = new String[1];
                                            wa[0] = Integer.toString(gettid);
                                            getContentResolver().update(tasktableuri, values, w, wa);
                                        }

                                        taskcursor2.close();

                                    }


                                    // And prepare position for the new column
                                    String[] taskc2 = {newcolumnid, newlaneid.toString()};

                                    // Reuses the projection, selection and sort order declared for
                                    // the old cell, with the new column and lane as arguments; the
                                    // moved task is not in this cell yet, so the count covers only
                                    // the tasks already there.
                                    Cursor taskcursor3 = getContentResolver().query(tasktableuri, TASK_COLUMN, taskcw, taskc2, sort3);
                                    if (taskcursor3 != null) {
                                        // A position of 0 or more shifts the tasks at and after
                                        // it down by one. The default -1 goes to the else branch
                                        // and appends. Example: with 5 tasks in the target, the
                                        // appended task gets position 5.
                                        if (newposition >= 0) {
                                            ContentValues values = new ContentValues();

                                            String w = LornebexContentProvider.KEY_TASKS_ID + "=?";

                                            // Move through them one by one and adjust its position
                                            for (int mn = newposition; mn < taskcursor3.getCount(); mn++) {
                                                // Update that particular task
                                                taskcursor3.moveToPosition(mn);
                                                // Inserting at 2 in a cell of five shifts the tasks
                                                // at 2, 3 and 4 to 3, 4 and 5, leaving 2 free.
                                                int gettid = taskcursor3.getInt(taskcursor3.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
                                                Integer tp = taskcursor3.getInt(taskcursor3.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_POSITION));
                                                tp = tp + 1;
                                                values.put(LornebexContentProvider.KEY_TASKS_POSITION, tp);

                                                String[] wa = new String[1];
                                                wa[0] = Integer.toString(gettid);
                                                getContentResolver().update(tasktableuri, values, w, wa);
                                            }

                                        } else {
                                            // Otherwise place it at the end of the column
                                            newposition = taskcursor3.getCount();
                                        }

                                        taskcursor3.close();

                                    }
                                }
                            }

                            // Done, close the cursor
                            taskcursor.close();
                        }
                        // Still close the cursor!
                        else {
                            taskcursor.close();
                        }

                    }

                // That's it - now we shouldn't have any problem, update the task info for the current card

                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_COLUMN_NAME, newcolumnname);
                    // These values are written even when the task was not found locally; the
                    // update then matches no rows.
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_COLUMN_PATH, newcolumnpath);
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_COLUMN_ID, newcolumnid);
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_LANE_NAME, newlanename);
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_LANE_ID, newlaneid);
                    // newposition now holds the requested position, the current one for a
                    // same-cell move without a position, or the end of the new cell for a
                    // cross-cell move without one.
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_POSITION, newposition);
                    getContentResolver().update(tasktableuri, taskinfovalues, whtasktables, whArgstasks);

                    // So we can bounce off all changes
                    getContentResolver().notifyChange(tasktableuri, null);
                }

            }
        }


        // Return data
        return (response);

    }

    /**
     * Stores one task's full details. functionId is the board id from getTaskDetails, though
     * processTask replaces it with the task's own boardid tag when present. The column id is empty
     * and the lane id 0, so a task without a laneid tag gets lane 0; comments and inline images
     * are handled because getComments is true.
     */
    private Bundle processElementGetTaskDetails( Element element, String action, long functionId ) {
        Bundle bundle = new Bundle();
        bundle.putLong( EXTRA_ID, functionId );

        long boardId = functionId;
        processTask( element, boardId, "", "0", action, true );

        final Uri columnsUri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
        // One notification after all writes lets observers of the tasks URI reload once.
        getContentResolver().notifyChange( columnsUri, null );

        return bundle;
    }

    /**
     * Writes one task and its child data to the content provider. Attachments, history and custom
     * fields are replaced when their container tag is in the reply, and subtasks are deleted and
     * then reinserted from subtaskdetails when present. The task row is upserted last through
     * saveTaskToDatabase, and then, when getComments is true, inline images in the description are
     * fetched or swapped. Tag lookups search the whole subtree and take the first match in
     * document order, so the task's own tags must come before any nested tag of the same name.
     */
    private void processTask(Element element, long boardId, String columnID, String laneID, String action, boolean getComments) {
        // The taskid tag is required; without it the method throws and the whole reply fails.
        long taskId = Long.parseLong(element.getElementsByTagName( "taskid" ).item( 0 ).getFirstChild().getNodeValue());

        int numAttachments = 0;
        // The old attachments are removed before the new list is read, so an empty attachments tag
        // clears them and leaves the count at 0.
        if (element.getElementsByTagName( "attachments" ).getLength() > 0) {
            Uri attachmentsUri = LornebexContentProvider.CONTENT_ATTACHMENTS_URI;
            String selectionClause = LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
            getContentResolver().delete( attachmentsUri, selectionClause, selectionArgs );

            NodeList attachments = element.getElementsByTagName("attachments").item(0).getChildNodes();
            if(attachments != null && attachments.getLength()>0) {
                numAttachments = attachments.getLength();
                for(int i=0;i<attachments.getLength();i++) {
                    Element attachment = (Element)attachments.item( i );
                    String clientName = attachment.getElementsByTagName("clientName").item(0).getFirstChild().getNodeValue();
                    String uniqueName = attachment.getElementsByTagName("uniqueName").item(0).getFirstChild().getNodeValue();
                    String fileType="";
                    try {
                        fileType = attachment.getElementsByTagName("fileType").item(0).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                    }
                    // fileSize must be present and numeric; a missing fileType is allowed and
                    // stored as an empty string.
                    Double fileSize = Double.parseDouble(attachment.getElementsByTagName("fileSize").item(0).getFirstChild().getNodeValue());

                    ContentValues val = new ContentValues();
                    val.put( LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID, taskId );
                    val.put( LornebexContentProvider.KEY_ATTACHMENTS_CLIENT_NAME, clientName );
                    val.put( LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME, uniqueName );
                    val.put( LornebexContentProvider.KEY_ATTACHMENTS_FILE_TYPE, fileType );
                    val.put( LornebexContentProvider.KEY_ATTACHMENTS_FILE_SIZE, fileSize );

                    getContentResolver().insert( attachmentsUri, val );

                }
            }
        }

        int position;
        // A missing position tag, or one without text, gives 0.
        if (element.getElementsByTagName( "position" ).getLength() == 0 || element.getElementsByTagName( "position" ).item( 0 ).getFirstChild() == null) {
            position = 0;
        } else {
            position = Integer.parseInt( element.getElementsByTagName( "position" ).item( 0 ).getFirstChild().getNodeValue() );
        }

        // Every action except get_tasks_for_cell adds one, so a position of 0 is stored as 1 for
        // details, all-tasks and create replies.
        if (!action.equals( FUNCTION_GET_TASKS_FOR_CELL )) {
            position = position + 1;
        }

        String assignee = "";
        // The assignee and title elements must exist, since item(0) is used directly; empty ones
        // give empty strings.
        if (element.getElementsByTagName( "assignee" ).item( 0 ).getFirstChild() != null) {
            assignee = element.getElementsByTagName( "assignee" ).item( 0 ).getFirstChild().getNodeValue().trim();
        }
        String title = "";
        if (element.getElementsByTagName( "title" ).item( 0 ).getFirstChild() != null) {
            title = element.getElementsByTagName( "title" ).item( 0 ).getFirstChild().getNodeValue().trim();
        }

        String description = "";
        try {
            description = element.getElementsByTagName( "description" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        String color = "";
        try {
            color = element.getElementsByTagName( "color" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        String columnName = "";
        try {
            columnName = element.getElementsByTagName( "columnname" ).item( 0 ).getFirstChild().getNodeValue().trim();
            columnName = columnName.trim();
        } catch (Exception e) {
        }

        String columnPath = "";
        try {
            columnPath = element.getElementsByTagName( "columnpath" ).item( 0 ).getFirstChild().getNodeValue().trim();
            columnPath = columnPath.trim();
        } catch (Exception e) {
        }

        // keeps the given column id when the task has none
        try {
            columnID = element.getElementsByTagName( "columnid" ).item( 0 ).getFirstChild().getNodeValue().trim().trim();
        } catch (Exception e) {
        }
        String lanename = "";
        try {
            lanename = element.getElementsByTagName( "lanename" ).item( 0 ).getFirstChild().getNodeValue().trim();
            lanename = lanename.trim();
        } catch (Exception e) {
        }
        String priority = "";
        try {
            priority = element.getElementsByTagName( "priority" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        // Size defaults to the text 0 rather than an empty string.
        String size = "0";
        try {
            size = element.getElementsByTagName( "size" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        String tags = "";
        try {
            tags = element.getElementsByTagName( "tags" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        String deadline = "";
        try {
            // The deadline is read from the deadlineoriginalformat tag, not from a tag named
            // deadline.
            deadline = element.getElementsByTagName( "deadlineoriginalformat" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        String type = "";
        try {
            type = element.getElementsByTagName( "type" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        String extlink = "";
        try {
            extlink = element.getElementsByTagName( "extlink" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        int subtasks = 0;
        try {
            subtasks = Integer.parseInt( element.getElementsByTagName( "subtasks" ).item( 0 ).getFirstChild().getNodeValue().trim() );
        } catch (Exception e) {
        }
        int completesubtasks = 0;
        try {
            completesubtasks = Integer.parseInt( element.getElementsByTagName( "subtaskscomplete" ).item( 0 ).getFirstChild().getNodeValue().trim() );
        } catch (Exception e) {
        }
        float logedtime = 0;
        try {
            logedtime = Float.parseFloat( element.getElementsByTagName( "logedtime" ).item( 0 ).getFirstChild().getNodeValue().trim() );
        } catch (Exception e) {
        }

        int laneid = 0;
        try {
            laneid = Integer.parseInt( element.getElementsByTagName( "laneid" ).item( 0 ).getFirstChild().getNodeValue() );
        } catch (Exception e) {
            // This fallback sits outside any try, so laneID must hold an integer whenever the
            // element has no parsable laneid. processElementGetTaskDetails passes "0".
            laneid = Integer.parseInt( laneID );
        }

        int blocked = 0;
        try {
            blocked = Integer.parseInt( element.getElementsByTagName( "blocked" ).item( 0 ).getFirstChild().getNodeValue().trim() );
        } catch (Exception e) {
        }
        String blockedReason = "";
        try {
            blockedReason = element.getElementsByTagName( "blockedreason" ).item( 0 ).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }

        // A workflow value of 1 gives Initiative, and any other number, a missing tag or
        // non-numeric text gives Card; the text is stored through saveTaskToDatabase's workItem
        // parameter.
        String workflow;
        try {
            workflow = element.getElementsByTagName( "workflow" ).item( 0 ).getFirstChild().getNodeValue().trim();
            int value = Integer.parseInt( workflow );
            workflow = value == 1 ? "Initiative" : "Card";
        } catch (Exception e) {
            workflow = "Card";
        }

        long workflowId = 0;
        try {
            workflowId = Long.parseLong( element.getElementsByTagName( "workflow_id" ).item( 0 ).getFirstChild().getNodeValue() );
        } catch (Exception e) {
        }

        try {
            // A boardid tag in the task replaces the board id passed in, both for the subtasks
            // below and for the task row.
            boardId = Long.parseLong( element.getElementsByTagName( "boardid" ).item( 0 ).getFirstChild().getNodeValue() );
        } catch (Exception e) {
        }

        {
            // delete subtasks!
            Uri subtasksUri = LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI;
            String selectionClause = LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
            // Runs whether or not the reply lists subtasks, so a reply without subtaskdetails
            // removes the task's stored subtasks.
            getContentResolver().delete( subtasksUri, selectionClause, selectionArgs );

            NodeList subtasks_details = null;
            try {
                subtasks_details = element.getElementsByTagName( "subtaskdetails" ).item( 0 ).getChildNodes();
            } catch (Exception e) {
            }
            if (subtasks_details != null && subtasks_details.getLength() > 0) {
                for (int i = 0; i < subtasks_details.getLength(); i++) {
                    Element subtask = (Element) subtasks_details.item( i );
                    NodeList idNodeList = null;
                    // Subtask ids come from a taskid tag when there is one, otherwise from
                    // subtaskid; an id tag without text stores 0.
                    if (subtask.getElementsByTagName( "taskid" ).getLength() > 0) {
                        idNodeList = subtask.getElementsByTagName( "taskid" );
                    } else {
                        idNodeList = subtask.getElementsByTagName( "subtaskid" );
                    }

                    long id = 0;
                    if (idNodeList.item( 0 ).getFirstChild() != null) {
                        id = Long.parseLong( idNodeList.item( 0 ).getFirstChild().getNodeValue().trim() );
                    }

                    String completiondate = null;
                    {
                        if (subtask.getElementsByTagName( "completiondate" ).item( 0 ).getFirstChild() != null) {
                            completiondate = subtask.getElementsByTagName( "completiondate" ).item( 0 ).getFirstChild().getNodeValue().trim();
                        }
                    }
                    // A subtask counts as complete exactly when its completiondate has text.
                    int completed = completiondate != null ? 1 : 0;

                    String assigneeInSubtask = null;
                    if (subtask.getElementsByTagName( "assignee" ).item( 0 ).getFirstChild() != null) {
                        assigneeInSubtask = subtask.getElementsByTagName( "assignee" ).item( 0 ).getFirstChild().getNodeValue().trim();
                    }
                    String titleOfSubtask = null;
                    if (subtask.getElementsByTagName( "title" ).item( 0 ).getFirstChild() != null) {
                        titleOfSubtask = subtask.getElementsByTagName( "title" ).item( 0 ).getFirstChild().getNodeValue().trim();
                    }

                    ContentValues val = new ContentValues();
                    val.put( LornebexContentProvider.KEY_ID, id );
                    val.put( LornebexContentProvider.KEY_SUBTASKS_ASSIGNEE, assigneeInSubtask );
                    val.put( LornebexContentProvider.KEY_SUBTASKS_BOARD_ID, boardId );
                    val.put( LornebexContentProvider.KEY_SUBTASKS_COMPLETE, completed );
                    val.put( LornebexContentProvider.KEY_SUBTASKS_COMPLETIONDATE, completiondate );
                    val.put( LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID, taskId );
                    val.put( LornebexContentProvider.KEY_SUBTASKS_TITLE, titleOfSubtask );
                    val.put( LornebexContentProvider.KEY_SUBTASKS_ISVISIBLE, 1 );

                    getContentResolver().insert( subtasksUri, val );
                }
            }
        }

        int numComments = 0;
        // The number of comment children becomes the task's comment count; without a comments tag
        // the count stored is 0.
        if (element.getElementsByTagName( "comments" ).getLength() > 0) {
            Uri commentsUri = LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI;
            String selectionClause = LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
            getContentResolver().delete( commentsUri, selectionClause, selectionArgs );

            NodeList comments_details = element.getElementsByTagName( "comments" ).item( 0 ).getChildNodes();

            if (comments_details != null && comments_details.getLength() > 0) {
                for (int i = 0; i < comments_details.getLength(); i++) {
                    Element comment = (Element) comments_details.item( i );

                    // historyid, author and date are required for every comment; the text may be
                    // empty.
                    Long id = Long.parseLong( comment.getElementsByTagName( "historyid" ).item( 0 ).getFirstChild().getNodeValue() );

                    String author = comment.getElementsByTagName( "author" ).item( 0 ).getFirstChild().getNodeValue();

                    String date = comment.getElementsByTagName( "date" ).item( 0 ).getFirstChild().getNodeValue();

                    String text = "";
                    if (comment.getElementsByTagName( "text" ).item( 0 ).getFirstChild() != null) {
                        text = comment.getElementsByTagName( "text" ).item( 0 ).getFirstChild().getNodeValue();
                    }

                    ContentValues val = new ContentValues();
                    val.put( LornebexContentProvider.KEY_ID, id );
                    val.put( LornebexContentProvider.KEY_COMMENTS_AUTHOR, author );
                    val.put( LornebexContentProvider.KEY_COMMENTS_TEXT, text );
                    val.put( LornebexContentProvider.KEY_COMMENTS_DATE, date );
                    val.put( LornebexContentProvider.KEY_COMMENTS_TASK_PARENT_ID, taskId );

                    getContentResolver().insert( commentsUri, val );

                    // Inline images in comments are requested with code 140, so replaceInlineImage
                    // rewrites comment rows; bulk task loads pass false and skip this.
                    if (getComments) {
                        getInlineImages( this, 140, taskId, text );
                    }
                    numComments++;
                }
            }
        }

        // History entries are deleted and reinserted when the historydetails tag is present;
        // details may be empty, and the other fields are required.
        if (element.getElementsByTagName( "historydetails" ).getLength() > 0) {
            Uri historyUri = LornebexContentProvider.CONTENT_BOARD_HISTORY_URI;
            String selectionClause = LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
            getContentResolver().delete( historyUri, selectionClause, selectionArgs );

            NodeList history_details = element.getElementsByTagName( "historydetails" ).item( 0 ).getChildNodes();
            if (history_details != null && history_details.getLength() > 0) {
                for (int i = 0; i < history_details.getLength(); i++) {
                    Element historydetail = (Element) history_details.item( i );

                    long id = Long.parseLong( historydetail.getElementsByTagName( "historyid" ).item( 0 ).getFirstChild().getNodeValue() );

                    String eventtype = historydetail.getElementsByTagName( "eventtype" ).item( 0 ).getFirstChild().getNodeValue();
                    String historyevent = historydetail.getElementsByTagName( "historyevent" ).item( 0 ).getFirstChild().getNodeValue();
                    String details = "";
                    if (historydetail.getElementsByTagName( "details" ).item( 0 ).getFirstChild() != null) {
                        details = historydetail.getElementsByTagName( "details" ).item( 0 ).getFirstChild().getNodeValue();
                    }
                    String author = historydetail.getElementsByTagName( "author" ).item( 0 ).getFirstChild().getNodeValue();
                    String entrydate = historydetail.getElementsByTagName( "entrydate" ).item( 0 ).getFirstChild().getNodeValue();

                    ContentValues values = new ContentValues();
                    values.put( LornebexContentProvider.KEY_ID, id );
                    values.put( LornebexContentProvider.KEY_HISTORY_AUTHOR, author );
                    values.put( LornebexContentProvider.KEY_HISTORY_DETAILS, details );
                    values.put( LornebexContentProvider.KEY_HISTORY_ENTRYDATE, entrydate );
                    values.put( LornebexContentProvider.KEY_HISTORY_EVENTTYPE, eventtype );
                    values.put( LornebexContentProvider.KEY_HISTORY_HISTORYEVENT, historyevent );
                    values.put( LornebexContentProvider.KEY_HISTORY_ISVISIBLE, 1 );
                    values.put( LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID, taskId );

                    Uri ret = getContentResolver().insert( historyUri, values );
                    // A null Uri from insert leads to an update of the row with the same id
                    // instead.
                    if (ret == null) {
                        String selectionClause_opt2 = LornebexContentProvider.KEY_ID + " = ?";
                        String selectionArgs_opt2[] = { Long.toString( id ) };
                        getContentResolver().update( historyUri, values, selectionClause_opt2, selectionArgs_opt2 );
                    }
                }
            }
        }

        // Custom field values for the task are replaced when the customfields tag is present; each
        // one's position is its index in the reply.
        if (element.getElementsByTagName( "customfields" ).getLength() > 0) {
            Uri customFieldsUri = LornebexContentProvider.CONTENT_TASK_CUSTOM_FIELDS_URI;

            String selectionClause = LornebexContentProvider.KEY_CUSTOM_FIELDS_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
            getContentResolver().delete( customFieldsUri, selectionClause, selectionArgs );

            NodeList customfields = element.getElementsByTagName( "customfields" ).item( 0 ).getChildNodes();

            if (customfields != null && customfields.getLength() > 0) {
                for (int x = 0; x < customfields.getLength(); x++) {
                    Element customfield = (Element) customfields.item( x );

                    Long id = Long.parseLong( customfield.getElementsByTagName( "fieldid" ).item( 0 ).getFirstChild().getNodeValue() );

                    String name = customfield.getElementsByTagName( "name" ).item( 0 ).getFirstChild().getNodeValue();
                    String customFieldType = customfield.getElementsByTagName( "type" ).item( 0 ).getFirstChild().getNodeValue();

                    String value = "";
                    try {
                        value = customfield.getElementsByTagName( "value" ).item( 0 ).getFirstChild().getNodeValue().trim();
                    } catch (Exception e) {
                    }

                    int mandatory = Integer.parseInt( customfield.getElementsByTagName( "mandatory" ).item( 0 ).getFirstChild().getNodeValue() );
                    int immutable = Integer.parseInt( customfield.getElementsByTagName( "immutable" ).item( 0 ).getFirstChild().getNodeValue() );

                    // A date field takes its type from the board-level custom field with the same
                    // id when one is stored, so a type that processGetCustomFields changed to
                    // datetime reaches the task's field too.
                    if (customFieldType.equals("date")) {
                        Uri cnfUri = LornebexContentProvider.CONTENT_BOARD_CUSTOM_FIELDS_URI;
                        String cnfidArg = LornebexContentProvider.KEY_ID + "=?";
                        String[] cnfidAArgArgs = { id.toString() };
                        Cursor cfCursor = getContentResolver().query( cnfUri, null, cnfidArg, cnfidAArgArgs, null );
                        if (cfCursor != null) {
                            if (cfCursor.getCount() > 0) {
                                cfCursor.moveToFirst();
                                customFieldType = cfCursor.getString( cfCursor.getColumnIndexOrThrow( LornebexContentProvider.KEY_CUSTOM_FIELDS_TYPE ) );
                            }
                            cfCursor.close();
                        }
                    }

                    ContentValues val = new ContentValues();
                    val.put( LornebexContentProvider.KEY_ID, id );
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_TASK_PARENT_ID, taskId );
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_NAME, name );
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_TYPE, customFieldType );
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_VALUE, value );
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_MANDATORY, mandatory );
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_IMMUTABLE, immutable );
                    // x is the 0-based index of the field in the reply.
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_POSITION, x );

                    Uri ret = getContentResolver().insert( customFieldsUri, val );
                    if (ret == null) {
                        FirebaseCrashlytics.getInstance().recordException( new Exception( "Failed to insert custom field with id: " + id ) );
                    }
                }
            }
        }

        // The workflow text goes in the workItem slot; no parent id or progress is passed, so
        // those columns keep their stored values on update, and child cards are reset to an empty
        // string.
        saveTaskToDatabase( boardId, workflowId, taskId, position,
                assignee, title, description, color,
                columnName, columnPath, columnID,
                lanename, priority, size, tags,
                deadline, type, extlink, subtasks,
                completesubtasks, numComments,
                numAttachments, logedtime, laneid, blocked, blockedReason, workflow, null, null, null );

        // Description images use code 139; the swap in replaceInlineImage finds the task row
        // written just above.
        if (getComments) {
            getInlineImages( this, 139, taskId, description );
        }
    }

	//Response processing methods

	private Bundle processElementAddAttachment(Element root, Bundle extras) {
		
		
		// The attachment's names, type and size come from the reply, found anywhere in it, while
		// the task and board ids come from the request. After the insert the task's attachment
		// count is recounted from the table, and the names and type are returned to the receiver.
		Long taskid = extras.getLong("taskid");
		Long boardid = extras.getLong("boardid");
		
		//////ATTACHMENTS/////////////
				String mClientName = root.getElementsByTagName("clientName").item(0).getFirstChild().getNodeValue();
		
				String mUniqueName = root.getElementsByTagName("uniqueName").item(0).getFirstChild().getNodeValue();
				
				String mFileType = root.getElementsByTagName("fileType").item(0).getFirstChild().getNodeValue();
				
				// fileSize is parsed as a double and must be present; a missing tag throws and the
				// call is reported as a failure.
				Double mFileSize = Double.parseDouble(root.getElementsByTagName("fileSize").item(0).getFirstChild().getNodeValue());
				
				ContentValues values = new ContentValues();
				
				values.put(KEY_ATTACHMENTS_TASK_PARENT_ID, taskid);
				values.put(KEY_ATTACHMENTS_CLIENT_NAME, mClientName);
				values.put(KEY_ATTACHMENTS_UNIQUE_NAME, mUniqueName);
				values.put(KEY_ATTACHMENTS_FILE_TYPE, mFileType);
				values.put(KEY_ATTACHMENTS_FILE_SIZE, mFileSize);
				
				Uri uri = CONTENT_ATTACHMENTS_URI;
				
				// The recount below reads the attachments table, so the insert must come first.
				getContentResolver().insert(uri, values);
				
				/*
				 * Now we need to update the attachments count of the task
				 */
				
				updateAttachmentsCountForTask(taskid.toString(), boardid, getApplicationContext());

				
				//Return the details of the saved attachment
				Bundle returnBundle = new Bundle();
        		

        		returnBundle.putString("clientName", mClientName);
        		returnBundle.putString("uniqueName", mUniqueName);
        		returnBundle.putString("fileType", mFileType);
        	
        		
        	
		
		return returnBundle;

	}
	
	/**
	 * Processes the xml response from the call, also inserting all tasks intro the content provider
	 * @param root the root element of the response
	 * @param action the function that was called, get_all_tasks or get_tasks_for_cell
	 * @param boardID the ID of the board
	 * @return a bundle with relevant information
	 */
	private Bundle processElementGetAllTasks(Element root, String action,
			long boardID, String columnID, String laneID) {

		// Both deletes have no selection, so every stored task and subtask, on any board, is
		// removed before this reply is stored; tasks of other boards come back only when their own
		// reply is loaded.
		getContentResolver().delete(CONTENT_BOARD_TASKS_URI, null, null);
		getContentResolver().delete(CONTENT_BOARD_SUBTASKS_URI, null, null);

		Bundle resultBundle = new Bundle();
		resultBundle.putLong(EXTRA_ID, boardID);
		// Process tasks
		NodeList tasks = root.getChildNodes();
		// Each direct child of the root is treated as one task element; a non-element child makes
		// the cast throw and fails the reply.
		if ((tasks != null) && (tasks.getLength() > 0)) {
			for (int i = 0; i < tasks.getLength(); i++) {
				Element task = (Element) tasks.item(i);
				processTask(task, boardID, columnID, laneID, action, false);
			}
		}
		// notify that there are new items in the content provider
		getContentResolver().notifyChange(CONTENT_BOARD_TASKS_URI, null);

		return resultBundle;
	}

	
	/**
	 * It saves/updates the given task in the content provider
	 * @param boardID the boardID the task is associated to
	 * @param taskWorkflowId the workflow ID of the task
	 * @param taskID the task ID
	 * @param position the position on the board
	 * @param assignee the assignee
	 * @param title the title
	 * @param description the description
	 * @param color the color as color-highlighted text
	 * @param section the name of the current section
	 * @param path the current section in parent.child format
	 * @param sectionColID the colID of the current section
	 * @param swimlane the swimlane it belongs to
	 * @param priority the priority
	 * @param size the size
	 * @param tags the tags
	 * @param deadline the deadline
	 * @param type the type
	 * @param exLink the external link
	 * @param subtasksTotal the total no of subtasks
	 * @param subtasksCompleted the total no of subtasks completed
	 * @param commentsCount the number of comments
	 * @param attachments the number of attachment
	 * @param loggedTime the time logged
	 * @param taskParentId the ID of the parent task (can be null)
	 * @param childCardsProg the value of the progress bar (100%, 50%, 0%, null)
	 * @param childCardsString string representing child cards for this task (can be null)
	 */
	private void saveTaskToDatabase(long boardID, long taskWorkflowId, long taskID, int position,
									String assignee, String title, String description,
									String color, String section, String path,
									String sectionColID, String swimlane, String priority, String size,
									String tags, String deadline, String type, String exLink, int subtasksTotal,
									int subtasksCompleted, int commentsCount, int attachments, float loggedTime, int swimlaneID,
									int blocked, String blockedReason, String workItem, String taskParentId, Integer childCardsProg,
									String childCardsString) {

		// Upserts one task row: an update by task id within the board URI, then an insert when no
		// row matched. Every value is written on update except the parent id and child progress,
		// which are written only when non-null, so callers must pass the current values they want
		// kept.
		ContentValues values = new ContentValues();

		values.put(KEY_TASKS_BOARD_ID, boardID);
		values.put(KEY_TASKS_WORKFLOW_ID, taskWorkflowId);
		values.put(KEY_TASKS_ASSIGNEE, assignee);
		values.put(KEY_TASKS_TITLE, title);
		values.put(KEY_TASKS_DESCRIPTION, description);
		values.put(KEY_TASKS_POSITION, position);
		values.put(KEY_TASKS_LANE_NAME, swimlane);
		values.put(KEY_TASKS_COLUMN_NAME, section);
		values.put(KEY_TASKS_COLUMN_PATH, path);
		values.put(KEY_TASKS_COLUMN_ID, sectionColID);
		// color is trimmed here and must not be null; the XML and JSON readers default it to an
		// empty string.
		values.put(KEY_TASKS_COLOR,color.trim());
		values.put(KEY_TASKS_ISVISIBLE, "1");
		values.put(KEY_TASKS_LANE_ID, swimlaneID);
		values.put(KEY_TASKS_PRIORITY, priority);
		values.put(KEY_TASKS_SIZE, size);
		values.put(KEY_TASKS_TAGS, tags);
		values.put(KEY_TASKS_DEADLINE, deadline);
		values.put(KEY_TASKS_TYPE, type);
		values.put(KEY_TASKS_EXTERNAL_LINK, exLink);
		values.put(KEY_TASKS_SUBTASKS, subtasksTotal);
		values.put(KEY_TASKS_SUBTASKSCOMPLETE, subtasksCompleted);
		values.put(KEY_TASKS_COMMENTS_COUNT, commentsCount);
		values.put(KEY_TASKS_ATTACHMENTS, attachments);
		values.put(KEY_ID, taskID);//make sure the task ID is saved correctly as a Long and not as an int
		values.put(KEY_TASKS_LOGGEDTIME, loggedTime);
		values.put(KEY_TASKS_BLOCKED, blocked);
		values.put(KEY_TASKS_BLOCKED_REASON, blockedReason);
		values.put(KEY_TASKS_WORK_ITEM, workItem);
		if (taskParentId != null) {
			values.put(KEY_TASKS_TASK_PARENT_ID, taskParentId);
		}
		if (childCardsProg != null) {
			values.put(KEY_TASKS_CHILD_CARDS_PROGRESS, childCardsProg);
		}
		if (childCardsString != null) {
			values.put(KEY_TASKS_CHILD_CARDS, childCardsString);
		}
		else {
			values.put(KEY_TASKS_CHILD_CARDS, "");
		}

		// The board id is appended to the URI as well as stored in the row.
		Uri uri = ContentUris.withAppendedId(CONTENT_BOARD_TASKS_URI, boardID);

	    // The task id is concatenated into the selection; as a long it needs no quoting, so task
	    // 42 gives the id column name followed by = 42.
	    int updatedRows = getContentResolver().update(uri, values, KEY_ID + " = " + taskID, null);

	    // insert the task if it did not exist yet
	    if (updatedRows==0)
	    {
	        getContentResolver().insert(uri, values);
	    }
	}

	/**
	 * Refreshes a board's types, templates, custom fields and user list from one XML reply. Types
	 * and templates are each cleared, given a NONE entry first, then the names from the reply;
	 * custom fields are replaced when the customFields tag exists, and the ids of date fields
	 * trigger a follow-up request. The avatars part refreshes the user list and its timestamp,
	 * which boardSettingsNeedUpdate reads.
	 */
	private Bundle processElementGetBoardSettings(Element root, long boardID) {

		//Clear old data
		getContentResolver().delete(CONTENT_BOARD_TYPES_URI, KEY_TYPES_BOARD_ID + "= ?",
	                new String[]{Long.toString(boardID)});


		// The NONE row is inserted before the reply's names, so it is the first type row stored
		// for the board.
		ContentValues values = new ContentValues();
		values.put(KEY_TYPES_BOARD_ID, boardID);
		values.put(KEY_TYPES_NAME, getString(R.string.value_NONE));

		Uri uri = CONTENT_BOARD_TYPES_URI;

		getContentResolver().insert(uri, values);
		
		// The reply must contain a types element, since item(0) is cast and used directly; child
		// elements without text are skipped.
		NodeList types = root.getElementsByTagName("types");
        Element type = (Element) types.item(0);
        
        NodeList names = type.getChildNodes();
        if (names != null && names.getLength() > 0) {
			for (int i = 0; i < names.getLength(); i++) {
				Element el = (Element) names.item(i);
				if (el.getChildNodes().getLength() > 0) {
					String btype = el.getChildNodes().item(0).getNodeValue()
							.trim();

					values = new ContentValues();
					values.put(KEY_TYPES_BOARD_ID, boardID);
					values.put(KEY_TYPES_NAME, btype);

					getContentResolver().insert(uri, values);

				}
			}
		}
        
      //Clear old data
      		getContentResolver().delete(CONTENT_BOARD_TEMPLATES_URI, KEY_TEMPLATES_BOARD_ID + "= ?",
      	                new String[]{Long.toString(boardID)});


    		// Templates follow the same pattern as types: clear, insert NONE, then insert each
    		// name with text.
    		ContentValues values2 = new ContentValues();
    		values2.put(KEY_TEMPLATES_BOARD_ID, boardID);
    		values2.put(KEY_TEMPLATES_TEMPLATE, getString(R.string.value_NONE));

    		uri = CONTENT_BOARD_TEMPLATES_URI;

    		getContentResolver().insert(uri, values2);
    		
    		NodeList templates = root.getElementsByTagName("templates");
            Element template = (Element) templates.item(0);
            
            NodeList templateNames = template.getChildNodes();
            if (templateNames != null && templateNames.getLength() > 0) {
    			for (int i = 0; i < templateNames.getLength(); i++) {
    				Element el = (Element) templateNames.item(i);
    				if (el.getChildNodes().getLength() > 0) {
    					String btemplate = el.getChildNodes().item(0).getNodeValue()
    							.trim();

    					values2 = new ContentValues();
    					values2.put(KEY_TEMPLATES_BOARD_ID, boardID);
    					values2.put(KEY_TEMPLATES_TEMPLATE, btemplate);

    					getContentResolver().insert(uri, values2);

    				}
    			}
    		}
            
            //Parse the custom fields data
            
            if (root.getElementsByTagName("customFields").getLength()>0)
            {
            	// Old board custom fields are deleted only when the reply has the customFields
            	// tag, so a reply without it keeps the stored ones.
            	uri = CONTENT_BOARD_CUSTOM_FIELDS_URI;
            	
            	String where = KEY_CUSTOM_FIELDS_BOARD_PARENT_ID+" = ?";
            	String[] selectionArgs = new String[] {Long.toString(boardID)};
            	
            	//Delete old custom fields data
            	getContentResolver().delete(uri, where, selectionArgs);
        		
        		NodeList customfields = root.getElementsByTagName("customFields");
                customfields = customfields.item(0).getChildNodes();
                
                ArrayList<Long> idsOfDateCf = new ArrayList<Long>();
                
                if (customfields != null && customfields.getLength() > 0) {
        			for (int i = 0; i < customfields.getLength(); i++) {
        				Element el = (Element) customfields.item(i);
        				
        				Long fieldid=Long.parseLong(el.getElementsByTagName("fieldid").item(0).getFirstChild()
								.getNodeValue());
        				
        				String name = el.getElementsByTagName("name").item(0).getFirstChild()
								.getNodeValue();
        				
        				String mCFType = el.getElementsByTagName("type").item(0).getFirstChild()
								.getNodeValue();
        				
        				int mandatory = Integer.parseInt((el.getElementsByTagName("mandatory").item(0).getFirstChild()
								.getNodeValue()));
        				
        				int immutable = Integer.parseInt((el.getElementsByTagName("immutable").item(0).getFirstChild()
								.getNodeValue()));
        				
        				/*
        				 * possible values and value might not be present for all fields
        				 */
        				
        				String possibleValues = "";
        				
        				// The possibleValues element must exist but may be empty, giving an empty
        				// string.
        				Node possibleValuesNode=el.getElementsByTagName("possibleValues").item(0).getFirstChild();
        				
        				if (possibleValuesNode!=null)
        					possibleValues = possibleValuesNode.getNodeValue();
        				
        				
        				String value = "";
        				
						try {
							value = el.getElementsByTagName("value").item(0).getFirstChild()
									.getNodeValue().trim();
						} catch (Exception e) {
						}

        				// Date fields are collected so that processGetCustomFields can later mark
        				// the ones with a time part as datetime.
        				if (mCFType.equals("date"))
        				{
        					idsOfDateCf.add(fieldid);
        				}
        				
        				ContentValues cfvalues = new ContentValues();
        				
        				cfvalues.put(KEY_ID, fieldid);
        				cfvalues.put(KEY_CUSTOM_FIELDS_BOARD_PARENT_ID, boardID);
        				cfvalues.put(KEY_CUSTOM_FIELDS_NAME, name);
        				cfvalues.put(KEY_CUSTOM_FIELDS_TYPE, mCFType);
        				cfvalues.put(KEY_CUSTOM_FIELDS_MANDATORY, mandatory);
        				cfvalues.put(KEY_CUSTOM_FIELDS_IMMUTABLE, immutable);
        				cfvalues.put(KEY_CUSTOM_FIELDS_POSSIBLE_VALUES, possibleValues);
        				cfvalues.put(KEY_CUSTOM_FIELDS_VALUE, value);
        				
        				getContentResolver().insert(uri, cfvalues);
        			}
        		}
                
                //If we have date custom fields, get extra info about them
                
                
                if (idsOfDateCf.size() > 0)
                {
                	// Converts the list to the long array that getExtraInfoForDateCustomFields
                	// expects.
                	long[] idsD = new long[idsOfDateCf.size()];
                	
                	for (int k = 0; k<idsOfDateCf.size(); k++)
                	{
                		idsD[k] = idsOfDateCf.get(k);
                	}
                	
                	// Enqueues a separate job; it runs after this one and updates these rows' type
                	// when the server says a field has a time part.
                	getExtraInfoForDateCustomFields(this, boardID, idsD);
                }
            }
        	
            //get and save avatar data
            parseAndSaveAvatars(root.getElementsByTagName("avatars"), boardID);
        

		Bundle resultBundle = new Bundle();
		resultBundle.putLong(EXTRA_ID, boardID);


		return resultBundle;
	}

    /**
     * Replaces the stored user list of a board. Existing rows are deleted, a NONE entry is added,
     * then one row per avatar element with its username and optional avatar URL. All rows get the
     * same timestamp in milliseconds, which boardSettingsNeedUpdate compares with CACHE_TIMEOUT.
     */
    private void parseAndSaveAvatars(NodeList avatars, long boardId)
    {
        // Delete the local usernames and avatar urls

        getContentResolver().delete(CONTENT_BOARD_USERNAMES_URI, KEY_USERNAMES_BOARD_ID + "= ?",
                new String[]{Long.toString(boardId)});

        Date currentDate = new Date();

        //Create an entry for NONE

        ContentValues values = new ContentValues();
        values.put(KEY_USERNAMES_BOARD_ID, boardId);
        values.put(KEY_USERNAMES_USERNAME, this.getString(R.string.value_NONE));
        values.put(KEY_USERNAMES_LAST_UPDATED, currentDate.getTime());


        Uri uri = CONTENT_BOARD_USERNAMES_URI;

        getContentResolver().insert(uri, values);


        if (avatars != null)
        {
            // The reply must contain an avatars element; its first occurrence is the one read.
            Node nodeAvatars = avatars.item(0);//this is a single node anyway
            for (int k = 0; k < nodeAvatars.getChildNodes().getLength(); k++)
            {
                Element curUserAvatar = (Element) nodeAvatars.getChildNodes().item(k);

                // Each avatar element is read by position: its second child holds the username and
                // its first child the avatar URL, so whitespace text nodes or another child order
                // would shift these reads.
                String uname = curUserAvatar.getChildNodes().item(1).getChildNodes().item(0).getTextContent();

                String avUrl = null;

                // An empty URL element leaves the URL null in the stored row.
                if (curUserAvatar.getChildNodes().item(0).getChildNodes().item(0)!=null)
                    avUrl = curUserAvatar.getChildNodes().item(0).getChildNodes().item(0).getTextContent();

                values = new ContentValues();
                values.put(KEY_USERNAMES_BOARD_ID, boardId);
                values.put(KEY_USERNAMES_USERNAME, uname);
                values.put(KEY_USERNAMES_AVATAR_URL, avUrl);
                values.put(KEY_USERNAMES_LAST_UPDATED, currentDate.getTime());


                getContentResolver().insert(uri, values);
            }
        }
    }
    
    /**
     * Saves the avatar list under board 0, apart from the per-board lists.
     */
    private Bundle processElementGetAllAvatarUrls(Element root)
    {
    	parseAndSaveAvatars(root.getElementsByTagName("avatars"),0);
    	
    	return new Bundle();
    }
    
    /**
     * Marks each stored board as favourite or not from the server list. For every board row the
     * data array is searched for a matching board_id; a match stores flag 1 and the server's
     * position, no match stores 0 and 0. For example, with favourites [{board_id 7, position 2}]
     * board 7 gets 1 and 2 and every other board 0 and 0.
     */
    private Bundle processGetFavouriteBoards(InputStream response) throws JSONException
    {
    	String responseBody = convertStreamToString(response);
    	
    	JSONObject jObject = new JSONObject(responseBody);

    	JSONArray data = jObject.getJSONArray("data");

		boolean isFavourite = false;
		int position = 0;

        //Get list of boards from the content provider
        Uri uri = CONTENT_BOARDS_URI;
        
        Cursor c = getContentResolver().query(uri, null, null,
				null, null);
        
        if ((c != null)) {
			while (c.moveToNext()) {
				// extract data
				Integer board_id = c.getInt(c
						.getColumnIndexOrThrow(KEY_ID));
					
					// The flag and position are reset for each board so that a value from the
					// previous row does not carry over.
					isFavourite = false;
					position = 0;

				for (int i=0;i<data.length();i++) //determine if board is favourite
				{
                    JSONObject favboard = data.getJSONObject(i);

                    // The scan stops at the first match; with m boards and n favourites it costs
                    // up to m times n comparisons.
                    if (Integer.valueOf(favboard.getInt("board_id")).equals(board_id))
                    {
						isFavourite = true;
                        position = favboard.getInt("position");
						
						break;
					}
				}
					
					//now update the Boards in the content provider
					
					String where = KEY_ID + "= ?";
		            String[] whereArgs = new String[]{board_id.toString()};

		            //Define a new Content Values object for updating data for the current board

		            ContentValues boardValues = new ContentValues();
					boardValues.put(KEY_BOARD_IS_FAVOURITE, isFavourite ? 1:0);
					boardValues.put(KEY_BOARD_FAVOURITE_POSITION, position);

		          

		            getContentResolver().update(CONTENT_BOARDS_URI, boardValues, where, whereArgs);
			}
			
			c.close();
		}
		
		// One notification after all updates lets the combined projects-and-boards list reload.
		getContentResolver().notifyChange(CONTENT_PROJECTS_AND_BOARDS, null);
		
		Bundle result = new Bundle();

		return result;


    	
    }
    
    /**
     * We're really only interested in the position in this case
     */
    private Bundle processAddBoardToFavourites(InputStream response, Bundle extras) throws JSONException
    {
    	
    	// The reply's data object gives the board's new favourite position; the board id comes
    	// from EXTRA_KEY_BOARD_ID in the request.
    	String responseBody = convertStreamToString(response);
    	
    	JSONObject jObject = new JSONObject(responseBody);
    	
    		JSONObject data = jObject.getJSONObject("data");
    		int position = data.getInt("position");
    		
    		long boardId = extras.getLong("EXTRA_KEY_BOARD_ID");
    		
    		//Update the board in the local database
    		
    		String where = KEY_ID+ "=?";
            String[] whereArgs = new String[]{Long.toString(boardId)};
    		
            ContentValues values = new ContentValues();
    		values.put(KEY_BOARD_IS_FAVOURITE, 1);
    		values.put(KEY_BOARD_FAVOURITE_POSITION, position);
            
            // Only this one board row is updated; positions of other favourites stay as stored
            // until the next full load.
            getContentResolver().update(CONTENT_BOARDS_URI, values, where, whereArgs);
            
            getContentResolver().notifyChange(CONTENT_PROJECTS_AND_BOARDS, null);
    		
    		Bundle result = new Bundle();

    		return result;

		}
    
    /**
     * The reply body is not read, which also lets a 204 reply with no body through. The board's
     * flag and position are reset to 0 and observers of the combined list are notified.
     */
    private Bundle processRemoveBoardFromFavourites(Bundle extras)
    {
    	/*
    	 * Only 1 board
    	 */
    	
    	long boardId = extras.getLong("EXTRA_KEY_BOARD_ID");
    	
    	//Update local database    		
		String where = KEY_ID+ "=?";
        String[] whereArgs = new String[]{Long.toString(boardId)};
    		
        ContentValues values = new ContentValues();
    		values.put(KEY_BOARD_IS_FAVOURITE, 0);
    		values.put(KEY_BOARD_FAVOURITE_POSITION, 0);

        getContentResolver().update(CONTENT_BOARDS_URI, values, where, whereArgs);
            
        getContentResolver().notifyChange(CONTENT_PROJECTS_AND_BOARDS, null);

    	
    	Bundle returnParams = new Bundle();
		

		
    	return returnParams;
    }

	/**
	 * Only promotes board custom fields: for each date field with value_with_time above 0, the
	 * stored type of that field on the request's board becomes datetime. Other fields are left as
	 * they are, and the null result leads to a success broadcast with no result keys.
	 */
	private Bundle processGetCustomFields(InputStream is, Bundle originalExtras) throws JSONException {
		long boardID = originalExtras.getLong("boardid");
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject customField = data.getJSONObject(i);
			String type = customField.getString("type");
			// value_with_time is read only for date fields, thanks to the short-circuit, so it
			// must be present on those; getInt throws otherwise and fails the reply.
			if (type.equals("date") && customField.getInt("value_with_time") > 0 ) {
				long field_id = customField.getLong("field_id");
				ContentValues values = new ContentValues();
				values.put(LornebexContentProvider.KEY_CUSTOM_FIELDS_TYPE, "datetime");
				Uri uri = LornebexContentProvider.CONTENT_BOARD_CUSTOM_FIELDS_URI;
				String selection = LornebexContentProvider.KEY_ID + "=?";
				selection += " AND "+ LornebexContentProvider.KEY_CUSTOM_FIELDS_BOARD_PARENT_ID + "=?";

				String selectionArgs[] = {String.valueOf(field_id), Long.toString(boardID)};
				getContentResolver().update(uri, values, selection, selectionArgs);
			}
		}

		return null;
	}
	
	/**
	 * Merges global task type data into the board's type rows. Only rows that
	 * processGetBoardTaskTypes already stored for this board are updated; a global type with no
	 * row for the board is ignored. Name, lock and enabled state come from the global type, while
	 * colour and colour sync are worked out from both the board row and the global type.
	 */
	private Bundle processGetGlobalTaskTypes(InputStream is, Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject globalType = data.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(LornebexContentProvider.KEY_TYPES_BOARD_ID, boardId);
			values.put(LornebexContentProvider.KEY_TYPES_TYPE_ID, globalType.getInt("type_id"));
			values.put(LornebexContentProvider.KEY_TYPES_NAME, globalType.getString("name"));
			// Locking and enabling are copied as ints; the lock value also decides colour sync
			// below.
			values.put(LornebexContentProvider.KEY_TYPES_IS_LOCKED, globalType.getInt("all_properties_are_locked"));
			values.put(LornebexContentProvider.KEY_TYPES_IS_ENABLED, globalType.getInt("is_enabled"));
            if(!globalType.isNull("color"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR, globalType.getString("color"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR);
            if(!globalType.isNull("card_color_sync"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR_SYNC, globalType.getInt("card_color_sync"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR_SYNC);
			
			Uri uri = LornebexContentProvider.CONTENT_NEW_BOARD_TYPES_URI;
			//if this type already exists for this board, just update it
			String selection = LornebexContentProvider.KEY_TYPES_BOARD_ID + "=? AND "
					+ LornebexContentProvider.KEY_TYPES_TYPE_ID + "=?";
			String selectionArgs[] = { boardId.toString(), String.valueOf(globalType.getInt("type_id"))};
			Cursor cursor = getContentResolver().query(
					uri, null,
					selection,
					selectionArgs, null);
            if (cursor != null) {
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					String currentBoardTypeColor = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TYPES_COLOR));
					int currentBoardTypeColorSync = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TYPES_COLOR_SYNC));
					Integer newBoardColorSync = values.getAsInteger(LornebexContentProvider.KEY_TYPES_COLOR_SYNC);
					Integer globalTypeIsLockedValue = values.getAsInteger(LornebexContentProvider.KEY_TYPES_IS_LOCKED);
					String globalTypeColor = values.getAsString(LornebexContentProvider.KEY_TYPES_COLOR);
                    // Sync is on when the board already syncs and the type is unlocked, or when
                    // the global type asks for sync and either the board does not sync yet or the
                    // type is locked. Board sync 1 with an unlocked type gives sync; board sync 0,
                    // global sync 1 and locked gives sync; board sync 1, locked, global sync 0
                    // gives no sync.
                    boolean shouldSync = (currentBoardTypeColorSync > 0 && globalTypeIsLockedValue == 0)
                            || (newBoardColorSync != null && newBoardColorSync > 0
                            && (currentBoardTypeColorSync == 0 || globalTypeIsLockedValue > 0));
                    // The board's own colour is kept when it has one and the type is unlocked;
                    // otherwise the global colour is used, or FFFFFF when the global type has
                    // none. For example, board colour 00FF00 on an unlocked type stays 00FF00, and
                    // a locked type without a global colour gets FFFFFF.
                    int newColorSyncValue = shouldSync ? 1 : 0;
					// when not synced, the color is cleared
					String newColorValue = shouldSync
							? ((currentBoardTypeColor != null && globalTypeIsLockedValue <= 0) ? currentBoardTypeColor : (globalTypeColor == null) ? "FFFFFF" : globalTypeColor)
							: null;

                    if (newColorValue != null) {
                        values.put(LornebexContentProvider.KEY_TYPES_COLOR, newColorValue);
                    } else {
                        values.putNull(LornebexContentProvider.KEY_TYPES_COLOR);
                    }
                    values.put(LornebexContentProvider.KEY_TYPES_COLOR_SYNC, newColorSyncValue);
					// The update uses the same board and type-id selection as the query above.
					getContentResolver().update(uri, values, selection, selectionArgs);
				}
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces the board's type rows with the board-level list, then asks for the global details
	 * of exactly those type ids. The follow-up request code keeps the upper bits of the incoming
	 * one and sets its low byte to 149, so the receiver gets a second broadcast for the global
	 * step. Returning null gives the board step a success broadcast with no result keys.
	 */
	private Bundle processGetBoardTaskTypes(InputStream is, Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");

		getContentResolver().delete(LornebexContentProvider.CONTENT_NEW_BOARD_TYPES_URI, LornebexContentProvider.KEY_TYPES_BOARD_ID + "= ?", new String[]{boardId.toString()});

		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		// The ids keep the reply's order and are passed on to the global request.
		long[] boardTypes = new long[data.length()];
		for (int i = 0; i < data.length(); i++) {
			JSONObject boardType = data.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(LornebexContentProvider.KEY_TYPES_BOARD_ID, boardId);
			values.put(LornebexContentProvider.KEY_TYPES_TYPE_ID, boardType.getInt("type_id"));
            if(!boardType.isNull("color"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR, boardType.getString("color"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR);
            if(!boardType.isNull("card_color_sync"))
                values.put(LornebexContentProvider.KEY_TYPES_COLOR_SYNC, boardType.getInt("card_color_sync"));
            else
                values.putNull(LornebexContentProvider.KEY_TYPES_COLOR_SYNC);

			Uri uri = LornebexContentProvider.CONTENT_NEW_BOARD_TYPES_URI;

			getContentResolver().insert(uri, values);
			boardTypes[i] = boardType.getInt("type_id");
		}
		int requestCode = originalExtras.getInt(EXTRA_REQUEST_CODE);
		// For a request code of 4758, whose low byte is 150, the follow-up code is 4757: the upper
		// bits, 4608, are kept and 149 is added.
		int newRequestCode = replaceFunctionRequestCode(requestCode, 149);
		getGlobalTaskTypes(this, newRequestCode, boardId, boardTypes);
		
		return null;
	}
	
	/**
	 * Reads only the ids of the board's tags and fetches their labels and colours through the
	 * global tags call with the fixed request code 151; that global reply replaces the stored
	 * tags.
	 */
	private Bundle processGetBoardTags(InputStream is, Bundle originalExtras) throws JSONException {
		long boardID = originalExtras.getLong("boardid");
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		long[] existingTags = new long[data.length()];
		for (int i = 0; i < data.length(); i++) {
			JSONObject boardTag = data.getJSONObject(i);
			// Tag ids are read as ints into the long array.
			existingTags[i] = boardTag.getInt("tag_id");
		}
		// With no board tags the global request is not sent, and the board's stored tags are
		// deleted here.
		if(existingTags.length > 0) getGlobalTags(this, 151, boardID, existingTags);
		else getContentResolver().delete(LornebexContentProvider.CONTENT_BOARD_TAGS_URI, LornebexContentProvider.KEY_TAGS_BOARD_ID + "= ?", new String[]{Long.toString(boardID)});
		return null;
	}
	
	/**
	 * Replaces the board's stored tags with the global entries returned for the requested ids.
	 * Each row gets the board id from the request plus the tag id, label and colour, and label and
	 * colour must be present.
	 */
	private Bundle processGetGlobalTags(InputStream is, Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");

		//delete old records
		getContentResolver().delete(LornebexContentProvider.CONTENT_BOARD_TAGS_URI, LornebexContentProvider.KEY_TAGS_BOARD_ID + "= ?", new String[]{boardId.toString()});
		    
		String jsonString = convertStreamToString(is);
		JSONObject results = new JSONObject(jsonString);
		JSONArray data = results.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject globalTag = data.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put(LornebexContentProvider.KEY_TAGS_BOARD_ID, boardId);
			values.put(LornebexContentProvider.KEY_TAGS_TAG_ID, globalTag.getInt("tag_id"));
			values.put(LornebexContentProvider.KEY_TAGS_LABEL, globalTag.getString("label"));
			values.put(LornebexContentProvider.KEY_TAGS_COLOR, globalTag.getString("color"));
			
			Uri uri = LornebexContentProvider.CONTENT_BOARD_TAGS_URI;
			getContentResolver().insert(uri, values);
		}

		return null;
	}
	

	
	/**
	 * Replaces a board's workflows, columns and lanes from a v2 structure reply, whose columns,
	 * lanes and workflows are objects keyed by id. Only workflows of the Card and Initiative kinds
	 * are stored, each with the columns whose workflow_id matches and the lanes listed in its
	 * bottom_lanes. Every column row gets the same timestamp, which boardStructureNeedsUpdate
	 * later reads.
	 */
	private Bundle processElementGetCurrentBoardStructure(InputStream is,
			Bundle originalExtras) throws JSONException {
		Long boardId = originalExtras.getLong("boardid");
		
		//delete old records for columns, lanes, workflows
		getContentResolver().delete(LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI, LornebexContentProvider.KEY_COLUMN_BOARD_ID + "= ?", new String[]{boardId.toString()});
		getContentResolver().delete(LornebexContentProvider.CONTENT_BOARD_LANES_URI, LornebexContentProvider.KEY_LANE_BOARD_ID + "= ?", new String[]{boardId.toString()});
		getContentResolver().delete(LornebexContentProvider.CONTENT_WORKFLOWS_URI, LornebexContentProvider.KEY_WORKFLOW_BOARD_ID + "= ?", new String[]{boardId.toString()});
		
		Date today = new Date();
		
		String jsonString = convertStreamToString(is);

		// data and its columns, lanes and workflows objects are required; a missing one throws and
		// fails the reply.
		JSONObject dataObj = new JSONObject(jsonString).getJSONObject("data");
		JSONObject allColumns = dataObj.getJSONObject("columns");
		JSONObject allLanes = dataObj.getJSONObject("lanes");
		JSONObject allWorkflows = dataObj.getJSONObject("workflows");


		// toJSONArray returns the workflow objects in the order of names(), and null for an empty
		// workflows object, which ends the method with an empty result.
		JSONArray jsonWorkflows = allWorkflows.toJSONArray(allWorkflows.names());
		if(jsonWorkflows == null) return new Bundle();
		
		for(int i = 0 ; i < jsonWorkflows.length() ; i++){
			JSONObject object = jsonWorkflows.getJSONObject(i);
			// Each workflow's key is copied into it as workflow_id; this relies on names() listing
			// the keys in the same order as for toJSONArray above.
			object.put("workflow_id",Objects.requireNonNull(allWorkflows.names()).getString(i));  // put field in json for reuse of the rest of the code
		}
		
		
		//workflows that are understood
		final ArrayList<Integer> knownWorkflows = new ArrayList<Integer>();
		// Ordinals of the two known workflow kinds are compared with the type number in the reply,
		// so the enum order in General.WorkflowType must match the server's numbering.
		knownWorkflows.add(General.WorkflowType.Card.ordinal());
		knownWorkflows.add(General.WorkflowType.Initiative.ordinal());
		
		for (int i = 0; i < jsonWorkflows.length(); i++) {
			JSONObject workflow = jsonWorkflows.getJSONObject(i);
			Integer workflowType = workflow.getInt("type");
			int isEnabled = workflow.getInt("is_enabled");
			// optInt converts the string key to an int; a non-numeric key gives 0.
			Integer id = workflow.optInt("workflow_id");
			Integer position = workflow.optInt("position");
			String workflowName = workflow.getString("name");
			
			//we are only interested in the "Card" and Initiative type workflows
			if (knownWorkflows.contains(workflowType)) {
				//save the workflow
				ContentValues values = new ContentValues();
				values.put(LornebexContentProvider.KEY_ID, id);
				values.put(LornebexContentProvider.KEY_WORKFLOW_BOARD_ID, boardId);
				values.put(LornebexContentProvider.KEY_WORKFLOW_TYPE, workflowType);
				values.put(LornebexContentProvider.KEY_WORKFLOW_ENABLED, isEnabled);
				values.put(LornebexContentProvider.KEY_WORKFLOW_NAME, workflowName);
				values.put(LornebexContentProvider.KEY_WORKFLOW_POSITION, position);

				Uri uri = LornebexContentProvider.CONTENT_WORKFLOWS_URI;
				getContentResolver().insert(uri, values);
				
				// bottom_columns is required on every stored workflow.
				JSONArray jsonBottomColumns = workflow.getJSONArray("bottom_columns");
				
				//parse each workflow's columns
				for (Iterator<String> iter = allColumns.keys(); iter.hasNext();) {
					String columnKey = iter.next();
					JSONObject jsonColumn = allColumns.getJSONObject(columnKey);
					// Every column in the reply is checked against each stored workflow, so the
					// work grows with columns times workflows.
					Integer workflowID = jsonColumn.getInt("workflow_id");
					if(workflowID.equals(id)){
						String columnId = columnKey;
						String columnName = jsonColumn.getString("name");
						int tasksPerRow = jsonColumn.getInt("cards_per_row");
						String parent_column_id = jsonColumn.getString("parent_column_id");
                        int section = jsonColumn.getInt("section");
                        // section is 1-based: section 1 reads SectionNames[0]. A value outside the
                        // array's range throws and fails the reply.
                        String sectionString = General.SectionNames[section - 1];
						Column c = new Column(columnName, columnName, columnId, sectionString, tasksPerRow);

						// Builds the column's id path and name path from its ancestors before the
						// row is stored.
						parseParentColumnNames(c, parent_column_id, allColumns);

                        // section 5 of workflow type 1 is not stored
                        boolean isReason = (workflowType == 1) && (section == 5);
                        if (isReason == false) {
                            values = new ContentValues();
                            values.put(LornebexContentProvider.KEY_COLUMN_BOARD_ID, boardId);
                            values.put(LornebexContentProvider.KEY_COLUMN_DESCRIPTION, jsonColumn.getString("description"));
                            values.put(LornebexContentProvider.KEY_COLUMN_NAME, columnName);
                            values.put(LornebexContentProvider.KEY_COLUMN_TASKS_PER_ROW, tasksPerRow);
                            // Column ids are object keys in the reply, so they are parsed from
                            // String to int here.
                            values.put(LornebexContentProvider.KEY_COLUMN_LCID, Integer.parseInt(columnId));
                            values.put(LornebexContentProvider.KEY_COLUMN_PARENT_LCID, parent_column_id);
                            values.put(LornebexContentProvider.KEY_COLUMN_SECTION, sectionString);
                            values.put(LornebexContentProvider.KEY_COLUMN_PATH, c.getColumnIDPath());
                            values.put(LornebexContentProvider.KEY_COLUMN_FULLPATH, c.getColumnPath());

                            values.put(LornebexContentProvider.KEY_COLUMN_WORKFLOW_TYPE, workflowType);
                            values.put(LornebexContentProvider.KEY_COLUMN_WORKFLOW_ID, id);
                            values.put(LornebexContentProvider.KEY_COLUMN_LAST_UPDATED, today.getTime());

                            int lastLevel = 0;
                            int columnPosition = 0;
                            // A column is a last-level column exactly when its id is in
                            // bottom_columns, and its position is its index there; other columns
                            // get level 0 and position 0. With bottom_columns [4, 9, 12], column 9
                            // gets level 1 and position 1. The cast requires the entries to be
                            // JSON integers.
                            for (int j = 0; j < jsonBottomColumns.length(); j++) {
                                if (((Integer) jsonBottomColumns.get(j) == Integer.parseInt(columnId))) {
                                    lastLevel = 1;
                                    columnPosition = j;
                                    break;
                                }
                            }
                            values.put(LornebexContentProvider.KEY_COLUMN_LASTLEVEL, lastLevel);
                            values.put(LornebexContentProvider.KEY_COLUMN_POSITION, columnPosition);

                            uri = LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI;
                            getContentResolver().insert(uri, values);
                        }
					}	
				}
				
				JSONArray jsonLanes = workflow.getJSONArray("bottom_lanes");
				for (int y = 0; y < jsonLanes.length(); y++) {
					// Lane ids in bottom_lanes must be JSON integers for the cast, and each must
					// be a key of lanes.
					Integer laneId = (Integer) jsonLanes.get(y);
					JSONObject jsonLane = allLanes.getJSONObject(laneId.toString());
				

					ContentValues laneValues = new ContentValues();
					laneValues.put(LornebexContentProvider.KEY_LANE_BOARD_ID, boardId);
					// The reply's colour has no leading #, which is added here: ff0000 is stored
					// as #ff0000.
					laneValues.put(LornebexContentProvider.KEY_LANE_COLOR, String.format("#%s",jsonLane.getString("color"))); 

					laneValues.put(LornebexContentProvider.KEY_LANE_NAME, jsonLane.getString("name"));
					laneValues.put(LornebexContentProvider.KEY_LANE_DESCRIPTION, jsonLane.getString("description"));
					laneValues.put(LornebexContentProvider.KEY_LANE_WORKFLOW_TYPE, workflowType);
					laneValues.put(LornebexContentProvider.KEY_LANE_WORKFLOW_ID, id);
					laneValues.put(LornebexContentProvider.KEY_LANE_LCID, laneId);
					// A lane's position is its index in bottom_lanes.
					laneValues.put(LornebexContentProvider.KEY_LANE_POSITION, y);
					Uri laneUri = LornebexContentProvider.CONTENT_BOARD_LANES_URI;
					getContentResolver().insert(laneUri, laneValues);
				}
			}
		}

		return new Bundle();
	}
	
	/**
	 * Walks up the parent chain, prefixing each ancestor's id to the id path and each ancestor's
	 * name to the name path with ___NAME_DELIMITER___ between; at the top, parent 0, the section
	 * is prefixed to the id path and the walk stops. For a column whose id path starts as P, with
	 * parent 5 at the top and section S, the id path becomes 5_P and then S_5_P.
	 */
	private void parseParentColumnNames(Column column, String parentColumnId, JSONObject allColumns) throws JSONException{
		if(parentColumnId.equals("0")){
			column.setColumnIDPath(String.format("%s_%s", column.getSection(), column.getColumnIDPath() ));
		}
		else{
			JSONObject parentColumn = allColumns.getJSONObject(parentColumnId);
			column.setColumnIDPath(String.format("%s_%s",parentColumnId, column.getColumnIDPath()));
			column.setColumnPath(String.format("%s___NAME_DELIMITER___%s", parentColumn.getString("name"), column.getColumnPath()));
			parseParentColumnNames(column, parentColumn.getString("parent_column_id"), allColumns);
		}
	} 
	
	
	/**
	 * On a status of 1 stores the new token from the request and, when an MFA key is stored,
	 * enqueues push-authentication enrollment with request code 146. Any exception is recorded and
	 * swallowed, and null is returned, so the receiver gets a success broadcast whatever the reply
	 * says.
	 */
	private Bundle processElementRegisterNewDeviceToken(Element e, Bundle originalExtras) {
		try {
			NodeList resultTagNodes = e.getChildNodes();
			
			if( resultTagNodes != null && resultTagNodes.getLength() > 0 ){
				for( int x=0 ; x < resultTagNodes.getLength() ; ++x ){
					Element element = (Element) resultTagNodes.item(x);
					String result = element.getChildNodes().item(0).getNodeValue();
					
					if(result.equals("1")){
						//store the device token in the preferences
						String deviceToken = originalExtras.getString("newtoken");
						LornebexPreferences.setDeviceToken(this, deviceToken);

						// The enrollment is a separate job and runs after this one.
						if (LornebexPreferences.hasMfaKey(this)) {
							enrollDeviceForPushAuthentication(this, 146, deviceToken);
						}
					}
				}
			}
		} catch(Exception exc) {
			FirebaseCrashlytics.getInstance().recordException(exc);
			FirebaseCrashlytics.getInstance().log("Failed to parse result from register_device_token with originalExtras: " + originalExtras.toString());
		}
		
		return null;
	}
	
	/**
	 * On a status of 1 clears the stored device token; otherwise nothing changes. Like
	 * registration it returns null, so the broadcast is a success either way.
	 */
	private Bundle processElementUnregisterDeviceToken(Element e, Bundle originalExtras) {
		try {
			NodeList resultTagNodes = e.getChildNodes();

			if( resultTagNodes != null && resultTagNodes.getLength() > 0 ){
				for( int x=0 ; x < resultTagNodes.getLength() ; ++x ){
					Element element = (Element) resultTagNodes.item(x);
					String result = element.getChildNodes().item(0).getNodeValue();

					if(result.equals("1")) {
						//remove the device token from the preferences
						LornebexPreferences.setDeviceToken(this, null);
					}
				}
			}
		} catch(Exception exc) {
			FirebaseCrashlytics.getInstance().recordException(exc);
			FirebaseCrashlytics.getInstance().log("Failed to parse result from unregister_device_token with originalExtras: " + originalExtras.toString());
		}

		return null;
	}

    /**
     * Mirrors a block change in the task row using the request alone; the XML reply is not read.
     * unblock clears the flag and reason, block sets both, and editblock changes only the reason;
     * the flags are stored as booleans through ContentValues.
     */
    private Bundle processElementBlockTask( Bundle extras) {
        long task_id = extras.getLong("taskid");
        long board_id = extras.getLong("boardid");
        String taskEvent = extras.getString(FIELD_EVENT);

        ContentResolver cr;
        ContentValues values;

        cr = this.getContentResolver();
        values = new ContentValues();

        if(taskEvent != null){
            switch(taskEvent) {
                case EVENT_TYPE_UNBLOCK:
                    // unblocked succesfully
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED,false);
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON,"");
                    break;
                case EVENT_TYPE_BLOCK:
                    // blocked succesfully
                    String blocked_reason = extras.getString("blockreason");
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED,true);
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON,blocked_reason);

                    break;
                case EVENT_TYPE_EDIT_BLOCK:
                    // edited the blocked reason

                    String new_blocked_reason = extras.getString("blockreason");
                    values.put(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON,new_blocked_reason);
                    break;
            }
        }
        // The update uses the board URI and a concatenated task id, as saveTaskToDatabase does.
        Uri task_uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, board_id);
        cr.update(task_uri, values, LornebexContentProvider.KEY_ID + " = " + task_id, null);

        return null;
    }

    /**
     * On a status of 1 copies the edited fields from the request into the task row; any other text
     * becomes EXTRA_ERROR_MESSAGE and nothing is written.
     */
    private Bundle processElementEditTask(Element root, long function_id, Bundle extras) {
        Bundle f_result = new Bundle();
        f_result.putLong(EXTRA_ID, function_id);

        NodeList op_statuses = root.getChildNodes();
        if (op_statuses != null && op_statuses.getLength() > 0) {
            for (int i = 0; i < op_statuses.getLength(); i++) {
                String op_st = ((Element) op_statuses.item(i)).getChildNodes().item(0).getNodeValue();
                if (!op_st.equals("1"))
                    f_result.putString(EXTRA_ERROR_MESSAGE, op_st);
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
                    // The colour is sent without '#', and readers parse the stored "#rrggbb".
                    if (extras.containsKey("color"))
                        values.put(LornebexContentProvider.KEY_TASKS_COLOR, "#" + extras.getString("color").replace("#", ""));
                    if (extras.containsKey("type"))
                        values.put(LornebexContentProvider.KEY_TASKS_TYPE, extras.getString("type"));
                    // "size" is sent as a string.
                    if (extras.containsKey("size"))
                        values.put(LornebexContentProvider.KEY_TASKS_SIZE, extras.getString("size"));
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

                    // When the request had none of the listed keys, no update is issued.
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
     * The reply's first child holds the new task id and its second child the full task, which is
     * stored as task details with function_id as the board id. A reply with fewer than two
     * children makes the details step throw. The id is returned under EXTRA_KEY_TASK_ID.
     */
    private Bundle processElementCreateNewTask(Element root, String function_name, long function_id) {
        Bundle f_result = new Bundle();
        f_result.putLong(EXTRA_ID, function_id);
        NodeList op_statuses = root.getChildNodes();
        if (op_statuses != null && op_statuses.getLength() > 0) {
            f_result.putLong("EXTRA_KEY_TASK_ID", Long.parseLong(((Element) op_statuses.item(0)).getChildNodes().item(0).getNodeValue()));
            Element task_details = (Element) op_statuses.item(1);
            processElementGetTaskDetails(task_details, function_name, function_id);
        }

        return f_result;
    }

    /**
     * The static helpers below only build and enqueue an intent; they return before any network
     * work, and the result arrives later as a broadcast with the given request code. Here the
     * comment text goes to the server in the JSON body and is stored locally from the request once
     * the server confirms.
     */
    public static void addComment(Context context, int requestCode, long taskId, long boardId, String comment) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_ADD_COMMENT);

        Bundle extras = new Bundle();
        extras.putLong("taskid", taskId);
        extras.putLong("boardid", boardId);
        extras.putString("comment", comment);

        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * Without history and without forcing an update.
     */
    public static void getTaskDetails(Context context, int requestCode, long boardId, long taskId) {
        getTaskDetails(context, requestCode, boardId, taskId, false, false);
    }

    public static void getTaskDetails(Context context, int requestCode, long boardId, long taskId, boolean withHistory) {

        getTaskDetails(context, requestCode, boardId, taskId, withHistory, false);

    }

    /**
     * Runs a search whose query, built by SearchFiltersManager, selects the given task ids; the
     * tasks are stored and returned like any query search.
     */
    public static void getTasksWithIds(Context context, int requestCode, long[] taskIds) {

        String query = SearchFiltersManager.getQueryForTaskIdsSearch(taskIds);
        searchTasksWithQuery(context, requestCode, query);
    }

    /**
     * Clears the inline image map on the caller's thread before enqueueing, so the map only
     * describes images swapped since the latest details request.
     */
    public static void getTaskDetails(Context context, int requestCode, long boardId, long taskId, boolean withHistory, boolean forceUpdate) {
        replacedInlineImages.clear();

        Intent lornebexIntent = new Intent(context, LornebexService.class);

        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_TASK_DETAILS);

        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putString("textformat", "html");
        extras.putLong("taskid", taskId);
        extras.putString("comments", "yes");
        extras.putString("historyid", "yes");
        // history and event are optional request fields; the two yes flags above are sent on every
        // call of this method.
        if (withHistory)
            extras.putString("history", "yes");
        // forceUpdate adds an event field with the value loggedtime to the request.
        if (forceUpdate)
            extras.putString("event", "loggedtime");

        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_ID, boardId);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);

    }

    /**
     * The date is sent as yyyy-MM-dd with ASCII digits, using the default time zone. A new SimpleDateFormat is made
     * for each call because that class is not thread-safe.
     */
    public static void logTime(Context context, int requestCode, long taskId, float loggedTime, String description, Date date) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_LOG_TIME);

        String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);

        Bundle extras = new Bundle();
        extras.putLong("taskid", taskId);
        // loggedtime must stay a float, matching processFunction's getFloat branch; any other type
        // there would read as 0 and be sent as 0.0.
        extras.putFloat("loggedtime", loggedTime);
        extras.putString("description", description);
        extras.putString("date", formattedDate);

        lornebexIntent.putExtras(extras);

        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * Deletes the workflow's stored tasks on the caller's thread before enqueueing the search, so
     * the list is empty until the reply arrives and saves the current tasks.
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

    /**
     * The user id is added by processFunction when the job runs.
     */
    public static void getSavedSearchFilters(Context context, int requestCode) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_SEARCH_FILTERS);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    public static void searchTasksWithQuery(Context context, int requestCode, String query) {
        searchTasksWithQuery(context, requestCode, query, -1);
    }

    public static void searchTasksWithQuery(Context context, int requestCode, String query, int searchFilterId) {

        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_SEARCH_TASKS_WITH_QUERY);
        Bundle extras = new Bundle();
        extras.putString("searchQuery", query);
        // searchFilterId is not part of the GET request; it only comes back to the receiver in
        // EXTRA_EXTRA_SENT, with -1 from the shorter overload.
        extras.putInt("searchFilterId", searchFilterId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }


    /**
     * Sends the email and a mobile_login flag of 1 as form fields; the reply's subdomains are
     * broadcast under the key subdomains.
     */
    public static void getAllSubdomainsForEmail(Context context, int requestCode, String email) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_ALL_SUBDOMAINS_FOR_EMAIL);
        Bundle extras = new Bundle();
        extras.putString("login_email", email);
        extras.putString("mobile_login", "1");
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    // performs login
    public static void login(Context context, int requestCode, String username, String password) {
        // The email and password go in the JSON body of a v1 POST; login requests carry no API key
        // or OTP headers.
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_LOGIN);

        Bundle extras = new Bundle();
        extras.putString("email", username);
        extras.putString("pass", password);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    public static void getProjectsAndBoards(Context context, int requestCode) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_PROJECTS_AND_BOARDS);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * When forceUpdate is false and the stored structure is less than a week old, no job is
     * enqueued; a success broadcast is sent right away on the caller's thread, with the intent's
     * extras as the sent bundle.
     */
    public static void getCurrentBoardStructure(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_CURRENT_BOARD_STRUCTURE);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_ID, boardId);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        if (forceUpdate || boardStructureNeedsUpdate(context, boardId))
            enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
        else {
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra(EXTRA_FUNCTION_NAME), null, true, requestCode, lornebexIntent.getExtras(), null);
        }
    }

    /**
     * Reads the timestamp of the first stored column row for the board; all rows of one structure
     * load share that timestamp. No rows means the structure must be fetched.
     */
    private static boolean boardStructureNeedsUpdate(Context context, long boardId) {
        Uri board_uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI, boardId);

        Cursor cursor = context.getContentResolver().query(board_uri, new String[]{LornebexContentProvider.KEY_COLUMN_LAST_UPDATED}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Long lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_COLUMN_LAST_UPDATED));
            Long now = new Date().getTime();

            // Times are in epoch milliseconds. CACHE_TIMEOUT is one week, 604800000. For example, a
            // row updated 8 days ago gives a delta of 691200000 and is stale. If the clock moves
            // backwards, delta is negative and the cache counts as fresh.
            Long delta = now - lastUpdated;
            cursor.close();
            // stale after one week
            return delta >= CACHE_TIMEOUT;
        }
        if (cursor != null) cursor.close();
        return true;
    }

    public static void getBoardSettings(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_BOARD_SETTINGS);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_ID, boardId);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        if (forceUpdate || boardSettingsNeedUpdate(context, boardId)) {
            enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);

            // The follow-up calls check their own freshness now, before the settings job has
            // rewritten the usernames timestamp, so when settings are stale these are stale as
            // well unless forced.
            getBoardTaskTypes(context, 150, boardId, forceUpdate);
            getBoardTags(context, 151, boardId, forceUpdate);
        } else {
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra(EXTRA_FUNCTION_NAME), null, true, requestCode, lornebexIntent.getExtras(), null);

        }
    }

    /**
     * Uses the usernames timestamp written by parseAndSaveAvatars as the age of all board
     * settings, types and tags included.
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
            return delta >= CACHE_TIMEOUT;
        }
        if (cursor != null) cursor.close();
        return true;

    }

    /**
     * No request code is set, so the result broadcast carries 0.
     */
    public static void getExtraInfoForDateCustomFields(Context context, long boardId, long[] customFieldIds) {

        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_CUSTOM_FIELDS);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLongArray("field_ids", customFieldIds);
        lornebexIntent.putExtras(extras);

        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * The id arrays go straight on the intent, not in a nested bundle; processFunction reads them
     * from the same extras and joins them into the body.
     */
    public static void getGlobalTaskTypes(Context context, int requestCode, long boardId, long[] taskTypeIds) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_GLOBAL_TASK_TYPES);

        lornebexIntent.putExtra("boardid", boardId);

        lornebexIntent.putExtra("type_ids", taskTypeIds);

        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * The cached path answers with the request code whose low byte is 149, the same low byte the
     * network path's final global step uses.
     */
    public static void getBoardTaskTypes(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_BOARD_TASK_TYPES);

        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_ID, boardId);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        if (forceUpdate || boardSettingsNeedUpdate(context, boardId))
            enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
        else {
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra(EXTRA_FUNCTION_NAME), null, true, replaceFunctionRequestCode(requestCode, 149), lornebexIntent.getExtras(), null);
        }
    }

    /**
     * The cached path answers with 151 whatever request code was passed.
     */
    public static void getBoardTags(Context context, int requestCode, long boardId, boolean forceUpdate) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_BOARD_TAGS);

        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_ID, boardId);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        if (forceUpdate || boardSettingsNeedUpdate(context, boardId))
            enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
        else {
            LornebexService.notifyFunctionResult(context, lornebexIntent.getAction(), lornebexIntent.getStringExtra(EXTRA_FUNCTION_NAME), null, true, 151, lornebexIntent.getExtras(), null);
        }
    }

    public static void getGlobalTags(Context context, int requestCode, long boardId, long[] tagIds) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_GLOBAL_TAGS);

        lornebexIntent.putExtra("boardid", boardId);

        lornebexIntent.putExtra("tag_ids", tagIds);

        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * The parent id is sent as a String under taskparent; title and assignee, if any, must be in
     * params for processElementAddSubtask to store them.
     */
    public static void addSubTask(Context context, int requestCode, long parentTaskId, Bundle params) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_ADD_SUBTASK);

        if (params == null)
            params = new Bundle();

        params.putString("taskparent", Long.toString(parentTaskId));
        lornebexIntent.putExtras(params);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * boardid and subtaskid are put as longs, which processFunction's getLong branch turns into
     * text.
     */
    public static void editSubTask(Context context, int requestCode, long boardId, long subtaskId, Bundle params) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_EDIT_SUBTASK);

        if (params == null)
            params = new Bundle();


        params.putLong("boardid", boardId);
        params.putLong("subtaskid", subtaskId);
        lornebexIntent.putExtras(params);


        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    public static void deleteTask(Context context, int requestCode, long boardId, long taskId) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_DELETE_TASK);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLong("taskid", taskId);
        lornebexIntent.putExtras(extras);
        lornebexIntent.putExtra(EXTRA_ID, boardId);
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);
    }

    /**
     * A boardid already in params is kept and must be a long; returntaskdetails is set to 1 on
     * every create.
     */
    public static void createNewTask(Context context, int requestCode, long boardId, Bundle params) {
        Intent lornebexIntent = new Intent(context, LornebexService.class);
        lornebexIntent.setAction(ACTION_EXECUTE_FUNCTION);
        lornebexIntent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_CREATE_NEW_TASK);

        if (params == null)
            params = new Bundle();

        if (!params.containsKey("boardid"))
            params.putLong("boardid", boardId);

        lornebexIntent.putExtras(params);
        lornebexIntent.putExtra(EXTRA_ID, boardId);
        lornebexIntent.putExtra("returntaskdetails", "1");
        lornebexIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, lornebexIntent);

    }

    /**
     * Prepares an edit request. A description in taskProperties first has local inline image URIs
     * turned back into server paths. boardid and taskid are added only when missing, and
     * EXTRA_KEY_TASK_ID and the old values ride along for the receiver; processFunction leaves
     * both out of the body.
     */
    public static void editTask(Context context, int requestCode, long boardId, long taskId, Bundle taskProperties, ContentValues oldValues) {

        // Build the intent handled by this service.
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);

        //---We add an extra using the putExtra() method. The key represents an identifier of the intent
        // and the value represents the data you are passing to the operation.
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_EDIT_TASK);
        if (taskProperties == null) {
            taskProperties = new Bundle();
        } else if (taskProperties.containsKey("description")) {
            String description = taskProperties.getString("description");
            taskProperties.putString("description", replaceBackInlineImagesWithOriginalUrls(description));
        }
        if (!taskProperties.containsKey("boardid")) {
            taskProperties.putLong("boardid", boardId);
        }
        if (!taskProperties.containsKey("taskid")) {
            taskProperties.putLong("taskid", taskId);
        }

        intent.putExtras(taskProperties);
        intent.putExtra("EXTRA_KEY_TASK_ID", taskId);
        intent.putExtra(EXTRA_ID, boardId);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_OLD_VALUES, oldValues);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * Replaces each local file URI recorded by replaceInlineImage with the server path it stood
     * for; entries whose URI is absent leave the text unchanged. The description must not be null.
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

    /**
     * Formats the target as l_ plus the lane id, _c_, then the column id path; lane 3 with an id
     * path x_y gives l_3_c_x_y. Locale.US keeps the lane number in ASCII digits.
     */
    public static String createMoveToPathParameter(Lane lane, Column column) {
        return String.format(Locale.US, "l_%d_c_%s", lane.getLaneID(), column.getColumnIDPath());
    }

    /**
     * position and exceedingReason are optional: a negative position is not sent, which
     * processElementMoveTask treats as -1. Column and lane supply names, paths and ids both for
     * the server and for the local update after success.
     */
    public static void moveTask(Context context, int requestCode, long boardId, long taskId,
                                Column column, Lane lane, int position, String exceedingReason) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_MOVE_TASK);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLong("taskid", taskId);
        extras.putString("columnname", column.getName());
        extras.putString("columnpath", column.getColumnPath());
        extras.putString("columnid", column.getColumnIDPath());
        extras.putString("lanename", lane.getName());
        extras.putString("laneid", String.valueOf(lane.getLaneID()));
        extras.putString("movetopath", createMoveToPathParameter(lane, column));
        if (position >= 0) {
            extras.putString("position", Integer.toString(position));
        }
        if (exceedingReason != null) {
            extras.putString("exceedingreason", exceedingReason);
        }
        intent.putExtras(extras);
        intent.putExtra(EXTRA_ID, boardId);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * The event field selects the branch in processElementBlockTask; unblockTask and
     * editBlockReason below differ only in that field and in the reason.
     */
    public static void blockTask(Context context, int requestCode, long boardID, long taskID, String blockReason) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_BLOCK_TASK);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardID);
        extras.putLong("taskid", taskID);
        extras.putString("blockreason", blockReason);
        extras.putString(FIELD_EVENT, EVENT_TYPE_BLOCK);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_ID, boardID);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    public static void unblockTask(Context context, int requestCode, long boardID, long taskID) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_BLOCK_TASK);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardID);
        extras.putLong("taskid", taskID);
        extras.putString(FIELD_EVENT, EVENT_TYPE_UNBLOCK);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_ID, boardID);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    public static void editBlockReason(Context context, int requestCode, long boardId, long taskId, String newReason) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_BLOCK_TASK);
        Bundle extras = new Bundle();
        extras.putLong("boardid", boardId);
        extras.putLong("taskid", taskId);
        extras.putString("blockreason", newReason);
        extras.putString(FIELD_EVENT, EVENT_TYPE_EDIT_BLOCK);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_ID, boardId);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * oldtoken is added only when given; after a successful reply
     * processElementRegisterNewDeviceToken stores the new token.
     */
    public static void registerNewDeviceToken(Context context, int requestCode, String newToken, String oldToken) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_REGISTER_DEVICE_TOKEN);
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("newtoken", newToken);
        if (oldToken != null) {
            extras.putString("oldtoken", oldToken);
        }
        intent.putExtras(extras);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * Subdomain, API key and OTP are read now, on the caller's thread, and travel in the extras;
     * processFunction uses them instead of the preferences when the job runs. A failed OTP is
     * recorded and the request goes out with an empty OTP header.
     */
    public static void unregisterDeviceToken(Context context, int requestCode, String token) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_UNREGISTER_DEVICE_TOKEN);
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        //--- supply auth credentials as request parameters
        extras.putString("subdomain", LornebexPreferences.getLastSubdomain(context));
        extras.putString("apikey", LornebexPreferences.getApiKey(context));
        try {
            MfaManager mfaManager = MfaManager.getInstance(context);
            extras.putString("otpkey", mfaManager.getOtp());
        } catch (OtpSourceException ex) {
            FirebaseCrashlytics.getInstance().log("Failed to get OTP");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        intent.putExtras(extras);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    public static void enrollDeviceForPushAuthentication(Context context, int requestCode, String token) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_SET_PUSH_AUTHENTICATION_STATUS);
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        // status is a long so processFunction's getLong branch sends it as 1.
        extras.putLong("status", 1L);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * attempt_id is widened from int to long because processFunction reads that key with getLong.
     */
    public static void approveLoginAttempt(Context context, int requestCode, String token, int attemptId, String secret) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_APPROVE_LOGIN_REQUEST);
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        extras.putLong("attempt_id", attemptId);
        extras.putString("secret", secret);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * Same fields as approveLoginAttempt, sent under a different function name.
     */
    public static void lockUserAccount(Context context, int requestCode, String token, int attemptId, String secret) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_LOCK_USER_ACCOUNT);
        Bundle extras = new Bundle();
        extras.putString("platform", "android");
        extras.putString("token", token);
        extras.putLong("attempt_id", attemptId);
        extras.putString("secret", secret);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * Thumbnails are requested with thumbnail set to yes and come back as bytes; full files go to
     * the cache directory. For a full download the attachment's error is cleared on the caller's
     * thread first.
     */
    public static void getAttachment(Context context, int requestCode, Attachment attachment, Boolean thumbnail) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_ATTACHMENT);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        Bundle extras = new Bundle();
        extras.putLong("taskid", attachment.getTaskID());
        extras.putString(FIELD_UNIQUE_NAME.toLowerCase(), attachment.getUniqueName());

        if (thumbnail) {
            extras.putString("thumbnail", "yes");
        }
        else {
            attachment.setError(null);
        }

        intent.putExtras(extras);
        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    public static void addAttachment(Context context, int requestCode, Long taskID, Long boardID, String filePath) {

        // The ImageUtils orientation step runs on the caller's thread before the upload is queued.
        ImageUtils.fixImageOrientation(new File(filePath));

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_ADD_ATTACHMENT);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        Bundle extras = new Bundle();
        extras.putLong("taskid", taskID);
        extras.putLong("boardid", boardID);
        extras.putString("filepath", filePath);

        intent.putExtras(extras);
        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * Linked cards come back as ids under EXTRA_TASK_IDS.
     */
    public static void getLinkedCards(Context context, int requestCode, Long taskID) {

        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_LINKED_CARDS);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);

        Bundle extras = new Bundle();
        extras.putLong("taskid", taskID);
        intent.putExtras(extras);

        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * Recounts the task's attachments from the attachments table and writes the count, as text,
     * into the task row.
     */
    public static void updateAttachmentsCountForTask(String taskID, Long boardID, Context context) {

        Uri allAttachmentsUri = LornebexContentProvider.CONTENT_ATTACHMENTS_URI;
        String[] projection = {LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID};
        String where = LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID + "=?";
        String[] whereArgs = {taskID};

        int numberOfAttachments = 0;
        try (Cursor attachments = context.getContentResolver().query(allAttachmentsUri, projection, where, whereArgs, null)){
            if (attachments != null) {
                numberOfAttachments = attachments.getCount();
            }
        }

        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardID);
        String whereStatement = LornebexContentProvider.KEY_ID + "=?";
        String[] whereArguments = {taskID};
        ContentValues values = new ContentValues();
        values.put(LornebexContentProvider.KEY_TASKS_ATTACHMENTS, Integer.toString(numberOfAttachments));
        context.getContentResolver().update(uri, values, whereStatement, whereArguments);
        context.getContentResolver().notifyChange(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, null);
    }

    //--- Updates both number of complete subtasks and number of all subtasks
    public static void updateSubtasksCompleteCountForTask(String taskID, Long boardID, Context context) {

        // Recounts visible subtasks of a task, leaving out rows whose visible flag is 0, and
        // counts those whose complete value reads as the text 1. For example, five visible
        // subtasks with two complete store 2 and 5.
        Uri subtasksUri = LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI;
        String[] projection = { LornebexContentProvider.KEY_SUBTASKS_COMPLETE };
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
                    // The complete column must hold a value here; subtasks stored by this class
                    // have it set to 0 or 1.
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

    /**
     * Recounts the task's comments from the comments table and stores the count as text.
     */
    public static void updateCommentsCountForTask(String taskID, Long boardID, Context context) {

        Uri allCommentsUri = LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI;
        String where = LornebexContentProvider.KEY_COMMENTS_TASK_PARENT_ID + "=?";
        String[] whereArgs = new String[] {taskID};

        int numberOfComments = 0;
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
     * Parses the HTML with jsoup and selects every img element that has a src; each src goes to
     * getInlineImage, which ignores those not matching the inline-image pattern.
     */
    public static void getInlineImages(Context context, int requestCode, long taskId, String html) {
        org.jsoup.nodes.Document document = Jsoup.parse(html);
        Elements elements = document.select("img[src]");
        for (int i = 0; i < elements.size(); i++) {
            org.jsoup.nodes.Element element = elements.get(i);
            String url = element.attr("src");
            getInlineImage(context, requestCode, taskId, url);
        }
    }

    /**
     * Returns true only when the image was already cached and the text was rewritten at once.
     * Otherwise, for a matching URL not already in progress, it marks the URL and enqueues a
     * download whose job later writes the file and rewrites the text. Non-matching URLs are
     * ignored.
     */
    public static boolean getInlineImage(Context context, int requestCode, long taskId, String url) {
        if (inlineImagePattern.matcher(url).find()) {
            File file = getFileForInlineUrl(context, url);
            if (file != null && file.exists()) {
                replaceInlineImage(context, url, taskId, file, requestCode);
                return true;
            }
            // A URL already in progress is not enqueued twice; processRequest removes it when its
            // job ends.
            if (!inlineImagesInProgress.contains(url)) {
                inlineImagesInProgress.add(url);
                Intent intent = new Intent(context, LornebexService.class);
                intent.setAction(ACTION_EXECUTE_FUNCTION);
                intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_INLINE_IMAGES);
                Bundle extras = new Bundle();
                extras.putLong("taskid", taskId);
                extras.putString("url", url);
                extras.putString("format", "binary");
                intent.putExtras(extras);
                intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
                enqueueWork(context, LornebexService.class, JOB_ID, intent);
            }
        }
        return false;
    }

    /**
     * True when no inline image download is waiting or running.
     */
    public static boolean gettingInlineImagesIsFinished() {
        return inlineImagesInProgress.isEmpty();
    }

    public static void getFavouriteBoards(Context context, int requestCode) {
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_GET_FAVOURITE_BOARDS);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * The board id goes on the intent itself under EXTRA_KEY_BOARD_ID, which processFunction and
     * the favourite handlers read.
     */
    public static void addBoardToFavourites(Context context, int requestCode, long boardId) {
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_ADD_BOARD_TO_FAVOURITES);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra("EXTRA_KEY_BOARD_ID", boardId);
        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    public static void removeBoardFromFavourites(Context context, int requestCode, long boardId) {
        Intent intent = new Intent(context, LornebexService.class);
        intent.setAction(ACTION_EXECUTE_FUNCTION);
        intent.putExtra(EXTRA_FUNCTION_NAME, FUNCTION_REMOVE_BOARD_FROM_FAVOURITES);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra("EXTRA_KEY_BOARD_ID", boardId);
        enqueueWork(context, LornebexService.class, JOB_ID, intent);
    }

    /**
     * False when there is no connectivity service or no active network; otherwise the active
     * network's connected state.
     */
    public static boolean isConnectedToNetwork (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.isConnected();
            }
        }
        return false;
    }

    /**
     * Unlike getErrorFromIntent, a non-empty server message wins over the text of the exception's
     * resource id, and the result is an empty string when there is neither.
     */
    public static String extractErrorMessage(Context context, Intent intent) {
        String message;

        String serverMessage = intent.getStringExtra(EXTRA_SERVER_MESSAGE);
        int exceptionCode = intent.getIntExtra(EXTRA_EXCEPTION_MESSAGEID, 0);

        if (exceptionCode != 0) {
            message = context.getString(exceptionCode);
        }
        else {
            message = "";
        }
        if ((serverMessage != null) && (!serverMessage.equals(""))) {
            message = serverMessage;
        }
        return message;
    }

    // Keeps the upper bits of the request code and replaces the low byte with the new function code.
    static int replaceFunctionRequestCode(int requestCode, int newFunctionCode) {
        // For 4758, shifting right by 8 gives 18 and back left gives 4608, so replacing with 149
        // yields 4757. Negative codes keep their sign because >> is an arithmetic shift.
        requestCode = (requestCode >> 8) << 8;
        return requestCode + newFunctionCode;
    }
}
