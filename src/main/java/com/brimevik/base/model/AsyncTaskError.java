package com.brimevik.base.model;

/**
 * The reason an asynchronous task failed.
 */
public class AsyncTaskError {
    /**
     * Fixed at construction; it is null when null is passed.
     */
    private final String mMessage;

    public AsyncTaskError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
