/*
 * Stand-in for the HTTP client library that the code was written against: a request, and its
 * builder b_2 (h() sets GET, n(String) the URL, g() builds). It hands on to OkHttp's Request.
 */
package f;

import okhttp3.Request;

public class y {
	final Request request;

	y(Request request) {
		this.request = request;
	}

	public static class b_2 {
		final Request.Builder builder = new Request.Builder();

		public b_2 h() {
			builder.get();
			return this;
		}

		public b_2 n(String url) {
			builder.url(url);
			return this;
		}

		public y g() {
			return new y(builder.build());
		}
	}
}
