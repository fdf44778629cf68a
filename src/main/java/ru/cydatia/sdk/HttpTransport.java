/*
 * Sends JSON over HttpURLConnection with 15-second connect and read timeouts. Both post and get
 * open a connection through open, then read drains the status and body and disconnects; post first
 * writes the body and turns I/O failures and non-2xx statuses into ServerError, optionally
 * recording a circuit-breaker failure first.
 */
package ru.cydatia.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.cydatia.sdk.exc.ServerError;

/**
 * JSON over HTTP. post returns the body of a 2xx reply and throws otherwise; get returns any
 * reply.
 */
class HttpTransport {
    /**
     * Applied separately to connecting and to each read, so a slow reply can take longer than this
     * in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public static class Response {
        private final int statusCode;
        private final String body;

        public Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }

    public static String post(URL url, String body) throws ServerError {
        return post(url, body, false);
    }

    /**
     * @param countFailure whether a failed send counts towards the circuit breaker
     */
    public static String post(URL url, String body, boolean countFailure) throws ServerError {
        Response response;
        try {
            HttpURLConnection connection = open(url, "POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            response = read(connection);
        } catch (IOException ex) {
            if (countFailure) CircuitBreaker.getInstance().recordFailure();
            // I/O failures, including timeouts, pass true as the last ServerError argument.
            throw new ServerError("Cannot reach server: " + ex.getMessage(), ex, true);
        }
        int status = response.getStatusCode();
        // Any 2xx passes, e.g. 204; 302 or 404 throws with false as the last argument and 503 with
        // true, since that flag is status >= 500.
        if (status / 100 != 2) {
            if (countFailure) CircuitBreaker.getInstance().recordFailure();
            throw new ServerError("Server respond with status code " + status + ": " + response.getBody(), null, status >= 500);
        }
        return response.getBody();
    }

    /**
     * No status check here: a 404 or 500 comes back as a Response, and only I/O failures throw.
     */
    public static Response get(URL url) throws IOException {
        return read(open(url, "GET"));
    }

    private static HttpURLConnection open(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        return connection;
    }

    private static Response read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // From 400 up the body is in the error stream, which can be null; a null stream leaves
            // the body empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = stream.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return new Response(status, out.toString(StandardCharsets.UTF_8.name()));
        } finally {
            // Disconnect runs in finally, also when reading throws.
            connection.disconnect();
        }
    }
}
