/*
 * Robolectric checks of what the visit screen shows once it is opened through VisitTestBase, which
 * has already registered a visit and pointed the app at its server before each test. A scheduled
 * visit opens on the waiting room: provider subtitle, doctor icon and halo sized from the display,
 * a toolbar that hides itself, and no camera button on a device without cameras. A visit that is
 * not scheduled shows only its label, and shows the camera button once camera features are
 * declared. A screen started without extras finishes during create.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.telemedicine.VideoUser;

public class VidyoVisitScreenTest extends VisitTestBase
{
    @Test
    public void scheduledVisitOpensOnTheWaitingRoom()
    {
        // Read before open, so the later idle can count the 5 s from the screen's start, less the
        // clock time that open itself used.
        long start = SystemClock.uptimeMillis();
        // Scheduled appointment, with the PIN and credentials that the base registered for the
        // visit, so the join can succeed.
        open(appointment(true), response("1234", new VideoUser("patient", "secret")));

        assertEquals("Follow-Up Visit", ((TextView) activity.findViewById(R.id.WP_Video_TitleLabel)).getText().toString());
        TextView subtitle = activity.findViewById(R.id.WP_Video_SubtitleLabel);
        assertEquals("Waiting for Dr. Ada Lane", subtitle.getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // The icon's side is a third of the shorter display side. On a 480 by 800 display it would
        // be 160, and the halo's height 310.
        int iconSize = Math.min(size.x, size.y) / 3;
        assertEquals(iconSize, activity.findViewById(R.id.WP_Video_DoctorIcon).getLayoutParams().width);
        assertEquals(iconSize + 150, activity.findViewById(R.id.WP_Video_DoctorHalo).getLayoutParams().height);
        // A negative repeat count means the halo animation never stops repeating.
        assertTrue(activity.findViewById(R.id.WP_Video_DoctorHalo).getAnimation().getRepeatCount() < 0);

        View toolbar = activity.findViewById(R.id.WP_Video_Toolbar);
        // The toolbar hides itself 5 s after the screen opened.
        idleFor(start + 4900 - SystemClock.uptimeMillis());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // 4900 ms and then 600 ms more straddle the 5 s mark, with 100 ms before it and 500 ms
        // after it.
        idleFor(600);
        assertEquals(View.GONE, toolbar.getVisibility());

        // Robolectric's device has no cameras: the camera button and its divider are hidden.
        View camera = activity.findViewById(R.id.WP_Video_CameraButton);
        assertEquals(View.GONE, camera.getVisibility());
        // The divider is taken to be the toolbar child right after the camera button, so this
        // depends on the layout order.
        View divider = ((android.view.ViewGroup) toolbar).getChildAt(((android.view.ViewGroup) toolbar).indexOfChild(camera) + 1);
        assertEquals(View.GONE, divider.getVisibility());
    }

    @Test
    public void testVideoShowsItsLabelAndNoSubtitle()
    {
        // Unlike the first test, the device now reports a camera and a front camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera.front", true);
        open(appointment(false), response("1234", new VideoUser("patient", "secret")));

        assertEquals("Test Video", ((TextView) activity.findViewById(R.id.WP_Video_TitleLabel)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.WP_Video_SubtitleLabel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.WP_Video_CameraButton).getVisibility());
    }

    @Test
    public void startedWithoutExtrasFinishesAtOnce()
    {
        // A bare intent that is not built by createIntent, and only create runs, so the activity
        // must finish inside onCreate.
        activity = Robolectric.buildActivity(VidyoVisitActivity.class, new Intent(RuntimeEnvironment.getApplication(), VidyoVisitActivity.class)).create().get();

        assertTrue(activity.isFinishing());
    }
}
