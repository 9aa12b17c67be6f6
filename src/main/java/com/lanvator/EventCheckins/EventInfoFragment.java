/*
 * Shows the current event's details in an expanded bottom sheet. onCreateView builds one HTML
 * page: CheckinManager's header, the event name, ticket status counts, then a table of date, time,
 * multi-day, contact, place, notes and booking slot rows, then the footer. It loads that page into
 * a WebView with the app assets as base URL. Event text goes through escapeHtml before it enters
 * markup, while resource strings and counts go in as they are. Rows appear only when their field
 * is non-empty or the bookings or multi-day flag and the event type call for them.
 * EventInfoWebViewClient styles links and night mode once the page loads and hands every link tap
 * to an outside app.
 */
package com.lanvator.EventCheckins;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.grenadeco.fontawesome.FontAwesomeSolid;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

import org.json.JSONException;

public class EventInfoFragment extends BottomSheetDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bsDialog = (BottomSheetDialog)dialog;

                FrameLayout bottomSheet = bsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                BottomSheetBehavior.from(bottomSheet).setHideable(true);
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DialogFragment ignores setStyle once its dialog is created, so it is set here in
        // onCreate, before onCreateDialog runs.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_event_info, container, true);

        int mainTextColor = getResources().getColor(R.color.mainText);
        // Falls back to mainText when no app colour is set; a non-empty appColor must parse or
        // Color.parseColor throws.
        int primaryColor = CheckinManager.getInstance().appColor.equals("") ? mainTextColor : Color.parseColor(CheckinManager.getInstance().appColor);

        FontAwesomeSolid closeButton = view.findViewById(R.id.eventInfoCloseButton);
        closeButton.setTextColor(primaryColor);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebView webView = view.findViewById(R.id.eventInfoWebView);

        // JavaScript must be on for the styling and night mode script that the client runs once
        // the page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new EventInfoWebViewClient(getActivity()));

        // The event shown is whichever one CheckinManager holds as current; it must be set before
        // this sheet is created.
        Event selectedEvent = CheckinManager.getInstance().currentEvent;

        // The header comes from CheckinManager and the matching footer is appended last, so
        // everything built in between sits inside that page.
        StringBuilder htmlBuilder = new StringBuilder(CheckinManager.getInstance().buildPageHtml("event"));

        htmlBuilder.append("<h1>");
        // fromHtml decodes markup and entities, then escapeHtml re-encodes the plain text. For
        // example, "Tom &amp; Jerry" becomes "Tom & Jerry" and then "Tom &amp; Jerry", so it shows
        // once as "Tom & Jerry".
        htmlBuilder.append(escapeHtml(Html.fromHtml(selectedEvent.name).toString()));
        htmlBuilder.append("</h1>");

        // Status counts appear only for events with tickets, and not for booking events while
        // bookings are enabled.
        if (!CheckinManager.getInstance().bookingsEnabled || !selectedEvent.type.equals("bookings")) {
            if (selectedEvent.tickets.size() > 0) {
                int checkedInCount, pendingCount, cancelledCount, unpaidCount;

                checkedInCount = pendingCount = cancelledCount = unpaidCount = 0;

                // Each ticket is counted under the first localized status label it equals, and
                // tickets with any other status are left out. Five tickets with three checked in,
                // one cancelled and one of another status give 3, 0, 1 and 0.
                for (Ticket ticket : selectedEvent.tickets) {
                    if (ticket.status.equals(getResources().getString(R.string.ticket_checkedIn))) {
                        ++checkedInCount;
                    } else if (ticket.status.equals(getResources().getString(R.string.ticket_notCheckedIn))) {
                        ++pendingCount;
                    } else if (ticket.status.equals(getResources().getString(R.string.ticket_cancelled))) {
                        ++cancelledCount;
                    } else if(ticket.status.equals(getResources().getString(R.string.ticket_unpaid))) {
                        ++unpaidCount;
                    }
                }

                // All four status rows are written in this order whenever tickets exist, including
                // those with a count of 0.
                htmlBuilder.append("<div class='status'><span class='status-icon checked-in'>&nbsp;</span> <b>");
                htmlBuilder.append(checkedInCount);
                htmlBuilder.append("</b> ");
                htmlBuilder.append(getResources().getString(R.string.data_checkedIn));
                htmlBuilder.append("</div>");

                htmlBuilder.append("<div class='status'><span class='status-icon not-checked-in'>&nbsp;</span> <b>");
                htmlBuilder.append(pendingCount);
                htmlBuilder.append("</b> ");
                htmlBuilder.append(getResources().getString(R.string.data_notCheckedIn));
                htmlBuilder.append("</div>");

                htmlBuilder.append("<div class='status'><span class='status-icon canceled'>&nbsp;</span> <b>");
                htmlBuilder.append(cancelledCount);
                htmlBuilder.append("</b> ");
                htmlBuilder.append(getResources().getString(R.string.data_cancelled));
                htmlBuilder.append("</div>");

                htmlBuilder.append("<div class='status'><span class='status-icon unpaid'>&nbsp;</span> <b>");
                htmlBuilder.append(unpaidCount);
                htmlBuilder.append("</b> ");
                htmlBuilder.append(getResources().getString(R.string.data_unpaid));
                htmlBuilder.append("</div>");
            }
        }

        // The info table is always written, even when every row below is skipped.
        htmlBuilder.append("<table border='0' cellpadding='0' cellspacing='0' class='info'>");

        String dateString = "";

        // Date, time and multi-day rows are left out for booking events while bookings are
        // enabled.
        if (!CheckinManager.getInstance().bookingsEnabled || !selectedEvent.type.equals("bookings")) {
            // A select event with listed dates shows each date with its own times, read from
            // parallel arrays at the same index. Timestamps are seconds, so 1500 becomes 1500000
            // ms for Date. A JSONException for one index skips only that date.
            if (selectedEvent.type.equals("select") && selectedEvent.selectTimestamps.length() > 0) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

                for (int i = 0; i < selectedEvent.selectTimestamps.length(); i++) {
                    try {
                        Date dateObject = new Date(Long.parseLong(selectedEvent.selectTimestamps.getString(i)) * 1000);
                        String singleDateString = dateFormat.format(dateObject);
                        String startHour = selectedEvent.selectHours.getString(i);
                        String endHour = selectedEvent.selectHoursEnd.getString(i);
                        String startMinute = selectedEvent.selectMinutes.getString(i);
                        String endMinute = selectedEvent.selectMinutesEnd.getString(i);
                        String startAmPm = selectedEvent.selectPeriods.getString(i);
                        String endAmPm = selectedEvent.selectPeriodsEnd.getString(i);

                        // A space goes before a period only when the period is set: start 9, 00,
                        // AM and end 5, 00, PM give "9:00 AM - 5:00 PM", and empty periods give
                        // "9:00 - 5:00".
                        singleDateString = escapeHtml(singleDateString) + "<br/><span class='select-time'>" + escapeHtml(startHour) + ":" + escapeHtml(startMinute) + (startAmPm.equals("") ? "" : " ") + escapeHtml(startAmPm) + " - " + escapeHtml(endHour) + ":" + escapeHtml(endMinute) + (endAmPm.equals("") ? "" : " ") + escapeHtml(endAmPm) + "</span><br/><br/>";

                        dateString += singleDateString;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Other events show month, day and year, plus an end date after a dash when
                // endDate is set and differs from date.
                dateString = escapeHtml(selectedEvent.month + " " + selectedEvent.day + ", " + selectedEvent.year);
                if (!selectedEvent.date.equals(selectedEvent.endDate) && !selectedEvent.endDate.equals("")) {
                    dateString += " – " + escapeHtml(selectedEvent.endMonth + " " + selectedEvent.endDay + ", " + selectedEvent.endYear);
                }
            }

            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_date));
            htmlBuilder.append("</th><td align='left' valign='top'>");
            htmlBuilder.append(dateString);
            htmlBuilder.append("</td></tr>");

            // The single time row is skipped for select events with listed dates, since each date
            // already carries its times, and for events without an hour.
            if (!selectedEvent.type.equals("select") || selectedEvent.selectTimestamps.length() == 0) {
                if (!selectedEvent.hour.equals("")) {
                    htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
                    htmlBuilder.append(getResources().getString(R.string.eventInfo_time));
                    htmlBuilder.append("</th><td align='left' valign='top'>");
                    htmlBuilder.append(escapeHtml(selectedEvent.hour));
                    htmlBuilder.append(":");
                    htmlBuilder.append(escapeHtml(selectedEvent.minutes));
                    if (!selectedEvent.period.equals("")) {
                        htmlBuilder.append(" ");
                        htmlBuilder.append(escapeHtml(selectedEvent.period));
                    }
                    if (!selectedEvent.endHour.equals("")) {
                        htmlBuilder.append(" – ");
                        htmlBuilder.append(escapeHtml(selectedEvent.endHour));
                        htmlBuilder.append(":");
                        htmlBuilder.append(escapeHtml(selectedEvent.endMinutes));
                        if (!selectedEvent.endPeriod.equals("")) {
                            htmlBuilder.append(" ");
                            htmlBuilder.append(escapeHtml(selectedEvent.endPeriod));
                        }
                    }
                    htmlBuilder.append("</td></tr>");
                }
            }

            if (CheckinManager.getInstance().multidayEnabled) {
                if (selectedEvent.type.equals("sequential") || selectedEvent.type.equals("select")) {
                    htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
                    htmlBuilder.append(getResources().getString(R.string.eventInfo_sequence));
                    htmlBuilder.append("</th><td align='left' valign='top'>");

                    // The sequence row shows numDays and then the plural override or the day
                    // label, both lowercased; numDays 3 with override "Days" gives "3 days".
                    String intervalLabel = !selectedEvent.dayOverridePlural.equals("") ? selectedEvent.dayOverridePlural.toLowerCase() : getResources().getString(R.string.multiday_dayUppercase).toLowerCase();

                    htmlBuilder.append("");
                    htmlBuilder.append(escapeHtml(selectedEvent.numDays));
                    htmlBuilder.append(" ");
                    htmlBuilder.append(escapeHtml(intervalLabel));
                    htmlBuilder.append("</td></tr>");
                }
            }
        }

        // Each place and contact row below appears only when its field is non-empty, and its value
        // is escaped.
        if (!selectedEvent.location.equals("")) {
            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_venue));
            htmlBuilder.append("</th><td align='left' valign='top'>");
            htmlBuilder.append(escapeHtml(selectedEvent.location));
            htmlBuilder.append("</td></tr>");
        }

        // GPS text is shown as escaped plain text, not as a link.
        if (!selectedEvent.gps.equals("")) {
            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_location));
            htmlBuilder.append("</th><td align='left' valign='top'>");
            htmlBuilder.append(escapeHtml(selectedEvent.gps));
            htmlBuilder.append("</td></tr>");
        }

        // The address is both the mailto target and the link text; escaping keeps a quote in it
        // from closing the single-quoted href.
        if (!selectedEvent.email.equals("")) {
            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_email));
            htmlBuilder.append("</th><td align='left' valign='top'><a href='mailto:");
            htmlBuilder.append(escapeHtml(selectedEvent.email));
            htmlBuilder.append("'>");
            htmlBuilder.append(escapeHtml(selectedEvent.email));
            htmlBuilder.append("</a></td></tr>");
        }

        if (!selectedEvent.supportContact.equals("")) {
            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_phone));
            // The contact value becomes a tel: link, which the client hands to an outside app when
            // tapped.
            htmlBuilder.append("</th><td align='left' valign='top'><a href='tel:");
            htmlBuilder.append(escapeHtml(selectedEvent.supportContact));
            htmlBuilder.append("'>");
            htmlBuilder.append(escapeHtml(selectedEvent.supportContact));
            htmlBuilder.append("</a></td></tr>");
        }

        if (!selectedEvent.organizer.equals("")) {
            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_organizer));
            htmlBuilder.append("</th><td align='left' valign='top'>");
            htmlBuilder.append(escapeHtml(selectedEvent.organizer));
            htmlBuilder.append("</td></tr>");
        }

        if (!selectedEvent.googleMaps.equals("")) {
            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_address));
            // The address is percent-encoded for the query and then escaped for the attribute; "1
            // Main St" becomes q=1%20Main%20St, while the link text keeps the spaces.
            htmlBuilder.append("</th><td align='left' valign='top'><a href='http://maps.google.com/?q=");
            htmlBuilder.append(escapeHtml(Uri.encode(selectedEvent.googleMaps)));
            htmlBuilder.append("'>");
            htmlBuilder.append(escapeHtml(selectedEvent.googleMaps));
            htmlBuilder.append("</a></td></tr>");
        }

        if (!selectedEvent.directions.equals("")) {
            htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
            htmlBuilder.append(getResources().getString(R.string.eventInfo_notes));
            htmlBuilder.append("</th><td align='left' valign='top'>");
            // Escaping runs before the line breaks are added, or the br tags would be encoded too.
            // Only \r\n pairs become breaks, and a lone \n stays as it is.
            htmlBuilder.append(escapeHtml(selectedEvent.directions).replace("\r\n", "<br/>"));
            htmlBuilder.append("</td></tr>");
        }

        if (CheckinManager.getInstance().bookingsEnabled) {
            // Booking events list their slots in a nested table headed by slotOverridePlural. Each
            // booking option gets one heading row, built from its email and, when set, its token,
            // then one row per entry in its items.
            if (selectedEvent.type.equals("bookings") && selectedEvent.bookingOptions.size() > 0) {
                htmlBuilder.append("<tr><th align='left' valign='top' width='30%'>");
                htmlBuilder.append(escapeHtml(selectedEvent.slotOverridePlural));
                htmlBuilder.append("</th><td align='left' valign='top'><table width='100%' border='0' class='booking-slots'>");

                for (UserData bookingSlot : selectedEvent.bookingOptions) {
                    htmlBuilder.append("<tr><td colspan='2' align='left'><b>");
                    htmlBuilder.append(escapeHtml(bookingSlot.email));
                    htmlBuilder.append(!bookingSlot.token.equals("") ? " " + escapeHtml(bookingSlot.token) : "");
                    htmlBuilder.append("</b></td></tr>");

                    if (bookingSlot.items.size() > 0) {
                        // Options with no items show only their heading row.
                        for (ServerConfig slot : bookingSlot.items) {
                            String bookingId = bookingSlot.title;
                            int noCheckedIn = 0;
                            int noSlotTickets = 0;

                            // A ticket belongs to the slot when its bookingDate equals the slot's
                            // interval and its bookingId equals the option's title; four such
                            // tickets with one checked in show as 1 / 4.
                            for (Ticket ticket : selectedEvent.tickets) {
                                if (ticket.bookingDate.equals(slot.interval) && ticket.bookingId.equals(bookingId)) {
                                    ++noSlotTickets;
                                    if (ticket.status.equals(getResources().getString(R.string.ticket_checkedIn))) {
                                        ++noCheckedIn;
                                    }
                                }
                            }

                            // Each slot row shows its url field on the left and checked-in over
                            // total on the right.
                            htmlBuilder.append("<tr><td align='left'>");
                            htmlBuilder.append(escapeHtml(slot.url));
                            htmlBuilder.append("</td><td align='right'> <small>");
                            htmlBuilder.append(noCheckedIn);
                            htmlBuilder.append(" / ");
                            htmlBuilder.append(noSlotTickets);
                            htmlBuilder.append("</small></td></tr>");
                        }
                    }
                }

                htmlBuilder.append("</table></td></tr>");
            }
        }

        // Closes the info table opened before the date rows; the booking slots sit in a table
        // nested inside one of its cells.
        htmlBuilder.append("</table>");

        htmlBuilder.append(CheckinManager.getInstance().getPageFooter("event"));

        // The asset base URL lets relative references in the header and footer load from the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlBuilder.toString(), "text/html", "UTF-8", null);

        return view;
    }

    /**
     * String.valueOf lets numbers and null through, with null becoming the text null; htmlEncode
     * then replaces <, >, &, and single and double quotes with entities.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private static class EventInfoWebViewClient extends WebViewClient {
        /**
         * Context of the hosting activity, used for resources and to start link intents.
         */
        private Context context;

        EventInfoWebViewClient(Context context) {
            this.context = context;
        }

        // Tints links with the app colour and switches the page to night mode when the system uses it
        @Override
        public void onPageFinished(WebView view, String url) {
            // Dropping the alpha byte leaves six hex digits for CSS, so 0xFF333333 becomes
            // "#333333".
            int intColor = context.getResources().getColor(R.color.mainText) & 0x00ffffff;
            String hexColor = String.format("#%06X", intColor);

            // A set appColor goes into the CSS exactly as stored.
            String colorTag = CheckinManager.getInstance().appColor.equals("") ? hexColor :  CheckinManager.getInstance().appColor;

            String javascriptRef = "const style = document.createElement('style');" +
                    "style.textContent = 'a{color:" + colorTag + ";}';" +
                    "document.head.append(style);";

            boolean nightModeOn = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            if (nightModeOn) {
                javascriptRef += "setNightMode(true);";
            }

            // After the script has run, the WebView fades to full opacity over 300 ms.
            view.evaluateJavascript(javascriptRef, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    view.animate().alpha(1).setDuration(300);
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles an email or phone link: nothing opens.
            }

            return true;
        }
    }
}
