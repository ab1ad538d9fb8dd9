/*
 * Turns any throwable into a short Swedish message for the user and logs it. Both methods follow
 * the cause chain down to its deepest cause and treat a RegelBrott found there as a business rule:
 * it is printed to standard output, with no stack trace, and its own message is shown. For any
 * other cause, the lowercase message is matched against known database, file, network and parsing
 * phrases. Unmatched messages get a generic text that quotes them.
 */
package se.syvolor.ledger.utils;

/**
 * Ger beskrivande, vänliga felmeddelanden till användaren.
 *
 * Det viktigaste målet:
 * - Affärsregler ska bli ett lugnt meddelande
 * - Tekniska fel ska bli begripliga i vardagssvenska
 * - Alla andra fel ska visa ett kort och hjälpsamt meddelande
 */
public class ErrorHandler {

    public static String friendly(Throwable e) {
        Throwable root = e;
        int depth = 0;
        // The depth counter stops the walk after at most ten steps, and the self-reference check
        // stops a cause that points to itself, so a cyclic chain cannot loop forever.
        while (root.getCause() != null && root.getCause() != root && depth++ < 10) {
            root = root.getCause();
        }

        String msg = root.getMessage();

        if (root instanceof RegelBrott) {
            System.out.println("- Regel: " + msg);
            // A rule break without a message still gets a neutral Swedish sentence.
            return msg != null ? msg : "Åtgärden kunde inte genomföras.";
        }

        System.err.println("⚠ Technical error: " + msg);

        if (msg == null) return "Ett okänt fel uppstod. Försök igen.";

        // Strips a leading qualified class name, so "java.io.IOException: disk full" becomes "disk
        // full". The lowercase copy is built from the unstripped message, so checks such as
        // "numberformatexception" can still match class names.
        String clean = msg.replaceFirst("^(?:[\\w$]+\\.)+[\\w$]*(?:Exception|Error):\\s*", "");
        String lower = msg.toLowerCase();

        // Checks run top to bottom and the first match wins. For example, "connection closed,
        // timed out" gets the closed-connection text, not the timeout text, so adding a case above
        // another can change results.
        if (lower.contains("unique constraint failed")) {
            return "Posten finns redan i databasen.";
        }
        if (lower.contains("database is locked") || lower.contains("sqlite_busy")) {
            return "Databasen är upptagen — vänta en stund och försök igen.";
        }
        if (lower.contains("no such table")) {
            return "En databastabell saknas. Prova att starta om programmet.";
        }
        if (lower.contains("no such column")) {
            return "Databasen behöver uppdateras. Prova att starta om programmet.";
        }
        if (lower.contains("foreign key constraint")) {
            return "Posten kan inte ändras eftersom den är kopplad till annan data.";
        }
        if (lower.contains("not null constraint")) {
            return "Ett obligatoriskt fält saknar värde.";
        }
        if (lower.contains("disk i/o error") || lower.contains("readonly")) {
            return "Kunde inte skriva till databasen. Kontrollera att programmet har skrivrättigheter.";
        }
        if (lower.contains("connection") && lower.contains("closed")) {
            return "Anslutningen till databasen bröts. Prova att starta om programmet.";
        }
        if (lower.contains("access is denied") || lower.contains("åtkomst nekad")) {
            return "Åtkomst nekad — kontrollera att filen inte är öppen i ett annat program.";
        }
        if (lower.contains("no such file") || lower.contains("cannot find the path")) {
            return "Filen eller mappen hittades inte.";
        }
        if (lower.contains("already exists")) {
            return "Filen finns redan.";
        }
        if (lower.contains("not enough space") || lower.contains("insufficient disk")) {
            return "Det finns inte tillräckligt med diskutrymme.";
        }
        if (lower.contains("unknownhostexception") || lower.contains("connection refused")) {
            return "Kunde inte ansluta — kontrollera din internetanslutning.";
        }
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "Anslutningen tog för lång tid. Försök igen.";
        }
        if (lower.contains("numberformatexception") || lower.contains("for input string")) {
            return "Ogiltigt tal — använd bara siffror.";
        }
        if (lower.contains("datetimeparseexception") || lower.contains("could not be parsed")) {
            return "Ogiltigt datumformat.";
        }
        if (lower.contains("charset") || lower.contains("encoding")) {
            return "Fel teckenkodning i filen. SIE4-filer ska vara i CP437 (PC8) enligt standarden.";
        }

        // Keeps at most 200 characters of the stripped message and appends "..." when it cuts.
        String trimmed = clean.length() > 200 ? clean.substring(0, 200) + "..." : clean;
        return "Något gick fel: " + trimmed + "\n\nKontakta support om problemet kvarstår.";
    }

    /**
     * Does nothing for null. It uses the same cause walk as friendly, so rule breaks are logged in
     * the same way.
     */
    public static void loggaTekniskt(Throwable e) {
        if (e == null) return;
        Throwable root = e;
        int depth = 0;
        while (root.getCause() != null && root.getCause() != root && depth++ < 10) {
            root = root.getCause();
        }
        if (root instanceof RegelBrott) {
            System.out.println("- Regel: " + root.getMessage());
            return;
        }
        // Prints the outer exception, whose trace also lists its causes, not just the root.
        e.printStackTrace();
    }
}
