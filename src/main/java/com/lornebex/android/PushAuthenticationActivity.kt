/*
 * Shows a push-authentication dialog chosen by the launching intent's action and turns the user's
 * choice into a command for PushAuthenticationService. onCreate shows LoginApproval or
 * LockConfirmation, or finishes at once for any other action, and the dialog reports back through
 * the listener methods. Approve and lock each start the service with the login attempt id and
 * secret id copied from the launching intent, then finish. Deny keeps the activity open by raising
 * skipFinishOnDismiss and showing LockConfirmation, so the next onDismiss is swallowed instead of
 * closing the activity.
 */
package com.lornebex.android

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lornebex.android.Data.PushAuthenticationService
import com.lornebex.android.PushAuthDialogFragment.LockConfirmation
import com.lornebex.android.PushAuthDialogFragment.LoginApproval

class PushAuthenticationActivity : FragmentActivity(), PushAuthDialogFragment.PushAuthenticationDialogListener {
    /**
     * Set only by onDenyClick and cleared by onDismiss, so exactly one dismissal after a deny is
     * ignored and any later one finishes the activity.
     */
    private var skipFinishOnDismiss = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_authentication)

        if (intent.action.equals(ACTION_LOGIN_APPROVAL)) {
            val loginAttemptId: Int = intent.getIntExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, 0)
            LoginApproval(loginAttemptId).show(supportFragmentManager, "PushAuthenticationDialogFragment")

        } else if (intent.action.equals(ACTION_LOCK_ACCOUNT_CONFIRMATION)){
            LockConfirmation().show(supportFragmentManager, "PushAuthenticationDialogFragment")
            // The login attempt id is also used as the notification id, so if the extra is missing
            // the default 0 cancels notification 0.
            val loginAttemptId: Int = intent.getIntExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, 0)
            //Take the notification down
            val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(loginAttemptId)

        } else{
            // Any other action closes the activity immediately without showing a dialog.
            finish()
        }
    }

    override fun onApproveClick(dialog: DialogFragment) {
        val approve = Intent(this@PushAuthenticationActivity, PushAuthenticationService::class.java)
        approve.action = PushAuthenticationService.ACTION_APPROVE
        approve.putExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID,
                intent.getIntExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, 0))
        // The secret id is only passed on to the service and never read here; if the launching
        // intent lacks it, null is put.
        approve.putExtra(PushAuthenticationService.EXTRA_SECRET_ID, intent.getStringExtra(PushAuthenticationService.EXTRA_SECRET_ID))
        startService(approve)
        finish()
    }

    override fun onDenyClick(dialog: DialogFragment) {
        //do not finish here. Instead show LockConfirmation
        skipFinishOnDismiss = true
        LockConfirmation().show(supportFragmentManager, "PushAuthenticationDialogFragment")
    }

    override fun onLockClick(dialog: DialogFragment) {
        val lock = Intent(this@PushAuthenticationActivity, PushAuthenticationService::class.java)
        lock.action = PushAuthenticationService.ACTION_LOCK
        lock.putExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, intent.getIntExtra(PushAuthenticationService.EXTRA_LOGIN_ATTEMPT_ID, 0))
        lock.putExtra(PushAuthenticationService.EXTRA_SECRET_ID, intent.getStringExtra(PushAuthenticationService.EXTRA_SECRET_ID))
        startService(lock)
        finish()
    }

    override fun onCancelClick(dialog: DialogFragment) {
        finish()
    }

    override fun onDismiss() {
        if (skipFinishOnDismiss){
            skipFinishOnDismiss = false
        } else {
            finish()
        }
    }

    companion object {
        const val ACTION_LOGIN_APPROVAL = "loginApproval"
        const val ACTION_LOCK_ACCOUNT_CONFIRMATION = "lockAccountConfirmation"
    }
}
