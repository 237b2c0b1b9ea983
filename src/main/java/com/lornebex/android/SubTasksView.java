/*
 * Form for adding a subtask: a description field, an assignee spinner filled from the board's
 * usernames and an add button, all inside a panel that starts hidden. setTask must be called to
 * fill the spinner, and toggleVisible opens or closes the panel along with the soft keyboard. A
 * tap on add hands the text and the chosen name to the registered SubTaskViewListener and then
 * clears the field.
 */
package com.lornebex.android;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Model.Task;

public class SubTasksView extends LinearLayout {

    Context context;
    EditText description;
    Spinner assignee;
    Button addsubtask;
    SubTaskViewListener subtasksviewlistener;
    /**
     * Tracks the panel's state; init sets it to true to match the panel starting as GONE.
     */
    Boolean hidden;

    Task task;
    LinearLayout panel;

    public SubTasksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SubTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubTasksView(Context context) {
        super(context);
        init(context);
    }

    public void toggleVisible(){
        if (hidden){
            show();
        } else {
            hide();
        }
    }

    private void hide(){
        hidden = true;
        // The keyboard is hidden through the focused view of the hosting TaskDetailsActivity; any
        // failure there, such as no focused view or another kind of context, is caught so the
        // panel still hides.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((TaskDetailsActivity) context).getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e){
            e.printStackTrace();
        }
        panel.setVisibility(GONE);
    }

    private void show(){
        hidden = false;
        panel.setVisibility(VISIBLE);
        // Focus moves to the field first so that the implicit keyboard request targets it.
        description.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(description, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setSubTaskViewListener(SubTaskViewListener subtasksviewlistener){
        this.subtasksviewlistener = subtasksviewlistener;
    }

    private void init(Context ctx){
        // In the layout editor nothing is inflated, so every field stays null there.
        if(isInEditMode()){
            return;
        }

        context = ctx;
        hidden = true;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.subtask_view, this, true);
        description = view.findViewById(R.id.subtask_details_view_description);
        assignee = view.findViewById(R.id.subtask_details_view_assignee);
        addsubtask = view.findViewById(R.id.subtasks_details_view_add);
        addsubtask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desc = description.getText().toString();
                // With no selected row the assignee passed on is null.
                String assig = getSpinnerStringValue(assignee, LornebexContentProvider.KEY_USERNAMES_USERNAME);
                // Empty text does nothing and leaves the form as it is.
                if(TextUtils.isEmpty(desc)) return;
                if (subtasksviewlistener != null) {
                    subtasksviewlistener.onAddSubTask(desc, assig);
                }
                // Cleared even when no listener is set; the chosen assignee stays selected.
                description.setText("");
            }
        });
        panel = view.findViewById(R.id.subtask_details_panel);
        panel.setVisibility(GONE);
    }

    private String getSpinnerStringValue(Spinner spinner, String columnName){
        // With a SimpleCursorAdapter the selected item is the adapter's cursor, moved to the
        // selected row.
        final Cursor cursor = (Cursor) spinner.getSelectedItem();
        // With no rows there is no selection, and no assignee is sent
        if (cursor == null) return null;
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Must run before add is tapped, or the spinner has no rows and the assignee is null.
     */
    public void setTask(Task task){
        this.task = task;
        loadAssignee(task.getBoardId());
    }

    private void loadAssignee(long boardId) {
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_USERNAMES_URI, boardId);
        String[] columns = new String[]{LornebexContentProvider.KEY_ID, LornebexContentProvider.KEY_USERNAMES_USERNAME};
        final Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);

        String[] from = new String[]{LornebexContentProvider.KEY_USERNAMES_USERNAME};
        int[] to = new int[]{android.R.id.text1};

        // Flag 0 registers no content observer, so the list shows the query as of this call;
        // calling setTask again reloads it.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_dropdown_item, cursor, from, to, 0);
        assignee.setAdapter(adapter);
    }
}
