/*
 * Signs in, opens an event's tickets list, taps a ticket, and checks the ticket screen against
 * both what it shows and what the test server holds afterwards. openEvent and tap make the same
 * list clicks a person would, and each waits for the next screen's data before returning.
 * serverStatus reads a ticket's status straight from the server, so a change made with a button
 * can be confirmed there. setSwitch opens the settings sheet from the action bar to change
 * check-in behaviour before a button is pressed. Server answers arrive asynchronously, so tests
 * wait on a condition with waitFor rather than for a fixed time.
 */
package com.lanvator.EventCheckins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import checkinserver.CheckinServer;

/** The ticket screen and the event info sheet, against the server stand-in. */
public class TicketTest extends AppTestBase
{
    /** Opens an event's tickets list from the events list and waits for its tickets. */
    Activity_TicketsList openEvent(String productId)
    {
        Activity_EventsList events = signIn();
        // The events list's resume task runs 300 ms (real time) after onResume and clears the chosen event.
        settle(500);
        ListView list = events.findViewById(R.id.eventListView);
        // The adapter is filled asynchronously, so the loop below runs only once it has rows.
        waitFor("events", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Each row view is made with getView so that performItemClick receives a real view, as a
        // touch would.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Event) list.getAdapter().getItem(i)).productId.equals(productId))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Activity_TicketsList tickets = next(events, Activity_TicketsList.class);
        ListView rows = tickets.findViewById(R.id.tl_ticket_list);
        waitFor("tickets", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // A further second of looper time lets the list's remaining updates land before callers
        // read it.
        idle(1000);
        return tickets;
    }

    /** Taps a ticket's row in the list, as a person would, and returns the ticket screen. */
    static Activity_Ticket tap(Activity_TicketsList tickets, String ticketId)
    {
        ListView rows = tickets.findViewById(R.id.tl_ticket_list);
        // Only Ticket items are compared; the instanceof check skips rows of any other type in the
        // list.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) instanceof Ticket && ((Ticket) rows.getAdapter().getItem(i)).ticketId.equals(ticketId))
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        Activity_Ticket ticket = next(tickets, Activity_Ticket.class);
        idle(1000);
        return ticket;
    }

    Activity_Ticket open(String productId, String ticketId)
    {
        return tap(openEvent(productId), ticketId);
    }

    String serverStatus(String ticketId)
    {
        try
        {
            // The status comes back spelled as the server stores it, such as "Checked In", not as
            // the screen's label "Checked in".
            return server.getTicket("/site1", ticketId).getString("WooCommerceEventsStatus");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    static void click(Activity_Ticket ticket, int id)
    {
        ticket.findViewById(id).performClick();
        // The short idle runs only the click's immediate UI work; server answers are awaited
        // separately with waitFor.
        idle(100);
    }

    static void press(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        idle(500);
    }

    static int bandColour(Activity_Ticket ticket)
    {
        // The status band's colour is read from its background tint, not from its background
        // drawable.
        return ticket.findViewById(R.id.statusLayout).getBackgroundTintList().getDefaultColor();
    }

    static String html(WebView view)
    {
        // Returns the HTML last loaded with a base URL, which is how the ticket card and the info
        // sheet are shown.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Flips a switch of the settings sheet, opened from the ticket screen's action bar. */
    static SettingsBottomSheet setSwitch(Activity_Ticket ticket, int id, boolean on)
    {
        // The settings button lives in the action bar's custom view, not in the activity's layout.
        ticket.getSupportActionBar().getCustomView().findViewById(R.id.settingsButton).performClick();
        idle(1000);
        // The sheet is found by type among the ticket screen's fragments, after a second of looper
        // time lets it attach.
        SettingsBottomSheet sheet = (SettingsBottomSheet) fragment(ticket, SettingsBottomSheet.class);
        ((CompoundButton) sheet.getDialog().findViewById(id)).setChecked(on);
        idle(500);
        return sheet;
    }

    static Fragment fragment(FragmentActivity activity, Class<?> type)
    {
        // Returns the first attached fragment of the type, or null when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        return null;
    }

    @Test
    public void showsTheTicketAsTheServerSentIt()
    {
        Activity_Ticket ticket = open("101", "1001");
        assertEquals("Anna Schmidt", text(ticket, R.id.nameView));
        assertEquals("Checked in", text(ticket, R.id.statusView));
        assertEquals("Spring Concert", text(ticket, R.id.eventNameView));
        // The code view shows the ticket id twice, on two lines.
        assertEquals("1001\n1001", text(ticket, R.id.codeView));
        assertEquals("General admission", text(ticket, R.id.valueView));
        assertEquals("5001", text(ticket, R.id.seatView));
        assertEquals("25,00 €", text(ticket, R.id.typeView));
        assertEquals("A", text(ticket, R.id.extraValueView));
        assertEquals("1", text(ticket, R.id.extraSubValueView));
        // The time, booking and hidden-info layouts stay gone for a ticket without those details.
        assertEquals(View.GONE, ticket.findViewById(R.id.timeLayout).getVisibility());
        assertEquals(View.GONE, ticket.findViewById(R.id.bookingLayout).getVisibility());
        assertEquals(View.GONE, ticket.findViewById(R.id.infoLayout).getVisibility());
        String card = html(ticket.findViewById(R.id.webView));
        for (String s : new String[] {"mailto:anna@example.org", "tel:+49 151 0001001", "Acme GmbH", "Engineer", "Purchaser"})
            assertTrue(s, card.contains(s));
        // The mail link is handled by the page's client even though no app can open it.
        tapLinkNoAppOpens(ticket.findViewById(R.id.webView), "mailto:anna@example.org");

        // Opened again with no event chosen, the screen finds the event and ticket by their ids.
        CheckinManager.getInstance().currentEvent = null;
        CheckinManager.getInstance().singleTicket = null;
        // Rebuilt from the first screen's intent, whose extras carry the product and ticket ids.
        Activity_Ticket again = Robolectric.buildActivity(Activity_Ticket.class, ticket.getIntent()).setup().get();
        assertEquals("Anna Schmidt", text(again, R.id.nameView));
    }

    /** A link that no app on the device opens, such as mail on a device without a mail app, leaves the page as it is. */
    static void tapLinkNoAppOpens(WebView view, String url)
    {
        // With activity checking on, starting an intent that no activity resolves fails as it
        // would on a device; shouldOverrideUrlLoading must still return true. Checking is turned
        // off again so later starts in the same test are not affected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    @Test
    public void hidesPersonalDetailsWhenTheSiteSaysSo() throws Exception
    {
        // The running server is replaced, before any sign-in, by one whose data has
        // hide_personal_info set to yes, so the site's setting is read from the new data.
        server.stop();
        try (InputStream in = CheckinServer.class.getResourceAsStream(CheckinServer.SAMPLE_DATA))
        {
            String data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            server = CheckinServer.start(0, data.replace("\"hide_personal_info\": \"no\"", "\"hide_personal_info\": \"yes\""));
        }
        Activity_Ticket ticket = open("101", "1007");
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.infoLayout).getVisibility());
        // INVISIBLE, unlike GONE, keeps the hidden card's space in the layout.
        assertEquals(View.INVISIBLE, ticket.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void buttonsChangeTheStatusOnTheServerAndRedrawTheBand()
    {
        Activity_Ticket ticket = open("101", "1002");
        assertEquals("Not checked in", text(ticket, R.id.statusView));
        // Each row holds a button, the status the server should then hold, the label the screen
        // should show and the band colour. The three steps go to checked in, then cancelled, then
        // back to not checked in through the reprint button.
        int[][] steps = {{R.id.validButton, R.string.checked_in, R.string.navdrawer_status_checked_in, R.color.checked_in_color},
                {R.id.invalidButton, R.string.canceled, R.string.navdrawer_status_cancelled, R.color.canceled_color},
                {R.id.reprintButton, R.string.not_checked_in, R.string.navdrawer_status_awaiting_checkin, R.color.not_checked_in_background_color}};
        for (int[] step : steps)
        {
            String status = ticket.getString(step[1]);
            click(ticket, step[0]);
            // Both the server's value and the screen's label must match before the band colour is
            // read.
            waitFor(status, () -> status.equals(serverStatus("1002")) && text(ticket, R.id.statusView).equals(ticket.getString(step[2])));
            assertEquals(ContextCompat.getColor(ticket, step[3]), bandColour(ticket));
        }
    }

    @Test
    public void anUnchangedStatusShowsTheServersAlert()
    {
        Activity_Ticket ticket = open("101", "1001");
        click(ticket, R.id.validButton);
        AlertDialog alert = latestAlert();
        // The alert shows the server's own message, and the ticket's status on the server is left
        // as it was.
        assertEquals("The ticket is already 'checked in'", alertText(alert));
        assertEquals("Checked In", serverStatus("1001"));
    }

    @Test
    public void anExpiredTicketAsksBeforeCheckingIn()
    {
        Activity_Ticket ticket = open("101", "1006");
        // The time layout shows for this ticket, and its text holds the expiry that triggers the
        // question.
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.timeLayout).getVisibility());
        assertTrue(text(ticket, R.id.timeView).contains("2020"));
        click(ticket, R.id.validButton);
        AlertDialog alert = latestAlert();
        assertTrue(alertText(alert).startsWith(ticket.getString(R.string.error_ticket_expired_message)));
        // Declining leaves the ticket as it was; settle gives any request a second to reach the
        // server before the status is checked.
        press(alert, AlertDialog.BUTTON_NEGATIVE);
        settle(1000);
        assertEquals("Not Checked In", serverStatus("1006"));
        click(ticket, R.id.validButton);
        // Confirming on the second attempt sends the check-in.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor("check-in", () -> "Checked In".equals(serverStatus("1006")));
    }

    @Test
    public void aTicketNotValidTodayAsksWhenCheckInsAreRestricted()
    {
        // Ticket 4004 is booked for the day after tomorrow.
        openEvent("104");
        // After openEvent has chosen event 104, the ticket screen is built straight from the
        // extras instead of by tapping a row.
        Intent intent = new Intent(context(), Activity_Ticket.class).putExtra("LanvaTorProductID", "104").putExtra("LanvaTorTicketID", "4004");
        Activity_Ticket ticket = Robolectric.buildActivity(Activity_Ticket.class, intent).setup().get();
        idle(1000);
        // The sheet is dismissed after the switch is set, so the alert read next belongs to the
        // check-in.
        setSwitch(ticket, R.id.restrict_checkins_switch, true).dismiss();
        idle(500);
        click(ticket, R.id.validButton);
        AlertDialog alert = latestAlert();
        assertEquals(ticket.getString(R.string.restricted_checkins_message), alertText(alert));
        // Until the alert is answered, the ticket stays Unpaid on the server.
        settle(1000);
        assertEquals("Unpaid", serverStatus("4004"));
        press(alert, AlertDialog.BUTTON_POSITIVE);
        waitFor("check-in", () -> "Checked In".equals(serverStatus("4004")));
    }

    @Test
    public void checkingInOneTicketChecksInItsWholeOrder()
    {
        Activity_Ticket ticket = open("101", "1002");
        // With whole-order check-in on, one press checks in 1002 and 1003 together, while 1004
        // keeps its Canceled status.
        setSwitch(ticket, R.id.checkin_all_order_tickets_switch, true).dismiss();
        idle(500);
        click(ticket, R.id.validButton);
        waitFor("order check-in", () -> "Checked In".equals(serverStatus("1002")) && "Checked In".equals(serverStatus("1003"))
                && text(ticket, R.id.statusView).equals("Checked in"));
        assertEquals("Canceled", serverStatus("1004"));
    }

    @Test
    public void theDayPickerSendsAndShowsTheChosenDaysStatus() throws Exception
    {
        Activity_Ticket ticket = open("102", "2003");
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.filterLayout).getVisibility());
        Spinner days = ticket.findViewById(R.id.spinner);
        // Selecting index 2 shows day 2 in the selection view, and the check-in then applies to
        // that day.
        days.setSelection(2);
        idle(500);
        assertEquals("Conference day: 2", text(ticket, R.id.selectionView));
        click(ticket, R.id.validButton);
        waitFor("day 2", () -> text(ticket, R.id.statusView).equals("Checked in"));
        // Day statuses are kept per day number in WooCommerceEventsMultidayStatus, while the
        // overall status becomes Partially Checked In with day 2 in and day 1 not.
        assertEquals("Checked In", server.getTicket("/site1", "2003").getJSONObject("WooCommerceEventsMultidayStatus").getString("2"));
        assertEquals("Not Checked In", server.getTicket("/site1", "2003").getJSONObject("WooCommerceEventsMultidayStatus").getString("1"));
        assertEquals("Partially Checked In", serverStatus("2003"));
        days.setSelection(1);
        idle(500);
        // Switching back to day 1 shows that day's own status, not the one just set for day 2.
        assertEquals("Not checked in", text(ticket, R.id.statusView));
    }

    @Test
    public void offlineAChangeWaitsForTheSyncAndTheBannerLinkGoesOnline()
    {
        Activity_Ticket ticket = open("101", "1002");
        setSwitch(ticket, R.id.offline_mode_switch, true);
        // The alert raised on going offline is answered with its negative button, after which the
        // banner shows.
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        View banner = ticket.findViewById(R.id.bannerLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(text(ticket, R.id.bannerTextView).startsWith("Offline since "));
        click(ticket, R.id.validButton);
        waitFor("offline change", () -> text(ticket, R.id.statusView).equals("Checked in"));
        settle(1000);
        // While offline, the change shows on screen but does not reach the server.
        assertEquals("Not Checked In", serverStatus("1002"));
        // The banner's button, once confirmed, sends the held change and leaves offline mode.
        click(ticket, R.id.signOutButton);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor("sync", () -> "Checked In".equals(serverStatus("1002")));
        waitFor("banner hidden", () -> banner.getVisibility() == View.GONE);
        assertFalse(CheckinManager.getInstance().offlineMode);
    }

    @Test
    public void theInfoButtonOpensTheEventSheetWithCounts()
    {
        Activity_Ticket ticket = open("101", "1002");
        click(ticket, R.id.infoButton);
        idle(1000);
        EventInfoFragment sheet = (EventInfoFragment) fragment(ticket, EventInfoFragment.class);
        assertNotNull(sheet);
        // design_bottom_sheet is the Material library's id for the sheet's container, used to read
        // its expanded state.
        View bottom = sheet.getDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(bottom).getState());
        String info = html(sheet.getView().findViewById(R.id.eventInfoWebView));
        Event event = CheckinManager.getInstance().currentEvent;
        // The expected date is built from the current event's own month, day and year, so the
        // check holds whatever date the data gives; the status counts cover every ticket of the
        // event.
        for (String s : new String[] {event.month + " " + event.day + ", " + event.year, "07:00 pm – 10:00 pm", "City Hall, Main Street",
                "mailto:info@example.org", "tel:+49 30 1234567", "<b>1</b> Checked in", "<b>4</b> Not checked in", "<b>1</b> Canceled", "<b>1</b> Unpaid"})
            assertTrue(s, info.contains(s));
        tapLinkNoAppOpens(sheet.getView().findViewById(R.id.eventInfoWebView), "tel:+49 30 1234567");
        // Closing removes the fragment after a second of looper time.
        sheet.getView().findViewById(R.id.eventInfoCloseButton).performClick();
        idle(1000);
        assertNull(fragment(ticket, EventInfoFragment.class));
    }

    @Test
    public void aBookingShowsItsSlotAndTheSheetCountsEachSlot()
    {
        Activity_Ticket ticket = open("104", "4001");
        assertEquals("Tour", text(ticket, R.id.bookingFirstView));
        assertEquals("Morning tour", text(ticket, R.id.bookingThirdView));
        click(ticket, R.id.infoButton);
        idle(1000);
        EventInfoFragment sheet = (EventInfoFragment) fragment(ticket, EventInfoFragment.class);
        String info = html(sheet.getView().findViewById(R.id.eventInfoWebView));
        // A booking slot is shown with its name and time range in bold.
        assertTrue(info.contains("<b>Morning tour 09:00 - 11:00</b>"));
        List<String> counts = new ArrayList<>();
        // Each "n / m" count inside small tags is collected in page order; only the first slot has
        // a booking here.
        for (Matcher m = Pattern.compile("<small>(\\d+ / \\d+)</small>").matcher(info); m.find(); )
            counts.add(m.group(1));
        assertEquals(Arrays.asList("1 / 1", "0 / 1", "0 / 1", "0 / 1"), counts);
    }
}
