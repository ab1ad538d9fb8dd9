/*
 * Gives each concrete test class a fresh temporary data folder with the program's tables, created
 * before any of its tests run. The helpers then read single values and per-account balances in öre
 * straight from the database, book verifications and create customers and invoices through the
 * program's own services, and read private fields by reflection. Each helper opens its own
 * connection through DatabaseManager, so all of them depend on newDataFolder having run first.
 * dataDir is static and is set again for each subclass.
 */
package se.syvolor.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.services.InvoiceCreationService;
import se.syvolor.ledger.services.VerificationService;

/** Gives each test class a new data folder in dev mode, with the program's own tables. */
public abstract class DataFolderTest {

    /**
     * Set by newDataFolder; subclasses resolve their own output files against it and check
     * generated paths against it.
     */
    protected static Path dataDir;

    @BeforeAll
    static void newDataFolder() throws Exception {
        dataDir = Files.createTempDirectory("rbs-test");
        // Both properties are set before initialize and setupTables, so those calls work in the
        // new temporary folder.
        System.setProperty("dev.mode", "true");
        System.setProperty("app.data.path", dataDir.toString());
        DatabaseManager.initialize();
        DatabaseManager.setupTables();
    }

    /** First column of the first row, or null. */
    protected static String q(String sql, Object... args) throws SQLException {
        // Binds args to the placeholders in order, 1-based, so q("... WHERE id = ?", 5) sets
        // parameter 1 to 5.
        try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read. No rows gives null, and a
                // COUNT(*) comes back as a digit string such as "0".
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Balance in öre per account. */
    protected static Map<Integer, Long> balances() throws SQLException {
        Map<Integer, Long> m = new HashMap<>();
        // Per account, the sum of debit minus credit in öre: a debit of 12500 kr and a credit of
        // 10000 kr on one account give 250000. Accounts with no transactions are absent from the
        // map.
        try (Connection c = DatabaseManager.getConnection(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT account_number, SUM(debit_ore - credit_ore) FROM transactions GROUP BY account_number")) {
            while (rs.next()) m.put(rs.getInt(1), rs.getLong(2));
        }
        return m;
    }

    /** Every verification balances; returns what moved on each account since {@code before}. */
    protected static Map<Integer, Long> moved(Map<Integer, Long> before) throws SQLException {
        // First asserts that no verification has unequal debit and credit sums, so every test that
        // calls moved also checks that all bookings balance.
        assertEquals("0", q("SELECT COUNT(*) FROM (SELECT verification_id FROM transactions"
            + " GROUP BY verification_id HAVING SUM(debit_ore) <> SUM(credit_ore))"));
        Map<Integer, Long> moved = new TreeMap<>();
        balances().forEach((account, sum) -> {
            // An account missing from before counts from zero, and only nonzero changes are kept.
            // The TreeMap orders them by account number: before {1930=100} and now {1930=100,
            // 6110=10000} give {6110=10000}.
            long d = sum - before.getOrDefault(account, 0L);
            if (d != 0) moved.put(account, d);
        });
        return moved;
    }

    /** Books a verification; each account is followed by its amount in kronor, debit positive. */
    protected static void ver(String date, String text, Object... accountAmount) throws Exception {
        List<TransactionRow> rows = new ArrayList<>();
        // Reads the arguments in pairs of account and signed amount. An odd count fails with
        // ArrayIndexOutOfBoundsException on the missing amount.
        for (int i = 0; i < accountAmount.length; i += 2) {
            double kr = ((Number) accountAmount[i + 1]).doubleValue();
            // A positive amount goes to debit and a negative one to credit, with the other side 0.
            // For example, (3001, -10000) becomes debit 0 and credit 10000.
            rows.add(new TransactionRow((Integer) accountAmount[i], "", Math.max(kr, 0), Math.max(-kr, 0)));
        }
        // The date must be ISO yyyy-MM-dd, as LocalDate.parse requires.
        VerificationService.saveVerification(LocalDate.parse(date), text, rows);
    }

    protected static long ore(double kr) {
        // Rounds rather than casts, because a kronor double times 100, such as 2775.10 * 100, can
        // land a hair under the whole öre value.
        return Math.round(kr * 100);
    }

    /** A company customer, inserted as CustomerDialog saves one. */
    protected static int customer(String name) throws SQLException {
        try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO customers (name, personal_number, organization_number, address, postal_code, city,"
                    + " email, phone, is_company, notes) VALUES (?, '', '556036-0793', 'Storgatan 1', '111 22',"
                    + " 'Stockholm', '', '', 1, '')", Statement.RETURN_GENERATED_KEYS)) {
            // Only the name varies. Every other column is fixed, with is_company 1.
            ps.setString(1, name);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Returns the id the database generated for the new row.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /** An invoice to a customer of {@link #customer}, created as the invoice dialog saves one. */
    protected static String invoice(int customerId, LocalDate date, LocalDate due, boolean reverseCharge,
            InvoiceRow... rows) throws SQLException {
        // Totals the rows' amounts excluding VAT and their VAT, so the invoice header matches its
        // rows. excl + vat is passed in two argument positions.
        double excl = 0;
        double vat = 0;
        for (InvoiceRow r : rows) {
            excl += r.getTotalExclVAT();
            vat += r.getVatAmount();
        }
        // The customer's name is read back with q. The id returned by createInvoice comes back as
        // a string.
        return String.valueOf(InvoiceCreationService.createInvoice(new InvoiceCreationService.InvoiceData(
            customerId, q("SELECT name FROM customers WHERE id = ?", customerId), "Storgatan 1\n111 22 Stockholm",
            "", date, due, "30 dagar netto", excl, vat, excl + vat,
            false, 0, false, 0, excl + vat, 0, reverseCharge), List.of(rows)));
    }

    /** A private field of {@code owner}, read by reflection. */
    protected static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own runtime class, so a field declared in a
        // superclass gives NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
