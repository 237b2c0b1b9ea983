/*
 * Row view for the log-time task list that inflates its own layout and can indent itself to mark a
 * subtask. Each constructor runs init, which finds the title, assignee and root views.
 * setIsSubTask rebuilds the root's layout params, giving subtasks a 35 dp left margin and parent
 * tasks none.
 */
package com.lornebex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LogTimeTaskItemView extends RelativeLayout{

	Long taskid;
	TextView assignee;
	TextView title;	
	RelativeLayout root;
	
	public LogTimeTaskItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LogTimeTaskItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LogTimeTaskItemView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view and the lookups
		// below search inside it.
		View view = inflater.inflate(R.layout.log_time_task_item_view, this, true);
		
		title = view.findViewById(R.id.logtimeitemview_task);
		assignee = view.findViewById(R.id.logtimeitemview_assignee);
		root = view.findViewById(R.id.logtimeitemview_root);

	}
	
	public void setIsSubTask(boolean isSubtask) {

		// LayoutParams here resolves to RelativeLayout.LayoutParams through the inherited nested
		// class.
		LayoutParams params = (LayoutParams) root.getLayoutParams();

		// for parent tasks
		int marginLeft = 0;
		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.WRAP_CONTENT;
		// Every margin and both sizes are reset on each call, so a recycled row that showed a
		// subtask returns to no indent.
		int marginTop = 0;

		int marginRight = 0;
		int marginBottom = 0;

		if (isSubtask) {
			// for subtask
			marginLeft = 35;
		}

		// Converts dp to pixels: at density 2.0 the 35 dp subtask margin becomes 70 pixels.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		marginLeft = (int) (marginLeft * scale);

		params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		params.height = height;
		params.width = width;

		root.setLayoutParams(params);
	}
}
