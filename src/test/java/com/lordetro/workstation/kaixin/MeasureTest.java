/*
 * Opens a generated picture in the measuring popup and checks what ScaleView and its control pad
 * show. openPicture appends a float coefficient and further bytes to a BMP, stores an animal and
 * measurement in the meas preferences, launches the activity, taps the first grid picture and
 * waits for ScaleView to get a size; every test starts from that state. Taps are given in view
 * pixels built from scaleView.scale, which is read only after a draw, so lengths in picture pixels
 * come out exact.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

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
        openPicture("Dog", "HD");
    }

    /**
     * Called again by a test that needs another animal and measurement; each call opens a new
     * activity.
     */
    private void openPicture(String animal, String measurement) throws Exception {
        File images = new File(Environment.getExternalStorageDirectory(), "KX5600G/image");
        images.mkdirs();
        picture = Pictures.bmp(new File(images, "DSC001_20261216093005.bmp"), 1);
        // Appended after the image data: a zero byte, then 0.2 as a big-endian float (ByteBuffer's
        // default order), then three more bytes.
        try (FileOutputStream out = new FileOutputStream(picture, true)) {
            out.write(0);
            out.write(ByteBuffer.allocate(4).putFloat(0.2f).array());
            out.write(new byte[]{26, 12, 16});
        }
        // commit writes synchronously, so the values are stored before the activity reads them at
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("meas", 0).edit()
                .putString("weight", "100").putString("Animal", animal).putString("Formula", measurement).commit();
        activity = Launch.start();
        // Idling lets the grid bind so position 0 has a view holder.
        Launch.idleUntil(() -> false, 200);
        RecyclerView grid = activity.findViewById(R.id.recyclerImg);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ultraImg).performClick();
        popup = latestPopup();
        scaleView = popup.findViewById(R.id.scaleView);
        // Measuring needs a laid-out ScaleView, so the test allows up to 2 seconds for it to get a
        // width.
        Launch.idleUntil(() -> scaleView.getWidth() > 0, 2000);
    }

    private static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * A down and an up 50 ms apart at the same point, which the view handles as one tap.
     */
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
        // The draw fills scaleView.scale, the view pixels per picture pixel, which places the taps
        // below.
        draw(scaleView);
        float scale = scaleView.scale;
        // 300 picture pixels at 0.2 mm each: 60 mm; HD 6 cm gives 15 * 6 + 20 = 110 days.
        tap(scaleView, 100, 200);
        // The second tap is 180 and 240 picture pixels from the first, a 3-4-5 triangle of 300
        // pixels.
        tap(scaleView, 100 + 180 * scale, 200 + 240 * scale);
        assertEquals("  60.0mm", scaleView.measureTexts[0]);
        // 110 days are 15 weeks and 5 days.
        assertEquals("15w05d", scaleView.weekTexts[0]);
        Calendar due = Calendar.getInstance();
        // The expected date is 280 - 110 = 170 days from today, formatted day/month/year.
        due.add(Calendar.DAY_OF_YEAR, 280 - 110);
        assertEquals(String.format("%02d/%02d/%d", due.get(Calendar.DAY_OF_MONTH), due.get(Calendar.MONTH) + 1,
                due.get(Calendar.YEAR)), scaleView.dateTexts[0]);

        // One right step moves the end point one view pixel, so the x leg becomes 180 * scale + 1
        // before it is converted back to picture pixels and then to millimetres.
        popup.findViewById(R.id.ivCtrRight).performClick();
        assertEquals(String.format("  %.1fmm", Math.hypot(180 * scale + 1, 240 * scale) / scale * 0.2), scaleView.measureTexts[0]);
        // The middle button confirms the line, after which getCurEDC returns that line's delivery
        // date.
        popup.findViewById(R.id.ivCtrMid).performClick();
        assertEquals(scaleView.dateTexts[0], ScaleView.getCurEDC());
        // The pad no longer moves a confirmed line, so its length stays the same.
        popup.findViewById(R.id.ivCtrRight).performClick();
        assertEquals("the confirmed line stays", String.format("  %.1fmm", Math.hypot(180 * scale + 1, 240 * scale) / scale * 0.2),
                scaleView.measureTexts[0]);
    }

    @Test
    public void theChosenBodyMarkIsDrawnOnThePicture() {
        // Picks the cattle tab and its second mark, then switches to the dog tab before saving.
        popup.findViewById(R.id.btnBodymark).performClick();
        View menu = latestPopup();
        menu.findViewById(R.id.tvCattle).performClick();
        menu.findViewById(R.id.bodymark2).performClick();
        menu.findViewById(R.id.tvdog).performClick();
        menu.findViewById(R.id.tvPreServe).performClick();
        Bitmap drawn = draw(scaleView);
        float scale = scaleView.scale;
        // The sampled point is given in picture pixels and multiplied by scale. After a tab switch
        // it must not show the highlight colour; saving on the same tab must show it.
        int x = (int) ((640 - 190) * scale), y = (int) ((480 - 60) * scale);
        assertNotEquals("no slot is highlighted after the tab switch", Color.rgb(250, 220, 40), drawn.getPixel(x, y));

        popup.findViewById(R.id.btnBodymark).performClick();
        menu = latestPopup();
        menu.findViewById(R.id.tvCattle).performClick();
        menu.findViewById(R.id.bodymark2).performClick();
        menu.findViewById(R.id.tvPreServe).performClick();
        assertEquals(Color.rgb(250, 220, 40), draw(scaleView).getPixel(x, y));
    }

    @Test
    public void backEndsThePadTimer() {
        // Threads alive before the second open, so only the timer that this open starts is
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RecyclerView grid = activity.findViewById(R.id.recyclerImg);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ultraImg).performClick();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by class name, since the timer is a nested class of BodyMarkPopup2.
            if (!before.contains(thread) && thread.getClass().getName().endsWith("BodyMarkPopup2$TimerThread")) timers.add(thread);
        }
        assertEquals(1, timers.size());
        latestPopup().findViewById(R.id.backBtn).performClick();
        // The back button must stop the timer, which gets 1 second to end.
        assertTrue(Launch.idleUntil(() -> !timers.get(0).isAlive(), 1000));
    }

    @Test
    public void noteModeAddsTagsAndDropsEmptyOnes() {
        PictureTagLayout tags = popup.findViewById(R.id.ptAnnotation);
        // The first click turns note mode on, which makes the layout editable.
        popup.findViewById(R.id.btnNote).performClick();
        assertTrue(tags.isEditable());
        tap(tags, 100, 100);
        assertEquals(1, tags.getCount());
        // Tapping elsewhere while the only tag is still empty leaves the count at 1.
        tap(tags, 400, 300);
        assertEquals("the empty tag is removed", 1, tags.getCount());
        ((EditText) tags.getChildAt(0).findViewById(R.id.etPictureTagLabel)).setText("left horn");
        tap(tags, 600, 500);
        assertEquals(2, tags.getCount());
        // The second click turns note mode off, after which taps add no tags.
        popup.findViewById(R.id.btnNote).performClick();
        tap(tags, 200, 600);
        assertEquals("no tags while note mode is off", 2, tags.getCount());
    }

    @Test
    public void saveWritesTheScreenshotBesideThePicture() {
        popup.findViewById(R.id.btnSave).performClick();
        // The screenshot uses the picture's base name plus _1 and a .jpg extension, in the
        // picture's folder.
        File shot = new File(picture.getParent(), "DSC001_20261216093005_1.jpg");
        assertTrue(shot.length() > 0);
    }

    @Test
    public void tapMovesOneStepAndHoldRepeats() {
        draw(scaleView);
        float scale = scaleView.scale;
        tap(scaleView, 100, 200);
        // The second tap is 300 picture pixels to the right and one view pixel lower; 300 * 0.2
        // gives 60.0 mm.
        tap(scaleView, 100 + 300 * scale, 201);
        assertEquals("  60.0mm", scaleView.measureTexts[0]);
        View right = popup.findViewById(R.id.ivCtrRight);
        right.performClick();
        // One click moves the end point by one view pixel, giving legs of 300 * scale + 1 and 1
        // view pixels.
        String oneStep = String.format("  %.1fmm", Math.hypot(300 * scale + 1, 1) / scale * 0.2);
        assertEquals(oneStep, scaleView.measureTexts[0]);

        long now = SystemClock.uptimeMillis();
        // Holding the button down repeats steps; the test waits until the text changes, then keeps
        // holding for 300 ms more.
        right.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(Launch.idleUntil(() -> !scaleView.measureTexts[0].equals(oneStep), 2000));
        Launch.idleUntil(() -> false, 300);
        right.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 5, 5, 0));
        String held = scaleView.measureTexts[0];
        // The hold must have added several steps, reaching at least 60.4 mm.
        assertTrue(held, Double.parseDouble(held.trim().replace("mm", "")) >= 60.4);
        // The click that follows the up event must not add another step.
        right.performClick();
        assertEquals("the click that ends a hold adds no step", held, scaleView.measureTexts[0]);
    }

    @Test
    public void thePadHidesAfterTheThirdConfirmedLine() {
        View pad = popup.findViewById(R.id.rlControl);
        // Three lines are drawn and confirmed in turn; the pad stays visible after the first two
        // and hides after the third.
        for (int line = 0; line < 3; line++) {
            tap(scaleView, 100, 100 + 100 * line);
            tap(scaleView, 300, 150 + 100 * line);
            popup.findViewById(R.id.ivCtrMid).performClick();
            assertEquals(line < 2 ? View.VISIBLE : View.GONE, pad.getVisibility());
        }
        // Choosing straight-line mode afterwards opens a fourth text slot at 0.0 mm.
        scaleView.setMode(ScaleView.ShapeType.STRAIGHT_LINE);
        assertEquals("a fourth measure gets its own text", "  0.0mm", scaleView.measureTexts[3]);
    }

    @Test
    public void ageIsGivenOnlyForAPairWithAFormula() {
        MeasureStore store = activity.imageFragment.measureStore;
        // The store starts on dog and HD: 20 mm is 2 cm, so the result is 15 * 2 + 20 = 50 days; 0
        // mm gives 0.
        assertEquals(15 * 2 + 20, store.getDays(20f));
        assertEquals(0, store.getDays(0f));
        store.setSelection(activity.getString(R.string.dog), activity.getString(R.string.str_GSD));
        assertEquals(6 * 2 + 20, store.getDays(20f));
        store.setSelection(activity.getString(R.string.Feline), activity.getString(R.string.str_BD));
        assertEquals(11 * 2 + 21, store.getDays(20f));
        // Cattle with BPD has no formula, so getDays gives 0, and a drawn line shows zero weeks
        // and a dashed date.
        store.setSelection(activity.getString(R.string.Cattle), activity.getString(R.string.str_BPD));
        assertEquals(0, store.getDays(20f));
        tap(scaleView, 100, 200);
        tap(scaleView, 300, 300);
        assertEquals("00w00d", scaleView.weekTexts[0]);
        assertEquals("--/--/----", scaleView.dateTexts[0]);
    }

    @Test
    public void leanSwineMeasuresTwoLinesAndShowsTheLeanValue() throws Exception {
        // Reopens with Swine and LEAN, replacing the dog and HD state that the @Before call set
        // up.
        openPicture("Swine", "LEAN");
        assertTrue(activity.imageFragment.isLeanSwine);
        draw(scaleView);
        float scale = scaleView.scale;
        // Range 100 pixels (20 mm), lean 50 pixels (10 mm), weight 100:
        // 37 - 0.092 * 100 + 0.643 * 20 + 0.286 * 10 = 43.52.
        tap(scaleView, 100, 100);
        // The first line, 60 by 80 picture pixels and so 100 pixels long, becomes the range; the
        // middle button confirms it and moves on to the lean line.
        tap(scaleView, 100 + 60 * scale, 100 + 80 * scale);
        draw(scaleView);
        assertEquals("  20.0mm", scaleView.rangeText);
        popup.findViewById(R.id.ivCtrMid).performClick();
        tap(scaleView, 200, 400);
        // The second line, 30 by 40 and so 50 pixels, gives the 10 mm length; the lean text shows
        // one decimal place.
        tap(scaleView, 200 + 30 * scale, 400 + 40 * scale);
        draw(scaleView);
        assertEquals("  10.0mm", scaleView.lengthText);
        assertEquals("  43.5", scaleView.leanText);
    }
}
