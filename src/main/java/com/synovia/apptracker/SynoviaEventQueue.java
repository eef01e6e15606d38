/*
 * Holds pending events in insertion order in memory, mirrors each add and remove into a
 * SynoviaEventStorer, and tells observers after every add. The constructor reloads whatever the
 * store already holds and takes the store's capacity as the in-memory limit. A single shared
 * instance is registered through setInstance, and getInstance throws until that happens. Events
 * and observers are guarded by separate locks, and observers are called outside both.
 */
package com.synovia.apptracker;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * In-memory queue of pending events, mirrored into SynoviaEventStorer, that notifies observers
 * when an event is added. The instance must be installed through setInstance before getInstance is
 * used.
 */
class SynoviaEventQueue {

    private static SynoviaEventQueue INSTANCE;

    static SynoviaEventQueue getInstance() {
        if (null == INSTANCE) {
            throw new IllegalStateException("No Queue instance exists");
        }
        return INSTANCE;
    }
    static void setInstance(SynoviaEventQueue queue) {
        INSTANCE = queue;
    }

    private final Set<SynoviaEventObserver> mQueueObservers = new HashSet<>();
    private final Queue<SynoviaEvent> mEvents = new LinkedList<>();
    private final SynoviaEventStorer mEventStore;
    private final long mEventsLimit;

    SynoviaEventQueue(SynoviaEventStorer eventStore) throws IllegalArgumentException {
         if (eventStore == null) {
             throw new IllegalArgumentException("SynoviaEventQueue requires an insance of SynoviaEventStorer");
         }
         mEventStore = eventStore;

         mEvents.addAll(mEventStore.getEvents());
         mEventsLimit = mEventStore.getMaxCapacity();
    }

    Queue<SynoviaEvent> getEvents() {
        synchronized (mEvents) {
            return new LinkedList<>(mEvents);
        }
    }
    long getEventCount() {
        synchronized (mEvents) {
            return (null != mEvents ? mEvents.size() : 0);
        }
    }

    /**
     * When the queue already holds the store's capacity, the oldest in-memory event is dropped
     * before the new one is added; with a limit of 100 and 100 queued, the count stays at 100. The
     * dropped event's stored row is not deleted here. Saving and notifying happen after the lock
     * is released.
     */
    void addEvent(SynoviaEvent event) throws IllegalArgumentException {
        if (event == null) {
            throw new IllegalArgumentException("Event is null");
        }

        synchronized (mEvents) {
            if (mEvents.size() >= mEventsLimit) {
                mEvents.remove();
            }
            mEvents.add(event);
        }

        event.save(mEventStore);
        notifyObservers();
    }

    /**
     * Matches by object identity, since SynoviaEvent defines no equals, then deletes each row by
     * its storage id. Null entries are skipped.
     */
    void removeEvents(List<SynoviaEvent> events) {
        synchronized (mEvents) {
            for (SynoviaEvent event : events) {
                if (event != null) {
                    mEvents.remove(event);
                    event.delete(mEventStore);
                }
            }
        }
    }

    boolean addObserver(SynoviaEventObserver observer) {
        synchronized (mQueueObservers) {
            return mQueueObservers.add(observer);
        }
    }

    boolean removeObserver(SynoviaEventObserver observer) {
        synchronized (mQueueObservers) {
            return mQueueObservers.remove(observer);
        }
    }

    /**
     * Iterates over a copy, so an observer may add or remove observers during its callback without
     * disturbing the loop.
     */
    void notifyObservers() {
        Set<SynoviaEventObserver> cloneQueueObservers;
        synchronized (mQueueObservers) {
            cloneQueueObservers = new HashSet<>(mQueueObservers);
        }
        for (SynoviaEventObserver observer : cloneQueueObservers) {
            observer.notifyEventAdded();
        }
    }

    /**
     * Drops all observers, then empties the store and the in-memory queue under the events lock.
     */
    void clear() {
        synchronized (mQueueObservers) {
            mQueueObservers.clear();
        }

        synchronized (mEvents) {
            mEventStore.clear();
            mEvents.clear();
        }
    }

    interface SynoviaEventObserver {
        void notifyEventAdded();
    }
}
