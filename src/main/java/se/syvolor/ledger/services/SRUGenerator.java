/*
 * Builds the two SRU files for the NE income declaration of one calendar year from the ledger
 * database. generateSRU reads the declaration type and company details. It then sums each
 * account's net amount in öre twice, once for the year alone and once cumulatively up to year end.
 * The yearly sums become income statement fields and the cumulative sums become balance sheet
 * fields, and INFO.SRU and BLANKETTER.SRU are written last. Every field is rounded to whole kronor
 * while still in öre, and the sum fields 7440 and 7300 are built from those rounded values;
 * previewNEFields runs the same calculation without writing files.
 */
package se.syvolor.ledger.services;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import se.syvolor.ledger.database.DatabaseManager;

/**
 * Genererar SRU-filer (INFO.SRU + BLANKETTER.SRU) för inkomstdeklaration.
 *
 * Deklarationstyp läses från settings (declaration_type):
 *   forenklat  = förenklat årsbokslut
 *   arsbokslut = fullständigt årsbokslut
 *
 * Beloppen beräknas i ören.
 * SRU-formatet kräver hela kronor ("#UPPGIFT 7410 16418").
 * Avrundningen sker fältvis i ören.
 */
public class SRUGenerator {

    // ========== OFFENTLIG API ==========

    /**
     * Genererar SRU-filer till angiven katalog.
     */
    public static Path generateSRU(Path exportDir, int year) throws SQLException, IOException {
        // Missing directories are created, and existing INFO.SRU or BLANKETTER.SRU files in the
        // directory are overwritten.
        Files.createDirectories(exportDir);

        SRUFieldMappings.AnnualReportType reportType = getReportType();

        Map<String, String> company = DatabaseManager.getCompanyInfo();

        // Non-digits are stripped, so "123456-7890" becomes the ten digits expandOrgNr expects; a
        // missing key yields an empty #ORGNR value.
        String orgNr      = company.getOrDefault("org",     "").replaceAll("[^0-9]", "");
        String companyName= company.getOrDefault("name",    "Enskild firma");
        String address    = company.getOrDefault("address", "");
        // The postal code is reduced to digits as well, so "123 45" is written as 12345; an empty
        // result leaves out the #POSTNR line.
        String postnr     = company.getOrDefault("postal",  "").replaceAll("[^0-9]", "");
        String city       = company.getOrDefault("city",    "");

        // One now() reading feeds both files, so #SKAPAD in INFO.SRU and #IDENTITET in
        // BLANKETTER.SRU carry the same timestamp.
        LocalDateTime now = LocalDateTime.now();
        String date = now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String time = now.format(DateTimeFormatter.ofPattern("HHmmss"));

        // saldon i ören
        Map<Integer, Long> accountBalances  = getAccountBalancesOre(year);
        // The income statement needs only the year's movements, while the balance sheet needs
        // balances accumulated since the first verification, hence a second query without a lower
        // date bound.
        Map<Integer, Long> cumulativeTotals = getCumulativeBalancesOre(year);

        // bygg fältmap med heltalsören
        Map<String, Long> ne = calculateNEFieldsOre(accountBalances, reportType);
        // Balance fields go into the same insertion-ordered map after the NE fields, so they
        // follow the income and cost lines in BLANKETTER.SRU.
        addBalanceSheetFieldsOre(ne, cumulativeTotals, reportType);

        writeInfoSRU    (exportDir, orgNr, companyName, address, postnr, city, date, time);
        writeBlanketterSRU(exportDir, orgNr, year, date, time, ne);

        return exportDir;
    }

    /**
     * Only the exact value "arsbokslut" selects FULL; the default "forenklat", any other text or
     * another letter case gives SIMPLIFIED.
     */
    private static SRUFieldMappings.AnnualReportType getReportType() {
        String type = DatabaseManager.getSetting("declaration_type", "forenklat");
        return "arsbokslut".equals(type)
                ? SRUFieldMappings.AnnualReportType.FULL
                : SRUFieldMappings.AnnualReportType.SIMPLIFIED;
    }

    // ========== SALDOBERÄKNING (öre-heltal) ==========

    /**
     * Hämtar nettobelopp (SUM(debit) − SUM(credit)) i ören för varje konto under året.
     *
     * Rader med belopp i _ore-kolumnerna läses direkt; äldre rader med enbart
     * decimalbelopp räknas om till ören per rad innan summeringen.
     */
    private static Map<Integer, Long> getAccountBalancesOre(int year) throws SQLException {
        // Accounts with no transactions in the year are absent from the map, and callers read them
        // as 0 through getOrDefault.
        Map<Integer, Long> balances = new LinkedHashMap<>();
        // Dates are compared as text, which gives calendar order for yyyy-MM-dd strings such as
        // those from LocalDate.toString(); both bounds are inclusive.
        String dateFrom = year + "-01-01";
        String dateTo   = year + "-12-31";

        // Prioritera dec-per-dec-omräkning om _ore är 0 och dec finns (gammal data)
        String sql =
                "SELECT t.account_number, " +
                        "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                        "      THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) - " +
                        "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                        "      THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END) " +
                        "  AS net_balance_ore " +
                        "FROM transactions t " +
                        "JOIN verifications v ON v.id = t.verification_id " +
                        "WHERE v.date >= ? AND v.date <= ? " +
                        "GROUP BY t.account_number ORDER BY t.account_number";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, dateFrom);
            pstmt.setString(2, dateTo);
            try (ResultSet rs = pstmt.executeQuery()) {
                // The CASE picks the öre columns when either is non-zero and otherwise rounds the
                // decimals, so a legacy debit of 164.18 with both öre columns 0 counts as 16418
                // öre.
                while (rs.next())
                    balances.put(rs.getInt("account_number"), rs.getLong("net_balance_ore"));
            }
        }
        return balances;
    }

    /** Ackumulerat nettobelopp för alla verifikationer t.o.m. årets slut, i ören. */
    private static Map<Integer, Long> getCumulativeBalancesOre(int year) throws SQLException {
        Map<Integer, Long> balances = new LinkedHashMap<>();
        // With only an upper bound, the sum includes every earlier year and so gives each
        // account's closing balance at 31 December.
        String dateTo = year + "-12-31";

        String sql =
                "SELECT t.account_number, " +
                        "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                        "      THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) - " +
                        "  SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 " +
                        "      THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END) " +
                        "  AS net_balance_ore " +
                        "FROM transactions t " +
                        "JOIN verifications v ON v.id = t.verification_id " +
                        "WHERE v.date <= ? " +
                        "GROUP BY t.account_number ORDER BY t.account_number";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, dateTo);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    balances.put(rs.getInt("account_number"), rs.getLong("net_balance_ore"));
            }
        }
        return balances;
    }

    // ========== BALANSRÄKNING (öre, fältvis avrundning) ==========

    /**
     * Lägger till balansräkningsfält i ören och avrundar varje fält
     * separat till hela kronor innan det lagras.
     */
    private static void addBalanceSheetFieldsOre(Map<String, Long> result,
                                                  Map<Integer, Long> accounts,
                                                  SRUFieldMappings.AnnualReportType type) {
        // Tillgångar — rakt saldo (debet−kredit, normalt positiv)
        for (Map.Entry<String, int[]> entry : SRUFieldMappings.getBalanceAssets(type).entrySet()) {
            // Assets keep the sign of debit minus credit. Sums under 50 öre in magnitude are
            // skipped because they round to 0 kronor; 12 345 678 öre is stored as 12 345 700 (123
            // 457 kr).
            long sum = 0;
            for (int acct : entry.getValue()) sum += accounts.getOrDefault(acct, 0L);
            if (Math.abs(sum) >= 50L)
                result.put(entry.getKey(), roundToWholeKronaOre(sum));
        }

        // Eget kapital + skulder (kredit positiv)
        for (Map.Entry<String, int[]> entry : SRUFieldMappings.getBalanceLiabilities(type).entrySet()) {
            long sum = 0;
            for (int acct : entry.getValue()) sum += accounts.getOrDefault(acct, 0L);
            long netCredit = -sum;  // negera: kredit positiv = skuld/EK
            // Equity and liabilities carry credit balances, so the negated sum is normally
            // positive; a debit balance gives a negative field.
            if (Math.abs(netCredit) >= 50L)
                result.put(entry.getKey(), roundToWholeKronaOre(netCredit));
        }

        // 7300 = summa tillgångar − summa övriga fält för eget kapital och skulder
        long totalAssets = 0;
        // The totals use already rounded field values, so the form adds up in whole kronor: assets
        // of 250 000 kr against 180 000 kr in the other equity and liability fields give 7300 = 70
        // 000 kr.
        for (String code : SRUFieldMappings.getBalanceAssets(type).keySet())
            totalAssets += result.getOrDefault(code, 0L);
        long totalLiabEq = 0;
        // If the mapping lists 7300, the loop above may have stored a value under it; that value
        // is left out of the sum and then replaced or removed below.
        for (String code : SRUFieldMappings.getBalanceLiabilities(type).keySet())
            if (!"7300".equals(code))   // 7300 beräknas separat
                totalLiabEq += result.getOrDefault(code, 0L);

        long netResult = totalAssets - totalLiabEq;
        // A zero balancing figure is removed, so no 7300 entry reaches either the file or the
        // preview.
        if (netResult != 0)
            result.put("7300", netResult);
        else
            result.remove("7300"); // noll — onödigt fält
    }

    // ========== INCOME STATEMENT (ore, field-wise rounding) ==========

    /** Returnerar kontonummer för försäljning med omvänd skattskyldighet. Standard: 3231. */
    private static int getReverseChargeSalesAccount() {
        // Surrounding spaces are trimmed; a non-numeric setting yields 3231 instead of stopping
        // the export.
        try {
            return Integer.parseInt(
                    DatabaseManager.getSetting("reverse_charge_sales_account", "3231").trim());
        } catch (NumberFormatException e) {
            return 3231;
        }
    }

    /**
     * Beräknar alla NE-fältvärden i ören och avrundar varje fält separat till
     * hela kronor.
     */
    private static Map<String, Long> calculateNEFieldsOre(Map<Integer, Long> acct,
                                                           SRUFieldMappings.AnnualReportType type) {
        Map<String, Long> ne = new LinkedHashMap<>();

        for (Map.Entry<String, int[]> entry : SRUFieldMappings.getIncomeAccounts(type).entrySet()) {
            long amt = 0;
            // Sales normally have net credits, so negating turns a debit-minus-credit of −1 000
            // 000 öre into +1 000 000 öre.
            for (int a : entry.getValue()) amt += -acct.getOrDefault(a, 0L);  // negera: kredit positiv

            // 7400: inkludera kontot för omvänd skattskyldighet om det inte redan är med i listan
            if ("7400".equals(entry.getKey())) {
                // Checking the mapping first stops the reverse-charge account from being counted
                // twice when 7400 already lists it.
                int reverseAcct = getReverseChargeSalesAccount();
                boolean inList = false;
                for (int a : entry.getValue()) if (a == reverseAcct) { inList = true; break; }
                if (!inList) {
                    amt += -acct.getOrDefault(reverseAcct, 0L);  // negera: kredit positiv
                }
            }

            if (Math.abs(amt) >= 50L)
                ne.put(entry.getKey(), roundToWholeKronaOre(amt));
        }
        for (Map.Entry<String, int[]> entry : SRUFieldMappings.getCostAccounts(type).entrySet()) {
            long amt = 0;
            for (int a : entry.getValue()) amt += acct.getOrDefault(a, 0L);
            if (Math.abs(amt) >= 50L)
                ne.put(entry.getKey(), roundToWholeKronaOre(amt));
        }

        // 7440 = Rörelsens intäkter − Rörelsens kostnader (beräknas alltid)
        long intakter = ne.getOrDefault("7400", 0L) + ne.getOrDefault("7401", 0L)
                      + ne.getOrDefault("7402", 0L) + ne.getOrDefault("7403", 0L);
        long kostnader = ne.getOrDefault("7500", 0L) + ne.getOrDefault("7501", 0L)
                       + ne.getOrDefault("7502", 0L) + ne.getOrDefault("7503", 0L)
                       + ne.getOrDefault("7504", 0L) + ne.getOrDefault("7505", 0L);
        // 7440 is built from the rounded fields and stored even when zero, which the writer drops
        // but the preview shows. Example: 7400 = 500 000 kr and 7500 = 320 000 kr give 7440 = 180
        // 000 kr; a loss comes out negative.
        ne.put("7440", intakter - kostnader);

        return ne;
    }

    // ========== SRU-FILWRITING ==========

    private static void writeInfoSRU(Path dir, String orgNr, String companyName,
                                      String address, String postnr, String city,
                                      String date, String time) throws IOException {
        // ISO-8859-1 encodes Swedish letters as single bytes; characters outside that charset are
        // replaced by the encoder.
        Path file = dir.resolve("INFO.SRU");
        try (PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(Files.newOutputStream(file), Charset.forName("ISO-8859-1")))) {

            String fullOrgNr = expandOrgNr(orgNr);

            // Each line ends in an explicit CRLF through print, since println would use the
            // platform's own separator.
            pw.print("#DATABESKRIVNING_START\r\n");
            pw.print("#PRODUKT SRU\r\n");
            pw.print("#SKAPAD " + date + " " + time + "\r\n");
            pw.print("#PROGRAM RBS\r\n");
            pw.print("#FILNAMN BLANKETTER.SRU\r\n");
            pw.print("#DATABESKRIVNING_SLUT\r\n");
            pw.print("#MEDIELEV_START\r\n");
            pw.print("#ORGNR " + fullOrgNr + "\r\n");
            pw.print("#NAMN " + companyName + "\r\n");
            if (!address.isEmpty())  pw.print("#ADRESS " + address + "\r\n");
            if (!postnr.isEmpty())   pw.print("#POSTNR " + postnr + "\r\n");
            if (!city.isEmpty())     pw.print("#POSTORT " + city + "\r\n");
            pw.print("#MEDIELEV_SLUT\r\n");
        }
    }

    /**
     * Writes one NE form block headed by the year and the fixed suffix P4, one #UPPGIFT line per
     * non-zero field in map order, and the closing tags.
     */
    private static void writeBlanketterSRU(Path dir, String orgNr, int year,
                                            String date, String time,
                                            Map<String, Long> ne) throws IOException {
        Path file = dir.resolve("BLANKETTER.SRU");
        try (PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(Files.newOutputStream(file), Charset.forName("ISO-8859-1")))) {

            String fullOrgNr = expandOrgNr(orgNr);

            pw.print("#BLANKETT NE-" + year + "P4\r\n");
            pw.print("#IDENTITET " + fullOrgNr + " " + date + " " + time + "\r\n");

            for (Map.Entry<String, Long> entry : ne.entrySet()) {
                // Avrunda till hela kronor vid serialisering
                long wholeKronor = Math.round(entry.getValue() / 100.0);
                // Values are already whole kronor in öre, so the division is exact (16 400 öre
                // gives 164); zero fields are not written.
                if (wholeKronor != 0)
                    pw.print("#UPPGIFT " + entry.getKey() + " " + wholeKronor + "\r\n");
            }

            pw.print("#BLANKETTSLUT\r\n");
            pw.print("#FIL_SLUT\r\n");
        }
    }

    // ========== HJÄLPMETODER ==========

    /** Avrundar ören till hela kronor, uttryckt i ören */
    private static long roundToWholeKronaOre(long ore) {
        // Avrunda till närmsta hela krona, returnera i ören
        return Math.round(ore / 100.0) * 100L;
    }

    /** Expandera 10-siff orgnr till 12-siff (med sekelkorrektion) */
    private static String expandOrgNr(String orgNr) {
        // Only a ten-digit number is expanded: its first two digits yy get the prefix 20 when year
        // 20yy is not after the current year, otherwise 19. Other lengths, including empty, pass
        // through unchanged.
        if (orgNr.length() == 10) {
            int year2         = Integer.parseInt(orgNr.substring(0, 2));
            String prefix     = (2000 + year2 <= LocalDate.now().getYear()) ? "20" : "19";
            return prefix + orgNr;
        }
        return orgNr;
    }

    /** Förhandsvisning av NE-fält (för GUI). Returnerar värden i kronor (double). */
    public static Map<String, Double> previewNEFields(int year) throws SQLException {
        // Runs the same steps as generateSRU so the preview matches the export, but returns kronor
        // and keeps a zero 7440 that the file would omit.
        SRUFieldMappings.AnnualReportType type = getReportType();
        Map<Integer, Long> acct = getAccountBalancesOre(year);
        Map<Integer, Long> cum  = getCumulativeBalancesOre(year);
        Map<String, Long> neOre = calculateNEFieldsOre(acct, type);
        addBalanceSheetFieldsOre(neOre, cum, type);

        Map<String, Double> result = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : neOre.entrySet())
            result.put(e.getKey(), DatabaseManager.oreToKr(e.getValue()));
        return result;
    }

    /** Förklaringar till NE-fält (för GUI). Baserad på aktuell deklarationstyp. */
    public static Map<String, Object[]> getFieldDescriptions() {
        return SRUFieldMappings.getFieldDescriptions(getReportType());
    }
}
