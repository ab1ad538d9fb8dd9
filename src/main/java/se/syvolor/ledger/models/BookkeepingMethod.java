package se.syvolor.ledger.models;

import se.syvolor.ledger.database.DatabaseManager;

/**
 * Bokföringsmetod.
 * Lagras som inställning under nyckeln {@value #SETTING_KEY}.
 */
public enum BookkeepingMethod {

    /** Faktureringsmetoden (faktureringsprincipen): bokför vid fakturering. */
    FAKTURERING,

    /** Kontantmetoden (kontantprincipen): bokför vid betalning. */
    KONTANT;

    /** Inställningsnyckel i settings-tabellen. */
    public static final String SETTING_KEY = "bookkeeping_method";

    /**
     * Nuvarande valda metod. Default FAKTURERING, även vid okänt
     * lagrat värde.
     */
    public static BookkeepingMethod current() {
        // The enum name doubles as the default, so a missing setting resolves to FAKTURERING with
        // no exception.
        String stored = DatabaseManager.getSetting(SETTING_KEY, FAKTURERING.name());
        try {
            // valueOf is case-sensitive and throws on a null or unknown name. Both cases fall back
            // to FAKTURERING.
            return valueOf(stored);
        } catch (IllegalArgumentException e) {
            return FAKTURERING;
        }
    }
}
