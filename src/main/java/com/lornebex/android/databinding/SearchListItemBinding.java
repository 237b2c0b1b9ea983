/*
 * Binds a RelativeLayout row from search_list_item holding a CheckBox, an AppCompatImageButton
 * used for reordering, and a TextView. inflate creates the row and bind fills the fields. bind
 * requires all three children by ID in a fixed order and throws on the first missing one.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class SearchListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final AppCompatImageButton reorderButton;

  @NonNull
  public final TextView textView;

  private SearchListItemBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox checkBox,
      @NonNull AppCompatImageButton reorderButton, @NonNull TextView textView) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.reorderButton = reorderButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row itself comes back because attach is false. The manual addView then attaches it only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.search_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchListItemBinding bind(@NonNull View rootView) {
    int id;
    // findChildViewById returns a generic view cast to the declared type. A child with the right
    // ID but another class, for example a plain ImageButton under reorder_button, throws
    // ClassCastException rather than taking the break.
    missingId: {
      id = R.id.check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // Reached only when the check box exists. If this lookup fails, id names R.id.reorder_button
      // and text_view is not searched.
      id = R.id.reorder_button;
      AppCompatImageButton reorderButton = ViewBindings.findChildViewById(rootView, id);
      if (reorderButton == null) {
        break missingId;
      }

      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root cast to RelativeLayout comes after all three children are found.
      return new SearchListItemBinding((RelativeLayout) rootView, checkBox, reorderButton,
          textView);
    }
    // The resource name of the last stored id becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
