/*
 * Runs as a Quartz job that fetches a person list as JSON from a remote service and compares each
 * configured field of each person, and of each of that person's cards, with a hash stored in the
 * imp_hash table. Only new or changed values are sent through BoIm, and they are then committed
 * once per person. The hash table also holds retry state: pokus counts unconfirmed send attempts,
 * zprac and zprac_a mark persons and cards seen in this run, and pokus_d and pokus_d_a count
 * deletion attempts. After all persons are handled, rows not marked as seen are sent as deletions,
 * and every mark for the source is then cleared so the next run starts with all rows unseen.
 */
package imp.rest.isic;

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

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz never runs two instances of this job definition at once. This matters because every run
 * sets and clears the same seen marks in imp_hash for the source, and an overlapping run could
 * treat persons seen by the other run as gone.
 */
@DisallowConcurrentExecution
public class ISICImpJob implements Job {

    private final Logger logger = Logger.getLogger(ISICImpJob.class);

    @Override
    public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
        try {
            logger.info("ISICImpJob run ...");
            BufferedReader br = null;
            // Timestamps sent with each value are formatted in Prague local time, whatever the
            // server's default zone is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
            Connection cn_hash = null;

            JSONObject result = null;
            try {
                String addres = BoIm.getProp().getProperty("isic_srv_addres");
                String method = BoIm.getProp().getProperty("isic_srv_persons_method");
                String body = BoIm.getProp().getProperty("isic_srv_persons_request_body");
                String user = BoIm.getProp().getProperty("isic_srv_user");
                String pass = BoIm.getProp().getProperty("isic_srv_pass");

                // Installs a JVM-wide cookie store that accepts every cookie, used by java.net URL
                // connections, before the request is made. It replaces any default handler set
                // elsewhere in the same process.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

                // Any exception from the request, including one caused by a missing property, is
                // logged and ends the run before the hash database is opened.
                result = RootISIC.osoby(addres, method, body, user, pass);
            } catch (Exception ex) {
                logger.error("Exception in retrieving data from server " + ex);
                return;
            }

            // A null result returns before any seen mark is cleared or written, so a run without
            // data sends no deletions.
            if (result == null) {
                return;
            }

            logger.info("Data found, processing...");
            cn_hash = getConnection("hash");
            // Every statement is prepared once and reused for every person, and each use starts
            // with clearParameters. This lookup matches on person key, field id and source;
            // stmt_hash_sel_ext adds the card id.
            PreparedStatement stmt_hash_sel = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ?");
            PreparedStatement stmt_hash_sel_ext = cn_hash.prepareStatement("SELECT hash,pokus FROM imp_hash WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");
            PreparedStatement stmt_hash_upd = cn_hash.prepareStatement("UPDATE imp_hash SET hash = ?, pokus = ? WHERE id_str = ? AND id_pole = ? AND zdroj = ? AND id_ext = ?");
            PreparedStatement stmt_hash_ins = cn_hash.prepareStatement("INSERT INTO imp_hash (hash,pokus,id_str,id_pole,zdroj,id_ext,zprac_a) VALUES (?,?,?,?,?,?,?)");
            // The deletion queries group rows by person, or by person and card. The MIN of the
            // retry counter over those rows is taken as the number of earlier failed deletion
            // attempts.
            PreparedStatement stmt_hash_all_sel = cn_hash.prepareStatement("SELECT id_str,MIN(pokus_d) as pokus FROM imp_hash WHERE zprac = ? AND zdroj = ? GROUP BY id_str");
            PreparedStatement stmt_hash_all_sel_ext = cn_hash.prepareStatement("SELECT id_str,id_ext,MIN(pokus_d_a) as pokus FROM imp_hash WHERE zprac_a = ? AND zdroj = ? and id_ext<>'' GROUP BY id_str,id_ext");
            PreparedStatement stmt_hash_all_upd = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, pokus_d = ? WHERE id_str = ? AND zdroj = ?");
            PreparedStatement stmt_hash_all_upd_ext = cn_hash.prepareStatement("UPDATE imp_hash SET zprac_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
            PreparedStatement stmt_hash_all_del = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ?");
            PreparedStatement stmt_hash_all_del_ext = cn_hash.prepareStatement("DELETE FROM imp_hash WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
            PreparedStatement stmt_hash_all_upd_d = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d = ? WHERE id_str = ? AND zdroj = ?");
            PreparedStatement stmt_hash_all_upd_d_ext = cn_hash.prepareStatement("UPDATE imp_hash SET pokus_d_a = ? WHERE id_str = ? AND zdroj = ? AND id_ext = ?");
            // Clears both seen marks for the whole source. It runs once, as the last step of a
            // pass.
            PreparedStatement stmt_hash_all_u = cn_hash.prepareStatement("UPDATE imp_hash SET zprac = ?, zprac_a = ? WHERE zdroj = ?");
            BoIm.checkHashTable(cn_hash);
            try {
                String id_strFields = "";
                String id_strSep = "";
                ListIterator listIterFields = null;
                ListIterator listIterFields2 = null;
                ListIterator listIterFields3 = null;
                List<String> listFieldsID = null;
                // Each entry is {target field id, separator, comma-separated source attribute
                // names}, and the loops below read them as cy[0], cy[1] and cy[2].
                ArrayList<String[]> loadedFields = new ArrayList<>();
                List<String> listFieldsCh = null;
                ArrayList<String[]> loadedFieldsCip = new ArrayList<>();
                try {
                    // isic_use_fields is a ';'-separated list of entries in the form
                    // 'attr1,attr2:fieldId[:separator]'. For example, 'first,last:name: ' becomes
                    // {name, " ", "first,last"}, which joins the two attributes with a space.
                    // Because of these splits, a separator cannot contain ':' or ';', an attribute
                    // name cannot contain ',', and any part after the third is ignored.
                    List<String> listFields = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("isic_use_fields").split(";")));
                    listIterFields = listFields.listIterator();
                    while (listIterFields.hasNext()) {
                        List<String> listFields2 = new ArrayList<>(Arrays.asList(listIterFields.next().toString().split(":")));
                        listIterFields2 = listFields2.listIterator();
                        String attri = listIterFields2.next().toString();
                        // An entry with fewer than two parts makes next() throw, and the catch
                        // below then ends the run.
                        String id_field = listIterFields2.next().toString();
                        String aSep = "";
                        if (listIterFields2.hasNext()) {
                            aSep = listIterFields2.next().toString();
                        }
                        // The entry whose field id is 'id_str' is not a data field; it names the
                        // attributes that build the person key. If there are several such entries,
                        // the last one wins.
                        if (id_field.equals("id_str")) {
                            id_strFields = attri;
                            id_strSep = aSep;
                            continue;
                        }
                        loadedFields.add(new String[]{id_field, aSep, attri});
                    }
                    // Without a key definition no person could be matched to its hash rows, so the
                    // run stops here.
                    if (id_strFields.equals("")) {
                        logger.error("id_str field not properly defined");
                        return;
                    }
                    listFieldsID = new ArrayList<>(Arrays.asList(id_strFields.split(",")));
                } catch (Exception ex) {
                    logger.error("Exception in loadding fileds definition " + ex);
                    return;
                }

                // Card fields use the same entry format, but 'id_str' gets no special handling
                // here. A malformed or missing definition throws to the outer catch and ends the
                // run before any person is processed.
                List<String> listFieldsCip = new ArrayList<>(Arrays.asList(BoIm.getProp().getProperty("isic_use_cip_fields").split(";")));
                listIterFields = listFieldsCip.listIterator();
                while (listIterFields.hasNext()) {
                    List<String> listFields3Cip = new ArrayList<>(Arrays.asList(listIterFields.next().toString().split(":")));
                    listIterFields3 = listFields3Cip.listIterator();
                    String attri = listIterFields3.next().toString();
                    String id_field = listIterFields3.next().toString();
                    String aSep = "";
                    if (listIterFields3.hasNext()) {
                        aSep = listIterFields3.next().toString();
                    }
                    loadedFieldsCip.add(new String[]{id_field, aSep, attri});
                }

                // The person array is read from the top-level key named by isic_gen_element. A
                // missing key throws and ends the run before any person is marked.
                JSONArray elements = result.getJSONArray(BoIm.getProp().getProperty("isic_gen_element"));
                logger.info("Loaded " + elements.length());
                // Each person is handled inside its own try, so a failure logs 'node' and the loop
                // continues with the next person.
                for (int temp = 0; temp < elements.length(); temp++) {
                    JSONObject jsonObject1 = elements.getJSONObject(temp);
                    try {
                        String id_s = "";
                        ArrayList<String[]> changedFields = new ArrayList<>();
                        listIterFields = listFieldsID.listIterator();
                        while (listIterFields.hasNext()) {
                            // A missing attribute adds an empty string through optString. Example
                            // with attributes 'a,b', separator '-' and values 12 and 34: '12-34-'
                            // becomes '12-34' once the trailing separator is removed. If both
                            // attributes are missing, '--' becomes empty and the person is
                            // skipped.
                            id_s = id_s + jsonObject1.optString((String) listIterFields.next()) + id_strSep;
                        }
                        id_s = removeLastSubstring(id_s, id_strSep);

                        // Leading and trailing whitespace is trimmed only when the value is longer
                        // than one character. A key made of a single space therefore stays
                        // non-empty and is not skipped.
                        if (id_s != null && id_s.length() > 1) {
                            id_s = id_s.replaceAll("^\\s+", "");
                            id_s = id_s.replaceAll("\\s+$", "");
                        }

                        // This skip happens before the try-finally below, so no seen mark is
                        // written for an element without a key.
                        if (id_s.equals("")) {
                            logger.error("Empty id_str field, skip (" + temp + ")");
                            continue;
                        }

                        // The timestamp and token are shared by every value sent for this person,
                        // card values included, and the same token is passed to this person's
                        // commit.
                        String dTime_s = dateFormat.format(new Date());
                        String token_s = BoIm.randomToken();
                        listIterFields = loadedFields.listIterator();
                        while (listIterFields.hasNext()) {
                            try {
                                String[] cy = (String[]) listIterFields.next();
                                String k_val = "";
                                listFieldsCh = new ArrayList<>(Arrays.asList(cy[2].split(",")));
                                listIterFields2 = listFieldsCh.listIterator();
                                while (listIterFields2.hasNext()) {
                                    String attribute = listIterFields2.next().toString();
                                    k_val = k_val + jsonObject1.optString(attribute) + cy[1];
                                }
                                k_val = removeLastSubstring(k_val, cy[1]);
                                Boolean addTo = true;
                                // '1' means no hash row exists yet, so the row is inserted later;
                                // '2' means one exists, so it is updated later.
                                String fInsertOrUpdate = "1";
                                int max_count = 0;

                                if (k_val != null && k_val.length() > 1) {
                                    k_val = k_val.replaceAll("^\\s+", "");
                                    k_val = k_val.replaceAll("\\s+$", "");
                                }

                                // When isic_allow_empty_field is 0, an empty value is skipped
                                // completely: nothing is sent and any existing hash row keeps its
                                // old hash. Any other number lets empty values be hashed and sent
                                // like the rest. A non-numeric setting throws, which is logged for
                                // each field.
                                if (Integer.parseInt(BoIm.getProp().getProperty("isic_allow_empty_field")) == 0 && k_val.matches("")) {
                                    logger.debug("Empty " + cy[0] + " id_str:" + id_s);
                                    continue;
                                }
                                stmt_hash_sel.clearParameters();
                                stmt_hash_sel.setString(1, id_s);
                                stmt_hash_sel.setString(2, cy[0]);
                                // The numeric isic_id identifies this source in the zdroj column
                                // of every query.
                                stmt_hash_sel.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                                ResultSet rs_has = stmt_hash_sel.executeQuery();
                                if (rs_has.next()) {
                                    fInsertOrUpdate = "2";
                                    String hash = rs_has.getString("hash");
                                    max_count = rs_has.getInt("pokus");
                                    // A value counts as unchanged only if its hash matches and the
                                    // last send was confirmed (pokus 0). A nonzero pokus means the
                                    // last commit did not accept the field, so the value is sent
                                    // again even when it has not changed.
                                    if (hash.equals(BoIm.hashS(k_val)) && max_count == 0) {
                                        addTo = false;
                                    }
                                }

                                if (addTo) {
                                    logger.info("ADD:");
                                    // The attempt number is one more than the stored count, so a
                                    // new field is sent as 1. Example: a field rejected in two
                                    // earlier runs has pokus 2 and is sent now as attempt 3.
                                    BoIm.sendToBonap(BoIm.getProp().getProperty("isic_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count + 1, token_s);
                                    // Entry layout is {field id, value, insert/update flag,
                                    // attempt number, card id}. Person fields use an empty card
                                    // id, which also becomes the id_ext of their hash row.
                                    changedFields.add(new String[]{cy[0], k_val, fInsertOrUpdate, "" + (max_count + 1), ""});
                                }
                            } catch (Exception ex) {
                                // A failure in one field is logged and the loop moves on, so the
                                // person's other fields are still compared and sent.
                                logger.error("attribute " + ex);
                            }
                        }

                        try {
                            // A person without the card array has no cards.
                            JSONArray cards = jsonObject1.optJSONArray(BoIm.getProp().getProperty("isic_gen_cip_element"), new JSONArray());

                            for (int temp_c = 0; temp_c < cards.length(); temp_c++) {
                                JSONObject jsonCard1 = cards.getJSONObject(temp_c);
                                // Each card gets its own group token, which is sent together with
                                // the person token on every value of that card.
                                String token_skup = BoIm.randomToken();
                                // Records whether the card id has been sent yet. The id goes out
                                // just before the card's first changed field and at most once per
                                // card.
                                Boolean idSent = false;
                                Boolean valid = false;

                                // A card is processed only within its validity period (a missing bound counts as valid)
                                if (BoIm.getProp().getProperty("isic_test_cip_valid").equals("0")) {
                                    valid = true;
                                } else {
                                    // isNull is true both for a missing key and for a JSON null,
                                    // so a card without a start date counts as already started.
                                    if (jsonCard1.isNull(BoIm.getProp().getProperty("isic_test_cip_valid_from_element"))) {
                                        valid = true;
                                    } else {
                                        String dateStrFrom = jsonCard1.optString(BoIm.getProp().getProperty("isic_test_cip_valid_from_element"));
                                        SimpleDateFormat sdf = new SimpleDateFormat(BoIm.getProp().getProperty("isic_test_cip_valid_DateFormat"));
                                        // A date that does not match
                                        // isic_test_cip_valid_DateFormat throws ParseException and
                                        // leaves the card loop. The person's remaining cards and
                                        // its commit are then skipped, but the finally block still
                                        // marks the person as seen.
                                        Date dateFrom = sdf.parse(dateStrFrom);
                                        // Dates are compared with the current instant, and a start
                                        // equal to now counts as valid.
                                        if (dateFrom.after(new Date())) {
                                            valid = false;
                                        } else {
                                            valid = true;
                                        }
                                    }
                                    if (valid) {
                                        if (jsonCard1.isNull(BoIm.getProp().getProperty("isic_test_cip_valid_to_element"))) {
                                            valid = true;
                                        } else {
                                            String dateStrTo = jsonCard1.optString(BoIm.getProp().getProperty("isic_test_cip_valid_to_element"));
                                            SimpleDateFormat sdt = new SimpleDateFormat(BoIm.getProp().getProperty("isic_test_cip_valid_DateFormat"));
                                            Date dateTo = sdt.parse(dateStrTo);
                                            // A card whose end date has passed is handled like a
                                            // missing card: its fields are not sent and its rows
                                            // keep zprac_a = 0. The card pass after the person
                                            // loop then sends it as a card deletion.
                                            if (dateTo.before(new Date())) {
                                                valid = false;
                                            } else {
                                                valid = true;
                                            }
                                        }
                                    }
                                }

                                if (valid) {
                                    listIterFields = loadedFieldsCip.listIterator();
                                    while (listIterFields.hasNext()) {
                                        try {
                                            String[] cy = (String[]) listIterFields.next();
                                            String k_val = "";
                                            listFieldsCh = new ArrayList<>(Arrays.asList(cy[2].split(",")));
                                            listIterFields2 = listFieldsCh.listIterator();
                                            while (listIterFields2.hasNext()) {
                                                k_val = k_val + jsonCard1.optString((String) listIterFields2.next()) + cy[1];
                                            }
                                            k_val = removeLastSubstring(k_val, cy[1]);
                                            Boolean addTo = true;
                                            String fInsertOrUpdate = "1";
                                            int max_count = 0;

                                            if (k_val != null && k_val.length() > 1) {
                                                k_val = k_val.replaceAll("^\\s+", "");
                                                k_val = k_val.replaceAll("\\s+$", "");
                                            }

                                            // Empty card values follow the same rule as person
                                            // fields. A skipped field also skips the seen mark
                                            // further down.
                                            if (Integer.parseInt(BoIm.getProp().getProperty("isic_allow_empty_field")) == 0 && k_val.matches("")) {
                                                logger.debug("Empty " + cy[0] + " id_str:" + id_s);
                                                continue;
                                            }
                                            stmt_hash_sel_ext.clearParameters();
                                            stmt_hash_sel_ext.setString(1, id_s);
                                            stmt_hash_sel_ext.setString(2, cy[0]);
                                            stmt_hash_sel_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                                            // The card's id, read from the key named by
                                            // isic_cip_element_id, becomes id_ext, so hash rows
                                            // are kept per person, field and card.
                                            stmt_hash_sel_ext.setString(4, jsonCard1.optString(BoIm.getProp().getProperty("isic_cip_element_id")));
                                            ResultSet rs_has = stmt_hash_sel_ext.executeQuery();
                                            if (rs_has.next()) {
                                                fInsertOrUpdate = "2";
                                                String hash = rs_has.getString("hash");
                                                max_count = rs_has.getInt("pokus");
                                                if (hash.equals(BoIm.hashS(k_val)) && max_count == 0) {
                                                    addTo = false;
                                                }
                                            }

                                            if (addTo) {
                                                logger.info("ADD:");
                                                if (!idSent) {
                                                    // The card id is sent under the field named by
                                                    // isic_cip_element_id_s, with the attempt number of
                                                    // the first changed field. A card with no changed
                                                    // fields sends nothing.
                                                    BoIm.sendToBonapSkup(BoIm.getProp().getProperty("isic_id"), id_s, BoIm.getProp().getProperty("isic_cip_element_id_s"), jsonCard1.optString(BoIm.getProp().getProperty("isic_cip_element_id")), null, null, dTime_s, max_count + 1, token_s, token_skup);
                                                    idSent = true;
                                                }
                                                // Each changed card field is sent with both the
                                                // person token and the card's group token.
                                                BoIm.sendToBonapSkup(BoIm.getProp().getProperty("isic_id"), id_s, cy[0], k_val, null, null, dTime_s, max_count + 1, token_s, token_skup);
                                                changedFields.add(new String[]{cy[0], k_val, fInsertOrUpdate, "" + (max_count + 1), jsonCard1.optString(BoIm.getProp().getProperty("isic_cip_element_id"))});
                                            }
                                            // Every compared card field, changed or not, marks all
                                            // of this card's rows as seen (zprac_a = 1). A card
                                            // whose fields are all skipped as empty therefore
                                            // stays unseen and is later sent as a deletion.
                                            stmt_hash_all_upd_ext.clearParameters();
                                            stmt_hash_all_upd_ext.setInt(1, 1);
                                            stmt_hash_all_upd_ext.setString(2, id_s);
                                            stmt_hash_all_upd_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                                            stmt_hash_all_upd_ext.setString(4, jsonCard1.optString(BoIm.getProp().getProperty("isic_cip_element_id")));
                                            stmt_hash_all_upd_ext.executeUpdate();

                                        } catch (Exception ex) {
                                            logger.error("attribute " + ex);
                                        }
                                    }
                                }
                            }
                            // commitStr stays null when nothing changed. The loop below then has
                            // no entries, so it never reads commitStr in that case.
                            CommitResult commitStr = null;
                            if (changedFields.size() > 0) {
                                logger.info("ADD:");
                                // One commit per person covers all the person and card values sent
                                // above under token_s. Its getFieldsOK is checked by field id
                                // below.
                                commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("isic_id"), id_s, BoIm.getProp().getProperty("isic_priority"), dTime_s, token_s);
                            }
                            listIterFields = changedFields.listIterator();
                            while (listIterFields.hasNext()) {
                                String[] cyCh = (String[]) listIterFields.next();
                                int last_count = Integer.parseInt(cyCh[3]);
                                // An accepted field stores count 0, while a rejected one keeps its
                                // attempt number so the next run sends it again. Acceptance is
                                // checked by field id only, so an id found in getFieldsOK counts
                                // as accepted for every entry with that id, including one per
                                // card.
                                if (commitStr.getFieldsOK().contains(cyCh[0])) {
                                    last_count = 0;
                                }
                                // The update writes the new hash even when the commit rejected the
                                // field; the nonzero count is what forces the resend. The insert
                                // sets zprac_a = 1, so a card row created in this run already
                                // counts as seen.
                                if (cyCh[2].equals("2")) {
                                    stmt_hash_upd.clearParameters();
                                    stmt_hash_upd.setString(1, BoIm.hashS(cyCh[1]));
                                    stmt_hash_upd.setInt(2, last_count);
                                    stmt_hash_upd.setString(3, id_s);
                                    stmt_hash_upd.setString(4, cyCh[0]);
                                    stmt_hash_upd.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                                    stmt_hash_upd.setString(6, cyCh[4]);
                                    stmt_hash_upd.executeUpdate();
                                } else {
                                    stmt_hash_ins.clearParameters();
                                    stmt_hash_ins.setString(1, BoIm.hashS(cyCh[1]));
                                    stmt_hash_ins.setInt(2, last_count);
                                    stmt_hash_ins.setString(3, id_s);
                                    stmt_hash_ins.setString(4, cyCh[0]);
                                    stmt_hash_ins.setInt(5, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                                    stmt_hash_ins.setString(6, cyCh[4]);
                                    stmt_hash_ins.setInt(7, 1);
                                    stmt_hash_ins.executeUpdate();
                                }
                            }
                        } finally {
                            // Marks every hash row of this person as seen in this run (zprac = 1) and
                            // resets the delete retry counter, even when a step above failed. Rows left
                            // with zprac = 0 after the loop are treated as persons no longer present in
                            // the source and are deleted below.
                            stmt_hash_all_upd.clearParameters();
                            stmt_hash_all_upd.setInt(1, 1);
                            stmt_hash_all_upd.setInt(2, 0);
                            stmt_hash_all_upd.setString(3, id_s);
                            stmt_hash_all_upd.setInt(4, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                            stmt_hash_all_upd.executeUpdate();
                        }

                    } catch (Exception ex) {
                        logger.error("node " + ex);
                    }
                }

                // Persons whose rows were not marked in this run are no longer in the source.
                stmt_hash_all_sel.clearParameters();
                stmt_hash_all_sel.setInt(1, 0);
                stmt_hash_all_sel.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                ResultSet rs_del = stmt_hash_all_sel.executeQuery();
                while (rs_del.next()) {
                    String id_str = rs_del.getString("id_str");
                    int max_count = rs_del.getInt("pokus");
                    String dTime_s = dateFormat.format(new Date());
                    String token_s = BoIm.randomToken();

                    logger.info("DEL:");
                    // A person deletion is sent as the field 'id_str' with an empty value, and the
                    // stored failure count plus one is the attempt number.
                    BoIm.sendToBonap(BoIm.getProp().getProperty("isic_id"), id_str, "id_str", "", null, null, dTime_s, max_count + 1, token_s);
                    logger.info("DEL:");
                    // Each deletion is committed on its own, with its own token and timestamp.
                    CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("isic_id"), id_str, BoIm.getProp().getProperty("isic_priority"), dTime_s, token_s);

                    // Rows are removed only when the commit accepts 'id_str'. The removal matches
                    // person and source only, so it also removes the person's card rows, and the
                    // card pass below no longer finds them.
                    if (!commitStr.getFieldsOK().isEmpty() && commitStr.getFieldsOK().contains("id_str")) {
                        stmt_hash_all_del.clearParameters();
                        stmt_hash_all_del.setString(1, id_str);
                        stmt_hash_all_del.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                        stmt_hash_all_del.executeUpdate();
                    } else {
                        // Otherwise the deletion counter is raised on all of the person's rows,
                        // which stay unseen, so the deletion is sent again next run. Example: two
                        // failed runs leave pokus_d at 2, and the third run sends attempt 3.
                        stmt_hash_all_upd_d.clearParameters();
                        stmt_hash_all_upd_d.setInt(1, max_count + 1);
                        stmt_hash_all_upd_d.setString(2, id_str);
                        stmt_hash_all_upd_d.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                        stmt_hash_all_upd_d.executeUpdate();
                    }
                }

                // Selects card rows not marked in this run, including cards of a person whose
                // deletion just failed. Rows with an empty id_ext belong to person fields and are
                // excluded.
                stmt_hash_all_sel_ext.clearParameters();
                stmt_hash_all_sel_ext.setInt(1, 0);
                stmt_hash_all_sel_ext.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                ResultSet rs_del_a = stmt_hash_all_sel_ext.executeQuery();
                while (rs_del_a.next()) {
                    String id_str = rs_del_a.getString("id_str");
                    String id_ext = rs_del_a.getString("id_ext");
                    int max_count = rs_del_a.getInt("pokus");
                    String dTime_s = dateFormat.format(new Date());
                    String token_s = BoIm.randomToken();

                    logger.info("DEL CARD:");
                    // A card deletion is sent under the card-id field, with the card id as its
                    // value and without a group token.
                    BoIm.sendToBonap(BoIm.getProp().getProperty("isic_id"), id_str, BoIm.getProp().getProperty("isic_cip_element_id_s"), id_ext, null, null, dTime_s, max_count + 1, token_s);
                    logger.info("DEL CARD:");
                    CommitResult commitStr = BoIm.commitToBonap(BoIm.getProp().getProperty("isic_id"), id_str, BoIm.getProp().getProperty("isic_priority"), dTime_s, token_s);

                    // The card's rows are removed only when that field is accepted. Otherwise
                    // pokus_d_a is raised on them, and the deletion is sent again next run.
                    if (!commitStr.getFieldsOK().isEmpty() && commitStr.getFieldsOK().contains(BoIm.getProp().getProperty("isic_cip_element_id_s"))) {
                        stmt_hash_all_del_ext.clearParameters();
                        stmt_hash_all_del_ext.setString(1, id_str);
                        stmt_hash_all_del_ext.setInt(2, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                        stmt_hash_all_del_ext.setString(3, id_ext);
                        stmt_hash_all_del_ext.executeUpdate();
                    } else {
                        stmt_hash_all_upd_d_ext.clearParameters();
                        stmt_hash_all_upd_d_ext.setInt(1, max_count + 1);
                        stmt_hash_all_upd_d_ext.setString(2, id_str);
                        stmt_hash_all_upd_d_ext.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                        stmt_hash_all_upd_d_ext.setString(4, id_ext);
                        stmt_hash_all_upd_d_ext.executeUpdate();
                    }
                }

                // Runs only after both deletion passes. If an earlier step throws, this reset is
                // skipped and the marks set in this run stay until a later run reaches it.
                stmt_hash_all_u.clearParameters();
                stmt_hash_all_u.setInt(1, 0);
                stmt_hash_all_u.setInt(2, 0);
                stmt_hash_all_u.setInt(3, Integer.parseInt(BoIm.getProp().getProperty("isic_id")));
                stmt_hash_all_u.executeUpdate();
                logger.info("ISICImpJob closing ...");
            } catch (Exception ex) {
                logger.error("ISIC " + ex);
            } finally {
                // The statements are closed one after another. A close that throws skips the
                // remaining closes, including the connection, and the outer handler logs the
                // failure.
                if (br != null) {
                    br.close();
                }
                if (stmt_hash_sel != null) {
                    stmt_hash_sel.close();
                }
                if (stmt_hash_sel_ext != null) {
                    stmt_hash_sel_ext.close();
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
                if (stmt_hash_all_sel_ext != null) {
                    stmt_hash_all_sel_ext.close();
                }
                if (stmt_hash_all_upd != null) {
                    stmt_hash_all_upd.close();
                }
                if (stmt_hash_all_upd_ext != null) {
                    stmt_hash_all_upd_ext.close();
                }
                if (stmt_hash_all_del != null) {
                    stmt_hash_all_del.close();
                }
                if (stmt_hash_all_del_ext != null) {
                    stmt_hash_all_del_ext.close();
                }
                if (stmt_hash_all_upd_d != null) {
                    stmt_hash_all_upd_d.close();
                }
                if (stmt_hash_all_upd_d_ext != null) {
                    stmt_hash_all_upd_d_ext.close();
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
        } catch (Exception ex) {
            // Catches failures outside the inner handler, such as opening the connection or
            // preparing statements, so they are logged and do not reach Quartz.
            logger.error("global " + ex);
        }

    }

    /**
     * Removes only the last occurrence of the separator, which is the trailing one appended after
     * the final value. A value consisting only of separators, joined from empty parts, becomes
     * empty, and an empty separator matches at the end and changes nothing. Example:
     * "A;B;" with ";" gives "A;B"; a middle occurrence is cut instead if the last value contains
     * no separator but a later one is absent.
     */
    private String removeLastSubstring(String target, String toRemove) {
        // Checking for a value made only of separators first keeps '--' with separator '-' from
        // becoming '-'. An empty target returns empty at this point.
        if (target.replace(toRemove, "").isEmpty()) {
            return "";
        }
        // Because values are joined with a trailing separator, the last occurrence is that
        // trailing one. An occurrence at index 0 is left in place, so ';A' stays ';A'.
        int idx = target.lastIndexOf(toRemove);
        if (idx > 0) {
            return target.substring(0, idx) + target.substring(idx + toRemove.length());
        } else {
            return target;
        }
    }

    /**
     * Opens the hash database from the isic_conn_hash_db_* properties. Type 1 selects MySQL with
     * credentials passed as Properties, and any other number selects SQL Server with credentials
     * placed in the URL. The properties string is appended to the URL unchanged, so it must supply
     * its own leading '?' for MySQL or ';' for SQL Server. The argument appears only in the debug
     * log.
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
        // A non-numeric type throws NumberFormatException to the caller.
        if (Integer.parseInt(BoIm.getProp().getProperty("isic_conn_hash_db_type")) == 1) {
            dbms = "mysql";
        } else {
            dbms = "mssql";
        }
        serverName = BoIm.getProp().getProperty("isic_conn_hash_db_serverName");
        portNumber = BoIm.getProp().getProperty("isic_conn_hash_db_portNumber");
        dbName = BoIm.getProp().getProperty("isic_conn_hash_db_dbName");
        usr_name = BoIm.getProp().getProperty("isic_conn_hash_db_usr_name");
        usr_password = BoIm.getProp().getProperty("isic_conn_hash_db_usr_password");
        dbProperties = BoIm.getProp().getProperty("isic_conn_hash_db_properties");

        if (dbms.equals("mysql")) {
            Properties connectionProps = new Properties();
            connectionProps.put("user", usr_name);
            connectionProps.put("password", usr_password);
            conn = DriverManager.getConnection("jdbc:" + dbms + "://" + serverName + ":" + portNumber + "/" + dbName + dbProperties, connectionProps);
        } else if (dbms.equals("mssql")) {
            // Loading the class registers the SQL Server driver with DriverManager before the URL
            // is resolved.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            conn = DriverManager.getConnection("jdbc:sqlserver://" + serverName + ":" + portNumber + ";user=" + usr_name + ";password=" + usr_password
                    + ";database=" + dbName + dbProperties);
        }
        logger.debug("Connected to " + connectTo + " database");
        return conn;
    }
}
