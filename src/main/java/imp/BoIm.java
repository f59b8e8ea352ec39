/*
 * Entry point and shared database helper for a set of import jobs. With command-line arguments it
 * runs one job chosen by a flag and exits. With no arguments it starts a Quartz scheduler and
 * registers every job whose "<name>_use" property is 1, each with a cron trigger, or a fixed
 * interval for the first job. The jobs call the static methods here to insert field changes into
 * table imp_in, commit them through stored procedures and read back which fields succeeded.
 * Configuration is loaded once from BoIm.properties into a static cache, and one static JDBC
 * connection is shared by every database method.
 */
package imp;

import imp.dbzmen.DBZmenImpJob;
import imp.doch.DochImpJob;
import imp.file.FileImpJob;
import imp.jid.JidImpJob;
import imp.obj.ObjImpJob;
import imp.rest.bakalari.BakalariImpJob;
import imp.rest.edookit.EdookitImpJob;
import imp.rest.edupage.EdupageImpJob;
import imp.rest.idm.IdmImpJob;
import imp.rest.idmVys.IdmVysImpJob;
import imp.rest.isic.ISICImpJob;
import imp.rest.sapeli.SapeliImpJob;
import imp.rest.sigma.SigmaImpJob;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class BoIm {
	/**
	 * Cached configuration, null until the first getProp call; every method here reads settings
	 * through getProp rather than this field.
	 */
	private static Properties prop = null;
	private static final Logger logger = Logger.getLogger(BoIm.class);
	/**
	 * Single connection shared by all insert and commit methods, set by getConnection and closed
	 * in main's finally block if it was opened by then.
	 */
	private static  Connection conn = null;
	/**
	 * Alphabet for randomToken: 26 uppercase letters and 10 digits, so each token character is one
	 * of 36 values.
	 */
	private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	/**
	 * With arguments, only the first matching flag in the order below runs, because each branch
	 * ends in System.exit(0); arguments that match no flag fall through and main returns without
	 * doing anything.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				// Checked before "once", so arguments "doch once" run only synchDochImpJob; this
				// flag uses that method instead of execute.
				if (Arrays.asList(args).contains("doch")) {
					new DochImpJob().synchDochImpJob("doch");
					logger.info("Done, closing application...");
					System.exit(0);
				}
				// "once" and "onceDoch" are synonyms; execute receives null instead of a Quartz
				// context, as in every manual branch below.
				if (Arrays.asList(args).contains("once") || Arrays.asList(args).contains("onceDoch")) {
					logger.info("Starting manual import job Doch...");
					new DochImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceFile")) {
					logger.info("Starting manual import job File...");
					new FileImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceBak")) {
					logger.info("Starting manual import job Bakalari...");
					new BakalariImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceEdo")) {
					logger.info("Starting manual import job Edookit...");
					new EdookitImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceEdu")) {
					logger.info("Starting manual import job Edupage...");
					new EdupageImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceSap")) {
					logger.info("Starting manual import job Sapeli...");
					new SapeliImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceIdm")) {
					logger.info("Starting manual import job Idm...");
					new IdmImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceISIC")) {
					logger.info("Starting manual import job ISIC...");
					new ISICImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceSigma")) {
					logger.info("Starting manual import job Sigma...");
					new SigmaImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceIDV")) {
					logger.info("Starting manual import job IdmVys...");
					new IdmVysImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceObj")) {
					logger.info("Starting manual import job Obj...");
					new ObjImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceJid")) {
					logger.info("Starting manual import job Jid...");
					new JidImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
				if (Arrays.asList(args).contains("onceDBZmen")) {
					logger.info("Starting manual import job DBZmen...");
					new DBZmenImpJob().execute(null);
					logger.info("Done, closing application...");
					System.exit(0);
				}
			} else {
				// The scheduler is started before any job is added; Quartz accepts jobs on a
				// running scheduler, and its worker threads keep the process alive after main
				// returns.
				SchedulerFactory schFactory = new StdSchedulerFactory();
				Scheduler sch;
				sch = schFactory.getScheduler();
			    sch.start();
			    // Every "_use" property must exist and be numeric: Integer.parseInt on a missing
			    // value throws, control jumps to the catch below, and all later registrations are
			    // skipped while jobs already scheduled keep running.
			    if (Integer.parseInt(getProp().getProperty("doch_use")) == 1){
					JobDetail job = JobBuilder.newJob(DochImpJob.class).withIdentity("dochImpJob").build();
					// Refresh type 1 fires every doch_refresh seconds, repeating forever from now;
					// any other value schedules by the cron expression in doch_cron.
					if (Integer.parseInt(getProp().getProperty("doch_refresh_type")) == 1){
						// With no start time set, the trigger starts immediately, so the first run
						// happens at startup rather than after one interval.
						Trigger trigger = TriggerBuilder.newTrigger().withSchedule(SimpleScheduleBuilder.simpleSchedule()
									.withIntervalInSeconds(Integer.parseInt(getProp().getProperty("doch_refresh")))
									.repeatForever()).build();
					    sch.scheduleJob(job, trigger);
					}else{
						Trigger trigger = TriggerBuilder.newTrigger()
								.withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("doch_cron"))).build();
						sch.scheduleJob(job, trigger);
					}
				}
			    // Same pattern as the remaining jobs: the cron expression comes from
			    // "<name>_cron", and an invalid expression makes cronSchedule throw with the same
			    // effect as a bad "_use" value.
			    if (Integer.parseInt(getProp().getProperty("file_use")) == 1){
					// Job identities must differ within one scheduler; registering a second job
					// with the same identity makes scheduleJob throw.
					JobDetail jobFile = JobBuilder.newJob(FileImpJob.class).withIdentity("fileImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("file_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("sapeli_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(SapeliImpJob.class).withIdentity("SapeliImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("sapeli_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("bakalari_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(BakalariImpJob.class).withIdentity("BakalariImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("bakalari_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("edookit_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(EdookitImpJob.class).withIdentity("EdookitImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("edookit_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("edupage_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(EdupageImpJob.class).withIdentity("EdupageImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("edupage_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("idm_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(IdmImpJob.class).withIdentity("IdmImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("idm_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("isic_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(ISICImpJob.class).withIdentity("ISICImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("isic_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("sigma_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(SigmaImpJob.class).withIdentity("SigmaImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("sigma_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    // This job may get two cron triggers; idmvys_cron2 must still be present, since
			    // isEmpty is called on it directly, and only a non-empty value adds the second
			    // trigger.
			    if (Integer.parseInt(getProp().getProperty("idmvys_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(IdmVysImpJob.class).withIdentity("IdmVysImpJob").build();
					List<Trigger> triggers = new ArrayList<>();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("idmvys_cron"))).build();
					triggers.add(trigger);
					if(!getProp().getProperty("idmvys_cron2").isEmpty()){
						Trigger trigger2 = TriggerBuilder.newTrigger()
							        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("idmvys_cron2"))).build();
						triggers.add(trigger2);
					}
					// scheduleJobs registers the job together with its whole trigger list in one
					// call; false means an existing job with the same identity is not replaced but
					// reported as an error.
					Map<JobDetail, List<Trigger>> hm = new HashMap<>();
					hm.put(jobFile, triggers);
					sch.scheduleJobs(hm, false);
			    }
			    if (Integer.parseInt(getProp().getProperty("obj_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(ObjImpJob.class).withIdentity("ObjImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("obj_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("jid_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(JidImpJob.class).withIdentity("JidImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("jid_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			    if (Integer.parseInt(getProp().getProperty("dbzmen_use")) == 1){
					JobDetail jobFile = JobBuilder.newJob(DBZmenImpJob.class).withIdentity("DBZmenImpJob").build();
					Trigger trigger = TriggerBuilder.newTrigger()
					        .withSchedule(CronScheduleBuilder.cronSchedule(getProp().getProperty("dbzmen_cron"))).build();
				    sch.scheduleJob(jobFile, trigger);
			    }
			}
		} catch (Exception e) {
			// Failures are only logged; in scheduler mode the jobs registered before the failure
			// remain active.
			logger.error(e);
		}
		finally {
			// Runs in scheduler mode too, right after registration, which touches only properties
			// and not the connection.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				logger.error(ex);
			}
		} 
	}

	/**
	 * Loads the resource once and returns the same object afterwards. The field is assigned before
	 * load, so if the resource is absent (getResourceAsStream returns null, load throws) later
	 * calls return an empty Properties instead of retrying.
	 */
	public static Properties getProp() throws IOException {
		if (prop == null) {
			prop = new Properties();
			prop.load(BoIm.class.getResourceAsStream("/BoIm.properties"));
		}
		return prop;
	}
	
	/**
	 * Builds a token of imp_token_length characters, reading the property on every loop pass. Each
	 * index is floor(Math.random() * 36), range 0 to 35: a random value of 0.5 gives index 18, the
	 * letter 'S'. A length of 0 or less returns an empty string.
	 */
	public static String randomToken() throws IOException {
	    StringBuilder buf = new StringBuilder();
	    for (int i = 0; i < Integer.parseInt(getProp().getProperty("imp_token_length")); i++) {
	        int character = (int)(Math.random() * ALPHA_NUMERIC_STRING.length());
	        buf.append(ALPHA_NUMERIC_STRING.charAt(character));
	    }
	    return buf.toString();
	}

	/**
	 * Inserts one status row into imp_in for a source and record, with the field key from
	 * imp_status_log_pole, processing state imp_status_log and try number 1; change-from,
	 * change-to and token columns are left out. Errors are logged, not thrown.
	 */
	public static void sendStatusToBonap(String from, String id_str, String id_value) {
		PreparedStatement stmt_insert_bonap = null;
		try {
			// A fresh formatter per call keeps it unshared across job threads, and the explicit
			// zone makes the stored time independent of the JVM default zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
			String dateS = dateFormat.format(new Date());
			// Both properties are read before the insert is prepared, so a missing imp_status_log
			// aborts the method before anything is written.
			int log_status = Integer.parseInt(getProp().getProperty("imp_status_log"));
			String id_key = getProp().getProperty("imp_status_log_pole");
			logger.info("sendStatusToBonap:");
			logger.info("zdroj: " + from);
			logger.info("id_str: " + id_str);
			logger.info("fieldKey: " + id_key);
			logger.info("fieldValue: " + id_value);
			logger.info("dateTime: " + dateS);
			stmt_insert_bonap = getConnection()
					.prepareStatement("INSERT INTO imp_in (zdroj,id_str,id_pole,hod_pole,cas,zpracovano,cislo_pokusu) VALUES (?,?,?,?,?,?,?)");
			stmt_insert_bonap.clearParameters();
			stmt_insert_bonap.setString(1, from);
			stmt_insert_bonap.setString(2, id_str);
			stmt_insert_bonap.setString(3, id_key);
			stmt_insert_bonap.setString(4, id_value);
			stmt_insert_bonap.setString(5, dateS);
			stmt_insert_bonap.setInt(6, log_status);
			stmt_insert_bonap.setInt(7, 1);
			stmt_insert_bonap.executeUpdate();
			
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if (stmt_insert_bonap != null) {
					stmt_insert_bonap.close();
				}
			} catch (SQLException ex) {
				logger.error(ex);
			}
		}
	}

	/**
	 * Inserts one pending row per changed field with zpracovano 1, the state that the commit
	 * methods later select. The caller supplies dateS and token, and must pass the same values to
	 * commitToBonap, which finds the batch rows by cas and znacka_sady. Errors are logged, not
	 * thrown.
	 */
	public static void sendToBonap(String from, String id_str, String id_key, String id_value, String ch_from, String ch_to, String dateS,
			int counter, String token) {
		logger.info("sendToBonap:");
		logger.info("zdroj: " + from);
		logger.info("id_str: " + id_str);
		logger.info("fieldKey: " + id_key);
		logger.info("fieldValue: " + id_value);
		logger.info("Change from: " + ch_from);
		logger.info("Change to: " + ch_to);
		logger.info("dateTime: " + dateS);
		logger.info("try_count: " + counter);
		logger.info("token: " + token);
		PreparedStatement stmt_insert_bonap = null;
		try {
			stmt_insert_bonap = getConnection().prepareStatement(
					"INSERT INTO imp_in (zdroj,id_str,id_pole,hod_pole,zmen_od,zmen_do,cas,zpracovano,cislo_pokusu,znacka_sady) VALUES (?,?,?,?,?,?,?,?,?,?)");
			stmt_insert_bonap.clearParameters();
			stmt_insert_bonap.setString(1, from);
			stmt_insert_bonap.setString(2, id_str);
			stmt_insert_bonap.setString(3, id_key);
			stmt_insert_bonap.setString(4, id_value);
			stmt_insert_bonap.setString(5, ch_from);
			stmt_insert_bonap.setString(6, ch_to);
			stmt_insert_bonap.setString(7, dateS);
			// 1 marks the row as new; commitToBonap and syncToBonap match rows with zpracovano 1.
			stmt_insert_bonap.setInt(8, 1);
			stmt_insert_bonap.setInt(9, counter);
			stmt_insert_bonap.setString(10, token);
			stmt_insert_bonap.executeUpdate();
		}  catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if (stmt_insert_bonap != null) {
					stmt_insert_bonap.close();
				}
			} catch (SQLException ex) {
				logger.error(ex);
			}
		}
	}
	
	/**
	 * Same as sendToBonap, but also stores tokenSkup in znacka_skupiny, so rows carry both a batch
	 * token and a group token.
	 */
	public static void sendToBonapSkup(String from, String id_str, String id_key, String id_value, String ch_from, String ch_to, String dateS,
			int counter, String token,String tokenSkup) {
		logger.info("sendToBonap:");
		logger.info("zdroj: " + from);
		logger.info("id_str: " + id_str);
		logger.info("fieldKey: " + id_key);
		logger.info("fieldValue: " + id_value);
		logger.info("Change from: " + ch_from);
		logger.info("Change to: " + ch_to);
		logger.info("dateTime: " + dateS);
		logger.info("try_count: " + counter);
		logger.info("token: " + token);
		logger.info("tokenSkup: " + tokenSkup);
		PreparedStatement stmt_insert_bonap = null;
		try {
			stmt_insert_bonap = getConnection().prepareStatement(
					"INSERT INTO imp_in (zdroj,id_str,id_pole,hod_pole,zmen_od,zmen_do,cas,zpracovano,cislo_pokusu,znacka_sady,znacka_skupiny) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
			stmt_insert_bonap.clearParameters();
			stmt_insert_bonap.setString(1, from);
			stmt_insert_bonap.setString(2, id_str);
			stmt_insert_bonap.setString(3, id_key);
			stmt_insert_bonap.setString(4, id_value);
			stmt_insert_bonap.setString(5, ch_from);
			stmt_insert_bonap.setString(6, ch_to);
			stmt_insert_bonap.setString(7, dateS);
			stmt_insert_bonap.setInt(8, 1);
			stmt_insert_bonap.setInt(9, counter);
			stmt_insert_bonap.setString(10, token);
			stmt_insert_bonap.setString(11, tokenSkup);
			stmt_insert_bonap.executeUpdate();
		}  catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if (stmt_insert_bonap != null) {
					stmt_insert_bonap.close();
				}
			} catch (SQLException ex) {
				logger.error(ex);
			}
		}
	}

	/**
	 * Commits one record's pending rows for a source in four ordered steps: set their priority,
	 * move them out of state 1, run imp_strav (or the test shortcut), then read the batch back.
	 * The returned status is the procedure's err_status, or 0 if the call fails or returns
	 * nothing. fieldsOK holds fields that reached imp_status_ok or used up their retries.
	 */
	public static CommitResult commitToBonap(String from, String id_str, String priority, String dateS, String tokenS) {
		logger.info("commitToBonap: ");
		logger.info("zdroj: " + from);
		logger.info("id_str: " + id_str);
		logger.info("priority: " + priority);
		logger.info("dateTime: " + dateS);
		logger.info("token: " + tokenS);
		PreparedStatement stmt_upd_priority_bonap = null;
		PreparedStatement stmt_upd_zprac_bonap = null;
		PreparedStatement stmt_call_bonap = null;
		PreparedStatement stmt_sel_bonap = null;
		PreparedStatement stmt_sel_max_count_bonap = null;
		CommitResult cr = new CommitResult();
		cr.setFieldsOK(new ArrayList<String>());
		cr.setStatus(0);
		try {
			// Must run before the next update, because it matches only zpracovano 1, which that
			// update removes.
			stmt_upd_priority_bonap = getConnection().prepareStatement("UPDATE imp_in SET priorita = ? WHERE id_str = ? AND zdroj = ? AND zpracovano = ?");
			stmt_upd_priority_bonap.clearParameters();
			stmt_upd_priority_bonap.setString(1, priority);
			stmt_upd_priority_bonap.setString(2, id_str);
			stmt_upd_priority_bonap.setString(3, from);
			stmt_upd_priority_bonap.setString(4, "1");
			stmt_upd_priority_bonap.executeUpdate();
			
			// Each pending row becomes 3 when imp_con_pol holds a rule for this source and field
			// with typ_zprac above 1, otherwise 2. The source is bound twice, once in the subquery
			// and once in the outer filter.
			stmt_upd_zprac_bonap = getConnection().prepareStatement(
					"update imp_in set zpracovano = IF(EXISTS(SELECT * FROM imp_con_pol WHERE zdroj=? AND imp_in.id_pole = imp_con_pol.id_pole AND typ_zprac > 1),3,2) WHERE id_str=? AND zdroj=? AND zpracovano=1");
			stmt_upd_zprac_bonap.clearParameters();
			stmt_upd_zprac_bonap.setString(1, from);
			stmt_upd_zprac_bonap.setString(2, id_str);
			stmt_upd_zprac_bonap.setString(3, from);
			stmt_upd_zprac_bonap.executeUpdate();
			
			// imp_test 0 is live mode; any other number takes the test branch, which skips the
			// stored procedure.
			if (Integer.parseInt(getProp().getProperty("imp_test")) == 0) {
				try {
					stmt_call_bonap = getConnection().prepareStatement("call imp_strav(?,?)");
					stmt_call_bonap.clearParameters();
					stmt_call_bonap.setString(1, from);
					stmt_call_bonap.setString(2, id_str);
					ResultSet rs_call = stmt_call_bonap.executeQuery();
					if (rs_call.next()) {
						logger.info("result[err_status]: " + rs_call.getInt("err_status"));
						logger.info("result[err]: " + rs_call.getString("err"));
						// Only the first result row is read, and its err_status becomes the commit
						// status.
						cr.setStatus(rs_call.getInt("err_status"));
					} else {
						logger.error("result: No result from call BonAp imp_strav");
						cr.setStatus(0);
					}
				} catch (Exception ex) {
					logger.error("result: Exception in call BonAp imp_strav");
					logger.error(ex);
					cr.setStatus(0);
				}
			} else {
				// Closed before the variable is reused, so the finally block closes only the
				// replacement statement.
				stmt_upd_zprac_bonap.close();
				stmt_upd_zprac_bonap = getConnection()
						.prepareStatement("update imp_in set zpracovano = ?WHERE id_str=? AND zdroj=? AND zpracovano=2");
				stmt_upd_zprac_bonap.clearParameters();
				stmt_upd_zprac_bonap.setString(1, getProp().getProperty("imp_status_ok"));
				stmt_upd_zprac_bonap.setString(2, id_str);
				stmt_upd_zprac_bonap.setString(3, from);
				stmt_upd_zprac_bonap.executeUpdate();
				logger.info("result[TEST - set status OK - NOT CALL:imp_strav]");
				cr.setStatus(Integer.parseInt(getProp().getProperty("imp_status_ok")));
			}
			
			// Rows are found by record, source, time and batch token, so only rows inserted with
			// exactly these dateS and tokenS values are checked.
			stmt_sel_bonap = getConnection().prepareStatement("SELECT id_pole,zpracovano,cislo_pokusu FROM imp_in WHERE id_str = ? AND zdroj = ? AND cas = ? AND znacka_sady = ?");
			stmt_sel_bonap.clearParameters();
			stmt_sel_bonap.setString(1, id_str);
			stmt_sel_bonap.setString(2, from);
			stmt_sel_bonap.setString(3, dateS);
			stmt_sel_bonap.setString(4, tokenS);
			ResultSet rs = stmt_sel_bonap.executeQuery();
			while (rs.next()) {
				int countS = rs.getInt("cislo_pokusu");
				int status = rs.getInt("zpracovano");
				String fieldS = rs.getString("id_pole");
				logger.info("-result[field]: " + fieldS);
				logger.info("-result[staus]: " + status);
				logger.info("-result[try_count]: " + countS);
				// Fields already at the configured OK status count as done without a retry check.
				if (status == Integer.parseInt(getProp().getProperty("imp_status_ok"))) {
					cr.getFieldsOK().add(fieldS);
				} else {
					// The property gives the default retry limit; an imp_set row with key
					// max_pokus for this source overrides it. With a limit of 3, a row with
					// cislo_pokusu 3 is reported as OK even though it failed, while cislo_pokusu 2
					// is left out of fieldsOK.
					int limitCount = Integer.parseInt(getProp().getProperty("max_try_count_limit"));
					// The limit query is prepared again for each failed row, so the previous
					// statement is closed first.
					if (stmt_sel_max_count_bonap != null) {stmt_sel_max_count_bonap.close(); }
					stmt_sel_max_count_bonap = getConnection().prepareStatement("SELECT val FROM imp_set WHERE zdroj = ? AND key_= ?");
					stmt_sel_max_count_bonap.clearParameters();
					stmt_sel_max_count_bonap.setString(1, from);
					stmt_sel_max_count_bonap.setString(2, "max_pokus");
					ResultSet rs_maxC = stmt_sel_max_count_bonap.executeQuery();
					if (rs_maxC.next()) {
						limitCount = rs_maxC.getInt("val");
					}
					if (limitCount <= countS) {
						logger.info("-result[limit]: " + limitCount);
						logger.info("-result: try_count >= max_limit[SET AS OK]");
						cr.getFieldsOK().add(fieldS);
					}
				}
			}
		} catch (Exception ex) {
			// Any error here leaves the status and fields gathered so far in the result, which is
			// still returned.
			logger.error(ex);
		} finally {
			try {
				if (stmt_upd_priority_bonap != null) {stmt_upd_priority_bonap.close(); }
				if (stmt_upd_zprac_bonap != null) {stmt_upd_zprac_bonap.close(); }
				if (stmt_call_bonap != null) {stmt_call_bonap.close(); }
				if (stmt_sel_bonap != null) {stmt_sel_bonap.close(); }
				if (stmt_sel_max_count_bonap != null) {stmt_sel_max_count_bonap.close(); }
			} catch (SQLException ex) {
				logger.error(ex);
			}
		}

		return cr;

	}
	
	/**
	 * Commits a whole batch for a source, chosen by token rather than by record, through procedure
	 * imp_obj. Unlike commitToBonap it never fills fieldsOK, so the returned list is always empty.
	 * In test mode the status stays 0, because only the row states are updated.
	 */
	public static CommitResult commitObjToBonap(String from, String priority, String dateS, String tokenS) {
		logger.info("commitObjToBonap: ");
		logger.info("zdroj: " + from);
		logger.info("priority: " + priority);
		logger.info("dateTime: " + dateS);
		logger.info("token: " + tokenS);
		PreparedStatement stmt_upd_priority_bonap = null;
		PreparedStatement stmt_upd_zprac_bonap = null;
		PreparedStatement stmt_call_bonap = null;
		CommitResult cr = new CommitResult();
		cr.setFieldsOK(new ArrayList<String>());
		cr.setStatus(0);
		try {
			// As in commitToBonap, the priority must be set while the rows are still in state 1.
			stmt_upd_priority_bonap = getConnection().prepareStatement("UPDATE imp_in SET priorita = ? WHERE zdroj = ? AND zpracovano = ? AND znacka_sady=?");
			stmt_upd_priority_bonap.clearParameters();
			stmt_upd_priority_bonap.setString(1, priority);
			stmt_upd_priority_bonap.setString(2, from);
			stmt_upd_priority_bonap.setString(3, "1");
			stmt_upd_priority_bonap.setString(4, tokenS);
			stmt_upd_priority_bonap.executeUpdate();
			
			// Same state rule as commitToBonap (3 with a typ_zprac above 1 rule, else 2), applied
			// to every pending row carrying this batch token.
			stmt_upd_zprac_bonap = getConnection().prepareStatement(
					"update imp_in set zpracovano = IF(EXISTS(SELECT * FROM imp_con_pol WHERE zdroj=? AND imp_in.id_pole = imp_con_pol.id_pole AND typ_zprac > 1),3,2) WHERE znacka_sady=? AND zdroj=? AND zpracovano=1");
			stmt_upd_zprac_bonap.clearParameters();
			stmt_upd_zprac_bonap.setString(1, from);
			stmt_upd_zprac_bonap.setString(2, tokenS);
			stmt_upd_zprac_bonap.setString(3, from);
			stmt_upd_zprac_bonap.executeUpdate();
			
			if (Integer.parseInt(getProp().getProperty("imp_test")) == 0) {
				try {
					stmt_call_bonap = getConnection().prepareStatement("call imp_obj(?,?)");
					stmt_call_bonap.clearParameters();
					stmt_call_bonap.setString(1, from);
					stmt_call_bonap.setString(2, tokenS);
					ResultSet rs_call = stmt_call_bonap.executeQuery();
					if (rs_call.next()) {
						logger.info("result[err_status]: " + rs_call.getInt("err_status"));
						logger.info("result[err]: " + rs_call.getString("err"));
						cr.setStatus(rs_call.getInt("err_status"));
					} else {
						logger.error("result: No result from call BonAp imp_obj");
						cr.setStatus(0);
					}
				} catch (Exception ex) {
					logger.error("result: Exception in call BonAp imp_obj");
					logger.error(ex);
					cr.setStatus(0);
				}
			} else {
				// Closed before the variable is reused so the finally block closes the test
				// update.
				stmt_upd_zprac_bonap.close();
				stmt_upd_zprac_bonap = getConnection()
						.prepareStatement("update imp_in set zpracovano = ?WHERE zdroj=? AND zpracovano=2 AND znacka_sady=?");
				stmt_upd_zprac_bonap.clearParameters();
				stmt_upd_zprac_bonap.setString(1, getProp().getProperty("imp_status_ok"));
				stmt_upd_zprac_bonap.setString(2, from);
				stmt_upd_zprac_bonap.setString(3, tokenS);
				stmt_upd_zprac_bonap.executeUpdate();
				logger.info("result[TEST - set status OK - NOT CALL:imp_obj]");
			}
			
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if (stmt_upd_priority_bonap != null) {stmt_upd_priority_bonap.close(); }
				if (stmt_upd_zprac_bonap != null) {stmt_upd_zprac_bonap.close(); }
				if (stmt_call_bonap != null) {stmt_call_bonap.close(); }
			} catch (SQLException ex) {
				logger.error(ex);
			}
		}

		return cr;

	}
	
	/**
	 * Same steps as commitObjToBonap for a token-selected batch, calling procedure imp_jid.
	 * fieldsOK stays empty, and the status stays 0 in test mode.
	 */
	public static CommitResult commitJidToBonap(String from, String priority, String dateS, String tokenS) {
		logger.info("commitJidToBonap: ");
		logger.info("zdroj: " + from);
		logger.info("priority: " + priority);
		logger.info("dateTime: " + dateS);
		logger.info("token: " + tokenS);
		PreparedStatement stmt_upd_priority_bonap = null;
		PreparedStatement stmt_upd_zprac_bonap = null;
		PreparedStatement stmt_call_bonap = null;
		CommitResult cr = new CommitResult();
		cr.setFieldsOK(new ArrayList<String>());
		cr.setStatus(0);
		try {
			// Priority update first, because it matches state 1, which the next statement clears.
			stmt_upd_priority_bonap = getConnection().prepareStatement("UPDATE imp_in SET priorita = ? WHERE zdroj = ? AND zpracovano = ? AND znacka_sady=?");
			stmt_upd_priority_bonap.clearParameters();
			stmt_upd_priority_bonap.setString(1, priority);
			stmt_upd_priority_bonap.setString(2, from);
			stmt_upd_priority_bonap.setString(3, "1");
			stmt_upd_priority_bonap.setString(4, tokenS);
			stmt_upd_priority_bonap.executeUpdate();
			
			stmt_upd_zprac_bonap = getConnection().prepareStatement(
					"update imp_in set zpracovano = IF(EXISTS(SELECT * FROM imp_con_pol WHERE zdroj=? AND imp_in.id_pole = imp_con_pol.id_pole AND typ_zprac > 1),3,2) WHERE znacka_sady=? AND zdroj=? AND zpracovano=1");
			stmt_upd_zprac_bonap.clearParameters();
			stmt_upd_zprac_bonap.setString(1, from);
			stmt_upd_zprac_bonap.setString(2, tokenS);
			stmt_upd_zprac_bonap.setString(3, from);
			stmt_upd_zprac_bonap.executeUpdate();
			
			// Live mode calls imp_jid with source and token; a failure or empty result leaves
			// status 0.
			if (Integer.parseInt(getProp().getProperty("imp_test")) == 0) {
				try {
					stmt_call_bonap = getConnection().prepareStatement("call imp_jid(?,?)");
					stmt_call_bonap.clearParameters();
					stmt_call_bonap.setString(1, from);
					stmt_call_bonap.setString(2, tokenS);
					ResultSet rs_call = stmt_call_bonap.executeQuery();
					if (rs_call.next()) {
						logger.info("result[err_status]: " + rs_call.getInt("err_status"));
						logger.info("result[err]: " + rs_call.getString("err"));
						cr.setStatus(rs_call.getInt("err_status"));
					} else {
						logger.error("result: No result from call BonAp imp_jid");
						cr.setStatus(0);
					}
				} catch (Exception ex) {
					logger.error("result: Exception in call BonAp imp_jid");
					logger.error(ex);
					cr.setStatus(0);
				}
			} else {
				// Test mode moves only state 2 rows of this batch to imp_status_ok, skipping the
				// procedure.
				stmt_upd_zprac_bonap.close();
				stmt_upd_zprac_bonap = getConnection()
						.prepareStatement("update imp_in set zpracovano = ?WHERE zdroj=? AND zpracovano=2 AND znacka_sady=?");
				stmt_upd_zprac_bonap.clearParameters();
				stmt_upd_zprac_bonap.setString(1, getProp().getProperty("imp_status_ok"));
				stmt_upd_zprac_bonap.setString(2, from);
				stmt_upd_zprac_bonap.setString(3, tokenS);
				stmt_upd_zprac_bonap.executeUpdate();
				logger.info("result[TEST - set status OK - NOT CALL:imp_jid]");
			}
			
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if (stmt_upd_priority_bonap != null) {stmt_upd_priority_bonap.close(); }
				if (stmt_upd_zprac_bonap != null) {stmt_upd_zprac_bonap.close(); }
				if (stmt_call_bonap != null) {stmt_call_bonap.close(); }
			} catch (SQLException ex) {
				logger.error(ex);
			}
		}

		return cr;

	}

	/**
	 * Returns true only when procedure imp_1sync reports err_status equal to imp_status_ok. Any
	 * error, empty result or other status gives false.
	 */
	public static boolean syncToBonap(String from) {
		logger.info("syncToBonap: ");
		logger.info("zdroj: " + from);
		PreparedStatement stmt_call_sync_bonap = null;
		try {
			// Rows already in state 2 move to 5 before pending rows move from 1 to 2; in the
			// reverse order the newly moved rows would be swept into 5 as well.
			stmt_call_sync_bonap = getConnection().prepareStatement("update imp_in set zpracovano = ? WHERE zdroj=? AND zpracovano=?");
			stmt_call_sync_bonap.clearParameters();
			stmt_call_sync_bonap.setString(1, "5");
			stmt_call_sync_bonap.setString(2, from);
			stmt_call_sync_bonap.setString(3, "2");
			stmt_call_sync_bonap.executeUpdate();
			stmt_call_sync_bonap.clearParameters();
			stmt_call_sync_bonap.setString(1, "2");
			stmt_call_sync_bonap.setString(2, from);
			stmt_call_sync_bonap.setString(3, "1");
			stmt_call_sync_bonap.executeUpdate();
			// Closed before the variable is reused; the finally block then closes the call
			// statement, also after the early returns below.
			stmt_call_sync_bonap.close();
			stmt_call_sync_bonap = getConnection().prepareStatement("call imp_1sync(?)");
			stmt_call_sync_bonap.clearParameters();
			stmt_call_sync_bonap.setString(1, from);
			ResultSet rs_call = stmt_call_sync_bonap.executeQuery();
			if (rs_call.next()) {
				int call_err = rs_call.getInt("err_status");
				if (call_err == Integer.parseInt(getProp().getProperty("imp_status_ok"))) {
					logger.info("result: " + rs_call.getString("err"));
					return true;
				} else {
					logger.info("result: " + rs_call.getString("err"));
					return false;
				}
			} else {
				logger.error("result: No result from call BonAp sync strav");
				return false;
			}
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if (stmt_call_sync_bonap != null) {
					stmt_call_sync_bonap.close();
				}
			} catch (SQLException ex) {
				logger.error(ex);
			}
		}
		logger.info("result: false");
		return false;
	}

	/**
	 * Creates the connection on first use and replaces it when isValid fails within 5 seconds, so
	 * callers always get one that answered a check. Connection errors propagate to the callers,
	 * which catch and log them.
	 */
	private static Connection getConnection() throws SQLException, ClassNotFoundException, IOException {
		if (conn == null) {
			conn = loadConnection();
		}
		if (!(conn.isValid(5))) {
			logger.debug("Refreshing connection to BonAp database");
			conn = loadConnection();
		}
		return conn;
	}

	/**
	 * Reads host, port, database, user and password from imp_conn_db_* properties on each call.
	 * The local variable shadows the static field, so this method only returns the new connection
	 * and getConnection stores it.
	 */
	private static Connection loadConnection() throws SQLException, ClassNotFoundException, IOException {
		Connection conn = null;
		String dbms = "mysql";
		String serverName = getProp().getProperty("imp_conn_db_serverName");
		String portNumber = getProp().getProperty("imp_conn_db_portNumber");
		String dbName = getProp().getProperty("imp_conn_db_dbName");
		String usr_name = getProp().getProperty("imp_conn_db_usr_name");
		String usr_password = getProp().getProperty("imp_conn_db_usr_password");
		String dbProperties = getProp().getProperty("imp_conn_db_properties");
		Properties connectionProps = new Properties();
		connectionProps.put("user", usr_name);
		connectionProps.put("password", usr_password);
		conn = DriverManager.getConnection(
				"jdbc:" + dbms + "://" + serverName + ":" + portNumber + "/" + dbName + "" + dbProperties,
				connectionProps);
		logger.debug("Connected to BonAp database");
		return conn;
	}
	
	/**
	 * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters; null input
	 * gives an empty string, and a digest or encoding failure gives null.
	 */
	public static String hashS(String dat) {
        if (dat == null) return "";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(dat.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
        byte[] hash = md.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which
            // preserves leading zeros: byte 0x0a gives 10 + 256 = 266, "10a", then "0a".
            sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
	
	/**
	 * Works on the connection passed in, not the shared one, and creates table imp_hash with a
	 * unique index only when getTables finds no table of that name. Failures are logged, not
	 * thrown, so the caller is not told whether the table exists afterwards.
	 */
	public static void checkHashTable(Connection cn_hash){
		Statement stmt_hash= null;
		try {
			stmt_hash = cn_hash.createStatement();				
			DatabaseMetaData dbm = cn_hash.getMetaData();
			ResultSet tables = dbm.getTables(null, null, "imp_hash", null);
			
			if (!tables.next()) {
				logger.info("Creating table imp_hash in given database...");
				String auto_i="";
				// Type 2 uses IDENTITY (1,1) for the id column; 1 and every other value use
				// auto_increment.
				switch(Integer.parseInt(getProp().getProperty("doch_conn_hash_db_type"))){
					case 1:auto_i="auto_increment";
					   break;
					case 2:auto_i="IDENTITY (1,1)";
					   break;			
					default:auto_i="auto_increment";
			        break;
				 }
				String sql = "CREATE TABLE imp_hash ("+
				    "id INTEGER NOT NULL "+ auto_i+", "+
				    " id_str VARCHAR(64) NOT NULL, "+
				    " id_pole VARCHAR(64) NOT NULL, "+
				    " id_ext VARCHAR(64) NOT NULL default '', "+
				    " hash VARCHAR(255) NOT NULL, "+
				    " zdroj INTEGER NOT NULL default '0', "+
				    " zprac INTEGER NOT NULL default '0', "+
				    " zprac_a INTEGER NOT NULL default '0', "+
				    " pokus INTEGER NOT NULL default '0', "+
				    " pokus_d INTEGER NOT NULL default '0', "+
				    " pokus_d_a INTEGER NOT NULL default '0', "+
				    " PRIMARY KEY ( id )) ";
				stmt_hash.executeUpdate(sql);
				// The unique key on (id_str, id_pole, zdroj, id_ext) allows one hash row per
				// record, field, source and external id; a second insert of the same combination
				// fails. If the table creation throws, this index step is skipped.
				sql = "CREATE UNIQUE INDEX imp ON imp_hash (id_str ASC, id_pole ASC, zdroj ASC, id_ext ASC)";
				stmt_hash.executeUpdate(sql);
				logger.info("Created table imp_hash in given database...");
			}
			
		} catch (Exception ex) {
			logger.error(ex);
		}
		finally {
			// The statement is closed even when the table already existed and no DDL ran.
			if (stmt_hash != null) {
				try {
					stmt_hash.close();
				} catch (SQLException ex) {
					logger.error(ex);
				}
			}
		}
	}
}
