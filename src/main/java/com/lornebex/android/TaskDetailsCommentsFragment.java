/*
 * Shows the comments of one task in a list fed by a CursorLoader over the board-comments URI, and
 * adds new comments through an inline composer that the floating action menu shows or hides. The
 * host must call setTask before the fragment attaches, because onAttach, onCreateView and the
 * loader query all read the task. Adding a comment sends request code 119 to LornebexService and
 * shows a blocking progress dialog. The local broadcast answering that code closes the dialog and
 * stores the new comment's id, so the next load scrolls to that row and the adapter animates it
 * once.
 */
package com.lornebex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionMenu;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Task;
import com.lornebex.android.Utilities.General;

import java.io.File;
import java.util.HashSet;
import java.util.Objects;

/**
 * Serves as the expand and collapse listener for every CommentItemView row and as the callbacks
 * for loader 0.
 */
public class TaskDetailsCommentsFragment extends Fragment implements TaskDetailsInterface, CommentItemViewListener, LoaderManager.LoaderCallbacks<Cursor>{

    CommentView mAddCommentView;
    Task task;
    View view;
    ProgressDialog progress;
    /**
     * Ids of comments the user expanded; bindView reads it so a recycled row shows the right
     * state, and it lasts only as long as this instance.
     */
    HashSet<Long> expandedCommentIds;

    Context context;
    ListView mCommentsListView;
    FloatingActionMenu mFab;
    CommentsListViewAdapter listViewAdapter;
    private MentionsController mMentionsController;

    /**
     * Sentinel -1 meaning no comment to scroll to or animate; compared with Objects.equals because
     * both sides are boxed Longs.
     */
    final Long NO_FOCUSED_COMMENT = -1L;
    final int INVALID_FOCUSED_COMMENT_POSITION = -1;
    /**
     * Id of the comment to highlight, taken from the launching intent or from the add-comment
     * broadcast; bindView resets it to the sentinel once that row has animated.
     */
    Long mFocusedCommentID;
    /**
     * Row index found for mFocusedCommentID, held only until the delayed setSelection runs; while
     * it is not -1, a new search does nothing.
     */
    int mFocusedCommentPosition;
    BroadcastReceiver lornebexReceiver;
    LinearLayout layout;

    public TaskDetailsCommentsFragment(){
        expandedCommentIds = new HashSet<>();
        mFocusedCommentID = NO_FOCUSED_COMMENT;
        mFocusedCommentPosition = INVALID_FOCUSED_COMMENT_POSITION;
    }

    /**
     * Returns null, not the field; the task given to setTask is read only inside this fragment.
     */
    @Override
    public Task getTask() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        context = getActivity();

        // Reads the task, so setTask must already have run; it issues the inline-image requests
        // before the list is built.
        loadInlineImages();

        view = inflater.inflate(R.layout.fragment_task_comments, container, false);
        mFab = view.findViewById(R.id.taskdetaliscomments_fab);
        // Toggles the menu with animation and shows or hides the comment composer.
        mFab.setOnMenuButtonClickListener(v -> {
            mFab.toggle(true);
            mAddCommentView.toggleVisible();
        });

        setHasOptionsMenu(true);

        // Not cancelable, so the user waits until the service broadcast for the add request
        // cancels it.
        progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.adding_comment));
        progress.setCancelable(false);

        mAddCommentView = view.findViewById(R.id.taskdetaliscomments_comments);
        mAddCommentView.setTask(task);
        mAddCommentView.setCommentViewListener(new CommentViewListener() {
            @Override
            public void onAddComment(String text) {
                // Clears the launch extras so a later recreation of this view does not refill the
                // reply text or jump back to the old focused comment.
                getActivity().getIntent().removeExtra("EXTRA_KEY_REPLY_AUTOFILL");
                getActivity().getIntent().removeExtra("EXTRA_KEY_FOCUS_COMMENT_ID");

                // Request code 119 is the one lornebexReceiver matches to end the progress dialog
                // and pick up the new comment's id.
                LornebexService.addComment(context, 119, task.getTaskId(), task.getBoardId(), text);
                progress.show();
            }
        });

        EditText commentView = view.findViewById(R.id.comment_details_view_comment);
        // A non-empty reply text from the launching intent opens the composer prefilled and
        // focused, with the soft keyboard shown.
        String replyAutoFill = getActivity().getIntent().getStringExtra("EXTRA_KEY_REPLY_AUTOFILL");
        if (replyAutoFill != null && !replyAutoFill.isEmpty()) {
            commentView.setText(replyAutoFill);
            mAddCommentView.show();
            commentView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentView, 0);
        }

        // Bound to the same EditText and scoped by the task's board id; its suggestions are hidden
        // in onDestroyView.
        mMentionsController = new MentionsController(context, task.getBoardId(), commentView);

        // Falls back to the sentinel when the intent has no id, so onLoadFinished skips the
        // search.
        mFocusedCommentID = getActivity().getIntent().getLongExtra("EXTRA_KEY_FOCUS_COMMENT_ID", NO_FOCUSED_COMMENT);

        // Starts with no cursor; onLoadFinished supplies one.
        listViewAdapter = new CommentsListViewAdapter(getActivity(), null, true);
        mCommentsListView = view.findViewById(R.id.task_comments_list);
        mCommentsListView.setAdapter(listViewAdapter);

        lornebexReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                // The add-comment reply carries the new comment's id under "id", so the next load
                // scrolls to it and animates it; a reply without that extra resets to no focus.
                if (code == 119) {
                    progress.cancel();
                    mFocusedCommentID = intent.getLongExtra("id", NO_FOCUSED_COMMENT);
                } else if (code == 120) {
                    progress.cancel();
                }
            }
        };
        layout = view.findViewById(R.id.taskdetailsscomments_layout);

        IntentFilter intentFilter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        // Registered here and unregistered in onDestroyView, so broadcasts are handled only while
        // the view exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(lornebexReceiver, intentFilter);

        return view;
    }


    /**
     * Queries the text of every stored comment of the task on the calling thread and asks
     * LornebexService, with request code 140, for the inline images of each one; a null or empty
     * cursor sends no request.
     */
    private void loadInlineImages(){
        final Uri uri = LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI;
        String[] projection = new String[] {
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_COMMENTS_TEXT};
        String where = LornebexContentProvider.KEY_COMMENTS_TASK_PARENT_ID + "=?";
        String[] whereArgs = new String[] {String.valueOf(task.getTaskId())};

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(uri, projection, where, whereArgs, null);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String commentText = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_COMMENTS_TEXT));

                LornebexService.getInlineImages(context, 140, task.getTaskId(), commentText);
            }
            cursor.close();
        }
    }

    /**
     * Must be called before the fragment attaches; onAttach finishes the activity while the task
     * is still null.
     */
    @Override
    public void setTask(int position, Task task) {
        this.task = task;
    }


    /**
     * Called by a CommentItemView; the set is read on the next bind of that id.
     */
    @Override
    public void onCommentExpanded(Long id) {
        expandedCommentIds.add(id);
    }

    @Override
    public void onCommentCollapsed(Long id) {
        expandedCommentIds.remove(id);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Without a task the loader query cannot be built, so the host activity is closed;
        // otherwise loader 0 starts and its rows arrive in onLoadFinished.
        if (task == null) {
            super.onAttach(activity);
            getActivity().finish();
        } else {
            super.onAttach(activity);
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects id, text, author and date for the rows whose parent column matches the task id,
        // bound as an argument; no sort order is given, so the provider's default order applies.
        return new CursorLoader( getActivity(),
                LornebexContentProvider.CONTENT_BOARD_COMMENTS_URI,
                new String[] {
                        LornebexContentProvider.KEY_ID,
                        LornebexContentProvider.KEY_COMMENTS_TEXT,
                        LornebexContentProvider.KEY_COMMENTS_AUTHOR,
                        LornebexContentProvider.KEY_COMMENTS_DATE },
                LornebexContentProvider.KEY_HISTORY_TASK_PARENT_ID + "=?",
                new String[]{Long.toString(task.getTaskId())}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cursor) {
        // The search runs before swapCursor, so the row index is known, and mFocusedCommentID is
        // still set when bindView reaches that row.
        if (!Objects.equals(mFocusedCommentID, NO_FOCUSED_COMMENT)) {
            findAndSelectFocusedComment(cursor);
        }
        listViewAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> cursorLoader) {
        // Detaches the old cursor from the adapter once the loader resets it.
        listViewAdapter.swapCursor(null);
    }

    /**
     * newView creates a CommentItemView for each row, and bindView refills recycled ones from the
     * cursor's current row.
     */
    private class CommentsListViewAdapter extends CursorAdapter {

        public CommentsListViewAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        public CommentsListViewAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CommentItemView commentItemView = (CommentItemView) view;
            Long id = cursor.getLong(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID));
            String author = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_COMMENTS_AUTHOR));
            String date = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_COMMENTS_DATE));
            String text = cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_COMMENTS_TEXT));
            // Writes the comment text to a cache file named after the id on every bind and passes
            // its path to the view; for example, id 42 gives 42.html in the cache directory.
            String commentPath = General.saveTextAsFile(new File(context.getCacheDir(), id + ".html"), text);



            commentItemView.setData(author, commentPath, date, id, expandedCommentIds.contains(id));

            // Clearing the id after the first match makes the highlight play once, not on every
            // rebind while scrolling.
            if (id.equals(mFocusedCommentID)) {
                commentItemView.animateFocus();
                mFocusedCommentID = NO_FOCUSED_COMMENT;
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Passing the fragment as listener routes each row's expand and collapse into
            // expandedCommentIds.
            return new CommentItemView(context, TaskDetailsCommentsFragment.this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the mention suggestions and dismisses the dialog so neither outlives the view,
        // then drops the receiver registered in onCreateView.
        mMentionsController.hideSuggestions();
        progress.dismiss();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(lornebexReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs because onCreateView called setHasOptionsMenu(true); expects the host menu to
        // contain action_save.
        menu.findItem(R.id.action_save).setVisible(false);
    }

    /**
     * Scans forward from the cursor's current position for the row whose id equals
     * mFocusedCommentID. If the focused id sits in the third row, the scan records position 2, and
     * the list selects row 2 after 50 ms. If no row matches, nothing is selected and the id stays
     * set.
     */
    private void findAndSelectFocusedComment(Cursor cursor) {
        final int currentPosition = cursor.getPosition();
        // Stops at the first matching id, or at once if an earlier delayed selection is still
        // pending.
        while (cursor.moveToNext() && mFocusedCommentPosition == INVALID_FOCUSED_COMMENT_POSITION) {
            if (Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ID))).equals(mFocusedCommentID)) {
                mFocusedCommentPosition = cursor.getPosition();
                // Delayed 50 ms so the list scrolls after the adapter has taken the new cursor,
                // which happens right after this method returns; the reset then allows the next
                // search.
                mCommentsListView.postDelayed(() -> {
                    mCommentsListView.setSelection(mFocusedCommentPosition);
                    mFocusedCommentPosition = INVALID_FOCUSED_COMMENT_POSITION;
                }, 50);
                break;
            }
        }
        // Restores the starting position so the adapter gets the cursor as it was handed in.
        cursor.moveToPosition(currentPosition);
    }
}
