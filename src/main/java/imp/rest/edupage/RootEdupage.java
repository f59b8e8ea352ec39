/*
 * Calls a REST endpoint with an API key, a command name and a date shifted from today, and returns
 * the response.
 */
package imp.rest.edupage;

import imp.rest.RestConnection;
import imp.rest.RestResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RootEdupage {
    
    public static RestResponse edupageGet(String address, String apikey, String cmd, int dateDiff) throws IOException{
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance(); 
        // `dateDiff` moves the date from today: -1 gives yesterday and 0 gives today, formatted as
        // `yyyy-MM-dd`.
        cal.add(Calendar.DAY_OF_MONTH, dateDiff);
        String dTime_s = dateFormat.format(cal.getTime());  
        
        String[][] auth = {};
        String[][] pathParams = {};
        // The key and command are sent as query parameters, with no headers or path parameters.
        String[][] queryParams = {{"apikey", apikey}, {"cmd", cmd}, {"date", dTime_s}};        
        RestConnection conn = new RestConnection(address, pathParams, queryParams);
        return conn.get(auth);
    }
}
