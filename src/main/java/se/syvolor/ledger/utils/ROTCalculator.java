package se.syvolor.ledger.utils;

import java.time.LocalDate;

import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.models.fiscal.FiscalRuleSet;

/**
 * Calculates ROT deductions.
 * ROT allows customers to deduct a portion of the labor cost when hiring businesses for home improvements.
 * Annual limit: Rule set specific kr per fiscal year
 * Deduction percentage: Rule set specific percentage of labor cost
 * 
 * All calculations use øre (1/100 kr) for precision.
 */
public class ROTCalculator {
    
    /**
     * Read once when the class loads, so these hold the rule set current at that moment and do not
     * follow later date changes.
     */
    @Deprecated
    public static final int ROT_PERCENTAGE = FiscalConstants.current().rotPercent();
    @Deprecated
    public static final long MAX_ROT_PER_YEAR_ORE = FiscalConstants.current().rotCapOre();
    @Deprecated
    public static final long MAX_COMBINED_PER_YEAR_ORE = FiscalConstants.current().combinedCapOre();
    
    /**
     * Calculate ROT deduction for a customer in øre precision.
     * Uses the rule set active for the given reference date.
     * 
     * @param date reference date (determines which rule set's percent + caps apply)
     * @param laborCostExclVATOre labor cost excluding VAT in øre
     * @param usedROTThisYearOre amount of ROT already used this year in øre
     * @param otherCombinedUsedOre combined-ceiling snapshot in force at the date
     * @return ROTResult with deduction amount, customer payment, and remaining limit
     */
    public static ROTResult calculateROTOre(LocalDate date,
                                              long laborCostExclVATOre,
                                              long usedROTThisYearOre,
                                              long otherCombinedUsedOre) {
        // The rule set for the date supplies the percent and both caps, so deductions for older
        // dates use that date's figures.
        FiscalRuleSet rs = FiscalConstants.forDate(date);

        // Calculate labor cost including 25% VAT
        long laborCostInclVATOre = (laborCostExclVATOre * 125 + 50) / 100; // Round to nearest øre
        
        // Calculate ROT deduction (percentage from rule set)
        long rotDeductionOre = (laborCostInclVATOre * (long) rs.rotPercent()) / 100;
        
        // Check against ROT annual limit
        long remainingROTOre = rs.rotCapOre() - usedROTThisYearOre;
        // A used amount above the cap makes the remaining figure negative; clamping to zero keeps
        // the deduction from turning into a charge.
        if (rotDeductionOre > remainingROTOre) {
            rotDeductionOre = Math.max(0, remainingROTOre);
        }
        
        // Apply combined ceiling if applicable
        if (rs.ceilingModel() == FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK) {
            // The ROT already used counts toward the combined ceiling, together with the other
            // amounts the caller passes in.
            long totalCombinedUsedOre = usedROTThisYearOre + otherCombinedUsedOre;
            // Each cap only lowers the deduction, so the stricter of the two wins whichever runs
            // first.
            long remainingCombinedOre = Math.max(0, rs.combinedCapOre() - totalCombinedUsedOre);
            if (rotDeductionOre > remainingCombinedOre) {
                rotDeductionOre = remainingCombinedOre;
            }
        }

        // The deduction is rounded down to whole kronor.
        rotDeductionOre = Math.floorDiv(rotDeductionOre, 100L) * 100L;

        // The tax-agency payment equals the deduction, and the customer pays the VAT-inclusive
        // cost minus it. For example, 10 000 kr excl. VAT gives 12 500 kr incl. VAT, and at 30
        // percent the deduction is 3 750 kr, leaving 8 750 kr for the customer.
        return new ROTResult(
            laborCostExclVATOre,
            laborCostInclVATOre,
            rotDeductionOre,
            laborCostInclVATOre - rotDeductionOre,
            rotDeductionOre,
            usedROTThisYearOre + rotDeductionOre,
            rs.rotCapOre()
        );
    }

    /** System-clock convenience overload. */
    @Deprecated
    public static ROTResult calculateROTOre(long laborCostExclVATOre,
                                              long usedROTThisYearOre,
                                              long otherCombinedUsedOre) {
        // Uses the system date, so results can change across a rule-set boundary without any
        // change in the inputs.
        return calculateROTOre(LocalDate.now(), laborCostExclVATOre, usedROTThisYearOre, otherCombinedUsedOre);
    }
    
    /** Two-arg convenience (no combined figure contributed). */
    public static ROTResult calculateROTOre(long laborCostExclVATOre, long usedROTThisYearOre) {
        // Passing zero for the combined figure means only this ROT usage counts against a shared
        // ceiling.
        return calculateROTOre(laborCostExclVATOre, usedROTThisYearOre, 0);
    }

    /**
     * Check if customer can use ROT deduction at the date.
     *
     * @param date reference date
     * @param customerPNR customer's personal identity number
     * @param usedROTThisYearOre amount of ROT already used this year in øre
     * @param otherCombinedUsedOre combined-ceiling snapshot in force at the date
     * @return true if the customer has remaining capacity for ROT
     */
    public static boolean canUseROT(LocalDate date,
                                      String customerPNR,
                                      long usedROTThisYearOre,
                                      long otherCombinedUsedOre) {
        // Without an identity number no deduction can be claimed, and the caps are not checked.
        if (customerPNR == null || customerPNR.isEmpty()) {
            return false;
        }

        FiscalRuleSet rs = FiscalConstants.forDate(date);
        // Reaching the cap exactly already counts as no capacity left, because zero remains.
        if (usedROTThisYearOre >= rs.rotCapOre()) {
            return false;
        }
        // Only under the shared-ceiling model can capacity run out through the combined total even
        // when the ROT cap still has room.
        if (rs.ceilingModel() == FiscalRuleSet.CeilingModel.GEMENSAMT_MED_ROT_UNDERTAK) {
            long totalCombinedOre = usedROTThisYearOre + otherCombinedUsedOre;
            if (totalCombinedOre >= rs.combinedCapOre()) {
                return false;
            }
        }
        return true;
    }

    /** System-clock convenience overload. */
    @Deprecated
    public static boolean canUseROT(String customerPNR,
                                     long usedROTThisYearOre,
                                     long otherCombinedUsedOre) {
        return canUseROT(LocalDate.now(), customerPNR, usedROTThisYearOre, otherCombinedUsedOre);
    }

    /**
     * Goes through the deprecated clock overload, so the result depends on today's date and not on
     * a date passed in.
     */
    public static boolean canUseROT(String customerPNR, long usedROTThisYearOre) {
        return canUseROT(customerPNR, usedROTThisYearOre, 0);
    }
    
    /**
     * ROT calculation result in øre precision.
     */
    public static class ROTResult {
        private final long laborCostExcludingVATOre;
        private final long laborCostIncludingVATOre;
        private final long rotDeductionOre;
        private final long customerPaymentOre;
        private final long taxAgencyPaymentOre;
        private final long totalUsedROTThisYearOre;
        private final long rotCapOre;

        public ROTResult(long laborCostExcludingVATOre,
                        long laborCostIncludingVATOre,
                        long rotDeductionOre,
                        long customerPaymentOre,
                        long taxAgencyPaymentOre,
                        long totalUsedROTThisYearOre,
                        long rotCapOre) {
            this.laborCostExcludingVATOre = laborCostExcludingVATOre;
            this.laborCostIncludingVATOre = laborCostIncludingVATOre;
            this.rotDeductionOre = rotDeductionOre;
            this.customerPaymentOre = customerPaymentOre;
            this.taxAgencyPaymentOre = taxAgencyPaymentOre;
            this.totalUsedROTThisYearOre = totalUsedROTThisYearOre;
            this.rotCapOre = rotCapOre;
        }
        
        public long getLaborCostExclVATOre() { return laborCostExcludingVATOre; }
        public long getLaborCostInclVATOre() { return laborCostIncludingVATOre; }
        public long getRotDeductionOre() { return rotDeductionOre; }
        public long getCustomerPaymentOre() { return customerPaymentOre; }
        public long getTaxAgencyPaymentOre() { return taxAgencyPaymentOre; }
        public long getTotalUsedROTThisYearOre() { return totalUsedROTThisYearOre; }
        /**
         * Can be negative when the used amount passed in already exceeded the cap.
         */
        public long getRemainingROTLimitOre() { return rotCapOre - totalUsedROTThisYearOre; }
    }
}
