/*
 * Books supplier invoices in two steps against the verifications, transactions and
 * pending_supplier_invoices tables. registerPendingSimple or registerPendingForeignPurchase posts
 * the invoice verification with its rows, plus an OPEN pending row holding the SEK amount credited
 * to 2440. payPendingInvoice later loads that row, posts the payment verification and marks the
 * row PAID with the payment verification id. Each step runs in one transaction that is rolled back
 * on SQLException, and each booking date passes ensureBookable before a connection is opened. A
 * pending row can be paid only while its status is OPEN.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.RegelBrott;

/**
 * Bokföring av leverantörsfakturor i två steg.
 *
 * <h3>Steg 1 — fakturamottagande</h3>
 * Fakturakonteringen (kostnad, moms, leverantörsskuld) registreras vid
 * mottagandet. Fakturan sparas dessutom som en post i
 * {@code pending_supplier_invoices} med status {@code OPEN} tills den betalas.
 *
 * <h3>Steg 2 — betalning</h3>
 * Betalningsverifikationen bokas på betalningsdatumet. Vid faktura i annan valuta än SEK
 * räknas bankbeloppet om med betalningskursen, och skillnaden mot den bokade
 * leverantörsskulden bokas som kursvinst (3960) eller kursförlust (7960).
 */
public class SupplierInvoiceService {

    /**
     * Only static members are used, so instantiation is blocked.
     */
    private SupplierInvoiceService() {}

    /**
     * Kräver att räkenskapsåret är öppet och att datumet inte ligger i framtiden.
     */
    private static void ensureBookable(LocalDate datum) throws SQLException {
        // Runs before any connection is opened, so a closed year or a future date stops the
        // booking without touching the database.
        YearEndService.kravAretOppet(datum);
        YearEndService.ensureNotFutureDate(datum);
    }

    /**
     * Read-only snapshot of one pending row; amountSekOre is the step-1 liability that payment
     * debits to 2440.
     */
    public static class PendingInvoice {
        private final int id;
        private final String invoiceDate;
        private final String description;
        private final int costAccount;
        private final String currency;
        private final double foreignAmount;
        /**
         * Registration rate, 1.0 for SEK invoices; payment revalues with its own rate instead.
         */
        private final double exchangeRate;
        private final long amountSekOre;

        /**
         * Package-private, so rows come from the queries in this class or its package.
         */
        PendingInvoice(int id, String invoiceDate, String description, int costAccount,
                       String currency, double foreignAmount, double exchangeRate, long amountSekOre) {
            this.id = id;
            this.invoiceDate = invoiceDate;
            this.description = description;
            this.costAccount = costAccount;
            this.currency = currency;
            this.foreignAmount = foreignAmount;
            this.exchangeRate = exchangeRate;
            this.amountSekOre = amountSekOre;
        }

        public int getId() { return id; }
        public String getInvoiceDate() { return invoiceDate; }
        public String getDescription() { return description; }
        public int getCostAccount() { return costAccount; }
        public String getCurrency() { return currency; }
        public double getForeignAmount() { return foreignAmount; }
        public double getExchangeRate() { return exchangeRate; }
        public long getAmountSekOre() { return amountSekOre; }
        public double getAmountSek() { return DatabaseManager.oreToKr(amountSekOre); }
    }

    /**
     * Registrerar en inkommande SEK-faktura (steg 1). Fakturabeloppet konteras
     * mot {@code 2440} och fakturan läggs i väntan på betalning.
     *
     * @param hasVat om beloppet inkluderar moms; momsen bokas då mot {@code 2641}
     */
    public static int registerPendingSimple(LocalDate invoiceDate, String description, int costAccount,
                                             double amountInclVat, boolean hasVat) throws SQLException {

        ensureBookable(invoiceDate);

        try (Connection conn = DatabaseManager.getConnection()) {
            // With auto-commit off, the verification, its rows and the pending row become visible
            // together at commit or not at all.
            conn.setAutoCommit(false);
            try {
                int verId = DatabaseManager.getNextId(conn, "verifications");

                try (PreparedStatement pstmt = conn.prepareStatement(
                        "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)")) {
                    pstmt.setInt(1, verId);
                    pstmt.setString(2, invoiceDate.toString());
                    pstmt.setString(3, description);
                    pstmt.setString(4, "");
                    pstmt.executeUpdate();
                }

                long amountOre;

                try (PreparedStatement txn = conn.prepareStatement(
                        "INSERT INTO transactions (verification_id, account_number, description, " +
                        "debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)")) {

                    if (hasVat) {
                        // VAT is 20 % of the gross, which equals 25 % of the net: 1 250 kr gross
                        // gives 250 kr VAT and 1 000 kr cost. The cost row takes gross minus VAT
                        // in öre, so debits equal the 2440 credit despite rounding.
                        long vatOre = DatabaseManager.krToOre(amountInclVat * 0.20);
                        amountOre = DatabaseManager.krToOre(amountInclVat);
                        insertRow(txn, verId, costAccount, description + " " + Lang.get("quickBooking.exclVatSuffix"), amountOre - vatOre, 0);
                        insertRow(txn, verId, 2641, Lang.get("quickBooking.vatDescription"), vatOre, 0);
                        insertRow(txn, verId, 2440, description, 0, amountOre);
                    } else {
                        amountOre = DatabaseManager.krToOre(amountInclVat);
                        insertRow(txn, verId, costAccount, description, amountOre, 0);
                        insertRow(txn, verId, 2440, description, 0, amountOre);
                    }
                }

                // A SEK invoice is stored with its own amount and rate 1.0, so payment settles
                // exactly amountSekOre with no exchange difference.
                insertPendingRow(conn, invoiceDate, description, costAccount, "SEK",
                        DatabaseManager.oreToKr(amountOre), 1.0, amountOre, verId);

                conn.commit();
                System.out.println("✓ Leverantörsfaktura steg 1 (enkel) V" + verId + ": " + description);
                return verId;

            } catch (SQLException e) {
                // Undoes every insert of this step before the exception is passed on.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Registrerar en utländsk faktura i steg 1.
     *
     * <p>Växelkursen vid registreringen används för bokföringen i SEK.
     * Leverantörsskulden bokas mot {@code 2440},
     * förvärvsmomsen mot {@code 2614}/{@code 2645}.</p>
     *
     * @param currency fakturans valuta
     * @param foreignAmount fakturans belopp i utländsk valuta (exklusive moms)
     * @param fxRate       motsvarande växelkurs mot SEK
     */
    public static int registerPendingForeignPurchase(LocalDate invoiceDate, String description,
                                                      int costAccount, String currency,
                                                      double foreignAmount, double fxRate) throws SQLException {

        ensureBookable(invoiceDate);

        // The SEK net uses the registration rate: 100 units at 11.50 give 115 000 öre, and 25 % of
        // that, 28 750 öre, is the acquisition VAT.
        long nettoOre = DatabaseManager.krToOre(foreignAmount * fxRate);
        long vatOre   = Math.round(nettoOre * 0.25);

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                int verId = DatabaseManager.getNextId(conn, "verifications");

                try (PreparedStatement pstmt = conn.prepareStatement(
                        "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)")) {
                    pstmt.setInt(1, verId);
                    pstmt.setString(2, invoiceDate.toString());
                    pstmt.setString(3, description);
                    pstmt.setString(4, "");
                    pstmt.executeUpdate();
                }

                try (PreparedStatement txn = conn.prepareStatement(
                        "INSERT INTO transactions (verification_id, account_number, description, " +
                        "debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    // Only the net is owed to the supplier; the VAT rows credit 2614 and debit
                    // 2645 by the same amount, so they cancel and the verification balances.
                    insertRow(txn, verId, costAccount, description, nettoOre, 0);
                    insertRow(txn, verId, 2440, description, 0, nettoOre);
                    insertRow(txn, verId, 2614, Lang.get("quickBooking.acqVatOutDescription"), 0, vatOre);
                    insertRow(txn, verId, 2645, Lang.get("quickBooking.acqVatInDescription"), vatOre, 0);
                }

                // Foreign amount and registration rate are kept so payment can revalue the
                // liability.
                insertPendingRow(conn, invoiceDate, description, costAccount, currency,
                        foreignAmount, fxRate, nettoOre, verId);

                conn.commit();
                System.out.println("✓ Leverantörsfaktura steg 1 (utländskt inköp) V" + verId + ": " + description + " — " +
                        String.format("%.2f kr (förvärvsmoms %.2f kr)",
                                DatabaseManager.oreToKr(nettoOre), DatabaseManager.oreToKr(vatOre)));
                return verId;

            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Betalar en väntande faktura (steg 2). Verifikationen bokas på betalningsdatumet.
     *
     * <h3>Kontering per fakturavaluta</h3>
     * <ul>
     *   <li><b>SEK:</b> Dr 2440 • Kr 1930. Kursdifferens uppstår inte.</li>
     *   <li><b>Utländsk:</b> Dr 2440 (SEK-ekv.) • Kr 1930 (omräknat med betalningskursen).
     *       Diff → Dr 7960 / Kr 3960</li>
     * </ul>
     *
     * @param paymentDate betalningsdatum
     * @param paymentFx   valutakurs mot SEK vid betalningstillfället (ignoreras för SEK)
     */
    public static int payPendingInvoice(int pendingId, LocalDate paymentDate, double paymentFx)
            throws SQLException {

        // The payment date is checked because the payment verification is booked on that day.
        ensureBookable(paymentDate);

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Reading through the transaction's connection returns null for an unknown id or a
                // row already PAID, so paying the same invoice again is refused.
                PendingInvoice pi = loadOpenPendingInvoice(conn, pendingId);
                if (pi == null) {
                    throw new RegelBrott(Lang.get("supplierInvoice.errorNotFound"));
                }

                // The stored date came from LocalDate.toString(), so it parses back; paying on the
                // invoice date itself is allowed.
                LocalDate invDate = LocalDate.parse(pi.getInvoiceDate());
                if (paymentDate.isBefore(invDate)) {
                    throw new RegelBrott(Lang.get("supplierInvoice.errorPaymentBeforeInvoice"));
                }

                long bankOre;
                // For SEK the bank amount equals the booked liability and paymentFx is ignored;
                // otherwise the foreign amount is revalued at the payment rate and rounded to öre.
                if ("SEK".equals(pi.getCurrency())) {
                    bankOre = pi.getAmountSekOre();
                } else {
                    bankOre = DatabaseManager.krToOre(pi.getForeignAmount() * paymentFx);
                }
                // Positive means less SEK left the bank than was booked. With 115 000 öre booked
                // for 100 units, rate 11.20 gives 112 000 öre and a 3 000 öre gain, while 11.80
                // gives 118 000 öre and a 3 000 öre loss.
                long fxDiffOre = pi.getAmountSekOre() - bankOre;

                int verId = DatabaseManager.getNextId(conn, "verifications");
                String desc = Lang.get("supplierInvoice.paymentDescription", pi.getDescription());

                // Bokför
                try (PreparedStatement pstmt = conn.prepareStatement(
                        "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)")) {
                    pstmt.setInt(1, verId);
                    pstmt.setString(2, paymentDate.toString());
                    pstmt.setString(3, desc);
                    pstmt.setString(4, "");
                    pstmt.executeUpdate();
                }

                try (PreparedStatement txn = conn.prepareStatement(
                        "INSERT INTO transactions (verification_id, account_number, description, " +
                        "debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    // The full booked amount is debited to clear the step-1 liability; the
                    // exchange row balances the rest, e.g. 115 000 debit = 112 000 bank + 3 000
                    // gain, and a loss is negated into a positive debit.
                    insertRow(txn, verId, 2440, desc, pi.getAmountSekOre(), 0);
                    insertRow(txn, verId, 1930, desc, 0, bankOre);
                    if (fxDiffOre > 0) {
                        insertRow(txn, verId, 3960, Lang.get("supplierInvoice.fxGainDescription"), 0, fxDiffOre);
                    } else if (fxDiffOre < 0) {
                        insertRow(txn, verId, 7960, Lang.get("supplierInvoice.fxLossDescription"), -fxDiffOre, 0);
                    }
                }

                // Markera som betald
                try (PreparedStatement pstmt = conn.prepareStatement(
                        "UPDATE pending_supplier_invoices SET status = 'PAID', paid_date = ?, " +
                        "paid_verification_id = ? WHERE id = ?")) {
                    // PAID takes the row out of every OPEN query, and paid_verification_id links
                    // it to the payment verification.
                    pstmt.setString(1, paymentDate.toString());
                    pstmt.setInt(2, verId);
                    pstmt.setInt(3, pendingId);
                    pstmt.executeUpdate();
                }

                conn.commit();
                System.out.println("✓ Leverantörsfaktura steg 2 (betalning) V" + verId + ": " + desc +
                        (fxDiffOre != 0 ? String.format(" (kursdifferens %.2f kr)", DatabaseManager.oreToKr(fxDiffOre)) : ""));
                return verId;

            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Opens its own connection and returns OPEN invoices oldest first, since ISO date strings sort
     * chronologically as text; the list is empty when nothing is pending.
     */
    public static List<PendingInvoice> getOpenPendingInvoices() throws SQLException {
        List<PendingInvoice> out = new ArrayList<>();
        String sql = "SELECT id, invoice_date, description, cost_account, currency, " +
                     "foreign_amount, exchange_rate, amount_sek_ore FROM pending_supplier_invoices " +
                     "WHERE status = 'OPEN' ORDER BY invoice_date ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                out.add(new PendingInvoice(
                        rs.getInt("id"),
                        rs.getString("invoice_date"),
                        rs.getString("description"),
                        rs.getInt("cost_account"),
                        rs.getString("currency"),
                        rs.getDouble("foreign_amount"),
                        rs.getDouble("exchange_rate"),
                        rs.getLong("amount_sek_ore")));
            }
        }
        return out;
    }

    /**
     * Uses the caller's connection so the read is part of the running payment transaction; returns
     * null if the id is unknown or the row is no longer OPEN.
     */
    private static PendingInvoice loadOpenPendingInvoice(Connection conn, int pendingId) throws SQLException {
        String sql = "SELECT id, invoice_date, description, cost_account, currency, " +
                     "foreign_amount, exchange_rate, amount_sek_ore FROM pending_supplier_invoices " +
                     "WHERE id = ? AND status = 'OPEN'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, pendingId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) return null;
                return new PendingInvoice(
                        rs.getInt("id"),
                        rs.getString("invoice_date"),
                        rs.getString("description"),
                        rs.getInt("cost_account"),
                        rs.getString("currency"),
                        rs.getDouble("foreign_amount"),
                        rs.getDouble("exchange_rate"),
                        rs.getLong("amount_sek_ore"));
            }
        }
    }

    /**
     * Reuses the caller's statement, overwriting all seven parameters and inserting one row per
     * call. Both decimal kronor and öre are written, so for any non-zero row the SRU queries read
     * the öre columns directly instead of rounding decimals.
     */
    private static void insertRow(PreparedStatement txn, int verId, int accountNum, String desc,
                                   long debitOre, long creditOre) throws SQLException {
        txn.setInt(1, verId);
        txn.setInt(2, accountNum);
        txn.setString(3, desc);
        txn.setDouble(4, DatabaseManager.oreToKr(debitOre));
        txn.setDouble(5, DatabaseManager.oreToKr(creditOre));
        txn.setLong(6, debitOre);
        txn.setLong(7, creditOre);
        txn.executeUpdate();
    }

    /**
     * Each new pending row starts as OPEN, links through verification_id to the step-1
     * verification, and records today's date as created_at, separate from the invoice date.
     */
    private static void insertPendingRow(Connection conn, LocalDate invoiceDate, String description,
                                          int costAccount, String currency, double foreignAmount,
                                          double fxRate, long amountSekOre, int invoiceVerId)
            throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT INTO pending_supplier_invoices (invoice_date, description, cost_account, " +
                "currency, foreign_amount, exchange_rate, amount_sek_ore, verification_id, " +
                "status, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'OPEN', ?)")) {
            pstmt.setString(1, invoiceDate.toString());
            pstmt.setString(2, description);
            pstmt.setInt(3, costAccount);
            pstmt.setString(4, currency);
            pstmt.setDouble(5, foreignAmount);
            pstmt.setDouble(6, fxRate);
            pstmt.setLong(7, amountSekOre);
            pstmt.setInt(8, invoiceVerId);
            pstmt.setString(9, java.time.LocalDate.now().toString());
            pstmt.executeUpdate();
        }
    }
}
