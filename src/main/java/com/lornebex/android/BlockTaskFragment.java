/*
 * Lets the user block a task with a reason, unblock it, or change the reason, all through
 * LornebexService requests with codes 127, 128 and 129. onCreateView reads the task's blocked flag
 * and reason from the content provider and switches the buttons into unblock mode when the task is
 * blocked. It then registers a local broadcast receiver that handles only those three codes. Each
 * request opens a non-cancelable progress dialog, and the matching result closes it. On success
 * the fragment shows a toast, sets RESULT_OK on the host activity and finishes it; on failure it
 * shows an error dialog. The receiver is unregistered in onDestroyView.
 */
package com.lornebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Utilities.General;

/**
 * Fragment class that provides UI for a user to set a block reason for a task.
 */

public class BlockTaskFragment extends Fragment {

    /**
     * The receiver is registered at the end of onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The board ID is used both to scope the task query URI and in every service request.
     */
    private Long mBoardID;
    private Long mTaskID;
    /**
     * Holds the stored reason while the task is blocked; getBlockReason replaces it with the
     * user's text before a block or edit request.
     */
    private String mBlockReason;
    /**
     * Set only by getTaskInfo. It stays false when no matching task row is found, so the button
     * then offers blocking.
     */
    private boolean mIsBlocked;

    // View components
    private EditText mBlockReasonEditText;
    private Button   mBlockButton;
    private Button   mEditReasonButton;
    private ProgressDialog mProgressDialog;

    /**
     * The IDs are unboxed by putLong, so passing a null ID throws a NullPointerException here.
     */
    public static BlockTaskFragment newInstance(Long boardId, Long taskId) {

        BlockTaskFragment fragment = new BlockTaskFragment();

        // Supply arguments to fragment bundle
        Bundle args = new Bundle();
        args.putLong("EXTRA_KEY_BOARD_ID", boardId);
        args.putLong("EXTRA_KEY_TASK_ID", taskId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get arguments from fragment bundle
        if (getArguments() != null) {
            // getLong returns 0 for a missing key.
            mBoardID = getArguments().getLong("EXTRA_KEY_BOARD_ID");
            mTaskID = getArguments().getLong("EXTRA_KEY_TASK_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout for the fragment
        View fragmentView = inflater.inflate(R.layout.fragment_block_task, container, false);
        mBlockReasonEditText = fragmentView.findViewById(R.id.block_task_reason_text_view);
        mBlockButton = fragmentView.findViewById(R.id.block_task_block_button);
        mBlockButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // The same button sends either unblock (128) or block (127), depending on the
                // state read in getTaskInfo.
                if (mIsBlocked) {

                    // Send unblock task request
                    showProgress(R.string.unblocking_task_progress_message);
                    LornebexService.unblockTask(getActivity(), 128, mBoardID, mTaskID);

                } else {

                    // Send block task request
                    if (getBlockReason()) {

                        showProgress(R.string.blocking_task_progress_message);
                        LornebexService.blockTask(getActivity(), 127, mBoardID, mTaskID, mBlockReason);
                    }
                }
            }
        });

        mEditReasonButton = fragmentView.findViewById(R.id.block_task_edit_reason_button);
        mEditReasonButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Get block reason
                if (getBlockReason()) {

                    // Send edit block reason request
                    showProgress(R.string.editing_block_reason_progress_message);
                    LornebexService.editBlockReason(getActivity(), 129, mBoardID, mTaskID, mBlockReason);
                }
            }
        });

        // Check if task is blocked or not
        getTaskInfo();

        // Update UI if task is blocked
        if (mIsBlocked) {
            setupUIforBlockedTask();
        }

        // Create broadcast receiver for handling results from sent requests
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                boolean success = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false);

                // Every service result arrives with the same action, so the request code picks out
                // this fragment's three requests and ignores all others.
                switch (requestCode) {

                    case 127:
                    case 128:
                    case 129:

                        // The dialog is closed before either outcome is handled, so a failure
                        // still unblocks the screen before the error dialog appears.
                        closeProgress();

                        if (success) {

                            // Code 127 maps to the blocked message, 128 to the unblocked message,
                            // and any other handled code (only 129 reaches here) to the
                            // reason-changed message.
                            String msg = requestCode == 127 ? "Task successfully blocked" : requestCode ==
                                    128 ? "Task successfully unblocked" : "Block reason successfully changed";

                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                            // Successfully block or unblock request
                            Intent intentToLaunch = getActivity().getIntent();
                            // The host activity returns the intent it was launched with as its
                            // result and then closes.
                            getActivity().setResult(Activity.RESULT_OK, intentToLaunch);
                            getActivity().finish();

                        } else {

                            // The extra carries a string resource ID for the failure cause; the
                            // server message sits in a separate extra.
                            int exceptionMessage = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0);
                            String reason = getString(exceptionMessage);
                            String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);

                            General.showErrorDialog(getActivity(), reason, serverMessage, false);
                        }
                        break;
                }
            }
        };

        // Register receiver to respond with proper reactions to all service requests
        IntentFilter intentFilter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The check skips unregistering when onCreateView never reached the line that creates the
        // receiver.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Queries the board's tasks URI, filtered by task ID, and reads only the first row. A null
     * cursor and an empty cursor both show an error dialog and leave the state unchanged.
     */
    private void getTaskInfo() {

        // Is task blocked or not
        String[] columnsToReturn = new String[]{
                LornebexContentProvider.KEY_TASKS_ID,
                LornebexContentProvider.KEY_TASKS_BLOCKED,
                LornebexContentProvider.KEY_TASKS_BLOCKED_REASON};

        String where = LornebexContentProvider.KEY_TASKS_ID + "= ? ";
        String[] whereArgs = new String[]{Long.toString(mTaskID)};
        Uri tasksUri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, mBoardID);
        Cursor cursor = getActivity().getContentResolver().query(tasksUri, columnsToReturn, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                // Read task block state
                cursor.moveToFirst();
                // The blocked flag is stored as an integer, and any value above 0 counts as
                // blocked; the reason is read only in that case.
                if (cursor.getInt(cursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_BLOCKED)) > 0) {
                    mIsBlocked = true;
                    mBlockReason = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON));
                } else {
                    mIsBlocked = false;
                }
            } else {
                // No task with given id exists in the db
                General.showErrorDialog(getActivity(), null, null, true);
            }
            cursor.close();

        } else {
            General.showErrorDialog(getActivity(), null, null, true);
        }
    }

    /**
     * Switches the screen to unblock mode: it shows the edit button, relabels the main button in
     * green and fills in the stored reason.
     */
    private void setupUIforBlockedTask() {

        mEditReasonButton.setVisibility(View.VISIBLE);
        mBlockButton.setText(getString(R.string.unblock_task_button_title));
        mBlockButton.setBackgroundResource(R.drawable.button_background_green);
        mBlockReasonEditText.setText(mBlockReason);
    }

    // Get the user input and set block reason string
    private boolean getBlockReason() {

        String reason = mBlockReasonEditText.getText().toString();

        // Only an empty string is rejected; whitespace such as "  " passes and is sent as the
        // reason.
        if (reason.isEmpty()) {

            // Display alert for empty block reason
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The alert cannot be cancelled by touching outside it, so the user dismisses it with
            // OK.
            AlertDialog dialog = builder.setIcon(R.mipmap.ic_launcher).setCancelable(false).
                    setTitle(R.string.app_name).setPositiveButton(android.R.string.ok, null).
                    setMessage(R.string.block_task_empty_reason_alert)
                    .create();

            dialog.show();

            return false;

        } else {

            mBlockReason = reason;
            return true;
        }
    }

    private void showProgress(int progressMessage) {

        // Every call creates a new dialog and replaces the stored reference, so closeProgress
        // affects only the most recent one.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(progressMessage));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void closeProgress() {

        // The null check covers a result with one of the three codes arriving before this fragment
        // has shown any progress dialog.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }
}
