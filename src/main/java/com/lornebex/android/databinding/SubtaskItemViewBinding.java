/*
 * Holds typed references to the views of the subtask_item_view layout so callers can reach them
 * without repeated lookups. Either inflate overload builds the layout and passes its root to bind,
 * which resolves each required child by id and hands them to the private constructor. bind can
 * also be called on a view that was inflated elsewhere. The root view also serves as
 * subtaskItemRoot. A missing child makes bind throw rather than return a partly filled object, and
 * the final fields never change afterwards.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class SubtaskItemViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout subtaskItemContainer;

  @NonNull
  public final CardView subtaskItemRoot;

  @NonNull
  public final CheckBox subtaskItemViewComplete;

  @NonNull
  public final TextView subtaskItemViewDatecompletion;

  @NonNull
  public final TextView subtaskItemViewId;

  @NonNull
  public final ImageView subtaskItemViewPopup;

  @NonNull
  public final TextView subtaskItemViewTitle;

  /**
   * Private, so instances come only from bind, after every required view has been found.
   */
  private SubtaskItemViewBinding(@NonNull CardView rootView,
      @NonNull LinearLayout subtaskItemContainer, @NonNull CardView subtaskItemRoot,
      @NonNull CheckBox subtaskItemViewComplete, @NonNull TextView subtaskItemViewDatecompletion,
      @NonNull TextView subtaskItemViewId, @NonNull ImageView subtaskItemViewPopup,
      @NonNull TextView subtaskItemViewTitle) {
    this.rootView = rootView;
    this.subtaskItemContainer = subtaskItemContainer;
    this.subtaskItemRoot = subtaskItemRoot;
    this.subtaskItemViewComplete = subtaskItemViewComplete;
    this.subtaskItemViewDatecompletion = subtaskItemViewDatecompletion;
    this.subtaskItemViewId = subtaskItemViewId;
    this.subtaskItemViewPopup = subtaskItemViewPopup;
    this.subtaskItemViewTitle = subtaskItemViewTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SubtaskItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubtaskItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. attachToRoot
    // is false so the attach happens below, and parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.subtask_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubtaskItemViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup so that, on a break, it holds the first id that was not
      // found.
      id = R.id.subtask_item_container;
      // findChildViewById searches the root's descendants and returns null when none has the id.
      LinearLayout subtaskItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (subtaskItemContainer == null) {
        break missingId;
      }

      // A root that is not a CardView fails here with a ClassCastException, not the missing-view
      // error.
      CardView subtaskItemRoot = (CardView) rootView;

      id = R.id.subtask_item_view_complete;
      CheckBox subtaskItemViewComplete = ViewBindings.findChildViewById(rootView, id);
      if (subtaskItemViewComplete == null) {
        break missingId;
      }

      id = R.id.subtask_item_view_datecompletion;
      TextView subtaskItemViewDatecompletion = ViewBindings.findChildViewById(rootView, id);
      if (subtaskItemViewDatecompletion == null) {
        break missingId;
      }

      id = R.id.subtask_item_view_id;
      TextView subtaskItemViewId = ViewBindings.findChildViewById(rootView, id);
      if (subtaskItemViewId == null) {
        break missingId;
      }

      id = R.id.subtask_item_view_popup;
      ImageView subtaskItemViewPopup = ViewBindings.findChildViewById(rootView, id);
      if (subtaskItemViewPopup == null) {
        break missingId;
      }

      id = R.id.subtask_item_view_title;
      TextView subtaskItemViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (subtaskItemViewTitle == null) {
        break missingId;
      }

      return new SubtaskItemViewBinding((CardView) rootView, subtaskItemContainer, subtaskItemRoot,
          subtaskItemViewComplete, subtaskItemViewDatecompletion, subtaskItemViewId,
          subtaskItemViewPopup, subtaskItemViewTitle);
    }
    // Reached only by a break. For example, a layout without subtask_item_view_popup gives a
    // message ending in id/subtask_item_view_popup, as getResourceName renders that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
