/*
 * Builds an account statement for one account and date range from the transactions and
 * verifications tables. getAccountStatement first sums every row dated before the start date into
 * an opening balance. It then reads the rows inside the range in date and id order and adds each
 * row's debit minus credit to a running balance, held in öre as a long. A nonzero opening balance
 * becomes the first statement row, and the final running balance becomes the statement total.
 * AccountStatement and Transaction are immutable holders of the result, and account names come
 * from getAccountName.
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
import se.syvolor.ledger.models.BASAccount;

/**
 * Service för att generera kontoutdrag
 */
public class AccountStatementService {
    
    /**
     * Result of getAccountStatement. The name is resolved once, in the constructor, through
     * getAccountName, so it reflects BASAccount at the moment the statement is built.
     */
    public static class AccountStatement {
        private final int accountCode;
        private final String accountName;
        private final LocalDate startDate;
        private final LocalDate endDate;
        private final List<Transaction> transactions;
        private final double balance;
        
        public AccountStatement(int accountCode, LocalDate startDate, LocalDate endDate,
                               List<Transaction> transactions, double balance) {
            this.accountCode = accountCode;
            this.accountName = AccountStatementService.getAccountName(accountCode);
            this.startDate = startDate;
            this.endDate = endDate;
            this.transactions = transactions;
            this.balance = balance;
        }
        
        public int getAccountCode() { return accountCode; }
        public String getAccountName() { return accountName; }
        public LocalDate getStartDate() { return startDate; }
        public LocalDate getEndDate() { return endDate; }
        public List<Transaction> getTransactions() { return transactions; }
        public double getBalance() { return balance; }
    }
    
    /**
     * One statement row. Amount is this row's debit minus credit, and balance is the running total
     * after it; both are already converted by DatabaseManager.oreToKr. Date stays the text read
     * from the database.
     */
    public static class Transaction {
        private final int verificationId;
        private final String date;
        private final String description;
        private final double amount;
        private final double balance;
        
        public Transaction(int verificationId, String date, String description,
                          double amount, double balance) {
            this.verificationId = verificationId;
            this.date = date;
            this.description = description;
            this.amount = amount;
            this.balance = balance;
        }
        
        public int getVerificationId() { return verificationId; }
        public String getDate() { return date; }
        public String getDescription() { return description; }
        public double getAmount() { return amount; }
        public double getBalance() { return balance; }
    }
    
    /**
     * Genererar kontoutdrag för specifikt konto.
     * Använder _ore-kolumnerna, med de gamla REAL-kolumnerna som reserv.
     */
    public static AccountStatement getAccountStatement(int accountCode,
                                                       LocalDate startDate,
                                                       LocalDate endDate) throws SQLException {
        List<Transaction> transactions = new ArrayList<>();
        // Kept in öre as a long so repeated additions do not pick up floating rounding; it is
        // converted only when each Transaction is created.
        long runningBalanceOre = 0;

        // Räkna ut ingående balans (allt FÖRE startDate)
        String balanceSql = """
            SELECT
                SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                    THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) as total_debit_ore,
                SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                    THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END) as total_credit_ore
            FROM transactions t
            JOIN verifications v ON t.verification_id = v.id
            WHERE t.account_number = ? AND v.date < ?
        """;
        
        // Each row picks its öre values by a per-row rule. If either debit_ore or credit_ore is
        // nonzero, both come from the öre columns; otherwise both come from the REAL columns times
        // 100, rounded. So debit 150.25, with both öre columns 0, counts as 15025. The date filter
        // compares strings, so it follows date order only when v.date holds the same yyyy-MM-dd
        // text that LocalDate.toString produces.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(balanceSql)) {
            
            stmt.setInt(1, accountCode);
            stmt.setString(2, startDate.toString());
            
            try (ResultSet rs = stmt.executeQuery()) {
                // An aggregate without GROUP BY returns one row even with no matches. SUM is then
                // NULL and getLong reads it as 0, so an account with no earlier rows starts at
                // zero.
                if (rs.next()) {
                    long debitOre = rs.getLong("total_debit_ore");
                    long creditOre = rs.getLong("total_credit_ore");
                    runningBalanceOre = debitOre - creditOre;
                }
            }
        }
        
        // Hämta transaktioner för perioden
        String transSql = """
            SELECT v.id, v.date, v.description,
                CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                    THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END as debit_ore_val,
                CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                    THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END as credit_ore_val
            FROM transactions t
            JOIN verifications v ON t.verification_id = v.id
            WHERE t.account_number = ? AND v.date >= ? AND v.date <= ?
            ORDER BY v.date ASC, v.id ASC
        """;
        
        // Opens a second connection, since the first was closed by its own try block. The range is
        // inclusive at both ends and sorted by date, then verification id, so rows on the same day
        // get a fixed order for the running balance.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(transSql)) {
            
            stmt.setInt(1, accountCode);
            stmt.setString(2, startDate.toString());
            stmt.setString(3, endDate.toString());
            
            try (ResultSet rs = stmt.executeQuery()) {
                // Lägg till ingående balans om den finns
                if (runningBalanceOre != 0) {
                    transactions.add(new Transaction(0, startDate.toString(),
                        "Ingående balans", DatabaseManager.oreToKr(runningBalanceOre),
                        DatabaseManager.oreToKr(runningBalanceOre)));
                }
                
                while (rs.next()) {
                    int verId = rs.getInt("id");
                    String date = rs.getString("date");
                    String desc = rs.getString("description");
                    
                    long debitOre = rs.getLong("debit_ore_val");
                    long creditOre = rs.getLong("credit_ore_val");
                    
                    // Debit raises and credit lowers the balance. From an opening 100000 öre, a
                    // row with credit 25000 gives amount -25000 and a running balance of 75000.
                    long amountOre = debitOre - creditOre;
                    runningBalanceOre += amountOre;
                    
                    transactions.add(new Transaction(verId, date, desc,
                        DatabaseManager.oreToKr(amountOre),
                        DatabaseManager.oreToKr(runningBalanceOre)));
                }
            }
        }
        
        // The total is the running balance after the last row, opening balance included, so with
        // no rows in range it equals the opening balance.
        return new AccountStatement(accountCode, startDate, endDate, transactions, DatabaseManager.oreToKr(runningBalanceOre));
    }
    
    /**
     * Looks the code up in BASAccount first and uses its name when one is found. Only when that
     * lookup returns null does the switch apply: 1790 and 8999 get fixed names, and any other
     * code, say 4711, becomes "Konto 4711".
     */
    public static String getAccountName(int accountCode) {
        BASAccount account = BASAccount.getAccount(accountCode);
        if (account != null) {
            return account.getAccountName();
        }
        
        return switch (accountCode) {
            case 1790 -> "Fordran RUT";
            case 8999 -> "Årets resultat (bokslut)";
            default -> "Konto " + accountCode;
        };
    }
}
