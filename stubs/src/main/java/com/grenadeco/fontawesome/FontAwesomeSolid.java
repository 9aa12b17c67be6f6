/*
 * Stand-in for com.grenadeco.fontawesome.FontAwesomeSolid, a TextView that draws Font Awesome
 * "solid" icon glyphs (its font is not served by any registry). This one is a plain TextView: it
 * shows its text as it is, so the layouts give its buttons a word instead of a glyph.
 */
package com.grenadeco.fontawesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontAwesomeSolid extends TextView {
    public FontAwesomeSolid(Context context) {
        super(context);
    }

    public FontAwesomeSolid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontAwesomeSolid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
