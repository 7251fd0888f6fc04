// Stand-in for the conference SDK's camera capturer. It captures nothing, so pausing and resuming
// have nothing to do.
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturer
{
    public static void onActivityPause()
    {
    }

    public static void onActivityResume()
    {
    }
}
