/*
 * Runs BakalariImpJob against Students, Staff and Controllers XML supplied through
 * TestDb.standInData and checks the imp_in rows for zdroj '3'. run() returns only the rows that
 * one execute call adds. This lets a single test chain runs and assert what each change to the
 * data sends, including the empty result when nothing changed. A deletion is expected as an id_str
 * row with an empty value.
 */
package imp.rest.bakalari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BakalariImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='3' ORDER BY id";

    /**
     * Builds one Student with the first name Jan and class 1A, a Stravnik flag and a card value of
     * "K" plus the id, so S1's card is KS1.
     */
    private static String student(String id, String last, String deleted, String stravnik) {
        return "<Student><Id>" + id + "</Id><FirstName>Jan</FirstName><LastName>" + last + "</LastName><ClassName>1A</ClassName><Deleted>" + deleted
                + "</Deleted><ExtraItems><ExtraItem><Name>Stravnik</Name><Value>" + stravnik + "</Value></ExtraItem>"
                + "<ExtraItem><Name>Karta</Name><Value>K" + id + "</Value></ExtraItem></ExtraItems></Student>";
    }

    private List<String> run() throws Exception {
        int before = TestDb.rows("bonap", IMP_IN).size();
        new BakalariImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        // The row count taken before the run is used as a cut-off, which assumes the ORDER BY id
        // query lists new rows after the existing ones.
        return all.subList(before, all.size());
    }

    @Test
    public void importsEachKindSkipsUnusedAndDeletesVanished() throws Exception {
        TestDb.clear("3");
        // S2 is marked Deleted and S3 is not a Stravnik, so neither is expected. Staff and
        // controllers are expected with first and last name joined in jmeno, and the inactive
        // controller C2 is left out.
        TestDb.standInData("bakalari-Students.xml", "<Students>" + student("S1", "Novak", "false", "true") + student("S2", "Mala", "true", "true")
                + student("S3", "Sedy", "false", "false") + "</Students>");
        TestDb.standInData("bakalari-Staff.xml", "<Staff><Employee><Id>E1</Id><FirstName>Eva</FirstName><LastName>Pekna</LastName><Deleted>false</Deleted></Employee></Staff>");
        TestDb.standInData("bakalari-Controllers.xml", "<Controllers><Controller><Id>C1</Id><FirstName>Olga</FirstName><LastName>Vesela</LastName><Active>true</Active></Controller>"
                + "<Controller><Id>C2</Id><FirstName>Ivo</FirstName><LastName>Smutny</LastName><Active>false</Active></Controller></Controllers>");
        assertEquals(Arrays.asList("S1|jmeno|Jan|4", "S1|prijmeni|Novak|4", "S1|trida|1A|4", "S1|cislo_karty|KS1|4",
                "E1|jmeno|Eva Pekna|4", "C1|jmeno|Olga Vesela|4"), run());
        // A second run over unchanged data is expected to add nothing.
        assertTrue(run().isEmpty());

        // a request that fails leaves the others imported and sends no deletion
        TestDb.standInData("bakalari-Staff.xml", null);
        TestDb.standInData("bakalari-Students.xml", "<Students>" + student("S1", "Novotny", "false", "true") + "</Students>");
        // Only S1's changed surname is expected. No id_str row for E1 is expected, even though no
        // staff data came back.
        assertEquals(Arrays.asList("S1|prijmeni|Novotny|4"), run());

        // nor does one whose answer is not XML
        TestDb.standInData("bakalari-Staff.xml", "<Staff>");
        // Unparsable Staff data likewise leaves E1 in place.
        assertTrue(run().isEmpty());

        TestDb.standInData("bakalari-Staff.xml", "<Staff/>");
        // A well-formed but empty Staff list is what finally brings E1's deletion row.
        assertEquals(Arrays.asList("E1|id_str||4"), run());
    }
}
