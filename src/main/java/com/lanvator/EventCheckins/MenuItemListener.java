/*
 * Turns a tap in a ticket row's swipe menu into a status change: index 0 is canceled, 1 checked
 * in, 2 not checked in, and any other index gives an empty status. It re-enables pull-to-refresh
 * and schedules the change on a one-shot thread, 500 ms later when offline and at once online.
 */
package com.lanvator.EventCheckins;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class MenuItemListener implements SwipeMenuListView.OnMenuItemClickListener {
    final Activity_TicketsList activity;

    MenuItemListener(Activity_TicketsList ticketsList) {
        this.activity = ticketsList;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        String string = index != 0 ? index != 1 ? index != 2 ? "" : this.activity.getResources().getString(R.string.not_checked_in) : this.activity.getResources().getString(R.string.checked_in) : this.activity.getResources().getString(R.string.canceled);
        Activity_TicketsList.getRefreshLayout(this.activity).setEnabled(true);
        int delay = CheckinManager.getInstance().offlineMode ? 500 : 0;
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new MenuActionRunnable(this, position, string), (long) delay, TimeUnit.MILLISECONDS);
        // Shutting down still runs the scheduled task, then lets the thread end.
        scheduler.shutdown();
        // Returning false lets the list close the swiped menu.
        return false;
    }
}
