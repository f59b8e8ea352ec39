/*
 * Keeps a response body as raw bytes and decodes it as UTF-8 text on demand.
 */
package imp.rest;

import java.nio.charset.StandardCharsets;

public class RestResponse {
    private final byte[] data;

    public RestResponse(byte[] data) {
        this.data = data;
    }

    public String getDataAsString() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
