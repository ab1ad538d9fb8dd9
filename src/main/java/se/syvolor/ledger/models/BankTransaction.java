/*
 * Holds one parsed bank-statement line as a mutable bean: the date, the text, a signed amount and
 * the running balance. It also has matching and account-suggestion fields, which stay empty until
 * other code fills them in through the setters. A new instance starts with match type NONE and
 * selected set to true, so it is unmatched but included. The amount is a double in kronor and goes
 * through Money.krFromKr both for display and in toString.
 */
package se.syvolor.ledger.models;

import java.time.LocalDate;

import se.syvolor.ledger.utils.Money;

/**
 * Representerar en banktransaktion från bankutdrag.
 */
public class BankTransaction {
    
    /**
     * The possible match states; every new instance starts at NONE and keeps it until setMatchType
     * is called.
     */
    public enum MatchType {
        AUTO,       // Automatisk matchning
        SUGGESTED,  // Förslag
        NONE        // Ingen matchning
    }
    
    private LocalDate date;
    private String description;
    /**
     * The sign carries the direction, and isIncoming relies on it: -250.0 is an outgoing payment
     * and 250.0 an incoming one.
     */
    private double amount;          // Positivt = inbetalning, negativt = utbetalning
    private double balance;         // Kontosaldo efter transaktionen
    private String rawLine;         // Originalrad
    
    // Matchning
    private MatchType matchType = MatchType.NONE;
    /**
     * Meant to be filled in along with matchType when the transaction is linked to an invoice; it
     * stays null otherwise.
     */
    private String matchedInvoiceId;
    private String matchedInvoiceCustomer;
    
    // Kontoförslag
    private String suggestedAccountCode;
    private String suggestedAccountName;
    
    // Bearbetningsstatus
    private boolean selected = true;
    
    /**
     * Leaves date, description and rawLine null and both amounts at 0.0; callers fill the fields
     * through the setters.
     */
    public BankTransaction() {}
    
    public BankTransaction(LocalDate date, String description, double amount, double balance) {
        this.date = date;
        this.description = description;
        this.amount = amount;
        this.balance = balance;
    }
    
    // Getters och Setters
    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    
    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
    
    public String getRawLine() { return rawLine; }
    public void setRawLine(String rawLine) { this.rawLine = rawLine; }
    
    public MatchType getMatchType() { return matchType; }
    public void setMatchType(MatchType matchType) { this.matchType = matchType; }
    
    public String getMatchedInvoiceId() { return matchedInvoiceId; }
    public void setMatchedInvoiceId(String matchedInvoiceId) { this.matchedInvoiceId = matchedInvoiceId; }
    
    public String getMatchedInvoiceCustomer() { return matchedInvoiceCustomer; }
    public void setMatchedInvoiceCustomer(String matchedInvoiceCustomer) { this.matchedInvoiceCustomer = matchedInvoiceCustomer; }
    
    public String getSuggestedAccountCode() { return suggestedAccountCode; }
    public void setSuggestedAccountCode(String suggestedAccountCode) { this.suggestedAccountCode = suggestedAccountCode; }
    
    public String getSuggestedAccountName() { return suggestedAccountName; }
    public void setSuggestedAccountName(String suggestedAccountName) { this.suggestedAccountName = suggestedAccountName; }
    
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    
    /**
     * The test is strictly greater than zero, so an amount of 0.0 returns false, the same as an
     * outgoing payment.
     */
    public boolean isIncoming() { return amount > 0; }
    
    public String getFormattedAmount() {
        return Money.krFromKr(amount);
    }
    
    @Override
    public String toString() {
        // Prints date, description and formatted amount separated by " | "; a null date or
        // description is printed as the text "null".
        return String.format("%s | %s | %s", date, description, getFormattedAmount());
    }
}
