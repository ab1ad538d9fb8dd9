/*
 * Builds and runs a modal JavaFX window for composing a multi-row invoice. In it the user picks a
 * customer, dates, payment terms and reverse charge, then saves the invoice through
 * InvoiceCreationService or saves the rows as a template. The constructor assembles every control
 * once, and show blocks until the window closes, then reports whether an invoice was stored. The
 * shared rows list is the hub: the row dialog, template loading and the reverse-charge toggle
 * change it, and its listener reruns updateSummary. updateSummary totals VAT and previews RUT/ROT
 * deductions from the customer's yearly usage. saveInvoice repeats the same sums so the stored
 * deductions match the preview, and it asks for fiscal-rule confirmation before writing.
 */
package se.syvolor.ledger.ui.dialogs;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Customer;
import se.syvolor.ledger.models.InvoiceRow;
import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.models.fiscal.FiscalRuleSet;
import se.syvolor.ledger.services.CustomerService;
import se.syvolor.ledger.services.InvoiceCreationService;
import se.syvolor.ledger.services.InvoiceTemplateService;
import se.syvolor.ledger.services.RecurringInvoiceService;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.ROTCalculator;
import se.syvolor.ledger.utils.RUTCalculator;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Dialog för att skapa fakturor med flera rader.
 * Stödjer RUT- och ROT-avdrag, förhandsvisning av fakturanummer och fakturamallar.
 */
public class AdvancedInvoiceDialog {

    /**
     * The single top-level window, created in createDialog. The cancel button closes it, and so
     * does a successful save; show blocks on it.
     */
    private Stage dialog;
    /**
     * Becomes true only after InvoiceCreationService.createInvoice returns without an
     * SQLException; show returns this flag once the window has closed.
     */
    private boolean saved = false;
    
    // Customer
    private ComboBox<Customer> customerCombo;
    private Button newCustomerBtn;
    
    // Dates and Terms
    private DatePicker datePicker;
    /**
     * Holds localized labels rather than day counts; updateDueDate turns the selected label into a
     * number of days by searching it for digits.
     */
    private ComboBox<String> paymentTermsCombo;
    /**
     * Also carries the due date into saveInvoice, which parses this text back with
     * LocalDate.parse, so it must keep the ISO text written by LocalDate.toString.
     */
    private Label dueDateLabel;
    
    // Rows table
    private TableView<InvoiceRow> rowsTable;
    /**
     * The one list behind the table, the summary, the save and the template; it is created in
     * createRowsTable, and any add, remove or clear reruns updateSummary through its listener.
     */
    private ObservableList<InvoiceRow> rows;
    // Förval för "Inkl moms" när radtilläggsdialogen öppnas.
    // Sätts till false när en företagskund väljs.
    private boolean defaultPriceIncludesVat = true;

    // VAT reverse charge
    private CheckBox reverseChargeCheckBox;

    // Summary
    private Label subtotalLabel;
    private Label vatLabel;
    private Label totalLabel;
    /**
     * The RUT and ROT labels live inside the deduction box, which is visible only while the
     * selected customer has a personal number.
     */
    private Label rutDeductionLabel;
    private Label rotDeductionLabel;
    private Label customerPaymentLabel;
    private Label taxAgencyPaymentLabel;

    /**
     * All controls are built here, including database reads for the next invoice number and the
     * customer list, so constructing the object already touches the database even if show is never
     * called.
     */
    public AdvancedInvoiceDialog() {
        createDialog();
    }

    /**
     * Builds the scene top to bottom: a header with the buttons, then the customer, date,
     * reverse-charge, row, summary and deduction sections inside a scroll pane. Each field is
     * assigned before the listeners that read it can fire.
     */
    private void createDialog() {
        dialog = new Stage();
        Dialogs.forbered(dialog);
        dialog.setTitle(Lang.get("invoice.title"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        // The window size is fixed here and made non-resizable further down, so tall content
        // relies on the scroll pane's vertical bar.
        dialog.setWidth(980);
        dialog.setHeight(1000);

        VBox root = new VBox();
        root.getStyleClass().addAll("dialog-background", "invoice-dialog-layout");

        // === HEADER ===
        VBox header = new VBox();
        header.getStyleClass().addAll("page-header-blue", "invoice-dialog-header");

        HBox headerRow = new HBox();
        headerRow.getStyleClass().add("invoice-header-row");
        headerRow.setAlignment(Pos.CENTER_LEFT);

        VBox titleBox = new VBox();
        titleBox.getStyleClass().add("dialog-header");
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        Label headerTitle = new Label(Lang.get("invoice.heading"));
        headerTitle.getStyleClass().add("invoice-header-title");

        // Förhandsvisa fakturanumret så användaren ser vilket nummer som tilldelas.
        int previewNumber = InvoiceCreationService.peekNextInvoiceNumber();
        Label subtitle = new Label(Lang.get("invoice.subtitle"));
        subtitle.getStyleClass().add("page-header-subtitle");

        // The number is read once at construction and the badge is never refreshed while the
        // window stays open.
        Label invNumberBadge = new Label(Lang.get("invoice.badge", String.valueOf(previewNumber)));
        invNumberBadge.getStyleClass().add("invoice-badge");

        titleBox.getChildren().addAll(headerTitle, subtitle, invNumberBadge);

        // Knappar i headern
        HBox buttons = new HBox();
        buttons.getStyleClass().add("view-button-bar");
        buttons.setAlignment(Pos.CENTER_RIGHT);

        Button saveTemplateBtn = new Button(Lang.get("invoice.saveTemplateBtn"));
        saveTemplateBtn.getStyleClass().add("btn-header-ghost");
        // Saving a template leaves this window open, so the same rows can still be saved as an
        // invoice afterwards.
        saveTemplateBtn.setOnAction(e -> saveAsTemplate());

        Button cancelBtn = new Button(Lang.get("invoice.cancelBtn"));
        cancelBtn.getStyleClass().add("btn-header-ghost");
        cancelBtn.setOnAction(e -> dialog.close());

        Button saveBtn = new Button(Lang.get("invoice.saveBtn"));
        saveBtn.getStyleClass().add("btn-header-primary");
        // saveInvoice returns early on any validation failure or a cancelled confirmation, and the
        // window then stays open with its input intact.
        saveBtn.setOnAction(e -> saveInvoice());

        buttons.getChildren().addAll(saveTemplateBtn, cancelBtn, saveBtn);
        headerRow.getChildren().addAll(titleBox, buttons);
        header.getChildren().add(headerRow);

        // === CONTENT ===
        VBox content = new VBox();
        content.getStyleClass().add("invoice-dialog-content");

        // Kund
        Label customerLabel = new Label(Lang.get("invoice.customerSection"));
        customerLabel.getStyleClass().add("section-header");

        HBox customerBox = new HBox();
        customerBox.getStyleClass().addAll("section-box", "invoice-customer-row");
        customerBox.setAlignment(Pos.CENTER_LEFT);
        
        Label customerSelectLabel = new Label(Lang.get("invoice.customerLabel"));
        customerSelectLabel.getStyleClass().add("label-bold");
        
        customerCombo = new ComboBox<>();
        customerCombo.setPromptText(Lang.get("invoice.customerPrompt"));
        customerCombo.setPrefWidth(300);
        // Must run after customerCombo exists, because the first call installs the items,
        // converter, cell factory and filter listeners on it.
        loadCustomers();
        
        newCustomerBtn = new Button(Lang.get("invoice.newCustomerBtn"));
        newCustomerBtn.getStyleClass().add("btn-secondary");
        newCustomerBtn.setOnAction(e -> showNewCustomerDialog());
        
        Button manageCustomersBtn = new Button(Lang.get("invoice.manageCustomersBtn"));
        manageCustomersBtn.getStyleClass().add("btn-secondary");
        manageCustomersBtn.setOnAction(e -> showCustomerManager());
        
        customerBox.getChildren().addAll(customerSelectLabel, customerCombo, newCustomerBtn, manageCustomersBtn);

        // Datum
        Label datesLabel = new Label(Lang.get("invoice.dateSection"));
        datesLabel.getStyleClass().add("section-header");

        GridPane datesGrid = new GridPane();
        datesGrid.getStyleClass().addAll("data-grid", "invoice-date-grid");

        datePicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(datePicker);
        datePicker.setPrefWidth(150);
        
        paymentTermsCombo = new ComboBox<>();
        paymentTermsCombo.getItems().addAll(
            Lang.get("invoice.terms14"), Lang.get("invoice.terms20"), Lang.get("invoice.terms30"),
            Lang.get("invoice.terms60"), Lang.get("invoice.termsCash")
        );
        // Preselecting a term guarantees that updateDueDate below sees a non-null value and fills
        // the due-date label at once.
        paymentTermsCombo.setValue(Lang.get("invoice.terms30"));
        paymentTermsCombo.setPrefWidth(150);
        // Both the terms combo and the date picker trigger updateDueDate, so the label follows
        // either change.
        paymentTermsCombo.setOnAction(e -> updateDueDate());
        
        dueDateLabel = new Label("");
        dueDateLabel.getStyleClass().add("label-primary");
        
        // Update due date when date changes
        datePicker.setOnAction(e -> updateDueDate());
        
        datesGrid.add(new Label(Lang.get("invoice.dateLabel")), 0, 0);
        datesGrid.add(datePicker, 1, 0);
        datesGrid.add(new Label(Lang.get("invoice.paymentTermsLabel")), 2, 0);
        datesGrid.add(paymentTermsCombo, 3, 0);
        datesGrid.add(new Label(Lang.get("invoice.dueDateLabel")), 4, 0);
        datesGrid.add(dueDateLabel, 5, 0);

        // Gives the label an initial ISO date before the window opens, because saveInvoice parses
        // it without recomputing.
        updateDueDate();

        // Omvänd byggmoms - global checkbox som gäller hela fakturan
        reverseChargeCheckBox = new CheckBox(Lang.get("invoice.reverseCharge"));
        reverseChargeCheckBox.getStyleClass().add("rut-checkbox");
        
        Tooltip reverseChargeTooltip = new Tooltip(
            Lang.get("invoice.reverseChargeTooltip")
        );
        reverseChargeTooltip.setShowDelay(Duration.millis(300));
        Tooltip.install(reverseChargeCheckBox, reverseChargeTooltip);
        // Rader som redan lagts till får 0 % moms och mister RUT/ROT, som nya rader i raddialogen
        reverseChargeCheckBox.selectedProperty().addListener((obs, old, val) -> {
            // Only the switch to on is handled; switching it off again restores nothing, so
            // earlier rows keep 0 % VAT and lose their RUT/ROT flags. The rows are changed in
            // place, which a plain observable list does not report to its listener, so the table
            // is refreshed and the summary rerun by hand.
            if (val) {
                rows.forEach(r -> { r.setVatRate(0); r.setRutEligible(false); r.setRotEligible(false); });
                rowsTable.refresh();
                updateSummary();
            }
        });

        // Fakturarader
        Label rowsLabel = new Label(Lang.get("invoice.rowsSection"));
        rowsLabel.getStyleClass().add("section-header");

        // Creates rows and rowsTable; the rows listener it installs calls updateSummary, whose
        // labels are created further down, but it only fires once rows change, after construction.
        createRowsTable();

        HBox rowButtons = new HBox();
        rowButtons.getStyleClass().add("wizard-buttons-bottom");
        
        Button addRowBtn = new Button(Lang.get("invoice.addRowBtn"));
        addRowBtn.getStyleClass().add("btn-green");
        addRowBtn.setOnAction(e -> showAddRowDialog());
        
        Button removeRowBtn = new Button(Lang.get("invoice.removeRowBtn"));
        removeRowBtn.getStyleClass().add("btn-secondary");
        removeRowBtn.setOnAction(e -> removeSelectedRow());
        
        rowButtons.getChildren().addAll(addRowBtn, removeRowBtn);

        // Summering
        VBox summaryBox = new VBox();
        summaryBox.getStyleClass().add("summary-box");
        // The "0,00" texts are placeholders; the first updateSummary call overwrites all three
        // labels.
        subtotalLabel = new Label(Lang.get("invoice.subtotal", "0,00"));
        vatLabel = new Label(Lang.get("invoice.vatOf", "0,00"));
        totalLabel = new Label(Lang.get("invoice.toPay", "0,00"));
        totalLabel.getStyleClass().add("total-summary");
        summaryBox.getChildren().addAll(subtotalLabel, vatLabel, new Separator(), totalLabel);

        // RUT-box (initialt dold)
        VBox rutBox = new VBox();
        rutBox.getStyleClass().add("rut-box");
        
        rutDeductionLabel = new Label(Lang.get("invoice.rutZero"));
        rotDeductionLabel = new Label(Lang.get("invoice.rotZero"));
        customerPaymentLabel = new Label(Lang.get("invoice.customerPays", "0,00"));
        customerPaymentLabel.getStyleClass().add("customer-payment");
        taxAgencyPaymentLabel = new Label(Lang.get("invoice.taxAgencyPays", "0,00"));
        
        Label rutInfo = new Label(Lang.get("invoice.deductionInfo"));
        rutInfo.getStyleClass().addAll("text-muted", "text-italic");

        Label capInfo = new Label(Lang.get("invoice.capEstimateNote"));
        capInfo.getStyleClass().addAll("text-muted", "text-italic");
        capInfo.setWrapText(true);

        rutBox.getChildren().addAll(
            rutInfo, new Separator(),
            rutDeductionLabel, rotDeductionLabel, customerPaymentLabel, taxAgencyPaymentLabel,
            capInfo
        );
        // Hidden until a customer with a non-empty personal number is chosen.
        rutBox.setVisible(false);

        // Uppdatera RUT när kund ändras
        customerCombo.setOnAction(e -> {
            // Runs when a customer is chosen or typed text is committed. It toggles the deduction
            // box and reruns the summary, since the deductions depend on the customer's personal
            // number and yearly usage.
            Customer selected = customerCombo.getValue();
            boolean hasPersonalNumber = selected != null && 
                                       selected.getPersonalNumber() != null && 
                                       !selected.getPersonalNumber().isEmpty();
            rutBox.setVisible(hasPersonalNumber);
            
            // Företagskunder får exkl moms som förval för nya rader
            if (selected != null) {
                // A cleared selection keeps the previous default. The value only affects rows
                // added later, through the preset of the row dialog's inclusive-VAT checkbox.
                defaultPriceIncludesVat = !selected.isCompany();
            }
            updateSummary();
        });

        content.getChildren().addAll(
            customerLabel, customerBox,
            datesLabel, datesGrid,
            reverseChargeCheckBox,
            rowsLabel, rowsTable, rowButtons,
            summaryBox,
            rutBox
        );

        // Fit-to-width makes the content follow the fixed window width, so the horizontal bar is
        // never needed.
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        // Visa vertikal scrollbar endast vid behov
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("scroll-transparent");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        root.getChildren().addAll(header, scrollPane);

        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        // Fast storlek: dialogen kan inte ändras i storlek
        dialog.setResizable(false);
        dialog.setScene(scene);
    }

    /**
     * Builds the five-column table over a fresh rows list and hooks the summary to the list; the
     * price and total columns read the row object directly instead of a bound property.
     */
    private void createRowsTable() {
        rows = FXCollections.observableArrayList();
        rowsTable = new TableView<>(rows);
        // The constrained policy shares the table width among the columns, so the preferred widths
        // act as proportions.
        rowsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        rowsTable.setPlaceholder(new Label(Lang.get("invoice.rowsPlaceholder")));
        rowsTable.setPrefHeight(250);
        rowsTable.setMinHeight(150);

        TableColumn<InvoiceRow, String> descCol = new TableColumn<>(Lang.get("invoice.colDescription"));
        descCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        descCol.setPrefWidth(250);

        TableColumn<InvoiceRow, Double> qtyCol = new TableColumn<>(Lang.get("invoice.colQuantity"));
        qtyCol.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        qtyCol.setPrefWidth(60);
        // Empty cells and null quantities print nothing; other values go through Money.qty so
        // fractional hours display like whole quantities.
        qtyCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText("");
                } else {
                // Visa antal formaterat som kvantitet
                setText(Money.qty(item));
                }
            }
        });

        TableColumn<InvoiceRow, String> priceCol = new TableColumn<>(Lang.get("invoice.colUnitPrice"));
        priceCol.setPrefWidth(100);
        priceCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // A cell can be reused without a row object, so both the table row and its item
                // are checked before anything is read.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText("");
                } else {
                    InvoiceRow row = getTableRow().getItem();
                    // Visa priset i det momsläge användaren angav
                    double displayPrice = row.getDisplayUnitPrice();
                    setText(Money.krFromKr(displayPrice));
                }
            }
        });
        // Cellfactory ovan läser direkt ur radobjektet, så cellvärdet används inte.
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(""));

        TableColumn<InvoiceRow, String> vatCol = new TableColumn<>(Lang.get("invoice.colVat"));
        // A fresh string property is built on each call and is not tied to the row, so a changed
        // VAT rate shows only after rowsTable.refresh, as the reverse-charge listener does.
        vatCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getVatRatePercent()));
        vatCol.setPrefWidth(60);

        TableColumn<InvoiceRow, String> totalCol = new TableColumn<>(Lang.get("invoice.colTotal"));
        totalCol.setPrefWidth(100);
        totalCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText("");
                } else {
                    InvoiceRow row = getTableRow().getItem();
                    // Visa radsumman beroende på momsläge (inkl/exkl moms)
                    double total = row.getDisplayTotal();
                    setText(Money.krFromKr(total));
                }
            }
        });
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(""));

        rowsTable.getColumns().addAll(descCol, qtyCol, priceCol, vatCol, totalCol);
        // Fires on structural changes only (add, remove, clear, setAll); changing a row's setters
        // does not trigger it.
        rows.addListener((ListChangeListener.Change<? extends InvoiceRow> c) -> updateSummary());
    }

    /**
     * Opens a modal window that turns form input into one InvoiceRow through the doAdd supplier.
     * "Add" appends the row and closes the window, while "add and continue" appends it and resets
     * the form. showAndWait blocks the caller until this window closes.
     */
    private void showAddRowDialog() {
        Stage rowDialog = new Stage();
        Dialogs.forbered(rowDialog);
        rowDialog.setTitle(Lang.get("invoice.rowStageTitle"));
        rowDialog.initModality(Modality.APPLICATION_MODAL);
        rowDialog.setResizable(false);

        GridPane grid = new GridPane();
        grid.getStyleClass().add("invoice-row-grid");

        TextField descField = new TextField();
        descField.setPromptText(Lang.get("invoice.rowDescPrompt"));
        descField.setPrefWidth(300);

        // Whole quantities from 1 to 1000 only; fractional amounts come in through the hourly
        // mode, whose hours field is parsed freely.
        Spinner<Integer> qtySpinner = new Spinner<>(1, 1000, 1);
        qtySpinner.setEditable(true);
        qtySpinner.setPrefWidth(100);

        // Pris-fält
        TextField priceField = new TextField();
        priceField.setPromptText(Lang.get("invoice.rowPricePromptIncl"));
        priceField.setPrefWidth(150);

        CheckBox inclusiveVATCheck = new CheckBox(Lang.get("invoice.rowInclVat"));
        // The preset follows the customer type chosen in the main window: company customers start
        // with prices exclusive of VAT.
        inclusiveVATCheck.setSelected(defaultPriceIncludesVat);
        // Uppdatera prompttext när användaren ändrar inklmoms-läget
        inclusiveVATCheck.selectedProperty().addListener((obs, old, newVal) -> {
            priceField.setPromptText(
                newVal ? Lang.get("invoice.rowPricePromptIncl") : Lang.get("invoice.rowPricePromptExcl")
            );
        });

        ComboBox<String> vatCombo = new ComboBox<>();
        // These exact strings are the cases of the switch in doAdd; any other value falls back to
        // 25 %.
        vatCombo.getItems().addAll("25%", "12%", "6%", "0%");
        vatCombo.setPrefWidth(100);
        // Om omvänd byggmoms redan är ikryssat, sätt 0% moms
        if (reverseChargeCheckBox.isSelected()) {
            vatCombo.setValue("0%");
            vatCombo.setDisable(true);
        } else {
            vatCombo.setValue("25%");
        }

        // RUT / ROT — mutually exclusive; disabled when reverse charge applies
        CheckBox rutBox = new CheckBox(Lang.get("invoice.rowRut"));
        rutBox.getStyleClass().add("rut-checkbox");

        CheckBox rotBox = new CheckBox(Lang.get("invoice.rowRot"));
        rotBox.getStyleClass().add("rut-checkbox");

        Label rutHintLabel = new Label("");
        rutHintLabel.getStyleClass().add("rut-hint");

        // RUT och ROT utesluter varandra och låser momssatsen till 25 %.
        rutBox.selectedProperty().addListener((obs, old, val) -> {
            // Order matters: unchecking ROT first runs ROT's else branch, which clears the hint
            // but keeps the combo disabled because RUT is already selected. Only then are the 25 %
            // rate and the RUT hint set, so the hint survives.
            if (val) {
                rotBox.setSelected(false);
                vatCombo.setValue("25%");
                vatCombo.setDisable(true);
                rutHintLabel.setText(Lang.get("invoice.rowRutVatHint", "RUT"));
            } else {
                if (!rotBox.isSelected()) vatCombo.setDisable(false);
                rutHintLabel.setText("");
            }
        });

        rotBox.selectedProperty().addListener((obs, old, val) -> {
            // Mirrors the RUT listener: RUT is unchecked first, and its else branch clears the
            // hint before the ROT hint is set.
            if (val) {
                rutBox.setSelected(false);
                vatCombo.setValue("25%");
                vatCombo.setDisable(true);
                rutHintLabel.setText(Lang.get("invoice.rowRutVatHint", "ROT"));
            } else {
                if (!rutBox.isSelected()) vatCombo.setDisable(false);
                rutHintLabel.setText("");
            }
        });

        // När omvänd byggmoms väljs i huvudformuläret: inaktivera RUT/ROT
        rutBox.disableProperty().bind(reverseChargeCheckBox.selectedProperty());
        rotBox.disableProperty().bind(reverseChargeCheckBox.selectedProperty());

        // Registered each time a row window opens. The bound disable property only blocks clicks,
        // and setSelected(false) still works, which fires the RUT/ROT listeners before the rate is
        // forced to 0 %.
        reverseChargeCheckBox.selectedProperty().addListener((obs, old, val) -> {
            if (val) {
                rutBox.setSelected(false);
                rotBox.setSelected(false);
                vatCombo.setValue("0%");
                vatCombo.setDisable(true);
                rutHintLabel.setText("");
            } else {
                // Återaktivera momsvalet när omvänd byggmoms tas bort
                if (!rutBox.isSelected() && !rotBox.isSelected()) {
                    vatCombo.setDisable(false);
                }
            }
        });

        // Timpris-läge: Checkbox för att växla mellan antal/pris och timmar/timpris
        CheckBox hourlyRateMode = new CheckBox(Lang.get("invoice.rowHourly"));
        // The mode toggles which pair of inputs is used: quantity and price, or hours and hourly
        // rate; doAdd branches on it.
        hourlyRateMode.getStyleClass().add("rut-checkbox");
        
        // Antal/Pris-fält (visas när timpris-läget INTE är aktivt)
        Label quantityLabel = new Label(Lang.get("invoice.rowQtyLabel"));
        Label priceLabel = new Label(Lang.get("invoice.rowPriceLabel"));
        
        // Timmar/Timpris-fält (visas när timpris-läget ÄR aktivt)
        Label hoursLabel = new Label(Lang.get("invoice.rowHoursLabel"));
        TextField hoursField = new TextField();
        hoursField.setPromptText(Lang.get("invoice.rowHoursPrompt"));
        hoursField.setPrefWidth(100);
        
        Label hourlyRateLabel = new Label(Lang.get("invoice.rowHourlyRateLabel"));
        TextField hourlyRateField = new TextField();
        hourlyRateField.setPromptText(Lang.get("invoice.rowHourlyRatePrompt"));
        hourlyRateField.setPrefWidth(100);
        
        // Ladda sparad timpris som default
        String defaultRate = DatabaseManager.getSetting("default_hourly_rate", "");
        // An empty setting means no rate has been saved yet, and the field then stays blank with
        // its prompt.
        if (!defaultRate.isEmpty()) {
            hourlyRateField.setText(defaultRate);
        }

        // Initialt: visa Antal/Pris, dölj Timmar/Timpris
        hoursLabel.setVisible(false);
        // setManaged(false) removes hidden nodes from layout, so the hours fields can share grid
        // cells with the quantity and price fields without taking space.
        hoursLabel.setManaged(false);
        hoursField.setVisible(false);
        hoursField.setManaged(false);
        hourlyRateLabel.setVisible(false);
        hourlyRateLabel.setManaged(false);
        hourlyRateField.setVisible(false);
        hourlyRateField.setManaged(false);
        
        // Swaps which pair is visible and managed, moves focus to the first field of the active
        // pair, and calls sizeToScene because the swapped controls can have different sizes.
        hourlyRateMode.selectedProperty().addListener((obs, old, val) -> {
            // Visa/dölj Timmar/Timpris vs Antal/Pris
            hoursLabel.setVisible(val);
            hoursLabel.setManaged(val);
            hoursField.setVisible(val);
            hoursField.setManaged(val);
            hourlyRateLabel.setVisible(val);
            hourlyRateLabel.setManaged(val);
            hourlyRateField.setVisible(val);
            hourlyRateField.setManaged(val);
            
            // Dölj Antal/Pris när timpris-läget är aktivt
            quantityLabel.setVisible(!val);
            quantityLabel.setManaged(!val);
            qtySpinner.setVisible(!val);
            qtySpinner.setManaged(!val);
            priceLabel.setVisible(!val);
            priceLabel.setManaged(!val);
            priceField.setVisible(!val);
            priceField.setManaged(!val);
            
            // Flytta fokus till korrekt fält när läget ändras
            if (val) {
                hoursField.requestFocus();
            } else {
                priceField.requestFocus();
            }
            
            // Trigga fönsterstorleksjustering
            rowDialog.sizeToScene();
        });

        grid.add(new Label(Lang.get("invoice.rowDescLabel")), 0, 0);
        // Spans two columns so the description lines up with the price field and the inclusive-VAT
        // checkbox beside it.
        grid.add(descField, 1, 0, 2, 1);
        
        // Placera hourly-checkbox direkt under beskrivning
        grid.add(hourlyRateMode, 1, 1, 2, 1);
        
        // Antal/Pris-fält (synliga som standard)
        grid.add(quantityLabel, 0, 2);
        grid.add(qtySpinner, 1, 2);
        grid.add(priceLabel, 0, 3);
        grid.add(priceField, 1, 3);
        // Sits beside the price field only; in hourly mode the checkbox stays visible and also
        // applies to the hourly rate.
        grid.add(inclusiveVATCheck, 2, 3); // intill priset
        
        // Timmar/Timpris-fält (dolda som standard, placeras på samma rader)
        grid.add(hoursLabel, 0, 2);
        // Placed in the same cells as the quantity spinner and price field; only one pair is
        // managed at a time.
        grid.add(hoursField, 1, 2);
        grid.add(hourlyRateLabel, 0, 3);
        grid.add(hourlyRateField, 1, 3);
        
        // Momssats på separat rad under priset
        grid.add(new Label(Lang.get("invoice.rowVatLabel")), 0, 4);
        grid.add(vatCombo, 1, 4);
        // RUT och ROT under momssatsen
        grid.add(rutBox, 1, 5);
        grid.add(rotBox, 2, 5);
        // The hint spans both checkbox columns and shows which deduction has locked the VAT rate.
        grid.add(rutHintLabel, 1, 6, 2, 1);

        // Knappar nere
        HBox buttons = new HBox();
        buttons.getStyleClass().add("invoice-row-buttons");
        buttons.setAlignment(Pos.CENTER_RIGHT);

        Button addAndContinue = new Button(Lang.get("invoice.rowAddMoreBtn"));
        addAndContinue.getStyleClass().add("btn-secondary");

        Button addBtn = new Button(Lang.get("invoice.rowAddBtn"));
        addBtn.getStyleClass().add("btn-green-shadow");

        buttons.getChildren().addAll(addAndContinue, addBtn);

        // Add row action - beräkna riktiga värden baserat på mode
        Supplier<InvoiceRow> doAdd = () -> {
            // Returns null after showing an error for any invalid input, and both buttons then add
            // nothing and leave the window open. On success it returns a new row whose ids are 0,
            // with unitPrice always exclusive of VAT.
            String desc = descField.getText().trim();
            if (desc.isEmpty()) { showError(Lang.get("invoice.errorDescRequired")); return null; }
            try {
                    double vatRate;
                    // Maps the combo text to a fraction, for example "12%" to 0.12; the default
                    // branch gives 25 %.
                    switch (vatCombo.getValue()) {
                        case "25%" -> vatRate = 0.25;
                        case "12%" -> vatRate = 0.12;
                        case "6%"  -> vatRate = 0.06;
                        case "0%"  -> vatRate = 0.0;
                        default    -> vatRate = 0.25;
                    }
                boolean inclVat = inclusiveVATCheck.isSelected();
                
                double finalQty;
                double finalPrice;
                
                // In hourly mode the hours become the quantity and the hourly rate becomes the
                // unit price, so quantity times price still gives the line total.
                if (hourlyRateMode.isSelected()) {
                    // Timpris-läge: beräkna timmar × timpris
                    String hoursText = hoursField.getText().trim();
                    String rateText = hourlyRateField.getText().trim();
                    
                    if (hoursText.isEmpty()) {
                        showError(Lang.get("invoice.errorHoursRequired"));
                        return null;
                    }
                    if (rateText.isEmpty()) {
                        showError(Lang.get("invoice.errorRateRequired"));
                        return null;
                    }
                    
                    // Parse failures that surface as NumberFormatException land in the catch at
                    // the end and show a generic invalid-value error.
                    double hours = Money.parse(hoursText);
                    double hourlyRate = Money.parse(rateText);
                    
                    // Only exact zero is rejected here; a negative value passes and would give a
                    // negative line.
                    if (hours == 0) {
                        showError(Lang.get("invoice.errorHoursZero"));
                        return null;
                    }
                    if (hourlyRate == 0) {
                        showError(Lang.get("invoice.errorRateZero"));
                        return null;
                    }
                    
                    // Sätt antal = timmar, pris = timpris
                    finalQty = hours;
                    // The hourly rate then goes through the same inclusive-VAT conversion and
                    // rounding as a normal price below.
                    finalPrice = hourlyRate;
                    
                    // Lägg till antal och pris i beskrivningen om det inte redan finns
                    String hoursStr = Money.qty(hours);
                    // The case-sensitive check for "tim" skips the suffix when the description
                    // already mentions hours. The raw rate text is then saved as the new default,
                    // but only on this path, where hours and rate have both passed validation.
                    String rateStr = Money.qty(hourlyRate);
                    if (!desc.contains("tim")) {
                        desc += " (" + hoursStr + " tim à " + rateStr + " kr)";
                    }
                    
                    // Spara timpriset som ny default
                    DatabaseManager.saveSetting("default_hourly_rate", rateText);
                } else {
                    // Normal-läge: använd antal × pris som vanligt
                    String priceText = priceField.getText().trim();
                    if (priceText.isEmpty()) {
                        showError(Lang.get("invoice.errorPriceRequired"));
                        return null;
                    }
                    // The spinner's Integer is widened to double so both modes feed the same
                    // InvoiceRow constructor.
                    finalPrice = Money.parse(priceText);
                    finalQty = qtySpinner.getValue();
                }
                
                // Avrunda priset till hela ören.
                // VIKTIGT: Om "Inkl moms" är ikryssat ska priset interpreteras som inclusive-of-vat
                // (alltså inkl. VAT). Spara då exklusive VAT-beloppet i unitPrice så att
                // totalExclVAT blir korrekt. Om "Inkl moms" inte är ikryssat ska insatt pris
                // användas som exklusive VAT.
                double unitPrice;
                // Worked example: 125 entered inclusive at 25 % gives 125 / 1.25 = 100.00 stored.
                // 100 entered inclusive at 12 % gives 89.2857…, which rounds to 89.29.
                if (inclVat) {
                    double exclFromIncl = finalPrice / (1.0 + vatRate);
                    unitPrice = Math.round(exclFromIncl * 100.0) / 100.0;
                } else {
                    // An exclusive price is only rounded to whole öre, for example 99.995 becomes
                    // 100.0 through Math.round(9999.5) = 10000.
                    unitPrice = Math.round(finalPrice * 100.0) / 100.0;
                }
                
                // Skapa fakturarad där unitPrice alltid lagras exklusive moms.
                // priceIncludesVat sparas så att UI kan visa priset i det
                // momsläge användaren angav.
                return new InvoiceRow(0, 0, desc, finalQty, unitPrice, vatRate,
                        rutBox.isSelected(), rotBox.isSelected(), inclVat);
            } catch (NumberFormatException nfe) {
                // Reached when Money.parse rejects the price, hours or rate text; no row is
                // created and the form keeps its input.
                showError(Lang.get("invoice.errorInvalidValue"));
                return null;
            }
        };

        // Adding to rows fires the list listener, so the main summary updates before this window
        // closes.
        addBtn.setOnAction(e -> {
            InvoiceRow r = doAdd.get();
            if (r != null) { rows.add(r); rowDialog.close(); }
        });

        // The reset clears the description, price and hours but keeps the hourly mode and the
        // hourly-rate text, so a run of hourly rows needs only new hours each time.
        addAndContinue.setOnAction(e -> {
            InvoiceRow r = doAdd.get();
            if (r != null) {
                rows.add(r);
                // Rensa fält men stanna kvar för nästa rad
                descField.clear();
                priceField.clear();
                hoursField.clear();
                qtySpinner.getValueFactory().setValue(1);
                // The reset respects the current reverse-charge state, so new rows stay at 0 %
                // while it is on.
                vatCombo.setValue(reverseChargeCheckBox.isSelected() ? "0%" : "25%");
                inclusiveVATCheck.setSelected(defaultPriceIncludesVat);
                rutBox.setSelected(false);
                rotBox.setSelected(false);
                descField.requestFocus();
            }
        });

        VBox rowRoot = new VBox();
        rowRoot.getStyleClass().add("dialog-background");
        HBox miniHeader = new HBox();
        miniHeader.getStyleClass().add("page-header-blue");
        Label miniTitle = new Label(Lang.get("invoice.rowDialogTitle"));
        miniTitle.getStyleClass().add("page-header-title");
        miniHeader.getChildren().add(miniTitle);
        rowRoot.getChildren().addAll(miniHeader, grid, new Separator(), buttons);
        Scene rowScene = new Scene(rowRoot);
        ThemeManager.applyTheme(rowScene);

        rowDialog.setScene(rowScene);
        // The focus request is deferred until the window is showing, because showAndWait blocks
        // here until the row window closes.
        Platform.runLater(descField::requestFocus);
        rowDialog.showAndWait();
    }

    /**
     * With nothing selected this does nothing; a removal fires the rows listener and so reruns the
     * summary.
     */
    private void removeSelectedRow() {
        InvoiceRow selected = rowsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            rows.remove(selected);
        }
    }

    /**
     * Totals all rows in kronor as doubles for the VAT labels, then previews the RUT/ROT
     * deductions in öre using the customer's usage for the rule year. It runs after every
     * structural change to rows, on customer selection, after the reverse-charge toggle and after
     * loading a template.
     */
    private void updateSummary() {
        double totalExcl = 0;
        double totalVAT = 0;
        double rutEligible = 0;
        double rotEligible = 0;
        
        // RUT and ROT bases are the exclusive-VAT line totals of the eligible rows only; other
        // rows count toward the invoice total but not toward any deduction.
        for (InvoiceRow row : rows) {
            totalExcl += row.getTotalExclVAT();
            totalVAT += row.getVatAmount();
            if (row.isRutEligible()) {
                rutEligible += row.getTotalExclVAT();
            }
            if (row.isRotEligible()) {
                rotEligible += row.getTotalExclVAT();
            }
        }
        
        // Totalt inklusive moms
        double totalInclVAT = totalExcl + totalVAT;

        // Kontrollera om alla rader är inklusive moms
        boolean allRowsInclVAT = rows.stream().allMatch(InvoiceRow::isPriceIncludesVat);
        
        // allMatch returns true on an empty list, so an empty table shows the inclusive wording. A
        // single exclusive row switches all three labels to the exclusive texts.
        if (allRowsInclVAT) {
            // Alla rader är inklusive moms - visa som "Totalt inkl Moms"
            subtotalLabel.setText(Lang.get("invoice.subtotalInclVat", Money.amountFromKr(totalInclVAT)));
            vatLabel.setText(Lang.get("invoice.vatOfInclVat", Money.amountFromKr(totalVAT)));
            totalLabel.setText(Lang.get("invoice.totalInclVat", Money.amountFromKr(totalInclVAT)));
        } else {
            // Exkl moms eller blandade rader
            subtotalLabel.setText(Lang.get("invoice.subtotal", Money.amountFromKr(totalExcl)));
            vatLabel.setText(Lang.get("invoice.vatExcl", Money.amountFromKr(totalVAT)));
            totalLabel.setText(Lang.get("invoice.toPay", Money.amountFromKr(totalInclVAT)));
        }

        // RUT/ROT calculations — matchar beloppet som sparas på fakturan
        Customer customer = customerCombo.getValue();
        boolean hasPersonalNumber = customer != null &&
                                   customer.getPersonalNumber() != null &&
                                   !customer.getPersonalNumber().isEmpty();
        // A deduction applies only when the customer has a personal number and at least one
        // eligible row with a positive amount; a zero or negative base shows the zero texts.
        boolean rutApplicable = hasPersonalNumber && rutEligible > 0;
        boolean rotApplicable = hasPersonalNumber && rotEligible > 0;

        // Without any deduction the customer pays the full inclusive total and the tax-agency
        // share is zero, so the calculators and database reads are skipped.
        if (!rutApplicable && !rotApplicable) {
            rutDeductionLabel.setText(Lang.get("invoice.rutZero"));
            rotDeductionLabel.setText(Lang.get("invoice.rotZero"));
            customerPaymentLabel.setText(Lang.get("invoice.customerPays", Money.amountFromKr(totalInclVAT)));
            taxAgencyPaymentLabel.setText(Lang.get("invoice.taxAgencyPays", "0,00"));
            return;
        }

        // The invoice date picks the rule year, with today as a fallback when the date field is
        // empty.
        LocalDate ruleDate = ruleDate();
        int ruleYear = ruleDate.getYear();
        // Both used amounts are read for the rule year; ROT gets both figures passed in directly
        // below, while the RUT path rereads them inside calculateRUTForCustomer.
        long usedRutOre = DatabaseManager.getUsedRUTOre(customer.getId(), ruleYear);
        long usedRotOre = DatabaseManager.getUsedROTOre(customer.getId(), ruleYear);
        long totalDeductionOre = 0;
        if (rutApplicable) {
            // RUT goes through the same helper that saveInvoice uses, so the preview and the
            // stored deduction come from identical inputs.
            RUTSummary summary = calculateRUTForCustomer(customer.getId(), ruleDate, rutEligible);
            RUTCalculator.RUTResult rutResult = summary.result;
            long rutDeductionOre = rutResult.getRutDeductionOre();
            long remaining = rutResult.getRemainingRUTLimitOre();
            String limitWarning = "";
            // Remaining amounts are in öre: below 1 000 000 öre (10 000 kr) gives the low warning,
            // below 2 500 000 öre (25 000 kr) the medium one, otherwise none.
            if (remaining < 1000000L) {
                limitWarning = " " + Lang.get("invoice.warningLow", DatabaseManager.formatOre(remaining));
            } else if (remaining < 2500000L) {
                limitWarning = " " + Lang.get("invoice.warningMedium", DatabaseManager.formatOre(remaining));
            }
            rutDeductionLabel.setText(Lang.get("invoice.rutDeduction",
                    DatabaseManager.formatOre(rutResult.getLaborCostInclVATOre()),
                    DatabaseManager.formatOre(rutDeductionOre),
                    DatabaseManager.formatOre(summary.usedRUTOre),
                    limitWarning));
            totalDeductionOre += rutDeductionOre;
        } else {
            rutDeductionLabel.setText(Lang.get("invoice.rutZero"));
        }

        if (rotApplicable) {
            // ROT is computed with the same date, base and used amounts as in saveInvoice, so the
            // previewed and stored ROT amounts agree.
            ROTCalculator.ROTResult rotResult = ROTCalculator.calculateROTOre(
                    ruleDate, DatabaseManager.krToOre(rotEligible), usedRotOre, usedRutOre
            );
            long rotDeductionOre = rotResult.getRotDeductionOre();
            long remaining = rotResult.getRemainingROTLimitOre();
            String limitWarning = "";
            if (remaining < 1000000L) {
                limitWarning = " " + Lang.get("invoice.warningLow", DatabaseManager.formatOre(remaining));
            } else if (remaining < 2500000L) {
                limitWarning = " " + Lang.get("invoice.warningMedium", DatabaseManager.formatOre(remaining));
            }
            rotDeductionLabel.setText(Lang.get("invoice.rotDeduction",
                    DatabaseManager.formatOre(rotResult.getLaborCostInclVATOre()),
                    DatabaseManager.formatOre(rotDeductionOre),
                    DatabaseManager.formatOre(usedRotOre),
                    limitWarning));
            totalDeductionOre += rotDeductionOre;
        } else {
            rotDeductionLabel.setText(Lang.get("invoice.rotZero"));
        }

        // The split is done in whole öre. For example, a total of 12 500.00 kr is 1 250 000 öre,
        // and with a 300 000 öre deduction the customer pays 950 000 öre.
        long totalInclVatOre = DatabaseManager.krToOre(totalInclVAT);
        long customerPaysOre = totalInclVatOre - totalDeductionOre;

        customerPaymentLabel.setText(Lang.get("invoice.customerPays", DatabaseManager.formatOre(customerPaysOre)));
        taxAgencyPaymentLabel.setText(Lang.get("invoice.taxAgencyPays", DatabaseManager.formatOre(totalDeductionOre)));
    }

    /**
     * Computes the due date as the issue date plus the number of days found in the selected terms
     * label and writes it as ISO text.
     */
    private void updateDueDate() {
        LocalDate issueDate = datePicker.getValue();
        String terms = paymentTermsCombo.getValue();
        
        // Returns early and keeps the old label text if either input is missing.
        if (issueDate == null || terms == null) return;
        
        // The labels are searched for digits in the order 14, 20, 30, 60. For example, a label
        // containing "60" gives the issue date plus 60 days. The cash label gives 0 days, so the
        // due date equals the issue date, and a label matching nothing falls back to 30.
        int days = 30;
        if (terms.contains("14")) days = 14;
        else if (terms.contains("20")) days = 20;
        else if (terms.contains("30")) days = 30;
        else if (terms.contains("60")) days = 60;
        else if (terms.equals(Lang.get("invoice.termsCash"))) days = 0;
        
        // LocalDate.toString writes ISO format, which saveInvoice reads back with LocalDate.parse.
        dueDateLabel.setText(issueDate.plusDays(days).toString());
    }

    /**
     * The backing list of the combo's FilteredList; it is created on the first load only, and
     * later loads replace its contents so the filtered view stays attached.
     */
    private ObservableList<Customer> allCustomers;  // Lista med alla kunder
    /**
     * Guards the one-time setup, so reloading after editing customers does not add a second set of
     * editor and value listeners.
     */
    private boolean customerListenersInstalled = false;  // Flagga för att undvika dubbla listeners
    
    /**
     * Fetches all customers. The first call wires up the combo's items, converter, cell factory
     * and filtering; later calls only swap the list contents.
     */
    private void loadCustomers() {
        List<Customer> customers = null;
        try {
            // A database error is printed and replaced by an empty list, so the window still
            // opens, just without customers to choose.
            customers = CustomerService.getAllCustomers();
        } catch (SQLException e) {
            System.err.println("Error loading customers: " + e.getMessage());
            customers = new ArrayList<>();
        }
        
        // Skapa eller uppdatera lista med kunder
        if (!customerListenersInstalled) {
            allCustomers = FXCollections.observableArrayList(customers);
            FilteredList<Customer> filteredCustomers = new FilteredList<>(allCustomers, p -> true);
            
            customerCombo.setItems(filteredCustomers);
            // Editable so the user can type to filter; the converter below maps typed text back to
            // a customer.
            customerCombo.setEditable(true);
            
            // Anpassad converter som hanterar läsbar text
            customerCombo.setConverter(new StringConverter<Customer>() {
                @Override
                public String toString(Customer customer) {
                    return customer == null ? "" : customer.getName();
                }

                @Override
                public Customer fromString(String string) {
                    // Empty text maps to no customer, which leaves the combo value null and makes
                    // saveInvoice report that no customer is chosen.
                    if (string == null || string.isEmpty()) {
                        return null;
                    }
                    // Hitta matchande kund baserat på exakt text
                    List<Customer> matching = allCustomers.stream()
                        .filter(c -> c.getName().equalsIgnoreCase(string))
                        .collect(Collectors.toList());
                    // Matching is exact and case-insensitive. Two customers with the same name
                    // give null, so the user must pick one from the list instead.
                    if (matching.size() == 1) {
                        return matching.get(0);
                    }
                    // Om flera eller inga matchar, returnera null
                    return null;
                }
            });
            
            // Cellfactory för att visa kunder med läsbar text
            customerCombo.setCellFactory(param -> new ListCell<>() {
                @Override
                protected void updateItem(Customer item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        // Visa namn + personnummer/org.nr om tillgängligt
                        String extra = "";
                        // A personal number takes precedence over an organization number, so each
                        // entry shows at most one identifier.
                        if (item.getPersonalNumber() != null && !item.getPersonalNumber().isEmpty()) {
                            extra = "  (" + item.getPersonalNumber() + ")";
                        } else if (item.getOrganizationNumber() != null && !item.getOrganizationNumber().isEmpty()) {
                            extra = "  (" + item.getOrganizationNumber() + ")";
                        }
                        setText(item.getName() + extra);
                    }
                }
            });
            
            // Lägg till filtreringslogik
            customerCombo.getEditor().textProperty().addListener((obs, oldText, newText) -> {
                // Filters on each keystroke by a case-insensitive substring of the name, and skips
                // filtering when the text equals the name of the current value, as happens right
                // after a selection.
                Customer selected = customerCombo.getValue();
                // Om användaren just valt en kund, filtrera inte
                if (selected != null && selected.getName().equals(newText)) {
                    return;
                }
                
                // The predicate is rebuilt from scratch each time, so empty text shows every
                // customer again.
                String filterText = newText == null ? "" : newText.toLowerCase();
                filteredCustomers.setPredicate(customer -> {
                    if (filterText.isEmpty()) {
                        return true;
                    }
                    return customer.getName().toLowerCase().contains(filterText);
                });
                
                // Visa dropdown om det finns text att söka efter
                if (!filterText.isEmpty() && !customerCombo.isShowing()) {
                    // Opens the popup while typing so the narrowed matches are visible without a
                    // click.
                    customerCombo.show();
                }
            });
            
            // Lyssna på ändringar från valet
            customerCombo.valueProperty().addListener((obs, oldValue, newValue) -> {
                // Endast om listan är filtrerad: en omfiltrering nollställer annars ett värde satt med setValue (mall)
                if (newValue != null && filteredCustomers.size() < allCustomers.size()) {
                    // När användaren valt en kund, visa alla kunder
                    filteredCustomers.setPredicate(customer -> true);
                }
            });
            
            // Set only after all listeners exist, so every later call takes the setAll branch.
            customerListenersInstalled = true;
        } else {
            // Uppdatera befintlig lista
            allCustomers.setAll(customers);
        }
    }
    
    /**
     * After the customer dialog returns, the typed text is cleared and the list reloaded; the new
     * customer is not selected automatically.
     */
    private void showNewCustomerDialog() {
    CustomerDialog dialog = new CustomerDialog();
        dialog.show();
        
        // Clear the editor before reloading customers
        customerCombo.getEditor().clear();
        loadCustomers();
    }
    
    private void showCustomerManager() {
    // Reloads afterwards so edits or removals made in the manager show up in the combo.
    CustomerManagerDialog manager = new CustomerManagerDialog();
        manager.show();
        loadCustomers();
    }

    /**
     * Datum som avgör vilka års RUT/ROT-regler som gäller för fakturan:
     * fakturadatumet, eller dagens datum om fältet är tomt.
     */
    private LocalDate ruleDate() {
        // datePicker is null only before createDialog has built it; an empty field falls back to
        // today's date.
        LocalDate d = datePicker != null ? datePicker.getValue() : null;
        return d != null ? d : LocalDate.now();
    }

    /**
     * Räknar RUT för kunden enligt reglerna för datumet, med hänsyn till
     * kundens redan använda RUT- och ROT-belopp under året. Används både av
     * förhandsvisningen och när fakturan sparas, så att siffrorna stämmer.
     */
    private static RUTSummary calculateRUTForCustomer(int customerId, LocalDate ruleDate, double totalAmountKr) {
        // The year of the rule date selects which usage totals are read; the kronor base is
        // converted to öre before calling the calculator.
        int ruleYear = ruleDate.getYear();
        long usedRutOre = DatabaseManager.getUsedRUTOre(customerId, ruleYear);
        long usedRotOre = DatabaseManager.getUsedROTOre(customerId, ruleYear);
        RUTCalculator.RUTResult rutResult = RUTCalculator.calculateRUTOre(
            ruleDate, DatabaseManager.krToOre(totalAmountKr), usedRutOre, usedRotOre);
        return new RUTSummary(rutResult, usedRutOre);
    }

    /**
     * Pairs the calculator result with the used-RUT figure read alongside it, which the preview
     * label prints next to the deduction.
     */
    private static class RUTSummary {

        // Holder för att kunna skicka tillbaka både resultatet och det redan använda RUT-beloppet

        final RUTCalculator.RUTResult result;

        final long usedRUTOre;

        RUTSummary(RUTCalculator.RUTResult result, long usedRUTOre) {

            this.result = result;

            this.usedRUTOre = usedRUTOre;

        }

    }

    /**
     * Varnar om fakturadatumet ligger bortom den senast bekräftade gränsen för
     * skattereglerna ({@link FiscalConstants#CONFIRMED_THROUGH}) och låter användaren
     * avbryta. Annars visas, för fakturor med RUT/ROT, en upplysning om reglerna
     * för datumet skiljer sig från dagens regler.
     *
     * @param date             Fakturadatum
     * @param hasRutOrRotEligible  {@code true} om fakturan har RUT/ROT-berättigade rader
     * @return {@code true} om åtgärden får fortsätta, annars {@code false}
     */
    private boolean confirmFiscalRulesForDate(LocalDate date, boolean hasRutOrRotEligible) {
        // Past the confirmed horizon a warning with continue and cancel is shown. Only the
        // continue button returns true; cancel or closing the alert gives no match and returns
        // false.
        if (FiscalConstants.isBeyondConfirmedHorizon(date)) {
            Alert horizon = new Alert(Alert.AlertType.WARNING);
            horizon.setTitle(Lang.get("fiscal.horizonTitle"));
            horizon.setHeaderText(Lang.get("fiscal.horizonHeader"));
            horizon.setContentText(Lang.get("fiscal.horizonBody",
                date.toString(), FiscalConstants.CONFIRMED_THROUGH.toString()));
            ButtonType proceed = new ButtonType(Lang.get("fiscal.horizonContinue"), ButtonBar.ButtonData.OK_DONE);
            ButtonType cancel = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
            horizon.getButtonTypes().setAll(proceed, cancel);
            return Dialogs.show(horizon)
                .filter(btn -> btn == proceed)
                .isPresent();
        }

        // The informational notice appears only for invoices with RUT/ROT rows whose date maps to
        // a rule set that differs from the current one; it cannot stop the save.
        if (hasRutOrRotEligible) {
            FiscalRuleSet applied = FiscalConstants.forDate(date);
            if (applied.differsFrom(FiscalConstants.current())) {
                Dialogs.info(
                    Lang.get("fiscal.diffTitle"),
                    null,
                    Lang.get("fiscal.diffBody",
                        date.toString(),
                        String.valueOf(date.getYear()),
                        applied.rutSummary(),
                        applied.rotSummary())
                );
            }
        }
        return true;
    }

    /**
     * Validates the input, recomputes the totals and deductions exactly as the preview does, asks
     * for fiscal-rule confirmation, then creates the invoice. Every failure path shows an error
     * and leaves the window open.
     */
    private void saveInvoice() {
        // Validering
        if (customerCombo.getValue() == null) {
            showError(Lang.get("invoice.errorNoCustomer"));
            return;
        }
        if (rows.isEmpty()) {
            showError(Lang.get("invoice.errorNoRows"));
            return;
        }
        Customer customer = customerCombo.getValue();

        LocalDate invoiceDate = datePicker.getValue();
        if (invoiceDate == null) {
            showError(Lang.get("invoice.errorNoDate"));
            return;
        }

        // Reads back the ISO text that updateDueDate wrote, rather than recomputing it from the
        // terms.
        LocalDate dueDate = LocalDate.parse(dueDateLabel.getText());
        String paymentTerms = paymentTermsCombo.getValue();

        // Beräkna totaler
        double totalExclVAT = rows.stream().mapToDouble(InvoiceRow::getTotalExclVAT).sum();
        double totalVAT = rows.stream().mapToDouble(InvoiceRow::getVatAmount).sum();
        double totalAmount = totalExclVAT + totalVAT;
        // Only a negative total is refused; an invoice totalling zero is accepted.
        if (totalAmount < 0) {
            showError(Lang.get("invoice.errorNegativeTotal"));
            return;
        }
        
        // Finns RUT- respektive ROT-berättigade rader på fakturan?
        boolean hasPersonalNumber = customer.getPersonalNumber() != null &&
                                   !customer.getPersonalNumber().isEmpty();
        // Matching the preview, a deduction needs both a personal number and at least one flagged
        // row.
        boolean wantsRut = hasPersonalNumber && rows.stream().anyMatch(InvoiceRow::isRutEligible);
        boolean wantsRot = hasPersonalNumber && rows.stream().anyMatch(InvoiceRow::isRotEligible);
        
        double rutDeductionAmount = 0;
        double rotDeductionAmount = 0;

        // Regelåret följer fakturadatumet
        int ruleYear = invoiceDate.getYear();

        // Uses the validated invoice date, which equals what ruleDate returns in the preview, so
        // the same rule year and usage figures apply.
        if (wantsRut) {
            double rutEligibleAmount = rows.stream()
                .filter(InvoiceRow::isRutEligible)
                .mapToDouble(InvoiceRow::getTotalExclVAT)
                .sum();

            // Använd gemensam helper så siffrorna på fakturan stämmer med
            // vad som visas i UI:t innan spar.
            RUTSummary rutSummary = calculateRUTForCustomer(customer.getId(), invoiceDate, rutEligibleAmount);
            RUTCalculator.RUTResult rutResult = rutSummary.result;

            rutDeductionAmount = DatabaseManager.oreToKr(rutResult.getRutDeductionOre());
        }
        if (wantsRot) {
            double rotEligibleAmount = rows.stream()
                .filter(InvoiceRow::isRotEligible)
                .mapToDouble(InvoiceRow::getTotalExclVAT)
                .sum();

            // The ROT base goes in as öre, and the result is converted back to kronor for
            // InvoiceData.
            long rotRequestedOre = DatabaseManager.krToOre(rotEligibleAmount);

            // Hämta ROT- och RUT-underlag för aktuellt regelår (för samlat tak)
            long existingROTOre = DatabaseManager.getUsedROTOre(customer.getId(), ruleYear);
            long existingRUTOre = DatabaseManager.getUsedRUTOre(customer.getId(), ruleYear);

            ROTCalculator.ROTResult rotResult = ROTCalculator.calculateROTOre(
                invoiceDate,
                rotRequestedOre,
                existingROTOre,
                existingRUTOre
            );

            rotDeductionAmount = DatabaseManager.oreToKr(rotResult.getRotDeductionOre());
        }

        // Deductions are combined in kronor, for example 12 500.00 total minus 3 000.00 RUT gives
        // 9 500.00 to pay. They are computed before the confirmation, so a cancelled confirmation
        // discards them without saving anything.
        double totalDeductions = rutDeductionAmount + rotDeductionAmount;
        double totalToPay = totalAmount - totalDeductions;
        
        // Bekräfta skatteregler för fakturadatumet
        if (!confirmFiscalRulesForDate(invoiceDate, wantsRut || wantsRot)) {
            return;
        }

        try {
            // The customer's name, address and personal number are copied into the invoice data
            // together with the computed totals and the reverse-charge state.
            InvoiceCreationService.InvoiceData data = new InvoiceCreationService.InvoiceData(
                customer.getId(),
                customer.getName(),
                customer.getFullAddress(),
                customer.getPersonalNumber(),
                invoiceDate,
                dueDate,
                paymentTerms,
                totalExclVAT,
                totalVAT,
                totalAmount,
                wantsRut,
                rutDeductionAmount,  // RUT-avdrag
                wantsRot,
                rotDeductionAmount,  // ROT-avdrag
                totalToPay,          // Att betala efter avdrag
                totalDeductions,     // Summa av alla avdrag
                reverseChargeCheckBox.isSelected()
            );
            // A copy of rows is passed, so later changes in the table cannot reach the saved
            // invoice.
            InvoiceCreationService.createInvoice(data, new ArrayList<>(rows));
            saved = true;
            dialog.close();
            // Deferred so the success message opens after this window has closed.
            Platform.runLater(() -> Dialogs.info(Lang.get("invoice.successTitle"), Lang.get("invoice.successHeader"), Lang.get("invoice.successContent")));
        } catch (SQLException e) {
            // On a database error saved stays false and the window stays open, so the user can
            // retry.
            showError(Lang.get("invoice.errorSave", e.getMessage()));
            ErrorHandler.loggaTekniskt(e);
        }
    }

    /**
     * Every validation error in this class goes through here with the same title and no header.
     */
    private void showError(String message) {
    Dialogs.error(Lang.get("invoice.errorTitle"), null, message);
    }

    /**
     * Blocks until the window closes; true means an invoice was created, false means it was
     * cancelled or closed without saving.
     */
    public boolean show() {
        dialog.showAndWait();
        return saved;
    }
    
    /**
     * Saves the chosen customer, payment terms and a copy of the rows as a named template,
     * optionally marked as recurring. It requires a customer and at least one row, exactly as
     * saving an invoice does.
     */
    private void saveAsTemplate() {
        if (customerCombo.getValue() == null) {
            showError(Lang.get("invoice.templateErrorNoCustomer"));
            return;
        }
        
        if (rows.isEmpty()) {
            showError(Lang.get("invoice.templateErrorNoRows"));
            return;
        }
        
        // A local Dialog that shadows the window field of the same name within this method.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(Lang.get("invoice.templateDialogTitle"));
        dialog.setHeaderText(Lang.get("invoice.templateDialogHeader"));
        
        GridPane grid = new GridPane();
        grid.getStyleClass().add("dialog-grid");
        
        TextField nameField = new TextField();
        nameField.setPromptText(Lang.get("invoice.templateNamePrompt"));
        nameField.setPrefWidth(300);
        
        CheckBox recurringCheck = new CheckBox(Lang.get("invoice.templateRecurring"));
        
        ComboBox<String> intervalCombo = new ComboBox<>();
        intervalCombo.getItems().addAll(
            Lang.get("invoice.templateMonthly"),
            Lang.get("invoice.templateQuarterly"),
            Lang.get("invoice.templateYearly")
        );
        intervalCombo.setValue(Lang.get("invoice.templateMonthly"));
        intervalCombo.setDisable(true);
        
        // Days run from 1 to 28 only, so the chosen day exists in every month.
        Spinner<Integer> daySpinner = new Spinner<>(1, 28, 1);
        daySpinner.setEditable(true);
        daySpinner.setPrefWidth(80);
        daySpinner.setDisable(true);
        
        // The interval and day are enabled only while recurring is ticked; they are ignored
        // otherwise.
        recurringCheck.selectedProperty().addListener((obs, old, val) -> {
            intervalCombo.setDisable(!val);
            daySpinner.setDisable(!val);
        });
        
        grid.add(new Label(Lang.get("invoice.templateNameLabel")), 0, 0);
        grid.add(nameField, 1, 0, 2, 1);
        grid.add(recurringCheck, 0, 1, 3, 1);
        grid.add(new Label(Lang.get("invoice.templateIntervalLabel")), 0, 2);
        grid.add(intervalCombo, 1, 2);
        grid.add(new Label(Lang.get("invoice.templateDayLabel")), 0, 3);
        grid.add(daySpinner, 1, 3);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    ThemeManager.applyTheme(dialog.getDialogPane());
        
        Platform.runLater(nameField::requestFocus);
        
        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String name = nameField.getText().trim();
                // An empty name shows an error after the dialog has already closed, so the user
                // has to start the template save again.
                if (name.isEmpty()) {
                    showError(Lang.get("invoice.templateErrorEmptyName"));
                    return;
                }
                
                try {
                    Customer customer = customerCombo.getValue();
                    String paymentTerms = paymentTermsCombo.getValue();
                    
                    // The returned id links the recurring schedule to the template just saved.
                    int templateId = InvoiceTemplateService.saveTemplate(
                        name, customer.getId(), paymentTerms, new ArrayList<>(rows)
                    );
                    
                    if (recurringCheck.isSelected()) {
                        String interval = intervalCombo.getValue();
                        String intervalCode;
                        // Maps the localized label back to a fixed code; any text other than
                        // quarterly or yearly becomes "monthly".
                        if (interval.equals(Lang.get("invoice.templateQuarterly"))) {
                            intervalCode = "quarterly";
                        } else if (interval.equals(Lang.get("invoice.templateYearly"))) {
                            intervalCode = "yearly";
                        } else {
                            intervalCode = "monthly";
                        }
                        RecurringInvoiceService.enableRecurring(
                            templateId, intervalCode, daySpinner.getValue()
                        );
                    }
                    
                    String message = Lang.get("invoice.templateSavedContent", name);
                    if (recurringCheck.isSelected()) {
                        message += Lang.get("invoice.templateRecurringNote");
                    }
                    
                    Dialogs.info(Lang.get("invoice.templateSavedTitle"), null, message);
                    
                } catch (Exception e) {
                    // Any failure, not only a database error, ends here with its message shown; a
                    // template saved before a recurring-setup failure stays saved.
                    showError(Lang.get("invoice.templateErrorSave", e.getMessage()));
                }
            }
        });
    }
    
    /**
     * Ladda rader från mall in i dialogen
     */
    public void loadFromTemplate(InvoiceTemplateService.InvoiceTemplate template) {
        // Sätt kund
        for (Customer c : allCustomers) {
            // Linear search by id; if no loaded customer matches, the current selection is left
            // unchanged.
            if (c.getId() == template.getCustomerId()) {
                customerCombo.setValue(c);
                break;
            }
        }
        
        // Sätt betalningsvillkor
        if (template.getPaymentTerms() != null) {
            // The stored terms text is set as it was saved, and updateDueDate below derives the
            // days from it by the same digit search.
            paymentTermsCombo.setValue(template.getPaymentTerms());
        }
        
        // Sätt dagens datum automatiskt
        datePicker.setValue(LocalDate.now());
        // The date is reset to today, so the due date is recomputed from today and the template
        // terms.
        updateDueDate();
        
        // Lägg till rader
    rows.clear();
        // Each add fires the rows listener; ids are set to 0 so the rows are stored as new ones
        // when the invoice is created.
        for (InvoiceRow row : template.getRows()) {
            InvoiceRow newRow = new InvoiceRow(
                0,  // ID:n sätts när fakturan skapas
                0,
                row.getDescription(),
                row.getQuantity(),
                row.getUnitPrice(),
                row.getVatRate(),
                row.isRutEligible(),
                row.isRotEligible()
            );
            rows.add(newRow);
        }
        
        // Runs once more after the last row so the labels reflect the final list even for a
        // template with no rows.
        updateSummary();
    }
}
