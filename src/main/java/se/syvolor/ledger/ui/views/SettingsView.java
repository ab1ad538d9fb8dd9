/*
 * Builds the settings screen as a scrollable page holding a four-tab pane. It wires each control
 * to settings that are read and written through DatabaseManager, BackupService and LicenseManager.
 * The constructor builds every tab up front, so all form fields exist before refresh() runs.
 * refresh() then reloads the company and tax values on a background task and applies them on the
 * JavaFX thread. The reminder boxes, the language, the backup options and the bookkeeping method
 * (once confirmed) save as soon as they change, while the rest of the company and tax form waits
 * for the save button. SIE export and import, manual backups, scheduled backup tasks and restore
 * are all started from the Data tab.
 */
package se.syvolor.ledger.ui.views;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.services.BackupService;
import se.syvolor.ledger.services.LicenseManager;
import se.syvolor.ledger.ui.dialogs.AboutDialog;
import se.syvolor.ledger.ui.dialogs.RestoreFlow;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.SIEHandler;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Settings View - Live view with company information saved to DATABASE.
 */
public class SettingsView {

    /**
     * Holds the tab pane. The directory chooser and the restore flow also take their owner window
     * from its scene, so the view must be attached to a scene before those buttons are used.
     */
    private final VBox innerView;
    /**
     * Root node handed out by getView(). The SIE export and import file dialogs take their owner
     * window from this node's scene.
     */
    private final ScrollPane view;
    /**
     * The tab pane and the tabs are kept as fields so that showDataTab() can select the Data tab
     * after construction.
     */
    private TabPane tabPane;
    private Tab generalTab;
    private Tab dataTab;
    private Tab userLicenseTab;
    private Tab appearanceTab;

    // Company info fields
    private TextField nameField;
    /**
     * These text fields and nameField start empty. They are filled by refresh() from the company_*
     * and bank_account settings, and saveSettings() reads them back.
     */
    private TextField orgField;
    private TextField vatField;
    private TextField bgField;
    private TextField officeField;
    private TextField emailField;
    private TextField phoneField;
    private TextField bankAccountField;
    private TextField addressField;
    private TextField postalField;
    private TextField cityField;

    // Tax settings
    private ComboBox<String> declarationTypeCombo;
    /**
     * The combos hold localized display text, not stored codes. refresh(), saveSettings() and the
     * method handler convert between the two by comparing the selection with Lang.get results.
     */
    private ComboBox<String> vatPeriodCombo;
    private ComboBox<String> bookkeepingMethodCombo;
    /**
     * This checkbox is created after the method combo's action handler is installed, which is why
     * that handler tests it for null.
     */
    private CheckBox methodConfirmCheck;

    /**
     * True only while the method combo is being reverted in code. During that time the combo's
     * action handler returns at once instead of asking the user again.
     */
    private boolean suppressMethodWarning = false;

    /**
     * Each create*TabContent call runs right here, so every form field is assigned before the
     * constructor returns. The tax combos and checkboxes read their stored values now, but the
     * company text fields stay empty until refresh() is called.
     */
    public SettingsView() {
        VBox body = new VBox();

        // Header (scrolls with content)
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        Label title = new Label(Lang.get("settings.title"));
        title.getStyleClass().add("page-header-title");
        header.getChildren().add(title);

        // Content
        innerView = new VBox();
        innerView.getStyleClass().add("settings-content");
        innerView.setMaxWidth(Double.MAX_VALUE);

        // Create tab pane
        tabPane = new TabPane();
        tabPane.getStyleClass().add("settings-tabs");
        // Tabs cannot be closed, so the four tab fields stay in the pane and showDataTab() can
        // select dataTab.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // General tab - everyday configuration
        generalTab = new Tab(Lang.get("settings.tab.general"), createGeneralTabContent());

        // Data tab - backups and SIE/SIE1 exchange
        dataTab = new Tab(Lang.get("settings.tab.data"), createDataTabContent());

        // User & License tab - license
        userLicenseTab = new Tab(Lang.get("settings.tab.userLicense"), createUserLicenseTabContent());

        // Appearance tab - theme and language
        appearanceTab = new Tab(Lang.get("settings.tab.appearance"), createAppearanceTabContent());

        // The order in this call is the left-to-right order of the tabs.
        tabPane.getTabs().addAll(generalTab, dataTab, userLicenseTab, appearanceTab);

        innerView.getChildren().add(tabPane);
        // Lets the tab pane take any extra vertical space inside innerView.
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        body.getChildren().addAll(header, innerView);

        // The whole body, header included, sits inside the scroll pane, so the header scrolls away
        // with the content. fitToWidth together with the hidden horizontal bar stretches the
        // content to the viewport width instead of allowing sideways scrolling.
        view = new ScrollPane(body);
        view.setFitToWidth(true);
        view.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        view.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        view.getStyleClass().add("content-background");
    }

    /**
     * The "General" tab - company information and reminders.
     */
    private VBox createGeneralTabContent() {
        VBox content = new VBox();
        content.getStyleClass().add("settings-tab-content");

        VBox companySection = createCompanySection();
        VBox reminderSection = createReminderSection();

        // Company form first, reminder checkboxes below it.
        content.getChildren().addAll(companySection, reminderSection);
        return content;
    }

    /**
     * The "Data" tab - backup and restore, plus SIE/SIE1 exchange.
     */
    private VBox createDataTabContent() {
        VBox content = new VBox();
        content.getStyleClass().add("settings-tab-content");

        VBox backupSection = createBackupSection();
        VBox sieSection = createSieSection();

        // Backup and restore controls come before the SIE exchange section on this tab.
        content.getChildren().addAll(backupSection, sieSection);
        return content;
    }

    /**
     * The "User & License" tab - shows the license status from
     * {@link LicenseManager} and opens {@link AboutDialog} to manage it.
     */
    private VBox createUserLicenseTabContent() {
        VBox content = new VBox();
        content.getStyleClass().add("settings-tab-content");

        // --- LICENSE (copy is i18n; logic in LicenseManager) ---
        VBox licenseSection = new VBox();
        licenseSection.getStyleClass().add("settings-section");

        Label licTitle = new Label(Lang.get("settings.userLicense.title"));
        licTitle.getStyleClass().add("panel-title");

        Label licDesc = new Label(Lang.get("settings.userLicense.desc"));
        licDesc.setWrapText(true);
        licDesc.getStyleClass().add("text-muted");

        // Status reflects LicenseManager; refreshed after a possible change in
        // the dialog so it does not show stale information.
        Label licStatus = new Label(LicenseManager.getStatusDescription());
        licStatus.getStyleClass().add("label-bold");
        licStatus.setWrapText(true);

        Button licenseBtn = new Button(Lang.get("settings.userLicense.manageBtn"));
        licenseBtn.getStyleClass().add("btn-secondary");
        // showAndWait blocks until the dialog closes. The status label is re-read only after the
        // user is done, and only when the dialog reports that the license changed.
        licenseBtn.setOnAction(e -> {
            AboutDialog dialog = new AboutDialog();
            dialog.showAndWait();
            if (dialog.wasLicenseChanged()) {
                licStatus.setText(LicenseManager.getStatusDescription());
            }
        });

        // Hint about company-specific licensing
        Label companyHint = new Label(Lang.get("settings.userLicense.companyHint"));
        companyHint.getStyleClass().addAll("text-muted", "text-italic", "text-small");
        companyHint.setWrapText(true);

        licenseSection.getChildren().addAll(licTitle, licDesc, licStatus, licenseBtn, companyHint);

        content.getChildren().add(licenseSection);
        return content;
    }

    /**
     * Tab "Appearance" - theme (light/dark) and language.
     */
    private VBox createAppearanceTabContent() {
        VBox content = new VBox();
        content.getStyleClass().add("settings-tab-content");

        // --- Theme ---
        VBox themeSection = new VBox();
        themeSection.getStyleClass().add("settings-section");

        Label titleLabel = new Label(Lang.get("settings.appearance.title"));
        titleLabel.getStyleClass().add("panel-title");

        Label infoLabel = new Label(Lang.get("settings.appearance.themeDesc"));
        infoLabel.setWrapText(true);
        infoLabel.getStyleClass().add("text-muted");

        // Current theme
        Label currentLabel = new Label(Lang.get("settings.appearance.currentTheme",
            ThemeManager.isDarkMode() ? Lang.get("settings.appearance.themeDark") : Lang.get("settings.appearance.themeLight")));
        // The theme name is read once when the tab is built; nothing in this view updates it
        // later.
        currentLabel.getStyleClass().add("label-bold");

        Label tipLabel = new Label(Lang.get("settings.appearance.themeHint"));
        tipLabel.getStyleClass().addAll("text-muted", "text-italic", "text-small");
        tipLabel.setWrapText(true);

        themeSection.getChildren().addAll(titleLabel, infoLabel, currentLabel, tipLabel);

        // --- Language (Swedish and English) ---
        VBox langSection = new VBox();
        langSection.getStyleClass().add("settings-section");

        Label langTitle = new Label(Lang.get("settings.appearance.langTitle"));
        langTitle.getStyleClass().add("panel-title");

        Label langDesc = new Label(Lang.get("settings.appearance.langDesc"));
        langDesc.setWrapText(true);
        langDesc.getStyleClass().add("text-muted");

        // ISO code is only an internal value - the dropdown shows the native language
        // name so it is recognizable regardless of current UI language
        // (e.g. English shown as "English", not "en").
        ComboBox<String> langCombo = new ComboBox<>();
        // The handler below compares the selection against these two literal strings, so renaming
        // either one means changing that comparison as well.
        langCombo.getItems().addAll("Svenska", "English");
        // Any stored value other than "en" shows Svenska. That includes a missing setting, which
        // defaults to "sv".
        langCombo.setValue("en".equals(DatabaseManager.getSetting("language", "sv"))
            ? "English" : "Svenska");
        langCombo.setPrefWidth(220);
        // Save when the user chooses; the new language applies after a restart.
        langCombo.setOnAction(e -> {
            // Maps the display name back to a code and compares it with the stored one.
            // Re-selecting the language that is already saved writes nothing and shows no restart
            // notice.
            String code = "English".equals(langCombo.getValue()) ? "en" : "sv";
            String savedLang = DatabaseManager.getSetting("language", "sv");
            if (!code.equals(savedLang)) {
                DatabaseManager.saveSetting("language", code);
                Dialogs.info(Lang.get("settings.appearance.langRestartTitle"), null,
                    Lang.get("settings.appearance.langRestartContent"));
            }
        });

        Label langHint = new Label(Lang.get("settings.appearance.langHint"));
        langHint.getStyleClass().addAll("text-muted", "text-italic", "text-small");
        langHint.setWrapText(true);

        langSection.getChildren().addAll(langTitle, langDesc, langCombo, langHint);

        content.getChildren().addAll(themeSection, langSection);
        return content;
    }

    /**
     * Lays out the SIE4 export and import buttons and the SIE1 export button. Each button only
     * delegates to the matching method below.
     */
    private VBox createSieSection() {
        VBox section = new VBox();
        section.getStyleClass().add("settings-section");

        Label headerLabel = new Label(Lang.get("settings.sieHeader"));
        headerLabel.getStyleClass().add("panel-title");

        // SIE4 export
        Label exportLabel = new Label(Lang.get("importExport.sieTitle"));
        exportLabel.getStyleClass().add("label-bold");

        Label exportDesc = new Label(Lang.get("importExport.sieDesc"));
        exportDesc.setWrapText(true);
        exportDesc.getStyleClass().addAll("text-muted", "text-small");

        HBox exportButtonBox = new HBox();
        exportButtonBox.getStyleClass().add("wizard-buttons-bottom");
        exportButtonBox.setAlignment(Pos.CENTER_LEFT);

        Button exportBtn = new Button(Lang.get("importExport.exportBtn"));
        exportBtn.getStyleClass().add("btn-secondary");
        exportBtn.setOnAction(e -> exportSIE());

        Button importBtn = new Button(Lang.get("importExport.importBtn"));
        importBtn.getStyleClass().add("btn-secondary");
        importBtn.setOnAction(e -> importSIE());

        exportButtonBox.getChildren().addAll(exportBtn, importBtn);

        Separator separator = new Separator();

        // SIE1 export for a chosen year
        Label sie1Label = new Label(Lang.get("importExport.sie1Title"));
        sie1Label.getStyleClass().add("label-bold");

        Label sie1Desc = new Label(Lang.get("importExport.sie1Desc"));
        sie1Desc.setWrapText(true);
        sie1Desc.getStyleClass().addAll("text-muted", "text-small");

        Button sie1ExportBtn = new Button(Lang.get("importExport.exportSie1Btn"));
        sie1ExportBtn.getStyleClass().add("btn-secondary");
        sie1ExportBtn.setOnAction(e -> exportSIE1());

        section.getChildren().addAll(headerLabel,
            exportLabel, exportDesc, exportButtonBox,
            separator,
            sie1Label, sie1Desc, sie1ExportBtn);

        return section;
    }

    private void exportSIE() {
        // Builds the year choices from the current year back six years, newest first: seven
        // entries in all, with the current year preselected in the dialog.
        int currentYear = LocalDate.now().getYear();
        List<Integer> years = new ArrayList<>();
        for (int y = currentYear; y >= currentYear - 6; y--) {
            years.add(y);
        }

        Dialogs.valj(
            Lang.get("importExport.sieYearTitle"),
            Lang.get("importExport.sieYearHeader"),
            Lang.get("importExport.sieYearLabel"),
            currentYear, years
        ).ifPresent(year -> {
            // Choose save location
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Lang.get("importExport.exportFileTitle"));
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(Lang.get("importExport.exportFilter"), "*.se")
            );
            // The suggested file name includes the chosen year, so each year gets its own default
            // name.
            fileChooser.setInitialFileName("rbs_sie4_" + year + ".se");

            // showSaveDialog returns null when the user cancels. In that case nothing is exported
            // and no message appears.
            File file = fileChooser.showSaveDialog(view.getScene().getWindow());

            if (file != null) {
                try {
                    // Exports the full calendar year, from the first to the last day of the chosen
                    // year.
                    SIEHandler.exportSIE(
                        file,
                        LocalDate.of(year, 1, 1),
                        LocalDate.of(year, 12, 31)
                    );
                    Dialogs.info(Lang.get("importExport.exportSuccessTitle"),
                        Lang.get("importExport.exportSuccessHeader"),
                        Lang.get("importExport.exportSuccessContent", file.getName()));
                } catch (Exception ex) {
                    // Any exception from the export is turned into a readable message by
                    // ErrorHandler.friendly and shown through showError.
                    showError(Lang.get("importExport.exportError", ErrorHandler.friendly(ex)));
                }
            }
        });
    }

    /**
     * Export the chosen year to a SIE1 file.
     */
    private void exportSIE1() {
        int currentYear = LocalDate.now().getYear();
        List<Integer> years = new ArrayList<>();
        // Same seven-year list as in exportSIE: the current year first, then the six years before
        // it.
        for (int y = currentYear; y >= currentYear - 6; y--) years.add(y);

        Dialogs.valj(
            Lang.get("importExport.sie1YearTitle"),
            Lang.get("importExport.sie1YearHeader"),
            Lang.get("importExport.sie1YearLabel"),
            currentYear, years
        ).ifPresent(year -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Lang.get("importExport.sie1ExportFileTitle"));
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(
                    Lang.get("importExport.exportFilter"), "*.se")
            );
            fileChooser.setInitialFileName("rbs_sie1_" + year + ".se");

            File file = fileChooser.showSaveDialog(view.getScene().getWindow());
            if (file != null) {
                try {
                    // Unlike the SIE4 export, SIE1 export takes only the year; SIEHandler derives
                    // the period itself.
                    SIEHandler.exportSIE1(file, year);
                    Dialogs.info(Lang.get("importExport.sie1ExportSuccessTitle"),
                        Lang.get("importExport.sie1ExportSuccessHeader"),
                        Lang.get("importExport.sie1ExportSuccessContent", file.getName(), String.valueOf(year)));
                } catch (Exception ex) {
                    showError(Lang.get("importExport.sie1ExportError", ErrorHandler.friendly(ex)));
                }
            }
        });
    }

    private void importSIE() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Lang.get("importExport.importFileTitle"));
        // The open dialog offers both the .se and .si extensions, while the exports only offer
        // .se.
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(Lang.get("importExport.importFilter"), "*.se", "*.si")
        );

        File file = fileChooser.showOpenDialog(view.getScene().getWindow());

        if (file != null) {
            try {
                // The import runs synchronously on the JavaFX thread, so the window does not
                // respond until it returns. The returned count goes into the success message
                // together with the file name.
                int count = SIEHandler.importSIE(file);
                Dialogs.info(Lang.get("importExport.importSuccessTitle"),
                    Lang.get("importExport.importSuccessHeader"),
                    Lang.get("importExport.importSuccessContent", String.valueOf(count), file.getName()));
            } catch (Exception ex) {
                showError(Lang.get("importExport.importError", ErrorHandler.friendly(ex)));
            }
        }
    }

    /**
     * Common error path for the SIE actions: a fixed localized title, no header and the given
     * message.
     */
    private void showError(String message) {
        Dialogs.error(Lang.get("common.error"), null, message);
    }

    /**
     * Builds the company and tax form. The company text fields start empty for refresh() to fill,
     * while the three tax combos and the confirm box read their stored values right away.
     */
    private VBox createCompanySection() {
        VBox section = new VBox();
        section.getStyleClass().add("settings-section");

        Label headerLabel = new Label(Lang.get("settings.companyHeader"));
        headerLabel.getStyleClass().add("panel-title");

        // Form grid for company info
        GridPane grid = new GridPane();
        grid.getStyleClass().add("settings-grid");
        // Caps the form at 600 px wide, however wide the window is.
        grid.setMaxWidth(600);

        // Column constraints: label column fixed, field column flexible
        ColumnConstraints labelCol = new ColumnConstraints();
        // The label column gets at least 170 px, and the field column takes all remaining width up
        // to the grid's cap.
        labelCol.setMinWidth(170);
        labelCol.setPrefWidth(180);

        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(labelCol, fieldCol);

        // Company name
        nameField = new TextField();
        nameField.setPromptText(Lang.get("settings.prompt.name"));

        // Organization number
        orgField = new TextField();
        orgField.setPromptText(Lang.get("settings.prompt.org"));

        // VAT number
        vatField = new TextField();
        vatField.setPromptText(Lang.get("settings.prompt.vat"));

        // Bankgiro
        bgField = new TextField();
        bgField.setPromptText(Lang.get("settings.prompt.bg"));

        // Office
        officeField = new TextField();
        officeField.setPromptText(Lang.get("settings.prompt.office"));

        // Email
        emailField = new TextField();
        emailField.setPromptText(Lang.get("settings.prompt.email"));

        // Phone number
        phoneField = new TextField();
        phoneField.setPromptText(Lang.get("settings.prompt.phone"));

        // Bankkonto
        bankAccountField = new TextField();
        bankAccountField.setPromptText(Lang.get("settings.prompt.bankAccount"));
        bankAccountField.setPrefWidth(350);

        // Company address
        addressField = new TextField();
        addressField.setPromptText(Lang.get("settings.prompt.address"));

        postalField = new TextField();
        postalField.setPromptText(Lang.get("settings.prompt.postal"));

        cityField = new TextField();
        cityField.setPromptText(Lang.get("settings.prompt.city"));

        // Arrange on rows
        int row = 0;
        // row++ gives each addRow the next free row and then advances it. Inserting a field here
        // takes one line, and every later row shifts down automatically.
        grid.addRow(row++, new Label(Lang.get("settings.label.name")), nameField);
        grid.addRow(row++, new Label(Lang.get("settings.label.org")), orgField);
        grid.addRow(row++, new Label(Lang.get("settings.label.vat")), vatField);
        grid.addRow(row++, new Label(Lang.get("settings.label.bg")), bgField);
        grid.addRow(row++, new Label(Lang.get("settings.label.office")), officeField);
        grid.addRow(row++, new Label(Lang.get("settings.label.email")), emailField);
        grid.addRow(row++, new Label(Lang.get("settings.label.phone")), phoneField);
        grid.addRow(row++, new Label(Lang.get("settings.label.bankAccount")), bankAccountField);

        // --- Kontaktadress ---
        grid.add(new Separator(), 0, row++, 2, 1);

        Label addressHeaderLabel = new Label(Lang.get("settings.addressHeader"));
        addressHeaderLabel.getStyleClass().add("hint-purple");
        // Section headers and separators span both columns (column span 2, row span 1), so they
        // run across labels and fields.
        grid.add(addressHeaderLabel, 0, row++, 2, 1);

        grid.addRow(row++, new Label(Lang.get("settings.label.address")), addressField);
        grid.addRow(row++, new Label(Lang.get("settings.label.postal")), postalField);
        grid.addRow(row++, new Label(Lang.get("settings.label.city")), cityField);

        // --- Tax settings ---
        grid.add(new Separator(), 0, row++, 2, 1);

        Label taxHeaderLabel = new Label(Lang.get("settings.declHeader"));
        taxHeaderLabel.getStyleClass().add("hint-purple");
        grid.add(taxHeaderLabel, 0, row++, 2, 1);

        // Declaration type
        declarationTypeCombo = new ComboBox<>();
        declarationTypeCombo.getItems().addAll(
            Lang.get("settings.declType.simplified"),
            Lang.get("settings.declType.full")
        );
        declarationTypeCombo.setPrefWidth(350);
        // Only the stored code "arsbokslut" selects the full option. Any other value, including
        // the default "forenklat", shows the simplified one.
        String savedDeclType = DatabaseManager.getSetting("declaration_type", "forenklat");
        declarationTypeCombo.setValue(
            "arsbokslut".equals(savedDeclType) ? Lang.get("settings.declType.full") : Lang.get("settings.declType.simplified")
        );

        // Hint for declaration type
        Label declTypeHint = new Label(Lang.get("settings.declHint"));
        declTypeHint.getStyleClass().addAll("text-muted", "text-italic");
        declTypeHint.setWrapText(true);

        grid.addRow(row++, new Label(Lang.get("settings.label.declType")), declarationTypeCombo);
        // Hints go only in column 1, so each one sits under the field it describes rather than
        // under its label.
        grid.add(declTypeHint, 1, row++);

        // VAT period
        vatPeriodCombo = new ComboBox<>();
        vatPeriodCombo.getItems().addAll(
            Lang.get("settings.vatPeriod.monthly"),
            Lang.get("settings.vatPeriod.quarterly"),
            Lang.get("settings.vatPeriod.yearly"),
            Lang.get("settings.vatPeriod.unknown")
        );
        vatPeriodCombo.setPrefWidth(350);
        String savedVatPeriod = DatabaseManager.getSetting("vat_period", "unknown");
        // Stored values other than the three known codes fall to the default branch and show the
        // unknown option. refresh() uses the same mapping.
        switch (savedVatPeriod) {
            case "monthly" -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.monthly"));
            case "quarterly" -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.quarterly"));
            case "yearly" -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.yearly"));
            default -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.unknown"));
        }

        // Hint for VAT period
        Label vatPeriodHint = new Label(Lang.get("settings.vatPeriodHint"));
        vatPeriodHint.getStyleClass().addAll("text-muted", "text-italic");
        vatPeriodHint.setWrapText(true);

        grid.addRow(row++, new Label(Lang.get("settings.label.vatPeriod")), vatPeriodCombo);
        grid.add(vatPeriodHint, 1, row++);

        // Bookkeeping method (invoicing vs cash method)
        bookkeepingMethodCombo = new ComboBox<>();
        bookkeepingMethodCombo.getItems().addAll(
            Lang.get("settings.method.invoice"),
            Lang.get("settings.method.cash")
        );
        bookkeepingMethodCombo.setPrefWidth(350);
        // Only the stored code "KONTANT" selects cash. Anything else, including a missing setting
        // that defaults to "FAKTURERING", shows the invoice method.
        String savedMethod = DatabaseManager.getSetting("bookkeeping_method", "FAKTURERING");
        bookkeepingMethodCombo.setValue(
            "KONTANT".equals(savedMethod) ? Lang.get("settings.method.cash") : Lang.get("settings.method.invoice")
        );

        // Warning when the user tries to switch method. Canceling = revert,
        // switching is implicit confirmation of the choice (stored as
        // bookkeeping_method_confirmed).
        bookkeepingMethodCombo.setOnAction(e -> {
            // Returns at once during the programmatic revert below, so setValue there does not
            // prompt again.
            if (suppressMethodWarning) return;
            boolean toCash = Lang.get("settings.method.cash").equals(bookkeepingMethodCombo.getValue());
            String newMethod = toCash ? "KONTANT" : "FAKTURERING";
            // The reference is the stored setting, not the combo's previous value. Choosing the
            // method that is already saved returns without a dialog and writes nothing.
            String currentMethod = DatabaseManager.getSetting("bookkeeping_method", "FAKTURERING");
            if (newMethod.equals(currentMethod)) return;

            // The message key depends on the direction of the switch: one text for switching to
            // cash, another for switching to invoice.
            boolean confirmed = Dialogs.confirm(
                Lang.get("settings.methodSwitchTitle"),
                null,
                Lang.get(toCash ? "settings.methodSwitchToCash" : "settings.methodSwitchToInvoice")
            );

            if (!confirmed) {
                // Revert without triggering the listener
                suppressMethodWarning = true;
                // Restores the combo to the stored method, the same mapping used at build time, so
                // the screen again matches the database.
                bookkeepingMethodCombo.setValue(
                    "KONTANT".equals(currentMethod) ? Lang.get("settings.method.cash") : Lang.get("settings.method.invoice")
                );
                suppressMethodWarning = false;
            } else {
                // Saved immediately (the other fields in the form are saved
                // with the save button)
                DatabaseManager.saveSetting("bookkeeping_method", newMethod);
                DatabaseManager.saveSetting("bookkeeping_method_confirmed", "true");
                // Keeps the checkbox in step with the flag just written. The null check covers
                // this handler running before the checkbox below exists.
                if (methodConfirmCheck != null) methodConfirmCheck.setSelected(true);
            }
        });

        Label methodHint = new Label(Lang.get("settings.methodHint"));
        methodHint.getStyleClass().addAll("text-muted", "text-italic");
        methodHint.setWrapText(true);

        // Explicit confirmation - the user actively confirms the accounting method.
        methodConfirmCheck = new CheckBox(Lang.get("settings.methodConfirmCheck"));
        // Only the exact string "true" counts as confirmed; a missing setting defaults to "false".
        methodConfirmCheck.setSelected("true".equals(
            DatabaseManager.getSetting("bookkeeping_method_confirmed", "false")));
        methodConfirmCheck.setWrapText(true);

        grid.addRow(row++, new Label(Lang.get("settings.label.method")), bookkeepingMethodCombo);
        grid.add(methodHint, 1, row++);
        grid.add(methodConfirmCheck, 1, row++);

        // Save button
        Button saveBtn = new Button(Lang.get("settings.saveBtn"));
        saveBtn.getStyleClass().add("btn-green");
        // This button saves only the company, tax, method and confirmation values. The reminder,
        // language and backup settings have already been saved as they changed.
        saveBtn.setOnAction(e -> saveSettings());

        section.getChildren().addAll(headerLabel, grid, saveBtn);
        return section;
    }

    /**
     * Reminder section - every item is informational and can be turned off.
     * Checkbox settings are saved immediately.
     */
    private VBox createReminderSection() {
        VBox section = new VBox();
        section.getStyleClass().add("settings-section");

        Label headerLabel = new Label(Lang.get("settings.remindersTitle"));
        headerLabel.getStyleClass().add("section-title");

        Label hint = new Label(Lang.get("settings.remindersDesc"));
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");

        // Help functions default ON; only an explicit "false" turns them off
        CheckBox overdueCb = new CheckBox(Lang.get("settings.reminder.overdue"));
        overdueCb.setSelected(!"false".equals(
            DatabaseManager.getSetting("reminder_overdue_invoices", "true")));
        // The listener writes "true" or "false" on every toggle, so once the user has touched the
        // box its key holds one of those two strings.
        overdueCb.selectedProperty().addListener((o, ov, nv) ->
            DatabaseManager.saveSetting("reminder_overdue_invoices", nv.toString()));

        // The other four boxes follow the same pattern: read with a default of "true", and save on
        // every change, each under its own reminder_* key.
        CheckBox recurringCb = new CheckBox(Lang.get("settings.reminder.recurring"));
        recurringCb.setSelected(!"false".equals(
            DatabaseManager.getSetting("reminder_recurring_invoices", "true")));
        recurringCb.selectedProperty().addListener((o, ov, nv) ->
            DatabaseManager.saveSetting("reminder_recurring_invoices", nv.toString()));

        CheckBox vatCb = new CheckBox(Lang.get("settings.reminder.vat"));
        vatCb.setSelected(!"false".equals(
            DatabaseManager.getSetting("reminder_vat_declaration", "true")));
        vatCb.selectedProperty().addListener((o, ov, nv) ->
            DatabaseManager.saveSetting("reminder_vat_declaration", nv.toString()));

        CheckBox healthCb = new CheckBox(Lang.get("settings.reminder.health"));
        healthCb.setSelected(!"false".equals(
            DatabaseManager.getSetting("reminder_economic_health", "true")));
        healthCb.selectedProperty().addListener((o, ov, nv) ->
            DatabaseManager.saveSetting("reminder_economic_health", nv.toString()));

        CheckBox yearEndCb = new CheckBox(Lang.get("settings.reminder.yearEnd"));
        yearEndCb.setSelected(!"false".equals(
            DatabaseManager.getSetting("reminder_year_end", "true")));
        yearEndCb.selectedProperty().addListener((o, ov, nv) ->
            DatabaseManager.saveSetting("reminder_year_end", nv.toString()));

        VBox checks = new VBox();
        checks.getStyleClass().add("settings-checkboxes");
        // The five boxes appear in this order, one per line in the VBox.
        checks.getChildren().addAll(overdueCb, recurringCb, vatCb, healthCb, yearEndCb);

        section.getChildren().addAll(headerLabel, hint, checks);
        return section;
    }

    /**
     * Backup section - backup folder, automatic backup, scheduled task,
     * manual backup and restore.
     */
    private VBox createBackupSection() {
        VBox section = new VBox();
        section.getStyleClass().add("settings-section");

        Label headerLabel = new Label(Lang.get("settings.backupHeader"));
        headerLabel.getStyleClass().add("panel-title");

        Label infoLabel = new Label(Lang.get("settings.backupDesc"));
        infoLabel.getStyleClass().addAll("text-muted", "text-small");
        infoLabel.setWrapText(true);

        // 1. KONTROLLERA om auto-backup är aktiverad
        CheckBox autoBackupCheck = new CheckBox(Lang.get("settings.autoBackupCheck"));
        // Shows the BackupService state at build time; the checkbox's action handler writes each
        // change back.
        autoBackupCheck.setSelected(BackupService.isAutoBackupEnabled());

        // Varning om auto-backup är AV.
        Label autoOffWarning = new Label(Lang.get("settings.backupOffHint"));
        autoOffWarning.getStyleClass().addAll("text-warning", "text-italic");
        autoOffWarning.setWrapText(true);

        // Varning om auto-backup är PÅ men ingen mapp är vald.
        Label noFolderWarning = new Label(Lang.get("settings.backupNoFolderWarn"));
        noFolderWarning.getStyleClass().addAll("text-error", "text-italic");
        noFolderWarning.setWrapText(true);

        // Uppdatera båda varningarnas synlighet: den vanliga-av-varningen visas
        // bara när auto-backup är av, och den röda visas bara när auto-backup är
        // på OCH ingen mapp är vald. Aldrig båda samtidigt.
        Runnable updateWarning = () -> {
            // For example, checked with no folder shows only the red warning, and unchecked shows
            // only the off warning. setManaged mirrors setVisible so a hidden label takes no
            // layout space.
            boolean on = autoBackupCheck.isSelected();
            boolean hasFolder = BackupService.isConfigured();
            autoOffWarning.setVisible(!on);
            autoOffWarning.setManaged(!on);
            noFolderWarning.setVisible(on && !hasFolder);
            noFolderWarning.setManaged(on && !hasFolder);
        };
        // Runs once at build so the warnings match the stored state. It runs again after the
        // checkbox changes and after a folder is chosen.
        updateWarning.run();
        autoBackupCheck.setOnAction(e -> {
            BackupService.setAutoBackupEnabled(autoBackupCheck.isSelected());
            updateWarning.run();
        });

        // 2. VÄLJ SÖKVÄGEN
        Label backupPathLabel = new Label(Lang.get("settings.backupPathLabel"));
        backupPathLabel.getStyleClass().add("label-bold");

        String currentPath = BackupService.getBackupPath();
        // An empty path means no folder is configured: the label shows a placeholder in muted
        // style instead of a path in success style.
        Label currentPathLabel = new Label(currentPath.isEmpty() ? Lang.get("settings.backupNotConfigured") : currentPath);
        currentPathLabel.getStyleClass().add(currentPath.isEmpty() ? "text-muted" : "text-success");
        currentPathLabel.setWrapText(true);

        // Visar vart backupen faktiskt landar (getBackupUnitPath). Dolt tills
        // en sökväg är vald.
        Label targetPathLabel = new Label();
        targetPathLabel.getStyleClass().addAll("text-muted", "text-small");
        targetPathLabel.setWrapText(true);
        Runnable updateTargetPath = () -> {
            // An empty target hides the label and removes it from layout. Otherwise it shows the
            // localized text with the target path inserted.
            String target = BackupService.getBackupUnitPath();
            targetPathLabel.setText(target.isEmpty() ? "" : Lang.get("settings.backupTargetLabel", target));
            targetPathLabel.setVisible(!target.isEmpty());
            targetPathLabel.setManaged(!target.isEmpty());
        };
        updateTargetPath.run();

        Button choosePathBtn = new Button(Lang.get("settings.choosePathBtn"));
        choosePathBtn.getStyleClass().add("btn-secondary");
        choosePathBtn.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle(Lang.get("settings.backupChooserTitle"));

            // Set initial directory if path exists
            if (!BackupService.getBackupPath().isEmpty()) {
                File initialDir = new File(BackupService.getBackupPath());
                if (initialDir.isDirectory()) {
                    dc.setInitialDirectory(initialDir);
                }
            }

            // showDialog returns null on cancel, and then nothing below runs.
            File selectedDir = dc.showDialog(innerView.getScene().getWindow());
            if (selectedDir != null) {
                // Stores the absolute path, then reads it back from BackupService for the label,
                // so the label shows what the service holds.
                BackupService.setBackupPath(selectedDir.getAbsolutePath());
                currentPathLabel.setText(BackupService.getBackupPath());
                // Swaps the muted style for the success style. The contains check keeps
                // "text-success" from being added twice when a folder is chosen again.
                currentPathLabel.getStyleClass().removeAll("text-muted");
                if (!currentPathLabel.getStyleClass().contains("text-success")) {
                    currentPathLabel.getStyleClass().add("text-success");
                }
                // Both helpers run again because a folder now exists: the red no-folder warning
                // can clear and the target path appears.
                updateWarning.run();
                updateTargetPath.run();

                // Path changed - if a scheduled task exists it is
                // regenerated against the new path.
                if (BackupService.isWindowsTaskCreated()) {
                    // createWindowsTask() returns null on success, "DEV" when scheduling is
                    // skipped, or an error text. Here each result is only logged to the console,
                    // and no dialog is shown.
                    String taskErr = BackupService.createWindowsTask();
                    if (taskErr == null) {
                        System.out.println("✔ Backup task regenerated for new path");
                    } else if ("DEV".equals(taskErr)) {
                        System.out.println("ℹ Windows task skipped in DEV mode (scheduling requires the installed RBS.exe)");
                    } else {
                        System.err.println("⚠ Could not regenerate task: " + taskErr);
                    }
                }
            }
        });

        // 3. AUTO-BACKUP SETTINGS
        // Antal lokala backuper att spara (1–50).
        HBox keepRow = new HBox();
        keepRow.getStyleClass().add("dialog-section");
        keepRow.setAlignment(Pos.CENTER_LEFT);

        Label keepLabel = new Label(Lang.get("settings.keepLabel"));

        // Allowed range is 1 to 50, starting from the stored keep count.
        Spinner<Integer> keepSpinner = new Spinner<>(1, 50, BackupService.getKeepCount());
        keepSpinner.setPrefWidth(80);
        // Every spinner step is saved immediately, so clicking from 5 up to 8 writes 6, 7 and 8 in
        // turn.
        keepSpinner.valueProperty().addListener((o, old, val) -> BackupService.setKeepCount(val));

        Label keepSuffix = new Label(Lang.get("settings.keepSuffix"));

        keepRow.getChildren().addAll(keepLabel, keepSpinner, keepSuffix);

        // Schemalägg backup med Windows Schemaläggaren
        CheckBox createTaskCheck = new CheckBox(Lang.get("settings.taskCheck"));
        createTaskCheck.setSelected(BackupService.isWindowsTaskCreated());

        // Tid för backup (bara synlig om schemaläggning är på)
        HBox timeRow = new HBox();
        timeRow.getStyleClass().add("dialog-section");
        timeRow.setAlignment(Pos.CENTER_LEFT);

        Label timeLabel = new Label(Lang.get("settings.taskTimeLabel"));

        // The hour spinner covers 0 to 23 and the minute spinner 0 to 59, both starting from the
        // stored task time.
        Spinner<Integer> hourSpinner = new Spinner<>(0, 23, BackupService.getTaskHour());
        hourSpinner.setPrefWidth(70);

        Label colon = new Label(":");
        Spinner<Integer> minuteSpinner = new Spinner<>(0, 59, BackupService.getTaskMinute());
        minuteSpinner.setPrefWidth(70);

        Button updateTimeBtn = new Button(Lang.get("settings.updateTimeBtn"));
        updateTimeBtn.getStyleClass().add("btn-secondary");
        updateTimeBtn.setOnAction(e -> {
            // Formats the time as zero-padded HH:mm; for example, hour 7 and minute 5 give
            // "07:05".
            String newTime = String.format("%02d:%02d", hourSpinner.getValue(), minuteSpinner.getValue());
            // Re-creates the task at the new time. On failure, showTaskCreationFailed chooses
            // between a plain warning and the offer to restart as administrator.
            String err = BackupService.createWindowsTask(newTime);
            if (err == null) {
                Dialogs.info(null, Lang.get("settings.timeUpdatedHeader"),
                    Lang.get("settings.timeUpdatedContent", newTime));
            } else {
                showTaskCreationFailed(err);
            }
        });

        timeRow.getChildren().addAll(timeLabel, hourSpinner, colon, minuteSpinner, updateTimeBtn);
        // The time row is shown and laid out only while the task checkbox is checked; the checkbox
        // handler keeps this in step afterwards.
        timeRow.setVisible(createTaskCheck.isSelected());
        timeRow.setManaged(createTaskCheck.isSelected());

        createTaskCheck.setOnAction(e -> {
            timeRow.setVisible(createTaskCheck.isSelected());
            timeRow.setManaged(createTaskCheck.isSelected());

            if (createTaskCheck.isSelected()) {
                // Without a backup folder no task is created. The box is unchecked again and the
                // time row hidden, undoing the two lines above.
                if (BackupService.getBackupPath().isEmpty()) {
                    Dialogs.warn(null, Lang.get("settings.noPathHeader"), Lang.get("settings.noPathContent"));
                    createTaskCheck.setSelected(false);
                    timeRow.setVisible(false);
                    timeRow.setManaged(false);
                    return;
                }

                String chosenTime = String.format("%02d:%02d", hourSpinner.getValue(), minuteSpinner.getValue());
                // Uses the spinner values as they stand, so the time shown before checking the box
                // is the time that gets scheduled.
                String err = BackupService.createWindowsTask(chosenTime);
                if (err == null) {
                    Dialogs.info(null, Lang.get("settings.taskCreatedHeader"),
                        Lang.get("settings.taskCreatedContent", chosenTime));
                } else {
                    // On failure the checkbox and time row are reverted before the error dialog
                    // opens, so the screen does not claim that a task exists.
                    createTaskCheck.setSelected(false);
                    timeRow.setVisible(false);
                    timeRow.setManaged(false);
                    showTaskCreationFailed(err);
                }
            } else {
                // Unchecking removes the task without any confirmation or message.
                BackupService.removeWindowsTask();
            }
        });

        // 4. SENASTE BACKUP
        Label lastBackupLabel = new Label(Lang.get("settings.lastBackup", BackupService.getLastBackupTimestamp()));
        // The last-backup text is read once here and refreshed only when a manual backup task
        // succeeds.
        lastBackupLabel.getStyleClass().add("text-muted");

        // 5. ENKEL MANUELL BACKUP-KNAPP
        Button backupNowBtn = new Button(Lang.get("settings.backupNowBtn"));
        backupNowBtn.getStyleClass().add("btn-green");
        backupNowBtn.setOnAction(e -> {
            // Without a backup folder no task starts, and the button stays enabled.
            if (BackupService.getBackupPath().isEmpty()) {
                Dialogs.warn(null, Lang.get("settings.noPathSelectedHeader"),
                    Lang.get("settings.noPathSelectedContent"));
                return;
            }

            // Inaktivera knapp medan backup körs
            backupNowBtn.setDisable(true);
            // The button is disabled and relabeled before the task starts, and both the success
            // and failure handlers restore it, so a second click cannot start another backup while
            // one runs.
            backupNowBtn.setText(Lang.get("settings.backingUp"));

            Task<BackupService.BackupResult> backupTask = new Task<>() {
                @Override
                protected BackupService.BackupResult call() {
                    // call() runs on the background thread, so it only calls performBackup and
                    // touches no controls.
                    return BackupService.performBackup();
                }
            };

            // Task event handlers run on the JavaFX thread, so updating the button, label and
            // dialogs here is allowed.
            backupTask.setOnSucceeded(ev -> {
                BackupService.BackupResult result = backupTask.getValue();
                backupNowBtn.setDisable(false);
                backupNowBtn.setText(Lang.get("settings.backupNowBtn"));
                lastBackupLabel.setText(Lang.get("settings.lastBackup", BackupService.getLastBackupTimestamp()));
                // Three outcomes. Success with missing attachments shows a warning, success alone
                // shows info, and anything else shows an error. With missing files a and b, the
                // count is "2" and join yields "a", newline, bullet, "b".
                if (result.success && result.harVarningar()) {
                    // Backupen sparades - men bilagor saknades. Visa listan
                    // över saknade bilagor som en varning.
                    Dialogs.warn(Lang.get("settings.backupDoneWarnTitle"), null,
                        Lang.get("settings.backupMissingAttachments", String.valueOf(result.saknadeBilagor.size()),
                            String.join("\n  • ", result.saknadeBilagor)));
                } else if (result.success) {
                    Dialogs.info(Lang.get("settings.backupDoneTitle"), null, result.message);
                } else {
                    Dialogs.error(Lang.get("settings.backupFailedTitle"), null, result.message);
                }
            });

            // If call() throws, only the button is restored. No dialog is shown and the
            // last-backup label keeps its old text.
            backupTask.setOnFailed(ev -> {
                backupNowBtn.setDisable(false);
                backupNowBtn.setText(Lang.get("settings.backupNowBtn"));
            });

            Thread thread = new Thread(backupTask);
            // A daemon thread does not keep the JVM running if the application exits during a
            // backup.
            thread.setDaemon(true);
            thread.start();
        });

        Label manualHint = new Label(Lang.get("settings.backupTip"));
        manualHint.getStyleClass().addAll("text-muted", "text-small");
        manualHint.setWrapText(true);

        // SEPARAT SEKTION: ÅTERSTÄLL FRÅN BACKUP
        Separator restoreSep = new Separator();

        Label restoreHeader = new Label(Lang.get("settings.restoreHeader"));
        restoreHeader.getStyleClass().add("label-bold");

        Label restoreInfoLabel = new Label(Lang.get("settings.restoreDesc"));
        restoreInfoLabel.getStyleClass().addAll("text-muted", "text-small");
        restoreInfoLabel.setWrapText(true);

        Button restoreBtn = new Button(Lang.get("settings.restoreBtn"));
        restoreBtn.getStyleClass().add("btn-secondary");
        // The restore wizard itself lives in RestoreFlow; this view only supplies the owner
        // window.
        restoreBtn.setOnAction(e -> handleRestore());

        // The order of the children is the top-to-bottom display order, with the auto-backup
        // warnings placed directly under their checkbox.
        section.getChildren().addAll(
            headerLabel,
            infoLabel,
            backupPathLabel,
            currentPathLabel,
            choosePathBtn,
            targetPathLabel,
            new Separator(),
            autoBackupCheck,
            autoOffWarning,
            noFolderWarning,
            keepRow,
            createTaskCheck,
            timeRow,
            new Separator(),
            lastBackupLabel,
            backupNowBtn,
            manualHint,
            restoreSep,
            restoreHeader,
            restoreInfoLabel,
            restoreBtn
        );

        return section;
    }

    /**
     * Visa fel vid schemaläggning. I DEV-läge eller utanför den installerade
     * RBS.exe: rent besked utan knappar. I installerad exe: erbjud omstart som
     * administratör, som bara utförs efter tydligt godkännande.
     */
    private void showTaskCreationFailed(String error) {
        // A "DEV" result, or a run outside the installed exe, gets a plain warning and returns.
        // Only an installed exe reaches the restart offer.
        if ("DEV".equals(error) || !BackupService.isInstalledExe()) {
            Dialogs.warn(null, Lang.get("settings.taskFailedHeader"),
                Lang.get("settings.taskNeedsInstalled"));
            return;
        }

        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(Lang.get("settings.taskFailedHeader"));
        alert.setHeaderText(Lang.get("settings.taskFailedHeader"));
        String msg = Lang.get("settings.taskFailedAdmin");
        // The detail line is added only when the error text has content, and it is trimmed first.
        if (error != null && !error.isBlank()) {
            msg += "\n\n" + Lang.get("settings.taskFailedDetail", error.trim());
        }
        alert.setContentText(msg);

        ButtonType restart = new ButtonType(Lang.get("settings.taskRestartAdmin"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        // setAll replaces the alert's default buttons, so only restart and cancel are offered.
        alert.getButtonTypes().setAll(restart, cancel);

        java.util.Optional<ButtonType> choice = Dialogs.show(alert);
        // Closing the alert without a button gives an empty Optional, which orElse treats as
        // cancel. Only the restart button goes on.
        if (choice.orElse(cancel) == restart) {
            // Startar appen igen som administratör; avsluta denna instans om det lyckades.
            if (BackupService.restartAsAdmin()) {
                // This instance exits only when restartAsAdmin reports success; otherwise the app
                // keeps running.
                Platform.exit();
            }
        }
    }

    /** Restore wizard - delegated to RestoreFlow. */
    private void handleRestore() {
        // Takes the owner window from innerView's scene, so the view must be shown before restore
        // is used.
        RestoreFlow.run(innerView.getScene().getWindow());
    }

    /**
     * Refresh/load data from database
     */
    public void refresh() {
        Task<String[]> dbTask = new Task<>() {
            @Override
            protected String[] call() {
                // The array order is the contract with the success handler below, which reads
                // indexes 0 to 12 in the same order. The defaults "1930", "forenklat" and
                // "unknown" match those used when saving and building the form.
                return new String[]{
                    DatabaseManager.getSetting("company_name", ""),
                    DatabaseManager.getSetting("company_org", ""),
                    DatabaseManager.getSetting("company_vat", ""),
                    DatabaseManager.getSetting("company_bg", ""),
                    DatabaseManager.getSetting("company_office", ""),
                    DatabaseManager.getSetting("company_email", ""),
                    DatabaseManager.getSetting("company_phone", ""),
                    DatabaseManager.getSetting("bank_account", "1930"),
                    DatabaseManager.getSetting("company_address", ""),
                    DatabaseManager.getSetting("company_postal", ""),
                    DatabaseManager.getSetting("company_city", ""),
                    DatabaseManager.getSetting("declaration_type", "forenklat"),
                    DatabaseManager.getSetting("vat_period", "unknown")
                };
            }
        };

        dbTask.setOnSucceeded(e -> {
            // Runs on the JavaFX thread after the reads finish. Any text typed into these fields
            // since the last load is overwritten.
            String[] values = dbTask.getValue();
            nameField.setText(values[0]);
            orgField.setText(values[1]);
            vatField.setText(values[2]);
            bgField.setText(values[3]);
            officeField.setText(values[4]);
            emailField.setText(values[5]);
            phoneField.setText(values[6]);
            bankAccountField.setText(values[7]);
            addressField.setText(values[8]);
            postalField.setText(values[9]);
            cityField.setText(values[10]);

            // Update tax settings
            declarationTypeCombo.setValue(
                "arsbokslut".equals(values[11]) ? Lang.get("settings.declType.full") : Lang.get("settings.declType.simplified")
            );
            // Same code-to-label mapping as in createCompanySection. The bookkeeping method and
            // its confirm box are not reloaded here and keep the values read at build time.
            switch (values[12]) {
                case "monthly" -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.monthly"));
                case "quarterly" -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.quarterly"));
                case "yearly" -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.yearly"));
                default -> vatPeriodCombo.setValue(Lang.get("settings.vatPeriod.unknown"));
            }
            System.out.println("✔ Settings loaded from database");
        });

        dbTask.setOnFailed(e -> {
            // A failed load is only logged; the fields keep whatever they showed before.
            System.err.println("Error loading settings: " + dbTask.getException().getMessage());
        });

        Thread dbThread = new Thread(dbTask);
        // Daemon, so a slow database read does not keep the JVM running on exit.
        dbThread.setDaemon(true);
        dbThread.start();
    }

    /**
     * Save settings to database
     */
    private void saveSettings() {
        // Every value is trimmed. The postal code additionally loses every non-digit, so "123 45"
        // is stored as "12345".
        String name = nameField.getText().trim();
        String org = orgField.getText().trim();
        String vat = vatField.getText().trim();
        String bg = bgField.getText().trim();
        String office = officeField.getText().trim();
        String email = emailField.getText().trim();
        String phone = phoneField.getText().trim();
        String bankAccount = bankAccountField.getText().trim();
        String address = addressField.getText().trim();
        // Postnummer sparas med enbart siffror
        String postal = postalField.getText().trim().replaceAll("[^0-9]", "");
        String city = cityField.getText().trim();

        // Validera bankkonto (om angivet måste det vara numeriskt)
        if (!bankAccount.isEmpty()) {
            try {
                // parseInt accepts an optional sign and digits within int range. "1930" passes,
                // while "19 30" or "12345678901" fail, and a failure stops the whole save before
                // any setting is written.
                Integer.parseInt(bankAccount);
            } catch (NumberFormatException e) {
                Dialogs.error(null, null,
                    Lang.get("settings.errorBankAccount"));
                return;
            }
        }

        // Save to DATABASE
        DatabaseManager.saveSetting("company_name", name);
        DatabaseManager.saveSetting("company_org", org);
        DatabaseManager.saveSetting("company_vat", vat);
        DatabaseManager.saveSetting("company_bg", bg);
        DatabaseManager.saveSetting("company_office", office);
        DatabaseManager.saveSetting("company_email", email);
        DatabaseManager.saveSetting("company_phone", phone);
        DatabaseManager.saveSetting("company_address", address);
        DatabaseManager.saveSetting("company_postal", postal);
        DatabaseManager.saveSetting("company_city", city);
        // An empty bank account is stored as "1930", the same default refresh() shows, so this
        // setting is not saved empty.
        DatabaseManager.saveSetting("bank_account", bankAccount.isEmpty() ? "1930" : bankAccount);

        // Save tax settings (internal codes remain stable + user-friendly name)
        DatabaseManager.saveSetting("declaration_type",
            declarationTypeCombo.getValue().equals(Lang.get("settings.declType.simplified")) ?
            "forenklat" : "arsbokslut");

        // Declaration type above stores "forenklat" only for the simplified label and "arsbokslut"
        // otherwise. Here any VAT label other than the three known ones, including the unknown
        // option, is stored as "unknown".
        String vatPeriod = vatPeriodCombo.getValue();
        String vatPeriodCode;
        if (vatPeriod.equals(Lang.get("settings.vatPeriod.monthly"))) vatPeriodCode = "monthly";
        else if (vatPeriod.equals(Lang.get("settings.vatPeriod.quarterly"))) vatPeriodCode = "quarterly";
        else if (vatPeriod.equals(Lang.get("settings.vatPeriod.yearly"))) vatPeriodCode = "yearly";
        else vatPeriodCode = "unknown";
        DatabaseManager.saveSetting("vat_period", vatPeriodCode);

        // Bokföringsmetod. Om metoden ändras här tolkas det som (bekräftad)
        // användning; om samma som tidigare sparas även den explicita
        // bekräftelsen om användaren bockat i rutan.
        String previousMethod = DatabaseManager.getSetting("bookkeeping_method", "FAKTURERING");
        String methodCode = bookkeepingMethodCombo.getValue().equals(Lang.get("settings.method.cash")) ? "KONTANT" : "FAKTURERING";
        // This write must come after previousMethod is read above. In the other order, every save
        // would compare against the new value and see the method as unchanged.
        DatabaseManager.saveSetting("bookkeeping_method", methodCode);
        // The flag becomes "true" when the method differs from the stored one or the box is
        // checked. This method never writes "false", so unchecking the box and saving leaves an
        // earlier "true" in place.
        if (!methodCode.equals(previousMethod) || methodConfirmCheck.isSelected()) {
            DatabaseManager.saveSetting("bookkeeping_method_confirmed", "true");
        }

        // The confirmation appears only after all settings are written; the earlier bank account
        // check is the only path that stops the save.
        Dialogs.info(Lang.get("settings.savedTitle"), null, Lang.get("settings.savedContent"));

        System.out.println("✔ Company settings saved");
    }

    public ScrollPane getView() {
        return view;
    }

    /**
     * Open Settings directly at the Data tab (backup + SIE/SIE1).
     */
    public void showDataTab() {
        // Guards against being called before the tabs exist; after construction both fields are
        // set, and the Data tab becomes the selected one.
        if (tabPane != null && dataTab != null) {
            tabPane.getSelectionModel().select(dataTab);
        }
    }
}
