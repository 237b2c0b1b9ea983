/*
 * Wraps the color_item_view layout, whose LinearLayout root is the only view the holder keeps.
 * bind looks up no children; it only rejects a null root and casts it, so the root type is the one
 * layout requirement it enforces.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lornebex.android.R;

public final class ColorItemViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ColorItemViewBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    View root = inflater.inflate(R.layout.color_item_view, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorItemViewBinding bind(@NonNull View rootView) {
    // With no child ids to look up, this check and the cast below are all bind validates; a null
    // root fails here with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new ColorItemViewBinding((LinearLayout) rootView);
  }
}
