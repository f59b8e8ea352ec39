/*
 * Runs ISICImpJob against a persons JSON supplied through TestDb.standInData and checks the imp_in
 * rows for zdroj '6', which setUp clears before each test. Each card is expected to be sent only
 * when it is valid by its dates: cislo_karty, typ_karty, and platnost_do when validTo is given. A
 * vanished card is expected as its cislo_karty row, and a vanished person as an empty id_str row.
 */
package imp.rest.isic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imp.BoIm;
import imp.TestDb;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ISICImpJobTest {
    private static final String IMP_IN = "SELECT id_str,id_pole,hod_pole,zpracovano FROM imp_in WHERE zdroj='6' ORDER BY id";
    /**
     * I1 stops inside its cards array, so each use appends the cards and then "]}" to close it.
     */
    private static final String I1 = "{\"id\":\"I1\",\"firstName\":\"Jan\",\"lastName\":\"Novak\",\"cards\":[";
    private static final String N1 = "{\"cardNumber\":\"N1\",\"validFrom\":\"2020-01-01\",\"validTo\":\"2099-01-01\",\"type\":\"ISIC\"}";
    /**
     * N4 has a null validFrom and no validTo, and is expected as valid but without a platnost_do
     * row.
     */
    private static final String N4 = "{\"cardNumber\":\"N4\",\"validFrom\":null,\"type\":\"ITIC\"}";
    private static final String I2 = "{\"id\":\"I2\",\"firstName\":\"Eva\",\"lastName\":\"Mala\",\"cards\":[]}";

    @Before
    public void setUp() throws Exception {
        TestDb.clear("6");
    }

    private List<String> run(String... persons) throws Exception {
        TestDb.standInData("isic.json", "{\"persons\":[" + String.join(",", persons) + "]}");
        int before = TestDb.rows("bonap", IMP_IN).size();
        new ISICImpJob().execute(null);
        List<String> all = TestDb.rows("bonap", IMP_IN);
        return all.subList(before, all.size());
    }

    @Test
    public void importsValidCardsAndDeletesVanishedOnes() throws Exception {
        // n2 becomes valid only in 2099 and n3 expired in 2000, so neither is expected among I1's
        // cards.
        String n2 = "{\"cardNumber\":\"N2\",\"validFrom\":\"2099-01-01\",\"validTo\":null,\"type\":\"ISIC\"}";
        String n3 = "{\"cardNumber\":\"N3\",\"validTo\":\"2000-01-01\",\"type\":\"ISIC\"}";
        assertEquals(Arrays.asList("I1|jmeno|Jan|4", "I1|prijmeni|Novak|4",
                "I1|cislo_karty|N1|4", "I1|platnost_do|2099-01-01|4", "I1|typ_karty|ISIC|4", "I1|cislo_karty|N4|4", "I1|typ_karty|ITIC|4",
                "I2|jmeno|Eva|4", "I2|prijmeni|Mala|4"), run(I1 + N1 + "," + n2 + "," + n3 + "," + N4 + "]}", I2));
        // Two distinct non-null znacka_skupiny values are expected among the rows sent.
        assertEquals(2, TestDb.rows("bonap", "SELECT DISTINCT znacka_skupiny FROM imp_in WHERE zdroj='6' AND znacka_skupiny IS NOT NULL").size());
        // Dropping the invalid n2 and n3 from the data is expected to send nothing.
        assertTrue(run(I1 + N1 + "," + N4 + "]}", I2).isEmpty());

        // Dropping I2 and I1's card N1 is expected to send I2's id_str row and then N1's
        // cislo_karty row.
        assertEquals(Arrays.asList("I2|id_str||4", "I1|cislo_karty|N1|4"), run(I1 + N4 + "]}"));
    }

    @Test
    public void wrongCredentialsSendAndDeleteNothing() throws Exception {
        run(I2);
        BoIm.getProp().setProperty("isic_srv_pass", "wrong");
        try {
            // With a wrong password, the empty persons list must not lead to I2's deletion.
            assertTrue(run().isEmpty());
        } finally {
            BoIm.getProp().setProperty("isic_srv_pass", "isic");
        }
    }

    @Test
    public void aPersonWithABadCardDateIsNotDeleted() throws Exception {
        run(I1 + N1 + "]}");
        // N5's validFrom is not in the yyyy-mm-dd form used elsewhere, and the run is expected to
        // add no rows, so neither a change nor a deletion for I1 is expected.
        assertTrue(run(I1 + N1 + ",{\"cardNumber\":\"N5\",\"validFrom\":\"1.1.2020\",\"type\":\"ISIC\"}]}").isEmpty());
    }

    @Test
    public void cardsAreDeletedWhereDoubleQuotesNameColumns() throws Exception {
        // standard SQL and SQL Server read "" as a name; MariaDB does so under ANSI_QUOTES
        String props = BoIm.getProp().getProperty("isic_conn_hash_db_properties");
        // Appends sessionVariables so that the hash connection's session runs under ANSI_QUOTES;
        // the finally puts the properties back.
        BoIm.getProp().setProperty("isic_conn_hash_db_properties", props + "&sessionVariables=sql_mode=ANSI_QUOTES");
        try {
            run(I1 + N1 + "]}");
            assertEquals(Arrays.asList("I1|cislo_karty|N1|4"), run(I1 + "]}"));
        } finally {
            BoIm.getProp().setProperty("isic_conn_hash_db_properties", props);
        }
    }
}
