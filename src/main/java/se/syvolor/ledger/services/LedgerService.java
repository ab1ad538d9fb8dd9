/*
 * Backs the general-ledger tab with static JDBC helpers; each database method opens its own
 * connection through DatabaseManager and closes it before returning. Listing and searching build
 * Verification objects whose debit and credit totals are computed in SQL from the transactions
 * table, reading the öre columns and falling back to the REAL krona columns. getTransactions does
 * the same fallback in Java for one verification's rows. Attachments live in their own table keyed
 * by verification id and are added, listed, counted and deleted here. annulVerification is the
 * only multi-statement write: in one transaction it checks the description, copies the rows with
 * sides swapped into a new verification, then commits or rolls back.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BASAccount;
import se.syvolor.ledger.models.Verification;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;

/**
 * Affärslogik för Huvudbok-fliken.
 *
 * Belopp läses i första hand från *_ore-kolumnerna; är de 0 faller vi
 * tillbaka på REAL-kolumnerna. För summor (SUM) används CASE WHEN per rad
 * eftersom coalesce annars appliceras FÖRE aggregering och då kan blanda
 * ören och kr i samma summa.
 *
 * Metoderna returnerar belopp i ören; formatering till visningstext
 * sker genom Money.kr(ore).
 */
public class LedgerService {

    // ─── Modell ──────────────────────────────────────────────────

    /** Rad i transaktions-listan inuti en verifikation */
    public static class TransactionRowData {
        /**
         * Amounts are whole öre (1250 means 12,50 kr), already resolved from the REAL columns when
         * the öre columns were empty.
         */
        private final int accountNumber;
        private final long debitOre;
        private final long creditOre;

        public TransactionRowData(int accountNumber, long debitOre, long creditOre) {
            this.accountNumber = accountNumber;
            this.debitOre = debitOre;
            this.creditOre = creditOre;
        }

        public int getAccountNumber() { return accountNumber; }
        public long getDebitOre() { return debitOre; }
        public long getCreditOre() { return creditOre; }
        /**
         * The name is looked up on every call through the static method at the bottom of this
         * class, not stored, so it always reflects the current BASAccount lookup.
         */
        public String getAccountName() { return LedgerService.getAccountName(accountNumber); }

        /**
         * Zero, and any negative amount, gives an empty string, so the side a row does not use
         * shows blank instead of a formatted zero.
         */
        public String getDebitFormatted() {
            return debitOre > 0 ? Money.kr(debitOre) : "";
        }

        public String getCreditFormatted() {
            return creditOre > 0 ? Money.kr(creditOre) : "";
        }
    }

    /** Totalerna som hör till en verifikations transaktioner */
    public static class TransactionResult {
        /**
         * Holds the list it was given as is; the totals are passed in, not recomputed from the
         * rows, so they match the rows only because getTransactions sums them alongside.
         */
        private final List<TransactionRowData> rows;
        private final long totalDebitOre;
        private final long totalCreditOre;

        public TransactionResult(List<TransactionRowData> rows, long totalDebitOre, long totalCreditOre) {
            this.rows = rows;
            this.totalDebitOre = totalDebitOre;
            this.totalCreditOre = totalCreditOre;
        }

        public List<TransactionRowData> getRows() { return rows; }
        public long getTotalDebitOre() { return totalDebitOre; }
        public long getTotalCreditOre() { return totalCreditOre; }
        /**
         * Totals are always formatted, including zero, unlike the per-row getters that blank out
         * zero.
         */
        public String getTotalDebitFormatted() { return Money.kr(totalDebitOre); }
        public String getTotalCreditFormatted() { return Money.kr(totalCreditOre); }
    }

    // ─── COALESCE-uttryck ────────────────────────────────────────

    /** Debet i ören med REAL-fallback för transaktionsrader */
    private static final String RAD_DEBET  =
            "COALESCE(NULLIF(t.debit_ore, 0),  CAST(ROUND(t.debit  * 100) AS INTEGER))";

    /** Kredit i ören med REAL-fallback för transaktionsrader */
    private static final String RAD_KREDIT =
            "COALESCE(NULLIF(t.credit_ore, 0), CAST(ROUND(t.credit * 100) AS INTEGER))";

    /**
     * Summa av alla debetposter i ören för EN verifikation (korreleras mot v.id).
     * Per-rad CASE hanterar blandade lägen korrekt.
     */
    private static final String SUMMA_DEBET =
            "COALESCE((SELECT SUM(CASE WHEN debit_ore != 0 THEN debit_ore " +
                    "ELSE CAST(ROUND(debit * 100) AS INTEGER) END) " +
                    "FROM transactions t3 WHERE t3.verification_id = v.id), 0)";

    /** Summa av alla kreditposter i ören för EN verifikation */
    private static final String SUMMA_KREDIT =
            "COALESCE((SELECT SUM(CASE WHEN credit_ore != 0 THEN credit_ore " +
                    "ELSE CAST(ROUND(credit * 100) AS INTEGER) END) " +
                    "FROM transactions t4 WHERE t4.verification_id = v.id), 0)";

    // ─── 1. Ladda alla verifikationer ───────────────────────────

    public static ObservableList<Verification> loadVerifications(boolean ascending) throws SQLException {
        ObservableList<Verification> result = FXCollections.observableArrayList();
        // Only ASC or DESC can reach the SQL string, so concatenating it adds no caller text to
        // the query. The id is cast to INTEGER in ORDER BY so ordering is numeric, putting 10
        // after 9 rather than after 1 as text comparison would.
        String dir = ascending ? "ASC" : "DESC";

        // Attachment count and both totals come from subqueries correlated on v.id, so one row
        // comes back per verification, including those with no transactions, whose totals become 0
        // through the outer COALESCE because SUM over no rows is NULL. The totals decide per row:
        // a nonzero öre value is used, otherwise the REAL amount times 100 is rounded before the
        // cast, so 19,99 kr stored as a double becomes 1999 instead of being truncated to 1998.
        String sql = "SELECT v.id, v.date, v.description, v.attachment_path, v.comment, "
                + "(SELECT COUNT(*) FROM attachments a WHERE a.verification_id = v.id) AS attachment_count, "
                + SUMMA_DEBET + " AS total_debit_ore, "
                + SUMMA_KREDIT + " AS total_credit_ore "
                + "FROM verifications v "
                + "ORDER BY CAST(v.id AS INTEGER) " + dir;

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                Verification v = new Verification(
                        rs.getString("id"),
                        rs.getString("date"),
                        rs.getString("description"),
                        rs.getString("attachment_path"),
                        rs.getString("comment")
                );
                // The öre totals come straight from the subquery columns; no summing happens in
                // Java for the list.
                v.setAttachmentCount(rs.getInt("attachment_count"));
                v.setTotalDebitOre(rs.getLong("total_debit_ore"));
                v.setTotalCreditOre(rs.getLong("total_credit_ore"));
                result.add(v);
            }
        }
        return result;
    }

    /** Bekvämlighetsmetod med default fallande sort */
    public static ObservableList<Verification> loadVerifications() throws SQLException {
        // false means DESC, so the highest id comes first.
        return loadVerifications(false);
    }

    // ─── 2. Sök verifikationer ───────────────────────────────────

    /** Formaterar ett öre-uttryck som text "kr,öre" för LIKE-jämförelse. */
    private static String oreSomText(String oreExpr) {
        // Builds SQL that renders an öre expression as kronor and two-digit öre without thousands
        // grouping, e.g. 123450 becomes 1234,50 and 5 becomes 0,05. abs() drops the sign, so
        // -123450 renders the same and is found by the same search. The expression is pasted in
        // twice, so it must be a self-contained SQL expression.
        return "printf('%d,%02d', abs(" + oreExpr + ") / 100, abs(" + oreExpr + ") % 100)";
    }

    /**
     * Söker i id, datum, beskrivning, kommentar och kontonummer.
     *
     * Ser söktexten ut som ett belopp (blanksteg, även hårda mellanslag,
     * och ett avslutande "kr" ignoreras; punkt tolkas som decimalkomma)
     * matchas även radernas debet/kredit samt verifikationens totala
     * debet och kredit.
     */
    public static ObservableList<Verification> searchVerifications(String searchText, boolean ascending)
            throws SQLException {
        ObservableList<Verification> result = FXCollections.observableArrayList();
        // Only the free-text pattern is lower-cased; description and comment go through LOWER() in
        // SQL so matching ignores case there, while id, date and account number are compared as
        // plain text. A null searchText throws here.
        String pattern = "%" + searchText.toLowerCase() + "%";
        String dir = ascending ? "ASC" : "DESC";

        // Normalises amount-like input: all whitespace, including non-breaking and narrow spaces a
        // formatted amount may contain, is removed, a trailing kr in any case is cut, and a point
        // becomes a comma. Example: "1 234.50 kr" gives "1234,50", which passes the check below
        // and yields the pattern %1234,50%.
        String q = searchText.replaceAll("[\\s\\u00A0\\u202F\\u2007]+", "")
                .replaceAll("(?i)kr$", "").replace('.', ',');
        // Accepts digits with an optional comma and up to two decimals, so 12 and 12, qualify but
        // 12,505 or -12 do not; because the pattern is wrapped in %, 12 also matches 112,00 or
        // 3,12.
        boolean isAmount = q.matches("\\d+(,\\d{0,2})?");
        String amountPattern = isAmount ? ("%" + q + "%") : null;

        // Four extra conditions compare the rendered text of each row's debit and credit and of
        // the verification's totals. The row expressions use NULLIF so a zero öre column falls
        // back to its own REAL column, independently of the other side; the total expressions are
        // the same correlated subqueries as in the SELECT list.
        String beloppVillkor = isAmount
                ? "OR " + oreSomText(RAD_DEBET)  + " LIKE ? "
                + "OR " + oreSomText(RAD_KREDIT) + " LIKE ? "
                + "OR " + oreSomText(SUMMA_DEBET)  + " LIKE ? "
                + "OR " + oreSomText(SUMMA_KREDIT) + " LIKE ? "
                : "";

        // The LEFT JOIN yields one row per transaction so account numbers and row amounts can be
        // matched, and DISTINCT collapses them back to one row per verification. Verifications
        // without transactions still appear, since their joined columns are NULL, which only makes
        // the transaction conditions fail.
        String sql =
            "SELECT DISTINCT v.id, v.date, v.description, v.attachment_path, v.comment, " +
            "(SELECT COUNT(*) FROM attachments a WHERE a.verification_id = v.id) AS attachment_count, " +
            SUMMA_DEBET + " AS total_debit_ore, " + SUMMA_KREDIT + " AS total_credit_ore " +
            "FROM verifications v " +
            "LEFT JOIN transactions t ON v.id = t.verification_id " +
            "WHERE CAST(v.id AS TEXT) LIKE ? OR v.date LIKE ? OR LOWER(v.description) LIKE ? OR " +
            "LOWER(v.comment) LIKE ? OR " +
            "CAST(t.account_number AS TEXT) LIKE ? " +
            beloppVillkor +
            "ORDER BY CAST(v.id AS INTEGER) " + dir;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Placeholder order follows the SQL text: five free-text parameters first, then, only
            // when the amount conditions were appended, four amount parameters for row debit, row
            // credit, total debit and total credit. Adding a condition means shifting these
            // indexes.
            pstmt.setString(1, pattern);
            pstmt.setString(2, pattern);
            pstmt.setString(3, pattern);
            pstmt.setString(4, pattern);
            pstmt.setString(5, pattern);
            if (isAmount) {
                pstmt.setString(6, amountPattern);
                pstmt.setString(7, amountPattern);
                pstmt.setString(8, amountPattern);
                pstmt.setString(9, amountPattern);
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Rows are mapped exactly as in loadVerifications, so both lists carry the
                    // same fields.
                    Verification v = new Verification(
                            rs.getString("id"),
                            rs.getString("date"),
                            rs.getString("description"),
                            rs.getString("attachment_path"),
                            rs.getString("comment")
                    );
                    v.setAttachmentCount(rs.getInt("attachment_count"));
                    v.setTotalDebitOre(rs.getLong("total_debit_ore"));
                    v.setTotalCreditOre(rs.getLong("total_credit_ore"));
                    result.add(v);
                }
            }
        }
        return result;
    }

    public static ObservableList<Verification> searchVerifications(String searchText) throws SQLException {
        // Defaults to descending id order like loadVerifications().
        return searchVerifications(searchText, false);
    }

    // ─── 3. Hämta transaktioner för en verifikation ──────────────

    /**
     * Hämtar transaktionerna i ören och summerar. Läser *_ore-kolumnerna
     * först och faller tillbaka på REAL enbart om både debit_ore och
     * credit_ore är 0.
     */
    public static TransactionResult getTransactions(String verificationId) throws SQLException {
        // ORDER BY id keeps the rows in a stable order between calls.
        String sql = "SELECT account_number, debit, credit, debit_ore, credit_ore " +
                "FROM transactions WHERE verification_id = ? ORDER BY id";

        List<TransactionRowData> rows = new ArrayList<>();
        long sumDebet = 0;
        long sumKredit = 0;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, verificationId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int account = rs.getInt("account_number");
                    // getLong returns 0 for SQL NULL, so a missing öre value counts the same as a
                    // stored zero.
                    long debetOre  = rs.getLong("debit_ore");
                    long kreditOre = rs.getLong("credit_ore");

                    // Fallback: öre-kolumnerna är tomma, använd REAL-värdena
                    if (debetOre == 0 && kreditOre == 0) {
                        // The REAL columns are read only when both öre columns are zero, so a row
                        // with debit_ore 0 and credit_ore 5000 keeps debit 0 without consulting
                        // the REAL debit; the search SQL instead decides per column.
                        debetOre  = DatabaseManager.krToOre(rs.getDouble("debit"));
                        kreditOre = DatabaseManager.krToOre(rs.getDouble("credit"));
                    }

                    // Totals are summed from the resolved values, so they agree with the rows
                    // returned; rows 1250/0 and 0/1250 give totals 1250 and 1250.
                    sumDebet  += debetOre;
                    sumKredit += kreditOre;
                    rows.add(new TransactionRowData(account, debetOre, kreditOre));
                }
            }
        }
        return new TransactionResult(rows, sumDebet, sumKredit);
    }

    // ─── Bilagor (attachments) ──────────────────────────────────
    //
    // Flera filer per verifikation lagras i tabellen `attachments`.

    /** Enkel modell för en bilaga. */
    public static class Attachment {
        /**
         * Immutable holder filled from one attachments row; fileName is the display name given
         * when the attachment was added, not necessarily the last path segment.
         */
        public final int id;
        public final int verificationId;
        public final String filePath;
        public final String fileName;
        public final String addedDate;

        public Attachment(int id, int verificationId, String filePath, String fileName, String addedDate) {
            this.id = id;
            this.verificationId = verificationId;
            this.filePath = filePath;
            this.fileName = fileName;
            this.addedDate = addedDate;
        }
    }

    /** Lägger till en bilaga för en verifikation. */
    public static void addAttachment(String verificationId, String filePath, String displayName) throws SQLException {
        // added_date is set by SQLite's date('now'), which gives the current UTC date as
        // YYYY-MM-DD, not the caller's local date.
        String sql = "INSERT INTO attachments (verification_id, file_path, file_name, added_date) "
                + "VALUES (?, ?, ?, date('now'))";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, verificationId);
            pstmt.setString(2, filePath);
            pstmt.setString(3, displayName);
            pstmt.executeUpdate();
        }
        // Printed only after executeUpdate returned, since an exception leaves the try block
        // first.
        System.out.println("Attachment added for V" + verificationId + ": " + displayName);
    }

    /** Hämtar alla bilagor för en verifikation. */
    public static List<Attachment> getAttachments(String verificationId) throws SQLException {
        List<Attachment> result = new ArrayList<>();
        String sql = "SELECT id, verification_id, file_path, file_name, added_date "
                + "FROM attachments WHERE verification_id = ? ORDER BY id";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, verificationId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes one Attachment; an unknown verification id gives an empty
                    // list rather than an error.
                    result.add(new Attachment(
                            rs.getInt("id"),
                            rs.getInt("verification_id"),
                            rs.getString("file_path"),
                            rs.getString("file_name"),
                            rs.getString("added_date")));
                }
            }
        }
        return result;
    }

    /** Räknar hur många bilagor en verifikation har. */
    public static int getAttachmentCount(String verificationId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM attachments WHERE verification_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, verificationId);
            try (ResultSet rs = pstmt.executeQuery()) {
                // COUNT(*) yields one row even when nothing matches, so the 0 fallback only guards
                // an empty result set.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Tar bort en specifik bilaga. */
    public static void removeAttachment(int attachmentId) throws SQLException {
        String sql = "DELETE FROM attachments WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // Deleting an id that does not exist changes no rows and raises nothing; the message
            // below is printed either way.
            pstmt.setInt(1, attachmentId);
            pstmt.executeUpdate();
        }
        System.out.println("Attachment #" + attachmentId + " removed");
    }

    /** Tar bort alla bilagor en verifikation har. */
    public static void removeAllAttachments(String verificationId) throws SQLException {
        // Only attachment rows are deleted; this method does nothing with the files the stored
        // paths point to.
        String sql = "DELETE FROM attachments WHERE verification_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, verificationId);
            pstmt.executeUpdate();
        }
        System.out.println("All attachments removed from V" + verificationId);
    }

    /** Bakåtkompatibel: lägger till en ny bilaga (namnet avgörs från filsökvägen). */
    @Deprecated
    public static void saveAttachmentPath(String verificationId, String attachmentPath) throws SQLException {
        String fileName = attachmentPath;
        // Takes the later of the last slash and last backslash, so both path styles work:
        // C:\docs\kvitto.pdf gives kvitto.pdf; with neither separator both indexes are -1 and the
        // whole path becomes the name.
        int lastSlash = Math.max(attachmentPath.lastIndexOf('/'), attachmentPath.lastIndexOf('\\'));
        if (lastSlash >= 0) fileName = attachmentPath.substring(lastSlash + 1);
        addAttachment(verificationId, attachmentPath, fileName);
    }

    // ─── Spara kommentar separat ─────────────────────────────────

    public static void saveComment(String verificationId, String comment) throws SQLException {
        // An unknown id matches no row, so nothing is updated and no error is raised; the
        // confirmation is still printed.
        String sql = "UPDATE verifications SET comment = ? WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, comment);
            pstmt.setString(2, verificationId);
            pstmt.executeUpdate();
        }
        System.out.println("✓ Comment saved for V" + verificationId);
    }

    // ─── Annullera verifikation ──────────────────────────────────

    /**
     * Skapar en motpost och annullerar verifikationen.
     * Beloppen sparas både i REAL-kolumnerna och i *_ore-kolumnerna.
     */
    public static int annulVerification(String verificationIdString,
                                        String originalComment,
                                        String reason,
                                        LocalDate transactionDate) throws SQLException {

        // Both date checks run before a connection is opened, so if either rejects transactionDate
        // by throwing, nothing has been read or written.
        ensureYearNotClosed(transactionDate);
        se.syvolor.ledger.services.YearEndService.ensureNotFutureDate(transactionDate);

        try (Connection conn = DatabaseManager.getConnection()) {
            // Autocommit is off so the new verification and all its reversed rows commit together;
            // on an SQLException the rollback below discards a half-written reversal.
            conn.setAutoCommit(false);
            try {
                // 0. Skydd: fakturaverifikationer och systemgenererade verifikationer får inte annulleras
                {
                    // The guard reads the description inside the same transaction. A missing
                    // verification passes this check and is stopped by the empty-rows check
                    // further down.
                    String guardSql = "SELECT description FROM verifications WHERE id = ?";
                    try (PreparedStatement ps = conn.prepareStatement(guardSql)) {
                        ps.setString(1, verificationIdString);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                String desc = rs.getString("description");
                                if (desc != null && (desc.startsWith("Faktura ")
                                        || desc.startsWith("Betalning faktura ")
                                        || desc.startsWith("Annullering faktura ")
                                        || desc.startsWith("Annullering betalning faktura ")
                                        || desc.startsWith("Makulering faktura ")
                                        || desc.startsWith("Kreditfaktura ")
                                        || desc.startsWith("RUT-utbetalning faktura ")
                                        || desc.startsWith("ROT-utbetalning faktura "))) {
                                    throw new se.syvolor.ledger.utils.RegelBrott(
                                            Lang.get("ledger.annul.belongsToInvoice"));
                                }
                                // "Annullering av V" is the prefix this method writes for its own
                                // reversals, so a reversal cannot itself be reversed; year-end
                                // entries are blocked the same way.
                                if (desc != null && (desc.startsWith("Annullering av V") || desc.startsWith("Årsbokslut"))) {
                                    throw new se.syvolor.ledger.utils.RegelBrott(
                                            Lang.get("ledger.annul.systemGenerated"));
                                }
                            }
                        }
                    }
                }

                // 1. Hämta originaltransaktionerna i ören
                String fetchSql =
                        "SELECT account_number, debit, credit, debit_ore, credit_ore " +
                        "FROM transactions WHERE verification_id = ?";

                // Each entry is {account, debit öre, credit öre}; the account number travels as a
                // long and is cast back to int when inserted.
                List<long[]> original = new ArrayList<>(); // [account, debOre, credOre]
                try (PreparedStatement pstmt = conn.prepareStatement(fetchSql)) {
                    pstmt.setString(1, verificationIdString);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            long deb = rs.getLong("debit_ore");
                            long cre = rs.getLong("credit_ore");
                            // Same both-zero fallback as getTransactions, so the reversal uses
                            // exactly the amounts the ledger view shows.
                            if (deb == 0 && cre == 0) {
                                deb = DatabaseManager.krToOre(rs.getDouble("debit"));
                                cre = DatabaseManager.krToOre(rs.getDouble("credit"));
                            }
                            original.add(new long[]{rs.getInt("account_number"), deb, cre});
                        }
                    }
                }

                // A verification with no rows, or an id that does not exist, is rejected before a
                // new id is taken, so nothing is inserted.
                if (original.isEmpty()) {
                    throw new se.syvolor.ledger.utils.RegelBrott(
                            Lang.get("service.ledger.noTransactions", verificationIdString));
                }

                // 2. Ny verifikation som motbokar originalet
                int newId = DatabaseManager.getNextId(conn, "verifications");
                // The id comes from getNextId on this same connection, inside the open
                // transaction. The description embeds the original id, which is what the guard
                // recognises on a later attempt.
                String newVerSql = "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(newVerSql)) {
                    pstmt.setInt(1, newId);
                    pstmt.setString(2, transactionDate.toString());
                    pstmt.setString(3, "Annullering av V" + verificationIdString + ": " + reason);
                    // Double quotes are stripped from the original comment before it is prefixed;
                    // a null originalComment throws here, before the insert runs.
                    pstmt.setString(4, "Annullerad: " + originalComment.replace("\"", ""));
                    pstmt.executeUpdate();
                }

                // 3. Motsatta poster, sparade både som REAL och i *_ore
                String insertTx =
                        "INSERT INTO transactions " +
                        "(verification_id, account_number, description, debit, credit, debit_ore, credit_ore) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)";

                try (PreparedStatement pstmt = conn.prepareStatement(insertTx)) {
                    for (long[] row : original) {
                        // Example: an original row with debit 50000 and credit 0 becomes debit 0
                        // and credit 50000, so the two verifications net to zero on every account.
                        int accountNumber = (int) row[0];
                        long debitOre  = row[1];
                        long creditOre = row[2];
                        // Vänd sidorna: gammal kredit blir debet och tvärtom
                        pstmt.setInt   (1, newId);
                        pstmt.setInt   (2, accountNumber);
                        pstmt.setString(3, "Annullering V" + verificationIdString);
                        // REAL-kolumnerna
                        pstmt.setDouble(4, DatabaseManager.oreToKr(creditOre));  // debet = gammal kredit
                        pstmt.setDouble(5, DatabaseManager.oreToKr(debitOre));   // kredit = gammal debet
                        // Öre-kolumnerna
                        pstmt.setLong  (6, creditOre); // debit_ore = gammal kredit
                        pstmt.setLong  (7, debitOre);  // credit_ore = gammal debet
                        pstmt.executeUpdate();
                    }
                }

                // Commit happens only after every row is inserted; the original verification
                // itself is not modified and stays in the ledger.
                conn.commit();
                System.out.println("✔ Verification V" + verificationIdString + " annulled → V" + newId);
                return newId;

            } catch (SQLException e) {
                // Rolls back everything since autocommit was turned off, then rethrows so callers
                // see the original error; the outer try closes the connection.
                conn.rollback();
                throw e;
            }
        }
    }

    // ─── 5. Hämta kontonamn ──────────────────────────────────────

    public static String getAccountName(int accountNumber) {
        // The BAS chart lookup takes precedence; the ranges below are only used for numbers it
        // returns null for.
        BASAccount found = BASAccount.getAccount(accountNumber);
        if (found != null) return found.getAccountName();

        // Reserv: gissa kontogrupp utifrån nummerintervall
        if (accountNumber >= 1000 && accountNumber < 1300) return "Anläggningstillgångar";
        // Ranges are half-open, lower bound included and upper excluded, so 1300 is Lager, not
        // Anläggningstillgångar.
        if (accountNumber >= 1300 && accountNumber < 1500) return "Lager";
        if (accountNumber >= 1500 && accountNumber < 1700) return "Kundfordringar";
        // 1790 lies in the 1700 to 1899 gap, which no range covers, so it needs its own exact
        // test.
        if (accountNumber == 1790) return "RUT-fordran Skatteverket";
        if (accountNumber >= 1900 && accountNumber < 2000) return "Kassa och bank";
        if (accountNumber >= 2000 && accountNumber < 2100) return "Eget kapital";
        if (accountNumber >= 2400 && accountNumber < 2500) return "Leverantörsskulder";
        if (accountNumber >= 2600 && accountNumber < 2700) return "Skatteskulder";
        if (accountNumber >= 3000 && accountNumber < 4000) return "Intäkter";
        if (accountNumber >= 4000 && accountNumber < 5000) return "Handelsvaror";
        if (accountNumber >= 5000 && accountNumber < 6000) return "Lokalkostnader";
        if (accountNumber >= 6000 && accountNumber < 7000) return "Övriga kostnader";
        if (accountNumber >= 7000 && accountNumber < 8000) return "Personalkostnader";
        if (accountNumber >= 8000 && accountNumber < 8400) return "Finansiella intäkter";
        if (accountNumber >= 8400 && accountNumber < 8500) return "Finansiella kostnader";
        if (accountNumber >= 8500 && accountNumber < 8900) return "Extraordinära poster";
        // 8999 is tested before the 8900 to 8999 range that also contains it; swapping the two
        // lines would label it Bokslutsdispositioner.
        if (accountNumber == 8999) return "Årets resultat";
        if (accountNumber >= 8900 && accountNumber < 9000) return "Bokslutsdispositioner";
        // Anything unmatched, such as 2150, 9500, a number in the 1700 to 1899 gap other than
        // 1790, or a negative number, gets this generic label with its number.
        return "Konto " + accountNumber;
    }

    private static void ensureYearNotClosed(LocalDate d) throws java.sql.SQLException {
        // Hands the closed-year check for date d to YearEndService.kravAretOppet;
        // annulVerification calls it before opening its connection.
        se.syvolor.ledger.services.YearEndService.kravAretOppet(d);
    }
}
