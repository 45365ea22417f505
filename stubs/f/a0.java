/*
 * Stand-in for the HTTP client library that the code was written against: a response, whose k()
 * gives its body. It hands on to OkHttp's Response.
 */
package f;

import okhttp3.Response;

public class a0 {
	final Response response;

	a0(Response response) {
		this.response = response;
	}

	public b0 k() {
		return new b0(response.body());
	}
}
