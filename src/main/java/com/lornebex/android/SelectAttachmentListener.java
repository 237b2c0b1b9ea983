/*
 * Callback for the attachment choice. The IntDef, kept only in source, lets lint limit arguments
 * to CAMERA or FILE.
 */
package com.lornebex.android;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SelectAttachmentListener {

    @IntDef({AttachmentType.CAMERA,
            AttachmentType.FILE})
    @Retention(RetentionPolicy.SOURCE)
    @interface AttachmentType {
        int CAMERA = 1;
        int FILE = 2;
    }

    void onAttachmentTypeSelected(@AttachmentType int attachmentType);
}
