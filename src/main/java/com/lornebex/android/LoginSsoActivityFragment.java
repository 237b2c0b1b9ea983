/*
 * Runs a SAML single sign-on inside a WebView and returns the account data to the hosting
 * activity. A button tap reads the subdomain, asks the server on a background thread which domain
 * serves it, then loads that domain's mobile SAML page on the UI thread. When the finish-login URL
 * finishes loading, injected JavaScript sends the page text to a Java bridge, which parses it as
 * JSON and finishes the activity with the account fields as a RESULT_OK intent. mSubdomain and
 * mProperDomain are shared by the thread, the WebView callbacks and the bridge, and together build
 * the expected finish URL.
 */
package com.lornebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Utilities.General;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSsoActivityFragment extends Fragment {

    /**
     * Default domain, and always the host of the domain-check request.
     */
    final String DOMAIN_BUSINESSMAP = "businessmap.io";
    /**
     * The only other domain the check can switch to.
     */
    final String DOMAIN_LORNEBEX = "lornebex.com";

    EditText mSubdomainEditText;
    Button mGoToSsoButton;
    ProgressBar mProgressBar;
    WebView mWebView;
    /**
     * Read from the field on each tap; used in both SAML URLs and saved as the last subdomain
     * after login.
     */
    String mSubdomain = "";
    /**
     * Stays businessmap.io unless the domain check returns exactly "lornebex.com".
     */
    String mProperDomain = DOMAIN_BUSINESSMAP;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login_sso, container, false);

        mSubdomainEditText = rootView.findViewById(R.id.loginSsoFragment_subdomainEditText);
        mGoToSsoButton = rootView.findViewById(R.id.loginSsoFragment_button);
        mProgressBar = rootView.findViewById(R.id.loginSsoFragment_progressBar);
        mWebView = rootView.findViewById(R.id.loginSsoFragment_webView);

        mGoToSsoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkProperDomainAndNavigate();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The finish URL depends on the current subdomain and domain, so it is rebuilt on
                // each page load.
                String expectedUrl = getFinishSamlLoginUrl();

                // On the finish page the WebView is hidden behind the spinner and its body text is
                // sent to the HTMLOUT bridge; any other page just hides the spinner.
                if (url.equals(expectedUrl)) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    view.setVisibility(View.INVISIBLE);

                    view.loadUrl("javascript:window.HTMLOUT.processHTML(document.body.innerText);");
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation, including redirects to the identity
                // provider, inside this WebView.
                return false;
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The name HTMLOUT must match the object the injected script calls on the finish page.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        // Prefills the last stored subdomain and puts the cursor at its end.
        mSubdomainEditText.setText(LornebexPreferences.getLastSubdomain(getActivity()));
        mSubdomainEditText.setSelection(mSubdomainEditText.getText().length());

        return rootView;
    }

    private void checkProperDomainAndNavigate() {
        View focus = getActivity().getCurrentFocus();

        if (focus != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        mSubdomain = mSubdomainEditText.getText().toString();
        // Empty text is rejected before any network call; other bad input is caught later by the
        // URL pattern check.
        if (mSubdomain.isEmpty()) {
            showErrorAlert(getString(R.string.error_subdomain_empty));
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // Each try starts from the default domain, not from the one an earlier subdomain gave
        mProperDomain = DOMAIN_BUSINESSMAP;

        // The domain question always goes to this subdomain under the default domain, whatever the
        // answer turns out to be.
        final String properDomainUrl = "https://" + mSubdomain + "." + DOMAIN_BUSINESSMAP + "/properDomain";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(properDomainUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Timeouts of 5000 ms keep a stalled check from holding up the login page
                    // indefinitely.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    // A non-200 response, unparsable JSON or a network failure leaves
                    // mProperDomain at the default, and the login page still loads.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder response = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }

                        reader.close();

                        // Only a proper_domain value exactly equal to the other domain switches
                        // mProperDomain; any other value keeps the default.
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        if (jsonResponse.has("proper_domain")) {
                            String properDomain = jsonResponse.getString("proper_domain");
                            if (DOMAIN_LORNEBEX.equals(properDomain)) {
                                mProperDomain = DOMAIN_LORNEBEX;
                            }
                        }

                    }
                } catch (Exception e) {
                    Log.e("LoginSsoActivityFragment", "Error checking proper domain", e);

                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);
                }

                // The WebView and the progress bar may only be touched on the UI thread. There is
                // no activity once the user has left the screen while the check ran.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the shared fields as they stand after the check.
                        loadSamlLoginUrl(mSubdomain, mProperDomain);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the mobile SAML login URL and checks it against the platform web-URL pattern; a
     * subdomain that makes the URL fail hides the spinner and shows an error.
     */
    private void loadSamlLoginUrl(String subdomain, String properDomain) {
        String subdomainValue = subdomain;

        String url = "https://" + subdomainValue + "." + properDomain + "/ctrl_login/saml_login/mobile";

        if (!Patterns.WEB_URL.matcher(url).matches()) { //invalid url
            mProgressBar.setVisibility(View.INVISIBLE);

            showErrorAlert(getString(R.string.error_subdomain_not_correct));
            return;
        }

        // Overview mode with a wide viewport fits the page to the screen width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.loadUrl(url);

        // Shown once loading starts; onPageFinished hides it again on the finish page.
        mWebView.setVisibility(View.VISIBLE);
    }

    private String getFinishSamlLoginUrl() {
        return "https://" + mSubdomain + "." + mProperDomain + "/ctrl_login/finish_saml_login/mobile";
    }

    private void showErrorAlert(String message) {
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(getString(R.string.general_error_title))
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Saves the subdomain before parsing, and LoginActivity's onActivityResult reads it back. All
     * seven keys are required: a missing one makes getString throw JSONException, so no result is
     * set and an error dialog shows, while the subdomain stays saved.
     */
    private void loginWithDataString(String dataString) {
        try {
            LornebexPreferences.setLastSubdomain(getActivity(), mSubdomain);

            JSONObject jsonObject = new JSONObject(dataString);

            Intent resultIntent = new Intent();
            Bundle extras = new Bundle();

            extras.putString("apikey", jsonObject.getString("apikey"));
            extras.putString("username", jsonObject.getString("username"));
            extras.putString("userid", jsonObject.getString("userid"));
            extras.putString("email", jsonObject.getString("email"));
            extras.putString("realname", jsonObject.getString("realname"));
            extras.putString("companyname", jsonObject.getString("companyname"));
            extras.putString("timezone", jsonObject.getString("timezone"));

            resultIntent.putExtras(extras);

            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            // Finishing hands the result intent to the activity that started the SSO screen.
            getActivity().finish();
        } catch (JSONException ex) {
            String errorMessage = getString(R.string.error_failed_to_parse_json_login_data);

            General.showErrorDialog(getActivity(), getString(R.string.unknown_login_error), errorMessage, true);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(errorMessage);
            crashlytics.recordException(ex);
        }
    }

    /**
     * Bridge object exposed to page scripts under the name HTMLOUT.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(final String html) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String currentUrl = mWebView.getUrl();

                    if (currentUrl != null && currentUrl.equals(getFinishSamlLoginUrl())) {
                        loginWithDataString(html);
                    }
                }
            });
        }
    }
}
