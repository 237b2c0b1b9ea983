/*
 * Checks that a board written through the content provider is read back with its project's name.
 * It inserts a project and a board that points at it, then queries the boards URI.
 */
package com.lornebex.android.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LornebexContentProviderTest {

    @Test
    public void boardsAreStoredAndReadBackWithTheirProject() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues project = new ContentValues();
        project.put(LornebexContentProvider.KEY_ID, 1);
        project.put(LornebexContentProvider.KEY_PROJECT_NAME, "Acme");
        project.put(LornebexContentProvider.KEY_BOARD_PROJECT_POSITION, 0);
        resolver.insert(LornebexContentProvider.CONTENT_PROJECTS_URI, project);
        ContentValues board = new ContentValues();
        board.put(LornebexContentProvider.KEY_ID, 10);
        board.put(LornebexContentProvider.KEY_BOARD_NAME, "Roadmap");
        // The board refers to project 1 only by id. The boards query still yields the project name
        // column, so each board is read together with its project.
        board.put(LornebexContentProvider.KEY_BOARD_PROJECT_ID, 1);
        board.put(LornebexContentProvider.KEY_BOARD_PROJECT_POSITION, 1);
        resolver.insert(LornebexContentProvider.CONTENT_BOARDS_URI, board);

        // Uses all columns, no selection and the default order. Exactly one row is expected, since
        // only one board was inserted.
        try (Cursor cursor = resolver.query(LornebexContentProvider.CONTENT_BOARDS_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            assertEquals("Roadmap", cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_BOARD_NAME)));
            assertEquals("Acme", cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_PROJECT_NAME)));
        }
    }
}
