package com.lornebex.android.Data;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import mf.org.w3c.dom.Element;
import mf.org.w3c.dom.NodeList;

/**
 * Background service whose shown part turns task XML elements into content provider rows.
 */
public class LornebexService extends JobIntentService {

    /**
     * Handles a single task-details element. functionId goes into the result bundle and also
     * serves as the board id, unless the element carries its own boardid. Comments are always
     * processed with inline image loading.
     */
    private Bundle processElementGetTaskDetails( Element element, String action, long functionId ) {
        Bundle bundle = new Bundle();
        bundle.putLong( "extra_function_id", functionId );

        long boardId = functionId;
        processTask( element, boardId, "", "", action, true );

        final Uri columnsUri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
        // Observers of the board tasks URI are notified only after processTask has written every
        // row.
        getContentResolver().notifyChange( columnsUri, null );

        return bundle;
    }

    /**
     * Parses one task element into the content provider. Child rows for attachments, comments,
     * history and custom fields are replaced by delete-then-insert only when their tag is present.
     * Subtask rows are always replaced. Tags read without a try (taskid, assignee, title, and the
     * required child tags) throw when missing, while the optional ones fall back to defaults.
     */
    private void processTask(Element element, long boardId, String columnID, String laneID, String action, boolean getComments) {
        // A missing or non-numeric taskid throws here, before any rows are deleted.
        long taskId = Long.parseLong(element.getElementsByTagName( "taskid" ).item( 0 ).getFirstChild().getNodeValue());

        int numAttachments = 0;
        // Attachments are only replaced when the tag is present. Without it, the stored rows stay
        // and numAttachments is saved as 0.
        if (element.getElementsByTagName( "attachments" ).getLength() > 0) {
            Uri attachmentsUri = LornebexContentProvider.CONTENT_ATTACHMENTS_URI;
            String selectionClause = LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
            getContentResolver().delete( attachmentsUri, selectionClause, selectionArgs );

            NodeList attachments = element.getElementsByTagName("attachments").item(0).getChildNodes();
            if(attachments != null && attachments.getLength()>0) {
                numAttachments = attachments.getLength();
                for(int i=0;i<attachments.getLength();i++) {
                    // Every child node is cast to Element, so the attachments list must contain
                    // element nodes only. The same holds for the subtask, comment, history and
                    // custom field lists.
                    Element attachment = (Element)attachments.item( i );
                    String clientName = attachment.getElementsByTagName("clientName").item(0).getFirstChild().getNodeValue();
                    String uniqueName = attachment.getElementsByTagName("uniqueName").item(0).getFirstChild().getNodeValue();
                    String fileType="";
                    try {
                        fileType = attachment.getElementsByTagName("fileType").item(0).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                    }
                    // fileSize is required; a missing or non-numeric value throws. fileType alone
                    // may be absent and becomes an empty string.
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
        // Falls back to 0 both when the tag is missing and when it is empty.
        if (element.getElementsByTagName( "position" ).getLength() == 0 || element.getElementsByTagName( "position" ).item( 0 ).getFirstChild() == null) {
            position = 0;
        } else {
            position = Integer.parseInt( element.getElementsByTagName( "position" ).item( 0 ).getFirstChild().getNodeValue() );
        }

        // Only get_tasks_for_cell keeps the server position as is. Every other action shifts it by
        // one, so a position of 0 is stored as 1 and a missing one also becomes 1.
        if (!action.equals( "get_tasks_for_cell" )) {
            position = position + 1;
        }

        String assignee = "";
        // The assignee and title tags must exist. An empty element gives an empty string.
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
        // size defaults to the string "0" rather than an empty string.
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

        // laneid is parsed without trim, unlike the other numeric fields.
        int laneid = 0;
        try {
            laneid = Integer.parseInt( element.getElementsByTagName( "laneid" ).item( 0 ).getFirstChild().getNodeValue() );
        } catch (Exception e) {
            // This fallback sits outside any try, so laneID must hold an integer whenever the
            // element has no parsable laneid. With the empty string passed by
            // processElementGetTaskDetails, a NumberFormatException leaves processTask before
            // saveTaskToDatabase runs.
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

        // A workflow of 1 maps to "Initiative". Any other number, a missing tag or a non-number
        // maps to "Card".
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
            String workflow_id = element.getElementsByTagName( "workflow_id" ).item( 0 ).getFirstChild().getNodeValue();
            workflowId = Long.parseLong( workflow_id );
        } catch (Exception e) {
        }

        // A boardid in the element replaces the board id passed in. The subtask rows and the saved
        // task both use the replaced value.
        try {
            String id_1 = element.getElementsByTagName( "boardid" ).item( 0 ).getFirstChild().getNodeValue();
            boardId = Long.parseLong( id_1 );
        } catch (Exception e) {
        }

        {
            // delete subtasks!
            Uri subtasksUri = LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI;
            // Subtask rows are deleted on every call, even when the element has no subtaskdetails,
            // so a response without them clears the task's stored subtasks.
            String selectionClause = LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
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
                    // getElementsByTagName searches all descendants. The id is taken from taskid
                    // when present, otherwise from subtaskid.
                    if (subtask.getElementsByTagName( "taskid" ).getLength() > 0) {
                        idNodeList = subtask.getElementsByTagName( "taskid" );
                    } else {
                        idNodeList = subtask.getElementsByTagName( "subtaskid" );
                    }

                    // An empty id element leaves the id at 0.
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
                    // A subtask counts as complete exactly when its completiondate has text. The
                    // completiondate tag itself must exist.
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

        // Counts only the comments inserted here. It stays 0 when the comments tag is absent, even
        // though the stored comment rows are then left in place.
        int numComments = 0;
        if (element.getElementsByTagName( "comments" ).getLength() > 0) {
            Uri commentsUri = LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI;
            String selectionClause = LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID + " = ?";
            String selectionArgs[] = { Long.toString( taskId ) };
            getContentResolver().delete( commentsUri, selectionClause, selectionArgs );

            NodeList comments_details = element.getElementsByTagName( "comments" ).item( 0 ).getChildNodes();

            if (comments_details != null && comments_details.getLength() > 0) {
                for (int i = 0; i < comments_details.getLength(); i++) {
                    Element comment = (Element) comments_details.item( i );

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

                    // Inline images in each comment's text are requested at width 140, while the
                    // description's images use 139.
                    if (getComments) {
                        String width = String.valueOf( 140 );
                        getInlineImages( this, Integer.parseInt( width ), taskId, text );
                    }
                    numComments++;
                }
            }
        }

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
                    // When insert returns no Uri, the same values are written over the row with
                    // this KEY_ID instead.
                    if (ret == null) {
                        String selectionClause_opt2 = LornebexContentProvider.KEY_ID + " = ?";
                        String selectionArgs_opt2[] = { Long.toString( id ) };
                        getContentResolver().update( historyUri, values, selectionClause_opt2, selectionArgs_opt2 );
                    }
                }
            }
        }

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

                    // For date fields, the type comes from the board-level custom field with the
                    // same id when one exists. Otherwise it stays "date".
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
                    // The child index is stored as the position, so the order of the response is
                    // kept.
                    val.put( LornebexContentProvider.KEY_CUSTOM_FIELDS_POSITION, x );

                    Uri ret = getContentResolver().insert( customFieldsUri, val );
                    if (ret == null) {
                        // A failed insert is reported to Crashlytics and skipped, so the remaining
                        // fields are still stored.
                        FirebaseCrashlytics.getInstance().recordException( new Exception( "Failed to insert custom field with id: " + id ) );
                    }
                }
            }
        }

        // The task row is written after all child tables, so the counts for comments and
        // attachments are known.
        saveTaskToDatabase( boardId, workflowId, taskId, position,
                assignee, title, description, color,
                columnName, columnPath, columnID,
                lanename, priority, size, tags,
                deadline, type, extlink, subtasks,
                completesubtasks, numComments,
                numAttachments, logedtime, laneid, blocked, blockedReason, workflow, null, null, null );

        // Description images are fetched only after the task row is saved.
        if (getComments) {
            String width = String.valueOf( 139 );
            getInlineImages( this, Integer.parseInt( width ), taskId, description );
        }
    }

}
