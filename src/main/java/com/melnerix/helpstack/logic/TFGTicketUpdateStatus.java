/*
 * Tracks per-ticket seen state (last seen comment timestamp, unseen flag, closed flag) in one map
 * of string maps, loaded once when init builds the singleton. Callers must call init before
 * getInstance, which otherwise returns null. Deletions notify observers automatically, while
 * status changes only reach them when a caller invokes notifyObserversOfStatusChange.
 */
package com.melnerix.helpstack.logic;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide store of ticket status, saved as one serialized map in the app files directory.
 * Only add, delete and cleanCache write to disk; the setters change memory alone until one of
 * those or saveTicketsOnDisk runs.
 */
public class TFGTicketUpdateStatus {
    private static final String TAG                = "TFGTicketUpdateStatus";

    /**
     * Tickets - Map<String, Map<String, String>>
     *      - Ticket_X - ID of the ticket
     *      - Ticket_X - {"lastTimestamp", "hasUnseenComments", "isClosed"}
     *              - lastTimestamp - YYYY-MM-DDTHH:mm:ssZ of the last comment we have seen in a ticket
     *              - hasUnseenComments - "true", "false" if the ticket has unseen comments
     *              - isClosed - "true", "false" if the ticket is closed
     */
    private static final String TICKETS_FILE_NAME       = "TFGTicketUpdateStatus_Tickets";

    /**
     * Assigned only by init; each call replaces it with a fresh instance that reloads from disk.
     */
    private static TFGTicketUpdateStatus instance = null;

    /**
     * Each inner map gets its three keys from add; the boolean getters compare the stored text to
     * "true".
     */
    private Map<String, Map<String, String>> tickets;

    private String      storagePath;

    /**
     * A HashSet, so registering the same observer twice keeps one entry and the notification order
     * is unspecified.
     */
    private Set<TicketUpdateStatusObserver> observers = new HashSet<>();

    public interface TicketUpdateStatusObserver {
        void onStatusHasChanged();
        void onTicketDeletion(String ticketId);
    }

    public void registerObserver(TicketUpdateStatusObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(TicketUpdateStatusObserver observer) {
        observers.remove(observer);
    }

    /**
     * Setters never call this, so callers should invoke it after changing status.
     */
    public void notifyObserversOfStatusChange() {
        for(TicketUpdateStatusObserver observer : observers) {
            if (observer != null) {
                observer.onStatusHasChanged();
            }
        }
    }

    private void notifyObserversOfTicketDeletion(String ticketId) {
        for(TicketUpdateStatusObserver observer : observers) {
            if (observer != null) {
                observer.onTicketDeletion(ticketId);
            }
        }
    }

    private TFGTicketUpdateStatus(Context context) {
        storagePath = context.getFilesDir().getAbsolutePath();
        // A missing or unreadable file yields null, which leads to an empty map below.
        tickets = (Map) readObjectFromCache(TICKETS_FILE_NAME);
        if (tickets == null) {
            tickets = new HashMap<>();
        }

    }

    public void saveTicketsOnDisk() {
        if (tickets != null) {
            saveObjectInCache(tickets, TICKETS_FILE_NAME);
        }
    }

    /**
     * An unknown ticket gives an empty string rather than null.
     */
    public String lastTimestampOfTicket(String key) {
        if (tickets.containsKey(key)) {
            return tickets.get(key).get("lastTimestamp");
        } else {
            return "";
        }
    }

    /**
     * Like the other setters, this ignores unknown IDs and changes memory only.
     */
    public void setLastTimestamp(String key, String value) {
        if (tickets.containsKey(key)) {
            tickets.get(key).put("lastTimestamp", value);
        }
    }

    public boolean hasUnseenComments(String key) {
        if (tickets.containsKey(key)) {
            return tickets.get(key).get("hasUnseenComments").equals("true");
        } else {
            return false;
        }
    }

    public void setHasUnseenComments(String key, boolean value) {
        if (tickets.containsKey(key)) {
            tickets.get(key).put("hasUnseenComments", value ? "true" : "false");
        }
    }

    public boolean isClosed(String key) {
        if (tickets.containsKey(key)) {
            return tickets.get(key).get("isClosed").equals("true");
        } else {
            return false;
        }
    }

    public void setIsClosed(String key, boolean value) {
        if (tickets.containsKey(key)) {
            tickets.get(key).put("isClosed", value ? "true" : "false");
        }
    }

    public Set<String> getListOfIDs() {
        // HashMap.keySet is a live view, so removing an ID through it removes the ticket from the
        // store.
        return tickets.keySet();
    }

    /**
     * An existing ticket with the same ID is replaced, which resets both flags to "false".
     */
    public void add(String ticketID, String timestamp) {
        Map<String, String> ticketMap = new HashMap<>();
        ticketMap.put("lastTimestamp", timestamp);
        ticketMap.put("hasUnseenComments", "false");
        ticketMap.put("isClosed", "false");
        tickets.put(ticketID, ticketMap);
        saveTicketsOnDisk();
    }

    public void delete(String id) {
        tickets.remove(id);
        saveTicketsOnDisk();
        // Observers are told only after the file has been rewritten without the ticket.
        notifyObserversOfTicketDeletion(id);
    }

    public void cleanCache() {
        // Observers are not notified of this wipe.
        tickets = new HashMap<>();
        saveTicketsOnDisk();
    }

    /**
     * Obtains the oldest timestamp of the tickets in the DB
     * @return timestamp
     */
    public String getMinimumTimestamp() {
        String minimumTimestamp = null;

        for(Map<String, String> details : tickets.values()) {
            String ticketTimestamp = details.get("lastTimestamp");
            // Plain string comparison gives time order only because the timestamps share one
            // fixed-width format: a value with month field 05 sorts before one with 07 in the same
            // year, so it becomes the minimum.
            if (minimumTimestamp == null || minimumTimestamp.compareTo(ticketTimestamp) > 0) {
                minimumTimestamp = ticketTimestamp;
            }
        }
        if (minimumTimestamp != null) {
            return minimumTimestamp;
        } else {
            // A fixed fallback used when no tickets are stored.
            return "2016-06-13T15:07:11Z";
        }
    }

    /**
     * Finds out if there is at least one ticket in the DB with unseen updates
     * @return true or false
     */
    public boolean hasTicketWithUnseenUpdates() {
        for(Map<String, String> details : tickets.values()) {
            String hasUnseenComments = details.get("hasUnseenComments");
            // Stops at the first ticket flagged "true".
            if (hasUnseenComments.equals("true")) {
                return true;
            }
        }
        return false;
    }

    private void saveObjectInCache(Object object, String fileName) {
        try {
            // Writes to <filesDir>/<name>.ser, overwriting any earlier file.
            FileOutputStream file = new FileOutputStream(storagePath + "/" + fileName + ".ser");
            ObjectOutputStream oos = new ObjectOutputStream(file);
            oos.writeObject(object);
            oos.close();
            Log.d(TAG, "Successfully saved " + fileName);
        } catch (IOException e) {
            // Failures are only logged; the map in memory is unaffected.
            Log.d(TAG, "Failed to save "+fileName+": " + e.getMessage());
        }
    }

    private Object readObjectFromCache(String fileName) {
        FileInputStream file = null;
        try {
            file = new FileInputStream(storagePath + "/" + fileName + ".ser");
            ObjectInputStream ois = new ObjectInputStream(file);
            Object output = ois.readObject();
            ois.close();
            Log.d(TAG, "Successfully loaded "+fileName);
            return output;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.d(TAG, "Failed to load "+fileName);
            // Any read or deserialization failure is reported as null rather than thrown.
            return null;
        } finally {
            // Closing the raw stream here also covers the case where building the
            // ObjectInputStream threw.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void init(Context context) {
        instance = new TFGTicketUpdateStatus(context);
    }

    public static TFGTicketUpdateStatus getInstance() {
        return instance;
    }

}
