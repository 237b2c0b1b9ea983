/*
 * Wraps the fragment_block_task layout, which has a RelativeLayout root, giving typed access to
 * its two buttons and its editable reason field. inflate builds the tree and delegates to bind.
 * bind requires all three children and fails with a NullPointerException naming the first one
 * missing.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class FragmentBlockTaskBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button blockTaskBlockButton;

  @NonNull
  public final Button blockTaskEditReasonButton;

  @NonNull
  public final EditText blockTaskReasonTextView;

  /**
   * Both Button parameters have the same type, so their order must match the field order.
   * Otherwise the block and edit-reason buttons would be exchanged without a compile error.
   */
  private FragmentBlockTaskBinding(@NonNull RelativeLayout rootView,
      @NonNull Button blockTaskBlockButton, @NonNull Button blockTaskEditReasonButton,
      @NonNull EditText blockTaskReasonTextView) {
    this.rootView = rootView;
    this.blockTaskBlockButton = blockTaskBlockButton;
    this.blockTaskEditReasonButton = blockTaskEditReasonButton;
    this.blockTaskReasonTextView = blockTaskReasonTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBlockTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBlockTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to give the new root layout params. attachToParent decides
    // separately whether the root is added, and it requires a non-null parent when true.
    View root = inflater.inflate(R.layout.fragment_block_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBlockTaskBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order block button, edit-reason button, reason field. When more than one
    // is missing, only the first in this order is reported, since id still holds it at the break.
    missingId: {
      id = R.id.block_task_block_button;
      Button blockTaskBlockButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (blockTaskBlockButton == null) {
        break missingId;
      }

      id = R.id.block_task_edit_reason_button;
      Button blockTaskEditReasonButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (blockTaskEditReasonButton == null) {
        break missingId;
      }

      id = R.id.block_task_reason_text_view;
      EditText blockTaskReasonTextView = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (blockTaskReasonTextView == null) {
        break missingId;
      }

      return new FragmentBlockTaskBinding((RelativeLayout) rootView, blockTaskBlockButton,
          blockTaskEditReasonButton, blockTaskReasonTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
