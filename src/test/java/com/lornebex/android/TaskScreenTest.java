package com.lornebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lornebex.android.Data.LornebexService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest extends ServerTestBase {

    @Before
    public void signIn() {
        signInAsAnn();
    }

    /**
     * Builds an edit-mode intent for a task on board 10, passing the board id as a long and tab as
     * EXTRA_KEY_TAB.
     */
    static Intent taskIntent(android.content.Context context, long taskId, int tab) {
        return new Intent(context, TaskDetailsActivity.class).putExtra("EXTRA_KEY_OPERATION", TaskDetailsActivity.OPERATION_EDIT)
                .putExtra("EXTRA_KEY_BOARD_ID", 10L).putExtra("EXTRA_KEY_TASK_ID", taskId).putExtra("EXTRA_KEY_TAB", tab);
    }

    /**
     * Always opens tab 1, and settles so the requests the activity starts have completed before
     * the caller looks at the views.
     */
    private TaskDetailsActivity openTask(long taskId) throws InterruptedException {
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class, taskIntent(context, taskId, 1)).setup().get();
        settle();
        return activity;
    }

    /**
     * Returns the last fragment of the type that is added and whose view is attached to a parent,
     * so a fragment held by the manager without a view in the layout is skipped. Throws an
     * AssertionError naming the type if none qualifies.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null && fragment.getView().getParent() != null) {
                found = (T) fragment;
            }
        }
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found;
    }

    /**
     * Picks the save item through onOptionsItemSelected with a fake menu item, then settles so the
     * server round trip and the result have happened.
     */
    private void save(TaskDetailsActivity activity) throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        settle();
    }

    /**
     * Reads the message text of the most recent alert dialog, and fails if no dialog has been
     * shown.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTaskLoadsWithItsFiveTabs() throws Exception {
        TaskDetailsActivity activity = openTask(42);
        // The first request must be get_board_settings. The structure and task-details requests
        // are found by indexOf, so they only need to appear somewhere; a missing one makes get(-1)
        // throw.
        assertEquals(java.util.Arrays.asList("POST /index.php/api/lornebex/get_board_settings/",
                "GET /api/v2/boards/10/currentStructure/", "POST /index.php/api/lornebex/get_task_details/"),
                java.util.Arrays.asList(server.requests().get(0), server.requests().get(server.requests().indexOf("GET /api/v2/boards/10/currentStructure/")),
                        server.requests().get(server.requests().indexOf("POST /index.php/api/lornebex/get_task_details/"))));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Five tabs, and the fifth one (index 4) is titled with the links string.
        assertEquals(5, tabs.getTabCount());
        assertEquals(activity.getString(R.string.links), tabs.getTabAt(4).getText().toString());
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        assertEquals("Offline mode", ((EditText) details.getView().findViewById(R.id.task_details_fragment_title)).getText().toString());
        assertEquals("High", ((Spinner) details.getView().findViewById(R.id.task_details_fragment_priority)).getSelectedItem().toString());
        // The action bar title is the edit_task_id format filled with the long id 42.
        assertEquals(String.format(activity.getString(R.string.edit_task_id), 42L), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aNewTaskIsSavedAndReturned() throws Exception {
        // A new-task intent carries a board id and a workflow id but no task id; the board's
        // structure and settings are loaded before the screen starts.
        Intent intent = new Intent(context, TaskDetailsActivity.class).putExtra("EXTRA_KEY_OPERATION", TaskDetailsActivity.OPERATION_NEW)
                .putExtra("EXTRA_KEY_BOARD_ID", 10L).putExtra("EXTRA_KEY_WORKFLOW_ID", 100L);
        LornebexService.getCurrentBoardStructure(context, 0, 10, true);
        LornebexService.getBoardSettings(context, 0, 10, true);
        settle();
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup().get();
        settle();
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        ((EditText) details.getView().findViewById(R.id.task_details_fragment_title)).setText("Widget support");
        save(activity);
        // A successful save finishes the screen with RESULT_OK and returns the new id, which is
        // then looked up on the server; the task is stored with the given title and column 1001.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long id = shadowOf(activity).getResultIntent().getLongExtra("EXTRA_KEY_TASK_ID", 0);
        assertEquals("Widget support", server.storedTask(id).getString("title"));
        assertEquals(1001, server.storedTask(id).getLong("column"));
    }

    @Test
    public void onlyChangedFieldsAreSavedAndAMoveFollows() throws Exception {
        TaskDetailsActivity activity = openTask(44);
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        ((EditText) details.getView().findViewById(R.id.task_details_fragment_title)).setText("Dark mode");
        ((EditText) details.getView().findViewById(R.id.task_details_fragment_size)).setText("5");
        ((Spinner) details.getView().findViewById(R.id.task_details_fragment_column_spinner)).setSelection(4);
        // The title, the size and the column spinner's position 4 were changed. The save must
        // store all three, with position 4 ending up as column 1006.
        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Dark mode", server.storedTask(44).getString("title"));
        assertEquals("5", server.storedTask(44).getString("size"));
        assertEquals(1006, server.storedTask(44).getLong("column"));
        // The last history entry describes the edit. It names the title and leaves out priority
        // and description, which were not touched, showing that only changed fields were sent.
        JSONArray history = server.storedTask(44).getJSONArray("history");
        String change = history.getJSONObject(history.length() - 1).getString("details");
        assertTrue(change, change.contains("title") && !change.contains("priority") && !change.contains("description"));
        // The column change goes out as a separate move_task call, exactly once.
        assertEquals(1, java.util.Collections.frequency(server.requests(), "POST /index.php/api/lornebex/move_task/"));
    }

    @Test
    public void savingWithoutATitleOrAgainstAServerErrorShowsTheError() throws Exception {
        TaskDetailsActivity activity = openTask(44);
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        ((EditText) details.getView().findViewById(R.id.task_details_fragment_title)).setText(" ");
        // A title made of a single space counts as empty: the save is refused with a dialog and
        // the screen stays open.
        save(activity);
        assertEquals(activity.getString(R.string.make_changes_before_save_the_task), dialogMessage());
        assertFalse(activity.isFinishing());

        ((EditText) details.getView().findViewById(R.id.task_details_fragment_title)).setText("Dark mode");
        // The next server request fails, so this save shows the server's message in a dialog. The
        // screen stays open and the stored title keeps its earlier value, "Dark theme".
        server.failNextRequest();
        save(activity);
        assertTrue(dialogMessage().contains("The server is out of order"));
        assertFalse(activity.isFinishing());
        assertEquals("Dark theme", server.storedTask(44).getString("title"));
    }

    @Test
    public void theHistoryTabListsTheEvents() throws Exception {
        // Logs two hours against task 42 before the screen opens, so the history tab has exactly
        // one event to list, shown as "Worklog updated".
        LornebexService.logTime(context, 122, 42, 2f, "Spike", new java.util.Date());
        settle();
        TaskDetailsActivity activity = openTask(42);
        TaskDetailsHistoryFragment history = tab(activity, TaskDetailsHistoryFragment.class);
        ListView list = history.getView().findViewById(R.id.task_history_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView event = list.getAdapter().getView(0, null, list).findViewById(R.id.history_details_historyevent);
        assertEquals("Worklog updated", event.getText().toString());
    }

    @Test
    public void priorityAndColourAreSaved() throws Exception {
        TaskDetailsActivity activity = openTask(44);
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        android.view.View form = details.getView();
        ((Spinner) form.findViewById(R.id.task_details_fragment_priority)).setSelection(3);

        // The colour view opens an alert dialog holding a ColorSelectorView. A colour is chosen on
        // it and confirmed with the positive button, and the main looper is idled so the choice
        // reaches the form.
        form.findViewById(R.id.task_details_fragment_color).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorSelectorView) shadowOf(picker).getView()).onColorSelected(0xFF1E88E5);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Spinner position 3 is stored as "Critical". The ARGB value 0xFF1E88E5 is stored without
        // its alpha byte, as lowercase hex "#1e88e5".
        assertEquals("Critical", server.storedTask(44).getString("priority"));
        assertEquals("#1e88e5", server.storedTask(44).getString("color"));
    }

    /** Selects the value in the spinner that shows it, among the form's views. */
    private static Spinner spinnerOffering(android.view.View view, String value) {
        // Searches depth first. A spinner is checked item by item against the text of its
        // adapter's view, and a group recurses into its children. The first spinner that offers
        // the value is selected and returned, or null if none does. Each item view must be a
        // TextView, or the cast throws.
        if (view instanceof Spinner) {
            android.widget.SpinnerAdapter adapter = ((Spinner) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (value.equals(((TextView) adapter.getView(i, null, (Spinner) view)).getText().toString())) {
                    ((Spinner) view).setSelection(i);
                    return (Spinner) view;
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinnerOffering(((android.view.ViewGroup) view).getChildAt(i), value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCustomFieldAddedFromTheMenuIsSavedWithTheBoardSettingsCached() throws Exception {
        // the board has loaded its settings and structure before it opens the task
        LornebexService.getCurrentBoardStructure(context, 0, 10, true);
        LornebexService.getBoardSettings(context, 0, 10, true);
        settle();
        TaskDetailsActivity activity = openTask(42);
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        // The add button starts the field picker for a result. The test takes that intent and
        // builds the picker from it, lays out the picker's list so view holders exist, clicks the
        // third row (position 2), and hands the picker's result back to the task screen by hand.
        details.getView().findViewById(R.id.taskDetailsFragment_FabAddCustomField).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectCustomFieldActivity picker = Robolectric.buildActivity(SelectCustomFieldActivity.class, pick).setup().get();
        androidx.recyclerview.widget.RecyclerView fields = picker.findViewById(R.id.scfa_recycler_view);
        fields.measure(0, 0);
        fields.layout(0, 0, 1000, 1000);
        fields.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // spinnerOffering both checks that a spinner offers "iOS" and selects it, so the save
        // carries that choice.
        assertTrue(spinnerOffering(details.getView(), "iOS") != null);
        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored custom fields hold "iOS" under key 7 and "8" under key 6.
        assertEquals("iOS", server.storedTask(42).getJSONObject("customFields").getString("7"));
        assertEquals("8", server.storedTask(42).getJSONObject("customFields").getString("6"));
    }

    @Test
    public void descriptionDeadlineTagsLinkTypeAssigneeAndSwimlaneAreSaved() throws Exception {
        TaskDetailsActivity activity = openTask(44);
        TaskDetailsFragment details = tab(activity, TaskDetailsFragment.class);
        android.view.View form = details.getView();
        // the editor's page reports each edit through its JavaScript interface
        Object page = shadowOf((android.webkit.WebView) form.findViewById(R.id.task_details_fragment_description_web_view))
                .getJavascriptInterface("HtmlTextEditor");
        // getDeclaredMethod with setAccessible lets the test call onInput whatever its visibility,
        // on an object it holds only as Object.
        java.lang.reflect.Method onInput = page.getClass().getDeclaredMethod("onInput", String.class);
        onInput.setAccessible(true);
        onInput.invoke(page, "<p>Follow the system setting.</p>");

        form.findViewById(R.id.task_details_fragment_deadline).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        // DatePicker months start at 0, so month 0 is stored as "01" in the deadline.
        picker.updateDate(2027, 0, 20);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ((TagsTokenView) form.findViewById(R.id.task_details_fragment_tags)).addObject("ui");
        ((EditText) form.findViewById(R.id.task_details_fragment_ext_link_edit)).setText("https://example.com/dark");
        // Type and assignee are chosen by their shown text, and the swimlane by position 1, which
        // is stored as lane 2002.
        spinnerOffering(form.findViewById(R.id.task_details_fragment_type), "Bug");
        spinnerOffering(form.findViewById(R.id.task_details_fragment_assignee), "bob");
        ((Spinner) form.findViewById(R.id.task_details_fragment_swimlane_spinner)).setSelection(1);
        // Idles the main looper so that anything posted by these changes runs before the save.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        org.json.JSONObject stored = server.storedTask(44);
        assertEquals("<p>Follow the system setting.</p>", stored.getString("description"));
        assertEquals("2027-01-20", stored.getString("deadline"));
        assertEquals("ui", stored.getString("tags"));
        assertEquals("https://example.com/dark", stored.getString("extlink"));
        assertEquals("Bug", stored.getString("type"));
        assertEquals("bob", stored.getString("assignee"));
        assertEquals(2002, stored.getLong("lane"));
        // The column was not touched and is stored as 1001.
        assertEquals(1001, stored.getLong("column"));
    }
}
