/*
 * Shows a picture beside a horizontally wrapped copy of itself and the per-pixel difference of the
 * two, so that the shift at which the pattern repeats can be found. processViewer loads the bitmap
 * from the intent and scans candidate shifts with getDarkPixelInfoList. It turns the strongest
 * shifts into buttons and applies the best one through setPosition, which redraws the shifted and
 * difference images and moves the seek bar. The arrow labels, the seek bar and the buttons all
 * lead to setPosition, and selectedOffset is the state they share. One Handler runs both the 100
 * ms image flip and the ad polling. When the stored view count reaches a multiple of five, a
 * full-screen ad is also loaded and shown.
 */
package kr.co.zenvonex.stereogram_viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.util.ArrayList;

public class StereogramViewer extends AppCompatActivity {
    /**
     * -1 lies outside the 0..width range of real offsets, so the first setPosition after a load
     * never hits its early return.
     */
    final int INITIAL_OFFSET = -1;
    final int FULLSCREEN_AD_DISPLAY_CONDITION = 5;
    /**
     * Current column shift; setPosition reads it to skip repeats, and changeSelectedOffset uses it
     * as the base for arrow steps.
     */
    int selectedOffset = INITIAL_OFFSET;
    Bitmap originalBitmap;
    /**
     * Flipped on each playAnimation call; the shifted image is brought forward only while this and
     * isAnimated are both true.
     */
    boolean isOriginalImageDisplayed = true;
    boolean isAnimated = false;
    InterstitialAd mInterstitialAd;
    final Handler handler = new Handler();

    ImageView imageViewOriginalMoved;
    ImageView imageViewOriginalFixed;
    ImageView imageViewSubtracted;
    TextView textViewSeekNow;
    SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stereogram_viewer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initComponents();
        processViewer(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad polling and the animation repost themselves; a closed viewer stops both.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processViewer(intent);
    }

    void initComponents() {
        TextView seekLeft = findViewById(R.id.seek_left);
        TextView seekRight = findViewById(R.id.seek_right);
        SwitchCompat animateSwitch = findViewById(R.id.animate);
        imageViewOriginalMoved = findViewById(R.id.image_move_1);
        imageViewOriginalFixed = findViewById(R.id.image_move_2);
        imageViewSubtracted = findViewById(R.id.image_subtract);
        textViewSeekNow = findViewById(R.id.seek_now);
        seekBar = findViewById(R.id.seek_bar);

        seekLeft.setOnClickListener(v -> changeSelectedOffset(-1));
        seekRight.setOnClickListener(v-> changeSelectedOffset(1));
        // Turning the switch off still runs playAnimation once, which brings the fixed image
        // forward and posts nothing further.
        animateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isAnimated = isChecked;
            playAnimation();
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setPosition calls setProgress, which fires this listener with fromUser false;
                // this check keeps that programmatic update from running setPosition again.
                if(fromUser) {
                    setPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    void processViewer(Intent intent) {
        originalBitmap = getBitmapFromIntent(intent);
        if(originalBitmap == null) return;
        // Reset so that setPosition redraws even when the new picture's best shift equals the
        // previous picture's.
        selectedOffset = INITIAL_OFFSET;

        // Offsets run from 0 to the full width; a shift equal to the width wraps back to the
        // unshifted picture.
        seekBar.setMax(originalBitmap.getWidth());
        imageViewOriginalFixed.setImageBitmap(originalBitmap);
        imageViewSubtracted.setImageBitmap(originalBitmap);

        // Entries are added only on a new maximum, so the last entry is the offset with the most
        // matching pixels.
        ArrayList<DarkPixelInfo> suggestItemArray = getDarkPixelInfoList(originalBitmap);
        setSuggestedOffset(suggestItemArray);
        setPosition(suggestItemArray.get(suggestItemArray.size() - 1).offset);

        // updateViewCount returns the incremented stored count, so the ad branch runs at counts 5,
        // 10, 15 and so on.
        if(updateViewCount() % FULLSCREEN_AD_DISPLAY_CONDITION == 0) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_viewer_fullscreen_id));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            showAd();
        }
    }

    /**
     * A URI from an ACTION_SEND image share overrides the "bitmapUri" extra, and a decoded URI
     * replaces any "bitmap" parcelable extra. With neither, the bundled sample is decoded. A
     * failed URI read returns null, which processViewer treats as nothing to show.
     */
    Bitmap getBitmapFromIntent(Intent intent) {
        Bitmap bitmap = null;
        Uri bitmapUri;
        String bitmapUriString = intent.getStringExtra("bitmapUri");
        bitmap = intent.getParcelableExtra("bitmap");

        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType().startsWith("image/")) {
            bitmapUriString = intent.getClipData().getItemAt(0).getUri().toString();
        }

        if (bitmapUriString != null) {
            try {
                bitmapUri = Uri.parse(bitmapUriString);
                InputStream is = getContentResolver().openInputStream(bitmapUri);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the dimensions into options, without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                options.inSampleSize = calculateInSampleSize(options, 500);
                options.inJustDecodeBounds = false;

                is = getContentResolver().openInputStream(bitmapUri);
                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
        } else if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the sample at its stored pixel size instead of scaling it for
            // screen density.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample, options);
        }

        return bitmap;
    }

    /**
     * Doubles the sample size while width divided by it is still at least reqWidth. For example,
     * with width 2000 and reqWidth 500, the widths 2000, 1000 and 500 all pass, giving 8 and a
     * decoded width of 250. Widths of reqWidth or less return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int inSampleSize = 1;
        int width = options.outWidth;

        if (width > reqWidth) {
            while(width / inSampleSize >= reqWidth)
                inSampleSize *= 2;
        }
        return inSampleSize;
    }

    int updateViewCount() {
        // The count starts from the saved_view_count integer resource when nothing has been stored
        // yet.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int originalViewCount = getResources().getInteger(R.integer.saved_view_count);
        int viewCount = sharedPref.getInt(getString(R.string.saved_view_count_key), originalViewCount);
        viewCount++;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.saved_view_count_key), viewCount);
        // apply writes to disk in the background, but the in-memory value is already updated for
        // the next call.
        editor.apply();
        return viewCount;
    }

    void showAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // This retries every 500 ms until the ad reports that it has loaded or the viewer is
            // destroyed.
            handler.postDelayed(this::showAd, 500);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: at offset 0, a step of -1 clamps back to 0, equals selectedOffset, and so causes no
     * redraw.
     */
    void changeSelectedOffset(int displacement) {
        if(originalBitmap == null) return;
        final int ORIGINAL_BMP_WIDTH = originalBitmap.getWidth();
        int newOffset = selectedOffset + displacement;
        newOffset = Math.max(newOffset, 0);
        newOffset = Math.min(newOffset, ORIGINAL_BMP_WIDTH);
        if(newOffset != selectedOffset) {
            setPosition(newOffset);
        }
    }

    void setPosition(int position) {
        // A repeated position returns early, which skips two full per-pixel passes over the
        // bitmap. With no picture opened, there is nothing to shift.
        if(selectedOffset == position || originalBitmap == null) return;
        selectedOffset = position;

        final int ORIGINAL_BMP_WIDTH = originalBitmap.getWidth();
        final int ORIGINAL_BMP_HEIGHT = originalBitmap.getHeight();

        Bitmap bitmapMove = originalBitmap.copy(originalBitmap.getConfig(), true);

        // At position 0 the copy already equals the original, so the pixel loop is skipped.
        if(position != 0) {
            for(int i = 0; i < ORIGINAL_BMP_WIDTH ; i++) {
                for(int j = 0; j < ORIGINAL_BMP_HEIGHT; j++) {
                    // The outer modulo keeps the column in 0..width-1 even when the sum is
                    // negative. For example, with width 500 and position 100, column 450 takes
                    // column 50, so the picture moves left and wraps around.
                    int movedXOfOriginal = ((i + position) % ORIGINAL_BMP_WIDTH + ORIGINAL_BMP_WIDTH) % ORIGINAL_BMP_WIDTH;
                    bitmapMove.setPixel(i, j, originalBitmap.getPixel(movedXOfOriginal, j));
                }
            }
        }
        imageViewOriginalMoved.setImageBitmap(bitmapMove);

        Bitmap bitmapSubtract = originalBitmap.copy(originalBitmap.getConfig(), true);

        if(position != 0) {
            for (int i = 0; i < ORIGINAL_BMP_WIDTH; i++) {
                for (int j = 0; j < ORIGINAL_BMP_HEIGHT; j++) {
                    int movedXOfOriginal = ((i + position) % ORIGINAL_BMP_WIDTH + ORIGINAL_BMP_WIDTH) % ORIGINAL_BMP_WIDTH;
                    // Each pixel is read before it is overwritten, and the other operand comes
                    // from originalBitmap, so earlier writes never feed later ones. Areas that
                    // repeat at this shift come out near black.
                    bitmapSubtract.setPixel(i, j, byteSubtract(bitmapSubtract.getPixel(i, j),
                                            originalBitmap.getPixel(movedXOfOriginal, j)));
                }
            }
        }
        imageViewSubtracted.setImageBitmap(bitmapSubtract);

        textViewSeekNow.setText(String.format("(%d/%d)", position, ORIGINAL_BMP_WIDTH));
        seekBar.setProgress(position);
    }

    void playAnimation() {
        isOriginalImageDisplayed = !isOriginalImageDisplayed;

        if(isOriginalImageDisplayed && isAnimated) {
            imageViewOriginalMoved.bringToFront();
        } else {
            imageViewOriginalFixed.bringToFront();
        }

        // Reposts itself every 100 ms, so each image stays in front for 100 ms, for as long as
        // isAnimated stays true.
        if(isAnimated)
            handler.postDelayed(this::playAnimation, 100);
    }

    /**
     * Compares the left third of the picture with windows of the same size starting at each column
     * from 10 to just below the third, then at columns within 10 of the middle. For example, at
     * width 600 the window is 200 wide and the offsets are 10..199, then 290..309.
     */
    ArrayList<DarkPixelInfo> getDarkPixelInfoList(Bitmap source) {
        final int ORIGINAL_BMP_WIDTH = source.getWidth();
        final int ORIGINAL_BMP_HEIGHT = source.getHeight();

        final int COMPARE_BMP_WIDTH = ORIGINAL_BMP_WIDTH / 3;
        final int COMPARE_BMP_WIDTH_HALF = ORIGINAL_BMP_WIDTH / 2;

        ArrayList<DarkPixelInfo> darkPixelInfoList = new ArrayList<>();
        int maxDarkPixelCount = 0;
        int darkPixelCount;

        int[] bmpPixels = new int[COMPARE_BMP_WIDTH * ORIGINAL_BMP_HEIGHT];
        int[] tempPixels = new int[COMPARE_BMP_WIDTH * ORIGINAL_BMP_HEIGHT];

        // The reference block is the leftmost third, packed row by row with a stride equal to its
        // own width, matching the layout of tempPixels.
        source.getPixels(bmpPixels, 0, COMPARE_BMP_WIDTH, 0, 0, COMPARE_BMP_WIDTH, ORIGINAL_BMP_HEIGHT);

        for(int i = 10; i < COMPARE_BMP_WIDTH; ++i) {
            source.getPixels(tempPixels, 0, COMPARE_BMP_WIDTH,i, 0, COMPARE_BMP_WIDTH, ORIGINAL_BMP_HEIGHT);
            darkPixelCount = getDarkPixelCount(bmpPixels, tempPixels);

            if(darkPixelCount > maxDarkPixelCount) {
                maxDarkPixelCount = darkPixelCount;
                // Only a new maximum is appended, so both counts and offsets rise along the list.
                darkPixelInfoList.add(new DarkPixelInfo(i, darkPixelCount));
            }
        }

        // maxDarkPixelCount carries over from the first loop, so a middle offset is recorded only
        // if it beats every earlier one.
        for(int i = COMPARE_BMP_WIDTH_HALF - 10; i < COMPARE_BMP_WIDTH_HALF + 10; ++i) {
            source.getPixels(tempPixels, 0, COMPARE_BMP_WIDTH,i, 0, COMPARE_BMP_WIDTH, ORIGINAL_BMP_HEIGHT);
            darkPixelCount = getDarkPixelCount(bmpPixels, tempPixels);

            if(darkPixelCount > maxDarkPixelCount) {
                maxDarkPixelCount = darkPixelCount;
                darkPixelInfoList.add(new DarkPixelInfo(i, darkPixelCount));
            }
        }

        return darkPixelInfoList;
    }

    void setSuggestedOffset(ArrayList<DarkPixelInfo> darkPixelInfoList) {
        int avgDarkPixelCount = 0;
        for (DarkPixelInfo item: darkPixelInfoList
        ) {
            avgDarkPixelCount += item.darkPixelCount;
        }

        // Integer average of the counts; for example, counts 100, 150, 300 and 320 give 870 / 4 =
        // 217.
        avgDarkPixelCount /= darkPixelInfoList.size();
        int addedButtonCount = 0;
        LinearLayout linearLayout = findViewById(R.id.suggest_position_container);
        linearLayout.removeAllViews();

        // Walks from the strongest entry downward and stops at the first entry below the average,
        // after four buttons, or at an offset under 20. With the counts above, 320 and 300 become
        // buttons and 150 ends the walk.
        for(int i = darkPixelInfoList.size() - 1; i >= 0; i--) {
            DarkPixelInfo info = darkPixelInfoList.get(i);
            if (info.darkPixelCount < avgDarkPixelCount || addedButtonCount == 4 || info.offset < 20)
                break;

            Button button = (Button) getLayoutInflater().inflate(R.layout.custom_button, linearLayout, false);
            button.setText(String.valueOf(info.offset));
            button.setTag(info.offset);
            // The tag carries the offset, so a tap jumps straight to that shift.
            button.setOnClickListener(v -> setPosition((int)v.getTag()));
            // Inserting at index 0 while walking backward leaves the buttons in ascending offset
            // order from left to right.
            linearLayout.addView(button, 0);
            addedButtonCount++;
        }
    }

    /**
     * Counts positions where all three channel differences are below 0x19 (25), that is, where the
     * two blocks nearly match. target is indexed by source.length, so the two arrays must have the
     * same length.
     */
    int getDarkPixelCount(int[] source, int[] target) {
        int darkPixelCount = 0;
        for(int i = 0; i < source.length; i++) {
            int resultColor = byteSubtract(source[i], target[i]);
            if((resultColor & 0xff0000) < 0x190000 && (resultColor & 0xff00) < 0x1900 && (resultColor & 0xff) < 0x19) {
                darkPixelCount++;
            }
        }
        return darkPixelCount;
    }

    // Per-channel difference of two ARGB pixels, returned with an opaque alpha.
    int byteSubtract(int aPixel, int bPixel) {
        final int MASK = 0xff000000;
        // Subtraction binds tighter than &, so each channel's difference is masked before
        // Math.abs. For example, red 0x10 minus red 0x20 gives -0x100000, which the mask leaves
        // unchanged, and abs returns 0x100000.
        return Math.abs((aPixel & 0x00ff0000) - (bPixel & 0x00ff0000) & ~0x0000ffff)   | MASK |
                Math.abs((aPixel & 0x0000ff00) - (bPixel & 0x0000ff00) & ~0x000000ff)  |
                Math.abs((aPixel & 0x000000ff) - (bPixel & 0x000000ff));
    }
}
