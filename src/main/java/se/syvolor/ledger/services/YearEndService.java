package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.RegelBrott;

/**
 * Backend service for year-end closing (årsbokslut).
 *
 * Årsbokslutet gör följande:
 *   1. Bokför utestående fakturor (kontantmetoden)
 *   2. Beräknar årets resultat (intäkter - kostnader) i öre
 *   3. Kontrollerar att balansräkningen går ihop
 *   4. Skapar ett bokslutsverifikat mot 2099 och 8999
 *   5. Markerar året som stängt
 *
 * Efter stängning kan inga fler verifikat registreras i det året.
 *
 * Alla belopp beräknas i öre (heltalsaritmetik) — inga flyttalsfel.
 */
public class YearEndService {

    // Svensk formatering av decimaltal i beskrivningstext
    private static final Locale LAGRAD_TEXT = Locale.of("sv", "SE");

    // Result class for year-end operation
    public static class YearEndResult {
        private final int year;
        private final double revenue;
        private final double costs;
        private final double profit;
        private final double assets;
        private final double liabilities;
        private final double equity;
        private final int verificationId;
        private final int outstandingCount;
        private final double outstandingTotal;

        public YearEndResult(int year, double revenue, double costs, double profit,
                             double assets, double liabilities, double equity, int verificationId,
                             int outstandingCount, double outstandingTotal) {
            this.year = year;
            this.revenue = revenue;
            this.costs = costs;
            this.profit = profit;
            this.assets = assets;
            this.liabilities = liabilities;
            this.equity = equity;
            this.verificationId = verificationId;
            this.outstandingCount = outstandingCount;
            this.outstandingTotal = outstandingTotal;
        }

        public int getYear() { return year; }
        public double getRevenue() { return revenue; }
        public double getCosts() { return costs; }
        public double getProfit() { return profit; }
        public double getAssets() { return assets; }
        public double getLiabilities() { return liabilities; }
        public double getEquity() { return equity; }
        public int getVerificationId() { return verificationId; }
        public int getOutstandingCount() { return outstandingCount; }
        public double getOutstandingTotal() { return outstandingTotal; }
        /**
         * 0.02 kr matches the 2 öre tolerance in closeYear. Rows built by getClosedYears have all
         * balances 0 and so always report as balanced.
         */
        public boolean isBalanced() { return Math.abs(assets - (liabilities + equity)) < 0.02; }
    }

    /**
     * Stänger räkenskapsåret och skapar bokslutsverifikat.
     *
     * Alla belopp beräknas i öre (heltalsaritmetik) — inga flyttalsfel.
     *
     * ÅRETS RESULTAT:
     *   - Intäkter (3000–3999): kreditsaldo, tecknet vänds
     *   - Kostnader (4000–8999): debetsaldo
     *   - Årets resultat = Intäkter - Kostnader (i öre)
     *
     * VERIFIKATET:
     *   - Vinst: debet 8999 (balans), kredit 2099 (eget kapital +)
     *   - Förlust: debet 2099 (eget kapital -), kredit 8999 (balans)
     *
     * BALANSKONTROLL:
     *   - Total tillgångar (1000–1999) == Total EK + SK (2000–2999) + årets resultat i öre
     *
     * @param year Räkenskapsåret att stänga
     * @return YearEndResult med resultat och saldon
     * @throws SQLException om året redan stängts eller balansräkningen inte går ihop
     */
    public static YearEndResult closeYear(int year) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);

            try {
                // 1. Kontrollera att året inte redan stängts
                if (isYearClosed(conn, year)) {
                    // Checked on the same connection and transaction as the insert into
                    // closed_years below. It still does not stop two closes running at once unless
                    // the database enforces unique years.
                    throw new RegelBrott(Lang.get("service.yearEnd.alreadyClosed", String.valueOf(year)));
                }

                // 1b. Bokför utestående fakturor (kontantmetoden) före beräkningen,
                //     så att de ingår i resultatet och balanskontrollen nedan.
                InvoiceBookkeepingService.OutstandingRecognition outstanding =
                        InvoiceBookkeepingService.recognizeOutstandingAtYearEnd(conn, year);

                // 2. Beräkna årets resultat i öre
                LocalDate startDate = LocalDate.of(year, 1, 1);
                LocalDate endDate = LocalDate.of(year, 12, 31);

            // Hämta intäkter (3000–3999) i öre — kreditsaldo, därav minustecknet
            long intakterOre = -calculateSumOre(conn, 3000, 3999, startDate, endDate);
            // Hämta kostnader (4000–8999) i öre
            long kostnaderOre = calculateSumOre(conn, 4000, 8999, startDate, endDate);
            // Årets resultat = intäkter - kostnader (i öre)
            long arsresultatOre = intakterOre - kostnaderOre;

            // 3. Beräkna saldon per klass i öre
            long tillgangarOre = calculateCumulativeSumOre(conn, 1000, 1999, endDate);
            // Equity and liabilities are credit-normal, so both are negated to give positive
            // balances. 2099 belongs to equity.
            long ekOre = -calculateCumulativeSumOre(conn, 2000, 2099, endDate);
            long skuldOre = -calculateCumulativeSumOre(conn, 2100, 2999, endDate);

            // 4. Kontrollera att balansräkningen går ihop (tolerans: 2 öre ≈ 0,02 kr)
            long totalEkSkOre = ekOre + skuldOre + arsresultatOre;
            long diffOre = Math.abs(tillgangarOre - totalEkSkOre);
            // Allows up to 2 öre of drift, which can come from rows stored only in kr and rounded
            // per row in SQL.
            if (diffOre > 2) {
                throw new RegelBrott(
                    Lang.get("service.yearEnd.balanceMismatch", String.valueOf(year),
                        Money.kr(tillgangarOre),
                        Money.kr(totalEkSkOre),
                        Money.kr(diffOre)));
            }

            // Konvertera tillbaka till kr för lagring och visning
            double arsresultat = DatabaseManager.oreToKr(arsresultatOre);
            double intakter = DatabaseManager.oreToKr(intakterOre);
            double kostnader = DatabaseManager.oreToKr(kostnaderOre);

            // 5. Skapa ett enda årsbokslutsverifikat (balans vs eget kapital)
            String beskrivning = "Årsbokslut " + year + " - Överföring av årets resultat";
            String kommentar = String.format(LAGRAD_TEXT,
                "Automatiskt årsbokslut\nIntäkter: %.2f kr\nKostnader: %.2f kr\nÅrets resultat: %.2f kr",
                intakter, kostnader, arsresultat);
            if (outstanding.count > 0) {
                // Formatted with the Swedish locale, so decimals use a comma, for example "1234,50
                // kr".
                kommentar += String.format(LAGRAD_TEXT, "\nUtestående fakturor bokförda (kontantmetoden): %d st, %.2f kr inkl moms",
                    outstanding.count, DatabaseManager.oreToKr(outstanding.totalOre));
            }

            int verificationId = createYearEndVerification(
                conn, endDate, beskrivning, kommentar, arsresultatOre);

            // 6. Markera året som stängt
            String insertClosedSql = "INSERT INTO closed_years (year, closed_date, verification_id, profit) VALUES (?, ?, ?, ?)";
            try (PreparedStatement pstmt = conn.prepareStatement(insertClosedSql)) {
                pstmt.setInt(1, year);
                // Records the wall-clock day of the close, not the closing date of the fiscal
                // year.
                pstmt.setString(2, LocalDate.now().toString());
                pstmt.setInt(3, verificationId);
                pstmt.setDouble(4, arsresultat);
                pstmt.executeUpdate();
            }

            conn.commit();

            return new YearEndResult(
                year, intakter, kostnader, arsresultat,
                DatabaseManager.oreToKr(tillgangarOre),
                DatabaseManager.oreToKr(skuldOre),
                DatabaseManager.oreToKr(ekOre + arsresultatOre),
                verificationId,
                outstanding.count,
                DatabaseManager.oreToKr(outstanding.totalOre)
            );

        } catch (Exception e) {
            conn.rollback();
            throw e;
        }
        }
    }

    /**
     * Skapar ett årsbokslutsverifikat med kvittning mot eget kapital.
     * - Vinst: debet 8999 (→ 0), kredit 2099 (eget kapital +)
     * - Förlust: debet 2099 (eget kapital -), kredit 8999 (→ 0)
     * @param arsresultatOre Årets resultat i öre
     */
    private static int createYearEndVerification(Connection conn, LocalDate date,
            String description, String kommentar, long arsresultatOre) throws SQLException {

        // Hämta nästa ID
        int verificationId = DatabaseManager.getNextId(conn, "verifications");

        // Insert verification
        String insertVerificationSql = "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(insertVerificationSql)) {
            pstmt.setInt(1, verificationId);
            pstmt.setString(2, date.toString());
            pstmt.setString(3, description);
            pstmt.setString(4, kommentar);
            pstmt.executeUpdate();
        }

        // Insert transaction rows i öre
        String insertTransactionSql = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement pstmt = conn.prepareStatement(insertTransactionSql)) {
            // The two rows always match in amount, so the verification balances. The sign of the
            // result only decides which side 2099 is on.
            if (arsresultatOre > 0) {
                // Vinst: debet 8999 (→ 0), kredit 2099 (eget kapital +)
                double beloppKr = DatabaseManager.oreToKr(arsresultatOre);
                pstmt.setInt(1, verificationId);
                pstmt.setInt(2, 8999);
                pstmt.setString(3, "Årsbokslut - årets resultat");
                pstmt.setDouble(4, beloppKr);
                pstmt.setDouble(5, 0.0);
                pstmt.setLong(6, arsresultatOre);
                pstmt.setLong(7, 0L);
                pstmt.executeUpdate();

                pstmt.setInt(1, verificationId);
                pstmt.setInt(2, 2099);
                pstmt.setString(3, "Årsbokslut - eget kapital");
                pstmt.setDouble(4, 0.0);
                pstmt.setDouble(5, beloppKr);
                pstmt.setLong(6, 0L);
                pstmt.setLong(7, arsresultatOre);
                pstmt.executeUpdate();
            } else if (arsresultatOre < 0) {
                // Förlust: debet 2099 (eget kapital -), kredit 8999 (→ 0)
                long absOre = Math.abs(arsresultatOre);
                double beloppKr = DatabaseManager.oreToKr(absOre);
                pstmt.setInt(1, verificationId);
                pstmt.setInt(2, 2099);
                pstmt.setString(3, "Årsbokslut - eget kapital");
                pstmt.setDouble(4, beloppKr);
                pstmt.setDouble(5, 0.0);
                pstmt.setLong(6, absOre);
                pstmt.setLong(7, 0L);
                pstmt.executeUpdate();

                pstmt.setInt(1, verificationId);
                pstmt.setInt(2, 8999);
                pstmt.setString(3, "Årsbokslut - årets resultat");
                pstmt.setDouble(4, 0.0);
                pstmt.setDouble(5, beloppKr);
                pstmt.setLong(6, 0L);
                pstmt.setLong(7, absOre);
                pstmt.executeUpdate();
            }
            // Om resultatet är 0 får verifikatet inga transaktionsrader
        }

        return verificationId;
    }

    /**
     * Kontrollerar om ett år är stängt.
     */
    public static boolean isYearClosed(int year) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            return isYearClosed(conn, year);
        }
    }

    /**
     * Kontrollerar om ett år är stängt (med anslutning).
     */
    private static boolean isYearClosed(Connection conn, int year) throws SQLException {
        String sql = "SELECT COUNT(*) FROM closed_years WHERE year = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, year);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        return false;
    }

    /**
     * Hämtar senaste stängda år i databasen.
     *
     * @return stängt år, eller Integer.MIN_VALUE om inget år är stängt
     */
    public static int getLatestClosedYear() throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT MAX(year) FROM closed_years")) {
            if (rs.next()) {
                int latest = rs.getInt(1);
                if (!rs.wasNull()) {
                    return latest;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Kontrollerar om ett år är låst för bokning enligt kontinuitetsregeln.
     *
     * Om senaste året är stängt får inga verifikat eller fakturor bokas i det året
     * och tidigare år.
     */
    public static boolean isYearLockedForBooking(int year) throws SQLException {
        int latestClosedYear = getLatestClosedYear();
        // With no closed year, latest is Integer.MIN_VALUE and no year is locked.
        return year <= latestClosedYear;
    }

    /**
     * Kräver att ett datum ligger i ett år som fortfarande accepterar nya poster.
     * Alla år efter senaste stängning är öppna, även om de startar tomma.
     */
    public static void kravAretOppet(LocalDate date) throws SQLException {
        // A null date passes this check here. The caller must reject null dates elsewhere if they
        // matter.
        if (date == null) {
            return;
        }
        int year = date.getYear();
        int latestClosedYear = getLatestClosedYear();
        // Years after the latest closed year are always open. At or before it, a year is blocked
        // even if it was never closed on its own.
        if (year > latestClosedYear) {
            return;
        }
        // Picks the message only: a year that is closed itself gets a different text from an
        // earlier year locked by a later close.
        if (isYearClosed(year)) {
            throw new RegelBrott(Lang.get("common.yearClosed", String.valueOf(year)));
        }
        throw new RegelBrott(Lang.get("common.yearLocked", String.valueOf(year), String.valueOf(latestClosedYear)));
    }

    /**
     * Gemensam skyddsregel: inga systemgenererade eller manuella poster med framtida datum.
     */
    public static void ensureNotFutureDate(LocalDate date) throws SQLException {
        // Compares against the system's local date, so today is allowed and tomorrow is not.
        if (date != null && date.isAfter(LocalDate.now())) {
            throw new RegelBrott(Lang.get("common.futureDate", date.toString()));
        }
    }

    /**
     * Hämtar alla stängda år.
     */
    public static Map<Integer, YearEndResult> getClosedYears() throws SQLException {
        Map<Integer, YearEndResult> result = new LinkedHashMap<>();

        String sql = "SELECT year, closed_date, verification_id, profit FROM closed_years ORDER BY year DESC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                int year = rs.getInt("year");
                // The value is read but not kept. YearEndResult has no field for the close date.
                rs.getString("closed_date");
                int verificationId = rs.getInt("verification_id");
                double profit = rs.getDouble("profit");

                YearEndResult yearResult = new YearEndResult(
                    year, 0, 0, profit, 0, 0, 0, verificationId, 0, 0.0
                );
                result.put(year, yearResult);
            }
        }

        return result;
    }

    /**
     * Beräknar summan av belopp i ett kontoklass-intervall under ett datumintervall.
     * Returnerar netto (debet - kredit) i öre.
     */
    private static long calculateSumOre(Connection conn, int startAccount, int endAccount,
                                          LocalDate startDate, LocalDate endDate) throws SQLException {
        String sql = "SELECT " +
                "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                "      THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) - " +
                "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                "      THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END) " +
                "  AS net_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number BETWEEN ? AND ? " +
                "AND v.date >= ? AND v.date <= ?";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, startAccount);
            pstmt.setInt(2, endAccount);
            pstmt.setString(3, startDate.toString());
            pstmt.setString(4, endDate.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // SUM over no rows gives NULL, and getLong reads that as 0, so an empty range
                    // returns 0.
                    return rs.getLong("net_ore");
                }
            }
        }
        return 0;
    }

    /**
     * Beräknar saldo fram till ett datum för ett kontointervall.
     * Returnerar netto (debet - kredit) i öre.
     */
    private static long calculateCumulativeSumOre(Connection conn, int startAccount, int endAccount,
                                                    LocalDate upToDate) throws SQLException {
        String sql = "SELECT " +
                "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                "      THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) - " +
                "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                "      THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END) " +
                "  AS net_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number BETWEEN ? AND ? " +
                "AND v.date <= ?";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, startAccount);
            pstmt.setInt(2, endAccount);
            pstmt.setString(3, upToDate.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("net_ore");
                }
            }
        }
        return 0;
    }
}
