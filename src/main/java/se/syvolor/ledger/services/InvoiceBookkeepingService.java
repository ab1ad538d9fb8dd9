/*
 * Turns invoice events into double-entry bookkeeping: each booking writes one row in verifications
 * and several transaction lines, with every amount carried in öre (as a long) and also written in
 * kronor. Invoice rows are summed into VAT buckets, and the difference between the row total and
 * the stored customer payment is booked on account 3740. The buckets produce the sales and VAT
 * credits, beside a 1510 or bank debit and RUT/ROT claims on 1790. The revenue_recognized flag
 * links the steps: creation sets it under accrual, and the cash path sets it at payment or at year
 * end. Payment, credit and deletion branch on that flag. The Connection overloads leave the
 * transaction to the caller; the standalone overloads open a connection, commit on success and
 * roll back on SQLException.
 */
package se.syvolor.ledger.services;

import static se.syvolor.ledger.database.DatabaseManager.getNextId;
import static se.syvolor.ledger.database.DatabaseManager.krToOre;
import static se.syvolor.ledger.database.DatabaseManager.oreToKr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BookkeepingMethod;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.RegelBrott;
import se.syvolor.ledger.utils.VerificationEvents;

/**
 * All members are static and the class keeps no state; each database write goes through a
 * Connection that the caller supplies or that a standalone overload opens.
 */
public class InvoiceBookkeepingService {


    /**
     * Delegates account choice to the current fiscal constants, so changing the fiscal setup
     * changes which sales account each VAT bucket is credited to.
     */
    private static int getSalesAccount(double vatRate) {
        return FiscalConstants.current().salesAccountFor(vatRate);
    }

    private static int getVatAccount(double vatRate) {
        return FiscalConstants.current().vatAccountFor(vatRate);
    }

    /**
     * Uses the same thresholds as the bucket snapping in groupByVatRate, so the bucket keys 0.25,
     * 0.12 and 0.06 get the 25%, 12% and 6% labels; the 0.0 bucket gets an empty string.
     */
    private static String getVatDescription(double vatRate) {
        if (vatRate >= 0.245) return "Utgående moms 25%";
        if (vatRate >= 0.115) return "Utgående moms 12%";
        if (vatRate >= 0.055)  return "Utgående moms 6%";
        return "";
    }


    /**
     * Per-bucket running totals in öre; each row is converted to öre before it is added, so the
     * totals are exact integer sums of already rounded row amounts.
     */
    private static class VatGroup {
        long salesExVATOre = 0;
        long vatAmountOre = 0;
    }

    /**
     * Seeds the LinkedHashMap with the current rates and then 0.0, so insertion order fixes the
     * order of sales and VAT lines in every verification regardless of the order of the rows. The
     * snapped keys are then looked up in this map, so the lookup relies on vatRates() containing
     * 0.25, 0.12 and 0.06 as exact doubles. Example: rows at 0.25, 0.2499 and 0.03 land in the
     * 0.25, 0.25 and 0.0 buckets.
     */
    private static Map<Double, VatGroup> groupByVatRate(List<InvoiceRow> rows) {
        Map<Double, VatGroup> groups = new LinkedHashMap<>();
        var currentRates = FiscalConstants.current().vatRates();
        for (double rate : currentRates) {
            groups.put(rate, new VatGroup());
        }
        // The zero bucket is always present, which gives VAT-free and reverse-charge rows a place;
        // if vatRates() already holds 0.0 this replaces the group but keeps its position.
        groups.put(0.0, new VatGroup());

        for (InvoiceRow row : rows) {
            double vr = row.getVatRate();
            // Snap each row's rate to the nearest standard Swedish VAT bucket
            double rate = vr >= 0.245 ? 0.25
                : vr >= 0.115 ? 0.12
                : vr >= 0.055 ? 0.06
                : 0.0;
            VatGroup g = groups.get(rate);
            // Rounding to öre happens per row here, so a bucket total is the sum of rounded row
            // amounts and not the rounding of a summed kronor value.
            g.salesExVATOre += krToOre(row.getTotalExclVAT());
            g.vatAmountOre += krToOre(row.getVatAmount());
        }
        return groups;
    }


    /**
     * Owns the whole transaction: autocommit is off so all inserts and updates land together.
     * Listeners are notified only after a successful commit; a SQLException rolls everything back
     * and is rethrown.
     */
    public static void bookInvoiceCreated(Invoice invoice) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                bookInvoiceCreated(conn, invoice);
                conn.commit();
                System.out.println("✔ Invoice booked (standalone)");
                VerificationEvents.notifyChanged();
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            }
        }
    }

    /**
     * Runs inside the caller's transaction and neither commits nor rolls back. The deduction
     * columns are written before the cash-method check, so bookFullSale can later read them from
     * the database. Example: one 25% row of 1000.30 kr gives sales 100030 and VAT 25008 öre, a
     * total of 125038. With a stored payment of 125000 and no deduction, rundningOre is 38: debit
     * 1510 125000 and 3740 38, credit sales 100030 and VAT 25008, so both sides total 125038.
     */
    public static void bookInvoiceCreated(Connection conn, Invoice invoice) throws SQLException {
        List<InvoiceRow> rows = getInvoiceRows(conn, invoice.getId());
        boolean isReverseCharge = isReverseCharge(conn, invoice.getId());

        long rutDeductionOre = krToOre(invoice.getRutDeduction());
        long rotDeductionOre = krToOre(invoice.getRotDeduction());
        long deductionOre = rutDeductionOre + rotDeductionOre;

        Map<Double, VatGroup> groups = groupByVatRate(rows);
        long totalInvoiceOre = groups.values().stream()
            .mapToLong(g -> g.salesExVATOre + g.vatAmountOre)
            .sum();


        // Read from the invoices table rather than the Invoice object, because that stored amount
        // is what the customer is actually billed; a missing invoice throws RegelBrott.
        long customerPaymentOre = getCustomerPaymentOreFromDb(conn, invoice.getId());
        // Difference between row totals and the rounded amount the customer pays
        long rundningOre = totalInvoiceOre - deductionOre - customerPaymentOre;

        // Both the kronor and öre columns are rewritten from the same öre value, so they agree.
        // The flag becomes 1 only for a positive amount; a zero deduction clears it.
        try (PreparedStatement pstmt = conn.prepareStatement(
                "UPDATE invoices SET has_rut_deduction=?, rut_deduction_amount=?, rut_deduction_amount_ore=? WHERE id=?")) {
            pstmt.setInt(1, rutDeductionOre > 0 ? 1 : 0);
            pstmt.setDouble(2, oreToKr(rutDeductionOre));
            pstmt.setLong(3, rutDeductionOre);
            pstmt.setString(4, invoice.getId());
            pstmt.executeUpdate();
        }
        try (PreparedStatement pstmt = conn.prepareStatement(
                "UPDATE invoices SET has_rot_deduction=?, rot_deduction_amount=?, rot_deduction_amount_ore=? WHERE id=?")) {
            pstmt.setInt(1, rotDeductionOre > 0 ? 1 : 0);
            pstmt.setDouble(2, oreToKr(rotDeductionOre));
            pstmt.setLong(3, rotDeductionOre);
            pstmt.setString(4, invoice.getId());
            pstmt.executeUpdate();
        }

        // The method is read from the global current setting at booking time, not stored per
        // invoice.
        boolean cashMethod = BookkeepingMethod.current() == BookkeepingMethod.KONTANT;

        // Under the cash method the sale is booked when the payment arrives
        if (cashMethod) {
            System.out.println("  ↳ Kontantmetod: faktura " + invoice.getId()
                + " registrerad (bokförs vid betalning).");
            return;
        }

        // The verification carries the invoice date, not today's date.
        int verId = createVerification(conn, invoice.getDate(),
            "Faktura " + invoice.getId() + " - " + invoice.getCustomer());
        String sql = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?,?,?,?,?,?,?)";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The receivable is the amount the customer pays, not the gross total; the RUT/ROT
            // share is claimed separately on 1790 below.
            addTransactionOre(pstmt, verId, 1510, "Kundfordran", customerPaymentOre, 0);
        }

        // RUT and ROT are both booked on 1790 but as separate lines, so each claim can be traced
        // by its description.
        if (rutDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "RUT-avdrag fordran", rutDeductionOre, 0);
            }
        }
        if (rotDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "ROT-avdrag fordran", rotDeductionOre, 0);
            }
        }

        // Zero rounding writes no line. A negative value goes on the credit side as its absolute
        // value, e.g. -12 is credited 12 öre.
        if (rundningOre != 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                if (rundningOre > 0) {
                    addTransactionOre(pstmt, verId, 3740, "Öresutjämning", rundningOre, 0);
                } else {
                    addTransactionOre(pstmt, verId, 3740, "Öresutjämning", 0, -rundningOre);
                }
            }
            System.out.println("  ↳ Öresutjämning: " + rundningOre + " öre");
        }

        // Buckets with no net sales are skipped whole, including their VAT line. The order follows
        // the seeded map.
        for (Map.Entry<Double, VatGroup> e : groups.entrySet()) {
            double rate = e.getKey();
            VatGroup g = e.getValue();
            if (g.salesExVATOre == 0) continue;

            // Only the zero-rate bucket of a reverse-charge invoice is redirected to the
            // configured reverse-charge account; taxed buckets of the same invoice still use the
            // normal sales accounts.
            int sa = (isReverseCharge && rate == 0.0) ? getReverseChargeAccount() : getSalesAccount(rate);
            String saDesc = (isReverseCharge && rate == 0.0) ? "Försäljning omvänd skattskyldighet" : "Försäljning " + (int)(rate * 100) + "%";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, sa, saDesc, 0, g.salesExVATOre);
            }

            int va = getVatAccount(rate);
            // A VAT line is written only when the fiscal constants give an account above zero and
            // the bucket carries positive VAT.
            if (va > 0 && g.vatAmountOre > 0) {
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    addTransactionOre(pstmt, verId, va, getVatDescription(rate), 0, g.vatAmountOre);
                }
            }
        }

        // Marking recognition at the invoice date makes a later bookInvoicePayment book only the
        // bank/1510 settlement instead of the full sale.
        markRevenueRecognized(conn, invoice.getId(), invoice.getDate());
        System.out.println("✔ Invoice booked: V" + verId);
    }

    /**
     * Books the whole sale in one verification for invoices not yet recognized. It debits the
     * given account (the bank at payment, 1510 at year end) with the customer payment. Deductions
     * and the payment are read from the stored öre columns that bookInvoiceCreated wrote, not from
     * an Invoice object. If no invoice row matches, all three stay 0. The method does not set
     * revenue_recognized; each caller does so after it returns the verification id.
     */
    private static int bookFullSale(Connection conn, String invoiceId, int debitAccount, String bookDate,
                                     String verDesc, String debitDesc) throws SQLException {
        List<InvoiceRow> rows = getInvoiceRows(conn, invoiceId);
        boolean isReverseCharge = isReverseCharge(conn, invoiceId);
        long rutDeductionOre = 0, rotDeductionOre = 0;
        long customerPaymentOre = 0;
        try (PreparedStatement pstmt = conn.prepareStatement(
                "SELECT rut_deduction_amount_ore, rot_deduction_amount_ore, customer_payment_ore FROM invoices WHERE id=?")) {
            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    rutDeductionOre = rs.getLong(1);
                    rotDeductionOre = rs.getLong(2);
                    customerPaymentOre = rs.getLong(3);
                }
            }
        }
        long deductionOre = rutDeductionOre + rotDeductionOre;
        Map<Double, VatGroup> groups = groupByVatRate(rows);
        long totalInvoiceOre = groups.values().stream()
            .mapToLong(g -> g.salesExVATOre + g.vatAmountOre).sum();
        // Same rule as at creation: any difference between the bucket totals and payment plus
        // deductions goes to 3740.
        long rundningOre = totalInvoiceOre - deductionOre - customerPaymentOre;

        int verId = createVerification(conn, bookDate, verDesc);
        String sql = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?,?,?,?,?,?,?)";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            addTransactionOre(pstmt, verId, debitAccount, debitDesc, customerPaymentOre, 0);
        }
        if (rutDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "RUT-avdrag fordran", rutDeductionOre, 0);
            }
        }
        if (rotDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "ROT-avdrag fordran", rotDeductionOre, 0);
            }
        }
        if (rundningOre != 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                if (rundningOre > 0) addTransactionOre(pstmt, verId, 3740, "Öresutjämning", rundningOre, 0);
                else addTransactionOre(pstmt, verId, 3740, "Öresutjämning", 0, -rundningOre);
            }
        }
        for (Map.Entry<Double, VatGroup> e : groups.entrySet()) {
            double rate = e.getKey();
            VatGroup g = e.getValue();
            if (g.salesExVATOre == 0) continue;
            int sa = (isReverseCharge && rate == 0.0) ? getReverseChargeAccount() : getSalesAccount(rate);
            String saDesc = (isReverseCharge && rate == 0.0) ? "Försäljning omvänd skattskyldighet" : "Försäljning " + (int)(rate * 100) + "%";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, sa, saDesc, 0, g.salesExVATOre);
            }
            int va = getVatAccount(rate);
            if (va > 0 && g.vatAmountOre > 0) {
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    addTransactionOre(pstmt, verId, va, getVatDescription(rate), 0, g.vatAmountOre);
                }
            }
        }
        return verId;
    }

    /**
     * Result of a year-end run: how many invoices were booked, and the sum of their total_ore
     * column as stored.
     */
    public static final class OutstandingRecognition {
        public final int count;
        public final long totalOre;
        OutstandingRecognition(int count, long totalOre) { this.count = count; this.totalOre = totalOre; }
    }

    /**
     * Books every unpaid ('Obetald'), unrecognized invoice dated on or before 31 December of the
     * given year, inside the caller's transaction. The date test compares strings, which gives
     * date order for ISO text such as LocalDate.toString produces. The ids are collected first so
     * the result set is closed before the inserts and updates run.
     */
    public static OutstandingRecognition recognizeOutstandingAtYearEnd(Connection conn, int year) throws SQLException {
        String dec31 = year + "-12-31";
        java.util.List<String> pending = new java.util.ArrayList<>();
        long totalOre = 0;
        try (PreparedStatement pstmt = conn.prepareStatement(
                "SELECT id, total_ore FROM invoices WHERE status='Obetald' AND revenue_recognized=0 AND date<=? ORDER BY id")) {
            pstmt.setString(1, dec31);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) { pending.add(rs.getString(1)); totalOre += rs.getLong(2); }
            }
        }
        // Each invoice gets its own verification dated 31 December with a debit on 1510, and is
        // then marked recognized with that date. A later payment therefore takes the settlement
        // branch of bookInvoicePayment.
        for (String id : pending) {
            int verId = bookFullSale(conn, id, 1510, dec31,
                "Bokslut " + year + " - Faktura " + id, "Kundfordran faktura " + id);
            markRevenueRecognized(conn, id, dec31);
            System.out.println("  ↳ Bokslut (kontant): utestående faktura " + id + " bokförd: V" + verId);
        }
        // totalOre is summed from the selected rows, so it reports the stored invoice totals
        // rather than the amounts just booked.
        return new OutstandingRecognition(pending.size(), totalOre);
    }

    private static void markRevenueRecognized(Connection conn, String invoiceId, String date) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
                "UPDATE invoices SET revenue_recognized=1, revenue_recognized_date=? WHERE id=?")) {
            pstmt.setString(1, date);
            pstmt.setString(2, invoiceId);
            pstmt.executeUpdate();
        }
    }

    /**
     * Returns false when no invoice row exists as well as when the flag is 0.
     */
    private static boolean isRevenueRecognized(Connection conn, String invoiceId) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
                "SELECT revenue_recognized FROM invoices WHERE id=?")) {
            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() && rs.getInt(1) == 1;
            }
        }
    }

    /**
     * A read failure is treated as booked, so callers asking whether an invoice is already in the
     * books get true when the state cannot be read.
     */
    public static boolean isInvoiceBooked(String invoiceId) {
        try (Connection conn = DatabaseManager.getConnection()) {
            return isRevenueRecognized(conn, invoiceId);
        } catch (SQLException e) {
            // Assume booked when the state cannot be read
            return true;
        }
    }

    /**
     * Same commit, notify and rollback pattern as the standalone bookInvoiceCreated.
     */
    public static void bookInvoicePayment(Invoice invoice, LocalDate paymentDate) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                bookInvoicePayment(conn, invoice, paymentDate);
                conn.commit();
                System.out.println("✔ Payment booked (standalone)");
                VerificationEvents.notifyChanged();
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            }
        }
    }

    /**
     * Picks the booking from the revenue_recognized flag. An unrecognized invoice (cash method) is
     * booked in full against the bank at the payment date and then marked. A recognized one gets
     * only a settlement: debit bank, credit 1510 with the customer payment.
     */
    public static void bookInvoicePayment(Connection conn, Invoice invoice, LocalDate paymentDate) throws SQLException {
        if (!isRevenueRecognized(conn, invoice.getId())) {
            int verId = bookFullSale(conn, invoice.getId(), getBankAccount(),
                paymentDate.toString(),
                "Betalning faktura " + invoice.getId(),
                "Inbetalning faktura " + invoice.getId());
            markRevenueRecognized(conn, invoice.getId(), paymentDate.toString());
            System.out.println("  ↳ Kontant: full bokning vid betalning: V" + verId);
            return;
        }
        long customerPaymentOre = getCustomerPaymentOreFromDb(conn, invoice.getId());
        int verId = createVerification(conn, paymentDate.toString(),
            "Betalning faktura " + invoice.getId());
        // One statement serves both lines because addTransactionOre sets all seven parameters on
        // each call.
        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?,?,?,?,?,?,?)")) {
            addTransactionOre(pstmt, verId, getBankAccount(), "Inbetalning faktura " + invoice.getId(), customerPaymentOre, 0);
            addTransactionOre(pstmt, verId, 1510, "Kundbetalning faktura " + invoice.getId(), 0, customerPaymentOre);
        }
        System.out.println("  ↳ Payment booked: V" + verId + " (" + oreToKr(customerPaymentOre) + " kr)");
    }

    /**
     * Mirrors the settlement entry of bookInvoicePayment with the sides swapped: debit 1510,
     * credit the bank account, for the stored customer payment, dated the given date. It does not
     * read the recognition flag.
     */
    public static void bookPaymentReversed(Connection conn, Invoice invoice, LocalDate date) throws SQLException {
        long customerPaymentOre = getCustomerPaymentOreFromDb(conn, invoice.getId());
        int verId = createVerification(conn, date.toString(),
            "Annullering betalning faktura " + invoice.getId());
        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?,?,?,?,?,?,?)")) {
            addTransactionOre(pstmt, verId, 1510, "Annullering kundbetalning faktura " + invoice.getId(), customerPaymentOre, 0);
            addTransactionOre(pstmt, verId, getBankAccount(), "Annullering inbetalning faktura " + invoice.getId(), 0, customerPaymentOre);
        }
        System.out.println("  ↳ Payment reversed: V" + verId + " (" + oreToKr(customerPaymentOre) + " kr)");
    }


    /**
     * Writes the exact mirror of the creation entry: every debit becomes a credit and the reverse,
     * including the 3740 rounding line. Example: 38 öre debited at creation is credited 38 here.
     * Unrecognized invoices get no entry, since nothing was booked for them. Deductions come from
     * the Invoice object, so they must match what was booked.
     */
    public static void bookCreditInvoice(Connection conn, Invoice invoice, int creditNumber) throws SQLException {
        if (!isRevenueRecognized(conn, invoice.getId())) {
            System.out.println("  ↳ Kontant: faktura " + invoice.getId() + " ej bokförd (obetald) — kreditfaktura "
                + creditNumber + " kräver ingen reversering.");
            return;
        }

        List<InvoiceRow> rows = getInvoiceRows(conn, invoice.getId());
        boolean isReverseCharge = isReverseCharge(conn, invoice.getId());

        long rutDeductionOre = krToOre(invoice.getRutDeduction());
        long rotDeductionOre = krToOre(invoice.getRotDeduction());
        long deductionOre = rutDeductionOre + rotDeductionOre;

        Map<Double, VatGroup> groups = groupByVatRate(rows);
        long totalInvoiceOre = groups.values().stream()
            .mapToLong(g -> g.salesExVATOre + g.vatAmountOre)
            .sum();
        long customerPaymentOre = getCustomerPaymentOreFromDb(conn, invoice.getId());
        long rundningOre = totalInvoiceOre - deductionOre - customerPaymentOre;

        // Dated from the system clock via LocalDate.now(), not from the invoice or credit date.
        int verId = createVerification(conn, LocalDate.now().toString(),
            "Kreditfaktura " + creditNumber + " (avser faktura " + invoice.getId() + ")");
        String sql = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?,?,?,?,?,?,?)";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            addTransactionOre(pstmt, verId, 1510, "Kreditering kundfordran", 0, customerPaymentOre);
        }

        if (rutDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "Kreditering RUT-fordran", 0, rutDeductionOre);
            }
        }
        if (rotDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "Kreditering ROT-fordran", 0, rotDeductionOre);
            }
        }

        if (rundningOre != 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                if (rundningOre > 0) {
                    addTransactionOre(pstmt, verId, 3740, "Kreditering öresutjämning", 0, rundningOre);
                } else {
                    addTransactionOre(pstmt, verId, 3740, "Kreditering öresutjämning", -rundningOre, 0);
                }
            }
        }

        for (Map.Entry<Double, VatGroup> e : groups.entrySet()) {
            double rate = e.getKey();
            VatGroup g = e.getValue();
            if (g.salesExVATOre == 0) continue;

            int sa = (isReverseCharge && rate == 0.0) ? getReverseChargeAccount() : getSalesAccount(rate);
            String saDesc = (isReverseCharge && rate == 0.0) ? "Kreditering försäljning omvänd skattskyldighet" : "Kreditering försäljning " + (int)(rate * 100) + "%";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, sa, saDesc, g.salesExVATOre, 0);
            }

            int va = getVatAccount(rate);
            if (va > 0 && g.vatAmountOre > 0) {
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    // Lowercasing turns "Utgående moms 25%" into "Kreditering utgående moms 25%".
                    addTransactionOre(pstmt, verId, va, "Kreditering " + getVatDescription(rate).toLowerCase(), g.vatAmountOre, 0);
                }
            }
        }

        System.out.println("  ↳ Credit invoice booked: V" + verId);
    }


    /**
     * A paid invoice is rejected before any connection is opened; the Connection overload checks
     * again because it can be called on its own.
     */
    public static void bookInvoiceDeleted(Invoice invoice, LocalDate deleteDate) throws SQLException {
        if ("Betald".equalsIgnoreCase(invoice.getStatus())) {
            throw new RegelBrott(Lang.get("service.invoice.paidCannotCancelLong"));
        }
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                bookInvoiceDeleted(conn, invoice, deleteDate);
                conn.commit();
                System.out.println("✔ Invoice reversal booked (standalone)");
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            }
        }
    }

    /**
     * Same mirror entry as bookCreditInvoice, but dated deleteDate, with "Makulering" descriptions
     * and the customer in the verification text. Paid invoices throw, and unrecognized ones get no
     * entry.
     */
    public static void bookInvoiceDeleted(Connection conn, Invoice invoice, LocalDate deleteDate) throws SQLException {
        if ("Betald".equalsIgnoreCase(invoice.getStatus())) {
            throw new RegelBrott(Lang.get("service.invoice.paidCannotCancel"));
        }

        if (!isRevenueRecognized(conn, invoice.getId())) {
            System.out.println("  ↳ Kontant: faktura " + invoice.getId() + " ej bokförd (obetald) — makulering kräver ingen motpost.");
            return;
        }

        List<InvoiceRow> rows = getInvoiceRows(conn, invoice.getId());
        boolean isReverseCharge = isReverseCharge(conn, invoice.getId());

        long rutDeductionOre = krToOre(invoice.getRutDeduction());
        long rotDeductionOre = krToOre(invoice.getRotDeduction());
        long deductionOre = rutDeductionOre + rotDeductionOre;

        Map<Double, VatGroup> groups = groupByVatRate(rows);
        long totalInvoiceOre = groups.values().stream()
            .mapToLong(g -> g.salesExVATOre + g.vatAmountOre)
            .sum();
        long customerPaymentOre = getCustomerPaymentOreFromDb(conn, invoice.getId());
        long rundningOre = totalInvoiceOre - deductionOre - customerPaymentOre;

        int verId = createVerification(conn, deleteDate.toString(),
            "Makulering faktura " + invoice.getId() + " - " + invoice.getCustomer());
        String sql = "INSERT INTO transactions (verification_id, account_number, description, debit, credit, debit_ore, credit_ore) VALUES (?,?,?,?,?,?,?)";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            addTransactionOre(pstmt, verId, 1510, "Makulering kundfordran", 0, customerPaymentOre);
        }

        if (rutDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "Makulering RUT-fordran", 0, rutDeductionOre);
            }
        }
        if (rotDeductionOre > 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, 1790, "Makulering ROT-fordran", 0, rotDeductionOre);
            }
        }

        if (rundningOre != 0) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                if (rundningOre > 0) {
                    addTransactionOre(pstmt, verId, 3740, "Makulering öresutjämning", 0, rundningOre);
                } else {
                    addTransactionOre(pstmt, verId, 3740, "Makulering öresutjämning", -rundningOre, 0);
                }
            }
            System.out.println("  ↳ Makulering öresutjämning: " + rundningOre + " öre");
        }

        for (Map.Entry<Double, VatGroup> e : groups.entrySet()) {
            double rate = e.getKey();
            VatGroup g = e.getValue();
            if (g.salesExVATOre == 0) continue;

            int sa = (isReverseCharge && rate == 0.0) ? getReverseChargeAccount() : getSalesAccount(rate);
            String saDesc = (isReverseCharge && rate == 0.0) ? "Makulering försäljning omvänd skattskyldighet" : "Makulering försäljning " + (int)(rate * 100) + "%";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                addTransactionOre(pstmt, verId, sa, saDesc, g.salesExVATOre, 0);
            }

            int va = getVatAccount(rate);
            if (va > 0 && g.vatAmountOre > 0) {
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    addTransactionOre(pstmt, verId, va, "Makulering " + getVatDescription(rate).toLowerCase(), g.vatAmountOre, 0);
                }
            }
        }

        System.out.println("  ↳ Invoice reversal booked: V" + verId);
    }


    /**
     * The id comes from getNextId on the same connection, so it is taken inside the caller's
     * transaction; every transaction line of the booking then refers to it.
     */
    private static int createVerification(Connection conn, String date, String description) throws SQLException {
        int id = getNextId(conn, "verifications");
        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT INTO verifications (id, date, description) VALUES (?, ?, ?)")) {
            pstmt.setInt(1, id);
            pstmt.setString(2, date);
            pstmt.setString(3, description);
            pstmt.executeUpdate();
        }
        return id;
    }

    /**
     * Writes each amount twice, as kronor in the double columns and as exact öre in the long
     * columns; the caller's prepared statement is reused and run once per call.
     */
    private static void addTransactionOre(PreparedStatement pstmt, int verId, int accountNumber,
                                          String description, long debitOre, long creditOre) throws SQLException {
        pstmt.setInt(1, verId);
        pstmt.setInt(2, accountNumber);
        pstmt.setString(3, description);
        pstmt.setDouble(4, oreToKr(debitOre));
        pstmt.setDouble(5, oreToKr(creditOre));
        pstmt.setLong(6, debitOre);
        pstmt.setLong(7, creditOre);
        pstmt.executeUpdate();
    }

    /**
     * Returns the stored öre payment, converting the kronor column when the öre column holds 0; if
     * both are 0 the result is 0 either way. A missing invoice throws RegelBrott instead of
     * returning a value.
     */
    static long getCustomerPaymentOreFromDb(Connection conn, String invoiceId) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
                "SELECT customer_payment, customer_payment_ore FROM invoices WHERE id = ?")) {
            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    long ore = rs.getLong("customer_payment_ore");
                    // Fall back to the krona column when the öre column is unset
                    if (ore == 0) {
                        return krToOre(rs.getDouble("customer_payment"));
                    }
                    return ore;
                }
            }
        }
        throw new RegelBrott(Lang.get("common.invoiceNotFound", invoiceId));
    }

    /**
     * Loads every row of the invoice. The stored invoice_id is parsed with Integer.parseInt
     * because the row model takes an int, so this requires numeric invoice ids.
     */
    private static List<InvoiceRow> getInvoiceRows(Connection conn, String invoiceId) throws SQLException {
        List<InvoiceRow> rows = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(
                "SELECT * FROM invoice_rows WHERE invoice_id = ?")) {
            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    rows.add(new InvoiceRow(
                        rs.getInt("id"), Integer.parseInt(rs.getString("invoice_id")),
                        rs.getString("description"),
                        rs.getDouble("quantity"), rs.getDouble("unit_price"), rs.getDouble("vat_rate")));
                }
            }
        }
        return rows;
    }

    /**
     * Reads the bank account setting with 1930 as default. A value that does not parse after
     * trimming also falls back to 1930.
     */
    public static int getBankAccount() {
        String val = DatabaseManager.getSetting("bank_account", "1930");
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return 1930;
        }
    }

    /**
     * Same pattern as getBankAccount, with 3231 as both default and fallback for the
     * reverse-charge sales account.
     */
    private static int getReverseChargeAccount() {
        String val = DatabaseManager.getSetting("reverse_charge_sales_account", "3231");
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return 3231;
        }
    }

    /**
     * COALESCE turns a NULL flag into 0, only the value 1 counts as reverse charge, and a missing
     * invoice returns false.
     */
    private static boolean isReverseCharge(Connection conn, String invoiceId) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
                "SELECT COALESCE(reverse_charge, 0) AS rc FROM invoices WHERE id = ?")) {
            pstmt.setString(1, invoiceId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("rc") == 1;
                }
            }
        }
        return false;
    }
}
