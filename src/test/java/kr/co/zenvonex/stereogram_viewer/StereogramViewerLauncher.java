/*
 * Runs the viewer as a one-off test under Robolectric with native graphics, picking a launcher or
 * share intent from the image system property. It reads the seek label and the suggestion buttons
 * through StereogramViewerTest's helpers, then draws the whole window into a bitmap and saves it
 * as a PNG.
 */
package kr.co.zenvonex.stereogram_viewer;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the viewer as Android would: `mvn -q test -Dtest=StereogramViewerLauncher [-Dimage=picture.png]`.
 * With an image it sends a Share (action SEND, image/*, the file's URI in the ClipData); without one,
 * the launcher's intent, which shows the bundled sample. It prints what the screen shows and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StereogramViewerLauncher {
    @Test
    public void start() throws Exception {
        String image = System.getProperty("image");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (image != null) {
            // The absolute path keeps the URI usable whatever the working directory is, since
            // Uri.fromFile on a relative path would give a relative file URI.
            Uri uri = Uri.fromFile(new File(image).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_SEND).setType("image/*");
            // The URI goes in the ClipData, not in an extra, just as the test's share() sends it.
            intent.setClipData(ClipData.newRawUri(null, uri));
        }
        // setup() runs the lifecycle through resume and makes the window visible, so the decor
        // view is laid out and has a size when the screen is drawn below.
        StereogramViewer viewer = Robolectric.buildActivity(StereogramViewer.class, intent).setup().get();

        System.out.println("seek_now: " + StereogramViewerTest.seekNow(viewer));
        System.out.println("suggested offsets: " + StereogramViewerTest.suggestions(viewer));

        View screen = viewer.getWindow().getDecorView();
        // The size comes from that layout, and createBitmap rejects a zero width or height.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Relative to the working directory, which under Maven is the project root.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
