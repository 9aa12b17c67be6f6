/*
 * Holds one event as plain public fields, with defaults set so that a new Event can be saved and
 * shown before anything fills it. Start and end dates are kept both split into parts and as
 * timestamp strings. Each event owns its own tickets and booking options.
 */
package com.lanvator.EventCheckins;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One event as CheckinManager's parsers fill it. Events are saved with ObjectOutputStream, and
 * JSONArray is not Serializable, so the select-date arrays are transient and rebuilt on load from
 * their *Raw strings. Those strings start as "[]" so events that are not of type "select" rebuild
 * to empty arrays too.
 */
public class Event implements Serializable {
    public String productId = "";
    public String name = "";
    public String date = "";
    /**
     * Starts at "0" rather than empty, unlike the other date parts around it.
     */
    public String dateTimestamp = "0";
    public String day = "";
    public String month = "";
    public String year = "";
    public String hour = "";
    public String minutes = "";
    public String period = "";
    public String endDate = "";
    public String endDay = "";
    public String endMonth = "";
    public String endYear = "";
    /**
     * An event counts as one day unless numDays is set otherwise.
     */
    public String numDays = "1";
    public String endTimestamp = "";
    public String endHour = "";
    public String endMinutes = "";
    public String endPeriod = "";
    public String location = "";
    public String timeZone = "";
    public String ticketLogo = "";
    public String supportContact = "";
    public String email = "";
    public String gps = "";
    public String googleMaps = "";
    public String directions = "";
    public String organizer = "";
    public String attendeeOverride = "";
    public String attendeeOverridePlural = "";
    public String dayOverride = "";
    public String dayOverridePlural = "";
    public String backgroundColor = "";
    public String textColor = "";
    public String bookingDetailsOverride = "";
    public String bookingDetailsOverridePlural = "";
    public String slotOverride = "";
    public String slotOverridePlural = "";
    public String dateOverride = "";
    public String dateOverridePlural = "";
    /**
     * Defaults to "single". The class comment's "select" is the type that uses the select-date
     * arrays below.
     */
    public String type = "single";

    /**
     * These arrays are null after construction. They are also null after deserialization, until
     * they are rebuilt from their Raw strings.
     */
    public transient JSONArray selectDates;
    public transient JSONArray selectHours;
    public transient JSONArray selectHoursEnd;
    public transient JSONArray selectMinutes;
    public transient JSONArray selectMinutesEnd;
    public transient JSONArray selectPeriods;
    public transient JSONArray selectPeriodsEnd;
    /**
     * Only this array has an initializer, and it runs only on construction. Java serialization
     * skips field initializers for a Serializable class, so after loading this field is null like
     * the others.
     */
    public transient JSONArray selectTimestamps = new JSONArray();
    /**
     * Each array and its Raw string are separate fields. A change made only to an array is lost on
     * save unless its Raw string is updated too.
     */
    public String selectDatesRaw = "[]";
    public String selectHoursRaw = "[]";
    public String selectHoursEndRaw = "[]";
    public String selectMinutesRaw = "[]";
    public String selectMinutesEndRaw = "[]";
    public String selectPeriodsRaw = "[]";
    public String selectPeriodsEndRaw = "[]";
    public String selectTimestampsRaw = "[]";

    /**
     * Saving an event with entries in these lists throws NotSerializableException unless Ticket
     * and UserData are Serializable as well.
     */
    public ArrayList<Ticket> tickets = new ArrayList<>();
    public ArrayList<UserData> bookingOptions = new ArrayList<>();

    public Event() { }
}
