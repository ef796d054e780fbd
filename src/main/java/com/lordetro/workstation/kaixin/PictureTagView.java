/*
 * A note label placed on a picture that switches between read-only display and in-place editing.
 * setStatus changes the EditText's focusability, cursor and soft keyboard together. An active flag
 * limits entry into edit mode: deactivate first forces Normal, and Edit stays blocked until
 * activate. The fixed label size is exposed so a container can place the tag, and setPosition only
 * records coordinates.
 */
package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lordetro.workstation56g.kaixin.R;

/**
 * A note tag on the picture: an editable label. Left tags grow to the right of their point, Right
 * tags end at it.
 */
public class PictureTagView extends RelativeLayout {
    public enum Direction {Left, Right}

    public enum Status {Normal, Edit}

    /**
     * The size in pixels that picturetagview.xml gives the label.
     */
    private static final int VIEW_WIDTH = 240;
    private static final int VIEW_HEIGHT = 60;

    private final EditText label;
    private Status status = Status.Normal;
    private boolean active = true;
    private int posX;
    private int posY;

    public PictureTagView(Context context, Direction direction) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.picturetagview, this, true);
        label = (EditText) findViewById(R.id.etPictureTagLabel);
        // Direction only chooses start or end alignment of the text; both are centred vertically.
        label.setGravity((direction == Direction.Left ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        setStatus(Status.Normal);
    }

    public static int getViewWidth() {
        return VIEW_WIDTH;
    }

    public static int getViewHeight() {
        return VIEW_HEIGHT;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Edit opens the label for typing with the keyboard; Normal shows it read-only. An inactive
     * tag stays Normal.
     */
    public void setStatus(Status status) {
        // A request made while inactive becomes Normal, so an inactive tag cannot be opened for
        // typing.
        this.status = active ? status : Status.Normal;
        boolean edit = this.status == Status.Edit;
        label.setFocusable(edit);
        label.setFocusableInTouchMode(edit);
        label.setCursorVisible(edit);
        // The keyboard is shown or hidden on every call, including a repeated Normal, so it
        // follows the label's focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (edit) {
            label.requestFocus();
            imm.showSoftInput(label, 0);
        } else {
            label.clearFocus();
            imm.hideSoftInputFromWindow(label.getWindowToken(), 0);
        }
    }

    public void activate() {
        // Only lifts the block; the tag stays Normal until setStatus(Edit) is called.
        active = true;
    }

    public void deactivate() {
        // Closes any open edit and hides the keyboard before blocking further edits.
        setStatus(Status.Normal);
        active = false;
    }
}
