/*
 * Builds and runs a modal window where the user enters a date, a description, any number of
 * one-sided debit or credit account rows and optional file attachments, then books them together
 * as one verification. The constructor assembles the whole scene up front, show blocks until the
 * window closes, and wasSaved then reports whether booking succeeded. Rows live in one observable
 * list shared by the table, the balance label and the save step, so every add or remove reruns the
 * balance check. Saving checks date, description, row count and öre-level balance in that order.
 * It then stores the verification, copies staged attachments under the returned number and marks
 * the dialog as saved.
 */
package se.syvolor.ledger.ui.dialogs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.models.BASAccount;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.services.LedgerService;
import se.syvolor.ledger.services.VerificationService;
import se.syvolor.ledger.utils.BookingNotices;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Dialog för att skapa verifikat med obegränsat antal rader.
 *
 * Funktioner:
 * - Datum och beskrivning
 * - Tabell med obegränsat antal rader
 * - Lägg till rad-knapp (öppnar dialog)
 * - Visar balans (Debet vs Kredit)
 * - Kan lägga till bilagor
 */
public class AdvancedVerificationDialog {
    /**
     * Modal stage built once in createDialog; show, the cancel and save handlers and the file
     * chooser (as owner) all use this same instance.
     */
    private Stage dialog;
    private DatePicker datePicker;
    private TextField descriptionField;
    private TableView<TransactionRow> transactionTable;
    /**
     * Backing list of the table; rows enter only through the add-row dialog and leave only through
     * removeSelectedRow, and a change listener on it recomputes the balance label.
     */
    private ObservableList<TransactionRow> transactions;
    /**
     * Starts with the initial balance text in error style and is rewritten by updateBalance once
     * the row list first changes.
     */
    private Label balanceLabel;
    /**
     * Kept as a field because the description listener enables it and swaps its tooltip after
     * construction.
     */
    private Button addRowBtn;

    /**
     * Becomes true only after VerificationService.saveVerification has returned a number; it stays
     * false on cancel, on closing the window, and on any failed check or failed save.
     */
    private boolean saved = false;

    // Bilaga-listning - filerna väntar i denna lista tills användaren klickar Spara.
    private final List<File> pendingAttachments = new ArrayList<>();
    /**
     * Container that updateAttachmentList rebuilds from pendingAttachments each time that list
     * changes.
     */
    private VBox attachmentListBox;

    /**
     * All controls are created here, so constructing the object already asks for the next
     * verification number for the header badge.
     */
    public AdvancedVerificationDialog() {
        createDialog();
    }

    /**
     * Builds the header with cancel and save buttons, then stacks the date bar, description bar,
     * row table, row buttons, attachment section and balance bar below it in that order.
     */
    private void createDialog() {
        dialog = new Stage();
        Dialogs.forbered(dialog);
        dialog.setTitle(Lang.get("verification.title"));
        // APPLICATION_MODAL blocks input to every other window of the application while the
        // verification is being entered, which is what lets show rely on showAndWait.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setWidth(1000);
        dialog.setHeight(750);

        VBox root = new VBox();
        root.getStyleClass().add("dialog-background");

        // ===== Page Header =====
        VBox pageHeader = new VBox();
        pageHeader.getStyleClass().addAll("page-header-blue", "invoice-dialog-header");

        HBox headerRow = new HBox();
        headerRow.getStyleClass().add("invoice-header-row");
        headerRow.setAlignment(Pos.CENTER_LEFT);

        VBox headerText = new VBox();
        headerText.getStyleClass().add("dialog-header");
        HBox.setHgrow(headerText, Priority.ALWAYS);

        Label heading = new Label(Lang.get("verification.heading"));
        heading.getStyleClass().add("invoice-header-title");

        Label subtitle = new Label(Lang.get("verification.subtitle"));
        subtitle.getStyleClass().add("page-header-subtitle");

        // The number is read once, when the dialog is built, and the badge is not refreshed
        // afterwards; the number actually used comes from saveVerification at save time.
        int nextNr = VerificationService.getNextVerificationNumber();
        Label verNrBadge = new Label(Lang.get("verification.badge", String.valueOf(nextNr)));
        verNrBadge.getStyleClass().add("invoice-badge");

        headerText.getChildren().addAll(heading, subtitle, verNrBadge);

        HBox headerButtons = new HBox();
        headerButtons.getStyleClass().add("view-button-bar");
        headerButtons.setAlignment(Pos.CENTER_RIGHT);

        Button cancelBtn = new Button(Lang.get("verification.cancelBtn"));
        cancelBtn.getStyleClass().add("btn-header-ghost");
        // Cancel only closes the stage, dropping the rows and staged attachments and leaving saved
        // false.
        cancelBtn.setOnAction(_ -> dialog.close());

        Button saveBtn = new Button(Lang.get("verification.saveBtn"));
        saveBtn.getStyleClass().add("btn-header-primary");
        saveBtn.setOnAction(_ -> saveVerification());

        headerButtons.getChildren().addAll(cancelBtn, saveBtn);
        headerRow.getChildren().addAll(headerText, headerButtons);
        pageHeader.getChildren().add(headerRow);

        // ===== Huvuddialog-innehåll =====
        VBox content = new VBox();
        content.getStyleClass().add("invoice-dialog-content");
        VBox.setVgrow(content, Priority.ALWAYS);

        // ===== Datum =====
        HBox dateBar = new HBox();
        dateBar.getStyleClass().add("view-search-bar");
        dateBar.setAlignment(Pos.CENTER_LEFT);
        Label dateLabel = new Label(Lang.get("verification.dateLabel"));
        dateLabel.getStyleClass().add("label-bold");
        // Defaults to today; the user can clear the field, which is why saveVerification checks
        // for a null date.
        datePicker = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(datePicker);
        datePicker.setPrefWidth(150);
        dateBar.getChildren().addAll(dateLabel, datePicker);

        // ===== Beskrivning =====
        HBox descBar = new HBox();
        descBar.getStyleClass().add("view-search-bar");
        descBar.setAlignment(Pos.CENTER_LEFT);
        Label descLabel = new Label(Lang.get("verification.descriptionLabel"));
        descLabel.getStyleClass().add("label-bold");
        descriptionField = new TextField();
        descriptionField.setPromptText(Lang.get("verification.descriptionPrompt"));
        HBox.setHgrow(descriptionField, Priority.ALWAYS);
        descBar.getChildren().addAll(descLabel, descriptionField);

        // ===== Rader =====
        Label rowsLabel = new Label(Lang.get("verification.rowsLabel"));
        rowsLabel.getStyleClass().add("section-label");

        createTransactionTable();
        VBox.setVgrow(transactionTable, Priority.ALWAYS);

        // Knappar för rader
        HBox rowButtons = new HBox();
        rowButtons.getStyleClass().add("report-button-row");
        rowButtons.setAlignment(Pos.CENTER_LEFT);

        addRowBtn = new Button(Lang.get("verification.addRowBtn"));
        addRowBtn.getStyleClass().add("btn-green");
        // Starts disabled because the description is empty at construction and the listener below
        // fires only on later text changes.
        addRowBtn.setDisable(true); // Inaktiv tills beskrivning är ifylld
        addRowBtn.setTooltip(new Tooltip(Lang.get("verification.tooltipDescFirst")));

        // Lyssna på ändringar i beskrivningsfältet
        descriptionField.textProperty().addListener((_, _, newValue) -> {
            // Whitespace-only text counts as missing, the same rule the add-row handler and
            // saveVerification apply, so all three checks agree.
            boolean hasDescription = newValue != null && !newValue.trim().isEmpty();
            addRowBtn.setDisable(!hasDescription);

            if (hasDescription) {
                addRowBtn.setTooltip(new Tooltip(Lang.get("verification.tooltipAddRow")));
            } else {
                addRowBtn.setTooltip(new Tooltip(Lang.get("verification.tooltipDescFirst")));
            }
        });

        addRowBtn.setOnAction(_ -> {
            // Validera beskrivning innan vi öppnar konto-dialogen
            if (descriptionField.getText() == null || descriptionField.getText().trim().isEmpty()) {
                // Repeats the blank-text rule at click time; on failure the row dialog is not
                // opened and focus moves to the description field.
                showWarning(Lang.get("verification.warnNoDescTitle"),
                          Lang.get("verification.warnNoDescMsg"));
                descriptionField.requestFocus();
                return;
            }
            showAddRowDialog();
        });

        Button removeRowBtn = new Button(Lang.get("verification.removeRowBtn"));
        removeRowBtn.getStyleClass().add("btn-secondary");
        removeRowBtn.setOnAction(_ -> removeSelectedRow());

        rowButtons.getChildren().addAll(addRowBtn, removeRowBtn);

        // ===== Bilagor =====
        VBox attachmentBox = new VBox();
        attachmentBox.getStyleClass().add("dialog-section");

        Label attachLabel = new Label(Lang.get("verification.attachmentLabel"));
        attachLabel.getStyleClass().add("section-label");

        attachmentListBox = new VBox();
        attachmentListBox.getStyleClass().add("attachment-list");

        Button addAttachBtn = new Button(Lang.get("verification.attachBtn"));
        addAttachBtn.getStyleClass().add("btn-secondary");
        addAttachBtn.setOnAction(_ -> chooseAttachments());

        attachmentBox.getChildren().addAll(attachLabel, attachmentListBox, addAttachBtn);

        // ===== Balans =====
        HBox balanceBox = new HBox();
        balanceBox.getStyleClass().addAll("section-box", "view-search-bar");
        balanceBox.setAlignment(Pos.CENTER_RIGHT);

        Label balanceTitle = new Label(Lang.get("verification.balanceLabel"));
        balanceTitle.getStyleClass().add("section-label");
        balanceLabel = new Label(Lang.get("verification.balanceInitial"));
        balanceLabel.getStyleClass().addAll("balance-display", "text-error");
        balanceBox.getChildren().addAll(balanceTitle, balanceLabel);

        content.getChildren().addAll(
            dateBar,
            descBar,
            new Separator(),
            rowsLabel,
            transactionTable,
            rowButtons,
            new Separator(),
            attachmentBox,
            balanceBox
        );

        root.getChildren().addAll(pageHeader, content);

        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
    }

    /**
     * Skapar tabellen för transaktioner.
     */
    private void createTransactionTable() {
        // The list is created before the table so the table can be bound to it, and the balance
        // listener at the end of this method is attached to this same instance.
        transactions = FXCollections.observableArrayList();
        transactionTable = new TableView<>(transactions);
        transactionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        transactionTable.setPlaceholder(new Label(Lang.get("verification.tablePlaceholder")));

        // Konto-kolumn
        TableColumn<TransactionRow, Integer> accountCol = new TableColumn<>(Lang.get("verification.colAccount"));
        // PropertyValueFactory finds the value by reflection, through an accountNumberProperty
        // method or a getAccountNumber getter on TransactionRow, so renaming that getter blanks
        // the column without a compile error.
        accountCol.setCellValueFactory(new PropertyValueFactory<>("accountNumber"));
        accountCol.setPrefWidth(100);

        // Kontonamn-kolumn
        TableColumn<TransactionRow, String> nameCol = new TableColumn<>(Lang.get("verification.colAccountName"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("accountName"));
        nameCol.setPrefWidth(300);

        // Debet-kolumn - datavärdet ligger i getDebit(), inte setDebit()
        TableColumn<TransactionRow, Double> debetCol = new TableColumn<>(Lang.get("verification.colDebit"));
        // Each row carries its amount on one side only, the other side being 0.0, so this cell
        // factory blanks zeros as well as empty cells; a credit row of 250 shows nothing here and
        // the formatted amount under Credit.
        debetCol.setCellValueFactory(new PropertyValueFactory<>("debit"));
        debetCol.setPrefWidth(120);
        debetCol.getStyleClass().add("column-align-right"); // Registrera som CSS-klass
        debetCol.setCellFactory(_ -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item == 0) {
                    setText("");
                } else {
                    setText(Money.krFromKr(item));
                }
            }
        });

        // Kredit-kolumn - datavärdet ligger i getCredit(), inte setCredit()
        TableColumn<TransactionRow, Double> kreditCol = new TableColumn<>(Lang.get("verification.colCredit"));
        // Same display rule as the debit column: a zero or missing value shows as an empty cell,
        // and anything else is the kronor value from getCredit formatted by Money.krFromKr.
        kreditCol.setCellValueFactory(new PropertyValueFactory<>("credit"));
        kreditCol.setPrefWidth(120);
        kreditCol.getStyleClass().add("column-align-right"); // Registrera som CSS-klass
        kreditCol.setCellFactory(_ -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item == 0) {
                    setText("");
                } else {
                    setText(Money.krFromKr(item));
                }
            }
        });

        // The order here sets the on-screen column order: account, name, debit, credit.
        transactionTable.getColumns().addAll(accountCol, nameCol, debetCol, kreditCol);

        // Uppdatera balans när tabellen ändras
        transactions.addListener((ListChangeListener.Change<? extends TransactionRow> _) -> updateBalance());
    }

    /**
     * Visar dialog för att lägga till en rad.
     */
    private void showAddRowDialog() {
        // Row entry runs in a nested modal Dialog whose result converter builds one TransactionRow
        // or returns null, and only a non-null result is appended to the shared list.
        Dialog<TransactionRow> rowDialog = new Dialog<>();
        rowDialog.setTitle(Lang.get("verification.addRowTitle"));
        rowDialog.setHeaderText(Lang.get("verification.addRowHeader"));

        ButtonType addButtonType = new ButtonType(Lang.get("verification.addRowAddBtn"), ButtonBar.ButtonData.OK_DONE);
        rowDialog.getDialogPane().getButtonTypes().addAll(addButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.getStyleClass().add("dialog-grid");

        // Konto-val med autocomplete (sök på nummer ELLER namn)
        Label accountLabel = new Label(Lang.get("verification.accountLabel"));
        // Copies the full account list once each time the row dialog opens; the filtered view
        // below wraps it, and the editor-text fallback in the result converter searches this
        // unfiltered copy.
        ObservableList<BASAccount> allAccounts = FXCollections.observableArrayList(BASAccount.getAllAccounts());
        // The predicate starts as accept-all, so the dropdown lists every account until the user
        // types.
        FilteredList<BASAccount> filteredAccounts = new FilteredList<>(allAccounts, p -> true);

        ComboBox<BASAccount> accountCombo = new ComboBox<>(filteredAccounts);
        accountCombo.setEditable(true);
        accountCombo.setPrefWidth(300);
        accountCombo.setPromptText(Lang.get("verification.accountPrompt"));

        // Filtrera när användaren skriver
        accountCombo.getEditor().textProperty().addListener((_, _, newValue) -> {
            // Om ett konto redan är valt och visas i editorn, gör inget
            if (accountCombo.getValue() instanceof BASAccount current && current.toString().equals(newValue)) {
                // Choosing an account writes its toString into the editor, which fires this
                // listener again; returning here stops that echo from narrowing the dropdown to
                // the chosen text alone.
                return;
            }

            // Lower-casing here and on the account name makes name matching case-insensitive;
            // blank or null text restores the full list.
            String searchText = (newValue == null) ? "" : newValue.trim().toLowerCase();

            filteredAccounts.setPredicate(account -> {
                if (searchText.isEmpty()) {
                    return true;
                }

                // Matcha på kontonummer ELLER kontonamn
                String accountNum = String.valueOf(account.getAccountNumber());
                String accountName = account.getAccountName().toLowerCase();

                // The number must start with the text, but the name may contain it anywhere:
                // typing 19 keeps 1930 but not 2019, while typing bank keeps every account whose
                // name includes bank in any letter case.
                return accountNum.startsWith(searchText) || accountName.contains(searchText);
            });

            // Visa dropdown när användaren skriver
            if (!searchText.isEmpty() && !accountCombo.isShowing()) {
                // Opens the popup only when there is text and it is closed; clearing the editor
                // does not close it.
                accountCombo.show();
            }
        });

        // Hantera val från dropdown
        accountCombo.setOnAction(_ -> {
            // Puts the chosen account's text in the editor with the caret at its end, the same
            // text the guard in the editor listener compares against.
            if (accountCombo.getValue() instanceof BASAccount account) {
                // När ett konto väljs, uppdatera editorn med det valda värdet
                accountCombo.getEditor().setText(account.toString());
                accountCombo.getEditor().positionCaret(account.toString().length());
            }
        });

        // Belopp
        Label amountLabel = new Label(Lang.get("verification.amountLabel"));
        TextField amountField = new TextField();
        amountField.setPromptText(Lang.get("verification.amountPrompt"));

        // Typ (Debet/Kredit)
        Label typeLabel = new Label(Lang.get("verification.typeLabel"));
        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton debetRadio = new RadioButton(Lang.get("verification.debitRadio"));
        debetRadio.setToggleGroup(typeGroup);
        // Debit is preselected and both buttons share one toggle group, so a new row goes to one
        // side unless the user changes it.
        debetRadio.setSelected(true);
        RadioButton kreditRadio = new RadioButton(Lang.get("verification.creditRadio"));
        kreditRadio.setToggleGroup(typeGroup);

        HBox typeBox = new HBox();
        typeBox.getStyleClass().add("wizard-buttons");
        typeBox.getChildren().addAll(debetRadio, kreditRadio);

        grid.add(accountLabel, 0, 0);
        grid.add(accountCombo, 1, 0);
        grid.add(amountLabel, 0, 1);
        grid.add(amountField, 1, 1);
        grid.add(typeLabel, 0, 2);
        grid.add(typeBox, 1, 2);

        rowDialog.getDialogPane().setContent(grid);
        ThemeManager.applyTheme(rowDialog.getDialogPane());

        // Runs whichever button closes the dialog; returning null after a warning closes it with
        // an empty result, so a bad entry adds nothing and the user must reopen the dialog to try
        // again.
        rowDialog.setResultConverter(button -> {
            if (button == addButtonType) {
                try {
                    // Hämta vald konto (antingen från dropdown eller från editor)
                    BASAccount selectedAccount = null;
                    // Only a BASAccount value is used directly; any other value falls back to
                    // resolving the account from the editor text.
                    Object selected = accountCombo.getValue();

                    if (selected instanceof BASAccount) {
                        selectedAccount = (BASAccount) selected;
                    } else {
                        // Om ingen vald, försök parse:a editorn
                        String editorText = accountCombo.getEditor().getText().trim();
                        // Format: "1930 - Företagskonto" eller bara "1930"
                        String accountNumStr = editorText.contains(" - ")
                                ? editorText.split(" - ")[0].trim()
                                : editorText;

                        // Hitta kontot i listan
                        selectedAccount = allAccounts.stream()
                            .filter(a -> String.valueOf(a.getAccountNumber()).equals(accountNumStr))
                            .findFirst()
                            .orElse(null);
                    }

                    // The fallback keeps only the text before the first " - " and needs an exact
                    // number match, so "1930 - Företagskonto" and "1930" both resolve to account
                    // 1930 if it exists, while "193" or a bare name finds nothing and stops here.
                    if (selectedAccount == null) {
                        showWarning(Lang.get("verification.warnNoAccountTitle"),
                                  Lang.get("verification.warnNoAccountMsg"));
                        return null;
                    }

                    String amountStr = amountField.getText();
                    if (amountStr == null || amountStr.trim().isEmpty()) {
                        showWarning(Lang.get("verification.warnNoAmountTitle"),
                                  Lang.get("verification.warnNoAmountMsg"));
                        return null;
                    }

                    // Unreadable text makes Money.parse throw NumberFormatException, which is
                    // caught below with its own warning; zero and negative amounts are rejected
                    // after parsing, since the side comes from the radio buttons and never from
                    // the sign.
                    double amount = Money.parse(amountStr);
                    if (amount <= 0) {
                        showWarning(Lang.get("verification.warnInvalidAmountTitle"),
                                  Lang.get("verification.warnInvalidAmountMsg"));
                        return null;
                    }

                    // One side gets the amount and the other gets 0.0: with Credit selected and
                    // 250 entered, the row becomes debit 0.0 and credit 250.0.
                    double debet = debetRadio.isSelected() ? amount : 0.0;
                    double kredit = kreditRadio.isSelected() ? amount : 0.0;

                    return new TransactionRow(
                        selectedAccount.getAccountNumber(),
                        selectedAccount.getAccountName(),
                        debet,
                        kredit
                    );
                } catch (NumberFormatException e) {
                    showWarning(Lang.get("verification.warnInvalidNumberTitle"),
                              Lang.get("verification.warnInvalidNumberMsg"));
                    return null;
                }
            }
            return null;
        });

        // showAndWait blocks until the row dialog closes; an empty Optional from cancel or a
        // failed check leaves the list untouched, while an added row triggers the balance
        // listener.
        Optional<TransactionRow> result = rowDialog.showAndWait();
        result.ifPresent(transactions::add);
    }

    /**
     * Tar bort den valda raden.
     */
    private void removeSelectedRow() {
        // Removing the selected row from the backing list refreshes both the table and the
        // balance; with nothing selected, only a warning is shown.
        TransactionRow selected = transactionTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            transactions.remove(selected);
        } else {
            showWarning(Lang.get("verification.warnNoRowSelectedTitle"),
                      Lang.get("verification.warnNoRowSelectedMsg"));
        }
    }

    /**
     * Uppdaterar balans-displayen.
     */
    private void updateBalance() {
        // Totals come back as whole öre in long values, so the balance test is an exact integer
        // comparison.
        long debetOre = VerificationService.debetOre(transactions);
        long kreditOre = VerificationService.kreditOre(transactions);
        long diff = debetOre - kreditOre;

        // An empty list also sums to zero and shows the balanced text, even though
        // saveVerification refuses to save without rows.
        if (diff == 0) {
            balanceLabel.setText(Lang.get("verification.balanced"));
            // Both state classes are removed before one is added, so the label never carries both
            // styles or the same class twice.
            balanceLabel.getStyleClass().removeAll("text-success", "text-error");
            balanceLabel.getStyleClass().add("text-success");
        } else {
            String diffStr = Money.kr(Math.abs(diff));
            // A positive difference means debit exceeds credit, so the credit-side message is
            // shown: debit 10000 öre against credit 7550 öre gives a diff of 2450, and Money.kr
            // receives 2450.
            String message = diff > 0
                ? Lang.get("verification.imbalanceCredit", diffStr)
                : Lang.get("verification.imbalanceDebit", diffStr);
            balanceLabel.setText(message);
            balanceLabel.getStyleClass().removeAll("text-success", "text-error");
            balanceLabel.getStyleClass().add("text-error");
        }
    }

    /**
     * Sparar verifikatet.
     */
    private void saveVerification() {
        // Validera datum
        if (datePicker.getValue() == null) {
            // Checks run in a fixed order (date, description, rows, balance); each one shows a
            // single warning and returns, so the dialog stays open with everything the user
            // entered.
            showWarning(Lang.get("verification.warnNoDateTitle"),
                      Lang.get("verification.warnNoDateMsg"));
            return;
        }

        // Validera beskrivning
        String description = descriptionField.getText();
        // The trimmed description is what gets saved, so leading and trailing spaces are not
        // stored.
        if (description == null || description.trim().isEmpty()) {
            showWarning(Lang.get("verification.warnDescEmptyTitle"),
                      Lang.get("verification.warnDescEmptyMsg"));
            return;
        }

        // Validera att det finns rader
        if (transactions.isEmpty()) {
            // Checked before the balance because an empty list has equal zero totals and would
            // otherwise pass.
            showWarning(Lang.get("verification.warnNoRowsTitle"),
                      Lang.get("verification.warnNoRowsMsg"));
            return;
        }

        // Validera balans
        long debetOre = VerificationService.debetOre(transactions);
        // Recomputes the same öre totals as the balance label, so the save decision does not
        // depend on the label's state.
        long kreditOre = VerificationService.kreditOre(transactions);
        if (debetOre != kreditOre) {
            // Math.abs gives the size of the gap without its side; the warning reports only the
            // amount, formatted by Money.amount.
            long diffOre = Math.abs(debetOre - kreditOre);
            showWarning(Lang.get("verification.warnUnbalancedTitle"),
                      Lang.get("verification.warnUnbalancedMsg", Money.amount(diffOre)));
            return;
        }

        // The verification is stored first because saveAttachments keys both the file paths and
        // the database rows by the number it returns.
        try {
            // Spara verifikat
            int verNr = VerificationService.saveVerification(
                datePicker.getValue(),
                description.trim(),
                transactions
            );

            // Spara bilagor med detta verifikats nummer
            int storedAttachments = saveAttachments(verNr);

            // saveAttachments catches its own failures, so reaching this line means the
            // verification itself was stored even if some files were not.
            saved = true;
            // Counts the attachments actually stored. Failures in saveAttachments are shown to the
            // user separately and are not included in this count.
            String message = storedAttachments == 0
                ? Lang.get("verification.successMsg", String.valueOf(verNr))
                : Lang.get("verification.successMsgWithAttachments", String.valueOf(verNr), String.valueOf(storedAttachments));
            showInfo(Lang.get("verification.successTitle"), message);
            // Called after the confirmation and before closing, with the same date and rows that
            // were saved.
            BookingNotices.afterManualBooking(datePicker.getValue(), transactions);
            dialog.close();
        } catch (Exception e) {
            // An exception while storing the verification lands here; saved stays false and the
            // dialog stays open with its rows and staged files, so the user can try again.
            showError(Lang.get("verification.errorSaveTitle"), e.getMessage());
            ErrorHandler.loggaTekniskt(e);
        }
    }

    // ===== BILAGO-HANTERING =====

    /**
     * Filväljare: användaren kanske vill bifoga kvitton, underlag etc.
     * Filerna staged i minnet tills verifikatet sparas.
     */
    private void chooseAttachments() {
        // Files are only remembered here; nothing is copied until a verification has been stored
        // by saveVerification.
        FileChooser fc = new FileChooser();
        fc.setTitle(Lang.get("verification.attachFileChooserTitle"));
        List<File> selected = fc.showOpenMultipleDialog(dialog);
        // showOpenMultipleDialog returns null when the user cancels, so both null and an empty
        // list end without changes.
        if (selected == null || selected.isEmpty()) return;

        for (File f : selected) {
            // Undvik dublett om samma fil väljs två gånger
            if (pendingAttachments.stream().noneMatch(existing -> existing.getName().equals(f.getName()))) {
                // Duplicates are judged by file name alone, so a second file with the same name
                // from another folder is ignored, keeping each destination name under one
                // verification number distinct.
                pendingAttachments.add(f);
            }
        }
        updateAttachmentList();
    }

    /**
     * Visar en enkel lista med bilagor inkl. ta-bort-knapp per fil.
     */
    private void updateAttachmentList() {
        // The list is rebuilt from scratch on every change so it always mirrors
        // pendingAttachments; an empty list shows the muted none label instead of rows.
        attachmentListBox.getChildren().clear();
        if (pendingAttachments.isEmpty()) {
            Label none = new Label(Lang.get("verification.attachNone"));
            none.getStyleClass().add("text-muted");
            attachmentListBox.getChildren().add(none);
            return;
        }
        for (File f : pendingAttachments) {
            HBox row = new HBox();
            row.getStyleClass().add("attachment-item");
            row.setAlignment(Pos.CENTER_LEFT);

            Label nameLabel = new Label(f.getName());
            HBox.setHgrow(nameLabel, Priority.ALWAYS);

            Button removeBtn = new Button(Lang.get("verification.attachRemoveBtn"));
            removeBtn.getStyleClass().add("btn-link-danger");
            // Each remove button captures its own File, removes it from the staged list, then
            // rebuilds the view, which discards this button too.
            removeBtn.setOnAction(_ -> {
                pendingAttachments.remove(f);
                updateAttachmentList();
            });

            row.getChildren().addAll(nameLabel, removeBtn);
            attachmentListBox.getChildren().add(row);
        }
    }

    /**
     * Sparar alla staged bilagor med verifikatnumret som sökväg + DB-rad.
     * Fel för en enskild bilaga visas, loggas och hindrar inte övriga.
     * Returnerar antalet bilagor som sparades.
     */
    private int saveAttachments(int verNr) {
        // Files are handled one at a time: the target folder is created if needed, the file is
        // copied over any existing file of that name, and then the database row is added.
        int storedAttachments = 0;
        for (File f : pendingAttachments) {
            try {
                String destPath = PathManager.getAttachmentPath(String.valueOf(verNr), f.getName());
                Files.createDirectories(Paths.get(destPath).getParent());
                Files.copy(f.toPath(), Paths.get(destPath),
                    StandardCopyOption.REPLACE_EXISTING);
                LedgerService.addAttachment(String.valueOf(verNr), destPath, f.getName());
                // The count rises only after both the copy and the database row succeed; if the
                // copy worked but addAttachment failed, the copied file stays in place uncounted.
                storedAttachments++;
            } catch (Exception e) {
                // A failure is written to standard error, shown in an error dialog that names the
                // file, and logged, and then the loop moves on to the next file.
                System.err.println("Failed to save attachment " + f.getName()
                    + " for V" + verNr + ": " + e.getMessage());
                showError(Lang.get("common.error"), Lang.get("ledger.attachments.errorSave", f.getName() + ": " + ErrorHandler.friendly(e)));
                ErrorHandler.loggaTekniskt(e);
            }
        }
        return storedAttachments;
    }

    // ===== VISA-METODER =====

    private void showWarning(String title, String message) {
        // Each of these helpers passes null as the header, so only the title and message are
        // shown.
        Dialogs.warn(title, null, message);
    }

    private void showError(String title, String message) {
        Dialogs.error(title, null, message);
    }

    private void showInfo(String title, String message) {
        Dialogs.info(title, null, message);
    }

    // ===== PUBLIKA METODER =====

    /**
     * Visar dialogen och väntar.
     */
    public void show() {
        // Blocks the caller until the stage closes, whether by cancel, by a successful save or by
        // the window's own close control.
        dialog.showAndWait();
    }

    /**
     * @return true om verifikatet sparades
     */
    public boolean wasSaved() {
        // Meant to be read after show returns; true only when the verification itself was stored.
        return saved;
    }
}
