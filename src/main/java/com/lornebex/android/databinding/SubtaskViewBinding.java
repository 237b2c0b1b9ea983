/*
 * Binds the views of the subtask_view layout, whose root is a LinearLayout, into final fields for
 * direct access. inflate builds the layout and calls bind. bind looks up the five child views in a
 * fixed order and hands them, with the root, to the private constructor. If any lookup comes back
 * empty, bind throws an exception naming that view instead of returning a binding.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class SubtaskViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout subtaskDetailsPanel;

  @NonNull
  public final Spinner subtaskDetailsViewAssignee;

  @NonNull
  public final LinearLayout subtaskDetailsViewAssigneeBlock;

  @NonNull
  public final EditText subtaskDetailsViewDescription;

  @NonNull
  public final Button subtasksDetailsViewAdd;

  private SubtaskViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout subtaskDetailsPanel, @NonNull Spinner subtaskDetailsViewAssignee,
      @NonNull LinearLayout subtaskDetailsViewAssigneeBlock,
      @NonNull EditText subtaskDetailsViewDescription, @NonNull Button subtasksDetailsViewAdd) {
    this.rootView = rootView;
    this.subtaskDetailsPanel = subtaskDetailsPanel;
    this.subtaskDetailsViewAssignee = subtaskDetailsViewAssignee;
    this.subtaskDetailsViewAssigneeBlock = subtaskDetailsViewAssigneeBlock;
    this.subtaskDetailsViewDescription = subtaskDetailsViewDescription;
    this.subtasksDetailsViewAdd = subtasksDetailsViewAdd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubtaskViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new view detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubtaskViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout's own root rather than the parent,
    // which is what bind needs. The view is then added by hand, and attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.subtask_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubtaskViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block with id still naming the missing view, so the
    // return is skipped.
    missingId: {
      // Lookups run in field order; with two views missing, only the first one checked is
      // reported, for example subtask_details_panel.
      id = R.id.subtask_details_panel;
      LinearLayout subtaskDetailsPanel = ViewBindings.findChildViewById(rootView, id);
      if (subtaskDetailsPanel == null) {
        break missingId;
      }

      id = R.id.subtask_details_view_assignee;
      Spinner subtaskDetailsViewAssignee = ViewBindings.findChildViewById(rootView, id);
      if (subtaskDetailsViewAssignee == null) {
        break missingId;
      }

      id = R.id.subtask_details_view_assignee_block;
      LinearLayout subtaskDetailsViewAssigneeBlock = ViewBindings.findChildViewById(rootView, id);
      if (subtaskDetailsViewAssigneeBlock == null) {
        break missingId;
      }

      id = R.id.subtask_details_view_description;
      EditText subtaskDetailsViewDescription = ViewBindings.findChildViewById(rootView, id);
      if (subtaskDetailsViewDescription == null) {
        break missingId;
      }

      id = R.id.subtasks_details_view_add;
      Button subtasksDetailsViewAdd = ViewBindings.findChildViewById(rootView, id);
      if (subtasksDetailsViewAdd == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type throws ClassCastException
      // here, after all child lookups succeed.
      return new SubtaskViewBinding((LinearLayout) rootView, subtaskDetailsPanel,
          subtaskDetailsViewAssignee, subtaskDetailsViewAssigneeBlock,
          subtaskDetailsViewDescription, subtasksDetailsViewAdd);
    }
    // getResourceName turns the numeric id into its package:id/name form for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
