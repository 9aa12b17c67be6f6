/*
 * Stand-in for com.grenadeco.fontawesome.FontAwesomeRegular, a TextView that draws Font Awesome
 * "regular" icon glyphs (its font is not served by any registry). This one is a plain TextView: it
 * shows its text as it is, so the layouts give its buttons a word instead of a glyph.
 */
package com.grenadeco.fontawesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontAwesomeRegular extends TextView {
    public FontAwesomeRegular(Context context) {
        super(context);
    }

    public FontAwesomeRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontAwesomeRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
