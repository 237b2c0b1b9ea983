/*
 * Wraps the attachment_item layout in a holder for a FrameLayout root with a background view, an
 * image, a progress bar and a text label. inflate creates the tree and hands the root to bind.
 * bind finds the four children in order and stops at the first absent id with a
 * NullPointerException naming it. A binding is built only when every child is present, so callers
 * can use the public fields without null checks.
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

public final class AttachmentItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as plain View, so the layout may use any widget class for this id; only its presence is
   * checked.
   */
  @NonNull
  public final View attachmentItemBackgroundView;

  @NonNull
  public final ImageView attachmentItemImageView;

  @NonNull
  public final ProgressBar attachmentItemProgressBar;

  @NonNull
  public final TextView attachmentItemTextView;

  private AttachmentItemBinding(@NonNull FrameLayout rootView,
      @NonNull View attachmentItemBackgroundView, @NonNull ImageView attachmentItemImageView,
      @NonNull ProgressBar attachmentItemProgressBar, @NonNull TextView attachmentItemTextView) {
    this.rootView = rootView;
    this.attachmentItemBackgroundView = attachmentItemBackgroundView;
    this.attachmentItemImageView = attachmentItemImageView;
    this.attachmentItemProgressBar = attachmentItemProgressBar;
    this.attachmentItemTextView = attachmentItemTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, for cases where the caller attaches the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // attachToRoot false here means parent only shapes layout params; attaching, if asked, is done
    // by addView below.
    View root = inflater.inflate(R.layout.attachment_item, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentItemBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up, so the error can name the missing one.
    int id;
    // The lookup order sets which id is reported: with both the image and the text view missing,
    // the message names the image view, since it is checked first.
    missingId: {
      id = R.id.attachmentItemBackgroundView;
      View attachmentItemBackgroundView = ViewBindings.findChildViewById(rootView, R.id.attachmentItemBackgroundView);
      if (attachmentItemBackgroundView == null) {
        break missingId;
      }

      id = R.id.attachmentItemImageView;
      ImageView attachmentItemImageView = ViewBindings.findChildViewById(rootView, R.id.attachmentItemImageView);
      if (attachmentItemImageView == null) {
        break missingId;
      }

      id = R.id.attachmentItemProgressBar;
      ProgressBar attachmentItemProgressBar = ViewBindings.findChildViewById(rootView, R.id.attachmentItemProgressBar);
      if (attachmentItemProgressBar == null) {
        break missingId;
      }

      id = R.id.attachmentItemTextView;
      TextView attachmentItemTextView = ViewBindings.findChildViewById(rootView, R.id.attachmentItemTextView);
      if (attachmentItemTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws, even though all four children were
      // found.
      return new AttachmentItemBinding((FrameLayout) rootView, attachmentItemBackgroundView,
          attachmentItemImageView, attachmentItemProgressBar, attachmentItemTextView);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
