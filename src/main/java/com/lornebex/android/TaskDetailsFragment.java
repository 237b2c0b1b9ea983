package com.lornebex.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Attachment;
import com.lornebex.android.Model.Column;
import com.lornebex.android.Model.CustomField;
import com.lornebex.android.Model.Lane;
import com.lornebex.android.Model.Task;
import com.lornebex.android.Reusable.HtmlTextEditor;
import com.lornebex.android.Utilities.General;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows one task for viewing (operation 1) or for creating (operation 2) and collects the edited
 * values back into the Task in getTask(). Replies from LornebexService come back as local
 * broadcasts, told apart by request code: 130 for attachment files, 132 for an upload and 139 for
 * inline description images.
 */
public class TaskDetailsFragment extends Fragment implements TaskDetailsInterface,
        SelectAttachmentListener {

    private static final String TAG = "TaskDetailsFragment";

    /**
     * The title field.
     */
    EditText title;

    /**
     * The description editor.
     */
    HtmlTextEditor mDescriptionEditor;

    /**
     * The priority spinner.
     */
    Spinner prioritySpinner;

    /**
     * The main layout.
     */
    LinearLayout layout;

    /**
     * The assignee spinner.
     */
    Spinner assigneeSpinner;

    /**
     * The template spinner.
     */
    Spinner templateSpinner;

    /**
     * The type spinner.
     */
    Spinner typeSpinner;

    /**
     * The scroll view.
     */
    ScrollView scrollView;

    /**
     * The deadline field.
     */
    TextInputEditText deadline;

    /**
     * The color field.
     */
    TextView color;

    /**
     * The size field.
     */
    EditText size;

    /**
     * The tags view.
     */
    TagsTokenView mTagsTokenView;

    /**
     * The external link layout.
     */
    TextInputLayout extLinkLayout;

    /**
     * The external link field.
     */
    TextInputEditText extLinkEdit;

    /**
     * The assignee cursor.
     */
    Cursor assigneeCursor;

    /**
     * The template cursor.
     */
    Cursor templateCursor;

    /**
     * The type cursor.
     */
    Cursor typeCursor;

    /**
     * The assignee adpater.
     */
    SimpleCursorAdapter assigneeAdapter;

    /**
     * The template adapter.
     */
    SimpleCursorAdapter templateAdapter;

    /**
     * The type adapter.
     */
    SimpleCursorAdapter typeAdapter;

    /**
     * The task type value.
     */
    String typeValue;

    /**
     * The task assignee value.
     */
    String assigneeValue;

    /**
     * The task color value.
     */
    String colorValue;

    /**
     * The operation type.
     */
    int operation = TaskDetailsActivity.OPERATION_NEW;

    /**
     * The task details fragment view.
     */
    View view;

    /**
     * The task being manipulated.
     */
    Task task;

    /**
     * The template header text label.
     */
    TextView templateHeader;

    /**
     * The column/swimlane items.
     */
    TextView columnLabel, swimlaneLabel;

    /**
     * The column spinner.
     */
    Spinner columnSpinner;

    /**
     * The column cursor.
     */
    Cursor columnCursor;

    /**
     * The column adapter.
     */
    SimpleCursorAdapter columnAdapter;

    /**
     * The swimlane spinner.
     */
    Spinner swimlaneSpinner;

    /**
     * The swimlane cursor.
     */
    Cursor swimlaneCursor;

    /**
     * The swimlane adapter.
     */
    SimpleCursorAdapter swimlaneAdapter;

    /**
     * The selected color.
     */
    int selectedcolor;

    /**
     * The mContext.
     */
    Context mContext;

    /**
     * The attachments header text label.
     */
    TextView mAttachmentsLabel;

    /**
     * The attachments cursor.
     */
    Cursor mAttachmentsCursor;

    /**
     * The attachments scroll bar.
     */
    RecyclerView mAttachmentsScroll;

    /**
     * The attachments scroll adapter.
     */
    AttachmentsScrollAdapter mAttachmentsScrollAdapter;

    /**
     * The broadcast receiver.
     */
    BroadcastReceiver mBroadcastReceiver;

    /**
     * The progress dialog.
     */
    ProgressDialog mProgressDialog;

    /**
     * The fab menu.
     */
    FloatingActionMenu mFabMenu;

    /**
     * The attachments list.
     */
    ArrayList<Attachment> mAttachmentsList;

    /**
     * The file of the attachment being uploaded.
     */
    File mNewAttachmentFile;

    /**
     * The request codes for the specific purpose.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_SELECT_FILE = 2;
    static final int REQUEST_SELECT_CUSTOM_FIELD = 3;

    /**
     * This is a permission request code, separate from the activity result codes above.
     */
    static final int REQUEST_CAMERA_PERMISSION = 4;

    /**
     * Calendars and edit views of the custom fields, keyed by field id.
     */
    private HashMap<Integer, Calendar> customFieldDates;
    /**
     * Holds the input view of each custom field (the edit or the spinner, not its wrapping
     * layout), keyed by field id.
     */
    private HashMap<Integer, View> customFieldEdits;

    /**
     * The calendar holding the selected deadline.
     */
    Calendar deadlineCalendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();
        customFieldDates = new HashMap<>();
        customFieldEdits = new HashMap<>();

        // Inflate the task details view
        view = inflater.inflate(R.layout.fragment_task_details, container, false);

        // setup description viewer and editor
        mDescriptionEditor = view.findViewById(R.id.task_details_fragment_description_web_view);
        // setTask() must be called before the view is created, because task is dereferenced from
        // here on.
        mDescriptionEditor.setText("\n", task.getTaskId());

        // Install listener for the deadline field
        deadline = view.findViewById(R.id.task_details_fragment_deadline);
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                deadlineCalendar.set(Calendar.YEAR, year);
                deadlineCalendar.set(Calendar.MONTH, monthOfYear);
                deadlineCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                deadline.setText(General.getTaskDetailsDateFormat().format(deadlineCalendar.getTime()));
            }
        };
        deadline.setOnClickListener(v -> {
            // Set the default calendar date
            if (deadlineCalendar == null) {
                deadlineCalendar = Calendar.getInstance();
            }
            new DatePickerDialog(mContext, date,
                    deadlineCalendar.get(Calendar.YEAR),
                    deadlineCalendar.get(Calendar.MONTH),
                    deadlineCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // add a clickListener that resets the deadline of task
        TextInputLayout deadlineLayout = view.findViewById(R.id.task_details_fragment_deadline_layout);
        deadlineLayout.setEndIconOnClickListener(v -> {
            deadlineCalendar = null;
            deadline.setText("");
        });

        // Common for all operations start
        prioritySpinner = view.findViewById(R.id.task_details_fragment_priority);
        // The starting priority comes from a resource index, so new tasks get the configured
        // default.
        prioritySpinner.setSelection(getResources().getInteger(R.integer.default_priority_item_index));

        typeSpinner = view.findViewById(R.id.task_details_fragment_type);
        assigneeSpinner = view.findViewById(R.id.task_details_fragment_assignee);
        templateSpinner = view.findViewById(R.id.task_details_fragment_template);
        templateHeader = view.findViewById(R.id.task_details_fragment_template_header);
        columnSpinner = view.findViewById(R.id.task_details_fragment_column_spinner);
        swimlaneSpinner = view.findViewById(R.id.task_details_fragment_swimlane_spinner);
        columnLabel = view.findViewById(R.id.task_details_fragment_column_label);
        swimlaneLabel = view.findViewById(R.id.task_details_fragment_swimlane_label);

        layout = view.findViewById(R.id.task_details_fragment_layout);
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    // getCurrentFocus() may be null when nothing has focus, and the catch covers
                    // that case.
                    imm.hideSoftInputFromWindow(((TaskDetailsActivity) mContext).getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (NullPointerException nullPointerException) {
                    Log.d(TAG, "Crashed trying to hide keyboard");
                }
                /**
                 * Return false for the OnTouch action so that the OnItemSelectedListener
                 * attched to all the other objects on the screen are not effected.
                 */
                return false;
            }
        });

        title = view.findViewById(R.id.task_details_fragment_title);

        mTagsTokenView = view.findViewById(R.id.task_details_fragment_tags);

        size = view.findViewById(R.id.task_details_fragment_size);

        extLinkLayout = view.findViewById(R.id.task_details_fragment_ext_link_layout);
        // The listener reads extLinkEdit only when clicked, so assigning it on the next line is
        // enough.
        extLinkLayout.setEndIconOnClickListener(v -> {
            // open the link in a browser
            openLink(extLinkEdit.getText().toString());
        });
        extLinkEdit = view.findViewById(R.id.task_details_fragment_ext_link_edit);

        // Start loading data from the provider into the spinners
        loadAssignee(task.getBoardId());
        loadTemplates(task.getBoardId());
        loadTypes(task.getBoardId());
        loadColumns(task.getBoardId());
        loadSwimlanes(task.getBoardId());

        // set focus on the scroll view
        scrollView = view.findViewById(R.id.task_details_fragment_scrollview);
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        // The template related views are hidden
        templateSpinner.setVisibility(View.GONE);
        // The template views are always hidden here, whatever the operation.
        templateHeader.setVisibility(View.GONE);

        // If displaying a task set the UI to show proper information
        if (operation == TaskDetailsActivity.OPERATION_EDIT) {
            showTaskData();
        }

        // If creating a new task set the UI to show proper information
        if (operation == TaskDetailsActivity.OPERATION_NEW) {
            loadColors();

            // load the column and swimlane views
            selectTaskColumnAndSwimlane();

            // load mandatory custom fields from the board
            loadMandatoryCustomFields(task.getBoardId());

            // when adding a new task display the keyboard on the title field
            startEditingTitleFiled();
        }
        // Common for all operations stop

        // ------------------------------------------------------ Start - Attachments

        // get a ref to the attachments label
        mAttachmentsLabel = view.findViewById(R.id.task_details_fragment_attachments_label);
        // Find the Recycle View for the attachments and set the layout manage for it.
        mAttachmentsScroll = view.findViewById(R.id.task_details_fragment_attachments_scroll);
        LinearLayoutManager horizontalLayoutManage = new LinearLayoutManager(mContext);
        horizontalLayoutManage.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAttachmentsScroll.setLayoutManager(horizontalLayoutManage);

        // Add a broadcast receiver to the local broadcast manager
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the extras bundle sent along
                Bundle b = intent.getExtras();
                // Get the request code
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                // Get the function status
                boolean functionStatus = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false);
                if (requestCode == 130) {
                    // Get the file name for the specified attachment
                    Bundle extraBundle = intent.getBundleExtra(LornebexService.EXTRA_EXTRA_SENT);
                    // This lookup key is the lower-case "uniquename" in the nested
                    // "extra_extra_sent" bundle, while the 132 branch reads "uniqueName" from the
                    // top-level extras. Each key has to match what the sender puts in that bundle.
                    String uniqueName = extraBundle.getString(LornebexService.FIELD_UNIQUE_NAME.toLowerCase(), "");
                    // Find the corresponding Attachment
                    for (int i = 0; i < mAttachmentsList.size(); i++) {
                        Attachment currentAttachment = mAttachmentsList.get(i);
                        if (uniqueName.equals(currentAttachment.getUniqueName())) {
                            boolean thumbnailAvailable = false;
                            byte[] attachmentBytes = b.getByteArray("attachment");
                            if (attachmentBytes != null) {
                                // A payload that does not decode to a bitmap leaves
                                // thumbnailAvailable false, so the adapter can show a placeholder
                                // for that item.
                                Bitmap bmp = BitmapFactory.decodeByteArray(attachmentBytes, 0, attachmentBytes.length);
                                if (bmp != null) {
                                    currentAttachment.setThumbnail(bmp);
                                    thumbnailAvailable = true;
                                }
                            }
                            currentAttachment.setThumbnailAvailable(thumbnailAvailable);
                            mAttachmentsScrollAdapter.notifyItemChanged(i);
                            // Here we can break the loop since an attachment with unique name found
                            break;
                        }
                    }

                } else if (requestCode == 132) {
                    // The progress dialog opened by uploadAttachment closes on every 132 reply,
                    // whether it succeeded or failed.
                    closeProgress();
                    if (functionStatus) {
                        // Get the unique name
                        String uniqueName = b.getString("uniqueName", "");

                        // Find the newly added attachment and add it to the adapter to be retrieved
                        Uri uri = LornebexContentProvider.CONTENT_ATTACHMENTS_URI;
                        String[] projection = new String[]{
                                LornebexContentProvider.KEY_ID,
                                LornebexContentProvider.KEY_ATTACHMENTS_CLIENT_NAME,
                                LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME,
                                LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID
                        };
                        // The new attachment is looked up by the unique name from the reply,
                        // because the upload only knows the local file.
                        String selection =
                                LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME + "= ? ";
                        String[] selectionArgs = new String[]{uniqueName};

                        // Execute the query
                        Cursor cursor = mContext.getContentResolver()
                                .query(uri, projection, selection, selectionArgs, null);

                        // Check if we got result
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // Got the attachment add it to the scroll and request it
                            Attachment attachment = new Attachment();
                            attachment.setTaskID(task.getTaskId());
                            attachment.setClientName(cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ATTACHMENTS_CLIENT_NAME)));
                            attachment.setUniqueName(cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME)));

                            mAttachmentsList.add(attachment);
                            showAttachmentsViews();
                            // Update the view with the new attachment
                            mAttachmentsScrollAdapter.notifyDataSetChanged();

                            // scroll to the end after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                    mAttachmentsScroll.scrollToPosition(mAttachmentsList.size() - 1);
                                }
                            }, 100);

                            // The thumbnail for the new attachment arrives later through the 130
                            // branch above.
                            LornebexService.getAttachment(mContext, 130, attachment, true);

                            try {
                                // Copy the attachment file to keep a copy that can be later used
                                File newFile = new File(mContext.getCacheDir(), attachment.getUniqueName());
                                // The uploaded file is kept in the cache under its unique name and
                                // the temp file is removed. If the copy fails, the temp file is
                                // left in place and the error is only recorded.
                                FileUtils.copyFile(mNewAttachmentFile, newFile);
                                mNewAttachmentFile.delete();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().log("Failed to copy temp file");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                    } else {
                        // Display error message dialog
                        int exception = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0);
                        // The extra carries a string resource id for the error text, and the
                        // server's own message is shown next to it.
                        String message = getString(exception);
                        String serverMessage = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
                        General.showErrorDialog(getActivity(), message, serverMessage, false);
                    }
                } else if (requestCode == 139) {
                    reloadTaskDescription();
                }
            }
        };

        // Add a filter to the local broadcast manager
        IntentFilter intentFilter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        // The receiver is registered before any getAttachment request goes out below.
        // LocalBroadcastManager delivers on the main thread after onCreateView returns, so
        // mAttachmentsList already exists when the first reply arrives.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);

        // Get the attachments for the specific task and request thumbnails for each one
        loadAttachmentThumbnails();

        // If there are no attachments don't show the recycler view
        if (mAttachmentsList.isEmpty()) {
            hideAttachmentsViews();
        }

        mFabMenu = view.findViewById(R.id.taskDetailsFragment_FabMenu);
        mFabMenu.setClosedOnTouchOutside(true);
        // Disable some action if the task doesn't exists at the Lornebex
        if (task.getTaskId() == 0) {
            mFabMenu.setVisibility(View.GONE);
        } else {

            FloatingActionButton fabLogTime = view.findViewById(R.id.taskDetailsFragment_FabLogTime);
            fabLogTime.setOnClickListener(v ->
                    startActivity(LogTimeActivity.newIntent(getActivity(), task.getTaskId(), task.getBoardId())));

            FloatingActionButton fabAddAttachment = view.findViewById(R.id.taskDetailsFragment_FabAddAttachment);
            fabAddAttachment.setOnClickListener(v -> {
                mFabMenu.close(true);
                // Check if the device has camera before displaying the options
                if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    // The device has camera
                    SelectAttachmentBottomSheet attachmentBottomSheet = new SelectAttachmentBottomSheet();
                    attachmentBottomSheet.setListener(this);
                    attachmentBottomSheet.show(getActivity().getSupportFragmentManager(), SelectAttachmentBottomSheet.TAG);
                } else {
                    // display only file selection dialog
                    dispatchSelectFileIntent();
                }
            });

            FloatingActionButton fabAddCustomField = view.findViewById(R.id.taskDetailsFragment_FabAddCustomField);
            fabAddCustomField.setOnClickListener(
                    v -> {
                        // The ids of the fields already on screen are unboxed into an int[] and
                        // passed to the picker along with the board id.
                        Integer[] intWrappers = new Integer[customFieldEdits.size()];
                        intWrappers = customFieldEdits.keySet().toArray(intWrappers);
                        int[] ints = new int[intWrappers.length];
                        for (int i = 0; i < intWrappers.length; i++)
                            ints[i] = intWrappers[i];
                        startActivityForResult(SelectCustomFieldActivity.newIntent(getActivity(), task.getBoardId(), ints), REQUEST_SELECT_CUSTOM_FIELD);
                    });
        }
        // ------------------------------------------------------ End - Attachments

        return view;
    }

    /**
     * Load the type spinner.
     */
    private void loadTypes(long boardId) {
        // Get the content provider URI based on the field type and load the specified cursor with the type items.
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TYPES_URI, boardId);
        String[] projection = new String[]{
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_TYPES_NAME
        };
        typeCursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        String[] from = new String[]{
                LornebexContentProvider.KEY_TYPES_NAME,
        };
        int[] to = new int[]{
                android.R.id.text1,
        };
        typeAdapter = new SimpleCursorAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, typeCursor, from, to, 0);
        typeSpinner.setAdapter(typeAdapter);
    }

    /**
     * Load the assignee spinner.
     */
    private void loadAssignee(long boardId) {
        // Get the content provider URI based on the field type and load the specified cursor with the assignee items.
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_USERNAMES_URI, boardId);
        String[] projection = new String[]{
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_USERNAMES_USERNAME
        };
        assigneeCursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        String[] from = new String[]{
                LornebexContentProvider.KEY_USERNAMES_USERNAME,
        };
        int[] to = new int[]{
                android.R.id.text1,
        };
        assigneeAdapter = new SimpleCursorAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, assigneeCursor, from, to, 0);
        assigneeSpinner.setAdapter(assigneeAdapter);
    }

    /**
     * Load the templates spinner.
     */
    private void loadTemplates(long boardId) {
        // Get the content provider URI based on the field type and load the specified cursor with the template items.
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_TEMPLATES_URI, boardId);
        String[] projection = new String[]{
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_TEMPLATES_TEMPLATE
        };
        templateCursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        String[] from = new String[]{
                LornebexContentProvider.KEY_TEMPLATES_TEMPLATE,
        };
        int[] to = new int[]{
                android.R.id.text1,
        };
        templateAdapter = new SimpleCursorAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, templateCursor, from, to, 0);
        templateSpinner.setAdapter(templateAdapter);
    }

    /**
     * Load the column spinner with data.
     */
    private void loadColumns(long boardId) {
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_COLUMNS_URI, boardId);
        String[] projection = new String[]{
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_COLUMN_NAME,
                LornebexContentProvider.KEY_COLUMN_FULLPATH,
                LornebexContentProvider.KEY_COLUMN_PATH,
                LornebexContentProvider.KEY_COLUMN_SECTION,
                LornebexContentProvider.KEY_COLUMN_TASKS_PER_ROW,
                LornebexContentProvider.KEY_COLUMN_POSITION
        };
        // Only columns of the task's workflow whose last-level flag is "1" are offered, ordered by
        // position.
        String selection = LornebexContentProvider.KEY_COLUMN_WORKFLOW_ID + "=? AND " +
                LornebexContentProvider.KEY_COLUMN_LASTLEVEL + "=?";
        String[] selectionArgs = new String[]{
                Long.valueOf(task.getWorkflowId()).toString(), "1"
        };
        String sortOrder = LornebexContentProvider.KEY_COLUMN_POSITION + " ASC";

        columnCursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        String[] from = new String[]{
                LornebexContentProvider.KEY_COLUMN_SECTION,
                LornebexContentProvider.KEY_COLUMN_NAME,
        };
        int[] to = new int[]{
                R.id.image1,
                R.id.text1,
        };
        columnAdapter = new SimpleCursorAdapter(mContext, R.layout.spinner_dropdown_image_and_text, columnCursor, from, to, 0);

        // custom layout for this adapter since it has images

        columnAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // find the index of the image column in the cursor
                int index = cursor.getColumnIndex(LornebexContentProvider.KEY_COLUMN_SECTION);
                // Only the section column is bound here, to a status icon. Returning false lets
                // the adapter bind the name text itself. Unknown sections get the generic column
                // icon.
                if (columnIndex == index) {
                    AppCompatImageView image = (AppCompatImageView) view;
                    String s = cursor.getString(columnIndex);
                    switch (s) {
                        case "requested":
                            image.setImageResource(R.drawable.ic_column_requested);
                            break;
                        case "progress":
                            image.setImageResource(R.drawable.ic_column_inprogress);
                            break;
                        case "done":
                            image.setImageResource(R.drawable.ic_column_done);
                            break;
                        default:
                            image.setImageResource(R.drawable.ic_column);
                    }
                    return true;
                }
                return false;
            }
        });
        columnSpinner.setAdapter(columnAdapter);
    }

    /**
     * Load the swimlane spinner with data.
     */
    private void loadSwimlanes(long boardId) {
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_LANES_URI, boardId);
        String[] projection = new String[]{
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_LANE_NAME,
                LornebexContentProvider.KEY_LANE_LCID,
                LornebexContentProvider.KEY_LANE_COLOR
        };
        String selection = LornebexContentProvider.KEY_COLUMN_WORKFLOW_ID + "=?";
        String[] selectionArgs = new String[]{
                Long.valueOf(task.getWorkflowId()).toString()
        };
        swimlaneCursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        String[] from = new String[]{
                LornebexContentProvider.KEY_LANE_COLOR,
                LornebexContentProvider.KEY_LANE_NAME,
        };
        int[] to = new int[]{
                R.id.image1,
                R.id.text1,
        };
        swimlaneAdapter = new SimpleCursorAdapter(mContext, R.layout.spinner_dropdown_image_and_text, swimlaneCursor, from, to, 0);

        // custom layout for this adapter since it has images

        swimlaneAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // find the index of the image column in the cursor
                int index = cursor.getColumnIndex(LornebexContentProvider.KEY_LANE_COLOR);
                // The lane colour column only serves as the slot for the image view. Every lane
                // gets the same icon.
                if (columnIndex == index) {
                    AppCompatImageView image = (AppCompatImageView) view;
                    image.setImageResource(R.drawable.ic_swimlane);
                    return true;
                }
                return false;
            }
        });
        swimlaneSpinner.setAdapter(swimlaneAdapter);
    }

    /**
     * Load attachment thumbnails by first requesting the files for all attachments.
     */
    private void loadAttachmentThumbnails() {
        // Get the field value from the content provider
        Uri uri = LornebexContentProvider.CONTENT_ATTACHMENTS_URI;
        String[] projection = new String[]{
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_ATTACHMENTS_CLIENT_NAME,
                LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME,
                LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID
        };
        String selection =
                LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID + "= ? ";
        String[] selectionArgs = new String[]{
                Long.toString(task.getTaskId())
        };
        mAttachmentsCursor = mContext.getContentResolver()
                .query(uri, projection, selection, selectionArgs, null);

        // Generate and load up the list of attachments attached to the task
        mAttachmentsList = new ArrayList<>();
        if (null != mAttachmentsCursor) {
            for (int i = 0; i < mAttachmentsCursor.getCount(); i++) {
                mAttachmentsCursor.moveToPosition(i);
                Attachment attachment = new Attachment();
                attachment.setTaskID(task.getTaskId());
                attachment.setClientName(mAttachmentsCursor.getString(mAttachmentsCursor
                        .getColumnIndexOrThrow(LornebexContentProvider.KEY_ATTACHMENTS_CLIENT_NAME)));
                attachment.setUniqueName(mAttachmentsCursor.getString(mAttachmentsCursor
                        .getColumnIndexOrThrow(LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME)));
                mAttachmentsList.add(attachment);

                // Request the attachment from the service
                LornebexService.getAttachment(mContext, 130, attachment, true);
            }
        }
        // Initialize and load up the adapter of the scroll with attachments
        mAttachmentsScrollAdapter = new AttachmentsScrollAdapter(mAttachmentsList);
        mAttachmentsScroll.setAdapter(mAttachmentsScrollAdapter);

    }

    private void loadCustomFields(Long taskID) {
        // Get the field value from the content provider
        Uri uri = LornebexContentProvider.CONTENT_TASK_CUSTOM_FIELDS_URI;
        String selection =
                LornebexContentProvider.KEY_CUSTOM_FIELDS_TASK_PARENT_ID + "= ? ";
        String[] selectionArgs = new String[]{
                taskID.toString()
        };
        // Sorting by position keeps the on-screen order the same as the stored field order.
        String sortOrder = LornebexContentProvider.KEY_CUSTOM_FIELDS_POSITION;
        Cursor cursor = mContext.getContentResolver()
                .query(uri, null, selection, selectionArgs, sortOrder);

        // The task's custom field list is replaced, not appended to. Only one of loadCustomFields
        // and loadMandatoryCustomFields runs per operation, so neither overwrites the other's
        // fields.
        task.setCustomFields(new ArrayList<>());

        if (null != cursor) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                addCustomField(new CustomField(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void loadMandatoryCustomFields(Long boardID) {
        // Get the field value from the content provider
        Uri uri = LornebexContentProvider.CONTENT_BOARD_CUSTOM_FIELDS_URI;
        String selection =
                LornebexContentProvider.KEY_CUSTOM_FIELDS_BOARD_PARENT_ID + "=? AND " +
                        LornebexContentProvider.KEY_CUSTOM_FIELDS_MANDATORY + "=?";
        String[] selectionArgs = new String[]{
                boardID.toString(),
                "1"
        };
        Cursor cursor = mContext.getContentResolver()
                .query(uri, null, selection, selectionArgs, null);

        // New tasks start with only the board's mandatory fields, whose selection flag is "1".
        // Further fields come from the custom field picker.
        task.setCustomFields(new ArrayList<>());

        if (null != cursor) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                addCustomField(new CustomField(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void addCustomField(CustomField customField) {
        // The new custom field entries should be added before the column field
        int position = layout.indexOfChild(columnSpinner) - 1;

        // Create and add a label field for the custom fields
        TextView label = new TextView(mContext);
        label.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        label.setTypeface(label.getTypeface(), Typeface.ITALIC);
        label.setText(customField.getName());
        layout.addView(label, position);

        // Add the edit view depending on the type of the custom field
        View editView = null;
        int margin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        switch (customField.getType()) {
            case "date": {
                TextInputEditText dateEdit = new TextInputEditText(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin = margin;
                dateEdit.setEnabled(!customField.isImmutable());
                if (customField.isImmutable()) {
                    dateEdit.setHint(R.string.hinttext_field_is_immutable);
                } else {
                    dateEdit.setHint(R.string.hinttext_tap_to_set_date);
                }
                dateEdit.setClickable(true);
                // The edit is not focusable, so a tap opens the date picker instead of the
                // keyboard.
                dateEdit.setFocusable(false);
                customFieldEdits.put(customField.getFieldId(), dateEdit);

                TextInputLayout layout = new TextInputLayout(mContext);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.addView(dateEdit, layoutParams);

                // Add the clear text end icon to the layout
                layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

                editView = layout;

                // Set the calendar to be shown on the date picker when its opened
                final Calendar calendar = Calendar.getInstance();
                // Milliseconds are zeroed so that the picked value carries no sub-second part of
                // the creation time.
                calendar.set(Calendar.MILLISECOND, 0);
                // This calendar is shared with the click listener through the map. Without a
                // stored value it starts at now.
                customFieldDates.put(customField.getFieldId(), calendar);

                // Set the date value to the edit if there is value and update the calendar
                try {
                    // Any failure here, including an unparsable value, is logged and leaves the
                    // edit empty, with the calendar at the current time.
                    if (customField.getValue().length() > 0) {
                        Date date = General.getApiDateFormat().parse(customField.getValue());
                        if (date != null) {
                            calendar.setTime(date);
                            updateDateCustomField(customField.getFieldId(), date);
                        }
                    }
                } catch (Exception e) {
                    Log.d("TaskDetailsActivity", e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Set the tag of the edit that contains the custom field id
                dateEdit.setTag(customField.getFieldId());
                dateEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get the custom field id and the date that should be displayed
                        Integer customFieldId = (Integer) v.getTag();
                        Calendar calendar = customFieldDates.get(customFieldId);
                        // If there is no calendar set up a calendar with the current date
                        if (calendar == null) {
                            calendar = Calendar.getInstance();
                        }
                        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Get the field id from the tag of the DatePickerDialog
                                Integer fieldId = (Integer) view.getTag();
                                // Get the calendar of the chosen field
                                Calendar calendar = customFieldDates.get(fieldId);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // if the custom field is date type update it now, but is date-time type, show a time picker dialog after the date picker
                                if (customField.getType().equals("date")) {
                                    // Update the concrete field
                                    updateDateCustomField(fieldId, calendar.getTime());
                                } else {
                                    // The date is written at once with the calendar's previous
                                    // time of day, so cancelling the time picker still keeps the
                                    // new date.
                                    updateDateTimeCustomField(fieldId, calendar.getTime());
                                    // date time fields need to show a time picker when the date is set
                                    TimePickerDialog tpd = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar.set(Calendar.MINUTE, minute);
                                            updateDateTimeCustomField(fieldId, calendar.getTime());
                                        }
                                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                                    tpd.show();
                                }
                            }
                        };

                        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                                listener,
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                        // The field id travels on the DatePicker's tag so that onDateSet can find
                        // this field's calendar in customFieldDates.
                        datePickerDialog.getDatePicker().setTag(customFieldId);
                        datePickerDialog.show();

                    }
                });
                break;
            }

            case "datetime": {
                TextInputEditText dateEdit = new TextInputEditText(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin = margin;
                dateEdit.setEnabled(!customField.isImmutable());
                if (customField.isImmutable()) {
                    dateEdit.setHint(R.string.hinttext_field_is_immutable);
                } else {
                    dateEdit.setHint(R.string.hinttext_tap_to_set_date);
                }
                dateEdit.setClickable(true);
                // The edit is not focusable, so a tap opens the date picker instead of the
                // keyboard.
                dateEdit.setFocusable(false);
                customFieldEdits.put(customField.getFieldId(), dateEdit);

                TextInputLayout layout = new TextInputLayout(mContext);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.addView(dateEdit, layoutParams);

                // Add the clear text end icon to the layout
                layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

                editView = layout;

                // Set the calendar to be shown on the date picker when its opened
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MILLISECOND, 0);
                customFieldDates.put(customField.getFieldId(), calendar);

                // Set the date value to the edit if there is value and update the calendar
                try {
                    if (customField.getValue().length() > 0) {
                        // Reading accepts any ISO offset date-time. The value written back by
                        // updateDateTimeCustomField is an ISO instant ending in Z, which this
                        // parser also accepts, so a saved value reads back.
                        Date date = Date.from(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(customField.getValue())));
                        if (date != null) {
                            calendar.setTime(date);
                            updateDateTimeCustomField(customField.getFieldId(), date);
                        }
                    }
                } catch (Exception e) {
                    Log.d("TaskDetailsActivity", e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Set the tag of the edit that contains the custom field id
                dateEdit.setTag(customField.getFieldId());
                dateEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get the custom field id and the date that should be displayed
                        Integer customFieldId = (Integer) v.getTag();
                        Calendar calendar = customFieldDates.get(customFieldId);
                        // If there is no calendar set up a calendar with the current date
                        if (calendar == null) {
                            calendar = Calendar.getInstance();
                        }
                        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Get the field id from the tag of the DatePickerDialog
                                Integer fieldId = (Integer) view.getTag();
                                // Get the calendar of the chosen field
                                Calendar calendar = customFieldDates.get(fieldId);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // if the custom field is date type update it now, but is date-time type, show a time picker dialog after the date picker
                                if (customField.getType().equals("date")) {
                                    // Update the concrete field
                                    updateDateCustomField(fieldId, calendar.getTime());
                                } else {
                                    // The date is written at once with the calendar's previous
                                    // time of day, so cancelling the time picker still keeps the
                                    // new date.
                                    updateDateTimeCustomField(fieldId, calendar.getTime());
                                    // date time fields need to show a time picker when the date is set
                                    TimePickerDialog tpd = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar.set(Calendar.MINUTE, minute);
                                            updateDateTimeCustomField(fieldId, calendar.getTime());
                                        }
                                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                                    tpd.show();
                                }
                            }
                        };

                        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                                listener,
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                        // The field id travels on the DatePicker's tag so that onDateSet can find
                        // this field's calendar in customFieldDates.
                        datePickerDialog.getDatePicker().setTag(customFieldId);
                        datePickerDialog.show();

                    }
                });
                break;
            }

            case "contributor": {
                // Create the array of usernames on the board
                Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_USERNAMES_URI, task.getBoardId());
                String[] projection = new String[]{
                        LornebexContentProvider.KEY_USERNAMES_USERNAME
                };
                String sortOrder = LornebexContentProvider.KEY_USERNAMES_USERNAME;
                Cursor contributorsCursor = mContext.getContentResolver().query(uri, projection, null, null, sortOrder);
                // The set removes duplicates between the current value and the board usernames.
                // The current value is kept even if that user is no longer on the board, and an
                // empty value is shown as the placeholder.
                Set<String> contributorsSet = new HashSet<>();
                // Add the field value to the set and then add the rest usernames
                String fieldValue = customField.getValue();
                contributorsSet.add(fieldValue.isEmpty() ? getString(R.string.select_value_placeholder) : fieldValue);
                if (contributorsCursor != null) {
                    for (int i = 0; i < contributorsCursor.getCount(); i++) {
                        contributorsCursor.moveToPosition(i);
                        contributorsSet.add(contributorsCursor.getString(contributorsCursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_USERNAMES_USERNAME)));
                    }
                    contributorsCursor.close();
                }
                String[] possibleValues = contributorsSet.toArray(new String[0]);
                // Sorting puts the placeholder in alphabetical order among the usernames, not
                // necessarily first.
                Arrays.sort(possibleValues);
                // Create the spinner and select the current value
                ArrayAdapter<String> dropdown = new ArrayAdapter<>(mContext,
                        android.R.layout.simple_spinner_dropdown_item, possibleValues);
                Spinner spinner = new Spinner(mContext);
                spinner.setAdapter(dropdown);
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (possibleValues[i].equals(customField.getValue())) {
                        spinner.setSelection(i);
                        break;
                    }
                }
                spinner.setEnabled(!customField.isImmutable());
                customFieldEdits.put(customField.getFieldId(), spinner);
                editView = spinner;
                break;
            }
            case "dropdown": {
                // Get the possible values from the table or build a new array
                String possibleValuesString = customField.getPossibleValues();
                if (possibleValuesString == null) {
                    possibleValuesString = "";
                }
                possibleValuesString = getString(R.string.select_value_placeholder) + "," + possibleValuesString;
                // The placeholder is prepended so that it is always item 0. Example: possible
                // values "A,B" give [placeholder, A, B]. An empty list gives just [placeholder],
                // because split drops trailing empty strings. Values themselves cannot contain
                // commas.
                String[] possibleValues = possibleValuesString.split(",");
                //Create the spinner and select the current value
                ArrayAdapter<String> dropdown = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, possibleValues);
                Spinner spinner = new Spinner(mContext);
                spinner.setAdapter(dropdown);
                // An empty or unknown current value matches nothing and leaves the spinner on item
                // 0, which is the placeholder.
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (possibleValues[i].equals(customField.getValue())) {
                        spinner.setSelection(i);
                        break;
                    }
                }
                spinner.setEnabled(!customField.isImmutable());
                customFieldEdits.put(customField.getFieldId(), spinner);
                editView = spinner;
                break;
            }
            case "link":
            case "number":
            case "text":
            default: {
                // Create the edit text and set the value
                TextInputEditText edit = new TextInputEditText(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin = margin;
                edit.setText(customField.getValue());
                edit.setEnabled(!customField.isImmutable());

                TextInputLayout layout = new TextInputLayout(mContext);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.addView(edit, layoutParams);
                // The field name is already shown by the italic label above, so the inner hint is
                // turned off.
                layout.setHintEnabled(false);

                // Set the input type based on the field type
                if (customField.getType().equals("number")) {
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER);

                } else if (customField.getType().equals("link")) {
                    // Link field will allow to be opened in a browser
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    // A custom end icon, which the drawable and listener below rely on.
                    layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                    layout.setEndIconDrawable(R.drawable.ic_link_white_24dp);
                    layout.setEndIconTintList(mContext.getResources().getColorStateList(R.color.link_icon_color_state_list, null));
                    layout.setEndIconOnClickListener(v -> {
                        // open the link in a browser
                        openLink(edit.getText().toString());
                    });
                }

                editView = layout;
                // The inner edit is stored, not the layout, because getTask reads text from it.
                customFieldEdits.put(customField.getFieldId(), edit);
            }
            break;
        }
        // This is the fragment's main layout. The TextInputLayout locals named layout inside the
        // case blocks only shadow the field within those blocks.
        layout.addView(editView, position + 1);
        // Add the custom field to the list of available fields for the task
        task.getCustomFields().add(customField);
    }

    private void updateDateCustomField(Integer fieldId, Date date) {
        try {
            List<CustomField> fields = task.getCustomFields();
            for (CustomField field : fields)
                if (field.getFieldId().equals(fieldId)) {
                    field.setValue(General.getApiDateFormat().format(date));
                    break;
                }

            TextInputEditText dateEdit = (TextInputEditText) customFieldEdits.get(fieldId);
            dateEdit.setText(General.getTaskDetailsDateFormat().format(date));
        } catch (Exception e) {
            Log.d("TaskDetailsActivity", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void updateDateTimeCustomField(Integer fieldId, Date date) {
        try {
            List<CustomField> fields = task.getCustomFields();
            for (CustomField field : fields)
                if (field.getFieldId().equals(fieldId)) {
                    // The value is stored as a UTC ISO instant for the API, while the edit shows
                    // the local display format.
                    field.setValue(
                            DateTimeFormatter.ISO_INSTANT
                                    .withZone(ZoneId.of("Z"))
                                    .format(date.toInstant()));
                    break;
                }
            TextInputEditText dateEdit = (TextInputEditText) customFieldEdits.get(fieldId);
            dateEdit.setText(General.getTaskDetailsDateTimeFormat().format(date));
        } catch (Exception e) {
            Log.d("TaskDetailsActivity", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void reloadTaskDescription() {
        // Get the task description from the content provider
        Uri uri = LornebexContentProvider.CONTENT_BOARD_TASKS_URI;
        String[] projection = new String[]{
                LornebexContentProvider.KEY_TASKS_DESCRIPTION
        };
        String selection =
                LornebexContentProvider.KEY_TASKS_ID + "=?";

        String[] selectionArgs = new String[]{
                Long.toString(task.getTaskId())
        };

        // try-with-resources closes the cursor even when reading the description throws.
        try (Cursor cursor = mContext.getContentResolver()
                .query(uri, projection, selection, selectionArgs, null);) {

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                task.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_TASKS_DESCRIPTION)));
                mDescriptionEditor.setText(task.getDescription(), task.getTaskId());
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("TaskDetailsFragment, Getting task description failed!");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Method used to set the attributes of a task in case the operation is VIEW.
     */
    private void showTaskData() {
        // Populate the title of the task
        title.setText(task.getTitle());

        // show description if available
        mDescriptionEditor.setText(task.getDescription(), task.getTaskId());

        // if the description has an images load them and reload
        boolean loadingAttachments = false;
        // Every img src in the description is requested with code 139. When at least one download
        // has started, the description is reloaded, and each 139 reply reloads it again.
        String description = task.getDescription();
        if (description != null) {
            Document document = Jsoup.parse(description);
            Elements inlineImages = document.select("img[src]");

            for (int i = 0; i < inlineImages.size(); i++) {
                Element inlineImage = inlineImages.get(i);
                String url = inlineImage.attr("src");
                boolean result = LornebexService.getInlineImage(getActivity(), 139, task.getTaskId(), url);
                loadingAttachments |= result;
            }
        }
        // reload the task description if at least one image is downloading
        if (loadingAttachments) {
            reloadTaskDescription();
        }

        // Populate the assignee spinner
        setSpinnerValue(assigneeSpinner, assigneeAdapter, LornebexContentProvider.KEY_USERNAMES_USERNAME, task.getAssignee());

        // Populate the type spinner
        setSpinnerValue(typeSpinner, typeAdapter, LornebexContentProvider.KEY_TYPES_NAME, task.getType());

        // populate the column and swimlane views
        selectTaskColumnAndSwimlane();

        //Populate the deadline field
        String deadline = task.getDeadline();
        if (!TextUtils.isEmpty(deadline)) {
            try {
                java.util.Date deadlineDate = General.getApiDateFormat().parse(deadline);
                if (deadlineDate != null) {
                    deadlineCalendar = Calendar.getInstance();
                    deadlineCalendar.setTime(deadlineDate);
                    this.deadline.setText(General.getTaskDetailsDateFormat().format(deadlineCalendar.getTime()));
                }
            } catch (ParseException e) {
                Log.d("TaskDetailsActivity", e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /* load up the color section */
        colorValue = task.getColorValue();
        loadColors();

        // Populate the priority spinner
        ArrayAdapter<String> prioritySpinnerAdapter = (ArrayAdapter<String>) prioritySpinner.getAdapter();
        int pos = prioritySpinnerAdapter.getPosition(task.getPriority());
        prioritySpinner.setSelection(pos);
        //Populate the size field
        size.setText(task.getSize());
        extLinkEdit.setText(task.getExtLink());

        // populate the tags view
        String tags = task.getTags();
        // Stored tags are comma-separated. Empty pieces such as those from ",," are skipped.
        if (tags != null) {
            String[] tagArray = tags.split(",");
            List<String> tagList = Arrays.asList(tagArray);
            for (String s : tagList) {
                if (!s.isEmpty()) {
                    mTagsTokenView.addObject(s);
                }
            }
        }

        // Load custom fields
        loadCustomFields(task.getTaskId());
    }

    private void selectTaskColumnAndSwimlane() {
        // if the task has a column show the value
        if (task.getColumn() != null) {
            columnLabel.setVisibility(View.VISIBLE);
            columnSpinner.setVisibility(View.VISIBLE);
            // Matching is on the column path string, so getColumnIDPath() has to use the same form
            // as KEY_COLUMN_PATH.
            setSpinnerValue(columnSpinner, columnAdapter, LornebexContentProvider.KEY_COLUMN_PATH, task.getColumn().getColumnIDPath());
        } else {
            // set to hidden (they are shown by default) if no value is present
            if (operation == TaskDetailsActivity.OPERATION_EDIT) {
                columnLabel.setVisibility(View.GONE);
                columnSpinner.setVisibility(View.GONE);
            }
        }

        // if the task has a swimlane show the value
        if (task.getLane() != null) {
            swimlaneLabel.setVisibility(View.VISIBLE);
            swimlaneSpinner.setVisibility(View.VISIBLE);
            setSpinnerValue(swimlaneSpinner, swimlaneAdapter, LornebexContentProvider.KEY_LANE_LCID, task.getLane().getLaneID());
        } else {
            if (operation == TaskDetailsActivity.OPERATION_EDIT) {
                swimlaneLabel.setVisibility(View.GONE);
                swimlaneSpinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method used to load up the colors.
     */
    private void loadColors() {
        color = view
                .findViewById(R.id.task_details_fragment_color);
        // check if the received value is null and select the default color
        if (colorValue == null) {
            // Without a stored colour the first task colour is used, and colorValue is filled in
            // so that getTask always has a hex value.
            selectedcolor = getResources().getColor(R.color.task_color_1);
            colorValue = General.getHexColor(selectedcolor);
        } else {
            try {
                selectedcolor = Color.parseColor(colorValue);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Failed to parse color: " + colorValue);
                FirebaseCrashlytics.getInstance().recordException(e);
                // fall back to the default task color
                selectedcolor = mContext.getResources().getColor(R.color.task_color_1);
            }
        }

        // select the proper color
        int colorToDisaplay = General.getColorLightOrDark(mContext, selectedcolor);
        color.setTextColor(colorToDisaplay);
        color.setBackgroundColor(selectedcolor);
        color.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder colorPickerDialog = new AlertDialog.Builder(mContext);
                final ColorSelectorView view = new ColorSelectorView(mContext);
                view.setSelectedColor(selectedcolor);
                colorPickerDialog.setView(view)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                selectedcolor = view.getSelectedColor();
                                int colorToDisaplay = General.getColorLightOrDark(mContext, selectedcolor);
                                color.setTextColor(colorToDisaplay);
                                color.setBackgroundColor(selectedcolor);
                                // The hex form is kept in colorValue, and that is what getTask
                                // writes to the task.
                                colorValue = General.getHexColor(selectedcolor);
                            }
                        })
                        .setTitle(R.string.select_color)
                        .setIcon(R.mipmap.ic_launcher);
                colorPickerDialog.create().show();
            }
        });
    }

    /**
     * Method used to set and position the spinner.
     */
    private void setSpinnerValue(Spinner spinner, SimpleCursorAdapter adapter, String field,
                                 Object value) {
        // Values are compared as strings, so numeric ids match text columns. A null value never
        // matches, and with no match the spinner keeps its current selection.
        String stringValue = (value != null ? value.toString() : null);
        Cursor c;
        for (int i = 0; i < spinner.getCount(); i++) {
            c = (Cursor) adapter.getItem(i);
            if (c.getString(c.getColumnIndexOrThrow(field)).equals(stringValue)) {
                // set the spinner item to selected
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Retrieve the spinner string value.
     */
    private String getSpinnerStringValue(Spinner spinner, String field) {
        // An empty string stands for "nothing selected".
        String value = "";
        Cursor c = (Cursor) spinner.getSelectedItem();
        if (null != c) {
            value = c.getString(c.getColumnIndexOrThrow(field));
        }
        return value;
    }

    @Override
    public void setTask(int operation, Task task) {
        // Must be called before onCreateView. 1 shows an existing task and 2 creates a new one.
        // The default is 2.
        this.operation = operation;
        this.task = task;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mFabMenu != null) {
            mFabMenu.close(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The adapters keep reading their cursors while the view lives, so the cursors are closed only
     * here. The broadcast receiver registered in onCreateView is removed here too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (typeCursor != null) {
            typeCursor.close();
        }
        if (assigneeCursor != null) {
            assigneeCursor.close();
        }
        if (templateCursor != null) {
            templateCursor.close();
        }

        if (columnCursor != null) {
            columnCursor.close();
        }

        if (swimlaneCursor != null) {
            swimlaneCursor.close();
        }
        if (mAttachmentsCursor != null && !mAttachmentsCursor.isClosed()) {
            mAttachmentsCursor.close();
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Sets the operation type.
     */
    public void setOperation(int operation) {
        this.operation = operation;
    }

    /**
     * Collects the values of the views into the task.
     *
     * @return The task details task information {@link Task}.
     */
    @Override
    public Task getTask() {

        // A cleared deadline (deadlineCalendar is null) is sent as an empty string with a null
        // date.
        if (deadlineCalendar != null) {
            java.util.Date deadlineDate = deadlineCalendar.getTime();
            String deadline = General.getApiDateFormat().format(deadlineDate);
            task.setDeadline(deadline);
            task.setDeadlineDate(deadlineCalendar.getTime());
        } else {
            task.setDeadline("");
            task.setDeadlineDate(null);
        }

        task.setTitle(title.getText().toString());
        task.setDescription(mDescriptionEditor.getText());
        task.setPriority(prioritySpinner.getSelectedItem().toString());

        // Assignee
        assigneeValue = getSpinnerStringValue(assigneeSpinner, LornebexContentProvider.KEY_USERNAMES_USERNAME);
        task.setAssignee(assigneeValue);

        task.setColorValue(colorValue);
        task.setSize(size.getText().toString());
        task.setExtLink(extLinkEdit.getText().toString());

        // add the tags from the token items
        String tags = "";
        for (String tag : mTagsTokenView.getObjects()) {
            if (!tag.isEmpty()) {
                tags += ("," + tag);
            }
        }
        // remove the first coma if any
        tags = (tags.startsWith(",") ? tags.substring(1) : tags);
        task.setTags(tags);

        // Type
        typeValue = getSpinnerStringValue(typeSpinner, LornebexContentProvider.KEY_TYPES_NAME);
        task.setType(typeValue);
        // Add the column and swimlane
        Cursor c = columnAdapter.getCursor();
        int pos = columnSpinner.getSelectedItemPosition();
        // The column cursor is moved to the selected row and a Column is built from that row. With
        // an empty cursor or no selection, the task keeps its previous column.
        if (c.getCount() > 0 && pos > -1) {
            c.moveToPosition(columnSpinner.getSelectedItemPosition());
            task.setColumn(new Column(c));
        }

        c = swimlaneAdapter.getCursor();
        pos = swimlaneSpinner.getSelectedItemPosition();
        // The same rule applies to the swimlane: the task keeps its previous lane when nothing is
        // selected.
        if (c.getCount() > 0 && pos > -1) {
            c.moveToPosition(swimlaneSpinner.getSelectedItemPosition());
            task.setLane(new Lane(c));
        }

        // set the custom fields
        List<CustomField> fields = task.getCustomFields();
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                CustomField customField = fields.get(i);
                // Date and datetime values are written into the CustomField when a date or time is
                // picked, so their edits are not read back here. Every other type is read from the
                // view stored in customFieldEdits.
                if (customField.getType().equals("date") ||
                        customField.getType().equals("datetime")) {
                    // ignore - these values are set when the date is picked
                } else {
                    // set the value for all other custom field types
                    Object v = customFieldEdits.get(customField.getFieldId());
                    // This only works because customFieldEdits stores the inner TextInputEditText
                    // or the Spinner, never the wrapping TextInputLayout. A view of any other
                    // class leaves the value unchanged.
                    if (v instanceof TextInputEditText)
                        customField.setValue(((TextInputEditText) v).getText().toString());
                    else if (v instanceof Spinner)
                        customField.setValue(
                                ((String) ((Spinner) v).getSelectedItem())
                                        .replace(getString(R.string.select_value_placeholder), "")
                        );
                }
            }
        }
        return task;
    }

    /**
     * Method executed to start editing the title.
     */
    private void startEditingTitleFiled() {
        title.requestFocus();
        InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(title, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Execute this method to hide all attachments related views.
     * The TextLabel and recycler view are hidden.
     */
    private void hideAttachmentsViews() {
        mAttachmentsLabel.setVisibility(View.GONE);
        mAttachmentsScroll.setVisibility(View.GONE);
    }

    /**
     * Execute this method to show all attachments related views.
     * The TextLabel and recycler view are shown.
     */
    private void showAttachmentsViews() {
        mAttachmentsLabel.setVisibility(View.VISIBLE);
        mAttachmentsScroll.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttachmentTypeSelected(int source) {
        // Use the proper method to select an attachment for upload (1 - camera, 2 - file)
        switch (source) {
            case 1:
                dispatchTakePictureIntent();
                break;
            case 2:
                dispatchSelectFileIntent();
                break;
        }
    }

    private void dispatchTakePictureIntent() {
        // check for permissions
        int permissionResult = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        // Without permission the request is made and this method returns.
        // onRequestPermissionsResult calls it again only when the permission is granted.
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION
            );
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createTempImageFile();
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The authority string has to match the FileProvider declared for the app, or
            // getUriForFile throws.
            Uri photoUri = FileProvider.getUriForFile(
                    mContext,
                    "com.lornebex.android.fileprovider",
                    photoFile
            );
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // Grant permission to URI for all resolvers that could handle the intent
            List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    private File createTempImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "Lornebex";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                mContext.getCacheDir()      /* directory */
        );
        // The file is recorded here so that uploadAttachment sends this photo once the camera
        // returns RESULT_OK.
        mNewAttachmentFile = image;
        return image;
    }

    private void dispatchSelectFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, "Choose an app to select a file with:"), REQUEST_SELECT_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Check if permission is granted - continue with the ask
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the image and post it to the server
                uploadAttachment();
            }
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the file pointed by the uri and repeat the process
                try {
                    Uri uri = data.getData();
                    InputStream is = mContext.getContentResolver().openInputStream(uri);
                    // getName() drops any directory part of the provider's display name. The
                    // canonical-parent check below then rejects names that still leave the cache
                    // directory. For example, a display name of ".." gives cacheDir/.., whose
                    // canonical parent is not the cache directory, so an IOException is recorded
                    // and nothing is uploaded.
                    String filename = new File(extractFilename(uri)).getName();
                    File cacheDir = mContext.getCacheDir();
                    File tempFile = new File(cacheDir, filename);
                    File parentDir = tempFile.getCanonicalFile().getParentFile();
                    // Both sides are compared in canonical form so that a symlinked cache path
                    // still compares equal to itself.
                    if (parentDir == null || !parentDir.equals(cacheDir.getCanonicalFile())) {
                        throw new IOException("Invalid file name: " + filename);
                    }
                    FileUtils.copyInputStreamToFile(is, tempFile);
                    mNewAttachmentFile = tempFile;
                    uploadAttachment();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if(requestCode == REQUEST_SELECT_CUSTOM_FIELD) {
            // add only to the view, the custom field will be uploaded to the server on 'done'
            if(resultCode == Activity.RESULT_OK) {
                    CustomField customField = (CustomField)data.getSerializableExtra("EXTRA_KEY_CUSTOM_FIELD");
                    if(customField != null) {
                        addCustomField(customField);
                        // The scroll waits 400 ms so that the newly added field is laid out before
                        // it is brought into view.
                        scrollView.postDelayed(
                                () -> {
                                    // scroll just a bit bellow the custom field
                                    View v = customFieldEdits.get(customField.getFieldId());
                                    scrollView.requestChildFocus(layout, v);
                                }, 400);
                    }
                }

        }
    }

    /**
     * Code 132 pairs with the receiver branch that closes this dialog, so the dialog stays up
     * until the service replies.
     */
    private void uploadAttachment() {
        showProgress(R.string.uploading_attachment);
        LornebexService.addAttachment(mContext, 132, task.getTaskId(), task.getBoardId(), mNewAttachmentFile.getAbsolutePath());
    }

    private String extractFilename(Uri uri) {
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);

        // Get the name of the file
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        // The display name is read from the first row of the provider's result.
        cursor.moveToFirst();
        String filename = cursor.getString(nameIndex);
        cursor.close();
        return filename;
    }

    private void showProgress(int resourceId) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(getString(resourceId));
        // The dialog cannot be cancelled, so the user waits for the 132 reply.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void closeProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    private void openLink(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "https://" + url;
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception exception) {
            // do nothing
        }
    }
}
