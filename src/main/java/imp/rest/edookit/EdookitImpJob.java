/*
 * Fetches a class list and a record list over HTTP through RootEdookit.edookitGet, turns each
 * record element into named fields according to the edookit_use_fields definitions plus two class
 * fields, and passes only new, changed or unconfirmed fields to BoIm.sendToBonap followed by one
 * BoIm.commitToBonap per record. The imp_hash table, keyed by id_str, id_pole and zdroj, remembers
 * each field's value hash and attempt count, which lets unchanged, confirmed values be skipped.
 * Each record processed in a run flags its rows as seen; id_str values left unflagged are then
 * sent as deletions and removed once confirmed, and finally all flags are cleared for the next
 * run.
 */
package imp.rest.edookit;

import imp.BoIm;
import imp.CommitResult;
import imp.rest.RestResponse;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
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
 * Quartz does not start this job while an earlier run of the same job detail is still executing,
 * so two runs do not interleave their flag and counter updates on imp_hash.
 */
@DisallowConcurrentExecution
public class EdookitImpJob implements Job { 
    private final Logger logger = Logger.getLogger(EdookitImpJob.class);

	/**
	 * Exceptions are caught and logged rather than rethrown as JobExecutionException, so a failed
	 * run just waits for the next trigger. Steps in order: fetch both lists, open the hash
	 * database, read the field definitions, diff and send each record, send deletions for id_str
	 * values not seen, then clear the seen flags.
	 */
	public void execute(JobExecutionContext jExeCtx) throws JobExecutionException { 
        try {
            logger.info("EdookitImpJob run ...");

            String dTime_s;
            // Every timestamp sent is wall-clock time in the Europe/Prague zone regardless of the
            // host's default zone; SimpleDateFormat is not thread-safe, which is fine here because
            // it stays local to one run.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

            // Declared outside the try so the finally block can close whichever statements were
            // actually prepared; ones still null were never created.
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
            // Class lookup by PkTrida, filled from the first request and read later when each
            // record gets its class abbreviation and year fields.
            Map<Integer, Trida> tridy = new HashMap<Integer, Trida>();
            try {
                // If either request or the JAXB unmarshalling fails, the run returns from the
                // catch below before any database work, so imp_hash stays exactly as it was.
                String addres = BoIm.getProp().getProperty("edookit_srv_addres");
                String client = BoIm.getProp().getProperty("edookit_srv_client");
                String key = BoIm.getProp().getProperty("edookit_srv_key");
                String mark = BoIm.getProp().getProperty("edookit_srv_mark");
                String password = BoIm.getProp().getProperty("edookit_srv_password");
                RestResponse tridyResult = RootEdookit.edookitGet(addres, "tridy", client, key, mark, password);
                TridaList tridaList = (TridaList) JAXBContext.newInstance(TridaList.class).createUnmarshaller()
                        .unmarshal(new StringReader(tridyResult.getDataAsString()));
                // When getList() is null the map stays empty, and every record's class
                // abbreviation and year fields then become empty strings rather than failing.
                if (tridaList.getList() != null) {
                    for (Trida trida : tridaList.getList()) tridy.put(trida.getPkTrida(), trida);
                }
                // The zaci resource is requested only after the class list was fetched and parsed;
                // its body is parsed later as a DOM document.
                result = RootEdookit.edookitGet(addres, "zaci", client, key, mark, password);
            } catch (final Exception ex) {
                // No retry happens here; the next scheduled run fetches everything again from
                // scratch.
                logger.error("Exception in retrieving data from server "+ex);
                return;
            }

            logger.info("Data found, processing...");

            try {
                // Database kind, address and credentials come from the edookit_conn_hash_db_*
                // properties; see getConnection.
                cn_hash = getConnection("hash");

                // Per-field statements. An imp_hash row holds the hash of the value last sent for
                // one field of one id_str within one source (zdroj), plus pokus, the attempt
                // number of that send, which becomes 0 once a commit confirms the field.
                stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
                stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
                stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj) VALUES (?,?,?,?,?)");

                // Per-record statements. zprac flags an id_str as seen in this run and pokus_d
                // counts deletion attempts; the SELECT lists unseen id_str values with the lowest
                // deletion count among their rows.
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
                    // edookit_use_fields is a ;-separated list of attri:id_field[:sep] entries,
                    // where attri is a comma-separated list of element names whose texts are
                    // joined with sep. Example: a,b:name:- yields a field name whose value is the
                    // text of a, a dash, then the text of b. An entry with fewer than two parts,
                    // or a missing property, throws and lands in the catch below, stopping the
                    // run.
                    List<String> listFields = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("edookit_use_fields").split(";")));
                    listIterFields = listFields.listIterator();
                    while(listIterFields.hasNext()) {
                        List<String> listFields2 = new ArrayList<String>(Arrays.asList(listIterFields.next().toString().split(":")));
                        listIterFields2 = listFields2.listIterator();

                        String attri = listIterFields2.next().toString();
                        String id_field = listIterFields2.next().toString();
                        String aSep = "";
                        if (listIterFields2.hasNext()) aSep = listIterFields2.next().toString();
                        // The entry whose id_field is id_str defines the record key instead of a
                        // field; if several do, the last one wins. Every other entry is stored as
                        // {id_field, sep, attri}.
                        if (id_field.equals("id_str")) {
                            id_strFields = attri;
                            id_strSep = aSep;
                        } else {
                            loadedFields.add(new String[]{id_field,aSep,attri});
                        }
                    }
                    // Without a key definition no record can be matched to imp_hash rows, so the
                    // run stops here; the finally block still closes the prepared statements and
                    // the connection.
                    if (id_strFields.equals("")) {
                        logger.error("id_str field not properly defined");
                        return;
                    }
                    listFieldsID = new ArrayList<String>(Arrays.asList(id_strFields.split(",")));
                } catch (final Exception ex) {
                    logger.error("Exception in loadding fileds definition "+ex);
                    return;
                }

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities and external DTDs are not resolved while
                // the server response is parsed.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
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

                // Each element with the configured name, at any depth, becomes one record, in
                // document order.
                NodeList nList = doc.getElementsByTagName(BoIm.getProp().getProperty("edookit_gen_element"));
                logger.info("Loaded "+nList.getLength());
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    // XPath queries below run against a deep copy of the record element and use
                    // relative .// paths, so they search only inside this record.
                    Node nNode = nList.item(temp).cloneNode(true);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        // Any failure while handling a record is logged by the catch at the end of
                        // this block and the loop moves on to the next element.
                        try { // obtain id_str
                            id_s = "";
                            // Collects {id_pole, value, insert-or-update flag, attempt number} for
                            // each field actually sent, for the hash writes after the commit.
                            changedFields = new ArrayList<String[]>();
                            listIterFields = listFieldsID.listIterator();
                            while(listIterFields.hasNext()) {
                                // Each key element contributes the string value of its first
                                // matching text node, or an empty string when absent, followed by
                                // id_strSep. Example: key elements a,b with separator _ and texts
                                // 12 and 7 give 12_7_, which removeLastSubstring trims to 12_7.
                                expr = xpath.compile(".//"+listIterFields.next().toString()+"/text()");
                                resultO = expr.evaluate(nNode, XPathConstants.STRING);
                                id_s = id_s + resultO + id_strSep;
                            }
                            id_s = removeLastSubstring(id_s, id_strSep);
                            // Only values longer than one character get their leading and trailing
                            // whitespace removed.
                            if (id_s != null && id_s.length() > 1) {id_s = id_s.replaceAll("^\\s+", "");id_s = id_s.replaceAll("\\s+$", "");}
                            // A record without a key is skipped before the flagging step below, so
                            // it marks no imp_hash rows as seen.
                            if (id_s.equals("")) {
                                logger.error("Empty id_str field, skip ("+temp+")");
                                continue;
                            }
                            // One timestamp and one token per record, passed to every sendToBonap
                            // call for its fields and then to its commitToBonap, so the sends and
                            // their commit carry the same pair.
                            dTime_s = dateFormat.format(new Date());
                            token_s = BoIm.randomToken();
                            // the student's class: abbreviation and year as two more fields
                            ArrayList<String[]> recordFields = new ArrayList<String[]>(loadedFields);
                            // An empty PkTrida means no class; a non-numeric one throws
                            // NumberFormatException, which the per-record catch logs before
                            // anything of this record is sent.
                            String pkTrida = xpath.evaluate(".//PkTrida/text()", nNode).trim();
                            Trida trida = pkTrida.isEmpty() ? null : tridy.get(Integer.valueOf(pkTrida));
                            // These two entries have four elements: the value is fixed in the
                            // fourth slot while sep and attri are empty, so the loop below uses
                            // that value as is instead of querying XPath. A record without a known
                            // class, or a class whose value is null, gets an empty string.
                            recordFields.add(new String[]{BoIm.getProp().getProperty("edookit_trida_field"), "", "", trida == null || trida.getZkratka() == null ? "" : trida.getZkratka()});
                            recordFields.add(new String[]{BoIm.getProp().getProperty("edookit_rocnik_field"), "", "", trida == null || trida.getRocnik() == null ? "" : trida.getRocnik()});
                            listIterFields = recordFields.listIterator();
                            while(listIterFields.hasNext()) {
                                // A failure on one field is logged by the catch after this block
                                // and the remaining fields of the record are still processed.
                                try {
                                    String[] cy = (String[]) listIterFields.next();
                                    // k_val starts as the fixed value for four-element entries and
                                    // as empty for configured ones; the XPath loop that follows
                                    // runs only for three-element entries.
                                    k_val = cy.length > 3 ? cy[3] : "";
                                    listFieldsCh = new ArrayList<String>(Arrays.asList(cy[2].split(",")));
                                    listIterFields2 = listFieldsCh.listIterator();
                                    while(cy.length == 3 && listIterFields2.hasNext()) {
                                        expr = xpath.compile(".//"+listIterFields2.next().toString()+"/text()");
                                        resultO = expr.evaluate(nNode, XPathConstants.STRING);
                                        k_val = k_val + resultO + cy[1];
                                    }
                                    // With an empty separator removeLastSubstring returns the
                                    // value unchanged, so the fixed class values pass through
                                    // intact.
                                    k_val = removeLastSubstring(k_val, cy[1]);
                                    // Defaults before the lookup: send the field, treat it as a
                                    // new imp_hash row, attempt count 0.
                                    addTo = true;
                                    fInsertOrUpdate = "1";//je to insert (nebo hash pro dane id_str a id_pole neexistoval)
                                    max_count = 0;
                                    if (k_val != null && k_val.length() > 1) {k_val = k_val.replaceAll("^\\s+", "");k_val = k_val.replaceAll("\\s+$", "");}
                                    // When edookit_allow_empty_field is 0 an empty value is
                                    // neither sent nor recorded, so any stored hash and pokus for
                                    // that field stay as they were; any other number lets empty
                                    // values through to the lookup and send.
                                    if (Integer.parseInt(BoIm.getProp().getProperty("edookit_allow_empty_field")) == 0) {
                                        if (k_val.matches("")) {
                                            logger.debug("Empty "+cy[0]+" id_str:"+id_s);
                                            continue;
                                        }
                                    }
                                    stmt_hash_sel.clearParameters();
                                    stmt_hash_sel.setString(1, id_s);
                                    stmt_hash_sel.setString(2, cy[0]);
                                    stmt_hash_sel.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                                    ResultSet rs_has = stmt_hash_sel.executeQuery();
                                    // A stored row turns the later write into an update. The field
                                    // is skipped only when its stored hash equals the new value's
                                    // hash and pokus is 0, meaning that same value was already
                                    // confirmed; an unconfirmed value is resent even if it did not
                                    // change.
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
                                        // The attempt number is the stored pokus plus one: a field
                                        // never stored goes out as attempt 1, a value already
                                        // tried twice without confirmation as attempt 3.
                                        BoIm.sendToBonap(BoIm.getProp().getProperty("edookit_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count+1,token_s);
                                        changedFields.add(new String[]{cy[0],k_val,fInsertOrUpdate,""+(max_count+1)});
                                    }
                                } catch (final Exception ex) {logger.error("attribute "+ex);}
                            }

                            // If commitToBonap or a hash write throws, the remaining hash writes
                            // of this record are skipped, but the finally block still flags the
                            // record as seen.
                            try {
                                commitStr = null;
                                // The commit runs only when at least one field was sent; otherwise
                                // commitStr stays null and the loop below has nothing to iterate.
                                if (changedFields.size() > 0) {
                                    logger.info("ADD:");
                                    commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("edookit_id"),id_s,BoIm.getProp().getProperty("edookit_priority"),dTime_s, token_s);
                                }
                                listIterFields = changedFields.listIterator();
                                while(listIterFields.hasNext()) {
                                    String[] cyCh = (String[]) listIterFields.next();

                                    // Fields named in getFieldsOK() are stored with pokus 0, so
                                    // they are skipped next run while unchanged; the others keep
                                    // their attempt number and are resent. Example: a field sent
                                    // as attempt 3 but not confirmed stores pokus 3 and goes out
                                    // as attempt 4 next run.
                                    last_count = Integer.parseInt(cyCh[3]);
                                    if (commitStr.getFieldsOK().contains(cyCh[0])) last_count = 0;
                                    if (cyCh[2].equals("2")) {// je to update
                                        stmt_hash_upd.clearParameters();
                                        // The stored hash comes from BoIm.hashS, the same function
                                        // used for the comparison above, so an unchanged value
                                        // matches next time.
                                        stmt_hash_upd.setString(1, BoIm.hashS(cyCh[1]));
                                        stmt_hash_upd.setInt(2, last_count);
                                        stmt_hash_upd.setString(3, id_s);
                                        stmt_hash_upd.setString(4, cyCh[0]);
                                        stmt_hash_upd.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                                        stmt_hash_upd.executeUpdate();

                                    } else {// je to insert
                                        stmt_hash_ins.clearParameters();
                                        stmt_hash_ins.setString(1, BoIm.hashS(cyCh[1]));
                                        stmt_hash_ins.setInt(2, last_count);
                                        stmt_hash_ins.setString(3, id_s);
                                        stmt_hash_ins.setString(4, cyCh[0]);
                                        stmt_hash_ins.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                                        stmt_hash_ins.executeUpdate();
                                    }
                                }
                            } finally {
                                // Flags every imp_hash row of this id_str as seen (zprac 1) and
                                // resets its deletion counter, so the deletion pass below leaves
                                // it alone. Being in finally, this also runs when the commit or a
                                // hash write failed.
                                stmt_hash_all_upd.clearParameters();
                                stmt_hash_all_upd.setInt(1, 1);
                                stmt_hash_all_upd.setInt(2, 0);
                                stmt_hash_all_upd.setString(3, id_s);
                                stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                                stmt_hash_all_upd.executeUpdate();
                            }
                        } catch (final Exception ex) {logger.error("node "+ex);}
                    }
                }

                // Deletion pass over id_str values of this source with no row flagged in this run,
                // that is, records absent from the response or skipped before flagging.
                // MIN(pokus_d) takes the lowest deletion count among the id_str's rows.
                stmt_hash_all_sel.clearParameters();
                stmt_hash_all_sel.setInt(1, 0);
                stmt_hash_all_sel.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                ResultSet rs_del = stmt_hash_all_sel.executeQuery();
                while (rs_del.next()) {
                    String id_str = rs_del.getString("id_str");
                    max_count = rs_del.getInt("pokus");

                    // Each deletion gets its own timestamp and token, separate from any record
                    // processed above.
                    dTime_s = dateFormat.format(new Date());
                    token_s = BoIm.randomToken();

                    logger.info("DEL:");
                    // A deletion is sent as the field id_str with an empty value, numbered pokus_d
                    // plus one, and then committed on its own.
                    BoIm.sendToBonap(BoIm.getProp().getProperty("edookit_id"), id_str, "id_str", "", null, null, dTime_s, max_count+1,token_s);
                    logger.info("DEL:");
                    commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("edookit_id"), id_str, BoIm.getProp().getProperty("edookit_priority"), dTime_s, token_s);
                    // Once the commit confirms id_str, all rows of that id_str are removed;
                    // otherwise pokus_d is raised by one so the next run retries with the next
                    // attempt number. Example: pokus_d 0 sends attempt 1; if unconfirmed, 1 is
                    // stored and the next run sends attempt 2.
                    if (commitStr.getFieldsOK().isEmpty()==false && commitStr.getFieldsOK().contains("id_str")) {
                        stmt_hash_all_del.clearParameters();
                        stmt_hash_all_del.setString(1, id_str);
                        stmt_hash_all_del.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                        stmt_hash_all_del.executeUpdate();
                    } else {
                        stmt_hash_all_upd_d.clearParameters();
                        stmt_hash_all_upd_d.setInt(1, max_count+1);
                        stmt_hash_all_upd_d.setString(2, id_str);
                        stmt_hash_all_upd_d.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                        stmt_hash_all_upd_d.executeUpdate();
                    }
                }

                // Clears every seen flag of this source so the next run starts with all rows
                // unseen; it has to come after the deletion pass, which reads those flags.
                stmt_hash_all_u.clearParameters();
                stmt_hash_all_u.setInt(1, 0);
                stmt_hash_all_u.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("edookit_id")));
                stmt_hash_all_u.executeUpdate();

                logger.info("EdookitImpJob closing ...");
            } catch (final Exception ex) {
                // Errors after the fetch end up here; the finally block then closes the statements
                // first and the connection last, and a failing connection close is logged on its
                // own.
                logger.error("Edookit "+ex);
            } finally {
                if (stmt_hash_sel != null) {stmt_hash_sel.close();}
                if (stmt_hash_upd != null) {stmt_hash_upd.close();}
                if (stmt_hash_ins != null) {stmt_hash_ins.close();}
                if (stmt_hash_all_sel != null) {stmt_hash_all_sel.close();}
                if (stmt_hash_all_upd != null) {stmt_hash_all_upd.close();}
                if (stmt_hash_all_del != null) {stmt_hash_all_del.close();}
                if (stmt_hash_all_upd_d != null) {stmt_hash_all_upd_d.close();}
                if (stmt_hash_all_u != null) {stmt_hash_all_u.close();}

                try {
                    if (cn_hash != null) {
                        cn_hash.close();
                    }
                } catch (final SQLException ex) {
                    logger.error(ex);
                }
            }
        } catch (final Exception ex) {
            logger.error("global "+ex);
        }
    }
    /**
     * Removes the last occurrence of toRemove, used to drop the trailing separator after joining
     * parts. A target that is empty or made only of separators becomes empty. Example: a-b- with -
     * gives a-b, and --- gives an empty string. A single occurrence at index 0 is kept, and an
     * empty toRemove leaves target unchanged.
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
     * Opens the imp_hash database from the edookit_conn_hash_db_* properties; connectTo only
     * appears in the debug message. The properties value is appended directly after the database
     * name, so it has to bring its own leading separator, ? for MySQL or ; for SQL Server.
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
        // Type 1 selects MySQL and any other number SQL Server; a missing or non-numeric value
        // throws NumberFormatException to the caller.
        if (Integer.parseInt(BoIm.getProp().getProperty("edookit_conn_hash_db_type")) == 1) {
            dbms = "mysql";
        } else {
            dbms = "mssql";
        }
        serverName = BoIm.getProp().getProperty("edookit_conn_hash_db_serverName");
        portNumber = BoIm.getProp().getProperty("edookit_conn_hash_db_portNumber");
        dbName = BoIm.getProp().getProperty("edookit_conn_hash_db_dbName");
        usr_name = BoIm.getProp().getProperty("edookit_conn_hash_db_usr_name");
        usr_password = BoIm.getProp().getProperty("edookit_conn_hash_db_usr_password");
        dbProperties = BoIm.getProp().getProperty("edookit_conn_hash_db_properties");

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
