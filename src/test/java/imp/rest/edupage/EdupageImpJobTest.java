/*
 * Runs EdupageImpJob against a students XML supplied through TestDb.standInData and checks the
 * imp_in rows that each run adds for zdroj '12': first the full records, then nothing for
 * unchanged data, then only the changed class and the deletion of the missing student.
 */
package imp.rest.edupage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EdupageImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='12' ORDER BY id";

    private List<String> run(String students) throws Exception {
        TestDb.standInData("edupage.xml", "<students>" + students + "</students>");
        int before = TestDb.rows("bonap", IMP_IN).size();
        new EdupageImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsChangesAndDeletes() throws Exception {
        TestDb.clear("12");
        String s1 = "<student><id>E1</id><firstname>Jan</firstname><lastname>Novak</lastname><class>1.A</class></student>";
        String s2 = "<student><id>E2</id><firstname>Eva</firstname><lastname>Mala</lastname></student>";
        // E2 has no class element, so no trida row is expected for it.
        assertEquals(Arrays.asList("E1|jmeno|Jan|4", "E1|prijmeni|Novak|4", "E1|trida|1.A|4", "E2|jmeno|Eva|4", "E2|prijmeni|Mala|4"), run(s1 + s2));
        assertTrue(run(s1 + s2).isEmpty());
        assertEquals(Arrays.asList("E1|trida|2.A|4", "E2|id_str||4"), run(s1.replace("1.A", "2.A")));

        BoIm.getProp().setProperty("edupage_srv_apikey", "wrong");
        try {
            // A wrong apikey with an empty student list is expected to send nothing, so E1 is not
            // deleted although no students are in the data; the finally puts back the key.
            assertTrue(run("").isEmpty());
        } finally {
            BoIm.getProp().setProperty("edupage_srv_apikey", "edupage");
        }
    }
}
