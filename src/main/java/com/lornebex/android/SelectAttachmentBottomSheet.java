/*
 * Shows a bottom sheet offering to take a photo or pick a file, and reports the choice to a
 * SelectAttachmentListener. The listener must be set before the dialog is created; onCreateDialog
 * attaches the option click handlers only if one is present. A click hides the sheet through its
 * BottomSheetBehavior and then passes CAMERA or FILE to the listener.
 */
package com.lornebex.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SelectAttachmentBottomSheet extends BottomSheetDialogFragment {
    public static final String TAG = SelectAttachmentBottomSheet.class.getSimpleName();

    private SelectAttachmentListener mListener;

    private BottomSheetBehavior mBehavior;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.bottom_sheet_select_attachment, null);

        LinearLayout mTakePhotoBottomSheetOption =
                contentView.findViewById(R.id.bottomSheetSelectAttachment_takePhotoOption);
        LinearLayout mSelectFileBottomSheetOption =
                contentView.findViewById(R.id.bottomSheetSelectAttachment_selectFileOption);

        dialog.setContentView(contentView);

        // The behaviour is looked up on the content view's parent, which exists only after
        // setContentView. That is why this step follows it.
        mBehavior = BottomSheetBehavior.from((View) contentView.getParent());

        // Without a listener, both options stay inert.
        if (mListener != null) {
            mTakePhotoBottomSheetOption.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    mListener.onAttachmentTypeSelected(SelectAttachmentListener.AttachmentType.CAMERA);
                }
            });

            mSelectFileBottomSheetOption.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    mListener.onAttachmentTypeSelected(SelectAttachmentListener.AttachmentType.FILE);
                }
            });
        }

        return dialog;
    }

    public void setListener(SelectAttachmentListener listener) {
        mListener = listener;
    }
}
