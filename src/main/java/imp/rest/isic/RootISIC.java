package imp.rest.isic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class RootISIC {

    /**
     * POSTs the JSON body to addres + method with HTTP Basic auth and parses the answer as a JSON
     * object; an HTTP error status throws an IOException.
     */
    public static JSONObject osoby(String addres, String method, String body, String user, String pass) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(addres + method).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        // User and password are joined by ':' and Base64-encoded from UTF-8; "a" and "b" give
        // "Basic YTpi".
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw, so no error body is parsed; disconnect
        // runs on both paths.
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }
}
