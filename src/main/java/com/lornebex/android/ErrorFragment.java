/*
 * Shows an error screen with a caption, a refresh button and a contact-support button. newInstance
 * stores the caption and the error message as arguments, and onCreateView chooses which text to
 * show. The buttons call the hosting activity's refresh and send a support email built from the
 * same error message. The host activity must implement ErrorFragmentRefreshListener.
 */
package com.lornebex.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lornebex.android.Utilities.General;

public class ErrorFragment extends Fragment{

    TextView mTextView;
    Button mRefreshButton;
    Button mContactSupportButton;
    ErrorFragmentRefreshListener mCallback;

    /**
     * Both strings go into the argument bundle so they survive fragment re-creation; either may be
     * null or empty.
     */
    public static ErrorFragment newInstance(String caption, String errorMessage) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString("extra_loader_fragment_caption_key", caption);
        args.putString("extra_error_message_key", errorMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity does not implement
        // ErrorFragmentRefreshListener.
        mCallback = (ErrorFragmentRefreshListener) getActivity();

        View view = inflater.inflate(R.layout.fragment_error, null);
        mTextView = view.findViewById(R.id.error_fragment_caption);
        // getArguments is non-null only when the fragment was created through newInstance.
        Bundle extras = getArguments();
        String caption = extras.getString("extra_loader_fragment_caption_key");
        final String errorMessage = extras.getString("extra_error_message_key");
        // The error message takes priority over the caption, and the unknown-error string is used
        // only when both are empty. For example, caption "Load failed" with message "Timeout"
        // shows "Timeout", then three line breaks and the contact-support text.
        if (!TextUtils.isEmpty(errorMessage)) {
            caption = errorMessage;
        } else if (TextUtils.isEmpty(caption)) {
            caption = getString(R.string.exception_error_unknown_error);
        }
        String captionWithLineBreaks = caption + "\n\n\n" + getString(R.string.contact_support);
        mTextView.setText(captionWithLineBreaks);

        mRefreshButton = view.findViewById(R.id.error_fragment_refresh);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.refresh();
            }
        });

        mContactSupportButton = view.findViewById(R.id.error_fragment_contact_support);
        mContactSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String subject = getActivity().getString(R.string.support_email_subject_general);
                String baseBody;
                // When an error message exists, it is inserted into the body through the format
                // string; otherwise the general body is used.
                if (TextUtils.isEmpty(errorMessage)) {
                    baseBody = getActivity().getString(R.string.support_email_body_general);
                } else {
                    baseBody = String.format(
                            getActivity().getString(R.string.support_email_body_general_with_error),
                            errorMessage);
                }
                General.sendMailToSupport(getActivity(), subject, baseBody);
            }
        });

        return view;
    }
}
