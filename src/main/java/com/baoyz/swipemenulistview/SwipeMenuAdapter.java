/*
 * Wraps another ListAdapter so that each row it returns is a SwipeItemLayout holding the wrapped
 * adapter's row view together with a swipe menu. All data and view-type queries go straight to the
 * wrapped adapter. Subclasses fill each new menu through createMenu. The adapter registers itself
 * as the click listener of every menu it builds. The hosting list must be a SwipeMenuListView,
 * whose close and open interpolators are read when a row is first built.
 */
package com.baoyz.swipemenulistview;

import com.baoyz.swipemenulistview.SwipeItemLayout;
import com.baoyz.swipemenulistview.SwipeMenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public abstract class SwipeMenuAdapter implements WrapperListAdapter,
        SwipeMenuLayout.OnSwipeItemClickListener {

    private ListAdapter adapter;
    private Context context;
    
    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        super();
        this.adapter = adapter;
        this.context = context;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeItemLayout layout;
        // A row is built only when there is nothing to recycle, so createMenu runs once per row
        // view. It gets the view type first so that subclasses can vary menus by type. Recycled
        // rows keep their menu, which still matches because view types come from the wrapped
        // adapter and the list recycles within a type.
        if (convertView == null) {
            View contentView = adapter.getView(position, convertView, parent);
            SwipeMenu menu = new SwipeMenu(context);
            menu.setViewType(adapter.getItemViewType(position));
            createMenu(menu);
            // The cast requires the adapter to be attached to a SwipeMenuListView; any other
            // parent throws ClassCastException.
            SwipeMenuListView listView = (SwipeMenuListView) parent;
            SwipeMenuLayout menuLayout = new SwipeMenuLayout(menu, listView);
            menuLayout.setOnSwipeItemClickListener(this);
            layout = new SwipeItemLayout(contentView, menuLayout,
                    listView.getCloseInterpolator(),
                    listView.getOpenInterpolator());
            layout.setPosition(position);
        } else {
            // Reuse the recycled row: close its menu and rebind the content view
            layout = (SwipeItemLayout) convertView;
            layout.closeMenu();
            layout.setPosition(position);
            // The return value is ignored, so the wrapped adapter must bind into the content view
            // it is given rather than return a new one.
            adapter.getView(position, layout.getContentView(), parent);
        }
        return layout;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    /**
     * Called once for each newly built row to add items to its menu; the menu's view type is
     * already set.
     */
    public abstract void createMenu(SwipeMenu menu);

}
