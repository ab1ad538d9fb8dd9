/*
 * Computes a balance sheet as of a date directly from booked transactions. One grouped query gets
 * each account's net debit minus credit in öre for accounts 1000–8999, up to and including the
 * date. sumByRange then adds those nets over an account-number range and converts the sum once.
 * Asset lines use the sums as they are, while equity and liability lines negate them so credit
 * balances show as positive. Near-zero lines are dropped, and BalanceSheetResult totals each group
 * from what remains.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import se.syvolor.ledger.database.DatabaseManager;

/**
 * BalanceSheetService - Beräknar balansräkning dynamiskt från verifikationerna
 */
public class BalanceSheetService {

    /**
     * Totals are summed from the map values once, in the constructor, so later changes to the maps
     * do not alter them. equity is the same number as totalEquity.
     */
    public static class BalanceSheetResult {
        private final LocalDate date;
        private final Map<String, Double> assets;
        private final Map<String, Double> equityDetails;
        private final Map<String, Double> liabilities;
        private final double totalAssets;
        private final double totalLiabilities;
        private final double totalEquity;
        private final double equity;

        public BalanceSheetResult(LocalDate date, Map<String, Double> assets,
                                  Map<String, Double> equityDetails, Map<String, Double> liabilities) {
            this.date = date;
            this.assets = assets;
            this.equityDetails = equityDetails;
            this.liabilities = liabilities;
            this.totalAssets = assets.values().stream().mapToDouble(Double::doubleValue).sum();
            this.totalLiabilities = liabilities.values().stream().mapToDouble(Double::doubleValue).sum();
            this.totalEquity = equityDetails.values().stream().mapToDouble(Double::doubleValue).sum();
            this.equity = this.totalEquity;
        }

        /**
         * Without equity details the equity map is empty, which gives totalEquity and equity of 0.
         */
        public BalanceSheetResult(LocalDate date, Map<String, Double> assets, Map<String, Double> liabilities) {
            this(date, assets, new LinkedHashMap<>(), liabilities);
        }

        public LocalDate getDate() { return date; }
        public Map<String, Double> getAssets() { return assets; }
        public Map<String, Double> getEquityDetails() { return equityDetails; }
        public Map<String, Double> getLiabilities() { return liabilities; }
        public double getTotalAssets() { return totalAssets; }
        public double getTotalLiabilities() { return totalLiabilities; }
        public double getTotalEquity() { return totalEquity; }
        public double getEquity() { return equity; }
    }

    /**
     * Beräknar balansräkning per valt datum.
     * Använder _ore-kolumnerna, med REAL-kolumnerna som reserv.
     */
    public static BalanceSheetResult calculateBalanceSheet(LocalDate asOfDate) throws SQLException {

        LinkedHashMap<String, Double> assets      = new LinkedHashMap<>();
        LinkedHashMap<String, Double> equityD     = new LinkedHashMap<>();
        LinkedHashMap<String, Double> liabilities = new LinkedHashMap<>();

        String sql = """
            SELECT t.account_number,
                SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                    THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) -
                SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                    THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END)
                AS net_ore
            FROM transactions t
            JOIN verifications v ON t.verification_id = v.id
            WHERE t.account_number BETWEEN 1000 AND 8999
              AND v.date <= ?
            GROUP BY t.account_number
        """;

        Map<Integer, Long> netByAccount = new LinkedHashMap<>();

        // The query applies the same per-row öre-or-REAL rule as the account statement and
        // subtracts summed credits from summed debits for each account. Because the filter is <=,
        // rows dated exactly asOfDate are included.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, asOfDate.toString());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    netByAccount.put(rs.getInt("account_number"), rs.getLong("net_ore"));
                }
            }
        }

        // Sums in öre before converting, so each line is rounded only once: for 1200–1299 with
        // nets of 50000 and -12000 öre, the result is the conversion of 38000. Accounts with no
        // rows are absent from the map and add nothing.
        BiFunction<Integer, Integer, Double> sumByRange = (from, to) -> {
            long sum = 0;
            for (var entry : netByAccount.entrySet()) {
                if (entry.getKey() >= from && entry.getKey() <= to) {
                    sum += entry.getValue();
                }
            }
            return DatabaseManager.oreToKr(sum);
        };

        // ===== TILLGÅNGAR (1000–1999) =====

        addIfNonZero(assets, "Inventarier och utrustning", sumByRange.apply(1200, 1299));
        addIfNonZero(assets, "Kundfordringar",             sumByRange.apply(1500, 1599));
        addIfNonZero(assets, "Övriga fordringar",          sumByRange.apply(1600, 1799));
        addIfNonZero(assets, "Kassa och bank",             sumByRange.apply(1900, 1999));

        // ===== EGET KAPITAL (2000–2099) =====

        addIfNonZero(equityD, "Eget kapital",        -sumByRange.apply(2010, 2010));
        addIfNonZero(equityD, "Egna insättningar",   -sumByRange.apply(2018, 2019));
        addIfNonZero(equityD, "Egna uttag",          -sumByRange.apply(2013, 2013));
        addIfNonZero(equityD, "Årets resultat",      -sumByRange.apply(2099, 2099));
        // Gathers the 2000–2098 accounts that have no line of their own above, so each account in
        // 2000–2099 lands in exactly one equity line.
        addIfNonZero(equityD, "Övrigt eget kapital",
            -sumByRange.apply(2000, 2009) + -sumByRange.apply(2011, 2012) +
            -sumByRange.apply(2014, 2017) + -sumByRange.apply(2020, 2098));

        // Årets resultat beräknat från klass 3–8
        double arets = -sumByRange.apply(3000, 8999);
        // Income and expense accounts 3000–8999 are netted and negated. Credits of 100000 öre
        // against debits of 40000 give a net of -60000, so the result is 60000 öre before
        // conversion. This line sits beside any booked 2099 line, so both can appear.
        addIfNonZero(equityD, "Årets resultat (beräknat)", arets);

        // ===== SKULDER (2100–2999) =====

        addIfNonZero(liabilities, "Obeskattade reserver",      -sumByRange.apply(2100, 2199));
        addIfNonZero(liabilities, "Avsättningar",              -sumByRange.apply(2200, 2299));
        addIfNonZero(liabilities, "Långfristiga skulder",      -sumByRange.apply(2300, 2399));
        addIfNonZero(liabilities, "Övriga kortfristiga skulder (2400-2439)", -sumByRange.apply(2400, 2439));
        addIfNonZero(liabilities, "Leverantörsskulder",        -sumByRange.apply(2440, 2449));
        addIfNonZero(liabilities, "Personalens skatter m.m.",  -sumByRange.apply(2450, 2509));
        addIfNonZero(liabilities, "Skatteskulder",             -sumByRange.apply(2510, 2659));
        addIfNonZero(liabilities, "Övriga kortfristiga skulder", -sumByRange.apply(2660, 2799));
        addIfNonZero(liabilities, "Upplupna kostnader",        -sumByRange.apply(2800, 2999));

        return new BalanceSheetResult(asOfDate, assets, equityD, liabilities);
    }

    /** Balansräkning per dagens datum */
    public static BalanceSheetResult calculateCurrentBalanceSheet() throws SQLException {
        // Takes today's date from the system clock in the default time zone.
        return calculateBalanceSheet(LocalDate.now());
    }

    /**
     * Keeps a value only when its magnitude is at least 0.005, so 0.004 and -0.004 are left out
     * while 0.005 is kept. Labels keep their insertion order because each caller passes a
     * LinkedHashMap.
     */
    private static void addIfNonZero(Map<String, Double> map, String label, double value) {
        if (Math.abs(value) >= 0.005) {
            map.put(label, value);
        }
    }
}
