/*
 * Tests the overview page and the dashboard sums. For the whole class, a local HTTP server answers
 * every request with 404 and counts it, and the update.check.url system property points at it. One
 * test books a small year of verifications and two invoices to a private customer, then polls the
 * overview's card labels until they load and compares them with expected figures. The other writes
 * rows straight into the database using the legacy krona columns and checks the sums that read
 * them.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.ui.views.OverviewView;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;

class OverviewJobsTest extends DataFolderTest {

    /**
     * Fixed when the class loads, so all bookings and the VAT range use the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private static HttpServer noUpdates;
    private static final AtomicInteger checks = new AtomicInteger();

    @BeforeAll
    static void startUpdateServer() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address; each response is sent
        // with no body, length −1.
        noUpdates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noUpdates.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            checks.incrementAndGet();
        });
        noUpdates.start();
        System.setProperty("update.check.url",
            "http://127.0.0.1:" + noUpdates.getAddress().getPort() + "/version.json");
    }

    @AfterAll
    static void stopUpdateServer() throws Exception {
        // Gives the update check up to about 10 seconds to arrive before the property is cleared
        // and the server is stopped; the count is not asserted.
        for (int i = 0; i < 100 && checks.get() == 0; i++) Thread.sleep(100);
        System.clearProperty("update.check.url");
        noUpdates.stop(0);
    }

    @Test
    void overviewCardsShowTheYearsFiguresForASmallSetOfBookings() throws Exception {
        VerificationService.saveVerification(TODAY, "Kontorsmaterial", List.of(
            new TransactionRow(6110, "Kontorsmaterial", 800, 0),
            new TransactionRow(2641, "Ingående moms", 200, 0),
            new TransactionRow(1930, "Företagskonto", 0, 1000)));
        // A 500 kr sale at 12 % VAT, with 60 kr of output VAT.
        VerificationService.saveVerification(TODAY, "Bokförsäljning 12 %", List.of(
            new TransactionRow(1930, "Företagskonto", 560, 0),
            new TransactionRow(3002, "Försäljning", 0, 500),
            new TransactionRow(2621, "Utgående moms 12 %", 0, 60)));
        // Reverse charge: 250 kr of VAT on both the input side (2645) and the output side (2614).
        VerificationService.saveVerification(TODAY, "Tjänst från EU", List.of(
            new TransactionRow(4535, "Tjänst från EU", 1000, 0),
            new TransactionRow(2645, "Beräknad ingående moms", 250, 0),
            new TransactionRow(2614, "Utgående moms omvänd", 0, 250),
            new TransactionRow(1930, "Företagskonto", 0, 1000)));
        // Dated last year, so its 5000 kr must stay out of this year's figures.
        VerificationService.saveVerification(LocalDate.of(TODAY.getYear() - 1, 6, 1), "Fjolårets försäljning",
            List.of(new TransactionRow(1930, "Företagskonto", 5000, 0),
                new TransactionRow(3001, "Försäljning", 0, 5000)));
        int customer = personCustomer("Privatkund Svensson");
        invoice(customer, 1000, false, 0);
        // The RUT invoice has 2000 kr net, 500 kr VAT and a 1250 kr deduction; it is marked paid
        // today.
        String rut = String.valueOf(invoice(customer, 2000, true, 1250));
        InvoiceActionService.markAsPaid(InvoiceActionService.getAllInvoices().stream()
            .filter(i -> i.getId().equals(rut)).findFirst().orElseThrow(), TODAY);

        OverviewView view = Fx.call(OverviewView::new);
        Fx.run(view::refresh);
        Parent root = (Parent) view.getView().getContent();
        List<String> cards = null;
        // Waits up to about 20 seconds, 200 tries of 100 ms, until the second card is no longer 0
        // kr and the reminders box is visible.
        for (int i = 0; i < 200; i++) {
            cards = Fx.call(() -> root.lookupAll(".card-value").stream().map(n -> ((Label) n).getText()).toList());
            if (!cards.get(1).equals(Money.krFromKr(0)) && Fx.call(() -> root.lookup(".reminders-box").isVisible())) break;
            Thread.sleep(100);
        }
        // 610 = output VAT 60 + 250 + 250 + 500, the last two being the invoices' 25 %, minus
        // input VAT 200 + 250.
        assertEquals(610, VATDeclarationService.calculateVAT(TODAY.withDayOfYear(1), TODAY).getNetPayable(), 0.001);
        // 3500 matches this year's sales of 500 + 1000 + 2000, 1800 matches 800 + 1000 of costs,
        // and 1700 is their difference. The last two cards each show one item of 1250 kr, the RUT
        // invoice's deduction.
        assertEquals(List.of(Money.krFromKr(3500), Money.krFromKr(1800), Money.krFromKr(1700), Money.krFromKr(610),
            Lang.get("overview.countAndAmount", "1", Money.amountFromKr(1250)),
            Lang.get("overview.countAndAmount", "1", Money.amountFromKr(1250))), cards);
    }

    @Test
    void sumsReadLegacyKronaRowsAndCountOnlyThisYearWhereAsked() throws Exception {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement v = c.prepareStatement("INSERT INTO verifications (id, date, description) VALUES (?, ?, 'Äldre')");
             PreparedStatement t = c.prepareStatement("INSERT INTO transactions (verification_id, account_number, "
                 + "debit, credit, debit_ore, credit_ore) VALUES (?, 1630, ?, ?, ?, ?)")) {
            // Each row is {id, date, debit kr, credit kr, debit öre, credit öre}: 9001 has only a
            // krona debit of 100.50, 9002 only an öre credit of 2500, and 9003 a krona debit of 40
            // dated 31 December last year.
            Object[][] rows = { {9001, TODAY, 100.50, 0.0, 0L, 0L}, {9002, TODAY, 0.0, 0.0, 0L, 2500L},
                {9003, LocalDate.of(TODAY.getYear() - 1, 12, 31), 40.0, 0.0, 0L, 0L} };
            for (Object[] r : rows) {
                v.setInt(1, (Integer) r[0]);
                v.setString(2, r[1].toString());
                v.executeUpdate();
                t.setInt(1, (Integer) r[0]);
                t.setDouble(2, (Double) r[2]);
                t.setDouble(3, (Double) r[3]);
                t.setLong(4, (Long) r[4]);
                t.setLong(5, (Long) r[5]);
                t.executeUpdate();
            }
        }
        // Krona values count where the öre columns are zero: 100.50 − 25 + 40 = 115.50 over all
        // dates, and 75.50 for the current year, which leaves out 9003.
        assertEquals(100.50 - 25 + 40, DashboardService.calculateSum(1630, 1630), 0.001);
        assertEquals(100.50 - 25, DashboardService.calculateSumCurrentYear(1630, 1630), 0.001);
    }

    /**
     * Inserts a private customer (is_company 0) with a fixed personal number and returns its
     * generated id.
     */
    private static int personCustomer(String name) throws Exception {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO customers (name, personal_number, is_company) "
                 + "VALUES (?, '19800101-1234', 0)", PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Invoices at 25 % VAT, and the amount to pay is the total minus RUT; for example, net 2000
     * gives VAT 500, a total of 2500 and 1250 to pay with a 1250 deduction. Returns the invoice
     * id.
     */
    private static int invoice(int customer, double net, boolean rutWork, double rut) throws Exception {
        double vat = net * 0.25;
        return InvoiceCreationService.createInvoice(new InvoiceCreationService.InvoiceData(customer,
                "Privatkund Svensson", "Gatan 1", "19800101-1234", TODAY, TODAY.plusDays(30), "30 dagar",
                net, vat, net + vat, rutWork, rut, false, 0, net + vat - rut, rut),
            List.of(new InvoiceRow(0, 0, rutWork ? "Städning" : "Rådgivning", 1, net, 0.25, rutWork)));
    }
}
