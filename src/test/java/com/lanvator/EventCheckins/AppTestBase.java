/*
 * Gives every Robolectric test a fresh start and the helpers to drive the app's screens. Before
 * each test it nulls the CheckinManager and LocalBroadcastManager singletons by reflection and
 * starts a CheckinServer on a port the system picks. After each test it cancels the manager's
 * update timer and stops that server. Network answers arrive on real threads while posted work
 * waits on the paused main looper, so waitFor alternates idling the looper and sleeping until a
 * condition holds; next, settle, signIn and latestAlert all build on it. schedulerThreads and
 * assertNoSchedulerThreadsLeft compare thread stacks taken before and after a test to find
 * executors left running.
 */
package com.lanvator.EventCheckins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import checkinserver.CheckinServer;

/**
 * Shared set-up for the app's tests: a fresh check-in server stand-in on a free loopback port and
 * a fresh manager for every test, and the waits that the app's network answers need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * The credentials signIn types for the first site.
     */
    static final String USER = "staff";
    static final String PASS = "staff-pass-1";

    CheckinServer server;

    @Before
    public void startServer() throws Exception
    {
        // Nulling the static instance makes each test start without the previous test's site,
        // events or offline state.
        Field instance = CheckinManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The one static LocalBroadcastManager would still hold the receivers of earlier tests' screens.
        Field broadcaster = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcaster.setAccessible(true);
        broadcaster.set(null, null);
        // Under Robolectric MediaPlayer.create gives null for media it has no info on: give the beeps some.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Port 0 lets the system choose a free port, so tests never clash over a fixed one; site()
        // builds its URLs from the port actually used.
        server = CheckinServer.start(0);
    }

    @After
    public void stopServer()
    {
        // Cancels the manager's timer so its tasks do not outlive this test and fire during the
        // next one.
        if (CheckinManager.getInstance().updateTimer != null)
            CheckinManager.getInstance().updateTimer.cancel();
        server.stop();
    }

    String site()
    {
        // URL of the first site, the one signIn uses and EventsListTest.restartServer edits.
        return server.getSiteUrl("/site1");
    }

    /** Runs the main looper, with its clock, until the condition holds or 20 s have passed. */
    static void waitFor(String what, BooleanSupplier condition)
    {
        // The deadline is wall-clock time, not looper time. Each round advances the looper's clock
        // by 50 ms but real time only by the work done plus 10 ms, so looper time can run far past
        // 20 s before this times out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            // Fails with the name of what was awaited instead of hanging the run.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                // The short real sleep gives network threads time to deliver answers, which the
                // next idle then runs.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // waitFor declares no checked exceptions, so an interruption is rethrown unchecked
                // and fails the test.
                throw new RuntimeException(e);
            }
        }
    }

    static void idle(long ms)
    {
        // Advances the main looper's clock by ms in one step and runs everything due in that span,
        // without waiting any real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the activity to start another of the given class, and creates and resumes it. */
    static <T extends Activity> T next(Activity from, Class<T> type)
    {
        return nextController(from, type).get();
    }

    /** Like next(), but hands back the controller, so the test can pause and resume the screen. */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type)
    {
        // One-element array, because the lambda can only capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent;
            // Drains every intent queued so far, not just the first. Intents read here are
            // consumed, so later checks on the same activity no longer see them; a later match
            // overwrites an earlier one.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null)
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                    started[0] = intent;
            return started[0] != null;
        });
        // setup creates, starts and resumes the new activity with the very intent that was
        // started, extras included.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Lets real time pass (answers arrive) while the main looper runs. */
    static void settle(long ms)
    {
        // Unlike idle, this waits in real time, so work on real threads and wall-clock timers can
        // happen while the looper keeps running.
        long end = System.currentTimeMillis() + ms;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** The sign-in screen, its intro run. */
    static Activity_SignIn openSignIn()
    {
        ActivityController<Activity_SignIn> controller = Robolectric.buildActivity(Activity_SignIn.class).setup();
        // 5000 ms of looper time lets the sign-in screen's posted intro finish before fields are
        // typed.
        idle(5000);
        return controller.get();
    }

    static void typeSignIn(Activity_SignIn activity, String url, String user, String pass)
    {
        ((TextView) activity.findViewById(R.id.urlTextField)).setText(url);
        ((TextView) activity.findViewById(R.id.usernameTextField)).setText(user);
        ((TextView) activity.findViewById(R.id.passwordTextField)).setText(pass);
        // The sign-in button is the buttonLayout view itself, clicked only after all three fields
        // are set.
        activity.findViewById(R.id.buttonLayout).performClick();
    }

    /** Signs in to the stand-in's first site and returns the events list, loaded. */
    Activity_EventsList signIn()
    {
        Activity_SignIn signIn = openSignIn();
        typeSignIn(signIn, site(), USER, PASS);
        Activity_EventsList events = next(signIn, Activity_EventsList.class);
        // Events are keyed by the URL the manager now holds. A null entry means the load has not
        // finished yet, while an empty list still counts as loaded.
        waitFor("events", () -> CheckinManager.getInstance().eventsByUrl.get(CheckinManager.getInstance().siteUrl) != null);
        idle(1000);
        // The events list's resume task runs 300 ms (real time) after onResume and clears the chosen event.
        settle(500);
        return events;
    }

    /** Live threads waiting on a scheduled executor's queue: each executor not shut down keeps one. */
    static Set<Thread> schedulerThreads()
    {
        Set<Thread> threads = new HashSet<>();
        // A thread blocked in a scheduled executor has a DelayedWorkQueue frame in its stack,
        // which is matched here by class-name suffix on any frame.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : entry.getValue())
                if (frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))
                    threads.add(entry.getKey());
        return threads;
    }

    /** Once every delayed task has run, no scheduled executor started since before has a thread left. */
    static void assertNoSchedulerThreadsLeft(Set<Thread> before)
    {
        // Waits 2 s of real time first, so that already scheduled delayed tasks can run and their
        // executors can stop.
        settle(2000);
        Set<Thread> left = schedulerThreads();
        // Threads that were already alive before the test, from the runner or earlier tests, are
        // not counted.
        left.removeAll(before);
        assertTrue("scheduler threads left running: " + left, left.isEmpty());
    }

    /** The newest dialog shown, once one is showing. */
    static AlertDialog latestAlert()
    {
        // Also checks isShowing, because the latest dialog may be one that was already dismissed.
        waitFor("an alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String alertText(AlertDialog dialog)
    {
        TextView message = dialog.findViewById(android.R.id.message);
        // Returns empty text when the dialog has no standard message view, so a comparison fails
        // instead of throwing NullPointerException.
        return message == null ? "" : message.getText().toString();
    }

    static String text(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not found.
        return ((TextView) view).getText().toString();
    }

    static android.content.Context context()
    {
        return RuntimeEnvironment.getApplication();
    }
}
