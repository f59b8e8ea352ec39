/*
 * End-to-end test that starts the whole program through BoIm.main with two sources on: the file
 * source on a cron and the Doch source on a refresh interval. It then checks that both put their
 * fields into imp_in. setUp seeds one Doch person and one CSV row and loads the bundled properties
 * over the current ones. tearDown shuts the Quartz scheduler down and puts the saved properties
 * back so later tests keep their own settings.
 */
package imp;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

public class BoImTest {
    private static final String IMP_IN = "SELECT zdroj,id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj IN ('1','2') ORDER BY zdroj,id";
    private Properties saved;

    @Before
    public void setUp() throws Exception {
        TestDb.clear("1");
        TestDb.clear("2");
        TestDb.exec("doch", "DELETE FROM osoby", "DELETE FROM karty", "INSERT INTO osoby VALUES ('30','Petr','Dvorak','IT')");
        Path csv = Files.createTempDirectory("scheduler").resolve("osoby.csv");
        Files.write(csv, Arrays.asList("id;jmeno;prijmeni", "40;Ana;Kral"));

        // the program's own settings, with only File and Doch switched on
        saved = (Properties) BoIm.getProp().clone();
        BoIm.getProp().load(BoIm.class.getResourceAsStream("/BoIm.properties"));
        BoIm.getProp().setProperty("file_use", "1");
        // Quartz cron with a leading seconds field, so it fires every second.
        BoIm.getProp().setProperty("file_cron", "* * * * * ?");
        BoIm.getProp().setProperty("file_path_to_read", csv.toString());
        BoIm.getProp().setProperty("doch_use", "1");
        BoIm.getProp().setProperty("doch_refresh_type", "1");
        BoIm.getProp().setProperty("doch_refresh", "1");
    }

    @After
    public void tearDown() throws Exception {
        // shutdown(true) waits for running jobs, so no job writes to imp_in after the next test
        // has cleared it.
        new StdSchedulerFactory().getScheduler().shutdown(true);
        BoIm.getProp().clear();
        BoIm.getProp().putAll(saved);
    }

    @Test
    public void schedulerRunsFileOnItsCronAndDochOnItsInterval() throws Exception {
        BoIm.main(new String[0]);

        // Polls for up to five seconds until all five fields reach zpracovano 4, three from Doch
        // and two from the file, because the jobs run on scheduler threads.
        long deadline = System.currentTimeMillis() + 5000;
        while (TestDb.rows("bonap", "SELECT id FROM imp_in WHERE zdroj IN ('1','2') AND zpracovano=4").size() < 5
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Source 1 holds the Doch rows and source 2 the file rows; the CSV header line gives no
        // fields.
        assertEquals(Arrays.asList("1|30|jmeno|Petr|4", "1|30|prijmeni|Dvorak|4", "1|30|oddeleni|IT|4",
                "2|40|jmeno|Ana|4", "2|40|prijmeni|Kral|4"), TestDb.rows("bonap", IMP_IN));
    }
}
