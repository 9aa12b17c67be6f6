/*
 * Shows one ticket's details and lets staff change its check-in status. onCreate resolves the
 * event and ticket from intent extras and CheckinManager's shared state (currentEvent,
 * singleTicket, selectedDay), wires the buttons, day filter spinner, custom action bar and local
 * broadcast receivers, then calls bindTicket. bindTicket fills the native views and builds an HTML
 * table that it loads into the WebView. The status buttons call CheckinManager.checkIn, which
 * answers with "DoneUpdatingTicketStatus" or "TicketError" broadcasts that rebind the screen or
 * show a dialog. "GoOffline" and "GoOnline" broadcasts expand or collapse an offline banner, and
 * onDestroy unregisters every receiver and clears singleTicket.
 */
package com.lanvator.EventCheckins;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Renders the Activity Ticket screen of the app
 */
public class Activity_Ticket extends BackgroundUpdateActivity {
    /**
     * Set once in onCreate, from CheckinManager.singleTicket or from the matching entry in
     * product.tickets. bindTicket reads it without a null check, so it must be set before
     * bindTicket first runs.
     */
    private Ticket ticket;
    /**
     * The event whose name, dates, override labels, type and ticket list the screen reads;
     * currentEvent wins over a lookup by the intent's product ID.
     */
    private Event product;
    /**
     * Taken from the intent. It may hold either the raw or the formatted ticket ID, and it is
     * passed unchanged to checkIn by all three status buttons.
     */
    private String ticketId;
    /**
     * Scrolled back to the top before each status change request.
     */
    private ScrollView scrollView;
    private LinearLayout statusLayout;
    private TextView nameView;
    private TextView statusView;
    private TextView eventNameView;
    private TextView dateView;
    private TextView labelView;
    private TextView codeView;
    private TextView valueView;
    private LinearLayout timeLayout;
    private TextView timeView;
    private TextView seatView;
    private TextView typeView;
    private LinearLayout bookingLayout;
    private TextView bookingFirstView;
    private TextView bookingSecondView;
    private TextView bookingThirdView;
    private TextView bookingFourthView;
    private LinearLayout extrasLayout;
    private TextView extraLabelView;
    private TextView extraSubLabelView;
    private TextView extraValueView;
    private TextView extraSubValueView;
    /**
     * Shows attendee and purchaser details as generated HTML, styled by TicketWebViewClient after
     * each load.
     */
    private WebView webView;
    /**
     * Row holding the day filter spinner. It is shown only for multiday tickets with a quantity
     * above one, and its height is animated open.
     */
    private RelativeLayout filterLayout;
    private TextView selectionView;
    private Spinner spinner;
    /**
     * Offline banner. Its height is animated between zero and the offline_banner_height dimension,
     * and it is tinted with the app color.
     */
    private FrameLayout bannerLayout;
    private TextView bannerTextView;

    /**
     * Closes the screen with the slide-out animation when a "SignedOut" broadcast arrives.
     */
    private BroadcastReceiver signedOutReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    };

    /**
     * Passes the title and message extras of a "TicketError" broadcast to the dialog; checkIn is
     * given this action name as its error action.
     */
    private BroadcastReceiver ticketErrorReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            showError(intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
    };

    /**
     * Fires on the success action name that updateTicketStatus passes to checkIn. bindTicket
     * rereads this.ticket, so the screen shows whatever status that shared Ticket object holds at
     * that moment.
     */
    private BroadcastReceiver doneUpdatingReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            refreshTicket();
        }
    };

    /**
     * A "DownloadAllData" broadcast closes the screen the same way a sign-out does.
     */
    private BroadcastReceiver downloadAllReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    };

    /**
     * Expands the offline banner with an animation when the app goes offline.
     */
    private BroadcastReceiver goOfflineReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            showBanner();
        }
    };

    /**
     * The dialog appears only when both title and message extras are present; the banner collapses
     * in either case.
     */
    private BroadcastReceiver goOnlineReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("title") != null && intent.getStringExtra("message") != null) {
                showMessageDialog(intent.getStringExtra("title"), intent.getStringExtra("message"));
            }

            collapseBanner();
        }
    };

    /**
     * Helper method to animate and hide the offline banner
     */
    private void collapseBanner() {
        // Runs on the UI thread because it changes layout params, so it is safe to call from a
        // receiver or a background callback.
        runOnUiThread(new Runnable() {
            public void run() {
                // Starts from the banner's current measured height, so a collapse works from
                // whatever height the banner has now. The target dpToPx(0.001) truncates to 0; for
                // example, 0.001 × 3.0 density = 0.003, which becomes 0.
                ValueAnimator anim = ValueAnimator.ofInt(Activity_Ticket.this.bannerLayout.getMeasuredHeight(), dpToPx((float) 0.001));
                anim.setInterpolator(new DecelerateInterpolator());

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = Activity_Ticket.this.bannerLayout.getLayoutParams();
                        // Assigning the new height and then calling setLayoutParams requests a new
                        // layout. Changing the params object alone would not resize the banner on
                        // screen.
                        layoutParams.height = val;
                        Activity_Ticket.this.bannerLayout.setLayoutParams(layoutParams);
                    }
                });

                anim.setDuration(300);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // GONE is set only when the animation ends, so the shrink stays visible
                        // while it runs. A cancelled animation leaves the banner VISIBLE at its
                        // partial height, because onAnimationCancel does nothing.
                        Activity_Ticket.this.bannerLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) { }
                    @Override
                    public void onAnimationRepeat(Animator arg0) { }
                    @Override
                    public void onAnimationStart(Animator arg0) { }
                });

                anim.start();
            }
        });
    }

    /**
     * Helper method to animate and show the offline banner
     */
    private void showBanner() {
        // Always animates. onResume calls displayBanner(false) directly, so a resumed screen shows
        // the banner at once without replaying the animation.
        displayBanner(true);
    }

    /**
     * Display the banner
     * @param animated
     */
    private void displayBanner(boolean animated) {
        // offlineTimestamp is in seconds and is multiplied by 1000 for milliseconds; for example,
        // 60 becomes 60000. FORMAT_SHOW_TIME shows only the time of day.
        String modifiedDate = DateUtils.formatDateTime(this, CheckinManager.getInstance().offlineTimestamp * 1000L, DateUtils.FORMAT_SHOW_TIME);
        this.bannerTextView.setText(this.getResources().getString(R.string.offline_since) + ' ' + modifiedDate);
        // The banner is made visible before its height is set, so the animated path grows it from
        // a visible zero height.
        this.bannerLayout.setVisibility(View.VISIBLE);

        if (animated == true) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Grows from 0 px (dpToPx(0.001) truncates to 0) up to the
                    // offline_banner_height dimension over 300 ms, with deceleration.
                    ValueAnimator anim = ValueAnimator.ofInt(dpToPx((float) 0.001), (int) Activity_Ticket.this.getResources().getDimension((R.dimen.offline_banner_height)));
                    anim.setInterpolator(new DecelerateInterpolator());

                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = Activity_Ticket.this.bannerLayout.getLayoutParams();
                            layoutParams.height = val;
                            Activity_Ticket.this.bannerLayout.setLayoutParams(layoutParams);
                        }
                    });

                    anim.setDuration(300);
                    anim.start();
                }
            });
        } else {
            // The non-animated path jumps straight to the full banner height.
            ViewGroup.LayoutParams layoutParams = this.bannerLayout.getLayoutParams();
            layoutParams.height = (int) Activity_Ticket.this.getResources().getDimension((R.dimen.offline_banner_height));
            this.bannerLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Convert density-independent pixels to screen pixels
     * @param pixel
     * @return int
     */
    public int dpToPx(float pixel) {
        // Multiplies dp by the display density and truncates toward zero. For example, 16 dp at
        // density 2.75 gives 44.0, so 44 px, and 0.001 dp at any normal density gives 0.
        return (int) (pixel * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Encode a text value for inclusion in the ticket HTML
     * @param value
     * @return String
     */
    private static String htmlText(String value) {
        // String.valueOf turns a null value into the text "null" instead of throwing. htmlEncode
        // escapes <, >, &, and both quote kinds, so the result can sit in element text and inside
        // the single-quoted href attributes bindTicket writes.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Refresh the data being displayed
     */
    public void refreshTicket() {
        // Posts bindTicket to the UI thread, since bindTicket touches views and the WebView;
        // callers on any thread can use this.
        runOnUiThread(new Runnable() {
            public void run() {
                bindTicket();
            }
        });
    }

    /**
     * Display a message dialog
     * @param title
     * @param message
     */
    public void showMessageDialog(String title, String message) {
        // Builds and shows the dialog on the UI thread. The positive button is recolored only
        // after show(), because AlertDialog.getButton returns null until the dialog has been
        // created.
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                AlertDialog alertDialog;

                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), null);

                alertDialog = builder.create();
                alertDialog.show();

                int primaryColor = getResources().getColor(R.color.appThemeColor);

                // An empty appColor means no custom color, so the theme color stays. A non-empty
                // value must be a format Color.parseColor accepts, such as "#RRGGBB", or it
                // throws.
                if (CheckinManager.getInstance().appColor.equals("") == false) {
                    primaryColor = Color.parseColor(CheckinManager.getInstance().appColor);
                }

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(primaryColor);
            }
        });
    }

    /**
     * Display an error dialog
     * @param title
     * @param message
     */
    public void showError(String title, String message) {
        // Errors use the same dialog as plain messages.
        showMessageDialog(title, message);
    }

    /**
     * Update ticket with passed status
     * @param ticketId
     * @param newStatus
     */
    public void updateTicketStatus(String ticketId, String newStatus) {
        int x = 0;
        int y = 0;
        // Scrolls the page back to the top before the check-in request is sent.
        this.scrollView.smoothScrollTo(x, y);

        final String _ticketId = ticketId;
        final String _newStatus = newStatus;
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                // The success and error action names given here must match the IntentFilters of
                // doneUpdatingReceiver and ticketErrorReceiver. Renaming either side breaks the
                // round trip that refreshes the screen or shows the error.
                CheckinManager.getInstance().checkIn(_ticketId, _newStatus, "DoneUpdatingTicketStatus", "TicketError", null, activity);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system back gesture exits with the same slide-out animation as the action bar's
        // close and back buttons.
        this.getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }
                });

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Clears the shared scannedBarcode each time a ticket screen opens.
        CheckinManager.getInstance().scannedBarcode = "";

        final String productId = this.getIntent().getStringExtra("LanvaTorProductID");

        // currentEvent takes priority; the product ID from the intent is used only when no current
        // event is set.
        if (CheckinManager.getInstance().currentEvent != null) {
            this.product = CheckinManager.getInstance().currentEvent;
        } else {
            this.product = CheckinManager.getInstance().getEventById(productId);
        }

        this.ticketId = this.getIntent().getStringExtra("LanvaTorTicketID");

        // With no singleTicket, the ticket is found by a linear search of the event's tickets. The
        // intent's ID must match one of them, since this.ticket is used unchecked later in
        // onCreate and in bindTicket.
        if (CheckinManager.getInstance().singleTicket == null) {
            for (Ticket t : this.product.tickets) {
                // Matches either the raw or the formatted ID, and the first match wins.
                if (t.ticketId.equals(this.ticketId) == true || t.formattedTicketId.equals(this.ticketId) == true) {
                    this.ticket = t;
                    break;
                }
            }
        } else {
            // A singleTicket set elsewhere is used as is and skips the search; onDestroy clears it
            // again.
            this.ticket = CheckinManager.getInstance().singleTicket;
        }

        this.setContentView(R.layout.activity_ticket);

        // The app color (or the theme color when appColor is empty) tints the offline banner and
        // the action bar buttons.
        int color = this.getResources().getColor(R.color.appThemeColor);

        if (CheckinManager.getInstance().appColor.equals("") == false) {
            color = Color.parseColor(CheckinManager.getInstance().appColor);
        }

        LinearLayout infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventInfoFragment eventInfoFragment = new EventInfoFragment();
                eventInfoFragment.show(Activity_Ticket.this.getSupportFragmentManager(), null);
            }
        });

        // Get Views
        this.scrollView = findViewById(R.id.scrollView);
        this.statusLayout = findViewById(R.id.statusLayout);
        this.nameView = findViewById(R.id.nameView);
        this.statusView = findViewById(R.id.statusView);
        this.eventNameView = findViewById(R.id.eventNameView);
        this.dateView = findViewById(R.id.dateView);
        this.labelView = findViewById(R.id.labelView);
        this.codeView = findViewById(R.id.codeView);
        this.valueView = findViewById(R.id.valueView);
        this.timeLayout = findViewById(R.id.timeLayout);
        this.timeView = findViewById(R.id.timeView);
        this.seatView = findViewById(R.id.seatView);
        this.typeView = findViewById(R.id.typeView);
        this.bookingLayout = findViewById(R.id.bookingLayout);
        this.bookingFirstView = findViewById(R.id.bookingFirstView);
        this.bookingSecondView = findViewById(R.id.bookingSecondView);
        this.bookingThirdView = findViewById(R.id.bookingThirdView);
        this.bookingFourthView = findViewById(R.id.bookingFourthView);
        this.extrasLayout = findViewById(R.id.extrasLayout);
        this.extraLabelView = findViewById(R.id.extraLabelView);
        this.extraSubLabelView = findViewById(R.id.extraSubLabelView);
        this.extraValueView = findViewById(R.id.extraValueView);
        this.extraSubValueView = findViewById(R.id.extraSubValueView);
        this.webView = findViewById(R.id.webView);
        this.filterLayout = findViewById(R.id.filterLayout);
        this.selectionView = findViewById(R.id.selectionView);
        TextView validButton = findViewById(R.id.validButton);
        TextView invalidButton = findViewById(R.id.invalidButton);
        TextView reprintButton = findViewById(R.id.reprintButton);
        LinearLayout infoLayout = findViewById(R.id.infoLayout);

        // Shows infoLayout and makes the WebView INVISIBLE, which keeps its space in the layout.
        // bindTicket still builds and loads the HTML either way.
        if (CheckinManager.getInstance().hidePersonalInfo == true) {
            infoLayout.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.INVISIBLE);
        }

        // JavaScript is needed for the style and setNightMode scripts that TicketWebViewClient
        // runs after each page load.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new TicketWebViewClient(this));

        // Initialize filter spinner
        this.spinner = findViewById(R.id.spinner);

        // A tap anywhere on the filter row opens the spinner's dropdown.
        this.filterLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity_Ticket.this.spinner.performClick();
            }
        });

        // Holds one entry per day plus "All" at position 0. For example, numDays "3" gives
        // ["All","1","2","3"], so spinner position i means day i, and the day number can be used
        // directly as a position further down.
        String[] items = new String[CheckinManager.getInstance().parseIntSafe(this.product.numDays) + 1];
        items[0] = "All";

        for (int i = 1; i < items.length; i++) {
            items[i] = i + "";
        }

        final FilterListAdapter dataAdapter = new FilterListAdapter(this, R.layout.item_ticket_check_in_filter_dropdown, items);
        dataAdapter.setDropDownViewResource(R.layout.item_ticket_check_in_filter_dropdown);

        this.spinner.setAdapter(dataAdapter);

        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen day is stored in CheckinManager.selectedDay, so it carries over to
                // other screens and drives bindTicket's per-day status lookup.
                String item = Activity_Ticket.this.spinner.getSelectedItem().toString();
                CheckinManager.getInstance().selectedDay = item;

                if (item.equals("All") == true) {
                    // The label is currentEvent.dayOverride followed by the day, such as
                    // "<dayOverride>: 2", or the localized "all" text for position 0.
                    Activity_Ticket.this.selectionView.setText(CheckinManager.getInstance().currentEvent.dayOverride + ": " + Activity_Ticket.this.getResources().getString(R.string.ticket_day_all));
                } else {
                    Activity_Ticket.this.selectionView.setText(CheckinManager.getInstance().currentEvent.dayOverride + ": " + item);
                }

                // Tells the adapter which row to mark as selected, then rebinds so the status
                // reflects the new day.
                dataAdapter.setSelectedPosition(i);
                Activity_Ticket.this.bindTicket();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Display filter spinner if unit has multiple days
        if (CheckinManager.getInstance().multidayEnabled == true && CheckinManager.getInstance().parseIntSafe(this.ticket.quantity) > 1) {
            this.filterLayout.setVisibility(View.VISIBLE);

            ValueAnimator anim = ValueAnimator.ofInt(dpToPx((float) 0.001), (int) this.getResources().getDimension((R.dimen.offline_banner_height)));
            anim.setInterpolator(new DecelerateInterpolator());

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = Activity_Ticket.this.filterLayout.getLayoutParams();
                    layoutParams.height = val;
                    Activity_Ticket.this.filterLayout.setLayoutParams(layoutParams);
                }
            });

            anim.setDuration(300);
            anim.setStartDelay(500);
            anim.start();

            // Restores the stored day. "All" maps to position 0, and a day number no greater than
            // numDays maps to its own position. A larger one, such as "4" with numDays "3", falls
            // back to 0, and the listener then resets selectedDay to "All".
            String item = CheckinManager.getInstance().selectedDay;

            if (item.equals("All") == true) {
                this.spinner.setSelection(0);
            } else {
                if (CheckinManager.getInstance().parseIntSafe(CheckinManager.getInstance().currentEvent.numDays) >= CheckinManager.getInstance().parseIntSafe(item)) {
                    this.spinner.setSelection(CheckinManager.getInstance().parseIntSafe(item));
                } else {
                    this.spinner.setSelection(0);
                }
            }
        }

        // The status sent is the localized resource string, which is the same value bindTicket
        // compares ticket.status against.
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_Ticket.this.updateTicketStatus(Activity_Ticket.this.ticketId, Activity_Ticket.this.getResources().getString(R.string.checked_in));
            }
        });

        invalidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_Ticket.this.updateTicketStatus(Activity_Ticket.this.ticketId, Activity_Ticket.this.getResources().getString(R.string.canceled));
            }
        });

        // The reprint button sets the ticket back to not checked in.
        reprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_Ticket.this.updateTicketStatus(Activity_Ticket.this.ticketId, Activity_Ticket.this.getResources().getString(R.string.not_checked_in));
            }
        });

        // Initialize offline banner
        this.bannerLayout = findViewById(R.id.bannerLayout);
        this.bannerLayout.setBackgroundColor(color);
        this.bannerTextView = findViewById(R.id.bannerTextView);

        final Activity activity = this;
        TextView signOutButton = (TextView) findViewById(R.id.signOutButton);

        // Asks for confirmation before going online. On OK, syncOfflineChanges runs on the UI
        // thread 300 ms after the tap; Cancel does nothing.
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(Activity_Ticket.this.getResources().getString(R.string.go_online_title))
                        .setMessage(Activity_Ticket.this.getResources().getString(R.string.go_online_message))
                        .setPositiveButton(Activity_Ticket.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity_Ticket.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                CheckinManager.getInstance().syncOfflineChanges();
                                            }
                                        });
                                    }
                                }, 300);
                            }
                        })
                        .setNegativeButton(Activity_Ticket.this.getResources().getString(R.string.cancel), null);

                AlertDialog alert = builder.create();
                alert.show();

                int primaryColor = Activity_Ticket.this.getResources().getColor(R.color.appThemeColor);

                if (CheckinManager.getInstance().appColor.equals("") == false) {
                    primaryColor = Color.parseColor(CheckinManager.getInstance().appColor);
                }

                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(primaryColor);
                // The negative button uses the primary text color rather than the app color.
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
            }
        });

        // Replaces the action bar content with a custom view whose close and back buttons both
        // leave the screen, while settings opens a bottom sheet.
        if (this.getSupportActionBar() != null) {
            final LayoutInflater inflater = this.getLayoutInflater();
            View v = inflater.inflate(R.layout.actionbar_custom, null);
            this.getSupportActionBar().setElevation(0);

            View.OnClickListener exitListener = new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                }
            };

            TextView closeButton = v.findViewById(R.id.closeButton);
            TextView backButton = v.findViewById(R.id.backButton);
            TextView settingsButton = v.findViewById(R.id.settingsButton);

            closeButton.setTextColor(color);
            backButton.setTextColor(color);
            settingsButton.setTextColor(color);

            closeButton.setOnClickListener(exitListener);
            backButton.setOnClickListener(exitListener);

            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingsBottomSheet bottomSheet = new SettingsBottomSheet();
                    bottomSheet.show(Activity_Ticket.this.getSupportFragmentManager(), null);
                }
            });

            // DISPLAY_SHOW_CUSTOM alone hides the default title and home elements, leaving only
            // the custom view.
            this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

            this.getSupportActionBar().setCustomView(v, layoutParams);

            // The custom view's parent is cast to a Toolbar; zero content insets let the view span
            // the full bar width.
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        }

        // Receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
        // within this app's process. Each registration here has a matching unregister in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.signedOutReceiver, new IntentFilter("SignedOut"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ticketErrorReceiver, new IntentFilter("TicketError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.doneUpdatingReceiver, new IntentFilter("DoneUpdatingTicketStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadAllReceiver, new IntentFilter("DownloadAllData"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.goOfflineReceiver, new IntentFilter("GoOffline"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.goOnlineReceiver, new IntentFilter("GoOnline"));

        // The first bind runs after every view is found and every listener is set; it uses the day
        // that may have been restored from selectedDay.
        this.bindTicket();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.signedOutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ticketErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.doneUpdatingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadAllReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.goOfflineReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.goOnlineReceiver);

        // Clearing singleTicket makes the next ticket screen fall back to searching the event's
        // tickets.
        CheckinManager.getInstance().singleTicket = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While offline, the banner is shown at full height without animation each time the screen
        // returns to the foreground.
        if (CheckinManager.getInstance().offlineMode == true) {
            this.displayBanner(false);
        }
    }

    /**
     * Display the ticket screen
     */
    public void bindTicket() {
        String name = "";

        // The name falls back in this order: attendee name, customer name, then the second
        // dash-separated part of formattedTicketId, then the raw ticketId. For example, "A-123-x"
        // split on "-" gives "123". A non-empty formattedTicketId must contain a "-", or
        // details[1] throws.
        if (this.ticket.formattedTicketId.equals("") == false) {
            String[] details = this.ticket.formattedTicketId.split("-");
            name = details[1];
        } else {
            name = this.ticket.ticketId;
        }

        // The attendee last name is added only when there is also an attendee first name.
        if (this.ticket.attendeeFirstName != null && this.ticket.attendeeFirstName.equals("") == false) {
            name = this.ticket.attendeeFirstName;

            if (this.ticket.attendeeLastName != null && this.ticket.attendeeLastName.equals("") == false) {
                name += " " + this.ticket.attendeeLastName;
            }
        } else {
            // The customer first name is followed by a space only when a last name will come after
            // it.
            if (this.ticket.customerFirstName != null && this.ticket.customerFirstName.equals("") == false) {
                name = this.ticket.customerFirstName;

                if (this.ticket.customerLastName != null && this.ticket.customerLastName.equals("") == false) {
                    name += " ";
                }
            }

            if (this.ticket.customerLastName != null && this.ticket.customerLastName.equals("") == false) {
                // Without a first name the last name takes the ticket number's place.
                name = (this.ticket.customerFirstName != null && this.ticket.customerFirstName.equals("") == false ? name : "") + this.ticket.customerLastName;
            }
        }

        this.nameView.setText(name);

        String status = this.ticket.status;

        // With multiday on, a specific day selected and per-day statuses present, the day's status
        // replaces the ticket status. For example, dayStatuses {"1": checked in} with day "2"
        // selected shows not checked in.
        if (CheckinManager.getInstance().multidayEnabled == true) {
            if (this.ticket.dayStatuses.isEmpty() == false) {
                if (CheckinManager.getInstance().selectedDay.equals("All") == false) {
                    // A canceled or unpaid ticket-level status always wins over per-day statuses.
                    if (status.equals(this.getResources().getString(R.string.canceled)) == false && status.equals(this.getResources().getString(R.string.unpaid)) == false) {
                        if (this.ticket.dayStatuses.containsKey(CheckinManager.getInstance().selectedDay) == true) {
                            status = this.ticket.dayStatuses.get(CheckinManager.getInstance().selectedDay);
                        } else {
                            status = this.getResources().getString(R.string.not_checked_in);
                        }
                    }
                }
            }
        }

        // Resets both text colors to white on every bind, because the not-checked-in branch
        // darkens them; without this, a later status would keep the dark text.
        this.nameView.setTextColor(ContextCompat.getColor(this, R.color.white));
        this.statusView.setTextColor(ContextCompat.getColor(this, R.color.white));

        // Statuses are compared to localized strings. A value matching none of the four leaves the
        // tint and status text from the previous bind or from the layout.
        if (status.equals(this.getResources().getString(R.string.checked_in)) == true) {
            this.statusLayout.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                    R.color.checked_in_color)));
            this.statusView.setText(this.getResources().getString(R.string.navdrawer_status_checked_in));
        } else if (status.equals(this.getResources().getString(R.string.not_checked_in))) {
            this.statusLayout.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                    R.color.not_checked_in_background_color)));
            this.nameView.setTextColor(ContextCompat.getColor(this, R.color.not_checked_in_text_color));
            this.statusView.setText(this.getResources().getString(R.string.navdrawer_status_awaiting_checkin));
            this.statusView.setTextColor(ContextCompat.getColor(this, R.color.not_checked_in_text_color));
        } else if (status.equals(this.getResources().getString(R.string.canceled))) {
            this.statusLayout.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                    R.color.canceled_color)));
            this.statusView.setText(this.getResources().getString(R.string.navdrawer_status_cancelled));
        } else if (status.equals(this.getResources().getString(R.string.unpaid))) {
            this.statusLayout.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                    R.color.unpaid_color)));
            this.statusView.setText(this.getResources().getString(R.string.navdrawer_status_rejected));
        }

        this.eventNameView.setText(this.product.name);

        String date = "";

        // Booking events show the data_participant text, with its item_event substring replaced by
        // eventOverride, instead of a date.
        if (CheckinManager.getInstance().bookingsEnabled == true && this.product.type.equals("bookings")) {
            date = this.getResources().getString(R.string.data_participant);

            date = date.replace(this.getResources().getString(R.string.item_event), CheckinManager.getInstance().eventOverride);
        } else {
            // Builds "Month Day, Year". An en dash and the end date are added only when endDate is
            // non-empty and differs from date.
            date = this.product.month + " " + this.product.day + ", " + this.product.year;

            if (this.product.date.equals(this.product.endDate) == false && this.product.endDate.equals("") == false) {
                date = date + " \u2013 " + this.product.endMonth + " " + this.product.endDay + ", " + this.product.endYear;
            }
        }

        this.dateView.setText(date);

        // The code shows the raw ticketId, with the second dash-separated part of
        // formattedTicketId on the next line when that ID is present.
        String code = this.ticket.ticketId;

        if (this.ticket.formattedTicketId.equals("") == false) {
            code += "\n" + this.ticket.formattedTicketId.split("-")[1];
        }

        this.codeView.setText(code);

        // If unit has extra info field data
        if (this.ticket.ticketType.equals("") == true) {
            this.labelView.setVisibility(View.INVISIBLE);
            this.valueView.setVisibility(View.INVISIBLE);
        } else {
            this.valueView.setText(this.ticket.ticketType);
        }

        // That exact validUntil string hides the time row. Any other value must parse as a long
        // number of seconds, or Long.parseLong throws a NumberFormatException.
        if (this.ticket.validUntil.equals("9999999999") == true) {
            this.timeLayout.setVisibility(View.GONE);
        } else {
            this.timeLayout.setVisibility(View.VISIBLE);

            long time = Long.parseLong(this.ticket.validUntil);
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault());

            // When barcode equals "select", the time is formatted in UTC; otherwise the device's
            // default time zone is used.
            if (this.ticket.barcode.equals("select") == true) {
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            // Seconds become milliseconds, so 90 becomes 90000. java.sql.Date extends
            // java.util.Date, so DateFormat accepts it, and the FULL/SHORT styles give a full date
            // with a short time.
            String text = formatter.format(new Date(time * 1000));

            this.timeView.setText(text);
        }

        this.seatView.setText(this.ticket.orderId);
        this.typeView.setText(this.ticket.variations);

        // The booking rows show the event's slot and date labels next to the ticket's slot and
        // date values; non-booking events hide the whole block.
        if (CheckinManager.getInstance().bookingsEnabled == true && this.product.type.equals("bookings") == true) {
            this.bookingFirstView.setText(this.product.slotOverride);
            this.bookingSecondView.setText(this.product.dateOverride);
            this.bookingThirdView.setText(this.ticket.bookingSlot);
            this.bookingFourthView.setText(this.ticket.bookingDateLabel);
        } else {
            this.bookingLayout.setVisibility(View.GONE);
        }

        // The extras block needs seating enabled and both city and postcode non-empty; otherwise
        // it is removed with GONE.
        if (CheckinManager.getInstance().seatingEnabled == true && this.ticket.city.equals("") == false && this.ticket.postcode.equals("") == false) {
            this.extraValueView.setText(this.ticket.city);
            this.extraSubValueView.setText(this.ticket.postcode);
        } else {
            this.extrasLayout.setVisibility(View.GONE);
        }

        // Starts from the page header returned by buildPageHtml("ticket"). Values taken from the
        // ticket go through htmlText, while resource labels and attendeeOverride are appended as
        // raw HTML.
        StringBuilder html = new StringBuilder(CheckinManager.getInstance().buildPageHtml("ticket"));

        html.append("<table border='0' cellpadding='1' cellspacing='0' class='info'>");

        // The attendee heading is written only when at least one attendee row below will appear.
        if (this.ticket.attendeeEmail.equals("") == false || this.ticket.telephoneNumber.equals("") == false ||
                this.ticket.company.equals("") == false || this.ticket.designation.equals("") == false ||
                this.ticket.customFields.size() > 0 || this.ticket.ans.size() > 0) {
            html.append("<tr><td align='left'><strong>");
            html.append(this.product.attendeeOverride);
            html.append("</strong></td></tr>");
        }

        // The encoded email fills both the mailto href and the link text; the browsing client
        // below hands the tap to a mail app.
        if (this.ticket.attendeeEmail.equals("") == false) {
            html.append("<tr><th align='left' valign='top' width='30%'>");
            html.append(this.getResources().getString(R.string.label_email));
            html.append("</th></tr><tr><td align='left' valign='top'>");
            html.append("<a href='mailto:");
            html.append(htmlText(this.ticket.attendeeEmail));
            html.append("'>");
            html.append(htmlText(this.ticket.attendeeEmail));
            html.append("</a>");
            html.append("</td></tr>");
        }

        if (this.ticket.telephoneNumber.equals("") == false) {
            html.append("<tr><th align='left' valign='top' width='30%'>");
            html.append(this.getResources().getString(R.string.label_phone));
            html.append("</th></tr><tr><td align='left' valign='top'>");
            // tel: links go through shouldOverrideUrlLoading, so a tap opens the dialer when one
            // is installed.
            html.append("<a href='tel:");
            html.append(htmlText(this.ticket.telephoneNumber));
            html.append("'>");
            html.append(htmlText(this.ticket.telephoneNumber));
            html.append("</a>");
            html.append("</td></tr>");
        }

        if (this.ticket.company.equals("") == false) {
            html.append("<tr><th align='left' valign='top' width='30%'>");
            html.append(this.getResources().getString(R.string.label_company));
            html.append("</th></tr><tr><td align='left' valign='top'>");
            html.append(htmlText(this.ticket.company));
            html.append("</td></tr>");
        }

        if (this.ticket.designation.equals("") == false) {
            html.append("<tr><th align='left' valign='top' width='30%'>");
            html.append(this.getResources().getString(R.string.label_designation));
            html.append("</th></tr><tr><td align='left' valign='top'>");
            html.append(htmlText(this.ticket.designation));
            html.append("</td></tr>");
        }

        // Rows follow the map's own iteration order. Both keys and values are encoded, since both
        // come from ticket data.
        if (this.ticket.customFields.size() > 0) {
            for (Map.Entry<String, String> entry : this.ticket.customFields.entrySet()) {
                html.append("<tr><th align='left' valign='top' width='30%'>");
                html.append(htmlText(entry.getKey()));
                html.append("</th></tr><tr><td align='left' valign='top'>");
                html.append(htmlText(entry.getValue()));
                html.append("</td></tr>");
            }
        }

        // The ans entries use the same row layout as the custom fields and follow right after
        // them.
        if (this.ticket.ans.size() > 0) {
            for (Map.Entry<String, String> entry : this.ticket.ans.entrySet()) {
                html.append("<tr><th align='left' valign='top' width='30%'>");
                html.append(htmlText(entry.getKey()));
                html.append("</th></tr><tr><td align='left' valign='top'>");
                html.append(htmlText(entry.getValue()));
                html.append("</td></tr>");
            }
        }

        // The purchaser section appears when any of the four fields is non-empty, so its name cell
        // can be empty when only country or state is set.
        if (this.ticket.customerFirstName.equals("") == false || this.ticket.customerLastName.equals("") == false ||
                this.ticket.country.equals("") == false || this.ticket.state.equals("") == false) {
            html.append("<tr><td align='left'><strong>");
            html.append(this.getResources().getString(R.string.label_purchaser));
            html.append("</strong></td></tr>");

            html.append("<tr><th align='left' valign='top' width='30%'>");
            html.append(this.getResources().getString(R.string.label_name));
            html.append("</th></tr><tr><td align='left' valign='top'>");

            // Writes the purchaser name the same way as the header name: first name, a space only
            // when a last name follows, then the last name.
            if (this.ticket.customerFirstName.equals("") == false) {
                html.append(htmlText(this.ticket.customerFirstName));

                if (this.ticket.customerLastName.equals("") == false) {
                    html.append(" ");
                }
            }

            if (this.ticket.customerLastName.equals("") == false) {
                html.append(htmlText(this.ticket.customerLastName));
            }

            html.append("</td></tr>");

            if (this.ticket.country.equals("") == false) {
                html.append("<tr><th align='left' valign='top' width='30%'>");
                html.append(this.getResources().getString(R.string.label_email));
                html.append("</th></tr><tr><td align='left' valign='top'>");
                html.append("<a href='mailto:");
                html.append(htmlText(this.ticket.country));
                html.append("'>");
                html.append(htmlText(this.ticket.country));
                html.append("</a>");
                html.append("</td></tr>");
            }

            if (this.ticket.state.equals("") == false) {
                html.append("<tr><th align='left' valign='top' width='30%'>");
                html.append(this.getResources().getString(R.string.label_phone));
                html.append("</th></tr><tr><td align='left' valign='top'>");
                html.append("<a href='tel:");
                html.append(htmlText(this.ticket.state));
                html.append("'>");
                html.append(htmlText(this.ticket.state));
                html.append("</a>");
                html.append("</td></tr>");
            }
        }

        html.append("</table>");
        // The footer from getPageFooter("ticket") closes the page that buildPageHtml opened.
        html.append(CheckinManager.getInstance().getPageFooter("ticket"));

        this.webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "UTF-8", null);
    }

    /**
     * Styles the page after each load and sends every link tap to an outside app. It keeps a
     * strong reference to the activity for as long as the WebView holds it.
     */
    private static class TicketWebViewClient extends WebViewClient {
        private Activity_Ticket activity;

        TicketWebViewClient(Activity_Ticket activity) {
            this.activity = activity;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            final Activity_Ticket activity = this.activity;

            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run(){
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.findViewById(R.id.scrollContent).requestLayout();

                            // Masks off the alpha byte of the theme color and formats six hex
                            // digits; for example, 0xFF1E88E5 & 0xFFFFFF gives "#1E88E5". A
                            // non-empty appColor is used instead.
                            String red = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.appThemeColor)));
                            String linkColor = (CheckinManager.getInstance().appColor.equals("") == false) ? CheckinManager.getInstance().appColor : red;
                            // Appends a style element that colors every anchor in the page with
                            // linkColor.
                            String jsCode = "const style = document.createElement('style');style.textContent = 'a{color:" + linkColor + ";}';document.head.append(style);";

                            // Only the UI_MODE_NIGHT bits of uiMode are compared, so other mode
                            // flags do not affect the check.
                            int nightModeFlags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                                jsCode += "setNightMode(false);";
                            }

                            // The callback runs after the script finishes and fades the WebView to
                            // full opacity over 300 ms.
                            view.evaluateJavascript(jsCode, new ValueCallback<String>() {
                                public void fadeInWebView(String s) {
                                    view.animate().alpha(1).setDuration(300);
                                }

                                @Override
                                public void onReceiveValue(String s) {
                                    fadeInWebView(s);
                                }});
                        }
                    });
                }
            }, 100);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                this.activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app on the device opens this link (an email or phone link, say): nothing opens.
            }

            // True is returned even when no app could open the link, so the tap does nothing
            // instead of loading the URL in the WebView.
            return true;
        }
    }
}
