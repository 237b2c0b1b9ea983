/*
 * Shows the stored notifications, newest first, in a dialog placed near the view that opened it. A
 * CursorLoader reads the notifications table from the content provider and hands the cursor to a
 * CursorAdapter; an empty-state view shows when there are no rows. Tapping a row reads that
 * notification's ids and action from the cursor. LornebexNotificationManager then decides between
 * a task screen and a board screen, and a preference chooses between the Flutter and native task
 * screens.
 */
package com.lornebex.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexNotificationManager;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Utilities.General;

public class NotificationsListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * View the dialog is anchored to; null when built with the no-argument constructor, in which
     * case positioning is skipped.
     */
    private View mSourceView;
    private View mEmptyView;
    private NotificationsAdapter mAdapter;

    public NotificationsListFragment() {

    }

    public NotificationsListFragment(View sourceView) {
        mSourceView = sourceView;
    }

    public static NotificationsListFragment newInstance(View sourceView) {

        return new NotificationsListFragment(sourceView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notifications_list, container, false);
        mEmptyView = root.findViewById(R.id.fnl_empty_view);

        ListView listView = root.findViewById(R.id.fnl_notifications_list);

        // Starts with no cursor; the loader supplies one in onLoadFinished.
        mAdapter = new NotificationsAdapter(getActivity(), null, true);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(getOnItemClickListener());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogPosition();
        // initLoader reuses an existing loader with id 0, so resuming does not start a new query;
        // the first call creates it through onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Placement is recomputed because the anchor's screen position can change after rotation.
        setDialogPosition();
    }

    private void setDialogPosition() {
        if (mSourceView == null) {
            return;
        }

        int[] location = new int[2];
        mSourceView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        // With END gravity, params.x counts from the end edge of the screen, so the anchor's x
        // coordinate becomes that offset.
        window.setGravity(Gravity.TOP | Gravity.END);

        WindowManager.LayoutParams params = window.getAttributes();
        params.x = x;

        int yMargin = (int) General.convertDpToPixel(16);
        // Example: an anchor at y = 100 with a density of 2 gives a 32 px margin, so the dialog
        // top is at 132.
        params.y = y + yMargin;
        window.setAttributes(params);

        // set the dialog view
        // full screen height - status bar height
        window.setLayout(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels - (int) General.convertDpToPixel(70));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = LornebexContentProvider.CONTENT_NOTIFICATIONS_URI;
        String orderBy = LornebexContentProvider.KEY_NOTIFICATIONS_TIMESTAMP + " DESC";

        // A null projection returns every column, and with no selection every stored notification
        // is listed.
        return new CursorLoader(getActivity(), uri, null,
                null, null, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);

        if (data.getCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference before the loader closes it.
        mAdapter.swapCursor(null);
    }

    private AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Cursor cursor = mAdapter.getCursor();

                // The list has no headers, so the row position is the cursor position.
                cursor.moveToPosition(position);

                String taskIds = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_TASK_IDS));
                String historyIds = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_HISTORY_IDS));
                int boardId = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_BOARD_ID));
                String affectedEntityType = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_DEFAULT_ACTION));
                String message = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_MESSAGE));
                String swimlaneId = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_SWIMLANE_ID));
                String columnId = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_COLUMN_ID));

                // Task ids come from the stored id string, the message and the action type
                // together.
                long[] taskIDsList = LornebexNotificationManager.getTaskIDs(taskIds, message, affectedEntityType);

                Intent intent;
                if(LornebexNotificationManager.shouldOpenTaskDetails(affectedEntityType)) {
                    // A task-details notification without any task id is logged to Crashlytics
                    // with its history ids and message, and the tap does nothing.
                    if(taskIDsList.length <= 0) {
                        FirebaseCrashlytics.getInstance().log("historyIds: " + historyIds + "; message: " + message);
                        FirebaseCrashlytics.getInstance().recordException(new Exception("taskId not found in notification!"));
                        return;
                    }
                    // open the task
                    if (LornebexPreferences.getFlutterTaskDetailsIsEnabled(getContext())) {
                        intent = FlutterBoardViewActivity.getOpenTaskIntent(getActivity(), taskIDsList[0], boardId,  affectedEntityType, null, null);
                    } else {
                        intent = LornebexNotificationManager.getNativeTaskIntent(getActivity(), affectedEntityType, boardId, taskIDsList[0], historyIds);
                    }
                } else {
                    intent = LornebexNotificationManager.getBoardIntent(getActivity(), affectedEntityType, swimlaneId, columnId, boardId, taskIDsList);
                    // Marks the board screen as opened from this list.
                    intent.putExtra(BoardViewActivity.LAUNCHED_FROM_NOTIFICATIONS_LIST_KEY, true);
                }

                startActivity(intent);
            }
        };
    }

    private class NotificationsAdapter extends CursorAdapter {

        NotificationsAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.notification_view, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView notificationTextView = view.findViewById(R.id.nv_text);
            TextView notificationDateView = view.findViewById(R.id.nv_date);

            String message = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_MESSAGE));
            int timestamp = cursor.getInt(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_NOTIFICATIONS_TIMESTAMP));

            notificationTextView.setText(message);
            // The stored timestamp is in seconds. Multiplying by 1000L keeps the milliseconds in a
            // long, since 3,000,000 seconds × 1000 would exceed int's 2,147,483,647.
            notificationDateView.setText(General.getDateTimeString(timestamp*1000L));
        }
    }
}
