/*
 * Checks the report services against a fixed ledger: the income statement shown in ReportsView and
 * written to PDF, the balance sheet at two dates, and an account statement with an opening
 * balance. The ledger is booked once for the class and spans late 2021, 2022 and early 2023. The
 * 2022 period must therefore leave out the entries on either side, while balances carry the 2021
 * ones forward. Amounts are compared in öre as long values, so half-krona sums compare exactly.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.Label;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.reports.PDFReportGenerator;
import se.syvolor.ledger.ui.views.ReportsView;
import se.syvolor.ledger.utils.Money;

class ReportJobsTest extends DataFolderTest {

    private static final LocalDate FROM = LocalDate.of(2022, 1, 1);
    private static final LocalDate TO = LocalDate.of(2022, 12, 31);

    @BeforeAll
    static void ledger() throws Exception {
        // Each entry takes a date, a text and account–amount pairs whose amounts sum to zero. The
        // 2021 and 2023 entries lie outside the 2022 period and test its bounds.
        ver("2021-12-31", "Insättning", 1930, 20000, 2018, -20000);
        ver("2021-12-31", "Försäljning december", 1930, 1000, 3001, -1000);
        ver("2022-03-10", "Försäljning konsult", 1930, 50000, 3001, -40000, 2611, -10000);
        ver("2022-04-15", "Inköp material", 4010, 8000, 2640, 2000, 1930, -10000);
        ver("2022-05-20", "Hyra", 5010, 6000.50, 1930, -6000.50);
        ver("2023-01-02", "Försäljning januari", 1930, 700, 3001, -700);
    }

    @Test
    void incomeStatementOnScreenAndAsPdf() throws Exception {
        ReportsView view = Fx.call(ReportsView::new);
        // The label text is read before the refresh, so the wait below can tell when it changes.
        Label profit = (Label) field(view, "profitLabel");
        String before = Fx.call(profit::getText);
        // refreshIncomeStatement is private and is called by name. Its result reaches the labels
        // later, so the test polls for it.
        Fx.run(() -> invoke(view, "refreshIncomeStatement", FROM, TO));
        // Revenue of 40 000 (only the 2022 sale on 3001) minus costs of 8 000 on 4010 and 6 000,50
        // on 5010 gives 25 999,50 kr.
        assertEquals(2599950L, awaitOre(profit, before));
        assertEquals(4000000L, Money.parseOre(Fx.call(((Label) field(view, "revenueLabel"))::getText)));
        assertEquals(1400050L, Money.parseOre(Fx.call(((Label) field(view, "costsLabel"))::getText)));

        // Revenue accounts carry credit amounts, so their sum is negative and is negated here.
        double revenue = -(Double) invoke(view, "calculateSum", 3000, 3999, FROM, TO);
        double costs = (Double) invoke(view, "calculateSum", 4000, 8999, FROM, TO);
        Path pdf = PDFReportGenerator.generateIncomeStatementPDF(revenue, costs, revenue - costs, FROM, TO);

        // The PDF must be written inside the test's data folder.
        assertTrue(pdf.startsWith(dataDir), pdf.toString());
        String text = pdfText(pdf);
        assertTrue(text.contains("2022-01-01 till 2022-12-31"), text);
        // Amounts use a space as thousands separator and a comma before the öre.
        assertTrue(text.contains("40 000,00 kr"), text);
        assertTrue(text.contains("14 000,50 kr"), text);
        assertTrue(text.contains("25 999,50 kr"), text);
    }


    private static void useFolder(Path dir) throws Exception {
        System.setProperty("app.data.path", dir.toString());
        DatabaseManager.initialize();
        DatabaseManager.setupTables();
    }

    @Test
    void balanceSheetAtYearEndAndBeforeTheSale() throws Exception {
        // At year end 1930 holds 20 000 + 1 000 + 50 000 − 10 000 − 6 000,50 = 54 999,50.
        // Liabilities are the 10 000 on 2611 less the 2 000 on 2640. Equity is the 20 000 on 2018
        // plus 26 999,50 of profit, which includes the December 2021 sale.
        BalanceSheetService.BalanceSheetResult end = BalanceSheetService.calculateBalanceSheet(TO);
        assertEquals(List.of(5499950L), ore(end.getAssets().values()));
        assertEquals(List.of(800000L), ore(end.getLiabilities().values()));
        assertEquals(List.of(2000000L, 2699950L), ore(end.getEquityDetails().values()));
        assertEquals(5499950L, ore(end.getTotalAssets()));
        // Assets must equal liabilities plus equity.
        assertEquals(ore(end.getTotalAssets()), ore(end.getTotalLiabilities() + end.getEquity()));

        // The day before the March sale only the two 2021 entries count: 21 000 in assets, with
        // the 1 000 sale as the equity result.
        BalanceSheetService.BalanceSheetResult early = BalanceSheetService.calculateBalanceSheet(LocalDate.of(2022, 3, 9));
        assertEquals(2100000L, ore(early.getTotalAssets()));
        assertEquals(0L, ore(early.getTotalLiabilities()));
        assertEquals(List.of(2000000L, 100000L), ore(early.getEquityDetails().values()));
    }

    @Test
    void accountStatementWithOpeningBalance() throws Exception {
        // From April the first row is an opening balance of 71 000 (both 2021 entries and the
        // March sale), followed by the April purchase and the May rent.
        AccountStatementService.AccountStatement st =
                AccountStatementService.getAccountStatement(1930, LocalDate.of(2022, 4, 1), TO);
        List<AccountStatementService.Transaction> rows = st.getTransactions();
        assertEquals(3, rows.size());
        assertEquals(List.of(7100000L, -1000000L, -600050L), rows.stream().map(r -> ore(r.getAmount())).toList());
        assertEquals(List.of(7100000L, 6100000L, 5499950L), rows.stream().map(r -> ore(r.getBalance())).toList());
        assertEquals(List.of("2022-04-01", "2022-04-15", "2022-05-20"), rows.stream().map(r -> r.getDate()).toList());
        // The opening row has no verification behind it, which shows as id 0, and it is dated at
        // the period start.
        assertEquals(0, rows.get(0).getVerificationId());
        assertEquals(5499950L, ore(st.getBalance()));
        assertFalse(st.getAccountName().isBlank());

        // A month with no entries still yields the opening row and the carried balance.
        AccountStatementService.AccountStatement quiet =
                AccountStatementService.getAccountStatement(1930, LocalDate.of(2022, 6, 1), LocalDate.of(2022, 6, 30));
        assertEquals(1, quiet.getTransactions().size());
        assertEquals(5499950L, ore(quiet.getBalance()));

        // An account with no bookings gives no rows at all and a zero balance.
        AccountStatementService.AccountStatement unused =
                AccountStatementService.getAccountStatement(1940, FROM, TO);
        assertTrue(unused.getTransactions().isEmpty());
        assertEquals(0L, ore(unused.getBalance()));
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), and returns the first text that
     * differs from the earlier one, parsed to öre.
     */
    private static long awaitOre(Label label, String before) throws Exception {
        for (int i = 0; i < 100; i++) {
            String text = Fx.call(label::getText);
            if (!text.equals(before)) return Money.parseOre(text);
            Thread.sleep(100);
        }
        throw new AssertionError("income statement labels were not updated");
    }

    private static String pdfText(Path pdf) throws Exception {
        assertTrue(Files.size(pdf) > 0);
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            // The amount formatting can produce non-breaking spaces. They become plain spaces so
            // the contains checks match.
            return new PDFTextStripper().getText(doc).replace('\u00A0', ' ');
        }
    }

    /**
     * Calls a private method by name, taking the first declared method whose parameter count
     * matches. Parameter types are not checked, so overloads with the same count are ambiguous.
     * Any failure is rethrown unchecked.
     */
    private static Object invoke(Object target, String name, Object... args) {
        try {
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }



    /**
     * Turns each krona amount into öre, so the lists compare as exact longs.
     */
    private static List<Long> ore(java.util.Collection<Double> values) {
        return values.stream().map(ReportJobsTest::ore).toList();
    }
}
