/*
 * Lets the user create a new task or edit an existing one, and sends the changes to
 * LornebexService. Service replies arrive as local broadcasts, and one receiver acts on each reply
 * by its request code. In edit mode that receiver steps through a chain of load requests, reads
 * the task back from the content provider and rebuilds the tabs. On save, the edited task is
 * compared with its stored old values to build a bundle of changed fields, and then the task is
 * created, edited, moved, or edited and then moved. On success the local row is updated, and the
 * task id is returned in the result intent.
 */
package com.lornebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Column;
import com.lornebex.android.Model.CustomField;
import com.lornebex.android.Model.Lane;
import com.lornebex.android.Model.Task;
import com.lornebex.android.Utilities.General;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskDetailsActivity extends AppCompatActivity {

    /**
     * Board id from the launch intent, defaulting to 0; every service request uses it, and it is
     * the id appended to the board-scoped content URIs.
     */
    private long boardid;
    /**
     * Built from an ordinal extra; saveTask reads it only when creating, to restrict where a new
     * Initiative may go.
     */
    private General.WorkflowType workflowType;
    /**
     * Set by PagerAdapter.getItem whenever it builds the Details page; saveTask takes the edited
     * task from it and stays null until that page exists.
     */
    TaskDetailsFragment taskDetailsFragment;
    private boolean receiverRegistered;
    /**
     * The task shared with every tab fragment through setTask; it is replaced when the load reply
     * (120) arrives and again at the start of saveTask.
     */
    Task task;
    /**
     * The most recent dialog from showProgress; closeProgress acts on whichever dialog this field
     * holds at that moment.
     */
    ProgressDialog progress;
    /**
     * Decides the action bar title, whether all five tabs appear, whether saveTask sends a diff or
     * every field, and whether the local row gets updated.
     */
    private int operation = OPERATION_NEW;
    /**
     * Passed to setResult when a save succeeds; nothing in this class assigns it after this point.
     */
    private int result  = Activity.RESULT_OK;
    /**
     * Set by saveTask when the column or lane changed; the edit reply (107) checks it so the move
     * request is sent only after the edit succeeds.
     */
    private boolean taskNeedsMoving = false;

    /**
     * Kept so setupActionBarAndTabs can remove the previous listener before adding a new one; that
     * method runs a second time after the task loads.
     */
    TabSelectedListener tabSelectedListener;
    public static final String EXTRA_KEY_OPERATION = "EXTRA_KEY_OPERATION";
    public static final String EXTRA_KEY_TAB = "EXTRA_KEY_TAB";
    public static final String EXTRA_KEY_LANE = "EXTRA_KEY_LANE";
    public static final String EXTRA_KEY_COLUMN = "EXTRA_KEY_COLUMN";
    public static final String EXTRA_KEY_LAUNCHED_FROM_NOTIFICATION = "EXTRA_KEY_LAUNCHED_FROM_NOTIFICATION";
    public static final String CURRENT_TAB_FRAGMENT_KEY = "CURRENT_TAB_FRAGMENT_KEY";
    public static final int OPERATION_EDIT = 1;
    public static final int OPERATION_NEW = 2;

    /**
     * Tab ids are 1-based and follow the order in which tabs are added, so pager position = tab id
     * - 1 (TAB_COMMENTS 3 sits at position 2).
     */
    public static final int TAB_DETAILS = 1;
    public static final int TAB_SUBTASKS = 2;
    public static final int TAB_COMMENTS = 3;
    public static final int TAB_HISTORY = 4;
    public static final int TAB_LINKS = 5;

    public static final String TAG = "TaskDetailsActivity";

    BroadcastReceiver lornebexReceiver;

    /**
     * Id of the task being edited, taken from the launch intent; 0 when absent.
     */
    long taskid;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log("TaskDetailsActivity, onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_details);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        // Keeps the tab strip in step with swipes; TabSelectedListener handles the other
        // direction, from tab taps to pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Edit mode shows at most five pages, so a limit of four keeps every page alive once
        // built, and the Details fragment referenced by taskDetailsFragment stays the one the user
        // is editing.
        viewPager.setOffscreenPageLimit(4);


        // A positive id means the screen was opened from a notification, which is dismissed here;
        // the default 0 skips this step.
        int notificationId = getIntent().getIntExtra("EXTRA_KEY_NOTIFICATION_ID", 0);
        if (notificationId > 0) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }

        boardid = getIntent().getLongExtra("EXTRA_KEY_BOARD_ID", 0);

        taskid = getIntent().getLongExtra("EXTRA_KEY_TASK_ID", 0);

        long workflowId = getIntent().getLongExtra("EXTRA_KEY_WORKFLOW_ID", 0);
        // The extra must be a valid WorkflowType ordinal, since values() indexing throws for
        // anything outside the range; Card is used when the extra is missing.
        int workflowTypeOrdinal = getIntent().getIntExtra("EXTRA_KEY_WORKFLOW_TYPE", General.WorkflowType.Card.ordinal());
        workflowType = General.WorkflowType.values()[workflowTypeOrdinal];


        // Lane and column place a new task; in edit mode these starting values are replaced when
        // the task is reread after reply 120.
        Lane lane = (Lane) getIntent().getSerializableExtra(EXTRA_KEY_LANE);
        Column column = (Column) getIntent().getSerializableExtra(EXTRA_KEY_COLUMN);
        int initialTab = getIntent().getIntExtra(EXTRA_KEY_TAB, TAB_DETAILS);
        operation = getIntent().getIntExtra(EXTRA_KEY_OPERATION, OPERATION_NEW);

        // No task id is set here, so in edit mode the first call to setupActionBarAndTabs builds
        // only the Details tab until the load finishes.
        this.task = new Task();

        this.task.setColumn(column);
        this.task.setLane(lane);
        this.task.setBoardId(boardid);
        this.task.setWorkflowId(workflowId);

        setupActionBarAndTabs(operation, initialTab);

        // The receiver is registered before the first load request is sent, so the reply to that
        // request has a listener.
        initLornebexReceiver(initialTab);
        registerLornebexReceiver();

        if(operation == OPERATION_EDIT) {
            // The progress dialog is cancelable, so backing out during loading calls onBackPressed
            // and leaves the screen.
            showProgress(R.string.loading_task_data, true);
            initiateTaskInfoLoading();
        }
    }

    /**
     * Builds the receiver for every LornebexService reply this screen waits on. Edit-mode loading
     * is a chain: board settings (166), then board structure (165), then task details (120).
     * Saving replies with create (108), edit (107) or move (109). initialTab is captured so the
     * tabs can be rebuilt once the task has loaded.
     */
    private void initLornebexReceiver(final int initialTab){

        lornebexReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String errorMessage;

                // A missing request code reads as 0, which the filter below drops.
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE,0);

                // Every service reply uses the same action, so replies meant for other screens are
                // ignored here by request code.
                if(requestCode != 107 &&
                   requestCode != 109 &&
                   requestCode != 108 &&
                   requestCode != 120 &&
                   requestCode != 166 &&
                   requestCode != 165 )
                    return;

                // A missing status counts as a failure.
                if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS,false)){

                    switch (requestCode) {
                        // When the column or lane also changed, the move request is sent now, and
                        // the screen closes only on its reply (109).
                        case 107:
                            if(taskNeedsMoving)
                                moveTask();
                            else
                                finishTaskDetailsActivity();
                            break;
                        case 108:
                            // Keeps the id of the new task from the reply so
                            // finishTaskDetailsActivity can return it; it is 0 if the reply omits
                            // it.
                            task.setTaskId(intent.getLongExtra("EXTRA_KEY_TASK_ID", 0));
                            finishTaskDetailsActivity();
                            break;
                        case 109:
                            finishTaskDetailsActivity();
                        break;
                        case 120:
                            // The task is rebuilt from the local store filled by the details
                            // request; getTaskFromID does not set the board id, so it is restored
                            // here, and the tabs are rebuilt now that the id is known.
                            task = getTaskFromID(taskid);
                            task.setBoardId(boardid);
                            setupActionBarAndTabs(operation, initialTab);

                            closeProgress();
                            break;
                        case 165:
                            getTaskDetails();
                            break;
                        case 166:
                            loadBoardStructure();
                            break;
                        default:
                            closeProgress();
                            break;
                    }

                }else {

                    // Picks the headline shown in the error dialog: save, move or load, matching
                    // the request that failed.
                    switch (requestCode){
                        case 107:
                        case 108:
                            errorMessage = getString(R.string.error_saving_task);
                        break;
                        case 109:
                            errorMessage = getString(R.string.error_moving_task);
                            break;
                        case 120:
                        case 165:
                        case 166:
                            errorMessage = getString(R.string.error_getting_task);
                            break;
                        default:
                            errorMessage = getString(R.string.error_executing_operation);
                            break;
                    }

                    String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
                    int message = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID,0);
                    String exceptionMessage = getString(message);

                    // A load failure leaves nothing to show, so the dialog button closes the
                    // screen with RESULT_CANCELED; after a save failure the listener stays null
                    // and the user can try again.
                    DialogInterface.OnClickListener listener = null;
                    if(requestCode != 108 &&
                            requestCode != 107 &&
                            requestCode != 109)
                    {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TaskDetailsActivity.this.setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        };

                    }

                    // The progress dialog closes before the error dialog appears, so both never
                    // show at once.
                    closeProgress();
                    General.showErrorDialog(TaskDetailsActivity.this, exceptionMessage, serverMessage, errorMessage, listener);

                }
            }
        };
    }

    private void initiateTaskInfoLoading() {
        // First step of the edit-mode load chain; the receiver starts each later step when the
        // previous reply succeeds.
        loadBoardSettings();
    }

    private void loadBoardSettings() {
        LornebexService.getBoardSettings(this,166,boardid,false);
    }

    private void loadBoardStructure() {
        LornebexService.getCurrentBoardStructure(this,165, this.boardid, false);
    }

    private void getTaskDetails(){
        LornebexService.getTaskDetails(this,120, this.boardid, this.taskid, true);
    }

    /**
     * Runs only after a successful save reply; the local row is updated (edit mode only) before
     * the result is set.
     */
    private void finishTaskDetailsActivity(){
        FirebaseCrashlytics.getInstance().log("TaskDetailsActivity, finishTaskDetailsActivity");
        updateLocalDatabase();
        closeProgress();
        // The launch intent is reused as the result, so the caller gets back its own extras plus
        // the task id: the new id for a created task, the existing id for an edit.
        Intent returnIntent = getIntent().putExtra("EXTRA_KEY_TASK_ID", task.getTaskId());
        setResult(result, returnIntent);
        finish();
    }

    @Override
    protected void onResume() {
        FirebaseCrashlytics.getInstance().log("TaskDetailsActivity, onResume");
        super.onResume();
        registerLornebexReceiver();
    }

    private void registerLornebexReceiver(){
        // Registered in onCreate, for the replies to the loading started there, and again in each
        // onResume after an onPause; never twice at once, so each reply is handled once.
        if (receiverRegistered)
            return;
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(lornebexReceiver, filter);
    }

    @Override
    protected void onPause() {
        FirebaseCrashlytics.getInstance().log("TaskDetailsActivity, onPause");
        super.onPause();
        unregisterLornebexReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    private void unregisterLornebexReceiver(){
        // The flag is cleared first so the next onResume registers again; an
        // IllegalArgumentException from unregistering is swallowed so onPause never fails here.
        receiverRegistered = false;
        if (lornebexReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(lornebexReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Reads one task row by id from the content provider. With no matching row it returns a task
     * whose only set field is the id. If a step throws, such as the deadline parse, the error is
     * recorded and the partly filled task is returned. The cursor is closed on every path.
     */
    private Task getTaskFromID(long taskId) {
        final Task task;

        Uri boardTasksUri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
        String selection = LornebexContentProvider.KEY_TASKS_ID + "=?";
        String[] selectionArgs = {Long.toString(taskId)};

        Cursor taskCursor = getContentResolver().query(boardTasksUri, null, selection, selectionArgs, null);
        task = new Task();
        task.setTaskId(taskId);

        try {
            if (taskCursor != null && taskCursor.getCount() > 0) {

                taskCursor.moveToFirst();

                task.setTitle(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_TITLE)));
                task.setDescription(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_DESCRIPTION)));
                task.setAssignee(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_ASSIGNEE)));
                task.setType(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_TYPE)));

                String deadline_date_string = taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_DEADLINE));
                // An empty stored deadline leaves both deadline fields unset; otherwise saveTask
                // compares the raw string and taskUpdateLocalDatabase writes the parsed Date.
                if(!TextUtils.isEmpty(deadline_date_string)){
                    Date deadline_date = General.getApiDateFormat().parse(deadline_date_string);
                    task.setDeadlineDate(deadline_date);
                    task.setDeadline(deadline_date_string);
                }
                task.setColorValue(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_COLOR)));
                task.setPriority(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_PRIORITY)));
                task.setSize(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_SIZE)));
                task.setExtLink(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_EXTERNAL_LINK)));
                task.setTags(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_TAGS)));
                task.setWorkItem(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_WORK_ITEM)));

                task.setWorkflowId(taskCursor.getLong(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_WORKFLOW_ID)));

                // The stored column id is matched against KEY_COLUMN_PATH in getTaskColumn; with
                // no match the task's column is null.
                String columnId = taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_COLUMN_ID));
                FirebaseCrashlytics.getInstance().log(TAG+String.format(", Got task #%d with columnId: %s", taskId, columnId));
                Column column = getTaskColumn(columnId);
                task.setColumn(column);

                Lane lane = getTaskSwimlane(taskCursor.getInt(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_LANE_ID)));
                task.setLane(lane);

                // Only the stored value 1 means blocked; any other value reads as not blocked.
                int blockedFlag = taskCursor.getInt(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_BLOCKED));
                if (blockedFlag == 1) {
                    task.setIsBlocked(true);
                } else task.setIsBlocked(false);
                task.setBlockedReason(taskCursor.getString(taskCursor.getColumnIndex(LornebexContentProvider.KEY_TASKS_BLOCKED_REASON)));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(TAG+", Getting task from ID failed!");
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (taskCursor != null)
                taskCursor.close();
        }

        return task;
    }

    private void updateLocalDatabase() {
        taskUpdateLocalDatabase(this.task);
    }

    /**
     * Builds a fresh dialog each call and replaces the field. A touch outside never dismisses it.
     * When cancelable, back or cancel runs onBackPressed. Saving passes false so the user cannot
     * leave while a save request is pending.
     */
    private void showProgress(int message, boolean cancelable){

        this.progress = new ProgressDialog(this);
        this.progress.setMessage(getString(message));
        this.progress.setCanceledOnTouchOutside(false);
        if (cancelable){
            this.progress.setCancelable(true);
            this.progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }else{
            this.progress.setCancelable(false);
        }

        this.progress.show();
    }

    private void closeProgress() {
        // The cancel listener is cleared first; otherwise this programmatic cancel would call
        // onBackPressed and close the screen after every load.
        this.progress.setOnCancelListener(null);
        this.progress.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_details, menu);

        menu.findItem(R.id.action_save).setIcon(getDrawable(R.drawable.ic_save_white_24dp));

        return true;
    }

    /**
     * Can run twice in edit mode, once in onCreate and once after the task loads, so it clears the
     * existing tabs and listener before rebuilding. The edit title is formatted with the task id,
     * which is not yet set during the first call.
     */
    private void setupActionBarAndTabs(int operation,int initialTab){
        ActionBar actionBar = getSupportActionBar();
        String actionBarTitle = "";

        switch (operation){
            case OPERATION_EDIT:
                actionBarTitle = String.format(getString(R.string.edit_task_id), this.task.getTaskId());
            break;
            case OPERATION_NEW:
                actionBarTitle = getString(R.string.new_task);
                break;
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(actionBarTitle);

        tabLayout.removeAllTabs();

        if(tabSelectedListener != null)
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        tabSelectedListener = new TabSelectedListener();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        TabLayout.Tab tabDetails = tabLayout.newTab();
        tabDetails.setText(R.string.details);

        tabLayout.addTab(tabDetails);

        //tabs are presented only when editing an existing task
        if(operation == OPERATION_EDIT && this.task.getTaskId() != 0){
            tabLayout.setVisibility(View.VISIBLE);

            TabLayout.Tab tabSubTasks = tabLayout.newTab();
            tabSubTasks.setText(R.string.subtasks);
            tabLayout.addTab(tabSubTasks);

            TabLayout.Tab tabComments = tabLayout.newTab();
            tabComments.setText(R.string.comments);
            tabLayout.addTab(tabComments);

            TabLayout.Tab tabHistory = tabLayout.newTab();
            tabHistory.setText(R.string.history);
            tabLayout.addTab(tabHistory);

            TabLayout.Tab tabLinks = tabLayout.newTab();
            tabLinks.setText(R.string.links);
            tabLayout.addTab(tabLinks);

            // The page count equals the number of tabs added (five here, one in the else branch),
            // and a new adapter rebuilds the pages so they receive the current task.
            PagerAdapter adapter = new PagerAdapter
                    (getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);

            // Unknown tab ids fall back to Details; selecting a tab moves the pager through
            // TabSelectedListener.
            switch (initialTab)
            {
            	case TAB_SUBTASKS:
                	tabSubTasks.select();
                	break;
                case TAB_COMMENTS:
                    tabComments.select();
                    break;
                case TAB_HISTORY:
                    tabHistory.select();
                    break;
                case TAB_LINKS:
                    tabLinks.select();
                    break;
                case TAB_DETAILS:
                default:
                    tabDetails.select();
                    break;
            }
        }else{
            // Only the Details tab exists in this branch, so the tab strip is hidden and the pager
            // holds that single page.
            tabLayout.setVisibility(View.GONE);
            PagerAdapter adapter = new PagerAdapter
                    (getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_save:
                save();
                return true;
            case android.R.id.home:
                // The Up button leaves the screen without saving.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns pager positions into tab ids by adding 1: position 0 gives TAB_DETAILS, position 4
     * gives TAB_LINKS. Each fragment receives the operation and the task current at the moment the
     * page is built.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        int tabCount;

        //Constructor to the class
        public PagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            //Initializing tab count
            this.tabCount = tabCount;
        }

        //Overriding method getItem
        @Override
        public Fragment getItem(int position) {
            //Returning the current tabs
            switch (position+1)
            {
            	case TAB_SUBTASKS:
            		TaskDetailsSubTasksFragment subTasksFragment = new TaskDetailsSubTasksFragment();
            		subTasksFragment.setTask(operation, task);
            		return subTasksFragment;
            	case TAB_COMMENTS:
            		TaskDetailsCommentsFragment commentsFragment = new TaskDetailsCommentsFragment();
            		commentsFragment.setTask(operation, task);
            		return commentsFragment;
                case TAB_HISTORY:
                    TaskDetailsHistoryFragment historyFragment = new TaskDetailsHistoryFragment();
                    historyFragment.setTask(operation, task);
                    return historyFragment;
            	case TAB_LINKS:
            		TaskDetailsLinksFragment linksFragment = new TaskDetailsLinksFragment();
            		linksFragment.setTask(operation, task);
            		return linksFragment;
                case TAB_DETAILS:
                default:
                    TaskDetailsFragment fragment = new TaskDetailsFragment();
                    fragment.setTask(operation, task);
                    // Refreshed whenever the Details page is rebuilt, so saveTask always reads
                    // from the latest Details fragment.
                    taskDetailsFragment = fragment;
                    return fragment;
            }

        }

        //Overriden method getCount to get the number of tabs
        @Override
        public int getCount() {
            return tabCount;
        }
    }

    /**
     * Tab positions map straight to pager pages, because tabs are added in the same order as the
     * adapter's pages.
     */
    private class TabSelectedListener implements TabLayout.OnTabSelectedListener{

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    }

    /**
     * Runs only in edit mode and writes the basic fields into the task's row under this board's
     * URI, matching KEY_ID to the task id. A null deadline is left out, so the stored deadline
     * keeps its old value.
     */
    public void taskUpdateLocalDatabase(Task updated){

        if(operation != OPERATION_EDIT)
            return;

        ContentValues values = new ContentValues();
        values.put(LornebexContentProvider.KEY_TASKS_ASSIGNEE, updated.getAssignee());
        values.put(LornebexContentProvider.KEY_TASKS_TITLE, updated.getTitle());
        values.put(LornebexContentProvider.KEY_TASKS_DESCRIPTION, updated.getDescription());
        values.put(LornebexContentProvider.KEY_TASKS_COLOR, updated.getColorValue());

        values.put(LornebexContentProvider.KEY_TASKS_PRIORITY, updated.getPriority());
        values.put(LornebexContentProvider.KEY_TASKS_SIZE, updated.getSize());
        values.put(LornebexContentProvider.KEY_TASKS_TAGS, updated.getTags());
        values.put(LornebexContentProvider.KEY_TASKS_TYPE, updated.getType());

        Date taskDeadline = updated.getDeadlineDate();
        if (taskDeadline != null) {
            values.put(LornebexContentProvider.KEY_TASKS_DEADLINE, General.getApiDateFormat().format(taskDeadline));
        }
        Uri boardTasksUri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TASKS_URI, boardid);
        String whereClause = LornebexContentProvider.KEY_ID + "=?";
        String whereArgs[] = {Long.toString(updated.getTaskId())};

        getContentResolver().update(boardTasksUri, values, whereClause, whereArgs);

    }

    /**
     * The dialog cannot be cancelled. Every path in saveTask that returns normally either sends a
     * request, whose reply closes the dialog, or closes it directly.
     */
    private void save() {
        showProgress(R.string.saving_task, false);
        saveTask();
    }

    /**
     * Builds a bundle holding only the fields that changed. For a new task it includes every field
     * that has a value, plus a placement path. For an edit it compares each field with the stored
     * old values. It then sends a create, edit or move request, or reports that nothing changed.
     */
    private void saveTask(){

        FirebaseCrashlytics.getInstance().log(TAG+", saveTask");

        Bundle params = new Bundle();

        // If the Details page was never built, the task from onCreate or from the load reply is
        // sent unchanged.
        if(taskDetailsFragment != null) {
            task = taskDetailsFragment.getTask();
        }

        ContentValues oldTask = null;
        if(operation == OPERATION_EDIT){
            // oldTask is loaded only in edit mode; in new mode each comparison below stops at the
            // OPERATION_NEW check before it touches oldTask.
            oldTask = General.getTaskOldValues(this, boardid, task.getTaskId());
        }

            // Title, description, size and external link are compared after trimming, but the
            // untrimmed text is sent. A stored "Fix login" against an edit of "Fix login " is not
            // sent. A value that is empty after trimming is never sent, so these fields can be set
            // but not cleared.
            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_TITLE),task.getTitle().toString().trim()))
                if(!TextUtils.isEmpty(task.getTitle().toString().trim()))
                    params.putString("title", task.getTitle().toString());

            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_DESCRIPTION),task.getDescription().toString().trim()))
                if(!TextUtils.isEmpty(task.getDescription().toString().trim()))
                    params.putString("description", task.getDescription().toString());

            // Priority, assignee and color are compared as they are and sent even when empty;
            // color is compared with its '#', but sent without it, so "#FF0000" goes out as
            // "FF0000".
            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_PRIORITY),task.getPriority().toString()))
                params.putString("priority", task.getPriority());

            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_ASSIGNEE),task.getAssignee()))
                params.putString("assignee", task.getAssignee());

            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_COLOR),task.getColorValue()))
                params.putString("color", task.getColorValue().replace("#", ""));

            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_SIZE),task.getSize().toString().trim()))
                if(!TextUtils.isEmpty(task.getSize().toString().trim()))
                    params.putString("size", task.getSize());

            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_EXTERNAL_LINK),task.getExtLink().toString().trim()))
                if(!TextUtils.isEmpty(task.getExtLink().toString().trim()))
                    params.putString("extlink", task.getExtLink());

            if(operation == OPERATION_NEW || !TextUtils.equals(oldTask.getAsString(LornebexContentProvider.KEY_TASKS_TAGS),task.getTags()))
                if(!TextUtils.isEmpty(task.getTags()))
                    params.putString("tags", task.getTags());

            // A missing stored deadline counts as "", so a task with no deadline and an empty
            // edited deadline string compares equal, and the deadline is not sent.
            String taskDeadline = "";
            if(operation == OPERATION_EDIT) {
                taskDeadline = oldTask.getAsString(LornebexContentProvider.KEY_TASKS_DEADLINE);
                if(taskDeadline == null)
                    taskDeadline = "";
            }
            if(operation == OPERATION_NEW || !TextUtils.equals(taskDeadline, task.getDeadline()))
                params.putString("deadline", task.getDeadline());

            // the type is sent only when it differs ignoring case
            String oldTaskType = null;
            if( oldTask != null)
                oldTaskType = oldTask.getAsString(LornebexContentProvider.KEY_TASKS_TYPE);
            String newTaskType = task.getType();
            // In edit mode the type is not sent if either side is null; "bug" against "Bug" counts
            // as unchanged.
            if(operation == OPERATION_NEW || ( oldTaskType != null && newTaskType != null && !TextUtils.equals(oldTaskType.toUpperCase(Locale.getDefault()), newTaskType.toUpperCase(Locale.getDefault())))) {
                params.putString("type", task.getType());
            }

            if(operation == OPERATION_NEW) {
                if(workflowType.equals(General.WorkflowType.Initiative) &&    //A new Initiative can only be created in the first two sections
                        !(task.getColumn().getSection().equals(General.SectionNames[0]) || task.getColumn().getSection().equals(General.SectionNames[1]))) {
                    showSavingError(R.string.cannot_create_initiative_here);
                    return;
                }
                // A new task is placed by this path parameter, built from its lane and column,
                // instead of by a separate move.
                params.putString("movetopath", LornebexService.createMoveToPathParameter(task.getLane(), task.getColumn()));
            }
            else
            {
                // Stored custom values are looked up by field id but sent under the field name; a
                // field with no stored value is always sent.
                List<CustomField> customFields = task.getCustomFields();
                for (int i = 0; i < customFields.size(); i++)
                {
                    CustomField customField = customFields.get(i);

                    String oldVal = oldTask.getAsString(customField.getFieldId().toString());

                    if (oldVal == null || !oldVal.equals(customField.getValue()))
                        params.putString(customField.getName(), customField.getValue());
                }

                boolean movedToDifferentLocation = false;

                // The stored column id is compared with the column's id path and the stored lane
                // id with the lane's id; a null on either side skips that comparison, so a missing
                // old value never counts as a move.
                String oldColumnId = oldTask.getAsString(LornebexContentProvider.KEY_TASKS_COLUMN_ID);
                Integer oldLaneId = oldTask.getAsInteger(LornebexContentProvider.KEY_TASKS_LANE_ID);
                FirebaseCrashlytics.getInstance().log(TAG+String.format(", Old values for task #%d are columnId: %s and laneId: %d", task.getTaskId(), oldColumnId, oldLaneId));


                // Missing old location values are recorded as a non-fatal report, and the save
                // continues.
                if (oldColumnId == null || oldLaneId == null)
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Null old values"));
                if ( oldColumnId != null && task.getColumn() != null && !oldColumnId.equals(task.getColumn().getColumnIDPath()) || (oldLaneId != null && task.getLane() != null && oldLaneId.intValue() != task.getLane().getLaneID()))
                    movedToDifferentLocation = true;

                if(movedToDifferentLocation) {
                    if (task.getWorkItem().equals("Initiative") && oldColumnId != null && !(oldColumnId.equals(task.getColumn().getColumnIDPath()))) {    //An Initiative can only be moved within the first two sections
                        int oldTaskSectionIndex = General.getSectionIndex(General.getSectionFromColumnId(oldColumnId));
                        int newTaskSectionIndex = General.getSectionIndex(General.getSectionFromColumnId(task.getColumn().getColumnIDPath()));
                        // Section indexes above 1 are outside the first two sections; moving from
                        // index 0 to index 2 is refused, and the dialog here replaces the progress
                        // dialog.
                        if (oldTaskSectionIndex > 1 || newTaskSectionIndex > 1) {
                            closeProgress();
                            AlertDialog.Builder cannotMoveInitiativeError = new AlertDialog.Builder(TaskDetailsActivity.this);
                            cannotMoveInitiativeError.setCancelable(true)
                                    .setTitle(R.string.action_save)
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setMessage(R.string.txt_cannot_manually_move_initiatives)
                                    .setPositiveButton(android.R.string.ok, null);

                            cannotMoveInitiativeError.create().show();
                            return;
                        }
                    }
                    // The move is sent after the edit reply, or directly below when no fields
                    // changed.
                    taskNeedsMoving = true;
                }
            }

            // Id 0 means create (108), with placement included in the bundle. Otherwise changed
            // fields go out as an edit (107), followed by a move if needed. A location change
            // alone goes straight to a move (109), and no change at all shows an error.
            if (task.getTaskId() == 0){
                LornebexService.createNewTask(this,108, this.boardid, params);
            } else if (params.size() > 0){
                LornebexService.editTask(this,107,boardid,task.getTaskId(),params,null);
            } else if(taskNeedsMoving) {
                moveTask();
            } else {
                showSavingError(R.string.make_changes_before_save_the_task);
            }
    }

    /**
     * Closes the progress dialog and keeps the user on the screen with their edits intact.
     */
    private void showSavingError(int resId){
        closeProgress();
        AlertDialog.Builder saveOperationFail = new AlertDialog.Builder(TaskDetailsActivity.this);
        saveOperationFail.setCancelable(true)
                .setTitle(R.string.error)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(resId)
                .setPositiveButton(android.R.string.ok, null);

        saveOperationFail.create().show();
    }

    private void moveTask(){
        FirebaseCrashlytics.getInstance().log(TAG+", moveTask");

        // The board id comes from the task, which was set from the launch intent or restored after
        // the load reply.
        LornebexService.moveTask(this,109, task.getBoardId(),task.getTaskId(), task.getColumn(), task.getLane(), -1, null);
    }

    /**
     * Finds this board's column whose KEY_COLUMN_PATH equals path and builds it from the first
     * matching row; returns null when nothing matches or the lookup fails, and the cursor is
     * closed on every path.
     */
    private Column getTaskColumn(String path){
        Column column = null;

        Uri boardColumnsUri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI, boardid);
        String[] projection = {LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_COLUMN_NAME,
                LornebexContentProvider.KEY_COLUMN_FULLPATH,
                LornebexContentProvider.KEY_COLUMN_PATH,
                LornebexContentProvider.KEY_COLUMN_SECTION,
                LornebexContentProvider.KEY_COLUMN_TASKS_PER_ROW,
                LornebexContentProvider.KEY_COLUMN_POSITION};

        String selection = LornebexContentProvider.KEY_COLUMN_PATH + "=?";
        String[] selectionArgs = {path};

        Cursor columnCursor = getContentResolver().query(boardColumnsUri, projection, selection, selectionArgs, null);

        try {
            if(columnCursor != null && columnCursor.getCount() > 0){

                columnCursor.moveToFirst();
                column = new Column(columnCursor);
            }
        } catch (Exception e){
            Log.d(TAG, "Getting task column failed!", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (columnCursor != null)
                columnCursor.close();
        }

        return column;
    }

    /**
     * Finds this board's lane whose KEY_LANE_LCID equals id; returns null when nothing matches or
     * the lookup fails.
     */
    private Lane getTaskSwimlane(int id) {
        Lane lane = null;

        Uri boardLanesUri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_LANES_URI, boardid);
        String[] projection = {LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_LANE_NAME,
                LornebexContentProvider.KEY_LANE_COLOR,
                LornebexContentProvider.KEY_LANE_LCID};

        String selection = LornebexContentProvider.KEY_LANE_LCID + "=?";

        // A number's string has no ';', so the split gives one argument, for example 42 gives
        // {"42"}, matching the single '?' in the selection.
        String selectionArgs[] = String.valueOf(id).split(";");
        Cursor laneCursor = getContentResolver().query(boardLanesUri, projection, selection, selectionArgs, null);


        try {
            if(laneCursor != null && laneCursor.getCount() > 0){

                laneCursor.moveToFirst();
                lane = new Lane(laneCursor);

            }
        } catch (Exception e){
            Log.d(TAG, "Getting task swimlane failed!", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (laneCursor != null)
                laneCursor.close();
        }

        return lane;
    }

}
