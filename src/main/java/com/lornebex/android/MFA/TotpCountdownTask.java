/*
 * Repeats itself on the main looper through Handler.postDelayed. Each run reads the clock,
 * compares the counter with the last one seen, and reports the time left before the next step.
 * stop ends the chain for good, since stopped is never reset.
 */
package com.lornebex.android.MFA;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down to the next TOTP time step on the main thread. The listener hears of every new
 * counter value (the first one included) and, at most every notification period, the time left.
 */
public class TotpCountdownTask implements Runnable {

    private final TotpCounter counter;
    private final TotpClock clock;
    private final long remainingTimeNotificationPeriod;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * MIN_VALUE matches no real counter, so the first run always reports a change.
     */
    private long lastSeenCounterValue = Long.MIN_VALUE;
    private boolean stopped;

    public interface Listener {
        void onTotpCountdown(long millisRemaining);

        void onTotpCounterValueChanged();
    }

    public TotpCountdownTask(TotpCounter counter, TotpClock clock, long remainingTimeNotificationPeriod) {
        this.counter = counter;
        this.clock = clock;
        this.remainingTimeNotificationPeriod = remainingTimeNotificationPeriod;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startAndNotifyListener() {
        // Runs once on the caller's thread, and the later runs happen on the main thread; each
        // call starts another chain of posts.
        run();
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }
        long now = clock.currentTimeMillis();
        long value = counter.getValueAtTime(now / 1000);
        if (value != lastSeenCounterValue) {
            lastSeenCounterValue = value;
            if (listener != null) {
                listener.onTotpCounterValueChanged();
            }
        }
        // With a 30 s step and the clock at 65000 ms, the value is 2, the next step starts at 90
        // s, and 25000 ms are left.
        long millisRemaining = counter.getValueStartTime(value + 1) * 1000 - now;
        if (listener != null) {
            listener.onTotpCountdown(millisRemaining);
        }
        // The next run comes at the step boundary or after one notification period, whichever is
        // sooner.
        handler.postDelayed(this, Math.min(millisRemaining, remainingTimeNotificationPeriod));
    }
}
