/*
 * Each test starts with a fresh server that holds one visit under a key unique to that test. The
 * app's preferences, current organisation and current user are set so that its web-service calls
 * reach that server. Tests open the visit screen through createIntent, with an Appointment and an
 * InitVideoResponse whose conference matches the registered visit. They then drive the main looper
 * with idle, idleFor and waitFor, and inject engine events with raise. The engine is one shared
 * instance: the app listens on it and the server raises on it. Teardown destroys a live activity
 * and always stops the server.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.vidyo.LmiDeviceManager.LmiEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Provider;
import epic.mychart.android.library.appointments.Models.VisitType;
import epic.mychart.android.library.customobjects.Organization;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.VideoUser;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.AppPreferences;
import visitserver.VisitServer;

/**
 * Starts the server stand-in with one visit, sets up the app as a caller would, and opens the
 * visit screen through createIntent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VisitTestBase
{
    /** New for each test, so that a request left over from an earlier test finds no visit. */
    protected final String videoKey = "VK-" + System.nanoTime();

    /**
     * A process-wide singleton, so every test and every server share it, and the listener left by
     * the last activity stays set on it.
     */
    protected final LmiEngine engine = LmiEngine.getInstance();
    protected VisitServer server;
    protected VisitServer.Visit visit;
    protected ActivityController<VidyoVisitActivity> controller;
    protected VidyoVisitActivity activity;

    @Before
    public void startServer() throws Exception
    {
        server = new VisitServer(engine);
        // The key serves as both video key and conference ID. The PIN and credentials are the ones
        // that response("1234", new VideoUser("patient", "secret")) sends.
        visit = server.addVisit(videoKey, videoKey, "1234", "patient", "secret");
        AppPreferences.initialize(RuntimeEnvironment.getApplication());
        // The organisation's URL is the server's, so this must run before appointment() reads the
        // current organisation.
        AppConstants.setCurrentOrganization(new Organization("ORG1", server.getUrl()));
        AppConstants.setCurrentUser("user-1");
    }

    @After
    public void stopServer()
    {
        // controller stays null when a test builds the activity itself, as
        // startedWithoutExtrasFinishesAtOnce does. The short-circuit then never touches activity.
        if (controller != null && !activity.isDestroyed())
        {
            controller.destroy();
        }
        server.stop();
    }

    protected static Appointment appointment(boolean scheduled)
    {
        return new Appointment("DAT-5", false, AppConstants.getCurrentOrganization(), scheduled, new VisitType("Follow-Up Visit"),
                new Provider("Dr. Ada Lane"));
    }

    protected InitVideoResponse response(String pin, VideoUser user)
    {
        // The conference ID is videoKey, and the portal and user-service URLs point at this
        // server, so the join request reaches join() there.
        return new InitVideoResponse(videoKey, new InitVideoResponse.Conference("http://portal.test/v1_1", videoKey, pin,
                server.getUrl() + "portal", server.getUrl() + "services/VidyoPortalUserService"), user);
    }

    /**
     * The controller for the visit screen, not yet created.
     */
    protected ActivityController<VidyoVisitActivity> build(Appointment appointment, InitVideoResponse response)
    {
        // Stored in controller so that stopServer can destroy the activity.
        return controller = Robolectric.buildActivity(VidyoVisitActivity.class,
                VidyoVisitActivity.createIntent(RuntimeEnvironment.getApplication(), appointment, response));
    }

    protected VidyoVisitActivity open(Appointment appointment, InitVideoResponse response)
    {
        // setup() runs create, start and resume and makes the activity visible, all before this
        // returns.
        return activity = build(appointment, response).setup().get();
    }

    /**
     * Opens the visit and waits until it has joined, its connection was accepted and Play was sent.
     */
    protected VidyoVisitActivity openInCall()
    {
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));
        // The server records SetStreamingStatus together with its Status value, so this waits for
        // a request that carried status 1.
        waitFor(() -> visit.requests.contains("SetStreamingStatus:1"));
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    protected static void waitFor(BooleanSupplier condition)
    {
        // Wall clock, not looper time, because the server answers on its own threads in real time.
        // The timeout is about 500 polls of 10 ms each.
        long end = System.currentTimeMillis() + 5000;
        while (true)
        {
            // Posted work runs before every check, and a condition that already holds returns
            // before any timeout test.
            idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle()
    {
        // Runs only the main-looper tasks that are already due, without moving the clock. idleFor
        // also moves the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The far side raises an event, and the activity handles it.
     */
    protected void raise(int event, String value)
    {
        // raise calls the listener at once, on this thread. The idle then runs whatever the
        // listener posted to the main looper.
        engine.raise(event, value);
        idle();
    }

    protected static AlertDialog shownDialog()
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null both when no dialog was created and when the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
