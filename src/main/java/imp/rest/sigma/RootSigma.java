package imp.rest.sigma;

import imp.rest.RestConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;

public class RootSigma {

    /**
     * GETs addres with HTTP Basic auth and parses the answer as a JSON array of persons.
     */
    public static JSONArray osoby(String addres, String user, String pass) throws IOException {
        // The same Basic header as RootISIC: "user:pass" as UTF-8, Base64-encoded.
        String[][] auth = {{"Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8))}};
        RestConnection conn = new RestConnection(addres, new String[][] {}, new String[][] {});
        // The whole answer must be a JSON array; an object or an empty answer makes the JSONArray
        // constructor throw.
        return new JSONArray(conn.get(auth).getDataAsString());
    }
}
