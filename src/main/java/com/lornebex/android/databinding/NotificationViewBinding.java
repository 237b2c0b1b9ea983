/*
 * Binds a LinearLayout from notification_view with two TextViews, nvDate and nvText. inflate
 * produces the tree, and bind requires both children, looking up the date first. Any missing child
 * ends binding with a NullPointerException carrying its resource name.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class NotificationViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nvDate;

  @NonNull
  public final TextView nvText;

  private NotificationViewBinding(@NonNull LinearLayout rootView, @NonNull TextView nvDate,
      @NonNull TextView nvText) {
    this.rootView = rootView;
    this.nvDate = nvDate;
    this.nvText = nvText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the notification view, not the parent, comes back and can be passed to
    // bind. Attaching is done by hand below when requested.
    View root = inflater.inflate(R.layout.notification_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationViewBinding bind(@NonNull View rootView) {
    int id;
    // nvDate is searched before nvText. A view lacking both therefore reports R.id.nv_date, and
    // nvText is not searched.
    missingId: {
      id = R.id.nv_date;
      TextView nvDate = ViewBindings.findChildViewById(rootView, id);
      if (nvDate == null) {
        break missingId;
      }

      id = R.id.nv_text;
      TextView nvText = ViewBindings.findChildViewById(rootView, id);
      if (nvText == null) {
        break missingId;
      }

      // Reached only when both lookups returned non-null. The cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new NotificationViewBinding((LinearLayout) rootView, nvDate, nvText);
    }
    // Turns the failed id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
