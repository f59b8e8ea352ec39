/*
 * Reads records from a source database and passes them field by field to BoIm's send and commit
 * calls. A second database holds the imp_hash table, which stores a hash and an attempt count for
 * each field, so that only changed or unconfirmed fields are sent again. execute reads doch.sql,
 * sends and commits each id_str's changed fields, and saves their hashes. If enabled, it does the
 * same for card rows from doch_cipy.sql, keyed by id_ext. Entries not flagged as seen during a run
 * are sent as deletions, and then all flags are reset. synchDochImpJob instead sends a fixed field
 * list for every row and ends with one syncToBonap call.
 */
package imp.doch;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Quartz runs at most one execution of this job's detail at a time, so two runs never work on the
 * same imp_hash flags at once.
 */
@DisallowConcurrentExecution
public class DochImpJob implements Job {

 private final Logger logger = Logger.getLogger(DochImpJob.class);  

 /**
  * Runs one import pass in a fixed order: the row pass, then the optional card pass, then the row
  * deletion pass, then the card deletion pass, then the flag reset. The deletion passes rely on
  * the seen flags that the first two passes set, so they must come after them. The reset must come
  * last, or every entry would look unseen. Any exception outside the per-row handlers is only
  * logged, and both connections are closed in the outer finally.
  */
 @Override
 public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
	logger.info("DochImpJob run ...");

    Connection cn_source = null;
    Connection cn_hash = null;

    try
    {
		// The source connection only reads the two SQL resources. All imp_hash statements below
		// are prepared on the hash connection.
		cn_source = this.getConnection("source");
		cn_hash = this.getConnection("hash");
		Statement stmt_source = cn_source.createStatement();
		
		String query = "";
		ResultSet rs;
		
		// In every statement, zdroj is the integer value of the doch_id property. This lets
		// several import sources share one imp_hash table without touching each other's rows.
		PreparedStatement stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
		PreparedStatement stmt_hash_sel_one = cn_hash.prepareStatement("SELECT id_str FROM imp_hash WHERE id_str = ? AND zdroj = ? GROUP BY id_str");
		PreparedStatement stmt_hash_sel_ext= cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");
		PreparedStatement stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");
		PreparedStatement stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj,id_ext,zprac_a) VALUES (?,?,?,?,?,?,?)");
		PreparedStatement stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
		// The condition id_ext <> '' limits this pass to card rows. Plain field rows are always
		// written with id_ext "" by the upserts of the first loop.
		PreparedStatement stmt_hash_all_sel_ext = cn_hash.prepareStatement("SELECT id_str,id_ext,MIN(pokus_d_a) as pokus FROM imp_hash WHERE zprac_a = ? AND zdroj = ? and id_ext<>'' GROUP BY id_str,id_ext");
		PreparedStatement stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
		PreparedStatement stmt_hash_all_upd_ext = cn_hash.prepareStatement("UPDATE imp_hash SET zprac_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
		PreparedStatement stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
		PreparedStatement stmt_hash_all_del_ext= cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
		PreparedStatement stmt_hash_all_upd_d = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
		PreparedStatement stmt_hash_all_upd_d_ext = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
		PreparedStatement stmt_hash_all_u = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, zprac_a = ? WHERE zdroj = ?");

		// BoIm.checkHashTable gets the hash connection before any imp_hash statement runs.
		BoIm.checkHashTable(cn_hash);

		try {			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			List<String> listFieldsNeedEncoding = null;
			// The list is built only when encoding is enabled and doch_encoding_fields is not "*".
			// When the value is "*", it stays null. The later checks test equals("*") before
			// contains, so the null list is never used in that case.
			if(Integer.parseInt(BoIm.getProp().getProperty("doch_encoding_use"))==1 && !BoIm.getProp().getProperty("doch_encoding_fields").equals("*")) {
				listFieldsNeedEncoding = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("doch_encoding_fields").split(",")));
			}			
			
			// The SQL text comes from a classpath resource and is read by readFile. Its result
			// must contain an id_str column and one column for each name in doch_use_fields.
			query = this.readFile(BoIm.class.getResourceAsStream("/imp/doch/doch.sql"));
			rs = stmt_source.executeQuery(query);
			
			List<String> listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("doch_use_fields").split(",")));
			
			//TODO dopsat monitoring importove uspesnosti
			
			while (rs.next()) {
				try {
					String id_str = rs.getString("id_str");
					// Each entry holds {field name, value, "1" for insert or "2" for update,
					// attempt number sent}. The entries are turned into imp_hash writes after the
					// commit.
					ArrayList<String[]> changedFields = new ArrayList<String[]>();
					ListIterator listIterFields = listFields.listIterator();
					String fieldKey = "";
					String fieldValue = "";
					String fInsertOrUpdate = "1",hash;
					// dTime_s and token_s are shared by every field sent for this row. The same
					// pair is passed to commitToBonap below.
					String dTime_s = dateFormat.format(new Date());
					String token_s = BoIm.randomToken();
					
					// If id_str is null or empty, the field loop never runs. No fields are sent,
					// but the finally block below still marks this id_str as seen.
					while (listIterFields.hasNext() && id_str!=null && !id_str.equals("")) { //hash
						try {
							Boolean addTo = true;
							fInsertOrUpdate="1";
							int max_count=0;
							fieldKey = listIterFields.next().toString();
							fieldValue = rs.getString(fieldKey);						
							if(fieldValue!=null) {
								// Values of length 0 or 1 are not trimmed, so a single space " "
								// stays as it is. A value like "  ab " becomes "ab".
								if(fieldValue.length()>1) {
									fieldValue = fieldValue.replaceAll("^\\s+", "");
									fieldValue = fieldValue.replaceAll("\\s+$", "");	
								}
								if(Integer.parseInt(BoIm.getProp().getProperty("doch_encoding_use"))==1 && (BoIm.getProp().getProperty("doch_encoding_fields").equals("*") || listFieldsNeedEncoding.contains(fieldKey))) {
									// The value is turned into bytes with the source charset and
									// then read back with the destination charset. This
									// reinterprets the bytes rather than converting the text.
									fieldValue = new String(fieldValue.getBytes(BoIm.getProp().getProperty("doch_encoding_source")),BoIm.getProp().getProperty("doch_encoding_destination"));
								}
							}
							stmt_hash_sel.clearParameters();
							stmt_hash_sel.setString(1, id_str);
							stmt_hash_sel.setString(2, fieldKey);
							stmt_hash_sel.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));						
							ResultSet rs_has = stmt_hash_sel.executeQuery();					
							// With an existing row, the field is an update ("2"). It is skipped
							// only when the stored hash equals the hash of the new value and the
							// stored pokus is 0, which means the last send was confirmed. For
							// example, pokus 2 with an unchanged value is still sent again, as
							// attempt 3.
							if(rs_has.next()) {
								fInsertOrUpdate="2";
								hash = rs_has.getString("hash");
								max_count = rs_has.getInt("pokus");
								if(hash.equals(BoIm.hashS(fieldValue)) && max_count==0) {
									addTo = false;
								}
							}					
							if(addTo) {
								logger.info("ADD:");
								// The attempt number sent is the stored pokus plus one, and 1 for
								// a field with no imp_hash row. This number is also kept in the
								// changedFields entry so the hash write can store it.
								BoIm.sendToBonap(BoIm.getProp().getProperty("doch_id"), id_str, fieldKey, fieldValue, null, null,dTime_s,max_count+1,token_s);
								changedFields.add(new String[] {fieldKey,fieldValue,fInsertOrUpdate,""+(max_count+1)});
							}
						}catch (Exception ex){
							// An error in one field is logged with its name. The remaining fields
							// of the row are still processed.
							logger.error(fieldKey+":"+ex);
						}
					}
					CommitResult commitStr = null;
					try {
						if(changedFields.size()>0) {
							logger.info("ADD:");
							// The commit runs only if at least one field was sent. When
							// changedFields is empty, commitStr stays null, but the loop below
							// then has nothing to iterate.
							commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("doch_id"), id_str, BoIm.getProp().getProperty("doch_priority"), dTime_s, token_s);
						}
					
						listIterFields = changedFields.listIterator();
						while (listIterFields.hasNext()) { //hash upload
							String[] cy = (String[]) listIterFields.next();
							int last_count=Integer.parseInt(cy[3]);
							// A field that the commit reports as OK is stored with pokus 0, so
							// next run it is skipped if unchanged. Any other field keeps its
							// attempt number, which forces a resend and a higher count next run.
							if( commitStr.getFieldsOK().contains(cy[0])) {
								last_count=0;
							}
							if(cy[2].equals("2")) {
								stmt_hash_upd.clearParameters();
								stmt_hash_upd.setString(1, BoIm.hashS(cy[1]));
								stmt_hash_upd.setInt(2, last_count);
								stmt_hash_upd.setString(3, id_str);
								stmt_hash_upd.setString(4, cy[0]);
								stmt_hash_upd.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
								// The empty id_ext marks plain field rows. The card pass uses the
								// card id in this column instead.
								stmt_hash_upd.setString(6, "");
								stmt_hash_upd.executeUpdate();
							}
							else{
								stmt_hash_ins.clearParameters();				
								stmt_hash_ins.setString(1, BoIm.hashS(cy[1]));
								stmt_hash_ins.setInt(2, last_count);
								stmt_hash_ins.setString(3, id_str);
								stmt_hash_ins.setString(4, cy[0]);
								stmt_hash_ins.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
								stmt_hash_ins.setString(6, "");
								// The seventh value sets zprac_a to 1 on a new row.
								stmt_hash_ins.setInt(7, 1);
								stmt_hash_ins.executeUpdate();
							}
						}
					} finally {
						//fix zprac !!!
						stmt_hash_all_upd.clearParameters();
						// Marks every imp_hash row of this id_str as seen (zprac = 1) and clears
						// pokus_d, even when a step above failed. Rows not marked here keep zprac = 0
						// and are treated as deletions after the source loop.
						stmt_hash_all_upd.setInt(1, 1);
						stmt_hash_all_upd.setInt(2, 0);
						stmt_hash_all_upd.setString(3, id_str);
						stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
						stmt_hash_all_upd.executeUpdate();
					}
					
					// This follow-up runs only when fields changed, doch_use_first_imp is 1, and
					// the commit status equals imp_status_first_imp_need. It then sends the
					// doch_use_first_imp_fields of the same source row under a fresh token and
					// time, and commits them separately.
					if(changedFields.size()>0 && Integer.parseInt(BoIm.getProp().getProperty("doch_use_first_imp"))==1 && Integer.parseInt(BoIm.getProp().getProperty("imp_status_first_imp_need"))==commitStr.getStatus()) {
						boolean forceCommit = false;
						List<String> listFieldsImp = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("doch_use_first_imp_fields").split(",")));
						dTime_s = dateFormat.format(new Date());
						token_s = BoIm.randomToken();					
						ListIterator listIterFieldsImp = listFieldsImp.listIterator();
						fieldKey = "";
						fieldValue = "";
						while (listIterFieldsImp.hasNext()) {
							fieldKey = listIterFieldsImp.next().toString();
							fieldValue = rs.getString(fieldKey);
							if(fieldValue!=null) {
								if(fieldValue.length()>1) {
									fieldValue = fieldValue.replaceAll("^\\s+", "");
									fieldValue = fieldValue.replaceAll("\\s+$", "");
								}
								if(Integer.parseInt(BoIm.getProp().getProperty("doch_encoding_use"))==1  && (BoIm.getProp().getProperty("doch_encoding_fields").equals("*") || listFieldsNeedEncoding.contains(fieldKey))) {
									fieldValue = new String(fieldValue.getBytes(BoIm.getProp().getProperty("doch_encoding_source")),BoIm.getProp().getProperty("doch_encoding_destination"));
								}
							}						
							logger.info("IMP:");
							// This send uses attempt 0 and writes nothing to imp_hash, so these
							// fields are not tracked by hash.
							BoIm.sendToBonap(BoIm.getProp().getProperty("doch_id"), id_str, fieldKey, fieldValue, null, null,dTime_s,0,token_s);
							forceCommit = true;
						}
						if(forceCommit) {	
							logger.info("IMP:");
							commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("doch_id"), id_str, BoIm.getProp().getProperty("doch_priority"), dTime_s, token_s);
						}
					}
				}catch (Exception ex){
					logger.error(ex);
				}
			}
			
			//------------------- karty doch ---------------------------------------- //
			
			if(Integer.parseInt(BoIm.getProp().getProperty("doch_use_cip_imp"))==1) {
				// This pass runs only when doch_use_cip_imp is 1. Its query must return id_str,
				// the column named by doch_use_cip_id, and each name in doch_use_cip_fields.
				query = this.readFile(BoIm.class.getResourceAsStream("/imp/doch/doch_cipy.sql"));
				rs = stmt_source.executeQuery(query);
				
				listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("doch_use_cip_fields").split(",")));
				
				//TODO dopsat monitoring importove uspesnosti
				
				while (rs.next()) {
					try {
						String id_str = rs.getString("id_str");
						// The card id is read from the column whose name is the doch_use_cip_id
						// property. It is then used as id_ext in every imp_hash lookup and write
						// of this pass.
						String id_cip = rs.getString(BoIm.getProp().getProperty("doch_use_cip_id"));
						ArrayList<String[]> changedFieldsC = new ArrayList<String[]>();
						ListIterator listIterFields = listFields.listIterator();
						String fieldKey = "";
						String fieldValue = "";
						String fInsertOrUpdate = "1",hash;
						String dTime_s = dateFormat.format(new Date());
						String token_s = BoIm.randomToken();
						
						// Rows with a missing id_str or a missing card id send nothing.
						while (listIterFields.hasNext() && id_str!=null && !id_str.equals("") && id_cip!=null && !id_cip.equals("")) {
							try {
								Boolean addTo = true;
								fInsertOrUpdate="1";
								int max_count=0;
								fieldKey = listIterFields.next().toString();
								fieldValue = rs.getString(fieldKey);						
								if(fieldValue!=null) {
									if(fieldValue.length()>1) {
										fieldValue = fieldValue.replaceAll("^\\s+", "");
										fieldValue = fieldValue.replaceAll("\\s+$", "");	
									}
									if(Integer.parseInt(BoIm.getProp().getProperty("doch_encoding_use"))==1 && (BoIm.getProp().getProperty("doch_encoding_fields").equals("*") || listFieldsNeedEncoding.contains(fieldKey))) {
										fieldValue = new String(fieldValue.getBytes(BoIm.getProp().getProperty("doch_encoding_source")),BoIm.getProp().getProperty("doch_encoding_destination"));
									}
								}
								stmt_hash_sel_ext.clearParameters();
								stmt_hash_sel_ext.setString(1, id_str);
								stmt_hash_sel_ext.setString(2, fieldKey);
								stmt_hash_sel_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
								stmt_hash_sel_ext.setString(4, id_cip);
								ResultSet rs_has = stmt_hash_sel_ext.executeQuery();					
								if(rs_has.next()) {
									fInsertOrUpdate="2";
									hash = rs_has.getString("hash");
									max_count = rs_has.getInt("pokus");
									if(hash.equals(BoIm.hashS(fieldValue)) && max_count==0) {
										addTo = false;
									}
								}					
								if(addTo) {
									logger.info("ADD:");
									// Each changed field gets a new group token. The card id and
									// the field are sent as a pair under it, both under the row's
									// shared token_s, so each change carries the card it belongs
									// to.
									String token_skup = BoIm.randomToken();
									
									BoIm.sendToBonapSkup(BoIm.getProp().getProperty("doch_id"), id_str, BoIm.getProp().getProperty("doch_use_cip_id"), id_cip, null, null,dTime_s,max_count+1,token_s,token_skup);
									BoIm.sendToBonapSkup(BoIm.getProp().getProperty("doch_id"), id_str, fieldKey, fieldValue, null, null,dTime_s,max_count+1,token_s,token_skup);
									// The fifth element keeps the card id for the imp_hash write
									// below.
									changedFieldsC.add(new String[] {fieldKey,fieldValue,fInsertOrUpdate,""+(max_count+1),id_cip});
								}
								
								// The card entry is marked seen (zprac_a = 1) after each field's
								// check, whether it changed or not. If an exception is thrown
								// earlier in the same iteration, the mark for that field is
								// skipped.
								stmt_hash_all_upd_ext.clearParameters();
								stmt_hash_all_upd_ext.setInt(1, 1);
								stmt_hash_all_upd_ext.setString(2, id_str);
								stmt_hash_all_upd_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
								stmt_hash_all_upd_ext.setString(4, id_cip);
								stmt_hash_all_upd_ext.executeUpdate();
								
							}catch (Exception ex){
								logger.error(fieldKey+":"+ex);
							}					
						}
						CommitResult commitStr = null;
						try {
							if(changedFieldsC.size()>0) {
								logger.info("ADD:");
								commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("doch_id"), id_str, BoIm.getProp().getProperty("doch_priority"), dTime_s, token_s);
							}
						
							listIterFields = changedFieldsC.listIterator();
							while (listIterFields.hasNext()) { //hash upload
								String[] cy = (String[]) listIterFields.next();
								int last_count=Integer.parseInt(cy[3]);
								if( commitStr.getFieldsOK().contains(cy[0])) {
									last_count=0;
								}
								if(cy[2].equals("2")) {
									stmt_hash_upd.clearParameters();
									stmt_hash_upd.setString(1, BoIm.hashS(cy[1]));
									stmt_hash_upd.setInt(2, last_count);
									stmt_hash_upd.setString(3, id_str);
									stmt_hash_upd.setString(4, cy[0]);
									stmt_hash_upd.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
									// Card rows are updated by their card id as id_ext. Plain
									// field rows with the same id_str and field name are left
									// alone.
									stmt_hash_upd.setString(6, cy[4]);
									stmt_hash_upd.executeUpdate();
								}
								else{
									stmt_hash_ins.clearParameters();				
									stmt_hash_ins.setString(1, BoIm.hashS(cy[1]));
									stmt_hash_ins.setInt(2, last_count);
									stmt_hash_ins.setString(3, id_str);
									stmt_hash_ins.setString(4, cy[0]);
									stmt_hash_ins.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
									stmt_hash_ins.setString(6, cy[4]);
									stmt_hash_ins.setInt(7, 1);
									stmt_hash_ins.executeUpdate();
								}
							}
						} finally {
							//fix zprac !!!
							stmt_hash_all_upd_ext.clearParameters();
							// Sets zprac = 1 and pokus_d = 0 on all rows of this id_str. So an
							// id_str returned only by the card query also counts as seen in the
							// row deletion pass.
							stmt_hash_all_upd.setInt(1, 1);
							stmt_hash_all_upd.setInt(2, 0);
							stmt_hash_all_upd.setString(3, id_str);
							stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
							stmt_hash_all_upd.executeUpdate();
						}
					}catch (Exception ex){
						logger.error(ex);
					}
				}
			}

			//------------------- kontrola str a karet --------------------------------- //
			
			stmt_hash_all_sel.clearParameters();	
			// Selects each id_str that no source row marked seen in this run. MIN(pokus_d) is the
			// number of deletion attempts already made.
			stmt_hash_all_sel.setInt(1, 0);
			stmt_hash_all_sel.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
			ResultSet rs_del = stmt_hash_all_sel.executeQuery();		
			while (rs_del.next()) { //MAZANI
				String id_str = rs_del.getString("id_str");
				int max_count = rs_del.getInt("pokus");
				
				String dTime_s = dateFormat.format(new Date());
				String token_s = BoIm.randomToken();
				
				logger.info("DEL:");
				// A deletion is sent as the field "id_str" with an empty value. The attempt number
				// is one more than the stored count.
				BoIm.sendToBonap(BoIm.getProp().getProperty("doch_id"), id_str, "id_str", "", null, null,dTime_s,max_count+1,token_s);
				logger.info("DEL:");
				CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("doch_id"), id_str, BoIm.getProp().getProperty("doch_priority"), dTime_s, token_s);
			
				// Once the commit reports "id_str" as OK, every imp_hash row of this id_str for
				// this source is removed, including its card rows.
				if(!commitStr.getFieldsOK().isEmpty() && commitStr.getFieldsOK().contains("id_str")) { // odstranit ze seznamu serveru
					stmt_hash_all_del.clearParameters();
					stmt_hash_all_del.setString(1, id_str);
					stmt_hash_all_del.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
					stmt_hash_all_del.executeUpdate();
				}
				else { // navysit pocet
					stmt_hash_all_upd_d.clearParameters();
					// An unconfirmed deletion stores the attempt number it just used, so it is
					// retried next run. For example, pokus_d 2 sends attempt 3 and then stores 3.
					stmt_hash_all_upd_d.setInt(1, max_count+1);
					stmt_hash_all_upd_d.setString(2, id_str);
					stmt_hash_all_upd_d.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
					stmt_hash_all_upd_d.executeUpdate();
				}
			}
			
			stmt_hash_all_sel_ext.clearParameters();
			stmt_hash_all_sel_ext.setInt(1, 0);
			stmt_hash_all_sel_ext.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
			ResultSet rs_del_a = stmt_hash_all_sel_ext.executeQuery();		
			// Card deletions work like row deletions but are keyed by id_str and id_ext. They use
			// the zprac_a flag and the pokus_d_a counter.
			while (rs_del_a.next()) { //MAZANI
				String id_str = rs_del_a.getString("id_str");
				String id_ext = rs_del_a.getString("id_ext");
				int max_count = rs_del_a.getInt("pokus");
				
				String dTime_s = dateFormat.format(new Date());
				String token_s = BoIm.randomToken();
				
				logger.info("DEL CARD:");
				// A card deletion is sent as the doch_use_cip_id field, with the card id as its
				// value.
				BoIm.sendToBonap(BoIm.getProp().getProperty("doch_id"), id_str, BoIm.getProp().getProperty("doch_use_cip_id"), id_ext, null, null,dTime_s,max_count+1,token_s);
				logger.info("DEL CARD:");
				CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("doch_id"), id_str, BoIm.getProp().getProperty("doch_priority"), dTime_s, token_s);
			
				// Only that one card's rows are deleted. The other rows of the id_str stay.
				if(!commitStr.getFieldsOK().isEmpty() && commitStr.getFieldsOK().contains(BoIm.getProp().getProperty("doch_use_cip_id"))) { // odstranit ze seznamu serveru
					stmt_hash_all_del_ext.clearParameters();
					stmt_hash_all_del_ext.setString(1, id_str);
					stmt_hash_all_del_ext.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
					stmt_hash_all_del_ext.setString(3, id_ext);
					stmt_hash_all_del_ext.executeUpdate();
				}
				else { // navysit pocet
					stmt_hash_all_upd_d_ext.clearParameters();
					stmt_hash_all_upd_d_ext.setInt(1, max_count+1);
					stmt_hash_all_upd_d_ext.setString(2, id_str);
					stmt_hash_all_upd_d_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
					stmt_hash_all_upd_d_ext.setString(4, id_ext);
					stmt_hash_all_upd_d_ext.executeUpdate();
				}
			}

			stmt_hash_all_u.clearParameters(); // fix all updates!!
			// Clears zprac and zprac_a on every row of this source. The next run then starts with
			// all entries unseen, and each pass flags what it finds again.
			stmt_hash_all_u.setInt(1, 0);
			stmt_hash_all_u.setInt(2, 0);
			stmt_hash_all_u.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("doch_id")));
			stmt_hash_all_u.executeUpdate();
	
			logger.info("DochImpJob closing ...");
		}
		catch (SQLException e ) {
			logger.error(e);
		}
		finally {
			// The statements are closed here and the connections in the outer finally. An
			// SQLException from the import is logged here, so the connections are still closed.
			if (stmt_source != null) stmt_source.close();
			if (stmt_hash_sel != null) stmt_hash_sel.close();
			if (stmt_hash_sel_one != null) stmt_hash_sel_one.close();
			if (stmt_hash_sel_ext != null) stmt_hash_sel_ext.close();
			if (stmt_hash_upd != null) stmt_hash_upd.close();
			if (stmt_hash_ins != null) stmt_hash_ins.close();
			if (stmt_hash_all_sel != null) stmt_hash_all_sel.close();
			if (stmt_hash_all_sel_ext != null) stmt_hash_all_sel_ext.close();
			if (stmt_hash_all_upd != null) stmt_hash_all_upd.close();
			if (stmt_hash_all_upd_ext != null) stmt_hash_all_upd_ext.close();
			if (stmt_hash_all_del != null) stmt_hash_all_del.close();
			if (stmt_hash_all_del_ext != null) stmt_hash_all_del_ext.close();
			if (stmt_hash_all_upd_d != null) stmt_hash_all_upd_d.close();
			if (stmt_hash_all_upd_d_ext != null) stmt_hash_all_upd_d_ext.close();
			if (stmt_hash_all_u != null) stmt_hash_all_u.close();
		}
	}
	catch (Exception ex){
		logger.error(ex);
	}
	finally {
		try{
			if (cn_source != null) cn_source.close();
			if (cn_hash != null) cn_hash.close();
		}
		catch ( SQLException ex ) {
			logger.error(ex);
		}
	}
 }
  
 /**
  * Sends the doch_use_first_synch_fields of every row of doch.sql with attempt 1. There are no
  * hash checks, no per-row commit and no imp_hash writes. If at least one field was sent,
  * syncToBonap is called once at the end. Errors are logged, and the source statement and both
  * connections are closed.
  */
 public void synchDochImpJob(String param) {
	logger.info("DochImpJob First synch run with params: "+param);
	
	Connection cn_source = null;
	Connection cn_hash = null;
	Statement stmt_source = null;
	
	try
	{
		cn_source = this.getConnection("source");
		cn_hash = this.getConnection("hash");

		//TODO dopsat monitoring prvoi synchronizace 
		BoIm.checkHashTable(cn_hash); 
		
		stmt_source = cn_source.createStatement();
		
		String query = "";
		ResultSet rs;
		
		query = this.readFile(BoIm.class.getResourceAsStream("/imp/doch/doch.sql"));
		rs = stmt_source.executeQuery(query);
		
		boolean forceCommit = false;
		
		// The field list is read from its own property and may differ from the fields execute
		// tracks by hash.
		List<String> listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("doch_use_first_synch_fields").split(",")));
		
		List<String> listFieldsNeedEncoding = null;
		if(Integer.parseInt(BoIm.getProp().getProperty("doch_encoding_use"))==1 && !BoIm.getProp().getProperty("doch_encoding_fields").equals("*")) {
			listFieldsNeedEncoding = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("doch_encoding_fields").split(",")));
		}		
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		while (rs.next()) {
			String id_str = rs.getString("id_str");					
			String dTime_s = dateFormat.format(new Date());	
			String token_s = BoIm.randomToken();
			ListIterator listIterFields = listFields.listIterator();
			String fieldKey = "";
			String fieldValue = "";			
			while (listIterFields.hasNext()) {
				fieldKey = listIterFields.next().toString();
				fieldValue = rs.getString(fieldKey);
				if(fieldValue!=null) {
					if(fieldValue.length()>1) {
						fieldValue = fieldValue.replaceAll("^\\s+", "");
						fieldValue = fieldValue.replaceAll("\\s+$", "");
					}
					if(Integer.parseInt(BoIm.getProp().getProperty("doch_encoding_use"))==1 && (BoIm.getProp().getProperty("doch_encoding_fields").equals("*") || listFieldsNeedEncoding.contains(fieldKey))) {
						fieldValue = new String(fieldValue.getBytes(BoIm.getProp().getProperty("doch_encoding_source")),BoIm.getProp().getProperty("doch_encoding_destination"));
					}
				}
				logger.info("SYNC:");
				// Every row gets its own token and time, but no commit follows. The single
				// syncToBonap call below is the only closing step.
				BoIm.sendToBonap(BoIm.getProp().getProperty("doch_id"), id_str, fieldKey, fieldValue, null, null,dTime_s,1,token_s);
				forceCommit = true;
			}
		}
		if(forceCommit) {		
			logger.info("SYNC:");
			BoIm.syncToBonap(BoIm.getProp().getProperty("doch_id"));
		}
	}catch (Exception ex){
		logger.error(ex);
	}
	finally {
		try{
			if (stmt_source != null) stmt_source.close();
			if (cn_source != null) cn_source.close();
			if (cn_hash != null) cn_hash.close();
		}
		catch ( SQLException ex ) {
			logger.error(ex);
		}
	}
 }

 /**
  * Opens the connection named "source" or "hash" from the properties with the matching
  * doch_conn_<name>_db_ prefix. A db_type of 1 selects MySQL, and any other number selects SQL
  * Server. For any other name, neither branch runs and null is returned.
  */
 private Connection getConnection( String connectTo ) throws SQLException, ClassNotFoundException, IOException {
	 
	Connection conn = null;
	
	String dbms = "";
	String serverName = "";
	String portNumber = "";
	String dbName = "";
	String usr_name = "";
	String usr_password = "";
	String dbProperties = "";
	
	if (connectTo.equals("source")) {
		if(Integer.parseInt(BoIm.getProp().getProperty("doch_conn_source_db_type"))==1) {
			dbms = "mysql";
		}
		else {
			dbms = "mssql";
		}
		serverName = BoIm.getProp().getProperty("doch_conn_source_db_serverName");
		portNumber = BoIm.getProp().getProperty("doch_conn_source_db_portNumber");
		dbName = BoIm.getProp().getProperty("doch_conn_source_db_dbName");
		usr_name = BoIm.getProp().getProperty("doch_conn_source_db_usr_name");
		usr_password = BoIm.getProp().getProperty("doch_conn_source_db_usr_password");
		dbProperties = BoIm.getProp().getProperty("doch_conn_source_db_properties");
	}

	if (connectTo.equals("hash")) {
		if(Integer.parseInt(BoIm.getProp().getProperty("doch_conn_hash_db_type"))==1) {
			dbms = "mysql";
		}
		else {
			dbms = "mssql";
		}
		serverName = BoIm.getProp().getProperty("doch_conn_hash_db_serverName");
		portNumber = BoIm.getProp().getProperty("doch_conn_hash_db_portNumber");
		dbName = BoIm.getProp().getProperty("doch_conn_hash_db_dbName");
		usr_name = BoIm.getProp().getProperty("doch_conn_hash_db_usr_name");
		usr_password = BoIm.getProp().getProperty("doch_conn_hash_db_usr_password");
		dbProperties = BoIm.getProp().getProperty("doch_conn_hash_db_properties");		
	}
	 
	if (dbms.equals("mysql"))
	{
		Properties connectionProps = new Properties();
		connectionProps.put("user", usr_name);
		connectionProps.put("password", usr_password);
		
		conn = DriverManager.getConnection("jdbc:" + dbms + "://" +serverName + ":"+ portNumber + "/" + dbName + dbProperties, connectionProps);
	}
	else if (dbms.equals("mssql"))
	{
		// Loads the SQL Server driver class before connecting. Unlike the MySQL branch, it puts
		// user, password and database inside the URL.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		conn = DriverManager.getConnection("jdbc:sqlserver://"+serverName+(portNumber.length()>0?":"+portNumber:"")+";user="+usr_name+";password="+usr_password+";database="+dbName+dbProperties);
	}
	logger.debug("Connected to "+connectTo+" database");
	return conn;
 }
  
 /**
  * Reads the whole stream as UTF-8 and joins the lines with the platform line separator, adding
  * one after the last line too. It closes the reader, which also closes the stream.
  */
 private String readFile(InputStream file) throws IOException {	
	 BufferedReader reader = new BufferedReader(new InputStreamReader(file,"UTF-8"));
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
