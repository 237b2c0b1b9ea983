/*
 * Exercises LornebexService's account calls against the test server: subdomain lookup and login,
 * login failures, the offline check, device-token registration and push authentication. Each call
 * is started with its request code. awaitResult then waits for the result Intent of the named
 * server function, and the test checks its extras, the server's recorded state or the stored
 * preferences.
 */
package com.lornebex.android.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lornebex.android.R;
import com.lornebex.android.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LornebexServiceAccountTest extends ServerTestBase {

    @Test
    public void subdomainLookupThenLogin() throws Exception {
        LornebexService.getAllSubdomainsForEmail(context, 126, "bob@acme.example");
        Intent lookup = awaitResult("get_all_subdomains_for_email");
        // The lookup returns every subdomain the email belongs to as a string-list extra.
        assertEquals(Arrays.asList("acme", "beta"), lookup.getStringArrayListExtra("subdomains"));

        LornebexPreferences.setLastSubdomain(context, "acme");
        LornebexService.login(context, 105, "ann@acme.example", "ann-secret");
        Intent login = awaitResult("login");
        assertTrue(login.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        assertEquals("ann-api-key", login.getStringExtra("apikey"));
        assertEquals("1", login.getStringExtra("userid"));
        assertEquals("ann", login.getStringExtra("username"));
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessage() throws Exception {
        LornebexPreferences.setLastSubdomain(context, "acme");
        LornebexService.login(context, 105, "ann@acme.example", "wrong");
        Intent login = awaitResult("login");
        assertFalse(login.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, true));
        // The server's message is passed through unchanged, and extractErrorMessage returns that
        // same text.
        assertEquals("Wrong email or password", login.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE));
        assertEquals("Wrong email or password", LornebexService.extractErrorMessage(context, login));
    }

    @Test
    public void emptyApiKeyFailsLogin() throws Exception {
        // account() gives the record the server checks against. Blanking its apikey makes a
        // correct password fail with the youneedgenerateapikey message id.
        server.account("ann@acme.example").put("apikey", "");
        LornebexPreferences.setLastSubdomain(context, "acme");
        LornebexService.login(context, 105, "ann@acme.example", "ann-secret");
        Intent login = awaitResult("login");
        assertFalse(login.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, true));
        assertEquals(R.string.youneedgenerateapikey, login.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0));
    }

    @Test
    public void offlineGivesNoInternetConnectionException() throws Exception {
        signInAsAnn();
        // Clearing the active network makes the call fail before any request is made. The failure
        // carries a NoInternetConnectionException in the extras.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LornebexService.getProjectsAndBoards(context, 103);
        Intent result = awaitResult("get_projects_and_boards");
        assertFalse(result.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, true));
        assertTrue(result.getSerializableExtra(LornebexService.EXTRA_EXCEPTION) instanceof LornebexService.NoInternetConnectionException);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void deviceTokenIsRegisteredAndUnregistered() throws Exception {
        signInAsAnn();
        LornebexService.registerNewDeviceToken(context, 123, "token-1", null);
        awaitResult("register_device_token");
        // Registering stores the token in two places: on the server, owned by user 1, and in
        // preferences. Unregistering clears both.
        assertEquals(Long.valueOf(1), server.deviceTokenOwner("token-1"));
        assertEquals("token-1", LornebexPreferences.getDeviceToken(context));

        LornebexService.unregisterDeviceToken(context, 124, "token-1");
        awaitResult("unregister_device_token");
        assertEquals(null, server.deviceTokenOwner("token-1"));
        assertEquals(null, LornebexPreferences.getDeviceToken(context));
    }

    @Test
    public void pushAuthenticationEnrolApproveAndLock() throws Exception {
        signInAsAnn();
        LornebexService.registerNewDeviceToken(context, 123, "token-1", null);
        awaitResult("register_device_token");
        // Enrolment uses the token registered just before.
        LornebexService.enrollDeviceForPushAuthentication(context, 146, "token-1");
        awaitResult("set_push_authentication_status");
        assertTrue(server.pushAuthenticationEnabled("token-1"));

        // Each login attempt made on the server has an id and a secret. Approving the first
        // attempt marks it approved; locking with the second locks the account.
        JSONObject first = server.newLoginAttempt("ann@acme.example");
        int firstId = first.getInt("LoginAttemptId");
        LornebexService.approveLoginAttempt(context, 147, "token-1", firstId, first.getString("SecretId"));
        assertTrue(awaitResult("verify_login_authentication").getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false));
        assertEquals("approved", server.loginAttemptStatus(firstId));

        JSONObject second = server.newLoginAttempt("ann@acme.example");
        LornebexService.lockUserAccount(context, 148, "token-1", second.getInt("LoginAttemptId"), second.getString("SecretId"));
        awaitResult("lock_user_account");
        assertTrue(server.account("ann@acme.example").getBoolean("locked"));
    }
}
