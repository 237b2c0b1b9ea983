/*
 * Binds the fragment_task_comments layout to typed fields. inflate builds the tree from
 * R.layout.fragment_task_comments without attaching it, adds it to the parent only on request, and
 * passes the root to bind. bind looks for a ListView, a CommentView and a FloatingActionMenu below
 * the LinearLayout root, in that order. It builds an immutable holder only if all three exist;
 * otherwise it throws a NullPointerException naming the first absent ID.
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
import com.lornebex.android.CommentView;
import com.lornebex.android.R;

public final class FragmentTaskCommentsBinding implements ViewBinding {
  /**
   * Filled by casting the view given to bind, so that view must be a LinearLayout or construction
   * throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView taskCommentsList;

  /**
   * The generic lookup result is cast to CommentView when bind assigns it, so a view of another
   * class under this ID fails inside bind.
   */
  @NonNull
  public final CommentView taskdetaliscommentsComments;

  @NonNull
  public final FloatingActionMenu taskdetaliscommentsFab;

  private FragmentTaskCommentsBinding(@NonNull LinearLayout rootView,
      @NonNull ListView taskCommentsList, @NonNull CommentView taskdetaliscommentsComments,
      @NonNull FloatingActionMenu taskdetaliscommentsFab) {
    this.rootView = rootView;
    this.taskCommentsList = taskCommentsList;
    this.taskdetaliscommentsComments = taskdetaliscommentsComments;
    this.taskdetaliscommentsFab = taskdetaliscommentsFab;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskCommentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskCommentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the call returns the layout root and not the parent; with
    // attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_task_comments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskCommentsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.task_comments_list;
      ListView taskCommentsList = ViewBindings.findChildViewById(rootView, id);
      if (taskCommentsList == null) {
        break missingId;
      }

      // Checked second: if task_comments_list exists but this ID does not, id still holds
      // R.id.taskdetaliscomments_comments at the break, and the FAB lookup never runs.
      id = R.id.taskdetaliscomments_comments;
      CommentView taskdetaliscommentsComments = ViewBindings.findChildViewById(rootView, id);
      if (taskdetaliscommentsComments == null) {
        break missingId;
      }

      id = R.id.taskdetaliscomments_fab;
      FloatingActionMenu taskdetaliscommentsFab = ViewBindings.findChildViewById(rootView, id);
      if (taskdetaliscommentsFab == null) {
        break missingId;
      }

      return new FragmentTaskCommentsBinding((LinearLayout) rootView, taskCommentsList,
          taskdetaliscommentsComments, taskdetaliscommentsFab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
