/*
 * Lists the visible history entries of one task, newest first, from a CursorLoader over the
 * board-history URI. The host must call setTask before attach: onAttach either finishes the
 * activity when no task is set or starts loader 0, whose query reads the task id. Each loaded
 * cursor reaches the adapter through swapCursor, and every row is rendered by a HistoryItemView.
 */
package com.lornebex.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Model.Task;

public class TaskDetailsHistoryFragment extends Fragment implements TaskDetailsInterface, LoaderManager.LoaderCallbacks<Cursor> {

    ListView list;
    HistoryListViewAdapter historyViewAdapter;
    Task task;
    View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Enables the options-menu callbacks so onPrepareOptionsMenu can hide the save action.
        setHasOptionsMenu(true);
        // Starts with no cursor until onLoadFinished swaps one in.
        historyViewAdapter = new HistoryListViewAdapter(getActivity(), null, true);

        view = inflater.inflate(R.layout.fragment_task_history, container, false);
        list = view.findViewById(R.id.task_history_list);
        list.setAdapter(historyViewAdapter);

        return view;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // A missing task closes the host activity, because the loader query needs its id; loader 0
        // starts only once a task is set.
        if (task == null) {
            super.onAttach(activity);
            getActivity().finish();
        } else {
            super.onAttach(activity);
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Expects the host menu to contain action_save.
        menu.findItem(R.id.action_save).setVisible(false);
    }

    @Override
    public void setTask(int position, Task task) {
        // Must run before attach, or onAttach finishes the activity.
        this.task = task;
    }

    @Override
    public Task getTask(){
        return task;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Binds two arguments, the task id and "1" for the visibility column, so hidden entries
        // are left out; sorting by entry date descending puts the newest entry on top.
        return new CursorLoader( getActivity(),
                LornebexContentProvider.CONTENT_BOARD_HISTORY_URI,
                new String[] {
                        LornebexContentProvider.KEY_ID,
                        LornebexContentProvider.KEY_HISTORY_AUTHOR,
                        LornebexContentProvider.KEY_HISTORY_DETAILS,
                        LornebexContentProvider.KEY_HISTORY_ENTRYDATE,
                        LornebexContentProvider.KEY_HISTORY_EVENTTYPE,
                        LornebexContentProvider.KEY_HISTORY_HISTORYEVENT },
                LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID + "=? AND " + LornebexContentProvider.KEY_HISTORY_ISVISIBLE + "=?",
                new String[]{Long.toString(task.getTaskId()), "1"},
                LornebexContentProvider.KEY_HISTORY_ENTRYDATE + " desc");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cursor) {
        // Hands the new cursor to the adapter, which refreshes the list.
        historyViewAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> cursorLoader) {
        // Detaches the old cursor once the loader resets it.
        historyViewAdapter.swapCursor(null);
    }


    private class HistoryListViewAdapter extends CursorAdapter {
        public HistoryListViewAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        public HistoryListViewAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column names must appear in the loader's projection; a name missing there gives
            // index -1 here.
            String author = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_HISTORY_AUTHOR));
            String entryDate =  cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_HISTORY_ENTRYDATE));
            String details =  cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_HISTORY_DETAILS));
            String eventType =  cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_HISTORY_EVENTTYPE));
            String historyEvent =  cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_HISTORY_HISTORYEVENT));
            ((HistoryItemView)view).setHistory(author, entryDate, details, eventType, historyEvent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Each new row is a bare HistoryItemView that bindView then fills.
            return new HistoryItemView(context);
        }
    }

}
