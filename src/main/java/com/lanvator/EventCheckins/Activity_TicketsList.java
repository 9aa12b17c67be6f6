/*
 * Shows one event's tickets as a list that can be filtered by status, sorted, searched and
 * narrowed by day, and lets staff change ticket status one at a time through a right-swipe menu or
 * many at once in a modal selection mode. The CheckinManager singleton does the work, and results
 * come back as local broadcasts whose receivers reload, refilter or show alerts, so every action
 * name passed to CheckinManager must match a filter registered in onCreate. For bookings events, a
 * month calendar marks slot days, picking one passes that day to the list adapter and hides the
 * calendar, and a summary above the list counts check-ins for the booking group at the top. An
 * offline banner grows and shrinks with the manager's offline state, and onResume drives loading:
 * before the first load succeeds it calls syncTickets, later it reloads only when reloadNeeded was
 * set. MenuItemListener, MenuActionRunnable and StatusUpdateRunnable carry a swipe-menu choice
 * back onto the UI thread and into updateTicketStatus.
 */
package com.lanvator.EventCheckins;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import analytics.Analytics;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.kizitonwose.calendarview.CalendarView;
import com.kizitonwose.calendarview.model.CalendarDay;
import com.kizitonwose.calendarview.model.CalendarMonth;
import com.kizitonwose.calendarview.model.DayOwner;
import com.kizitonwose.calendarview.model.OutDateStyle;
import com.kizitonwose.calendarview.ui.DayBinder;
import com.kizitonwose.calendarview.ui.ViewContainer;
import com.kizitonwose.calendarview.utils.Size;

import kotlin.Unit;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.WeekFields;
import java.util.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Activity_TicketsList extends BackgroundUpdateActivity {

    /**
     * The event whose tickets are listed, resolved in onCreate from the LanvaTorProductID extra
     * through CheckinManager.getEventById; its type, dates, logo and day count shape the screen.
     */
    private Event product;
    /**
     * Passed on to every ticket load and to Activity_Ticket, so the detail screen opens within the
     * same event.
     */
    private String productId;

    /**
     * Holds the rows the list shows. Every refresh call takes the status filter text, the sort key
     * and the search text together, so each handler below reads all three again before refreshing.
     */
    private TicketListAdapter ticketAdapter;
    /**
     * Distinct local dates that have a bookable slot, filled by loadCalendarDates and read by the
     * calendar's day binder through containsTicketDate. It is a raw list of LocalDate that is
     * searched linearly.
     */
    private ArrayList ticketDates;
    /**
     * Distinct local dates on which at least one ticket is booked. A slot date that is also in
     * this list gets an accent-coloured dot instead of a muted one.
     */
    private ArrayList bookingDates;

    private SwipeRefreshLayout refreshLayout;
    private LinearLayout calendarContainer;
    private TextView headerText;
    private CalendarView calendarView;
    private SearchView searchView;
    private Spinner ticketFilterSpinner;
    private Spinner sortSpinner;
    private com.lanvator.EventCheckins.FilterListAdapter sortAdapter;
    private TextView sequenceLabel;
    private Spinner sequenceSpinner;

    private SwipeMenuListView ticketListView;
    /**
     * Captured in onItemCheckedStateChanged. The filter, sort, day, search, cancel and bulk-result
     * handlers call finish on it, so the selection ends whenever the list contents change.
     */
    private ActionMode actionMode = null;
    /**
     * True until a load produces at least one row. While it is true, onResume skips clearing the
     * highlight and restoring the day, and reloads through syncTickets instead of
     * loadLocalTickets, and syncTickets asks for the bookings first-load variant.
     */
    private boolean firstLoad = true;
    /**
     * True while the first-load row fade-in runs; onResume leaves the list alone during that
     * window.
     */
    private boolean suppressScroll = false;
    /**
     * Tracks whether a swipe menu is open, so onSwipeEnd does not re-enable pull-to-refresh
     * underneath it.
     */
    private boolean menuOpen = false;
    /**
     * True between action mode creation and destruction. It also keeps pull-to-refresh off after a
     * swipe ends.
     */
    private boolean bulkMode = false;
    /**
     * Starts true, so the first onResume loads. It is set again by opening a ticket or by the
     * ForceTicketsReloadForAlreadyUpdated broadcast. onResume clears it before reloading, and
     * dismissing an alert syncs while it is still set.
     */
    private boolean reloadNeeded = true;
    /**
     * Mirrors the pause and resume state. showAlert drops its dialog when this is false after its
     * 300 ms delay.
     */
    private boolean resumed = false;
    /**
     * Group id of the row last summarised. updateGroupSummary only recounts when the top row's
     * group differs, so setting this to empty forces the next call to recount.
     */
    private String currentBookingId = "";

    private TextView selectButton;
    private TextView selectAllButton;
    private TextView deselectAllButton;
    private TextView cancelSelectionButton;
    private TextView selectedCountText;

    private FrameLayout bulkActionsPanel;
    private RelativeLayout scanBar;

    /**
     * Banner whose height is animated while offline. Each height change ends in
     * resizeCalendarDays, which fits the calendar into the space left.
     */
    private FrameLayout offlineBanner;

    private TextView eventDateText;
    private TextView monthTitleText;
    private TextView bookingSlotText;
    private TextView checkedInCountText;

    /**
     * Besides drawing the status choices, it receives per-status totals from updateCounts through
     * setCounts.
     */
    private StatusFilterAdapter statusFilterAdapter;

    /**
     * SignedOut: closes this screen with the backward slide transition.
     */
    private BroadcastReceiver signedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity_TicketsList.this.finish();
            Activity_TicketsList.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    };

    /**
     * DoneLoadingTicketsList: an alert is shown only when both the title and message extras are
     * present; if either is missing, the list reloads silently.
     */
    private BroadcastReceiver ticketsLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("title") == null || intent.getStringExtra("message") == null) {
                Activity_TicketsList.this.loadTickets();
            } else {
                Activity_TicketsList.this.loadTicketsWithMessage(intent.getStringExtra("title"), intent.getStringExtra("message"));
            }
        }
    };

    /**
     * TicketsListError: sync failures and single or bulk status failures all report here, because
     * each call site passes this action name.
     */
    private BroadcastReceiver ticketsErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity_TicketsList.this.handleLoadError(intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
    };

    /**
     * DoneUpdatingTicketStatusFromList, the action that updateTicketStatus hands to checkIn:
     * refilters in place without scrolling or clearing choices.
     */
    private BroadcastReceiver statusUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity_TicketsList.this.reapplyFilters();
        }
    };

    /**
     * DoneBulkUpdatingTicketStatusFromList, named in confirmBulkUpdate: refilters, updates counts
     * and ends the selection action mode, again with an alert only when both extras are present.
     */
    private BroadcastReceiver bulkStatusUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("title") == null || intent.getStringExtra("message") == null) {
                Activity_TicketsList.this.applyFilters();
            } else {
                Activity_TicketsList.this.applyFiltersWithMessage(intent.getStringExtra("title"), intent.getStringExtra("message"));
            }
        }
    };

    /**
     * Only marks the list stale. The reload itself happens at the next onResume or when an alert
     * is dismissed.
     */
    private BroadcastReceiver forceReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity_TicketsList.this.reloadNeeded = true;
        }
    };

    /**
     * DownloadAllData closes this screen the same way sign-out does.
     */
    private BroadcastReceiver downloadAllDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity_TicketsList.this.finish();
            Activity_TicketsList.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    };

    /**
     * GoOffline: reveals the banner with its grow animation.
     */
    private BroadcastReceiver goOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity_TicketsList.this.showHeader();
        }
    };

    /**
     * GoOnline: shows an optional alert when both extras exist, collapses the banner, then calls
     * syncTickets, which picks its branch from CheckinManager's offlineMode.
     */
    private BroadcastReceiver goOnlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("title") != null && intent.getStringExtra("message") != null) {
                Activity_TicketsList.this.showAlert(intent.getStringExtra("title"), intent.getStringExtra("message"));
            }
            Activity_TicketsList.this.animateCollapseHeader();
            Activity_TicketsList.this.syncTickets();
        }
    };

    /**
     * These static accessors let MenuItemListener and StatusUpdateRunnable, which are separate
     * classes in the package, reach private fields of this activity.
     */
    static TicketListAdapter getTicketAdapter(Activity_TicketsList list) {
        return list.ticketAdapter;
    }

    static SwipeRefreshLayout getRefreshLayout(Activity_TicketsList list) {
        return list.refreshLayout;
    }

    /**
     * Linear search over the list, called once for each bound calendar day.
     */
    private boolean containsTicketDate(LocalDate date) {
        return ticketDates.contains(date);
    }

    private boolean containsBookingDate(LocalDate date) {
        return bookingDates.contains(date);
    }

    /**
     * Shrinks the banner from its measured height to dpToPx(0.001f), which truncates to 0 unless
     * density were 1000 or more, then hides it and refits the calendar. runOnUiThread runs the
     * work at once when already on the UI thread.
     */
    private void animateCollapseHeader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ValueAnimator animation = ValueAnimator.ofInt(Activity_TicketsList.this.offlineBanner.getMeasuredHeight(), Activity_TicketsList.this.dpToPx(0.001f));
                animation.setInterpolator(new DecelerateInterpolator());
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                        ViewGroup.LayoutParams layoutParams = Activity_TicketsList.this.offlineBanner.getLayoutParams();
                        layoutParams.height = intValue;
                        Activity_TicketsList.this.offlineBanner.setLayoutParams(layoutParams);
                    }
                });
                animation.setDuration(300);
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Visibility 8 is View.GONE, so the banner stops taking space before
                        // resizeCalendarDays measures the calendar again.
                        Activity_TicketsList.this.offlineBanner.setVisibility(8);
                        Activity_TicketsList.this.resizeCalendarDays();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                });
                animation.start();
            }
        });
    }

    /**
     * Month scroll callback. It returns Kotlin Unit because the calendar library's listener is a
     * Kotlin function type. The title is the month name from the locale-dependent MMMM pattern, a
     * space and the year.
     */
    private Unit updateMonthTitle(CalendarMonth month) {
        this.monthTitleText.setText(DateTimeFormatter.ofPattern("MMMM").format(month.getYearMonth()) + " " + month.getYear());
        return Unit.INSTANCE;
    }

    /**
     * Runs only for bookings events, since only they show the calendar. Day height is one sixth of
     * the calendar height in dp but never below 44.25 dp, and the row count is how many such rows
     * fit, clamped to 1 to 6. At density 3, a 900 px calendar is 300 dp, giving 50 dp days and 6
     * rows; a 600 px one is 200 dp, giving 33.3 dp raised to 44.25 and floor(200 / 44.25) = 4
     * rows.
     */
    private void resizeCalendarDays() {
        if (CheckinManager.getInstance().bookingsEnabled && this.product.type.equals("bookings")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int measuredHeight = Activity_TicketsList.this.calendarView.getMeasuredHeight();

                    float pxToDp = (float) Activity_TicketsList.this.pxToDp(measuredHeight);
                    float f = pxToDp / 6.0f;
                    if (f < 44.25f) {
                        f = 44.25f;
                    }

                    Size daySize = Activity_TicketsList.this.calendarView.getDaySize();
                    Size newSize = new Size(daySize.getWidth(), Activity_TicketsList.this.dpToPx(f));
                    // Compared first, so an unchanged size is not reassigned on every resume or
                    // banner change.
                    if (daySize.getHeight() != newSize.getHeight()) {
                        Activity_TicketsList.this.calendarView.setDaySize(newSize);
                    }

                    // Fit as many week rows as the available height allows, between 1 and 6
                    int max = Math.max(1, (int) Math.floor((double) (pxToDp / f)));
                    max = Math.min(Math.max(1, max), 6);
                    if (Activity_TicketsList.this.calendarView.getMaxRowCount() != max) {
                        Activity_TicketsList.this.calendarView.setMaxRowCount(max);
                    }

                    // Brings today's month back into view after the size or row count changes.
                    Activity_TicketsList.this.calendarView.scrollToDay(new CalendarDay(LocalDate.now(), DayOwner.THIS_MONTH));
                }
            });
        }
    }

    /**
     * Used by the GoOffline receiver; always takes the animated path.
     */
    private void showHeader() {
        updateHeader(true);
    }

    /**
     * animated chooses an animated or an immediate banner. offlineTimestamp is in seconds, hence
     * × 1000 for milliseconds. The text is the resource label, a space, then that time.
     */
    private void updateHeader(boolean animated) {
        String offlineTime = DateUtils.formatDateTime(this, CheckinManager.getInstance().offlineTimestamp * 1000L, DateUtils.FORMAT_SHOW_TIME);
        TextView textView = this.headerText;
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.offline_since));
        sb.append(" ");
        sb.append(offlineTime);
        textView.setText(sb.toString());
        // 0 is View.VISIBLE; the banner is made visible before any height change so the growth can
        // be seen.
        this.offlineBanner.setVisibility(0);
        if (animated) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Grows from 0 px, as dpToPx(0.001f) truncates, to the offline_banner_height
                    // dimension over 300 ms, then refits the calendar once the final height is in
                    // place.
                    final ValueAnimator animation = ValueAnimator.ofInt(Activity_TicketsList.this.dpToPx(0.001f), (int) Activity_TicketsList.this.getResources().getDimension(R.dimen.offline_banner_height));
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                            ViewGroup.LayoutParams layoutParams = Activity_TicketsList.this.offlineBanner.getLayoutParams();
                            layoutParams.height = intValue;
                            Activity_TicketsList.this.offlineBanner.setLayoutParams(layoutParams);
                        }
                    });
                    animation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            Activity_TicketsList.this.resizeCalendarDays();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                    });
                    animation.setDuration(300);
                    animation.start();
                }
            });
            return;
        }
        // Immediate path, used from onResume while offline: the banner is set to full height at
        // once and the calendar refitted.
        ViewGroup.LayoutParams layoutParams = this.offlineBanner.getLayoutParams();
        layoutParams.height = (int) getResources().getDimension(R.dimen.offline_banner_height);
        this.offlineBanner.setLayoutParams(layoutParams);
        resizeCalendarDays();
    }

    // Shows the booking slot and check-in count for the group at the top of the list
    private void updateGroupSummary(int position) {
        // Skipped unless the event is a bookings event and the list has rows. position is the
        // first visible row as reported by onScroll, or 0 after a calendar pick.
        if (CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings") && this.ticketAdapter.getCount() > 0) {
            int itemViewType = this.ticketAdapter.getItemViewType(position);
            String groupId = "";
            // Ticket rows carry their group in bookingId and header rows (UserData) in title, so
            // both identify the same group. A row of any other view type leaves the id empty,
            // which recounts only if currentBookingId is not already empty.
            if (itemViewType == TicketListAdapter.viewTypeTicket) {
                groupId = ((Ticket) this.ticketAdapter.getItem(position)).bookingId;
            } else if (itemViewType == TicketListAdapter.viewTypeBooking) {
                groupId = ((UserData) this.ticketAdapter.getItem(position)).title;
            }
            if (!groupId.equals(this.currentBookingId)) {
                this.currentBookingId = groupId;
                StringBuilder sb = new StringBuilder();
                // Walks every row in the adapter, not only the visible ones, so the totals cover
                // the whole group. Tickets add to the total, and to checked in when their status
                // equals the checked_in string. The group's header row supplies the slot text.
                Iterator it = this.ticketAdapter.items.iterator();
                int ticketCount = 0;
                int checkedInCount = 0;
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next.getClass().equals(Ticket.class)) {
                        Ticket ticket = (Ticket) next;
                        if (ticket.bookingId.equals(this.currentBookingId)) {
                            ticketCount++;
                            if (ticket.status.equals(getResources().getString(R.string.checked_in))) {
                                checkedInCount++;
                            }
                        }
                    } else if (next.getClass().equals(UserData.class)) {
                        UserData userData = (UserData) next;
                        if (userData.title.equals(this.currentBookingId)) {
                            // Parentheses are stripped from the token: a token of (A) shows as A
                            // followed by a space, then the email field. An empty token adds
                            // nothing before the email.
                            if (!userData.token.equals("")) {
                                sb.append(userData.token.replace("(", "").replace(")", ""));
                                sb.append(" ");
                            }
                            sb.append(userData.email);
                        }
                    }
                }
                this.bookingSlotText.setText(sb.toString());
                // Shown as checked / total; 3 checked in out of 8 gives 3 / 8.
                this.checkedInCountText.setText(checkedInCount + " / " + ticketCount);
            }
        }
    }

    /**
     * Bookings events only. Slot dates come from each booking option's items and booked dates from
     * each ticket's bookingDate, both as epoch seconds in strings, so a non-numeric value makes
     * Long.parseLong throw NumberFormatException. Conversion uses the device zone, so the calendar
     * day depends on it. Both lists are rebuilt from scratch on each call and kept free of
     * duplicates by the contains check.
     */
    private void loadCalendarDates() {
        if (CheckinManager.getInstance().bookingsEnabled && this.product.type.equals("bookings")) {
            this.ticketDates.clear();
            Iterator<UserData> it = this.product.bookingOptions.iterator();
            while (it.hasNext()) {
                Iterator<ServerConfig> it2 = it.next().items.iterator();
                while (it2.hasNext()) {
                    LocalDate date = Instant.ofEpochSecond(Long.parseLong(it2.next().interval)).atZone(ZoneId.systemDefault()).toLocalDate();
                    if (!this.ticketDates.contains(date)) {
                        this.ticketDates.add(date);
                    }
                }
            }
            this.bookingDates.clear();
            Iterator<Ticket> it3 = this.product.tickets.iterator();
            while (it3.hasNext()) {
                LocalDate date = Instant.ofEpochSecond(Long.parseLong(it3.next().bookingDate)).atZone(ZoneId.systemDefault()).toLocalDate();
                if (!this.bookingDates.contains(date)) {
                    this.bookingDates.add(date);
                }
            }
            // Rebinds every calendar day, so the dots and click handlers reflect the new lists.
            this.calendarView.notifyCalendarChanged();
        }
    }

    /**
     * The sort key comes from array R.array.ticket_sort_keys by the sort spinner's position, while the labels
     * come from R.array.ticket_sort_labels. Both arrays must keep the same length and order. Pull-to-refresh is
     * re-enabled afterwards.
     */
    public void reapplyFilters() {
        this.ticketAdapter.refresh(this.ticketFilterSpinner.getSelectedItem().toString(), getResources().getStringArray(R.array.ticket_sort_keys)[this.sortSpinner.getSelectedItemPosition()], this.searchView != null ? this.searchView.getQuery().toString() : "");
        updateCounts();
        this.refreshLayout.setEnabled(true);
    }

    /**
     * Offline, no server call is made and the held data is shown at once. Online, the spinner
     * shows, the list is dimmed to 20% and CheckinManager is asked to load. The
     * DoneLoadingTicketsList and TicketsListError receivers restore opacity and stop the spinner.
     */
    public void syncTickets() {
        if (CheckinManager.getInstance().offlineMode) {
            loadTickets();
            return;
        }
        // Posted to the layout's queue, so setRefreshing runs after pending layout work instead of
        // during this call.
        this.refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                Activity_TicketsList.this.refreshLayout.setRefreshing(true);
            }
        });
        this.ticketListView.animate().alpha(0.2f).setDuration(300);
        // The flag is true only for the first load of a bookings event; the trailing 0 is passed
        // as given.
        CheckinManager.getInstance().loadTickets(this.productId, CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings") && this.firstLoad, 0);
    }

    /**
     * Used by onResume after the first load. Online, it calls fetchUpdatedTickets, so no spinner
     * or dimming is set up here.
     */
    public void loadLocalTickets() {
        if (CheckinManager.getInstance().offlineMode) {
            loadTickets();
        } else {
            CheckinManager.getInstance().fetchUpdatedTickets(this.productId);
        }
    }

    /**
     * Opens the ticket held in CheckinManager's scannedBarcode; an empty string means nothing is
     * pending.
     */
    public void openPendingTicket() {
        if (!CheckinManager.getInstance().scannedBarcode.equals("")) {
            openTicket(CheckinManager.getInstance().scannedBarcode);
        }
    }

    /**
     * ticketId may be a ticket id or a group code, and is passed on unchanged as
     * LanvaTorTicketID. An unknown value clears scannedBarcode, so onResume does not retry it, and
     * shows a not-found alert.
     */
    public void openTicket(String ticketId) {
        // Linear search over the event's tickets, matching either the plain id or the formatted
        // id.
        Iterator<Ticket> it = CheckinManager.getInstance().currentEvent.tickets.iterator();
        boolean found = false;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Ticket ticket = it.next();
            if (ticket.ticketId.equals(ticketId) || ticket.formattedTicketId.equals(ticketId)) {
                found = true;
                break;
            }
        }
        if (found) {
            // Marks the list stale, so returning from the detail screen reloads it in onResume.
            this.reloadNeeded = true;
            Intent intent = new Intent(this, Activity_Ticket.class);
            intent.putExtra("LanvaTorProductID", this.productId);
            intent.putExtra("LanvaTorTicketID", ticketId);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            return;
        }
        CheckinManager.getInstance().scannedBarcode = "";
        showAlert(getResources().getString(R.string.tickets_not_found_title), getResources().getString(R.string.tickets_not_found_message));
    }

    /**
     * Waits 300 ms, then shows the dialog only if the screen is still resumed. Otherwise the alert
     * is dropped. Dismissing it syncs if a reload is pending. A malformed appColor makes
     * Color.parseColor throw IllegalArgumentException.
     */
    public void showAlert(final String title, final String message) {
        // new Handler() binds to the calling thread's looper, so callers must be on a thread that
        // has one. The inner runOnUiThread then runs at once when that thread is the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Activity_TicketsList.this.resumed) {
                    Activity_TicketsList.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_TicketsList.this);
                            // The OK button has no click handler of its own; dismissal of any kind
                            // reaches the listener below, which syncs if a reload is pending.
                            builder.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title).setMessage(message).setPositiveButton(Activity_TicketsList.this.getResources().getString(R.string.ok), null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    if (Activity_TicketsList.this.reloadNeeded) {
                                        Activity_TicketsList.this.syncTickets();
                                    }
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // Button colour is appColor if set, otherwise the theme colour. It is
                            // applied after show because getButton returns null until the dialog
                            // is shown.
                            int buttonColor = Activity_TicketsList.this.getResources().getColor(R.color.appThemeColor);
                            if (!CheckinManager.getInstance().appColor.equals("")) {
                                buttonColor = Color.parseColor(CheckinManager.getInstance().appColor);
                            }
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
                        }
                    });
                }
            }
        }, 300);
    }

    /**
     * Builds the whole screen: action bar, receivers, search, filter, sort and day spinners,
     * selection buttons, calendar, bulk and offline bars, and list callbacks. No tickets load
     * here; the first load starts from onResume because reloadNeeded begins true.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // requestFeature must come before any content is set, or the framework throws, so it
        // precedes super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(bundle);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A picked calendar day leaves lastUpdateDateTime set. In that case, back clears
                // it and brings the calendar back instead of leaving the screen.
                if (CheckinManager.getInstance().lastUpdateDateTime != null) {
                    CheckinManager.getInstance().lastUpdateDateTime = null;
                    // Restores the bookings heading: data_participant with its item_event text
                    // replaced by eventOverride, the same heading set further down.
                    Activity_TicketsList.this.eventDateText.setText(Activity_TicketsList.this.getResources().getString(R.string.data_participant).replace(Activity_TicketsList.this.getResources().getString(R.string.item_event), CheckinManager.getInstance().eventOverride));
                    Activity_TicketsList.this.calendarContainer.setVisibility(0);
                    Activity_TicketsList.this.calendarContainer.setAlpha(0.0f);
                    // setListener(null) drops the listener left by the hide animation, which would
                    // otherwise set the container GONE again when this fade-in ends.
                    Activity_TicketsList.this.calendarContainer.animate().setDuration(300).setInterpolator(new DecelerateInterpolator()).alpha(1.0f).translationY(0.0f).setListener(null);
                    return;
                }
                Activity_TicketsList.this.finish();
                Activity_TicketsList.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        // Accent colour is appColor if set, else the theme colour. Color.parseColor throws
        // IllegalArgumentException on a malformed value.
        int color = getResources().getColor(R.color.appThemeColor);
        if (!CheckinManager.getInstance().appColor.equals("")) {
            color = Color.parseColor(CheckinManager.getInstance().appColor);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.productId = getIntent().getStringExtra("LanvaTorProductID");
        this.product = CheckinManager.getInstance().getEventById(this.productId);
        setContentView(R.layout.activity_tickets_list);

        if (getSupportActionBar() != null) {
            View customView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
            getSupportActionBar().setElevation(0.0f);

            // Back and close both call onBackPressed, which reaches the dispatcher callback above,
            // so a picked day is cleared before the screen can close.
            View.OnClickListener backListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity_TicketsList.this.onBackPressed();
                }
            };

            TextView textViewBack = customView.findViewById(R.id.backButton);
            TextView textViewClose = customView.findViewById(R.id.closeButton);
            TextView textViewMenu = customView.findViewById(R.id.settingsButton);
            textViewBack.setTextColor(color);
            textViewClose.setTextColor(color);
            textViewMenu.setTextColor(color);
            textViewBack.setOnClickListener(backListener);
            textViewClose.setOnClickListener(backListener);
            textViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SettingsBottomSheet().show(Activity_TicketsList.this.getSupportFragmentManager(), null);
                }
            });

            // The custom view fills the bar and the toolbar insets are zeroed so it reaches both
            // edges.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getSupportActionBar().setCustomView(customView, layoutParams);
            ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        }

        // Nine receivers are registered here and onDestroy unregisters the same nine, so a
        // receiver added to one list must be added to the other.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.signedOutReceiver, new IntentFilter("SignedOut"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ticketsLoadedReceiver, new IntentFilter("DoneLoadingTicketsList"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ticketsErrorReceiver, new IntentFilter("TicketsListError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusUpdatedReceiver, new IntentFilter("DoneUpdatingTicketStatusFromList"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.bulkStatusUpdatedReceiver, new IntentFilter("DoneBulkUpdatingTicketStatusFromList"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.forceReloadReceiver, new IntentFilter("ForceTicketsReloadForAlreadyUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadAllDataReceiver, new IntentFilter("DownloadAllData"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.goOfflineReceiver, new IntentFilter("GoOffline"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.goOnlineReceiver, new IntentFilter("GoOnline"));

        this.searchView = (SearchView) findViewById(R.id.tl_search_view);
        // A tap anywhere on the collapsed search view expands it.
        this.searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_TicketsList.this.searchView.setIconified(false);
            }
        });
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String str) {
                // Every query change scrolls to the top, drops any selection and action mode, then
                // refreshes with the new text. Returning false leaves SearchView's default
                // handling in place.
                Activity_TicketsList.this.ticketListView.smoothScrollToPositionFromTop(0, 0, 0);
                Activity_TicketsList.this.ticketListView.clearChoices();
                if (Activity_TicketsList.this.actionMode != null) {
                    Activity_TicketsList.this.actionMode.finish();
                }
                Activity_TicketsList.this.ticketAdapter.refresh(Activity_TicketsList.this.ticketFilterSpinner.getSelectedItem().toString(), Activity_TicketsList.this.getResources().getStringArray(R.array.ticket_sort_keys)[Activity_TicketsList.this.sortSpinner.getSelectedItemPosition()], str);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String str) {
                return false;
            }
        });

        ((LinearLayout) findViewById(R.id.tl_event_header)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EventInfoFragment().show(Activity_TicketsList.this.getSupportFragmentManager(), null);
            }
        });

        View textViewF = findViewById(R.id.tl_filter_target);
        this.ticketFilterSpinner = (Spinner) findViewById(R.id.tl_filter_spinner);
        // The filter and sort labels and targets only forward taps, so that the spinners open
        // their dropdowns from a larger touch area.
        textViewF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_TicketsList.this.ticketFilterSpinner.performClick();
            }
        });

        ((TextView) findViewById(R.id.tl_filter_label)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_TicketsList.this.ticketFilterSpinner.performClick();
            }
        });

        View textViewT2 = findViewById(R.id.tl_sort_target);
        this.sortSpinner = (Spinner) findViewById(R.id.tl_sort_spinner);
        textViewT2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_TicketsList.this.sortSpinner.performClick();
            }
        });

        ((TextView) findViewById(R.id.tl_sort_label)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_TicketsList.this.sortSpinner.performClick();
            }
        });

        sequenceLabel = (TextView) findViewById(R.id.tl_day_label);
        TextView textSequence = (TextView) findViewById(R.id.tl_day_companion);
        // The label reads dayOverride, a colon and the all-days string. The day spinner's handler
        // rewrites it when a day is picked.
        sequenceLabel.setText(CheckinManager.getInstance().currentEvent.dayOverride + ": " + getResources().getString(R.string.ticket_day_all));
        this.sequenceSpinner = (Spinner) findViewById(R.id.tl_day_spinner);
        sequenceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_TicketsList.this.sequenceSpinner.performClick();
            }
        });

        // The day picker shows only when multi-day is on, the event has a day count and its type
        // is sequential or select. The same test guards the spinner's adapter near the end of
        // onCreate.
        if (CheckinManager.getInstance().multidayEnabled && !this.product.numDays.equals("") && (this.product.type.equals("sequential") || this.product.type.equals("select"))) {
            sequenceLabel.setVisibility(0);
            textSequence.setVisibility(0);
        }

        this.selectButton = (TextView) findViewById(R.id.tl_select_button);
        // Checking one row starts the action mode. Bookings lists begin with header rows, so the
        // first Ticket row is checked instead of row 0. With no ticket rows nothing is checked.
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_TicketsList.this.ticketListView.smoothScrollToPositionFromTop(0, 0, 0);
                Activity_TicketsList.this.ticketListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                if (CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings")) {
                    for (int i = 0; i < Activity_TicketsList.this.ticketAdapter.items.size(); i++) {
                        if (Activity_TicketsList.this.ticketAdapter.items.get(i).getClass().equals(Ticket.class)) {
                            Activity_TicketsList.this.ticketListView.setItemChecked(i, true);
                            break;
                        }
                    }
                } else {
                    Activity_TicketsList.this.ticketListView.setItemChecked(0, true);
                }
                // Select hides itself. The cancel and deselect buttons, and hideBulkBar when the
                // action mode ends, show it again.
                Activity_TicketsList.this.selectButton.setVisibility(8);
            }
        });

        this.selectAllButton = (TextView) findViewById(R.id.tl_select_all);
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks every row in the adapter's own selection, then swaps the select-all
                // button for deselect-all.
                Activity_TicketsList.this.ticketAdapter.setAllChecked(true);
                Activity_TicketsList.this.selectAllButton.setVisibility(8);
                Activity_TicketsList.this.deselectAllButton.setVisibility(0);
            }
        });

        this.deselectAllButton = (TextView) findViewById(R.id.tl_deselect_all);
        this.deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the adapter's selection and returns the buttons to their idle layout.
                Activity_TicketsList.this.ticketAdapter.setAllChecked(false);
                Activity_TicketsList.this.selectAllButton.setVisibility(8);
                Activity_TicketsList.this.deselectAllButton.setVisibility(8);
                Activity_TicketsList.this.cancelSelectionButton.setVisibility(8);
                Activity_TicketsList.this.selectButton.setVisibility(0);
            }
        });

        this.cancelSelectionButton = (TextView) findViewById(R.id.tl_cancel_selection);
        this.cancelSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choices are cleared before the mode finishes. onDestroyActionMode then clears
                // the adapter selection, hides the bulk bar and re-enables pull-to-refresh.
                Activity_TicketsList.this.ticketListView.clearChoices();
                if (Activity_TicketsList.this.actionMode != null) {
                    Activity_TicketsList.this.actionMode.finish();
                }
                Activity_TicketsList.this.selectAllButton.setVisibility(8);
                Activity_TicketsList.this.deselectAllButton.setVisibility(8);
                Activity_TicketsList.this.cancelSelectionButton.setVisibility(8);
                Activity_TicketsList.this.selectButton.setVisibility(0);
            }
        });

        this.selectedCountText = (TextView) findViewById(R.id.tl_selected_count);
        // Starts at 0 and is rewritten on every checked-state change.
        this.selectedCountText.setText("0 " + getResources().getString(R.string.tickets_selected));

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.tl_refresh_layout);
        if (CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings")) {
            // For bookings events, the refresh spinner's end position is moved down by dimension
            // R.dimen.booking_summary_height plus 5 dp.
            this.refreshLayout.setProgressViewOffset(false, 0, ((int) getResources().getDimension(R.dimen.booking_summary_height)) + dpToPx(5.0f));
        }

        this.ticketListView = (SwipeMenuListView) findViewById(R.id.tl_ticket_list);

        ImageView imageView2 = (ImageView) findViewById(R.id.tl_event_image);
        TextView textViewTitle = (TextView) findViewById(R.id.tl_event_name);
        this.eventDateText = (TextView) findViewById(R.id.tl_event_date);
        View bookingSummary = findViewById(R.id.tl_booking_summary);
        this.bookingSlotText = (TextView) bookingSummary.findViewById(R.id.tl_booking_slot_text);
        this.checkedInCountText = (TextView) bookingSummary.findViewById(R.id.tl_booking_count);
        // The booking summary shows only for bookings events; updateGroupSummary fills it as the
        // list scrolls.
        if (CheckinManager.getInstance().bookingsEnabled && CheckinManager.getInstance().currentEvent.type.equals("bookings")) {
            bookingSummary.setVisibility(0);
        }

        this.scanBar = (RelativeLayout) findViewById(R.id.tl_scan_bar);
        // A tap opens the scanner with a slide-up transition. onResume later opens any code left
        // in scannedBarcode.
        if (this.scanBar != null) {
            this.scanBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity_TicketsList.this.startActivity(new Intent(view.getContext(), Activity_ScanTicket.class));
                    Activity_TicketsList.this.overridePendingTransition(R.anim.slide_up, R.anim.none);
                }
            });
        }

        this.calendarContainer = (LinearLayout) findViewById(R.id.tl_calendar_container);
        // Created for every event type, so the contains checks never see null; only bookings
        // events fill them.
        this.ticketDates = new ArrayList<>();
        this.bookingDates = new ArrayList<>();
        if (CheckinManager.getInstance().bookingsEnabled && this.product.type.equals("bookings")) {
            this.calendarContainer.setVisibility(0);
            TextView textViewPrev = (TextView) findViewById(R.id.tl_prev_month);
            this.monthTitleText = (TextView) findViewById(R.id.tl_month_title);
            TextView textViewNext = (TextView) findViewById(R.id.tl_next_month);
            textViewPrev.setTextColor(color);
            textViewNext.setTextColor(color);
            textViewPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pages relative to the first visible month. requireNonNull throws if no month
                    // is visible.
                    CalendarView calendarView = Activity_TicketsList.this.calendarView;
                    CalendarMonth currentMonth = Activity_TicketsList.this.calendarView.findFirstVisibleMonth();
                    Objects.requireNonNull(currentMonth);
                    calendarView.smoothScrollToMonth(currentMonth.getYearMonth().minusMonths(1));
                }
            });
            textViewNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalendarView calendarView = Activity_TicketsList.this.calendarView;
                    CalendarMonth currentMonth = Activity_TicketsList.this.calendarView.findFirstVisibleMonth();
                    Objects.requireNonNull(currentMonth);
                    calendarView.smoothScrollToMonth(currentMonth.getYearMonth().plusMonths(1));
                }
            });
            final TextView textViewMon = (TextView) findViewById(R.id.tl_weekday_1);
            final TextView textViewTue = (TextView) findViewById(R.id.tl_weekday_2);
            final TextView textViewWed = (TextView) findViewById(R.id.tl_weekday_3);
            final TextView textViewThu = (TextView) findViewById(R.id.tl_weekday_4);
            final TextView textViewFri = (TextView) findViewById(R.id.tl_weekday_5);
            final TextView textViewSat = (TextView) findViewById(R.id.tl_weekday_6);
            final TextView textViewSun = (TextView) findViewById(R.id.tl_weekday_7);
            textViewMon.setTextColor(color);
            textViewTue.setTextColor(color);
            textViewWed.setTextColor(color);
            textViewThu.setTextColor(color);
            textViewFri.setTextColor(color);
            textViewSat.setTextColor(color);
            textViewSun.setTextColor(color);

            final Activity_TicketsList activity = this;
            final int color3 = color;
            this.calendarView = (CalendarView) findViewById(R.id.tl_calendar);
            // Binds each day cell. Cell views are recycled, so every branch sets background, tint,
            // text colour, dot and click listener itself instead of relying on defaults.
            this.calendarView.setDayBinder(new DayBinder<DayViewHolder>() {
                @Override
                public DayViewHolder create(View view) {
                    return new DayViewHolder(view);
                }

                @Override
                public void bind(DayViewHolder dayViewHolder, final CalendarDay calendarDay) {
                    dayViewHolder.dayText.setText(Integer.toString(calendarDay.getDate().getDayOfMonth()));
                    // Today gets the themed circle tinted with the accent colour, with text in
                    // appTextColor if set, otherwise white.
                    if (calendarDay.getDate().equals(LocalDate.now())) {
                        dayViewHolder.dayText.setBackground(ContextCompat.getDrawable(activity, R.drawable.tickets_calendar_today));
                        dayViewHolder.dayText.setBackgroundTintList(ColorStateList.valueOf(color3));
                        if (!CheckinManager.getInstance().appTextColor.equals("")) {
                            dayViewHolder.dayText.setTextColor(Color.parseColor(CheckinManager.getInstance().appTextColor));
                        } else {
                            dayViewHolder.dayText.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    } else {
                        dayViewHolder.dayText.setBackground(null);
                        dayViewHolder.dayText.setBackgroundTintList(null);
                        // Days that pad the grid from neighbouring months get the muted colour.
                        if (calendarDay.getOwner() == DayOwner.THIS_MONTH) {
                            dayViewHolder.dayText.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
                        } else {
                            dayViewHolder.dayText.setTextColor(ContextCompat.getColor(activity, R.color.text_muted));
                        }
                    }
                    // Slot days get the slot background (today keeps its circle), a visible dot
                    // and a click handler. The dot takes the accent colour when a ticket is booked
                    // that day, otherwise the muted colour.
                    if (Activity_TicketsList.this.containsTicketDate(calendarDay.getDate())) {
                        if (!calendarDay.getDate().equals(LocalDate.now())) {
                            dayViewHolder.dayText.setBackground(ContextCompat.getDrawable(activity, R.drawable.tickets_calendar_slot_day));
                        }
                        dayViewHolder.dotView.setVisibility(0);
                        if (Activity_TicketsList.this.containsBookingDate(calendarDay.getDate())) {
                            dayViewHolder.dotView.setBackgroundTintList(ColorStateList.valueOf(color3));
                        } else {
                            dayViewHolder.dotView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.text_muted)));
                        }
                        if (dayViewHolder.dayLayout.hasOnClickListeners()) {
                            dayViewHolder.dayLayout.setOnClickListener(null);
                        }
                        dayViewHolder.dayLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Noon of the picked day is stored both in CheckinManager and as
                                // the adapter's eventDate before the refresh. The back handler
                                // clears it.
                                CheckinManager.getInstance().lastUpdateDateTime = calendarDay.getDate().atTime(12, 0);
                                // Fades out while sliding down 80 px, then goes GONE at the end;
                                // the back handler reverses this.
                                Activity_TicketsList.this.calendarContainer.animate().setDuration(300).setInterpolator(new DecelerateInterpolator()).alpha(0.0f).translationY(80.0f).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        Activity_TicketsList.this.calendarContainer.setVisibility(8);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }
                                });
                                // The heading becomes the long localized date of the picked day.
                                Activity_TicketsList.this.eventDateText.setText(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(calendarDay.getDate()));
                                Activity_TicketsList.this.ticketAdapter.eventDate = CheckinManager.getInstance().lastUpdateDateTime;
                                Activity_TicketsList.this.ticketAdapter.refresh(Activity_TicketsList.this.ticketFilterSpinner.getSelectedItem().toString(), Activity_TicketsList.this.getResources().getStringArray(R.array.ticket_sort_keys)[Activity_TicketsList.this.sortSpinner.getSelectedItemPosition()], Activity_TicketsList.this.searchView != null ? Activity_TicketsList.this.searchView.getQuery().toString() : "");
                                // Cleared so that updateGroupSummary(0) recounts for the new top
                                // row.
                                Activity_TicketsList.this.currentBookingId = "";
                                Activity_TicketsList.this.updateGroupSummary(0);
                            }
                        });
                        return;
                    }
                    // Non-slot days get no dot and no click, which undoes any earlier binding of
                    // this recycled view.
                    dayViewHolder.dotView.setVisibility(8);
                    dayViewHolder.dayLayout.setOnClickListener(null);
                }
            });
            this.calendarView.setMonthScrollListener(month -> updateMonthTitle(month));
            // The calendar spans 25 months: 12 before the current month, the current month and 12
            // after.
            YearMonth now = YearMonth.now();
            YearMonth firstMonth = now.minusMonths(12);
            YearMonth lastMonth = now.plusMonths(12);
            // The week starts on the locale's first day, and the other headers follow with plus,
            // which wraps past Sunday. Each header is the first letter of the English enum name
            // whatever the locale, so a Sunday-first locale gives S M T W T F S.
            DayOfWeek firstDayOfWeek = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
            final DayOfWeek plus = firstDayOfWeek.plus(1);
            final DayOfWeek plus2 = firstDayOfWeek.plus(2);
            final DayOfWeek plus3 = firstDayOfWeek.plus(3);
            final DayOfWeek plus4 = firstDayOfWeek.plus(4);
            final DayOfWeek plus5 = firstDayOfWeek.plus(5);
            final DayOfWeek plus6 = firstDayOfWeek.plus(6);
            textViewMon.setText(firstDayOfWeek.name().substring(0, 1));
            textViewTue.setText(plus.name().substring(0, 1));
            textViewWed.setText(plus2.name().substring(0, 1));
            textViewThu.setText(plus3.name().substring(0, 1));
            textViewFri.setText(plus4.name().substring(0, 1));
            textViewSat.setText(plus5.name().substring(0, 1));
            textViewSun.setText(plus6.name().substring(0, 1));
            this.calendarView.setup(firstMonth, lastMonth, firstDayOfWeek);
            // END_OF_GRID pads every month out to a full six-week grid, which matches the six-row
            // upper bound in resizeCalendarDays.
            this.calendarView.setOutDateStyle(OutDateStyle.END_OF_GRID);
            this.calendarView.scrollToDay(new CalendarDay(LocalDate.now(), DayOwner.THIS_MONTH));
            // First fill of the slot and booking date lists; loadTicketsWithMessage rebuilds them
            // after each load.
            loadCalendarDates();
        } else {
            this.calendarContainer.setVisibility(8);
        }

        this.bulkActionsPanel = (FrameLayout) findViewById(R.id.tl_bulk_panel);
        View checkInButton = findViewById(R.id.tl_bulk_check_in);
        View firstStatusButton = findViewById(R.id.tl_bulk_cancel);
        View thirdStatusButton = findViewById(R.id.tl_bulk_not_checked_in);
        // Each bulk button maps to one status: check in to checked_in, cancel to canceled and not
        // checked in to not_checked_in. Each asks for confirmation first.
        if (checkInButton != null) {
            checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity_TicketsList.this.confirmSecondBulkStatus();
                }
            });
        }
        if (firstStatusButton != null) {
            firstStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity_TicketsList.this.confirmFirstBulkStatus();
                }
            });
        }
        if (thirdStatusButton != null) {
            thirdStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity_TicketsList.this.confirmThirdBulkStatus();
                }
            });
        }

        final int accentColor = color;
        this.offlineBanner = (FrameLayout) findViewById(R.id.tl_offline_banner);
        this.offlineBanner.setBackgroundColor(accentColor);
        this.headerText = (TextView) findViewById(R.id.tl_offline_text);
        final Activity_TicketsList activity = this;
        // Tapping the banner asks before going online. goOnline runs 300 ms after confirming, on
        // the UI thread.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(Activity_TicketsList.this.getResources().getString(R.string.go_online_title)).setMessage(Activity_TicketsList.this.getResources().getString(R.string.go_online_message)).setPositiveButton(Activity_TicketsList.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Activity_TicketsList.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CheckinManager.getInstance().syncOfflineChanges();
                                    }
                                });
                            }
                        }, 300);
                    }
                }).setNegativeButton(Activity_TicketsList.this.getResources().getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
                int buttonColor = Activity_TicketsList.this.getResources().getColor(R.color.appThemeColor);
                if (!CheckinManager.getInstance().appColor.equals("")) {
                    buttonColor = Color.parseColor(CheckinManager.getInstance().appColor);
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
            }
        };
        findViewById(R.id.tl_go_online_link).setOnClickListener(onClickListener);
        if (imageView2 != null) {
            // Logo choice: an http or https ticketLogo on white; otherwise the app logo on
            // product.backgroundColor, else appColor, else the theme colour. With neither logo
            // set, the image view is left as the layout defines it.
            if (!this.product.ticketLogo.equals("") && this.product.ticketLogo.startsWith("http")) {
                Glide.with(this).load(this.product.ticketLogo).transition(DrawableTransitionOptions.withCrossFade()).into(imageView2);
                imageView2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            } else if (!CheckinManager.getInstance().appLogo.equals("")) {
                int logoColor = getResources().getColor(R.color.appThemeColor);
                if (!CheckinManager.getInstance().appColor.equals("")) {
                    logoColor = Color.parseColor(CheckinManager.getInstance().appColor);
                }
                if (!this.product.backgroundColor.equals("")) {
                    logoColor = Color.parseColor(this.product.backgroundColor);
                }
                imageView2.setBackgroundColor(logoColor);
                Glide.with(this).load(CheckinManager.getInstance().appLogo).transition(DrawableTransitionOptions.withCrossFade()).into(imageView2);
            }
        }

        if (textViewTitle != null) {
            textViewTitle.setText(this.product.name);
        }

        if (this.eventDateText != null) {
            String name;
            // Bookings events show the participant heading. Others show month day, year, with the
            // end date appended after an en dash when endDate is non-empty and differs from date.
            if (CheckinManager.getInstance().bookingsEnabled && this.product.type.equals("bookings")) {
                name = getResources().getString(R.string.data_participant).replace(getResources().getString(R.string.item_event), CheckinManager.getInstance().eventOverride);
            } else {
                name = this.product.month + " " + this.product.day + ", " + this.product.year;
                Event event2 = this.product;
                if (!event2.date.equals(event2.endDate) && !this.product.endDate.equals("")) {
                    name += " – " + this.product.endMonth + " " + this.product.endDay + ", " + this.product.endYear;
                }
            }
            this.eventDateText.setText(name);
        }

        // Pull-to-refresh always runs a full syncTickets.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Activity_TicketsList.this.syncTickets();
            }
        });
        this.refreshLayout.setColorSchemeColors(accentColor);
        // Hidden until the first load; loadTicketsWithMessage fades it in.
        this.ticketListView.setAlpha(0.0f);
        this.ticketAdapter = new TicketListAdapter(this, this.ticketListView);
        this.ticketListView.setAdapter(this.ticketAdapter);
        this.ticketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long j) {
                // Only ticket rows open details, so booking header rows ignore taps. The row is
                // tinted as pressed and remembered as highlighted, and onResume clears the
                // highlight on return.
                if (Activity_TicketsList.this.ticketAdapter.getItemViewType(i) == TicketListAdapter.viewTypeTicket) {
                    Ticket ticket = (Ticket) Activity_TicketsList.this.ticketAdapter.getItem(i);
                    view.findViewById(R.id.ticket_row).setBackgroundResource(R.color.eventItemPressed);
                    Activity_TicketsList.this.ticketAdapter.setHighlightedPosition(i);
                    Activity_TicketsList.this.openTicket(ticket.ticketId);
                }
            }
        });
        this.ticketListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
                // A long press on a ticket row switches the list to modal multi-choice, in which
                // checking a row starts the action mode below. Returning false leaves the press
                // unconsumed.
                if (Activity_TicketsList.this.ticketAdapter.getItemViewType(i) != TicketListAdapter.viewTypeTicket) {
                    return false;
                }
                Activity_TicketsList.this.ticketListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                return false;
            }
        });

        this.ticketListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // The mode has no menu items, so there is nothing to handle.
                return false;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
                // Reuses the action bar layout, with back and a Cancel-labelled close that both
                // end the mode, and hides settings. The selection is reset, checkboxes are shown,
                // pull-to-refresh is disabled and the scan bar is swapped for the bulk bar.
                // Returning true lets the mode start.
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.actionbar_custom, null);
                actionMode.setCustomView(linearLayout);
                TextView backButton = linearLayout.findViewById(R.id.backButton);
                TextView closeButton = linearLayout.findViewById(R.id.closeButton);
                TextView menuButton = linearLayout.findViewById(R.id.settingsButton);
                backButton.setTextColor(accentColor);
                closeButton.setTextColor(accentColor);
                closeButton.setText(Activity_TicketsList.this.getResources().getString(R.string.cancel));
                View.OnClickListener closeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionMode.finish();
                    }
                };
                backButton.setOnClickListener(closeListener);
                closeButton.setOnClickListener(closeListener);
                menuButton.setVisibility(8);
                Activity_TicketsList.this.ticketAdapter.clearSelection();
                Activity_TicketsList.this.bulkMode = true;
                Activity_TicketsList.this.ticketAdapter.showCheckboxes = true;
                Activity_TicketsList.this.refreshLayout.setEnabled(false);
                Activity_TicketsList.this.ticketAdapter.notifyDataSetChanged();
                Activity_TicketsList.this.showBulkBar();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Reverses onCreateActionMode and ends by swapping the bulk bar back for the scan
                // bar.
                Activity_TicketsList.this.ticketAdapter.clearSelection();
                Activity_TicketsList.this.bulkMode = false;
                Activity_TicketsList.this.ticketAdapter.showCheckboxes = false;
                Activity_TicketsList.this.refreshLayout.setEnabled(true);
                Activity_TicketsList.this.ticketAdapter.notifyDataSetChanged();
                Activity_TicketsList.this.hideBulkBar();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                // Kept so that other handlers can finish the mode. The adapter's selection mirrors
                // the list's check states, and select-all flips to deselect-all once the checked
                // count equals the adapter's ticket count, for example 5 of 5.
                Activity_TicketsList.this.actionMode = actionMode;
                Activity_TicketsList.this.ticketAdapter.setChecked(position, checked);
                Activity_TicketsList.this.selectedCountText.setText(Activity_TicketsList.this.ticketListView.getCheckedItemCount() + " " + activity.getResources().getString(R.string.tickets_selected));
                if (Activity_TicketsList.this.ticketListView.getCheckedItemCount() == Activity_TicketsList.this.ticketAdapter.countTickets()) {
                    Activity_TicketsList.this.selectAllButton.setVisibility(8);
                    Activity_TicketsList.this.deselectAllButton.setVisibility(0);
                } else {
                    Activity_TicketsList.this.selectAllButton.setVisibility(0);
                    Activity_TicketsList.this.deselectAllButton.setVisibility(8);
                }
                Activity_TicketsList.this.cancelSelectionButton.setVisibility(0);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // false: the mode's menu is never changed after creation.
                return false;
            }
        });

        // Only ticket rows get a menu: three items, each ceil(width / 4). For example, a 1080 px
        // list gives 270 px items, 810 px in all. Item order must match the indices in
        // MenuItemListener.
        this.ticketListView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                if (menu.getViewType() == TicketListAdapter.viewTypeTicket) {
                    SwipeMenuItem customSwipeMenuItem = new SwipeMenuItem(Activity_TicketsList.this.getApplicationContext());
                    customSwipeMenuItem.setBackground(R.color.canceled_color);
                    customSwipeMenuItem.setTitle(activity.getResources().getString(R.string.cancel));
                    customSwipeMenuItem.setTitleColor(Color.WHITE);
                    customSwipeMenuItem.setTitleSize(14);
                    customSwipeMenuItem.setWidth((int) Math.ceil((double) (((float) Activity_TicketsList.this.ticketListView.getWidth()) / 4.0f)));
                    menu.addMenuItem(customSwipeMenuItem);
                    SwipeMenuItem customSwipeMenuItem2 = new SwipeMenuItem(Activity_TicketsList.this.getApplicationContext());
                    customSwipeMenuItem2.setBackground(R.color.checked_in_color);
                    customSwipeMenuItem2.setTitle(activity.getResources().getString(R.string.tickets_menu_check_in));
                    customSwipeMenuItem2.setTitleColor(Color.WHITE);
                    customSwipeMenuItem2.setTitleSize(14);
                    customSwipeMenuItem2.setWidth((int) Math.ceil((double) (((float) Activity_TicketsList.this.ticketListView.getWidth()) / 4.0f)));
                    menu.addMenuItem(customSwipeMenuItem2);
                    SwipeMenuItem customSwipeMenuItem3 = new SwipeMenuItem(Activity_TicketsList.this.getApplicationContext());
                    customSwipeMenuItem3.setBackground(R.color.not_checked_in_background_color);
                    customSwipeMenuItem3.setTitle(activity.getResources().getString(R.string.tickets_menu_not_checked_in));
                    customSwipeMenuItem3.setTitleColor(ContextCompat.getColor(activity, R.color.tickets_menu_not_checked_in_text));
                    customSwipeMenuItem3.setTitleSize(14);
                    customSwipeMenuItem3.setWidth((int) Math.ceil((double) (((float) Activity_TicketsList.this.ticketListView.getWidth()) / 4.0f)));
                    menu.addMenuItem(customSwipeMenuItem3);
                }
            }
        });

        // Swiping right reveals the menu, and closing it decelerates.
        this.ticketListView.setSwipeDirection(SwipeMenuListView.DIRECTION_RIGHT);
        this.ticketListView.setCloseInterpolator(new DecelerateInterpolator());
        this.ticketListView.setOnMenuItemClickListener(new MenuItemListener(this));
        this.ticketListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int i) {
                // Pull-to-refresh is off during a horizontal swipe, so the drag is not taken as a
                // refresh. onSwipeEnd turns it back on only outside bulk mode and with no menu
                // open.
                Activity_TicketsList.this.refreshLayout.setEnabled(false);
            }

            @Override
            public void onSwipeEnd(int i) {
                if (!Activity_TicketsList.this.bulkMode && !Activity_TicketsList.this.menuOpen) {
                    Activity_TicketsList.this.refreshLayout.setEnabled(true);
                }
            }
        });
        this.ticketListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuClose(int i) {
                Activity_TicketsList.this.menuOpen = false;
                Activity_TicketsList.this.refreshLayout.setEnabled(true);
            }

            @Override
            public void onMenuOpen(int i) {
                Activity_TicketsList.this.menuOpen = true;
                Activity_TicketsList.this.refreshLayout.setEnabled(false);
            }
        });
        this.ticketListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                // i is the first visible position; updateGroupSummary recounts only when that
                // row's group has changed.
                Activity_TicketsList.this.updateGroupSummary(i);
            }
        });

        // Status choices come from filter_checkin_status_keys. The selected item's text is the
        // filter passed to refresh, and updateCounts compares against the same status strings.
        this.statusFilterAdapter = new StatusFilterAdapter(this, R.layout.item_ticket_status_filter, getResources().getStringArray(R.array.filter_checkin_status_keys));
        this.statusFilterAdapter.setDropDownViewResource(R.layout.item_ticket_status_filter);
        this.ticketFilterSpinner.setAdapter(this.statusFilterAdapter);
        this.ticketFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long j) {
                // A Spinner also reports its initial selection after layout, so this runs once at
                // startup. Any change logs the choice, scrolls to the top, ends the selection and
                // refreshes.
                String filter = Activity_TicketsList.this.ticketFilterSpinner.getSelectedItem().toString();
                Analytics.getInstance().log("Set ticket filter to '" + filter + "'");
                Activity_TicketsList.this.ticketListView.smoothScrollToPositionFromTop(0, 0, 0);
                Activity_TicketsList.this.ticketListView.clearChoices();
                if (Activity_TicketsList.this.actionMode != null) {
                    Activity_TicketsList.this.actionMode.finish();
                }
                Activity_TicketsList.this.ticketAdapter.refresh(Activity_TicketsList.this.ticketFilterSpinner.getSelectedItem().toString(), Activity_TicketsList.this.getResources().getStringArray(R.array.ticket_sort_keys)[Activity_TicketsList.this.sortSpinner.getSelectedItemPosition()], Activity_TicketsList.this.searchView != null ? Activity_TicketsList.this.searchView.getQuery().toString() : "");
                Activity_TicketsList.this.statusFilterAdapter.setSelectedPosition(i);
            }
        });

        // Labels come from ticket_sort_labels, while the key for position i comes from
        // ticket_sort_keys, so the two arrays must line up.
        this.sortAdapter = new com.lanvator.EventCheckins.FilterListAdapter(this, R.layout.item_ticket_check_in_filter_dropdown, getResources().getStringArray(R.array.ticket_sort_labels));
        this.sortAdapter.setDropDownViewResource(R.layout.item_ticket_check_in_filter_dropdown);
        this.sortSpinner.setAdapter(this.sortAdapter);
        this.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long j) {
                String sortKey = Activity_TicketsList.this.getResources().getStringArray(R.array.ticket_sort_keys)[i];
                Analytics.getInstance().log("Set ticket sort to '" + sortKey + "'");
                Activity_TicketsList.this.ticketListView.smoothScrollToPositionFromTop(0, 0, 0);
                Activity_TicketsList.this.ticketListView.clearChoices();
                if (Activity_TicketsList.this.actionMode != null) {
                    Activity_TicketsList.this.actionMode.finish();
                }
                Activity_TicketsList.this.ticketAdapter.refresh(Activity_TicketsList.this.ticketFilterSpinner.getSelectedItem().toString(), Activity_TicketsList.this.getResources().getStringArray(R.array.ticket_sort_keys)[Activity_TicketsList.this.sortSpinner.getSelectedItemPosition()], Activity_TicketsList.this.searchView != null ? Activity_TicketsList.this.searchView.getQuery().toString() : "");
                Activity_TicketsList.this.sortAdapter.setSelectedPosition(i);
            }
        });

        if (CheckinManager.getInstance().multidayEnabled && !this.product.numDays.equals("") && (this.product.type.equals("sequential") || this.product.type.equals("select"))) {
            int parseInt = CheckinManager.getInstance().parseIntSafe(this.product.numDays);
            // Entries are All, then 1 to n; a numDays of 3 gives All, 1, 2, 3. A day's number
            // therefore equals its position, which onResume relies on when restoring selectedDay.
            String[] strArr = new String[(parseInt + 1)];
            strArr[0] = "All";
            for (int i = 1; i < parseInt + 1; i++) {
                strArr[i] = i + "";
            }
            final com.lanvator.EventCheckins.FilterListAdapter sortListAdapter = new com.lanvator.EventCheckins.FilterListAdapter(this, R.layout.item_ticket_check_in_filter_dropdown, strArr);
            sortListAdapter.setDropDownViewResource(R.layout.item_ticket_check_in_filter_dropdown);
            this.sequenceSpinner.setAdapter(sortListAdapter);
            this.sequenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView adapterView) {
                }

                @Override
                public void onItemSelected(AdapterView adapterView, View view, int i, long j) {
                    String day = Activity_TicketsList.this.sequenceSpinner.getSelectedItem().toString();
                    // Stored in CheckinManager so it survives leaving and returning; the literal
                    // All stands for no day filter.
                    CheckinManager.getInstance().selectedDay = day;
                    if (day.equals("All")) {
                        Activity_TicketsList.this.sequenceLabel.setText(CheckinManager.getInstance().currentEvent.dayOverride + ": " + Activity_TicketsList.this.getResources().getString(R.string.ticket_day_all));
                    } else {
                        Activity_TicketsList.this.sequenceLabel.setText(CheckinManager.getInstance().currentEvent.dayOverride + ": " + day);
                    }
                    Activity_TicketsList.this.ticketListView.smoothScrollToPositionFromTop(0, 0, 0);
                    Activity_TicketsList.this.ticketListView.clearChoices();
                    if (Activity_TicketsList.this.actionMode != null) {
                        Activity_TicketsList.this.actionMode.finish();
                    }
                    Activity_TicketsList.this.ticketAdapter.refresh(Activity_TicketsList.this.ticketFilterSpinner.getSelectedItem().toString(), Activity_TicketsList.this.getResources().getStringArray(R.array.ticket_sort_keys)[Activity_TicketsList.this.sortSpinner.getSelectedItemPosition()], Activity_TicketsList.this.searchView != null ? Activity_TicketsList.this.searchView.getQuery().toString() : "");
                    // Unlike the status and sort handlers, this one also refreshes the per-status
                    // totals.
                    Activity_TicketsList.this.updateCounts();
                    sortListAdapter.setSelectedPosition(i);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same nine receivers that onCreate registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.signedOutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ticketsLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ticketsErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.bulkStatusUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.forceReloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadAllDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.goOfflineReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.goOnlineReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, alerts queued by showAlert are dropped.
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;

        // The work runs 300 ms later on the UI thread. After the first load, a pending scanned
        // code is opened instead of reloading, and the day spinner is restored from selectedDay. A
        // pending reload uses syncTickets before the first load succeeds and loadLocalTickets
        // after.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                Activity_TicketsList.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped before any rows have loaded and while the fade-in runs.
                        if (!Activity_TicketsList.this.firstLoad && !Activity_TicketsList.this.suppressScroll) {
                            Activity_TicketsList.this.ticketAdapter.setHighlightedPosition(-1);
                            if (!CheckinManager.getInstance().scannedBarcode.equals("")) {
                                Activity_TicketsList.this.openPendingTicket();
                                // Returns early: the pending code opens the detail screen, which
                                // skips the reload and the calendar fit below.
                                return;
                            }
                            String selectedDay = CheckinManager.getInstance().selectedDay;
                            if (selectedDay.equals("All")) {
                                Activity_TicketsList.this.sequenceSpinner.setSelection(0);
                            } else {
                                // The position equals the day number, since the spinner lists All
                                // and then 1 to n.
                                Activity_TicketsList.this.sequenceSpinner.setSelection(CheckinManager.getInstance().parseIntSafe(selectedDay));
                            }
                        }
                        if (Activity_TicketsList.this.reloadNeeded) {
                            // Cleared before loading, so the reload is not repeated on the next
                            // resume.
                            Activity_TicketsList.this.reloadNeeded = false;
                            if (Activity_TicketsList.this.firstLoad) {
                                Activity_TicketsList.this.syncTickets();
                            } else {
                                Activity_TicketsList.this.loadLocalTickets();
                            }
                        }
                        Activity_TicketsList.this.resizeCalendarDays();
                    }
                });
            }
        }, 300, TimeUnit.MILLISECONDS);
        // Shutting down still runs the scheduled task, then lets the thread end.
        scheduler.shutdown();

        // Offline, the banner is drawn at full height at once, without animation.
        if (CheckinManager.getInstance().offlineMode) {
            updateHeader(false);
        }
    }

    /**
     * Refilters without an alert.
     */
    public void applyFilters() {
        applyFiltersWithMessage(null, null);
    }

    /**
     * Used after bulk updates: refilters, updates counts, re-enables pull-to-refresh, shows the
     * alert when both strings are present, and ends the action mode, whose destroy callback hides
     * the bulk bar.
     */
    public void applyFiltersWithMessage(String title, String message) {
        this.ticketAdapter.refresh(this.ticketFilterSpinner.getSelectedItem().toString(), getResources().getStringArray(R.array.ticket_sort_keys)[this.sortSpinner.getSelectedItemPosition()], this.searchView != null ? this.searchView.getQuery().toString() : "");
        updateCounts();
        this.refreshLayout.setEnabled(true);
        if (!(title == null || message == null)) {
            showAlert(title, message);
        }
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    public void loadTickets() {
        loadTicketsWithMessage(null, null);
    }

    /**
     * Handles a finished load: restores opacity, stops the spinner 300 ms later, scrolls to the
     * top, clears choices, refreshes, runs the first-load fade-in, recounts, rebuilds the calendar
     * dates and shows the alert when both strings are present.
     */
    public void loadTicketsWithMessage(String title, String message) {
        this.ticketListView.animate().alpha(1.0f).setDuration(300);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                Activity_TicketsList.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity_TicketsList.this.refreshLayout.setRefreshing(false);
                    }
                });
            }
        }, 300, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
        this.ticketListView.smoothScrollToPositionFromTop(0, 0, 0);
        this.ticketListView.clearChoices();
        this.ticketAdapter.refresh(this.ticketFilterSpinner.getSelectedItem().toString(), getResources().getStringArray(R.array.ticket_sort_keys)[this.sortSpinner.getSelectedItemPosition()], this.searchView != null ? this.searchView.getQuery().toString() : "");
        // Posted so it runs after the list has laid out the refreshed rows, when the visible
        // positions are known.
        this.ticketListView.post(new Runnable() {
            @Override
            public void run() {
                // On the first load, fade the visible rows in one after another
                if (Activity_TicketsList.this.firstLoad && Activity_TicketsList.this.ticketAdapter.getCount() > 0) {
                    // firstLoad becomes false only once rows exist. An empty first load leaves it
                    // true, so the next load still counts as the first.
                    Activity_TicketsList.this.firstLoad = false;
                    Activity_TicketsList.this.suppressScroll = true;
                    int firstVisiblePosition = Activity_TicketsList.this.ticketListView.getFirstVisiblePosition();
                    int lastVisiblePosition = Activity_TicketsList.this.ticketListView.getLastVisiblePosition();
                    for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                        View childAt = Activity_TicketsList.this.ticketListView.getChildAt(i);
                        if (childAt != null) {
                            RelativeLayout relativeLayout = (RelativeLayout) childAt.findViewById(R.id.ticket_row);
                            if (relativeLayout != null) {
                                relativeLayout.setAlpha(0.0f);
                            }
                        }
                    }
                    Activity_TicketsList.this.ticketListView.setAlpha(1.0f);
                    for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                        View childAt = Activity_TicketsList.this.ticketListView.getChildAt(i);
                        if (childAt != null) {
                            RelativeLayout relativeLayout = (RelativeLayout) childAt.findViewById(R.id.ticket_row);
                            if (relativeLayout != null) {
                                // Row i starts i × 80 ms after the first: rows 0 to 7 start at 0
                                // to 560 ms and each fades for 300 ms. suppressScroll is released
                                // at 7 × 80 + 300 = 860 ms, when the last fade ends.
                                relativeLayout.animate().alpha(1.0f).setDuration(300).setStartDelay((long) (i * 80)).setInterpolator(new DecelerateInterpolator());
                            }
                        }
                    }
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            Activity_TicketsList.this.suppressScroll = false;
                        }
                    }, (long) ((lastVisiblePosition * 80) + 300), TimeUnit.MILLISECONDS);
                    scheduler.shutdown();
                }
            }
        });
        updateCounts();
        loadCalendarDates();
        if (!(title == null || message == null)) {
            showAlert(title, message);
        }
    }

    /**
     * Failure path: restores the list as on success, shows the alert, then refilters the data
     * already held and recounts.
     */
    public void handleLoadError(String title, String message) {
        // syncTickets dimmed the list; undone here as on success.
        this.ticketListView.animate().alpha(1.0f).setDuration(300);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                Activity_TicketsList.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity_TicketsList.this.refreshLayout.setRefreshing(false);
                    }
                });
            }
        }, 300, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
        showAlert(title, message);
        this.ticketAdapter.refresh(this.ticketFilterSpinner.getSelectedItem().toString(), getResources().getStringArray(R.array.ticket_sort_keys)[this.sortSpinner.getSelectedItemPosition()], this.searchView != null ? this.searchView.getQuery().toString() : "");
        updateCounts();
    }

    /**
     * Every ticket of the current event, not only the filtered rows, is counted at most once,
     * under the first matching status in the order checked in, not checked in, canceled, unpaid. A
     * ticket that matches none of them is not counted.
     */
    void updateCounts() {
        int unpaidCount = 0;
        int canceledCount = 0;
        int notCheckedInCount = 0;
        int checkedInCount = 0;
        Iterator<Ticket> it = CheckinManager.getInstance().currentEvent.tickets.iterator();
        while (it.hasNext()) {
            Ticket ticket = it.next();
            if (this.ticketAdapter.matchesFilter(ticket, getResources().getString(R.string.checked_in))) {
                checkedInCount++;
            } else if (this.ticketAdapter.matchesFilter(ticket, getResources().getString(R.string.not_checked_in))) {
                notCheckedInCount++;
            } else if (this.ticketAdapter.matchesFilter(ticket, getResources().getString(R.string.canceled))) {
                canceledCount++;
            } else if (this.ticketAdapter.matchesFilter(ticket, getResources().getString(R.string.unpaid))) {
                unpaidCount++;
            }
        }
        this.statusFilterAdapter.setCounts(checkedInCount, notCheckedInCount, canceledCount, unpaidCount);
        // The booking summary's "checked / total" is a count too: cleared so the list's next
        // scroll callback recounts it.
        this.currentBookingId = "";
    }

    /**
     * Wired to the tl_bulk_cancel button.
     */
    public void confirmFirstBulkStatus() {
        confirmBulkUpdate(getResources().getString(R.string.canceled));
    }

    /**
     * Wired to the tl_bulk_check_in button.
     */
    public void confirmSecondBulkStatus() {
        confirmBulkUpdate(getResources().getString(R.string.checked_in));
    }

    /**
     * Wired to the tl_bulk_not_checked_in button.
     */
    public void confirmThirdBulkStatus() {
        confirmBulkUpdate(getResources().getString(R.string.not_checked_in));
    }

    /**
     * Builds the question from the count and the status: with 1 selected it reads the prefix, 1,
     * the singular word and the quoted status label, then a question mark; 2 or more uses the
     * plural word. Each status string maps to its navdrawer label, except unpaid, which is used as
     * is.
     */
    public void confirmBulkUpdate(final String status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.tickets_bulk_message_prefix) + " " + this.ticketAdapter.getSelectedTickets().size() + " ";
        if (this.ticketAdapter.getSelectedTickets().size() == 1) {
            message = message + getResources().getString(R.string.tickets_word_ticket) + " '";
        } else {
            message = message + getResources().getString(R.string.tickets_word_tickets) + " '";
        }
        if (status.equals(getResources().getString(R.string.checked_in))) {
            message = message + getResources().getString(R.string.navdrawer_status_checked_in) + "'?";
        } else if (status.equals(getResources().getString(R.string.not_checked_in))) {
            message = message + getResources().getString(R.string.navdrawer_status_awaiting_checkin) + "'?";
        } else if (status.equals(getResources().getString(R.string.canceled))) {
            message = message + getResources().getString(R.string.navdrawer_status_cancelled) + "'?";
        } else if (status.equals(getResources().getString(R.string.unpaid))) {
            message = message + getResources().getString(R.string.unpaid) + "'?";
        }
        builder.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(getResources().getString(R.string.tickets_bulk_title)).setMessage(message).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both action names match receivers from onCreate: success refilters and ends the
                // action mode, and failure shows the error alert.
                CheckinManager.getInstance().bulkUpdateTicketStatus(Activity_TicketsList.this.ticketAdapter.getSelectedTickets(), status, "DoneBulkUpdatingTicketStatusFromList", "TicketsListError");
            }
        }).setNegativeButton(getResources().getString(R.string.no), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        int buttonColor = getResources().getColor(R.color.appThemeColor);
        if (!CheckinManager.getInstance().appColor.equals("")) {
            buttonColor = Color.parseColor(CheckinManager.getInstance().appColor);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
    }

    /**
     * Single-ticket change from the swipe menu. The action names send success to
     * statusUpdatedReceiver and failure to ticketsErrorReceiver.
     */
    public void updateTicketStatus(final String ticketId, final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CheckinManager.getInstance().checkIn(ticketId, status, "DoneUpdatingTicketStatusFromList", "TicketsListError", null, Activity_TicketsList.this);
            }
        });
    }

    /**
     * A two-stage swap of 125 ms each: the bulk panel shrinks, then the scan bar grows from 0 to
     * scan_bar_height and the list's bottom padding is removed. The buttons return to their idle
     * layout at once.
     */
    public void hideBulkBar() {
        final int measuredHeight = this.bulkActionsPanel.getMeasuredHeight();
        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float f, Transformation transformation) {
                super.applyTransformation(f, transformation);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) Activity_TicketsList.this.bulkActionsPanel.getLayoutParams();
                // Shrinks from measured + 1 px down to 1 px; with a 150 px panel, f = 0 gives 151,
                // f = 0.5 gives 76 and f = 1 gives 1.
                layoutParams.height = (int) (measuredHeight - (measuredHeight * f - 1.0f));
                Activity_TicketsList.this.bulkActionsPanel.setLayoutParams(layoutParams);
            }
        };
        collapseAnimation.setDuration(125);
        collapseAnimation.setInterpolator(new AccelerateInterpolator());
        collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final int dimension = (int) Activity_TicketsList.this.getResources().getDimension(R.dimen.scan_bar_height);
                Animation expandAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float f, Transformation transformation) {
                        super.applyTransformation(f, transformation);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) Activity_TicketsList.this.scanBar.getLayoutParams();
                        layoutParams.height = (int) (((float) dimension) * f);
                        Activity_TicketsList.this.scanBar.setLayoutParams(layoutParams);
                    }
                };
                expandAnimation.setDuration(125);
                expandAnimation.setInterpolator(new DecelerateInterpolator());
                Activity_TicketsList.this.scanBar.startAnimation(expandAnimation);
                Activity_TicketsList.this.ticketListView.setPadding(0, 0, 0, 0);
            }
        });
        this.bulkActionsPanel.startAnimation(collapseAnimation);
        this.selectAllButton.setVisibility(8);
        this.deselectAllButton.setVisibility(8);
        this.cancelSelectionButton.setVisibility(8);
        this.selectButton.setVisibility(0);
    }

    /**
     * The reverse swap: the scan bar shrinks, then the bulk panel grows to bulk_bar_height and the
     * list gets bottom padding, so its last rows are not hidden under the panel.
     */
    public void showBulkBar() {
        final int measuredHeight = this.scanBar.getMeasuredHeight();
        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float f, Transformation transformation) {
                super.applyTransformation(f, transformation);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) Activity_TicketsList.this.scanBar.getLayoutParams();
                layoutParams.height = (int) (measuredHeight - (measuredHeight * f - 1.0f));
                Activity_TicketsList.this.scanBar.setLayoutParams(layoutParams);
            }
        };
        collapseAnimation.setDuration(125);
        collapseAnimation.setInterpolator(new AccelerateInterpolator());
        collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final int dimension = (int) Activity_TicketsList.this.getResources().getDimension(R.dimen.bulk_bar_height);
                Animation expandAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float f, Transformation transformation) {
                        super.applyTransformation(f, transformation);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) Activity_TicketsList.this.bulkActionsPanel.getLayoutParams();
                        layoutParams.height = (int) (((float) dimension) * f);
                        Activity_TicketsList.this.bulkActionsPanel.setLayoutParams(layoutParams);
                    }
                };
                expandAnimation.setDuration(125);
                expandAnimation.setInterpolator(new DecelerateInterpolator());
                Activity_TicketsList.this.bulkActionsPanel.startAnimation(expandAnimation);
                // The padding is the bar height minus 1 dp; a 168 px bar at density 3 gives 165
                // px.
                Activity_TicketsList.this.ticketListView.setPadding(0, 0, 0, dimension - ((int) (Activity_TicketsList.this.getResources().getDisplayMetrics().density * 1.0f)));
            }
        });
        this.scanBar.startAnimation(collapseAnimation);
        this.selectAllButton.setVisibility(0);
        this.deselectAllButton.setVisibility(8);
        this.cancelSelectionButton.setVisibility(0);
        this.selectButton.setVisibility(8);
    }

    /**
     * Truncates toward zero: 5 dp at density 2.625 is 13.125, giving 13 px.
     */
    public int dpToPx(float f) {
        return (int) (f * getResources().getDisplayMetrics().density);
    }

    /**
     * Float result with no rounding; 900 px at density 3 gives 300 dp.
     */
    public float pxToDp(int i) {
        return ((float) i) / getResources().getDisplayMetrics().density;
    }

    /**
     * Holds one calendar cell's layout, text and dot views, which the day binder rewrites on each
     * bind.
     */
    private static class DayViewHolder extends ViewContainer {
        LinearLayout dayLayout;
        TextView dayText;
        ImageView dotView;

        public DayViewHolder(View view) {
            super(view);
            this.dayLayout = (LinearLayout) view.findViewById(R.id.tl_day_layout);
            this.dayText = (TextView) view.findViewById(R.id.tl_day_text);
            this.dotView = (ImageView) view.findViewById(R.id.tl_day_dot);
        }
    }
}
