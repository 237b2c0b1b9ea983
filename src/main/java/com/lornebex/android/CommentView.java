/*
 * Provides a comment input panel that starts hidden, with show and hide methods that also raise or
 * dismiss the soft keyboard. Pressing the add button passes non-empty text to the registered
 * CommentViewListener and clears the field. The hidden flag records the panel state that
 * toggleVisible switches on, so visibility should change only through show, hide or toggleVisible.
 */
package com.lornebex.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lornebex.android.Model.Task;

public class CommentView extends LinearLayout {
    LinearLayout panel;
    EditText comment;
    Button addcomment;
    Boolean hidden;
    Context context;
    Task task;
    Long taskid;
    CommentViewListener commentviewlistener;

    public void toggleVisible(){
        if(hidden){
            show();
        } else{
            hide();
        }
    }


    /**
     * Dismissing the keyboard relies on the context being a TaskDetailsActivity with a focused
     * view; any exception there is printed, and the panel is still hidden.
     */
    public void hide(){
        hidden = true;
        try {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((TaskDetailsActivity) context).getCurrentFocus().getWindowToken(), 0);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        panel.setVisibility(View.GONE);
    }

    /**
     * Focus is moved to the comment field before showSoftInput so the keyboard targets it;
     * SHOW_IMPLICIT is only a request that the system may decline.
     */
    public void show(){
        hidden = false;
        panel.setVisibility(View.VISIBLE);
        comment.requestFocus();

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(comment, InputMethodManager.SHOW_IMPLICIT);
    }
    public void setCommentViewListener(CommentViewListener listener){
        this.commentviewlistener = listener;
    }
    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CommentView(Context context){
        super(context);
        init(context);
    }
    private void init(Context context) {
        // In a layout editor preview nothing is inflated, and every field stays null.
        if (isInEditMode()) {
            return;
        }

        this.context = context;
        // Matches the panel being set to GONE at the end of init.
        hidden = true;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.comments_view, this, true);

        comment = view.findViewById(R.id.comment_details_view_comment);
        addcomment = view.findViewById(R.id.comment_details_view_add);
        addcomment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String c = comment.getText().toString();
                // Empty text is ignored: no callback is made and the field is left as is.
                if(TextUtils.isEmpty(c)){
                    return;
                }

                // With no listener registered, the text is still cleared.
                if(commentviewlistener!=null){
                    commentviewlistener.onAddComment(c);
                }

                comment.setText("");
            }
        });
        panel = view.findViewById(R.id.comment_details_panel);
        panel.setVisibility(View.GONE );

    }



    /**
     * Stores the task for this view.
     */
    public void setTask(Task task) {
        this.task = task;

    }



}
