/*
 * Runs as a Quartz job that mirrors records from the Sapeli service into BoIm and sends only
 * values that changed. execute fetches one XML response through Rootsapeli, builds each record's
 * id_str and field values from configured element names, and compares each value's hash with its
 * imp_hash row. Changed or unconfirmed values go out through BoIm.sendToBonap, followed by one
 * commitToBonap per record, and the hash and attempt count are then stored. Each id_str that is
 * seen gets zprac = 1. Ids still at 0 are then sent as deletions, and last of all every row is
 * reset to 0.
 */
package imp.rest.sapeli;

import imp.BoIm;
import imp.CommitResult;
import imp.rest.RestResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Quartz will not run two instances of this job definition at the same time, so one run's zprac
 * marks and the final reset cannot interleave with another run's.
 */
@DisallowConcurrentExecution
public class SapeliImpJob implements Job { 
    private final Logger logger = Logger.getLogger(SapeliImpJob.class);

	/**
	 * Every exception is caught, either inside or by the outermost catch, and logged. Quartz
	 * therefore never receives a JobExecutionException from this method.
	 */
	public void execute(JobExecutionContext jExeCtx) throws JobExecutionException { 
        try {
            logger.info("SapeliImpJob run ...");

            BufferedReader br = null;
            String dTime_s;
            // Timestamps passed to sendToBonap and commitToBonap are formatted in Prague time,
            // whatever the JVM's default zone is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

            // These are declared outside the processing block so that its finally can close
            // whatever was opened before a failure.
            Connection cn_hash = null;
            PreparedStatement stmt_hash_sel = null;
            PreparedStatement stmt_hash_upd = null;  
            PreparedStatement stmt_hash_ins = null;
            PreparedStatement stmt_hash_all_sel = null;
            PreparedStatement stmt_hash_all_upd = null;
            PreparedStatement stmt_hash_all_del = null;
            PreparedStatement stmt_hash_all_upd_d = null;
            PreparedStatement stmt_hash_all_u = null;

            RestResponse result = null;
            try {
                String addres = BoIm.getProp().getProperty("sapeli_srv_addres");
                String format = BoIm.getProp().getProperty("sapeli_srv_format");
                String osobaFilter = BoIm.getProp().getProperty("sapeli_srv_osobaFilter");
                String ppvFilter = BoIm.getProp().getProperty("sapeli_srv_ppvFilter");
                String att = BoIm.getProp().getProperty("sapeli_srv_att");
                String oruser = BoIm.getProp().getProperty("sapeli_srv_oruser");
                String orpassword = BoIm.getProp().getProperty("sapeli_srv_orpassword");

                // Installs a JVM-wide default cookie handler that accepts all cookies, so the
                // service's session cookies are kept by HttpURLConnection-based requests. A new
                // handler replaces the old one on each run.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

                result = Rootsapeli.osobyPpvjsp(addres, format, osobaFilter, ppvFilter, att, oruser, orpassword);
            } catch (final Exception ex) {
                logger.error("Exception in retrieving data from server "+ex);
                return;
            }
            if (result == null) {
                return;
            }

            logger.info("Data found, processing...");

            try {
                // Opens the database that holds imp_hash. Every statement below filters on zdroj =
                // sapeli_id, so several sources can share the table.
                cn_hash = getConnection("hash");

                // The three per-field statements address one row, keyed by id_str, field name
                // (id_pole) and source. pokus holds the number of unconfirmed send attempts.
                stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
                stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
                stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj) VALUES (?,?,?,?,?)");

                // Covers ids that were not seen this run, one row per id_str. The smallest pokus_d
                // of its rows serves as the deletion attempt count.
                stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
                stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
                stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
                stmt_hash_all_upd_d = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
                stmt_hash_all_u = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ? WHERE zdroj = ?");

                BoIm.checkHashTable(cn_hash);

                String id_strFields = "";
                String id_strSep = "";
                ListIterator listIterFields = null;
                ListIterator listIterFields2 = null;
                List<String> listFieldsID = null;
                ArrayList<String[]> loadedFields = new ArrayList<String[]>();
                ArrayList<String[]> changedFields;
                List<String> listFieldsCh = null;
                String id_s;
                try {
                    // sapeli_use_fields holds ';'-separated entries of the form
                    // names:id_pole[:separator], where names is a comma list of element names. For
                    // example, "cislo:id_str;jmeno,prijmeni:cele:-" makes the key from cislo and
                    // stores field cele as jmeno-prijmeni. An entry without ':' throws here, and
                    // the run ends.
                    List<String> listFields = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("sapeli_use_fields").split(";")));
                    listIterFields = listFields.listIterator();
                    while(listIterFields.hasNext()) {
                        List<String> listFields2 = new ArrayList<String>(Arrays.asList(listIterFields.next().toString().split(":")));
                        listIterFields2 = listFields2.listIterator();

                        String attri = listIterFields2.next().toString();
                        String id_field = listIterFields2.next().toString();
                        String aSep = "";
                        if (listIterFields2.hasNext()) aSep = listIterFields2.next().toString();
                        // The entry whose id_pole is id_str defines the record key. Every other
                        // entry is kept as {id_pole, separator, names}.
                        if (id_field.equals("id_str")) {
                            id_strFields = attri;
                            id_strSep = aSep;
                        } else {
                            loadedFields.add(new String[]{id_field,aSep,attri});
                        }
                    }
                    // Without an id_str entry, no record could be keyed. The run stops, and the
                    // finally below still closes the connection.
                    if (id_strFields.equals("")) {
                        logger.error("id_str field not properly defined");
                        return;
                    }
                    listFieldsID = new ArrayList<String>(Arrays.asList(id_strFields.split(",")));
                } catch (final Exception ex) {
                    logger.error("Exception in loadding fileds definition "+ex);
                    return;
                }

                // These features stop the parser from resolving external entities and from loading
                // an external DTD named in the response.
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // The whole body is parsed at once. A parse failure reaches the outer catch, so
                // neither the deletion pass nor the reset runs.
                Document doc = dBuilder.parse(new InputSource(new StringReader(result.getDataAsString())));

                XPathFactory xpathfactory = XPathFactory.newInstance();
                XPath xpath = xpathfactory.newXPath();
                XPathExpression expr = null;
                Object resultO = null;


                String k_val;
                String fInsertOrUpdate;
                String token_s;

                int last_count;
                int max_count;

                Boolean addTo;
                CommitResult commitStr;

                // get records from XML
                NodeList nList = doc.getElementsByTagName(BoIm.getProp().getProperty("sapeli_gen_element"));
                logger.info("Loaded "+nList.getLength());
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    // XPath evaluations run against a deep copy of each matched element. The ".//"
                    // paths search only that record's descendants.
                    Node nNode = nList.item(temp).cloneNode(true);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        try { // obtain id_str
                            id_s = "";
                            changedFields = new ArrayList<String[]>();
                            listIterFields = listFieldsID.listIterator();
                            while(listIterFields.hasNext()) {
                                // Evaluating as STRING yields the text of the first matching
                                // descendant, or "" when none exists. For names "a,b", separator
                                // "-" and values 12 and 7, the key becomes "12-7-" and then
                                // "12-7".
                                expr = xpath.compile(".//"+listIterFields.next().toString()+"/text()");
                                resultO = expr.evaluate(nNode, XPathConstants.STRING);
                                id_s = id_s + resultO + id_strSep;
                            }
                            // Drops the last separator; id "x-" becomes "x", and "--" from missing
                            // parts becomes empty. With an empty separator the string stays unchanged.
                            id_s = removeLastSubstring(id_s, id_strSep);
                            // Surrounding whitespace is trimmed only when the key is longer than
                            // one character.
                            if (id_s != null && id_s.length() > 1) {id_s = id_s.replaceAll("^\\s+", "");id_s = id_s.replaceAll("\\s+$", "");}
                            if (id_s.equals("")) {
                                logger.error("Empty id_str field, skip ("+temp+")");
                                continue;
                            }
                            // All fields of one record share this timestamp and random token, so
                            // their sendToBonap calls and the record's commitToBonap carry the
                            // same pair.
                            dTime_s = dateFormat.format(new Date());
                            token_s = BoIm.randomToken();
                            listIterFields = loadedFields.listIterator();
                            while(listIterFields.hasNext()) {
                                try {
                                    String[] cy = (String[]) listIterFields.next();
                                    k_val = "";
                                    listFieldsCh = new ArrayList<String>(Arrays.asList(cy[2].split(",")));
                                    listIterFields2 = listFieldsCh.listIterator();
                                    while(listIterFields2.hasNext()) {
                                        expr = xpath.compile(".//"+listIterFields2.next().toString()+"/text()");
                                        resultO = expr.evaluate(nNode, XPathConstants.STRING);
                                        // Values are built the same way as the key. With names
                                        // "x,y", separator " " and y missing, this gives "X " and
                                        // then "X". An empty last part with more parts, as in
                                        // "a--", keeps one separator: "a-".
                                        k_val = k_val + resultO + cy[1];
                                    }
                                    k_val = removeLastSubstring(k_val, cy[1]);
                                    addTo = true;
                                    fInsertOrUpdate = "1";//je to insert (nebo hash pro dane id_str a id_pole neexistoval)
                                    max_count = 0;
                                    if (k_val != null && k_val.length() > 1) {k_val = k_val.replaceAll("^\\s+", "");k_val = k_val.replaceAll("\\s+$", "");}
                                    // When sapeli_allow_empty_field is 0, an empty value is
                                    // neither sent nor stored, and any existing hash row is left
                                    // as it is. A missing or non-numeric property throws, and the
                                    // per-field catch logs it, so that field is skipped.
                                    if (Integer.parseInt(BoIm.getProp().getProperty("sapeli_allow_empty_field")) == 0) {
                                        if (k_val.matches("")) {
                                            logger.debug("Empty "+cy[0]+" id_str:"+id_s);
                                            continue;
                                        }
                                    }
                                    stmt_hash_sel.clearParameters();
                                    stmt_hash_sel.setString(1, id_s);
                                    stmt_hash_sel.setString(2, cy[0]);
                                    stmt_hash_sel.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                                    ResultSet rs_has = stmt_hash_sel.executeQuery();
                                    // A value is sent when no row exists, when its hash differs,
                                    // or when the hash matches but pokus is still nonzero. For
                                    // example, an unchanged value with stored pokus 2 is resent
                                    // with attempt 3. Only a matching hash with pokus 0 is
                                    // skipped.
                                    if (rs_has.next()) {
                                        fInsertOrUpdate = "2";//je to update
                                        String hash = rs_has.getString("hash");
                                        max_count = rs_has.getInt("pokus");
                                        if (hash.equals(BoIm.hashS(k_val))) {
                                            if (max_count == 0) {
                                                addTo=false;
                                            }
                                        }
                                    }
                                    if (addTo) {
                                        logger.info("ADD:");
                                        BoIm.sendToBonap(BoIm.getProp().getProperty("sapeli_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count+1,token_s);
                                        // Each entry records {id_pole, value, "1" insert or "2"
                                        // update, attempt number} so that the hash rows can be
                                        // written after the commit.
                                        changedFields.add(new String[]{cy[0],k_val,fInsertOrUpdate,""+(max_count+1)});
                                    }
                                } catch (final Exception ex) {logger.error("attribute "+ex);}
                            }

                            try {
                                commitStr = null;
                                // The record is committed only if at least one field was sent.
                                // commitStr is read only inside the loop below, and that loop runs
                                // only when the commit was made.
                                if (changedFields.size() > 0) {
                                    logger.info("ADD:");
                                    commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("sapeli_id"),id_s,BoIm.getProp().getProperty("sapeli_priority"),dTime_s, token_s);
                                }
                                listIterFields = changedFields.listIterator();
                                while(listIterFields.hasNext()) {
                                    String[] cyCh = (String[]) listIterFields.next();

                                    last_count = Integer.parseInt(cyCh[3]);
                                    // A field listed as OK by the commit is stored with pokus 0.
                                    // Otherwise the attempt number is kept, so that field is
                                    // resent on the next run even if unchanged. The new hash is
                                    // stored in both cases.
                                    if (commitStr.getFieldsOK().contains(cyCh[0])) last_count = 0;
                                    if (cyCh[2].equals("2")) {// je to update
                                        stmt_hash_upd.clearParameters();
                                        stmt_hash_upd.setString(1, BoIm.hashS(cyCh[1]));
                                        stmt_hash_upd.setInt(2, last_count);
                                        stmt_hash_upd.setString(3, id_s);
                                        stmt_hash_upd.setString(4, cyCh[0]);
                                        stmt_hash_upd.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                                        stmt_hash_upd.executeUpdate();

                                    } else {// je to insert
                                        stmt_hash_ins.clearParameters();
                                        stmt_hash_ins.setString(1, BoIm.hashS(cyCh[1]));
                                        stmt_hash_ins.setInt(2, last_count);
                                        stmt_hash_ins.setString(3, id_s);
                                        stmt_hash_ins.setString(4, cyCh[0]);
                                        stmt_hash_ins.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                                        stmt_hash_ins.executeUpdate();
                                    }
                                }
                            } finally {
                                // Marks every row of this id_str as seen (zprac = 1) and clears its
                                // delete counter, whether or not anything changed or a step above failed.
                                stmt_hash_all_upd.clearParameters();
                                stmt_hash_all_upd.setInt(1, 1);
                                stmt_hash_all_upd.setInt(2, 0);
                                stmt_hash_all_upd.setString(3, id_s);
                                stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                                stmt_hash_all_upd.executeUpdate();
                            }
                        } catch (final Exception ex) {logger.error("node "+ex);}
                    }
                }

                // delete missing id_str on client
                stmt_hash_all_sel.clearParameters();
                // Rows still at zprac = 0 belong to ids that did not appear in this response,
                // since every id that did appear was set to 1 during the loop.
                stmt_hash_all_sel.setInt(1, 0);
                stmt_hash_all_sel.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                ResultSet rs_del = stmt_hash_all_sel.executeQuery();
                while (rs_del.next()) {
                    String id_str = rs_del.getString("id_str");
                    max_count = rs_del.getInt("pokus");

                    dTime_s = dateFormat.format(new Date());
                    token_s = BoIm.randomToken();

                    logger.info("DEL:");
                    // A deletion is sent as the id_str field with an empty value. The attempt
                    // number is one more than the stored pokus_d.
                    BoIm.sendToBonap(BoIm.getProp().getProperty("sapeli_id"), id_str, "id_str", "", null, null, dTime_s, max_count+1,token_s);
                    logger.info("DEL:");
                    commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("sapeli_id"), id_str, BoIm.getProp().getProperty("sapeli_priority"), dTime_s, token_s);
                    // If the commit confirms id_str, every row of that id is removed. Otherwise
                    // pokus_d rises and the rows stay unmarked for another try. For example,
                    // pokus_d 0 is sent as attempt 1 and, if unconfirmed, is stored as 1, and the
                    // next run sends attempt 2.
                    if (commitStr.getFieldsOK().isEmpty()==false && commitStr.getFieldsOK().contains("id_str")) {
                        //Data vymazána nebo neexistovala -> smažu v HASH
                        stmt_hash_all_del.clearParameters();
                        stmt_hash_all_del.setString(1, id_str);
                        stmt_hash_all_del.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                        stmt_hash_all_del.executeUpdate();
                    } else {
                        //Data nebyla smazána -> počkám na další zpracování
                        stmt_hash_all_upd_d.clearParameters();
                        stmt_hash_all_upd_d.setInt(1, max_count+1);
                        stmt_hash_all_upd_d.setString(2, id_str);
                        stmt_hash_all_upd_d.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                        stmt_hash_all_upd_d.executeUpdate();
                    }
                }

                // reset record
                stmt_hash_all_u.clearParameters();
                // This reset must follow the deletion pass. Done earlier, it would leave every row
                // at 0, and every id would be sent as a deletion. Done at the end, it makes each
                // run start with all ids unseen.
                stmt_hash_all_u.setInt(1, 0);
                stmt_hash_all_u.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("sapeli_id")));
                stmt_hash_all_u.executeUpdate();

                logger.info("SapeliImpJob closing ...");
            } catch (final Exception ex) {
                logger.error("Sapeli "+ex);
            } finally {
                if (br != null) {br.close();}

                // close the statements
                if (stmt_hash_sel != null) {stmt_hash_sel.close();}
                if (stmt_hash_upd != null) {stmt_hash_upd.close();}
                if (stmt_hash_ins != null) {stmt_hash_ins.close();}
                if (stmt_hash_all_sel != null) {stmt_hash_all_sel.close();}
                if (stmt_hash_all_upd != null) {stmt_hash_all_upd.close();}
                if (stmt_hash_all_del != null) {stmt_hash_all_del.close();}
                if (stmt_hash_all_upd_d != null) {stmt_hash_all_upd_d.close();}
                if (stmt_hash_all_u != null) {stmt_hash_all_u.close();}

                // Errors from closing the connection are logged here, apart from the outer catch.
                try {
                    if (cn_hash != null) {
                        cn_hash.close();
                    }
                } catch (final SQLException ex) {
                    logger.error(ex);
                }
            }
        } catch (final Exception ex) {
            // Anything not handled above, including exceptions thrown while closing statements,
            // ends here.
            logger.error("global "+ex);
        }
    }
    /**
     * Removes the last occurrence of toRemove unless it sits at index 0. A string of nothing but
     * toRemove, joined from empty parts, becomes empty. With an empty toRemove, lastIndexOf returns
     * the length and the string is rebuilt unchanged.
     */
    private String removeLastSubstring(String target, String toRemove) {
        if (target.replace(toRemove, "").isEmpty()) return "";
        int idx = target.lastIndexOf(toRemove);
        if (idx > 0) {        
            target = target.substring(0, idx) + target.substring(idx + toRemove.length());
        }
        return target;
    }
    /**
     * When sapeli_conn_hash_db_type is 1, this builds a MySQL URL and passes the credentials as
     * Properties. Any other number selects SQL Server: it loads the driver class and puts the user
     * and password in the URL. dbProperties is appended verbatim after the database name, so it
     * must carry its own leading separator, such as "?" for MySQL or ";" for SQL Server. connectTo
     * is used only in the log message.
     */
    private Connection getConnection(String connectTo) throws SQLException, ClassNotFoundException, IOException {
        Connection conn = null;
        String dbms = "";
        String serverName = "";
        String portNumber = "";
        String dbName = "";
        String usr_name = "";
        String usr_password = "";
        String dbProperties = "";
        if (Integer.parseInt(BoIm.getProp().getProperty("sapeli_conn_hash_db_type")) == 1) {
            dbms = "mysql";
        } else {
            dbms = "mssql";
        }
        serverName = BoIm.getProp().getProperty("sapeli_conn_hash_db_serverName");
        portNumber = BoIm.getProp().getProperty("sapeli_conn_hash_db_portNumber");
        dbName = BoIm.getProp().getProperty("sapeli_conn_hash_db_dbName");
        usr_name = BoIm.getProp().getProperty("sapeli_conn_hash_db_usr_name");
        usr_password = BoIm.getProp().getProperty("sapeli_conn_hash_db_usr_password");
        dbProperties = BoIm.getProp().getProperty("sapeli_conn_hash_db_properties");

        if (dbms.equals("mysql")) {
            Properties connectionProps = new Properties();
            connectionProps.put("user", usr_name);
            connectionProps.put("password", usr_password);

            conn = DriverManager.getConnection(
                "jdbc:" + dbms + "://" + serverName +
                ":" + portNumber + "/" + dbName + dbProperties,
                connectionProps);
        } else if (dbms.equals("mssql")) {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            conn = DriverManager.getConnection(
                "jdbc:sqlserver://" + serverName +
                ":" + portNumber + ";" + "user=" + usr_name + ";password=" + usr_password +
                ";database=" + dbName + dbProperties);
        }
        logger.debug("Connected to " + connectTo + " database");
        return conn;
    }
}
