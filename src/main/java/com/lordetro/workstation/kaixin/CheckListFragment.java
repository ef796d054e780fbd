/*
 * Shows a checklist as a four-column grid (number, result, time, note) built on one flat list of
 * strings, where each run of four cells is a row and the first four cells are the header. Rows are
 * added through an option popup, notes are edited in place, and rows are selected and deleted in
 * an edit mode entered by long press. The list is saved to an SQLite file holding one checklist
 * table, can be replaced by the rows of a .db file picked from external storage, and can be
 * filtered with a parameterized query. It can also be drawn to a PNG report. The save and inquire
 * buttons are toggled after each step to show whether the grid has unsaved changes or was loaded
 * from a database.
 */
package com.lordetro.workstation.kaixin;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetro.workstation56g.kaixin.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CheckListFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * Cells in row-major order: index i is in column i % 4 and grid row i / 4. Indices 0 to 3 are
     * the header, so n data rows take 4 + 4n strings.
     */
    private List<String> rows = new ArrayList<>();
    private ChecklistAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Cells per row. It sets the grid span and the row stride in every loop over rows, and it
     * matches the four columns of the checklist table.
     */
    final int columnCount = 4;
    SQLiteDatabase database;
    /**
     * Path of the database last imported or saved. The inquire OK handler runs no query while it
     * is null.
     */
    String databasePath;
    /**
     * Absolute paths of the .db files found by the last scan; the import dialog's tapped index is
     * looked up here.
     */
    List<String> databaseFiles = new ArrayList<>();
    private View inquireView;
    private PopupWindow inquirePopup;
    /**
     * True from a long press until the quit button; while set, taps select rows instead of editing
     * notes.
     */
    private boolean editMode = false;
    /**
     * Grid positions of the first cell of each selected row; header positions are never added.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    private List<OptionItem> options;

    /**
     * Four selectable results with ids 1 to 4, handed to the option popup.
     */
    private void initOptions() {
        options = new ArrayList<>();
        options.add(new OptionItem(1, MainActivity.instance.getString(R.string.str_maybe)));
        options.add(new OptionItem(2, MainActivity.instance.getString(R.string.str_sick)));
        options.add(new OptionItem(3, MainActivity.instance.getString(R.string.str_pregnancy)));
        options.add(new OptionItem(4, MainActivity.instance.getString(R.string.str_noPregnancy)));
    }

    /**
     * The popup returns an id and the chosen text. These become the number and result cells of a
     * new row, followed by the current time and a blank note.
     */
    private void showOptionPicker() {
        ListInputPopup popup = new ListInputPopup(
                getActivity(),
                options,
                (String id, String result) -> {
                    addRow(id);
                    addRow(result);
                    // Calendar.MONTH counts from zero, hence the +1. Zero-padded "yyyy-MM-dd
                    // HH:mm" text sorts in time order, which the inquiry's BETWEEN on ckDate
                    // relies on.
                    String dateTime = String.format("%04d-%02d-%02d %02d:%02d",
                            Calendar.getInstance().get(Calendar.YEAR),
                            Calendar.getInstance().get(Calendar.MONTH) + 1,
                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                            Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                            Calendar.getInstance().get(Calendar.MINUTE)
                    );
                    addRow(dateTime);
                    // The activity's blank padding fills the note column, so the new row keeps
                    // exactly four cells.
                    addRow(((MainActivity) getActivity()).padding);
                }
        );

        popup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Lists the .db files in the checklist folder on external storage; picking one replaces the
     * grid with that file's rows.
     */
    private void importDatabase() {

        // If storage is not mounted, or the folder cannot be listed, databaseFiles is not cleared,
        // so the dialog shows the paths from the previous scan.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String strPath = Environment.getExternalStorageDirectory().getPath() + "/KX5600G/checklist/";
            File file = new File(strPath);
            if(file.isDirectory())
            {

                if(file.listFiles() != null)
                {
                    databaseFiles.clear();
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        String strFile = files[i].getAbsolutePath();

                        if(strFile.endsWith(".db"))
                        {
                            databaseFiles.add(strFile);
                        }

                    }
                }
            }
        }

        String[] fileArray = databaseFiles.toArray(new String[databaseFiles.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.database);
        builder.setTitle(R.string.str_database);
        builder.setItems(
                fileArray, (dialog, which) -> {

                    rootView.findViewById(R.id.btnCkSave).setEnabled(false);
                    rootView.findViewById(R.id.btnCkInquire).setEnabled(true);
                    databasePath = databaseFiles.get(which);
                    // "which" indexes fileArray, which was built from databaseFiles in the same
                    // order.
                    database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    try
                    {
                        // Resets the grid to the header first, so imported rows don't follow the
                        // rows already shown.
                        reloadChecklist();
                        // select all checklists from database
                        Cursor cr = database.rawQuery("select * from checklist", null);

                        while (cr.moveToNext())
                        {
                            // select * returns ckNumber, ckResult, ckDate and ckNote in the order
                            // the save handler created them, so result column i maps to grid
                            // column i.
                            for(int i = 0; i < columnCount; i++)
                            {
                                addRow(cr.getString(i));
                            }
                        }
                        cr.close();
                        // addRow enables save for every cell it appends, so save is turned off
                        // again here: the rows just loaded match the file.
                        rootView.findViewById(R.id.btnCkSave).setEnabled(false);
                        rootView.findViewById(R.id.btnCkInquire).setEnabled(true);
                    }catch (SQLiteException e)
                    {
                        Log.d("database", "open error \r\n");
                    }
                    // Reached whether or not the query threw, so the database is closed either
                    // way.
                    database.close();
                });

        builder.create();
        builder.show();
    }

    /**
     * Opens a popup the size of the display with the filter fields. Its OK, cancel and date
     * buttons all route back to onClick.
     */
    private void showInquireDialog() {

        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        inquireView = LayoutInflater.from(getActivity()).inflate(R.layout.inquirecheck, null);
        inquirePopup = new PopupWindow(inquireView, point.x, point.y, true);
        inquirePopup.setContentView(inquireView);
        inquireView.findViewById(R.id.btnCancel).setOnClickListener(this);
        inquireView.findViewById(R.id.btnOK).setOnClickListener(this);
        inquireView.findViewById(R.id.btnDataBegin).setOnClickListener(this);
        inquireView.findViewById(R.id.btnDataEnd).setOnClickListener(this);
        // Anchored on the page, whose window token the popup needs; its own view has none yet.
        inquirePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.checklistlayout, container, false);


        recyclerView = rootView.findViewById(R.id.recyclerChecklist);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));

        // Seeds the header cells; reloadChecklist writes the same four strings when it resets.
        rows.clear();
        rows.add(getResources().getString(R.string.str_number));
        rows.add(getResources().getString(R.string.str_ckResult));
        rows.add(getResources().getString(R.string.str_ckTime));
        rows.add(getResources().getString(R.string.str_note));

        initOptions();
        refreshAdapter();

        return rootView;
    }

    /**
     * The first call creates the adapter over rows; later calls only notify it that rows changed.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new ChecklistAdapter(rows, columnCount);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when rows is empty. Otherwise it drops pending images, cuts the grid back to
     * the header and disables save and inquire until new rows or a database load turn them on
     * again.
     */
    public void reloadChecklist() {

        if(!rows.isEmpty())
        {
            MainActivity.pendingImages.clear();

            rows.clear();
            rows.add(getResources().getString(R.string.str_number));
            rows.add(getResources().getString(R.string.str_ckResult));
            rows.add(getResources().getString(R.string.str_ckTime));
            rows.add(getResources().getString(R.string.str_note));

            adapter.notifyDataSetChanged();

            rootView.findViewById(R.id.btnCkSave).setEnabled(false);
            rootView.findViewById(R.id.btnCkInquire).setEnabled(false);
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView.findViewById(R.id.btnCkGetData).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkInquire).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkImport).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkReport).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkSave).setOnClickListener(this);

        rootView.findViewById(R.id.btnCKDel).setOnClickListener(this);
        rootView.findViewById(R.id.btnCKQuit).setOnClickListener(this);
        rootView.findViewById(R.id.addlsBtn).setOnClickListener(this);

        // Inquiry needs an opened database file, so it starts disabled; importing or saving
        // enables it.
        rootView.findViewById(R.id.btnCkInquire).setEnabled(false);
        // Fewer than five cells means only the header row is present.
        if(rows.size() < 5)
        {
            // empty checklist, no need to save
            rootView.findViewById(R.id.btnCkSave).setEnabled(false);
        }

        // 点击监听
        adapter.setOnItemClickListener((view, position) -> {

            if (editMode) {
                // Each row takes up 4 positions in the grid; select by its first item. The header
                // row is not selectable.
                if (position % columnCount == 0 && position >= columnCount) {
                    // Tapping a selected row again unselects it. remove(Integer) removes by value,
                    // not by index. Example: position 8 (8 % 4 == 0 and 8 >= 4) is the first cell
                    // of the second data row, while position 0 fails the second test.
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(Integer.valueOf(position));
                    } else {
                        selectedPositions.add(position);
                    }
                }
            }
            else
            {
                // Only the note column is editable, except its header
                int currentColumnIndex = (position - columnCount + 1) % columnCount;
                // Example: position 7 gives (7 - 3) % 4 = 0, the note of the first data row.
                // Position 3 also gives 0 but is the header note. Editing is allowed only while
                // save is enabled.
                if(currentColumnIndex == 0 && position != 3 && rootView.findViewById(R.id.btnCkSave).isEnabled())
                {
                    final EditText noteInput = new EditText(getActivity());
                    // Notes are capped at 16 characters.
                    noteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                    // The blank padding appears as an empty field, so the user never edits the
                    // filler text.
                    noteInput.setText(((MainActivity)getActivity()).padding.equals(rows.get(position)) ? "" : rows.get(position));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.edit);
                    builder.setTitle(getResources().getString(R.string.str_edit));
                    builder.setView(noteInput);
                    builder.setPositiveButton(getResources().getString(R.string.str_ok),
                            (dialog, which) -> {
                                // The typed text replaces the note cell. An empty entry is stored
                                // as an empty string, not as padding.
                                rows.set(position, noteInput.getText().toString());
                                adapter.notifyDataSetChanged();
                            });
                    builder.setNegativeButton(getResources().getString(R.string.str_cancel), null);
                    builder.create();
                    builder.show();
                }

            }

        });

        //长按监听
        adapter.setOnItemLongClickListener((position) -> {

            // The delete/quit bar is shown on every long press; the mode and adapter state change
            // only on the first.
            rootView.findViewById(R.id.DelCKLayout).setVisibility(View.VISIBLE);
            if (!editMode) {
                editMode = true;
                adapter.setSelectMode(true);
                refreshAdapter(); // Refresh RecyclerView UI
            }


            return true;
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.btnCkGetData:
                // reset to the header row
                reloadChecklist();
                break;


            case R.id.btnCkInquire:
                // inquire
                showInquireDialog();
                break;

            case R.id.addlsBtn:
                showOptionPicker(); // Show option list
                break;

            case R.id.btnCancel:
                // close inquire window, nothing else.
                inquirePopup.dismiss();
                break;

            case R.id.btnCKDel:

                // Delete selected rows
                if (!selectedPositions.isEmpty()) {
                    // Removing from the highest position down keeps the lower positions valid.
                    // With rows at 4 and 8 selected, deleting 4 first would shift the row at 8
                    // down to 4.
                    Collections.sort(selectedPositions, Collections.reverseOrder());
                    for (int position : selectedPositions) {
                        int firstColumnPosition = position;
                        // Each removal shifts the next cell of the same row into
                        // firstColumnPosition, so four removals at one index clear the whole row.
                        for (int i = 0; i < columnCount; i++) { // Remove the entire row
                            rows.remove(firstColumnPosition);
                            adapter.notifyItemRemoved(firstColumnPosition);
                            adapter.notifyItemRangeChanged(firstColumnPosition, adapter.getItemCount());
                        }
                    }
                    adapter.clearSelection();
                    selectedPositions.clear(); // Clear selection list

                    // The grid no longer matches any file, so save is enabled and inquiry
                    // disabled.
                    rootView.findViewById(R.id.btnCkSave).setEnabled(true);
                    rootView.findViewById(R.id.btnCkInquire).setEnabled(false);
                }
                break;

            case R.id.btnCKQuit:

                // Leaves edit mode and drops the selections; outside edit mode the button does
                // nothing.
                if (editMode) {
                    rootView.findViewById(R.id.DelCKLayout).setVisibility(View.GONE);
                    adapter.setSelectMode(false);
                    refreshAdapter();
                    selectedPositions.clear(); // Clear selections
                    editMode = false;
                }


                break;
            case R.id.btnOK:

                // load data from database and reinquire
                if(databasePath != null)
                {

                    // Each checked box adds one condition. " and " is added only when an earlier
                    // condition exists, so the clause never starts with "and".
                    boolean bCkNumber = ((CheckBox)inquireView.findViewById(R.id.checkBoxNum)).isChecked();
                    boolean bCkResult = ((CheckBox)inquireView.findViewById(R.id.checkBoxCKResult)).isChecked();
                    boolean bCkTime   = ((CheckBox)inquireView.findViewById(R.id.checkBoxTm)).isChecked();
                    boolean bCkNote   = ((CheckBox)inquireView.findViewById(R.id.checkBoxNote)).isChecked();
                    String sql = "select * from checklist";
                    // Values go into args in the same order as their ? placeholders, so user text
                    // never becomes part of the SQL string.
                    List<String> args = new ArrayList<>();
                    boolean bCkLimit = bCkNumber || bCkResult || bCkTime || bCkNote;


                    if(bCkLimit)
                    {
                        sql += " where ";
                    }


                    if(bCkNumber)
                    {
                        String ckNumber = ((EditText)inquireView.findViewById(R.id.editText)).getText().toString();
                        sql += " ckNumber=?";
                        args.add(ckNumber);
                    }

                    if(bCkResult)
                    {
                        if(bCkNumber) sql += " and ";
                        String ckResult = ((Spinner)inquireView.findViewById(R.id.spinnerResult)).getSelectedItem().toString();
                        sql += " ckResult=?";
                        args.add(ckResult);
                    }

                    if(bCkTime)
                    {
                        if(bCkNumber || bCkResult) sql += " and ";
                        String timeBegin = ((EditText)inquireView.findViewById(R.id.editTmBegin)).getText().toString();
                        String timeEnd = ((EditText)inquireView.findViewById(R.id.editTmEnd)).getText().toString();
                        sql += " (ckDate between ? and ?)";
                        // Extending the dates to 00:00 and 23:59 makes the end day inclusive
                        // against times stored as "yyyy-MM-dd HH:mm".
                        args.add(timeBegin + " 00:00");
                        args.add(timeEnd + " 23:59");
                    }

                    if(bCkNote)
                    {
                        if(bCkNumber || bCkResult || bCkTime) sql += " and ";
                        String strNote = ((EditText)inquireView.findViewById(R.id.editNote)).getText().toString();
                        // An empty note box finds rows whose note is still the blank padding;
                        // otherwise any note containing the text matches.
                        if(strNote.isEmpty())
                        {
                            sql += " ckNote = ?";
                            args.add(((MainActivity)getActivity()).padding);
                        }
                        else
                        {
                            sql += " ckNote like ?";
                            args.add("%" + strNote + "%");
                        }
                    }

                    sql += ";";
                    database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    try
                    {
                        // Resets to the header so only the matching rows are shown.
                        reloadChecklist();
                        // select all checklists from database
                        Cursor cr = database.rawQuery(sql, args.toArray(new String[0]));

                        while (cr.moveToNext())
                        {
                            for(int i = 0; i < columnCount; i++)
                            {
                                addRow(cr.getString(i));
                            }
                        }
                        cr.close();
                        // addRow turned save on while the results loaded; the shown rows come from
                        // the file, so save is turned off again.
                        rootView.findViewById(R.id.btnCkSave).setEnabled(false);
                        rootView.findViewById(R.id.btnCkInquire).setEnabled(true);
                    }catch (SQLiteException e)
                    {
                        Log.d("database", "open error \r\n");
                    }
                    database.close();
                }

                // The popup is dismissed even when no database path is set.
                inquirePopup.dismiss();
                break;

            case R.id.btnCkImport:
                // get database file and reload data
                importDatabase();
                break;

            case R.id.btnCkReport:
                {
                    // Layout: 840 px wide, title baseline at 60, then one 42 px line per grid row
                    // starting at y 110. With a header and two rows (12 cells) the height is 60 +
                    // 3*42 + 42 = 228, and the last row's text sits at 110 + 2*42 = 194.
                    int width = 840;
                    int height = 60 + (rows.size() / columnCount) * 42 + 42;
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    TextPaint textPaint = new TextPaint();
                    textPaint.setColor(Color.BLACK);
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(20f);
                    canvas.drawColor(Color.WHITE); // background
                    canvas.drawText("Report", 370f, 60, textPaint);
                    int maxtop = 0;
                    for(int i = 0; i < rows.size(); i++)
                    {
                        int column = i % columnCount;
                        // maxtop counts the grid rows drawn so far and advances at the first cell
                        // of every row after the header.
                        if(column == 0 && i > 0) maxtop++;
                        int offset = 0;
                        switch (column)
                        {
                            case 0: offset = 0; break;
                            case 1: offset = -30; break;
                            case 2: offset = -50; break;
                            case 3: offset = -100; break;
                        }
                        // x is column*220 + 10 plus the offset, placing the columns at 10, 200,
                        // 410 and 570.
                        canvas.drawText(rows.get(i), offset + column * 220 + 10, 110 + maxtop * 42, textPaint);
                    }

                    // rows.size() - 4 + 2 is the time cell of the last row, so the report is named
                    // after the newest row's time. With only the header it is the time header
                    // text.
                    String fileName = "checklist_" + (rows.get(rows.size() - columnCount + 2)) + ".png";
                    File reportFile = new File(((MainActivity)getActivity()).reportDir, fileName);
                    // A report with the same name is replaced.
                    if (reportFile.exists()) {
                        // If the file exists, delete it
                        reportFile.delete();
                    }
                    FileOutputStream fos;
                    try {
                        // create new file
                        fos = new FileOutputStream(reportFile);
                        // out to file
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // show photo
                    bitmap.recycle();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(reportFile);
                    intent.setDataAndType(uri, "image/*");
                    getActivity().startActivity(intent);
                }
                break;

            case R.id.btnCkSave:

                if(!rows.isEmpty())
                {
                    // rows.size() - 2 is the time cell of the last row, the same cell that names
                    // reports, so each save goes to a file named after the newest row's time.
                    String fileName = ((MainActivity)getActivity()).checkListDir + rows.get(rows.size() - 2) + ".db";
                    databasePath = fileName;
                    database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    try
                    {
                        // Dropping and recreating the table makes the file hold exactly the
                        // current rows, not old ones plus new ones.
                        database.execSQL("DROP TABLE IF EXISTS checklist");
                        database.execSQL("create table checklist(ckNumber text, ckResult text,ckDate text,ckNote text)");
                        // Starts at 4 to skip the header and steps one grid row at a time. Reading
                        // i + 1 to i + 3 assumes rows holds only whole four-cell rows.
                        for(int i = columnCount; i < rows.size(); i += columnCount)
                        {
                            // insert new row
                            database.execSQL("insert into checklist(ckNumber, ckResult,ckDate,ckNote) values(?,?,?,?)",
                                new String[]{rows.get(i), rows.get(i + 1), rows.get(i + 2), rows.get(i + 3)});
                        }
                        Toast.makeText(getActivity(), getResources().getString(R.string.str_savesuccess), Toast.LENGTH_SHORT).show();
                        if(rootView.findViewById(R.id.btnCkSave) != null)
                            rootView.findViewById(R.id.btnCkSave).setEnabled(false);

                        if(rootView.findViewById(R.id.btnCkInquire) != null)
                            rootView.findViewById(R.id.btnCkInquire).setEnabled(true);

                        // Pending images are cleared only once the rows are written.
                        MainActivity.pendingImages.clear();
                    }catch (SQLiteException e)
                    {
                        Log.d("database", "create table or insert error \r\n");
                    }
                    database.close();
                }
                break;

            // Fills the begin date. DatePicker months count from zero, hence month + 1; the
            // inquiry adds a time to this yyyy-MM-dd text.
            case R.id.btnDataBegin:
            {
                Calendar calendar = Calendar.getInstance();

                DatePickerDialog picker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String dateString = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        ((EditText)inquireView.findViewById(R.id.editTmBegin)).setText(dateString);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                picker.show();

            }
                break;
            // Same as the begin picker, but writes the end date field.
            case R.id.btnDataEnd:
                {
                    Calendar calendar = Calendar.getInstance();

                    DatePickerDialog picker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            String dateString = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                            ((EditText)inquireView.findViewById(R.id.editTmEnd)).setText(dateString);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    picker.show();
                }

                break;
        }
    }

    /**
     * Appends one cell, not a whole row, so callers add four cells in column order. Each call
     * marks the grid unsaved by enabling save, and scrolls to the new cell.
     */
    public void addRow(String value)
    {
        rows.add(value);
        // update grid
        adapter.notifyDataSetChanged();
        // scroll up/down to latest row
        recyclerView.scrollToPosition(rows.size() - 1);
        rootView.findViewById(R.id.btnCkSave).setEnabled(true);
        Log.d("database", "Check Count. " + rows.size());
    }
}
