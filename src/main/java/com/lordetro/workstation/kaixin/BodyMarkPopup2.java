/*
 * Runs a full-screen measuring popup over a ScaleView that shows the image at the given path. It
 * has an arrow pad that steps a handle on that view, plus a tool panel for body marks, notes and
 * saving. A tap on an arrow steps the handle once through onClick. A held arrow keeps stepping:
 * the touch listener raises a pressed flag, a background thread posts a message every 20 ms, and
 * MarkHandler moves the handle on each message and records that it did, so the later click skips
 * its own step. The constructor also copies the current measurement selection from MainActivity
 * into ImageFragment, and dismiss stops the timer thread.
 */
package com.lordetro.workstation.kaixin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lordetro.workstation56g.kaixin.R;

import java.lang.ref.WeakReference;

public class BodyMarkPopup2 extends PopupWindow implements View.OnClickListener {
    /**
     * Points at the most recently built popup; each constructor call overwrites it.
     */
    public static BodyMarkPopup2 instance;
    View popupView;

    private ImageView topButton;
    private ImageView bottomButton;
    private ImageView rightButton;
    private ImageView leftButton;
    private ImageView midButton;
    /**
     * Static, so the note layer of the latest popup can be reached without an instance;
     * toggleNote, resetNote and activateNote all act on it.
     */
    public static PictureTagLayout tagLayout;
    private FloatingActionButton expandButton;
    private LinearLayout expandPanel;
    /**
     * Written by dismiss on the UI thread and read by TimerThread; volatile makes the write
     * visible to the loop so that it ends.
     */
    private volatile boolean stopped = false;
    private Handler handler;

    public DragFloatLayout dragLayout;

    // Button state flags
    public volatile boolean leftPressed = false;
    public volatile boolean rightPressed = false;
    public volatile boolean topPressed = false;
    public volatile boolean bottomPressed = false;

    // Flags set when the timer has already moved during the current hold
    public volatile boolean leftHandled = false;
    public volatile boolean rightHandled = false;
    public volatile boolean topHandled = false;
    public volatile boolean bottomHandled = false;

    /**
     * Tracks whether the tool panel is shown; collapsePanel sets it false and the expand button
     * flips it.
     */
    private boolean expanded = false;

    /**
     * Order matters here: the handler must exist before startTimer, because the thread's first
     * message, 20 ms later, is sent through it. The pressed flags all start false, so ticks that
     * arrive before the buttons are wired do nothing.
     */
    BodyMarkPopup2(View contentView, int width, int height, boolean focus, String path) {
        // Call the base PopupWindow constructor
        super(contentView, width, height, focus);

        popupView = contentView;
        instance = this;

        ((ScaleView) popupView.findViewById(R.id.scaleView)).setBM(path);

        // The image path value is passed to the store as the animal and the tag text as the
        // measurement, and the same pair then forms the combined result string.
        String measurement = MainActivity.instance.getMeasureData().getTagText();
        String animal = MainActivity.instance.getMeasureData().getImagePath();
        ImageFragment.instance.measureStore.setSelection(animal, measurement);
        // Stored as "animal:measurement". For example, Cattle and BPD give "Cattle:BPD".
        ImageFragment.instance.measureResult = animal + ":" + measurement;
        ImageFragment.instance.resetState();

        //Initialize handler
        handler = new MarkHandler(this);

        // The drag pad is shown and raised on every open, because the mid button can hide it at
        // the end of a measurement.
        dragLayout = (DragFloatLayout) popupView.findViewById(R.id.rlControl);
        dragLayout.setVisibility(View.VISIBLE);
        dragLayout.bringToFront();

        //Start timer thread
        startTimer();

        bottomButton = (ImageView) popupView.findViewById(R.id.ivCtrBottom);
        leftButton = (ImageView) popupView.findViewById(R.id.ivCtrLeft);
        midButton = (ImageView) popupView.findViewById(R.id.ivCtrMid);
        rightButton = (ImageView) popupView.findViewById(R.id.ivCtrRight);
        topButton = (ImageView) popupView.findViewById(R.id.ivCtrTop);

        // Make sure these controls can receive focus
        setButtonsFocusable();

        bottomButton.setOnClickListener(this);
        topButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        midButton.setOnClickListener(this);

        // These four tool buttons, the five pad buttons and the expand button all route to
        // onClick, which dispatches on the view id.
        popupView.findViewById(R.id.backBtn).setOnClickListener(this);
        popupView.findViewById(R.id.btnBodymark).setOnClickListener(this);
        popupView.findViewById(R.id.btnNote).setOnClickListener(this);
        popupView.findViewById(R.id.btnSave).setOnClickListener(this);

        // Register touch listeners for the movement controls
        rightButton.setOnTouchListener(touchListener);
        leftButton.setOnTouchListener(touchListener);
        bottomButton.setOnTouchListener(touchListener);
        topButton.setOnTouchListener(touchListener);

        // Initialize the annotation view used for notes
        tagLayout = (PictureTagLayout) popupView.findViewById(R.id.ptAnnotation);
        // The note layer starts hidden; activateNote is what makes it visible.
        tagLayout.setVisibility(View.GONE);

        expandButton = (FloatingActionButton) popupView.findViewById(R.id.expandImg1);
        expandPanel = (LinearLayout) popupView.findViewById(R.id.linearLayoutF1);
        expandButton.setOnClickListener(this);

        // Starts with the tool panel hidden and the expand icon in its open state, matching
        // expanded = false.
        collapsePanel();
    }

    /**
     * Posts message 8 to the handler every 20 ms until stopped is set. The flag is checked only
     * before each sleep, so one more message can be posted after dismiss. An interrupt ends the
     * loop after printing the trace.
     */
    private class TimerThread extends Thread {

        @Override
        public void run() {

            try {
                while (!stopped) {
                    Thread.sleep(20);

                    handler.sendEmptyMessage(8);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //Touch listener for the arrow pad controls
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only tracks press state. Returning false leaves the event to the view's own
            // handling, so releasing the button still delivers a click to onClick. ACTION_UP
            // clears only the released button's flag. Any action other than down, move or up, such
            // as a cancel, clears all four.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    switch (v.getId()) {
                        case R.id.ivCtrLeft:
                            leftPressed = true;
                            break;

                        case R.id.ivCtrRight:
                            rightPressed = true;
                            break;

                        case R.id.ivCtrTop:
                            topPressed = true;
                            break;

                        case R.id.ivCtrBottom:
                            bottomPressed = true;
                            break;

                        default:
                            break;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:

                    switch (v.getId()) {
                        case R.id.ivCtrLeft:
                            leftPressed = false;
                            break;

                        case R.id.ivCtrRight:
                            rightPressed = false;
                            break;

                        case R.id.ivCtrTop:
                            topPressed = false;
                            break;

                        case R.id.ivCtrBottom:
                            bottomPressed = false;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    rightPressed = false;
                    topPressed = false;
                    bottomPressed = false;
                    leftPressed = false;
                    break;
            }

            return false;
        }
    };

    private void setButtonsFocusable() {
        midButton.setFocusable(true);
        leftButton.setFocusable(true);
        rightButton.setFocusable(true);
        bottomButton.setFocusable(true);
        topButton.setFocusable(true);
    }

    /**
     * Leaves note mode: restores the note icon, locks the tags and hides the soft keyboard if some
     * view holds focus. It then raises the scale view, note layer and drag pad in that order, so
     * the drag pad ends on top.
     */
    private void resetNote(){
        popupView.findViewById(R.id.btnNote).setBackground(ContextCompat.getDrawable(MainActivity.instance,R.drawable.note));
        tagLayout.setEditable(false);
        tagLayout.setTagsInactive(true);
        InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(MainActivity.instance.getCurrentFocus() != null){
            inputMethodManager.hideSoftInputFromWindow(MainActivity.instance.getCurrentFocus().getWindowToken(),
                    0);
        }
        ((ScaleView)popupView.findViewById(R.id.scaleView)).bringToFront();
        tagLayout.bringToFront();
        dragLayout.bringToFront();
    }

    private void collapsePanel(){
        expandPanel.setVisibility(View.GONE);
        expandButton.setImageResource(R.drawable.open);
        expanded = false;
    }

    /**
     * Enters note mode by raising the note layer, making its tags active and editable, and showing
     * it; the tool panel is raised last so it stays above the note layer.
     */
    private void activateNote(){
        popupView.findViewById(R.id.btnNote).setBackground(ContextCompat.getDrawable(MainActivity.instance,R.drawable.note_sel));
        tagLayout.bringToFront();
        tagLayout.setTagsActive(true);
        tagLayout.setEditable(true);
        tagLayout.setVisibility(View.VISIBLE);
        expandPanel.bringToFront();
    }


    /**
     * The thread object isn't stored, so it is stopped through the stopped flag that dismiss sets.
     */
    private void startTimer() {
        TimerThread timerThread = new TimerThread();
        timerThread.start();
    }

    /**
     * Each open builds a new popup, so the timer ends here, however the popup is closed.
     */
    @Override
    public void dismiss() {
        stopped = true;
        super.dismiss();
    }

    /**
     * Forces the ScaleView to redraw; called after changes to its body mark or to the note state.
     */
    public void refreshScale() {
        ScaleView scaleView = (ScaleView) popupView.findViewById(R.id.scaleView);
        scaleView.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                dismiss();
                break;

            case R.id.btnBodymark:
                showBodyMarkMenu();
                break;

            case R.id.btnNote:
                toggleNote();
                break;

            case R.id.btnSave:
                ((ScaleView) popupView.findViewById(R.id.scaleView)).saveScreenshot();
                break;

            case R.id.expandImg1:
                // The tint and icon are picked from the old value before it flips. From collapsed,
                // the button turns btnSel with the close icon and the panel shows; a second tap
                // restores btnNormal and the open icon and hides the panel.
                expandButton.setBackgroundTintList(ColorStateList.valueOf(expanded?popupView.getResources().getColor(R.color.btnNormal) : popupView.getResources().getColor(R.color.btnSel)));
                expandButton.setImageResource(expanded ? R.drawable.open : R.drawable.close);
                expanded = !expanded;
                expandPanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
                break;

            case R.id.ivCtrLeft:
                // The click arrives when the button is released. If a timer tick already stepped
                // left during this hold, leftHandled is set and the click only clears it, so a
                // long press gets no extra step. A tap too short for any tick to see steps once
                // here. For example, a 100 ms hold gives about five ticks, so five steps, and none
                // on release.
                leftPressed = false;

                if (!leftHandled) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(3);
                } else {
                    leftHandled = false;
                }

                break;

            case R.id.ivCtrBottom:
                // Same tap-or-hold rule as left, with direction 2 and bottomHandled.
                bottomPressed = false;

                if (!bottomHandled) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(2);
                } else {
                    bottomHandled = false;
                }
                break;

            case R.id.ivCtrTop:
                // Same tap-or-hold rule as left, with direction 1 and topHandled.
                topPressed = false;

                if (!topHandled) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(1);
                } else {
                    topHandled = false;
                }
                break;

            case R.id.ivCtrRight:
                // Same tap-or-hold rule as left, with direction 4 and rightHandled.
                rightPressed = false;

                if (!rightHandled) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(4);
                } else {
                    rightHandled = false;
                }

                break;

            // The centre button steps the handle with value 5 and has no hold-repeat.
            case R.id.ivCtrMid:
                ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(5);
                if (!ScaleView.getCurEDC().contains("--")) {
                    MainActivity.instance.getMeasureData().getTagText();
                    MainActivity.instance.getMeasureData().getImagePath();
                }

                // Outside lean-swine mode, once the ScaleView reports the measurement ended, the
                // drag pad is hidden; the next popup's constructor shows it again.
                if (!ImageFragment.instance.isLeanSwine) {
                    ScaleView scaleView = (ScaleView) popupView.findViewById(R.id.scaleView);
                    if(scaleView.getMeasEnd()) {
                        dragLayout.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }
    }

    //Timer handler
    @SuppressLint("HandlerLeak")
    private class MarkHandler extends Handler {
        private final WeakReference<BodyMarkPopup2> owner;

        public MarkHandler(BodyMarkPopup2 popup) {
            owner = new WeakReference<>(popup);
        }

        /**
         * Runs on the looper of the thread that built the popup. For message 8, at most one
         * direction moves per tick, checked in the order left, right, top, bottom, so holding two
         * arrows moves only the first in that order. The matching handled flag tells onClick that
         * the hold already moved. Any exception from the ScaleView calls is caught and dropped, so
         * later ticks still run.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what) {
                    case 8: {

                        if (leftPressed) {
                            ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(3);
                            leftHandled = true;
                        } else if (rightPressed) {
                            ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(4);
                            rightHandled = true;
                        } else if (topPressed) {
                            ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(1);
                            topHandled = true;
                        } else if (bottomPressed) {
                            ((ScaleView) popupView.findViewById(R.id.scaleView)).moveHandle(2);
                            bottomHandled = true;
                        }

                        break;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Picks the mode from whether the note layer is currently editable, then redraws the scale.
     */
    public void toggleNote(){
        if(tagLayout.isEditable()){
            resetNote();
        }
        else
            activateNote();

        refreshScale();
    }

    // Body mark selection menu
    public void showBodyMarkMenu() {
        // Leaves note mode first, so the keyboard is hidden and the layers are restacked before
        // the menu opens.
        if(tagLayout.isEditable()){
            resetNote();
        }
        // The menu reports the chosen first-level drawable id. Each *1_n id of a group (general,
        // bovine, canine, equine, feline, cardiac, swine) maps to that group's *_2_n drawable on
        // the ScaleView, and an unmatched id only triggers a redraw. For example, choosing
        // bovine1_2 sets bovine_2_2. The menu is shown at the top-left of the activity root, with
        // no gravity.
        new BodyMarkPopup(MainActivity.instance, new BodyMarkPopup.BodyMarkListener() {
            @Override
            public void onSelected(int resId) {
                if (resId == R.drawable.general1_1) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.general_2_1);
                    refreshScale();
                } else if (resId == R.drawable.general1_2) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.general_2_2);
                    refreshScale();
                } else if (resId == R.drawable.general1_3) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.general_2_3);
                    refreshScale();
                } else if (resId == R.drawable.general1_4) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.general_2_4);
                    refreshScale();
                } else if (resId == R.drawable.bovine1_1) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.bovine_2_1);
                    refreshScale();
                } else if (resId == R.drawable.bovine1_2) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.bovine_2_2);
                    refreshScale();
                } else if (resId == R.drawable.canine1_1) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.canine_2_1);
                    refreshScale();
                } else if (resId == R.drawable.canine1_2) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.canine_2_2);
                    refreshScale();
                } else if (resId == R.drawable.canine1_3) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.canine_2_3);
                    refreshScale();
                } else if (resId == R.drawable.equine1_1) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.equine_2_1);
                    refreshScale();
                } else if (resId == R.drawable.equine1_2) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.equine_2_2);
                    refreshScale();
                } else if (resId == R.drawable.equine1_3) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.equine_2_3);
                    refreshScale();
                } else if (resId == R.drawable.equine1_4) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.equine_2_4);
                    refreshScale();
                } else if (resId == R.drawable.feline1_1) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.feline_2_1);
                    refreshScale();
                } else if (resId == R.drawable.feline1_2) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.feline_2_2);
                    refreshScale();
                } else if (resId == R.drawable.feline1_3) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.feline_2_3);
                    refreshScale();
                } else if (resId == R.drawable.cardiac1_1) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.cardiac_2_1);
                    refreshScale();
                } else if (resId == R.drawable.cardiac1_2) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.cardiac_2_2);
                    refreshScale();
                } else if (resId == R.drawable.cardiac1_3) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.cardiac_2_3);
                    refreshScale();
                } else if (resId == R.drawable.cardiac1_4) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.cardiac_2_4);
                    refreshScale();
                } else if (resId == R.drawable.cardiac1_5) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.cardiac_2_5);
                    refreshScale();
                } else if (resId == R.drawable.cardiac1_6) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.cardiac_2_6);
                    refreshScale();
                } else if (resId == R.drawable.swine1_1) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.swine_2_1);
                    refreshScale();
                } else if (resId == R.drawable.swine1_2) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.swine_2_2);
                    refreshScale();
                } else if (resId == R.drawable.swine1_3) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.swine_2_3);
                    refreshScale();
                } else if (resId == R.drawable.swine1_4) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.swine_2_4);
                    refreshScale();
                } else if (resId == R.drawable.swine1_5) {
                    ((ScaleView) popupView.findViewById(R.id.scaleView)).setBodyMarkId(R.drawable.swine_2_5);
                    refreshScale();
                } else {
                    refreshScale();
                }
            }
        }).showAtLocation(MainActivity.instance.rootView, Gravity.NO_GRAVITY, 0, 0);
    }
}
