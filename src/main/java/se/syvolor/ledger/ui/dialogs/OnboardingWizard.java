/*
 * Runs a modal five-step first-run wizard that collects company details, the VAT period, the
 * bookkeeping method and backup choices, then writes them as settings. Each call to showStep
 * clears the shared content area and rebuilds one screen. Input controls are created the first
 * time their step is shown and then reused, so values survive moving back and forward. The Next
 * button on the last step and Skip on any earlier step both lead to saveAndClose, which reads
 * whatever controls exist and marks onboarding completed. The static isNeeded decides whether the
 * wizard should be shown, and showAndWait displays it and blocks.
 */
package se.syvolor.ledger.ui.dialogs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.services.BackupService;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;

public class OnboardingWizard {

    /**
     * Owned by this wizard; its close request is intercepted so closing the window asks the user
     * before quitting the whole application.
     */
    private final Stage stage;
    /**
     * Single container for the current step's nodes; showStep empties it before a step adds its
     * own children.
     */
    private final VBox contentArea;
    private final Label stepIndicator;
    private final Button backBtn;
    private final Button nextBtn;
    private final Button skipAllBtn;

    /**
     * Always kept between 1 and TOTAL_STEPS, because only showStep assigns it and goNext and
     * goBack check the bounds first.
     */
    private int currentStep = 1;
    /**
     * Must match the number of cases in showStep's switch; the button labels, the step indicator
     * and Skip visibility all compare against it.
     */
    private static final int TOTAL_STEPS = 5;

    // Form fields (initialized once, reused between steps)
    private TextField nameField;
    /**
     * These stay null until their step is first shown, and saveAndClose reads them through val,
     * which turns null into an empty string.
     */
    private TextField orgField;
    private TextField addressField;
    private TextField postalField;
    private TextField cityField;
    private TextField emailField;
    /**
     * Null until step 3 is shown; if the user skips before that, no vat_period setting is written
     * at all.
     */
    private ComboBox<String> onboardingVatPeriodCombo;
    private ComboBox<String> onboardingMethodCombo;    
    // Sätts när steget för moms och bokföringsmetod har visats.
    private boolean methodStepSeen = false;    

    // Backup step — path chosen
    private Label backupPathLabel;
    private CheckBox autoBackupCheck;

    public OnboardingWizard() {
        stage = new Stage();
        Dialogs.forbered(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Lang.get("onboarding.windowTitle"));
        stage.setWidth(720);
        stage.setHeight(700);
        stage.setResizable(false);

        // ThemeManager.applyTheme is applied in showAndWait
        stage.setOnCloseRequest(e -> {
            // Consuming the event keeps the window open; it only closes if the user confirms, and
            // then Platform.exit ends the whole application rather than just this dialog.
            e.consume();
            if (Dialogs.confirm(
                    Lang.get("onboarding.confirmQuitTitle"), null,
                    Lang.get("onboarding.confirmQuitContent"),
                    Lang.get("onboarding.confirmQuitYes"))) {
                stage.close();
                Platform.exit();
            }
        });

        VBox root = new VBox();

        VBox header = new VBox();
        header.getStyleClass().addAll("page-header-blue", "onboarding-header");

        Label title = new Label(Lang.get("onboarding.headerTitle"));
        title.getStyleClass().add("page-header-title");

        // Gets the same text that showStep sets, so the header is correct even before the first
        // navigation.
        stepIndicator = new Label(Lang.get("onboarding.step", String.valueOf(1), String.valueOf(TOTAL_STEPS)));
        stepIndicator.getStyleClass().add("page-header-subtitle");

        header.getChildren().addAll(title, stepIndicator);

        contentArea = new VBox();
        contentArea.getStyleClass().add("onboarding-content");

        // Fit-to-width with no horizontal bar makes wrapped labels reflow to the window width, and
        // long steps scroll vertically instead of growing the fixed-size window.
        ScrollPane scrollPane = new ScrollPane(contentArea);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("edge-to-edge");
        // Lets the scroll pane take all spare height between the header and the footer.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        HBox footer = new HBox();
        footer.getStyleClass().add("onboarding-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);

        skipAllBtn = new Button(Lang.get("onboarding.skipAllBtn"));
        skipAllBtn.getStyleClass().add("btn-secondary");
        skipAllBtn.setOnAction(e -> skipAll());

        Region spacer = new Region();
        // The growing spacer pushes Back and Next to the right edge and leaves Skip on the left.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        backBtn = new Button(Lang.get("onboarding.backBtn"));
        backBtn.getStyleClass().add("btn-secondary");
        backBtn.setOnAction(e -> goBack());

        nextBtn = new Button(Lang.get("onboarding.nextBtn"));
        nextBtn.getStyleClass().add("btn-blue");
        nextBtn.setOnAction(e -> goNext());

        footer.getChildren().addAll(skipAllBtn, spacer, backBtn, nextBtn);

        root.getChildren().addAll(header, scrollPane, footer);

        Scene scene = new Scene(root);
        stage.setScene(scene);

        // Builds step 1 and sets the button state before the window is shown, so showAndWait opens
        // on a complete screen.
        showStep(1);
    }
    
    // ── Step navigation ───────────────────────────────────────────────────────
    
    private void goNext() {
        // On the last step Next does not advance; it saves the settings and closes.
        if (currentStep < TOTAL_STEPS) {
            showStep(currentStep + 1);
        } else {
            // Last step — save and close
            saveAndClose();
        }
    }

    private void goBack() {
        // Does nothing on step 1, where the Back button is also hidden.
        if (currentStep > 1) {
            showStep(currentStep - 1);
        }
    }

    private void skipAll() {
        // Saves from any step, so controls on steps never visited are still null and fall back to
        // empty strings or defaults in saveAndClose.
        saveAndClose();
    }

    private void showStep(int step) {
        // The step number is stored before the screen is rebuilt, so goNext and goBack always work
        // from the screen currently shown.
        currentStep = step;
        // Clearing first is required: each step adds new nodes, and without this the screens would
        // stack up inside the scroll pane.
        contentArea.getChildren().clear();

        switch (step) {
            case 1 -> showStep1();
            case 2 -> showStep2();
            // Step 3 shows VAT and method, step 4 backup, step 5 the summary; a number outside 1
            // to 5 leaves the content area empty.
            case 3 -> showStepVatAndMethod();            case 4 -> showStepBackup();
            case 5 -> showStepDone();
        }

        // Update navigation
        // Tillbaka visas från steg 2 och framåt (steg 1 är första).
        backBtn.setVisible(step > 1);
        // Setting managed to false as well as invisible removes the button from the HBox layout,
        // so no gap is left where it was.
        backBtn.setManaged(step > 1);

        // "Hoppa över allt" visas på alla steg UTOM det sista
        skipAllBtn.setVisible(step < TOTAL_STEPS);
        skipAllBtn.setManaged(step < TOTAL_STEPS);

        // For example, on step 5 of 5 the button reads as the start label, while on steps 1 to 4
        // it reads Next.
        nextBtn.setText(step < TOTAL_STEPS ? Lang.get("onboarding.nextBtn") : Lang.get("onboarding.startBtn"));
        // On final step the Next button becomes green
        if (step == TOTAL_STEPS) {
            // Removing one class and adding the other only if it is missing keeps the style class
            // list free of duplicates as the user moves back and forth.
            nextBtn.getStyleClass().remove("btn-blue");
            if (!nextBtn.getStyleClass().contains("btn-green")) {
                nextBtn.getStyleClass().add("btn-green");
            }
        } else {
            nextBtn.getStyleClass().remove("btn-green");
            if (!nextBtn.getStyleClass().contains("btn-blue")) {
                nextBtn.getStyleClass().add("btn-blue");
            }
        }

        stepIndicator.setText(Lang.get("onboarding.step", String.valueOf(step), String.valueOf(TOTAL_STEPS)));
    }

    // ── Step 1: Welcome and company contact info ─────────────────────────────

    private void showStep1() {
        Label heading = new Label(Lang.get("onboarding.step1.heading"));
        heading.getStyleClass().add("panel-title");

        Label intro = new Label(Lang.get("onboarding.step1.desc"));
        intro.getStyleClass().add("subtitle-muted");
        intro.setWrapText(true);

        GridPane form = createFormGrid();

        // The field is created only once and reused on later visits, so text typed earlier is
        // still there after Back.
        if (nameField == null) {
            nameField = new TextField();
            nameField.setPromptText(Lang.get("onboarding.step1.namePrompt"));
        }
        if (orgField == null) {
            orgField = new TextField();
            orgField.setPromptText(Lang.get("onboarding.step1.orgPrompt"));
        }

        // A new grid is built on every visit; adding the reused fields to it places them in the
        // new layout, and the old grid is dropped with the cleared content.
        form.addRow(0, new Label(Lang.get("onboarding.step1.nameLabel")), nameField);
        form.addRow(1, new Label(Lang.get("onboarding.step1.orgLabel")), orgField);

        Label optional = new Label(Lang.get("onboarding.step1.hint"));
        optional.getStyleClass().addAll("text-muted", "text-italic");
        optional.setWrapText(true);

        VBox tip = new VBox();
        tip.getStyleClass().add("info-panel-blue");
        Label tipTitle = new Label(Lang.get("onboarding.step1.swedenTitle"));
        tipTitle.getStyleClass().add("info-panel-blue-title");
        Label tipText = new Label(Lang.get("onboarding.step1.swedenText"));
        tipText.getStyleClass().add("info-panel-blue-text");
        tipText.setWrapText(true);
        tip.getChildren().addAll(tipTitle, tipText);

        // Hoppa direkt till återställning om man har en backup
        Hyperlink restoreLink = new Hyperlink(Lang.get("onboarding.restore.linkText"));
        restoreLink.getStyleClass().add("wizard-link");
        restoreLink.setOnAction(e -> handleRestoreFromWizard());

        // The restore link is placed first so it sits above the form for users who already have a
        // backup.
        contentArea.getChildren().addAll(restoreLink, heading, intro, tip, form, optional);
    }

    // ── Step 2: Company address ──────────────────────────────────────────────

    private void showStep2() {
        Label heading = new Label(Lang.get("onboarding.step2.heading"));
        heading.getStyleClass().add("panel-title");

        Label intro = new Label(Lang.get("onboarding.step2.desc"));
        intro.getStyleClass().add("subtitle-muted");
        intro.setWrapText(true);

        GridPane form = createFormGrid();

        if (addressField == null) { addressField = new TextField(); addressField.setPromptText(Lang.get("onboarding.step2.addressPrompt")); }
        if (postalField == null) { postalField = new TextField(); postalField.setPromptText(Lang.get("onboarding.step2.postalPrompt")); }
        if (cityField == null) { cityField = new TextField(); cityField.setPromptText(Lang.get("onboarding.step2.cityPrompt")); }
        if (emailField == null) { emailField = new TextField(); emailField.setPromptText(Lang.get("onboarding.step2.emailPrompt")); }

        form.addRow(0, new Label(Lang.get("onboarding.step2.addressLabel")), addressField);
        form.addRow(1, new Label(Lang.get("onboarding.step2.postalLabel")), postalField);
        form.addRow(2, new Label(Lang.get("onboarding.step2.cityLabel")), cityField);
        form.addRow(3, new Label(Lang.get("onboarding.step2.emailLabel")), emailField);

        contentArea.getChildren().addAll(heading, intro, form);
    }

    // ── Step 3: Moms och bokföringsmetod ─────────────────────────────────────
    //
    // Momsperiod och bokföringsmetod väljs på samma skärm.

    private void showStepVatAndMethod() {
        // Set as soon as the screen is built, whether or not the user changes either combo;
        // saveAndClose records it as bookkeeping_method_confirmed.
        methodStepSeen = true;

        Label heading = new Label(Lang.get("onboarding.step5.heading"));
        heading.getStyleClass().add("panel-title");

        Label intro = new Label(Lang.get("onboarding.step5.desc"));
        intro.getStyleClass().add("subtitle-muted");
        intro.setWrapText(true);

        // Initialize combos once
        if (onboardingVatPeriodCombo == null) {
            onboardingVatPeriodCombo = new ComboBox<>();
            onboardingVatPeriodCombo.getItems().addAll(
                Lang.get("onboarding.vatMonthly"),
                Lang.get("onboarding.vatQuarterly"),
                Lang.get("onboarding.vatYearly"),
                Lang.get("onboarding.vatUnknown")
            );
            // Defaults to the unknown option, so a user who just clicks Next here saves vat_period
            // as unknown.
            onboardingVatPeriodCombo.setValue(Lang.get("onboarding.vatUnknown"));
            onboardingVatPeriodCombo.setPrefWidth(400);
        }
        if (onboardingMethodCombo == null) {
            onboardingMethodCombo = new ComboBox<>();
            onboardingMethodCombo.getItems().addAll(
                Lang.get("settings.method.invoice"),
                Lang.get("settings.method.cash")
            );
            // Defaults to the invoice method; saveAndClose maps any value other than the cash
            // label to FAKTURERING.
            onboardingMethodCombo.setValue(Lang.get("settings.method.invoice"));
            onboardingMethodCombo.setPrefWidth(400);
        }

        GridPane form = createFormGrid();
        form.addRow(0, new Label(Lang.get("onboarding.step5.label")), onboardingVatPeriodCombo);
        form.addRow(1, new Label(Lang.get("onboarding.step3method.label")), onboardingMethodCombo);

        Label descHint = new Label(Lang.get("onboarding.step3method.hint"));
        descHint.getStyleClass().addAll("text-muted", "text-italic");
        descHint.setWrapText(true);

        VBox tip = new VBox();
        tip.getStyleClass().add("info-panel-blue");
        Label tipTitle = new Label(Lang.get("onboarding.step5.tipTitle"));
        tipTitle.getStyleClass().add("info-panel-blue-title");
        Label tipText = new Label(Lang.get("onboarding.step5.tipText"));
        tipText.getStyleClass().add("info-panel-blue-text");
        tipText.setWrapText(true);
        tip.getChildren().addAll(tipTitle, tipText);

        contentArea.getChildren().addAll(heading, intro, form, descHint, tip);
    }


    // ── Step 4: Backup ───────────────────────────────────────────────────────
    //
    // Val av backupmapp och automatisk backup. Valen sparas i saveAndClose().

    private void showStepBackup() {
        Label heading = new Label(Lang.get("onboarding.step6.heading"));
        heading.getStyleClass().add("panel-title");

        Label desc = new Label(Lang.get("onboarding.step6.desc"));
        desc.getStyleClass().add("subtitle-muted");
        desc.setWrapText(true);

        // Path display
        Label pathHint = new Label(Lang.get("onboarding.step6.pathTitle"));
        pathHint.getStyleClass().add("label-bold");

        if (backupPathLabel == null) {
            backupPathLabel = new Label(Lang.get("onboarding.noFolderSelected"));
            backupPathLabel.getStyleClass().add("text-muted");
            backupPathLabel.setWrapText(true);
        }

        // Knappens action behöver anropa hint-uppdateringen som skapas
        // längre ner; arrayen håller referensen tills den är tilldelad.
        final Runnable[] _showHintRef = new Runnable[1];

        Button chooseBtn = new Button(Lang.get("onboarding.step6.chooseBtn"));
        chooseBtn.getStyleClass().add("btn-blue");
        // A cancelled chooser returns null and leaves the label and its style unchanged; only an
        // actual pick replaces the placeholder text and switches the style from muted to success.
        chooseBtn.setOnAction(ev -> {
            javafx.stage.DirectoryChooser chooser = new javafx.stage.DirectoryChooser();
            chooser.setTitle(Lang.get("onboarding.step6.chooserTitle"));
            java.io.File picked = chooser.showDialog(stage);
            if (picked != null) {
                backupPathLabel.setText(picked.getAbsolutePath());
                backupPathLabel.getStyleClass().removeAll("text-muted");
                if (!backupPathLabel.getStyleClass().contains("text-success")) {
                    backupPathLabel.getStyleClass().add("text-success");
                }
                // Calls through the array because the hint Runnable is assigned further down; the
                // null check covers a click before that assignment.
                if (_showHintRef[0] != null) { _showHintRef[0].run(); }
            }
        });

        // Auto-backup checkbox
        if (autoBackupCheck == null) {
            autoBackupCheck = new CheckBox(Lang.get("onboarding.step6.autoBackup"));
            // Auto backup starts selected, so the no-folder warning shows as soon as this step
            // first opens.
            autoBackupCheck.setSelected(true);
        }

        // Hint that path is required when autobackup is checked and no
        // folder has been picked yet. Updates live as the user picks or
        // toggles.
        Label noFolderHint = new Label(Lang.get("onboarding.step6.noFolderWarn"));
        noFolderHint.getStyleClass().addAll("text-error", "text-italic");
        noFolderHint.setWrapText(true);

        // The warning is shown only when auto backup is ticked and the label still holds the
        // placeholder; for example, ticked with no folder shows it, and unticking or picking a
        // folder hides it.
        Runnable _showHint = () -> {
            boolean noFolder = backupPathLabel.getText().equals(Lang.get("onboarding.noFolderSelected"));
            boolean shouldShow = autoBackupCheck.isSelected() && noFolder;
            noFolderHint.setVisible(shouldShow);
            noFolderHint.setManaged(shouldShow);
        };
        _showHintRef[0] = _showHint;
        // Run once now so the hint matches the state kept from an earlier visit to this step.
        _showHint.run();
        // Replaces any handler set on an earlier visit, so toggling the checkbox updates the hint
        // label on the screen now shown rather than an old one.
        autoBackupCheck.setOnAction(e -> _showHint.run());

        VBox tip = new VBox();
        tip.getStyleClass().add("info-panel-blue");
        Label tipTitle = new Label(Lang.get("onboarding.step6.tipTitle"));
        tipTitle.getStyleClass().add("info-panel-blue-title");
        Label tipText = new Label(Lang.get("onboarding.step6.tipText"));
        tipText.getStyleClass().add("info-panel-blue-text");
        tipText.setWrapText(true);
        tip.getChildren().addAll(tipTitle, tipText);

        Label skipHint = new Label(Lang.get("onboarding.step6.skipHint"));
        skipHint.getStyleClass().addAll("text-muted", "text-italic");
        skipHint.setWrapText(true);
        skipHint.getStyleClass().add("text-xsmall");

        contentArea.getChildren().addAll(heading, desc, pathHint, backupPathLabel, chooseBtn, autoBackupCheck, noFolderHint, tip, skipHint);
    }

    // ── Step 5 (last): Done and summary ─────────────────────────────────────

    private void showStepDone() {
        Label heading = new Label(Lang.get("onboarding.step7.heading"));
        heading.getStyleClass().add("panel-title");

        Label desc = new Label(Lang.get("onboarding.step7.desc"));
        desc.getStyleClass().add("subtitle-muted");
        desc.setWrapText(true);

        VBox summary = new VBox();
        summary.getStyleClass().add("info-panel-blue");

        Label sumTitle = new Label(Lang.get("onboarding.step7.summaryTitle"));
        sumTitle.getStyleClass().add("info-panel-blue-title");

        String notProvided = Lang.get("onboarding.step7.notProvided");
        // Empty name or org become the not-provided text, while an empty email becomes an empty
        // string; for example, a name with no org and no email gives the name, then Org: followed
        // by the not-provided text, then a separator with nothing after it.
        String info = String.format("%s  |  Org: %s  |  %s",
                val(nameField).isEmpty() ? notProvided : val(nameField),
                val(orgField).isEmpty() ? notProvided : val(orgField),
                val(emailField).isEmpty() ? "" : val(emailField));

        Label infoLabel = new Label(info);
        infoLabel.getStyleClass().add("info-panel-blue-text");
        infoLabel.setWrapText(true);

        Label editHint = new Label(Lang.get("onboarding.step7.editHint"));
        editHint.getStyleClass().add("text-muted");
        editHint.getStyleClass().add("text-xsmall");

        summary.getChildren().addAll(sumTitle, infoLabel, editHint);

        contentArea.getChildren().addAll(heading, desc, summary);
    }

    // ── Återställa från backup direkt i wizarden ─────────────────────────────

    private void handleRestoreFromWizard() {
        // Hands the wizard stage to the restore flow so it can be used as the owner window; the
        // wizard itself stays open.
        RestoreFlow.run(stage);
    }

    private void saveAndClose() {
        DatabaseManager.saveSetting("company_name", val(nameField));
        DatabaseManager.saveSetting("company_org", val(orgField));
        DatabaseManager.saveSetting("company_address", val(addressField));
        // Keeps only digits, so a postal code typed as 123 45 is saved as 12345.
        DatabaseManager.saveSetting("company_postal", val(postalField).replaceAll("[^0-9]", ""));
        DatabaseManager.saveSetting("company_city", val(cityField));
        DatabaseManager.saveSetting("company_email", val(emailField));
        // Written with this fixed value every time, whatever the user entered.
        DatabaseManager.saveSetting("bank_account", "1930");

        // Skipped entirely when step 3 was never shown, so any existing vat_period setting is left
        // as it is.
        if (onboardingVatPeriodCombo != null && onboardingVatPeriodCombo.getValue() != null) {
            // Compare against Lang.get(...) rather than Swedish literals
            // so detection works in English as well as Swedish.
            String selection = onboardingVatPeriodCombo.getValue();
            String vatCode;
            // Tested in order and the first prefix match wins; for example, selecting the
            // quarterly label fails the monthly test, passes the quarterly one and saves
            // quarterly, and anything unmatched falls through to unknown.
            if      (selection.startsWith(Lang.get("onboarding.vatMonthly")))   vatCode = "monthly";
            else if (selection.startsWith(Lang.get("onboarding.vatQuarterly"))) vatCode = "quarterly";
            else if (selection.startsWith(Lang.get("onboarding.vatYearly")))    vatCode = "yearly";
            else                                                                 vatCode = "unknown";
            DatabaseManager.saveSetting("vat_period", vatCode);
        }

        // Bokföringsmetod från samma wizard-steg som momsperioden
        String methodValue = "FAKTURERING";
        // Without a combo or a value, the default FAKTURERING is saved.
        if (onboardingMethodCombo != null && onboardingMethodCombo.getValue() != null) {
            // Compare against the Lang.get(...) of the kontant string rather
            // than the literal "Kontantmetoden" so detection works in English.
            methodValue = Lang.get("settings.method.cash").equals(onboardingMethodCombo.getValue())
                    ? "KONTANT" : "FAKTURERING";
        }
        // The method is always saved, while the confirmed flag tells whether the user actually saw
        // the choice; skipping from step 1 or 2 saves FAKTURERING with confirmed false.
        DatabaseManager.saveSetting("bookkeeping_method", methodValue);
        DatabaseManager.saveSetting("bookkeeping_method_confirmed",
            methodStepSeen ? "true" : "false");

        // Backup-path — only saved if the user actually chose a folder.
        if (backupPathLabel != null && !backupPathLabel.getText().equals(Lang.get("onboarding.noFolderSelected"))) {
            BackupService.setBackupPath(backupPathLabel.getText());
        }
        if (autoBackupCheck != null) {
            // Only called once the checkbox exists, that is after the backup step has been shown;
            // otherwise the backup service's auto-backup setting is left untouched.
            BackupService.setAutoBackupEnabled(autoBackupCheck.isSelected());
        }

        // Written after all other settings, so the completed marker is only set once the values
        // above have been saved.
        DatabaseManager.saveSetting("onboarding_completed", "true");
        System.out.println("✓ Onboarding complete — settings saved");
        // Closing here ends showAndWait for the caller; unlike the window close button, it does
        // not exit the application.
        stage.close();
    }

    private String val(TextField f) {
        // Returns an empty string for a field that was never created or has null text, and trims
        // spaces otherwise, so a field holding only spaces counts as empty.
        return (f == null || f.getText() == null) ? "" : f.getText().trim();
    }

    private GridPane createFormGrid() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("dialog-grid");
        // Caps the form width so fields don't stretch across the whole 720-pixel window.
        grid.setMaxWidth(500);
        return grid;
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    public static boolean isNeeded() {
        // Explicit marker — once onboarding has run, never again
        String completed = DatabaseManager.getSetting("onboarding_completed", "false");
        // Any stored value other than exactly true lets the checks go on.
        if ("true".equals(completed)) return false;

        // Om det redan finns data i databasen behöver inte onboardingen visas;
        // installationen markeras då som klar.
        if (looksLikeExistingInstallation()) {
            // Has a side effect: an existing installation is marked completed here, so later calls
            // return false from the first check without querying tables.
            DatabaseManager.saveSetting("onboarding_completed", "true");
            System.out.println("✓ Befintlig installation upptäckt — onboarding markerad klar utan att visas");
            return false;
        }

        return true;
    }

    /**
     * Returnerar true om ett företagsnamn är sparat eller om det finns
     * verifikationer eller fakturor i databasen.
     */
    private static boolean looksLikeExistingInstallation() {
        // A saved company name alone is enough, and in that case no database query is run.
        String companyName = DatabaseManager.getSetting("company_name", "").trim();
        if (!companyName.isEmpty()) return true;

        // One statement is reused for both counts; each ResultSet is closed by its own try block
        // before the next query runs.
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM verifications")) {
                // Any row in either table counts; for example, one verification and zero invoices
                // returns true without the invoice query being run.
                if (rs.next() && rs.getInt(1) > 0) return true;
            }
            try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM invoices")) {
                if (rs.next() && rs.getInt(1) > 0) return true;
            }
        } catch (SQLException e) {
            // A failed query is logged and treated as no existing data, so the method returns
            // false and isNeeded goes on to request the wizard.
            System.err.println("⚠ Kunde inte kontrollera befintlig data: " + e.getMessage());
        }
        return false;
    }

    public void showAndWait() {
        // The theme is applied right before showing, after the constructor has built the scene,
        // and the call then blocks until the stage closes.
        se.syvolor.ledger.utils.ThemeManager.applyTheme(stage.getScene());
        stage.showAndWait();
    }
}
