package com.lornebex.android.host;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.os.IBinder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The activity manager's side of Up (Activity.navigateUpTo), which Robolectric leaves unanswered: as on a phone,
 * the activity finishes and the parent named in the manifest is brought forward with the up intent, here recorded
 * as the activity's next started one.
 */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class ShadowUpNavigation {

    @Implementation
    protected boolean navigateUpTo(IBinder token, Intent destIntent, String resolvedType, int resultCode, Intent resultData) {
        Activity activity = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getActivity(token);
        activity.startActivity(destIntent);
        activity.finish();
        return true;
    }
}
