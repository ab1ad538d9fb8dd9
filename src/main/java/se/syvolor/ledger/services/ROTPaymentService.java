package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.RegelBrott;
import se.syvolor.ledger.utils.VerificationEvents;

/**
 * Service for managing ROT payment bookings and status tracking.
 *
 * Handles:
 * - Booking ROT payment verifications (debit bank account, credit 1790)
 * - Tracking ROT payment status per invoice
 * - Reversing ROT payments (annulment)
 */
public class ROTPaymentService {

    /**
     * Books a ROT payment for an invoice.
     * Creates a verification with:
     * - Debit: bank account (default 1930) with ROT amount
     * - Credit: 1790 (ROT receivable) with ROT amount
     *   Balances the receivable that was created when the invoice was booked
     *
     * @param invoice The invoice to book ROT payment for
     * @param paymentDate The date the payment was received
     * @throws SQLException if database error occurs
     * @throws RegelBrott if ROT not enabled, already booked, or period locked
     */
    public static void bookROTPayment(Invoice invoice, LocalDate paymentDate) throws SQLException {
        // Both date rules are checked before any connection opens, so a closed year or a future
        // date leaves nothing written.
        YearEndService.kravAretOppet(paymentDate);
        YearEndService.ensureNotFutureDate(paymentDate);

        // The paid flag is read on its own connection, before the booking transaction starts.
        if (isROTPaid(invoice.getId())) {
            throw new RegelBrott(Lang.get("service.rot.alreadyBooked"));
        }

        // The amount comes from the Invoice object, not the database. Callers must load it first,
        // for example via checkAndLoadROT, or the booking is refused as having no deduction.
        double rotAmount = invoice.getRotDeduction();
        if (rotAmount <= 0) {
            throw new RegelBrott(Lang.get("service.rot.noDeduction"));
        }

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);

            try {
                // reverseROTPayment finds this verification by the prefix up to the invoice id and
                // the following " -". This format and that search pattern must change together.
                String description = String.format("ROT-utbetalning faktura %s - %s",
                    invoice.getId(), invoice.getCustomer());

                // Create verification
                String insertVerSQL = "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)";
                // The id is taken on the same connection as the inserts, inside the open
                // transaction.
                int verificationId = DatabaseManager.getNextId(conn, "verifications");

                try (PreparedStatement pstmt = conn.prepareStatement(insertVerSQL)) {
                    pstmt.setInt(1, verificationId);
                    pstmt.setString(2, paymentDate.toString());
                    pstmt.setString(3, description);
                    pstmt.setString(4, "Automatiskt bokförd ROT-utbetalning från Skatteverket");
                    pstmt.executeUpdate();
                }

                // Create transactions:
                // Debit bank account with ROT amount
                // Credit 1790 (ROT receivable) with ROT amount
                String insertTransSQL = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)";
                int bankAccount = getBankAccount();
                // Each row stores both kronor and öre. annulVerification reads öre first and falls
                // back to kronor only when both öre columns are zero.
                long rotAmountOre = DatabaseManager.krToOre(rotAmount);

                try (PreparedStatement pstmt = conn.prepareStatement(insertTransSQL)) {
                    // Debit: Bank
                    pstmt.setInt(1, verificationId);
                    // The bank debit and the 1790 credit carry the same amount, so the
                    // verification balances.
                    pstmt.setInt(2, bankAccount);
                    pstmt.setString(3, "ROT-utbetalning från Skatteverket");
                    pstmt.setDouble(4, rotAmount);
                    pstmt.setDouble(5, 0);
                    pstmt.setLong(6, rotAmountOre);
                    pstmt.setLong(7, 0);
                    pstmt.executeUpdate();

                    // Credit: 1790 ROT receivable
                    pstmt.setInt(1, verificationId);
                    pstmt.setInt(2, 1790);
                    pstmt.setString(3, "ROT-fordran reglerad");
                    pstmt.setDouble(4, 0);
                    pstmt.setDouble(5, rotAmount);
                    pstmt.setLong(6, 0);
                    pstmt.setLong(7, rotAmountOre);
                    pstmt.executeUpdate();
                }

                // Update invoice rot_paid flag
                try (PreparedStatement pstmt = conn.prepareStatement("UPDATE invoices SET rot_paid = 1 WHERE id = ?")) {
                    // The flag is set in the same transaction as the verification, so a rollback
                    // undoes both.
                    pstmt.setString(1, invoice.getId());
                    pstmt.executeUpdate();
                }

                conn.commit();
                System.out.println("✓ ROT payment booked: V" + verificationId + " for invoice " + invoice.getId());
                System.out.println("  Amount: " + rotAmount + " kr");

                // Listeners are notified only after commit, so they read the booked data.
                VerificationEvents.notifyChanged();

            } catch (SQLException e) {
                // Undoes the verification, both rows and the flag together, then rethrows.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Reverses a ROT payment booking (annulment).
     * Finds the ROT payment verification and creates an annulling verification.
     *
     * @param invoice The invoice to reverse ROT payment for
     * @throws SQLException if database error occurs
     * @throws RegelBrott if ROT not paid or verification not found
     */
    public static void reverseROTPayment(Invoice invoice) throws SQLException {
        // The check uses today because the annulling verification is dated today. The original
        // payment date may lie in a closed year.
        YearEndService.kravAretOppet(LocalDate.now());

        if (!isROTPaid(invoice.getId())) {
            throw new RegelBrott(Lang.get("service.rot.notBooked"));
        }

        // Find the ROT payment verification to annul
        String findVerSQL = "SELECT id FROM verifications WHERE description LIKE ? ORDER BY id DESC LIMIT 1";
        // The " -" after the id prevents prefix matches on longer ids: for invoice 12 the pattern
        // does not match "ROT-utbetalning faktura 123 - ...". Annulments start with "Annullering",
        // so they never match.
        String descPattern = "ROT-utbetalning faktura " + invoice.getId() + " -%";

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);

            try {
                int rotVerificationId = -1;
                // The newest id wins. After book, reverse and book again, the latest booking is
                // the one annulled.
                try (PreparedStatement pstmt = conn.prepareStatement(findVerSQL)) {
                    pstmt.setString(1, descPattern);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            rotVerificationId = rs.getInt("id");
                        }
                    }
                }

                if (rotVerificationId == -1) {
                    // Nothing has been written yet. The transaction is ended before the rule error
                    // is thrown.
                    conn.rollback();
                    throw new RegelBrott(
                        Lang.get("service.rot.verNotFound", invoice.getId()));
                }

                // Create annulling verification (reverse the transactions)
                annulVerification(conn, rotVerificationId, "ROT-utbetalning markerad som ej mottagen");

                // Update invoice rot_paid flag back to 0
                try (PreparedStatement pstmt = conn.prepareStatement("UPDATE invoices SET rot_paid = 0 WHERE id = ?")) {
                    // Reset inside the same transaction as the annulment, so both commit or
                    // neither does.
                    pstmt.setString(1, invoice.getId());
                    pstmt.executeUpdate();
                }

                conn.commit();
                System.out.println("✓ ROT payment reversed: Annulled V" + rotVerificationId + " for invoice " + invoice.getId());

                VerificationEvents.notifyChanged();

            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Gets all invoices that have ROT enabled but not yet paid.
     * Only returns invoices with status "Betald" (paid to our company).
     *
     * @return List of invoices with unpaid ROT
     * @throws SQLException if database error occurs
     */
    public static List<Invoice> getPendingROTInvoices() throws SQLException {
        List<Invoice> invoices = new ArrayList<>();

        // A NULL rot_paid counts as unpaid. Only invoices already marked Betald are listed, newest
        // date first.
        String sql = "SELECT id, customer, address, description, date, total, status, rot_deduction_amount " +
                     "FROM invoices WHERE has_rot_deduction = 1 AND (rot_paid IS NULL OR rot_paid = 0) " +
                     "AND status = 'Betald' ORDER BY date DESC";

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                Invoice invoice = new Invoice(
                    rs.getString("id"),
                    rs.getString("customer"),
                    rs.getString("address"),
                    rs.getString("description"),
                    rs.getString("date"),
                    rs.getString("total"),
                    rs.getString("status")
                );

                // Set ROT amount from database
                double rotAmount = rs.getDouble("rot_deduction_amount");
                // JDBC getDouble returns 0 for SQL NULL, so a missing amount leaves the deduction
                // unset.
                if (rotAmount > 0) {
                    invoice.setRotDeduction(rotAmount);
                }

                invoices.add(invoice);
            }
        }

        return invoices;
    }

    /**
     * Checks if ROT payment has been booked for an invoice.
     *
     * @param invoiceId Invoice ID
     * @return true if ROT payment has been booked
     * @throws SQLException if database error occurs
     */
    public static boolean isROTPaid(String invoiceId) throws SQLException {
        String sql = "SELECT rot_paid FROM invoices WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // A NULL flag reads as 0, and an unknown invoice id falls through to false
                    // below.
                    return rs.getInt("rot_paid") == 1;
                }
            }
        }

        return false;
    }

    /**
     * Checks the database for ROT information for an invoice and loads it into the invoice object.
     *
     * @param invoice The invoice object to update with ROT data
     * @return true if ROT data was found and loaded
     */
    public static boolean checkAndLoadROT(Invoice invoice) {
        String sql = "SELECT has_rot_deduction, rot_deduction_amount FROM invoices WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, invoice.getId());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    boolean hasROT = rs.getInt("has_rot_deduction") == 1;
                    double rotAmount = rs.getDouble("rot_deduction_amount");

                    // Both the flag and a positive amount are required. A set flag with a zero
                    // amount counts as no ROT.
                    if (hasROT && rotAmount > 0) {
                        invoice.setRotDeduction(rotAmount);
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            // Database errors are logged and reported as no ROT rather than thrown.
            System.err.println("Error checking ROT: " + e.getMessage());
        }

        return false;
    }

    // ===== Helper Methods =====

    /**
     * Annuls a verification by creating a reverse verification.
     * The reverse verification has the same transactions but with debit/credit swapped.
     */
    private static void annulVerification(Connection conn, int verificationId, String reason) throws SQLException {
        // Get transactions from original verification
        String getTransSQL = "SELECT account_number, debit, credit, debit_ore, credit_ore FROM transactions WHERE verification_id = ?";
        // Each entry holds account number, debit öre and credit öre. The account is held as long
        // and cast back to int when inserted.
        List<long[]> transactions = new ArrayList<>();

        try (PreparedStatement pstmt = conn.prepareStatement(getTransSQL)) {
            pstmt.setInt(1, verificationId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    long debitOre = rs.getLong("debit_ore");
                    long creditOre = rs.getLong("credit_ore");
                    // Rows with both öre columns zero get their öre values from the kronor
                    // columns.
                    if (debitOre == 0 && creditOre == 0) {
                        debitOre = DatabaseManager.krToOre(rs.getDouble("debit"));
                        creditOre = DatabaseManager.krToOre(rs.getDouble("credit"));
                    }
                    transactions.add(new long[]{
                        rs.getInt("account_number"),
                        debitOre,
                        creditOre
                    });
                }
            }
        }

        // Create annulling verification
        String insertVerSQL = "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)";
        int annullVerID = DatabaseManager.getNextId(conn, "verifications");

        try (PreparedStatement pstmt = conn.prepareStatement(insertVerSQL)) {
            pstmt.setInt(1, annullVerID);
            // The annulment is dated today, not the date of the verification it reverses.
            pstmt.setString(2, LocalDate.now().toString());
            pstmt.setString(3, "Annullering av V" + verificationId + ": " + reason);
            pstmt.setString(4, "Automatisk annullering");
            pstmt.executeUpdate();
        }

        // Create annulling transactions (swap debit/credit)
        String insertTransSQL = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement pstmt = conn.prepareStatement(insertTransSQL)) {
            for (long[] trans : transactions) {
                // Swap debit/credit: original debit becomes credit, original credit becomes debit
                long newDebitOre = trans[2]; // Original credit becomes debit
                long newCreditOre = trans[1]; // Original debit becomes credit

                pstmt.setInt(1, annullVerID);
                pstmt.setInt(2, (int) trans[0]);
                pstmt.setString(3, "Annullering");
                // The kronor columns are derived from the öre values, so the two agree in every
                // annulling row.
                pstmt.setDouble(4, DatabaseManager.oreToKr(newDebitOre));
                pstmt.setDouble(5, DatabaseManager.oreToKr(newCreditOre));
                pstmt.setLong(6, newDebitOre);
                pstmt.setLong(7, newCreditOre);
                pstmt.executeUpdate();
            }
        }
    }

    /**
     * Gets the configured bank account number.
     * Defaults to 1930 if not configured.
     */
    private static int getBankAccount() {
        String bankAccountStr = DatabaseManager.getSetting("bank_account", "1930");
        try {
            // Whitespace is trimmed, and a setting that is not a number falls back to 1930. The
            // credit account 1790 is fixed and not read from settings.
            return Integer.parseInt(bankAccountStr.trim());
        } catch (NumberFormatException e) {
            return 1930;
        }
    }
}
