/*
 * Lists a task's visible subtasks, lets the user add one, and can scroll to and highlight a single
 * subtask named in the host activity's intent. The floating menu button toggles a SubTasksView
 * whose add callback sends the title and assignee to LornebexService under request 112 and shows a
 * blocking progress dialog. The local broadcast reply for request 112 or 113 dismisses that
 * dialog; a 112 reply also sets the new subtask as the one to focus. A CursorLoader reads subtasks
 * whose parent is this task and whose visible flag is 1. On each load the focused row is found and
 * scrolled to, and bindView animates that row once and then clears the focus.
 */
package com.lornebex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionMenu;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Task;

public class TaskDetailsSubTasksFragment extends Fragment implements TaskDetailsInterface, LoaderManager.LoaderCallbacks<Cursor> {

    SubTasksListViewAdapter listViewAdapter;
    FloatingActionMenu mFab;
    Task task;
    BroadcastReceiver lornebexReceiver;
    ProgressDialog progress;
    View view;
    SubTasksView subtasksview;
    LinearLayout layout;
    Context context;
    ListView mSubtasksListView;

    /**
     * Sentinel meaning no subtask should be scrolled to or highlighted.
     */
    final  Long NO_FOCUSED_SUBTASK = -1L;
    Long mFocusedSubtaskID = NO_FOCUSED_SUBTASK;

    /**
     * Sentinel meaning no scroll to a focused row is pending.
     */
    final int INVALID_FOCUSED_SUBTASK_POSITION = -1;
    int mFocusedSubtaskPosition = INVALID_FOCUSED_SUBTASK_POSITION;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.fragment_task_subtasks, container, false);

        mFab = view.findViewById(R.id.taskdetailssubtasks_fab);
        // Pressing the menu button animates the floating menu and shows or hides the add-subtask
        // view.
        mFab.setOnMenuButtonClickListener(view -> {
            mFab.toggle(true);
            subtasksview.toggleVisible();
        });

        progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.adding_subtask));
        // The dialog cannot be dismissed by the user; only a service reply for request 112 or 113
        // closes it.
        progress.setCancelable(false);

        subtasksview = view.findViewById(R.id.taskdetailssubtasks_subtasks);
        // Passes the task given through setTask on to the add-subtask view.
        subtasksview.setTask(task);

        subtasksview.setSubTaskViewListener(new SubTaskViewListener() {
            @Override
            public void onAddSubTask(String title, String assignee) {
                Bundle data = new Bundle();
                data.putString("title", title);
                data.putString("assignee", assignee);
                LornebexService.addSubTask(context, 112, task.getTaskId(), data);
                progress.show();
            }
        });

        listViewAdapter = new SubTasksListViewAdapter(getActivity(), null, true);
        mSubtasksListView = view.findViewById(R.id.task_subtasks_list);
        mSubtasksListView.setAdapter(listViewAdapter);

        layout = view.findViewById(R.id.taskdetailssubtasks_layout);

        Intent intent = getActivity().getIntent();
        // A subtask to highlight can come in with the launching intent; without the extra the
        // sentinel is kept.
        mFocusedSubtaskID = intent.getLongExtra("EXTRA_KEY_SUBTASK_ID", NO_FOCUSED_SUBTASK);

        lornebexReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                if(requestCode == 112) {
                    progress.cancel();
                    // The reply to an add request may carry the new subtask's id; if it does, that
                    // subtask is highlighted when the list reloads.
                    mFocusedSubtaskID = intent.getLongExtra("EXTRA_KEY_SUBTASK_ID", NO_FOCUSED_SUBTASK);
                } else if(requestCode == 113) {
                    progress.cancel();
                }
            }
        };
        IntentFilter filter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        // Registered here and unregistered in onDestroyView, so replies are handled for as long as
        // the view exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(lornebexReceiver, filter);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        if (task == null) {
            super.onAttach(activity);
            getActivity().finish();
        } else {
            super.onAttach(activity);
            // Loader 0 is started only when a task is set, since its query needs the task id.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(lornebexReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_save);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public void setTask(int operation, Task task) {
        this.task = task;
    }

    @Override
    public Task getTask() {
        return task;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI;
        String projection[] = {LornebexContentProvider.KEY_ID, LornebexContentProvider.KEY_SUBTASKS_ASSIGNEE, LornebexContentProvider.KEY_SUBTASKS_COMPLETE,
                LornebexContentProvider.KEY_SUBTASKS_COMPLETIONDATE, LornebexContentProvider.KEY_SUBTASKS_TITLE};
        String selection = LornebexContentProvider.KEY_SUBTASKS_TASK_PARENT_ID + "=? AND " + LornebexContentProvider.KEY_SUBTASKS_ISVISIBLE + "=?";
        // The "1" restricts the list to rows whose visible flag is set.
        String[] selectionArgs = {Long.toString(task.getTaskId()), "1"};
        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mFocusedSubtaskID != NO_FOCUSED_SUBTASK) {
            // The focused row is located before the adapter gets the cursor, so the scroll targets
            // a row in this result.
            findAndSelectFocusedSubtask(cursor);
        }
        listViewAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        listViewAdapter.swapCursor(null);
    }

    private void findAndSelectFocusedSubtask(Cursor cursor) {
        int currentPos = cursor.getPosition();
        int idColumn = cursor.getColumnIndex(LornebexContentProvider.KEY_ID);
        // The scan also stops while a scroll is already pending, so a second load inside the delay
        // does not schedule another. For example, if id 42 is in row 3, position 3 is stored and,
        // 50 ms later, the list scrolls to row 3 and the position is reset to the sentinel.
        while (cursor.moveToNext() && mFocusedSubtaskPosition == INVALID_FOCUSED_SUBTASK_POSITION) {
            Long id = Long.valueOf(cursor.getLong(idColumn));
            if (id.equals(mFocusedSubtaskID)) {
                mFocusedSubtaskPosition = cursor.getPosition();
                mSubtasksListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSubtasksListView.setSelection(mFocusedSubtaskPosition);
                        mFocusedSubtaskPosition = INVALID_FOCUSED_SUBTASK_POSITION;
                    }
                }, 50);
                break;
            }
        }
        // The cursor is put back where it was before the scan, so the adapter starts from the same
        // position.
        cursor.moveToPosition(currentPos);
    }
    
    private class SubTasksListViewAdapter extends CursorAdapter {
        public SubTasksListViewAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        public SubTasksListViewAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The cast holds because newView only ever creates SubTaskItemView rows.
            SubTaskItemView itemView = (SubTaskItemView) view;

            Long subtaskId = cursor.getLong(cursor.getColumnIndex(LornebexContentProvider.KEY_ID));
            boolean isDone = cursor.getInt(cursor.getColumnIndex(LornebexContentProvider.KEY_SUBTASKS_COMPLETE)) == 1;
            String assignee = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_SUBTASKS_ASSIGNEE));
            String title = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_SUBTASKS_TITLE));
            String date = null;

            // The completion date is read only for finished subtasks; unfinished ones get a null
            // date.
            if (isDone) {
                date = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_SUBTASKS_COMPLETIONDATE));
            }

            itemView.setData(subtaskId, task.getTaskId(), task.getBoardId(), isDone, assignee, title, date);
            
            // The highlight runs once. Clearing the field stops later binds from animating the
            // same row again.
            if (subtaskId.equals(mFocusedSubtaskID)) {
                itemView.animateFocus();
                mFocusedSubtaskID = NO_FOCUSED_SUBTASK;
                //Clear the extra so the subtask is not focused again when the view is recreated
                getActivity().getIntent().removeExtra("EXTRA_KEY_SUBTASK_ID");
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            SubTaskItemView itemView = new SubTaskItemView(context);
            return itemView;
        }
    }
}
