/*
 * Drives supplier-side bookings through QuickBookingDialog and SupplierInvoiceService, and checks
 * the resulting verifications as net öre amounts per account. quick fills in and submits the
 * dialog without showing it, finding controls by type, grid row and style class. net sums a
 * verification's rows by account, and open looks up an unpaid pending invoice by its description.
 * In these tests, pending invoices are credited to 2440 when registered and debited there on
 * payment, with any exchange difference booked on its own account.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.ui.dialogs.QuickBookingDialog;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.RegelBrott;

class SupplierInvoiceJobsTest extends DataFolderTest {

    /**
     * Sums debit minus credit in öre per account for one verification, so debits read positive and
     * credits negative.
     */
    private static Map<Integer, Long> net(int verificationId) throws SQLException {
        Map<Integer, Long> net = new TreeMap<>();
        for (LedgerService.TransactionRowData r : LedgerService.getTransactions(String.valueOf(verificationId)).getRows()) {
            net.merge(r.getAccountNumber(), r.getDebitOre() - r.getCreditOre(), Long::sum);
        }
        return net;
    }

    /**
     * First unpaid pending invoice with exactly this description, or null once it has been paid.
     */
    private static SupplierInvoiceService.PendingInvoice open(String description) throws SQLException {
        return SupplierInvoiceService.getOpenPendingInvoices().stream()
                .filter(p -> p.getDescription().equals(description)).findFirst().orElse(null);
    }

    /**
     * Flattens the node tree depth-first, parent before children; a ScrollPane is entered through
     * its content rather than its children.
     */
    private static List<Node> nodes(Node n) {
        List<Node> out = new ArrayList<>();
        out.add(n);
        if (n instanceof ScrollPane s) {
            out.addAll(nodes(s.getContent()));
        } else if (n instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> out.addAll(nodes(c)));
        }
        return out;
    }

    /**
     * First node of the given type placed in a GridPane at the given row. Nodes without a row
     * index get null from getRowIndex and never match.
     */
    private static <T> T at(List<Node> nodes, Class<T> type, int row) {
        return nodes.stream().filter(n -> type.isInstance(n) && n.getParent() instanceof GridPane
                && Integer.valueOf(row).equals(GridPane.getRowIndex(n))).map(type::cast).findFirst().orElseThrow();
    }

    /**
     * Opens the quick-booking dialog and picks the template by its translated name. It fills in
     * date, amount, the VAT box and, when a currency is given, currency and rate, then presses the
     * green button and returns the verification id the dialog saved.
     */
    @SuppressWarnings("unchecked")
    private static int quick(int template, String date, String amount, boolean vat, String currency, String rate)
            throws Exception {
        // Marked as already shown before the dialog is built.
        DatabaseManager.saveSetting("backup_nudge_shown", "true");
        return Fx.call(() -> {
            QuickBookingDialog dialog = new QuickBookingDialog();
            // The dialog keeps its Stage in a private field named stage, read by reflection to
            // reach the scene root.
            Field f = QuickBookingDialog.class.getDeclaredField("stage");
            f.setAccessible(true);
            Parent root = ((Stage) f.get(dialog)).getScene().getRoot();
            // CSS is applied to the unshown scene so style classes and control skins are in place
            // before the tree is searched.
            root.applyCss();
            List<Node> nodes = nodes(root);
            String name = Lang.get("quickBooking.t" + template);
            nodes.stream().filter(n -> n instanceof ComboBox<?> c && c.getItems().contains(name)).findFirst()
                    .map(n -> (ComboBox<String>) n).orElseThrow().getSelectionModel().select(name);
            nodes.stream().filter(DatePicker.class::isInstance).map(DatePicker.class::cast).findFirst()
                    .orElseThrow().setValue(LocalDate.parse(date));
            // The amount field sits at grid row 1 and the VAT box at row 3; the rate field at row
            // 7 is filled only for a foreign currency.
            at(nodes, TextField.class, 1).setText(amount);
            at(nodes, CheckBox.class, 3).setSelected(vat);
            if (currency != null) {
                // The currency combo is the one whose items include EUR.
                nodes.stream().filter(n -> n instanceof ComboBox<?> c && c.getItems().contains("EUR")).findFirst()
                        .map(n -> (ComboBox<String>) n).orElseThrow().setValue(currency);
                at(nodes, TextField.class, 7).setText(rate);
            }
            nodes.stream().filter(n -> n instanceof Button && n.getStyleClass().contains("btn-green"))
                    .map(Button.class::cast).findFirst().orElseThrow().fire();
            return dialog.getSavedVerificationId();
        });
    }

    @Test
    void quickBookingSplitsVatBooksMileageAndForeignPurchase() throws Exception {
        // 1250 including VAT: 250.00 VAT (25% on 1000.00) goes to 2641, 1000.00 cost to 6110, and
        // 1250.00 out of 1930.
        int office = quick(10, "2024-01-15", "1250", true, null, null);
        assertEquals(Map.of(1930, -125000L, 2641, 25000L, 6110, 100000L), net(office));

        // Template 15 takes a count: 12,5 gives 312.50, that is 25.00 per unit, with no VAT,
        // credited to 2018.
        int trip = quick(15, "2024-01-16", "12,5", false, null, null);
        assertEquals(Map.of(2018, -31250L, 5841, 31250L), net(trip));

        // Template 12 without VAT books 25% of 1000.00 = 250.00 as a credit to 2614 and a debit to
        // 2645, so the VAT nets to zero.
        int service = quick(12, "2024-01-17", "1000", false, null, null);
        assertEquals(Map.of(1930, -100000L, 2614, -25000L, 2645, 25000L, 4531, 100000L), net(service));
    }

    @Test
    void quickBookingRoundsVatUsesOldMileageRateAndRegistersForeignCurrency() throws Exception {
        // 99.99 including VAT: 99.99 × 0.2 = 19.998, rounded to 20.00 VAT, leaving 79.99 as cost.
        int odd = quick(10, "2024-02-01", "99,99", true, null, null);
        assertEquals(Map.of(1930, -9999L, 2641, 2000L, 6110, 7999L), net(odd));

        // A date in 2022 uses 18.50 per unit: 10 units give 185.00.
        int oldTrip = quick(15, "2022-12-31", "10", false, null, null);
        assertEquals(Map.of(2018, -18500L, 5841, 18500L), net(oldTrip));

        // 100 USD at 10,50 is 1050.00 SEK. The credit goes to 2440 and a pending invoice is
        // registered, rather than a payment from 1930.
        int usd = quick(12, "2024-02-02", "100", false, "USD", "10,50");
        assertEquals(Map.of(2440, -105000L, 2614, -26250L, 2645, 26250L, 4531, 105000L), net(usd));
        SupplierInvoiceService.PendingInvoice pending = SupplierInvoiceService.getOpenPendingInvoices().stream()
                .filter(p -> "USD".equals(p.getCurrency())).findFirst().orElseThrow();
        assertEquals(105000, pending.getAmountSekOre());
        assertEquals(100.0, pending.getForeignAmount());
        assertEquals(4531, pending.getCostAccount());
    }

    @Test
    void supplierInvoiceRegisteredPendingThenPaid() throws Exception {
        // 1250.00 including VAT is registered as owed: 2440 is credited in full, 250.00 VAT goes
        // to 2641 and 1000.00 to 4010.
        int invoiceVer = SupplierInvoiceService.registerPendingSimple(LocalDate.parse("2024-03-01"),
                "Grossisten AB faktura 4711", 4010, 1250.0, true);
        assertEquals(Map.of(2440, -125000L, 2641, 25000L, 4010, 100000L), net(invoiceVer));
        SupplierInvoiceService.PendingInvoice pi = open("Grossisten AB faktura 4711");
        assertEquals(125000, pi.getAmountSekOre());
        assertEquals("2024-03-01", pi.getInvoiceDate());

        // Paying at rate 1.0 moves 1250.00 from 1930 to clear 2440. The invoice is no longer open,
        // and 2440 nets to zero over both entries.
        int paymentVer = SupplierInvoiceService.payPendingInvoice(pi.getId(), LocalDate.parse("2024-03-20"), 1.0);
        assertEquals(Map.of(1930, -125000L, 2440, 125000L), net(paymentVer));
        assertNull(open("Grossisten AB faktura 4711"));
        assertEquals(0, net(invoiceVer).get(2440) + net(paymentVer).get(2440));
    }

    @Test
    void supplierPaymentRulesExchangeDifferencesAndRefusals() throws Exception {
        // Two EUR 100 invoices at 11.50 are each owed as 1150.00 SEK.
        SupplierInvoiceService.registerPendingForeignPurchase(LocalDate.parse("2024-04-01"),
                "Cloud Inc april", 4531, "EUR", 100.0, 11.50);
        SupplierInvoiceService.registerPendingForeignPurchase(LocalDate.parse("2024-04-02"),
                "Cloud Inc maj", 4531, "EUR", 100.0, 11.50);
        int plain = SupplierInvoiceService.registerPendingSimple(LocalDate.parse("2024-04-03"),
                "Hyresvärden april", 5010, 8000.0, false);
        assertEquals(Map.of(2440, -800000L, 5010, 800000L), net(plain));

        int april = open("Cloud Inc april").getId();
        // Payments dated before the invoice date or after today are refused with RegelBrott. The
        // next verification number stays the same, so a refusal uses up no number.
        int next = VerificationService.getNextVerificationNumber();
        assertThrows(RegelBrott.class, () -> SupplierInvoiceService.payPendingInvoice(april, LocalDate.parse("2024-03-31"), 11.2));
        assertThrows(RegelBrott.class, () -> SupplierInvoiceService.payPendingInvoice(april, LocalDate.now().plusDays(1), 11.2));
        assertEquals(next, VerificationService.getNextVerificationNumber());

        // Paying at 11.20 takes 1120.00 from 1930 while 1150.00 clears 2440; the 30.00 difference
        // is credited to 3960. A second payment of the same invoice is refused.
        int gain = SupplierInvoiceService.payPendingInvoice(april, LocalDate.parse("2024-04-20"), 11.20);
        assertEquals(Map.of(1930, -112000L, 2440, 115000L, 3960, -3000L), net(gain));
        assertThrows(RegelBrott.class, () -> SupplierInvoiceService.payPendingInvoice(april, LocalDate.parse("2024-04-21"), 11.2));

        // At 11.80 the bank pays 1180.00, and the extra 30.00 is debited to 7960.
        int loss = SupplierInvoiceService.payPendingInvoice(open("Cloud Inc maj").getId(), LocalDate.parse("2024-05-02"), 11.80);
        assertEquals(Map.of(1930, -118000L, 2440, 115000L, 7960, 3000L), net(loss));
        // Both EUR invoices are closed after payment.
        assertTrue(SupplierInvoiceService.getOpenPendingInvoices().stream().noneMatch(p -> p.getDescription().startsWith("Cloud")));
    }
}
