/*
 * Binds the spinner_dropdown_image_and_text layout, a LinearLayout with an AppCompatImageView and
 * a CheckedTextView under the IDs image1 and text1. inflate creates the view, and bind resolves
 * the image first and then the text. It returns a binding only when both exist, otherwise it
 * throws naming the missing ID.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class SpinnerDropdownImageAndTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView image1;

  @NonNull
  public final CheckedTextView text1;

  private SpinnerDropdownImageAndTextBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView image1, @NonNull CheckedTextView text1) {
    this.rootView = rootView;
    this.image1 = image1;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerDropdownImageAndTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerDropdownImageAndTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the dropdown row itself, not the parent, so bind gets the right root.
    // Attaching to the parent is left to the optional addView below.
    View root = inflater.inflate(R.layout.spinner_dropdown_image_and_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerDropdownImageAndTextBinding bind(@NonNull View rootView) {
    int id;
    // If image1 is absent, the block exits at once with id set to R.id.image1, and text1 is not
    // searched.
    missingId: {
      id = R.id.image1;
      AppCompatImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.text1;
      // The found view is cast to CheckedTextView. A different class under text1 throws
      // ClassCastException instead of being reported as missing.
      CheckedTextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      return new SpinnerDropdownImageAndTextBinding((LinearLayout) rootView, image1, text1);
    }
    // Builds the exception text from the full resource name of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
