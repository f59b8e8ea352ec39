/*
 * Imports one delimited text file into an external target through BoIm, sending only the fields
 * whose values changed since the last run. When the file named by file_path_to_read exists, each
 * line is split into columns, an id is built from configured columns, and up to three optional
 * tests can skip the row. For each configured field, its value is hashed and compared with the
 * imp_hash row stored for (id_str, field, file_id), and changed or unconfirmed fields go through
 * BoIm.sendToBonap and then one commitToBonap per line. Rows seen in the file are marked with
 * zprac = 1, and ids left unmarked afterwards are sent as deletions before every mark is reset to
 * 0. Finally the file may be copied to an archive directory, deleted, or both.
 */
package imp.file;

import imp.BoIm;
import imp.CommitResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

// Disallow concurrent execution of this job
@DisallowConcurrentExecution
public class FileImpJob implements Job {    
    
    private final Logger logger = Logger.getLogger(FileImpJob.class);
    
    @Override
    public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
                
        try {
            
        logger.info("FileImpJob run ...");    
        BufferedReader br = null;
        // One formatter with a fixed zone stamps each send/commit pair, so timestamps do not
        // depend on the host's default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        
        String line = "";

        Connection cn_hash = null;
        
        Path path = Paths.get(BoIm.getProp().getProperty("file_path_to_read")); 
        
        // When the file is missing, no database work happens, but the move/copy block below still
        // runs: copyFile returns early and delete fails quietly.
        if(Files.exists(path)){
            
            logger.info("File FOUND, processing...");  
            
            // The argument is only used in the debug message; the connection settings always come
            // from the file_conn_hash_db_* properties.
            cn_hash = getConnection("hash");
            // imp_hash holds one row per (id_str, id_pole, zdroj) with zdroj set to file_id: the
            // hash of the last value sent and pokus, the attempt count, which is 0 once a commit
            // confirmed the field.
            PreparedStatement stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
            PreparedStatement stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
            PreparedStatement stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj) VALUES (?,?,?,?,?)");
            // Picks the ids of one file_id whose rows still have the given zprac value, with the
            // smallest pokus_d of each id as that id's deletion attempt count.
            PreparedStatement stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
            PreparedStatement stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
            PreparedStatement stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
            PreparedStatement stmt_hash_all_upd_d = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
            PreparedStatement stmt_hash_all_u = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ? WHERE zdroj = ?");
            
            BoIm.checkHashTable(cn_hash);
            
            try {  
            
            String id_strFields="";
            String id_strSep="";
            
            ListIterator listIterFields = null;
            ListIterator listIterFields2 = null;
                    
            List cyFi = null;
                
            List listFieldsID = null;
            
            ArrayList<String []> loadedFields = new ArrayList<>();
            
            try {
                // file_use_fields is a ";" list of "indexes:field[:separator]" entries with
                // comma-separated column indexes; for example "0,2:id_str:-;3:name" builds the id
                // from columns 0 and 2 joined by "-" and the field name from column 3 alone.
                List<String> listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("file_use_fields").split(";")));

                listIterFields = listFields.listIterator();

                while (listIterFields.hasNext()){

                cyFi = new ArrayList<>(Arrays.asList(listIterFields.next().toString().split(":")));  

                listIterFields2 = cyFi.listIterator();

                // column indexes
                String attri = listIterFields2.next().toString();
                
                //field ID
                String id_field = listIterFields2.next().toString();
                
                String aSep = "";
                
                // separator
                if(listIterFields2.hasNext())
                    aSep = listIterFields2.next().toString();
                
                // If id_str is listed twice, the later entry wins.
                if(id_field.equals("id_str")){
                    id_strFields = attri;
                    id_strSep = aSep;
                }else{
                    // Stored as {field, separator, indexes}; the loop over fields reads them back
                    // as cy[0], cy[1] and cy[2].
                    loadedFields.add(new String[]{id_field,aSep,attri});
                }

                } 

                // Without an id_str definition the run ends here; the finally block still closes
                // the statements and connection, and the file is neither copied nor deleted.
                if(id_strFields.equals("")){
                        logger.error("id_str field not properly defined");
                        return;
                }
                
                listFieldsID = new ArrayList<>(Arrays.asList(id_strFields.split(",")));
                
            }catch(Exception ex){
                logger.error("Exception in loadding fileds definition " + ex);
                return;
            }
            
            // String.split treats this value as a regular expression, so a separator such as "|"
            // or "." has to be escaped in the property.
            String cvsSplitBy = BoIm.getProp().getProperty("file_separator");
            int curLineNr = 1;
            
            List listFieldsCh = null;
            
            // Reads the file in the charset named by file_encoding.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(BoIm.getProp().getProperty("file_path_to_read")), BoIm.getProp().getProperty("file_encoding")));
            while ((line = br.readLine()) != null) {
             
                if(curLineNr++ <= Integer.parseInt(BoIm.getProp().getProperty("file_skip"))){
                    continue;
                }
                    
                try {  
                
                // split drops trailing empty strings, so columns after the last non-empty value
                // may be missing; the length checks below skip such indexes instead of failing.
                String[] columns = line.split(cvsSplitBy); 
                
                String id_s = "";
                
                ArrayList<String[]> changedFields = new ArrayList<>();
                        
                listIterFields = listFieldsID.listIterator();
                
                int v_index = 0;
                
                while (listIterFields.hasNext()){
                    // A non-numeric index throws here and the catch at the end of the line loop
                    // drops the whole line.
                    v_index = Integer.parseInt((String) listIterFields.next());
                    // Example: columns {"A","B","C"}, indexes "0,2" and separator "-" give "A-C-",
                    // which removeLastSubstring turns into "A-C".
                    if(columns.length > v_index && columns[v_index] != null)
                        id_s += columns[v_index] + id_strSep;
                }
                
                // Only the last separator occurrence is removed, and an id of nothing but
                // separators becomes empty; see removeLastSubstring.
                id_s = removeLastSubstring(id_s,id_strSep);
                  
                // Trimming happens only when the id has more than one character.
                if(id_s != null && id_s.length() > 1){
                    id_s = id_s.replaceAll("^\\s+", "");
                    id_s = id_s.replaceAll("\\s+$", "");
                }

                if(id_s.equals("")) {
                    logger.error("Empty id_str field >"+line);
                    continue;
                }
                
                // testing 1
                if(Integer.parseInt(BoIm.getProp().getProperty("file_test1_use")) > 0){ 
                    try {
                    String test_value = columns[Integer.parseInt(BoIm.getProp().getProperty("file_test1_index"))];
                    
                    // With file_test1_remove_empty above 0, whitespace around the tested value is
                    // stripped first.
                    if(Integer.parseInt(BoIm.getProp().getProperty("file_test1_remove_empty")) > 0){
                        if(test_value != null && test_value.length() > 1){
                            test_value = test_value.replaceAll("^\\s+", "");
                            test_value = test_value.replaceAll("\\s+$", "");
                        }
                    }
                    
                    if(!( Arrays.stream(BoIm.getProp().getProperty("file_test1_value").split(BoIm.getProp().getProperty("file_test1_separator"))).anyMatch(test_value::equals)))
                        {
                            logger.debug("skip row (test1)");
                            logger.debug(line);
                            continue;
                        }
                    } catch(Exception ex){
                        logger.error("Error in test 1 " + ex);
                    }
                }
                    
                // testing 2
                if(Integer.parseInt(BoIm.getProp().getProperty("file_test2_use")) > 0){ 
                    try {    
                    String test_value = columns[Integer.parseInt(BoIm.getProp().getProperty("file_test2_index"))];
                    
                    if(Integer.parseInt(BoIm.getProp().getProperty("file_test2_remove_empty")) > 0){
                        if(test_value != null && test_value.length() > 1){
                            test_value = test_value.replaceAll("^\\s+", "");
                            test_value = test_value.replaceAll("\\s+$", "");
                        }
                    }
                    
                    if(!( Arrays.stream(BoIm.getProp().getProperty("file_test2_value").split(BoIm.getProp().getProperty("file_test2_separator"))).anyMatch(test_value::equals)))
                        {
                            logger.debug("skip row (test2)");
                            logger.debug(line);
                            continue;
                        }
                    } catch(Exception ex){
                        logger.error("Error in test 2 " + ex);
                    }
                }    
                
                // testing 3
                if(Integer.parseInt(BoIm.getProp().getProperty("file_test3_use")) > 0){ 
                    try {    
                    String test_value = columns[Integer.parseInt(BoIm.getProp().getProperty("file_test3_index"))];
                    
                    if(Integer.parseInt(BoIm.getProp().getProperty("file_test3_remove_empty")) > 0){
                        if(test_value != null && test_value.length() > 1){
                            test_value = test_value.replaceAll("^\\s+", "");
                            test_value = test_value.replaceAll("\\s+$", "");
                        }
                    }
                    
                    if(!( Arrays.stream(BoIm.getProp().getProperty("file_test3_value").split(BoIm.getProp().getProperty("file_test3_separator"))).anyMatch(test_value::equals)))
                        {
                            logger.debug("skip row (test3)");
                            logger.debug(line);
                            continue;
                        }
                    } catch(Exception ex){
                        logger.error("Error in test 3 " + ex);
                    }
                }   
                 
                // The id's bytes in file_encoding are read back as UTF-8 and matched against
                // \p{Print}, which without UNICODE_CHARACTER_CLASS covers only printable ASCII, so
                // any other character fails.
                byte[] ptext = id_s.getBytes(BoIm.getProp().getProperty("file_encoding")); 
                String value = new String(ptext, "UTF-8"); 
            
                if(!value.matches("\\A\\p{Print}*\\z")) {
                    logger.error("ID NOT contain printable characters [line "+(curLineNr-1)+"] >" + value);
                    logger.error("IMPORT ABORTED");
                    // This return ends the whole run: lines already handled keep zprac = 1, and
                    // the deletion pass, the zprac reset and the move/copy step do not run.
                    return;
                }
                
                // One timestamp and one token per line are shared by every sendToBonap of that
                // line and its commitToBonap.
                String dTime_s = dateFormat.format(new Date());
                String token_s = BoIm.randomToken();
                
                listIterFields = loadedFields.listIterator();

                while (listIterFields.hasNext()){
                    
               try {
                
                String [] cy = (String []) listIterFields.next();
                                
                String k_val = "";
                
                // A field's value is joined from its column indexes the same way as the id, with
                // the field's own separator.
                listFieldsCh = new ArrayList<>(Arrays.asList(cy[2].split(",")));

                listIterFields2 = listFieldsCh.listIterator();

                while (listIterFields2.hasNext()){
                    v_index = Integer.parseInt((String) listIterFields2.next());
                    if(columns.length > v_index && columns[v_index] != null)
                        k_val += columns[v_index] + cy[1];
                }
                
                k_val = removeLastSubstring(k_val,cy[1]);
                
                    // fInsertOrUpdate "1" means no stored row, so an insert follows; "2" means a
                    // stored row exists and is updated.
                    Boolean addTo = true;
                    String fInsertOrUpdate = "1";
                    int max_count = 0;
                    
                    if(k_val != null && k_val.length() > 1){
                        k_val = k_val.replaceAll("^\\s+", "");
                        k_val = k_val.replaceAll("\\s+$", "");
                    }

                    // An empty value is skipped without sending, so its stored hash and pokus stay
                    // unchanged.
                    if(k_val.matches("")) {
                        logger.error("Empty "+cy[0]);
                        continue;
                    }
                    
                    byte[] ptexta = id_s.getBytes(BoIm.getProp().getProperty("file_encoding")); 
                    value = new String(ptexta, "UTF-8"); 

                    if(!value.matches("\\A\\p{Print}*\\z")) {
                        logger.error(cy[0] + " NOT contain printable characters [line " + (curLineNr-1) + "]" + value);
                        logger.error("IMPORT ABORTED");
                        return;
                    }
                    
                    // Looks up the stored state of this id, field and file_id.
                    stmt_hash_sel.clearParameters();
                    stmt_hash_sel.setString(1,id_s);
                    stmt_hash_sel.setString(2,cy[0]);
                    stmt_hash_sel.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
                    ResultSet rs_has = stmt_hash_sel.executeQuery();
                    
                    // A field is skipped only when its hash is unchanged and pokus is 0; a
                    // positive pokus means the last send was not confirmed, so it is sent again,
                    // e.g. stored pokus 2 with the same hash is resent with attempt count 3.
                    if(rs_has.next()){
                        fInsertOrUpdate = "2";
                        String hash = rs_has.getString("hash");
                        max_count = rs_has.getInt("pokus");
                        if(hash.equals(BoIm.hashS(k_val)) && max_count == 0)
                            addTo = false;
                    }              
                    
                    if(addTo){
                        logger.info("ADD:");
                        // The attempt count is the stored pokus plus one, so a field never seen
                        // before goes out with 1.
                        BoIm.sendToBonap(BoIm.getProp().getProperty("file_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count + 1, token_s);
                        /* ArrayList <String[]>
                        [0] - field name
                        [1] - field value
                        [2] - 1 - insert new value, 2 - update value
                        [3] - attempt count
                        */
                        changedFields.add(new String[]{cy[0],k_val,fInsertOrUpdate,""+(max_count+1)});
                    }
               
                } catch(Exception ex){
                    // A failing field is logged and left out of changedFields while the remaining
                    // fields of the line continue.
                    logger.error("attribute " + ex);
                }
                 
                }
  
                try {
                    CommitResult commitStr = null;
                
                    // The commit runs once per line, and only when at least one field was sent.
                    if(changedFields.size() > 0 ){
                        logger.info("ADD:");  
                        commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("file_id"), id_s, BoIm.getProp().getProperty("file_priority"), dTime_s, token_s);
                    }
                
                    listIterFields = changedFields.listIterator();
                    while (listIterFields.hasNext()){
                
                        String [] cyCh = (String []) listIterFields.next();

                        // A field the commit reports in getFieldsOK gets pokus 0; otherwise its
                        // attempt count is stored, e.g. a new field that fails is saved with 1 and
                        // sent with 2 on the next run.
                        int last_count = Integer.parseInt(cyCh[3]); 
       
                        if(commitStr.getFieldsOK().contains(cyCh[0]) ){
                            last_count = 0; 
                        }
                    
                        if(cyCh[2].equals("2")){
                            stmt_hash_upd.clearParameters();
                            // The hash of the new value is stored even when the commit did not
                            // confirm it; the positive pokus is what forces the resend.
                            stmt_hash_upd.setString(1, BoIm.hashS(cyCh[1]));
                            stmt_hash_upd.setInt(2, last_count);
                            stmt_hash_upd.setString(3,id_s);
                            stmt_hash_upd.setString(4,cyCh[0]);
                            stmt_hash_upd.setInt(5,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
                            stmt_hash_upd.executeUpdate();
                        }else{
                            stmt_hash_ins.clearParameters();
                            stmt_hash_ins.setString(1, BoIm.hashS(cyCh[1]));
                            stmt_hash_ins.setInt(2, last_count);
                            stmt_hash_ins.setString(3,id_s);
                            stmt_hash_ins.setString(4,cyCh[0]);
                            stmt_hash_ins.setInt(5,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
                            stmt_hash_ins.executeUpdate();
                        }
                    
                    }
                } finally {
                    // Marking every row of this id_str with zprac = 1, even when a step above failed,
                    // is what protects it from the deletion pass; an id that is no longer in the file
                    // keeps zprac = 0 and is sent as a delete after the loop.
                    stmt_hash_all_upd.clearParameters();
                    // pokus_d also goes back to 0, so an id that reappears in the file restarts
                    // its deletion attempt count.
                    stmt_hash_all_upd.setInt(1, 1);
                    stmt_hash_all_upd.setInt(2, 0);
                    stmt_hash_all_upd.setString(3,id_s);
                    stmt_hash_all_upd.setInt(4,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
                    stmt_hash_all_upd.executeUpdate();
                }
                
                }catch(Exception ex){
                    // Any other error in a line is logged and the loop moves on to the next line.
                    logger.error("line " + ex);
                }

            }
            
            // deletion
            
            stmt_hash_all_sel.clearParameters();
            // zprac = 0 selects the ids of this file_id that no processed line marked during this
            // run.
            stmt_hash_all_sel.setInt(1, 0);
            stmt_hash_all_sel.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
            ResultSet rs_del = stmt_hash_all_sel.executeQuery();
            
            while(rs_del.next()){
                
                String id_str = rs_del.getString("id_str");
                int max_count = rs_del.getInt("pokus");
                String dTime_s = dateFormat.format(new Date());
                String token_s = BoIm.randomToken();
                
                logger.info("DEL:");
                
                // A deletion goes out as field "id_str" with an empty value and the attempt count
                // pokus_d plus one.
                BoIm.sendToBonap(BoIm.getProp().getProperty("file_id"), id_str, "id_str", "", null, null, dTime_s, max_count + 1, token_s);
                
                logger.info("DEL:");
                
                CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("file_id"), id_str, BoIm.getProp().getProperty("file_priority"), dTime_s, token_s);
                
                // Unless the commit confirms "id_str", pokus_d is raised so the next run retries
                // with a higher count (0, then 1, then 2); once confirmed, every row of the id is
                // removed.
                if(commitStr.getFieldsOK().isEmpty() || !commitStr.getFieldsOK().contains("id_str")){
                    stmt_hash_all_upd_d.clearParameters();
                    stmt_hash_all_upd_d.setInt(1, max_count + 1);
                    stmt_hash_all_upd_d.setString(2, id_str);
                    stmt_hash_all_upd_d.setInt(3,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
                    stmt_hash_all_upd_d.executeUpdate();
                }else{
                    stmt_hash_all_del.clearParameters();
                    stmt_hash_all_del.setString(1, id_str);
                    stmt_hash_all_del.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
                    stmt_hash_all_del.executeUpdate();
                }
                
            }
            
            // Clears the marks for all rows of this file_id, so the next run starts with every id
            // unmarked.
            stmt_hash_all_u.clearParameters();
            stmt_hash_all_u.setInt(1, 0);
            stmt_hash_all_u.setInt(2,Integer.parseInt(BoIm.getProp().getProperty("file_id")));
            stmt_hash_all_u.executeUpdate();
                
            logger.info("FileImpJob closing ...");

            } catch (Exception ex){ 
                logger.error("file " + ex);
                // The file was not fully imported, so it is neither moved nor deleted below.
                return;
            }finally {
            // The reader, statements and connection are closed on both normal completion and the
            // early returns above.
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
            
            try { if (cn_hash != null) cn_hash.close(); }
            catch (SQLException ex) {
                logger.error(ex);
            }
            
            }

        }
        
        // file_move_copy 1 copies, 2 copies then deletes, 3 deletes only; 0 or below does nothing,
        // and values above 3 pass this check but match neither branch.
        if(Integer.parseInt(BoIm.getProp().getProperty("file_move_copy")) > 0){ 
        
            try {
            
            SimpleDateFormat dateFormatFile = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            dateFormatFile.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
            File afile =new File(BoIm.getProp().getProperty("file_path_to_read")); 
            String origFile = path.getFileName().toString();   
            // The target path is plain string concatenation of file_move_copy_dir, the time stamp
            // and the original file name, so the directory value must end with a path separator,
            // e.g. "/arch/" gives "/arch/" + formatted time + "data.csv".
            File bfile =new File(BoIm.getProp().getProperty("file_move_copy_dir") + dateFormatFile.format(new Date()) + origFile); 

            if(Integer.parseInt(BoIm.getProp().getProperty("file_move_copy")) == 1 || Integer.parseInt(BoIm.getProp().getProperty("file_move_copy")) == 2) {
                copyFile(afile,bfile);
                logger.info("File is copied successfully!");
            }
            
            if(Integer.parseInt(BoIm.getProp().getProperty("file_move_copy")) == 2 || Integer.parseInt(BoIm.getProp().getProperty("file_move_copy")) == 3) {
                // A failed delete only leaves out the log message.
                if(afile.delete()){   
                    logger.info("File is deleted successfully!");
                }
            }
            
            } catch(IOException e){
                logger.error("Error in move/copy/delete file " + e);  
            }
            
        } // end move/copy
            
        }catch (Exception ex){ 
            logger.error("global " + ex);
        }
        
    }
    
    /**
     * Removes the last occurrence of toRemove. A string of nothing but toRemove, joined from empty
     * columns, becomes empty; an empty toRemove matches at the end and changes nothing.
     */
    private String removeLastSubstring(String target, String toRemove) {
        if(target.replace(toRemove, "").isEmpty()) {
          return "";
        }
        int idx = target.lastIndexOf(toRemove);
        // The check idx > 0 leaves a match at position 0 in place, so "-A" with "-" stays "-A",
        // while "A-B-" loses the separator at index 3 and becomes "A-B".
        if(idx > 0) {
          target = target.substring(0, idx)
                   + target.substring(idx + toRemove.length());
        }
        return target;
    } 
    
    /**
     * file_conn_hash_db_type 1 builds a MySQL URL with user and password passed as properties; any
     * other value loads the SQL Server driver by name and puts the credentials in the URL.
     * file_conn_hash_db_properties is appended verbatim after the database name, so it must start
     * with its own delimiter, such as "?" for MySQL or ";" for SQL Server.
     */
    private Connection getConnection(String connectTo) throws SQLException, ClassNotFoundException, IOException
    {
        Connection conn = null;
        String dbms = "";
        String serverName = "";
        String portNumber = "";
        String dbName = "";
                
        String usr_name = "";
        String usr_password = "";
        
        String dbProperties = "";

        if(Integer.parseInt(BoIm.getProp().getProperty("file_conn_hash_db_type")) == 1){
            dbms = "mysql";
        } else { // mssql
            dbms = "mssql";
        }
        
        serverName = BoIm.getProp().getProperty("file_conn_hash_db_serverName");
        portNumber = BoIm.getProp().getProperty("file_conn_hash_db_portNumber");
        dbName = BoIm.getProp().getProperty("file_conn_hash_db_dbName");
        
        usr_name = BoIm.getProp().getProperty("file_conn_hash_db_usr_name");
        usr_password = BoIm.getProp().getProperty("file_conn_hash_db_usr_password"); 
            
        dbProperties = BoIm.getProp().getProperty("file_conn_hash_db_properties");

        if(dbms.equals("mysql")){
            Properties connectionProps = new Properties();
            connectionProps.put("user", usr_name);
            connectionProps.put("password", usr_password);
            conn = DriverManager.getConnection("jdbc:" + dbms + "://" +serverName + ":" + portNumber + "/" + dbName + dbProperties, connectionProps);
        } else if(dbms.equals("mssql")) {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            conn = DriverManager.getConnection("jdbc:sqlserver://" + serverName + ":" + portNumber + ";user=" + usr_name + ";password=" + usr_password + ";database=" + dbName + dbProperties);                
        }
  
        logger.debug("Connected to "+connectTo+" database");
        
        return conn;
    }
    
    /**
     * Does nothing when the source is missing; otherwise the destination is created if needed,
     * opened for writing from its start, and filled from the source channel up to the size it has
     * when the transfer starts.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        
        if(!sourceFile.exists()) {
            return;
        }
        if(!destFile.exists()) {
                destFile.createNewFile();
        }
        
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();

            if (destination != null && source != null) {
                    destination.transferFrom(source, 0, source.size());
            }
        } finally {
            if (source != null) {
                    source.close();
            }
            if (destination != null) {
                    destination.close();
            }
        }
    }
}
