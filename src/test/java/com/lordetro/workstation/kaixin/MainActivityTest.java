/*
 * Launches MainActivity and checks its startup state: the four data folders exist under KX5600G,
 * and the image page is selected and visible while the checklist button is hidden. It also checks
 * that the collapsed panel opens on the expand button and that quit finishes the activity.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.lordetro.workstation.kaixin.host.Launch;
import com.lordetro.workstation56g.kaixin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheImagePageAndQuitFinishes() {
        MainActivity activity = Launch.start();
        // The folders must exist straight after launch, before any page is used.
        for (String folder : new String[]{"image", "checklist", "ob", "report"}) {
            assertTrue(folder, new File(Environment.getExternalStorageDirectory(), "KX5600G/" + folder).isDirectory());
        }
        assertTrue(activity.findViewById(R.id.btnImg).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerImg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCheckList).getVisibility());
        View panel = activity.findViewById(R.id.linearLayoutF);
        // The panel starts collapsed, and one click on the expand button must show it.
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.expandImg).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.btnQuit).performClick();
        assertTrue(activity.isFinishing());
    }
}
