/*
 * Sends JSON POST requests to the configured environment's endpoints through OkHttp and reports
 * each outcome to a ResponseListener. postEvent and requestAttribution build the client id and
 * token headers and a JSON body, then pass through dispatch to execute. execute builds a new
 * OkHttpClient for every call, with 30 s timeouts and optional certificate pinning, and enqueues
 * the request asynchronously. Results arrive on OkHttp's callback thread. onSuccess receives the
 * parsed JSON object. onError receives the HTTP status, 0 for a transport failure, -1 for a failed
 * response without a body, or -2 for a body that is not a JSON object.
 */
package app.attribution;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {
    /**
     * The media type for the request bodies of both postEvent and requestAttribution.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final Environment environment;
    private final String apiToken;

    /**
     * Each request calls at most one of these methods. Neither is called when the URL does not
     * parse or when a successful response has no body.
     */
    interface ResponseListener {
        void onError(int errorCode);
        void onSuccess(JSONObject json);
    }

    ApiClient(Environment environment, String apiToken) {
        this.environment = environment;
        this.apiToken = apiToken;
    }

    private Headers buildHeaders(Context context, String apiToken) {
        // Removes a trailing ".debug", so "com.example.app.debug" is sent as "com.example.app".
        String packageName = context.getPackageName().replaceAll("\\.debug$", "");

        // Every request carries the app package as the client id and the API token as a header.
        return new Headers.Builder()
                .add("X-CLIENT-ID", packageName)
                .add("X-CLIENT-TOKEN", apiToken)
                .build();
    }

    /**
     * dispatch only forwards to execute, so every request takes the same path.
     */
    private void dispatch(Environment.Endpoint endpoint, Headers headers, RequestBody body, ApiClient.ResponseListener listener) {
        execute(endpoint, headers, body, listener);
    }

    private void execute(Environment.Endpoint endpoint, Headers headers, RequestBody body, ApiClient.ResponseListener listener) {
        // If the URL does not parse, the request is dropped and the listener is never called.
        HttpUrl url = HttpUrl.parse(environment.getUrl(endpoint));
        if (url == null)
            return;

        // A new client is built for each request, so no connection pool or pinner is shared
        // between calls.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30, TimeUnit.SECONDS);

        PinnerFactory pinnerFactory = new PinnerFactory(environment, endpoint);
        // Pinning is applied only when PinnerFactory asks for it and the parsed URL's string form
        // still starts with the configured URL.
        if (pinnerFactory.shouldPin() && url.toString().startsWith(environment.getUrl(endpoint))) {
           clientBuilder.certificatePinner(pinnerFactory.pinner());
        }

        Request.Builder builder = new Request.Builder()
                .url(url)
                .headers(headers);
        // Without a body the request keeps OkHttp's default GET method. Both callers in this class
        // always pass a body.
        if (body != null) {
            builder.post(body);
        }

        OkHttpClient client = clientBuilder.build();
        // enqueue returns at once, and the listener is called later from OkHttp's thread.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    // The stack trace is printed only when there is a listener to report to.
                    e.printStackTrace();
                    listener.onError(0);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (listener != null) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            String data;
                            JSONObject json = null;

                            try {
                                // If string() throws an IOException, it is not caught here and
                                // leaves onResponse without calling the listener.
                                data = responseBody.string();
                                json = new JSONObject(data);
                            } catch (JSONException e) {
                                // Malformed JSON is reported as -2. json stays null, so onSuccess
                                // is skipped.
                                listener.onError(-2);
                            }

                            if (json != null) {
                                listener.onSuccess(json);
                            }
                        }
                    }
                } else {
                    // The error body is closed before the status code is reported.
                    if (response.body() != null) {
                        response.body().close();
                        if (listener != null)
                            listener.onError(response.code());
                    } else {
                        if (listener != null)
                            listener.onError(-1);
                    }
                }
            }
        });
    }

    /**
     * toJson runs before any request is sent, so a JSONException reaches the caller and nothing is
     * posted.
     */
    void postEvent(Context context, JsonSerializable payload, ApiClient.ResponseListener listener) throws JSONException {
        Headers headers = buildHeaders(context, this.apiToken);

        RequestBody body = RequestBody.create(
                JSON_MEDIA_TYPE,
                payload.toJson().toString()
        );

        this.dispatch(Environment.Endpoint.TRACK_EVENT, headers, body, listener);
    }

    /**
     * The payload is JSON text that has already been serialized and is sent as it is.
     */
    void requestAttribution(Context context, String payload, ApiClient.ResponseListener listener) {
        Headers headers = buildHeaders(context, this.apiToken);

        RequestBody body = RequestBody.create(
                JSON_MEDIA_TYPE,
                payload
        );

        this.dispatch(Environment.Endpoint.ATTRIBUTION, headers, body, listener);
    }
}
