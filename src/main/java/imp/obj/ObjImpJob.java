/*
 * Runs as a Quartz job that copies orders from a MySQL source into the remote system reached
 * through BoIm, one field at a time, and then commits them under one token. It reads the latest
 * stored date with lastJid.sql, builds a date window from today plus configured offsets, and puts
 * the window into the `:odDate` and `:doDate` placeholders of obj.sql. It can first send a delete
 * for that window, then sends every configured column of every result row, and commits only when
 * something was sent and no field failed. The connection and statement are opened at the start of
 * `execute` and closed in its finally blocks.
 */
package imp.obj;

import imp.BoIm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz does not start this job again while an earlier run of the same job detail is still
 * executing.
 */
@DisallowConcurrentExecution
public class ObjImpJob implements Job{
    private final Logger logger = Logger.getLogger(ObjImpJob.class);

    @Override
    public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
        logger.info("ObjImpJob run ...");
        Connection cn_source = null;
        try{

            cn_source = getConnection("source");
            
            Statement stmt_source = null;
            String query = "";

            try {

                stmt_source = cn_source.createStatement();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<String> listFieldsNeedEncoding = null;
                // The list is built only when encoding is on and the setting is not `*`; with `*`,
                // the check further down never reaches it. A value such as `name,city` splits into
                // two keys, and spaces around commas are not trimmed.
                if(Integer.parseInt(BoIm.getProp().getProperty("obj_encoding_use"))==1 && !BoIm.getProp().getProperty("obj_encoding_fields").equals("*")){
                    listFieldsNeedEncoding = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("obj_encoding_fields").split(",")));
                }

                //MAX last Jidlo date
                query = readFile(BoIm.class.getResourceAsStream("/imp/obj/lastJid.sql"));
                ResultSet rs = stmt_source.executeQuery(query);     

                // If the query returns no rows or a NULL date, as from an empty table, this stays at
                // the current time; with several rows the last row's value wins.
                Date lastObjJid = new Date();         
                while (rs.next()) {
                    try{
                        // The column name comes from `obj_jid_max_date`, and `getDate` keeps only
                        // the date part.
                        Date maxDate = rs.getDate(BoIm.getProp().getProperty("obj_jid_max_date"));
                        if(maxDate != null) lastObjJid = maxDate;
                    }catch(Exception ex){
                        logger.error(ex);
                    }
                }
                
                query = readFile(BoIm.class.getResourceAsStream("/imp/obj/obj.sql"));

                SimpleDateFormat dateFormatDat = new SimpleDateFormat("yyyy-MM-dd");

                Calendar cal = Calendar.getInstance(); 
                cal.setTime(new Date()); 
                // `obj_offset` may be negative: on the 10th, an offset of -3 makes the start the
                // 7th.
                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(BoIm.getProp().getProperty("obj_offset")));

                Date startDate = cal.getTime();
                logger.info("Start date: "+dateFormatDat.format(startDate));
                // `replace` swaps every occurrence of the placeholder for a quoted `yyyy-MM-dd`
                // literal.
                query = query.replace(":odDate", "'"+dateFormatDat.format(startDate)+"'");

                // The calendar still holds the start date, so `obj_minD` counts from there: offset
                // -3 and minD 14 on the 10th give a minimum of the 21st.
                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(BoIm.getProp().getProperty("obj_minD")));

                logger.info("Min date: "+dateFormatDat.format(cal.getTime()));
                logger.info("Last jidlo date: "+dateFormatDat.format(lastObjJid));

                Date endDate = lastObjJid;
                // The end is the later of the minimum date and the last stored date, so the window
                // never ends before the minimum.
                if(cal.getTime().after(lastObjJid)) endDate = cal.getTime();

                logger.info("End date: "+dateFormatDat.format(endDate));
                query = query.replace(":doDate", "'"+dateFormatDat.format(endDate)+"'");

                // `token_s` ties the whole run to one commit, while each row gets its own
                // `token_skup` below to group its fields.
                String token_s = BoIm.randomToken();
                Boolean doCommit = false;
                // A field that cannot be read or sent leaves the whole run uncommitted.
                Boolean fieldsOk = true;
                // The timestamp is taken once, so the delete, every field and the commit all carry
                // the same value.
                String dTime_s = dateFormat.format(new Date());

                //DELETE
                if(Integer.parseInt(BoIm.getProp().getProperty("obj_del_before"))==1){
                    // Sends a delete for the same start and end dates as the query, under its own
                    // random sub-token.
                    BoIm.sendToBonapSkup(BoIm.getProp().getProperty("obj_id"), "", "obj_del", "", dateFormatDat.format(startDate), dateFormatDat.format(endDate), dTime_s, 1, token_s, BoIm.randomToken());
                    doCommit = true;    
                }

                rs = stmt_source.executeQuery(query);

                // Field names are used as column labels in the result set and are sent in this
                // order.
                List<String> listFields = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("obj_use_fields").split(",")));

                while (rs.next()) {
                    try{
                        // A fresh iterator per row restarts the field list for every row.
                        ListIterator listIterFields = listFields.listIterator();

                        String fieldKey = "";
                        String fieldValue = "";

                        String token_skup = BoIm.randomToken();

                        while(listIterFields.hasNext()){
                            try{
                                fieldKey = listIterFields.next().toString();
                                // A name that is not a column of the result makes `getString`
                                // throw, and the catch below handles it for that field only.
                                fieldValue = rs.getString(fieldKey);

                                if(fieldValue != null){
                                    //trim whitespace
                                    if(fieldValue.length()>1){
                                        fieldValue = fieldValue.replaceAll("^\\s+","");
                                        fieldValue = fieldValue.replaceAll("\\s+$","");
                                    }

                                    if(Integer.parseInt(BoIm.getProp().getProperty("obj_encoding_use"))==1 && (BoIm.getProp().getProperty("obj_encoding_fields").equals("*") || listFieldsNeedEncoding.contains(fieldKey))){
                                        // The bytes in the source charset are read back as the
                                        // destination charset; an unknown charset name throws and
                                        // counts as a failed field.
                                        fieldValue = new String(fieldValue.getBytes(BoIm.getProp().getProperty("obj_encoding_source")), BoIm.getProp().getProperty("obj_encoding_destination"));
                                    }
                                }
                                logger.info("ADD:");
                                // A SQL NULL skips trimming and encoding and is sent as a null
                                // value.
                                BoIm.sendToBonapSkup(BoIm.getProp().getProperty("obj_id"), "", fieldKey, fieldValue, null, null, dTime_s, 1, token_s, token_skup);
                                doCommit = true;
                            }catch(Exception ex){
                                // A failing field is logged and skipped; the other fields of the
                                // row are still sent, but nothing is committed.
                                logger.error(fieldKey+":"+ex);
                                fieldsOk = false;
                            }
                        }
                    }catch(Exception ex){
                        // Catches anything thrown outside the field loop for one row, so the
                        // remaining rows are still read.
                        logger.error(ex);
                    }
                }

                // Commit only when something was sent or deleted, so an empty run leaves nothing
                // to commit, and only when every field was read, so the window is not deleted and
                // refilled with half the orders.
                if(doCommit==true && fieldsOk==true){
                    logger.info("COMMIT:");
                    BoIm.commitObjToBonap(BoIm.getProp().getProperty("obj_id"), BoIm.getProp().getProperty("obj_priority"), dTime_s, token_s);
                }

                logger.info("ObjImpJob closing ...");
            } catch (SQLException e ) { 
                logger.error(e);
            } finally { 
                if (stmt_source != null) { 
                    stmt_source.close(); 
                } 
            }
        }catch(Exception ex){
            logger.error(ex);
        }
        finally{
            try{
                if(cn_source!=null){
                    cn_source.close();
                }
            }catch(SQLException ex){
                logger.error(ex);
            }
        }
    }


    /**
     * Only the name `source` fills in settings; any other name leaves `dbms` empty, and the method
     * returns null.
     */
    private Connection getConnection(String connectTo) throws SQLException, ClassNotFoundException, IOException { 
        Connection conn         = null; 
        String dbms             = ""; 
        String serverName       = ""; 
        String portNumber       = ""; 
        String dbName           = ""; 
        String usr_name         = ""; 
        String usr_password     = ""; 
        String dbProperties     = "";     
        
        if(connectTo.equals("source")){
            dbms            = "mysql";
            serverName      = BoIm.getProp().getProperty("obj_conn_source_db_serverName");
            portNumber      = BoIm.getProp().getProperty("obj_conn_source_db_portNumber");
            dbName          = BoIm.getProp().getProperty("obj_conn_source_db_dbName");
            usr_name        = BoIm.getProp().getProperty("obj_conn_source_db_usr_name");
            usr_password    = BoIm.getProp().getProperty("obj_conn_source_db_usr_password");
            dbProperties    = BoIm.getProp().getProperty("obj_conn_source_db_properties");
        } 
                   
        if(dbms.equals("mysql")){
            Properties connectionProps = new Properties(); 
            connectionProps.put("user", usr_name); 
            connectionProps.put("password", usr_password); 
            
            // `dbProperties` is appended to the URL as it stands, so it has to carry its own
            // separator, for example `?useSSL=false`.
            conn = DriverManager.getConnection("jdbc:"+dbms+"://"+serverName+":"+portNumber+"/"+dbName+dbProperties,connectionProps); 
        } 
        logger.debug("Connected to "+connectTo+" database");          
        return conn; 
    } 


    /**
     * Every line, the last included, ends with the platform line separator; the reader is closed
     * here.
     */
    private String readFile( InputStream file ) throws IOException { 
        // The stream is decoded as UTF-8 whatever the platform default is.
        BufferedReader reader = new BufferedReader( new InputStreamReader(file, "UTF-8")); 
        String         line = null; 
        StringBuilder  stringBuilder = new StringBuilder(); 
        String         ls = System.getProperty("line.separator"); 
        while( ( line = reader.readLine() ) != null ){ 
            stringBuilder.append( line ); 
            stringBuilder.append( ls ); 
        } 
        reader.close(); 
        return stringBuilder.toString(); 
    } 
    
                  
}
