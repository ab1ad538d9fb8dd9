/*
 * Books one fixed ledger once for the class. The VAT declaration, its PDF, the eSKD XML export and
 * the SRU files for the NE form are then checked against amounts worked out by hand from those
 * bookings. Amounts are compared in öre through ore, while PDF text, XML elements and SRU lines
 * are read back by the helpers at the end. Tests that change company settings put them back in
 * finally, so later tests see the same settings.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.reports.PDFReportGenerator;
import se.syvolor.ledger.utils.RegelBrott;

class DeclarationJobsTest extends DataFolderTest {

    /**
     * The quarter bounds are inclusive, so the 30 June sale is inside and the 1 July sale is
     * outside.
     */
    private static final LocalDate Q2_START = LocalDate.of(2024, 4, 1);
    private static final LocalDate Q2_END = LocalDate.of(2024, 6, 30);
    /**
     * August holds the purchases with acquisition and import VAT.
     */
    private static final LocalDate AUG_START = LocalDate.of(2024, 8, 1);
    private static final LocalDate AUG_END = LocalDate.of(2024, 8, 31);

    @BeforeAll
    static void ledger() throws Exception {
        // The PDF, eSKD and SRU outputs read these company settings.
        DatabaseManager.saveSetting("company_name", "Syvolor Konsult");
        DatabaseManager.saveSetting("company_org", "19800101-1234");
        DatabaseManager.saveSetting("company_address", "Storgatan 1");
        DatabaseManager.saveSetting("company_postal", "123 45");
        DatabaseManager.saveSetting("company_city", "Göteborg");

        // Each verification balances, for example 12500 = 10000 + 2500.
        ver("2024-04-05", "Försäljning 25", 1510, 12500, 3001, -10000, 2611, -2500);
        ver("2024-04-20", "Försäljning 12", 1510, 1120, 3002, -1000, 2621, -120);
        ver("2024-05-02", "Försäljning 6", 1510, 530, 3003, -500, 2631, -30);
        ver("2024-05-06", "Momsfri försäljning", 1510, 800, 3004, -800);
        ver("2024-05-08", "Byggtjänst omvänd moms", 1510, 5000, 3231, -5000);
        ver("2024-05-10", "Inköp material", 4010, 4000, 2640, 1000, 2440, -5000);
        // An öre amount, 625.50 = 500.40 + 125.10, checks rounding.
        ver("2024-06-30", "Försäljning 25 öre", 1510, 625.50, 3001, -500.40, 2611, -125.10);
        ver("2024-07-01", "Försäljning juli", 1510, 1250, 3001, -1000, 2611, -250);

        // Each of these bookings debits and credits the same VAT amount on two accounts, such as
        // 500 and -500, so it nets to zero in the ledger.
        ver("2024-08-05", "Tjänst från EU", 4535, 2000, 2645, 500, 2614, -500, 2440, -2000);
        ver("2024-08-10", "Import", 4545, 3000, 2645, 750, 2615, -750, 2440, -3000);
        ver("2024-08-12", "Varor från EU", 4515, 1200, 2645, 300, 2614, -300, 2440, -1200);
        ver("2024-08-14", "Livsmedel från EU", 4515, 500, 2645, 60, 2624, -60, 2440, -500);
        ver("2024-08-15", "Tjänst utanför EU", 4531, 400, 2645, 100, 2614, -100, 2440, -400);
        // Puts 2000 on 2640, the same account as the 1000 of incoming VAT in the May purchase.
        ver("2024-08-20", "Maskin", 5410, 8000, 2640, 2000, 1930, -10000);
        ver("2024-08-25", "Försäljning augusti", 1510, 1250, 3001, -1000, 2611, -250);

        // The 2023 bookings feed the NE and SRU tests. The December 2022 deposit falls outside
        // income year 2023.
        ver("2022-12-15", "Insättning", 1930, 30000, 2018, -30000);
        ver("2023-02-01", "Faktura", 1510, 62500.60, 3001, -50000.48, 2611, -12500.12);
        ver("2023-03-01", "Inbetalning", 1930, 62500.60, 1510, -62500.60);
        ver("2023-04-01", "Hyra", 5010, 12000, 2640, 3000, 1930, -15000);
        ver("2023-05-01", "Material", 4010, 8000.50, 1930, -8000.50);
        ver("2023-06-01", "Dator", 1220, 20000, 1930, -20000);
        ver("2023-09-01", "Eget uttag", 2013, 5000, 1930, -5000);
    }

    @Test
    void vatDeclarationForQuarterOnScreenAndPdf() throws Exception {
        VATDeclarationService.VATResult r = VATDeclarationService.calculateVAT(Q2_START, Q2_END);
        Map<String, VATDeclarationService.VATDetails> byRate = VATDeclarationService.getVATBreakdown(Q2_START, Q2_END);

        // 2500 + 120 + 30 + 125.10 = 2775.10 from the four Q2 sales with VAT; the July sale is
        // left out.
        assertEquals(277510L, ore(r.getOutgoingVAT()));
        assertEquals(100000L, ore(r.getIncomingVAT()));
        assertEquals(500000L, ore(r.getReverseChargeSales()));
        assertEquals(0L, ore(r.getTotalAcquisitionVAT()));
        // 2775.10 - 1000 = 1775.10.
        assertEquals(177510L, ore(r.getNetPayable()));
        // At 25%, sales are 10000 + 500.40 = 10500.40 with VAT 2500 + 125.10 = 2625.10. The 800
        // sale without VAT falls under 0%, and the 5000 reverse-charge sale is in none of the
        // rates.
        assertEquals(Map.of("25%", List.of(1050040L, 262510L), "12%", List.of(100000L, 12000L),
                "6%", List.of(50000L, 3000L), "0%", List.of(80000L, 0L)), oreByRate(byRate));

        // Without an output path, the PDF is written inside the data folder.
        Path pdf = PDFReportGenerator.generateVATDeclarationPDF(r, byRate);
        assertTrue(pdf.startsWith(dataDir), pdf.toString());
        String text = pdfText(pdf);
        // The PDF shows whole kronor with space grouping: 2775.10 as "2 775 kr". "13 126 kr"
        // matches 10500.40 + 2625.10 = 13125.50 rounded up, and "1 120 kr" is 1000 + 120.
        for (String s : List.of("2024-04-01 till 2024-06-30", "2 775 kr", "1 000 kr", "1 775 kr",
                "10 500 kr", "2 625 kr", "13 126 kr", "1 120 kr", "800 kr")) {
            assertTrue(text.contains(s), s + " in " + text);
        }
    }

    // The PDF includes the VAT on EU purchases and imports
    @Test
    void vatPdfNetIncludesAcquisitionVat() throws Exception {
        VATDeclarationService.VATResult r = VATDeclarationService.calculateVAT(AUG_START, AUG_END);
        String text = pdfText(PDFReportGenerator.generateVATDeclarationPDF(r,
                VATDeclarationService.getVATBreakdown(AUG_START, AUG_END), dataDir.resolve("aug.pdf")));
        // 250 output VAT + 900 + 60 + 750 acquisition and import VAT - 3710 incoming VAT = -1750,
        // shown as "1 750 kr".
        assertTrue(text.contains("1 750 kr"), text);
    }

    @Test
    void eskdFileForQuarter() throws Exception {
        Path file = eskd(Q2_START, Q2_END, dataDir.resolve("eskd/q2.xml"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
        Element root = doc.getDocumentElement();
        assertEquals("eSKDUpload", root.getTagName());
        // The century is dropped from the saved 19800101-1234.
        assertEquals("800101-1234", root.getElementsByTagName("OrgNr").item(0).getTextContent());
        // Period is the year and month of the end date, with values in whole kronor.
        // ForsMomsEjAnnan is 10000 + 1000 + 500 + 500.40 with the öre dropped. Map equality also
        // rules out any extra element.
        assertEquals(Map.of("Period", "202406", "ForsMomsEjAnnan", "12000", "MomsUtgHog", "2625",
                "MomsUtgMedel", "120", "MomsUtgLag", "30", "ForsKopareSkskSverige", "5000",
                "MomsIngAvdr", "1000", "MomsBetala", "1775"), moms(doc));
        // The file bytes are read as ISO-8859-1 and must start with a declaration naming that
        // encoding.
        assertTrue(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).startsWith(
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
    }

    // Acquisitions, imports, refund, period bounds and a missing org number
    @Test
    void eskdAcquisitionsRefundAndMissingOrgNumber() throws Exception {
        VATDeclarationService.VATResult r = VATDeclarationService.calculateVAT(AUG_START, AUG_END);
        // The expected values trace as follows. EU goods are 1200 + 500 = 1700, and acquisition
        // VAT at 25% is 500 + 300 + 100 = 900. Incoming VAT is 2000 for the machine plus 500 + 750
        // + 300 + 60 + 100 = 3710, which leaves a net of -1750.
        assertEquals(List.of(170000L, 200000L, 40000L, 300000L, 90000L, 6000L, 75000L, 371000L, -175000L),
                List.of(ore(r.getEuGoodsPurchases()), ore(r.getEuServicePurchases()), ore(r.getNonEuServicePurchases()),
                        ore(r.getImportBase()), ore(r.getAcquisitionVAT25()), ore(r.getAcquisitionVAT12()),
                        ore(r.getImportVAT25()), ore(r.getIncomingVAT()), ore(r.getNetPayable())));
        // A negative net means a refund.
        assertTrue(r.shouldReceive());
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(eskd(AUG_START, AUG_END, dataDir.resolve("eskd/aug.xml")).toFile());
        // The same amounts in whole kronor, and MomsBetala keeps its minus sign.
        assertEquals(Map.ofEntries(Map.entry("Period", "202408"), Map.entry("ForsMomsEjAnnan", "1000"),
                Map.entry("MomsUtgHog", "250"), Map.entry("InkopVaruAnnatEg", "1700"),
                Map.entry("InkopTjanstAnnatEg", "2000"), Map.entry("InkopTjanstUtomEg", "400"),
                Map.entry("MomsInkopUtgHog", "900"), Map.entry("MomsInkopUtgMedel", "60"),
                Map.entry("MomsUlagImport", "3000"),
                Map.entry("MomsImportUtgHog", "750"), Map.entry("MomsIngAvdr", "3710"),
                Map.entry("MomsBetala", "-1750")), moms(doc));

        // A one-day period includes that day, so only the 1 July sale counts, giving 250.
        assertEquals(25000L, ore(VATDeclarationService.calculateVAT(LocalDate.of(2024, 7, 1), LocalDate.of(2024, 7, 1)).getOutgoingVAT()));

        Path none = dataDir.resolve("eskd/none.xml");
        // Without an org number, the export must throw RegelBrott and write no file.
        DatabaseManager.saveSetting("company_org", "");
        try {
            assertThrows(RegelBrott.class, () -> eskd(Q2_START, Q2_END, none));
            assertFalse(Files.exists(none));
        } finally {
            DatabaseManager.saveSetting("company_org", "19800101-1234");
        }
    }

    @Test
    void nePreviewAndSruFiles() throws Exception {
        // The same field codes and whole-kronor values are expected from the preview and from the
        // file, with 8000.50 appearing as 8001 and 50000.48 as 50000.
        Map<String, Long> expected = Map.of("7400", 50000L, "7500", 8001L, "7501", 12000L, "7440", 29999L,
                "7212", 20000L, "7280", 44500L, "7300", 55000L, "7381", 9500L);
        Map<String, Long> preview = new TreeMap<>();
        // The preview returns doubles. Zeros are dropped and the rest rounded, and a TreeMap makes
        // the comparison independent of order.
        SRUGenerator.previewNEFields(2023).forEach((k, v) -> { if (v != 0) preview.put(k, Math.round(v)); });
        assertEquals(new TreeMap<>(expected), preview);

        // Returns the folder it wrote INFO.SRU and BLANKETTER.SRU into.
        Path dir = SRUGenerator.generateSRU(dataDir.resolve("sru-k1"), 2023);
        List<String> info = sruLines(dir.resolve("INFO.SRU"));
        assertEquals("#DATABESKRIVNING_START", info.get(0));
        // ORGNR is 12 digits with no hyphen, and POSTNR has no space.
        assertTrue(info.containsAll(List.of("#PRODUKT SRU", "#FILNAMN BLANKETTER.SRU", "#MEDIELEV_START",
                "#ORGNR 198001011234", "#NAMN Syvolor Konsult", "#ADRESS Storgatan 1", "#POSTNR 12345",
                "#POSTORT Göteborg", "#MEDIELEV_SLUT")), info.toString());

        List<String> blanketter = sruLines(dir.resolve("BLANKETTER.SRU"));
        // The header names the form and the income year. IDENTITET carries the same 12-digit
        // number.
        assertTrue(blanketter.get(0).startsWith("#BLANKETT NE-2023"), blanketter.get(0));
        assertTrue(blanketter.get(1).startsWith("#IDENTITET 198001011234 "), blanketter.get(1));
        assertEquals(List.of("#BLANKETTSLUT", "#FIL_SLUT"), blanketter.subList(blanketter.size() - 2, blanketter.size()));
        assertEquals(expected, uppgifter(blanketter));
    }

    // Full annual report mapping and a 10-digit number
    @Test
    void sruFullReportTypeAndTenDigitNumber() throws Exception {
        // A different declaration type and a 10-digit number without century must give the same
        // fields, with ORGNR still getting the 19 prefix.
        DatabaseManager.saveSetting("declaration_type", "arsbokslut");
        DatabaseManager.saveSetting("company_org", "8001011234");
        try {
            Path dir = SRUGenerator.generateSRU(dataDir.resolve("sru-full"), 2023);
            Map<String, Long> fields = uppgifter(sruLines(dir.resolve("BLANKETTER.SRU")));
            assertEquals(Map.of("7400", 50000L, "7500", 8001L, "7501", 12000L, "7440", 29999L,
                    "7212", 20000L, "7280", 44500L, "7300", 55000L, "7381", 9500L), fields);
            assertTrue(sruLines(dir.resolve("INFO.SRU")).contains("#ORGNR 198001011234"));
        } finally {
            DatabaseManager.saveSetting("declaration_type", "forenklat");
            DatabaseManager.saveSetting("company_org", "19800101-1234");
        }
    }

    private static Path eskd(LocalDate start, LocalDate end, Path out) throws Exception {
        // Result and breakdown are computed for the same period before export.
        return eSKDExportService.export(start, end, VATDeclarationService.calculateVAT(start, end),
                VATDeclarationService.getVATBreakdown(start, end), out);
    }

    private static Map<String, String> moms(Document doc) {
        Map<String, String> values = new LinkedHashMap<>();
        // Uses the first Moms element and takes its element children in order, skipping text nodes
        // such as whitespace.
        NodeList children = doc.getElementsByTagName("Moms").item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element e) values.put(e.getTagName(), e.getTextContent());
        }
        return values;
    }

    private static List<String> sruLines(Path file) throws Exception {
        String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        // Every line, the last included, ends with CRLF. split drops the empty string after the
        // final one.
        assertTrue(text.endsWith("\r\n"));
        return List.of(text.split("\r\n"));
    }

    private static Map<String, Long> uppgifter(List<String> lines) {
        Map<String, Long> fields = new LinkedHashMap<>();
        for (String line : lines) {
            // "#UPPGIFT 7400 50000" maps 7400 to 50000. Other lines are ignored, and a repeated
            // code keeps its last value.
            String[] p = line.split(" ");
            if (p[0].equals("#UPPGIFT")) fields.put(p[1], Long.parseLong(p[2]));
        }
        return fields;
    }

    private static Map<String, List<Long>> oreByRate(Map<String, VATDeclarationService.VATDetails> byRate) {
        Map<String, List<Long>> out = new LinkedHashMap<>();
        // Each rate maps to [sales excluding VAT, VAT], both in öre.
        byRate.forEach((k, d) -> out.put(k, List.of(ore(d.getSalesExclVAT()), ore(d.getVAT()))));
        return out;
    }

    private static String pdfText(Path pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            // Non-breaking spaces become plain spaces, so expected strings such as "2 775 kr"
            // match the PDF's grouping.
            return new PDFTextStripper().getText(doc).replace('\u00A0', ' ');
        }
    }


}
