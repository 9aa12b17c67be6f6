/*
 * Base activity that runs a periodic update timer while the app is in the foreground, and can sign
 * the user out after a long absence. The timer lives in the CheckinManager singleton, so every
 * subclass instance shares it. Starting always cancels the old timer first, and onResume starts
 * one only when none exists. onPause records when the app went to the background and stops the
 * timer, unless the pause comes from this activity opening another screen. onResume reads that
 * time back and clears it. Local broadcasts named StartBackgroundUpdates and StopBackgroundUpdates
 * control the timer from elsewhere.
 */
package com.lanvator.EventCheckins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundUpdateActivity extends AppCompatActivity
{
    /**
     * Set by the startActivity overrides and cleared in onResume. While it is set, onPause skips
     * saving the time and stopping the timer, so moving between screens keeps updates running.
     */
    private boolean launchingActivity;

    private BroadcastReceiver startUpdatesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            startBackgroundUpdates();
        }
    };

    private BroadcastReceiver stopUpdatesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            stopBackgroundUpdates();
        }
    };

    void startBackgroundUpdates()
    {
        // Stopping first keeps at most one timer alive, however often this is called.
        stopBackgroundUpdates();
        // updateFrequency is in seconds, so 30 becomes 30000 ms. Zero or a negative value leaves
        // updates off, and any old timer has already been cancelled.
        int updateMs = CheckinManager.getInstance().updateFrequency * 1000;

        if (updateMs > 0)
        {
            CheckinManager.getInstance().updateTimer = new Timer();
            // lastSyncTime holds the epoch second of the next expected tick, for example now + 30.
            CheckinManager.getInstance().lastSyncTime = (System.currentTimeMillis() / 1000) + CheckinManager.getInstance().updateFrequency;

            CheckinManager.getInstance().updateTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Timer callbacks run on the timer's own thread, so the work is posted to the
                    // UI thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            CheckinManager.getInstance().lastSyncTime = (System.currentTimeMillis() / 1000) + CheckinManager.getInstance().updateFrequency;
                            CheckinManager.getInstance().pauseUpdates();
                        }
                    });
                }

            }, updateMs, updateMs);
        }
    }

    void stopBackgroundUpdates()
    {
        if (CheckinManager.getInstance().updateTimer != null)
        {
            CheckinManager.getInstance().updateTimer.cancel();
            CheckinManager.getInstance().updateTimer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(this).registerReceiver(startUpdatesReceiver, new IntentFilter("StartBackgroundUpdates"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stopUpdatesReceiver, new IntentFilter("StopBackgroundUpdates"));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startUpdatesReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopUpdatesReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (!launchingActivity)
        {
            Long curTime = System.currentTimeMillis() / 1000;

            SharedPreferences prefs = getSharedPreferences(this.getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
            // Saved in seconds since the epoch; onResume reads it back to measure how long the app
            // was away.
            prefs.edit().putLong("LanvaTor_Last_Active_Time", curTime).apply();
            stopBackgroundUpdates();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Long curTime = System.currentTimeMillis() / 1000;
        SharedPreferences prefs = getSharedPreferences(this.getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
        // Defaulting to curTime gives a gap of 0 when no pause was recorded, so a fresh start
        // never leads to sign-out. Removing the key means each absence is counted only once.
        long lastActiveTime = prefs.getLong("LanvaTor_Last_Active_Time", curTime);
        prefs.edit().remove("LanvaTor_Last_Active_Time").apply();

        // Applies after more than 3600 seconds away: paused at 1000 and resumed at 4700 gives
        // 3700, which qualifies.
        if ((curTime - lastActiveTime) > 3600)
        {
            if (!CheckinManager.getInstance().username.equals("") && !CheckinManager.getInstance().password.equals(""))
            {
                // If "remember" is not set, sign out:
                if (!prefs.contains("LanvaTor_Remember") || (!prefs.getBoolean("LanvaTor_Remember", false)))
                {
                    // The SignOut broadcast goes out 500 ms later on a separate scheduler thread,
                    // through the application context.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("SignOut"));
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                    // Shutting down still runs the scheduled task, then lets the thread end.
                    scheduler.shutdown();
                }
            }
        }

        launchingActivity = false;

        // A timer that kept running across a screen change is left as it is and not restarted.
        if (CheckinManager.getInstance().updateTimer == null)
        {
            startBackgroundUpdates();
        }
    }

    @Override
    public void startActivity(Intent intent)
    {
        launchingActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        launchingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }
}
