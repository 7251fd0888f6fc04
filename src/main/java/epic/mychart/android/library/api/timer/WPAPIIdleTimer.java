/*
 * A countdown that can be restarted. start cancels any pending run and schedules one run of
 * timeoutRunnable after timeoutMillis on a main-looper Handler, and stop cancels it. All
 * scheduling goes through one Handler and one Runnable, so at most one timeout is ever pending.
 * When it fires, the registered listeners are told in two passes.
 */
package epic.mychart.android.library.api.timer;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Tells its listeners when it runs out. It runs on the main looper.
 */
public class WPAPIIdleTimer
{
    public interface IWPOnIdleTimeoutListener
    {
        void onIdleTimeout();

        void onIdleTimeoutComplete();
    }

    private final long timeoutMillis;
    private final ArrayList<IWPOnIdleTimeoutListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every listener gets onIdleTimeout, then every listener gets onIdleTimeoutComplete.
     */
    private final Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The list is copied first, so a listener that adds or removes listeners during a
            // callback cannot disturb the loops, and both passes see the same listeners.
            ArrayList<IWPOnIdleTimeoutListener> current = new ArrayList<>(listeners);
            for (IWPOnIdleTimeoutListener listener : current)
            {
                listener.onIdleTimeout();
            }
            for (IWPOnIdleTimeoutListener listener : current)
            {
                listener.onIdleTimeoutComplete();
            }
        }
    };

    public WPAPIIdleTimer(long timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Starts the timer again from the full timeout.
     */
    public void start()
    {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    public void stop()
    {
        handler.removeCallbacks(timeoutRunnable);
    }

    public void addListener(IWPOnIdleTimeoutListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(IWPOnIdleTimeoutListener listener)
    {
        listeners.remove(listener);
    }
}
