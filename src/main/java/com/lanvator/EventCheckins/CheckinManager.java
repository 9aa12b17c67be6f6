/*
 * Holds the app's session in one shared instance: server address and credentials, per-site
 * settings, loaded events and tickets, and queued offline changes. Every server call goes through
 * sendRequest, which chooses REST or XML-RPC. Each callback first calls resumeBackgroundUpdates,
 * then parses the JSON reply into Event and Ticket objects, and reports to screens only through
 * local broadcasts named by action strings. init must set the context and signIn must succeed
 * before other calls, since signIn creates the per-site entries that later methods read unchecked.
 * Offline, status changes are applied in memory, queued per site and saved to files, then sent by
 * syncOfflineChanges or undone by mergeOfflineChanges.
 */
package com.lanvator.EventCheckins;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics.Analytics;

import com.kizitonwose.calendarview.model.CalendarDay;
import com.kizitonwose.calendarview.model.DayOwner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.timroes.axmlrpc.XMLRPCCallback;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCServerException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinManager {

    public String logTag = "CheckinApp";

    /**
     * The first init sets this to false, so the two MediaPlayers are created only once however
     * often init runs.
     */
    private boolean mediaInitPending = true;
    private static CheckinManager instance;
    /**
     * Creates the shared instance on first use. It seeds the strings with empty values, the
     * selected day with All and the events map with an empty map, so later code can call equals
     * and get without null checks. The context stays null until init is called.
     */
    public static CheckinManager getInstance() {
        if (instance == null) {
            instance = new CheckinManager();
            instance.siteUrl = "";
            instance.username = "";
            instance.password = "";
            instance.displayName = "";
            instance.checkinSyncFlag = false;
            instance.multidayEnabled = false;
            instance.bookingsEnabled = false;
            instance.seatingEnabled = false;
            instance.selectedDay = "All";
            instance.eventsByUrl = new HashMap<>();
            instance.scannedBarcode = "";
        }

        return instance;
    }

    /**
     * Set by init. Every resource lookup, preference read, file path and broadcast in this class
     * goes through it, so init must run before any other method here.
     */
    public Context context;

    String siteUrl;
    String username;
    String password;
    String displayName;
    boolean sessionActive;
    boolean autoRefreshEnabled;
    /**
     * Last code handed over by onBarcodeScanned. The ScannedBarcode broadcast carries no extras,
     * so receivers read the code from here.
     */
    String scannedBarcode;
    double cachedSeconds;
    /**
     * Plugin version from the login reply with any -rc suffix cut off; getPluginVersionNumber
     * turns it into an integer.
     */
    String pluginVersion = "";
    /**
     * Chooses the transport in sendRequest. The sign-in fallback sets it to false, and this class
     * never sets it back to true.
     */
    boolean useRestApi = true;
    private MediaPlayer successSound = null;
    private MediaPlayer errorSound = null;
    boolean checkinSyncFlag = false;
    /**
     * Feature switches taken from the login reply. Each turns on only for the exact value Yes, and
     * keeps its previous value when the reply lacks the key or sends an empty string.
     */
    boolean multidayEnabled = false;
    boolean bookingsEnabled = false;
    boolean seatingEnabled = false;
    /**
     * The value All means whole-ticket updates. Any other value is a day number: it is used as a
     * key into dayStatuses and appended to ticket IDs in per-day requests and offline change keys.
     */
    String selectedDay = "All";

    /**
     * Counts sign-in tries within one fallback cycle. A fresh sign-in resets it to 1, and the
     * third failure resets it to 0.
     */
    private int loginAttempts = 0;
    /**
     * Paths appended to the site URL to form serverUrl. The fallback code recognises the current
     * connection type by checking which of these serverUrl contains.
     */
    private String restApiPath = "/wp-json/lanvator/v1/";
    private String xmlRpcPath = "/xmlrpc.php";
    private String rpcRequestsPath = "/rpc_requests.php";
    /**
     * Base address for every request; REST requests append the method name to it. An empty value
     * tells signIn to start a new fallback cycle.
     */
    String serverUrl = "";

    /**
     * Maps a site URL to its events. signIn makes sure the entry for siteUrl exists, and most
     * methods cast and iterate get(siteUrl) without a null check, so they rely on a successful
     * sign-in.
     */
    HashMap<String, ArrayList<Event>> eventsByUrl;
    /**
     * Event whose tickets the ticket methods read and change. fetchSingleTicket and the all-data
     * chain reassign it, and loadTicketsForEvent fills its ticket list whatever event ID it was
     * asked for.
     */
    Event currentEvent;
    /**
     * Ticket from the last fetchSingleTicket, which clears it before each lookup. findTicket falls
     * back to it, and both status updaters prefer it over the current event's list.
     */
    Ticket singleTicket = null;
    /**
     * Status of the last checkIn call. playSuccessSound beeps only when this is the checked-in
     * status, so other status changes stay silent.
     */
    String pendingStatus = "";

    /**
     * Stores the context, loads the default words for events, attendees and days, and creates the
     * sounds once. signIn later overwrites the word values from the login reply.
     */
    public void init(Context c)
    {
        context = c;
        eventOverride = context.getResources().getString(R.string.customer_word_event);
        eventOverridePlural = context.getResources().getString(R.string.customer_word_event_plural);
        attendeeOverride = context.getResources().getString(R.string.customer_word_attendee);
        attendeeOverridePlural = context.getResources().getString(R.string.customer_word_attendee_plural);
        dayOverride = context.getResources().getString(R.string.customer_word_day);
        dayOverridePlural = context.getResources().getString(R.string.customer_word_day_plural);

        if(mediaInitPending) {
            mediaInitPending = false;
            successSound = MediaPlayer.create(c, R.raw.beep_success);
            errorSound = MediaPlayer.create(c, R.raw.beep_error);
        }
    }

    public void playSuccessSound()
    {
        // Beeps only when audio alerts are on, the change is a check-in and the sound is not
        // already playing, so quick repeated updates do not restart it.
        if(audioAlerts && pendingStatus.equals(context.getResources().getString(R.string.checked_in)) && !successSound.isPlaying())
            successSound.start();
    }

    public void playErrorSound()
    {
        // Uses the same gate without the check-in condition: any failure beeps unless audio alerts
        // are off or the sound is still playing.
        if(audioAlerts && !errorSound.isPlaying())
            errorSound.start();
    }

    /**
     * Branding values from the login reply. Empty strings mean the app's defaults, and colours are
     * stored with a leading # only after Color.parseColor accepted them.
     */
    String appTitle = "";
    String appLogo = "";
    /**
     * Starts true and is recomputed at each sign-in that sends a logo, as whether the new logo URL
     * differs from the previous one.
     */
    boolean logoChanged = true;
    String appColor = "";
    String appTextColor = "";
    String appBackgroundColor = "";
    String appSignInTextColor = "";
    /**
     * Words shown in place of event, attendee and day, singular and plural. init sets the resource
     * defaults, and signIn replaces them with non-empty values from the reply.
     */
    String eventOverride = "";
    String eventOverridePlural = "";
    String attendeeOverride = "";
    String attendeeOverridePlural = "";
    String dayOverride = "";
    String dayOverridePlural = "";
    /**
     * True only when the reply's hide_personal_info is exactly yes.
     */
    boolean hidePersonalInfo = false;
    /**
     * Either all or a page size held as a string. With all, each event's tickets come in one
     * request; otherwise requests carry a page number and parseIntSafe reads the size.
     */
    String ticketsPerRequest = "all";
    /**
     * Whole hours added to device seconds for updatedSince, for the expiry check on the select
     * expiry type and for the restricted check-in comparison.
     */
    int gmtOffsetHours = 0;
    boolean autoCheckin = false;
    /**
     * Read only by sendRequest, where it keeps the loading overlay off for status updates.
     */
    boolean ticketUpdateInProgress = false;
    /**
     * When true, sendRequest never shows the loading overlay.
     */
    boolean overlayHidden = false;
    /**
     * With offline mode on, updateTicketStatus and bulkUpdateTicketStatus change local data and
     * queue the change instead of calling the server, and fetchUpdatedTickets only broadcasts.
     */
    boolean offlineMode = false;
    /**
     * Set once every event's tickets are loaded, and saved under a per-site preference key. signIn
     * restores it and clearOfflineData resets it.
     */
    boolean allOfflineDataLoaded = false;
    /**
     * Saved per site by saveOfflineData, read back by loadOfflineData and removed from preferences
     * by clearOfflineData.
     */
    long offlineTimestamp = 0;
    //Stores offline changes- Key: Site URL
    HashMap<String, HashMap<String, String>> offlineChanges = new HashMap(0);
    //Stores original offline ticket data- Key: Site URL
    HashMap offlineChangeOriginals = new HashMap(0);
    /**
     * Per-site preferences read at sign-in. Each field keeps its current value when its key was
     * never stored.
     */
    boolean bluetoothScanner = false;
    boolean restrictCheckins = false;
    boolean audioAlerts = true;
    boolean checkinAllOrderTickets = false;
    boolean listStyle = true;
    Timer updateTimer = null;
    /**
     * Per-site update frequency. pauseUpdates polls for changed tickets only when it is above
     * zero.
     */
    int updateFrequency = 0;
    /**
     * Server-side since time in seconds. It is set after each full or incremental ticket load to
     * device time plus the GMT offset, and sent with get_updated_tickets_in_event.
     */
    long updatedSince = 0;
    long lastSyncTime = 0;
    /**
     * Set when a background refresh found a request running. While it is set,
     * resumeBackgroundUpdates asks screens to restart updates.
     */
    boolean backgroundUpdatesStopped = false;
    /**
     * True from the moment sendRequest sends until a callback calls resumeBackgroundUpdates.
     */
    boolean requestInFlight = false;
    LocalDateTime lastUpdateDateTime = null;
    /**
     * Position in the site's events list during the all-data chain, which loads one event's
     * tickets after another.
     */
    int currentEventIndex = 0;

    /**
     * Handles kept so cancelPendingRequests can stop the last REST call or the last XML-RPC call.
     * syncClient is built once per server URL and reused.
     */
    private RequestHandle currentRequest = null;
    private XMLRPCClient syncClient = null;
    private long requestId = 0;

    /**
     * Normalises the site address, keeps or picks the connection type in serverUrl, and asks for
     * login_status. On a true message it checks the plugin version, loads the site's settings and
     * branding, and broadcasts SignInSuccess. On reply or network errors it retries through REST,
     * XML-RPC and the RPC requests path, up to three tries, before broadcasting SignInError.
     */
    void signIn(final String clientUrl, final String uname, final String pass)
    {
        // Incremented on every call, including the recursive retries, which is how the three-try
        // limit is counted.
        loginAttempts++;
        siteUrl = clientUrl;
        // The address is normalised in order: a missing scheme becomes https, a trailing slash is
        // removed, then a trailing /wp-admin. For example, host/wp-admin/ gains the scheme, loses
        // its slash and then loses /wp-admin, leaving the scheme and host.
        if (!siteUrl.startsWith("http://") && !siteUrl.startsWith("https://"))
            siteUrl = "https://" + siteUrl;
        if (siteUrl.endsWith("/"))
            siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
        if(siteUrl.endsWith("/wp-admin"))
            siteUrl = siteUrl.replace("/wp-admin", "");
        // Leading and trailing whitespace and every space inside the address are removed last.
        siteUrl = siteUrl.trim().replace(" ", "");
        username = uname;
        password = pass;

        //Sets the appropriate URL depending on the connection type
        if(serverUrl.equals(""))
        {
            //A fresh sign-in (serverUrl blank) starts the attempt count that the fallbacks step through
            loginAttempts = 1;
            // A fresh sign-in starts from REST, unless an earlier fallback left useRestApi false,
            // in which case it starts from XML-RPC.
            String path = useRestApi ? restApiPath : xmlRpcPath;
            serverUrl = siteUrl + path;
        }

        // login_status never shows the loading overlay, whatever the last argument, because
        // sendRequest forces it off for this method.
        sendRequest("login_status", null, new XMLRPCCallback()
        {
            @Override
            public void onResponse(long bytesWritten, Object response)
            {
                // Every callback in this class calls this first. It clears requestInFlight and
                // restarts background updates that were paused while the request ran.
                resumeBackgroundUpdates();
                String s = response.toString();
                try
                {
                    JSONObject jsonObj = new JSONObject(s);
                    // getBoolean throws when message is missing or not boolean-like. That lands in
                    // the outer catch, which moves to the next connection type just as a network
                    // error does.
                    if (jsonObj.getBoolean("message"))
                    {
                        try
                        {
                            // Only logged to Analytics. The type is taken from useRestApi and from
                            // which path serverUrl contains.
                            String connectionDescription = "Connected with REST API";
                            if(!useRestApi)
                            {
                                if(serverUrl.contains(xmlRpcPath))
                                    connectionDescription = "Connected with XML-RPC";
                                else if(serverUrl.contains(rpcRequestsPath))
                                    connectionDescription = "Connected with RPC Requests Fallback";
                            }

                            //Logs connection type
                            Analytics.getInstance().log(connectionDescription);

                            // Preferences file shared with the rest of the app. Every per-site key
                            // below is a key name followed by siteUrl.
                            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);

                            if(jsonObj.has("data"))
                            {
                                // Missing data skips the version check and reports the
                                // unsupported-version error, just as a missing plugin_version
                                // does.
                                JSONObject jObj = jsonObj.getJSONObject("data");

                                if(jObj.has("plugin_version"))
                                {
                                    // The minimum comes from preferences, falling back to the
                                    // resource default, and is split on dots into parts.
                                    String minimumPluginVersion = sp.getString("LanvaTor_Minimum_Plugin_Version", context.getResources().getString(R.string.defaultPluginVersion));
                                    List<String> minVersionList = new ArrayList<String>(Arrays.asList(minimumPluginVersion.split("\\.")));
                                    pluginVersion = jObj.getString("plugin_version");
                                    // A release-candidate suffix is dropped before comparing, so
                                    // 1.4.0-rc2 compares as 1.4.0.
                                    if(pluginVersion.contains("-rc"))
                                        pluginVersion = pluginVersion.substring(0, pluginVersion.indexOf("-rc"));
                                    List<String> pluginVersionList = new ArrayList<String>(Arrays.asList(pluginVersion.split("\\.")));

                                    // Example: minimum 1.2 and plugin 1.10.0 give parts [1,2] and
                                    // [1,10,0]. The minimum is padded to [1,2,0], the second parts
                                    // 2 and 10 differ, and since 2 < 10 the plugin is supported.
                                    int minVersionListLength = minVersionList.size();
                                    int pluginVersionListLength = pluginVersionList.size();

                                    //Appends zeros if one list is currently longer than the other
                                    if(minVersionListLength < pluginVersionListLength)
                                    {
                                        for(int i = 0; i < pluginVersionListLength - minVersionListLength; i++)
                                            minVersionList.add("0");
                                    }
                                    else if(pluginVersionListLength < minVersionListLength)
                                    {
                                        for(int i = 0; i < minVersionListLength - pluginVersionListLength; i++)
                                            pluginVersionList.add("0");
                                    }

                                    // version_checked records whether some part differed. When
                                    // none did, the versions are equal after padding.
                                    boolean version_supported = true;
                                    boolean version_checked = false;

                                    //Logic for comparing the version numbers
                                    for(int i = 0; i < pluginVersionList.size(); i++)
                                    {
                                        // minorVersionNumber holds the minimum's part and
                                        // majorVersionNumber the plugin's; parseIntSafe turns a
                                        // non-numeric part into 0. The first unequal part decides:
                                        // a larger minimum part rejects the plugin, and a larger
                                        // plugin part accepts it.
                                        int minorVersionNumber = parseIntSafe(minVersionList.get(i));
                                        int majorVersionNumber = parseIntSafe(pluginVersionList.get(i));
                                        if(minorVersionNumber == majorVersionNumber)
                                            continue;

                                        if(minorVersionNumber > majorVersionNumber)
                                        {
                                            version_supported = false;
                                            version_checked = true;
                                            break;
                                        }
                                        if(minorVersionNumber < majorVersionNumber)
                                        {
                                            version_checked = true;
                                            break;
                                        }
                                    }

                                    //In the event that the version numbers are equal
                                    if(!version_checked)
                                    {
                                        //Allows for 1.0.0 to be supported if 1.0 is stored locally, and vice-versa
                                        version_supported = minVersionList.size() == pluginVersionList.size() || minVersionList.size() > pluginVersionList.size();
                                    }

                                    // Only a supported plugin saves the URL and applies the site's
                                    // settings. The other branches broadcast SignInError, whose
                                    // message includes the stored minimum version.
                                    if(version_supported)
                                    {
                                        sp.edit().putString("LanvaTor_URL", siteUrl).apply();
                                        // When the remember key is stored, the credentials are
                                        // saved if it is true and removed if it is false. Without
                                        // the key, any saved credentials are left as they are.
                                        if(sp.contains("LanvaTor_Remember"))
                                        {
                                            if(sp.getBoolean("LanvaTor_Remember", false))
                                            {
                                                sp.edit().putString("LanvaTor_Username", username).apply();
                                                sp.edit().putString("LanvaTor_Password", password).apply();
                                            }
                                            else
                                            {
                                                sp.edit().remove("LanvaTor_Username").apply();
                                                sp.edit().remove("LanvaTor_Password").apply();
                                            }
                                        }
                                        // Each per-site key overwrites its field only when
                                        // present, so a site never configured keeps whatever the
                                        // previous sign-in or the field default left.
                                        if(sp.contains("LanvaTor_Auto_Checkin_" + siteUrl))
                                            autoCheckin = sp.getBoolean("LanvaTor_Auto_Checkin_" + siteUrl, false);
                                        if(sp.contains("LanvaTor_Offline_Mode_" + siteUrl))
                                            offlineMode = sp.getBoolean("LanvaTor_Offline_Mode_" + siteUrl, false);
                                        // Both offline maps get their per-site entries together on
                                        // the first sign-in to a site, so later casts of
                                        // get(siteUrl) find both.
                                        if(!offlineChanges.containsKey(siteUrl))
                                        {
                                            offlineChanges.put(siteUrl, new HashMap());
                                            offlineChangeOriginals.put(siteUrl, new HashMap());
                                        }
                                        if(sp.contains("LanvaTor_All_Offline_Data_Loaded_" + siteUrl))
                                            allOfflineDataLoaded = sp.getBoolean("LanvaTor_All_Offline_Data_Loaded_" + siteUrl, false);
                                        if(sp.contains("LanvaTor_Bluetooth_Scanner_" + siteUrl))
                                            bluetoothScanner = sp.getBoolean("LanvaTor_Bluetooth_Scanner_" + siteUrl, false);
                                        if(sp.contains("LanvaTor_Restrict_Checkins_" + siteUrl))
                                            restrictCheckins = sp.getBoolean("LanvaTor_Restrict_Checkins_" + siteUrl, false);
                                        if(sp.contains("LanvaTor_List_Style_" + siteUrl))
                                            listStyle = sp.getBoolean("LanvaTor_List_Style_" + siteUrl, true);
                                        if(sp.contains("LanvaTor_Audio_Alerts_" + siteUrl))
                                            audioAlerts = sp.getBoolean("LanvaTor_Audio_Alerts_" + siteUrl, true);
                                        if(sp.contains("LanvaTor_Checkin_All_Order_Tickets_" + siteUrl))
                                            checkinAllOrderTickets = sp.getBoolean("LanvaTor_Checkin_All_Order_Tickets_" + siteUrl, false);
                                        if(sp.contains("Update_Frequency_" + siteUrl))
                                            updateFrequency = sp.getInt("Update_Frequency_" + siteUrl, 0);
                                        // Events from an earlier sign-in to the same site are
                                        // dropped, so the list is rebuilt by the next load.
                                        if(!eventsByUrl.containsKey(siteUrl))
                                            eventsByUrl.put(siteUrl, new ArrayList<Event>());
                                        else
                                            ((ArrayList<Event>)eventsByUrl.get(siteUrl)).clear();
                                        // Defaults to the username and is replaced by display_name
                                        // when that is non-empty.
                                        String dispName = getInstance().username;

                                        jsonObj.getJSONObject("data");
                                        jObj.getString("app_title");
                                        // app_title, app_logo and display_name are read with
                                        // getString, so a reply lacking any of them throws
                                        // JSONException into the inner catch. That catch treats it
                                        // like a connection failure and tries the next path.
                                        if (!jObj.getString("app_title").equals(""))
                                        {
                                            getInstance().appTitle = jObj.getString("app_title");
                                            sp.edit().putString("LanvaTor_App_Title", jObj.getString("app_title")).apply();
                                        }
                                        else
                                        {
                                            // An empty title falls back to the app name and
                                            // removes the stored title, so a later start does not
                                            // show an old one.
                                            getInstance().appTitle = context.getResources().getString(R.string.app_name);
                                            sp.edit().remove("LanvaTor_App_Title").apply();
                                        }

                                        jObj.getString("app_logo");
                                        if (!jObj.getString("app_logo").equals("")) {
                                            String logo_url = jObj.getString("app_logo");
                                            // logoChanged is true only when the new non-empty URL
                                            // differs from the previous one. An empty logo clears
                                            // appLogo and leaves logoChanged as it was.
                                            getInstance().logoChanged = !getInstance().appLogo.equals(logo_url);
                                            getInstance().appLogo = logo_url;
                                            sp.edit().putString("LanvaTor_App_Logo", jObj.getString("app_logo")).apply();
                                        }
                                        else
                                        {
                                            getInstance().appLogo = "";
                                            sp.edit().remove("LanvaTor_App_Logo").apply();
                                        }

                                        // Each colour gets a # when it lacks one, so ff8800
                                        // becomes #ff8800. Color.parseColor then throws
                                        // IllegalArgumentException for a value it cannot read, and
                                        // the catch clears the field and its stored copy. The
                                        // three colours below follow the same steps under their
                                        // own preference keys.
                                        try
                                        {
                                            jObj.getString("app_color");
                                            if (!jObj.getString("app_color").equals(""))
                                            {
                                                getInstance().appColor = jObj.getString("app_color");
                                                if(!getInstance().appColor.startsWith("#"))
                                                    getInstance().appColor = "#" + getInstance().appColor;
                                                Color.parseColor(getInstance().appColor);
                                                sp.edit().putString("LanvaTor_App_Color", getInstance().appColor).apply();
                                            }
                                            else
                                            {
                                                getInstance().appColor = "";
                                                sp.edit().remove("LanvaTor_App_Color").apply();
                                            }
                                        }
                                        catch(IllegalArgumentException e)
                                        {
                                            getInstance().appColor = "";
                                            sp.edit().remove("LanvaTor_App_Color").apply();
                                        }
                                        try
                                        {
                                            jObj.getString("app_text_color");
                                            if (!jObj.getString("app_text_color").equals(""))
                                            {
                                                getInstance().appTextColor = jObj.getString("app_text_color");
                                                if(!getInstance().appTextColor.startsWith("#"))
                                                    getInstance().appTextColor = "#" + getInstance().appTextColor;
                                                Color.parseColor(getInstance().appTextColor);
                                                sp.edit().putString("LanvaTor_App_Text_Color", getInstance().appTextColor).apply();
                                            }
                                            else
                                            {
                                                getInstance().appTextColor = "";
                                                sp.edit().remove("LanvaTor_App_Text_Color").apply();
                                            }
                                        }
                                        catch(IllegalArgumentException e)
                                        {
                                            getInstance().appTextColor = "";
                                            sp.edit().remove("LanvaTor_App_Text_Color").apply();
                                        }
                                        try
                                        {
                                            jObj.getString("app_background_color");
                                            if (!jObj.getString("app_background_color").equals(""))
                                            {
                                                getInstance().appBackgroundColor = jObj.getString("app_background_color");
                                                if(!getInstance().appBackgroundColor.startsWith("#"))
                                                    getInstance().appBackgroundColor = "#" + getInstance().appBackgroundColor;
                                                Color.parseColor(getInstance().appBackgroundColor);
                                                sp.edit().putString("LanvaTor_App_Background_Color", getInstance().appBackgroundColor).apply();
                                            }
                                            else
                                            {
                                                getInstance().appBackgroundColor = "";
                                                sp.edit().remove("LanvaTor_App_Background_Color").apply();
                                            }
                                        }
                                        catch(IllegalArgumentException e)
                                        {
                                            getInstance().appBackgroundColor = "";
                                            sp.edit().remove("LanvaTor_App_Background_Color").apply();
                                        }
                                        try
                                        {
                                            jObj.getString("app_signin_text_color");
                                            if (!jObj.getString("app_signin_text_color").equals(""))
                                            {
                                                getInstance().appSignInTextColor = jObj.getString("app_signin_text_color");
                                                if(!getInstance().appSignInTextColor.startsWith("#"))
                                                    getInstance().appSignInTextColor = "#" + getInstance().appSignInTextColor;
                                                Color.parseColor(getInstance().appSignInTextColor);
                                                sp.edit().putString("LanvaTor_App_SignIn_Text_Color", getInstance().appSignInTextColor).apply();
                                            }
                                            else
                                            {
                                                getInstance().appSignInTextColor = "";
                                                sp.edit().remove("LanvaTor_App_SignIn_Text_Color").apply();
                                            }
                                        }
                                        catch(IllegalArgumentException e)
                                        {
                                            getInstance().appSignInTextColor = "";
                                            sp.edit().remove("LanvaTor_App_SignIn_Text_Color").apply();
                                        }
                                        // Missing or empty overrides fall back to the resource
                                        // words, so a site that removed an override returns to the
                                        // default rather than keeping the old one.
                                        eventOverride = jObj.has("event_override") && !jObj.getString("event_override").equals("") ? jObj.getString("event_override") : context.getResources().getString(R.string.customer_word_event);
                                        eventOverridePlural = jObj.has("event_override_plural") && !jObj.getString("event_override_plural").equals("") ? jObj.getString("event_override_plural") : context.getResources().getString(R.string.customer_word_event_plural);
                                        attendeeOverride = jObj.has("attendee_override") && !jObj.getString("attendee_override").equals("") ? jObj.getString("attendee_override") : context.getResources().getString(R.string.customer_word_attendee);
                                        attendeeOverridePlural = jObj.has("attendee_override_plural") && !jObj.getString("attendee_override_plural").equals("") ? jObj.getString("attendee_override_plural") : context.getResources().getString(R.string.customer_word_attendee_plural);
                                        dayOverride = jObj.has("day_override") && !jObj.getString("day_override").equals("") ? jObj.getString("day_override") : context.getResources().getString(R.string.customer_word_day);
                                        dayOverridePlural = jObj.has("day_override_plural") && !jObj.getString("day_override_plural").equals("") ? jObj.getString("day_override_plural") : context.getResources().getString(R.string.customer_word_day_plural);
                                        hidePersonalInfo = jObj.has("hide_personal_info") && !jObj.getString("hide_personal_info").equals("") && jObj.getString("hide_personal_info").equals("yes");
                                        // A missing or empty tickets_per_request means all, one
                                        // request per event.
                                        ticketsPerRequest = jObj.has("tickets_per_request") && !jObj.getString("tickets_per_request").equals("") ? jObj.getString("tickets_per_request") : "all";
                                        // getInt also accepts a numeric string. A non-numeric
                                        // value throws into the inner catch and sends sign-in to
                                        // the next connection type.
                                        gmtOffsetHours = jObj.has("gmt_offset") && !jObj.getString("gmt_offset").equals("") ? jObj.getInt("gmt_offset") : 0;
                                        jObj.getString("display_name");
                                        if (!jObj.getString("display_name").equals(""))
                                            dispName = jObj.getString("display_name");
                                        // Only the exact string Yes turns a feature on; any other
                                        // non-empty value turns it off.
                                        if(jObj.has("multiday_enabled") && !jObj.getString("multiday_enabled").equals(""))
                                            getInstance().multidayEnabled = jObj.getString("multiday_enabled").equals("Yes");
                                        if(jObj.has("bookings_enabled") && !jObj.getString("bookings_enabled").equals(""))
                                            getInstance().bookingsEnabled = jObj.getString("bookings_enabled").equals("Yes");
                                        if(jObj.has("seating_enabled") && !jObj.getString("seating_enabled").equals(""))
                                            getInstance().seatingEnabled = jObj.getString("seating_enabled").equals("Yes");
                                        getInstance().displayName = dispName;
                                        // Broadcast last, after every field above is set, so
                                        // screens reacting to SignInSuccess read the new settings.
                                        broadcastAction("SignInSuccess");
                                    }
                                    else
                                    {
                                        String minVersStr = sp.getString("LanvaTor_Minimum_Plugin_Version", context.getResources().getString(R.string.defaultPluginVersion));

                                        String signInErrorTitle = context.getResources().getString(R.string.error_version_not_supported_title);
                                        String signInErrorMessage = context.getResources().getString(R.string.error_version_not_supported_message_second_half);
                                        // The message joins the two resource halves around the
                                        // stored minimum version with single spaces.
                                        broadcastMessage("SignInError", signInErrorTitle, context.getResources().getString(R.string.error_version_not_supported_message_first_half) + " " + minVersStr + " " + signInErrorMessage);
                                    }
                                }
                                else
                                {
                                    // A reply without plugin_version is handled as an unsupported
                                    // version, with the same message as a version that is too old.
                                    String minVersStr = sp.getString("LanvaTor_Minimum_Plugin_Version", context.getResources().getString(R.string.defaultPluginVersion));

                                    String signInErrorTitle = context.getResources().getString(R.string.error_version_not_supported_title);
                                    String signInErrorMessage = context.getResources().getString(R.string.error_version_not_supported_message_second_half);
                                    broadcastMessage("SignInError", signInErrorTitle, context.getResources().getString(R.string.error_version_not_supported_message_first_half) + " " + minVersStr + " " + signInErrorMessage);
                                }
                            }
                            //No data returned, treated as an unsupported plugin version
                            else
                            {
                                String minVersStr = sp.getString("LanvaTor_Minimum_Plugin_Version", context.getResources().getString(R.string.defaultPluginVersion));

                                String signInErrorTitle = context.getResources().getString(R.string.error_version_not_supported_title);
                                String signInErrorMessage = context.getResources().getString(R.string.error_version_not_supported_message_second_half);
                                broadcastMessage("SignInError", signInErrorTitle, context.getResources().getString(R.string.error_version_not_supported_message_first_half) + " " + minVersStr + " " + signInErrorMessage);
                            }

                        } catch (JSONException e)
                        {
                            // Reached when the login reply parses but its data is malformed or
                            // lacks a required key. The retry steps match those of the outer catch
                            // and onError.
                            Log.e(logTag, e.getLocalizedMessage());
                            // Trace: a first REST try fails with loginAttempts at 1, so serverUrl
                            // switches to XML-RPC and signIn runs again with 2. That failure
                            // switches to the RPC requests path with 3. A third failure resets the
                            // count and serverUrl and broadcasts SignInError.
                            if(getInstance().loginAttempts < 3)
                            {
                                //Cycles to next connection type if an error is encountered
                                if(serverUrl.contains(restApiPath))
                                {
                                    // Leaving REST also sets useRestApi false, so sendRequest
                                    // builds an XML-RPC call for the retry.
                                    useRestApi = false;
                                    serverUrl = siteUrl + xmlRpcPath;
                                }
                                else if(serverUrl.contains(xmlRpcPath))
                                {
                                    serverUrl = siteUrl + rpcRequestsPath;
                                    // sendRequest builds a new XMLRPCClient only when syncClient
                                    // is null, so clearing it makes the next call use the new URL.
                                    syncClient = null;
                                }

                                signIn(siteUrl, username, password);
                            }
                            else
                            {
                                // Clearing serverUrl makes the next signIn start a new cycle;
                                // useRestApi is left as it is.
                                loginAttempts = 0;
                                serverUrl = "";
                                broadcastMessage("SignInError", context.getResources().getString(R.string.error_sign_in_title), context.getResources().getString(R.string.error_sign_in_message_generic));
                            }
                        }
                    }
                    else
                    {
                        // A false message is a credential failure and is not retried. invalid_user
                        // equal to 1 picks the invalid-user wording.
                        if(jsonObj.has("invalid_user") && jsonObj.getString("invalid_user").equals("1"))
                            broadcastMessage("SignInError", context.getResources().getString(R.string.error_invalid_user_title), context.getResources().getString(R.string.error_invalid_user_message_incorrect_details));
                        else
                            broadcastMessage("SignInError", context.getResources().getString(R.string.error_sign_in_title), context.getResources().getString(R.string.error_sign_in_message_incorrect_details));
                    }
                }
                catch (JSONException e)
                {
                    // The reply was not a JSON object, so the same fallback runs.
                    Log.e(logTag, e.getLocalizedMessage());
                    if(getInstance().loginAttempts < 3)
                    {
                        //Cycles to next connection type if an error is encountered
                        if(serverUrl.contains(restApiPath))
                        {
                            useRestApi = false;
                            serverUrl = siteUrl + xmlRpcPath;
                        }
                        else if(serverUrl.contains(xmlRpcPath))
                        {
                            serverUrl = siteUrl + rpcRequestsPath;
                            syncClient = null;
                        }

                        signIn(siteUrl, username, password);
                    }
                    else
                    {
                        loginAttempts = 0;
                        serverUrl = "";
                        broadcastMessage("SignInError", context.getResources().getString(R.string.error_sign_in_title), context.getResources().getString(R.string.error_sign_in_message_generic));
                    }
                }
            }

            @Override
            public void onServerError(long bytesWritten, XMLRPCServerException e)
            {
                // Server faults and transport errors share one handling path; the other callbacks
                // in this class do the same.
                onError(bytesWritten, e);
            }

            @Override
            public void onError(long bytesWritten, XMLRPCException e)
            {
                // Network and HTTP failures step through the same three-try fallback as a bad
                // reply.
                resumeBackgroundUpdates();
                Log.e(logTag, e.getLocalizedMessage());
                if(getInstance().loginAttempts < 3)
                {
                    //Cycles to next connection type if an error is encountered
                    if(serverUrl.contains(restApiPath))
                    {
                        useRestApi = false;
                        serverUrl = siteUrl + xmlRpcPath;
                    }
                    else if(serverUrl.contains(xmlRpcPath))
                    {
                        serverUrl = siteUrl + rpcRequestsPath;
                        syncClient = null;
                    }

                    signIn(siteUrl, username, password);
                }
                else
                {
                    loginAttempts = 0;
                    serverUrl = "";
                    broadcastMessage("SignInError", context.getResources().getString(R.string.error_sign_in_title), context.getResources().getString(R.string.error_sign_in_message_generic));
                }
            }
        }, false);
    }

    /**
     * Loads every event and its tickets for offline use. With paging on, it loads the events list
     * and then runs one ticket chain per event. With all, a single get_all_data request returns
     * the events with their tickets embedded. Both routes end by saving to disk and broadcasting
     * DoneLoadingEventsList.
     */
    void loadAllEvents()
    {
        if(!ticketsPerRequest.equals("all"))
            fetchEventsList(true, true);
        else
        {
            sendRequest("get_all_data", null, new XMLRPCCallback()
            {
                @Override
                public void onResponse(long bytesWritten, Object response)
                {
                    resumeBackgroundUpdates();
                    String s = response.toString();

                    try
                    {
                        // The list is cleared before the length check, so an empty reply leaves
                        // the site with no events, unlike fetchEventsList.
                        JSONArray events = new JSONArray(s);
                        ((ArrayList<Event>)eventsByUrl.get(siteUrl)).clear();

                        if (events.length() > 0)
                        {
                            for (int i = 0; i < events.length(); i++)
                            {
                                JSONObject evt = events.getJSONObject(i);
                                Event event = new Event();
                                // Missing string keys default to empty, except dateTimestamp,
                                // which defaults to 0 so isTicketValidToday can parse it.
                                event.productId = evt.has("WooCommerceEventsProductID") ? evt.getString("WooCommerceEventsProductID") : "";
                                event.name = evt.has("WooCommerceEventsName") ? evt.getString("WooCommerceEventsName") : "";
                                event.date = evt.has("WooCommerceEventsDate") ? evt.getString("WooCommerceEventsDate") : "";
                                event.dateTimestamp = evt.has("WooCommerceEventsDateTimestamp") ? evt.getString("WooCommerceEventsDateTimestamp") : "0";
                                event.day = evt.has("WooCommerceEventsDateDay") ? evt.getString("WooCommerceEventsDateDay") : "";
                                event.month = evt.has("WooCommerceEventsDateMonth") ? evt.getString("WooCommerceEventsDateMonth") : "";
                                event.year = evt.has("WooCommerceEventsDateYear") ? evt.getString("WooCommerceEventsDateYear") : "";
                                event.hour = evt.has("WooCommerceEventsHour") ? evt.getString("WooCommerceEventsHour") : "";
                                event.minutes = evt.has("WooCommerceEventsMinutes") ? evt.getString("WooCommerceEventsMinutes") : "";
                                event.period = evt.has("WooCommerceEventsPeriod") ? evt.getString("WooCommerceEventsPeriod") : "";
                                event.endDate = evt.has("WooCommerceEventsEndDate") ? evt.getString("WooCommerceEventsEndDate") : "";
                                event.endDay = evt.has("WooCommerceEventsEndDateDay") ? evt.getString("WooCommerceEventsEndDateDay") : "";
                                event.endMonth = evt.has("WooCommerceEventsEndDateMonth") ? evt.getString("WooCommerceEventsEndDateMonth") : "";
                                event.endYear = evt.has("WooCommerceEventsEndDateYear") ? evt.getString("WooCommerceEventsEndDateYear") : "";
                                event.numDays = evt.has("WooCommerceEventsNumDays") ? evt.getString("WooCommerceEventsNumDays") : "";
                                event.endTimestamp = evt.has("WooCommerceEventsEndDateTimestamp") ? evt.getString("WooCommerceEventsEndDateTimestamp") : "";
                                event.endHour = evt.has("WooCommerceEventsHourEnd") ? evt.getString("WooCommerceEventsHourEnd") : "";
                                event.endMinutes = evt.has("WooCommerceEventsMinutesEnd") ? evt.getString("WooCommerceEventsMinutesEnd") : "";
                                event.endPeriod = evt.has("WooCommerceEventsEndPeriod") ? evt.getString("WooCommerceEventsEndPeriod") : "";
                                event.location = evt.has("WooCommerceEventsLocation") ? evt.getString("WooCommerceEventsLocation") : "";
                                event.timeZone = evt.has("WooCommerceEventsTimeZone") ? evt.getString("WooCommerceEventsTimeZone") : "";
                                event.ticketLogo = evt.has("WooCommerceEventsTicketLogo") ? evt.getString("WooCommerceEventsTicketLogo") : "";
                                event.supportContact = evt.has("WooCommerceEventsSupportContact") ? evt.getString("WooCommerceEventsSupportContact") : "";
                                event.email = evt.has("WooCommerceEventsEmail") ? evt.getString("WooCommerceEventsEmail") : "";
                                event.gps = evt.has("WooCommerceEventsGPS") ? evt.getString("WooCommerceEventsGPS") : "";
                                event.googleMaps = evt.has("WooCommerceEventsGoogleMaps") ? evt.getString("WooCommerceEventsGoogleMaps") : "";
                                event.directions = evt.has("WooCommerceEventsDirections") ? evt.getString("WooCommerceEventsDirections") : "";
                                event.numDays = evt.has("WooCommerceEventsNumDays") ? evt.getString("WooCommerceEventsNumDays") : "";
                                // A per-event word override keeps an empty string when its key is
                                // present but empty; only a missing key falls back to the resource
                                // word.
                                if(evt.has("WooCommerceEventsAttendeeOverride"))
                                    event.attendeeOverride = evt.getString("WooCommerceEventsAttendeeOverride");
                                else
                                    event.attendeeOverride = context.getResources().getString(R.string.customer_word_attendee);
                                if(evt.has("WooCommerceEventsAttendeeOverridePlural"))
                                    event.attendeeOverridePlural = evt.getString("WooCommerceEventsAttendeeOverridePlural");
                                else
                                    event.attendeeOverridePlural = context.getResources().getString(R.string.customer_word_attendee_plural);
                                if(evt.has("WooCommerceEventsDayOverride"))
                                    event.dayOverride = evt.getString("WooCommerceEventsDayOverride");
                                else
                                    event.dayOverride = context.getResources().getString(R.string.customer_word_day);
                                if(evt.has("WooCommerceEventsDayOverridePlural"))
                                    event.dayOverridePlural = evt.getString("WooCommerceEventsDayOverridePlural");
                                else
                                    event.dayOverridePlural = context.getResources().getString(R.string.customer_word_day_plural);
                                // The two colour keys are read with getString, so an event lacking
                                // either throws, and the whole reply ends in EventsListError. An
                                // empty background uses the app colour.
                                event.backgroundColor = evt.getString("WooCommerceEventsBackgroundColor");
                                if(event.backgroundColor.equals(""))
                                    event.backgroundColor = getInstance().appColor;
                                event.textColor = evt.getString("WooCommerceEventsTextColor");
                                if(event.textColor.equals(""))
                                    event.textColor = String.format("#%06X", (0xFFFFFF & context.getResources().getColor(R.color.secondary_text_color)));
                                // An empty day count becomes 1, so single-day events still have a
                                // count.
                                if(event.numDays.equals(""))
                                    event.numDays = "1";

                                // Booking words start as resource defaults and take the event's
                                // value only when it is present and non-empty.
                                event.bookingDetailsOverride = context.getResources().getString(R.string.customer_word_booking_details);
                                if(evt.has("WooCommerceEventsBookingsBookingDetailsOverride") && !evt.getString("WooCommerceEventsBookingsBookingDetailsOverride").equals(""))
                                    event.bookingDetailsOverride = evt.getString("WooCommerceEventsBookingsBookingDetailsOverride");

                                event.bookingDetailsOverridePlural = context.getResources().getString(R.string.customer_word_booking_details_plural);
                                if(evt.has("WooCommerceEventsBookingsBookingDetailsOverridePlural") && !evt.getString("WooCommerceEventsBookingsBookingDetailsOverridePlural").equals(""))
                                    event.bookingDetailsOverridePlural = evt.getString("WooCommerceEventsBookingsBookingDetailsOverridePlural");

                                event.slotOverride = context.getResources().getString(R.string.customer_word_slot);
                                if(evt.has("WooCommerceEventsBookingsSlotOverride") && !evt.getString("WooCommerceEventsBookingsSlotOverride").equals(""))
                                    event.slotOverride = evt.getString("WooCommerceEventsBookingsSlotOverride");

                                event.slotOverridePlural = context.getResources().getString(R.string.customer_word_slot_plural);
                                if(evt.has("WooCommerceEventsBookingsSlotOverridePlural") && !evt.getString("WooCommerceEventsBookingsSlotOverridePlural").equals(""))
                                    event.slotOverridePlural = evt.getString("WooCommerceEventsBookingsSlotOverridePlural");

                                event.dateOverride = context.getResources().getString(R.string.customer_word_date);
                                if(evt.has("WooCommerceEventsBookingsDateOverride") && !evt.getString("WooCommerceEventsBookingsDateOverride").equals(""))
                                    event.dateOverride = evt.getString("WooCommerceEventsBookingsDateOverride");

                                event.dateOverridePlural = context.getResources().getString(R.string.customer_word_date_plural);
                                if(evt.has("WooCommerceEventsBookingsDateOverridePlural") && !evt.getString("WooCommerceEventsBookingsDateOverridePlural").equals(""))
                                    event.dateOverridePlural = evt.getString("WooCommerceEventsBookingsDateOverridePlural");

                                // An event without a type is treated as single, which
                                // isTicketValidToday checks by start date.
                                if(evt.has("WooCommerceEventsType"))
                                    event.type = evt.getString("WooCommerceEventsType");
                                else
                                    event.type = "single";

                                // For select events, each schedule list is kept both as a
                                // JSONArray for use and as its raw string. loadOfflineData
                                // rebuilds the arrays from the strings after reading the events
                                // from disk.
                                if(event.type.equals("select"))
                                {
                                    if(evt.has("WooCommerceEventsSelectDate"))
                                    {
                                        event.selectDates = evt.getJSONArray("WooCommerceEventsSelectDate");
                                        event.selectDatesRaw = evt.getString("WooCommerceEventsSelectDate");
                                    }
                                    if(evt.has("WooCommerceEventsSelectDateHour"))
                                    {
                                        event.selectHours = evt.getJSONArray("WooCommerceEventsSelectDateHour");
                                        event.selectHoursRaw = evt.getString("WooCommerceEventsSelectDateHour");
                                    }
                                    if(evt.has("WooCommerceEventsSelectDateHourEnd"))
                                    {
                                        event.selectHoursEnd = evt.getJSONArray("WooCommerceEventsSelectDateHourEnd");
                                        event.selectHoursEndRaw = evt.getString("WooCommerceEventsSelectDateHourEnd");
                                    }
                                    if(evt.has("WooCommerceEventsSelectDateMinutes"))
                                    {
                                        event.selectMinutes = evt.getJSONArray("WooCommerceEventsSelectDateMinutes");
                                        event.selectMinutesRaw = evt.getString("WooCommerceEventsSelectDateMinutes");
                                    }
                                    if(evt.has("WooCommerceEventsSelectDateMinutesEnd"))
                                    {
                                        event.selectMinutesEnd = evt.getJSONArray("WooCommerceEventsSelectDateMinutesEnd");
                                        event.selectMinutesEndRaw = evt.getString("WooCommerceEventsSelectDateMinutesEnd");
                                    }
                                    if(evt.has("WooCommerceEventsSelectDatePeriod"))
                                    {
                                        event.selectPeriods = evt.getJSONArray("WooCommerceEventsSelectDatePeriod");
                                        event.selectPeriodsRaw = evt.getString("WooCommerceEventsSelectDatePeriod");
                                    }
                                    if(evt.has("WooCommerceEventsSelectDatePeriodEnd"))
                                    {
                                        event.selectPeriodsEnd = evt.getJSONArray("WooCommerceEventsSelectDatePeriodEnd");
                                        event.selectPeriodsEndRaw = evt.getString("WooCommerceEventsSelectDatePeriodEnd");
                                    }
                                    if(evt.has("WooCommerceEventsSelectDateTimestamp"))
                                    {
                                        event.selectTimestamps = evt.getJSONArray("WooCommerceEventsSelectDateTimestamp");
                                        event.selectTimestampsRaw = evt.getString("WooCommerceEventsSelectDateTimestamp");
                                    }
                                }
                                event.tickets = new ArrayList<Ticket>();

                                // In this reply each event carries its tickets inline.
                                // fetchEventsList leaves ticket lists empty for
                                // loadTicketsForEvent to fill.
                                if (evt.has("eventTickets"))
                                {
                                    JSONArray tickets = evt.getJSONArray("eventTickets");
                                    if (tickets.length() > 0)
                                    {
                                        for (int m = 0; m < tickets.length(); m++)
                                        {
                                            JSONObject tk = tickets.getJSONObject(m);
                                            Ticket ticket = new Ticket();
                                            // Ticket ID, status, attendee name, attendee email,
                                            // ticket type and the four customer keys are read with
                                            // getString, so a ticket lacking any of them aborts
                                            // the whole reply into EventsListError.
                                            ticket.ticketId = tk.getString("WooCommerceEventsTicketID");
                                            ticket.formattedTicketId = tk.has("WooCommerceEventsTicketNumberFormatted") ? tk.getString("WooCommerceEventsTicketNumberFormatted") : "";
                                            ticket.status = tk.getString("WooCommerceEventsStatus");
                                            ticket.dayStatuses = new HashMap<>();
                                            // The multiday status is itself a JSON object inside a
                                            // string, keyed by day number. A parse failure leaves
                                            // dayStatuses empty, and fetchUpdatedTickets treats a
                                            // ticket with an empty map as single-day.
                                            if(tk.has("WooCommerceEventsMultidayStatus"))
                                            {
                                                try
                                                {
                                                    String statuses = tk.getString("WooCommerceEventsMultidayStatus");
                                                    JSONObject jObjStatuses = new JSONObject(statuses);

                                                    for(int o = 0; o < jObjStatuses.names().length(); o++)
                                                    {
                                                        ticket.dayStatuses.put(jObjStatuses.names().getString(o), jObjStatuses.getString(jObjStatuses.names().getString(o)));
                                                    }
                                                }
                                                catch (JSONException e)
                                                {

                                                }
                                            }
                                            ticket.attendeeFirstName = tk.getString("WooCommerceEventsAttendeeName");
                                            if(tk.has("WooCommerceEventsAttendeeLastName"))
                                                ticket.attendeeLastName = tk.getString("WooCommerceEventsAttendeeLastName");
                                            ticket.attendeeEmail = tk.getString("WooCommerceEventsAttendeeEmail");
                                            if(tk.has("WooCommerceEventsAttendeeTelephone"))
                                                ticket.telephoneNumber = tk.getString("WooCommerceEventsAttendeeTelephone");
                                            if(tk.has("WooCommerceEventsAttendeeCompany"))
                                                ticket.company = tk.getString("WooCommerceEventsAttendeeCompany");
                                            if(tk.has("WooCommerceEventsAttendeeDesignation"))
                                                ticket.designation = tk.getString("WooCommerceEventsAttendeeDesignation");
                                            ticket.ticketType = tk.getString("WooCommerceEventsTicketType");
                                            if(tk.has("WooCommerceEventsOrderID"))
                                            {
                                                // An empty order ID becomes 0; a ticket without the
                                                // key keeps the Ticket default.
                                                ticket.orderId = tk.getString("WooCommerceEventsOrderID");
                                                if(ticket.orderId.equals(""))
                                                    ticket.orderId = "0";
                                            }
                                            if(tk.has("WooCommerceEventsProductID"))
                                                ticket.eventId = tk.getString("WooCommerceEventsProductID");
                                            ticket.customFields = new HashMap<String, String>();

                                            // A missing variations object throws and is caught,
                                            // leaving the map empty.
                                            try
                                            {
                                                JSONObject jCF = tk.getJSONObject("WooCommerceEventsVariations");
                                                for (int n = 0; n < jCF.names().length(); n++)
                                                {
                                                    ticket.customFields.put(jCF.names().getString(n), jCF.getString(jCF.names().getString(n)));
                                                }
                                            }
                                            catch(JSONException e)
                                            {

                                            }

                                            if(tk.has("WooCommerceEventsTicketPrice"))
                                                ticket.price = tk.getString("WooCommerceEventsTicketPrice");
                                            if(tk.has("WooCommerceEventsTicketPriceText"))
                                                ticket.variations = tk.getString("WooCommerceEventsTicketPriceText");
                                            // Booking fields default to empty and the booking date
                                            // to 0, so the bookings comparison in
                                            // isTicketValidToday always has a string to compare.
                                            if(tk.has("WooCommerceEventsBookingSlotID"))
                                                ticket.bookingId = tk.getString("WooCommerceEventsBookingSlotID");
                                            else
                                                ticket.bookingId = "";

                                            if(tk.has("WooCommerceEventsBookingSlot"))
                                                ticket.bookingSlot = tk.getString("WooCommerceEventsBookingSlot");
                                            else
                                                ticket.bookingSlot = "";

                                            if(tk.has("WooCommerceEventsBookingDate"))
                                                ticket.bookingDateLabel = tk.getString("WooCommerceEventsBookingDate");
                                            else
                                                ticket.bookingDateLabel = "";

                                            if(tk.has("WooCommerceEventsBookingDateTimestamp"))
                                                ticket.bookingDate = tk.getString("WooCommerceEventsBookingDateTimestamp");
                                            else
                                                ticket.bookingDate = "0";

                                            if(tk.has("WooCommerceEventsRowName"))
                                                ticket.city = tk.getString("WooCommerceEventsRowName");
                                            else
                                                ticket.city = "";

                                            if(tk.has("WooCommerceEventsSeatNumber"))
                                                ticket.postcode = tk.getString("WooCommerceEventsSeatNumber");
                                            else
                                                ticket.postcode = "";

                                            ticket.customerFirstName = tk.getString("customerFirstName");
                                            ticket.customerLastName = tk.getString("customerLastName");
                                            ticket.country = tk.getString("customerEmail");
                                            ticket.state = tk.getString("customerPhone");

                                            ticket.ans = new HashMap<String, String>();
                                            try
                                            {
                                                JSONObject jCF = tk.getJSONObject("WooCommerceEventsCustomAttendeeFields");
                                                for (int n = 0; n < jCF.names().length(); n++)
                                                {
                                                    ticket.ans.put(jCF.names().getString(n), jCF.getString(jCF.names().getString(n)));
                                                }
                                            }
                                            catch(JSONException e)
                                            {

                                            }
                                            // quantity holds the ticket's day count. The multiday
                                            // code loops from day 1 up to parseIntSafe of it.
                                            if(tk.has("WooCommerceEventsNumDays"))
                                                ticket.quantity = tk.getString("WooCommerceEventsNumDays");

                                            // barcode holds the ticket's expiration type. checkIn
                                            // adds the GMT offset to the current time when it is
                                            // select.
                                            ticket.barcode = "";
                                            if(tk.has("WooCommerceEventsTicketExpirationType"))
                                                ticket.barcode = tk.getString("WooCommerceEventsTicketExpirationType");

                                            ticket.validUntil = "";
                                            if(tk.has("WooCommerceEventsTicketExpireTimestamp"))
                                                ticket.validUntil = tk.getString("WooCommerceEventsTicketExpireTimestamp");

                                            // An empty expiry becomes 9999999999 seconds. That is
                                            // later than any current time checkIn compares it
                                            // with, so such tickets never show the expired dialog.
                                            if(ticket.validUntil.equals(""))
                                                ticket.validUntil = "9999999999";

                                            // The IDs of tickets in the same order go into tags.
                                            // updateTicketStatus passes them to
                                            // bulkUpdateTicketStatus when order check-in is on.
                                            if(tk.has("WooCommerceEventsOrderTickets"))
                                            {
                                                JSONArray orderTickets = tk.getJSONArray("WooCommerceEventsOrderTickets");
                                                for(int n = 0; n < orderTickets.length(); n++)
                                                    ticket.tags.add(orderTickets.getString(n));
                                            }
                                            // Tickets keep the reply's order, which is the order
                                            // findTicket searches them in.
                                            event.tickets.add(ticket);
                                        }
                                    }
                                }

                                event.bookingOptions = new ArrayList<UserData>();
                                // Booking options must be an object. Any other value, such as an
                                // array, leaves the event with no options.
                                if(evt.has("WooCommerceEventsBookingOptions") && evt.get("WooCommerceEventsBookingOptions") instanceof JSONObject)
                                {
                                    JSONObject jObjBookingOptions = evt.getJSONObject("WooCommerceEventsBookingOptions");
                                    // Options are taken in the order keys() yields them, while
                                    // fetchEventsList follows the reply's ID arrays instead.
                                    Iterator<String> iterator = jObjBookingOptions.keys();

                                    for(; iterator.hasNext();)
                                    {
                                        String key = iterator.next();
                                        JSONObject jObjBookingDates = jObjBookingOptions.getJSONObject(key);

                                        // Each option becomes a UserData holding the option key as
                                        // title, its label and formatted time, and one
                                        // ServerConfig per non-empty date with the date, its
                                        // timestamp and stock. Options without a label are
                                        // skipped.
                                        final UserData userData = new UserData();
                                        userData.title = key;

                                        if(jObjBookingDates.has("label"))
                                        {
                                            userData.email = jObjBookingDates.getString("label");
                                            if(jObjBookingDates.has("formatted_time"))
                                                userData.token = jObjBookingDates.getString("formatted_time");
                                            userData.items = new ArrayList<>();

                                            // add_date is read with getJSONObject, so a labelled
                                            // option without it throws and aborts the load.
                                            JSONObject jObjAddDate = jObjBookingDates.getJSONObject("add_date");
                                            Iterator<String> iterator1 = jObjAddDate.keys();

                                            for(; iterator1.hasNext();)
                                            {
                                                String key1 = iterator1.next();
                                                JSONObject jObjAddDateValue = jObjAddDate.getJSONObject(key1);

                                                if(!jObjAddDateValue.getString("date").equals(""))
                                                {
                                                    final ServerConfig serverConfig = new ServerConfig();
                                                    serverConfig.url = jObjAddDateValue.getString("date");
                                                    serverConfig.interval = jObjAddDateValue.getString("date_timestamp");
                                                    serverConfig.apiKey = jObjAddDateValue.getString("stock");
                                                    userData.items.add(serverConfig);
                                                }
                                            }
                                            event.bookingOptions.add(userData);
                                        }
                                    }
                                }
                                ((ArrayList<Event>)eventsByUrl.get(siteUrl)).add(event);
                            }
                            // The events and tickets are written to disk before the broadcast, so
                            // the files match memory when screens react.
                            saveOfflineData();
                            broadcastAction("DoneLoadingEventsList");
                        }
                        else
                            broadcastMessage("DoneLoadingEventsList", context.getResources().getString(R.string.error_no_events_title), context.getResources().getString(R.string.error_no_events_message));

                        // Marked as loaded even when the site has no events.
                        allOfflineDataLoaded = true;
                        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
                        sp.edit().putBoolean("LanvaTor_All_Offline_Data_Loaded_" + siteUrl, allOfflineDataLoaded).apply();
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, e.getLocalizedMessage());
                        // A parse error stops the loop, leaves the events parsed so far in the
                        // list, and reports EventsListError.
                        broadcastMessage("EventsListError", context.getResources().getString(R.string.error_events_list_title), context.getResources().getString(R.string.error_events_list_message_generic));
                    }
                }

                @Override
                public void onServerError(long bytesWritten, XMLRPCServerException e)
                {
                    onError(bytesWritten, e);
                }

                @Override
                public void onError(long bytesWritten, XMLRPCException e)
                {
                    resumeBackgroundUpdates();
                    Log.e(logTag, e.getLocalizedMessage());
                    broadcastMessage("EventsListError", context.getResources().getString(R.string.error_events_list_title), context.getResources().getString(R.string.error_events_list_message_generic));
                }
            }, true);
        }
    }

    /**
     * Loads only the events, without their tickets.
     */
    void loadEventsList(boolean showOverlay)
    {
        fetchEventsList(showOverlay, false);
    }

    /**
     * Requests the site's events and rebuilds the list. With getTickets it then starts the ticket
     * chain at the first event; the chain runs through loadTicketsForEvent and ends with
     * DoneLoadingEventsList.
     */
    void fetchEventsList(boolean showOverlay, boolean getTickets)
    {
        sendRequest("get_list_of_events", null, new XMLRPCCallback()
        {
            @Override
            public void onResponse(long bytesWritten, Object response)
            {
                resumeBackgroundUpdates();
                String s = response.toString();

                try
                {
                    JSONArray events = new JSONArray(s);

                    // The old list is cleared only when the reply has events, so an empty reply
                    // keeps the previous events and reports the no-events message.
                    if (events.length() > 0)
                    {
                        ((ArrayList<Event>)eventsByUrl.get(siteUrl)).clear();

                        for (int i = 0; i < events.length(); i++)
                        {
                            JSONObject evt = events.getJSONObject(i);
                            Event event = new Event();

                            // Event fields are read with the same keys and defaults as in
                            // loadAllEvents, so a change to the event format has to be made in
                            // both places.
                            event.productId = evt.has("WooCommerceEventsProductID") ? evt.getString("WooCommerceEventsProductID") : "";
                            event.name = evt.has("WooCommerceEventsName") ? evt.getString("WooCommerceEventsName") : "";
                            event.date = evt.has("WooCommerceEventsDate") ? evt.getString("WooCommerceEventsDate") : "";
                            event.dateTimestamp = evt.has("WooCommerceEventsDateTimestamp") ? evt.getString("WooCommerceEventsDateTimestamp") : "0";
                            event.day = evt.has("WooCommerceEventsDateDay") ? evt.getString("WooCommerceEventsDateDay") : "";
                            event.month = evt.has("WooCommerceEventsDateMonth") ? evt.getString("WooCommerceEventsDateMonth") : "";
                            event.year = evt.has("WooCommerceEventsDateYear") ? evt.getString("WooCommerceEventsDateYear") : "";
                            event.hour = evt.has("WooCommerceEventsHour") ? evt.getString("WooCommerceEventsHour") : "";
                            event.minutes = evt.has("WooCommerceEventsMinutes") ? evt.getString("WooCommerceEventsMinutes") : "";
                            event.period = evt.has("WooCommerceEventsPeriod") ? evt.getString("WooCommerceEventsPeriod") : "";
                            event.endDate = evt.has("WooCommerceEventsEndDate") ? evt.getString("WooCommerceEventsEndDate") : "";
                            event.endDay = evt.has("WooCommerceEventsEndDateDay") ? evt.getString("WooCommerceEventsEndDateDay") : "";
                            event.endMonth = evt.has("WooCommerceEventsEndDateMonth") ? evt.getString("WooCommerceEventsEndDateMonth") : "";
                            event.endYear = evt.has("WooCommerceEventsEndDateYear") ? evt.getString("WooCommerceEventsEndDateYear") : "";
                            event.numDays = evt.has("WooCommerceEventsNumDays") ? evt.getString("WooCommerceEventsNumDays") : "";
                            event.endTimestamp = evt.has("WooCommerceEventsEndDateTimestamp") ? evt.getString("WooCommerceEventsEndDateTimestamp") : "";
                            event.endHour = evt.has("WooCommerceEventsHourEnd") ? evt.getString("WooCommerceEventsHourEnd") : "";
                            event.endMinutes = evt.has("WooCommerceEventsMinutesEnd") ? evt.getString("WooCommerceEventsMinutesEnd") : "";
                            event.endPeriod = evt.has("WooCommerceEventsEndPeriod") ? evt.getString("WooCommerceEventsEndPeriod") : "";
                            event.location = evt.has("WooCommerceEventsLocation") ? evt.getString("WooCommerceEventsLocation") : "";
                            event.timeZone = evt.has("WooCommerceEventsTimeZone") ? evt.getString("WooCommerceEventsTimeZone") : "";
                            event.ticketLogo = evt.has("WooCommerceEventsTicketLogo") ? evt.getString("WooCommerceEventsTicketLogo") : "";
                            event.supportContact = evt.has("WooCommerceEventsSupportContact") ? evt.getString("WooCommerceEventsSupportContact") : "";
                            event.email = evt.has("WooCommerceEventsEmail") ? evt.getString("WooCommerceEventsEmail") : "";
                            event.gps = evt.has("WooCommerceEventsGPS") ? evt.getString("WooCommerceEventsGPS") : "";
                            event.googleMaps = evt.has("WooCommerceEventsGoogleMaps") ? evt.getString("WooCommerceEventsGoogleMaps") : "";
                            event.directions = evt.has("WooCommerceEventsDirections") ? evt.getString("WooCommerceEventsDirections") : "";
                            event.numDays = evt.has("WooCommerceEventsNumDays") ? evt.getString("WooCommerceEventsNumDays") : "";
                            if(evt.has("WooCommerceEventsAttendeeOverride"))
                                event.attendeeOverride = evt.getString("WooCommerceEventsAttendeeOverride");
                            else
                                event.attendeeOverride = context.getResources().getString(R.string.customer_word_attendee);
                            if(evt.has("WooCommerceEventsAttendeeOverridePlural"))
                                event.attendeeOverridePlural = evt.getString("WooCommerceEventsAttendeeOverridePlural");
                            else
                                event.attendeeOverridePlural = context.getResources().getString(R.string.customer_word_attendee_plural);
                            if(evt.has("WooCommerceEventsDayOverride"))
                                event.dayOverride = evt.getString("WooCommerceEventsDayOverride");
                            else
                                event.dayOverride = context.getResources().getString(R.string.customer_word_day);
                            if(evt.has("WooCommerceEventsDayOverridePlural"))
                                event.dayOverridePlural = evt.getString("WooCommerceEventsDayOverridePlural");
                            else
                                event.dayOverridePlural = context.getResources().getString(R.string.customer_word_day_plural);
                            event.backgroundColor = evt.getString("WooCommerceEventsBackgroundColor");
                            if(event.backgroundColor.equals(""))
                                event.backgroundColor = getInstance().appColor;
                            event.textColor = evt.getString("WooCommerceEventsTextColor");
                            if(event.textColor.equals(""))
                                event.textColor = String.format("#%06X", (0xFFFFFF & context.getResources().getColor(R.color.secondary_text_color)));
                            if(event.numDays.equals(""))
                                event.numDays = "1";

                            event.bookingDetailsOverride = context.getResources().getString(R.string.customer_word_booking_details);
                            if(evt.has("WooCommerceEventsBookingsBookingDetailsOverride") && !evt.getString("WooCommerceEventsBookingsBookingDetailsOverride").equals(""))
                                event.bookingDetailsOverride = evt.getString("WooCommerceEventsBookingsBookingDetailsOverride");

                            event.bookingDetailsOverridePlural = context.getResources().getString(R.string.customer_word_booking_details_plural);
                            if(evt.has("WooCommerceEventsBookingsBookingDetailsOverridePlural") && !evt.getString("WooCommerceEventsBookingsBookingDetailsOverridePlural").equals(""))
                                event.bookingDetailsOverridePlural = evt.getString("WooCommerceEventsBookingsBookingDetailsOverridePlural");

                            event.slotOverride = context.getResources().getString(R.string.customer_word_slot);
                            if(evt.has("WooCommerceEventsBookingsSlotOverride") && !evt.getString("WooCommerceEventsBookingsSlotOverride").equals(""))
                                event.slotOverride = evt.getString("WooCommerceEventsBookingsSlotOverride");

                            event.slotOverridePlural = context.getResources().getString(R.string.customer_word_slot_plural);
                            if(evt.has("WooCommerceEventsBookingsSlotOverridePlural") && !evt.getString("WooCommerceEventsBookingsSlotOverridePlural").equals(""))
                                event.slotOverridePlural = evt.getString("WooCommerceEventsBookingsSlotOverridePlural");

                            event.dateOverride = context.getResources().getString(R.string.customer_word_date);
                            if(evt.has("WooCommerceEventsBookingsDateOverride") && !evt.getString("WooCommerceEventsBookingsDateOverride").equals(""))
                                event.dateOverride = evt.getString("WooCommerceEventsBookingsDateOverride");

                            event.dateOverridePlural = context.getResources().getString(R.string.customer_word_date_plural);
                            if(evt.has("WooCommerceEventsBookingsDateOverridePlural") && !evt.getString("WooCommerceEventsBookingsDateOverridePlural").equals(""))
                                event.dateOverridePlural = evt.getString("WooCommerceEventsBookingsDateOverridePlural");

                            if(evt.has("WooCommerceEventsType"))
                                event.type = evt.getString("WooCommerceEventsType");
                            else
                                event.type = "single";

                            if(event.type.equals("select"))
                            {
                                if(evt.has("WooCommerceEventsSelectDate"))
                                {
                                    event.selectDates = evt.getJSONArray("WooCommerceEventsSelectDate");
                                    event.selectDatesRaw = evt.getString("WooCommerceEventsSelectDate");
                                }
                                if(evt.has("WooCommerceEventsSelectDateHour"))
                                {
                                    event.selectHours = evt.getJSONArray("WooCommerceEventsSelectDateHour");
                                    event.selectHoursRaw = evt.getString("WooCommerceEventsSelectDateHour");
                                }
                                if(evt.has("WooCommerceEventsSelectDateHourEnd"))
                                {
                                    event.selectHoursEnd = evt.getJSONArray("WooCommerceEventsSelectDateHourEnd");
                                    event.selectHoursEndRaw = evt.getString("WooCommerceEventsSelectDateHourEnd");
                                }
                                if(evt.has("WooCommerceEventsSelectDateMinutes"))
                                {
                                    event.selectMinutes = evt.getJSONArray("WooCommerceEventsSelectDateMinutes");
                                    event.selectMinutesRaw = evt.getString("WooCommerceEventsSelectDateMinutes");
                                }
                                if(evt.has("WooCommerceEventsSelectDateMinutesEnd"))
                                {
                                    event.selectMinutesEnd = evt.getJSONArray("WooCommerceEventsSelectDateMinutesEnd");
                                    event.selectMinutesEndRaw = evt.getString("WooCommerceEventsSelectDateMinutesEnd");
                                }
                                if(evt.has("WooCommerceEventsSelectDatePeriod"))
                                {
                                    event.selectPeriods = evt.getJSONArray("WooCommerceEventsSelectDatePeriod");
                                    event.selectPeriodsRaw = evt.getString("WooCommerceEventsSelectDatePeriod");
                                }
                                if(evt.has("WooCommerceEventsSelectDatePeriodEnd"))
                                {
                                    event.selectPeriodsEnd = evt.getJSONArray("WooCommerceEventsSelectDatePeriodEnd");
                                    event.selectPeriodsEndRaw = evt.getString("WooCommerceEventsSelectDatePeriodEnd");
                                }
                                if(evt.has("WooCommerceEventsSelectDateTimestamp"))
                                {
                                    event.selectTimestamps = evt.getJSONArray("WooCommerceEventsSelectDateTimestamp");
                                    event.selectTimestampsRaw = evt.getString("WooCommerceEventsSelectDateTimestamp");
                                }
                            }

                            // Tickets start empty here and are filled later by
                            // loadTicketsForEvent.
                            event.tickets = new ArrayList<Ticket>();

                            event.bookingOptions = new ArrayList<UserData>();
                            if(evt.has("WooCommerceEventsBookingOptions") && evt.get("WooCommerceEventsBookingOptions") instanceof JSONObject)
                            {
                                JSONObject jObjBookingOptions = evt.getJSONObject("WooCommerceEventsBookingOptions");
                                // The ID arrays fix the order of the options and of their dates,
                                // since they drive the loops. A key that is listed but missing
                                // from the object throws and aborts the load.
                                JSONArray bookingIDs = evt.getJSONArray("WooCommerceEventsBookingOptionIDs");

                                for(int p = 0; p < bookingIDs.length(); p++)
                                {
                                    String key = bookingIDs.getString(p);
                                    JSONObject jObjBookingDates = jObjBookingOptions.getJSONObject(key);

                                    final UserData userData = new UserData();
                                    userData.title = key;

                                    if(jObjBookingDates.has("label"))
                                    {
                                        userData.email = jObjBookingDates.getString("label");
                                        if(jObjBookingDates.has("formatted_time"))
                                            userData.token = jObjBookingDates.getString("formatted_time");
                                        userData.items = new ArrayList<>();

                                        JSONObject jObjAddDate = jObjBookingDates.getJSONObject("add_date");
                                        JSONArray addDateIDs = jObjBookingDates.getJSONArray("add_date_ids");

                                        for(int q = 0; q < addDateIDs.length(); q++)
                                        {
                                            String key1 = addDateIDs.getString(q);

                                            // Empty date IDs and dates without a non-empty date
                                            // value are skipped.
                                            if(!key1.equals(""))
                                            {
                                                JSONObject jObjAddDateValue = jObjAddDate.getJSONObject(key1);

                                                if(jObjAddDateValue.has("date") && !jObjAddDateValue.getString("date").equals(""))
                                                {
                                                    final ServerConfig serverConfig = new ServerConfig();
                                                    serverConfig.url = jObjAddDateValue.getString("date");
                                                    serverConfig.interval = jObjAddDateValue.getString("date_timestamp");
                                                    serverConfig.apiKey = jObjAddDateValue.getString("stock");
                                                    userData.items.add(serverConfig);
                                                }
                                            }
                                        }

                                        // Unlike get_all_data, an option with no usable dates is
                                        // left out.
                                        if(userData.items.size() > 0)
                                            event.bookingOptions.add(userData);
                                    }
                                }
                            }
                            ((ArrayList<Event>)eventsByUrl.get(siteUrl)).add(event);
                        }

                        //Fetches tickets for the first event when loading the tickets of every event
                        if(getTickets && ((ArrayList<Event>)eventsByUrl.get(siteUrl)).size() > 0)
                        {
                            // Starts the ticket chain at index 0. Each finished event moves
                            // currentEvent to the next one until the list ends.
                            currentEventIndex = 0;
                            // Sent with dismissOverlay false, so the loading overlay stays up
                            // while the screen updates its text between events.
                            broadcastMessage("UpdateLoadingText", null, null, false);
                            currentEvent = ((ArrayList<Event>)eventsByUrl.get(siteUrl)).get(currentEventIndex);
                            loadTicketsForEvent(currentEvent.productId, true, 0, true);
                        }
                        else
                            broadcastAction("DoneLoadingEventsList");
                    }
                    else
                        broadcastMessage("DoneLoadingEventsList", context.getResources().getString(R.string.error_no_events_title), context.getResources().getString(R.string.error_no_events_message));
                }
                catch (JSONException e)
                {
                    Log.e(logTag, e.getLocalizedMessage());
                    broadcastMessage("EventsListError", context.getResources().getString(R.string.error_events_list_title), context.getResources().getString(R.string.error_events_list_message_generic));
                }
            }

            @Override
            public void onServerError(long bytesWritten, XMLRPCServerException e)
            {
                onError(bytesWritten, e);
            }

            @Override
            public void onError(long bytesWritten, XMLRPCException e)
            {
                resumeBackgroundUpdates();
                Log.e(logTag, e.getLocalizedMessage());
                broadcastMessage("EventsListError", context.getResources().getString(R.string.error_events_list_title), context.getResources().getString(R.string.error_events_list_message_generic));
            }
        }, showOverlay);
    }

    void loadTickets(String eventId, boolean showOverlay, int page)
    {
        loadTicketsForEvent(eventId, showOverlay, page, false);
    }

    /**
     * Loads one page of tickets into currentEvent and requests the next page while pages come back
     * full. Without loadingAllData, the last page broadcasts DoneLoadingTicketsList. With it, the
     * method moves on to the next event and, after the last one, saves everything and broadcasts
     * DoneLoadingEventsList.
     */
    void loadTicketsForEvent(String eventId, boolean showOverlay, int page, boolean loadingAllData)
    {
        // Only page 0 clears the list, so later pages append. The list cleared is currentEvent's,
        // so the caller must have made the event current first.
        if(page == 0 && currentEvent != null)
            currentEvent.tickets.clear();

        // With all, the parameter is the bare event ID. With paging it is the ID, an underscore
        // and the page, so event 42 at page 3 sends 42_3.
        String param = ticketsPerRequest.equals("all") ? eventId : eventId + "_" + page;

        // Within the all-data chain no overlay is started per page. The one from fetchEventsList
        // stays up, because UpdateLoadingText does not dismiss it.
        sendRequest("get_tickets_in_event", new String[]{param}, new XMLRPCCallback()
        {
            @Override
            public void onResponse(long bytesWritten, Object response)
            {
                resumeBackgroundUpdates();
                String s = response.toString();

                try
                {
                    JSONArray tickets = new JSONArray(s);
                    //Records the time of this update, shifted by the GMT offset
                    updatedSince = (System.currentTimeMillis() / 1000) + (gmtOffsetHours * 3600L);

                    // Without a current event the reply is parsed, but nothing is stored or
                    // broadcast.
                    if (currentEvent != null)
                    {
                        if (tickets.length() > 0)
                        {
                            for (int i = 0; i < tickets.length(); i++)
                            {
                                JSONObject tk = tickets.getJSONObject(i);
                                Ticket ticket = new Ticket();
                                // Ticket fields are read as in loadAllEvents and
                                // fetchSingleTicket; a change to the ticket format has to be made
                                // in all three.
                                ticket.ticketId = tk.getString("WooCommerceEventsTicketID");
                                ticket.formattedTicketId = tk.has("WooCommerceEventsTicketNumberFormatted") ? tk.getString("WooCommerceEventsTicketNumberFormatted") : "";
                                ticket.status = tk.getString("WooCommerceEventsStatus");
                                ticket.dayStatuses = new HashMap<>();
                                if(tk.has("WooCommerceEventsMultidayStatus"))
                                {
                                    try
                                    {
                                        String statuses = tk.getString("WooCommerceEventsMultidayStatus");
                                        JSONObject jObjStatuses = new JSONObject(statuses);
                                        for(int o = 0; o < jObjStatuses.names().length(); o++)
                                            ticket.dayStatuses.put(jObjStatuses.names().getString(o), jObjStatuses.getString(jObjStatuses.names().getString(o)));
                                    }
                                    catch (JSONException e) {}
                                }
                                ticket.attendeeFirstName = tk.getString("WooCommerceEventsAttendeeName");
                                if(tk.has("WooCommerceEventsAttendeeLastName"))
                                    ticket.attendeeLastName = tk.getString("WooCommerceEventsAttendeeLastName");
                                ticket.attendeeEmail = tk.getString("WooCommerceEventsAttendeeEmail");
                                if(tk.has("WooCommerceEventsAttendeeTelephone"))
                                    ticket.telephoneNumber = tk.getString("WooCommerceEventsAttendeeTelephone");
                                if(tk.has("WooCommerceEventsAttendeeCompany"))
                                    ticket.company = tk.getString("WooCommerceEventsAttendeeCompany");
                                if(tk.has("WooCommerceEventsAttendeeDesignation"))
                                    ticket.designation = tk.getString("WooCommerceEventsAttendeeDesignation");
                                ticket.ticketType = tk.getString("WooCommerceEventsTicketType");
                                if(tk.has("WooCommerceEventsOrderID"))
                                {
                                    ticket.orderId = tk.getString("WooCommerceEventsOrderID");
                                    if(ticket.orderId.equals(""))
                                        ticket.orderId = "0";
                                }
                                if(tk.has("WooCommerceEventsProductID"))
                                    ticket.eventId = tk.getString("WooCommerceEventsProductID");
                                ticket.customFields = new HashMap<String, String>();

                                try
                                {
                                    JSONObject jCF = tk.getJSONObject("WooCommerceEventsVariations");
                                    for (int n = 0; n < jCF.names().length(); n++)
                                    {
                                        ticket.customFields.put(jCF.names().getString(n), jCF.getString(jCF.names().getString(n)));
                                    }
                                }
                                catch(JSONException e)
                                {

                                }

                                if(tk.has("WooCommerceEventsTicketPrice"))
                                    ticket.price = tk.getString("WooCommerceEventsTicketPrice");
                                if(tk.has("WooCommerceEventsTicketPriceText"))
                                    ticket.variations = tk.getString("WooCommerceEventsTicketPriceText");
                                if(tk.has("WooCommerceEventsBookingSlotID"))
                                    ticket.bookingId = tk.getString("WooCommerceEventsBookingSlotID");
                                else
                                    ticket.bookingId = "";

                                if(tk.has("WooCommerceEventsBookingSlot"))
                                    ticket.bookingSlot = tk.getString("WooCommerceEventsBookingSlot");
                                else
                                    ticket.bookingSlot = "";

                                if(tk.has("WooCommerceEventsBookingDate"))
                                    ticket.bookingDateLabel = tk.getString("WooCommerceEventsBookingDate");
                                else
                                    ticket.bookingDateLabel = "";

                                if(tk.has("WooCommerceEventsBookingDateTimestamp"))
                                    ticket.bookingDate = tk.getString("WooCommerceEventsBookingDateTimestamp");
                                else
                                    ticket.bookingDate = "0";

                                if(tk.has("WooCommerceEventsRowName"))
                                    ticket.city = tk.getString("WooCommerceEventsRowName");
                                else
                                    ticket.city = "";

                                if(tk.has("WooCommerceEventsSeatNumber"))
                                    ticket.postcode = tk.getString("WooCommerceEventsSeatNumber");
                                else
                                    ticket.postcode = "";

                                ticket.customerFirstName = tk.getString("customerFirstName");
                                ticket.customerLastName = tk.getString("customerLastName");
                                ticket.country = tk.getString("customerEmail");
                                ticket.state = tk.getString("customerPhone");

                                ticket.ans = new HashMap<String, String>();
                                try
                                {
                                    JSONObject jCF = tk.getJSONObject("WooCommerceEventsCustomAttendeeFields");
                                    for (int n = 0; n < jCF.names().length(); n++)
                                    {
                                        ticket.ans.put(jCF.names().getString(n), jCF.getString(jCF.names().getString(n)));
                                    }
                                }
                                catch(JSONException e)
                                {

                                }
                                if(tk.has("WooCommerceEventsNumDays"))
                                    ticket.quantity = tk.getString("WooCommerceEventsNumDays");

                                ticket.barcode = "";
                                if(tk.has("WooCommerceEventsTicketExpirationType"))
                                    ticket.barcode = tk.getString("WooCommerceEventsTicketExpirationType");

                                ticket.validUntil = "";
                                if(tk.has("WooCommerceEventsTicketExpireTimestamp"))
                                    ticket.validUntil = tk.getString("WooCommerceEventsTicketExpireTimestamp");

                                if(ticket.validUntil.equals(""))
                                    ticket.validUntil = "9999999999";

                                if(tk.has("WooCommerceEventsOrderTickets"))
                                {
                                    JSONArray orderTickets = tk.getJSONArray("WooCommerceEventsOrderTickets");
                                    for(int n = 0; n < orderTickets.length(); n++)
                                        ticket.tags.add(orderTickets.getString(n));
                                }
                                // Tickets go into the current event's list, not into the event
                                // looked up by eventId.
                                currentEvent.tickets.add(ticket);
                            }

                            //Loads the next page of tickets when this page was full
                            if(!ticketsPerRequest.equals("all") && tickets.length() >= parseIntSafe(ticketsPerRequest))
                                loadTicketsForEvent(eventId, showOverlay, page + 1, loadingAllData);
                            else
                            {
                                // Reached on a short page. With 50 per request, pages of 50, 50
                                // and 12 make three requests, and the third lands here.
                                if(!loadingAllData)
                                    broadcastAction("DoneLoadingTicketsList");
                                else
                                {
                                    // More events remain, so the chain moves to the next one at
                                    // page 0.
                                    if(((ArrayList<Event>)eventsByUrl.get(siteUrl)).size() > currentEventIndex + 1)
                                    {
                                        currentEventIndex ++;
                                        broadcastMessage("UpdateLoadingText", null, null, false);
                                        currentEvent = ((ArrayList<Event>)eventsByUrl.get(siteUrl)).get(currentEventIndex);
                                        loadTicketsForEvent(currentEvent.productId, true, 0, true);
                                    }
                                    else
                                    {
                                        // After the last event the per-site flag is saved, the
                                        // events and tickets go to disk, and the events screen is
                                        // told the load is done.
                                        allOfflineDataLoaded = true;
                                        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
                                        sp.edit().putBoolean("LanvaTor_All_Offline_Data_Loaded_" + siteUrl, allOfflineDataLoaded).apply();
                                        saveOfflineData();
                                        broadcastAction("DoneLoadingEventsList");
                                    }
                                }
                            }
                        }
                        else if(tickets.length() == 0 && currentEvent.tickets.size() > 0)
                        {
                            // Reached when a page is empty but earlier pages filled the list, as
                            // when 100 tickets come 50 at a time and page 2 is empty.
                            if(!loadingAllData)
                                broadcastAction("DoneLoadingTicketsList");
                            else
                            {
                                if(((ArrayList<Event>)eventsByUrl.get(siteUrl)).size() > currentEventIndex + 1)
                                {
                                    currentEventIndex ++;
                                    broadcastMessage("UpdateLoadingText", null, null, false);
                                    currentEvent = ((ArrayList<Event>)eventsByUrl.get(siteUrl)).get(currentEventIndex);
                                    loadTicketsForEvent(currentEvent.productId, true, 0, true);
                                }
                                else
                                {
                                    allOfflineDataLoaded = true;
                                    SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
                                    sp.edit().putBoolean("LanvaTor_All_Offline_Data_Loaded_" + siteUrl, allOfflineDataLoaded).apply();
                                    saveOfflineData();
                                    broadcastAction("DoneLoadingEventsList");
                                }
                            }
                        }
                        else if(tickets.length() == 0 && currentEvent.tickets.size() == 0)
                        {
                            // No tickets at all. A single-event load reports a no-tickets message,
                            // while the all-data chain moves on.
                            if(!loadingAllData)
                                broadcastMessage("DoneLoadingTicketsList", context.getResources().getString(R.string.error_no_tickets_title), context.getResources().getString(R.string.error_no_tickets_message_generic));
                            else
                            {
                                if(((ArrayList<Event>)eventsByUrl.get(siteUrl)).size() > currentEventIndex + 1)
                                {
                                    currentEventIndex ++;
                                    broadcastMessage("UpdateLoadingText", null, null, false);
                                    currentEvent = ((ArrayList<Event>)eventsByUrl.get(siteUrl)).get(currentEventIndex);
                                    loadTicketsForEvent(currentEvent.productId, true, 0, true);
                                }
                                else
                                {
                                    allOfflineDataLoaded = true;
                                    SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
                                    sp.edit().putBoolean("LanvaTor_All_Offline_Data_Loaded_" + siteUrl, allOfflineDataLoaded).apply();
                                    saveOfflineData();
                                    broadcastAction("DoneLoadingEventsList");
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e(logTag, e.getLocalizedMessage());
                    // A parse error ends the chain here. In the all-data load, later events then
                    // get no tickets, and no DoneLoadingEventsList is sent.
                    broadcastMessage("TicketsListError", context.getResources().getString(R.string.error_tickets_list_title), context.getResources().getString(R.string.error_tickets_list_message_generic));
                }
            }

            @Override
            public void onServerError(long bytesWritten, XMLRPCServerException e)
            {
                onError(bytesWritten, e);
            }

            @Override
            public void onError(long bytesWritten, XMLRPCException e)
            {
                resumeBackgroundUpdates();
                Log.e(logTag, e.getLocalizedMessage());
                broadcastMessage("TicketsListError", context.getResources().getString(R.string.error_tickets_list_title), context.getResources().getString(R.string.error_tickets_list_message_generic));
            }
        }, showOverlay && !loadingAllData);
    }

    /**
     * Applies status changes made on the server since updatedSince to the current event's tickets,
     * without reloading the list. Offline it only broadcasts, leaving local changes untouched.
     */
    void fetchUpdatedTickets(String eventId)
    {
        if(offlineMode)
            broadcastAction("DoneLoadingTicketsList");
        else
        {
            // The second parameter is updatedSince as a decimal string; it is replaced with this
            // reply's time right after parsing.
            sendRequest("get_updated_tickets_in_event", new String[]{eventId, "" + updatedSince}, new XMLRPCCallback()
            {
                @Override
                public void onResponse(long bytesWritten, Object response)
                {
                    resumeBackgroundUpdates();
                    String s = response.toString();

                    try {
                        JSONArray tickets = new JSONArray(s);
                        //Records the time of this update, shifted by the GMT offset
                        updatedSince = (System.currentTimeMillis() / 1000) + (gmtOffsetHours * 3600);

                        if(currentEvent != null && tickets.length() > 0)
                        {
                            for (int i = 0; i < tickets.length(); i++)
                            {
                                JSONObject tk = tickets.getJSONObject(i);
                                String ticketID = tk.getString("WooCommerceEventsTicketID");
                                // A change without a status is taken as checked in. The Day key is
                                // read with getString, so a change lacking it throws.
                                String newStatus = tk.has("WooCommerceEventsStatus") ? tk.getString("WooCommerceEventsStatus") : context.getResources().getString(R.string.checked_in);
                                String day = tk.getString("Day");

                                // Only the current event's tickets are searched, and the first ID
                                // match ends the search.
                                for(Ticket ticket : (ArrayList<Ticket>) currentEvent.tickets)
                                {
                                    if(ticket.ticketId.equals(ticketID))
                                    {
                                        // Multiday tickets store the change for that day, and the
                                        // whole status follows. With quantity 3, days 1 and 2
                                        // checked in, and day 3 arriving checked in, the ticket
                                        // becomes checked in; if day 2 were still missing it would
                                        // become partially checked in.
                                        if(ticket.dayStatuses.size() > 0)
                                        {
                                            ticket.dayStatuses.put(day, newStatus);
                                            boolean allDaysCheckedIn = true;
                                            for(int m = 1; m <= parseIntSafe(ticket.quantity); m++)
                                            {
                                                if(!Objects.equals(ticket.dayStatuses.get("" + m), newStatus))
                                                    allDaysCheckedIn = false;
                                            }
                                            if(allDaysCheckedIn)
                                                ticket.status = newStatus;
                                            else
                                                ticket.status = context.getResources().getString(R.string.partially_checked_in);
                                        }
                                        else
                                            ticket.status = newStatus;
                                        break;
                                    }
                                }
                            }
                        }
                        // Sent even when no ticket matched or the reply was empty, so the list
                        // refreshes on every successful poll.
                        broadcastAction("DoneLoadingTicketsList");
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, e.getLocalizedMessage());
                        broadcastMessage("TicketsListError", context.getResources().getString(R.string.error_tickets_list_title), context.getResources().getString(R.string.error_tickets_list_message_generic));
                    }
                }

                @Override
                public void onServerError(long bytesWritten, XMLRPCServerException e)
                {
                    onError(bytesWritten, e);
                }

                @Override
                public void onError(long bytesWritten, XMLRPCException e)
                {
                    resumeBackgroundUpdates();
                    Log.e(logTag, e.getLocalizedMessage());
                    broadcastMessage("TicketsListError", context.getResources().getString(R.string.error_tickets_list_title), context.getResources().getString(R.string.error_tickets_list_message_generic));
                }
            }, false);
        }
    }

    /**
     * Looks up one ticket by code on the server. Before the request it clears singleTicket and
     * currentEvent. On success it stores the ticket, makes its event current when that event is in
     * the loaded list, and broadcasts DoneFetchingSingleTicket.
     */
    void fetchSingleTicket(String ticketId)
    {
        singleTicket = null;
        currentEvent = null;
        String[] params = {ticketId};

        sendRequest("get_single_ticket", params, new XMLRPCCallback()
        {
            @Override
            public void onResponse(long bytesWritten, Object response)
            {
                resumeBackgroundUpdates();
                String s = response.toString();

                try
                {
                    JSONObject jobj = new JSONObject(s);
                    // A reply without data means the code matched no ticket.
                    if(jobj.has("data"))
                    {
                        JSONObject tk = jobj.getJSONObject("data");
                        Ticket ticket = new Ticket();
                        ticket.ticketId = tk.getString("WooCommerceEventsTicketID");
                        ticket.formattedTicketId = tk.has("WooCommerceEventsTicketNumberFormatted") ? tk.getString("WooCommerceEventsTicketNumberFormatted") : "";
                        ticket.status = tk.getString("WooCommerceEventsStatus");

                        ticket.dayStatuses = new HashMap<>();
                        if(tk.has("WooCommerceEventsMultidayStatus"))
                        {
                            try
                            {
                                String statuses = tk.getString("WooCommerceEventsMultidayStatus");
                                JSONObject jObjStatuses = new JSONObject(statuses);

                                for(int o = 0; o < jObjStatuses.names().length(); o++)
                                {
                                    ticket.dayStatuses.put(jObjStatuses.names().getString(o), jObjStatuses.getString(jObjStatuses.names().getString(o)));
                                }
                            }
                            catch (JSONException e)
                            {

                            }
                        }

                        ticket.attendeeFirstName = tk.getString("WooCommerceEventsAttendeeName");
                        if(tk.has("WooCommerceEventsAttendeeLastName"))
                            ticket.attendeeLastName = tk.getString("WooCommerceEventsAttendeeLastName");
                        ticket.attendeeEmail = tk.getString("WooCommerceEventsAttendeeEmail");
                        if(tk.has("WooCommerceEventsAttendeeTelephone"))
                            ticket.telephoneNumber = tk.getString("WooCommerceEventsAttendeeTelephone");
                        if(tk.has("WooCommerceEventsAttendeeCompany"))
                            ticket.company = tk.getString("WooCommerceEventsAttendeeCompany");
                        if(tk.has("WooCommerceEventsAttendeeDesignation"))
                            ticket.designation = tk.getString("WooCommerceEventsAttendeeDesignation");
                        ticket.ticketType = tk.getString("WooCommerceEventsTicketType");
                        if(tk.has("WooCommerceEventsOrderID"))
                        {
                            ticket.orderId = tk.getString("WooCommerceEventsOrderID");
                            if(ticket.orderId.equals(""))
                                ticket.orderId = "0";
                        }
                        // getEventById returns null when the event is not in the site's loaded
                        // list, which leaves currentEvent null.
                        if(tk.has("WooCommerceEventsProductID"))
                        {
                            ticket.eventId = tk.getString("WooCommerceEventsProductID");

                            //Gets the parent event of the ticket
                            currentEvent = getEventById(ticket.eventId);
                        }
                        ticket.customFields = new HashMap<String, String>();

                        try
                        {
                            JSONObject jCF = tk.getJSONObject("WooCommerceEventsVariations");
                            for (int n = 0; n < jCF.names().length(); n++)
                            {
                                ticket.customFields.put(jCF.names().getString(n), jCF.getString(jCF.names().getString(n)));
                            }
                        }
                        catch(JSONException e)
                        {

                        }

                        if(tk.has("WooCommerceEventsTicketPrice"))
                            ticket.price = tk.getString("WooCommerceEventsTicketPrice");
                        if(tk.has("WooCommerceEventsTicketPriceText"))
                            ticket.variations = tk.getString("WooCommerceEventsTicketPriceText");
                        if(tk.has("WooCommerceEventsBookingSlotID"))
                            ticket.bookingId = tk.getString("WooCommerceEventsBookingSlotID");
                        else
                            ticket.bookingId = "";

                        if(tk.has("WooCommerceEventsBookingSlot"))
                            ticket.bookingSlot = tk.getString("WooCommerceEventsBookingSlot");
                        else
                            ticket.bookingSlot = "";

                        if(tk.has("WooCommerceEventsBookingDate"))
                            ticket.bookingDateLabel = tk.getString("WooCommerceEventsBookingDate");
                        else
                            ticket.bookingDateLabel = "";

                        if(tk.has("WooCommerceEventsBookingDateTimestamp"))
                            ticket.bookingDate = tk.getString("WooCommerceEventsBookingDateTimestamp");
                        else
                            ticket.bookingDate = "0";

                        if(tk.has("WooCommerceEventsRowName"))
                            ticket.city = tk.getString("WooCommerceEventsRowName");
                        else
                            ticket.city = "";

                        if(tk.has("WooCommerceEventsSeatNumber"))
                            ticket.postcode = tk.getString("WooCommerceEventsSeatNumber");
                        else
                            ticket.postcode = "";

                        ticket.customerFirstName = tk.getString("customerFirstName");
                        ticket.customerLastName = tk.getString("customerLastName");
                        ticket.country = tk.getString("customerEmail");
                        ticket.state = tk.getString("customerPhone");

                        ticket.ans = new HashMap<String, String>();
                        try
                        {
                            JSONObject jCF = tk.getJSONObject("WooCommerceEventsCustomAttendeeFields");
                            for (int n = 0; n < jCF.names().length(); n++)
                            {
                                ticket.ans.put(jCF.names().getString(n), jCF.getString(jCF.names().getString(n)));
                            }
                        }
                        catch(JSONException e)
                        {

                        }

                        if(tk.has("WooCommerceEventsNumDays"))
                            ticket.quantity = tk.getString("WooCommerceEventsNumDays");

                        ticket.barcode = "";
                        if(tk.has("WooCommerceEventsTicketExpirationType"))
                            ticket.barcode = tk.getString("WooCommerceEventsTicketExpirationType");

                        ticket.validUntil = "";
                        if(tk.has("WooCommerceEventsTicketExpireTimestamp"))
                            ticket.validUntil = tk.getString("WooCommerceEventsTicketExpireTimestamp");

                        if(ticket.validUntil.equals(""))
                            ticket.validUntil = "9999999999";

                        if(tk.has("WooCommerceEventsOrderTickets"))
                        {
                            JSONArray orderTickets = tk.getJSONArray("WooCommerceEventsOrderTickets");
                            for(int n = 0; n < orderTickets.length(); n++)
                                ticket.tags.add(orderTickets.getString(n));
                        }
                        // Stored before the broadcast, because receivers read the ticket from this
                        // field rather than from the intent.
                        singleTicket = ticket;

                        broadcastAction("DoneFetchingSingleTicket");
                    }
                    else
                    {
                        // The plural event word in the generic message, lowercased, is replaced
                        // with the site's plural override, also lowercased. With events as the
                        // default and Shows as the override, the message mentions shows.
                        broadcastMessage("SingleTicketInvalid", context.getResources().getString(R.string.error_qr_not_valid_title), context.getResources().getString(R.string.error_qr_not_valid_generic).replace(context.getResources().getString(R.string.customer_word_event_plural).toLowerCase(), CheckinManager.getInstance().eventOverridePlural.toLowerCase()));
                        playErrorSound();
                    }

                }
                catch (JSONException e)
                {
                    Log.e(logTag, e.getLocalizedMessage());
                    // A malformed reply gets a different message from an unknown code, but both
                    // play the error sound.
                    broadcastMessage("SingleTicketError", context.getResources().getString(R.string.error_qr_not_valid_title), context.getResources().getString(R.string.error_qr_ticket_generic));
                    playErrorSound();
                }
            }

            @Override
            public void onServerError(long bytesWritten, XMLRPCServerException e)
            {
                onError(bytesWritten, e);
            }

            @Override
            public void onError(long bytesWritten, XMLRPCException e)
            {
                resumeBackgroundUpdates();
                Log.e(logTag, e.getLocalizedMessage());
                broadcastMessage("SingleTicketError", context.getResources().getString(R.string.error_qr_not_valid_title), context.getResources().getString(R.string.error_qr_ticket_generic));
                playErrorSound();
            }
        }, true);
    }

    /**
     * Hands a code to whichever screen listens for ScannedBarcode. The code travels in
     * scannedBarcode, not in the intent.
     */
    public void onBarcodeScanned(String code)
    {
        scannedBarcode = code;
        broadcastAction("ScannedBarcode");
    }

    /**
     * Drops the dots and parses the rest, so 1.2.3 gives 123. Unlike parseIntSafe, it throws
     * NumberFormatException when the version is empty or has other characters.
     */
    public int getPluginVersionNumber()
    {
        return Integer.parseInt(pluginVersion.replace(".", ""));
    }

    /**
     * Returns the integer value, or 0 for null, empty or non-numeric input: 12 gives 12, all gives
     * 0 and 3.5 gives 0.
     */
    public int parseIntSafe(String s)
    {
        if(s != null && s.length() > 0)
        {
            try
            {
                return Integer.parseInt(s);
            }
            catch (Exception e)
            {
                return 0;
            }
        }
        return 0;
    }

    /**
     * A check-in of a known ticket passes two gates before updateTicketStatus. First an expiry
     * check, which shows a confirm dialog; then, when restricted check-ins are on, a date check,
     * which shows a second one. Other statuses and tickets not found locally go straight to the
     * update. The listener is the dialogs' Cancel action.
     */
    void checkIn(final String ticketId, final String status, final String successUpdate, final String errorUpdate, DialogInterface.OnClickListener listener, Context context)
    {
        // Set before any dialog, so the eventual success beep knows whether this was a check-in.
        pendingStatus = status;
        if(status.equals(context.getResources().getString(R.string.checked_in)))
        {
            Ticket ticket = getInstance().findTicket(ticketId);
            // A ticket not found locally has no expiry or date to test, so it is updated directly.
            if(ticket == null)
                updateTicketStatus(ticketId, status, successUpdate, errorUpdate);
            else
            {
                // For the select expiry type, the GMT offset is added to the device time first.
                // With an offset of 2, the time moves 7200 seconds ahead before it is compared
                // with validUntil.
                long currentTime = System.currentTimeMillis() / 1000;
                if(ticket.barcode.equals("select"))
                    currentTime += gmtOffsetHours * 3600L;
                long validTime = Long.parseLong(ticket.validUntil);

                if(currentTime > validTime)
                {

                    // The same offset is taken back off the expiry before formatting, so the time
                    // shown is shifted back by the amount added above.
                    if(ticket.barcode.equals("select"))
                        validTime -= gmtOffsetHours * 3600L;

                    // The seconds are turned into milliseconds, and the expiry is formatted as a
                    // full date with a short time in the default locale.
                    final String expirationMessage = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault()).format(new Date(validTime * 1000));

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(context.getResources().getString(R.string.error_ticket_expired_title))
                            .setMessage((context.getResources().getString(R.string.error_ticket_expired_message)) + "\n\n" + expirationMessage)
                            .setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Confirming an expired ticket still runs the restricted
                                    // check-in test, so one scan can show both dialogs in turn.
                                    if(getInstance().restrictCheckins)
                                    {
                                        if(isTicketValidToday(ticket, context))
                                            updateTicketStatus(ticketId, status, successUpdate, errorUpdate);
                                        else
                                            showRestrictedCheckinDialog(ticketId, status, successUpdate, errorUpdate, listener, context);
                                    }
                                    else
                                        updateTicketStatus(ticketId, status, successUpdate, errorUpdate);
                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.cancel), listener);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Confirm uses the site colour when set, otherwise the accent colour resource;
                    // Cancel uses the primary text colour.
                    int accentColorID = context.getResources().getColor(R.color.colorAccent);
                    int accentColor = !getInstance().appColor.equals("") ? Color.parseColor(getInstance().appColor) : accentColorID;

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));

                    // The error sound marks the expiry dialog. The update itself, if confirmed,
                    // beeps later.
                    playErrorSound();
                }
                else if(restrictCheckins)
                {
                    // A ticket that is not expired goes through only the date test.
                    if(isTicketValidToday(ticket, context))
                        updateTicketStatus(ticketId, status, successUpdate, errorUpdate);
                    else
                        showRestrictedCheckinDialog(ticketId, status, successUpdate, errorUpdate, listener, context);
                }
                else
                    updateTicketStatus(ticketId, status, successUpdate, errorUpdate);
            }
        }
        else
            updateTicketStatus(ticketId, status, successUpdate, errorUpdate);
    }

    /**
     * Lets the user check in a ticket outside its dates anyway. Confirm sends the update, and
     * Cancel runs the caller's listener.
     */
    void showRestrictedCheckinDialog(final String ticketId, final String status, final String successUpdate, final String errorUpdate, DialogInterface.OnClickListener listener, Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(context.getResources().getString(R.string.restricted_checkins_title))
                .setMessage((context.getResources().getString(R.string.restricted_checkins_message)))
                .setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        updateTicketStatus(ticketId, status, successUpdate, errorUpdate);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), listener);
        AlertDialog dialog = builder.create();
        dialog.show();

        int accentColorID = context.getResources().getColor(R.color.colorAccent);
        int accentColor = !getInstance().appColor.equals("") ? Color.parseColor(getInstance().appColor) : accentColorID;

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));

        playErrorSound();
    }

    /**
     * Answers whether a ticket may be checked in today, by its event's type. It returns true when
     * restrictions are off, when the event is not loaded and when the type is not one handled
     * below.
     */
    boolean isTicketValidToday(Ticket ticket, Context context)
    {
        if(restrictCheckins) {
            Event event = getEventById(ticket.eventId);

            if (event != null) {
                // Device seconds plus the GMT offset give the current time that is compared with
                // event timestamps and formatted as today's date.
                long currentTime = System.currentTimeMillis() / 1000;
                currentTime += (gmtOffsetHours * 3600L);
                Date date = new Date(currentTime * 1000);
                // Dates are compared as formatted full-date strings in the default locale and time
                // zone, so two instants on the same calendar day match whatever their time.
                String currentDate = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(date);

                // Single and seating events pass only on their start date.
                if (event.type.equals("single") || event.type.equals("seating")) {
                    long dateTimestamp = Long.parseLong(event.dateTimestamp);
                    Date dateObject = new Date(dateTimestamp * 1000);
                    String eventDate = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(dateObject);
                    return eventDate.equals(currentDate);
                }
                else if (event.type.equals("sequential") || (event.type.equals("select") && event.selectTimestamps.length() == 0))
                {
                    long dateTimestampStart = Long.parseLong(event.dateTimestamp);
                    long dateTimestampEnd = Long.parseLong(event.endTimestamp);

                    Date dateObjectStart = new Date(dateTimestampStart * 1000);
                    Date dateObjectEnd = new Date(dateTimestampEnd * 1000);

                    String eventDateStart = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(dateObjectStart);
                    String eventDateEnd = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(dateObjectEnd);

                    // Passes from start to end, widened to the whole start and end days. With
                    // start 1000 and end 5000, time 3000 passes; time 6000 passes only when it
                    // falls on the same date as the end.
                    return ((currentTime >= dateTimestampStart) || currentDate.equals(eventDateStart)) && ((currentTime <= dateTimestampEnd) || currentDate.equals(eventDateEnd));
                }
                //Select Event Type
                else if (event.type.equals("select"))
                {
                    try
                    {
                        // A select event passes as soon as any of its timestamps falls on today's
                        // date, and fails when none does.
                        for (int i = 0; i < event.selectTimestamps.length(); i++)
                        {
                            long dateTimestamp = Long.parseLong(event.selectTimestamps.getString(i));
                            Date dateObject = new Date(dateTimestamp * 1000);
                            String eventDate = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(dateObject);

                            if (eventDate.equals(currentDate))
                                return true;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    return false;
                }
                else if (event.type.equals("bookings"))
                {
                    // Today's local date at 12:00 UTC, as epoch seconds in a string, must equal
                    // the ticket's booking date exactly. The GMT offset is not used here.
                    String currentTicketDate = String.valueOf(new CalendarDay(LocalDate.now(), DayOwner.THIS_MONTH).getDate().atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() / 1000L);
                    return ticket.bookingDate.equals(currentTicketDate);
                }
                else
                    return true;
            }
        }
        return true;
    }

    /**
     * Searches the current event's tickets by ticket ID or formatted number, then singleTicket. It
     * expects currentEvent to be set.
     */
    Ticket findTicket(String ID)
    {
        for (Ticket ticket : (ArrayList<Ticket>) currentEvent.tickets)
        {
            if (ticket.ticketId.equals(ID) || ticket.formattedTicketId.equals(ID))
                return ticket;
        }
        //Falls back to the single fetched ticket
        if(singleTicket != null && (singleTicket.ticketId.equals(ID) || singleTicket.formattedTicketId.equals(ID)))
            return singleTicket;

        return null;
    }

    /**
     * Sends or applies one status change. A check-in with order check-in on hands the whole order
     * to bulkUpdateTicketStatus. Otherwise it picks the single or per-day server method, or
     * changes local data when offline. Each outcome is broadcast under the caller's success or
     * error action.
     */
    void updateTicketStatus(final String ticketId, final String status, final String successUpdate, final String errorUpdate)
    {
        if(status.equals(context.getResources().getString(R.string.checked_in)))
        {
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
            // Reads the order check-in setting from preferences directly, not from the
            // checkinAllOrderTickets field loaded at sign-in.
            boolean checkinAllTickets = sp.getBoolean("LanvaTor_Checkin_All_Order_Tickets_" + siteUrl, false);

            if(checkinAllTickets)
            {
                // singleTicket is used when set; only otherwise is the current event's list
                // searched.
                Ticket ticket = singleTicket;
                if(ticket == null)
                {
                    for(Ticket t : (ArrayList<Ticket>) currentEvent.tickets)
                    {
                        if(t.ticketId.equals(ticketId) || t.formattedTicketId.equals(ticketId))
                        {
                            ticket = t;
                            break;
                        }
                    }
                }
                if (ticket != null) {
                    // The order's tags are updated together. Without a found ticket, the single
                    // update below runs instead.
                    bulkUpdateTicketStatus(ticket.tags, status, successUpdate, errorUpdate);
                    return;
                }
            }
        }

        String[] params = {ticketId, status};
        String path = "update_ticket_status";

        // With a specific day selected, the per-day method gets the day as a third parameter:
        // ticket, status, then the day, such as 2.
        if(getInstance().multidayEnabled && !getInstance().selectedDay.equals("All"))
        {
            path = "update_ticket_status_multiday";
            params = new String[]{ticketId, status, getInstance().selectedDay};
        }

        if(offlineMode)
        {
            // Offline changes apply only to tickets in the current event's list. A code matching
            // none of them changes nothing and broadcasts nothing.
            for(final Ticket ticket : (ArrayList<Ticket>) currentEvent.tickets)
            {
                if(ticket.ticketId.equals(ticketId) || ticket.formattedTicketId.equals(ticketId))
                {
                    if(getInstance().multidayEnabled && !getInstance().selectedDay.equals("All"))
                    {
                        // A day that already has the requested status is refused with an error
                        // naming the status word.
                        if (ticket.dayStatuses.containsKey(selectedDay) && (Objects.equals(ticket.dayStatuses.get(selectedDay), status)))
                        {
                            String statusString = "";
                            if (status.equals(context.getResources().getString(R.string.checked_in)))
                                statusString = context.getResources().getString(R.string.checked_in_word);
                            else if (status.equals(context.getResources().getString(R.string.partially_checked_in)))
                                statusString = context.getResources().getString(R.string.partially_checked_in_word);
                            else if (status.equals(context.getResources().getString(R.string.checked_out)))
                                statusString = context.getResources().getString(R.string.checked_out_word);
                            else if (status.equals(context.getResources().getString(R.string.not_checked_in)))
                                statusString = context.getResources().getString(R.string.not_checked_in_word);

                            broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_unable_to_update_status_title), context.getResources().getString(R.string.error_unable_to_update_status_message_generic) + " '" + statusString + "'");
                            playErrorSound();
                        }
                        else
                        {
                            HashMap changes = (HashMap) offlineChanges.get(siteUrl);
                            // The change is queued as the ticket ID, an underscore and the day,
                            // such as 12_2. The first untouched copy of the ticket is kept in
                            // originals, so a discard can restore it.
                            changes.put(ticketId + "_" + selectedDay, status);
                            HashMap originals = (HashMap) offlineChangeOriginals.get(siteUrl);
                            if (!originals.containsKey(ticketId))
                                originals.put(ticketId, new Ticket(ticket));

                            // The day is set, and the whole status is recomputed over days 1 to
                            // quantity: all equal gives the status, otherwise partially checked
                            // in.
                            ticket.dayStatuses.put(selectedDay, status);
                            boolean allHasStatus = true;
                            for (int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                            {
                                if (!Objects.equals(ticket.dayStatuses.get("" + i), status))
                                    allHasStatus = false;
                            }

                            if (allHasStatus)
                                ticket.status = status;
                            else
                                ticket.status = context.getResources().getString(R.string.partially_checked_in);

                            // The queued change and the ticket are written to disk before screens
                            // are told.
                            saveOfflineData();

                            broadcastAction(successUpdate);
                            playSuccessSound();
                        }
                    }
                    else
                    {
                        // A whole-ticket change is refused when the status is already set.
                        // Otherwise the ID is queued and, for a multiday ticket, every day from 1
                        // to quantity is queued and set too.
                        if(!ticket.status.equals(status))
                        {
                            HashMap originals = (HashMap) offlineChangeOriginals.get(siteUrl);
                            if (!originals.containsKey(ticketId))
                            {
                                originals.put(ticketId, new Ticket(ticket));
                            }
                            ticket.status = status;
                            HashMap changes = (HashMap) offlineChanges.get(siteUrl);
                            changes.put(ticketId, status);

                            if(multidayEnabled && parseIntSafe(ticket.quantity) > 1)
                            {
                                for(int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                                {
                                    changes.put(ticketId + "_" + i, status);
                                    ticket.dayStatuses.put("" + i, status);
                                }
                            }

                            saveOfflineData();

                            broadcastAction(successUpdate);
                            playSuccessSound();
                        }
                        else
                        {
                            String statusString = "";
                            if (status.equals(context.getResources().getString(R.string.checked_in)))
                                statusString = context.getResources().getString(R.string.checked_in_word);
                            else if (status.equals(context.getResources().getString(R.string.partially_checked_in)))
                                statusString = context.getResources().getString(R.string.partially_checked_in_word);
                            else if (status.equals(context.getResources().getString(R.string.checked_out)))
                                statusString = context.getResources().getString(R.string.checked_out_word);
                            else if (status.equals(context.getResources().getString(R.string.not_checked_in)))
                                statusString = context.getResources().getString(R.string.not_checked_in_word);

                            broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_unable_to_update_status_title), context.getResources().getString(R.string.error_unable_to_update_status_message_generic) + " '" + statusString + "'");
                            playErrorSound();
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            // Online, the local ticket is changed only after the reply, taken from singleTicket or
            // from the current event's list.
            sendRequest(path, params, new XMLRPCCallback()
            {
                @Override
                public void onResponse(long bytesWritten, Object response)
                {
                    resumeBackgroundUpdates();
                    String s = response.toString();

                    try
                    {
                        JSONObject jobj = new JSONObject(s);

                        //Uses the single fetched ticket if there is one
                        Ticket ticket = singleTicket;
                        if(ticket == null) {
                            //Finds ticket
                            for(int i = 0; i < currentEvent.tickets.size(); i++)
                            {
                                if (((Ticket) currentEvent.tickets.get(i)).ticketId.equals(ticketId) || ((Ticket) currentEvent.tickets.get(i)).formattedTicketId.equals(ticketId))
                                {
                                    ticket = (Ticket) currentEvent.tickets.get(i);
                                    break;
                                }
                            }
                        }

                        if(ticket != null)
                        {
                            // Multiday tickets with more than one day update per day; with All
                            // selected, every day gets the status.
                            if(getInstance().multidayEnabled && parseIntSafe(ticket.quantity) > 1)
                            {
                                if(getInstance().selectedDay.equals("All"))
                                {
                                    ticket.status = status;
                                    for(int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                                        ticket.dayStatuses.put("" + i, status);

                                    // A Status unchanged reply leaves the local status set, then
                                    // broadcasts the error before the success action below.
                                    if(jobj.getString("message").equals("Status unchanged"))
                                    {
                                        String statusString = "";
                                        if (status.equals(context.getResources().getString(R.string.checked_in)))
                                            statusString = context.getResources().getString(R.string.checked_in_word);
                                        else if (status.equals(context.getResources().getString(R.string.partially_checked_in)))
                                            statusString = context.getResources().getString(R.string.partially_checked_in_word);
                                        else if (status.equals(context.getResources().getString(R.string.checked_out)))
                                            statusString = context.getResources().getString(R.string.checked_out_word);
                                        else if (status.equals(context.getResources().getString(R.string.not_checked_in)))
                                            statusString = context.getResources().getString(R.string.not_checked_in_word);

                                        broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_unable_to_update_status_title), context.getResources().getString(R.string.error_unable_to_update_status_message_generic) + " '" + statusString + "'");
                                        playErrorSound();
                                    }
                                }
                                else
                                {
                                    // One day is set and the whole status is recomputed as in the
                                    // offline path: all days equal gives the status, otherwise
                                    // partially checked in.
                                    ticket.dayStatuses.put(getInstance().selectedDay, status);
                                    boolean allHasStatus = true;
                                    for(int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                                        if(!Objects.equals(ticket.dayStatuses.get("" + i), status))
                                            allHasStatus = false;

                                    if(allHasStatus)
                                        ticket.status = status;
                                    else
                                        ticket.status = context.getResources().getString(R.string.partially_checked_in);

                                    if(jobj.getString("message").equals("Status unchanged"))
                                    {
                                        String statusString = "";
                                        if (status.equals(context.getResources().getString(R.string.checked_in)))
                                            statusString = context.getResources().getString(R.string.checked_in_word);
                                        else if (status.equals(context.getResources().getString(R.string.partially_checked_in)))
                                            statusString = context.getResources().getString(R.string.partially_checked_in_word);
                                        else if (status.equals(context.getResources().getString(R.string.checked_out)))
                                            statusString = context.getResources().getString(R.string.checked_out_word);
                                        else if (status.equals(context.getResources().getString(R.string.not_checked_in)))
                                            statusString = context.getResources().getString(R.string.not_checked_in_word);

                                        broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_unable_to_update_status_title), context.getResources().getString(R.string.error_unable_to_update_status_message_generic) + " '" + statusString + "'");
                                        playErrorSound();
                                    }
                                }
                            }
                            else
                            {
                                // Single-day tickets take the status directly, with the same
                                // Status unchanged check.
                                ticket.status = status;
                                if(jobj.getString("message").equals("Status unchanged"))
                                {
                                    String statusString = "";
                                    if (status.equals(context.getResources().getString(R.string.checked_in)))
                                        statusString = context.getResources().getString(R.string.checked_in_word);
                                    else if (status.equals(context.getResources().getString(R.string.partially_checked_in)))
                                        statusString = context.getResources().getString(R.string.partially_checked_in_word);
                                    else if (status.equals(context.getResources().getString(R.string.checked_out)))
                                        statusString = context.getResources().getString(R.string.checked_out_word);
                                    else if (status.equals(context.getResources().getString(R.string.not_checked_in)))
                                        statusString = context.getResources().getString(R.string.not_checked_in_word);

                                    broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_unable_to_update_status_title), context.getResources().getString(R.string.error_unable_to_update_status_message_generic) + " '" + statusString + "'");
                                    playErrorSound();
                                }
                            }
                            //Sets actual ticket state
                            if(singleTicket == null)
                            {
                                for(int i = 0; i < currentEvent.tickets.size(); i++)
                                {
                                    if (((Ticket) currentEvent.tickets.get(i)).ticketId.equals(ticketId) || ((Ticket) currentEvent.tickets.get(i)).formattedTicketId.equals(ticketId))
                                    {
                                        currentEvent.tickets.set(i, ticket);
                                        break;
                                    }
                                }
                            }
                        }

                        // The list screen's swipe action logs an extra analytics event before the
                        // common one.
                        if(successUpdate.equals("DoneUpdatingTicketStatusFromList"))
                        {
                            Analytics.getInstance().log("Swiped to change status to '" + status + "'");
                            if(getInstance().bookingsEnabled && getInstance().currentEvent.type.equals("bookings"))
                                Analytics.getInstance().log("Swiped to change bookings status to '" + status + "'");
                        }

                        Analytics.getInstance().log("Changed status to '" + status + "'");
                        if(getInstance().bookingsEnabled && getInstance().currentEvent.type.equals("bookings"))
                            Analytics.getInstance().log("Changed bookings status to '" + status + "'");

                        broadcastAction(successUpdate);
                        playSuccessSound();
                    } catch (Exception e) {
                        Log.e(logTag, e.getLocalizedMessage());
                        //Forces a ticket reload when the response cannot be handled
                        broadcastAction("ForceTicketsReloadForAlreadyUpdated");
                    }
                }

                @Override
                public void onServerError(long bytesWritten, XMLRPCServerException e)
                {
                    onError(bytesWritten, e);
                }

                @Override
                public void onError(long bytesWritten, XMLRPCException e)
                {
                    resumeBackgroundUpdates();
                    Log.e(logTag, e.getLocalizedMessage());
                    // Transport errors report failure under the caller's error action, with the
                    // generic message.
                    broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_update_status_failed_title), context.getResources().getString(R.string.error_unable_to_update_status_message_generic_second_half));
                    playErrorSound();
                }
            }, true);
        }

        // The preference count grows when the update is issued, online or offline, before any
        // reply and whatever its outcome.
        if(status.equals(context.getResources().getString(R.string.checked_in))) {
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
            int count = sp.contains("LanvaTor_Checkin_Count") ? sp.getInt("LanvaTor_Checkin_Count", 0) : 0;
            sp.edit().putInt("LanvaTor_Checkin_Count", count + 1).apply();
        }
    }

    /**
     * Applies one status to a list of ticket IDs, such as an order's tags. Offline, it searches
     * every event of the site for each ID and queues changes. Online, it sends one
     * update_ticket_status_m request with a JSON map from ID to status.
     */
    void bulkUpdateTicketStatus(final ArrayList IDs, final String status, final String successUpdate, final String errorUpdate)
    {
        if(offlineMode)
        {
            // Starts true and turns false as soon as one ID already has the status. The other
            // tickets are still changed, and the result is then reported as an error.
            boolean changesMade = true;
            for (Object ticketId : IDs)
            {
                // Each ID stops at its first match across the site's events; IDs matching no
                // ticket are ignored.
                eventLoop:
                for (Event event : ((ArrayList<Event>) eventsByUrl.get(siteUrl)))
                {
                    for (Ticket ticket : (ArrayList<Ticket>) event.tickets)
                    {
                        if (ticket.ticketId.equals(ticketId.toString()) || ticket.formattedTicketId.equals(ticketId.toString()))
                        {
                            // Per-day handling needs a selected day and more than one day; other
                            // tickets take the whole-ticket branch.
                            if (getInstance().multidayEnabled && !getInstance().selectedDay.equals("All") && parseIntSafe(ticket.quantity) > 1)
                            {
                                if (ticket.dayStatuses.containsKey(selectedDay) && (Objects.equals(ticket.dayStatuses.get(selectedDay), status)))
                                    changesMade = false;
                                else
                                {
                                    HashMap originals = (HashMap) offlineChangeOriginals.get(siteUrl);
                                    if (!originals.containsKey(ticketId.toString()))
                                    {
                                        originals.put(ticketId.toString(), new Ticket(ticket));
                                    }

                                    ticket.dayStatuses.put(selectedDay, status);
                                    HashMap offlineStatus = (HashMap) offlineChanges.get(siteUrl);
                                    offlineStatus.put(ticketId.toString() + "_" + selectedDay, status);

                                    boolean allHasStatus = true;
                                    for (int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                                    {
                                        if (!Objects.equals(ticket.dayStatuses.get("" + i), status))
                                            allHasStatus = false;
                                    }
                                    if (allHasStatus)
                                        ticket.status = status;
                                    else
                                        ticket.status = context.getResources().getString(R.string.partially_checked_in);
                                }
                            }
                            else
                            {
                                if(!ticket.status.equals(status))
                                {
                                    HashMap originals = (HashMap) offlineChangeOriginals.get(siteUrl);
                                    if (!originals.containsKey(ticketId.toString()))
                                    {
                                        originals.put(ticketId.toString(), new Ticket(ticket));
                                    }
                                    ticket.status = status;
                                    HashMap changes = (HashMap) offlineChanges.get(siteUrl);
                                    changes.put(ticketId.toString(), status);
                                    if(multidayEnabled && parseIntSafe(ticket.quantity) > 1)
                                    {
                                        for(int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                                        {
                                            changes.put(ticketId.toString() + "_" + i, status);
                                            ticket.dayStatuses.put("" + i, status);
                                        }
                                    }
                                }
                                else
                                    changesMade = false;
                            }
                            break eventLoop;
                        }
                    }
                }
            }

            // One save covers every change made in the loop.
            saveOfflineData();

            if(changesMade)
                broadcastAction(successUpdate);
            else
            {
                String statusString = "";
                if (status.equals(context.getResources().getString(R.string.checked_in)))
                    statusString = context.getResources().getString(R.string.checked_in_word);
                else if (status.equals(context.getResources().getString(R.string.partially_checked_in)))
                    statusString = context.getResources().getString(R.string.partially_checked_in_word);
                else if (status.equals(context.getResources().getString(R.string.checked_out)))
                    statusString = context.getResources().getString(R.string.checked_out_word);
                else if (status.equals(context.getResources().getString(R.string.not_checked_in)))
                    statusString = context.getResources().getString(R.string.not_checked_in_word);

                // The failure is sent under the success action with title and message extras, so
                // receivers of that action tell the two apart by the extras.
                broadcastMessage(successUpdate, context.getResources().getString(R.string.error_unable_to_update_status_title), context.getResources().getString(R.string.error_unable_to_bulk_update_status_message) + " '" + statusString + "'");
            }
        }
        else
        {
            // Keys are ticket IDs, or ID and day joined by an underscore when a day is selected,
            // each mapped to the same status. With day 2, IDs 12 and 13 give 12_2 and 13_2.
            Map map = new HashMap(0);

            for(Object ticketId : IDs)
            {
                if(getInstance().multidayEnabled && !getInstance().selectedDay.equals("All"))
                    map.put(ticketId + "_" + getInstance().selectedDay, status);
                else
                    map.put(ticketId, status);
            }

            final JSONObject jObject = new JSONObject(map);

            sendRequest("update_ticket_status_m", new String[]{jObject.toString()}, new XMLRPCCallback()
            {
                @Override
                public void onResponse(long bytesWritten, Object response)
                {
                    resumeBackgroundUpdates();
                    String s = response.toString();

                    try
                    {
                        JSONObject jobj = new JSONObject(s);
                        // The reply's message object maps each ticket to its outcome, and any
                        // value other than Status updated counts as a failure.
                        JSONObject message = jobj.getJSONObject("message");

                        Analytics.getInstance().log("Bulk updated ticket statuses to '" + status + "'");
                        if(getInstance().bookingsEnabled && getInstance().currentEvent.type.equals("bookings"))
                            Analytics.getInstance().log("Bulk updated bookings ticket statuses to '" + status + "'");

                        // A ticket fetched by code is added to an empty current list, so the loop
                        // below updates it too.
                        if(singleTicket != null && currentEvent.tickets.isEmpty())
                            currentEvent.tickets.add(singleTicket);

                        // Local tickets are changed from the requested status, not from each
                        // ticket's outcome in the reply.
                        for (Ticket ticket : (ArrayList<Ticket>) currentEvent.tickets)
                        {
                            if (IDs.contains(ticket.ticketId) || IDs.contains(ticket.formattedTicketId))
                            {
                                if(getInstance().multidayEnabled && parseIntSafe(ticket.quantity) > 1)
                                {
                                    if(getInstance().selectedDay.equals("All"))
                                    {
                                        ticket.status = status;
                                        for(int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                                            ticket.dayStatuses.put("" + i, status);
                                    }
                                    else
                                    {
                                        ticket.dayStatuses.put(getInstance().selectedDay, status);
                                        boolean allHasStatus = true;
                                        for(int i = 1; i <= parseIntSafe(ticket.quantity); i++)
                                            if(!Objects.equals(ticket.dayStatuses.get("" + i), status))
                                                allHasStatus = false;

                                        if(allHasStatus)
                                            ticket.status = status;
                                        else
                                            ticket.status = context.getResources().getString(R.string.partially_checked_in);
                                    }
                                }
                                else
                                    ticket.status = status;
                            }
                        }

                        boolean allChecked = true;
                        // The first entry that was not updated triggers a forced reload and stops
                        // the scan.
                        for (int i = 0; i < message.names().length(); i++)
                        {
                            if (!message.getString(message.names().get(i).toString()).equals("Status updated"))
                            {
                                broadcastAction("ForceTicketsReloadForAlreadyUpdated");
                                allChecked = false;
                                break;
                            }
                        }

                        if(allChecked)
                            broadcastAction(successUpdate);
                        else
                        {
                            String statusString = "";
                            if (status.equals(context.getResources().getString(R.string.checked_in)))
                                statusString = context.getResources().getString(R.string.checked_in_word);
                            else if (status.equals(context.getResources().getString(R.string.partially_checked_in)))
                                statusString = context.getResources().getString(R.string.partially_checked_in_word);
                            else if (status.equals(context.getResources().getString(R.string.checked_out)))
                                statusString = context.getResources().getString(R.string.checked_out_word);
                            else if (status.equals(context.getResources().getString(R.string.not_checked_in)))
                                statusString = context.getResources().getString(R.string.not_checked_in_word);

                            broadcastMessage(successUpdate, context.getResources().getString(R.string.error_unable_to_update_status_title), context.getResources().getString(R.string.error_unable_to_bulk_update_status_message) + " '" + statusString + "'");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(logTag, e.getLocalizedMessage());
                        broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_update_status_failed_title), context.getResources().getString(R.string.error_unable_to_update_status_message_check_connection));
                    }

                    broadcastAction(successUpdate);
                }

                @Override
                public void onServerError(long bytesWritten, XMLRPCServerException e)
                {
                    onError(bytesWritten, e);
                }

                @Override
                public void onError(long bytesWritten, XMLRPCException e)
                {
                    resumeBackgroundUpdates();
                    Log.e(logTag, e.getLocalizedMessage());
                    broadcastMessage(errorUpdate, context.getResources().getString(R.string.error_update_status_failed_title), context.getResources().getString(R.string.error_unable_to_update_status_message_check_connection));
                }
            }, true);
        }

        if(status.equals(context.getResources().getString(R.string.checked_in))) {
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
            int count = sp.contains("LanvaTor_Checkin_Count") ? sp.getInt("LanvaTor_Checkin_Count", 0) : 0;
            sp.edit().putInt("LanvaTor_Checkin_Count", count + 1).apply();
        }
    }

    /**
     * Turns offline mode on and saves the current data so it survives a restart.
     */
    void enableOfflineMode()
    {
        offlineMode = true;
        saveOfflineData();
    }

    /**
     * Discards the current site's offline changes. The queue is emptied and every changed ticket
     * is replaced by its first saved copy; then the originals are emptied and the result saved.
     */
    public void mergeOfflineChanges()
    {
        HashMap changes = (HashMap) offlineChanges.get(siteUrl);
        changes.clear();
        HashMap originals = (HashMap) offlineChangeOriginals.get(siteUrl);

        if(!originals.isEmpty())
        {
            for(Event event : ((ArrayList<Event>) eventsByUrl.get(siteUrl)))
            {
                ArrayList<Ticket> updatedTickets = new ArrayList<>();
                for(Ticket ticket : (ArrayList<Ticket>) event.tickets)
                {
                    // Originals are keyed by plain ticket ID, even for per-day changes, so one
                    // copy restores all of a ticket's days.
                    Ticket originalTicket = (Ticket) originals.get(ticket.ticketId);
                    if(originalTicket != null)
                        updatedTickets.add(originalTicket);
                    else
                        updatedTickets.add(ticket);
                }
                event.tickets.clear();
                event.tickets.addAll(updatedTickets);
            }
        }
        originals.clear();

        saveOfflineData();
    }

    /**
     * Sends the current site's queued changes in one request. On success it clears the queue and
     * the offline state and broadcasts GoOnline. With an empty queue it goes online at once with a
     * success message. On failure the queue is kept for another try.
     */
    void syncOfflineChanges()
    {
        HashMap updatedTickets = (HashMap) offlineChanges.get(siteUrl);
        if(updatedTickets.size() == 0)
        {
            clearOfflineData();
            broadcastMessage("GoOnline", context.getResources().getString(R.string.success_syncing_title), context.getResources().getString(R.string.success_syncing_message));
        }
        else
        {
            HashMap changes = (HashMap) offlineChanges.get(siteUrl);
            final JSONObject jObject = new JSONObject(changes);

            sendRequest("update_ticket_status_m", new String[]{jObject.toString()}, new XMLRPCCallback() {
                @Override
                public void onResponse(long bytesWritten, Object response) {
                    resumeBackgroundUpdates();
                    String s = response.toString();

                    try {
                        JSONObject jobj = new JSONObject(s);
                        // Requires a message object, but unlike bulkUpdateTicketStatus it does not
                        // check the per-ticket outcomes.
                        jobj.getJSONObject("message");

                        Analytics.getInstance().log("Sync offline changes");

                        // Offline state is cleared before the broadcast, so screens reacting to
                        // GoOnline see offline mode off.
                        clearOfflineData();

                        broadcastAction("GoOnline");
                    } catch (Exception e) {
                        Log.e(logTag, e.getLocalizedMessage());
                        broadcastMessage("ErrorSyncingChanges", context.getResources().getString(R.string.error_syncing_title), context.getResources().getString(R.string.error_syncing_message));
                    }
                }

                @Override
                public void onServerError(long bytesWritten, XMLRPCServerException e) {
                    onError(bytesWritten, e);
                }

                @Override
                public void onError(long bytesWritten, XMLRPCException e) {
                    resumeBackgroundUpdates();
                    broadcastMessage("ErrorSyncingChanges", context.getResources().getString(R.string.error_syncing_title), context.getResources().getString(R.string.error_syncing_message));
                }
            }, true);
        }
    }

    /**
     * For a background refresh: while a request runs, it flags the pause and tells screens to stop
     * their updates. Otherwise it clears the flag and polls the current event when an update
     * frequency is set.
     */
    void pauseUpdates()
    {
        if(requestInFlight)
        {
            backgroundUpdatesStopped = true;
            broadcastAction("StopBackgroundUpdates");
        }
        else
        {
            backgroundUpdatesStopped = false;
            if(currentEvent != null && updateFrequency > 0)
                fetchUpdatedTickets(currentEvent.productId);
        }
    }

    /**
     * Ends the in-flight state. If a refresh was paused in the meantime, screens are asked to
     * start updates again; the flag stays set until pauseUpdates next runs with no request in
     * flight.
     */
    void resumeBackgroundUpdates()
    {
        requestInFlight = false;
        if(backgroundUpdatesStopped)
        {
            broadcastAction("StartBackgroundUpdates");
            return;
        }
    }

    /**
     * Writes the offline queue, the originals and all sites' events to three files in the app's
     * files directory using Java serialisation, then stores offline mode and the timestamp for the
     * site. Each file is written on its own, and a failed write deletes that file so a partial
     * copy is not read back.
     */
    private void saveOfflineData()
    {
        File offlineChangesFile = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "LanvaTorOfflineChanges");
        File offlineChangeOriginalsFile = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "LanvaTorOfflineChangeOriginals");
        File eventDataFile = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "LanvaTorEventData");

        boolean writeSuccess = true;
        FileOutputStream fos1 = null;
        ObjectOutputStream oos = null;
        try
        {
            //Saves offline changes
            fos1 = new FileOutputStream(offlineChangesFile);
            oos = new ObjectOutputStream(fos1);
            oos.writeObject(offlineChanges);
        }
        catch (Exception e)
        {
            writeSuccess = false;
            Log.v(logTag, "Failed to write object: " + e.getLocalizedMessage());
        }
        finally
        {
            try
            {
                if(oos != null)
                    oos.close();
                if(fos1 != null)
                    fos1.close();

                // If the delete after a failed write also fails, the exception is only logged.
                if(!writeSuccess)
                    if(!offlineChangesFile.delete())
                        throw new Exception();
            }
            catch (Exception e)
            {
                Log.v(logTag, "Failed to close object: " + e.getLocalizedMessage());
            }
        }

        writeSuccess = true;
        FileOutputStream fos2 = null;
        oos = null;
        try
        {
            //Saves original ticket data
            fos2 = new FileOutputStream(offlineChangeOriginalsFile);
            oos = new ObjectOutputStream(fos2);
            oos.writeObject(offlineChangeOriginals);
        }
        catch (Exception e)
        {
            writeSuccess = false;
            Log.v(logTag, "Failed to write object: " + e.getLocalizedMessage());
        }
        finally
        {
            try
            {
                if(oos != null)
                    oos.close();
                if(fos2 != null)
                    fos2.close();

                if(!writeSuccess)
                    if(!offlineChangeOriginalsFile.delete())
                        throw new Exception();
            }
            catch (Exception e)
            {
                Log.v(logTag, "Failed to close object: " + e.getLocalizedMessage());
            }
        }

        writeSuccess = true;
        FileOutputStream fos6 = null;
        oos = null;
        try
        {
            //Saves events and tickets
            fos6 = new FileOutputStream(eventDataFile);
            oos = new ObjectOutputStream(fos6);
            oos.writeObject(eventsByUrl);
        }
        catch (Exception e)
        {
            writeSuccess = false;
            Log.v(logTag, "Failed to write object: " + e.getLocalizedMessage());
        }
        finally
        {
            try
            {
                if(oos != null)
                    oos.close();
                if(fos6 != null)
                    fos6.close();

                if(!writeSuccess)
                    if(!eventDataFile.delete())
                        throw new Exception();
            }
            catch (Exception e)
            {
                Log.v(logTag, "Failed to close object: " + e.getLocalizedMessage());
            }
        }

        // Offline mode and the timestamp are stored per site.
        SharedPreferences sp = context.getSharedPreferences(getInstance().context.getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
        sp.edit().putBoolean("LanvaTor_Offline_Mode_" + siteUrl, offlineMode).apply();
        sp.edit().putLong("LanvaTor_Offline_Timestamp_" + siteUrl, offlineTimestamp).apply();
    }

    /**
     * Reads the three files back in order. A failure at any point is logged and leaves the
     * remaining fields as they were: if the events file is missing after the other two were read,
     * the two loaded maps are kept with the old events.
     */
    void loadOfflineData()
    {
        File offlineChangesFile = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "LanvaTorOfflineChanges");
        File offlineChangeOriginalsFile = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "LanvaTorOfflineChangeOriginals");
        File eventDataFile = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "LanvaTorEventData");

        FileInputStream fis1 = null;
        ObjectInputStream ois1 = null;
        FileInputStream fis2 = null;
        ObjectInputStream ois2 = null;
        FileInputStream fis3 = null;
        ObjectInputStream ois3 = null;
        try
        {
            //Loads offline changes
            fis1 = new FileInputStream(offlineChangesFile);
            ois1 = new ObjectInputStream(fis1);
            offlineChanges = (HashMap) ois1.readObject();

            fis2 = new FileInputStream(offlineChangeOriginalsFile);
            ois2 = new ObjectInputStream(fis2);
            offlineChangeOriginals = (HashMap) ois2.readObject();

            fis3 = new FileInputStream(eventDataFile);
            ois3 = new ObjectInputStream(fis3);

            //Rebuilds the JSON arrays from their stored strings
            eventsByUrl = (HashMap) ois3.readObject();
            Iterator it = eventsByUrl.keySet().iterator();
            while(it.hasNext())
            {
                Object key = it.next();
                for(Event event : ((ArrayList<Event>) eventsByUrl.get(key)))
                {
                    // The JSONArrays are rebuilt from the raw strings for every event, not only
                    // for select events.
                    event.selectDates = new JSONArray(event.selectDatesRaw);
                    event.selectHours = new JSONArray(event.selectHoursRaw);
                    event.selectHoursEnd = new JSONArray(event.selectHoursEndRaw);
                    event.selectMinutes = new JSONArray(event.selectMinutesRaw);
                    event.selectMinutesEnd = new JSONArray(event.selectMinutesEndRaw);
                    event.selectPeriods = new JSONArray(event.selectPeriodsRaw);
                    event.selectPeriodsEnd = new JSONArray(event.selectPeriodsEndRaw);
                    event.selectTimestamps = new JSONArray(event.selectTimestampsRaw);
                }
            }
        }
        catch (Exception e)
        {
            Log.v(logTag, "Failed to read object: " + e.getLocalizedMessage());
        }
        finally
        {
            try
            {
                if(ois1 != null)
                    ois1.close();
                if(fis1 != null)
                    fis1.close();
                if(ois2 != null)
                    ois2.close();
                if(fis2 != null)
                    fis2.close();
                if(ois3 != null)
                    ois3.close();
                if(fis3 != null)
                    fis3.close();
            }
            catch (Exception e)
            {
                Log.v(logTag, "Failed to close object: " + e.getLocalizedMessage());
            }
        }

        SharedPreferences sp = context.getSharedPreferences(getInstance().context.getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
        // Restored only when stored; otherwise the timestamp keeps its value.
        if(sp.contains("LanvaTor_Offline_Timestamp_" + siteUrl))
            offlineTimestamp = sp.getLong("LanvaTor_Offline_Timestamp_" + siteUrl, 0);
    }

    /**
     * Leaves offline mode for the site. It resets the flags, updates or removes the per-site
     * preferences, empties the queue and rewrites the files.
     */
    private void clearOfflineData()
    {
        offlineMode = false;
        allOfflineDataLoaded = false;
        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreferencesFileKey), Context.MODE_PRIVATE);
        sp.edit().putBoolean("LanvaTor_Offline_Mode_" + siteUrl, offlineMode).apply();
        sp.edit().remove("LanvaTor_Offline_Timestamp_" + siteUrl).apply();
        sp.edit().remove("LanvaTor_All_Offline_Data_Loaded_" + siteUrl).apply();
        HashMap changes = (HashMap) offlineChanges.get(siteUrl);
        changes.clear();
        //The originals of synced changes are dropped too, or a later discard would put back these old copies
        ((HashMap) offlineChangeOriginals.get(siteUrl)).clear();
        saveOfflineData();
    }

    private void broadcastAction(String action)
    {
        broadcastMessage(action, null, null);
    }

    private void broadcastMessage(String action, String title, String message)
    {
        broadcastMessage(action, title, message, true);
    }

    /**
     * Dismisses the loading overlay unless told not to, then sends a local broadcast. Title and
     * message extras are added only when non-null, and getStringExtra in receivers gives null for
     * the others.
     */
    private void broadcastMessage(String action, String title, String message, boolean dismissOverlay)
    {
        if(Activity_LoadingOverlay.current != null && dismissOverlay)
            Activity_LoadingOverlay.current.dismiss();

        Intent intent = new Intent(action);
        if(title != null)
            intent.putExtra("title", title);
        if(message != null)
            intent.putExtra("message", message);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Searches the current site's events in order by product ID and returns null when none
     * matches.
     */
    Event getEventById(final String ID)
    {
        for(Event event : ((ArrayList<Event>)eventsByUrl.get(siteUrl)))
            if(event.productId.equals(ID))
                return event;
        return null;
    }

    /**
     * Cancels the last REST request and the last XML-RPC call, if any; a zero requestId means no
     * XML-RPC call is pending.
     */
    void cancelPendingRequests()
    {
        if(currentRequest != null)
        {
            currentRequest.cancel(true);
            currentRequest = null;
        }
        if(requestId > 0)
        {
            syncClient.cancel(requestId);
            requestId = 0;
        }
    }

    //Sends a request over the REST API (with form parameters) or XML-RPC (with a parameter list)
    private void sendRequest(final String request, final String[] result, final XMLRPCCallback callback, boolean showOverlay)
    {
        //Does not show overlay on login status request
        if (request.equals("login_status"))
            showOverlay = false;
        //Loading overlay override
        if(overlayHidden)
            showOverlay = false;
        //Skips the overlay for status updates while one is in progress
        if(request.startsWith("update_ticket_status") && ticketUpdateInProgress && request.startsWith("update_ticket_status"))
            showOverlay = false;

        // The overlay is its own activity, started from the stored context, and broadcastMessage
        // dismisses it.
        if(showOverlay)
            context.startActivity(new Intent(context, Activity_LoadingOverlay.class));

        if(useRestApi)
        {
            // A new client is made for each request, so the headers and timeout are set every
            // time.
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            // Parameters are numbered from param2, so a ticket ID and a status become param2 and
            // param3.
            if (result != null && result.length > 0)
                for (int i = 0; i < result.length; i++)
                    params.put("param" + (i + 2), result[i]);

            // REST sends the credentials as headers, while the XML-RPC path puts them first in the
            // parameter list.
            client.addHeader("username", username);
            client.addHeader("password", password);
            // One minute in milliseconds. The XML-RPC client's timeout below is set in seconds to
            // the same minute.
            client.setTimeout(1 * 1000 * 60);
            client.setUserAgent("LanvaTor_app");

            final String logTag = this.logTag;

            String _url = serverUrl + request;
            // Set just before sending; every callback clears it through resumeBackgroundUpdates.
            requestInFlight = true;

            currentRequest = client.post(_url, params, new AsyncHttpResponseHandler()
            {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    Log.v(logTag, new String(response, StandardCharsets.UTF_8));
                    // The body is decoded as UTF-8 and passed as the response, and its byte count
                    // stands in for bytesWritten.
                    callback.onResponse(response.length, new String(response, StandardCharsets.UTF_8));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    Log.v(logTag, errorResponse != null ? new String(errorResponse, StandardCharsets.UTF_8) : e != null ? e.getLocalizedMessage() : "Error");
                    // Failures become an XMLRPCException, so both transports reach the same
                    // onError.
                    callback.onError(errorResponse != null ? errorResponse.length : statusCode, new XMLRPCException(e.getLocalizedMessage()));
                }
            });
        }
        else
        {
            try
            {
                // Reused across calls. signIn clears it when serverUrl moves away from XML-RPC, so
                // a client for the new URL is built.
                if (syncClient == null)
                    syncClient = new XMLRPCClient(new URL(serverUrl), 32);
                syncClient.setTimeout(60);
                syncClient.setUserAgentString("LanvaTor_app");
                ArrayList<Object> params = new ArrayList<>(0);
                params.add(username);
                params.add(password);

                if(result != null && result.length > 0)
                    Collections.addAll(params, result);

                requestInFlight = true;
                // The request name is sent with a fixed prefix, and the returned ID is kept for
                // cancelPendingRequests.
                requestId = syncClient.callAsync(callback, "lanvator." + request, params);
            }
            catch (MalformedURLException ignored) {}
        }
    }

    /**
     * Builds the page head and the opening body for event, ticket, about or terms pages. Callers
     * append the content and close it with getPageFooter of the same type; any other type returns
     * only the bare head.
     */
    String buildPageHtml(String pageType)
    {
        boolean eventPage = pageType.equals("event");
        boolean ticketPage = pageType.equals("ticket");
        boolean aboutPage = pageType.equals("about");
        boolean termsPage = pageType.equals("terms");
        String head = "<!DOCTYPE html><html><head><meta charset='UTF-8' /><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'/>";
        String html = head;

        if(eventPage || ticketPage)
        {
            html = head;
            // setNightMode switches the CSS variables to dark values, and its argument picks the
            // darker or lighter background.
            html += "<script type='text/javascript'> function setNightMode(isOverlay){document .querySelector(':root') .style.setProperty('--title-color', 'rgba(235, 235, 245, 0.6)'); document .querySelector(':root') .style.setProperty('--text-color', 'rgba(255, 255, 255, 1)'); var backgroundColor=isOverlay ? '#151517' : '#000000'; document .querySelector(':root') .style.setProperty('--background-color', backgroundColor); document .querySelector(':root') .style.setProperty('--not-checked-in-background-color', '#2c2c2e'); document .querySelector(':root') .style.setProperty('--not-checked-in-text-color', '#ffffff');}</script>";
            // Resource colours are masked to RGB and written as six hex digits for the CSS
            // variables.
            String themeStart = "<style type='text/css'>:root{color-scheme:light dark;--title-color:rgba(60, 60, 67, 0.6);--text-color:rgba(0, 0, 0, 1);--background-color:rgba(255, 255, 255, 1);--not-checked-in-background-color:#" + String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.not_checked_in_background_color))) + ";--not-checked-in-text-color:#" + String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.not_checked_in_text_color))) + ";}";
            html += themeStart;
            html += "html,*{margin:0;padding:0;}body{padding-right:5px;font-size:15px;color:var(--text-color);background-color:var(--background-color);font-family:Roboto, sans-serif;line-height:1.4em;font-weight:300;}#content_container{padding:10px 25px 25px;}th{color:var(--title-color);}";

            if(eventPage)
                html += "h1{font-size:18px;line-height:1.2em;margin-bottom:1em;}table{width:100%;}table{border:0;border-collapse:collapse;}";
            else
                html += "h1{font-size:18px;line-height:1.2em;margin-bottom:1em;}table{width:100%;}table{border:0;border-collapse:collapse;}";

            // Event pages style the info and booking-slot tables, while ticket pages space
            // headings and values apart instead.
            if(eventPage)
            {
                html += "table.info th,table.info td{padding:5px 0;font-weight:normal;font-size:15px;line-height:1.4em;}table.booking-slots td b{padding: 12px 0 0;display: inline-block;}table.booking-slots tr:first-child td,table.booking-slots tr:first-child b{padding-top: 0;}table.booking-slots td{padding: 2px 0;}table.booking-slots small{border-radius:12px;line-height:20px;display:inline-block;text-align:center;margin-left:10px;font-size:10px;padding:0 10px;}";
            }
            else
            {
                html += "table.info th{padding:8px 0 1px;font-size:15px;font-weight:normal;line-height:1.4em;}";
                html += "table.info td{padding:1px 0 8px;font-size:15px;font-weight:normal;line-height:1.4em;}";
            }

            html += "table.info th,.select-time{color:var(--title-color);}table.info th,table.info td{word-wrap:break-word;}table.info td strong{font-weight:bold;font-size:17px;display:inline-block;padding:15px 0 0;}.status-icon{display:inline-block;border-radius:12px;width:24px;height:24px;font-size:0;vertical-align:text-top;line-height:0;margin-right:5px;position:relative;top:-3px;}";
            // Status icons take their colours from resources, masked the same way.
            html += ".status-icon.checked-in{background-color:#" + String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.checked_in_color)));
            html += ";}.status-icon.not-checked-in,table.booking-slots small{background-color:var(--not-checked-in-background-color);color:var(--not-checked-in-text-color);}.status-icon.canceled{background-color:#" + String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.canceled_color)));
            html += ";}.status-icon.unpaid{background-color:#" + String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.unpaid_color)));
            html += ";}div.status{padding:10px 0;color:var(--text-color)}div.status b{color:var(--text-color)}";
            html += "</style>";
            // content_container is opened here and closed by getPageFooter.
            html += "</head><body><div id='content_container'>";
        }

        if(aboutPage || termsPage)
        {
            html = head;
            html += "<script type='text/javascript'> function setNightMode(isOverlay){document .querySelector(':root') .style.setProperty('--text-color', 'rgba(235, 235, 245, 0.6)'); var backgroundColor=isOverlay ? '#151517' : '#000000'; document .querySelector(':root') .style.setProperty('--background-color', backgroundColor);}</script>";
            String themeStart = "<style type='text/css'>:root{color-scheme:light dark;--text-color:rgba(60,60,67,0.6);--background-color:rgba(255,255,255,1);}";
            html += themeStart;
            html += "html,body{padding:0;margin:0;}body{padding-left:25px;padding-right:25px;font-family:Roboto,sans-serif;font-size:15px;font-weight:300;line-height:1.4em;color:var(--text-color);background-color:var(--background-color);}p{margin-bottom:1.5em;}";
            html += "</style>";
            html += "</head><body>";
        }

        if(termsPage)
        {
            html += "<p>";
            // The terms and privacy phrases in the resource text are wrapped in links.
            html += context.getResources().getString(R.string.privacy_policy_content).replace(context.getResources().getString(R.string.terms_of_service), "<a href='https://www.vendor.example/terms-of-service/'>" + context.getResources().getString(R.string.terms_of_service) + "</a>").replace(context.getResources().getString(R.string.privacy_policy), "<a href='https://www.vendor.example/privacy/'>" + context.getResources().getString(R.string.privacy_policy) + "</a>");
            html += "</p>";
        }

        if(aboutPage)
        {
            html += "<p>";
            // Two names in the first paragraph become links; the other paragraphs are used as they
            // are.
            html += context.getResources().getString(R.string.about_paragraph_1).replace("WooCommerce", "<a href='https://www.woocommerce.com'>WooCommerce</a>").replace("LanvaTor", "<a href='https://www.vendor.example'>LanvaTor</a>");
            html += "</p>";
            html += "<p>";
            html += context.getResources().getString(R.string.about_paragraph_2);
            html += "</p>";
            html += "<p>";
            html += context.getResources().getString(R.string.about_paragraph_3);
            html += "</p>";
        }

        return html;
    }

    /**
     * Closes the tags opened by buildPageHtml for the same type; any other type gets an empty
     * string.
     */
    String getPageFooter(String pageType)
    {
        boolean eventPage = pageType.equals("event");
        boolean ticketPage = pageType.equals("ticket");
        boolean aboutPage = pageType.equals("about");
        boolean termsPage = pageType.equals("terms");
        String html = "";
        if(eventPage || ticketPage)
        {
            html += "</div></body></html>";
        }
        if(aboutPage || termsPage)
        {
            html += "</body></html>";
        }
        return html;
    }
}
