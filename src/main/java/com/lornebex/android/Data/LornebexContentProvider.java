/*
 * Keeps projects, boards, workflows, board structure, tasks and related records in a local
 * SQLCipher database and serves them through ContentProvider calls addressed by content URIs. Each
 * data call maps its URI through uriMatcher to a table or a hand-built join, then runs on the
 * database from getWritableDatabase. That method builds LornebexDatabaseHelper lazily and, if
 * opening fails, deletes the file and starts empty. Writes notify observers of their URI, and
 * writes through the boards or projects URI constants also notify the projects-and-boards URI. The
 * nested helper owns the schema: any change of stored version drops and rebuilds every table
 * except login history.
 */
package com.lornebex.android.Data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;
import net.zetetic.database.sqlcipher.SQLiteQueryBuilder;

public class LornebexContentProvider extends ContentProvider {
    /**
     * Authority shared by every URI constant below and by every uriMatcher.addURI call, so the two
     * stay in step when this value changes; a URI with any other authority matches nothing and
     * reaches none of the switch cases.
     */
    private static final String baseUri = "com.lornebex.androidprovider";

    /**
     * Each constant is a collection URI whose last path segment equals a pattern registered in the
     * static block. The numeric variants registered there, such as tasks/42 or
     * boardcolumns/count/7, have no constant here, so a path renamed here must be renamed in the
     * matcher too.
     */
    public static final Uri CONTENT_LOGIN_HISTORY_URI = Uri.parse("content://" + baseUri
            + "/loginhistory");
    public static final Uri CONTENT_PROJECTS_URI = Uri.parse("content://" + baseUri
            + "/projects");
    public static final Uri CONTENT_BOARDS_URI = Uri.parse("content://" + baseUri
            + "/boards");
    public static final Uri CONTENT_WORKFLOWS_URI = Uri.parse("content://" + baseUri
            + "/workflows");
    /**
     * Only query has a case for this path, where it unions projects and boards. Nothing writes to
     * it directly, but notifyRelatedUris signals it after writes through CONTENT_BOARDS_URI or
     * CONTENT_PROJECTS_URI, so observers registered on it hear of those changes.
     */
    public static final Uri CONTENT_PROJECTS_AND_BOARDS = Uri.parse("content://" + baseUri
            + "/projectsandboards");
    public static final Uri CONTENT_BOARD_COLUMNS_URI = Uri.parse("content://" + baseUri
            + "/boardcolumns");
    public static final Uri CONTENT_BOARD_LANES_URI = Uri.parse("content://" + baseUri
            + "/boardlanes");
    public static final Uri CONTENT_BOARD_CUSTOM_FIELDS_URI = Uri.parse("content://" + baseUri
            + "/boardcustomfields");
    public static final Uri CONTENT_TASK_CUSTOM_FIELDS_URI = Uri.parse("content://" + baseUri
            + "/taskcustomfields");
    /**
     * The task paths are accepted unevenly: query and update take both tasks and tasks/<boardId>,
     * delete takes only tasks, and insert takes only tasks/<boardId>. Insert does not use the
     * number in that path, so the board a new task belongs to comes from its values, not from the
     * segment.
     */
    public static final Uri CONTENT_BOARD_TASKS_URI = Uri.parse("content://" + baseUri
            + "/tasks");
    public static final Uri CONTENT_BOARD_USERNAMES_URI = Uri.parse("content://" + baseUri
            + "/usernames");
    public static final Uri CONTENT_BOARD_TYPES_URI = Uri.parse("content://" + baseUri
            + "/types");
    /**
     * Served by the newTypes table, keyed by type id and board id together, which is a separate
     * table from the types table behind CONTENT_BOARD_TYPES_URI.
     */
    public static final Uri CONTENT_NEW_BOARD_TYPES_URI = Uri.parse("content://" + baseUri
            + "/newTypes");
    public static final Uri CONTENT_BOARD_TAGS_URI = Uri.parse("content://" + baseUri
            + "/tags");
    public static final Uri CONTENT_BOARD_TEMPLATES_URI = Uri.parse("content://" + baseUri
            + "/templates");
    public static final Uri CONTENT_BOARD_SUBTASKS_URI = Uri.parse("content://" + baseUri
            + "/subtasks");
    public static final Uri CONTENT_BOARD_COMMENTS_URI = Uri.parse("content://" + baseUri
            + "/comments");
    public static final Uri CONTENT_BOARD_HISTORY_URI = Uri.parse("content://" + baseUri
            + "/history");
    /**
     * Query-only: the matching case returns a union of tasks and subtasks with a type column of 1
     * or 2, and insert, update and delete have no case for it.
     */
    public static final Uri CONTENT_BOARD_TASKS_AND_SUBTASKS_URI = Uri.parse("content://" + baseUri
            + "/tasksandsubtasks");
    public static final Uri CONTENT_ATTACHMENTS_URI = Uri.parse("content://" + baseUri
            + "/attachments");
    public static final Uri CONTENT_SEARCH_FILTERS_URI = Uri.parse("content://" + baseUri
            + "/searchfilters");
    /**
     * Queries on this path join each link to the task row of its linked card, so links whose
     * linked card is not in the local tasks table are left out of the result.
     */
    public static final Uri CONTENT_CARD_LINKS_URI = Uri.parse("content://" + baseUri
            + "/cardlinks");
    public static final Uri CONTENT_NOTIFICATIONS_URI = Uri.parse("content://" + baseUri
            + "/notifications");

    /* VALUES FOR THE DB */
    /* Key Values in all Tables */
    public static String KEY_ID = "_id";
    /* Boards Table Keys */
    public static String KEY_BOARD_NAME = "boardName";
    /**
     * Holds projects._id of the board's project. The boards query joins on it, and in the
     * projects-and-boards union this column carries the project id of every row, project or board.
     */
    public static String KEY_BOARD_PROJECT_ID = "boardProjectID";
    public static String KEY_BOARD_IS_FAVOURITE = "boardIsFavourite";
    public static String KEY_BOARD_FAVOURITE_POSITION = "boardFavouritePosition";
    /* Projects Table Keys */
    public static String KEY_PROJECT_NAME = "projectName";
    /**
     * Declared in both the projects and boards tables; the projects-and-boards union orders by it,
     * so a board sorts among projects by the value stored on the board row itself.
     */
    public static String KEY_BOARD_PROJECT_POSITION = "boardProjectPosition";
    public static String KEY_WORKFLOW_NAME = "workflowName";
    public static String KEY_WORKFLOW_TYPE = "workflowType";
    public static String KEY_WORKFLOW_POSITION = "workflowPosition";
    public static String KEY_WORKFLOW_ENABLED = "workflowEnabled";
    public static String KEY_WORKFLOW_BOARD_ID = "workflowBoardId";
    /* Board columns keys */
    public static String KEY_COLUMN_BOARD_ID = "columnBoardID";
    public static String KEY_COLUMN_POSITION = "columnPosition";
    public static String KEY_COLUMN_NAME = "columnName";
    public static String KEY_COLUMN_DESCRIPTION = "columnDescription";
    public static String KEY_COLUMN_TASKS_PER_ROW = "columnTasksPerRow";
    public static String KEY_COLUMN_SECTION = "columnSection";
    public static String KEY_COLUMN_PATH = "columnPath";
    public static String KEY_COLUMN_LCID = "columnLCID";
    public static String KEY_COLUMN_PARENT_LCID = "columnLCIDParent";
    public static String KEY_COLUMN_LASTLEVEL = "columnLastLevel";
    public static String KEY_COLUMN_FULLPATH = "columnFullPath";
    /**
     * Same string as KEY_USERNAMES_LAST_UPDATED; the board columns table and the users table each
     * have their own column of that name.
     */
    public static String KEY_COLUMN_LAST_UPDATED = "lastUpdated";
    /**
     * The string workflowType is also the value of KEY_WORKFLOW_TYPE and KEY_LANE_WORKFLOW_TYPE,
     * and workflowId is also KEY_LANE_WORKFLOW_ID and KEY_TASKS_WORKFLOW_ID, so the same column
     * names appear in several tables.
     */
    public static String KEY_COLUMN_WORKFLOW_TYPE = "workflowType";
    public static String KEY_COLUMN_WORKFLOW_ID = "workflowId";
    /* Board lanes keys */
    public static String KEY_LANE_BOARD_ID = "laneBoardID";
    public static String KEY_LANE_NAME = "laneName";
    public static String KEY_LANE_COLOR = "laneColor";
    public static String KEY_LANE_DESCRIPTION = "laneDescription";
    public static String KEY_LANE_LCID = "laneLCID";
    public static String KEY_LANE_POSITION = "lanePosition";
    public static String KEY_LANE_WORKFLOW_TYPE = "workflowType";
    public static String KEY_LANE_WORKFLOW_ID = "workflowId";
    /* Custom fields */
    public static String KEY_CUSTOM_FIELDS_NAME = "name";
    public static String KEY_CUSTOM_FIELDS_TYPE = "type";
    public static String KEY_CUSTOM_FIELDS_VALUE = "value";
    public static String KEY_CUSTOM_FIELDS_MANDATORY = "mandatory";
    public static String KEY_CUSTOM_FIELDS_IMMUTABLE = "immutable";
    public static String KEY_CUSTOM_FIELDS_POSSIBLE_VALUES = "possibleValues";
    public static String KEY_CUSTOM_FIELDS_BOARD_PARENT_ID = "boardParentId";
    public static String KEY_CUSTOM_FIELDS_TASK_PARENT_ID = "taskParentId";
    public static String KEY_CUSTOM_FIELDS_POSITION = "position";
    /* Task keys */
    public static String KEY_TASKS_ID = LornebexDatabaseHelper.TASKS_TABLE + "." + KEY_ID;
    public static String KEY_TASKS_POSITION = "taskposition";
    public static String KEY_TASKS_ASSIGNEE = "assignee";
    public static String KEY_TASKS_TITLE = "title";
    public static String KEY_TASKS_DESCRIPTION = "description";
    public static String KEY_TASKS_BOARD_ID = "taskBoardID";
    public static String KEY_TASKS_WORKFLOW_ID = "workflowId";
    public static String KEY_TASKS_LANE_NAME = "taskLaneName";
    public static String KEY_TASKS_LANE_ID = "laneid";
    public static String KEY_TASKS_COLUMN_NAME = "taskColumnName";
    public static String KEY_TASKS_COLUMN_PATH = "taskColumnPath";
    public static String KEY_TASKS_COLUMN_ID = "taskColumnID";
    public static String KEY_TASKS_COLOR = "taskColor";
    /**
     * The string isvisible is also the value of the subtask and history visibility keys, so all
     * three tables use one column name for it.
     */
    public static String KEY_TASKS_ISVISIBLE = "isvisible";
    public static String KEY_TASKS_SIZE = "size";
    public static String KEY_TASKS_TAGS = "tags";
    public static String KEY_TASKS_DEADLINE = "deadline";
    public static String KEY_TASKS_TYPE = "type";
    public static String KEY_TASKS_EXTERNAL_LINK = "externalLink";
    public static String KEY_TASKS_PRIORITY = "priority";
    public static String KEY_TASKS_SUBTASKS = "subtasks";
    public static String KEY_TASKS_SUBTASKSCOMPLETE = "subtaskscomplete";
    /**
     * The column name comments equals the comments table name; the tasks projection map qualifies
     * it as tasks.comments.
     */
    public static String KEY_TASKS_COMMENTS_COUNT = "comments";
    public static String KEY_TASKS_ATTACHMENTS = "attachments";
    public static String KEY_TASKS_LOGGEDTIME = "loggedtime";
    public static String KEY_TASKS_BLOCKED = "blocked";
    public static String KEY_TASKS_BLOCKED_REASON = "blockedReason";
    public static String KEY_TASKS_WORK_ITEM = "workItem";
    public static String KEY_TASKS_TASK_PARENT_ID = "taskParent";
    public static String KEY_TASKS_CHILD_CARDS_PROGRESS = "childCardsProgress";
    public static String KEY_TASKS_CHILD_CARDS = "childCards";
    /* Subtasks keys */
    public static String KEY_SUBTASKS_BOARD_ID = "boardid";
    /**
     * The string parentid is also the value of the comment, history and attachment parent keys, so
     * four tables share one column name for their parent id. The tasksandsubtasks union gives task
     * rows 0 in this column.
     */
    public static String KEY_SUBTASKS_TASK_PARENT_ID = "parentid";
    public static String KEY_SUBTASKS_TITLE = "title";
    public static String KEY_SUBTASKS_ASSIGNEE = "assignee";
    public static String KEY_SUBTASKS_COMPLETE = "complete";
    public static String KEY_SUBTASKS_COMPLETIONDATE = "completedate";
    public static String KEY_SUBTASKS_ISVISIBLE = "isvisible";
    /* Usernames keys */
    public static String KEY_USERNAMES_BOARD_ID = "usernameBoardID";
    public static String KEY_USERNAMES_LAST_UPDATED = "lastUpdated";
    public static String KEY_USERNAMES_USERNAME = "username";
    public static String KEY_USERNAMES_AVATAR_URL = "avatarurl";
    /* Templates keys */
    public static String KEY_TEMPLATES_BOARD_ID = "templateBoardID";
    public static String KEY_TEMPLATES_TEMPLATE = "template";
    /* Types keys */
    public static String KEY_TYPES_TYPE_ID = "typeId";
    public static String KEY_TYPES_NAME = "name";
    public static String KEY_TYPES_BOARD_ID = "boardId";
    public static String KEY_TYPES_COLOR = "color";
    public static String KEY_TYPES_COLOR_SYNC = "colorSync";
    public static String KEY_TYPES_IS_LOCKED = "isLocked";
    public static String KEY_TYPES_IS_ENABLED = "isEnabled";
    /* Tags keys */
    public static String KEY_TAGS_TAG_ID = "tagId";
    public static String KEY_TAGS_BOARD_ID = "boardId";
    public static String KEY_TAGS_LABEL = "label";
    public static String KEY_TAGS_COLOR = "color";
    /* Comments keys */
    public static String KEY_COMMENTS_TASK_PARENT_ID = "parentid";
    public static String KEY_COMMENTS_TEXT = "text";
    public static String KEY_COMMENTS_AUTHOR = "author";
    public static String KEY_COMMENTS_DATE = "date";
    /* History keys */
    public static final String HISTORY_EVENT_TYPE_COMMENTS = "Comments";
    public static final String HISTORY_EVENT_COMMENT_ADDED = "Comment added";
    public static String KEY_HISTORY_TASK_PARENT_ID = "parentid";
    public static String KEY_HISTORY_EVENTTYPE = "eventtype";
    public static String KEY_HISTORY_HISTORYEVENT = "historyevent";
    public static String KEY_HISTORY_DETAILS = "details";
    public static String KEY_HISTORY_AUTHOR = "author";
    public static String KEY_HISTORY_ENTRYDATE = "entrydate";
    public static String KEY_HISTORY_ISVISIBLE = "isvisible";
    /* Login history keys */
    public static String KEY_LOGIN_HISTORY_EMAIL = "email";
    /* Attachments Keys */
    public static String KEY_ATTACHMENTS_TASK_PARENT_ID = "parentid";
    /**
     * Attachment size is declared real, the only real column in the schema.
     */
    public static String KEY_ATTACHMENTS_CLIENT_NAME = "clientname";
    public static String KEY_ATTACHMENTS_UNIQUE_NAME = "uniquename";
    public static String KEY_ATTACHMENTS_FILE_TYPE = "filetype";
    public static String KEY_ATTACHMENTS_FILE_SIZE = "filesize";
    /* Search Filters keys */
    public static String KEY_SEARCH_FILTERS_NAME = "name";
    public static String KEY_SEARCH_FILTERS_QUERY = "filterquery";
    public static String KEY_SEARCH_FILTERS_ORDER = "filterorder";
    public static String KEY_SEARCH_FILTERS_ENABLED = "enabled";
    /* Card links keys */
    public static String KEY_LINKS_CARD_ID = "cardid";
    public static String KEY_LINKS_LINKED_CARD_ID = "linkedcardid";
    public static String KEY_LINKS_LINK_TYPE = "linktype";
    /**
     * A plain integer column, not part of the card link key.
     */
    public static String KEY_LINKS_POSITION = "linkposition";
    /* Notifications keys */
    public static String KEY_NOTIFICATIONS_MESSAGE = "message";
    public static String KEY_NOTIFICATIONS_SUMMARY = "summary";
    /**
     * Stored as integer, while other notification fields such as swimlaneId, columnId, taskIds and
     * historyIds are text.
     */
    public static String KEY_NOTIFICATIONS_TIMESTAMP = "timestamp";
    public static String KEY_NOTIFICATIONS_ACTION_USER = "actionUser";
    public static String KEY_NOTIFICATIONS_DEFAULT_ACTION = "defaultAction";
    public static String KEY_NOTIFICATIONS_SWIMLANE_ID = "swimlaneId";
    public static String KEY_NOTIFICATIONS_COLUMN_ID = "columnId";
    public static String KEY_NOTIFICATIONS_BOARD_ID = "boardId";
    public static String KEY_NOTIFICATIONS_TASK_IDS = "taskIds";
    public static String KEY_NOTIFICATIONS_HISTORY_IDS = "historyIds";
    public static String KEY_NOTIFICATIONS_CATEGORY = "category";

    /**
     * Codes that uriMatcher returns for each registered pattern. They only need to be unique, so
     * the gaps at 9 and 26 carry no meaning.
     */
    private static final int URI_TYPE_PROJECTS = 1;
    private static final int URI_TYPE_BOARDS = 2;
    private static final int URI_TYPE_PROJECTS_PROJECT_ID = 3;
    private static final int URI_TYPE_BOARDS_BOARD_ID = 4;
    private static final int URI_TYPE_BOARD_COLUMNS = 5;
    private static final int URI_TYPE_BOARD_LANES = 6;
    private static final int URI_TYPE_BOARD_COLUMNS_BOARD_ID = 7;
    private static final int URI_TYPE_BOARD_LANES_BOARD_ID = 8;
    private static final int URI_TYPE_BOARDS_COUNT = 10;
    private static final int URI_TYPE_BOARD_COLUMNS_COUNT = 11;
    private static final int URI_TYPE_BOARD_LANES_COUNT = 12;
    private static final int URI_TYPE_BOARD_TASKS_BOARD_ID = 13;
    private static final int URI_TYPE_BOARD_TASKS_COUNT = 14;
    private static final int URI_TYPE_BOARD_TASKS = 15;
    private static final int URI_TYPE_PROJECTS_AND_BOARDS = 16;
    private static final int URI_TYPE_BOARD_USERNAMES = 17;
    private static final int URI_TYPE_BOARD_TEMPLATES = 18;
    private static final int URI_TYPE_BOARD_TYPES = 19;
    private static final int URI_TYPE_BOARD_USERNAMES_BOARD_ID = 20;
    private static final int URI_TYPE_BOARD_TEMPLATES_BOARD_ID = 21;
    private static final int URI_TYPE_BOARD_TYPES_BOARD_ID = 22;
    private static final int URI_TYPE_BOARD_SUBTASKS = 23;
    private static final int URI_TYPE_BOARD_HISTORY = 24;
    private static final int URI_TYPE_LOGIN_HISTORY = 25;
    private static final int URI_TYPE_BOARD_TASKS_AND_SUBTASKS = 27;
    private static final int URI_TYPE_ATTACHMENTS = 28;
    private static final int URI_TYPE_SEARCH_FILTERS = 29;
    private static final int URI_TYPE_CARD_LINKS = 30;
    private static final int URI_TYPE_COMMENTS = 31;
    private static final int URI_TYPE_NOTIFICATIONS = 32;
    private static final int URI_TYPE_WORKFLOWS = 33;
    private static final int URI_TYPE_BOARD_CUSTOM_FIELDS = 34;
    private static final int URI_TYPE_TASK_CUSTOM_FIELDS = 35;
    private static final int URI_TYPE_NEW_BOARD_TYPES = 36;
    private static final int URI_TYPE_BOARD_TAGS = 37;
    /**
     * Built once in the static block and only read afterwards, so the same instance can serve
     * every thread that calls into the provider.
     */
    private static final UriMatcher uriMatcher;

    static {
        // NO_MATCH, the root code, is what match returns for the bare authority or any
        // unregistered path; no switch in this class has a case for it.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(baseUri, "projects", URI_TYPE_PROJECTS);
        uriMatcher.addURI(baseUri, "projects/#", URI_TYPE_PROJECTS_PROJECT_ID);
        uriMatcher.addURI(baseUri, "boards", URI_TYPE_BOARDS);
        uriMatcher.addURI(baseUri, "workflows", URI_TYPE_WORKFLOWS);
        uriMatcher.addURI(baseUri, "boards/#", URI_TYPE_BOARDS_BOARD_ID);
        uriMatcher.addURI(baseUri, "boardcolumns", URI_TYPE_BOARD_COLUMNS);
        uriMatcher.addURI(baseUri, "boardlanes", URI_TYPE_BOARD_LANES);
        uriMatcher.addURI(baseUri, "boardcustomfields", URI_TYPE_BOARD_CUSTOM_FIELDS);
        uriMatcher.addURI(baseUri, "taskcustomfields", URI_TYPE_TASK_CUSTOM_FIELDS);
        uriMatcher.addURI(baseUri, "boardcolumns/#", URI_TYPE_BOARD_COLUMNS_BOARD_ID);
        uriMatcher.addURI(baseUri, "boardlanes/#", URI_TYPE_BOARD_LANES_BOARD_ID);
        // The # wildcard matches digits only, so boards/count reaches this code and never
        // boards/#. The count paths for columns, lanes and tasks carry their board id as the third
        // path segment.
        uriMatcher.addURI(baseUri, "boards/count", URI_TYPE_BOARDS_COUNT);
        uriMatcher.addURI(baseUri, "boardcolumns/count/#", URI_TYPE_BOARD_COLUMNS_COUNT);
        uriMatcher.addURI(baseUri, "boardlanes/count/#", URI_TYPE_BOARD_LANES_COUNT);
        // For tasks/42, query filters on taskBoardID=42, and insert writes to the tasks table
        // without using the 42.
        uriMatcher.addURI(baseUri, "tasks/#", URI_TYPE_BOARD_TASKS_BOARD_ID);
        uriMatcher.addURI(baseUri, "tasks/count/#", URI_TYPE_BOARD_TASKS_COUNT);
        uriMatcher.addURI(baseUri, "tasks", URI_TYPE_BOARD_TASKS);
        uriMatcher.addURI(baseUri, "projectsandboards", URI_TYPE_PROJECTS_AND_BOARDS);
        uriMatcher.addURI(baseUri, "usernames", URI_TYPE_BOARD_USERNAMES);
        uriMatcher.addURI(baseUri, "types", URI_TYPE_BOARD_TYPES);
        uriMatcher.addURI(baseUri, "newTypes", URI_TYPE_NEW_BOARD_TYPES);
        uriMatcher.addURI(baseUri, "tags", URI_TYPE_BOARD_TAGS);
        uriMatcher.addURI(baseUri, "templates", URI_TYPE_BOARD_TEMPLATES);
        uriMatcher.addURI(baseUri, "usernames/#", URI_TYPE_BOARD_USERNAMES_BOARD_ID);
        uriMatcher.addURI(baseUri, "types/#", URI_TYPE_BOARD_TYPES_BOARD_ID);
        uriMatcher.addURI(baseUri, "templates/#", URI_TYPE_BOARD_TEMPLATES_BOARD_ID);
        uriMatcher.addURI(baseUri, "subtasks", URI_TYPE_BOARD_SUBTASKS);
        uriMatcher.addURI(baseUri, "comments", URI_TYPE_COMMENTS);
        uriMatcher.addURI(baseUri, "history", URI_TYPE_BOARD_HISTORY);
        uriMatcher.addURI(baseUri, "loginhistory", URI_TYPE_LOGIN_HISTORY);
        uriMatcher.addURI(baseUri, "tasksandsubtasks", URI_TYPE_BOARD_TASKS_AND_SUBTASKS);
        uriMatcher.addURI(baseUri, "attachments", URI_TYPE_ATTACHMENTS);
        uriMatcher.addURI(baseUri, "searchfilters", URI_TYPE_SEARCH_FILTERS);
        uriMatcher.addURI(baseUri, "cardlinks", URI_TYPE_CARD_LINKS);
        uriMatcher.addURI(baseUri, "notifications", URI_TYPE_NOTIFICATIONS);
    }

    /**
     * Null until the first data call. getWritableDatabase replaces it with a fresh instance after
     * deleting the database file, so other code should reach it only through getDbHelper.
     */
    private LornebexDatabaseHelper _dbHelper;

    /**
     * Creating the helper on first use means it is built after onCreate has loaded the SQLCipher
     * library, and its constructor reads the passphrase from preferences at that moment.
     */
    private LornebexDatabaseHelper getDbHelper() {
        if (_dbHelper == null) {
            initDbHelper();
        }

        return _dbHelper;
    }

    /**
     * Replaces _dbHelper unconditionally; getWritableDatabase calls it directly after deleting the
     * file, bypassing the null check in getDbHelper.
     */
    private void initDbHelper() {
        Context context = getContext();
        _dbHelper = new LornebexDatabaseHelper(context, LornebexDatabaseHelper.DATABASE_NAME,
                null, LornebexDatabaseHelper.DATABASE_VERSION);
    }

    /**
     * Returns true without opening the database, so a wrong passphrase or an unreadable file shows
     * up only on the first query, insert, update or delete. The native library has to be loaded
     * before any SQLCipher database call, and ContentProvider runs onCreate before those data
     * calls.
     */
    @Override
    public boolean onCreate() {
        System.loadLibrary("sqlcipher");
        return true;
    }

    /**
     * Schema owner for the encrypted file: it holds the table names and create statements, builds
     * every table on a new file, and on any version mismatch drops and rebuilds them through
     * recreateAllTables.
     */
    private static class LornebexDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "lornebex.db";
        /**
         * The version stored in the file is compared with this one on open. Any difference, up or
         * down, drops and rebuilds every table but login history, so raising it discards all
         * cached records.
         */
        private static final int DATABASE_VERSION = 81;
        /* Tables names */
        private static final String PROJECTS_TABLE = "projects";
        private static final String BOARDS_TABLE = "boards";
        private static final String WORKFLOWS_TABLE = "workflows";
        /**
         * The count cases in query write boardStructure, boardLanes, tasks and boards as literals,
         * so renaming one of these constants also needs those strings changed.
         */
        private static final String BOARD_COLUMNS_TABLE = "boardStructure";
        private static final String BOARD_LANES_TABLE = "boardLanes";
        private static final String BOARD_CUSTOM_FIELDS_TABLE = "boardCustomFieldsTable";
        private static final String TASK_CUSTOM_FIELDS_TABLE = "taskCustomFieldsTable";
        private static final String TASKS_TABLE = "tasks";
        private static final String TEMPLATES_TABLE = "templates";
        private static final String TYPES_TABLE = "types";
        private static final String NEW_TYPES_TABLE = "newTypes";
        private static final String TAGS_TABLE = "tags";
        private static final String USERS_TABLE = "users";
        private static final String SUBSTASKS_TABLE = "subtasks";
        private static final String COMMENTS_TABLE = "comments";
        private static final String HISTORY_TABLE = "history";
        private static final String ATTACHMENTS_TABLE = "attachments";
        private static final String LOGIN_HISTORY_TABLE = "loginhistory";
        private static final String SEARCH_FILTERS_TABLE = "searchFilters";
        private static final String CARD_LINKS_TABLE = "cardLinks";
        private static final String NOTIFICATIONS_TABLE = "notificationsTable";

        /* DB Create Statements */
        private static final String DATABASE_CREATE_PROJECTS = "create table " + PROJECTS_TABLE
                + " (" + KEY_ID + " integer primary key , "  + KEY_BOARD_PROJECT_POSITION
                + " INTEGER , " + KEY_PROJECT_NAME + " TEXT)";
        /**
         * _id is an integer primary key, so it is the SQLite rowid and the value sqlDB.insert
         * returns for a new board.
         */
        private static final String DATABASE_CREATE_BOARDS = "create table " + BOARDS_TABLE
                + " (" + KEY_ID + " integer primary key, " + KEY_BOARD_PROJECT_POSITION
                + " INTEGER , " + KEY_BOARD_NAME + " TEXT, " + KEY_BOARD_IS_FAVOURITE
                + " INTEGER , " + KEY_BOARD_FAVOURITE_POSITION + " INTEGER , "
                + KEY_BOARD_PROJECT_ID + " INTEGER)";
        /**
         * The key is _id and workflowBoardId together, so one workflow id may appear once per
         * board. Inserting an existing pair fails, sqlDB.insert returns -1 and insert returns
         * null.
         */
        private static final String DATABASE_CREATE_WORKFLOWS = "create table " + WORKFLOWS_TABLE
                + " (" + KEY_ID + " integer, " + KEY_WORKFLOW_NAME + " TEXT, "
                + KEY_WORKFLOW_POSITION + " INTEGER , " + KEY_WORKFLOW_ENABLED + " INTEGER , "
                + KEY_WORKFLOW_BOARD_ID + " INTEGER, " + KEY_WORKFLOW_TYPE + " INTEGER, primary key ("
                + KEY_ID + "," + KEY_WORKFLOW_BOARD_ID + "))";
        /**
         * Columns, lanes and users each have their own integer _id primary key plus a board id
         * column; rows for one board are read through the boardcolumns/#, boardlanes/# and
         * usernames/# paths.
         */
        private static final String DATABASE_CREATE_BOARD_COLUMNS = "create table "
                + BOARD_COLUMNS_TABLE + "(" + KEY_ID + " integer primary key, "
                + KEY_COLUMN_BOARD_ID + " INTEGER, " + KEY_COLUMN_DESCRIPTION + " TEXT, "
                + KEY_COLUMN_NAME + " TEXT, " + KEY_COLUMN_LCID + " INTEGER, "
                + KEY_COLUMN_PATH + " TEXT, " + KEY_COLUMN_SECTION + " TEXT,"
                + KEY_COLUMN_PARENT_LCID + " INTEGER," + KEY_COLUMN_LASTLEVEL + " INTEGER, "
                + KEY_COLUMN_FULLPATH + " text," + KEY_COLUMN_POSITION + " INTEGER, "
                + KEY_COLUMN_WORKFLOW_TYPE + " INTEGER, "
                + KEY_COLUMN_WORKFLOW_ID + " INTEGER, "
                + KEY_COLUMN_LAST_UPDATED + " INTEGER, "
                + KEY_COLUMN_TASKS_PER_ROW + " INTEGER)";
        private static final String DATABASE_CREATE_BOARD_LANES = "create table " + BOARD_LANES_TABLE
                + "(" + KEY_ID + " integer primary key, "
                + KEY_LANE_BOARD_ID + " integer, " + KEY_LANE_COLOR + " text, "
                + KEY_LANE_POSITION + " INTEGER, " + KEY_LANE_LCID + " INTEGER, "
                + KEY_LANE_WORKFLOW_TYPE + " INTEGER, "
                + KEY_LANE_WORKFLOW_ID + " INTEGER, "
                + KEY_LANE_DESCRIPTION + " text, " + KEY_LANE_NAME
                + " text)";
        /**
         * Keyed by field _id plus board id, so the same field id may exist on several boards; the
         * task custom field query joins to this table on _id alone.
         */
        private static final String DATABASE_CREATE_BOARD_CUSTOM_FIELDS = "create table "
                + BOARD_CUSTOM_FIELDS_TABLE + "(" + KEY_ID + " integer, "
                + KEY_CUSTOM_FIELDS_BOARD_PARENT_ID + " integer, "
                + KEY_CUSTOM_FIELDS_NAME + " text, "
                + KEY_CUSTOM_FIELDS_TYPE + " text, "
                + KEY_CUSTOM_FIELDS_MANDATORY + " integer, "
                + KEY_CUSTOM_FIELDS_IMMUTABLE + " integer, "
                + KEY_CUSTOM_FIELDS_POSSIBLE_VALUES + " text, "
                + KEY_CUSTOM_FIELDS_VALUE + " text, primary key ("
                + KEY_ID + "," + KEY_CUSTOM_FIELDS_BOARD_PARENT_ID + "))";
        /**
         * Has no possibleValues column; the task custom field query adds it from the board custom
         * field table through its join.
         */
        private static final String DATABASE_CREATE_TASK_CUSTOM_FIELDS = "create table "
                + TASK_CUSTOM_FIELDS_TABLE + "(" + KEY_ID + " integer, "
                + KEY_CUSTOM_FIELDS_TASK_PARENT_ID + " integer, "
                + KEY_CUSTOM_FIELDS_NAME + " text, "
                + KEY_CUSTOM_FIELDS_TYPE + " text, "
                + KEY_CUSTOM_FIELDS_MANDATORY + " integer, "
                + KEY_CUSTOM_FIELDS_IMMUTABLE + " integer, "
                + KEY_CUSTOM_FIELDS_POSITION + " integer, "
                + KEY_CUSTOM_FIELDS_VALUE + " text, primary key ("
                + KEY_ID + "," + KEY_CUSTOM_FIELDS_TASK_PARENT_ID + "))";
        /**
         * Every column the tasks query should return also needs an entry in that query's
         * projection map. A column added here but not mapped there is not selected when the caller
         * passes a null projection.
         */
        private static final String DATABASE_CREATE_TASKS = "create table " + TASKS_TABLE + "("
                + KEY_ID + " integer primary key, " + KEY_TASKS_BOARD_ID + " integer,"
                + KEY_TASKS_WORKFLOW_ID + " integer,"+ KEY_TASKS_POSITION + " integer,"
                + KEY_TASKS_TITLE + " text," + KEY_TASKS_DESCRIPTION + " text,"
                + KEY_TASKS_LANE_NAME + " string," + KEY_TASKS_COLOR
                + " text," + KEY_TASKS_COLUMN_NAME + " text," + KEY_TASKS_COLUMN_PATH + " text,"
                + KEY_TASKS_COLUMN_ID + " text," + KEY_TASKS_ASSIGNEE + " text,"
                + KEY_TASKS_ISVISIBLE + " int," + KEY_TASKS_PRIORITY + " text,"
                + KEY_TASKS_SIZE + " text," + KEY_TASKS_TAGS + " text,"
                + KEY_TASKS_SUBTASKS + " int," + KEY_TASKS_SUBTASKSCOMPLETE + " int,"
                + KEY_TASKS_COMMENTS_COUNT + " int," + KEY_TASKS_ATTACHMENTS + " int,"
                + KEY_TASKS_LOGGEDTIME + " int, " + KEY_TASKS_DEADLINE + " text,"
                + KEY_TASKS_LANE_ID + " int," + KEY_TASKS_TYPE + " text,"
                + KEY_TASKS_EXTERNAL_LINK + " text," + KEY_TASKS_BLOCKED + " int,"
                + KEY_TASKS_BLOCKED_REASON + " text," + KEY_TASKS_WORK_ITEM + " text,"
                + KEY_TASKS_TASK_PARENT_ID + " text," + KEY_TASKS_CHILD_CARDS + " text,"
                + KEY_TASKS_CHILD_CARDS_PROGRESS + " int)";
        private static final String DATABASE_CREATE_TYPES = "create table " + TYPES_TABLE + "("
                + KEY_ID + " integer primary key, " + KEY_TYPES_BOARD_ID + " integer, "
                + KEY_TYPES_NAME + " text)";
        /**
         * Keyed by typeId and boardId together and has no _id column, unlike the types table
         * above.
         */
        private static final String DATABASE_CREATE_NEW_TYPES = " create table " + NEW_TYPES_TABLE + "("
                + KEY_TYPES_TYPE_ID + " integer," + KEY_TYPES_NAME + " text,"
                + KEY_TYPES_BOARD_ID + " integer," + KEY_TYPES_COLOR + " text,"
                + KEY_TYPES_COLOR_SYNC + " integer," + KEY_TYPES_IS_LOCKED + " integer,"
                + KEY_TYPES_IS_ENABLED + " integer," + "primary key (" + KEY_TYPES_TYPE_ID
                + "," + KEY_TYPES_BOARD_ID + "))";
        /**
         * Same kind of key as newTypes: tagId and boardId together, so a tag id may repeat across
         * boards.
         */
        private static final String DATABASE_CREATE_TAGS = " create table " + TAGS_TABLE + "("
                + KEY_TAGS_TAG_ID + " integer," + KEY_TAGS_BOARD_ID + " integer,"
                + KEY_TAGS_LABEL + " text," + KEY_TAGS_COLOR + " text," + "primary key ("
                + KEY_TAGS_TAG_ID + "," + KEY_TAGS_BOARD_ID + "))";
        private static final String DATABASE_CREATE_TEMPLATES = "create table " + TEMPLATES_TABLE
                + "(" + KEY_ID + " integer primary key, "
                + KEY_TEMPLATES_BOARD_ID + " integer, " + KEY_TEMPLATES_TEMPLATE + " text)";
        /**
         * usernameBoardID lets the same username appear once per board, so a task's assignee can
         * match several rows in the tasks query's join.
         */
        private static final String DATABASE_CREATE_USERNAMES = "create table " + USERS_TABLE + "("
                + KEY_ID + " integer primary key, " + KEY_USERNAMES_BOARD_ID + " integer, "
                + KEY_USERNAMES_LAST_UPDATED + " integer, " + KEY_USERNAMES_USERNAME + " text, "
                + KEY_USERNAMES_AVATAR_URL + " text)";
        private static final String DATABASE_CREATE_SUBTASKS = " create table " + SUBSTASKS_TABLE
                + "(" + KEY_ID + " integer primary key, " + KEY_SUBTASKS_ASSIGNEE + " text, "
                + KEY_SUBTASKS_COMPLETIONDATE + " text, " + KEY_SUBTASKS_BOARD_ID + " int, "
                + KEY_SUBTASKS_COMPLETE + " int," + KEY_SUBTASKS_TASK_PARENT_ID + " int,"
                + KEY_SUBTASKS_ISVISIBLE + " int ,"
                + KEY_SUBTASKS_TITLE + " text)";
        private static final String DATABASE_CREATE_COMMENTS = " create table " + COMMENTS_TABLE
                + "(" + KEY_ID + " integer primary key,"
                + KEY_COMMENTS_TASK_PARENT_ID + " integer, " + KEY_COMMENTS_AUTHOR + " text,"
                + KEY_COMMENTS_TEXT + " text," + KEY_COMMENTS_DATE + " text)";
        /**
         * The visibility column is named through KEY_SUBTASKS_ISVISIBLE, whose value isvisible
         * equals KEY_HISTORY_ISVISIBLE, so the column name is the same either way.
         */
        private static final String DATABASE_CREATE_HISTORY = " create table " + HISTORY_TABLE + "(" + KEY_ID
                + " integer primary key," + KEY_HISTORY_TASK_PARENT_ID + " integer, "
                + KEY_HISTORY_AUTHOR + " text," + KEY_HISTORY_DETAILS + " text,"
                + KEY_HISTORY_ENTRYDATE + " text,"
                + KEY_SUBTASKS_ISVISIBLE + " int ,"
                + KEY_HISTORY_EVENTTYPE + " text," + KEY_HISTORY_HISTORYEVENT + " text)";
        /**
         * IF NOT EXISTS is needed because recreateAllTables never drops this table, so onCreate
         * can run against a file that still holds it. Login history therefore survives upgrades,
         * downgrades and clearDatabase. With no primary key, the same email can be stored more
         * than once.
         */
        private static final String DATABASE_CREATE_LOGIN_HISTORY = " create table IF NOT EXISTS "
                + LOGIN_HISTORY_TABLE + "(" + KEY_ID + " integer, " + KEY_LOGIN_HISTORY_EMAIL
                + " text)";
        private static final String DATABASE_CREATE_ATTACHMENTS = " create table " + ATTACHMENTS_TABLE
                + "(" + KEY_ID + " integer primary key,"
                + KEY_ATTACHMENTS_TASK_PARENT_ID + " integer, " + KEY_ATTACHMENTS_CLIENT_NAME + " text,"
                + KEY_ATTACHMENTS_UNIQUE_NAME + " text,"
                + KEY_ATTACHMENTS_FILE_TYPE + " text,"
                + KEY_ATTACHMENTS_FILE_SIZE + " real)";
        private static final String DATABASE_CREATE_SEARCH_FILTERS = " create table "
                + SEARCH_FILTERS_TABLE + "(" + KEY_ID + " integer primary key,"
                + KEY_SEARCH_FILTERS_ORDER + " integer,"
                + KEY_SEARCH_FILTERS_NAME + " text,"
                + KEY_SEARCH_FILTERS_QUERY + " text,"
                + KEY_SEARCH_FILTERS_ENABLED + " integer)";
        /**
         * The key is cardid, linkedcardid and linktype together, so _id is not unique here and the
         * same two cards can be linked once per link type.
         */
        private static final String DATABASE_CREATE_CARD_LINKS = " create table " + CARD_LINKS_TABLE
                + "(" + KEY_ID + " integer," + KEY_LINKS_CARD_ID + " integer,"
                + KEY_LINKS_LINKED_CARD_ID + " integer,"
                + KEY_LINKS_LINK_TYPE + " text,"
                + KEY_LINKS_POSITION + " integer,"
                + "primary key (" + KEY_LINKS_CARD_ID + "," + KEY_LINKS_LINKED_CARD_ID
                + "," + KEY_LINKS_LINK_TYPE + "))";
        private static final String DATABASE_CREATE_NOTIFICATIONS = " create table "
                + NOTIFICATIONS_TABLE + "(" + KEY_ID + " integer primary key,"
                + KEY_NOTIFICATIONS_MESSAGE + " text,"
                + KEY_NOTIFICATIONS_SUMMARY + " text,"
                + KEY_NOTIFICATIONS_TIMESTAMP + " integer,"
                + KEY_NOTIFICATIONS_ACTION_USER + " text,"
                + KEY_NOTIFICATIONS_DEFAULT_ACTION + " text,"
                + KEY_NOTIFICATIONS_SWIMLANE_ID + " text,"
                + KEY_NOTIFICATIONS_COLUMN_ID + " text,"
                + KEY_NOTIFICATIONS_BOARD_ID + " integer,"
                + KEY_NOTIFICATIONS_TASK_IDS + " text,"
                + KEY_NOTIFICATIONS_HISTORY_IDS + " text,"
                + KEY_NOTIFICATIONS_CATEGORY + " text)";

        LornebexDatabaseHelper(Context context, String name,
                                android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
            // The database is opened through SQLCipher with
            // LornebexPreferences.getApiKey(context) as the passphrase, so a file written under
            // one key opens only with that same key. This constructor ignores its name, factory
            // and version arguments; DATABASE_NAME and DATABASE_VERSION are always used.
            super(context, LornebexDatabaseHelper.DATABASE_NAME,
                    LornebexPreferences.getApiKey(context),
                    null, LornebexDatabaseHelper.DATABASE_VERSION, 0, null,
                    null, true);
        }

        /**
         * The helper calls this when the file's stored version is 0, and recreateAllTables calls
         * it again after its drops. No table declares a foreign key, so the order of these
         * statements does not matter.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_PROJECTS);
            db.execSQL(DATABASE_CREATE_BOARDS);
            db.execSQL(DATABASE_CREATE_WORKFLOWS);
            db.execSQL(DATABASE_CREATE_BOARD_COLUMNS);
            db.execSQL(DATABASE_CREATE_BOARD_LANES);
            db.execSQL(DATABASE_CREATE_BOARD_CUSTOM_FIELDS);
            db.execSQL(DATABASE_CREATE_TASK_CUSTOM_FIELDS);
            db.execSQL(DATABASE_CREATE_TASKS);
            db.execSQL(DATABASE_CREATE_TEMPLATES);
            db.execSQL(DATABASE_CREATE_TYPES);
            db.execSQL(DATABASE_CREATE_NEW_TYPES);
            db.execSQL(DATABASE_CREATE_TAGS);
            db.execSQL(DATABASE_CREATE_USERNAMES);
            db.execSQL(DATABASE_CREATE_SUBTASKS);
            db.execSQL(DATABASE_CREATE_COMMENTS);
            db.execSQL(DATABASE_CREATE_HISTORY);
            db.execSQL(DATABASE_CREATE_ATTACHMENTS);
            db.execSQL(DATABASE_CREATE_LOGIN_HISTORY);
            db.execSQL(DATABASE_CREATE_SEARCH_FILTERS);
            db.execSQL(DATABASE_CREATE_CARD_LINKS);
            db.execSQL(DATABASE_CREATE_NOTIFICATIONS);
        }

        /**
         * Ignores both version numbers: every upgrade, whatever its size, rebuilds the schema from
         * scratch.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreateAllTables(db);
        }
        /**
         * A file stored at a higher version is rebuilt the same way, so the app can still open it
         * after a downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreateAllTables(db);
        }

        /**
         * DROP TABLE IF EXISTS lets this run on a file missing some tables. It also drops a
         * usernames table that onCreate never creates, and it leaves loginhistory in place, which
         * is why that table's create statement uses IF NOT EXISTS.
         */
        private void recreateAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROJECTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BOARDS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + WORKFLOWS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BOARD_COLUMNS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BOARD_LANES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BOARD_CUSTOM_FIELDS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TASK_CUSTOM_FIELDS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TASKS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TEMPLATES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TYPES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + NEW_TYPES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TAGS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + "users");
            db.execSQL("DROP TABLE IF EXISTS " + "usernames");
            db.execSQL("DROP TABLE IF EXISTS " + SUBSTASKS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + COMMENTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + ATTACHMENTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SEARCH_FILTERS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CARD_LINKS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE);
            onCreate(db);
        }

        /**
         * Removes the file by name only and does not close this helper; getWritableDatabase builds
         * a new helper right after calling it.
         */
        public void deleteDatabase(Context context) {
            context.deleteDatabase(DATABASE_NAME);
        }
    }

    /**
     * Builds a parenthesised list of count bind markers, the form an SQL IN clause takes: count 3
     * gives (?,?,?) and count 1 gives (?). count must be at least 1, since 0 makes the initial
     * capacity -1 and the StringBuilder constructor throws. The capacity is only a starting size,
     * and the builder grows to the 2 * count + 1 characters it needs.
     */
    public static String createArgumentPlaceholders(int count ){
        StringBuilder placeholders = new StringBuilder(count * 2 - 1);

        placeholders.append("(?");

        for (int i = 1; i < count; i++) {
            placeholders.append(",?");
        }
        placeholders.append(")");

        return placeholders.toString();
    }

    /**
     * Resolves the URI to one table and deletes the rows matching selection. The numeric-id paths
     * such as tasks/42 have no case here, so a row or board id has to be given in selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Context context = getContext();
        // Opening can delete and recreate the database file if the first attempt throws, in which
        // case this delete runs against empty tables.
        SQLiteDatabase sqlDB = getWritableDatabase(context);

        String tableName = "";
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case URI_TYPE_PROJECTS:
                tableName = LornebexDatabaseHelper.PROJECTS_TABLE;
                break;
            case URI_TYPE_BOARDS:
                tableName = LornebexDatabaseHelper.BOARDS_TABLE;
                break;
            case URI_TYPE_WORKFLOWS:
                tableName = LornebexDatabaseHelper.WORKFLOWS_TABLE;
                break;
            case URI_TYPE_BOARD_COLUMNS:
                tableName = LornebexDatabaseHelper.BOARD_COLUMNS_TABLE;
                break;
            case URI_TYPE_BOARD_LANES:
                tableName = LornebexDatabaseHelper.BOARD_LANES_TABLE;
                break;
            case URI_TYPE_BOARD_CUSTOM_FIELDS:
                tableName = LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE;
                break;
            case URI_TYPE_TASK_CUSTOM_FIELDS:
                tableName = LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE;
                break;
            case URI_TYPE_BOARD_TASKS:
                tableName = LornebexDatabaseHelper.TASKS_TABLE;
                break;
            case URI_TYPE_BOARD_TEMPLATES:
                tableName = LornebexDatabaseHelper.TEMPLATES_TABLE;
                break;
            case URI_TYPE_BOARD_TYPES:
                tableName = LornebexDatabaseHelper.TYPES_TABLE;
                break;
            case URI_TYPE_NEW_BOARD_TYPES:
                tableName = LornebexDatabaseHelper.NEW_TYPES_TABLE;
                break;
            case URI_TYPE_BOARD_TAGS:
                tableName = LornebexDatabaseHelper.TAGS_TABLE;
                break;
            case URI_TYPE_BOARD_USERNAMES:
                tableName = LornebexDatabaseHelper.USERS_TABLE;
                break;
            case URI_TYPE_BOARD_SUBTASKS:
                tableName = LornebexDatabaseHelper.SUBSTASKS_TABLE;
                break;
            case URI_TYPE_COMMENTS:
                tableName = LornebexDatabaseHelper.COMMENTS_TABLE;
                break;
            case URI_TYPE_BOARD_HISTORY:
                tableName = LornebexDatabaseHelper.HISTORY_TABLE;
                break;
            case URI_TYPE_LOGIN_HISTORY:
                tableName = LornebexDatabaseHelper.LOGIN_HISTORY_TABLE;
                break;
            case URI_TYPE_ATTACHMENTS:
                tableName = LornebexDatabaseHelper.ATTACHMENTS_TABLE;
                break;
            case URI_TYPE_SEARCH_FILTERS:
                tableName = LornebexDatabaseHelper.SEARCH_FILTERS_TABLE;
                break;
            case URI_TYPE_CARD_LINKS:
                tableName = LornebexDatabaseHelper.CARD_LINKS_TABLE;
                break;
            case URI_TYPE_NOTIFICATIONS:
                tableName = LornebexDatabaseHelper.NOTIFICATIONS_TABLE;
                break;
        }
        // A null selection deletes every row of the table, as SQLiteDatabase.delete defines.
        int rowsAffected = sqlDB.delete(tableName, selection,  selectionArgs);
        // Observers are told of a change even when no row was deleted; notifyRelatedUris then adds
        // the projects-and-boards URI for board and project writes.
        getContext().getContentResolver().notifyChange(uri, null);
        notifyRelatedUris(uri);

        return rowsAffected;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts one row and returns the URI it was given, not one with the new row id appended, or
     * null when nothing was stored. Tasks are inserted through tasks/<boardId>, and the number in
     * that path is not used.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Context context = getContext();
        SQLiteDatabase sqlDB = getWritableDatabase(context);
        String tableName = "";
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case URI_TYPE_PROJECTS:
                tableName = LornebexDatabaseHelper.PROJECTS_TABLE;
                break;
            case URI_TYPE_BOARDS:
                tableName = LornebexDatabaseHelper.BOARDS_TABLE;
                break;
            case URI_TYPE_WORKFLOWS:
                tableName = LornebexDatabaseHelper.WORKFLOWS_TABLE;
                break;
            case URI_TYPE_BOARD_COLUMNS:
                tableName = LornebexDatabaseHelper.BOARD_COLUMNS_TABLE;
                break;
            case URI_TYPE_BOARD_LANES:
                tableName = LornebexDatabaseHelper.BOARD_LANES_TABLE;
                break;
            case URI_TYPE_BOARD_CUSTOM_FIELDS:
                tableName = LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE;
                break;
            case URI_TYPE_TASK_CUSTOM_FIELDS:
                tableName = LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE;
                break;
            case URI_TYPE_BOARD_TASKS_BOARD_ID:
                tableName = LornebexDatabaseHelper.TASKS_TABLE;
                break;
            case URI_TYPE_BOARD_USERNAMES:
                tableName = LornebexDatabaseHelper.USERS_TABLE;
                break;
            case URI_TYPE_BOARD_TYPES:
                tableName = LornebexDatabaseHelper.TYPES_TABLE;
                break;
            case URI_TYPE_NEW_BOARD_TYPES:
                tableName = LornebexDatabaseHelper.NEW_TYPES_TABLE;
                break;
            case URI_TYPE_BOARD_TAGS:
                tableName = LornebexDatabaseHelper.TAGS_TABLE;
                break;
            case URI_TYPE_BOARD_TEMPLATES:
                tableName = LornebexDatabaseHelper.TEMPLATES_TABLE;
                break;
            case URI_TYPE_BOARD_SUBTASKS:
                tableName = LornebexDatabaseHelper.SUBSTASKS_TABLE;
                break;
            case URI_TYPE_COMMENTS:
                tableName = LornebexDatabaseHelper.COMMENTS_TABLE;
                break;
            case URI_TYPE_BOARD_HISTORY:
                tableName = LornebexDatabaseHelper.HISTORY_TABLE;
                break;
            case URI_TYPE_LOGIN_HISTORY:
                tableName = LornebexDatabaseHelper.LOGIN_HISTORY_TABLE;
                break;
            case URI_TYPE_ATTACHMENTS:
                tableName = LornebexDatabaseHelper.ATTACHMENTS_TABLE;
                break;
            case URI_TYPE_SEARCH_FILTERS:
                tableName = LornebexDatabaseHelper.SEARCH_FILTERS_TABLE;
                break;
            case URI_TYPE_CARD_LINKS:
                tableName = LornebexDatabaseHelper.CARD_LINKS_TABLE;
                break;
            case URI_TYPE_NOTIFICATIONS:
                tableName = LornebexDatabaseHelper.NOTIFICATIONS_TABLE;
                break;
        }

        // sqlDB.insert returns the new rowid, or -1 when the insert fails, for example on a
        // duplicate composite key in workflows, tags, newTypes or card links.
        long id = sqlDB.insert(tableName, null, values);
        // Notifications go out only for a stored row, and a caller receiving null knows the values
        // were not stored. A rowid of 0 is also treated as failure by this check.
        if (id > 0) {
            // notifyChange gets the insert URI itself, so for tasks/42 observers of that path are
            // told, and observers registered on tasks hear it only if they registered for
            // descendants.
            getContext().getContentResolver().notifyChange(uri, null);
            notifyRelatedUris(uri);
            return uri;
        }
        return null;
    }

    /**
     * Each case either returns its own cursor, records a raw count statement in querrySql, or sets
     * the table and an optional id filter on queryBuilder and breaks to the shared tail. That tail
     * runs the query with the caller's projection, selection and sort order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Set only by the count cases; when non-null the tail runs it with rawQuery and sets no
        // notification URI on the result.
        String querrySql = null;
        Context context = getContext();
        // Reads also go through getWritableDatabase, so the first query can be the call that
        // deletes and recreates an unreadable file.
        SQLiteDatabase database = getWritableDatabase(context);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch(uriMatcher.match(uri))
        {
            case URI_TYPE_BOARD_TASKS_BOARD_ID:
            case URI_TYPE_BOARD_TASKS:
                // LEFT JOIN keeps tasks whose assignee matches no user. SQLite's LIKE compares
                // ASCII letters without regard to case and treats % and _ in the username as
                // wildcards.
                queryBuilder.setTables(LornebexDatabaseHelper.TASKS_TABLE + " LEFT JOIN "
                        + LornebexDatabaseHelper.USERS_TABLE
                        + " ON (" + LornebexDatabaseHelper.TASKS_TABLE + "." + KEY_TASKS_ASSIGNEE
                        + " LIKE " + LornebexDatabaseHelper.USERS_TABLE + "." + KEY_USERNAMES_USERNAME + ")");
                HashMap<String, String> projectionMapTasks = new HashMap<>();
                // USERS_ID and avatarurl are the only columns taken from users; the alias keeps
                // users._id apart from the task's own _id.
                projectionMapTasks.put("USERS_ID", LornebexDatabaseHelper.USERS_TABLE + "." + KEY_ID
                        + " AS USERS_ID");
                projectionMapTasks.put(KEY_USERNAMES_AVATAR_URL, LornebexDatabaseHelper.USERS_TABLE + "."
                        + KEY_USERNAMES_AVATAR_URL + " AS " + KEY_USERNAMES_AVATAR_URL);
                // KEY_TASKS_ID is the qualified tasks._id, and this entry aliases it back to _id,
                // so the cursor's _id is the task id; a projection names KEY_TASKS_ID to get it.
                projectionMapTasks.put(KEY_TASKS_ID, LornebexDatabaseHelper.TASKS_TABLE + "." + KEY_ID
                        + " AS " + KEY_ID);
                projectionMapTasks.put(KEY_TASKS_ASSIGNEE, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_ASSIGNEE);
                projectionMapTasks.put(KEY_TASKS_TITLE, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_TITLE);
                projectionMapTasks.put(KEY_TASKS_COLOR, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_COLOR);
                projectionMapTasks.put(KEY_TASKS_POSITION, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_POSITION);
                projectionMapTasks.put(KEY_TASKS_DEADLINE, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_DEADLINE);
                projectionMapTasks.put(KEY_TASKS_PRIORITY, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_PRIORITY);
                projectionMapTasks.put(KEY_TASKS_SUBTASKS, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_SUBTASKS);
                projectionMapTasks.put(KEY_TASKS_SUBTASKSCOMPLETE, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_SUBTASKSCOMPLETE);
                projectionMapTasks.put(KEY_TASKS_COMMENTS_COUNT, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_COMMENTS_COUNT);
                projectionMapTasks.put(KEY_TASKS_BLOCKED, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_BLOCKED);
                projectionMapTasks.put(KEY_TASKS_BLOCKED_REASON, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_BLOCKED_REASON);
                projectionMapTasks.put(KEY_TASKS_LOGGEDTIME, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_LOGGEDTIME);
                projectionMapTasks.put(KEY_TASKS_BOARD_ID, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_BOARD_ID);
                projectionMapTasks.put(KEY_TASKS_COLUMN_ID, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_COLUMN_ID);
                projectionMapTasks.put(KEY_TASKS_COLUMN_NAME, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_COLUMN_NAME);
                projectionMapTasks.put(KEY_TASKS_COLUMN_PATH, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_COLUMN_PATH);
                projectionMapTasks.put(KEY_TASKS_LANE_ID, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_LANE_ID);
                projectionMapTasks.put(KEY_TASKS_LANE_NAME, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_LANE_NAME);
                projectionMapTasks.put(KEY_TASKS_DESCRIPTION, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_DESCRIPTION);
                projectionMapTasks.put(KEY_TASKS_ISVISIBLE, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_ISVISIBLE);
                projectionMapTasks.put(KEY_TASKS_SIZE, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_SIZE);
                projectionMapTasks.put(KEY_TASKS_EXTERNAL_LINK, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_EXTERNAL_LINK);
                projectionMapTasks.put(KEY_TASKS_TAGS, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_TAGS);
                projectionMapTasks.put(KEY_TASKS_TYPE, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_TYPE);
                projectionMapTasks.put(KEY_TASKS_ATTACHMENTS, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_ATTACHMENTS);
                projectionMapTasks.put(KEY_TASKS_WORK_ITEM, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_WORK_ITEM);
                projectionMapTasks.put(KEY_TASKS_WORKFLOW_ID, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_WORKFLOW_ID);
                projectionMapTasks.put(KEY_TASKS_TASK_PARENT_ID, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_TASK_PARENT_ID);
                projectionMapTasks.put(KEY_TASKS_CHILD_CARDS, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_CHILD_CARDS);
                projectionMapTasks.put(KEY_TASKS_CHILD_CARDS_PROGRESS, LornebexDatabaseHelper.TASKS_TABLE + "."
                        + KEY_TASKS_CHILD_CARDS_PROGRESS);
                // Column names in the caller's projection are looked up in this map and replaced
                // by its values; with a null projection every mapped value is selected.
                queryBuilder.setProjectionMap(projectionMapTasks);
                // An assignee can match one users row per board that user appears on, giving
                // several joined rows for one task; grouping by tasks._id returns one row per
                // task.
                String groupByTask = LornebexDatabaseHelper.TASKS_TABLE + "." + KEY_ID;
                // The # pattern guarantees a numeric segment. For tasks/42 the filter is
                // taskBoardID=42, combined with the caller's selection by AND.
                if (uriMatcher.match(uri) == URI_TYPE_BOARD_TASKS_BOARD_ID) {
                    queryBuilder.appendWhere(KEY_TASKS_BOARD_ID + "=" + uri.getPathSegments().get(1));
                }
                Cursor tasksCursor = queryBuilder.query(database, projection, selection, selectionArgs,
                        groupByTask, null, sortOrder);
                // The cursor is told of changes whenever notifyChange is called for this URI, as
                // insert, update and delete do after writing.
                tasksCursor.setNotificationUri(context.getContentResolver(), uri);
                return tasksCursor;
            case URI_TYPE_BOARDS:
                // INNER JOIN drops boards whose boardProjectID has no matching project row.
                queryBuilder.setTables(LornebexDatabaseHelper.BOARDS_TABLE + " INNER JOIN "
                        + LornebexDatabaseHelper.PROJECTS_TABLE
                        + " ON (" + LornebexDatabaseHelper.BOARDS_TABLE + "." + KEY_BOARD_PROJECT_ID + " = "
                        + LornebexDatabaseHelper.PROJECTS_TABLE + "." + KEY_ID + ")");
                HashMap<String, String> projectionMapBoards = new HashMap<>();
                // Keys are qualified names; the caller's projection is ignored below, so these
                // four values are the columns the cursor returns.
                projectionMapBoards.put(LornebexDatabaseHelper.BOARDS_TABLE + "." + KEY_ID,
                        LornebexDatabaseHelper.BOARDS_TABLE + "." + KEY_ID + " AS " + KEY_ID);
                projectionMapBoards.put(LornebexDatabaseHelper.BOARDS_TABLE + "." + KEY_BOARD_NAME,
                        KEY_BOARD_NAME);
                projectionMapBoards.put(LornebexDatabaseHelper.PROJECTS_TABLE + "." + KEY_PROJECT_NAME,
                        KEY_PROJECT_NAME);
                projectionMapBoards.put(LornebexDatabaseHelper.BOARDS_TABLE + "." + KEY_BOARD_PROJECT_ID,
                        KEY_BOARD_PROJECT_ID);

                queryBuilder.setProjectionMap(projectionMapBoards);
                // Passes a null projection and a fixed order by project name then board name, so
                // the caller's projection and sortOrder have no effect on this path.
                Cursor boardsCursor = queryBuilder.query(database, null, selection, selectionArgs,
                        null, null, KEY_PROJECT_NAME + "," + KEY_BOARD_NAME);
                boardsCursor.setNotificationUri(context.getContentResolver(), uri);
                return boardsCursor;
            case URI_TYPE_PROJECTS:
                queryBuilder.setTables(
                        LornebexContentProvider.LornebexDatabaseHelper.PROJECTS_TABLE);
                break;
            case URI_TYPE_PROJECTS_PROJECT_ID:
                queryBuilder.setTables(
                        LornebexContentProvider.LornebexDatabaseHelper.PROJECTS_TABLE);
                // For projects/5 the path segments are projects and 5, giving _id=5, combined by
                // AND with any caller selection.
                queryBuilder.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
                break;
            case URI_TYPE_BOARDS_BOARD_ID:
                queryBuilder.setTables(
                        LornebexContentProvider.LornebexDatabaseHelper.BOARDS_TABLE);
                // For boards/3 the filter is _id=3 on the plain boards table, with no join to
                // projects, unlike the boards collection query above.
                queryBuilder.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
                break;
            case URI_TYPE_BOARD_COLUMNS_BOARD_ID:
                queryBuilder.setTables(
                        LornebexContentProvider.LornebexDatabaseHelper.BOARD_COLUMNS_TABLE);
                // For boardcolumns/7 the filter is columnBoardID=7; the lanes, usernames,
                // templates and types cases below read their board id from the same second
                // segment.
                queryBuilder.appendWhere(KEY_COLUMN_BOARD_ID + "=" + uri.getPathSegments().get(1));
                break;
            case URI_TYPE_BOARD_LANES_BOARD_ID:
                queryBuilder.setTables(
                        LornebexContentProvider.LornebexDatabaseHelper.BOARD_LANES_TABLE);
                queryBuilder.appendWhere(KEY_LANE_BOARD_ID + "=" + uri.getPathSegments().get(1));
                break;
            case URI_TYPE_BOARD_TASKS_AND_SUBTASKS:
                // UNION merges rows from both tables into five columns, with tasks given parentid
                // 0 and type 1 and subtasks given type 2; UNION also drops exact duplicate rows.
                String ts = "select * from (select _id, assignee, title, 0 as parentid, 1 type from tasks union select _id, assignee, title, parentid, 2 type from subtasks)";
                if (!TextUtils.isEmpty(selection)) {
                    // The caller's selection applies to the outer select, so it can name _id,
                    // assignee, title, parentid or type, and its ? markers are filled from
                    // selectionArgs.
                    ts += " where " + selection;
                }
                // Sorting by type lists every task before every subtask. This raw cursor has no
                // notification URI, so it is not told of later writes.
                ts += " order by type";
                return database.rawQuery(ts, selectionArgs);
            case URI_TYPE_BOARDS_COUNT:
                // Only the boards count uses selection; the column, lane and task counts build
                // their filter from the path alone.
                if (!TextUtils.isEmpty(selection))
                    querrySql = "select count(*) from boards where " + selection;
                else
                    querrySql = "select count(*) from boards";
                break;
            case URI_TYPE_BOARD_COLUMNS_COUNT:
                // For boardcolumns/count/7 the segments are boardcolumns, count and 7, so index 2
                // yields 7 and the statement counts rows with columnBoardID=7.
                querrySql = "select count(*) from boardStructure where " + KEY_COLUMN_BOARD_ID
                        + "=" + uri.getPathSegments().get(2);
                break;
            case URI_TYPE_BOARD_LANES_COUNT:
                querrySql = "select count(*) from boardLanes where " + KEY_LANE_BOARD_ID + "="
                        + uri.getPathSegments().get(2);
                break;
            case URI_TYPE_BOARD_TASKS_COUNT:
                querrySql = "select count(*) from tasks where " + KEY_TASKS_BOARD_ID + "="
                        + uri.getPathSegments().get(2);
                break;
            case URI_TYPE_BOARD_USERNAMES_BOARD_ID:
                queryBuilder.setTables(LornebexDatabaseHelper.USERS_TABLE);
                // Reads the users rows stored for one board, for example usernames/12 gives
                // usernameBoardID=12.
                queryBuilder.appendWhere(KEY_USERNAMES_BOARD_ID + "="
                        + uri.getPathSegments().get(1));
                break;
            case URI_TYPE_BOARD_TEMPLATES_BOARD_ID:
                queryBuilder.setTables(LornebexDatabaseHelper.TEMPLATES_TABLE);
                queryBuilder.appendWhere(KEY_TEMPLATES_BOARD_ID + "="
                        + uri.getPathSegments().get(1));
                break;
            case URI_TYPE_BOARD_TAGS:
                // This case and the other plain ones read a whole table, narrowed only by the
                // caller's selection, then run through the shared tail with a notification URI.
                queryBuilder.setTables(LornebexDatabaseHelper.TAGS_TABLE);
                break;
            case URI_TYPE_NEW_BOARD_TYPES:
                queryBuilder.setTables(LornebexDatabaseHelper.NEW_TYPES_TABLE);
                break;
            case URI_TYPE_BOARD_TYPES_BOARD_ID:
                queryBuilder.setTables(LornebexDatabaseHelper.TYPES_TABLE);
                // The types table is filtered by board through the path, while newTypes has no
                // numeric path and is narrowed through selection.
                queryBuilder.appendWhere(KEY_TYPES_BOARD_ID + "="
                        + uri.getPathSegments().get(1));
                break;

            case URI_TYPE_BOARD_SUBTASKS:
                queryBuilder.setTables(LornebexDatabaseHelper.SUBSTASKS_TABLE);
                break;
            case URI_TYPE_BOARD_HISTORY:
                queryBuilder.setTables(LornebexDatabaseHelper.HISTORY_TABLE);
                break;
            case URI_TYPE_LOGIN_HISTORY:
                queryBuilder.setTables(LornebexDatabaseHelper.LOGIN_HISTORY_TABLE);
                break;
            case URI_TYPE_COMMENTS:
                queryBuilder.setTables(LornebexDatabaseHelper.COMMENTS_TABLE);
                break;
            case URI_TYPE_WORKFLOWS:
                queryBuilder.setTables(LornebexDatabaseHelper.WORKFLOWS_TABLE);
                break;
            case URI_TYPE_PROJECTS_AND_BOARDS:
                // Returns projects and boards in one list under board column names. A project row
                // carries its _id as boardProjectID, its name as boardName, 0 for both favourite
                // columns and 0 as _id, so _id 0 marks a project. For example, project 5 named Ops
                // becomes (5, Ops, 0, 0, its position, 0).
                String projsBoards = "select " + KEY_ID + " AS \"" + KEY_BOARD_PROJECT_ID
                        + "\", " + KEY_PROJECT_NAME + " AS \"" + KEY_BOARD_NAME
                        + "\", 0 AS \"" + KEY_BOARD_IS_FAVOURITE
                        + "\",0 AS \"" + KEY_BOARD_FAVOURITE_POSITION
                        + "\"," + KEY_BOARD_PROJECT_POSITION
                        + ", 0 AS \"" + KEY_ID + "\" from "
                        + LornebexDatabaseHelper.PROJECTS_TABLE
                        + " union select " + KEY_BOARD_PROJECT_ID + ", " + KEY_BOARD_NAME
                        + ", " + KEY_BOARD_IS_FAVOURITE + ", " + KEY_BOARD_FAVOURITE_POSITION
                        + ", " + KEY_BOARD_PROJECT_POSITION + ", " + KEY_ID + " from "
                        + LornebexDatabaseHelper.BOARDS_TABLE;
                // SQLite binds this WHERE to the boards select after the union, not to the whole
                // compound, so the selection filters board rows while every project row is still
                // returned.
                if(!TextUtils.isEmpty(selection)){
                    projsBoards = projsBoards + " where " + selection;
                }
                // ORDER BY applies to the compound result; rows sharing a boardProjectPosition
                // come back in no guaranteed order. The raw cursor has no notification URI.
                projsBoards = projsBoards + " order by " + KEY_BOARD_PROJECT_POSITION;
                return database.rawQuery(projsBoards, selectionArgs);
            case URI_TYPE_ATTACHMENTS:
                queryBuilder.setTables(LornebexDatabaseHelper.ATTACHMENTS_TABLE);
                break;
            case URI_TYPE_SEARCH_FILTERS:
                queryBuilder.setTables(LornebexDatabaseHelper.SEARCH_FILTERS_TABLE);
                break;
            case URI_TYPE_CARD_LINKS:
                // INNER JOIN keeps only links whose linkedcardid equals a local tasks._id; the
                // null projection returns every column of both tables, so the cursor holds two _id
                // columns.
                queryBuilder.setTables(LornebexDatabaseHelper.CARD_LINKS_TABLE + " INNER JOIN "
                        + LornebexDatabaseHelper.TASKS_TABLE
                        + " ON (" + LornebexDatabaseHelper.CARD_LINKS_TABLE + "." + KEY_LINKS_LINKED_CARD_ID
                        + " = " + LornebexDatabaseHelper.TASKS_TABLE + "." + KEY_ID + ")");
                Cursor cardLinksCursor = queryBuilder.query(database, null, selection, selectionArgs,
                        null, null, sortOrder);
                cardLinksCursor.setNotificationUri(context.getContentResolver(), uri);
                return cardLinksCursor;
            case URI_TYPE_NOTIFICATIONS:
                queryBuilder.setTables(LornebexDatabaseHelper.NOTIFICATIONS_TABLE);
                break;
            case URI_TYPE_BOARD_CUSTOM_FIELDS:
                queryBuilder.setTables(LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE);
                break;
            case URI_TYPE_TASK_CUSTOM_FIELDS:
                // LEFT JOIN matches task fields to board fields on _id alone, keeping task fields
                // with no board definition; their possibleValues comes back null.
                queryBuilder.setTables(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE
                        + " LEFT JOIN " + LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE
                        + " ON (" + LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_ID
                        + " = " + LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE + "." + KEY_ID + ")");
                HashMap<String, String> taskCustomFieldsProjectionMap = new HashMap<>();
                // Keys are qualified with the table name, so a caller's projection uses names such
                // as taskCustomFieldsTable.name for them to be mapped.
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_ID,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_ID + " AS " + KEY_ID);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_NAME,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_NAME);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_TYPE,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_TYPE);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_VALUE,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_VALUE);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_IMMUTABLE,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_IMMUTABLE);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_MANDATORY,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_MANDATORY);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_TASK_PARENT_ID,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_TASK_PARENT_ID);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_POSITION,
                        LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_POSITION);
                taskCustomFieldsProjectionMap.put(LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE + "."
                                + KEY_CUSTOM_FIELDS_POSSIBLE_VALUES,
                        LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE + "." + KEY_CUSTOM_FIELDS_POSSIBLE_VALUES);
                // With a null projection every value of this map is selected, giving nine columns.
                queryBuilder.setProjectionMap(taskCustomFieldsProjectionMap);
                // Board fields may share an _id across boards, so one task field can join several
                // rows; grouping by the task field _id returns one row per field id after the
                // caller's selection is applied.
                String taskCustomFieldsGroupBy = LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE + "." + KEY_ID;
                Cursor taskCustomFieldsCursor = queryBuilder.query(database, projection, selection, selectionArgs,
                        taskCustomFieldsGroupBy, null, sortOrder);
                taskCustomFieldsCursor.setNotificationUri(context.getContentResolver(), uri);
                return taskCustomFieldsCursor;
        }

        Cursor cursor;

        // Count statements run raw with selectionArgs and get no notification URI. Every other
        // case that reaches here uses queryBuilder with the caller's projection, selection and
        // sort order, and its cursor is tied to the URI.
        if (querrySql != null) {
            cursor = database.rawQuery(querrySql, selectionArgs);
        } else {
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Resolves the URI to one table and updates rows matching selection; tasks and tasks/<boardId>
     * both reach the tasks table, and the number in that path is not added to the filter.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Context context = getContext();
        SQLiteDatabase sqlDB = getWritableDatabase(context);

        String table = "";
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case URI_TYPE_PROJECTS:
                table = LornebexDatabaseHelper.PROJECTS_TABLE;
                break;
            case URI_TYPE_BOARDS:
                table = LornebexDatabaseHelper.BOARDS_TABLE;
                break;
            case URI_TYPE_BOARD_COLUMNS:
                table = LornebexDatabaseHelper.BOARD_COLUMNS_TABLE;
                break;
            case URI_TYPE_BOARD_LANES:
                table = LornebexDatabaseHelper.BOARD_LANES_TABLE;
                break;
            case URI_TYPE_BOARD_TASKS_BOARD_ID:
            case URI_TYPE_BOARD_TASKS:
                table = LornebexDatabaseHelper.TASKS_TABLE;
                break;
            case URI_TYPE_BOARD_USERNAMES:
                table = LornebexDatabaseHelper.USERS_TABLE;
                break;
            case URI_TYPE_BOARD_TEMPLATES:
                table = LornebexDatabaseHelper.TEMPLATES_TABLE;
                break;
            case URI_TYPE_BOARD_TAGS:
                table = LornebexDatabaseHelper.TAGS_TABLE;
                break;
            case URI_TYPE_BOARD_TYPES:
                table = LornebexDatabaseHelper.TYPES_TABLE;
                break;
            case URI_TYPE_NEW_BOARD_TYPES:
                table = LornebexDatabaseHelper.NEW_TYPES_TABLE;
                break;
            case URI_TYPE_BOARD_SUBTASKS:
                table = LornebexDatabaseHelper.SUBSTASKS_TABLE;
                break;
            case URI_TYPE_COMMENTS:
                table = LornebexDatabaseHelper.COMMENTS_TABLE;
                break;
            case URI_TYPE_BOARD_HISTORY:
                table = LornebexDatabaseHelper.HISTORY_TABLE;
                break;
            case URI_TYPE_LOGIN_HISTORY:
                table = LornebexDatabaseHelper.LOGIN_HISTORY_TABLE;
                break;
            case URI_TYPE_WORKFLOWS:
                table = LornebexDatabaseHelper.WORKFLOWS_TABLE;
                break;
            case URI_TYPE_ATTACHMENTS:
                table = LornebexDatabaseHelper.ATTACHMENTS_TABLE;
                break;
            case URI_TYPE_SEARCH_FILTERS:
                table = LornebexDatabaseHelper.SEARCH_FILTERS_TABLE;
                break;
            case URI_TYPE_CARD_LINKS:
                table = LornebexDatabaseHelper.CARD_LINKS_TABLE;
                break;
            case URI_TYPE_BOARD_CUSTOM_FIELDS:
                table = LornebexDatabaseHelper.BOARD_CUSTOM_FIELDS_TABLE;
                break;
            case URI_TYPE_TASK_CUSTOM_FIELDS:
                table = LornebexDatabaseHelper.TASK_CUSTOM_FIELDS_TABLE;
                break;
            case URI_TYPE_NOTIFICATIONS:
                table = LornebexDatabaseHelper.NOTIFICATIONS_TABLE;
                break;
        }

        // A null selection updates every row of the table; the returned count may be 0, and
        // observers are still notified.
        int rowsAffected = sqlDB.update(table, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        notifyRelatedUris(uri);

        return rowsAffected;
    }

    /**
     * Compares by reference, so the extra notification fires only when the caller passed the
     * CONTENT_BOARDS_URI or CONTENT_PROJECTS_URI object itself, not an equal Uri parsed elsewhere.
     */
    private void notifyRelatedUris(Uri uri) {
        Context context = getContext();
        if (uri == CONTENT_BOARDS_URI || uri == CONTENT_PROJECTS_URI ) {
            context.getContentResolver().notifyChange(CONTENT_PROJECTS_AND_BOARDS, null);
        }
    }

    /**
     * Empties the database from outside the provider. It opens a separate helper on the same file,
     * drops and recreates all tables but login history, and closes that helper. Any failure,
     * including one while opening, is logged to Crashlytics and not rethrown, so callers get no
     * signal.
     */
    public static void clearDatabase(Context context) {
        try {
            LornebexDatabaseHelper _dbHelper = new LornebexDatabaseHelper(context,
                    LornebexDatabaseHelper.DATABASE_NAME,
                    null, LornebexDatabaseHelper.DATABASE_VERSION);
            // Opening here can itself run onUpgrade or onCreate before the explicit rebuild below.
            SQLiteDatabase database = _dbHelper.getWritableDatabase();
            // Runs the same drop-and-create as a version change, on the connection opened above.
            _dbHelper.recreateAllTables(database);
            // Closes only this separate helper; the provider's own _dbHelper is not touched.
            _dbHelper.close();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to clear database");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * synchronized, so two threads cannot both fail, delete the file and rebuild the helper at
     * once. If the first open throws for any reason, the file is deleted, then a fresh helper is
     * built and opened, losing every locally stored record.
     */
    private synchronized SQLiteDatabase getWritableDatabase(Context context) {
        SQLiteDatabase sqlDB;
        try {
            sqlDB = getDbHelper().getWritableDatabase();
        } catch (Exception e) {
            // Deletes the file by name; the new helper then creates the schema from scratch
            // through onCreate.
            getDbHelper().deleteDatabase(context);
            initDbHelper();
            // Not wrapped in a try, so a second failure reaches the ContentProvider caller.
            sqlDB = getDbHelper().getWritableDatabase();
        }
        return sqlDB;
    }
}
