package se.syvolor.ledger.utils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * Gör PDF av den XHTML som fakturan och rapporterna bygger (openhtmltopdf på PDFBox).
 */
public class PDFConverter {

    private PDFConverter() {
    }

    /**
     * Renderar XHTML-texten till en PDF-fil. Kastar vid fel, så att anroparen kan visa det.
     */
    public static void htmlToPdf(String html, Path out) throws Exception {
        // Made absolute first so that even a bare file name has a parent folder. The folder is
        // created if needed and becomes the base URI for relative links in the HTML.
        Path dir = out.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        try (OutputStream os = Files.newOutputStream(out)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withHtmlContent(html, dir != null ? dir.toUri().toString() : null);
            builder.toStream(os);
            builder.run();
        }
    }
}
