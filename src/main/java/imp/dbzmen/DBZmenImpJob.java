/*
 * Runs as a Quartz job that hands queued change rows from the MySQL table imp_zmen to BoIm in
 * groups and records each row's progress in its stav column. execute opens the source connection
 * through getConnection and loads the select text through readFile. It then moves rows still in
 * state 2 to state 5 before walking the result. Each row is sent and marked 2; when the per-group
 * counter reaches the row's pocet value, the group is committed under its id_str and the commit
 * status is written to that id_str's rows still in state 2. All sends and commits of one run share
 * one run token and one time string.
 */
package imp.dbzmen;

import imp.BoIm;
import imp.CommitResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz does not start a second run of this job definition while one is still executing, so two
 * runs do not interleave their state updates on the same rows.
 */
@DisallowConcurrentExecution
public class DBZmenImpJob implements Job{
    private final Logger logger = Logger.getLogger(DBZmenImpJob.class);

    /**
     * Metoda execute()
     * spoustena pri behu planovace (Quartz)
     */

    @Override
    public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
        logger.info("DbZmenImpJob run ...");

        Connection cn_source = null;

        try{
            cn_source = getConnection("source");
            Statement stmt_source = cn_source.createStatement();
            // Marks one row by its id; used to set state 2 right after that row is sent.
            PreparedStatement stmt_upd_stav = cn_source.prepareStatement("UPDATE imp_zmen SET stav = ?, cas = ? WHERE id = ?");
            // Moves every row in one state to another; used once per run to turn rows left in
            // state 2 into state 5.
            PreparedStatement stmt_upd_stav_prep = cn_source.prepareStatement("UPDATE imp_zmen SET stav = ?,cas = ? WHERE stav = ?");
            // Writes the commit outcome only to rows of one id_str that are still in state 2, so
            // rows in other states, including those moved to 5 at the start, keep their value.
            PreparedStatement stmt_upd_stav_final = cn_source.prepareStatement("UPDATE imp_zmen SET stav = ?,cas = ? WHERE id_str = ? and stav = ?");

            try{

                // Nacitani dat ze source databaze - odstranim chybovy stav a vyberu data

                // NACITANI DAT ZE ZMEN - evidence zdroj
                String query = readFile(BoIm.class.getResourceAsStream("/imp/dbzmen/dbzmen.sql"));

                // The query text is taken from the resource as it stands, with no parameters
                // bound, and it runs before the state-2 reset below.
                ResultSet rs = stmt_source.executeQuery(query);

                int cur_count = 0;
                // token_s ties every send and commit of this run together; token_skup names the
                // current group and is replaced whenever a group ends.
                String token_s = BoIm.randomToken();
                String token_skup = BoIm.randomToken();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // One formatted time is reused for every send and commit, so all entries of a run
                // carry the same time string.
                String dTime_s = dateFormat.format(new Date());

                CommitResult commitStr = null;

                // Zaznamy, ktere zustaly ve stavu 2, prevedu do stavu 5
                stmt_upd_stav_prep.clearParameters();
                stmt_upd_stav_prep.setInt(1, 5);
                stmt_upd_stav_prep.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt_upd_stav_prep.setInt(3, 2);
                // Runs before any row of this run is set to 2, so only rows already in state 2
                // when the loop begins end up in state 5.
                stmt_upd_stav_prep.executeUpdate();

                while (rs.next()) {
                    // A failure on one row is only logged and the loop goes on; the row then stays
                    // in state 2, and the counter has already been raised. When the failed row was
                    // the last of its group, the group is left uncommitted and the count starts
                    // again for the next group.
                    try{
                        // The counter counts rows since the last group end: with pocet 3, the
                        // first two rows are only sent and the third triggers the commit. This
                        // only matches the groups when the query returns each group's rows one
                        // after another.
                        cur_count++;
                        logger.info("ADD:");
                        BoIm.sendToBonapSkup(BoIm.getProp().getProperty("dbzmen_id")
                                                , rs.getString("id_str"), rs.getString("id_pole")
                                                , rs.getString("hod_pole")
                                                , null, null, dTime_s, 1
                                                , token_s, token_skup);

                        // Po zapsani radku do skupiny je potreba updatovat zdrojovou databazi (2 ve stavu)

                        stmt_upd_stav.clearParameters();
                        stmt_upd_stav.setInt(1, 2);
                        stmt_upd_stav.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                        stmt_upd_stav.setInt(3, rs.getInt("id"));
                        // State 2 means sent but not yet committed; the final update later picks
                        // exactly these rows of the group.
                        stmt_upd_stav.executeUpdate();

                        if (cur_count == rs.getInt("pocet")){
                            cur_count = 0;
                            token_skup = BoIm.randomToken();
                            logger.info("COMMIT:");
                            // COMMIT Vlastni zaznam
                            commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("dbzmen_id")
                                                                                    , rs.getString("id_str")
                                                                                    , BoIm.getProp().getProperty("dbzmen_priority"), dTime_s
                                                                                    , token_s);

                            // Updatuju zdrojovou databazi podle vysledku bonapu
                            stmt_upd_stav_final.clearParameters();
                            // The status returned by the commit becomes the stored stav, alongside
                            // the values 2 and 5 used by this job.
                            stmt_upd_stav_final.setInt(1, commitStr.getStatus());
                            stmt_upd_stav_final.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                            stmt_upd_stav_final.setString(3, rs.getString("id_str"));
                            stmt_upd_stav_final.setInt(4, 2);

                            stmt_upd_stav_final.executeUpdate();
                        }
                    }
                    catch (Exception ex) {
                        logger.error(ex);
                        if (cur_count == rs.getInt("pocet")){
                            cur_count = 0;
                            token_skup = BoIm.randomToken();
                        }
                    }
                }

                logger.info("DbZmenImpJob closing ...");

            } catch (SQLException e) {
                logger.error(e);
            } finally {
                // Under JDBC, closing stmt_source also closes the ResultSet it produced.
                if (stmt_source != null) { stmt_source.close(); }
                if (stmt_upd_stav != null) { stmt_upd_stav.close(); }
                if (stmt_upd_stav_prep != null) { stmt_upd_stav_prep.close(); }
                if (stmt_upd_stav_final != null) { stmt_upd_stav_final.close(); }

            }
        } catch (Exception ex) {
            // Any failure, including one to connect or to load the query, is only logged; execute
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


    //  Konfigurace pripojeni do SQL databazi
    //------------------------------------------------------------------------------------------------------------------
    private Connection getConnection(String connectTo) throws SQLException, ClassNotFoundException, IOException {

        Connection conn = null;
        String dbms = "";
        String serverName = "";
        String portNumber = "";
        String dbName = "";
        String usr_name = "";
        String usr_password = "";
        String dbProperties = "";
        
        // Only the name source is configured; any other name leaves dbms empty, no connection is
        // opened and null is returned.
        if (connectTo.equals("source")){
            dbms = "mysql";
            serverName = BoIm.getProp().getProperty("dbzmen_conn_source_db_serverName");
            portNumber = BoIm.getProp().getProperty("dbzmen_conn_source_db_portNumber");
            dbName = BoIm.getProp().getProperty("dbzmen_conn_source_db_dbName");
            usr_name = BoIm.getProp().getProperty("dbzmen_conn_source_db_usr_name");
            usr_password = BoIm.getProp().getProperty("dbzmen_conn_source_db_usr_password");
            dbProperties = BoIm.getProp().getProperty("dbzmen_conn_source_db_properties");

        }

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
