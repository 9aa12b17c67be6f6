// Stand-in for com.kizitonwose.calendarview.model.DayOwner (kizitonwose CalendarView 1.x), which
// no registry serves here.
package com.kizitonwose.calendarview.model;

/**
 * The month a cell's date belongs to, relative to the month it is shown in.
 */
public enum DayOwner {
    PREVIOUS_MONTH,
    THIS_MONTH,
    NEXT_MONTH
}
