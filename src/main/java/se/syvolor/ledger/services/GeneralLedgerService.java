/*
 * Builds the general ledger view: one AccountSummary per account, with debit and credit totals in
 * öre for verifications dated within an inclusive range. The SQL applies the same öre-or-legacy-kr
 * choice to each row before summing, then groups and orders by account number. Each account's name
 * is looked up in Java afterwards, first in BASAccount and otherwise through LedgerService.
 * getActiveAccountCount runs a separate query with the same date filter.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BASAccount;

/**
 * General Ledger Service (Huvudbok) - Server-side aggregation.
 *
 * Aggregates debit/credit per BAS account directly in SQL.
 * Reads both debit_ore (new) and debit (legacy) columns for backward compatibility.
 */
public class GeneralLedgerService {

    /**
     * from and to are bound as ISO yyyy-MM-dd strings and both are inclusive; a range with no
     * verifications returns an empty list.
     */
    public static List<AccountSummary> getAccountSummaries(LocalDate from, LocalDate to) throws SQLException {
        List<AccountSummary> result = new ArrayList<>();

        String sql = "SELECT t.account_number, "
                + "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0"
                + "      THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) AS total_debit_ore, "
                + "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0"
                + "      THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END) AS total_credit_ore "
                + "FROM transactions t "
                + "JOIN verifications v ON t.verification_id = v.id "
                + "WHERE v.date >= ? AND v.date <= ? "
                + "GROUP BY t.account_number "
                + "ORDER BY t.account_number ASC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, from.toString());
            pstmt.setString(2, to.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int accountNum = rs.getInt("account_number");
                    long debitOre = rs.getLong("total_debit_ore");
                    long creditOre = rs.getLong("total_credit_ore");

                    // One name lookup per result row, made while the result set is still open.
                    String accountName = getAccountName(accountNum);
                    result.add(new AccountSummary(accountNum, accountName, debitOre, creditOre));
                }
            }
        }

        return result;
    }

    /**
     * Counts the distinct account numbers that have at least one transaction in the range, or 0
     * when there are none.
     */
    public static int getActiveAccountCount(LocalDate from, LocalDate to) throws SQLException {
        String sql = "SELECT COUNT(DISTINCT t.account_number) AS cnt "
                + "FROM transactions t JOIN verifications v ON t.verification_id = v.id "
                + "WHERE v.date >= ? AND v.date <= ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, from.toString());
            pstmt.setString(2, to.toString());
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() ? rs.getInt("cnt") : 0;
            }
        }
    }

    /**
     * Prefers the BAS chart name; when BASAccount.getAccount returns null, the lookup falls back
     * to LedgerService.getAccountName.
     */
    private static String getAccountName(int accountNumber) {
        BASAccount account = BASAccount.getAccount(accountNumber);
        if (account != null) {
            return account.getAccountName();
        }
        return LedgerService.getAccountName(accountNumber);
    }

    public static class AccountSummary {
        private final int accountNumber;
        private final String accountName;
        private final long totalDebitOre;
        private final long totalCreditOre;

        public AccountSummary(int accountNumber, String accountName, long totalDebitOre, long totalCreditOre) {
            this.accountNumber = accountNumber;
            this.accountName = accountName;
            this.totalDebitOre = totalDebitOre;
            this.totalCreditOre = totalCreditOre;
        }

        public int getAccountNumber() { return accountNumber; }
        public String getAccountName() { return accountName; }

        public long getTotalDebitOre() { return totalDebitOre; }
        public long getTotalCreditOre() { return totalCreditOre; }

        /**
         * A positive result means a debit balance: 50000 öre debit and 80000 öre credit give
         * -30000.
         */
        public long getBalanceOre() {
            return totalDebitOre - totalCreditOre;
        }

        /**
         * Integer division yields the leading digit of a four-digit account: 3010 / 1000 = 3.
         */
        public int getAccountClass() {
            return accountNumber / 1000;
        }

        /**
         * Account number, a space, then the name; a null name is printed as the text null.
         */
        public String getDisplayName() {
            return accountNumber + " " + accountName;
        }
    }
}
