/*
 * Holds the RelativeLayout root of the loader_fragment layout with its caption TextView and
 * ProgressBar. inflate creates the tree and defers to bind. bind looks up the caption and then the
 * progress bar, and returns a binding only when both exist. Otherwise it throws a
 * NullPointerException whose message carries the resource name of the missing ID.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class LoaderFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView loaderFragmentCaption;

  @NonNull
  public final ProgressBar loaderFragmentProgressBar;

  private LoaderFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView loaderFragmentCaption,
      @NonNull ProgressBar loaderFragmentProgressBar) {
    this.rootView = rootView;
    this.loaderFragmentCaption = loaderFragmentCaption;
    this.loaderFragmentProgressBar = loaderFragmentProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoaderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoaderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the loader view itself. Adding it to the parent
    // afterwards keeps that view as the root that bind receives.
    View root = inflater.inflate(R.layout.loader_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoaderFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The caption is searched first. So if both children are missing, the exception names
    // R.id.loader_fragment_caption, because the first break ends the block.
    missingId: {
      id = R.id.loader_fragment_caption;
      TextView loaderFragmentCaption = ViewBindings.findChildViewById(rootView, id);
      if (loaderFragmentCaption == null) {
        break missingId;
      }

      id = R.id.loader_fragment_progressBar;
      ProgressBar loaderFragmentProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loaderFragmentProgressBar == null) {
        break missingId;
      }

      // The root is cast only after both children are found, so a missing child is reported before
      // a wrong root type would surface as ClassCastException.
      return new LoaderFragmentBinding((RelativeLayout) rootView, loaderFragmentCaption,
          loaderFragmentProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
