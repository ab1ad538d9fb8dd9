/*
 * Changes invoice state in the invoices table and reads it back. It lists invoices with RUT/ROT
 * and credit flags, marks invoices paid or unpaid, toggles the sent flag, cancels invoices and
 * loads RUT/ROT amounts onto an Invoice. The paid, unpaid and cancel paths check the year through
 * YearEndService, then use one connection with auto-commit off. That connection is passed to
 * InvoiceBookkeepingService and the ceiling helpers, and it is committed only after every step; a
 * SQLException rolls the whole set back. Status changes are conditional UPDATEs whose row count
 * decides whether the move was allowed, so the stored row, not the passed Invoice, has the final
 * say.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.RegelBrott;

/**
 * Invoice Action Service
 *
 * Delegates bookkeeping to {@link InvoiceBookkeepingService}.
 *
 * Transaction safety: markAsPaid/markAsUnpaid use a single shared connection
 * so that the status UPDATE and the bookkeeping INSERT are always in the same
 * SQL transaction (COMMIT on success, ROLLBACK on failure).
 *
 * BFL COMPLIANCE:
 * - Invoices are NEVER deleted — status changed to "Makulerad" (cancelled)
 * - RUT/ROT usage is reverted on cancellation
 */
public class InvoiceActionService {

    /**
     * Get all invoices with their status and RUT info
     * Also checks if any invoice has been credited (kreditfaktura exists)
     */
    public static List<Invoice> getAllInvoices() throws SQLException {
        List<Invoice> invoices = new ArrayList<>();
        // Collects the ids that some credit invoice points at. It is filled during the scan and
        // applied afterwards, because a referencing invoice can come before or after the invoice
        // it credits.
        Set<String> creditedInvoiceIds = new HashSet<>();

        // CAST sorts ids numerically, so 10 comes before 9 in descending order, where text order
        // would put 9 first.
        String sql = "SELECT id, customer, address, description, date, total, " +
                    "status, sent_to_customer, credit_for_invoice_id, " +
                    "has_rut_deduction, rut_deduction_amount, rut_paid, " +
                    "has_rot_deduction, rot_deduction_amount, rot_paid " +
                    "FROM invoices ORDER BY CAST(id AS INTEGER) DESC";

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                Invoice inv = new Invoice(
                    rs.getString("id"),
                    rs.getString("customer"),
                    rs.getString("address"),
                    rs.getString("description"),
                    rs.getString("date"),
                    Money.krFromKr(rs.getDouble("total")),
                    rs.getString("status")
                );

                inv.setSentToCustomer(rs.getInt("sent_to_customer") == 1);

                // RUT info
                boolean hasRut = rs.getInt("has_rut_deduction") == 1;
                double rutAmount = rs.getDouble("rut_deduction_amount");
                // An invoice counts as having RUT only when the flag is 1 and the amount is
                // positive; a flagged row with amount 0 leaves hasRut false and the deduction
                // unset. rut_paid is copied either way.
                inv.setHasRut(hasRut && rutAmount > 0);
                if (hasRut && rutAmount > 0) {
                    inv.setRutDeduction(rutAmount);
                }
                inv.setRutPaid(rs.getInt("rut_paid") == 1);

                // ROT info
                boolean hasRot = rs.getInt("has_rot_deduction") == 1;
                double rotAmount = rs.getDouble("rot_deduction_amount");
                inv.setHasRot(hasRot && rotAmount > 0);
                if (hasRot && rotAmount > 0) {
                    inv.setRotDeduction(rotAmount);
                }
                inv.setRotPaid(rs.getInt("rot_paid") == 1);

                // Check if this invoice has been credited (is referenced by a kreditfaktura)
                String creditForId = rs.getString("credit_for_invoice_id");
                // Null or empty means this row is not a credit invoice.
                if (creditForId != null && !creditForId.isEmpty()) {
                    creditedInvoiceIds.add(creditForId);
                }

                invoices.add(inv);
            }
        }

        // Mark invoices that have been credited
        for (Invoice inv : invoices) {
            if (creditedInvoiceIds.contains(inv.getId())) {
                inv.setCredited(true);
            }
        }

        return invoices;
    }

    /**
     * Mark invoice as paid with atomic status update + bookkeeping.
     *
     * Both the status UPDATE and the bookkeeping INSERT happen inside a
     * single SQL transaction: if either fails, both are rolled back.
     */
    public static void markAsPaid(Invoice invoice, LocalDate paymentDate) throws SQLException {
        // Both checks run before a connection is opened, so a rejected date never starts a
        // transaction.
        ensureYearNotClosed(paymentDate);
        YearEndService.ensureNotFutureDate(paymentDate);

        try (Connection conn = DatabaseManager.getConnection()) {
            // With auto-commit off, the status UPDATE and the bookkeeping rows form one unit, and
            // nothing is visible until commit.
            conn.setAutoCommit(false);
            try {
                // The status guard makes a repeat call, or a paid, cancelled or credit invoice,
                // update zero rows; an unknown id also updates zero rows.
                try (PreparedStatement pstmt = conn.prepareStatement(
                    "UPDATE invoices SET status = 'Betald'" +
                    " WHERE id = ? AND status NOT IN ('Betald','Makulerad','Kreditfaktura')")) {
                    pstmt.setString(1, invoice.getId());
                    int updated = pstmt.executeUpdate();
                    if (updated == 0) {
                        throw new RegelBrott(Lang.get("service.invoice.cannotMarkPaid"));
                    }
                }
                // Receives the same connection, so its inserts join this transaction.
                InvoiceBookkeepingService.bookInvoicePayment(conn, invoice, paymentDate);
                conn.commit();
                System.out.println("✔ Invoice paid + booked atomically: " + invoice.getId());
            } catch (SQLException e) {
                // Undoes the status change when bookkeeping fails, then rethrows the original
                // exception.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Mark invoice as unpaid with atomic status update + bookkeeping.
     * Both steps in one SQL transaction: if either fails, both are rolled back.
     */
    public static void markAsUnpaid(Invoice invoice, LocalDate date) throws SQLException {
        // Only the closed-year check runs here; the future-date check from markAsPaid is not
        // applied.
        ensureYearNotClosed(date);

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement pstmt = conn.prepareStatement(
                    "UPDATE invoices SET status = 'Obetald' WHERE id = ? AND status = 'Betald'")) {
                    pstmt.setString(1, invoice.getId());
                    int updated = pstmt.executeUpdate();
                    if (updated == 0) {
                        throw new RegelBrott(Lang.get("service.invoice.notPaidCannotUnpay"));
                    }
                }
                // The reversal is booked on the same connection, so a failed reversal also undoes
                // the status change.
                InvoiceBookkeepingService.bookPaymentReversed(conn, invoice, date);
                conn.commit();
                System.out.println("✔ Invoice unpaid + payment reversed atomically: " + invoice.getId());
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Mark invoice as sent to customer
     */
    public static void markAsSent(String invoiceId) throws SQLException {
        updateSentToCustomer(invoiceId, true);
    }

    /**
     * Mark invoice as NOT sent to customer (revert accidental marking)
     */
    public static void markAsUnsent(String invoiceId) throws SQLException {
        updateSentToCustomer(invoiceId, false);
    }

    /**
     * Check if invoice has been sent to customer
     */
    public static boolean isSentToCustomer(String invoiceId) {
        // Returns false both when no row has this id and when the query fails, because the
        // SQLException is only logged.
        String sql = "SELECT sent_to_customer FROM invoices WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("sent_to_customer") == 1;
                }
            }
        } catch (SQLException e) {
            System.err.println("isSentToCustomer error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Cancel invoice properly according to BFL (Bokföringslagen).
     *
     * BFL COMPLIANCE:
     * - Invoice record is NEVER deleted
     * - Status changed to "Makulerad" (cancelled)
     * - RUT/ROT usage is reverted on the customer's yearly ceiling
     */
    public static void cancelInvoice(Invoice invoice, LocalDate date) throws SQLException {
        // The first and third checks read the in-memory status case-insensitively; the final
        // UPDATE repeats the status guard against the stored row.
        if ("Makulerad".equalsIgnoreCase(invoice.getStatus())) {
            throw new RegelBrott(Lang.get("service.invoice.alreadyCancelled"));
        }
        // Skickad (sent to customer) — kan inte makuleras, kräver kreditfaktura
        if (isSentToCustomer(invoice.getId())) {
            throw new RegelBrott(Lang.get("service.invoice.sentCannotCancel"));
        }
        // Betald — kan inte makuleras, kräver kreditfaktura
        if ("Betald".equalsIgnoreCase(invoice.getStatus())) {
            throw new RegelBrott(Lang.get("service.invoice.paidCannotCancel"));
        }
        // The year check comes after the status checks, so an already-handled invoice reports its
        // status error even in a closed year.
        ensureYearNotClosed(date);

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // STEP 1: Bookkeeping reversal
                InvoiceBookkeepingService.bookInvoiceDeleted(conn, invoice, date);

                // Read on the transaction's connection; 0 means no row or a NULL customer_id, and
                // then both ceiling reversals are skipped.
                int customerId = getCustomerIdFromInvoice(conn, invoice.getId());
                // The ceiling year comes from the invoice date, not the cancellation date;
                // getDate() must be in yyyy-MM-dd form for LocalDate.parse.
                int year = LocalDate.parse(invoice.getDate()).getYear();

                // STEP 2: Revert RUT usage on customer's yearly ceiling (öre)
                if (invoice.getRutDeduction() > 0 && customerId > 0) {
                    long rutOre = DatabaseManager.krToOre(invoice.getRutDeduction());
                    removeUsedRUTOre(conn, customerId, year, rutOre);
                    System.out.println("  ↳ RUT usage removed: " + DatabaseManager.formatOre(rutOre) + " kr");
                }

                // STEP 2b: Revert ROT usage on customer's yearly ceiling (öre)
                if (invoice.getRotDeduction() > 0 && customerId > 0) {
                    long rotOre = DatabaseManager.krToOre(invoice.getRotDeduction());
                    DatabaseManager.removeUsedROTOre(conn, customerId, year, rotOre);
                    System.out.println("  ↳ ROT usage removed: " + DatabaseManager.formatOre(rotOre) + " kr");
                }

                // STEP 3: Mark as cancelled (NEVER delete - BFL requirement)
                try (PreparedStatement pstmt = conn.prepareStatement(
                    "UPDATE invoices SET status = 'Makulerad' WHERE id = ? AND status NOT IN ('Makulerad','Betald')")) {
                    // If the stored status is already Makulerad or Betald, zero rows change, and
                    // RegelBrott is thrown after the bookkeeping and ceiling steps have run in
                    // this transaction.
                    pstmt.setString(1, invoice.getId());
                    int updated = pstmt.executeUpdate();
                    if (updated == 0) {
                        throw new RegelBrott(Lang.get("service.invoice.alreadyCancelled"));
                    }
                }

                // The commit makes the reversal, the ceiling changes and the status change visible
                // together.
                conn.commit();
                System.out.println("✔ Invoice cancelled (BFL-compliant): " + invoice.getId());
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Check if invoice has RUT deduction and load RUT info
     */
    public static boolean checkAndLoadRUT(Invoice invoice) {
        // Sets the deduction on the passed invoice only when the flag is 1 and the amount is
        // positive. It returns false for no row, no RUT, or a logged SQL error.
        String sql = "SELECT has_rut_deduction, rut_deduction_amount FROM invoices WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, invoice.getId());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    boolean hasRut = rs.getInt("has_rut_deduction") == 1;
                    double rutAmount = rs.getDouble("rut_deduction_amount");

                    if (hasRut && rutAmount > 0) {
                        invoice.setRutDeduction(rutAmount);
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("Error checking RUT: " + e.getMessage());
        }
        return false;
    }

    /** Check if invoice has ROT deduction and load ROT info. */
    public static boolean checkAndLoadROT(Invoice invoice) {
        // Applies the same rules as checkAndLoadRUT to the ROT columns.
        String sql = "SELECT has_rot_deduction, rot_deduction_amount FROM invoices WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, invoice.getId());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    boolean hasRot = rs.getInt("has_rot_deduction") == 1;
                    double rotAmount = rs.getDouble("rot_deduction_amount");

                    if (hasRot && rotAmount > 0) {
                        invoice.setRotDeduction(rotAmount);
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("Error checking ROT: " + e.getMessage());
        }
        return false;
    }

    // ==================== PRIVATE HELPERS ====================

    private static void ensureYearNotClosed(LocalDate date) throws SQLException {
        // The closed-year rule lives in YearEndService.kravAretOppet; this wrapper adds no logic
        // of its own.
        YearEndService.kravAretOppet(date);
    }

    /**
     * Sets any status without a guard on the caller's connection, leaving commit and rollback to
     * the caller; zero rows means the id was not found.
     */
    private static void updateInvoiceStatus(Connection conn, String invoiceId, String status)
            throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
            "UPDATE invoices SET status = ? WHERE id = ?")) {
            pstmt.setString(1, status);
            pstmt.setString(2, invoiceId);
            int updated = pstmt.executeUpdate();
            if (updated == 0) {
                throw new RegelBrott(Lang.get("common.invoiceNotFound", invoiceId));
            }
        }
    }

    /**
     * Opens its own connection outside any transaction; sent is stored as 1 or 0, and an unknown
     * id throws RegelBrott.
     */
    private static void updateSentToCustomer(String invoiceId, boolean sent) throws SQLException {
        String sql = "UPDATE invoices SET sent_to_customer = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, sent ? 1 : 0);
            pstmt.setString(2, invoiceId);
            int updated = pstmt.executeUpdate();
            if (updated == 0) {
                throw new RegelBrott(Lang.get("common.invoiceNotFound", invoiceId));
            }
            System.out.println("✔ sent_to_customer = " + sent + " for invoice " + invoiceId);
        }
    }

    /**
     * Uses the caller's connection so the read happens inside that transaction; getInt turns a
     * NULL customer_id into 0, the same as a missing row.
     */
    private static int getCustomerIdFromInvoice(Connection conn, String invoiceId)
            throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
            "SELECT customer_id FROM invoices WHERE id = ?")) {
            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("customer_id");
                }
            }
        }
        return 0;
    }

    private static void removeUsedRUTOre(Connection conn, int customerId, int year, long amountOre)
            throws SQLException {
        // SQLite's scalar MAX clamps both columns at zero: 100000 öre used minus 150000 öre stores
        // 0. The kr column drops by oreToKr of the same amount. When no row exists for this
        // customer and year, nothing changes and no error is raised.
        try (PreparedStatement pstmt = conn.prepareStatement(
            "UPDATE rut_usage SET total_used_ore = MAX(0, total_used_ore - ?), " +
            "total_used = MAX(0, total_used - ?), " +
            "last_updated = datetime('now') WHERE customer_id = ? AND year = ?")) {
            pstmt.setLong(1, amountOre);
            pstmt.setDouble(2, DatabaseManager.oreToKr(amountOre));
            pstmt.setInt(3, customerId);
            pstmt.setInt(4, year);
            pstmt.executeUpdate();
        }
    }
}
