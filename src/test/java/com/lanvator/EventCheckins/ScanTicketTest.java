/*
 * Drives the ticket scanner through hand-run Robolectric lifecycles, feeding it a code either as
 * key events or as a camera result, and checks which screen the code reaches and what the server
 * holds afterwards. The helpers rebuild the activity stack themselves. covered pauses the starting
 * screen, takes the screen it started and then stops it. back pauses the closed screen, restarts
 * and resumes the one below, then stops and destroys the closed one. whileLoading keeps the
 * scanner paused while the manager waits on the server. scanSettings writes its preferences before
 * eventsList signs in, and every test shares the CheckinManager singleton and the base class's
 * test server.
 */
package com.lanvator.EventCheckins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The ticket scanner (Activity_ScanTicket): a code typed by a Bluetooth scanner or handed back by
 * the camera scanner, opened inside an event, looked up on the server from the events list, or
 * checked in at once. Screens are paused and resumed as the system does when another covers them.
 */
public class ScanTicketTest extends AppTestBase
{
    /** Inside an event the code goes to the tickets list, which opens its ticket on resume (Bluetooth path). */
    @Test
    public void scanInsideAnEventOpensTheTicket()
    {
        // Auto check-in is off and the Bluetooth scanner is on, so typed keys count as a scan and
        // a found ticket is opened rather than checked in.
        scanSettings(false, true);
        ActivityController<Activity_EventsList> events = eventsList();
        ActivityController<Activity_TicketsList> tickets = openEvent(events, "101");
        // Event 101 has seven tickets on the test server; waiting for all of them means ticket
        // 1002 is already in the manager when the scan arrives.
        waitFor("the event's tickets", () -> CheckinManager.getInstance().currentEvent.tickets.size() == 7);
        settle(600);

        ActivityController<Activity_ScanTicket> scanner = open(tickets, R.id.tl_scan_bar, Activity_ScanTicket.class);
        // The scan joins an event id and a ticket id with a hyphen; the event here is the one
        // already open.
        typeScan(scanner, "101-1002");
        // The scanner only finishes itself; the tickets list opens the ticket later.
        assertTrue("the scanner closes", scanner.get().isFinishing());
        // The tickets list's restart and resume run here, and that is where the test expects the
        // ticket screen to be started.
        back(tickets, scanner);

        Activity_Ticket ticket = next(tickets.get(), Activity_Ticket.class);
        assertEquals("Ben Schmidt", text(ticket, R.id.nameView));
    }

    /**
     * From the events list the server looks the code up, while the loading overlay covers the
     * scanner: an unknown code shows its alert and the scanner stays; a known one opens its
     * ticket from the events list (camera path).
     */
    @Test
    public void scanFromTheEventsListLooksTheCodeUp()
    {
        // With no scanSettings call, the site's preference defaults apply, and the screen is
        // driven through the camera path.
        ActivityController<Activity_EventsList> events = eventsList();
        ActivityController<Activity_ScanTicket> scanner = open(events, R.id.addCheckinLayout, Activity_ScanTicket.class);

        // 9999 is not one of the test server's tickets, so the lookup fails.
        cameraScan(scanner, "101-9999");
        whileLoading(scanner, "the not-found alert", ScanTicketTest::alertShowing);
        AlertDialog alert = latestAlert();
        assertEquals(context().getString(R.string.error_qr_not_valid_generic), alertText(alert));
        // Dismissing the alert must leave the scanner open for another try.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(scanner.get().isFinishing());

        // A new camera launch is needed because cameraScan consumes one started-for-result intent
        // per call; without it the next call would find none.
        scanner.get().findViewById(R.id.cameraButton).performClick();
        // A bare ticket id with no event prefix is still found by the server lookup.
        cameraScan(scanner, "1002");
        whileLoading(scanner, "the scanner to close", () -> scanner.get().isFinishing());
        back(events, scanner);

        // The events list, not the scanner, starts the ticket screen.
        Activity_Ticket ticket = next(events.get(), Activity_Ticket.class);
        assertEquals("Ben Schmidt", text(ticket, R.id.nameView));
    }

    /**
     * With auto check-in a found ticket is checked in on the server at once and the scanner stays
     * for the next code; a ticket already checked in shows the server's refusal, not a success.
     */
    @Test
    public void autoCheckinChecksTheTicketIn() throws Exception
    {
        scanSettings(true, true);
        ActivityController<Activity_EventsList> events = eventsList();
        ActivityController<Activity_ScanTicket> scanner = open(events, R.id.addCheckinLayout, Activity_ScanTicket.class);

        // Ticket 1003 is not checked in yet, so the server accepts the check-in.
        typeScan(scanner, "101-1003");
        whileLoading(scanner, "the check-in", ScanTicketTest::alertShowing);
        AlertDialog done = latestAlert();
        // The success alert shows the scanned code as it was typed.
        assertEquals("101-1003", alertText(done));
        // The server's own record is read, so this proves the change was sent and not just made in
        // the app.
        assertEquals(context().getString(R.string.checked_in), server.getTicket("/site1", "1003").getString("WooCommerceEventsStatus"));
        assertFalse(scanner.get().isFinishing());
        // The alert is closed first; otherwise alertShowing would still see it and the next wait
        // would pass at once.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Ticket 1001 is already checked in, so the server refuses this second check-in.
        typeScan(scanner, "1001");
        whileLoading(scanner, "the refusal", ScanTicketTest::alertShowing);
        idle(1000);
        // Expected text: the generic update error, a space, then the checked-in word in single
        // quotes.
        assertEquals(context().getString(R.string.error_unable_to_update_status_message_generic) + " '"
                + context().getString(R.string.checked_in_word) + "'", alertText(latestAlert()));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The settings sheet's saved scanner choices for the site, read at sign-in. */
    void scanSettings(boolean autoCheckin, boolean bluetoothScanner)
    {
        // Both keys end in the site URL, so each site keeps its own values; apply updates the
        // in-memory preferences at once, so a sign-in that follows already sees them.
        context().getSharedPreferences(context().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE).edit()
                .putBoolean("LanvaTor_Auto_Checkin_" + site(), autoCheckin)
                .putBoolean("LanvaTor_Bluetooth_Scanner_" + site(), bluetoothScanner).apply();
    }

    /** signIn(), keeping the events list's controller. */
    ActivityController<Activity_EventsList> eventsList()
    {
        Activity_SignIn signIn = openSignIn();
        typeSignIn(signIn, site(), USER, PASS);
        // The controller is kept so that covered and back can later drive the events list's
        // lifecycle.
        ActivityController<Activity_EventsList> events = nextController(signIn, Activity_EventsList.class);
        // Events are stored per site URL; a non-null entry for the current site means the events
        // fetch has finished.
        waitFor("events", () -> CheckinManager.getInstance().eventsByUrl.get(CheckinManager.getInstance().siteUrl) != null);
        settle(600);
        return events;
    }


    /**
     * Clicks every row whose Event.productId equals the given id and returns the tickets list it
     * started, after pausing and stopping the events list. If no row matches, nothing is clicked
     * before covered looks for a started screen.
     */
    static ActivityController<Activity_TicketsList> openEvent(ActivityController<Activity_EventsList> events, String productId)
    {
        ListView list = events.get().findViewById(R.id.eventListView);
        // Rows come from an asynchronous fetch, so the adapter may be null or empty at first.
        waitFor("event rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Event) list.getAdapter().getItem(i)).productId.equals(productId))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return covered(events, Activity_TicketsList.class);
    }

    /**
     * Taps the given view and returns the screen it started, with the starting screen paused and
     * stopped.
     */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, int view, Class<T> type)
    {
        from.get().findViewById(view).performClick();
        return covered(from, type);
    }

    /** The screen the other one started, on top of it. */
    static <T extends Activity> ActivityController<T> covered(ActivityController<?> from, Class<T> type)
    {
        // Android pauses the old screen before the new one is created and stops it only after the
        // new one is shown, and this order follows that.
        from.pause();
        ActivityController<T> to = nextController(from.get(), type);
        from.stop();
        return to;
    }

    /** The closed screen goes, the one below comes back. */
    static void back(ActivityController<?> below, ActivityController<?> closed)
    {
        // A finishing screen pauses first, the one below restarts and resumes, and only then is
        // the finishing screen stopped and destroyed.
        closed.pause();
        below.restart().resume();
        closed.stop().destroy();
    }

    /** A Bluetooth scanner: key presses into the focused view, then Enter. */
    static void typeScan(ActivityController<Activity_ScanTicket> scanner, String code)
    {
        // The virtual keyboard map turns each character, the hyphen included, into key down and up
        // events, with shift events where a character needs them.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray()))
            scanner.get().dispatchKeyEvent(key);
        // Enter ends the typed code.
        scanner.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        scanner.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The camera scanner the screen started covers it, then hands its result back. */
    static void cameraScan(ActivityController<Activity_ScanTicket> scanner, String code)
    {
        // Each call takes the next started-for-result intent from the shadow's queue, so it must
        // belong to the camera scanner that this screen launched.
        Intent camera = shadowOf(scanner.get()).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
        // While the camera screen is in front, the scanner is paused and stopped; it restarts
        // before the result arrives and resumes after it, since Android delivers onActivityResult
        // before onResume.
        scanner.pause().stop().restart();
        shadowOf(scanner.get()).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        scanner.resume();
    }

    /** The manager's loading overlay covers the screen (pausing it) until the server's answer has come. */
    static void whileLoading(ActivityController<?> screen, String what, BooleanSupplier answered)
    {
        // Resuming only after the answer means the alert or the finish is seen as the screen comes
        // back.
        screen.pause();
        waitFor(what, answered);
        screen.resume();
    }

    static boolean alertShowing()
    {
        // An earlier alert that has been dismissed does not count; only a showing AlertDialog that
        // is also the latest dialog counts.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }
}
