/*
 * Stand-in for the HTTP client library that the code was written against: a call. a(f_2) enqueues
 * it on OkHttp's dispatcher and closes the response once the callback returns.
 */
package f;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e_2 {
	final Call call;

	e_2(Call call) {
		this.call = call;
	}

	public void a(final f_2 callback) {
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call c, IOException e) {
				callback.onFailure(e_2.this, e);
			}

			@Override
			public void onResponse(Call c, Response response) throws IOException {
				try (Response r = response) {
					callback.onResponse(e_2.this, new a0(r));
				}
			}
		});
	}
}
