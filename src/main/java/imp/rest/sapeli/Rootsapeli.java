/*
 * Sends one GET request to the Sapeli service and returns its response. osobyPpvjsp puts six
 * caller values into the query string, builds a RestConnection, waits one second through sleep,
 * then calls get.
 */
package imp.rest.sapeli;

import imp.rest.RestConnection;
import imp.rest.RestResponse;

import java.io.IOException;

public class Rootsapeli {
    private static void sleep(long millis)                                                               { 
        // An interruption ends the pause early and is passed on by setting the interrupt flag again.
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } 
    }
    
    public static RestResponse osobyPpvjsp(String addres, String format, 
                                           String osobaFilter, String ppvFilter, String att, String oruser, String orpassword) 
                                           throws IOException                                                         {
        // No path parameters are used. Every value, including oruser and orpassword, is sent as a
        // query parameter under the name paired with it here.
        String [][] pathParams = {  };
        String [][] queryParams = { {"Format", format},
                                    {"OsobaFilter", osobaFilter},
                                    {"PpvFilter", ppvFilter},
                                    {"att", att},
                                    {"oruser", oruser},
                                    {"orpassword", orpassword}
        
                                  };
        RestConnection conn = new RestConnection(addres, pathParams, queryParams);
        // The one-second pause falls between building the connection and sending the request. An
        // interrupt shortens the pause, but get is still called.
        sleep(1000);
        return conn.get(null);
    }
}
