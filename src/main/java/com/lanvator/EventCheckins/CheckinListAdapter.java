/*
 * Backs the event list. filterAndSort sorts the current site's shared event list from
 * CheckinManager in place, keeps events that pass the type filter and match every search word, and
 * redraws the list. getView then renders each kept event into a recycled row through
 * ItemViewHolder; colours, dates, title suffix and detail text depend on the event type and on the
 * bookings and multi-day flags. setSelectedPosition drives the highlight, and clearing it with -1
 * makes the old row fade out once on its next draw.
 */
package com.lanvator.EventCheckins;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

class CheckinListAdapter extends BaseAdapter {
    /**
     * Supplies the resources for label comparisons and the layout inflater for new rows.
     */
    private final Activity activity;
    /**
     * Raw list of Event objects; filterAndSort clears and refills it, and getItem casts each entry
     * back to Event.
     */
    private ArrayList items;
    private int selectedPosition = -1;
    /**
     * Row that fades out on its next draw; set only by setSelectedPosition(-1) and reset to -1
     * once getView starts the fade.
     */
    private int previousPosition = -1;

    CheckinListAdapter(Activity activity) {
        this.activity = activity;
        items = new ArrayList(0);
    }

    /**
     * Compares the filter with localized labels. The all-events label passes everything, and the
     * single-day label passes single events. The multi-day label passes sequential or select
     * events while multi-day is enabled, and the bookings label passes bookings events while
     * bookings is enabled. Any other filter rejects every event.
     */
    private boolean isEligible(Event event, String filterString) {
        return (filterString.equals(activity.getResources().getString(R.string.events_allEvents)) ||
                (filterString.equals(activity.getResources().getString(R.string.events_singleDay)) && event.type.equals("single")) ||
                (filterString.equals(activity.getResources().getString(R.string.events_multiDay)) && CheckinManager.getInstance().multidayEnabled && (event.type.equals("sequential") || event.type.equals("select"))) ||
                (filterString.equals(activity.getResources().getString(R.string.events_bookings)) && CheckinManager.getInstance().bookingsEnabled && event.type.equals("bookings")));
    }

    public Event getItem(int i) {
        return (Event) items.get(i);
    }

    /**
     * Passing -1 first copies the current selection into previousPosition so getView can fade that
     * row out; any other position leaves previousPosition unchanged.
     */
    void setSelectedPosition(int position) {
        if (position == -1)
            previousPosition = selectedPosition;

        selectedPosition = position;

        notifyDataSetChanged();
    }

    void filterAndSort(final String filterString, final String sortString, String searchString) {
        // Starts from an empty list, so each call rebuilds the rows from scratch.
        items.clear();

        // This is CheckinManager's list for the current site, so the sort and reverse below
        // reorder it in place for every other reader too; requireNonNull throws when no list
        // exists for siteUrl.
        ArrayList<Event> source = CheckinManager.getInstance().eventsByUrl.get(CheckinManager.getInstance().siteUrl);
        Objects.requireNonNull(source);

        // Any option other than the two date options, including the latest option, orders names
        // alphabetically and ignores case.
        Collections.sort(source, new Comparator<Event>() {
            @Override
            public int compare(Event event1, Event event2) {
                if (sortString.equals(activity.getResources().getString(R.string.events_sortAscending)) || sortString.equals(activity.getResources().getString(R.string.events_sortDescending))) {
                    // Timestamps must be numeric strings, or parseLong throws
                    // NumberFormatException during the sort. Both date options order oldest first
                    // here, and the descending option is reversed below.
                    long event1Timestamp = Long.parseLong(event1.dateTimestamp);
                    long event2Timestamp = Long.parseLong(event2.dateTimestamp);

                    return Long.compare(event1Timestamp, event2Timestamp);
                }

                return event1.name.compareToIgnoreCase(event2.name);
            }
        });

        // Reversing the ascending result gives descending order: timestamps 100, 300, 200 sort to
        // 100, 200, 300 and end as 300, 200, 100. The latest option reverses the name order into Z
        // to A.
        if (sortString.equals(activity.getResources().getString(R.string.events_sortLatest)) || sortString.equals(activity.getResources().getString(R.string.events_sortDescending))) {
            Collections.reverse(source);
        }

        for (Event e : source) {
            if (searchString == null || searchString.equals("")) {
                if (isEligible(e, filterString)) {
                    items.add(e);
                }

                continue;
            }

            // Every non-empty search word must occur in the event name or code
            String[] searchStrings = searchString.toLowerCase().split(" ");
            boolean searchAllStrings = true;

            // Stops at the first word that neither field contains and skips empty pieces from
            // doubled spaces. For "rock  fest" the pieces are rock, an empty string and fest, so
            // an event named Rock Festival passes on its name.
            for(String s: new ArrayList<>(Arrays.asList(searchStrings))) {
                if (searchAllStrings) {
                    if(!s.equals("")) {
                        if (!e.name.toLowerCase().contains(s.toLowerCase()) && !e.productId.toLowerCase().contains(s.toLowerCase())) {
                            searchAllStrings = false;
                        }
                    }
                } else {
                    break;
                }
            }

            // An event that matches the search still has to pass the type filter.
            if (searchAllStrings) {
                if (isEligible(e, filterString)) {
                    items.add(e);
                }
            }
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemViewHolder holder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_event, viewGroup, false);

            holder = new ItemViewHolder();

            holder.cardLayout = view != null ? view.findViewById(R.id.eventListItem) : null;
            holder.colorBar = view != null ? view.findViewById(R.id.colorBar) : null;
            holder.timeText = view != null ? view.findViewById(R.id.timeText) : null;
            holder.endTimeText = view != null ? view.findViewById(R.id.endTimeText) : null;
            holder.dateText = view != null ? view.findViewById(R.id.dateText) : null;
            holder.bookingsText = view != null ? view.findViewById(R.id.bookingsText) : null;
            holder.titleText = view != null ? view.findViewById(R.id.titleText) : null;
            holder.detailText = view != null ? view.findViewById(R.id.detailText) : null;

            if (view != null) {
                view.setTag(R.layout.item_event, holder);
            }
        } else {
            holder = (ItemViewHolder) view.getTag(R.layout.item_event);
        }

        if (holder != null) {
            Event event = (Event) items.get(i);

            int primaryColor = activity.getResources().getColor(R.color.mainText);

            // Colour precedence is event.backgroundColor, then appColor, then mainText. Each non-empty
            // value must be parseable, or Color.parseColor throws.
            primaryColor = CheckinManager.getInstance().appColor.equals("") ? primaryColor : Color.parseColor(CheckinManager.getInstance().appColor);
            primaryColor = event.backgroundColor.equals("") ? primaryColor: Color.parseColor(event.backgroundColor);

            if (holder.cardLayout != null) {
                // Each branch sets a background, so a recycled row never keeps the highlight of
                // the row it showed before. The fade drawable must be a TransitionDrawable for the
                // cast below, and clearing previousPosition makes the 300 ms fade run on one draw
                // only.
                if (i == selectedPosition) {
                    holder.cardLayout.setBackgroundResource(R.color.eventItemPressed);
                } else if (i == previousPosition) {
                    holder.cardLayout.setBackgroundResource(R.drawable.bg_event_selectable_pressed_fade);

                    TransitionDrawable transition = (TransitionDrawable)holder.cardLayout.getBackground();
                    transition.startTransition(300);

                    previousPosition = -1;
                } else {
                    holder.cardLayout.setBackgroundResource(R.drawable.bg_event_selectable);
                }
            }

            if (holder.colorBar != null) {
                holder.colorBar.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
            }

            if(holder.timeText != null && holder.endTimeText != null && holder.dateText != null && holder.bookingsText != null) {
                // Booking events show only the bookings text, whose colour comes from textColor
                // and must parse.
                if (CheckinManager.getInstance().bookingsEnabled && event.type.equals("bookings")) {
                    holder.bookingsText.setVisibility(View.VISIBLE);
                    holder.timeText.setVisibility(View.GONE);
                    holder.endTimeText.setVisibility(View.GONE);
                    holder.dateText.setVisibility(View.GONE);

                    holder.bookingsText.setTextColor(Color.parseColor(event.textColor));
                } else {
                    holder.bookingsText.setVisibility(View.GONE);
                    holder.dateText.setVisibility(View.VISIBLE);

                    String startDayString = event.day;

                    // A multi-day event whose end day is set and differs from its start day shows
                    // a range in endTimeText instead of timeText; a start day of 3 and end day of
                    // 5 gives "3 – 5".
                    if (!startDayString.equals(event.endDay) && !event.endDay.equals("") && (event.type.equals("sequential") || event.type.equals("select"))) {
                        holder.timeText.setVisibility(View.GONE);
                        holder.endTimeText.setVisibility(View.VISIBLE);

                        startDayString += " – " + event.endDay;
                    } else {
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.endTimeText.setVisibility(View.GONE);
                    }

                    String startMonthString = event.month;

                    if (!startMonthString.equals(event.endMonth) && !event.endMonth.equals("") && (event.type.equals("sequential") || event.type.equals("select"))) {
                        // A start month of Mar with an end month of Apr gives "Mar   Apr", shown
                        // upper-cased as "MAR   APR".
                        startMonthString += "   " + event.endMonth;
                    }

                    // Both views get the same text; the visibility chosen above decides which one
                    // shows.
                    holder.timeText.setText(startDayString);
                    holder.endTimeText.setText(startDayString);
                    holder.dateText.setText(startMonthString.toUpperCase());

                    holder.endTimeText.setTextColor(Color.parseColor(event.textColor));
                    holder.dateText.setTextColor(Color.parseColor(event.textColor));
                }
            }

            if(holder.titleText != null) {
                // The name is parsed as HTML inside a bold tag, so markup or entities in it are
                // rendered rather than shown literally.
                Spanned spannedTitle = Html.fromHtml("<b>" + event.name + "</b>");

                SpannableString ruleText = new SpannableString("");

                // Multi-day events get a 13 dp suffix: with numDays 3 and override "Days" it reads
                // " – 3 days". Without an override the multiday_dayUppercase label is used
                // unchanged.
                if (CheckinManager.getInstance().multidayEnabled && (event.type.equals("sequential") || event.type.equals("select"))) {
                    String intervalLabel = !event.dayOverridePlural.equals("") ? event.dayOverridePlural.toLowerCase() : activity.getResources().getString(R.string.multiday_dayUppercase);

                    ruleText = new SpannableString(" – " + event.numDays + " " + intervalLabel);
                    ruleText.setSpan(new AbsoluteSizeSpan(13, true), 0, ruleText.length(), 0);
                }

                holder.titleText.setText(TextUtils.concat(spannedTitle, ruleText));
            }

            if(holder.detailText != null) {
                String details = "";

                // Booking events show the participant label with each occurrence of the item_event
                // string replaced by eventOverride.
                if (CheckinManager.getInstance().bookingsEnabled && event.type.equals("bookings")) {
                    String tempString = activity.getResources().getString(R.string.data_participant);
                    details = tempString.replace(activity.getResources().getString(R.string.item_event), CheckinManager.getInstance().eventOverride);
                } else if (!event.hour.equals("")) {
                    details = event.hour + ":" + event.minutes;

                    if (!event.period.equals("")) {
                        details += " " + event.period;
                    }

                    if (!event.endHour.equals("")) {
                        details += " – " + event.endHour + ":" + event.endMinutes;

                        if (!event.endPeriod.equals("")) {
                            details += " " + event.endPeriod;
                        }
                    }
                }

                // Setting the text even when it is empty clears what a recycled row showed.
                holder.detailText.setText(details);
            }
        }

        return view;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches the row's child views so getView skips findViewById on recycled rows.
     */
    private static class ItemViewHolder {
        public RelativeLayout cardLayout;
        public RelativeLayout colorBar;
        public TextView timeText;
        public TextView endTimeText;
        public TextView dateText;
        public TextView bookingsText;
        public TextView titleText;
        public TextView detailText;
    }
}
