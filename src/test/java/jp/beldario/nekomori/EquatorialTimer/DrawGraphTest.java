/*
 * Checks DrawGraph by reading the pixels it draws rather than its fields. Tick colours are sampled
 * at computed dial positions. Drawn text is checked by how wide the pixels of its exact colour
 * spread, compared with Paint's measure at the expected size within a few pixels. Every graph is
 * built by the graph helper the way MainActivity sets one up, and then its sizes, themes, times
 * and backgrounds are varied.
 */
package jp.beldario.nekomori.EquatorialTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics makes the bitmaps hold really drawn pixels, which every test reads with
 * getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawGraphTest {
    /**
     * Thema 0 tick colours, lit and dim, for every fifteenth tick, every fifth one and the rest.
     */
    static final int LIT15 = Color.rgb(128, 192, 255), LIT5 = Color.rgb(64, 128, 255), LIT = Color.rgb(0, 64, 255);
    static final int DIM15 = Color.rgb(128, 128, 160), DIM5 = Color.rgb(64, 64, 96), DIM = Color.rgb(32, 32, 48);

    /**
     * Sets opacity before thema, as MainActivity does, since setThema is what applies it.
     */
    static DrawGraph graph(int w, int h, int size, int thema) {
        Context con = RuntimeEnvironment.getApplication();
        DrawGraph g = new DrawGraph(con, con.getResources(), w, h, size);
        g.setOpacity(100);
        g.setThema(thema);
        return g;
    }

    /** The pixel in the middle of tick i on a dial drawn by DrawGraph. */
    static int tick(Bitmap dial, int i) {
        // For size 320: stroke 8, margin 16, radius (320 - 8 - 32) / 2 = 140. Tick 0 lies at -90
        // degrees, the top, at (160, 20), and tick 15 lies clockwise at (300, 160).
        int size = dial.getWidth();
        int stroke = (int)Math.ceil(size / 40.0f), margin = size / 20;
        double radius = (size - stroke - 2 * margin) / 2.0, angle = Math.toRadians(i * 6 - 90);
        return dial.getPixel((int)Math.round(size / 2.0 + radius * Math.cos(angle)),
                             (int)Math.round(size / 2.0 + radius * Math.sin(angle)));
    }

    /** How wide the pixels drawn exactly in colour c spread. */
    static int width(Bitmap b, int c) {
        // With no match, left stays at the width and right at -1, so the result is -width (-320
        // for the dial). That fails a width assertion rather than passing as zero.
        int left = b.getWidth(), right = -1;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only exact matches count, so anti-aliased edges are left out; the tolerances in
                // the assertions allow for that.
                if (b.getPixel(x, y) == c) { left = Math.min(left, x); right = Math.max(right, x); }
            }
        }
        return right - left + 1;
    }

    /** How wide the text's ink is at this size. */
    static float measure(String text, float size) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        Rect bounds = new Rect();
        // getTextBounds gives the ink box for the default Paint, not the advance width.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @Test public void dialLightsTicksUpToTheSecondAndFormatsTheTime() {
        DrawGraph g = graph(320, 470, 320, 0);
        Bitmap dial = g.getTimerBitmap();
        g.setTime(70_000, 0);   // 1:10, so ticks 0..10 are lit
        int[] expected = { LIT15, LIT, LIT5, LIT, DIM, DIM5, DIM15, DIM5 };
        // Ticks 0 and 45 are multiples of 15, and 10, 20 and 55 are multiples of 5; the others
        // take the plain colours.
        int[] ticks    = { 0,     4,   10,   1,   11,  20,   45,    55 };
        for (int i = 0; i < ticks.length; i++) assertEquals("tick " + ticks[i], expected[i], tick(dial, ticks[i]));
        assertEquals(measure("01:10", 64), width(dial, Color.WHITE), 4);
        // 3,725,000 ms is 1 h 2 min 5 s, which switches the text to h:mm:ss at the same size 64.
        g.setTime(3_725_000, 0);
        assertEquals(measure("1:02:05", 64), width(dial, Color.WHITE), 4);
        // The total, here 0, is written below as 0:00:00 at size 32 in its own colour.
        assertEquals(measure("0:00:00", 32), width(dial, Color.rgb(96, 128, 192)), 4);

        // A negative time lights no tick and shows its magnitude, 1234, at size 128 in the STOP
        // button's lit colour.
        g.setTime(-1234, 0);
        assertEquals(DIM15, tick(dial, 0));
        assertEquals(measure("1234", 128), width(dial, Color.rgb(64, 192, 128)), 4);
    }

    @Test public void themesSelectThePaletteAndOpacityTheAlpha() {
        int[][] lit15AndStop = {
            { Color.rgb(128, 192, 255), Color.rgb(64, 192, 128) },   // 0 and any other
            { Color.rgb(32, 96, 128),   Color.rgb(16, 48, 32) },
            { Color.rgb(255, 128, 0),   Color.rgb(128, 0, 0) },
            { Color.rgb(128, 64, 0),    Color.rgb(48, 0, 0) },
            { Color.rgb(128, 192, 255), Color.rgb(64, 192, 128) } };
        for (int thema = 0; thema < lit15AndStop.length; thema++) {
            DrawGraph g = graph(320, 470, 320, thema);
            g.setTime(0, 0);
            assertEquals("thema " + thema, lit15AndStop[thema][0], tick(g.getTimerBitmap(), 0));
            assertEquals("thema " + thema, lit15AndStop[thema][1], g.getStopOnBitmap().getPixel(10, 32));
        }
        DrawGraph g = graph(320, 470, 320, 0);
        g.setOpacity(50);
        g.setTime(0, 0);
        assertEquals(255, Color.alpha(tick(g.getTimerBitmap(), 0)));   // only the next setThema uses it
        g.setThema(0);
        g.setTime(0, 0);
        // 255 * 50 / 100 in integer arithmetic gives this 127.
        assertEquals(127, Color.alpha(tick(g.getTimerBitmap(), 0)));
        assertEquals(127, Color.alpha(g.getStartOnBitmap().getPixel(10, 32)));
    }

    @Test public void buttonsAreSizedForTheOrientationAndDrawnOnAndOff() {
        DrawGraph portrait = graph(320, 470, 320, 0);
        Bitmap[] buttons = { portrait.getStartOnBitmap(), portrait.getStartOffBitmap(), portrait.getPauseOnBitmap(),
                             portrait.getPauseOffBitmap(), portrait.getStopOnBitmap(), portrait.getStopOffBitmap() };
        int[] fills = { LIT, DIM, LIT, DIM, Color.rgb(64, 192, 128), DIM };
        for (int i = 0; i < buttons.length; i++) {
            // Portrait (320 x 470): START and PAUSE are 192 x 64, and STOP is 96 x 64.
            assertEquals(i < 4 ? 192 : 96, buttons[i].getWidth());
            assertEquals(64, buttons[i].getHeight());
            assertEquals("button " + i, fills[i], buttons[i].getPixel(10, 32));
        }
        assertEquals(measure("START", 21), width(portrait.getStartOnBitmap(), Color.WHITE), 8);

        DrawGraph landscape = graph(470, 320, 320, 0);
        // Landscape (470 x 320) gives 120-wide buttons, with PAUSE taller at 96.
        assertEquals(120, landscape.getPauseOffBitmap().getWidth());
        assertEquals(96,  landscape.getPauseOffBitmap().getHeight());
        assertEquals(120, landscape.getStopOnBitmap().getWidth());
        assertEquals(64,  landscape.getStopOnBitmap().getHeight());
    }

    @Test public void backgroundIsADrawableScaledToTheLongerSide() {
        DrawGraph g = graph(320, 470, 320, 0);
        String[] names = { "Default01", "Default02", "Default03", "Default04" };
        int[] colours = { Color.rgb(16, 24, 64), Color.rgb(16, 48, 24), Color.rgb(64, 16, 16), Color.rgb(48, 40, 16) };
        for (int i = 0; i < names.length; i++) {
            g.setBackground(names[i]);
            // A square with the longer screen side, 470 in either orientation. Its centre pixel
            // tells the four drawables apart.
            assertEquals(470, g.getBackgroundBitmap().getWidth());
            assertEquals(470, g.getBackgroundBitmap().getHeight());
            assertEquals(names[i], colours[i], g.getBackgroundBitmap().getPixel(235, 235));
        }
        // A name outside the four leaves no background bitmap.
        g.setBackground("Other");
        assertNull(g.getBackgroundBitmap());

        DrawGraph landscape = graph(470, 320, 320, 0);
        landscape.setBackground("Default02");
        assertEquals(470, landscape.getBackgroundBitmap().getHeight());
    }

    @Test public void typefaceAndMagnificationApplyToTheNextDraw() {
        DrawGraph g = graph(320, 470, 320, 0);
        g.setTypeFace("");
        g.setFontMagnification(1.5f);
        g.setTime(65_000, 0);
        // 1.5 times the usual 64 gives the 96 measured here.
        assertEquals(measure("01:05", 96), width(g.getTimerBitmap(), Color.WHITE), 4);
        // A typeface file that cannot be loaded throws.
        assertThrows(RuntimeException.class, () -> g.setTypeFace("fonts/none.ttf"));
    }

    @Test public void clockShowsTheLocalTimeOnAStripSizedForTheOrientation() {
        DrawGraph g = graph(320, 470, 320, 0);
        Calendar now = Calendar.getInstance();
        g.drawClock();
        Bitmap clock = g.getClockBitmap();
        assertEquals(320, clock.getWidth());
        assertEquals(80, clock.getHeight());
        assertEquals(DIM, clock.getPixel(2, 2));
        // Hour unpadded, minutes padded to two digits, as in 9:05.
        String text = now.get(Calendar.HOUR_OF_DAY) + String.format(":%02d", now.get(Calendar.MINUTE));
        assertEquals(measure(text, 56), width(clock, Color.rgb(96, 128, 192)), 4);

        DrawGraph landscape = graph(470, 320, 320, 0);
        assertEquals(150, landscape.getClockBitmap().getWidth());
        assertEquals(64,  landscape.getClockBitmap().getHeight());
    }

    @Test public void cleanReleasesEveryBitmap() {
        DrawGraph g = graph(320, 470, 320, 0);
        g.setBackground("Default01");
        Bitmap dial = g.getTimerBitmap();
        g.clean();
        // The dial reference taken before clean is recycled, and every getter gives null
        // afterwards.
        assertEquals(true, dial.isRecycled());
        Bitmap[] all = { g.getTimerBitmap(), g.getClockBitmap(), g.getBackgroundBitmap(), g.getStartOnBitmap(),
                         g.getStartOffBitmap(), g.getPauseOnBitmap(), g.getPauseOffBitmap(), g.getStopOnBitmap(),
                         g.getStopOffBitmap() };
        for (Bitmap b : all) assertNull(b);
    }
}
