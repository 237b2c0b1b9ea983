/*
 * Wraps the nav_header layout, a LinearLayout holding an accounts dropdown ImageButton and a user
 * label TextView. inflate builds it, and bind fills the two fields by ID. Construction succeeds
 * only when both children exist under the root; otherwise bind throws a NullPointerException
 * naming the first missing ID.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class NavHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton navHeaderAccountsDropdownButton;

  @NonNull
  public final TextView navHeaderUserLabel;

  private NavHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton navHeaderAccountsDropdownButton,
      @NonNull TextView navHeaderUserLabel) {
    this.rootView = rootView;
    this.navHeaderAccountsDropdownButton = navHeaderAccountsDropdownButton;
    this.navHeaderUserLabel = navHeaderUserLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the header view itself because attach is false. The optional addView
    // below then places it in the parent without changing what bind receives.
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    int id;
    // If the dropdown button is found but the label is not, id ends as R.id.nav_header_user_label
    // and that name is reported.
    missingId: {
      id = R.id.nav_header_accounts_dropdown_button;
      ImageButton navHeaderAccountsDropdownButton = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderAccountsDropdownButton == null) {
        break missingId;
      }

      id = R.id.nav_header_user_label;
      TextView navHeaderUserLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderUserLabel == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only on this success path, after both lookups. A wrong
      // root type therefore throws ClassCastException here, not the NullPointerException below.
      return new NavHeaderBinding((LinearLayout) rootView, navHeaderAccountsDropdownButton,
          navHeaderUserLabel);
    }
    // id still holds the ID whose lookup returned null when the break left the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
