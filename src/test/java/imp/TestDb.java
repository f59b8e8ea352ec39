package imp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** SQL against the MariaDB stand-ins and data for the stand-in server, both started by stubs/setup.sh. */
public class TestDb {

    public static void exec(String db, String... sql) throws SQLException {
        try (Connection c = connect(db); Statement s = c.createStatement()) {
            // Statements share one connection and run in order; the first failure throws and skips
            // the rest, while earlier ones stay applied under JDBC's default auto-commit.
            for (String q : sql) s.executeUpdate(q);
        }
    }

    /** Each row as its columns joined by '|'. */
    public static List<String> rows(String db, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection c = connect(db); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // Columns count from 1; SQL NULL becomes the text "null", so (1, NULL) gives
                // "1|null".
                for (int i = 1; i <= n; i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    /** Empties what a source id left in imp_in, imp_con_pol, imp_set and imp_hash. */
    public static void clear(String zdroj) throws SQLException {
        // The source id goes into the SQL text as is; imp_hash compares it unquoted, so it must be
        // numeric there.
        exec("bonap", "DELETE FROM imp_in WHERE zdroj='" + zdroj + "'", "DELETE FROM imp_con_pol WHERE zdroj='" + zdroj + "'",
                "DELETE FROM imp_set WHERE zdroj='" + zdroj + "'");
        try {
            exec("boim_hash", "DELETE FROM imp_hash WHERE zdroj=" + zdroj);
        } catch (SQLException noTableYet) {
            // imp_hash is created by the first job that runs
        }
    }

    /** Gives the stand-in server (stubs/StandInServer.java) a data file; null removes it. */
    public static void standInData(String name, String content) throws IOException {
        Path file = Paths.get("stubs", "data", name);
        if (content == null) Files.deleteIfExists(file);
        else Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Makes a database step fail, as a lost or locked database would: from now on, the event ("INSERT",
     * "UPDATE" or "DELETE") on the table fails for the rows that meet the condition (over NEW or OLD).
     * Null as the condition ends it.
     */
    public static void failWhen(String db, String table, String event, String condition) throws SQLException {
        // The trigger name holds only the event, so a new condition for the same event in a
        // database replaces the old one, while INSERT, UPDATE and DELETE can fail side by side.
        exec(db, "DROP TRIGGER IF EXISTS fail_on_" + event);
        // SQLSTATE 45000 raises an error from the trigger, so the statement touching a matching
        // row fails.
        if (condition != null) exec(db, "CREATE TRIGGER fail_on_" + event + " BEFORE " + event + " ON " + table + " FOR EACH ROW IF " + condition
                + " THEN SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'failed by the test'; END IF");
    }

    private static Connection connect(String db) throws SQLException {
        // Every call opens a new connection to localhost:3306 as boim; nothing is pooled.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + db + "?useSSL=false&allowPublicKeyRetrieval=true", "boim", "boim");
    }
}
