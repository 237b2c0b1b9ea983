/*
 * Wraps the fragment_error layout, a LinearLayout holding a caption, an image and two buttons, so
 * callers use typed fields rather than findViewById. inflate creates the tree and passes it to
 * bind. bind requires all four children and throws a NullPointerException naming the first one
 * that is missing.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorFragmentCaption;

  @NonNull
  public final Button errorFragmentContactSupport;

  @NonNull
  public final ImageView errorFragmentImage;

  @NonNull
  public final Button errorFragmentRefresh;

  /**
   * errorFragmentContactSupport and errorFragmentRefresh are both Buttons, so swapping these
   * arguments would compile and wire each field to the other button.
   */
  private FragmentErrorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView errorFragmentCaption, @NonNull Button errorFragmentContactSupport,
      @NonNull ImageView errorFragmentImage, @NonNull Button errorFragmentRefresh) {
    this.rootView = rootView;
    this.errorFragmentCaption = errorFragmentCaption;
    this.errorFragmentContactSupport = errorFragmentContactSupport;
    this.errorFragmentImage = errorFragmentImage;
    this.errorFragmentRefresh = errorFragmentRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, so the parent only supplies layout params. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentErrorBinding bind(@NonNull View rootView) {
    int id;
    // Each assignment to id precedes its lookup, so a break leaves the failing id behind. For
    // instance, if the caption exists but the contact-support button does not, id is
    // R.id.error_fragment_contact_support when control reaches the throw.
    missingId: {
      id = R.id.error_fragment_caption;
      TextView errorFragmentCaption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (errorFragmentCaption == null) {
        break missingId;
      }

      id = R.id.error_fragment_contact_support;
      Button errorFragmentContactSupport = (Button) ViewBindings.findChildViewById(rootView, id);
      if (errorFragmentContactSupport == null) {
        break missingId;
      }

      id = R.id.error_fragment_image;
      ImageView errorFragmentImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (errorFragmentImage == null) {
        break missingId;
      }

      id = R.id.error_fragment_refresh;
      Button errorFragmentRefresh = (Button) ViewBindings.findChildViewById(rootView, id);
      if (errorFragmentRefresh == null) {
        break missingId;
      }

      return new FragmentErrorBinding((LinearLayout) rootView, errorFragmentCaption,
          errorFragmentContactSupport, errorFragmentImage, errorFragmentRefresh);
    }
    // getResourceName turns the numeric id into a readable package:id/name string for the message.
    // It runs only on the failure path, after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
