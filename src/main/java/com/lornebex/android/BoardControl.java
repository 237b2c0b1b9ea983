package com.lornebex.android;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Model.Board;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs various operations on boards
 */
class BoardControl {

	/**
	 * Scans every cached board and compares ids one row at a time. Returns null when the cursor is
	 * null or empty, when no row matches, or when reading fails; a failure is also logged and
	 * reported to Crashlytics.
	 */
	static Board getBoardFromId(Context context, long boardId) {

		//Query result for board id
		try (Cursor cursor = context.getContentResolver().query(LornebexContentProvider.CONTENT_BOARDS_URI, null, null, null, null)) {

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {

						//Get board id
						int queryBoardId = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));

						//Check if same as passed
						if (queryBoardId == boardId) {
							//yes

							//Get board name
							String boardName = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_BOARD_NAME));

							// The board keeps the id that was passed in, and its name comes from
							// the matching row.
							Board board = new Board(boardId, boardName);

							return board;
						}

					}
				}
			}
		} catch (Exception e) {
			Log.d("BoardControl", "Getting board from Id failed!", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// Reached when no row matched or when the query threw.
		return null;
	}

	/// <summary>
	/// Gets a workflow cursor with default query
	/// </summary>
	static Cursor getCursorWorkflows(Context context, Long boardId, boolean withEnabledOnly) {

		//Set Workflows URI
		Uri uri = LornebexContentProvider.CONTENT_WORKFLOWS_URI;

		//Set query
		String whereClause = LornebexContentProvider.KEY_WORKFLOW_BOARD_ID + "=?";
		// The board id is always the first argument, matching the first placeholder. A null
		// boardId throws here.
		List<String> args = new ArrayList<String>();
		args.add(boardId.toString());

		//Do we fetch all or only enabled

		if (withEnabledOnly) {

			//Add to query
			whereClause += " AND " + LornebexContentProvider.KEY_WORKFLOW_ENABLED + "=?";

			// The enabled flag is compared as the string "1", so only rows stored as 1 match.
			args.add("1");
		}

		//Set the order in which workflows should be fetched
		String order = LornebexContentProvider.KEY_WORKFLOW_POSITION + " ASC";

		// Arguments are added in the same order as their placeholders. Any new condition must add
		// its value in matching order.
		String[] array = new String[args.size()];
		return context.getContentResolver().query(uri, null, whereClause, args.toArray(array), order);
	}
	
	/// <summary>
    /// Gets a column cursor with default query
    /// </summary>
    static Cursor getCursorColumns(Context context, Long boardId, Long workflowId, Boolean allColumns) {

        //Set Columns URI
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI, boardId);

        //Set Query
        String whereClause = "(" + LornebexContentProvider.KEY_COLUMN_LASTLEVEL + "=?";
        // Arguments are collected in one ';'-joined string and split again before the query, so no
        // value may contain ';'. For example, allColumns true and workflowId 7 give "1;0;7",
        // which splits into {"1","0","7"}.
        String args = "1";

        // A null allColumns throws when unboxed.
        if (allColumns) {

            whereClause += " OR " + LornebexContentProvider.KEY_COLUMN_LASTLEVEL + "=?";
            args += ";0";
        }

        // The parentheses keep the OR inside them, so the workflow filter applies to both
        // last-level values.
        whereClause += ")";

        if (workflowId != null) {

            whereClause += " AND " + LornebexContentProvider.KEY_COLUMN_WORKFLOW_ID + "=?";
            args += ";" + workflowId;
        }

        String[] argsList = args.split(";");
        //Set the order in which columns should be fetched
        String order = LornebexContentProvider.KEY_COLUMN_POSITION + " ASC";

        return context.getContentResolver().query(uri, null, whereClause, argsList, order);
    }
	
	/// <summary>
    /// Gets a lanes cursor with default query
    /// </summary>
    static Cursor getCursorLanes(Context context, Long boardId, Long workflowId) {

        // Set Lanes URI

        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_LANES_URI, boardId);

        //Set Query
        String selection = null;
        // With no workflow, selection and arguments stay null, so every lane under the board URI
        // is returned.
        String[] selectionArgs = null;

        if (workflowId != null) {

            selection = LornebexContentProvider.KEY_LANE_WORKFLOW_ID + "=?";
            selectionArgs = new String[1];
            selectionArgs[0] = workflowId.toString();
        }

        return context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    }
	
	/// <summary>
    /// Gets a tasks cursor with default query
    /// </summary>
    static Cursor getCursorTasks(Context context, Long boardId, Long workflowId) {

        //Set Tasks URI
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardId);

        //Set Query
        String whereClause = LornebexContentProvider.KEY_TASKS_WORKFLOW_ID + "= ?  AND " + LornebexContentProvider.KEY_TASKS_ISVISIBLE + "=?";
        // Unlike lanes, tasks always need a workflow, and a null workflowId throws here.
        String args[] = {workflowId.toString(), "1"};

        //Set the order in which tasks should be fetched
        String order = LornebexContentProvider.KEY_TASKS_POSITION + " ASC";

        return context.getContentResolver().query(uri, null, whereClause, args, order);
    }
	
}
