/*
 * Robolectric tests of how a video visit ends or goes to the background. They cover the hangup
 * confirmation, unexpected logouts and engine errors with their result codes, the paused status,
 * the ongoing notification, the background timeout and the cleanup on destroy.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;

import com.vidyo.LmiDeviceManager.LmiEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.lifecycle.ActivityLifecycleTracker;
import epic.mychart.android.library.telemedicine.StreamingStatusService;
import epic.mychart.android.library.utilities.GeneralUtils;

public class VidyoVisitLeaveTest extends VisitTestBase
{
    /**
     * Returns the error code the activity put in its result intent, or null when it set no result
     * or no error.
     */
    private String resultError()
    {
        Intent result = shadowOf(activity).getResultIntent();
        return result == null ? null : result.getStringExtra("vidyo_result_error_key");
    }

    private NotificationManager notifications()
    {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void hangingUpAsksFirstThenEndsTheVisit()
    {
        openInCall();
        // The back press opens a dialog, which is cancelled before the hangup button is tried.
        activity.onBackPressed();
        shownDialog().cancel();
        activity.findViewById(R.id.WP_Video_HangupButton).performClick();
        // The negative button keeps the call going: no dialog is left, the engine is still logged
        // in and the activity is not finishing.
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shownDialog());
        assertTrue(engine.isLoggedIn());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.WP_Video_HangupButton).performClick();
        // The positive button ends the call. The title switches to the hangup text, the main area
        // goes away, the engine logs out and the activity finishes without an error. EndVideoVisit
        // is sent asynchronously afterwards.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.wp_videovisit_hangup), activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.WP_Video_Main).getVisibility());
        assertFalse(engine.isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.WP_Video_HangupDialog).getVisibility());
        assertTrue(activity.isFinishing());
        assertNull(resultError());
        waitFor(() -> visit.requests.contains("EndVideoVisit"));
    }

    @Test
    public void aLogoutTheUserDidNotAskForFinishesWithLostInternetOnceTheDialogCloses()
    {
        openInCall();
        activity.onBackPressed();
        AlertDialog dialog = shownDialog();
        // A logout while a dialog is open does not finish the activity at once; the finish and the
        // lost_internet result wait until that dialog is dismissed.
        raise(LmiEngine.LOGOUT, null);
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("vidyo_error_lost_internet", resultError());
    }

    @Test
    public void engineErrorsSetTheResultOrShowTheAlert()
    {
        openInCall();
        // KICKED_OUT before LOGOUT makes the result kicked_out instead of the lost_internet code
        // from the previous test.
        raise(LmiEngine.KICKED_OUT, null);
        raise(LmiEngine.LOGOUT, null);
        assertEquals("vidyo_error_kicked_out", resultError());
        assertTrue(activity.isFinishing());

        raise(LmiEngine.ERROR, null);
        assertEquals(activity.getString(R.string.wp_videovisit_errormsg), shadowOf(shownDialog()).getMessage().toString());
        // 99 matches no engine message, so it is only written to the audit log as UNKNOWN_MESSAGE.
        raise(99, null);
        assertTrue(ShadowLog.getLogsForTag(GeneralUtils.AUDIT_TAG).toString().contains("unknown message: UNKNOWN_MESSAGE"));
    }

    @Test
    public void pausingSendsThePausedStatusAndPostsTheNotification()
    {
        openInCall();
        controller.pause();
        assertFalse(engine.isStreamsEnabled());
        assertNotNull(shadowOf(notifications()).getNotification(R.id.wp_VideoCallNotification));
        // Robolectric only records the intent of a started service. The extra 2 is the paused
        // status, and the default of 0 would reveal a missing extra.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(2, sent.getIntExtra("streamingstatusvalue", 0));

        // The service is then created and run by hand, and it stops itself after
        // SetStreamingStatus:2 has been sent.
        ServiceController<StreamingStatusService> service = Robolectric.buildService(StreamingStatusService.class, sent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(visit.requests.contains("SetStreamingStatus:2"));

        // Resuming turns the streams back on and removes the notification posted on pause.
        controller.resume();
        assertTrue(engine.isStreamsEnabled());
        assertNull(shadowOf(notifications()).getNotification(R.id.wp_VideoCallNotification));
    }

    @Test
    public void theBackgroundTimeoutSignsOff()
    {
        openInCall();
        controller.pause();
        // Idling one second past IDLE_TIMEOUT_MILLIS while paused lets the background timeout
        // fire. The timeout logs out, sets its result code and clears the notification.
        idleFor(ActivityLifecycleTracker.IDLE_TIMEOUT_MILLIS + 1000);

        assertEquals("vidyo_error_background_timeout", resultError());
        assertFalse(engine.isLoggedIn());
        assertNull(shadowOf(notifications()).getNotification(R.id.wp_VideoCallNotification));
    }

    @Test
    public void destroyingUninitializesTheEngineAndRestoresTheWindow()
    {
        openInCall();
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(activity));
        controller.pause().stop().destroy();

        assertFalse(shadowOf(sensors).hasListener(activity));
        assertFalse(engine.isInitialized());
        // After destroy, an engine event no longer sets a result, the keep-screen-on flag is
        // cleared, and the volume controls no longer follow the voice-call stream.
        raise(LmiEngine.KICKED_OUT, null);
        assertNull(resultError());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
    }
}
