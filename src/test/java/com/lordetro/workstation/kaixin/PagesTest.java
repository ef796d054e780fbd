/*
 * Adds the checklist and OB fragments to the running activity's content view, then drives them
 * through their buttons, popups and dialogs. Rows are read directly from each ChecklistAdapter's
 * cells list by reflection, so every assertion sees the live list the grid shows. The helpers find
 * popups, dialogs and cell views after letting the UI settle. Each test takes one page through
 * save, reload, import, several inquiries, a report file and deletion in select mode, and each
 * step depends on the state the previous step left.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetro.workstation.kaixin.host.Launch;
import com.lordetro.workstation56g.kaixin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * The checklist and OB pages, which the app keeps hidden, shown in the running activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private MainActivity activity;

    private View show(Fragment page) {
        // commitNow attaches the fragment synchronously, so its view exists when getView is read.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        Launch.idleUntil(() -> false, 100);
        return page.getView();
    }

    private static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Depth-first search for the first view of the given type, root included; gives null when
     * there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static View cell(View page, int recycler, int position) {
        // Idling lets the RecyclerView bind after a change, so the holder for the position exists.
        Launch.idleUntil(() -> false, 50);
        return ((RecyclerView) page.findViewById(recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void chooseDatabase(File file) {
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file list must offer the saved database first, and clicking item 0 imports it.
        assertEquals(file.getPath(), list.getListView().getAdapter().getItem(0));
        list.getListView().performItemClick(null, 0, 0);
    }

    private void addChecklistRow(View page, String id, int result) {
        page.findViewById(R.id.addlsBtn).performClick();
        View popup = latestPopup();
        ((EditText) popup.findViewById(R.id.etListID)).setText(id);
        ((WheelView) popup.findViewById(R.id.WheelViewResult)).setCurrentItem(result);
        popup.findViewById(R.id.tvPreServe).performClick();
    }

    @Test
    public void checklistAddEditSaveImportInquireReportDelete() {
        View page = show((activity = Launch.start()).checkListFragment);
        // Four cells per row (number, result, time and note), with row 0 the header, so a fresh
        // page holds 4 cells.
        List<String> rows = rowsOf(page, R.id.recyclerChecklist);

        // A blank ID is rejected with a toast while the popup stays open and no row is added;
        // Cancel then closes it.
        addChecklistRow(page, " ", 0);
        assertEquals(activity.getString(R.string.input_medical_record_number), ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows.size());
        latestPopup().findViewById(R.id.tvCancel).performClick();
        // Wheel result 2 shows as Pregnant and 1 as Sick; each new row is added after the previous
        // one.
        addChecklistRow(page, "A17", 2);
        addChecklistRow(page, "B2", 1);
        assertEquals(List.of("A17", "Pregnant"), rows.subList(4, 6));
        assertEquals(List.of("B2", "Sick"), rows.subList(8, 10));

        // Cell 7 is the first data row's note, and its edit dialog writes the new text into that
        // cell.
        cell(page, R.id.recyclerChecklist, 7).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        find(edit.getWindow().getDecorView(), EditText.class).setText("left horn");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idleUntil(() -> false, 50);
        assertEquals("left horn", rows.get(7));

        page.findViewById(R.id.btnCkSave).performClick();
        // The database is named after the last row's time cell, at index 10; saving also enables
        // Inquire.
        File saved = new File(activity.checkListDir, rows.get(10) + ".db");
        assertTrue(saved.exists());
        assertTrue(page.findViewById(R.id.btnCkInquire).isEnabled());

        // Get Data resets the grid to the header, and importing the saved file restores both rows
        // with the edited note; Save is disabled after an import.
        page.findViewById(R.id.btnCkGetData).performClick();
        assertEquals(4, rows.size());
        page.findViewById(R.id.btnCkImport).performClick();
        chooseDatabase(saved);
        assertEquals(12, rows.size());
        assertEquals("left horn", rows.get(7));
        assertFalse(page.findViewById(R.id.btnCkSave).isEnabled());

        // A result inquiry on spinner position 1 keeps only the Sick row, which becomes the first
        // data row.
        page.findViewById(R.id.btnCkInquire).performClick();
        View inquiry = latestPopup();
        ((CheckBox) inquiry.findViewById(R.id.checkBoxCKResult)).setChecked(true);
        ((Spinner) inquiry.findViewById(R.id.spinnerResult)).setSelection(1);
        inquiry.findViewById(R.id.btnOK).performClick();
        assertEquals(List.of("B2", "Sick"), rows.subList(4, 6));
        assertEquals(8, rows.size());

        page.findViewById(R.id.btnCkInquire).performClick();
        inquiry = latestPopup();
        // The time filter is today to today, using the first ten characters of the shown row's
        // time, and the note filter is horn. They select A17 although the grid showed only B2, so
        // an inquiry searches all the data rather than the rows on screen.
        String today = rows.get(6).substring(0, 10);
        ((CheckBox) inquiry.findViewById(R.id.checkBoxTm)).setChecked(true);
        ((EditText) inquiry.findViewById(R.id.editTmBegin)).setText(today);
        ((EditText) inquiry.findViewById(R.id.editTmEnd)).setText(today);
        ((CheckBox) inquiry.findViewById(R.id.checkBoxNote)).setChecked(true);
        ((EditText) inquiry.findViewById(R.id.editNote)).setText("horn");
        inquiry.findViewById(R.id.btnOK).performClick();
        assertEquals(List.of("A17", "Pregnant"), rows.subList(4, 6));
        assertEquals(8, rows.size());

        page.findViewById(R.id.btnCkReport).performClick();
        // The report is a PNG in reportDir named after the shown row's time.
        assertTrue(new File(activity.reportDir, "checklist_" + rows.get(6) + ".png").length() > 0);

        // A long click enters select mode and shows the delete bar. Clicking cell 4 ticks the only
        // data row, while the header cell 0 cannot be ticked, so the delete leaves only the
        // header.
        cell(page, R.id.recyclerChecklist, 5).performLongClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.DelCKLayout).getVisibility());
        cell(page, R.id.recyclerChecklist, 4).performClick();
        CheckBox box = cell(page, R.id.recyclerChecklist, 4).findViewById(R.id.cellCheck);
        assertTrue(box.isShown() && box.isChecked());
        cell(page, R.id.recyclerChecklist, 0).performClick();
        page.findViewById(R.id.btnCKDel).performClick();
        assertEquals("the header stays", List.of(activity.getString(R.string.str_number)), rows.subList(0, 1));
        assertEquals(4, rows.size());
        // After a delete the data is unsaved again, so Save is enabled.
        assertTrue(page.findViewById(R.id.btnCkSave).isEnabled());
    }

    @SuppressWarnings("unchecked")
    private static List<String> rowsOf(View page, int recycler) {
        try {
            // The field is private, hence the reflection; the adapter keeps the caller's list, so
            // the returned reference follows every later change to the grid.
            java.lang.reflect.Field cells = ChecklistAdapter.class.getDeclaredField("cells");
            cells.setAccessible(true);
            return (List<String>) cells.get(((RecyclerView) page.findViewById(recycler)).getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void obSaveImportInquireReportDelete() {
        View page = show((activity = Launch.start()).obFragment);
        // Six cells per row (time, number, animal, measurement, age and delivery date), so the
        // header alone makes 6.
        List<String> records = rowsOf(page, R.id.recyclerOBlist);
        String[][] data = {
                {"2026-12-01 09:00", "A17", "Cattle", "BPD", "12w03d", "06/16/2027"},
                {"2026-12-02 10:30", "B2", "Dog", "HD", "05w01d", "01/20/2027"},
                {"2026-12-03 11:45", "C9", "Dog", "CRL", "04w06d", "12/28/2026"}};
        // Three rows of six cells are added one cell at a time through addCell.
        for (String[] row : data) for (String cell : row) activity.obFragment.addCell(cell);
        page.findViewById(R.id.btnOBSave).performClick();
        // The database is named after the last row's time cell.
        File saved = new File(activity.obDir, "2026-12-03 11:45.db");
        assertTrue(saved.exists());

        // Get Data resets to the header, and importing restores all three rows: 6 + 18 = 24 cells.
        page.findViewById(R.id.btnOBGetData).performClick();
        assertEquals(6, records.size());
        page.findViewById(R.id.btnOBImport).performClick();
        chooseDatabase(saved);
        assertEquals(24, records.size());

        page.findViewById(R.id.btnOBInquire).performClick();
        View inquiry = latestPopup();
        ((CheckBox) inquiry.findViewById(R.id.checkEDA)).setChecked(true);
        ((EditText) inquiry.findViewById(R.id.editTextEDABeg)).setText("12/20/2026");
        ((EditText) inquiry.findViewById(R.id.editEDAEnd)).setText("01/22/2027");
        inquiry.findViewById(R.id.btnObOK).performClick();
        // Indexes 7 and 13 are the number cells of the first and second shown data rows.
        assertEquals("a delivery range over the new year", List.of(data[1][1], data[2][1]),
                List.of(records.get(7), records.get(13)));
        assertEquals(18, records.size());

        page.findViewById(R.id.btnOBInquire).performClick();
        inquiry = latestPopup();
        ((CheckBox) inquiry.findViewById(R.id.checkBoxAnimal)).setChecked(true);
        ((Spinner) inquiry.findViewById(R.id.spinnerAnimal)).setSelection(3);
        ((CheckBox) inquiry.findViewById(R.id.checkBoxGY)).setChecked(true);
        ((EditText) inquiry.findViewById(R.id.editTextGY)).setText("w06");
        inquiry.findViewById(R.id.btnObOK).performClick();
        assertEquals(List.of(data[2]), List.of(records.subList(6, 12).toArray(new String[0])));
        assertEquals(12, records.size());

        page.findViewById(R.id.btnOBInquire).performClick();
        inquiry = latestPopup();
        ((CheckBox) inquiry.findViewById(R.id.checkBoxTmOB)).setChecked(true);
        ((EditText) inquiry.findViewById(R.id.editTmBeginOB)).setText("2026-12-01");
        ((EditText) inquiry.findViewById(R.id.editTmEndOB)).setText("2026-12-02");
        ((CheckBox) inquiry.findViewById(R.id.checkBoxNumOB)).setChecked(true);
        ((EditText) inquiry.findViewById(R.id.editTextNumOB)).setText("B2");
        inquiry.findViewById(R.id.btnObOK).performClick();
        assertEquals(List.of(data[1]), List.of(records.subList(6, 12).toArray(new String[0])));

        page.findViewById(R.id.btnOBReport).performClick();
        // The OB report is a PNG named after the shown row's time.
        assertTrue(new File(activity.reportDir, "ob_2026-12-02 10:30.png").length() > 0);

        // The long click enters select mode; cell 6 starts the only shown data row, so the delete
        // leaves just the header.
        cell(page, R.id.recyclerOBlist, 7).performLongClick();
        cell(page, R.id.recyclerOBlist, 6).performClick();
        page.findViewById(R.id.btnOBDel).performClick();
        assertEquals(6, records.size());
        // Detaching and reattaching rebuilds the fragment's view, and the list must not reload the
        // deleted rows.
        activity.getSupportFragmentManager().beginTransaction().detach(activity.obFragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(activity.obFragment).commitNow();
        assertEquals("deleted rows stay deleted when the view is rebuilt", 6, records.size());
    }
}
