/*
 * Turns one stored invoice into a PDF file and opens it on the desktop. generateAndOpen drives the
 * flow. fetchFullInvoiceData reads the invoice header and its rows over one connection into an
 * InvoiceData, works out row amounts, dates and per-rate VAT totals. generateInvoiceHtml renders
 * that data and the company settings as XHTML with inline CSS, and appendPaymentInfo adds the
 * payment box. PDFConverter then writes the file into the invoice PDF directory. Dialogs,
 * including an offer to save a copy elsewhere, are queued with Platform.runLater so they run on
 * the JavaFX thread.
 */
package se.syvolor.ledger.reports;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.PDFConverter;
import se.syvolor.ledger.utils.PathManager;

/**
 * Invoice generator with:
 * - separate columns for "Pris/st" and "Moms" (with %)
 * - VAT breakdown per VAT rate
 * - Payment terms display
 *
 * VAT structure:
 * - Pris/st = price excluding VAT
 * - Summa = quantity × unit price (excl. VAT)
 * - VAT breakdown shows amount excl. VAT and VAT
 */
public class InvoiceGenerator {

    // Number of days from payment_terms; defaults to 30
    private static int extractDaysFromPaymentTerms(String paymentTerms) {
        // A null or empty string falls back to 30 days, the same default used when no word parses
        // as a number.
        if (paymentTerms == null || paymentTerms.isEmpty()) return 30;

        // Return the first word that parses as a number
        String[] words = paymentTerms.split("\\s+");
        for (String word : words) {
            try {
                // Returns on the first word that parses, so any later numbers in the text are
                // ignored.
                return Integer.parseInt(word);
            } catch (NumberFormatException e) {
                // Continue searching
            }
        }

        return 30; // Default fallback
    }

    /**
     * Safe HTML escaping
     */
    private static String escapeHtml(String text) {
        // Null and empty both yield "", so callers can append the result directly without their
        // own null check.
        if (text == null || text.isEmpty()) return "";

        // The ampersand is replaced first; done later, it would re-escape the entities produced by
        // the other replacements, turning "&lt;" into "&amp;lt;". Example: "A&B <x>" becomes
        // "A&amp;B &lt;x&gt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Tries the prefixed key, then the plain key, then the default, treating an empty string the
     * same as a missing key. Example: company_name "" and name "X" gives "X". companyInfo itself
     * must not be null.
     */
    private static String getCompanyField(Map<String, String> companyInfo,
                                          String prefixedKey, String plainKey,
                                          String defaultValue) {
        String value = companyInfo.get(prefixedKey);
        if (value != null && !value.isEmpty()) return value;

        value = companyInfo.get(plainKey);
        if (value != null && !value.isEmpty()) return value;

        return defaultValue;
    }

    /**
     * Generate invoice PDF and open it
     */
    public static void generateAndOpen(Invoice invoice) {
        try {
            // A null result covers both an id with no header row and a database error, since the
            // fetch method returns null in both cases.
            InvoiceData data = fetchFullInvoiceData(invoice.getId());

            if (data == null) {
                System.err.println("Could not load invoice data for ID: " + invoice.getId());

                // The dialog is queued on the JavaFX thread rather than shown directly.
                Platform.runLater(() ->
                        Dialogs.error(
                                "Fel",
                                "Kunde inte ladda fakturadata",
                                "Faktura " + invoice.getId() + " hittades inte i databasen. " +
                                        "Prova att klicka på PDF igen."
                        )
                );
                // Returns before any HTML or file work, so no PDF is produced for missing data.
                return;
            }

            // Company settings are read anew on every call, so edits to them show up in the next
            // generated PDF.
            String html = generateInvoiceHtml(data, DatabaseManager.getCompanyInfo());

            // Filnamn med fakturanummer och kundnamn
            String safeCustomerName = data.customer.replaceAll("[^a-zA-ZåäöÅÄÖ0-9_\\- ]", "").trim().replace(" ", "_");
            // The customer name is reduced to letters (including åäöÅÄÖ), digits, underscore,
            // hyphen and space, trimmed, and each space becomes an underscore. Example: id 1001
            // and customer "Lund & Co" give "Lund  Co", then "Faktura_1001_Lund__Co.pdf". A null
            // customer throws here and ends in the outer catch.
            String fileName = "Faktura_" + data.id + "_" + safeCustomerName + ".pdf";

            Path invoicePDFDir = PathManager.getInvoicePDFDirectory();
            // The PDF always lands in the invoice directory under this computed name; the copy
            // chosen later is made from this file.
            Path path = invoicePDFDir.resolve(fileName);

            // The file must be fully written before the desktop is asked to open it.
            PDFConverter.htmlToPdf(html, path);
            System.out.println("PDF saved: " + path);

            // Open PDF immediately – no file browser
            Desktop desktop = Desktop.getDesktop();
            // If the platform has no desktop support, Desktop throws, the outer catch reports a
            // generation error, and the copy dialog below is never queued.
            desktop.open(path.toFile());

            // Ask if user wants a copy
            Platform.runLater(() -> {
                // JavaFX controls are built inside the runLater block because they belong to the
                // FX thread.
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(Lang.get("invoice.pdf.createdTitle"));
                alert.setHeaderText(Lang.get("invoice.pdf.createdHeader", data.id));
                alert.setContentText(Lang.get("invoice.pdf.createdContent"));

                // This button has no ButtonData. The response is matched against this exact
                // instance by identity further down.
                ButtonType saveAsButton = new ButtonType(Lang.get("invoice.pdf.saveCopyBtn"));
                ButtonType noThanksButton =
                        new ButtonType(Lang.get("invoice.pdf.noThanksBtn"), ButtonBar.ButtonData.CANCEL_CLOSE);

                // Replaces the confirmation alert's default OK/Cancel pair with the two localized
                // choices.
                alert.getButtonTypes().setAll(saveAsButton, noThanksButton);

                // ifPresent means closing the alert without picking a button does nothing.
                Dialogs.show(alert).ifPresent(response -> {
                    if (response == saveAsButton) {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(Lang.get("invoice.pdf.chooserTitle"));
                        fileChooser.setInitialFileName(fileName);
                        fileChooser.getExtensionFilters().add(
                                new FileChooser.ExtensionFilter(Lang.get("invoice.pdf.filter"), "*.pdf")
                        );

                        // A null owner leaves the chooser without a parent window. A null return
                        // means the user cancelled, and no copy is made.
                        File chosenFile = fileChooser.showSaveDialog(null);
                        if (chosenFile != null) {
                            try {
                                // Copies the PDF already written to the invoice directory,
                                // overwriting the chosen target if it exists. A failure here is
                                // only printed to stderr, with no dialog shown.
                                Files.copy(path, chosenFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                System.out.println("PDF copy saved: " + chosenFile.getAbsolutePath());
                            } catch (Exception e) {
                                System.err.println("Could not save copy: " + e.getMessage());
                            }
                        }
                    }
                });
            });

        } catch (Exception e) {
            // Catches failures from HTML building, date parsing, PDF writing and opening the file.
            // The exception message is passed into the localized error text.
            System.err.println("Failed to generate invoice PDF: " + e.getMessage());
            ErrorHandler.loggaTekniskt(e);
            Platform.runLater(() ->
                    Dialogs.error(
                            Lang.get("invoice.pdf.errorTitle"),
                            Lang.get("invoice.pdf.errorHeader"),
                            Lang.get("invoice.pdf.errorContent", e.getMessage())
                    )
            );
        }
    }

    /**
     * Fetch invoice data including all rows
     */
    private static InvoiceData fetchFullInvoiceData(String invoiceId) {
        // COALESCE turns a NULL reverse_charge into 0, so the integer read later yields false for
        // invoices that never set it.
        String invoiceSql = "SELECT id, customer, address, date, due_date, status, payment_terms, " +
                "has_rut_deduction, rut_deduction_amount, customer_payment, " +
                "tax_agency_payment, has_rot_deduction, rot_deduction_amount, " +
                "credit_for_invoice_id, COALESCE(reverse_charge, 0) AS reverse_charge " +
                "FROM invoices WHERE id = ?";

        // Rows are ordered by row_order, so the PDF lists them, and first meets each VAT rate, in
        // their stored order.
        String rowsSql = "SELECT description, quantity, unit_price, vat_rate, " +
                "rut_eligible, price_includes_vat " +
                "FROM invoice_rows WHERE invoice_id = ? " +
                "ORDER BY row_order";

        // One connection serves both queries and is closed by try-with-resources even when the
        // method returns null early.
        try (Connection conn = DatabaseManager.getConnection()) {
            InvoiceData data = new InvoiceData();

            // Fetch header data
            try (PreparedStatement pstmt = conn.prepareStatement(invoiceSql)) {
                pstmt.setString(1, invoiceId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // Without a header row the method returns null and the rows query never runs.
                    if (rs.next()) {
                        data.id = rs.getString("id");
                        data.customer = rs.getString("customer");
                        data.address = rs.getString("address");
                        data.date = rs.getString("date");
                        data.status = rs.getString("status");
                        data.paymentTerms = rs.getString("payment_terms");

                        // Fallback if payment_terms is null/empty
                        if (data.paymentTerms == null || data.paymentTerms.isEmpty()) {
                            // The default keeps paymentTerms non-null for the HTML output. It also
                            // parses to 30 days when the due date has to be derived.
                            data.paymentTerms = "30 dagar netto";
                        }

                        // Flags are stored as integers: 1 means true and any other value means
                        // false. getInt returns 0 for SQL NULL, which also gives false. Likewise
                        // getDouble gives 0.0 for NULL amounts.
                        data.hasRutDeduction = rs.getInt("has_rut_deduction") == 1;
                        data.rutDeductionAmount = rs.getDouble("rut_deduction_amount");
                        data.customerPayment = rs.getDouble("customer_payment");
                        data.taxAgencyPayment = rs.getDouble("tax_agency_payment");
                        data.hasRotDeduction = rs.getInt("has_rot_deduction") == 1;
                        data.rotDeductionAmount = rs.getDouble("rot_deduction_amount");
                        // A non-empty value here later marks the whole document as a credit
                        // invoice.
                        data.creditForInvoiceId = rs.getString("credit_for_invoice_id");
                        data.reverseCharge = rs.getInt("reverse_charge") == 1;
                        data.dueDate = rs.getString("due_date");
                    } else {
                        return null;
                    }
                }
            }

            // Deliverydate = fakturadatum
            LocalDate invoiceDate = LocalDate.parse(data.date);
            // The invoice date must be ISO yyyy-MM-dd text. Otherwise LocalDate.parse throws
            // DateTimeParseException, which this method does not catch, so it reaches
            // generateAndOpen. The delivery date is simply the invoice date written back in ISO
            // form.
            data.deliveryDate = invoiceDate.format(DateTimeFormatter.ISO_LOCAL_DATE);

            // Only calculate dueDate if not set in database
            if (data.dueDate == null || data.dueDate.isEmpty()) {
                // A stored due date always wins. Otherwise the due date is the invoice date plus
                // the days from the terms, so an invoice dated the 5th with "15 dagar" falls due
                // on the 20th of the same month.
                int days = extractDaysFromPaymentTerms(data.paymentTerms);
                LocalDate due = invoiceDate.plusDays(days);
                data.dueDate = due.format(DateTimeFormatter.ISO_LOCAL_DATE);
            }

            // Fetch rows (INCLUDING those with 0 amount!)
            data.rows = new ArrayList<>();
            // Every row is read, including rows with a zero amount.
            try (PreparedStatement pstmt = conn.prepareStatement(rowsSql)) {
                pstmt.setString(1, invoiceId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        InvoiceRowData row = new InvoiceRowData();
                        row.description = rs.getString("description");
                        row.quantity = rs.getDouble("quantity");
                        row.unitPrice = rs.getDouble("unit_price");
                        row.vatRate = rs.getDouble("vat_rate");
                        row.rutEligible = rs.getBoolean("rut_eligible");
                        // This flag only chooses the column layout in the HTML. The amounts below
                        // are always derived by treating unit_price as excluding VAT.
                        row.priceIncludesVat = rs.getInt("price_includes_vat") == 1;

                        // Rad-summa = antal × pris exkl. moms (bas för momsspecifikation)
                        row.totalExclVAT = row.quantity * row.unitPrice;
                        // vatRate is a fraction. Example: quantity 2, unit price 100, rate 0.25
                        // gives 200 excluding VAT, VAT 50 and 250 including VAT, with a display
                        // unit price of 125.
                        row.vatAmount = row.totalExclVAT * row.vatRate;
                        row.totalInclVAT = row.totalExclVAT + row.vatAmount;

                        // For display in columns
                        row.unitPriceInclVAT = row.unitPrice * (1 + row.vatRate);

                        // Each row is added whole; the VAT summaries are filled from these stored
                        // amounts afterwards.
                        data.rows.add(row);
                    }
                }
            }

            // Calculate VAT breakdown
            data.calculateVATBreakdown();

            // Per-rate totals are filled before returning, because the InvoiceData total getters
            // read only those summaries.
            return data;

        } catch (SQLException e) {
            // SQL errors are logged and turned into null. The caller then shows its "not found"
            // dialog.
            System.err.println("Error fetching invoice data: " + e.getMessage());
            ErrorHandler.loggaTekniskt(e);
            return null;
        }
    }

    /**
     * Generate invoice HTML
     */
    private static String generateInvoiceHtml(InvoiceData data, Map<String, String> companyInfo) {
        // The whole document is built in one StringBuilder in page order: styles, watermark,
        // heading, parties, dates, rows, VAT, totals, payment box, footer.
        StringBuilder html = new StringBuilder();

        // Required company fields fall back to visible Swedish "saknas" placeholders. Phone,
        // address, postal code and city default to "", and their lines are then left out.
        String companyName = getCompanyField(companyInfo, "company_name", "name", "Företagsnamn saknas");
        String companyOrg = getCompanyField(companyInfo, "company_org", "org", "Org.nr saknas");
        String companyVat = getCompanyField(companyInfo, "company_vat", "vat", "Momsreg.nr saknas");
        String companyEmail = getCompanyField(companyInfo, "company_email", "email", "E-post saknas");
        String companyBg = getCompanyField(companyInfo, "company_bg", "bg", "Bankgiro saknas");
        String companyOffice = getCompanyField(companyInfo, "company_office", "office", "Säte saknas");
        String companyPhone = getCompanyField(companyInfo, "company_phone", "phone", "");
        String companyAddr = getCompanyField(companyInfo, "company_address", "address", "");
        String companyPostal = getCompanyField(companyInfo, "company_postal", "postal", "");
        String companyCity = getCompanyField(companyInfo, "company_city", "city", "");

        // The markup is kept well-formed XHTML, with an XML declaration, the XHTML namespace and
        // self-closed tags such as meta and br.
        html.append("<?xml version='1.0' encoding='UTF-8'?>");
        html.append("<html xmlns='http://www.w3.org/1999/xhtml'>");
        html.append("<head>");
        html.append("<meta charset='UTF-8' />");
        html.append("<style>");
        // A4 page size with 20 mm margins, except 15 mm at the bottom.
        html.append("@page { size: A4; margin: 20mm 20mm 15mm 20mm; }");
        html.append("body { font-family: 'Segoe UI', Arial, sans-serif; padding: 0; color: #333; font-size: 11px; }");
        html.append("h1 { color: #1e293b; border-bottom: 3px solid #10b981; padding-bottom: 6px; margin: 0 0 12px 0; font-size: 22px; }");
        html.append(".info-grid { width: 100%; margin: 8px 0; }");
        html.append(".info-grid td { width: 50%; vertical-align: top; padding: 0; }");
        html.append(".info-grid td:first-child { padding-right: 10px; }");
        html.append(".info-grid td:last-child { padding-left: 10px; }");
        html.append(".info-box { background: #f8fafc; padding: 10px 14px; border-radius: 6px; }");
        html.append(".info-box h3 { margin: 0 0 4px 0; color: #475569; font-size: 10px; text-transform: uppercase; }");
        html.append(".info-box p { margin: 2px 0; }");
        html.append("table.items { width: 100%; border-collapse: collapse; margin: 10px 0; }");
        html.append("table.items th { background: #1e293b; color: white; padding: 6px 8px; text-align: left; font-size: 10px; }");
        html.append("table.items td { padding: 6px 8px; border-bottom: 1px solid #e2e8f0; }");
        html.append(".number { text-align: right; }");
        html.append(".vat-breakdown { background: #f8fafc; padding: 10px 14px; border-radius: 6px; margin: 8px 0; }");
        html.append(".vat-breakdown h3 { margin: 0 0 4px 0; color: #1e293b; font-size: 12px; }");
        html.append(".row-table { width: 100%; border-collapse: collapse; }");
        html.append(".row-table td { padding: 4px 0; border-bottom: 1px solid #e2e8f0; }");
        html.append(".row-table td.right { text-align: right; }");
        html.append(".row-table tr:last-child td { border-bottom: none; }");
        html.append(".total-section { background: #1e293b; color: white; padding: 12px 14px; border-radius: 6px; margin: 8px 0; }");
        html.append(".total-section .row-table td { border-bottom: 1px solid #475569; color: white; }");
        html.append(".total-final td { font-size: 18px; font-weight: bold; padding-top: 8px !important; border-top: 2px solid #10b981 !important; border-bottom: none !important; }");
        html.append(".footer { margin-top: 20px; padding-top: 10px; border-top: 2px solid #e2e8f0; font-size: 9px; }");
        html.append(".footer td { width: 33%; vertical-align: top; padding: 0 8px 0 0; }");
        html.append(".footer-section h4 { margin: 0 0 4px 0; color: #1e293b; font-size: 10px; }");
        html.append(".footer-section p { margin: 2px 0; color: #64748b; }");
        html.append(".payment-terms { background: #fef3c7; padding: 10px; border-radius: 6px; border-left: 4px solid #f59e0b; margin: 8px 0; }");
        html.append(".payment-terms strong { color: #92400e; }");
        html.append(".payment-terms.rut { background: #ecfdf5; border-left-color: #10b981; }");
        html.append(".payment-terms.rut strong { color: #065f46; }");
        // The watermark is fixed in position, centred with a translate and rotated 30 degrees, so
        // it sits diagonally over the content.
        html.append(".watermark-cancelled { position: fixed; top: 35%; left: 50%; ");
        html.append("font-size: 58px; font-weight: bold; color: #f3b3b3; ");
        html.append("letter-spacing: 8px; white-space: nowrap; z-index: 9999; ");
        html.append("transform: translate(-50%, -50%) rotate(-30deg); }");
        html.append("</style></head><body>");

        // The comparison ignores case and is safe when status is null, which simply gives no
        // watermark.
        boolean isCancelled = "Makulerad".equalsIgnoreCase(data.status);
        if (isCancelled) {
            html.append("<div class='watermark-cancelled'>MAKULERAD</div>");
        }

        // A non-empty credit reference switches the heading, the red banner, the deduction signs,
        // the final label and the payment box.
        boolean isCreditInvoice =
                data.creditForInvoiceId != null && !data.creditForInvoiceId.isEmpty();

        if (isCreditInvoice) {
            // The credit heading recolours the heading underline to red through an inline style
            // that overrides the stylesheet's green.
            html.append("<h1 style='border-bottom-color: #ef4444;'>KREDITFAKTURA #")
                    .append(data.id)
                    .append("</h1>");

            html.append("<div style='background: #fef2f2; border-left: 4px solid #ef4444; ");
            html.append("padding: 12px 15px; border-radius: 4px; margin-bottom: 20px;'>");
            html.append("<strong style='color: #991b1b;'>")
                    .append("Denna kreditfaktura avser och krediterar faktura #")
                    .append(data.creditForInvoiceId)
                    .append(" i sin helhet.")
                    .append("</strong>");
            html.append("</div>");
        } else {
            html.append("<h1>FAKTURA #").append(data.id).append("</h1>");
        }

        // ========================================
        // FRÅN OCH TILL
        // ========================================
        html.append("<table class='info-grid'><tr><td>");
        html.append("<div class='info-box'>");
        html.append("<h3>Från</h3>");
        // Company values are escaped before insertion because they are free text from settings.
        html.append("<p><strong>").append(escapeHtml(companyName)).append("</strong></p>");
        if (!companyAddr.isEmpty()) {
            html.append("<p>").append(escapeHtml(companyAddr)).append("</p>");
        }
        // Postal code and city share one line, with a space only when both exist. Example: postal
        // "12345" and an empty city gives just "12345".
        if (!companyPostal.isEmpty() || !companyCity.isEmpty()) {
            html.append("<p>").append(escapeHtml(companyPostal));
            if (!companyPostal.isEmpty() && !companyCity.isEmpty()) html.append(" ");
            html.append(escapeHtml(companyCity)).append("</p>");
        }
        html.append("<p>Org.nr: ").append(escapeHtml(companyOrg)).append("</p>");
        html.append("<p>Momsreg.nr: ").append(escapeHtml(companyVat)).append("</p>");
        html.append("<p>").append(escapeHtml(companyEmail)).append("</p>");
        if (!companyPhone.isEmpty()) {
            html.append("<p>Tel: ").append(escapeHtml(companyPhone)).append("</p>");
        }
        html.append("</div>");
        html.append("</td><td>");
        html.append("<div class='info-box'>");
        html.append("<h3>Till</h3>");
        html.append("<p><strong>").append(escapeHtml(data.customer)).append("</strong></p>");
        if (data.address != null && !data.address.isEmpty()) {
            // The address is escaped first and its newlines are then replaced, so the inserted br
            // tags survive while user text stays escaped.
            html.append("<p>").append(escapeHtml(data.address).replace("\n", "<br />")).append("</p>");
        }
        html.append("</div>");
        html.append("</td></tr></table>");

        // ========================================
        // FAKTURADATUM OCH BETALNINGSVILLKOR
        // ========================================
        html.append("<table class='info-grid'><tr><td>");
        html.append("<div class='info-box'>");
        html.append("<h3>Datum</h3>");
        // Dates are inserted exactly as stored or derived, in yyyy-MM-dd form.
        html.append("<p><strong>Fakturadatum:</strong> ").append(data.date).append("</p>");
        html.append("<p><strong>Leveransdatum:</strong> ").append(data.deliveryDate).append("</p>");
        html.append("<p><strong>Förfallodatum:</strong> ").append(data.dueDate).append("</p>");
        html.append("</div>");
        html.append("</td><td>");
        html.append("<div class='info-box'>");
        html.append("<h3>Betalningsvillkor</h3>");
        // The terms text is escaped, since it may be the stored free text rather than the default.
        html.append("<p><strong>").append(escapeHtml(data.paymentTerms)).append("</strong></p>");
        html.append("<p style='color: #64748b; font-size: 11px;'>Betalning ska ske senast ")
                .append(data.dueDate)
                .append("</p>");
        html.append("</div>");
        html.append("</td></tr></table>");

        // ========================================
        // RADER
        // ========================================

        // CHECK: All rows include VAT? (determines which columns/totals to show)
        boolean allIncludeVAT = !data.rows.isEmpty() &&
                data.rows.stream().allMatch(r -> r.priceIncludesVat);

        // allIncludeVAT is true only when there is at least one row and every row is flagged as
        // including VAT. An empty invoice or a single unflagged row switches the whole table to
        // the layout that excludes VAT.
        html.append("<table class='items'>");
        html.append("<tr>");
        html.append("<th>Beskrivning</th>");
        html.append("<th class='number'>Antal</th>");

        // The header labels must match the branch used for each row below, which tests the same
        // flag.
        if (allIncludeVAT) {
            html.append("<th class='number'>Pris/st inkl. moms</th>");
            html.append("<th class='number'>Moms</th>");
            html.append("<th class='number'>Summa inkl. moms</th>");
        } else {
            html.append("<th class='number'>Pris/st</th>");
            html.append("<th class='number'>Moms</th>");
            html.append("<th class='number'>Summa</th>");
        }

        html.append("</tr>");

        for (InvoiceRowData row : data.rows) {
            html.append("<tr>");
            html.append("<td>").append(escapeHtml(row.description)).append("</td>");
            html.append("<td class='number'>").append(Money.qty(row.quantity)).append("</td>");

            if (allIncludeVAT) {
                // The layout including VAT shows the derived unit price and row total. Example:
                // 100 at rate 0.25 shows 125 per item, and two items show 250.
                html.append("<td class='number'>").append(Money.krHtmlFromKr(row.unitPriceInclVAT)).append("</td>");
                html.append("<td class='number'>").append(Money.percentHtml(row.vatRate)).append("</td>");
                html.append("<td class='number'><strong>").append(Money.krHtmlFromKr(row.totalInclVAT)).append("</strong></td>");
            } else {
                // The layout excluding VAT shows the stored unit price and quantity × unit price.
                html.append("<td class='number'>").append(Money.krHtmlFromKr(row.unitPrice)).append("</td>");
                html.append("<td class='number'>").append(Money.percentHtml(row.vatRate)).append("</td>");
                html.append("<td class='number'><strong>").append(Money.krHtmlFromKr(row.totalExclVAT)).append("</strong></td>");
            }
            html.append("</tr>");
        }

        html.append("</table>");

        // ========================================
        // MOMSSPECIFIKATION
        // ========================================

        double totalToPay = 0.0;

        // Omvänd moms (reverse charge) — egen rendering
        if (data.reverseCharge) {
            // Reverse charge replaces the per-rate table with a fixed notice that the buyer owes
            // the VAT.
            html.append("<div class='vat-breakdown'>");
            html.append("<p style='font-weight: bold; color: #1e40af; margin: 8px 0;'>");
            html.append("Omvänd momsskyldighet / Reverse charge");
            html.append("</p>");
            html.append("<p style='font-size: 9px; color: #64748b;'>");
            html.append("Köparen är skattskyldig för mervärdesskatten enligt 1 kap. 2 § ML.");
            html.append("</p>");
            html.append("</div>");

            // Under reverse charge the payable amount excludes VAT, and the totals block below
            // shows no VAT.
            totalToPay = data.getTotalExclVAT();
        } else {

            // Normal invoices list, for each rate, the amount excluding VAT and the VAT on it.
            html.append("<div class='vat-breakdown'>");
            html.append("<h3>Momsspecifikation</h3>");
            html.append("<table class='row-table'>");

            // vatBreakdown is a LinkedHashMap, so rates appear in the order first met in the rows.
            // Rows at 0.25, 0.12, 0.25 list 25% then 12%.
            for (Map.Entry<Double, VATSummary> entry : data.vatBreakdown.entrySet()) {
                double rate = entry.getKey();
                VATSummary summary = entry.getValue();

                html.append("<tr>");
                html.append("<td>Summa exkl. moms ").append(Money.percentHtml(rate)).append(":</td>");
                html.append("<td class='right'><strong>").append(Money.krHtmlFromKr(summary.totalExclVAT)).append("</strong></td>");
                html.append("</tr>");

                html.append("<tr>");
                html.append("<td>Moms ").append(Money.percentHtml(rate)).append(":</td>");
                html.append("<td class='right'><strong>").append(Money.krHtmlFromKr(summary.vatAmount)).append("</strong></td>");
                html.append("</tr>");

                // Summing the inclusive totals across rates makes totalToPay equal getTotalInclVAT
                // for normal invoices.
                totalToPay += summary.totalInclVAT;
            }

            html.append("</table>");
            html.append("</div>");
        }

        // ========================================
        // TOTALER
        // ========================================
        html.append("<div class='total-section'>");
        html.append("<table class='row-table'>");

        // The summary including VAT is used only when every row includes VAT and there is no
        // reverse charge. Reverse charge always falls to the layout excluding VAT, with total VAT
        // shown as zero.
        if (allIncludeVAT && !data.reverseCharge) {
            html.append("<tr>");
            html.append("<td>Summa inkl. moms:</td>");
            html.append("<td class='right'><strong>").append(Money.krHtmlFromKr(data.getTotalInclVAT())).append("</strong></td>");
            html.append("</tr>");

            html.append("<tr>");
            html.append("<td>Varav moms:</td>");
            html.append("<td class='right'><strong>").append(Money.krHtmlFromKr(data.getTotalVAT())).append("</strong></td>");
            html.append("</tr>");
        } else {
            html.append("<tr>");
            html.append("<td>Summa exkl. moms:</td>");
            html.append("<td class='right'><strong>").append(Money.krHtmlFromKr(data.getTotalExclVAT())).append("</strong></td>");
            html.append("</tr>");

            html.append("<tr>");
            html.append("<td>Moms totalt:</td>");
            html.append("<td class='right'><strong>").append(Money.krHtmlFromKr(data.reverseCharge ? 0.0 : data.getTotalVAT())).append("</strong></td>");
            html.append("</tr>");
        }

        // On a credit invoice the stored deduction is shown as added back in red with "+".
        // Otherwise it is subtracted in green with "-". The percentages in the labels are fixed
        // text; the amount itself comes from the database.
        if (data.hasRutDeduction) {
            html.append("<tr>");
            if (isCreditInvoice) {
                html.append("<td>RUT-avdrag återförs:</td>");
                html.append("<td class='right'><strong style='color: #ef4444;'>+")
                        .append(Money.krHtmlFromKr(data.rutDeductionAmount))
                        .append("</strong></td>");
            } else {
                html.append("<td>RUT-avdrag (50%):</td>");
                html.append("<td class='right'><strong style='color: #10b981;'>-")
                        .append(Money.krHtmlFromKr(data.rutDeductionAmount))
                        .append("</strong></td>");
            }
            html.append("</tr>");
        }

        // ROT follows the same rules as RUT. Both can appear together, each on its own line.
        if (data.hasRotDeduction) {
            html.append("<tr>");
            if (isCreditInvoice) {
                html.append("<td>ROT-avdrag återförs:</td>");
                html.append("<td class='right'><strong style='color: #ef4444;'>+")
                        .append(Money.krHtmlFromKr(data.rotDeductionAmount))
                        .append("</strong></td>");
            } else {
                html.append("<td>ROT-avdrag (30%):</td>");
                html.append("<td class='right'><strong style='color: #10b981;'>-")
                        .append(Money.krHtmlFromKr(data.rotDeductionAmount))
                        .append("</strong></td>");
            }
            html.append("</tr>");
        }

        // With any RUT or ROT deduction, the final figure is the stored customer_payment rather
        // than a value computed here. Otherwise it is totalToPay, which excludes VAT under reverse
        // charge and includes it for normal invoices.
        double amountToPayOrRefund = (data.hasRutDeduction || data.hasRotDeduction) ?
                data.customerPayment : totalToPay;

        // The final row uses the total-final style, with a larger font and a green top border.
        html.append("<tr class='total-final'>");
        if (isCreditInvoice) {
            html.append("<td>ATT ÅTERBETALA:</td>");
        } else {
            // The reverse-charge label leaves out "inkl. moms" because that total excludes VAT.
            html.append(data.reverseCharge ? "<td>ATT BETALA:</td>" : "<td>ATT BETALA (inkl. moms):</td>");
        }
        html.append("<td class='right'><strong>").append(Money.krHtmlFromKr(amountToPayOrRefund)).append("</strong></td>");
        html.append("</tr>");

        html.append("</table>");
        html.append("</div>");

        // ========================================
        // BETALNINGSINFORMATION
        // ========================================
        appendPaymentInfo(html, data, companyBg, isCreditInvoice);

        // ========================================
        // FOOTER
        // ========================================
        html.append("<table class='footer'><tr>");
        // The footer is a three-column table: contact, company registration details, and payment
        // details.
        html.append("<td><div class='footer-section'>");
        html.append("<h4>Kontakt</h4>");
        html.append("<p>").append(escapeHtml(companyName)).append("</p>");
        html.append("<p>").append(escapeHtml(companyEmail)).append("</p>");
        if (!companyPhone.isEmpty()) {
            html.append("<p>Tel: ").append(escapeHtml(companyPhone)).append("</p>");
        }
        html.append("</div></td>");
        html.append("<td><div class='footer-section'>");
        html.append("<h4>Företagsuppgifter</h4>");
        html.append("<p>Org.nr: ").append(escapeHtml(companyOrg)).append("</p>");
        html.append("<p>Momsreg.nr: ").append(escapeHtml(companyVat)).append("</p>");
        html.append("<p>Säte: ").append(escapeHtml(companyOffice)).append("</p>");
        // The F-skatt approval line is fixed text, printed on every invoice.
        html.append("<p style='color: #065f46; font-weight: bold;'>Godkänd för F-skatt</p>");
        html.append("</div></td>");
        html.append("<td><div class='footer-section'>");
        html.append("<h4>Betalning</h4>");
        html.append("<p>Bankgiro: ").append(escapeHtml(companyBg)).append("</p>");
        html.append("<p>Betalningsvillkor: ").append(escapeHtml(data.paymentTerms)).append("</p>");
        html.append("</div></td>");
        html.append("</tr></table>");
        html.append("</body></html>");

        // The returned string is the complete document passed to the PDF converter.
        return html.toString();
    }

    /**
     * Payment info box
     */
    private static void appendPaymentInfo(StringBuilder html, InvoiceData data,
                                          String companyBg, boolean isCreditInvoice) {
        // Credit invoices get a red box naming the credited invoice and no bankgiro. Other
        // invoices get bankgiro, invoice number as reference and the due date.
        if (isCreditInvoice) {
            html.append("<div class='payment-terms' style='background: #fef2f2; border-left-color: #ef4444;'>");
            html.append("<strong style='color: #991b1b;'>Kreditfaktura:</strong><br />");
            html.append("Denna kreditfaktura avser faktura <strong>#").append(data.creditForInvoiceId).append("</strong><br />");
            html.append("Eventuell återbetalning sker till kundens konto.");
            html.append("</div>");
        } else {
            boolean hasDeduction = data.hasRutDeduction || data.hasRotDeduction;
            // The green "rut" variant of the box is used whenever either deduction is present,
            // including ROT alone.
            String boxClass = hasDeduction ? "payment-terms rut" : "payment-terms";

            html.append("<div class='").append(boxClass).append("'>");
            html.append("<strong>Betalningsinformation:</strong><br />");
            html.append("Betala till Bankgiro: <strong>").append(escapeHtml(companyBg)).append("</strong><br />");
            html.append("Ange fakturanummer som referens: <strong>").append(data.id).append("</strong><br />");
            html.append("Förfallodatum: <strong>").append(data.dueDate).append("</strong>");
            html.append("</div>");
        }
    }

    /**
     * Mutable holder that fetchFullInvoiceData fills in order: header, derived dates, rows, then
     * calculateVATBreakdown. The three total getters read only vatBreakdown, so before that last
     * step they return 0.
     */
    private static class InvoiceData {
        String id;
        String customer;
        String address;
        String date;
        String deliveryDate;
        String dueDate;
        String status;
        String paymentTerms;
        List<InvoiceRowData> rows = new ArrayList<>();
        /**
         * Insertion order is kept so the VAT table follows row order. The keys are the exact
         * double rates.
         */
        Map<Double, VATSummary> vatBreakdown = new LinkedHashMap<>();

        boolean hasRutDeduction = false;
        double rutDeductionAmount = 0.0;
        /**
         * The stored amount the customer pays. It becomes the final total whenever a RUT or ROT
         * deduction is present.
         */
        double customerPayment = 0.0;
        double taxAgencyPayment = 0.0;
        boolean hasRotDeduction = false;
        double rotDeductionAmount = 0.0;
        String creditForInvoiceId = null;

        // Omvänd moms (reverse charge): NULL/0 för normala fakturor
        boolean reverseCharge = false;

        /**
         * Groups rows by exact rate value and adds each row's three amounts into that rate's
         * summary. It must run once per row list, because a second call would add every row again.
         */
        void calculateVATBreakdown() {
            for (InvoiceRowData row : rows) {
                VATSummary summary = vatBreakdown.computeIfAbsent(row.vatRate, k -> new VATSummary());
                summary.totalExclVAT += row.totalExclVAT;
                summary.vatAmount += row.vatAmount;
                summary.totalInclVAT += row.totalInclVAT;
            }
        }

        /**
         * The sum over all rate summaries. For normal invoices this is the amount excluding VAT,
         * and under reverse charge it is the amount to pay.
         */
        double getTotalExclVAT() {
            return vatBreakdown.values().stream().mapToDouble(s -> s.totalExclVAT).sum();
        }

        /**
         * The sum of VAT over all rates. Under reverse charge the totals block shows 0 instead of
         * this value.
         */
        double getTotalVAT() {
            return vatBreakdown.values().stream().mapToDouble(s -> s.vatAmount).sum();
        }

        /**
         * The sum of the amounts including VAT, used in the totals block when every row includes
         * VAT.
         */
        double getTotalInclVAT() {
            return vatBreakdown.values().stream().mapToDouble(s -> s.totalInclVAT).sum();
        }
    }

    /**
     * One invoice line. The last three amounts and unitPriceInclVAT are derived during the fetch,
     * not read from the database.
     */
    private static class InvoiceRowData {
        String description;
        double quantity;
        double unitPrice;           // ex. VAT
        double unitPriceInclVAT;    // incl. VAT (for display)
        double vatRate;
        boolean rutEligible;
        boolean priceIncludesVat;
        double totalExclVAT;        // quantity * unitPrice
        double vatAmount;           // totalExclVAT * vatRate
        double totalInclVAT;
    }

    /**
     * Running totals for one VAT rate. Each starts at zero and is only ever added to by
     * calculateVATBreakdown.
     */
    private static class VATSummary {
        double totalExclVAT = 0.0;
        double vatAmount = 0.0;
        double totalInclVAT = 0.0;
    }
}
