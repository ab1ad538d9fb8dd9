/*
 * Holds a voucher header for table display: id, date, description, attachment path and comment as
 * string properties, plus an attachment count and debit and credit totals. The totals are whole
 * öre in longs and start at zero, like the count. The constructor takes none of these three, so
 * they must be set afterwards through the setters. hasAttachment reports true if the count is
 * positive or the path is non-empty.
 */
package se.syvolor.ledger.models;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Representerar en verifikation (kontering).
 */
public class Verification {
    private final StringProperty id;
    private final StringProperty date;
    private final StringProperty description;
    private final StringProperty attachmentPath;
    private final StringProperty comment;
    private final IntegerProperty attachmentCount;
    // öre
    private final LongProperty totalDebitOre;
    private final LongProperty totalCreditOre;

    public Verification(String id, String date, String description, String attachmentPath, String comment) {
        this.id = new SimpleStringProperty(id);
        this.date = new SimpleStringProperty(date);
        this.description = new SimpleStringProperty(description);
        // A null path or comment becomes an empty string, while id, date and description may stay
        // null.
        this.attachmentPath = new SimpleStringProperty(attachmentPath != null ? attachmentPath : "");
        this.comment = new SimpleStringProperty(comment != null ? comment : "");
        this.attachmentCount = new SimpleIntegerProperty(0);
        this.totalDebitOre = new SimpleLongProperty(0);
        this.totalCreditOre = new SimpleLongProperty(0);
    }
    
    // Property getters
    public StringProperty idProperty() { return id; }
    public StringProperty dateProperty() { return date; }
    public StringProperty descriptionProperty() { return description; }
    public StringProperty attachmentPathProperty() { return attachmentPath; }
    public StringProperty commentProperty() { return comment; }
    public IntegerProperty attachmentCountProperty() { return attachmentCount; }
    
    // Plain getters
    public String getId() { return id.get(); }
    public String getDate() { return date.get(); }
    public String getDescription() { return description.get(); }
    public String getAttachmentPath() { return attachmentPath.get(); }
    public String getComment() { return comment.get(); }
    public int getAttachmentCount() { return attachmentCount.get(); }
    // öre
    public long getTotalDebitOre() { return totalDebitOre.get(); }
    public long getTotalCreditOre() { return totalCreditOre.get(); }

    // Setters
    public void setComment(String comment) { this.comment.set(comment); }
    /**
     * A null path can be set here later; hasAttachment checks for null before testing for empty.
     */
    public void setAttachmentPath(String path) { this.attachmentPath.set(path); }
    public void setAttachmentCount(int count) { this.attachmentCount.set(count); }
    // öre
    public void setTotalDebitOre(long ore) { this.totalDebitOre.set(ore); }
    public void setTotalCreditOre(long ore) { this.totalCreditOre.set(ore); }

    public LongProperty totalDebitOreProperty() { return totalDebitOre; }
    public LongProperty totalCreditOreProperty() { return totalCreditOre; }
    
    public boolean hasAttachment() {
        // The count is checked first, but a non-empty path also counts, so a voucher with count 0
        // and a stored path still reports an attachment.
        if (attachmentCount.get() > 0) return true;
        return attachmentPath.get() != null && !attachmentPath.get().isEmpty();
    }
}
