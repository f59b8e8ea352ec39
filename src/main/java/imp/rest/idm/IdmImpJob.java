/*
 * Quartz job that fetches records over SOAP, compares each configured field with stored hashes and
 * forwards only new, changed or previously failed values through BoIm, then reports keys that are
 * no longer present as deletions. execute drives the whole run: it calls RootIdm.osoby, opens the
 * hash database through getConnection, walks each element named by idm_gen_element, and joins
 * multi-part values with removeLastSubstring. The imp_hash table is the shared state. Per key and
 * field it holds a hash and a pokus retry count, while zprac marks keys seen in this run and is
 * reset at the end, so marking, the deletion pass and the reset must run in that order.
 */
package imp.rest.idm;

import imp.BoIm;
import imp.CommitResult;

import java.io.BufferedReader;
import java.io.IOException;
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

import javax.xml.soap.SOAPBody;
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

/**
 * Quartz will not start this job while another execution of the same job definition is running,
 * which keeps two runs from interleaving their zprac marks and resets on imp_hash.
 */
@DisallowConcurrentExecution
public class IdmImpJob implements Job {
  private final Logger logger = Logger.getLogger(IdmImpJob.class);

  @Override
  public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
    try {
      logger.info("IdmImpJob run ...");
      BufferedReader br = null;
      // One formatter serves the whole run; each record takes a single timestamp from it.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
      Connection cn_hash = null;
      SOAPBody result = null;
      try {
        String addres = BoIm.getProp().getProperty("idm_srv_addres");
        String uri = BoIm.getProp().getProperty("idm_srv_uri");
        String method = BoIm.getProp().getProperty("idm_srv_method");
        // Installs a process-wide cookie handler that accepts all cookies before the SOAP call,
        // replacing any earlier default on each run.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // Any failure here, including a missing property, ends the run before the database
        // connection is opened.
        result = RootIdm.osoby(addres, uri, method);

      } catch (Exception ex) {
        logger.error("Exception in retrieving data from server " + ex);
        return;
      }
      if (result != null) {
        logger.info("Data found, processing...");
        cn_hash = getConnection("hash");
        PreparedStatement stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
        PreparedStatement stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
        PreparedStatement stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj) VALUES (?,?,?,?,?)");
        PreparedStatement stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
        PreparedStatement stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
        PreparedStatement stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
        PreparedStatement stmt_hash_all_upd_d = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
        PreparedStatement stmt_hash_all_u = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ? WHERE zdroj = ?");

        BoIm.checkHashTable(cn_hash);

        try {
          String id_strFields = "";
          String id_strSep = "";
          ListIterator listIterFields = null;
          ListIterator listIterFields2 = null;
          List<String> listFieldsID = null;
          ArrayList<String[]> loadedFields = new ArrayList<String[]>();
          List<String> listFieldsCh = null;
          try {
            // idm_use_fields holds entries split by ';', each of the form
            // attributes:target[:separator], where attributes is a comma list of element names.
            // For example 'a,b:full:-' joins the values of a and b with '-' into field full. The
            // entry whose target is id_str defines the record key, and if several do, the last one
            // wins. An entry with no ':' throws NoSuchElementException, which is caught below and
            // ends the run.
            List<String> listFields = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("idm_use_fields").split(";")));
            listIterFields = listFields.listIterator();
            while (listIterFields.hasNext()) {
              List<String> listFields2 = new ArrayList<String>(Arrays.asList(listIterFields.next().toString().split(":")));
              listIterFields2 = listFields2.listIterator();
              String attri = listIterFields2.next().toString();
              String id_field = listIterFields2.next().toString();
              String aSep = "";
              if (listIterFields2.hasNext())
                aSep = listIterFields2.next().toString();
              if (id_field.equals("id_str")) {
                id_strFields = attri;
                id_strSep = aSep;
              } else {
                // Stored as {target, separator, attributes}; cy[0], cy[1] and cy[2] below index
                // into this order.
                loadedFields.add(new String[] {id_field, aSep, attri});
              }
            }
            // Without a key no record can be matched to imp_hash rows, so the run stops; the
            // finally below still closes the statements and the connection.
            if (id_strFields.equals("")) {
              logger.error("id_str field not properly defined");
              return;
            }
            listFieldsID = new ArrayList<String>(Arrays.asList(id_strFields.split(",")));
          } catch (Exception ex) {
            logger.error("Exception in loadding fileds definition " + ex);
            return;
          }

          Document doc = result.extractContentAsDocument();
          XPathFactory xpathfactory = XPathFactory.newInstance();
          XPath xpath = xpathfactory.newXPath();
          XPathExpression expr = null;
          Object resultO = null;
          NodeList nList = doc.getElementsByTagName(BoIm.getProp().getProperty("idm_gen_element"));
          logger.info("Loaded " + nList.getLength());
          for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp).cloneNode(true);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
              try {
                String id_s = "";
                ArrayList<String[]> changedFields = new ArrayList<String[]>();
                listIterFields = listFieldsID.listIterator();
                while (listIterFields.hasNext()) {
                  // Each key part is the string value of the first text node of a descendant
                  // element with that name, or empty when there is none. Parts are joined with the
                  // id_str separator and the trailing separator is then removed.
                  expr = xpath.compile(".//" + listIterFields.next() + "/text()");
                  resultO = expr.evaluate(nNode, XPathConstants.STRING);
                  id_s += resultO + id_strSep;
                }
                id_s = removeLastSubstring(id_s, id_strSep);
                // A value of one character is left as it is; longer values lose leading and
                // trailing whitespace.
                if (id_s != null && id_s.length() > 1) {
                  id_s = id_s.replaceAll("^\\s+", "");
                  id_s = id_s.replaceAll("\\s+$", "");
                }
                // A key whose parts are all empty is logged and skipped; nothing is sent or marked
                // for it.
                if (id_s.equals("")) {
                  logger.error("Empty id_str field, skip (" + temp + ")");
                } else {
                  // Timestamp and token are taken once per record and passed to every sendToBonap
                  // for its fields and to its commitToBonap.
                  String dTime_s = dateFormat.format(new Date());
                  String token_s = BoIm.randomToken();
                  String k_val = "";
                  listIterFields = loadedFields.listIterator();
                  while (listIterFields.hasNext()) {
                    try {
                      String[] cy = (String[]) listIterFields.next();
                      k_val = "";
                      listFieldsCh = new ArrayList<String>(Arrays.asList(cy[2].split(",")));
                      listIterFields2 = listFieldsCh.listIterator();
                      while (listIterFields2.hasNext()) {
                        expr = xpath.compile(".//" + listIterFields2.next() + "/text()");
                        resultO = expr.evaluate(nNode, XPathConstants.STRING);
                        k_val += resultO + cy[1];
                      }
                      k_val = removeLastSubstring(k_val, cy[1]);
                      Boolean addTo = true;
                      String fInsertOrUpdate = "1";
                      int max_count = 0;
                      if (k_val != null && k_val.length() > 1) {
                        k_val = k_val.replaceAll("^\\s+", "");
                        k_val = k_val.replaceAll("\\s+$", "");
                      }
                      // When idm_allow_empty_field is 0, an empty value is neither sent nor
                      // recorded (matches("") is true only for ""); with any other setting, empty
                      // values go through like others.
                      if (Integer.parseInt(BoIm.getProp().getProperty("idm_allow_empty_field")) == 0 && k_val.matches("")) {// Omit empty fields
                        logger.debug("Empty " + cy[0] + " id_str:" + id_s);
                      } else {
                        // Process fields
                        // Check value in the hashes
                        stmt_hash_sel.clearParameters();
                        stmt_hash_sel.setString(1, id_s);
                        stmt_hash_sel.setString(2, cy[0]);
                        stmt_hash_sel.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
                        ResultSet rs_has = stmt_hash_sel.executeQuery();
                        // Flag 2 means a row exists and will be updated; flag 1 means a new row
                        // will be inserted.
                        if (rs_has.next()) {// There is record
                          fInsertOrUpdate = "2";
                          String hash = rs_has.getString("hash");
                          max_count = rs_has.getInt("pokus");
                          // A value is skipped only when its hash is unchanged and pokus is 0, so
                          // a row with a nonzero pokus is sent again even if unchanged. Example: a
                          // stored pokus of 2 with the same hash gives a send with attempt 3.
                          if (hash.equals(BoIm.hashS(k_val))) {
                            if (max_count == 0) {// No replace
                              addTo = false;
                            }
                          }
                        }
                        if (addTo) {
                          logger.info("ADD:");
                          BoIm.sendToBonap(BoIm.getProp().getProperty("idm_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count + 1, token_s);
                          // Recorded as {target, value, insert/update flag, new pokus}; it is
                          // written to imp_hash only after the commit below.
                          changedFields.add(new String[] {cy[0], k_val, fInsertOrUpdate, "" + (max_count + 1)});
                        }
                      }
                    } catch (Exception ex) {
                      logger.error("attribute " + ex);
                    }
                  }
                  try {
                    CommitResult commitStr = null;
                    if (changedFields.size() > 0) {
                      logger.info("ADD:");
                      // commitStr stays null when no field changed, but then the loop below has no
                      // entries that read it.
                      commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("idm_id"), id_s, BoIm.getProp().getProperty("idm_priority"), dTime_s, token_s);
                    }
                    listIterFields = changedFields.listIterator();
                    while (listIterFields.hasNext()) {
                      String[] cyCh = (String[]) listIterFields.next();
                      int last_count = Integer.parseInt(cyCh[3]);
                      // Fields the commit reports as accepted get pokus 0. Others keep the
                      // incremented count, so the next run resends them even if the value is
                      // unchanged.
                      if (commitStr.getFieldsOK().contains(cyCh[0])) {
                        last_count = 0;
                      }
                      // Example: an existing row with pokus 0 whose value changed is updated with
                      // the new hash and pokus 0 after an accepted commit, or 1 if the commit did
                      // not report the field.
                      if (cyCh[2].equals("2")) {
                        stmt_hash_upd.clearParameters();
                        stmt_hash_upd.setString(1, BoIm.hashS(cyCh[1]));
                        stmt_hash_upd.setInt(2, last_count);
                        stmt_hash_upd.setString(3, id_s);
                        stmt_hash_upd.setString(4, cyCh[0]);
                        stmt_hash_upd.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
                        stmt_hash_upd.executeUpdate();
                      } else {
                        stmt_hash_ins.clearParameters();
                        stmt_hash_ins.setString(1, BoIm.hashS(cyCh[1]));
                        stmt_hash_ins.setInt(2, last_count);
                        stmt_hash_ins.setString(3, id_s);
                        stmt_hash_ins.setString(4, cyCh[0]);
                        stmt_hash_ins.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
                        stmt_hash_ins.executeUpdate();
                      }
                    }
                  } finally {
                    // Mark this record as processed in the hash table, even when a step above failed
                    stmt_hash_all_upd.clearParameters();
                    // zprac 1 marks the key as present in this run so the deletion pass skips it,
                    // and pokus_d 0 restarts its deletion attempt count.
                    stmt_hash_all_upd.setInt(1, 1);
                    stmt_hash_all_upd.setInt(2, 0);
                    stmt_hash_all_upd.setString(3, id_s);
                    stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
                    stmt_hash_all_upd.executeUpdate();
                  }

                }
              } catch (Exception ex) {
                logger.error("node " + ex);
              }
            }
          }

          // Remove not exist elements from hash with zprac=0
          stmt_hash_all_sel.clearParameters();
          // Keys still at zprac 0 were in the table but not in this response. MIN(pokus_d) gives
          // one row per key together with its deletion attempt count.
          stmt_hash_all_sel.setInt(1, 0);
          stmt_hash_all_sel.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
          ResultSet rs_del = stmt_hash_all_sel.executeQuery();
          while (rs_del.next()) {
            String id_str = rs_del.getString("id_str");
            int max_count = rs_del.getInt("pokus");
            String dTime_s = dateFormat.format(new Date());
            String token_s = BoIm.randomToken();
            logger.info("DEL:");
            // A deletion is sent as an empty value for the id_str field and committed with its own
            // timestamp and token.
            BoIm.sendToBonap(BoIm.getProp().getProperty("idm_id"), id_str, "id_str", "", null, null, dTime_s, max_count + 1, token_s);
            logger.info("DEL:");
            CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("idm_id"), id_str, BoIm.getProp().getProperty("idm_priority"), dTime_s, token_s);
            // Rows are removed only when the commit accepts id_str; otherwise pokus_d is raised by
            // one and the key is tried again on the next run.
            if (!commitStr.getFieldsOK().isEmpty() && commitStr.getFieldsOK().contains("id_str")) {
              stmt_hash_all_del.clearParameters();
              stmt_hash_all_del.setString(1, id_str);
              stmt_hash_all_del.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
              stmt_hash_all_del.executeUpdate();
            } else {
              stmt_hash_all_upd_d.clearParameters();
              stmt_hash_all_upd_d.setInt(1, max_count + 1);
              stmt_hash_all_upd_d.setString(2, id_str);
              stmt_hash_all_upd_d.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
              stmt_hash_all_upd_d.executeUpdate();
            }
          }
          // Resetting every zprac to 0 must come after the deletion pass, because done earlier it
          // would make every key look absent and be sent as a deletion. An exception earlier in
          // this try skips the reset.
          stmt_hash_all_u.clearParameters();
          stmt_hash_all_u.setInt(1, 0);
          stmt_hash_all_u.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idm_id")));
          stmt_hash_all_u.executeUpdate();
          logger.info("IdmImpJob closing ...");
        } catch (Exception ex) {
          logger.error("Idm " + ex);
        } finally {
          if (br != null) {
            br.close();
          }
          if (stmt_hash_sel != null) {
            stmt_hash_sel.close();
          }
          if (stmt_hash_upd != null) {
            stmt_hash_upd.close();
          }
          if (stmt_hash_ins != null) {
            stmt_hash_ins.close();
          }
          if (stmt_hash_all_sel != null) {
            stmt_hash_all_sel.close();
          }
          if (stmt_hash_all_upd != null) {
            stmt_hash_all_upd.close();
          }
          if (stmt_hash_all_del != null) {
            stmt_hash_all_del.close();
          }
          if (stmt_hash_all_upd_d != null) {
            stmt_hash_all_upd_d.close();
          }
          if (stmt_hash_all_u != null) {
            stmt_hash_all_u.close();
          }
          try {
            if (cn_hash != null) {
              cn_hash.close();
            }
          } catch (SQLException ex) {
            logger.error(ex);
          }
        }
      }
    } catch (Exception ex) {
      logger.error("global " + ex);
    }
  }

  /**
   * Removes the last occurrence of toRemove, which drops the trailing separator after values are
   * joined. Example with '-': 'a-b-' becomes 'a-b', 'a--' becomes 'a-', and '--' (every part
   * empty) becomes ''. An occurrence at index 0 is kept, and an empty separator leaves target
   * unchanged.
   */
  private String removeLastSubstring(String target, String toRemove) {
    // Nothing but separators means every part was empty.
    if (target.replace(toRemove, "").isEmpty()) {
      return "";
    }
    int idx = target.lastIndexOf(toRemove);
    if (idx > 0) {
      target = target.substring(0, idx) + target.substring(idx + toRemove.length());
    }
    return target;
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

    // Type 1 selects MySQL with the credentials passed as connection properties; any other value
    // selects SQL Server with the credentials written into the URL. connectTo appears only in the
    // log message.
    if (Integer.parseInt(BoIm.getProp().getProperty("idm_conn_hash_db_type")) == 1) {
      dbms = "mysql";
    } else {
      dbms = "mssql";
    }
    serverName = BoIm.getProp().getProperty("idm_conn_hash_db_serverName");
    portNumber = BoIm.getProp().getProperty("idm_conn_hash_db_portNumber");
    dbName = BoIm.getProp().getProperty("idm_conn_hash_db_dbName");
    usr_name = BoIm.getProp().getProperty("idm_conn_hash_db_usr_name");
    usr_password = BoIm.getProp().getProperty("idm_conn_hash_db_usr_password");
    // This value is appended directly after the database name, so it must be empty or start with
    // the separator that the chosen URL format expects.
    dbProperties = BoIm.getProp().getProperty("idm_conn_hash_db_properties");

    if (dbms.equals("mysql")) {
      Properties connectionProps = new Properties();
      connectionProps.put("user", usr_name);
      connectionProps.put("password", usr_password);
      conn = DriverManager.getConnection("jdbc:" + dbms + "://" + serverName + ":" + portNumber + "/" + dbName + dbProperties,
          connectionProps);
    } else if (dbms.equals("mssql")) {
      // Loads the SQL Server driver class explicitly before DriverManager is asked for the
      // connection.
      Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
      conn = DriverManager.getConnection("jdbc:sqlserver://" + serverName + ":" + portNumber + ";" + "user=" + usr_name + ";" + "password=" + usr_password + ";" + "database=" + dbName + dbProperties);
    }
    logger.debug("Connected to " + connectTo + " database");
    return conn;
  }

}
