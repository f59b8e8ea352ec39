/*
 * Runs ObjImpJob over the objednavky and jidla tables in strav and checks the imp_in rows for
 * zdroj '9'. The window opens at today+obj_offset. It ends at the later of start+obj_minD and the
 * last planned meal. Every order inside the window is sent as four rows (id_str, datum, druh,
 * pocet), preceded by an obj_del row that carries the range. Unlike JidImpJobTest, no oddo row is
 * expected here.
 */
package imp.obj;

import static org.junit.Assert.assertEquals;

import imp.BoIm;
import imp.TestDb;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

public class ObjImpJobTest {

    @Test
    public void sendsTheOrdersOfTheWindowAsOneCommittedBatch() throws Exception {
        TestDb.clear("9");
        // The meal at today+9 sets the end of the window. Orders 10 (today+1) and 11 (today+9,
        // NULL pocet) fall inside it. Order 12 (today+10) lies past the end and order 13 (today)
        // lies before the start.
        TestDb.exec("strav", "DELETE FROM objednavky", "DELETE FROM jidla",
                "INSERT INTO jidla (datum,druh,nazev) VALUES (CURDATE() + INTERVAL 9 DAY,'O','Gulas')",
                "INSERT INTO objednavky (id_str,datum,druh,pocet) VALUES ('10',CURDATE() + INTERVAL 1 DAY,'O',2),"
                        + "('11',CURDATE() + INTERVAL 9 DAY,'O',NULL),('12',CURDATE() + INTERVAL 10 DAY,'O',1),('13',CURDATE(),'O',1)");
        BoIm.getProp().setProperty("obj_offset", "1");
        BoIm.getProp().setProperty("obj_minD", "3");
        BoIm.getProp().setProperty("obj_del_before", "1");
        new ObjImpJob().execute(null);

        // Start today+1 plus minD 3 gives today+4, which is earlier than the meal at today+9, so
        // the range expected in obj_del is today+1..today+9.
        LocalDate today = LocalDate.now();
        // from today + offset to the last meal, which lies past start + minD
        assertEquals(Arrays.asList("obj_del||" + today.plusDays(1) + "|" + today.plusDays(9) + "|4",
                "id_str|10|null|null|4", "datum|" + today.plusDays(1) + "|null|null|4", "druh|O|null|null|4", "pocet|2|null|null|4",
                "id_str|11|null|null|4", "datum|" + today.plusDays(9) + "|null|null|4", "druh|O|null|null|4", "pocet|null|null|null|4"),
                TestDb.rows("bonap", "SELECT id_pole,hod_pole,zmen_od,zmen_do,zpracovano FROM imp_in WHERE zdroj='9' ORDER BY id"));
        // All nine rows share one znacka_sady, while three distinct znacka_skupiny values are
        // expected among them.
        assertEquals(1, TestDb.rows("bonap", "SELECT DISTINCT znacka_sady FROM imp_in WHERE zdroj='9'").size());
        assertEquals(3, TestDb.rows("bonap", "SELECT DISTINCT znacka_skupiny FROM imp_in WHERE zdroj='9'").size());
    }

    @Test
    public void withNoMealPlannedTheWindowRunsFromTodayToTheMinimum() throws Exception {
        TestDb.clear("9");
        // With no meals, only obj_minD can set the end; the single order at today+3 lies inside
        // today..today+7.
        TestDb.exec("strav", "DELETE FROM objednavky", "DELETE FROM jidla",
                "INSERT INTO objednavky (id_str,datum,druh,pocet) VALUES ('20',CURDATE() + INTERVAL 3 DAY,'O',1)");
        BoIm.getProp().setProperty("obj_offset", "0");
        BoIm.getProp().setProperty("obj_minD", "7");
        BoIm.getProp().setProperty("obj_del_before", "1");
        new ObjImpJob().execute(null);

        LocalDate today = LocalDate.now();
        // Offset 0 and minD 7 give the range today..today+7, followed by the order's four field
        // rows.
        assertEquals(Arrays.asList("obj_del||" + today + "|" + today.plusDays(7) + "|4",
                "id_str|20|null|null|4", "datum|" + today.plusDays(3) + "|null|null|4", "druh|O|null|null|4", "pocet|1|null|null|4"),
                TestDb.rows("bonap", "SELECT id_pole,hod_pole,zmen_od,zmen_do,zpracovano FROM imp_in WHERE zdroj='9' ORDER BY id"));
    }
}
