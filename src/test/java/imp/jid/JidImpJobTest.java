/*
 * Runs JidImpJob against the jidla table in strav and checks the imp_in rows that the job writes
 * to bonap under zdroj '10'. Each test clears those rows, seeds jidla, sets jid_ properties on the
 * BoIm properties object, calls execute(null) and compares the rows. Rows are compared as their
 * columns joined by '|', with a NULL column shown as null. The expected window is derived from
 * today, jid_offset, jid_minD and the dates of the seeded meals.
 */
package imp.jid;

import static org.junit.Assert.assertEquals;

import imp.BoIm;
import imp.TestDb;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

public class JidImpJobTest {

    @Test
    public void sendsTheMealsOfTheWindowAsOneCommittedBatch() throws Exception {
        TestDb.clear("10");
        // Rizek is dated two days ahead with a NULL price, and Gulas is dated today with price 80,
        // so only one meal can fall into a window that opens tomorrow.
        TestDb.exec("strav", "DELETE FROM jidla",
                "INSERT INTO jidla (datum,druh,nazev,cena) VALUES (CURDATE() + INTERVAL 2 DAY,'O','Rizek',NULL),(CURDATE(),'O','Gulas','80')");
        // The properties live on the shared BoIm object and persist between tests, so each test
        // sets the values it depends on; jid_del_before 0 is why no jid_del row is expected here.
        BoIm.getProp().setProperty("jid_offset", "1");
        BoIm.getProp().setProperty("jid_minD", "3");
        BoIm.getProp().setProperty("jid_del_before", "0");
        new JidImpJob().execute(null);

        // The offset of 1 puts the start at today+1, which leaves out Gulas (today). Start+minD is
        // today+4, which is later than Rizek at today+2, so today+4 becomes the end.
        LocalDate today = LocalDate.now();
        // the last meal lies before start + minD, so the window ends at start + minD
        String window = today.plusDays(1) + "|" + today.plusDays(4);
        // A jid_oddo row with an empty value that carries the window in zmen_od and zmen_do comes
        // first, then one row per field of Rizek; its NULL cena stays null.
        assertEquals(Arrays.asList("jid_oddo||" + window + "|4",
                "datum|" + today.plusDays(2) + "|null|null|4", "druh|O|null|null|4", "nazev|Rizek|null|null|4", "cena|null|null|null|4"),
                TestDb.rows("bonap", "SELECT id_pole,hod_pole,zmen_od,zmen_do,zpracovano FROM imp_in WHERE zdroj='10' ORDER BY id"));
        // All five rows share one znacka_sady but carry two distinct znacka_skupiny values.
        assertEquals(1, TestDb.rows("bonap", "SELECT DISTINCT znacka_sady FROM imp_in WHERE zdroj='10'").size());
        assertEquals(2, TestDb.rows("bonap", "SELECT DISTINCT znacka_skupiny FROM imp_in WHERE zdroj='10'").size());
    }

    @Test
    public void withNoMealPlannedTheWindowRunsFromTodayToTheMinimum() throws Exception {
        TestDb.clear("10");
        // Leaves jidla empty so that no meal date can extend the window.
        TestDb.exec("strav", "DELETE FROM jidla");
        BoIm.getProp().setProperty("jid_offset", "0");
        BoIm.getProp().setProperty("jid_minD", "7");
        BoIm.getProp().setProperty("jid_del_before", "1");
        new JidImpJob().execute(null);

        // Offset 0 and minD 7 give today..today+7, and jid_del_before 1 puts a jid_del row with
        // that same range ahead of jid_oddo.
        String window = LocalDate.now() + "|" + LocalDate.now().plusDays(7);
        assertEquals(Arrays.asList("jid_del||" + window + "|4", "jid_oddo||" + window + "|4"),
                TestDb.rows("bonap", "SELECT id_pole,hod_pole,zmen_od,zmen_do,zpracovano FROM imp_in WHERE zdroj='10' ORDER BY id"));
    }

    @Test
    public void aFieldThatCannotBeReadCommitsNothing() throws Exception {
        TestDb.clear("10");
        TestDb.exec("strav", "DELETE FROM jidla", "INSERT INTO jidla (datum,druh,nazev) VALUES (CURDATE(),'O','Gulas')");
        BoIm.getProp().setProperty("jid_offset", "0");
        BoIm.getProp().setProperty("jid_del_before", "1");
        // kalorie is added to the field list as the field that, by the test's name, cannot be
        // read.
        BoIm.getProp().setProperty("jid_use_fields", "datum,druh,nazev,kalorie");
        try {
            new JidImpJob().execute(null);
        } finally {
            // Restores the field list the other tests expect, in a finally so that it is put back
            // even if execute throws.
            BoIm.getProp().setProperty("jid_use_fields", "datum,druh,nazev,cena");
        }
        // the range is not deleted and half-sent meals are not committed
        assertEquals(Arrays.asList("1"), TestDb.rows("bonap", "SELECT DISTINCT zpracovano FROM imp_in WHERE zdroj='10'"));
    }
}
