/*
 * Robolectric tests of the in-call screen of a video visit. They drive the screen with engine
 * events sent through raise, button clicks, sensor readings, configuration changes and broadcasts.
 * They then check layout weights, visibility, content descriptions, the status label, engine state
 * and the SetStreamingStatus requests recorded in visit.requests.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vidyo.LmiDeviceManager.LmiEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.telemedicine.VideoStreamStatus;
import epic.mychart.android.library.telemedicine.VideoUser;
import epic.mychart.android.library.utilities.GeneralUtils;

public class VidyoVisitCallTest extends VisitTestBase
{
    /**
     * Keeps only the SetStreamingStatus entries, in the order they were sent, and cuts the
     * 19-character prefix SetStreamingStatus:, so SetStreamingStatus:2 becomes 2.
     */
    private List<String> sentStatuses()
    {
        List<String> statuses = new ArrayList<>();
        for (String request : visit.requests)
        {
            if (request.startsWith("SetStreamingStatus:"))
            {
                statuses.add(request.substring(19));
            }
        }
        return statuses;
    }

    /**
     * A label that is GONE or INVISIBLE reads as null, so stale text left in a hidden label never
     * satisfies an assertion.
     */
    private String statusLabel()
    {
        TextView label = activity.findViewById(R.id.WP_Video_Status);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    /**
     * The cast holds only for views whose parent is a LinearLayout.
     */
    private static float weight(View view)
    {
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    @Test
    public void showVideoGivesTheVideoAllTheRoomAndTheWaitingRoomTakesItBack()
    {
        openInCall();
        View video = activity.findViewById(R.id.WP_Video_VideoView);
        View top = activity.findViewById(R.id.WP_Video_Top);

        // In a call the video takes the whole weight of 2, and the top panel is GONE with weight
        // 0. The waiting room splits the space 1 to 1, with the top panel visible again.
        raise(LmiEngine.SHOW_VIDEO, null);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(2f, weight(video), 0f);
        assertEquals(0f, weight(top), 0f);

        raise(LmiEngine.SHOW_WAITINGROOM, null);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(1f, weight(video), 0f);
        assertEquals(1f, weight(top), 0f);
    }

    @Test
    public void theButtonsMuteTheMicrophoneAndSwitchTheCamera()
    {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Both camera features are set before the screen opens. The screen therefore sees two
        // cameras, and the camera button can switch from device 1 to device 0.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        openInCall();
        View microphone = activity.findViewById(R.id.WP_Video_MicrophoneButton);

        // Each click flips the mute, the button's spoken description and the status label; the
        // label disappears when nothing is muted.
        microphone.performClick();
        assertTrue(engine.isMicrophoneMuted());
        assertEquals(activity.getString(R.string.wp_vidyovisit_microphonebuttonoffdescription), microphone.getContentDescription());
        assertEquals("No audio", statusLabel());
        microphone.performClick();
        assertFalse(engine.isMicrophoneMuted());
        assertEquals(activity.getString(R.string.wp_vidyovisit_microphonebuttonondescription), microphone.getContentDescription());
        assertEquals(null, statusLabel());

        assertEquals(1, engine.getCameraDevice());
        activity.findViewById(R.id.WP_Video_CameraButton).performClick();
        assertEquals(0, engine.getCameraDevice());
    }

    @Test
    public void muteEventsMoveTheStreamingStatusAndSendIt()
    {
        openInCall();
        activity.findViewById(R.id.WP_Video_MicrophoneButton).performClick();
        // Waiting for each send before raising the next event keeps the recorded order fixed.
        waitFor(() -> sentStatuses().size() == 2);
        raise(LmiEngine.MUTE_VIDEO, null);
        waitFor(() -> sentStatuses().size() == 3);
        raise(LmiEngine.UNMUTE_AUDIO, null);
        waitFor(() -> sentStatuses().size() == 4);
        raise(LmiEngine.UNMUTE_VIDEO, null);
        waitFor(() -> sentStatuses().size() == 5);

        // Play, PauseAudioOriginator sent as Play, PauseBothOriginator sent as PauseVideoOriginator, ...
        assertEquals(Arrays.asList("1", "1", "2", "2", "1"), sentStatuses());
        assertEquals(VideoStreamStatus.Play, activity.getStreamingStatus());
        // The audit log must hold a StreamingStatus:4 entry, although no request carried 4.
        assertTrue(ShadowLog.getLogsForTag(GeneralUtils.AUDIT_TAG).toString().contains("StreamingStatus:4"));

        // Showing the video disables the video context for a moment: nothing is sent then.
        raise(LmiEngine.SHOW_VIDEO, null);
        raise(LmiEngine.MUTE_AUDIO, null);
        // Idling for 200 ms gives a send time to land; the count staying at 5 shows the MUTE_AUDIO
        // was not sent.
        idleFor(200);
        assertEquals(5, sentStatuses().size());
    }

    @Test
    public void serverMutesLockTheButtonsAndKeepTheUsersOwnMute()
    {
        openInCall();
        View camera = activity.findViewById(R.id.WP_Video_CameraButton);
        View microphone = activity.findViewById(R.id.WP_Video_MicrophoneButton);

        // A server mute makes the camera unclickable, marks it as off and hides the video as
        // INVISIBLE, so the video keeps its space in the layout.
        raise(LmiEngine.SERVER_MUTED_VIDEO, "true");
        assertFalse(camera.isClickable());
        assertEquals(activity.getString(R.string.wp_vidyovisit_camerabuttonoffdescription), camera.getContentDescription());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.WP_Video_VideoView).getVisibility());
        assertEquals("No video", statusLabel());

        // The user mutes the microphone first, so the label combines both mutes. Lifting the
        // server audio mute makes the button clickable again but keeps the user's own off state.
        microphone.performClick();
        raise(LmiEngine.SERVER_MUTED_AUDIO, "true");
        assertFalse(microphone.isClickable());
        assertEquals("No audio and video", statusLabel());
        raise(LmiEngine.SERVER_MUTED_AUDIO, "false");
        assertTrue(microphone.isClickable());
        assertEquals(activity.getString(R.string.wp_vidyovisit_microphonebuttonoffdescription), microphone.getContentDescription());

        // Back in the app while video is muted: the camera is opened again once the server unmutes.
        controller.pause().resume();
        // Counting opens before the server unmute shows exactly one new camera open. The label
        // falls back to No audio because the user's own mute remains.
        int opened = engine.getCameraOpenCount();
        raise(LmiEngine.SERVER_MUTED_VIDEO, "false");
        assertEquals(opened + 1, engine.getCameraOpenCount());
        assertTrue(camera.isClickable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.WP_Video_VideoView).getVisibility());
        assertEquals("No audio", statusLabel());
    }

    @Test
    public void sensorsSetTheOrientationAndConfigurationChangesRelayTheScreen()
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));

        // The magnetometer reading is sent first, and the accelerometer readings then set the
        // orientation: gravity along y maps to 0 and gravity along x maps to 3.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 0, -20, -40 }).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 0 }).build());
        assertEquals(0, engine.getOrientation());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
        assertEquals(3, engine.getOrientation());
        // The engine's value is forced to -5, and a reading that still maps to 3 leaves -5 in
        // place. This shows the orientation is passed on only when it changes.
        engine.setOrientation(-5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0.1f }).build());
        assertEquals(-5, engine.getOrientation());

        LinearLayout toolbar = activity.findViewById(R.id.WP_Video_Toolbar);
        View first = activity.findViewById(R.id.WP_Video_FirstPortraitView);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Applying the same landscape configuration twice checks that a repeated change leaves the
        // layout as a single change would.
        controller.configurationChange(landscape);
        controller.configurationChange(landscape);
        // Landscape lays the main area out horizontally, stacks the toolbar vertically with the
        // first portrait view last, and gives the video weight 1.5.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.findViewById(R.id.WP_Video_Main)).getOrientation());
        assertEquals(LinearLayout.VERTICAL, toolbar.getOrientation());
        assertEquals(first, toolbar.getChildAt(toolbar.getChildCount() - 1));
        assertEquals(1.5f, weight(activity.findViewById(R.id.WP_Video_VideoView)), 0f);

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Going back to portrait restores the horizontal toolbar, puts the first portrait view
        // back at index 0 and sets the video weight to 1.
        controller.configurationChange(portrait);
        assertEquals(LinearLayout.HORIZONTAL, toolbar.getOrientation());
        assertEquals(first, toolbar.getChildAt(0));
        assertEquals(1f, weight(activity.findViewById(R.id.WP_Video_VideoView)), 0f);
    }

    @Test
    public void tappingTheScreenHidesAndShowsTheToolbar()
    {
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));
        View toolbar = activity.findViewById(R.id.WP_Video_Toolbar);
        // The tap target is the third child of the toolbar's parent.
        View cover = ((ViewGroup) toolbar.getParent()).getChildAt(2);

        cover.performClick();
        // Each idleFor(1000) lets the hide or show finish. After the second tap, the toolbar hides
        // again by itself within a further 4500 ms.
        idleFor(1000);
        assertEquals(View.GONE, toolbar.getVisibility());
        cover.performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        idleFor(4500);
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void audioIsRaisedAndFollowsTheHeadset()
    {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 0, so the assertion below shows the screen raised it to the maximum
        // for voice calls.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));

        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(audio.isSpeakerphoneOn());

        // The headset broadcast carries state 1 when a headset is plugged in and 0 when it is
        // unplugged. idle delivers the broadcast before the speakerphone check.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertFalse(audio.isSpeakerphoneOn());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertTrue(audio.isSpeakerphoneOn());
    }
}
