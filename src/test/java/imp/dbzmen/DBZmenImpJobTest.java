/*
 * Tests the job that copies waiting rows of imp_zmen in the dbzmen database into bonap's imp_in
 * under source 11. Each test clears source 11, refills imp_zmen, runs the job with a null context
 * and compares both databases. The second test makes one update fail through a trigger, to show
 * that a group of one id_str is committed only as a whole.
 */
package imp.dbzmen;

import static org.junit.Assert.assertEquals;

import imp.TestDb;

import java.util.Arrays;

import org.junit.Test;

public class DBZmenImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='11' ORDER BY id";

    @Test
    public void sendsWaitingChangesOneCommitPerIdStr() throws Exception {
        TestDb.clear("11");
        // The row inserted with stav 2 is not copied; after the run it reads 5, while the copied
        // rows read 4.
        TestDb.exec("dbzmen", "DELETE FROM imp_zmen",
                "INSERT INTO imp_zmen (id_str,id_pole,hod_pole) VALUES ('20','jmeno','Ada'),('21','jmeno','Bob'),('20','prijmeni','Lovelace')",
                "INSERT INTO imp_zmen (id_str,id_pole,hod_pole,stav) VALUES ('23','jmeno','Stary',2)");
        new DBZmenImpJob().execute(null);

        // imp_in groups the rows by id_str, so 20 appears twice before 21 although imp_zmen had 21
        // between them. Each id_str gets its own znacka_skupiny, hence two distinct values.
        assertEquals(Arrays.asList("20|jmeno|Ada|4", "20|prijmeni|Lovelace|4", "21|jmeno|Bob|4"), TestDb.rows("bonap", IMP_IN));
        assertEquals(2, TestDb.rows("bonap", "SELECT DISTINCT znacka_skupiny FROM imp_in WHERE zdroj='11'").size());
        assertEquals(Arrays.asList("20|4", "21|4", "20|4", "23|5"), TestDb.rows("dbzmen", "SELECT id_str,stav FROM imp_zmen ORDER BY id"));

        // Nothing is left waiting, so a second run adds no rows.
        new DBZmenImpJob().execute(null);
        assertEquals(3, TestDb.rows("bonap", IMP_IN).size());
    }

    @Test
    public void aFailedLastRowOfAGroupDoesNotHoldBackTheNextGroups() throws Exception {
        TestDb.clear("11");
        TestDb.exec("dbzmen", "DELETE FROM imp_zmen",
                "INSERT INTO imp_zmen (id_str,id_pole,hod_pole) VALUES ('20','jmeno','Ada'),('21','jmeno','Bob'),('20','prijmeni','Lovelace')");
        // Fails only the update that sets stav 2 on the prijmeni row, which is the last row of
        // group 20.
        TestDb.failWhen("dbzmen", "imp_zmen", "UPDATE", "NEW.stav = 2 AND OLD.id_pole = 'prijmeni'");
        try {
            new DBZmenImpJob().execute(null);
        } finally {
            // Dropped in finally so that no later update on imp_zmen fails.
            TestDb.failWhen("dbzmen", "imp_zmen", "UPDATE", null);
        }
        // Group 21 still completes although group 20 failed.
        assertEquals(Arrays.asList("21|4"), TestDb.rows("dbzmen", "SELECT id_str,stav FROM imp_zmen WHERE id_str='21'"));
        // the group whose last row failed is not committed
        assertEquals(Arrays.asList("20|jmeno|Ada|1", "20|prijmeni|Lovelace|1", "21|jmeno|Bob|4"), TestDb.rows("bonap", IMP_IN));
    }
}
