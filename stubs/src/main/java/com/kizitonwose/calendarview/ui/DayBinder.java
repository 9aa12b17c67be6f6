// Stand-in for com.kizitonwose.calendarview.ui.DayBinder (kizitonwose CalendarView 1.x), which no
// registry serves here.
package com.kizitonwose.calendarview.ui;

import android.view.View;

import com.kizitonwose.calendarview.model.CalendarDay;

/**
 * Makes a container for each day cell view once, then binds it to every day the cell shows.
 */
public interface DayBinder<T extends ViewContainer> {
    T create(View view);

    void bind(T container, CalendarDay day);
}
