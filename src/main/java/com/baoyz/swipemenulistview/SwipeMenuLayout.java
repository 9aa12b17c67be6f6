/*
 * Lays out a swipe menu as a horizontal row of clickable columns, one per menu item in list order,
 * each showing the item's icon and title where present. A column's view id is its index in the
 * menu. A click on a column passes that index to the listener, but only while the owning
 * SwipeItemLayout reports itself open.
 */
package com.baoyz.swipemenulistview;

import com.baoyz.swipemenulistview.SwipeItemLayout;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuLayout extends LinearLayout implements View.OnClickListener {

    private SwipeMenuListView listView;
    private OnSwipeItemClickListener onSwipeItemClickListener;
    private SwipeMenu menu;
    private int position;
    private SwipeItemLayout layout;

    public SwipeMenuLayout(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        this.listView = listView;
        this.menu = menu;
        // Ids start at 0 and follow list order, so the first item's column reports index 0 when
        // clicked.
        int id = 0;
        for (SwipeMenuItem item : (List<SwipeMenuItem>) menu.getMenuItems()) {
            addItem(item, id++);
        }
    }
    
    private void addItem(SwipeMenuItem item, int id) {
        // Each column takes the item's own width and fills the menu's full height.
        LayoutParams params = new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT);
        LinearLayout parent = new LinearLayout(getContext());
        parent.setId(id);
        parent.setGravity(Gravity.CENTER);
        parent.setOrientation(VERTICAL);
        parent.setLayoutParams(params);
        parent.setBackgroundDrawable(item.getBackground());
        parent.setOnClickListener(this);
        addView(parent);

        // An item with no icon and an empty title still gets a column that shows only its
        // background.
        if (item.getIcon() != null) {
            parent.addView(createIcon(item));
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            parent.addView(createTitle(item));
        }

    }

    private ImageView createIcon(SwipeMenuItem item) {
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(item.getIcon());
        return iv;
    }

    private TextView createTitle(SwipeMenuItem item) {
        TextView tv = new TextView(getContext());
        tv.setText(item.getTitle());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(item.getTitleSize());
        tv.setTextColor(item.getTitleColor());
        return tv;
    }

    @Override
    public void onClick(View v) {
        // The isOpen check ignores clicks while the menu is closed. Whenever a listener is set,
        // setLayout must have been called before a click arrives, because layout is read here.
        if (onSwipeItemClickListener != null && layout.isOpen()) {
            onSwipeItemClickListener.onItemClick(this, menu, v.getId());
        }
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener onSwipeItemClickListener) {
        this.onSwipeItemClickListener = onSwipeItemClickListener;
    }


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public OnSwipeItemClickListener getOnSwipeItemClickListener() {
        return onSwipeItemClickListener;
    }

    public void setLayout(SwipeItemLayout mLayout) {
        this.layout = mLayout;
    }

    public static interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuLayout view, SwipeMenu menu, int index);
    }
}
