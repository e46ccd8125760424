// Stand-in for the Volley (VolleyPlus) HurlStack: own small replacement written from the app's callers.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.AuthFailureError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** An HttpStack over HttpURLConnection. */
public class HurlStack implements HttpStack {

    private final String mUserAgent;

    /** The app passes null for the url rewriter and the socket factory, which this stand-in does not take. */
    public HurlStack(Object urlRewriter, Object sslSocketFactory, String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // Volley's HurlStack sets the connection's connect and read timeouts from the
            // request's timeout, but this stub sets none, so the connection's own defaults apply.
            connection.setUseCaches(false);
            connection.setRequestMethod(methodName(request.getMethod()));
            if (mUserAgent != null) {
                connection.setRequestProperty("User-Agent", mUserAgent);
            }
            byte[] body = request.getBody();
            if (body != null && request.getBodyContentType() != null) {
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
            }
            // The request's own headers come last, so they win over the ones set above.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int statusCode = connection.getResponseCode();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    headers.put(field.getKey(), String.join(", ", field.getValue()));
                }
            }
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new NetworkResponse(statusCode, readAll(in), headers);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Volley's HurlStack also sends PUT, HEAD, OPTIONS, TRACE and PATCH, but this stub throws
     * IllegalArgumentException for any method other than GET, POST and DELETE.
     */
    private static String methodName(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.DELETE:
                return "DELETE";
            default:
                throw new IllegalArgumentException("unknown request method " + method);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }
}
