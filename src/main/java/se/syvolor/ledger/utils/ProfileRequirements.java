package se.syvolor.ledger.utils;

import java.util.ArrayList;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.ui.MainLayout;

/**
 * Kontrollerar att företagsprofilen har de uppgifter som faktura,
 * momsdeklaration och SRU-fil kräver.
 */
public final class ProfileRequirements {

    /** En uppgift som saknas i företagsprofilen. */
    public enum Need {
        /** Företagsnamn. */
        NAME("profileReq.need.name"),
        /** Adress. */
        ADDRESS("profileReq.need.address"),
        /** Momsregistreringsnummer. */
        VAT_NUMBER("profileReq.need.vatNumber"),
        /** Organisationsnummer. */
        ORG_NUMBER("profileReq.need.orgNumber");

        /** Nyckeln i {@link Lang} för uppgiftens visningsnamn. */
        final String labelKey;

        Need(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    private ProfileRequirements() {
    }

    /** Sant om värdet saknas eller bara består av blanktecken. */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Vad som saknas för en faktura: namn, adress och momsregistreringsnummer.
     */
    public static List<Need> missingForInvoice() {
        List<Need> sak = new ArrayList<>();
        // A blank or whitespace-only setting counts as missing; the list keeps name, address, VAT
        // order for display.
        if (isBlank(DatabaseManager.getSetting("company_name", ""))) sak.add(Need.NAME);
        if (isBlank(DatabaseManager.getSetting("company_address", ""))) sak.add(Need.ADDRESS);
        if (isBlank(DatabaseManager.getSetting("company_vat", ""))) sak.add(Need.VAT_NUMBER);
        return sak;
    }

    /** Vad som saknas för momsdeklarationen: organisationsnummer. */
    public static List<Need> missingForVatDeclaration() {
        List<Need> sak = new ArrayList<>();
        if (isBlank(DatabaseManager.getSetting("company_org", ""))) sak.add(Need.ORG_NUMBER);
        return sak;
    }

    /** Vad som saknas för SRU-filen. Samma som för momsdeklarationen. */
    public static List<Need> missingForSru() {
        // Shares the check, so a new SRU requirement would also affect the VAT declaration.
        return missingForVatDeclaration();
    }

    /**
     * Returnerar {@code true} om inget saknas. Annars visas vad som saknas,
     * Inställningar öppnas om användaren väljer det, och {@code false} returneras.
     */
    public static boolean ensureReady(List<Need> saknas, String titel) {
        if (saknas.isEmpty()) {
            return true;
        }
        StringBuilder lista = new StringBuilder();
        for (Need thing : saknas) {
            if (lista.length() > 0) lista.append(", ");
            // Labels are joined with ", " in list order.
            lista.append(Lang.get(thing.labelKey));
        }
        // titel is a Lang key, not display text.
        if (Dialogs.confirm(Lang.get(titel), null,
                Lang.get("profileReq.missingContent", lista.toString()),
                Lang.get("profileReq.goToSettings"))) {
            // The instance can be null before the main layout exists; then nothing opens but false
            // is still returned.
            MainLayout main = MainLayout.getInstance();
            if (main != null) {
                main.showSettings();
            }
        }
        // Returns false even after Settings is opened, so the caller stops and the user retries
        // once the profile is complete.
        return false;
    }
}
