/*
 * Wraps the activity_task_details layout in a holder: inflate builds the tree and bind resolves
 * the tab layout, the container frame and the view pager. The three are looked up in a fixed order
 * inside a labeled block. The first null result breaks out to one shared error path, so a returned
 * binding always has all three fields set.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lornebex.android.R;

public final class ActivityTaskDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final FrameLayout taskDetailsActivityContainer;

  @NonNull
  public final ViewPager viewPager;

  private ActivityTaskDetailsBinding(@NonNull LinearLayout rootView, @NonNull TabLayout tabLayout,
      @NonNull FrameLayout taskDetailsActivityContainer, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.tabLayout = tabLayout;
    this.taskDetailsActivityContainer = taskDetailsActivityContainer;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root has no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflating unattached and then calling addView yields the same tree as attaching directly,
    // but keeps one path into bind for both flag values.
    View root = inflater.inflate(R.layout.activity_task_details, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskDetailsBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up, so the error can name the missing one.
    int id;
    // A break from this block skips the return and falls through to the exception below; only
    // three successful lookups reach the constructor.
    missingId: {
      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.tab_layout);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.task_details_activity_container;
      FrameLayout taskDetailsActivityContainer = ViewBindings.findChildViewById(rootView, R.id.task_details_activity_container);
      if (taskDetailsActivityContainer == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, R.id.view_pager);
      if (viewPager == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root, or a ClassCastException is thrown after all lookups
      // have passed.
      return new ActivityTaskDetailsBinding((LinearLayout) rootView, tabLayout,
          taskDetailsActivityContainer, viewPager);
    }
    // If both the tab layout and the pager are missing, id still holds tab_layout, the first
    // failure. The message then names only that one, and fixing it reveals the next missing view
    // on the following run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
