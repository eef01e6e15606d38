package com.synovia.apptracker;

import android.content.ContentValues;

import java.util.List;

public interface SynoviaEventStorer{
    /**
     * Returned by addEvent when the insert fails.
     */
    static final long INVALID_EVENT_ID = -1;
    /**
     * Primary key column name shared by the store's schema and its id lookups.
     */
    static final String ID = "_id";

     /**
     * Internal operation of event storage
     *
     * @param event
     * @return new eventId
     */

    long addEvent(ContentValues event);

    /**
     * Internal operation of event removal
     *
     * @param id
     */
    void removeEvent(long id);

    /**
     * Internal method of event retrieval
     *
     * @return events
     */
    List<SynoviaEvent> getEvents();

    /**
     * API method
     * @return maximum number of stored events
     */
    public long getMaxCapacity();

    /**
     * API method
     * @return cleared events
     */
    public int clear();

    /**
     * API method
     */
    public void close();

}
