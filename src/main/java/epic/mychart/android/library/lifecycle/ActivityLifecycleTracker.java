/*
 * A static front for one shared idle timer. Each pause restarts the countdown and each resume
 * cancels it, so listeners hear of a timeout only after the app has stayed paused for the whole
 * period.
 */
package epic.mychart.android.library.lifecycle;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

/**
 * Runs the idle timer while the app's activities are paused.
 */
public class ActivityLifecycleTracker
{
    /**
     * 10 × 60 s × 1000 ms = 600000 ms, which is ten minutes.
     */
    public static final long IDLE_TIMEOUT_MILLIS = 10 * 60 * 1000;

    private static final WPAPIIdleTimer idleTimer = new WPAPIIdleTimer(IDLE_TIMEOUT_MILLIS);

    public static void activityPaused()
    {
        idleTimer.start();
    }

    public static void activityResumed()
    {
        idleTimer.stop();
    }

    public static void addIdleTimeoutListener(WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        idleTimer.addListener(listener);
    }

    public static void removeIdleTimeoutListener(WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        idleTimer.removeListener(listener);
    }
}
