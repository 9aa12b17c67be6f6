/*
 * Drives the events list screen end to end against CheckinServer. Each test signs in through
 * AppTestBase, then works the search box, the filter and sort spinners, pull-to-refresh, the
 * settings sheet, the offline banner or the review prompt, and checks rows by product id. Private
 * parts such as the refresh layout's listener and the activity's eventAdapter are reached by
 * reflection, so the real handlers run without gestures. restartServer rebuilds the server from
 * its bundled sample data with site1's settings or events changed, and it must run before signIn
 * so that the first load sees the new data. Shared preferences are written directly to set the
 * counters the screen reads.
 */
package com.lanvator.EventCheckins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import checkinserver.CheckinServer;

/** The events list against the server stand-in. */
public class EventsListTest extends AppTestBase
{
    // ---- helpers ------------------------------------------------------------------------------

    /** The product ids the list shows, in order. */
    static List<String> shown(ListView list)
    {
        List<String> ids = new ArrayList<>();
        // Reads items through the adapter rather than child views, so rows off screen or never
        // laid out are counted too; every item must be an Event.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Event) list.getAdapter().getItem(i)).productId);
        return ids;
    }

    static ListView list(Activity_EventsList events)
    {
        return events.findViewById(R.id.eventListView);
    }

    /** Pulls to refresh, as the gesture would: through the layout's own listener. */
    static void pullToRefresh(Activity_EventsList events) throws Exception
    {
        // mListener is the private field behind setOnRefreshListener. Calling it skips the gesture
        // but still runs the activity's own refresh handler.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(events.findViewById(R.id.refreshLayout))).onRefresh();
    }

    /** Pulls to refresh and waits until the spinner has stopped again. */
    static void refreshAndWait(Activity_EventsList events) throws Exception
    {
        pullToRefresh(events);
        // A short idle first lets the refresh begin, so the wait below cannot pass on a spinner
        // that has not turned on yet.
        idle(100);
        waitFor("reload", () -> !((SwipeRefreshLayout) events.findViewById(R.id.refreshLayout)).isRefreshing());
    }

    static void choose(Activity_EventsList events, int spinnerId, int position)
    {
        ((Spinner) events.findViewById(spinnerId)).setSelection(position);
        // Idles so the selection listener, and any list update it posts to the looper, run before
        // the caller checks rows.
        idle(500);
    }

    /** Restarts the stand-in with the sample data changed for site1 (settings merged, events replaced when given). */
    void restartServer(JSONObject settings, JSONArray events) throws Exception
    {
        String data;
        // The sample data is read fresh from the server's resource each time, so changes never
        // pile up across restarts.
        try (InputStream in = CheckinServer.class.getResourceAsStream(CheckinServer.SAMPLE_DATA))
        {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject root = new JSONObject(data);
        // site1 is the first entry of sites, the one site() points at.
        JSONObject site1 = root.getJSONArray("sites").getJSONObject(0);
        for (java.util.Iterator<String> it = settings.keys(); it.hasNext(); )
        {
            String key = it.next();
            // Each given key overwrites its entry in settings while other keys keep their sample
            // values; for example, multiday_enabled "No" replaces only that one setting.
            site1.getJSONObject("settings").put(key, settings.get(key));
        }
        // A null array keeps the sample events, while an empty array gives a site with no events.
        if (events != null)
            site1.put("events", events);
        // The old server stops first. The new one gets its own free port, and site() follows it
        // because it reads the replaced server field.
        server.stop();
        server = CheckinServer.start(0, root.toString());
    }

    static SharedPreferences prefs()
    {
        // The same preferences file the app uses, named by its string resource.
        return context().getSharedPreferences(context().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void firstLoadWithOverlayAndPullToRefreshFillTheList() throws Exception
    {
        Activity_EventsList events = signIn();
        ListView list = list(events);

        // The first load put the overlay up; the rows are the site's four events, name A to Z.
        boolean overlay = false;
        Intent intent;
        // signIn's next() drained only the sign-in screen's intents, so the overlay's intent is
        // still queued on the events screen.
        while ((intent = shadowOf(events).getNextStartedActivity()) != null)
            overlay |= intent.getComponent().getClassName().equals(Activity_LoadingOverlay.class.getName());
        assertTrue("first load shows the overlay", overlay);
        assertEquals(Arrays.asList("103", "102", "104", "101"), shown(list));
        assertEquals("Events", text(events, R.id.attendees_plural));
        // Full alpha means no dimming is left over from loading.
        assertEquals(1.0f, list.getAlpha(), 0.01f);

        // Pull-to-refresh loads again without the overlay, and refills a list emptied meanwhile.
        CheckinManager.getInstance().eventsByUrl.get(CheckinManager.getInstance().siteUrl).clear();
        pullToRefresh(events);
        SwipeRefreshLayout refresh = events.findViewById(R.id.refreshLayout);
        idle(100);
        // Right after the pull the spinner is on. The wait below then needs both all four rows
        // back and the spinner off.
        assertTrue(refresh.isRefreshing());
        waitFor("refilled", () -> list.getAdapter().getCount() == 4 && !refresh.isRefreshing());
        // Null means the refresh started no activity at all.
        assertNull("no overlay on pull-to-refresh", shadowOf(events).getNextStartedActivity());
        idle(500);
        assertEquals(1.0f, list.getAlpha(), 0.01f);
    }

    @Test
    public void noEventsShowsItsAlert() throws Exception
    {
        // Settings are unchanged, but the events array is empty.
        restartServer(new JSONObject(), new JSONArray());
        Activity_EventsList events = signIn();

        AlertDialog alert = latestAlert();
        assertEquals(context().getString(R.string.error_no_events_message), alertText(alert));
        assertEquals(0, list(events).getAdapter().getCount());
    }

    @Test
    public void loadErrorShowsItsAlertAndStopsTheSpinner() throws Exception
    {
        Activity_EventsList events = signIn();
        SwipeRefreshLayout refresh = events.findViewById(R.id.refreshLayout);

        // With the server stopped, the refresh cannot connect and takes its error path.
        server.stop();
        pullToRefresh(events);
        AlertDialog alert = latestAlert();
        assertEquals(context().getString(R.string.error_events_list_message_generic), alertText(alert));
        waitFor("spinner stopped", () -> !refresh.isRefreshing());
        idle(500);
        // The old rows stay, and the pull-to-refresh dim is undone.
        assertEquals(4, list(events).getAdapter().getCount());
        assertEquals(1.0f, list(events).getAlpha(), 0.01f);
    }

    @Test
    public void loadsRefreshesAndErrorsLeaveNoThreadsRunning() throws Exception
    {
        // Taken before signing in, so only executors started during this test are counted.
        java.util.Set<Thread> before = schedulerThreads();
        // The first load with its resume tasks and row fade, a refresh, then a failed refresh.
        Activity_EventsList events = signIn();
        refreshAndWait(events);
        server.stop();
        pullToRefresh(events);
        // Waiting for the alert ensures the failed refresh has reached its error path before the
        // thread check.
        latestAlert();
        assertNoSchedulerThreadsLeft(before);
    }

    @Test
    public void searchNarrowsAsOneTypesAndClearingRestores()
    {
        Activity_EventsList events = signIn();
        SearchView search = events.findViewById(R.id.actionbar_item);
        ListView list = list(events);

        // Passing false for submit filters the list on each query change, as while typing.
        search.setQuery("con", false);
        assertEquals(Arrays.asList("102", "101"), shown(list));
        // Every word must occur, in any case; repeated spaces are ignored.
        search.setQuery("SPRING  con", false);
        assertEquals(Arrays.asList("101"), shown(list));
        search.setQuery("", false);
        // An empty query brings back all four events.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void eachFilterChoiceChangesTheList()
    {
        Activity_EventsList events = signIn();
        ListView list = list(events);

        // Each filtered subset keeps the full list's name order; for example, position 2 shows 103
        // before 102, as in the unfiltered list.
        choose(events, R.id.filter_drop_down, 1);
        assertEquals(Arrays.asList("101"), shown(list));
        choose(events, R.id.filter_drop_down, 2);
        assertEquals(Arrays.asList("103", "102"), shown(list));
        choose(events, R.id.filter_drop_down, 3);
        assertEquals(Arrays.asList("104"), shown(list));
        choose(events, R.id.filter_drop_down, 0);
        assertEquals(4, list.getAdapter().getCount());
        // With the features on, no explanation is shown.
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void multiDayOrBookingsOnASiteWithoutThemExplainsWhy() throws Exception
    {
        // Turns both features off and renames events to "Shows". The messages must use that plural
        // override, lower-cased as in "Multi-day shows".
        restartServer(new JSONObject().put("multiday_enabled", "No").put("bookings_enabled", "No")
                .put("event_override_plural", "Shows"), null);
        Activity_EventsList events = signIn();
        ListView list = list(events);

        choose(events, R.id.filter_drop_down, 2);
        AlertDialog alert = latestAlert();
        assertEquals("Multi-day shows are not enabled on this site.", alertText(alert));
        // The list is emptied rather than left showing every event.
        assertEquals(0, list.getAdapter().getCount());
        // Dismissed so that latestAlert below waits for the second alert instead of returning this
        // one.
        alert.dismiss();

        choose(events, R.id.filter_drop_down, 3);
        assertEquals("Bookable shows are not enabled on this site.", alertText(latestAlert()));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void sortOrdersTheList() throws Exception
    {
        Activity_EventsList events = signIn();
        ListView list = list(events);

        choose(events, R.id.sort_drop_down, 1);
        // Position 1 gives 101, 104, 102, 103; positions 2 and 3 are the date orders checked
        // below.
        assertEquals(Arrays.asList("101", "104", "102", "103"), shown(list));
        // Ascending is the oldest date first (yesterday, today 09:00, 10:00, 19:00), Descending the
        // newest first, and their labels say so. The icon-style list, not on screen, agrees.
        Field field = Activity_EventsList.class.getDeclaredField("eventAdapter");
        field.setAccessible(true);
        // A ListView never attached to the screen, used only to read the icon adapter's order.
        ListView icons = new ListView(events);
        icons.setAdapter((AttendeeListAdapter) field.get(events));
        String[] keys = events.getResources().getStringArray(R.array.events_sort_keys);
        String[] labels = events.getResources().getStringArray(R.array.events_sort_labels);
        // 102 is the oldest and 101 the newest, so descending is 101, 103, 104, 102.
        List<String> oldestFirst = Arrays.asList("102", "104", "103", "101");
        for (int position : new int[] {2, 3})
        {
            choose(events, R.id.sort_drop_down, position);
            // Which of positions 2 and 3 is ascending is read from the keys array, so the test
            // holds whichever order the resources list them in.
            boolean ascending = keys[position].equals(events.getString(R.string.sort_order_num_asc));
            List<String> expected = new ArrayList<>(oldestFirst);
            if (!ascending)
                java.util.Collections.reverse(expected);
            assertEquals(expected, shown(list));
            assertEquals(expected, shown(icons));
            assertTrue(labels[position].endsWith(ascending ? "(oldest first)" : "(newest first)"));
        }
    }

    @Test
    public void settingsListStylePicksTheAdapterOnReturn()
    {
        Activity_EventsList events = signIn();
        ListView list = list(events);
        // The default list style uses CheckinListAdapter.
        assertTrue(list.getAdapter() instanceof CheckinListAdapter);

        events.findViewById(R.id.settings_link).performClick();
        idle(500);
        // The settings sheet is the only fragment shown, so it is at index 0.
        Fragment sheet = events.getSupportFragmentManager().getFragments().get(0);
        sheet.requireView().findViewById(R.id.last_used_background).performClick();
        sheet.requireView().findViewById(R.id.close_text_view).performClick();
        idle(500);

        // The same ListView now holds the icon-style adapter and still shows all four events.
        assertTrue(list.getAdapter() instanceof AttendeeListAdapter);
        // A row built through getView contains attendee_title, a view only the icon-style row is
        // expected to have.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull("icon-style row", row.findViewById(R.id.attendee_title));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void tappingAnEventOpensItsTickets()
    {
        Activity_EventsList events = signIn();
        ListView list = list(events);
        while (shadowOf(events).getNextStartedActivity() != null) ;

        // Under a search, the tapped row is the event opened.
        ((SearchView) events.findViewById(R.id.actionbar_item)).setQuery("museum", false);
        // Idles so the search filter applies before the tap; position 0 is then the first match,
        // not the first event overall.
        idle(500);
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent intent = shadowOf(events).getNextStartedActivity();
        assertEquals(Activity_TicketsList.class.getName(), intent.getComponent().getClassName());
        // The tapped event's id travels in the intent extra and is also set as the manager's
        // current event.
        assertEquals("104", intent.getStringExtra("LanvaTorProductID"));
        assertEquals("104", CheckinManager.getInstance().currentEvent.productId);
    }

    @Test
    public void goOfflineShowsTheBannerAndItsLinkGoesOnlineSyncingChanges() throws Exception
    {
        Activity_EventsList events = signIn();
        View banner = events.findViewById(R.id.offlineBanner);
        assertEquals(View.GONE, banner.getVisibility());

        CheckinManager manager = CheckinManager.getInstance();
        // Offline mode is switched on directly; the GoOffline broadcast below is what makes the
        // screen update.
        manager.enableOfflineMode();
        ((HashMap<String, String>) manager.offlineChanges.get(manager.siteUrl)).put("1002", context().getString(R.string.checked_in));
        LocalBroadcastManager.getInstance(events).sendBroadcast(new Intent("GoOffline"));
        idle(500);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // offlineTimestamp is in seconds, so it is multiplied by 1000 to give DateUtils
        // milliseconds.
        String time = android.text.format.DateUtils.formatDateTime(events, manager.offlineTimestamp * 1000, android.text.format.DateUtils.FORMAT_SHOW_TIME);
        assertEquals(context().getString(R.string.offline_since) + " " + time, text(events, R.id.last_synced_text));
        // A height above zero shows the banner was laid out, not just flagged visible.
        assertTrue(banner.getHeight() > 0);

        // While offline, the sign-out link leads to the go-online confirmation.
        events.findViewById(R.id.sign_out_link).performClick();
        AlertDialog confirm = latestAlert();
        assertEquals(context().getString(R.string.go_online_message), alertText(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("banner hidden", () -> banner.getVisibility() == View.GONE);
        assertFalse(manager.offlineMode);
        // The server's ticket now has the status that was queued while offline.
        assertEquals("Checked In", server.getTicket("/site1", "1002").getString("WooCommerceEventsStatus"));
    }

    @Test
    public void reviewIsRequestedOnceAfterTwentyCheckins() throws Exception
    {
        Activity_EventsList events = signIn();
        // 19 is one short of the threshold, so the refresh below must not ask for a review.
        prefs().edit().putInt("LanvaTor_Checkin_Count", 19).commit();
        refreshAndWait(events);
        assertFalse("not yet at 19", prefs().getBoolean("LanvaTor_Requested_Review", false));

        // At 20, the next load requests a review, marks it as requested and removes the counter.
        prefs().edit().putInt("LanvaTor_Checkin_Count", 20).commit();
        pullToRefresh(events);
        waitFor("review requested", () -> prefs().getBoolean("LanvaTor_Requested_Review", false));
        assertFalse(prefs().contains("LanvaTor_Checkin_Count"));
        idle(2000);  // the request fails here (no store) and must not crash

        // Once only: more check-ins never ask again.
        prefs().edit().putInt("LanvaTor_Checkin_Count", 40).commit();
        refreshAndWait(events);
        // The counter stays at 40, which shows the requested flag stopped a second request.
        assertEquals(40, prefs().getInt("LanvaTor_Checkin_Count", 0));
        assertFalse(events.isFinishing());
    }
}
