package se.syvolor.ledger.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.models.fiscal.FiscalRuleSet;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.PathManager;

/**
 * Database manager for SQLite database initialization and connection
 * management.
 * Each operation gets its own Connection via getConnection().
 */
public class DatabaseManager {
    /**
     * This is volatile so that a thread reading a non-null URL in getConnection() also sees
     * everything initialize() did before publishing it. It stays null until initialize() finishes,
     * and getConnection() uses null as its signal to initialize.
     */
    private static volatile String databaseUrl;

    /**
     * Initialize the database and set WAL mode + synchronous PRAGMAs.
     */
    public static void initialize() {
        String url = PathManager.getDatabaseUrl();
        System.out.println("Database URL: " + url);

        // Set WAL mode and synchronous level on an initial connection
        try (Connection conn = DriverManager.getConnection(url);
                Statement stmt = conn.createStatement()) {
            // journal_mode=WAL is stored in the database file, so setting it once here applies to
            // later connections. synchronous is a per-connection setting and affects only this
            // short-lived connection.
            stmt.execute("PRAGMA journal_mode=WAL");
            stmt.execute("PRAGMA synchronous=NORMAL");
            System.out.println("✔ Database PRAGMAs set (WAL, synchronous=NORMAL)");
        } catch (SQLException e) {
            System.err.println("⚠ Could not set database PRAGMAs: " + e.getMessage());
        }
        // Published only after the PRAGMAs have been applied
        databaseUrl = url;
    }

    /**
     * Setup database tables and indexes
     */
    public static void setupTables() throws SQLException {
        // Every statement uses IF NOT EXISTS, so this can run at each startup without error. It
        // never alters an existing table, so columns added later appear only in newly created
        // databases.
        try (Connection conn = getConnection();
                Statement stmt = conn.createStatement()) {

            // Verifications table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS verifications (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            date TEXT NOT NULL,
                            description TEXT NOT NULL,
                            attachment_path TEXT,
                            comment TEXT
                        )
                    """);

            // Transactions table with ore-based columns
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS transactions (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            verification_id INTEGER NOT NULL,
                            account_number INTEGER NOT NULL,
                            description TEXT,
                            debit REAL DEFAULT 0,
                            credit REAL DEFAULT 0,
                            debit_ore INTEGER DEFAULT 0,
                            credit_ore INTEGER DEFAULT 0,
                            FOREIGN KEY (verification_id) REFERENCES verifications(id)
                        )
                    """);

            // Invoices table with ore-based columns
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS invoices (
                            id TEXT PRIMARY KEY,
                            customer_id INTEGER,
                            customer TEXT NOT NULL,
                            address TEXT,
                            description TEXT,
                            date TEXT NOT NULL,
                            due_date TEXT NOT NULL,
                            payment_terms TEXT,
                            status TEXT NOT NULL,
                            total REAL NOT NULL,
                            total_excl_vat REAL DEFAULT 0,
                            total_vat REAL DEFAULT 0,
                            customer_payment REAL NOT NULL,
                            has_rut_deduction INTEGER DEFAULT 0,
                            rut_deduction_amount REAL DEFAULT 0,
                            tax_agency_payment REAL DEFAULT 0,
                            rut_paid INTEGER DEFAULT 0,
                            sent_to_customer INTEGER DEFAULT 0,
                            has_rot_deduction INTEGER DEFAULT 0,
                            rot_deduction_amount REAL DEFAULT 0,
                            rot_deduction_amount_ore INTEGER DEFAULT 0,
                            rot_paid INTEGER DEFAULT 0,
                            credit_for_invoice_id TEXT,
                            reverse_charge INTEGER DEFAULT 0,
                            total_ore INTEGER DEFAULT 0,
                            total_excl_vat_ore INTEGER DEFAULT 0,
                            total_vat_ore INTEGER DEFAULT 0,
                            customer_payment_ore INTEGER DEFAULT 0,
                            rut_deduction_amount_ore INTEGER DEFAULT 0,
                            tax_agency_payment_ore INTEGER DEFAULT 0,
                            revenue_recognized INTEGER DEFAULT 0,
                            revenue_recognized_date TEXT
                        )
                    """);

            // Invoice rows table with ore-based columns
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS invoice_rows (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            invoice_id TEXT NOT NULL,
                            row_order INTEGER NOT NULL,
                            description TEXT NOT NULL,
                            quantity INTEGER NOT NULL,
                            unit_price REAL NOT NULL,
                            unit_price_ore INTEGER DEFAULT 0,
                            vat_rate REAL NOT NULL,
                            price_includes_vat INTEGER DEFAULT 0,
                            rut_eligible INTEGER DEFAULT 0,
                            rot_eligible INTEGER DEFAULT 0,
                            FOREIGN KEY (invoice_id) REFERENCES invoices(id)
                        )
                    """);

            // Settings table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS settings (
                            key TEXT PRIMARY KEY,
                            value TEXT NOT NULL
                        )
                    """);

            // Closed years table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS closed_years (
                            year INTEGER PRIMARY KEY,
                            closed_date TEXT NOT NULL,
                            verification_id INTEGER NOT NULL,
                            profit REAL NOT NULL,
                            profit_ore INTEGER DEFAULT 0
                        )
                    """);

            // Customers table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS customers (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            name TEXT NOT NULL,
                            personal_number TEXT,
                            organization_number TEXT,
                            address TEXT,
                            postal_code TEXT,
                            city TEXT,
                            email TEXT,
                            phone TEXT,
                            is_company INTEGER DEFAULT 0,
                            notes TEXT
                        )
                    """);

            // Reminders table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS reminders (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            type TEXT NOT NULL,
                            title TEXT NOT NULL,
                            message TEXT NOT NULL,
                            due_date TEXT,
                            priority TEXT NOT NULL,
                            status TEXT NOT NULL,
                            created_at TEXT NOT NULL,
                            reference_id INTEGER,
                            reference_type TEXT,
                            reference_key TEXT
                        )
                    """);

            // RUT usage tracking table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS rut_usage (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            customer_id INTEGER NOT NULL,
                            year INTEGER NOT NULL,
                            total_used REAL NOT NULL DEFAULT 0,
                            total_used_ore INTEGER DEFAULT 0,
                            last_updated TEXT NOT NULL,
                            UNIQUE(customer_id, year),
                            FOREIGN KEY (customer_id) REFERENCES customers(id)
                        )
                    """);

            // ROT usage tracking table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS rot_usage (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            customer_id INTEGER NOT NULL,
                            year INTEGER NOT NULL,
                            total_used REAL NOT NULL DEFAULT 0,
                            total_used_ore INTEGER DEFAULT 0,
                            last_updated TEXT NOT NULL,
                            UNIQUE(customer_id, year),
                            FOREIGN KEY (customer_id) REFERENCES customers(id)
                        )
                    """);

            // Invoice templates table
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS invoice_templates (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            name TEXT NOT NULL,
                            customer_id INTEGER,
                            payment_terms TEXT,
                            created_at TEXT NOT NULL,
                            recurring_enabled INTEGER DEFAULT 0,
                            recurring_interval TEXT DEFAULT 'monthly',
                            recurring_day INTEGER DEFAULT 1,
                            next_due_date TEXT,
                            last_generated_date TEXT,
                            FOREIGN KEY (customer_id) REFERENCES customers(id)
                        )
                    """);

            // Invoice template rows table with ore-based columns
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS invoice_template_rows (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            template_id INTEGER NOT NULL,
                            row_order INTEGER NOT NULL,
                            description TEXT NOT NULL,
                            quantity INTEGER NOT NULL,
                            unit_price REAL NOT NULL,
                            unit_price_ore INTEGER DEFAULT 0,
                            vat_rate REAL NOT NULL,
                            rut_eligible INTEGER DEFAULT 0,
                            rot_eligible INTEGER DEFAULT 0,
                            FOREIGN KEY (template_id) REFERENCES invoice_templates(id) ON DELETE CASCADE
                        )
                    """);

            // Attachments table (for multiple files per verification)
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS attachments (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            verification_id INTEGER NOT NULL,
                            file_path TEXT NOT NULL,
                            file_name TEXT NOT NULL,
                            added_date TEXT NOT NULL,
                            FOREIGN KEY (verification_id) REFERENCES verifications(id)
                        )
                    """);

            // Pending supplier invoices (leverantörsfakturor)
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS pending_supplier_invoices (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            invoice_date TEXT NOT NULL,
                            description TEXT NOT NULL,
                            cost_account INTEGER NOT NULL,
                            currency TEXT NOT NULL DEFAULT 'SEK',
                            foreign_amount REAL NOT NULL DEFAULT 0,
                            exchange_rate REAL NOT NULL DEFAULT 1,
                            amount_sek_ore INTEGER NOT NULL,
                            verification_id INTEGER NOT NULL,
                            status TEXT NOT NULL DEFAULT 'OPEN',
                            created_at TEXT NOT NULL,
                            paid_date TEXT,
                            paid_verification_id INTEGER
                        )
                    """);

            // Create indexes for better query performance
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_transactions_verification ON transactions(verification_id)");
            // These indexes back lookups by account, verification date, invoice status and
            // supplier-invoice status. They are created after their tables in the same connection,
            // so the order of the statements matters.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_transactions_account ON transactions(account_number)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_verifications_date ON verifications(date)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_invoices_status ON invoices(status)");
            stmt.execute(
                    "CREATE INDEX IF NOT EXISTS idx_attachments_verification ON attachments(verification_id)");
            stmt.execute(
                    "CREATE INDEX IF NOT EXISTS idx_pending_supplier_invoices_status ON pending_supplier_invoices(status)");

            System.out.println("✔ Database tables and indexes created/verified");
        }
    }

    /**
     * Get a new database connection.
     * Each caller owns and must close the connection (use try-with-resources).
     * WAL mode allows concurrent readers + one writer safely.
     */
    public static Connection getConnection() throws SQLException {
        // This is double-checked lazy initialization. The first read skips the lock once the URL
        // is published. The second check inside the lock stops two threads that both saw null from
        // running initialize() twice. It is correct only because databaseUrl is volatile.
        if (databaseUrl == null) {
            synchronized (DatabaseManager.class) {
                if (databaseUrl == null) {
                    initialize();
                }
            }
        }
        // Every caller gets a fresh connection and must close it. Nothing here pools or tracks
        // connections, so a connection that is never closed stays open until it is garbage
        // collected.
        Connection conn = DriverManager.getConnection(databaseUrl);
        // Set busy timeout on each new connection so it retries on SQLITE_BUSY
        // instead of failing immediately when another connection holds the write lock.
        // Foreign key enforcement is per connection in SQLite, so enable it here.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA busy_timeout=30000");
            // Without this line, the FOREIGN KEY clauses and ON DELETE CASCADE on
            // invoice_template_rows are ignored for this connection. Any connection opened through
            // DriverManager directly, like the one in initialize(), does not enforce them.
            stmt.execute("PRAGMA foreign_keys=ON");
            // SQLite's own LOWER() folds only A-Z; searches compare with Java-lowercased text, so
            // Å, Ä and Ö must fold the same way.
            org.sqlite.Function.create(conn, "LOWER", new org.sqlite.Function() {
                @Override
                protected void xFunc() throws SQLException {
                    String text = value_text(0);
                    result(text == null ? null : text.toLowerCase());
                }
            });
        } catch (SQLException e) {
            System.err.println("Warning: Could not set connection PRAGMAs: " + e.getMessage());
        }
        return conn;
    }

    /**
     * Save a setting to the database
     */
    public static void saveSetting(String key, String value) {
        // INSERT OR REPLACE keys on the settings primary key. An existing key has its row
        // replaced, so saving the same key twice leaves one row holding the last value. Failures
        // are only logged and never thrown.
        String sql = "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)";

        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Failed to save setting: " + e.getMessage());
        }
    }

    /**
     * Delete a setting from the database
     */
    public static void deleteSetting(String key) {
        String sql = "DELETE FROM settings WHERE key = ?";
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Failed to delete setting: " + e.getMessage());
        }
    }

    /**
     * Get a setting from the database
     */
    public static String getSetting(String key, String defaultValue) {
        // This returns defaultValue both when the key is missing and when the query fails, so a
        // caller cannot tell the two apart. A stored value is returned as is, even if empty.
        String sql = "SELECT value FROM settings WHERE key = ?";

        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("value");
                }
            }
        } catch (SQLException e) {
            System.err.println("Failed to get setting: " + e.getMessage());
        }

        return defaultValue;
    }

    /**
     * Find the earliest and latest verification dates, or return a default range
     * (start-of-year to today).
     */
    public static LocalDate[] getVerificationDateRange() {
        String sql = "SELECT MIN(date) AS min_date, MAX(date) AS max_date FROM verifications";
        try (Connection conn = getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            // MIN and MAX over an empty table still return one row with NULLs. The min_date null
            // check is what sends an empty table to the default range.
            if (rs.next() && rs.getString("min_date") != null) {
                // LocalDate.parse expects ISO yyyy-MM-dd text. A stored date in another format
                // throws, is caught by the broad catch below, and falls back to the default range.
                LocalDate min = LocalDate.parse(rs.getString("min_date"));
                LocalDate max = LocalDate.parse(rs.getString("max_date"));
                return new LocalDate[] { min, max };
            }
        } catch (Exception e) {
            System.err.println("Failed to get verification date range: " + e.getMessage());
        }
        LocalDate today = LocalDate.now();
        // The default range runs from January 1 of the current year to today. For example, today
        // 2024-06-15 gives [2024-01-01, 2024-06-15].
        return new LocalDate[] { today.withDayOfMonth(1).withMonth(1), today };
    }

    /** Returns all distinct years that have at least one verification. */
    public static List<Integer> getYearsWithVerifications() {
        List<Integer> years = new ArrayList<>();
        // The year comes from the first four characters of the date text, so it assumes dates
        // start with a four-digit year. Text that does not start with digits casts to 0 and is
        // dropped by the yr > 0 check below.
        String sql = "SELECT DISTINCT CAST(substr(date, 1, 4) AS INTEGER) AS yr " +
                     "FROM verifications " +
                     "WHERE date IS NOT NULL AND length(date) >= 4 " +
                     "ORDER BY yr";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                int yr = rs.getInt("yr");
                if (yr > 0) years.add(yr);
            }
        } catch (Exception e) {
            System.err.println("Failed to get years with verifications: " + e.getMessage());
        }
        return years;
    }

    /**
     * Get company information as a map.
     * Uses a single batch query instead of 10 individual getSetting() calls.
     */
    public static Map<String, String> getCompanyInfo() {
        // Defaults are filled first. Any key missing from settings, or stored as an empty string,
        // keeps its default: "Företag AB" for the name and an empty string for the rest.
        Map<String, String> info = new HashMap<>();
        // Defaults
        info.put("name", "Företag AB");
        info.put("org", "");
        info.put("vat", "");
        info.put("bg", "");
        info.put("office", "");
        info.put("email", "");
        info.put("address", "");
        info.put("postal", "");
        info.put("city", "");
        info.put("phone", "");

        // Maps DB setting key -> info map key
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put("company_name", "name");
        keyMap.put("company_org", "org");
        keyMap.put("company_vat", "vat");
        keyMap.put("company_bg", "bg");
        keyMap.put("company_office", "office");
        keyMap.put("company_email", "email");
        keyMap.put("company_address", "address");
        keyMap.put("company_postal", "postal");
        keyMap.put("company_city", "city");
        keyMap.put("company_phone", "phone");

        // The key list in this query must match keyMap's keys. A key added to only one of them is
        // either never fetched or fetched and then ignored.
        String sql = "SELECT key, value FROM settings WHERE key IN ("
                + "'company_name','company_org','company_vat','company_bg',"
                + "'company_office','company_email','company_address',"
                + "'company_postal','company_city','company_phone')";

        try (Connection conn = getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String dbKey = rs.getString("key");
                String value = rs.getString("value");
                String infoKey = keyMap.get(dbKey);
                if (infoKey != null && value != null && !value.isEmpty()) {
                    info.put(infoKey, value);
                }
            }
        } catch (SQLException e) {
            System.err.println("Failed to get company info: " + e.getMessage());
        }

        return info;
    }

    /**
     * Get the next available ID for a table using MAX(id) + 1.
     * Safe when rows are deleted, unlike COUNT(*)+1.
     */
    public static int getNextId(Connection conn, String tableName) throws SQLException {
        // Validate table name to prevent SQL injection (only letters, digits and underscores)
        if (!tableName.matches("[a-zA-Z0-9_]+")) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        // The table name cannot be a bind parameter, so it is concatenated into the SQL. The regex
        // above limits it to letters, digits and underscores. COALESCE makes an empty table yield
        // 1, and for ids 1, 2 and 5 the result is 6.
        String sql = "SELECT COALESCE(MAX(id), 0) + 1 FROM " + tableName;
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 1;
        }
    }

    /**
     * Convert kronor (double) to ore (long) for exact storage
     * Rounds to nearest ore (2 decimal places)
     */
    public static long krToOre(double kr) {
        // This rounds half up to the nearest öre. For example, 12.345 kr becomes 1234.5 and rounds
        // to 1235, but the binary value of a double can land just below .5 and round down instead.
        return Math.round(kr * 100);
    }

    /**
     * Convert ore (long) to kronor (double) for display
     */
    public static double oreToKr(long ore) {
        // Dividing by 100.0 keeps the fraction, so 1235 öre becomes 12.35 kr. Dividing by the
        // integer 100 would drop the öre.
        return ore / 100.0;
    }

    /**
     * Convert ore (long) to display string (kr)
     */
    public static String formatOre(long ore) {
        return Money.amount(ore);
    }

    /**
     * Get RUT usage for customer in year (in ore)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @return Amount in ore
     */
    public static long getUsedRUTOre(int customerId, int year) {
        String sql = "SELECT total_used_ore FROM rut_usage WHERE customer_id = ? AND year = ?";
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, customerId);
            ps.setInt(2, year);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("total_used_ore");
                }
            }
        } catch (SQLException e) {
            System.err.println("Failed to get RUT usage: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Get used RUT amount for customer in year (deprecated - use getUsedRUTOre)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @return Amount in kronor
     */
    @Deprecated
    public static double getUsedRUT(int customerId, int year) {
        return oreToKr(getUsedRUTOre(customerId, year));
    }

    /**
     * Add to RUT usage for customer in year (in ore)
     * 
     * @param conn       Database connection (for transaction support)
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to add in ore
     */
    public static void addUsedRUTOre(Connection conn, int customerId, int year, long ore) throws SQLException {
        // This is an upsert on UNIQUE(customer_id, year). The first call for a pair inserts the
        // amount, and later calls add to it. Both the öre column and the legacy kronor column are
        // updated together so they stay consistent.
        String sql = """
                INSERT INTO rut_usage (customer_id, year, total_used_ore, total_used, last_updated)
                VALUES (?, ?, ?, ?, datetime('now'))
                ON CONFLICT(customer_id, year) DO UPDATE SET
                total_used_ore = total_used_ore + ?,
                total_used = total_used + ?,
                last_updated = datetime('now')
                """;

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, customerId);
            ps.setInt(2, year);
            ps.setLong(3, ore);
            // Parameters 3 and 4 apply on insert, and 5 and 6 are the increment applied on
            // conflict. All four must carry the same amount.
            ps.setDouble(4, oreToKr(ore)); // Keep old column in sync
            ps.setLong(5, ore);
            ps.setDouble(6, oreToKr(ore));
            ps.executeUpdate();
        }
    }

    /**
     * Add to RUT usage for customer in year (creates own connection - use
     * sparingly)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to add in ore
     */
    public static void addUsedRUTOre(int customerId, int year, long ore) throws SQLException {
        // This overload opens and closes its own connection, so it runs outside any transaction
        // the caller has open on another connection.
        try (Connection conn = getConnection()) {
            addUsedRUTOre(conn, customerId, year, ore);
        }
    }

    /**
     * Add to RUT usage for customer in year (deprecated - use addUsedRUTOre)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @param amount     Amount to add in kronor
     */
    @Deprecated
    public static void addUsedRUT(int customerId, int year, double amount) throws SQLException {
        addUsedRUTOre(customerId, year, krToOre(amount));
    }

    /**
     * Remove from RUT usage for customer in year in ore
     * 
     * @param conn       Database connection (for transaction support)
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to remove in ore
     */
    public static void removeUsedRUTOre(Connection conn, int customerId, int year, long ore) throws SQLException {
        // MAX(0, ...) clamps at zero, so removing more than was recorded leaves 0 instead of a
        // negative total. If no row exists for the customer and year, nothing happens.
        String sql = """
                UPDATE rut_usage
                SET total_used_ore = MAX(0, total_used_ore - ?),
                total_used = MAX(0, total_used - ?),
                last_updated = datetime('now')
                WHERE customer_id = ? AND year = ?
                """;

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, ore);
            ps.setDouble(2, oreToKr(ore)); // Keep old column in sync
            ps.setInt(3, customerId);
            ps.setInt(4, year);
            ps.executeUpdate();
        }
    }

    /**
     * Remove from RUT usage for customer in year in ore (creates own connection -
     * use sparingly)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to remove in ore
     */
    public static void removeUsedRUTOre(int customerId, int year, long ore) throws SQLException {
        try (Connection conn = getConnection()) {
            removeUsedRUTOre(conn, customerId, year, ore);
        }
    }

    /**
     * Remove from RUT usage for customer in year (deprecated - use
     * removeUsedRUTOre)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @param amount     Amount to remove in kronor
     */
    @Deprecated
    public static void removeUsedRUT(int customerId, int year, double amount) throws SQLException {
        removeUsedRUTOre(customerId, year, krToOre(amount));
    }

    /**
     * Get ROT usage for customer in year (in ore)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @return Amount in ore
     */
    public static long getUsedROTOre(int customerId, int year) {
        String sql = "SELECT total_used_ore FROM rot_usage WHERE customer_id = ? AND year = ?";
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, customerId);
            ps.setInt(2, year);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("total_used_ore");
                }
            }
        } catch (SQLException e) {
            System.err.println("Failed to get ROT usage: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Add to ROT usage for customer in year (in ore)
     * 
     * @param conn       Database connection (for transaction support)
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to add in ore
     */
    public static void addUsedROTOre(Connection conn, int customerId, int year, long ore) throws SQLException {
        // This is the same upsert pattern as rut_usage. Parameters 3 and 4 insert the amount, and
        // 5 and 6 add it on conflict.
        String sql = """
                INSERT INTO rot_usage (customer_id, year, total_used_ore, total_used, last_updated)
                VALUES (?, ?, ?, ?, datetime('now'))
                ON CONFLICT(customer_id, year) DO UPDATE SET
                total_used_ore = total_used_ore + ?,
                total_used = total_used + ?,
                last_updated = datetime('now')
                """;

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, customerId);
            ps.setInt(2, year);
            ps.setLong(3, ore);
            ps.setDouble(4, oreToKr(ore)); // Keep old column in sync
            ps.setLong(5, ore);
            ps.setDouble(6, oreToKr(ore));
            ps.executeUpdate();
        }
    }

    /**
     * Add to ROT usage for customer in year (creates own connection - use
     * sparingly)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to add in ore
     */
    public static void addUsedROTOre(int customerId, int year, long ore) throws SQLException {
        try (Connection conn = getConnection()) {
            addUsedROTOre(conn, customerId, year, ore);
        }
    }

    /**
     * Remove from ROT usage for customer in year in ore
     * 
     * @param conn       Database connection (for transaction support)
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to remove in ore
     */
    public static void removeUsedROTOre(Connection conn, int customerId, int year, long ore) throws SQLException {
        // This clamps at zero the same way as the RUT removal. A missing row is left untouched.
        String sql = """
                UPDATE rot_usage
                SET total_used_ore = MAX(0, total_used_ore - ?),
                total_used = MAX(0, total_used - ?),
                last_updated = datetime('now')
                WHERE customer_id = ? AND year = ?
                """;

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, ore);
            ps.setDouble(2, oreToKr(ore)); // Keep old column in sync
            ps.setInt(3, customerId);
            ps.setInt(4, year);
            ps.executeUpdate();
        }
    }

    /**
     * Remove from ROT usage for customer in year in ore (creates own connection -
     * use sparingly)
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @param ore        Amount to remove in ore
     */
    public static void removeUsedROTOre(int customerId, int year, long ore) throws SQLException {
        try (Connection conn = getConnection()) {
            removeUsedROTOre(conn, customerId, year, ore);
        }
    }

    /**
     * Get remaining RUT+ROT deduction amount available for customer in year (in ore).
     * 
     * @param customerId Customer ID
     * @param year       Year
     * @return Remaining amount in ore
     */
    public static long getRemainingDeductionOre(int customerId, int year) {
        long usedRUTOre = getUsedRUTOre(customerId, year);
        long usedROTOre = getUsedROTOre(customerId, year);
        // The rule set is chosen by December 31 of the given year, so the rules in force at year
        // end apply to the whole year.
        FiscalRuleSet rules = FiscalConstants.forDate(LocalDate.of(year, 12, 31));

        long totalCapOre;
        // With separate ceilings the combined remaining amount is rutCap + rotCap minus both used
        // totals. For example, caps of 75,000 and 50,000 kr with 10,000 and 5,000 kr used leave
        // 110,000 kr, held in öre.
        if (rules.ceilingModel() == FiscalRuleSet.CeilingModel.SEPARATA) {
            // Separate ceilings: total is the sum of the RUT and ROT caps.
            totalCapOre = rules.rutCapOre() + rules.rotCapOre();
        } else {
            // Shared ceiling for RUT and ROT.
            totalCapOre = rules.combinedCapOre();
        }
        // The result is clamped to 0 so that usage above the cap never reports a negative
        // remaining amount.
        return Math.max(0, totalCapOre - usedRUTOre - usedROTOre);
    }

    /**
     * Get remaining ROT deduction amount for customer in year (in ore).
     *
     * Shared ceiling: returns min(combined_capacity - total_used, rot_cap - rot_used)
     * Separate ceiling: returns rot_cap - rot_used, independent of RUT
     *
     * @param customerId Customer ID
     * @param year       Year
     * @return Remaining ROT amount in ore
     */
    public static long getRemainingROTDeductionOre(int customerId, int year) {
        long usedRUTOre = getUsedRUTOre(customerId, year);
        long usedROTOre = getUsedROTOre(customerId, year);

        FiscalRuleSet rules = FiscalConstants.forDate(LocalDate.of(year, 12, 31));
        // ROT is always bounded by its own cap.
        long remainingRot = Math.max(0, rules.rotCapOre() - usedROTOre);
        if (rules.ceilingModel() == FiscalRuleSet.CeilingModel.SEPARATA) {
            // Separate ceilings: ROT is independent of RUT usage.
            return remainingRot;
        }
        // Shared ceiling with RUT — limited by both pots.
        long remainingCombined = Math.max(0, rules.combinedCapOre() - usedRUTOre - usedROTOre);
        // Under a shared ceiling the smaller of the two remainders wins. For example, a combined
        // 75,000 with RUT 60,000 used leaves 15,000, even if 50,000 of ROT's own cap is left.
        return Math.min(remainingCombined, remainingRot);
    }

    /**
     * Force a WAL checkpoint.
     */
    public static boolean checkpointWAL() {
        try (Connection conn = getConnection();
                Statement stmt = conn.createStatement()) {
            // TRUNCATE copies the WAL into the main database file and resets the WAL to zero
            // length, so a copy of the .db file alone holds the committed data. It can fail or
            // stop early while other connections are reading or writing.
            stmt.execute("PRAGMA wal_checkpoint(TRUNCATE)");
            return true;
        } catch (SQLException e) {
            System.err.println("⚠ WAL checkpoint failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Forces a WAL checkpoint so data is in the main DB file (important for backup)
     * and reports the result.
     */
    public static void checkpointOnShutdown() {
        // Nothing is closed here, because there is no pool. Callers close their own connections.
        boolean ok = checkpointWAL();
        if (ok) {
            System.out.println("✔ Database connections closed (WAL checkpointed)");
        } else {
            System.out.println("⚠ Database closed but WAL checkpoint failed — next backup may be incomplete");
        }
    }
}
