// Stand-in for the row container of baoyz SwipeMenuListView (published there as
// com.baoyz.swipemenulistview.SwipeMenuLayout; the first commit's files call it SwipeItemLayout and
// use SwipeMenuLayout for the button strip). No registry serves the library here. Only what the
// first commit's SwipeMenuAdapter and this package's SwipeMenuListView call.
package com.baoyz.swipemenulistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * One list row: the adapter's content view with the button strip beside it, outside the row's
 * bounds. Sliding moves both by the same offset, so the strip comes into view as the content moves
 * aside.
 */
public class SwipeItemLayout extends ViewGroup {

    private static final int ANIMATION_MS = 250;

    private View contentView;
    private SwipeMenuLayout menuView;
    private Interpolator closeInterpolator;
    private Interpolator openInterpolator;
    private int position;
    /** SwipeMenuListView.DIRECTION_LEFT (strip on the right) or DIRECTION_RIGHT (strip on the left). */
    private int swipeDirection = SwipeMenuListView.DIRECTION_LEFT;
    /** How far the content has moved aside, 0 (closed) to the strip's width (open). */
    private int offset;
    private boolean open;
    private ValueAnimator animator;

    public SwipeItemLayout(View contentView, SwipeMenuLayout menuView, Interpolator closeInterpolator,
                           Interpolator openInterpolator) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        this.closeInterpolator = closeInterpolator;
        this.openInterpolator = openInterpolator;
        if (contentView.getLayoutParams() == null) {
            contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(contentView);
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        menuView.setLayout(this);
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenuLayout getMenuView() {
        return menuView;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
        menuView.setPosition(position);
    }

    public void setSwipeDirection(int swipeDirection) {
        if (this.swipeDirection != swipeDirection) {
            this.swipeDirection = swipeDirection;
            requestLayout();
        }
    }

    /** True while the menu is open or opening: the strip then takes taps. */
    public boolean isOpen() {
        return open;
    }

    /** A row whose menu has no items does not swipe. */
    public boolean hasMenu() {
        return menuView.getChildCount() > 0;
    }

    int getMenuWidth() {
        return menuView.getMeasuredWidth();
    }

    int getOffset() {
        return offset;
    }

    /**
     * Follows the finger: startOffset is the offset when the drag began and dx the finger's
     * horizontal travel since then.
     */
    void swipeTo(int startOffset, float dx) {
        // The library's row reads MotionEvents itself and opens or closes on a fling, but this
        // stub moves only as far as the list tells it and has no fling handling.
        cancelAnimation();
        // Opening moves the content away from the strip's side.
        int value = startOffset + (int) (swipeDirection == SwipeMenuListView.DIRECTION_RIGHT ? dx : -dx);
        setOffset(Math.max(0, Math.min(getMenuWidth(), value)));
    }

    public void smoothOpenMenu() {
        open = true;
        animateTo(getMenuWidth(), openInterpolator);
    }

    public void smoothCloseMenu() {
        open = false;
        animateTo(0, closeInterpolator);
    }

    /** Closes at once, without animation (a recycled row). */
    public void closeMenu() {
        cancelAnimation();
        open = false;
        setOffset(0);
    }

    private void animateTo(int target, Interpolator interpolator) {
        cancelAnimation();
        if (offset == target) {
            return;
        }
        // The library's row scrolls its children with Scrollers, but this stub animates the offset
        // with a ValueAnimator and applies it as a translation of both views.
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIMATION_MS);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        final int end = target;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setOffset(end);
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator a = animator;
            animator = null;
            a.removeAllListeners();
            a.cancel();
        }
    }

    private void setOffset(int value) {
        offset = value;
        float translation = swipeDirection == SwipeMenuListView.DIRECTION_RIGHT ? value : -value;
        contentView.setTranslationX(translation);
        menuView.setTranslationX(translation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams lp = contentView.getLayoutParams();
        contentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? contentView.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        contentView.layout(0, 0, width, height);
        int menuWidth = menuView.getMeasuredWidth();
        if (swipeDirection == SwipeMenuListView.DIRECTION_RIGHT) {
            menuView.layout(-menuWidth, 0, 0, height);
        } else {
            menuView.layout(width, 0, width + menuWidth, height);
        }
        if (open && animator == null && offset != menuWidth) {
            setOffset(menuWidth);
        } else {
            setOffset(Math.min(offset, menuWidth));
        }
    }
}
