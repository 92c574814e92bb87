package com.brimevik.base.network;

/**
 * A failed server call: the server's status message or the exception that ended the call.
 */
public class ServerError {
    private final String mMessage;

    public ServerError(String message) {
        mMessage = message;
    }

    public ServerError(Exception exception) {
        // Null when the exception carries no message. A null exception throws NullPointerException
        // here.
        mMessage = exception.getMessage();
    }

    public String getMessage() {
        return mMessage;
    }
}
