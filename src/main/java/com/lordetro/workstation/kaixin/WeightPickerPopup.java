package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordetro.workstation56g.kaixin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class WeightPickerPopup extends PopupWindow{
    private ListWheelAdapter s;
    private InputMethodManager inputMethodManager;
    private WheelView wlS;
    private List<ImageGroup> measureGroups;
    private List<ImageGroup> setGroups;
    private String strS;
    private WheelView wlSC;
    private ListWheelAdapter cs;
    private List<String> listS = new ArrayList();
    private int oc = 0;
    private int temp = 0;
    private List<String> listSC = new ArrayList();
    private int c = 0;
    private List<String> listMP = new ArrayList<String>();
    private List<String> listMPC = new ArrayList<String>();

    private int MP = 0;
    private int MPC = 0;

    private WheelView wlMP;
    private ListWheelAdapter MPAdapter;
    private WheelView wlMPC;
    private ListWheelAdapter MPCAdapter;
    private ConfirmListener listener;

    private Context context;

    private View contentView;
    private ItemData rs;
    /**
     * Restores the last saved wheel positions, if any, then fills the lists before bindView,
     * because the wheels are built from those lists.
     */
    public WeightPickerPopup(Context context, List<ImageGroup> group, List<ImageGroup> group2, ConfirmListener listener) {
        this.context = context;
        measureGroups = group2;
        setGroups = group;
        this.listener = listener;
        this.contentView = LayoutInflater.from(MainActivity.instance).inflate(R.layout.formulayout, null);
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        rs = MainActivity.instance.getMeasureData();
        if(rs !=null){
            c= rs.getPosX();
            MP = rs.getPosY();
            MPC = rs.getStatus();
        }
        setContentView(contentView);

        loadMeasureData();
        // Loads the children of the restored measure group, not the first one, so the saved child
        // position points into the right list.
        loadMeasurePart(MP);
        loadS();
        loadSetChild(oc);
        showAnimation();
        bindView();
    }
    private void MPAdapter() {
        MPAdapter = new ListWheelAdapter(context);
        MPAdapter.setItems(listMP);
        wlMP.setViewAdapter(MPAdapter);
        defaultWeightPicker(wlMP);
    }
    private void MPCAdapter() {
        MPCAdapter = new ListWheelAdapter(context);
        MPCAdapter.setItems(listMPC);
        wlMPC.setViewAdapter(MPCAdapter);
        defaultWeightPicker(wlMPC);
    }
    private void loadSetChild(int i) {
        listSC.clear();
        try {

            for (MeasureItem child : setGroups.get(oc).getItems()) {
                listSC.add(child.getName());
            }
        } catch (Exception e) {
        }
    }
    /**
     * If the group list is null or i is out of range, the swallowed exception leaves the list
     * empty or partly filled.
     */
    private void loadMeasurePart(int i) {
        listMPC.clear();
        try {
            for (MeasureItem child : measureGroups.get(i).getItems()) {
                listMPC.add(child.getName());
            }
        } catch (Exception e) {
        }
    }

    private void loadSC() {
        cs = new ListWheelAdapter(context);
        cs.setItems(listSC);
        wlSC.setViewAdapter(cs);
        defaultWeightPicker(wlSC);
    }
    private void bindView() {
        TextView tvCancel = (TextView) contentView.findViewById(R.id.tvCancel);
        TextView tvPreServe = (TextView) contentView.findViewById(R.id.tvPreServe);

        final EditText etWeight = (EditText) contentView.findViewById(R.id.etWeight);
        if(rs!=null) {
            etWeight.setText(rs.getText());
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvPreServe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks for empty input first so it gets its own message, separate from the
                // format error.
                if(InputUtil.isEmpty(InputUtil.getText(etWeight))){
                    MainActivity.showToast(context.getString(R.string.input_weight));
                    return;
                }

                // weight must be a whole number from 1 to 699
                Pattern pettern = Pattern.compile("^([1-9]|[1-9][0-9]|[1-6][0-9][0-9])$");
                // The pattern has both anchors, so find() only succeeds when the whole text
                // matches.
                Matcher mathcer = pettern.matcher(InputUtil.getText(etWeight));
                if(!mathcer.find()){
                    MainActivity.showToast(context.getString(R.string.input_weight_format_error));
                    return;
                }

                // The order is the weight, the two measure names, then the set child, measure
                // group and measure child positions.
                listener.onConfirm(InputUtil.getText(etWeight), MPAdapter.getItemText(wlMP.getCurrentItem()).toString(),MPCAdapter.getItemText(wlMPC.getCurrentItem()).toString(),c,MP,MPC);
                dismiss();
            }
        });
        initWheel();
    }
    /**
     * Each adapter helper resets its wheel to item 0, so the saved positions must be set after it.
     */
    private void initWheel(){
        wlS = (WheelView) contentView.findViewById(R.id.wheelLeftSet);
        wlSC = (WheelView) contentView.findViewById(R.id.wheelRightSet);

        loadS2();
        loadSC();
        wlSC.setCurrentItem(c);
        wlS.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // keep the selected child position across the reload
                temp = c;
                // oc picks which set group's children loadSetChild reads.
                oc = newValue;
                loadSetChild(oc);
                // loadSC moves this wheel back to item 0, which is why c is saved first and
                // restored after. c then follows the item the wheel could take, as the new group
                // may have fewer children.
                loadSC();
                c = temp;
                wlSC.setCurrentItem(c);
                c = wlSC.getCurrentItem();
            }
        });
        wlSC.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                strS = cs.getItemText(newValue).toString();
                c = newValue;
            }
        });


        wlMP = (WheelView) contentView.findViewById(R.id.WheelViewMesureLeft);
        wlMPC = (WheelView) contentView.findViewById(R.id.WheelViewMesureRight);
        MPAdapter();
        MPCAdapter();
        wlMP.setCurrentItem(MP);
        wlMPC.setCurrentItem(MPC);
        wlMP.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                MP = newValue;
                // A new group replaces the child list, and rebuilding the adapter puts the child
                // wheel back on its first item.
                loadMeasurePart(MP);
                MPCAdapter();
            }
        });
        wlMPC.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                MPC = newValue;
            }
        });
    }

    private void showAnimation() {
        // The window fills the screen. It is focusable so the weight field can take keyboard
        // input.
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        // Without a background drawable, a PopupWindow may not dismiss on outside touches or back
        // on older Android.
        this.setBackgroundDrawable(new BitmapDrawable());
        // Fades the content in from 60% to full opacity over 200 ms.
        AlphaAnimation alpha = new AlphaAnimation(0.6f, 1.0f);
        alpha.setDuration(200);
        contentView.startAnimation(alpha);
    }

    /**
     * s, c and status receive the set child, measure group and measure child positions.
     */
    public interface ConfirmListener{
        void onConfirm(String sWeight, String sMP,String sMPC,int s,int c,int status);
    }

    private void defaultWeightPicker(WheelView wv) {
        wv.setWheelForeground(R.drawable.ic_wheel_foreground1);
        wv.setWheelBackground(android.R.color.transparent);
        wv.setShadowColor(0xffffff, 0xffffff, 0xffffff);
        wv.setCyclic(false);
        wv.setCurrentItem(0);
    }
    /**
     * With a null group list this stays empty, because the exception is swallowed.
     */
    private void loadS() {
        listS.clear();
        try {

            for (ImageGroup g : setGroups) {
                listS.add(g.getName());
            }
        } catch (Exception e) {
        }
    }
    private void loadMeasureData(){
        listMP.clear();
        try {
            for (ImageGroup g : measureGroups) {
                listMP.add(g.getName());
            }
        } catch (Exception e) {
        }
    }
    private void loadS2() {
        s = new ListWheelAdapter(context);
        s.setItems(listS);
        wlS.setViewAdapter(s);
        defaultWeightPicker(wlS);
    }
}
