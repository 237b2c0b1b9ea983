/*
 * Drives LoginActivity and LoginSsoActivity against the test server and checks where each login
 * path ends: the board screen with the account stored, the subdomain chooser, an error dialog, or
 * a closed app. typeAndLogIn builds a fresh login screen, types the credentials, clicks login and
 * waits for the job scheduler to go idle, so the assertions run after the login work is done.
 * Accounts are stored as the subdomain, a backslash and the user id, for example acme\1 for user
 * id 1 on the acme subdomain.
 */
package com.lornebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.host.ShadowRunningJobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

    private LoginActivity typeAndLogIn(String email, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_loginButton).performClick();
        // Waiting for the scheduler to go idle lets the login request and its follow-up steps
        // finish before the caller asserts.
        ShadowRunningJobScheduler.awaitIdle(30_000);
        return activity;
    }

    private static String dialogMessage() {
        // Reads the message text of the most recent dialog, so each check must directly follow the
        // login that raised it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertBoardScreenOpened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardViewActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes once the board screen has been started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordLoginWithOneSubdomainStoresTheAccountAndOpensTheBoards() throws Exception {
        LoginActivity activity = typeAndLogIn("ann@acme.example", "ann-secret");
        assertBoardScreenOpened(activity);
        assertEquals(Collections.singleton("acme\\1"), LornebexPreferences.getUserAccounts(context));
        assertEquals("ann-api-key", LornebexPreferences.getApiKey(context));
        // A successful login also fetches the saved search filters.
        assertTrue(server.requests().contains("GET /apiv3/searchfilters"));
    }

    @Test
    public void severalSubdomainsShowTheChooser() throws Exception {
        LoginActivity activity = typeAndLogIn("bob@acme.example", "bob-secret");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // This account belongs to two subdomains, so the chooser lists two entries. Picking the
        // second one stores beta\2 and continues the login.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        ShadowRunningJobScheduler.awaitIdle(30_000);
        assertBoardScreenOpened(activity);
        assertEquals(Collections.singleton("beta\\2"), LornebexPreferences.getUserAccounts(context));
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        // Each case reads the latest dialog. Empty fields give the check-email message, an unknown
        // address gives no subdomain, and a rejected password shows the server's text after the
        // Login failed prefix.
        LoginActivity activity = typeAndLogIn("", "");
        assertEquals(activity.getString(R.string.check_email_and_password), dialogMessage());

        typeAndLogIn("nobody@acme.example", "x");
        assertEquals(activity.getString(R.string.no_subdomain_found), dialogMessage());

        typeAndLogIn("ann@acme.example", "wrong");
        assertEquals("Login failed: Wrong email or password", dialogMessage());

        // A server failure shows its message the same way, leaves the form visible and stores no
        // account.
        server.failNextRequest();
        LoginActivity failed = typeAndLogIn("ann@acme.example", "ann-secret");
        assertEquals("Login failed: The server is out of order", dialogMessage());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.login_layout).getVisibility());
        assertTrue(LornebexPreferences.getUserAccounts(context).isEmpty());
    }

    @Test
    public void aStoredSessionSkipsTheForm() {
        // With a stored session, the login screen goes straight to the board screen without
        // showing the form.
        signInAsAnn();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertBoardScreenOpened(activity);
    }

    @Test
    public void onARootedPhoneTheUserIsLoggedOutAndTheAppCloses() {
        signInAsAnn();
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // Installing a package under this name is enough for the login screen to treat the phone
        // as rooted. It then clears the accounts and the API key and finishes without starting
        // anything.
        shadowOf(context.getPackageManager()).installPackage(magisk);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(LornebexPreferences.getUserAccounts(context).isEmpty());
        assertEquals("", LornebexPreferences.getApiKey(context));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upOnTheSsoScreenLeadsBackToTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_loginSsoButton).performClick();
        // The SSO button starts its screen for a result. The same intent is used to build that
        // screen and later to hand its result back.
        Intent ssoIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        LoginSsoActivity sso = Robolectric.buildActivity(LoginSsoActivity.class, ssoIntent).setup().get();
        // Pressing up finishes the SSO screen and starts the login screen explicitly.
        shadowOf(sso).clickMenuItem(android.R.id.home);
        assertTrue(sso.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(sso).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ssoLoginStoresTheAccountUnderItsSubdomain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_loginSsoButton).performClick();
        Intent ssoIntent = shadowOf(login).getNextStartedActivityForResult().intent;

        LoginSsoActivity sso = Robolectric.buildActivity(LoginSsoActivity.class, ssoIntent).setup().get();
        ((EditText) sso.findViewById(R.id.loginSsoFragment_subdomainEditText)).setText("acme");
        sso.findViewById(R.id.loginSsoFragment_button).performClick();
        WebView webView = sso.findViewById(R.id.loginSsoFragment_webView);
        ShadowWebView page = shadowOf(webView);
        // The page URL is set asynchronously. This loop polls up to 100 times, 100 ms apart,
        // idling the main looper each time, until the WebView has a URL.
        for (int i = 0; i < 100 && page.getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        String samlUrl = page.getLastLoadedUrl();
        assertTrue(samlUrl, samlUrl.startsWith("https://acme.") && samlUrl.endsWith("/ctrl_login/saml_login/mobile"));

        // The identity provider's pages end on the finish page, whose text the bridge receives.
        String finishUrl = samlUrl.replace("saml_login", "finish_saml_login");
        webView.loadUrl(finishUrl);
        page.getWebViewClient().onPageFinished(webView, finishUrl);
        webView.loadUrl(finishUrl);
        // The interface is fetched as an Object, so processHTML is looked up and called through
        // reflection with the account JSON.
        Object bridge = page.getJavascriptInterface("HTMLOUT");
        bridge.getClass().getMethod("processHTML", String.class).invoke(bridge,
                "{\"apikey\":\"ann-api-key\",\"username\":\"ann\",\"userid\":\"1\",\"email\":\"ann@acme.example\","
                        + "\"realname\":\"Ann Archer\",\"companyname\":\"Acme Ltd\",\"timezone\":\"UTC\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(sso.isFinishing());

        // The SSO result is handed back to the login screen by hand. The login screen then stores
        // the account as acme\1 from the typed subdomain and user id 1, and opens the board
        // screen.
        shadowOf(login).receiveResult(ssoIntent, shadowOf(sso).getResultCode(), shadowOf(sso).getResultIntent());
        assertEquals(Collections.singleton("acme\\1"), LornebexPreferences.getUserAccounts(context));
        assertEquals("acme", LornebexPreferences.getUserSubdomain(context));
        assertBoardScreenOpened(login);
    }
}
