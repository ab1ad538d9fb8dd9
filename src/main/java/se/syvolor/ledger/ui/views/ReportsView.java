/*
 * Builds a JavaFX reports screen with three tabs: an income statement for a date range, a balance
 * sheet as of one date, and a transaction statement for a single account. Income figures come from
 * calculateSum, which queries the transactions and verifications tables over an account-number
 * range and returns debit minus credit in kronor. refreshIncomeStatement runs that query on a
 * background daemon thread and writes into three label fields, while the PDF export runs the same
 * query on the calling thread. The balance sheet and the account statement call
 * BalanceSheetService and AccountStatementService and rebuild their nodes on each button press.
 * Failures are shown through showError, and SQL and export failures are also logged through
 * ErrorHandler.
 */
package se.syvolor.ledger.ui.views;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.reports.PDFReportGenerator;
import se.syvolor.ledger.services.AccountStatementService;
import se.syvolor.ledger.services.BalanceSheetService;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;

/**
 * Vy för rapporter med flikbaserad struktur:
 * resultaträkning, balansräkning och kontoutdrag.
 */
public class ReportsView {

    /**
     * Root node handed out by getView. The constructor fills it once, with the header on top and
     * the tab pane in the center.
     */
    private final BorderPane view;

    // Labels för income statement rows
    private Label revenueLabel;
    /**
     * Like revenueLabel, these are the value labels taken from the rows built in
     * createIncomeStatementReport. They are null until that method has run, and
     * refreshIncomeStatement's success handler is the only code that updates their text.
     */
    private Label costsLabel;
    private Label profitLabel;

    /**
     * All three tabs are built eagerly. Building the balance tab fires its calculate button, so
     * constructing this view already runs one balance-sheet query. The income labels keep their
     * placeholder text until refresh or one of the income buttons is used.
     */
    public ReportsView() {
        view = new BorderPane();

        // Header (page-header-violet CSS-klass)
        VBox header = new VBox();
        header.getStyleClass().add("page-header-violet");

        Label titleLabel = new Label(Lang.get("reports.header"));
        titleLabel.getStyleClass().add("page-header-title");
        header.getChildren().add(titleLabel);
        view.setTop(header);

        // Content med flikar (reports-tab-container CSS-klass)
        VBox contentWrapper = new VBox();
        contentWrapper.getStyleClass().add("reports-tab-container");

        TabPane tabPane = new TabPane();
        // With closing disabled, the three report tabs cannot be removed, so the fields and
        // pickers built for them stay reachable.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // Flik 1: Resultaträkning
        Tab incomeTab = new Tab(Lang.get("reports.tab.income"));
        incomeTab.setContent(createIncomeStatementView());

        // Flik 2: Balansräkning
        Tab balanceTab = new Tab(Lang.get("reports.tab.balance"));
        VBox balanceContent = createBalanceSheetView();
        // Only the balance sheet is wrapped in a ScrollPane, because its row count grows with the
        // number of accounts the service returns. fitToWidth keeps each row stretched, so the
        // spacer in createRow can push the amounts to the right edge.
        ScrollPane balanceScroll = new ScrollPane(balanceContent);
        balanceScroll.setFitToWidth(true);
        balanceScroll.getStyleClass().add("edge-to-edge");
        balanceTab.setContent(balanceScroll);

        // Flik 3: Kontoutdrag
        Tab accountTab = new Tab(Lang.get("reports.tab.account"));
        accountTab.setContent(createAccountStatementView());

        tabPane.getTabs().addAll(incomeTab, balanceTab, accountTab);

        contentWrapper.getChildren().add(tabPane);
        view.setCenter(contentWrapper);
    }


    /**
     * Skapar fliken för resultaträkningen med periodfilter och exportknapp.
     */
    private VBox createIncomeStatementView() {
        VBox content = new VBox();
        content.getStyleClass().add("report-container");

        // Header (använder content-header CSS-klass)
        Label header = new Label(Lang.get("reports.income.header"));
        header.getStyleClass().add("content-header");

        // Filter (använder report-filter-row CSS-klass)
        HBox filterBox = new HBox();
        filterBox.getStyleClass().add("report-filter-row");
        filterBox.setAlignment(Pos.CENTER_LEFT);

        // Datumfält
        Label fromLabel = new Label(Lang.get("reports.income.periodLabel"));
        fromLabel.getStyleClass().add("label-bold");
        // The default period starts on day 1 of the current year and ends today (see toPicker), so
        // the income tab opens on year-to-date figures.
        DatePicker fromPicker = new DatePicker(LocalDate.now().withDayOfYear(1));
        DateUtil.applyIsoFormat(fromPicker);
        fromPicker.setPrefWidth(140);

        DatePicker toPicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(toPicker);
        toPicker.setPrefWidth(140);

        Button currentYearBtn = new Button(Lang.get("reports.income.currentYearBtn"));
        currentYearBtn.getStyleClass().add("btn-secondary");
        // Resets both pickers to year-to-date and recalculates at once. It reads the values back
        // from the pickers, so the labels and the pickers show the same period.
        currentYearBtn.setOnAction(e -> {
            fromPicker.setValue(LocalDate.now().withDayOfYear(1));
            toPicker.setValue(LocalDate.now());
            refreshIncomeStatement(fromPicker.getValue(), toPicker.getValue());
        });

        Button calculateBtn = new Button(Lang.get("reports.income.calculateBtn"));
        calculateBtn.getStyleClass().add("btn-secondary");
        // Picker values are read at click time. If a picker has been cleared, its value is null
        // and refreshIncomeStatement returns without a message.
        calculateBtn.setOnAction(e -> refreshIncomeStatement(fromPicker.getValue(), toPicker.getValue()));

        filterBox.getChildren().addAll(
            fromLabel, new Label(Lang.get("reports.income.fromLabel")), fromPicker,
            new Label(Lang.get("reports.income.toLabel")), toPicker,
            currentYearBtn, calculateBtn
        );

        // Income statement box – använder report-box CSS-klass
        VBox incomeBox = createIncomeStatementReport();

        // Export knapp
        HBox buttonRow = new HBox();
        buttonRow.getStyleClass().add("report-button-row");
        buttonRow.setAlignment(Pos.CENTER_LEFT);

        Button exportBtn = new Button(Lang.get("reports.income.exportBtn"));
        exportBtn.getStyleClass().add("btn-secondary");
        // The export reads the pickers again and recomputes the figures itself. If the dates were
        // edited without pressing Calculate, the PDF can show a different period than the labels
        // on screen.
        exportBtn.setOnAction(e -> exportIncomeStatementPDF(fromPicker.getValue(), toPicker.getValue()));
        buttonRow.getChildren().add(exportBtn);

        // Alla sektioner staplas i en kolumn
        content.getChildren().addAll(header, filterBox, incomeBox, buttonRow);

        return content;
    }


    /**
     * Skapar resultaträkningens box med rader för intäkter, kostnader och resultat.
     */
    private VBox createIncomeStatementReport() {
        // Calling this method is what assigns revenueLabel, costsLabel and profitLabel. It must
        // run before any refresh, or the success handler would dereference null fields.
        VBox container = new VBox();
        container.getStyleClass().add("report-box");
        container.setMaxWidth(600);

        // Rubrik
        Label title = new Label(Lang.get("reports.income.reportTitle"));
        title.getStyleClass().add("report-title");

        // Resultatrader; värdelabeln ligger på index 2 i varje rad
        HBox revenueRow = createRow(Lang.get("reports.income.revenueRow"));
        // The cast depends on createRow adding the label, the spacer and the value label in that
        // order. Index 1 is a Region, so reordering the children there would make these casts
        // throw ClassCastException.
        revenueLabel = (Label) revenueRow.getChildren().get(2);

        HBox costsRow = createRow(Lang.get("reports.income.costsRow"));
        costsLabel = (Label) costsRow.getChildren().get(2);

        HBox profitRow = createRow(Lang.get("reports.income.profitRow"));
        profitLabel = (Label) profitRow.getChildren().get(2);
        // The profit label also receives a text-success or text-error class on each successful
        // refresh. That class is added next to this bold class and does not replace it.
        profitLabel.getStyleClass().add("label-bold"); // fetstil för resultatet

        // Both separators are the same javafx.scene.control.Separator class; one is written with
        // the fully qualified name and the other with the imported name.
        container.getChildren().addAll(title, new javafx.scene.control.Separator(), revenueRow, costsRow, new Separator(), profitRow);

        return container;
    }


    /**
     * Skapar en rad med etikett och startvärde.
     */
    private HBox createRow(String labelText) {
        // Single-argument overload, used only for the income rows. The value label shows the
        // localized initial-value text until a refresh overwrites it.
        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label(labelText);

        // Spacer som trycker värdet till höger
        Region spacer = new Region();
        // The spacer grows to take all extra width, so the value label always sits against the
        // right edge of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label value = new Label(Lang.get("reports.income.initialValue"));
        row.getChildren().addAll(label, spacer, value);

        return row;
    }

    /**
     * Skapar en rad med etikett och ett givet belopp.
     */
    private HBox createRow(String labelText, double value) {
        // Overload used by the balance sheet. It keeps the same three-child layout, so the index-2
        // lookups that style the total rows find the amount label.
        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label(labelText);

        // Spacer som trycker värdet till höger
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The amount is formatted with Money.krFromKr, the same formatter the income labels use,
        // so both tabs show amounts in the same way.
        Label valueLabel = new Label(Money.krFromKr(value));
        row.getChildren().addAll(label, spacer, valueLabel);

        return row;
    }

    /**
     * Refreshar data för den aktuella vyn.
     * Delegerar till refreshIncomeStatement med aktuell datumperiod.
     */
    public void refresh() {
        // Använd standard-datumperiod (innevarande år)
        LocalDate startDate = LocalDate.now().withDayOfYear(1);
        LocalDate endDate = LocalDate.now();
        // Always recalculates current year-to-date, whatever the income pickers hold. The pickers
        // are not updated, so afterwards the labels can show a different period than the pickers
        // display.
        refreshIncomeStatement(startDate, endDate);
    }

    /**
     * Uppdaterar resultaträkningen med ny datumperiod.
     * Värdena hämtas från databasen i en bakgrundstråd och sätts sedan i labels.
     */
    private void refreshIncomeStatement(LocalDate startDate, LocalDate endDate) {
        // A missing date ends the refresh silently. The export, by contrast, shows an error dialog
        // for the same case.
        if (startDate == null || endDate == null) return;

        // The two database queries run off the FX application thread. The returned array is
        // ordered revenue, costs, profit, and the success handler reads it by those indexes.
        javafx.concurrent.Task<double[]> fetchTask = new javafx.concurrent.Task<double[]>() {
            @Override
            protected double[] call() throws Exception {
                // Example: if accounts 3000–3999 net to -50 000 kr and 4000–8999 net to 32 000 kr,
                // revenue becomes 50 000, costs 32 000 and profit 18 000. Both range ends are
                // inclusive, because the SQL uses BETWEEN.
                double revenue = calculateSum(3000, 3999, startDate, endDate) * -1; // Konto 3xxx är krediterade (negativa), vi gör positiva för visning
                double costs = calculateSum(4000, 8999, startDate, endDate);
                double profit = revenue - costs;
                return new double[] { revenue, costs, profit };
            }
        };

        // JavaFX runs onSucceeded on the FX application thread, so the labels can be changed here.
        // Earlier tasks are not cancelled, so if two refreshes overlap, the one that finishes last
        // sets the labels.
        fetchTask.setOnSucceeded(e -> {
            double[] values = fetchTask.getValue();
            revenueLabel.setText(Money.krFromKr(values[0]));
            costsLabel.setText(Money.krFromKr(values[1]));
            profitLabel.setText(Money.krFromKr(values[2]));

            // Färgkoda resultatet efter om det är positivt eller negativt
            profitLabel.getStyleClass().removeAll("text-success", "text-error");
            // Both colour classes are removed first, so repeated refreshes leave exactly one of
            // them. A profit of exactly zero counts as success.
            profitLabel.getStyleClass().add(values[2] >= 0 ? "text-success" : "text-error");
        });

        // A failure is only printed to standard error. No dialog is shown, and the labels keep
        // their previous values.
        fetchTask.setOnFailed(e -> {
            System.err.println("Error refreshing income statement: " + fetchTask.getException().getMessage());
        });

        Thread fetchThread = new Thread(fetchTask);
        // As a daemon thread, a pending query does not keep the JVM running after the application
        // closes.
        fetchThread.setDaemon(true);
        fetchThread.start();
    }

    /**
     * Exporterar resultaträkningen till PDF.
     * Öppnar PDF automatiskt i standardvisare.
     */
    private void exportIncomeStatementPDF(LocalDate startDate, LocalDate endDate) {
        // Both dates are needed to name the report period, so a missing date stops the export with
        // an error dialog before any query runs.
        if (startDate == null || endDate == null) {
            showError(Lang.get("reports.pdf.errorNoPeriod"));
            return;
        }

        // The figures are recomputed here, on the calling thread, which is the FX thread when the
        // export button triggers it. The formula is the same as in refreshIncomeStatement: revenue
        // is negated and profit is revenue minus costs.
        try {
            // Hämta aktuella värden
            double revenue = calculateSum(3000, 3999, startDate, endDate) * -1;
            double costs = calculateSum(4000, 8999, startDate, endDate);
            double profit = revenue - costs;

            // Skapa PDF
            java.nio.file.Path pdfPath = PDFReportGenerator.generateIncomeStatementPDF(
                revenue, costs, profit, startDate, endDate);

            // Öppna PDF automatiskt
            if (java.awt.Desktop.isDesktopSupported()) {
                // The PDF opens in the default viewer only where java.awt.Desktop is supported.
                // The confirmation dialog below is shown either way.
                java.awt.Desktop.getDesktop().open(pdfPath.toFile());
            }

            // Visa bekräftelse med valfritt "Spara kopia"
            String fileName = pdfPath.getFileName().toString();

            // The default buttons of the confirmation alert are replaced by the two custom buttons
            // below.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(Lang.get("reports.pdf.createdTitle"));
            alert.setHeaderText(Lang.get("reports.pdf.createdHeader"));
            alert.setContentText(Lang.get("reports.pdf.createdContent"));

            ButtonType saveButton = new ButtonType(Lang.get("reports.pdf.saveCopyBtn"));
            // Giving the close button CANCEL_CLOSE data makes it the dialog's cancel button, so
            // dismissing the window counts as choosing it rather than saving.
            ButtonType closeButton = new ButtonType(Lang.get("reports.pdf.noThanksBtn"), ButtonBar.ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(saveButton, closeButton);

            // Only the save button leads to the file chooser. Any other response, or an empty
            // result, just closes the dialog.
            Dialogs.show(alert).ifPresent((ButtonType response) -> {
                    if (response == saveButton) {
                        // Visa FileChooser för att spara kopia
                        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                        fileChooser.setTitle(Lang.get("reports.pdf.chooserTitle"));
                        // Proposes the generated file's own name as the default name for the copy.
                        fileChooser.setInitialFileName(fileName);
                        fileChooser.getExtensionFilters().add(
                            new javafx.stage.FileChooser.ExtensionFilter(Lang.get("reports.pdf.filter"), "*.pdf")
                        );

                        // The chooser's owner window is taken from the view's scene, so the view
                        // must be showing in a window at this point.
                        File destFile = fileChooser.showSaveDialog(view.getScene().getWindow());
                        // A null file means the user cancelled the chooser, so nothing is copied.
                        if (destFile != null) {
                            try {
                                // REPLACE_EXISTING overwrites a file the user picked. The
                                // generated PDF stays at its original path, and only a copy is
                                // written.
                                java.nio.file.Files.copy(pdfPath, destFile.toPath(),
                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            } catch (Exception copyEx) {
                                showError(Lang.get("reports.pdf.errorCopy", copyEx.getMessage()));
                            }
                        }
                    }
                });

        } catch (Throwable e) {
            // Catching Throwable covers SQL errors, I/O errors from Desktop.open, and anything the
            // generator throws. The user sees the friendly message, and the technical details go
            // to the log.
            showError(Lang.get("reports.pdf.errorExport", ErrorHandler.friendly(e)));
            ErrorHandler.loggaTekniskt(e);
        }
    }

    /**
     * Skapar fliken för balansräkningen med datumfilter.
     * Sektioner för tillgångar, skulder och eget kapital med summeringsrader.
     */
    private VBox createBalanceSheetView() {
        VBox content = new VBox();
        content.getStyleClass().add("report-container");

        // Header (använder content-header CSS-klass)
        Label header = new Label(Lang.get("reports.balance.header"));
        header.getStyleClass().add("content-header");

        // Filter (använder report-filter-row CSS-klass)
        HBox filterBox = new HBox();
        filterBox.getStyleClass().add("report-filter-row");
        filterBox.setAlignment(Pos.CENTER_LEFT);

        Label dateLabel = new Label(Lang.get("reports.balance.dateLabel"));
        dateLabel.getStyleClass().add("label-bold");
        // The balance sheet defaults to today's date. The calculate handler below uses the picker
        // value as the as-of date.
        DatePicker datePicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(datePicker);
        datePicker.setPrefWidth(140);
        Button calculateBtn = new Button(Lang.get("reports.balance.calculateBtn"));
        calculateBtn.getStyleClass().add("btn-secondary");
        filterBox.getChildren().addAll(dateLabel, datePicker, calculateBtn);

        // Balans-box (använder report-box CSS-klass)
        VBox balanceBox = new VBox();
        balanceBox.getStyleClass().add("report-box");
        balanceBox.setMaxWidth(700);

        // Each press clears balanceBox and rebuilds it from scratch, so repeated presses never
        // stack rows. Because the clear happens before the calculation, a failed calculation
        // leaves the box empty.
        calculateBtn.setOnAction(e -> {
            balanceBox.getChildren().clear();

            try {
                // Beräkna balansräkning
                BalanceSheetService.BalanceSheetResult result =
                    BalanceSheetService.calculateBalanceSheet(datePicker.getValue());

                // Rendera titel (använder report-title CSS-klass)
                Label titleLabel = new Label(Lang.get("reports.balance.reportTitle"));
                titleLabel.getStyleClass().add("report-title");
                // The title and date line are added only after the service call has returned, so
                // they never appear together with an error.
                balanceBox.getChildren().add(titleLabel);

                // Datumet som subtitle
                Label dateHeader = new Label(Lang.get("reports.balance.perDate", datePicker.getValue().toString()));
                // The date shown is LocalDate.toString of the picker value, i.e. ISO text,
                // whatever format the picker itself displays.
                dateHeader.getStyleClass().addAll("text-muted", "text-italic");
                balanceBox.getChildren().add(dateHeader);

                Separator sep0 = new Separator();
                balanceBox.getChildren().add(sep0);

                // TILLGÅNGAR
                Label assetsTitle = new Label(Lang.get("reports.balance.assetsTitle"));
                // The first section title has its own style class; the liability and equity titles
                // share balance-section-title.
                assetsTitle.getStyleClass().add("balance-section-title-first");
                balanceBox.getChildren().add(assetsTitle);

                // A null or empty assets map produces no detail rows, but the total row is still
                // added. Detail rows appear in the iteration order of the returned map.
                if (result.getAssets() != null && !result.getAssets().isEmpty()) {
                    for (java.util.Map.Entry<String, Double> asset : result.getAssets().entrySet()) {
                        HBox assetRow = createRow(asset.getKey(), asset.getValue());
                        balanceBox.getChildren().add(assetRow);
                    }
                }

                Separator sep1 = new Separator();
                balanceBox.getChildren().add(sep1);

                // Summa tillgångar
                HBox totalAssetsRow = createRow(Lang.get("reports.balance.totalAssets"), result.getTotalAssets());
                ((Label) totalAssetsRow.getChildren().get(2)).getStyleClass().add("total-value");
                // The total uses getTotalAssets from the result; it is not re-summed from the rows
                // shown above.
                balanceBox.getChildren().add(totalAssetsRow);

                Separator sep2 = new Separator();
                balanceBox.getChildren().add(sep2);

                // SKULDER
                Label liabilitiesTitle = new Label(Lang.get("reports.balance.liabilitiesTitle"));
                liabilitiesTitle.getStyleClass().add("balance-section-title");
                balanceBox.getChildren().add(liabilitiesTitle);

                // Same null-or-empty guard as for assets, so the liabilities section can show only
                // its total row.
                if (result.getLiabilities() != null && !result.getLiabilities().isEmpty()) {
                    for (java.util.Map.Entry<String, Double> liability : result.getLiabilities().entrySet()) {
                        HBox liabilityRow = createRow(liability.getKey(), liability.getValue());
                        balanceBox.getChildren().add(liabilityRow);
                    }
                }

                Separator sep3 = new Separator();
                balanceBox.getChildren().add(sep3);

                // Summa skulder
                HBox totalLiabilitiesRow = createRow(Lang.get("reports.balance.totalLiabilities"), result.getTotalLiabilities());
                ((Label) totalLiabilitiesRow.getChildren().get(2)).getStyleClass().add("total-value");
                balanceBox.getChildren().add(totalLiabilitiesRow);

                Separator sep4 = new Separator();
                balanceBox.getChildren().add(sep4);

                // EGET KAPITAL
                Label equityTitle = new Label(Lang.get("reports.balance.equityTitle"));
                equityTitle.getStyleClass().add("balance-section-title");
                balanceBox.getChildren().add(equityTitle);

                // With equity details present, the section shows one row per entry, a separator
                // and getTotalEquity. Otherwise it shows a single fallback row with getEquity.
                if (result.getEquityDetails() != null && !result.getEquityDetails().isEmpty()) {
                    for (java.util.Map.Entry<String, Double> equity : result.getEquityDetails().entrySet()) {
                        HBox equityRow = createRow(equity.getKey(), equity.getValue());
                        balanceBox.getChildren().add(equityRow);
                    }
                    Separator sep5 = new Separator();
                    balanceBox.getChildren().add(sep5);

                    HBox totalEquityRow = createRow(Lang.get("reports.balance.totalEquity"), result.getTotalEquity());
                    ((Label) totalEquityRow.getChildren().get(2)).getStyleClass().add("total-value");
                    balanceBox.getChildren().add(totalEquityRow);
                } else {
                    // The fallback row gets the total-value style, so it looks like a total even
                    // though it is the only equity row.
                    HBox equityRow = createRow(Lang.get("reports.balance.equityFallback"), result.getEquity());
                    ((Label) equityRow.getChildren().get(2)).getStyleClass().add("total-value");
                    balanceBox.getChildren().add(equityRow);
                }

                Separator sep6 = new Separator();
                balanceBox.getChildren().add(sep6);

                // Summa skulder och eget kapital
                HBox grandTotalRow = createRow(Lang.get("reports.balance.grandTotal"),
                    result.getTotalLiabilities() + result.getEquity());
                ((Label) grandTotalRow.getChildren().get(0)).getStyleClass().add("total-label");
                ((Label) grandTotalRow.getChildren().get(2)).getStyleClass().add("total-value-large");
                // The grand total adds getTotalLiabilities and getEquity (not getTotalEquity) in
                // both equity branches. For example, 120 000 plus 80 000 gives a 200 000 row with
                // the larger total style on its amount and the total-label style on its caption.
                balanceBox.getChildren().add(grandTotalRow);

            } catch (SQLException ex) {
                // Only SQLException is caught here. After a failure the box has already been
                // cleared, so the tab shows just the filter row.
                showError(Lang.get("reports.balance.errorCalc", ErrorHandler.friendly(ex)));
                ErrorHandler.loggaTekniskt(ex);
            }
        });

        // Alla sektioner staplas i en kolumn
        content.getChildren().addAll(header, filterBox, balanceBox);

        // Beräkna balansräkningen direkt så att den visas vid start
        calculateBtn.fire();

        // The fire call above runs the handler synchronously while the view is still being built.
        // An SQL failure at startup therefore opens the error dialog during construction.
        return content;
    }

    /**
     * Skapar fliken för kontoutdrag.
     * Hämtar konto-specifika transaktioner.
     */
    private VBox createAccountStatementView() {
        VBox content = new VBox();
        content.getStyleClass().add("report-container");

        // Header (använder content-header CSS-klass)
        Label header = new Label(Lang.get("reports.account.header"));
        header.getStyleClass().add("content-header");

        // Filter: Kontonummer och datumperiod (använder report-filter-row CSS-klass)
        HBox filterBox = new HBox();
        filterBox.getStyleClass().add("report-filter-row");
        filterBox.setAlignment(Pos.CENTER_LEFT);

        Label accountLabel = new Label(Lang.get("reports.account.accountLabel"));
        accountLabel.getStyleClass().add("label-bold");
        // The account number is free text. It is trimmed and parsed to an int only when Search is
        // pressed.
        TextField accountField = new TextField();
        accountField.setPromptText(Lang.get("reports.account.accountPrompt"));
        accountField.setPrefWidth(100);

        Label periodLabel = new Label(Lang.get("reports.account.periodLabel"));
        periodLabel.getStyleClass().add("label-bold");
        DatePicker fromPicker = new DatePicker(LocalDate.now().withDayOfYear(1));
        DateUtil.applyIsoFormat(fromPicker);
        fromPicker.setPrefWidth(140);
        DatePicker toPicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(toPicker);
        toPicker.setPrefWidth(140);

        Button searchBtn = new Button(Lang.get("reports.account.searchBtn"));
        searchBtn.getStyleClass().add("btn-secondary");

        filterBox.getChildren().addAll(
            accountLabel, accountField,
            periodLabel, new Label(Lang.get("reports.account.fromLabel")), fromPicker,
            new Label(Lang.get("reports.account.toLabel")), toPicker,
            searchBtn
        );

        // TableView för transaktioner
        TableView<AccountStatementService.Transaction> transactionsTable = new TableView<>();
        // The constrained resize policy spreads the table width over the columns, so descCol,
        // which has no preferred width, takes up the remaining space.
        transactionsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(transactionsTable, Priority.ALWAYS);

        // Kolumner
        TableColumn<AccountStatementService.Transaction, String> dateCol = new TableColumn<>(Lang.get("reports.account.colDate"));
        // Cells are rebuilt from each Transaction's getters. The date column shows the string
        // exactly as the service returns it.
        dateCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getDate()));
        dateCol.setPrefWidth(100);

        TableColumn<AccountStatementService.Transaction, Integer> verCol = new TableColumn<>(Lang.get("reports.account.colVer"));
        verCol.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getVerificationId()));
        verCol.setPrefWidth(60);

        TableColumn<AccountStatementService.Transaction, String> descCol = new TableColumn<>(Lang.get("reports.account.colDesc"));
        descCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getDescription()));

        TableColumn<AccountStatementService.Transaction, String> amountCol = new TableColumn<>(Lang.get("reports.account.colAmount"));
        // Amount and balance cells are formatted with Money.krFromKr, while the account summary
        // above the table uses Money.amountFromKr.
        amountCol.setCellValueFactory(data -> new SimpleStringProperty(Money.krFromKr(data.getValue().getAmount())));
        amountCol.setPrefWidth(120);

        TableColumn<AccountStatementService.Transaction, String> balanceCol = new TableColumn<>(Lang.get("reports.account.colBalance"));
        balanceCol.setCellValueFactory(data -> new SimpleStringProperty(Money.krFromKr(data.getValue().getBalance())));
        balanceCol.setPrefWidth(120);

        transactionsTable.getColumns().addAll(dateCol, verCol, descCol, amountCol, balanceCol);

        // Kontoöversikt
        Label accountInfo = new Label(Lang.get("reports.account.balanceInitial"));
        // Shows the localized initial text until the first successful search replaces it.
        accountInfo.getStyleClass().add("balance-value");

        // Sök-knapp
        searchBtn.setOnAction(e -> {
            // Leading and trailing spaces are accepted. An empty field shows an error and skips
            // the query.
            String accountText = accountField.getText().trim();
            if (accountText.isEmpty()) {
                showError(Lang.get("reports.account.errorNoAccount"));
                return;
            }

            try {
                // Text that is not a valid int, such as letters or a number beyond the int range,
                // throws NumberFormatException and leads to the invalid-account dialog.
                int accountNumber = Integer.parseInt(accountText);
                // Both dates are required. If either is missing, an error is shown and the table
                // and summary keep their previous contents.
                if (fromPicker.getValue() != null && toPicker.getValue() != null) {
                    AccountStatementService.AccountStatement statement =
                        AccountStatementService.getAccountStatement(accountNumber,
                            fromPicker.getValue(), toPicker.getValue());

                    // Clearing before addAll replaces the previous results instead of appending to
                    // them. If the service throws, this line is never reached and the old rows
                    // stay.
                    transactionsTable.getItems().clear();
                    transactionsTable.getItems().addAll(statement.getTransactions());

                    // The summary is filled from the same statement object as the table, with
                    // account name, account code and formatted balance.
                    accountInfo.setText(Lang.get("reports.account.balanceFormat",
                        statement.getAccountName(), String.valueOf(statement.getAccountCode()),
                        Money.amountFromKr(statement.getBalance())));
                } else {
                    showError(Lang.get("reports.account.errorNoDates"));
                }
            } catch (NumberFormatException ex) {
                showError(Lang.get("reports.account.errorInvalidAccount"));
            } catch (SQLException ex) {
                showError(Lang.get("reports.account.errorLoad", ErrorHandler.friendly(ex)));
                ErrorHandler.loggaTekniskt(ex);
            }
        });

        // Alla subkomponenter (filterBox, accountInfo, transactionsTable)
        // läggs direkt i content (.report-container).
        content.getChildren().addAll(header, filterBox, accountInfo, transactionsTable);

        return content;
    }

    /**
     * Visar ett felmeddelande (delegerar till Dialogs.error).
     */
    private void showError(String message) {
        // Every error in this view uses the same title and header; only the message text varies.
        Dialogs.error(Lang.get("common.error"), Lang.get("reports.error.header"), message);
    }

    /**
     * Beräknar nettosaldo för ett kontointervall under innevarande år.
     */
    private double calculateSum(int fromAccount, int toAccount) throws SQLException {
        // Convenience overload that fixes the period to current year-to-date, from day 1 of this
        // year to today.
        return calculateSum(fromAccount, toAccount,
                           LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    /**
     * Beräknar nettosaldo för ett kontointervall inom en datumperiod.
     */
    private double calculateSum(int fromAccount, int toAccount,
                               LocalDate startDate, LocalDate endDate) throws SQLException {
        // Räknar debet - kredit i öre.
        // Negativ = mer kredit än debet (som för intäkter/skulder).
        // För varje rad används debit_ore/credit_ore om de är ifyllda, annars legacy debit/credit.
        String sql = """
            SELECT
                SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                         THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END) -
                SUM(CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0
                         THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END)
                AS net_ore
            FROM transactions t
            JOIN verifications v ON t.verification_id = v.id
            WHERE t.account_number BETWEEN ? AND ?
            AND v.date >= ? AND v.date <= ?
            """;

        // For each row, the integer öre columns are used when either of them is nonzero; otherwise
        // the legacy decimal columns are multiplied by 100 and rounded. For example, debit_ore 0,
        // credit_ore 0, debit 125.5 counts as 12550 öre of debit. The try-with-resources block
        // closes the statement and the connection.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, fromAccount);
            pstmt.setInt(2, toAccount);
            // Dates are bound as ISO text from LocalDate.toString. With >= and <=, both the start
            // date and the end date are included.
            pstmt.setString(3, startDate.toString());
            pstmt.setString(4, endDate.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                // An aggregate query without GROUP BY returns one row. If no transactions match,
                // SUM yields SQL NULL, and getLong returns 0 for NULL, so the method returns 0 kr.
                if (rs.next()) {
                    // Summan räknas i heltal öre på SQL-sidan och konverteras till kronor här.
                    long netOre = rs.getLong("net_ore");
                    // The subtraction is done in whole öre in SQL, and only the final net value is
                    // converted to kronor, through DatabaseManager.oreToKr.
                    return DatabaseManager.oreToKr(netOre);
                }
            }
        }
        // Reached only if the result set has no row at all; treated as a zero balance.
        return 0.0;
    }

    public BorderPane getView() {
        // Returns the same BorderPane instance on every call; the view is never rebuilt.
        return view;
    }
}
