package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.RegelBrott;

/**
 * Backend service for verification operations.
 * Handles verification number generation and verification (bokföringspost) saving.
 */
public class VerificationService {

    /**
     * Gets the next available verification number based on the highest ID in the verifications table.
     *
     * @return The next verification number to use
     */
    public static int getNextVerificationNumber() {
        // Derived from the current maximum id, so two callers at the same moment can get the same
        // number. saveVerification does not use this value.
        String sql = "SELECT COALESCE(MAX(id), 0) + 1 FROM verifications";

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            System.err.println("getNextVerificationNumber error: " + e.getMessage());
        }

        // Also returned when the table is empty only through COALESCE. Here it covers a database
        // error, so callers cannot tell a failure from an empty table.
        return 1; // Fallback if query fails
    }

    /**
     * Computes the total debit amount in öre for a verification row list.
     *
     * @param rows Transaction rows from the UI
     * @return Sum of all debit amounts in öre
     */
    public static long debetOre(List<TransactionRow> rows) {
        long sum = 0;
        if (rows != null) {
            for (TransactionRow r : rows) {
                // Each row is converted to öre before summing, so rounding happens per row and not
                // on a floating-point total.
                sum += DatabaseManager.krToOre(r.getDebit());
            }
        }
        return sum;
    }

    /**
     * Computes the total credit amount in öre for a verification row list.
     *
     * @param rows Transaction rows from the UI
     * @return Sum of all credit amounts in öre
     */
    public static long kreditOre(List<TransactionRow> rows) {
        long sum = 0;
        if (rows != null) {
            for (TransactionRow r : rows) {
                sum += DatabaseManager.krToOre(r.getCredit());
            }
        }
        return sum;
    }

    /**
     * Saves a verification (bokföringspost) to the database.
     * Always generates a new verification number.
     *
     * @param verificationDate The date of the verification
     * @param description The verification description
     * @param rows The transaction rows with account information
     * @return The generated verification ID
     * @throws SQLException If database operations fail
     */
    public static int saveVerification(LocalDate verificationDate, String description,
            List<TransactionRow> rows) throws SQLException {

        // Both date rules are checked before any connection is opened, so a rejected date writes
        // nothing.
        ensureYearNotClosed(verificationDate);
        YearEndService.ensureNotFutureDate(verificationDate);

        // Rejects null and empty lists. A list of all-zero rows still passes, because 0 equals 0.
        if (rows == null || rows.isEmpty()) {
            throw new RegelBrott(Lang.get("service.verification.noRows"));
        }

        // Kontrollera att verifikatet balanserar (debet = kredit) i öre
        long totalDebetOre = debetOre(rows);
        long totalKreditOre = kreditOre(rows);
        // Exact integer comparison in öre, with no tolerance. Even 1 öre of difference rejects the
        // verification.
        if (totalDebetOre != totalKreditOre) {
            throw new SQLException(
                Lang.get("service.verification.unbalanced",
                    Money.kr(totalDebetOre),
                    Money.kr(totalKreditOre),
                    Money.kr(totalDebetOre - totalKreditOre)));
        }

        try (Connection conn = DatabaseManager.getConnection()) {
            // The verification header and all its rows commit together or not at all.
            conn.setAutoCommit(false);

            try {
                // ALWAYS generate a new unique ID for new verifications
                int verificationId = DatabaseManager.getNextId(conn, "verifications");

                // Insert verification with explicit ID
                String insertVerificationSql = "INSERT INTO verifications (id, date, description) VALUES (?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(insertVerificationSql)) {
                    pstmt.setInt(1, verificationId);
                    pstmt.setString(2, verificationDate.toString());
                    // Throws NullPointerException on a null description. That is not an
                    // SQLException, so the catch below does not roll back, though closing the
                    // connection ends the open transaction.
                    pstmt.setString(3, description.trim());
                    pstmt.executeUpdate();
                }

                // Insert all transactions - both Kr and Öre values
                String insertTransactionSql = "INSERT INTO transactions " +
                        "(verification_id, account_number, description, debit, credit, debit_ore, credit_ore) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(insertTransactionSql)) {
                    for (TransactionRow row : rows) {
                        pstmt.setInt(1, verificationId);
                        pstmt.setInt(2, row.getAccountNumber());
                        pstmt.setString(3, row.getAccountName());
                        // Kr values
                        pstmt.setDouble(4, row.getDebit());
                        pstmt.setDouble(5, row.getCredit());
                        // Öre values (exact)
                        pstmt.setLong(6, DatabaseManager.krToOre(row.getDebit()));
                        pstmt.setLong(7, DatabaseManager.krToOre(row.getCredit()));
                        pstmt.executeUpdate();
                    }
                }

                conn.commit();
                return verificationId;

            } catch (SQLException e) {
                // Rollback happens before rethrowing, so a failed row leaves no partial
                // verification with that id.
                conn.rollback();
                throw e;
            }
        }
    }

    private static void ensureYearNotClosed(LocalDate date) throws SQLException {
        YearEndService.kravAretOppet(date);
    }
}
