/*
 * Stand-in for the HTTP client library that the code was written against: the callback of a call.
 */
package f;

import java.io.IOException;

public interface f_2 {
	void onFailure(e_2 call, IOException e);

	void onResponse(e_2 call, a0 response) throws IOException;
}
