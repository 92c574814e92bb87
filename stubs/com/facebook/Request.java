/*
 * Stand-in for the Facebook SDK 3 Request (a sign-in service, not rebuilt): Facebook cannot be
 * reached, so a "me" request completes with no user.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(Object user);
    }

    private final GraphUserCallback mCallback;

    private Request(GraphUserCallback callback) {
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void setParameters(Bundle parameters) {
        // No request is sent, so the fields asked for are not used.
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(null);
            }
        });
    }
}
