/*
 * Wraps the comments_view layout so callers reach its named child views through typed final fields
 * instead of repeated lookups. Either inflate overload builds the view tree and hands it to bind.
 * bind finds each required child and casts it, and builds the binding only once all are present. A
 * missing child ends in a NullPointerException that names the absent id. The root is itself a
 * LinearLayout and is exposed twice, through getRoot() and through taskdetailsscommentsLayout.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class CommentsViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout commentDetailsPanel;

  @NonNull
  public final Button commentDetailsViewAdd;

  @NonNull
  public final EditText commentDetailsViewComment;

  @NonNull
  public final TextView commentDetailsViewLabel;

  @NonNull
  public final LinearLayout taskdetailsscommentsLayout;

  /**
   * Arguments are positional, and the two LinearLayout parameters share a type, so swapping them
   * would compile and bind each field to the other view.
   */
  private CommentsViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout commentDetailsPanel, @NonNull Button commentDetailsViewAdd,
      @NonNull EditText commentDetailsViewComment, @NonNull TextView commentDetailsViewLabel,
      @NonNull LinearLayout taskdetailsscommentsLayout) {
    this.rootView = rootView;
    this.commentDetailsPanel = commentDetailsPanel;
    this.commentDetailsViewAdd = commentDetailsViewAdd;
    this.commentDetailsViewComment = commentDetailsViewComment;
    this.commentDetailsViewLabel = commentDetailsViewLabel;
    this.taskdetailsscommentsLayout = taskdetailsscommentsLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommentsViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommentsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToParent false so the inflater can build layout params from
    // it without adding the view. Attaching happens on the next lines, and a true flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.comments_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommentsViewBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first id, in this
    // order, that could not be found. findChildViewById searches the views below rootView, not
    // rootView itself.
    missingId: {
      id = R.id.comment_details_panel;
      LinearLayout commentDetailsPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (commentDetailsPanel == null) {
        break missingId;
      }

      id = R.id.comment_details_view_add;
      Button commentDetailsViewAdd = (Button) ViewBindings.findChildViewById(rootView, id);
      if (commentDetailsViewAdd == null) {
        break missingId;
      }

      id = R.id.comment_details_view_comment;
      EditText commentDetailsViewComment = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (commentDetailsViewComment == null) {
        break missingId;
      }

      id = R.id.comment_details_view_label;
      TextView commentDetailsViewLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (commentDetailsViewLabel == null) {
        break missingId;
      }

      // There is no lookup here because this field is the root view itself, cast to LinearLayout.
      // A root of another type throws ClassCastException, not the missing-view error.
      LinearLayout taskdetailsscommentsLayout = (LinearLayout) rootView;

      return new CommentsViewBinding((LinearLayout) rootView, commentDetailsPanel,
          commentDetailsViewAdd, commentDetailsViewComment, commentDetailsViewLabel,
          taskdetailsscommentsLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
