/*
 * Tests SIE export and import against real database folders. Each test points the application at a
 * fresh temporary data folder, books or imports entries, and compares the stored verifications or
 * the written file lines with expected values. newFolder and useFolder switch the database by
 * system property and re-initialize it. Files are still created under the class-wide dataDir, so
 * they outlast a switch of folder. ledger renders each verification as a comparable string, lines
 * reads an exported file, and sie writes an input file, both in the IBM437 code page.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.utils.SIEHandler;

class SIEJobsTest extends DataFolderTest {

    /**
     * Charset used both to read exports and to write hand-made input files; the exports declare it
     * with #FORMAT PC8, as the SIE1 test checks.
     */
    private static final Charset PC8 = Charset.forName("IBM437");

    /**
     * A test may move the database to a temp folder with newFolder; this switches back to dataDir
     * so the next test starts from the class folder.
     */
    @AfterEach
    void backToClassFolder() throws Exception {
        useFolder(dataDir);
    }

    // SIE4 export, then import into a new data folder
    @Test
    void sie4ExportThenImportRoundTrip() throws Exception {
        newFolder();
        company("Åkesson Konsult", "556677-8899");
        ver("2021-01-15", "Insättning", 1930, 25000, 2018, -25000);
        ver("2021-02-03", "Försäljning \"Konsult\" Åhléns", 1510, 6250.50, 3001, -5000.40, 2611, -1250.10);
        ver("2021-03-04", "Betalning kund", 1930, 6250.50, 1510, -6250.50);
        ver("2021-04-05", "Kontorsmaterial", 6110, 800, 2640, 200, 1930, -1000);
        // The export file lives under dataDir, so it is still there after the switch to a second,
        // empty folder below.
        File first = dataDir.resolve("rt-first.se").toFile();
        SIEHandler.exportSIE(first, LocalDate.of(2021, 1, 1), LocalDate.of(2021, 12, 31));
        List<String> ledger = ledger();

        newFolder();
        // Import returns the number of verifications read; all four come back, and their ledger
        // strings must match the ones taken before the switch.
        assertEquals(4, SIEHandler.importSIE(first));
        assertEquals(ledger, ledger());
        File second = dataDir.resolve("rt-second.se").toFile();
        SIEHandler.exportSIE(second, LocalDate.of(2021, 1, 1), LocalDate.of(2021, 12, 31));

        List<String> lines = lines(first);
        // Exporting the imported data again must give the same lines as the first export, apart
        // from #GEN lines, which lines drops.
        assertEquals(lines, lines(second));
        // Expected details: the org number loses its hyphen, quotes inside a description are
        // backslash-escaped, 1930 closes at 25000 + 6250.50 − 1000 = 30250.50, and 3001's year
        // result -5000.40 appears as a #RES line.
        assertTrue(lines.containsAll(List.of("#SIETYP 4", "#FNAMN \"Åkesson Konsult\"", "#ORGNR 5566778899",
                "#VER \"V\" \"2\" 20210203 \"Försäljning \\\"Konsult\\\" Åhléns\"", "#TRANS 1510 {} 6250.50",
                "#TRANS 3001 {} -5000.40", "#UB 0 1930 30250.50", "#RES 0 3001 -5000.40")), lines.toString());
    }

    // SIE1 export
    @Test
    void sie1ExportHoldsYearBalancesOnly() throws Exception {
        newFolder();
        company("Åkesson Konsult", "556677-8899");
        ver("2019-12-01", "Insättning", 1930, 10000, 2018, -10000);
        ver("2020-03-01", "Försäljning", 1930, 5000, 3001, -4000, 2611, -1000);
        ver("2020-04-01", "Hyra", 5010, 1500, 1930, -1500);
        File file = dataDir.resolve("year.se").toFile();
        SIEHandler.exportSIE1(file, 2020);

        List<String> lines = lines(file);
        assertEquals(List.of("#FLAGGA 0", "#FORMAT PC8", "#SIETYP 1"), lines.subList(0, 3));
        // Balances are bound to the year. 1930 opens at 10000.00 from the 2019 verification and
        // closes at 10000 + 5000 − 1500 = 13500.00. 2611 opens at 0.00 and closes at -1000.00. The
        // result accounts 3001 and 5010 get #RES lines, and #RAR -1 names the previous year.
        assertTrue(lines.containsAll(List.of("#FNAMN \"Åkesson Konsult\"", "#ORGNR 5566778899",
                "#RAR 0 20200101 20201231", "#RAR -1 20190101 20191231",
                "#IB 0 1930 10000.00", "#UB 0 1930 13500.00", "#IB 0 2018 -10000.00", "#UB 0 2018 -10000.00",
                "#IB 0 2611 0.00", "#UB 0 2611 -1000.00", "#RES 0 3001 -4000.00", "#RES 0 5010 1500.00")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("#KONTO 1930 \"")));
        // SIE1 carries no verifications or transactions, and balance account 1930 gets no #RES
        // line.
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("#VER") || l.startsWith("#TRANS") || l.startsWith("#RES 0 1930")));
    }

    // Import of another program's file; closed year rolls the whole file back
    @Test
    void sieImportFormatsCompanyFieldsAndClosedYear() throws Exception {
        newFolder();
        // An existing company name that the import must leave in place, while the still empty org
        // number is filled from #ORGNR.
        DatabaseManager.saveSetting("company_name", "Befintlig firma");
        // The input mixes forms: a comma decimal (4317,50), a #TRANS with an object list plus date
        // and text, a #BTRANS line, a #TRANS without braces, an #IB line, and a second #VER with
        // no number field.
        File file = sie("other.se", "#FLAGGA 0", "#FORMAT PC8", "#SIETYP 4", "#FNAMN \"Åkesson Bygg\"",
                "#ORGNR 556677-8899", "#KONTO 1510 \"Kundfordringar\"", "#IB 0 1930 500.00",
                "#VER A 1 20180305 \"Faktura 1001\" 20180306", "{",
                "   #TRANS 1510 {} 4317,50", "   #TRANS 3001 {\"1\" \"100\"} -3454.00 20180305 \"Konsult\"",
                "   #BTRANS 3001 {} -3000.00", "   #TRANS 2611 {} -863.50", "   #TRANS 1930 -100.00", "}",
                "#VER \"B\" 20180310 \"Utan nummer\"", "{", "#TRANS 1930 {} 4317.50", "#TRANS 1510 {} -4317.50", "}");

        assertEquals(2, SIEHandler.importSIE(file));
        // Only two verifications are stored, amounts in öre. The #BTRANS line and the brace-less
        // 1930 line leave no rows, so the first entry balances as 431750 = 345400 + 86350.
        assertEquals(List.of("2018-03-05|Faktura 1001|1510:431750:0,2611:0:86350,3001:0:345400",
                "2018-03-10|Utan nummer|1510:0:431750,1930:431750:0"), ledger());
        assertEquals("Befintlig firma", DatabaseManager.getSetting("company_name", ""));
        // The org number is stored as digits only.
        assertEquals("5566778899", DatabaseManager.getSetting("company_org", ""));

        // With 2017 closed, the second file holds an open-year verification first and a
        // closed-year one second. The import throws and the count stays 2, so the earlier 2019
        // verification is rolled back too.
        YearEndService.closeYear(2017);
        File late = sie("closed.se", "#VER A 1 20190101 \"Öppet år\"", "{", "#TRANS 1930 {} 10.00",
                "#TRANS 3001 {} -10.00", "}", "#VER A 2 20170601 \"Stängt år\"", "{", "#TRANS 1930 {} 10.00",
                "#TRANS 3001 {} -10.00", "}");
        assertThrows(SQLException.class, () -> SIEHandler.importSIE(late));
        assertEquals(2, ledger().size());
    }


    // #ADRESS holds contact, street, postal address and phone; the street is the address
    @Test
    void sieImportTakesStreetFromAdress() throws Exception {
        newFolder();
        // Of the four #ADRESS fields, only the second, the street, is expected in company_address.
        SIEHandler.importSIE(sie("adress.se", "#ADRESS \"Kalle Åkesson\" \"Storgatan 1\" \"123 45 Göteborg\" \"031-123456\""));
        assertEquals("Storgatan 1", DatabaseManager.getSetting("company_address", ""));
    }

    /**
     * Renders each verification as date|description|account:debit:credit,... with amounts in öre,
     * ordered by date and then id. The subquery sorts transactions by account number so they reach
     * group_concat in the account order the expected strings use.
     */
    private static List<String> ledger() throws SQLException {
        List<String> out = new ArrayList<>();
        String sql = "SELECT v.date, v.description, group_concat(t.account_number || ':' || t.debit_ore || ':' || t.credit_ore, ',') "
                + "FROM verifications v JOIN (SELECT * FROM transactions ORDER BY account_number) t ON t.verification_id = v.id "
                + "GROUP BY v.id ORDER BY v.date, v.id";
        try (Connection c = DatabaseManager.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
        return out;
    }

    /**
     * Reads the file as IBM437 and drops every #GEN line, so comparisons between exports ignore
     * it.
     */
    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), PC8).stream().filter(l -> !l.startsWith("#GEN")).toList();
    }

    /**
     * Joins the lines with CRLF, encodes them as IBM437 and writes them into dataDir.
     */
    private static File sie(String name, String... lines) throws Exception {
        File file = dataDir.resolve(name).toFile();
        Files.write(file.toPath(), String.join("\r\n", lines).getBytes(PC8));
        return file;
    }

    private static void company(String name, String org) {
        DatabaseManager.saveSetting("company_name", name);
        DatabaseManager.saveSetting("company_org", org);
    }

    /**
     * Each call makes a new temporary directory, so the database there starts without the
     * verifications of earlier folders.
     */
    private static void newFolder() throws Exception {
        useFolder(Files.createTempDirectory("rbs-sie"));
    }

    /**
     * The data folder is chosen by the app.data.path system property; the database is initialized
     * and its tables are set up after the property changes.
     */
    private static void useFolder(Path dir) throws Exception {
        System.setProperty("app.data.path", dir.toString());
        DatabaseManager.initialize();
        DatabaseManager.setupTables();
    }

}
