/*
 * Runs SigmaImpJob against a JSON array of persons supplied through TestDb.standInData and checks
 * the imp_in rows for zdroj '7'. Here imp_in also reads zmen_od, which is expected to carry a
 * person's changedFrom on the rows sent for that person. Cards are sent only when valid is 1.
 * Deletion rows, including those for G1, have a null zmen_od.
 */
package imp.rest.sigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SigmaImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zmen_od,zpracovano FROM imp_in WHERE zdroj='7' ORDER BY id";

    private List<String> run(String... persons) throws Exception {
        TestDb.standInData("sigma.json", "[" + String.join(",", persons) + "]");
        int before = TestDb.rows("bonap", IMP_IN).size();
        new SigmaImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsValidCardsWithTheirChangeDateAndDeletes() throws Exception {
        TestDb.clear("7");
        // changedFrom carries milliseconds and a +02:00 offset. The expected zmen_od, 2026-09-01
        // 08:30:00, is the local time as written, with the milliseconds and the offset dropped.
        String s1 = "{\"id\":\"G1\",\"firstName\":\"Jan\",\"lastName\":\"Novak\",\"changedFrom\":\"2026-09-01T08:30:00.000+02:00\",\"cards\":[";
        String k1 = "{\"number\":\"K1\",\"type\":\"A\",\"valid\":1}";
        // K2 has valid 0 and is not expected among G1's rows.
        String k2 = "{\"number\":\"K2\",\"type\":\"B\",\"valid\":0}";
        String s2 = "{\"id\":\"G2\",\"firstName\":\"Eva\",\"lastName\":\"Mala\",\"cards\":[]}";
        String from = "2026-09-01 08:30:00";
        assertEquals(Arrays.asList("G1|jmeno|Jan|" + from + "|4", "G1|prijmeni|Novak|" + from + "|4", "G1|cislo_karty|K1|" + from + "|4",
                "G1|typ_karty|A|" + from + "|4", "G2|jmeno|Eva|null|4", "G2|prijmeni|Mala|null|4"), run(s1 + k1 + "," + k2 + "]}", s2));
        assertTrue(run(s1 + k1 + "," + k2 + "]}", s2).isEmpty());
        // G2's deletion and the removal of K1 both carry a null zmen_od, although G1 still has a
        // changedFrom.
        assertEquals(Arrays.asList("G2|id_str||null|4", "G1|cislo_karty|K1|null|4"), run(s1 + "]}"));
    }

    @Test
    public void aPersonWithoutCardsIsImportedAndKept() throws Exception {
        TestDb.clear("7");
        // G3 has no lastName and no cards key, so only jmeno is expected, and a rerun must not
        // delete anything for it.
        String s3 = "{\"id\":\"G3\",\"firstName\":\"Ema\"}";
        assertEquals(Arrays.asList("G3|jmeno|Ema|null|4"), run(s3));
        assertTrue(run(s3).isEmpty());
    }

    @Test
    public void cardsAreDeletedWhereDoubleQuotesNameColumns() throws Exception {
        // standard SQL and SQL Server read "" as a name; MariaDB does so under ANSI_QUOTES
        TestDb.clear("7");
        String props = BoIm.getProp().getProperty("sigma_conn_hash_db_properties");
        // Appends sessionVariables so that the hash connection's session runs under ANSI_QUOTES;
        // the finally restores the original properties.
        BoIm.getProp().setProperty("sigma_conn_hash_db_properties", props + "&sessionVariables=sql_mode=ANSI_QUOTES");
        try {
            String s4 = "{\"id\":\"G4\",\"firstName\":\"Ema\",\"cards\":[";
            run(s4 + "{\"number\":\"K4\",\"type\":\"A\",\"valid\":1}]}");
            // Emptying G4's cards is expected to send K4's cislo_karty row with a null zmen_od.
            assertEquals(Arrays.asList("G4|cislo_karty|K4|null|4"), run(s4 + "]}"));
        } finally {
            BoIm.getProp().setProperty("sigma_conn_hash_db_properties", props);
        }
    }
}
