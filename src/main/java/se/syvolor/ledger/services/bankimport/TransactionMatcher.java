/*
 * Links incoming bank transactions to open invoices by amount and date, writing the chosen
 * invoice's id, customer and a match type onto each transaction. matchAll loads the open invoices
 * once and hands the same list to matchTransaction for each incoming transaction. An invoice dated
 * 0 to AUTO_MATCH_DAYS days before the payment gives an AUTO match, and the closest such date
 * wins. An amount-only hit outside that window is kept as SUGGESTED, and only when nothing better
 * turns up.
 */
package se.syvolor.ledger.services.bankimport;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import se.syvolor.ledger.models.BankTransaction;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.services.InvoiceActionService;

public class TransactionMatcher {
    /**
     * Largest number of days from invoice date to payment date that still counts as an automatic
     * match; the bound is inclusive.
     */
    private static final int AUTO_MATCH_DAYS   = 60;

    public static void matchAll(List<BankTransaction> transactions) {
        List<Invoice> invoices;
        try {
            // Paid, cancelled and credit invoices are filtered out, so only open invoices can be
            // matched.
            invoices = InvoiceActionService.getAllInvoices().stream()
                .filter(i -> !i.isPaid()
                    && !i.isCancelled()
                    && !i.isCreditInvoice())
                .toList();
        } catch (Exception e) {
            System.err.println("Kunde inte hämta fakturor för matchning: "
                + e.getMessage());
            // When the invoices cannot be loaded, every transaction is left unmatched and the only
            // trace is the message on standard error.
            return;
        }

        for (BankTransaction tx : transactions) {
            // Only incoming payments are matched; all other transactions keep whatever match
            // fields they already had.
            if (!tx.isIncoming()) continue;
            matchTransaction(tx, invoices);
        }
    }

    private static void matchTransaction(BankTransaction tx,
                                          List<Invoice> invoices) {
        double txAmount = tx.getAmount();
        LocalDate txDate = tx.getDate();

        Invoice bestMatch  = null;
        boolean autoMatch  = false;

        for (Invoice inv : invoices) {
            double invTotal = parseInvoiceTotal(inv.getTotal());
            // A total that is missing or unreadable parses to 0 and is skipped here, along with
            // any non-positive total.
            if (invTotal <= 0) continue;

            // Exakt belopp (1 kr marginal)
            if (Math.abs(txAmount - invTotal) > 1.0) continue;

            // Datum: fakturadatum ska vara i eller före transaktionsdatumet
            LocalDate invDate = parseInvoiceDate(inv.getDate());
            if (invDate == null) continue;

            // Positive when the invoice date comes before the payment date. An invoice 10 days
            // older than the payment gives 10, which is inside the window; one dated 3 days after
            // the payment gives -3, which is outside.
            long daysDiff = ChronoUnit.DAYS.between(invDate, txDate);
            if (daysDiff < 0 || daysDiff > AUTO_MATCH_DAYS) {
                // Möjlig match men för gammal eller i framtiden
                if (bestMatch == null) {
                    // The first out-of-window hit is kept only as a fallback; any later in-window
                    // hit replaces it.
                    bestMatch = inv;
                    autoMatch = false;
                }
                continue;
            }

            // Bra träff
            if (bestMatch == null
                    || !autoMatch
                    || daysDiff < ChronoUnit.DAYS.between(
                        parseInvoiceDate(bestMatch.getDate()), txDate)) {
                // An in-window hit replaces an empty or suggested match, or an automatic match
                // with a larger day gap. Invoices 10 and 3 days old leave the 3-day one, and on a
                // tie the earlier invoice in the list stays. The re-parse of bestMatch only runs
                // when autoMatch is true, and that invoice already parsed, so it never sees null.
                bestMatch = inv;
                autoMatch = true;
            }
        }

        if (bestMatch != null) {
            tx.setMatchedInvoiceId(bestMatch.getId());
            tx.setMatchedInvoiceCustomer(bestMatch.getCustomer());
            tx.setMatchType(autoMatch
                ? BankTransaction.MatchType.AUTO
                : BankTransaction.MatchType.SUGGESTED);
        }
    }

    private static double parseInvoiceTotal(String total) {
        if (total == null || total.isEmpty()) return 0;
        try {
            // Removes ordinary, no-break and narrow spaces plus the "kr" and "SEK" markers. For
            // example, "1 234,56 kr" becomes "1234,56" and then 1234.56.
            String cleaned = total
                .replaceAll("[\\s\\u00A0\\u202F\\u2007]+", "")
                .replace("kr", "").replace("SEK", "").trim();
            if (cleaned.contains(",") && cleaned.contains(".")) {
                // Tusentalspunkt och decimalkomma: "1.234,56" → 1234.56
                cleaned = cleaned.replace(".", "").replace(",", ".");
            } else {
                // Decimalkomma: "1234,56" → 1234.56
                cleaned = cleaned.replace(",", ".");
            }
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static LocalDate parseInvoiceDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return null;
        try {
            // Accepts only ISO yyyy-MM-dd text after trimming; any other form returns null, and
            // matchTransaction then skips that invoice.
            return LocalDate.parse(dateStr.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
