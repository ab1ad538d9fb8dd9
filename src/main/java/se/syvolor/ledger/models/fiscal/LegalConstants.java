package se.syvolor.ledger.models.fiscal;

/**
 * Rattsliga konstanter som inte beror pa datum.
 */
public final class LegalConstants {

    /**
     * This class only holds constants and is never instantiated.
     */
    private LegalConstants() {}

    /** Arkiveringstid i ar. */
    public static final int RETENTION_YEARS = 7;

    /** Antal ar inom vilka en andring far goras. */
    public static final int AMENDMENT_WINDOW_YEARS = 6;
}
