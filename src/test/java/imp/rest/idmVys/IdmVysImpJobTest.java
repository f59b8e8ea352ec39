/*
 * Runs IdmVysImpJob against a users XML supplied through TestDb.standInData and checks the imp_in
 * rows for zdroj '8', which setUp clears before each test. Each full run is expected to be framed
 * by the START and END status rows, with the count of records found right after START. Status rows
 * carry zpracovano 6 and data rows 4. A user's extra fields, such as ucet and the comma-separated
 * karty, come from its detail element.
 */
package imp.rest.idmVys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class IdmVysImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='8' ORDER BY id";
    /**
     * These status rows have an empty id_str because they describe the run, not a user.
     */
    private static final String START = "|status|Start synchronizace IDM|6";
    private static final String END = "|status|Konec synchronizace IDM|6";

    @Before
    public void setUp() throws Exception {
        TestDb.clear("8");
    }

    /**
     * Wraps the given detail markup, such as ucet and karty, in a user with the first name Jan and
     * the given stav.
     */
    private static String user(String id, String stav, String detail) {
        return "<user><id>" + id + "</id><jmeno>Jan</jmeno><stav>" + stav + "</stav><detail>" + detail + "</detail></user>";
    }

    private List<String> run(String... users) throws Exception {
        TestDb.standInData("idmvys.xml", "<users>" + String.join("", users) + "</users>");
        int before = TestDb.rows("bonap", IMP_IN).size();
        new IdmVysImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsRecordsWithTheirDetailAndCards() throws Exception {
        // V1's "K1,K2" yields a cislo_karty and a karta row for each card. V2's "-" yields no
        // card. Because V2 has no ucet, two status rows report the missing field and the default
        // 0, and then ucet 0 is sent.
        assertEquals(Arrays.asList(START, "|status|V rozhrani IDM nalezeno 2 záznamů|6",
                "V1|jmeno|Jan|4", "V1|ucet|123|4", "V1|cislo_karty|K1|4", "V1|karta|K1|4", "V1|cislo_karty|K2|4", "V1|karta|K2|4",
                "V2|jmeno|Jan|4", "V2|status|Chyba v položce @ucet počet výskytů 0|6", "V2|status|Dosazuji def. hodnotu pro @ucet [0]|6", "V2|ucet|0|4", END),
                run(user("V1", "A", "<ucet>123</ucet><karty>K1,K2</karty>"), user("V2", "A", "<karty>-</karty>")));

        // V1: a card gone; V2: no longer active; V3: missing from the data
        TestDb.exec("boim_hash", "INSERT INTO imp_hash (id_str,id_pole,hash,zdroj) VALUES ('V3','jmeno','x',8)");
        // V2's stav N yields its deletion, and K2 leaving V1's list yields a cislo_karty K2 row.
        // V3 exists only in imp_hash and gets a status row rather than an id_str deletion.
        assertEquals(Arrays.asList(START, "|status|V rozhrani IDM nalezeno 2 záznamů|6", "V2|id_str||4", "V1|cislo_karty|K2|4",
                "V3|status|Strávník nenalezen v IDM|6", END),
                run(user("V1", "A", "<ucet>123</ucet><karty>K1</karty>"), user("V2", "N", "<ucet>9</ucet>")));
    }

    @Test
    public void aNewInactiveUserIsNotImported() throws Exception {
        // A user first seen with stav N gets no rows of its own, only the framing and the count.
        assertEquals(Arrays.asList(START, "|status|V rozhrani IDM nalezeno 1 záznamů|6", END), run(user("V9", "N", "<ucet>1</ucet>")));
    }

    @Test
    public void cardsAreDeletedWhereDoubleQuotesNameColumns() throws Exception {
        // standard SQL and SQL Server read "" as a name; MariaDB does so under ANSI_QUOTES
        String props = BoIm.getProp().getProperty("idmvys_conn_hash_db_properties");
        // Appends sessionVariables to the hash connection's properties so that session runs under
        // ANSI_QUOTES; the finally restores the original string.
        BoIm.getProp().setProperty("idmvys_conn_hash_db_properties", props + "&sessionVariables=sql_mode=ANSI_QUOTES");
        try {
            run(user("V1", "A", "<ucet>1</ucet><karty>K1</karty>"));
            // The card K1 dropped from V1 must still come back as its cislo_karty row under that
            // mode.
            assertTrue(run(user("V1", "A", "<ucet>1</ucet>")).contains("V1|cislo_karty|K1|4"));
        } finally {
            BoIm.getProp().setProperty("idmvys_conn_hash_db_properties", props);
        }
    }

    @Test
    public void wrongPasswordStopsAfterLogin() throws Exception {
        BoIm.getProp().setProperty("idmvys_srv_pass", "wrong");
        try {
            // With a wrong password the server's idmVys answers login with an empty sessionId, and
            // only START is expected, with no count and no END.
            assertEquals(Arrays.asList(START), run(user("V1", "A", "<ucet>1</ucet>")));
        } finally {
            BoIm.getProp().setProperty("idmvys_srv_pass", "idmvys");
        }
    }
}
