/*
 * A JavaFX screen where the user picks a date range, gets VAT totals and a per-rate breakdown from
 * VATDeclarationService, and can export the figures as a PDF or an eSKD XML file. The constructor
 * builds the node tree once. The label and box fields it creates are then rewritten by
 * displayResult and displayBreakdown each time a background calculation succeeds. The two date
 * pickers are the shared state: calculation and both exports read them at click time. Each export
 * calls the service again on the UI thread, so an export works without a prior calculation.
 */
package se.syvolor.ledger.ui.views;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import se.syvolor.ledger.reports.PDFReportGenerator;
import se.syvolor.ledger.services.VATDeclarationService;
import se.syvolor.ledger.services.VATDeclarationService.VATDetails;
import se.syvolor.ledger.services.VATDeclarationService.VATResult;
import se.syvolor.ledger.services.eSKDExportService;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.ProfileRequirements;

/**
 * Callers embed the screen through getView. Nothing is calculated at construction, so the result
 * labels show their initial localized texts until the user clicks Calculate or a preset button.
 */
public class VATDeclarationView {
    
    /**
     * Root container returned by getView. The constructor fills it once and never replaces it.
     */
    private final VBox view;
    /**
     * Heading that shows the calculated period. It is assigned in createResultBox; the same-named
     * local in createPeriodSelector is a different label.
     */
    private Label periodLabel;
    private Label outgoingLabel;
    private Label incomingLabel;
    private Label netLabel;
    /**
     * Holds the per-rate breakdown. It is emptied and rebuilt on every successful calculation.
     */
    private VBox breakdownBox;
    private javafx.scene.control.Label reverseChargeLabel;
    /**
     * Starts hidden and unmanaged, and is shown only when displayResult finds non-zero
     * reverse-charge sales.
     */
    private javafx.scene.layout.HBox reverseChargeBox;
    private javafx.scene.layout.VBox acquisitionBox;
    /**
     * The date-range pickers, created in createPeriodSelector and read by calculateVAT,
     * displayResult and both exports.
     */
    private DatePicker startDatePicker;
    private DatePicker endDatePicker;
    
    /**
     * createPeriodSelector and createResultBox must run before any handler fires, because they
     * assign the picker and label fields those handlers use.
     */
    public VATDeclarationView() {
        this.view = new VBox();
        view.getStyleClass().add("report-container");
        
        // Title
        Label title = new Label(Lang.get("vatDecl.title"));
        title.getStyleClass().add("detail-title");
        
        // Period selector
        HBox periodSelector = createPeriodSelector();
        
        // Results section
        VBox resultBox = createResultBox();
        
        // VAT breakdown
        breakdownBox = new VBox();
        breakdownBox.getStyleClass().add("dialog-section");
        
        // Buttons
        HBox buttonBox = new HBox();
        buttonBox.getStyleClass().add("report-button-row");
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        
        Button calculateButton = new Button(Lang.get("vatDecl.calculateBtn"));
        calculateButton.getStyleClass().add("btn-secondary");
        // Each click starts a new background calculation, and the screen updates only when that
        // calculation finishes.
        calculateButton.setOnAction(e -> calculateVAT());
        
        Button pdfButton = new Button(Lang.get("vatDecl.exportPdfBtn"));
        pdfButton.getStyleClass().add("btn-secondary");
        pdfButton.setOnAction(e -> exportToPDF());
        
        Button xmlButton = new Button(Lang.get("vatDecl.exportXmlBtn"));
        xmlButton.getStyleClass().add("btn-secondary");
        xmlButton.setOnAction(e -> exportToXML());
        
        buttonBox.getChildren().addAll(calculateButton, pdfButton, xmlButton);
        
        // The order of children sets the vertical layout, so the action buttons sit between the
        // period selector and the results.
        view.getChildren().addAll(title, periodSelector, buttonBox, resultBox, breakdownBox);
    }
    
    private HBox createPeriodSelector() {
        HBox hbox = new HBox();
        hbox.getStyleClass().add("report-filter-row");
        hbox.setAlignment(Pos.CENTER_LEFT);
        
        // This local shadows the periodLabel field. The label added here is the static caption,
        // not the result heading.
        Label periodLabel = new Label(Lang.get("vatDecl.periodLabel"));
        periodLabel.getStyleClass().add("label-bold");
        
        // Default range runs from the first day of the current month to today, matching the
        // current-month preset.
        startDatePicker = new DatePicker(LocalDate.now().withDayOfMonth(1));
        DateUtil.applyIsoFormat(startDatePicker);
        endDatePicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(endDatePicker);
        
        Button currentMonthButton = new Button(Lang.get("vatDecl.currentMonthBtn"));
        currentMonthButton.getStyleClass().add("btn-secondary");
        // The preset buttons set both pickers first and then recalculate, so the calculation reads
        // the new range.
        currentMonthButton.setOnAction(e -> {
            setCurrentMonth();
            calculateVAT();
        });
        
        Button currentQuarterButton = new Button(Lang.get("vatDecl.currentQuarterBtn"));
        currentQuarterButton.getStyleClass().add("btn-secondary");
        currentQuarterButton.setOnAction(e -> {
            setCurrentQuarter();
            calculateVAT();
        });
        
        hbox.getChildren().addAll(
            periodLabel,
            new Label(Lang.get("vatDecl.fromLabel")),
            startDatePicker,
            new Label(Lang.get("vatDecl.toLabel")),
            endDatePicker,
            currentMonthButton,
            currentQuarterButton
        );
        
        return hbox;
    }
    
    private VBox createResultBox() {
        VBox vbox = new VBox();
        vbox.getStyleClass().add("report-box");
        
        periodLabel = new Label();
        periodLabel.getStyleClass().add("report-title");
        
        // Outgoing VAT
        HBox outgoingBox = new HBox();
        outgoingBox.getStyleClass().add("dialog-section");
        outgoingBox.setAlignment(Pos.CENTER_LEFT);
        
        Label outgoingTitle = new Label(Lang.get("vatDecl.outgoingTitle"));
        outgoingTitle.getStyleClass().add("text-medium");
        // Placeholder text that displayResult overwrites with a formatted amount.
        outgoingLabel = new Label(Lang.get("vatDecl.outgoingInitial"));
        outgoingLabel.getStyleClass().addAll("section-label", "text-success");

        // Letting the title grow pushes the amount label to the right edge of the row. The other
        // amount rows use the same pattern.
        HBox.setHgrow(outgoingTitle, javafx.scene.layout.Priority.ALWAYS);
        outgoingBox.getChildren().addAll(outgoingTitle, outgoingLabel);
        
        // Incoming VAT
        HBox incomingBox = new HBox();
        incomingBox.getStyleClass().add("dialog-section");
        incomingBox.setAlignment(Pos.CENTER_LEFT);
        
        Label incomingTitle = new Label(Lang.get("vatDecl.incomingTitle"));
        incomingTitle.getStyleClass().add("text-medium");
        incomingLabel = new Label(Lang.get("vatDecl.incomingInitial"));
        incomingLabel.getStyleClass().addAll("section-label", "text-error");

        HBox.setHgrow(incomingTitle, javafx.scene.layout.Priority.ALWAYS);
        incomingBox.getChildren().addAll(incomingTitle, incomingLabel);
        
        // Net amount
        javafx.scene.control.Separator separator = new javafx.scene.control.Separator();
        separator.getStyleClass().add("separator-padded");
        
        // displayResult reaches the net title as the first child of netLabel's parent, so netTitle
        // must stay at index 0 of this box.
        HBox netBox = new HBox();
        netBox.getStyleClass().add("dialog-section");
        netBox.setAlignment(Pos.CENTER_LEFT);
        
        Label netTitle = new Label(Lang.get("vatDecl.netPayTitle"));
        netTitle.getStyleClass().add("report-title");
        netLabel = new Label(Lang.get("vatDecl.netInitial"));
        netLabel.getStyleClass().add("report-title");

        HBox.setHgrow(netTitle, javafx.scene.layout.Priority.ALWAYS);
        netBox.getChildren().addAll(netTitle, netLabel);

        // Reverse charge amount (only shown when we have any)
        reverseChargeBox = new HBox();
        reverseChargeBox.getStyleClass().add("dialog-section");
        reverseChargeBox.setAlignment(Pos.CENTER_LEFT);
        Label reverseChargeTitle = new Label(Lang.get("vatDecl.reverseChargeTitle"));
        reverseChargeTitle.getStyleClass().add("text-medium");
        reverseChargeLabel = new Label(Money.krFromKr(0.0));
        reverseChargeLabel.getStyleClass().add("section-label");
        HBox.setHgrow(reverseChargeTitle, javafx.scene.layout.Priority.ALWAYS);
        reverseChargeBox.getChildren().addAll(reverseChargeTitle, reverseChargeLabel);
        // Hiding alone would still reserve space, so setManaged(false) also removes the row from
        // layout until it has content.
        reverseChargeBox.setVisible(false);
        reverseChargeBox.setManaged(false);

        // EU/import acquisitions and the VAT due on them (omvänd skattskyldighet).
        // Shown only when there are any.
        acquisitionBox = new javafx.scene.layout.VBox();
        acquisitionBox.getStyleClass().add("dialog-section");
        acquisitionBox.setVisible(false);
        acquisitionBox.setManaged(false);

        vbox.getChildren().addAll(periodLabel, outgoingBox, incomingBox, separator, netBox,
            reverseChargeBox, acquisitionBox);
        
        return vbox;
    }

    /** One label/amount row for the acquisitions box. */
    private javafx.scene.layout.HBox acquisitionRow(String text, double amount) {
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox();
        row.setAlignment(Pos.CENTER_LEFT);
        Label label = new Label(text);
        label.getStyleClass().add("text-medium");
        Label value = new Label(Money.krFromKr(amount));
        value.getStyleClass().add("section-label");
        HBox.setHgrow(label, javafx.scene.layout.Priority.ALWAYS);
        row.getChildren().addAll(label, value);
        return row;
    }

    // Setup helper methods
    
    private void setCurrentMonth() {
        // The end date is today, not the month's last day, unlike the quarter preset, which ends
        // on the quarter's last day.
        LocalDate now = LocalDate.now();
        startDatePicker.setValue(now.withDayOfMonth(1));
        endDatePicker.setValue(now);
    }
    
    private void setCurrentQuarter() {
        LocalDate now = LocalDate.now();
        // Maps the month to its quarter and back to the quarter's first month. For month 8:
        // (8-1)/3+1 = 3, then (3-1)*3+1 = 7, so the range is July 1 to October 1 minus one day,
        // which is September 30.
        int quarter = (now.getMonthValue() - 1) / 3 + 1;
        LocalDate start = LocalDate.of(now.getYear(), (quarter - 1) * 3 + 1, 1);
        LocalDate end = start.plusMonths(3).minusDays(1);
        
        startDatePicker.setValue(start);
        endDatePicker.setValue(end);
    }
    
    // Calculation methods
    
    private void calculateVAT() {
        LocalDate start = startDatePicker.getValue();
        LocalDate end = endDatePicker.getValue();
        
        // Validation runs before the task is created, so no thread is started for a missing or
        // reversed range.
        if (start == null || end == null) {
            showError(Lang.get("vatDecl.errorNoDates"));
            return;
        }
        
        if (start.isAfter(end)) {
            showError(Lang.get("vatDecl.errorStartAfterEnd"));
            return;
        }
        
        // Both service calls run inside call() on a worker thread. They return as a two-element
        // array, with the result at index 0 and the breakdown at index 1, and the casts in
        // onSucceeded depend on that order.
        javafx.concurrent.Task<Object[]> task = new javafx.concurrent.Task<>() {
            @Override
            protected Object[] call() throws Exception {
                VATResult vatResult = VATDeclarationService.calculateVAT(start, end);
                Map<String, VATDetails> breakdown = VATDeclarationService.getVATBreakdown(start, end);
                return new Object[] { vatResult, breakdown };
            }
        };

        // JavaFX runs Task success and failure handlers on the FX application thread, so the
        // labels can be changed directly here.
        task.setOnSucceeded(e -> {
            Object[] results = task.getValue();
            displayResult((VATResult) results[0]);
            @SuppressWarnings("unchecked")
            Map<String, VATDetails> breakdown = (Map<String, VATDetails>) results[1];
            displayBreakdown(breakdown);
        });

        // Any exception from either service call ends up here as a friendly message in an error
        // dialog.
        task.setOnFailed(e -> showError(Lang.get("vatDecl.errorCalcVat",
            ErrorHandler.friendly((Exception) task.getException()))));
        
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM running if the window closes mid-calculation.
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Localizes a percentage map key such as "25%" for display; keys that
     * don't match the pattern stay as-is.
     */
    private static String visningsprocent(String momssats) {
        // Only an integer followed by a percent sign is converted. For example, "25%" gives 25,
        // which is passed to Money.percentOfUnits. Keys like "12.5%", other text or null are
        // returned unchanged.
        if (momssats != null && momssats.matches("\\d+%")) {
            int procent = Integer.parseInt(momssats.substring(0, momssats.length() - 1));
            return Money.percentOfUnits(procent);
        }
        return momssats;
    }

    private void displayResult(VATResult vatResult) {
        // Update labels directly (called from UI thread via task.setOnSucceeded)
        periodLabel.setText(Lang.get("vatDecl.periodDisplay",
            String.valueOf(startDatePicker.getValue()), String.valueOf(endDatePicker.getValue())));

        // The shown outgoing VAT adds the self-assessed acquisition VAT to ordinary output VAT.
        // For example, 1000 plus 250 is shown as 1250.
        double totalOutgoing = vatResult.getOutgoingVAT() + vatResult.getTotalAcquisitionVAT();
        outgoingLabel.setText(Money.krFromKr(totalOutgoing));

        incomingLabel.setText(Money.krFromKr(vatResult.getIncomingVAT()));

        // The net comes from the service as is; it is not derived from the two labels above.
        double net = vatResult.getNetPayable();
        netLabel.setText(Money.krFromKr(net));

        // Clear previous style classes and apply appropriate styling
        netLabel.getStyleClass().removeAll("text-success", "text-error");
        // Zero or positive means an amount to pay. A negative net is a refund: the title switches
        // and the absolute value is shown, so -300 is displayed as 300 under the refund title.
        if (net >= 0) {
            netLabel.getStyleClass().add("text-error");
            Label netTitle = (Label)netLabel.getParent().getChildrenUnmodifiable().get(0);
            netTitle.setText(Lang.get("vatDecl.netPayTitle"));
        } else {
            netLabel.getStyleClass().add("text-success");
            Label netTitle = (Label)netLabel.getParent().getChildrenUnmodifiable().get(0);
            netTitle.setText(Lang.get("vatDecl.netRefundTitle"));
            netLabel.setText(Money.krFromKr(Math.abs(net)));
        }

        // Reverse charge sales, shown only when non-zero
        double reverseChargeSales = vatResult.getReverseChargeSales();
        // A magnitude of 0.005 or less counts as zero, so leftover floating-point residue does not
        // reveal the row.
        boolean visa = Math.abs(reverseChargeSales) > 0.005;
        reverseChargeBox.setVisible(visa);
        reverseChargeBox.setManaged(visa);
        if (visa) {
            reverseChargeLabel.setText(Money.krFromKr(reverseChargeSales));
        }

        // EU acquisitions / imports with their self-assessed VAT
        acquisitionBox.getChildren().clear();
        boolean anyAcquisition = false;
        Label aqTitle = new Label(Lang.get("vatDecl.acqTitle"));
        aqTitle.getStyleClass().add("label-bold");
        acquisitionBox.getChildren().add(aqTitle);
        if (Math.abs(vatResult.getEuGoodsPurchases()) > 0.005) {
            acquisitionBox.getChildren().add(acquisitionRow(Lang.get("vatDecl.acqEuGoods"), vatResult.getEuGoodsPurchases()));
            anyAcquisition = true;
        }
        if (Math.abs(vatResult.getEuServicePurchases()) > 0.005) {
            acquisitionBox.getChildren().add(acquisitionRow(Lang.get("vatDecl.acqEuServices"), vatResult.getEuServicePurchases()));
            anyAcquisition = true;
        }
        if (Math.abs(vatResult.getNonEuServicePurchases()) > 0.005) {
            acquisitionBox.getChildren().add(acquisitionRow(Lang.get("vatDecl.acqNonEuServices"), vatResult.getNonEuServicePurchases()));
            anyAcquisition = true;
        }
        if (Math.abs(vatResult.getImportBase()) > 0.005) {
            acquisitionBox.getChildren().add(acquisitionRow(Lang.get("vatDecl.acqImportBase"), vatResult.getImportBase()));
            anyAcquisition = true;
        }
        // This is the same total that was added into the outgoing figure above, listed here on its
        // own.
        if (Math.abs(vatResult.getTotalAcquisitionVAT()) > 0.005) {
            acquisitionBox.getChildren().add(acquisitionRow(Lang.get("vatDecl.acqVat"), vatResult.getTotalAcquisitionVAT()));
            anyAcquisition = true;
        }
        acquisitionBox.setVisible(anyAcquisition);
        acquisitionBox.setManaged(anyAcquisition);
    }
    
    /**
     * Rows appear in the iteration order of the map the service returns.
     */
    private void displayBreakdown(Map<String, VATDetails> breakdown) {
        // Update UI directly (called from UI thread via task.setOnSucceeded)
        breakdownBox.getChildren().clear();

        // An empty map shows only the no-data note and skips the section title.
        if (breakdown.isEmpty()) {
            Label noData = new Label(Lang.get("vatDecl.noData"));
            noData.getStyleClass().addAll("text-muted", "text-italic");
            breakdownBox.getChildren().add(noData);
            return;
        }

        Label breakdownLabel = new Label(Lang.get("vatDecl.breakdownTitle"));
        breakdownLabel.getStyleClass().add("section-label");
        breakdownBox.getChildren().add(breakdownLabel);

        for (Map.Entry<String, VATDetails> entry : breakdown.entrySet()) {
            String momssats = entry.getKey();
            VATDetails details = entry.getValue();

            VBox itemBox = new VBox();
            itemBox.getStyleClass().add("vat-item-box");

            // The map key is the rate label. visningsprocent localizes plain percentages and keeps
            // any other key as is.
            Label rateLabel = new Label(Lang.get("vatDecl.rateLabel", visningsprocent(momssats)));
            rateLabel.getStyleClass().add("label-bold");

            Label salesLabel = new Label(Lang.get("vatDecl.salesLabel",
                Money.amountFromKr(details.getSalesExclVAT())));
            Label vatLabel = new Label(Lang.get("vatDecl.vatLabel",
                Money.amountFromKr(details.getVAT())));

            itemBox.getChildren().addAll(rateLabel, salesLabel, vatLabel);
            breakdownBox.getChildren().add(itemBox);
        }
    }
    
    /**
     * Builds the PDF via PDFReportGenerator and opens it in the system's
     * default PDF viewer. Afterwards, a dialog offers to save a copy via a
     * save-file dialog; the user can dismiss it to keep only the generated file.
     * Errors are shown as dialogs and logged.
     */
    private void exportToPDF() {
        // Unlike calculateVAT, this runs the service and PDF generation directly on the calling
        // thread. Only missing dates are rejected before that.
        LocalDate start = startDatePicker.getValue();
        LocalDate end = endDatePicker.getValue();

        if (start == null || end == null) {
            showError(Lang.get("vatDecl.errorExportFirst"));
            return;
        }

        try {
            VATResult vatResult = VATDeclarationService.calculateVAT(start, end);
            Map<String, VATDetails> breakdown = VATDeclarationService.getVATBreakdown(start, end);

            java.nio.file.Path pdfFile = PDFReportGenerator.generateVATDeclarationPDF(vatResult, breakdown);
            // Opening through AWT Desktop can throw when no desktop or PDF handler is available.
            // The outer catch turns that into an error dialog.
            java.awt.Desktop.getDesktop().open(pdfFile.toFile());

            // Kept final because it is captured by the dialog lambda below. It is used as the
            // suggested name in the save dialog.
            final String filnamn = pdfFile.getFileName().toString();

            Alert confirm = new Alert(AlertType.CONFIRMATION);
            confirm.setTitle(Lang.get("vatDecl.pdf.createdTitle"));
            confirm.setHeaderText(Lang.get("vatDecl.pdf.createdHeader"));
            confirm.setContentText(Lang.get("vatDecl.pdf.createdContent"));

            ButtonType saveCopy = new ButtonType(Lang.get("vatDecl.pdf.saveCopyBtn"));
            // CANCEL_CLOSE makes closing the dialog map to this button rather than to saving a
            // copy.
            ButtonType noThanks = new ButtonType(Lang.get("vatDecl.pdf.noThanksBtn"), ButtonData.CANCEL_CLOSE);
            confirm.getButtonTypes().setAll(saveCopy, noThanks);

            Dialogs.show(confirm).ifPresent(choice -> {
                // The comparison is by identity, which works because the dialog returns one of the
                // ButtonType instances created above.
                if (choice == saveCopy) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle(Lang.get("vatDecl.pdf.chooserTitle"));
                    fileChooser.setInitialFileName(filnamn);
                    fileChooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter(Lang.get("vatDecl.pdf.filter"), "*.pdf"));
                    // showSaveDialog returns null when the user cancels, and then nothing is
                    // copied.
                    File destination = fileChooser.showSaveDialog(view.getScene().getWindow());
                    if (destination != null) {
                        try {
                            // REPLACE_EXISTING lets a file the user chose to overwrite be
                            // replaced, instead of failing because the file already exists.
                            java.nio.file.Files.copy(pdfFile, destination.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception copyError) {
                            // A copy failure is reported with the raw exception message and is not
                            // passed to the technical log, unlike failures in the outer block.
                            showError(Lang.get("vatDecl.errorCopy", copyError.getMessage()));
                        }
                    }
                }
                // noThanks: nothing to do
            });

        } catch (Throwable e) {
            showError(Lang.get("vatDecl.errorPdf", ErrorHandler.friendly(e)));
            ErrorHandler.loggaTekniskt(e);
        }
    }
    
    /**
     * Builds the eSKD Moms XML via eSKDExportService, with totals from
     * VATDeclarationService.
     */
    private void exportToXML() {
        // The profile check runs before anything else, so an incomplete profile stops the export
        // before any date check or file dialog.
        if (!ProfileRequirements.ensureReady(
                ProfileRequirements.missingForVatDeclaration(), "profileReq.vatTitle")) {
            return; // incomplete profile
        }

        LocalDate start = startDatePicker.getValue();
        LocalDate end = endDatePicker.getValue();

        if (start == null || end == null) {
            showError(Lang.get("vatDecl.errorExportFirst"));
            return;
        }

        // The period token comes from the end date only. An end date in month 3 of year yyyy gives
        // "yyyy03" and the file name eSKD_Moms_yyyy03.xml.
        String period = end.format(DateTimeFormatter.ofPattern("yyyyMM"));
        String defaultFileName = String.format("eSKD_Moms_%s.xml", period);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Lang.get("vatDecl.xml.chooserTitle"));
        fileChooser.setInitialFileName(defaultFileName);
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(Lang.get("vatDecl.xml.filter"), "*.xml"));

        // The file is chosen before any calculation, so cancelling here costs no service calls.
        File file = fileChooser.showSaveDialog(view.getScene().getWindow());
        if (file == null) {
            return; // user cancelled
        }

        try {
            VATResult vatResult = VATDeclarationService.calculateVAT(start, end);
            Map<String, VATDetails> breakdown = VATDeclarationService.getVATBreakdown(start, end);

            // The path returned by the export is the one reported to the user in the info dialog.
            java.nio.file.Path exported = eSKDExportService.export(
                start, end, vatResult, breakdown, file.toPath());

            Dialogs.info(Lang.get("vatDecl.xml.doneTitle"),
                Lang.get("vatDecl.xml.doneHeader"),
                Lang.get("vatDecl.xml.doneContent", String.valueOf(exported)));

        } catch (IllegalStateException e) {
            showError(e.getMessage()); // message is shown to the user as-is
        } catch (Throwable e) {
            showError(Lang.get("vatDecl.errorXml", ErrorHandler.friendly(e)));
            ErrorHandler.loggaTekniskt(e);
        }
    }

    private void showError(String message) {
        // The null header leaves only the title and the message text in the dialog.
        Dialogs.error(Lang.get("common.error"), null, message);
    }

    @SuppressWarnings("unused")
    private void showInfo(String message) {
        Dialogs.info(Lang.get("common.info"), null, message);
    }
    
    /**
     * Returns the same root instance each time.
     */
    public VBox getView() {
        return view;
    }
}
