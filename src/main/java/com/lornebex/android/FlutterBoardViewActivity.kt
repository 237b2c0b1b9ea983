/*
 * Hosts the Flutter board screen and feeds it one board workflow's structure and tasks from native
 * storage and the background service. The activity opens either for a board (startActivity) or for
 * a single task (getOpenTaskIntent), and handleIntentAction routes both from onCreate and
 * onNewIntent. Flutter calls in over two method channels, and native code answers by pushing JSON
 * strings on the data channel, holding them in pendingStructure and pendingTasks while
 * flutterModuleIsLoaded is false. Service requests carry codes from getObjectSpecificRequestCode,
 * and the receiver from createNetworkReceiver picks out this object's replies, re-reads local data
 * and pushes it. cursorWorkflows holds the board's workflow rows positioned on the current
 * workflow, so the chooser and type lookups rely on setupWorkflowsCursor having run.
 */
package com.lornebex.android

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lornebex.android.Data.LornebexContentProvider
import com.lornebex.android.Data.LornebexPreferences
import com.lornebex.android.Data.LornebexService
import com.lornebex.android.Model.Board
import com.lornebex.android.Model.Workflow
import com.lornebex.android.Utilities.General

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

class FlutterBoardViewActivity : FlutterBoardActionsBaseActivity() {
    companion object {
        const val CHANNEL_NAVIGATION = "com.lornebex.android.flutter/navigation"
        const val kActionOpenBoard = "kActionOpenBoard" // extras: boardKey, workflowIdKey, focusedTasksKey (optional)
        const val kActionOpenTask = "kActionOpenTask" // extras: taskIdKey, boardIdKey, notificationActionKey (optional), commentIdKey (optional), subtaskIdKey (optional)
        const val boardKey = "boardKey"
        const val workflowIdKey = "workflowIdKey"
        const val focusedTasksKey = "focusedTasksKey"
        const val taskIdKey = "taskIdKey"
        const val boardIdKey = "boardIdKey"
        const val commentIdKey = "commentIdKey"
        const val subtaskIdKey = "subtaskIdKey"
        const val notificationActionKey = "notificationActionKey"
        const val workflowTypeKey = "workflowTypeKey"

        /**
         * Sends the board as a serializable extra and the focused ids as a primitive long array,
         * because setupWorkflowFromIntent reads them back with getSerializableExtra and
         * getLongArrayExtra. A null list leaves the extra out, so getLongArrayExtra yields null
         * and no task is focused.
         */
        @JvmStatic
        fun startActivity(context: Context, board: Board, workflow: Workflow, focusedTasks: ArrayList<Long>? = null) {
            val intent = Intent(context, FlutterBoardViewActivity::class.java)
            intent.action = kActionOpenBoard
            intent.putExtra(boardKey, board)
            intent.putExtra(workflowIdKey, workflow.id)
            intent.putExtra(workflowTypeKey, workflow.workflowType.ordinal)
            focusedTasks?.let {
                val focusedArray = LongArray(focusedTasks.size)
                for (i in focusedTasks.indices) {
                    focusedArray[i] = focusedTasks[i]
                }
                intent.putExtra(focusedTasksKey, focusedArray)
            }
            context.startActivity(intent)
        }

        /**
         * Builds, without starting, an intent for the task route. Each optional value is added
         * only when non-null, and openTaskFromIntent tests each with hasExtra, so a missing one is
         * left out of the Flutter arguments rather than sent as 0.
         */
        @JvmStatic
        fun getOpenTaskIntent(context: Context, taskId: Long, boardId: Long, notificationAction: String?, subtaskId: Long?, commentId: Long?): Intent {
            val intent = Intent(context, FlutterBoardViewActivity::class.java)
            intent.action = kActionOpenTask
            intent.putExtra(taskIdKey, taskId)
            intent.putExtra(boardIdKey, boardId)
            subtaskId?.let {
                intent.putExtra(subtaskIdKey, subtaskId)
            }
            commentId?.let {
                intent.putExtra(commentIdKey, commentId)
            }
            notificationAction?.let {
                intent.putExtra(notificationActionKey, notificationAction)
            }
            return intent
        }
    }

    /**
     * Null until a board is known; openTaskFromIntent clears it, and structure sends, task
     * refreshes and the new-task screen are all skipped while it is null.
     */
    var board: Board? = null
    /**
     * Matched against the KEY_ID column of cursorWorkflows; 0 when the intent has no workflow
     * extra.
     */
    var currentWorkflowId: Long = 0
    private lateinit var cursorWorkflows: Cursor
    private var focusedTasks: LongArray? = null
    private var currentWorkflowType = General.WorkflowType.Card
    private var flutterModuleIsLoaded = true
    private var networkReceiver: BroadcastReceiver? = null
    /**
     * Only the latest unsent payload is kept: a second send before Flutter reports it is loaded
     * overwrites the first.
     */
    private var pendingStructure: String? = null
    private var pendingTasks: String? = null
    /**
     * Set at construction, so an onResume before any onPause measures from creation time.
     */
    private var onPauseTime = Date()
    /**
     * Reply handle for the latest Flutter addNewTask call, answered later from the service's 153
     * reply in sendAddNewTaskResultToFlutter.
     */
    private var addNewTaskResult: MethodChannel.Result? = null

    /**
     * setIntent is needed because setupWorkflowFromTaskDetails later reads the task id from
     * intent, which must be this newest one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntentAction(intent)
    }

    override fun registerFlutterCallbacks(messenger: BinaryMessenger) {
        MethodChannel(messenger, FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA).setMethodCallHandler { methodCall, result ->
            if (methodCall.method == "flutterModuleLoaded") {
                flutterModuleIsLoaded = true
                // Queued structure is flushed before queued tasks, so Flutter receives them in the
                // same order as a direct send.
                pendingStructure?.let {
                    sendStructureToFlutter(it)
                    pendingStructure = null
                }
                pendingTasks?.let {
                    sendTasksToFlutter(it)
                    pendingTasks = null
                }
            } else {
                result.notImplemented()
            }
        }
        MethodChannel(messenger, FlutterBoardActionsBaseActivity.CHANNEL_BOARD_ACTIONS).setMethodCallHandler { methodCall, result ->
            try {
                // Every call reaches the base handler first; the when below still runs, and
                // notImplemented is sent only when neither side recognises the method.
                val handledByBase = handleBoardAction(methodCall, result)
                when (methodCall.method) {
                    "addNewTask" ->
                        addNewTask(methodCall.arguments.toString(), result)
                    "showAddNewTaskNativeScreen" ->
                        showNewTaskNativeScreen()
                    "refresh" ->
                        refreshBoard()
                    "chooseWorkflow" ->
                        showWorkflowChooser()
                    "backButton" ->
                        finish()
                    else ->
                        if (!handledByBase) {
                            result.notImplemented()
                        }
                }
            } catch (e: Exception) {
                // Any exception, including a malformed addNewTask payload, is logged and answered
                // with result.error, so the Flutter call still gets a reply.
                FirebaseCrashlytics.getInstance().log(kTAG + ", Failed to handle call: " + methodCall)
                FirebaseCrashlytics.getInstance().recordException(e)
                result.error("", e.localizedMessage, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Flutter is put on the board screen first; for a task intent, openTaskFromIntent then
            // asks for the task-details screen.
            MethodChannel(flutterEngine!!.dartExecutor, CHANNEL_NAVIGATION).invokeMethod("showBoardScreen", null)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Sending showBoardScreen command to Flutter failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // The receiver is registered before handleIntentAction issues service requests, so replies
        // to those requests can reach it.
        networkReceiver = createNetworkReceiver()
        networkReceiver?.let {
            LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver!!, IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION))
        }
        sendUserData()
        val startingIntent = intent
        handleIntentAction(startingIntent)
    }

    private fun handleIntentAction(intent: Intent) {
        when (intent.action) {
            kActionOpenBoard -> setupWorkflowFromIntent(intent)
            kActionOpenTask -> openTaskFromIntent(intent)
        }
    }

    private fun setupWorkflowFromIntent(intent: Intent) {
        // The cast throws if the board extra is missing, since a null cannot be cast to the
        // non-null Board type.
        board = intent.getSerializableExtra(boardKey) as Board
        currentWorkflowId = intent.getLongExtra(workflowIdKey, 0)
        setupWorkflowsCursor()
        focusedTasks = intent.getLongArrayExtra(focusedTasksKey)
        title = board?.name
        showCurrentWorkflow()
    }

    private fun setupWorkflowFromTaskDetails(taskDetails: JSONObject) {
        val taskId = taskDetails.getString("taskId")
        // Both ids are compared as strings: openTaskFromIntent sent the id to Flutter as a string,
        // and the intent's long is converted the same way, e.g. 42L becomes "42".
        if (taskId != intent.getLongExtra(taskIdKey, 0).toString()) {
            // The details belong to a task other than the one this screen was opened for
            return
        }
        board = BoardControl.getBoardFromId(this, taskDetails.getLong("boardId"))
        currentWorkflowId = taskDetails.getLong("workflowId")
        // The task that was opened becomes the focused task of the board view that refreshBoard
        // loads.
        focusedTasks = longArrayOf(taskId.toLong())
        title = board?.name
        refreshBoard()
    }

    override fun onGetTaskDetailsResultSent(taskId: Long) {
        if (board != null) return // We have already setup the workflow from the intent
        setupWorkflowFromTaskDetails(getTaskDetailsInJson(taskId))
    }

    internal fun setupWorkflowsCursor() {
        // The previous cursor is closed before being replaced, since this runs again on each
        // successful 158 reply.
        if (::cursorWorkflows.isInitialized) cursorWorkflows.close()
        // Without a board the query uses board id 0.
        cursorWorkflows = BoardControl.getCursorWorkflows(this, board?.getID() ?: 0, true)
        // Look for the current workflow id
        while (cursorWorkflows.moveToNext() && cursorWorkflows.getLong(cursorWorkflows.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID)) != currentWorkflowId) {
        }
        // No workflow with this id is found
        if (cursorWorkflows.position >= cursorWorkflows.count) {
            // The loop stops on the matching row or one past the last row. With 3 rows and no
            // match, position and count are both 3; an empty cursor gives 0 and 0. The dialog is
            // shown and currentWorkflowType keeps its old value.
            General.showErrorDialog(this, getString(R.string.txt_workflow_not_found), null, true)
            return
        }
        val position = cursorWorkflows.getColumnIndexOrThrow(LornebexContentProvider.KEY_WORKFLOW_TYPE)
        val workflowType = cursorWorkflows.getInt(position)
        // The stored integer is used as an ordinal of General.WorkflowType, e.g. 0 selects its
        // first constant.
        currentWorkflowType = General.WorkflowType.values()[workflowType]
    }

    private fun openTaskFromIntent(intent: Intent) {
        window.statusBarColor = getColor(R.color.task_details_status_bar_background)
        // Clearing board makes onGetTaskDetailsResultSent build the board view from the task's
        // details instead of returning early.
        board = null
        val taskId = intent.getLongExtra(taskIdKey, 0)
        val boardId = intent.getLongExtra(boardIdKey, 0)
        val argumentsJson = JSONObject()
        argumentsJson.put("taskId", taskId.toString())
        argumentsJson.put("boardId", boardId)
        if (intent.hasExtra(notificationActionKey)) {
            argumentsJson.put("notificationAction", intent.getStringExtra(notificationActionKey))
        }
        if (intent.hasExtra(subtaskIdKey)) {
            val subtaskId = intent.getLongExtra(subtaskIdKey, 0)
            argumentsJson.put("focusSubtaskId", subtaskId)
        }
        if (intent.hasExtra(commentIdKey)) {
            val commentId = intent.getLongExtra(commentIdKey, 0)
            argumentsJson.put("focusCommentId", commentId)
            if (intent.hasExtra("EXTRA_KEY_REPLY_AUTOFILL")) {
                argumentsJson.put("replyAutofill", intent.getStringExtra("EXTRA_KEY_REPLY_AUTOFILL"))
            }
        }
        // Cancel notification if exists
        val notificationId = intent.getIntExtra("EXTRA_KEY_NOTIFICATION_ID", 0)
        // The notification id extra defaults to 0, so only a positive id cancels a notification.
        if (notificationId > 0) {
            val systemService = getSystemService(Context.NOTIFICATION_SERVICE)
            val notificationManager: NotificationManager? = (systemService as? NotificationManager)
            notificationManager?.cancel(notificationId)
        }
        try {
            // The arguments go as one JSON string, with taskId as a string and the other ids as
            // numbers.
            MethodChannel(flutterEngine!!.dartExecutor, CHANNEL_NAVIGATION).invokeMethod("showTaskDetailsScreen", argumentsJson.toString())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(kTAG + ", Sending showTaskDetailsScreen command to Flutter failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        onPauseTime = Date()
    }

    override fun onResume() {
        super.onResume()
        val now = Date()
        // Milliseconds are divided by 60000 with integer division before the check: 90 s away
        // gives 1 and no refresh, 120 s gives 2 and refreshes.
        val diff = abs(now.time - onPauseTime.time) / (60 * 1000)
        if (diff > 1) {
            // refresh tasks if we're away for more than 1 minute
            refreshTasks()
        }
    }

    override fun onDestroy() {
        try {
            // Unregister failures are swallowed so the cursor is still closed and super.onDestroy
            // still runs.
            networkReceiver?.let {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver!!)
            }
        } catch (e: Exception) {
            // Ignore
        }
        if (::cursorWorkflows.isInitialized) cursorWorkflows.close()
        super.onDestroy()
    }

    private fun showWorkflowChooser() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setIcon(R.mipmap.ic_launcher)
        alertDialog.setTitle(getString(R.string.workflow_chooser_dialog_title))
        if (board != null) {
            // The dialog gets its own cursor from the same query arguments as cursorWorkflows and
            // closes it on dismiss. The picked index is applied to cursorWorkflows, so both must
            // list workflows in the same order; the checked item is the row cursorWorkflows sits
            // on. Without a board the dialog shows only its icon and title.
            val cursor = BoardControl.getCursorWorkflows(this, board!!.getID(), true)
            alertDialog.setSingleChoiceItems(cursor, cursorWorkflows.position, LornebexContentProvider.KEY_WORKFLOW_NAME)
            { dialog, which ->
                showWorkflowInPosition(which)
                dialog.cancel()
            }
            alertDialog.setOnDismissListener { cursor.close() }
        }
        alertDialog.create().show()
    }

    private fun showWorkflowInPosition(position: Int) {
        // Moving the shared cursor makes the chooser's checked item follow this choice the next
        // time it opens.
        cursorWorkflows.moveToPosition(position)
        currentWorkflowId = cursorWorkflows.getLong(cursorWorkflows.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID))
        val workflowType = cursorWorkflows.getInt(cursorWorkflows.getColumnIndexOrThrow(LornebexContentProvider.KEY_WORKFLOW_TYPE))
        currentWorkflowType = General.WorkflowType.values()[workflowType]
        showCurrentWorkflow()
    }

    private fun showCurrentWorkflow() {
        board?.let {
            // Built from local data for the current board and workflow; the tasks follow
            // separately.
            val structureString = getWorkflowStructureInJSON(board!!.getID(), currentWorkflowId, board!!.name)
            sendStructureToFlutter(structureString)
        }
        // No tasks are pushed here; refreshTasks asks the service, and its 138 reply sends them.
        refreshTasks()
    }

    fun getWorkflowTasks(): String {
        val result = JSONObject()
        // focusedTasks is consumed once: the first payload built after it is set carries it, then
        // it is cleared so later refreshes don't refocus. After creating task 7 the payload holds
        // "focusedTasks":[7]; the next has no such key. Without a board the result holds only
        // focusedTasks or is "{}".
        if (focusedTasks != null) {
            // This will put a JSONArray inside the main JSON
            result.put("focusedTasks", JSONArray(focusedTasks))
            focusedTasks = null
        }
        board?.let {
            // Tasks come from local storage for the current board and workflow, packed by
            // packTasksInJson.
            val tasksString = packTasksInJson(BoardControl.getCursorTasks(this, board!!.getID(), currentWorkflowId))
            result.put("tasks", tasksString)
        }
        return result.toString()
    }

    private fun sendUserData() {
        val userId = LornebexPreferences.getUserId(context)
        val subdomain = LornebexPreferences.getLastSubdomain(context)
        val json = JSONObject()
        json.put("userId", userId)
        json.put("subdomain", subdomain)
        try {
            MethodChannel(flutterEngine!!.dartExecutor, FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA).invokeMethod("userData", json.toString())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("$kTAG, Sending user data to Flutter failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    internal fun sendStructureToFlutter(structureString: String) {
        // While Flutter is not loaded the payload waits in pendingStructure until the
        // flutterModuleLoaded call flushes it.
        if (flutterModuleIsLoaded) {
            try {
                MethodChannel(flutterEngine!!.dartExecutor, FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA).invokeMethod("workflowStructure", structureString)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(kTAG + ", Sending structure to Flutter failed")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            pendingStructure = structureString
        }
    }

    fun sendTasksToFlutter(tasksString: String) {
        if (flutterModuleIsLoaded) {
            try {
                MethodChannel(flutterEngine!!.dartExecutor, FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA).invokeMethod("workflowTasks", tasksString)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(kTAG + ", Sending tasks to Flutter failed")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            pendingTasks = tasksString
        }
    }

    private fun refreshBoard() {
        board?.let {
            LornebexService.getBoardSettings(this, 0, it.getID(), true)
            // 158: board structure request
            LornebexService.getCurrentBoardStructure(this, getObjectSpecificRequestCode(158), it.getID(), true)
            refreshTasks()
        }
    }

    private fun refreshTasks() {
        board?.let {
            // 138: workflow tasks search request
            LornebexService.searchTasksForWorkflow(this, getObjectSpecificRequestCode(138), it.getID(), currentWorkflowId)
        }
    }

    private fun showNewTaskNativeScreen() {
        board?.let {
            val newTaskIntent = Intent(this, TaskDetailsActivity::class.java)
            newTaskIntent.putExtra("EXTRA_KEY_BOARD_ID", it.getID())
            newTaskIntent.putExtra("EXTRA_KEY_WORKFLOW_ID", currentWorkflowId)
            newTaskIntent.putExtra("EXTRA_KEY_WORKFLOW_TYPE", currentWorkflowType.ordinal)
            newTaskIntent.putExtra(TaskDetailsActivity.EXTRA_KEY_OPERATION, TaskDetailsActivity.OPERATION_NEW)
            // Request code 0 is one of the codes onActivityResult treats as a task change.
            startActivityForResult(newTaskIntent, 0)
        }
    }

    private fun addNewTask(newTaskJson: String, result: MethodChannel.Result) {
        addNewTaskResult = result
        val json = JSONObject(newTaskJson)
        val boardId = json.getLong("boardId")
        // boardId goes to createNewTask as its own argument, so it is removed before the remaining
        // keys become Bundle entries.
        json.remove("boardId")
        val taskBundle = Bundle()
        for (key in json.keys()) {
            val value = json.get(key)
            // Strings, numbers and booleans from JSONObject are Serializable; any other value
            // makes this cast throw ClassCastException, which the board-actions handler catches
            // and answers with an error.
            taskBundle.putSerializable(key, value as Serializable)
        }
        // 153: create new task request
        LornebexService.createNewTask(this, getObjectSpecificRequestCode(153), boardId, taskBundle)
    }

    fun sendAddNewTaskResultToFlutter(intent: Intent) {
        // On success Flutter gets a map with taskId and the tasks are resent with the new task
        // focused; on failure Flutter gets an error carrying getErrorMessage's text.
        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
            val taskId = intent.getLongExtra("EXTRA_KEY_TASK_ID", 0)
            val data = HashMap<String, Any>()
            data["taskId"] = taskId
            addNewTaskResult?.success(data)
            refreshBoardAndFocusNewTask(taskId)
        } else {
            addNewTaskResult?.error("", getErrorMessage(intent), null)
        }
    }

    private fun refreshBoardAndFocusNewTask(taskId: Long?) {
        // A null id leaves any earlier focus in place; tasks are re-read from local storage
        // without a service request.
        taskId?.let {
            focusedTasks = longArrayOf(taskId)
        }
        sendTasksToFlutter(getWorkflowTasks())
    }

    private fun createNetworkReceiver(): FlutterBoardActionsNetworkReceiver {
        val activity = this
        return object : FlutterBoardActionsNetworkReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                super.onReceive(context, intent)
                if (intent == null) {
                    return
                }
                val requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0)
                // Replies to other objects' requests share the same broadcast action, so they are
                // dropped by request code before the function code is matched.
                if (!requestCodeIsFromThisObject(requestCode)) {
                    return
                }
                when (getFunctionRequestCode(requestCode)) {
                    158 -> {
                        // 158 is the structure request: on success the workflow cursor is
                        // re-queried so type and position match the new data, then the structure
                        // is resent. A failed reply changes nothing.
                        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                            setupWorkflowsCursor()
                            board?.let {
                                val structureString = getWorkflowStructureInJSON(board!!.getID(), currentWorkflowId, board!!.name)
                                sendStructureToFlutter(structureString)
                            }
                        }
                    }
                    // 155 resends tasks whatever the reply status; 156 resends them only on
                    // success.
                    155 -> sendTasksToFlutter(getWorkflowTasks())
                    156 -> {
                        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                            sendTasksToFlutter(getWorkflowTasks())
                        }
                    }
                    138 -> {
                        if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                            val tasksAsString = getWorkflowTasks()
                            sendTasksToFlutter(tasksAsString)
                        } else {
                            // The reply carries a string resource id and optional server text,
                            // which become the dialog's message and subtitle.
                            val message = getString(intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0))
                            val subtitle = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE)
                            General.showErrorDialog(activity, message, subtitle, getString(R.string.error_getting_tasks), null)
                        }
                    }
                    // 153 is the create request from addNewTask; its reply answers the stored
                    // Flutter call.
                    153 -> sendAddNewTaskResultToFlutter(intent)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0, 1, 2 ->
                if (resultCode == Activity.RESULT_OK) {
                    // Refresh the board to reflect changes in the task position (if any)
                    val newTaskId = data?.getLongExtra("EXTRA_KEY_TASK_ID", 0)
                    // A null data leaves newTaskId null and the focus unchanged; a result without
                    // the task id extra gives 0, which becomes the focused id.
                    refreshBoardAndFocusNewTask(newTaskId)
                }
        }
    }
}
