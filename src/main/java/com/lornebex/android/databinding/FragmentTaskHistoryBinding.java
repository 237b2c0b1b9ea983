/*
 * Binds the fragment_task_history layout, whose RelativeLayout root holds a ListView with ID
 * task_history_list. inflate creates the tree unattached, adds it to the parent if asked, and
 * passes it to bind. bind checks for the list and throws a NullPointerException naming its ID if
 * it is absent.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentTaskHistoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView taskHistoryList;

  /**
   * Refers to the same object as rootView; both are filled from the one view passed to bind.
   */
  @NonNull
  public final RelativeLayout taskdetailssubtasksLayout;

  private FragmentTaskHistoryBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView taskHistoryList, @NonNull RelativeLayout taskdetailssubtasksLayout) {
    this.rootView = rootView;
    this.taskHistoryList = taskHistoryList;
    this.taskdetailssubtasksLayout = taskdetailssubtasksLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_task_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskHistoryBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.task_history_list;
      ListView taskHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (taskHistoryList == null) {
        break missingId;
      }

      // The root itself is reused here instead of a child lookup, so this field can never be
      // missing and only the list is checked.
      RelativeLayout taskdetailssubtasksLayout = (RelativeLayout) rootView;

      return new FragmentTaskHistoryBinding((RelativeLayout) rootView, taskHistoryList,
          taskdetailssubtasksLayout);
    }
    // task_history_list is the only lookup that can fail, so this message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
