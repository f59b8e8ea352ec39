/*
 * Tests the file import job. It reads a semicolon-separated file into bonap's imp_in under source
 * 2, maps columns to fields through file_use_fields, and keeps imp_hash rows so reruns send only
 * changes and removals. setUp points the job at a fresh temporary CSV, skips one header line, and
 * turns off the column test and the handling of the file after a run. run rewrites the file, runs
 * the job and returns only the new imp_in rows. The tests cover deletion, a failing hash step, row
 * filtering, resending unconfirmed fields, and copying, moving or deleting the file.
 */
package imp.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class FileImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano,cislo_pokusu FROM imp_in WHERE zdroj='2' ORDER BY id";
    private Path dir;
    private Path csv;

    @Before
    public void setUp() throws Exception {
        TestDb.clear("2");
        dir = Files.createTempDirectory("file-job");
        csv = dir.resolve("osoby.csv");
        BoIm.getProp().setProperty("file_path_to_read", csv.toString());
        // Column 0 becomes id_str, 1 jmeno and 2 prijmeni; no other column is imported.
        BoIm.getProp().setProperty("file_use_fields", "0:id_str;1:jmeno;2:prijmeni");
        // Skips the header line.
        BoIm.getProp().setProperty("file_skip", "1");
        BoIm.getProp().setProperty("file_test1_use", "0");
        BoIm.getProp().setProperty("file_move_copy", "0");
    }

    private List<String> run(String... lines) throws Exception {
        Files.write(csv, Arrays.asList(lines));
        // Counting first works because rows are ordered by id, so this run's rows come last.
        int before = TestDb.rows("bonap", IMP_IN).size();
        new FileImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsChangesAndDeletes() throws Exception {
        // The row with an empty id column yields no fields.
        assertEquals(Arrays.asList("1|jmeno|Jan|4|1", "1|prijmeni|Novak|4|1", "2|jmeno|Eva|4|1", "2|prijmeni|Mala|4|1"),
                run("id;jmeno;prijmeni", "1;Jan;Novak", "2;Eva;Mala", ";Bez;Id"));
        // Four hash rows at pokus 0: two fields for each of persons 1 and 2.
        assertEquals(4, TestDb.rows("boim_hash", "SELECT * FROM imp_hash WHERE zdroj=2 AND pokus=0").size());

        // Only person 1's changed surname is sent, and person 2, now missing from the file, goes
        // as one id_str row with an empty value.
        assertEquals(Arrays.asList("1|prijmeni|Novotny|4|1", "2|id_str||4|1"), run("id;jmeno;prijmeni", "1;Jan;Novotny"));
        // Person 2's hashes are removed, leaving the two of person 1.
        assertEquals(Arrays.asList("1", "1"), TestDb.rows("boim_hash", "SELECT id_str FROM imp_hash WHERE zdroj=2"));

        // The same content again sends nothing.
        assertTrue(run("id;jmeno;prijmeni", "1;Jan;Novotny").isEmpty());
    }

    @Test
    public void aFailedHashStepKeepsTheRecordAndTheFile() throws Exception {
        // Person 1 starts with an empty surname, so the next run with Novak counts as a change.
        run("id;jmeno;prijmeni", "1;Jan;", "2;Eva;Mala");
        // Mode 3 deletes the file after a run, as copiesMovesOrDeletesTheFile shows; here the file
        // must survive.
        BoIm.getProp().setProperty("file_move_copy", "3");
        // Storing the new prijmeni hash fails, and so does deleting any source 2 hash.
        TestDb.failWhen("boim_hash", "imp_hash", "INSERT", "NEW.zdroj = 2 AND NEW.id_pole = 'prijmeni'");
        TestDb.failWhen("boim_hash", "imp_hash", "DELETE", "OLD.zdroj = 2");
        try {
            // 1 is still in the file; 2 is gone, but removing its hash rows fails, so the file stays
            assertEquals(Arrays.asList("1|prijmeni|Novak|4|1", "2|id_str||4|1"), run("id;jmeno;prijmeni", "1;Jan;Novak"));
            assertTrue(Files.exists(csv));
        } finally {
            TestDb.failWhen("boim_hash", "imp_hash", "INSERT", null);
            TestDb.failWhen("boim_hash", "imp_hash", "DELETE", null);
        }
    }

    @Test
    public void skipsRowsFailingTheColumnTest() throws Exception {
        BoIm.getProp().setProperty("file_test1_use", "1");
        // Column 3, skupina, must hold one of the comma-separated values A or B. Row 2 holds C and
        // is skipped, and the header is already dropped by file_skip.
        BoIm.getProp().setProperty("file_test1_index", "3");
        BoIm.getProp().setProperty("file_test1_value", "A,B");
        assertEquals(Arrays.asList("1|jmeno|Jan|4|1", "1|prijmeni|Novak|4|1"),
                run("id;jmeno;prijmeni;skupina", "1;Jan;Novak;A", "2;Eva;Mala;C"));
    }

    @Test
    public void unconfirmedFieldIsResentUntilTheAttemptLimit() throws Exception {
        // typ_zprac 2 on jmeno makes that field wait for confirmation at zpracovano 3, and
        // max_pokus 2 caps its attempts.
        TestDb.exec("bonap", "INSERT INTO imp_con_pol (zdroj,id_pole,typ_zprac) VALUES ('2','jmeno',2)",
                "INSERT INTO imp_set (zdroj,key_,val) VALUES ('2','max_pokus','2')");
        // On the first run jmeno stays at 3 on attempt 1 while prijmeni is done at 4.
        assertEquals(Arrays.asList("1|jmeno|Jan|3|1", "1|prijmeni|Novak|4|1"), run("id;jmeno;prijmeni", "1;Jan;Novak"));
        // The unchanged file still resends jmeno, now as attempt 2.
        assertEquals(Arrays.asList("1|jmeno|Jan|3|2"), run("id;jmeno;prijmeni", "1;Jan;Novak"));
        // the second attempt reached imp_set's max_pokus, so it counts as done
        assertTrue(run("id;jmeno;prijmeni", "1;Jan;Novak").isEmpty());
    }

    @Test
    public void copiesMovesOrDeletesTheFile() throws Exception {
        BoIm.getProp().setProperty("file_move_copy_dir", dir.resolve("arch").toString() + "/");
        Files.createDirectories(dir.resolve("arch"));
        // Mode 1 keeps the file and leaves one copy in arch. Mode 2 removes the file and leaves
        // one in arch. Mode 3 removes it and archives nothing.
        for (String mode : new String[] {"1", "2", "3"}) {
            BoIm.getProp().setProperty("file_move_copy", mode);
            // run rewrites the CSV each time, so every mode starts with the file present.
            run("id;jmeno;prijmeni", "1;Jan;Novak");
            assertEquals(!mode.equals("1"), !Files.exists(csv));
            try (var archived = Files.list(dir.resolve("arch"))) {
                assertEquals(mode.equals("3") ? 0 : 1, archived.count());
            }
            // A fresh listing is needed because count used up the first stream; emptying arch lets
            // the next mode's count start at zero.
            try (var archived = Files.list(dir.resolve("arch"))) {
                for (Path p : (Iterable<Path>) archived::iterator) Files.delete(p);
            }
        }
        // The last mode, 3, leaves no file behind.
        assertFalse(Files.exists(csv));
    }
}
