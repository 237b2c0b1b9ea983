/*
 * Binds the search_filter_widget layout: a LinearLayout with a list, its empty-state TextView, a
 * progress bar, a refresh button and a title. Both inflate overloads feed bind. bind resolves the
 * five children in a fixed order and stops at the first missing one, so a binding exists only when
 * all five are present. The root itself is exposed through getRoot() only, not as a public field.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class SearchFilterWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ListView searchFilterWidgetListView;

  @NonNull
  public final ProgressBar searchFilterWidgetProgressBar;

  @NonNull
  public final ImageButton searchFilterWidgetRefreshButton;

  @NonNull
  public final TextView searchFilterWidgetTitle;

  private SearchFilterWidgetBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyView,
      @NonNull ListView searchFilterWidgetListView,
      @NonNull ProgressBar searchFilterWidgetProgressBar,
      @NonNull ImageButton searchFilterWidgetRefreshButton,
      @NonNull TextView searchFilterWidgetTitle) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.searchFilterWidgetListView = searchFilterWidgetListView;
    this.searchFilterWidgetProgressBar = searchFilterWidgetProgressBar;
    this.searchFilterWidgetRefreshButton = searchFilterWidgetRefreshButton;
    this.searchFilterWidgetTitle = searchFilterWidgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchFilterWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchFilterWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the widget's own LinearLayout. addView below
    // attaches it only when asked, keeping bind's input the same either way.
    View root = inflater.inflate(R.layout.search_filter_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchFilterWidgetBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is empty view, list, progress bar, refresh button, title. If the progress bar
    // is missing, the empty view and the list have already been found, id holds
    // R.id.search_filter_widget_progress_bar, and the button and title are never searched.
    missingId: {
      id = R.id.empty_view;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.search_filter_widget_list_view;
      ListView searchFilterWidgetListView = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterWidgetListView == null) {
        break missingId;
      }

      id = R.id.search_filter_widget_progress_bar;
      ProgressBar searchFilterWidgetProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterWidgetProgressBar == null) {
        break missingId;
      }

      id = R.id.search_filter_widget_refresh_button;
      ImageButton searchFilterWidgetRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterWidgetRefreshButton == null) {
        break missingId;
      }

      id = R.id.search_filter_widget_title;
      TextView searchFilterWidgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterWidgetTitle == null) {
        break missingId;
      }

      // This line is reached only when all five lookups succeeded. The root cast to LinearLayout
      // happens last, so missing children are reported before a wrong root type.
      return new SearchFilterWidgetBinding((LinearLayout) rootView, emptyView,
          searchFilterWidgetListView, searchFilterWidgetProgressBar, searchFilterWidgetRefreshButton,
          searchFilterWidgetTitle);
    }
    // The message names only the first missing ID; later ones are not checked after the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
