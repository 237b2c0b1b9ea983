/*
 * Wraps the color_spinner_item layout, keeping only its LinearLayout root. bind looks up no
 * children: it rejects a null root and casts it, so the root type is the only layout requirement
 * it enforces.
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

public final class ColorSpinnerItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ColorSpinnerItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // A true attachToRoot with a null parent fails at the addView that follows.
    View root = inflater.inflate(R.layout.color_spinner_item, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorSpinnerItemBinding bind(@NonNull View rootView) {
    // This null check and the cast are the whole of bind's validation, since the layout has no
    // child ids to resolve.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root type other than LinearLayout throws ClassCastException.
    return new ColorSpinnerItemBinding((LinearLayout) rootView);
  }
}
