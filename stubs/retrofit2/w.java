/*
 * Stand-in for the target app's Retrofit client (w) and its builder (w$b): n names the caller,
 * sent as the User-Agent, o gives the base URL, m shares the app's OkHttp client, e builds, and c
 * makes a service whose methods post (query fields, body) to the base URL. The system property
 * "zaltatro.gateway" (such as http://127.0.0.1:8080) replaces the base URL's scheme and host.
 */
package retrofit2;

import java.lang.reflect.Proxy;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class w {
    private static final OkHttpClient SHARED = new OkHttpClient();

    private final OkHttpClient client;
    private final String baseUrl;
    private final String caller;

    private w(OkHttpClient client, String baseUrl, String caller) {
        this.client = client;
        this.baseUrl = baseUrl;
        this.caller = caller;
    }

    public <T> T c(Class<T> service) {
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    HttpUrl.Builder url = HttpUrl.get(baseUrl).newBuilder();
                    ((Map<?, ?>) args[0]).forEach((key, value) -> url.addQueryParameter(
                            String.valueOf(key), String.valueOf(value)));
                    return new retrofit2.b<>(client.newCall(new Request.Builder().url(url.build())
                            .header("User-Agent", caller).post((RequestBody) args[1]).build()));
                }));
    }

    public static final class b {
        private OkHttpClient client;
        private String caller = "okhttp";
        private String baseUrl;

        public b n(String name) {
            caller = name;
            return this;
        }

        public b o(String[] urls) {
            baseUrl = urls[0];
            return this;
        }

        public b m() {
            client = SHARED;
            return this;
        }

        public w e() {
            String gateway = System.getProperty("zaltatro.gateway");
            String url = gateway == null ? baseUrl : baseUrl.replaceFirst("^https?://[^/]+", gateway);
            return new w(client == null ? new OkHttpClient() : client, url, caller);
        }
    }
}
