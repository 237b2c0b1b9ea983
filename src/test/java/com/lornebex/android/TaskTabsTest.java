/*
 * Drives the task-details tabs and the attachment, block and log-time screens under Robolectric,
 * against the server kept by ServerTestBase. Each test builds an activity from an intent and acts
 * through its views, menus or dialogs. It calls settle() after each action that reaches the
 * server, then checks both the screen and the task the server has stored. openTask and
 * clickDialogButton wrap two steps most tests repeat: building and settling an activity, and
 * pressing a button on the newest dialog. tab() and taskIntent are shared with TaskScreenTest.
 */
package com.lornebex.android;

import static com.lornebex.android.TaskScreenTest.tab;
import static com.lornebex.android.TaskScreenTest.taskIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TaskTabsTest extends ServerTestBase {

    /**
     * Runs before each test, so every screen below opens signed in as ann.
     */
    @Before
    public void signIn() {
        signInAsAnn();
    }

    /**
     * setup() takes the activity through create, start and resume. Settling afterwards lets the
     * loading started on opening finish before the caller looks into a tab.
     */
    private TaskDetailsActivity openTask(Intent intent) throws InterruptedException {
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Presses a button, such as DialogInterface.BUTTON_POSITIVE, on the dialog shown most
     * recently. It must be called right after the dialog to press has opened.
     */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    @Test
    public void commentsAreAddedWithMentionsAndAReplyIsPrefilled() throws Exception {
        // The third taskIntent argument differs per tab tested: 3 here, and 2, 1 and 5 in the
        // subtask, attachment and link tests. The reply extra must appear as the comment box's
        // starting text.
        TaskDetailsActivity activity = openTask(taskIntent(context, 42, 3).putExtra("EXTRA_KEY_REPLY_AUTOFILL", "@bob "));
        TaskDetailsCommentsFragment comments = tab(activity, TaskDetailsCommentsFragment.class);
        ListView list = comments.getView().findViewById(R.id.task_comments_list);
        // One comment is listed before any is added; the count of two further down shows the new
        // one was appended.
        assertEquals(1, list.getAdapter().getCount());
        EditText text = comments.getView().findViewById(R.id.comment_details_view_comment);
        assertEquals("@bob ", text.getText().toString());
        // the comment's inline image is shown from its local copy
        String shown = column(com.lornebex.android.Data.LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI, "text", "_id=?", null, "70").get(0);
        String local = shown.substring(shown.indexOf("file://"), shown.indexOf('"', shown.indexOf("file://")));
        assertTrue(new File(Uri.parse(local).getPath()).isFile());

        text.setText("@a");
        // The cursor is put after the two typed characters, as typing would leave it, so the
        // mention popup sees the prefix "a".
        text.setSelection(2);
        PopupWindow suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView names = (ListView) suggestions.getContentView();
        // ann is the first suggestion for "a". Picking it turns "@a" into "@ann ", and the
        // appended text then gives "@ann thanks".
        assertEquals("ann", names.getAdapter().getItem(0));
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        text.append("thanks");
        comments.getView().findViewById(R.id.comment_details_view_add).performClick();
        settle();
        JSONArray stored = server.storedTask(42).getJSONArray("comments");
        // The newest comment is the last element of the stored array, hence index length() - 1.
        assertEquals("@ann thanks", stored.getJSONObject(stored.length() - 1).getString("text"));
        assertEquals(2, list.getAdapter().getCount());

        // a link that no app opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.webkit.WebView page = list.getAdapter().getView(0, null, list).findViewById(R.id.comment_item_view_comment_web_view);
        // True means the web view does not load the URL itself. The test passes only if the
        // unknown scheme is handled without an uncaught exception.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nosuchscheme://open"));
    }

    @Test
    public void aCommentsProgressGoesWithTheScreenThatIsClosedBeforeTheReply() throws Exception {
        // The controller is kept so that the screen can be paused, stopped and destroyed while a
        // comment is still being sent.
        org.robolectric.android.controller.ActivityController<TaskDetailsActivity> screen =
                Robolectric.buildActivity(TaskDetailsActivity.class, taskIntent(context, 44, 3)).setup();
        settle();
        TaskDetailsCommentsFragment comments = tab(screen.get(), TaskDetailsCommentsFragment.class);
        ((EditText) comments.getView().findViewById(R.id.comment_details_view_comment)).setText("Done");
        comments.getView().findViewById(R.id.comment_details_view_add).performClick();
        // progress is read directly from the fragment; it is showing right after the click, before
        // settle().
        assertTrue(comments.progress.isShowing());
        // The activity is destroyed before settling, so the reply arrives for a screen that no
        // longer exists. Its dialog must not be left showing.
        screen.pause().stop().destroy();
        settle();
        assertFalse(comments.progress.isShowing());
    }

    @Test
    public void subtasksAreAddedCompletedRenamedAssignedAndDeleted() throws Exception {
        TaskDetailsActivity activity = openTask(taskIntent(context, 42, 2));
        TaskDetailsSubTasksFragment subtasks = tab(activity, TaskDetailsSubTasksFragment.class);
        View view = subtasks.getView();
        ((EditText) view.findViewById(R.id.subtask_details_view_description)).setText("Write tests");
        ((Spinner) view.findViewById(R.id.subtask_details_view_assignee)).setSelection(1);
        view.findViewById(R.id.subtasks_details_view_add).performClick();
        settle();
        JSONArray stored = server.storedTask(42).getJSONArray("subtasks");
        assertEquals("Write tests", stored.getJSONObject(2).getString("title"));
        assertEquals("ann", stored.getJSONObject(2).getString("assignee"));

        ListView list = view.findViewById(R.id.task_subtasks_list);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is the second subtask; ticking its checkbox is stored as complete = 1.
        SubTaskItemView sync = (SubTaskItemView) list.getAdapter().getView(1, null, list);
        ((CheckBox) sync.findViewById(R.id.subtask_item_view_complete)).performClick();
        settle();
        assertEquals(1, server.storedTask(42).getJSONArray("subtasks").getJSONObject(1).getInt("complete"));

        SubTaskItemView added = (SubTaskItemView) list.getAdapter().getView(2, null, list);
        // In a row's popup menu, ids 1, 2 and 3 act here as delete, rename and assign, as the
        // dialogs that follow show.
        added.menu.getMenu().performIdentifierAction(2, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's view is the EditText itself, which is why this cast works.
        EditText title = (EditText) shadowOf(rename).getView();
        title.setText("Write more tests");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        settle();
        added.menu.getMenu().performIdentifierAction(3, 0);
        // Item 2 of the assignee list dialog is stored as bob.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        assertEquals("Write more tests", server.storedTask(42).getJSONArray("subtasks").getJSONObject(2).getString("title"));
        assertEquals("bob", server.storedTask(42).getJSONArray("subtasks").getJSONObject(2).getString("assignee"));

        added.menu.getMenu().performIdentifierAction(1, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        settle();
        // Confirming the delete of the added subtask leaves the two the task started with.
        assertEquals(2, server.storedTask(42).getJSONArray("subtasks").length());
    }

    @Test
    public void attachmentsShowThumbnailsAndAreAddedFromAFileAndTheCamera() throws Exception {
        // Reports a camera on the device before the screen opens, for the take-photo option used
        // later.
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        TaskDetailsActivity activity = openTask(taskIntent(context, 42, 1));
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        RecyclerView strip = details.getView().findViewById(R.id.task_details_fragment_attachments_scroll);
        // A RecyclerView makes view holders only when laid out. Measuring it and laying it out at
        // 1000 by 200 makes findViewHolderForAdapterPosition(0) return a holder instead of null.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        ImageView thumbnail = strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.attachmentItemImageView);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        // a file chosen in another app comes back as a content URI
        File picked = new File(context.getCacheDir(), "picked/notes.txt");
        // The file lives under the cache dir so that FileProvider can give it a content URI.
        // getUriForFile throws if the authority or path is not one the app's provider declares.
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "notes".getBytes());
        details.getView().findViewById(R.id.taskDetailsFragment_FabAddAttachment).performClick();
        settle();
        ((SelectAttachmentBottomSheet) activity.getSupportFragmentManager().findFragmentByTag(SelectAttachmentBottomSheet.TAG)).getDialog()
                .findViewById(R.id.bottomSheetSelectAttachment_selectFileOption).performClick();
        // The picker is started for a result. Feeding that same intent back with RESULT_OK and the
        // content URI as data plays the other app's answer.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(context, "com.lornebex.android.fileprovider", picked)));
        settle();
        JSONArray stored = server.storedTask(42).getJSONArray("attachments");
        // Index 1, because the task's one existing attachment sits at 0; the stored name is the
        // picked file's name.
        assertEquals("notes.txt", stored.getJSONObject(1).getString("clientName"));

        // the camera app writes the photo where it was asked to
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        details.getView().findViewById(R.id.taskDetailsFragment_FabAddAttachment).performClick();
        settle();
        ((SelectAttachmentBottomSheet) activity.getSupportFragmentManager().findFragmentByTag(SelectAttachmentBottomSheet.TAG)).getDialog()
                .findViewById(R.id.bottomSheetSelectAttachment_takePhotoOption).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app names the photo's destination in EXTRA_OUTPUT. A 40 by 30 JPEG is written there
        // through the content resolver, and RESULT_OK comes back with no data, as a camera app
        // does when given an output URI.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        stored = server.storedTask(42).getJSONArray("attachments");
        // Three attachments now: the original, notes.txt and the photo, whose name ends in .jpg.
        assertEquals(3, stored.length());
        assertTrue(stored.getJSONObject(2).getString("clientName").endsWith(".jpg"));
    }

    @Test
    public void theSlideshowShowsSendsOpensAndDownloads() throws Exception {
        // Position 0 opens the first attachment, mockup.png, as the title check confirms.
        Intent intent = new Intent(context, AttachmentsActivity.class).putExtra("EXTRA_KEY_TASK_ID", 42L)
                .putExtra(AttachmentsActivity.EXTRA_KEY_POSITION, 0);
        // Task data is loaded before the activity is built; the intent itself carries only the
        // task id and a position.
        LornebexServiceTaskLoad.load(context);
        AttachmentsActivity slideshow = Robolectric.buildActivity(AttachmentsActivity.class, intent).setup().get();
        settle();
        AttachmentFragment page = tab(slideshow, AttachmentFragment.class);
        ImageView image = page.getView().findViewById(R.id.attachmentFragmentImageView);
        assertNotNull(image.getDrawable());
        assertEquals("mockup.png", slideshow.getSupportActionBar().getTitle().toString());

        page.onOptionsItemSelected(new RoboMenuItem(R.id.attachmentMenuSend));
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so the
        // action is read from there.
        Intent send = shadowOf(slideshow).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.attachmentMenuView));
        Intent view = shadowOf(slideshow).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // a file type that the device does not know
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).clearMappings();
        // With no MIME mappings, the download is still written as mockup.png in the app's
        // Downloads directory.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.attachmentMenuDownload));
        assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mockup.png").exists());
        // the download still needs one
        android.app.DownloadManager downloads = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // The download manager records it with the generic application/octet-stream type.
        assertEquals("application/octet-stream", shadowOf(downloads).getCompletedDownload(0).getMimeType());
    }

    @Test
    public void aFailedAttachmentIsAskedForOnceAndShownAfterRetry() throws Exception {
        LornebexServiceTaskLoad.load(context);
        server.failNextRequest();
        // The count is taken after the load, so only the slideshow's requests are counted. Exactly
        // one is made, with no retry after the failure until the user asks.
        int requests = server.requests().size();
        AttachmentsActivity slideshow = Robolectric.buildActivity(AttachmentsActivity.class, new Intent(context, AttachmentsActivity.class)
                .putExtra("EXTRA_KEY_TASK_ID", 42L).putExtra(AttachmentsActivity.EXTRA_KEY_POSITION, 0)).setup().get();
        settle();
        assertEquals(requests + 1, server.requests().size());
        // The failure puts an ErrorFragment in the page. Its refresh button requests the image
        // again, and after settling an AttachmentFragment with the image is shown.
        tab(slideshow, ErrorFragment.class).getView().findViewById(R.id.error_fragment_refresh).performClick();
        settle();
        assertNotNull(((ImageView) tab(slideshow, AttachmentFragment.class).getView().findViewById(R.id.attachmentFragmentImageView)).getDrawable());
    }

    @Test
    public void aTaskIsBlockedItsReasonEditedAndUnblocked() throws Exception {
        LornebexServiceTaskLoad.load(context);
        // The same intent opens all three screens below. What the main button does follows the
        // task's state at opening: block first, then unblock.
        Intent block = new Intent(context, BlockTaskActivity.class).putExtra("EXTRA_KEY_BOARD_ID", 10L).putExtra("EXTRA_KEY_TASK_ID", 44L);
        BlockTaskActivity screen = Robolectric.buildActivity(BlockTaskActivity.class, block).setup().get();
        ((EditText) screen.findViewById(R.id.block_task_reason_text_view)).setText("Waiting for design");
        screen.findViewById(R.id.block_task_block_button).performClick();
        settle();
        assertEquals(1, server.storedTask(44).getInt("blocked"));
        // The screen reports RESULT_OK to its caller once blocking has gone through.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        BlockTaskActivity again = Robolectric.buildActivity(BlockTaskActivity.class, block).setup().get();
        assertEquals(again.getString(R.string.unblock_task_button_title), ((Button) again.findViewById(R.id.block_task_block_button)).getText().toString());
        ((EditText) again.findViewById(R.id.block_task_reason_text_view)).setText("Waiting for review");
        // The reason is edited through its own button; only blockedreason changes, and the third
        // screen still finds the task blocked.
        again.findViewById(R.id.block_task_edit_reason_button).performClick();
        settle();
        assertEquals("Waiting for review", server.storedTask(44).getString("blockedreason"));

        BlockTaskActivity third = Robolectric.buildActivity(BlockTaskActivity.class, block).setup().get();
        // On a blocked task the same button unblocks, stored as blocked = 0.
        third.findViewById(R.id.block_task_block_button).performClick();
        settle();
        assertEquals(0, server.storedTask(44).getInt("blocked"));
    }

    @Test
    public void timeIsLoggedAndTheWorklogTotalsIt() throws Exception {
        LogTimeActivity logTime = Robolectric.buildActivity(LogTimeActivity.class, LogTimeActivity.newIntent(context, 42L, 10L)).setup().get();
        settle();
        LogTimeLogFragment form = tab(logTime, LogTimeLogFragment.class);
        View view = form.getView();
        ((EditText) view.findViewById(R.id.logtime_log_time)).setText("90");
        ((Spinner) view.findViewById(R.id.logtime_log_timeunit)).setSelection(0);
        ((EditText) view.findViewById(R.id.logtime_log_description)).setText("Review");
        view.findViewById(R.id.logtime_log_logtime).performClick();
        settle();
        assertEquals(1.5, server.storedTask(42).getDouble("loggedtime"), 0.001);
        // The expected total fills the total_logged_time format with the float 1.5, so that format
        // string decides the digits shown.
        assertEquals(String.format(logTime.getString(R.string.total_logged_time), 1.5f),
                ((TextView) view.findViewById(R.id.logtime_total_time)).getText().toString());
        // The worklog list now holds the one entry just logged.
        assertEquals(1, ((ListView) view.findViewById(R.id.logtime_worklog_list)).getAdapter().getCount());

        // a second log is answered once: one refresh of the task details
        long refreshes = server.requests().stream().filter(r -> r.contains("get_task_details")).count();
        ((EditText) view.findViewById(R.id.logtime_log_time)).setText("30");
        // Counts get_task_details requests before and after this second log. The difference is the
        // refreshes it caused, and 30 more minutes bring the total to 2.0 hours.
        view.findViewById(R.id.logtime_log_logtime).performClick();
        settle();
        assertEquals(2.0, server.storedTask(42).getDouble("loggedtime"), 0.001);
        assertEquals(refreshes + 1, server.requests().stream().filter(r -> r.contains("get_task_details")).count());

        // no number: the minimum value alert
        ((EditText) view.findViewById(R.id.logtime_log_time)).setText(".");
        // A lone dot gives no number. The alert is already shown after the click, so its message
        // is read without settle().
        view.findViewById(R.id.logtime_log_logtime).performClick();
        assertEquals(logTime.getString(R.string.logtime_min_value_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void whenTheTaskCannotBeLoadedTheLogTimeScreenShowsTheErrorWithoutItsProgress() throws Exception {
        server.failNextRequest();
        LogTimeActivity logTime = Robolectric.buildActivity(LogTimeActivity.class, LogTimeActivity.newIntent(context, 42L, 10L)).setup().get();
        settle();
        // After the failed load, the progress dialog must be gone while the error alert stays
        // showing.
        assertFalse(logTime.progress.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tabsAttachedWithoutATaskCloseTheScreen() {
        // Each tab is added to a bare FragmentActivity whose intent names no task, and is held at
        // CREATED. The host must already be finishing by then.
        for (androidx.fragment.app.Fragment tab : new androidx.fragment.app.Fragment[]{new TaskDetailsHistoryFragment(),
                new TaskDetailsCommentsFragment(), new TaskDetailsLinksFragment(), new TaskDetailsSubTasksFragment()}) {
            androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(tab, "tab")
                    .setMaxLifecycle(tab, androidx.lifecycle.Lifecycle.State.CREATED).commitNow();
            assertTrue(host.isFinishing());
        }
    }

    @Test
    public void linkedCardsAreShownAndOpen() throws Exception {
        TaskDetailsActivity activity = openTask(taskIntent(context, 42, 5));
        TaskDetailsLinksFragment links = tab(activity, TaskDetailsLinksFragment.class);
        ListView list = links.getView().findViewById(R.id.task_links_list);
        // The task has one linked card. Clicking its row starts another TaskDetailsActivity for
        // task 43; a missing extra would read as the default 0 and fail.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Crash on login", ((TextView) row.findViewById(R.id.cl_card_title)).getText().toString());
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(43, opened.getLongExtra("EXTRA_KEY_TASK_ID", 0));
    }
}
