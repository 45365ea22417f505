/*
 * Stand-in for the HTTP client library that the code was written against: a response body, whose
 * r() gives its bytes as a stream. It hands on to OkHttp's ResponseBody.
 */
package f;

import java.io.InputStream;

import okhttp3.ResponseBody;

public class b0 {
	final ResponseBody body;

	b0(ResponseBody body) {
		this.body = body;
	}

	public InputStream r() {
		return body.byteStream();
	}
}
