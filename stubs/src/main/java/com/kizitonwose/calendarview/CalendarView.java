// Stand-in for com.kizitonwose.calendarview.CalendarView (kizitonwose CalendarView 1.x), which no
// registry serves here. A small month grid with only the members the app calls; the day cell layout
// comes from the XML attribute cv_dayViewResource as in the library.
package com.kizitonwose.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kizitonwose.calendarview.model.CalendarDay;
import com.kizitonwose.calendarview.model.CalendarMonth;
import com.kizitonwose.calendarview.model.DayOwner;
import com.kizitonwose.calendarview.model.OutDateStyle;
import com.kizitonwose.calendarview.ui.DayBinder;
import com.kizitonwose.calendarview.ui.ViewContainer;
import com.kizitonwose.calendarview.utils.Size;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Shows one page at a time: a month's week rows, or up to maxRowCount of them when a month is split
 * over several pages. Each cell is inflated from the day layout, given a container by the
 * DayBinder once and bound to the date it shows on every page change and on
 * notifyCalendarChanged. A sideways drag moves one page; the month scroll listener hears each
 * change of the shown month.
 */
public class CalendarView extends LinearLayout {

    /** Default day size: square cells one seventh of the view's width. */
    public static final Size SIZE_SQUARE = new Size(Integer.MIN_VALUE, Integer.MIN_VALUE);

    private static final int MAX_ROWS = 6;

    private int dayViewResource;
    private DayBinder<ViewContainer> dayBinder;
    private Function1<? super CalendarMonth, Unit> monthScrollListener;
    private OutDateStyle outDateStyle = OutDateStyle.END_OF_ROW;
    private Size daySize = SIZE_SQUARE;
    private int maxRowCount = MAX_ROWS;

    private YearMonth startMonth;
    private YearMonth endMonth;
    private DayOfWeek firstDayOfWeek;

    /** Pages in order; each is one month with the index of its first shown row. */
    private final List<Page> pages = new ArrayList<>();
    private int currentPage = -1;
    private CalendarMonth lastReportedMonth;

    private final List<LinearLayout> rowViews = new ArrayList<>();
    private final List<FrameLayout> cellViews = new ArrayList<>();
    private final List<ViewContainer> containers = new ArrayList<>();
    private int cellWidth = -1;
    private int cellHeight = -1;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean paging;

    private static final class Page {
        final CalendarMonth month;
        final int firstRow;

        Page(CalendarMonth month, int firstRow) {
            this.month = month;
            this.firstRow = firstRow;
        }
    }

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library's CalendarView, which is a RecyclerView, this stub stacks row
        // LinearLayouts vertically and swaps their bindings for each page, with no scroll mode or
        // orientation to choose.
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("cv_dayViewResource".equals(attrs.getAttributeName(i))) {
                    // Only cv_dayViewResource is read, by local name from any namespace; other
                    // attributes the library takes from XML, such as cv_monthHeaderResource,
                    // cv_outDateStyle or cv_maxRowCount, are ignored by this stub.
                    dayViewResource = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void setDayBinder(DayBinder<?> dayBinder) {
        this.dayBinder = (DayBinder<ViewContainer>) dayBinder;
        // Containers belong to the binder that made them.
        removeAllViews();
        rowViews.clear();
        cellViews.clear();
        containers.clear();
        showPage(currentPage);
    }

    public void setMonthScrollListener(Function1<? super CalendarMonth, Unit> listener) {
        this.monthScrollListener = listener;
    }

    public void setup(YearMonth startMonth, YearMonth endMonth, DayOfWeek firstDayOfWeek) {
        this.startMonth = startMonth;
        this.endMonth = endMonth;
        this.firstDayOfWeek = firstDayOfWeek;
        rebuildPages(null);
    }

    public OutDateStyle getOutDateStyle() {
        return outDateStyle;
    }

    public void setOutDateStyle(OutDateStyle outDateStyle) {
        if (this.outDateStyle != outDateStyle) {
            this.outDateStyle = outDateStyle;
            rebuildPages(currentFirstDate());
        }
    }

    public Size getDaySize() {
        return daySize;
    }

    public void setDaySize(Size daySize) {
        this.daySize = daySize;
        requestLayout();
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        if (maxRowCount < 1 || maxRowCount > MAX_ROWS) {
            throw new IllegalArgumentException("maxRowCount must be in 1..6");
        }
        if (this.maxRowCount != maxRowCount) {
            this.maxRowCount = maxRowCount;
            rebuildPages(currentFirstDate());
        }
    }

    /** The month of the page shown, or null before setup. */
    public CalendarMonth findFirstVisibleMonth() {
        return currentPage >= 0 ? pages.get(currentPage).month : null;
    }

    /** Shows the first page of the month; a month outside the range is ignored. */
    public void smoothScrollToMonth(YearMonth month) {
        // The matching page is shown at once, with no scroll animation, unlike the library, which
        // smooth-scrolls its list to the month.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).month.getYearMonth().equals(month)) {
                showPage(i);
                return;
            }
        }
    }

    /** Shows the page holding the day, in the month that owns the cell. */
    public void scrollToDay(CalendarDay day) {
        int page = findPage(day);
        if (page >= 0) {
            showPage(page);
        }
    }

    /** Binds every cell of the shown page again. */
    public void notifyCalendarChanged() {
        showPage(currentPage);
    }

    private int findPage(CalendarDay day) {
        YearMonth month = YearMonth.from(day.getDate());
        if (day.getOwner() == DayOwner.PREVIOUS_MONTH) {
            month = month.plusMonths(1);
        } else if (day.getOwner() == DayOwner.NEXT_MONTH) {
            month = month.minusMonths(1);
        }
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (!page.month.getYearMonth().equals(month)) {
                continue;
            }
            List<List<CalendarDay>> weeks = page.month.getWeekDays();
            int end = Math.min(weeks.size(), page.firstRow + maxRowCount);
            for (int row = page.firstRow; row < end; row++) {
                if (weeks.get(row).contains(day)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private LocalDate currentFirstDate() {
        if (currentPage < 0) {
            return null;
        }
        Page page = pages.get(currentPage);
        for (CalendarDay day : page.month.getWeekDays().get(page.firstRow)) {
            if (day.getOwner() == DayOwner.THIS_MONTH) {
                return day.getDate();
            }
        }
        return page.month.getYearMonth().atDay(1);
    }

    private void rebuildPages(LocalDate keep) {
        pages.clear();
        currentPage = -1;
        if (startMonth == null || endMonth == null || firstDayOfWeek == null) {
            return;
        }
        for (YearMonth month = startMonth; !month.isAfter(endMonth); month = month.plusMonths(1)) {
            CalendarMonth calendarMonth = new CalendarMonth(month, buildWeeks(month));
            for (int row = 0; row < calendarMonth.getWeekDays().size(); row += maxRowCount) {
                pages.add(new Page(calendarMonth, row));
            }
        }
        int page = 0;
        if (keep != null) {
            int found = findPage(new CalendarDay(keep, DayOwner.THIS_MONTH));
            if (found >= 0) {
                page = found;
            }
        }
        showPage(pages.isEmpty() ? -1 : page);
    }

    private List<List<CalendarDay>> buildWeeks(YearMonth month) {
        List<CalendarDay> days = new ArrayList<>();
        LocalDate first = month.atDay(1);
        // In-dates are always added to a month's first week, as under the library's default
        // InDateStyle.ALL_MONTHS; this stub has no setting to change that.
        int inDates = (first.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        for (int i = inDates; i > 0; i--) {
            days.add(new CalendarDay(first.minusDays(i), DayOwner.PREVIOUS_MONTH));
        }
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            days.add(new CalendarDay(month.atDay(d), DayOwner.THIS_MONTH));
        }
        if (outDateStyle != OutDateStyle.NONE) {
            int total = outDateStyle == OutDateStyle.END_OF_GRID ? MAX_ROWS * 7 : ((days.size() + 6) / 7) * 7;
            LocalDate next = month.atEndOfMonth().plusDays(1);
            while (days.size() < total) {
                days.add(new CalendarDay(next, DayOwner.NEXT_MONTH));
                next = next.plusDays(1);
            }
        }
        List<List<CalendarDay>> weeks = new ArrayList<>();
        for (int i = 0; i < days.size(); i += 7) {
            weeks.add(new ArrayList<>(days.subList(i, Math.min(days.size(), i + 7))));
        }
        return weeks;
    }

    private void ensureCells() {
        if (!rowViews.isEmpty() || dayBinder == null || dayViewResource == 0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int row = 0; row < MAX_ROWS; row++) {
            LinearLayout rowView = new LinearLayout(getContext());
            rowView.setOrientation(HORIZONTAL);
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            rowViews.add(rowView);
            for (int col = 0; col < 7; col++) {
                FrameLayout cell = new FrameLayout(getContext());
                View dayView = inflater.inflate(dayViewResource, cell, false);
                cell.addView(dayView);
                rowView.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                cellViews.add(cell);
                containers.add(dayBinder.create(dayView));
            }
        }
        cellWidth = -1;
        cellHeight = -1;
    }

    private void showPage(int index) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        currentPage = index;
        Page page = pages.get(index);
        ensureCells();
        if (!rowViews.isEmpty()) {
            List<List<CalendarDay>> weeks = page.month.getWeekDays();
            for (int row = 0; row < MAX_ROWS; row++) {
                int week = page.firstRow + row;
                boolean shown = row < maxRowCount && week < weeks.size();
                rowViews.get(row).setVisibility(shown ? VISIBLE : GONE);
                if (!shown) {
                    continue;
                }
                List<CalendarDay> days = weeks.get(week);
                for (int col = 0; col < 7; col++) {
                    FrameLayout cell = cellViews.get(row * 7 + col);
                    if (col < days.size()) {
                        cell.setVisibility(VISIBLE);
                        dayBinder.bind(containers.get(row * 7 + col), days.get(col));
                    } else {
                        cell.setVisibility(INVISIBLE);
                    }
                }
            }
        }
        if (!page.month.equals(lastReportedMonth)) {
            lastReportedMonth = page.month;
            if (monthScrollListener != null) {
                monthScrollListener.invoke(page.month);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int newWidth = daySize.getWidth() == Integer.MIN_VALUE ? width / 7 : daySize.getWidth();
        int newHeight = daySize.getHeight() == Integer.MIN_VALUE ? newWidth : daySize.getHeight();
        if (newWidth != cellWidth || newHeight != cellHeight) {
            cellWidth = newWidth;
            cellHeight = newHeight;
            for (FrameLayout cell : cellViews) {
                LayoutParams lp = (LayoutParams) cell.getLayoutParams();
                lp.width = cellWidth;
                lp.height = cellHeight;
                lp.weight = 0;
                cell.setLayoutParams(lp);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                paging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    paging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                paging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    paging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (paging) {
                    // Dragging leftwards brings the next page, rightwards the previous one.
                    showPage(ev.getX() < downX ? currentPage + 1 : currentPage - 1);
                }
                paging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                paging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
