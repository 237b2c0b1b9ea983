/*
 * Gives typed access to the two children of the fragment_notifications_list layout. inflate builds
 * the view tree without attaching it, adds it to the parent only when asked, and passes the root
 * to bind. bind finds both children below the FrameLayout root and stores them in final fields, or
 * throws a NullPointerException naming the first absent ID.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentNotificationsListBinding implements ViewBinding {
  /**
   * Filled by casting the view given to bind, so that view must be a FrameLayout or construction
   * throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout fnlEmptyView;

  @NonNull
  public final ListView fnlNotificationsList;

  private FragmentNotificationsListBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout fnlEmptyView, @NonNull ListView fnlNotificationsList) {
    this.rootView = rootView;
    this.fnlEmptyView = fnlEmptyView;
    this.fnlNotificationsList = fnlNotificationsList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotificationsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotificationsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root rather than the parent, which is
    // the view bind expects.
    View root = inflater.inflate(R.layout.fragment_notifications_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotificationsListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // id is assigned before each lookup so that after a break it still holds the failed ID; with
    // fnl_empty_view present and fnl_notifications_list absent, the message names
    // fnl_notifications_list.
    missingId: {
      id = R.id.fnl_empty_view;
      LinearLayout fnlEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (fnlEmptyView == null) {
        break missingId;
      }

      id = R.id.fnl_notifications_list;
      ListView fnlNotificationsList = ViewBindings.findChildViewById(rootView, id);
      if (fnlNotificationsList == null) {
        break missingId;
      }

      return new FragmentNotificationsListBinding((FrameLayout) rootView, fnlEmptyView,
          fnlNotificationsList);
    }
    // Reached only through a break, because the success path returns inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
