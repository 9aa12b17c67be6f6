/*
 * Every scanned code, typed or from the camera, ends in onCodeScanned, which trims it and picks a
 * path from insideEvent: a server lookup through fetchSingleTicket, an immediate check-in, or
 * handing the code to the manager and closing. Results come back as local broadcasts from the
 * shared CheckinManager. Three receivers handle them, and they live from onCreate to onDestroy.
 * The fields code and checkinFailed carry the current scan from onCodeScanned to those receivers,
 * so both are set before any request is sent.
 */
package com.lanvator.EventCheckins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Takes a ticket's code from a Bluetooth scanner, which types it like a keyboard and ends with
 * Enter, or from the camera through the zxing scanner. Inside an event the code goes to
 * onBarcodeScanned and the tickets list opens it; from the events list the ticket is fetched from
 * the server and its screen opened. With auto check-in on, a found ticket is checked in at once.
 */
public class Activity_ScanTicket extends BackgroundUpdateActivity
{
    /**
     * Last trimmed code. The receivers reuse it as the checked-in alert's message and as the code
     * passed on when the ticket is not checked in at once.
     */
    private String code = "";

    /** Whether the screen was opened inside an event; a found ticket sets the current event later. */
    private boolean insideEvent;

    /** Set when the check-in's error was shown: the manager sends its success after "Status unchanged" too. */
    private boolean checkinFailed;

    /**
     * Runs on DoneFetchingSingleTicket, which the manager sends only after storing the fetched
     * ticket in singleTicket, so the ticket read here is set.
     */
    private final BroadcastReceiver ticketFoundReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            Ticket ticket = CheckinManager.getInstance().singleTicket;

            if (CheckinManager.getInstance().autoCheckin)
            {
                // fetchSingleTicket made the ticket's event the current one, where checkIn looks it up.
                checkIn(ticket.ticketId);
                // Returning keeps the screen open, so the alert from checkedInReceiver or
                // errorReceiver appears over it.
                return;
            }

            // The events list opens the ticket of the current event on resume.
            CheckinManager.getInstance().onBarcodeScanned(code);
            finish();
        }
    };

    private final BroadcastReceiver checkedInReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            if (!checkinFailed)
                showAlert(getResources().getString(R.string.scan_checked_in_title), code);
        }
    };

    /**
     * One receiver serves the three failure actions, and broadcastMessage puts the title and
     * message extras on each of them. Setting checkinFailed first keeps checkedInReceiver silent
     * for the same scan.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            checkinFailed = true;
            showAlert(intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_ticket);
        // Read once at creation. fetchSingleTicket clears currentEvent and then sets it to the
        // found ticket's event, so testing it again later would send a second scan from the events
        // list down the in-event path.
        insideEvent = CheckinManager.getInstance().currentEvent != null;

        // Registered for the screen's whole life: the loading overlay pauses it while a request runs.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.registerReceiver(ticketFoundReceiver, new IntentFilter("DoneFetchingSingleTicket"));
        broadcaster.registerReceiver(checkedInReceiver, new IntentFilter("DoneUpdatingTicketStatus"));
        broadcaster.registerReceiver(errorReceiver, new IntentFilter("SingleTicketInvalid"));
        broadcaster.registerReceiver(errorReceiver, new IntentFilter("SingleTicketError"));
        // errorReceiver is registered under three filters but is one object, so the single
        // unregisterReceiver call in onDestroy removes all three.
        broadcaster.registerReceiver(errorReceiver, new IntentFilter("TicketError"));

        final EditText scanInput = findViewById(R.id.scanInput);
        scanInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                // Enter's key up is taken too, or the field would pass the focus on for the next scan.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    // Only the key-down event acts. The matching key-up is consumed with true, so
                    // one press of Enter submits one code.
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;
                    String scanned = scanInput.getText().toString();
                    scanInput.setText("");
                    onCodeScanned(scanned);
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startCameraScan();
            }
        });

        // The per-site Bluetooth setting picks the input: focus on the field for a keyboard-style
        // scanner, otherwise the camera opens at once.
        if (CheckinManager.getInstance().bluetoothScanner)
            scanInput.requestFocus();
        else
            startCameraScan();
    }

    void startCameraScan()
    {
        new IntentIntegrator(this).setOrientationLocked(false).setBeepEnabled(false).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult gives null for results of other requests, and getContents is null
        // when the camera scan was cancelled; both are ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null && result.getContents() != null)
            onCodeScanned(result.getContents());
    }

    void onCodeScanned(String scanned)
    {
        code = scanned.trim();
        // A code of only spaces becomes empty after trim and is dropped without any request.
        if (code.equals(""))
            return;

        CheckinManager manager = CheckinManager.getInstance();
        // Cleared for every scan, so an error from an earlier scan does not hide this scan's
        // checked-in alert.
        checkinFailed = false;

        if (!insideEvent)
        {
            manager.fetchSingleTicket(code);
            return;
        }

        // findTicket looks in the current event's loaded tickets by ID or formatted number, then
        // in singleTicket. With auto check-in off, or with no match, the code goes to the tickets
        // list instead.
        Ticket ticket = manager.findTicket(code);
        if (manager.autoCheckin && ticket != null)
        {
            checkIn(ticket.ticketId);
            return;
        }

        manager.onBarcodeScanned(code);
        finish();
    }

    void checkIn(String ticketId)
    {
        // The success and error action names route the manager's result to checkedInReceiver and
        // errorReceiver. The null listener makes Cancel in the expiry or restriction dialogs
        // simply dismiss them.
        CheckinManager.getInstance().checkIn(ticketId, getResources().getString(R.string.checked_in), "DoneUpdatingTicketStatus", "TicketError", null, this);
    }

    void showAlert(String title, String message)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .create();
        dialog.show();

        // An empty appColor means no custom colour. Sign-in stores only values that
        // Color.parseColor accepted, so parsing here is expected to succeed.
        if (!CheckinManager.getInstance().appColor.equals(""))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(CheckinManager.getInstance().appColor));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.unregisterReceiver(ticketFoundReceiver);
        broadcaster.unregisterReceiver(checkedInReceiver);
        broadcaster.unregisterReceiver(errorReceiver);
        super.onDestroy();
    }
}
