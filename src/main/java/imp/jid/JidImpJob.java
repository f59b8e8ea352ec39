/*
 * Runs as a Quartz job that copies meal rows from a MySQL source to BoIm for a date window and
 * commits them as one batch. execute first reads the latest meal date through the lastJid query.
 * It then takes the window start from today plus an offset and the end from the later of that
 * latest date and the start plus a minimum span, and writes both into the jid query. It sends an
 * optional delete entry and a window entry, then one entry for each configured column of each row,
 * trimmed and optionally re-encoded, all under one run token.
 */
package imp.jid;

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
 * Quartz does not start a second run of this job definition while one is still executing.
 */
@DisallowConcurrentExecution
public class JidImpJob implements Job{
    private final Logger logger = Logger.getLogger(JidImpJob.class);

    /**
     * Metoda execute()
     * spoustena pri behu planovace (Quartz)
     */

    @Override
    public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
        logger.info("JidImpJob run ...");

        Connection cn_source = null;
        Connection cn_hash = null;

        try{
            cn_source = getConnection("source");
            Statement stmt_source = cn_source.createStatement();

            try{
                // Nacitani dat ze source databaze - odstranim chybovy stav a vyberu data
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Nastaveni - prislusna kodace per zaznam (textova pole pouze!)
                List<String> listFieldsNeedEncoding = null;
                // Re-encoding is on only when jid_encoding_use parses to 1; a missing or
                // non-numeric value throws here and ends the run before anything is sent. With the
                // field list *, the list stays null and every non-null field is re-encoded;
                // otherwise the comma-split names are matched exactly, so they must be written
                // without spaces.
                if(Integer.parseInt(BoIm.getProp().getProperty("jid_encoding_use")) == 1){

                    if (!BoIm.getProp().getProperty("jid_encoding_fields").equals("*")){
                        listFieldsNeedEncoding = new ArrayList(Arrays.asList(BoIm.getProp().getProperty("jid_encoding_fields").split(",")));
                    }
                }

                // NACITANI POSLEDNIHO DATA JIDLA
                String query = null;

                query = readFile(BoIm.class.getResourceAsStream("/imp/jid/lastJid.sql"));

                ResultSet rs = stmt_source.executeQuery(query);

                // If the query gives no rows or a NULL date, as from an empty table, the current
                // time is used; with more than one row, the last row's value wins.
                Date lastObjJid = new Date();
                while (rs.next()) {
                    try{
                        // The name of the column holding the latest date comes from the
                        // jid_jid_max_date setting.
                        Date maxDate = rs.getDate(BoIm.getProp().getProperty("jid_jid_max_date"));
                        if (maxDate != null) lastObjJid = maxDate;
                    }
                    catch (Exception ex) {
                        logger.error(ex);
                    }
                }

                // NACITANI DAT ZE JID - evidence zdroj
                query = readFile(BoIm.class.getResourceAsStream("/imp/jid/jid.sql"));

                SimpleDateFormat dateFormatDat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // The window start is today moved by jid_offset days; for example, today day 10
                // and offset -2 give day 8.
                cal.add(Calendar.DATE, Integer.parseInt(BoIm.getProp().getProperty("jid_offset")));

                Date startDate = cal.getTime();

                logger.info("Start date: " + dateFormatDat.format(startDate));

                // String.replace swaps every occurrence of :odDate for the quoted yyyy-MM-dd date,
                // so the query gets a literal rather than a bound parameter.
                query = query.replace(":odDate", '\'' + dateFormatDat.format(startDate) + '\'');

                // cal now holds the start plus jid_minD days, the earliest end the window may
                // have.
                cal.add(Calendar.DATE, Integer.parseInt(BoIm.getProp().getProperty("jid_minD")));

                logger.info("Min date: " + dateFormatDat.format(cal.getTime()));
                logger.info("Last jidlo date: " + dateFormatDat.format(lastObjJid));

                Date endDate = lastObjJid;

                // The end is the later of the two: with start day 8 and minD 14 the floor is day
                // 22, so a latest meal on day 25 gives end 25 and one on day 20 gives end 22. When
                // the lastJid query found no date, the latest date is the current time.
                if (cal.getTime().after(lastObjJid)){
                    endDate = cal.getTime();
                }

                logger.info("End date: " + dateFormatDat.format(endDate));

                query = query.replace(":doDate", '\'' + dateFormatDat.format(endDate) + '\'');

                // Naplneni objektu JID

                String token_s = BoIm.randomToken();
                Boolean doCommit = false;
                // A field that cannot be read or sent leaves the whole run uncommitted.
                Boolean fieldsOk = true;
                String dTime_s = dateFormat.format(new Date());

                //Zapisuju prvni operace

                if(Integer.parseInt(BoIm.getProp().getProperty("jid_del_before")) == 1){

                    BoIm.sendToBonapSkup(BoIm.getProp().getProperty("jid_id")
                            , ""
                            , "jid_del"
                            , ""
                            ,dateFormatDat.format(startDate), dateFormatDat.format(endDate)
                            , dTime_s, 1
                            , token_s, BoIm.randomToken());

                    doCommit = true;
                }

                // The window entry is always sent and doCommit is set right after it, so the final
                // commit depends on fieldsOk.
                BoIm.sendToBonapSkup(BoIm.getProp().getProperty("jid_id")
                        , ""
                        , "jid_oddo"
                        , ""
                        ,dateFormatDat.format(startDate), dateFormatDat.format(endDate)
                        , dTime_s, 1
                        , token_s, BoIm.randomToken());

                doCommit = true;

                // Running a new query on the same Statement closes the lastJid result set under
                // JDBC; that set has already been fully read.
                rs = stmt_source.executeQuery(query);

                // Seznam poli, ktera se odesilaji
                List<String> listFields = new ArrayList(Arrays.asList(BoIm.getProp().getProperty("jid_use_fields").split(",")));

                while (rs.next()) {
                    // Definuju si listIterator abych mohl iterovat nastavene fieldy, ktere jsou v DB
                    ListIterator listIterFields = null;
                    String fieldKey = "";
                    String fieldValue = "";

                    try{

                        // Pro jednotlive polozky jedu iterator seznamu
                        listIterFields = listFields.listIterator();
                        // A new group token per row keeps all fields of one meal row in one group,
                        // while token_s still ties them to the run.
                        String token_skup = BoIm.randomToken();

                        while (listIterFields.hasNext()) {
                            try{
                                // Ukladam klic (server-value)
                                fieldKey = listIterFields.next().toString();
                                fieldValue = rs.getString(fieldKey);

                                // A NULL column skips trimming and re-encoding and is sent as
                                // null.
                                if (fieldValue != null){
                                    // Leading and trailing whitespace is stripped only from values
                                    // longer than one character: " x " becomes "x", while a single
                                    // space stays as it is.
                                    if (fieldValue.length() > 1) {
                                        fieldValue = fieldValue.replaceAll("^\\s+", "");
                                        fieldValue = fieldValue.replaceAll("\\s+$", "");
                                    }

                                    // The * test comes first and short-circuits, so the null field
                                    // list is not consulted in that case. The value's bytes in the
                                    // source charset are read back as the destination charset; an
                                    // unknown charset name throws and fails this field.
                                    if(Integer.parseInt(BoIm.getProp().getProperty("jid_encoding_use")) == 1){
                                        if (BoIm.getProp().getProperty("jid_encoding_fields").equals("*") || listFieldsNeedEncoding.contains(fieldKey)){
                                            // Pokud se jedna o hodnotu, kterou chci menit z prislusneho zdroje
                                            fieldValue = new String(fieldValue.getBytes(BoIm.getProp().getProperty("jid_encoding_source"))
                                                    , BoIm.getProp().getProperty("jid_encoding_destination"));
                                        }
                                    }
                                }

                                logger.info("ADD:");
                                // Each field becomes its own entry keyed by the column name, with
                                // an empty id_str and no date pair.
                                BoIm.sendToBonapSkup(BoIm.getProp().getProperty("jid_id")
                                        , ""
                                        , fieldKey
                                        , fieldValue
                                        , null, null, dTime_s, 1
                                        , token_s, token_skup);

                                doCommit = true;

                            } catch (Exception ex){
                                // The error is logged with the column name and the loop goes on to
                                // the next field, so one bad field does not stop the rest of the
                                // row.
                                logger.error(fieldKey + ":" + ex);
                                fieldsOk = false;
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Errors outside a single field only end work on the current row; the next
                        // row is still read.
                        logger.error(ex);
                    }
                }

                // A single commit covers all entries sent in this run under token_s, so a failed
                // field does not get the range deleted and refilled with half the meals.
                if (doCommit && fieldsOk){
                    // COMMIT Vlastni zaznam
                    logger.info("COMMIT:");
                    // The commit carries the configured priority together with the run token and
                    // the shared time string.
                    BoIm.commitJidToBonap(  BoIm.getProp().getProperty("jid_id")
                            , BoIm.getProp().getProperty("jid_priority"), dTime_s
                            , token_s);
                }

                logger.info("JidImpJob closing ...");

            } catch (SQLException e) {
                logger.error(e);
            } finally {
                if (stmt_source != null) { stmt_source.close(); }
            }
        } catch (Exception ex) {
            // Any failure, including one to connect or to load a query, is only logged; execute
            // never throws, so Quartz treats each run as finished.
            logger.error(ex);
        } finally {
            try {
                // The connection is closed even after an earlier failure, which under JDBC also
                // releases statements that were not closed above.
                if (cn_source != null) {cn_source.close();}
            } catch (SQLException ex){
                logger.error(ex);
            }

        }
    }

    private Connection getConnection(String connectTo) throws SQLException, ClassNotFoundException, IOException {

        Connection conn = null;
        String dbms = "";
        String serverName = "";
        String portNumber = "";
        String dbName = "";
        String usr_name = "";
        String usr_password = "";
        String dbProperties = "";
        
        // For source, the settings come from the jid_conn_source_db_ keys and the connection is
        // opened as MySQL.
        if (connectTo.equals("source")){
            dbms = "mysql";
            serverName = BoIm.getProp().getProperty("jid_conn_source_db_serverName");
            portNumber = BoIm.getProp().getProperty("jid_conn_source_db_portNumber");
            dbName = BoIm.getProp().getProperty("jid_conn_source_db_dbName");
            usr_name = BoIm.getProp().getProperty("jid_conn_source_db_usr_name");
            usr_password = BoIm.getProp().getProperty("jid_conn_source_db_usr_password");
            dbProperties = BoIm.getProp().getProperty("jid_conn_source_db_properties");
        }

        if (connectTo.equals("hash")){
            dbms = "mssql";
            serverName = BoIm.getProp().getProperty("jid_conn_hash_db_serverName");
            portNumber = BoIm.getProp().getProperty("jid_conn_hash_db_portNumber");
            dbName = BoIm.getProp().getProperty("jid_conn_hash_db_dbName");
            usr_name = BoIm.getProp().getProperty("jid_conn_hash_db_usr_name");
            usr_password = BoIm.getProp().getProperty("jid_conn_hash_db_usr_password");
            dbProperties = BoIm.getProp().getProperty("jid_conn_hash_db_properties");
        }

        // A connection is opened only for mysql settings; otherwise null is returned. The
        // properties value is appended to the URL as it stands, so it must bring its own leading ?
        // separator.
        if (dbms.equals("mysql")) {
            Properties connectionProps = new Properties();
            connectionProps.put("user", usr_name);
            connectionProps.put("password", usr_password);

            conn = DriverManager.getConnection(
                    "jdbc:" + dbms + "://" +
                            serverName +
                            ":" + portNumber + "/" + dbName + dbProperties,
                    connectionProps);
        }
        
        logger.debug("Connected to " + connectTo + " database");

        return conn;
    }

    /**
     * Reads the stream as UTF-8 line by line and rejoins the lines with the platform line
     * separator, adding one after the last line too, then closes the reader and the stream with
     * it.
     */
    private String readFile(InputStream file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(file, "UTF-8"));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        while((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }
        reader.close();

        return stringBuilder.toString();
    }
}
