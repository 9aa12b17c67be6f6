/*
 * Tests the settings sheet against the shared CheckinManager singleton, the app's
 * SharedPreferences and the local test server. The helpers open the sheet by tapping a link and
 * finding the SettingsBottomSheet fragment, and they reset the singleton by reflection. goOffline
 * switches offline mode on and catches the loading overlay through local broadcasts.
 * checkInOffline then records a check-in through the manager while offline. Most tests sign in,
 * change a setting, and then compare the manager's fields, the stored per-site preferences and the
 * server's ticket record. The offline tests need goOffline to finish downloading every event
 * before checkInOffline runs.
 */
package com.lanvator.EventCheckins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import checkinserver.CheckinServer;

/** The settings sheet's per-site switches, update frequency, offline mode and sign-out. */
public class SettingsTest extends AppTestBase
{
    static CheckinManager cm()
    {
        return CheckinManager.getInstance();
    }

    /**
     * The same preferences file that stores the per-site keys, each ending in the site URL.
     */
    static SharedPreferences prefs()
    {
        return context().getSharedPreferences(context().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
    }

    /** A fresh manager, as after the app process restarts. */
    static void freshManager() throws Exception
    {
        // The old instance's timer is cancelled first; dropping the reference alone would not stop
        // it, and it could keep firing updates during the next test steps.
        if (cm().updateTimer != null)
            cm().updateTimer.cancel();
        // Nulling the private static instance field makes the next getInstance() start a new
        // manager; offlineDataSurvivesAReload relies on this when it calls init on it.
        Field instance = CheckinManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the given link and returns the settings sheet it opens. */
    static SettingsBottomSheet openSettings(AppCompatActivity activity, int link)
    {
        // The idle lets the sheet's fragment transaction finish before the fragment list is
        // searched.
        activity.findViewById(link).performClick();
        idle(500);
        // The first SettingsBottomSheet is returned; if there is none, the AssertionError below
        // fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof SettingsBottomSheet)
                return (SettingsBottomSheet) fragment;
        throw new AssertionError("no settings sheet");
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(SettingsBottomSheet sheet, int id)
    {
        // The cast is unchecked, so a wrong type only fails with ClassCastException where the
        // caller assigns the result; requireView throws if the sheet has no view.
        return (T) sheet.requireView().findViewById(id);
    }

    static String string(int id)
    {
        return context().getString(id);
    }

    static void click(AlertDialog dialog, int button)
    {
        // The idle lets the handlers the click posted run before the caller checks anything.
        dialog.getButton(button).performClick();
        idle(400);
    }

    /** Drains the started-activity queue up to an intent for the given class. */
    static Intent startedIntent(Activity from, Class<?> type)
    {
        // Each getNextStartedActivity removes an intent from the queue, so non-matching intents
        // before the match are dropped, and null comes back once the queue is empty.
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        return null;
    }

    static Ticket ticket(String eventId, String ticketId)
    {
        // A linear search of the event's tickets by ticketId, returning null when none matches.
        for (Ticket ticket : (ArrayList<Ticket>) cm().getEventById(eventId).tickets)
            if (ticket.ticketId.equals(ticketId))
                return ticket;
        return null;
    }

    /** Turns offline mode on from the sheet, answers Yes, and waits for every event's tickets. */
    static List<String> goOffline(Activity_EventsList events)
    {
        SettingsBottomSheet sheet = openSettings(events, R.id.settings_link);
        SwitchCompat offline = view(sheet, R.id.offline_mode_switch);
        offline.performClick();
        AlertDialog ask = latestAlert();
        assertEquals(string(R.string.offline_mode_download_message), alertText(ask));
        // Clearing earlier dialogs and started activities means later lookups see only what the
        // download produces.
        ShadowDialog.reset();
        shadowOf(events).clearNextStartedActivities();

        // The download starts the loading overlay. It is created as soon as the events list has
        // handled DownloadAllData, before any answer can arrive, and its text read at each step.
        final List<String> overlayTexts = new ArrayList<>();
        // A list serves as a mutable holder because the anonymous receivers can only capture
        // effectively final locals.
        final List<ActivityController<Activity_LoadingOverlay>> overlay = new ArrayList<>();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver()
        {
            @Override public void onReceive(Context c, Intent intent)
            {
                // The overlay is only created here; the test starts and resumes it after the
                // click, once the download has begun.
                overlay.add(Robolectric.buildActivity(Activity_LoadingOverlay.class, startedIntent(events, Activity_LoadingOverlay.class)).create());
            }
        }, new IntentFilter("DownloadAllData"));
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver()
        {
            @Override public void onReceive(Context c, Intent intent)
            {
                // This receiver was registered before the overlay's own receiver, so it runs
                // first; posting to the main looper delays the read until the overlay has applied
                // the same update.
                new Handler(Looper.getMainLooper()).post(() -> overlayTexts.add(((TextView) overlay.get(0).get().findViewById(R.id.txtOverlay)).getText().toString()));
            }
        }, new IntentFilter("UpdateLoadingText"));
        // Answering Yes must send DownloadAllData right away, so exactly one overlay exists when
        // the click returns.
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, overlay.size());
        // The overlay is brought to resumed and visible so it handles the loading updates like a
        // shown screen.
        overlay.get(0).start().postCreate(null).resume().visible();
        waitFor("all offline data", () -> cm().allOfflineDataLoaded);
        idle(1000);
        return overlayTexts;
    }

    /** Taps the first event's row and returns its loaded tickets list. */
    static Activity_TicketsList openFirstEvent(Activity_EventsList events)
    {
        // The events list's resume task clears the chosen event 300 ms (real time) after onResume.
        settle(500);
        // A fresh row view from the adapter stands in for a laid-out row in the click.
        ListView list = events.findViewById(R.id.eventListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity_TicketsList tickets = next(events, Activity_TicketsList.class);
        // updatedSince only becomes positive once a ticket fetch for the chosen event has
        // completed.
        waitFor("tickets", () -> cm().updatedSince > 0);
        idle(1000);
        return tickets;
    }

    /** Makes a check-in of ticket 1002 while offline, as the ticket screen does. */
    static void checkInOffline()
    {
        // The current event is set first because updateTicketStatus works on it, the same way the
        // ticket screen's event is already chosen.
        cm().currentEvent = cm().getEventById("101");
        // The last two arguments name the success and error broadcasts that the manager sends.
        cm().updateTicketStatus("1002", string(R.string.checked_in), "TicketUpdated", "TicketUpdateError");
        idle(500);
    }

    @Test
    public void switchesAreSavedPerSiteAndReadBackAtNextSignIn() throws Exception
    {
        Activity_EventsList events = signIn();
        SettingsBottomSheet sheet = openSettings(events, R.id.settings_link);
        // Five switches are recorded and each is flipped, so every one must read back as the
        // opposite of its recorded value.
        int[] switches = {R.id.auto_checkin_switch, R.id.bluetooth_scanner_switch, R.id.restrict_checkins_switch,
                R.id.audio_alerts_switch, R.id.checkin_all_order_tickets_switch};
        boolean[] before = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++)
        {
            SwitchCompat sw = view(sheet, switches[i]);
            before[i] = sw.isChecked();
            sw.performClick();
        }
        // Choosing the last-used style turns listStyle off at once, before the sheet is closed.
        view(sheet, R.id.last_used_background).performClick();
        assertFalse(cm().listStyle);
        view(sheet, R.id.close_text_view).performClick();
        idle(500);
        // Closing the sheet applies the list style: the icon-style adapter.
        assertTrue(((ListView) events.findViewById(R.id.eventListView)).getAdapter() instanceof AttendeeListAdapter);

        // The next sign-in to the same site reads every setting back.
        freshManager();
        events = signIn();
        // After the flip every feature is on except audio alerts, so audio alerts are on by
        // default and the others off.
        assertTrue(cm().autoCheckin && cm().bluetoothScanner && cm().restrictCheckins && cm().checkinAllOrderTickets);
        assertFalse(cm().audioAlerts || cm().listStyle);
        sheet = openSettings(events, R.id.settings_link);
        for (int i = 0; i < switches.length; i++)
            assertEquals(!before[i], ((SwitchCompat) view(sheet, switches[i])).isChecked());

        // Another site keeps its own settings.
        freshManager();
        Activity_SignIn signIn = openSignIn();
        // A second site on the same server has no stored settings, so its sheet must show the
        // original values.
        typeSignIn(signIn, server.getSiteUrl("/rpconly"), USER, PASS);
        events = next(signIn, Activity_EventsList.class);
        waitFor("events", () -> cm().eventsByUrl.get(cm().siteUrl) != null);
        sheet = openSettings(events, R.id.settings_link);
        for (int i = 0; i < switches.length; i++)
            assertEquals(before[i], ((SwitchCompat) view(sheet, switches[i])).isChecked());
        // The defaults are the icon list style and no auto check-in.
        assertTrue(cm().listStyle && !cm().autoCheckin);
    }

    @Test
    public void checkInAllOrderTicketsOnAnOlderPluginExplainsAndSwitchesOff() throws Exception
    {
        String data;
        // The server's bundled sample data is read so it can be served again with one value
        // changed.
        try (InputStream in = CheckinServer.class.getResourceAsStream(CheckinServer.SAMPLE_DATA))
        {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        server.stop();
        // Port 0 lets the system pick a free port; replacing the version string makes the site
        // report the older plugin.
        server = CheckinServer.start(0, data.replace("\"1.20.5\"", "\"1.19.6\""));
        // A lower stored minimum lets this plugin sign in at all.
        prefs().edit().putString("LanvaTor_Minimum_Plugin_Version", "1.18.0").apply();
        Activity_EventsList events = signIn();
        SettingsBottomSheet sheet = openSettings(events, R.id.settings_link);
        SwitchCompat sw = view(sheet, R.id.checkin_all_order_tickets_switch);
        ShadowDialog.reset();
        // Turning the switch on with this plugin must be refused.
        sw.performClick();
        AlertDialog alert = latestAlert();
        assertEquals(string(R.string.checkin_all_unsupported_message), alertText(alert));
        // Exactly one dialog, so the refusal does not stack a second alert.
        assertEquals("one explanation", 1, ShadowDialog.getShownDialogs().size());
        assertFalse(sw.isChecked());
        assertFalse(cm().checkinAllOrderTickets);
        // A default of true means a missing key would fail here, so false must have been written.
        assertFalse(prefs().getBoolean("LanvaTor_Checkin_All_Order_Tickets_" + site(), true));
    }

    @Test
    public void updateFrequencyBarRunsBackgroundUpdatesAndShowsLastAndNextRun()
    {
        Activity_EventsList events = signIn();
        Activity_TicketsList tickets = openFirstEvent(events);
        SettingsBottomSheet sheet = openSettings(tickets, R.id.settingsButton);
        TextView nextRun = view(sheet, R.id.last_sync_label);
        // Before any frequency is chosen, nothing is scheduled.
        assertTrue(nextRun.getText().toString().endsWith(string(R.string.settings_not_scheduled)));

        // Progress 1 is every 10 seconds; the choice is stored and the timer restarted.
        SeekBar bar = view(sheet, R.id.update_freq_seek_bar);
        bar.setProgress(1);
        // setProgress does not call onStopTrackingTouch, and the sheet applies the choice there,
        // so the callback is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(100);
        assertEquals("10 " + string(R.string.settings_seconds), ((TextView) view(sheet, R.id.update_freq_text_view)).getText().toString());
        // The stored value is in seconds: progress 1 means 10.
        assertEquals(10, prefs().getInt("Update_Frequency_" + site(), 0));
        assertNotNull(cm().updateTimer);
        long due = cm().lastSyncTime;
        // lastSyncTime holds the next due time in epoch seconds; at 1000 s, for example, it must
        // be between 1009 and 1011.
        assertEquals(System.currentTimeMillis() / 1000 + 10, due, 1);
        String shownNext = nextRun.getText().toString();

        // About ten seconds later the timer fetches updates, and the sheet shows the new times.
        TextView updatedSince = view(sheet, R.id.updated_since_text_view);
        String shownSince = updatedSince.getText().toString();
        long since = cm().updatedSince;
        // This wait spans real time, about ten seconds, until the timer's fetch moves updatedSince
        // forward.
        waitFor("a background update", () -> cm().updatedSince > since);
        idle(500);
        assertTrue(System.currentTimeMillis() / 1000 >= due);
        assertNotEquals(shownSince, updatedSince.getText().toString());
        // After the run the next due time moves past the old one, so the timer was scheduled
        // again.
        assertTrue(cm().lastSyncTime > due);
        assertNotEquals(shownNext, nextRun.getText().toString());
        assertFalse(nextRun.getText().toString().endsWith(string(R.string.settings_not_scheduled)));
    }

    @Test
    public void offlineModeAsksThenDownloadsEveryEventsTicketsAndShowsTheBanner()
    {
        Activity_EventsList events = signIn();
        List<String> overlayTexts = goOffline(events);
        assertTrue(cm().offlineMode);
        assertTrue(prefs().getBoolean("LanvaTor_Offline_Mode_" + site(), false));
        // Four events, so the overlay counts 25% per event.
        String loading = string(R.string.loading_data);
        // 100 / 4 = 25 per finished event, so four texts ending in 25%, 50%, 75% and 100%, in
        // order.
        assertEquals(List.of(loading + "\n25%", loading + "\n50%", loading + "\n75%", loading + "\n100%"), overlayTexts);
        // Tickets come four per request: event 101's seven need two pages.
        assertEquals(7, cm().getEventById("101").tickets.size());
        assertEquals(3, cm().getEventById("102").tickets.size());
        assertEquals(2, cm().getEventById("103").tickets.size());
        assertEquals(4, cm().getEventById("104").tickets.size());
        // The banner and its text read offline_since show that offline mode has reached the events
        // list.
        assertEquals(View.VISIBLE, events.findViewById(R.id.offlineBanner).getVisibility());
        assertTrue(text(events, R.id.last_synced_text).startsWith(string(R.string.offline_since)));
    }

    @Test
    public void aChangeMadeOfflineReachesTheServerOnlyAfterGoingOnline() throws Exception
    {
        Activity_EventsList events = signIn();
        goOffline(events);
        checkInOffline();
        // The local status changes while the server still holds the old one.
        assertEquals(string(R.string.checked_in), ticket("101", "1002").status);
        assertEquals("Not Checked In", server.getTicket("/site1", "1002").getString("WooCommerceEventsStatus"));

        // Turning the switch off asks, then sends the queued change and leaves offline mode.
        SettingsBottomSheet sheet = openSettings(events, R.id.settings_link);
        ((SwitchCompat) view(sheet, R.id.offline_mode_switch)).performClick();
        AlertDialog ask = latestAlert();
        assertEquals(string(R.string.go_online_message), alertText(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        // offlineMode only turns off after the queued changes have been sent.
        waitFor("sync", () -> !cm().offlineMode);
        idle(1000);
        assertEquals("Checked In", server.getTicket("/site1", "1002").getString("WooCommerceEventsStatus"));
        // The site's queue of offline changes is empty after the sync.
        assertTrue(cm().offlineChanges.get(site()).isEmpty());
        assertFalse(prefs().getBoolean("LanvaTor_Offline_Mode_" + site(), true));
        assertEquals(View.GONE, events.findViewById(R.id.offlineBanner).getVisibility());
    }

    @Test
    public void offlineDataSurvivesAReload() throws Exception
    {
        Activity_EventsList events = signIn();
        goOffline(events);
        checkInOffline();

        freshManager();
        // init and siteUrl are set first because offline data is stored per site and read for the
        // current one.
        cm().init(context());
        cm().siteUrl = site();
        cm().loadOfflineData();
        // The queued change, ticket id to status, is read back from storage along with the tickets
        // it altered.
        assertEquals(string(R.string.checked_in), cm().offlineChanges.get(site()).get("1002"));
        assertEquals(string(R.string.checked_in), ticket("101", "1002").status);
        assertEquals(7, cm().getEventById("101").tickets.size());
        // The select event's date arrays are rebuilt from their stored text.
        assertEquals(3, cm().getEventById("103").selectDates.length());
    }

    @Test
    public void exportSharesTheOfflineCheckInsAsAFile() throws Exception
    {
        Activity_EventsList events = signIn();
        goOffline(events);
        checkInOffline();
        SettingsBottomSheet sheet = openSettings(events, R.id.settings_link);
        // Clearing the started activities makes the chooser the next intent.
        shadowOf(events).clearNextStartedActivities();
        view(sheet, R.id.export_check_ins_button).performClick();
        idle(100);
        Intent chooser = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a FileProvider whose authority is the package name plus
        // .fileprovider.
        assertEquals(context().getPackageName() + ".fileprovider", uri.getAuthority());
        // The provider serves the external cache; read the file it names there.
        String xml = new String(Files.readAllBytes(new File(events.getExternalCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // The exact layout is checked: the id tag, then a newline and two tabs, then the status
        // tag.
        assertTrue(xml, xml.contains("<lanvator_ticket_id>1002</lanvator_ticket_id>\n\t\t<lanvator_ticket_status>Checked In</lanvator_ticket_status>"));
    }

    @Test
    public void clearDropsTheChangesAndRestoresStatusesThenTheBannerLinkGoesOnline() throws Exception
    {
        Activity_EventsList events = signIn();
        goOffline(events);
        checkInOffline();
        SettingsBottomSheet sheet = openSettings(events, R.id.settings_link);
        // Clearing asks first; after Yes a done alert follows.
        view(sheet, R.id.clear_check_ins_button).performClick();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.clear_checkins_done_message), alertText(latestAlert()));
        // The ticket's status goes back to its value before the offline check-in.
        assertEquals("Not Checked In", ticket("101", "1002").status);
        assertTrue(cm().offlineChanges.get(site()).isEmpty());
        view(sheet, R.id.close_text_view).performClick();
        idle(500);

        // The banner's go-online link asks, then leaves offline mode with nothing to send.
        ShadowDialog.reset();
        events.findViewById(R.id.sign_out_link).performClick();
        AlertDialog ask = latestAlert();
        assertEquals(string(R.string.go_online_message), alertText(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        waitFor("online", () -> !cm().offlineMode);
        idle(1000);
        assertEquals(View.GONE, events.findViewById(R.id.offlineBanner).getVisibility());
        // The cleared change was never sent, so the server keeps the old status.
        assertEquals("Not Checked In", server.getTicket("/site1", "1002").getString("WooCommerceEventsStatus"));
    }

    @Test
    public void signOutAsksThenReturnsToSignInAndClosesTheOthers()
    {
        // This signs in by hand, not through signIn(), so the sign-in screen can be checked after
        // sign-out.
        Activity_SignIn signIn = openSignIn();
        typeSignIn(signIn, site(), USER, PASS);
        Activity_EventsList events = next(signIn, Activity_EventsList.class);
        waitFor("events", () -> cm().eventsByUrl.get(cm().siteUrl) != null);
        idle(1000);
        Activity_TicketsList tickets = openFirstEvent(events);

        SettingsBottomSheet sheet = openSettings(tickets, R.id.settingsButton);
        view(sheet, R.id.sign_out_text_view).performClick();
        AlertDialog ask = latestAlert();
        assertEquals(string(R.string.sign_out_message), alertText(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        // Signing out from the tickets list's sheet finishes both screens above sign-in, while
        // sign-in itself stays.
        assertTrue(events.isFinishing());
        assertTrue(tickets.isFinishing());
        assertFalse(signIn.isFinishing());
        // The manager's site and user are emptied, not left as null.
        assertEquals("", cm().siteUrl);
        assertEquals("", cm().username);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.buttonLayout).getVisibility());
    }
}
