// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (baoyz SwipeMenuListView), which no registry
// serves here. Only the members the app and the first commit's SwipeMenuAdapter/SwipeMenuLayout call.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of one row's swipe menu, in the order they were added.
 */
public class SwipeMenu {

    private Context context;
    private List<SwipeMenuItem> items = new ArrayList<>();
    private int viewType;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Unlike the library's SwipeMenu, this stub has no removeMenuItem or getMenuItem(index), so
     * items can only be added and read as a list.
     */
    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
