/*
 * Robolectric tests of the image page and the measure settings popup, driven through the launched
 * MainActivity. The first test fills the image folder, loads it and checks the listed order. It
 * also checks that every file goes to the media scanner, that tapping a picture starts a viewer
 * intent, and that renaming in place works while a failed rename keeps the old path. The second
 * test feeds rejected weights to the settings popup, then saves a valid choice and checks the
 * preferences, the fragment's fields and the reopened popup.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.lordetro.workstation.kaixin.host.Launch;
import com.lordetro.workstation.kaixin.host.MediaStoreStandIn;
import com.lordetro.workstation56g.kaixin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class ImagePageTest {
    /**
     * The folder the image page lists, under the test's external storage.
     */
    private final File images = new File(Environment.getExternalStorageDirectory(), "KX5600G/image");

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void getDataListsAndScansPicturesNewestNameFirstAndBackRenames() throws Exception {
        MainActivity activity = Launch.start();
        // Registered after launch and before the data button is pressed, so it records the scan
        // that this press starts.
        MediaStoreStandIn.register();
        images.mkdirs();
        // Three lowercase image names, one text file and one upper-case JPG, created out of name
        // order. The expected list keeps only the three lowercase images, in descending name
        // order.
        for (String name : new String[]{"DSC001_a.bmp", "DSC003_c.jpg", "DSC002_b.png", "notes.txt", "DSC004.JPG"}) {
            assertTrue(new File(images, name).createNewFile());
        }
        activity.findViewById(R.id.btnImgGetData).performClick();
        List<String> names = new ArrayList<>();
        for (ImageItem item : activity.imageFragment.imageList) names.add(item.getName());
        assertEquals(List.of("DSC003_c.jpg", "DSC002_b.png", "DSC001_a.bmp"), names);
        // All five files are scanned, including the two left out of the list; the scan finishes
        // later, so the test waits up to 3 seconds.
        assertTrue("every file of the folder is scanned", Launch.idleUntil(() -> MediaStoreStandIn.scanned.size() == 5, 3000));

        // Idling lets the grid lay out so view holders exist for the positions used below.
        Launch.idleUntil(() -> false, 200);
        RecyclerView grid = activity.findViewById(R.id.recyclerImg);
        // Position 0 holds the first listed name, so the viewer intent must carry that file's URI.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ultraImg).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(images, "DSC003_c.jpg")), viewer.getData());

        EditText name = grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ultraTxt);
        assertEquals("DSC001_a.bmp", name.getText().toString());
        // A long click makes the name editable, and the back key commits the typed name, renaming
        // both the file on disk and the list entry.
        name.performLongClick();
        name.setText("cow.bmp");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(new File(images, "cow.bmp").exists());
        assertFalse(new File(images, "DSC001_a.bmp").exists());
        assertEquals(new File(images, "cow.bmp").getPath(), activity.imageFragment.imageList.get(2).getPath());

        name.performLongClick();
        // The target's folder does not exist, so the rename fails, the app shows its error toast
        // and the entry keeps the previous path.
        name.setText("no/such.bmp");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("error code 51000", ShadowToast.getTextOfLatestToast());
        assertEquals("a failed rename keeps the name", new File(images, "cow.bmp").getPath(),
                activity.imageFragment.imageList.get(2).getPath());
    }

    @Test
    public void measureSettingsRefuseBadWeightsThenSaveAndReopenOnTheChoice() {
        MainActivity activity = Launch.start();
        activity.findViewById(R.id.MeasBtn).performClick();
        View popup = latestPopup().getContentView();
        EditText weight = popup.findViewById(R.id.etWeight);
        // Empty input gets the prompt to enter a weight; 700, 0 and a non-number get the format
        // error, and the popup stays open each time. 699 is then accepted.
        for (String bad : new String[]{"", "700", "0", "12a"}) {
            weight.setText(bad);
            popup.findViewById(R.id.tvPreServe).performClick();
            // The bad input is used as the assertion message, so a failure names the rejected
            // text.
            assertEquals(bad, activity.getString(bad.isEmpty() ? R.string.input_weight : R.string.input_weight_format_error),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(latestPopup().isShowing());
        }
        // Wheel positions 6 and 1 choose the pair that the preferences then hold as Swine and
        // LEAN.
        weight.setText("699");
        ((WheelView) popup.findViewById(R.id.WheelViewMesureLeft)).setCurrentItem(6);
        ((WheelView) popup.findViewById(R.id.WheelViewMesureRight)).setCurrentItem(1);
        popup.findViewById(R.id.tvPreServe).performClick();
        assertFalse(latestPopup().isShowing());

        // The choice is stored in the meas preferences both by name and by wheel position; the
        // positions restore the wheels when the popup reopens.
        SharedPreferences meas = activity.getSharedPreferences("meas", Context.MODE_PRIVATE);
        assertEquals("699", meas.getString("weight", null));
        assertEquals("Swine", meas.getString("Animal", null));
        assertEquals("LEAN", meas.getString("Formula", null));
        assertEquals(6, meas.getInt("AnimalPos", -1));
        assertEquals(1, meas.getInt("FormulaPos", -1));
        // The fragment's summary text and lean-swine flag change as soon as the settings are
        // saved.
        assertEquals("Swine:LEAN", activity.imageFragment.measureResult);
        assertTrue(activity.imageFragment.isLeanSwine);

        activity.findViewById(R.id.MeasBtn).performClick();
        popup = latestPopup().getContentView();
        assertEquals("699", ((EditText) popup.findViewById(R.id.etWeight)).getText().toString());
        assertEquals(6, ((WheelView) popup.findViewById(R.id.WheelViewMesureLeft)).getCurrentItem());
        assertEquals(1, ((WheelView) popup.findViewById(R.id.WheelViewMesureRight)).getCurrentItem());
    }
}
