/*
 * Wraps the root of the fragment_task_subtasks layout together with its ListView,
 * FloatingActionMenu and SubTasksView children, so callers reach them through fields instead of
 * repeated ID lookups. Both inflate overloads end in bind. bind resolves each child by ID in a
 * fixed order and either returns a populated instance or throws, naming the first ID it could not
 * find.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionMenu;
import com.lornebex.android.R;
import com.lornebex.android.SubTasksView;

public final class FragmentTaskSubtasksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView taskSubtasksList;

  @NonNull
  public final FloatingActionMenu taskdetailssubtasksFab;

  @NonNull
  public final LinearLayout taskdetailssubtasksLayout;

  @NonNull
  public final SubTasksView taskdetailssubtasksSubtasks;

  private FragmentTaskSubtasksBinding(@NonNull LinearLayout rootView,
      @NonNull ListView taskSubtasksList, @NonNull FloatingActionMenu taskdetailssubtasksFab,
      @NonNull LinearLayout taskdetailssubtasksLayout,
      @NonNull SubTasksView taskdetailssubtasksSubtasks) {
    this.rootView = rootView;
    this.taskSubtasksList = taskSubtasksList;
    this.taskdetailssubtasksFab = taskdetailssubtasksFab;
    this.taskdetailssubtasksLayout = taskdetailssubtasksLayout;
    this.taskdetailssubtasksSubtasks = taskdetailssubtasksSubtasks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskSubtasksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskSubtasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the inflated view itself rather than the
    // parent, and bind needs that view as its root. The parent still supplies layout parameters,
    // and attaching happens below only when asked.
    View root = inflater.inflate(R.layout.fragment_task_subtasks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskSubtasksBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID into id before searching, so a break leaves id naming the view
    // that was missing. For example, if the list is found but the FAB is not, the throw reports
    // R.id.taskdetailssubtasks_fab.
    missingId: {
      id = R.id.task_subtasks_list;
      ListView taskSubtasksList = ViewBindings.findChildViewById(rootView, id);
      if (taskSubtasksList == null) {
        break missingId;
      }

      id = R.id.taskdetailssubtasks_fab;
      FloatingActionMenu taskdetailssubtasksFab = ViewBindings.findChildViewById(rootView, id);
      if (taskdetailssubtasksFab == null) {
        break missingId;
      }

      // taskdetailssubtasksLayout is not looked up by ID but is the root itself. A top-level view
      // that is not a LinearLayout fails here with ClassCastException.
      LinearLayout linearLayout = (LinearLayout) rootView;

      id = R.id.taskdetailssubtasks_subtasks;
      SubTasksView taskdetailssubtasksSubtasks = ViewBindings.findChildViewById(rootView, id);
      if (taskdetailssubtasksSubtasks == null) {
        break missingId;
      }

      return new FragmentTaskSubtasksBinding((LinearLayout) rootView, taskSubtasksList,
          taskdetailssubtasksFab, linearLayout, taskdetailssubtasksSubtasks);
    }
    // getResourceName yields the full package:type/entry name of the missing ID for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
