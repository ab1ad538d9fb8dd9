package se.syvolor.ledger.utils;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.ui.MainLayout;

/**
 * Bekräftar bokföringsmetoden en gång innan användaren fakturerar.
 */
public final class AccountingMethodGate {

    private AccountingMethodGate() {}

    /**
     * {@code true} om fakturering får fortsätta; {@code false} om användaren valde
     * att öppna inställningarna i stället.
     */
    public static boolean ensureConfirmedBeforeInvoicing() {
        // A stored value other than "true" counts as unconfirmed, and so does a missing setting.
        if ("true".equals(DatabaseManager.getSetting(
                "bookkeeping_method_confirmed", "false"))) {
            return true;
        }

        // Only the exact value "KONTANT" names the cash method; a missing or any other value shows
        // the invoice method.
        String methodName = "KONTANT".equals(DatabaseManager.getSetting(
                "bookkeeping_method", "FAKTURERING"))
                ? Lang.get("settings.method.cash")
                : Lang.get("settings.method.invoice");

        boolean openSettings = Dialogs.confirm(
                Lang.get("methodGate.title"), null,
                Lang.get("methodGate.content", methodName),
                Lang.get("methodGate.openSettings"));

        // Notifiera bara en gång.
        DatabaseManager.saveSetting("bookkeeping_method_confirmed", "true");

        if (openSettings) {
            MainLayout mainLayout = MainLayout.getInstance();
            if (mainLayout != null) mainLayout.showSettings();
            // Returns false even when no main layout exists, so invoicing stops either way once
            // settings were chosen.
            return false;
        }
        return true;
    }
}
