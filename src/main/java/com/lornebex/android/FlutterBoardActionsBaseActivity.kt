/*
 * Serves a Flutter UI's board and task requests from a native Android activity. handleBoardAction
 * parses each call's JSON string arguments. It then either launches a native screen or stores the
 * pending MethodChannel.Result in a field and asks LornebexService to do the work, tagging the
 * request with a code built from this object's hash and a function number. When the service's
 * reply broadcast reaches FlutterBoardActionsNetworkReceiver, the code is checked and split, and
 * the matching send method answers the stored result and clears it. For data requests it first
 * reads rows from the content provider and packs them as JSON. Subclasses hook in through the open
 * methods registerFlutterCallbacks and onGetTaskDetailsResultSent.
 */
package com.lornebex.android

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lornebex.android.Data.LornebexContentProvider.*
import com.lornebex.android.Data.LornebexPreferences
import com.lornebex.android.Data.LornebexService
import com.lornebex.android.Model.Attachment
import com.lornebex.android.Model.Column
import com.lornebex.android.Model.Lane

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.Serializable
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open base activity shared by Flutter board screens; the suppression silences unchecked-cast
 * warnings for the whole class.
 */
@Suppress("UNCHECKED_CAST")
open class FlutterBoardActionsBaseActivity : FlutterActivity() {

    /**
     * Taken from the runtime class, so log lines written by a subclass carry the subclass name
     * rather than this base name.
     */
    val kTAG = this.javaClass.simpleName

    /**
     * Method channel names kept as shared constants; this class builds a channel itself only from
     * the search data name defined elsewhere.
     */
    companion object {
        const val CHANNEL_NAVIGATION = "com.lornebex.android.flutter/navigation"
        const val CHANNEL_BOARD_DATA = "com.lornebex.android.flutter/boardData"
        const val CHANNEL_BOARD_ACTIONS = "com.lornebex.android.flutter/boardActions"
    }

    /**
     * Each of these single slots holds the reply for one pending operation of its kind until the
     * matching send method answers it and sets it back to null. A second request of the same kind
     * before the reply arrives overwrites the slot, so the earlier Flutter call is never answered.
     */
    private var getWorkflowStructureResult: MethodChannel.Result? = null
    private var getBoardSettingsResult: MethodChannel.Result? = null
    private var getBoardTaskTypesResult: MethodChannel.Result? = null
    private var moveTaskResult: MethodChannel.Result? = null
    private var deleteTaskResult: MethodChannel.Result? = null
    private var addAttachmentResult: MethodChannel.Result? = null
    /**
     * Thumbnail replies are keyed by attachment unique name instead of a single slot, so several
     * thumbnails can be pending at once. A repeated request for the same unique name replaces the
     * stored result.
     */
    private var getAttachmentThumbnailResults: MutableMap<String, MethodChannel.Result> =
        LinkedHashMap()
    private var addNewCommentResult: MethodChannel.Result? = null
    private var addNewSubtaskResult: MethodChannel.Result? = null
    private var deleteSubtaskResult: MethodChannel.Result? = null
    private var editSubtaskResult: MethodChannel.Result? = null
    private var saveTaskChangesResult: MethodChannel.Result? = null

    /**
     * Public together with the result below. The task id is kept so
     * sendGetTaskDetailsResultToFlutter can drop replies that belong to a different task.
     */
    var getTaskDetailsTaskId: Long? = null
    var getTaskDetailsResult: MethodChannel.Result? = null

    /**
     * Both ids are remembered between the request and the reply, because the reply handler needs
     * them to build the JSON. They are cleared once the reply is sent.
     */
    private var requestedStructureForBoardId: Long? = null
    private var requestedStructureForWorkflowId: Long? = null

    /**
     * Reuses the engine cached under this fixed key, so Flutter state survives across activities
     * using it; returns null when nothing is cached under that key.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        return FlutterEngineCache.getInstance()["my_engine_id"];
    }

    /**
     * Plugins are registered first, then subclasses get the engine's Dart executor as a messenger
     * to set up their own channels.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val dartExecutor = flutterEngine.dartExecutor
        registerFlutterCallbacks(dartExecutor)
    }

    /**
     * Returns false for any method name not listed, leaving result untouched so the caller can
     * handle it. openTaskDetails, logTime, blockTask and openAttachment never use result. Every
     * other branch either answers it immediately or stores it for a later broadcast.
     */
    fun handleBoardAction(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method) {
            "openTaskDetails" -> openTaskDetails(call.arguments.toString())
            "getTaskDetails" -> getTaskDetails(call.arguments.toString(), result)
            "logTime" -> logTime(call.arguments.toString())
            "moveTask" -> moveTask(call.arguments.toString(), result)
            "getWorkflowStructure" -> getWorkflowStructure(call.arguments.toString(), result)
            "blockTask" -> blockTask(call.arguments.toString())
            "deleteTask" -> deleteTask(call.arguments.toString(), result)
            "deleteSubtask" -> deleteSubtask(call.arguments.toString(), result)
            "getBoardSettings" -> getBoardSettings(call.arguments.toString(), result)
            "getBoardTaskTypes" -> getBoardTaskTypes(call.arguments.toString(), result)
            "getAttachmentThumbnail" -> getAttachmentThumbnail(call.arguments.toString(), result)
            "openAttachment" -> openAttachment(call.arguments.toString())
            "addAttachment" -> addAttachment(call.arguments.toString(), result)
            "addNewComment" -> addNewComment(call.arguments.toString(), result)
            "addNewSubtask" -> addNewSubtask(call.arguments.toString(), result)
            "editSubtask" -> editSubtask(call.arguments.toString(), result)
            "saveTaskChanges" -> saveTaskChanges(call.arguments.toString(), result)
            "shouldUseFlutterTaskDetails" -> shouldUseFlutterTaskDetails(result)
            else -> return false
        }
        // True means the method name was recognised, not that the operation finished or succeeded.
        return true
    }

    /**
     * Stores the result first, so a reply can never arrive before the slot is set. Missing or
     * non-numeric boardId or workflowId makes getLong throw a JSONException before the service is
     * called.
     */
    private fun getWorkflowStructure(arguments: String, result: MethodChannel.Result) {
        this.getWorkflowStructureResult = result

        val arg = JSONObject(arguments)
        this.requestedStructureForBoardId = arg.getLong("boardId")
        this.requestedStructureForWorkflowId = arg.getLong("workflowId")
        // Always non-null here, since it was assigned on the line above. The service receives the
        // board id only; the workflow id stays local and is used when the reply is packed.
        this.requestedStructureForBoardId?.let {
            LornebexService.getCurrentBoardStructure(
                this,
                getObjectSpecificRequestCode(158),
                it,
                false
            )
        }
    }

    /**
     * Answers only when a result and both ids are still pending. A broadcast that arrives after
     * the slot was cleared, or one that was never requested, does nothing.
     */
    private fun sendGetWorkflowStructureResultToFlutter(intent: Intent) {
        val boardId = this.requestedStructureForBoardId
        val workflowId = this.requestedStructureForWorkflowId
        if (this.getWorkflowStructureResult != null && boardId != null && workflowId != null) {
            if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                // Passing null as the board name means the board object in the reply carries only
                // its id.
                val serializedWorkflow = getWorkflowStructureInJSON(boardId, workflowId, null)
                this.getWorkflowStructureResult?.success(serializedWorkflow)
            } else {
                this.getWorkflowStructureResult?.error("", getErrorMessage(intent), null)
            }
            // All three are cleared together, so the next getWorkflowStructure call starts from a
            // clean state.
            this.getWorkflowStructureResult = null
            this.requestedStructureForBoardId = null
            this.requestedStructureForWorkflowId = null
        }
    }

    /**
     * Builds {"board":{...},"workflow":{...},"columns":[...],"lanes":[...]} from local provider
     * data. Each section is filled in its own try block, so a failure in one leaves the others
     * intact. A failed section still appears, possibly empty or partly filled.
     */
    fun getWorkflowStructureInJSON(
        boardId: Long,
        workflowId: Long,
        boardName: String?
    ): String {
        val rootJsonObject = JSONObject()

        val boardJsonObject = JSONObject()
        // The name key is left out entirely rather than written as null, so readers must treat it
        // as optional.
        if (boardName != null) {
            boardJsonObject.put("name", boardName)
        }
        boardJsonObject.put("id", boardId)
        rootJsonObject.put("board", boardJsonObject)

        val workflowJsonObject = JSONObject()
        try {
            val cursor =
                BoardControl.getCursorWorkflows(
                    this,
                    boardId,
                    false
                )
            // Rewinds to before the first row so the loop below starts at row 0 whatever position
            // the cursor was handed back in.
            cursor.moveToPosition(-1)
            // Linear scan for the requested workflow id; if no row matches, the workflow entry
            // stays an empty object.
            while (cursor.moveToNext()) {
                if (cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                            KEY_ID
                        )
                    ) == workflowId
                ) {

                    workflowJsonObject.put(
                        "name",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_WORKFLOW_NAME))
                    )
                    workflowJsonObject.put(
                        "id",
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID))
                    )
                    workflowJsonObject.put(
                        "type",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_WORKFLOW_TYPE))
                    )
                    workflowJsonObject.put(
                        "position",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_WORKFLOW_POSITION
                            )
                        )
                    )
                    // Stops at the first matching row, so only one workflow is ever written even
                    // if ids repeat.
                    break
                }
            }
        } catch (e: Exception) {
            // On failure the partly filled workflow object is still added below; the error is only
            // logged and reported to Crashlytics.
            FirebaseCrashlytics.getInstance().log("$kTAG, Getting workflow data failed!")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        rootJsonObject.put("workflow", workflowJsonObject)

        val columnJsonArray = JSONArray()
        // A null cursor leaves the columns array empty rather than failing the whole reply.
        val columnCursor = BoardControl.getCursorColumns(this, boardId, workflowId, true)
        if (columnCursor != null) {
            try {
                while (columnCursor.moveToNext()) {
                    val columnJsonObject = JSONObject()
                    // Every column field, including position and isLastLevel, is read with
                    // getString, so the Dart side receives strings for them.
                    columnJsonObject.put(
                        "name",
                        columnCursor.getString(columnCursor.getColumnIndexOrThrow(KEY_COLUMN_NAME))
                    )
                    columnJsonObject.put(
                        "position",
                        columnCursor.getString(
                            columnCursor.getColumnIndexOrThrow(
                                KEY_COLUMN_POSITION
                            )
                        )
                    )
                    columnJsonObject.put(
                        "columnId",
                        columnCursor.getString(columnCursor.getColumnIndexOrThrow(KEY_COLUMN_LCID))
                    )
                    columnJsonObject.put(
                        "columnIdPath",
                        columnCursor.getString(columnCursor.getColumnIndexOrThrow(KEY_COLUMN_PATH))
                    )
                    columnJsonObject.put(
                        "columnNamePath",
                        columnCursor.getString(
                            columnCursor.getColumnIndexOrThrow(
                                KEY_COLUMN_FULLPATH
                            )
                        )
                    )
                    columnJsonObject.put(
                        "parentId",
                        columnCursor.getString(
                            columnCursor.getColumnIndexOrThrow(
                                KEY_COLUMN_PARENT_LCID
                            )
                        )
                    )
                    columnJsonObject.put(
                        "isLastLevel",
                        columnCursor.getString(
                            columnCursor.getColumnIndexOrThrow(
                                KEY_COLUMN_LASTLEVEL
                            )
                        )
                    )
                    columnJsonObject.put(
                        "section",
                        columnCursor.getString(columnCursor.getColumnIndexOrThrow(KEY_COLUMN_SECTION))
                    )
                    columnJsonArray.put(columnJsonObject)
                }
            } catch (e: Exception) {
                // Columns added before the failing row stay in the array; only the rest are lost.
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting workflow columns failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                // Closed in finally so the cursor is released on both the normal and the failing
                // path.
                columnCursor.close()
            }
        }
        rootJsonObject.put("columns", columnJsonArray)

        val laneJsonArray = JSONArray()
        // Same pattern as columns: a null cursor gives an empty array, and a failure keeps the
        // lanes read so far.
        val laneCursor = BoardControl.getCursorLanes(this, boardId, workflowId)
        if (laneCursor != null) {
            try {
                while (laneCursor.moveToNext()) {
                    val laneJsonObject = JSONObject()
                    laneJsonObject.put(
                        "name",
                        laneCursor.getString(laneCursor.getColumnIndexOrThrow(KEY_LANE_NAME))
                    )
                    laneJsonObject.put(
                        "color",
                        laneCursor.getString(laneCursor.getColumnIndexOrThrow(KEY_LANE_COLOR))
                    )
                    laneJsonObject.put(
                        "laneId",
                        laneCursor.getString(laneCursor.getColumnIndexOrThrow(KEY_LANE_LCID))
                    )
                    laneJsonObject.put(
                        "position",
                        laneCursor.getString(laneCursor.getColumnIndexOrThrow(KEY_LANE_POSITION))
                    )
                    laneJsonArray.put(laneJsonObject)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting workflow lanes failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                laneCursor.close()
            }
        }
        rootJsonObject.put("lanes", laneJsonArray)

        // Returned as a JSON string, which is what the Flutter side receives through the method
        // channel.
        return rootJsonObject.toString()
    }

    /**
     * Consumes and closes the given cursor, so callers must not use it afterwards. Rows are read
     * from the cursor's current position onward. A null cursor yields an empty array.
     */
    fun packTasksInJson(cursor: Cursor?): JSONArray {
        val tasksArray = JSONArray()
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // One failing row ends the loop through the catch below; tasks packed before
                    // it are still returned.
                    tasksArray.put(packTaskInJson(cursor))
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting search filter tasks failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                cursor.close()
            }
        }
        return tasksArray
    }

    /**
     * Reads the cursor's current row only. getColumnIndexOrThrow throws IllegalArgumentException
     * for any missing column, so the cursor must include every column listed here, including the
     * username avatar URL.
     */
    private fun packTaskInJson(cursor: Cursor): JSONObject {
        val task = JSONObject()
        task.put("title", cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_TITLE)))
        task.put(
            "description",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_DESCRIPTION))
        )
        task.put(
            "columnId",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_COLUMN_ID))
        )
        task.put(
            "columnName",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_COLUMN_NAME))
        )
        task.put(
            "laneId",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_LANE_ID))
        )
        task.put(
            "laneName",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_LANE_NAME))
        )
        task.put(
            "taskId",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_ID))
        )
        // boardId, workflowId and childCardsProgress are written as ints; every other field goes
        // out as a string, counts included.
        task.put(
            "boardId",
            cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TASKS_BOARD_ID))
        )
        task.put(
            "workflowId",
            cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TASKS_WORKFLOW_ID))
        )
        task.put(
            "position",
            cursor.getString(
                cursor.getColumnIndexOrThrow(
                    KEY_TASKS_POSITION
                )
            )
        )
        task.put(
            "assignee",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_ASSIGNEE)
            )
        )
        task.put(
            "color",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_COLOR))
        )
        task.put(
            "priority",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_PRIORITY)
            )
        )
        // Sent as a string; getTaskDetailsInJson compares this value with "0" to decide whether to
        // load attachments.
        task.put(
            "attachmentsCount",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_ATTACHMENTS)
            )
        )
        task.put(
            "commentsCount",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_COMMENTS_COUNT)
            )
        )
        task.put(
            "subtasksCount",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_SUBTASKS)
            )
        )
        task.put(
            "subtasksCompleteCount",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_SUBTASKSCOMPLETE)
            )
        )
        task.put(
            "blocked",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_BLOCKED))
        )
        task.put(
            "deadline",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_DEADLINE)
            )
        )
        task.put(
            "workItem",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_WORK_ITEM)
            )
        )
        task.put(
            "avatarUrl",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_USERNAMES_AVATAR_URL)
            )
        )
        task.put(
            "childCardsProgress",
            cursor.getInt(
                cursor.getColumnIndexOrThrow(
                    KEY_TASKS_CHILD_CARDS_PROGRESS
                )
            )
        )
        task.put(
            "childCards",
            cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_TASKS_CHILD_CARDS)
            )
        )
        task.put(
            "tags",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_TAGS))
        )
        task.put(
            "size",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_SIZE))
        )
        task.put(
            "type",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_TYPE))
        )
        task.put(
            "externalLink",
            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TASKS_EXTERNAL_LINK))
        )
        return task
    }

    /**
     * Missing or malformed boardId throws before the result is stored; otherwise the reply comes
     * back through sendGetBoardSettingsResultToFlutter.
     */
    private fun getBoardSettings(arguments: String, result: MethodChannel.Result) {
        val boardId = JSONObject(arguments).getLong("boardId")
        getBoardSettingsResult = result
        LornebexService.getBoardSettings(
            this, getObjectSpecificRequestCode(
                159
            ), boardId, false
        )
    }

    /**
     * Stores the result and asks the service to refresh the board's task types. The types
     * themselves are read later from the provider by getBoardTaskTypesInJson.
     */
    private fun getBoardTaskTypes(arguments: String, result: MethodChannel.Result) {
        val boardId = JSONObject(arguments).getLong("boardId")
        getBoardTaskTypesResult = result
        LornebexService.getBoardTaskTypes(
            this, getObjectSpecificRequestCode(
                150
            ), boardId, false
        )
    }

    /**
     * Reads the locally stored types for one board. colorSync and isEnabled are stored as ints and
     * turned into booleans by checking for a value above zero, so 0 gives false and 1 or 2 give
     * true.
     */
    private fun getBoardTaskTypesInJson(boardId: Long): String {
        val typesArray = JSONArray()
        try {
            val cursor = contentResolver.query(
                CONTENT_NEW_BOARD_TYPES_URI,
                null,
                KEY_TYPES_BOARD_ID + "=?",
                arrayOf(boardId.toString()),
                null
            )
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val type = JSONObject()
                    type.put(
                        "typeId",
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TYPES_TYPE_ID))
                    )
                    type.put("name", cursor.getString(cursor.getColumnIndexOrThrow(KEY_TYPES_NAME)))
                    type.put(
                        "color",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_TYPES_COLOR))
                    )
                    type.put(
                        "colorSync",
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TYPES_COLOR_SYNC)) > 0
                    )
                    type.put(
                        "isEnabled",
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TYPES_IS_ENABLED)) > 0
                    )
                    typesArray.put(type)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Getting board types failed!")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Yields "[]" when the query returns no rows, a null cursor, or fails before the first
        // row.
        return typesArray.toString()
    }

    /**
     * The board id comes from the bundle of extras the service sends back, under the lower-case
     * key "boardid". Bundle.getLong returns 0 for a missing key, so boardId is non-null whenever
     * the bundle exists. For example, a bundle without that key leads to a query for board 0,
     * which gives an empty list.
     */
    protected fun sendGetBoardTypesResultToFlutter(intent: Intent) {
        val functionSuccessful = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)
        val operationDetails = intent.getBundleExtra(LornebexService.EXTRA_EXTRA_SENT)
        var boardId: Long? = null
        if (operationDetails != null)
            boardId = operationDetails.getLong("boardid")
        if (functionSuccessful && boardId != null) {
            val serializedTypes = getBoardTaskTypesInJson(boardId)
            this.getBoardTaskTypesResult?.success(serializedTypes)
        } else {
            this.getBoardTaskTypesResult?.error("", getErrorMessage(intent), null)
        }
        // Cleared on both paths so a stray second broadcast finds nothing to answer.
        this.getBoardTaskTypesResult = null
    }

    /**
     * Builds {"id":...,"users":[...],"tags":[...],"customFields":[...]}. Each list is filled in
     * its own try block, so an empty or failing section does not stop the others from being sent.
     */
    private fun getBoardSettingsInJson(boardId: Long): String {
        val boardJsonObject = JSONObject()
        boardJsonObject.put("id", boardId)

        val boardUsersJsonArray = JSONArray()
        try {
            // Usernames are fetched by appending the board id to the URI, not through a selection
            // clause like the other queries.
            val uri = ContentUris.withAppendedId(
                CONTENT_BOARD_USERNAMES_URI,
                boardId
            )
            val projection = arrayOf(
                KEY_USERNAMES_USERNAME,
                KEY_USERNAMES_AVATAR_URL
            )
            // Sorted by username in ascending order, so the Flutter list arrives alphabetised.
            val sorted_by = KEY_USERNAMES_USERNAME + " ASC"
            val cursor = contentResolver.query(uri, projection, null, null, sorted_by)
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val user = JSONObject()
                    user.put(
                        "username",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_USERNAMES_USERNAME))
                    )
                    user.put(
                        "avatarUrl",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_USERNAMES_AVATAR_URL))
                    )
                    boardUsersJsonArray.put(user)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Getting board users failed!")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        boardJsonObject.put("users", boardUsersJsonArray)

        val boardTagsJsonArray = JSONArray()
        try {
            val cursor = contentResolver.query(
                CONTENT_BOARD_TAGS_URI,
                null,
                KEY_TAGS_BOARD_ID + "=?",
                arrayOf(boardId.toString()),
                null
            )
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val tag = JSONObject()
                    tag.put(
                        "tagId",
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TAGS_TAG_ID))
                    )
                    tag.put(
                        "label",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_TAGS_LABEL))
                    )
                    tag.put(
                        "color",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_TAGS_COLOR))
                    )
                    boardTagsJsonArray.put(tag)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Getting board tags failed!")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        boardJsonObject.put("tags", boardTagsJsonArray)

        var boardCustomFieldsJsonArray = JSONArray()
        try {
            val cursor = contentResolver.query(
                CONTENT_BOARD_CUSTOM_FIELDS_URI,
                null,
                KEY_CUSTOM_FIELDS_BOARD_PARENT_ID + "=?",
                arrayOf(boardId.toString()),
                null
            )
            // The cursor overload closes the cursor itself; on failure the array stays empty.
            boardCustomFieldsJsonArray = getCustomFieldsInJson(cursor)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Getting board custom fields failed!")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        boardJsonObject.put("customFields", boardCustomFieldsJsonArray)

        return boardJsonObject.toString()
    }

    /**
     * Same reply flow as sendGetBoardTypesResultToFlutter: the board id is read from the returned
     * extras under "boardid", and the slot is always cleared.
     */
    protected fun sendGetBoardSettingsResultToFlutter(intent: Intent) {
        val functionSuccessful = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)
        val operationDetails = intent.getBundleExtra(LornebexService.EXTRA_EXTRA_SENT)
        var boardId: Long? = null
        if (operationDetails != null)
            boardId = operationDetails.getLong("boardid")
        if (functionSuccessful && boardId != null) {
            val serializedBoardSettings = getBoardSettingsInJson(boardId)
            this.getBoardSettingsResult?.success(serializedBoardSettings)
        } else {
            this.getBoardSettingsResult?.error("", getErrorMessage(intent), null)
        }
        this.getBoardSettingsResult = null
    }

    /**
     * Answered at once from stored preferences, with no service round trip and no stored result.
     */
    private fun shouldUseFlutterTaskDetails(result: MethodChannel.Result) {
        val shouldUseFlutterTaskDetails =
            LornebexPreferences.getFlutterTaskDetailsIsEnabled(this)
        result.success(shouldUseFlutterTaskDetails)
    }

    /**
     * Both ids are mandatory; a missing one throws before any state is changed.
     */
    private fun getTaskDetails(arguments: String, result: MethodChannel.Result) {
        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        getTaskDetails(taskId, boardId, result)
    }

    /**
     * The result and task id are stored before the service call, so the reply broadcast can be
     * matched against them.
     */
    private fun getTaskDetails(taskId: Long, boardId: Long, result: MethodChannel.Result) {
        FirebaseCrashlytics.getInstance().log("$kTAG, Getting task details for taskId $taskId")

        getTaskDetailsResult = result
        getTaskDetailsTaskId = taskId
        LornebexService.getTaskDetails(
            this,
            getObjectSpecificRequestCode(154),
            boardId,
            taskId
        )
    }

    /**
     * Builds one task object with nested subtasks, comments, customFields and, when present,
     * attachments. If several rows match, the last one wins. If none match, the object holds only
     * the nested arrays. Subtasks, comments and custom fields are still queried when the task row
     * is absent.
     */
    fun getTaskDetailsInJson(taskId: Long): JSONObject {
        val cursor = contentResolver.query(
            CONTENT_BOARD_TASKS_URI,
            null,
            KEY_TASKS_ID + "=?",
            arrayOf(taskId.toString()),
            null
        )
        var task = JSONObject()
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    task = packTaskInJson(cursor)
                }
            } catch (e: Exception) {
                // The log names another activity, so these entries do not carry kTAG like the
                // rest.
                FirebaseCrashlytics.getInstance()
                    .log("TaskDetailsActivity, Getting task from ID failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                cursor.close()
            }
        }

        val subtasks = getSubtasksInJson(taskId)
        task.put("subtasks", subtasks)

        val comments = getCommentsInJson(taskId)
        task.put("comments", comments)

        val customFields = getCustomFieldsInJson(taskId)
        task.put("customFields", customFields)

        // JSONObject.put with a null value removes the key. A task whose attachment count column
        // is null therefore reads as "0" here, and its attachments are skipped.
        val attachmentsCount = task.optString("attachmentsCount", "0")
        if (attachmentsCount != "0") {
            val attachments = getAttachmentsInJson(taskId)
            task.put("attachments", attachments)
        }
        return task
    }

    /**
     * Only visible subtasks are returned, matched by passing "1" for the visibility column. Each
     * entry carries id, title, assignee and complete; complete is sent as a string.
     */
    private fun getSubtasksInJson(taskId: Long): JSONArray {
        val cursor = contentResolver.query(
            CONTENT_BOARD_SUBTASKS_URI,
            arrayOf(
                KEY_ID,
                KEY_SUBTASKS_ASSIGNEE,
                KEY_SUBTASKS_COMPLETE,
                KEY_SUBTASKS_COMPLETIONDATE,
                KEY_SUBTASKS_TITLE
            ),
            KEY_SUBTASKS_TASK_PARENT_ID + "=? AND " + KEY_SUBTASKS_ISVISIBLE + "=?",
            arrayOf(taskId.toString(), "1"),
            null
        )
        val subtasks = JSONArray()
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    val subtask = JSONObject()
                    subtask.put(
                        "id",
                        cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID))
                    )
                    subtask.put(
                        "title",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_SUBTASKS_TITLE
                            )
                        )
                    )
                    subtask.put(
                        "assignee",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_SUBTASKS_ASSIGNEE
                            )
                        )
                    )
                    subtask.put(
                        "complete",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_SUBTASKS_COMPLETE
                            )
                        )
                    )
                    subtasks.put(subtask)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting task subtasks failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                cursor.close()
            }
        }
        return subtasks
    }

    /**
     * Comments come back ordered by row id, ascending.
     */
    private fun getCommentsInJson(taskId: Long): JSONArray {
        val cursor = contentResolver.query(
            CONTENT_BOARD_COMMENTS_URI,
            null,
            KEY_HISTORY_TASK_PARENT_ID + "=?",
            arrayOf(taskId.toString()),
            KEY_ID + " ASC"
        )
        val comments = JSONArray()
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    val comment = JSONObject()
                    comment.put(
                        "id",
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID))
                    )
                    comment.put(
                        "author",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_COMMENTS_AUTHOR
                            )
                        )
                    )
                    comment.put(
                        "date",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMMENTS_DATE))
                    )
                    comment.put(
                        "text",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMMENTS_TEXT))
                    )
                    comments.put(comment)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting task comments failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                cursor.close()
            }
        }
        return comments
    }

    /**
     * Task custom fields are ordered by their position column, then packed by the shared cursor
     * overload.
     */
    private fun getCustomFieldsInJson(taskId: Long): JSONArray {
        val cursor = contentResolver.query(
            CONTENT_TASK_CUSTOM_FIELDS_URI,
            null,
            KEY_CUSTOM_FIELDS_TASK_PARENT_ID + "= ? ",
            arrayOf(taskId.toString()),
            KEY_CUSTOM_FIELDS_POSITION
        )
        return getCustomFieldsInJson(cursor)
    }

    /**
     * Shared by board and task custom fields. It closes the cursor it is given, returns an empty
     * array for null, and keeps fields packed before any failure. immutable and mandatory are sent
     * as ints, not booleans.
     */
    private fun getCustomFieldsInJson(cursor: Cursor?): JSONArray {
        val customFields = JSONArray()
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    val customField = JSONObject()
                    customField.put("id", cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)))
                    customField.put(
                        "name",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CUSTOM_FIELDS_NAME))
                    )
                    customField.put(
                        "type",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CUSTOM_FIELDS_TYPE))
                    )
                    customField.put(
                        "immutable",
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CUSTOM_FIELDS_IMMUTABLE))
                    )
                    customField.put(
                        "mandatory",
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CUSTOM_FIELDS_MANDATORY))
                    )
                    customField.put(
                        "possibleValues",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_CUSTOM_FIELDS_POSSIBLE_VALUES
                            )
                        )
                    )
                    customField.put(
                        "value",
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CUSTOM_FIELDS_VALUE))
                    )
                    customFields.put(customField)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting custom fields failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                cursor.close()
            }
        }
        return customFields
    }

    /**
     * Only called when the task reports a non-zero attachment count. Each entry carries
     * clientName, uniqueName and fileType; these are the names later used for thumbnail requests.
     */
    private fun getAttachmentsInJson(taskId: Long): JSONArray {
        val cursor = contentResolver.query(
            CONTENT_ATTACHMENTS_URI,
            arrayOf(
                KEY_ID,
                KEY_ATTACHMENTS_CLIENT_NAME,
                KEY_ATTACHMENTS_UNIQUE_NAME,
                KEY_ATTACHMENTS_FILE_TYPE
            ),
            KEY_ATTACHMENTS_TASK_PARENT_ID + "= ? ",
            arrayOf(taskId.toString()),
            null
        )
        val attachments = JSONArray()
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    val attachment = JSONObject()
                    attachment.put(
                        "clientName",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_ATTACHMENTS_CLIENT_NAME
                            )
                        )
                    )
                    attachment.put(
                        "uniqueName",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_ATTACHMENTS_UNIQUE_NAME
                            )
                        )
                    )
                    attachment.put(
                        "fileType",
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                KEY_ATTACHMENTS_FILE_TYPE
                            )
                        )
                    )
                    attachments.put(attachment)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting task attachments failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                cursor.close()
            }
        }
        return attachments
    }

    /**
     * Matches the returned "taskid" against the pending task id. A broadcast without a bundle, or
     * for another task, is ignored and leaves the pending request in place.
     */
    fun sendGetTaskDetailsResultToFlutter(intent: Intent) {
        val operationDetails = intent.getBundleExtra(LornebexService.EXTRA_EXTRA_SENT)
        if (operationDetails != null) {
            val taskId = operationDetails.getLong("taskid")
            val originalTaskId = getTaskDetailsTaskId
            if (originalTaskId == null || taskId != originalTaskId)
                return // Not needed

            if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                // The success path leaves the main thread so it can wait for the service without
                // blocking the UI.
                CoroutineScope(Dispatchers.IO).launch {
                    // Wait until the inline images of the task are fetched
                    while (!LornebexService.gettingInlineImagesIsFinished())
                        // Polls every 100 milliseconds and keeps going until the service reports
                        // that inline image fetching has finished.
                        delay(100)
                    // Switches back to the main thread, where the method channel result is
                    // answered. The provider queries in getTaskDetailsInJson also run there.
                    withContext(Dispatchers.Main) {
                        getTaskDetailsResult?.success(getTaskDetailsInJson(taskId).toString())
                        getTaskDetailsResult = null
                        getTaskDetailsTaskId = null
                        // The hook runs only after the reply has been sent and the pending state
                        // cleared.
                        onGetTaskDetailsResultSent(taskId)
                    }
                }
            } else {
                // The failure path answers at once, without waiting for inline images.
                this.getTaskDetailsResult?.error("", getErrorMessage(intent), null)
                this.getTaskDetailsResult = null
                this.getTaskDetailsTaskId = null
            }
        }
    }

    /**
     * Empty in the base class; a subclass can override it to act after task details reach Flutter.
     */
    open protected fun onGetTaskDetailsResultSent(taskId: Long) {} // override for child classes

    /**
     * Everything in the arguments other than the two ids is treated as a changed field. For
     * example, {"taskId":5,"boardId":2,"title":"X","priority":1} sends a bundle with title "X" and
     * priority 1 for task 5 on board 2.
     */
    private fun saveTaskChanges(arguments: String, result: MethodChannel.Result) {
        saveTaskChangesResult = result

        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        // Ids are removed before the bundle is built, so they are not sent as field changes.
        json.remove("taskId")
        val boardId = json.getLong("boardId")
        json.remove("boardId")

        // Create a Bundle of changed information
        val map = Bundle()
        // Each value is cast to Serializable. Strings, numbers and booleans pass; nested objects,
        // arrays or JSON null would throw ClassCastException here.
        for (key in json.keys())
            map.putSerializable(key, json[key] as Serializable)

        LornebexService.editTask(
            this,
            getObjectSpecificRequestCode(160),
            boardId,
            taskId,
            map,
            null
        )
    }

    /**
     * Success carries no payload; Flutter receives null.
     */
    fun sendSaveTaskChangesResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false))
            this.saveTaskChangesResult?.success(null)
        else
            this.saveTaskChangesResult?.error("", getErrorMessage(intent), null)
        this.saveTaskChangesResult = null
    }

    /**
     * The service takes taskId before boardId here, whereas deleteTask and editTask take boardId
     * first.
     */
    private fun addNewComment(arguments: String, result: MethodChannel.Result) {
        addNewCommentResult = result

        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        val text = json.getString("text")
        LornebexService.addComment(
            this, getObjectSpecificRequestCode(
                161
            ), taskId, boardId, text
        )
    }

    /**
     * The reply is built from the broadcast's extras. A missing id becomes 0 and missing strings
     * become null. The map reaches Dart as a map with id, text, author and date.
     */
    fun sendAddNewCommentResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
            val id = intent.getLongExtra("id", 0)
            val text = intent.getStringExtra("text")
            val author = intent.getStringExtra("author")
            val date = intent.getStringExtra("date")
            val resultArguments = HashMap<String, Any?>()
            resultArguments["id"] = id
            resultArguments["text"] = text
            resultArguments["author"] = author
            resultArguments["date"] = date
            this.addNewCommentResult?.success(resultArguments)
            this.addNewCommentResult = null
        } else {
            this.addNewCommentResult?.error("", getErrorMessage(intent), null)
            this.addNewCommentResult = null
        }
    }

    /**
     * optString returns "" for a missing assignee, so an absent or empty assignee is left out of
     * the bundle rather than sent as an empty string.
     */
    private fun addNewSubtask(arguments: String, result: MethodChannel.Result) {
        addNewSubtaskResult = result

        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val title = json.getString("title")
        val assignee = json.optString("assignee")
        val bundle = Bundle()
        bundle.putLong("taskId", taskId)
        bundle.putString("title", title)
        if (assignee != "")
            bundle.putString("assignee", assignee)
        LornebexService.addSubTask(
            this,
            getObjectSpecificRequestCode(162),
            taskId,
            bundle
        )
    }

    /**
     * The new subtask id is read from the "EXTRA_KEY_SUBTASK_ID" extra and defaults to 0 when
     * absent. Title and assignee come from the broadcast, not from the request.
     */
    fun sendAddNewSubtaskResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
            val id = intent.getLongExtra("EXTRA_KEY_SUBTASK_ID", 0)
            val title = intent.getStringExtra("title")
            val assignee = intent.getStringExtra("assignee")
            val resultArguments = HashMap<String, Any?>()
            resultArguments["id"] = id
            resultArguments["title"] = title
            resultArguments["assignee"] = assignee
            this.addNewSubtaskResult?.success(resultArguments)
            this.addNewSubtaskResult = null
        } else {
            this.addNewSubtaskResult?.error("", getErrorMessage(intent), null)
            this.addNewSubtaskResult = null
        }
    }

    /**
     * Same conversion as saveTaskChanges: the ids are stripped, and the remaining keys must hold
     * Serializable scalar values.
     */
    private fun editSubtask(arguments: String, result: MethodChannel.Result) {
        editSubtaskResult = result

        val json = JSONObject(arguments)
        val subtaskId = json.getLong("subtaskId")
        json.remove("subtaskId")
        val boardId = json.getLong("boardId")
        json.remove("boardId")

        // Create a Bundle of changed information
        val map = Bundle()
        for (key in json.keys())
            map.putSerializable(key, json[key] as Serializable)

        LornebexService.editSubTask(
            this,
            getObjectSpecificRequestCode(152),
            boardId,
            subtaskId,
            map
        )
    }

    /**
     * Success carries no payload, and the slot is cleared on both paths.
     */
    fun sendEditSubtaskResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false))
            this.editSubtaskResult?.success(null)
        else
            this.editSubtaskResult?.error("", getErrorMessage(intent), null)
        this.editSubtaskResult = null
    }

    /**
     * Opens the native task details screen in edit mode on the details tab. Flutter gets no reply
     * for this call.
     */
    private fun openTaskDetails(arguments: String) {
        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        val intent = Intent(
            this,
            TaskDetailsActivity::class.java
        )
        intent.putExtra("EXTRA_KEY_TASK_ID", taskId)
        intent.putExtra("EXTRA_KEY_BOARD_ID", boardId)
        intent.putExtra(TaskDetailsActivity.EXTRA_KEY_OPERATION, TaskDetailsActivity.OPERATION_EDIT)
        intent.putExtra(TaskDetailsActivity.EXTRA_KEY_TAB, TaskDetailsActivity.TAB_DETAILS)
        startActivityForResult(intent, 1)
    }

    /**
     * Starts the native time logging screen for the task; nothing is answered to Flutter.
     */
    private fun logTime(arguments: String) {
        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        startActivityForResult(
            LogTimeActivity.newIntent(this, taskId, boardId),
            0
        )
    }

    /**
     * Resolves columnId and laneId strings to Column and Lane objects from local data before
     * calling the service. position defaults to -1 when absent, and the reason is read from the
     * lower-case "exceedingreason" key.
     */
    private fun moveTask(arguments: String, result: MethodChannel.Result) {
        moveTaskResult = result

        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        val workflowId = json.getLong("workflowId")
        val columnId = json.getString("columnId")
        val laneId = json.getString("laneId")
        val position = if (json.has("position")) json.getInt("position") else -1
        val exceedingReason =
            if (json.has("exceedingreason")) json.getString("exceedingreason") else null

        // Get Column
        var column: Column? = null
        // Linear scan for the first column whose id string matches. If none matches or the query
        // fails, column stays null and is still passed to the service.
        var columnCursor = BoardControl.getCursorColumns(this, boardId, workflowId, true)
        if (columnCursor != null) {
            try {
                while (columnCursor.moveToNext()) {
                    if (columnId == columnCursor.getString(columnCursor.getColumnIndexOrThrow(KEY_COLUMN_LCID))) {
                        // The Column is built from the current cursor row, so it must happen
                        // before the cursor moves on or is closed.
                        column = Column(columnCursor)
                        break
                    }
                }
            } catch (e: java.lang.Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting column for move failed")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                columnCursor.close()
            }
        }

        // Get Lane
        var lane: Lane? = null
        // Lanes are resolved the same way; an unknown laneId leaves lane null.
        var lanes = BoardControl.getCursorLanes(this, boardId, workflowId)
        if (lanes != null) {
            try {
                while (lanes.moveToNext()) {
                    if (laneId == lanes.getString(lanes.getColumnIndexOrThrow(KEY_LANE_LCID))) {
                        lane = Lane(lanes)
                        break
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("$kTAG, Getting workflow lanes failed!")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                lanes.close()
            }
        }

        // The service receives the resolved objects rather than the raw ids, and either may be
        // null.
        LornebexService.moveTask(
            this,
            getObjectSpecificRequestCode(155),
            boardId,
            taskId,
            column,
            lane,
            position,
            exceedingReason
        )
    }

    /**
     * Success carries no payload; the slot is cleared either way.
     */
    fun sendMoveTaskResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
            this.moveTaskResult?.success(null)
        } else {
            this.moveTaskResult?.error("", getErrorMessage(intent), null)
        }
        this.moveTaskResult = null
    }

    /**
     * Opens the native block screen; no result is answered to Flutter from here.
     */
    private fun blockTask(arguments: String) {
        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        val intent = Intent(
            this,
            BlockTaskActivity::class.java
        )
        intent.putExtra("EXTRA_KEY_TASK_ID", taskId)
        intent.putExtra("EXTRA_KEY_BOARD_ID", boardId)
        startActivityForResult(intent, 2)
    }

    /**
     * The reply comes back through sendDeleteTaskResultToFlutter, which answers with null on
     * success.
     */
    private fun deleteTask(arguments: String, result: MethodChannel.Result) {
        deleteTaskResult = result

        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        LornebexService.deleteTask(
            this,
            getObjectSpecificRequestCode(156),
            boardId,
            taskId
        )
    }

    fun sendDeleteTaskResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false))
            this.deleteTaskResult?.success(null)
        else
            this.deleteTaskResult?.error("", getErrorMessage(intent), null)
        this.deleteTaskResult = null
    }

    /**
     * Calls the same service method as deleteTask, with the subtask id in the task id position.
     * Its separate function code routes the reply to sendDeleteSubtaskResultToFlutter instead of
     * the task deletion handler.
     */
    private fun deleteSubtask(arguments: String, result: MethodChannel.Result) {
        deleteSubtaskResult = result

        val json = JSONObject(arguments)
        val subtaskId = json.getLong("subtaskId")
        val boardId = json.getLong("boardId")
        LornebexService.deleteTask(
            this,
            getObjectSpecificRequestCode(167),
            boardId,
            subtaskId
        )
    }

    fun sendDeleteSubtaskResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false))
            this.deleteSubtaskResult?.success(null)
        else
            this.deleteSubtaskResult?.error("", getErrorMessage(intent), null)
        this.deleteSubtaskResult = null
    }

    /**
     * taskId arrives as a string and is converted with toLong, which throws NumberFormatException
     * for non-numeric text. The result is stored under the unique name that the reply is matched
     * on.
     */
    private fun getAttachmentThumbnail(arguments: String, result: MethodChannel.Result) {
        val json = JSONObject(arguments)
        val taskId = json.getString("taskId")
        val uniqueName = json.getString("uniqueName")

        val attachment = Attachment().apply {
            this.setTaskID(taskId.toLong())
            this.setUniqueName(uniqueName)
        }
        getAttachmentThumbnailResults[uniqueName] = result
        LornebexService.getAttachment(
            this, getObjectSpecificRequestCode(
                168
            ), attachment, true
        )
    }

    /**
     * The reply bundle stores the unique name under a lower-cased key, "uniquename". If the bundle
     * or the name is missing, the lookup gives null, nothing is answered, and the remove does
     * nothing.
     */
    fun sendGetAttachmentThumbnail(intent: Intent) {
        val operationDetails = intent.getBundleExtra(LornebexService.EXTRA_EXTRA_SENT)
        val uniqueNameKey = "uniqueName".lowercase(Locale.ROOT)
        val uniqueName =
            operationDetails?.getString(uniqueNameKey)
        val attachmentResult = getAttachmentThumbnailResults[uniqueName]
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
            // The thumbnail bytes are passed through as they are; a missing extra sends null as
            // the success value.
            val serializedAttachmentData = intent.getByteArrayExtra("attachment")
            attachmentResult?.success(serializedAttachmentData)
        } else
            attachmentResult?.error("", getErrorMessage(intent), null)
        getAttachmentThumbnailResults.remove(uniqueName)
    }

    /**
     * The whole body sits in a try, so malformed arguments or a failed launch are only logged;
     * Flutter gets no reply either way.
     */
    private fun openAttachment(arguments: String) {
        try {
            val json = JSONObject(arguments)
            val taskId = json.getLong("taskId")
            val attachmentIndex = json.getInt("attachmentIndex")
            val intent = Intent(
                this,
                AttachmentsActivity::class.java
            )
            intent.putExtra("EXTRA_KEY_TASK_ID", taskId)
            intent.putExtra(AttachmentsActivity.EXTRA_KEY_POSITION, attachmentIndex)
            startActivity(intent)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Opening attachment failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * The service reads the file from filePath; the reply comes back through
     * sendAddAttachmentResultToFlutter.
     */
    private fun addAttachment(arguments: String, result: MethodChannel.Result) {
        addAttachmentResult = result

        val json = JSONObject(arguments)
        val taskId = json.getLong("taskId")
        val boardId = json.getLong("boardId")
        val filePath = json.getString("filePath")
        LornebexService.addAttachment(
            this,
            getObjectSpecificRequestCode(169),
            taskId,
            boardId,
            filePath
        )
    }

    /**
     * The success map mirrors the attachment entries built by getAttachmentsInJson, so Flutter can
     * add the new one to its list.
     */
    fun sendAddAttachmentResultToFlutter(intent: Intent) {
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
            val clientName = intent.getStringExtra("clientName")
            val uniqueName = intent.getStringExtra("uniqueName")
            val fileType = intent.getStringExtra("fileType")
            val resultArguments = HashMap<String, Any?>()
            resultArguments["clientName"] = clientName
            resultArguments["uniqueName"] = uniqueName
            resultArguments["fileType"] = fileType
            this.addAttachmentResult?.success(resultArguments)
            this.addAttachmentResult = null
        } else {
            this.addAttachmentResult?.error("", getErrorMessage(intent), null)
            this.addAttachmentResult = null
        }
    }

    /**
     * Pushes an unsolicited call to Dart on the search data channel, building a new MethodChannel
     * each time. If no engine is attached, the !! throws a NullPointerException, which the catch
     * logs.
     */
    fun sendBlockTaskResultToFlutter() {
        try {
            val messenger: BinaryMessenger = flutterEngine!!.dartExecutor
            val channel = MethodChannel(
                messenger,
                FlutterSearchFiltersActivity.CHANNEL_SEARCH_DATA
            )
            channel.invokeMethod("blockTaskResult", null)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Sending block task result to Flutter failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Same mechanism as sendBlockTaskResultToFlutter, but it sends "editTaskResult".
     */
    fun sendEditTaskResultToFlutter() {
        try {
            val messenger: BinaryMessenger = flutterEngine!!.dartExecutor
            val channel = MethodChannel(
                messenger,
                FlutterSearchFiltersActivity.CHANNEL_SEARCH_DATA
            )
            channel.invokeMethod("editTaskResult", null)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Sending edit task result to Flutter failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Picks the message in this order: the server's own text, then a string resource named by id
     * in the broadcast, then a generic unknown-error string.
     */
    protected fun getErrorMessage(intent: Intent): String {
        var errorMessage = getString(R.string.exception_error_unknown_error)
        val serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE)
        if (serverMessage != null) {
            errorMessage = serverMessage
        } else if (intent.hasExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID)) {
            // The default of 0 is never used, because this branch runs only when the extra is
            // present.
            errorMessage =
                getString(intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0))
        }
        return errorMessage
    }

    // The upper bits identify this object, the lowest 8 bits the requested function
    fun getObjectSpecificRequestCode(requestCode: Int): Int {
        // Shifts the hash left 8 bits and adds the function number. For example, hash 0x12345
        // gives 0x1234500, and adding 158 (0x9E) gives 0x123459E. The function number must be 0 to
        // 255, or it would carry into the object bits.
        return (this.hashCode() shl 8) + requestCode
    }

    /**
     * Clears the low 8 bits of the incoming code and compares them with this object's shifted
     * hash. For example, 0x123459E becomes 0x1234500, which matches hash 0x12345.
     */
    fun requestCodeIsFromThisObject(requestCode: Int): Boolean {
        val hashBits = requestCode shr 8 shl 8
        val objectBits = this.hashCode() shl 8
        return hashBits == objectBits
    }

    /**
     * Keeps only the low 8 bits. For example, 0x123459E and 0xff gives 0x9E, which is 158.
     */
    fun getFunctionRequestCode(objectSpecificRequestCode: Int): Int {
        return objectSpecificRequestCode and 0x000000ff
    }

    /**
     * Empty in the base class. configureFlutterEngine calls it after plugin registration so
     * subclasses can attach their own channel handlers.
     */
    public open fun registerFlutterCallbacks(messenger: BinaryMessenger) { // override for child classes

    }
    /**
     * Inner so it can reach the activity's pending results and send methods. Broadcasts tagged
     * with another object's code are dropped before dispatch.
     */
    open inner class FlutterBoardActionsNetworkReceiver : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            if (intent == null) return
            val requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0)
            if (!requestCodeIsFromThisObject(requestCode)) return
            // Each number matches a function code passed to getObjectSpecificRequestCode by a
            // request method above. Any code not listed here is ignored without answering
            // anything.
            when (getFunctionRequestCode(requestCode)) {
                158 -> {
                    sendGetWorkflowStructureResultToFlutter(intent)
                }
                159 -> {
                    sendGetBoardSettingsResultToFlutter(intent)
                }
                149 -> {
                    sendGetBoardTypesResultToFlutter(intent)
                }
                155 -> {
                    sendMoveTaskResultToFlutter(intent)
                }
                156 -> {
                    sendDeleteTaskResultToFlutter(intent)
                }
                167 -> {
                    sendDeleteSubtaskResultToFlutter(intent)
                }
                168 -> {
                    sendGetAttachmentThumbnail(intent)
                }
                169 -> {
                    sendAddAttachmentResultToFlutter(intent)
                }
                161 -> {
                    sendAddNewCommentResultToFlutter(intent)
                }
                162 -> {
                    sendAddNewSubtaskResultToFlutter(intent)
                }
                152 -> {
                    sendEditSubtaskResultToFlutter(intent)
                }
                160 -> {
                    sendSaveTaskChangesResultToFlutter(intent)
                }
                154 -> {
                    sendGetTaskDetailsResultToFlutter(intent)
                }
            }
        }
    }
}
