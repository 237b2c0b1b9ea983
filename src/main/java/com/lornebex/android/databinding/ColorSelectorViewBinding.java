/*
 * Wraps the color_selector_view layout in a holder for a LinearLayout root with two GridViews of
 * colours and a TextView for the selected colour. inflate builds the tree and hands the root to
 * bind. bind resolves the three children in a fixed order and stops at the first missing id with a
 * NullPointerException naming it. Only when all three are found is one final holder returned, with
 * its fields fixed for its lifetime.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class ColorSelectorViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Shares the GridView type with colorselectorviewSimpleColors, so only the ids decide which grid
   * lands in which field; swapped ids in the layout would pass bind unnoticed.
   */
  @NonNull
  public final GridView colorselectorviewColors;

  @NonNull
  public final TextView colorselectorviewSelectedcolor;

  @NonNull
  public final GridView colorselectorviewSimpleColors;

  private ColorSelectorViewBinding(@NonNull LinearLayout rootView,
      @NonNull GridView colorselectorviewColors,
      @NonNull TextView colorselectorviewSelectedcolor,
      @NonNull GridView colorselectorviewSimpleColors) {
    this.rootView = rootView;
    this.colorselectorviewColors = colorselectorviewColors;
    this.colorselectorviewSelectedcolor = colorselectorviewSelectedcolor;
    this.colorselectorviewSimpleColors = colorselectorviewSimpleColors;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorSelectorViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so no container layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorSelectorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The parent, when given, only shapes layout params here; the flag check below does any
    // attaching.
    View root = inflater.inflate(R.layout.color_selector_view, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorSelectorViewBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up, so the error can name the missing one.
    int id;
    // Each check that fails breaks straight out of this block, so later ids are not looked up once
    // one is missing.
    missingId: {
      id = R.id.colorselectorview_colors;
      GridView colorselectorviewColors = ViewBindings.findChildViewById(rootView, R.id.colorselectorview_colors);
      if (colorselectorviewColors == null) {
        break missingId;
      }

      id = R.id.colorselectorview_selectedcolor;
      // A different widget class under this id throws ClassCastException when assigned, rather
      // than the missing-view error.
      TextView colorselectorviewSelectedcolor = ViewBindings.findChildViewById(rootView, R.id.colorselectorview_selectedcolor);
      if (colorselectorviewSelectedcolor == null) {
        break missingId;
      }

      id = R.id.colorselectorview_simple_colors;
      GridView colorselectorviewSimpleColors = ViewBindings.findChildViewById(rootView, R.id.colorselectorview_simple_colors);
      if (colorselectorviewSimpleColors == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ColorSelectorViewBinding((LinearLayout) rootView, colorselectorviewColors,
          colorselectorviewSelectedcolor, colorselectorviewSimpleColors);
    }
    // If the selected-colour text and the simple grid are both missing, id holds
    // colorselectorview_selectedcolor, since that check runs first and stops the scan.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
