/*
 * Wraps the activity_select_custom_field layout in a holder. inflate builds the view tree and
 * passes its root to bind. bind looks up the one required RecyclerView, throws if it is absent,
 * and stores it with the CoordinatorLayout root.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class ActivitySelectCustomFieldBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView scfaRecyclerView;

  private ActivitySelectCustomFieldBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView scfaRecyclerView) {
    this.rootView = rootView;
    this.scfaRecyclerView = scfaRecyclerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflated root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivitySelectCustomFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectCustomFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Passing attachToRoot false lets the parent supply layout params while attaching happens in
    // the next step. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_select_custom_field, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectCustomFieldBinding bind(@NonNull View rootView) {
    // A null here means the layout lacks the id, so bind throws with the resource name rather than
    // return a binding with a null field.
    RecyclerView scfaRecyclerView = ViewBindings.findChildViewById(rootView, R.id.scfa_recycler_view);
    if (scfaRecyclerView == null) {
      String missingId = rootView.getResources().getResourceName(R.id.scfa_recycler_view);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast needs the layout root to be a CoordinatorLayout; any other root type throws
    // ClassCastException.
    return new ActivitySelectCustomFieldBinding((CoordinatorLayout) rootView, scfaRecyclerView);
  }
}
