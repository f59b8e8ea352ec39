/*
 * Quartz job that fetches a JSON array of records from a remote server and forwards to BoIm only
 * the field values that are new, changed or still unconfirmed, keying each record by an id built
 * from configured JSON keys. The imp_hash table holds, for each record, field and card id, a hash
 * of the last value sent, a count of unconfirmed send attempts, seen flags for the current run and
 * counts of removal attempts. execute works in a fixed order: fetch, parse the field definitions,
 * send and commit each record's fields and cards while marking its rows seen, report unmarked
 * records and cards as removed, then clear the seen flags for the next run. getConnection opens
 * the imp_hash database from properties, and removeLastSubstring cuts the trailing separator from
 * joined values.
 */
package imp.rest.sigma;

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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start a second execution of this job definition while one is running, so two
 * runs never interleave their updates of the seen flags and attempt counters in imp_hash.
 */
@DisallowConcurrentExecution
public class SigmaImpJob implements Job {
    private final Logger logger = Logger.getLogger(SigmaImpJob.class);

    /**
     * Every Exception is caught and logged inside this method, so no JobExecutionException reaches
     * the scheduler. A run that fails part way simply ends, and the next run starts from whatever
     * imp_hash then holds.
     */
    public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
        try {
            logger.info("SigmaImpJob run ...");
            BufferedReader br = null;
            // Timestamps sent with each record are formatted in Prague time, whatever the JVM's
            // default zone is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));

            Connection cn_hash = null;
            JSONArray  elements = null;
            try {
                String addres = BoIm.getProp().getProperty("sigma_srv_addres");
                String user = BoIm.getProp().getProperty("sigma_srv_user");
                String pass = BoIm.getProp().getProperty("sigma_srv_pass");
              // Installs a JVM-wide default cookie store that accepts all cookies before the
              // fetch. It replaces any default handler set elsewhere in the process, and a fresh
              // one is installed on every run.
              CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            // A failed fetch returns before any database work, so nothing is marked, sent or
            // removed in that run.
            elements = RootSigma.osoby(addres, user, pass);
            } catch (Exception ex) {
                logger.error("Exception in retrieving data from server "+ex);
                return;
            }
            
            // A null or empty response also skips all table access, so an empty fetch never leads
            // to every stored record being reported as removed.
            if(elements!=null && elements.length() > 0){
                logger.info("Data found, processing...");
                cn_hash = getConnection("hash");
                // Columns as used below: hash and pokus hold the hash of the last value sent for a
                // field and the count of unconfirmed sends, with 0 meaning the last send was
                // confirmed. zdroj is the sigma_id source, id_pole is the field name, and id_ext
                // is the card id, or an empty string for plain fields.
                PreparedStatement stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
                PreparedStatement stmt_hash_sel_ext = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");
                PreparedStatement stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");
                PreparedStatement stmt_hash_ins  = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj,id_ext,zprac_a) VALUES (?,?,?,?,?,?,?)");
                
                // zprac and zprac_a are seen-in-this-run flags for records and cards, while
                // pokus_d and pokus_d_a count unconfirmed removal reports. These statements drive
                // the marking and the two removal passes that follow the record loop.
                PreparedStatement stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
                PreparedStatement stmt_hash_all_sel_ext = cn_hash.prepareStatement("SELECT id_str,id_ext,MIN(pokus_d_a) as pokus FROM imp_hash WHERE zprac_a = ? AND zdroj = ? and id_ext<>'' GROUP BY id_str,id_ext");
                PreparedStatement stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
                PreparedStatement stmt_hash_all_upd_ext = cn_hash.prepareStatement("UPDATE imp_hash SET zprac_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
                PreparedStatement stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
                PreparedStatement stmt_hash_all_del_ext = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
                PreparedStatement stmt_hash_all_upd_d = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
                PreparedStatement stmt_hash_all_upd_d_ext = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
                PreparedStatement stmt_hash_all_u = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, zprac_a = ? WHERE zdroj = ?");

                BoIm.checkHashTable(cn_hash);
                try {
                  String id_strFields ="";
                  String id_strSep ="";
                ListIterator listIterFields = null;
                  ListIterator listIterFields2 = null;
                  ListIterator listIterFields3 = null;
                  List <String> listFieldsID = null;
                  ArrayList <String[]> loadedFields = new ArrayList <>();
                  List <String> listFieldsCh = null;
                  ArrayList <String[]> loadedFieldsCip = new ArrayList <>();

                try {
                // sigma_use_fields is a semicolon list of entries of the form attrs:field[:sep],
                // where attrs are comma-separated JSON keys whose values are joined with sep. For
                // example, a,b:id_str:- builds the record id from keys a and b, so a record with
                // a=X and b=Y gets the id X-Y.
                List<String> listFields = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("sigma_use_fields").split(";")));    
                listIterFields =  listFields.listIterator();
                String attri;
                String aSep;
                String id_field;
                while (listIterFields.hasNext()) {
                      // split drops a trailing empty part, so a:f1: yields no separator. An entry
                      // with fewer than two parts makes next() throw NoSuchElementException, which
                      // ends the run through the catch below.
                      List<String> listFields2 = new ArrayList<String>(Arrays.asList(listIterFields.next().toString().split(":")));   
                      listIterFields2 =  listFields2.listIterator();
                        attri = listIterFields2.next().toString();
                        id_field=listIterFields2.next().toString();
                        aSep = "";
                        if(listIterFields2.hasNext()){
                          aSep=listIterFields2.next().toString();
                        }
                        // If several entries name id_str, the last one wins. Every other entry
                        // becomes a field stored as {field name, separator, keys}.
                        if(id_field.equals("id_str")){
                          id_strFields = attri;
                          id_strSep= aSep;
                        } else {
                          loadedFields.add(new String[]{id_field,aSep,attri}); 
                        }
                    }
              // Without an id_str entry no record could be keyed, so the run stops here; the
              // finally block below still closes the statements and the connection.
              if (id_strFields.equals("")) {
                      logger.error("id_str field not properly defined");
                      return;
              }
              listFieldsID = new ArrayList<String>(Arrays.asList(id_strFields.split(",")));    
            } catch (Exception ex) {
          logger.error("Exception in loadding fileds definition "+ex);
        return;
      }

      // Card fields use the same entry format but are parsed outside the inner try, so a malformed
      // entry ends the run through the SIGMA catch. An entry named id_str is kept here as an
      // ordinary card field.
      List<String> listFieldsCip = new ArrayList <String>(Arrays.asList(BoIm.getProp().getProperty("sigma_use_cip_fields").split(";")));    
      listIterFields =  listFieldsCip.listIterator();
      while (listIterFields.hasNext()) {
                      List<String> listFields3 = new ArrayList<String>(Arrays.asList(listIterFields.next().toString().split(":")));   
                      listIterFields3 =  listFields3.listIterator();
                        String attri = listIterFields3.next().toString();
                        String id_field=listIterFields3.next().toString();
                        String aSep = "";
                        if(listIterFields3.hasNext()){
                          aSep=listIterFields3.next().toString();
                        }
                          loadedFieldsCip.add(new String[]{id_field,aSep,attri});
                
              }

                  logger.info("Loaded " + elements.length());
                    for(int temp=0; temp < elements.length(); temp++){
                      JSONObject jsonObject1 = elements.getJSONObject(temp);
                      try {
                        String id_s ="";
                        ArrayList <String[]> changedFields = new ArrayList <>();
                        listIterFields =  listFieldsID.listIterator();
                        while (listIterFields.hasNext()) {
                          // optString yields an empty string for a missing key. With keys a,b and
                          // separator -, a record lacking b gives X- here, which the next step
                          // cuts to X.
                          id_s = id_s + jsonObject1.optString((String) listIterFields.next())+ id_strSep;
                        }
                        id_s = removeLastSubstring(id_s,id_strSep);
                        // Remove spaces from str id at first & end of string
                        if (id_s != null && id_s.length() > 1){
                          // Trimming applies only to ids longer than one character, so an id of a
                          // single space stays as it is and passes the empty check below.
                          id_s = id_s.replaceAll("^\\s+", "");
                          id_s = id_s.replaceAll("\\s+$", "");
                        }
                        // This skip comes before the try whose finally marks rows as seen, so
                        // nothing is marked for the skipped element.
                        if (id_s.equals("")){
                            logger.error("Empty id_str field, skip ("+ temp +")");
                            continue;
                        }
                        String changed_from = null;
                        // When sigma_date_from_element names a key, its value is converted for the
                        // changed_from argument of every send of this record; otherwise
                        // changed_from stays null.
                        if(!BoIm.getProp().getProperty("sigma_date_from_element").equals("")){
                          try {
                            DateTimeFormatter formatter_load = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                            // The pattern requires an offset such as +01:00 or Z, and parsing into
                            // LocalDateTime drops that offset, so the wall-clock time from the
                            // string is kept without conversion. A missing key gives an empty
                            // string, which fails to parse, is logged and leaves changed_from
                            // null.
                            LocalDateTime dateTime_ = LocalDateTime.parse(jsonObject1.optString(BoIm.getProp().getProperty("sigma_date_from_element")), formatter_load);
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            changed_from = dateTime_.format(formatter);
                          } catch (Exception ex) { 
                            logger.error("error in loading changed_from "+ex);
                          }
                        
                        }
               
                        // One timestamp and one random token per record: every send and the single
                        // commit for this record carry token_s, which ties the sends to that
                        // commit.
                        String dTime_s = dateFormat.format(new java.util.Date());
                        String token_s = BoIm.randomToken();
                        listIterFields =  loadedFields.listIterator();
                        while (listIterFields.hasNext()) {
                          try {
                            String[] cy = (String[]) listIterFields.next();                                                
                            String k_val = "";
                            // cy holds {field name, separator, comma list of keys}, as built from
                            // sigma_use_fields.
                            listFieldsCh = new ArrayList <String>(Arrays.asList(cy[2].split(",")));
                            listIterFields2 =  listFieldsCh.listIterator();
                            while (listIterFields2.hasNext()) {
                              k_val = k_val + jsonObject1.optString((String) listIterFields2.next())+ cy[1];
                            }
                            k_val = removeLastSubstring(k_val,cy[1]);
                                                            
                              Boolean addTo = true;
                              String fInsertOrUpdate ="1";
                              int max_count = 0;
                              // Remove spaces from value of field at first & end of string
                              if (k_val != null && k_val.length() > 1){
                                k_val = k_val.replaceAll("^\\s+", "");
                                k_val = k_val.replaceAll("\\s+$", "");
                              }
                              // With sigma_allow_empty_field set to 0, an empty value is neither
                              // sent nor hashed, so a field that becomes empty keeps its old hash
                              // row; any other number lets empty values through. matches with an
                              // empty pattern is true only for the empty string.
                              if (Integer.parseInt(BoIm.getProp().getProperty("sigma_allow_empty_field")) == 0 && k_val.matches("")){
                                logger.debug("Empty "+ cy[0] + " id_str:" + id_s);
                                continue;
                              }
                            
                              // This lookup has no id_ext condition, so it matches on record,
                              // field name and source only.
                              stmt_hash_sel.clearParameters(); 			
                              stmt_hash_sel.setString(1,id_s);
                              stmt_hash_sel.setString(2,cy[0]);
                              stmt_hash_sel.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                              ResultSet rs_has = stmt_hash_sel.executeQuery();
                              if(rs_has.next()){
                                //id is in imp_hash
                                fInsertOrUpdate ="2";
                                String hash = rs_has.getString("hash");
                                max_count = rs_has.getInt("pokus");	
                                // A value is skipped only when its hash matches and pokus is 0.
                                // For example, a row with the same hash but pokus 2 means two
                                // earlier sends were not confirmed, so the value is sent again as
                                // attempt 3.
                                if(hash.equals(BoIm.hashS(k_val)) && max_count == 0){
                                  //not change
                                  addTo = false;
                                }
                              }
                              if(addTo){
                                logger.info("ADD:");
                                // The attempt number passed is the stored pokus plus one, which is
                                // 1 for a field never stored.
                                BoIm.sendToBonap(BoIm.getProp().getProperty("sigma_id"),id_s,cy[0], k_val, changed_from, null, dTime_s, max_count+1, token_s);
                                // Entry layout is {field name, value, 1 for insert or 2 for
                                // update, attempt number, card id or empty}; these entries drive
                                // the hash-row writes after the commit.
                                changedFields.add(new String[]{cy[0],k_val,fInsertOrUpdate,""+(max_count+1),""});
                              }
                          } catch (Exception ex) { 
                            // A failure in one field is logged, and the loop goes on with the next
                            // field of the same record.
                            logger.error("attribute "+ ex);
                          }
                        }
                        try {
                          //Cards; a record without the cards element has none
                          JSONArray cards = jsonObject1.optJSONArray(BoIm.getProp().getProperty("sigma_gen_cip_element"), new JSONArray());
                                
                          for(int temp_c=0; temp_c < cards.length(); temp_c++){
                            JSONObject jsonCard1 = cards.getJSONObject(temp_c);
                            // token_skup is new for each card, so the values of one card are sent
                            // as one group, while token_s still links them to the record's commit.
                            String token_skup = BoIm.randomToken();   
                            Boolean idSent = false;
                            Boolean valid = false;
                            // With sigma_cip_element_valid empty, every card counts as valid;
                            // otherwise the card's integer under that key must equal 1. Only valid
                            // cards are sent and marked seen.
                            if(BoIm.getProp().getProperty("sigma_cip_element_valid").equals("")){
                              valid = true;
                            } else{
                              if (jsonCard1.getInt(BoIm.getProp().getProperty("sigma_cip_element_valid")) == 1){
                                valid = true;
                              }
                            }
                            if(valid){
                              listIterFields =  loadedFieldsCip.listIterator();
                              while (listIterFields.hasNext()) {
                                try {
                                  String[] cy = (String[]) listIterFields.next();                                                
                                  String k_val = "";
                                  listFieldsCh = new ArrayList <String>(Arrays.asList(cy[2].split(",")));
                                  listIterFields2 =  listFieldsCh.listIterator();
                                  while (listIterFields2.hasNext()) {
                                    // Values come from the card object, not the record, using the
                                    // same join and trim rules as plain fields.
                                    k_val = k_val + jsonCard1.optString((String) listIterFields2.next())+ cy[1];
                                  }
                                  k_val = removeLastSubstring(k_val,cy[1]);
                                                            
                                  Boolean addTo = true;
                                  String fInsertOrUpdate ="1";
                                  int max_count = 0;
                                  // Remove spaces from value of field at first & end of string
                                  if (k_val != null && k_val.length() > 1){
                                    k_val = k_val.replaceAll("^\\s+", "");
                                    k_val = k_val.replaceAll("\\s+$", "");


                                  }
                                  if (Integer.parseInt(BoIm.getProp().getProperty("sigma_allow_empty_field")) == 0 && k_val.matches("")){
                                    logger.debug("Empty "+ cy[0] + " id_str:" + id_s);
                                    continue;
                                  }
                            
                                  stmt_hash_sel_ext.clearParameters();          
                                  stmt_hash_sel_ext.setString(1,id_s);
                                  stmt_hash_sel_ext.setString(2,cy[0]);
                                  stmt_hash_sel_ext.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                                  // The card id taken from sigma_cip_element_id keeps each card's
                                  // rows apart; a card lacking that key is looked up with an empty
                                  // id_ext.
                                  stmt_hash_sel_ext.setString(4,jsonCard1.optString(BoIm.getProp().getProperty("sigma_cip_element_id")));                            
                                  ResultSet rs_has = stmt_hash_sel_ext.executeQuery();
                                  if(rs_has.next()){
                                    //id is in imp_hash
                                    fInsertOrUpdate ="2";
                                    String hash = rs_has.getString("hash");
                                    max_count = rs_has.getInt("pokus");	
                                    // Same rule as for plain fields: an unchanged, confirmed value
                                    // of this card is not sent again.
                                    if(hash.equals(BoIm.hashS(k_val)) && max_count == 0){
                                      //not change
                                      addTo = false;
                                    }
                                  }
                                  if(addTo){
                                    logger.info("ADD:");
                                    // Before the first changed field of a card, the card id itself
                                    // is sent once in the same group under the field name
                                    // sigma_cip_element_id_s, with the attempt number of that
                                    // first field. A card with no changed field sends nothing.
                                    if (!idSent) {
                                      BoIm.sendToBonapSkup(BoIm.getProp().getProperty("sigma_id"),id_s,BoIm.getProp().getProperty("sigma_cip_element_id_s"), jsonCard1.optString(BoIm.getProp().getProperty("sigma_cip_element_id")), changed_from, null, dTime_s, max_count+1, token_s,token_skup);
                                      idSent = true;
                                      }
                                    BoIm.sendToBonapSkup(BoIm.getProp().getProperty("sigma_id"),id_s, cy[0], k_val, changed_from, null, dTime_s, max_count+1, token_s,token_skup);
                                    // The fifth element is the card id, so the hash row written
                                    // after the commit carries it as id_ext.
                                    changedFields.add(new String[]{cy[0],k_val,fInsertOrUpdate,""+(max_count+1),jsonCard1.optString(BoIm.getProp().getProperty("sigma_cip_element_id"))});
                                  
                                  }
                                } catch (Exception ex) { 
                                logger.error("attribute "+ ex);
                                }
                              }
                              // Marks the existing rows of this card as seen. Rows of a card that
                              // is now invalid or absent keep zprac_a 0 and are reported by the
                              // card removal pass; new card rows need no marking here because the
                              // insert below sets zprac_a to 1.
                              stmt_hash_all_upd_ext.clearParameters();
                              stmt_hash_all_upd_ext.setInt(1,1);
                              stmt_hash_all_upd_ext.setString(2,id_s);
                              stmt_hash_all_upd_ext.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                              stmt_hash_all_upd_ext.setString(4,jsonCard1.optString(BoIm.getProp().getProperty("sigma_cip_element_id")));
                              stmt_hash_all_upd_ext.executeUpdate();
                            } 
                          }
                
                          CommitResult commitStr  = null;
                          // The commit runs only when something was sent; otherwise commitStr
                          // stays null and the loop below has no entries, so commitStr is not
                          // read.
                          if(changedFields.size() > 0){
                            logger.info("ADD:");
                            commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("sigma_id"),id_s,BoIm.getProp().getProperty("sigma_priority"), dTime_s, token_s);
                          }
                          listIterFields =  changedFields.listIterator();
                          while (listIterFields.hasNext()) {
                            String cyCh[] = (String[]) listIterFields.next(); 
                            // pokus keeps the attempt number unless the commit confirmed this
                            // field name, in which case it becomes 0. For example, a first send
                            // that is not confirmed stores pokus 1; the next run resends it as
                            // attempt 2 and, if confirmed, stores 0, after which the unchanged
                            // value is skipped.
                            int last_count =  Integer.parseInt(cyCh[3]);
                            if(commitStr.getFieldsOK().contains(cyCh[0])){
                              last_count = 0;
                            }
                            // Update or insert follows the lookup made before the send. The insert
                            // sets zprac_a to 1, so a new card row is not taken as removed in this
                            // run.
                            if(cyCh[2].equals("2")){
                              stmt_hash_upd.clearParameters();				
                              stmt_hash_upd.setString(1,BoIm.hashS(cyCh[1]));
                              stmt_hash_upd.setInt(2,last_count);
                              stmt_hash_upd.setString(3,id_s);
                              stmt_hash_upd.setString(4,cyCh[0]);
                              stmt_hash_upd.setInt(5,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                              stmt_hash_upd.setString(6,cyCh[4]);
                              stmt_hash_upd.executeUpdate();	
                            }else{
                              stmt_hash_ins.clearParameters();			
                              stmt_hash_ins.setString(1,BoIm.hashS(cyCh[1]));
                              stmt_hash_ins.setInt(2,last_count);
                              stmt_hash_ins.setString(3,id_s);
                              stmt_hash_ins.setString(4,cyCh[0]);
                              stmt_hash_ins.setInt(5,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                              stmt_hash_ins.setString(6,cyCh[4]);
                              stmt_hash_ins.setInt(7,1);
                              stmt_hash_ins.executeUpdate();
                            }
                          }
                        } finally {
                          // Marks all rows of this record as seen and resets the delete attempt
                          // counter pokus_d, since the record exists again, even when a step above failed.
                          stmt_hash_all_upd.clearParameters();              
                          stmt_hash_all_upd.setInt(1,1);
                          stmt_hash_all_upd.setInt(2,0);
                          stmt_hash_all_upd.setString(3,id_s);
                          stmt_hash_all_upd.setInt(4,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                          // This runs after the writes above, so rows inserted for this record in
                          // this pass also get zprac 1 and are not picked up by the removal pass.
                          stmt_hash_all_upd.executeUpdate();
                        }
                      } catch (Exception ex) { 
                        // A failing record is logged, and the loop moves on to the next one.
                        logger.error("node " + ex);
                      }
                    }

                    // Records whose rows still have zprac 0 were not marked during this run, so
                    // they are reported as removed; MIN(pokus_d) gives one attempt count per
                    // record.
                    stmt_hash_all_sel.clearParameters();
                    stmt_hash_all_sel.setInt(1,0);
                    stmt_hash_all_sel.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                    ResultSet rs_del = stmt_hash_all_sel.executeQuery();
                    while( rs_del.next() ) { 
                      String id_str = rs_del.getString("id_str");
                      int max_count = rs_del.getInt("pokus");
                      String dTime_s = dateFormat.format(new java.util.Date());
                      String token_s = BoIm.randomToken();
                      logger.info("DEL:");
                      // Removal is reported as an empty value for the id_str field, with the next
                      // attempt number and its own token and commit.
                      BoIm.sendToBonap(BoIm.getProp().getProperty("sigma_id"),id_str,"id_str", "", null, null, dTime_s, max_count+1, token_s);
                                                        
                      logger.info("DEL:");
                      CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("sigma_id"),id_str,BoIm.getProp().getProperty("sigma_priority"), dTime_s, token_s);
                                                    
                      // When the commit confirms id_str, every row of the record, card rows
                      // included, is deleted. Otherwise pokus_d is raised so the next run retries
                      // with the following attempt number; for example, 0 becomes 1 after a first
                      // failed report. A record that reappears gets pokus_d back to 0 in the
                      // record loop.
                      if(!commitStr.getFieldsOK().isEmpty() && commitStr.getFieldsOK().contains("id_str")){
                        stmt_hash_all_del.clearParameters();
                        stmt_hash_all_del.setString(1,id_str);
                        stmt_hash_all_del.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                        stmt_hash_all_del.executeUpdate();
                      }else{
                        stmt_hash_all_upd_d.clearParameters(); 
                        stmt_hash_all_upd_d.setInt(1,max_count+1);
                        stmt_hash_all_upd_d.setString(2,id_str);
                        stmt_hash_all_upd_d.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                        stmt_hash_all_upd_d.executeUpdate();
                      }
                    }

                    //Deleted cards on skupina
                    stmt_hash_all_sel_ext.clearParameters();
                    // Runs after the record pass, so card rows of records whose removal was
                    // confirmed are already deleted and are not reported again. Rows with an empty
                    // id_ext belong to plain fields and are left out.
                    stmt_hash_all_sel_ext.setInt(1,0);
                    stmt_hash_all_sel_ext.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                    ResultSet rs_del_a = stmt_hash_all_sel_ext.executeQuery();
                    while( rs_del_a.next() ) { 
                      String id_str = rs_del_a.getString("id_str");
                      String id_ext = rs_del_a.getString("id_ext");
                      int max_count = rs_del_a.getInt("pokus");
                      String dTime_s = dateFormat.format(new java.util.Date());
                      String token_s = BoIm.randomToken();
                      logger.info("DEL CARD:");
                      // The removed card is reported by sending its id under
                      // sigma_cip_element_id_s through sendToBonap, without a group token.
                      BoIm.sendToBonap(BoIm.getProp().getProperty("sigma_id"),id_str,BoIm.getProp().getProperty("sigma_cip_element_id_s"),id_ext,null, null, dTime_s, max_count+1, token_s);
                      logger.info("DEL CARD:");
                      CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("sigma_id"),id_str,BoIm.getProp().getProperty("sigma_priority"), dTime_s, token_s);                                                    
                      // Confirmation is checked on the card-id field name; on failure, pokus_d_a
                      // is raised for this card only.
                      if(!commitStr.getFieldsOK().isEmpty() && commitStr.getFieldsOK().contains(BoIm.getProp().getProperty("sigma_cip_element_id_s"))){
                        stmt_hash_all_del_ext.clearParameters();                      
                        stmt_hash_all_del_ext.setString(1,id_str);
                        stmt_hash_all_del_ext.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                        stmt_hash_all_del_ext.setString(3,id_ext);
                        stmt_hash_all_del_ext.executeUpdate();
                      }else{
                        stmt_hash_all_upd_d_ext.clearParameters(); 
                        stmt_hash_all_upd_d_ext.setInt(1,max_count+1);
                        stmt_hash_all_upd_d_ext.setString(2,id_str);
                        stmt_hash_all_upd_d_ext.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                        stmt_hash_all_upd_d_ext.setString(4,id_ext);
                        stmt_hash_all_upd_d_ext.executeUpdate();
                      }
                    }

                    // Clears both seen flags for every row of this source as the last table write,
                    // after both removal passes have read them, so the next run starts with all
                    // rows unmarked.
                    stmt_hash_all_u.clearParameters();
                    stmt_hash_all_u.setInt(1,0);
                    stmt_hash_all_u.setInt(2,0);
                    stmt_hash_all_u.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("sigma_id")));
                    stmt_hash_all_u.executeUpdate();
                    logger.info("SigmaImpJob closing ...");
                } catch (Exception ex) { 
              logger.error("SIGMA "+ ex);
          } finally {
            if (br != null) { br.close();   }
            // Statements are closed before the connection that created them.
            if (stmt_hash_sel != null) {stmt_hash_sel.close();}
            if (stmt_hash_sel_ext != null) {stmt_hash_sel_ext.close();}
            if (stmt_hash_upd != null) {stmt_hash_upd.close();}
            if (stmt_hash_ins != null) {stmt_hash_ins.close();}
            if (stmt_hash_all_sel != null) {stmt_hash_all_sel.close();}
            if (stmt_hash_all_sel_ext != null) {stmt_hash_all_sel_ext.close();}
            if (stmt_hash_all_upd != null) {stmt_hash_all_upd.close();}
            if (stmt_hash_all_upd_ext != null) {stmt_hash_all_upd_ext.close();}
            if (stmt_hash_all_del != null) {stmt_hash_all_del.close();}
            if (stmt_hash_all_del_ext != null) {stmt_hash_all_del_ext.close();}
            if (stmt_hash_all_upd_d != null) {stmt_hash_all_upd_d.close();}
            if (stmt_hash_all_upd_d_ext != null) {stmt_hash_all_upd_d_ext.close();}
            if (stmt_hash_all_u != null) { stmt_hash_all_u.close(); }
            try {
              // The connection close has its own catch, so a failure there is logged here rather
              // than in the global catch.
              if (cn_hash != null) { cn_hash.close();}
            } catch (SQLException ex) {
                logger.error(ex);
            }
          }    
                  
          }
      
      } catch (Exception ex) { 
        // Catches whatever escaped the inner blocks, such as a failure to open the connection or
        // prepare a statement, so execute returns normally.
        logger.error("global " + ex);
      }
  			
    }
    
    /**
     * Removes the last occurrence of toRemove, wherever it sits, not only at the end. For example
     * "a;b;" with ";" gives "a;b". A target of nothing but toRemove, such as ";" or ";;" from empty
     * parts, becomes "". An empty toRemove leaves target unchanged.
     */
    private String removeLastSubstring(String target, String toRemove){
      if (target.replace(toRemove, "").isEmpty()) {
          return "";
      }
      int idx = target.lastIndexOf(toRemove);
      // Only an occurrence after index 0 is cut: with ; as toRemove, ;a comes back unchanged,
      // while a;b; becomes a;b.
      if (idx > 0)   {
          target = target.substring(0, idx)+ target.substring(idx + toRemove.length());
         }
      return target;
  }
  

    
    /**
     * Opens the imp_hash database from the sigma_conn_hash_db properties; connectTo is used only
     * in the log message.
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
        // Type 1 selects MySQL, and any other number selects SQL Server; a missing or non-numeric
        // value makes parseInt throw.
        if( Integer.parseInt(BoIm.getProp().getProperty("sigma_conn_hash_db_type")) == 1 ){
            dbms = "mysql";
        } else {
            dbms = "mssql";
        }
      
        serverName = BoIm.getProp().getProperty("sigma_conn_hash_db_serverName");
        portNumber = BoIm.getProp().getProperty("sigma_conn_hash_db_portNumber");
        dbName = BoIm.getProp().getProperty("sigma_conn_hash_db_dbName");
        usr_name = BoIm.getProp().getProperty("sigma_conn_hash_db_usr_name");
        usr_password = BoIm.getProp().getProperty("sigma_conn_hash_db_usr_password");
        dbProperties = BoIm.getProp().getProperty("sigma_conn_hash_db_properties");
        if(dbms.equals("mysql")){
            Properties connectionProps = new Properties();
            connectionProps.put("user", usr_name);
            connectionProps.put("password", usr_password);
            // dbProperties is appended right after the database name, so it must carry its own
            // leading separator for the URL. MySQL gets the credentials through a Properties
            // object.
            conn = DriverManager.getConnection( "jdbc:" + dbms + "://" + serverName
                        + ":" + portNumber + "/" + dbName + dbProperties, connectionProps);
        
        }else if(dbms.equals("mssql")){
            // The SQL Server driver class is loaded explicitly before use, and the credentials go
            // into the URL as user and password properties.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");  
            conn = DriverManager.getConnection("jdbc:sqlserver://" + serverName
                       + ":" + portNumber +";user=" + usr_name + ";password=" + usr_password + ";database=" + dbName + dbProperties);
        }
        
        logger.debug("Connected to " + connectTo + " database");
        return conn;
    }
}
