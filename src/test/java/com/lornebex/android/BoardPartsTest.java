/*
 * Tests three screens reached from the board list after signing in: the Flutter search screen, the
 * notifications list and the custom-field picker. The search screen answers filter and task
 * queries over its method channel. A tapped notification row opens a task or a board. The picker
 * returns the chosen field as its activity result. Started activities are read from Robolectric
 * shadows rather than launched, and Dart-side calls go through the cached engine's executor from
 * BoardTest.dart().
 */
package com.lornebex.android;

import static com.lornebex.android.BoardTest.dart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.android.BoardTest.Reply;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.CustomField;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Search, the notifications list and the custom-field picker. */
@RunWith(RobolectricTestRunner.class)
public class BoardPartsTest extends ServerTestBase {

    /**
     * Runs before every test, so each one starts signed in.
     */
    @Before
    public void signIn() {
        signInAsAnn();
    }

    /**
     * Sends one call on the search data channel as if it came from Dart, then runs settle() until
     * the Reply is answered, for at most 50 rounds. A reply still unanswered after that comes back
     * with a null value.
     */
    private static Reply search(String method, String arguments) throws Exception {
        Reply reply = new Reply();
        dart().callFromDart(FlutterSearchFiltersActivity.CHANNEL_SEARCH_DATA, new MethodCall(method, arguments), reply);
        for (int i = 0; i < 50 && !reply.answered; i++) {
            settle();
        }
        return reply;
    }

    /**
     * Collects each task's title in array order. "[]" gives an empty list, and an element with no
     * title string makes getString throw.
     */
    private static List<String> titles(String tasksJson) throws Exception {
        JSONArray tasks = new JSONArray(tasksJson);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++) {
            titles.add(tasks.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    public void searchOffersTheFiltersAndFindsTasks() throws Exception {
        // Requests the saved search filters before the board list opens. Their names are checked
        // below through getSearchFilters.
        LornebexService.getSavedSearchFilters(context, 135);
        BoardViewActivity boards = Robolectric.buildActivity(BoardViewActivity.class).setup().get();
        settle();
        boards.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // Choosing the search item only records the intent, so the search screen is built from it
        // by hand next.
        Intent intent = shadowOf(boards).getNextStartedActivity();
        assertEquals(FlutterSearchFiltersActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(FlutterSearchFiltersActivity.class, intent).setup();
        // The first call the search screen sends on the navigation channel must be
        // showSearchScreen.
        assertEquals("showSearchScreen", dart().getSentMethodCalls(FlutterBoardActionsBaseActivity.CHANNEL_NAVIGATION).get(0).method);

        JSONArray filters = new JSONArray((String) search("getSearchFilters", "{}").value);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < filters.length(); i++) {
            names.add(filters.getJSONObject(i).getString("name"));
        }
        assertTrue(names.contains("Assigned to me"));
        assertTrue(names.contains("Urgent work"));

        // The same single task is found by the search string "crash" and by filter 12. "crash"
        // finds "Crash on login", so the text match ignores case.
        assertEquals(List.of("Crash on login"), titles((String) search("searchTasks", "{\"searchString\":\"crash\"}").value));
        assertEquals(List.of("Crash on login"), titles((String) search("searchTasks", "{\"filterId\":12}").value));
        // a search that finds nothing answers with an empty list
        assertEquals(List.of(), titles((String) search("searchTasks", "{\"searchString\":\"no such task\"}").value));
    }

    /**
     * Inserts one notification for board 10 through the content provider. Only the default action
     * and the task-id list vary between calls; the message, summary, timestamp and history ids
     * stay fixed.
     */
    private void storeNotification(String action, String taskIds) {
        ContentValues row = new ContentValues();
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_MESSAGE, "bob moved a task");
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_SUMMARY, "Roadmap");
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_TIMESTAMP, 1_700_000_000L);
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_DEFAULT_ACTION, action);
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_BOARD_ID, 10);
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_TASK_IDS, taskIds);
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_HISTORY_IDS, "[70]");
        row.put(LornebexContentProvider.KEY_NOTIFICATIONS_CATEGORY, "RemoteNotificationCategory");
        context.getContentResolver().insert(LornebexContentProvider.CONTENT_NOTIFICATIONS_URI, row);
    }

    /**
     * Builds a fresh board list on each call, opens the notifications through the menu and taps
     * the row at the given position. The list must hold exactly the two stored rows. The returned
     * intent is the one that tap started, read from that board list's shadow.
     */
    private Intent tapNotification(int position) throws Exception {
        BoardViewActivity boards = Robolectric.buildActivity(BoardViewActivity.class).setup().get();
        settle();
        boards.onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
        settle();
        NotificationsListFragment list = (NotificationsListFragment) boards.getSupportFragmentManager().findFragmentByTag("NotificationsListFragment");
        ListView rows = list.getView().findViewById(R.id.fnl_notifications_list);
        assertEquals(2, rows.getAdapter().getCount());
        TextView text = rows.getAdapter().getView(position, null, rows).findViewById(R.id.nv_text);
        assertEquals("bob moved a task", text.getText().toString());
        // The clicked row is a newly inflated view with no recycled view, paired with the
        // adapter's id for the same position.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getAdapter().getItemId(position));
        return shadowOf(boards).getNextStartedActivity();
    }

    @Test
    public void aTappedNotificationOpensItsTaskOrItsBoard() throws Exception {
        // Both rows carry task 42 and board 10. The test expects position 0 to be the
        // OpenTaskComments row and position 1 the OpenBoard row.
        storeNotification("OpenTaskComments", "[42]");
        storeNotification("OpenBoard", "[42]");
        Intent task = tapNotification(0);
        assertEquals(TaskDetailsActivity.class.getName(), task.getComponent().getClassName());
        // getLongExtra falls back to 0, so a missing extra fails this assertion instead of
        // throwing.
        assertEquals(42, task.getLongExtra("EXTRA_KEY_TASK_ID", 0));

        Intent board = tapNotification(1);
        assertEquals(BoardViewActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(10, board.getLongExtra("EXTRA_KEY_BOARD_ID", 0));

        // With the Flutter task-details preference on, the same OpenTaskComments row opens
        // FlutterBoardViewActivity instead. apply() updates the in-memory preferences at once,
        // before the next board list is built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_key_flutter_task_details), true).apply();
        Intent flutterTask = tapNotification(0);
        assertEquals(FlutterBoardViewActivity.class.getName(), flutterTask.getComponent().getClassName());
    }

    @Test
    public void theCustomFieldPickerReturnsTheChosenField() throws Exception {
        // Loads the settings of board 10 and settles before the picker for board 10 is opened.
        LornebexService.getBoardSettings(context, 102, 10, true);
        settle();
        Intent intent = SelectCustomFieldActivity.newIntent(context, 10, new int[]{6});
        SelectCustomFieldActivity picker = Robolectric.buildActivity(SelectCustomFieldActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.scfa_recycler_view);
        // Measuring with unspecified specs and laying out at 1000 by 1000 makes the RecyclerView
        // create its view holders. Without a layout, findViewHolderForAdapterPosition would return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(3, list.getAdapter().getItemCount());
        // The Estimate row at position 1 has no click listener, so it can't be chosen.
        TextView estimate = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Estimate", estimate.getText().toString());
        assertFalse(estimate.hasOnClickListeners());
        // rows recycled between fields that are added and not
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
        // Row 2's holder is bound as row 1 and then back as row 2. Binding row 1 must remove the
        // click listener, and binding row 2 again must restore its original text colour, so
        // recycled rows keep nothing from the field they last showed.
        int colour = ((TextView) row.itemView).getCurrentTextColor();
        list.getAdapter().bindViewHolder(row, 1);
        assertFalse(row.itemView.hasOnClickListeners());
        list.getAdapter().bindViewHolder(row, 2);
        assertEquals(colour, ((TextView) row.itemView).getCurrentTextColor());

        // Clicking the choosable Platform row finishes the picker with RESULT_OK and the
        // CustomField serialized under EXTRA_KEY_CUSTOM_FIELD.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        CustomField chosen = (CustomField) shadowOf(picker).getResultIntent().getSerializableExtra("EXTRA_KEY_CUSTOM_FIELD");
        assertEquals("Platform", chosen.getName());
    }
}
