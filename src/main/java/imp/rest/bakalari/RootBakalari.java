/*
 * Calls a REST endpoint with HTTP Basic authentication and asks for a chosen set of fields,
 * returning the response unchanged.
 */
package imp.rest.bakalari;

import imp.rest.RestConnection;
import imp.rest.RestResponse;

import java.io.IOException;
import java.util.Base64;

public class RootBakalari {
        
    public static RestResponse osobyGet(String addres, String att, String puser, String ppassword) throws IOException{
        // The credentials are joined as `user:password` and encoded in Base64. `getBytes()` uses
        // the platform default charset.
        byte[] encodedPass = Base64.getEncoder().encode((puser+":"+ppassword).getBytes());
        
        String [][] pathParams = new String[][] {};
        // `att` is sent as the `Fields` query parameter, and no path parameters are used.
        String [][] queryParams = new String[][] { {"Fields",att}};
        String [][] auth = new String[][] { {"Authorization","Basic "+new String(encodedPass)} };
        
        RestConnection conn = new RestConnection(addres, pathParams, queryParams);
        return (conn.get(auth));
    }
}
