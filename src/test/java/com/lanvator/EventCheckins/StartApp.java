/*
 * Launches whatever activity the manifest marks as the launcher and steps the main looper with
 * run. If the terms overlay is showing, it turns on the agree switch and accepts, then draws the
 * window into a PNG with save. With the site property set, it fills the form, polls for the
 * activity the sign-in starts, builds that screen from its intent, and draws it too.
 */
package com.lanvator.EventCheckins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host harness that starts the app (README): it launches the manifest's launcher activity
 * under Robolectric, accepts the terms on a first start, and saves a picture of its window to target/screen.png. Given -Dsite, -Duser
 * and -Dpass, it signs in there and saves the events list to target/screen-events.png.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        run(5000);
        // A first start asks for the terms: accept them as a person would.
        if (activity.findViewById(R.id.termsAcceptLayout).getVisibility() == View.VISIBLE)
        {
            ((CompoundButton) activity.findViewById(R.id.termsAcceptSwitch)).setChecked(true);
            activity.findViewById(R.id.termsUseAcceptButton).performClick();
            run(3000);
        }
        save(activity, "target/screen.png");

        String site = System.getProperty("site");
        if (site == null || site.isEmpty())
            return;
        ((TextView) activity.findViewById(R.id.urlTextField)).setText(site);
        ((TextView) activity.findViewById(R.id.usernameTextField)).setText(System.getProperty("user", ""));
        ((TextView) activity.findViewById(R.id.passwordTextField)).setText(System.getProperty("pass", ""));
        activity.findViewById(R.id.buttonLayout).performClick();
        Intent next = null;
        // Polls up to 400 times 50 ms, twenty seconds of looper time, for the activity the sign-in
        // starts; if none starts, the run ends with only the first picture saved.
        for (int i = 0; i < 400 && next == null; i++)
        {
            run(50);
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null)
            return;
        // Under Robolectric a started activity is only recorded, so the events list is built here
        // from the captured intent.
        Activity events = Robolectric.buildActivity(Activity_EventsList.class, next).setup().get();
        for (int i = 0; i < 100; i++)
            run(50);
        save(events, "target/screen-events.png");
    }

    static void run(long ms) throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The short real sleep lets work on other threads move on between looper steps.
        Thread.sleep(10);
    }

    static void save(Activity activity, String path) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1, because createBitmap rejects a zero size, which a
        // window that has not been laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
