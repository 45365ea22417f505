/*
 * Stand-in for the HTTP client library that the code was written against (its client, under the
 * short name it had there). It hands each request on to OkHttp.
 */
package f;

import okhttp3.OkHttpClient;

public class v {
	// One OkHttp client, with its connection pool and dispatcher, serves every v that the loader makes.
	static final OkHttpClient client = new OkHttpClient();

	public e_2 t(y request) {
		return new e_2(client.newCall(request.request));
	}
}
