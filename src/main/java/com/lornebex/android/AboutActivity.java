/*
 * Builds the about screen in code as one padded TextView, and lets the action bar's up arrow close
 * it.
 */
package com.lornebex.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // getDimension returns pixels as a float; the cast drops the fraction, and the same value
        // pads all four sides.
        int padding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        text.setPadding(padding, padding, padding, padding);
        // The text is the app name, a space, the version name, and then the version code in
        // parentheses.
        text.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        setContentView(text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen with finish instead of navigating to a parent; every other item
        // goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
