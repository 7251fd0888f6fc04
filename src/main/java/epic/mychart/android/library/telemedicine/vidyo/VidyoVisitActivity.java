/*
 * Runs a video visit screen on top of a shared chart manager (chartManager) that performs the
 * conference operations. onCreate reads the appointment and init-video response from the intent
 * and gives a main-looper handler to the manager. It then writes the bundled CA certificate file
 * on a background thread, initializes the manager and logs in. The manager's messages are handled
 * by VidyoActivityHandler, which joins the conference, starts the call, switches between waiting
 * room and video, and tracks mute changes. Each mute change moves streamingStatus through a small
 * state table and reports it to the server, either directly or, from onPause, through
 * StreamingStatusService. Accelerometer and magnetometer readings feed a 0–3 orientation code to
 * the manager, configuration changes re-lay out the panels and toolbar, and the first error code
 * passed to setErrorResult becomes the activity result.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.DeviceAlertManager;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.ToolbarImageButton;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.lifecycle.ActivityLifecycleTracker;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.OkResponse;
import epic.mychart.android.library.telemedicine.StreamingStatusService;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoStreamStatus;
import epic.mychart.android.library.telemedicine.VideoUser;
import epic.mychart.android.library.utilities.ActivityHelper;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GeneralUtils;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SoapEnvelopeWriter;
import epic.mychart.android.library.utilities.XmlParser;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Besides the activity lifecycle, it receives render and resize callbacks from the
 * LmiDeviceManagerView and forwards them to chartManager, and it receives sensor events that drive
 * the orientation sent to the same manager.
 */
public class VidyoVisitActivity extends TitledMyChartActivity implements LmiDeviceManagerView.Callback, SensorEventListener
{
    /**
     * Milliseconds before hideToolbarRunnable runs once showToolbarTemporarily starts showing the
     * toolbar, so a tap keeps the toolbar up for 5 seconds.
     */
    private static final int SHORT_AUTO_HIDE_DELAY = 5000;

    private Appointment appointment;
    private InitVideoResponse initResponse;
    /**
     * The direct status request still in flight, if any. sendStreamingStatus cancels it before
     * sending another, and both callbacks set it back to null, so a newer status replaces an older
     * unanswered one.
     */
    private CustomAsyncTask<String> streamingTask;

    /**
     * Smaller of the display's width and height in pixels, measured in setupViews; the provider
     * icon is a third of it.
     */
    private int shortSide;
    /**
     * A VidyoActivityHandler on the main looper. It is given to chartManager for its messages and
     * is also used here for the toolbar hide timer, the delayed camera unmute and the session
     * timeout.
     */
    private Handler handler;

    private LmiDeviceManagerView videoView;
    private View topView;
    private LinearLayout mainLayout;
    private LinearLayout toolbarLayout;
    private ToolbarImageButton cameraButton;
    private ToolbarImageButton microphoneButton;
    private TextView statusLabel;
    private ImageButton hangupButton;

    // Used to tell whether we're already in a call
    private boolean videoRunning = false;

    // Used to see if MyChartManager login was started
    private boolean loggedIn = false;

    // Rotation data computed from the sensors
    private final float[] rotationMatrix = new float[16];
    private final float[] inclinationMatrix = new float[16];
    /**
     * Filled by SensorManager.getOrientation with azimuth, pitch and roll in radians; only pitch
     * (index 1) and roll (index 2) are read.
     */
    private final float[] orientationAngles = new float[3];
    /**
     * -1 means no orientation has been computed yet. startVideoCapture resets it to -1 so the
     * first update afterwards always differs and is pushed to chartManager. Computed values are 0
     * to 3.
     */
    private int orientation = -1;

    // These keep track of the "UI" state
    private boolean videoDisplayed = false;
    /**
     * True once the server accepts setConnectionStatus with an OK status; the SHOW_VIDEO message
     * shows the video only after that.
     */
    private boolean connectionAccepted = false;
    /**
     * Set when SHOW_VIDEO arrives before the connection is accepted; reportConnectionStatus
     * consumes it on success and shows the video then.
     */
    private boolean pendingShowVideo = false;
    /**
     * Set by joinConference. The LOGIN_SUCCESSFUL message joins only while it is false, so a
     * repeated login message does not send a second join request.
     */
    private boolean loginInProgress = false;
    /**
     * Last status passed through sendStreamingStatus while video is enabled, stored before
     * conversion. The MUTE and UNMUTE message cases read it to choose the next status, and onPause
     * reads it to choose what to report.
     */
    private VideoStreamStatus streamingStatus = VideoStreamStatus.Undefined;

    // This keeps track of whether the video context (begin call / end call) is active or not
    private boolean videoEnabled = true;

    // This keeps track of whether the connection is still usable.
    private boolean connectionOk = true;

    /**
     * Shared manager for login, camera, microphone, rendering and sign-off; it is given handler in
     * onCreate and released with uninitialize in onDestroy.
     */
    private MyChartManager chartManager;
    /**
     * Volume control stream in effect before setupAudio switched it to voice calls; onDestroy puts
     * it back.
     */
    private int originalVolumeStream;
    private AudioManager audioManager;
    /**
     * True while the server has this user's video muted; onResume turns it into
     * cameraToggleRequested.
     */
    private boolean pendingCameraToggle;
    /**
     * Set by onResume while the server mute is still on. When the server unmutes,
     * onServerMutedVideo sends one toggle-camera event and clears it.
     */
    private boolean cameraToggleRequested;
    /**
     * Server-side video mute, used by updateNoVideoLabel to pick the status text.
     */
    private boolean videoMutedByServer;
    /**
     * The user's own microphone choice. onServerMutedAudio overwrites it only while it updates the
     * button and label, then restores it.
     */
    private boolean microphoneMuted;
    private SensorManager sensorManager;
    /**
     * Latest three-axis readings from each sensor; onSensorChanged overwrites one per event and
     * combines both into rotationMatrix.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * Played by hideToolbar and showToolbarTemporarily; the listeners attached in setupViews set
     * the toolbar visibility at start and end.
     */
    private Animation hideToolbarAnimation;
    private Animation showToolbarAnimation;

    /**
     * Toolbar child that comes first in portrait order; comparing it with child 0 tells which
     * order the toolbar is currently in.
     */
    private View firstPortraitView;

    /**
     * True when the toolbar children are in portrait order; onConfigurationChanged uses it to
     * decide whether reversing is needed.
     */
    private boolean isFirstChildPortrait()
    {
        return toolbarLayout.getChildAt(0) == firstPortraitView;
    }

    /**
     * Builds the launch intent. onCreate reads back the same two extra keys and finishes at once
     * when the intent has no extras.
     */
    public static Intent createIntent(Context context, Appointment appointment, InitVideoResponse initVideoResponse)
    {
        Intent intent = new Intent(context, VidyoVisitActivity.class);
        intent.putExtra("appointment", appointment);
        intent.putExtra("initvideoresponse", initVideoResponse);

        return intent;
    }

    /**
     * Keeps the field, the manager, the button and the status label in step. The button is on when
     * the microphone is live, so muted=true turns it off and the label then shows the no-audio
     * text.
     */
    private void setMicrophoneMuted(boolean muted)
    {
        microphoneMuted = muted;
        chartManager.muteMicrophone(muted);
        microphoneButton.setOn(!muted);
        updateNoVideoLabel();
    }

    /**
     * Collects every child first, then removes all of them and re-adds them from the last down;
     * re-adding in place while indexing would shift positions. Example: A, B, C becomes C, B, A,
     * and a second call restores A, B, C.
     */
    private void reverseChildViews(LinearLayout parent)
    {
        int childCount = parent.getChildCount();
        ArrayList<View> children = new ArrayList<>(childCount);

        for (int i = 0; i < childCount; i++)
        {
            children.add(parent.getChildAt(i));
        }

        parent.removeAllViews();

        for (int i = childCount - 1; i >= 0; i--)
        {
            parent.addView(children.get(i));
        }
    }

    /**
     * Called from onCallStarted. Tells the server the connection status for this visit's video
     * key, and sends nothing when the appointment or the init response is missing. An OK reply
     * unlocks SHOW_VIDEO; any other reply, or a failure, ends the call.
     */
    private void reportConnectionStatus()
    {
        if (appointment != null && initResponse != null)
            TelemedicineUtil.setConnectionStatus(appointment, initResponse.getVideoKey(), new TelemedicineUtil.ConnectionStatusCallback()
            {
                @Override
                public void onSuccess(String response)
                {
                    // Parses the reply with SetConnectionStatusResponse as the root element.
                    OkResponse okResponse = XmlParser.parse(response, "SetConnectionStatusResponse", OkResponse.class);
                    if (okResponse.getStatus() == OkResponse.Status.OK)
                    {
                        // The connection status was accepted.
                        // If the server already asked to show the video, we can show the local view now
                        // Play is sent first, as showing the video stops sending for a moment.
                        connectionAccepted = true;
                        setStreamingStatus(VideoStreamStatus.Play);
                        if (pendingShowVideo)
                        {
                            showVideoView();
                            pendingShowVideo = false;
                        }
                    }
                    else
                    {
                        // Clearing connectionOk before endCall makes a later LOGOUT message skip
                        // both the lost-internet result and the finish it would otherwise do.
                        showErrorAlert(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                        connectionOk = false;
                        endCall();
                    }
                }

                @Override
                public void onFailure(ServiceError exception)
                {
                    // A failure leaves connectionOk set, so unlike a non-OK reply, a later LOGOUT
                    // can still record a lost-internet result and finish the activity.
                    handleServiceError(exception, true);
                    endCall();
                }
            });
    }

    /**
     * Audio counts as off when the user muted it or the microphone button is unclickable, which
     * onServerMutedAudio sets on a server mute. Off audio with server-muted video shows the
     * no-audio-video text, off audio alone shows no-audio, and muted video alone shows no-video.
     * Otherwise the label goes INVISIBLE, so it keeps its space in the layout.
     */
    private void updateNoVideoLabel()
    {
        if (microphoneMuted || !microphoneButton.isClickable())
        {
            statusLabel.setVisibility(View.VISIBLE);
            if (videoMutedByServer)
            {
                statusLabel.setText(R.string.wp_videovisit_noaudiovideo);
            }
            else
            {
                statusLabel.setText(R.string.wp_videovisit_noaudio);
            }
        }
        else if (videoMutedByServer)
        {
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(R.string.wp_videovisit_novideo);
        }
        else
        {
            statusLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pitch and roll come from getOrientation, both converted to whole degrees
     * (57.2957795 is 180/π). The cast truncates toward zero, so -45.9 becomes -45 and does not
     * pass the -45 test. Pitch is checked before roll. Example without a keyboard: pitch -60 gives
     * 0; pitch 10 with roll -90 gives 3. If no range matches, such as roll within ±45 or beyond
     * ±135, the last orientation is kept. chartManager is told only when the value changes.
     */
    private void updateOrientation()
    {
        // Accounts for a hardware keyboard that rotates with the screen
        int newOrientation = orientation;
        boolean hasMechanicalKeyboard;
        // Fills orientationAngles from the rotation matrix built in onSensorChanged.
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        Configuration config = this.getResources().getConfiguration();
        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is currently exposed; each range then
        // maps to a different code than it does without one.
        hasMechanicalKeyboard = (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
        int pitch = (int)(orientationAngles[1]*57.2957795f);
        int roll = (int)(orientationAngles[2]*57.2957795f);
        if (pitch < -45)
        {
            newOrientation = hasMechanicalKeyboard ? 2 : 0;
        }
        else if (pitch > 45)
        {
            newOrientation = hasMechanicalKeyboard ? 3 : 1;
        }
        else if (roll < -45 && roll > -135)
        {
            newOrientation = hasMechanicalKeyboard ? 0 : 3;
        }
        else if ((roll > 45 && roll < 135))
        {
            newOrientation = hasMechanicalKeyboard ? 1 : 2;
        }

        if (newOrientation != orientation)
        {
            orientation = newOrientation;
            chartManager.setOrientation(orientation);
        }
    }

    /**
     * Does its work only when audio focus for the voice-call stream is granted. Otherwise volume,
     * speaker and the headset receiver are left untouched, and headsetReceiverRegistered stays
     * false.
     */
    private void setupAudio()
    {
        if (audioManager != null)
        {
            int request = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                // At zero volume the stream is raised to its maximum; for example, volume 0 with a
                // maximum of 7 becomes 7. At any other level, ADJUST_SAME leaves the level as it
                // is and only shows the volume UI.
                if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0)
                {
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, AudioManager.FLAG_SHOW_UI);
                }
                else
                {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // With no wired headset the speakerphone is used; headsetReceiver changes this
                // later when a headset is plugged in or unplugged.
                if (!audioManager.isWiredHeadsetOn())
                {
                    audioManager.setSpeakerphoneOn(true);
                }

                registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                // Recorded so stopVideoCapture unregisters only a receiver that was registered.
                // stopVideoCapture can run more than once, from endCall and from onDestroy.
                headsetReceiverRegistered = true;
            }
        }
    }

    /**
     * Camera taps go straight to chartManager, and microphone taps flip the user's mute. Hang-up
     * taps only open the confirm dialog; onConfirmDialogAccepted does the hang-up.
     */
    private void setupClickListeners()
    {
        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                chartManager.toggleCamera();
            }
        });

        microphoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMicrophoneMuted(!microphoneMuted);
            }
        });

        hangupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showConfirmDialog(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
            }
        });
    }

    /**
     * Cancels any pending hide first. When the toolbar is not VISIBLE, it restarts the show
     * animation and schedules a hide after SHORT_AUTO_HIDE_DELAY. When the toolbar is already
     * VISIBLE, the pending hide is cancelled and none is scheduled, so it stays until hidden
     * another way.
     */
    private void showToolbarTemporarily()
    {
        // If the user repeatedly taps the screen, make sure we keep resetting the hide timer
        handler.removeCallbacks(hideToolbarRunnable);

        // And show the toolbar:
        if (toolbarLayout.getVisibility() != View.VISIBLE)
        {
            // clearAnimation stops a hide animation that may still be running before the show
            // starts.
            toolbarLayout.clearAnimation();
            toolbarLayout.startAnimation(showToolbarAnimation);
            handler.postDelayed(hideToolbarRunnable, SHORT_AUTO_HIDE_DELAY);
        }
    }

    /**
     * Mutes the camera for a moment and puts the video in place of the waiting-room panel. It also
     * sets videoShowing so later configuration changes keep the video-only weights.
     */
    private void showVideoView()
    {
        muteCameraBriefly();
        videoView.setVisibility(View.VISIBLE);
        topView.setVisibility(View.GONE);
        videoShowing = true;
        setVideoLayoutWeights();
    }

    /**
     * True while the video view fills the screen. onConfigurationChanged reapplies
     * setVideoLayoutWeights while it is set, and showWaitingRoom clears it.
     */
    private boolean videoShowing = false;

    /**
     * Weight 2 against 0 hands all spare space in mainLayout to the video; the top panel is
     * already GONE when showVideoView calls this.
     */
    private void setVideoLayoutWeights()
    {
        LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topView.getLayoutParams();

        videoParams.weight = 2;
        topParams.weight = 0;

        videoView.setLayoutParams(videoParams);
        topView.setLayoutParams(topParams);
    }

    /**
     * Mutes the camera for about a second while the orientation is reset.
     */
    private void muteCameraBriefly()
    {
        // With videoEnabled false, sendStreamingStatus sends nothing until the delayed runnable
        // below has run and the next status call re-enables it.
        videoEnabled = false;
        chartManager.muteCamera(true);
        // Orientation 2 is held while the camera is muted. After 1000 ms the latest sensor
        // orientation is restored and the camera unmuted.
        chartManager.setOrientation(2);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                chartManager.setOrientation(orientation);
                chartManager.muteCamera(false);
                // Tells the next sendStreamingStatus call to set videoEnabled back to true; that
                // call itself sends nothing.
                cameraUnmutePending = true;
            }
        }, 1000);
    }

    /**
     * Stops status reporting, releases audio focus and the headset receiver, then tells the server
     * the visit ended.
     */
    private void endCall()
    {
        videoEnabled = false;
        stopVideoCapture();
        hangUpTelemedicine();
    }

    /**
     * Set by the delayed runnable in muteCameraBriefly and consumed by the next
     * sendStreamingStatus call while videoEnabled is false.
     */
    private boolean cameraUnmutePending = false;

    /**
     * Changes the activity back to the waiting room state.
     */
    private void showWaitingRoom()
    {
        if (videoRunning)
        {
            // Briefly muting and unmuting the camera keeps the speaker from turning off
            chartManager.muteCamera(true);
            chartManager.muteCamera(false);
            // Both views are made visible again, so the waiting-room panel and the video share the
            // screen.
            topView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
        }
        videoShowing = false;
        // videoShowing is cleared first, so re-running onConfigurationChanged with the current
        // configuration restores the orientation weights instead of the video-only 2 and 0.
        onConfigurationChanged(getResources().getConfiguration());
    }

    private void loadCertificatesAndInitialize()
    {
        // Make the certificate file on disk, and initialize
        // This is an AsyncTask because the file writing takes some time.
        final VidyoVisitActivity activity = this;
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Holds the app version name that last wrote the certificate file, or "0" when it
                // has never been written.
                String lastVersion = AppPreferences.getString("LastMyChartVersionVidyoCa", "0");
                String version = null;
                try
                {
                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                InputStream in = getResources().openRawResource(R.raw.ca_certificates);
                // The copy is told to overwrite when the stored version differs from the current
                // one, so a new app version rewrites the file. If the version name could not be
                // read, version is null and equals fails, so the file is overwritten on every run
                // and the preference is not updated.
                String filename = DeviceUtil.copyStreamToFile(in, "ca-certificates.crt", !lastVersion.equals(version), activity);
                if(filename != null && version != null)
                {
                    // Stored only after a successful copy, so a failed copy is tried again on the
                    // next run.
                    AppPreferences.putString("LastMyChartVersionVidyoCa", version);
                }
                GeneralUtils.closeQuietly(in);
                return filename;
            }

            @Override
            protected void onPostExecute(String filePath)
            {
                // Runs on the main thread. A null path shows the visit error, and a failed
                // initialize shows the device error. Otherwise login starts, unless loggedIn is
                // already true.
                if (filePath != null)
                {
                    if (!chartManager.initialize(filePath, activity))
                    {
                        showErrorAlert(R.string.wp_generic_deviceerror, R.string.wp_generic_deviceerrortitle, true);
                    }
                    else if (!loggedIn)
                    {
                        loginToVidyo();
                    }
                }
                else
                {
                    showErrorAlert(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                }
            }
        }.execute();

    }

    /**
     * Returns a square bitmap of size + 2 × blurRadius, so the outer glow fits around a centered
     * circle of diameter size. Example: size 100 and blurRadius 75 give a 250-pixel bitmap with a
     * radius-50 circle at (125, 125). BlurMaskFilter.Blur.OUTER draws only the blur outside the
     * circle and leaves its inside transparent.
     */
    private Bitmap createBlurredCircle(int size, int blurRadius)
    {
        int blurredSize = size + 2 * blurRadius;
        Bitmap output = Bitmap.createBitmap(blurredSize, blurredSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, blurredSize, blurredSize);

        paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER));
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0); //Wipe everything
        paint.setColor(getResources().getColor(R.color.wp_White));

        int radius = size / 2;
        int midpoint = radius + blurRadius;
        canvas.drawCircle(midpoint, midpoint, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
        canvas.drawBitmap(output, null, rect, paint);

        return output;
    }

    /**
     * Reads a resource value with references resolved and returns it as a float;
     * onConfigurationChanged uses it for layout weights stored as float resources.
     */
    private float getDimensionFloat(int id)
    {
        TypedValue tv = new TypedValue();
        getResources().getValue(id, tv, true);
        return tv.getFloat();
    }

    /**
     * Same as {@link #hideToolbar}, when called from {@link #handler} so that the handler is cleared
     */
    private final Runnable hideToolbarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideToolbar();
        }
    };

    /**
     * Plays the hide animation unless the toolbar is already GONE; the animation's listener sets
     * GONE when it ends. clearAnimation first stops a show animation that is still running.
     */
    private void hideToolbar()
    {
        if (toolbarLayout.getVisibility() != View.GONE)
        {
            toolbarLayout.clearAnimation();
            toolbarLayout.startAnimation(hideToolbarAnimation);
        }
    }

    /**
     * Builds a SOAP 1.2 envelope holding a JoinConferenceRequest with the conference ID and PIN,
     * in the namespace given by the init response. Any exception is passed to handleServiceError
     * and an empty string is returned, which joinConference then sends as the body.
     */
    protected String buildJoinConferenceRequest()
    {
        String request = "";
        try
        {
            // Create new document.
            SoapEnvelopeWriter writer = new SoapEnvelopeWriter("http://www.w3.org/2003/05/soap-envelope");
            writer.startDocument();

            // Add namespaces.
            writer.addNamespace("v1", initResponse.getVidyoInfo().getConference().getNamespace());
            writer.startElement("Envelope");

            // Add body elements.
            writer.startElement("Body");
            writer.startElement("v1:JoinConferenceRequest");
            writer.writeElement("v1:conferenceID", initResponse.getVidyoInfo().getConference().getConferenceId());
            writer.writeElement("v1:pin", initResponse.getVidyoInfo().getConference().getPin());
            writer.endElement("v1:JoinConferenceRequest");

            // Close the body and envelope elements.
            writer.endElement("Body");
            writer.endElement("Envelope");

            // Close the document and convert it to a string.
            writer.endDocument();
            request = writer.toString();
        }
        catch (Exception ex)
        {
            ServiceError error = new ServiceError();
            error.setException(ex);
            handleServiceError(error, false);
            request = "";
        }

        return request;
    }

    /**
     * Logs in with the conference portal URL and the user's credentials. loggedIn is set as soon
     * as the call is made, so loadCertificatesAndInitialize does not start a second login. The
     * LOGIN_SUCCESSFUL message later leads to joinConference.
     */
    public void loginToVidyo()
    {
        VideoUser user = initResponse.getVidyoInfo().getUser();
        if (user != null)
        {
            chartManager.login(initResponse.getVidyoInfo().getConference().getPortalUrl(), user.getUsername(), user.getPassword());
            loggedIn = true;
        }
        else
        {
            // No user object on the initResponse, so show an error
            showErrorAlert(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
            loggedIn = false;
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_apt_video_view;
    }

    /**
     * Posts the join request to the conference service URL with HTTP Basic credentials and no
     * progress UI. Only failures change state: a SOAP fault reply or a service failure shows the
     * visit error, marks the connection unusable and signs off.
     */
    public void joinConference()
    {
        loginInProgress = true;

        CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new ResultCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                VidyoSOAPResponse response = XmlParser.parse(result, "Body", VidyoSOAPResponse.class);
                if (!response.isSuccess())
                {
                    ServiceError error = new ServiceError();
                    error.setSource(initResponse.getVidyoInfo().getConference().getPortalUrl());
                    // The reason text from the SOAP reply becomes the error message, and the
                    // portal URL becomes its source.
                    error.setMessage(response.getFault().getReason().getText());

                    handleJoinFailure(error);
                }
            }

            private void handleJoinFailure(ServiceError exception)
            {
                showErrorAlert(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                // connectionOk is cleared before signoff, so the LOGOUT case skips the
                // lost-internet result and the finish.
                connectionOk = false;
                chartManager.signoff();
            }

            @Override
            public void onFailure(ServiceError exception) throws Throwable
            {
                handleJoinFailure(exception);
            }
        });

        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/soap+xml; charset=utf-8");
        headers.put("SOAPAction", "joinConference");
        String auth = initResponse.getVidyoInfo().getUser().getUsername() + ":" + initResponse.getVidyoInfo().getUser().getPassword();
        // Basic authorization: base64 of "username:password".
        headers.put("Authorization", "Basic " + GeneralUtils.base64Encode(auth.getBytes(), auth.length()));

        task.executeSoapRequest(initResponse.getVidyoInfo().getConference().getServiceUrl(), buildJoinConferenceRequest(), headers);
    }

    public void setStreamingStatus(VideoStreamStatus streamingStatus)
    {
        sendStreamingStatus(streamingStatus, false);
    }

    /**
     * When videoEnabled is true, it cancels any earlier direct request and converts the status. It
     * sends the result through StreamingStatusService when throughService is true, or through a
     * direct request otherwise, then records the unconverted status. When videoEnabled is false,
     * nothing is sent or recorded; if cameraUnmutePending is set, it only clears that flag and
     * re-enables. Example: reportConnectionStatus sends Play, then showVideoView disables sending,
     * and the first status after the unmute is swallowed.
     */
    public void sendStreamingStatus(VideoStreamStatus streamingStatus, boolean throughService)
    {
        if (videoEnabled)
        {
            if (streamingTask != null)
            {
                streamingTask.cancel(true);
            }

            VideoStreamStatus convertedStatus = convertStreamingStatus(streamingStatus);
            if (throughService)
            {
                Intent serviceIntent = new Intent(this, StreamingStatusService.class);
                // The service receives the converted value and the appointment's identifiers as
                // extras.
                serviceIntent.putExtra("streamingstatusvalue", convertedStatus.getValue());
                serviceIntent.putExtra("streamingstatusdat", appointment.getDat());
                serviceIntent.putExtra("streamingstatusvideokey", initResponse.getVideoKey());
                serviceIntent.putExtra("streamingstatusisexternal", appointment.isExternal());
                serviceIntent.putExtra("streamingstatusorgid", appointment.getOrganization().getOrganizationId());
                startService(serviceIntent);
            }
            else
            {
                streamingTask = new CustomAsyncTask<>(this, new ResultCallback<String>()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        streamingTask = null;
                    }

                    @Override
                    public void onFailure(ServiceError exception) throws Throwable
                    {
                        // Ignore any errors
                        streamingTask = null;
                    }
                });

                streamingTask.setShowProgress(false);
                streamingTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
                String url = TelemedicineUtil.buildSetStreamingStatusRequest(appointment.getDat(), initResponse.getVideoKey(), Integer.toString(convertedStatus.getValue()), this, appointment.isExternal(), appointment.getOrganization().getOrganizationId());
                // Sent to the Telemedicine/SetStreamingStatus endpoint of the current
                // organization; both outcomes only clear streamingTask.
                streamingTask.executeRequest("Telemedicine/SetStreamingStatus", url, AppConstants.getCurrentOrganization());
            }
            this.streamingStatus = streamingStatus;
        }
        else if (cameraUnmutePending)
        {
            cameraUnmutePending = false;
            videoEnabled = true;
        }
    }

    /**
     * A real state change shows when the camera button's clickability equals muted, because the
     * button is clickable only while video is not server-muted. Example: muted=true with a
     * clickable button applies the mute, and a second muted=true is skipped. On unmute, a camera
     * toggle requested by onResume is sent once.
     */
    public void onServerMutedVideo(boolean muted)
    {
        if (cameraButton.isClickable() == muted)
        {
            videoMutedByServer = muted;
            cameraButton.setOn(!muted);
            cameraButton.setClickable(!muted);
            videoView.setVisibility(muted ? View.INVISIBLE : View.VISIBLE);
            updateNoVideoLabel();
        }

        if (muted)
        {
            pendingCameraToggle = true;
        }
        else
        {
            pendingCameraToggle = false;
            if (cameraToggleRequested)
            {
                chartManager.sendToggleCameraEvent();
                cameraToggleRequested = false;
            }
        }
    }

    @Override
    public void LmiDeviceManagerViewRender()
    {
        // Renders only while a call is capturing; startVideoCapture sets videoRunning and
        // stopVideoCapture clears it.
        if (videoRunning)
        {
            chartManager.render();
        }
    }

    @Override
    public void LmiDeviceManagerViewRenderRelease()
    {
        // Release and resize go straight to chartManager, whether or not a call is running.
        chartManager.renderRelease();
    }

    @Override
    public void LmiDeviceManagerViewResize(int width, int height)
    {
        chartManager.resize(width, height);
    }

    /**
     * Touches on the video view are ignored.
     */
    @Override
    public void LmiDeviceManagerViewTouchEvent(int touchUp, int touchCount, int touchPointX0, int touchPointY0) {}

    /**
     * Applies a server mute change using the same clickability test as onServerMutedVideo, and
     * cancels any status request in flight. microphoneMuted holds the server value only while the
     * button and label are updated; after that the user's choice is restored. Example: the user
     * muted and the server unmutes, so the button is first turned on and made clickable, then the
     * second block turns it off again and the label shows no-audio.
     */
    public void onServerMutedAudio(boolean muted)
    {
        if (microphoneButton.isClickable() == muted)
        {
            if (streamingTask != null)
            {
                streamingTask.cancel(true);
                streamingTask = null;
            }

            boolean wasMuted = microphoneMuted;
            microphoneMuted = muted;
            microphoneButton.setOn(!muted);
            microphoneButton.setClickable(!muted);
            updateNoVideoLabel();
            microphoneMuted = wasMuted;
        }

        if (microphoneMuted && !muted)
        {
            microphoneButton.setOn(!microphoneMuted);
            updateNoVideoLabel();
        }
    }

    public void setVideoDisplayed(boolean videoDisplayed)
    {
        this.videoDisplayed = videoDisplayed;
    }

    /**
     * Set by the first setErrorResult call; later calls leave the first result in place.
     */
    private boolean resultSet = false;

    /**
     * Sets RESULT_CANCELED with the error code under vidyo_result_error_key. Example: a session
     * timeout followed by LOGOUT keeps vidyo_error_background_timeout, not
     * vidyo_error_lost_internet.
     */
    public void setErrorResult(String error)
    {
        if (!resultSet)
        {
            resultSet = true;
            Intent result = new Intent();
            result.putExtra("vidyo_result_error_key", error);
            setResult(Activity.RESULT_CANCELED, result);
        }
    }

    /**
     * Set by the LOGOUT case when a confirm dialog is open; declining or dismissing that dialog
     * then finishes the activity.
     */
    private boolean finishOnExit = false;

    public void setFinishOnExit(boolean finish)
    {
        this.finishOnExit = finish;
    }

    /**
     * True from showConfirmDialog until the dialog is accepted (through hangUp), declined or
     * dismissed.
     */
    private boolean dialogShowing = false;

    @Override
    public void showConfirmDialog(int messageID, int titleID, int yesButtonID, int noButtonID, Object... args)
    {
        super.showConfirmDialog(messageID, titleID, yesButtonID, noButtonID, args);
        dialogShowing = true;
    }

    public void setPendingShowVideo(boolean pendingShowVideo)
    {
        this.pendingShowVideo = pendingShowVideo;
    }

    // Set when the user hangs up
    private boolean hangupRequested = false;

    /**
     * Closing the dialog without hanging up makes the hang-up button clickable and finishes the
     * activity if LOGOUT arrived while the dialog was open.
     */
    @Override
    protected void onConfirmDialogDeclined()
    {
        dialogShowing = false;
        hangupButton.setClickable(true);
        if (finishOnExit)
        {
            finish();
        }
    }

    /**
     * Handled the same way as a decline.
     */
    @Override
    protected void onConfirmDialogDismissed()
    {
        dialogShowing = false;
        hangupButton.setClickable(true);
        if (finishOnExit)
        {
            finish();
        }
    }

    /**
     * Marks the call as rendering, and forces a fresh orientation push by resetting orientation to
     * -1 before computing it again.
     */
    void startVideoCapture()
    {
        videoRunning = true;
        orientation = -1;
        updateOrientation();
    }

    /**
     * Called from endCall and onDestroy, so it can run twice. The flag keeps the receiver from
     * being unregistered a second time, which the platform rejects with an
     * IllegalArgumentException.
     */
    void stopVideoCapture()
    {
        videoRunning = false;

        audioManager.abandonAudioFocus(audioFocusListener);

        if (headsetReceiverRegistered)
        {
            unregisterReceiver(headsetReceiver);
            headsetReceiverRegistered = false;
        }
    }

    /**
     * True only between a registration in setupAudio and the unregister in stopVideoCapture.
     */
    private boolean headsetReceiverRegistered = false;

    @Override
    protected boolean needsReload()
    {
        return false;
    }

    @Override
    protected boolean hasLoadedData()
    {
        return false;
    }

    @Override
    protected void onDataLoaded()
    {

    }

    /**
     * Sets the title from the visit type for scheduled visits and shows the test-video title
     * otherwise. It sizes the provider icon and its halo from the screen's short side, wires up
     * the toolbar buttons and animations, and starts the toolbar's auto-hide.
     */
    @Override
    protected void setupViews()
    {
        TextView label = findViewById(R.id.WP_Video_TitleLabel);
        if (appointment.isScheduledVisit())
        {
            label.setText(appointment.getVisitType().getDisplayName(this));
            TextView subtitle = findViewById(R.id.WP_Video_SubtitleLabel);
            subtitle.setText(getResources().getString(R.string.wp_videovisit_waitingfor, appointment.getProvider().getName()));
            subtitle.setVisibility(View.VISIBLE);
        }
        else
        {
            label.setText(R.string.wp_videovisit_testvideo);
        }
        label.setVisibility(View.VISIBLE);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        shortSide = size.x < size.y ? size.x : size.y;

        topView = findViewById(R.id.WP_Video_Top);
        videoView = findViewById(R.id.WP_Video_VideoView);

        // Example: a 1080 × 1920 display gives shortSide 1080 and a 360-pixel icon.
        int iconSize = shortSide / 3;
        ProviderImageView icon = findViewById(R.id.WP_Video_DoctorIcon);

        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = iconSize;
        params.height = iconSize;
        icon.setLayoutParams(params);
        icon.setProvider(appointment.getProvider(), appointment.getProvider().getName());

        ImageView halo = findViewById(R.id.WP_Video_DoctorHalo);
        params = halo.getLayoutParams();
        // 150 is twice the blur radius of 75 passed below, so the halo view matches the blurred
        // bitmap; with a 360-pixel icon, it is 510 pixels.
        params.width = params.height = iconSize + 150;
        halo.setLayoutParams(params);
        halo.setImageBitmap(createBlurredCircle(iconSize, 75));
        Animation haloFade = AnimationUtils.loadAnimation(this, R.anim.wp_fade_in_out);
        halo.startAnimation(haloFade);

        mainLayout = findViewById(R.id.WP_Video_Main);
        statusLabel = findViewById(R.id.WP_Video_Status);
        toolbarLayout = findViewById(R.id.WP_Video_Toolbar);
        cameraButton = toolbarLayout.findViewById(R.id.WP_Video_CameraButton);
        microphoneButton = toolbarLayout.findViewById(R.id.WP_Video_MicrophoneButton);
        hangupButton = toolbarLayout.findViewById(R.id.WP_Video_HangupButton);
        firstPortraitView = toolbarLayout.findViewById(R.id.WP_Video_FirstPortraitView);

        cameraButton.setDrawableOff(R.drawable.wp_icon_camera_off);
        microphoneButton.setDrawableOff(R.drawable.wp_icon_microphone_off);

        cameraButton.setContentDescriptionOn(getString(R.string.wp_vidyovisit_camerabuttonondescription));
        cameraButton.setContentDescriptionOff(getString(R.string.wp_vidyovisit_camerabuttonoffdescription));
        microphoneButton.setContentDescriptionOn(getString(R.string.wp_vidyovisit_microphonebuttonondescription));
        microphoneButton.setContentDescriptionOff(getString(R.string.wp_vidyovisit_microphonebuttonoffdescription));

        hideToolbarAnimation = AnimationUtils.loadAnimation(this, R.anim.wp_disappear);
        showToolbarAnimation = AnimationUtils.loadAnimation(this, R.anim.wp_appear);

        // During the hide animation the toolbar stays VISIBLE and becomes GONE at the end, which
        // is the value hideToolbar and onScreenCoverClicked test.
        hideToolbarAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbarLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // The show animation starts with the toolbar INVISIBLE and ends with it VISIBLE, so a tap
        // while it runs counts as hidden and restarts the show.
        showToolbarAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                toolbarLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Set the toolbar to automatically hide initially:
        showToolbarTemporarily();

        if (!DeviceUtil.hasMultipleCameras(this))
        {
            // Without multiple cameras, the camera button and the child right after it are hidden;
            // this treats the next child as the button's divider.
            cameraButton.setVisibility(View.GONE);

            int buttonIndex = toolbarLayout.indexOfChild(cameraButton);
            View buttonDivider = toolbarLayout.getChildAt(buttonIndex + 1);
            buttonDivider.setVisibility(View.GONE);
        }

        setupClickListeners();
    }

    /**
     * Focus changes are ignored; the same listener object is passed to both requestAudioFocus and
     * abandonAudioFocus.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange) {}
    };

    /**
     * On a headset plug event, state 0, which is also the default when the extra is missing,
     * returns to normal mode with the speakerphone on. Any other state uses in-call mode with the
     * speaker off.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            {
                if (intent.getIntExtra("state", 0) == 0)
                {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }
                else
                {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    };

    /**
     * Handles CALL_STARTED: reports the connection to the server, starts capture with a fresh
     * orientation and selects camera device 1.
     */
    public void onCallStarted()
    {
        reportConnectionStatus();
        startVideoCapture();
        chartManager.setCameraDevice(1);
    }

    @Override
    protected void loadData()
    {

    }

    /**
     * Pauses the video view, the capturer and all video streams, then reports the pause to the
     * server through StreamingStatusService.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        ActivityLifecycleTracker.activityPaused();

        if (videoView != null)
        {
            videoView.onPause();
        }

        LmiVideoCapturer.onActivityPause();
        chartManager.disableAllVideoStreams();

        // If the user left the video conferencing app, we need to notify the other people.
        // If some people have muted audio or video, and the user leaves the app,
        // we need to set both audio and video pause to be on.
        if (streamingStatus == VideoStreamStatus.PauseAudioOriginator)
        {
            // Example: PauseAudioOriginator becomes PauseBothOriginator, which
            // convertStreamingStatus sends as PauseVideoOriginator and audit-logs; Play is sent as
            // PauseVideoOriginator. Any other status sends nothing, and the new status is recorded
            // only while videoEnabled is true.
            sendStreamingStatus(VideoStreamStatus.PauseBothOriginator, true);
        }
        else if (streamingStatus == VideoStreamStatus.Play)
        {
            sendStreamingStatus(VideoStreamStatus.PauseVideoOriginator, true);
        }

        if (!isFinishing())
        {
            ActivityHelper.onActivityBackgrounded(this);
        }
    }

    /**
     * Resumes the view, the capturer and the streams, clears the call notification and lays out
     * the screen for the current configuration.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        ActivityLifecycleTracker.activityResumed();

        if (videoView != null)
        {
            videoView.onResume();
        }

        LmiVideoCapturer.onActivityResume();
        chartManager.enableAllVideoStreams();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            manager.cancel(R.id.wp_VideoCallNotification);
        }

        onConfigurationChanged(getResources().getConfiguration());

        // If video was muted by the server while away, toggle the camera once it is unmuted.
        if (pendingCameraToggle)
        {
            // The toggle itself is sent when the server unmutes video, in onServerMutedVideo, not
            // here.
            cameraToggleRequested = true;
        }
    }

    @Override
    protected Object getRetainedState()
    {
        // Retained state is not used: nothing is returned, saved or restored.
        return null;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {}

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    @Override
    public void onBackPressed()
    {
        // Back does not leave directly; it opens the same hang-up confirmation as the hang-up
        // button.
        showConfirmDialog(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
    }

    @Override
    protected boolean usesRetainedState()
    {
        return false;
    }

    @Override
    protected boolean restoreRetainedState(Object resultData)
    {
        return false;
    }

    /**
     * Landscape puts the panels side by side with a vertical toolbar along the right edge, and
     * portrait stacks them with a horizontal toolbar along the bottom. Weights come from float
     * resources, with size 0 along the layout's axis so the weights decide it. Toolbar children
     * are reversed only when their order does not match the new orientation, so repeated calls for
     * the same orientation do not flip them. Any other orientation value writes back the existing
     * parameters unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topView.getLayoutParams();

        RelativeLayout.LayoutParams newLayoutParams = null;
        boolean reversed = false;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            toolbarLayout.setOrientation(LinearLayout.VERTICAL);

            newLayoutParams  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A rule value of 0 clears the rule, so the toolbar is no longer bottom-aligned.
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            // Landscape uses the non-portrait order, so a toolbar still in portrait order gets
            // reversed.
            reversed = isFirstChildPortrait();

            videoParams.weight = getDimensionFloat(R.dimen.wp_video_horizontal_video_weight);
            videoParams.width = 0;
            videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            topParams.weight = getDimensionFloat(R.dimen.wp_video_horizontal_top_weight);
            topParams.width = 0;
            topParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);

            newLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            reversed = !isFirstChildPortrait();

            videoParams.weight = getDimensionFloat(R.dimen.wp_video_vertical_video_weight);
            videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoParams.height = 0;

            topParams.weight = getDimensionFloat(R.dimen.wp_video_vertical_top_weight);
            topParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            topParams.height = 0;
        }

        videoView.setLayoutParams(videoParams);
        topView.setLayoutParams(topParams);

        if (newLayoutParams != null)
        {
            toolbarLayout.setLayoutParams(newLayoutParams);

            if (reversed)
            {
                reverseChildViews(toolbarLayout);
            }
        }

        // While the video is showing, the video-only weights replace the orientation weights.
        if (videoShowing)
        {
            setVideoLayoutWeights();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Needs the intent extras; without them the activity finishes at once. The handler is
        // created and given to chartManager before the certificate task, so the manager has it
        // before initialize and login run.
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extra = getIntent().getExtras();
        if (extra != null)
        {
            appointment = extra.getParcelable("appointment");
            initResponse = extra.getParcelable("initvideoresponse");

            handler = new VidyoActivityHandler(this);

            try
            {
                chartManager = MyChartManager.getMyChartManager();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            chartManager.setHandler(handler);

            loadCertificatesAndInitialize();

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // getRotationMatrix needs both sensors; onDestroy unregisters this listener.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Captured before setupAudio changes the volume stream, so onDestroy can restore it.
            originalVolumeStream = getVolumeControlStream();

            setupAudio();

            DeviceAlertManager.getInstance().register(this, AppConstants.getCurrentUser());

            // Removed again at the start of onDestroy.
            ActivityLifecycleTracker.addIdleTimeoutListener(idleTimeoutListener);
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        ActivityLifecycleTracker.removeIdleTimeoutListener(idleTimeoutListener);

        if (chartManager != null)
        {
            // uninitialize is given this activity's handler.
            chartManager.uninitialize(handler);
        }

        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }

        // Releases the headset receiver and audio focus when no LOGOUT or endCall did.
        if (audioManager != null)
        {
            stopVideoCapture();
        }

        loggedIn = false;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            manager.cancel(R.id.wp_VideoCallNotification);
        }

        setVolumeControlStream(originalVolumeStream);

        super.onDestroy();
    }

    public void onScreenCoverClicked(View view)
    {
        // A VISIBLE toolbar hides; in any other state it is shown for SHORT_AUTO_HIDE_DELAY.
        if (toolbarLayout.getVisibility() == View.VISIBLE)
        {
            hideToolbar();
        }
        else
        {
            showToolbarTemporarily();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Stores the latest reading of whichever sensor reported, then rebuilds the rotation
        // matrix from both readings and updates the orientation; any other sensor type returns
        // before doing any work.
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetometerValues, 0, 3);
                break;
            default:
                return;
        }

        boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues);

        // getRotationMatrix returns false when the readings cannot give a rotation, and the
        // previous orientation is then kept.
        if (!success)
        {
            return;
        }

        updateOrientation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Maps the paused-audio statuses to the values the web service expects.
     * @param streamingStatus the current streaming status
     * @return the streaming status to send to the web service
     */
    public VideoStreamStatus convertStreamingStatus(VideoStreamStatus streamingStatus)
    {
        VideoStreamStatus status = streamingStatus;
        // PauseAudioOriginator is sent as Play and PauseBothOriginator as PauseVideoOriginator, so
        // the server never receives an audio pause from this method; every other status passes
        // through unchanged.
        switch (streamingStatus)
        {
            case PauseAudioOriginator:
                status = VideoStreamStatus.Play;
                break;
            case PauseBothOriginator:
                status = VideoStreamStatus.PauseVideoOriginator;
                break;
            default:
                status = streamingStatus;
                break;
        }

        // Only a changed status is audit-logged, with the unconverted value.
        if (status != streamingStatus)
        {
            GeneralUtils.logAudit(new AuditLogItem(AuditLogItem.LogType.StreamingStatusUpdate, AuditLogItem.CommandActionType.Put, "StreamingStatus:" + streamingStatus.getValue()));
        }

        return status;
    }

    public boolean isVideoDisplayed()
    {
        return videoDisplayed;
    }

    public boolean isConnectionOk()
    {
        return connectionOk;
    }

    @Override
    protected void onConfirmDialogAccepted()
    {
        hangUp();
    }

    public VideoStreamStatus getStreamingStatus()
    {
        return streamingStatus;
    }

    /**
     * Called from endCall. Tells the server the visit ended, ignores a success and passes a
     * failure to handleServiceError. It then clears loggedIn and shows the hang-up panel when the
     * layout has one. Nothing happens when the appointment or the init response is missing.
     */
    protected void hangUpTelemedicine()
    {
        if (appointment != null && initResponse != null)
        {
            TelemedicineUtil.endVideoVisit(appointment, initResponse.getVideoKey(), new TelemedicineUtil.HangUpCallback()
            {
                @Override
                public void onSuccess(String response)
                {

                }

                @Override
                public void onFailure(ServiceError exception)
                {
                    handleServiceError(exception, false);
                }
            });

            loggedIn = false;

            LinearLayout dialog = findViewById(R.id.WP_Video_HangupDialog);
            if (dialog != null)
            {
                dialog.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Marks the hang-up as the user's, so the LOGOUT case records no lost-internet result. It then
     * shows a header message, hides the main layout and signs off.
     */
    public void hangUp()
    {
        hangupRequested = true;
        dialogShowing = false;

        showHeaderMessage(getString(R.string.wp_videovisit_hangup));
        mainLayout.setVisibility(View.GONE);

        chartManager.signoff();
    }

    public boolean isConnectionAccepted()
    {
        return connectionAccepted;
    }

    public boolean isDialogShowing()
    {
        return dialogShowing;
    }

    public boolean isHangupRequested()
    {
        return hangupRequested;
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive;
     * messages that arrive after it is collected are dropped. It runs on the main looper, so any
     * case may touch views.
     */
    private static class VidyoActivityHandler extends Handler
    {
        private final WeakReference<VidyoVisitActivity> activityRef;

        VidyoActivityHandler(VidyoVisitActivity activity)
        {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            VidyoVisitActivity activity = activityRef.get();
            if (activity != null)
            {
                // Converts msg.what into a message type before switching on it.
                VidyoHandlerMessageType messageType = VidyoHandlerMessageType.valueOf(msg.what);

                switch (messageType)
                {
                    case LOGIN_SUCCESSFUL:
                    {
                        // joinConference sets loginInProgress, so only the first LOGIN_SUCCESSFUL
                        // joins.
                        if (!activity.loginInProgress)
                        {
                            activity.joinConference();
                        }
                        break;
                    }
                    case LOGOUT:
                        // The call is always ended first. The rest runs only while the connection
                        // is still usable and the activity is not finishing: after a user hang-up
                        // no error result is set, and an open dialog defers the finish until it
                        // closes.
                        activity.endCall();
                        if (activity.isConnectionOk() && !activity.isFinishing())
                        {
                            // Report a lost connection unless the user hung up
                            if (!activity.isHangupRequested())
                            {
                                activity.setErrorResult("vidyo_error_lost_internet");
                            }

                            if (activity.isDialogShowing())
                            {
                                activity.setFinishOnExit(true);
                            }
                            else
                            {
                                activity.finish();
                            }
                        }
                        break;
                    case CALL_STARTED:
                        activity.onCallStarted();
                        break;
                    // CALL_ENDED, MSG_BOX, SWITCH_CAMERA and LINKENDPOINT_SUCCESSFUL are accepted
                    // and ignored.
                    case CALL_ENDED:
                        break;
                    case SHOW_VIDEO:
                        // If we have successfully issued a setConnectionStatus call we will show the video
                        if (activity.isConnectionAccepted())
                        {
                            // Selects camera 1 and restarts capture before showing the view, and
                            // clears any pending request because this one is being served.
                            activity.chartManager.setCameraDevice(1);
                            activity.startVideoCapture();
                            activity.setVideoDisplayed(true);
                            activity.setPendingShowVideo(false);
                            activity.showVideoView();
                        }
                        // Remember the request in case it arrives before the setConnectionStatus call has completed
                        else if (!activity.isVideoDisplayed())
                        {
                            activity.setPendingShowVideo(true);
                        }
                        break;
                    case SHOW_WAITINGROOM:
                        activity.showWaitingRoom();
                        break;
                    case MSG_BOX:
                        break;
                    case SWITCH_CAMERA:
                        break;
                    case LINKENDPOINT_SUCCESSFUL:
                        break;
                    // An audio mute moves Play to PauseAudioOriginator and PauseVideoOriginator to
                    // PauseBothOriginator; any other status is left as it is. UNMUTE_AUDIO undoes
                    // exactly these two steps.
                    case MUTE_AUDIO:
                        if (activity.getStreamingStatus() == VideoStreamStatus.Play)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.PauseAudioOriginator);
                        }
                        else if (activity.getStreamingStatus() == VideoStreamStatus.PauseVideoOriginator)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.PauseBothOriginator);
                        }
                        break;
                    case UNMUTE_AUDIO:
                        if (activity.getStreamingStatus() == VideoStreamStatus.PauseAudioOriginator)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.Play);
                        }
                        else if (activity.getStreamingStatus() == VideoStreamStatus.PauseBothOriginator)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.PauseVideoOriginator);
                        }
                        break;
                    // A video mute mirrors the audio case: Play goes to PauseVideoOriginator and
                    // PauseAudioOriginator goes to PauseBothOriginator, and UNMUTE_VIDEO undoes
                    // both.
                    case MUTE_VIDEO:
                        if (activity.getStreamingStatus() == VideoStreamStatus.Play)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.PauseVideoOriginator);
                        }
                        else if (activity.getStreamingStatus() == VideoStreamStatus.PauseAudioOriginator)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.PauseBothOriginator);
                        }
                        break;
                    case UNMUTE_VIDEO:
                        if (activity.getStreamingStatus() == VideoStreamStatus.PauseVideoOriginator)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.Play);
                        }
                        else if (activity.getStreamingStatus() == VideoStreamStatus.PauseBothOriginator)
                        {
                            activity.setStreamingStatus(VideoStreamStatus.PauseAudioOriginator);
                        }
                        break;
                    // msg.obj is a String. Boolean.parseBoolean gives true only for "true" in any
                    // case, and false for anything else, including null.
                    case SERVER_MUTED_VIDEO:
                        activity.onServerMutedVideo(Boolean.parseBoolean((String) msg.obj));
                        break;
                    case SERVER_MUTED_AUDIO:
                        activity.onServerMutedAudio(Boolean.parseBoolean((String) msg.obj));
                        break;
                    case VIDYO_ERROR:
                        // Shows the generic visit error; the activity result and the connection
                        // flags are not changed here.
                        activity.showErrorAlert(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                        break;
                    case VIDYO_KICKED_OUT:
                        // A kick-out or a lost connection only records a result, and the first
                        // recorded result is kept.
                        activity.setErrorResult("vidyo_error_kicked_out");
                        break;
                    case VIDYO_LOST_CONNECTION:
                        activity.setErrorResult("vidyo_error_lost_internet");
                        break;
                    default:
                        // Unknown types are audit-logged rather than thrown.
                        GeneralUtils.logAudit(new AuditLogItem(AuditLogItem.LogType.Other, AuditLogItem.CommandActionType.Put, "Telemedicine error, received unknown message: " + messageType));
                        break;
                }
            }
        }
    }

    public static boolean isSupported()
    {
        // Reports support unconditionally.
        return true;
    }

    // Runs when the session times out: records the error, signs off and cancels the call notification.
    private final Runnable sessionTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The timeout result is set before signoff, so it remains the activity result even
            // when LOGOUT later tries to record a lost connection.
            setErrorResult("vidyo_error_background_timeout");
            chartManager.signoff();
            //Cancel notifications
            NotificationManager nManager = (NotificationManager) VidyoVisitActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nManager != null)
            {
                nManager.cancel(R.id.wp_VideoCallNotification);
            }
        }
    };

    /**
     * Posts the session timeout handling to the main thread through the handler.
     */
    private final WPAPIIdleTimer.IWPOnIdleTimeoutListener idleTimeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener()
    {

        @Override
        public void onIdleTimeout()
        {
            // Posting through handler runs the timeout work on the main thread, whatever thread
            // calls this.
            handler.post(sessionTimeoutRunnable);
        }

        @Override
        public void onIdleTimeoutComplete()
        {
            // Nothing to do.
        }
    };
}
