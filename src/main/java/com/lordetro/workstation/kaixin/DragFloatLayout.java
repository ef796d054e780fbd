/*
 * Lets this layout be dragged with one finger. It listens to its own touch events, and when it is
 * the view with id rlControl it moves itself by the change in raw finger position between events,
 * kept on screen and below the status bar. Screen size and status bar height are read once at
 * construction, and lastRawX/lastRawY carry the finger position from one event to the next.
 */
package com.lordetro.workstation.kaixin;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lordetro.workstation56g.kaixin.R;

public class DragFloatLayout extends RelativeLayout implements View.OnTouchListener {
    private int screenWidth;
    private int halfScreenWidth;
    private int screenHeight;
    private int statusBarHeight;
    private boolean dragging;
    /**
     * Previous raw touch position, updated after DOWN and after each nonzero MOVE, so that the
     * next MOVE's delta is measured from it.
     */
    private int lastRawX;
    private int lastRawY;

    public DragFloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreenMetrics();
    }

    private void initScreenMetrics() {
        screenWidth = ScreenUtil.getScreenWidth(getContext());
        halfScreenWidth = screenWidth / 2;
        screenHeight = ScreenUtil.getScreenHeight(getContext());
        // The cast needs the view to be inflated with an Activity as its context; any other
        // Context throws ClassCastException here.
        statusBarHeight = ScreenUtil.getStatusBarHeight((Activity) getContext());
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (R.id.rlControl == view.getId()) {
            handleDrag(motionEvent);
        }
        return true;
    }

    private void handleDrag(MotionEvent motionEvent) {
        int rawX = (int) motionEvent.getRawX();
        int rawY = (int) motionEvent.getRawY();
        // Masked, so pointer down and pointer up codes fall through to default.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                // Keeps the parent from intercepting the rest of this gesture, so MOVE events keep
                // arriving here.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                int dx = rawX - lastRawX;
                int dy = rawY - lastRawY;
                // dx and dy are integers, so this is zero only when both are zero; the stored last
                // position is then left unchanged.
                if ((int) Math.sqrt(dx * dx + dy * dy) == 0) {
                    dragging = false;
                    return;
                }
                float newX = getX() + dx;
                float newY = getY() + dy;
                // Keep the view inside the screen, below the status bar
                if (newX < 0.0f) {
                    newX = 0.0f;
                } else if (newX > screenWidth - getWidth()) {
                    newX = screenWidth - getWidth();
                }
                if (newY < statusBarHeight) {
                    newY = statusBarHeight;
                } else if (newY + getHeight() > screenHeight) {
                    newY = screenHeight - getHeight();
                }
                setX(newX);
                setY(newY);
                break;
            case MotionEvent.ACTION_UP:
                bringToFront();
                return;
            default:
                return;
        }
        lastRawX = rawX;
        lastRawY = rawY;
    }
}
