/*
 * Groups the push-authentication dialogs as nested DialogFragments; the outer class holds no
 * state. Both dialogs share ListenerDialog, which takes the listener from the attached context and
 * reports every dismissal. Each button passes the dialog itself back, so the host can tell the
 * dialogs apart.
 */
package com.lornebex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * The dialogs of push authentication: approve a login attempt, and confirm locking the account.
 * The host activity hears of each choice through PushAuthenticationDialogListener.
 */
public class PushAuthDialogFragment {

    public interface PushAuthenticationDialogListener {
        void onApproveClick(DialogFragment dialog);

        void onDenyClick(DialogFragment dialog);

        void onLockClick(DialogFragment dialog);

        void onCancelClick(DialogFragment dialog);

        void onDismiss();
    }

    private abstract static class ListenerDialog extends DialogFragment {
        PushAuthenticationDialogListener listener;

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            // The host activity must implement PushAuthenticationDialogListener; any other context
            // makes this cast throw ClassCastException.
            listener = (PushAuthenticationDialogListener) context;
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            // A button click also dismisses the dialog, so the listener hears the click first and
            // then onDismiss.
            listener.onDismiss();
        }
    }

    public static class LoginApproval extends ListenerDialog {
        private static final String ARG_LOGIN_ATTEMPT_ID = "EXTRA_LOGIN_ATTEMPT_ID";

        /**
         * The empty constructor lets the framework recreate the fragment; the id then comes back
         * from the saved arguments.
         */
        public LoginApproval() {
        }

        public LoginApproval(int loginAttemptId) {
            Bundle args = new Bundle();
            // Keeping the id in the arguments rather than in a field lets it survive recreation.
            args.putInt(ARG_LOGIN_ATTEMPT_ID, loginAttemptId);
            setArguments(args);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int loginAttemptId = requireArguments().getInt(ARG_LOGIN_ATTEMPT_ID);
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.txt_do_you_approve_login), loginAttemptId % 1000))
                    .setPositiveButton(R.string.txt_approve, (dialog, which) -> listener.onApproveClick(this))
                    .setNegativeButton(R.string.txt_deny, (dialog, which) -> listener.onDenyClick(this))
                    .create();
        }
    }

    public static class LockConfirmation extends ListenerDialog {
        public LockConfirmation() {
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.txt_lock_account_question)
                    .setPositiveButton(R.string.txt_lock, (dialog, which) -> listener.onLockClick(this))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancelClick(this))
                    .create();
        }
    }
}
