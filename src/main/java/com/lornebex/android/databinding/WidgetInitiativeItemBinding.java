/*
 * Gives typed access to the views of the widget_initiative_item layout, whose root is a
 * RelativeLayout. inflate builds the layout and hands the root to bind. bind finds eleven children
 * by id, uses the root itself for initiativeViewContainer, and passes them to the private
 * constructor, which only stores them. A child missing from the layout makes bind throw with that
 * child's resource name, so a binding is never returned with a null field.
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

public final class WidgetInitiativeItemBinding implements ViewBinding {
  /**
   * Top-level RelativeLayout, held again in initiativeViewContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView initiativeViewAvatar;

  @NonNull
  public final RelativeLayout initiativeViewAvatarContainer;

  @NonNull
  public final ImageView initiativeViewBlockedIcon;

  /**
   * The six initiativeViewChildren text views are looked up separately; all six are required, so a
   * layout without any one of them fails in bind.
   */
  @NonNull
  public final TextView initiativeViewChildrenArchive;

  @NonNull
  public final TextView initiativeViewChildrenBacklog;

  @NonNull
  public final TextView initiativeViewChildrenBlocked;

  @NonNull
  public final TextView initiativeViewChildrenDone;

  @NonNull
  public final TextView initiativeViewChildrenProgress;

  @NonNull
  public final TextView initiativeViewChildrenRequested;

  @NonNull
  public final TextView initiativeViewColorPercentText;

  /**
   * Filled by casting the root in bind, not by a lookup, so it is the same object getRoot()
   * returns.
   */
  @NonNull
  public final RelativeLayout initiativeViewContainer;

  @NonNull
  public final TextView initiativeViewTitle;

  /**
   * Argument order must match the order bind uses. Many parameters share the TextView type, so a
   * swap would compile and assign views to the wrong fields.
   */
  private WidgetInitiativeItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView initiativeViewAvatar,
      @NonNull RelativeLayout initiativeViewAvatarContainer,
      @NonNull ImageView initiativeViewBlockedIcon,
      @NonNull TextView initiativeViewChildrenArchive,
      @NonNull TextView initiativeViewChildrenBacklog,
      @NonNull TextView initiativeViewChildrenBlocked, @NonNull TextView initiativeViewChildrenDone,
      @NonNull TextView initiativeViewChildrenProgress,
      @NonNull TextView initiativeViewChildrenRequested,
      @NonNull TextView initiativeViewColorPercentText,
      @NonNull RelativeLayout initiativeViewContainer, @NonNull TextView initiativeViewTitle) {
    this.rootView = rootView;
    this.initiativeViewAvatar = initiativeViewAvatar;
    this.initiativeViewAvatarContainer = initiativeViewAvatarContainer;
    this.initiativeViewBlockedIcon = initiativeViewBlockedIcon;
    this.initiativeViewChildrenArchive = initiativeViewChildrenArchive;
    this.initiativeViewChildrenBacklog = initiativeViewChildrenBacklog;
    this.initiativeViewChildrenBlocked = initiativeViewChildrenBlocked;
    this.initiativeViewChildrenDone = initiativeViewChildrenDone;
    this.initiativeViewChildrenProgress = initiativeViewChildrenProgress;
    this.initiativeViewChildrenRequested = initiativeViewChildrenRequested;
    this.initiativeViewColorPercentText = initiativeViewColorPercentText;
    this.initiativeViewContainer = initiativeViewContainer;
    this.initiativeViewTitle = initiativeViewTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInitiativeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInitiativeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the call returns the layout root itself; attaching afterwards with
    // addView needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_initiative_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInitiativeItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On a break, id keeps the last value assigned, which is the id whose lookup returned null.
    missingId: {
      // Lookups run in the listed order; if both initiative_view_avatar and initiative_view_title
      // were absent, only the avatar id would be reported, because its break comes first.
      id = R.id.initiative_view_avatar;
      ImageView initiativeViewAvatar = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewAvatar == null) {
        break missingId;
      }

      id = R.id.initiative_view_avatar_container;
      RelativeLayout initiativeViewAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewAvatarContainer == null) {
        break missingId;
      }

      id = R.id.initiative_view_blocked_icon;
      ImageView initiativeViewBlockedIcon = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewBlockedIcon == null) {
        break missingId;
      }

      id = R.id.initiative_view_children_archive;
      TextView initiativeViewChildrenArchive = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewChildrenArchive == null) {
        break missingId;
      }

      id = R.id.initiative_view_children_backlog;
      TextView initiativeViewChildrenBacklog = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewChildrenBacklog == null) {
        break missingId;
      }

      id = R.id.initiative_view_children_blocked;
      TextView initiativeViewChildrenBlocked = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewChildrenBlocked == null) {
        break missingId;
      }

      id = R.id.initiative_view_children_done;
      TextView initiativeViewChildrenDone = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewChildrenDone == null) {
        break missingId;
      }

      id = R.id.initiative_view_children_progress;
      TextView initiativeViewChildrenProgress = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewChildrenProgress == null) {
        break missingId;
      }

      id = R.id.initiative_view_children_requested;
      TextView initiativeViewChildrenRequested = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewChildrenRequested == null) {
        break missingId;
      }

      id = R.id.initiative_view_color_percent_text;
      TextView initiativeViewColorPercentText = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewColorPercentText == null) {
        break missingId;
      }

      // Cast rather than looked up; a root of another type throws ClassCastException here, before
      // the title lookup.
      RelativeLayout initiativeViewContainer = (RelativeLayout) rootView;

      id = R.id.initiative_view_title;
      TextView initiativeViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (initiativeViewTitle == null) {
        break missingId;
      }

      // All eleven lookups succeeded by this point, so every constructor argument is non-null.
      return new WidgetInitiativeItemBinding((RelativeLayout) rootView, initiativeViewAvatar,
          initiativeViewAvatarContainer, initiativeViewBlockedIcon, initiativeViewChildrenArchive,
          initiativeViewChildrenBacklog, initiativeViewChildrenBlocked, initiativeViewChildrenDone,
          initiativeViewChildrenProgress, initiativeViewChildrenRequested,
          initiativeViewColorPercentText, initiativeViewContainer, initiativeViewTitle);
    }
    // getResourceName maps the numeric id back to its package:id/name string for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
