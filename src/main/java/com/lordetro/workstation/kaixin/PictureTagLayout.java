/*
 * Manages tag views placed on a picture. In editable mode, a press on empty space adds a tag
 * there, and a short tap on an existing tag puts it into edit mode. The tags list mirrors the
 * children added by addTag, and each new tag first removes earlier tags with empty label text.
 * selectedView holds the child hit by the current press until the finger lifts; pressedView holds
 * the tag opened by the last tap until the next press.
 */
package com.lordetro.workstation.kaixin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lordetro.workstation56g.kaixin.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PictureTagLayout extends RelativeLayout implements View.OnTouchListener {
    int downX = 0;
    int downY = 0;
    int offsetX = 0;
    int offsetY = 0;
    final int topOffset = 84;
    private View pressedView;
    private View selectedView;
    private boolean editable = false;
    private boolean tagsEnabled = true;
    private List<PictureTagView> tags = new ArrayList<>();
    private List<PictureTagView> pendingRemoval = new ArrayList<>();

    public PictureTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    /**
     * Checks children in index order and takes the first whose box contains the point;
     * bringToFront then moves it to the end of the child order. Rect.contains counts the left and
     * top edges as inside, the right and bottom as outside.
     */
    private boolean findChildAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            final Rect rect = new Rect((int) child.getX(), (int) child.getY(), child.getRight(), child.getBottom());
            if (rect.contains(x, y)) {
                selectedView = child;
                selectedView.bringToFront();
                return true;
            }
        }
        selectedView = null;
        return false;
    }

    private void removeEmptyTags() {
        int i = 0;
        // Collects first and removes afterwards, because removing from tags inside this for-each
        // loop would throw ConcurrentModificationException.
        for (PictureTagView view : tags) {
            if (InputUtil.isEmpty(((EditText) view.findViewById(R.id.etPictureTagLabel)).getText().toString())) {
                pendingRemoval.add(view);
            }
        }
        while (i < pendingRemoval.size()) {
            removeView(pendingRemoval.get(i));
            tags.remove(pendingRemoval.get(i));
            i++;
        }
        pendingRemoval.clear();
    }

    public void addTag(int x, int y) {
        removeEmptyTags();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        PictureTagView tag;
        // Right-half presses anchor the tag's right edge at x: with width 1000 and x 700,
        // leftMargin is 700 minus the tag width.
        if (x > getWidth() * 0.5) {
            layoutParams.leftMargin = x - PictureTagView.getViewWidth();
            tag = new PictureTagView(getContext(), PictureTagView.Direction.Right);
        } else {
            layoutParams.leftMargin = x;
            tag = new PictureTagView(getContext(), PictureTagView.Direction.Left);
            tag.setClickable(true);
        }
        layoutParams.topMargin = y;
        // Vertical clamp: with height 800, tag height 100 and y 750, topMargin becomes 700.
        if (y < 0) {
            layoutParams.topMargin = 0;
        } else if (PictureTagView.getViewHeight() + y > getHeight()) {
            layoutParams.topMargin = getHeight() - PictureTagView.getViewHeight();
        }
        // The stored position adds topOffset to the top margin, so it differs from the margin used
        // for layout.
        tag.setPosition(layoutParams.leftMargin, layoutParams.topMargin + topOffset);
        tags.add(tag);
        addView(tag, layoutParams);
        tag.setStatus(PictureTagView.Status.Edit);
    }

    public void setupTouchListener() {
        setOnTouchListener(this);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean value) {
        editable = value;
    }

    public void setTagsActive(boolean value) {
        tagsEnabled = value;
        for (int i = 0; i < tags.size(); i++) {
            tags.get(i).activate();
        }
    }

    public void setTagsInactive(boolean value) {
        tagsEnabled = value;
        for (int i = 0; i < tags.size(); i++) {
            tags.get(i).deactivate();
        }
    }

    public int getCount() {
        return tags.size();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                selectedView = null;
                // A new press returns the tag opened by the previous tap to normal status, even
                // when it lands on that same tag.
                if (pressedView != null) {
                    ((PictureTagView) pressedView).setStatus(PictureTagView.Status.Normal);
                    pressedView = null;
                }
                if (editable) {
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    if (findChildAt(downX, downY)) {
                        offsetX = selectedView.getLeft();
                        offsetY = selectedView.getTop();
                        break;
                    } else {
                        // A press that hits no child adds a tag at that point.
                        addTag(downX, downY);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();
                // A tap (not a drag) on an existing tag switches it to edit mode
                if (!(selectedView == null || Math.abs(moveX - downX) >= 5 || Math.abs(moveY - downY) >= 5 || !editable)) {
                    if (PictureTagView.Status.Normal == ((PictureTagView) selectedView).getStatus()) {
                        ((PictureTagView) selectedView).setStatus(PictureTagView.Status.Edit);
                    }
                    pressedView = selectedView;
                }
                selectedView = null;
                break;
        }
        return false;
    }
}
