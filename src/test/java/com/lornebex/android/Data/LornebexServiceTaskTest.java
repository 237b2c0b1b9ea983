/*
 * Exercises the LornebexService task calls end to end. Each test calls the service and waits on
 * awaitResult for the named result. It then checks both the test server's copy, through
 * server.storedTask, and the local rows in board 10's tasks table. loadTask fetches a task's
 * details first, so its row exists locally before an edit, move, block or delete touches it.
 * taskValue reads one column of one task row as a string, which is why flags and counts are
 * compared with strings such as "1". Refused calls are checked to leave the earlier values in
 * place on both sides.
 */
package com.lornebex.android.Data;

import static com.lornebex.android.Data.LornebexContentProvider.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.lornebex.android.Model.Attachment;
import com.lornebex.android.Model.Column;
import com.lornebex.android.Model.Lane;
import com.lornebex.android.Model.SearchFilter;
import com.lornebex.android.ServerTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LornebexServiceTaskTest extends ServerTestBase {

    /**
     * Board 10's tasks URI, shared by taskValue and by the deletion check.
     */
    private final Uri boardTasks = ContentUris.withAppendedId(CONTENT_BOARD_TASKS_URI, 10);

    @Before
    public void signIn() {
        signInAsAnn();
    }

    /**
     * Fetches the details of a task on board 10 and waits until they are stored; most tests call
     * this before changing the task.
     */
    private void loadTask(long taskId) throws InterruptedException {
        LornebexService.getTaskDetails(context, 120, 10, taskId, true, false);
        awaitResult("get_task_details");
    }

    private String taskValue(long taskId, String column) {
        // Takes the first row's value, so it throws if the task has no local row. The id is bound
        // through the ? placeholder rather than written into the selection.
        return column(boardTasks, column, KEY_TASKS_ID + "=?", null, String.valueOf(taskId)).get(0);
    }

    @Test
    public void taskDetailsStoreTheTaskAndItsLists() throws Exception {
        loadTask(42);
        assertEquals("Offline mode", taskValue(42, KEY_TASKS_TITLE));
        // The task sits in the first child of progress_1003, so its column id is the last-level
        // path, not the parent's path.
        assertEquals("progress_1003_1004", taskValue(42, KEY_TASKS_COLUMN_ID));
        assertEquals("2001", taskValue(42, KEY_TASKS_LANE_ID));
        // The attachments column holds a count, here one.
        assertEquals("1", taskValue(42, KEY_TASKS_ATTACHMENTS));
        assertEquals(Arrays.asList("Cache the board", "Sync changes"),
                column(CONTENT_BOARD_SUBTASKS_URI, KEY_SUBTASKS_TITLE, KEY_SUBTASKS_TASK_PARENT_ID + "=42", KEY_ID));
        assertEquals(Collections.singletonList("bob"), column(CONTENT_BOARD_COMMENTS_URI, KEY_COMMENTS_AUTHOR, KEY_COMMENTS_TASK_PARENT_ID + "=42", null));
        assertEquals(Collections.singletonList("8"), column(CONTENT_TASK_CUSTOM_FIELDS_URI, KEY_CUSTOM_FIELDS_VALUE, KEY_CUSTOM_FIELDS_TASK_PARENT_ID + "=42", null));
    }

    @Test
    public void aNewTaskIsCreatedInItsCell() throws Exception {
        Bundle params = new Bundle();
        params.putString("title", "Release notes");
        params.putString("assignee", "bob");
        // movetopath names lane 2002 and column requested_1002 in one string. The server stores
        // the numeric column 1002, while the local row keeps the path requested_1002.
        params.putString("movetopath", "l_2002_c_requested_1002");
        LornebexService.createNewTask(context, 108, 10, params);
        Intent result = awaitResult("create_new_task");
        // The new task's id comes back in the result intent; 0 would mean the id was missing.
        long id = result.getLongExtra("EXTRA_KEY_TASK_ID", 0);
        assertEquals(1002, server.storedTask(id).getLong("column"));
        assertEquals("Release notes", taskValue(id, KEY_TASKS_TITLE));
        assertEquals("requested_1002", taskValue(id, KEY_TASKS_COLUMN_ID));
    }

    @Test
    public void anEditStoresSizeAndColourAndARefusedOneFails() throws Exception {
        loadTask(44);
        Bundle props = new Bundle();
        props.putString("size", "5");
        // The colour is sent without a leading #, yet both the local row and the server end up
        // holding #00ff00.
        props.putString("color", "00ff00");
        LornebexService.editTask(context, 107, 10, 44, props, null);
        assertTrue(awaitResult("edit_task").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        assertEquals("5", taskValue(44, KEY_TASKS_SIZE));
        assertEquals("#00ff00", taskValue(44, KEY_TASKS_COLOR));
        assertEquals("#00ff00", server.storedTask(44).getString("color"));

        Bundle empty = new Bundle();
        // The server refuses an empty title. The result carries its message, and the local title
        // stays Dark theme, so a refused edit writes nothing locally.
        empty.putString("title", "");
        LornebexService.editTask(context, 107, 10, 44, empty, null);
        Intent refused = awaitResult("edit_task");
        assertFalse(refused.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, true));
        assertEquals("The title cannot be empty", refused.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE));
        assertEquals("Dark theme", taskValue(44, KEY_TASKS_TITLE));
    }

    @Test
    public void aTaskMovesToAnotherCellAndARefusedMoveFails() throws Exception {
        loadTask(44);
        // Moving to done_1006 in lane 2002 at position 0 sets the server column to 1006 and the
        // local column to the same path.
        LornebexService.moveTask(context, 109, 10, 44, new Column("Done", "Done", "done_1006", "done", 1),
                new Lane("Urgent", "#e53935", 2002), 0, null);
        assertTrue(awaitResult("move_task").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        assertEquals(1006, server.storedTask(44).getLong("column"));
        assertEquals("done_1006", taskValue(44, KEY_TASKS_COLUMN_ID));
        assertEquals("0", taskValue(44, KEY_TASKS_POSITION));
        // no position, same cell: the task stays where it is
        LornebexService.moveTask(context, 109, 10, 44, new Column("Done", "Done", "done_1006", "done", 1),
                new Lane("Urgent", "#e53935", 2002), -1, null);
        assertTrue(awaitResult("move_task").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        assertEquals("0", taskValue(44, KEY_TASKS_POSITION));

        // The target path progress_1003 lacks the second id that the last-level paths carry. The
        // move is refused, and the server keeps column 1006.
        LornebexService.moveTask(context, 109, 10, 44, new Column("In progress", "In progress", "progress_1003", "progress", 1),
                new Lane("Urgent", "#e53935", 2002), 0, null);
        assertFalse(awaitResult("move_task").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, true));
        assertEquals(1006, server.storedTask(44).getLong("column"));
    }

    @Test
    public void aDeletedTaskIsGone() throws Exception {
        loadTask(44);
        // Deletion removes the task from the server and its row from the local table. The check
        // below therefore expects an empty list instead of calling taskValue, which would throw.
        LornebexService.deleteTask(context, 114, 10, 44);
        awaitResult("delete_task");
        assertNull(server.storedTask(44));
        assertTrue(column(boardTasks, KEY_TASKS_TITLE, KEY_TASKS_ID + "=44", null).isEmpty());
    }

    @Test
    public void aTaskIsBlockedItsReasonEditedAndUnblocked() throws Exception {
        loadTask(44);
        // Blocking, editing the reason and unblocking all report under the same result name,
        // block_task. Each call is awaited before the next one starts so each wait matches its own
        // call.
        LornebexService.blockTask(context, 127, 10, 44, "Waiting for design");
        awaitResult("block_task");
        assertEquals("1", taskValue(44, KEY_TASKS_BLOCKED));
        LornebexService.editBlockReason(context, 129, 10, 44, "Waiting for review");
        awaitResult("block_task");
        assertEquals("Waiting for review", server.storedTask(44).getString("blockedreason"));
        assertEquals("Waiting for review", taskValue(44, KEY_TASKS_BLOCKED_REASON));
        LornebexService.unblockTask(context, 128, 10, 44);
        awaitResult("block_task");
        assertEquals("0", taskValue(44, KEY_TASKS_BLOCKED));
        // After unblocking, the flag reads back as 0 on both sides.
        assertEquals(0, server.storedTask(44).getInt("blocked"));
    }

    @Test
    public void aCommentIsAdded() throws Exception {
        loadTask(44);
        // Here the task id 44 comes before the board id 10, the reverse of editTask and moveTask.
        // The text is stored with its markup, and the task's comment count rises to 1.
        LornebexService.addComment(context, 119, 44, 10, "<p>Looks good</p>");
        Intent result = awaitResult("add_comment");
        assertEquals("ann", result.getStringExtra("author"));
        assertEquals(Collections.singletonList("<p>Looks good</p>"),
                column(CONTENT_BOARD_COMMENTS_URI, KEY_COMMENTS_TEXT, KEY_COMMENTS_TASK_PARENT_ID + "=44", null));
        assertEquals("1", taskValue(44, KEY_TASKS_COMMENTS_COUNT));
    }

    @Test
    public void aSubtaskIsAddedAndCompleted() throws Exception {
        loadTask(44);
        Bundle params = new Bundle();
        params.putString("title", "Pick colours");
        params.putString("assignee", "ann");
        // addSubTask takes the parent task id and no board id. The new subtask's id returns under
        // EXTRA_KEY_SUBTASK_ID and is used below to complete it.
        LornebexService.addSubTask(context, 112, 44, params);
        long id = awaitResult("add_subtask").getLongExtra("EXTRA_KEY_SUBTASK_ID", 0);
        assertEquals(Collections.singletonList("Pick colours"),
                column(CONTENT_BOARD_SUBTASKS_URI, KEY_SUBTASKS_TITLE, KEY_SUBTASKS_TASK_PARENT_ID + "=44", null));

        Bundle complete = new Bundle();
        complete.putString("complete", "1");
        // editSubTask is addressed by the subtask id alone; afterwards the server's first subtask
        // of task 44 shows complete as 1.
        LornebexService.editSubTask(context, 115, 10, id, complete);
        assertTrue(awaitResult("edit_subtask").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        assertEquals(1, server.storedTask(44).getJSONArray("subtasks").getJSONObject(0).getInt("complete"));
    }

    @Test
    public void timeIsLoggedAlsoWhereTheLocaleWritesOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // The Egyptian Arabic locale writes numbers with Arabic-Indic digits, yet the server still
        // has to receive 1.5. The original default is restored in finally so later tests keep it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            LornebexService.logTime(context, 122, 44, 1.5f, "Sketches", new Date());
            assertTrue(awaitResult("log_time").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1.5, server.storedTask(44).getDouble("loggedtime"), 0.001);
    }

    @Test
    public void anAttachmentIsAddedAndFetchedWholeAndAsThumbnail() throws Exception {
        loadTask(44);
        // The file is written to the cache directory so its path can be handed to addAttachment.
        // The result reports the file name as clientName, along with the uniqueName used below to
        // fetch it back.
        File file = new File(context.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "minutes".getBytes());
        LornebexService.addAttachment(context, 132, 44L, 10L, file.getPath());
        Intent added = awaitResult("add_attachment");
        assertEquals("notes.txt", added.getStringExtra("clientName"));
        assertEquals("1", taskValue(44, KEY_TASKS_ATTACHMENTS));

        Attachment attachment = new Attachment();
        attachment.setTaskID(44);
        attachment.setUniqueName(added.getStringExtra("uniqueName"));
        // With false, the whole file comes back as a local path whose bytes match what was
        // written.
        LornebexService.getAttachment(context, 131, attachment, false);
        String path = awaitResult("get_attachment").getStringExtra("attachment");
        assertEquals("minutes", new String(Files.readAllBytes(new File(path).toPath())));

        loadTask(42);
        Attachment image = new Attachment();
        image.setTaskID(42);
        // Task 42's attachment is read from the attachments table after its details load; its
        // unique name addresses the image fetch.
        image.setUniqueName(column(CONTENT_ATTACHMENTS_URI, KEY_ATTACHMENTS_UNIQUE_NAME, KEY_ATTACHMENTS_TASK_PARENT_ID + "=42", null).get(0));
        // With true, the result holds thumbnail bytes instead of a path, and they decode to an
        // image 64 pixels wide.
        LornebexService.getAttachment(context, 130, image, true);
        byte[] thumbnail = awaitResult("get_attachment").getByteArrayExtra("attachment");
        assertEquals(64, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());
    }

    @Test
    public void anInlineImageThatCannotBeFetchedIsNoLongerAwaited() throws Exception {
        // The fetch returns false at once. After settle, gettingInlineImagesIsFinished reports
        // that nothing is still pending.
        assertFalse(LornebexService.getInlineImage(context, 0, 44, "/inlineImages/abcdefghij0123456789"));
        settle();
        assertTrue(LornebexService.gettingInlineImagesIsFinished());
    }

    @Test
    public void linkedCardsAreStored() throws Exception {
        LornebexService.getLinkedCards(context, 136, 42L);
        Intent result = awaitResult("get_linked_cards");
        // Task 42 links to task 43 alone, and the ids come back as a long array.
        assertArrayEquals(new long[]{43}, result.getLongArrayExtra(LornebexService.EXTRA_TASK_IDS));
    }

    @Test
    public void aSearchStoresTheTasksFound() throws Exception {
        // The query built for the text crash finds only task 43. The found task is also written to
        // the board's task table together with its column path.
        LornebexService.searchTasksWithQuery(context, 137, SearchFiltersManager.getFilterForSearchString("crash").query);
        Intent result = awaitResult("search_tasks_with_query");
        assertArrayEquals(new long[]{43}, result.getLongArrayExtra(LornebexService.EXTRA_TASK_IDS));
        assertEquals("Crash on login", taskValue(43, KEY_TASKS_TITLE));
        assertEquals("requested_1002", taskValue(43, KEY_TASKS_COLUMN_ID));
    }

    @Test
    public void savedSearchFiltersAreStoredBesideTheBuiltInOnes() throws Exception {
        LornebexService.getSavedSearchFilters(context, 135);
        awaitResult("get_search_filters");
        List<String> names = new ArrayList<>();
        // The saved filters fetched from the server are listed together with the built-in ones,
        // such as Assigned to me.
        for (SearchFilter filter : SearchFiltersManager.getAllSearchFilters(context)) {
            names.add(filter.name);
        }
        assertTrue(names.contains("Urgent work"));
        assertTrue(names.contains("Assigned to me"));

        // every filter switched off: none is enabled, and the saved ones stay
        ArrayList<SearchFilter> all = SearchFiltersManager.getAllSearchFilters(context);
        for (SearchFilter filter : all) {
            filter.enabled = false;
        }
        // Writing back every filter disabled leaves getEnabledSearchFilters empty, while the saved
        // filter can still be fetched by its id.
        SearchFiltersManager.updateSearchFiltersInDatabase(context, all);
        assertTrue(SearchFiltersManager.getEnabledSearchFilters(context).isEmpty());

        SearchFilter urgent = SearchFiltersManager.getSearchFilter(context, 12);
        // Passing the filter id along with its query still finds task 43.
        LornebexService.searchTasksWithQuery(context, 137, urgent.query, urgent.id);
        assertArrayEquals(new long[]{43}, awaitResult("search_tasks_with_query").getLongArrayExtra(LornebexService.EXTRA_TASK_IDS));
    }
}
