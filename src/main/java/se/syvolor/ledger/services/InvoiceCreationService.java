/*
 * Writes new invoices and full credit invoices to the database. Each one is written inside a
 * single transaction that also books it and adjusts the customer's yearly RUT and ROT usage.
 * createInvoice takes amounts and rows the caller has already computed. It checks the date against
 * year state and the future, inserts the header and rows, then calls the bookkeeping service and
 * the RUT/ROT balance updates on the same connection before committing. createCreditInvoice reads
 * an existing invoice and its rows, writes a mirrored invoice dated today that points back at it,
 * books it and takes back the RUT/ROT usage. Invoice numbers are the highest numeric id plus one,
 * starting at 7450, and every SEK amount is written both as a double and as öre via
 * DatabaseManager.krToOre.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.RegelBrott;

/**
 * Creates invoices and credit invoices with double-entry bookkeeping.
 * Caller is responsible for calculating amounts and preparing invoice rows.
 *
 * <p>Invoice header amounts (total, total_excl_vat, customer_payment, etc.) are stored
 * in SEK (double), plus ore columns for exact integer arithmetic.
 * Per-row unit_price is stored in SEK with a unit_price_ore column alongside it.</p>
 */
public class InvoiceCreationService {

    /**
     * Immutable holder for one invoice header as the caller computed it. createInvoice copies
     * these fields into the invoices table with only the öre conversion and 0/1 flag encoding
     * added, and never recomputes or checks that the amounts add up.
     */
    public static class InvoiceData {
        public final int customerId;
        public final String customerName;
        public final String customerAddress;
        public final String customerPersonalNumber;
        public final LocalDate invoiceDate;
        public final LocalDate dueDate;
        public final String paymentTerms;
        /**
         * subtotal is the amount excluding VAT and is written to total_excl_vat; total and
         * totalVAT go to total and total_vat, all in SEK.
         */
        public final double subtotal;
        public final double totalVAT;
        public final double total;
        /**
         * The has flags are stored as separate 0/1 columns. The balance updates in createInvoice
         * look only at whether the deduction amount is above zero, not at these flags.
         */
        public final boolean hasRUT;
        public final double rutDeduction;
        public final boolean hasROT;
        public final double rotDeduction;
        /**
         * Both payment amounts are stored exactly as given, once in SEK and once converted to öre.
         */
        public final double customerPayment;
        public final double taxAgencyPayment;
        /**
         * Only written to the reverse_charge column as 1 or 0; nothing else in this class reads it
         * on the create path.
         */
        public final boolean reverseCharge;

        public InvoiceData(int customerId, String customerName, String customerAddress,
                           String customerPersonalNumber, LocalDate invoiceDate, LocalDate dueDate,
                           String paymentTerms, double subtotal, double totalVAT, double total,
                           boolean hasRUT, double rutDeduction, boolean hasROT, double rotDeduction,
                           double customerPayment, double taxAgencyPayment, boolean reverseCharge) {
            this.customerId = customerId;
            this.customerName = customerName;
            this.customerAddress = customerAddress;
            this.customerPersonalNumber = customerPersonalNumber;
            this.invoiceDate = invoiceDate;
            this.dueDate = dueDate;
            this.paymentTerms = paymentTerms;
            this.subtotal = subtotal;
            this.totalVAT = totalVAT;
            this.total = total;
            this.hasRUT = hasRUT;
            this.rutDeduction = rutDeduction;
            this.hasROT = hasROT;
            this.rotDeduction = rotDeduction;
            this.customerPayment = customerPayment;
            this.taxAgencyPayment = taxAgencyPayment;
            this.reverseCharge = reverseCharge;
        }

        // Constructor without reverse charge (reverseCharge defaults to false)
        public InvoiceData(int customerId, String customerName, String customerAddress,
                           String customerPersonalNumber, LocalDate invoiceDate, LocalDate dueDate,
                           String paymentTerms, double subtotal, double totalVAT, double total,
                           boolean hasRUT, double rutDeduction, boolean hasROT, double rotDeduction,
                           double customerPayment, double taxAgencyPayment) {
            // Delegates to the full constructor with reverseCharge false, so callers using this
            // form store 0 in reverse_charge.
            this(customerId, customerName, customerAddress, customerPersonalNumber,
                 invoiceDate, dueDate, paymentTerms, subtotal, totalVAT, total,
                 hasRUT, rutDeduction, hasROT, rotDeduction, customerPayment, taxAgencyPayment, false);
        }
    }

    /**
     * Creates a complete invoice with rows and bookkeeping entry.
     * All-or-nothing: if any step fails, entire transaction is rolled back.
     *
     * @param data Invoice header data (customer, dates, amounts)
     * @param rows Invoice line items (at least one required)
     * @return Generated invoice number
     * @throws RegelBrott if no rows provided
     * @throws SQLException on database error
     */
    public static int createInvoice(InvoiceData data, List<InvoiceRow> rows) throws SQLException {
        // FIRST: Check year state
        ensureYearNotClosed(data.invoiceDate);

        // Reject invoice dates in the future
        YearEndService.ensureNotFutureDate(data.invoiceDate);

        // Invoice header insert - amounts in SEK and ore
        String invoiceSql = "INSERT INTO invoices (" +
                "id, customer_id, customer, address, date, due_date, payment_terms, " +
                "total, total_excl_vat, total_vat, has_rut_deduction, rut_deduction_amount, " +
                "has_rot_deduction, rot_deduction_amount, rot_deduction_amount_ore, " +
                "customer_payment, tax_agency_payment, status, description, " +
                "total_ore, total_excl_vat_ore, total_vat_ore, " +
                "customer_payment_ore, rut_deduction_amount_ore, tax_agency_payment_ore, " +
                "reverse_charge" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Prepared once and executed per row inside the same transaction as the header. invoice_id
        // gets the invoice number as text, matching the header's id column.
        String rowSql = "INSERT INTO invoice_rows (" +
                "invoice_id, description, quantity, unit_price, vat_rate, price_includes_vat, " +
                "rut_eligible, rot_eligible, row_order, unit_price_ore" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Rejected before any connection is opened, so an empty or null row list writes nothing.
        // The year and future-date checks above run first and can throw before this one.
        if (rows == null || rows.isEmpty()) {
            throw new RegelBrott(Lang.get("service.invoice.minOneRow"));
        }

        try (Connection conn = DatabaseManager.getConnection()) {
            // Auto-commit is off so the header, rows, booking entries and RUT/ROT balance changes
            // become visible together at commit, or are all undone by the rollback below.
            conn.setAutoCommit(false);

            try {
                // Read on this same connection after auto-commit is off. Because the number is
                // MAX(id)+1, a rolled-back attempt leaves no row behind and the next call hands
                // out the same number again.
                int invoiceNumber = getNextInvoiceNumber(conn);

                // Use first row's description, marked "m.m." when there are more rows
                String description = rows.get(0).getDescription();
                // Example: rows described "Window cleaning", "Material" and "Travel" give the
                // header description "Window cleaning m.m."; a single row keeps its description
                // unchanged.
                if (rows.size() > 1) {
                    description += " m.m.";
                }

                // Insert invoice
                try (PreparedStatement pstmt = conn.prepareStatement(invoiceSql)) {
                    pstmt.setString(1, String.valueOf(invoiceNumber));
                    pstmt.setInt(2, data.customerId);
                    pstmt.setString(3, data.customerName);
                    pstmt.setString(4, data.customerAddress);
                    // Dates are stored as ISO yyyy-MM-dd text from LocalDate.toString.
                    // createCreditInvoice parses this text back with LocalDate.parse.
                    pstmt.setString(5, data.invoiceDate.toString());
                    pstmt.setString(6, data.dueDate.toString());
                    pstmt.setString(7, data.paymentTerms);
                    // SEK columns
                    pstmt.setDouble(8, data.total);
                    pstmt.setDouble(9, data.subtotal);
                    pstmt.setDouble(10, data.totalVAT);
                    // Booleans go in as 1/0 integers; createCreditInvoice reads them back by
                    // comparing with 1.
                    pstmt.setInt(11, data.hasRUT ? 1 : 0);
                    pstmt.setDouble(12, data.rutDeduction);
                    pstmt.setInt(13, data.hasROT ? 1 : 0);
                    pstmt.setDouble(14, data.rotDeduction);
                    // ROT deduction in ore
                    pstmt.setLong(15, DatabaseManager.krToOre(data.rotDeduction));
                    pstmt.setDouble(16, data.customerPayment);
                    pstmt.setDouble(17, data.taxAgencyPayment);
                    // Every new invoice starts with status "Obetald", and the same string is given
                    // to the Invoice used for booking.
                    pstmt.setString(18, "Obetald");
                    pstmt.setString(19, description);
                    // Integer ore columns (SEK -> ore via krToOre)
                    pstmt.setLong(20, DatabaseManager.krToOre(data.total));
                    pstmt.setLong(21, DatabaseManager.krToOre(data.subtotal));
                    pstmt.setLong(22, DatabaseManager.krToOre(data.totalVAT));
                    pstmt.setLong(23, DatabaseManager.krToOre(data.customerPayment));
                    pstmt.setLong(24, DatabaseManager.krToOre(data.rutDeduction));
                    pstmt.setLong(25, DatabaseManager.krToOre(data.taxAgencyPayment));
                    pstmt.setInt(26, data.reverseCharge ? 1 : 0);
                    pstmt.executeUpdate();
                }

                // Insert rows (including unit_price_ore)
                try (PreparedStatement pstmt = conn.prepareStatement(rowSql)) {
                    // row_order counts from 0 in list order, so three rows get 0, 1 and 2.
                    // createCreditInvoice reads rows back sorted by this value.
                    int rowOrder = 0;
                    for (InvoiceRow row : rows) {
                        pstmt.setString(1, String.valueOf(invoiceNumber));
                        pstmt.setString(2, row.getDescription());
                        pstmt.setDouble(3, row.getQuantity());
                        pstmt.setDouble(4, row.getUnitPrice());
                        pstmt.setDouble(5, row.getVatRate());
                        pstmt.setInt(6, row.isPriceIncludesVat() ? 1 : 0);
                        pstmt.setInt(7, row.isRutEligible() ? 1 : 0);
                        pstmt.setInt(8, row.isRotEligible() ? 1 : 0);
                        pstmt.setInt(9, rowOrder++);
                        // Derived from the row's SEK unit price, in the same way the header öre
                        // columns are derived from their SEK amounts.
                        pstmt.setLong(10, DatabaseManager.krToOre(row.getUnitPrice()));
                        pstmt.executeUpdate();
                    }
                }

                // Book the invoice
                Invoice invoice = new Invoice(
                        String.valueOf(invoiceNumber),
                        data.customerName,
                        data.customerAddress,
                        description,
                        data.invoiceDate.toString(),
                        data.total,
                        "Obetald"
                );
                // Besides the constructor arguments, only the RUT and ROT amounts are set on the
                // Invoice passed to booking. VAT, customer payment and tax agency payment are not
                // handed over here.
                invoice.setRutDeduction(data.rutDeduction);
                invoice.setRotDeduction(data.rotDeduction);

                // Booking runs on the transaction's connection, so its entries commit or roll back
                // together with the invoice and rows.
                InvoiceBookkeepingService.bookInvoiceCreated(conn, invoice);

                // Update RUT balance (ore-based)
                if (data.rutDeduction > 0) {
                    long rutOre = DatabaseManager.krToOre(data.rutDeduction);
                    DatabaseManager.addUsedRUTOre(conn, data.customerId, data.invoiceDate.getYear(), rutOre);
                }

                // Update ROT balance (ore-based)
                if (data.rotDeduction > 0) {
                    long rotOre = DatabaseManager.krToOre(data.rotDeduction);
                    DatabaseManager.addUsedROTOre(conn, data.customerId, data.invoiceDate.getYear(), rotOre);
                }

                // Commit happens only after every insert, the booking and both balance updates
                // have succeeded.
                conn.commit();
                System.out.println("✔ Invoice saved and booked: " + invoiceNumber + " with " + rows.size() + " rows");
                return invoiceNumber;

            } catch (SQLException e) {
                // Any SQLException from numbering, inserts, booking or balance updates is rolled
                // back and rethrown unchanged. The connection is then closed by the outer
                // try-with-resources.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Creates a credit invoice (kreditfaktura) that fully reverses an original invoice.
     * Mirrors the amounts with opposite sign and copies rows with negated unit prices.
     */
    public static int createCreditInvoice(String originalInvoiceId) throws SQLException {
        // Check year is open
        ensureYearNotClosed(LocalDate.now());

        // Read original invoice
        String readInvSql = "SELECT customer_id, customer, address, date, payment_terms, " +
                "total, total_excl_vat, total_vat, has_rut_deduction, rut_deduction_amount, " +
                "has_rot_deduction, rot_deduction_amount, customer_payment, tax_agency_payment, " +
                "COALESCE(reverse_charge, 0) AS reverse_charge " +
                "FROM invoices WHERE id = ?";
        // Rows are read sorted by row_order, so the credit rows are inserted in the original order
        // and keep the same row_order values.
        String readRowsSql = "SELECT description, quantity, unit_price, vat_rate, price_includes_vat, " +
                "rut_eligible, rot_eligible, row_order, unit_price_ore " +
                "FROM invoice_rows WHERE invoice_id = ? ORDER BY row_order";

        // Same header layout as in createInvoice, plus credit_for_invoice_id. That column links
        // the credit to the original and is what the duplicate check below searches.
        String insertInvSql = "INSERT INTO invoices (" +
                "id, customer_id, customer, address, date, due_date, payment_terms, " +
                "total, total_excl_vat, total_vat, has_rut_deduction, rut_deduction_amount, " +
                "has_rot_deduction, rot_deduction_amount, rot_deduction_amount_ore, " +
                "customer_payment, tax_agency_payment, status, description, " +
                "total_ore, total_excl_vat_ore, total_vat_ore, " +
                "customer_payment_ore, rut_deduction_amount_ore, tax_agency_payment_ore, " +
                "credit_for_invoice_id, reverse_charge" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        String insertRowSql = "INSERT INTO invoice_rows (" +
                "invoice_id, description, quantity, unit_price, vat_rate, price_includes_vat, " +
                "rut_eligible, rot_eligible, row_order, unit_price_ore" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection()) {
            // As in createInvoice, the duplicate check, reads, inserts, booking and RUT/ROT
            // reversal all share one transaction.
            conn.setAutoCommit(false);

            try {
                // Check if already credited
                try (PreparedStatement ckPstmt = conn.prepareStatement(
                        "SELECT id FROM invoices WHERE credit_for_invoice_id = ?")) {
                    ckPstmt.setString(1, originalInvoiceId);
                    try (ResultSet ckRs = ckPstmt.executeQuery()) {
                        // Any invoice already pointing to the original stops the method, so an
                        // invoice can be credited only once. The message names the existing credit
                        // invoice, and the throw is caught below and rolled back.
                        if (ckRs.next()) {
                            throw new SQLException("Faktura #" + originalInvoiceId +
                                    " har redan en kreditfaktura (#" + ckRs.getString("id") + ")");
                        }
                    }
                }

                // Read original invoice data
                int customerId;
                // Declared outside the try-with-resources so the values read from the original
                // outlive its result set.
                String customerName, customerAddress, invoiceDate, paymentTerms;
                double total, totalExclVat, totalVat, rutAmount, rotAmount, customerPayment, taxAgencyPayment;
                boolean hasRut, hasRot, reverseCharge;

                try (PreparedStatement pstmt = conn.prepareStatement(readInvSql)) {
                    pstmt.setString(1, originalInvoiceId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // An unknown id throws before a credit number is taken or any row is
                        // written.
                        if (!rs.next()) {
                            throw new RegelBrott(Lang.get("service.invoice.originalNotFound", originalInvoiceId));
                        }
                        customerId = rs.getInt("customer_id");
                        customerName = rs.getString("customer");
                        customerAddress = rs.getString("address");
                        invoiceDate = rs.getString("date");
                        paymentTerms = rs.getString("payment_terms");
                        total = rs.getDouble("total");
                        totalExclVat = rs.getDouble("total_excl_vat");
                        totalVat = rs.getDouble("total_vat");
                        hasRut = rs.getInt("has_rut_deduction") == 1;
                        rutAmount = rs.getDouble("rut_deduction_amount");
                        hasRot = rs.getInt("has_rot_deduction") == 1;
                        rotAmount = rs.getDouble("rot_deduction_amount");
                        customerPayment = rs.getDouble("customer_payment");
                        taxAgencyPayment = rs.getDouble("tax_agency_payment");
                        // The COALESCE in the query turns a null reverse_charge into 0, so such
                        // rows read as false.
                        reverseCharge = rs.getInt("reverse_charge") == 1;
                    }
                }

                // Numbered only after the original has been read, within the same transaction, as
                // MAX(id)+1.
                int creditInvoiceNumber = getNextInvoiceNumber(conn);
                // Both the invoice date and due date of the credit are today, matching the year
                // check at the start. The original's date is kept only for booking and for the
                // RUT/ROT year.
                String todayStr = LocalDate.now().toString();

                String description = "Kreditfaktura avser faktura #" + originalInvoiceId;

                // Insert credit invoice
                try (PreparedStatement pstmt = conn.prepareStatement(insertInvSql)) {
                    pstmt.setString(1, String.valueOf(creditInvoiceNumber));
                    pstmt.setInt(2, customerId);
                    pstmt.setString(3, customerName);
                    pstmt.setString(4, customerAddress);
                    pstmt.setString(5, todayStr);
                    pstmt.setString(6, todayStr);
                    pstmt.setString(7, paymentTerms);
                    // Total, excluding-VAT amount, VAT, customer payment and tax agency payment
                    // are negated. For example, an original total of 1000.0 is stored as -1000.0,
                    // and its öre column as krToOre(-1000.0).
                    pstmt.setDouble(8, -total);
                    pstmt.setDouble(9, -totalExclVat);
                    pstmt.setDouble(10, -totalVat);
                    // The RUT and ROT flags and amounts are copied from the original with the sign
                    // as read.
                    pstmt.setInt(11, hasRut ? 1 : 0);
                    pstmt.setDouble(12, rutAmount);
                    pstmt.setInt(13, hasRot ? 1 : 0);
                    pstmt.setDouble(14, rotAmount);
                    pstmt.setLong(15, DatabaseManager.krToOre(rotAmount));
                    pstmt.setDouble(16, -customerPayment);
                    pstmt.setDouble(17, -taxAgencyPayment);
                    // Status "Kreditfaktura" marks this invoice as a credit, in place of the
                    // "Obetald" given to new invoices.
                    pstmt.setString(18, "Kreditfaktura");
                    pstmt.setString(19, description);
                    pstmt.setLong(20, DatabaseManager.krToOre(-total));
                    pstmt.setLong(21, DatabaseManager.krToOre(-totalExclVat));
                    pstmt.setLong(22, DatabaseManager.krToOre(-totalVat));
                    pstmt.setLong(23, DatabaseManager.krToOre(-customerPayment));
                    pstmt.setLong(24, DatabaseManager.krToOre(rutAmount));
                    pstmt.setLong(25, DatabaseManager.krToOre(-taxAgencyPayment));
                    pstmt.setString(26, originalInvoiceId);
                    pstmt.setInt(27, reverseCharge ? 1 : 0);
                    pstmt.executeUpdate();
                }

                // Copy rows with negated unit prices; quantity stays positive.
                // A missing (zero) ore price is derived from the SEK price instead.
                try (PreparedStatement rowsRead = conn.prepareStatement(readRowsSql);
                     PreparedStatement rowsInsert = conn.prepareStatement(insertRowSql)) {
                    rowsRead.setString(1, originalInvoiceId);
                    try (ResultSet rs = rowsRead.executeQuery()) {
                        while (rs.next()) {
                            double origUnitPrice = rs.getDouble("unit_price");
                            long origUnitPriceOre = rs.getLong("unit_price_ore");
                            rowsInsert.setString(1, String.valueOf(creditInvoiceNumber));
                            rowsInsert.setString(2, rs.getString("description"));
                            // Quantity, VAT rate, flags and order are copied as stored. Only the
                            // unit price changes sign, so each row's quantity times price comes
                            // out negated.
                            rowsInsert.setDouble(3, rs.getDouble("quantity"));
                            rowsInsert.setDouble(4, -origUnitPrice);
                            rowsInsert.setDouble(5, rs.getDouble("vat_rate"));
                            rowsInsert.setInt(6, rs.getInt("price_includes_vat"));
                            rowsInsert.setInt(7, rs.getInt("rut_eligible"));
                            rowsInsert.setInt(8, rs.getInt("rot_eligible"));
                            rowsInsert.setInt(9, rs.getInt("row_order"));
                            // Example: a stored unit_price_ore of 49900 becomes -49900 directly. A
                            // row whose unit_price_ore is 0 instead gets krToOre of its negated
                            // SEK unit_price.
                            long negOre = origUnitPriceOre != 0 ? -origUnitPriceOre
                                    : DatabaseManager.krToOre(-origUnitPrice);
                            rowsInsert.setLong(10, negOre);
                            rowsInsert.executeUpdate();
                        }
                    }
                }

                // Book the credit invoice
                Invoice invoice = new Invoice(originalInvoiceId, customerName, customerAddress,
                        description, invoiceDate, total, "Betald");
                invoice.setRutDeduction(rutAmount);
                invoice.setRotDeduction(rotAmount);
                InvoiceBookkeepingService.bookCreditInvoice(conn, invoice, creditInvoiceNumber);

                // Reverse RUT usage
                if (hasRut && rutAmount > 0 && customerId > 0) {
                    int year = LocalDate.parse(invoiceDate).getYear();
                    long rutOre = DatabaseManager.krToOre(rutAmount);
                    DatabaseManager.removeUsedRUTOre(conn, customerId, year, rutOre);
                    System.out.println("  ↳ RUT usage reversed: " + DatabaseManager.formatOre(rutOre) + " kr");
                }

                // Reverse ROT usage
                if (hasRot && rotAmount > 0 && customerId > 0) {
                    int year = LocalDate.parse(invoiceDate).getYear();
                    long rotOre = DatabaseManager.krToOre(rotAmount);
                    DatabaseManager.removeUsedROTOre(conn, customerId, year, rotOre);
                    System.out.println("  ↳ ROT usage reversed: " + DatabaseManager.formatOre(rotOre) + " kr");
                }

                // Reached only when the credit header, every copied row, the booking and any usage
                // reversal have succeeded.
                conn.commit();
                System.out.println("✔ Credit invoice created: " + creditInvoiceNumber +
                        " (credits invoice " + originalInvoiceId + ")");
                return creditInvoiceNumber;

            } catch (SQLException e) {
                // Rolls back everything written since auto-commit was turned off, including a
                // credit header whose rows failed.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Peeks at the next invoice number without reserving it.
     * Falls back to 7450 if the database cannot be read.
     */
    public static int peekNextInvoiceNumber() {
        // Uses its own connection without a transaction and reserves nothing. The number shown can
        // differ from the one createInvoice later takes if another invoice is saved in between.
        try (Connection conn = DatabaseManager.getConnection()) {
            // The CAST makes the maximum numeric. With ids "999" and "7450", a text comparison
            // would pick "999", while the cast picks 7450 and gives 7451. With no invoices MAX is
            // null, COALESCE gives 7449, and the result is 7450.
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(
                         "SELECT COALESCE(MAX(CAST(id AS INTEGER)), 7449) + 1 FROM invoices")) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            // Fallback
        }
        // Reached on any SQLException or an empty result, giving the same 7450 that an empty table
        // yields.
        return 7450;
    }

    /**
     * Gets next invoice number from database: highest existing id plus one,
     * starting at 7450 when there are no invoices.
     */
    private static int getNextInvoiceNumber(Connection conn) throws SQLException {
        // Same query as peekNextInvoiceNumber, but run on the caller's connection so it sees that
        // transaction's own inserts. Unlike the peek, it throws instead of falling back.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT COALESCE(MAX(CAST(id AS INTEGER)), 7449) + 1 FROM invoices")) {
            if (rs.next()) return rs.getInt(1);
        }
        // Only reached if the aggregate query returns no row at all.
        throw new SQLException("Failed to generate invoice number");
    }

    private static void ensureYearNotClosed(LocalDate date) throws SQLException {
        // Delegates to YearEndService.kravAretOppet. createInvoice passes the invoice date, and
        // createCreditInvoice passes today's date.
        YearEndService.kravAretOppet(date);
    }

}
