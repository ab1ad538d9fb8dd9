/*
 * Books and reverses the payout Skatteverket makes for the RUT part of an invoice, and lists
 * invoices still waiting for it. Booking writes one verification with a bank debit and a matching
 * credit to account 1790, then sets the invoice's rut_paid flag, all in one database transaction.
 * Reversal finds the newest verification whose description matches the invoice, writes a mirror
 * verification with debit and credit swapped through annulVerification, and clears the flag. Both
 * paths run the YearEndService checks and isRUTPaid before opening their connection, and call
 * VerificationEvents.notifyChanged only after commit.
 */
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
 * Service for managing RUT payment bookings and status tracking.
 */
public class RUTPaymentService {

    /**
     * Books a RUT payment for an invoice.
     * Debit bank account (default 1930), Credit 1790 (RUT receivable).
     *
     * @param invoice The invoice to book RUT payment for
     * @param paymentDate The date the payment was received
     * @throws SQLException if database error occurs
     * @throws RegelBrott if RUT not enabled, already booked, or period locked
     */
    public static void bookRUTPayment(Invoice invoice, LocalDate paymentDate) throws SQLException {
        // The year check runs against the payment date, not today. Both checks run before any
        // connection is opened, so a rejected date leaves nothing written.
        YearEndService.kravAretOppet(paymentDate);
        YearEndService.ensureNotFutureDate(paymentDate);

        // isRUTPaid opens its own connection, so this check is outside the transaction below; the
        // rut_paid flag is what stops the same invoice being booked twice.
        if (isRUTPaid(invoice.getId())) {
            throw new RegelBrott(Lang.get("service.rut.alreadyBooked"));
        }

        // The amount comes from the Invoice object, not the database, so the caller must have
        // loaded it first (getPendingRUTInvoices sets it from rut_deduction_amount); zero or
        // negative means there is nothing to book.
        double rutAmount = invoice.getRutDeduction();
        if (rutAmount <= 0) {
            throw new RegelBrott(Lang.get("service.rut.noDeduction"));
        }

        try (Connection conn = DatabaseManager.getConnection()) {
            // With auto-commit off, the verification row, both transaction rows and the flag
            // update commit or roll back together.
            conn.setAutoCommit(false);

            try {
                // This text shape matters: reverseRUTPayment finds the verification with the LIKE
                // pattern "RUT-utbetalning faktura <id> -%", so changing the prefix or the " - "
                // separator stops reversal from finding new bookings.
                String description = String.format("RUT-utbetalning faktura %s - %s",
                    invoice.getId(), invoice.getCustomer());

                String insertVerSQL = "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)";
                // The id is taken on the same connection inside the open transaction, just before
                // it is inserted.
                int verificationId = DatabaseManager.getNextId(conn, "verifications");

                try (PreparedStatement pstmt = conn.prepareStatement(insertVerSQL)) {
                    pstmt.setInt(1, verificationId);
                    pstmt.setString(2, paymentDate.toString());
                    pstmt.setString(3, description);
                    pstmt.setString(4, "Automatiskt bokförd RUT-utbetalning från Skatteverket");
                    pstmt.executeUpdate();
                }

                // Debit bank account with RUT amount
                // Credit 1790 (RUT receivable) with RUT amount
                String insertTransSQL = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)";
                int bankAccount = getBankAccount();
                // Each row stores the amount twice, in kronor in debit/credit and in öre in
                // debit_ore/credit_ore; annulVerification prefers the öre columns when reversing.
                long rutAmountOre = DatabaseManager.krToOre(rutAmount);

                // One statement serves both rows; every parameter is set again before the second
                // executeUpdate, so nothing carries over. The bank debit equals the 1790 credit,
                // so the verification balances.
                try (PreparedStatement pstmt = conn.prepareStatement(insertTransSQL)) {
                    // Debit: Bank
                    pstmt.setInt(1, verificationId);
                    pstmt.setInt(2, bankAccount);
                    pstmt.setString(3, "RUT-utbetalning fran Skatteverket");
                    pstmt.setDouble(4, rutAmount);
                    pstmt.setDouble(5, 0);
                    pstmt.setLong(6, rutAmountOre);
                    pstmt.setLong(7, 0);
                    pstmt.executeUpdate();

                    // Credit: 1790 RUT receivable
                    pstmt.setInt(1, verificationId);
                    pstmt.setInt(2, 1790);
                    pstmt.setString(3, "RUT-fordran reglerad");
                    pstmt.setDouble(4, 0);
                    pstmt.setDouble(5, rutAmount);
                    pstmt.setLong(6, 0);
                    pstmt.setLong(7, rutAmountOre);
                    pstmt.executeUpdate();
                }

                try (PreparedStatement pstmt = conn.prepareStatement("UPDATE invoices SET rut_paid = 1 WHERE id = ?")) {
                    pstmt.setString(1, invoice.getId());
                    pstmt.executeUpdate();
                }

                // Commit comes before the event notification so listeners that re-read
                // verifications see the new rows.
                conn.commit();
                System.out.println("✓ RUT payment booked: V" + verificationId + " for invoice " + invoice.getId());
                System.out.println("  Amount: " + rutAmount + " kr");

                VerificationEvents.notifyChanged();

            } catch (SQLException e) {
                // Only SQLException reaches this rollback; the rule checks that throw RegelBrott
                // all ran before the connection was opened.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Reverses a RUT payment booking (annulment).
     *
     * @param invoice The invoice to reverse RUT payment for
     * @throws SQLException if database error occurs
     * @throws RegelBrott if RUT not paid or verification not found
     */
    public static void reverseRUTPayment(Invoice invoice) throws SQLException {
        // The year check uses today because annulVerification dates the annulling verification
        // LocalDate.now(), not the original payment date.
        YearEndService.kravAretOppet(LocalDate.now());

        if (!isRUTPaid(invoice.getId())) {
            throw new RegelBrott(Lang.get("service.rut.notBooked"));
        }

        // ORDER BY id DESC LIMIT 1 picks the latest match when an invoice was booked, reversed and
        // booked again. Annulling verifications start with "Annullering av V", so they never match
        // this pattern.
        String findVerSQL = "SELECT id FROM verifications WHERE description LIKE ? ORDER BY id DESC LIMIT 1";
        String descPattern = "RUT-utbetalning faktura " + invoice.getId() + " -%";

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);

            try {
                int rutVerificationId = -1;
                try (PreparedStatement pstmt = conn.prepareStatement(findVerSQL)) {
                    pstmt.setString(1, descPattern);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            rutVerificationId = rs.getInt("id");
                        }
                    }
                }

                // -1 means no match. The explicit rollback ends the transaction before the
                // RegelBrott leaves, since the catch below only handles SQLException.
                if (rutVerificationId == -1) {
                    conn.rollback();
                    throw new RegelBrott(
                        Lang.get("service.rut.verNotFound", invoice.getId()));
                }

                // annulVerification works on this connection, so its inserts join this transaction
                // and roll back together with the flag update.
                annulVerification(conn, rutVerificationId, "RUT-utbetalning markerad som ej mottagen");

                try (PreparedStatement pstmt = conn.prepareStatement("UPDATE invoices SET rut_paid = 0 WHERE id = ?")) {
                    pstmt.setString(1, invoice.getId());
                    pstmt.executeUpdate();
                }

                conn.commit();
                System.out.println("✓ RUT payment reversed: Annulled V" + rutVerificationId + " for invoice " + invoice.getId());

                VerificationEvents.notifyChanged();

            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Gets all invoices that have RUT enabled but not yet paid by Skatteverket.
     *
     * @return List of invoices with unpaid RUT
     * @throws SQLException if database error occurs
     */
    public static List<Invoice> getPendingRUTInvoices() throws SQLException {
        List<Invoice> invoices = new ArrayList<>();

        // Only invoices with status 'Betald', has_rut_deduction = 1 and rut_paid NULL or 0 are
        // listed, newest date first; NULL counts as unpaid.
        String sql = "SELECT id, customer, address, description, date, total, status, rut_deduction_amount " +
                     "FROM invoices WHERE has_rut_deduction = 1 AND (rut_paid IS NULL OR rut_paid = 0) " +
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

                // getDouble reads SQL NULL as 0, and setRutDeduction is only called for positive
                // amounts, so such an invoice keeps the RUT amount its constructor set and may be
                // refused by bookRUTPayment.
                double rutAmount = rs.getDouble("rut_deduction_amount");
                if (rutAmount > 0) {
                    invoice.setRutDeduction(rutAmount);
                }

                invoices.add(invoice);
            }
        }

        return invoices;
    }

    /**
     * Checks if RUT payment has been booked for an invoice.
     *
     * @param invoiceId Invoice ID
     * @return true if RUT payment has been booked
     * @throws SQLException if database error occurs
     */
    public static boolean isRUTPaid(String invoiceId) throws SQLException {
        String sql = "SELECT rut_paid FROM invoices WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // getInt reads NULL as 0, and an unknown id yields no row and falls through to
                    // false, so both count as unpaid.
                    return rs.getInt("rut_paid") == 1;
                }
            }
        }

        return false;
    }

    // ===== Helper Methods =====

    /**
     * Annuls a verification by creating a reverse verification with debit/credit swapped.
     */
    private static void annulVerification(Connection conn, int verificationId, String reason) throws SQLException {
        // Every row of the original verification is read and kept as a long[] of account number,
        // debit öre and credit öre.
        String getTransSQL = "SELECT account_number, debit, credit, debit_ore, credit_ore FROM transactions WHERE verification_id = ?";
        List<long[]> transactions = new ArrayList<>();

        try (PreparedStatement pstmt = conn.prepareStatement(getTransSQL)) {
            pstmt.setInt(1, verificationId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    long debitOre = rs.getLong("debit_ore");
                    long creditOre = rs.getLong("credit_ore");
                    // Rows with both öre columns zero fall back to converting the kronor columns,
                    // so a row stored only in kronor, such as debit 500.0 and credit 0, is still
                    // reversed at its full amount.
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

        String insertVerSQL = "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)";
        // The annulling verification gets a fresh id and today's date; its description names the
        // original as "Annullering av V<id>: <reason>".
        int annullVerID = DatabaseManager.getNextId(conn, "verifications");

        try (PreparedStatement pstmt = conn.prepareStatement(insertVerSQL)) {
            pstmt.setInt(1, annullVerID);
            pstmt.setString(2, LocalDate.now().toString());
            pstmt.setString(3, "Annullering av V" + verificationId + ": " + reason);
            pstmt.setString(4, "Automatisk annullering");
            pstmt.executeUpdate();
        }

        String insertTransSQL = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement pstmt = conn.prepareStatement(insertTransSQL)) {
            for (long[] trans : transactions) {
                // Swapping makes each new row cancel its original: a bank debit of X öre becomes a
                // bank credit of X, and the 1790 credit becomes a debit, returning both balances
                // to where they were.
                long newDebitOre = trans[2];
                long newCreditOre = trans[1];

                pstmt.setInt(1, annullVerID);
                // The account number was widened into the long array and is narrowed back to int
                // here.
                pstmt.setInt(2, (int) trans[0]);
                pstmt.setString(3, "Annullering");
                pstmt.setDouble(4, DatabaseManager.oreToKr(newDebitOre));
                pstmt.setDouble(5, DatabaseManager.oreToKr(newCreditOre));
                pstmt.setLong(6, newDebitOre);
                pstmt.setLong(7, newCreditOre);
                pstmt.executeUpdate();
            }
        }
    }

    /**
     * A blank or non-numeric setting falls back to 1930, the same as when the setting is missing.
     */
    private static int getBankAccount() {
        String bankAccountStr = DatabaseManager.getSetting("bank_account", "1930");
        try {
            return Integer.parseInt(bankAccountStr.trim());
        } catch (NumberFormatException e) {
            return 1930;
        }
    }
}
