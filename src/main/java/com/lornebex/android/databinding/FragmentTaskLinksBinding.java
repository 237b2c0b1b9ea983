/*
 * Binds the fragment_task_links layout: a RelativeLayout root containing a SwipeRefreshLayout, a
 * TextView and a ListView. inflate builds the tree without attaching it, adds it to the parent on
 * request, and passes the root to bind. bind checks the three children in that order and stops at
 * the first absent one with a NullPointerException naming its ID; otherwise it stores them with
 * the root in final fields.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentTaskLinksBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final TextView taskLinksError;

  @NonNull
  public final ListView taskLinksList;

  /**
   * Same object as rootView, taken from the root by a cast rather than by a lookup.
   */
  @NonNull
  public final RelativeLayout taskdetailslinksLayout;

  private FragmentTaskLinksBinding(@NonNull RelativeLayout rootView,
      @NonNull SwipeRefreshLayout swiperefresh, @NonNull TextView taskLinksError,
      @NonNull ListView taskLinksList, @NonNull RelativeLayout taskdetailslinksLayout) {
    this.rootView = rootView;
    this.swiperefresh = swiperefresh;
    this.taskLinksError = taskLinksError;
    this.taskLinksList = taskLinksList;
    this.taskdetailslinksLayout = taskdetailslinksLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskLinksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskLinksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root, not the parent; the optional
    // addView then attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_task_links, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskLinksBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Checked first: if swiperefresh is missing, the error names it even when the other two IDs
      // are also absent.
      id = R.id.swiperefresh;
      SwipeRefreshLayout swiperefresh = ViewBindings.findChildViewById(rootView, id);
      if (swiperefresh == null) {
        break missingId;
      }

      id = R.id.task_links_error;
      TextView taskLinksError = ViewBindings.findChildViewById(rootView, id);
      if (taskLinksError == null) {
        break missingId;
      }

      id = R.id.task_links_list;
      ListView taskLinksList = ViewBindings.findChildViewById(rootView, id);
      if (taskLinksList == null) {
        break missingId;
      }

      // This field is the root, so it adds no failure case; only the three looked-up IDs can reach
      // the error path.
      RelativeLayout taskdetailslinksLayout = (RelativeLayout) rootView;

      return new FragmentTaskLinksBinding((RelativeLayout) rootView, swiperefresh, taskLinksError,
          taskLinksList, taskdetailslinksLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
