/*
 * Wraps the bottom_sheet_select_attachment layout in a holder for a LinearLayout root with two
 * LinearLayout option rows, one for picking a file and one for taking a photo. inflate builds the
 * tree and bind finds both rows in order. The first missing id breaks out of the labeled block to
 * a NullPointerException naming it. Callers get the rows as public fields, ready for click
 * listeners.
 */
package com.lornebex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lornebex.android.R;

public final class BottomSheetSelectAttachmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both option fields and the root share the LinearLayout type, so only the ids keep them apart;
   * bind does not check which row is which.
   */
  @NonNull
  public final LinearLayout bottomSheetSelectAttachmentSelectFileOption;

  @NonNull
  public final LinearLayout bottomSheetSelectAttachmentTakePhotoOption;

  private BottomSheetSelectAttachmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomSheetSelectAttachmentSelectFileOption,
      @NonNull LinearLayout bottomSheetSelectAttachmentTakePhotoOption) {
    this.rootView = rootView;
    this.bottomSheetSelectAttachmentSelectFileOption = bottomSheetSelectAttachmentSelectFileOption;
    this.bottomSheetSelectAttachmentTakePhotoOption = bottomSheetSelectAttachmentTakePhotoOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSelectAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSelectAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // With attachToRoot false the parent only provides layout params; the addView below attaches
    // it when asked.
    View root = inflater.inflate(R.layout.bottom_sheet_select_attachment, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSelectAttachmentBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up, so the error can name the missing one.
    int id;
    // Each lookup sets id first, so a break always reports the view that just failed rather than
    // one checked earlier.
    missingId: {
      id = R.id.bottomSheetSelectAttachment_selectFileOption;
      LinearLayout bottomSheetSelectAttachmentSelectFileOption = ViewBindings.findChildViewById(rootView, R.id.bottomSheetSelectAttachment_selectFileOption);
      if (bottomSheetSelectAttachmentSelectFileOption == null) {
        break missingId;
      }

      // Reached only if the select-file row was found; if it was missing, this id is never
      // checked.
      id = R.id.bottomSheetSelectAttachment_takePhotoOption;
      LinearLayout bottomSheetSelectAttachmentTakePhotoOption = ViewBindings.findChildViewById(rootView, R.id.bottomSheetSelectAttachment_takePhotoOption);
      if (bottomSheetSelectAttachmentTakePhotoOption == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new BottomSheetSelectAttachmentBinding((LinearLayout) rootView,
          bottomSheetSelectAttachmentSelectFileOption, bottomSheetSelectAttachmentTakePhotoOption);
    }
    // Turns the numeric id into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
