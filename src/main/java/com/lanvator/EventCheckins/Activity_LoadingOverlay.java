/*
 * Full-screen loading overlay that shows a loading message. On each local UpdateLoadingText
 * broadcast it appends the percentage of events loaded so far, read from CheckinManager. It stores
 * itself in the static current field when created, so other code can reach it to call dismiss. It
 * ignores the back button, so the user cannot leave it while loading.
 */
package com.lanvator.EventCheckins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

import java.util.ArrayList;

public class Activity_LoadingOverlay extends Activity
{
    public static Activity_LoadingOverlay current;

    private final BroadcastReceiver textReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            TextView overlayText = findViewById(R.id.txtOverlay);
            String loadingMsg = getResources().getString(R.string.loading_data);

            // currentEventIndex counts from zero, so 1 is added to include the event in progress.
            // Example: index 2 of 8 events gives ceil(3 / 8 * 100) = ceil(37.5) = 38%.
            double index = CheckinManager.getInstance().currentEventIndex + 1.0;
            ArrayList events = (ArrayList) CheckinManager.getInstance().eventsByUrl.get(CheckinManager.getInstance().siteUrl);
            // Throws NullPointerException when no event list is stored for the current site URL.
            Objects.requireNonNull(events);
            double totalSize = events.size();
            int progress = (int) Math.ceil((index / totalSize) * 100);

            loadingMsg += "\n" + progress + "%";
            overlayText.setText(loadingMsg);
        }
    };

    void dismiss()
    {
        finish();
        // Slides the overlay down on close, the reverse of the slide-up set in onCreate.
        overridePendingTransition(R.anim.none, R.anim.slide_down);
    }

    @Override
    public void onCreate(Bundle savedInstanceData)
    {
        super.onCreate(savedInstanceData);

        setContentView(R.layout.activity_overlay);
        current = this;

        TextView overlayText = findViewById(R.id.txtOverlay);
        String loadingMsg = getResources().getString(R.string.loading_data);
        overlayText.setText(loadingMsg);

        // The receiver is registered only for this activity's lifetime and is removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(textReceiver, new IntentFilter("UpdateLoadingText"));
        overridePendingTransition(R.anim.slide_up, R.anim.none);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(textReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // do nothing
        // override parent functionality
    }
}
