/*
 * Stand-in for the target app's Retrofit response: f is success (HTTP 2xx), b the HTTP code, a the
 * body on success and d the error body otherwise.
 */
package retrofit2;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class v<T> {
    private final Response response;

    v(Response response) {
        this.response = response;
    }

    public boolean f() {
        return response.isSuccessful();
    }

    public int b() {
        return response.code();
    }

    public ResponseBody a() {
        return f() ? response.body() : null;
    }

    public ResponseBody d() {
        return f() ? null : response.body();
    }
}
