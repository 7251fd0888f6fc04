/*
 * A lazily created singleton that registers itself as LmiEngine's listener and passes each call on
 * to the engine. Events go to whichever Handler was set last, so the screen running a call must
 * call setHandler before it needs events, and must pass that same handler to uninitialize. An
 * event that arrives while no handler is set is dropped.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.os.Handler;

import com.vidyo.LmiDeviceManager.LmiEngine;

/**
 * The app's one bridge to the video-conference engine. Each engine event reaches the handler as a
 * Message whose what is the event's code and whose obj is its value.
 */
public class MyChartManager implements LmiEngine.Listener
{
    private static MyChartManager instance;

    private final LmiEngine engine = LmiEngine.getInstance();
    /**
     * The field is volatile, so a handler set on one thread is seen by onEngineEvent on whatever
     * thread the engine calls it from.
     */
    private volatile Handler handler;

    private MyChartManager()
    {
        engine.setListener(this);
    }

    public static synchronized MyChartManager getMyChartManager()
    {
        if (instance == null)
        {
            instance = new MyChartManager();
        }
        return instance;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    @Override
    public void onEngineEvent(int event, String value)
    {
        // The handler is read once into a local, so a concurrent uninitialize cannot clear the
        // field between the null check and the send.
        Handler current = handler;
        if (current != null)
        {
            current.obtainMessage(event, value).sendToTarget();
        }
    }

    /**
     * False when the engine cannot start, such as when the CA file holds no certificates.
     */
    public boolean initialize(String caFile, Activity activity)
    {
        return engine.initialize(caFile, activity);
    }

    /**
     * Shuts the engine down, and drops the handler when it is the current one.
     */
    public void uninitialize(Handler handler)
    {
        engine.uninitialize();
        // The comparison is by identity, so an older screen shutting down cannot clear a handler
        // that a newer screen has already set.
        if (this.handler == handler)
        {
            this.handler = null;
        }
    }

    public void login(String portalUrl, String username, String password)
    {
        engine.login(portalUrl, username, password);
    }

    public void signoff()
    {
        engine.signoff();
    }

    public void muteMicrophone(boolean muted)
    {
        engine.muteMicrophone(muted);
    }

    public void muteCamera(boolean muted)
    {
        engine.muteCamera(muted);
    }

    /**
     * Switches between the front (0) and back (1) cameras.
     */
    public void toggleCamera()
    {
        // Example: with camera 0 selected, 1 - 0 selects 1; with camera 1 selected, 1 - 1 selects
        // 0.
        engine.selectCamera(1 - engine.getCameraDevice());
    }

    public void setCameraDevice(int device)
    {
        engine.selectCamera(device);
    }

    /**
     * Makes the engine open the selected camera again, as after the server unmutes video.
     */
    public void sendToggleCameraEvent()
    {
        engine.selectCamera(engine.getCameraDevice());
    }

    public void setOrientation(int orientation)
    {
        engine.setOrientation(orientation);
    }

    public void render()
    {
        engine.render();
    }

    public void renderRelease()
    {
        engine.renderRelease();
    }

    public void resize(int width, int height)
    {
        engine.resize(width, height);
    }

    public void enableAllVideoStreams()
    {
        engine.setStreamsEnabled(true);
    }

    public void disableAllVideoStreams()
    {
        engine.setStreamsEnabled(false);
    }
}
