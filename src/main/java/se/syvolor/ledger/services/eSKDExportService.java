/*
 * Builds a VAT declaration XML for one period and writes it to disk. The short export overload
 * names the file after the end date's year and month, picks a directory from settings, and
 * delegates to the full overload. The full overload requires the organisation number from company
 * info, rounds every amount from VATResult and the per-rate VATDetails to whole units, and writes
 * only nonzero elements except MomsBetala. The text is encoded as ISO-8859-1 to match the XML
 * declaration.
 */
package se.syvolor.ledger.services;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.RegelBrott;

public class eSKDExportService {

    private static final Charset ESKD_CHARSET = StandardCharsets.ISO_8859_1;

    public static Path export(LocalDate start, LocalDate end,
                              VATDeclarationService.VATResult result,
                              Map<String, VATDeclarationService.VATDetails> vatDetailsByRate) throws Exception {
        // The name carries only the end month, so repeated exports for the same month replace one
        // file.
        String period = end.format(DateTimeFormatter.ofPattern("yyyyMM"));
        String filename = String.format("eSKD_Moms_%s.xml", period);
        Path outputFile = getOutputDirectory().resolve(filename);
        return export(start, end, result, vatDetailsByRate, outputFile);
    }

    public static Path export(LocalDate start, LocalDate end,
                              VATDeclarationService.VATResult result,
                              Map<String, VATDeclarationService.VATDetails> vatDetailsByRate,
                              Path outputFile) throws Exception {
        String orgNr = DatabaseManager.getCompanyInfo().getOrDefault("org", "");
        // A missing or empty org entry stops the export with RegelBrott before any file is
        // written.
        if (orgNr.isEmpty()) {
            throw new RegelBrott(Lang.get("service.eskd.orgNrMissing"));
        }

        // Normalized before being escaped and written, so the file gets the dashed ten-digit form
        // when the digits allow it.
        orgNr = formatOrgNr(orgNr);
        String period = end.format(DateTimeFormatter.ofPattern("yyyyMM"));

        // Rates are looked up by these exact keys, and an absent rate counts as zero in every
        // total.
        VATDeclarationService.VATDetails vat25 = vatDetailsByRate.get("25%");
        VATDeclarationService.VATDetails vat12 = vatDetailsByRate.get("12%");
        VATDeclarationService.VATDetails vat6 = vatDetailsByRate.get("6%");

        // Each rate is rounded before adding, so 100.4 and 200.4 give 100 + 200 = 300, not the 301
        // that the unrounded sum would give.
        long totalExclVAT = 0;
        if (vat25 != null) totalExclVAT += Math.round(vat25.getSalesExclVAT());
        if (vat12 != null) totalExclVAT += Math.round(vat12.getSalesExclVAT());
        if (vat6 != null) totalExclVAT += Math.round(vat6.getSalesExclVAT());

        long salesVAT25 = vat25 != null ? Math.round(vat25.getVAT()) : 0;
        long salesVAT12 = vat12 != null ? Math.round(vat12.getVAT()) : 0;
        long salesVAT6 = vat6 != null ? Math.round(vat6.getVAT()) : 0;

        long reverseChargeSales = Math.round(result.getReverseChargeSales());
        long intraEUGoodsPurchase = Math.round(result.getEuGoodsPurchases());
        long intraEUServicePurchase = Math.round(result.getEuServicePurchases());
        long nonEUServicePurchase = Math.round(result.getNonEuServicePurchases());
        long importBase = Math.round(result.getImportBase());

        long acquisitionVAT25 = Math.round(result.getAcquisitionVAT25());
        long acquisitionVAT12 = Math.round(result.getAcquisitionVAT12());
        long acquisitionVAT6 = Math.round(result.getAcquisitionVAT6());

        long importVAT25 = Math.round(result.getImportVAT25());
        long importVAT12 = Math.round(result.getImportVAT12());
        long importVAT6 = Math.round(result.getImportVAT6());

        long deductibleVAT = Math.round(result.getIncomingVAT());

        long totalSalesVAT = salesVAT25 + salesVAT12 + salesVAT6;
        long totalAcquisitionVAT = acquisitionVAT25 + acquisitionVAT12 + acquisitionVAT6;
        long totalImportVAT = importVAT25 + importVAT12 + importVAT6;
        // Sales, acquisition and import VAT minus deductible VAT, all already rounded. For
        // example, 2500 + 120 + 60 with 1000 deductible gives 1680. The result can be negative.
        long vatToPay = totalSalesVAT + totalAcquisitionVAT + totalImportVAT - deductibleVAT;

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        xml.append("<eSKDUpload Version=\"6.0\">\n");
        xml.append("  <OrgNr>").append(escapeXml(orgNr)).append("</OrgNr>\n");
        xml.append("  <Moms>\n");
        xml.append("    <Period>").append(period).append("</Period>\n");

        // Zero amounts are left out of the file; MomsBetala is the only amount element always
        // written, even when it is zero.
        if (totalExclVAT != 0) {
            xml.append("    <ForsMomsEjAnnan>").append(totalExclVAT).append("</ForsMomsEjAnnan>\n");
        }
        if (salesVAT25 != 0) {
            xml.append("    <MomsUtgHog>").append(salesVAT25).append("</MomsUtgHog>\n");
        }
        if (salesVAT12 != 0) {
            xml.append("    <MomsUtgMedel>").append(salesVAT12).append("</MomsUtgMedel>\n");
        }
        if (salesVAT6 != 0) {
            xml.append("    <MomsUtgLag>").append(salesVAT6).append("</MomsUtgLag>\n");
        }

        if (intraEUGoodsPurchase != 0) {
            xml.append("    <InkopVaruAnnatEg>").append(intraEUGoodsPurchase).append("</InkopVaruAnnatEg>\n");
        }
        if (intraEUServicePurchase != 0) {
            xml.append("    <InkopTjanstAnnatEg>").append(intraEUServicePurchase).append("</InkopTjanstAnnatEg>\n");
        }
        if (nonEUServicePurchase != 0) {
            xml.append("    <InkopTjanstUtomEg>").append(nonEUServicePurchase).append("</InkopTjanstUtomEg>\n");
        }
        if (acquisitionVAT25 != 0) {
            xml.append("    <MomsInkopUtgHog>").append(acquisitionVAT25).append("</MomsInkopUtgHog>\n");
        }
        if (acquisitionVAT12 != 0) {
            xml.append("    <MomsInkopUtgMedel>").append(acquisitionVAT12).append("</MomsInkopUtgMedel>\n");
        }
        if (acquisitionVAT6 != 0) {
            xml.append("    <MomsInkopUtgLag>").append(acquisitionVAT6).append("</MomsInkopUtgLag>\n");
        }

        if (reverseChargeSales != 0) {
            xml.append("    <ForsKopareSkskSverige>").append(reverseChargeSales).append("</ForsKopareSkskSverige>\n");
        }

        if (importBase != 0) {
            xml.append("    <MomsUlagImport>").append(importBase).append("</MomsUlagImport>\n");
        }
        if (importVAT25 != 0) {
            xml.append("    <MomsImportUtgHog>").append(importVAT25).append("</MomsImportUtgHog>\n");
        }
        if (importVAT12 != 0) {
            xml.append("    <MomsImportUtgMedel>").append(importVAT12).append("</MomsImportUtgMedel>\n");
        }
        if (importVAT6 != 0) {
            xml.append("    <MomsImportUtgLag>").append(importVAT6).append("</MomsImportUtgLag>\n");
        }

        if (deductibleVAT != 0) {
            xml.append("    <MomsIngAvdr>").append(deductibleVAT).append("</MomsIngAvdr>\n");
        }

        xml.append("    <MomsBetala>").append(vatToPay).append("</MomsBetala>\n");

        xml.append("  </Moms>\n");
        xml.append("</eSKDUpload>\n");

        // A bare file name has no parent, so directory creation is skipped.
        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }

        // Uses the charset named in the XML header; getBytes replaces characters outside
        // ISO-8859-1 with a question mark.
        Files.write(outputFile, xml.toString().getBytes(ESKD_CHARSET));
        System.out.println("✔ eSKD-fil exporterad: " + outputFile);
        return outputFile;
    }

    /**
     * The configured directory is used only if it already exists and is writable; otherwise a
     * fixed folder under Documents in the user's home is created when missing.
     */
    private static Path getOutputDirectory() throws IOException {
        String configured = DatabaseManager.getSetting("report_output_directory", "");
        if (!configured.isEmpty()) {
            Path configuredPath = Paths.get(configured);
            if (Files.isDirectory(configuredPath) && Files.isWritable(configuredPath)) {
                return configuredPath;
            }
        }

        Path defaultDir = Paths.get(System.getProperty("user.home"), "Documents", "RBS Reports");
        if (!Files.exists(defaultDir)) {
            Files.createDirectories(defaultDir);
        }
        return defaultDir;
    }

    /**
     * Keeps only digits. Twelve digits lose the first two, and ten digits get a dash after the
     * sixth, so 165566778899 becomes 556677-8899. Any other length returns the input unchanged.
     */
    private static String formatOrgNr(String orgNr) {
        String clean = orgNr.replaceAll("[^0-9]", "");
        if (clean.length() == 12) {
            clean = clean.substring(2);
        }
        if (clean.length() == 10) {
            return clean.substring(0, 6) + "-" + clean.substring(6);
        }
        return orgNr;
    }

    /**
     * Ampersand is replaced first so that entities produced by the later replacements are not
     * escaped again.
     */
    private static String escapeXml(String input) {
        if (input == null) return "";
        return input.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
