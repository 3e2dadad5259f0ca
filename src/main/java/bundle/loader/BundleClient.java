/*
 * Sends bundle fetch and update requests to the configured environment's server and turns each
 * reply into a BundleInfo delivered to a FetchCallback. fetch and update build a URL from the
 * environment's scheme, host and port plus a fixed method path and the given query parameters.
 * They attach the API key and format headers and enqueue the call on a fresh OkHttpClient, which
 * pins certificates when the URL targets the environment host over https. ResponseHandler calls
 * onSuccess only when the parsed BundleInfo reports a bundle; a null URL, a network error, a
 * missing bundle or a parse error all end in onError.
 */
package bundle.loader;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class BundleClient {

    interface FetchCallback {
        void onSuccess(BundleInfo bundle);

        void onError(Exception e);
    }

    interface ResponseCallback {
        void onFailure(Exception e);

        void onResponse(Response response);
    }

    /**
     * Adapts raw HTTP responses to FetchCallback results; the Context is used only to name the
     * client and its version in the no-bundle error.
     */
    static class ResponseHandler implements ResponseCallback {

        private final FetchCallback listener;
        private final Context context;

        ResponseHandler(FetchCallback listener, Context context) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onFailure(Exception error) {
            listener.onError(error);
        }

        @Override
        public void onResponse(Response response) {
            // Any exception while parsing the response, or thrown from the listener's onSuccess,
            // lands in the catch and is passed to onError.
            try {
                BundleInfo bundle = new BundleInfo(response);

                if (bundle.hasBundle()) {
                    listener.onSuccess(bundle);
                } else {
                    // When the server replied without a bundle, the error names the client package
                    // with any .debug suffix removed, and that package's version code, or 1 if the
                    // package is not found.
                    final String name = RequestParams.getClientName(context);
                    final int version = RequestParams.getVersionCode(context, name);

                    listener.onError(new BundleException("Failed to find bundle for client "
                            + name + " at version " + version));
                }
            } catch (Exception e) {
                listener.onError(e);
            }
        }
    }

    private final Environment environment;

    BundleClient(Environment environment) {
        this.environment = environment;
    }

    /**
     * The pinner accepts the host's certificate chain only if it contains a key matching one of
     * the three listed SHA-256 pins; matching any one of them is enough.
     */
    private static CertificatePinner certificatePinner(String host) {
        final CertificatePinner.Builder builder = new CertificatePinner.Builder();

        builder.add(host, "sha256/AQWTEHsrl1ZPGkrRVaGDWDIrqCIsVdGnekffsiPeBOc=");

        builder.add(host, "sha256/sWwdHAP5U/dqV4FHI4euRQsN09v3+gDCVVOfMccGaGA=");

        builder.add(host, "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=");

        return builder.build();
    }

    private Headers headers() {
        final Headers.Builder builder = new Headers.Builder();

        // Both fetch and update requests carry the environment's API key and the fixed list of
        // supported formats.
        builder.add("X-API-Key", environment.getApiKey());
        builder.add("X-Supported-Formats", "BSDIFF40,IDDIFF01");

        return builder.build();
    }

	private HttpUrl buildUrl(Map<String, String> params, String method) {
        HttpUrl urlPrefix = HttpUrl.parse(environment.getUrl());
        // An unparseable environment URL gives null, which executeRequest reports through
        // onFailure.
        if (urlPrefix == null) {
            return null;
        }

        // Only scheme, host and port are copied from the environment URL, so any path it has is
        // dropped and the method path starts at the root; addPathSegments splits a method such as
        // v0/bundle/fetch into three segments.
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(urlPrefix.scheme());
        builder.host(urlPrefix.host());
        builder.port(urlPrefix.port());

        builder.addPathSegments(method);

		// Each map entry becomes one query parameter, in the map's iteration order.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.addQueryParameter(entry.getKey(), entry.getValue());
		}

        return builder.build();
    }

    private void execute(final HttpUrl url, Headers headers, final ResponseCallback callback) {
        executeRequest(url, headers, callback);
    }

    private void executeRequest(final HttpUrl url, final Headers headers, final ResponseCallback callback) {

        if (url == null) {
            callback.onFailure(new RuntimeException("Failed to execute request: no url provided"));
            return;
        }

        // A new client is built for each request, and it gets a pinner only when the check below
        // passes.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Pinning applies only to https URLs on the environment URL's host and port, whatever path
        // or explicit default port that URL has. Any other URL uses default certificate checks.
        if (isHttps(url.scheme())) {
            if (url.toString().startsWith(HttpUrl.parse(environment.getUrl()).resolve("/").toString())) {
                // Pins are registered for the exact host of this URL.
                String host = url.host();
                clientBuilder.certificatePinner(certificatePinner(host));
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(url).headers(headers);

        final OkHttpClient client = clientBuilder.build();

        // enqueue runs the call asynchronously, so both callbacks arrive on an OkHttp worker
        // thread rather than the caller's; network-level failures are wrapped with the target URL
        // in the message.
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new RuntimeException("Failed to perform request to " + url.toString(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The Response is handed over unread, and consuming it is left to the callback.
                callback.onResponse(response);
            }
        });
    }

    /**
     * OkHttp reports schemes in lowercase, so an exact comparison is enough.
     */
    private static boolean isHttps(String urlProtocol) {
        return urlProtocol.equals("https");
    }

	/**
	 * fetch and update differ only in the method path; both reply through a ResponseHandler
	 * wrapping the caller's callback.
	 */
	void fetch(Map<String, String> params, FetchCallback callback, Context context) {
        execute(buildUrl(params, "v0/bundle/fetch"), headers(), new ResponseHandler(callback, context));
	}

	void update(Map<String, String> params, FetchCallback callback, Context context) {
        execute(buildUrl(params, "v0/bundle/update"), headers(), new ResponseHandler(callback, context));
	}

}
