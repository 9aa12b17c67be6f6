/*
 * Drives the sign-in screen under Robolectric against the test server from AppTestBase, and checks
 * what each path leaves behind: the fields on the CheckinManager singleton, the keys in the app's
 * shared preferences, the alert shown, and which activity is started next. Sign-in work finishes
 * off the main thread, so each test advances the main looper with idle or polls a condition with
 * waitFor before it asserts. The static helpers read preferences and strings, drain started
 * intents, rebuild the expected terms and help pages, and read view colours.
 */
package com.lanvator.EventCheckins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The sign-in screen's jobs against the server stand-in. */
public class SignInTest extends AppTestBase
{
    @Before
    public void noOverlay()
    {
        // Activity_LoadingOverlay.current is static, so it outlives each test's activities;
        // resetting it keeps one test's overlay from carrying into the next.
        Activity_LoadingOverlay.current = null;
    }

    static SharedPreferences prefs()
    {
        // Opens the preferences file the app names in its resources, so tests can seed values
        // before a screen opens and read back what sign-in wrote.
        return context().getSharedPreferences(context().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
    }

    static String string(int id)
    {
        return context().getString(id);
    }

    static String versionName() throws Exception
    {
        // The installed version name is what the LanvaTor_Terms_Accepted value is compared with,
        // as termsAreAcceptedOncePerAppVersion shows.
        return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
    }

    static boolean started(Activity from, Class<?> type)
    {
        Intent intent;
        // Drains the shadow's queue of started intents until one targets the given class, skipping
        // intents without a component. Every intent it reads is consumed, so a later call sees
        // only activities started after this one.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return true;
        return false;
    }

    static String page(String type)
    {
        // The expected page is the manager's page HTML followed by its footer, which is exactly
        // what the web views are asserted to have loaded.
        return CheckinManager.getInstance().buildPageHtml(type) + CheckinManager.getInstance().getPageFooter(type);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static int background(Activity activity, int id)
    {
        // The view's background must be a plain ColorDrawable; any other drawable makes the cast
        // throw and fails the test.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void signInStoresSiteAndCredentialsAppliesBrandingAndOpensEvents()
    {
        Activity_SignIn signIn = openSignIn();
        // The URL is typed with a trailing slash so the assertions below can show it is kept and
        // stored without it.
        typeSignIn(signIn, site() + "/", USER, PASS);
        next(signIn, Activity_EventsList.class);

        // The typed fields reached signIn (the URL loses its trailing slash there).
        CheckinManager manager = CheckinManager.getInstance();
        assertEquals(site(), manager.siteUrl);
        assertEquals(USER, manager.username);
        assertEquals(PASS, manager.password);
        // Remember is on by default, so the site, username and password are all written under
        // their LanvaTor_ keys.
        assertEquals(site(), prefs().getString("LanvaTor_URL", null));
        assertEquals(USER, prefs().getString("LanvaTor_Username", null));
        assertEquals(PASS, prefs().getString("LanvaTor_Password", null));

        // Branding arrives asynchronously, so a second of looper time passes before the label text
        // and the colours are read.
        idle(1000);
        assertEquals("Sample Check-ins", text(signIn, R.id.labelAppName));
        assertEquals(0xFF1E73BE, background(signIn, R.id.buttonLayout));
        assertEquals(0xFFF4F6F8, background(signIn, R.id.layoutBackground));
        assertEquals(0xFFFFFFFF, ((TextView) signIn.findViewById(R.id.labelAppName)).getCurrentTextColor());
    }

    @Test
    public void enterInThePasswordFieldSignsIn()
    {
        Activity_SignIn signIn = openSignIn();
        ((TextView) signIn.findViewById(R.id.urlTextField)).setText(site());
        ((TextView) signIn.findViewById(R.id.usernameTextField)).setText(USER);
        View password = signIn.findViewById(R.id.passwordTextField);
        ((TextView) password).setText(PASS);
        // One key press: its key-up must not cancel the sign-in that its key-down started.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        next(signIn, Activity_EventsList.class);
        assertEquals(USER, CheckinManager.getInstance().username);
    }

    @Test
    public void emptyFieldsAreAskedForInOrderUrlUsernamePassword()
    {
        Activity_SignIn signIn = openSignIn();
        // Each pass fills one more field than the last: all empty, then URL only, then URL and
        // username. The messages follow that order, so a blank earlier field is reported before a
        // later one.
        String[] expected = {string(R.string.url_blank_message), string(R.string.username_blank_message), string(R.string.password_blank_message)};
        String[] typed = {"", "", ""};
        for (int i = 0; i < 3; i++)
        {
            // typed holds this pass's three values; field i is filled only at the end of pass i,
            // after its message has been checked.
            typeSignIn(signIn, typed[0], typed[1], typed[2]);
            assertEquals(expected[i], alertText(latestAlert()));
            latestAlert().dismiss();
            // i = 0 fills the URL, i = 1 the username and i = 2 the password, so the last fill is
            // never submitted.
            typed[i] = new String[] {site(), USER, PASS}[i];
        }
        // None of the three went to the server.
        assertEquals("", CheckinManager.getInstance().siteUrl);
        assertFalse(started(signIn, Activity_EventsList.class));
    }

    @Test
    public void rejectedSignInShowsTheServersAnswerAndGivesTheFormBack()
    {
        Activity_SignIn signIn = openSignIn();
        typeSignIn(signIn, site(), USER, "wrong");
        // The rejection arrives asynchronously, so waitFor polls until the alert shows the
        // wrong-details message.
        waitFor("alert", () -> alertText(latestAlert()).equals(string(R.string.error_sign_in_message_incorrect_details)));
        idle(500);
        // The button text is back, the progress wheel is hidden and the password field takes focus
        // again, so the form can be edited.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.buttonText).getVisibility());
        assertEquals(View.GONE, signIn.findViewById(R.id.progressWheel).getVisibility());
        assertTrue(signIn.findViewById(R.id.passwordTextField).isFocusableInTouchMode());
        // The server answered, so no other transport was tried and nothing was stored.
        assertTrue(CheckinManager.getInstance().useRestApi);
        assertFalse(prefs().contains("LanvaTor_URL"));
        latestAlert().dismiss();

        // The form is usable again: a second tap starts a new attempt instead of cancelling one.
        typeSignIn(signIn, site(), "nobody", PASS);
        // An unknown user gets error_invalid_user_message_incorrect_details rather than the
        // wrong-password message, so each rejection maps to its own text.
        waitFor("alert", () -> alertText(latestAlert()).equals(string(R.string.error_invalid_user_message_incorrect_details)));
        assertFalse(started(signIn, Activity_EventsList.class));
    }

    @Test
    public void pluginOlderThanStoredMinimumIsNotSupported()
    {
        // Seeded before the screen opens, so the sign-in compares the site's plugin version with
        // this stored minimum.
        prefs().edit().putString("LanvaTor_Minimum_Plugin_Version", "1.21").apply();
        Activity_SignIn signIn = openSignIn();
        typeSignIn(signIn, site(), USER, PASS);
        // The expected message is the two halves joined around the stored minimum, with one space
        // on each side.
        String message = string(R.string.error_version_not_supported_message_first_half) + " 1.21 "
                + string(R.string.error_version_not_supported_message_second_half);
        waitFor("alert", () -> alertText(latestAlert()).equals(message));
        assertFalse(started(signIn, Activity_EventsList.class));
        assertFalse(prefs().contains("LanvaTor_URL"));
        latestAlert().dismiss();
        // Lets the form come back before the second attempt.
        idle(500);

        // The site's own version (1.20.5) as the minimum, written with an extra ".0", is supported.
        prefs().edit().putString("LanvaTor_Minimum_Plugin_Version", "1.20.5.0").apply();
        typeSignIn(signIn, site(), USER, PASS);
        next(signIn, Activity_EventsList.class);
    }

    @Test
    public void siteWithoutRestFallsBackToXmlRpc()
    {
        Activity_SignIn signIn = openSignIn();
        // The /rpconly site is one the assertions below show is reached over XML-RPC instead of
        // REST.
        String rpcOnly = server.getSiteUrl("/rpconly");
        typeSignIn(signIn, rpcOnly, USER, PASS);
        next(signIn, Activity_EventsList.class);
        CheckinManager manager = CheckinManager.getInstance();
        assertFalse(manager.useRestApi);
        // The XML-RPC endpoint is the site URL with /xmlrpc.php added.
        assertEquals(rpcOnly + "/xmlrpc.php", manager.serverUrl);
        // Later requests keep the transport chosen at sign-in.
        waitFor("events", () -> manager.eventsByUrl.get(rpcOnly).size() == 4);
    }

    @Test
    public void rememberIsOnByDefaultAndSignsInByItselfAfterTheIntro() throws Exception
    {
        // Stored credentials plus terms accepted for this version let the screen skip the terms
        // overlay and sign in with no typing.
        prefs().edit().putString("LanvaTor_URL", site()).putString("LanvaTor_Username", USER)
                .putString("LanvaTor_Password", PASS).putString("LanvaTor_Terms_Accepted", versionName()).apply();
        Activity_SignIn signIn = openSignIn();
        assertTrue(((SwitchCompat) signIn.findViewById(R.id.rememberCredentialsSwitch)).isChecked());
        // No LanvaTor_Remember value was seeded, and getBoolean's default here is false, so
        // reading true shows the screen wrote it when it opened.
        assertTrue(prefs().getBoolean("LanvaTor_Remember", false));
        next(signIn, Activity_EventsList.class);
        assertEquals(USER, CheckinManager.getInstance().username);
    }

    @Test
    public void turningRememberOffForgetsStoredCredentials()
    {
        prefs().edit().putString("LanvaTor_URL", site()).putString("LanvaTor_Username", USER)
                .putString("LanvaTor_Password", PASS).apply();
        Activity_SignIn signIn = openSignIn();
        // The stored username fills the form when the screen opens.
        assertEquals(USER, text(signIn, R.id.usernameTextField));
        // Turning the switch off removes the stored username and password at once, without waiting
        // for a sign-in.
        signIn.findViewById(R.id.rememberCredentialsSwitch).performClick();
        assertFalse(prefs().getBoolean("LanvaTor_Remember", true));
        assertFalse(prefs().contains("LanvaTor_Username"));
        assertFalse(prefs().contains("LanvaTor_Password"));
        // The fields are left as typed, and signing in with remember off stores only the site.
        signIn.findViewById(R.id.buttonLayout).performClick();
        next(signIn, Activity_EventsList.class);
        assertEquals(site(), prefs().getString("LanvaTor_URL", null));
        assertFalse(prefs().contains("LanvaTor_Username"));
        assertFalse(prefs().contains("LanvaTor_Password"));
    }

    @Test
    public void termsAreAcceptedOncePerAppVersion() throws Exception
    {
        Activity_SignIn signIn = openSignIn();
        View overlay = signIn.findViewById(R.id.termsAcceptLayout);
        View accept = signIn.findViewById(R.id.termsUseAcceptButton);
        SwitchCompat agree = signIn.findViewById(R.id.termsAcceptSwitch);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(page("terms"), shadowOf((WebView) signIn.findViewById(R.id.termsWebView)).getLastLoadDataWithBaseURL().data);
        // The accept button is clickable only while the agree switch is on; switching it on and
        // off again makes it unclickable.
        assertFalse(accept.isClickable());
        agree.performClick();
        assertTrue(accept.isClickable());
        agree.performClick();
        assertFalse(accept.isClickable());
        // Switched on again before accepting, since with the switch off the button is not
        // clickable.
        agree.performClick();
        accept.performClick();
        idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        // Acceptance is stored as the current version name rather than as a flag, which is what
        // makes it per version.
        assertEquals(versionName(), prefs().getString("LanvaTor_Terms_Accepted", null));

        // A fresh screen with the same stored version skips the overlay.
        assertEquals(View.GONE, openSignIn().findViewById(R.id.termsAcceptLayout).getVisibility());

        // A new app version asks again and clears the review request.
        prefs().edit().putString("LanvaTor_Terms_Accepted", "0.0.1").putBoolean("LanvaTor_Requested_Review", true).apply();
        assertEquals(View.VISIBLE, openSignIn().findViewById(R.id.termsAcceptLayout).getVisibility());
        assertFalse(prefs().contains("LanvaTor_Requested_Review"));
    }

    static HelpFragment helpFragment(Activity_SignIn signIn)
    {
        // Pending fragment transactions run first, so a sheet shown or closed just before is
        // already in, or gone from, the fragment list.
        signIn.getSupportFragmentManager().executePendingTransactions();
        for (Fragment fragment : signIn.getSupportFragmentManager().getFragments())
            if (fragment instanceof HelpFragment)
                return (HelpFragment) fragment;
        return null;
    }

    @Test
    public void helpSheetOpensExpandedAndClosesNotWhileSigningIn()
    {
        Activity_SignIn signIn = openSignIn();
        signIn.findViewById(R.id.helpText).performClick();
        idle(500);
        HelpFragment help = helpFragment(signIn);
        assertNotNull(help);
        assertTrue(help.getDialog().isShowing());
        FrameLayout sheet = help.getDialog().findViewById(R.id.design_bottom_sheet);
        // The sheet opens fully expanded, not at its peek height.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(page("about"), shadowOf((WebView) help.getView().findViewById(R.id.helpWebView)).getLastLoadDataWithBaseURL().data);

        help.getView().findViewById(R.id.closeDialogButton).performClick();
        idle(500);
        assertNull(helpFragment(signIn));

        // Once a sign-in is under way, a tap on help adds no fragment, even after the pending
        // transactions have run.
        typeSignIn(signIn, site(), USER, PASS);
        signIn.findViewById(R.id.helpText).performClick();
        assertNull("no help while signing in", helpFragment(signIn));
        next(signIn, Activity_EventsList.class);
    }

    @Test
    public void loadingOverlayShowsPercentageDuringFullDownloadAndTheAnswerDismissesIt()
    {
        Activity_SignIn signIn = openSignIn();
        typeSignIn(signIn, site(), USER, PASS);
        next(signIn, Activity_EventsList.class);
        // All four of the site's events must be loaded before the full download is requested.
        waitFor("events", () -> CheckinManager.getInstance().eventsByUrl.get(site()).size() == 4);
        // The events list's resume task clears the chosen event 300 ms (real time) after onResume.
        sleep(500);
        idle(100);
        // The result is ignored: the call only drains the intents started so far, so the overlay's
        // intent is the one left for next.
        started(signIn, Activity_LoadingOverlay.class);

        // Delivered at once (as Settings' broadcast would be), so the overlay the request starts
        // exists before any answer comes in.
        LocalBroadcastManager.getInstance(context()).sendBroadcastSync(new Intent("DownloadAllData"));
        Activity_LoadingOverlay overlay = next(signIn, Activity_LoadingOverlay.class);
        // The overlay starts with the loading text; a percentage is added on a new line as events
        // arrive.
        assertTrue(text(overlay, R.id.txtOverlay).startsWith(string(R.string.loading_data)));
        waitFor("overlay dismissed", overlay::isFinishing);
        // Four events: the last one makes 100%.
        assertEquals(string(R.string.loading_data) + "\n100%", text(overlay, R.id.txtOverlay));
        // allOfflineDataLoaded is set once the full download has finished.
        assertTrue(CheckinManager.getInstance().allOfflineDataLoaded);
    }

    @Test
    public void signOutBringsBackSignInWithItsIntroAndClosesOtherScreens()
    {
        Activity_SignIn signIn = openSignIn();
        typeSignIn(signIn, site(), USER, PASS);
        Activity_EventsList events = next(signIn, Activity_EventsList.class);
        idle(1000);

        // Sent synchronously, so the sign-out has already run when the assertions below check it.
        LocalBroadcastManager.getInstance(context()).sendBroadcastSync(new Intent("SignOut"));
        // The form is back in its pre-intro state, and the intro then opens it again.
        View panel = signIn.findViewById(R.id.signInLayout);
        // A weight and alpha of zero are the form's pre-intro state, in which the panel and the
        // URL field are hidden.
        assertEquals(0f, ((LinearLayout.LayoutParams) panel.getLayoutParams()).weight, 0.001f);
        assertEquals(0f, signIn.findViewById(R.id.urlLayout).getAlpha(), 0.001f);
        assertEquals("", CheckinManager.getInstance().username);
        // Five seconds of looper time covers the intro's animations and the events list finishing.
        idle(5000);
        assertEquals(1f, ((LinearLayout.LayoutParams) panel.getLayoutParams()).weight, 0.001f);
        assertTrue(events.isFinishing());
        assertEquals(1f, signIn.findViewById(R.id.urlLayout).getAlpha(), 0.01f);
        // The site stays in the URL field after sign-out, even though the manager's username is
        // cleared.
        assertEquals(site(), text(signIn, R.id.urlTextField));
        // Remember is on, but after a sign-out the intro does not sign in again by itself.
        assertFalse(started(signIn, Activity_EventsList.class));
    }

    @Test
    public void moreThanAnHourAwaySignsOutOnlyWithRememberOff()
    {
        prefs().edit().putBoolean("LanvaTor_Remember", false).apply();
        Activity_SignIn signIn = openSignIn();
        // One screen runs both cases, remember off first and then on; the sign-out in the first
        // pass brings the form back for the second.
        for (boolean remember : new boolean[] {false, true})
        {
            prefs().edit().putBoolean("LanvaTor_Remember", remember).apply();
            typeSignIn(signIn, site(), USER, PASS);
            ActivityController<Activity_EventsList> events = nextController(signIn, Activity_EventsList.class);
            idle(1000);
            // Pausing the events list stores the time it was left, which the next line requires to
            // be positive.
            events.pause();
            long left = prefs().getLong("LanvaTor_Last_Active_Time", 0);
            assertTrue(left > 0);
            // Moving that time back by 3601 puts it just past the hour that the test name refers
            // to.
            prefs().edit().putLong("LanvaTor_Last_Active_Time", left - 3601).apply();
            events.resume();
            if (!remember)
            {
                waitFor("auto sign-out", () -> events.get().isFinishing());
                assertEquals("", CheckinManager.getInstance().username);
                // Gives the intro time to bring the form back before the remember-on pass types
                // into it.
                idle(5000);
            }
            else
            {
                // Both real time and looper time pass, so a sign-out, had one been started, would
                // already show.
                sleep(1000);
                idle(1000);
                assertFalse(events.get().isFinishing());
            }
        }
    }
}
