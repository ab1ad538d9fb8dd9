package se.syvolor.ledger.services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.PathManager;

/**
 * Service for managing reminders and deadlines
 */
public class ReminderService {

    public static class Reminder {
        private final int id;
        private final String type;
        private final String title;
        private final String message;
        private final String dueDate;
        private final String priority;
        private final String status;
        private final String createdAt;
        private final Integer referenceId;
        private final String referenceType;

        public Reminder(int id, String type, String title, String message, 
                       String dueDate, String priority, String status, String createdAt,
                       Integer referenceId, String referenceType) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.message = message;
            this.dueDate = dueDate;
            this.priority = priority;
            this.status = status;
            this.createdAt = createdAt;
            this.referenceId = referenceId;
            this.referenceType = referenceType;
        }

        public int getId() { return id; }
        public String getType() { return type; }
        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public String getDueDate() { return dueDate; }
        public String getPriority() { return priority; }
        public String getStatus() { return status; }
        public String getCreatedAt() { return createdAt; }
        public Integer getReferenceId() { return referenceId; }
        public String getReferenceType() { return referenceType; }
        
        public String getIcon() {
            // Overdue and year-end types carry suffixes such as "_30D", so these are matched by
            // prefix before the exact-match switch.
            if (type.startsWith("INVOICE_OVERDUE")) return "🔴";
            if (type.startsWith("YEAR_END")) return "📅";
            switch (type) {
                case "BACKUP_FAILED": return "⚠";
                case "INVOICE_DUE_SOON": return "🟡";
                case "RECURRING_INVOICE": return "🔄";
                case "VAT_DECLARATION": return "📊";
                case "ECONOMIC_HEALTH": return "📉";
                case "PROFILE_INCOMPLETE": return "📝";
                case "BACKUP_INCOMPLETE": return "💾";
                default: return "📌";
            }
        }
    }

    /**
     * Get all active reminders
     */
    public static synchronized List<Reminder> getActiveReminders() throws SQLException {
        List<Reminder> reminders = new ArrayList<>();
        String sql = """
            SELECT * FROM reminders 
            WHERE status = 'ACTIVE'
            ORDER BY 
              CASE priority 
                WHEN 'HIGH' THEN 1 
                WHEN 'MEDIUM' THEN 2 
                WHEN 'LOW' THEN 3 
              END,
              created_at DESC
            """;
        
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                reminders.add(new Reminder(
                    rs.getInt("id"),
                    rs.getString("type"),
                    rs.getString("title"),
                    rs.getString("message"),
                    rs.getString("due_date"),
                    rs.getString("priority"),
                    rs.getString("status"),
                    rs.getString("created_at"),
                    rs.getInt("reference_id"),
                    rs.getString("reference_type")
                ));
            }
        }
        return reminders;
    }

    /**
     * Create a new reminder
     */
    public static void createReminder(String type, String title, String message, 
                                     String dueDate, String priority, 
                                     Integer referenceId, String referenceType) 
                                     throws SQLException {
        createReminder(type, title, message, dueDate, priority, referenceId, referenceType, null);
    }

    /**
     * Create a new reminder with an optional stable reference key used for dismissal tracking.
     * The key ties a dismissal to a specific item (e.g. invoice id, set of missing attachment filenames)
     * so that duplicate checks can distinguish "already dealt with" problems from new ones.
     */
    public static void createReminder(String type, String title, String message, 
                                     String dueDate, String priority, 
                                     Integer referenceId, String referenceType,
                                     String referenceKey) 
                                     throws SQLException {
        String sql = """
            INSERT INTO reminders 
            (type, title, message, due_date, priority, status, created_at, reference_id, reference_type, reference_key)
            VALUES (?, ?, ?, ?, ?, 'ACTIVE', ?, ?, ?, ?)
            """;
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            
            ps.setString(1, type);
            ps.setString(2, title);
            ps.setString(3, message);
            ps.setString(4, dueDate);
            ps.setString(5, priority);
            // created_at is stored as an ISO date string, which the string comparison in
            // cleanupOldReminders depends on.
            ps.setString(6, LocalDate.now().toString());
            if (referenceId != null) {
                ps.setInt(7, referenceId);
            } else {
                ps.setNull(7, java.sql.Types.INTEGER);
            }
            if (referenceType != null) {
                ps.setString(8, referenceType);
            } else {
                ps.setNull(8, java.sql.Types.VARCHAR);
            }
            if (referenceKey != null) {
                ps.setString(9, referenceKey);
            } else {
                ps.setNull(9, java.sql.Types.VARCHAR);
            }
            
            ps.executeUpdate();
        }
    }

    /**
     * Dismiss a reminder
     */
    public static void dismissReminder(int id) throws SQLException {
        String sql = "UPDATE reminders SET status = 'DISMISSED' WHERE id = ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Mark a reminder as completed
     */
    public static void completeReminder(int id) throws SQLException {
        String sql = "UPDATE reminders SET status = 'COMPLETED' WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Delete closed (dismissed/completed) reminders that were created more than
     * ~13 months ago. ACTIVE reminders are never touched.
     */
    public static void cleanupOldReminders() throws SQLException {
        // 400 days ≈ 13 months
        String cutoff = LocalDate.now().minusDays(400).toString();
        // Both arguments are ISO date strings, so the string comparison orders them by date. For
        // example, on a run 400 days after creation, rows created before the cutoff date are
        // removed.
        String sql = "DELETE FROM reminders WHERE status IN ('DISMISSED', 'COMPLETED') AND created_at < ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, cutoff);
            int deleted = ps.executeUpdate();
            if (deleted > 0) {
                System.out.println("✓ Cleaned up " + deleted + " old reminders");
            }
        }
    }

    /**
     * Check for overdue invoices and create escalating reminders.
     * One reminder per invoice per escalation level (30, 14 and 7 days overdue, and past due date).
     */
    public static void checkOverdueInvoices() throws SQLException {
        // Overdue reminders are completed once their invoice is no longer 'Obetald', as the
        // due-soon ones are in completeResolvedInvoiceDueSoonReminders.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                 UPDATE reminders SET status = 'COMPLETED'
                 WHERE type LIKE 'INVOICE_OVERDUE%' AND status = 'ACTIVE'
                   AND EXISTS (SELECT 1 FROM invoices i WHERE i.id = reminders.reference_key AND i.status != 'Obetald')
                 """)) {
            ps.executeUpdate();
        }
        if ("false".equals(DatabaseManager.getSetting("reminder_overdue_invoices", "true"))) return;
        LocalDate today = LocalDate.now();

        // Build a list of overdue invoices (as Objects[]{id, customer, dueDate, customerPayment})
        String overdueSQL = """
            SELECT i.id, i.customer, i.due_date, i.customer_payment
            FROM invoices i
            WHERE i.status = 'Obetald' AND i.due_date < ?
            """;

        List<Object[]> overdueInvoices = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(overdueSQL)) {
            ps.setString(1, today.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    overdueInvoices.add(new Object[]{
                        rs.getString("id"), rs.getString("customer"),
                        rs.getString("due_date"), rs.getDouble("customer_payment")
                    });
                }
            }
        }

        // For each overdue invoice, determine the escalation level and create a reminder if needed
        int[] reminderDays = {30, 14, 7, 0};  // thresholds (descending — first match wins)

        for (Object[] inv : overdueInvoices) {
            String invoiceId = (String) inv[0];
            String customer = (String) inv[1];
            String dueDate = (String) inv[2];
            double customerPayment = (Double) inv[3];

            // Positive when the due date is in the past; the query only returns due dates before
            // today, so the value is at least 1 here.
            long daysOverdue = ChronoUnit.DAYS.between(LocalDate.parse(dueDate), today);

            // Determine escalation level
            String reminderType = "";
            String priority = "HIGH";
            // Thresholds are scanned from highest to lowest, so the first match is the highest
            // reached level. For example, 20 days overdue skips 30 and matches 14, giving
            // "OVERDUE_14D" with priority HIGH; 3 days overdue gives "OVERDUE" with priority
            // MEDIUM.
            for (int days : reminderDays) {
                if (daysOverdue >= days) {
                    reminderType = days == 0 ? "OVERDUE" : "OVERDUE_" + days + "D";
                    // Escalate priority for 30-day and 14-day reminders
                    if (days >= 30) priority = "HIGH";
                    else if (days >= 14) priority = "HIGH";
                    else priority = "MEDIUM";
                    break;
                }
            }

            // Check if a reminder for this specific invoice + type already exists
            String fullType = "INVOICE_" + reminderType;
            // The duplicate check looks up reminders by reference_key, which is set to the invoice
            // id, while reference_id is passed as null.
            if (!hasReminderForInvoice(invoiceId, fullType)) {
                String daysLabel = daysOverdue == 1 ? "1 dag" : daysOverdue + " dagar";
                createReminder(
                    fullType,
                    "Förfallen faktura: " + customer + " (" + daysLabel + ")",
                    String.format("Faktura #%s (%s) förföll %s — %s sedan. Gå till Fakturering för att hantera fakturan.",
                        invoiceId, Money.krFromKr(customerPayment), dueDate, daysLabel),
                    dueDate,
                    priority,
                    null,
                    "INVOICE",
                    invoiceId
                );
            }
        }
    }

    /**
     * Check if a reminder already exists for a given invoice and type.
     * Counts ANY matching reminder (active, completed, or dismissed) so the
     * daily check never re-creates a reminder that was dealt with earlier.
     */
    private static boolean hasReminderForInvoice(String invoiceId, String reminderType) throws SQLException {
        // Every status counts, so a completed or dismissed reminder at this level is never created
        // again for the same invoice.
        String sql = "SELECT COUNT(*) FROM reminders WHERE type = ? AND reference_key = ? AND reference_type = 'INVOICE' AND status IN ('ACTIVE','COMPLETED','DISMISSED')";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, reminderType);
            ps.setString(2, invoiceId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Close stale INVOICE_DUE_SOON reminders whose invoice was resolved or which is
     * no longer in the upcoming window (the invoice is overdue instead).
     * Called at the start of checkUpcomingInvoices().
     */
    private static void completeResolvedInvoiceDueSoonReminders() throws SQLException {
        String today = LocalDate.now().toString();
        // A reminder is completed once its invoice is no longer 'Obetald' or its due date has
        // passed; the overdue reminders in checkOverdueInvoices take over from there. Dates are
        // ISO strings, so the string comparison orders them by date.
        String sql = """
            UPDATE reminders SET status = 'COMPLETED'
            WHERE type = 'INVOICE_DUE_SOON'
              AND status = 'ACTIVE'
              AND EXISTS (
                SELECT 1 FROM invoices i
                WHERE i.id = reminders.reference_key
                  AND (i.status != 'Obetald' OR i.due_date < ?)
              )
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, today);
            ps.executeUpdate();
        }
    }

    /**
     * Check for upcoming invoices (due within 7 days) and create reminders.
     * Each invoice gets at most one INVOICE_DUE_SOON reminder, tracked by reference_key
     * (the invoice id) so dismissals survive and a daily re-run stays at zero new rows.
     */
    public static void checkUpcomingInvoices() throws SQLException {
        // Stale due-soon reminders are closed before the setting check, so they are completed even
        // when invoice reminders are switched off.
        completeResolvedInvoiceDueSoonReminders();
        if ("false".equals(DatabaseManager.getSetting("reminder_overdue_invoices", "true"))) return;
        LocalDate today = LocalDate.now();
        LocalDate weekFromNow = today.plusDays(7);

        // Invoices due in the next 7 days with no existing invoice-specific reminder.
        // The NOT EXISTS subquery makes this idempotent: a daily re-run inserts nothing
        // once a reminder exists for an upcoming invoice, regardless of its status
        // (active/completed/dismissed).
        String sql = """
            SELECT i.id, i.customer, i.due_date, i.customer_payment
            FROM invoices i
            WHERE i.status = 'Obetald'
            AND i.due_date BETWEEN ? AND ?
            AND NOT EXISTS (
              SELECT 1 FROM reminders r
              WHERE r.reference_key = i.id
                AND r.reference_type = 'INVOICE'
                AND r.type = 'INVOICE_DUE_SOON'
            )
            """;

        List<Object[]> upcomingInvoices = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, today.toString());
            ps.setString(2, weekFromNow.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    upcomingInvoices.add(new Object[]{
                        rs.getString("id"), rs.getString("customer"),
                        rs.getString("due_date"), rs.getDouble("customer_payment")
                    });
                }
            }
        }

        for (Object[] inv : upcomingInvoices) {
            String invoiceId = (String) inv[0];
            String customer = (String) inv[1];
            String dueDate = (String) inv[2];
            double customerPayment = (Double) inv[3];

            createReminder(
                "INVOICE_DUE_SOON",
                "Faktura förfaller snart: " + customer,
                String.format("Faktura #%s (%s) förfaller %s. Gå till Fakturering för att hantera fakturan.",
                    invoiceId, Money.krFromKr(customerPayment), dueDate),
                dueDate,
                "MEDIUM",
                null,
                "INVOICE",
                invoiceId
            );
        }
    }

    /**
     * Check for VAT declaration deadlines and create reminders based on vat_period setting.
     * Dispatches to period-appropriate logic.
     */
    public static void checkVATDeclaration() throws SQLException {
        if ("false".equals(DatabaseManager.getSetting("reminder_vat_declaration", "true"))) return;
        // Any value other than monthly or yearly, including the default "unknown", falls back to
        // the quarterly schedule.
        String period = DatabaseManager.getSetting("vat_period", "unknown");
        switch (period) {
            case "monthly" -> checkVATMonthly();
            case "yearly" -> checkVATYearly();
            default -> checkVATQuarterly();
        }
    }

    /**
     * Quarterly VAT: check Q1-Q4 deadlines (Feb 12, May 12, Aug 17, Nov 12).
     */
    private static void checkVATQuarterly() throws SQLException {
        LocalDate today = LocalDate.now();
        int year = today.getYear();

        LocalDate[] deadlines = {
            LocalDate.of(year, 2, 12),   // Q4 (previous year)
            LocalDate.of(year, 5, 12),   // Q1
            LocalDate.of(year, 8, 17),   // Q2
            LocalDate.of(year, 11, 12)   // Q3
        };

        int[] quarters = {4, 1, 2, 3};  // Q4 for Feb deadline, Q1 for May, etc.

        LocalDate nextDeadline = null;
        int nextQuarter = 0;
        boolean isOverdue = false;

        // Deadlines are scanned latest first, so when two overdue windows overlap the most recent
        // unreminded quarter wins. Only one quarterly reminder is created per run.
        for (int i = deadlines.length - 1; i >= 0; i--) {
            LocalDate deadline = deadlines[i];
            long daysOverdue = ChronoUnit.DAYS.between(deadline, today);
            // An overdue reminder is considered from 1 to 60 days after a deadline, and it takes
            // precedence over the upcoming search below.
            if (daysOverdue > 0 && daysOverdue <= 60) {
                // The February deadline belongs to Q4 of the previous year, so the duplicate check
                // must use year - 1 for it; otherwise a new year's run would not find last year's
                // Q4 reminder.
                int targetYear = quarters[i] == 4 ? year - 1 : year;
                if (!hasVATReminder(quarters[i], targetYear)) {
                    nextDeadline = deadline;
                    nextQuarter = quarters[i];
                    isOverdue = true;
                    break;
                }
            }
        }

        if (nextDeadline == null) {
            for (int i = 0; i < deadlines.length; i++) {
                LocalDate deadline = deadlines[i];
                long daysUntil = ChronoUnit.DAYS.between(today, deadline);
                // Up to 30 days before a deadline, the deadline day included. Only deadlines in
                // the current calendar year are considered, so mid-December does not look ahead to
                // February.
                if (daysUntil >= 0 && daysUntil <= 30) {
                    int targetYear = quarters[i] == 4 ? year - 1 : year;
                    if (!hasVATReminder(quarters[i], targetYear)) {
                        nextDeadline = deadline;
                        nextQuarter = quarters[i];
                        break;
                    }
                }
            }
        }

        if (nextDeadline == null) return;

        int targetYear = nextQuarter == 4 ? year - 1 : year;
        createVATReminder(nextDeadline, "Q" + nextQuarter, targetYear, isOverdue);
    }

    /**
     * Monthly VAT: remind up to 30 days before and up to 60 days after the SKV deadline for each month.
     * SKV deadline: day 12 of the second following month (day 17 when that is in August).
     * Computes monthly deadlines for the current year plus November/December of the previous year.
     */
    private static void checkVATMonthly() throws SQLException {
        LocalDate today = LocalDate.now();
        int year = today.getYear();
        String[] monthNames = {"jan", "feb", "mar", "apr", "maj", "jun", "jul", "aug", "sep", "okt", "nov", "dec"};

        // November and December of previous year (deadlines in January/February)
        checkVATMonthlyPeriod(year - 1, 11, today, monthNames);
        checkVATMonthlyPeriod(year - 1, 12, today, monthNames);

        for (int month = 1; month <= 12; month++) {
            checkVATMonthlyPeriod(year, month, today, monthNames);
        }
    }

    private static void checkVATMonthlyPeriod(int year, int month, LocalDate today, String[] monthNames) throws SQLException {
        // SKV deadline is the 12th of the second following month (17th for the June period, due in August)
        int dueMonth = month + 2;
        // The due date rolls into the next year for November and December. For example, month 11
        // gives dueMonth 13, which becomes January of year + 1; month 12 gives February of year +
        // 1.
        int dueYear = dueMonth > 12 ? year + 1 : year;
        dueMonth = dueMonth > 12 ? dueMonth - 12 : dueMonth;
        // Month 6 becomes an August deadline, which falls on the 17th instead of the 12th.
        int dueDay = (month == 6) ? 17 : 12;
        LocalDate deadline = LocalDate.of(dueYear, dueMonth, dueDay);

        long daysUntil = ChronoUnit.DAYS.between(today, deadline);
        // Remind if deadline is within 30 days (and no more than 60 days overdue)
        if (daysUntil < -60 || daysUntil > 30) return;

        // The period label, e.g. "nov 2024", is both part of the title and the duplicate key;
        // hasVATReminderByTitle finds it with a substring LIKE on the title.
        String period = monthNames[month - 1] + " " + year;
        if (hasVATReminderByTitle(period)) return;
        // Being overdue is decided by the sign of daysUntil; a reminder created on the deadline
        // day itself counts as not overdue.
        createVATReminder(deadline, period, year, daysUntil < 0);
    }

    /**
     * Yearly VAT: Skatteverket deadline is May 2.
     */
    private static void checkVATYearly() throws SQLException {
        LocalDate today = LocalDate.now();
        int year = today.getYear();

        LocalDate deadline = LocalDate.of(year, 5, 2);
        // The yearly declaration covers the previous calendar year, so both the label and the
        // reported year are year - 1.
        String label = "helår " + (year - 1);

        long daysUntil = ChronoUnit.DAYS.between(today, deadline);
        // Remind within 45 days ahead or up to 60 days overdue
        if (daysUntil < -60 || daysUntil > 45) return;

        if (hasVATReminderByTitle(label)) return;
        createVATReminder(deadline, label, year - 1, daysUntil < 0);
    }

    /**
     * Shared helper to create a VAT reminder with correct title/message formatting.
     */
    private static void createVATReminder(LocalDate deadline, String period, int year, boolean isOverdue) throws SQLException {
        LocalDate today = LocalDate.now();

        if (isOverdue) {
            long daysOverdue = ChronoUnit.DAYS.between(deadline, today);
            createReminder(
                "VAT_DECLARATION",
                "FÖRSENAD: Momsdeklaration " + period + " " + year,
                String.format("Momsdeklaration för %s (%d) skulle ha lämnats senast %s — %d dagar sedan! " +
                             "Lämna in snarast för att undvika förseningsavgift. " +
                             "Gå till Deklaration → Momsdeklaration för att se underlaget.",
                             period, year, deadline, daysOverdue),
                deadline.toString(),
                "HIGH",
                null,
                null
            );
        } else {
            long daysUntil = ChronoUnit.DAYS.between(today, deadline);
            createReminder(
                "VAT_DECLARATION",
                "Momsdeklaration " + period + " " + year,
                String.format("Momsdeklaration för %s (%d) ska lämnas senast %s " +
                             "(%d dagar kvar). Gå till Deklaration → Momsdeklaration för att se underlaget.",
                             period, year, deadline, daysUntil),
                deadline.toString(),
                "HIGH",
                null,
                null
            );
        }
    }

    private static boolean hasVATReminder(int quarter, int year) throws SQLException {
        String sql = "SELECT COUNT(*) FROM reminders WHERE type = 'VAT_DECLARATION' AND (status = 'ACTIVE' OR status = 'COMPLETED' OR status = 'DISMISSED') AND title LIKE ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // This matches titles containing for example "Q4 2024". createVATReminder builds the
            // title from the period and the year, e.g. "Momsdeklaration Q4 2024", so the pattern
            // depends on that title format staying the same.
            ps.setString(1, "%Q" + quarter + " " + year + "%");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static boolean hasVATReminderByTitle(String period) throws SQLException {
        String sql = "SELECT COUNT(*) FROM reminders WHERE type = 'VAT_DECLARATION' AND (status = 'ACTIVE' OR status = 'COMPLETED' OR status = 'DISMISSED') AND title LIKE ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, "%" + period + "%");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Check for economic health: if this month's revenue is at least 30% lower than last month,
     * create an ECONOMIC_HEALTH reminder. Deferred until the 5th of the month.
     */
    public static void checkEconomicHealth() throws SQLException {
        if ("false".equals(DatabaseManager.getSetting("reminder_economic_health", "true"))) return;
        // Only check once per month (using a stored month key)
        String currentMonthKey = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM"));
        String lastCheckKey = DatabaseManager.getSetting("economic_health_last_check", "");
        if (currentMonthKey.equals(lastCheckKey)) return;

        // Defer until the 5th of the month
        LocalDate today = LocalDate.now();
        // Returning here before the month key is saved means the check is tried again on later
        // days until the 5th.
        if (today.getDayOfMonth() < 5) return;

        // Calculate revenue for current month (from 1st to today) and the same days of the previous month
        LocalDate firstOfMonth = today.withDayOfMonth(1);
        LocalDate firstOfPrevMonth = firstOfMonth.minusMonths(1);

        double currentRevenue = getRevenueForPeriod(firstOfMonth.toString(), today.toString());
        double prevRevenue = getRevenueForPeriod(firstOfPrevMonth.toString(), today.minusMonths(1).toString());

        // Mark as checked for this month regardless of outcome
        DatabaseManager.saveSetting("economic_health_last_check", currentMonthKey);

        // A zero or negative previous month is skipped so there is no division by zero and no
        // meaningless percentage.
        if (prevRevenue <= 0) return; // No previous data to compare

        // A negative value means a drop. For example, current 6 000 and previous 10 000 give
        // -40.0, which is at or below -30 and triggers the reminder.
        double dropPercent = ((currentRevenue - prevRevenue) / prevRevenue) * 100.0;
        if (dropPercent <= -30.0) {
            // Idempotency: count any prior ECONOMIC_HEALTH row regardless of status so
            // that a dismissed reminder is not re-created.
            String checkSql = "SELECT COUNT(*) FROM reminders WHERE type = 'ECONOMIC_HEALTH' AND status IN ('ACTIVE','COMPLETED','DISMISSED')";
            try (Connection conn = DatabaseManager.getConnection();
                 Statement stmt = conn.createStatement()) {
                boolean priorExists = false;
                try (ResultSet rs = stmt.executeQuery(checkSql)) {
                    if (rs.next() && rs.getInt(1) > 0) priorExists = true;
                }
                if (priorExists) return;
            }

            String curStr = Money.krHeltalFromKr(currentRevenue);
            String prevStr = Money.krHeltalFromKr(prevRevenue);
            String dropStr = Money.percentOfUnits(Math.abs(dropPercent));

            createReminder(
                "ECONOMIC_HEALTH",
                "Intäkterna har minskat",
                String.format("Intäkterna hittills denna månad (%s) är %s lägre än förra månaden (%s). " +
                             "Kolla att inga fakturor saknas.",
                             curStr, dropStr, prevStr),
                today.toString(),
                "LOW",
                null,
                null
            );
        }
    }

    /**
     * Get net revenue (credit minus debit on 3xxx accounts) for a given date range.
     * Sums in öre to be exact.
     */
    private static double getRevenueForPeriod(String fromDate, String toDate) throws SQLException {
        // Öre columns are used when either one is non-zero; otherwise the decimal krona columns
        // are rounded to öre. For example, a credit of 12.345 becomes 1235 öre.
        String sql = """
            SELECT COALESCE(SUM(
              (CASE WHEN t.credit_ore != 0 OR t.debit_ore != 0 THEN t.credit_ore ELSE CAST(ROUND(t.credit*100) AS INTEGER) END) -
              (CASE WHEN t.credit_ore != 0 OR t.debit_ore != 0 THEN t.debit_ore  ELSE CAST(ROUND(t.debit*100)  AS INTEGER) END)
            ), 0) AS net_ore
            FROM transactions t
            JOIN verifications v ON t.verification_id = v.id
            WHERE t.account_number BETWEEN 3000 AND 3999
              AND v.date BETWEEN ? AND ?
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, fromDate);
            ps.setString(2, toDate);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long netOre = rs.getLong("net_ore");
                    return DatabaseManager.oreToKr(netOre);
                }
            }
        }
        return 0;
    }

    /**
     * Check for Swedish tax year deadline (June 2 for digital declarations)
     */
    public static void checkYearEndDeadline() throws SQLException {
        if ("false".equals(DatabaseManager.getSetting("reminder_year_end", "true"))) return;
        LocalDate today = LocalDate.now();
        int currentYear = today.getYear();
        
        // Swedish tax declaration deadline for digital submission
        LocalDate deadline = LocalDate.of(currentYear, 6, 2);
        
        long daysUntil = ChronoUnit.DAYS.between(today, deadline);
        
        // Determine reminder level based on proximity
        String reminderLevel = null;
        String priority = "MEDIUM";
        
        // The windows do not overlap: 31–60 days before gives 60D, 0–30 days before gives 30D, and
        // 1–14 days after gives OVERDUE. Outside these windows, including from early July on,
        // nothing is created.
        if (daysUntil > 30 && daysUntil <= 60) {
            // 31 to 60 days before
            reminderLevel = "60D";
            priority = "MEDIUM";
        } else if (daysUntil >= 0 && daysUntil <= 30) {
            // 30 days before, and anytime up to the deadline
            reminderLevel = "30D";
            priority = "HIGH";
        } else if (daysUntil < 0 && daysUntil >= -14) {
            // Up to 14 days after deadline - late submission
            reminderLevel = "OVERDUE";
            priority = "HIGH";
        }
        
        if (reminderLevel == null) return; // Not in a reminder window
        
        // The type carries the level but no year, and the check below counts rows of any status.
        // So the check also matches the due date, which holds this year's deadline, and a level
        // fires once per year.
        String reminderType = "YEAR_END_" + reminderLevel;
        
        // Check if reminder already exists
        String checkSql = "SELECT COUNT(*) FROM reminders WHERE type = ? AND due_date = ? AND status IN ('ACTIVE','COMPLETED','DISMISSED')";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, reminderType);
            ps.setString(2, deadline.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    return; // Already have this reminder
                }
            }
        }
        
        // Create appropriate reminder based on level
        String title;
        String message;
        
        if ("OVERDUE".equals(reminderLevel)) {
            title = "Deklarationsdeadline har passerat!";
            message = "Sista dagen för digital inkomstdeklaration (NE-bilaga) var 2 juni " + currentYear + ". Lämna in snarast via Skatteverket.";
        } else if ("30D".equals(reminderLevel)) {
            // daysUntil is captured at creation time, so the title is not updated as the deadline
            // draws closer.
            title = "Deklaration om " + daysUntil + " dagar";
            message = "Inkomstdeklarationen (NE-bilaga) ska lämnas senast 2 juni " + currentYear + ". Se till att årsbokslutet är klart. Gå till Deklaration i RBS.";
        } else {
            title = "Deklaration om " + daysUntil + " dagar";
            message = "Inkomstdeklarationen (NE-bilaga) ska lämnas senast 2 juni " + currentYear + ". Börja förbereda årsbokslutet i god tid.";
        }
        
        createReminder(
            reminderType,
            title,
            message,
            deadline.toString(),
            priority,
            null,
            null
        );
    }

    /**
     * Check for incomplete business profile information (optional but helpful for invoicing)
     */
    public static void checkProfileIncomplete() throws SQLException {
        List<String> missing = new ArrayList<>();

        // isBlank also treats a value made up only of whitespace as missing.
        if (isBlank(DatabaseManager.getSetting("company_bg", ""))) {
            missing.add("bankgiro (visas på fakturor)");
        }
        if ("unknown".equals(DatabaseManager.getSetting("vat_period", "unknown"))) {
            missing.add("momsperiod (står på \"Jag vet inte\" — ändra till rätt period)");
        }
        // The bookkeeping method must be explicitly confirmed in the settings
        if (!"true".equals(DatabaseManager.getSetting("bookkeeping_method_confirmed", "false"))) {
            missing.add("bekräfta bokföringsmetod (kryssa i \"Jag bekräftar att bokföringsmetoden ovan stämmer\" under Bokföringsmetod och tryck Spara Uppgifter)");
        }

        // Once nothing is missing, any active profile reminder is closed instead of left on
        // screen.
        if (missing.isEmpty()) {
            completeActiveRemindersByType("PROFILE_INCOMPLETE");
            return;
        }

        StringBuilder msg = new StringBuilder("Din profil är inte helt ifylld: ");
        msg.append(String.join(", ", missing));
        msg.append(". Allt fungerar utan detta, men det är bra att ha på plats. Gå till Inställningar för att fylla i.");
        // Unlike backups, a dismissed profile reminder does not suppress a new one, so it
        // reappears on the next run while fields are still missing.
        upsertActiveReminder("PROFILE_INCOMPLETE", "Slutför din profil", msg.toString());
    }

    /**
     * Check that automatic backups are enabled and configured. Not enabling backups is a
     * valid choice — we only show a reminder so the user knows what they are missing.
     */
    public static void checkBackupIncomplete() throws SQLException {
        boolean enabled = BackupService.isAutoBackupEnabled()
                && BackupService.isConfigured();
        if (enabled) {
            completeActiveRemindersByType("BACKUP_INCOMPLETE");
            return;
        }
        // Respect dismissal across restarts/days: once a BACKUP_INCOMPLETE reminder has been
        // dismissed, no new one is created.
        upsertActiveReminderRespectingDismiss(
                "BACKUP_INCOMPLETE",
                "Säkerhetskopiering",
                "Automatisk säkerhetskopiering är inte aktiverad/konfigurerad. Programmet fungerar utan detta, men din bokföringsdata skyddas inte om något händer med datorn. Gå till Inställningar → Data för att aktivera.");
    }

    /**
     * Warn for attachments whose files are missing on disk.
     */
    public static void checkMissingAttachments() throws SQLException {
        List<String> missing = new ArrayList<>();
        String sql = "SELECT file_path FROM attachments WHERE file_path IS NOT NULL AND file_path <> ''";
        // An attachment counts as present if it exists at its stored path OR under the same
        // file name in the configured attachments dir.
        Path attachmentsDir = Path.of(PathManager.getAttachmentsDir());
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String stored = rs.getString("file_path");
                if (isBlank(stored)) continue;
                String fileName = Path.of(stored).getFileName().toString();
                // The stored path is checked first; the file name alone is then tried under the
                // attachments directory, so files whose directory moved still count as present.
                if (Files.isRegularFile(Path.of(stored))) continue;
                if (Files.isRegularFile(attachmentsDir.resolve(fileName))) continue;
                missing.add(fileName);
            }
        }
        if (missing.isEmpty()) {
            completeActiveRemindersByType("MISSING_ATTACHMENTS");
            return;
        }
        // Sorting makes the joined key independent of query row order, so the same set of missing
        // files always yields the same key and matches its earlier dismissal.
        Collections.sort(missing);
        // Key the reminder by the full sorted set of missing filenames so that
        // dismissing it keeps the same set dismissed across restarts/days, but
        // adding a new missing attachment emits a fresh (un-dismissed) reminder.
        String reminderKey = String.join("|", missing);
        // Auto-complete any older ACTIVE reminders whose set is no longer current —
        // otherwise upsertActiveReminderRespectingDismiss would not find an active row
        // for the new key, and the stale rows would stay alongside the new one.
        completeActiveRemindersOfTypeExceptKey("MISSING_ATTACHMENTS", reminderKey);
        upsertActiveReminderRespectingDismiss("MISSING_ATTACHMENTS", reminderKey,
                Lang.get("reminder.missingAttachments.title"),
                Lang.get("reminder.missingAttachments.message",
                        String.valueOf(missing.size()),
                        String.join(", ", missing)));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void completeActiveRemindersByType(String type) throws SQLException {
        String sql = "UPDATE reminders SET status = 'COMPLETED' WHERE type = ? AND status = 'ACTIVE'";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, type);
            ps.executeUpdate();
        }
    }

    /**
     * Update the existing ACTIVE row for `type` if one exists, otherwise create one.
     * Avoids stacking duplicates when the underlying condition persists.
     */
    private static void upsertActiveReminder(String type, String title, String message) throws SQLException {
        // This updates every active row of the type, not just one, so any duplicates are all given
        // the new text.
        String upSql = "UPDATE reminders SET title = ?, message = ? WHERE type = ? AND status = 'ACTIVE'";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(upSql)) {
            ps.setString(1, title);
            ps.setString(2, message);
            ps.setString(3, type);
            if (ps.executeUpdate() > 0) return;
        }
        // Only reached when no active row exists for this type.
        createReminder(type, title, message, LocalDate.now().toString(), "LOW", null, null);
    }

    /**
     * Update the existing ACTIVE row for `type` if one exists, otherwise create one —
     * but do NOT create a new row if a DISMISSED reminder of the same type already exists.
     * This respects the user's earlier dismissal across restarts/days.
     */
    private static void upsertActiveReminderRespectingDismiss(String type, String title, String message) throws SQLException {
        upsertActiveReminderRespectingDismiss(type, null, title, message);
    }

    /**
     * Keyed variant of {@link #upsertActiveReminderRespectingDismiss(String, String, String)}.
     * Looks up existing rows by (type, reference_key) so that dismissing a specific problem
     * set (e.g. a particular list of missing files) does not silence reminders for a
     * different problem set. {@code referenceKey} may be null for the unkeyed variant.
     */
    private static void upsertActiveReminderRespectingDismiss(String type, String referenceKey,
                                                              String title, String message) throws SQLException {
        // "IS ?" rather than "= ?" so a null referenceKey matches rows whose reference_key is
        // NULL; with "=" the unkeyed variant would never find its own active row and would insert
        // a new one on every run.
        String upSql = "UPDATE reminders SET title = ?, message = ?"
                + " WHERE type = ? AND status = 'ACTIVE' AND reference_key IS ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(upSql)) {
            ps.setString(1, title);
            ps.setString(2, message);
            ps.setString(3, type);
            ps.setString(4, referenceKey);
            if (ps.executeUpdate() > 0) return;
        }
        // Only reached when no active row exists for this type and key. A dismissed row with the
        // same key suppresses creation, so a dismissal stays in force until the key changes.
        String dismissSql = "SELECT COUNT(*) FROM reminders"
                + " WHERE type = ? AND status = 'DISMISSED' AND reference_key IS ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(dismissSql)) {
            ps.setString(1, type);
            ps.setString(2, referenceKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) return;
            }
        }
        createReminder(type, title, message, LocalDate.now().toString(), "LOW", null, null, referenceKey);
    }

    /**
     * Mark every ACTIVE reminder of `type` whose reference_key differs from `referenceKey`
     * as COMPLETED. Used by keyed reminders (e.g. MISSING_ATTACHMENTS) so a newly-current
     * key set replaces any stale older rows instead of accumulating alongside them.
     */
    private static void completeActiveRemindersOfTypeExceptKey(String type, String referenceKey) throws SQLException {
        // "IS NOT ?" treats NULL as a comparable value, so active rows with a NULL key are also
        // completed when a non-null key is current, and rows already carrying the current key are
        // left alone.
        String sql = "UPDATE reminders SET status = 'COMPLETED'"
                + " WHERE type = ? AND status = 'ACTIVE' AND reference_key IS NOT ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, type);
            ps.setString(2, referenceKey);
            ps.executeUpdate();
        }
    }

    /**
     * Run all automatic reminder checks
     * Note: VAT_DECLARATION and YEAR_END reminders require manual dismissal
     */
    public static void runAutomaticChecks() {
        // The first SQLException aborts the remaining checks; the later checks in the sequence are
        // skipped for this run.
        try {
            checkUpcomingInvoices();
            checkOverdueInvoices(); // Escalating reminders for invoices past their due date
            
            // Check VAT deadlines (quarterly, monthly, or yearly depending on vat_period setting)
            checkVATDeclaration();
            
            RecurringInvoiceService.checkRecurringInvoices(); // Check and generate recurring invoices
            checkEconomicHealth(); // Check for revenue drop
            checkYearEndDeadline(); // Check tax year deadline
            checkProfileIncomplete(); // Check optional business profile fields (e.g. bankgiro)
            checkBackupIncomplete(); // Check automatic backups are enabled
            checkMissingAttachments(); // Check that attachment files still exist on disk
            // Cleanup runs last so the duplicate checks above still see closed rows created within
            // the last 400 days.
            cleanupOldReminders(); // Remove dismissed/completed reminders older than ~13 months
        } catch (SQLException e) {
            System.err.println("Error running automatic reminder checks: " + e.getMessage());
        }
    }
}
