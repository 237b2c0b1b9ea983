/*
 * Wraps the board_listitem_header layout, whose LinearLayout root holds one required project-name
 * TextView. With a single child, bind does one lookup and throws right away if it fails, so no
 * labeled block or id tracking is needed.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class BoardListitemHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView boardListitemHeaderProjectname;

  private BoardListitemHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView boardListitemHeaderProjectname) {
    this.rootView = rootView;
    this.boardListitemHeaderProjectname = boardListitemHeaderProjectname;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BoardListitemHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BoardListitemHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflating unattached lets the parent provide layout params; attaching, when requested, is
    // done by addView after inflation.
    View root = inflater.inflate(R.layout.board_listitem_header, parent, false);
    // A true attachToRoot needs a non-null parent; a null one throws here.
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BoardListitemHeaderBinding bind(@NonNull View rootView) {
    // A null result means the id is absent under the root, and the next lines turn that into a
    // NullPointerException with the full resource name.
    TextView boardListitemHeaderProjectname = ViewBindings.findChildViewById(rootView, R.id.board_listitem_header_projectname);
    if (boardListitemHeaderProjectname == null) {
      String missingId = rootView.getResources().getResourceName(R.id.board_listitem_header_projectname);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires a LinearLayout root; any other root type throws ClassCastException.
    return new BoardListitemHeaderBinding((LinearLayout) rootView, boardListitemHeaderProjectname);
  }
}
