package imp.rest.edookit;

import imp.rest.RestConnection;
import imp.rest.RestResponse;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RootEdookit {

    /**
     * GETs one resource of the attendance interface (tridy, zaci); the Auth header is the school's
     * mark and the hex HMAC-SHA1, keyed with the client key, of METHOD+PATH+TIME+PASSWORD joined by "+".
     */
    public static RestResponse edookitGet(String address, String resource, String client, String key, String mark, String password) throws Exception {
        String path = "/api/dochazka/v2/" + resource;
        // The same time string is signed and sent in com.edookit.Time, so the server can recompute
        // the HMAC from the headers.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(("GET+" + path + "+" + time + "+" + password).getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits: the 20-byte SHA-1 MAC gives 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        String[][] headers = {{"com.edookit.Client", client}, {"com.edookit.Time", time}, {"com.edookit.Auth", mark + ":" + hex}};
        return new RestConnection(address + path, new String[][] {}, new String[][] {}).get(headers);
    }
}
