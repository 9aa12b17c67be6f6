// Stand-in for com.kizitonwose.calendarview.model.CalendarDay (kizitonwose CalendarView 1.x), which
// no registry serves here. Only the members the app calls.
package com.kizitonwose.calendarview.model;

import java.time.LocalDate;
import java.util.Objects;

/**
 * One cell of the month grid: its date and the month it belongs to.
 */
public final class CalendarDay {

    private final LocalDate date;
    private final DayOwner owner;

    public CalendarDay(LocalDate date, DayOwner owner) {
        this.date = date;
        this.owner = owner;
    }

    public LocalDate getDate() {
        return date;
    }

    public DayOwner getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay other = (CalendarDay) o;
        return date.equals(other.date) && owner == other.owner;
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, owner);
    }

    @Override
    public String toString() {
        return "CalendarDay(date=" + date + ", owner=" + owner + ")";
    }
}
