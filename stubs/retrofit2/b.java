/*
 * Stand-in for the target app's Retrofit call: execute sends the request and waits for the answer.
 */
package retrofit2;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.ResponseBody;

public final class b<T> {
    private final Call call;

    b(Call call) {
        this.call = call;
    }

    public v<ResponseBody> execute() throws IOException {
        return new v<>(call.execute());
    }
}
