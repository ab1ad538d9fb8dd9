package se.syvolor.ledger.models.fiscal;

import java.time.LocalDate;
import java.util.List;

/**
 * Svenska skatteregler med gallande-datum.
 *
 * <p>Belopp anges i ore (long), satser i procent (int) eller decimalandel
 * (double).</p>
 *
 * <p>Regelseten finns t.o.m. {@link #CONFIRMED_THROUGH}; se
 * {@link #isBeyondConfirmedHorizon(LocalDate)} for datum darefter.</p>
 */
public final class FiscalConstants {

    private FiscalConstants() {}

    /** Forsta datum som regelseten tacker. */
    public static final LocalDate SUPPORTED_FROM = LocalDate.of(2019, 1, 1);

    /** Sista datum vars konstanter ar bekraftade. */
    public static final LocalDate CONFIRMED_THROUGH = LocalDate.of(2026, 12, 31);

    /**
     * The list must stay sorted by validFrom ascending, because forDate stops at the first set
     * that starts after the date. A new rule set goes in date order, and its start date marks
     * where the previous set stops applying.
     */
    private static final List<FiscalRuleSet> SETS = List.of(
        FiscalRuleSet.builder(LocalDate.of(2019, 1, 1))
            .vatRates(0.25, 0.12, 0.06).rutPercent(50)
            .rutCapOre(2_500_000L).rotPercent(30).rotCapOre(5_000_000L)
            .combinedCapOre(5_000_000L)
            .ceilingModel(FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK)
            .build(),
        FiscalRuleSet.builder(LocalDate.of(2019, 7, 1))
            .vatRates(0.25, 0.12, 0.06).rutPercent(50)
            .rutCapOre(5_000_000L).rotPercent(30).rotCapOre(5_000_000L)
            .combinedCapOre(5_000_000L)
            .ceilingModel(FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK)
            .build(),
        FiscalRuleSet.builder(LocalDate.of(2021, 1, 1))
            .vatRates(0.25, 0.12, 0.06).rutPercent(50)
            .rutCapOre(7_500_000L).rotPercent(30).rotCapOre(5_000_000L)
            .combinedCapOre(7_500_000L)
            .ceilingModel(FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK)
            .build(),
        // Regimbytet 1 juli 2024: RUT och ROT räknas på vardera sitt tak.
        FiscalRuleSet.builder(LocalDate.of(2024, 7, 1))
            .vatRates(0.25, 0.12, 0.06).rutPercent(50)
            .rutCapOre(7_500_000L).rotPercent(30).rotCapOre(7_500_000L)
            .combinedCapOre(15_000_000L)
            .ceilingModel(FiscalRuleSet.CeilingModel.SEPARATA)
            .build(),
        // 2025: RUT-tak 75 000 kr och ROT-tak 50 000 kr inom ett gemensamt tak
        FiscalRuleSet.builder(LocalDate.of(2025, 1, 1))
            .vatRates(0.25, 0.12, 0.06).rutPercent(50)
            .rutCapOre(7_500_000L).rotPercent(30).rotCapOre(5_000_000L)
            .combinedCapOre(7_500_000L)
            .ceilingModel(FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK)
            .build(),
        // Bara ROT-procenten ändras: samma satser, samma RUT, samma
        // gemensamma tak som 2025-01-01-regelsetet.
        FiscalRuleSet.builder(LocalDate.of(2025, 5, 12))
            .vatRates(0.25, 0.12, 0.06).rutPercent(50)
            .rutCapOre(7_500_000L).rotPercent(50).rotCapOre(5_000_000L)
            .combinedCapOre(7_500_000L)
            .ceilingModel(FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK)
            .build(),
        // ROT tillbaka till 30 %
        FiscalRuleSet.builder(LocalDate.of(2026, 1, 1))
            .vatRates(0.25, 0.12, 0.06).rutPercent(50)
            .rutCapOre(7_500_000L).rotPercent(30).rotCapOre(5_000_000L)
            .combinedCapOre(7_500_000L)
            .ceilingModel(FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK)
            .build()
    );

    /**
     * Regelsetet som galler pa {@code date}: det som senast borjat galla pa
     * eller fore datumet. Datum fore {@link #SUPPORTED_FROM} ger det forsta
     * regelsetet.
     */
    public static FiscalRuleSet forDate(LocalDate date) {
        // The search starts from the first set, so a date before SUPPORTED_FROM returns the
        // 2019-01-01 set instead of null.
        FiscalRuleSet best = SETS.get(0);
        for (FiscalRuleSet s : SETS) {
            // This break relies on the ascending order. For 2025-05-11 it stops at the 2025-05-12
            // set and returns the 2025-01-01 set, which has ROT at 30 %.
            if (s.validFrom().isAfter(date)) break;
            best = s;
        }
        return best;
    }

    /** Regelsetet som galler idag. */
    public static FiscalRuleSet current() {
        // This reads the system clock through the default time zone, so the result can change
        // across midnight and depends on the zone.
        return forDate(LocalDate.now());
    }

    /**
     * {@code true} om datumet ligger efter {@link #CONFIRMED_THROUGH}.
     */
    public static boolean isBeyondConfirmedHorizon(LocalDate date) {
        // Dates after the horizon still get the last set from forDate; callers use this check to
        // tell when those values are not confirmed.
        return date.isAfter(CONFIRMED_THROUGH);
    }

    /** Skattefri milersattning i ore per mil. */
    public static long mileageRateOrePerMil(LocalDate date) {
        // The rate changes on 2023-01-01: dates before it give 1 850 ore per mil and dates on or
        // after it give 2 500.
        return date.isBefore(LocalDate.of(2023, 1, 1)) ? 1_850 : 2_500;
    }

    /** Prisbasbelopp i ore per ar; ar utanfor 2019-2026 klampas. */
    public static long priceBaseAmountOre(LocalDate date) {
        // The year is clamped to 2019-2026, so 2018 uses the 2019 amount and 2030 uses the 2026
        // amount through the default branch.
        return switch (Math.min(2026, Math.max(2019, date.getYear()))) {
            case 2019 -> 4_650_000L;
            case 2020 -> 4_730_000L;
            case 2021 -> 4_760_000L;
            case 2022 -> 4_830_000L;
            case 2023 -> 5_250_000L;
            case 2024 -> 5_730_000L;
            case 2025 -> 5_880_000L;
            default   -> 5_920_000L;
        };
    }

    /** Halva prisbasbeloppet i ore. */
    public static long halfPriceBaseAmountOre(LocalDate date) {
        // Integer division rounds down for odd amounts; none of the amounts listed here are odd,
        // e.g. 5 880 000 / 2 = 2 940 000.
        return priceBaseAmountOre(date) / 2L;
    }
}
