/*
 * Feeds a ListView with the tickets of CheckinManager's current event, after filtering, searching
 * and sorting them. refresh rebuilds items in one of two ways. It builds a flat list of matching
 * Ticket objects, or, when bookings are enabled, the event type is "bookings" and eventDate is
 * set, a grouped list: each booking (UserData) on that date, its matching tickets, and a String
 * placeholder row when it has none. getItemViewType tells rows apart by item class, and getView
 * binds each kind through its own holder. Selection lives in checkedStates keyed by row position,
 * and refresh resets it. Highlight state drives a one-off background fade. eventDate must be set
 * before refresh to get grouping.
 */
package com.lanvator.EventCheckins;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class TicketListAdapter extends BaseAdapter {
    /**
     * These values must stay below getViewTypeCount; in flat mode that count is 1, so only
     * viewTypeTicket (0) may ever be returned.
     */
    protected static int viewTypeTicket = 0;
    protected static int viewTypeBooking = 1;
    protected static int viewTypeSection = 2;
    private final Activity activity;
    private ListView listView;
    /**
     * When set in bookings mode, it is turned into epoch seconds by reading the local date-time as
     * UTC, e.g. 1,700,000,000,000 ms gives "1700000000".
     */
    LocalDateTime eventDate = null;
    /**
     * Raw list mixing Ticket, UserData and String rows; its order is the row order.
     */
    protected ArrayList items;
    /**
     * Keyed by position in items, so entries only stay meaningful until items changes; refresh
     * rebuilds them.
     */
    private SparseBooleanArray checkedStates;
    /**
     * -1 means no row highlighted; previousHighlight keeps the last highlighted row so its next
     * bind can fade once.
     */
    private int highlightedPosition = -1;
    private int previousHighlight = -1;
    boolean showCheckboxes = false;

    private static class TicketViewHolder {
        public RelativeLayout rowLayout;
        public FrameLayout accentBar;
        public CheckBox checkBox;
        public TextView nameText;
        public TextView statusText;
        public ImageView iconImage;
        /**
         * Tracks the accent bar width already applied to this recycled row, so layout params
         * change only when showCheckboxes flips.
         */
        boolean accentExpanded = false;
    }

    private static class BookingViewHolder {
        public TextView titleText;
        public TextView countText;
    }

    private static class SectionViewHolder {
        public TextView headerText;
    }

    /**
     * The initial refresh reads CheckinManager's current event, so that event must exist before
     * construction. An empty sort falls through to first-name order.
     */
    TicketListAdapter(Activity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
        this.items = new ArrayList(0);
        this.checkedStates = new SparseBooleanArray(0);

        refresh("", "", "");
        resetCheckedStates();
    }

    /**
     * Gives every ticket row an explicit false entry; getSelectedTickets walks these entries, and
     * non-ticket rows never get one.
     */
    private void resetCheckedStates() {
        checkedStates.clear();

        for(int i = 0; i < items.size(); i++) {
            if (getItemViewType(i) == viewTypeTicket) {
                setChecked(i, false);
            }
        }
    }

    /**
     * Appends to items without clearing them first, so refresh can call it once per booking. A
     * non-empty bookingRef also requires the ticket's bookingDate to equal the selected date in
     * seconds. If eventDate is null that date string stays empty, and tickets keeping the default
     * "0" never match.
     */
    void applyFilter(String currentFilter, String searchTerm, String bookingRef) {
        String eventDateS = "";

        if (!bookingRef.equals("") && eventDate != null) {
            eventDateS = eventDate.toInstant(ZoneOffset.UTC).toEpochMilli() / 1000 + "";
        }

        boolean add = false;

        for(Ticket t : (ArrayList<Ticket>) CheckinManager.getInstance().currentEvent.tickets) {
            // Without a search term, matchesFilter alone decides.
            if (null == searchTerm || searchTerm.equals("")) {
                if (matchesFilter(t, currentFilter)) {
                    if (bookingRef.equals("")) {
                        items.add(t);
                    } else {
                        if (t.bookingId.equals(bookingRef) && t.bookingDate.equals(eventDateS)) {
                            items.add(t);
                        }
                    }
                }
            }
            else {
                // Every non-empty search term has to appear in one of the name or id fields
                add = true;
                // Splits on single spaces, so "ann  12" yields an empty middle term, which the
                // check below skips. Every remaining term must match some field: "ann" in a first
                // name plus "12" in a ticket id passes.
                List<String> searchTerms = new ArrayList<String>(Arrays.asList(searchTerm.toLowerCase().split(" ")));

                for(String s : searchTerms) {
                    if (!s.equals("")) {
                        // The nested checks clear add only when the term is found in none of the
                        // six fields. A null field counts as no match, and the comparison ignores
                        // case.
                        if (t.attendeeFirstName == null || !t.attendeeFirstName.toLowerCase().contains(s.toLowerCase())) {
                            if (t.attendeeLastName == null || !t.attendeeLastName.toLowerCase().contains(s.toLowerCase())) {
                                if (t.customerFirstName == null || !t.customerFirstName.toLowerCase().contains(s.toLowerCase())) {
                                    if (t.customerLastName == null || !t.customerLastName.toLowerCase().contains(s.toLowerCase())) {
                                        if (t.ticketId == null || !t.ticketId.toLowerCase().contains(s.toLowerCase())) {
                                            if (t.formattedTicketId == null || !t.formattedTicketId.toLowerCase().contains(s.toLowerCase())) {
                                                add = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (add) {
                    // With a search term the status test differs from matchesFilter. It accepts
                    // the overall status, or, in multiday mode, the selected day's status
                    // regardless of event type or an "All" day. Awaiting check-in matches only
                    // tickets with no day statuses at all.
                    if (currentFilter.equals("All tickets") || t.status.equals(currentFilter) ||
                            (CheckinManager.getInstance().multidayEnabled &&
                                    ((!t.dayStatuses.isEmpty() &&
                                            t.dayStatuses.containsKey(CheckinManager.getInstance().selectedDay) &&
                                            Objects.equals(t.dayStatuses.get(CheckinManager.getInstance().selectedDay), currentFilter)) ||
                                            t.dayStatuses.isEmpty() && currentFilter.equals(activity.getResources().getString(R.string.status_awaiting_checkin))))) {
                        if (bookingRef.equals("")) {
                            items.add(t);
                        } else {
                            if (t.bookingId.equals(bookingRef) && t.bookingDate.equals(eventDateS)) {
                                items.add(t);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only writes the map and does not call notifyDataSetChanged, so rows keep their look until
     * the next redraw.
     */
    void clearSelection() {
        for(int i = 0; i < items.size(); i++) {
            if (getItemViewType(i) == viewTypeTicket) {
                checkedStates.put(i, false);
            }
        }
    }

    /**
     * Returns ticketId strings, not Ticket objects. It relies on every checked key being a
     * position that holds a Ticket, or the cast fails.
     */
    ArrayList getSelectedTickets() {
        ArrayList selected = new ArrayList(0);

        for(int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.valueAt(i)) {
                selected.add(((Ticket)items.get(checkedStates.keyAt(i))).ticketId);
            }
        }

        return selected;
    }

    /**
     * Booking and placeholder rows are excluded from the count.
     */
    int countTickets() {
        int c = 0;

        for(int i = 0; i < items.size(); i++) {
            if (getItemViewType(i) == viewTypeTicket) {
                c++;
            }
        }

        return c;
    }

    /**
     * Changes the ListView's own checked state and leaves checkedStates, which getView reads,
     * untouched.
     */
    void setAllChecked(boolean checked) {
        for(int i = 0; i < items.size(); i++) {
            if (getItemViewType(i) == viewTypeTicket) {
                listView.setItemChecked(i, checked);
            }
        }
    }

    /**
     * Passing -1 first saves the current highlight in previousHighlight, so the redraw that
     * follows plays the fade on that row.
     */
    void setHighlightedPosition(int position) {
        if (position == -1) {
            previousHighlight = highlightedPosition;
        }

        highlightedPosition = position;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and change whenever refresh reorders items.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        // Only in bookings mode do UserData and String items get their own types; in any other
        // mode every item, of whatever class, is drawn as a ticket.
        if (CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings")) {
            if (item.getClass().equals(UserData.class)) {
                return viewTypeBooking;
            } else if (item.getClass().equals(String.class)) {
                return viewTypeSection;
            }
        }

        return viewTypeTicket;
    }

    @Override
    public int getViewTypeCount() {
        // Must use the same condition as getItemViewType, or ListView could recycle a view into a
        // row of the wrong type.
        if (CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings")) {
            return 3;
        } else {
            return 1;
        }
    }

    void setChecked(int position, boolean enable) {
        // Redraws at once so the row background and checkbox reflect the change.
        checkedStates.put(position, enable);
        notifyDataSetChanged();
    }

    /**
     * Passes in three cases. The first is "All tickets". The second applies in multiday
     * "sequential" or "select" events with one day chosen: the day's status equals the filter, or
     * the filter is awaiting check-in and the ticket has no status for that day. The third applies
     * when multiday is off, or the event is "single", or the day is "All": the overall status
     * equals the filter. Example: on a chosen day, a checked-in ticket with empty dayStatuses
     * still matches the awaiting filter.
     */
    boolean matchesFilter(Ticket t, String currentFilter) {
        return currentFilter.equals("All tickets") ||
                (CheckinManager.getInstance().multidayEnabled && (CheckinManager.getInstance().currentEvent.type.equals("sequential") || CheckinManager.getInstance().currentEvent.type.equals("select")) && !CheckinManager.getInstance().selectedDay.equals("All") && ((!t.dayStatuses.isEmpty() && t.dayStatuses.containsKey(CheckinManager.getInstance().selectedDay) && Objects.equals(t.dayStatuses.get(CheckinManager.getInstance().selectedDay), currentFilter)) || (currentFilter.equals(activity.getResources().getString(R.string.status_awaiting_checkin)) && (t.dayStatuses.isEmpty() || !t.dayStatuses.containsKey(CheckinManager.getInstance().selectedDay))))) ||
                ((!CheckinManager.getInstance().multidayEnabled || (CheckinManager.getInstance().multidayEnabled && (CheckinManager.getInstance().currentEvent.type.equals("single") || CheckinManager.getInstance().selectedDay.equals("All")))) && t.status.equals(currentFilter));
    }

    @Override
    public boolean isEnabled(int position) {
        // Only ticket rows can be clicked or checked; booking and section rows are inert.
        if (getItemViewType(position) == viewTypeTicket) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.getItemViewType(position) == viewTypeTicket)
        {
            TicketViewHolder holder;

            // The holder is stored under the layout's resource id as tag key, which
            // View.setTag(int, Object) accepts because it is an application resource id.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.ticket_list_item, parent, false);

                holder = new TicketViewHolder();
                holder.rowLayout = (convertView != null) ? (RelativeLayout) convertView.findViewById(R.id.ticket_row) : null;
                holder.accentBar = (convertView != null) ? (FrameLayout) convertView.findViewById(R.id.accent_bar) : null;
                holder.checkBox = (convertView != null) ? (CheckBox) convertView.findViewById(R.id.select_checkbox) : null;
                holder.nameText = (convertView != null) ? (TextView) convertView.findViewById(R.id.text_name) : null;
                holder.statusText = (convertView != null) ? (TextView) convertView.findViewById(R.id.text_status) : null;
                holder.iconImage = (convertView != null) ? (ImageView) convertView.findViewById(R.id.image_icon) : null;

                if (convertView != null) {
                    convertView.setTag(R.layout.ticket_list_item, holder);
                }
            } else {
                holder = (TicketViewHolder) convertView.getTag(R.layout.ticket_list_item);
            }

            if (holder != null) {
                Ticket t = (Ticket) items.get(position);

                if (holder.rowLayout != null) {
                    // Highlighted or checked rows get light grey. The previously highlighted row
                    // gets a TransitionDrawable started over 300 ms, and previousHighlight is
                    // cleared so the fade runs only on the first bind afterwards. All other rows
                    // get the normal background.
                    if (position == highlightedPosition || checkedStates.get(position)) {
                        holder.rowLayout.setBackgroundResource(R.color.lanvatorLightGrey);
                    } else if (position == previousHighlight) {
                        holder.rowLayout.setBackgroundResource(R.drawable.row_highlight_background);

                        ((TransitionDrawable) holder.rowLayout.getBackground()).startTransition(300);

                        previousHighlight = -1;
                    } else {
                        holder.rowLayout.setBackgroundResource(R.drawable.row_background);
                    }
                }

                if (holder.accentBar != null) {
                    if (showCheckboxes) {
                        if (!holder.accentExpanded) {
                            holder.accentExpanded = true;

                            // Converts dp to pixels: at density 2.0 the bar becomes 100 px when
                            // expanded and 2 px when collapsed.
                            int widthDp = 50;
                            float density = activity.getResources().getDisplayMetrics().density;
                            int newWidth = (int) (widthDp * density);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.accentBar.getLayoutParams();
                            params.width = newWidth;
                            holder.accentBar.setLayoutParams(params);
                        }
                    }
                    else {
                        if (holder.accentExpanded) {
                            holder.accentExpanded = false;
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.accentBar.getLayoutParams();
                            params.width = (int) (1 * activity.getResources().getDisplayMetrics().density);
                            holder.accentBar.setLayoutParams(params);
                        }
                    }
                }

                if (holder.checkBox != null) {
                    // Checkbox tint is grey when unchecked and the app colour when checked.
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse.
                    if (!CheckinManager.getInstance().appColor.equals("")) {
                        int[][] states = new int[][] {
                                new int[] { -android.R.attr.state_checked },
                                new int[] {  android.R.attr.state_checked }
                        };
                        int[] colors = new int[] {
                                ContextCompat.getColor(activity, R.color.lanvatorLightGrey),
                                Color.parseColor(CheckinManager.getInstance().appColor)
                        };
                        ColorStateList myList = new ColorStateList(states, colors);
                        CompoundButtonCompat.setButtonTintList(holder.checkBox, myList);
                    }

                    if (showCheckboxes) {
                        // A highlighted row also shows as checked, matching the grey background
                        // rule above.
                        holder.checkBox.setChecked(position == highlightedPosition || checkedStates.get(position));
                    }
                    else {
                        holder.checkBox.setChecked(false);
                    }
                }

                if (holder.nameText != null) {
                    String display = "";

                    if (!t.formattedTicketId.equals("")) {
                        // Shows the second dash-separated part, e.g. "EV-42-A" gives "42".
                        display = t.formattedTicketId.split("-")[1];
                    } else {
                        display = t.ticketId;
                    }

                    // Attendee name wins; otherwise the customer name is used; with neither, the
                    // id from above remains.
                    if (t.attendeeFirstName != null && !t.attendeeFirstName.equals("")) {
                        display = t.attendeeFirstName;

                        if (t.attendeeLastName != null && !t.attendeeLastName.equals("")) {
                            display += " ";
                            display += t.attendeeLastName;
                        }
                    } else {
                        if (t.customerFirstName != null && !t.customerFirstName.equals("")) {
                            display = t.customerFirstName;

                            if (t.customerLastName != null && !t.customerLastName.equals("")) {
                                display += " ";
                            }
                        }

                        // First "Ann" with last "Lee" gives "Ann Lee". First empty with last "Lee"
                        // gives "Lee". Last empty leaves just the first name.
                        if (t.customerLastName != null && !t.customerLastName.equals("")) {
                            // Without a first name the last name takes the ticket id's place.
                            display = (t.customerFirstName != null && !t.customerFirstName.equals("") ? display : "") + t.customerLastName;
                        }
                    }

                    holder.nameText.setText(display);
                }

                // May be swapped for the selected day's status below; both the text and the icon
                // tint use the swapped value.
                String status = t.status;

                if (holder.statusText != null) {
                    String displayStatus = "";

                    // With a single day selected, the status of that day is shown unless the ticket is rejected or cancelled
                    if (CheckinManager.getInstance().multidayEnabled && !CheckinManager.getInstance().selectedDay.equals("All") && !status.equals(activity.getResources().getString(R.string.status_rejected)) && !status.equals(activity.getResources().getString(R.string.status_cancelled))) {
                        // A day with no entry shows as awaiting check-in.
                        if (!t.dayStatuses.isEmpty() && t.dayStatuses.containsKey(CheckinManager.getInstance().selectedDay)) {
                            status = (String) t.dayStatuses.get(CheckinManager.getInstance().selectedDay);
                        } else {
                            status = activity.getResources().getString(R.string.status_awaiting_checkin);
                        }
                    }

                    // Internal status strings map to their display strings; any other status
                    // leaves the label as "Status: " followed by nothing.
                    if (status.equals(activity.getResources().getString(R.string.status_checked_in))) {
                        displayStatus = activity.getResources().getString(R.string.navdrawer_status_checked_in);
                    } else if (status.equals(activity.getResources().getString(R.string.status_awaiting_checkin))) {
                        displayStatus = activity.getResources().getString(R.string.navdrawer_status_awaiting_checkin);
                    } else if (status.equals(activity.getResources().getString(R.string.status_rejected))) {
                        displayStatus = activity.getResources().getString(R.string.navdrawer_status_rejected);
                    } else if (status.equals(activity.getResources().getString(R.string.status_cancelled))) {
                        displayStatus = activity.getResources().getString(R.string.navdrawer_status_cancelled);
                    }

                    holder.statusText.setText(activity.getResources().getString(R.string.status) + ": " + displayStatus);
                }

                if (holder.iconImage != null) {
                    if (status.equals(activity.getResources().getString(R.string.status_checked_in))) {
                        holder.iconImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.checkedIn)));
                    } else if (status.equals(activity.getResources().getString(R.string.status_awaiting_checkin))) {
                        holder.iconImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.lanvatorGrey)));
                    } else if (status.equals(activity.getResources().getString(R.string.status_rejected))) {
                        holder.iconImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.lanvatorRed)));
                    } else if (status.equals(activity.getResources().getString(R.string.status_cancelled))) {
                        holder.iconImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.lanvatorOrange)));
                    }

                    // In grouped mode ticket icons are indented by twice spacing_normal, e.g. 16
                    // px becomes 32 px, so tickets sit under their booking row.
                    if (CheckinManager.getInstance().bookingsEnabled &&
                            CheckinManager.getInstance().currentEvent.type.equals("bookings") && eventDate != null) {
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.iconImage.getLayoutParams();
                        rl.leftMargin = (int) (activity.getResources().getDimension(R.dimen.spacing_normal) * 2);
                        holder.iconImage.setLayoutParams(rl);
                    }
                }
            }
        }
        else if (this.getItemViewType(position) == viewTypeBooking)
        {
            BookingViewHolder holder;

            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.booking_list_item, parent, false);

                holder = new BookingViewHolder();
                holder.titleText = (convertView != null) ? (TextView) convertView.findViewById(R.id.text_title) : null;
                holder.countText = (convertView != null) ? (TextView) convertView.findViewById(R.id.text_count) : null;

                if (convertView != null) {
                    convertView.setTag(R.layout.booking_list_item, holder);
                }
            } else {
                holder = (BookingViewHolder) convertView.getTag(R.layout.booking_list_item);
            }

            if (holder != null) {
                UserData booking = (UserData) items.get(position);

                if (holder.titleText != null) {
                    String title = "";

                    if (!booking.token.equals("")) {
                        // Strips the parentheses from the token, so "(A1)" gives "A1 ", and the
                        // email follows.
                        title = booking.token.replace("(", "").replace(")", "") + " ";
                    }

                    title += booking.email;

                    holder.titleText.setText(title);
                }

                if (holder.countText != null) {
                    int total = 0;
                    int checkedIn = 0;

                    // Scans every row for tickets whose bookingId equals this booking's title, the
                    // same key applyFilter used. Only tickets that passed the filter are counted,
                    // and only by overall status: three tickets with one checked in show "1 / 3".
                    for(Object obj : items) {
                        if (obj.getClass().equals(Ticket.class)) {
                            Ticket t = (Ticket)obj;

                            if (t.bookingId.equals(booking.title)) {
                                total++;
                                String status = t.status;
                                if (status.equals(activity.getResources().getString(R.string.status_checked_in))) {
                                    checkedIn++;
                                }
                            }
                        }
                    }

                    holder.countText.setText(checkedIn + " / " + total);
                }
            }
        }
        else if (this.getItemViewType(position) == viewTypeSection)
        {
            SectionViewHolder holder;

            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.section_header, parent, false);

                holder = new SectionViewHolder();
                holder.headerText = (convertView != null) ? (TextView) convertView.findViewById(R.id.text_header) : null;

                if (convertView != null) {
                    convertView.setTag(R.layout.section_header, holder);
                }
            } else {
                holder = (SectionViewHolder) convertView.getTag(R.layout.section_header);
            }

            if (holder != null) {
                // The only String items are the no-tickets placeholders added by refresh.
                String header = (String) items.get(position);

                if (holder.headerText != null) {
                    holder.headerText.setText(header);
                }
            }
        }

        return convertView;
    }

    void refresh(String filter, String sort, String searchFilter) {
        // The sort below reorders the event's shared ticket list in place, not a copy.
        items.clear();

        Collections.sort(CheckinManager.getInstance().currentEvent.tickets, new Comparator<Ticket>() {
            @Override
            public int compare(final Ticket o1, final Ticket o2) {
                // Last-name sorts fall back to the customer's last name when the attendee's is
                // empty, ignoring case.
                if (sort.equals(activity.getResources().getString(R.string.sortby_last_name)) || sort.equals(activity.getResources().getString(R.string.sortby_last_name_rev))) {
                    final String name1 = !o1.attendeeLastName.equals("") ? o1.attendeeLastName : o1.customerLastName;
                    final String name2 = !o2.attendeeLastName.equals("") ? o2.attendeeLastName : o2.customerLastName;

                    return name1.compareToIgnoreCase(name2);
                } else if (sort.equals(activity.getResources().getString(R.string.sortby_order)) || sort.equals(activity.getResources().getString(R.string.sortby_order_rev))) {
                    // orderId must parse as a long. Long.compare(two, one) sorts descending, so
                    // order 12 comes before 5; the reversed option then lists 5 before 12.
                    long one = Long.parseLong(o1.orderId);
                    long two = Long.parseLong(o2.orderId);

                    return Long.compare(two, one);
                } else {
                    // Any other sort value, including the empty one, orders by first name with the
                    // same fallback.
                    final String name1 = !o1.attendeeFirstName.equals("") ? o1.attendeeFirstName : o1.customerFirstName;
                    final String name2 = !o2.attendeeFirstName.equals("") ? o2.attendeeFirstName : o2.customerFirstName;

                    return name1.compareToIgnoreCase(name2);
                }
            }
        });

        // Reverse options reuse the forward comparator and then reverse the whole list.
        if (sort.equals(activity.getResources().getString(R.string.sortby_first_name_rev)) ||
            sort.equals(activity.getResources().getString(R.string.sortby_last_name_rev)) ||
            sort.equals(activity.getResources().getString(R.string.sortby_order_rev))) {
            Collections.reverse(CheckinManager.getInstance().currentEvent.tickets);
        }

        if (CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings") && eventDate != null) {
            String eventDateS = eventDate.toInstant(ZoneOffset.UTC).toEpochMilli() / 1000 + "";

            // Each booking on the selected date is followed by its tickets, or by a placeholder row when none match
            for (UserData u : (ArrayList<UserData>) CheckinManager.getInstance().currentEvent.bookingOptions) {
                // A booking is shown when any of its entries has an interval equal to the date
                // string; break adds it only once.
                for (ServerConfig entry : (ArrayList<ServerConfig>) u.items) {
                    if (entry.interval.equals(eventDateS)) {
                        items.add(u);
                        // Remembers the size before applyFilter so an unchanged size shows no
                        // ticket matched, and the placeholder is added.
                        int s = items.size();

                        applyFilter(filter, searchFilter, u.title);

                        if (items.size() == s) {
                            items.add(activity.getResources().getString(R.string.no_tickets_found));
                        }

                        break;
                    }
                }
            }
        } else {
            applyFilter(filter, searchFilter, "");
        }

        // Positions changed, so old checked states would point at the wrong rows.
        resetCheckedStates();

        notifyDataSetChanged();
    }
}
