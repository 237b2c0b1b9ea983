/*
 * Screen where the user sets up an MFA key, either by typing it or by scanning a QR code with an
 * external barcode scanner app. Both paths end in validateKey, which Base32-decodes the text,
 * requires the decoded text to be exactly 16 letters or digits, saves it through MfaManager and
 * shows a result dialog. The scan path starts the scanner for a result. It checks the returned
 * otpauth URI in onActivityResult and parseSecret, then passes the secret query parameter to
 * validateKey. Confirming the success dialog sets RESULT_OK and closes the screen.
 */
package com.lornebex.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lornebex.android.Data.MfaManager;
import com.lornebex.android.MFA.Base32String;

import java.util.regex.Pattern;

public class MfaSetupActivity extends AppCompatActivity {

    EditText mKeyEditText;
    /**
     * Dialog-type selectors for showAlert; they are not result or request codes.
     */
    final static int INVALID_QR = 0;
    final static int INVALID_KEY = 1;
    final static int VALID_KEY = 2;

    final static int DOWNLOAD_DIALOG = 3;

    /**
     * Request code that onActivityResult checks to recognise the scanner's reply.
     */
    final static int SCAN_REQUEST = 31337;

    private static final String OTP_SCHEME = "otpauth";
    private static final String SECRET_PARAM = "secret";

    private static final String TOTP = "totp";

    /**
     * Used with matches(), so the whole string must be exactly 16 characters, each A–Z or 0–9 in
     * either case: "abcd1234EFGH5678" passes, and 15 characters or any "-" fail.
     */
    private final Pattern sKeyPattern = Pattern.compile("([A-Z]|[0-9]){16}", Pattern.CASE_INSENSITIVE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfa_setup);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mKeyEditText = findViewById(R.id.etManualKeyEntry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mfa_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Home closes the screen without saving; the save action runs the same check as a scanned
        // key.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_menu_save:
                validateManualKeyEntry();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void validateManualKeyEntry() {
        validateKey(mKeyEditText.getText().toString());
    }

    /**
     * What gets saved is the decoded text, not what the user typed. Any decode failure becomes an
     * empty string, which fails the pattern and shows the invalid-key dialog.
     */
    private void validateKey(String key) {
        String validKey;
        try {
            byte [] bytes = Base32String.decode(key);
            validKey = new String(bytes, "UTF-8");
        } catch (Exception e) {
            validKey = "";
        }

        if (sKeyPattern.matcher(validKey).matches()) {
            /** save the key */
            MfaManager.getInstance(this).saveKey(validKey);

            /** show success dialog */
            showAlert(VALID_KEY);
        } else {
            showAlert(INVALID_KEY);
        }

    }

    /**
     * The View parameter is not used.
     */
    public void scanQRcode(View view) {
        /** attempt to start the barcode scanner */
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE"); // "PRODUCT_MODE for bar codes
        intent.putExtra("SAVE_HISTORY", false); //Ensures no scan result persists on the client device.
        try {
            // When no app can handle the scan intent, the exception leads to the dialog offering
            // to get a scanner instead.
            startActivityForResult(intent, SCAN_REQUEST);
        } catch (Exception e) {
            showAlert(DOWNLOAD_DIALOG);
        }
    }

    /**
     * Builds and shows the dialog for one of the type constants; any other value shows nothing.
     */
    private void showAlert(int type) {
        AlertDialog.Builder alert;
        switch (type) {
            case INVALID_QR:
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.invalid_qr_dialog_title)
                        .setMessage(R.string.invalid_qr_dialog_message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing happens.
                            }
                        })
                        .setIcon(R.mipmap.ic_launcher);
                alert.show();
                break;
            case DOWNLOAD_DIALOG :
                /** show the yes no dialog */
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.download_qr_scanner_dialog_title)
                        .setMessage(R.string.download_qr_scanner_dialog_message)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
                                try {
                                    // Opens the app store search for the scanner. If no app
                                    // handles that store link, it falls back to a web download
                                    // link.
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://zxing.googlecode.com/files/BarcodeScanner3.1.apk"));
                                    startActivity(intent);
                                }

                            }

                        })
                        .setNegativeButton("No", null);
                alert.show();
                break;
            case INVALID_KEY:
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.invalid_key_dialog_title)
                        .setMessage(R.string.invalid_key_dialog_message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.mipmap.ic_launcher);
                alert.show();
                break;
            case VALID_KEY :

                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.successful_key_setup_dialog_title)
                        .setMessage(R.string.successful_key_setup_dialog_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /** navigate back to the parent */
                                setResult(RESULT_OK);
                                MfaSetupActivity.this.finish();
                            }
                        }).setIcon(R.mipmap.ic_launcher);
                alert.show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes, and cancelled scans, are ignored without a dialog.
        if (requestCode == SCAN_REQUEST) {
            if (resultCode == RESULT_OK) {
                Uri uri = null;
                String str = null;
                if (intent != null) {
                    str = intent.getStringExtra("SCAN_RESULT");
                }
                if (str != null) {
                    uri = Uri.parse(str);
                }

                // A missing intent or SCAN_RESULT extra leaves uri null and counts as an invalid
                // QR code.
                if (uri == null) {
                    showAlert(INVALID_QR);
                } else if (!OTP_SCHEME.equals(uri.getScheme()) || uri.getAuthority() == null) {
                    showAlert(INVALID_QR);
                } else {
                    /** parse the qr */
                    parseSecret(uri);
                }
            }
        }
    }

    private void parseSecret(Uri uri) {

        String scheme = uri.getScheme().toLowerCase();
        String path = uri.getPath();
        String authority = uri.getAuthority();

        if (!OTP_SCHEME.equals(scheme)) {
            showAlert(INVALID_QR);
            return;
        }
        if (!TOTP.equals(authority)) {
            showAlert(INVALID_QR);
            return;
        }

        // The user name is only checked for presence; it is not stored.
        String user = validateAndGetUserInPath(path);
        if (user == null) {
            showAlert(INVALID_QR);
            return;
        }

        String secret = uri.getQueryParameter(SECRET_PARAM);
        if (secret == null || secret.length() == 0) {
            showAlert(INVALID_QR);
            return;
        }
        validateKey(secret);
    }

    /**
     * Drops the leading slash and trims: "/ user " gives "user", while null, "user" without a
     * slash, or "/" give null.
     */
    private static String validateAndGetUserInPath(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }
        path = path.substring(1).trim();
        if (path.length() == 0) {
            return null;
        }
        return path;
    }
}
