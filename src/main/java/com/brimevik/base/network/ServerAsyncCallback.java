/*
 * Works like AsyncCallback, but failures arrive as a ServerError instead of a Throwable.
 */
package com.brimevik.base.network;

public interface ServerAsyncCallback<T> {
	public void onSuccess(T result);
	public void onFailure(ServerError error);
}
