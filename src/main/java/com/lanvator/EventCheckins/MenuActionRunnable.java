/*
 * Carries a swipe-menu choice, with its list position and status text, from the scheduler thread
 * onto the UI thread through StatusUpdateRunnable.
 */
package com.lanvator.EventCheckins;

class MenuActionRunnable implements Runnable {
    final MenuItemListener listener;
    final int position;
    final String message;

    MenuActionRunnable(MenuItemListener listener, int position, String message) {
        this.listener = listener;
        this.position = position;
        this.message = message;
    }

    @Override
    public void run() {
        this.listener.activity.runOnUiThread(new StatusUpdateRunnable(this));
    }
}
