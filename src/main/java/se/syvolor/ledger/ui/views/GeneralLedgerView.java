/*
 * Builds a general-ledger screen with five parts: it loads debit, credit and balance summaries per
 * account for a chosen date range, filters them by a search text, shows them in a sortable table
 * with totals, opens an account statement window on double click, and exports the shown rows to an
 * .xlsx workbook. Data flows from refresh, which loads summaries off the FX thread into
 * allSummaries, through filterTable into masterData, and from there into displayData, a sorted
 * copy that the table displays. The sort column and direction are stored as settings and restored
 * after construction, and refresh is also registered as a VerificationEvents listener.
 */
package se.syvolor.ledger.ui.views;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.services.AccountStatementService;
import se.syvolor.ledger.services.GeneralLedgerService;
import se.syvolor.ledger.services.GeneralLedgerService.AccountSummary;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.ThemeManager;
import se.syvolor.ledger.utils.VerificationEvents;

/*
 * Huvudbok - visar en sammanfattning per konto med saldo over en vald period.
 * Datumvaljare for periodselektion.
 * Dubbelklick pa en konto visar kontoutdraget i ett nytt fonster.
 * Export till Excel (.xlsx).
 */
public class GeneralLedgerView {

    /**
     * Root node handed out by getView; the header and the content box are its only children.
     */
    private final VBox view;
    private TableView<AccountSummary> table;
    private Label resultCountLabel;
    private Label totalLabel;
    private DatePicker startDatePicker;
    private DatePicker endDatePicker;
    private TextField searchField;

    /**
     * Unfiltered result of the last successful load; null until one finishes, which filterTable
     * and exportToExcel check before using it.
     */
    private List<AccountSummary> allSummaries;
    /**
     * Accounts that pass the current search filter, in load order; a listener set up in
     * createTable copies every change into displayData.
     */
    private final ObservableList<AccountSummary> masterData = FXCollections.observableArrayList();
    /**
     * Sorted copy of masterData that the table actually shows; it is replaced as a whole rather
     * than sorted in place, so masterData keeps its load order.
     */
    private final ObservableList<AccountSummary> displayData = FXCollections.observableArrayList();

    public GeneralLedgerView() {
        view = new VBox();
        // The constructor itself starts no load, so the table stays empty until refresh is called,
        // either by this listener, by the load button or by another caller.
        VerificationEvents.addListener(this::refresh);

        VBox headerBox = new VBox();
        headerBox.getStyleClass().add("page-header-blue");
        Label title = new Label(Lang.get("generalLedger.header"));
        title.getStyleClass().add("page-header-title");
        headerBox.getChildren().add(title);

        VBox contentBox = new VBox();
        contentBox.getStyleClass().add("view-content");

        HBox dateBox = new HBox();
        dateBox.getStyleClass().add("view-search-bar");
        dateBox.setAlignment(Pos.CENTER_LEFT);

        Label periodLabel = new Label(Lang.get("generalLedger.periodLabel"));
        periodLabel.getStyleClass().add("label-bold");

        // The default period runs from the first day of the current year to today.
        startDatePicker = new DatePicker(LocalDate.now().withDayOfYear(1));
        DateUtil.applyIsoFormat(startDatePicker);
        startDatePicker.setPrefWidth(140);

        Label toLabel = new Label(Lang.get("generalLedger.toLabel"));
        toLabel.getStyleClass().add("text-medium");

        endDatePicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(endDatePicker);
        endDatePicker.setPrefWidth(140);

        Button refreshBtn = new Button(Lang.get("generalLedger.loadBtn"));
        refreshBtn.getStyleClass().add("btn-secondary");
        // The pickers are read only when refresh runs, so changing a date does nothing until this
        // button is pressed or another refresh happens.
        refreshBtn.setOnAction(e -> refresh());

        Region dateSpacer = new Region();
        // The growing spacer pushes the export button to the right edge of the bar.
        HBox.setHgrow(dateSpacer, Priority.ALWAYS);

        Button exportBtn = new Button(Lang.get("generalLedger.exportBtn"));
        exportBtn.getStyleClass().add("btn-secondary");
        exportBtn.setOnAction(e -> exportToExcel());

        dateBox.getChildren().addAll(periodLabel, startDatePicker, toLabel, endDatePicker,
             refreshBtn, dateSpacer, exportBtn);

        HBox searchBox = new HBox();
        searchBox.getStyleClass().add("view-search-bar");
        searchBox.setAlignment(Pos.CENTER_LEFT);

        Label searchLabel = new Label(Lang.get("generalLedger.searchLabel"));
        searchLabel.getStyleClass().add("text-medium");

        searchField = new TextField();
        searchField.setPromptText(Lang.get("generalLedger.searchPrompt"));
        searchField.setPrefWidth(300);
        // Filters on every keystroke against the already loaded allSummaries, without calling the
        // service again.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> filterTable(newVal));

        Button clearBtn = new Button(Lang.get("generalLedger.clearBtn"));
        clearBtn.getStyleClass().add("btn-secondary");
        // Clearing the text fires the text listener above, which puts the full list back.
        clearBtn.setOnAction(e -> searchField.clear());

        searchBox.getChildren().addAll(searchLabel, searchField, clearBtn);

        resultCountLabel = new Label();
        resultCountLabel.getStyleClass().add("text-muted");

        // createTable binds the table to displayData and hooks masterData changes and sort
        // handling, so it has to run before any data reaches masterData.
        table = createTable();
        VBox.setVgrow(table, Priority.ALWAYS);

        totalLabel = new Label();
        totalLabel.getStyleClass().add("balance-value");

        contentBox.getChildren().addAll(dateBox, searchBox, resultCountLabel, table, totalLabel);
        view.getChildren().addAll(headerBox, contentBox);
    }

    /**
     * Builds the five-column summary table and wires its data flow: items come from displayData,
     * which is rebuilt from masterData on every masterData change and on every sort request, and
     * the sort order is saved and restored through settings.
     */
    private TableView<AccountSummary> createTable() {
        TableView<AccountSummary> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Kontonummer
        TableColumn<AccountSummary, String> accountCol = new TableColumn<>(Lang.get("generalLedger.col.number"));
        // The number is shown as text, so sorting this column compares strings, for example "1910"
        // before "2010".
        accountCol.setCellValueFactory(data ->
                new SimpleStringProperty(String.valueOf(data.getValue().getAccountNumber())));
        accountCol.setPrefWidth(100);

        // Kontonamn
        TableColumn<AccountSummary, String> nameCol = new TableColumn<>(Lang.get("generalLedger.col.name"));
        nameCol.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getAccountName()));
        nameCol.setPrefWidth(300);

        // Total debet
        TableColumn<AccountSummary, String> debetCol = new TableColumn<>(Lang.get("generalLedger.col.debit"));
        debetCol.setCellValueFactory(data -> {
            long debet = data.getValue().getTotalDebitOre();
            // A total of zero or less shows as an empty cell, so accounts with only credits have a
            // blank debit column.
            return new SimpleStringProperty(debet > 0 ? Money.amount(debet) : "");
        });
        debetCol.setPrefWidth(130);
        debetCol.getStyleClass().add("column-align-right");

        // Total kredit
        TableColumn<AccountSummary, String> kreditCol = new TableColumn<>(Lang.get("generalLedger.col.credit"));
        kreditCol.setCellValueFactory(data -> {
            long kredit = data.getValue().getTotalCreditOre();
            return new SimpleStringProperty(kredit > 0 ? Money.amount(kredit) : "");
        });
        kreditCol.setPrefWidth(130);
        kreditCol.getStyleClass().add("column-align-right");

        // Saldo
        TableColumn<AccountSummary, String> saldoCol = new TableColumn<>(Lang.get("generalLedger.col.balance"));
        saldoCol.setCellValueFactory(data -> {
            long saldo = data.getValue().getBalanceOre();
            // Unlike debit and credit, the balance is always shown, zero included.
            return new SimpleStringProperty(Money.amount(saldo));
        });
        saldoCol.setPrefWidth(130);
        saldoCol.getStyleClass().add("column-align-right");

        table.getColumns().addAll(accountCol, nameCol, debetCol, kreditCol, saldoCol);

        // Dubbelklick for kontoutdrag
        table.setRowFactory(tv -> {
            // Each row gets its own click handler because only the row knows which item it
            // currently shows.
            TableRow<AccountSummary> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Needs a click count of exactly two on a filled row; clicks on the empty filler
                // rows below the data do nothing.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    showAccountDetail(row.getItem());
                }
            });
            return row;
        });

        // Bind displayData - byggs om fran masterData med aktuell sortering vid varje andring
        table.setItems(displayData);
        masterData.addListener((javafx.collections.ListChangeListener<AccountSummary>) c ->
            resyncDisplayData(table));

        // Sortering sker genom att displayData byggs om som sorterad kopia
        table.setSortPolicy(tv -> {
            resyncDisplayData(tv);
            return true;
        });

        // Aterstall sorteringsordning vid uppstart
        Platform.runLater(() -> restoreColumnSort(table));

        // Spara sorteringsordning vid andring
        table.getSortOrder().addListener((javafx.collections.ListChangeListener<TableColumn<AccountSummary, ?>>) change ->
            saveColumnSort(table));

        // Sortera stigande pa den borttagna kolumnen igen om anvandaren slutar sortera
        table.getSortOrder().addListener((javafx.collections.ListChangeListener<TableColumn<AccountSummary, ?>>) change -> {
            while (change.next()) {
                if (change.wasRemoved() && table.getSortOrder().isEmpty()) {
                    List<?> removed = change.getRemoved();
                    if (!removed.isEmpty()) {
                        TableColumn<AccountSummary, ?> defaultCol = (TableColumn<AccountSummary, ?>) removed.get(0);
                        Platform.runLater(() -> {
                            defaultCol.setSortType(TableColumn.SortType.ASCENDING);
                            table.getSortOrder().setAll(defaultCol);
                        });
                    }
                }
            }
        });

        return table;
    }

    /** Skapar en nylig sorterad kopia i displayData baserat pa aktuell sortering */
    private void resyncDisplayData(TableView<AccountSummary> tv) {
        List<AccountSummary> sorted = new ArrayList<>(masterData);
        Comparator<AccountSummary> comp = tv.getComparator();
        if (comp != null) {
            sorted.sort(comp);
        }
        displayData.setAll(sorted);
    }

    /** Sparar sorteringskolumn och -typ till databasen */
    private void saveColumnSort(TableView<AccountSummary> tv) {
        // Only the first column of the sort order is stored, as its index in the column list (0
        // for number through 4 for balance) plus the enum name of its sort type; sorting balance
        // descending stores "4" and "DESCENDING". An empty order stores -1 and leaves the stored
        // type as it was.
        if (tv.getSortOrder().isEmpty()) {
            se.syvolor.ledger.database.DatabaseManager.saveSetting("generalledger_table_sort_column", "-1");
        } else {
            TableColumn<AccountSummary, ?> sortCol = tv.getSortOrder().get(0);
            int colIndex = tv.getColumns().indexOf(sortCol);
            se.syvolor.ledger.database.DatabaseManager.saveSetting("generalledger_table_sort_column", String.valueOf(colIndex));
            se.syvolor.ledger.database.DatabaseManager.saveSetting("generalledger_table_sort_type", sortCol.getSortType().name());
        }
    }

    /** Aterstaller sorteringsordning fran databasen */
    private void restoreColumnSort(TableView<AccountSummary> tv) {
        // The default -1 means no stored column, and an index outside the column list is ignored
        // the same way, so in both cases the table starts unsorted.
        String colIndexStr = se.syvolor.ledger.database.DatabaseManager.getSetting("generalledger_table_sort_column", "-1");
        int colIndex = Integer.parseInt(colIndexStr);
        if (colIndex >= 0 && colIndex < tv.getColumns().size()) {
            TableColumn<AccountSummary, ?> sortCol = tv.getColumns().get(colIndex);
            String sortTypeStr = se.syvolor.ledger.database.DatabaseManager.getSetting("generalledger_table_sort_type", "ASCENDING");
            // An unknown stored type falls back to ascending instead of failing the restore.
            try {
                sortCol.setSortType(TableColumn.SortType.valueOf(sortTypeStr));
            } catch (IllegalArgumentException e) {
                sortCol.setSortType(TableColumn.SortType.ASCENDING);
            }
            // Setting the order makes the table call the sort policy, which rebuilds displayData,
            // and fires the save listener, which writes the same values back.
            tv.getSortOrder().setAll(sortCol);
        }
    }

    /**
     * Loads summaries for the picked period on a background thread and, once done, applies the
     * current search text so the user's filter survives a reload. If either date is empty it
     * returns without loading and the old rows stay.
     */
    public void refresh() {
        LocalDate startDate = startDatePicker.getValue();
        LocalDate endDate = endDatePicker.getValue();
        if (startDate == null || endDate == null) {
            return;
        }

        Task<List<AccountSummary>> loadTask = new Task<>() {
            @Override
            protected List<AccountSummary> call() throws Exception {
                return GeneralLedgerService.getAccountSummaries(startDate, endDate);
            }
        };

        // Task handlers run on the FX thread, so this may update the lists and labels directly.
        loadTask.setOnSucceeded(event -> {
            allSummaries = loadTask.getValue();
            String currentFilter = searchField.getText();
            // A non-blank search text goes through filterTable so the new data is narrowed the
            // same way; a blank one shows every account.
            if (currentFilter != null && !currentFilter.trim().isEmpty()) {
                filterTable(currentFilter);
            } else {
                ObservableList<AccountSummary> items =
                        FXCollections.observableArrayList(allSummaries);
                masterData.setAll(items);
                // Shown and total are equal here, so the result count uses the "all" message.
                updateResultCount(items.size(), allSummaries.size());
                updateTotals(items);
            }
        });

        loadTask.setOnFailed(event -> {
            // The error is printed and also shown in a dialog; the rows from the previous load
            // stay in place.
            System.err.println("Error loading general ledger: " + loadTask.getException().getMessage());
            showError(Lang.get("generalLedger.errorLoad",
                    ErrorHandler.friendly((Exception) loadTask.getException())));
        });

        Thread thread = new Thread(loadTask);
        // A daemon thread does not keep the JVM running if the application exits while a load is
        // still in progress.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Narrows allSummaries to accounts whose number contains the trimmed, lower-cased text or
     * whose name contains it ignoring case, then pushes the result into masterData, which re-sorts
     * displayData through its listener. For example, " 19 " becomes "19" and matches account 1910
     * as well as 2190. Before the first load it does nothing.
     */
    private void filterTable(String filter) {
        if (allSummaries == null) {
            return;
        }
        if (filter == null || filter.trim().isEmpty()) {
            ObservableList<AccountSummary> items =
                    FXCollections.observableArrayList(allSummaries);
            masterData.setAll(items);
            updateResultCount(items.size(), allSummaries.size());
            updateTotals(items);
        } else {
            String lowerFilter = filter.toLowerCase().trim();
            List<AccountSummary> filtered = allSummaries.stream()
                    .filter(s -> String.valueOf(s.getAccountNumber()).contains(lowerFilter)
                            || s.getAccountName().toLowerCase().contains(lowerFilter))
                    .collect(Collectors.toList());
            ObservableList<AccountSummary> items = FXCollections.observableArrayList(filtered);
            masterData.setAll(items);
            updateResultCount(filtered.size(), allSummaries.size());
            updateTotals(items);
        }
    }

    /**
     * Picks the "all" message whenever nothing is filtered out, so a filter that happens to match
     * every account also shows the "all" text.
     */
    private void updateResultCount(int shown, int total) {
        if (shown == total) {
            resultCountLabel.setText(Lang.get("generalLedger.resultCount.all", String.valueOf(total)));
        } else {
            resultCountLabel.setText(Lang.get("generalLedger.resultCount.filtered",
                    String.valueOf(shown), String.valueOf(total)));
        }
    }

    /**
     * Totals cover only the given rows, so with a filter active they sum just the matching
     * accounts.
     */
    private void updateTotals(ObservableList<AccountSummary> items) {
        long totalDebet = items.stream().mapToLong(AccountSummary::getTotalDebitOre).sum();
        long totalKredit = items.stream().mapToLong(AccountSummary::getTotalCreditOre).sum();
        totalLabel.setText(Lang.get("generalLedger.totals",
                Money.amount(totalDebet), Money.amount(totalKredit)));
    }

    /** Visar kontoutdraget for en specifik konto i ett nytt fonster */
    private void showAccountDetail(AccountSummary summary) {
        Stage dialog = new Stage();
        Dialogs.forbered(dialog);
        dialog.setTitle(Lang.get("generalLedger.detail.title",
                String.valueOf(summary.getAccountNumber()), summary.getAccountName()));

        VBox container = new VBox();
        container.getStyleClass().addAll("panel-white", "dialog-content");

        Label headerLabel = new Label(Lang.get("generalLedger.detail.heading",
                String.valueOf(summary.getAccountNumber()), summary.getAccountName()));
        headerLabel.getStyleClass().add("detail-title");

        // The period label and the statement query both read the pickers' values at the moment of
        // the double click.
        Label periodLabel = new Label(Lang.get("generalLedger.detail.period",
                startDatePicker.getValue().toString(), endDatePicker.getValue().toString()));
        periodLabel.getStyleClass().addAll("text-medium", "text-muted");

        Label saldoLabel = new Label(Lang.get("generalLedger.detail.balance",
                Money.amount(summary.getBalanceOre())));
        saldoLabel.getStyleClass().add("balance-value");

        Separator sep = new Separator();

        TableView<AccountStatementService.Transaction> detailTable = new TableView<>();
        detailTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(detailTable, Priority.ALWAYS);

        TableColumn<AccountStatementService.Transaction, String> dateCol = new TableColumn<>(Lang.get("generalLedger.detail.colDate"));
        dateCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getDate()));
        dateCol.setPrefWidth(100);

        TableColumn<AccountStatementService.Transaction, String> verCol = new TableColumn<>(Lang.get("generalLedger.detail.colVer"));
        verCol.setCellValueFactory(d -> {
            int verId = d.getValue().getVerificationId();
            // Verification ids above zero show as "V" plus the id, so 42 becomes "V42"; zero or
            // negative ids leave the cell blank.
            return new SimpleStringProperty(verId > 0 ? "V" + verId : "");
        });
        verCol.setPrefWidth(70);

        TableColumn<AccountStatementService.Transaction, String> descCol = new TableColumn<>(Lang.get("generalLedger.detail.colDesc"));
        descCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getDescription() != null ? d.getValue().getDescription().replace("\"", "") : ""));

        TableColumn<AccountStatementService.Transaction, String> amountCol = new TableColumn<>(Lang.get("generalLedger.detail.colAmount"));
        // Transaction amounts are formatted with amountFromKr, while the summary table formats its
        // values with Money.amount.
        amountCol.setCellValueFactory(d -> new SimpleStringProperty(Money.amountFromKr(d.getValue().getAmount())));
        amountCol.setPrefWidth(120);
        amountCol.getStyleClass().add("column-align-right");

        TableColumn<AccountStatementService.Transaction, String> balanceCol = new TableColumn<>(Lang.get("generalLedger.detail.colRunBalance"));
        balanceCol.setCellValueFactory(d -> new SimpleStringProperty(Money.amountFromKr(d.getValue().getBalance())));
        balanceCol.setPrefWidth(120);
        balanceCol.getStyleClass().add("column-align-right");

        detailTable.getColumns().addAll(dateCol, verCol, descCol, amountCol, balanceCol);

        // Ladda kontoutdragsdata
        try {
            AccountStatementService.AccountStatement statement =
                    AccountStatementService.getAccountStatement(
                            summary.getAccountNumber(),
                            startDatePicker.getValue(), endDatePicker.getValue());
            detailTable.getItems().addAll(statement.getTransactions());
        } catch (Exception e) {
            System.err.println("Error loading account detail: " + e.getMessage());
        }

        // Stangknapp
        HBox closeBar = new HBox();
        closeBar.getStyleClass().add("dialog-button-bar");
        closeBar.setAlignment(Pos.CENTER);

        Button closeBtn = new Button(Lang.get("common.close"));
        closeBtn.getStyleClass().add("btn-secondary");
        closeBtn.setOnAction(e -> dialog.close());

        closeBar.getChildren().add(closeBtn);

        container.getChildren().addAll(headerLabel, periodLabel, saldoLabel, sep, detailTable, closeBar);

        ScrollPane scrollPane = new ScrollPane(container);
        scrollPane.setFitToWidth(true);

        Scene scene = new Scene(scrollPane, 800, 600);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // An owner is set only when the ledger view is attached to a window.
        if (view.getScene() != null && view.getScene().getWindow() != null) {
            dialog.initOwner(view.getScene().getWindow());
        }
        dialog.show();
    }

    /**
     * Writes the rows currently in the table, so the current filter and sort order carry into the
     * file: a bold header row, one row per account and a bold totals row. Row 0 holds the headers,
     * account rows start at row 1 and the totals follow right after, so three accounts fill rows 1
     * to 3 and the totals go on row 4.
     */
    private void exportToExcel() {
        // Ends with a message when nothing has been loaded yet or the last load returned no
        // accounts.
        if (allSummaries == null || allSummaries.isEmpty()) {
            showError(Lang.get("generalLedger.exportEmpty"));
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Lang.get("generalLedger.exportTitle"));
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        // LocalDate.toString gives ISO dates, so the suggested name is the prefix, the start date
        // and the end date joined by underscores.
        fileChooser.setInitialFileName("huvudbok_"
                + startDatePicker.getValue() + "_" + endDatePicker.getValue() + ".xlsx");

        File file = fileChooser.showSaveDialog(view.getScene().getWindow());
        // A null file means the user cancelled the dialog.
        if (file == null) {
            return;
        }

        try {
            org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet(Lang.get("generalLedger.exportSheetName"));

            // Header-rad
            org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(0);
            org.apache.poi.ss.usermodel.CellStyle headerStyle = workbook.createCellStyle();
            org.apache.poi.ss.usermodel.Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);

            String[] headers = {
                Lang.get("generalLedger.col.number"),
                Lang.get("generalLedger.col.name"),
                Lang.get("generalLedger.col.debit"),
                Lang.get("generalLedger.col.credit"),
                Lang.get("generalLedger.col.balance")
            };
            for (int i = 0; i < headers.length; i++) {
                org.apache.poi.ss.usermodel.Cell cell = headerRow.createCell(i);
                cell.setCellValue(headers[i]);
                cell.setCellStyle(headerStyle);
            }

            // Formatering for belopp (2 decimaler)
            org.apache.poi.ss.usermodel.CellStyle amountStyle = workbook.createCellStyle();
            org.apache.poi.ss.usermodel.DataFormat format = workbook.createDataFormat();
            // Amounts use two decimals with thousands grouping.
            amountStyle.setDataFormat(format.getFormat("#,##0.00"));

            // Kontodata
            List<AccountSummary> items = table.getItems();
            for (int i = 0; i < items.size(); i++) {
                AccountSummary summary = items.get(i);
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(summary.getAccountNumber());
                row.createCell(1).setCellValue(summary.getAccountName());

                org.apache.poi.ss.usermodel.Cell debetCell = row.createCell(2);
                // Amounts are converted with oreToKr and stored as numbers rather than formatted
                // text, so the cell format above controls how they look.
                debetCell.setCellValue(DatabaseManager.oreToKr(summary.getTotalDebitOre()));
                debetCell.setCellStyle(amountStyle);

                org.apache.poi.ss.usermodel.Cell kreditCell = row.createCell(3);
                kreditCell.setCellValue(DatabaseManager.oreToKr(summary.getTotalCreditOre()));
                kreditCell.setCellStyle(amountStyle);

                org.apache.poi.ss.usermodel.Cell saldoCell = row.createCell(4);
                saldoCell.setCellValue(DatabaseManager.oreToKr(summary.getBalanceOre()));
                saldoCell.setCellStyle(amountStyle);
            }

            // Summarad
            org.apache.poi.ss.usermodel.Row totalRow = sheet.createRow(items.size() + 1);
            org.apache.poi.ss.usermodel.CellStyle boldAmountStyle = workbook.createCellStyle();
            // Reuses the bold header font so the totals row matches the header row.
            boldAmountStyle.setFont(headerFont);
            boldAmountStyle.setDataFormat(format.getFormat("#,##0.00"));

            org.apache.poi.ss.usermodel.Cell totalLabelCell = totalRow.createCell(1);
            totalLabelCell.setCellValue(Lang.get("generalLedger.exportTotal"));
            totalLabelCell.setCellStyle(headerStyle);

            long totalDebet = items.stream().mapToLong(AccountSummary::getTotalDebitOre).sum();
            long totalKredit = items.stream().mapToLong(AccountSummary::getTotalCreditOre).sum();

            org.apache.poi.ss.usermodel.Cell totDebetCell = totalRow.createCell(2);
            totDebetCell.setCellValue(DatabaseManager.oreToKr(totalDebet));
            totDebetCell.setCellStyle(boldAmountStyle);

            org.apache.poi.ss.usermodel.Cell totKreditCell = totalRow.createCell(3);
            totKreditCell.setCellValue(DatabaseManager.oreToKr(totalKredit));
            totKreditCell.setCellStyle(boldAmountStyle);

            org.apache.poi.ss.usermodel.Cell totSaldoCell = totalRow.createCell(4);
            // The total balance is total debit minus total credit; 1500 in debit and 400 in credit
            // gives 1100.
            totSaldoCell.setCellValue(DatabaseManager.oreToKr(totalDebet - totalKredit));
            totSaldoCell.setCellStyle(boldAmountStyle);

            // Auto-bredd kolumner
            for (int i = 0; i < headers.length; i++) {
                // Sizing runs after every row is filled, so the widths fit the data and the totals
                // as well as the headers.
                sheet.autoSizeColumn(i);
            }

            // Try-with-resources closes the stream even if the write fails.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                workbook.write(fos);
            }
            workbook.close();

            Dialogs.info(Lang.get("generalLedger.exportSuccessTitle"), null,
                    Lang.get("generalLedger.exportSuccess", file.getName()));

        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions end in the error dialog and the
            // technical log instead of escaping the button handler.
            showError(Lang.get("generalLedger.exportError", ErrorHandler.friendly(t)));
            ErrorHandler.loggaTekniskt(t);
        }
    }

    private void showError(String message) {
        // Every error in this view uses the common error title and no header text.
        Dialogs.error(Lang.get("common.error"), null, message);
    }

    /**
     * Returns the same root node every time; the view builds its content once, in the constructor.
     */
    public VBox getView() {
        return view;
    }
}
