/*
 * Times DotsProgressBar's highlight on Robolectric's paused main looper by reading its private
 * activeDot field, and checks that the highlight stops once its screen is destroyed.
 */
package fortune.selfiecam.pipselfiecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DotsProgressBarTest {

    @Test
    public void theHighlightMovesADotEach300MsAndTurnsBackAtBothEnds() {
        DotsProgressBar dots = new DotsProgressBar(RuntimeEnvironment.getApplication());
        int[] seen = new int[12];
        // The first idle runs what is already queued, so the first sample is the start position,
        // and each later sample comes 300 ms after the one before.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < seen.length; i++) {
            seen[i] = ReflectionHelpers.getField(dots, "activeDot");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // There are six dots, 0 to 5, and each end is shown once before the highlight turns back.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 1}, seen);
    }

    @Test
    public void theDotsStopWhenTheirScreenCloses() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ViewGroup content = splash.get().findViewById(android.R.id.content);
        // The progress bar is the first child of the layout's root view.
        DotsProgressBar dots = (DotsProgressBar) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        splash.pause().stop().destroy();
        int stopped = ReflectionHelpers.getField(dots, "activeDot");
        // 900 ms would be three steps if the highlight were still moving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(stopped, (int) ReflectionHelpers.getField(dots, "activeDot"));
    }
}
