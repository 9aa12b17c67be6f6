/*
 * Shows a settings panel as a bottom sheet that opens fully expanded, and keeps it in step with
 * the shared CheckinManager singleton. onCreateView inflates the layout and tints it with appColor
 * or the theme colour. It loads each switch from SharedPreferences keys that end in the current
 * siteUrl, then attaches listeners that update both the stored value and the singleton field.
 * refreshStats rebuilds the frequency, updated-since and next-update labels; it runs when the view
 * is built, on seek bar moves and on a DoneLoadingTicketsList broadcast. The sheet talks to the
 * rest of the app only through local broadcasts such as SettingsClosed, SignOut, GoOffline,
 * DownloadAllData and StartBackgroundUpdates. Turning offline mode on or off goes through a
 * confirmation dialog whose answer decides whether to download, sync or revert.
 */
package com.lanvator.EventCheckins;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import analytics.Analytics;

/**
 * Views are kept in fields because listeners, refreshStats and updateControlsEnabled reach them
 * after onCreateView returns; the settings values themselves live in CheckinManager, not in this
 * fragment.
 */
public class SettingsBottomSheet extends BottomSheetDialogFragment
{
    //Views
    private View rootView;
    /**
     * Both buttons are found in onCreateView and must be assigned before updateControlsEnabled
     * runs, since it uses each one without a null check.
     */
    private Button exportButton, clearCheckinsButton;
    /**
     * Kept as a field so the cancel action for going online in showOfflineModeDialog can tag it
     * and check it again.
     */
    private SwitchCompat offlineSwitch;
    /**
     * Read by refreshStats, which sets its progress from the stored update frequency.
     */
    private SeekBar frequencySeekBar;
    
    //Broadcast for tickets list loading
    private BroadcastReceiver checkinsLoadedReceiver = new BroadcastReceiver()
    {
        //Executed when broadcast received
        @Override public void onReceive(Context context, Intent intent)
        {
            //Refresh view
            refreshStats();
        }
    };
    
    
    //Executes when sheet dismissed
    @Override
    public void dismiss()
    {
        //Close bottom sheet
        super.dismiss();
        
        //Inform activity that settings closed
        sendSettingsClosed();
    }
    
    //Executes when launched after creation
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //Create dialog
        Dialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        
        // Sheet behaviour is changed when the dialog shows, by looking up the design_bottom_sheet
        // container inside it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            //Override show
            @Override public void onShow(DialogInterface dialog) {
                //Get bottom sheet
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
                
                //Expand bottom sheet
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet).setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
                // Skipping the collapsed state while staying hideable means a downward drag hides
                // the sheet instead of stopping at its peek height.
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet).setHideable(true);
            }
        });
        
        //Register broadcast
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(checkinsLoadedReceiver, new IntentFilter("DoneLoadingTicketsList"));
        
        // The receiver registered above is removed in onDestroy. The refreshStats it triggers uses
        // rootView and frequencySeekBar, which are only set in onCreateView.
        return dialog;
    }
    
    
    //Dismiss/close bottom sheet
    private void dismissSheet()
    {
        // This also sends SettingsClosed through dismiss.
        dismiss();
    }
    
    //Tell activity that bottom sheet closed
    private void sendSettingsClosed()
    {
        // Sent locally, so only receivers in this process see it; requireActivity throws
        // IllegalStateException if the fragment is no longer attached when this runs.
        Intent i = new Intent("SettingsClosed");
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(i);
    }
    
    //Shows alert with sign out message
    public void showSignOutDialog()
    {
        //Get activity and context
        final Activity activity = this.requireActivity();
        // Activity and context are captured here, before the sheet is dismissed, so the delayed
        // runnable below never has to ask the fragment for them after it has closed.
        final Context context = this.requireContext();
        
        //Create and show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(context.getResources().getString(R.string.sign_out_title))
                .setMessage(context.getResources().getString(R.string.sign_out_message))
                .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            //Override positive button
            public void onClick (DialogInterface dialog, int which)
            {
                // The SignOut broadcast is posted 300 ms later, while dismissSheet below runs at
                // once, so the sheet is already closing before sign-out is requested.
                new android.os.Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        //Run on UI thread
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                //Inform activity to sign user out
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SignOut"));
                            }
                        });
                    }
                }, 300);
    
                SettingsBottomSheet.this.dismissSheet();
            }
        })
        .setNegativeButton(context.getResources().getString(R.string.no), null);
    
        //Build and show dialog
        AlertDialog dialog = builder.create();
    
        dialog.show();
    
        // Colour rule shared with showAlert, showOfflineModeDialog and onCreateView: use the theme
        // colour unless appColor is a non-empty string, which must be in a form Color.parseColor
        // accepts, such as #RRGGBB.
        int defaultColor = getResources().getColor(R.color.appThemeColor);
        int textColor = defaultColor;
        if (!CheckinManager.getInstance().appColor.equals(""))
            textColor = Color.parseColor(CheckinManager.getInstance().appColor);
    
        // Button colours are set after show because AlertDialog.getButton returns the buttons only
        // once the dialog has been created and shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
    }
    
    //Creates XML export content
    String buildExportXml()
    {
        // Builds the document by plain string appending with tab indentation: a declaration, a
        // root element, and one child per ticket id in the current site's offline changes.
        StringBuilder xml = new StringBuilder();
    
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<lanvator_checkins>\n");
        
        //Create XML list of checkins
        if (CheckinManager.getInstance().offlineChanges.containsKey(CheckinManager.getInstance().siteUrl))
        {
            // Each key is written as the ticket id and its mapped value as the status, so a key of
            // 42 mapped to 1 gives one checkin element holding 42 and 1.
            for (String key : CheckinManager.getInstance().offlineChanges.get(CheckinManager.getInstance().siteUrl).keySet())
            {
                xml.append("\t<lanvator_checkin>\n");
                xml.append("\t\t<lanvator_ticket_id>").append(key).append("</lanvator_ticket_id>\n");
                xml.append("\t\t<lanvator_ticket_status>").append(CheckinManager.getInstance().offlineChanges.get(CheckinManager.getInstance().siteUrl).get(key)).append("</lanvator_ticket_status>\n");
                xml.append("\t</lanvator_checkin>\n");
            }
        }
    
        xml.append("</lanvator_checkins>");
    
        return xml.toString();
    }
    
    //Shows an alert with custom title and message
    public void showAlert(String title, String message)
    {
        //Get context
        final Context context = this.requireContext();
        
        //Create and show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // A single OK button with no listener, so tapping it only closes the alert.
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), null);
        
        //Build and show dialog
        AlertDialog dialog = builder.create();
        
        dialog.show();
        
        int defaultColor = getResources().getColor(R.color.appThemeColor);
        int textColor = defaultColor;
        if (!CheckinManager.getInstance().appColor.equals(""))
            textColor = Color.parseColor(CheckinManager.getInstance().appColor);
        
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor);
    }
    
    //Refreshes view state/options
    void refreshStats()
    {
        //Refresh seek bar
        TextView frequencyTextView = rootView.findViewById(R.id.update_freq_text_view);
        // The seek bar has two scales. Progress 0–17 counts 10-second steps, and progress 18 and
        // up counts whole minutes offset by 15. This block is the inverse of onProgressChanged.
        int seekbarValue = CheckinManager.getInstance().updateFrequency;
        String frequencyString = getResources().getString(R.string.settings_never);
        if (CheckinManager.getInstance().updateFrequency >= 180)
        {
            // At 180 seconds or more the label shows minutes: 300 gives "5" minutes and progress
            // 15 + 300 / 60 = 20, which onProgressChanged maps back to (20 − 15) × 60 = 300.
            frequencyString = (CheckinManager.getInstance().updateFrequency / 60) + " " + getResources().getString(R.string.settings_minutes);
            seekbarValue = 15 + seekbarValue / 60;
        }
        else if (CheckinManager.getInstance().updateFrequency > 0)
        {
            // Under 180 seconds the label shows seconds: 120 gives progress 12. Because of integer
            // division, a frequency of 5 seconds would give progress 0.
            frequencyString = CheckinManager.getInstance().updateFrequency + " " + getResources().getString(R.string.settings_seconds);
            seekbarValue = seekbarValue / 10;
        }
        frequencySeekBar.setProgress(seekbarValue);
        frequencyTextView.setText(frequencyString);
    
        // FULL date with MEDIUM time in the device locale; both date labels below use this format.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, Locale.getDefault());
        
        //Refresh stats
        TextView updatedSinceTextView = rootView.findViewById(R.id.updated_since_text_view);
        // updatedSince is in seconds; zero or a negative value means no update has been recorded,
        // so "never" is shown.
        if (CheckinManager.getInstance().updatedSince <= 0)
        {
            updatedSinceTextView.setText(getResources().getString(R.string.settings_updated_since) + ": " + getResources().getString(R.string.settings_never));
        }
        else
        {
            // Seconds become milliseconds and the site's GMT offset in hours is subtracted, e.g.
            // updatedSince 10,000 with offset 2 gives 10,000,000 − 7,200,000 = 2,800,000 ms.
            // java.sql.Date extends java.util.Date, so the full timestamp is formatted.
            Date date = new Date(CheckinManager.getInstance().updatedSince * 1000 - CheckinManager.getInstance().gmtOffsetHours * 1000 * 3600);
            updatedSinceTextView.setText(getResources().getString(R.string.settings_updated_since) + ": " + dateFormat.format(date));
        }
        
        //Refresh last synced date
        TextView lastSyncLabel = rootView.findViewById(R.id.last_sync_label);
    
        // The next-update label is hidden while offlineMode is on, but its text is still set
        // below.
        if (CheckinManager.getInstance().offlineMode)
            lastSyncLabel.setVisibility(View.INVISIBLE);
        else
            lastSyncLabel.setVisibility(View.VISIBLE);
        
        // Shows "not scheduled" in three cases: the frequency maps to progress 0 (0 seconds, or
        // under 10 seconds through integer division), no updateTimer exists, or no event is
        // current.
        if (seekbarValue == 0 || CheckinManager.getInstance().updateTimer == null || CheckinManager.getInstance().currentEvent == null)
        {
            lastSyncLabel.setText(getResources().getString(R.string.settings_next_update) + ": " + getResources().getString(R.string.settings_not_scheduled));
        }
        else
        {
            // lastSyncTime is read as seconds and shown as the next update time;
            // onStopTrackingTouch sets it to the current time plus the frequency.
            Date date = new Date(CheckinManager.getInstance().lastSyncTime * 1000);
            lastSyncLabel.setText(getResources().getString(R.string.settings_next_update) + ": " + dateFormat.format(date));
        }
    }
    
    //Executes when created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //Create the dialog with a custom style
        super.onCreate(savedInstanceState);
    
        // The style must be set here, before onCreateDialog builds the dialog, for the dialog to
        // use it.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle);
    }
    
    //Update list style option tints
    public void updateListStyle()
    {
        //Get context
        final Context context = this.requireContext();
    
        //Calculate tint
        int tint = getResources().getColor(R.color.appThemeColor);
        // Same colour rule as the dialogs: a non-empty appColor overrides the theme colour.
        if (!CheckinManager.getInstance().appColor.equals(""))
            tint = Color.parseColor(CheckinManager.getInstance().appColor);

        TextView dateTextView = rootView.findViewById(R.id.list_style_date_text_view);
        TextView iconTextView = rootView.findViewById(R.id.list_style_icon_text_view);
        
        // When listStyle is true, the date option is highlighted (tint text on white) and the icon
        // option is muted; when false, the two swap.
        if (CheckinManager.getInstance().listStyle)
        {
            dateTextView.setTextColor(tint);
            dateTextView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
            iconTextView.setTextColor(ContextCompat.getColor(context, R.color.text_muted));
            iconTextView.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.events_option_background));
        }
        else
        {
            dateTextView.setTextColor(ContextCompat.getColor(context, R.color.text_muted));
            dateTextView.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.events_option_background));
            iconTextView.setTextColor(tint);
            iconTextView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
        }
    }
    
    //Executes when dialog canceled (used for Back press)
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        
        // SettingsClosed is sent here as well as from dismiss, so both closing paths notify.
        sendSettingsClosed();
    }
    
    //Enables/disables offline-only functions
    private void updateControlsEnabled()
    {
        //Control states the same as offline mode
        float alpha = 0.5f;
        // Export and clear are only usable in offline mode; otherwise both are dimmed to half
        // opacity and disabled.
        boolean enabled = false;
        
        //Match offline mode if enabled
        if (CheckinManager.getInstance().offlineMode)
        {
            alpha = 1.0f;
            enabled = true;
        }
        
        //Update views
        exportButton.setAlpha(alpha);
        clearCheckinsButton.setAlpha(alpha);
        
        exportButton.setEnabled(enabled);
        clearCheckinsButton.setEnabled(enabled);
    }
    
    //Builds settings view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate the view
        rootView = inflater.inflate(R.layout.dialog_settings, container, true);
        
        //Get context
        final Context context = this.requireContext();
        
        //Get tint
        int tint = getResources().getColor(R.color.appThemeColor);
        // tint is worked out once and reused for every label, switch, button and the seek bar set
        // up below, and captured as buttonColor for the clear dialogs.
        if (!CheckinManager.getInstance().appColor.equals(""))
            tint = Color.parseColor(CheckinManager.getInstance().appColor);
        
        //Style close +
        TextView closeTextView = rootView.findViewById(R.id.close_text_view);
        closeTextView.setTextColor(tint);
        closeTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                //Dismiss the bottom sheet
                dismissSheet();
            }
        });
        
        //Set user name
        TextView nameTextView = rootView.findViewById(R.id.display_name_text_view);
        // The display name comes from CheckinManager as it is when the view is built; it is not
        // refreshed later.
        nameTextView.setText(CheckinManager.getInstance().displayName);
        
        //Set sign out button listener
        TextView signOutTextView = rootView.findViewById(R.id.sign_out_text_view);
        // The sign-out view may be absent from the layout; in that case no colour or listener is
        // applied.
        if (signOutTextView != null)
        {
            signOutTextView.setTextColor(tint);
            signOutTextView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    showSignOutDialog();
                }
            });
        }

        //Style switches
        SwitchCompat autoCheckinSwitch = rootView.findViewById(R.id.auto_checkin_switch);
        offlineSwitch = rootView.findViewById(R.id.offline_mode_switch);
        SwitchCompat bluetoothSwitch = rootView.findViewById(R.id.bluetooth_scanner_switch);
        SwitchCompat restrictCheckinsSwitch = rootView.findViewById(R.id.restrict_checkins_switch);
        SwitchCompat audioAlertsSwitch = rootView.findViewById(R.id.audio_alerts_switch);
        SwitchCompat checkinAllOrderTicketsSwitch = rootView.findViewById(R.id.checkin_all_order_tickets_switch);
        
        // ColorStateList uses the first spec that matches. So disabled is tested first, then
        // checked, and the empty spec comes last as the fallback for an enabled, unchecked switch.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled },  //1
                new int[] { android.R.attr.state_checked },   //2
                new int[] {}                                  //3
        };
        
        int[] thumbColors = new int[] {
                ContextCompat.getColor(context, R.color.white), //1
                ContextCompat.getColor(context, R.color.white), //2
                ContextCompat.getColor(context, R.color.white)  //3
        };
    
        // The track takes the tint when the switch is disabled or checked, and the off colour
        // otherwise; the thumb stays white in every state.
        int[] trackColors = new int[] {
                tint,                                   //1
                tint,                                   //2
                ContextCompat.getColor(context, R.color.events_switch_track_off)    //3
        };
        
        // All six switches share these same two lists.
        ColorStateList thumbTint = new ColorStateList(states, thumbColors);
        ColorStateList trackTint = new ColorStateList(states, trackColors);
    
        //Get labels
        TextView autoCheckinLabel = rootView.findViewById(R.id.auto_checkin_label);
        TextView offlineModeLabel = rootView.findViewById(R.id.offline_mode_label);
        TextView bluetoothScannerLabel = rootView.findViewById(R.id.bluetooth_scanner_label);
        TextView restrictCheckinsLabel = rootView.findViewById(R.id.restrict_checkins_label);
        TextView listStyleLabel = rootView.findViewById(R.id.list_style_label);
        TextView updateFrequencyLabel = rootView.findViewById(R.id.update_freq_label);
        TextView audioAlertsLabel = rootView.findViewById(R.id.audio_alerts_label);
        TextView checkinAllOrderTicketsLabel = rootView.findViewById(R.id.checkin_all_order_tickets_label);

        //Style labels
        autoCheckinLabel.setTextColor(tint);
        offlineModeLabel.setTextColor(tint);
        bluetoothScannerLabel.setTextColor(tint);
        restrictCheckinsLabel.setTextColor(tint);
        listStyleLabel.setTextColor(tint);
        updateFrequencyLabel.setTextColor(tint);
        audioAlertsLabel.setTextColor(tint);
        checkinAllOrderTicketsLabel.setTextColor(tint);
        
        //Apply tints
        autoCheckinSwitch.setThumbTintList(thumbTint);
        autoCheckinSwitch.setTrackTintList(trackTint);
        
        offlineSwitch.setThumbTintList(thumbTint);
        offlineSwitch.setTrackTintList(trackTint);
        
        bluetoothSwitch.setThumbTintList(thumbTint);
        bluetoothSwitch.setTrackTintList(trackTint);
        
        restrictCheckinsSwitch.setThumbTintList(thumbTint);
        restrictCheckinsSwitch.setTrackTintList(trackTint);
        
        audioAlertsSwitch.setThumbTintList(thumbTint);
        audioAlertsSwitch.setTrackTintList(trackTint);

        checkinAllOrderTicketsSwitch.setThumbTintList(thumbTint);
        checkinAllOrderTicketsSwitch.setTrackTintList(trackTint);

        //Turn auto check-in on/off
        final SharedPreferences prefs = context.getSharedPreferences(getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
        // Each switch reads its saved value before its listener is attached, so loading the state
        // doesn't save anything, log analytics or, for offline mode, open the dialog. Keys end in
        // siteUrl, so each site keeps its own settings.
        autoCheckinSwitch.setChecked(prefs.getBoolean("LanvaTor_Auto_Checkin_" + CheckinManager.getInstance().siteUrl, false));
        autoCheckinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                //Save preference
                prefs.edit().putBoolean("LanvaTor_Auto_Checkin_" + CheckinManager.getInstance().siteUrl, isChecked).apply();
                // The in-memory CheckinManager field is updated along with the stored preference.
                CheckinManager.getInstance().autoCheckin = isChecked;
    
                if (isChecked)
                    Analytics.getInstance().log("Auto check-in selected");
                else
                    Analytics.getInstance().log("Normal check-in selected");
            }
        });
        
        //Turn offline on/off
        offlineSwitch.setChecked(prefs.getBoolean("LanvaTor_Offline_Mode_" + CheckinManager.getInstance().siteUrl, false));
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // A non-null tag marks a change made by code (the go-online cancel action). The
                // tag is cleared here without logging or showing the dialog, while user taps reach
                // the else branch.
                if (buttonView.getTag() != null) //Used for skipping alert when switch toggled
                {
                    //Reset tag
                    offlineSwitch.setTag(null);
                }
                else
                {
                    if (isChecked)
                        Analytics.getInstance().log("Offline mode enabled");
                    else
                        Analytics.getInstance().log("Offline mode disabled");

                    // The offline preference is not written here; showOfflineModeDialog acts on
                    // the new state and the user's answer.
                    showOfflineModeDialog(isChecked);
                }

                // Runs on both branches, so export and clear follow offlineMode even when the
                // dialog is skipped.
                updateControlsEnabled(); //Update controls state according to user selection
            }
        });
    
        //Set export check-ins listener
        exportButton = rootView.findViewById(R.id.export_check_ins_button);
        exportButton.setBackgroundTintList(ColorStateList.valueOf(tint));
        exportButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //Set up XML file name
                String fileName = "acmeapp_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new java.util.Date()) + ".xml";
    
                //Create XML file
                String xml = buildExportXml();
    
                // The file goes in the app's external cache directory and is shared through
                // FileProvider under the authority packageName + ".fileprovider", which has to
                // match a FileProvider declared for the app.
                try
                {
                    //Write the temporary file
                    File file = new File(requireActivity().getExternalCacheDir().getAbsolutePath(), fileName);
                    // The writer is closed even when writing fails partway.
                    try (FileWriter fw = new FileWriter(file))
                    {
                        fw.append(xml);
                        fw.flush();
                    }
    
                    //Get URI for file
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    
                    //Build share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // message/rfc822 narrows the chooser toward mail apps, and the read-permission
                    // flag lets the receiving app open the content URI.
                    shareIntent.setType("message/rfc822");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.export_checkins_subject));
    
                    //Show share intent
                    SettingsBottomSheet.this.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.export_checkins_subject)));
                }
                catch (IOException e)
                {
                    // On a write failure no share chooser opens, and the user is told why.
                    e.printStackTrace();
                    showAlert(getResources().getString(R.string.export_failed_title), getResources().getString(R.string.export_failed_message));
                }
            }
        });
    
        //Keep tint for use in listeners
        final int buttonColor = tint;
        
        //Set clear check-ins listener
        clearCheckinsButton = rootView.findViewById(R.id.clear_check_ins_button);
        // Clearing asks for confirmation first. On yes, it either reports that nothing is pending
        // or merges the site's offline changes and confirms.
        clearCheckinsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //Build alert dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                
                //Build and show alert
                dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(getResources().getString(R.string.clear_checkins_title)).setMessage(getResources().getString(R.string.clear_checkins_confirm_message))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                String alertTitle = getResources().getString(R.string.clear_checkins_title);
                                String alertMessage = getResources().getString(R.string.clear_checkins_done_message);
                
                                // An empty change map for the current site means there is nothing
                                // to merge, so the "none" title and message replace the done ones.
                                if (CheckinManager.getInstance().offlineChanges.get(CheckinManager.getInstance().siteUrl).isEmpty())
                                {
                                    alertTitle = getResources().getString(R.string.clear_checkins_none_title);
                                    alertMessage = getResources().getString(R.string.clear_checkins_none_message);
                                }
                                else
                                {
                                    //Merge changes
                                    CheckinManager.getInstance().mergeOfflineChanges();
                                }

                                // The result alert uses AlertDialogTheme while the confirmation
                                // uses the default theme; both colour the positive button with the
                                // captured tint.
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                                alertBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(alertTitle)
                                        .setMessage(alertMessage)
                                        .setPositiveButton(getResources().getString(R.string.ok), null);
                
                                AlertDialog alertDialog = alertBuilder.create();
                                alertDialog.show();
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
                
                            }
                        });
                    }
                }).setNegativeButton(getResources().getString(R.string.no), null);
                
                //Show dialog
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
                // The negative button of this confirmation uses its own colour resource, unlike
                // the other dialogs here, which use textColorPrimary.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.events_clear_negative_text));
            
            }
        });

        // Called only after both buttons have been found; it sets their initial state from
        // offlineMode.
        updateControlsEnabled();
        
        //Turn bluetooth barcode on/off
        bluetoothSwitch.setChecked(prefs.getBoolean("LanvaTor_Bluetooth_Scanner_" + CheckinManager.getInstance().siteUrl, false));
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                //Save preference
                prefs.edit().putBoolean("LanvaTor_Bluetooth_Scanner_" + CheckinManager.getInstance().siteUrl, isChecked).apply();
                CheckinManager.getInstance().bluetoothScanner = isChecked;
    
                if (isChecked)
                    Analytics.getInstance().log("Bluetooth scanner selected");
                else
                    Analytics.getInstance().log("Camera scanner selected");
            }
        });
    
        //Turn restrict check-ins on/off
        restrictCheckinsSwitch.setChecked(prefs.getBoolean("LanvaTor_Restrict_Checkins_" + CheckinManager.getInstance().siteUrl, false));
        restrictCheckinsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                //Save preference
                prefs.edit().putBoolean("LanvaTor_Restrict_Checkins_" + CheckinManager.getInstance().siteUrl, isChecked).apply();
                CheckinManager.getInstance().restrictCheckins = isChecked;
            }
        });
    
        //Turn audio alerts on/off
        audioAlertsSwitch.setChecked(prefs.getBoolean("LanvaTor_Audio_Alerts_" + CheckinManager.getInstance().siteUrl, true));
        // The saved value above defaults to true, the only switch here that starts on when nothing
        // is stored.
        audioAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                //Save preference
                prefs.edit().putBoolean("LanvaTor_Audio_Alerts_" + CheckinManager.getInstance().siteUrl, isChecked).apply();
                CheckinManager.getInstance().audioAlerts = isChecked;
            }
        });

        //Turn Check-in All Order Tickets switch on/off
        checkinAllOrderTicketsSwitch.setChecked(prefs.getBoolean("LanvaTor_Checkin_All_Order_Tickets_" + CheckinManager.getInstance().siteUrl, false));
        checkinAllOrderTicketsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                //Display alert if incompatible plugin version
                if (isChecked && CheckinManager.getInstance().getPluginVersionNumber() < 1197)
                {
                    // Below plugin version 1197 the option is refused: an alert is shown and the
                    // switch is turned back off.
                    showAlert(getResources().getString(R.string.checkin_all_unsupported_title), getResources().getString(R.string.checkin_all_unsupported_message));

                    // Unchecking from inside the listener calls it again with false, which saves
                    // false. isChecked is then forced to false so this outer call also saves false
                    // rather than true.
                    checkinAllOrderTicketsSwitch.setChecked(false);
                    isChecked = false;
                }

                //Save preference
                prefs.edit().putBoolean("LanvaTor_Checkin_All_Order_Tickets_" + CheckinManager.getInstance().siteUrl, isChecked).apply();
                CheckinManager.getInstance().checkinAllOrderTickets = isChecked;
            }
        });

        //Update list style
        updateListStyle();
    
        //Add list style listener
        LinearLayout listStyleLayout = rootView.findViewById(R.id.last_used_background);
        // Each tap flips listStyle, saves the new value for the site and repaints both options
        // through updateListStyle.
        listStyleLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //Set new style
                CheckinManager.getInstance().listStyle = !CheckinManager.getInstance().listStyle;
    
                //Save preference
                prefs.edit().putBoolean("LanvaTor_List_Style_" + CheckinManager.getInstance().siteUrl, CheckinManager.getInstance().listStyle).apply();
    
                //Update views
                updateListStyle();
                
                if (CheckinManager.getInstance().listStyle)
                    Analytics.getInstance().log("Event list date style selected");
                else
                    Analytics.getInstance().log("Event list icon style selected");
            }
        });
    
        //Style frequency seek bar
        frequencySeekBar = rootView.findViewById(R.id.update_freq_seek_bar);
        frequencySeekBar.setThumbTintList(ColorStateList.valueOf(tint));
        frequencySeekBar.setProgressTintList(ColorStateList.valueOf(tint));
        
        //Add listener for frequency seek bar
        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress 0–17 gives 0–170 seconds in steps of 10 (12 → 120). Progress 18 and up
            // gives whole minutes (18 → 180, 20 → 300), so the seconds scale ends at 170 and the
            // minutes scale starts at 180.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                //Calculate update frequency
                int seconds = 0;
                if (progress < 18)
                    seconds = progress * 10;
                else
                    seconds = (progress - 15) * 60;
    
                // Only the in-memory value changes while dragging; it is saved and the timer
                // restarted in onStopTrackingTouch.
                CheckinManager.getInstance().updateFrequency = seconds;
                
                //Refresh settings panel
                refreshStats();
            }
            
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                //Save value
                SharedPreferences prefs = context.getSharedPreferences(getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
                // On release the frequency is stored for the site, StartBackgroundUpdates is
                // broadcast, and lastSyncTime becomes now plus the frequency in seconds, e.g.
                // 1,000 + 300 = 1,300, which refreshStats shows as the next update.
                prefs.edit().putInt("Update_Frequency_" + CheckinManager.getInstance().siteUrl, CheckinManager.getInstance().updateFrequency).apply();
    
                //Restart timer
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("StartBackgroundUpdates"));
                
                //Update next time
                CheckinManager.getInstance().lastSyncTime = System.currentTimeMillis() / 1000 + CheckinManager.getInstance().updateFrequency;
                
                //Refresh settings panel
                refreshStats();
            }
        });
        
        //Refresh values
        refreshStats();
        
        //Set version
        TextView versionTextView = rootView.findViewById(R.id.version_text_view);
        
        // If the package lookup fails, the version label keeps whatever text the layout gives it.
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = getResources().getString(R.string.settings_version) + ": " + pInfo.versionName;
            versionTextView.setText(version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //Do nothing
        }
        
        //Set minimum plugin version
        TextView minimumPluginTextView = rootView.findViewById(R.id.minimum_plugin_text_view);
        // Falls back to the defaultPluginVersion string when no minimum version has been stored;
        // the appended "+" reads as that version or newer.
        minimumPluginTextView.setText(getResources().getString(R.string.settings_min_plugin) + ": " +
                prefs.getString("LanvaTor_Minimum_Plugin_Version", getResources().getString(R.string.defaultPluginVersion)) + "+");
    
        //Style Play Store button
        Button playStoreButton = rootView.findViewById(R.id.more_apps_button);
        playStoreButton.setBackgroundTintList(ColorStateList.valueOf(tint));
        
        //Add Play Store button listener
        playStoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Build intent
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with the store's web address, so the store app or a browser opens
                // the listing.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lanvator.EventCheckins"));
    
                //Start activity
                startActivity(intent);
            }
        });
    
        // Returned only after every listener is attached and refreshStats has run, so the sheet
        // opens showing current values.
        return rootView;
    }
    
    //Unregister broadcast when destroyed
    @Override
    public void onDestroy()
    {
        // This pairs with the registration in onCreateDialog.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(checkinsLoadedReceiver);
        super.onDestroy();
    }
    
    //Executes when showing offline mode dialog message
    private void showOfflineModeDialog(final boolean enableOfflineMode)
    {
        //Get activity and context
        final Activity activity = this.requireActivity();
        // When enabling, offline mode is switched on before the question, and the answer only
        // decides between a full download and a plain dismiss. When disabling, the question comes
        // first: OK syncs offline changes and Cancel switches back to offline.
        final Context context = this.requireContext();
    
        //Get preferences
        final SharedPreferences prefs = context.getSharedPreferences(getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
    
        // These defaults hold the text for the enabling case; the disabling branch below swaps in
        // go-online text and actions.
        String messageTitle = getResources().getString(R.string.offline_mode_title);
        String messageBody = getResources().getString(R.string.offline_mode_download_message);
        String messagePositive = getResources().getString(R.string.yes);
        String messageNegative = getResources().getString(R.string.no);
        // Yes when enabling: dismiss the sheet, store offline mode for the site and ask for the
        // whole event to be downloaded.
        Runnable positiveAction = new Runnable() { public void run() {
            activity.runOnUiThread(new Runnable() { public void run() {
                //Auto-dismiss settings
                dismissSheet();
    
                //Save offline mode preference
                prefs.edit().putBoolean("LanvaTor_Offline_Mode_" + CheckinManager.getInstance().siteUrl, true).apply();
    
                //Download entire event
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DownloadAllData"));
    
            }});
        }};
    
        // No when enabling: only dismiss, so offline mode stays on because it was enabled before
        // the dialog appeared.
        Runnable negativeAction = new Runnable() {public void run() {
            activity.runOnUiThread(new Runnable() {public void run() {
                //Auto-dismiss settings
                dismissSheet();
            }});
        }};
    
        // Offline mode is turned on and GoOffline is broadcast right away, so the app is offline
        // whichever button is then pressed.
        if (enableOfflineMode)
        {
            //Enable offline and update UI behaviour
            CheckinManager.getInstance().enableOfflineMode();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GoOffline"));
        }
    
        if (!enableOfflineMode)
        {
            messageTitle = getResources().getString(R.string.go_online_title);
            messageBody = getResources().getString(R.string.go_online_message);
            messagePositive = getResources().getString(R.string.ok);
            messageNegative = getResources().getString(R.string.cancel);
    
            // OK when disabling: dismiss the sheet, then call syncOfflineChanges to leave offline
            // mode.
            positiveAction = new Runnable() { public void run() {
                activity.runOnUiThread(new Runnable() { public void run() {
                    //Auto-dismiss settings
                    dismissSheet();
    
                    //Leave offline mode
                    CheckinManager.getInstance().syncOfflineChanges();
    
                }});
            }};

            //Negative action for offline mode turn off
            negativeAction = new Runnable() { public void run() {
                // Cancel when disabling: the tag makes the switch listener skip the dialog when
                // the switch is checked again, so no second prompt appears, and offline mode is
                // enabled again.
                activity.runOnUiThread(new Runnable() { public void run() {
                    //Set offline mode switch
                    offlineSwitch.setTag("offline");
                    offlineSwitch.setChecked(true);
    
                    //Revert to offline behaviour
                    CheckinManager.getInstance().enableOfflineMode();
    
                }});
            }};
        }
        
        //Actions used by the button listeners
        final Runnable finalPositiveAction = positiveAction;
        // Copied into finals because anonymous listeners can only capture effectively final
        // locals, and both variables may be reassigned above.
        final Runnable finalNegativeAction = negativeAction;
    
        //Create and show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Going online must be answered: dismissing the dialog otherwise ran neither action.
        builder.setCancelable(enableOfflineMode);
        
        // Each button posts its action 300 ms later on a Handler, and the action then runs its
        // work through runOnUiThread.
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(messageTitle)
                .setMessage(messageBody)
                .setPositiveButton(messagePositive, new DialogInterface.OnClickListener()
        {
            //Override positive button
            public void onClick (DialogInterface dialog, int which)
            {
                //Run action after a short delay
                new android.os.Handler().postDelayed(finalPositiveAction, 300);
            }
        })
        .setNegativeButton(messageNegative, new DialogInterface.OnClickListener()
        {
            //Override negative button
            public void onClick (DialogInterface dialog, int which)
            {
                //Run action after a short delay
                new android.os.Handler().postDelayed(finalNegativeAction, 300);
            }
        });
        
        //Build and show dialog
        AlertDialog dialog = builder.create();
        
        dialog.show();
        
        int defaultColor = getResources().getColor(R.color.appThemeColor);
        int textColor = defaultColor;
        // Same appColor-over-theme colour rule as the other dialogs in this class.
        if (!CheckinManager.getInstance().appColor.equals(""))
            textColor = Color.parseColor(CheckinManager.getInstance().appColor);
        
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
        
    }
    
}
