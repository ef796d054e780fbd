/*
 * Tells whether the context's current locale is Chinese: isChinese checks that the language code
 * ends with the code of Locale.CHINESE, so simplified and traditional Chinese both count.
 */
package com.lordetro.workstation.kaixin;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public class LocaleUtil {

    private static HashMap<String, Locale> localeMap = new HashMap<String, Locale>(2) {{
        put("en", Locale.ENGLISH);
        put("zh", Locale.SIMPLIFIED_CHINESE);
    }};

    public static boolean isChinese(Context context) {
        if (context.getResources().getConfiguration().locale.getLanguage().endsWith(Locale.CHINESE.toString())) {
            return true;
        } else {
            return false;
    	}
    }
}
