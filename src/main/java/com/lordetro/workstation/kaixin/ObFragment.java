/*
 * Shows observation records in a six-column grid and moves them to and from SQLite files that hold
 * a table named ob. The rows live in one flat list: a header row of six labels, then the data
 * cells in row order. MainActivity.pendingFiles keeps a second copy of the data cells, so a view
 * that is rebuilt can restore rows that were never saved. Rows arrive by importing a .db file, by
 * running a filtered query on the last file used, or through addCell. Save writes the whole grid
 * to a file named after the last row's first cell, Report draws the grid to a PNG, and a long
 * press starts a delete mode that removes chosen rows. onCreateView builds the adapter before
 * onActivityCreated attaches its listeners, and the listeners depend on that order.
 */
package com.lordetro.workstation.kaixin;

import android.annotation.SuppressLint;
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

import androidx.annotation.Nullable;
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

public class ObFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView. Every button lookup goes through this view, and it anchors the
     * query popup.
     */
    private View rootView;
    /**
     * Replaced each time the query popup opens. The date callbacks and the OK button read their
     * fields from the popup that is open now.
     */
    private View popupView;
    private PopupWindow popupWindow;
    RecyclerView recyclerView;
    ChecklistAdapter adapter;
    /**
     * Grid in row order. Cells 0 to 5 are the header, and each later group of six cells is one
     * row, so index i is row i/6 and column i%6. With 18 cells the grid holds the header and two
     * data rows.
     */
    private List<String> records=new ArrayList<>();
    final int columnCount=6;
    /**
     * The file that queries run against. Import or Save sets it, and while it is null the OK
     * button runs no query.
     */
    String databasePath;
    SQLiteDatabase database;
    /**
     * Full paths shown in the import dialog. The dialog's item index maps straight to an index in
     * this list.
     */
    List<String> databasePaths=new ArrayList<>();
    private boolean deleteMode=false;
    /**
     * First-cell positions of the rows marked for deletion. It only fills while deleteMode is true
     * and is cleared when the mode ends or the rows are deleted.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    public ObFragment() {}
    /**
     * Inflates a new query layout on every call, so filters chosen earlier are not kept. The popup
     * is sized to the whole screen, and the true flag makes it focusable so its text fields can
     * take input.
     */
    private void showInquirePopup() {
        // 获取屏幕尺寸
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        popupView = inflater.inflate(R.layout.inquireob, null);
        popupWindow = new PopupWindow(popupView, screenWidth, screenHeight, true);
        popupWindow.setContentView(popupView);
        popupView.findViewById(R.id.btnObCancel).setOnClickListener(this);
        popupView.findViewById(R.id.btnObOK).setOnClickListener(this);
        popupView.findViewById(R.id.btnDataBeginOB).setOnClickListener(this);
        popupView.findViewById(R.id.btnDataEndOB).setOnClickListener(this);
        popupView.findViewById(R.id.btnEDABeg).setOnClickListener(this);
        popupView.findViewById(R.id.btnEDAEnd).setOnClickListener(this);
        // Anchored on the page, whose window token the popup needs; its own view has none yet.
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }
    /**
     * The first call builds the adapter over records and attaches it to the grid. Later calls only
     * notify it. Code that calls the adapter directly relies on this first call having already
     * happened.
     */
    private  void refreshAdapter(){
        if(adapter!=null)
            adapter.notifyDataSetChanged();
        else {
            adapter=new ChecklistAdapter(records,columnCount);
            recyclerView.setAdapter(adapter);
        }
    }
    /**
     * Scans the ob folder in external storage for .db files and offers their full paths in a
     * dialog. Picking one replaces the grid with every row of that file's ob table and makes it
     * the file used by later queries. If storage is not mounted or the folder is missing, the
     * dialog shows the list from the previous scan unchanged.
     */
    private void importDatabase() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dirFile = new File(Environment.getExternalStorageDirectory().getPath() + "/KX5600G/ob/");
            // listFiles returns null when the folder cannot be read, and the second test covers
            // that case.
            if (dirFile.isDirectory() && dirFile.listFiles() != null) {
                databasePaths.clear();
                File[] files = dirFile.listFiles();
                for (File file : files) {
                    String fullpath = file.getAbsolutePath();
                    if (fullpath.endsWith(".db")) {
                        databasePaths.add(fullpath);
                    }
                }
            }
        }
        AlertDialog.Builder database_dialog = new AlertDialog.Builder(getActivity());
        database_dialog.setIcon(R.drawable.database);
        database_dialog.setTitle(R.string.str_database);
        database_dialog.setItems(databasePaths.toArray(new String[databasePaths.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                        rootView.findViewById(R.id.btnOBInquire).setEnabled(true);
                        // 将当前工作的数据表设为用户新选择的数据表路径。
                        databasePath = databasePaths.get(which);
//                      打开选择的数据库，若不存在则创建，并进入读写操作。
                        database=SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                        try {
//                          清空列表:
                            resetRecords();
                            Cursor cursor;
                            // Each table row is read as six cells, taken in column order.
                            cursor = database.rawQuery("select * from ob", null);
                            while (cursor.moveToNext()) {
                                for (int i = 0; i < columnCount; i++) {
                                    addCell(cursor.getString(i));
                                }
                            }
                            cursor.close();
                            // addCell enables Save for every cell it adds, so Save is disabled
                            // again here. Rows just loaded from a file have nothing new to save.
                            rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                            rootView.findViewById(R.id.btnOBInquire).setEnabled(true);
                        } catch (SQLiteException e) {
                            Log.d("database", "open error \r\n");
                        }
                        // The file is opened for each action and closed when the action ends, so
                        // no connection stays open between clicks.
                        database.close();
                    }

                });
        database_dialog.create();
        database_dialog.show();
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses rootView and the adapter, which onCreateView has already set up by this point.
        rootView.findViewById(R.id.btnOBGetData).setOnClickListener(this);
        rootView.findViewById(R.id.btnOBInquire).setOnClickListener(this);
        rootView.findViewById(R.id.btnOBImport).setOnClickListener(this);
        rootView.findViewById(R.id.btnOBReport).setOnClickListener(this);
        rootView.findViewById(R.id.btnOBSave).setOnClickListener(this);
        rootView.findViewById(R.id.btnOBDel).setOnClickListener(this);
        rootView.findViewById(R.id.btnOBQuit).setOnClickListener(this);
        // Fewer than seven cells means only the six header labels are present, so there is nothing
        // to save. Inquire stays disabled until a file has been imported or saved.
        if(records.size()<7)
            rootView.findViewById(R.id.btnOBSave).setEnabled(false);
        rootView.findViewById(R.id.btnOBInquire).setEnabled(false);

        adapter.setOnItemClickListener(new ChecklistAdapter.ItemClickListener(){
            @Override
            public void onItemClick(View v, int pos) {
                if (deleteMode) {
                    // Only the first cell of a row (pos divisible by six) can be selected, so each
                    // selected position marks a whole row for deletion. The header row cannot.
                    if (pos % columnCount == 0 && pos >= columnCount) {
                        // Tapping a marked row again unmarks it. The cast to Object makes remove
                        // delete the value pos, not the element at index pos.
                        if (selectedPositions.contains(pos)) {
                            // 已选中，取消删除
                            selectedPositions.remove((Object)pos);
                        } else {
                            // 未选中，加入删除列表
                            selectedPositions.add(pos);
                        }
                    }
                }
            }
        });

        // A long press on any cell shows the delete bar and turns on checkboxes. The mode is only
        // entered once; later long presses just return true.
        adapter.setOnItemLongClickListener(new ChecklistAdapter.ItemLongClickListener(){
            // 长按选择
            @Override
            public boolean onItemLongClick(int pos) {
                // 显示退出按钮
                rootView.findViewById(R.id.DelOBLayout).setVisibility(View.VISIBLE);
                if (!deleteMode) {
                    deleteMode = true;
                    // 设置复选框可见性
                    adapter.setSelectMode(true);
                    refreshAdapter(); // 刷新RecyclerView的显示
                }
                return true;
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid lays cells out six to a line, so each row of records fills exactly one grid
        // line.
        rootView = inflater.inflate(R.layout.oblayout, container, false);
        recyclerView=rootView.findViewById(R.id.recyclerOBlist);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        // Rebuilds the header and then appends pendingFiles. Because pendingFiles outlives this
        // view, unsaved rows come back when the view is recreated.
        records.clear();
        records.add(getResources().getString(R.string.str_ckTime));
        records.add(getResources().getString(R.string.str_number));
        records.add(getResources().getString(R.string.str_animal));
        records.add(getResources().getString(R.string.str_formula));
        records.add(getResources().getString(R.string.str_GY));
        records.add(getResources().getString(R.string.str_EDA));
        records.addAll(MainActivity.pendingFiles);
        refreshAdapter();
        return rootView;
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Shared by the four date buttons. Each picker opens on today's date.
        DatePickerDialog datePickerDialog;
        Calendar calendar;
        switch(v.getId()) {
            case R.id.btnDataBeginOB:
                calendar = Calendar.getInstance();
                // The date-range fields get yyyy-MM-dd with zero padding, so they compare
                // correctly as text against obDate.
                datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // 注意月份是从0开始的，需要加1
                        String formattedDate = String.format("%04d-%02d-%02d",year,monthOfYear + 1,dayOfMonth);
                        EditText editText = popupView.findViewById(R.id.editTmBeginOB);
                        editText.setText(formattedDate);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            case R.id.btnDataEndOB:
                calendar = Calendar.getInstance();
                datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String formattedDate = String.format("%04d-%02d-%02d",year,monthOfYear + 1,dayOfMonth);
                        EditText editText = popupView.findViewById(R.id.editTmEndOB);
                        editText.setText(formattedDate);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            case R.id.btnEDABeg:
                calendar = Calendar.getInstance();
                datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String formattedDate;
                        // EDA dates follow the locale: yyyy/MM/dd in Chinese and MM/dd/yyyy
                        // otherwise. The OK branch makes the same locale choice when it compares
                        // obEDA.
                        if(LocaleUtil.isChinese(MainActivity.instance.getApplicationContext()))
                            formattedDate=String.format("%04d/%02d/%02d",year,monthOfYear + 1,dayOfMonth);
                        else formattedDate=String.format("%02d/%02d/%04d", monthOfYear + 1, dayOfMonth, year);
                        EditText editText =  popupView.findViewById(R.id.editTextEDABeg);
                        editText.setText(formattedDate);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            case R.id.btnEDAEnd:
                calendar = Calendar.getInstance();
                datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String formattedDate;
                        if(LocaleUtil.isChinese(MainActivity.instance.getApplicationContext()))
                            formattedDate=String.format("%04d/%02d/%02d",year,monthOfYear + 1,dayOfMonth);
                        else formattedDate=String.format("%02d/%02d/%04d", monthOfYear + 1, dayOfMonth, year);
                        EditText editText = popupView.findViewById(R.id.editEDAEnd);
                        editText.setText(formattedDate);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            // Builds a WHERE clause from the checked boxes. Each checked box adds one condition
            // and pushes its values in the same order as its placeholders, and conditions after
            // the first are joined with and. Example: with date and animal checked, the clause is
            // where (obDate between ? and ?) and obAnimal = ?, and the args are the begin date
            // plus 00:00, the end date plus 23:59, and the selected animal.
            case R.id.btnObOK:
                if(databasePath!=null) {
                    String sqlInquire="select * from ob";
                    // 查询条件的参数值
                    List<String> queryArgs = new ArrayList<>();
                    boolean byDate = ((CheckBox)popupView.findViewById(R.id.checkBoxTmOB)).isChecked();
                    boolean byNumber = ((CheckBox)popupView.findViewById(R.id.checkBoxNumOB)).isChecked();
                    boolean byAnimal = ((CheckBox)popupView.findViewById(R.id.checkBoxAnimal)).isChecked();
                    boolean byFormula = ((CheckBox)popupView.findViewById(R.id.checkBoxFormula)).isChecked();
                    boolean byGA = ((CheckBox)popupView.findViewById(R.id.checkBoxGY)).isChecked();
                    boolean byEDA = ((CheckBox)popupView.findViewById(R.id.checkEDA)).isChecked();
                    if(byDate|| byNumber||byAnimal||byFormula||byGA||byEDA) {
                        sqlInquire+=" where ";
                    }
                    if(byDate) {
                        sqlInquire+=" (obDate between ? and ?)";
                        // Adding 00:00 and 23:59 widens the text range to cover both whole days
                        // for stored values that carry an HH:mm time after the date.
                        queryArgs.add(((EditText)popupView.findViewById(R.id.editTmBeginOB)).getText().toString()+" 00:00");
                        queryArgs.add(((EditText)popupView.findViewById(R.id.editTmEndOB)).getText().toString()+" 23:59");
                    }
                    if(byNumber) {
                        if(byDate)
                            sqlInquire+=" and ";
                        sqlInquire+=" obNumber=?";
                        queryArgs.add(((EditText)popupView.findViewById(R.id.editTextNumOB)).getText().toString());
                    }
                    if(byAnimal) {
                        if(byDate||byNumber)
                            sqlInquire+=" and ";
                        sqlInquire+=" obAnimal = ?";
                        queryArgs.add(((Spinner)popupView.findViewById(R.id.spinnerAnimal)).getSelectedItem().toString());
                    }
                    if(byFormula) {
                        if(byDate||byNumber||byAnimal)
                            sqlInquire+=" and ";
                        sqlInquire+=" obFormula = ?";
                        queryArgs.add(((Spinner)popupView.findViewById(R.id.spinnerFormula)).getSelectedItem().toString());
                    }
                    if(byGA) {
                        if(byDate||byNumber||byAnimal||byFormula)
                            sqlInquire+=" and ";
                        // An empty GY field matches only rows whose obGA is empty. Otherwise any
                        // obGA that contains the text matches, because the LIKE pattern wraps it
                        // in % on both sides.
                        String gaText=((EditText)popupView.findViewById(R.id.editTextGY)).getText().toString();
                        if(gaText.isEmpty())
                            sqlInquire+=" obGA = ''";
                        else {
                            sqlInquire+=" obGA like ?";
                            queryArgs.add("%"+gaText+"%");
                        }
                    }
                    if(byEDA) {
                        if(byDate||byNumber||byAnimal||byFormula||byGA)
                            sqlInquire+=" and ";
                        // obEDA is compared as text, so the EDA pickers must produce the same
                        // format as the stored values. That format is yyyy/MM/dd in Chinese, or
                        // MM/dd/yyyy otherwise, which does not sort as text: there both the
                        // stored values and the bounds are compared as yyyyMM/dd.
                        if(LocaleUtil.isChinese(MainActivity.instance.getApplicationContext()))
                            sqlInquire+=" (obEDA between ? and ?)";
                        else
                            sqlInquire+=" (substr(obEDA,7)||substr(obEDA,1,5) between ? and ?)";
                        // The regex turns MM/dd/yyyy into yyyyMM/dd, which matches the substr
                        // expression above. A yyyy/MM/dd value does not fit the pattern and passes
                        // through unchanged.
                        queryArgs.add(((EditText)popupView.findViewById(R.id.editTextEDABeg)).getText().toString().replaceAll("^(\\d\\d/\\d\\d)/(\\d{4})$", "$2$1"));
                        queryArgs.add(((EditText)popupView.findViewById(R.id.editEDAEnd)).getText().toString().replaceAll("^(\\d\\d/\\d\\d)/(\\d{4})$", "$2$1"));
                    }
                    sqlInquire+=";";
                    database=SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    try {
//                   清空列表:
                        resetRecords();
                        Cursor cursor;
                        cursor = database.rawQuery(sqlInquire, queryArgs.toArray(new String[0]));
                        while (cursor.moveToNext()) {
                            for (int i = 0; i < columnCount; i++) {
                                addCell(cursor.getString(i));
                            }
                        }
                        cursor.close();
                        // As after an import, Save is turned back off because addCell enabled it
                        // while the query results were loading.
                        rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                        rootView.findViewById(R.id.btnOBInquire).setEnabled(true);
                    } catch (SQLiteException e) {
                        Log.d("database", "open error \r\n");
                    }
                    database.close();
                }
            // OK has no break, so after the query it falls into this case and closes the popup.
            // With no file chosen, OK only closes the popup.
            case R.id.btnObCancel:
                popupWindow.dismiss();
                break;
            case R.id.btnOBInquire:
                showInquirePopup();
                break;
            case R.id.btnOBGetData:
                // Clears the grid back to the header and drops the pending cells.
                resetRecords();
                break;
            case R.id.btnOBImport:
                importDatabase();
                break;
            case R.id.btnOBQuit:
                // Quit only acts in delete mode. It hides the delete bar and the checkboxes, and
                // drops the marked rows without deleting them.
                if(deleteMode) {
                    rootView.findViewById(R.id.DelOBLayout).setVisibility(View.GONE);
                    // 获取复选框并设置可见性
                    adapter.setSelectMode(false);
                    refreshAdapter(); // 刷新RecyclerView的显示
                    selectedPositions.clear();
                    deleteMode = false;
                }
                break;
            case R.id.btnOBSave:
                if(!records.isEmpty()){
                    // The file name is the first cell of the last row, placed under
                    // MainActivity.obDir. When only the header is left, that cell is the header's
                    // first label.
                    databasePath = ((MainActivity) getActivity()).obDir+records.get(records.size()-columnCount)+".db";
                    database=SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    try {
                        // Save replaces the whole table: it drops the table, creates it again and
                        // inserts every data row. Rows removed from the grid are therefore gone
                        // from the file as well.
                        database.execSQL("DROP TABLE IF EXISTS ob");
                        database.execSQL("create table ob(" +
                                "obDate text, "+
                                "obNumber text,"+
                                "obAnimal text,"+
                                "obFormula text,"+
                                "obGA text,"+
                                "obEDA text )");
                        // i steps by six from 6, landing on the first cell of each row. With 18
                        // cells it inserts the rows that start at 6 and 12.
                        for (int i = columnCount; i < records.size(); i += columnCount){
                            database.execSQL("insert into ob(obDate, obNumber,obAnimal,obFormula,obGA,obEDA) values(?,?,?,?,?,?)",
                                    new String[]{records.get(i), records.get(i+1),records.get(i+2),records.get(i + 3),records.get(i + 4),records.get(i+5)});
                        }
                        Toast.makeText(getActivity(), getResources().getString(R.string.str_savesuccess), Toast.LENGTH_SHORT).show();
                        if(rootView.findViewById(R.id.btnOBSave)!=null)
                            rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                        if(rootView.findViewById(R.id.btnOBInquire)!=null)
                            rootView.findViewById(R.id.btnOBInquire).setEnabled(true);
                        // After a successful save nothing is pending, so a rebuilt view starts
                        // with only the header.
                        MainActivity.pendingFiles.clear();
                    }catch (SQLiteException e) {
                        Log.d("database", "create table or insert error \r\n");
                    }
                    database.close();
                }
                break;
            case R.id.btnOBDel:
                // 检查是否有选中的记录
                if (!selectedPositions.isEmpty()) {
                    // 按照降序排序，以便从后往前删除
                    Collections.sort(selectedPositions, Collections.reverseOrder());
                    // 遍历要删除的记录位置
                    for (int position : selectedPositions) {
                        // Removing at the same index six times takes the row's six cells, because
                        // each removal shifts the next cell down into that index. Example: with
                        // rows at 6 and 12 marked, the descending order removes 12 to 17 first and
                        // then 6 to 11, so the earlier index is still valid.
                        for (int k=0;k<columnCount;k++){
                            records.remove(position);
                            adapter.notifyItemRemoved(position);
                            // Cells after the removed one move up by one, and this call redraws
                            // them at their new positions.
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                        }
                    }
                    adapter.clearSelection();
                    selectedPositions.clear(); // 清空选中的位置列表
                    // The rows left are the unsaved grid now, so a rebuilt view shows them and not
                    // the deleted ones.
                    MainActivity.pendingFiles.clear();
                    MainActivity.pendingFiles.addAll(records.subList(columnCount, records.size()));
                    // The grid now differs from any saved file, so Save is enabled. Inquire is
                    // disabled until the grid is saved or loaded again.
                    rootView.findViewById(R.id.btnOBSave).setEnabled(true);
                    rootView.findViewById(R.id.btnOBInquire).setEnabled(false);
                }
                break;
            case R.id.btnOBReport:
//              报表宽度840像素,每列130像素;高度为行数*42+60+42
                Bitmap reportBitmap = Bitmap.createBitmap(840, records.size()/columnCount*42+60+42,
                        Bitmap.Config.ARGB_8888);
                // Example: 18 cells are 3 rows, giving a bitmap 3*42+60+42 = 228 pixels high.
                Canvas canvas = new Canvas(reportBitmap);
                TextPaint paint = new TextPaint();
                // 设置字体颜色
                paint.setColor(Color.BLACK);
                // 设置抗锯齿
                paint.setAntiAlias(true);
                // 设置文字大小
                paint.setTextSize(20);
                // 设置画布背景为白色
                canvas.drawColor(Color.WHITE);
                canvas.drawText("Report", 370, 60, paint);
                // y counts rows, with the header as row 0. Each cell is drawn at 10+130*column
                // plus a fixed shift for its column, on a baseline of 110+42*row. Example: cell 14
                // is row 2, column 2, so it is drawn at x 10+260+120 = 390 and y 194.
                int y=0;
                for(int i = 0; i <records.size(); i++) {
                    int x=i%columnCount;
                    if(x==0&&i>0)
                        y+=1;
                    int offset;
                    switch(x) {
                        case 0:offset=0;break;
                        case 1:offset=40;break;
                        case 2:offset=120;break;
                        case 3:offset=70;break;
                        case 4:offset=60;break;
                        case 5:offset=20;break;
                        default:offset=0;
                    }
                    canvas.drawText(records.get(i),10+x*130+offset,y*42+110,paint);
                }
                // Named after the first cell of the last row, the same cell Save uses. An existing
                // file with that name is deleted and written again.
                String lastFileName="ob_"+records.get(records.size()-columnCount)+".png";
                File lastFile = new File(((MainActivity) getActivity()).reportDir, lastFileName);
                if (lastFile.exists()) {
                    lastFile.delete();
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(lastFile);
                    reportBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Releases the pixel memory once the PNG is written, so the bitmap must not be
                // used after this line.
                reportBitmap.recycle();
                // Hands the PNG, by file URI, to whichever installed app views images.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(lastFile);
                intent.setDataAndType(uri, "image/*");
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Appends one cell to the grid. Callers add six cells per row, in column order, or every later
     * row shifts out of line. Each call also records the cell as pending, notifies the whole
     * adapter, scrolls to the new cell and enables Save.
     */
    public void addCell(String content) {
        records.add(content);
        // Each cell goes both into records and into pendingFiles, so onCreateView can rebuild the
        // grid from pendingFiles after the header.
        MainActivity.pendingFiles.add(content);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(records.size()-1);
        rootView.findViewById(R.id.btnOBSave).setEnabled(true);
        Log.d("database", "OB Count. " + records.size());
    }

    /**
     * Returns the grid to just the header and drops the pending cells. Save and Inquire are
     * disabled until new cells arrive or a file is loaded. When records is empty it does nothing.
     */
    public void resetRecords(){
//                清空列表:
        if(!records.isEmpty()) {
            MainActivity.pendingFiles.clear();
            records.clear();
            records.add(getResources().getString(R.string.str_ckTime));
            records.add(getResources().getString(R.string.str_number));
            records.add(getResources().getString(R.string.str_animal));
            records.add(getResources().getString(R.string.str_formula));
            records.add(getResources().getString(R.string.str_GY));
            records.add(getResources().getString(R.string.str_EDA));
            adapter.notifyDataSetChanged();
            rootView.findViewById(R.id.btnOBSave).setEnabled(false);
            rootView.findViewById(R.id.btnOBInquire).setEnabled(false);
        }
    }
}
