/*
 * Runs EdookitImpJob against zaci and tridy XML supplied through TestDb.standInData and checks the
 * imp_in rows that each run adds for zdroj '13'. A student's PkTrida is expected to be resolved
 * against tridy into a trida and a rocnik row. A student missing from a later run is expected as
 * an empty id_str row.
 */
package imp.rest.edookit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EdookitImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='13' ORDER BY id";

    /**
     * Builds a student named Jan Novak whose card is "K" plus the id and whose class is given only
     * as a PkTrida key.
     */
    private static String zak(String id, String trida) {
        return "<Zak><PkZak>" + id + "</PkZak><Jmeno>Jan</Jmeno><Prijmeni>Novak</Prijmeni><PkTrida>" + trida + "</PkTrida><Karta>K" + id + "</Karta></Zak>";
    }

    private List<String> run(String... zaci) throws Exception {
        TestDb.standInData("edookit-zaci.xml", "<Zaci>" + String.join("", zaci) + "</Zaci>");
        int before = TestDb.rows("bonap", IMP_IN).size();
        new EdookitImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsStudentsWithTheirClass() throws Exception {
        TestDb.clear("13");
        TestDb.standInData("edookit-tridy.xml", "<Tridy><Trida><PkTrida>1</PkTrida><Zkratka>1.A</Zkratka><Rocnik>1</Rocnik></Trida>"
                + "<Trida><PkTrida>2</PkTrida><Zkratka>2.B</Zkratka><Rocnik>2</Rocnik></Trida></Tridy>");
        // Key 1 resolves to 1.A and year 1. Student 6 points at key 9, which is not in tridy, so
        // only name and card rows are expected for it.
        assertEquals(Arrays.asList("5|jmeno|Jan|4", "5|prijmeni|Novak|4", "5|cislo_karty|K5|4", "5|trida|1.A|4", "5|rocnik|1|4",
                "6|jmeno|Jan|4", "6|prijmeni|Novak|4", "6|cislo_karty|K6|4"), run(zak("5", "1"), zak("6", "9")));
        assertTrue(run(zak("5", "1"), zak("6", "9")).isEmpty());
        // Moving student 5 to key 2 sends just trida 2.B and rocnik 2, and dropping student 6
        // sends its deletion.
        assertEquals(Arrays.asList("5|trida|2.B|4", "5|rocnik|2|4", "6|id_str||4"), run(zak("5", "2")));

        BoIm.getProp().setProperty("edookit_srv_password", "wrong");
        try {
            // With a wrong password and an empty student list nothing is expected, not even a
            // deletion of student 5; the finally restores "edookit".
            assertTrue(run().isEmpty());
        } finally {
            BoIm.getProp().setProperty("edookit_srv_password", "edookit");
        }
    }
}
