// Stand-in for the video player SDK's query editor: sets query parameters of a URL (a name keeps its first place,
// a value replaces the old one) and gives the URL back. Values go in as given, already encoded.
package com.calbeto.pdk.release.impl.shared;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApplyQueryParamsToURI {
    private final URL url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public ApplyQueryParamsToURI(URL url) {
        this.url = url;
        if (url.getQuery() != null) {
            for (String pair : url.getQuery().split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
                }
            }
        }
    }

    public void apply(String name, String value) {
        params.put(name, value);
    }

    public URL asURI() throws MalformedURLException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(param.getKey());
            if (param.getValue() != null) {
                query.append('=').append(param.getValue());
            }
        }
        String ref = url.getRef() == null ? "" : "#" + url.getRef();
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath() + query + ref);
    }
}
