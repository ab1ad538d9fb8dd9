package se.syvolor.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;

import se.syvolor.ledger.database.DatabaseManager;

/** Gives each test class a new data folder in dev mode, with the program's own tables. */
public abstract class DataFolderTest {

    protected static Path dataDir;

    @BeforeAll
    static void newDataFolder() throws Exception {
        dataDir = Files.createTempDirectory("rbs-test");
        System.setProperty("dev.mode", "true");
        System.setProperty("app.data.path", dataDir.toString());
        DatabaseManager.initialize();
        DatabaseManager.setupTables();
    }

    /** First column of the first row, or null. */
    protected static String q(String sql, Object... args) throws SQLException {
        try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Balance in öre per account. */
    protected static Map<Integer, Long> balances() throws SQLException {
        Map<Integer, Long> m = new HashMap<>();
        try (Connection c = DatabaseManager.getConnection(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT account_number, SUM(debit_ore - credit_ore) FROM transactions GROUP BY account_number")) {
            while (rs.next()) m.put(rs.getInt(1), rs.getLong(2));
        }
        return m;
    }

    /** Every verification balances; returns what moved on each account since {@code before}. */
    protected static Map<Integer, Long> moved(Map<Integer, Long> before) throws SQLException {
        assertEquals("0", q("SELECT COUNT(*) FROM (SELECT verification_id FROM transactions"
            + " GROUP BY verification_id HAVING SUM(debit_ore) <> SUM(credit_ore))"));
        Map<Integer, Long> moved = new TreeMap<>();
        balances().forEach((account, sum) -> {
            long d = sum - before.getOrDefault(account, 0L);
            if (d != 0) moved.put(account, d);
        });
        return moved;
    }
}
