/*
 * Runs as a Quartz job that fetches person records over REST for each configured request type
 * (Students, Staff, Controllers), turns selected XML values into field strings, and passes only
 * new or changed fields to BoIm.sendToBonap followed by one BoIm.commitToBonap per record. Change
 * detection uses the imp_hash table in a separate database, where each row holds a hash of the
 * last sent value and a pokus counter, keyed by id_str, field id and source id. Each record that
 * passes the filters gets zprac set to 1 on its rows. After all requests, if every fetch and parse
 * succeeded, id_str groups still at zprac 0 are sent as deletions. zprac is then reset to 0 for
 * the source, ready for the next run.
 */
package imp.rest.bakalari;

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
 * Quartz will not start a second execution of this job detail while one is running, so two runs
 * never interleave their imp_hash reads, writes and zprac marking.
 */
@DisallowConcurrentExecution
    public class BakalariImpJob implements Job {
       
        private final Logger logger = Logger.getLogger(BakalariImpJob.class);
        
        @Override
        public void execute(final JobExecutionContext jExeCtx) throws JobExecutionException {
                try {
                    logger.info("BakalariImpJob run ...");
                    BufferedReader br = null;
                    // One formatter serves the whole run. Its time zone is fixed, so the
                    // timestamps passed to sendToBonap and commitToBonap are Prague local time
                    // whatever the JVM's default zone is.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
                    Connection cn_hash = null;
                    RestResponse result = null;
                    // Cleared when a request's fetch throws or its response cannot be parsed.
                    // Failures on single records or single fields leave it true. It decides
                    // whether the delete pass runs.
                    Boolean all_result_ok = true;
                    //connect to hash db
                    cn_hash = this.getConnection("hash");
                    //Prepared statement to hash db
                    PreparedStatement stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
                    PreparedStatement stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
                    PreparedStatement stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj) VALUES (?,?,?,?,?)");
                    // Lists each id_str of the source that has at least one row with the given
                    // zprac, together with its smallest pokus_d. The delete pass uses that minimum
                    // as the last count for the record.
                    PreparedStatement stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
                    // Marks every row of one id_str as seen in this run and clears its pokus_d, so
                    // a record that reappears loses any pending deletion count.
                    PreparedStatement stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
                    PreparedStatement stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
                    PreparedStatement stmt_hash_all_upd_d = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
                    // Resets zprac for every row of the source once the run ends.
                    PreparedStatement stmt_hash_all_u = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ? WHERE zdroj = ?");
                    try {
                        String token_s ;
                        //check that table hash is OK
                        BoIm.checkHashTable(cn_hash);
                        //clear cookies
                        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                        //get server config entries
                        String addres = BoIm.getProp().getProperty("bakalari_srv_addres");
                        String user = BoIm.getProp().getProperty("bakalari_srv_user");
                        String password = BoIm.getProp().getProperty("bakalari_srv_password");
                        // Comma-separated and not trimmed, so "Students,Staff" runs two passes in
                        // that order, while "Students, Staff" yields " Staff", which fails the
                        // check below.
                        List<String> loopRequestsList = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("bakalari_srv_requests").split(",")));
                        ListIterator loopRequestsIter = loopRequestsList.listIterator();
                        while (loopRequestsIter.hasNext()) {
                            String requestS = loopRequestsIter.next().toString();
                            logger.info("Running[" + requestS + "]...");
                            //get actual request attribute, address and fieds
                            if (Arrays.asList(new String[]{"Students","Staff","Controllers"}).contains(requestS) == false) {
                                logger.info("NOT recognized " + requestS + "...CLOSING!");
                                return;
                            }
                            String request_att = "";
                            String add_addres = "";
                            List<String> st_listFields = null;
                            List<String> st_listExtraFields = null;
                            String rootElementName = "";
                            String notUsedElement = "";
                            String notUsedElementExtraItem = "";
                            // Each branch reads the same group of keys with its own suffix. The
                            // extrafields key must be present, even if empty, because isEmpty on a
                            // missing (null) property throws; the outer catch then ends the run.
                            if (requestS.equals("Students")) {
                                request_att = BoIm.getProp().getProperty("bakalari_srv_att_students");
                                add_addres = BoIm.getProp().getProperty("bakalari_srv_students");
                                st_listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("bakalari_use_fields_students").split(";")));
                                if(BoIm.getProp().getProperty("bakalari_use_extrafields_students").isEmpty() == false)
                                    st_listExtraFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("bakalari_use_extrafields_students").split(";")));
                                else
                                   st_listExtraFields = null; 
                                rootElementName = BoIm.getProp().getProperty("bakalari_elements_students");
                                notUsedElement = BoIm.getProp().getProperty("bakalari_not_used_students");
                                notUsedElementExtraItem = BoIm.getProp().getProperty("bakalari_not_used_students_ei");
                            }
                            if (requestS.equals("Staff")) {
                                request_att = BoIm.getProp().getProperty("bakalari_srv_att_staff");
                                add_addres = BoIm.getProp().getProperty("bakalari_srv_staff");
                                st_listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("bakalari_use_fields_staff").split(";")));
                                if(BoIm.getProp().getProperty("bakalari_use_extrafields_staff").isEmpty() == false)
                                    st_listExtraFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("bakalari_use_extrafields_staff").split(";")));
                                else
                                   st_listExtraFields = null; 
                                rootElementName = BoIm.getProp().getProperty("bakalari_elements_staff");
                                notUsedElement = BoIm.getProp().getProperty("bakalari_not_used_staff");
                                notUsedElementExtraItem = BoIm.getProp().getProperty("bakalari_not_used_staff_ei");
                            }
                            if (requestS.equals("Controllers")) {
                                request_att = BoIm.getProp().getProperty("bakalari_srv_att_controllers");
                                add_addres = BoIm.getProp().getProperty("bakalari_srv_controllers");
                                st_listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("bakalari_use_fields_controllers").split(";")));
                                if(BoIm.getProp().getProperty("bakalari_use_extrafields_controllers").isEmpty() == false)
                                    st_listExtraFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("bakalari_use_extrafields_controllers").split(";")));
                                else
                                    st_listExtraFields = null;
                                rootElementName = BoIm.getProp().getProperty("bakalari_elements_controllers");
                                notUsedElement = BoIm.getProp().getProperty("bakalari_not_used_controllers");
                                notUsedElementExtraItem = BoIm.getProp().getProperty("bakalari_not_used_controllers_ei");
                            }
                            try {
                                // The request path is appended directly to the base address. A
                                // failure here marks the run as not fully ok and moves on to the
                                // next request type.
                                result = RootBakalari.osobyGet(addres+add_addres,request_att, user, password);
                            } catch (Exception ex) {
                                logger.error("Exception in retrieving data from server " + ex);
                                all_result_ok = false;
                                continue;
                            }
                            if (result != null) {
                                logger.info("Data found, processing...");
                                try {
                                    //read needed fields from fields list
                                    ListIterator st_listIterFields = null;
                                    ListIterator st_listIterExtraFields = null;
                                    ListIterator st_listIterFields2 = null;
                                    String st_id_strFields = "";
                                    String st_id_strSep = "";
                                    ArrayList<String[]> st_loadedFields = new ArrayList();
                                    ArrayList<String[]> st_loadedExtraFields = new ArrayList();
                                    List<String> st_listFieldsID = null;
                                    List<String> st_listFieldsCh = null;
                                    // Each field entry has the form "paths:fieldId[:separator]".
                                    // For "First,Last:name: ", attri is "First,Last", the field id
                                    // is "name" and the separator is a space. String.split drops
                                    // trailing empty parts, so "Id:id_str:" gives no separator. An
                                    // entry with fewer than two parts throws
                                    // NoSuchElementException, and the catch below returns from the
                                    // job.
                                    try {
                                        st_listIterFields = st_listFields.listIterator();
                                        while (st_listIterFields.hasNext()) {

                                            List<String> listFields2 = new ArrayList<>(Arrays.asList(st_listIterFields.next().toString().split(":")));
                                            st_listIterFields2 = listFields2.listIterator();
                                            String attri = st_listIterFields2.next().toString();
                                            String id_field = st_listIterFields2.next().toString();
                                            String aSep = "";
                                            if (st_listIterFields2.hasNext()) 
                                                    aSep = st_listIterFields2.next().toString();

                                            // The entry whose field id is "id_str" is not sent as
                                            // a field. Its paths and separator build the record
                                            // key instead. If several such entries exist, the last
                                            // one wins.
                                            if (id_field.equals("id_str")) {
                                                st_id_strFields = attri;
                                                st_id_strSep = aSep;
                                            } else
                                                st_loadedFields.add(new String[]{id_field, aSep, attri});
                                        }
                                        // Without an id_str entry no record could be keyed. The
                                        // job returns with the same consequences as an
                                        // unrecognized request.
                                        if (st_id_strFields.equals("")) {
                                            logger.error("id_str field not properly defined");
                                            return;
                                        }
                                        st_listFieldsID = new ArrayList<>(Arrays.asList(st_id_strFields.split(",")));
                                        // Extra field entries share the field format, but their
                                        // paths are ExtraItem Name values rather than element
                                        // paths, and "id_str" gets no special handling there.
                                        if(st_listExtraFields != null)
                                        {
                                            st_listIterExtraFields = st_listExtraFields.listIterator();
                                            while (st_listIterExtraFields.hasNext()) {

                                                List<String> listFields2 = new ArrayList<>(Arrays.asList(st_listIterExtraFields.next().toString().split(":")));
                                                st_listIterFields2 = listFields2.listIterator();
                                                String attri = st_listIterFields2.next().toString();
                                                String id_field = st_listIterFields2.next().toString();
                                                String aSep = "";
                                                if (st_listIterFields2.hasNext()) 
                                                        aSep = st_listIterFields2.next().toString();
                                                st_loadedExtraFields.add(new String[]{id_field, aSep, attri});
                                            }
                                        }
                                    } catch (Exception ex) {
                                        logger.error("Exception in loadding fileds definition " + ex);
                                        return;
                                    }
                                    // DocumentBuilderFactory.setFeature throws
                                    // ParserConfigurationException if the parser does not support
                                    // a feature. That exception lands in the request-level catch
                                    // and marks the run as not ok.
                                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                    //do not resolve external entities or DTDs
                                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                    Document doc = dBuilder.parse(new InputSource(new StringReader(result.getDataAsString())));
                                    XPathFactory xpathfactory = XPathFactory.newInstance();
                                    XPath xpath = xpathfactory.newXPath();
                                    XPathExpression expr = null;
                                    Object resultO = null;
                                    // getElementsByTagName matches elements with this tag at any
                                    // depth, in document order, so the property names the
                                    // per-person element rather than the document's root.
                                    NodeList nList = doc.getElementsByTagName(rootElementName);
                                    logger.info("Loaded " + nList.getLength());
                                    for (int temp = 0; temp < nList.getLength(); temp++) {
                                        // Works on a parentless deep copy. Every expression below
                                        // starts with ".//", so lookups see only this record's
                                        // descendants.
                                        Node nNode = nList.item(temp).cloneNode(true);
                                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                            try {
                                                //check not used element, Controllers must have it true, others must not
                                                if (notUsedElement.equals("") == false) {
                                                    expr = xpath.compile(".//" + notUsedElement + "/text()");
                                                    if (requestS.equals("Controllers")) {                                                        
                                                        if(Boolean.parseBoolean((String) expr.evaluate(nNode, XPathConstants.STRING)) == false) {
                                                            logger.debug("Deleted/not used");
                                                            continue;
                                                        }
                                                    } else {
                                                        if(Boolean.parseBoolean((String) expr.evaluate(nNode, XPathConstants.STRING)) == true) { 
                                                            logger.debug("Deleted/not used");
                                                            continue;
                                                        }
                                                    }
                                                }
                                                //skip node unless the extra item flag is true
                                                if (notUsedElementExtraItem.equals("") == false) {
                                                    // Finds the ExtraItem whose Name text equals the
                                                    // configured name and reads its first following
                                                    // Value. An absent item yields "", which parses to
                                                    // false, so the record is skipped. A name containing
                                                    // an apostrophe makes the expression fail to
                                                    // compile; the node catch then logs it and skips the
                                                    // record.
                                                    expr = xpath.compile(".//ExtraItems/ExtraItem/Name[text()='"+notUsedElementExtraItem+"']/following-sibling::Value[1]/text()");
                                                    if(Boolean.parseBoolean((String) expr.evaluate(nNode, XPathConstants.STRING)) == false) { 
                                                        logger.debug("Deleted/not used from ExtraItem");
                                                        continue;
                                                    }
                                                }
                                                //construct id string
                                                String id_s = "";
                                                //create lists for uses fields
                                                ArrayList<String[]> changedFields = new ArrayList();
                                                // Unlike value fields, empty id parts are kept. With
                                                // id paths "A,B", separator "_" and texts "x" and
                                                // "42", id_s becomes "x_42_" and then "x_42". If B
                                                // is missing, "x__" becomes "x_".
                                                st_listIterFields = st_listFieldsID.listIterator();
                                                while (st_listIterFields.hasNext()) {
                                                    expr = xpath.compile(".//" + st_listIterFields.next() + "/text()");
                                                    resultO = expr.evaluate(nNode, XPathConstants.STRING);
                                                    id_s = id_s + resultO + st_id_strSep;
                                                }
                                                id_s = this.removeLastSubstring(id_s, st_id_strSep);
                                                //check empty field
                                                if (id_s != null) {
                                                    if (id_s.length() > 1) {
                                                        id_s = id_s.replaceAll("^\\s+", "");
                                                        id_s = id_s.replaceAll("\\s+$", "");
                                                    }
                                                    // A record with an empty key is logged with its
                                                    // index and skipped before the try/finally below, so
                                                    // its rows are not marked as seen.
                                                    if (id_s.equals("")) {
                                                        logger.error("Empty id_str field, skip ("+temp+")");
                                                        continue;
                                                    }
                                                }
                                                //generate date time
                                                String dTime_s = dateFormat.format(new Date());
                                                token_s = BoIm.randomToken();
                                                //parse fields
                                                st_listIterFields = st_loadedFields.listIterator();
                                                // Each field's value is built from its paths in
                                                // order. Each text is trimmed, empty texts are
                                                // dropped and the parts are joined by cy[1]. For cy
                                                // = {"name", " ", "First,Last"} with texts "X" and
                                                // "", the loop gives "X " and removeLastSubstring
                                                // leaves "X".
                                                while (st_listIterFields.hasNext()) {
                                                    try {
                                                        String[] cy = (String[]) st_listIterFields.next();
                                                        String k_val = "";
                                                        String resultOS = "";
                                                        st_listFieldsCh = new ArrayList<>(Arrays.asList(cy[2].split(",")));
                                                        st_listIterFields2 = st_listFieldsCh.listIterator();
                                                        while (st_listIterFields2.hasNext()) {
                                                            expr = xpath.compile(".//" + st_listIterFields2.next() + "/text()");
                                                            resultOS = (String) expr.evaluate(nNode, XPathConstants.STRING);
                                                            if (resultOS != null) {
                                                                if (resultOS.length() > 1) {
                                                                    resultOS = resultOS.replaceAll("^\\s+", "");
                                                                    resultOS = resultOS.replaceAll("\\s+$", "");
                                                                }
                                                                if (resultOS.equals("") == false) {
                                                                    k_val = k_val + resultOS + cy[1];
                                                                }
                                                            }
                                                        }
                                                        k_val = this.removeLastSubstring(k_val, cy[1]);
                                                        //check if we dont need to send data
                                                        Boolean addTo = true;
                                                        String fInsertOrUpdate = "1";
                                                        int max_count = 0;
                                                        if (k_val != null) {
                                                            if (k_val.length() > 1) {
                                                                k_val = k_val.replaceAll("^\\s+", "");
                                                                k_val = k_val.replaceAll("\\s+$", "");
                                                            }
                                                            // The property is parsed for every field. When it is
                                                            // 0, an empty value is skipped with no hash lookup
                                                            // and no send, so a field that becomes empty keeps
                                                            // its old stored hash. Any other number lets the
                                                            // empty value be sent. A non-numeric value throws
                                                            // here, and the field-level catch handles it.
                                                            if ((Integer.parseInt(BoIm.getProp().getProperty("bakalari_allow_empty_field")) == 0) && k_val.matches("")) {
                                                                logger.debug("Empty " + cy[0] + " id_str:" + id_s);
                                                                continue;
                                                            }
                                                        }
                                                        stmt_hash_sel.clearParameters();
                                                        stmt_hash_sel.setString(1, id_s);
                                                        stmt_hash_sel.setString(2, cy[0]);
                                                        stmt_hash_sel.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                                                        ResultSet rs_has = stmt_hash_sel.executeQuery();
                                                        // If a row exists, its pokus becomes max_count and
                                                        // the later write is an UPDATE. A send is skipped
                                                        // only when the stored hash matches the new value's
                                                        // hash and pokus is 0. A nonzero pokus means the
                                                        // last commit did not report the field as OK, so the
                                                        // value is sent again even if unchanged.
                                                        if (rs_has.next()) {
                                                            fInsertOrUpdate = "2";
                                                            String hash = rs_has.getString("hash");                                                            
                                                            max_count = rs_has.getInt("pokus");
                                                            if (hash.equals(BoIm.hashS(k_val)) && (max_count == 0)) {    
                                                                addTo = false;
                                                            }
                                                        }
                                                        if (addTo) {
                                                            logger.info("ADD:");
                                                           // The count passed is max_count + 1. For example, a
                                                           // stored pokus of 2 sends 3, and a field with no row
                                                           // yet sends 1.
                                                           BoIm.sendToBonap(BoIm.getProp().getProperty("bakalari_id"),id_s, cy[0], k_val, null, null, dTime_s,max_count+1,token_s);
                                                            // Entry layout: field id, sent value, "1" for insert
                                                            // or "2" for update (depending on whether a row
                                                            // existed at lookup), and the count just sent as
                                                            // text. The hash table update below reads these by
                                                            // index.
                                                            changedFields.add(new String[]{cy[0],k_val,fInsertOrUpdate,""+(max_count + 1)});
                                                        }
                                                    } catch (Exception ex) {
                                                        logger.error("attribute " + ex);
                                                    }
                                                }
                                                //parse extra fields
                                                st_listIterExtraFields = st_loadedExtraFields.listIterator();
                                                // Same send-if-changed logic as the value fields,
                                                // except that each name in cy[2] is looked up as an
                                                // ExtraItem Name and its following Value is used.
                                                while (st_listIterExtraFields.hasNext()) {
                                                    try {
                                                        String[] cy = (String[]) st_listIterExtraFields.next();
                                                        String k_val = "";
                                                        String resultOS = "";
                                                        
                                                        st_listFieldsCh = new ArrayList<>(Arrays.asList(cy[2].split(",")));
                                                        st_listIterFields2 = st_listFieldsCh.listIterator();
                                                        while (st_listIterFields2.hasNext()) {
                                                            String itemName = (String) st_listIterFields2.next();
                                                            expr = xpath.compile(".//ExtraItems/ExtraItem/Name[text()='"+itemName+"']/following-sibling::Value[1]/text()");
                                                            resultOS = (String) expr.evaluate(nNode, XPathConstants.STRING);
                                                            if (resultOS != null) {
                                                                if (resultOS.length() > 1) {
                                                                    resultOS = resultOS.replaceAll("^\\s+", "");
                                                                    resultOS = resultOS.replaceAll("\\s+$", "");
                                                                }
                                                                if (resultOS.equals("") == false) {
                                                                    k_val = k_val + resultOS + cy[1];
                                                                }
                                                            }
                                                        }
                                                        k_val = this.removeLastSubstring(k_val, cy[1]);
                                                        //check if we dont need to send data
                                                        Boolean addTo = true;
                                                        String fInsertOrUpdate = "1";
                                                        int max_count = 0;
                                                        if (k_val != null) {
                                                            if (k_val.length() > 1) {
                                                                k_val = k_val.replaceAll("^\\s+", "");
                                                                k_val = k_val.replaceAll("\\s+$", "");
                                                            }
                                                            if ((Integer.parseInt(BoIm.getProp().getProperty("bakalari_allow_empty_field")) == 0) && k_val.matches("")) {
                                                                logger.debug("Empty " + cy[0] + " id_str:" + id_s);
                                                                continue;
                                                            }
                                                        }
                                                        stmt_hash_sel.clearParameters();
                                                        stmt_hash_sel.setString(1, id_s);
                                                        stmt_hash_sel.setString(2, cy[0]);
                                                        stmt_hash_sel.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                                                        ResultSet rs_has = stmt_hash_sel.executeQuery();
                                                        if (rs_has.next()) {
                                                            fInsertOrUpdate = "2";
                                                            String hash = rs_has.getString("hash");                                                            
                                                            max_count = rs_has.getInt("pokus");
                                                            if (hash.equals(BoIm.hashS(k_val)) && (max_count == 0)) {    
                                                                addTo = false;
                                                            }
                                                        }
                                                        if (addTo) {
                                                            logger.info("ADD:");
                                                           BoIm.sendToBonap(BoIm.getProp().getProperty("bakalari_id"),id_s, cy[0], k_val, null, null, dTime_s,max_count+1,token_s);
                                                            changedFields.add(new String[]{cy[0],k_val,fInsertOrUpdate,""+(max_count + 1)});
                                                        }
                                                    } catch (Exception ex) {
                                                        logger.error("extra attribute " + ex);
                                                    }
                                                }
                                                try {
                                                    CommitResult commitStr = null;
                                                    // The commit runs only if at least one field was
                                                    // sent. With nothing sent, the hash rows are left
                                                    // alone, but the finally block still marks the
                                                    // record as seen.
                                                    if(changedFields.size() > 0)         {
                                                        logger.info("ADD:");
                                                        commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("bakalari_id"),id_s, BoIm.getProp().getProperty("bakalari_priority"),
                                                                     dTime_s,token_s);
                                                    
                                                         //update hash table                                           
                                                         st_listIterFields =  changedFields.listIterator();
                                                         while(st_listIterFields.hasNext()){
                                                             String[] cyCh = (String[]) st_listIterFields.next();
                                                             // The count stored defaults to the one just sent. It
                                                             // drops to 0 only for fields the commit lists as OK,
                                                             // which lets the check at the hash lookup skip them
                                                             // next time if their value is unchanged.
                                                             int last_count = Integer.parseInt(cyCh[3]);
                                                             // commitStr is used without a null check. If
                                                             // commitToBonap returns null, this throws, the node
                                                             // catch logs it, and the hash rows for this id_str
                                                             // are not written.
                                                             if(commitStr.getFieldsOK().contains(cyCh[0]))
                                                                 last_count = 0;
                                                            if(cyCh[2].equals("2")){
                                                                stmt_hash_upd.clearParameters();
                                                                // The stored hash is taken from the same trimmed
                                                                // value that was compared at lookup, so an unchanged
                                                                // value matches on the next run.
                                                                stmt_hash_upd.setString(1, BoIm.hashS(cyCh[1]));
                                                                stmt_hash_upd.setInt(2, last_count);
                                                                stmt_hash_upd.setString(3, id_s);
                                                                stmt_hash_upd.setString(4, cyCh[0]);
                                                                stmt_hash_upd.setInt(5,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                                                                stmt_hash_upd.executeUpdate();
                                                             }else{
                                                                stmt_hash_ins.clearParameters();
                                                                stmt_hash_ins.setString(1, BoIm.hashS(cyCh[1]));
                                                                stmt_hash_ins.setInt(2, last_count);
                                                                stmt_hash_ins.setString(3, id_s);
                                                                stmt_hash_ins.setString(4, cyCh[0]);
                                                                stmt_hash_ins.setInt(5,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                                                                stmt_hash_ins.executeUpdate();
                                                             }
                                                         }
                                                    }
                                                } finally {
                                                    //update str hash table, even when a step above failed
                                                    stmt_hash_all_upd.clearParameters();
                                                    // Only rows that already exist for this id_str are
                                                    // affected. A new record whose fields were all
                                                    // skipped or all failed has no rows yet, so it stays
                                                    // unmarked. If this block throws, its exception
                                                    // replaces any earlier one and reaches the node
                                                    // catch.
                                                    stmt_hash_all_upd.setInt(1, 1);
    			   			stmt_hash_all_upd.setInt(2, 0);
                                                    stmt_hash_all_upd.setString(3, id_s);
                                                    stmt_hash_all_upd.setInt(4,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                                                    stmt_hash_all_upd.executeUpdate();
                                                }
                                            } catch (Exception ex) {
                                                logger.error("node " + ex);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    logger.error("one loop " + ex);
                                    all_result_ok = false;
                                }
                            }
                        }
                       
                        // The delete pass runs only if every request fetched and read its data.
                        // Otherwise records from a failed request would still have zprac = 0 and
                        // would be reported as deleted.
                        if (all_result_ok) {
                            // Selects every id_str of the source still at zprac 0. That includes
                            // records missing from the response and records that were present but
                            // were filtered out by a not-used flag or an empty key, so filtering a
                            // record out also sends a deletion for it.
                            stmt_hash_all_sel.clearParameters();
                            stmt_hash_all_sel.setInt(1, 0);
                            stmt_hash_all_sel.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                            ResultSet rs_del = stmt_hash_all_sel.executeQuery();
                            while (rs_del.next()) {
                                String id_str = rs_del.getString("id_str");
                                int max_count = rs_del.getInt("pokus");
                                String dTime_s = dateFormat.format(new Date());
                                token_s = BoIm.randomToken();
                                logger.info("DEL:");
                                // A deletion is sent as the pseudo-field "id_str" with an empty
                                // value and count pokus_d + 1, under its own timestamp and token.
                                BoIm.sendToBonap(BoIm.getProp().getProperty("bakalari_id"), id_str, "id_str", "", null, null,dTime_s,max_count+1,token_s);                                
                                logger.info("DEL:");
                                CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("bakalari_id"), id_str, BoIm.getProp().getProperty("bakalari_priority"),
                                        dTime_s, token_s);
                                //delete from hash table                                           
                                 if(commitStr.getFieldsOK().isEmpty() == false && commitStr.getFieldsOK().contains("id_str")){    
                                    stmt_hash_all_del.clearParameters();
                                    stmt_hash_all_del.setString(1, id_str);
                                    stmt_hash_all_del.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                                    stmt_hash_all_del.executeUpdate();
                                }else{
                                    stmt_hash_all_upd_d.clearParameters();
                                    stmt_hash_all_upd_d.setInt(1, max_count+1);
                                    stmt_hash_all_upd_d.setString(2, id_str);
                                    stmt_hash_all_upd_d.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                                    stmt_hash_all_upd_d.executeUpdate();
                                }
                            }
                        } else {
                            logger.error("DEL not executed, all results not ok !");
                        }
                        // Reached only when nothing above threw. Resetting zprac to 0 for every
                        // row of the source means the next run starts with no record marked as
                        // seen.
                        stmt_hash_all_u.clearParameters();
                        stmt_hash_all_u.setInt(1, 0);
                        stmt_hash_all_u.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("bakalari_id")));
                        stmt_hash_all_u.executeUpdate();                        
                        logger.info("BakalariImpJob closing ...");
                    } catch (Exception ex) {
                        logger.error("Bakalari " + ex);
                    }finally {
                        if (br != null)
                             br.close();
                        if(stmt_hash_sel != null)
                            stmt_hash_sel.close();
                        if(stmt_hash_upd != null)
                            stmt_hash_upd.close();
                        if(stmt_hash_ins != null)
                            stmt_hash_ins.close();
                        if(stmt_hash_all_sel != null)
                            stmt_hash_all_sel.close();
                        if(stmt_hash_all_upd != null)
                            stmt_hash_all_upd.close();
                        if(stmt_hash_all_del != null)
                            stmt_hash_all_del.close();
                        if(stmt_hash_all_upd_d != null)
                            stmt_hash_all_upd_d.close();
                        if(stmt_hash_all_u != null)
                            stmt_hash_all_u.close();
                        // The connection is closed last, and its SQLException is logged here
                        // rather than passed on.
                        try {
                            if(cn_hash != null)
                                cn_hash.close();
                        } catch (SQLException ex) {
                            logger.error(ex);
                        }
                    }
                } catch (Exception ex) {
                    logger.error("global " + ex);
                }
        }

        /**
         * Removes only the last occurrence of the separator, and only when it is found after index
         * 0: for "A;B;" with ";" the last ";" is at index 3, giving "A;B". A string of nothing but
         * separators (for example ";;" when every part was empty) becomes empty. An empty
         * separator leaves the string unchanged.
         */
        private String removeLastSubstring(String target, String toRemove) {
        if (target.replace(toRemove, "").isEmpty())
            return "";
        int idx = target.lastIndexOf(toRemove);
        // Because the separator must sit after index 0, a lone separator at the start is kept. For
        // "A" with ";", lastIndexOf returns -1 and the string is unchanged.
        if (idx > 0) {
            target = target.substring(0, idx) + target.substring(idx + toRemove.length());
        }
        return target;
    }

    /**
     * A hash_db_type of 1 selects MySQL, and any other number selects SQL Server; a non-numeric
     * value throws NumberFormatException to the caller. dbProperties is appended straight after
     * the database name, so its text must continue the URL syntax of the chosen driver. The SQL
     * Server driver class is loaded explicitly, and a missing driver raises
     * ClassNotFoundException.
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

        if (Integer.parseInt(BoIm.getProp().getProperty("bakalari_conn_hash_db_type")) == 1) {
            dbms = "mysql";
        } else {
            dbms = "mssql";
        }
        serverName = BoIm.getProp().getProperty("bakalari_conn_hash_db_serverName");
        portNumber = BoIm.getProp().getProperty("bakalari_conn_hash_db_portNumber");
        dbName = BoIm.getProp().getProperty("bakalari_conn_hash_db_dbName");
        usr_name = BoIm.getProp().getProperty("bakalari_conn_hash_db_usr_name");
        usr_password = BoIm.getProp().getProperty("bakalari_conn_hash_db_usr_password");
        dbProperties = BoIm.getProp().getProperty("bakalari_conn_hash_db_properties");

        if (dbms.equals("mysql")) {
            Properties connectionProps = new Properties();
            connectionProps.put("user", usr_name);
            connectionProps.put("password", usr_password);

            conn = DriverManager.getConnection(
                    "jdbc:" + dbms + "://" + serverName + ":" + portNumber + "/" + dbName + dbProperties,
                    connectionProps);

        } else if (dbms.equals("mssql")) {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            conn = DriverManager.getConnection("jdbc:sqlserver://" + serverName + ":" + portNumber + ";user=" + usr_name
                    + ";password=" + usr_password + ";database=" + dbName + dbProperties);
        }

        logger.debug("Connected to " + connectTo + " database");

        return conn;
    }
    }
