/*
 * Shows the list of events, lets the user filter, sort and search it, and opens a tickets screen
 * for a tapped event or a ticket screen after a scan. Shared state lives in the CheckinManager
 * singleton: current event, scanned barcode, offline mode and timestamp, colours and wording
 * overrides. The manager reports back through local broadcasts, which the receivers here turn into
 * list refreshes, error dialogs, offline-banner animations and adapter swaps. Every list update
 * passes the same filter key, sort key and search query to both adapters, so switching list style
 * never shows stale rows. The first load that finds rows fades them in one by one, and later loads
 * skip that.
 */
package com.lanvator.EventCheckins;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;

/**
 * Receivers are registered in onCreate and unregistered in onDestroy, so they only fire while this
 * activity exists.
 */
public class Activity_EventsList extends BackgroundUpdateActivity {

    /**
     * Full-style list adapter. Used when CheckinManager.listStyle is false, and always the source
     * of the tapped Event in the item click handler.
     */
    private AttendeeListAdapter eventAdapter;

    /**
     * Compact list adapter, shown when CheckinManager.listStyle is true. It is kept filtered and
     * sorted alongside eventAdapter so either can be swapped in at any time.
     */
    private CheckinListAdapter compactEventAdapter;

    private ListView listView;

    private SwipeRefreshLayout refreshLayout;

    private SearchView searchView;

    private Spinner filterSpinner;

    private Spinner sortSpinner;

    /**
     * Dropdown adapters that also track the selected row, so the open dropdown can mark the
     * current choice.
     */
    private FilterListAdapter filterAdapter;

    private FilterListAdapter sortAdapter;

    /**
     * Current filter key from R.array.events_filter_keys, not the displayed label; starts as
     * events_allEvents.
     */
    private String filter;

    /**
     * Current sort key from R.array.events_sort_keys; starts as events_sortName.
     */
    private String sort;

    private FrameLayout offlineBanner;

    private TextView lastSyncText;

    /**
     * Stays true until onEventsLoaded sees at least one row, so an empty first load lets the next
     * load retry the staggered fade-in. While true, onResume neither opens a scanned ticket nor
     * clears the current event.
     */
    private boolean firstLoad = true;

    /**
     * True while the staggered fade-in runs. onResume then leaves the selected-row highlight in
     * place instead of resetting it.
     */
    private boolean animatingItems = false;

    /**
     * Set in onResume and cleared in onPause; showAlertDialog drops dialogs while it is false.
     */
    private boolean resumed = false;

    /**
     * Collapses the banner from its measured height down to zero over 300 ms, then sets it GONE so
     * it takes no space.
     */
    private void hideOfflineBanner() {

        runOnUiThread(new Runnable() {
            public void run() {

                // dpToPx(0.001f) truncates to 0 px on any normal density (0.001 × 3.0 = 0.003 →
                // 0), so the end height is zero.
                ValueAnimator slideAnimator = ValueAnimator.ofInt(offlineBanner.getMeasuredHeight(),dpToPx(0.001f));

                slideAnimator.setInterpolator(new DecelerateInterpolator());

                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = offlineBanner.getLayoutParams();
                        layoutParams.height = value.intValue();
                        offlineBanner.setLayoutParams(layoutParams);
                    }
                });

                slideAnimator.setDuration(300);

                slideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Set only when the animation ends, so the shrinking banner stays visible
                        // while it shrinks.
                        offlineBanner.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                slideAnimator.start();
            }
        });
    }

    /**
     * Launches the review card only if the request task succeeded. A failed request is dropped
     * without any message.
     */
    private static void launchReviewFlow(ReviewManager reviewManager, Activity activity, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewManager.launchReviewFlow(activity, (ReviewInfo) task.getResult());
        }
    }

    /**
     * Opens the ticket for the scanned barcode. onResume only calls it when scannedBarcode is
     * non-empty and currentEvent is non-null, since both are read here.
     */
    private void openTicket() {

        Intent intent = new Intent(Activity_EventsList.this, Activity_Ticket.class);

        intent.putExtra("LanvaTorProductID", CheckinManager.getInstance().currentEvent.productId);
        intent.putExtra("LanvaTorTicketID", CheckinManager.getInstance().scannedBarcode);

        startActivity(intent);

        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Asks for an in-app review at most once, after the stored check-in count reaches 20. For
     * example, a count of 19 does nothing. A count of 20 with no prior request marks the request
     * as made, deletes the count and starts the review flow. A missing key counts as false or 0.
     */
    private void requestReviewIfEligible() {

        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.sharedPreferencesFileKey), 0);

        boolean requestedReview = false;
        int checkinCount = 0;

        if (sharedPreferences.contains("LanvaTor_Requested_Review")) {
            requestedReview = sharedPreferences.getBoolean("LanvaTor_Requested_Review", false);
        }

        if (sharedPreferences.contains("LanvaTor_Checkin_Count")) {
            checkinCount = sharedPreferences.getInt("LanvaTor_Checkin_Count", 0);
        }

        if (!requestedReview && checkinCount >= 20) {

            // The flag is stored before the flow is requested, so a failed or dismissed request is
            // never retried.
            sharedPreferences.edit().putBoolean("LanvaTor_Requested_Review", true).apply();
            sharedPreferences.edit().remove("LanvaTor_Checkin_Count").apply();

            ReviewManager reviewManager = ReviewManagerFactory.create(this);

            Task<ReviewInfo> request = reviewManager.requestReviewFlow();

            request.addOnCompleteListener(task -> {

                launchReviewFlow(reviewManager, Activity_EventsList.this, task);

            });
        }
    }

    /**
     * Writes "offline since <time>" into the banner, makes it visible, then grows it from zero to
     * the offline_banner_height dimension over 300 ms.
     */
    private void showOfflineBanner() {

        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {

                // offlineTimestamp holds seconds (see goOfflineReceiver), so it is multiplied by
                // 1000 to give the milliseconds DateUtils expects. Only the time of day is shown.
                String dateString = DateUtils.formatDateTime(activity, CheckinManager.getInstance().offlineTimestamp * 1000, DateUtils.FORMAT_SHOW_TIME);

                lastSyncText.setText(getResources().getString(R.string.offline_since) + " " + dateString);
                offlineBanner.setVisibility(View.VISIBLE);

                ValueAnimator slideAnimator = ValueAnimator.ofInt(dpToPx(0.001f),(int)getResources().getDimension(R.dimen.offline_banner_height));

                slideAnimator.setInterpolator(new DecelerateInterpolator());

                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = offlineBanner.getLayoutParams();
                        layoutParams.height = value.intValue();
                        offlineBanner.setLayoutParams(layoutParams);
                    }
                });

                slideAnimator.setDuration(300);

                slideAnimator.start();


            }
        });
    }

    /**
     * Handles a failed events load. The refresh spinner stops 300 ms later, the list is un-dimmed
     * and the error is shown. The dialog is skipped when the activity is not resumed.
     */
    public void showErrorAndStopRefreshing(String title, String message) {

        // A one-shot scheduler thread delays the spinner stop; the task hops back to the UI thread
        // because views may only be touched there.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

        Runnable runnable2 = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        };

        executorService.schedule(runnable2, 300, TimeUnit.MILLISECONDS);
        // Shutting down still runs the scheduled task, then lets the thread end.
        executorService.shutdown();

        // Undo the pull-to-refresh dim, as onEventsLoaded does, or the old list stays dimmed.
        listView.animate().alpha(1.0f).setDuration(300);

        showAlertDialog(title, message);
    }

    /**
     * Quiet reload with no pull-to-refresh spinner, as used at the end of onCreate.
     */
    public void reloadEvents() {

        reloadEventsWithSpinner(false);
    }

    /**
     * In offline mode nothing is fetched; the stored data is only re-filtered through
     * showEventsList. Online, the spinner state is set and the manager reloads. The pull gesture
     * passes true, which dims the list to 0.2 alpha and passes false to loadEventsList, the
     * inverse of spinner. The list returns to full alpha in onEventsLoaded or
     * showErrorAndStopRefreshing.
     */
    public void reloadEventsWithSpinner(final boolean spinner) {

        if (CheckinManager.getInstance().offlineMode) {
            showEventsList();
        } else {

            // Posted to the view's queue so the spinner state is set after the layout pass, which
            // also works when called from onCreate.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(spinner);
                }
            });

            if (spinner) {
                listView.animate().alpha(0.2f).setDuration(300);
            }

            // Reload events
            CheckinManager.getInstance().loadEventsList(!spinner);
        }
    }

    /**
     * Shows a single-button alert whose OK text uses CheckinManager.appColor when set, else the
     * theme colour. appColor must be a string Color.parseColor accepts, such as "#RRGGBB", or
     * parseColor throws IllegalArgumentException.
     */
    public void showAlertDialog(String title, String message) {

        if (!resumed)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), null);

        AlertDialog alertDialog = builder.create();

        // The button only exists after show(), so its colour is set afterwards.
        alertDialog.show();

        int color = getResources().getColor(R.color.appThemeColor);

        if (!CheckinManager.getInstance().appColor.equals("")) {
            color = Color.parseColor(CheckinManager.getInstance().appColor);
        }

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }

    // Receivers

    private BroadcastReceiver signedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Close the activity
            Activity_EventsList.this.finish();

            overridePendingTransition(R.anim.right_in, R.anim.right_out);

        }
    };

    /**
     * A load result that carries both title and message is shown as a dialog after the list
     * updates; otherwise only the list is refreshed.
     */
    private BroadcastReceiver doneLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("title") != null && intent.getStringExtra("message") != null) {
                onEventsLoaded(intent.getStringExtra("title"), intent.getStringExtra("message"));
            } else {
                showEventsList();
            }
        }
    };

    private BroadcastReceiver eventsListErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            showErrorAndStopRefreshing(intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
    };

    /**
     * On request, hands off to the manager to fetch data for all events. This screen does not
     * itself wait for the result.
     */
    private BroadcastReceiver downloadAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Load all event data
            CheckinManager.getInstance().loadAllEvents();
        }
    };

    /**
     * Records the moment the app went offline, in seconds since the epoch, before the banner
     * formats it.
     */
    private BroadcastReceiver goOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            CheckinManager.getInstance().offlineTimestamp = System.currentTimeMillis() / 1000;
            showOfflineBanner();
        }
    };

    /**
     * The dialog needs both extras; the banner is hidden either way.
     */
    private BroadcastReceiver goOnlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("title") != null && intent.getStringExtra("message") != null) {
                showAlertDialog(intent.getStringExtra("title"), intent.getStringExtra("message"));
            }

            hideOfflineBanner();
        }
    };

    /**
     * Re-applies the list style after the settings sheet closes. Both adapters are already
     * filtered, so swapping needs no reload.
     */
    private BroadcastReceiver settingsClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (CheckinManager.getInstance().listStyle) {
                listView.setAdapter(compactEventAdapter);
            } else {
                listView.setAdapter(eventAdapter);
            }
        }
    };

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Swallow the back button on this screen
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_events_list);

        // Brand colour: the theme colour unless CheckinManager.appColor is set. It is used for the
        // spinner, the banner and the settings link.
        int color = getResources().getColor(R.color.appThemeColor);

        if (!CheckinManager.getInstance().appColor.equals("")) {
            color = Color.parseColor(CheckinManager.getInstance().appColor);
        }

        listView = (ListView)findViewById(R.id.eventListView);

        if (listView != null) {
            // The list starts invisible; onEventsLoaded fades it and its rows in once data
            // arrives.
            listView.setAlpha(0.0f);
        }

        eventAdapter = new AttendeeListAdapter(this);

        compactEventAdapter = new CheckinListAdapter(this);

        // Tapping a row highlights it, marks the position in both adapters so either style shows
        // the selection, resolves the full Event by product id into CheckinManager.currentEvent
        // and opens the tickets list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                View border = view.findViewById(R.id.item_main_layout);

                border.setBackgroundResource(R.color.eventItemPressed);

                eventAdapter.setSelectedPosition(position);
                compactEventAdapter.setSelectedPosition(position);

                Event currentEvent = eventAdapter.getItem(position);

                CheckinManager.getInstance().currentEvent = CheckinManager.getInstance().getEventById(currentEvent.productId);

                Intent intent = new Intent(parent.getContext(), Activity_TicketsList.class);

                intent.putExtra("LanvaTorProductID", currentEvent.productId);

                startActivity(intent);

                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadEventsWithSpinner(true);
            }
        });

        refreshLayout.setColorSchemeColors(color);

        RelativeLayout addCheckinLayout = (RelativeLayout)findViewById(R.id.addCheckinLayout);

        if (addCheckinLayout != null) {
            addCheckinLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), Activity_ScanTicket.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.none);
                }
            });
        }

        offlineBanner = (FrameLayout)findViewById(R.id.offlineBanner);
        offlineBanner.setBackgroundColor(color);

        lastSyncText = (TextView)findViewById(R.id.last_synced_text);

        final Activity activity = this;
        final int buttonColor = color;

        TextView signOutLink;
        signOutLink = (TextView)findViewById(R.id.sign_out_link);

        // Despite the view id, the code shows the "go online" dialog; OK triggers
        // syncOfflineChanges 300 ms after the tap.
        signOutLink.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // The positive button posts the sync to the UI thread after a 300 ms delay, so the
                // work starts after the dialog is gone.
                builder.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(getResources().getString(R.string.go_online_title)).setMessage(getResources().getString(R.string.go_online_message)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        new Handler().postDelayed(new Runnable() {

                            public void run() {

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        CheckinManager.getInstance().syncOfflineChanges();
                                    }
                                });
                            }

                        }, 300);

                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), null);

                AlertDialog alertDialog = builder.create();

                alertDialog.show();

                if (!CheckinManager.getInstance().appColor.equals("")) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(CheckinManager.getInstance().appColor));
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
                }

                // Cancel uses the primary text colour so that only the OK button carries the brand
                // colour.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.textColorPrimary));
            }
        });

        // Each action string must match what the manager broadcasts; a mismatch means that event
        // is silently ignored.
        LocalBroadcastManager.getInstance(this).registerReceiver(signedOutReceiver, new IntentFilter("SignedOut"));
        LocalBroadcastManager.getInstance(this).registerReceiver(doneLoadingReceiver, new IntentFilter("DoneLoadingEventsList"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventsListErrorReceiver, new IntentFilter("EventsListError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadAllReceiver, new IntentFilter("DownloadAllData"));
        LocalBroadcastManager.getInstance(this).registerReceiver(goOfflineReceiver, new IntentFilter("GoOffline"));
        LocalBroadcastManager.getInstance(this).registerReceiver(goOnlineReceiver, new IntentFilter("GoOnline"));
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsClosedReceiver, new IntentFilter("SettingsClosed"));

        // Offline data is loaded before reloadEvents runs at the end of onCreate; in offline mode
        // that reload only re-filters what is loaded here.
        if (CheckinManager.getInstance().offlineMode) {
            CheckinManager.getInstance().loadOfflineData();
        }

        TextView listHeader = (TextView)findViewById(R.id.attendees_plural);
        listHeader.setText(CheckinManager.getInstance().eventOverridePlural);

        TextView settings;

        settings = (TextView)findViewById(R.id.settings_link);

        settings.setTextColor(color);

        settings.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                SettingsBottomSheet bottomSheet = new SettingsBottomSheet();
                bottomSheet.show(getSupportFragmentManager(), null);
            }
        });

        searchView = (SearchView) findViewById(R.id.actionbar_item);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                searchView.setIconified(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                // Only onQueryTextChange refilters, after jumping to the top. Submit leaves the list unchanged.
                listView.smoothScrollToPositionFromTop(0, 0, 0);

                eventAdapter.sortAndFilter(filter, sort, query);
                compactEventAdapter.filterAndSort(filter, sort, query);

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        TextView filterText = (TextView)findViewById(R.id.filter_text);

        filterSpinner = (Spinner)findViewById(R.id.filter_drop_down);

        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterSpinner.performClick();
            }
        });

        TextView showText = (TextView)findViewById(R.id.show_text);

        showText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterSpinner.performClick();
            }
        });

        // Display labels with the default plural word for events replaced by the configured plural
        // override.
        String[] array = getResources().getStringArray(R.array.events_filter_labels);

        String strings[] = new String[array.length];

        for (int i = 0 ; i < array.length ; i++) {
            strings[i] = array[i].replace(getResources().getString(R.string.item_event_plural), CheckinManager.getInstance().eventOverridePlural);
        }

        // Labels and R.array.events_filter_keys are indexed by the same position, so both arrays
        // must list the same options in the same order.
        filterAdapter = new FilterListAdapter(this,R.layout.item_ticket_check_in_filter_dropdown,strings);

        filterSpinner.setAdapter(filterAdapter);

        filter = getResources().getString(R.string.events_allEvents);

        String[] filterValues = getResources().getStringArray(R.array.events_filter_keys);

        List<String> filterList = Arrays.asList(filterValues);

        // indexOf returns -1 if the default key is missing from the keys array, which would leave
        // no row marked.
        int position = filterList.indexOf(filter);

        filterAdapter.setSelectedPosition(position);

        filterSpinner.setSelection(position);

        // Stores the key for the picked row, jumps to the top and re-filters both adapters with
        // the current search text. Choosing the multi-day or bookings filter while that feature is
        // off still applies the filter, but also shows a dialog explaining it is disabled.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                filter = getResources().getStringArray(R.array.events_filter_keys)[position];

                Analytics.getInstance().log("Set event filter to '" + filter + "'");

                listView.smoothScrollToPositionFromTop(0, 0, 0);

                eventAdapter.sortAndFilter(filter, sort, searchView.getQuery().toString());
                compactEventAdapter.filterAndSort(filter, sort, searchView.getQuery().toString());

                filterAdapter.setSelectedPosition(position);

                String[] filterValues = getResources().getStringArray(R.array.events_filter_keys);

                List<String> filterList = Arrays.asList(filterValues);

                int multidayPosition = filterList.indexOf(getResources().getString(R.string.events_multiDay));
                int bookingPosition = filterList.indexOf(getResources().getString(R.string.events_bookings));

                if (!CheckinManager.getInstance().multidayEnabled && position == multidayPosition) {
                    // Title and message get the plural override. The message match is lower-cased
                    // on both sides, so the word is found and replaced mid-sentence.
                    showAlertDialog(getResources().getString(R.string.multiday_disabled_title).replace(getResources().getString(R.string.item_event_plural), CheckinManager.getInstance().eventOverridePlural),
                            getResources().getString(R.string.multiday_disabled_message).replace(getResources().getString(R.string.item_event_plural).toLowerCase(), CheckinManager.getInstance().eventOverridePlural.toLowerCase()));
                } else if (!CheckinManager.getInstance().bookingsEnabled && position == bookingPosition) {
                    showAlertDialog(getResources().getString(R.string.bookings_disabled_title).replace(getResources().getString(R.string.item_event_plural), CheckinManager.getInstance().eventOverridePlural),
                            getResources().getString(R.string.bookings_disabled_message).replace(getResources().getString(R.string.item_event_plural).toLowerCase(), CheckinManager.getInstance().eventOverridePlural.toLowerCase()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView sortText = (TextView)findViewById(R.id.sort_text);

        sortSpinner = (Spinner)findViewById(R.id.sort_drop_down);

        sortText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortSpinner.performClick();
            }
        });

        TextView sortByText = (TextView)findViewById(R.id.sort_by_text);

        sortByText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortSpinner.performClick();
            }
        });

        String[] sortOptions = getResources().getStringArray(R.array.events_sort_labels);

        String sortOptionStrings[] = new String[sortOptions.length];

        for (int i = 0 ; i < sortOptions.length ; i++) {
            // Sort labels use the singular override (item_event), unlike the filter labels, which
            // use the plural.
            sortOptionStrings[i] = sortOptions[i].replace(getResources().getString(R.string.item_event), CheckinManager.getInstance().eventOverride);
        }

        sortAdapter = new FilterListAdapter(this,R.layout.item_ticket_check_in_filter_dropdown,sortOptionStrings);

        sortSpinner.setAdapter(sortAdapter);

        sort = getResources().getString(R.string.events_sortName);

        // As with filters, the sort labels and R.array.events_sort_keys must line up by position.
        String[] sortOptionValues = getResources().getStringArray(R.array.events_sort_keys);

        List<String> sortList = Arrays.asList(sortOptionValues);

        position = sortList.indexOf(sort);

        sortAdapter.setSelectedPosition(position);

        sortSpinner.setSelection(position);

        // Same flow as the filter listener: store the key, scroll to the top, re-sort both
        // adapters; no feature checks apply to sorting.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                sort = getResources().getStringArray(R.array.events_sort_keys)[position];

                Analytics.getInstance().log("Set event sort to '" + sort + "'");

                listView.smoothScrollToPositionFromTop(0, 0, 0);

                eventAdapter.sortAndFilter(filter, sort, searchView.getQuery().toString());
                compactEventAdapter.filterAndSort(filter, sort, searchView.getQuery().toString());

                sortAdapter.setSelectedPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        reloadEvents();
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(signedOutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneLoadingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventsListErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadAllReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goOfflineReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goOnlineReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsClosedReceiver);

        super.onDestroy();
    }

    /**
     * Cleared as soon as the activity pauses, so broadcasts handled in the background do not try
     * to show dialogs.
     */
    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    /**
     * Re-applies the list style, then runs two checks 300 ms later. If this is not the first load
     * and a scan left a barcode and an event, the ticket opens. Otherwise the current event and
     * single ticket are cleared. The second check resets the row highlight, or on the first load
     * shows the offline banner if offline.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // Chosen here as well as in settingsClosedReceiver, because the style may have changed
        // while another screen was open.
        if (CheckinManager.getInstance().listStyle) {
            listView.setAdapter(compactEventAdapter);
        } else {
            listView.setAdapter(eventAdapter);
        }

        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

        Runnable runnable = new Runnable() {
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // On the first load the shared event state is left untouched, since no row
                        // has been tapped yet.
                        if (!firstLoad) {
                            if (!CheckinManager.getInstance().scannedBarcode.equals("") && CheckinManager.getInstance().currentEvent != null) {
                                openTicket();
                            } else {
                                CheckinManager.getInstance().currentEvent = null;
                                CheckinManager.getInstance().singleTicket = null;
                            }
                        }
                    }
                });
            }
        };

        executorService.schedule(runnable, 300, TimeUnit.MILLISECONDS);
        executorService.shutdown();

        ScheduledExecutorService executorService2 = Executors.newSingleThreadScheduledExecutor();

        Runnable runnable2 = new Runnable() {
            public void run() {
                if (!firstLoad) {

                    if (!animatingItems) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // -1 clears the selection highlight left from the tapped row when
                                // returning from a detail screen.
                                eventAdapter.setSelectedPosition(-1);
                                compactEventAdapter.setSelectedPosition(-1);
                            }
                        });
                    }

                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (CheckinManager.getInstance().offlineMode) {
                                showOfflineBanner();
                            }
                        }
                    });
                }
            }
        };

        executorService2.schedule(runnable2, 300, TimeUnit.MILLISECONDS);
        executorService2.shutdown();
    }

    /**
     * Converts dp to pixels using display density, truncating toward zero: 10 dp at density 2.625
     * is 26.25, which gives 26 px.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * Refreshes the list with no result dialog.
     */
    public void showEventsList() {

        onEventsLoaded(null, null);
    }

    /**
     * Runs after every load: restores full list alpha, stops the spinner 300 ms later, re-applies
     * filter, sort and search to both adapters, plays the first-load fade-in, shows any result
     * dialog and checks review eligibility.
     */
    public void onEventsLoaded(final String title, final String message) {

        listView.animate().alpha(1.0f).setDuration(300);

        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

        Runnable runnable = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        };

        executorService.schedule(runnable, 300, TimeUnit.MILLISECONDS);
        executorService.shutdown();

        eventAdapter.sortAndFilter(filter, sort, searchView.getQuery().toString());
        compactEventAdapter.filterAndSort(filter, sort, searchView.getQuery().toString());

        // Waits 100 ms so the adapters' new rows are laid out before visible positions are read.
        listView.postDelayed(new Runnable() {
            public void run() {

                if (!firstLoad) {
                    return;
                }

                // If both adapters are empty, firstLoad stays true and the fade-in waits for a
                // later load with rows.
                if (compactEventAdapter.getCount() > 0  || eventAdapter.getCount() > 0) {

                    firstLoad = false;
                    animatingItems = true;

                    int first = listView.getFirstVisiblePosition();
                    int last = listView.getLastVisiblePosition();

                    // Rows in the visible range are hidden first, then the list itself is shown,
                    // so they do not flash before fading in.
                    for (int i = first; i <= last; i++) {

                        View child = listView.getChildAt(i);

                        if (child != null) {

                            View view = child.findViewById(R.id.item_main_layout);

                            if (view != null) {
                                view.setAlpha(0.0f);
                            }
                        }
                    }

                    listView.setAlpha(1.0f);

                    for (int i = first; i <= last; i++) {

                        View child = listView.getChildAt(i);

                        if (child != null) {

                            View view = child.findViewById(R.id.item_main_layout);

                            if (view != null) {

                                // Each row starts 80 ms after the previous: i = 0 starts at once,
                                // i = 3 after 240 ms, and each fade lasts 300 ms.
                                view.animate()
                                        .alpha(1.0f)
                                        .setDuration(300)
                                        .setStartDelay(i * 80)
                                        .setInterpolator(new DecelerateInterpolator());
                            }
                        }
                    }

                    ScheduledExecutorService executorService2 = Executors.newSingleThreadScheduledExecutor();

                    Runnable runnable2 = new Runnable() {
                        public void run() {
                            animatingItems = false;
                        }
                    };

                    // Clears animatingItems after the fade delay estimate: with last = 5 it is 300
                    // + 5 × 80 = 700 ms.
                    executorService2.schedule(runnable2, 300 + (last * 80), TimeUnit.MILLISECONDS);
                    executorService2.shutdown();
                }

            }
        }, 100);

        if (title != null && message != null) {
            showAlertDialog(title, message);
        }

        // Runs on every completed load, but requestReviewIfEligible prompts at most once.
        requestReviewIfEligible();
    }
}
