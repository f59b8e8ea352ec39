/*
 * Runs SapeliImpJob against an Osoby XML supplied through TestDb.standInData and checks the imp_in
 * rows that each run adds for zdroj '4'. sapeli_use_fields maps source elements to fields as
 * Element:field pairs separated by ';'. The last test changes that mapping to build id_str from
 * two elements. One test uses TestDb.failWhen to make storing one field's hash fail.
 */
package imp.rest.sapeli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SapeliImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='4' ORDER BY id";

    private List<String> run(String osoby) throws Exception {
        TestDb.standInData("sapeli.xml", "<Osoby>" + osoby + "</Osoby>");
        int before = TestDb.rows("bonap", IMP_IN).size();
        new SapeliImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsChangesAndDeletes() throws Exception {
        TestDb.clear("4");
        String p1 = "<Osoba><OsobaId>P1</OsobaId><Jmeno>Jan</Jmeno><Prijmeni>Novak</Prijmeni><Trida>2B</Trida></Osoba>";
        String p2 = "<Osoba><OsobaId>P2</OsobaId><Jmeno>Eva</Jmeno><Prijmeni>Mala</Prijmeni></Osoba>";
        // P2 has no Trida, so no trida row is expected for it.
        assertEquals(Arrays.asList("P1|jmeno|Jan|4", "P1|prijmeni|Novak|4", "P1|trida|2B|4", "P2|jmeno|Eva|4", "P2|prijmeni|Mala|4"), run(p1 + p2));
        assertTrue(run(p1 + p2).isEmpty());
        // The changed class sends only trida 3B, and P2's absence sends its empty id_str row.
        assertEquals(Arrays.asList("P1|trida|3B|4", "P2|id_str||4"), run(p1.replace("2B", "3B")));
    }

    @Test
    public void aRecordWhoseHashCannotBeStoredIsNotDeleted() throws Exception {
        TestDb.clear("4");
        String p1 = "<Osoba><OsobaId>P1</OsobaId><Jmeno>Jan</Jmeno></Osoba>";
        run(p1);
        // Makes the INSERT of the trida hash for zdroj 4 fail. The trida row is still expected,
        // with no deletion for P1.
        TestDb.failWhen("boim_hash", "imp_hash", "INSERT", "NEW.zdroj = 4 AND NEW.id_pole = 'trida'");
        try {
            assertEquals(Arrays.asList("P1|trida|2B|4"), run(p1.replace("</Osoba>", "<Trida>2B</Trida></Osoba>")));
        } finally {
            TestDb.failWhen("boim_hash", "imp_hash", "INSERT", null);
        }
    }

    @Test
    public void aRecordWithoutItsIdPartsIsSkipped() throws Exception {
        TestDb.clear("4");
        // OsobaId and Rc are joined with "-" to form id_str, so P1 and R1 give P1-R1. The Osoba
        // that has neither element is expected to be skipped.
        BoIm.getProp().setProperty("sapeli_use_fields", "OsobaId,Rc:id_str:-;Jmeno:jmeno");
        try {
            assertEquals(Arrays.asList("P1-R1|jmeno|Jan|4"),
                    run("<Osoba><OsobaId>P1</OsobaId><Rc>R1</Rc><Jmeno>Jan</Jmeno></Osoba><Osoba><Jmeno>Eva</Jmeno></Osoba>"));
        } finally {
            // Restores the mapping the other tests rely on, in a finally.
            BoIm.getProp().setProperty("sapeli_use_fields", "OsobaId:id_str;Jmeno:jmeno;Prijmeni:prijmeni;Trida:trida");
        }
    }
}
