/*
 * Binds a RelativeLayout row from log_time_task_item_view that shows an assignee and a task text.
 * inflate produces the tree and bind validates it. bind requires the two TextViews by ID and
 * treats the root itself as the logtimeitemviewRoot field. The first missing child ends the lookup
 * and is reported by its resource name.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class LogTimeTaskItemViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView logtimeitemviewAssignee;

  @NonNull
  public final RelativeLayout logtimeitemviewRoot;

  @NonNull
  public final TextView logtimeitemviewTask;

  private LogTimeTaskItemViewBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView logtimeitemviewAssignee, @NonNull RelativeLayout logtimeitemviewRoot,
      @NonNull TextView logtimeitemviewTask) {
    this.rootView = rootView;
    this.logtimeitemviewAssignee = logtimeitemviewAssignee;
    this.logtimeitemviewRoot = logtimeitemviewRoot;
    this.logtimeitemviewTask = logtimeitemviewTask;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogTimeTaskItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogTimeTaskItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, the returned view is the row itself. When attachToParent is set, it is
    // added to the parent on the next line, so bind always receives the row.
    View root = inflater.inflate(R.layout.log_time_task_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogTimeTaskItemViewBinding bind(@NonNull View rootView) {
    int id;
    // Only two IDs are searched. If the assignee is missing, id stays
    // R.id.logtimeitemview_assignee, and the task view is never looked up.
    missingId: {
      id = R.id.logtimeitemview_assignee;
      TextView logtimeitemviewAssignee = ViewBindings.findChildViewById(rootView, id);
      if (logtimeitemviewAssignee == null) {
        break missingId;
      }

      // logtimeitemviewRoot has no ID lookup; it is the same object as rootView. This cast throws
      // ClassCastException if the row's top view is not a RelativeLayout.
      RelativeLayout relativeLayout = (RelativeLayout) rootView;

      id = R.id.logtimeitemview_task;
      TextView logtimeitemviewTask = ViewBindings.findChildViewById(rootView, id);
      if (logtimeitemviewTask == null) {
        break missingId;
      }

      return new LogTimeTaskItemViewBinding((RelativeLayout) rootView, logtimeitemviewAssignee,
          relativeLayout, logtimeitemviewTask);
    }
    // id holds whichever of the two IDs failed; its full resource name becomes the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
