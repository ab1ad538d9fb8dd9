/*
 * Checks that saved settings reach the code that reads them. Company, tax and method values saved
 * through DatabaseManager must show up in a freshly built SettingsView, in getCompanyInfo and in
 * BookkeepingMethod. A second test checks that switching the bookkeeping method between invoices
 * decides how each sale is booked. It measures bookings by first taking the highest verification
 * id, then summing debit minus credit per account over every later verification.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BookkeepingMethod;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.ui.views.SettingsView;
import se.syvolor.ledger.utils.AccountingMethodGate;
import se.syvolor.ledger.utils.Lang;

class SettingsJobsTest extends DataFolderTest {

    /**
     * Taken once, so every invoice and payment in a run shares one date.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    void savedCompanyAndTaxSettingsComeBackInSettingsAfterARestartAndReachTheirReaders() throws Exception {
        List<String> keys = List.of("company_name", "company_org", "company_vat", "company_bg", "company_office",
            "company_email", "company_phone", "bank_account", "company_address", "company_postal", "company_city");
        List<String> values = List.of("Syvolor Bygg", "800101-1234", "SE800101123401", "123-4567", "Växjö",
            "info@syvolor.example", "070-1234567", "1940", "Storgatan 1", "35230", "Alvesta");
        // keys and values are parallel lists: index i of one belongs to index i of the other, and
        // the settings text fields are expected in this same order.
        for (int i = 0; i < keys.size(); i++) DatabaseManager.saveSetting(keys.get(i), values.get(i));
        DatabaseManager.saveSetting("declaration_type", "arsbokslut");
        DatabaseManager.saveSetting("vat_period", "quarterly");
        DatabaseManager.saveSetting("bookkeeping_method", "KONTANT");
        DatabaseManager.saveSetting("bookkeeping_method_confirmed", "true");

        // The general tab is the first tab of the tab pane found by the .settings-tabs style
        // class.
        SettingsView view = Fx.call(SettingsView::new);
        Fx.run(view::refresh);
        Parent general = Fx.call(() -> (Parent) ((TabPane) ((Parent) view.getView().getContent())
            .lookup(".settings-tabs")).getTabs().get(0).getContent());
        List<String> fields = null;
        // Polls up to 200 times, 100 ms apart (about 20 seconds), until the text fields hold the
        // saved values in order. The loop stops early on a match, and the assertion below reports
        // the last read.
        for (int i = 0; i < 200; i++) {
            fields = Fx.call(() -> general.lookupAll(".text-field").stream().map(n -> ((TextField) n).getText()).toList());
            if (fields.equals(values)) break;
            Thread.sleep(100);
        }
        assertEquals(values, fields);
        // The combo boxes show translated labels for the stored codes: arsbokslut as the full
        // declaration type, quarterly as the quarterly VAT period, and KONTANT as the cash method.
        assertEquals(List.of(Lang.get("settings.declType.full"), Lang.get("settings.vatPeriod.quarterly"),
            Lang.get("settings.method.cash")), Fx.call(() -> general.lookupAll(".combo-box").stream()
                .map(n -> (String) ((ComboBox<?>) n).getValue()).toList()));
        // The first check box in the tab must be ticked, since bookkeeping_method_confirmed was
        // saved as true.
        assertTrue(Fx.call(() -> ((CheckBox) general.lookup(".check-box")).isSelected()));

        Map<String, String> info = DatabaseManager.getCompanyInfo();
        // getCompanyInfo keys drop the company_ prefix; bank_account has no such prefix and is
        // skipped.
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).startsWith("company_")) {
                assertEquals(values.get(i), info.get(keys.get(i).substring("company_".length())), keys.get(i));
            }
        }
        assertEquals(BookkeepingMethod.KONTANT, BookkeepingMethod.current());
        assertTrue(AccountingMethodGate.ensureConfirmedBeforeInvoicing());
    }

    @Test
    void switchingMethodMidwayBooksEachSaleOnceIntoTheSavedBankAccount() throws Exception {
        DatabaseManager.saveSetting("bank_account", "1940");
        int customer = customer("Bytarkund AB");
        int before = lastVerification();
        // Under the cash method, creating an invoice books nothing.
        method(BookkeepingMethod.KONTANT);
        String cashInvoice = invoice(customer, 1000);
        assertEquals(Map.of(), moved(before));
        method(BookkeepingMethod.FAKTURERING);
        String accrualInvoice = invoice(customer, 2000);
        // Under the accrual method, the invoice of 2000 net books at once: 1510 debit 2500.00,
        // 3001 credit 2000.00 and 2611 credit 500.00 (25%).
        assertEquals(Map.of(1510, 250000L, 3001, -200000L, 2611, -50000L), moved(before));
        // The first invoice, created under the cash method, is paid while the accrual method is
        // active; the totals below show it is still booked as a sale on payment.
        pay(cashInvoice);
        method(BookkeepingMethod.KONTANT);
        // The accrual invoice is paid after switching back to cash; it only moves 2500.00 from
        // 1510 to the bank account.
        pay(accrualInvoice);
        // 1940 gets 1250.00 + 2500.00 = 3750.00, 3001 gets −1000 − 2000 = −3000.00 and 2611 gets
        // −250 − 500 = −750.00. 1510 nets to zero, so moved leaves it out; each sale is booked
        // once.
        assertEquals(Map.of(1940, 375000L, 3001, -300000L, 2611, -75000L), moved(before));
        DatabaseManager.saveSetting("bookkeeping_method", "NÅGOT_ANNAT");
        // An unknown stored method name yields FAKTURERING.
        assertEquals(BookkeepingMethod.FAKTURERING, BookkeepingMethod.current());
    }

    /**
     * Saves the method by its enum name and marks it confirmed.
     */
    private static void method(BookkeepingMethod method) {
        DatabaseManager.saveSetting("bookkeeping_method", method.name());
        DatabaseManager.saveSetting("bookkeeping_method_confirmed", "true");
    }

    /**
     * Looks the invoice up by id among all invoices and marks it paid today; throws if no invoice
     * has that id.
     */
    private static void pay(String invoiceId) throws Exception {
        InvoiceActionService.markAsPaid(InvoiceActionService.getAllInvoices().stream()
            .filter(i -> i.getId().equals(invoiceId)).findFirst().orElseThrow(), TODAY);
    }

    /**
     * Creates a one-row invoice for net at 25% VAT, with totals of net × 1.25, and returns its id
     * as text.
     */
    private static String invoice(int customer, double net) throws Exception {
        return String.valueOf(InvoiceCreationService.createInvoice(new InvoiceCreationService.InvoiceData(customer,
                "Bytarkund AB", "Gatan 1", null, TODAY, TODAY.plusDays(30), "30 dagar",
                net, net * 0.25, net * 1.25, false, 0, false, 0, net * 1.25, 0),
            List.of(new InvoiceRow(0, 0, "Snickeri", 1, net, 0.25))));
    }


    /**
     * Highest verification id, or 0 on an empty table; used as the baseline for moved.
     */
    private static int lastVerification() throws Exception {
        try (Connection c = DatabaseManager.getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) FROM verifications")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Net debit minus credit in öre per account, over verifications with an id above the baseline.
     * The HAVING clause drops accounts that net to zero, so a settled account does not appear and
     * an empty map means nothing was booked.
     */
    private static Map<Integer, Long> moved(int afterVerification) throws Exception {
        Map<Integer, Long> moved = new TreeMap<>();
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT account_number, SUM(debit_ore - credit_ore) FROM transactions "
                 + "WHERE verification_id > ? GROUP BY account_number HAVING SUM(debit_ore - credit_ore) != 0")) {
            ps.setInt(1, afterVerification);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) moved.put(rs.getInt(1), rs.getLong(2));
            }
        }
        return moved;
    }
}
