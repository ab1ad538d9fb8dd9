/*
 * Checks invoice creation, status changes and their bookkeeping against the ledger. Each test sets
 * the bookkeeping method, snapshots balances and acts through InvoiceCreationService and
 * InvoiceActionService. It then compares moved(before) with a map from account number to change in
 * öre, where an empty map means no net change. Refused actions are expected to throw RegelBrott,
 * except a repeated credit note, which throws SQLException. The dialog and PDF tests reach private
 * members through reflection and run UI work on the FX thread.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BookkeepingMethod;
import se.syvolor.ledger.models.Customer;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.reports.InvoiceGenerator;
import se.syvolor.ledger.ui.dialogs.AdvancedInvoiceDialog;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.PDFConverter;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.RegelBrott;

class InvoiceJobsTest extends DataFolderTest {

    /**
     * Computed once; every invoice and payment date in these tests is an offset from it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    void newInvoiceBooksEachVatRateUnderInvoiceMethod() throws Exception {
        // Under the invoice method the sale is expected to be booked when the invoice is created.
        method(BookkeepingMethod.FAKTURERING);
        Map<Integer, Long> before = balances();
        String id = invoice(customer("Moms Kund AB"), TODAY.minusDays(3), TODAY.plusDays(27), false,
            row(2, 1000, 0.25), row(1, 500, 0.12), row(3, 100, 0.06), row(1, 200, 0));
        // Each VAT rate books to its own pair of accounts: 2 × 1000 at 25 % gives 200000 on 3001
        // and 50000 on 2611, 500 at 12 % gives 50000 and 6000, 3 × 100 at 6 % gives 30000 and
        // 1800, and 200 at 0 % gives 20000 on 3004; 1510 takes the total of 357800.
        assertEquals(Map.of(1510, 357800L, 3001, -200000L, 2611, -50000L, 3002, -50000L, 2621, -6000L,
            3003, -30000L, 2631, -1800L, 3004, -20000L), moved(before));
        // The stored totals are in öre: 357800 in all, of which 50000 + 6000 + 1800 = 57800 is
        // VAT.
        assertEquals("357800", q("SELECT total_ore FROM invoices WHERE id = ?", id));
        assertEquals("57800", q("SELECT total_vat_ore FROM invoices WHERE id = ?", id));
        assertTrue(find(id).isUnpaid());
        assertTrue(InvoiceBookkeepingService.isInvoiceBooked(id));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reverseChargeInvoiceBooksNoVatAndItsCreditMirrorsIt() throws Exception {
        method(BookkeepingMethod.FAKTURERING);
        Map<Integer, Long> before = balances();
        // With reverse charge, 10 × 1000 books 1000000 öre to 1510 and 3231 and touches no VAT
        // account.
        String id = invoice(customer("Bau GmbH"), TODAY.minusDays(4), TODAY.plusDays(26), true, row(10, 1000, 0));
        assertEquals(Map.of(1510, 1000000L, 3231, -1000000L), moved(before));
        // The credit note mirrors the postings, so the net change returns to an empty map.
        InvoiceCreationService.createCreditInvoice(id);
        assertEquals(Map.of(), moved(before));

        // A row added at 25 % before reverse charge is ticked in the invoice dialog
        int c = customer("Tak AB");
        // A 25 % row is added and reverse charge is ticked afterwards; the save must still store
        // zero VAT and book the full 1000000 öre to 3231.
        Fx.call(() -> {
            AdvancedInvoiceDialog dialog = new AdvancedInvoiceDialog();
            ComboBox<Customer> combo = (ComboBox<Customer>) field(dialog, "customerCombo");
            combo.setValue(combo.getItems().stream().filter(x -> x.getId() == c).findFirst().orElseThrow());
            ((DatePicker) field(dialog, "datePicker")).setValue(LocalDate.of(2026, 3, 2));
            ((List<InvoiceRow>) field(dialog, "rows")).add(row(1, 10000, 0.25));
            ((CheckBox) field(dialog, "reverseChargeCheckBox")).setSelected(true);
            Method save = AdvancedInvoiceDialog.class.getDeclaredMethod("saveInvoice");
            save.setAccessible(true);
            return save.invoke(dialog);
        });
        // Closes every window left open by the dialog or its save before the checks run.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(w -> ((Stage) w).close()));
        assertEquals("0", q("SELECT total_vat_ore FROM invoices WHERE customer_id = ?", c));
        assertEquals(Map.of(1510, 1000000L, 3231, -1000000L), moved(before));
    }

    @Test
    void cashMethodBooksTheSaleAtPaymentAndUnpaidReversalsBookNothing() throws Exception {
        // Under the cash method, creation books nothing and the sale is booked at payment.
        method(BookkeepingMethod.KONTANT);
        int c = customer("Kontant Kund");
        Map<Integer, Long> before = balances();
        String id = invoice(c, TODAY.minusDays(6), TODAY.plusDays(24), false, row(4, 250, 0.25));
        assertEquals(Map.of(), moved(before));
        assertFalse(InvoiceBookkeepingService.isInvoiceBooked(id));
        InvoiceActionService.markAsPaid(find(id), TODAY.minusDays(1));
        // 4 × 250 at 25 % gives 100000 in sales and 25000 in VAT, with 125000 to 1930 on payment.
        assertEquals(Map.of(1930, 125000L, 3001, -100000L, 2611, -25000L), moved(before));
        assertTrue(InvoiceBookkeepingService.isInvoiceBooked(id));

        // An unpaid invoice that is cancelled and another that is credited are both expected to
        // leave the ledger unchanged under the cash method.
        String cancelled = invoice(c, TODAY.minusDays(6), TODAY.plusDays(24), false, row(1, 700, 0.12));
        InvoiceActionService.cancelInvoice(find(cancelled), TODAY);
        InvoiceCreationService.createCreditInvoice(
            invoice(c, TODAY.minusDays(6), TODAY.plusDays(24), false, row(1, 300, 0.06)));
        assertEquals(Map.of(1930, 125000L, 3001, -100000L, 2611, -25000L), moved(before));
        assertTrue(find(cancelled).isCancelled());
    }

    @Test
    void invoicePdfCarriesNumberAndCustomerName() throws Exception {
        String name = "Åsa Öberg Ärlemark";
        String id = invoice(customer(name), TODAY.minusDays(2), TODAY.plusDays(28), false, row(1, 1500, 0.25));
        // Both generator methods are private statics reached by reflection; fetch's return type is
        // used as the parameter type so html can be found without naming that type.
        Method fetch = InvoiceGenerator.class.getDeclaredMethod("fetchFullInvoiceData", String.class);
        Method html = InvoiceGenerator.class.getDeclaredMethod("generateInvoiceHtml", fetch.getReturnType(), Map.class);
        fetch.setAccessible(true);
        html.setAccessible(true);
        Path pdf = PathManager.getInvoicePDFDirectory().resolve("Faktura_" + id + ".pdf");
        PDFConverter.htmlToPdf((String) html.invoke(null, fetch.invoke(null, id), DatabaseManager.getCompanyInfo()), pdf);
        // The PDF directory is expected to lie inside the test data folder.
        assertTrue(pdf.startsWith(dataDir));
        // Text extraction checks that the invoice id and the name with Å, Ö and Ä end up in the
        // PDF.
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains(id), text);
            assertTrue(text.contains(name), text);
        }

        // For a reverse-charge invoice the 25 % row is expected to show no VAT: the VAT total
        // shows 0 and the amount to pay equals the 2000 net.
        String reverse = invoice(customer("Bygg GmbH"), TODAY.minusDays(2), TODAY.plusDays(28), true, row(1, 2000, 0.25));
        String page = (String) html.invoke(null, fetch.invoke(null, reverse), DatabaseManager.getCompanyInfo());
        assertFalse(page.contains("inkl. moms"), page);
        assertTrue(page.contains("<td>Moms totalt:</td><td class='right'><strong>" + Money.krHtmlFromKr(0) + "<"), page);
        assertTrue(page.contains("<td>ATT BETALA:</td><td class='right'><strong>" + Money.krHtmlFromKr(2000) + "<"), page);
    }

    @Test
    void markPaidUnpaidSentAndUnsent() throws Exception {
        method(BookkeepingMethod.FAKTURERING);
        String id = invoice(customer("Betal Kund"), TODAY.minusDays(10), TODAY.plusDays(20), false, row(1, 800, 0.25));
        // The snapshot is taken after creation, so only the payment shows: 100000 öre moves from
        // 1510 to 1930.
        Map<Integer, Long> before = balances();
        InvoiceActionService.markAsPaid(find(id), TODAY.minusDays(1));
        assertEquals(Map.of(1930, 100000L, 1510, -100000L), moved(before));
        assertTrue(find(id).isPaid());
        // Paying an invoice that is already paid is refused.
        assertThrows(RegelBrott.class, () -> InvoiceActionService.markAsPaid(find(id), TODAY));
        // Marking it unpaid reverses the payment, leaving no net change, and a second unmark is
        // refused.
        InvoiceActionService.markAsUnpaid(find(id), TODAY);
        assertEquals(Map.of(), moved(before));
        assertTrue(find(id).isUnpaid());
        assertThrows(RegelBrott.class, () -> InvoiceActionService.markAsUnpaid(find(id), TODAY));
        // Paying with a date one day after today is refused and books nothing.
        assertThrows(RegelBrott.class, () -> InvoiceActionService.markAsPaid(find(id), TODAY.plusDays(1)));
        assertEquals(Map.of(), moved(before));

        InvoiceActionService.markAsSent(id);
        assertTrue(find(id).isSentToCustomer());
        InvoiceActionService.markAsUnsent(id);
        assertFalse(find(id).isSentToCustomer());
        // An unknown id cannot be marked as sent.
        assertThrows(RegelBrott.class, () -> InvoiceActionService.markAsSent("999999"));
    }

    @Test
    void cancelAndCreditLeaveBalancesWhereTheyWere() throws Exception {
        method(BookkeepingMethod.FAKTURERING);
        int c = customer("Makulera Kund");
        Map<Integer, Long> before = balances();
        // Fractional prices need rounding, for example 3 × 333.33 = 999.99 with 249.9975 in VAT;
        // cancelling must still bring the net change back to exactly zero.
        String cancelled = invoice(c, TODAY.minusDays(5), TODAY.plusDays(25), false,
            row(3, 333.33, 0.25), row(1, 0.1, 0.25), row(1, 0.1, 0.25), row(1, 99.5, 0.12));
        InvoiceActionService.cancelInvoice(find(cancelled), TODAY);
        assertEquals(Map.of(), moved(before));
        assertTrue(find(cancelled).isCancelled());
        assertThrows(RegelBrott.class, () -> InvoiceActionService.cancelInvoice(find(cancelled), TODAY));

        String sent = invoice(c, TODAY.minusDays(5), TODAY.plusDays(25), false, row(2, 450, 0.25), row(1, 120, 0.06));
        InvoiceActionService.markAsSent(sent);
        // Once sent, the invoice can no longer be cancelled and is credited instead.
        assertThrows(RegelBrott.class, () -> InvoiceActionService.cancelInvoice(find(sent), TODAY));
        String credit = String.valueOf(InvoiceCreationService.createCreditInvoice(sent));
        assertEquals(Map.of(), moved(before));
        assertTrue(find(credit).isCreditInvoice());
        // The credit carries the negated total: 2 × 450 plus 25 % is 1125 and 120 plus 6 % is
        // 127.20, so -125220 öre.
        assertEquals("-125220", q("SELECT total_ore FROM invoices WHERE id = ?", credit));
        assertEquals(sent, q("SELECT credit_for_invoice_id FROM invoices WHERE id = ?", credit));
        assertTrue(find(sent).isCredited());
        // A second credit note for the same invoice fails with SQLException.
        assertThrows(SQLException.class, () -> InvoiceCreationService.createCreditInvoice(sent));

        String paid = invoice(c, TODAY.minusDays(5), TODAY.plusDays(25), false, row(1, 100, 0.25));
        // Fetched before payment, so this object still reads unpaid; cancelling it must still be
        // refused and book nothing.
        Invoice listedUnpaid = find(paid);
        InvoiceActionService.markAsPaid(find(paid), TODAY);
        assertThrows(RegelBrott.class, () -> InvoiceActionService.cancelInvoice(find(paid), TODAY));
        Map<Integer, Long> afterPayment = balances();
        assertThrows(RegelBrott.class, () -> InvoiceActionService.cancelInvoice(listedUnpaid, TODAY));
        assertEquals(Map.of(), moved(afterPayment));
        assertTrue(find(paid).isPaid());
    }

    /**
     * Stores the method name under BookkeepingMethod.SETTING_KEY.
     */
    private static void method(BookkeepingMethod m) {
        DatabaseManager.saveSetting(BookkeepingMethod.SETTING_KEY, m.name());
    }

    /**
     * Builds a row whose description is Arbete followed by the price.
     */
    private static InvoiceRow row(double qty, double price, double vat) {
        return new InvoiceRow(0, 0, "Arbete " + price, qty, price, vat);
    }


    /**
     * Loads all invoices and picks the one with the id; orElseThrow throws NoSuchElementException
     * when there is none.
     */
    private static Invoice find(String id) throws SQLException {
        return InvoiceActionService.getAllInvoices().stream()
            .filter(i -> i.getId().equals(id)).findFirst().orElseThrow();
    }



}
