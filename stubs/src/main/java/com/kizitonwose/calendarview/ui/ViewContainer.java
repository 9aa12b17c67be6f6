// Stand-in for com.kizitonwose.calendarview.ui.ViewContainer (kizitonwose CalendarView 1.x), which
// no registry serves here.
package com.kizitonwose.calendarview.ui;

import android.view.View;

/**
 * Holds the views of one day cell; subclassed by the app.
 */
public class ViewContainer {

    private final View view;

    public ViewContainer(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
