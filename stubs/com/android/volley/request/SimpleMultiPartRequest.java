// Stand-in for the Volley (VolleyPlus) SimpleMultiPartRequest: own small replacement written from the app's callers.
package com.android.volley.request;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Sends its string params as a multipart/form-data body; the response is delivered as a String. */
public class SimpleMultiPartRequest extends StringRequest {

    private final Map<String, String> mStringParams = new LinkedHashMap<>();
    private final String mBoundary = "volley-" + UUID.randomUUID();

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void addStringParam(String name, String value) {
        mStringParams.put(name, value);
    }

    @Override
    public byte[] getBody() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : mStringParams.entrySet()) {
            body.append("--").append(mBoundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n")
                .append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
                .append(param.getValue()).append("\r\n");
        }
        body.append("--").append(mBoundary).append("--\r\n");
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }
}
