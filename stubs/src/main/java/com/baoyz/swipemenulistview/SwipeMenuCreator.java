// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (baoyz SwipeMenuListView), which no
// registry serves here.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of a newly created row. menu.getViewType() is already set.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
