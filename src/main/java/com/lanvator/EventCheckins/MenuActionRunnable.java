package com.lanvator.EventCheckins;

/**
 * Carries the swiped position and status string, then hops to the UI thread.
 */
class MenuActionRunnable implements Runnable {
    final MenuItemListener listener;
    final int position;
    final String message;

    MenuActionRunnable(MenuItemListener menuItemListener, int i, String str) {
        this.listener = menuItemListener;
        this.position = i;
        this.message = str;
    }

    @Override
    public void run() {
        this.listener.activity.runOnUiThread(new StatusUpdateRunnable(this));
    }
}
