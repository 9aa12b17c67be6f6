/*
 * Holds one attendee ticket as loaded for an event: identity, overall status, per-day statuses,
 * attendee and customer details, booking data and free-form maps. The list adapter filters on
 * these fields, searches them, sorts by them and displays them. Every field starts non-null, so
 * string comparisons work on tickets that were never filled in. Instances are Serializable, so
 * every field type must stay serializable. The copy constructor gives the copy its own maps and
 * tag list.
 */
package com.lanvator.EventCheckins;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

class Ticket implements Serializable {
    String ticketId = "";
    String formattedTicketId = "";
    String status = "";
    /**
     * Status per day, keyed the same way as CheckinManager's selectedDay; an empty map means no
     * day has a status yet, which the adapter treats as awaiting check-in.
     */
    HashMap<String, String> dayStatuses = new HashMap<>();
    String eventId = "";
    /**
     * Defaults to "0" because refresh parses orderId with Long.parseLong when sorting by order,
     * and an empty string would throw NumberFormatException.
     */
    String orderId = "0";
    String ticketType = "";
    String attendeeFirstName = "";
    String attendeeLastName = "";
    String attendeeEmail = "";
    String telephoneNumber = "";
    String company = "";
    String designation = "";
    HashMap<String, String> customFields = new HashMap<>();
    String variations = "";
    String price = "";
    String bookingId = "";
    String bookingSlot = "";
    String bookingDateLabel = "";
    /**
     * Compared as a string with the selected event date in epoch seconds, so it must hold the same
     * whole-second form, e.g. "1700000000".
     */
    String bookingDate = "0";
    String city = "";
    String postcode = "";
    String customerFirstName = "";
    String customerLastName = "";
    String country = "";
    String state = "";
    HashMap<String, String> ans = new HashMap<>();
    String quantity = "1";
    String barcode = "";
    String validUntil = "9999999999";
    ArrayList tags = new ArrayList();

    Ticket() { }

    /**
     * Strings are shared, since they are immutable. The three maps are rebuilt with putAll and the
     * tags are added to this object's own new list, so changing a map or the tag list on the copy
     * leaves the source untouched.
     */
    Ticket(Ticket ticket) {
        this.ticketId = ticket.ticketId;
        this.formattedTicketId = ticket.formattedTicketId;
        this.status = ticket.status;
        this.dayStatuses = new HashMap<String, String>();
        this.dayStatuses.putAll(ticket.dayStatuses);
        this.eventId = ticket.eventId;
        this.orderId = ticket.orderId;
        this.ticketType = ticket.ticketType;
        this.attendeeFirstName = ticket.attendeeFirstName;
        this.attendeeLastName = ticket.attendeeLastName;
        this.attendeeEmail = ticket.attendeeEmail;
        this.telephoneNumber = ticket.telephoneNumber;
        this.company = ticket.company;
        this.designation = ticket.designation;
        this.customFields = new HashMap<String, String>();
        this.customFields.putAll(ticket.customFields);
        this.variations = ticket.variations;
        this.price = ticket.price;
        this.bookingId = ticket.bookingId;
        this.bookingSlot = ticket.bookingSlot;
        this.bookingDateLabel = ticket.bookingDateLabel;
        this.bookingDate = ticket.bookingDate;
        this.city = ticket.city;
        this.postcode = ticket.postcode;
        this.customerFirstName = ticket.customerFirstName;
        this.customerLastName = ticket.customerLastName;
        this.country = ticket.country;
        this.state = ticket.state;
        this.ans = new HashMap<String, String>();
        this.ans.putAll(ticket.ans);
        this.quantity = ticket.quantity;
        this.barcode = ticket.barcode;
        this.validUntil = ticket.validUntil;
        this.tags.addAll(ticket.tags);
    }
}
