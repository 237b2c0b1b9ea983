/*
 * Robolectric tests that drive the account switching, logout, MFA, push-authentication, settings
 * and drawer screens against the server object and helpers from ServerTestBase. Each test builds
 * activities and clicks views or dialog buttons. It then waits for queued background work with
 * ShadowRunningJobScheduler.awaitIdle, or for a named result with awaitResult, before checking
 * preferences, content-provider rows and server state. Started activities and services are read
 * from Robolectric shadows rather than actually launched, so the helpers here take them off the
 * queue and, for services, run them by hand.
 */
package com.lornebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Data.MfaManager;
import com.lornebex.android.host.BoardServerStandIn;
import com.lornebex.android.host.ShadowRunningJobScheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ServerTestBase {

    private BoardViewActivity openBoards() throws InterruptedException {
        // Building the board screen queues its loading jobs. The wait lets them finish, up to 30
        // seconds, so later checks see the loaded state or any redirect to login.
        BoardViewActivity activity = Robolectric.buildActivity(BoardViewActivity.class).setup().get();
        ShadowRunningJobScheduler.awaitIdle(30_000);
        return activity;
    }

    private static void drawer(BoardViewActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Calls the activity's drawer listener directly with the menu item instead of clicking
        // inside the drawer.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // see consecutive starts. If nothing was started, the null makes the dereference below
        // fail the test.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private void registerToken(String token) throws InterruptedException {
        // Registers the token for the account that is current at call time, then blocks until the
        // register_device_token result arrives. Later deviceTokenOwner checks therefore start from
        // a registered token.
        LornebexService.registerNewDeviceToken(context, 123, token, null);
        awaitResult("register_device_token");
    }

    @Test
    public void anAddedAccountCanBeSwitchedTo() throws Exception {
        server.account("bob@acme.example").remove("mfasecret");
        signInAsAnn();
        BoardViewActivity boards = openBoards();
        drawer(boards, R.id.action_add_account);
        Intent addAccount = started(boards, LoginActivity.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, addAccount).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("bob@acme.example");
        ((EditText) login.findViewById(R.id.login_password)).setText("bob-secret");
        login.findViewById(R.id.login_loginButton).performClick();
        ShadowRunningJobScheduler.awaitIdle(30_000);
        // Answers the list dialog that appears after login by choosing its first entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowRunningJobScheduler.awaitIdle(30_000);
        // The board screen must be started with intent flags set, not as a plain start.
        assertTrue(started(login, BoardViewActivity.class).getFlags() != 0);
        // Both accounts are now stored. Each id is written here as a Java literal, so the stored
        // string holds a single backslash.
        assertEquals(new HashSet<>(Arrays.asList("acme\\1", "acme\\2")), LornebexPreferences.getUserAccounts(context));

        // bob's board screen lists ann's account; choosing it switches back
        registerToken("token-bob");
        BoardViewActivity bobsBoards = Robolectric.buildActivity(BoardViewActivity.class).setup().get();
        NavigationView navigation = bobsBoards.findViewById(R.id.nav_view);
        // The header dropdown switches the drawer menu to the account list, where the other
        // account appears as an item.
        navigation.getHeaderView(0).findViewById(R.id.nav_header_accounts_dropdown_button).performClick();
        MenuItem annItem = null;
        // Finds the item by the title it shows. If nothing matches, annItem stays null and the
        // assertion below fails.
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if ("ann@acme.example (Acme Ltd)".equals(String.valueOf(navigation.getMenu().getItem(i).getTitle()))) {
                annItem = navigation.getMenu().getItem(i);
            }
        }
        assertTrue(annItem.isVisible());
        // performIdentifierAction runs the item's action as a tap would, which switches the
        // current account.
        navigation.getMenu().performIdentifierAction(annItem.getItemId(), 0);
        ShadowRunningJobScheduler.awaitIdle(30_000);
        assertEquals("acme\\1", LornebexPreferences.getLastUserAccount(context));
        assertEquals("ann-api-key", LornebexPreferences.getApiKey(context));
        // The switch unregisters the token that was registered while the second account was
        // current.
        assertNull(server.deviceTokenOwner("token-bob"));
        // After the switch, the screen starts a new BoardViewActivity.
        started(bobsBoards, BoardViewActivity.class);
    }

    @Test
    public void logoutClearsTheAccountsAndShowsTheLoginScreen() throws Exception {
        signInAsAnn();
        registerToken("token-ann");
        BoardViewActivity boards = openBoards();
        // Boards must exist locally first, so that the empty check after logout shows they were
        // deleted.
        assertFalse(column(LornebexContentProvider.CONTENT_BOARDS_URI, LornebexContentProvider.KEY_BOARD_NAME, null, null).isEmpty());

        drawer(boards, R.id.action_logout);
        ShadowRunningJobScheduler.awaitIdle(30_000);
        started(boards, LoginActivity.class);
        assertTrue(boards.isFinishing());
        assertTrue(LornebexPreferences.getUserAccounts(context).isEmpty());
        assertTrue(column(LornebexContentProvider.CONTENT_BOARDS_URI, LornebexContentProvider.KEY_BOARD_NAME, null, null).isEmpty());
        assertNull(server.deviceTokenOwner("token-ann"));
    }

    @Test
    public void aRefusedApiKeyOnTheBoardListLogsOut() throws Exception {
        signInAsAnn();
        // Changing the key on the server makes the stored key stale, so the first board request is
        // refused.
        server.account("ann@acme.example").put("apikey", "renewed-key");
        BoardViewActivity boards = openBoards();
        // No drawer action is needed: the refused key alone sends the board screen to login and
        // clears the stored accounts.
        started(boards, LoginActivity.class);
        assertTrue(boards.isFinishing());
        assertTrue(LornebexPreferences.getUserAccounts(context).isEmpty());
    }

    @Test
    public void anInvalidOtpLeadsToMfaSetupAndTheKeySignsEveryRequest() throws Exception {
        signIn("acme", "2", "bob@acme.example", "bob", "bob-api-key");
        BoardViewActivity boards = openBoards();
        // The app holds no key for this account, so the board screen shows the MFA-not-set-up
        // prompt.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(boards.getString(R.string.error_mfa_not_setup),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click, which here starts MFA
        // setup for a result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent setup = shadowOf(boards).getNextStartedActivityForResult().intent;
        assertEquals(MfaSetupActivity.class.getName(), setup.getComponent().getClassName());

        MfaSetupActivity mfa = Robolectric.buildActivity(MfaSetupActivity.class, setup).setup().get();
        // the key as an authenticator app shows it: Base32 of the account's secret
        ((EditText) mfa.findViewById(R.id.etManualKeyEntry)).setText(base32("MFRGGZDFMZTWQ2LK"));
        mfa.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_save));
        // The expected code is computed by the server's helper from the same secret and the
        // current time. A match shows that the saved key decodes to that secret.
        String code = BoardServerStandIn.totp("MFRGGZDFMZTWQ2LK", System.currentTimeMillis());
        assertEquals(code, MfaManager.getInstance(context).getOtp());

        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class).setup().get();
        // The OTP screen shows the same code for the current account.
        assertEquals(code, ((TextView) otp.findViewById(R.id.tv_otp)).getText().toString());

        // With the key saved, this board request must now succeed; a status of true means the
        // server accepted it.
        LornebexService.getProjectsAndBoards(context, 103);
        assertTrue(awaitResult("get_projects_and_boards").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
    }

    @Test
    public void withoutAKeyTheOtpScreenShowsTheNoKeyDialogAlsoAfterAnAccountIsAdded() throws Exception {
        signIn("acme", "2", "bob@acme.example", "bob", "bob-api-key");
        // Stores a key while the second account is current; the account added next must not
        // inherit it.
        MfaManager.getInstance(context).saveKey("MFRGGZDFMZTWQ2LK");
        BoardViewActivity boards = openBoards();
        drawer(boards, R.id.action_add_account);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(boards, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@acme.example");
        ((EditText) login.findViewById(R.id.login_password)).setText("ann-secret");
        login.findViewById(R.id.login_loginButton).performClick();
        ShadowRunningJobScheduler.awaitIdle(30_000);
        // Adding the first account makes it the current one.
        assertEquals("acme\\1", LornebexPreferences.getLastUserAccount(context));

        String bobsCode = BoardServerStandIn.totp("MFRGGZDFMZTWQ2LK", System.currentTimeMillis());
        // The OTP now differs from the code for the second account's secret, which shows that keys
        // are kept per account.
        assertNotEquals(bobsCode, MfaManager.getInstance(context).getOtp());
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class).setup().get();
        // With no key for the current account, the OTP text is empty and the no-key dialog is
        // shown.
        assertEquals("", ((TextView) otp.findViewById(R.id.tv_otp)).getText().toString());
        assertEquals(otp.getString(R.string.no_key_dialog_message),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aScannedOtpauthUriSetsUpTheKey() {
        MfaSetupActivity mfa = Robolectric.buildActivity(MfaSetupActivity.class).setup().get();
        // Starts the scanner for a result. Its intent is fed back below as though the scan had
        // returned.
        mfa.scanQRcode(null);
        Intent scan = shadowOf(mfa).getNextStartedActivityForResult().intent;
        // An otpauth URI whose secret parameter holds the Base32 key is accepted and stored.
        shadowOf(mfa).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "otpauth://totp/Lornebex:bob?secret=" + base32("MFRGGZDFMZTWQ2LK")));
        assertTrue(LornebexPreferences.hasMfaKey(context));

        // Any other scanned text, such as a web URL, is refused with the invalid-QR dialog.
        shadowOf(mfa).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.com"));
        assertEquals(mfa.getString(R.string.invalid_qr_dialog_message),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pushAuthenticationApproveAndDenyThenLock() throws Exception {
        signInAsAnn();
        registerToken("token-ann");
        LornebexService.enrollDeviceForPushAuthentication(context, 146, "token-ann");
        awaitResult("set_push_authentication_status");

        // Each new login attempt supplies the LoginAttemptId and SecretId that the approval screen
        // is opened with.
        JSONObject approve = server.newLoginAttempt("ann@acme.example");
        askAndAnswer(approve, DialogInterface.BUTTON_POSITIVE);
        assertEquals("approved", server.loginAttemptStatus(approve.getInt("LoginAttemptId")));

        JSONObject lock = server.newLoginAttempt("ann@acme.example");
        int lockId = lock.getInt("LoginAttemptId");
        PushAuthenticationActivity activity = askAndAnswer(lock, DialogInterface.BUTTON_NEGATIVE);
        // Deny asks for the lock confirmation
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming the lock starts the service that sends lock_user_account; here it is run by
        // hand and awaited.
        runStartedService(activity, "lock_user_account");
        assertEquals("locked", server.loginAttemptStatus(lockId));
        // Locking marks both the attempt and the whole account on the server.
        assertTrue(server.account("ann@acme.example").getBoolean("locked"));
    }

    /**
     * Opens the approval screen with the attempt's ids and answers its dialog with the given
     * button. For an approval, it also runs the service that sends verify_login_authentication. A
     * denial returns with the lock dialog still open, for the caller to answer.
     */
    private PushAuthenticationActivity askAndAnswer(JSONObject attempt, int button) throws Exception {
        Intent intent = new Intent(context, PushAuthenticationActivity.class)
                .setAction(PushAuthenticationActivity.ACTION_LOGIN_APPROVAL)
                .putExtra("EXTRA_LOGIN_ATTEMPT_ID", attempt.getInt("LoginAttemptId"))
                .putExtra("EXTRA_SECRET_ID", attempt.getString("SecretId"));
        PushAuthenticationActivity activity = Robolectric.buildActivity(PushAuthenticationActivity.class, intent).setup().get();
        // The screen shows its dialog on creation, so the latest dialog is the approve-or-deny
        // prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (button == DialogInterface.BUTTON_POSITIVE) {
            runStartedService(activity, "verify_login_authentication");
        }
        return activity;
    }

    /** Runs the service the activity started, as Android would. */
    private void runStartedService(Activity activity, String function) throws Exception {
        Intent service = shadowOf(activity).getNextStartedService();
        // Only the next queued service start is taken. Calling create and then startCommand with
        // flags 0 and start id 1 mimics a single start.
        Robolectric.buildService(com.lornebex.android.Data.PushAuthenticationService.class, service).create().startCommand(0, 1);
        // the service hands its work from its own thread to the main thread, which then queues the request
        for (int i = 0; i < 50; i++) {
            // Makes up to 50 passes, each a 100 ms sleep plus an idle wait, and returns as soon as
            // a result named after the function is seen. After the last pass it returns quietly,
            // leaving the caller's assertions to catch a missing request.
            Thread.sleep(100);
            ShadowRunningJobScheduler.awaitIdle(30_000);
            for (Intent result : results) {
                if (function.equals(result.getStringExtra(LornebexService.EXTRA_FUNCTION_NAME))) {
                    return;
                }
            }
        }
    }

    @Test
    public void settingsAreWrittenAndFollowed() throws Exception {
        signInAsAnn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A framework PreferenceFragment lists its preferences in its ListView, so the item is
        // found and clicked there.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        String key = settings.getString(R.string.preference_key_automatic_login);
        // Clicks the automatic-login preference once. The assert that follows expects this to turn
        // the setting off, so the setting starts enabled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertFalse(LornebexPreferences.getAutoLoginIsEnabled(context));

        // without automatic login the form stays, although a session is stored
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theDrawerStartsWhatItNames() throws Exception {
        signInAsAnn();
        BoardViewActivity boards = openBoards();
        drawer(boards, R.id.action_about);
        Intent about = started(boards, AboutActivity.class);
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about text is the first child of the content view, and it must contain the app's
        // version name.
        TextView aboutText = (TextView) ((android.view.ViewGroup) aboutScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(aboutText.getText().toString().contains(BuildConfig.VERSION_NAME));

        drawer(boards, R.id.action_settings);
        // Settings is started for a result, so it is read from the for-result queue.
        assertEquals(SettingsActivity.class.getName(), shadowOf(boards).getNextStartedActivityForResult().intent.getComponent().getClassName());
        drawer(boards, R.id.action_otp);
        started(boards, OtpActivity.class);

        drawer(boards, R.id.action_feedback);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent feedback = shadowOf(boards).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:" + boards.getString(R.string.support_email_address), feedback.getDataString());

        drawer(boards, R.id.action_privacy_policy);
        Intent privacy = shadowOf(boards).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(boards.getString(R.string.privacy_policy_url), privacy.getDataString());
    }

    /**
     * Encodes the text's bytes, in the platform default charset, as Base32 with the standard
     * alphabet and no '=' padding. Bits collect in buffer, and each full group of five becomes one
     * letter; a leftover group is filled out with zero bits. For example, the single byte 0xFF
     * gives 11111, which is '7', and its last three bits 111 become 11100, index 28, which is '4',
     * so the result is "74". buffer is never masked, but its old high bits shift away harmlessly
     * because at most 12 pending bits are ever read.
     */
    private static String base32(String text) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : text.getBytes()) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        }
        return out.toString();
    }
}
