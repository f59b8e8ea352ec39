/*
 * Synchronises records from a SOAP service with the BoIm sends by keeping hash rows per record
 * field in the imp_hash table, and passes on only values that are new, changed or still waiting
 * for a successful commit. execute logs in to get a session value and fetches the record list with
 * it. For each record it builds field values from XPath names given in properties, optionally
 * calls a per-record detail method, hands changes to BoIm, then stores the new hashes and attempt
 * counts. The zprac and zprac_a columns work as per-run marks: after the loop, flagged or unmarked
 * rows drive deletion, card removal and not-found reports, and then every mark is reset to 0. A
 * logout call ends the session; getConnection opens the database that holds imp_hash.
 */
package imp.rest.idmVys;

import imp.BoIm;
import imp.CommitResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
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
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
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
 * Quartz does not start this job while an earlier run of the same job detail is still executing,
 * so two runs never interleave their changes to the zprac marks in imp_hash.
 */
@DisallowConcurrentExecution
public class IdmVysImpJob implements Job {

	private final Logger logger = Logger
			.getLogger(IdmVysImpJob.class);

	/**
	 * Every Exception thrown in the body is caught and logged, so JobExecutionException is never
	 * raised; an early return just ends this run, and the next trigger starts again from login.
	 */
	@Override
	public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
		try {
			logger.info("IdmVysImpJob run ...");
			
			// Sent before login, so a run reports its start even when the login later fails.
			BoIm.sendStatusToBonap(BoIm.getProp().getProperty("idmvys_id"), "", "Start synchronizace IDM");
			
			BufferedReader br = null;
			// Timestamps use the Europe/Prague zone whatever the server default is; one timestamp
			// is formatted per record and per deletion below.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
			Connection cn_hash = null;
			
			SOAPBody result = null;
			// Holds the outcome of the current SOAP step; the login and data steps end the run
			// when it is true.
			Boolean globE = false;
			Document doc = null;
			
			XPathFactory xpathfactory = XPathFactory.newInstance();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression expr = null;
			
			String x_session = "";
			Object resultO;
				
			String addres = BoIm.getProp().getProperty("idmvys_srv_addres");
			String uri = BoIm.getProp().getProperty("idmvys_srv_uri");
			String uid = BoIm.getProp().getProperty("idmvys_srv_guid");
			String login = BoIm.getProp().getProperty("idmvys_srv_login");
			String pass = BoIm.getProp().getProperty("idmvys_srv_pass");
			String appCode = BoIm.getProp().getProperty("idmvys_srv_appCode");
						
			// A missing or non-numeric idmvys_srv_trust_ce makes parseInt throw
			// NumberFormatException, which ends the run in the outer catch before any SOAP call.
			if(Integer.parseInt(BoIm.getProp().getProperty("idmvys_srv_trust_ce")) == 1) {
				RootIdmVys.trustEveryone();
			}
			
			// The login request is one element with three children, the system id, login and
			// password, and every element name comes from properties; the session is the text of
			// the element named by idvys_srv_method_login_el_guidS, searched anywhere in the
			// response body.
			try {
				String method = BoIm.getProp().getProperty("idmvys_srv_method_login");
				SOAPFactory sf = SOAPFactory.newInstance();
				SOAPElement soapRE = sf.createElement(BoIm.getProp().getProperty("idmvys_srv_method_login_el"));
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_login_el_gid")).addTextNode(uid);
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_login_el_login")).addTextNode(login);
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_login_el_pass")).addTextNode(pass);
				result = RootIdmVys.getIdmVysData(addres, uri, method, soapRE);
				if(result != null) {
					doc = result.extractContentAsDocument();
					expr = xpath.compile(".//"+BoIm.getProp().getProperty("idvys_srv_method_login_el_guidS") + "/text()");
					x_session = (String) expr.evaluate(doc, XPathConstants.STRING);
					// An empty string from the XPath means the element was absent or blank, so the
					// whole response document is serialised into the error log to show what the
					// server returned instead.
					if(!x_session.equals("")) {
						logger.info("Successfully logged to IDM");
						logger.debug("Session obtained");
						
						globE = false;
					} else {
						logger.info("Error in loggin to IDM");
						TransformerFactory tf = TransformerFactory.newInstance();
						Transformer t = tf.newTransformer();
						StringWriter sw = new StringWriter();
						t.transform(new DOMSource(doc), new StreamResult(sw));
						logger.error(sw.toString());
						globE = true;
					}
				} else {
					globE = true;
				}
			} catch (Exception ex) {
				// A login exception returns at once, so no data or logout call is made without a
				// session.
				logger.error("Exception in loggin to the server "+ex);
				globE = true;
				return;
			}
			if(globE) {
				logger.error("Not obtain Session - EXIT ");
				return;				
			}
			// The data request reuses the system id, passes the session from login and the
			// appCode; only a null body counts as failure here, and the response is not searched
			// for a fault element as the logout step does.
			try {
				String method = BoIm.getProp().getProperty("idmvys_srv_method_data");
				SOAPFactory sf = SOAPFactory.newInstance();
				SOAPElement soapRE = sf.createElement(BoIm.getProp().getProperty("idmvys_srv_method_data_el"));
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_data_el_gidSys")).addTextNode(uid);
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_data_el_uidSes")).addTextNode(x_session);
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_data_el_appCode")).addTextNode(appCode);
				result = RootIdmVys.getIdmVysData(addres, uri, method, soapRE);
				if(result == null) {
					globE = true;
				}
			} catch (Exception ex) {
				logger.error("Exception in retrieving data from server "+ex);
				globE = true;
				return;
			}
			if(globE) {
				logger.error("Not load data - EXIT ");
				return;				
			}
			if(result != null) {
				logger.info("Data loaded, processing...");
				
				// All statements below share this one connection and are reused for every record;
				// each use calls clearParameters first so no value from a previous record carries
				// into the next.
				cn_hash = getConnection("hash");
				
				// Every imp_hash statement filters by zdroj set from idmvys_id, so the job reads
				// and changes only rows of its own source; pokus counts send attempts per field,
				// zprac and pokus_d hold the per-record mark and delete attempts, and zprac_a and
				// pokus_d_a do the same for rows with an id_ext.
				PreparedStatement stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
				PreparedStatement stmt_hash_sel_one = cn_hash.prepareStatement("SELECT id_str FROM imp_hash WHERE id_str = ? AND zdroj = ? GROUP BY id_str");
				PreparedStatement stmt_hash_sel_ext = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");				
				PreparedStatement stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");
				PreparedStatement stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj,id_ext,zprac_a) VALUES (?,?,?,?,?,?,?)");
				PreparedStatement stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
				PreparedStatement stmt_hash_all_sel_ext = cn_hash.prepareStatement("SELECT id_str,id_ext,MIN(pokus_d_a) as pokus FROM imp_hash WHERE zprac_a = ? AND zdroj = ? and id_ext<>'' GROUP BY id_str,id_ext");
				PreparedStatement stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
				PreparedStatement stmt_hash_all_upd_ext = cn_hash.prepareStatement("UPDATE imp_hash SET zprac_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
				PreparedStatement stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
				PreparedStatement stmt_hash_all_del_ext = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
				PreparedStatement stmt_hash_all_upd_d =  cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
				PreparedStatement stmt_hash_all_upd_d_ext =  cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
				PreparedStatement stmt_hash_all_u =  cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, zprac_a = ? WHERE zdroj = ?");
				
				BoIm.checkHashTable(cn_hash);
				
				try {
					String id_strFields = "";
					String id_strSep="";
					
					ListIterator listIterFields = null;
					ListIterator listIterFields2 = null;
					ListIterator listIterFieldsDetail = null;
					
					List<String> listFieldsID = null;
					ArrayList <String[]> loadedFields =  new ArrayList<String[]>();
					ArrayList <String[]> loadedFieldsDetail =  new ArrayList<String[]>();
				
					List<String> listFieldsCh = null;
					try {
						// idmvys_use_fields holds entries split by ';', each
						// "attributes:field[:separator]" with a comma list of element names;
						// "a,b:id_str:-;c,d:f1: " gives id_strFields "a,b" with separator "-" and
						// loadedFields holding {"f1"," ","c,d"}. An entry with fewer than two
						// parts makes next() throw NoSuchElementException, and the catch below
						// ends the run; if id_str appears twice, the last entry wins.
						List<String>listFields = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("idmvys_use_fields").split(";")));
						listIterFields = listFields.listIterator();
						while (listIterFields.hasNext()) {
							List<String>listFields2 = new ArrayList<String>(Arrays.asList(listIterFields.next().toString().split(":")));
							listIterFields2 = listFields2.listIterator();
							String attri = listIterFields2.next().toString();
							String id_field = listIterFields2.next().toString();
							String aSep = "";
							if(listIterFields2.hasNext()) {
								aSep = listIterFields2.next().toString();
							}
							if(id_field.equals("id_str")) { id_strFields = attri; id_strSep = aSep; } else {
								String[] field = { id_field, aSep, attri };
								loadedFields.add(field);
							}
						}
						// Without an id_str entry records cannot be keyed in imp_hash, so the run
						// stops here, before logout.
						if(id_strFields.equals("")) { logger.error("id_str field not properly defined"); return; } else {
							listFieldsID = new ArrayList<String>(Arrays.asList(id_strFields.split(",")));
							
							// Detail entries are "attribute:field" only; any third part is ignored
							// and the separator slot of each entry stays empty.
							List<String>listFieldsDetail = new ArrayList<String>(Arrays.asList(BoIm.getProp().getProperty("idmvys_use_fields_detail").split(";")));
							listIterFieldsDetail = listFieldsDetail.listIterator();
							while (listIterFieldsDetail.hasNext()) {
								List<String>listFields2 = new ArrayList<String>(Arrays.asList(listIterFieldsDetail.next().toString().split(":")));
								listIterFields2 = listFields2.listIterator();
								String attri = listIterFields2.next().toString();
								String id_field = listIterFields2.next().toString();
								String[] field = {id_field,"",attri};
								loadedFieldsDetail.add(field);
							}
						}
					} catch (Exception ex) { logger.error("Exception in loadding fileds definition "+ex); return; }
					
					// Each element named idmvys_gen_element anywhere in the data response body is
					// one record.
					doc = result.extractContentAsDocument();
					NodeList nList = doc.getElementsByTagName(BoIm.getProp().getProperty("idmvys_gen_element"));
					logger.info("Loaded " + nList.getLength());
					BoIm.sendStatusToBonap(BoIm.getProp().getProperty("idmvys_id"), "", "V rozhrani IDM nalezeno "+nList.getLength()+" záznamů");
					
					// An empty list ends the run here, which skips the deletion, card and
					// not-found passes, the final reset and the logout.
					if(nList.getLength()>0) {
						for (int temp = 0; temp < nList.getLength(); temp++) {
							// Records are read from a deep copy, and the ".//name" expressions
							// below search only that record's descendants.
							Node nNode = nList.item(temp).cloneNode(true);
							if (nNode.getNodeType() == Node.ELEMENT_NODE) {
								try {
									String id_s = "";
									ArrayList <String[]> changedFields =  new ArrayList<String[]>();
																		
									// The key is the texts of every id_str attribute joined by
									// id_strSep: attributes "a,b", separator "-" and texts "12"
									// and "34" give "12-34-", which becomes "12-34" once the
									// trailing separator is removed.
									listIterFields  = listFieldsID.listIterator();
									while (listIterFields.hasNext()) {
										expr = xpath.compile(".//"+listIterFields.next() + "/text()");
										resultO = expr.evaluate(nNode, XPathConstants.STRING);
										id_s += resultO + id_strSep;
									}
									id_s = removeLastSubstring(id_s,id_strSep);
									// Whitespace is trimmed only from values longer than one
									// character, so a lone space survives and is not treated as
									// empty below.
									if ((id_s != null) && (id_s.length() > 1)) {
										id_s = id_s.replaceAll("^\\s+", "");
										id_s = id_s.replaceAll("\\s+$", "");
									}

									// A record without a key is logged with its index in the list
									// and skipped; nothing is sent or stored for it.
									if (id_s.equals("")) { logger.error("Empty id_str field, skip (" + temp + ")"); continue; }
									// When idmvys_not_used_element is set, a record whose text for
									// it is not a substring of idmvys_not_used_element_value is
									// skipped. If imp_hash already has rows for that record, they
									// get zprac=2 and pokus_d=0 for the deletion pass. With the
									// value "A;B", a text "C" is skipped and "A" goes on; an empty
									// text is contained in any string, so such records always
									// pass.
									if(!BoIm.getProp().getProperty("idmvys_not_used_element").equals("")) {
										expr = xpath.compile(".//"+BoIm.getProp().getProperty("idmvys_not_used_element") + "/text()");
										if(!BoIm.getProp().getProperty("idmvys_not_used_element_value").contains((String) expr.evaluate(nNode, XPathConstants.STRING))) {
											
									        stmt_hash_sel_one.clearParameters();
									        stmt_hash_sel_one.setString(1, id_s);
									        stmt_hash_sel_one.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
									        ResultSet rs_has_one = stmt_hash_sel_one.executeQuery();
									        if (rs_has_one.next()) {
									        	
									        	stmt_hash_all_upd.clearParameters();
										        stmt_hash_all_upd.setInt(1, 2); 
										        stmt_hash_all_upd.setInt(2, 0);
										        stmt_hash_all_upd.setString(3, id_s); 
										        stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
										        stmt_hash_all_upd.executeUpdate();
									        	
												logger.info("[DEL] USER: "+id_s + " WILL BE DELETED, STATUS: " + expr.evaluate(nNode, XPathConstants.STRING));
												
											}
											continue;
											
										}
									}
									
									// The timestamp and token are created once per record and
									// passed to every send for its fields and to its commit, so
									// all values of one record go out under the same pair.
									String dTime_s = dateFormat.format(new Date());
									String token_s = BoIm.randomToken();
									
									// Each main field value is built like the key: the texts of
									// its listed attributes are joined by the field's own
									// separator, and the trailing separator is removed.
									listIterFields  = loadedFields.listIterator();
									while (listIterFields.hasNext()) {
										try {
											String[] cy = (String[]) listIterFields.next();
											String k_val = "";
											listFieldsCh = new ArrayList<String>(Arrays.asList(cy[2].split(",")));
											listIterFields2  = listFieldsCh.listIterator();
											while (listIterFields2.hasNext()) {
												expr = xpath.compile(".//"+listIterFields2.next() + "/text()");
												resultO = expr.evaluate(nNode, XPathConstants.STRING);
												k_val += resultO + cy[1];
											}
											k_val = removeLastSubstring(k_val,cy[1]);
											
											Boolean addTo = true;
									        String fInsertOrUpdate = "1";
									        int max_count = 0;
									        
									        if ((k_val != null) && (k_val.length() > 1)) {
									    		k_val = k_val.replaceAll("^\\s+", "");
									    		k_val = k_val.replaceAll("\\s+$", "");
									    	}
									        
									        // With idmvys_allow_empty_field set to 0, an empty
									        // value is skipped entirely: nothing is sent and the
									        // stored hash stays as it was. matches("") is true
									        // only for the empty string.
									        if ((Integer.parseInt(BoIm.getProp().getProperty("idmvys_allow_empty_field")) == 0) && (k_val.matches(""))) { logger.debug("id_str:" + id_s + " empty " + cy[0]); continue; }

									        stmt_hash_sel.clearParameters();
									        stmt_hash_sel.setString(1, id_s);
									        stmt_hash_sel.setString(2, cy[0]);
									        stmt_hash_sel.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
									        ResultSet rs_has = stmt_hash_sel.executeQuery();
									        // A field is skipped only when a row exists, its hash
									        // equals hashS of the new value and pokus is 0. Every
									        // other case sends the value with attempt pokus+1. No
									        // row means insert mode "1" and attempt 1; a row with
									        // pokus 2 is resent with attempt 3 even when the hash
									        // still matches.
									        if (rs_has.next()) {
									          fInsertOrUpdate = "2";
									          String hash = rs_has.getString("hash");
									          max_count = rs_has.getInt("pokus");
									          if ((hash.equals(BoIm.hashS(k_val))) && (max_count == 0)) {
									            addTo = false;
									          }
									        }

									        if (addTo)
									        {
									          logger.info("ADD:");									          
									          BoIm.sendToBonap(BoIm.getProp().getProperty("idmvys_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count + 1, token_s);
									          // The entry layout read by the write-back loop is
									          // field, value, "1" for insert or "2" for update,
									          // attempt number, then id_ext ("" for plain fields).
									          changedFields.add(new String[] { cy[0], k_val, fInsertOrUpdate, "" + (max_count + 1), "" });
									        }
										} catch (Exception ex) { logger.error("attribute " +  ex); }
									}
									
									// Makes one extra SOAP call per record, keyed by id_s, with
									// the same session; a null body silently leaves out the detail
									// fields for this record. It overwrites result and doc, but
									// nList was taken out before the loop, so later records are
									// unaffected.
									if(!loadedFieldsDetail.isEmpty()) {
										try {
											String method = BoIm.getProp().getProperty("idmvys_srv_method_data_detail");
											SOAPFactory sf = SOAPFactory.newInstance();
											SOAPElement soapRE = sf.createElement(BoIm.getProp().getProperty("idmvys_srv_method_data_detail_el"));
											soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_data_detail_el_gidSys")).addTextNode(uid);
											soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_data_detail_el_uidSes")).addTextNode(x_session);
											soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_data_detail_el_idUser")).addTextNode(id_s);
											result = RootIdmVys.getIdmVysData(addres, uri, method, soapRE);
											if(result != null) {
												doc = result.extractContentAsDocument();
												
												listIterFieldsDetail  = loadedFieldsDetail.listIterator();
												while (listIterFieldsDetail.hasNext()) {
													try {
														String[] cy = (String[]) listIterFieldsDetail.next();
														String k_val = "";
														
														String pol_ = cy[2];
														String delim_ = "";
														String fin_ = "";
														String def_ = "";
														int log_ = 0;
														
														// An attribute starting with "@" is read from the
														// detail response through four properties named
														// after it: _fin is the XPath, _def the default,
														// _del the split delimiter and _log the logging
														// flag. If _log fails to parse, for example because
														// it is missing, this field is skipped.
														if(pol_.startsWith("@")) {
															try {
																fin_=BoIm.getProp().getProperty("idmvys_use_fields_detail_"+pol_+"_fin");
																def_=BoIm.getProp().getProperty("idmvys_use_fields_detail_"+pol_+"_def");
																delim_=BoIm.getProp().getProperty("idmvys_use_fields_detail_"+pol_+"_del");
																log_=Integer.parseInt(BoIm.getProp().getProperty("idmvys_use_fields_detail_"+pol_+"_log"));
															} catch (Exception ex) { logger.error("Error in loading configuration from properties ("+pol_+"} SKIP"); continue; }
															
															expr = xpath.compile(".//"+fin_);
															NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
															// Exactly one match that has children gives the
															// value of its first child node. Zero or several
															// matches fall back to the default, and with _log
															// equal to 1, two status messages carrying the match
															// count and the default go to sendStatusToBonap.
															if(nodes.getLength() == 1 && nodes.item(0).hasChildNodes()) {
																resultO = nodes.item(0).getChildNodes().item(0).getNodeValue();
															} else {
																logger.debug("id_str:" + id_s + " attribute: "+pol_ + " nodes: "+nodes.getLength());
																logger.debug("id_str:" + id_s + " set def: "+ def_);
																if(log_==1) {
																	BoIm.sendStatusToBonap(BoIm.getProp().getProperty("idmvys_id"), id_s, "Chyba v položce "+pol_+" počet výskytů "+nodes.getLength());
																	BoIm.sendStatusToBonap(BoIm.getProp().getProperty("idmvys_id"), id_s, "Dosazuji def. hodnotu pro "+pol_+" ["+def_+"]");
																}
																resultO = def_;
															}
														} else {
															// An attribute without "@" is read from the record
															// in the main list, not from the detail response,
															// and delim_ stays empty for it.
															expr = xpath.compile(".//"+pol_ + "/text()");
															resultO = expr.evaluate(nNode, XPathConstants.STRING);
														}
	
														k_val += resultO;
														
														Boolean addTo = true;
												        String fInsertOrUpdate = "1";
												        int max_count = 0;
												        
												        if ((k_val != null) && (k_val.length() > 1)) {
												    		k_val = k_val.replaceAll("^\\s+", "");
												    		k_val = k_val.replaceAll("\\s+$", "");
												    	}
	
												        // A value equal to idmvys_use_fields_detail_skip is
												        // dropped like an empty one: nothing is sent or
												        // stored.
												        if(k_val.equals(BoIm.getProp().getProperty("idmvys_use_fields_detail_skip"))) { logger.debug("id_str:" + id_s + " skip " + cy[0]); continue; }										        
												        if ((Integer.parseInt(BoIm.getProp().getProperty("idmvys_allow_empty_field")) == 0) && (k_val.matches(""))) { logger.debug("id_str:" + id_s + " empty " + cy[0]); continue; }
	
												        // Without a delimiter, the value is compared and
												        // stored as one field, exactly like the main fields.
												        if(delim_.isEmpty()) {
												        	
												        	stmt_hash_sel.clearParameters();
													        stmt_hash_sel.setString(1, id_s);
													        stmt_hash_sel.setString(2, cy[0]);
													        stmt_hash_sel.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
													        ResultSet rs_has = stmt_hash_sel.executeQuery();
													        if (rs_has.next()) {
													          fInsertOrUpdate = "2";
													          String hash = rs_has.getString("hash");
													          max_count = rs_has.getInt("pokus");
													          if ((hash.equals(BoIm.hashS(k_val))) && (max_count == 0)) {
													            addTo = false;
													          }
													        }
	
													        if (addTo)
													        {
													          logger.info("ADD:");
													          BoIm.sendToBonap(BoIm.getProp().getProperty("idmvys_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count + 1, token_s);
													          changedFields.add(new String[] { cy[0], k_val, fInsertOrUpdate, "" + (max_count + 1), "" });
													        }
													        
												        } else {
												        	
												        	// split treats delim_ as a regular expression, and
												        	// each piece gets its own imp_hash row keyed by
												        	// id_ext equal to the piece, so "111,222" split on
												        	// "," is tracked as two rows. Because the row is
												        	// found by the piece itself, its stored hash matches
												        	// whenever the row exists, so a piece is resent only
												        	// when it is new or its last commit did not succeed.
												        	listFieldsCh = new ArrayList<String>(Arrays.asList(k_val.split(delim_)));
												        	listIterFields2  = listFieldsCh.listIterator();
												        	while (listIterFields2.hasNext()) {
												        		String nk_val = (String) listIterFields2.next();
												        		
												        		addTo = true;
														        fInsertOrUpdate = "1";
														        max_count = 0;
												        		
												        		stmt_hash_sel_ext.clearParameters();
												        		stmt_hash_sel_ext.setString(1, id_s);
												        		stmt_hash_sel_ext.setString(2, cy[0]);
												        		stmt_hash_sel_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
												        		stmt_hash_sel_ext.setString(4, nk_val);
																ResultSet rs_has = stmt_hash_sel_ext.executeQuery();
																if (rs_has.next()) {
																  fInsertOrUpdate = "2";
																  String hash = rs_has.getString("hash");
																  max_count = rs_has.getInt("pokus");
																  if ((hash.equals(BoIm.hashS(nk_val))) && (max_count == 0)) {
																	addTo = false;
																  }
																}
		
																if (addTo)
																{
																	logger.info("ADD:");

																	// Each new piece gets its own group token, passed to
																	// two sendToBonapSkup calls, one under the field
																	// named by idmvys_cip_element_id_s and one under
																	// cy[0]; both carry the piece as value.
																	String token_skup = BoIm.randomToken();
																	BoIm.sendToBonapSkup(BoIm.getProp().getProperty("idmvys_id"), id_s, BoIm.getProp().getProperty("idmvys_cip_element_id_s"),nk_val, null, null, dTime_s, max_count + 1, token_s, token_skup);
		
																	BoIm.sendToBonapSkup(BoIm.getProp().getProperty("idmvys_id"), id_s, cy[0], nk_val, null, null, dTime_s, max_count + 1, token_s, token_skup);
		
																	changedFields.add(new String[] { cy[0], nk_val, fInsertOrUpdate, "" + (max_count + 1), nk_val });
																}
																
																// Marks the piece as seen (zprac_a=1), so the card
																// pass after the loop does not remove it. A new
																// piece has no row yet, so this update changes
																// nothing; the insert in the write-back loop sets
																// zprac_a to 1 instead.
																stmt_hash_all_upd_ext.clearParameters();
														    	stmt_hash_all_upd_ext.setInt(1, 1);
														        stmt_hash_all_upd_ext.setString(2, id_s);
														        stmt_hash_all_upd_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
														        stmt_hash_all_upd_ext.setString(4, nk_val);
														        stmt_hash_all_upd_ext.executeUpdate();
														        
												        	}
												        }
													} catch (Exception ex) { logger.error("Detail attribute " +  ex);}
												}
											}
										} catch (Exception ex) { logger.error("Exception in detail atributes "+ex); }
									}
									
									// commitToBonap runs only when at least one field changed, and
									// it uses the record's timestamp and token.
									CommitResult commitStr = null;
							        if (changedFields.size() > 0) {
							        	logger.info("ADD:");									          
							        	commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("idmvys_id"), id_s, BoIm.getProp().getProperty("idmvys_priority"), dTime_s, token_s);
							        }
							        
									// A changed entry's attempt count becomes 0 when getFieldsOK
									// lists its field name. Otherwise it keeps the sent attempt
									// number, so the next run resends it even if the value is
									// unchanged; for example, a new field sent with attempt 1 and
									// accepted is inserted with pokus 0. Split pieces are checked
									// by field name, so all pieces of one field share the outcome.
									listIterFields  = changedFields.listIterator();
									while (listIterFields.hasNext()) {
										String [] cyCh = (String[]) listIterFields.next();
										
										int last_count = Integer.parseInt(cyCh[3]);
										
										if (commitStr.getFieldsOK().contains(cyCh[0])) {
											last_count = 0;
										}
										
										// Mode "2" updates the existing row found by field and
										// id_ext; mode "1" inserts a new row with zprac_a set to
										// 1.
										if(cyCh[2].equals("2")) {
										
											stmt_hash_upd.clearParameters();
									        stmt_hash_upd.setString(1, BoIm.hashS(cyCh[1]));
									        stmt_hash_upd.setInt(2, last_count);
											stmt_hash_upd.setString(3, id_s);
									        stmt_hash_upd.setString(4, cyCh[0]);
									        stmt_hash_upd.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
									        stmt_hash_upd.setString(6, cyCh[4]);
									        stmt_hash_upd.executeUpdate();
									        
										} else {
											
											stmt_hash_ins.clearParameters();
											stmt_hash_ins.setString(1, BoIm.hashS(cyCh[1]));
											stmt_hash_ins.setInt(2, last_count);
											stmt_hash_ins.setString(3, id_s);
											stmt_hash_ins.setString(4, cyCh[0]);
											stmt_hash_ins.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
											stmt_hash_ins.setString(6, cyCh[4]);
											stmt_hash_ins.setInt(7, 1);
											stmt_hash_ins.executeUpdate();
										}
									}
									
									// Marks every row of this record zprac=1 and clears pokus_d,
									// which keeps the record out of the deletion pass and the
									// not-found report. It runs after the inserts, so rows created
									// above are marked too; a record with no rows at all is
									// unaffected.
									stmt_hash_all_upd.clearParameters();
							        stmt_hash_all_upd.setInt(1, 1); 
							        stmt_hash_all_upd.setInt(2, 0);
							        stmt_hash_all_upd.setString(3, id_s); 
							        stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
							        stmt_hash_all_upd.executeUpdate();
									
								} catch (Exception ex) { logger.error("node " + ex); }
							}
						}
					} else {
						logger.error("Not loaded data! EXIT");
						return;
					}
					
					// Rows marked zprac=2 are grouped per record, with the lowest pokus_d as the
					// attempt count. For each record, the field "id_str" is sent with an empty
					// value and committed under a fresh token. If the commit lists "id_str" as OK,
					// all rows of the record are deleted; otherwise pokus_d becomes attempt+1, for
					// example 0 to 1 after the first failed try.
					stmt_hash_all_sel.clearParameters();
			        stmt_hash_all_sel.setInt(1, 2);
			        stmt_hash_all_sel.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
			        ResultSet rs_del = stmt_hash_all_sel.executeQuery();
			        while (rs_del.next()) {
			          String id_str = rs_del.getString("id_str");
			          int max_count = rs_del.getInt("pokus");
					  String dTime_s = dateFormat.format(new Date());
					  String token_s = BoIm.randomToken();
			          
	        		  logger.info("DEL:");
	        		  BoIm.sendToBonap(BoIm.getProp().getProperty("idmvys_id"), id_str,  "id_str", "", null,null,dTime_s, max_count + 1, token_s);
	        		  
	        		  logger.info("DEL:");
	        		  CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("idmvys_id"), id_str, BoIm.getProp().getProperty("idmvys_priority") , dTime_s, token_s);
		        	  if((!commitStr.getFieldsOK().isEmpty()) && commitStr.getFieldsOK().contains("id_str")) {
		        		  		        		  
		        		  stmt_hash_all_del.clearParameters();
						  stmt_hash_all_del.setString(1, id_str);
						  stmt_hash_all_del.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
						  stmt_hash_all_del.executeUpdate();
						  
		        	  } else {
		        		  			        		  
		        		  stmt_hash_all_upd_d.clearParameters();
						  stmt_hash_all_upd_d.setInt(1, max_count + 1);
						  stmt_hash_all_upd_d.setString(2, id_str);
						  stmt_hash_all_upd_d.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
						  stmt_hash_all_upd_d.executeUpdate();
			        	  
		        	  }
			        }
			        
			        // Selects rows with a non-empty id_ext whose zprac_a was not set to 1 during
			        // this run. Each is sent under idmvys_cip_element_id_s with id_ext as value
			        // and committed; the row is deleted when that field is in getFieldsOK,
			        // otherwise pokus_d_a becomes attempt+1. It runs after the deletion pass, so
			        // rows deleted there are not seen here.
			        stmt_hash_all_sel_ext.clearParameters();
					stmt_hash_all_sel_ext.setInt(1, 0);
					stmt_hash_all_sel_ext.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
					ResultSet rs_del_a = stmt_hash_all_sel_ext.executeQuery();
			        while (rs_del_a.next()) {
			          String id_str = rs_del_a.getString("id_str");
			          String id_ext = rs_del_a.getString("id_ext");
			          int max_count = rs_del_a.getInt("pokus");
					  String dTime_s = dateFormat.format(new Date());
					  String token_s = BoIm.randomToken();
					  
			          logger.info("DEL CARD:");
	        		  BoIm.sendToBonap(BoIm.getProp().getProperty("idmvys_id"), id_str,  BoIm.getProp().getProperty("idmvys_cip_element_id_s"), id_ext, null,null,dTime_s, max_count + 1, token_s);
	        		  
	        		  logger.info("DEL CARD:");
					  CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("idmvys_id"), id_str, BoIm.getProp().getProperty("idmvys_priority") , dTime_s, token_s);
					  if((!commitStr.getFieldsOK().isEmpty()) && commitStr.getFieldsOK().contains(BoIm.getProp().getProperty("idmvys_cip_element_id_s"))) {
								        		  
					      stmt_hash_all_del_ext.clearParameters();
						  stmt_hash_all_del_ext.setString(1, id_str);
						  stmt_hash_all_del_ext.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
						  stmt_hash_all_del_ext.setString(3, id_ext);
						  stmt_hash_all_del_ext.executeUpdate();
						  
					  } else {
								        		  
					      stmt_hash_all_upd_d_ext.clearParameters();
						  stmt_hash_all_upd_d_ext.setInt(1, max_count + 1);
						  stmt_hash_all_upd_d_ext.setString(2, id_str);
						  stmt_hash_all_upd_d_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
						  stmt_hash_all_upd_d_ext.setString(4, id_ext);
						  stmt_hash_all_upd_d_ext.executeUpdate();
					        	  
					  }
				    }
					        
					// Records whose zprac is still 0 were not marked during the loop, for example
					// because they are absent from this run's list; they only produce a status
					// message and an error log line, and their rows stay.
					stmt_hash_all_sel.clearParameters();
			        stmt_hash_all_sel.setInt(1, 0);
			        stmt_hash_all_sel.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
			        ResultSet rs_notify = stmt_hash_all_sel.executeQuery();
			        while (rs_notify.next()) {
			          String id_str = rs_notify.getString("id_str");
			          rs_notify.getInt("pokus");
			          
			          BoIm.sendStatusToBonap(BoIm.getProp().getProperty("idmvys_id"), id_str, "Strávník nenalezen v IDM");
			          logger.error("USER: "+id_str + " NOT FOUND IN IMPORT DATA!");
			        }

			        // Resets both marks for the whole source so the next run starts with every row
			        // at 0. This is reached only when no exception interrupts the passes above;
			        // otherwise this run's marks stay in the table for the next run.
			        stmt_hash_all_u.clearParameters();
			        stmt_hash_all_u.setInt(1, 0); 
			        stmt_hash_all_u.setInt(2, 0);
			        stmt_hash_all_u.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("idmvys_id")));
			        stmt_hash_all_u.executeUpdate();
			        
			        logger.info("IdmVysImpJob closing ...");
			        BoIm.sendStatusToBonap(BoIm.getProp().getProperty("idmvys_id"), "", "Konec synchronizace IDM");
				
				} catch (Exception ex) {
					logger.error("IdmVys " + ex);
				} finally {
					if (br != null) br.close();
			        // Closes every statement and then the connection, whether processing ended
			        // normally, by an early return or by an exception.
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
			        
			        // A failure to close the connection is only logged, so the logout below can
			        // still run.
			        try {
						if (cn_hash != null) cn_hash.close();
					} catch (SQLException ex) {
						logger.error(ex);
					}
				}
			}
			
			// Sends the system id and session to end the session. Success means the response holds
			// no element whose local name equals idmvys_srv_method_fault, matched in any
			// namespace. This runs only when data loading succeeded and processing did not return
			// early.
			try {
				String method = BoIm.getProp().getProperty("idmvys_srv_method_logout");
				SOAPFactory sf = SOAPFactory.newInstance();
				SOAPElement soapRE = sf.createElement(BoIm.getProp().getProperty("idmvys_srv_method_logout_el"));
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_logout_el_gidSys")).addTextNode(uid);
				soapRE.addChildElement(BoIm.getProp().getProperty("idmvys_srv_method_logout_el_uidSes")).addTextNode(x_session);
				result = RootIdmVys.getIdmVysData(addres, uri, method, soapRE);
				if(result != null) {
					doc = result.extractContentAsDocument();
					
					expr = xpath.compile("//*[local-name()='"+BoIm.getProp().getProperty("idmvys_srv_method_fault") + "']");
					NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
					
					if(nodes.getLength()==0) {
						logger.info("Successfully logged out from IDM");
						globE = false;
					} else {
						logger.info("Error in loggin out from IDM");
						TransformerFactory tf = TransformerFactory.newInstance();
						Transformer t = tf.newTransformer();
						StringWriter sw = new StringWriter();
						t.transform(new DOMSource(doc), new StreamResult(sw));
						logger.error(sw.toString());
						globE = true;
					}
				} else {
					globE = true;
				}
			} catch (Exception ex) {
				logger.error("Exception in logged out from server "+ex);
				globE = true;
			}

		} catch (Exception ex) {
			// Catches anything not handled above, such as property parse errors or statement
			// preparation failures; when this is reached from before the logout step, logout is
			// skipped.
			logger.error("global " + ex);
		}
	}
	
	/**
	 * Returns "" when target is made only of copies of toRemove, for example "--" with "-";
	 * otherwise it drops the last occurrence, so "12-34-" becomes "12-34". Joined values always
	 * end with the separator, so that occurrence is the trailing one. With an empty toRemove,
	 * lastIndexOf gives the length and target comes back unchanged; an occurrence at index 0 is
	 * left in place.
	 */
	private String removeLastSubstring(String target, String toRemove) {
        if (target.replace(toRemove, "").isEmpty())
            return "";
        int idx = target.lastIndexOf(toRemove);
        if (idx > 0)
            return target.substring(0, idx) + target.substring(idx + toRemove.length());
        else
            return target;
    }
	
	/**
	 * Opens the imp_hash database from the idmvys_conn_hash_db_* properties; connectTo appears
	 * only in the debug message. Type 1 builds a MySQL URL and passes credentials in a Properties
	 * object; any other number loads the SQL Server driver class and puts the credentials inside
	 * the URL. dbProperties is appended directly after the database name, so it must begin with
	 * that URL's own separator.
	 */
	private Connection getConnection(String connectTo) throws SQLException,ClassNotFoundException,IOException {

		Connection conn = null; String dbms = "";
	    String serverName = ""; String portNumber = ""; String dbName = ""; 
	    String usr_name = ""; String usr_password = ""; String dbProperties = "";
	    
	    // A missing or non-numeric type makes parseInt throw NumberFormatException, which
	    // propagates to the caller.
	    if(Integer.parseInt(BoIm.getProp().getProperty("idmvys_conn_hash_db_type"))==1) { 
	    	dbms="mysql"; } else { 
	    		dbms="mssql"; 
	    	}
	    serverName = BoIm.getProp().getProperty("idmvys_conn_hash_db_serverName");
	    portNumber = BoIm.getProp().getProperty("idmvys_conn_hash_db_portNumber");
	    dbName = BoIm.getProp().getProperty("idmvys_conn_hash_db_dbName");
	    usr_name = BoIm.getProp().getProperty("idmvys_conn_hash_db_usr_name");
	    usr_password = BoIm.getProp().getProperty("idmvys_conn_hash_db_usr_password");
	    dbProperties = BoIm.getProp().getProperty("idmvys_conn_hash_db_properties");
	    
	    if(dbms.equals("mysql")) {
	    	Properties connectionProps = new Properties();
			connectionProps.put("user", usr_name);
			connectionProps.put("password", usr_password);
			conn = DriverManager.getConnection("jdbc:" + dbms + "://" +
	                    serverName + ":" + portNumber + "/" + dbName + dbProperties, connectionProps);
	    } else if(dbms.equals("mssql")) {
	    	Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	    	conn = DriverManager.getConnection("jdbc:sqlserver://" +
                    serverName + ":" + portNumber + ";user=" + usr_name + ";password=" + usr_password + ";database=" + dbName + dbProperties);
	    }
	    logger.debug("Connected to " + connectTo + " database");
	    
	    return conn;
	}
	
}
