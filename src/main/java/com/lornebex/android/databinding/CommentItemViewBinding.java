/*
 * Wraps the comment_item_view layout in a holder for a CardView root with a container, author and
 * date labels, a zoomable web view for the comment body, an expand button and a fader view.
 * inflate creates the tree and hands the root to bind. bind resolves the six child ids in order
 * and throws a NullPointerException naming the first that is missing. The root itself is not
 * looked up: it is cast and stored twice, as rootView and as commentItemRoot. getRoot and that
 * field therefore return the same object.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;
import com.lornebex.android.Reusable.ZoomableNestedWebView;

public final class CommentItemViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout commentItemContainer;

  /**
   * Holds the same CardView instance that getRoot returns, not a separate child, so changes made
   * through either reference affect one view.
   */
  @NonNull
  public final CardView commentItemRoot;

  @NonNull
  public final TextView commentItemViewAuthor;

  /**
   * A custom view type. The layout must declare this id with ZoomableNestedWebView or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ZoomableNestedWebView commentItemViewCommentWebView;

  @NonNull
  public final TextView commentItemViewDate;

  @NonNull
  public final AppCompatImageButton commentItemViewExpand;

  /**
   * Plain View type, so only the presence of the id is checked, not its widget class.
   */
  @NonNull
  public final View commentItemViewFader;

  private CommentItemViewBinding(@NonNull CardView rootView,
      @NonNull LinearLayout commentItemContainer, @NonNull CardView commentItemRoot,
      @NonNull TextView commentItemViewAuthor,
      @NonNull ZoomableNestedWebView commentItemViewCommentWebView,
      @NonNull TextView commentItemViewDate, @NonNull AppCompatImageButton commentItemViewExpand,
      @NonNull View commentItemViewFader) {
    this.rootView = rootView;
    this.commentItemContainer = commentItemContainer;
    this.commentItemRoot = commentItemRoot;
    this.commentItemViewAuthor = commentItemViewAuthor;
    this.commentItemViewCommentWebView = commentItemViewCommentWebView;
    this.commentItemViewDate = commentItemViewDate;
    this.commentItemViewExpand = commentItemViewExpand;
    this.commentItemViewFader = commentItemViewFader;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CommentItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the card detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommentItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflating unattached lets the parent provide layout params; the check below attaches only
    // when asked.
    View root = inflater.inflate(R.layout.comment_item_view, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommentItemViewBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up, so the error can name the missing one.
    int id;
    missingId: {
      // The container is checked before anything else, so a layout missing both it and the author
      // label reports comment_item_container.
      id = R.id.comment_item_container;
      LinearLayout commentItemContainer = ViewBindings.findChildViewById(rootView, R.id.comment_item_container);
      if (commentItemContainer == null) {
        break missingId;
      }

      // Takes the root directly rather than searching for it. Searching is not possible here,
      // because the lookup only matches views below rootView, never rootView itself. A
      // non-CardView root throws ClassCastException here, before the remaining children are
      // checked.
      CardView commentItemRoot = (CardView) rootView;

      // id is set only right before each lookup, so the cast above leaves it unchanged and a later
      // failure still names the right child.
      id = R.id.comment_item_view_author;
      TextView commentItemViewAuthor = ViewBindings.findChildViewById(rootView, R.id.comment_item_view_author);
      if (commentItemViewAuthor == null) {
        break missingId;
      }

      id = R.id.comment_item_view_comment_web_view;
      ZoomableNestedWebView commentItemViewCommentWebView = ViewBindings.findChildViewById(rootView, R.id.comment_item_view_comment_web_view);
      if (commentItemViewCommentWebView == null) {
        break missingId;
      }

      id = R.id.comment_item_view_date;
      TextView commentItemViewDate = ViewBindings.findChildViewById(rootView, R.id.comment_item_view_date);
      if (commentItemViewDate == null) {
        break missingId;
      }

      id = R.id.comment_item_view_expand;
      AppCompatImageButton commentItemViewExpand = ViewBindings.findChildViewById(rootView, R.id.comment_item_view_expand);
      if (commentItemViewExpand == null) {
        break missingId;
      }

      id = R.id.comment_item_view_fader;
      View commentItemViewFader = ViewBindings.findChildViewById(rootView, R.id.comment_item_view_fader);
      if (commentItemViewFader == null) {
        break missingId;
      }

      // rootView is cast a second time here and stored with commentItemRoot, so both fields point
      // at one card.
      return new CommentItemViewBinding((CardView) rootView, commentItemContainer, commentItemRoot,
          commentItemViewAuthor, commentItemViewCommentWebView, commentItemViewDate,
          commentItemViewExpand, commentItemViewFader);
    }
    // Reached only through a break; id then names the first of the six lookups that failed, in the
    // order they appear above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
