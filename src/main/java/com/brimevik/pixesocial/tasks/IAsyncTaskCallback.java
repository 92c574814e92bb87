package com.brimevik.pixesocial.tasks;

import com.brimevik.base.network.ServerError;

/**
 * The outcome of a call to the photo service: exactly one of these is called.
 */
public interface IAsyncTaskCallback {
    /**
     * SendEmailTask calls these from onPostExecute, on the main thread.
     */
    void onSuccess();

    void onError(ServerError error);
}
