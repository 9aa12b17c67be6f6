/*
 * Part of the check-in server stand-in (see CheckinServer): one site of the stand-in, i.e. the state the site's check-in
 * plugin keeps (settings, events, tickets and their statuses) held in memory, and the plugin's answers to the app's
 * requests. REST and XML-RPC both end up in answer(...). A stand-in for tests and runs, not the real plugin.
 */
package checkinserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CheckinSite {
    static final List<String> REQUESTS = Arrays.asList("login_status", "get_all_data", "get_list_of_events",
            "get_tickets_in_event", "get_updated_tickets_in_event", "get_single_ticket", "update_ticket_status",
            "update_ticket_status_multiday", "update_ticket_status_m");
    static final String UPDATED = "Status updated", UNCHANGED = "Status unchanged", NOT_FOUND = "Ticket not found";
    static final String ID = "WooCommerceEventsTicketID", NUMBER = "WooCommerceEventsTicketNumberFormatted",
            STATUS = "WooCommerceEventsStatus", DAYS = "WooCommerceEventsMultidayStatus",
            EVENT = "WooCommerceEventsProductID", NUM_DAYS = "WooCommerceEventsNumDays",
            ORDER = "WooCommerceEventsOrderID", ORDER_TICKETS = "WooCommerceEventsOrderTickets";

    final String path;
    final boolean rest;
    final JSONObject settings;
    private final String partialStatus;
    private final Map<String, JSONObject> users;
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> tickets = new ArrayList<>();
    /** Status changes made since start: {eventId, ticketId, day, utc epoch seconds}. */
    private final List<String[]> changes = new ArrayList<>();

    /** site: this site's entry; source: the entry whose events and tickets it starts from (itself, or its copy_of). */
    CheckinSite(JSONObject site, JSONObject source, Map<String, JSONObject> users) throws JSONException {
        this.users = users;
        path = site.getString("path");
        rest = site.optBoolean("rest", true);
        settings = new JSONObject(source.getJSONObject("settings").toString());
        JSONObject own = site.optJSONObject("settings");
        if (own != null && site != source) {
            for (Iterator<String> it = own.keys(); it.hasNext(); ) {
                String k = it.next();
                settings.put(k, own.get(k));
            }
        }
        partialStatus = site.optString("partially_checked_in_status",
                source.optString("partially_checked_in_status", "Partially Checked In"));
        JSONArray ev = new JSONArray(source.getJSONArray("events").toString());
        for (int i = 0; i < ev.length(); i++) events.add(ev.getJSONObject(i));
        JSONArray tk = new JSONArray(source.getJSONArray("tickets").toString());
        Map<String, JSONArray> orders = new HashMap<>();
        for (int i = 0; i < tk.length(); i++) {
            JSONObject t = tk.getJSONObject(i);
            tickets.add(t);
            JSONObject days = t.optJSONObject(DAYS);
            if (days != null && days.length() > 0) t.put(STATUS, overall(days));
            String order = t.optString(ORDER, "");
            JSONArray same = order.isEmpty() ? new JSONArray() : orders.get(order);
            if (same == null) orders.put(order, same = new JSONArray());
            same.put(t.getString(ID));
            t.put(ORDER_TICKETS, same); // the order's ticket ids, this one included
        }
    }

    /** The JSON text answering request, or null when the plugin has no such request. */
    synchronized String answer(String request, String user, String password, List<String> p, String host)
            throws JSONException {
        if (!REQUESTS.contains(request)) return null;
        JSONObject u = users.get(user == null ? "" : user);
        if (u == null || !u.optString("password").equals(password)) {
            JSONObject no = new JSONObject().put("message", false);
            if (u == null) no.put("invalid_user", "1");
            return no.toString();
        }
        switch (request) {
            case "login_status": return login(u, host).toString();
            case "get_all_data": return eventList(true).toString();
            case "get_list_of_events": return eventList(false).toString();
            case "get_tickets_in_event": return ticketsInEvent(arg(p, 0)).toString();
            case "get_updated_tickets_in_event": return updatedTickets(arg(p, 0), arg(p, 1)).toString();
            case "get_single_ticket": {
                JSONObject t = find(arg(p, 0));
                if (t == null) return new JSONObject().put("message", NOT_FOUND).toString();
                return new JSONObject().put("message", "Ticket found").put("data", t).toString();
            }
            case "update_ticket_status": return update(arg(p, 0), null, arg(p, 1)).toString();
            case "update_ticket_status_multiday": return update(arg(p, 0), arg(p, 2), arg(p, 1)).toString();
            default: return bulkUpdate(arg(p, 0)).toString();
        }
    }

    private static String arg(List<String> p, int i) {
        return p != null && i < p.size() && p.get(i) != null ? p.get(i) : "";
    }

    private JSONObject login(JSONObject user, String host) throws JSONException {
        JSONObject data = new JSONObject(settings.toString());
        if (!user.optString("display_name", "").isEmpty()) data.put("display_name", user.getString("display_name"));
        String logo = data.optString("app_logo", "");
        if (logo.startsWith("/")) data.put("app_logo", "http://" + (host == null ? "127.0.0.1" : host) + logo);
        return new JSONObject().put("message", true).put("data", data);
    }

    private JSONArray eventList(boolean withTickets) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject e : events) {
            JSONObject copy = new JSONObject(e.toString());
            if (withTickets) copy.put("eventTickets", new JSONArray(ticketsOf(e.getString(EVENT))));
            out.put(copy);
        }
        return out;
    }

    private List<JSONObject> ticketsOf(String eventId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : tickets) if (eventId.equals(t.optString(EVENT))) out.add(t);
        return out;
    }

    private boolean hasEvent(String id) {
        for (JSONObject e : events) if (id.equals(e.optString(EVENT))) return true;
        return false;
    }

    /** param is "<eventId>" (everything) or "<eventId>_<page>" (pages of tickets_per_request, from 0). */
    private JSONArray ticketsInEvent(String param) {
        String id = param;
        int page = -1, cut = param.lastIndexOf('_');
        if (!hasEvent(param) && cut > 0) {
            id = param.substring(0, cut);
            try { page = Integer.parseInt(param.substring(cut + 1)); } catch (NumberFormatException e) { page = 0; }
        }
        List<JSONObject> list = ticketsOf(id);
        if (page >= 0) {
            int size;
            try { size = Integer.parseInt(settings.optString("tickets_per_request", "all").trim()); }
            catch (NumberFormatException e) { size = 0; }
            if (size <= 0) { // no page size: everything on page 0
                if (page > 0) list = new ArrayList<>();
            } else {
                int from = (int) Math.min((long) page * size, list.size());
                list = list.subList(from, Math.min(from + size, list.size()));
            }
        }
        return new JSONArray(list);
    }

    /** since is site-local seconds (UTC now + gmt_offset hours at the app's last load). One entry per changed day. */
    private JSONArray updatedTickets(String eventId, String since) throws JSONException {
        long from;
        try { from = (long) Double.parseDouble(since.trim()); } catch (NumberFormatException e) { from = 0; }
        from -= gmtOffset() * 3600L;
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (String[] c : changes) {
            if (!c[0].equals(eventId) || Long.parseLong(c[3]) < from) continue;
            JSONObject t = find(c[1]);
            JSONObject days = t.optJSONObject(DAYS);
            String status = days != null && days.length() > 0 ? days.optString(c[2], t.getString(STATUS)) : t.getString(STATUS);
            out.remove(c[1] + "_" + c[2]);
            out.put(c[1] + "_" + c[2], new JSONObject().put(ID, c[1]).put(STATUS, status).put("Day", c[2]));
        }
        return new JSONArray(out.values());
    }

    int gmtOffset() {
        try { return (int) Double.parseDouble(settings.optString("gmt_offset", "0").trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** By ticket id or by formatted ticket number. */
    JSONObject find(String code) {
        if (code == null || code.isEmpty()) return null;
        for (JSONObject t : tickets) if (code.equals(t.optString(ID))) return t;
        for (JSONObject t : tickets) if (code.equals(t.optString(NUMBER))) return t;
        return null;
    }

    private JSONObject update(String code, String day, String status) throws JSONException {
        JSONObject t = find(code);
        String result = t == null ? NOT_FOUND : status.isEmpty() ? "No status given" : setStatus(t, day, status);
        return new JSONObject().put("message", result);
    }

    /** map: JSON object of "<ticketId>" or "<ticketId>_<day>" to status; answered per key. */
    private JSONObject bulkUpdate(String map) throws JSONException {
        JSONObject in;
        try { in = new JSONObject(map); } catch (JSONException e) { return new JSONObject().put("message", "Invalid data"); }
        JSONObject out = new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next(), day = null;
            JSONObject t = find(key);
            int cut = key.lastIndexOf('_');
            if (t == null && cut > 0) {
                t = find(key.substring(0, cut));
                day = key.substring(cut + 1);
            }
            String status = in.optString(key, "");
            out.put(key, t == null ? NOT_FOUND : status.isEmpty() ? "No status given" : setStatus(t, day, status));
        }
        // never {}: the app calls names() on it; an array is refused cleanly instead
        return new JSONObject().put("message", out.length() > 0 ? out : new JSONArray());
    }

    /** day null = the whole ticket (all its days). Statuses are stored exactly as sent. */
    private String setStatus(JSONObject t, String day, String status) throws JSONException {
        JSONObject days = t.optJSONObject(DAYS);
        if (days == null || days.length() == 0) { // single-day ticket: any day means the ticket
            if (status.equals(t.optString(STATUS))) return UNCHANGED;
            t.put(STATUS, status);
            logChange(t, "1");
            return UPDATED;
        }
        int n = Math.max(days.length(), parseInt(t.optString(NUM_DAYS, "1")));
        List<String> keys = new ArrayList<>();
        if (day == null) {
            for (int d = 1; d <= n; d++) keys.add("" + d);
        } else if (days.has(day) || (parseInt(day) >= 1 && parseInt(day) <= n)) {
            keys.add(day);
        } else {
            return "Invalid day";
        }
        boolean changed = false;
        for (String k : keys) {
            if (status.equals(days.optString(k, null))) continue;
            days.put(k, status);
            logChange(t, k);
            changed = true;
        }
        t.put(STATUS, overall(days));
        return changed ? UPDATED : UNCHANGED;
    }

    /** A multi-day ticket's status: the status all its days share, else the partial status. */
    private String overall(JSONObject days) throws JSONException {
        String common = null;
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            String s = days.getString(it.next());
            if (common == null) common = s;
            else if (!common.equals(s)) return partialStatus;
        }
        return common;
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private void logChange(JSONObject t, String day) throws JSONException {
        changes.add(new String[] {t.optString(EVENT), t.getString(ID), day, "" + System.currentTimeMillis() / 1000});
    }

    /** A copy of a ticket's current state, for tests (null when unknown). */
    synchronized JSONObject ticket(String code) throws JSONException {
        JSONObject t = find(code);
        return t == null ? null : new JSONObject(t.toString());
    }
}
