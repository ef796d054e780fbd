package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lordetro.workstation.kaixin.host.Launch;
import com.lordetro.workstation.kaixin.host.Pictures;
import com.lordetro.workstation56g.kaixin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * The measuring popup on a BMP that carries a coefficient of 0.2 mm per pixel, with dog and HD
 * chosen in the measure settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {
    private MainActivity activity;
    private View popup;
    private ScaleView scaleView;
    private File picture;

    @Before
    public void openPicture() throws Exception {
        File images = new File(Environment.getExternalStorageDirectory(), "KX5600G/image");
        images.mkdirs();
        picture = Pictures.bmp(new File(images, "DSC001_20261216093005.bmp"), 1);
        try (FileOutputStream out = new FileOutputStream(picture, true)) {
            out.write(0);
            out.write(ByteBuffer.allocate(4).putFloat(0.2f).array());
            out.write(new byte[]{26, 12, 16});
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("meas", 0).edit()
                .putString("Animal", "Dog").putString("Formula", "HD").commit();
        activity = Launch.start();
        Launch.idleUntil(() -> false, 200);
        RecyclerView grid = activity.findViewById(R.id.recyclerImg);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ultraImg).performClick();
        popup = latestPopup();
        scaleView = popup.findViewById(R.id.scaleView);
        Launch.idleUntil(() -> scaleView.getWidth() > 0, 2000);
    }

    private static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aLineShowsLengthAgeAndDeliveryDateAndThePadNudgesIt() {
        assertEquals("Dog:HD", activity.imageFragment.measureResult);
        draw(scaleView);
        float scale = scaleView.scale;
        // 300 picture pixels at 0.2 mm each: 60 mm; HD 6 cm gives 15 * 6 + 20 = 110 days.
        tap(scaleView, 100, 200);
        tap(scaleView, 100 + 180 * scale, 200 + 240 * scale);
        assertEquals("  60.0mm", scaleView.measureTexts[0]);
        assertEquals("15w05d", scaleView.weekTexts[0]);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 280 - 110);
        assertEquals(String.format("%02d/%02d/%d", due.get(Calendar.DAY_OF_MONTH), due.get(Calendar.MONTH) + 1,
                due.get(Calendar.YEAR)), scaleView.dateTexts[0]);

        popup.findViewById(R.id.ivCtrRight).performClick();
        assertEquals(String.format("  %.1fmm", Math.hypot(180 * scale + 1, 240 * scale) / scale * 0.2), scaleView.measureTexts[0]);
        popup.findViewById(R.id.ivCtrMid).performClick();
        assertEquals(scaleView.dateTexts[0], ScaleView.getCurEDC());
        popup.findViewById(R.id.ivCtrRight).performClick();
        assertEquals("the confirmed line stays", String.format("  %.1fmm", Math.hypot(180 * scale + 1, 240 * scale) / scale * 0.2),
                scaleView.measureTexts[0]);
    }

    @Test
    public void theChosenBodyMarkIsDrawnOnThePicture() {
        popup.findViewById(R.id.btnBodymark).performClick();
        View menu = latestPopup();
        menu.findViewById(R.id.tvCattle).performClick();
        menu.findViewById(R.id.bodymark2).performClick();
        menu.findViewById(R.id.tvPreServe).performClick();
        Bitmap drawn = draw(scaleView);
        float scale = scaleView.scale;
        int pixel = drawn.getPixel((int) ((640 - 190) * scale), (int) ((480 - 60) * scale));
        assertEquals(Color.rgb(250, 220, 40), pixel);
    }

    @Test
    public void noteModeAddsTagsAndDropsEmptyOnes() {
        PictureTagLayout tags = popup.findViewById(R.id.ptAnnotation);
        popup.findViewById(R.id.btnNote).performClick();
        assertTrue(tags.isEditable());
        tap(tags, 100, 100);
        assertEquals(1, tags.getCount());
        tap(tags, 400, 300);
        assertEquals("the empty tag is removed", 1, tags.getCount());
        ((EditText) tags.getChildAt(0).findViewById(R.id.etPictureTagLabel)).setText("left horn");
        tap(tags, 600, 500);
        assertEquals(2, tags.getCount());
        popup.findViewById(R.id.btnNote).performClick();
        tap(tags, 200, 600);
        assertEquals("no tags while note mode is off", 2, tags.getCount());
    }

    @Test
    public void saveWritesTheScreenshotBesideThePicture() {
        popup.findViewById(R.id.btnSave).performClick();
        File shot = new File(picture.getParent(), "DSC001_20261216093005_1.jpg");
        assertTrue(shot.length() > 0);
    }
}
