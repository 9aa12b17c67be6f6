/*
 * Runs on the UI thread and reads the adapter row at the stored position when it runs, not when it
 * was tapped; only a Ticket row is passed on to updateTicketStatus.
 */
package com.lanvator.EventCheckins;

class StatusUpdateRunnable implements Runnable {
    final MenuActionRunnable owner;

    StatusUpdateRunnable(MenuActionRunnable menuActionRunnable) {
        this.owner = menuActionRunnable;
    }

    @Override
    public void run() {
        Object item = Activity_TicketsList.getTicketAdapter(this.owner.listener.activity).getItem(this.owner.position);
        if (item.getClass().equals(Ticket.class)) {
            Ticket ticket = (Ticket) item;
            this.owner.listener.activity.updateTicketStatus(ticket.ticketId, this.owner.message);
        }
    }
}
