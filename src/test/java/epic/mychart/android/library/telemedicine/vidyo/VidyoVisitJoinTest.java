/*
 * Robolectric tests of joining a video visit. They cover copying the bundled CA certificates, the
 * engine login, and the join and status requests. They also cover the error dialog shown for an
 * unreadable certificate file, a missing user, a wrong PIN, an ended visit or a refused
 * connection.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.vidyo.LmiDeviceManager.LmiEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.Organization;
import epic.mychart.android.library.telemedicine.VideoUser;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.AppPreferences;

public class VidyoVisitJoinTest extends VisitTestBase
{
    /**
     * The path the bundled certificates are copied to; the tests prefill it and then check its
     * contents.
     */
    private final File caFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ca-certificates.crt");

    private String shownMessage()
    {
        // Blocks until a dialog is up, so callers get its message even when the error comes from a
        // background request.
        waitFor(() -> shownDialog() != null);
        return shadowOf(shownDialog()).getMessage().toString();
    }

    @Test
    public void openCopiesTheCertificatesOfAnotherVersionAndLogsIn() throws Exception
    {
        // A stored version of 0.9 differs from 1.0. The old file is therefore overwritten with the
        // bundled raw resource, and 1.0 is stored.
        Files.write(caFile.toPath(), "old".getBytes());
        AppPreferences.putString("LastMyChartVersionVidyoCa", "0.9");
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));
        waitFor(engine::isLoggedIn);

        try (InputStream bundled = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.ca_certificates))
        {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(caFile.toPath()));
        }
        assertEquals("1.0", AppPreferences.getString("LastMyChartVersionVidyoCa", null));
        assertTrue(engine.isInitialized());
        // The portal URL is the test server's URL plus portal, and the login uses the user name
        // from the response.
        assertEquals(server.getUrl() + "portal", engine.getPortalUrl());
        assertEquals("patient", engine.getUsername());
    }

    @Test
    public void anUnreadableCertificateFileOfThisVersionIsKeptAndShowsTheDeviceError() throws Exception
    {
        // Version 1.0 is already stored, so the existing file is kept as it is, and its unreadable
        // contents end in the generic device error.
        Files.write(caFile.toPath(), "not a certificate".getBytes());
        AppPreferences.putString("LastMyChartVersionVidyoCa", "1.0");
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));

        assertEquals(activity.getString(R.string.wp_generic_deviceerror), shownMessage());
        assertFalse(engine.isLoggedIn());
    }

    @Test
    public void aResponseWithoutUserShowsTheError()
    {
        // A null user gives the visit error message and no login.
        open(appointment(true), response("1234", null));

        assertEquals(activity.getString(R.string.wp_videovisit_errormsg), shownMessage());
        assertFalse(engine.isLoggedIn());
    }

    @Test
    public void joinsOnceAndReportsTheConnectionThenPlay()
    {
        build(appointment(true), response("1234", new VideoUser("patient", "secret"))).create();
        // Raised before the looper first runs, this SHOW_VIDEO comes ahead of the login and waits
        // for the connection to be accepted; a second login joins no more.
        engine.raise(LmiEngine.SHOW_VIDEO, null);
        activity = controller.start().postCreate(null).resume().visible().get();
        raise(LmiEngine.LOGIN_SUCCESSFUL, null);
        waitFor(() -> visit.requests.contains("SetStreamingStatus:1"));

        // The exact list shows that joinConference went out once, SetConnectionStatus came before
        // the first Play status, and nothing else was sent.
        assertEquals(Arrays.asList("joinConference", "SetConnectionStatus", "SetStreamingStatus:1"), visit.requests);
        assertTrue(activity.isConnectionAccepted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.WP_Video_VideoView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.WP_Video_Top).getVisibility());
    }

    @Test
    public void aWrongPinShowsTheErrorAndSignsOff()
    {
        // The response carries 9999 instead of the 1234 used by the passing tests. The error
        // appears, the engine logs out, and no connection status is sent.
        open(appointment(true), response("9999", new VideoUser("patient", "secret")));

        assertEquals(activity.getString(R.string.wp_videovisit_errormsg), shownMessage());
        waitFor(() -> !engine.isLoggedIn());
        assertFalse(visit.requests.contains("SetConnectionStatus"));
        assertFalse(activity.isConnectionOk());
    }

    @Test
    public void anEndedVisitShowsTheErrorAndEndsTheCall()
    {
        // With the visit already ended, the screen shows the error, sends EndVideoVisit, gives up
        // audio focus and shows the hangup view. It never sends a Play status.
        visit.ended = true;
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));

        assertEquals(activity.getString(R.string.wp_videovisit_errormsg), shownMessage());
        waitFor(() -> visit.requests.contains("EndVideoVisit"));
        assertFalse(visit.requests.toString(), visit.requests.contains("SetStreamingStatus:1"));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.WP_Video_HangupDialog).getVisibility());

        // The connection was cleared, so a logout leaves the error up.
        raise(LmiEngine.LOGOUT, null);
        assertFalse(activity.isFinishing());
        assertNotNull(shownDialog());
    }

    @Test
    public void aFailedConnectionReachesTheErrorAlert() throws Exception
    {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
        // The request therefore fails with a refused connection, and the exception's text reaches
        // the alert.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        AppConstants.setCurrentOrganization(new Organization("ORG1", "http://127.0.0.1:" + port + "/"));
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));

        assertTrue(shownMessage().contains("refused"));
        assertFalse(activity.isConnectionAccepted());
    }
}
