/*
 * Exercises the reminder jobs against the test database: recurring invoice templates in
 * RecurringInvoiceService, and the automatic checks in ReminderService for invoices, VAT periods,
 * backups and attachments. Each test builds its data through the services, runs a check or an
 * action, and then reads the reminders and invoice_templates tables with SQL to see which
 * reminders exist and in which status. Checks are often run twice in a row to show that a repeated
 * run adds no duplicate. Dates are relative to TODAY, so the expected due dates move with the day
 * the tests run.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Customer;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.ui.dialogs.AdvancedInvoiceDialog;
import se.syvolor.ledger.utils.PathManager;

class ReminderJobsTest extends DataFolderTest {

    /**
     * Taken once when the class loads, so the day-relative assertions assume the run does not
     * cross midnight.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    void templateSavedReusedAndTheNewInvoiceMovesTheRecurringDateOn() throws Exception {
        // Two rows with different VAT rates let the reload below show that each row keeps its own
        // rate. 1 × 5 000 at 25 % plus 2 × 350,50 at 12 % gives the 7 035,12 kr total checked
        // later.
        int t = InvoiceTemplateService.saveTemplate("Månadshyra", customer("Hyresgäst Åberg"), "30 dagar netto",
            List.of(new InvoiceRow(0, 0, "Hyra", 1, 5000, 0.25), new InvoiceRow(0, 0, "Service", 2, 350.5, 0.12)));
        // Enabling monthly recurrence on day 28 must set a next due date after today.
        RecurringInvoiceService.enableRecurring(t, "monthly", 28);
        assertTrue(LocalDate.parse(nextDue(t)).isAfter(TODAY));
        InvoiceTemplateService.InvoiceTemplate loaded = InvoiceTemplateService.loadTemplate(t);
        assertEquals("Hyresgäst Åberg", loaded.getCustomerName());
        assertEquals(List.of("Hyra", "Service"), loaded.getRows().stream().map(InvoiceRow::getDescription).toList());
        assertEquals(0.12, loaded.getRows().get(1).getVatRate());

        // Forcing the due date to today makes the template due, so the check opens a reminder. The
        // second check must not add another one.
        setNextDue(t, TODAY);
        RecurringInvoiceService.checkRecurringInvoices();
        RecurringInvoiceService.checkRecurringInvoices();
        assertEquals("1", activeRecurring(t));
        // The invoice is built from the loaded rows directly. Only the callback below tells the
        // recurring service that the template was used.
        String id = invoice(loaded.getCustomerId(), TODAY, TODAY.plusDays(30), false, loaded.getRows().toArray(InvoiceRow[]::new));
        RecurringInvoiceService.onInvoiceCreatedFromTemplate(t);
        // 6 250 + 785,12 = 7 035,12 kr, stored as 703 512 öre.
        assertEquals("703512", q("SELECT total_ore FROM invoices WHERE id = ?", id));
        // Creating the invoice closes the reminder and moves the due date to the 28th of next
        // month, counted from today.
        assertEquals("0", activeRecurring(t));
        assertEquals(TODAY.plusMonths(1).withDayOfMonth(28).toString(), nextDue(t));

        // With a second customer present the combo has more than one entry, so the check shows
        // that loadFromTemplate selects the template's customer.
        customer("Annan Kund AB");
        // customerCombo is private and is read through reflection.
        Field combo = AdvancedInvoiceDialog.class.getDeclaredField("customerCombo");
        combo.setAccessible(true);
        assertEquals("Hyresgäst Åberg", Fx.call(() -> {
            AdvancedInvoiceDialog dialog = new AdvancedInvoiceDialog();
            dialog.loadFromTemplate(loaded);
            return ((Customer) ((ComboBox<?>) combo.get(dialog)).getValue()).getName();
        }));
    }

    @Test
    void skipAndStopCloseTheRecurringReminder() throws Exception {
        int t = InvoiceTemplateService.saveTemplate("Kvartalsavgift", customer("Förening Öst"), "30 dagar netto",
            List.of(new InvoiceRow(0, 0, "Avgift", 1, 1200, 0.25)));
        // Quarterly on the 15th. The first due date lies in the future, so the check that follows
        // opens nothing.
        RecurringInvoiceService.enableRecurring(t, "quarterly", 15);
        RecurringInvoiceService.checkRecurringInvoices();
        assertEquals("0", activeRecurring(t));
        // A date three days past due still counts as due and opens the reminder.
        setNextDue(t, TODAY.minusDays(3));
        RecurringInvoiceService.checkRecurringInvoices();
        assertEquals("1", activeRecurring(t));

        // Skipping moves the date to the 15th three months from today, not from the missed date.
        // The next check then finds no active reminder.
        RecurringInvoiceService.skipOccurrence(t);
        assertEquals(TODAY.plusMonths(3).withDayOfMonth(15).toString(), nextDue(t));
        RecurringInvoiceService.checkRecurringInvoices();
        assertEquals("0", activeRecurring(t));

        setNextDue(t, TODAY.minusDays(1));
        RecurringInvoiceService.checkRecurringInvoices();
        assertEquals("1", activeRecurring(t));
        // Stopping turns recurrence off and clears next_due_date, and the following check leaves
        // no active reminder.
        RecurringInvoiceService.stopRecurring(t);
        RecurringInvoiceService.checkRecurringInvoices();
        assertEquals("0", activeRecurring(t));
        assertEquals("0", q("SELECT recurring_enabled FROM invoice_templates WHERE id = ?", t));
        assertNull(nextDue(t));
        // One reminder is completed by the skip and one by the stop.
        assertEquals("2", q("SELECT COUNT(*) FROM reminders WHERE reference_id = ? AND status = 'COMPLETED'", t));
    }

    @Test
    void invoiceDueSoonAndOneThirtyOneDaysOverdueGetReminders() throws Exception {
        int c = customer("Sen Betalare AB");
        // Each invoice is dated 30 days before its due date: one is due in 3 days, one is 31 days
        // overdue.
        String soon = invoice(c, TODAY.minusDays(27), TODAY.plusDays(3), false, row());
        String late = invoice(c, TODAY.minusDays(61), TODAY.minusDays(31), false, row());
        // Run twice to show that each invoice still has exactly one reminder of its type.
        ReminderService.runAutomaticChecks();
        ReminderService.runAutomaticChecks();
        assertEquals("1", reminders("INVOICE_DUE_SOON", soon));
        assertEquals("1", reminders("INVOICE_OVERDUE_30D", late));
        // A 31-day overdue invoice gets only the 30-day reminder and none of the shorter overdue
        // types.
        assertEquals("1", q("SELECT COUNT(*) FROM reminders WHERE reference_key = ?", late));
        List<ReminderService.Reminder> active = ReminderService.getActiveReminders();
        // The reminder carries the invoice's due date, not the day the check ran, and the 30-day
        // step is HIGH priority.
        assertTrue(active.stream().anyMatch(r -> r.getType().equals("INVOICE_OVERDUE_30D")
            && r.getDueDate().equals(TODAY.minusDays(31).toString()) && r.getPriority().equals("HIGH")));
        assertTrue(active.stream().anyMatch(r -> r.getType().equals("INVOICE_DUE_SOON")
            && r.getDueDate().equals(TODAY.plusDays(3).toString())));
    }

    @Test
    void invoiceRemindersCloseWhenPaidStayDismissedAndObeyTheSetting() throws Exception {
        int c = customer("Påminn Kund");
        // Four invoices spread over the overdue steps: due in 5 days, 8 days late, 3 days late and
        // 2 days late. The 8-day one gets INVOICE_OVERDUE_7D at MEDIUM priority, while 2 and 3
        // days give plain INVOICE_OVERDUE.
        String paid = invoice(c, TODAY.minusDays(20), TODAY.plusDays(5), false, row());
        String week = invoice(c, TODAY.minusDays(38), TODAY.minusDays(8), false, row());
        String late = invoice(c, TODAY.minusDays(33), TODAY.minusDays(3), false, row());
        String owed = invoice(c, TODAY.minusDays(32), TODAY.minusDays(2), false, row());
        ReminderService.runAutomaticChecks();
        assertEquals("ACTIVE", status("INVOICE_DUE_SOON", paid));
        assertEquals("ACTIVE", status("INVOICE_OVERDUE", late));
        assertEquals("MEDIUM", q("SELECT priority FROM reminders WHERE type = 'INVOICE_OVERDUE_7D' AND reference_key = ?", week));

        // Each invoice is found by id among all invoices, and orElseThrow fails the test if it is
        // absent.
        for (String id : List.of(paid, late)) {
            InvoiceActionService.markAsPaid(InvoiceActionService.getAllInvoices().stream()
                .filter(i -> i.getId().equals(id)).findFirst().orElseThrow(), TODAY);
        }
        // Dismissal goes by reminder id, which is looked up from the table.
        ReminderService.dismissReminder(Integer.parseInt(
            q("SELECT id FROM reminders WHERE type = 'INVOICE_OVERDUE_7D' AND reference_key = ?", week)));
        // Paid invoices get their reminders completed and the unpaid 2-day one stays active. The
        // dismissed reminder keeps its status, and no new reminder is created for that invoice.
        ReminderService.runAutomaticChecks();
        assertEquals("COMPLETED", status("INVOICE_DUE_SOON", paid));
        assertEquals("COMPLETED", status("INVOICE_OVERDUE", late));
        assertEquals("ACTIVE", status("INVOICE_OVERDUE", owed));
        assertEquals("DISMISSED", status("INVOICE_OVERDUE_7D", week));
        assertEquals("1", q("SELECT COUNT(*) FROM reminders WHERE reference_key = ?", week));

        // With overdue reminders switched off, a 20-day overdue invoice gets no reminder at all.
        DatabaseManager.saveSetting("reminder_overdue_invoices", "false");
        try {
            String off = invoice(c, TODAY.minusDays(50), TODAY.minusDays(20), false, row());
            ReminderService.runAutomaticChecks();
            assertEquals("0", q("SELECT COUNT(*) FROM reminders WHERE reference_key = ?", off));
        } finally {
            // Restored in finally, so the setting is on again for whatever runs afterwards against
            // the same data, even when an assertion above fails.
            DatabaseManager.saveSetting("reminder_overdue_invoices", "true");
        }
    }

    @Test
    void vatBackupAndMissingAttachmentRemindersFollowTheirCause() throws Exception {
        // The counts are compared rather than fixed because the table may already hold VAT
        // reminders when the test starts. Only growth is checked, then no further growth.
        String vatBefore = q("SELECT COUNT(*) FROM reminders WHERE type = 'VAT_DECLARATION'");
        DatabaseManager.saveSetting("vat_period", "monthly");
        ReminderService.runAutomaticChecks();
        String vatAfter = q("SELECT COUNT(*) FROM reminders WHERE type = 'VAT_DECLARATION'");
        assertTrue(Integer.parseInt(vatAfter) > Integer.parseInt(vatBefore));
        ReminderService.runAutomaticChecks();
        assertEquals(vatAfter, q("SELECT COUNT(*) FROM reminders WHERE type = 'VAT_DECLARATION'"));

        // The attachment row points at a file that does not yet exist in the attachments folder.
        // That raises MISSING_ATTACHMENTS, keyed by file name.
        Path receipt = Path.of(PathManager.getAttachmentsDir(), "kvitto_saknas.pdf");
        q("INSERT INTO attachments (verification_id, file_path, file_name, added_date) VALUES (1, ?, ?, ?)"
            + " RETURNING id", receipt.toString(), "kvitto_saknas.pdf", TODAY.toString());
        ReminderService.runAutomaticChecks();
        assertEquals("ACTIVE", status("MISSING_ATTACHMENTS", "kvitto_saknas.pdf"));
        // No backup path or auto backup is set yet, so the newest BACKUP_INCOMPLETE reminder is
        // active.
        assertEquals("ACTIVE", q("SELECT status FROM reminders WHERE type = 'BACKUP_INCOMPLETE' ORDER BY id DESC"));

        // Creating the file and setting a backup path with auto backup on removes both causes, so
        // the next run completes the attachment reminder and leaves no active backup reminder.
        Files.createDirectories(receipt.getParent());
        Files.writeString(receipt, "%PDF-1.4");
        BackupService.setBackupPath(dataDir.resolve("backups").toString());
        BackupService.setAutoBackupEnabled(true);
        ReminderService.runAutomaticChecks();
        assertEquals("COMPLETED", status("MISSING_ATTACHMENTS", "kvitto_saknas.pdf"));
        assertEquals("0", q("SELECT COUNT(*) FROM reminders WHERE type = 'BACKUP_INCOMPLETE' AND status = 'ACTIVE'"));
    }

    /**
     * 2 × 950 kr at 25 % VAT.
     */
    private static InvoiceRow row() {
        return new InvoiceRow(0, 0, "Konsultation", 2, 950, 0.25);
    }

    /**
     * Counts only active RECURRING_INVOICE reminders tied to the template. Completed or dismissed
     * ones are ignored.
     */
    private static String activeRecurring(int templateId) throws SQLException {
        return q("SELECT COUNT(*) FROM reminders WHERE type = 'RECURRING_INVOICE' AND reference_id = ?"
            + " AND reference_type = 'TEMPLATE' AND status = 'ACTIVE'", templateId);
    }

    /**
     * Null once recurrence has been stopped.
     */
    private static String nextDue(int templateId) throws SQLException {
        return q("SELECT next_due_date FROM invoice_templates WHERE id = ?", templateId);
    }

    private static void setNextDue(int templateId, LocalDate date) throws SQLException {
        q("UPDATE invoice_templates SET next_due_date = ? WHERE id = ? RETURNING id", date.toString(), templateId);
    }

    private static String reminders(String type, String invoiceId) throws SQLException {
        return q("SELECT COUNT(*) FROM reminders WHERE type = ? AND reference_key = ? AND reference_type = 'INVOICE'",
            type, invoiceId);
    }

    /**
     * Several reminders can share a type and key. ORDER BY id DESC puts the newest first.
     */
    private static String status(String type, String key) throws SQLException {
        return q("SELECT status FROM reminders WHERE type = ? AND reference_key = ? ORDER BY id DESC", type, key);
    }


}
