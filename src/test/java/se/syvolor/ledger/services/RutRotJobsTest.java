/*
 * Tests RUT and ROT household deductions end to end. It covers how invoices with eligible rows
 * split the amount between customer and tax agency, how yearly ceilings per customer cap the
 * deduction, how cancelling or crediting gives it back, and how payments from the tax agency are
 * booked and reversed. Most tests record account balances first, act through the services, and
 * compare the net change per account. The invoice helper computes deductions from the customer's
 * used amounts for that year, so each new invoice sees what earlier ones in the test consumed. The
 * worked figures show RUT at 50 % and ROT at 30 % of the amount including VAT.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BookkeepingMethod;
import se.syvolor.ledger.models.Customer;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.utils.ROTCalculator;
import se.syvolor.ledger.utils.RUTCalculator;
import se.syvolor.ledger.ui.dialogs.AdvancedInvoiceDialog;
import se.syvolor.ledger.utils.RegelBrott;

class RutRotJobsTest extends DataFolderTest {

    @BeforeEach
    void invoiceMethod() {
        // Each test starts with FAKTURERING as the bookkeeping method. The balance checks rely on
        // invoices being booked when they are created.
        DatabaseManager.saveSetting(BookkeepingMethod.SETTING_KEY, BookkeepingMethod.FAKTURERING.name());
    }

    @Test
    void rutInvoiceSplitsTheClaimBetweenCustomerAndTaxAgency() throws Exception {
        int c = customer("Karin Ström", "19811218-9876");
        Map<Integer, Long> before = balances();
        // 10 h × 400 = 4 000 kr plus 1 000 VAT. Half of 5 000 is the RUT deduction, so customer
        // and tax agency each owe 2 500, booked to 1510 and 1790.
        String id = invoice(c, LocalDate.of(2025, 3, 2), rut(10, 400));
        assertEquals(Map.of(1510, 250000L, 1790, 250000L, 3001, -400000L, 2611, -100000L), moved(before));
        assertEquals("250000", q("SELECT rut_deduction_amount_ore FROM invoices WHERE id = ?", id));
        assertEquals("250000", q("SELECT customer_payment_ore FROM invoices WHERE id = ?", id));
        assertEquals("250000", q("SELECT tax_agency_payment_ore FROM invoices WHERE id = ?", id));
        // The deduction counts towards the customer's used RUT for the invoice year.
        assertEquals(250000L, DatabaseManager.getUsedRUTOre(c, 2025));
        assertTrue(find(id).hasRut());
    }

    @Test // The invoice dialog saves no deduction for a customer without personal number
    @SuppressWarnings("unchecked")
    void invoiceDialogSavesNoDeductionWithoutPersonalNumber() throws Exception {
        int c = customer("Städbolaget AB");
        Fx.call(() -> {
            AdvancedInvoiceDialog dialog = new AdvancedInvoiceDialog();
            ComboBox<Customer> combo = (ComboBox<Customer>) field(dialog, "customerCombo");
            combo.setValue(combo.getItems().stream().filter(x -> x.getId() == c).findFirst().orElseThrow());
            ((DatePicker) field(dialog, "datePicker")).setValue(LocalDate.of(2026, 3, 2));
            ((List<InvoiceRow>) field(dialog, "rows")).add(rut(10, 400));
            // saveInvoice is private and is called through reflection.
            Method save = AdvancedInvoiceDialog.class.getDeclaredMethod("saveInvoice");
            save.setAccessible(true);
            return save.invoke(dialog);
        });
        // Closes every window left open after saving. The cast assumes each one is a Stage.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(w -> ((Stage) w).close()));
        assertEquals("0", q("SELECT rut_deduction_amount_ore FROM invoices WHERE customer_id = ?", c));
        // The customer pays the full 5 000 kr.
        assertEquals("500000", q("SELECT customer_payment_ore FROM invoices WHERE customer_id = ?", c));
        assertEquals(0L, DatabaseManager.getUsedRUTOre(c, 2026));
    }

    @Test
    void ceilingsPerCustomerAndYearWithTheCombinedCap() throws Exception {
        int a = customer("Anna Lund", "19811218-9876");
        // RUT works within a combined 75 000 kr per customer and year. The first invoice (125 000
        // incl. VAT) takes 62 500, leaving 12 500 for the second.
        invoice(a, LocalDate.of(2025, 2, 3), rut(1, 100000));
        String second = invoice(a, LocalDate.of(2025, 3, 3), rut(1, 40000));
        assertEquals("1250000", q("SELECT rut_deduction_amount_ore FROM invoices WHERE id = ?", second));
        assertEquals("3750000", q("SELECT customer_payment_ore FROM invoices WHERE id = ?", second));
        assertEquals(0L, DatabaseManager.getRemainingDeductionOre(a, 2025));
        // With the combined ceiling used up, a ROT row gets nothing.
        String rotAfterCap = invoice(a, LocalDate.of(2025, 4, 1), rot(1, 20000));
        assertEquals("0", q("SELECT rot_deduction_amount_ore FROM invoices WHERE id = ?", rotAfterCap));
        // 2023 has its own ceiling: 40 000 + 25 % VAT = 50 000, and half of that is 25 000.
        String otherYear = invoice(a, LocalDate.of(2023, 5, 5), rut(1, 40000));
        assertEquals("2500000", q("SELECT rut_deduction_amount_ore FROM invoices WHERE id = ?", otherYear));

        int b = customer("Bo Ek", "19811278-9873");
        // ROT is 30 % of 150 000 = 45 000. The RUT invoice would give 50 000, but only 75 000 − 45
        // 000 = 30 000 remains.
        invoice(b, LocalDate.of(2025, 2, 10), rot(1, 120000));
        String rutLimited = invoice(b, LocalDate.of(2025, 3, 10), rut(1, 80000));
        assertEquals("3000000", q("SELECT rut_deduction_amount_ore FROM invoices WHERE id = ?", rutLimited));
        assertEquals(4500000L, DatabaseManager.getUsedROTOre(b, 2025));
        assertEquals(0L, DatabaseManager.getRemainingDeductionOre(b, 2025));

        int d = customer("Dan Berg", "20000229-1235");
        // ROT at 30 % of 200 000 would be 60 000 but stops at the 50 000 ROT ceiling. The RUT rows
        // come to about 416,66 kr incl. VAT, and half of that is rounded to 208 kr, leaving 75 000
        // − 50 000 − 208 = 24 792 kr.
        invoice(d, LocalDate.of(2025, 1, 20), rot(1, 160000), rut(3, 111.11));
        assertEquals(5000000L, DatabaseManager.getUsedROTOre(d, 2025));
        assertEquals(20800L, DatabaseManager.getUsedRUTOre(d, 2025));
        assertEquals(0L, DatabaseManager.getRemainingROTDeductionOre(d, 2025));
        assertEquals(2479200L, DatabaseManager.getRemainingDeductionOre(d, 2025));
    }

    @Test
    void cancelAndCreditGiveTheDeductionBack() throws Exception {
        int c = customer("Eva Holm", "19811218-9876");
        Map<Integer, Long> before = balances();
        // 8 000 + VAT = 10 000, so RUT is 5 000. Cancelling the invoice releases it.
        String cancelled = invoice(c, LocalDate.of(2025, 2, 5), rut(1, 8000));
        assertEquals(500000L, DatabaseManager.getUsedRUTOre(c, 2025));
        InvoiceActionService.cancelInvoice(find(cancelled), LocalDate.now());
        assertEquals(0L, DatabaseManager.getUsedRUTOre(c, 2025));

        // 10 000 + VAT = 12 500, so ROT is 3 750. The credit invoice releases it and, together
        // with the cancellation, leaves every account where it started.
        String credited = invoice(c, LocalDate.of(2025, 2, 6), rot(1, 10000));
        assertEquals(375000L, DatabaseManager.getUsedROTOre(c, 2025));
        InvoiceCreationService.createCreditInvoice(credited);
        assertEquals(0L, DatabaseManager.getUsedROTOre(c, 2025));
        assertEquals(Map.of(), moved(before));
        assertEquals(7500000L, DatabaseManager.getRemainingDeductionOre(c, 2025));
    }

    @Test
    void rutPaymentFromTaxAgencyBookedAndUndone() throws Exception {
        int c = customer("Gun Sjö", "19811218-9876");
        Map<Integer, Long> before = balances();
        // 2 × 1 000 + VAT = 2 500, so RUT is 1 250. After the customer pays, the invoice waits for
        // the tax agency's part.
        String id = invoice(c, LocalDate.of(2025, 3, 15), rut(2, 1000));
        InvoiceActionService.markAsPaid(find(id), LocalDate.of(2025, 3, 20));
        assertTrue(pendingRut(id));
        // The tax agency payment moves 1 250 from 1790 to 1930, so together with the customer
        // payment 1930 holds the full 2 500.
        RUTPaymentService.bookRUTPayment(find(id), LocalDate.of(2025, 4, 10));
        assertEquals(Map.of(1930, 250000L, 3001, -200000L, 2611, -50000L), moved(before));
        assertTrue(find(id).isRutPaid());
        assertFalse(pendingRut(id));
        // A second booking is refused with RegelBrott.
        assertThrows(RegelBrott.class, () -> RUTPaymentService.bookRUTPayment(find(id), LocalDate.of(2025, 4, 11)));

        // Reversing moves the tax agency part back to 1790 and makes the invoice pending again. A
        // second reversal is refused.
        RUTPaymentService.reverseRUTPayment(find(id));
        assertEquals(Map.of(1930, 125000L, 1790, 125000L, 3001, -200000L, 2611, -50000L), moved(before));
        assertFalse(RUTPaymentService.isRUTPaid(id));
        assertTrue(pendingRut(id));
        assertThrows(RegelBrott.class, () -> RUTPaymentService.reverseRUTPayment(find(id)));
    }

    @Test
    void rotPaymentBookedAndUndoneAndRefusedWithoutDeduction() throws Exception {
        int c = customer("Hans Ros", "19811218-9876");
        // 4 × 1 000 + VAT = 5 000, and ROT at 30 % is 1 500.
        String id = invoice(c, LocalDate.of(2025, 4, 2), rot(4, 1000));
        String plain = invoice(c, LocalDate.of(2025, 4, 2), new InvoiceRow(0, 0, "Material", 1, 500, 0.25));
        InvoiceActionService.markAsPaid(find(id), LocalDate.of(2025, 4, 3));
        assertTrue(ROTPaymentService.getPendingROTInvoices().stream().anyMatch(i -> i.getId().equals(id)));
        // The snapshot is taken after the customer payment, so only the tax agency part shows: 1
        // 500 moved from 1790 to 1930.
        Map<Integer, Long> before = balances();
        ROTPaymentService.bookROTPayment(find(id), LocalDate.of(2025, 5, 2));
        assertEquals(Map.of(1930, 150000L, 1790, -150000L), moved(before));
        assertTrue(ROTPaymentService.isROTPaid(id));
        assertThrows(RegelBrott.class, () -> ROTPaymentService.bookROTPayment(find(id), LocalDate.of(2025, 5, 3)));
        ROTPaymentService.reverseROTPayment(find(id));
        assertEquals(Map.of(), moved(before));
        assertFalse(find(id).isRotPaid());

        // An invoice without deduction rows is refused for both kinds of payment, and nothing is
        // booked.
        assertThrows(RegelBrott.class, () -> ROTPaymentService.bookROTPayment(find(plain), LocalDate.of(2025, 5, 2)));
        assertThrows(RegelBrott.class, () -> RUTPaymentService.bookRUTPayment(find(plain), LocalDate.of(2025, 5, 2)));
        assertEquals(Map.of(), moved(before));
    }

    private static InvoiceRow rut(double hours, double price) {
        // The two trailing flags mark the row as eligible for RUT and ROT, in that order. Here it
        // is RUT only.
        return new InvoiceRow(0, 0, "Städning", hours, price, 0.25, true, false);
    }

    private static InvoiceRow rot(double hours, double price) {
        // Marked ROT-eligible only.
        return new InvoiceRow(0, 0, "Snickeri", hours, price, 0.25, false, true);
    }

    private static boolean pendingRut(String id) throws SQLException {
        // True while the invoice is in the list awaiting the tax agency's RUT payment.
        return RUTPaymentService.getPendingRUTInvoices().stream().anyMatch(i -> i.getId().equals(id));
    }

    /**
     * Inserts a private customer (is_company 0) with the given personal number and returns its
     * generated id.
     */
    private static int customer(String name, String pnr) throws SQLException {
        try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO customers (name, personal_number, organization_number, address, postal_code, city,"
                    + " email, phone, is_company, notes) VALUES (?, ?, '', 'Byvägen 2', '222 33', 'Lund', '', '', 0, '')",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, pnr);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    private static String invoice(int customerId, LocalDate date, InvoiceRow... rows) throws SQLException {
        // Sums net, VAT and the net of eligible rows per kind, which become the bases handed to
        // the calculators.
        double excl = 0, vat = 0, rutBase = 0, rotBase = 0;
        for (InvoiceRow r : rows) {
            excl += r.getTotalExclVAT();
            vat += r.getVatAmount();
            rutBase += r.isRutEligible() ? r.getTotalExclVAT() : 0;
            rotBase += r.isRotEligible() ? r.getTotalExclVAT() : 0;
        }
        boolean wantsRut = List.of(rows).stream().anyMatch(InvoiceRow::isRutEligible);
        boolean wantsRot = List.of(rows).stream().anyMatch(InvoiceRow::isRotEligible);
        // Used amounts are read for the calendar year of the invoice date, which is why a 2023
        // invoice gets its own ceiling.
        long usedRut = DatabaseManager.getUsedRUTOre(customerId, date.getYear());
        long usedRot = DatabaseManager.getUsedROTOre(customerId, date.getYear());
        // The calculators work in öre and the result is turned back into kronor. Without eligible
        // rows no calculator is called and the deduction is 0.
        double rutKr = !wantsRut ? 0 : DatabaseManager.oreToKr(RUTCalculator.calculateRUTOre(
            date, DatabaseManager.krToOre(rutBase), usedRut, usedRot).getRutDeductionOre());
        double rotKr = !wantsRot ? 0 : DatabaseManager.oreToKr(ROTCalculator.calculateROTOre(
            date, DatabaseManager.krToOre(rotBase), usedRot, usedRut).getRotDeductionOre());
        // The customer amount is the total less both deductions, and the combined deduction is
        // passed next to it.
        double total = excl + vat;
        return String.valueOf(InvoiceCreationService.createInvoice(new InvoiceCreationService.InvoiceData(
            customerId, q("SELECT name FROM customers WHERE id = ?", customerId), "Byvägen 2\n222 33 Lund",
            q("SELECT personal_number FROM customers WHERE id = ?", customerId), date, date.plusDays(30),
            "30 dagar netto", excl, vat, total, wantsRut, rutKr, wantsRot, rotKr,
            total - rutKr - rotKr, rutKr + rotKr, false), List.of(rows)));
    }

    /**
     * Finds the invoice among all invoices and fails if it is absent. The tests call it again
     * after each action instead of reusing an earlier Invoice.
     */
    private static Invoice find(String id) throws SQLException {
        return InvoiceActionService.getAllInvoices().stream()
            .filter(i -> i.getId().equals(id)).findFirst().orElseThrow();
    }



}
