/*
 * Signs a user in by email and password, or hands off to the SSO screen, and then opens the board
 * view. The login button checks the fields and asks LornebexService for the subdomains tied to the
 * email. The local broadcast receiver routes each asynchronous result: one subdomain logs in at
 * once, several bring up a chooser, and a successful login stores the account, records the email
 * in a history table and starts BoardViewActivity. The selectedSubdomain field carries the chosen
 * subdomain from that step to handleLoginResult. On a rooted device the activity logs out and
 * removes its task.
 */
package com.lornebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Data.MfaManager;
import com.lornebex.android.Utilities.General;
import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;

public class LoginActivity extends Activity {

    EditText password;
    Button loginButton;
    ProgressBar progress;
    TextView loggingAsTextView;
    AutoCompleteTextView email;
    Button loginSsoButton;
    LinearLayout layout;

    /**
     * Latest cursor returned by the history filter, kept so onDestroy can close it.
     */
    Cursor loginHistoryCursor;
    CursorAdapter loginHistoryAdapter;

    BroadcastReceiver lornebexReceiverFunction;

    /**
     * Set from the subdomain lookup or read back after SSO; handleLoginResult stores the new
     * account under it, so it must be set before any login result is handled.
     */
    String selectedSubdomain;

    /**
     * Read from the launching intent: INITIAL_LOGIN allows auto-login in onCreate, and ADD_ACCOUNT
     * makes openBoardView clear the stack down to an existing board view.
     */
    private General.LoginReason loginReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Runs once the layout is set; finishAndRemoveTask does not return early, so the rest of
        // onCreate still runs in this call.
        performRootCheck();

        progress = findViewById(R.id.login_progress);
        loggingAsTextView = findViewById(R.id.login_loggingas);

        email = findViewById(R.id.login_email);
        // The history autocomplete is wired only below API 26; from Android O on, the email field
        // gets no adapter here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setupLoginHistory();

        password = findViewById(R.id.login_password);

        loginButton = findViewById(R.id.login_loginButton);
        // Only the subdomain lookup starts here; the login call itself follows when the lookup
        // result reaches the receiver.
        loginButton.setOnClickListener((View.OnClickListener) v -> {
            hideKeyboard();
            getAllSubdomainsForEmail();
        });

        loginSsoButton = findViewById(R.id.login_loginSsoButton);
        loginSsoButton.setOnClickListener(this::onLoginSsoButtonClick);

        layout = findViewById(R.id.login_layout);

        lornebexReceiverFunction = createBroadcastReceiver();

        // Every function-result broadcast from LornebexService reaches the receiver, which filters
        // by request code itself; it stays registered until onDestroy.
        IntentFilter filterFunction = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(lornebexReceiverFunction, filterFunction);

        // The extra holds an enum ordinal and defaults to INITIAL_LOGIN's; an ordinal outside
        // values() throws ArrayIndexOutOfBoundsException.
        loginReason = General.LoginReason.values()[getIntent()
                .getIntExtra("EXTRA_KEY_LOGIN_REASON",
                        General.LoginReason.INITIAL_LOGIN.ordinal())];

        //The user wants to log in. If it is not an initial login i.e. the user added
        //an account, then avoid doing auto-login.
        if (loginReason == General.LoginReason.INITIAL_LOGIN) {
            startLoginProcess();
        }
    }

    private void performRootCheck() {
        RootBeer rootBeer = new RootBeer(this);

        if (rootBeer.isRooted()) {
            General.logout(this, false);
            finishAndRemoveTask();
        }
    }

    /**
     * Backs the email field with a CursorAdapter over the login-history table; each row shows the
     * stored email in the platform's one-line list layout.
     */
    private void setupLoginHistory() {
        loginHistoryAdapter = new CursorAdapter(this, null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView textView = view.findViewById(android.R.id.text1);

                // getColumnIndexOrThrow throws if the projection in getHistoryCursor stops
                // including the email column.
                int index = cursor.getColumnIndexOrThrow(LornebexContentProvider.KEY_LOGIN_HISTORY_EMAIL);
                String columnEntry = cursor.getString(index);

                textView.setText(columnEntry);
            }
        };

        // Each filter pass ignores the passed text and calls getHistoryCursor, which reads the
        // email field itself; typing "jo" queries LIKE "jo%", matching every stored email that
        // starts with "jo". The new cursor is also kept in loginHistoryCursor.
        loginHistoryAdapter.setFilterQueryProvider(sequence -> loginHistoryCursor = getHistoryCursor());

        email.setAdapter(loginHistoryAdapter);
        // Puts the tapped row's displayed email into the field, replacing any text the adapter's
        // own conversion set.
        email.setOnItemClickListener((parent, view, position, id) -> {
            TextView textView = view.findViewById(android.R.id.text1);
            email.setText(textView.getText().toString());
        });
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);

                // Handles only this screen's request codes: 126 from getAllSubdomainsForEmail, 105
                // from performLogin, and 133, the code the SSO screen is started with. Other
                // broadcasts on the shared action are ignored.
                if (requestCode == 126
                        || requestCode == 105
                        || requestCode == 133) {
                    String function = intent.getStringExtra(LornebexService.EXTRA_FUNCTION_NAME);

                    // A missing status extra counts as failure; on success the function name picks
                    // the handler.
                    if (intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false)) {
                        if (TextUtils.equals(function, LornebexService.FUNCTION_GET_ALL_SUBDOMAINS_FOR_EMAIL)) {
                            ArrayList<String> subdomains = intent.getStringArrayListExtra("subdomains");

                            handleSubdomainsResult(subdomains);
                        } else if (TextUtils.equals(function, LornebexService.FUNCTION_LOGIN)) {
                            // The whole bundle is passed on, since handleLoginResult reads the
                            // account fields (userid, email, apikey and others) straight from it.
                            Bundle extras = intent.getExtras();

                            if (extras != null) {
                                handleLoginResult(extras);
                            }
                        }
                    } else {
                        // The message is chosen in order: the server's text, else a string
                        // resource named by id in the intent, else the generic unknown-error text;
                        // the first two are wrapped in the known-error format.
                        String knownError = intent.getStringExtra(LornebexService.EXTRA_SERVER_MESSAGE);
                        String errorMessage;

                        if (!TextUtils.isEmpty(knownError)) {
                            errorMessage = String.format(context.getString(R.string.known_login_error), knownError);
                        } else {
                            int errorResId = intent.getIntExtra(LornebexService.EXTRA_EXCEPTION_MESSAGEID, 0);
                            // An id of 0 means no resource was sent, so getString is never called
                            // with it.
                            String exceptionMessage = errorResId != 0 ? context.getString(errorResId) : "";
                            if (!TextUtils.isEmpty(exceptionMessage)) {
                                errorMessage = String.format(context.getString(R.string.known_login_error), exceptionMessage);
                            } else {
                                errorMessage = context.getString(R.string.unknown_login_error);
                            }
                        }

                        String errorDetails = "";

                        // Only the exception's toString, its class and message, goes into the
                        // details, not its frames.
                        Exception exception = (Exception) intent.getSerializableExtra(LornebexService.EXTRA_EXCEPTION);

                        if (exception != null) {
                            String stackTrace = exception.toString();
                            if (!TextUtils.isEmpty(stackTrace)) errorDetails = stackTrace;
                        }

                        // showLoginError also leaves loading mode, so a failure at either step
                        // gives the user the form back.
                        showLoginError(errorMessage, errorDetails);
                    }
                }
            }
        };
    }

    /**
     * Auto-login bypasses the form only when it is enabled and a session looks stored: a non-empty
     * subdomain other than the default, a non-empty API key and a user id other than "0". Any miss
     * leaves the form showing.
     */
    private void startLoginProcess() {
        if (LornebexPreferences.getAutoLoginIsEnabled(this)) {
            String lastSubdomain = LornebexPreferences.getLastSubdomain(this);
            String defaultSubdomain = getString(R.string.preference_default_subdomain);
            if (TextUtils.isEmpty(lastSubdomain)
                    || lastSubdomain.equals(defaultSubdomain)
                    || TextUtils.isEmpty(LornebexPreferences.getApiKey(this))
                    || TextUtils.equals(LornebexPreferences.getUserId(this), "0")) return;

            openBoardView();
        }
    }

    /**
     * Both fields must be non-blank after trimming, but the lookup sends the untrimmed email text.
     */
    private void getAllSubdomainsForEmail() {
        if (!TextUtils.isEmpty(email.getText().toString().trim())
                && !TextUtils.isEmpty(password.getText().toString().trim())) {
            setLoadingMode();

            LornebexService.getAllSubdomainsForEmail(this, 126, email.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.login)
                    .setMessage(R.string.check_email_and_password)
                    .setIcon(R.mipmap.ic_launcher)
                    .setNegativeButton(android.R.string.ok, null).create().show();
        }
    }

    /**
     * Branches on the number of subdomains returned: none shows an error, one logs in at once,
     * more asks the user to pick. A null list is reported as an unknown error.
     */
    private void handleSubdomainsResult(ArrayList<String> subdomains) {
        if (subdomains == null) {
            showLoginError(getString(R.string.unknown_login_error), "Null subdomains list");
            return;
        }

        int subdomainsCount = subdomains.size();

        switch (subdomainsCount) {
            case 0:
                showLoginError(getString(R.string.no_subdomain_found), "Empty subdomains list");
                break;
            case 1:
                // The single match is saved as the last subdomain and used without asking.
                LornebexPreferences.setLastSubdomain(this, subdomains.get(0));
                selectedSubdomain = subdomains.get(0);
                performLogin();
                break;
            // Cancelling the chooser calls unsetLoadingMode; otherwise the loading view set before
            // the lookup would stay up.
            default: //More than one
                AlertDialog.Builder chooseServerBuilder = new AlertDialog.Builder(this);
                chooseServerBuilder.setIcon(R.mipmap.ic_launcher);
                chooseServerBuilder.setTitle(getString(R.string.multiple_subdomains_dialog_title));

                final ArrayAdapter<String> subdomainsAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);

                for (String subdomain : subdomains) {
                    subdomainsAdapter.add(subdomain);
                }

                chooseServerBuilder.setAdapter(subdomainsAdapter, (dialog, which) -> {
                    final String subdomain = subdomainsAdapter.getItem(which);

                    LornebexPreferences.setLastSubdomain(LoginActivity.this, subdomain);
                    selectedSubdomain = subdomain;

                    performLogin();

                    dialog.dismiss();
                });

                AlertDialog alert = chooseServerBuilder.create();
                alert.setOnCancelListener(dialog -> unsetLoadingMode());
                alert.show();
        }
    }

    /**
     * Sends the raw field text; the result comes back through the receiver under request code 105.
     */
    private void performLogin() {
        setLoadingMode();

        LornebexService.login(this, 105, email.getText().toString(), password.getText().toString());
    }

    /**
     * Shared end of password and SSO login: stores the account under selectedSubdomain with the
     * fields from extras, migrates and reloads the MFA key, records the email and opens the board.
     * setResult runs before openBoardView finishes the activity, so the caller sees RESULT_OK.
     */
    private void handleLoginResult(Bundle extras) {
        LornebexPreferences.addUserAccount(
                this,
                selectedSubdomain,
                extras.getString("userid"),
                extras.getString("email"),
                extras.getString("username"),
                extras.getString("realname"),
                extras.getString("companyname"),
                extras.getString("apikey"));

        LornebexPreferences.migrateMfaKeyIfNeeded(this);
        // The MFA key is cached for the account that was current before this login.
        MfaManager.getInstance(this).loadKey();

        setResult(RESULT_OK);

        // Records the email the server returned, not the field text; an address already stored is
        // skipped by saveEmailHistory.
        saveEmailHistory(extras.getString("email"));

        openBoardView();
    }

    /**
     * Leaves loading mode, then offers a support mail carrying the typed email, the shown message
     * and the details, which may be empty.
     */
    private void showLoginError(String message, String errorDetails) {
        unsetLoadingMode();
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.login)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(android.R.string.ok, null)
                .setPositiveButton(R.string.contact_support_button_title, (dialog, which) ->
                        General.sendMailToSupport(
                                LoginActivity.this,
                                getString(R.string.support_email_subject_login_error),
                                String.format(
                                        getString(R.string.support_email_body_login_error),
                                        email.getText(),
                                        message,
                                        errorDetails)))
                .create()
                .show();
    }

    /**
     * Crash-report keys are set before the board starts, so reports from it carry the account. The
     * activity then finishes and is no longer in the back stack.
     */
    private void openBoardView() {
        setupCrashReportingData(this);

        Intent boardViewIntent = new Intent(this, BoardViewActivity.class);
        // For an added account, CLEAR_TOP brings back a board view already in the stack and drops
        // everything above it.
        if (loginReason == General.LoginReason.ADD_ACCOUNT) {
            boardViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        boardViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(boardViewIntent);

        LornebexService.getSavedSearchFilters(this, 135);

        finish();
    }

    /**
     * Hides the form and shows the spinner with a "logging in" line built from the current email
     * text; performLogin calls it again after the lookup, which only refreshes that line.
     */
    private void setLoadingMode() {
        progress.setVisibility(View.VISIBLE);
        loggingAsTextView.setVisibility(View.VISIBLE);
        layout.setVisibility(View.GONE);

        String first = String.format(getString(R.string.logging), email.getText().toString());

        loggingAsTextView.setText(first);
    }

    private void unsetLoadingMode() {
        progress.setVisibility(View.GONE);
        loggingAsTextView.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * With no email given, the query becomes a prefix search on the email field's text.
     */
    private Cursor getHistoryCursor() {
        return getHistoryCursor(null);
    }

    /**
     * An exact match when an email is given; otherwise a prefix LIKE match on the field's text, or
     * every row if the field is not yet bound.
     */
    private Cursor getHistoryCursor(String emailToSearchFor) {
        Uri uri = LornebexContentProvider.CONTENT_LOGIN_HISTORY_URI;

        String[] projection = new String[]{LornebexContentProvider.KEY_ID, LornebexContentProvider.KEY_LOGIN_HISTORY_EMAIL};

        String selection = null;
        String[] selectionArgs = null;

        if (!TextUtils.isEmpty(emailToSearchFor)) {
            selection = LornebexContentProvider.KEY_LOGIN_HISTORY_EMAIL + "=?";
            selectionArgs = new String[]{emailToSearchFor};
        } else {
            if (email != null) {
                selection = LornebexContentProvider.KEY_LOGIN_HISTORY_EMAIL + " LIKE ?";
                selectionArgs = new String[]{email.getText().toString() + "%"};
            }
        }

        return getContentResolver().query(uri, projection, selection, selectionArgs, null);
    }

    /**
     * Inserts the email only when the exact-match query finds no row. A null or empty email falls
     * through to the prefix query on the field, so the check then depends on the typed text.
     */
    private void saveEmailHistory(String email) {
        Cursor cursor = getHistoryCursor(email);

        boolean emailNotInHistory = cursor.getCount() == 0;

        cursor.close();

        if (!emailNotInHistory) return;

        Uri uri = LornebexContentProvider.CONTENT_LOGIN_HISTORY_URI;

        ContentValues initialValues = new ContentValues();
        initialValues.put(LornebexContentProvider.KEY_LOGIN_HISTORY_EMAIL, email);

        getContentResolver().insert(uri, initialValues);
    }

    /**
     * Starts the SSO screen with request code 133; its result arrives in onActivityResult.
     */
    public void onLoginSsoButtonClick(View view) {
        Intent ssoLoginIntent = new Intent(this, LoginSsoActivity.class);
        startActivityForResult(ssoLoginIntent, 133);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful SSO result is handled; cancelling leaves the form as it is.
        if (requestCode == 133 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                // The SSO screen stores its subdomain as the last one.
                selectedSubdomain = LornebexPreferences.getLastSubdomain(this);
                handleLoginResult(extras);
            }
        }
    }

    /**
     * Unregisters the receiver so results no longer reach this destroyed activity, and closes the
     * last history cursor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (lornebexReceiverFunction != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lornebexReceiverFunction);
        }

        if (loginHistoryCursor != null) loginHistoryCursor.close();
    }

    @Override
    public void onBackPressed() {
        // Restores the form before the default back handling runs.
        unsetLoadingMode();

        super.onBackPressed();
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();

        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Public and static so other screens can refresh crash-report identity from preferences. The
     * default subdomain and the user id "0" count as no account and are not sent.
     */
    public static void setupCrashReportingData(Context context) {
        String lastSubdomain = LornebexPreferences.getLastSubdomain(context);

        // getLastSubdomain's result is dereferenced directly, so it must not be null here.
        if (!lastSubdomain.equals(context.getResources().getString(R.string.preference_default_subdomain))) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("subdomain", lastSubdomain);
        }

        String userId = LornebexPreferences.getUserId(context);

        if (!userId.equals("0")) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setUserId(userId);
        }
    }
}
