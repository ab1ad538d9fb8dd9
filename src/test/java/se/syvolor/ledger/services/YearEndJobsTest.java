/*
 * Books verifications, closes fiscal years through YearEndService and checks the result figures
 * and the closing verification on accounts 2099 and 8999. It also checks that closed and earlier
 * years refuse new bookings, annulments and supplier invoices. A refused attempt must not consume
 * a verification number. Both tests need 2019 closed, and a second close throws. So
 * closeProfitYear2019 closes it once and caches the result for whichever test runs first.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.utils.RegelBrott;

class YearEndJobsTest extends DataFolderTest {

    /**
     * Cached close of 2019, filled on first use so the year is closed only once across both tests.
     */
    private static YearEndService.YearEndResult closed2019;

    private static TransactionRow row(int account, double debit, double credit) {
        return new TransactionRow(account, LedgerService.getAccountName(account), debit, credit);
    }

    private static int book(String date, String description, TransactionRow... rows) throws SQLException {
        return VerificationService.saveVerification(LocalDate.parse(date), description, List.of(rows));
    }

    /**
     * Sums debit minus credit per account in öre; 32000 kr shows as 3200000.
     */
    private static Map<Integer, Long> net(int verificationId) throws SQLException {
        Map<Integer, Long> net = new TreeMap<>();
        for (LedgerService.TransactionRowData r : LedgerService.getTransactions(String.valueOf(verificationId)).getRows()) {
            net.merge(r.getAccountNumber(), r.getDebitOre() - r.getCreditOre(), Long::sum);
        }
        return net;
    }

    /**
     * Sums the balances in öre of accounts within the inclusive range over one calendar year.
     */
    private static long sum(int year, int fromAccount, int toAccount) throws SQLException {
        return GeneralLedgerService.getAccountSummaries(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31)).stream()
                .filter(s -> s.getAccountNumber() >= fromAccount && s.getAccountNumber() <= toAccount)
                .mapToLong(GeneralLedgerService.AccountSummary::getBalanceOre).sum();
    }

    private static synchronized YearEndService.YearEndResult closeProfitYear2019() throws SQLException {
        if (closed2019 == null) {
            // A sale of 50000 is split into 40000 revenue on 3001 and 10000 output VAT on 2611.
            book("2019-03-01", "Försäljning konsulttjänst", row(1930, 50000, 0), row(3001, 0, 40000), row(2611, 0, 10000));
            // Material costs 8000 plus 2000 input VAT, paid from 1930. Profit is 40000 − 8000 =
            // 32000.
            book("2019-04-01", "Förbrukningsmaterial", row(5410, 8000, 0), row(2641, 2000, 0), row(1930, 0, 10000));
            closed2019 = YearEndService.closeYear(2019);
        }
        return closed2019;
    }

    @Test
    void closingYearMovesResultToEquityAndLocksTheYear() throws Exception {
        YearEndService.YearEndResult r = closeProfitYear2019();
        assertEquals(40000.0, r.getRevenue());
        assertEquals(8000.0, r.getCosts());
        assertEquals(32000.0, r.getProfit());
        // Bank holds 50000 − 10000 = 40000, and the VAT accounts net to 10000 − 2000 = 8000 owed,
        // leaving equity 32000.
        assertEquals(40000.0, r.getAssets());
        assertEquals(8000.0, r.getLiabilities());
        assertEquals(32000.0, r.getEquity());
        assertTrue(r.isBalanced());
        // The profit is debited to 8999 and credited to 2099.
        assertEquals(Map.of(2099, -3200000L, 8999, 3200000L), net(r.getVerificationId()));
        // After closing, 8999 cancels the result accounts, and 2099 (−32000) offsets 1930 (40000)
        // and VAT (−8000), so both ranges sum to zero.
        assertEquals(0, sum(2019, 3000, 8999));
        assertEquals(0, sum(2019, 1000, 2999));
        assertTrue(YearEndService.isYearClosed(2019));
        assertEquals(32000.0, YearEndService.getClosedYears().get(2019).getProfit());

        int next = VerificationService.getNextVerificationNumber();
        assertThrows(RegelBrott.class, () -> book("2019-06-01", "Sen kostnad", row(6570, 100, 0), row(1930, 0, 100)));
        // A year before the closed year is refused as well.
        assertThrows(RegelBrott.class, () -> book("2018-12-31", "Före stängt år", row(6570, 100, 0), row(1930, 0, 100)));
        assertThrows(RegelBrott.class, () -> YearEndService.closeYear(2019));
        assertEquals(next, VerificationService.getNextVerificationNumber());
        // A later, open year still accepts bookings and returns a positive id.
        assertTrue(book("2022-01-03", "Nytt år", row(6570, 100, 0), row(1930, 0, 100)) > 0);
    }

    @Test
    void lossYearClosesAgainstEquityAndLockedYearRefusesEveryBookingPath() throws Exception {
        // Ensures 2019 is closed, so 2020 lies between two closed years.
        closeProfitYear2019();
        // Rent 12000 against sales 2000 gives a loss of 10000.
        int rent = book("2021-05-05", "Lokalhyra", row(5010, 12000, 0), row(1930, 0, 12000));
        book("2021-06-01", "Försäljning", row(1930, 2000, 0), row(3004, 0, 2000));
        YearEndService.YearEndResult loss = YearEndService.closeYear(2021);
        assertEquals(-10000.0, loss.getProfit());
        assertTrue(loss.isBalanced());
        // For a loss the signs flip: 2099 is debited and 8999 is credited.
        assertEquals(Map.of(2099, 1000000L, 8999, -1000000L), net(loss.getVerificationId()));
        // 2020 was never closed but counts as locked because it lies before the closed 2021.
        assertTrue(YearEndService.isYearLockedForBooking(2020));
        assertFalse(YearEndService.isYearLockedForBooking(2022));

        int next = VerificationService.getNextVerificationNumber();
        LocalDate locked = LocalDate.parse("2021-12-01");
        assertThrows(RegelBrott.class, () -> LedgerService.annulVerification(String.valueOf(rent), "Lokalhyra", "Fel", locked));
        // The closing verification itself cannot be annulled, even with a reversal date in open
        // 2022.
        assertThrows(RegelBrott.class, () -> LedgerService.annulVerification(
                String.valueOf(loss.getVerificationId()), "x", "Ångra bokslut", LocalDate.parse("2022-02-01")));
        assertThrows(RegelBrott.class, () -> SupplierInvoiceService.registerPendingSimple(locked, "Sen faktura", 4010, 500, true));
        assertThrows(RegelBrott.class, () -> SupplierInvoiceService.registerPendingForeignPurchase(locked, "Sen import", 4531, "EUR", 10, 11));
        assertEquals(next, VerificationService.getNextVerificationNumber());

        // Annulling with a date in an open year is allowed, and the reversal mirrors the rent:
        // 1930 debited and 5010 credited 12000.
        int reversal = LedgerService.annulVerification(String.valueOf(rent), "Lokalhyra", "Fel", LocalDate.parse("2022-02-01"));
        assertEquals(Map.of(1930, 1200000L, 5010, -1200000L), net(reversal));
    }
}
