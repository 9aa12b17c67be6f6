/*
 * Robolectric tests that drive the tickets screen against a running check-in test server, reached
 * through `server`. Each test calls open(), which signs in, taps the event on the events list and
 * waits until CheckinManager's current event holds the expected number of tickets. The tests then
 * act through the real widgets: spinners, the search view, swipe menus, the select and bulk
 * buttons and the pull-to-refresh listener. They read the result back three ways: the adapter's
 * visible items through rows(), the singleton's full ticket list through status(), and the
 * server's own copy through serverStatus(). A test that needs background updates must set
 * updateFrequency before calling open().
 */
package com.lanvator.EventCheckins;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.swipemenulistview.SwipeItemLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TicketsListTest extends AppTestBase
{
    /**
     * Status texts as they appear both in Ticket.status and in the server's
     * WooCommerceEventsStatus field, so one constant compares both sides.
     */
    static final String CHECKED = "Checked In", NOT_CHECKED = "Not Checked In", CANCELED = "Canceled";

    /** Seconds between background updates, set as the settings would before the list opens. */
    int updateFrequency = 0;

    /** Signs in, taps the event's row on the events list and waits for its tickets to load. */
    Activity_TicketsList open(String eventId, int tickets)
    {
        Activity_EventsList events = signIn();
        // Copied into the singleton before the event row is tapped, so the value is already in
        // place when the tickets screen starts.
        CheckinManager.getInstance().updateFrequency = updateFrequency;
        ListView list = events.findViewById(R.id.eventListView);
        waitFor("event rows", () -> list.getChildCount() > 0);
        // If several rows carry the id, the last one wins; position stays -1 only when no row
        // matches.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Event) list.getAdapter().getItem(i)).productId.equals(eventId))
                position = i;
        // Scrolling first makes sure the row is laid out. The child index is then relative to the
        // first visible row, e.g. position 12 with first visible 9 gives child 3.
        list.setSelection(position);
        idle(500);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Activity_TicketsList activity = next(events, Activity_TicketsList.class);
        // Both conditions must hold, so a test starts only after the loaded count matches and the
        // refresh indicator has stopped.
        waitFor("tickets of " + eventId, () -> CheckinManager.getInstance().currentEvent.tickets.size() == tickets
                && !((SwipeRefreshLayout) activity.findViewById(R.id.tl_refresh_layout)).isRefreshing());
        // Gives the rows' fade-in and other queued work time to finish before assertions read
        // views.
        idle(1500);
        return activity;
    }

    static TicketListAdapter adapter(Activity_TicketsList activity)
    {
        return Activity_TicketsList.getTicketAdapter(activity);
    }

    /** The list's rows: ticket ids, "#slot" for booking headers, the text of other rows. */
    static List<String> rows(Activity_TicketsList activity)
    {
        List<String> out = new ArrayList<>();
        // UserData items become "#" plus their title, e.g. "#s1", so tests can assert where
        // booking slot headers sit between ticket ids.
        for (Object item : adapter(activity).items)
            out.add(item instanceof Ticket ? ((Ticket) item).ticketId : item instanceof UserData ? "#" + ((UserData) item).title : item.toString());
        return out;
    }

    /** The ticket's status as the app holds it, null while it is not loaded. */
    static String status(String id)
    {
        // Reads the singleton's full ticket list rather than the adapter, so a ticket hidden by
        // the current filter or search still reports its status.
        for (Object t : CheckinManager.getInstance().currentEvent.tickets)
            if (((Ticket) t).ticketId.equals(id))
                return ((Ticket) t).status;
        return null;
    }

    /** The status text the adapter binds for the ticket's row. */
    static String rowStatus(Activity_TicketsList activity, String id)
    {
        int position = rows(activity).indexOf(id);
        // A fresh view is bound with no recycled view, so the text is what the adapter produces
        // now, whatever the on-screen row shows.
        View row = adapter(activity).getView(position, null, (ViewGroup) activity.findViewById(R.id.tl_ticket_list));
        return ((TextView) row.findViewById(R.id.text_status)).getText().toString();
    }

    /** The "(n)" of each status filter row, as the filter spinner shows them. */
    static List<String> filterCounts(Activity_TicketsList activity)
    {
        Spinner spinner = activity.findViewById(R.id.tl_filter_spinner);
        List<String> out = new ArrayList<>();
        // One view per filter entry, in spinner order; the tests read index 0 as All, then Checked
        // In, Not Checked In, Canceled and Unpaid.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            out.add(((TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(R.id.txtCount)).getText().toString());
        return out;
    }

    /** The text of the spinner's chosen label, as it stands on the screen. */
    static String chosenLabel(Activity_TicketsList activity, int spinnerId, int textId)
    {
        // getSelectedView is the spinner's closed view, i.e. the label actually on screen rather
        // than a dropdown entry.
        return ((TextView) ((Spinner) activity.findViewById(spinnerId)).getSelectedView().findViewById(textId)).getText().toString();
    }

    static void select(Activity_TicketsList activity, int spinnerId, int position)
    {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Lets the selection listener apply the new filter or sort before callers read rows.
        idle(500);
    }

    String serverStatus(String id)
    {
        try
        {
            // Reads the server's copy directly, so tests can tell a change that reached the server
            // from one held only in the app.
            return server.getTicket("/site1", id).getString("WooCommerceEventsStatus");
        }
        catch (org.json.JSONException e)
        {
            // The checked exception is wrapped so these helpers can be called inside waitFor
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    /** A status change made on the server by someone else. */
    void changeElsewhere(String id, String status)
    {
        try
        {
            // Goes straight to the server, bypassing the app, which learns of the change only
            // through a refresh or a background update.
            server.answer("/site1", "update_ticket_status", USER, PASS, id, status);
        }
        catch (org.json.JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Drags the ticket's row left to right with MotionEvents, then taps the menu button at index. */
    static void swipeAndTap(Activity_TicketsList activity, String id, int index)
    {
        SwipeMenuListView list = activity.findViewById(R.id.tl_ticket_list);
        int position = rows(activity).indexOf(id);
        list.setSelection(position);
        idle(300);
        SwipeItemLayout row = (SwipeItemLayout) list.getChildAt(position - list.getFirstVisiblePosition());
        // Vertical middle of the row, in the list's coordinates, since events are dispatched to
        // the list and not to the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down at x=5, then moves every 20 px with event times x ms after the down. For a 480 px
        // list the moves run 25, 45, …, 465, and up comes at 475, 400 ms after down.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int x = 25; x <= list.getWidth() - 5; x += 20)
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        idle(400);
        // The menu must be open before the tap. In these tests button 0 cancels, 1 checks in and 2
        // sets Not Checked In.
        assertTrue("menu open", row.isOpen());
        row.getMenuView().getChildAt(index).performClick();
        idle(400);
        // The menu is expected to close itself after a button tap.
        assertFalse("menu closed", row.isOpen());
    }

    /**
     * The pull gesture's own spinner animation never ends under Robolectric, so the listener the
     * screen registered is called as the gesture's end would.
     */
    static SwipeRefreshLayout pullToRefresh(Activity_TicketsList activity) throws Exception
    {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.tl_refresh_layout);
        // Depends on the private field name mListener inside SwipeRefreshLayout; if it is absent,
        // getDeclaredField throws NoSuchFieldException. onRefresh runs on the test thread.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    @Test
    public void aFailedLoadShowsItsErrorAndStopsDimmingTheList() throws Exception
    {
        Activity_TicketsList activity = open("101", 7);
        // With the server stopped, the refresh load fails; the generic error alert and the list's
        // alpha back at 1.0 show that the failure path ended the dimming.
        server.stop();
        SwipeRefreshLayout refresh = pullToRefresh(activity);
        assertEquals(context().getString(R.string.error_tickets_list_message_generic), alertText(latestAlert()));
        waitFor("spinner stops", () -> !refresh.isRefreshing());
        idle(1000);
        assertEquals(1.0f, activity.findViewById(R.id.tl_ticket_list).getAlpha(), 0.01f);
    }

    @Test
    public void loadsSwipesAndErrorsLeaveNoThreadsRunning() throws Exception
    {
        // Snapshot taken first, so only scheduler threads started during this test count against
        // it.
        Set<Thread> before = schedulerThreads();
        // Opening resumes the list, loads it and fades its rows in; then a swipe menu tap, a
        // refresh, and a failed refresh.
        Activity_TicketsList activity = open("101", 7);
        swipeAndTap(activity, "1002", 0);
        // Button 0 cancels, so 1002 turning Canceled shows the swipe request completed.
        waitFor("canceled", () -> CANCELED.equals(status("1002")));
        SwipeRefreshLayout refresh = pullToRefresh(activity);
        waitFor("spinner stops", () -> !refresh.isRefreshing());
        server.stop();
        pullToRefresh(activity);
        // The error alert is fetched before the thread check, so the check runs after the failed
        // load has shown its error.
        latestAlert();
        assertNoSchedulerThreadsLeft(before);
    }

    @Test
    public void loadsEveryPageAndPullToRefreshBringsInChanges() throws Exception
    {
        Activity_TicketsList activity = open("101", 7);
        assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007"), rows(activity));
        assertEquals("Spring Concert", text(activity, R.id.tl_event_name));

        // Changed only on the server. The pull-to-refresh must fetch it, raising the Checked In
        // count from (1) at open to (2) while the row count stays 7.
        changeElsewhere("1003", CHECKED);
        SwipeRefreshLayout refresh = pullToRefresh(activity);
        waitFor("refreshed 1003", () -> CHECKED.equals(status("1003")));
        waitFor("spinner stops", () -> !refresh.isRefreshing());
        assertEquals(7, adapter(activity).getCount());
        assertEquals("(2)", filterCounts(activity).get(1));
    }

    @Test
    public void searchMatchesEveryTermInNamesOrNumbers()
    {
        Activity_TicketsList activity = open("101", 7);
        SearchView search = activity.findViewById(R.id.tl_search_view);
        // Search ignores case and extra spaces, and every term must match a name or number. "ben
        // SCHM" narrows the three Schmidt rows to one, "101-1005" matches a number, and an empty
        // query brings back all 7.
        search.setQuery("schmidt", false);
        assertEquals(List.of("1001", "1002", "1003"), rows(activity));
        search.setQuery("  ben   SCHM ", false);
        assertEquals(List.of("1002"), rows(activity));
        search.setQuery("101-1005", false);
        assertEquals(List.of("1005"), rows(activity));
        search.setQuery("", false);
        assertEquals(7, rows(activity).size());
    }

    @Test
    public void statusFilterShowsOneStatusAndCountsEach()
    {
        Activity_TicketsList activity = open("101", 7);
        // All, Checked In, Not Checked In, Canceled, Unpaid
        assertEquals(List.of("(7)", "(1)", "(4)", "(1)", "(1)"), filterCounts(activity));
        select(activity, R.id.tl_filter_spinner, 2);
        // The four rows match the (4) shown for Not Checked In.
        assertEquals(List.of("1002", "1003", "1006", "1007"), rows(activity));
        select(activity, R.id.tl_filter_spinner, 3);
        assertEquals(List.of("1004"), rows(activity));
    }

    @Test
    public void sortOrdersByTheChosenKey()
    {
        Activity_TicketsList activity = open("101", 7);
        select(activity, R.id.tl_sort_spinner, 1); // first name, reversed
        assertEquals(List.of("1007", "1006", "1005", "1004", "1003", "1002", "1001"), rows(activity));
        select(activity, R.id.tl_sort_spinner, 2); // last name
        assertEquals(List.of("1006", "1007", "1005", "1004"), rows(activity).subList(0, 4));
        select(activity, R.id.tl_sort_spinner, 4);
        // Index 4 is checked by its label ending rather than its full text, and puts the highest
        // order number first.
        assertTrue(chosenLabel(activity, R.id.tl_sort_spinner, R.id.txtTitle).endsWith("(newest first)"));
        assertEquals("1007", rows(activity).get(0)); // order 5005, the highest
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenFilterAndSortLabelsKeepTheirWordsWhole()
    {
        Activity_TicketsList activity = open("101", 7);
        for (int[] spinnerAndText : new int[][] {{R.id.tl_filter_spinner, R.id.txtStatus}, {R.id.tl_sort_spinner, R.id.txtTitle}})
        {
            Spinner spinner = activity.findViewById(spinnerAndText[0]);
            for (int i = 0; i < spinner.getCount(); i++)
            {
                select(activity, spinnerAndText[0], i);
                TextView label = spinner.getSelectedView().findViewById(spinnerAndText[1]);
                // Every line but the last must end in a space: getLineEnd(line) - 1 is that line's
                // last character, so a break inside a word fails.
                for (int line = 0; line < label.getLineCount() - 1; line++)
                    assertEquals(label.getText() + " breaks mid-word", ' ', label.getText().charAt(label.getLayout().getLineEnd(line) - 1));
            }
        }
        select(activity, R.id.tl_filter_spinner, 0);
        // The All entry must fit on one line.
        assertEquals(1, ((TextView) ((Spinner) activity.findViewById(R.id.tl_filter_spinner)).getSelectedView().findViewById(R.id.txtStatus)).getLineCount());
    }

    @Test
    public void dayChoiceShowsAndCountsThatDaysStatus()
    {
        Activity_TicketsList activity = open("102", 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tl_day_label).getVisibility());
        // All days: 2002 is only partially checked in, under no status.
        assertEquals(List.of("(2)", "(1)", "(1)", "(0)", "(0)"), filterCounts(activity));
        assertEquals("Status: ", rowStatus(activity, "2002"));
        select(activity, R.id.tl_day_spinner, 1);
        assertEquals("Conference day: 1", text(activity, R.id.tl_day_label));
        // Choosing day 1 counts each ticket by that day's status, so All grows from (2) to (3) and
        // 2002 now shows Checked In.
        assertEquals(List.of("(3)", "(2)", "(1)", "(0)", "(0)"), filterCounts(activity));
        assertEquals("Status: " + context().getString(R.string.navdrawer_status_checked_in), rowStatus(activity, "2002"));
        select(activity, R.id.tl_filter_spinner, 2);
        assertEquals(List.of("2003"), rows(activity));
        // The Not Checked In filter stays chosen across the day change, so day 2 lists 2002 and
        // 2003 under it.
        select(activity, R.id.tl_day_spinner, 2);
        assertEquals(List.of("2002", "2003"), rows(activity));
    }

    /** Taps the calendar cell of today, which the sample site marks with both slots. */
    static void pickToday(Activity_TicketsList activity)
    {
        View calendar = activity.findViewById(R.id.tl_calendar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tl_calendar_container).getVisibility());
        List<View> cells = new ArrayList<>();
        collect(calendar, cells);
        View today = null;
        // Requires both today's day-of-month text and a visible dot, so a cell with the same
        // number but no dot is passed over. The last match wins.
        for (View cell : cells)
            if (((TextView) cell.findViewById(R.id.tl_day_text)).getText().toString().equals("" + LocalDate.now().getDayOfMonth())
                    && cell.findViewById(R.id.tl_day_dot).getVisibility() == View.VISIBLE)
                today = cell;
        assertNotNull("today's cell is marked", today);
        today.performClick();
        idle(1000);
    }

    static void collect(View view, List<View> cells)
    {
        // Does not descend into a day layout once it is found; other view groups are searched
        // depth-first in child order.
        if (view.getId() == R.id.tl_day_layout)
            cells.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), cells);
    }

    @Test
    public void bookingsCalendarDayListsItsSlotsWithTicketsAndSummary()
    {
        Activity_TicketsList activity = open("104", 4);
        pickToday(activity);
        // Picking a day hides the calendar and groups that day's tickets under their slot headers,
        // with the booking summary shown.
        assertEquals(View.GONE, activity.findViewById(R.id.tl_calendar_container).getVisibility());
        assertEquals(List.of("#s1", "4001", "#s2", "4003"), rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tl_booking_summary).getVisibility());
        assertEquals("09:00 - 11:00 Morning tour", text(activity, R.id.tl_booking_slot_text));
        assertEquals("1 / 1", text(activity, R.id.tl_booking_count));
    }

    @Test
    public void tappingATicketOpensItsScreen()
    {
        Activity_TicketsList activity = open("101", 7);
        ListView list = activity.findViewById(R.id.tl_ticket_list);
        // Child 1 is the second row, 1002, because open() leaves the list at its top.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity_Ticket ticket = next(activity, Activity_Ticket.class);
        assertEquals("1002", ticket.getIntent().getStringExtra("LanvaTorTicketID"));
        assertEquals("101", ticket.getIntent().getStringExtra("LanvaTorProductID"));
    }

    @Test
    public void swipeMenuButtonsChangeTheStatusOnTheServer()
    {
        Activity_TicketsList activity = open("101", 7);
        String[] expected = {CANCELED, CHECKED, NOT_CHECKED};
        // Button order 1, 0, 2 checks in, cancels, then resets 1002 to Not Checked In, so the
        // final counts equal those at open. expected is indexed by button, not by loop step.
        for (int index : new int[] {1, 0, 2})
        {
            swipeAndTap(activity, "1002", index);
            // The server is checked first, then the list, so both the request and the app's own
            // update are confirmed.
            waitFor("server has " + expected[index], () -> expected[index].equals(serverStatus("1002")));
            waitFor("list has " + expected[index], () -> expected[index].equals(status("1002")));
        }
        assertEquals(List.of("(7)", "(1)", "(4)", "(1)", "(1)"), filterCounts(activity));
    }

    /** Select, then tick the rows at the given positions and confirm the bulk button. */
    static String bulk(Activity_TicketsList activity, int button, int... positions)
    {
        ListView list = activity.findViewById(R.id.tl_ticket_list);
        // Select turns on selection mode, after which item clicks tick rows instead of opening
        // them.
        activity.findViewById(R.id.tl_select_button).performClick();
        idle(500);
        for (int position : positions)
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        activity.findViewById(button).performClick();
        AlertDialog dialog = latestAlert();
        String message = alertText(dialog);
        // The confirmation text is read before the positive button is pressed, since pressing it
        // closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void bulkUpdateChangesEveryChosenTicket()
    {
        Activity_TicketsList activity = open("101", 7);
        String message = bulk(activity, R.id.tl_bulk_check_in, 1, 2);
        assertTrue(message, message.contains("3 tickets") && message.contains("'" + context().getString(2131820919) + "'"));
        waitFor("bulk done", () -> CHECKED.equals(status("1003")) && CHECKED.equals(status("1002")));
        assertEquals(CHECKED, serverStatus("1002"));
        assertEquals(CHECKED, serverStatus("1003"));
        // 1006 was not ticked, so it must still be Not Checked In on the server.
        assertEquals(NOT_CHECKED, serverStatus("1006"));
        idle(1000);
        // The Select button showing again means selection mode ended after the bulk update;
        // Checked In goes from (1) to (3).
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tl_select_button).getVisibility());
        assertEquals("(3)", filterCounts(activity).get(1));
    }

    @Test
    public void bulkUpdateInTheBookingsViewChangesEveryChosenTicket()
    {
        Activity_TicketsList activity = open("104", 4);
        pickToday(activity);
        // Position 3 is 4003 (rows #s1, 4001, #s2, 4003). The test expects 4001 to change as well
        // and the slot count to drop to "0 / 1".
        String message = bulk(activity, R.id.tl_bulk_not_checked_in, 3);
        assertTrue(message, message.contains("2 tickets"));
        waitFor("bulk done", () -> NOT_CHECKED.equals(status("4001")));
        assertEquals(NOT_CHECKED, serverStatus("4001"));
        assertEquals(NOT_CHECKED, serverStatus("4003"));
        idle(1000);
        assertEquals("0 / 1", text(activity, R.id.tl_booking_count));
    }

    @Test
    public void backgroundUpdatesBringInChangesMadeElsewhere()
    {
        // Must be set before open(), which copies it into the singleton.
        updateFrequency = 1;
        Activity_TicketsList activity = open("101", 7);
        // Made only on the server, so only a background update can bring it in; Not Checked In
        // then drops from (3) to (4)'s minus one, i.e. 4 to 3, and Canceled rises from 1 to 2.
        changeElsewhere("1006", CANCELED);
        waitFor("update from elsewhere", () -> CANCELED.equals(status("1006")));
        idle(500);
        assertEquals(List.of("(7)", "(1)", "(3)", "(2)", "(1)"), filterCounts(activity));
    }

    @Test
    public void offlineBannerAndGoOnlineLinkSyncChanges()
    {
        Activity_TicketsList activity = open("101", 7);
        View banner = activity.findViewById(R.id.tl_offline_banner);
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        // Offline mode is set on the singleton first, then the local "GoOffline" broadcast lets
        // the screen show its banner.
        CheckinManager.getInstance().enableOfflineMode();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new android.content.Intent("GoOffline"));
        idle(1000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getHeight() > 0);

        // While offline, checking in changes only the app's copy; the server keeps Not Checked In
        // until the sync.
        swipeAndTap(activity, "1002", 1);
        waitFor("offline change", () -> CHECKED.equals(status("1002")));
        assertEquals(NOT_CHECKED, serverStatus("1002"));

        activity.findViewById(R.id.tl_go_online_link).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("synced", () -> CHECKED.equals(serverStatus("1002")));
        // After syncing, offline mode is off and the banner collapses to a height of at most 1 px.
        waitFor("banner collapses", () -> !CheckinManager.getInstance().offlineMode && banner.getHeight() <= 1);
    }
}
