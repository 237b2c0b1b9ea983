/*
 * Runs process-wide setup once at app start, in a fixed order. The steps are remote config
 * defaults and fetch, notification channels, a local broadcast receiver for service results, a
 * launch counter, crash reporting data and a pre-warmed Flutter engine. The receiver registered
 * here lasts for the whole process, alongside any receivers that activities register for the same
 * action.
 */
package com.lornebex.android;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lornebex.android.Data.LornebexGeneralReceiver;
import com.lornebex.android.Data.LornebexNotificationManager;
import com.lornebex.android.Data.LornebexPreferences;
import com.lornebex.android.Data.LornebexService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Collections;

public class LornebexApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        setupRemoteConfig();

        LornebexNotificationManager.registerNotificationChannels(this);

        // The service reports through local broadcasts, which reach only receivers registered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(new LornebexGeneralReceiver(),
                new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION));

        incrementNumberOfAppLaunches();

        LoginActivity.setupCrashReportingData(this);

        setupFlutter();
    }

    /**
     * The default of false for use_flutter_task_details applies until the asynchronous
     * fetchAndActivate completes and activates the fetched values.
     */
    private void setupRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.<String, Object>singletonMap("use_flutter_task_details", false));
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * Reads and rewrites the stored count, so each process start adds one; for example, 4 becomes
     * 5.
     */
    private void incrementNumberOfAppLaunches() {
        int numberOfLaunches = LornebexPreferences.getNumberOfAppLaunches(this);
        LornebexPreferences.setNumberOfAppLaunches(this, numberOfLaunches + 1);
    }

    /**
     * The engine is cached under the key my_engine_id, so a Flutter screen must look it up with
     * that key to reuse this pre-warmed engine.
     */
    private void setupFlutter() {
        // Instantiate a FlutterEngine.
        FlutterEngine flutterEngine = new FlutterEngine(this);

        // Start executing Dart code to pre-warm the FlutterEngine.
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
        );

        // Cache the FlutterEngine to be used by FlutterActivity or FlutterFragment.
        FlutterEngineCache
                .getInstance()
                .put("my_engine_id", flutterEngine);
    }
}
