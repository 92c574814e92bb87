package com.brimevik.base.network;

/**
 * Services returns their data to the application with this.
 * success methods gives the result of the operation.
 * failure methods gives any Throwable which occurred during the operation.
 */
public interface AsyncCallback<T> {
	/**
	 * Called with the operation's result when it completes without error.
	 */
	public void onSuccess(T result);
	/**
	 * Receives whatever Throwable ended the operation.
	 */
	public void onFailure(Throwable caught);
}
