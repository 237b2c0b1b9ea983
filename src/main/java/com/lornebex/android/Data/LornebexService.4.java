package com.lornebex.android.Data;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import com.lornebex.android.R;
import java.util.Objects;
import java.util.Vector;
import mf.org.w3c.dom.Element;
import mf.org.w3c.dom.Node;
import mf.org.w3c.dom.NodeList;

/**
 * Background JobIntentService that turns API XML replies into content provider writes and result
 * bundles.
 */
public class LornebexService extends JobIntentService {

	/**
	 * Stores a just-added comment from the server reply plus the request bundle in history and
	 * comments, updates the task's count, and returns the comment for the UI.
	 */
	private Bundle processElementAddComment(Element getbubbles, Bundle fn) {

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

		// id, author and date must each be present with text; a missing tag or empty element
		// throws before anything is stored.
		commentid = Long.parseLong(getbubbles.getElementsByTagName("id").item(0).getFirstChild().getNodeValue());
		commentauthor = getbubbles.getElementsByTagName("author").item(0).getFirstChild().getNodeValue();
		commentdate = getbubbles.getElementsByTagName("date").item(0).getFirstChild().getNodeValue();

		// Bundle.getLong gives 0 when the key is absent.
		taskid = fn.getLong("taskid");
		boardid = fn.getLong("boardid");
		comment = fn.getString("comment");

		// OK, we have everything, add comment now
		ContentValues historyvalues = new ContentValues();

		// The server comment id is used as the row id in both the history table and the comments
		// table.
		historyvalues.put(LornebexContentProvider.KEY_ID, commentid);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID, taskid);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_DETAILS, comment);
		// Event type and history event are fixed strings for a locally added comment.
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_EVENTTYPE, "Comments");
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_HISTORYEVENT, "Comment added");
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_AUTHOR, commentauthor);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_ENTRYDATE, commentdate);
		historyvalues.put(LornebexContentProvider.KEY_HISTORY_ISVISIBLE, 1);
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
	 * Copies the login fields from the reply into a bundle; no data is stored.
	 */
	private Bundle processElementLogin(Element getbubbles) {
		String apikey = "";
        Bundle response;

        response = new Bundle();

        // First check to see if any data has been returned
        if (getbubbles.getElementsByTagName("apikey").item(0).getChildNodes().getLength() == 0) {
            // An empty apikey element means no key has been generated yet. Return at once, before
            // any other field is read. extra_function_status is only ever set here, to false.
            response.putBoolean("extra_function_status", false);
            response.putInt("extra_error_message", R.string.youneedgenerateapikey);

            return (response);
        }
		apikey = getbubbles.getElementsByTagName("apikey").item(0).getFirstChild().getNodeValue();
        response.putString("apikey", apikey);

		// username, email and realname must be present with text; otherwise getFirstChild() is
		// null and this throws.
		String username = getbubbles.getElementsByTagName("username").item(0).getFirstChild().getNodeValue();
        response.putString("username", username);

		String email = getbubbles.getElementsByTagName("email").item(0).getFirstChild().getNodeValue();
        response.putString("email", email);

		String realname = getbubbles.getElementsByTagName("realname").item(0).getFirstChild().getNodeValue();
        response.putString("realname", realname);

		// userid is optional: any exception, including a missing tag, is swallowed and the key is
		// left out of the response.
		try {
			String uid = getbubbles.getElementsByTagName("userid").item(0).getFirstChild().getNodeValue();
            response.putString("userid", uid);
        }
		catch (Exception e) {
			// If not, it's ok to continue
		}


		// companyname and timezone may be empty, but the tags must exist; an absent tag makes
		// item(0) null and throws.
		if (getbubbles.getElementsByTagName("companyname").item(0).getFirstChild() != null) {
            String companyname = getbubbles.getElementsByTagName("companyname").item(0).getFirstChild().getNodeValue();
            response.putString("companyname", companyname);
        }
        if (getbubbles.getElementsByTagName("timezone").item(0).getFirstChild() != null) {
			String timezone = getbubbles.getElementsByTagName("timezone").item(0).getFirstChild().getNodeValue();
            response.putString("timezone", timezone);
        }

        return (response);
	}

    /**
     * Rebuilds the projects and boards tables from the reply and returns the ids of all stored
     * boards.
     */
    private Bundle processElementGetProjectsAndBoards(Element getbubbles) {
        // We will always refresh this table - delete everything in it first
        getContentResolver().delete(LornebexContentProvider.CONTENT_PROJECTS_URI, null, null);
        // Both tables are emptied before parsing, so if parsing throws partway only the rows
        // inserted before it remain.
        getContentResolver().delete(LornebexContentProvider.CONTENT_BOARDS_URI, null, null);

        Bundle response;
        int numboards;
        Vector<Long> obj_ids = new Vector<>();

        NodeList nodelist = getbubbles.getElementsByTagName("projects").item(0).getChildNodes(); //  projects node
        // An empty projects element skips the loop; the tables stay empty and an empty id array is
        // still returned.
        if (nodelist == null || nodelist.getLength() <= 0) {
            // Do nothing
        } else {
            // numboards is one counter for projects and boards, so each board follows its project.
            // Example: project A with 2 boards gets 0, its boards 1 and 2, and the next project 3.
            numboards = -1;
            int i, j;
            for (i = 0; i < nodelist.getLength(); i++) {
                Element element;
                // Incremented before the empty-board check, so a skipped project still uses up a
                // number and leaves a gap in positions.
                numboards++;
                int projectposition = numboards;

                // Every child must be an element; a text node such as whitespace between tags
                // fails this cast.
                element = (Element) nodelist.item(i);

                // Do NOT import project if it doesn't have any boards
                NodeList boardlist = element.getElementsByTagName("boards").item(0).getChildNodes();
                if (boardlist.getLength() == 0) continue;

                // Now also check if project has a name - yes, this can happen
                Node projectnamenode = element.getElementsByTagName("name").item(0).getFirstChild();
                String projectname = "";

                if (projectnamenode != null) projectname = projectnamenode.getNodeValue().trim();

                // The project is only stored once we know it has boards
                int projectid = Integer.parseInt(element.getElementsByTagName("id").item(0).getFirstChild().getNodeValue());

                // Set up data in values
                ContentValues projectvalues = new ContentValues();
                // Project ids are parsed as int, board ids as long.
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

        // Board ids in insertion order; with no boards the array has length 0, never null.
        long[] ids = new long[obj_ids.size()];
        int i = 0;
        for (Long id : obj_ids) {
            ids[i++] = id;
        }

        response.putLongArray("extra_function_id_array", ids);

        return (response);
    }

	/**
	 * Stores a subtask the server has just created, using the returned id and the request bundle,
	 * then returns its details.
	 */
	private Bundle processElementAddSubtask(Element element, long boardid, Bundle fn) {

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
				// The id is the text child of each returned element; if several come back the last
				// one is kept. Non-numeric text throws NumberFormatException.
				subtaskid = Long.parseLong(subtaskinfo.item(0).getNodeValue());
			}
		}

		// Prepare data taken from input bundle for processing and storing
		assignee = fn.getString("assignee", getString(R.string.value_NONE));
		// assignee falls back to the value_NONE string when missing; parent and title are null if
		// absent.
		parent = fn.getString("taskparent");
		title = fn.getString("title");

		// Process
		if (subtaskid != 0) {
			// An id of 0 means nothing was returned: nothing is stored, but the response still
			// carries id 0 with the title and assignee.
			ContentValues subtaskvalues = new ContentValues();
			subtaskvalues.put(LornebexContentProvider.KEY_ID, subtaskid);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_ASSIGNEE, assignee);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_BOARD_ID, boardid);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_COMPLETE, 0);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_COMPLETIONDATE, (String) null);  //Do not set if not complete
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID, parent);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_TITLE, title);
			subtaskvalues.put(LornebexContentProvider.KEY_SUBTASKS_ISVISIBLE, 1);
			getContentResolver().insert(LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI, subtaskvalues);

			// We need to update the SUBTASKS_COMPLETE_COUNT in the TASKS table; this is used just for the information badge
			updateSubtasksCompleteCountForTask(parent, boardid, getApplicationContext());

		}

		// Return data to function caller
		response = new Bundle();
		response.putLong("EXTRA_KEY_SUBTASK_ID", subtaskid);
		response.putString("title", title);
		response.putString("assignee", assignee);

		return (response);

	}

    /**
     * Only turns the edit reply into a status bundle; the caller's function id is echoed back.
     */
    private Bundle processElementEditSubTask(Element getbubbles, long returncode) {
        Bundle response = new Bundle();

        // Get function processing code
        response.putLong("extra_function_id", returncode);

        // Process input
        NodeList subnodes = getbubbles.getChildNodes(); //apiResponse node

        if (subnodes == null || subnodes.getLength() <= 0) {
            //Do nothing
        } else {
            // Fetch data
            for (int h = 0; h < subnodes.getLength(); h++) {
                Element data = (Element) subnodes.item(h);

                String returnedvalue = data.getChildNodes().item(0).getNodeValue();

                // Anything other than "1" is an error message
                if (!returnedvalue.equals("1")) {
                    // With several children, the last non-"1" value wins. No local data is changed
                    // here either way.
                    response.putString("extra_error_message", returnedvalue);
                }
            }
        }

        // Return data
        return (response);

    }


    /**
     * Deletes the task locally only when the server replied "1"; otherwise the reply text is
     * returned as the error.
     */
    private Bundle processElementDeleteTask(Element getbubbles, long returncode, Bundle input) {

        Bundle response = new Bundle();

        // Get function processing code
        response.putLong("extra_function_id", returncode);

        // Process input
        NodeList subnodes = getbubbles.getChildNodes(); //apiResponse node

        if (subnodes == null || subnodes.getLength() <= 0) {
            //Do nothing
        } else {
            // Fetch data
            for (int h = 0; h < subnodes.getLength(); h++) {
                Element data = (Element) subnodes.item(h);

                String returnedvalue = data.getChildNodes().item(0).getNodeValue();

                if (!returnedvalue.equals("1")) {
                    // Report error
                    response.putString("extra_error_message", returnedvalue);
                }
                else {

                    // Update DB only if XML string is successful

                    // -----------------------------------------------------------------------
                    // Delete task
                    // -----------------------------------------------------------------------

                    // Input data
                    long getboardid = input.getLong("boardid");
                    long gettaskid = input.getLong("taskid");

                    Uri task_Uri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
                    // The board id is part of the filter here rather than appended to the URI.
                    // Each "1" child repeats the same delete.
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
     * Applies a confirmed move to the local tasks table: shifts the other cards in the affected
     * column and lane, then writes the new column, lane and position for the moved task.
     */
    private Bundle processElementMoveTask(Element getbubbles, long returncode, Bundle input) {

        Bundle response = new Bundle();

        // Some shared data
        Cursor taskcursor;

        // Get function processing code
        response.putLong("extra_function_id", returncode);

        // Input data: where the task is moved to
        long getboardid = input.getLong("boardid");
        long gettaskid = input.getLong("taskid");
        String newcolumnname = input.getString("columnname");
        String newcolumnpath = input.getString("columnpath");
        String newcolumnid = input.getString("columnid");
        String newlanename = input.getString("lanename");
        // Throws NullPointerException when the bundle has no laneid, and NumberFormatException
        // when it is not a number, before the reply is read.
        Integer newlaneid = Integer.valueOf(Objects.requireNonNull(input.getString("laneid")));
        // A missing position becomes -1, which the different-column branch treats as append to the
        // end.
        int newposition = Integer.parseInt(input.getString("position","-1"));

        // Process input
        NodeList subnodes = getbubbles.getChildNodes(); //apiResponse node

        if (subnodes == null || subnodes.getLength() <= 0) {
            //Do nothing
        } else {
            // Fetch data
            for (int h = 0; h < subnodes.getLength(); h++) {
                Element data = (Element) subnodes.item(h);

                String returnedvalue = data.getChildNodes().item(0).getNodeValue();

                // Any child other than "1" is stored as the error; with several such children the
                // last one wins, and no row is moved for them.
                if (!returnedvalue.equals("1")) {
                    // Update response output
                    response.putString("extra_error_message", returnedvalue);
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
                    String whtasktables = LornebexContentProvider.KEY_TASKS_ID + "=?";
                    String[] whArgstasks = {Long.toString(gettaskid)};
                    taskcursor = getContentResolver().query(tasktableuri, null, whtasktables, whArgstasks, null);

                    if (taskcursor != null) {
                        if (taskcursor.getCount() > 0) {
                            // We should always have one value anyway..
                            taskcursor.moveToFirst();

                            currentcolumnid = taskcursor.getString(taskcursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_COLUMN_ID));
                            currentlaneid = taskcursor.getInt(taskcursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_LANE_ID));
                            currentposition = taskcursor.getInt(taskcursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_POSITION));

                            // OK, we also need to reposition the other task cards accordingly
                            if (newcolumnid != null) {
                                // Integer.equals compares values; currentlaneid is boxed from a
                                // cursor int, so == would compare references.
                                if ((newcolumnid.equals(currentcolumnid)) && (newlaneid.equals(currentlaneid))) {
                                    // We've moved the task within the same column and lane,
                                    // so only the tasks in between need to be adjusted
                                    if (currentposition > newposition) {
                                        // Moving up: the cursor rows from newposition to
                                        // currentposition - 1 each get position + 1. Rows are
                                        // picked by index, so stored positions in a column and
                                        // lane must run 0, 1, 2 with no gaps. Example: moving the
                                        // task at 4 to 1 turns 1, 2, 3 into 2, 3, 4.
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
                                        // Moving down: rows currentposition through newposition
                                        // each get position - 1. That range includes the moved
                                        // task itself; its row is overwritten by the final update
                                        // below. Example: moving the task at 1 to 3 turns 2, 3
                                        // into 1, 2.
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
                                    // Every task after the old position in the old column and lane
                                    // moves up by one. Example: leaving position 2 in a list of 5
                                    // turns 3, 4 into 2, 3.
                                    String[] TASK_COLUMN = {LornebexContentProvider.KEY_TASKS_ID, LornebexContentProvider.KEY_TASKS_POSITION};

                                    String taskcw = LornebexContentProvider.KEY_TASKS_COLUMN_ID + "=? AND " + LornebexContentProvider.KEY_TASKS_LANE_ID + "=?";
                                    String[] taskc = {currentcolumnid, currentlaneid.toString()};
                                    String sort3 = LornebexContentProvider.KEY_TASKS_POSITION;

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

                                    // Reuses the column-and-lane filter and sort from the
                                    // old-column query with the new column's arguments. The moved
                                    // task still has its old column at this point, so it is not
                                    // among these rows.
                                    Cursor taskcursor3 = getContentResolver().query(tasktableuri, TASK_COLUMN, taskcw, taskc2, sort3);
                                    if (taskcursor3 != null) {
                                        // Only a positive position shifts the tasks at and after
                                        // it down by one. A position of 0 or the default -1 goes
                                        // to the else branch and appends. Example: with 5 tasks in
                                        // the target, the appended task gets position 6.
                                        if (newposition > 0) {
                                            ContentValues values = new ContentValues();

                                            String w = LornebexContentProvider.KEY_TASKS_ID + "=?";

                                            // Move through them one by one and adjust its position
                                            for (int mn = newposition; mn < taskcursor3.getCount(); mn++) {
                                                // Update that particular task
                                                taskcursor3.moveToPosition(mn);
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
                                            newposition = taskcursor3.getCount() + 1;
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
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_COLUMN_PATH, newcolumnpath);
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_COLUMN_ID, newcolumnid);
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_LANE_NAME, newlanename);
                    taskinfovalues.put(LornebexContentProvider.KEY_TASKS_LANE_ID, newlaneid);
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


}
