/*
 * Drives LornebexService board calls against the test server after signInAsAnn and checks what
 * lands in the content provider. Each test starts a service call, blocks on awaitResult with that
 * function's result name, then reads rows back through column, which takes a URI, the column to
 * read, a selection and a sort order and returns the values as strings. The tests are independent
 * of each other. The favourites test runs getProjectsAndBoards first so the board rows exist
 * before their favourite flags are set.
 */
package com.lornebex.android.Data;

import static com.lornebex.android.Data.LornebexContentProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;

import com.lornebex.android.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LornebexServiceBoardTest extends ServerTestBase {

    /**
     * Runs before every test, so each service call below is made by a signed-in user.
     */
    @Before
    public void signIn() {
        signInAsAnn();
    }

    @Test
    public void projectsAndBoardsAreStored() throws Exception {
        LornebexService.getProjectsAndBoards(context, 103);
        awaitResult("get_projects_and_boards");
        // No sort order is passed, so these assertions also fix the order in which the provider
        // returns the board rows.
        assertEquals(Arrays.asList("Support", "Roadmap"), column(CONTENT_BOARDS_URI, KEY_BOARD_NAME, null, null));
        assertEquals(Arrays.asList("Operations", "Product"), column(CONTENT_BOARDS_URI, KEY_PROJECT_NAME, null, null));
    }

    @Test
    public void favouritesAreListedAddedAndRemoved() throws Exception {
        LornebexService.getProjectsAndBoards(context, 103);
        awaitResult("get_projects_and_boards");
        LornebexService.getFavouriteBoards(context, 142);
        awaitResult("get_favourite_boards");
        // After the fetch only board 10 carries the favourite flag, and its id comes back as the
        // string "10".
        assertEquals(Collections.singletonList("10"), column(CONTENT_BOARDS_URI, KEY_ID, KEY_BOARD_IS_FAVOURITE + "=1", null));

        LornebexService.addBoardToFavourites(context, 143, 11);
        awaitResult("add_board_to_favourites");
        LornebexService.removeBoardFromFavourites(context, 144, 10);
        awaitResult("remove_board_from_favourites");
        // server.favouriteBoards(1) reads the server's own list, so the change is checked on both
        // sides: the server holds only board 11, and the local flag has moved from 10 to 11.
        assertEquals(Collections.singletonList(11L), server.favouriteBoards(1));
        assertEquals(Collections.singletonList("11"), column(CONTENT_BOARDS_URI, KEY_ID, KEY_BOARD_IS_FAVOURITE + "=1", null));
    }

    @Test
    public void boardStructureStoresWorkflowsColumnPathsAndLanes() throws Exception {
        LornebexService.getCurrentBoardStructure(context, 101, 10, true);
        awaitResult("get_current_board_structure");
        assertEquals(Arrays.asList("Development", "Initiatives"),
                column(CONTENT_WORKFLOWS_URI, KEY_WORKFLOW_NAME, null, KEY_WORKFLOW_POSITION));
        // The selection keeps only last-level columns of workflow 100. So progress_1003 itself is
        // absent, and its two children progress_1003_1004 and progress_1003_1005 appear in its
        // place, in position order.
        assertEquals(Arrays.asList("backlog_1001", "requested_1002", "progress_1003_1004", "progress_1003_1005", "done_1006", "archive_1007"),
                column(ContentUris.withAppendedId(CONTENT_BOARD_COLUMNS_URI, 10), KEY_COLUMN_PATH,
                        KEY_COLUMN_WORKFLOW_ID + "=100 AND " + KEY_COLUMN_LASTLEVEL + "=1", KEY_COLUMN_POSITION));
        assertEquals(Arrays.asList("#9e9e9e", "#e53935"), column(ContentUris.withAppendedId(CONTENT_BOARD_LANES_URI, 10),
                KEY_LANE_COLOR, KEY_LANE_WORKFLOW_ID + "=100", KEY_LANE_POSITION));
    }

    @Test
    public void boardSettingsBringCardTypesTagsAndDateCustomFields() throws Exception {
        // getBoardSettings reports under get_board_settings first, and the chained calls then
        // report under their own names. All three must be awaited before the tables are read.
        LornebexService.getBoardSettings(context, 102, 10, true);
        Intent settings = awaitResult("get_board_settings");
        assertTrue(settings.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        // the chained calls: card types, tags, and the date field's time flag
        awaitResult("getGlobalTags");
        // Feature's colour sync is null
        assertTrue(awaitResult("getGlobalTaskTypes").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        // The board's type list starts with a None entry ahead of the real types, and so does the
        // username list; the new-board type table below holds only the real types.
        assertEquals(Arrays.asList("None", "Bug", "Feature"), column(ContentUris.withAppendedId(CONTENT_BOARD_TYPES_URI, 10), "name", null, null));
        assertEquals(Arrays.asList("None", "ann", "bob"), column(ContentUris.withAppendedId(CONTENT_BOARD_USERNAMES_URI, 10),
                KEY_USERNAMES_USERNAME, null, null));
        assertEquals(Arrays.asList("Bug", "Feature"), column(CONTENT_NEW_BOARD_TYPES_URI, KEY_TYPES_NAME, KEY_TYPES_BOARD_ID + "=10", KEY_TYPES_TYPE_ID));
        assertEquals(Arrays.asList("urgent", "ui"), column(CONTENT_BOARD_TAGS_URI, KEY_TAGS_LABEL, KEY_TAGS_BOARD_ID + "=10", KEY_TAGS_TAG_ID));
        // Custom field 5 is stored with type datetime, which comes from the time-flag lookup in
        // the chain.
        assertEquals(Collections.singletonList("datetime"), column(CONTENT_BOARD_CUSTOM_FIELDS_URI, KEY_CUSTOM_FIELDS_TYPE, KEY_ID + "=5", null));
    }

    @Test
    public void serverErrorGivesAFailureWithTheServersMessage() throws Exception {
        // The next request fails, and the caller sees the failure as a false status with the
        // server's text in EXTRA_SERVER_MESSAGE.
        server.failNextRequest();
        LornebexService.getProjectsAndBoards(context, 103);
        Intent result = awaitResult("get_projects_and_boards");
        assertFalse(result.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, true));
        assertEquals("The server is out of order", result.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE));
    }
}
