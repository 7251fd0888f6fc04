// Stand-in for the conference SDK's engine, which no registry serves. It keeps the state that the app
// sets, checks the CA file, answers login and sign-off, reports local mutes and camera switches, and
// lets the far side (a test or the portal stand-in) raise the other events. It sends no media.
package com.vidyo.LmiDeviceManager;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

public class LmiEngine
{
    public static final int LOGIN_SUCCESSFUL = 1, LOGOUT = 2, CALL_STARTED = 3, CALL_ENDED = 4, SHOW_VIDEO = 5,
            SHOW_WAITINGROOM = 6, MSG_BOX = 7, SWITCH_CAMERA = 8, LINKENDPOINT_SUCCESSFUL = 9, MUTE_AUDIO = 10,
            UNMUTE_AUDIO = 11, MUTE_VIDEO = 12, UNMUTE_VIDEO = 13, SERVER_MUTED_VIDEO = 14, SERVER_MUTED_AUDIO = 15,
            ERROR = 16, KICKED_OUT = 17, LOST_CONNECTION = 18;

    /**
     * Receives every event, on the thread that caused it.
     */
    public interface Listener
    {
        void onEngineEvent(int event, String value);
    }

    private static final LmiEngine instance = new LmiEngine();

    private Listener listener;
    private boolean initialized;
    private String portalUrl;
    private String username;
    private boolean loggedIn;
    private boolean microphoneMuted;
    private int cameraDevice;
    private int cameraOpenCount;
    private int orientation = -1;
    private boolean streamsEnabled = true;

    public static LmiEngine getInstance()
    {
        return instance;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Starts a new session. False when the CA file does not read as certificates.
     */
    public synchronized boolean initialize(String caFile, Activity activity)
    {
        initialized = false;
        loggedIn = microphoneMuted = false;
        cameraDevice = cameraOpenCount = 0;
        orientation = -1;
        streamsEnabled = true;
        try (InputStream in = new FileInputStream(caFile))
        {
            initialized = !CertificateFactory.getInstance("X.509").generateCertificates(in).isEmpty();
        }
        catch (Exception e)
        {
            initialized = false;
        }
        return initialized;
    }

    public synchronized void uninitialize()
    {
        initialized = loggedIn = false;
    }

    public void login(String portalUrl, String username, String password)
    {
        synchronized (this)
        {
            this.portalUrl = portalUrl;
            this.username = username;
            loggedIn = initialized && username != null && password != null;
        }
        raise(loggedIn ? LOGIN_SUCCESSFUL : ERROR, null);
    }

    public void signoff()
    {
        loggedIn = false;
        raise(LOGOUT, null);
    }

    public void muteMicrophone(boolean muted)
    {
        microphoneMuted = muted;
        raise(muted ? MUTE_AUDIO : UNMUTE_AUDIO, null);
    }

    public void muteCamera(boolean muted)
    {
        raise(muted ? MUTE_VIDEO : UNMUTE_VIDEO, null);
    }

    /**
     * Opens the given camera, even when it is the one already open.
     */
    public void selectCamera(int device)
    {
        cameraDevice = device;
        cameraOpenCount++;
        raise(SWITCH_CAMERA, Integer.toString(device));
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    /**
     * The renderer is not stood in for: these draw nothing.
     */
    public void render()
    {
    }

    public void renderRelease()
    {
    }

    public void resize(int width, int height)
    {
    }

    public void setStreamsEnabled(boolean enabled)
    {
        streamsEnabled = enabled;
    }

    /**
     * An event from the far side or from the engine itself, handed to the listener.
     */
    public void raise(int event, String value)
    {
        Listener current = listener;
        if (current != null)
        {
            current.onEngineEvent(event, value);
        }
    }

    public boolean isInitialized() { return initialized; }
    public boolean isLoggedIn() { return loggedIn; }
    public String getPortalUrl() { return portalUrl; }
    public String getUsername() { return username; }
    public boolean isMicrophoneMuted() { return microphoneMuted; }
    public int getCameraDevice() { return cameraDevice; }
    public int getCameraOpenCount() { return cameraOpenCount; }
    public int getOrientation() { return orientation; }
    public boolean isStreamsEnabled() { return streamsEnabled; }
}
