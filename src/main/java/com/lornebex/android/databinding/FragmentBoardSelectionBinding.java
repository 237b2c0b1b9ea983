/*
 * Wraps the fragment_board_selection layout, which has a RelativeLayout root, exposing a list, a
 * text switcher and a swipe-refresh container. The inflate overloads feed the new tree into bind.
 * bind resolves the three children and throws a NullPointerException naming the first absent id.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentBoardSelectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextSwitcher noBoardsText;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  private FragmentBoardSelectionBinding(@NonNull RelativeLayout rootView, @NonNull ListView list,
      @NonNull TextSwitcher noBoardsText, @NonNull SwipeRefreshLayout swiperefresh) {
    this.rootView = rootView;
    this.list = list;
    this.noBoardsText = noBoardsText;
    this.swiperefresh = swiperefresh;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBoardSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBoardSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params from that
    // parent. The manual addView follows only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_board_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBoardSelectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The list uses the framework id android.R.id.list, not one from the app's R. If it is
      // missing, getResourceName reports it under the android package as android:id/list.
      id = android.R.id.list;
      ListView list = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.no_boards_text;
      TextSwitcher noBoardsText = (TextSwitcher) ViewBindings.findChildViewById(rootView, id);
      if (noBoardsText == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      // Any descendant with this id counts, however deeply nested. The cast throws
      // ClassCastException if the view found is not a SwipeRefreshLayout.
      SwipeRefreshLayout swiperefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (swiperefresh == null) {
        break missingId;
      }

      return new FragmentBoardSelectionBinding((RelativeLayout) rootView, list, noBoardsText,
          swiperefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
