/*
 * Holds one invoice for a JavaFX table: seven string properties that the table cells bind to, plus
 * plain fields for RUT/ROT deduction amounts and status flags. The total is stored as text, and
 * the kronor constructor converts its double through Money.amountFromKr before delegating to the
 * string constructor. Status is a free string. The isPaid, isUnpaid, isCancelled and
 * isCreditInvoice helpers compare it case-insensitively against fixed Swedish words, so any other
 * status text makes all four return false.
 */
package se.syvolor.ledger.models;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import se.syvolor.ledger.utils.Money;

public class Invoice {
    /**
     * The property objects are final and only their values change, so a binding made once to a
     * table column stays valid for the life of the invoice.
     */
    private final StringProperty id;
    private final StringProperty customer;
    private final StringProperty address;
    private final StringProperty description;
    private final StringProperty date;
    private final StringProperty total;
    private final StringProperty status;
    
    // RUT/ROT och skattemetadata
    private double rutDeduction = 0.0;
    /**
     * Deductions default to 0.0 and flags to false. Nothing here ties hasRut or hasRot to the
     * deduction amounts, so callers must keep them consistent.
     */
    private double rotDeduction = 0.0;
    private boolean sentToCustomer = false;
    private boolean hasRut = false;
    private boolean hasRot = false;
    private boolean rutPaid = false;
    private boolean rotPaid = false;
    /**
     * This flag is separate from the status text, and isCreditInvoice reads the status instead, so
     * the two can disagree.
     */
    private boolean credited = false;
    
    public Invoice(String id, String customer, String address, 
                   String description, String date, String total, String status) {
        this.id = new SimpleStringProperty(id);
        this.customer = new SimpleStringProperty(customer);
        // Only the address is normalised: a null address becomes an empty string, while the other
        // arguments are stored as given, null included.
        this.address = new SimpleStringProperty(address != null ? address : "");
        this.description = new SimpleStringProperty(description);
        this.date = new SimpleStringProperty(date);
        this.total = new SimpleStringProperty(total);
        this.status = new SimpleStringProperty(status);
    }

    /** Konstruktor med totalbeloppet i kronor. */
    public Invoice(String id, String customer, String address,
                   String description, String date, double totalKr, String status) {
        // Delegates to the string constructor, so the total is kept only in the text form that
        // Money.amountFromKr produces.
        this(id, customer, address, description, date, Money.amountFromKr(totalKr), status);
    }
    
    // Property getters (för TableView binding)
    public StringProperty idProperty() { return id; }
    public StringProperty customerProperty() { return customer; }
    public StringProperty addressProperty() { return address; }
    public StringProperty descriptionProperty() { return description; }
    public StringProperty dateProperty() { return date; }
    public StringProperty totalProperty() { return total; }
    public StringProperty statusProperty() { return status; }
    
    // Plain getters
    public String getId() { return id.get(); }
    public String getCustomer() { return customer.get(); }
    public String getAddress() { return address.get(); }
    public String getDescription() { return description.get(); }
    public String getDate() { return date.get(); }
    public String getTotal() { return total.get(); }
    public String getStatus() { return status.get(); }
    
    // RUT/ROT getters/setters
    public double getRutDeduction() { return rutDeduction; }
    public void setRutDeduction(double rutDeduction) { this.rutDeduction = rutDeduction; }
    
    public double getRotDeduction() { return rotDeduction; }
    public void setRotDeduction(double rotDeduction) { this.rotDeduction = rotDeduction; }
    
    public boolean isSentToCustomer() { return sentToCustomer; }
    public void setSentToCustomer(boolean sentToCustomer) { this.sentToCustomer = sentToCustomer; }
    
    public boolean hasRut() { return hasRut; }
    public void setHasRut(boolean hasRut) { this.hasRut = hasRut; }
    
    public boolean hasRot() { return hasRot; }
    public void setHasRot(boolean hasRot) { this.hasRot = hasRot; }

    // Status-spårning
    public boolean isRutPaid() { return rutPaid; }
    public void setRutPaid(boolean rutPaid) { this.rutPaid = rutPaid; }
    public boolean isRotPaid() { return rotPaid; }
    public void setRotPaid(boolean rotPaid) { this.rotPaid = rotPaid; }
    public boolean isCredited() { return credited; }
    public void setCredited(boolean credited) { this.credited = credited; }

    // Status setter
    public void setStatus(String status) {
        // Status is the only property with a plain setter; any other value can only be changed
        // through its property object.
        this.status.set(status);
    }
    
    // Helper metoder
    public boolean isPaid() {
        // Calling equalsIgnoreCase on the literal means a null status gives false instead of a
        // NullPointerException, and "BETALD" matches as well.
        return "Betald".equalsIgnoreCase(status.get());
    }
    
    public boolean isUnpaid() {
        return "Obetald".equalsIgnoreCase(status.get());
    }
    
    public boolean isCancelled() {
        return "Makulerad".equalsIgnoreCase(status.get());
    }
    
    public boolean isCreditInvoice() {
        return "Kreditfaktura".equalsIgnoreCase(status.get());
    }
}
