/*
 * Runs the main screen of a scanner viewer. A worker thread opens a TCP connection and rebuilds
 * pictures from fixed 1312-byte packets, each picture in its own slot. It acknowledges each
 * complete picture and hands it to a writer thread, which saves it under imageDir and then shows
 * it on the image page. Three ViewPager pages and their mode buttons switch between the image,
 * check-list and record fragments, and switchPage carries results from background threads to those
 * pages. A broadcast receiver finds, permission-checks and opens USB mass-storage sticks, and
 * exportToUsb copies the local data tree onto the stick on an executor thread.
 */
package com.lordetro.workstation.kaixin;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.lordetro.workstation56g.kaixin.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also the click listener of the four mode buttons. Its fields hold the network, USB and UI state
 * shared by the UI thread, the receive thread and the writer threads.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The receive thread sets this once it connects, and resetConnection clears it on the UI
     * thread. It is volatile so the receive loop sees the clear.
     */
    public static volatile boolean connected = false;
    /**
     * Set in onCreate and used by showToast as the Toast context.
     */
    public static MainActivity instance = null;

    private Button btnImg;
    private Button btnCheckList;
    private Button btnOb;
    private Button btnQuit;
    private ViewPager viewPager;
    String fileName;
    String imageDir;
    String checkListDir;
    String obDir;
    String reportDir;
    String[] checkListNames;
    String[] animalNames;
    View rootView;


    /**
     * Loaded in onCreate from the "meas" preferences and replaced by saveMeasureData.
     */
    private ItemData measureData;


    /**
     * Opened by the receive thread; resetConnection shuts it down and sets it to null.
     */
    Socket socket = null;
    /**
     * Holds 421 picture slots of 308278 bytes each, about 130 MB. The slot for picId starts at
     * picId*308278 and holds a 1078-byte header, then 240 banks of 1280 bytes (640x480 bytes).
     * Example: bank 3 of picture 2 lands at 2*308278+1078+3*1280 = 621474.
     */
    byte[] imageBuffer = new byte[308278*421];
    /**
     * Keeps the full 1312-byte header packet of each picture at picId*1312. The timestamp and
     * depth are read from it once the picture completes.
     */
    byte[] bankBuffer = new byte[1312*421];
    /**
     * Used only as the scratch target of the final drain read after the receive loop ends.
     */
    byte[] frameBuffer = new byte[308278];
    /**
     * Each picture has 241 flags: indices 0 to 239 mark data banks and index 240 marks the header
     * packet. All 241 must be true before a picture is saved.
     */
    boolean[][] picReceived = new boolean[421][241];
    /**
     * The three pages, in ViewPager order 0, 1 and 2; switchPage calls into them.
     */
    ImageFragment imageFragment = new ImageFragment();

    CheckListFragment checkListFragment = new CheckListFragment();
    ObFragment obFragment = new ObFragment();
    /**
     * A full wake lock held from onCreate until onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private ProgressDialog progressDialog;
    private ExecutorService executor;
    /**
     * Filled by scanUsbDevices and searched by findStorage.
     */
    private UsbMassStorageDevice[] usbStorages;
    /**
     * Root directory of the opened USB partition. It is null when no stick is open, and an export
     * then copies nothing.
     */
    private UsbFile usbFileSystem=null;
    /**
     * Set true before a stick is opened. Set false on detach, on denied permission or when no
     * devices are found. exportToUsb refuses to run while it is false.
     */
    boolean usbReady = false;
    static List<String> pendingImages = new ArrayList<String>();
    static List<String> pendingFiles = new ArrayList<String>();
    private static String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Scratch space for the four depth bytes, kept in reverse packet order. Each picture takes its
     * own copy before a writer thread uses it.
     */
    byte []depthBytes = new byte[4];
    String padding = "                              ";

    /**
     * Clearing connected first makes the receive loop leave on its next pass. Then the picture
     * buffers are zeroed, the socket is shut in both directions and closed, and both streams are
     * closed and nulled. Close failures are only printed, and a stream that fails to close keeps
     * its reference. Called from finish.
     */
    private void resetConnection() {
        connected = false;
        depth = 0;
        Arrays.fill(imageBuffer,(byte)0);
        Arrays.fill(bankBuffer,(byte)0);
        Arrays.fill(frameBuffer,(byte)0);
        Arrays.fill(depthBytes,(byte)0);
        if (null != socket) {
            Log.d("Netrans", "quite sock connect " + socket.isConnected() + " sock close " + socket.isClosed());
            if (!socket.isClosed()) {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                    Log.d("Netrans","close sock!");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            socket = null;
        }
        if (null != inStream) {
            try {
                inStream.close();
                inStream = null;
                Log.d("Netrans", "clean stream: close inStream!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != outStream) {
            try {
                outStream.close();
                outStream = null;
                Log.d("Netrans", "clean stream: close outStream!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("Netrans","release over!");
    }

    /**
     * Returns false at the first false entry, and true for an empty array. Used on one row of
     * picReceived, so it is true only when the header and all 240 banks have arrived.
     */
    public static boolean isAllTrue(boolean[] p ) {
        for (boolean a:p) {
            if (!a) return false;
        }
        return true;
    }

    /**
     * Marks exactly one of the three mode buttons as selected and gives it the _sel icon; the
     * other two get the _normal icon. All icons are 65x65 top drawables. An unknown mode returns
     * before anything changes, including the quit icon.
     */
    private void updateModeButtons(ContentMode contentMode) {
        if(ContentMode.IMG_MODE == contentMode) {

            btnImg.setSelected(true);
            btnCheckList.setSelected(false);
            btnOb.setSelected(false);
            Drawable drawableImg = ContextCompat.getDrawable(this, R.drawable.img_sel);
            drawableImg.setBounds(0, 0, 65,65);
            btnImg.setCompoundDrawables(null, drawableImg,null,null);

            Drawable drawableCheck = ContextCompat.getDrawable(this, R.drawable.checklist_normal);
            drawableCheck.setBounds(0, 0, 65,65);
            btnCheckList.setCompoundDrawables(null, drawableCheck,null,null);

            Drawable drawableOb = ContextCompat.getDrawable(this, R.drawable.ob_normal);
            drawableOb.setBounds(0, 0, 65,65);
            btnOb.setCompoundDrawables(null, drawableOb,null,null);
        } else if(ContentMode.CHECKLIST_MODE == contentMode) {
            btnImg.setSelected(false);
            btnCheckList.setSelected(true);
            btnOb.setSelected(false);
            Drawable drawableImg = ContextCompat.getDrawable(this, R.drawable.img_normal);
            drawableImg.setBounds(0, 0, 65,65);
            btnImg.setCompoundDrawables(null, drawableImg,null,null);

            Drawable drawableCheck = ContextCompat.getDrawable(this, R.drawable.checklist_sel);
            drawableCheck.setBounds(0, 0, 65,65);
            btnCheckList.setCompoundDrawables(null, drawableCheck,null,null);

            Drawable drawableOb = ContextCompat.getDrawable(this, R.drawable.ob_normal);
            drawableOb.setBounds(0, 0, 65,65);
            btnOb.setCompoundDrawables(null, drawableOb,null,null);
        } else if(ContentMode.OB_RECORD_MODE == contentMode) {
            btnImg.setSelected(false);
            btnCheckList.setSelected(false);
            btnOb.setSelected(true);
            Drawable drawableImg =  ContextCompat.getDrawable(this, R.drawable.img_normal);
            drawableImg.setBounds(0, 0, 65,65);
            btnImg.setCompoundDrawables(null, drawableImg,null,null);

            Drawable drawableCheck = ContextCompat.getDrawable(this, R.drawable.checklist_normal);
            drawableCheck.setBounds(0, 0, 65,65);
            btnCheckList.setCompoundDrawables(null, drawableCheck,null,null);

            Drawable drawableOb = ContextCompat.getDrawable(this, R.drawable.ob_sel);
            drawableOb.setBounds(0, 0, 65,65);
            btnOb.setCompoundDrawables(null, drawableOb,null,null);
        } else {
            return;
        }

        // Reset in every known mode, so the quit button always shows its normal icon.
        Drawable drawableReport = ContextCompat.getDrawable(this, R.drawable.quit_normal);
        drawableReport.setBounds(0, 0, 65,65);
        btnQuit.setCompoundDrawables(null, drawableReport,null,null);


    }

    /**
     * Linear search of usbStorages for the wrapper of the given device; returns null when none
     * matches. scanUsbDevices must have filled usbStorages first.
     */
    private UsbMassStorageDevice findStorage(UsbDevice usbDevice)
    {
        for (UsbMassStorageDevice storage:usbStorages) {
            if (usbDevice.equals(storage.getUsbDevice()))
                return storage;
        }
        return null;
    }

    /**
     * Must run before exportToUsb, which shows progressDialog and submits work to executor. The
     * cached pool makes a new thread when none is idle.
     */
    private void initDialogs() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        executor = Executors.newCachedThreadPool();
    }
    /**
     * Returns true when the directory already exists or mkdirs creates it, missing parents
     * included. A failed mkdirs logs the path and returns false; an exception logs the error and
     * returns false.
     */
    public static boolean ensureDirectory(String path) {
        boolean ret = false;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                ret = dir.mkdirs();
                if (false == ret) {
                    Log.i("Netrans", path);
                }
            } else
                ret = true;
        } catch (Exception e) {
            Log.i("Netrans", "" + e);
        }
        return ret;
    }

    /**
     * Callers set usbReady to true before calling, so this method can only lower it, on failure. A
     * null storage also throws inside and lands in the catch.
     */
    private  void initUsbStorage(UsbMassStorageDevice usbStorage)
    {
        try {
            usbStorage.init();

            // Only the first partition is used. On any failure usbFileSystem keeps its previous
            // value, and the stick counts as ready only if one was opened before.
            usbFileSystem = usbStorage.getPartitions().get(0).getFileSystem().getRootDirectory();

        } catch (Exception ex) {
            ex.printStackTrace();
            usbReady = null != usbFileSystem;
        }
    }

    /**
     * Copies a local file or directory tree into dest, one level per call. An entry already on the
     * stick is reused if it is a directory and skipped if it is a file, so repeated exports add
     * only new files. Names with ':' are written with the full-width '：', and listed names are
     * mapped back before comparing.
     */
    private void copyTree(File src, UsbFile dest) {
        if (null==dest) return;

        boolean found = false ;
        UsbFile checkTree = null;
        try {
            // When several listed names match, the last one becomes checkTree.
            for (UsbFile file : dest.listFiles()) {
                String filename = file.getName();
                filename = filename.replace('：',':');
                if (src.getName().equals(filename)) {
                    found = true;
                    checkTree = file;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        } catch (IOException e) {
            // the listing failed, so the entry counts as not found
            found = false;
        }

        // A new directory is created only when no entry matched. Each child then recurses with
        // that directory as its dest.
        if (src.isDirectory()) {
            try {
                if (!found) {
                    checkTree = dest.createDirectory(src.getName());
                }
                for (File file : src.listFiles()) {
                    copyTree(file, checkTree);
                }
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        } else {
            if (found)  {
                return;
            }
            try {
                // Example: a local "a:b.txt" becomes "a：b.txt" on the stick and is matched as
                // "a:b.txt" on the next export.
                UsbFile document = dest.createFile(src.getName().replace(':', '：'));
                // If the copy fails, copyFileToUsb deletes the partly written file.
                copyFileToUsb(document, src);
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Re-reads the attached mass-storage devices. A device the app may already use is opened at
     * once. For the others a permission request is sent, and the answer comes back to usbReceiver
     * as the permission broadcast. With several permitted sticks, each init overwrites
     * usbFileSystem, so the last one opened is used.
     */
    private void scanUsbDevices()
    {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        usbStorages =  UsbMassStorageDevice.getMassStorageDevices(this);

        // Must match the action that registerUsbReceiver listens for.
        String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

        for (UsbMassStorageDevice usbStorage:usbStorages) {
            if (usbManager.hasPermission(usbStorage.getUsbDevice())) {
                usbReady = true;
                initUsbStorage(usbStorage);
            } else {
                usbManager.requestPermission(usbStorage.getUsbDevice(),permissionIntent);
            }
        }
        // With no devices the flag drops, though usbFileSystem keeps any earlier root.
        if (0==usbStorages.length) usbReady = false;
    }

    /**
     * Closes both streams when the copy finishes or fails, so callers must not reuse them.
     */
    private void copyStream(OutputStream out, InputStream in) throws IOException {
        // Example: a 20000-byte input is written in reads of up to 8192 bytes, such as 8192, 8192
        // and 3616. An empty input writes nothing but is still flushed and closed.
        byte[] buffer = new byte[8192];
        int count;
        try {
            while((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Runs on the main thread. An attach rescans all devices, and a detach forgets the open root
     * whichever device leaves. A permission answer either opens the granted device or marks USB
     * unavailable.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            switch (intent.getAction())
            {
                case "android.hardware.usb.action.USB_DEVICE_ATTACHED":
                    UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(null!=attachedDevice) scanUsbDevices();
                    break;

                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(null!=detachedDevice) {
                        // Any detached device clears the state, even one that was not the open
                        // stick.
                        usbReady = false;
                        usbFileSystem = null;

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.str_Uout) ,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case "com.android.example.USB_PERMISSION":
                    UsbDevice usbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // If the device is missing from usbStorages, findStorage returns null.
                    // initUsbStorage's catch then sets usbReady to whether a root was already
                    // open.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
                        if(null!=usbDev) {
                            usbReady = true;
                            UsbMassStorageDevice usbStorage = findStorage(usbDev);
                            initUsbStorage(usbStorage);

                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.str_Ufind),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        usbReady = false;
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.str_permissions),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    /**
     * The same receiver is registered twice, once per filter; the single unregisterReceiver in
     * onDestroy removes both registrations.
     */
    private void registerUsbReceiver() {
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter1.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(usbReceiver, filter1);

        String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
        IntentFilter filter2 = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(usbReceiver, filter2);
    }

    /**
     * Created by the receive thread and closed by resetConnection.
     */
    BufferedInputStream inStream = null;
    BufferedOutputStream outStream = null;

    /**
     * Fields of the last parsed packet, written only by the receive thread. They are signed, so a
     * header packet's bank comes out negative.
     */
    int bank = 0;
    int size = 0;
    int picId = 0;
    int imageIndex;
    int checkListIndex;
    int obIndex;
    /**
     * Depth byte of the last header packet; resetConnection sets it back to 0.
     */
    int depth = 0;


    /**
     * Starts one background thread that connects, sends the hello packet and then reads 1312-byte
     * packets until connected is cleared or the stream ends. Header packets (byte 7 equal to 0xFF)
     * fill a picture's header; data packets fill one 1280-byte bank. Once all 241 flags of a
     * picture are set, the picture is acknowledged and copied out with its rows reversed. Its slot
     * is then cleared, and a new writer thread saves it and shows it on the image page.
     */
    private void startNetworkReceive(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The scanner's host comes from the "net" settings, port 15001 is fixed. The
                    // connect runs on this worker thread because Android does not allow network
                    // I/O on the main thread.
                    socket = new Socket(getSharedPreferences("net", Context.MODE_PRIVATE)
                            .getString("scannerHost", "192.168.1.1"), 15001);
                    if(!socket.isConnected() || socket.isClosed()){
                        Log.d("Netrans", "connect error! " + socket.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.strConnectFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // bufferHead receives the six timestamp bytes that make up the file name.
                    final byte[] bufferHead = new byte[6];
                    final byte[] buffer = new byte[1312];
                    // Sent once, before the first read.
                    final byte[] hello = {(byte) 0xFE, 0x01, 0x00, 0x00, (byte) 0xF0, 0x01 };
                    int ret = 0;
                    inStream = new BufferedInputStream(socket.getInputStream());
                    outStream = new BufferedOutputStream(socket.getOutputStream());

                    // Set only after both streams exist, so the loop below never reads from a null
                    // inStream.
                    connected = true;

                    Log.d("Netrans", "connect success!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.strConnectSuccess, Toast.LENGTH_SHORT).show();
                        }
                    });
                    outStream.write(hello);
                    outStream.flush();
                    while (true) {
                        // The loop ends when connected is cleared, as resetConnection does, or
                        // when the scanner closes the connection.
                        if (!connected) {
                            break;
                        }
                        if (null==socket || !socket.isConnected() || socket.isClosed()) {
                            Log.d("Netrans","sock close!" + socket.toString());
                            continue;
                        }
                        try {
                            Arrays.fill(buffer,(byte)0);
                            // TCP may split a 1312-byte packet across reads or join packets, so
                            // reads go on until one whole packet is in buffer.
                            ret = 0;
                            for (int n; ret < buffer.length && (n = inStream.read(buffer, ret, buffer.length - ret)) != -1; ) ret += n;
                            // A stream that ends before a whole packet arrives ends the loop.
                            if (ret < buffer.length) break;
                            // Each packet is laid out from buffer[0].
                            // Anything not starting with 'B','M' is dropped. Bytes 2-3, 4-5 and
                            // 6-7 hold size, picId and bank, low byte first.
                            if(buffer[0] == 'B' && buffer[1] == 'M') {
                                // Header packet: a high bank byte of 0xFF sign-extends to -1, so
                                // bank comes out negative, for example -256 when byte 6 is 0. The
                                // log masks it with 0xFFFF and shows 65280.
                                if((byte)0xFF == buffer[7]){
                                    bank = buffer[7];
                                    bank = (bank << 8) | (buffer[6] & 0xFF);
                                    // picId is also sign-extended from byte 5, so a high byte of
                                    // 0x80 or more gives a negative id, which the range check
                                    // rejects.
                                    picId = buffer[5];
                                    picId = (picId << 8) | (buffer[4] & 0xFF);
                                    size = buffer[3];
                                    size = (size << 8) | (buffer[2] & 0xFF);
                                    if(picId > -1 && picId < 421) {
                                        // Bytes 8 to 1085 become the picture's 1078-byte header.
                                        // The whole packet is kept in bankBuffer so the timestamp
                                        // and depth can be read later.
                                        System.arraycopy(buffer, 8, imageBuffer, picId*308278, 1078);
                                        System.arraycopy(buffer, 0, bankBuffer, picId*1312 , 1312);

                                        // Bytes 1086 to 1091 are the six timestamp bytes and bytes
                                        // 1092 to 1095 are the depth bytes; the first depth byte
                                        // is also kept alone in depth.
                                        System.arraycopy(buffer,1086, bufferHead,0,6);
                                        depth = buffer[1092] &0xFF;
                                        depthBytes[0]= buffer[1095];
                                        depthBytes[1]= buffer[1094];
                                        depthBytes[2]= buffer[1093];
                                        depthBytes[3]= buffer[1092];

                                        Log.d("Netrans", "----recv header----! "+ " bank " + (bank&0xFFFF) + " picid " + (picId + 1)
                                                + " bPicBank[picid][240] is true " + " ctime is " + bufferHead[0] + bufferHead[1] + bufferHead[2] + bufferHead[3] + bufferHead[4] + bufferHead[5]
                                                + " dep " + depth +  " dep_array" + depthBytes[0] + depthBytes[1] + depthBytes[2] + depthBytes[3]);
                                        // Index 240 is the header's flag in the picture's row.
                                        picReceived[picId][240] = true;
                                    }
                                    else
                                        Log.d("Netrans", "rev header error "+ " picid " + (picId + 1) + " bank " + bank + " size " + size);
                                } else {
                                    // Data packet, parsed the same way. Example: bytes 2 to 7 of
                                    // 00 05 04 00 0A 00 give size 1280, picId 4 and bank 10,
                                    // written at 4*308278+1078+10*1280 = 1246990.
                                    bank = buffer[7];
                                    bank = (bank << 8) | (buffer[6] & 0xFF);
                                    picId = buffer[5];
                                    picId = (picId << 8) | (buffer[4] & 0xFF);
                                    size = buffer[3];
                                    size = (size << 8) | (buffer[2] & 0xFF);
                                    // Only 1280-byte banks within range are stored. Any other
                                    // packet is logged and its flag stays unset.
                                    if (picId > -1 && picId < 421 && bank > -1 && bank < 241 && 1280 == size) {
                                        picReceived[picId][bank] = true;
                                        System.arraycopy(buffer, 8, imageBuffer, picId*308278+1078 + bank * size, size);
                                    }
                                    else
                                        Log.d("Netrans", "rev data error "+ " picid " + (picId + 1) + " bank " + bank + " size " + size);
                                }

                                if( picId == 0xFF ) { // this picid is only completed once bank 239 arrives
                                    if(bank == 239) {
                                        if (isAllTrue(picReceived[picId])) {
                                            // Acknowledges the picture with its id low byte first.
                                            // Example: picId 300 (0x12C) sends 0x2C, then 0x01.
                                            final byte[] ack = {(byte) 0xFE, 0x03, 0x00, 0x21, (byte) 0xF0, (byte) (picId & 0xff), (byte) ((picId & 0xff00) >> 8), 1};
                                            outStream.write(ack);
                                            outStream.flush();

                                            // 8+1078 = 1086 is the same offset the timestamp was
                                            // read from in the header packet.
                                            System.arraycopy(bankBuffer,picId*1312+8+1078,bufferHead,0,6);
                                            final int dep = bankBuffer[picId*1312 + 1092] &0xFF;
                                            depthBytes[0]= bankBuffer[picId*1312+1095];
                                            depthBytes[1]= bankBuffer[picId*1312+1094];
                                            depthBytes[2]= bankBuffer[picId*1312+1093];
                                            depthBytes[3]= bankBuffer[picId*1312+1092];
                                            final byte []depth_array = Arrays.copyOf(depthBytes,depthBytes.length);
                                            // The name is DSC, the 1-based picture number in three
                                            // digits, an underscore, "20", then the six timestamp
                                            // bytes as two-digit numbers. picId 4 gives a name
                                            // starting DSC005_20.
                                            fileName = String.format("DSC%03d_20%02d%02d%02d%02d%02d%02d.bmp", picId + 1,
                                                    bufferHead[0],
                                                    bufferHead[1],
                                                    bufferHead[2],
                                                    bufferHead[3],
                                                    bufferHead[4],
                                                    bufferHead[5]);
                                            final String path = imageDir + fileName;

                                            final byte yy = bufferHead[0];
                                            final byte mm = bufferHead[1];
                                            final byte dd = bufferHead[2];
                                            // copy the header of this picid, then its rows in reverse order, from imageBuffer to frame

                                            // Each picture gets its own frame, because the writer
                                            // thread may still be writing the previous one.
                                            final byte[] frame = new byte[308278];
                                            // Row y of frame takes row 479-y of the received data.
                                            // The 480 rows of 640 bytes therefore come out in
                                            // reverse order after the unchanged header.
                                            System.arraycopy(imageBuffer, picId*308278, frame, 0, 1078);
                                            for (int y = 0; y < 480; y++) {
                                                System.arraycopy(imageBuffer, picId * 308278 + 1078 + (480 - y-1) *640 , frame, y*640 + 1078, 640);
                                            }
                                            // Clearing the flags and both slots lets the same
                                            // picId be received again from an empty start.
                                            Arrays.fill(picReceived[picId], false);
                                            Arrays.fill(bankBuffer,picId*1312, (picId+1)*1312,(byte)0);
                                            Arrays.fill(imageBuffer,picId*308278, (picId+1)*308278,(byte)0);
                                            final int picid = picId;
                                            // Writes the frame, then the depth byte (write(int)
                                            // keeps its low byte), the four depth bytes and the
                                            // first three timestamp bytes: 308278+1+4+3 = 308286
                                            // bytes. Both createNewFile outcomes go on to open the
                                            // file, and failures are only logged.
                                            Runnable writeThread = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("Netrans", "Begin write " + path + " PIC_ID " + (picid + 1) );
                                                    try {
                                                        File file = new File(path);
                                                        RandomAccessFile raf;

                                                        if (!file.exists()) {
                                                            Log.d("Netrans", "Create the file:" + path);
                                                            if(file.createNewFile()) {
                                                                raf = new RandomAccessFile(file, "rw");
                                                            } else {
                                                                Log.d("Netrans", "error Create file: " + path);
                                                                raf = new RandomAccessFile(file, "rw");
                                                            }
                                                        } else {
                                                            raf = new RandomAccessFile(file, "rw");
                                                        }
                                                        raf.write(frame);
                                                        raf.write(dep);
                                                        raf.write(depth_array);

                                                        raf.write(yy);
                                                        raf.write(mm);
                                                        raf.write( dd);
                                                        raf.close();
                                                        Log.d("Netrans", " !----write over----! PIC_ID " + (picid + 1) + path);
                                                        // Posts the new file to the image page on the UI
                                                        // thread.
                                                        switchPage(1, path);
                                                    } catch (Exception e) {
                                                        Log.e("Netrans", "Error on write File:" + e);
                                                    }
                                                }
                                            };
                                            new Thread(writeThread).start();
                                        } else {  // some packets were lost, so discard them
                                            Log.d("Netrans","picid 420 lost !" ) ;

                                            // A missing bank when bank 239 arrives drops the whole
                                            // picture, which restarts empty.
                                            Arrays.fill(picReceived[picId], false);
                                            Arrays.fill(bankBuffer, picId*1312, (picId+1)*1312,(byte)0);
                                            Arrays.fill(imageBuffer, picId*308278, (picId+1)*308278, (byte)0);
                                        }
                                    }
                                } else {
                                    // Checked after every packet. A picId outside 0 to 420 throws
                                    // on picReceived, and the catch below prints it so the loop
                                    // goes on.
                                    if(isAllTrue(picReceived[picId])){
                                        final byte[] ack = {(byte) 0xFE, 0x03, 0x00, 0x21, (byte) 0xF0, (byte) (picId & 0xff), (byte) ((picId & 0xff00) >> 8), 1};
                                        outStream.write(ack);
                                        outStream.flush();
                                        System.arraycopy(bankBuffer,picId*1312+8+1078,bufferHead,0,6);
                                        final int dep = bankBuffer[picId*1312 + 1092] &0xFF;
                                        depthBytes[0]= bankBuffer[picId*1312+1095];
                                        depthBytes[1]= bankBuffer[picId*1312+1094];
                                        depthBytes[2]= bankBuffer[picId*1312+1093];
                                        depthBytes[3]= bankBuffer[picId*1312+1092];
                                        final byte []depth_array = Arrays.copyOf(depthBytes,depthBytes.length);
                                        fileName = String.format("DSC%03d_20%02d%02d%02d%02d%02d%02d.bmp", picId + 1,
                                                bufferHead[0],
                                                bufferHead[1],
                                                bufferHead[2],
                                                bufferHead[3],
                                                bufferHead[4],
                                                bufferHead[5]);
                                        final String path = imageDir + fileName;

                                        final byte yy = bufferHead[0];
                                        final byte mm = bufferHead[1];
                                        final byte dd = bufferHead[2];
                                        // copy the header of this picid, then its rows in reverse order, from imageBuffer to frame

                                        final byte[] frame = new byte[308278];
                                        System.arraycopy(imageBuffer, picId * 308278, frame, 0, 1078);
                                        for (int y = 0; y < 480; y++) {
                                            System.arraycopy(imageBuffer, picId * 308278 + 1078 + (480 - y - 1) * 640, frame, y * 640 + 1078, 640);
                                        }

                                        Arrays.fill(picReceived[picId], false);
                                        Arrays.fill(bankBuffer, picId*1312, (picId+1)*1312,(byte)0);
                                        Arrays.fill(imageBuffer,picId*308278, (picId+1)*308278,(byte)0);
                                        final int picid = picId;
                                        Runnable writeThread = new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d("Netrans", "Begin write " + path + " PIC_ID " + (picid + 1) );
                                                try {
                                                    File file = new File(path);
                                                    RandomAccessFile raf;
                                                    if (!file.exists()) {
                                                        Log.d("Netrans", "Create the file:" + path);
                                                        if(file.createNewFile()) {
                                                            raf = new RandomAccessFile(file, "rw");
                                                        } else {
                                                            Log.d("Netrans", "error Create file: " + path);
                                                            raf = new RandomAccessFile(file, "rw");
                                                        }
                                                    } else {
                                                        raf = new RandomAccessFile(file, "rw");
                                                    }
                                                    raf.write(frame);
                                                    raf.write(dep);
                                                    raf.write(depth_array);
                                                    raf.write(yy);
                                                    raf.write(mm);
                                                    raf.write( dd);
                                                    raf.close();
                                                    Log.d("Netrans", " !----write over----! PIC_ID " + (picid + 1) + path);
                                                    switchPage(1, path);
                                                } catch (Exception e) {
                                                    Log.e("Netrans", "Error on write File:" + e);
                                                }
                                            }
                                        };
                                        new Thread(writeThread).start();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An error in one packet is printed, and the loop keeps reading.
                            e.printStackTrace();
                        }
                    }
                    Log.d("Netrans","quit revNetImage!");
                    try{
                        if (null!=inStream) {
                            // Reached after connected is cleared or the scanner closed the
                            // connection. One more read takes whatever input is waiting before
                            // the output is flushed.
                            ret = inStream.read(frameBuffer);
                            Log.d("Netrans"," clean stream: inStream.read " + ret);
                            Arrays.fill(frameBuffer,(byte)0);
                        }
                        if (null!=outStream) {
                            outStream.flush();
                        }
                        Log.d("Netrans","clean stream: clean outStream");
                    }catch (IOException e){
                        Log.e("Netrans", "clean stream error!", e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Netrans", "connect error!" + e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.strConnectFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies src into destFile and toasts its name on success. On any failure, the partly written
     * destFile is deleted on the UI thread and a failed delete is ignored. Once copyStream runs,
     * it closes both streams in either case.
     */
    private void copyFileToUsb(final UsbFile destFile, final File src) {
        try {
            FileInputStream inputStream = new FileInputStream(src);
            copyStream(new UsbFileOutputStream(destFile), inputStream);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            src.getName() + "  " + getResources().getString(R.string.str_UDone) ,
                            Toast.LENGTH_SHORT).show();

                }
            });
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        destFile.delete();
                    } catch (IOException e1) {
                    }
                }
            });
        }
    }

    /**
     * Uses instance as the context, so it works only after onCreate has set it, and Toast needs a
     * thread with a Looper.
     */
    public static void showToast(String string) {
        Toast.makeText(MainActivity.instance, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from writer threads, so the page change is posted to the UI thread. Mode 0 clears the
     * image list. Modes 1, 2 and 3 select the image, check-list or record page, update the buttons
     * and add path there. Other modes do nothing.
     */
    private void switchPage(final int mode,String path){
        runOnUiThread(new Runnable() {
            public void run() {
                switch (mode) {
                    case 0:
                        imageFragment.clearAll();
                        break;
                    case 1:
                        updateModeButtons(ContentMode.IMG_MODE);
                        viewPager.setCurrentItem(0);
                        imageFragment.addImage(path);
                        break;
                    case 2:
                        updateModeButtons(ContentMode.CHECKLIST_MODE);
                        viewPager.setCurrentItem(1);
                        checkListFragment.addRow(path);
                        break;
                    case 3:
                        updateModeButtons(ContentMode.OB_RECORD_MODE);
                        viewPager.setCurrentItem(2);
                        obFragment.addCell(path);
                        break;
                }
            }
        });

    }



    /**
     * Checks only write access but requests both read and write with request code 1; exceptions
     * are printed.
     */
    public static void requestStoragePermission(Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS,1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Refuses with a toast when no stick is ready. Otherwise it shows the progress dialog, copies
     * the local data tree onto the stick root on the executor, and dismisses the dialog on the UI
     * thread when done.
     */
    public void exportToUsb() {
        if(!usbReady) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.str_Uinsert) ,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final File file = new File(Environment.getExternalStorageDirectory().getPath()+"/KX5600G/");
        progressDialog.setMessage(getResources().getString(R.string.str_Ustore));
        progressDialog.show();
        Runnable usbExport = new Runnable() {
            @Override
            public void run() {
                copyTree(file, usbFileSystem);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        };
        executor.execute(usbExport);

    }



    @Override
    public void onBackPressed() {
        // the back key is ignored
    }
    /**
     * Folders, buttons and the pager are set up before startNetworkReceive, because the receive
     * path ends in switchPage, which uses viewPager and the fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.mainactivity);
        instance = this;
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();

        requestStoragePermission(this);
        // An empty builder gives a VM policy with no checks, which replaces any earlier one.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        /* init select button and check path exist */
        imageDir = Environment.getExternalStorageDirectory().getPath()+"/KX5600G/image/";
        checkListDir = Environment.getExternalStorageDirectory().getPath()+"/KX5600G/checklist/";
        obDir = Environment.getExternalStorageDirectory().getPath()+"/KX5600G/ob/";
        reportDir = Environment.getExternalStorageDirectory().getPath()+"/KX5600G/report/";
        checkListNames = getResources().getStringArray(R.array.checkList);
        animalNames = getResources().getStringArray(R.array.animal);
        // The results are ignored; a failed directory shows up only later, when a write into it
        // fails.
        ensureDirectory(imageDir);
        ensureDirectory(checkListDir);
        ensureDirectory(obDir);
        ensureDirectory(reportDir);
        btnImg = (Button) findViewById(R.id.btnImg);
        btnCheckList = (Button) findViewById(R.id.btnCheckList);
        btnOb = (Button) findViewById(R.id.btnOB);
        btnQuit = (Button) findViewById(R.id.btnQuit);
        btnImg.setOnClickListener(this);
        btnCheckList.setOnClickListener(this);
        btnOb.setOnClickListener(this);
        btnQuit.setOnClickListener(this);
        // Only the image and quit buttons are shown, but swiping still reaches pages 1 and 2.
        btnCheckList.setVisibility(View.GONE);
        btnOb.setVisibility(View.GONE);

        updateModeButtons(ContentMode.IMG_MODE);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(imageFragment);
        fragments.add(checkListFragment);
        fragments.add(obFragment);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) findViewById(R.id.viewpagerMain);
        viewPager.setAdapter(tabPagerAdapter);
        // With three pages, a limit of 2 keeps every fragment alive while another page is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the buttons in step when the user swipes between pages.
                switch (position) {
                    case 2:
                        updateModeButtons(ContentMode.OB_RECORD_MODE);
                        break;
                    case 0:
                        updateModeButtons(ContentMode.IMG_MODE);
                        break;
                    case 1:
                        updateModeButtons(ContentMode.CHECKLIST_MODE);
                        break;
                }
            }
        });
        startNetworkReceive();
        registerUsbReceiver();
        scanUsbDevices();
        initDialogs();
        loadMeasureData();


        // Held with no timeout, so it keeps the screen on until onDestroy releases it.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass()
                        .getCanonicalName());
        wakeLock.acquire();

    }

    @Override
    protected void onDestroy() {
        // onDestroy does not close the connection; finish does.
        wakeLock.release();
        // Nulled after unregistering, so a second call skips it.
        if (null!=usbReceiver) {
            unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                //This is the code to back or close the activity
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The quit button and the home item both end here, so the receive loop is stopped before the
     * activity ends.
     */
    @Override
    public void finish() {
        resetConnection();
        super.finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnImg:
                updateModeButtons(ContentMode.IMG_MODE);
                viewPager.setCurrentItem(0);
                break;
            case R.id.btnOB:
                updateModeButtons(ContentMode.OB_RECORD_MODE);
                viewPager.setCurrentItem(2);
                break;
            case R.id.btnCheckList:
                updateModeButtons(ContentMode.CHECKLIST_MODE);
                viewPager.setCurrentItem(1);
                break;
            case R.id.btnQuit:
                finish();
                break;
        }
    }

    /**
     * Returns the stored object itself, so a caller's changes are shared until saveMeasureData
     * persists them.
     */
    public ItemData getMeasureData() {
        return measureData;
    }

    /**
     * Rebuilds measureData from the "meas" preferences. Defaults are "100" for the text, resource
     * strings for the image path and tag text, and 0 for the three positions. The key names must
     * stay in step with saveMeasureData.
     */
    public  void loadMeasureData() {
        measureData = new ItemData();
        SharedPreferences settings = getSharedPreferences("meas", Context.MODE_PRIVATE);

        measureData.setText( settings.getString("weight","100"));
        measureData.setImagePath( settings.getString("Animal",getResources().getString(R.string.Cattle)));
        measureData.setTagText(settings.getString("Formula",getResources().getString(R.string.str_BPD)));


        measureData.setPosX(settings.getInt("GoatPos", 0));
        measureData.setPosY(settings.getInt("AnimalPos",0));

        measureData.setStatus(settings.getInt("FormulaPos",0));

    }

    /**
     * Re-reads the four button labels from the current resources.
     */
    void updateButtonText(){
        btnImg.setText(getString(R.string.str_img));
        btnCheckList.setText(getString(R.string.str_checklist));
        btnOb.setText(getString(R.string.str_ob));
        btnQuit.setText(getString(R.string.str_quit));

    }
    /**
     * Mirror of loadMeasureData with the same keys. apply writes to disk in the background and
     * reports no failure.
     */
    public  void saveMeasureData(ItemData itemData) {
        measureData = itemData;

        SharedPreferences settings = getSharedPreferences("meas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("weight", itemData.getText());
        editor.putString("Animal", itemData.getImagePath());
        editor.putString("Formula", itemData.getTagText());

        editor.putInt("GoatPos", measureData.getPosX());
        editor.putInt("AnimalPos", measureData.getPosY());

        editor.putInt("FormulaPos", measureData.getStatus());
        // Commit to storage

        editor.apply();
    }
}
