/*
 * Exercises the bank import path end to end. Statements are written to the test data folder as CSV
 * or XLSX in each bank profile's layout and encoding, then parsed by BankCSVParser or
 * BankXLSXParser. The results go to TransactionMatcher.matchAll, which pairs deposits with unpaid
 * invoices. Row-level failures are read back through BankCSVParser.getLastRowErrors, which the
 * tests expect to reflect the most recent parse of either format. The reconciliation test books
 * vouchers, drives the import view's step 5 through reflection on the FX thread, and reads its
 * figures from nodes found by style class, comparing money in öre via ore(...).
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BankTransaction;
import se.syvolor.ledger.models.BankTransaction.MatchType;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.services.bankimport.BankCSVParser;
import se.syvolor.ledger.services.bankimport.BankProfile;
import se.syvolor.ledger.services.bankimport.BankXLSXParser;
import se.syvolor.ledger.services.bankimport.TransactionMatcher;
import se.syvolor.ledger.ui.views.BankImportView;
import se.syvolor.ledger.utils.Money;

class BankImportJobsTest extends DataFolderTest {

    @Test
    void csvImportMatchesUnpaidInvoice() throws Exception {
        // Net 10000 at 25 % VAT gives an invoice total of 12500, which the 12 500,00 deposit below
        // matches exactly.
        String id = invoice("Kund Alfa", "2024-03-01", 10000);
        // SEB lines use ';' as separator, a space as thousands separator and a decimal comma; the
        // last line has the word tolv as its amount, so it cannot be parsed.
        File file = csv(BankProfile.SEB, "seb.csv",
                "Bokforingsdatum;Valutadatum;Verifikationsnummer;Text/mottagare;Belopp;Saldo",
                "2024-03-18;2024-03-18;5483;Kontorshyra;-4 000,00;50 000,00",
                "2024-03-20;2024-03-20;5484;Kund Alfa;12 500,00;62 500,00",
                "2024-03-21;2024-03-21;5485;Okänd rad;tolv;62 500,00");

        List<BankTransaction> txs = BankCSVParser.parse(file, BankProfile.SEB);
        TransactionMatcher.matchAll(txs);

        // Only the two parseable rows come back; the bad line becomes a row error counted from the
        // header line, so the fourth line of the file reports as 'Rad 4: '.
        assertEquals(2, txs.size());
        assertEquals(1, BankCSVParser.getLastRowErrors().size());
        assertTrue(BankCSVParser.getLastRowErrors().get(0).startsWith("Rad 4: "), BankCSVParser.getLastRowErrors().get(0));
        // The deposit is second in the file but expected at index 0, so results come back newest
        // date first.
        assertEquals(LocalDate.of(2024, 3, 20), txs.get(0).getDate());
        // 12 500,00 kr parses to 1250000 öre and the balance 62 500,00 to 6250000.
        assertEquals(1250000L, ore(txs.get(0).getAmount()));
        assertEquals(6250000L, ore(txs.get(0).getBalance()));
        // An exact match on an unpaid invoice's total is expected to give AUTO and to fill in both
        // the invoice id and its customer name.
        assertEquals(MatchType.AUTO, txs.get(0).getMatchType());
        assertEquals(id, txs.get(0).getMatchedInvoiceId());
        assertEquals("Kund Alfa", txs.get(0).getMatchedInvoiceCustomer());
        // -4 000,00 is an outgoing payment and is expected to get no match.
        assertEquals(-400000L, ore(txs.get(1).getAmount()));
        assertEquals(MatchType.NONE, txs.get(1).getMatchType());
    }

    // Every CSV profile in its own header, separator and encoding
    @Test
    void eachCsvProfileParsesItsOwnStatement() throws Exception {
        // Only CSV profiles are checked here; XLSX is covered by the workbook test.
        for (BankProfile p : BankProfile.values()) {
            if (p.getFileFormat() != BankProfile.FileFormat.CSV) continue;
            // Each statement holds the same two rows, written oldest first, in the profile's own
            // columns, separator and encoding.
            File file = profileStatement(p);
            List<BankTransaction> txs = BankCSVParser.parse(file, p);
            // Profiles without a Saldo column are expected to leave the balance at zero.
            boolean hasSaldo = List.of(p.getExpectedColumns()).contains("Saldo");

            assertEquals(2, txs.size(), p.name());
            // Index 0 is the later row again; 2 000,00 becomes 200000 öre and 10 765,50 becomes
            // 1076550.
            assertEquals(LocalDate.of(2024, 5, 3), txs.get(0).getDate(), p.name());
            // Å and ö read back correctly only if the file is decoded with the encoding it was
            // written in.
            assertEquals("Inbetalning Åsa", txs.get(0).getDescription(), p.name());
            assertEquals(200000L, ore(txs.get(0).getAmount()), p.name());
            assertEquals(hasSaldo ? 1076550L : 0L, ore(txs.get(0).getBalance()), p.name());
            assertEquals(LocalDate.of(2024, 5, 2), txs.get(1).getDate(), p.name());
            assertEquals("Hyra Göteborg", txs.get(1).getDescription(), p.name());
            assertEquals(-123450L, ore(txs.get(1).getAmount()), p.name());
            assertEquals(hasSaldo ? 876550L : 0L, ore(txs.get(1).getBalance()), p.name());
        }
    }


    // Matching rules
    @Test
    void matcherRulesOnAmountDateAndStatus() throws Exception {
        // Each invoice adds 25 % VAT, so the totals are 2500, 2500, 1000, 2000 and 3000 kr; the
        // first two share an amount but differ in invoice date.
        invoice("Kund Beta", "2024-01-10", 2000);
        String closest = invoice("Kund Gamma", "2024-02-20", 2000);
        String later = invoice("Kund Delta", "2024-02-01", 800);
        String old = invoice("Kund Epsilon", "2023-06-01", 1600);
        // The 3000 kr invoice is marked paid below, so it is expected to take no deposit.
        String paid = invoice("Kund Zeta", "2024-02-25", 2400);
        Invoice paidInv = InvoiceActionService.getAllInvoices().stream()
                .filter(i -> i.getId().equals(paid)).findFirst().orElseThrow();
        InvoiceActionService.markAsPaid(paidInv, LocalDate.of(2024, 2, 28));

        // Expected outcomes: 2500.00 and 2500.90 both auto-match the 2500 kr invoice dated nearer
        // the payment; 2502.00 is too far off; 1000 paid before its invoice date and 2000 against
        // a much older invoice are only suggested; 3000 finds no unpaid invoice, and the negative
        // amount is never matched.
        List<BankTransaction> txs = List.of(
                tx("2024-03-01", 2500.00), tx("2024-03-02", 2500.90), tx("2024-03-02", 2502.00),
                tx("2024-01-15", 1000.00), tx("2024-03-01", 2000.00), tx("2024-03-01", 3000.00),
                tx("2024-03-01", -2500.00));
        TransactionMatcher.matchAll(txs);

        assertMatch(txs.get(0), MatchType.AUTO, closest);
        // The same invoice is expected to be auto-matched by more than one transaction.
        assertMatch(txs.get(1), MatchType.AUTO, closest);
        assertMatch(txs.get(2), MatchType.NONE, null);
        assertMatch(txs.get(3), MatchType.SUGGESTED, later);
        assertMatch(txs.get(4), MatchType.SUGGESTED, old);
        assertMatch(txs.get(5), MatchType.NONE, null);
        assertMatch(txs.get(6), MatchType.NONE, null);
    }

    @Test
    void xlsxImportUnderEnglishAndSwedishLocale() throws Exception {
        // The workbook follows the Handelsbanken layout: a title in the first row, a blank row,
        // the header in the third row and data from the fourth.
        File file = dataDir.resolve("handelsbanken.xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            CellStyle dateStyle = wb.createCellStyle();
            // Dates are stored as numeric cells with a date format and amounts as numbers with a
            // grouping format, not as text.
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            CellStyle moneyStyle = wb.createCellStyle();
            moneyStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("#,##0.00"));
            Sheet sheet = wb.createSheet("Kontoutdrag");
            sheet.createRow(0).createCell(0).setCellValue("Kontoutdrag 6123-456 789");
            Row header = sheet.createRow(2);
            String[] cols = BankProfile.HANDELSBANKEN.getExpectedColumns();
            for (int c = 0; c < cols.length; c++) header.createCell(c).setCellValue(cols[c]);
            // Each array holds date, text, amount and balance; the date fills both date columns 0
            // and 1.
            Object[][] rows = {{LocalDate.of(2024, 5, 3), "Leverantör AB", -9000.00, 41000.00},
                    {LocalDate.of(2024, 5, 2), "Inbetalning", 1250.00, 50000.00}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < 2; c++) {
                    row.createCell(c).setCellValue((LocalDate) rows[r][0]);
                    row.getCell(c).setCellStyle(dateStyle);
                }
                row.createCell(2).setCellValue((String) rows[r][1]);
                for (int c = 3; c < 5; c++) {
                    // c - 1 maps column 3 to the amount at index 2 and column 4 to the balance at
                    // index 3.
                    row.createCell(c).setCellValue((Double) rows[r][c - 1]);
                    row.getCell(c).setCellStyle(moneyStyle);
                }
            }
            // A totals line with text only, expected to be skipped without a row error.
            sheet.createRow(6).createCell(2).setCellValue("Summa");
            // A row with a text date and a non-numeric amount; sheet index 7 is reported as 'Rad
            // 8: ', one-based like the spreadsheet.
            Row bad = sheet.createRow(7);
            bad.createCell(0).setCellValue("2024-05-04");
            bad.createCell(3).setCellValue("okänt");
            wb.write(out);
        }

        // The default locale is switched to check that reading numbers and dates does not depend
        // on it; the finally block restores it for later tests.
        Locale original = Locale.getDefault();
        try {
            for (Locale locale : List.of(Locale.ENGLISH, Locale.of("sv", "SE"))) {
                Locale.setDefault(locale);
                List<BankTransaction> txs = BankXLSXParser.parse(file, BankProfile.HANDELSBANKEN);
                assertEquals(2, txs.size(), locale.toString());
                assertEquals(LocalDate.of(2024, 5, 3), txs.get(0).getDate(), locale.toString());
                assertEquals("Leverantör AB", txs.get(0).getDescription(), locale.toString());
                assertEquals(-900000L, ore(txs.get(0).getAmount()), locale.toString());
                assertEquals(4100000L, ore(txs.get(0).getBalance()), locale.toString());
                assertEquals(LocalDate.of(2024, 5, 2), txs.get(1).getDate(), locale.toString());
                assertEquals(125000L, ore(txs.get(1).getAmount()), locale.toString());
                // Row errors from the XLSX parse are expected from BankCSVParser.getLastRowErrors.
                assertEquals(1, BankCSVParser.getLastRowErrors().size(), locale.toString());
                assertTrue(BankCSVParser.getLastRowErrors().get(0).startsWith("Rad 8: "), locale.toString());
            }
        } finally {
            Locale.setDefault(original);
        }
        // autoDetectBank is expected to recognise the workbook as Handelsbanken, and
        // BankCSVParser.parse to return the same two rows for it.
        assertEquals(BankProfile.HANDELSBANKEN, BankCSVParser.autoDetectBank(file));
        assertEquals(2, BankCSVParser.parse(file, BankProfile.HANDELSBANKEN).size());
    }

    @Test
    void reconciliationFiguresAgainstBook() throws Exception {
        // The expected book figure of 58045 kr equals the 1930 entries 50000 + 12345 - 4000 - 300;
        // the cash sale dated after the statement's newest row is left out.
        Node step = reconcile();

        assertEquals(5804500L, cardOre(step, "reconciliation-card-book"));
        // The bank figure is the newest row's balance, 59 495,00, and the difference is 59495 -
        // 58045 = 1450 kr.
        assertEquals(5949500L, cardOre(step, "reconciliation-card-bank"));
        assertEquals(145000L, cardOre(step, "reconciliation-card-diff"));

        // The book-only table holds one row, the 300 kr bank fee, which has no bank line; record
        // component 1 is its date text and component 3 its amount.
        List<List<Object>> book = new ArrayList<>();
        for (Object item : table(step, false)) book.add(recordValues(item));
        assertEquals(1, book.size());
        assertEquals("2023-06-14", book.get(0).get(1));
        assertEquals(-30000L, ore((Double) book.get(0).get(3)));
        // The 1 150,00 Swish deposit has no booked entry, so it appears among the bank rows.
        assertTrue(table(step, true).stream()
                .anyMatch(o -> ore(((BankTransaction) o).getAmount()) == 115000L));

        // Books 59495 on 1940 and makes 1940 the bank account, so book and bank agree and the ok
        // card shows a zero difference.
        ver("2023-06-05", "Insättning sparkonto", 1940, 59495, 2010, -59495);
        DatabaseManager.saveSetting("bank_account", "1940");
        // The finally block restores 1930 so later tests and later reconcile calls see the
        // original account.
        try {
            step = reconcile();
            assertEquals(5949500L, cardOre(step, "reconciliation-card-book"));
            assertEquals(0L, cardOre(step, "reconciliation-card-ok"));
            // table returns an empty list when there is no non-empty book table.
            assertEquals(List.of(), table(step, false));
        } finally {
            DatabaseManager.saveSetting("bank_account", "1930");
        }
    }


    /**
     * Builds the reconciliation step from a fixed SEB statement and returns the view's root node.
     */
    private static Node reconcile() throws Exception {
        // The vouchers are booked only while recon.csv does not yet exist, so a second call in the
        // same data folder does not book them twice.
        if (!Files.exists(dataDir.resolve("recon.csv"))) {
            ver("2023-06-01", "Insättning", 1930, 50000, 2010, -50000);
            ver("2023-06-10", "Inbetalning kund", 1930, 12345, 1510, -12345);
            ver("2023-06-12", "Hyra juni", 5010, 4000, 1930, -4000);
            ver("2023-06-14", "Bankavgift", 6570, 300, 1930, -300);
            ver("2023-06-20", "Kontantförsäljning", 1930, 999, 3001, -999);
        }
        File file = csv(BankProfile.SEB, "recon.csv",
                "Bokforingsdatum;Valutadatum;Verifikationsnummer;Text/mottagare;Belopp;Saldo",
                "2023-06-15;2023-06-15;7003;Swish in;1 150,00;59 495,00",
                "2023-06-13;2023-06-13;7002;Hyra;-4 000,00;58 345,00",
                "2023-06-10;2023-06-10;7001;Kund;12 345,00;62 345,00");
        List<BankTransaction> txs = BankCSVParser.parse(file, BankProfile.SEB);
        TransactionMatcher.matchAll(txs);
        // The view is built on the FX thread through Fx.call, and the parsed list is put into its
        // private importedTransactions field before step 5 is shown.
        BankImportView view = Fx.call(BankImportView::new);
        Field f = BankImportView.class.getDeclaredField("importedTransactions");
        f.setAccessible(true);
        f.set(view, txs);
        // The private step method runs on the FX thread too, after the field has been set.
        return Fx.call(() -> {
            Method m = BankImportView.class.getDeclaredMethod("showStep5Reconciliation");
            m.setAccessible(true);
            m.invoke(view);
            return view.getView();
        });
    }

    /**
     * Requires exactly one node with the style class; its second child must be a Label whose text
     * Money.parseOre turns into öre.
     */
    private static long cardOre(Node step, String cardClass) {
        List<Node> cards = find(step, cardClass);
        assertEquals(1, cards.size(), cardClass);
        return Money.parseOre(((Label) ((Pane) cards.get(0)).getChildren().get(1)).getText());
    }

    /**
     * Depth-first search by style class that includes the root; a ScrollPane's content is reached
     * through getContent instead of its children list.
     */
    private static List<Node> find(Node root, String styleClass) {
        List<Node> found = new ArrayList<>();
        if (root.getStyleClass().contains(styleClass)) found.add(root);
        if (root instanceof ScrollPane sp) {
            if (sp.getContent() != null) found.addAll(find(sp.getContent(), styleClass));
        } else if (root instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) found.addAll(find(child, styleClass));
        }
        return found;
    }

    /**
     * Returns a copy of the first non-empty reconciliation table whose first item is a
     * BankTransaction, or is not one when bankRows is false; empty tables are never returned.
     */
    private static List<Object> table(Node step, boolean bankRows) {
        for (Node n : find(step, "reconciliation-table")) {
            List<?> items = ((TableView<?>) n).getItems();
            if (!items.isEmpty() && (items.get(0) instanceof BankTransaction) == bankRows) return new ArrayList<>(items);
        }
        return List.of();
    }

    /**
     * Reads each record component through its accessor, in declaration order; setAccessible allows
     * records that are not public.
     */
    private static List<Object> recordValues(Object record) throws Exception {
        List<Object> values = new ArrayList<>();
        for (RecordComponent rc : record.getClass().getRecordComponents()) {
            rc.getAccessor().setAccessible(true);
            values.add(rc.getAccessor().invoke(record));
        }
        return values;
    }

    /**
     * Writes the two-row statement oldest first, with a title line before the header when the
     * profile has metadata headers, joined with CRLF and encoded in the profile's charset.
     */
    private static File profileStatement(BankProfile p) throws Exception {
        String sep = p.getSeparator();
        String[] cols = p.getExpectedColumns();
        List<String> lines = new ArrayList<>();
        if (p.hasMetadataHeaders()) lines.add("Kontoutdrag " + p.getDisplayName());
        lines.add(String.join(sep, cols));
        lines.add(line(cols, sep, "2024-05-02", "Hyra Göteborg", "-1 234,50", "8 765,50"));
        lines.add(line(cols, sep, "2024-05-03", "Inbetalning Åsa", "2 000,00", "10 765,50"));
        File file = dataDir.resolve("profile-" + p.name() + ".csv").toFile();
        Files.write(file.toPath(), String.join("\r\n", lines).getBytes(Charset.forName(p.getEncoding())));
        return file;
    }

    /**
     * Fills each column by its lower-cased name: names with dat or dag get the date, belopp the
     * amount, saldo the balance, valuta SEK, names with nummer 5501, and any other the text.
     */
    private static String line(String[] cols, String sep, String date, String text, String amount, String saldo) {
        List<String> cells = new ArrayList<>();
        for (String col : cols) {
            String n = col.toLowerCase();
            String v = n.contains("dat") || n.contains("dag") ? date : n.equals("belopp") ? amount
                    : n.equals("saldo") ? saldo : n.equals("valuta") ? "SEK" : n.contains("nummer") ? "5501" : text;
            // Cells containing the separator are quoted; for example, with a comma separator the
            // amount -1 234,50 is written inside double quotes.
            cells.add(v.contains(sep) ? "\"" + v + "\"" : v);
        }
        return String.join(sep, cells);
    }

    /**
     * Overwrites the named file with the lines joined by CRLF in the profile's encoding.
     */
    private static File csv(BankProfile p, String name, String... lines) throws Exception {
        File file = dataDir.resolve(name).toFile();
        Files.write(file.toPath(), String.join("\r\n", lines).getBytes(Charset.forName(p.getEncoding())));
        return file;
    }

    /**
     * Creates an invoice with one row at 25 % VAT and a due date 30 days on, and returns its id as
     * a string; for example, net 2000 gives VAT 500 and a total of 2500.
     */
    private static String invoice(String customer, String date, double net) throws Exception {
        double vat = net * 0.25;
        LocalDate d = LocalDate.parse(date);
        InvoiceCreationService.InvoiceData data = new InvoiceCreationService.InvoiceData(0, customer,
                "Storgatan 1", "", d, d.plusDays(30), "30 dagar", net, vat, net + vat,
                false, 0, false, 0, net + vat, 0);
        return String.valueOf(InvoiceCreationService.createInvoice(data,
                List.of(new InvoiceRow(0, 0, "Konsulttjänst", 1, net, 0.25))));
    }


    /**
     * A statement line with fixed text and a zero balance, for feeding the matcher directly.
     */
    private static BankTransaction tx(String date, double amount) {
        return new BankTransaction(LocalDate.parse(date), "Inbetalning", amount, 0);
    }

    /**
     * A null invoiceId asserts that no invoice was matched.
     */
    private static void assertMatch(BankTransaction tx, MatchType type, String invoiceId) {
        assertEquals(type, tx.getMatchType(), tx.toString());
        if (invoiceId == null) assertNull(tx.getMatchedInvoiceId(), tx.toString());
        else assertEquals(invoiceId, tx.getMatchedInvoiceId(), tx.toString());
    }

}
