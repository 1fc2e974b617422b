/*
 * Drives the viewer through intents, clicks, seek-bar callbacks and the main looper's clock, and
 * checks the seek label, the seek bar, the suggestion buttons and the drawn bitmaps. Pictures are
 * random-dot patterns with a known repeat, written as PNGs to a temporary folder and shared by
 * URI, so the offset the viewer finds can be checked against the period. The static helpers are
 * also used by StereogramViewerLauncher.
 */
package kr.co.zenvonex.stereogram_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StereogramViewerTest {
    /**
     * Holds the shared PNGs, and it is emptied after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A random-dot picture 40 px high whose pattern repeats every period pixels. */
    static Bitmap randomDots(int width, int period) {
        // Seeded by the width, so the same width always gives the same dots.
        Random random = new Random(width);
        int[] tile = new int[period * 40];
        for (int i = 0; i < tile.length; i++) tile[i] = random.nextBoolean() ? 0xff000000 : 0xffffffff;
        int[] pixels = new int[width * 40];
        // i / width is the row and i % width the column, and the column taken modulo the period
        // picks the tile column. For width 240, period 40 and i = 250, this gives row 1, column 10
        // and tile[50]. Each row repeats every period pixels, but the rows differ.
        for (int i = 0; i < pixels.length; i++) pixels[i] = tile[i / width * period + i % width % period];
        return Bitmap.createBitmap(pixels, width, 40, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the picture as a lossless PNG and shares it the way the launcher does, with its file
     * URI in the ClipData.
     */
    Intent share(int width, int period) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            randomDots(width, period).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png");
        intent.setClipData(ClipData.newRawUri(null, Uri.fromFile(file)));
        return intent;
    }

    /**
     * setup() finishes create, start, resume and visible, so decoding and the repeat search are
     * done by the time the viewer is returned.
     */
    static StereogramViewer start(Intent intent) {
        return Robolectric.buildActivity(StereogramViewer.class, intent).setup().get();
    }

    static String seekNow(StereogramViewer viewer) {
        return viewer.textViewSeekNow.getText().toString();
    }

    /**
     * Joins the buttons' text with spaces, and trim drops the leading one. An empty container
     * gives "".
     */
    static String suggestions(StereogramViewer viewer) {
        LinearLayout container = viewer.findViewById(R.id.suggest_position_container);
        StringBuilder offsets = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            offsets.append(' ').append(((TextView) container.getChildAt(i)).getText());
        }
        return offsets.toString().trim();
    }

    /**
     * Takes offset and count pairs, and an odd number of arguments throws on i + 1.
     */
    static ArrayList<DarkPixelInfo> found(int... offsetsAndCounts) {
        ArrayList<DarkPixelInfo> list = new ArrayList<>();
        for (int i = 0; i < offsetsAndCounts.length; i += 2) list.add(new DarkPixelInfo(offsetsAndCounts[i], offsetsAndCounts[i + 1]));
        return list;
    }

    /**
     * Assumes the view holds a BitmapDrawable, and anything else throws ClassCastException.
     */
    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void opensSharedPictureExtrasOrSample() throws IOException {
        // A 240 px picture keeps its full width.
        assertEquals(240, start(share(240, 40)).originalBitmap.getWidth());

        // A picture 1000 px wide is decoded at a quarter, so its 80 px repeat becomes 20.
        Intent extra = new Intent().putExtra("bitmapUri", share(1000, 80).getClipData().getItemAt(0).getUri().toString());
        assertEquals("(20/250)", seekNow(start(extra)));

        // A bitmap passed directly as an extra is used at its own width, 120, and its repeat of 30
        // is found.
        assertEquals("(30/120)", seekNow(start(new Intent().putExtra("bitmap", randomDots(120, 30)))));
        // With no picture the viewer shows the sample, which this assertion fixes at 300 px wide.
        assertEquals(300, start(new Intent(Intent.ACTION_MAIN)).originalBitmap.getWidth());
    }

    @Test
    public void unreadablePictureLeavesViewerEmpty() {
        // The file does not exist, so no picture is loaded. The arrow, the seek bar and the label
        // must then do nothing rather than throw.
        StereogramViewer viewer = start(new Intent().putExtra("bitmapUri", "file:///missing/picture.png"));
        assertNull(viewer.originalBitmap);
        viewer.findViewById(R.id.seek_left).performClick();
        // The shadow exposes the listener, so the test calls it directly; true marks the change as
        // coming from the user.
        shadowOf(viewer.seekBar).getOnSeekBarChangeListener().onProgressChanged(viewer.seekBar, 10, true);
        assertEquals("", seekNow(viewer));
        assertNull(viewer.imageViewSubtracted.getDrawable());
    }

    @Test
    public void newIntentOpensNewPicture() throws IOException {
        ActivityController<StereogramViewer> controller = Robolectric.buildActivity(StereogramViewer.class, share(240, 40)).setup();
        controller.newIntent(share(300, 40));
        // The second intent replaces the picture, and both the label and the moved image follow
        // the 300 px width.
        assertEquals("(40/300)", seekNow(controller.get()));
        assertEquals(300, shown(controller.get().imageViewOriginalMoved).getWidth());
    }

    @Test
    public void findsRepeatAndSuggestsIt() throws IOException {
        StereogramViewer viewer = start(share(240, 40));
        // The label reads (offset/width). The seek bar's maximum is the width, and it starts at
        // the repeat that was found.
        assertEquals("(40/240)", seekNow(viewer));
        assertEquals(240, viewer.seekBar.getMax());
        assertEquals(40, viewer.seekBar.getProgress());
        assertEquals("40", suggestions(viewer));

        viewer.findViewById(R.id.seek_right).performClick();
        LinearLayout container = viewer.findViewById(R.id.suggest_position_container);
        // Tapping the only suggestion brings the offset back from 41 to 40.
        container.getChildAt(0).performClick();
        assertEquals("(40/240)", seekNow(viewer));
    }

    @Test
    public void movesByHandAndRedraws() throws IOException {
        StereogramViewer viewer = start(share(240, 40));
        viewer.findViewById(R.id.seek_left).performClick();
        assertEquals("(39/240)", seekNow(viewer));
        viewer.findViewById(R.id.seek_right).performClick();
        viewer.findViewById(R.id.seek_right).performClick();
        assertEquals("(41/240)", seekNow(viewer));

        // With offset 100 the moved image is the original shifted left and wrapped, so moved x
        // equals original (x + 100) mod 240: x = 0 shows column 100, and x = 140 shows column 0.
        shadowOf(viewer.seekBar).getOnSeekBarChangeListener().onProgressChanged(viewer.seekBar, 100, true);
        Bitmap original = viewer.originalBitmap;
        assertEquals("(100/240)", seekNow(viewer));
        assertEquals(original.getPixel(100, 0), shown(viewer.imageViewOriginalMoved).getPixel(0, 0));
        assertEquals(original.getPixel(0, 5), shown(viewer.imageViewOriginalMoved).getPixel(140, 5));
        // Each pixel of the subtracted image is byteSubtract of the original at x and at x +
        // offset.
        assertEquals(viewer.byteSubtract(original.getPixel(7, 3), original.getPixel(107, 3)),
                shown(viewer.imageViewSubtracted).getPixel(7, 3));

        // At offset 0 both the moved and the subtracted views show the original itself.
        shadowOf(viewer.seekBar).getOnSeekBarChangeListener().onProgressChanged(viewer.seekBar, 0, true);
        assertTrue(shown(viewer.imageViewOriginalMoved).sameAs(original));
        assertTrue(shown(viewer.imageViewSubtracted).sameAs(original));
    }

    @Test
    public void animationTakesTurnsUntilSwitchedOff() throws IOException {
        // Not made visible: a visible switch slides its thumb in frames that move the clock on.
        ActivityController<StereogramViewer> controller = Robolectric.buildActivity(StereogramViewer.class, share(240, 40)).create().start().resume();
        StereogramViewer viewer = controller.get();
        FrameLayout frame = (FrameLayout) viewer.imageViewOriginalFixed.getParent();
        SwitchCompat animate = viewer.findViewById(R.id.animate);
        animate.setChecked(true);
        // Child 1 of the frame is drawn on top, and it swaps every 100 ms while the switch is on.
        assertSame(viewer.imageViewOriginalFixed, frame.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(viewer.imageViewOriginalMoved, frame.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(viewer.imageViewOriginalFixed, frame.getChildAt(1));

        animate.setChecked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(viewer.imageViewOriginalFixed, frame.getChildAt(1));
        // A next task time of zero means nothing is left queued, so turning the switch off removed
        // the pending swap.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        animate.setChecked(true);
        // Destroying the viewer while the animation runs must also leave no queued swap.
        controller.pause().stop().destroy();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void showsAdOnEveryFifthView() {
        // The view count carries over between activities in this test, so only the fifth start
        // gets an ad. The stub loads it at once and shows it, logging one line.
        for (int view = 1; view < 5; view++) {
            assertNull(start(new Intent()).mInterstitialAd);
        }
        assertTrue(start(new Intent()).mInterstitialAd.isLoaded());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        // An ad that has not loaded yet is polled for only until the viewer is destroyed.
        ActivityController<StereogramViewer> controller = Robolectric.buildActivity(StereogramViewer.class).setup();
        InterstitialAd lateAd = new InterstitialAd(controller.get());
        controller.get().mInterstitialAd = lateAd;
        // The ad is not loaded yet, so showAd keeps checking. Destroying the viewer must stop
        // that, so loading it afterwards shows nothing and the log still has one line.
        controller.get().showAd();
        controller.pause().stop().destroy();
        lateAd.loadAd(new AdRequest.Builder().build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void upFinishesViewer() {
        StereogramViewer viewer = start(new Intent());
        // The Up button finishes the activity.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void sampleSizeHalvesUntilUnderRequestedWidth() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1800;
        // For 1800 px, a sample size of 2 still leaves 900 px, over 500, while 4 gives 450. A
        // width equal to the requested one stays at 1.
        assertEquals(4, StereogramViewer.calculateInSampleSize(options, 500));
        options.outWidth = 500;
        assertEquals(1, StereogramViewer.calculateInSampleSize(options, 500));
    }

    @Test
    public void pixelsUnder0x19ApartInEveryChannelCount() {
        StereogramViewer viewer = new StereogramViewer();
        // byteSubtract takes the absolute difference of each channel and keeps alpha at ff: 10 and
        // 30 give 20, 20 and 20 give 00, 30 and 10 give 20.
        assertEquals(0xff200020, viewer.byteSubtract(0xff102030, 0xff302010));
        int[] black = {0xff000000, 0xff000000, 0xff000000, 0xff000000};
        // Only the pair 18 apart in every channel counts. A difference of 0x19 in any single
        // channel excludes the pixel.
        assertEquals(1, viewer.getDarkPixelCount(black, new int[]{0xff181818, 0xff190000, 0xff001900, 0xff000019}));
    }

    @Test
    public void arrowsKeepOffsetWithinWidth() throws IOException {
        StereogramViewer viewer = start(share(240, 40));
        viewer.setPosition(0);
        viewer.changeSelectedOffset(-1);
        // The left arrow stops at 0 and the right arrow at the width.
        assertEquals("(0/240)", seekNow(viewer));
        viewer.setPosition(240);
        viewer.changeSelectedOffset(1);
        assertEquals("(240/240)", seekNow(viewer));
    }

    @Test
    public void suggestionsStopBelowAverageAfterFourOrUnderTwenty() {
        StereogramViewer viewer = start(new Intent());
        // The average count is about 767, so 20 with 100 is dropped. Five offsets tie at 900, but
        // only four are shown, and 25 is the one left out.
        viewer.setSuggestedOffset(found(20, 100, 25, 900, 30, 900, 40, 900, 50, 900, 60, 900));
        assertEquals("30 40 50 60", suggestions(viewer));
        // The average is 400, so only 40 is above it.
        viewer.setSuggestedOffset(found(25, 100, 30, 200, 40, 900));
        assertEquals("40", suggestions(viewer));
        // 19 is dropped for being under 20, and 20 and 40 remain.
        viewer.setSuggestedOffset(found(19, 900, 20, 900, 40, 900));
        assertEquals("20 40", suggestions(viewer));
    }
}
