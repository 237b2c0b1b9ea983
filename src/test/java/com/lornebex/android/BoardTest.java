/*
 * Drives BoardViewActivity and FlutterBoardViewActivity against the test server while signed in.
 * It covers the board list and its refresh, starring boards with the favourites filter, opening a
 * board into Flutter with its workflow data, and the error screen for a server failure or no
 * network. Board list rows are read back as texts through the adapter. What the native side sent
 * to Dart is read from the calls recorded on the cached engine's executor. dart(), Reply and the
 * channel helpers are static, and BoardPartsTest reuses dart() and Reply.
 */
package com.lornebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Model.Board;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoardTest extends ServerTestBase {

    @Before
    public void signIn() {
        signInAsAnn();
    }

    /**
     * Settles after setup, so pending loading has run before a test looks at the content.
     */
    private BoardViewActivity openBoards() throws InterruptedException {
        BoardViewActivity activity = Robolectric.buildActivity(BoardViewActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * In these tests the content is a BoardSelectionFragment or an ErrorFragment. The casts in
     * rows and tapRow need the former.
     */
    private static Fragment content(BoardViewActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.boardviewactivity_content);
    }

    /** The texts of the board list's rows: project headers and board names. */
    private static List<String> rows(BoardViewActivity activity) {
        ListView list = ((BoardSelectionFragment) content(activity)).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.board_listitem_boardname);
            TextView project = row.findViewById(R.id.board_listitem_header_projectname);
            // A row with a board-name view gives that name; otherwise it is a project header. A
            // visible header shows as "# " plus its name, and a hidden one as "". For example, the
            // Product header shows as "" once its only board is no longer a favourite.
            rows.add(name != null ? name.getText().toString() : project.getVisibility() == View.VISIBLE ? "# " + project.getText() : "");
        }
        return rows;
    }

    private static void tapRow(BoardViewActivity activity, String text) {
        ListView list = ((BoardSelectionFragment) content(activity)).getListView();
        // The text must match a row exactly.
        int position = rows(activity).indexOf(text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /**
     * The engine must be in FlutterEngineCache under "my_engine_id" before any Dart call is played
     * or read.
     */
    static DartExecutor dart() {
        return FlutterEngineCache.getInstance().get("my_engine_id").getDartExecutor();
    }

    /**
     * Keeps only the method names, in the order of the recorded list, without their arguments.
     */
    static List<String> sent(String channel) {
        List<String> methods = new ArrayList<>();
        for (MethodCall call : dart().getSentMethodCalls(channel)) {
            methods.add(call.method);
        }
        return methods;
    }

    /**
     * Scans backwards, so the most recent call of that method wins. Its arguments' string form is
     * parsed as a JSON object, and the test fails if the method was never sent on that channel.
     */
    static JSONObject lastSent(String channel, String method) throws Exception {
        List<MethodCall> calls = dart().getSentMethodCalls(channel);
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).method.equals(method)) {
                return new JSONObject(calls.get(i).arguments.toString());
            }
        }
        throw new AssertionError(method + " was not sent on " + channel);
    }

    /** What the Dart side gets back for a method call. */
    static final class Reply implements io.flutter.plugin.common.MethodChannel.Result {
        /**
         * Set only by success; it stays null after error or notImplemented.
         */
        Object value;
        /**
         * Keeps only the error message; the code and details are dropped.
         */
        String error;
        boolean notImplemented;
        /**
         * Each of the three callbacks sets this flag, so search() stops polling on any kind of
         * answer.
         */
        boolean answered;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorMessage;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }

    @Test
    public void theBoardListShowsProjectsAndBoardsAndRefreshes() throws Exception {
        BoardViewActivity activity = openBoards();
        assertEquals(Arrays.asList("# Product", "Roadmap", "# Operations", "Support"), rows(activity));

        SwipeRefreshLayout swipe = content(activity).getView().findViewById(R.id.swiperefresh);
        // Counts requests before the refresh, so only the requests made by the refresh are checked
        // for the boards fetch.
        int requests = server.requests().size();
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
        settle();
        assertTrue(server.requests().subList(requests, server.requests().size()).contains("POST /index.php/api/lornebex/get_projects_and_boards/"));
        assertTrue(content(activity) instanceof BoardSelectionFragment);
        // The refresh indicator must be off again once the reload has settled.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void boardsAreStarredAndTheFavouritesFilterShowsThem() throws Exception {
        BoardViewActivity activity = openBoards();
        ListView list = ((BoardSelectionFragment) content(activity)).getListView();
        int support = rows(activity).indexOf("Support");
        // Starring Support adds board 11 to user 1's favourites. Board 10 (Roadmap) was already a
        // favourite.
        list.getAdapter().getView(support, null, list).findViewById(R.id.board_listitem_favourite).performClick();
        settle();
        assertEquals(Arrays.asList(10L, 11L), server.favouriteBoards(1));

        // The filter state is stored in preferences. With both boards starred, all four rows stay.
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_favourite));
        settle();
        assertTrue(LornebexPreferences.getShowOnlyFavouriteBoards(context));
        assertEquals(Arrays.asList("# Product", "Roadmap", "# Operations", "Support"), rows(activity));

        int roadmap = rows(activity).indexOf("Roadmap");
        list.getAdapter().getView(roadmap, null, list).findViewById(R.id.board_listitem_favourite).performClick();
        settle();
        // Unstarring Roadmap leaves only 11. The Product header row stays in the list but is
        // hidden, which gives the "" row.
        assertEquals(Arrays.asList(11L), server.favouriteBoards(1));
        assertEquals(Arrays.asList("", "# Operations", "Support"), rows(activity));
    }

    @Test
    public void openingABoardShowsItsFirstWorkflowInFlutter() throws Exception {
        BoardViewActivity activity = openBoards();
        tapRow(activity, "Roadmap");
        settle();
        Intent flutter = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlutterBoardViewActivity.class.getName(), flutter.getComponent().getClassName());
        // The tapped board arrives as a serialized Board with id 10 under boardKey.
        assertEquals(10, ((Board) flutter.getSerializableExtra("boardKey")).getID());

        FlutterBoardViewActivity board = Robolectric.buildActivity(FlutterBoardViewActivity.class, flutter).setup().get();
        settle();
        // Once set up and settled, the board screen has sent exactly one navigation call.
        assertEquals(Arrays.asList("showBoardScreen"), sent(FlutterBoardActionsBaseActivity.CHANNEL_NAVIGATION));
        JSONObject user = lastSent(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA, "userData");
        assertEquals("1", user.getString("userId"));
        // lastSent reads the newest call of each method. This matters below, where switching the
        // workflow sends the structure and tasks again.
        JSONObject structure = lastSent(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA, "workflowStructure");
        assertEquals("Development", structure.getJSONObject("workflow").getString("name"));
        // both levels: the parent "In progress" and its two columns
        assertEquals(7, structure.getJSONArray("columns").length());
        JSONArray tasks = lastSent(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA, "workflowTasks").getJSONArray("tasks");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++) {
            titles.add(tasks.getJSONObject(i).getString("title"));
        }
        // The check is by size and containment, so the three tasks may come in any order.
        assertEquals(3, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("Offline mode", "Crash on login", "Dark theme")));

        // several workflows: the chooser switches to the initiatives
        dart().callFromDart(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_ACTIONS, new MethodCall("chooseWorkflow", "{}"), new Reply());
        // Item 1 is the chooser dialog's second entry. After settling, the newest structure and
        // tasks describe Initiatives.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("Initiatives", lastSent(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA, "workflowStructure")
                .getJSONObject("workflow").getString("name"));
        assertEquals("Mobile first", lastSent(FlutterBoardActionsBaseActivity.CHANNEL_BOARD_DATA, "workflowTasks")
                .getJSONArray("tasks").getJSONObject(0).getString("title"));
    }

    @Test
    public void aServerErrorShowsTheErrorScreenWhoseRefreshTriesAgain() throws Exception {
        // Only the first request fails. The list opens on the ErrorFragment, and its refresh
        // button retries and gets the board list.
        server.failNextRequest();
        BoardViewActivity activity = openBoards();
        assertTrue(content(activity) instanceof ErrorFragment);
        TextView caption = content(activity).getView().findViewById(R.id.error_fragment_caption);
        assertTrue(caption.getText().toString().startsWith("The server is out of order"));

        content(activity).getView().findViewById(R.id.error_fragment_refresh).performClick();
        settle();
        assertTrue(content(activity) instanceof BoardSelectionFragment);
    }

    @Test
    public void offlineTheErrorScreenSaysSo() throws Exception {
        // With no active network, no request reaches the server, and the caption starts with the
        // connection-problem string.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        BoardViewActivity activity = openBoards();
        TextView caption = content(activity).getView().findViewById(R.id.error_fragment_caption);
        assertTrue(caption.getText().toString().startsWith(activity.getString(R.string.exception_error_connection_problem)));
        assertTrue(server.requests().isEmpty());
    }
}
