/*
 * Opens the Flutter board screen for board 10 and drives it through its boardActions method
 * channel the way the Dart side would. It checks the replies, the test server's stored tasks and
 * the native screens the calls start. openBoard signs in, loads the board structure and settings,
 * builds the start intent from the first workflow by position, and launches the activity with that
 * intent. call hands a MethodCall with a JSON argument string to the handler and settles until the
 * reply is answered; a reply holds a value, an error or a not-implemented mark. Data pushed back
 * to Dart is read with lastSent on the board-data channel.
 */
package com.lornebex.android;

import static com.lornebex.android.BoardTest.dart;
import static com.lornebex.android.BoardTest.lastSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import com.lornebex.android.BoardTest.Reply;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Board;
import com.lornebex.android.Model.Workflow;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The calls the Dart board makes on the boardActions channel, handed to the handler as Dart would. */
@RunWith(RobolectricTestRunner.class)
public class FlutterBoardActionsTest extends ServerTestBase {

    /**
     * The board screen built in openBoard; refreshReloadsAndBackCloses checks that it finishes.
     */
    private FlutterBoardViewActivity board;

    @Before
    public void openBoard() throws Exception {
        signInAsAnn();
        LornebexService.getCurrentBoardStructure(context, 0, 10, true);
        LornebexService.getBoardSettings(context, 0, 10, true);
        // settle lets both service calls finish, so the workflow rows exist when the query below
        // runs.
        settle();
        Intent intent;
        try (Cursor workflows = context.getContentResolver().query(LornebexContentProvider.CONTENT_WORKFLOWS_URI, null,
                LornebexContentProvider.KEY_WORKFLOW_BOARD_ID + "=10", null, LornebexContentProvider.KEY_WORKFLOW_POSITION)) {
            workflows.moveToFirst();
            // startActivity needs a launching activity. A bare one is built so the intent it
            // starts can be captured here instead of launched.
            android.app.Activity boards = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            FlutterBoardViewActivity.startActivity(boards, new Board(10, "Roadmap"), new Workflow(workflows), null);
            intent = shadowOf(boards).getNextStartedActivity();
        }
        // The screen is built from the captured intent, so it receives the same extras that
        // startActivity put in.
        board = Robolectric.buildActivity(FlutterBoardViewActivity.class, intent).setup().get();
        settle();
    }

    private Reply call(String method, String arguments) throws Exception {
        Reply reply = new Reply();
        dart().callFromDart(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_ACTIONS, new MethodCall(method, arguments), reply);
        // Allows up to 100 rounds of settle. If no answer comes, the reply is returned unanswered
        // and the caller's assertions fail.
        for (int i = 0; i < 100 && !reply.answered; i++) {
            settle();
        }
        return reply;
    }

    private Intent startedScreen(String className) {
        // Takes the next activity the board started and asserts its class, so each check consumes
        // one started intent, in order.
        Intent next = shadowOf(board).getNextStartedActivity();
        assertEquals(className, next.getComponent().getClassName());
        return next;
    }

    @Test
    public void taskDetailsComeAsJson() throws Exception {
        Reply reply = call("getTaskDetails", "{\"taskId\":42,\"boardId\":10}");
        JSONObject task = new JSONObject((String) reply.value);
        assertEquals("Offline mode", task.getString("title"));
        assertEquals(2, task.getJSONArray("subtasks").length());
        assertEquals("bob", task.getJSONArray("comments").getJSONObject(0).getString("author"));
        assertEquals("mockup.png", task.getJSONArray("attachments").getJSONObject(0).getString("clientName"));
        // the inline image was fetched and the description points at the local copy
        assertTrue(task.getString("description").contains("file://"));
    }

    @Test
    public void aTaskIsMovedAndTheTasksAreSentAgain() throws Exception {
        // columnId and laneId arrive as strings of the numeric ids. The server stores column 1006,
        // and the tasks sent back to Dart list the task under the path done_1006.
        Reply reply = call("moveTask", "{\"taskId\":44,\"boardId\":10,\"workflowId\":100,\"columnId\":\"1006\",\"laneId\":\"2002\",\"position\":0}");
        assertTrue(reply.answered);
        assertNull(reply.error);
        assertEquals(1006, server.storedTask(44).getLong("column"));
        JSONArray tasks = lastSent(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA, "workflowTasks").getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getString("taskId").equals("44")) {
                assertEquals("done_1006", tasks.getJSONObject(i).getString("columnId"));
            }
        }
    }

    @Test
    public void tasksAndSubtasksAreDeleted() throws Exception {
        // Task 42 had two subtasks, so deleting subtask 502 leaves one.
        assertNull(call("deleteSubtask", "{\"subtaskId\":502,\"boardId\":10}").error);
        assertEquals(1, server.storedTask(42).getJSONArray("subtasks").length());
        assertNull(call("deleteTask", "{\"taskId\":44,\"boardId\":10}").error);
        assertNull(server.storedTask(44));
    }

    @Test
    public void boardSettingsAndTaskTypesComeAsJson() throws Exception {
        // The settings arrive as one JSON string holding users, tags and custom fields. The task
        // types come from a separate call as a JSON array with Bug first.
        JSONObject settings = new JSONObject((String) call("getBoardSettings", "{\"boardId\":10}").value);
        assertEquals(3, settings.getJSONArray("users").length());
        assertEquals("urgent", settings.getJSONArray("tags").getJSONObject(0).getString("label"));
        assertEquals(3, settings.getJSONArray("customFields").length());
        JSONArray types = new JSONArray((String) call("getBoardTaskTypes", "{\"boardId\":10}").value);
        assertEquals("Bug", types.getJSONObject(0).getString("name"));
    }

    @Test
    public void attachmentsAreShownAndAdded() throws Exception {
        String uniqueName = server.storedTask(42).getJSONArray("attachments").getJSONObject(0).getString("uniqueName");
        // taskId is passed as a string here. The reply value is the raw thumbnail bytes, which
        // decode to an image 64 pixels wide.
        byte[] thumbnail = (byte[]) call("getAttachmentThumbnail", "{\"taskId\":\"42\",\"uniqueName\":\"" + uniqueName + "\"}").value;
        assertEquals(64, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());

        File file = new File(context.getCacheDir(), "plan.txt");
        Files.write(file.toPath(), "plan".getBytes());
        // addAttachment answers with a map rather than a JSON string; the map holds the stored
        // file's clientName.
        Map<?, ?> added = (Map<?, ?>) call("addAttachment", "{\"taskId\":44,\"boardId\":10,\"filePath\":\"" + file.getPath() + "\"}").value;
        assertEquals("plan.txt", added.get("clientName"));

        // openAttachment starts the native attachments screen for the task instead of answering
        // with data.
        call("openAttachment", "{\"taskId\":42,\"attachmentIndex\":0}");
        assertEquals(42, startedScreen(AttachmentsActivity.class.getName()).getLongExtra("EXTRA_KEY_TASK_ID", 0));
    }

    @Test
    public void commentsAndSubtasksAreAddedAndEdited() throws Exception {
        Map<?, ?> comment = (Map<?, ?>) call("addNewComment", "{\"taskId\":44,\"boardId\":10,\"text\":\"Nice\"}").value;
        assertEquals("ann", comment.get("author"));
        Map<?, ?> subtask = (Map<?, ?>) call("addNewSubtask", "{\"taskId\":44,\"title\":\"Icons\",\"assignee\":\"bob\"}").value;
        assertEquals("Icons", subtask.get("title"));
        // The subtask id in the reply map is a Long. It addresses the edit, whose new title the
        // server then shows on the first subtask.
        long id = (Long) subtask.get("id");
        assertNull(call("editSubtask", "{\"subtaskId\":" + id + ",\"boardId\":10,\"title\":\"App icons\"}").error);
        assertEquals("App icons", server.storedTask(44).getJSONArray("subtasks").getJSONObject(0).getString("title"));
    }

    @Test
    public void taskChangesAreSavedAndNewTasksAdded() throws Exception {
        assertNull(call("saveTaskChanges", "{\"taskId\":44,\"boardId\":10,\"title\":\"Dark mode\"}").error);
        assertEquals("Dark mode", server.storedTask(44).getString("title"));

        // The new task's id comes back in the reply map and is also listed first in focusedTasks
        // of the last workflowTasks message.
        Map<?, ?> created = (Map<?, ?>) call("addNewTask", "{\"boardId\":10,\"title\":\"Beta test\",\"movetopath\":\"l_2001_c_backlog_1001\"}").value;
        long id = (Long) created.get("taskId");
        assertEquals("Beta test", server.storedTask(id).getString("title"));
        assertEquals(id, lastSent(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA, "workflowTasks").getJSONArray("focusedTasks").getLong(0));
    }

    @Test
    public void nativeScreensOpenForTheirActions() throws Exception {
        // These calls open native screens instead of replying with data, and each started screen
        // is checked in turn.
        call("openTaskDetails", "{\"taskId\":42,\"boardId\":10}");
        assertEquals(42, startedScreen(TaskDetailsActivity.class.getName()).getLongExtra("EXTRA_KEY_TASK_ID", 0));
        call("logTime", "{\"taskId\":42,\"boardId\":10}");
        startedScreen(LogTimeActivity.class.getName());
        call("blockTask", "{\"taskId\":42,\"boardId\":10}");
        startedScreen(BlockTaskActivity.class.getName());
        call("showAddNewTaskNativeScreen", "{}");
        // Without a task id, the add screen opens TaskDetailsActivity in its OPERATION_NEW mode.
        // shouldUseFlutterTaskDetails answers false.
        assertEquals(TaskDetailsActivity.OPERATION_NEW, startedScreen(TaskDetailsActivity.class.getName()).getIntExtra("EXTRA_KEY_OPERATION", 0));
        assertEquals(Boolean.FALSE, call("shouldUseFlutterTaskDetails", "{}").value);
    }

    @Test
    public void refreshReloadsAndBackCloses() throws Exception {
        // The request count is taken first so that only requests made after refresh are searched
        // for the search call.
        int before = server.requests().size();
        call("refresh", "{}");
        settle();
        assertTrue(server.requests().subList(before, server.requests().size()).contains("GET /apiv3/search"));
        // The handler answers a method it does not know as not implemented, not as an error.
        assertTrue(call("unknownCall", "{}").notImplemented);
        call("backButton", "{}");
        assertTrue(board.isFinishing());
        assertFalse(server.requests().isEmpty());
    }
}
