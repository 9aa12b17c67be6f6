// Stand-in for com.kizitonwose.calendarview.model.OutDateStyle (kizitonwose CalendarView 1.x),
// which no registry serves here.
package com.kizitonwose.calendarview.model;

/**
 * How dates of the next month fill a month's last rows: to the end of the last row, to a grid of
 * six rows, or not at all.
 */
public enum OutDateStyle {
    END_OF_ROW,
    END_OF_GRID,
    NONE
}
