/*
 * Tests the Doch import job. It reads persons and their cards from the doch database into bonap's
 * imp_in under source 1, and keeps per-field hashes in boim_hash's imp_hash so that later runs
 * send only changes and deletions. setUp resets source 1, seeds two persons and two cards of
 * person 10, and turns off the first-import and encoding options; each test turns on what it
 * checks. once runs the job and returns only the imp_in rows that run added.
 */
package imp.doch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DochImpJobTest {
    /**
     * TestDb.rows joins the columns with '|', so each expected string reads
     * id_str|id_pole|hod_pole|zpracovano|cislo_pokusu.
     */
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano,cislo_pokusu FROM imp_in WHERE zdroj='1' ORDER BY id";

    @Before
    public void setUp() throws Exception {
        TestDb.clear("1");
        TestDb.exec("doch", "DELETE FROM osoby", "DELETE FROM karty",
                "INSERT INTO osoby VALUES ('10','Jan','Novak','IT'),('11','Eva','Mala','HR')",
                "INSERT INTO karty VALUES ('10','C100','2027-01-01'),('10','C101','2027-06-01')");
        BoIm.getProp().setProperty("doch_use_first_imp", "0");
        BoIm.getProp().setProperty("doch_encoding_use", "0");
    }

    private List<String> once() throws Exception {
        // Counting first works because rows are ordered by id, so the rows of this run come after
        // the earlier ones.
        int before = TestDb.rows("bonap", IMP_IN).size();
        new DochImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void onceImportsPersonsCardsChangesAndDeletions() throws Exception {
        // Person fields come first, then each card as its number and expiry date, all at
        // zpracovano 4 on attempt 1.
        assertEquals(Arrays.asList("10|jmeno|Jan|4|1", "10|prijmeni|Novak|4|1", "10|oddeleni|IT|4|1",
                "11|jmeno|Eva|4|1", "11|prijmeni|Mala|4|1", "11|oddeleni|HR|4|1",
                "10|cislo_karty|C100|4|1", "10|platnost_do|2027-01-01|4|1", "10|cislo_karty|C101|4|1", "10|platnost_do|2027-06-01|4|1"), once());
        // each card field travels with its card id in one group
        assertEquals(2, TestDb.rows("bonap", "SELECT DISTINCT znacka_skupiny FROM imp_in WHERE zdroj='1' AND znacka_skupiny IS NOT NULL").size());
        // Nothing changed, so the hashes hold back every field on the second run.
        assertTrue(once().isEmpty());

        TestDb.exec("doch", "UPDATE osoby SET prijmeni='Novy' WHERE id='10'", "DELETE FROM karty WHERE cislo_karty='C101'", "DELETE FROM osoby WHERE id='11'");
        // The changed surname goes alone. Deleted person 11 goes as one id_str row with an empty
        // value. The deleted card goes as its card number.
        assertEquals(Arrays.asList("10|prijmeni|Novy|4|1", "11|id_str||4|1", "10|cislo_karty|C101|4|1"), once());
        // The hashes of person 11 and card C101 are gone, and the remaining card's expiry hash
        // carries C100 in id_ext.
        assertEquals(Arrays.asList("10|jmeno|", "10|prijmeni|", "10|oddeleni|", "10|platnost_do|C100"),
                TestDb.rows("boim_hash", "SELECT id_str,id_pole,id_ext FROM imp_hash WHERE zdroj=1 ORDER BY id"));
    }

    @Test
    public void firstImportFieldsGoAsTheirOwnBatchWithAttemptZero() throws Exception {
        // Leaves only person 10, with no cards, so the expected list stays short.
        TestDb.exec("doch", "DELETE FROM karty", "DELETE FROM osoby WHERE id='11'");
        BoIm.getProp().setProperty("doch_use_first_imp", "1");
        // With this set to 4, an extra oddeleni row appears at attempt 0. It is in its own batch,
        // hence two distinct znacka_sady.
        BoIm.getProp().setProperty("imp_status_first_imp_need", "4");
        try {
            assertEquals(Arrays.asList("10|jmeno|Jan|4|1", "10|prijmeni|Novak|4|1", "10|oddeleni|IT|4|1", "10|oddeleni|IT|4|0"), once());
        } finally {
            // Set back in finally even if the assertion fails.
            BoIm.getProp().setProperty("imp_status_first_imp_need", "3");
        }
        assertEquals(2, TestDb.rows("bonap", "SELECT DISTINCT znacka_sady FROM imp_in WHERE zdroj='1'").size());
    }

    @Test
    public void encodingConvertsOnlyTheNamedFields() throws Exception {
        // Both name fields get the same stored text, so only doch_encoding_fields decides which of
        // them is converted.
        TestDb.exec("doch", "DELETE FROM karty", "DELETE FROM osoby WHERE id='11'", "UPDATE osoby SET jmeno='Å¾Ã¡k', prijmeni='Å¾Ã¡k'");
        BoIm.getProp().setProperty("doch_encoding_use", "1");
        BoIm.getProp().setProperty("doch_encoding_fields", "jmeno");
        // prijmeni is not listed in doch_encoding_fields and comes through unchanged.
        assertEquals(Arrays.asList("10|jmeno|žák|4|1", "10|prijmeni|Å¾Ã¡k|4|1", "10|oddeleni|IT|4|1"), once());
    }

    @Test
    public void firstSynchSendsEveryPersonAndLeavesTheHashes() throws Exception {
        // A normal run fills imp_hash first, and its rows are captured to show that the synch
        // leaves them as they were.
        once();
        List<String> hashes = TestDb.rows("boim_hash", "SELECT * FROM imp_hash WHERE zdroj=1 ORDER BY id");
        TestDb.exec("bonap", "DELETE FROM imp_in WHERE zdroj='1'");
        new DochImpJob().synchDochImpJob("doch");
        // The synch sends jmeno and prijmeni of every person even though the hashes show no
        // change, and it sends neither oddeleni nor cards.
        assertEquals(Arrays.asList("10|jmeno|Jan|4|1", "10|prijmeni|Novak|4|1", "11|jmeno|Eva|4|1", "11|prijmeni|Mala|4|1"),
                TestDb.rows("bonap", IMP_IN));
        assertEquals(hashes, TestDb.rows("boim_hash", "SELECT * FROM imp_hash WHERE zdroj=1 ORDER BY id"));
    }
}
