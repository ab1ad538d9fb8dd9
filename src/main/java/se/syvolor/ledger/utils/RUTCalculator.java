package se.syvolor.ledger.utils;

import java.time.LocalDate;

import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.models.fiscal.FiscalRuleSet;

/**
 * Calculates RUT deductions. RUT allows customers to deduct a portion of the
 * labor cost when hiring cleaning, repairs, maintenance, or gardening.
 * 
 * Annual limit: rule-set-specific kr per fiscal year at the reference date.
 * Deduction percentage: rule-set-specific percent.
 * 
 * All calculations use øre (1/100 kr) for precision.
 */
public class RUTCalculator {

    /**
     * Read once when the class loads, so these hold the rule set current at that moment and do not
     * follow later date changes.
     */
    @Deprecated public static final int  RUT_PERCENTAGE           = FiscalConstants.current().rutPercent();
    @Deprecated public static final long MAX_RUT_PER_YEAR_ORE     = FiscalConstants.current().rutCapOre();
    @Deprecated public static final long MAX_COMBINED_PER_YEAR_ORE = FiscalConstants.current().combinedCapOre();

    /**
     * Calculate RUT deduction for a customer in øre precision at a given date.
     *
     * @param date reference date (determines which rule set's percent + caps apply)
     * @param laborCostExclVATOre labor cost excluding VAT in øre
     * @param usedRUTThisYearOre amount of RUT already used this year in øre
     * @param otherCombinedUsedOre combined-ceiling snapshot in force at the date.
     *        Pass `0L` when the caller doesn't track it.
     * @return RUTResult with deduction amount, customer payment, and remaining limit
     */
    public static RUTResult calculateRUTOre(LocalDate date,
                                              long laborCostExclVATOre,
                                              long usedRUTThisYearOre,
                                              long otherCombinedUsedOre) {
        // The rule set for the date supplies the percent and both caps, so deductions for older
        // dates use that date's figures.
        FiscalRuleSet rs = FiscalConstants.forDate(date);

        // Labor cost including 25 % VAT (round half-up to nearest øre).
        long laborCostInclVATOre = (laborCostExclVATOre * 125 + 50) / 100;

        // RUT deduction from labor cost + VAT.
        long rutDeductionOre = (laborCostInclVATOre * (long) rs.rutPercent()) / 100;

        // Per-type cap.
        long remainingRUTOre = rs.rutCapOre() - usedRUTThisYearOre;
        // A used amount above the cap makes the remaining figure negative; clamping to zero keeps
        // the deduction from turning into a charge.
        if (rutDeductionOre > remainingRUTOre) {
            rutDeductionOre = Math.max(0, remainingRUTOre);
        }

        // Combined ceiling (applies under the shared-ceiling model).
        if (rs.ceilingModel() == FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK) {
            // The RUT already used counts toward the combined ceiling, together with the other
            // amounts the caller passes in.
            long totalCombinedUsedOre = usedRUTThisYearOre + otherCombinedUsedOre;
            // Each cap only lowers the deduction, so the stricter of the two wins whichever runs
            // first.
            long remainingCombinedOre = Math.max(0, rs.combinedCapOre() - totalCombinedUsedOre);
            if (rutDeductionOre > remainingCombinedOre) {
                rutDeductionOre = remainingCombinedOre;
            }
        }

        // The deduction is rounded down to whole kronor.
        rutDeductionOre = Math.floorDiv(rutDeductionOre, 100L) * 100L;

        // The tax-agency payment equals the deduction, and the customer pays the VAT-inclusive
        // cost minus it. For example, 1 000 kr excl. VAT gives 1 250 kr incl. VAT, and at 50
        // percent the deduction is 625 kr, leaving 625 kr for the customer.
        return new RUTResult(
            laborCostExclVATOre,
            laborCostInclVATOre,
            rutDeductionOre,
            laborCostInclVATOre - rutDeductionOre,
            rutDeductionOre,
            usedRUTThisYearOre + rutDeductionOre,
            rs.rutCapOre()
        );
    }

    /** System-clock convenience overload. */
    @Deprecated
    public static RUTResult calculateRUTOre(long laborCostExclVATOre,
                                              long usedRUTThisYearOre,
                                              long otherCombinedUsedOre) {
        // Uses the system date, so results can change across a rule-set boundary without any
        // change in the inputs.
        return calculateRUTOre(LocalDate.now(), laborCostExclVATOre, usedRUTThisYearOre, otherCombinedUsedOre);
    }

    /** Two-arg convenience (0 cross-credit from ROT). */
    public static RUTResult calculateRUTOre(long laborCostExclVATOre, long usedRUTThisYearOre) {
        // Passing zero for the combined figure means only this RUT usage counts against a shared
        // ceiling.
        return calculateRUTOre(laborCostExclVATOre, usedRUTThisYearOre, 0);
    }

    /**
     * Legacy double-based method for backwards compatibility.
     * Converts to øre internally. Prefer Ore version for new code.
     */
    @Deprecated
    public static RUTResult calculateRUT(double laborCostExclVAT,
                                          double usedRUTThisYear) {
        // Rounds kronor to the nearest øre, so a double such as 12.345 becomes 1235 øre, or 1234
        // if its binary value falls just below the half.
        long laborCostExclVATOre = Math.round(laborCostExclVAT * 100);
        long usedRUTThisYearOre = Math.round(usedRUTThisYear * 100);
        return calculateRUTOre(laborCostExclVATOre, usedRUTThisYearOre);
    }

    /**
     * Check if a customer is eligible for RUT at the given date.
     * Customer must have a non-empty PNR (personal identification number).
     *
     * @param date reference date (determines which rule-set's caps apply)
     * @param customerPNR customer's personal identity number
     * @param usedRUTThisYearOre amount of RUT already used this year in øre
     * @param otherCombinedUsedOre combined-ceiling snapshot in force at the date
     * @return true if the customer has remaining capacity for RUT
     */
    public static boolean canUseRUT(LocalDate date,
                                      String customerPNR,
                                      long usedRUTThisYearOre,
                                      long otherCombinedUsedOre) {
        // Without an identity number no deduction can be claimed, and the caps are not checked.
        if (customerPNR == null || customerPNR.isEmpty()) {
            return false;
        }

        FiscalRuleSet rs = FiscalConstants.forDate(date);
        // Reaching the cap exactly already counts as no capacity left, because zero remains.
        if (usedRUTThisYearOre >= rs.rutCapOre()) {
            return false;
        }
        // Only under the shared-ceiling model can capacity run out through the combined total even
        // when the RUT cap still has room.
        if (rs.ceilingModel() == FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK) {
            long totalCombinedOre = usedRUTThisYearOre + otherCombinedUsedOre;
            if (totalCombinedOre >= rs.combinedCapOre()) {
                return false;
            }
        }
        return true;
    }

    /** System-clock convenience overload. */
    @Deprecated
    public static boolean canUseRUT(String customerPNR,
                                     long usedRUTThisYearOre,
                                     long otherCombinedUsedOre) {
        return canUseRUT(LocalDate.now(), customerPNR, usedRUTThisYearOre, otherCombinedUsedOre);
    }

    /** Two-arg convenience (0 cross-credit). */
    public static boolean canUseRUT(String customerPNR, long usedRUTThisYearOre) {
        // Goes through the deprecated clock overload, so the result depends on today's date and
        // not on a date passed in.
        return canUseRUT(customerPNR, usedRUTThisYearOre, 0);
    }

    /**
     * Legacy double-based method for backwards compatibility.
     * Converts to øre internally. Prefer Ore version for new code.
     */
    @Deprecated
    public static boolean canUseRUT(String customerPNR, double usedRUTThisYear) {
        // The kronor amount is converted to øre here, before the eligibility checks run.
        long usedRUTThisYearOre = Math.round(usedRUTThisYear * 100);
        return canUseRUT(customerPNR, usedRUTThisYearOre);
    }

    /**
     * RUT calculation result in øre precision.
     */
    public static class RUTResult {
        private final long laborCostExcludingVATOre;
        private final long laborCostIncludingVATOre;
        private final long rutDeductionOre;
        private final long customerPaymentOre;
        private final long taxAgencyPaymentOre;
        private final long totalUsedRUTThisYearOre;
        private final long rutCapOre;

        public RUTResult(long laborCostExcludingVATOre,
                        long laborCostIncludingVATOre,
                        long rutDeductionOre,
                        long customerPaymentOre,
                        long taxAgencyPaymentOre,
                        long totalUsedRUTThisYearOre,
                        long rutCapOre) {
            this.laborCostExcludingVATOre = laborCostExcludingVATOre;
            this.laborCostIncludingVATOre = laborCostIncludingVATOre;
            this.rutDeductionOre = rutDeductionOre;
            this.customerPaymentOre = customerPaymentOre;
            this.taxAgencyPaymentOre = taxAgencyPaymentOre;
            this.totalUsedRUTThisYearOre = totalUsedRUTThisYearOre;
            this.rutCapOre = rutCapOre;
        }

        public long getLaborCostExclVATOre() { return laborCostExcludingVATOre; }
        public long getLaborCostInclVATOre() { return laborCostIncludingVATOre; }
        public long getRutDeductionOre() { return rutDeductionOre; }
        public long getCustomerPaymentOre() { return customerPaymentOre; }
        public long getTaxAgencyPaymentOre() { return taxAgencyPaymentOre; }
        public long getTotalUsedRUTThisYearOre() { return totalUsedRUTThisYearOre; }
        /**
         * Can be negative when the used amount passed in already exceeded the cap.
         */
        public long getRemainingRUTLimitOre() { return rutCapOre - totalUsedRUTThisYearOre; }

        /** Legacy double accessor. Prefer Ore methods. */
        @Deprecated
        public double getLaborCostExclVAT() { return laborCostExcludingVATOre / 100.0; }

        /** Legacy double accessor. Prefer Ore methods. */
        @Deprecated
        public double getLaborCostInclVAT() { return laborCostIncludingVATOre / 100.0; }

        /** Legacy double accessor. Prefer Ore methods. */
        @Deprecated
        public double getRutDeduction() { return rutDeductionOre / 100.0; }

        /** Legacy double accessor. Prefer Ore methods. */
        @Deprecated
        public double getCustomerPayment() { return customerPaymentOre / 100.0; }

        /** Legacy double accessor. Prefer Ore methods. */
        @Deprecated
        public double getTaxAgencyPayment() { return taxAgencyPaymentOre / 100.0; }

        /** Legacy double accessor. Prefer Ore methods. */
        @Deprecated
        public double getTotalUsedRUTThisYear() { return totalUsedRUTThisYearOre / 100.0; }

        /** Legacy double accessor. Prefer Ore methods. */
        @Deprecated
        public double getRemainingRUTLimit() { return getRemainingRUTLimitOre() / 100.0; }
    }
}
