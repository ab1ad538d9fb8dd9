/*
 * Models one invoice line whose totals are derived from its inputs. Quantity times unit price
 * gives the net total, that times the VAT rate gives the VAT, and net plus VAT gives the gross
 * total. The three results are properties computed in the constructor and recomputed by listeners
 * whenever quantity, unit price or VAT rate changes, so bound UI cells follow along. unitPrice is
 * always treated as excluding VAT; priceIncludesVat only changes which figure the display getters
 * return. The no-arg constructor takes its VAT rate from FiscalConstants.current().
 */
package se.syvolor.ledger.models;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.utils.Money;

/**
 * Representerar en rad på en faktura med automatisk momsberäkning.
 */
public class InvoiceRow {
    private final IntegerProperty id;
    private final IntegerProperty invoiceId;
    private final StringProperty description;
    private final DoubleProperty quantity;
    private final DoubleProperty unitPrice;
    /**
     * A fraction, not a percent: 0.25 means 25 %, because calculateVATAmount multiplies by it and
     * getDisplayUnitPrice uses 1.0 + rate.
     */
    private final DoubleProperty vatRate;
    private final BooleanProperty rutEligible;
    private final BooleanProperty rotEligible;
    /**
     * Set only through the constructor or its property object, and it never enters the computed
     * totals.
     */
    private final BooleanProperty priceIncludesVat;
    
    // Beräknade värden (read-only)
    private final DoubleProperty totalExclVAT;
    private final DoubleProperty vatAmount;
    private final DoubleProperty totalInclVAT;
    
    public InvoiceRow() {
        // An empty row: quantity 1, price 0.0, the current default VAT rate, no RUT/ROT and a
        // price that excludes VAT.
        this(0, 0, "", 1.0, 0.0, FiscalConstants.current().defaultVatRate(), false, false);
    }
    
    public InvoiceRow(int id, int invoiceId, String description, 
                     double quantity, double unitPrice, double vatRate) {
        this(id, invoiceId, description, quantity, unitPrice, vatRate, false, false);
    }
    
    public InvoiceRow(int id, int invoiceId, String description, 
                     double quantity, double unitPrice, double vatRate, boolean rutEligible) {
        this(id, invoiceId, description, quantity, unitPrice, vatRate, rutEligible, false);
    }
    
    public InvoiceRow(int id, int invoiceId, String description, 
                     double quantity, double unitPrice, double vatRate, 
                     boolean rutEligible, boolean rotEligible) {
        this(id, invoiceId, description, quantity, unitPrice, vatRate, rutEligible, rotEligible, false);
    }
    
    /**
     * Every shorter constructor chains here, passing false for each flag it lacks.
     */
    public InvoiceRow(int id, int invoiceId, String description, 
                     double quantity, double unitPrice, double vatRate, 
                     boolean rutEligible, boolean rotEligible, boolean priceIncludesVat) {
        this.id = new SimpleIntegerProperty(id);
        this.invoiceId = new SimpleIntegerProperty(invoiceId);
        this.description = new SimpleStringProperty(description);
        this.quantity = new SimpleDoubleProperty(quantity);
        this.unitPrice = new SimpleDoubleProperty(unitPrice);
        this.vatRate = new SimpleDoubleProperty(vatRate);
        this.rutEligible = new SimpleBooleanProperty(rutEligible);
        this.rotEligible = new SimpleBooleanProperty(rotEligible);
        this.priceIncludesVat = new SimpleBooleanProperty(priceIncludesVat);
        
        // Beräkna värden
        this.totalExclVAT = new SimpleDoubleProperty(calculateTotalExclVAT());
        this.vatAmount = new SimpleDoubleProperty(calculateVATAmount());
        this.totalInclVAT = new SimpleDoubleProperty(calculateTotalInclVAT());
        
        // Lyssna på ändringar och uppdatera beräkningar
        this.quantity.addListener((obs, old, newVal) -> recalculate());
        this.unitPrice.addListener((obs, old, newVal) -> recalculate());
        this.vatRate.addListener((obs, old, newVal) -> recalculate());
    }
    
    /**
     * Each calculate method reads the inputs directly, so the values don't depend on this order. A
     * listener on totalExclVAT does run before vatAmount and totalInclVAT are updated, though.
     */
    private void recalculate() {
        totalExclVAT.set(calculateTotalExclVAT());
        vatAmount.set(calculateVATAmount());
        totalInclVAT.set(calculateTotalInclVAT());
    }
    
    private double calculateTotalExclVAT() {
        return quantity.get() * unitPrice.get();
    }
    
    /**
     * Example: quantity 2, price 100.0 and rate 0.25 give net 200.0, VAT 50.0 and gross 250.0.
     */
    private double calculateVATAmount() {
        return calculateTotalExclVAT() * vatRate.get();
    }
    
    private double calculateTotalInclVAT() {
        return calculateTotalExclVAT() + calculateVATAmount();
    }
    
    // Getters och Setters
    public int getId() { return id.get(); }
    public void setId(int id) { this.id.set(id); }
    public IntegerProperty idProperty() { return id; }
    
    public int getInvoiceId() { return invoiceId.get(); }
    public void setInvoiceId(int invoiceId) { this.invoiceId.set(invoiceId); }
    public IntegerProperty invoiceIdProperty() { return invoiceId; }
    
    public String getDescription() { return description.get(); }
    public void setDescription(String description) { this.description.set(description); }
    public StringProperty descriptionProperty() { return description; }
    
    public double getQuantity() { return quantity.get(); }
    public void setQuantity(double quantity) { this.quantity.set(quantity); }
    public DoubleProperty quantityProperty() { return quantity; }

    /** Antal avrundat till heltal. */
    public int getQuantityInt() { return (int) Math.round(quantity.get()); }
    
    public double getUnitPrice() { return unitPrice.get(); }
    public void setUnitPrice(double unitPrice) { this.unitPrice.set(unitPrice); }
    public DoubleProperty unitPriceProperty() { return unitPrice; }
    
    public double getVatRate() { return vatRate.get(); }
    public void setVatRate(double vatRate) { this.vatRate.set(vatRate); }
    public DoubleProperty vatRateProperty() { return vatRate; }
    
    public boolean isRutEligible() { return rutEligible.get(); }
    public void setRutEligible(boolean rutEligible) { this.rutEligible.set(rutEligible); }
    public BooleanProperty rutEligibleProperty() { return rutEligible; }
    
    public boolean isRotEligible() { return rotEligible.get(); }
    public void setRotEligible(boolean rotEligible) { this.rotEligible.set(rotEligible); }
    public BooleanProperty rotEligibleProperty() { return rotEligible; }
    
    public boolean isPriceIncludesVat() { return priceIncludesVat.get(); }
    public BooleanProperty priceIncludesVatProperty() { return priceIncludesVat; }
    
    /**
     * Hämtar enhetspriset som det ska visas i UI.
     * Om priceIncludesVat=true, returnera priset inklusive moms.
     * Annars returnera priset exklusive moms.
     */
    public double getDisplayUnitPrice() {
        // Example: a stored price of 100.0 at rate 0.25 shows as 125.0 when the flag is true; the
        // stored price stays 100.0.
        return priceIncludesVat.get() 
            ? unitPrice.get() * (1.0 + vatRate.get())
            : unitPrice.get();
    }
    
    /**
     * Hämtar totalsumman för raden som ska visas i UI.
     * Om priceIncludesVat=true, returnera totalen inklusive moms.
     * Annars returnera totalen exklusive moms.
     */
    public double getDisplayTotal() {
        // Reads the stored computed properties, which the listeners keep current, instead of
        // recomputing.
        return priceIncludesVat.get() 
            ? getTotalInclVAT()
            : getTotalExclVAT();
    }
    
    // Beräknade värden (read-only)
    public double getTotalExclVAT() { return totalExclVAT.get(); }
    public ReadOnlyDoubleProperty totalExclVATProperty() { return totalExclVAT; }
    
    public double getVatAmount() { return vatAmount.get(); }
    public ReadOnlyDoubleProperty vatAmountProperty() { return vatAmount; }
    
    public double getTotalInclVAT() { return totalInclVAT.get(); }
    public ReadOnlyDoubleProperty totalInclVATProperty() { return totalInclVAT; }
    
    /**
     * Hjälpmetod för att visa momssats som procentsträng
     */
    public String getVatRatePercent() {
        return Money.percent(vatRate.get());
    }
    
    /**
     * Kontrollerar om raden har giltiga värden
     */
    public boolean isValid() {
        // Quantity must be positive, but the price only has to be non-zero, so negative prices
        // pass. A description that is null, empty or whitespace-only fails.
        return description.get() != null && !description.get().trim().isEmpty() &&
               quantity.get() > 0 &&
               unitPrice.get() != 0;
    }
    
    @Override
    public String toString() {
        // Shows the unit price excluding VAT next to the line total including VAT.
        return String.format("%s × %s @ %s = %s (inkl. %s moms)",
            Money.qty(quantity.get()),
            getDescription(),
            Money.krFromKr(getUnitPrice()),
            Money.krFromKr(getTotalInclVAT()),
            getVatRatePercent());
    }
}
