/*
 * Builds the ledger page: a header, a dismissible tip, action buttons, a debounced search bar, a
 * sort toggle, a result count and a table of verifications with view, attachment and comment
 * actions on each row. Loads and searches run on daemon threads through JavaFX Tasks, and their
 * results replace masterData. A list listener then copies masterData into displayData, sorted by
 * whichever column the table currently sorts on. The chosen column sort is saved to settings and
 * restored when the table is built. Each row opens a detail window, from which a verification can
 * be annulled in a confirmation, reason and date sequence, and every saved change ends in refresh
 * so the list reloads.
 */
package se.syvolor.ledger.ui.views;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Verification;
import se.syvolor.ledger.services.LedgerService;
import se.syvolor.ledger.services.YearEndService;
import se.syvolor.ledger.ui.ActionIcon;
import se.syvolor.ledger.ui.dialogs.AdvancedVerificationDialog;
import se.syvolor.ledger.ui.dialogs.BookkeepingGuideDialog;
import se.syvolor.ledger.ui.dialogs.QuickBookingDialog;
import se.syvolor.ledger.ui.dialogs.RecommendedAccountsDialog;
import se.syvolor.ledger.utils.DialogSizing;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.SIEHandler;
import se.syvolor.ledger.utils.ThemeManager;
import se.syvolor.ledger.utils.VerificationEvents;

/**
 * Owns one VBox root that callers embed through getView; its scene window is used as the owner of
 * most dialogs opened from here.
 */
public class LedgerView {

    /**
     * Root node; dialogs check view.getScene() before taking its window and stylesheets, so they
     * work unowned and unstyled while the view is not yet shown.
     */
    private final VBox view;

    /**
     * Assigned once in the constructor from createTable; the row factory, selection handling and
     * refresh's select-and-scroll all go through this field.
     */
    private TableView<Verification> table;

    /**
     * Senast laddade verifikationer (alla eller sökresultat).
     * Tabellens sortering utgår ifrån denna lista.
     */
    private final ObservableList<Verification> masterData = FXCollections
            .observableArrayList();

    /**
     * Det som tabellen faktiskt binds mot. Omsynkas från masterData vid
     * varje ny data eller sorteringsändring.
     */
    private final ObservableList<Verification> displayData = FXCollections
            .observableArrayList();

    // Pågående sökning; avbryts när en ny sökning startar
    private Task<ObservableList<Verification>> currentSearchTask;

    // Debounce timer for search
    private final PauseTransition searchDebounce = new PauseTransition(
            Duration.millis(300));

    // Sort toggle
    private boolean sortAscending = !"0".equals(DatabaseManager.getSetting(
            "ledger_sort_ascending", "1"));

    // Result count label
    private Label resultCountLabel;

    // Search components
    private TextField searchField;

    /**
     * The constructor builds the node tree top to bottom and wires handlers, but starts no load of
     * verifications itself, so the table stays empty until refresh is called directly or through
     * the VerificationEvents listener.
     */
    public LedgerView() {
        view = new VBox();

        // Method reference to the no-argument refresh, so every verification event triggers a full
        // reload with no row selected.
        VerificationEvents.addListener(this::refresh);

        // Page header (blue tint)
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");

        Label title = new Label(Lang.get("ledger.header"));
        title.getStyleClass().add("page-header-title");

        header.getChildren().add(title);

        // Content area med standard styling
        VBox contentArea = new VBox();
        contentArea.getStyleClass().add("view-content");

        // === TIP PANEL (DISMISSIBLE) ===
        VBox tipPanel = new VBox();
        tipPanel.getStyleClass().add("tip-panel");
        // Hidden and unmanaged, so it takes no layout space until the background settings read
        // finds no dismissal flag; users who dismissed it never see it appear.
        tipPanel.setVisible(false);
        tipPanel.setManaged(false);

        // Header with title, spacer and close button
        HBox tipHeader = new HBox();
        tipHeader.getStyleClass().add("tip-panel-header");
        tipHeader.setAlignment(Pos.CENTER_LEFT);

        Label tipTitle = new Label(Lang.get("ledger.tip.title"));
        tipTitle.getStyleClass().add("tip-panel-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button("✕");
        closeBtn.getStyleClass().add("btn-dismiss");
        // Stores "true"; the check below only tests for an empty string, so any non-empty stored
        // value keeps the tip hidden on later starts.
        closeBtn.setOnAction(e -> {
            tipPanel.setVisible(false);
            tipPanel.setManaged(false);
            DatabaseManager.saveSetting("ledger_tip_dismissed", "true");
        });

        tipHeader.getChildren().addAll(tipTitle, spacer, closeBtn);

        Label tipText = new Label(Lang.get("ledger.tip.text"));
        tipText.getStyleClass().add("tip-panel-text");
        tipText.setWrapText(true);

        tipPanel.getChildren().addAll(tipHeader, tipText);

        // Check if tip has been dismissed
        Task<String> loadTipTask = new Task<>() {
            // Runs on the worker thread; the default "" means the tip has never been dismissed.
            @Override protected String call() {
                return DatabaseManager.getSetting("ledger_tip_dismissed", "");
            }
        };
        // onSucceeded runs on the FX thread, so it may touch tipPanel directly; visible and
        // managed are set together so the panel also claims layout space.
        loadTipTask.setOnSucceeded(e -> {
            if (loadTipTask.getValue().isEmpty()) {
                tipPanel.setVisible(true);
                tipPanel.setManaged(true);
            }
        });
        Thread tipThread = new Thread(loadTipTask);
        // Daemon threads do not keep the JVM alive when the window closes; the same pattern is
        // used for every background task here.
        tipThread.setDaemon(true);
        tipThread.start();

        // Create view-button-bar with all buttons
        HBox buttonBar = new HBox();
        buttonBar.getStyleClass().add("view-button-bar");
        buttonBar.setAlignment(Pos.CENTER_LEFT);

        // Primary actions
        Button advancedBtn = new Button(Lang.get("ledger.btn.newVerification"));
        advancedBtn.getStyleClass().add("btn-secondary");
        advancedBtn.setOnAction(e -> showAdvancedVerificationDialog());

        Button quickBtn = new Button(Lang.get("ledger.btn.quickTemplate"));
        quickBtn.getStyleClass().add("btn-secondary");
        // wasSaved is read as soon as show returns, and the saved id is passed to refresh so the
        // new row is selected and scrolled into view once the reload finishes.
        quickBtn.setOnAction(e -> {
            QuickBookingDialog dialog = new QuickBookingDialog();
            dialog.show();
            if (dialog.wasSaved()) refresh(dialog.getSavedVerificationId());
        });

        // A growing spacer pushes the account tips and guide buttons to the right edge of the bar.
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);

        // Info button
        Button accountsBtn = new Button(Lang.get("ledger.btn.accountTips"));
        accountsBtn.getStyleClass().add("btn-secondary");
        // Opened modally with showAndWait; it does not trigger a reload since nothing is saved
        // from it here.
        accountsBtn.setOnAction(e -> new RecommendedAccountsDialog().showAndWait());

        Button infoBtn = new Button(Lang.get("ledger.btn.guide"));
        infoBtn.getStyleClass().add("btn-secondary");
        // The guide dialog is opened with show and no refresh follows, since it only displays
        // information.
        infoBtn.setOnAction(e -> {
            BookkeepingGuideDialog newDialog = new BookkeepingGuideDialog();
            newDialog.show();
        });

        // Add all buttons to bar in correct order
        buttonBar.getChildren().addAll(
                advancedBtn,
                quickBtn,
                spacer2,
                accountsBtn,
                infoBtn
        );

        // Search bar with view-search-bar class
        HBox searchBar = new HBox();
        searchBar.getStyleClass().add("view-search-bar");
        searchBar.setAlignment(Pos.CENTER_LEFT);

        Label searchLabel = new Label(Lang.get("ledger.search.label"));
        searchLabel.getStyleClass().add("text-medium");

        searchField = new TextField();
        searchField.setPromptText(Lang.get("ledger.search.promptExtended"));
        // Fixed preferred width, since the spacer to its right absorbs the remaining room in the
        // search bar.
        searchField.setPrefWidth(300);

        Button clearBtn = new Button(Lang.get("ledger.search.clear"));
        clearBtn.getStyleClass().add("btn-secondary");
        // Clearing changes the text, which also fires the text listener; that schedules a
        // debounced empty search, which itself calls refresh, so the full list loads now and again
        // about 300 ms later.
        clearBtn.setOnAction(e -> {
            searchField.clear();
            refresh();
        });

        Region searchSpacer = new Region();
        HBox.setHgrow(searchSpacer, Priority.ALWAYS);

        // Sort toggle button
        Button sortToggle = new Button(sortAscending ? Lang.get("ledger.sort.ascending") : Lang.get("ledger.sort.descending"));
        sortToggle.getStyleClass().add("btn-secondary");
        // Flips and persists the flag as "1" or "0", matching the initial read where anything but
        // "0" means ascending. The reload passes the new flag to the service, but
        // resyncDisplayData re-sorts by the table's column comparator, so this server order is
        // visible only while no column is in the sort order.
        sortToggle.setOnAction(e -> {
            sortAscending = !sortAscending;
            DatabaseManager.saveSetting("ledger_sort_ascending", sortAscending ? "1" : "0");
            sortToggle.setText(sortAscending ? Lang.get("ledger.sort.ascending") : Lang.get("ledger.sort.descending"));
            String currentSearch = searchField.getText();
            // Null or blank text means no active filter, so a full reload is enough; otherwise the
            // current query is rerun so the filter survives the toggle.
            if (currentSearch == null || currentSearch.trim().isEmpty()) {
                refresh();
            } else {
                // Goes through the debounce, so the re-ordered search result arrives roughly 300
                // ms after the click.
                searchVerifications(currentSearch);
            }
        });

        searchBar.getChildren().addAll(searchLabel, searchField, clearBtn,
                searchSpacer, sortToggle);

        // Result count label
        resultCountLabel = new Label();
        resultCountLabel.getStyleClass().add("text-muted");

        // Every keystroke restarts the debounce timer; only the text present at the last keystroke
        // in a 300 ms burst is actually searched.
        searchField.textProperty().addListener((obs, old, newVal) ->
                searchVerifications(newVal));

        // Create table
        table = createTable();
        // Lets the table take all vertical space left in the content VBox below the bars.
        VBox.setVgrow(table, Priority.ALWAYS);

        // Empty row handler
        table.setRowFactory(tv -> {
            TableRow<Verification> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Non-empty rows keep the default behaviour, so normal clicks still select.
                if (row.isEmpty()) table.getSelectionModel().clearSelection();
            });
            return row;
        });

        // Add all components to content area
        contentArea.getChildren().addAll(tipPanel, buttonBar, searchBar,
                resultCountLabel, table);

        view.getChildren().addAll(header, contentArea);

        // View click handler
        view.setOnMouseClicked(e -> {
            // Clicks inside the table also bubble up to this handler, but isHover is then true, so
            // only clicks elsewhere in the view clear the selection.
            if (!table.isHover()) table.getSelectionModel().clearSelection();
        });
    }

    /**
     * Builds the six columns and binds the table to displayData. A custom sort policy stops the
     * table from sorting its own items; instead every sort change and every masterData change
     * rebuilds displayData from masterData. The unchecked warning comes from passing generic
     * columns as varargs to getColumns().addAll.
     */
    @SuppressWarnings("unchecked")
    private TableView<Verification> createTable() {
        TableView<Verification> tableView = new TableView<>();

        // Responsive tabell — kolumnerna fyller hela bredden
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // ID column
        TableColumn<Verification, String> idCol = new TableColumn<>(
                Lang.get("ledger.col.id"));
        // PropertyValueFactory reads the "id" property reflectively from each Verification, so the
        // getter name must match.
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        idCol.setPrefWidth(80);

        // Sortera ID numeriskt: "1","2",...,"10" (inte som sträng där
        // "10" kommer direkt efter "1"). Tar ut siffrorna ur strängen.
        idCol.setComparator(Comparator.comparingInt(s -> {
            // All non-digits are removed before parsing: "A12" gives 12 and "1-2" gives 12, while
            // "" or "A" gives 0. A digit string beyond int range makes parseInt throw a
            // NumberFormatException.
            String digits = s.replaceAll("\\D", "");
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }));

        // Date column
        TableColumn<Verification, String> dateCol = new TableColumn<>(
                Lang.get("ledger.col.date"));
        dateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        dateCol.setPrefWidth(120);

        // Description column
        TableColumn<Verification, String> descCol = new TableColumn<>(
                Lang.get("ledger.col.description"));
        descCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        descCol.setPrefWidth(300);
        // The cell strips quotes only for display; the underlying description and its sort order
        // stay unchanged.
        descCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Rensa bort citattecken och enkla citattecken innan visning
                    String cleanText = item.replace("\"", "").replace("'", "");
                    setText(cleanText);
                }
            }
        });

        // Debit column with utility method
        TableColumn<Verification, Void> debitCol = new TableColumn<>(
                Lang.get("ledger.col.debit"));
        // Void-typed with no cell value factory: the cell looks up its row object itself, and
        // since there is no value to compare the column cannot be sorted.
        debitCol.setPrefWidth(120);
        debitCol.getStyleClass().add("column-align-right");
        debitCol.setSortable(false);
        debitCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                } else {
                    // getItems() is displayData, and getIndex is the row this recycled cell
                    // currently shows, so the lookup follows the visible order.
                    Verification v = getTableView().getItems().get(getIndex());
                    long debitOre = v.getTotalDebitOre();
                    // Totals are in öre; zero or negative totals show as blank rather than a
                    // formatted 0.
                    setText(debitOre > 0 ? Money.amount(debitOre) : "");
                }
            }
        });

        // Credit column with utility method
        TableColumn<Verification, Void> creditCol = new TableColumn<>(
                Lang.get("ledger.col.credit"));
        creditCol.setPrefWidth(120);
        creditCol.getStyleClass().add("column-align-right");
        creditCol.setSortable(false);
        creditCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                } else {
                    // Same lookup as the debit cell; a verification with no credit total shows an
                    // empty cell.
                    Verification v = getTableView().getItems().get(getIndex());
                    long creditOre = v.getTotalCreditOre();
                    setText(creditOre > 0 ? Money.amount(creditOre) : "");
                }
            }
        });

        // Actions column. Varje knapp är en ActionIcon med en tydlig
        // statuseffekt när det finns data bakom ikonen:
        // gröna gem = kvitto/bilaga, blå notepad = kommentar.
        TableColumn<Verification, Void> actionCol = new TableColumn<>(
                Lang.get("ledger.col.actions"));
        actionCol.setPrefWidth(130);
        actionCol.setSortable(false);
        // Each cell creates its three buttons once and reuses them as the cell is recycled across
        // rows. The click handlers therefore look the row up at click time through getIndex rather
        // than capturing a Verification.
        actionCol.setCellFactory(col -> new TableCell<>() {

            private final Button viewBtn = ActionIcon.button(
                    ActionIcon.EYE,
                    Lang.get("ledger.tooltip.view"));
            private final Button attachBtn = ActionIcon.button(
                    ActionIcon.PAPERCLIP,
                    null);
            private final Button commentBtn = ActionIcon.button(
                    ActionIcon.MESSAGE,
                    Lang.get("ledger.tooltip.note"));
            /** Egen tooltip per cell. */
            private final Tooltip ttAttach = ActionIcon.tooltip(
                    Lang.get("ledger.tooltip.attachment"));

            {
                // The paperclip button was created with a null tooltip text so this per-cell
                // tooltip can have its text changed in updateItem.
                attachBtn.setTooltip(ttAttach);

                // The eye button opens the detail window for the row this cell shows when it is
                // clicked.
                viewBtn.setOnAction(e -> {
                    Verification v = getTableView().getItems().get(getIndex());
                    showVerificationDetails(v);
                });
                attachBtn.setOnAction(e -> {
                    Verification v = getTableView().getItems().get(getIndex());
                    handleAttachment(v);
                });
                commentBtn.setOnAction(e -> {
                    Verification v = getTableView().getItems().get(getIndex());
                    handleComment(v);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells drop their graphic so recycled buttons do not linger on filler rows.
                if (empty) {
                    setGraphic(null);
                } else {
                    Verification v = getTableView().getItems().get(getIndex());

                    // Kvittoknappen: tooltip + grön ram = bilaga finns
                    attachBtn.getStyleClass().remove("btn-icon-active-green");
                    // The green marker is removed first so a recycled cell never keeps the state
                    // of its previous row. With 3 attachments the tooltip uses the count text with
                    // "3"; with exactly 1 it uses the plain attachment text.
                    if (v.hasAttachment()) {
                        int n = v.getAttachmentCount();
                        ttAttach.setText(n > 1
                                ? Lang.get("ledger.attachment.withCount",
                                        String.valueOf(n))
                                : Lang.get("ledger.tooltip.attachment"));
                        if (!attachBtn.getStyleClass()
                                .contains("btn-icon-active-green")) {
                            attachBtn.getStyleClass()
                                    .add("btn-icon-active-green");
                        }
                    } else {
                        // Without attachments only the plain tooltip text is set; the green class
                        // was already removed above.
                        ttAttach.setText(
                                Lang.get("ledger.tooltip.attachment"));
                    }

                    // Notepadsknappen: blå ram = kommentar finns
                    if (v.getComment() != null && !v.getComment().isEmpty()) {
                        if (!commentBtn.getStyleClass()
                                .contains("btn-icon-active-blue")) {
                            commentBtn.getStyleClass()
                                    .add("btn-icon-active-blue");
                        }
                    } else {
                        commentBtn.getStyleClass()
                                .remove("btn-icon-active-blue");
                    }

                    // A new HBox is built on every update; adding the existing buttons to it moves
                    // them from their previous parent, since a node can have only one parent.
                    HBox btnBox = new HBox(viewBtn, attachBtn, commentBtn);
                    btnBox.getStyleClass().add("table-action-buttons");
                    setGraphic(btnBox);
                }
            }
        });

        // The column order here fixes the indices that saveColumnSort and restoreColumnSort store:
        // 0 is ID through 5 for actions.
        tableView.getColumns().addAll(idCol, dateCol, descCol, debitCol, creditCol, actionCol);
        // The table shows displayData only; masterData is never bound directly, so sorting never
        // reorders the loaded list.
        tableView.setItems(displayData);

        // Ny data → synka om med nuvarande sortering.
        masterData.addListener(
                (javafx.collections.ListChangeListener.Change<? extends Verification> c) ->
                        resyncDisplayData(tableView));
        // Together with the masterData listener just above, this keeps displayData equal to
        // masterData in comparator order. For example masterData of ids 3, 1, 2 with ID sorted
        // ascending becomes 1, 2, 3. Returning true tells the table the sort was handled.
        tableView.setSortPolicy(tv -> {
            resyncDisplayData(tv);
            return true;
        });

        // Restore saved column sort
        Platform.runLater(() -> restoreColumnSort(tableView));

        // Save sort changes automatically
        tableView.getSortOrder().addListener((
                javafx.collections.ListChangeListener.Change<? extends TableColumn<Verification, ?>> change) ->
                saveColumnSort(tableView));

        // Kolumn-sorteringscykeln är ASC → DESC → av. När den sista
        // kolumnen tas bort ur sortOrder läggs den tillbaka med ASC i
        // stället för att försvinna, så att sorteringen alltid syns.
        tableView.getSortOrder().addListener((
                javafx.collections.ListChangeListener.Change<? extends TableColumn<Verification, ?>> change) -> {
            // A change can carry several sub-changes, and each must be visited through next before
            // it can be inspected.
            while (change.next()) {
                // Matches the third click in the ASC, DESC, off cycle, which leaves the sort order
                // empty; the removed column is taken back. The change is deferred with runLater so
                // the list is not modified while it is still notifying listeners, and the save
                // listener writes "-1" first and then the revived column.
                if (change.wasRemoved() && tableView.getSortOrder().isEmpty()
                        && !change.getRemoved().isEmpty()) {
                    TableColumn<Verification, ?> revived = change.getRemoved().get(0);
                    Platform.runLater(() -> {
                        revived.setSortType(TableColumn.SortType.ASCENDING);
                        tableView.getSortOrder().setAll(revived);
                    });
                }
            }
        });

        // The caller still sets the row factory and layout growth on the returned table.
        return tableView;
    }

    /**
     * Omsynkar displayData från masterData med tabellens nuvarande
     * sortering. Anropas vid ny data och vid sorteringsändringar.
     */
    private void resyncDisplayData(TableView<Verification> tableView) {
        // Sorting a copy leaves masterData in load order, so a null comparator gives exactly the
        // order the service returned.
        java.util.List<Verification> items = new java.util.ArrayList<>(masterData);

        // The comparator is null when the sort order is empty, for example before a saved sort is
        // restored.
        Comparator<Verification> comparator = tableView.getComparator();
        if (comparator != null) {
            items.sort(comparator);
        }

        // setAll replaces the contents in one change, so the table redraws once per resync.
        displayData.setAll(items);
    }

    /**
     * Save current column sort to database
     */
    private void saveColumnSort(TableView<Verification> tableView) {
        // "-1" marks no sort; restoreColumnSort treats any negative index as nothing to restore.
        if (tableView.getSortOrder().isEmpty()) {
            DatabaseManager.saveSetting("ledger_table_sort_column", "-1");
            return;
        }

        TableColumn<Verification, ?> sortCol = tableView.getSortOrder().get(0);
        // Only the first column in the sort order is stored, so secondary sort columns are not
        // restored. The index depends on the order of the columns added to the table.
        int columnIndex = tableView.getColumns().indexOf(sortCol);

        DatabaseManager.saveSetting("ledger_table_sort_column", String.valueOf(columnIndex));
        // The enum name, for example "DESCENDING", is what restoreColumnSort feeds back into
        // valueOf.
        DatabaseManager.saveSetting("ledger_table_sort_type", sortCol.getSortType().name());
    }

    /**
     * Restore saved column sort from database
     */
    private void restoreColumnSort(TableView<Verification> tableView) {
        String columnIndexStr = DatabaseManager.getSetting("ledger_table_sort_column", "-1");
        // A stored value that is not an integer makes parseInt throw here; this runs inside
        // runLater, after the table is built.
        int columnIndex = Integer.parseInt(columnIndexStr);

        // If no column is saved, don't do anything (keep natural order)
        if (columnIndex < 0 || columnIndex >= tableView.getColumns().size()) {
            return;
        }

        TableColumn<Verification, ?> column = tableView.getColumns().get(columnIndex);

        String sortTypeStr = DatabaseManager.getSetting("ledger_table_sort_type", "ASCENDING");
        try {
            // An unknown stored name falls back to ascending rather than failing.
            column.setSortType(TableColumn.SortType.valueOf(sortTypeStr));
        } catch (IllegalArgumentException e) {
            column.setSortType(TableColumn.SortType.ASCENDING);
        }

        // Triggers the sort order listeners, so the sort policy resyncs displayData and
        // saveColumnSort writes the same values back.
        tableView.getSortOrder().setAll(column);
    }

    public void refresh() {
        // -1 is not above zero, so no row gets selected after the reload.
        refresh(-1);
    }

    /**
     * Laddar om listan. Om selectIfId > 0 markeras raden med det
     * verifikationsnumret efteråt (t.ex. en nyss sparad verifikation).
     */
    public void refresh(int selectIfId) {
        // The flag is read on the FX thread before the task starts, so a toggle during the load
        // does not change the order of this request.
        final boolean asc = sortAscending;
        Task<ObservableList<Verification>> loadTask = new Task<>() {
            @Override
            protected ObservableList<Verification> call() throws Exception {
                return LedgerService.loadVerifications(asc);
            }
        };

        // onSucceeded runs on the FX thread. masterData.setAll fires the resync listener first, so
        // displayData is already sorted and contains the rows when selection happens below.
        loadTask.setOnSucceeded(e -> {
            ObservableList<Verification> verifications = loadTask.getValue();
            masterData.setAll(verifications);
            // Passing the same number twice selects the "all" wording of the count label.
            updateResultCount(verifications.size(), verifications.size());

            // markera och skrolla till önskad verifikation
            if (selectIfId > 0) {
                // Ids are compared as strings, so 42 matches a row whose id is "42" but not one
                // stored with a prefix or padding.
                String wanted = String.valueOf(selectIfId);
                for (Verification v : verifications) {
                    if (wanted.equals(v.getId())) {
                        // The selected object is the same instance that setAll put into masterData
                        // and the resync copied into displayData, so the model can find it.
                        table.getSelectionModel().select(v);
                        table.scrollTo(v);
                        break;
                    }
                }
            }
        });

        // A failed load is only logged; masterData and the table keep their previous contents.
        loadTask.setOnFailed(e ->
                System.err.println("Error loading verifications: " +
                        loadTask.getException().getMessage()));

        Thread loadThread = new Thread(loadTask);
        loadThread.setDaemon(true);
        loadThread.start();
    }

    private void searchVerifications(String searchText) {
        // Each call replaces the finish handler and restarts the 300 ms pause, so typing "abc"
        // quickly results in a single executeSearch("abc").
        searchDebounce.setOnFinished(e -> executeSearch(searchText));
        searchDebounce.playFromStart();
    }

    private void executeSearch(String searchText) {
        // Cancel previous search
        if (currentSearchTask != null && currentSearchTask.isRunning()) {
            currentSearchTask.cancel();
        }

        // Blank or whitespace-only text falls back to a full reload, which also resets the count
        // label to its "all" form.
        if (searchText == null || searchText.trim().isEmpty()) {
            refresh();
            return;
        }

        // Snapshot of the sort flag taken on the FX thread, as in refresh.
        final boolean asc = sortAscending;
        currentSearchTask = new Task<>() {
            @Override
            protected ObservableList<Verification> call() throws Exception {
                return LedgerService.searchVerifications(searchText, asc);
            }
        };

        currentSearchTask.setOnSucceeded(e -> {
            // Skips results from a task that was cancelled before its success handler ran.
            if (!currentSearchTask.isCancelled()) {
                ObservableList<Verification> verifications =
                        currentSearchTask.getValue();
                masterData.setAll(verifications);
                // Passing -1 as the total forces the "filtered" wording even when the search
                // happens to match every verification.
                updateResultCount(verifications.size(), -1);
            }
        });

        currentSearchTask.setOnFailed(e ->
                System.err.println("Search error: " + currentSearchTask.getException().getMessage()));

        Thread searchThread = new Thread(currentSearchTask);
        searchThread.setDaemon(true);
        searchThread.start();
    }

    private void updateResultCount(int count, int total) {
        // Example: (120, 120) shows the "all" text with 120; (5, -1) or (5, 120) shows the
        // "filtered" text with 5.
        if (total >= 0 && total == count) {
            resultCountLabel.setText(Lang.get("ledger.resultCount.all", String.valueOf(total)));
        } else {
            resultCountLabel.setText(Lang.get("ledger.resultCount.filtered", String.valueOf(count)));
        }
    }

    /**
     * Öppnar dialogen för ny verifikation och laddar om listan om den sparades.
     */
    private void showAdvancedVerificationDialog() {
        AdvancedVerificationDialog dialog = new AdvancedVerificationDialog();
        dialog.show();
        // wasSaved is checked after show returns; unlike the quick booking path, this reload
        // selects nothing.
        if (dialog.wasSaved()) refresh();
    }

    private void handleAttachment(Verification verification) {
        // The attachment list is read synchronously on the FX thread. With no attachments the user
        // goes straight to the file chooser; otherwise a dialog offers view all, add more, manage
        // and cancel.
        try {
            List<LedgerService.Attachment> attachments =
                    LedgerService.getAttachments(verification.getId());

            if (!attachments.isEmpty()) {
                // Visa dialog med alla bilagor
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(Lang.get("ledger.attachments.title"));
                // Header arguments are the verification id, the count and a singular or plural
                // word: 1 gives the singular form, 3 the plural.
                alert.setHeaderText(Lang.get("ledger.attachments.header",
                        verification.getId(),
                        String.valueOf(attachments.size()),
                        attachments.size() > 1 ? Lang.get("ledger.attachments.plural") : Lang.get("ledger.attachments.singular")));

                StringBuilder list = new StringBuilder();
                for (int i = 0; i < attachments.size(); i++) {
                    // Numbered from 1, so two files give "1. a.pdf", a newline, then "2. b.png"
                    // and a final newline.
                    list.append(i + 1).append(". ").append(attachments.get(i).fileName).append("\n");
                }
                alert.setContentText(list.toString());

                ButtonType viewAllButton = new ButtonType(Lang.get("ledger.attachments.btnView"));
                ButtonType addMoreButton = new ButtonType(Lang.get("ledger.attachments.btnAdd"));
                ButtonType manageButton = new ButtonType(Lang.get("ledger.attachments.btnManage"));
                ButtonType cancelButton = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

                alert.getButtonTypes().setAll(viewAllButton, addMoreButton, manageButton, cancelButton);

                // Cancelling or closing the dialog matches no branch, so nothing happens.
                Dialogs.show(alert).ifPresent(r -> {
                    if (r == viewAllButton) {
                        // View all opens every attachment in turn with the desktop's default
                        // application.
                        for (LedgerService.Attachment att : attachments) {
                            openFile(att.filePath);
                        }
                    } else if (r == addMoreButton) {
                        attachNewFiles(verification);
                    } else if (r == manageButton) {
                        showAttachmentManager(verification, attachments);
                    }
                });
            } else {
                attachNewFiles(verification);
            }

        } catch (SQLException e) {
            // Database errors are turned into a user-facing message through ErrorHandler.friendly.
            showError(Lang.get("ledger.attachments.errorLoad", ErrorHandler.friendly(e)));
        }
    }

    /**
     * Lägg till nya bilagor
     */
    private void attachNewFiles(Verification verification) {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(Lang.get("ledger.attachments.fileChooserTitle"));
        // Allows picking several files; the dialog is owned by the window showing this view.
        List<java.io.File> files = fileChooser.showOpenMultipleDialog(view.getScene().getWindow());
        // The chooser returns null when cancelled, so nothing is copied or registered.
        if (files != null && !files.isEmpty()) {
            try {
                for (java.io.File file : files) {
                    // Each file is copied into the attachment location for this verification,
                    // overwriting a file of the same name there, and then registered. If one file
                    // fails midway, the earlier files stay copied and registered, the error is
                    // shown and the refresh is skipped.
                    String attachmentPath = PathManager.getAttachmentPath(
                            verification.getId(),
                            file.getName()
                    );

                    // Kopiera fil
                    Files.copy(file.toPath(), Paths.get(attachmentPath),
                            StandardCopyOption.REPLACE_EXISTING);

                    // Registrera i databasen
                    LedgerService.addAttachment(verification.getId(),
                            attachmentPath, file.getName());
                }
                // One reload after all files, so the paperclip marker and tooltip count update
                // together.
                refresh();
            } catch (Exception e) {
                showError(Lang.get("ledger.attachments.errorSave", ErrorHandler.friendly(e)));
            }
        }
    }

    /**
     * Hantera bilagor
     */
    private void showAttachmentManager(Verification verification, List<LedgerService.Attachment> attachments) {
        // Offers exactly two buttons, remove all or cancel; files cannot be removed one by one
        // from this dialog.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Lang.get("ledger.attachments.manageTitle"));
        alert.setHeaderText(Lang.get("ledger.attachments.manageHeader"));

        StringBuilder list = new StringBuilder();
        for (int i = 0; i < attachments.size(); i++) {
            list.append(i + 1).append(". ").append(attachments.get(i).fileName).append("\n");
        }
        // The removal prompt follows directly after the numbered list, whose last line already
        // ends in a newline.
        list.append(Lang.get("ledger.attachments.removeAllPrompt"));

        alert.setContentText(list.toString());

        ButtonType removeAllButton = new ButtonType(Lang.get("ledger.attachments.btnRemoveAll"));
        ButtonType cancelButton = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(removeAllButton, cancelButton);

        Dialogs.show(alert).ifPresent(response -> {
            if (response == removeAllButton) {
                try {
                    // On success the list reloads so the paperclip marker disappears from the row.
                    LedgerService.removeAllAttachments(verification.getId());
                    refresh();
                } catch (SQLException e) {
                    showError(Lang.get("ledger.attachments.errorRemove", ErrorHandler.friendly(e)));
                }
            }
        });
    }

    private void openFile(String path) {
        try {
            // A missing file shows an error naming the path; any failure from Desktop, such as no
            // associated application, lands in the catch.
            java.io.File file = new java.io.File(path);
            if (file.exists()) Desktop.getDesktop().open(file);
            else showError(Lang.get("ledger.attachments.fileNotFound", path));
        } catch (Exception e) {
            showError(Lang.get("ledger.attachments.errorOpen", ErrorHandler.friendly(e)));
        }
    }

    private void handleComment(Verification verification) {
        // Dialog<String> med flerradig TextArea utan horisontell scroll
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(Lang.get("ledger.comment.title"));
        dialog.setHeaderText(Lang.get("ledger.comment.header", verification.getId()));

        ButtonType saveButtonType = new ButtonType(Lang.get("common.save"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(saveButtonType, cancelButtonType);

        // Huvudsektion med fritt utrymme
        Label contentLabel = new Label(Lang.get("ledger.comment.label"));
        contentLabel.getStyleClass().add("label-bold");

        // A null comment starts as an empty text area.
        TextArea textArea = new TextArea(verification.getComment() != null ? verification.getComment() : "");
        textArea.setWrapText(true);
        textArea.setPrefRowCount(6);      // Flera rader → ingen horisontell scroll
        textArea.setPrefColumnCount(40);   // Bredd → ingen horisontell scroll
        textArea.setMaxWidth(Double.MAX_VALUE);

        VBox contentBox = new VBox(contentLabel, textArea);
        contentBox.getStyleClass().add("dialog-section");

        dialog.getDialogPane().setContent(contentBox);

        // Fokusera textArea och placera cursorn sist
        dialog.setOnShown(e -> javafx.application.Platform.runLater(() -> {
            textArea.requestFocus();
            textArea.end();
        }));

        // Konvertera resultat
        dialog.setResultConverter(buttonType -> {
            // Any other button, including closing the window, gives null, so showAndWait returns
            // empty and nothing is saved.
            if (buttonType == saveButtonType) return textArea.getText();
            return null;
        });

        // Apply theme
        if (view.getScene() != null) {
            // Owner and stylesheets are copied only when the view is in a scene; otherwise the
            // dialog is unowned with default styling.
            dialog.initOwner(view.getScene().getWindow());
            dialog.getDialogPane().getStylesheets().setAll(view.getScene().getStylesheets());
        }

        dialog.showAndWait().ifPresent(comment -> {
            try {
                // An empty text is saved as-is; the row marker and detail view treat an empty
                // comment the same as none.
                LedgerService.saveComment(verification.getId(), comment);
                refresh();
            } catch (SQLException e) {
                showError(Lang.get("ledger.comment.errorSave", ErrorHandler.friendly(e)));
            }
        });
    }

    /**
     * Import SIE file
     */
    private void importSIE() {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(Lang.get("ledger.sie.importTitle"));
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter(Lang.get("ledger.sie.importFilter"), "*.se", "*.si")
        );

        java.io.File file = fileChooser.showOpenDialog(null);

        if (file != null) {
            try {
                int imported = SIEHandler.importSIE(file);

                Dialogs.info(Lang.get("ledger.sie.importSuccessTitle"),
                        Lang.get("ledger.sie.importSuccessHeader"),
                        Lang.get("ledger.sie.importSuccessContent", String.valueOf(imported), file.getName()));

                refresh();

            } catch (Exception e) {
                showError(Lang.get("ledger.sie.importError", ErrorHandler.friendly(e)));
                System.err.println(" SIE import error: " + e.getMessage());
                ErrorHandler.loggaTekniskt(e);
            }
        }
    }

    /**
     * Export to SIE file
     */
    private void exportSIE() {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(Lang.get("ledger.sie.exportTitle"));
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter(Lang.get("ledger.sie.exportFilter"), "*.se")
        );
        fileChooser.setInitialFileName("rbs_" + java.time.LocalDate.now().toString() + ".se");

        java.io.File file = fileChooser.showSaveDialog(null);

        if (file != null) {
            try {
                SIEHandler.exportSIE(file, null, null);

                Dialogs.info(Lang.get("ledger.sie.exportSuccessTitle"),
                        Lang.get("ledger.sie.exportSuccessHeader"),
                        Lang.get("ledger.sie.exportSuccessContent", file.getName()));

            } catch (Exception e) {
                showError(Lang.get("ledger.sie.exportError", ErrorHandler.friendly(e)));
                System.err.println(" SIE export error: " + e.getMessage());
                ErrorHandler.loggaTekniskt(e);
            }
        }
    }

    /**
     * Show verification details
     */
    private void showVerificationDetails(Verification verification) {
        // Builds a separate Stage with a header, the transaction table, an optional attachments
        // and comment section, and a fixed button bar. Transactions and attachments are read
        // synchronously before the window is shown, and the stage opens with show, so this method
        // returns without waiting for it to close.
        Stage detailStage = new Stage();
        Dialogs.forbered(detailStage);

        // Width limits and height cap handed to DialogSizing at the end, together with the nodes
        // it measures.
        double DIALOG_MAX_W = 820;
        double DIALOG_MIN_W = 480;
        double DIALOG_MAX_H = 850;
        detailStage.setTitle(Lang.get("ledger.detail.title", verification.getId()));

        // Main container
        VBox mainContainer = new VBox();
        mainContainer.getStyleClass().addAll("panel-white", "dialog-content");

        // Header
        VBox header = new VBox();
        header.getStyleClass().add("dialog-header");

        Label verNumLabel = new Label(Lang.get("ledger.detail.title", verification.getId()));
        verNumLabel.getStyleClass().add("detail-title");

        Label dateLabelDetail = new Label(Lang.get("ledger.detail.dateLabel", verification.getDate()));
        dateLabelDetail.getStyleClass().addAll("text-medium", "text-muted");

        String rawDescription = verification.getDescription();
        // Only double quotes are removed here, whereas the table column also strips single quotes.
        String cleanDescription = rawDescription != null ? rawDescription.replace("\"", "") : "";
        Label descLabelDetail = new Label(cleanDescription);
        descLabelDetail.getStyleClass().add("widget-title");
        descLabelDetail.setWrapText(true);

        header.getChildren().addAll(verNumLabel, dateLabelDetail, descLabelDetail);

        // Separator
        Separator sep1 = new Separator();

        // Transactions table
        Label tableLabel = new Label(Lang.get("ledger.detail.transLabel"));
        tableLabel.getStyleClass().add("section-label");

        // A local table with its own column set, bound to TransactionRow values rather than
        // Verification.
        TableView<TransactionRow> detailTableView = new TableView<>();
        detailTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<TransactionRow, String> accNumCol = new TableColumn<>(Lang.get("ledger.detail.colAccount"));
        // PropertyValueFactory maps "account", "accountName", "debit" and "credit" to the
        // TransactionRow getters by name, so renaming a getter leaves that column empty.
        accNumCol.setCellValueFactory(new PropertyValueFactory<>("account"));
        // Equal min and max widths pin the column, so the constrained resize policy gives the
        // remaining width to the account name column.
        accNumCol.setPrefWidth(70);
        accNumCol.setMinWidth(70);
        accNumCol.setMaxWidth(70);

        TableColumn<TransactionRow, String> accNameCol = new TableColumn<>(Lang.get("ledger.detail.colAccountName"));
        accNameCol.setCellValueFactory(new PropertyValueFactory<>("accountName"));
        accNameCol.setPrefWidth(450);
        accNameCol.setMinWidth(150);
        accNameCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // The tooltip shows the full account name when the cell truncates it; empty or
                // blank names get no tooltip.
                setTooltip((empty || item == null || item.isBlank()) ? null : new Tooltip(item));
            }
        });

        TableColumn<TransactionRow, String> debitCol = new TableColumn<>(Lang.get("ledger.detail.colDebit"));
        debitCol.setCellValueFactory(new PropertyValueFactory<>("debit"));
        debitCol.setPrefWidth(110);
        debitCol.setMinWidth(110);
        debitCol.setMaxWidth(110);
        debitCol.getStyleClass().add("column-align-right");

        TableColumn<TransactionRow, String> creditCol = new TableColumn<>(Lang.get("ledger.detail.colCredit"));
        creditCol.setCellValueFactory(new PropertyValueFactory<>("credit"));
        creditCol.setPrefWidth(110);
        creditCol.setMinWidth(110);
        creditCol.setMaxWidth(110);
        creditCol.getStyleClass().add("column-align-right");

        detailTableView.getColumns().addAll(accNumCol, accNameCol, debitCol, creditCol);

        // Load transactions
        javafx.collections.ObservableList<TransactionRow> transactions =
                FXCollections.observableArrayList();

        // On a database error the list keeps whatever rows were added before the failure, and no
        // total row is added.
        try {
            LedgerService.TransactionResult result =
                    LedgerService.getTransactions(verification.getId());

            // Account numbers are turned into strings and amounts come preformatted, so the detail
            // table shows and sorts plain text.
            for (LedgerService.TransactionRowData row : result.getRows()) {
                transactions.add(new TransactionRow(
                        String.valueOf(row.getAccountNumber()),
                        row.getAccountName(),
                        row.getDebitFormatted(),
                        row.getCreditFormatted()
                ));
            }

            // Add total row
            transactions.add(new TransactionRow(
                    "",
                    Lang.get("ledger.detail.total"),
                    result.getTotalDebitFormatted(),
                    result.getTotalCreditFormatted()
            ));

        } catch (SQLException e) {
            System.err.println("Error loading transactions: " + e.getMessage());
        }

        detailTableView.setItems(transactions);
        // Table height shrinks to the number of rows — no empty space
        double initialTableHeight = Math.min(250, Math.max(90, 30 + (transactions.size() * 27)));
        // The height follows the row count, 30 plus 27 per row, clamped to 90–250: three accounts
        // plus the total row give 138, one row gives 57 raised to 90, ten rows give 300 cut to
        // 250.
        detailTableView.setPrefHeight(initialTableHeight);

        // Separator (conditional - only if attachments or comment)
        Separator sep2 = new Separator();

        // Attachment and comment section
        VBox attachmentSection = new VBox();
        attachmentSection.getStyleClass().add("dialog-section");

        // Decides whether the second separator and the section are added to the window at all.
        boolean hasContent = false;

        // Attachments
        try {
            // Attachments are fetched again from the service here, independently of the row's own
            // attachment count.
            List<LedgerService.Attachment> attachments =
                    LedgerService.getAttachments(verification.getId());

            if (!attachments.isEmpty()) {
                hasContent = true;

                Label attachmentsLabel = new Label(Lang.get("ledger.attachments.filesLabel", String.valueOf(attachments.size())));
                attachmentsLabel.getStyleClass().add("label-bold");

                attachmentSection.getChildren().add(attachmentsLabel);

                // Create FlowPane for image display
                FlowPane imageContainer = new FlowPane(10, 10);

                // Each attachment becomes a tile with an optional preview above a file name
                // button.
                for (LedgerService.Attachment att : attachments) {
                    VBox attachmentItem = new VBox();
                    attachmentItem.getStyleClass().add("attachment-item");
                    attachmentItem.setAlignment(Pos.CENTER);

                    // Check if it's an image file
                    String fileName = att.fileName.toLowerCase();
                    boolean isPdf = fileName.endsWith(".pdf");
                    boolean isImage = fileName.endsWith(".png") || fileName.endsWith(".jpg") ||
                            fileName.endsWith(".jpeg") || fileName.endsWith(".gif") ||
                            fileName.endsWith(".bmp");

                    // Requesting 150 by 150 with preserved ratio scales the picture while loading,
                    // so the full-size image is not kept for a thumbnail.
                    if (isImage) {
                        // Display image preview
                        try {
                            // Load and scale image
                            javafx.scene.image.Image image = new javafx.scene.image.Image(
                                    new java.io.File(att.filePath).toURI().toString(),
                                    150, 150, true, true // Preserve ratio, smooth scaling
                            );

                            javafx.scene.image.ImageView imageView = new javafx.scene.image.ImageView(image);
                            imageView.setFitWidth(150);
                            imageView.setPreserveRatio(true);
                            imageView.setCursor(javafx.scene.Cursor.HAND);
                            imageView.setOnMouseClicked(e -> openFile(att.filePath));

                            attachmentItem.getChildren().add(imageView);
                        } catch (Exception e) {
                            // If image can't load, skip preview
                        }
                    }

                    else if (isPdf) {
                        try {
                            // Only the first page is rendered at 72 DPI, about one pixel per PDF
                            // point, so an A4 page comes out roughly 595 by 842 pixels before the
                            // view fits it to 150 wide.
                            org.apache.pdfbox.pdmodel.PDDocument document = org.apache.pdfbox.pdmodel.PDDocument.load(new java.io.File(att.filePath));
                            org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer(document);

                            // Rendera sida 0 med DPI 72 (liten preview)
                            java.awt.image.BufferedImage bim = renderer.renderImageWithDPI(0, 72);
                            document.close();

                            // The AWT image is round-tripped through PNG bytes in memory to build
                            // a JavaFX Image from it.
                            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                            javax.imageio.ImageIO.write(bim, "png", baos);

                            javafx.scene.image.Image img = new javafx.scene.image.Image(new java.io.ByteArrayInputStream(baos.toByteArray()));
                            javafx.scene.image.ImageView imageView = new javafx.scene.image.ImageView(img);
                            imageView.setFitWidth(150);
                            imageView.setPreserveRatio(true);
                            imageView.setCursor(javafx.scene.Cursor.HAND);
                            imageView.setOnMouseClicked(e -> openFile(att.filePath));

                            attachmentItem.getChildren().add(imageView);
                        } catch (Exception e) {
                            // If the PDF can't be rendered, skip preview
                        }
                    }

                    // Filename button
                    Button fileButton = new Button(att.fileName);
                    // Every attachment gets this button whether or not a preview loaded, so files
                    // that cannot be previewed can still be opened.
                    fileButton.setOnAction(e -> openFile(att.filePath));
                    fileButton.setMaxWidth(160);
                    attachmentItem.getChildren().add(fileButton);

                    imageContainer.getChildren().add(attachmentItem);
                }

                attachmentSection.getChildren().add(imageContainer);
            }
        } catch (SQLException e) {
            System.err.println("Error loading attachments: " + e.getMessage());
        }

        // Comment
        if (verification.getComment() != null && !verification.getComment().isEmpty()) {
            hasContent = true;

            Label commentLabelTitle = new Label(Lang.get("ledger.detail.commentLabel"));
            commentLabelTitle.getStyleClass().add("label-bold");

            TextArea commentArea = new TextArea(verification.getComment());
            // Read-only: editing happens through the comment button in the table, not here.
            commentArea.setEditable(false);
            commentArea.setWrapText(true);
            commentArea.setMaxWidth(Double.MAX_VALUE);

            // Dynamic sizing based on number of lines in the comment
            int lines = (int) verification.getComment().chars().filter(ch -> ch == '\n').count() + 1;
            int maxLines = 10;
            // Lines are counted as newlines plus one and clamped to 3–10 rows: a one-line comment
            // gets 3 rows, fifteen lines get 10 and scroll inside the text area.
            int prefRows = Math.min(Math.max(lines, 3), maxLines);

            commentArea.setPrefRowCount(prefRows);

            attachmentSection.getChildren().addAll(commentLabelTitle, commentArea);
        }

        // Button bar
        HBox buttonBox = new HBox();
        buttonBox.getStyleClass().add("dialog-button-bar");
        buttonBox.setAlignment(Pos.CENTER);

        Button annulBtn = new Button(Lang.get("ledger.detail.btnAnnul"));
        annulBtn.getStyleClass().add("btn-amber");
        // The detail window closes once handleAnnulment returns, whether the annulment was
        // completed or cancelled at any step.
        annulBtn.setOnAction(e -> {
            handleAnnulment(verification);
            detailStage.close();
        });

        Button closeBtn = new Button(Lang.get("common.close"));
        closeBtn.getStyleClass().add("btn-secondary");
        closeBtn.setOnAction(e -> detailStage.close());

        buttonBox.getChildren().addAll(annulBtn, closeBtn);

        // Add content to the container inside the scrollpane
        mainContainer.getChildren().add(header);
        // Header, separator, label and table always appear; the attachments and comment block is
        // added only when it has content.
        mainContainer.getChildren().addAll(sep1, tableLabel, detailTableView);

        if (hasContent) {
            mainContainer.getChildren().addAll(sep2, attachmentSection);
        }

        // Only scrollpane on middle content
        ScrollPane scrollPane = new ScrollPane(mainContainer);
        // Fitting to width makes the content follow the viewport width, so only vertical scrolling
        // remains.
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("edge-to-edge");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // Structure: Background > Scrollpane + Buttons
        VBox dialogLayout = new VBox();
        dialogLayout.getStyleClass().add("dialog-background");

        // Button bar stays fixed below the scrolling content
        buttonBox.setStyle("-fx-padding: 10 30 30 30;");

        // The button bar sits outside the scroll pane, so it stays visible however long the
        // content gets.
        dialogLayout.getChildren().addAll(scrollPane, buttonBox);

        // Fixed width; height is computed from the content
        Scene scene = new Scene(dialogLayout, DIALOG_MAX_W, -1);
        ThemeManager.applyTheme(scene);
        detailStage.setScene(scene);

        // Applied after the scene is set, so the sizing helper works with the real stage, scroll
        // pane and button bar.
        DialogSizing.passaEfterInnehall(detailStage, scrollPane, mainContainer,
                buttonBox, DIALOG_MAX_W, DIALOG_MIN_W, DIALOG_MAX_H);
        // The owner is set only when this view is showing in a window; otherwise the detail window
        // opens unowned.
        if (view.getScene() != null && view.getScene().getWindow() != null) {
            detailStage.initOwner(view.getScene().getWindow());
        }
        detailStage.show();
    }

    /**
     * Handle annulment of verification.
     * Creates a reversal verification via LedgerService and then offers
     * to create a new replacement verification.
     */
    private void handleAnnulment(Verification originalVer) {
        // Step 1: Confirmation
        Alert confirmAlert = new Alert(Alert.AlertType.INFORMATION);
        // Step one of four; each step returns early on cancel, and nothing is written until the
        // date has been chosen.
        confirmAlert.setTitle(Lang.get("ledger.annul.confirmTitle"));
        confirmAlert.setHeaderText(Lang.get("ledger.annul.confirmHeader", originalVer.getId()));
        confirmAlert.setContentText(Lang.get("ledger.annul.confirmContent", originalVer.getId()));

        ButtonType annulButton = new ButtonType(Lang.get("ledger.annul.btnContinue"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(Lang.get("common.cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);

        confirmAlert.getButtonTypes().setAll(annulButton, cancelButton);

        // Same owner and stylesheet handling as the other dialogs, applied only when the view is
        // in a scene.
        if (view.getScene() != null) {
            confirmAlert.initOwner(view.getScene().getWindow());
            DialogPane dialogPane = confirmAlert.getDialogPane();
            dialogPane.getStylesheets().setAll(view.getScene().getStylesheets());
        }

        java.util.Optional<ButtonType> result = Dialogs.show(confirmAlert);
        // Closing the alert without a button counts as cancel; only the continue button lets the
        // annulment proceed.
        if (result.orElse(cancelButton) != annulButton) return;

        // Steg 2: Anledning krävs
        java.util.Optional<String> reasonInput = Dialogs.fraga(
                Lang.get("ledger.annul.reasonTitle"),
                Lang.get("ledger.annul.reasonHeader", originalVer.getId()),
                Lang.get("ledger.annul.reasonContent"), null);
        // An empty Optional means the question dialog was cancelled, which aborts without an
        // error.
        if (reasonInput.isEmpty()) return;

        String reason = reasonInput.get().trim();
        // A whitespace-only reason shows an error and stops; otherwise the trimmed reason is
        // passed on.
        if (reason.isEmpty()) {
            showError(Lang.get("ledger.annul.reasonRequired"));
            return;
        }

        // Steg 3: Datum för annulleringen. Originaldatumet föreslås,
        // men ligger originalet i ett stängt år föreslås dagens datum
        // och en förklaring visas.
        java.time.LocalDate originalDate;
        try {
            // parse expects ISO year-month-day text; anything else falls back to today's date.
            originalDate = java.time.LocalDate.parse(originalVer.getDate());
        } catch (Exception ex) {
            originalDate = java.time.LocalDate.now();
        }
        int closedYear;
        // Går uppslaget inte att göra antas inget stängt år
        try {
            // If the lookup fails, Integer.MIN_VALUE makes the comparison below false for every
            // year, so no year is treated as closed.
            closedYear = YearEndService.getLatestClosedYear();
        } catch (SQLException ex) {
            closedYear = Integer.MIN_VALUE;
            ErrorHandler.loggaTekniskt(ex);
        }
        // An original dated in the latest closed year or earlier gets today's date proposed; one
        // dated in a later year keeps its own date.
        boolean forceToCurrent = originalDate.getYear() <= closedYear;

        Dialog<java.time.LocalDate> dateDialog = new Dialog<>();
        dateDialog.setTitle(Lang.get("ledger.annul.dateTitle"));
        dateDialog.setHeaderText(Lang.get("ledger.annul.dateHeader"));

        DatePicker reverseDate = new DatePicker();
        // This only sets the initial value; the user may still pick any date in the picker.
        reverseDate.setValue(forceToCurrent
                ? java.time.LocalDate.now() : originalDate);

        VBox dateContent = new VBox();
        dateContent.getStyleClass().add("dialog-section-compact");
        // The locked hint receives the original date and the closed year so the user can see why
        // today's date was proposed.
        Label hint = new Label(forceToCurrent
                ? Lang.get("ledger.annul.dateHintLocked",
                        originalDate.toString(), String.valueOf(closedYear))
                : Lang.get("ledger.annul.dateHint"));
        hint.getStyleClass().addAll("text-muted", "dialog-hint");
        hint.setWrapText(true);
        dateContent.getChildren().addAll(reverseDate, hint);
        dateDialog.getDialogPane().setContent(dateContent);

        ButtonType dateOk = new ButtonType(Lang.get("ledger.annul.btnAnnul"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType dateCancel = new ButtonType(Lang.get("common.cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        dateDialog.getDialogPane().getButtonTypes().setAll(dateOk, dateCancel);
        // Only the annul button yields a value; a picker cleared to null is treated like cancel by
        // the check below.
        dateDialog.setResultConverter(b -> b == dateOk
                ? reverseDate.getValue() : null);

        if (view.getScene() != null) {
            dateDialog.initOwner(view.getScene().getWindow());
            dateDialog.getDialogPane().getStylesheets()
                    .setAll(view.getScene().getStylesheets());
        }
        java.time.LocalDate chosenDate = dateDialog.showAndWait().orElse(null);
        if (chosenDate == null) return;

        try {
            // The service returns the number of the reversal verification, which the success
            // message shows together with the chosen date.
            int reverseNum = LedgerService.annulVerification(originalVer.getId(), originalVer.getDescription(), reason, chosenDate);

            // Reloads before the success dialog opens, so the reversal is already in the list
            // behind it.
            refresh();

            // Steg 4: Instruera användare att skapa ny verifikation
            Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
            infoAlert.setTitle(Lang.get("ledger.annul.successTitle"));
            infoAlert.setHeaderText(Lang.get("ledger.annul.successHeader", originalVer.getId()));
            infoAlert.setContentText(Lang.get("ledger.annul.successContent", String.valueOf(reverseNum), String.valueOf(chosenDate)));

            ButtonType createButton = new ButtonType(Lang.get("ledger.annul.btnCreateNew"),
                    ButtonBar.ButtonData.OK_DONE);
            ButtonType doneButton = new ButtonType(Lang.get("ledger.annul.btnDone"),
                    ButtonBar.ButtonData.CANCEL_CLOSE);

            infoAlert.getButtonTypes().setAll(createButton, doneButton);

            if (view.getScene() != null) {
                infoAlert.initOwner(view.getScene().getWindow());
                DialogPane dialogPane = infoAlert.getDialogPane();
                dialogPane.getStylesheets().setAll(view.getScene().getStylesheets());
            }

            java.util.Optional<ButtonType> response = Dialogs.show(infoAlert);
            // Closing the dialog counts as done; creating a new one reuses the normal dialog,
            // which reloads the list if it is saved.
            if (response.orElse(doneButton) == createButton) {
                showAdvancedVerificationDialog();
            }

        } catch (SQLException e) {
            showError(Lang.get("ledger.annul.error", ErrorHandler.friendly(e)));
        }
    }

    private void showError(String message) {
        // Every error in this view goes through here with a null header, so only the title and
        // message show.
        Dialogs.error(Lang.get("common.error"), null, message);
    }

    public VBox getView() {
        // Returns the same root on every call; the view is built once in the constructor.
        return view;
    }

    /**
     * Helper class for transaction row in detail view
     */
    public static class TransactionRow {
        /**
         * Immutable value holder for one row of the detail table, whose PropertyValueFactory
         * columns read these fields through the public getters by name. The debit and credit
         * strings are already formatted for display.
         */
        private final String account;
        private final String accountName;
        private final String debit;
        private final String credit;

        /**
         * Argument order is account, account name, debit and credit; the total row passes an empty
         * account.
         */
        public TransactionRow(String account,String accountName, String debit, String credit) {
            this.account = account;
            this.accountName = accountName;
            this.debit = debit;
            this.credit = credit;
        }

        public String getAccount() { return account; }

        public String getAccountName() { return accountName; }

        public String getDebit() { return debit; }

        public String getCredit() { return credit; }
    }
}
