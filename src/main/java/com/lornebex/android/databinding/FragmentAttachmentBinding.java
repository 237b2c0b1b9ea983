/*
 * Wraps the fragment_attachment layout, whose root is a FrameLayout, and exposes its image,
 * progress bar and text child views as typed fields. The inflate overloads build the tree and pass
 * it to bind. bind looks up the three children in order and throws a NullPointerException naming
 * the first id it cannot find.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentAttachmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView attachmentFragmentImageView;

  @NonNull
  public final ProgressBar attachmentFragmentProgressBar;

  @NonNull
  public final TextView attachmentFragmentTextView;

  private FragmentAttachmentBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView attachmentFragmentImageView,
      @NonNull ProgressBar attachmentFragmentProgressBar,
      @NonNull TextView attachmentFragmentTextView) {
    this.rootView = rootView;
    this.attachmentFragmentImageView = attachmentFragmentImageView;
    this.attachmentFragmentProgressBar = attachmentFragmentProgressBar;
    this.attachmentFragmentTextView = attachmentFragmentTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only so it can build layout params. Adding to the parent
    // happens on the next lines and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAttachmentBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search so that, after a break, the code below reports the view
    // that was missing. For example, if the image exists but the progress bar does not, id is
    // R.id.attachmentFragmentProgressBar at the throw, and the message names it in package:id/name
    // form.
    missingId: {
      id = R.id.attachmentFragmentImageView;
      ImageView attachmentFragmentImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (attachmentFragmentImageView == null) {
        break missingId;
      }

      id = R.id.attachmentFragmentProgressBar;
      ProgressBar attachmentFragmentProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (attachmentFragmentProgressBar == null) {
        break missingId;
      }

      id = R.id.attachmentFragmentTextView;
      TextView attachmentFragmentTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (attachmentFragmentTextView == null) {
        break missingId;
      }

      // The casts assume the root is a FrameLayout and each child has its declared class.
      // Otherwise a ClassCastException is thrown instead of the missing-view error.
      return new FragmentAttachmentBinding((FrameLayout) rootView, attachmentFragmentImageView,
          attachmentFragmentProgressBar, attachmentFragmentTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
