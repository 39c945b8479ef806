/*
 * Drives MainActivity through Robolectric's ActivityController, clicking its views and advancing
 * the main looper's clock with idle so elapsedRealtime moves and due ticks run. Button and view
 * images are checked by identity against the activity's DrawGraph. The dial is checked against one
 * drawn by a second DrawGraph with the same sizes.
 */
package jp.beldario.nekomori.EquatorialTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    static Bitmap shown(MainActivity activity, int id) {
        // getCurrent picks the image the state list shows now, so pressed and unpressed bitmaps
        // can be told apart.
        return ((BitmapDrawable)((ImageView)activity.findViewById(id)).getDrawable().getCurrent()).getBitmap();
    }

    /** Whether the dial shows what a DrawGraph set up as the screen sets it up draws for time and total. */
    static boolean dialShows(MainActivity activity, long time, long total) {
        Bitmap dial = shown(activity, R.id.timer);
        // Uses the activity graph's mWidth and mHeight and the dial's width, so the fresh graph
        // lays out the same dial for a sameAs comparison.
        DrawGraph expected = DrawGraphTest.graph(activity.mGraph.mWidth, activity.mGraph.mHeight, dial.getWidth(), 0);
        expected.setTime(time, total);
        return expected.getTimerBitmap().sameAs(dial);
    }

    /**
     * Moves the paused main looper's clock, and with it elapsedRealtime, running every tick that
     * falls due.
     */
    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    @Test public void opensTheScreenWithEveryBitmapAndCleansUp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DrawGraph graph = activity.mGraph;
        assertSame(graph.getBackgroundBitmap(), shown(activity, R.id.background));
        assertEquals(470, graph.getBackgroundBitmap().getWidth());
        assertSame(graph.getClockBitmap(), shown(activity, R.id.clock));
        assertSame(graph.getTimerBitmap(), shown(activity, R.id.timer));
        assertEquals(320, graph.getTimerBitmap().getWidth());
        assertSame(graph.getStartOffBitmap(), shown(activity, R.id.start_pause));
        assertSame(graph.getStopOffBitmap(), shown(activity, R.id.stop));
        assertTrue(dialShows(activity, 0, 0));

        // destroy runs onDestroy, whose clean empties the graph's bitmaps.
        controller.destroy();
        assertNull(graph.getTimerBitmap());
    }

    @Test public void runsHoldsStopsAndSurvivesARotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.start_pause).performClick();
        assertSame(activity.mGraph.getPauseOffBitmap(), shown(activity, R.id.start_pause));
        activity.findViewById(R.id.start_pause).setPressed(true);
        assertSame(activity.mGraph.getPauseOnBitmap(), shown(activity, R.id.start_pause));
        // Ticks land at 1000, 2000 … 5000 ms and the next is due at 6000, so at 5.5 s the dial
        // still shows 5 s.
        idle(5_500);
        assertTrue(dialShows(activity, 5_000, 5_000));

        // Pausing at 5.5 s draws 5500, which shows the same whole second as 5000.
        activity.findViewById(R.id.start_pause).performClick();   // PAUSE
        assertSame(activity.mGraph.getStartOnBitmap(), shown(activity, R.id.start_pause));
        idle(3_000);
        assertTrue(dialShows(activity, 5_000, 5_000));

        activity.findViewById(R.id.start_pause).performClick();   // START again, from 5.5 s
        idle(2_000);
        // Recreating in landscape goes through onSaveInstanceState and a new onCreate. The run
        // keeps counting: 5.5 + 2 + 1 = 8.5 s, shown as 8 s.
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.recreate().get();
        assertEquals(320, shown(activity, R.id.timer).getWidth());
        assertEquals(150, shown(activity, R.id.clock).getWidth());
        assertEquals(120, shown(activity, R.id.stop).getWidth());
        idle(1_000);
        assertTrue(dialShows(activity, 8_000, 8_000));

        activity.findViewById(R.id.stop).performClick();
        // STOP zeroes the time but keeps the total, and with no tick left pending the dial does
        // not change.
        assertTrue(dialShows(activity, 0, 8_000));
        idle(2_000);
        assertTrue(dialShows(activity, 0, 8_000));
    }
}
