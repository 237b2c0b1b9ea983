/*
 * Shows one subtask as a card row and turns the user's actions on it into writes: each change
 * updates the subtask's row in the local content provider by its id, then asks LornebexService to
 * send the same edit. setData must run before any listener or menu action fires, since every write
 * reads the subtaskId and boardId it stores. Ticking the box, editing the title, picking an
 * assignee and deleting all follow this local-then-service order, and ticking and deleting also
 * ask the service to recount the task's completed subtasks. Completed subtasks get their own card
 * colour and lose the popup menu.
 */
package com.lornebex.android;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;

import java.util.Locale;

public class SubTaskItemView extends LinearLayout {

    TextView id;
    CheckBox complete;
    TextView title;
    TextView datecompletion;
    CompoundButton.OnCheckedChangeListener completelistener;
    PopupMenu menu;
    ImageView popup;
    CardView root;
    /**
     * Ids stored by setData; they are boxed, so a write that unboxes one before setData has run
     * throws a NullPointerException.
     */
    Long subtaskId;
    Long taskId;
    Long boardId;
    /**
     * Assignee as last passed to setData; setAssignee compares the picked name with it to skip an
     * unchanged choice.
     */
    String assignee;

    Context context;

    LinearLayout mContainer;

    /**
     * Item ids of the popup menu; onMenuItemClick switches on them, so each must stay distinct.
     */
    private final int MENU_GROUP = 0;
    private final int MENU_ITEM_DELETE = 1;
    private final int MENU_ITEM_EDIT = 2;
    private final int MENU_ITEM_ASSIGNEE = 3;

    public SubTaskItemView(Context context) {
        super(context);
        init(context);
    }

    public SubTaskItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubTaskItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this view makes the inflated layout its children, so the findViewById calls
        // below search it.
        inflater.inflate(R.layout.subtask_item_view, this, true);

        this.context = context;

        // Shared by init and setData: setData detaches it while setting the box, so only the
        // user's taps reach this code.
        completelistener =  new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         final boolean isChecked) {
                // The complete column is written as the string "1" or "0"; a tap that checks the
                // box writes "1".
                String complete = "0";
                if (isChecked){
                    complete = "1";
                }

                final String finalComplete = complete;
                // The card colour follows the box at once, without waiting for a new setData.
                setSubtaskColor(isChecked);
                final Context context = SubTaskItemView.this.context;

                ContentValues values = new ContentValues();
                values.put(LornebexContentProvider.KEY_SUBTASKS_COMPLETE, finalComplete);
                // Updates only the row whose id equals subtaskId.
                context.getContentResolver().update(LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI,
                        values,
                        LornebexContentProvider.KEY_ID + "=?",
                        new String[]{Long.toString(subtaskId)});

                // Comes after the row update, so whatever it reads from the provider already holds
                // the new complete value.
                LornebexService.updateSubtasksCompleteCountForTask(Long.toString(taskId), boardId, context);

                Bundle data = new Bundle();
                data.putString("complete", finalComplete);
                // The bundle carries only the changed field, under the key "complete", together
                // with a fixed code and the board and subtask ids.
                LornebexService.editSubTask(context, 118, boardId, subtaskId, data);
            }
        };

        id = this.findViewById(R.id.subtask_item_view_id);
        complete = this.findViewById(R.id.subtask_item_view_complete);
        complete.setOnCheckedChangeListener(completelistener);
        title = this.findViewById(R.id.subtask_item_view_title);
        popup = this.findViewById(R.id.subtask_item_view_popup);
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is built once in init and reused for every tap.
                menu.show();
            }
        });
        datecompletion = this.findViewById(R.id.subtask_item_view_datecompletion);
        menu = new PopupMenu(context, popup);
        // The order argument (1, 2, 3) sets the display order to edit, delete, then assignee,
        // apart from the item ids.
        menu.getMenu().add(MENU_GROUP, MENU_ITEM_EDIT, 1, R.string.action_edit_subtask);
        menu.getMenu().add(MENU_GROUP, MENU_ITEM_DELETE, 2, R.string.action_delete_subtask);
        menu.getMenu().add(MENU_GROUP, MENU_ITEM_ASSIGNEE, 3, R.string.action_setassignee);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case MENU_ITEM_DELETE:
                        deleteTask();
                        break;
                    case MENU_ITEM_EDIT:
                        editTask();
                        break;
                    case MENU_ITEM_ASSIGNEE:
                        setAssignee();
                        break;
                }
                // The chosen action has already run; the return value only reports the click as
                // not consumed.
                return false;
            }
        });
        root = this.findViewById(R.id.subtask_item_root);

        mContainer = this.findViewById(R.id.subtask_item_container);
    }

    private void setAssignee() {
        // Names come from the board's usernames, addressed by appending boardId to the URI.
        Uri uri = ContentUris.withAppendedId(LornebexContentProvider.CONTENT_BOARD_USERNAMES_URI, boardId);
        String[] columns = new String[]{LornebexContentProvider.KEY_ID, LornebexContentProvider.KEY_USERNAMES_USERNAME};
        // The cursor stays open while the dialog lists it and is closed when a name is picked or
        // the dialog is dismissed.
        final Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.select_assignee)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> cursor.close())
                .setCursor(cursor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The list position arrives as id; moving the cursor there reads the row
                        // that was tapped, so the third name gives id 2.
                        cursor.moveToPosition(id);
                        final String assignee = cursor.getString(cursor.getColumnIndex(LornebexContentProvider.KEY_USERNAMES_USERNAME));
                        cursor.close();

                        // Choosing the current assignee writes nothing; the field itself changes
                        // only when setData runs again.
                        if (TextUtils.equals(assignee, SubTaskItemView.this.assignee)) return;

                        ContentValues values = new ContentValues();
                        values.put(LornebexContentProvider.KEY_SUBTASKS_ASSIGNEE, assignee);
                        // The local row is written first, then the service is sent the same name
                        // under "assignee".
                        context.getContentResolver().update(LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI,
                                values,
                                LornebexContentProvider.KEY_ID + "=?",
                                new String[]{Long.toString(subtaskId)});

                        Bundle data = new Bundle();
                        data.putString("assignee", assignee);
                        LornebexService.editSubTask(context, 115, boardId, subtaskId, data);
                    }
                }, LornebexContentProvider.KEY_USERNAMES_USERNAME);

        builder.create().show();
    }

    private void editTask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.edit_subtask);

        // The field starts with the title as displayed; since setData renders HTML as styled text,
        // this is its plain text without tags.
        final EditText description = new EditText(context);
        description.setHint(R.string.hinttext_description);
        description.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        description.setText(title.getText().toString());
        builder.setView(description);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                // On OK the text is saved as typed, both to the row and to the service under
                // "title".
                values.put(LornebexContentProvider.KEY_SUBTASKS_TITLE, description.getText().toString());
                context.getContentResolver().update(LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI,
                        values,
                        LornebexContentProvider.KEY_ID + "=?",
                        new String[]{Long.toString(subtaskId)});

                Bundle data = new Bundle();
                data.putString("title", description.getText().toString());
                LornebexService.editSubTask(context, 116, boardId, subtaskId, data);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    private void deleteTask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.confirm_this_action);
        builder.setMessage(R.string.delete_subtask_question);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion keeps the row and only sets its visible flag to 0.
                ContentValues values = new ContentValues();
                values.put(LornebexContentProvider.KEY_SUBTASKS_ISVISIBLE, Integer.valueOf(0));
                context.getContentResolver().update(LornebexContentProvider.CONTENT_BOARD_SUBTASKS_URI,
                        values,
                        LornebexContentProvider.KEY_ID + "=?",
                        new String[]{Long.toString(subtaskId)});

                // The task's completed count is recomputed before the service delete is sent.
                LornebexService.updateSubtasksCompleteCountForTask(Long.toString(taskId), boardId, context);
                LornebexService.deleteTask(context, 114, boardId, subtaskId);
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        builder.show();
    }

    public void setData(Long subtaskId,
                        Long taskId,
                        Long boardId,
                        boolean isCompleted,
                        String assignee, String title,
                        String date_completed) {
        this.subtaskId = subtaskId;
        this.taskId = taskId;
        this.boardId = boardId;
        // Shown as a plain decimal number formatted for the default locale.
        id.setText(String.format(Locale.getDefault(), "%d", subtaskId));
        // The title may hold HTML, which is shown as styled text.
        this.title.setText(Html.fromHtml(title));

        this.assignee = assignee;
        // The checkbox label shows the assignee's name.
        complete.setText(assignee);
        // Without detaching, setChecked would fire completelistener and write to the provider and
        // the service; binding a completed row would send "1" again.
        complete.setOnCheckedChangeListener(null);
        complete.setChecked(isCompleted);
        complete.setOnCheckedChangeListener(completelistener);
        // A null date clears any text left over from earlier data.
        if(date_completed == null){
            datecompletion.setText("");
        } else {
            datecompletion.setText(String.format(getResources().getString(R.string.completed_at), date_completed));
        }
        // The date shows only for a completed subtask that has one; a completed subtask with a
        // null date keeps it hidden.
        if(isCompleted && date_completed != null){
            datecompletion.setVisibility(View.VISIBLE);
        } else {
            datecompletion.setVisibility(View.GONE);
        }
        // Completed subtasks have no popup button, so they cannot be edited, deleted or reassigned
        // from this row.
        if(isCompleted){
            popup.setVisibility(View.GONE);
        } else {
            popup.setVisibility(View.VISIBLE);
        }

        setSubtaskColor(isCompleted);
    }

    /**
     * Completed cards use the app's complete colour; all others are white.
     */
    private void setSubtaskColor(boolean isCompleted) {
        if(isCompleted){
            root.setCardBackgroundColor(getResources().getColor(R.color.subtask_complete_color));
        } else {
            root.setCardBackgroundColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Fades the container background from a palette colour to transparent over 1.5 seconds, with
     * ArgbEvaluator blending each colour channel.
     */
    public void animateFocus() {
        int colorFrom = getResources().getColor(R.color.task_palette_color_91);
        int colorTo = getResources().getColor(android.R.color.transparent);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(1500); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame applies the current blended colour, ending at transparent.
                mContainer.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }
}
