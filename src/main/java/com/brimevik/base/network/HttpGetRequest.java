/*
 * Declares only a constructor taking a request URL, and holds no fields.
 */
package com.brimevik.base.network;

public class HttpGetRequest {

	public HttpGetRequest(String requestUrl) {
	}
}
