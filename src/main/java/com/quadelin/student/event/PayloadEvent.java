package com.quadelin.student.event;

/**
 * Defines an event with a payload object.
 *
 * @param <T> Payload object class
 */
public abstract class PayloadEvent<T> {
    protected T mPayload;

    /**
     * Creates a PayloadEvent with the specified payload object.
     *
     * @param payload Payload object.
     */
    protected PayloadEvent(T payload) {
        // The payload is stored as given and may be null; subclasses can reassign it.
        mPayload = payload;
    }

    /**
     * Returns the payload object attached to the event
     *
     * @return Event payload object
     */
    public T getPayload() {
        return mPayload;
    }

}
