/*
 * Loads a task's details for the time-logging screen, then hosts LogTimeLogFragment. onCreate
 * reads the task and board ids, shows a blocking progress dialog, calls
 * LornebexService.getTaskDetails with request code 121 and registers a local receiver for the
 * service's results. The receiver acts only on that request code: on success it swaps in the
 * fragment with the same ids and unregisters itself; on failure it shows an error dialog.
 * onDestroy closes the dialog and unregisters the receiver.
 */
package com.lornebex.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Utilities.General;

public class LogTimeActivity extends AppCompatActivity implements LogTimeListener{

    ProgressDialog progress;
    BroadcastReceiver lornebexReceiver;
    long taskid;
    long boardid;

    /**
     * onCreate reads these extras back with getLongExtra, which gives 0 when an extra is absent.
     */
    public static Intent newIntent(Context context, Long taskId, Long boardId) {
        Intent intent = new Intent(context, LogTimeActivity.class);
        intent.putExtra("EXTRA_KEY_TASK_ID", taskId);
        intent.putExtra("EXTRA_KEY_BOARD_ID", boardId);
        return intent;
    }

    /**
     * Enables the up arrow, which onOptionsItemSelected handles by calling finish.
     */
    private void createActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskid = getIntent().getLongExtra("EXTRA_KEY_TASK_ID", 0);
        boardid = getIntent().getLongExtra("EXTRA_KEY_BOARD_ID", 0);

        setContentView(R.layout.activity_logtime);

        createActionBar();

        lornebexReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                // Broadcasts on the same action that carry other request codes are ignored here.
                if (requestCode == 121) {
                    if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                        Bundle args = new Bundle();
                        LogTimeLogFragment taskdetails = new LogTimeLogFragment();
                        args.putLong("EXTRA_KEY_TASK_ID", taskid);
                        args.putLong("EXTRA_KEY_BOARD_ID", boardid);
                        taskdetails.setArguments(args);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.logtime_activity_container, taskdetails);

                        // commitAllowingStateLoss lets the fragment swap go through even if the
                        // broadcast arrives after the activity state was saved.
                        transaction.commitAllowingStateLoss();
                        // Unregistering after success stops later broadcasts from adding the
                        // fragment again.
                        unregisterSelfAsReceiver();
                        closeProgress();
                    } else {
                        // On failure the receiver stays registered, and the message resource id
                        // and the server text are passed to the error dialog.
                        int resId = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0);
                        String error = getString(resId);
                        String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
                        closeProgress();
                        General.showErrorDialog(LogTimeActivity.this, error, serverMessage, true);
                    }
                }
            }
        };
        // The dialog cannot be cancelled by the user, so it stays until a broadcast or onDestroy
        // closes it.
        showProgress(R.string.loading_task_data);
        LornebexService.getTaskDetails(this, 121, boardid, taskid, true, true);
        IntentFilter filter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(lornebexReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeProgress();
        unregisterSelfAsReceiver();
    }

    /**
     * Called on success and again from onDestroy; any IllegalArgumentException from unregistering
     * is ignored.
     */
    private void unregisterSelfAsReceiver() {
        if (lornebexReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(lornebexReceiver);
            } catch (IllegalArgumentException iae) {

            }
        }
    }

    private void showProgress(int res) {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(res));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * progress is created in onCreate before anything can call this method, so it is non-null
     * here.
     */
    private void closeProgress(){
        progress.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow's android.R.id.home closes the activity; all other items go to the
        // superclass.
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoggedTime() {

    }
}
