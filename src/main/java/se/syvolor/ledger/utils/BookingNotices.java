/*
 * Shows informational dialogs after a booking, based on which account numbers are touched and on
 * amounts counted in öre. Both entry points first call BackupNudge.afterFirstRealEntry. The
 * large-expense test compares against FiscalConstants.halfPriceBaseAmountOre for the booking date,
 * and a value equal to that threshold also counts.
 */
package se.syvolor.ledger.utils;

import java.time.LocalDate;
import java.util.List;

import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.models.fiscal.FiscalConstants;

/**
 * Informerande notiser efter bokning, baserade på vilka konton som berörs.
 */
public final class BookingNotices {

    private BookingNotices() {}

    /**
     * Matches seven accounts in all: three, one and four.
     */
    private static boolean isConsumableInventoryAccount(int accountNumber) {
        // Kontona 5410-5412, 5420 och 5490-5493.
        return (accountNumber >= 5410 && accountNumber <= 5412)
                || accountNumber == 5420
                || (accountNumber >= 5490 && accountNumber <= 5493);
    }

    /**
     * Kontona 1210-1299.
     */
    private static boolean isDepreciableAssetAccount(int accountNumber) {
        return accountNumber >= 1210 && accountNumber <= 1299;
    }

    /**
     * Matches five accounts: the range gives three, plus two single accounts.
     */
    private static boolean isEuSalesAccount(int accountNumber) {
        // Kontona 3106-3108, 3308 och 3389.
        return (accountNumber >= 3106 && accountNumber <= 3108)
                || accountNumber == 3308
                || accountNumber == 3389;
    }

    /**
     * Kallas efter att {@code rows} bokförts manuellt. Varje rad kontrolleras för sig,
     * men varje notis visas bara en gång per anrop, inte en gång per matchande rad.
     */
    public static void afterManualBooking(LocalDate date, List<TransactionRow> rows) {
        // The backup reminder is handled before any notice, on every call.
        BackupNudge.afterFirstRealEntry();

        // The threshold depends on the date, so it is fetched once and reused for every row.
        long halfPriceOre = FiscalConstants.halfPriceBaseAmountOre(date);
        boolean consumableNoteShown = false;
        boolean assetNoteShown = false;
        boolean euNoteShown = false;

        for (TransactionRow row : rows) {
            int account = row.getAccountNumber();
            // Kronor are stored as doubles, so they are rounded to öre. 199.99 times 100 may come
            // out slightly above or below 19999, and rounding gives 19999 either way.
            long debitOre = Math.round(row.getDebit() * 100);
            long creditOre = Math.round(row.getCredit() * 100);

            // The flags limit each notice to one per call, so at most three dialogs appear,
            // however many rows match.
            if (!consumableNoteShown && isConsumableInventoryAccount(account) && debitOre >= halfPriceOre) {
                Dialogs.info(Lang.get("bookingNotice.title"), null,
                        Lang.get("bookingNotice.largeExpense", Money.amount(halfPriceOre)));
                consumableNoteShown = true;
            }
            // Any positive debit on an asset account is enough; the amount is not compared to a
            // threshold.
            if (!assetNoteShown && isDepreciableAssetAccount(account) && debitOre > 0) {
                Dialogs.info(Lang.get("bookingNotice.title"), null,
                        Lang.get("bookingNotice.assetNoDepreciation"));
                assetNoteShown = true;
            }
            // The EU notice looks at the credit side, unlike the other two notices.
            if (!euNoteShown && isEuSalesAccount(account) && creditOre > 0) {
                Dialogs.info(Lang.get("bookingNotice.title"), null,
                        Lang.get("bookingNotice.euSale"));
                euNoteShown = true;
            }
        }
    }

    /**
     * Kallas efter en snabbregistrering; visar notis om ett stort belopp på ett
     * förbrukningskonto (minst halvt prisbasbelopp).
     */
    public static void afterQuickBooking(LocalDate date, int debitAccount, long amountOre) {
        // Only the consumable-account notice is checked here; the asset and EU notices are not.
        BackupNudge.afterFirstRealEntry();
        if (isConsumableInventoryAccount(debitAccount) && amountOre >= FiscalConstants.halfPriceBaseAmountOre(date)) {
            Dialogs.info(
                    Lang.get("bookingNotice.title"),
                    null,
                    Lang.get("bookingNotice.largeExpense", Money.amount(FiscalConstants.halfPriceBaseAmountOre(date))));
        }
    }
}
