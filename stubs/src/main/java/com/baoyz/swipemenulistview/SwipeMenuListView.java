// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (baoyz SwipeMenuListView), which no
// registry serves here. A ListView whose rows reveal a menu of buttons when dragged sideways; only
// the members the app and the first commit's SwipeMenuAdapter/SwipeMenuLayout call.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Rows are wrapped by SwipeMenuAdapter in SwipeItemLayouts. A horizontal drag on a row with menu
 * items slides it open; lifting past half the strip's width leaves it open, otherwise it closes. A
 * tap on a button reaches the OnMenuItemClickListener with the row's adapter position and the
 * button's index; unless the listener returns true the menu then closes. Only one row is open at a
 * time: touching another row closes it.
 */
public class SwipeMenuListView extends ListView {

    /** Drag right to left; the strip sits at the row's right edge. */
    public static final int DIRECTION_LEFT = 1;
    /** Drag left to right; the strip sits at the row's left edge. */
    public static final int DIRECTION_RIGHT = -1;

    private int swipeDirection = DIRECTION_LEFT;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private OnMenuStateChangeListener onMenuStateChangeListener;
    private Interpolator closeInterpolator;
    private Interpolator openInterpolator;

    private final int touchSlop;
    private float downX;
    private float downY;
    /** Row under the finger for the current gesture, or null. */
    private SwipeItemLayout touchedRow;
    /** The row whose menu is open, or null. */
    private SwipeItemLayout openRow;
    private int startOffset;
    private boolean swiping;
    /** Set once the gesture has moved vertically first: it is then a scroll, never a swipe. */
    private boolean scrolling;
    /** The gesture only closes another row's menu and is not passed on. */
    private boolean consumeGesture;
    private MotionEvent lastDown;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(getContext(), adapter) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SwipeItemLayout row = (SwipeItemLayout) super.getView(position, convertView, parent);
                row.setSwipeDirection(swipeDirection);
                return row;
            }

            @Override
            public void createMenu(SwipeMenu menu) {
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
            }

            @Override
            public void onItemClick(SwipeMenuLayout view, SwipeMenu menu, int index) {
                boolean keepOpen = false;
                if (onMenuItemClickListener != null) {
                    keepOpen = onMenuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
                }
                if (!keepOpen && openRow != null && openRow.isOpen()) {
                    closeOpenRow();
                }
            }
        });
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setSwipeDirection(int direction) {
        this.swipeDirection = direction;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        this.closeInterpolator = interpolator;
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        this.openInterpolator = interpolator;
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.onSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        this.onMenuStateChangeListener = listener;
    }

    private SwipeItemLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
    }

    private boolean onStrip(SwipeItemLayout row, float x, float y) {
        View strip = row.getMenuView();
        float localX = x - row.getLeft() - strip.getLeft() - strip.getTranslationX();
        float localY = y - row.getTop() - strip.getTop();
        return localX >= 0 && localX < strip.getWidth() && localY >= 0 && localY < strip.getHeight();
    }

    /**
     * Closing a row is private here; the library's SwipeMenuListView also offers public
     * smoothOpenMenu(position) and smoothCloseMenu() to open or close a row from code.
     */
    private void closeOpenRow() {
        SwipeItemLayout row = openRow;
        openRow = null;
        if (row != null && row.isOpen()) {
            row.smoothCloseMenu();
            if (onMenuStateChangeListener != null) {
                onMenuStateChangeListener.onMenuClose(row.getPosition());
            }
        }
    }

    /** Called once per gesture, from whichever of intercept/touch sees the down first. */
    private void handleDown(MotionEvent ev) {
        if (lastDown != null && lastDown.getEventTime() == ev.getEventTime()
                && lastDown.getX() == ev.getX() && lastDown.getY() == ev.getY()) {
            return;
        }
        if (lastDown != null) {
            lastDown.recycle();
        }
        lastDown = MotionEvent.obtain(ev);
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        scrolling = false;
        consumeGesture = false;
        touchedRow = rowAt(downX, downY);
        if (openRow != null && !openRow.isOpen()) {
            openRow = null;
        }
        if (openRow != null) {
            if (touchedRow != openRow) {
                // Touching elsewhere only closes the open menu.
                closeOpenRow();
                touchedRow = null;
                consumeGesture = true;
            } else if (!onStrip(touchedRow, downX, downY)) {
                // The open row's content: drag it, or a tap closes it.
                consumeGesture = true;
            }
        }
        startOffset = touchedRow != null ? touchedRow.getOffset() : 0;
    }

    /** True when this move turns the gesture into a sideways drag of the touched row. */
    private boolean checkStartSwipe(MotionEvent ev) {
        if (swiping || scrolling || touchedRow == null || !touchedRow.hasMenu()) {
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dy > touchSlop && dy >= dx) {
            scrolling = true;
            return false;
        }
        if (dx > touchSlop && dx > dy) {
            swiping = true;
            // The drag starts here, so the row does not jump by the slop.
            downX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            if (onSwipeListener != null) {
                onSwipeListener.onSwipeStart(touchedRow.getPosition());
            }
            return true;
        }
        return false;
    }

    private void endSwipe() {
        SwipeItemLayout row = touchedRow;
        swiping = false;
        boolean wasOpen = row.isOpen();
        // Only the distance dragged decides here, so a quick fling that stops short of half the
        // strip closes the row; the library also opens the menu on a fling in the swipe direction.
        if (row.getOffset() > row.getMenuWidth() / 2) {
            row.smoothOpenMenu();
            openRow = row;
            if (!wasOpen && onMenuStateChangeListener != null) {
                onMenuStateChangeListener.onMenuOpen(row.getPosition());
            }
        } else {
            row.smoothCloseMenu();
            if (openRow == row) {
                openRow = null;
            }
            if (wasOpen && onMenuStateChangeListener != null) {
                onMenuStateChangeListener.onMenuClose(row.getPosition());
            }
        }
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeEnd(row.getPosition());
        }
    }

    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            handleDown(ev);
            if (consumeGesture) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && checkStartSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            handleDown(ev);
            if (consumeGesture) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        if (!swiping && action == MotionEvent.ACTION_MOVE && checkStartSwipe(ev)) {
            if (!consumeGesture) {
                cancelListTouch(ev);
            }
        }
        if (swiping) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchedRow.swipeTo(startOffset, ev.getX() - downX);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                endSwipe();
            }
            return true;
        }
        if (consumeGesture) {
            if (action == MotionEvent.ACTION_UP && touchedRow != null && touchedRow == openRow) {
                closeOpenRow();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public static interface OnMenuItemClickListener {
        /**
         * position is the row's adapter position, index the button's place in the menu. Returning
         * false closes the menu.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public static interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public static interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }
}
