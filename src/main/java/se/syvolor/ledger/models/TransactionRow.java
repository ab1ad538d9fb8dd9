/*
 * One debit/credit line of a voucher, held in JavaFX properties so a table can edit the account,
 * name and amounts in place. getNetAmount returns debit minus credit. isValid accepts a row only
 * if it has a positive account number and an amount on no more than one side.
 */
package se.syvolor.ledger.models;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Representerar en rad i en verifikation (debet/kredit).
 */
public class TransactionRow {
    private final IntegerProperty accountNumber;
    private final StringProperty accountName;
    private final DoubleProperty debit;
    private final DoubleProperty credit;
    
    /**
     * The default row has account 0 and both amounts zero, so it fails isValid until it is filled
     * in.
     */
    public TransactionRow() {
        this(0, "", 0.0, 0.0);
    }
    
    public TransactionRow(int accountNumber, String accountName, double debit, double credit) {
        this.accountNumber = new SimpleIntegerProperty(accountNumber);
        this.accountName = new SimpleStringProperty(accountName);
        this.debit = new SimpleDoubleProperty(debit);
        this.credit = new SimpleDoubleProperty(credit);
    }
    
    // Getters och Setters
    public int getAccountNumber() { return accountNumber.get(); }
    public void setAccountNumber(int accountNumber) { this.accountNumber.set(accountNumber); }
    public IntegerProperty accountNumberProperty() { return accountNumber; }
    
    public String getAccountName() { return accountName.get(); }
    public void setAccountName(String accountName) { this.accountName.set(accountName); }
    public StringProperty accountNameProperty() { return accountName; }
    
    public double getDebit() { return debit.get(); }
    public void setDebit(double debit) { this.debit.set(debit); }
    public DoubleProperty debitProperty() { return debit; }
    
    public double getCredit() { return credit.get(); }
    public void setCredit(double credit) { this.credit.set(credit); }
    public DoubleProperty creditProperty() { return credit; }
    
    /**
     * Returnerar nettoeffekten (debet - kredit)
     */
    public double getNetAmount() {
        // Example: debit 500.0 and credit 0.0 give 500.0; debit 0.0 and credit 200.0 give -200.0.
        return getDebit() - getCredit();
    }
    
    /**
     * Kontrollerar om raden har giltiga värden
     */
    public boolean isValid() {
        // Måste ha kontonummer och minst ett värde
        if (getAccountNumber() <= 0) return false;
        // Rejects only when both sides are strictly positive.
        if (getDebit() > 0 && getCredit() > 0) return false; // Både debet OCH kredit
        // Uses a 0.001 tolerance instead of exact zero, so tiny floating-point leftovers count as
        // empty; 0.0004 on both sides is rejected.
        if (Math.abs(getDebit()) < 0.001 && Math.abs(getCredit()) < 0.001) return false; // Båda noll
        
        return true;
    }
}
