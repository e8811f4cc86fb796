// Small replacement for the xUtils request type; only the method enum is used.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod { GET }
}
