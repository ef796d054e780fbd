/*
 * Shows a full-screen popup with an ID field, prefilled with defaultId, and a wheel listing the
 * text of each given option. Confirm refuses an empty ID with a toast; otherwise it passes the ID
 * and the wheel's current text to ConfirmListener and dismisses. Cancel only dismisses. The
 * constructor fills items before building the wheel, since the wheel adapter is given that list.
 */
package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetro.workstation56g.kaixin.R;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

public class ListInputPopup extends PopupWindow {
    private Context context;
    private View contentView;
    private LayoutInflater inflater;
    private InputMethodManager inputMethodManager;
    private ConfirmListener listener;
    protected ListWheelAdapter adapter;

    private List<OptionItem> options;
    private WheelView wheelView;

    private String defaultId = "00000001";
    private List<String> items = new ArrayList<>();
    /**
     * Updated by the wheel's change listener; confirm reads the wheel's current item directly
     * instead.
     */
    private int selectedIndex = 0;

    public interface ConfirmListener {
        void onConfirm(String id, String result);
    }

    /**
     * loadItems must run before initButtons, which builds the wheel from items; setupWindow only
     * sets size, focus, background and the fade-in.
     */
    public ListInputPopup(Context context, List<OptionItem> options, ConfirmListener listener) {
        this.context = context;
        this.listener = listener;
        this.options = options;

        inflater = MainActivity.instance.getLayoutInflater();
        contentView = inflater.inflate(R.layout.popu_list_input, null);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        setContentView(contentView);
        loadItems();
        setupWindow();
        initButtons();
    }

    private void initWheel() {
        adapter = new ListWheelAdapter(context);
        adapter.setItems(items);
        wheelView.setViewAdapter(adapter);
        configureWheel(wheelView);
    }

    private void initButtons() {
        final RelativeLayout listLayout = (RelativeLayout) contentView.findViewById(R.id.rlInputList);
        final EditText idEdit = (EditText) contentView.findViewById(R.id.etListID);
        TextView cancel = (TextView) contentView.findViewById(R.id.tvCancel);
        TextView confirm = (TextView) contentView.findViewById(R.id.tvPreServe);

        idEdit.setText(defaultId);

        // An empty click listener still makes the list area clickable, so taps on it are consumed
        // there.
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (InputUtil.isEmpty(InputUtil.getText(idEdit))) {
                    Toast.makeText(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.input_medical_record_number), Toast.LENGTH_SHORT).show();
                    return;
                }

                listener.onConfirm(InputUtil.getText(idEdit), adapter.getItemText(wheelView.getCurrentItem()).toString());
                dismiss();
            }
        });

        initWheelView();
    }

    private void initWheelView() {
        wheelView = (WheelView) contentView.findViewById(R.id.WheelViewResult);
        initWheel();
        // configureWheel already set item 0; this then applies selectedIndex, which is also 0 on a
        // new popup.
        wheelView.setCurrentItem(selectedIndex);

        wheelView.addChangingListener(new kankan.wheel.widget.OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
            }
        });
    }

    /**
     * Copies each option's text in order. If options is null or a getText call throws, the
     * exception ends the loop and items keeps whatever was added before it, possibly nothing,
     * which leaves an empty wheel.
     */
    private void loadItems() {
        try {
            for (OptionItem item : options) {
                items.add(item.getText());
            }
        } catch (Exception e) {
            return;
        }
    }

    private void setupWindow() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        // Fades the content in from 60% to full opacity over 200 ms.
        AlphaAnimation animation = new AlphaAnimation(0.6f, 1.0f);
        animation.setDuration(200);
        contentView.startAnimation(animation);
    }

    private void configureWheel(WheelView wheel) {
        wheel.setWheelForeground(R.drawable.ic_wheel_foreground1);
        wheel.setWheelBackground(android.R.color.transparent);
        wheel.setShadowColor(
                0xFFFFFF,
                0xFFFFFF,
                0xFFFFFF
        );
        // Non-cyclic, so scrolling stops at the first and last option.
        wheel.setCyclic(false);
        wheel.setCurrentItem(0);
    }
}
