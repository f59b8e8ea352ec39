/*
 * Runs IdmImpJob against an osoby XML supplied through TestDb.standInData and checks the imp_in
 * rows that each run adds for zdroj '5'. The second test uses TestDb.failWhen on INSERT into
 * imp_hash in boim_hash to see how the job treats a record whose hash could not be stored.
 */
package imp.rest.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IdmImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='5' ORDER BY id";

    private List<String> run(String osoby) throws Exception {
        TestDb.standInData("idm.xml", "<osoby>" + osoby + "</osoby>");
        int before = TestDb.rows("bonap", IMP_IN).size();
        new IdmImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsOverSoapAndDeletesVanished() throws Exception {
        TestDb.clear("5");
        String m1 = "<osoba><id>M1</id><jmeno>Jan</jmeno><prijmeni>Novak</prijmeni></osoba>";
        // M2 has no prijmeni, so only its jmeno row is expected.
        String m2 = "<osoba><id>M2</id><jmeno>Eva</jmeno></osoba>";
        assertEquals(Arrays.asList("M1|jmeno|Jan|4", "M1|prijmeni|Novak|4", "M2|jmeno|Eva|4"), run(m1 + m2));
        assertTrue(run(m1 + m2).isEmpty());
        // Leaving M2 out of the data sends its deletion as an id_str row with an empty value.
        assertEquals(Arrays.asList("M2|id_str||4"), run(m1));
    }

    @Test
    public void aRecordWhoseHashCannotBeStoredIsNotDeleted() throws Exception {
        TestDb.clear("5");
        run("<osoba><id>M1</id><jmeno>Jan</jmeno></osoba>");
        TestDb.failWhen("boim_hash", "imp_hash", "INSERT", "NEW.zdroj = 5 AND NEW.id_pole = 'prijmeni'");
        try {
            // The prijmeni row is still expected to be sent, and no id_str row for M1 is expected.
            assertEquals(Arrays.asList("M1|prijmeni|Novak|4"), run("<osoba><id>M1</id><jmeno>Jan</jmeno><prijmeni>Novak</prijmeni></osoba>"));
        } finally {
            // A null condition clears the INSERT failure again, in a finally so that the other
            // tests are not affected.
            TestDb.failWhen("boim_hash", "imp_hash", "INSERT", null);
        }
    }
}
