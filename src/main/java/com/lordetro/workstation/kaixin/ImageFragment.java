/*
 * Shows the images in the KX5600G/image folder on external storage as a 4-column grid and hosts
 * buttons to refresh that list, open the gallery, export to USB and pick a measurement.
 * onCreateView inflates the layout, fills imageList, builds the adapter over it and builds the
 * category and breed lists. onActivityCreated then attaches click listeners that rely on those
 * views and lists, so it must run after onCreateView. The fragment and MainActivity share state
 * through static instance fields, the activity's rootView and measure data, and the MeasureStore
 * selection that drives isLeanSwine.
 */
package com.lordetro.workstation.kaixin;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lordetro.workstation56g.kaixin.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageFragment extends Fragment
{
    /**
     * Per-species groups of measurement items, passed to WeightPickerPopup as its category list;
     * built in onCreateView.
     */
    private List<ImageGroup> categories;
    /**
     * A single goat group holding six breed entries, passed to the popup next to categories.
     */
    private List<ImageGroup> breeds;

    /**
     * The adapter holds this same list, so loadImages, addImage and clearAll change it in place
     * and then call notifyDataSetChanged rather than replacing it.
     */
    public List<ImageItem> imageList = new ArrayList<>();
    public ImageListAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;

    /**
     * Assigned in onCreateView, so it is null until the first view is created and then refers to
     * the most recently created fragment.
     */
    public static ImageFragment instance;
    /**
     * The last ImageItem created by loadImages or addImage; in loadImages that is the last match
     * in directory-listing order, not the first item after sorting.
     */
    ImageItem lastImage;

    /**
     * Holds the chosen animal and measurement that updateLeanFlag compares against; it is created
     * in onCreateView, before any listener can reach resetState.
     */
    public MeasureStore measureStore;
    /**
     * Set to true only by updateLeanFlag; resetState clears it first, then lets updateLeanFlag
     * recompute it.
     */
    public boolean isLeanSwine;
    public boolean pendingRefresh = false;
    public int selectedItem = 0;
    public float scaleFactor = 100;
    /**
     * Shown as "----" until the first confirm in the measure popup.
     */
    String measureResult = "----";
    public int pageIndex, pageSize;
    public int selectedCategory;

    /**
     * Slots in order: save, album, measure, get data; filled in onCreateView.
     */
    private Button[] buttons = new Button[4];
    private FloatingActionButton expandButton;
    private LinearLayout expandPanel;
    /**
     * false means expandPanel is hidden; each press of expandButton flips it.
     */
    private boolean expanded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view itself; the
        // same view is given to the activity, and the measure popup uses it as its anchor.
        rootView = inflater.inflate(R.layout.imglayout, container, false);
        MainActivity.instance.rootView = rootView;

        // 初始化 RecyclerView 和图片列表
        loadImages();
        // loadImages has already run, so the adapter built below starts with the current folder
        // contents.
        recyclerView = rootView.findViewById(R.id.recyclerImg);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        adapter = new ImageListAdapter(imageList, this);
        recyclerView.setAdapter(adapter);

        // 初始化其他辅助数据
        instance = this;
        measureStore = new MeasureStore(MainActivity.instance);

        expandButton = rootView.findViewById(R.id.expandImg);

        buttons[0] = rootView.findViewById(R.id.btnSave);
        buttons[1] = rootView.findViewById(R.id.btnAlbum);
        buttons[2] = rootView.findViewById(R.id.MeasBtn);
        buttons[3] = rootView.findViewById(R.id.btnImgGetData);

        expandPanel = rootView.findViewById(R.id.linearLayoutF);

        // 初始化测量类别和品种数据
        initCategories();
        // Both lists must exist before the measure button is pressed, because its listener hands
        // them to WeightPickerPopup.
        initBreeds();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity.instance.updateButtonText();

        // 设置按钮点击监听器
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Colour and icon are chosen from the state before the flip: when collapsed, the
                // button gets btnSel and the close icon, expanded becomes true and the panel is
                // shown.
                expandButton.setBackgroundTintList(ColorStateList.valueOf(view.getResources().getColor(expanded?R.color.btnNormal:R.color.btnSel)));
                expandButton.setImageResource(expanded?R.drawable.open:R.drawable.close);
                expanded = !expanded;

                int v = (expanded ? View.VISIBLE : View.GONE);
                expandPanel.setVisibility(v);
            }
        });


        View getDataButton = rootView.findViewById(R.id.btnImgGetData);
        // The grid is refreshed on the UI thread first; the scan and MediaStore work below runs on
        // a background thread so the click does not block.
        getDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadImages(); // 刷新图片列表
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same folder that loadImages reads.
                        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/KX5600G/image");
                        // 触发媒体库刷新（扫描所有新增文件）
                        new MediaScanner(requireContext()).startScan(dir, "image/jpeg");

                        if (dir.exists() && dir.isDirectory()) {
                            // Matches ".bmp" ignoring case, so "A.BMP" is picked up here, whereas
                            // loadImages compares extensions case-sensitively.
                            File[] bmpFiles = dir.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return file.isFile() && file.getName().toLowerCase().endsWith(".bmp");
                                }
                            });
                            // listFiles returns null when the folder cannot be read, and then
                            // nothing is registered.
                            if (bmpFiles != null) {
                                for (File bmp : bmpFiles) {
                                    try {
                                        // Looks the file up by display name first so that pressing
                                        // the button again does not insert another MediaStore copy
                                        // of the same file.
                                        if (!imageExistsInMediaStore(bmp.getName())) {
                                            MediaStore.Images.Media.insertImage(
                                                    requireContext().getContentResolver(),
                                                    bmp.getAbsolutePath(),
                                                    bmp.getName(),
                                                    null
                                            );
                                        }
                                        // 立即为系统媒体库新增图片，都当成image/bmp类型
                                        MediaScannerConnection.scanFile(
                                                requireContext(),
                                                new String[]{bmp.getAbsolutePath()},
                                                new String[]{"image/bmp"},
                                                null
                                        );
                                    } catch (FileNotFoundException e) {
                                        // insertImage throws this when the path cannot be opened;
                                        // the error is printed and the loop goes on with the next
                                        // file.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }).start();
            }
        });


        View albumButton = rootView.findViewById(R.id.btnAlbum);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Android 10 及以上 (API 29+)
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // P是API 28
                    // On API 29 and above, the directory MIME type lets any gallery app handle the
                    // intent; the branch below scans imageDir first so new files appear in the
                    // system list.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("vnd.android.cursor.dir/image");
                } else {
                    // Android 9 及以下
                    new MediaScanner(requireContext()).startScan(new File(MainActivity.instance.imageDir), "image/jpeg");
                    // 直接查看系统默认的图片目录
                    intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host activity is MainActivity.
                MainActivity activity = (MainActivity) getActivity();
                activity.exportToUsb();
            }
        });

        rootView.findViewById(R.id.MeasBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 弹出测量popup
                WeightPickerPopup popup = new WeightPickerPopup(
                        MainActivity.instance,
                        breeds,
                        categories,
                        new WeightPickerPopup.ConfirmListener() {
                            @Override
                            public void onConfirm(String weight, String animal, String measurement, int setChildPos, int measureGroupPos, int measureChildPos)
                            {
                                // Fields are written into the activity's current measure data and
                                // then persisted with saveMeasureData().
                                ItemData data = MainActivity.instance.getMeasureData();
                                data.setText(weight);
                                // The popup's three positions are stored in posX, posY and status,
                                // with the animal in imagePath and the measurement in tagText.
                                data.setPosX(setChildPos);
                                data.setPosY(measureGroupPos);
                                data.setStatus(measureChildPos);
                                data.setImagePath(animal);
                                data.setTagText(measurement);
                                MainActivity.instance.saveMeasureData(data);
                                // Must run before resetState, which calls updateLeanFlag to read
                                // this selection; choosing swine with LEAN there sets isLeanSwine
                                // back to true.
                                measureStore.setSelection(animal, measurement);
                                // Shown as "<animal>:<measurement>", replacing the "----"
                                // placeholder kept until the first confirm.
                                measureResult = animal + ":" + measurement;
                                resetState();
                            }
                        }
                );
                // NO_GRAVITY with a 0,0 offset places the popup at the top-left of the anchor's
                // window.
                popup.showAtLocation(MainActivity.instance.rootView, Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    /**
     * Returns true when any image in the whole external images collection has a DISPLAY_NAME equal
     * to filename, not only images from this folder; a null cursor gives false.
     */
    private boolean imageExistsInMediaStore(String filename) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = requireContext().getContentResolver();
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{ MediaStore.Images.Media._ID };
            String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
            String[] selectionArgs = new String[]{ filename };
            cursor = resolver.query(queryUri, projection, selection, selectionArgs, null);
            // Only the _ID column is requested because the row count is all that is checked.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                // Closed in finally so the cursor is released even when query or getCount throws.
                cursor.close();
            }
        }
    }

    public void clearAll() {
        // Skips the clear, the notify and the log when the list is already empty.
        if (!imageList.isEmpty()) {
            imageList.clear();
            adapter.notifyDataSetChanged();
            Log.d("file", "-----clear all------\r\n");
        }
    }

    /**
     * Clears the flags and selection index, then updateLeanFlag may set isLeanSwine to true again
     * from the stored selection.
     */
    void resetState() {
        isLeanSwine = false;
        pendingRefresh = false;
        selectedItem = 0;
        updateLeanFlag();
    }

    public void reloadImages() {
        loadImages();
        adapter.notifyDataSetChanged();
        // After loadImages sorts, position 0 holds the lexicographically greatest path.
        recyclerView.scrollToPosition(0);
    }

    // 初始化图片数据
    private void loadImages()
    {
        // When storage is not mounted or the folder is missing, imageList stays as it was.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File imgFolder = new File(Environment.getExternalStorageDirectory().getPath()+"/KX5600G/image/");
            if (imgFolder.isDirectory())
            {
                if (imgFolder.listFiles() != null)
                {
                    // The list is cleared only after a non-null listing, so a failed read keeps
                    // the previous items.
                    imageList.clear();
                    File[] imgFiles = imgFolder.listFiles();
                    for (File img : imgFiles) {
                        String imgPath = img.getAbsolutePath();
                        // Extension test is case-sensitive: "a.jpg" is added, "a.JPG" is skipped.
                        if (imgPath.endsWith(".jpg") || imgPath.endsWith(".jpeg") ||
                                imgPath.endsWith(".png") || imgPath.endsWith(".bmp")) {
                            ImageItem image = new ImageItem(imgPath);
                            lastImage = image;
                            imageList.add(image);
                        }
                    }
                    Collections.sort(imageList, new Comparator<ImageItem>() {
                        @Override
                        public int compare(ImageItem i1, ImageItem i2) {
                            // Negating compareTo gives descending order, for example ".../b.jpg"
                            // comes before ".../a.jpg".
                            return -i1.getPath().compareTo(i2.getPath());
                        }
                    });
                }
                Log.d("file", "-----ini img------\r\n");
            }
        }
    }

    /**
     * Sets isLeanSwine to true when the stored animal equals the swine string and the measurement
     * equals the LEAN string; it never sets it to false, so callers such as resetState clear it
     * first.
     */
    public void updateLeanFlag()
    {
        if ( measureStore.getAnimal().equals(MainActivity.instance.getString(R.string.swine)) &&
             measureStore.getMeasurement().equals(MainActivity.instance.getString(R.string.str_LEAN)) )
            isLeanSwine = true;
    }

    /**
     * Appends without sorting, so the new image goes at the end even though reloadImages shows the
     * list in descending path order; with 5 items, the new one is at index 5 and the grid scrolls
     * there.
     */
    public void addImage(String filePath) {
        ImageItem image = new ImageItem(filePath);
        lastImage = image;
        imageList.add(image);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(imageList.size() - 1);
        Log.d("file", "-----add file: " + filePath + "------\r\n");
    }

    /**
     * Breed ids run 1 to 6 in list order under a single goat group with id 1.
     */
    private void initBreeds() {
        breeds = new ArrayList<>();
        List<MeasureItem> goatOps = new ArrayList<>();
        goatOps.add(new MeasureItem(1, "Angora"));
        goatOps.add(new MeasureItem(2, "Finn"));
        goatOps.add(new MeasureItem(3, "Nubian"));
        goatOps.add(new MeasureItem(4, "Pigmy"));
        goatOps.add(new MeasureItem(5, "Suffolk"));
        goatOps.add(new MeasureItem(6, "Toggenburg"));
        breeds.add(new ImageGroup(1,MainActivity.instance.getString(R.string.goat), goatOps));
    }

    /**
     * Item ids restart at 1 in each species list, and the labels come from string resources, so
     * they follow the device language.
     */
    private void initCategories() {
        categories = new ArrayList<>();

        // 各父类对应的测量项
        List<MeasureItem> items_cattle = new ArrayList<>();
        List<MeasureItem> items_horse = new ArrayList<>();
        List<MeasureItem> items_sheep = new ArrayList<>();
        List<MeasureItem> items_dog = new ArrayList<>();
        List<MeasureItem> items_Feline = new ArrayList<>();
        List<MeasureItem> items_Squirrel = new ArrayList<>();
        List<MeasureItem> items_llama = new ArrayList<>();
        List<MeasureItem> items_swine = new ArrayList<>();

        items_cattle.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_BPD)));
        items_cattle.add(new MeasureItem(2, MainActivity.instance.getString(R.string.str_CRL)));
        items_cattle.add(new MeasureItem(3, MainActivity.instance.getString(R.string.str_BD)));
        items_cattle.add(new MeasureItem(4, MainActivity.instance.getString(R.string.str_TD)));
        items_cattle.add(new MeasureItem(6, MainActivity.instance.getString(R.string.str_UA)));

        items_horse.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_BPD)));
        items_horse.add(new MeasureItem(2, MainActivity.instance.getString(R.string.str_GSD)));
        items_horse.add(new MeasureItem(3, MainActivity.instance.getString(R.string.str_CRL)));
        items_horse.add(new MeasureItem(4, MainActivity.instance.getString(R.string.str_BOD)));

        items_sheep.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_BPD)));
        items_sheep.add(new MeasureItem(2, MainActivity.instance.getString(R.string.str_CRL)));
        items_sheep.add(new MeasureItem(3, MainActivity.instance.getString(R.string.str_TD)));

        items_dog.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_CRL)));
        items_dog.add(new MeasureItem(2, MainActivity.instance.getString(R.string.str_BD)));
        items_dog.add(new MeasureItem(3, MainActivity.instance.getString(R.string.str_HD)));
        items_dog.add(new MeasureItem(4, MainActivity.instance.getString(R.string.str_GSD)));

        items_Feline.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_BD)));
        items_Feline.add(new MeasureItem(2, MainActivity.instance.getString(R.string.str_HD)));

        items_Squirrel.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_BPD)));

        items_llama.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_BPD)));

        items_swine.add(new MeasureItem(1, MainActivity.instance.getString(R.string.str_GSD)));
        items_swine.add(new MeasureItem(2, MainActivity.instance.getString(R.string.str_LEAN)));

        // 父类（加入测量配置）
        categories.add(new ImageGroup(1, MainActivity.instance.getString(R.string.Cattle), items_cattle));
        categories.add(new ImageGroup(2, MainActivity.instance.getString(R.string.horse), items_horse));
        categories.add(new ImageGroup(3, MainActivity.instance.getString(R.string.sheep), items_sheep));
        categories.add(new ImageGroup(4, MainActivity.instance.getString(R.string.dog), items_dog));
        categories.add(new ImageGroup(1, MainActivity.instance.getString(R.string.Feline), items_Feline));
        categories.add(new ImageGroup(3, MainActivity.instance.getString(R.string.llama), items_llama));
        // This group holds the LEAN item that updateLeanFlag checks for.
        categories.add(new ImageGroup(4, MainActivity.instance.getString(R.string.swine), items_swine));
    }
}
