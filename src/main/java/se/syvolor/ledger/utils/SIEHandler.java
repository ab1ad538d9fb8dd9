/*
 * Writes and reads SIE text files for the ledger database. Export writes header records, company
 * data, the account plan and per-account opening balance, closing balance and yearly result
 * records, and the type 4 export adds every verification with its transaction rows. Export reads
 * the verifications and transactions tables through DatabaseManager connections, taking amounts
 * from the öre columns when either is non-zero and otherwise from the krona columns times 100.
 * Import runs on one connection with auto-commit off: each #VER line inserts a verification, and
 * the #TRANS lines that follow attach to it until a closing brace. Quoted fields are escaped on
 * write and unescaped on read with the same backslash rules.
 */
package se.syvolor.ledger.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BASAccount;
import se.syvolor.ledger.services.YearEndService;

public class SIEHandler {

    /**
     * Files are written and read as IBM437, the 8-bit code page that the #FORMAT PC8 header
     * declares.
     */
    private static final Charset SIE_CHARSET = Charset.forName("IBM437");
    /**
     * Compact SIE date form, e.g. 2025-04-03 becomes 20250403; used here only for the #GEN record.
     */
    private static final DateTimeFormatter SIE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * SQL fragment giving a row's debit in öre, and it relies on the alias t. If either öre column
     * is non-zero, the öre values are used; otherwise the krona column is scaled and rounded, e.g.
     * debit 4317.5 with both öre columns 0 gives 431750.
     */
    private static final String DEBIT_ORE_EXPR =
            "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END";
    /**
     * Credit counterpart of DEBIT_ORE_EXPR with the identical condition, so one row never mixes
     * öre and krona sources between its two sides.
     */
    private static final String CREDIT_ORE_EXPR =
            "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END";

    // Exportera endast årets bokslut
    public static void exportSIE1(File file, int year) throws IOException, SQLException {
        // Opening the stream truncates an existing file; try-with-resources flushes and closes the
        // writer even when a query throws, so a failure leaves a partial file.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), SIE_CHARSET))) {

            System.out.println("=== SIE1 EXPORT START ===");

            // Header records must precede all other records; this block matches exportSIE except
            // for the #SIETYP value.
            writer.println("#FLAGGA 0");
            writer.println("#FORMAT PC8");
            writer.println("#SIETYP 1");
            writer.println("#PROGRAM \"Rapid Business Suite\" 1.0");
            writer.println("#GEN " + LocalDate.now().format(SIE_DATE_FORMAT));

            exportCompanyInfo(writer);

            writer.println("#VALUTA SEK");

            // #RAR 0 is the reported year and -1 the year before, both as calendar years, e.g.
            // 2025 gives 20250101–20251231 and 20240101–20241231.
            int previousYear = year - 1;
            writer.println("#RAR 0 " + year + "0101 " + year + "1231");
            writer.println("#RAR -1 " + previousYear + "0101 " + previousYear + "1231");

            // Hela kontoplanen
            exportFullAccountPlan(writer);

            writer.println();
            // Only balance records follow the account plan; this export writes no #VER blocks.
            exportBalances(writer, year);

            writer.println();

            System.out.println("✔ SIE1 export klar: " + file.getName());

        }
    }

    /**
     * Writes a type 4 file; either date may be null to leave that side of the verification range
     * open, and both null exports every verification.
     */
    public static void exportSIE(File file, LocalDate fromDate, LocalDate toDate) throws IOException, SQLException {
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), SIE_CHARSET))) {

            System.out.println("=== SIE4 EXPORT START ===");


            writer.println("#FLAGGA 0");
            writer.println("#FORMAT PC8");
            writer.println("#SIETYP 4");
            writer.println("#PROGRAM \"Rapid Business Suite\" 1.0");
            writer.println("#GEN " + LocalDate.now().format(SIE_DATE_FORMAT));

            exportCompanyInfo(writer);

            writer.println("#VALUTA SEK");

            // The reported year comes from fromDate, else toDate, else today, e.g. 2025-03-01 to
            // 2026-02-28 reports 2025.
            int currentYear = (fromDate != null) ? fromDate.getYear()
                    : (toDate != null) ? toDate.getYear()
                    : LocalDate.now().getYear();
            int previousYear = currentYear - 1;

            writer.println("#RAR 0 " + currentYear + "0101 " + currentYear + "1231");
            writer.println("#RAR -1 " + previousYear + "0101 " + previousYear + "1231");

            // Exportera ALLA konton från BASAccount
            System.out.println("Exporterar kontoplan...");
            exportFullAccountPlan(writer);
            writer.println();

            // Exportera balansposter (#IB, #UB, #RES)
            System.out.println("Beräknar balanser...");
            // Balances always cover that whole calendar year, even when fromDate and toDate narrow
            // the verification list.
            exportBalances(writer, currentYear);
            writer.println();

            writer.println();

            // Exportera verifikationer
            System.out.println("Exporterar verifikationer...");
            exportVerifications(writer, fromDate, toDate);
            writer.println();

            writer.println();

            System.out.println("✔ SIE4 export klar: " + file.getName());

        }
    }

    /**
     * Hämtar företagsinfo direkt ur DatabaseManager.
     */
    private static void exportCompanyInfo(PrintWriter writer) throws SQLException {
        // Missing keys fall back to a placeholder name and an empty org number, and an empty org
        // number leaves out #ORGNR entirely.
        Map<String, String> info = DatabaseManager.getCompanyInfo();
        String name = info.getOrDefault("name", "Företag AB");
        String org = info.getOrDefault("org", "");

        System.out.println("=== Exporterar företagsinformation ===");
        System.out.println("  → Namn: " + name);
        System.out.println("  → Orgnr: " + org);

        writer.println("#FNAMN \"" + escapeSIE(name) + "\"");
        if (org != null && !org.isEmpty()) {
            // Hyphens and spaces are stripped, e.g. 123456-7890 becomes 1234567890.
            writer.println("#ORGNR " + formatOrgNr(org));
        }
        // The chart type is always declared as EUBAS97, whatever accounts follow.
        writer.println("#KPTYP EUBAS97");
    }

    /**
     * Exporterar ALLA konton från BAS-planen.
     */
    private static void exportFullAccountPlan(PrintWriter writer) {
        // Every account from BASAccount.getAllAccounts is written in the returned order, whether
        // or not it has transactions.
        List<BASAccount> allAccounts = BASAccount.getAllAccounts();

        System.out.println("  → Exporterar " + allAccounts.size() + " konton från BAS-planen");

        for (BASAccount account : allAccounts) {
            writer.println("#KONTO " + account.getAccountNumber() + " \"" +
                    escapeSIE(account.getAccountName()) + "\"");
        }
    }

    /**
     * Computes three sums per account in one grouped query, each as debit minus credit in öre over
     * a different date window; integer sums avoid floating error before the single conversion to
     * kronor.
     */
    private static void exportBalances(PrintWriter writer, int currentYear) throws SQLException {
        // Dates are compared as yyyy-MM-dd strings, which sort correctly as text, so v.date must
        // be stored in that form.
        String startOfYear = currentYear + "-01-01";
        String endOfYear = currentYear + "-12-31";

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("  t.account_number, ");

        // IB = öre-summa före årets start
        sql.append("  SUM(CASE WHEN v.date < ? THEN ")
                .append("(").append(DEBIT_ORE_EXPR).append(")")
                .append(" - ")
                .append("(").append(CREDIT_ORE_EXPR).append(")")
                .append(" ELSE 0 END) as ib_ore, ");

        // UB = öre-summa t.o.m. årsslutet
        sql.append("  SUM(CASE WHEN v.date <= ? THEN ")
                .append("(").append(DEBIT_ORE_EXPR).append(")")
                .append(" - ")
                .append("(").append(CREDIT_ORE_EXPR).append(")")
                .append(" ELSE 0 END) as ub_ore, ");

        // Resultat i innevarande år
        sql.append("  SUM(CASE WHEN v.date >= ? AND v.date <= ? THEN ")
                .append("(").append(DEBIT_ORE_EXPR).append(")")
                .append(" - ")
                .append("(").append(CREDIT_ORE_EXPR).append(")")
                .append(" ELSE 0 END) as res_ore ");
        // The inner join leaves out accounts with no transactions, so they get no #IB or #UB line.
        sql.append("FROM transactions t ");
        sql.append("JOIN verifications v ON t.verification_id = v.id ");
        sql.append("GROUP BY t.account_number ");
        sql.append("ORDER BY t.account_number");

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

            // Four placeholders in SQL order: the IB cutoff, the UB cutoff, then the start and end
            // of the result window.
            pstmt.setString(1, startOfYear);
            pstmt.setString(2, endOfYear);
            pstmt.setString(3, startOfYear);
            pstmt.setString(4, endOfYear);

            ResultSet rs = pstmt.executeQuery();

            int ibCount = 0, ubCount = 0, resCount = 0;

            while (rs.next()) {
                int accountNumber = rs.getInt("account_number");
                // Example: net debit of 150000 öre before January 1 plus 25000 öre during the year
                // gives ib 1500.00, ub 1750.00 and res 250.00.
                double ib = DatabaseManager.oreToKr(rs.getLong("ib_ore"));
                double ub = DatabaseManager.oreToKr(rs.getLong("ub_ore"));
                double res = DatabaseManager.oreToKr(rs.getLong("res_ore"));

                // BAS classes 1–2 are balance accounts and classes 3–8 are result accounts;
                // account numbers outside 1000–8999 produce no record.
                boolean isBalance = (accountNumber >= 1000 && accountNumber <= 2999);
                boolean isResult = (accountNumber >= 3000 && accountNumber <= 8999);

                if (isBalance) {
                    // Locale.US makes %.2f print a decimal point whatever the default locale; #IB
                    // and #UB are written even for zero balances.
                    writer.printf(Locale.US, "#IB 0 %d %.2f%n", accountNumber, ib);
                    ibCount++;
                }

                if (isBalance) {
                    writer.printf(Locale.US, "#UB 0 %d %.2f%n", accountNumber, ub);
                    ubCount++;
                }

                // Because res comes from whole öre, any non-zero result is at least 0.01 kr, so
                // this skips only accounts whose yearly net is exactly zero.
                if (isResult && Math.abs(res) > 0.001) {
                    writer.printf(Locale.US, "#RES 0 %d %.2f%n", accountNumber, res);
                    resCount++;
                }
            }

            System.out.println("  → #IB: " + ibCount + ", #UB: " + ubCount + ", #RES: " + resCount);
        }
    }

    /**
     * Reads verifications joined with their transaction rows and groups consecutive rows by
     * verification id into #VER blocks.
     */
    private static void exportVerifications(PrintWriter writer, LocalDate fromDate, LocalDate toDate)
            throws SQLException {

        StringBuilder sql = new StringBuilder();
        // Verifications without any transaction rows drop out through the inner join.
        sql.append("SELECT v.id, v.date, v.description, t.account_number, ")
                .append(DEBIT_ORE_EXPR).append(" AS debit_ore_val, ")
                .append(CREDIT_ORE_EXPR).append(" AS credit_ore_val ")
                .append("FROM verifications v ")
                .append("JOIN transactions t ON v.id = t.verification_id");

        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // Bounds are inclusive and added only when given, so the WHERE clause has zero, one or two
        // conditions.
        if (fromDate != null) {
            conditions.add("v.date >= ?");
            params.add(fromDate.toString());
        }
        if (toDate != null) {
            conditions.add("v.date <= ?");
            params.add(toDate.toString());
        }

        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }

        // Ordering by verification id keeps all rows of one verification adjacent, which the
        // grouping loop requires; t.id keeps the row order stable.
        sql.append(" ORDER BY v.id, t.id");

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

            // Each parameter is a date string, bound in the order its condition was appended.
            for (int i = 0; i < params.size(); i++) {
                pstmt.setString(i + 1, (String) params.get(i));
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                // -1 means no verification is open yet; buffered rows are written only while
                // currentVerId is positive.
                int currentVerId = -1;
                List<TransactionData> currentTransactions = new ArrayList<>();
                String verDate = "";
                String verDesc = "";
                int verCount = 0;

                while (rs.next()) {
                    int verId = rs.getInt("id");

                    // Ny verifikation?
                    if (verId != currentVerId) {
                        // Skriv föregående (om det finns)
                        if (currentVerId > 0) {
                            // A new id flushes the buffered rows of the previous verification
                            // before the new one starts.
                            writeVerification(writer, currentVerId, verDate, verDesc, currentTransactions);
                            currentTransactions.clear();
                            verCount++;
                        }

                        currentVerId = verId;
                        // Header fields come only from each verification's first row; removing
                        // hyphens gives the compact date, e.g. 2025-04-03 becomes 20250403.
                        verDate = rs.getString("date").replace("-", "");
                        verDesc = rs.getString("description");
                    }

                    int accountNum = rs.getInt("account_number");
                    // A positive debit gives a positive amount, otherwise the credit is negated,
                    // e.g. debit 0 and credit 431750 öre gives -4317.50.
                    long debOre = rs.getLong("debit_ore_val");
                    long credOre = rs.getLong("credit_ore_val");

                    // Positivt belopp = debet, negativt = kredit
                    double amount = (debOre > 0) ? DatabaseManager.oreToKr(debOre) : -DatabaseManager.oreToKr(credOre);

                    currentTransactions.add(new TransactionData(accountNum, amount));
                }

                // The last verification is never followed by an id change, so it is flushed here;
                // with no rows, nothing is written.
                if (currentVerId > 0) {
                    writeVerification(writer, currentVerId, verDate, verDesc, currentTransactions);
                    verCount++;
                }

                System.out.println("  → " + verCount + " verifikationer exporterade");
            }
        }
    }

    /**
     * Every verification goes into series V, numbered by its database id, and each #TRANS row
     * carries an empty object list.
     */
    private static void writeVerification(PrintWriter writer, int verId, String date,
                                          String desc, List<TransactionData> trans) {
        // This printf uses the default locale, but it formats only an integer and strings, so no
        // decimal separator appears.
        writer.printf("#VER \"V\" \"%d\" %s \"%s\"%n", verId, date, escapeSIE(desc));
        writer.println("{");
        for (TransactionData td : trans) {
            writer.printf(Locale.US, "#TRANS %d {} %.2f%n", td.accountNumber, td.amount);
        }
        writer.println("}");
        writer.println();
    }

    /**
     * Buffered row for one #TRANS line: the account and a signed amount in kronor, positive for
     * debit.
     */
    private static class TransactionData {
        int accountNumber;
        double amount;

        TransactionData(int accountNumber, double amount) {
            this.accountNumber = accountNumber;
            this.amount = amount;
        }
    }

    // ==================== SIE IMPORT ====================

    public static int importSIE(File file) throws IOException, SQLException {
        // Counts only #VER lines that produced an inserted verification.
        int importCount = 0;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), SIE_CHARSET));
             Connection conn = DatabaseManager.getConnection()) {

            // All inserts share this transaction and commit only after the whole file is read, so
            // a failure leaves none of the file's verifications.
            conn.setAutoCommit(false);

            try {
                String line;
                // -1 means outside a verification block, and #TRANS lines seen then are ignored.
                int currentVerId = -1;
                // Keys are the setting names the values are saved under; a repeated record
                // overwrites the earlier value.
                Map<String, String> companyData = new HashMap<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Trimming lets indented #TRANS lines inside braces match startsWith; lines
                    // starting with ';' are skipped.
                    if (line.isEmpty() || line.startsWith(";")) continue;

                    // Kolla om det är ett företagsfält
                    if (line.startsWith("#FNAMN")) {
                        // The last quoted string on the line is taken as the name.
                        String name = extractQuoted(line);
                        companyData.put("company_name", name);
                        continue;
                    } else if (line.startsWith("#ORGNR")) {
                        // Everything after the first whitespace with hyphens removed, e.g. #ORGNR
                        // 123456-7890 gives 1234567890.
                        String org = extractValue(line);
                        companyData.put("company_org", org);
                        continue;
                    } else if (line.startsWith("#ADRESS")) {
                        // #ADRESS kontakt utdelningsadr postadr tel: gatuadressen är det andra fältet
                        List<String> adress = splitSIEFields(line);
                        // Index 2 is the second field after the tag; a line with fewer fields
                        // falls back to its last quoted string.
                        String addressRaw = adress.size() > 2 ? adress.get(2) : extractQuoted(line);
                        companyData.put("company_address", addressRaw);
                        continue;
                    } else if (line.startsWith("#VER")) {
                        // Gets -1 when the line has no 8-digit date, and the TRANS lines after it
                        // are then skipped.
                        currentVerId = parseVerification(line, conn);
                        if (currentVerId > 0) importCount++;
                    } else if (line.startsWith("#TRANS") && currentVerId > 0) {
                        parseTransaction(line, currentVerId, conn);
                    } else if (line.equals("}")) {
                        // A closing brace ends the block, so later #TRANS lines are not attached
                        // to the previous verification.
                        currentVerId = -1;
                    }
                }

                conn.commit();
                System.out.println("✔ SIE import klar: " + importCount + " verifikationer");


                // Spara företagsdata om den inte redan finns
                System.out.println("=== Kontrollerar företagsinformation från SIE-fil ===");
                // Each collected field is saved only while its setting is empty, so existing
                // company data is kept; these saves go through DatabaseManager after the commit,
                // not through this connection.
                for (Map.Entry<String, String> entry : companyData.entrySet()) {
                    String existingValue = DatabaseManager.getSetting(entry.getKey(), "");
                    if (existingValue.isEmpty()) {
                        System.out.println("  ✔ Sparar " + entry.getKey() + " = " + entry.getValue());
                        DatabaseManager.saveSetting(entry.getKey(), entry.getValue());
                    } else {
                        System.out.println("  ⏭ Hoppar över " + entry.getKey() +
                                " (befintligt värde behålls: \"" + existingValue + "\")");
                    }
                }

                return importCount;

            } catch (SQLException e) {
                // Rollback undoes every insert from this file, and SQL errors are rethrown
                // unchanged.
                conn.rollback();
                throw e;
            } catch (Exception e) {
                conn.rollback();
                // Any other exception, such as LocalDate.parse rejecting a date like 20251340 or a
                // read failure, is wrapped so callers see only SQLException.
                throw new SQLException("SIE-import misslyckades: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts one verification from a #VER line and returns its new id, or -1 when no 8-digit date
     * is found.
     */
    private static int parseVerification(String ver, Connection conn) throws SQLException {
        // #VER "A" "5" 20250403 "beskrivning"
        // #VER "A" 20250403 "beskrivning"
        String date = "";
        String description = "";

        // Dela på mellanslag med respekt för citat
        List<String> parts = splitSIEFields(ver);

        // parts[0] = #VER, parts[1] = serie, parts[2] = nr, parts[3] = datum, parts[4] = beskrivning
        if (parts.size() > 3 && parts.get(3).matches("\\d{8}")) {
            // #VER "A" "5" 20250403 "beskrivning"
            date = parts.get(3);
            // Without a description field, the description is empty.
            description = parts.size() > 4 ? parts.get(4) : "";
        } else {
            // #VER "A" 20250403 "beskrivning" (utan verifikationsnummer)
            for (String part : parts) {
                // The fallback takes the first 8-digit field, e.g. #VER "A" 20250403 "Rent" finds
                // 20250403; neither branch uses the file's own verification number.
                if (part.matches("\\d{8}")) {
                    date = part;
                    break;
                }
            }
            // Here the description is the last quoted string on the line, "Rent" in that example.
            description = extractQuoted(ver);
        }

        // Nothing is inserted, and -1 makes importSIE skip the following TRANS lines.
        if (date.isEmpty()) {
            System.err.println("Invalid VER line (no date): " + ver);
            return -1;
        }

        // Datumet borde ha exakt 8 siffror YYYYMMDD
        String formattedDate = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);

        // The check runs before the insert; if it throws, importSIE rolls back the whole import.
        YearEndService.kravAretOppet(LocalDate.parse(formattedDate));

        // The id is obtained through the same connection, and it replaces the file's own
        // numbering.
        int verId = DatabaseManager.getNextId(conn, "verifications");

        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT INTO verifications (id, date, description) VALUES (?, ?, ?)")) {
            pstmt.setInt(1, verId);
            pstmt.setString(2, formattedDate);
            pstmt.setString(3, description);
            pstmt.executeUpdate();
        }

        return verId;
    }

    private static void parseTransaction(String trans, int verId, Connection conn) throws SQLException {
        // #TRANS 1510 {} -4317.50
        // #TRANS 1510 {} 4317.50
        int braceStart = trans.indexOf('{');
        // The object list is found by the first '{' and the next '}'; the account lies before it
        // and the amount right after it.
        int braceEnd = (braceStart >= 0) ? trans.indexOf('}', braceStart + 1) : -1;

        if (braceStart < 0 || braceEnd < 0) {
            System.err.println("Invalid TRANS line (saknar objektlista {}): " + trans);
            return;
        }

        String before = trans.substring(0, braceStart).trim();
        // beforeParts[0] is the #TRANS tag and beforeParts[1] the account, e.g. "#TRANS 1510"
        // gives 1510.
        String[] beforeParts = before.split("\\s+");
        if (beforeParts.length < 2) {
            System.err.println("Invalid TRANS line: " + trans);
            return;
        }

        int accountNum;
        try {
            accountNum = Integer.parseInt(beforeParts[1]);
        } catch (NumberFormatException e) {
            System.err.println("⚠ Ogiltigt kontonummer i TRANS-rad, hoppar över: " + trans);
            return;
        }

        String after = trans.substring(braceEnd + 1).trim();
        String[] afterParts = after.split("\\s+");
        // Only the first token after the braces is read as the amount, and further fields are
        // ignored; an empty remainder splits into one empty string, hence the isEmpty check.
        String amountStr = (afterParts.length > 0 && !afterParts[0].isEmpty()) ? afterParts[0] : null;

        if (amountStr == null) {
            System.err.println("No amount found in TRANS line: " + trans);
            return;
        }

        double debit, credit;
        try {
            // A comma decimal is accepted; the sign picks the column, e.g. -4317.50 gives debit 0
            // and credit 4317.5, and 0 gives both zero.
            double amount = Double.parseDouble(amountStr.replace(",", "."));
            debit = (amount > 0) ? amount : 0.0;
            credit = (amount < 0) ? -amount : 0.0;
        } catch (NumberFormatException e) {
            System.err.println("⚠ Ogiltigt belopp i TRANS-rad, hoppar över: " + trans);
            return;
        }

        // Both krona and öre columns are stored, and the export reads the öre values when either
        // is non-zero.
        long debOre = DatabaseManager.krToOre(debit);
        long credOre = DatabaseManager.krToOre(credit);

        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)")) {

            pstmt.setInt(1, verId);
            pstmt.setInt(2, accountNum);
            // Imported transaction rows get an empty description.
            pstmt.setString(3, "");
            pstmt.setDouble(4, debit);
            pstmt.setDouble(5, credit);
            pstmt.setLong(6, debOre);
            pstmt.setLong(7, credOre);
            pstmt.executeUpdate();
        }
    }

    /**
     * Returns the unescaped content of the last complete quoted string on the line, or an empty
     * string when no quote pair closes.
     */
    private static String extractQuoted(String line) {
        // Sista citerade strängen, med stöd för escapade citattecken (\" och \\)
        int firstQuote = -1, lastQuote = -1;
        boolean inQuote = false;
        int start = -1;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // A backslash skips the next character, so an escaped quote never opens or closes a
            // string.
            if (ch == '\\' && i + 1 < line.length()) {
                // Hoppa över escapade tecken
                i++;
                continue;
            }
            if (ch == '"') {
                if (!inQuote) {
                    inQuote = true;
                    start = i + 1;
                } else {
                    // Avsluta citat
                    inQuote = false;
                    // Each completed pair overwrites the previous one, so the last quoted string
                    // wins, e.g. #VER "A" "5" 20250403 "Rent" yields Rent.
                    firstQuote = start;
                    lastQuote = i;
                }
            }
        }
        if (firstQuote >= 0 && lastQuote >= firstQuote) {
            String raw = line.substring(firstQuote, lastQuote);
            return unescapeSIE(raw);
        }
        return "";
    }

    private static String unescapeSIE(String s) {
        // Input without a backslash, including null, is returned unchanged.
        if (s == null || s.indexOf('\\') < 0) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                // A backslash is removed only before a quote or another backslash; before any
                // other character it is kept.
                if (next == '"' || next == '\\') {
                    out.append(next);
                    i++;
                    continue;
                }
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Enkel splittning av SIE-fälten som respekterar citattecken.
     */
    private static List<String> splitSIEFields(String line) {
        // Splits at whitespace outside quotes and drops the quote characters, e.g. #VER "A" ""
        // 20250403 gives #VER, A, an empty field, and 20250403.
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        boolean tokenOpen = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Escapes count only inside quotes, matching escapeSIE, which is applied to quoted
            // fields.
            if (inQuotes && ch == '\\' && i + 1 < line.length()) {
                char next = line.charAt(i + 1);
                if (next == '"' || next == '\\') {
                    cur.append(next);
                    i++;
                    continue;
                }
            }
            if (ch == '"') {
                // tokenOpen makes an empty pair "" still produce a field, so the positions
                // parseVerification reads stay aligned.
                inQuotes = !inQuotes;
                tokenOpen = true; // tom sträng kan förekomma, t.ex. ""
            } else if (Character.isWhitespace(ch) && !inQuotes) {
                // Runs of whitespace give a single split, never empty fields.
                if (tokenOpen || cur.length() > 0) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                    tokenOpen = false;
                }
            } else {
                cur.append(ch);
                tokenOpen = true;
            }
        }
        // The final field has no trailing whitespace to close it, so it is added here.
        if (tokenOpen || cur.length() > 0) {
            parts.add(cur.toString());
        }
        return parts;
    }

    private static String extractValue(String line) {
        // Splits only at the first whitespace run, so inner spaces stay and hyphens are removed; a
        // tag alone gives an empty string.
        String[] parts = line.split("\\s+", 2);
        if (parts.length > 1) {
            return parts[1].replace("-", "");
        }
        return "";
    }

    /**
     * Escapar citattecken och backslash.
     */
    private static String escapeSIE(String text) {
        // Null becomes an empty string. Backslashes are doubled before quotes are escaped; in the
        // other order, the backslashes added for quotes would be doubled again.
        if (text == null) return "";
        // Escape backslash först, därefter citattecken
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String formatOrgNr(String org) {
        // Null and empty input are returned as they are.
        if (org == null || org.isEmpty()) return org;
        return org.replace("-", "").replace(" ", "");
    }

}
