/*
 * Shows a JavaFX screen that lists invoices in a sortable table, with a row of action buttons on
 * each invoice, and passes each action on to the invoice services. Loaded invoices go into
 * masterData. A list listener and a custom sort policy copy them into displayData, sorted by the
 * table's current comparator, and displayData is the list the table actually shows. The paid,
 * sent, RUT/ROT, cancel and credit actions ask for confirmation or a date on the FX thread, then
 * run the service call on a daemon thread through runInBackground. After that the list is reloaded
 * through refresh, or an error dialog appears. The chosen sort column and direction are stored as
 * settings and restored after the table is built.
 */
package se.syvolor.ledger.ui.views;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.reports.InvoiceGenerator;
import se.syvolor.ledger.services.InvoiceActionService;
import se.syvolor.ledger.services.InvoiceBookkeepingService;
import se.syvolor.ledger.services.InvoiceCreationService;
import se.syvolor.ledger.services.InvoiceTemplateService;
import se.syvolor.ledger.services.ROTPaymentService;
import se.syvolor.ledger.services.RUTPaymentService;
import se.syvolor.ledger.services.RecurringInvoiceService;
import se.syvolor.ledger.ui.ActionIcon;
import se.syvolor.ledger.ui.dialogs.AdvancedInvoiceDialog;
import se.syvolor.ledger.ui.dialogs.TemplatePickerDialog;
import se.syvolor.ledger.utils.AccountingMethodGate;
import se.syvolor.ledger.utils.BackupNudge;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.ProfileRequirements;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Invoice List View
 * 
 * Responsibilities:
 * - Display list of invoices
 * - Provide actions (create, mark paid, mark sent, cancel, credit, RUT/ROT)
 * 
 * Business logic is delegated to the invoice services
 */
public class InvoicingView {

    /**
     * Shared by every confirmation dialog here. Handlers compare the dialog result by identity, as
     * in "== YES_BTN", and map a dialog closed without a choice to NO_BTN through orElse. Being
     * static, the labels are looked up in Lang once, when the class is initialised.
     */
    private static final ButtonType YES_BTN = new ButtonType(Lang.get("common.yes"), ButtonBar.ButtonData.YES);
    private static final ButtonType NO_BTN  = new ButtonType(Lang.get("common.no"),  ButtonBar.ButtonData.NO);
    
    /**
     * Root node handed out by getView. It holds the blue header and the content box with the
     * button bar and the table.
     */
    private final VBox view;
    /**
     * Assigned once in the constructor. createTable builds the table into a local variable of the
     * same name, so the listeners registered there refer to that local, while the row factory and
     * the view's click handler use this field.
     */
    private TableView<Invoice> table;
    /** Alla fakturor i den ordning de laddades; tabellen visar en sorterad kopia i {@link #displayData}. */
    private final ObservableList<Invoice> masterData = FXCollections.observableArrayList();
    /**
     * The list set as the table's items. It is written only by resyncDisplayData, and the custom
     * sort policy keeps the table from reordering it in place.
     */
    private final ObservableList<Invoice> displayData = FXCollections.observableArrayList();

    /**
     * Create invoice list view
     */
    public InvoicingView() {
        // The constructor loads no data, so the table stays empty until refresh is called.
        view = new VBox();

        // Blå sidhuvud + knapprad + tabell.
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        Label title = new Label(Lang.get("invoicing.header"));
        title.getStyleClass().add("page-header-title");
        header.getChildren().add(title);

        VBox content = new VBox();
        content.getStyleClass().add("view-content");

        Button newInvoiceButton = new Button(Lang.get("invoicing.newBtn"));
        newInvoiceButton.getStyleClass().add("btn-secondary");
        // Both buttons open a dialog flow that reloads the list only when an invoice was actually
        // saved.
        newInvoiceButton.setOnAction(e -> showNewInvoiceDialog());

        Button newFromTemplateButton = new Button(Lang.get("invoicing.fromTemplateBtn"));
        newFromTemplateButton.getStyleClass().add("btn-secondary");
        newFromTemplateButton.setOnAction(e -> showNewFromTemplate());

        HBox buttonBox = new HBox();
        buttonBox.getStyleClass().add("view-button-bar");
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.getChildren().addAll(newInvoiceButton, newFromTemplateButton);
        
        // Create table
        table = createTable();
        // Lets the table take all vertical space left below the button bar.
        VBox.setVgrow(table, Priority.ALWAYS);
        
        // Style rows based on cancelled status
        table.setRowFactory(tv -> {
            // Rows are reused for different invoices as the table scrolls and re-sorts. The
            // cancelled style class is therefore removed before it is conditionally added; without
            // this, a recycled row would keep the previous invoice's cancelled look.
            TableRow<Invoice> row = new TableRow<Invoice>() {
                @Override
                protected void updateItem(Invoice invoice, boolean empty) {
                    super.updateItem(invoice, empty);
                    
                    // Remove any previous styling class
                    getStyleClass().remove("invoice-row-cancelled");
                    
                    if (!empty && invoice != null && invoice.isCancelled()) {
                        getStyleClass().add("invoice-row-cancelled");
                    }
                }
            };
            
            // Click on empty row to deselect
            row.setOnMouseClicked(e -> {
                // Empty filler rows below the last invoice still receive clicks. Clicking one
                // clears the selection instead of doing nothing.
                if (row.isEmpty()) {
                    table.getSelectionModel().clearSelection();
                }
            });
            
            return row;
        });
        
        content.getChildren().addAll(buttonBox, table);
        
        view.getChildren().addAll(header, content);

        // Click anywhere in view (outside table) to deselect
        view.setOnMouseClicked(e -> {
            // Mouse clicks on table rows bubble up to this VBox as well. The hover check keeps a
            // normal row click from immediately clearing the selection it just made; only clicks
            // outside the table deselect.
            if (!table.isHover()) {
                table.getSelectionModel().clearSelection();
            }
        });
    }
    
    /**
     * Create invoice table
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private TableView<Invoice> createTable() {
        // Local table that the constructor stores into the field. All listeners below capture this
        // local instance.
        TableView<Invoice> table = new TableView<>();
        
        // Columns share the table width, so the preferred widths below act as relative proportions
        // rather than fixed sizes.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        
        // Number column
        TableColumn<Invoice, String> numberCol = new TableColumn<>(Lang.get("invoicing.colNr"));
        // The column is typed as String, so the comparator below receives the cell values as
        // strings.
        numberCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        numberCol.setPrefWidth(80);
        // Sortera fakturanumret numeriskt på dess siffror, inte som sträng.
        numberCol.setComparator(Comparator.comparingInt(s -> {
            // Strips every non-digit and compares the rest as an int. For example, "12" sorts
            // after "9" (12 > 9), whereas string order would put "12" first. An id with no digits
            // counts as 0 and sorts first when ascending.
            String digits = s.replaceAll("\\D", "");
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }));
        
        // Customer name column
        TableColumn<Invoice, String> customerCol = new TableColumn<>(Lang.get("invoicing.colCustomer"));
        customerCol.setCellValueFactory(new PropertyValueFactory<>("customer"));
        customerCol.setPrefWidth(200);
        
        // Date column
        TableColumn<Invoice, String> dateCol = new TableColumn<>(Lang.get("invoicing.colDate"));
        dateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        dateCol.setPrefWidth(120);
        
        // Total column (belopp formaterat som sträng)
        TableColumn<Invoice, String> totalCol = new TableColumn<>(Lang.get("invoicing.colAmount"));
        totalCol.setCellValueFactory(new PropertyValueFactory<>("total"));
        totalCol.setPrefWidth(120);
        // Sortera det formaterade beloppet numeriskt; ej tolkningsbara belopp räknas som 0.
        totalCol.setComparator(Comparator.comparingDouble(s -> {
            // Amounts are compared by parsed value rather than character by character. A value
            // Money.parse rejects with NumberFormatException sorts as if it were 0.
            try { return Money.parse(s); } catch (NumberFormatException e) { return 0d; }
        }));
        
        // Status column
        TableColumn<Invoice, String> statusCol = new TableColumn<>(Lang.get("invoicing.colStatus"));
        statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
        statusCol.setPrefWidth(100);
        
        // Actions column
        TableColumn<Invoice, Void> actionsCol = new TableColumn<>(Lang.get("invoicing.colActions"));
        // This column has no cell value (Void) and only hosts buttons, so sorting on it is turned
        // off.
        actionsCol.setPrefWidth(300);
        actionsCol.setSortable(false);
        
        // Each cell creates its buttons and tooltips once and reuses them for every invoice it
        // later displays. This is why updateItem must explicitly reset every style class, disable
        // flag and tooltip text that depends on invoice state.
        actionsCol.setCellFactory(param -> new TableCell<>() {
            // Ikonknappar ritade från SVG-sökvägar.
            private final Button printBtn = ActionIcon.button(
                ActionIcon.PRINTER,
                Lang.get("invoicing.ttPrint"));
            // No tooltip text is given here. The toggle, sent and credit buttons instead get the
            // mutable tooltips below, whose text changes with the invoice's state.
            private final Button toggleBtn = ActionIcon.button(
                ActionIcon.BANKNOTE,
                null);
            private final Button sentBtn = ActionIcon.button(
                ActionIcon.SEND,
                null);
            
            // RUT button
            private final Button rutBtn = new Button(Lang.get("invoicing.btnRut"));
            
            // ROT button
            private final Button rotBtn = new Button(Lang.get("invoicing.btnRot"));

            // Kreditera
            private final Button creditBtn = ActionIcon.button(
                ActionIcon.FILE_MINUS,
                null);

            private final Button deleteBtn = ActionIcon.button(
                ActionIcon.TRASH,
                Lang.get("invoicing.ttCancel"));

            // Tooltips vars text uppdateras i updateItem beroende på fakturans status.
            private final Tooltip ttToggle = ActionIcon.tooltip("");
            private final Tooltip ttSent = ActionIcon.tooltip("");
            private final Tooltip ttRut = ActionIcon.tooltip(Lang.get("invoicing.ttRut"));
            private final Tooltip ttRot = ActionIcon.tooltip(Lang.get("invoicing.ttRot"));
            private final Tooltip ttCredit = ActionIcon.tooltip("");

            {
                // Textknapparna RUT/ROT: minsta bredd = föredragen bredd så etiketten får
                // plats, och texten klipps i stället för att ersättas av "...".
                rutBtn.getStyleClass().add("btn-icon");
                rotBtn.getStyleClass().add("btn-icon");
                // Keeps the RUT/ROT labels from being squeezed below their preferred width when
                // the actions column is narrow.
                rutBtn.setMinWidth(Region.USE_PREF_SIZE);
                rotBtn.setMinWidth(Region.USE_PREF_SIZE);
                rutBtn.setTextOverrun(OverrunStyle.CLIP);
                rotBtn.setTextOverrun(OverrunStyle.CLIP);

                toggleBtn.setTooltip(ttToggle);
                sentBtn.setTooltip(ttSent);
                rutBtn.setTooltip(ttRut);
                rotBtn.setTooltip(ttRot);
                creditBtn.setTooltip(ttCredit);

                // Every handler looks up the invoice at click time from the cell's current index
                // instead of capturing it, because the cell may have been reused. The range check
                // skips clicks on a cell whose index is -1 or past the end of the items.
                printBtn.setOnAction(event -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        // Printing runs directly on the FX thread and changes no invoice state, so
                        // no reload follows.
                        InvoiceGenerator.generateAndOpen(getTableView().getItems().get(idx));
                    }
                });

                toggleBtn.setOnAction(event -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        Invoice invoice = getTableView().getItems().get(idx);
                        handleTogglePayment(invoice);
                    }
                });

                sentBtn.setOnAction(event -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        Invoice invoice = getTableView().getItems().get(idx);
                        handleToggleSent(invoice);
                    }
                });

                rutBtn.setOnAction(event -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        Invoice invoice = getTableView().getItems().get(idx);
                        handleToggleRUT(invoice);
                    }
                });
                
                rotBtn.setOnAction(event -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        Invoice invoice = getTableView().getItems().get(idx);
                        handleToggleROT(invoice);
                    }
                });

                creditBtn.setOnAction(event -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        Invoice invoice = getTableView().getItems().get(idx);
                        handleCreateCreditInvoice(invoice);
                    }
                });

                deleteBtn.setOnAction(event -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        Invoice invoice = getTableView().getItems().get(idx);
                        handleDelete(invoice);
                    }
                });
            }
            
            @Override
            protected void updateItem(Void item, boolean empty) {
                // Must run first so the cell's empty and index state is current before it is read
                // below.
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // Safe to index here because a non-empty cell is bound to a valid row of the
                    // table's items.
                    Invoice invoice = getTableView().getItems().get(getIndex());
                    
                    // Kreditfakturor visar bara utskriftsknappen; övriga knappar
                    // inaktiveras och markeras med .field-disabled.
                    if (invoice.isCreditInvoice()) {
                        toggleBtn.setDisable(true);
                        sentBtn.setDisable(true);
                        deleteBtn.setDisable(true);
                        creditBtn.setDisable(true);
                        for (Button b : new Button[]{toggleBtn, sentBtn, deleteBtn, creditBtn}) {
                            if (!b.getStyleClass().contains("field-disabled")) {
                                b.getStyleClass().add("field-disabled");
                            }
                        }
                        // A fresh HBox is built on each update. Adding printBtn to it moves the
                        // button out of the HBox built on the previous update.
                        HBox actions = new HBox(printBtn);
                        actions.getStyleClass().add("table-action-buttons");
                        setGraphic(actions);
                        return;
                    }
                    
                    boolean isSent = invoice.isSentToCustomer();
                    boolean isPaid = invoice.isPaid();
                    
                    // Update payment toggle button
                    toggleBtn.getStyleClass().remove("btn-icon-active-green");
                    
                    if (isPaid) {
                        if (!toggleBtn.getStyleClass().contains("btn-icon-active-green")) {
                            toggleBtn.getStyleClass().add("btn-icon-active-green");
                        }
                        ttToggle.setText(Lang.get("invoicing.paidTooltipUndo"));
                    } else {
                        ttToggle.setText(Lang.get("invoicing.paidTooltipMark"));
                    }
                    
                    // Update sent button
                    sentBtn.getStyleClass().remove("btn-icon-active-blue");

                    if (isSent) {
                        if (!sentBtn.getStyleClass().contains("btn-icon-active-blue")) {
                            sentBtn.getStyleClass().add("btn-icon-active-blue");
                        }
                        ttSent.setText(Lang.get("invoicing.sentTooltipUndo"));
                    } else {
                        ttSent.setText(Lang.get("invoicing.sentTooltipMark"));
                    }
                    
                    // Update RUT button
                    rutBtn.getStyleClass().remove("btn-icon-active-green");
                    
                    boolean isRutPaid = invoice.isRutPaid();
                    if (isRutPaid) {
                        if (!rutBtn.getStyleClass().contains("btn-icon-active-green")) {
                            rutBtn.getStyleClass().add("btn-icon-active-green");
                        }
                        ttRut.setText(Lang.get("invoicing.rutTooltipUndo"));
                    } else {
                        ttRut.setText(Lang.get("invoicing.rutTooltipMark"));
                    }
                    
                    // Update ROT button
                    rotBtn.getStyleClass().remove("btn-icon-active-green");
                    
                    boolean isRotPaid = invoice.isRotPaid();
                    if (isRotPaid) {
                        if (!rotBtn.getStyleClass().contains("btn-icon-active-green")) {
                            rotBtn.getStyleClass().add("btn-icon-active-green");
                        }
                        ttRot.setText(Lang.get("invoicing.rotTooltipUndo"));
                    } else {
                        ttRot.setText(Lang.get("invoicing.rotTooltipMark"));
                    }
                    
                    // Makulering är bara möjlig för fakturor som varken skickats,
                    // betalats eller redan makulerats.
                    if (isSent || isPaid || invoice.isCancelled()) {
                        deleteBtn.setDisable(true);
                        if (!deleteBtn.getStyleClass().contains("field-disabled")) {
                            deleteBtn.getStyleClass().add("field-disabled");
                        }
                    } else {
                        deleteBtn.setDisable(false);
                        deleteBtn.getStyleClass().remove("field-disabled");
                    }

                    // Kreditering är möjlig för skickade eller betalda fakturor som inte
                    // är makulerade. Redan krediterade fakturor markeras med grön knapp.
                    boolean canCredit = (isSent || isPaid) && !invoice.isCancelled();
                    creditBtn.getStyleClass().remove("btn-icon-active-green");
                    if (canCredit) {
                        creditBtn.setDisable(false);
                        creditBtn.getStyleClass().remove("field-disabled");
                        if (invoice.isCredited()) {
                            creditBtn.getStyleClass().add("btn-icon-active-green");
                            ttCredit.setText(Lang.get("invoicing.creditTooltipDone"));
                        } else {
                            ttCredit.setText(Lang.get("invoicing.ttCredit"));
                        }
                    } else {
                        creditBtn.setDisable(true);
                        if (!creditBtn.getStyleClass().contains("field-disabled")) {
                            creditBtn.getStyleClass().add("field-disabled");
                        }
                    }

                    // Makulerade fakturor kan varken betalmarkeras, skickas eller krediteras;
                    // knapparna ligger kvar men inaktiveras.
                    if (invoice.isCancelled()) {
                        toggleBtn.setDisable(true);
                        if (!toggleBtn.getStyleClass().contains("field-disabled")) {
                            toggleBtn.getStyleClass().add("field-disabled");
                        }
                        sentBtn.setDisable(true);
                        sentBtn.getStyleClass().remove("btn-icon-active-blue");
                        if (!sentBtn.getStyleClass().contains("field-disabled")) {
                            sentBtn.getStyleClass().add("field-disabled");
                        }
                        creditBtn.setDisable(true);
                        if (!creditBtn.getStyleClass().contains("field-disabled")) {
                            creditBtn.getStyleClass().add("field-disabled");
                        }
                    } else {
                        toggleBtn.setDisable(false);
                        toggleBtn.getStyleClass().remove("field-disabled");
                        sentBtn.setDisable(false);
                        sentBtn.getStyleClass().remove("field-disabled");
                    }
                    
                    // Resulting order: print, paid, sent, then RUT, ROT and credit when they
                    // apply, then cancel. Example: a paid, active invoice with a RUT deduction
                    // shows print, paid, sent, RUT, credit, cancel (the last one disabled). An
                    // unsent, unpaid invoice shows print, paid, sent, cancel.
                    List<Node> children = new ArrayList<>();
                    children.add(printBtn);
                    children.add(toggleBtn);
                    children.add(sentBtn);

                    // RUT/ROT-knapparna visas bara när fakturan har avdrag och är betald.
                    boolean showRut = invoice.hasRut() && isPaid;
                    boolean showRot = invoice.hasRot() && isPaid;
                    if (showRut) children.add(rutBtn);
                    if (showRot) children.add(rotBtn);
                    if (canCredit) children.add(creditBtn);

                    children.add(deleteBtn);
                    HBox actions = new HBox(children.toArray(new Button[0]));
                    actions.getStyleClass().add("table-action-buttons");
                    setGraphic(actions);
                }
            }
        });
        
        // The position in this list is what saveColumnSort stores and restoreColumnSort reads
        // back: 0 is the number column, 1 customer, 2 date, 3 amount, 4 status, 5 actions.
        // Reordering columns here changes which column a stored index refers to.
        table.getColumns().addAll(
            numberCol, customerCol, dateCol, totalCol, statusCol, actionsCol
        );
        
        // Tabellen visar {@link #displayData}, en sorterad kopia av {@link #masterData}.
        table.setItems(displayData);
        
        // När data byts: bygg om den sorterade listan.
        masterData.addListener((ListChangeListener<Invoice>) c -> {
            // Any change to masterData, such as the setAll made by refresh, rebuilds the sorted
            // copy, so freshly loaded invoices appear already in the current sort order.
            resyncDisplayData(table);
        });
        
        // Vid ny sortering: bygg om den sorterade listan i stället för att låta
        // tabellen sortera sina egna items.
        table.setSortPolicy(tv -> {
            // JavaFX calls the sort policy whenever the sort order or sort type changes. Returning
            // true reports the sort as done, so the table never reorders its items itself;
            // displayData is rebuilt from masterData instead.
            resyncDisplayData(tv);
            return true;
        });
        
        // Restore saved sort order once the table is set up
        Platform.runLater(() -> restoreColumnSort(table));
        
        // Save when sort column changes
        table.getSortOrder().addListener((ListChangeListener<TableColumn<Invoice, ?>>) c -> {
            // Fires on every change to the sort order, including the moment it becomes empty, when
            // "-1" is stored.
            saveColumnSort(table);
        });
        
        // Prevent deselecting sort column unless another is selected
        table.getSortOrder().addListener((ListChangeListener<TableColumn<Invoice, ?>>) c -> {
            // Clicking a sorted header cycles ascending, descending, then unsorted. When the last
            // sort column is removed, it is put back ascending, so the table always has a sort
            // column. Because the save listener runs first, the setting briefly becomes "-1" and
            // is overwritten when the column is re-added.
            while (c.next()) {
                if (c.wasRemoved() && table.getSortOrder().isEmpty() && !c.getRemoved().isEmpty()) {
                    TableColumn<Invoice, ?> removedColumn = c.getRemoved().get(0);
                    
                    // Deferred so the sort order is not modified from inside its own change
                    // notification.
                    Platform.runLater(() -> {
                        removedColumn.setSortType(TableColumn.SortType.ASCENDING);
                        table.getSortOrder().setAll(removedColumn);
                    });
                }
            }
        });
        
        return table;
    }

    /**
     * Bygger om {@link #displayData} från {@link #masterData}, sorterad med tabellens
     * aktuella komparator (om någon).
     */
    private void resyncDisplayData(TableView<Invoice> table) {
        // A copy is sorted so masterData keeps its load order. With no sort column the comparator
        // is null, and the invoices are shown in load order.
        List<Invoice> sorted = new ArrayList<>(masterData);
        Comparator<Invoice> comp = table.getComparator();
        if (comp != null) {
            sorted.sort(comp);
        }
        // Replaces the whole content in one step, so the table redraws once per rebuild.
        displayData.setAll(sorted);
    }

    /**
     * Only the first sort column is stored, as its index in the column list. Example: sorting by
     * date descending stores column "2" and type "DESCENDING". When the order is empty, only "-1"
     * is written and the stored type is left unchanged.
     */
    private void saveColumnSort(TableView<Invoice> table) {
        if (table.getSortOrder().isEmpty()) {
            DatabaseManager.saveSetting("invoicing_table_sort_column", "-1");
            return;
        }

        TableColumn<Invoice, ?> sortColumn = table.getSortOrder().get(0);
        int columnIndex = table.getColumns().indexOf(sortColumn);
        DatabaseManager.saveSetting("invoicing_table_sort_column", String.valueOf(columnIndex));

        TableColumn.SortType sortType = sortColumn.getSortType();
        DatabaseManager.saveSetting("invoicing_table_sort_type", sortType.name());
    }
    
    private void restoreColumnSort(TableView<Invoice> table) {
        String columnIndexStr = DatabaseManager.getSetting("invoicing_table_sort_column", "-1");
        // Expects the integer string written by saveColumnSort. The default "-1", or any index
        // outside the column list, leaves the table in load order.
        int columnIndex = Integer.parseInt(columnIndexStr);

        if (columnIndex < 0 || columnIndex >= table.getColumns().size()) {
            return;
        }

        TableColumn<Invoice, ?> column = table.getColumns().get(columnIndex);

        String sortTypeStr = DatabaseManager.getSetting("invoicing_table_sort_type", "ASCENDING");
        try {
            // An unknown stored name falls back to ascending instead of leaving the column's
            // previous direction.
            TableColumn.SortType sortType = TableColumn.SortType.valueOf(sortTypeStr);
            column.setSortType(sortType);
        } catch (IllegalArgumentException e) {
            column.setSortType(TableColumn.SortType.ASCENDING);
        }

        // Replacing the sort order runs the sort policy, which rebuilds displayData, and fires
        // both sortOrder listeners.
        table.getSortOrder().setAll(column);
    }
    
    /**
     * Refresh invoice list.
     * <p>
     * Fakturorna laddas i en bakgrundstråd.
     */
    public void refresh() {
        Task<ObservableList<Invoice>> task = new Task<>() {
            @Override
            protected ObservableList<Invoice> call() throws Exception {
                // Runs on the worker thread, so the service's blocking load keeps the UI
                // responsive. Only the finished list is handed back.
                return FXCollections.observableArrayList(InvoiceActionService.getAllInvoices());
            }
        };
        // Task success and failure handlers run on the FX thread, so masterData and its table
        // listener are only touched there. On failure the message is printed and the list keeps
        // its previous contents.
        task.setOnSucceeded(e -> masterData.setAll(task.getValue()));
        task.setOnFailed(e -> System.err.println("Error loading invoices: " + task.getException().getMessage()));
        // A daemon thread does not keep the JVM alive if the application exits while a load is
        // still running. Each call starts its own thread.
        Thread t = new Thread(task); t.setDaemon(true); t.start();
    }
    
    /**
     * Show new invoice dialog
     */
    private void showNewInvoiceDialog() {
        // Gate: profilen måste innehålla det som krävs för en faktura.
        if (!ProfileRequirements.ensureReady(
                ProfileRequirements.missingForInvoice(), "profileReq.invoiceTitle")) {
            // The profile check comes first and the accounting-method check second. Either one
            // returning false ends the flow before the invoice dialog opens.
            return;
        }
        // Gate: redovisningsmetoden måste vara bekräftad innan fakturering.
        if (!AccountingMethodGate.ensureConfirmedBeforeInvoicing()) {
            return;
        }
        AdvancedInvoiceDialog advancedDialog = new AdvancedInvoiceDialog();
        // The list is reloaded and BackupNudge is called only when show returns true.
        if (advancedDialog.show()) {
            refresh();
            BackupNudge.afterFirstRealEntry();
        }
    }

    /**
     * Öppnar mallväljaren för en ny faktura från mall.
     */
    public void openNewFromTemplate() {
        // Public entry point into the same template flow that the "from template" button uses.
        showNewFromTemplate();
    }

    /**
     * Visa mallväljaren och öppna sedan fakturadialogen förifylld med den valda mallen.
     */
    private void showNewFromTemplate() {
        // Unlike the plain new-invoice flow, the template is chosen before the profile and
        // accounting-method checks run.
        InvoiceTemplateService.InvoiceTemplate template =
            new TemplatePickerDialog().show();
        if (template == null) return; // användaren avbröt mallväljaren

        // Samma krav på profilen som för en ny faktura.
        if (!ProfileRequirements.ensureReady(
                ProfileRequirements.missingForInvoice(), "profileReq.invoiceTitle")) {
            return;
        }
        // Gate: redovisningsmetoden måste vara bekräftad innan fakturering.
        if (!AccountingMethodGate.ensureConfirmedBeforeInvoicing()) {
            return;
        }
        AdvancedInvoiceDialog advancedDialog = new AdvancedInvoiceDialog();
        advancedDialog.loadFromTemplate(template);
        if (advancedDialog.show()) {
            // Uppdatera mallens återkommande-schema efter sparad faktura.
            try {
                // Reached only after the dialog reported success. A failure here is printed and
                // does not stop the reload, so the saved invoice still shows up.
                RecurringInvoiceService.onInvoiceCreatedFromTemplate(template.getId());
            } catch (Exception ex) {
                System.err.println("⚠ Kunde inte uppdatera återkommande mall: " + ex.getMessage());
            }
            refresh();
            BackupNudge.afterFirstRealEntry();
        }
    }
    
    /**
     * Markerar en faktura som betald, eller ångrar det. Vid betalmarkering frågas
     * efter betalningsdatum via {@link #askForMarkPaidDate()}.
     */
    private void handleTogglePayment(Invoice invoice) {
        // Also checked here because the handler can be reached independently of the disabled
        // button state in the table cell.
        if (invoice.isCancelled()) {
            Dialogs.warn(
                Lang.get("invoicing.cannotChangePaymentTitle"),
                Lang.get("invoicing.cancelledHeader"),
                Lang.get("invoicing.cannotChangePaymentContent", invoice.getId()));
            return;
        }
        if (invoice.isPaid()) {
            // Undo: bekräfta först.
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle(Lang.get("invoicing.undoPaymentDateTitle"));
            confirm.setContentText(Lang.get("invoicing.confirmUnpaid"));
            confirm.getButtonTypes().setAll(YES_BTN, NO_BTN);
            // Closing the dialog without a choice counts as "no".
            if (Dialogs.show(confirm).orElse(NO_BTN) != YES_BTN) {
                return;
            }
            runInBackground(() -> {
                try {
                    // Undoing a payment asks for no date and passes today's date to the service.
                    InvoiceActionService.markAsUnpaid(invoice, LocalDate.now());
                } catch (SQLException e) {
                    // The Runnable cannot throw checked exceptions. Wrapping lets runInBackground
                    // catch the failure and show it with the given error prefix.
                    throw new RuntimeException(e);
                }
            }, Lang.get("invoicing.errorUnpay"));
        } else {
            // Mark as paid: fråga efter datum; {@code null} betyder avbrutet.
            LocalDate paidDate = askForMarkPaidDate();
            // Null means the date dialog was cancelled, or it held no date. Nothing is changed in
            // that case.
            if (paidDate == null) return;
            runInBackground(() -> {
                try {
                    InvoiceActionService.markAsPaid(invoice, paidDate);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }, Lang.get("invoicing.errorPay"));
        }
    }
    
    /**
     * Markerar en faktura som skickad till kunden, eller ångrar det, via {@link
     * InvoiceActionService#markAsSent}/{@link InvoiceActionService#markAsUnsent}.
     */
    private void handleToggleSent(Invoice invoice) {
        // Same guard as for payments: a cancelled invoice's sent state cannot change in either
        // direction.
        if (invoice.isCancelled()) {
            Dialogs.warn(
                Lang.get("invoicing.cannotChangeSentTitle"),
                Lang.get("invoicing.cancelledHeader"),
                Lang.get("invoicing.cannotChangeSentContent", invoice.getId()));
            return;
        }
        if (!invoice.isSentToCustomer()) {
            // Mark as sent
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle(Lang.get("invoicing.confirmSentTitle"));
            confirm.setHeaderText(Lang.get("invoicing.confirmSentHeader", invoice.getId()));
            confirm.setContentText(Lang.get("invoicing.confirmSentContent", invoice.getCustomer()));
            confirm.getButtonTypes().setAll(YES_BTN, NO_BTN);
            
            if (Dialogs.show(confirm).orElse(NO_BTN) != YES_BTN) {
                return;
            }
            
            runInBackground(() -> {
                try {
                    // The sent state is changed through the invoice id alone, unlike payments,
                    // which pass the whole Invoice object.
                    InvoiceActionService.markAsSent(invoice.getId());
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }, Lang.get("invoicing.errorUpdateInvoice"));
        } else {
            // Undo mark as sent
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle(Lang.get("invoicing.undoSentTitle"));
            confirm.setHeaderText(Lang.get("invoicing.undoSentHeader"));
            confirm.setContentText(Lang.get("invoicing.undoSentContent", invoice.getId()));
            confirm.getButtonTypes().setAll(YES_BTN, NO_BTN);
            
            if (Dialogs.show(confirm).orElse(NO_BTN) != YES_BTN) {
                return;
            }
            
            runInBackground(() -> {
                try {
                    InvoiceActionService.markAsUnsent(invoice.getId());
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }, Lang.get("invoicing.errorUpdateInvoice"));
        }
    }
    
    /**
     * Makulerar en faktura efter bekräftelse via {@link InvoiceActionService#cancelInvoice}.
     * Betalda, skickade och redan makulerade fakturor kan inte makuleras.
     */
    private void handleDelete(Invoice invoice) {
        // The three checks run in order, so an invoice that is both paid and sent gets the paid
        // warning. They match the conditions that disable the cancel button in the table.
        if (invoice.isPaid()) {
            Dialogs.warn(
                Lang.get("invoicing.cannotCancelTitle"),
                Lang.get("invoicing.paidHeader"),
                Lang.get("invoicing.paidContent")
            );
            return;
        }
        
        if (invoice.isSentToCustomer()) {
            Dialogs.warn(
                Lang.get("invoicing.cannotCancelTitle"),
                Lang.get("invoicing.sentHeader"),
                Lang.get("invoicing.sentContent", invoice.getId())
            );
            return;
        }

        if (invoice.isCancelled()) {
            Dialogs.warn(
                Lang.get("invoicing.alreadyCancelledTitle"),
                Lang.get("invoicing.alreadyCancelledHeader"),
                Lang.get("invoicing.alreadyCancelledContent", invoice.getId())
            );
            return;
        }
        
        // Bekräftelsetexten beskriver effekten beroende på om fakturan är bokförd.
        String effect = Lang.get(InvoiceBookkeepingService.isInvoiceBooked(invoice.getId())
            ? "invoicing.cancelEffectBooked"
            : "invoicing.cancelEffectUnbooked");
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(Lang.get("invoicing.confirmCancelTitle"));
        confirm.setHeaderText(Lang.get("invoicing.confirmCancelHeader"));
        confirm.setContentText(Lang.get("invoicing.confirmCancelContent",
            invoice.getId(), invoice.getCustomer(), invoice.getTotal(), effect));
        confirm.getButtonTypes().setAll(YES_BTN, NO_BTN);
        confirm.getDialogPane().setMinWidth(550);
        
        if (Dialogs.show(confirm).orElse(NO_BTN) != YES_BTN) {
            return;
        }
        
        runInBackground(() -> {
            try {
                InvoiceActionService.cancelInvoice(invoice, LocalDate.now());
                // The success message is queued on the FX thread before the reload that
                // runInBackground queues once the action returns. If cancelInvoice throws, neither
                // is queued and the error dialog appears instead.
                Platform.runLater(() -> {
                    Dialogs.info(
                        Lang.get("invoicing.cancelledSuccessTitle"),
                        Lang.get("invoicing.cancelledSuccessHeader"),
                        Lang.get("invoicing.cancelledSuccessContent", invoice.getId())
                    );
                });
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, Lang.get("invoicing.errorCancel"));
    }
    
    /**
     * Skapar en kreditfaktura för en faktura efter bekräftelse via
     * {@link InvoiceCreationService#createCreditInvoice}.
     */
    private void handleCreateCreditInvoice(Invoice invoice) {
        // Makulerade fakturor och kreditfakturor kan inte krediteras.
        if (invoice.isCancelled() || invoice.isCreditInvoice()) {
            Dialogs.warn(
                Lang.get("invoicing.cannotCreditTitle"),
                Lang.get("invoicing.cannotCreditHeader"),
                Lang.get("invoicing.cannotCreditContent")
            );
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(Lang.get("invoicing.confirmCreditTitle"));
        confirm.setHeaderText(Lang.get("invoicing.confirmCreditHeader", invoice.getId()));
        confirm.setContentText(Lang.get("invoicing.confirmCreditContent",
            invoice.getCustomer(), invoice.getTotal(), invoice.getId()));
        confirm.getButtonTypes().setAll(YES_BTN, NO_BTN);
        confirm.getDialogPane().setMinWidth(550);

        if (Dialogs.show(confirm).orElse(NO_BTN) != YES_BTN) {
            return;
        }

        runInBackground(() -> {
            try {
                // The service returns the new credit invoice's number as an int, which is turned
                // into text for the success messages.
                int creditInvoiceId = InvoiceCreationService.createCreditInvoice(invoice.getId());
                Platform.runLater(() -> {
                    Dialogs.info(
                        Lang.get("invoicing.creditSuccessTitle"),
                        Lang.get("invoicing.creditSuccessHeader", String.valueOf(creditInvoiceId)),
                        Lang.get("invoicing.creditSuccessContent", String.valueOf(creditInvoiceId), invoice.getId())
                    );
                });
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, Lang.get("invoicing.errorCredit"));
    }

    /**
     * Hantera RUT payment toggle
     */
    private void handleToggleRUT(Invoice invoice) {
        // The paid-RUT flag decides the direction: undoing needs only a confirmation, while
        // booking needs a payout date.
        if (invoice.isRutPaid()) {
            // Ångra bokförd RUT-utbetalning efter bekräftelse.
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, Lang.get("invoicing.confirmUndoRut"),
                YES_BTN, NO_BTN);
            confirm.setTitle(Lang.get("invoicing.confirmUndoTitle"));
            confirm.setHeaderText(null);
            if (Dialogs.show(confirm).orElse(NO_BTN) == YES_BTN) {
                runInBackground(() -> {
                    try {
                        RUTPaymentService.reverseRUTPayment(invoice);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, Lang.get("invoicing.errorRut"));
            }
        } else {
            // Bokför RUT-utbetalningen på valt datum.
            LocalDate rutPaidDate = askForPaymentDate("RUT", invoice.getRutDeduction());
            if (rutPaidDate == null) return;
            runInBackground(() -> {
                try {
                    RUTPaymentService.bookRUTPayment(invoice, rutPaidDate);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, Lang.get("invoicing.errorRut"));
        }
    }
    
    /**
     * Hantera ROT payment toggle, se {@link #handleToggleRUT(Invoice)}
     */
    private void handleToggleROT(Invoice invoice) {
        // Mirrors the RUT flow, with the ROT service, ROT texts and ROT deduction.
        if (invoice.isRotPaid()) {
            // Ångra bokförd ROT-utbetalning efter bekräftelse.
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, Lang.get("invoicing.confirmUndoRot"),
                YES_BTN, NO_BTN);
            confirm.setTitle(Lang.get("invoicing.confirmUndoTitle"));
            confirm.setHeaderText(null);
            if (Dialogs.show(confirm).orElse(NO_BTN) == YES_BTN) {
                runInBackground(() -> {
                    try {
                        ROTPaymentService.reverseROTPayment(invoice);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, Lang.get("invoicing.errorRot"));
            }
        } else {
            // Bokför ROT-utbetalningen på valt datum.
            LocalDate rotPaidDate = askForPaymentDate("ROT", invoice.getRotDeduction());
            if (rotPaidDate == null) return;
            runInBackground(() -> {
                try {
                    ROTPaymentService.bookROTPayment(invoice, rotPaidDate);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, Lang.get("invoicing.errorRot"));
        }
    }

    /**
     * Datumdialog för att bokföra en RUT- eller ROT-utbetalning.
     *
     * @return valt datum, eller null om dialogen avbröts
     */
    private LocalDate askForPaymentDate(String taxType, double deductionKr) {
        // Blocks until closed. The result is the picked date only when the book button is pressed;
        // any other way of closing gives null.
        Dialog<LocalDate> dialog = new Dialog<>();
        dialog.setTitle(Lang.get("invoicing.paymentDateTitle", taxType));
        dialog.setHeaderText(Lang.get("invoicing.paymentDateHeader",
                        taxType, Money.amountFromKr(deductionKr)));

        ButtonType button = new ButtonType(Lang.get("invoicing.paymentDateBookBtn"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(button, cancel);

        DatePicker paidDatePicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(paidDatePicker);
        paidDatePicker.setPrefWidth(160);
        
        VBox content = new VBox();
        content.getStyleClass().add("quick-dialog-content");
        content.getChildren().addAll(
            new Label(Lang.get("invoicing.paymentDateLabel")),
            paidDatePicker,
            new Label(Lang.get("invoicing.paymentDateAccounting", Money.amountFromKr(deductionKr), taxType, Money.amountFromKr(deductionKr)))
        );

        dialog.getDialogPane().setContent(content);
        // The theme is applied once the dialog is shown, when its scene exists.
        dialog.setOnShown(e -> {
            ThemeManager.applyTheme(dialog.getDialogPane().getScene());
        });

        dialog.setResultConverter(bt -> {
            // If the user cleared the picker, this returns null as well, and callers treat that
            // like a cancellation.
            if (bt == button) return paidDatePicker.getValue();
            return null;
        });

        return dialog.showAndWait().orElse(null);
    }

    /**
     * Datumdialog för att markera en faktura som betald.
     *
     * @return valt datum, eller null om dialogen avbröts
     */
    private LocalDate askForMarkPaidDate() {
        // Same structure as askForPaymentDate, with no amount or accounting text. Null again means
        // cancelled or no date.
        Dialog<LocalDate> dialog = new Dialog<>();
        dialog.setTitle(Lang.get("invoicing.markPaidDateTitle"));
        dialog.setHeaderText(Lang.get("invoicing.markPaidDateHeader"));

        ButtonType save = new ButtonType(Lang.get("invoicing.markPaidDateBookBtn"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(save, cancel);

        // Starts at today, so confirming without touching the picker books the payment on today's
        // date.
        DatePicker paidDatePicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(paidDatePicker);
        paidDatePicker.setPrefWidth(160);

        VBox content = new VBox();
        content.getStyleClass().add("quick-dialog-content");
        content.getChildren().addAll(
            new Label(Lang.get("invoicing.markPaidDateLabel")),
            paidDatePicker
        );

        dialog.getDialogPane().setContent(content);
        dialog.setOnShown(e -> {
            ThemeManager.applyTheme(dialog.getDialogPane().getScene());
        });

        dialog.setResultConverter(bt -> {
            if (bt == save) return paidDatePicker.getValue();
            return null;
        });

        return dialog.showAndWait().orElse(null);
    }

    /**
     * Kör en blockerande databasoperation i en bakgrundstråd; vid lyckat resultat
     * laddas listan om, annars visas ett felmeddelande.
     */
    private void runInBackground(Runnable action, String errorPrefix) {
        // Each call starts its own daemon thread. A successful action schedules refresh on the FX
        // thread, which loads the list again on yet another thread.
        Thread thread = new Thread(() -> {
            try {
                action.run();
                Platform.runLater(this::refresh);
            } catch (Exception e) {
                // Only Exception is caught. The wrapped exceptions from the handlers arrive here,
                // and the dialog is shown on the FX thread under the given prefix.
                Platform.runLater(() -> showError(errorPrefix, ErrorHandler.friendly(e)));
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
    
    private void showError(String title, String message) {
        // The fixed error title is used as the dialog title, and the caller's prefix becomes the
        // header line above the message.
        Dialogs.error(Lang.get("invoicing.errorTitle"), title, message);
    }

    /**
     * The root node that the embedding UI places on screen. It is the same instance on every call.
     */
    public VBox getView() {
        return view;
    }
}
