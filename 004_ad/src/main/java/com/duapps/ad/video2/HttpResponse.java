package com.duapps.ad.video2;

import java.util.List;
import java.util.Map;

/**
 * Response definition
 */
public final class HttpResponse {

	/**
	 * Plain holder with public mutable fields; the body and headers are stored as passed, not
	 * copied.
	 */
	public int statusCode;
	public byte[] body;
	public Map<String, List<String>> headers;

	/**
	 * Construct a http response instance
	 * 
	 * @param statusCode
	 * @param body
	 * @param headers
	 */
	public HttpResponse(int statusCode, byte[] body,
			Map<String, List<String>> headers) {
		this.statusCode = statusCode;
		this.body = body;
		this.headers = headers;
	}

}
