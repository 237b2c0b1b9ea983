/*
 * Gives typed access to the eighteen views of the widget_card_item layout, whose root is a
 * RelativeLayout. inflate creates the layout from its resource and passes the root to bind. bind
 * resolves seventeen children by id, reuses the root for taskItemViewContainer, and feeds
 * everything to the private constructor. bind stops at the first child it cannot find and throws
 * an exception naming it, so a returned binding has every field set. The references are final and
 * are not refreshed if the view tree changes later.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class WidgetCardItemBinding implements ViewBinding {
  /**
   * Root of the layout, the same object as taskItemViewContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView taskItemColorHeader;

  @NonNull
  public final TextView taskItemViewAssignee;

  /**
   * bind requires both the icon view and the text view for attachments, comments, deadline and
   * subtasks; a layout that drops either one of a pair fails to bind.
   */
  @NonNull
  public final ImageView taskItemViewAttachmentsIcon;

  @NonNull
  public final TextView taskItemViewAttachmentsText;

  @NonNull
  public final ImageView taskItemViewAvatar;

  /**
   * A RelativeLayout found by its own id, separate from taskItemViewAvatar; both must exist for
   * bind to succeed.
   */
  @NonNull
  public final RelativeLayout taskItemViewAvatarContainer;

  @NonNull
  public final ImageView taskItemViewBlocked;

  /**
   * A RelativeLayout found by id task_item_view_blocked_icon_container, looked up separately from
   * the taskItemViewBlocked image and equally required.
   */
  @NonNull
  public final RelativeLayout taskItemViewBlockedIconContainer;

  @NonNull
  public final ImageView taskItemViewCommentsIcon;

  @NonNull
  public final TextView taskItemViewCommentsText;

  /**
   * Not a child lookup: bind casts the root to fill this, so it is the same object getRoot()
   * returns.
   */
  @NonNull
  public final RelativeLayout taskItemViewContainer;

  @NonNull
  public final ImageView taskItemViewDeadlineIcon;

  @NonNull
  public final TextView taskItemViewDeadlineText;

  @NonNull
  public final ImageView taskItemViewPriority;

  @NonNull
  public final ImageView taskItemViewSubtasksIcon;

  @NonNull
  public final TextView taskItemViewSubtasksText;

  /**
   * Bound from the id task_item_view_taskId, the only id in this layout with a capital letter;
   * renaming that resource id changes the R field that bind refers to.
   */
  @NonNull
  public final TextView taskItemViewTaskId;

  @NonNull
  public final TextView taskItemViewTitle;

  /**
   * Parameters follow the order bind passes them: rootView first, then alphabetical by field name.
   * Swapping two arguments of the same type would still compile but bind the wrong views.
   */
  private WidgetCardItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView taskItemColorHeader, @NonNull TextView taskItemViewAssignee,
      @NonNull ImageView taskItemViewAttachmentsIcon, @NonNull TextView taskItemViewAttachmentsText,
      @NonNull ImageView taskItemViewAvatar, @NonNull RelativeLayout taskItemViewAvatarContainer,
      @NonNull ImageView taskItemViewBlocked,
      @NonNull RelativeLayout taskItemViewBlockedIconContainer,
      @NonNull ImageView taskItemViewCommentsIcon, @NonNull TextView taskItemViewCommentsText,
      @NonNull RelativeLayout taskItemViewContainer, @NonNull ImageView taskItemViewDeadlineIcon,
      @NonNull TextView taskItemViewDeadlineText, @NonNull ImageView taskItemViewPriority,
      @NonNull ImageView taskItemViewSubtasksIcon, @NonNull TextView taskItemViewSubtasksText,
      @NonNull TextView taskItemViewTaskId, @NonNull TextView taskItemViewTitle) {
    this.rootView = rootView;
    this.taskItemColorHeader = taskItemColorHeader;
    this.taskItemViewAssignee = taskItemViewAssignee;
    this.taskItemViewAttachmentsIcon = taskItemViewAttachmentsIcon;
    this.taskItemViewAttachmentsText = taskItemViewAttachmentsText;
    this.taskItemViewAvatar = taskItemViewAvatar;
    this.taskItemViewAvatarContainer = taskItemViewAvatarContainer;
    this.taskItemViewBlocked = taskItemViewBlocked;
    this.taskItemViewBlockedIconContainer = taskItemViewBlockedIconContainer;
    this.taskItemViewCommentsIcon = taskItemViewCommentsIcon;
    this.taskItemViewCommentsText = taskItemViewCommentsText;
    this.taskItemViewContainer = taskItemViewContainer;
    this.taskItemViewDeadlineIcon = taskItemViewDeadlineIcon;
    this.taskItemViewDeadlineText = taskItemViewDeadlineText;
    this.taskItemViewPriority = taskItemViewPriority;
    this.taskItemViewSubtasksIcon = taskItemViewSubtasksIcon;
    this.taskItemViewSubtasksText = taskItemViewSubtasksText;
    this.taskItemViewTaskId = taskItemViewTaskId;
    this.taskItemViewTitle = taskItemViewTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's root, not the parent. The parent
    // is still used for layout params and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetCardItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block is left either by the return at its end or by a break that leaves id set to the id
    // that failed.
    missingId: {
      // Example: if task_item_view_avatar is absent, the four lookups before it succeed, id
      // becomes that id, and the break skips every later lookup.
      id = R.id.task_item_color_header;
      TextView taskItemColorHeader = ViewBindings.findChildViewById(rootView, id);
      if (taskItemColorHeader == null) {
        break missingId;
      }

      id = R.id.task_item_view_assignee;
      TextView taskItemViewAssignee = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewAssignee == null) {
        break missingId;
      }

      id = R.id.task_item_view_attachments_icon;
      ImageView taskItemViewAttachmentsIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewAttachmentsIcon == null) {
        break missingId;
      }

      id = R.id.task_item_view_attachments_text;
      TextView taskItemViewAttachmentsText = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewAttachmentsText == null) {
        break missingId;
      }

      id = R.id.task_item_view_avatar;
      ImageView taskItemViewAvatar = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewAvatar == null) {
        break missingId;
      }

      id = R.id.task_item_view_avatar_container;
      RelativeLayout taskItemViewAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewAvatarContainer == null) {
        break missingId;
      }

      id = R.id.task_item_view_blocked;
      ImageView taskItemViewBlocked = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewBlocked == null) {
        break missingId;
      }

      id = R.id.task_item_view_blocked_icon_container;
      RelativeLayout taskItemViewBlockedIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewBlockedIconContainer == null) {
        break missingId;
      }

      id = R.id.task_item_view_comments_icon;
      ImageView taskItemViewCommentsIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewCommentsIcon == null) {
        break missingId;
      }

      id = R.id.task_item_view_comments_text;
      TextView taskItemViewCommentsText = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewCommentsText == null) {
        break missingId;
      }

      // Taken from the root without a lookup; a root that is not a RelativeLayout throws
      // ClassCastException here, before the deadline lookups run.
      RelativeLayout taskItemViewContainer = (RelativeLayout) rootView;

      id = R.id.task_item_view_deadline_icon;
      ImageView taskItemViewDeadlineIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewDeadlineIcon == null) {
        break missingId;
      }

      id = R.id.task_item_view_deadline_text;
      TextView taskItemViewDeadlineText = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewDeadlineText == null) {
        break missingId;
      }

      id = R.id.task_item_view_priority;
      ImageView taskItemViewPriority = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewPriority == null) {
        break missingId;
      }

      id = R.id.task_item_view_subtasks_icon;
      ImageView taskItemViewSubtasksIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewSubtasksIcon == null) {
        break missingId;
      }

      id = R.id.task_item_view_subtasks_text;
      TextView taskItemViewSubtasksText = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewSubtasksText == null) {
        break missingId;
      }

      id = R.id.task_item_view_taskId;
      TextView taskItemViewTaskId = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewTaskId == null) {
        break missingId;
      }

      id = R.id.task_item_view_title;
      TextView taskItemViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskItemViewTitle == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned views, so no argument is null.
      return new WidgetCardItemBinding((RelativeLayout) rootView, taskItemColorHeader,
          taskItemViewAssignee, taskItemViewAttachmentsIcon, taskItemViewAttachmentsText,
          taskItemViewAvatar, taskItemViewAvatarContainer, taskItemViewBlocked,
          taskItemViewBlockedIconContainer, taskItemViewCommentsIcon, taskItemViewCommentsText,
          taskItemViewContainer, taskItemViewDeadlineIcon, taskItemViewDeadlineText,
          taskItemViewPriority, taskItemViewSubtasksIcon, taskItemViewSubtasksText, taskItemViewTaskId,
          taskItemViewTitle);
    }
    // Continuing the example, getResourceName gives <package>:id/task_item_view_avatar, which is
    // appended to the fixed prefix of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
