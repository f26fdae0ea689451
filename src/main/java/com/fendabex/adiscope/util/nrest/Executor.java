/*
 * Performs one HTTP call built by NRest. execute connects to the base URL plus the path and
 * applies the default headers, then the interceptor. It sends the form as a query string for GET
 * and as a body otherwise, and wraps the status and body in a Response. executeAsync runs the same
 * work on a shared thread pool and posts the outcome to the main thread. All fields are final, so
 * running an Executor again repeats the identical request.
 */
package com.fendabex.adiscope.util.nrest;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One prepared call of a service method. It can be executed more than once (a re-sent request).
 */
public class Executor<T> {
    /**
     * The cached pool adds a thread for each concurrent call and reuses idle threads; all
     * executors share it.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Callbacks are posted to the main looper, so Callback methods may touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final NRest rest;
    private final String method;
    private final String path;
    private final String form;
    private final Class<T> type;

    Executor(NRest rest, String method, String path, String form, Class<T> type) {
        this.rest = rest;
        this.method = method;
        this.path = path;
        this.form = form;
        this.type = type;
    }

    /**
     * Runs the call on the calling thread. Throws on a connection failure.
     */
    @SuppressWarnings("unchecked")
    public Response<T> execute() throws IOException {
        boolean get = "GET".equals(method);
        // For a GET with form a=1, the URL becomes base + path + "?a=1". With an empty form, no
        // question mark is added.
        String url = rest.getBaseUrl() + path + (get && !form.isEmpty() ? "?" + form : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            for (Map.Entry<String, String> header : rest.getDefaultHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Runs after the default headers are set, so the interceptor can override any of them.
            if (rest.getConnectionInterceptor() != null) {
                rest.getConnectionInterceptor().intercept(connection);
            }
            // The body must be written before getResponseCode, because reading the code sends the
            // request.
            if (!get) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // Non-2xx answers are read from the error stream, which can be null; read turns null
            // into empty text.
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            rest.debug(method + " " + url + " -> " + code);
            if (!ok) {
                return new Response<>(code, null, text);
            }
            T body = null;
            // No conversion happens for Void, an empty body or a missing converter; the body then
            // stays null even on a 2xx answer.
            if (type != Void.class && !text.isEmpty() && rest.getBodyConverter() != null) {
                body = (T) rest.getBodyConverter().convert(type, text);
            }
            return new Response<>(code, body, null);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs the call on a worker thread and hands the result to the callback on the main thread.
     */
    public void executeAsync(final Callback<T> callback) {
        POOL.execute(() -> {
            try {
                Response<T> response = execute();
                MAIN.post(() -> callback.onResponse(this, response));
            } catch (Throwable t) {
                MAIN.post(() -> callback.onFailure(this, t));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
