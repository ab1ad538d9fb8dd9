/*
 * Runs a bank statement import as a wizard inside one StackPane, where each step method clears the
 * area and builds a fresh screen. The user picks a BankProfile, reads its download instructions,
 * then drops or chooses a file. BankCSVParser parses the file, TransactionMatcher matches the rows
 * against invoices, and a results table and a reconciliation screen follow. The reconciliation
 * compares the imported balance with a book balance queried from the transactions and
 * verifications tables. Steps share two fields, selectedBank and importedTransactions, so they
 * depend on running in order, and nothing appears until refresh() shows step 1.
 */
package se.syvolor.ledger.ui.views;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BankTransaction;
import se.syvolor.ledger.services.InvoiceBookkeepingService;
import se.syvolor.ledger.services.bankimport.BankCSVParser;
import se.syvolor.ledger.services.bankimport.BankProfile;
import se.syvolor.ledger.services.bankimport.TransactionMatcher;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Bankimport-guide med 5 steg:
 *   Steg 1 - Valj bank (knappar med bankens farg)
 *   Steg 2 - Instruktioner for nedladdning + lank till bankens webbplats
 *   Steg 3 - Dra & slapp / valj fil -> parsning
 *   Steg 4 - Resultattabel med matchningar
 *   Steg 5 - Avstamning mot bokforingen
 */
public class BankImportView {

    /**
     * Root node handed out by getView(): the header on top, then a growing content box that holds
     * wizardArea.
     */
    private final VBox view;
    /**
     * Holds exactly one step at a time, because every showStep method clears its children before
     * adding its own step node.
     */
    private final StackPane wizardArea;

    /**
     * Set only by a bank button in step 1 and read by step 2 and by handleFile. It stays null
     * until a bank has been chosen, so step 2 and later must not run before that.
     */
    private BankProfile selectedBank;
    /**
     * Replaced on every parsed file. Steps 4 and 5 read it and rely on TransactionMatcher.matchAll
     * having run on it, which handleFile does before it shows step 4.
     */
    private List<BankTransaction> importedTransactions;

    /**
     * Builds only the fixed header and an empty wizard area. The first step is added later by
     * refresh().
     */
    public BankImportView() {
        this.view = new VBox();

        // Header
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        Label title = new Label(Lang.get("bankImport.header"));
        title.getStyleClass().add("page-header-title");
        header.getChildren().add(title);

        // Wizard-omrade
        wizardArea = new StackPane();
        // The constraint takes effect through the content VBox, so the wizard area gets all
        // vertical space left below the header.
        VBox.setVgrow(wizardArea, Priority.ALWAYS);

        VBox content = new VBox();
        content.getStyleClass().add("wizard-content");
        VBox.setVgrow(content, Priority.ALWAYS);
        content.getChildren().add(wizardArea);

        view.getChildren().addAll(header, content);
    }

    // ================================================================
    // STEG 1 - Valj bank
    // ================================================================

    private void showStep1() {
        // Without this clear, the new step would be stacked on top of the previous one, because
        // StackPane overlays its children.
        wizardArea.getChildren().clear();

        VBox step = new VBox();
        step.getStyleClass().add("wizard-step");
        step.setAlignment(Pos.TOP_CENTER);

        Label heading = new Label(Lang.get("bankImport.step1.heading"));
        heading.getStyleClass().add("wizard-heading");

        Label subheading = new Label(Lang.get("bankImport.step1.subheading"));
        subheading.getStyleClass().add("wizard-subheading");

        // Bank-knappar
        VBox bankList = new VBox();
        bankList.getStyleClass().add("bank-list");
        bankList.setAlignment(Pos.TOP_CENTER);
        bankList.setMaxWidth(420);

        // Adds one full-width button for each value of BankProfile.values(), in that order.
        // Choosing a bank stores it and goes straight to step 2.
        for (BankProfile bank : BankProfile.values()) {
            Button bankBtn = createBankButton(bank);
            // The enhanced for loop gives each iteration its own bank variable, so each handler
            // stores the bank of its own button.
            bankBtn.setOnAction(e -> {
                selectedBank = bank;
                showStep2();
            });
            bankList.getChildren().add(bankBtn);
        }

        step.getChildren().addAll(heading, subheading, bankList);
        wizardArea.getChildren().add(step);
    }

    /**
     * The button stretches to the list width, which is capped at 420, and keeps its text on the
     * left. Only the border colour depends on the theme and the bank.
     */
    private Button createBankButton(BankProfile bank) {
        Button btn = new Button(bank.getDisplayName());
        btn.getStyleClass().add("bank-btn");
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setAlignment(Pos.CENTER_LEFT);

        // Dynamisk kant-farg baserad pa bankens profil
        String borderColor = ThemeManager.isDarkMode() ? "#334155" : "#e2e8f0";
        // CSS border-color takes four values in the order top, right, bottom, left, so only the
        // left edge gets the bank colour. In light mode this gives "#e2e8f0 #e2e8f0 #e2e8f0 "
        // followed by the bank colour. The theme is read only when the button is built, so a theme
        // change shows only after step 1 is rebuilt.
        btn.setStyle("-fx-border-color: " + borderColor + " " + borderColor
                + " " + borderColor + " " + bank.getColor() + ";");

        return btn;
    }

    // ================================================================
    // STEG 2 - Bankinstruktioner
    // ================================================================

    private void showStep2() {
        // Reads selectedBank for the label, the colour, the instructions and the login URL, so it
        // needs step 1 to have set it.
        wizardArea.getChildren().clear();

        VBox step = new VBox();
        step.getStyleClass().add("wizard-step");
        step.setAlignment(Pos.TOP_CENTER);
        step.setMaxWidth(500);

        Label heading = new Label(Lang.get("bankImport.step2.heading"));
        heading.getStyleClass().add("wizard-heading");

        Label bankLabel = new Label(selectedBank.getDisplayName());
        bankLabel.getStyleClass().add("wizard-bank-label");
        bankLabel.setStyle("-fx-text-fill: " + selectedBank.getColor() + ";");

        // Steg-for-steg-instruktioner
        VBox instructionBox = new VBox();
        instructionBox.getStyleClass().add("wizard-instruction-box");
        instructionBox.setAlignment(Pos.CENTER_LEFT);
        String[] instructions = selectedBank.getInstructions();
        // Numbering starts at one, so instructions[0] is shown as "1.  " followed by its text,
        // with labels wrapping inside the 500-wide step.
        for (int i = 0; i < instructions.length; i++) {
            Label stepLabel = new Label((i + 1) + ".  " + instructions[i]);
            stepLabel.getStyleClass().add("wizard-instruction-step");
            stepLabel.setWrapText(true);
            instructionBox.getChildren().add(stepLabel);
        }

        // Lank till bankens webbplats
        Hyperlink openBankBtn = new Hyperlink(Lang.get("bankImport.step2.openBank", selectedBank.getDisplayName()));
        openBankBtn.getStyleClass().add("wizard-link");
        // Opens the bank's login URL in the system browser. A malformed URI, or a platform where
        // Desktop is unsupported, throws. That exception is only written to stderr and the user
        // sees no dialog.
        openBankBtn.setOnAction(e -> {
            try {
                Desktop.getDesktop().browse(new URI(selectedBank.getLoginUrl()));
            } catch (Exception ex) {
                System.err.println("Kunde inte \u00f6ppna webbplats: " + ex.getMessage());
            }
        });

        // Navigeringsknappar
        HBox buttons = new HBox();
        buttons.getStyleClass().add("wizard-buttons");
        buttons.setAlignment(Pos.CENTER);

        Button backBtn = new Button(Lang.get("bankImport.step2.backBtn"));
        backBtn.getStyleClass().add("btn-secondary");
        // Going back keeps selectedBank; it is simply overwritten when another bank is chosen.
        backBtn.setOnAction(e -> showStep1());

        Button nextBtn = new Button(Lang.get("bankImport.step2.nextBtn"));
        nextBtn.getStyleClass().addAll("btn-secondary", "btn-bold");
        nextBtn.setOnAction(e -> showStep3());

        buttons.getChildren().addAll(backBtn, nextBtn);

        step.getChildren().addAll(heading, bankLabel, instructionBox, openBankBtn, buttons);
        wizardArea.getChildren().add(step);
    }

    // ================================================================
    // STEG 3 - Ladda upp CSV
    // ================================================================

    private void showStep3() {
        // Offers two ways to load a file, clicking the zone for a FileChooser or dragging files
        // onto it. Both end in handleFile, which decides whether the wizard moves on.
        wizardArea.getChildren().clear();

        VBox step = new VBox();
        step.getStyleClass().add("wizard-step");
        step.setAlignment(Pos.TOP_CENTER);

        Label heading = new Label(Lang.get("bankImport.step3.heading"));
        heading.getStyleClass().add("wizard-heading");

        // Dra & slapp-zon
        VBox dropZone = new VBox();
        dropZone.getStyleClass().add("wizard-drop-zone");
        dropZone.setAlignment(Pos.CENTER);
        dropZone.setPrefHeight(200);
        dropZone.setMaxWidth(500);

        Label dropIcon = new Label("\u2B07"); // nedatpil
        dropIcon.getStyleClass().add("wizard-drop-icon");

        Label dropText = new Label(Lang.get("bankImport.step3.dropText"));
        dropText.getStyleClass().add("wizard-drop-text");

        Label dropHint = new Label(Lang.get("bankImport.step3.dropHint"));
        dropHint.getStyleClass().add("wizard-drop-hint");

        dropZone.getChildren().addAll(dropIcon, dropText, dropHint);

        // Klicka for att valja fil
        dropZone.setOnMouseClicked(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle(Lang.get("bankImport.step3.chooserTitle"));
            // The first filter lists each extension in lower and upper case, so names like
            // DATA.CSV match it as well. The second filter lets the user pick any file and leave
            // the check to the parser.
            fc.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(Lang.get("bankImport.step3.filterBank"), "*.csv", "*.xlsx", "*.txt", "*.CSV", "*.XLSX", "*.TXT"),
                    new FileChooser.ExtensionFilter(Lang.get("bankImport.step3.filterAll"), "*.*")
            );

            // Uses the view's window as the owner of the dialog. This needs the view to be in a
            // scene, which is true whenever the user can click the zone.
            File file = fc.showOpenDialog(view.getScene().getWindow());
            // A null file means the dialog was cancelled, and the wizard stays on step 3.
            if (file != null) {
                handleFile(file);
            }
        });

        // Drag over - aktivera zonen
        dropZone.setOnDragOver(e -> {
            // Only drags that carry files are accepted, and only as a copy. Other drags are
            // consumed without accepting, so no drop can happen for them.
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY);
                // Drag-over events arrive many times during one drag, so the contains check keeps
                // the highlight class from being added more than once.
                if (!dropZone.getStyleClass().contains("wizard-drop-zone-active")) {
                    dropZone.getStyleClass().add("wizard-drop-zone-active");
                }
            }
            e.consume();
        });

        dropZone.setOnDragExited(e -> {
            // Removing the class when the pointer leaves turns the highlight off, whether or not a
            // drop happened.
            dropZone.getStyleClass().remove("wizard-drop-zone-active");
            e.consume();
        });

        // Slapp fil
        dropZone.setOnDragDropped(e -> {
            Dragboard db = e.getDragboard();
            if (db.hasFiles()) {
                // Only the first dropped file is imported, and any further files in the same drop
                // are ignored.
                handleFile(db.getFiles().get(0));
                // The drop is reported as completed even when handleFile shows an error, because
                // parse errors are dealt with inside handleFile.
                e.setDropCompleted(true);
            }
            e.consume();
        });

        // Tillbaka-knapp
        Button backBtn = new Button(Lang.get("bankImport.step3.backBtn"));
        backBtn.getStyleClass().add("btn-secondary");
        backBtn.setOnAction(e -> showStep2());

        step.getChildren().addAll(heading, dropZone, backBtn);
        wizardArea.getChildren().add(step);
    }

    /**
     * Hanterar vald fil: parsar transaktioner och visar resultat.
     */
    private void handleFile(File file) {
        try {
            // On success the new list replaces any earlier import before any check runs. On an
            // empty result the empty list is kept, but the wizard stays on step 3.
            importedTransactions = BankCSVParser.parse(file, selectedBank);
            if (importedTransactions.isEmpty()) {
                showError(Lang.get("bankImport.error.noTransactions"),
                        Lang.get("bankImport.error.noTransactionsContent"));
                return;
            }
            // The row errors are read from the parser after this parse call. A warning gives the
            // number of skipped rows and one error per line, and the import then continues with
            // the rows that did parse.
            List<String> rowErrors = BankCSVParser.getLastRowErrors();
            if (!rowErrors.isEmpty()) {
                Dialogs.warn(Lang.get("bankImport.error.title"),
                        Lang.get("bankImport.error.skippedRows", String.valueOf(rowErrors.size())),
                        String.join("\n", rowErrors));
            }

            // Matcha transaktioner mot fakturor
            TransactionMatcher.matchAll(importedTransactions);

            // Step 4 only comes after matching, because its counts and indicators read the match
            // type that matchAll sets on each transaction.
            showStep4();
        } catch (BankCSVParser.BankParseException ex) {
            // A BankParseException message is shown as it is. Any other exception goes through
            // ErrorHandler.friendly in the next branch. In both cases the user stays on step 3.
            showError(Lang.get("bankImport.error.parseError"), ex.getMessage());
        } catch (Exception ex) {
            showError(Lang.get("bankImport.error.importError"),
                    ErrorHandler.friendly(ex));
        }
    }

    // ================================================================
    // STEG 4 - Granska resultat
    // ================================================================

    private void showStep4() {
        // Shows a summary of match counts, the full transaction table and three buttons. All of it
        // is rebuilt from importedTransactions each time, so coming back from step 5 gives the
        // same view.
        wizardArea.getChildren().clear();

        VBox step = new VBox();
        step.getStyleClass().add("wizard-step-results");

        // Rakna per matchtyp
        long autoCount = importedTransactions.stream()
                .filter(tx -> tx.getMatchType() == BankTransaction.MatchType.AUTO).count();
        // Each count is a separate pass over the list. Because the table switch covers every
        // MatchType, these three counts add up to the list size.
        long suggestedCount = importedTransactions.stream()
                .filter(tx -> tx.getMatchType() == BankTransaction.MatchType.SUGGESTED).count();
        long noneCount = importedTransactions.stream()
                .filter(tx -> tx.getMatchType() == BankTransaction.MatchType.NONE).count();

        Label heading = new Label(Lang.get("bankImport.step4.heading", String.valueOf(importedTransactions.size())));
        heading.getStyleClass().add("wizard-heading");

        // Sammanfattning
        HBox summary = new HBox();
        summary.getStyleClass().add("wizard-summary");
        summary.setAlignment(Pos.CENTER_LEFT);

        // Categories with a zero count get no label. For example, 5 automatic, 0 suggested and 2
        // unmatched rows give two labels.
        if (autoCount > 0) {
            Label autoLabel = new Label(Lang.get("bankImport.step4.autoMatch", String.valueOf(autoCount)));
            autoLabel.getStyleClass().add("wizard-match-auto");
            summary.getChildren().add(autoLabel);
        }
        if (suggestedCount > 0) {
            Label sugLabel = new Label(Lang.get("bankImport.step4.suggestMatch", String.valueOf(suggestedCount)));
            sugLabel.getStyleClass().add("wizard-match-suggested");
            summary.getChildren().add(sugLabel);
        }
        if (noneCount > 0) {
            Label noneLabel = new Label(Lang.get("bankImport.step4.noMatch", String.valueOf(noneCount)));
            noneLabel.getStyleClass().add("wizard-match-none");
            summary.getChildren().add(noneLabel);
        }

        // Transaktionstabell med matchningsindikatorer
        TableView<BankTransaction> txTable = createTransactionTable();
        // The table lists every imported row, matched or not, in parse order.
        txTable.getItems().addAll(importedTransactions);
        VBox.setVgrow(txTable, Priority.ALWAYS);

        // Knappar
        HBox buttons = new HBox();
        buttons.getStyleClass().add("wizard-buttons-bottom");
        buttons.setAlignment(Pos.CENTER_LEFT);

        Button backBtn = new Button(Lang.get("bankImport.step4.backBtn"));
        backBtn.getStyleClass().add("btn-secondary");
        // Goes back to bank selection rather than to the upload step, keeping importedTransactions
        // until the next file replaces it.
        backBtn.setOnAction(e -> showStep1());

        Button bookBtn = new Button(Lang.get("bankImport.step4.bookBtn", String.valueOf(autoCount)));
        bookBtn.getStyleClass().addAll("btn-secondary", "btn-bold");
        // The button text carries the automatic match count, and the button is disabled when that
        // count is 0.
        bookBtn.setDisable(autoCount == 0);
        bookBtn.setOnAction(e -> {
            Dialogs.info(Lang.get("bankImport.step4.comingSoonTitle"),
                    Lang.get("bankImport.step4.comingSoonHeader"),
                    Lang.get("bankImport.step4.comingSoonContent"));
        });

        Button reconBtn = new Button(Lang.get("reconciliation.heading"));
        reconBtn.getStyleClass().addAll("btn-secondary", "btn-bold");
        // Step 5 reuses the same importedTransactions and match types, so its unmatched-bank list
        // matches the "none" count shown here.
        reconBtn.setOnAction(e -> showStep5Reconciliation());

        buttons.getChildren().addAll(backBtn, bookBtn, reconBtn);

        step.getChildren().addAll(heading, summary, txTable, buttons);
        wizardArea.getChildren().add(step);
    }

    // ================================================================
    // STEG 5 - Avstamning
    // ================================================================

    private void showStep5Reconciliation() {
        // Compares the bank's closing balance with the booked balance on the same date. It then
        // lists bank rows without an invoice match and verifications that have no bank row of the
        // same amount near the same date.
        wizardArea.getChildren().clear();

        VBox step = new VBox();
        step.getStyleClass().add("wizard-step-results");

        // Heading
        Label heading = new Label(Lang.get("reconciliation.heading"));
        heading.getStyleClass().add("wizard-heading");

        // The setting decides the account shown in labels and the account both queries read.
        String bankAccount = DatabaseManager.getSetting("bank_account", "1930");
        Label subheading = new Label(
                Lang.get("reconciliation.subheading", bankAccount));
        subheading.getStyleClass().add("wizard-subheading");
        subheading.setWrapText(true);

        // Hamta saldon
        LocalDate bankDate = importedTransactions.stream()
                .map(BankTransaction::getDate)
                .max(LocalDate::compareTo)
                .orElse(LocalDate.now());

        // bankDate is the latest transaction date, or today only when the list is empty. The bank
        // balance is the getBalance of the first row in list order on that date. If the file has
        // three rows on its last day, the one parsed first sets the balance. The 0.0 fallback is
        // only reached for an empty list.
        double bankBalance = importedTransactions.stream()
                .filter(tx -> tx.getDate().equals(bankDate))
                .findFirst()
                .map(BankTransaction::getBalance)
                .orElse(0.0);

        // Includes every verification dated on or before bankDate, so the book side is a running
        // balance, not the sum of the imported period.
        long bookBalanceOre = getBookBalanceOre(bankDate);
        double bookBalance = DatabaseManager.oreToKr(bookBalanceOre);
        // A positive difference means the bank shows more than the books. For example, a bank
        // balance of 10500.00 against a book balance of 10000.00 gives 500.00.
        double diff = bankBalance - bookBalance;

        // Saldokort
        VBox balanceSection = new VBox();
        balanceSection.getStyleClass().add("reconciliation-cards");

        Label dateLabel = new Label(Lang.get("reconciliation.dateLabel") + " " + bankDate);
        dateLabel.getStyleClass().add("reconciliation-date");

        HBox cards = new HBox();
        cards.getStyleClass().add("reconciliation-card-row");
        cards.setAlignment(Pos.CENTER);

        VBox bookCard = createBalanceCard(Lang.get("reconciliation.bookBalance", bankAccount),
                bookBalance, "reconciliation-card-book");
        VBox bankCard = createBalanceCard(Lang.get("reconciliation.bankBalance"),
                bankBalance, "reconciliation-card-bank");
        // Differences under half an öre count as zero, which absorbs double rounding. A difference
        // of 0.004 gets the ok style, while 0.01 gets the difference style. The status label below
        // uses the same threshold.
        VBox diffCard = createBalanceCard(Lang.get("reconciliation.difference"),
                diff, Math.abs(diff) < 0.005 ? "reconciliation-card-ok" : "reconciliation-card-diff");

        cards.getChildren().addAll(bookCard, bankCard, diffCard);
        balanceSection.getChildren().addAll(dateLabel, cards);

        // Avstamningsstatus
        Label statusLabel;
        if (Math.abs(diff) < 0.005) {
            statusLabel = new Label(Lang.get("reconciliation.differenceZero"));
            statusLabel.getStyleClass().add("reconciliation-status-ok");
        } else {
            // The warning embeds the signed difference formatted by Money.amountFromKr.
            statusLabel = new Label(Lang.get("reconciliation.differenceWarning", Money.amountFromKr(diff)));
            statusLabel.getStyleClass().add("reconciliation-status-warning");
        }

        // Bankrader utan bokforriktig motpost
        Label unmatchedBankHeading = new Label(Lang.get("reconciliation.unmatchedBank"));
        unmatchedBankHeading.getStyleClass().add("reconciliation-section-heading");

        // These are the bank rows the invoice matcher marked NONE. They are not compared against
        // ledger verifications here.
        List<BankTransaction> unmatchedBank = importedTransactions.stream()
                .filter(tx -> tx.getMatchType() == BankTransaction.MatchType.NONE)
                .toList();

        VBox unmatchedBankSection;
        if (unmatchedBank.isEmpty()) {
            Label emptyLabel = new Label(Lang.get("reconciliation.unmatchedBank.empty"));
            emptyLabel.getStyleClass().add("reconciliation-empty-text");
            unmatchedBankSection = new VBox(unmatchedBankHeading, emptyLabel);
        } else {
            TableView<BankTransaction> unmatchedTable = createUnmatchedBankTable();
            unmatchedTable.getItems().addAll(unmatchedBank);
            // Assumes about 30 pixels for the header and for each row, capped at 200. Three rows
            // give 120 and six rows would give 210, so they get 200 and the table scrolls.
            unmatchedTable.setPrefHeight(Math.min(200, 30 + unmatchedBank.size() * 30));
            unmatchedBankSection = new VBox(unmatchedBankHeading, unmatchedTable);
        }
        unmatchedBankSection.getStyleClass().add("reconciliation-section");

        // Bokforriktiga verifikationer saknas i bankdata
        Label unmatchedBookHeading = new Label(Lang.get("reconciliation.unmatchedBook"));
        unmatchedBookHeading.getStyleClass().add("reconciliation-section-heading");

        // The earliest imported date starts the window for the book-side check. The bankDate
        // fallback applies only to an empty list.
        LocalDate fromDate = importedTransactions.stream()
                .map(BankTransaction::getDate)
                .min(LocalDate::compareTo)
                .orElse(bankDate);

        // Searches verifications dated from fromDate through bankDate, both ends inclusive, so the
        // window covers exactly the imported period.
        List<UnmatchedVerification> unmatchedBook = findUnmatchedVerifications(fromDate, bankDate);

        VBox unmatchedBookSection;
        if (unmatchedBook.isEmpty()) {
            Label emptyLabel = new Label(Lang.get("reconciliation.unmatchedBook.empty"));
            emptyLabel.getStyleClass().add("reconciliation-empty-text");
            unmatchedBookSection = new VBox(unmatchedBookHeading, emptyLabel);
        } else {
            TableView<UnmatchedVerification> bookTable = createUnmatchedBookTable();
            bookTable.getItems().addAll(unmatchedBook);
            bookTable.setPrefHeight(Math.min(200, 30 + unmatchedBook.size() * 30));
            unmatchedBookSection = new VBox(unmatchedBookHeading, bookTable);
        }
        unmatchedBookSection.getStyleClass().add("reconciliation-section");

        // Knappar
        HBox buttons = new HBox();
        buttons.getStyleClass().add("wizard-buttons-bottom");
        buttons.setAlignment(Pos.CENTER_LEFT);

        Button backBtn = new Button(Lang.get("reconciliation.backBtn"));
        backBtn.getStyleClass().add("btn-secondary");
        // Returns to the results view, which is rebuilt from the same importedTransactions without
        // parsing again.
        backBtn.setOnAction(e -> showStep4());

        buttons.getChildren().add(backBtn);

        // Wrappa i scrollpane
        VBox scrollContent = new VBox();
        scrollContent.getStyleClass().add("reconciliation-inner");
        scrollContent.getChildren().addAll(heading, subheading, balanceSection,
                statusLabel, unmatchedBankSection, unmatchedBookSection, buttons);

        // With fitToWidth the content follows the width of the viewport, and only vertical
        // scrolling is left for long tables.
        ScrollPane scrollPane = new ScrollPane(scrollContent);
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("reconciliation-scroll");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        step.getChildren().add(scrollPane);
        wizardArea.getChildren().add(step);
    }

    /**
     * Skapar ett saldo-kort for avstamningsvyn.
     */
    private VBox createBalanceCard(String labelText, double amount, String cardStyleClass) {
        // The card gets the shared reconciliation-card class plus the class passed in, which sets
        // its colour. Callers choose ok or difference styling for the third card.
        VBox card = new VBox();
        card.getStyleClass().addAll("reconciliation-card", cardStyleClass);
        card.setAlignment(Pos.CENTER);

        Label label = new Label(labelText);
        label.getStyleClass().add("reconciliation-card-title");
        label.setWrapText(true);

        // The amount is formatted by Money.krFromKr, so negative differences show with their sign
        // as that method formats them.
        Label value = new Label(Money.krFromKr(amount));
        value.getStyleClass().add("reconciliation-card-amount");

        card.getChildren().addAll(label, value);
        return card;
    }

    /**
     * Hamtar bokfort saldo for bankkontot fram till ett visst datum (i ore).
     */
    private long getBookBalanceOre(LocalDate upToDate) {
        String sql = "SELECT COALESCE(SUM(" +
                "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END" +
                "), 0) - " +
                "COALESCE(SUM(" +
                "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END" +
                "), 0) AS balance_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number = ? AND v.date <= ?";
        // Book balance is debit minus credit in öre, summed over every verification on the bank
        // account up to and including the given date. Rows whose debit_ore and credit_ore are both
        // zero fall back to the decimal debit/credit columns times 100, rounded, so 12.345 kr
        // becomes 1235 öre. COALESCE makes an account with no rows return 0 instead of null.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The account number comes from InvoiceBookkeepingService.getBankAccount(). The date
            // is bound as the ISO text of LocalDate.toString, so the comparison with v.date
            // follows date order as long as dates are stored in that same form.
            ps.setInt(1, InvoiceBookkeepingService.getBankAccount());
            ps.setString(2, upToDate.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate query without GROUP BY returns one row, so this branch is the
                // normal path.
                if (rs.next()) {
                    return rs.getLong("balance_ore");
                }
            }
        } catch (Exception e) {
            // Any failure, such as a connection or SQL error, is logged and ends in a return of 0.
            // The reconciliation then shows a book balance of 0 and the whole bank balance as the
            // difference.
            System.err.println("Error fetching book balance: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Hittar bokforriktiga verifikationer pa bankkontot som INTE har en
     * matchande transaktion i den importerade bankdatan (datummatch +/- 1 dag,
     * belopp inom 0.02 kr).
     */
    private List<UnmatchedVerification> findUnmatchedVerifications(LocalDate fromDate, LocalDate toDate) {
        // Returns the verifications in date order that have no counterpart in
        // importedTransactions. On a database error it returns whatever was collected before the
        // error.
        List<UnmatchedVerification> unmatched = new ArrayList<>();

        // Reads one result row for each bank account transaction row, with the same öre fallback
        // as the balance query. Ordering by date lists the oldest verifications first.
        String sql = "SELECT v.id AS ver_id, v.date, v.description,   " +
                "(" +
                "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.debit_ore ELSE CAST(ROUND(t.debit * 100) AS INTEGER) END" +
                ") AS d_ore, " +
                "(" +
                "CASE WHEN t.debit_ore != 0 OR t.credit_ore != 0 THEN t.credit_ore ELSE CAST(ROUND(t.credit * 100) AS INTEGER) END" +
                ") AS c_ore " +
                "FROM transactions t " +
                "JOIN verifications v ON t.verification_id = v.id " +
                "WHERE t.account_number = ? AND v.date >= ? AND v.date <= ? " +
                "ORDER BY v.date ASC";

        // Each bank account transaction row is checked on its own, so one verification with two
        // rows on the bank account can appear twice in the result.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Uses the same account source as getBookBalanceOre, with both date bounds inclusive.
            ps.setInt(1, InvoiceBookkeepingService.getBankAccount());
            ps.setString(2, fromDate.toString());
            ps.setString(3, toDate.toString());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int verId = rs.getInt("ver_id");
                    String verDateStr = rs.getString("date");
                    String description = rs.getString("description");
                    // Net is debit minus credit. A debit of 50000 öre gives 500.00 kr and a credit
                    // of 120000 öre gives -1200.00 kr. Because this value is compared with
                    // tx.getAmount() as it is, a debit matches only a bank row with a positive
                    // amount close to it.
                    long netOre = rs.getLong("d_ore") - rs.getLong("c_ore");
                    double verAmount = DatabaseManager.oreToKr(netOre);
                    // Expects ISO dates. Text in another format throws here, and the outer catch
                    // then ends the loop, so only the rows checked so far are returned.
                    LocalDate verDate = LocalDate.parse(verDateStr);

                    // A bank row counts as a counterpart when its date is within one day either
                    // way and its amount differs by less than 0.02 kr. A verification of 500.00 kr
                    // matches a bank row of 500.01 one day later, but not 500.02 or a row two days
                    // away. Bank rows are not used up, so one row can cover several verifications.
                    boolean found = importedTransactions.stream().anyMatch(tx ->
                            Math.abs(tx.getDate().toEpochDay() - verDate.toEpochDay()) <= 1 &&
                            Math.abs(tx.getAmount() - verAmount) < 0.02);

                    if (!found) {
                        unmatched.add(new UnmatchedVerification(verId, verDateStr, description, verAmount));
                    }
                }
            }
        } catch (Exception e) {
            // The error is only logged, and the partial list is still shown, or the empty message
            // if nothing was collected.
            System.err.println("Error finding unmatched verifications: " + e.getMessage());
        }

        return unmatched;
    }

    /**
     * Tabell for bankrader utan bokforriktig motpost.
     */
    private TableView<BankTransaction> createUnmatchedBankTable() {
        // The constrained resize policy keeps the columns inside the table width. The description
        // column has no preferred width, so it gets the space left over.
        TableView<BankTransaction> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getStyleClass().add("reconciliation-table");

        TableColumn<BankTransaction, String> dateCol = new TableColumn<>(Lang.get("reconciliation.col.date"));
        // The date is shown as LocalDate.toString gives it, in ISO form.
        dateCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDate().toString()));
        dateCol.setPrefWidth(100);

        TableColumn<BankTransaction, String> descCol = new TableColumn<>(Lang.get("reconciliation.col.description"));
        descCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDescription()));

        TableColumn<BankTransaction, String> amountCol = new TableColumn<>(Lang.get("reconciliation.col.amount"));
        // Uses the transaction's own formatted amount, so this table and the results table show
        // amounts the same way.
        amountCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getFormattedAmount()));
        amountCol.setPrefWidth(120);
        amountCol.getStyleClass().add("column-align-right");

        table.getColumns().addAll(dateCol, descCol, amountCol);
        return table;
    }

    /**
     * Tabell for bokforriktiga verifikationer saknas i bankdata.
     */
    private TableView<UnmatchedVerification> createUnmatchedBookTable() {
        // Rows are records built in findUnmatchedVerifications. The date column shows the database
        // text unchanged, and the amount is formatted from kronor.
        TableView<UnmatchedVerification> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getStyleClass().add("reconciliation-table");

        TableColumn<UnmatchedVerification, String> verCol = new TableColumn<>(Lang.get("reconciliation.col.verNo"));
        // Shows the verification id from the query prefixed with V, so id 42 appears as V42.
        verCol.setCellValueFactory(cd -> new SimpleStringProperty(
                "V" + cd.getValue().verificationId()));
        verCol.setPrefWidth(70);

        TableColumn<UnmatchedVerification, String> dateCol = new TableColumn<>(Lang.get("reconciliation.col.date"));
        dateCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().date()));
        dateCol.setPrefWidth(100);

        TableColumn<UnmatchedVerification, String> descCol = new TableColumn<>(Lang.get("reconciliation.col.description"));
        descCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().description()));

        TableColumn<UnmatchedVerification, String> amountCol = new TableColumn<>(Lang.get("reconciliation.col.amount"));
        amountCol.setCellValueFactory(cd -> new SimpleStringProperty(
                Money.krFromKr(cd.getValue().amount())));
        amountCol.setPrefWidth(120);
        amountCol.getStyleClass().add("column-align-right");

        table.getColumns().addAll(verCol, dateCol, descCol, amountCol);
        return table;
    }

    /**
     * Skapar transaktionstabellen med matchningsindikatorer.
     */
    private TableView<BankTransaction> createTransactionTable() {
        // The flex-last-column policy gives any extra width to the invoice column, which is added
        // last.
        TableView<BankTransaction> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getStyleClass().add("bank-tx-table");

        // Matchningsindikator-kolumn
        TableColumn<BankTransaction, String> matchCol = new TableColumn<>(Lang.get("bankImport.table.match"));
        matchCol.setPrefWidth(50);
        matchCol.setCellValueFactory(cd -> {
            BankTransaction tx = cd.getValue();
            // A switch expression over the enum without a default must cover every constant, so
            // adding a MatchType will not compile until a symbol is chosen here.
            String indicator = switch (tx.getMatchType()) {
                case AUTO -> "\u2713";      // checkmark
                case SUGGESTED -> "?";      // fragetecken
                case NONE -> "\u2014";      // tankstreck
            };
            return new SimpleStringProperty(indicator);
        });
        // Cells are reused as rows scroll, so the three match classes are removed first. Otherwise
        // a reused cell could keep the colour of an earlier row.
        matchCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("bank-tx-auto", "bank-tx-suggested", "bank-tx-none");
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setAlignment(Pos.CENTER);
                    // The style is chosen from the symbol text made in the value factory above. If
                    // those symbols change, this switch must change with them, or every row falls
                    // to the default "none" style.
                    String styleClass = switch (item) {
                        case "\u2713" -> "bank-tx-auto";
                        case "?" -> "bank-tx-suggested";
                        default -> "bank-tx-none";
                    };
                    getStyleClass().add(styleClass);
                }
            }
        });

        // Datum
        TableColumn<BankTransaction, String> dateCol = new TableColumn<>(Lang.get("bankImport.table.date"));
        dateCol.setPrefWidth(100);
        dateCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDate().toString()));

        // Beskrivning
        TableColumn<BankTransaction, String> descCol = new TableColumn<>(Lang.get("bankImport.table.description"));
        descCol.setPrefWidth(250);
        descCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDescription()));

        // Belopp med farg
        TableColumn<BankTransaction, String> amountCol = new TableColumn<>(Lang.get("bankImport.table.amount"));
        amountCol.setPrefWidth(120);
        amountCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getFormattedAmount()));
        // The cell value is only the formatted amount, so the incoming or outgoing style has to
        // come from the transaction itself.
        amountCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("bank-tx-incoming", "bank-tx-outgoing");
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setAlignment(Pos.CENTER_RIGHT);
                    // Looks up the row's transaction by index because the cell holds only a
                    // string. This runs only for non-empty cells, where the index points at a real
                    // row.
                    BankTransaction tx = getTableView().getItems().get(getIndex());
                    getStyleClass().add(tx.isIncoming() ? "bank-tx-incoming" : "bank-tx-outgoing");
                }
            }
        });

        // Fakturamatchning
        TableColumn<BankTransaction, String> invoiceCol = new TableColumn<>(Lang.get("bankImport.table.invoiceMatch"));
        invoiceCol.setPrefWidth(200);
        invoiceCol.setCellValueFactory(cd -> {
            BankTransaction tx = cd.getValue();
            // Rows without a matched invoice id show an empty cell. Matched rows show the invoice
            // id and customer through the translated format string.
            if (tx.getMatchedInvoiceId() != null) {
                return new SimpleStringProperty(
                        Lang.get("bankImport.table.invoiceFormat", tx.getMatchedInvoiceId(), tx.getMatchedInvoiceCustomer()));
            }
            return new SimpleStringProperty("");
        });

        table.getColumns().addAll(matchCol, dateCol, descCol, amountCol, invoiceCol);
        return table;
    }

    /**
     * Every error dialog here uses the same bank import title, while the heading and content vary
     * with the cause.
     */
    private void showError(String heading, String content) {
        Dialogs.error(Lang.get("bankImport.error.title"), heading, content);
    }

    /** Data for en bokforriktig verifikation som saknas i bankdata */
    private record UnmatchedVerification(int verificationId, String date, String description, double amount) {}

    /** Ateskapa wizarden till steg 1 (for refresh). */
    public void refresh() {
        // runLater schedules the rebuild on the JavaFX application thread, so refresh can be
        // called from any thread. It always returns to step 1, and selectedBank and
        // importedTransactions keep their values until they are replaced.
        Platform.runLater(this::showStep1);
    }

    /**
     * Returns the same VBox on every call, so the wizard keeps its state when it is shown again.
     */
    public VBox getView() {
        return view;
    }
}
