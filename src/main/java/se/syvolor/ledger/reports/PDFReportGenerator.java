/*
 * Builds two Swedish-language reports as XHTML strings, a VAT declaration and an income statement,
 * and passes each to PDFConverter.htmlToPdf to be written to a file. The two-argument VAT overload
 * turns the period dates into a file name inside PathManager's report directory and delegates to
 * the three-argument overload, which does the rendering. The income statement works out its own
 * path the same way but has no overload that takes a destination. Every method is static and
 * builds its own StringBuilder per call, so calls share no state. Each method logs the written
 * path to standard output and returns it.
 */
package se.syvolor.ledger.reports;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import se.syvolor.ledger.services.VATDeclarationService;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.PDFConverter;
import se.syvolor.ledger.utils.PathManager;

/**
 * PDF Report Generator for VAT declarations and other reports
 * Uses PathManager for consistent file location management
 */
public class PDFReportGenerator {

    /**
     * Generates a VAT declaration PDF report and saves it to the default report directory.
     * Uses PathManager for consistent file location management.
     *
     * @param result The VAT calculation result
     * @param details Detailed breakdown by VAT rate
     * @return Path to the generated PDF file
     * @throws Exception if PDF generation fails
     */
    public static Path generateVATDeclarationPDF(
            VATDeclarationService.VATResult result,
            Map<String, VATDeclarationService.VATDetails> details) throws Exception {

        // Generate filename with period dates
        String filename = String.format("Momsdeklaration_%s_%s.pdf",
            result.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")),
            result.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        // Use PathManager to get the report directory
        Path outputPath = PathManager.getReportPDFDirectory().resolve(filename);

        // The file name comes from the two period dates in yyyyMMdd form, so a result for
        // 2024-01-01 to 2024-03-31 becomes Momsdeklaration_20240101_20240331.pdf, and two calls
        // for the same period resolve to the same path.
        return generateVATDeclarationPDF(result, details, outputPath);
    }

    /**
     * Generates a VAT declaration PDF report and saves it to the specified path.
     *
     * @param result The VAT calculation result
     * @param details Detailed breakdown by VAT rate
     * @param destination Where to save the PDF
     * @return Path to the generated PDF file
     * @throws Exception if PDF generation fails
     */
    public static Path generateVATDeclarationPDF(
            VATDeclarationService.VATResult result,
            Map<String, VATDeclarationService.VATDetails> details,
            Path destination) throws Exception {

        // A local buffer for each call keeps concurrent report generations from sharing markup.
        StringBuilder html = new StringBuilder();

        // Build HTML with XHTML namespace
        html.append("<?xml version='1.0' encoding='UTF-8'?>\n");
        // The document starts with an XML declaration and uses the XHTML namespace, so it has to
        // be well-formed XML: every element is closed, including the self-closing meta tag on the
        // next line.
        html.append("<html xmlns='http://www.w3.org/1999/xhtml'>\n<head>\n");
        html.append("<meta charset='UTF-8' />\n");

        // Styling
        html.append("<style>\n");
        // All styling is inline in the head, so the converter needs no external stylesheet; the
        // net-pay and net-receive classes below are picked by the sign of the net amount.
        html.append("body { font-family: 'Segoe UI', Arial, sans-serif; padding: 50px; max-width: 800px; margin: 0 auto; }\n");
        html.append("h1 { color: #1e293b; border-bottom: 3px solid #3b82f6; padding-bottom: 10px; }\n");
        html.append("h2 { color: #475569; margin-top: 30px; }\n");
        html.append(".period { background: #f1f5f9; padding: 15px; border-radius: 8px; margin: 20px 0; }\n");
        html.append(".summary { background: #f8fafc; padding: 25px; border-radius: 12px; margin: 20px 0; }\n");
        html.append(".summary-table { width: 100%; border-collapse: collapse; }\n");
        html.append(".summary-table td { padding: 12px 0; border-bottom: 1px solid #e2e8f0; }\n");
        html.append(".summary-table td.right { text-align: right; }\n");
        html.append(".summary-table tr.total td { font-size: 20px; font-weight: bold; border-top: 2px solid #1e293b; border-bottom: none; padding-top: 15px; }\n");
        html.append(".amount { font-weight: bold; }\n");
        html.append(".amount.outgoing { color: #dc2626; }\n");
        html.append(".amount.incoming { color: #10b981; }\n");
        html.append(".amount.net-pay { color: #dc2626; font-size: 24px; }\n");
        html.append(".amount.net-receive { color: #10b981; font-size: 24px; }\n");
        html.append(".breakdown { margin: 30px 0; }\n");
        html.append(".breakdown-item { background: white; border: 1px solid #e2e8f0; border-radius: 8px; padding: 20px; margin: 15px 0; }\n");
        html.append(".breakdown-item h3 { margin: 0 0 15px 0; color: #1e293b; }\n");
        html.append(".breakdown-table { width: 100%; border-collapse: collapse; }\n");
        html.append(".breakdown-table td { padding: 8px 0; }\n");
        html.append(".breakdown-table td.right { text-align: right; }\n");
        html.append(".footer { margin-top: 60px; padding-top: 30px; border-top: 2px solid #e2e8f0; text-align: center; color: #64748b; font-size: 12px; }\n");
        html.append("</style>\n");
        html.append("</head>\n<body>\n");

        // Title
        html.append("<h1>MOMSDEKLARATION</h1>\n");

        // Period
        html.append("<div class='period'>\n");
        // The period text is taken as-is from the VAT result; the income statement instead formats
        // its two dates itself.
        html.append("<strong>Period:</strong> ").append(result.getPeriodString()).append("\n");
        html.append("</div>\n");
        // This note describes the Math.round calls below, so it must change if they do.
        html.append("<p style='color: #64748b; font-size: 13px; margin: 5px 0 20px 0;'>");
        html.append("Belopp avrundade till hela kronor enligt Skatteverkets krav.</p>\n");

        // Summary
        html.append("<div class='summary'>\n");
        // Amounts rounded to whole kronor before the net is computed; outgoing VAT includes the
        // VAT on EU purchases and imports, as on the screen and in the eSKD file
        double outgoing = Math.round(result.getOutgoingVAT() + result.getTotalAcquisitionVAT());
        // Acquisition VAT on EU purchases and imports is added before rounding, not after. For
        // example, 0.5 + 0.5 sums to 1.0 and rounds to 1, while rounding each part first would
        // give 2. Math.round returns a long, which is widened back to double here.
        double incoming = Math.round(result.getIncomingVAT());
        // The net is taken from the already rounded amounts, so the printed net always equals the
        // difference of the two printed lines. With outgoing 1335 and incoming 500, the net is
        // 835.
        double net = outgoing - incoming;

        html.append("<table class='summary-table'>\n");
        html.append("<tr>\n");
        html.append("<td>Utgående moms (från försäljning):</td>\n");
        html.append("<td class='right'><span class='amount outgoing'>" + Money.krHeltalHtmlFromKr(outgoing) + "</span></td>\n");
        html.append("</tr>\n");
        html.append("<tr>\n");
        html.append("<td>Ingående moms (från inköp):</td>\n");
        html.append("<td class='right'><span class='amount incoming'>" + Money.krHeltalHtmlFromKr(incoming) + "</span></td>\n");
        html.append("</tr>\n");
        html.append("<tr class='total'>\n");

        // Both operands are whole numbers, so the net is an exact integer and the zero branch is
        // reached reliably. Positive means pay. Negative means refund, so outgoing 1000 and
        // incoming 1250 give net -250 and the text shows 250 kr to get back.
        if (net > 0) {
            html.append("<td>Att betala till Skatteverket:</td>\n");
            html.append("<td class='right'><span class='amount net-pay'>" + Money.krHeltalHtmlFromKr(net) + "</span></td>\n");
        } else if (net < 0) {
            html.append("<td>Att få tillbaka från Skatteverket:</td>\n");
            // The amount is made positive because the label already says which way the money goes.
            html.append("<td class='right'><span class='amount net-receive'>" + Money.krHeltalHtmlFromKr(Math.abs(net)) + "</span></td>\n");
        } else {
            html.append("<td>Netto:</td>\n");
            // Zero is written literally instead of going through Money, and it gets no colour
            // class.
            html.append("<td class='right'><span class='amount'>0 kr</span></td>\n");
        }
        html.append("</tr>\n");
        html.append("</table>\n");
        html.append("</div>\n");

        // Detailed breakdown
        if (!details.isEmpty()) {
            // The heading and wrapper are only written when details has entries, so an empty map
            // leaves no empty section behind.
            html.append("<h2>Försäljning per momssats</h2>\n");
            html.append("<div class='breakdown'>\n");

            // Sections follow the map's own iteration order, and each key is used unchanged as the
            // rate label in the heading.
            for (Map.Entry<String, VATDeclarationService.VATDetails> entry : details.entrySet()) {
                String rateLabel = entry.getKey();
                VATDeclarationService.VATDetails d = entry.getValue();

                html.append("<div class='breakdown-item'>\n");
                html.append("<h3>Moms ").append(rateLabel).append("</h3>\n");
                html.append("<table class='breakdown-table'>\n");
                html.append("<tr><td>Försäljning exkl. moms:</td>\n");
                // Unlike the summary, these per-rate values go to Money straight from VATDetails,
                // with no Math.round here first.
                html.append("<td class='right'>" + Money.krHeltalHtmlFromKr(d.getSalesExclVAT()) + "</td></tr>\n");
                html.append("<tr><td>Moms:</td>\n");
                html.append("<td class='right'>" + Money.krHeltalHtmlFromKr(d.getVAT()) + "</td></tr>\n");
                html.append("<tr><td><strong>Totalt inkl. moms:</strong></td>\n");
                html.append("<td class='right'><strong>" + Money.krHeltalHtmlFromKr(d.getTotalInclVAT()) + "</strong></td></tr>\n");
                html.append("</table>\n");
                html.append("</div>\n");
            }
            html.append("</div>\n");
        }

        // Footer
        html.append("<div class='footer'>\n");
        html.append("<p>Genererad av Rapid Business Suite • ");
        // The footer shows today's date in the system's default time zone, not the report period,
        // so two renders of the same period can differ here.
        html.append(java.time.LocalDate.now().format(DateUtil.ISO));
        html.append("</p>\n");
        html.append("</div>\n");

        html.append("</body>\n</html>");

        // Convert to PDF
        PDFConverter.htmlToPdf(html.toString(), destination);

        // The returned path is the destination the caller passed in.
        System.out.println("VAT report PDF saved to: " + destination);
        return destination;
    }

    /**
     * Generates an income statement (resultaträkning) PDF
     * Uses PathManager for automatic file location
     */
    public static Path generateIncomeStatementPDF(
            double revenue,
            double costs,
            double result,
            java.time.LocalDate fromDate,
            java.time.LocalDate toDate) throws Exception {

        // Generate filename with period dates
        String filename = String.format("Resultatrakning_%s_%s.pdf",
            fromDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")),
            toDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        // Use PathManager to get the report directory
        Path outputPath = PathManager.getReportPDFDirectory().resolve(filename);

        // Create fresh StringBuilder for this specific report
        StringBuilder html = new StringBuilder();

        // Build HTML
        html.append("<?xml version='1.0' encoding='UTF-8'?>\n");
        html.append("<html xmlns='http://www.w3.org/1999/xhtml'>\n<head>\n");
        html.append("<meta charset='UTF-8' />\n");

        html.append("<style>\n");
        html.append("body { font-family: 'Segoe UI', Arial, sans-serif; padding: 50px; max-width: 800px; margin: 0 auto; }\n");
        // Same page skeleton as the VAT report; only the heading accent colour and the class names
        // differ.
        html.append("h1 { color: #1e293b; border-bottom: 3px solid #10b981; padding-bottom: 10px; }\n");
        html.append(".period { background: #f1f5f9; padding: 15px; border-radius: 8px; margin: 20px 0; }\n");
        html.append(".statement { background: #f8fafc; padding: 30px; border-radius: 12px; margin: 20px 0; }\n");
        html.append(".stmt-table { width: 100%; border-collapse: collapse; font-size: 18px; }\n");
        html.append(".stmt-table td { padding: 15px 0; border-bottom: 1px solid #e2e8f0; }\n");
        html.append(".stmt-table td.right { text-align: right; }\n");
        html.append(".stmt-table tr.total td { font-size: 24px; font-weight: bold; border-top: 3px solid #1e293b; border-bottom: none; padding-top: 20px; }\n");
        html.append(".amount { font-weight: bold; }\n");
        html.append(".amount.positive { color: #10b981; }\n");
        html.append(".amount.negative { color: #dc2626; }\n");
        html.append(".footer { margin-top: 60px; padding-top: 30px; border-top: 2px solid #e2e8f0; text-align: center; color: #64748b; font-size: 12px; }\n");
        html.append("</style>\n");
        html.append("</head>\n<body>\n");

        // Title
        html.append("<h1>RESULTATRÄKNING</h1>\n");

        // Period (ISO dates)
        html.append("<div class='period'>\n");
        // Both period dates come from the parameters and are formatted with DateUtil.ISO.
        html.append("<strong>Period:</strong> ");
        html.append(fromDate.format(DateUtil.ISO));
        html.append(" till ");
        html.append(toDate.format(DateUtil.ISO));
        html.append("\n</div>\n");

        // Statement
        html.append("<div class='statement'>\n");
        html.append("<table class='stmt-table'>\n");
        html.append("<tr>\n");
        html.append("<td>Försäljning:</td>\n");
        // These amounts go through krHtmlFromKr, not the whole-krona formatter used in the VAT
        // report, and they are not rounded here.
        html.append("<td class='right'><span class='amount'>" + Money.krHtmlFromKr(revenue) + "</span></td>\n");
        html.append("</tr>\n");
        html.append("<tr>\n");
        html.append("<td>Kostnader:</td>\n");
        html.append("<td class='right'><span class='amount'>" + Money.krHtmlFromKr(costs) + "</span></td>\n");
        html.append("</tr>\n");
        html.append("<tr class='total'>\n");
        html.append("<td>Netto Resultat:</td>\n");
        // The net result is shown exactly as passed in, not computed from revenue minus costs. A
        // result of 0 counts as positive and gets the green class.
        html.append("<td class='right'><span class='amount " + (result >= 0 ? "positive" : "negative") + "'>" + Money.krHtmlFromKr(result) + "</span></td>\n");
        html.append("</tr>\n");
        html.append("</table>\n");
        html.append("</div>\n");

        // Footer
        html.append("<div class='footer'>\n");
        html.append("<p>Genererad av Rapid Business Suite • ");
        html.append(java.time.LocalDate.now().format(DateUtil.ISO));
        html.append("</p>\n");
        html.append("</div>\n");

        html.append("</body>\n</html>");

        // Convert to PDF
        PDFConverter.htmlToPdf(html.toString(), outputPath);

        // The path is always derived from the two dates in the report directory; callers cannot
        // choose another destination.
        System.out.println("Income statement PDF saved to: " + outputPath);
        return outputPath;
    }
}
