/*
 * Shows the events stored in CheckinManager for the current site as list rows. sortAndFilter sorts
 * that shared list in place, so other code reading it sees the new order. It then copies the
 * events that pass the type filter and search words into items and tells the list to redraw.
 * getView reads items together with the selection state to build each row: bold name, optional day
 * count, date and time or booking text, and logo images. setSelectedPosition controls the
 * highlight, and clearing it makes the last selected row fade once.
 */
package com.lanvator.EventCheckins;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

class AttendeeListAdapter extends BaseAdapter {

    private final Activity activity;

    /**
     * Raw list that holds only Event objects, as getItem and getView cast them; it starts empty,
     * so getCount is 0 until sortAndFilter runs.
     */
    private ArrayList items;

    /**
     * Index into items, with -1 meaning no highlight; it is not adjusted when sortAndFilter
     * reorders items.
     */
    private int selectedPosition = -1;
    // Row that was selected before the selection was cleared; it plays a fade-out transition once.
    private int flashedPosition = -1;

    AttendeeListAdapter(Activity activity) {
        super();

        this.activity = activity;
        this.items = new ArrayList(0);
    }

    /**
     * Only -1 moves the old index into flashedPosition, so selecting 3 and then passing -1 makes
     * row 3 fade on its next bind; passing another index replaces the selection without a fade.
     */
    void setSelectedPosition(int selectedPosition) {
        if (selectedPosition == -1)
            this.flashedPosition = this.selectedPosition;

        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

    @Override
    public Event getItem(int position) {
        return ((Event)(items.get(position)));
    }

    /**
     * The filter is compared with localized string resources, so it must be one of those labels;
     * any other text matches no event. The multi-day and timeslot labels match only while the
     * matching CheckinManager flag is on.
     */
    private boolean matchesFilter(Event attendee, String filter) {
        return filter.equals(activity.getResources().getString(R.string.filter_all)) ||
               (filter.equals(activity.getResources().getString(R.string.filter_single)) && attendee.type.equals("single")) ||
               (filter.equals(activity.getResources().getString(R.string.filter_multiday)) && CheckinManager.getInstance().multidayEnabled && (attendee.type.equals("sequential") || attendee.type.equals("select"))) ||
               (filter.equals(activity.getResources().getString(R.string.filter_timeslots)) && CheckinManager.getInstance().bookingsEnabled && attendee.type.equals("bookings"));
    }

    void sortAndFilter(String filter, final String sortOrder, String searchTerm) {
        items.clear();

        // Throws NullPointerException when the map has no list for the current siteUrl.
        ArrayList<Event> filteredAttendees = CheckinManager.getInstance().eventsByUrl.get(CheckinManager.getInstance().siteUrl);
        Objects.requireNonNull(filteredAttendees);
        Collections.sort(filteredAttendees, new Comparator<Event>() {
            public int compare(Event a1, Event a2) {
                // Any order other than the two numeric ones sorts by name ignoring case. The
                // numeric orders parse dateTimestamp as a long, which throws NumberFormatException
                // on non-numeric text. The descending orders are ascending sorts reversed
                // afterwards.
                if (!sortOrder.equals(AttendeeListAdapter.this.activity.getResources().getString(R.string.sort_order_num_asc)) && !sortOrder.equals(AttendeeListAdapter.this.activity.getResources().getString(R.string.sort_order_num_desc)))
                    return a1.name.compareToIgnoreCase(a2.name);

                long firstNumber = Long.parseLong(a1.dateTimestamp);
                return Long.compare(firstNumber, Long.parseLong(a2.dateTimestamp));
            }
        });

        if (sortOrder.equals(AttendeeListAdapter.this.activity.getResources().getString(R.string.sort_name_za)) || sortOrder.equals(AttendeeListAdapter.this.activity.getResources().getString(R.string.sort_order_num_desc)))
            Collections.reverse(filteredAttendees);
        
        for(Event attendee: filteredAttendees) {
            // A null or empty search term skips keyword matching, so only the type filter applies.
            if (searchTerm != null && !searchTerm.equals("")) {
                // Splitting on single spaces yields empty words for doubled spaces, e.g. "rock
                // fest" gives ["rock", "", "fest"]; the empty one is skipped below. "rock fest"
                // keeps "Rock Festival" because each word is a substring of the lowercased name.
                ArrayList<String> keywords = new ArrayList<String>(Arrays.asList(searchTerm.toLowerCase().split(" ")));

                // Every non-empty word must appear in the name or the search text
                boolean keywordsFound = true;
                for(String word: keywords) {
                    // A word also counts when it appears in productId, so it can match on either
                    // field.
                    if (keywordsFound && !word.equals("") && !(attendee.name.toLowerCase().contains(word.toLowerCase()) || attendee.productId.toLowerCase().contains(word.toLowerCase())))
                        keywordsFound = false;
                }
                if (keywordsFound && matchesFilter(attendee, filter))
                    items.add(attendee);
            }
            else if (matchesFilter(attendee, filter))
                items.add(attendee);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it points to a different event after re-sorting.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The holder is stored under the row layout id as the tag key, so a recycled view reuses
        // its lookups instead of calling findViewById again.
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.attendee_row, parent, false);

            holder = new ViewHolder();
            holder.row = convertView != null ? (RelativeLayout) convertView.findViewById(R.id.attendee_row) : null;
            holder.background = convertView != null ? (ImageView) convertView.findViewById(R.id.card_background) : null;
            holder.photo = convertView != null ? (ImageView) convertView.findViewById(R.id.attendee_photo) : null;
            holder.title = convertView != null ? (TextView) convertView.findViewById(R.id.attendee_title) : null;
            holder.details = convertView != null ? (TextView) convertView.findViewById(R.id.attendee_details) : null;

            if (convertView != null)
                convertView.setTag(R.layout.attendee_row, holder);
        }
        else
            holder = (ViewHolder) convertView.getTag(R.layout.attendee_row);

        Event attendee = (Event)(items.get(position));

        // Precedence is the event's own backgroundColor, then the app color, then
        // windowBackground. Color.parseColor throws IllegalArgumentException on text it cannot
        // parse. The color only shows behind the app logo.
        int rowColor = activity.getResources().getColor(R.color.windowBackground);

        if (!CheckinManager.getInstance().appColor.equals(""))
            rowColor = Color.parseColor(CheckinManager.getInstance().appColor);

        if (!attendee.backgroundColor.equals(""))
            rowColor = Color.parseColor(attendee.backgroundColor);

        if (holder.row != null) {
            if (position == selectedPosition)
                holder.row.setBackgroundResource(R.color.highlight);
            else if (position == flashedPosition) {
                // The cast requires the attendeerow_flash resource to be a TransitionDrawable; its
                // transition runs for 300 ms.
                holder.row.setBackgroundResource(R.drawable.attendeerow_flash);

                TransitionDrawable rowBackground = (TransitionDrawable)holder.row.getBackground();
                rowBackground.startTransition(300);

                // Reset right after starting, so the fade plays only on the first bind after the
                // selection was cleared.
                flashedPosition = -1;
            }
            else
                holder.row.setBackgroundResource(R.drawable.attendeerow);
        }

        if (holder.background != null && holder.photo != null) {
            if (!CheckinManager.getInstance().appLogo.equals("")) {
                holder.background.setBackgroundColor(rowColor);

                Glide.with(activity)
                     .load(CheckinManager.getInstance().appLogo)
                     .transition(DrawableTransitionOptions.withCrossFade())
                     .into(holder.background);
            }

            // Only values starting with "http" are loaded; anything else hides the photo view.
            if (attendee.ticketLogo.startsWith("http")) {
                holder.photo.setVisibility(View.VISIBLE);

                Glide.with(activity)
                     .load(attendee.ticketLogo)
                     .listener(new RequestListener<Drawable>() {
                         @Override
                         public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                             return false;
                         }

                         @Override
                         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                             // Runs only after a successful load, so the highlight backing appears
                             // just behind real images. Returning false lets Glide go on and set
                             // the drawable itself.
                             holder.photo.setBackgroundColor(ContextCompat.getColor(activity, R.color.highlightLight));

                             return false;
                         }
                     })
                     .transition(DrawableTransitionOptions.withCrossFade())
                     .into(holder.photo);
            }
            else
                holder.photo.setVisibility(View.GONE);
        }

        if (holder.title != null) {
            // The name passes through Html.fromHtml, so any markup in it is rendered rather than
            // shown as text.
            Spanned titleName = Html.fromHtml("<b>" + attendee.name + "</b>");
            SpannableString rangeName = new SpannableString("");

            if (CheckinManager.getInstance().multidayEnabled && (attendee.type.equals("sequential") || attendee.type.equals("select"))) {
                // For example, numDays 3 with no plural override gives " – 3 " followed by the
                // multiday plural resource. The true flag makes the 13 size density-independent,
                // so the range is smaller than the name.
                String duration = !attendee.dayOverridePlural.equals("") ? attendee.dayOverridePlural.toLowerCase() : activity.getResources().getString(R.string.multiday_day_plural);
                String rangeString = " – " + attendee.numDays + " " + duration;

                rangeName = new SpannableString(rangeString);
                rangeName.setSpan(new AbsoluteSizeSpan(13, true), 0, rangeString.length(), 0);
            }

            holder.title.setText(TextUtils.concat(titleName, rangeName));
        }

        if (holder.details != null) {
            String detailsString;

            // Booking rows take the booking_details text and swap its placeholder for
            // eventOverride.
            if (CheckinManager.getInstance().bookingsEnabled && attendee.type.equals("bookings"))
                detailsString = activity.getResources().getString(R.string.booking_details).replace(activity.getResources().getString(R.string.timeslots_times_avaialable), CheckinManager.getInstance().eventOverride);
            else {
                // Builds "month day, year", adds " – endMonth endDay, endYear" when endDate is
                // non-empty and differs from date, then appends ", ".
                detailsString = attendee.month + " " + attendee.day + ", " + attendee.year;

                if (!attendee.date.equals(attendee.endDate) && !attendee.endDate.equals(""))
                    detailsString += " – " + attendee.endMonth + " " + attendee.endDay + ", " + attendee.endYear;

                detailsString = detailsString + ", ";

                // The time part is added only when hour is set. Each period and the end time are
                // added only when present, e.g. "9:30 AM – 11:00 AM".
                if (!attendee.hour.equals("")) {
                    detailsString = detailsString + attendee.hour + ":" + attendee.minutes;

                    if (!attendee.period.equals(""))
                        detailsString = detailsString + " " + attendee.period;

                    if (!attendee.endHour.equals("")) {
                        detailsString = detailsString + " – " + attendee.endHour + ":" + attendee.endMinutes;

                        if (!attendee.endPeriod.equals(""))
                            detailsString = detailsString + " " + attendee.endPeriod;
                    }
                }
            }

            holder.details.setText(detailsString);
        }

        return convertView;
    }

    /**
     * Caches a row's child views; each may be null if the layout lacks it, and getView checks each
     * one before use.
     */
    private static class ViewHolder {
        public RelativeLayout row;
        public ImageView background;
        public ImageView photo;
        public TextView title;
        public TextView details;
    }
}
