/*
 * Computes the figures for a VAT declaration by summing ledger transactions over an inclusive date
 * range and returns them as immutable result objects. Each public method opens its own connection
 * from DatabaseManager, runs aggregate queries that join transactions to their verification to
 * filter by date, and reads one row of sums. All sums are built from the shared SQL fragments at
 * the top of the class, are kept as whole öre in long variables, and are turned into kronor
 * doubles with DatabaseManager.oreToKr only when the result object is built.
 * calculateCurrentQuarter only works out a date range and delegates to calculateVAT, while
 * getSalesByVATRate and getVATBreakdown report sales per rate instead of the declaration totals.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import se.syvolor.ledger.database.DatabaseManager;

/**
 * Service for calculating VAT declarations based on existing ledger data.
 * Provides methods to calculate outgoing and incoming VAT for declarations.
 */
public class VATDeclarationService {
    /**
     * Gives a row's debit in öre, using the integer column when either öre column is non-zero and
     * otherwise converting the decimal debit. ROUND comes before CAST because CAST truncates:
     * 12.34 * 100 evaluates to about 1233.9999999, which ROUND brings to 1234 where a bare CAST
     * would give 1233. A row whose four amount columns are all zero yields 0 on either branch.
     */
    private static final String DEBIT_ORE_EXPR =
        "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.debit_ore " +
        "ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END";
    /**
     * Credit counterpart of DEBIT_ORE_EXPR with the same rule for picking the column, so a row's
     * debit and credit always come from the same representation.
     */
    private static final String CREDIT_ORE_EXPR =
        "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.credit_ore " +
        "ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END";
    /**
     * Net credit per row in öre, used for liability and income accounts where credit raises the
     * balance; a credit of 2500 öre with a 500 öre reversing debit nets to 2000.
     */
    private static final String NET_CREDIT_ORE_EXPR =
        "(" + CREDIT_ORE_EXPR + ") - (" + DEBIT_ORE_EXPR + ")";
    /**
     * Net debit per row in öre, the mirror of NET_CREDIT_ORE_EXPR for accounts where debit raises
     * the balance, such as input VAT and purchase accounts.
     */
    private static final String NET_DEBIT_ORE_EXPR =
        "(" + DEBIT_ORE_EXPR + ") - (" + CREDIT_ORE_EXPR + ")";

    /**
     * Result container for VAT calculations
     */
    public static class VATResult {
        /**
         * Period bounds as passed to calculateVAT; getPeriodString formats them, so a null bound
         * would fail there.
         */
        private final LocalDate startDate;
        private final LocalDate endDate;
        /**
         * All amounts below are in kronor, already converted from the öre sums computed in
         * calculateVAT.
         */
        private final double outgoingVAT;
        private final double incomingVAT;
        /**
         * Base of reverse-charge sales; it is carried for display and does not enter
         * getNetPayable.
         */
        private final double reverseChargeSales;
        private final double euGoodsPurchases;
        private final double euServicePurchases;
        private final double nonEuServicePurchases;
        private final double importBase;
        /**
         * VAT on acquisitions and imports split by the 25, 12 and 6 percent rates; these six
         * fields are what getTotalAcquisitionVAT adds up.
         */
        private final double acquisitionVAT25;
        private final double acquisitionVAT12;
        private final double acquisitionVAT6;
        private final double importVAT25;
        private final double importVAT12;
        private final double importVAT6;

        /**
         * Shortest form for callers that only have outgoing and incoming VAT; it chains to the
         * five-argument constructor with a zero reverse-charge base.
         */
        public VATResult(LocalDate startDate, LocalDate endDate, double outgoingVAT, double incomingVAT) {
            this(startDate, endDate, outgoingVAT, incomingVAT, 0.0);
        }

        /**
         * Fills every acquisition and import field with 0.0, so getTotalAcquisitionVAT returns 0
         * and the net payable is just outgoing minus incoming.
         */
        public VATResult(LocalDate startDate, LocalDate endDate, double outgoingVAT, double incomingVAT, double reverseChargeSales) {
            this(startDate, endDate, outgoingVAT, incomingVAT, reverseChargeSales, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * Full constructor used by calculateVAT; it stores values as given without checking signs,
         * so a period dominated by reversals can hold negative amounts.
         */
        public VATResult(LocalDate startDate, LocalDate endDate, double outgoingVAT, double incomingVAT,
                        double reverseChargeSales, double euGoodsPurchases, double euServicePurchases,
                        double nonEuServicePurchases, double importBase, double acquisitionVAT25,
                        double acquisitionVAT12, double acquisitionVAT6, double importVAT25,
                        double importVAT12, double importVAT6) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.outgoingVAT = outgoingVAT;
            this.incomingVAT = incomingVAT;
            this.reverseChargeSales = reverseChargeSales;
            this.euGoodsPurchases = euGoodsPurchases;
            this.euServicePurchases = euServicePurchases;
            this.nonEuServicePurchases = nonEuServicePurchases;
            this.importBase = importBase;
            this.acquisitionVAT25 = acquisitionVAT25;
            this.acquisitionVAT12 = acquisitionVAT12;
            this.acquisitionVAT6 = acquisitionVAT6;
            this.importVAT25 = importVAT25;
            this.importVAT12 = importVAT12;
            this.importVAT6 = importVAT6;
        }

        public LocalDate getStartDate() { return startDate; }
        public LocalDate getEndDate() { return endDate; }
        public double getOutgoingVAT() { return outgoingVAT; }
        public double getIncomingVAT() { return incomingVAT; }
        public double getReverseChargeSales() { return reverseChargeSales; }
        public double getEuGoodsPurchases() { return euGoodsPurchases; }
        public double getEuServicePurchases() { return euServicePurchases; }
        public double getNonEuServicePurchases() { return nonEuServicePurchases; }
        public double getImportBase() { return importBase; }
        public double getAcquisitionVAT25() { return acquisitionVAT25; }
        public double getAcquisitionVAT12() { return acquisitionVAT12; }
        public double getAcquisitionVAT6() { return acquisitionVAT6; }
        public double getImportVAT25() { return importVAT25; }
        public double getImportVAT12() { return importVAT12; }
        public double getImportVAT6() { return importVAT6; }

        /**
         * Adds acquisition and import VAT across all rates; this VAT is owed on top of outgoing
         * VAT, which is why getNetPayable adds it.
         */
        public double getTotalAcquisitionVAT() {
            return acquisitionVAT25 + acquisitionVAT12 + acquisitionVAT6 + importVAT25 + importVAT12 + importVAT6;
        }

        /**
         * With outgoing 10000, acquisition 2500 and incoming 4000 the result is 8500, so shouldPay
         * is true; a negative value means a refund.
         */
        public double getNetPayable() {
            // Outgoing VAT + acquisition/import VAT - incoming VAT
            return outgoingVAT + getTotalAcquisitionVAT() - incomingVAT;
        }
        
        public double getNetVAT() {
            // Alias for getNetPayable
            return getNetPayable();
        }

        /**
         * Strictly greater than zero, so at exactly zero both shouldPay and shouldReceive return
         * false.
         */
        public boolean shouldPay() {
            return getNetPayable() > 0;
        }

        /**
         * True only for a negative net, meaning deductible VAT exceeds what is owed.
         */
        public boolean shouldReceive() {
            return getNetPayable() < 0;
        }

        /**
         * Formats both bounds as yyyy-MM-dd joined by the Swedish word "till", so the result reads
         * as start till end.
         */
        public String getPeriodString() {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return startDate.format(formatter) + " till " + endDate.format(formatter);
        }
    }

    /**
     * Calculate VAT for a specific date range
     * @param startDate Start of period
     * @param endDate End of period
     * @return VATResult containing calculated values
     * @throws SQLException if database error occurs
     */
    public static VATResult calculateVAT(LocalDate startDate, LocalDate endDate) throws SQLException {
        // Every total is accumulated in öre as a long so that the SQL sums stay exact integers;
        // conversion to kronor happens once, at the return.
        long outgoingVATOre = 0;
        long incomingVATOre = 0;
        long reverseChargeSalesOre = 0;
        long euGoodsOre = 0;
        long euServicesOre = 0;
        long nonEuServicesOre = 0;
        long importBaseOre = 0;
        long acq25Ore = 0;
        long acq12Ore = 0;
        long acq6Ore = 0;
        long imp25Ore = 0;
        long imp12Ore = 0;
        long imp6Ore = 0;

        // One connection serves all five queries and is closed by try-with-resources even when a
        // query throws; any SQLException propagates to the caller.
        try (Connection conn = DatabaseManager.getConnection()) {
            // Calculate total outgoing VAT (accounts 2611, 2621, 2631)
            // These accounts are liabilities, so credit increases them (we owe more VAT)
            // Net = credit - debit (for accounts where credit increases the value)
            String outgoingSql = "SELECT SUM(" + NET_CREDIT_ORE_EXPR + ") as total_ore FROM transactions t " +
                                "JOIN verifications v ON t.verification_id = v.id " +
                                "WHERE t.account_number IN (2611, 2621, 2631) " +
                                "AND v.date >= ? AND v.date <= ?";

            // Each query binds the bounds as LocalDate.toString text in ISO yyyy-MM-dd form with
            // both ends inclusive, which compares correctly against dates stored in that same
            // form.
            try (PreparedStatement pstmt = conn.prepareStatement(outgoingSql)) {
                pstmt.setString(1, startDate.toString());
                pstmt.setString(2, endDate.toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        // A SUM over no matching rows is SQL NULL, and getLong returns 0 for NULL,
                        // so an empty period yields zero instead of an error.
                        outgoingVATOre = rs.getLong("total_ore");
                    }
                }
            }

            // Calculate total incoming VAT (accounts 2640, 2641, 2645, 2646, 2649)
            // These accounts are assets, so debit increases them (VAT we can deduct)
            // Net = debit - credit (for accounts where debit increases the value)
            String incomingSql = "SELECT SUM(" + NET_DEBIT_ORE_EXPR + ") as total_ore FROM transactions t " +
                                "JOIN verifications v ON t.verification_id = v.id " +
                                "WHERE t.account_number IN (2640, 2641, 2645, 2646, 2649) " +
                                "AND v.date >= ? AND v.date <= ?";

            try (PreparedStatement pstmt = conn.prepareStatement(incomingSql)) {
                pstmt.setString(1, startDate.toString());
                pstmt.setString(2, endDate.toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        incomingVATOre = rs.getLong("total_ore");
                    }
                }
            }

            // Calculate reverse charge sales base (configured account, defaults include 3231-3233)
            // This is taxable sales that we don't charge VAT on (customer accounts for VAT)
            LinkedHashSet<Integer> reverseChargeAccounts =
                new LinkedHashSet<>(Arrays.asList(3231, 3232, 3233));
            // The configured account is added to the defaults rather than replacing them; the
            // default setting value 3231 is already in the set, so LinkedHashSet drops the
            // duplicate and keeps insertion order.
            try {
                int configuredAccount = Integer.parseInt(DatabaseManager.getSetting(
                    "reverse_charge_sales_account",
                    "3231").trim());
                // A malformed setting throws NumberFormatException before this line, so only a
                // parsed integer is ever added to the list.
                reverseChargeAccounts.add(configuredAccount);
            } catch (NumberFormatException ignored) {
                // Keep defaults if setting is malformed
            }
            // Joins the accounts with ", " to form the IN list, for example 3231, 3232, 3233 with
            // the default setting; the list is never empty because the three defaults are always
            // present.
            StringBuilder reverseAccountList = new StringBuilder();
            for (Integer accountNumber : reverseChargeAccounts) {
                if (reverseAccountList.length() > 0) {
                    reverseAccountList.append(", ");
                }
                reverseAccountList.append(accountNumber);
            }
            // The account list is concatenated into the SQL text while the dates are still bound
            // as parameters, and the sum is a net credit because these are sales accounts.
            String reverseChargeSql = "SELECT SUM(" + NET_CREDIT_ORE_EXPR + ") as total_ore FROM transactions t " +
                                     "JOIN verifications v ON t.verification_id = v.id " +
                                     "WHERE t.account_number IN (" + reverseAccountList + ") " +
                                     "AND v.date >= ? AND v.date <= ?";

            try (PreparedStatement pstmt = conn.prepareStatement(reverseChargeSql)) {
                pstmt.setString(1, startDate.toString());
                pstmt.setString(2, endDate.toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        reverseChargeSalesOre = rs.getLong("total_ore");
                    }
                }
            }

            // Calculate base amounts for acquisitions (4515-4547)
            String acquisitionSql = "SELECT " +
                "  SUM(CASE WHEN t.account_number BETWEEN 4515 AND 4518 THEN " +
                "(" + NET_DEBIT_ORE_EXPR + ") ELSE 0 END) as eu_goods_ore, " +
                "  SUM(CASE WHEN t.account_number BETWEEN 4535 AND 4538 THEN " +
                "(" + NET_DEBIT_ORE_EXPR + ") ELSE 0 END) as eu_services_ore, " +
                "  SUM(CASE WHEN t.account_number BETWEEN 4531 AND 4534 THEN " +
                "(" + NET_DEBIT_ORE_EXPR + ") ELSE 0 END) as noneu_services_ore, " +
                "  SUM(CASE WHEN t.account_number BETWEEN 4545 AND 4547 THEN " +
                "(" + NET_DEBIT_ORE_EXPR + ") ELSE 0 END) as import_base_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number BETWEEN 4515 AND 4547 " +
                "AND v.date >= ? AND v.date <= ?";

            // A single pass fills four buckets: the WHERE clause fetches 4515 to 4547, and each
            // CASE keeps only its own range. Accounts in the gaps, such as 4520 or 4540, are read
            // but add 0 to every bucket.
            try (PreparedStatement pstmt = conn.prepareStatement(acquisitionSql)) {
                pstmt.setString(1, startDate.toString());
                pstmt.setString(2, endDate.toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    // An aggregate query without GROUP BY returns exactly one row, so this branch
                    // is taken even when no transactions match, and each bucket then reads as 0.
                    if (rs.next()) {
                        euGoodsOre = rs.getLong("eu_goods_ore");
                        euServicesOre = rs.getLong("eu_services_ore");
                        nonEuServicesOre = rs.getLong("noneu_services_ore");
                        importBaseOre = rs.getLong("import_base_ore");
                    }
                }
            }

            // Calculate VAT totals for acquisitions (2614, 2624, 2634 for acquisitions; 2615, 2625, 2635 for imports)
            String acquisitionVatSql = "SELECT " +
                "  SUM(CASE WHEN t.account_number = 2614 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as acq25_ore, " +
                "  SUM(CASE WHEN t.account_number = 2624 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as acq12_ore, " +
                "  SUM(CASE WHEN t.account_number = 2634 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as acq6_ore, " +
                "  SUM(CASE WHEN t.account_number = 2615 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as imp25_ore, " +
                "  SUM(CASE WHEN t.account_number = 2625 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as imp12_ore, " +
                "  SUM(CASE WHEN t.account_number = 2635 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as imp6_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number IN (2614, 2624, 2634, 2615, 2625, 2635) " +
                "AND v.date >= ? AND v.date <= ?";

            // Acquisition and import VAT are liabilities like outgoing VAT, so each exact account
            // is summed as a net credit into its own rate column.
            try (PreparedStatement pstmt = conn.prepareStatement(acquisitionVatSql)) {
                pstmt.setString(1, startDate.toString());
                pstmt.setString(2, endDate.toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        acq25Ore = rs.getLong("acq25_ore");
                        acq12Ore = rs.getLong("acq12_ore");
                        acq6Ore = rs.getLong("acq6_ore");
                        imp25Ore = rs.getLong("imp25_ore");
                        imp12Ore = rs.getLong("imp12_ore");
                        imp6Ore = rs.getLong("imp6_ore");
                    }
                }
            }
        }

        // Converts each öre total once; the argument order must match the full VATResult
        // constructor exactly, because all thirteen amounts are doubles and a swap would still
        // compile.
        return new VATResult(startDate, endDate,
            DatabaseManager.oreToKr(outgoingVATOre),
            DatabaseManager.oreToKr(incomingVATOre),
            DatabaseManager.oreToKr(reverseChargeSalesOre),
            DatabaseManager.oreToKr(euGoodsOre),
            DatabaseManager.oreToKr(euServicesOre),
            DatabaseManager.oreToKr(nonEuServicesOre),
            DatabaseManager.oreToKr(importBaseOre),
            DatabaseManager.oreToKr(acq25Ore),
            DatabaseManager.oreToKr(acq12Ore),
            DatabaseManager.oreToKr(acq6Ore),
            DatabaseManager.oreToKr(imp25Ore),
            DatabaseManager.oreToKr(imp12Ore),
            DatabaseManager.oreToKr(imp6Ore));
    }

    /**
     * Calculate VAT for the current quarter
     * @return VATResult for the current quarter
     */
    public static VATResult calculateCurrentQuarter() throws SQLException {
        // Uses the system clock and default time zone, so the quarter depends on when and where
        // this runs.
        LocalDate now = LocalDate.now();
        int month = now.getMonthValue();

        // Calculate quarter start and end
        int startMonth = ((month - 1) / 3) * 3 + 1;
        // The start month comes from integer division: month 8 gives (7 / 3) * 3 + 1 = 7, and
        // month 12 gives (11 / 3) * 3 + 1 = 10.
        LocalDate startDate = LocalDate.of(now.getYear(), startMonth, 1);
        // Adding three months and stepping back one day lands on the quarter's last day, which for
        // the quarter starting in month 10 is the 31st of month 12.
        LocalDate endDate = startDate.plusMonths(3).minusDays(1);

        return calculateVAT(startDate, endDate);
    }

    /**
     * Get sales by VAT rate for a period
     * @param startDate Start of period
     * @param endDate End of period
     * @return Map with VAT rates and amounts (25%, 12%, 6%, 0%)
     */
    public static Map<String, Double> getSalesByVATRate(LocalDate startDate, LocalDate endDate) throws SQLException {
        // Keys are the rate labels "25%", "12%", "6%" and "0%"; because this is a HashMap,
        // iteration order is not rate order.
        Map<String, Double> result = new HashMap<>();

        // Query for sales by VAT rate accounts:
        // 3001/3010 = 25% VAT
        // 3002/3012 = 12% VAT
        // 3003/3013 = 6% VAT
        // 3004/3014 = 0% VAT
        String sql = "SELECT " +
                    "  SUM(CASE WHEN t.account_number IN (3001,3010) THEN " +
                    "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_25_ore, " +
                    "  SUM(CASE WHEN t.account_number IN (3002,3012) THEN " +
                    "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_12_ore, " +
                    "  SUM(CASE WHEN t.account_number IN (3003,3013) THEN " +
                    "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_6_ore, " +
                    "  SUM(CASE WHEN t.account_number IN (3004,3014) THEN " +
                    "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_0_ore " +
                    "FROM transactions t " +
                    "JOIN verifications v ON t.verification_id = v.id " +
                    "WHERE t.account_number IN (3001, 3002, 3003, 3004, 3010, 3012, 3013, 3014) " +
                    "AND v.date >= ? AND v.date <= ?";

        // The connection and statement share one try-with-resources, so both are closed when this
        // method returns or throws.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, startDate.toString());
            pstmt.setString(2, endDate.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                // As an aggregate without GROUP BY, the query always returns one row, so all four
                // keys are filled and a rate without sales maps to 0.0.
                if (rs.next()) {
                    result.put("25%", DatabaseManager.oreToKr(rs.getLong("sales_25_ore")));
                    result.put("12%", DatabaseManager.oreToKr(rs.getLong("sales_12_ore")));
                    result.put("6%", DatabaseManager.oreToKr(rs.getLong("sales_6_ore")));
                    result.put("0%", DatabaseManager.oreToKr(rs.getLong("sales_0_ore")));
                }
            }
        }

        return result;
    }

    /**
     * Get detailed VAT breakdown by rate with sales and VAT amounts
     * @param startDate Start date
     * @param endDate End date
     * @return Map with rate percentage as key and VATDetails as value
     */
    public static Map<String, VATDetails> getVATBreakdown(LocalDate startDate, LocalDate endDate) throws SQLException {
        // Unlike getSalesByVATRate, this map only gets entries for rates that have activity, so
        // callers must expect keys to be absent.
        Map<String, VATDetails> result = new HashMap<>();

        // The sales query and the VAT query run on the same connection; sales come from revenue
        // accounts and VAT from output VAT accounts, so the VAT is not recomputed from the rate.
        try (Connection conn = DatabaseManager.getConnection()) {
            // Get sales by VAT rate accounts
            String salesSql = "SELECT " +
                "  SUM(CASE WHEN t.account_number IN (3001,3010) THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_25_ore, " +
                "  SUM(CASE WHEN t.account_number IN (3002,3012) THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_12_ore, " +
                "  SUM(CASE WHEN t.account_number IN (3003,3013) THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_6_ore, " +
                "  SUM(CASE WHEN t.account_number IN (3004,3014) THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as sales_0_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number IN (3001, 3002, 3003, 3004, 3010, 3012, 3013, 3014) " +
                "AND v.date >= ? AND v.date <= ?";

            // Get VAT by rate accounts
            String vatSql = "SELECT " +
                "  SUM(CASE WHEN t.account_number = 2611 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as vat_25_ore, " +
                "  SUM(CASE WHEN t.account_number = 2621 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as vat_12_ore, " +
                "  SUM(CASE WHEN t.account_number = 2631 THEN " +
                "(" + NET_CREDIT_ORE_EXPR + ") ELSE 0 END) as vat_6_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number IN (2611, 2621, 2631) " +
                "AND v.date >= ? AND v.date <= ?";

            // The sums stay in öre here, so the zero tests below are exact integer comparisons
            // rather than floating-point ones.
            long sales25 = 0, sales12 = 0, sales6 = 0, sales0 = 0;
            long vat25 = 0, vat12 = 0, vat6 = 0;

            // Get sales
            try (PreparedStatement pstmt = conn.prepareStatement(salesSql)) {
                pstmt.setString(1, startDate.toString());
                pstmt.setString(2, endDate.toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        sales25 = rs.getLong("sales_25_ore");
                        sales12 = rs.getLong("sales_12_ore");
                        sales6 = rs.getLong("sales_6_ore");
                        sales0 = rs.getLong("sales_0_ore");
                    }
                }
            }

            // Get VAT
            try (PreparedStatement pstmt = conn.prepareStatement(vatSql)) {
                pstmt.setString(1, startDate.toString());
                pstmt.setString(2, endDate.toString());

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        vat25 = rs.getLong("vat_25_ore");
                        vat12 = rs.getLong("vat_12_ore");
                        vat6 = rs.getLong("vat_6_ore");
                    }
                }
            }

            // Calculate rates and include zero-rate only if there are sales
            if (sales25 != 0 || vat25 != 0) {
                // A rate is included when either its sales or its VAT are non-zero, so VAT booked
                // without matching sales still shows, with sales of 0. The rate is stored as a
                // fraction, 0.25 for 25 percent.
                result.put("25%", new VATDetails(
                    DatabaseManager.oreToKr(sales25),
                    DatabaseManager.oreToKr(vat25),
                    0.25
                ));
            }

            if (sales12 != 0 || vat12 != 0) {
                result.put("12%", new VATDetails(
                    DatabaseManager.oreToKr(sales12),
                    DatabaseManager.oreToKr(vat12),
                    0.12
                ));
            }

            if (sales6 != 0 || vat6 != 0) {
                result.put("6%", new VATDetails(
                    DatabaseManager.oreToKr(sales6),
                    DatabaseManager.oreToKr(vat6),
                    0.06
                ));
            }

            // The zero rate has no VAT account, so it appears only when its sales net to non-zero,
            // and then with VAT 0.0.
            if (sales0 != 0) {
                result.put("0%", new VATDetails(
                    DatabaseManager.oreToKr(sales0),
                    0.0,
                    0.0
                ));
            }
        }

        // An empty map means no activity on any of the queried sales or VAT accounts in the
        // period.
        return result;
    }

    /**
     * Holds one rate's line in the breakdown with amounts in kronor and the rate as a fraction;
     * the vat value comes from the ledger and is not derived from salesExclVAT times rate.
     */
    public static class VATDetails {
        private final double salesExclVAT;
        private final double vat;
        private final double rate;

        /**
         * Stores the three values unchecked, so a caller can pass a vat that differs from
         * salesExclVAT times rate.
         */
        public VATDetails(double salesExclVAT, double vat, double rate) {
            this.salesExclVAT = salesExclVAT;
            this.vat = vat;
            this.rate = rate;
        }

        public double getSalesExclVAT() { return salesExclVAT; }
        public double getVAT() { return vat; }
        public double getRate() { return rate; }
        /**
         * Adds the booked VAT to the base, so sales of 1000 with VAT 250 give 1250.
         */
        public double getTotalInclVAT() { return salesExclVAT + vat; }
    }
}
