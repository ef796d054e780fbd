/*
 * Shows a full-screen popup where the user types a weight and picks entries on four wheels: a set
 * group and its child, and a measure group and its child. The constructor fills name lists from
 * the two ImageGroup lists and restores the set child, measure group and measure child positions
 * from the activity's ItemData when there is one. It then wires the views, and each group wheel
 * reloads and rebinds its child wheel when it moves. Confirming validates the weight and passes
 * the two measure texts and three positions to ConfirmListener, then dismisses.
 */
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
    private ListWheelAdapter setGroupAdapter;
    private InputMethodManager inputMethodManager;
    private WheelView setGroupWheel;
    private List<ImageGroup> measureGroups;
    private List<ImageGroup> setGroups;
    private String setChildName;
    private WheelView setChildWheel;
    private ListWheelAdapter setChildAdapter;
    private List<String> setGroupNames = new ArrayList();
    /**
     * setGroupPos starts at 0 and is never taken from measureData, so the set group wheel always
     * opens on its first group.
     */
    private int setGroupPos = 0;
    private int temp = 0;
    private List<String> setChildNames = new ArrayList();
    private int setChildPos = 0;
    private List<String> measureGroupNames = new ArrayList<String>();
    private List<String> measureChildNames = new ArrayList<String>();

    private int measureGroupPos = 0;
    private int measureChildPos = 0;

    private WheelView measureGroupWheel;
    private ListWheelAdapter measureGroupAdapter;
    private WheelView measureChildWheel;
    private ListWheelAdapter measureChildAdapter;
    private ConfirmListener listener;

    private Context context;

    private View contentView;
    private ItemData measureData;
    public WeightPickerPopup(Context context, List<ImageGroup> setGroups, List<ImageGroup> measureGroups, ConfirmListener listener) {
        this.context = context;
        this.measureGroups = measureGroups;
        this.setGroups = setGroups;
        this.listener = listener;
        // Both the inflation and the ItemData lookup go through MainActivity.instance, so that
        // static must be set before this popup is built.
        this.contentView = LayoutInflater.from(MainActivity.instance).inflate(R.layout.formulayout, null);
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        measureData = MainActivity.instance.getMeasureData();
        if(measureData !=null){
            // ItemData's posX, posY and status hold the set child, measure group and measure child
            // positions, the same order onConfirm reports them in.
            setChildPos= measureData.getPosX();
            measureGroupPos = measureData.getPosY();
            measureChildPos = measureData.getStatus();
        }
        setContentView(contentView);

        // The name lists must be filled before bindView, because initWheel at its end hands them
        // to the adapters.
        loadMeasureGroups();
        loadMeasurePart(measureGroupPos);
        loadSetGroups();
        loadSetChild(setGroupPos);
        showAnimation();
        bindView();
    }
    private void bindMeasureGroupWheel() {
        measureGroupAdapter = new ListWheelAdapter(context);
        measureGroupAdapter.setItems(measureGroupNames);
        measureGroupWheel.setViewAdapter(measureGroupAdapter);
        configureWheel(measureGroupWheel);
    }
    private void bindMeasureChildWheel() {
        measureChildAdapter = new ListWheelAdapter(context);
        measureChildAdapter.setItems(measureChildNames);
        measureChildWheel.setViewAdapter(measureChildAdapter);
        configureWheel(measureChildWheel);
    }
    /**
     * The parameter is not read; children come from the setGroupPos field, which both callers pass
     * anyway.
     */
    private void loadSetChild(int i) {
        setChildNames.clear();
        // Any exception, such as setGroupPos outside setGroups or a null list, is swallowed and
        // leaves the names gathered so far, possibly none.
        try {

            for (MeasureItem child : setGroups.get(setGroupPos).getItems()) {
                setChildNames.add(child.getName());
            }
        } catch (Exception e) {
        }
    }
    private void loadMeasurePart(int i) {
        measureChildNames.clear();
        // An index outside measureGroups likewise just leaves the child list empty.
        try {
            for (MeasureItem child : measureGroups.get(i).getItems()) {
                measureChildNames.add(child.getName());
            }
        } catch (Exception e) {
        }
    }

    private void bindSetChildWheel() {
        setChildAdapter = new ListWheelAdapter(context);
        setChildAdapter.setItems(setChildNames);
        setChildWheel.setViewAdapter(setChildAdapter);
        configureWheel(setChildWheel);
    }
    private void bindView() {
        TextView tvCancel = (TextView) contentView.findViewById(R.id.tvCancel);
        TextView tvPreServe = (TextView) contentView.findViewById(R.id.tvPreServe);

        final EditText etWeight = (EditText) contentView.findViewById(R.id.etWeight);
        // Prefills the previous weight only when an earlier choice exists.
        if(measureData!=null) {
            etWeight.setText(measureData.getText());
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
                // Empty input is checked first so it gets its own message rather than the format
                // error.
                if(InputUtil.isEmpty(InputUtil.getText(etWeight))){
                    MainActivity.showToast(context.getString(R.string.input_weight));
                    return;
                }

                // weight must be a whole number from 1 to 699
                Pattern pattern = Pattern.compile("^([1-9]|[1-9][0-9]|[1-6][0-9][0-9])$");
                // With ^ and $ around the alternation, find matches only the whole text: 45 and
                // 699 pass, while 700, 05 and 12.5 fail.
                Matcher matcher = pattern.matcher(InputUtil.getText(etWeight));
                if(!matcher.find()){
                    MainActivity.showToast(context.getString(R.string.input_weight_format_error));
                    return;
                }

                // Both texts are read from the adapters at each wheel's current item, while the
                // three positions come from the fields the listeners keep.
                listener.onConfirm(InputUtil.getText(etWeight), measureGroupAdapter.getItemText(measureGroupWheel.getCurrentItem()).toString(),measureChildAdapter.getItemText(measureChildWheel.getCurrentItem()).toString(),setChildPos,measureGroupPos,measureChildPos);
                dismiss();
            }
        });
        // initWheel creates the wheels and adapters that the confirm handler reads, so it runs
        // here, before any click can arrive.
        initWheel();
    }
    private void initWheel(){
        setGroupWheel = (WheelView) contentView.findViewById(R.id.wheelLeftSet);
        setChildWheel = (WheelView) contentView.findViewById(R.id.wheelRightSet);

        bindSetGroupWheel();
        bindSetChildWheel();
        // configureWheel inside each bind moves the wheel to item 0, so restored positions are
        // applied only after binding, here and for both measure wheels below.
        setChildWheel.setCurrentItem(setChildPos);
        // Listeners are added after the initial positions are set, so those setCurrentItem calls
        // cannot run them.
        setGroupWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // keep the selected child position across the reload
                temp = setChildPos;
                // setGroupPos picks which set group's children loadSetChild reads.
                setGroupPos = newValue;
                loadSetChild(setGroupPos);
                // bindSetChildWheel moves this wheel back to item 0, which is why setChildPos is
                // saved first and restored after. setChildPos then follows the item the wheel
                // could take, as the new group may have fewer children.
                bindSetChildWheel();
                setChildPos = temp;
                setChildWheel.setCurrentItem(setChildPos);
                setChildPos = setChildWheel.getCurrentItem();
            }
        });
        setChildWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setChildName = setChildAdapter.getItemText(newValue).toString();
                setChildPos = newValue;
            }
        });


        measureGroupWheel = (WheelView) contentView.findViewById(R.id.WheelViewMesureLeft);
        measureChildWheel = (WheelView) contentView.findViewById(R.id.WheelViewMesureRight);
        bindMeasureGroupWheel();
        bindMeasureChildWheel();
        measureGroupWheel.setCurrentItem(measureGroupPos);
        measureChildWheel.setCurrentItem(measureChildPos);
        measureGroupWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Rebinding goes through configureWheel, which puts the measure child wheel on
                // item 0 of the new group's names.
                measureGroupPos = newValue;
                loadMeasurePart(measureGroupPos);
                bindMeasureChildWheel();
            }
        });
        measureChildWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Apart from the value restored in the constructor, this is the only place
                // measureChildPos changes.
                measureChildPos = newValue;
            }
        });
    }

    /**
     * Makes the popup fill the window and take focus, and fades its content in from 60% to full
     * opacity over 200 ms.
     */
    private void showAnimation() {
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        AlphaAnimation alpha = new AlphaAnimation(0.6f, 1.0f);
        alpha.setDuration(200);
        contentView.startAnimation(alpha);
    }

    /**
     * The three positions are those of the set child, measure group and measure child wheels.
     */
    public interface ConfirmListener{
        void onConfirm(String weight, String animal,String measurement,int setChildPos,int measureGroupPos,int measureChildPos);
    }

    /**
     * Gives all four wheels the same look: not cyclic, a transparent background, and shadow colors
     * with no alpha byte, so the shadows are fully transparent. It also resets the wheel to item
     * 0, which every caller either relies on or overrides right after.
     */
    private void configureWheel(WheelView wv) {
        wv.setWheelForeground(R.drawable.ic_wheel_foreground1);
        wv.setWheelBackground(android.R.color.transparent);
        wv.setShadowColor(0xffffff, 0xffffff, 0xffffff);
        wv.setCyclic(false);
        wv.setCurrentItem(0);
    }
    /**
     * As in the child loaders, an exception such as a null list just stops the loop.
     */
    private void loadSetGroups() {
        setGroupNames.clear();
        try {

            for (ImageGroup g : setGroups) {
                setGroupNames.add(g.getName());
            }
        } catch (Exception e) {
        }
    }
    private void loadMeasureGroups(){
        measureGroupNames.clear();
        try {
            for (ImageGroup g : measureGroups) {
                measureGroupNames.add(g.getName());
            }
        } catch (Exception e) {
        }
    }
    private void bindSetGroupWheel() {
        setGroupAdapter = new ListWheelAdapter(context);
        setGroupAdapter.setItems(setGroupNames);
        setGroupWheel.setViewAdapter(setGroupAdapter);
        configureWheel(setGroupWheel);
    }
}
