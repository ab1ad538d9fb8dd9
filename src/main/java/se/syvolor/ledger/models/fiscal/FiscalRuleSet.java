package se.syvolor.ledger.models.fiscal;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * De fakta (satser, tak, takmodell) som galler fran ett visst datum fram till
 * nasta regelsets giltighetsdatum.
 */
public final class FiscalRuleSet {

    /**
     * Takmodellen: hur RUT- och ROT-taken hanteras tillsammans.
     */
    public enum CeilingModel {
        /** ROT-taket ligger inom ett gemensamt RUT/ROT-tak. */
        GEMENSAMT_MED_ROT_UNDERTAK,
        /** RUT och ROT har vardera ett eget tak. */
        SEPARATA
    }

    /**
     * This is the first day the set applies; FiscalConstants.forDate compares it against the
     * requested date.
     */
    private final LocalDate validFrom;

    /** Momssatser i decimalandel. */
    private final double[] vatRates;

    /**
     * RUT and ROT are whole percent, e.g. 50, unlike the VAT rates, which are decimal fractions.
     */
    private final int rutPercent;
    private final int rotPercent;

    /** RUT-tak i ore. */
    private final long rutCapOre;

    /** ROT-tak i ore. */
    private final long rotCapOre;

    /** Summerat tak i ore. */
    private final long combinedCapOre;

    /** Hur RUT- och ROT-taken hanteras tillsammans fran detta datum. */
    private final CeilingModel ceilingModel;

    private FiscalRuleSet(Builder b) {
        this.validFrom = b.validFrom;
        // The array is not cloned here; Builder.vatRates already cloned its input and vatRates()
        // returns a copy, so the set cannot be changed from outside.
        this.vatRates = b.vatRates;
        this.rutPercent = b.rutPercent;
        this.rotPercent = b.rotPercent;
        this.rutCapOre = b.rutCapOre;
        this.rotCapOre = b.rotCapOre;
        this.combinedCapOre = b.combinedCapOre;
        this.ceilingModel = b.ceilingModel;
    }

    public LocalDate validFrom() { return validFrom; }

    /** Momssatserna i decimalandel (kopia). */
    public double[] vatRates() { return vatRates.clone(); }

    /** Hogsta momssatsen i regelsetet. */
    public double defaultVatRate() {
        // Starting from 0 means an empty rate array gives 0.
        double max = 0;
        for (double r : vatRates) {
            if (r > max) max = r;
        }
        return max;
    }

    /**
     * Momskontot for en momssats.
     *
     * @return 2611, 2621 eller 2631, eller 0 for satser under 5,5 %
     */
    public int vatAccountFor(double rate) {
        // Each threshold sits half a percentage point below its nominal rate (25, 12, 6 %), so
        // small floating-point errors still reach the right account.
        if (rate >= 0.245) return 2611;
        if (rate >= 0.115) return 2621;
        if (rate >= 0.055) return 2631;
        return 0;
    }

    /** Forsaljningskontot for en momssats, t.ex. 3002 for 12 %. */
    public int salesAccountFor(double rate) {
        if (rate >= 0.245) return 3001;
        if (rate >= 0.115) return 3002;
        if (rate >= 0.055) return 3003;
        // Rates under 5.5 %, including 0, fall through to account 3004, while vatAccountFor
        // returns 0 for the same rates.
        return 3004;
    }

    public int rutPercent() { return rutPercent; }
    public int rotPercent() { return rotPercent; }
    public long rutCapOre() { return rutCapOre; }
    public long rotCapOre() { return rotCapOre; }
    public long combinedCapOre() { return combinedCapOre; }
    public CeilingModel ceilingModel() { return ceilingModel; }

    /** RUT-regeln som text, t.ex. &quot;RUT 50 %, tak 75 000 kr&quot;. */
    public String rutSummary() {
        return "RUT " + rutPercent + " %, tak " + krText(rutCapOre);
    }

    /** Se {@link #rutSummary()} -- samma for ROT. */
    public String rotSummary() {
        return "ROT " + rotPercent + " %, tak " + krText(rotCapOre);
    }

    /**
     * Beskriver vad detta regelset andrar jamfort med ett tidigare: RUT/ROT,
     * takmodell och momssatser, separerade med &quot;; &quot;. Tom strang om
     * inget skiljer.
     */
    public String describeDifferencesFrom(FiscalRuleSet previous) {
        List<String> parts = new ArrayList<>();
        // The RUT text is added when either the percent or the cap differs. The output always
        // shows both values, never just the one that changed.
        if (rutPercent != previous.rutPercent || rutCapOre != previous.rutCapOre) {
            parts.add(rutSummary());
        }
        if (rotPercent != previous.rotPercent || rotCapOre != previous.rotCapOre) {
            parts.add(rotSummary());
        }
        // A change in the combined cap alone also triggers this. Under SEPARATA the text leaves
        // out the amount, e.g. for the 2024-07-01 set.
        if (ceilingModel != previous.ceilingModel
                || combinedCapOre != previous.combinedCapOre) {
            parts.add(ceilingModel == CeilingModel.SEPARATA
                ? "separata RUT/ROT-tak"
                : "gemensamt tak " + krText(combinedCapOre));
        }
        // The arrays are compared element by element and in order, so the same rates in a
        // different order count as a change.
        if (!Arrays.equals(vatRates, previous.vatRates)) {
            parts.add("andra momssatser");
        }
        return String.join("; ", parts);
    }

    /** {@code true} om detta regelset andrar nagot mot det tidigare. */
    public boolean differsFrom(FiscalRuleSet previous) {
        // This builds the whole description just to test whether it is empty, so it is exactly as
        // sensitive as describeDifferencesFrom.
        return !describeDifferencesFrom(previous).isEmpty();
    }

    /** Belopp i ore renderat som hela kronor med mellanslag som tusenavgransare. */
    private static String krText(long ore) {
        // Öre are truncated to whole kronor. The locale's grouping separator, whether a comma or a
        // no-break space, becomes a plain space: 7 500 000 ore gives "75 000 kr".
        return String.format("%,d", ore / 100)
            .replace('\u00a0', ' ').replace(',', ' ') + " kr";
    }

    // -------------------------------------------------------------------- //
    //  Byggare
    // -------------------------------------------------------------------- //

    public static Builder builder(LocalDate validFrom) {
        return new Builder(validFrom);
    }

    public static final class Builder {
        private final LocalDate validFrom;
        /**
         * A set built without vatRates gets 25/12/6 %. RUT/ROT and the caps default to 0.
         */
        private double[] vatRates = {0.25, 0.12, 0.06};
        private int rutPercent;
        private int rotPercent;
        private long rutCapOre;
        private long rotCapOre;
        private long combinedCapOre;
        private CeilingModel ceilingModel = CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK;

        private Builder(LocalDate validFrom) { this.validFrom = validFrom; }

        /**
         * The varargs array is cloned so the caller cannot change the rates after the set is
         * built.
         */
        public Builder vatRates(double... rates) { this.vatRates = rates.clone(); return this; }
        public Builder rutPercent(int v) { this.rutPercent = v; return this; }
        public Builder rotPercent(int v) { this.rotPercent = v; return this; }
        public Builder rutCapOre(long v) { this.rutCapOre = v; return this; }
        public Builder rotCapOre(long v) { this.rotCapOre = v; return this; }
        public Builder combinedCapOre(long v) { this.combinedCapOre = v; return this; }
        public Builder ceilingModel(CeilingModel v) { this.ceilingModel = v; return this; }

        public FiscalRuleSet build() { return new FiscalRuleSet(this); }
    }

    @Override
    public String toString() {
        return "FiscalRuleSet[from=" + validFrom
            + ", vat=" + Arrays.toString(vatRates)
            + ", RUT=" + rutPercent + "%, ROT=" + rotPercent + "%"
            + ", rutCap=" + rutCapOre + ", rotCap=" + rotCapOre
            + ", combinedCap=" + combinedCapOre + "]";
    }
}
