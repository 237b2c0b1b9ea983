/*
 * Shows the SSO login layout and turns on the up arrow when the theme provides an action bar.
 */
package com.lornebex.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LoginSsoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sso);

        if (getSupportActionBar() != null) {
            //showing back button for parent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
