/*
 * Serves a version document from a local HTTP server and checks how
 * UpdateCheckService.checkForUpdate reads it: newer versions, fiscal criticality, and failing or
 * malformed replies. The test points the service at the server through the update.check.url system
 * property. Each test sets the status and body with serve before calling the service. The handler
 * reads these fields on its own thread, so they are volatile. The last test books real invoices
 * and drives StartView on the FX thread. It then checks the overdue list, the update banner and
 * the activity list.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.ui.views.StartView;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;

class UpdateCheckTest extends DataFolderTest {

    private static HttpServer server;
    /**
     * Written by the test thread in serve and read by the server's handler thread; volatile makes
     * each new value visible to the handler.
     */
    private static volatile int status = 200;
    private static volatile String reply = "";

    @BeforeAll
    static void startUpdateServer() throws Exception {
        // Port 0 makes the OS choose a free port, so the real port must be read back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, not the character count, so
            // non-ASCII replies are still sent whole.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set after start so the URL carries the port that was actually bound.
        System.setProperty("update.check.url",
            "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
    }

    @AfterAll
    static void stopUpdateServer() {
        // Cleared before stopping so nothing later in the run can reach the stopped server.
        System.clearProperty("update.check.url");
        server.stop(0);
    }

    @Test
    void newerVersionIsOfferedAndIsCriticalOnlyWithLaterFiscalRules() {
        LocalDate confirmed = FiscalConstants.CONFIRMED_THROUGH;
        // A fiscal date one day past CONFIRMED_THROUGH makes the update critical.
        serve(200, json("1.1.0", confirmed.plusDays(1).toString()));
        UpdateCheckService.UpdateInfo info = UpdateCheckService.checkForUpdate();
        assertNotNull(info);
        assertEquals("1.1.0", info.getLatestVersion());
        assertEquals("http://127.0.0.1/download", info.getDownloadUrl());
        assertEquals("Ny version", info.getMessage());
        assertTrue(info.isFiscalCritical());

        // An equal date is not critical, so only a strictly later date counts.
        serve(200, json("1.1.0", confirmed.toString()));
        assertFalse(UpdateCheckService.checkForUpdate().isFiscalCritical());

        // An older version yields no update at all, even with a fiscal date a year later.
        serve(200, json("1.0.0", confirmed.plusYears(1).toString()));
        assertNull(UpdateCheckService.checkForUpdate());
    }

    @Test
    void failingOrOddAnswersNeverBreakTheCheck() {
        // The body would be a valid newer version, so the null shows that a non-200 status alone
        // rejects the reply.
        serve(404, json("2.0.0", "2099-12-31"));
        assertNull(UpdateCheckService.checkForUpdate());
        serve(200, "{\"downloadUrl\":\"http://127.0.0.1/download\"}");
        assertNull(UpdateCheckService.checkForUpdate());
        serve(200, "not json");
        assertNull(UpdateCheckService.checkForUpdate());
        // A two-part version is still accepted, and a date not in ISO form makes the update
        // non-critical instead of failing the check.
        serve(200, json("1.2", "31/12/2099"));
        UpdateCheckService.UpdateInfo info = UpdateCheckService.checkForUpdate();
        assertEquals("1.2", info.getLatestVersion());
        assertFalse(info.isFiscalCritical());
    }

    @Test
    void startPageListsOverdueInvoicesWithVatAndShowsTheUpdateBanner() throws Exception {
        LocalDate today = LocalDate.now();
        // Due ten days ago, so it must appear as ten days overdue; the invoice due today must not
        // be listed.
        int overdue = invoice("Förfallen Kund AB", today.minusDays(30), today.minusDays(10));
        invoice("Förfaller Idag AB", today.minusDays(20), today);
        int bookedVerification = verificationOf(overdue);
        serve(200, json("1.1.0", FiscalConstants.CONFIRMED_THROUGH.toString()));

        StartView view = Fx.call(StartView::new);
        Fx.run(view::refresh);
        Parent root = (Parent) view.getView().getContent();
        // await treats null as not ready, so the probe maps false to null; it also waits for more
        // than one activity row.
        await(() -> !root.lookupAll(".start-overdue-item").isEmpty()
            && root.lookup(".update-banner").isVisible()
            && root.lookupAll(".start-activity-item").size() > 1 ? true : null);

        Map<String, List<String>> rows = Fx.call(() -> {
            Map<String, List<String>> out = new HashMap<>();
            for (Node row : root.lookupAll(".start-overdue-item")) {
                // Each overdue row is an HBox of Labels: index 0 is the customer name, and indices
                // 1 and 2 are the overdue text and the amount.
                List<String> labels = ((HBox) row).getChildren().stream().map(n -> ((Label) n).getText()).toList();
                out.put(labels.get(0), labels.subList(1, 3));
            }
            return out;
        });
        assertEquals(Map.of("Förfallen Kund AB",
            List.of(Lang.get("start.overdue.daysOverdue", "10"), Money.krHeltalFromKr(1250.0))), rows);
        assertEquals(Lang.get("start.update.newVersion", "1.1.0"),
            Fx.call(() -> ((Label) root.lookup(".update-banner-title")).getText()));
        assertTrue(Fx.call(() -> root.lookupAll(".start-activity-item").stream()
            .anyMatch(row -> ((HBox) row).getChildren().stream()
                .anyMatch(n -> ("#" + bookedVerification).equals(((Label) n).getText())))));
    }

    /**
     * Both fields are set before each check, so the next request gets this code and body.
     */
    private static void serve(int code, String body) {
        status = code;
        reply = body;
    }

    /**
     * The values are inserted without escaping, so callers pass plain strings; download URL and
     * message stay fixed so the tests can assert them.
     */
    private static String json(String latest, String fiscalThrough) {
        return "{\n  \"latest\": \"" + latest + "\",\n  \"downloadUrl\": \"http://127.0.0.1/download\",\n"
            + "  \"message\": \"Ny version\",\n  \"fiscalRulesConfirmedThrough\": \"" + fiscalThrough + "\"\n}";
    }

    /**
     * Inserts a company customer directly, reads its generated id and creates an invoice with one
     * row: 1 × 1000 at rate 0.25 gives the 250 VAT and the 1250 total passed here.
     */
    private static int invoice(String customer, LocalDate date, LocalDate due) throws Exception {
        int customerId;
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO customers (name, is_company) VALUES (?, 1)",
                 PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, customer);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                customerId = rs.getInt(1);
            }
        }
        return InvoiceCreationService.createInvoice(new InvoiceCreationService.InvoiceData(customerId, customer,
                "Gatan 1", null, date, due, "30 dagar", 1000, 250, 1250, false, 0, false, 0, 1250, 0),
            List.of(new InvoiceRow(0, 0, "Konsulttimme", 1, 1000, 0.25)));
    }

    private static int verificationOf(int invoiceId) throws Exception {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT id FROM verifications WHERE description LIKE ?")) {
            // Matches the verification whose description starts with "Faktura <id> -"; the first
            // match is returned.
            ps.setString(1, "Faktura " + invoiceId + " -%");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                return rs.getInt(1);
            }
        }
    }

    /**
     * Polls the probe on the FX thread every 100 ms until it returns non-null, and fails after 20
     * seconds.
     */
    private static void await(Callable<Object> probe) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (Fx.call(probe) == null) {
            assertTrue(System.currentTimeMillis() < end, "start page did not load");
            Thread.sleep(100);
        }
    }
}
