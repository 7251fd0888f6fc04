// Stand-in for the conference SDK's camera capturer: it only remembers whether the app is in front.
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturer
{
    private static boolean paused;

    public static void onActivityPause()
    {
        paused = true;
    }

    public static void onActivityResume()
    {
        paused = false;
    }

    public static boolean isPaused()
    {
        return paused;
    }
}
