package com.lornebex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.host.BoardServerStandIn;
import com.lornebex.android.host.ShadowRunningJobScheduler;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests against the board server's stand-in (stubs/host): it serves the app's hosts on 127.0.0.1:443 and
 * starts from its seed before each test. The service's result broadcasts are collected.
 */
public abstract class ServerTestBase {
    protected static BoardServerStandIn server;
    protected final List<Intent> results = new ArrayList<>();
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BoardServerStandIn();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void listen() throws Exception {
        server.reset();
        context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION));
    }

    /** Stores the seed account as a login would, and makes it the current one. */
    protected void signIn(String subdomain, String userId, String email, String username, String apiKey) {
        LornebexPreferences.setLastSubdomain(context, subdomain);
        LornebexPreferences.addUserAccount(context, subdomain, userId, email, username, username, "Acme Ltd", apiKey);
    }

    protected void signInAsAnn() {
        signIn("acme", "1", "ann@acme.example", "ann", "ann-api-key");
    }

    /** The column's values in the rows the selection finds, in the order asked for. */
    protected List<String> column(Uri uri, String column, String selection, String order, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, args, order)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /** Lets queued work, loaders and the main looper run until they are done. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowRunningJobScheduler.awaitIdle(30_000);
            Thread.sleep(30);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the queued work is done; returns the last result broadcast of the function. */
    protected Intent awaitResult(String function) throws InterruptedException {
        ShadowRunningJobScheduler.awaitIdle(30_000);
        for (int i = results.size() - 1; i >= 0; i--) {
            if (function.equals(results.get(i).getStringExtra(LornebexService.EXTRA_FUNCTION_NAME))) {
                return results.get(i);
            }
        }
        throw new AssertionError("no result for " + function + " in " + results);
    }
}
