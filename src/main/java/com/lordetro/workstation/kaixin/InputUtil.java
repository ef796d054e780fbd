/*
 * Static helpers that read an EditText with surrounding whitespace removed and treat null or
 * spaces-only strings as empty, so blank input counts as missing.
 */
package com.lordetro.workstation.kaixin;

import android.widget.EditText;

/**
 * Text helpers shared by the popups and the note tags.
 */
public class InputUtil {
    /**
     * The field's text without leading and trailing blanks.
     */
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * True for null and for text of blanks only.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
