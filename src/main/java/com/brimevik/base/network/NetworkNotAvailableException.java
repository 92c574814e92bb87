/*
 * Checked exception, so callers must catch or declare it, with an optional message.
 */
package com.brimevik.base.network;

public class NetworkNotAvailableException extends Exception {
	private static final long serialVersionUID = -501311373528878782L;
	public NetworkNotAvailableException() {}	
	public NetworkNotAvailableException(String message) {
		super(message);
	}
}
