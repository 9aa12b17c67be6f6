// Stand-in for com.kizitonwose.calendarview.utils.Size (kizitonwose CalendarView 1.x), which no
// registry serves here.
package com.kizitonwose.calendarview.utils;

/**
 * A day cell's width and height in px.
 */
public final class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return "Size(width=" + width + ", height=" + height + ")";
    }
}
