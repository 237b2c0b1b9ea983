/*
 * Runs the Flutter search screen and answers its two method channels. Board actions go to the
 * shared handleBoardAction, while searchData returns the enabled filters as JSON or starts a task
 * search. A search is asynchronous: searchTasks keeps the Dart result and asks LornebexService
 * under a request code tied to this object and to function 138. The local-broadcast receiver
 * registered in onCreate later matches that code, reads the found ids from the local database, and
 * answers Dart with the tasks as JSON. The receiver lives from onCreate until onDestroy.
 */
package com.lornebex.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lornebex.android.Data.LornebexContentProvider
import com.lornebex.android.Data.LornebexService
import com.lornebex.android.Data.SearchFiltersManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The search screen, drawn by the Flutter module. Dart asks on the searchData channel for the
 * saved and built-in search filters and for the tasks of a filter or of a search text; task
 * actions go through the shared boardActions handlers.
 */
class FlutterSearchFiltersActivity : FlutterBoardActionsBaseActivity() {

    companion object {
        const val CHANNEL_SEARCH_DATA = "com.lornebex.android.flutter/searchData"

        @JvmStatic
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, FlutterSearchFiltersActivity::class.java))
        }
    }

    private var networkReceiver: BroadcastReceiver? = null
    private var searchTasksResult: MethodChannel.Result? = null

    override fun registerFlutterCallbacks(messenger: BinaryMessenger) {
        // handleBoardAction returns false for a method it does not know, which becomes
        // notImplemented; any exception becomes an error with an empty code and the exception's
        // message.
        MethodChannel(messenger, CHANNEL_BOARD_ACTIONS).setMethodCallHandler { methodCall, result ->
            try {
                if (!handleBoardAction(methodCall, result)) {
                    result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("", e.localizedMessage, null)
            }
        }
        MethodChannel(messenger, CHANNEL_SEARCH_DATA).setMethodCallHandler { methodCall, result ->
            when (methodCall.method) {
                "getSearchFilters" -> result.success(getSearchFiltersInJson())
                "searchTasks" -> searchTasks(JSONObject(methodCall.arguments.toString()), result)
                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkReceiver = object : FlutterBoardActionsNetworkReceiver() {
            override fun onReceive(contxt: Context?, intent: Intent?) {
                // super.onReceive handles the board-action replies first; only a broadcast whose
                // code belongs to this object and to function 138 is a search reply.
                super.onReceive(contxt, intent)
                // The ?: return exits only on a null intent; a missing extra gives code 0, which
                // then fails the checks below.
                val requestCode = intent?.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0) ?: return
                if (requestCodeIsFromThisObject(requestCode) && getFunctionRequestCode(requestCode) == 138) {
                    sendSearchTasksResultToFlutter(intent)
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver!!, IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION))
        // super.onCreate has set up the engine by this point, and Dart is told on the navigation
        // channel to show the search screen.
        MethodChannel(flutterEngine!!.dartExecutor, CHANNEL_NAVIGATION).invokeMethod("showSearchScreen", null)
    }

    override fun onDestroy() {
        networkReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }

    private fun getSearchFiltersInJson(): String {
        val filters = JSONArray()
        for (filter in SearchFiltersManager.getEnabledSearchFilters(this)) {
            filters.put(JSONObject().put("id", filter.id).put("name", filter.name))
        }
        return filters.toString()
    }

    /**
     * Searches with the saved filter "filterId", or for the text "searchString".
     */
    private fun searchTasks(arguments: JSONObject, result: MethodChannel.Result) {
        // Only one search waits at a time: a newer call replaces the stored result.
        searchTasksResult = result
        val requestCode = getObjectSpecificRequestCode(138)
        // A searchString wins over filterId when both are present; the text is turned into a
        // filter's query, whereas a saved filter also passes its id on.
        if (arguments.has("searchString")) {
            val query = SearchFiltersManager.getFilterForSearchString(arguments.getString("searchString")).query
            LornebexService.searchTasksWithQuery(this, requestCode, query)
        } else {
            val filterId = arguments.getInt("filterId")
            LornebexService.searchTasksWithQuery(this, requestCode, SearchFiltersManager.getSearchFilter(this, filterId).query, filterId)
        }
    }

    private fun sendSearchTasksResultToFlutter(intent: Intent) {
        // The stored result is cleared before answering, so a second broadcast for the same search
        // finds null and is dropped.
        val result = searchTasksResult ?: return
        searchTasksResult = null
        if (!intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
            result.error("", getErrorMessage(intent), null)
            return
        }
        // The IN clause needs at least one placeholder: with no ids it asks for the id 0, which no task has.
        val taskIds = (intent.getLongArrayExtra(LornebexService.EXTRA_TASK_IDS) ?: LongArray(0)).filter { it != 0L }.ifEmpty { listOf(0L) }
        // With ids [5, 0, 9], the zero is dropped, two placeholders are built, and the arguments
        // are "5" and "9".
        val cursor = contentResolver.query(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, null,
                LornebexContentProvider.KEY_TASKS_ID + " IN " + LornebexContentProvider.createArgumentPlaceholders(taskIds.size),
                taskIds.map { it.toString() }.toTypedArray(), null)
        result.success(packTasksInJson(cursor).toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return reports back to Flutter: code 1 sends the edit result and code 2
        // the block result.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> sendEditTaskResultToFlutter()
                2 -> sendBlockTaskResultToFlutter()
            }
        }
    }
}
