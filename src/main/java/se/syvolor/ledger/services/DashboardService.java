/*
 * Computes dashboard figures from the ledger database: net debit-minus-credit sums over account
 * ranges, monthly revenue, unpaid invoice totals, pending RUT figures and the latest
 * verifications. Every transaction amount goes through the two shared CASE expressions. A row is
 * therefore read in öre from debit_ore/credit_ore, or, when both are zero, from the kr columns
 * times 100. Each method opens its own connection through DatabaseManager and closes it before
 * returning, so the methods share no state and can be called in any order. The RUT figures come
 * from RUTPaymentService.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Invoice;

/**
 * Dashboard Service for calculating account sums and statistics.
 *
 * Reads both debit_ore (new) and debit (legacy) columns for backward compatibility.
 */
public class DashboardService {

    /**
     * Picks the öre column when either öre column is non-zero, otherwise rounds the kr column.
     * Example: debit_ore 0 with credit_ore 5000 reads debit as 0 öre, while both zero with debit
     * 12.34 reads 1234 öre.
     */
    private static final String DEBIT_ORE_EXPR =
        "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.debit_ore"
        + " ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END";
    /**
     * Uses the same condition as DEBIT_ORE_EXPR, so a row is never read half from the öre columns
     * and half from the kr columns.
     */
    private static final String CREDIT_ORE_EXPR =
        "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.credit_ore"
        + " ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END";

    /**
     * Net debit minus credit in kr for accounts fromAccount..toAccount inclusive, limited to
     * verifications from January 1 of the current year through today. Dates are bound as ISO
     * yyyy-MM-dd strings, so the range test relies on v.date sorting as text in that format.
     */
    public static double calculateSumCurrentYear(int fromAccount, int toAccount) throws SQLException {
        LocalDate start = LocalDate.now().withDayOfYear(1);
        LocalDate end   = LocalDate.now();

        String sql = "SELECT SUM(" + DEBIT_ORE_EXPR + " - " + CREDIT_ORE_EXPR + ") AS net_ore"
                   + " FROM transactions t"
                   + " JOIN verifications v ON t.verification_id = v.id"
                   + " WHERE t.account_number BETWEEN ? AND ?"
                   + " AND v.date >= ?"
                   + " AND v.date <= ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, fromAccount);
            pstmt.setInt(2, toAccount);
            pstmt.setString(3, start.toString());
            pstmt.setString(4, end.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                // SUM over no rows yields SQL NULL, which getLong reads as 0, so an empty range
                // gives oreToKr(0).
                return rs.next() ? DatabaseManager.oreToKr(rs.getLong("net_ore")) : 0.0;
            }
        }
    }

    /**
     * Same net sum without the verification join or a date filter, so every transaction on the
     * accounts counts, whatever its year.
     */
    public static double calculateSum(int fromAccount, int toAccount) throws SQLException {
        String sql = "SELECT SUM(" + DEBIT_ORE_EXPR + " - " + CREDIT_ORE_EXPR + ") AS net_ore"
                   + " FROM transactions t"
                   + " WHERE t.account_number BETWEEN ? AND ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, fromAccount);
            pstmt.setInt(2, toAccount);

            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() ? DatabaseManager.oreToKr(rs.getLong("net_ore")) : 0.0;
            }
        }
    }

    public static int getUnpaidInvoicesCount() throws SQLException {
        String sql = "SELECT COUNT(*) FROM invoices WHERE status = 'Obetald'";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public static double getUnpaidInvoicesAmount() throws SQLException {
        // Uses the invoice's öre column unless it is zero, then the kr column times 100. COALESCE
        // turns "no unpaid invoices" into 0.
        String sql = "SELECT COALESCE(SUM(CASE WHEN customer_payment_ore != 0"
                   + " THEN customer_payment_ore"
                   + " ELSE CAST(ROUND(customer_payment * 100) AS INTEGER) END), 0)"
                   + " FROM invoices WHERE status = 'Obetald'";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? DatabaseManager.oreToKr(rs.getLong(1)) : 0.0;
        }
    }

    public static int getPendingRUTCount() throws SQLException {
        return RUTPaymentService.getPendingRUTInvoices().size();
    }

    /**
     * Unlike getPendingRUTCount, a SQLException here is logged and reported as 0.0 instead of
     * thrown.
     */
    public static double getPendingRUTAmount() {
        try {
            return RUTPaymentService.getPendingRUTInvoices().stream()
                    .mapToDouble(inv -> inv.getRutDeduction()).sum();
        } catch (SQLException e) {
            System.err.println("⚠ getPendingRUTAmount failed: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Returns {count, total kr} from a single fetch, so both values describe the same list;
     * returns {0, 0} when the fetch fails.
     */
    public static double[] getPendingRUTSummary() {
        try {
            List<Invoice> pending = RUTPaymentService.getPendingRUTInvoices();
            double total = pending.stream().mapToDouble(inv -> inv.getRutDeduction()).sum();
            return new double[] { pending.size(), total };
        } catch (SQLException e) {
            System.err.println("⚠ getPendingRUTSummary failed: " + e.getMessage());
            return new double[] { 0, 0 };
        }
    }

    /**
     * Returns monthly revenue (kr) for the current year, keyed by month number (1-12).
     */
    public static Map<Integer, Double> getMonthlyRevenue() throws SQLException {
        Map<Integer, Double> map = new LinkedHashMap<>();
        int year = LocalDate.now().getYear();
        // Revenue is credit minus debit because accounts 3000-3999 carry credit balances: 10000
        // öre credit and 2000 öre debit in a month give 8000 öre. substr(date, 6, 2) takes the MM
        // part of a yyyy-MM-dd string.
        String sql = "SELECT CAST(substr(v.date, 6, 2) AS INTEGER) AS month,"
                   + "  SUM(" + CREDIT_ORE_EXPR + " - " + DEBIT_ORE_EXPR + ") AS revenue_ore"
                   + " FROM transactions t"
                   + " JOIN verifications v ON t.verification_id = v.id"
                   + " WHERE t.account_number BETWEEN 3000 AND 3999"
                   + "   AND v.date >= ? AND v.date <= ?"
                   + " GROUP BY month ORDER BY month";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, year + "-01-01");
            pstmt.setString(2, year + "-12-31");
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Months without transactions get no entry, and the LinkedHashMap keeps the
                    // ascending month order of the query.
                    map.put(rs.getInt("month"), DatabaseManager.oreToKr(rs.getLong("revenue_ore")));
                }
            }
        }
        return map;
    }

    /**
     * Returns the 5 most recent verifications (id, date, description) without loading transactions.
     */
    public static List<RecentVerification> getRecentVerifications() throws SQLException {
        List<RecentVerification> list = new ArrayList<>();
        // id DESC breaks ties between verifications on the same date, putting the higher id first;
        // at most five rows are returned.
        String sql = "SELECT id, date, description FROM verifications ORDER BY date DESC, id DESC LIMIT 5";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                list.add(new RecentVerification(rs.getInt("id"),
                        rs.getString("date"), rs.getString("description")));
            }
        }
        return list;
    }

    /** Lightweight DTO for dashboard verification summary row. */
    public static class RecentVerification {
        /**
         * Fields are final and set once in the constructor; date stays the stored text and is not
         * parsed.
         */
        public final int id;
        public final String date;
        public final String description;

        public RecentVerification(int id, String date, String description) {
            this.id = id;
            this.date = date;
            this.description = description;
        }
    }
}
