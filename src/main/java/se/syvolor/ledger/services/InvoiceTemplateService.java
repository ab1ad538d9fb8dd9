package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.RegelBrott;

/**
 * Service for hantering av fakturamallar.
 * Låter användaren spara och återanvända återkommande fakturaupplägg.
 *
 * Mallarna lagras i tabellerna <code>invoice_templates</code> och
 * <code>invoice_template_rows</code>.
 */
public class InvoiceTemplateService {

    /**
     * Mall, DTO. Representerar ett sparat fakturamall.
     */
    public static class InvoiceTemplate {
        /**
         * Holds the database id. It is 0 only when a caller builds the object itself.
         */
        private final int id;                              // Mallens unika ID
        private final String name;                         // Mallens namn
        private final int customerId;                      // Kund-ID
        /**
         * Never null when built by this service, because a missing customer is replaced by the
         * placeholder text.
         */
        private final String customerName;                 // Kundens namn, "(borttagen kund)" om kund raderats
        private final String paymentTerms;                 // Betalningsvillkor
        private final String createdAt;                    // Skapad datum
        /**
         * The list is kept as passed, not copied, so changes through getRows are seen by everyone
         * holding the template.
         */
        private final List<InvoiceRow> rows;               // Mallens fakturarader

        public InvoiceTemplate(int id, String name, int customerId, String customerName,
                               String paymentTerms, String createdAt, List<InvoiceRow> rows) {
            this.id = id;
            this.name = name;
            this.customerId = customerId;
            this.customerName = customerName;
            this.paymentTerms = paymentTerms;
            this.createdAt = createdAt;
            this.rows = rows;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public int getCustomerId() { return customerId; }
        public String getCustomerName() { return customerName; }
        public String getPaymentTerms() { return paymentTerms; }
        public String getCreatedAt() { return createdAt; }
        public List<InvoiceRow> getRows() { return rows; }

        @Override
        public String toString() {
            // Shows the name followed by the customer in parentheses, e.g. "Rent (Acme)". For a
            // deleted customer the placeholder name appears instead.
            return name + " (" + customerName + ")";
        }
    }

    /**
     * Sparar en fakturamall till databasen.
     * Skapar en mall i <code>invoice_templates</code> och alla tillhörande
     * fakturarader i <code>invoice_template_rows</code>.
     *
     * @param name         mallens namn (t.ex. "Månadshyra kund X")
     * @param customerId   kundens ID
     * @param paymentTerms betalningsvillkor
     * @param rows         lista med fakturarader som ska sparas
     * @return mallens genererade ID
     * @throws SQLException om databasfel uppstår
     */
    public static int saveTemplate(String name, int customerId, String paymentTerms,
                                   List<InvoiceRow> rows) throws SQLException {
        // Hämta en ny databasanslutning
        try (Connection conn = DatabaseManager.getConnection()) {
            // Spara nuvarande autocommit-läge
            boolean prevAuto = conn.getAutoCommit();
            // Stäng av autocommit så vi kan använda en transaktion
            conn.setAutoCommit(false);

            try {
                int templateId;

                // Spara mallhuvudet i invoice_templates
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO invoice_templates (name, customer_id, payment_terms, created_at) " +
                                "VALUES (?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, name);
                    ps.setInt(2, customerId);
                    ps.setString(3, paymentTerms);
                    // LocalDate.toString gives the ISO year-month-day form, and that is what
                    // getCreatedAt later returns as text.
                    ps.setString(4, LocalDate.now().toString());
                    // Kör INSERT-frågan
                    ps.executeUpdate();

                    // Hämta det genererade ID:t
                    ResultSet keys = ps.getGeneratedKeys();
                    // Without a generated key there is no id to link the rows to, so saving stops
                    // before any row is written.
                    if (keys.next()) {
                        templateId = keys.getInt(1);
                    } else {
                        throw new RegelBrott(Lang.get("service.template.createFailed"));
                    }
                }

                // Spara varje fakturarad till invoice_template_rows
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO invoice_template_rows " +
                                "(template_id, row_order, description, quantity, " +
                                "unit_price, unit_price_ore, vat_rate, rut_eligible, rot_eligible) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    // Loopa igenom alla rader
                    for (int i = 0; i < rows.size(); i++) {
                        InvoiceRow row = rows.get(i);
                        ps.setInt(1, templateId);
                        // row_order is the 1-based position in the given list (index 0 → 1).
                        // loadTemplate sorts by this column, so rows come back in the same order
                        // they were saved.
                        ps.setInt(2, i + 1); // 1-baserat radnummer
                        ps.setString(3, row.getDescription());
                        ps.setDouble(4, row.getQuantity());
                        ps.setDouble(5, row.getUnitPrice());
                        // Konvertera kr till öre för exakta belopp
                        ps.setLong(6, DatabaseManager.krToOre(row.getUnitPrice()));
                        ps.setDouble(7, row.getVatRate());
                        // Konvertera boolean till 1/0
                        ps.setInt(8, row.isRutEligible() ? 1 : 0);
                        ps.setInt(9, row.isRotEligible() ? 1 : 0);
                        // All rows are sent as one batch and are only visible after the commit
                        // below.
                        ps.addBatch(); // Lägg i batch
                    }
                    ps.executeBatch(); // Kör alla INSERTs i en batch
                }

                conn.commit(); // Bekräfta hela transaktionen
                // Printed only after the commit, so the message means both header and rows are
                // stored.
                System.out.println("✔ Mall sparad: " + name + " (ID " + templateId + ")");
                return templateId;

            } catch (SQLException e) {
                // Undoes the header insert too, so a failure in the row batch never leaves a
                // template without its rows.
                conn.rollback(); // Ångra allt vid fel
                throw e;
            } finally {
                // This runs after both commit and rollback, so the connection is always handed
                // back in the autocommit mode it had when it was fetched.
                conn.setAutoCommit(prevAuto); // Återställ autocommit-läget
            }
        }
    }

    /**
     * Hämtar alla sparade fakturamallar med kundnamn.
     * Rader hämtas inte här, bara mallens huvuddata.
     *
     * @return lista med alla mallar sorterade efter namn
     * @throws SQLException om databasfel uppstår
     */
    public static List<InvoiceTemplate> getAllTemplates() throws SQLException {
        List<InvoiceTemplate> templates = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             // LEFT JOIN hämtar kundnamn, NULL om kund raderats
             ResultSet rs = stmt.executeQuery(
                     "SELECT t.id, t.name, t.customer_id, c.name AS customer_name, " +
                             "t.payment_terms, t.created_at " +
                             "FROM invoice_templates t " +
                             "LEFT JOIN customers c ON t.customer_id = c.id " +
                             "ORDER BY t.name")) {
            // Loopa igenom alla mallar och bygg listan
            while (rs.next()) {
                // Only header data is built here. The empty row list means callers must use
                // loadTemplate to get the rows.
                templates.add(new InvoiceTemplate(
                        rs.getInt("id"),
                        rs.getString("name"),
                        rs.getInt("customer_id"),
                        rs.getString("customer_name") != null
                                ? rs.getString("customer_name")
                                : "(borttagen kund)", // Hanterar raderad kund
                        rs.getString("payment_terms"),
                        rs.getString("created_at"),
                        new ArrayList<>() // Rader laddas separat med loadTemplate()
                ));
            }
        }
        return templates;
    }

    /**
     * Laddar en specifik mall med alla dess rader.
     * Kombinerar mallhuvudet med radinformationen.
     *
     * @param templateId mallens ID att ladda
     * @return komplett mall med alla rader, eller null om mallen inte finns
     * @throws SQLException om databasfel uppstår
     */
    public static InvoiceTemplate loadTemplate(int templateId) throws SQLException {
        // Stays null when no header matches, which is the documented "not found" result.
        InvoiceTemplate template = null;
        try (Connection conn = DatabaseManager.getConnection()) {

            // Hämta mallhuvudet
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT t.id, t.name, t.customer_id, c.name AS customer_name, " +
                            "t.payment_terms, t.created_at " +
                            "FROM invoice_templates t " +
                            "LEFT JOIN customers c ON t.customer_id = c.id " +
                            "WHERE t.id = ?")) {
                ps.setInt(1, templateId);
                ResultSet rs = ps.executeQuery();
                // Skapa mall-objektet om posten finns
                if (rs.next()) {
                    // The row list must be mutable, because rows are appended to it below through
                    // getRows.
                    template = new InvoiceTemplate(
                            rs.getInt("id"),
                            rs.getString("name"),
                            rs.getInt("customer_id"),
                            rs.getString("customer_name") != null
                                    ? rs.getString("customer_name")
                                    : "(borttagen kund)",
                            rs.getString("payment_terms"),
                            rs.getString("created_at"),
                            new ArrayList<>()
                    );
                }
            }

            // Mallen hittades inte
            if (template == null) return null;

            // Hämta alla rader för mallen i rätt ordning
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT description, quantity, unit_price, unit_price_ore, " +
                            "vat_rate, rut_eligible, rot_eligible " +
                            "FROM invoice_template_rows " +
                            "WHERE template_id = ? ORDER BY row_order")) {
                ps.setInt(1, templateId);
                ResultSet rs = ps.executeQuery();
                // Loopa igenom alla rader och lägg till i mallen
                while (rs.next()) {
                    // Prioritera ören om ett värde finns, annars används unit_price
                    long ore = rs.getLong("unit_price_ore");
                    // A stored öre value of 0 is read as "no öre value", so the row falls back to
                    // the unit_price column. For rows written by this class both columns are
                    // filled from the same price, so a real price of 0 kr still reads back as 0
                    // from unit_price.
                    double unitPrice = ore != 0 ? DatabaseManager.oreToKr(ore) : rs.getDouble("unit_price");
                    // Mallrader har inga ID:n, så båda sätts till 0
                    InvoiceRow row = new InvoiceRow(
                            0,
                            0,
                            rs.getString("description"),
                            rs.getDouble("quantity"),
                            unitPrice,
                            rs.getDouble("vat_rate"),
                            // Konvertera 1/0 från DB till boolean i Java
                            rs.getInt("rut_eligible") == 1,
                            rs.getInt("rot_eligible") == 1
                    );
                    template.getRows().add(row);
                }
            }
        }
        return template;
    }

    /**
     * Tar bort en fakturamall och alla dess rader permanent.
     * Raderna tas bort först, sedan tas mallen bort.
     * Hela operationen körs i en transaktion.
     *
     * @param templateId mallens ID att ta bort
     * @throws SQLException om databasfel uppstår
     */
    public static void deleteTemplate(int templateId) throws SQLException {
        // Hämta en ny databasanslutning
        try (Connection conn = DatabaseManager.getConnection()) {
            // Spara nuvarande autocommit-läge
            boolean prevAuto = conn.getAutoCommit();
            // Stäng av autocommit så vi kan använda en transaktion
            conn.setAutoCommit(false);

            // Rows are deleted before the header inside one transaction. No row is left pointing
            // at a removed template, and an id that does not exist simply deletes nothing without
            // an error.
            try {
                // Ta bort rader
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM invoice_template_rows WHERE template_id = ?")) {
                    ps.setInt(1, templateId);
                    ps.executeUpdate();
                }

                // Ta bort mallhuvudet
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM invoice_templates WHERE id = ?")) {
                    ps.setInt(1, templateId);
                    ps.executeUpdate();
                }

                // Bekräfta hela transaktionen
                conn.commit();
                // Printed only after the commit succeeds.
                System.out.println("✔ Mall borttagen (ID " + templateId + ")");

            } catch (SQLException e) {
                conn.rollback(); // Ångra allt vid fel
                throw e;
            } finally {
                conn.setAutoCommit(prevAuto); // Återställ autocommit-läget
            }
        }
    }

    /**
     * Uppdaterar en befintlig mall med ny information.
     * Mallhuvudet uppdateras och alla gamla rader ersätts med de nya.
     *
     * @param templateId   mallens ID att uppdatera
     * @param name         nytt namn
     * @param customerId   ny kund
     * @param paymentTerms nya betalningsvillkor
     * @param rows         nya fakturarader
     * @throws SQLException om databasfel uppstår
     */
    public static void updateTemplate(int templateId, String name, int customerId,
                                      String paymentTerms, List<InvoiceRow> rows) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            boolean prevAuto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            // The header update, the row delete and the row inserts commit together. A failure
            // anywhere keeps the old rows and the old header.
            try {
                // Uppdatera mallhuvudet
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE invoice_templates SET name = ?, customer_id = ?, " +
                                "payment_terms = ? WHERE id = ?")) {
                    ps.setString(1, name);
                    ps.setInt(2, customerId);
                    ps.setString(3, paymentTerms);
                    ps.setInt(4, templateId);
                    // The affected-row count is not checked, so the rows below are rewritten for
                    // whatever id is given.
                    ps.executeUpdate();
                }

                // Ta bort alla gamla rader
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM invoice_template_rows WHERE template_id = ?")) {
                    // Every old row is replaced rather than matched. An empty list therefore
                    // leaves the template with no rows at all.
                    ps.setInt(1, templateId);
                    ps.executeUpdate();
                }

                // Spara de nya raderna (samma logik som saveTemplate)
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO invoice_template_rows " +
                                "(template_id, row_order, description, quantity, " +
                                "unit_price, unit_price_ore, vat_rate, rut_eligible, rot_eligible) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    for (int i = 0; i < rows.size(); i++) {
                        InvoiceRow row = rows.get(i);
                        ps.setInt(1, templateId);
                        // Same 1-based numbering as saveTemplate. The old rows are deleted first,
                        // so numbering always restarts at 1 and never collides with earlier rows.
                        ps.setInt(2, i + 1);
                        ps.setString(3, row.getDescription());
                        ps.setDouble(4, row.getQuantity());
                        ps.setDouble(5, row.getUnitPrice());
                        // Konvertera kr till öre för exakta belopp
                        ps.setLong(6, DatabaseManager.krToOre(row.getUnitPrice()));
                        ps.setDouble(7, row.getVatRate());
                        ps.setInt(8, row.isRutEligible() ? 1 : 0);
                        ps.setInt(9, row.isRotEligible() ? 1 : 0);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                conn.commit();
                // Printed only after the commit has gone through.
                System.out.println("✔ Mall uppdaterad: " + name);
            } catch (SQLException e) {
                conn.rollback(); // Ångra allt vid fel
                throw e;
            } finally {
                conn.setAutoCommit(prevAuto); // Återställ autocommit-läget
            }
        }
    }
}
