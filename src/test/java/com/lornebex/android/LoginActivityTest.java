/*
 * Starts LoginActivity with no stored session and checks what its first launch sets up: both
 * notification channels, a launch count of one, a cached Flutter engine, and the login form shown
 * with its progress indicator hidden.
 */
package com.lornebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.view.View;

import com.lornebex.android.Data.LornebexNotificationManager;
import com.lornebex.android.Data.LornebexPreferences;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void theAppStartsOnTheLoginForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(LornebexNotificationManager.CHANNEL_ID_GENERAL));
        assertNotNull(notifications.getNotificationChannel(LornebexNotificationManager.CHANNEL_ID_PUSH_AUTHENTICATION));
        // Robolectric starts each test with empty preferences, so this launch is the first one
        // counted.
        assertEquals(1, (int) LornebexPreferences.getNumberOfAppLaunches(activity));
        assertNotNull(FlutterEngineCache.getInstance().get("my_engine_id"));

        // No session is stored, so the form stays on screen instead of giving way to the board
        // screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_loginButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }
}
