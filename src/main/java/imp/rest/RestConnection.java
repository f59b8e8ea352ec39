/*
 * Builds a request address once in the constructor and performs a GET on it, returning the whole
 * response body wrapped in a RestResponse.
 */
package imp.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One GET request: path parameters fill {name} places in the address, query parameters are
 * URL-encoded onto it. An HTTP error status throws an IOException.
 */
public class RestConnection {
    private final String address;

    /**
     * Both arrays must be non-null and hold {name, value} pairs. Path values replace every {name};
     * query pairs are joined with & and appended after ?, or after & if the address already has a
     * ?. Example: x/{id} with id=a b and query q=1, r=null gives x/a+b?q=1&r=.
     */
    public RestConnection(String address, String[][] pathParams, String[][] queryParams) {
        String a = address;
        for (String[] p : pathParams) {
            a = a.replace("{" + p[0] + "}", URLEncoder.encode(p[1], StandardCharsets.UTF_8));
        }
        StringBuilder query = new StringBuilder();
        for (String[] q : queryParams) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(q[0], StandardCharsets.UTF_8))
                 .append("=").append(URLEncoder.encode(q[1] == null ? "" : q[1], StandardCharsets.UTF_8));
        }
        this.address = query.length() == 0 ? a : a + (a.contains("?") ? "&" : "?") + query;
    }

    /**
     * Headers may be null; the connection is disconnected whether the body read succeeds or
     * throws.
     */
    public RestResponse get(String[][] headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setRequestMethod("GET");
        if (headers != null) {
            for (String[] h : headers) {
                conn.setRequestProperty(h[0], h[1]);
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new RestResponse(in.readAllBytes());
        } finally {
            conn.disconnect();
        }
    }
}
