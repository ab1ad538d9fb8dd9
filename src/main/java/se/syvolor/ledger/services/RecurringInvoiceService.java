package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;

/**
 * Hanterar återkommande fakturor.
 *
 * Flöde:
 *   1. En mall markeras som återkommande via enableRecurring(), som beräknar första förfallodag.
 *   2. checkRecurringInvoices() skapar en RECURRING_INVOICE-påminnelse för varje mall
 *      vars next_due_date har infallit (idag eller tidigare).
 *   3. Påminnelsen ligger kvar tills användaren agerar:
 *      - onInvoiceCreatedFromTemplate → flyttar fram next_due_date och klarmarkerar påminnelsen
 *      - skipOccurrence               → skjuter fram next_due_date ett intervall från idag
 *      - stopRecurring                → sätter recurring_enabled=0 och klarmarkerar påminnelsen
 *
 * Påminnelsen sparas med reference_id = template.id / reference_type = TEMPLATE.
 */
public class RecurringInvoiceService {

    /**
     * Kontrollerar alla återkommande mallar och skapar påminnelser för de som har förfallit.
     *
     * @throws SQLException om databasläsning misslyckas
     */
    public static void checkRecurringInvoices() throws SQLException {
        // Only the exact text "false" turns this off. Any other stored value, or a missing
        // setting, keeps the check running.
        if ("false".equals(DatabaseManager.getSetting("reminder_recurring_invoices", "true"))) return;

        List<DueRecurringInvoice> due = getDueRecurringInvoices();
        for (DueRecurringInvoice inv : due) {
            // Skapa bara om det inte redan finns en aktiv påminnelse för denna mall
            if (!hasActiveRecurringReminder(inv.templateId)) {
                String intervalLabel = getIntervalText(inv.interval);
                ReminderService.createReminder(
                        "RECURRING_INVOICE",
                        "Dags att fakturera: " + inv.customerName,
                        String.format(
                                "Mallen \"%s\" (%s) är redo att skickas. " +
                                "Gå till Fakturering → Ny från mall för att granska och skapa fakturan.",
                                inv.templateName, intervalLabel),
                        inv.nextDueDate,
                        "MEDIUM",
                        inv.templateId,
                        "TEMPLATE"
                );
            }
        }
    }

    /**
     * Hämtar alla aktiva återkommande mallar vars förfallodag är idag eller tidigare.
     */
    public static List<DueRecurringInvoice> getDueRecurringInvoices() throws SQLException {
        List<DueRecurringInvoice> result = new ArrayList<>();
        // Dates are compared as yyyy-MM-dd strings. Text order then matches date order, so
        // next_due_date must be stored in the same ISO form that LocalDate.toString() produces.
        String today = LocalDate.now().toString();
        String sql = "SELECT t.id, t.name, c.name AS customer_name, " +
                     "       t.next_due_date, t.recurring_interval " +
                     "FROM invoice_templates t " +
                     "LEFT JOIN customers c ON t.customer_id = c.id " +
                     "WHERE t.recurring_enabled = 1 " +
                     "  AND t.next_due_date IS NOT NULL " +
                     "  AND t.next_due_date <= ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, today);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new DueRecurringInvoice(
                            rs.getInt("id"),
                            rs.getString("name"),
                            rs.getString("customer_name") != null
                                    ? rs.getString("customer_name") : "(okänd kund)",
                            rs.getString("next_due_date"),
                            rs.getString("recurring_interval")
                    ));
                }
            }
        }

        return result;
    }

    /**
     * Markerar en mall som genererad och beräknar nästa förfallodag.
     *
     * @param templateId mallens ID
     * @throws SQLException om databasuppdatering misslyckas
     */
    public static void markAsGenerated(int templateId) throws SQLException {
        // LocalDate.now() uses the system default time zone. The stored last_generated_date and
        // the next due date both follow that zone.
        LocalDate now = LocalDate.now();
        String nextDueDate = calculateNextDueDate(templateId, now);

        String sql = "UPDATE invoice_templates " +
                     "SET last_generated_date = ?, next_due_date = ? " +
                     "WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, now.toString());
            stmt.setString(2, nextDueDate);
            stmt.setInt(3, templateId);
            stmt.executeUpdate();
        }

        System.out.println("✔ Återkommande faktura genererad (mall " + templateId
                + "), nästa: " + nextDueDate);
    }

    /**
     * Kontrollerar om mallen som fakturan skapades från är återkommande.
     * Om ja: flyttar next_due_date framåt och klarmarkerar påminnelsen.
     *
     * @param templateId ID för mallen fakturan skapades från
     * @throws SQLException om databasoperationen misslyckas
     */
    public static void onInvoiceCreatedFromTemplate(int templateId) throws SQLException {
        // Bara mallar med återkommande fakturering påverkas
        boolean wasRecurring = false;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT recurring_enabled FROM invoice_templates WHERE id = ?")) {
            stmt.setInt(1, templateId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    wasRecurring = rs.getInt("recurring_enabled") == 1;
                }
            }
        }
        // Unknown templates and templates that are not recurring return here. Their ACTIVE
        // reminder, if any, is left untouched.
        if (!wasRecurring) return;

        // The two updates use separate connections and no shared transaction. If markAsGenerated
        // throws, the reminder stays ACTIVE and next_due_date is unchanged.
        markAsGenerated(templateId);
        completeActiveReminder(templateId);
    }

    /**
     * Hoppar över ett intervall: skjuter next_due_date fram en period
     * och klarmarkerar påminnelsen. Mallen förblir återkommande.
     */
    public static void skipOccurrence(int templateId) throws SQLException {
        // Nästa förfallodag räknas fram från idag, inte från den gamla förfallodagen
        LocalDate now = LocalDate.now();
        // This counts from today rather than the old due date. A template that is months overdue
        // therefore gets a single date one period after today, and the missed periods are not
        // stepped through.
        String nextDueDate = calculateNextDueDate(templateId, now);

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE invoice_templates SET next_due_date = ? WHERE id = ?")) {
            stmt.setString(1, nextDueDate);
            stmt.setInt(2, templateId);
            stmt.executeUpdate();
        }

        completeActiveReminder(templateId);
    }

    /**
     * Sätter recurring_enabled=0 och klarmarkerar påminnelsen.
     * Mallen finns kvar men ger inga fler påminnelser.
     */
    public static void stopRecurring(int templateId) throws SQLException {
        // The reminder is completed after the template is disabled. If disabling throws, the
        // reminder stays ACTIVE.
        disableRecurring(templateId);
        completeActiveReminder(templateId);
    }

    private static void completeActiveReminder(int templateId) throws SQLException {
        // Only ACTIVE RECURRING_INVOICE reminders tied to this template are changed. When none
        // exist the update affects no rows and raises no error.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE reminders SET status = 'COMPLETED' " +
                     "WHERE type = 'RECURRING_INVOICE' AND reference_id = ? " +
                     "AND reference_type = 'TEMPLATE' AND status = 'ACTIVE'")) {
            stmt.setInt(1, templateId);
            stmt.executeUpdate();
        }
    }

    /**
     * Aktiverar återkommande faktura för en mall.
     *
     * @param templateId  mallens ID
     * @param interval    "monthly", "quarterly" eller "yearly"
     * @param day         dag i månaden
     * @throws SQLException om databasuppdatering misslyckas
     */
    public static void enableRecurring(int templateId, String interval, int day) throws SQLException {
        LocalDate nextDue = calculateFirstDueDate(interval, day);

        String sql = "UPDATE invoice_templates " +
                     "SET recurring_enabled = 1, recurring_interval = ?, " +
                     "    recurring_day = ?, next_due_date = ? " +
                     "WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, interval);
            stmt.setInt(2, day);
            stmt.setString(3, nextDue.toString());
            stmt.setInt(4, templateId);
            stmt.executeUpdate();
        }
    }

    /**
     * Inaktiverar återkommande faktura för en mall.
     *
     * @param templateId mallens ID
     * @throws SQLException om databasuppdatering misslyckas
     */
    public static void disableRecurring(int templateId) throws SQLException {
        // Clearing next_due_date keeps the template out of getDueRecurringInvoices even if
        // recurring_enabled is later set back to 1 directly. enableRecurring sets a new date.
        String sql = "UPDATE invoice_templates SET recurring_enabled = 0, next_due_date = NULL WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, templateId);
            stmt.executeUpdate();
        }
    }

    // =========================================================================
    // Privata hjälpmetoder
    // =========================================================================

    /** Beräknar nästa förfallodag utifrån mallens intervall och dag i månaden. */
    private static String calculateNextDueDate(int templateId, LocalDate from) throws SQLException {
        // These defaults apply only when no template row matches the id. A found row always
        // overrides them, even when its columns hold null.
        String interval = "monthly";
        int day = 1;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT recurring_interval, recurring_day FROM invoice_templates WHERE id = ?")) {
            stmt.setInt(1, templateId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    interval = rs.getString("recurring_interval");
                    day      = rs.getInt("recurring_day");
                }
            }
        }

        LocalDate next;
        // A stored recurring_interval of null makes this switch throw NullPointerException. Any
        // value other than quarterly or yearly falls through to monthly.
        switch (interval) {
            case "quarterly" -> next = from.plusMonths(3)
                    .withDayOfMonth(Math.min(day, from.plusMonths(3).lengthOfMonth()));
            case "yearly"    -> next = from.plusYears(1)
                    .withDayOfMonth(Math.min(day, from.plusYears(1).lengthOfMonth()));
            // The month is advanced first and the day is then set to recurring_day, clamped to
            // that month's length. For example, from 2024-01-15 with day 31 this gives Feb 15 and
            // then Feb 29. A stored day of 0 or below makes withDayOfMonth throw
            // DateTimeException.
            default          -> next = from.plusMonths(1)
                    .withDayOfMonth(Math.min(day, from.plusMonths(1).lengthOfMonth()));
        }
        return next.toString();
    }

    /** Räknar ut första faktiska förfallodatum för ett nyaktiverat intervall. */
    private static LocalDate calculateFirstDueDate(String interval, int day) {
        LocalDate today  = LocalDate.now();
        // The day is clamped to the current month. With day 31 in April this gives April 30. If
        // today is April 30, that date is not after today, so the date moves on to the next
        // period.
        LocalDate first  = today.withDayOfMonth(Math.min(day, today.lengthOfMonth()));

        // Om dagen i denna månad inte ligger efter idag -> börja nästa period
        if (!first.isAfter(today)) {
            // The day is set again after advancing, so a date clamped to the 30th returns to the
            // 31st where the target month allows it. For example, April 30 with day 31 and monthly
            // becomes May 31.
            switch (interval) {
                case "quarterly" -> first = first.plusMonths(3)
                        .withDayOfMonth(Math.min(day, first.plusMonths(3).lengthOfMonth()));
                case "yearly"    -> first = first.plusYears(1)
                        .withDayOfMonth(Math.min(day, first.plusYears(1).lengthOfMonth()));
                default          -> first = first.plusMonths(1)
                        .withDayOfMonth(Math.min(day, first.plusMonths(1).lengthOfMonth()));
            }
        }
        return first;
    }

    /** Kontrollerar om en aktiv RECURRING_INVOICE-påminnelse redan finns för mallen. */
    private static boolean hasActiveRecurringReminder(int templateId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM reminders " +
                     "WHERE type = 'RECURRING_INVOICE' AND reference_id = ? " +
                     "AND reference_type = 'TEMPLATE' AND status = 'ACTIVE'";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, templateId);
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT(*) always returns exactly one row, so rs.next() is true whenever the query
                // succeeds.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static String getIntervalText(String interval) {
        // A null interval throws NullPointerException here. Unrecognised values are labelled
        // monthly, which matches the default in the date calculation.
        return switch (interval) {
            case "quarterly" -> "kvartalsvis";
            case "yearly"    -> "årsvis";
            default          -> "månadsvis";
        };
    }

    /**
     * This is an immutable snapshot of one due template row. nextDueDate keeps the stored ISO
     * string and is passed on unchanged as the reminder's date.
     */
    public static class DueRecurringInvoice {
        public final int    templateId;
        public final String templateName;
        public final String customerName;
        public final String nextDueDate;
        public final String interval;

        public DueRecurringInvoice(int templateId, String templateName, String customerName,
                                   String nextDueDate, String interval) {
            this.templateId   = templateId;
            this.templateName = templateName;
            this.customerName = customerName;
            this.nextDueDate  = nextDueDate;
            this.interval     = interval;
        }
    }
}
