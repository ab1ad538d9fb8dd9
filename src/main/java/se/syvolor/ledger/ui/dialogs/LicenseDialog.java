/*
 * Shows license status and activation in one modal window, with two modes chosen at construction.
 * In normal mode it shows either the licensed name or the remaining trial days with an activation
 * form, plus a close button. In utgaltatMode the window cannot be closed through its frame: it
 * offers the activation form, SIE 4 export and SRU generation for a chosen year, and an exit
 * button that ends the application. The caller constructs it, calls showAndWait, then reads
 * wasActivated to learn whether a key was accepted.
 */
package se.syvolor.ledger.ui.dialogs;

import java.io.File;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.services.LicenseManager;
import se.syvolor.ledger.services.SRUGenerator;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.SIEHandler;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Licens- och exportdialog.
 *   - normalMode (utgaltat=false): status + licensaktivering + stang
 *   - utgaltatMode (utgaltat=true): licensnyckel + exportera SIE 4 +
 *     generera SRU. Kan ej stangas utan att ange giltig licens eller
 *     lamna appen.
 */
public class LicenseDialog {

    /**
     * Built and laid out fully in the constructor; showAndWait only applies the theme and shows
     * it.
     */
    private final Stage stage;
    /**
     * Set to true only by a successful activation in the form and never reset, so it stays true
     * after the window closes.
     */
    private boolean activated = false;
    private final boolean utgaltatMode;

    /**
     * The mode fixes the title, the heading texts, the height and which content builder runs; the
     * height is 640 in utgaltatMode to fit the export section and 420 otherwise.
     */
    public LicenseDialog(boolean utgaltatMode) {
        this.utgaltatMode = utgaltatMode;
        stage = new Stage();
        Dialogs.forbered(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(utgaltatMode
            ? Lang.get("license.titleExpired")
            : Lang.get("license.titleNormal"));
        stage.setWidth(560);
        stage.setHeight(utgaltatMode ? 640 : 420);
        stage.setResizable(false);
        if (utgaltatMode) {
            // Consuming the close-request event keeps the window open when the user closes it
            // through the window frame, and confirmExit then decides. Calls to stage.close() from
            // code do not raise this event, so the timed close after activation still works.
            stage.setOnCloseRequest(e -> {
                e.consume();
                confirmExit();
            });
        }

        VBox root = new VBox();

        // Page header
        VBox headerBox = new VBox();
        headerBox.getStyleClass().add("page-header-blue");
        Label headerTitle = new Label(utgaltatMode
            ? Lang.get("license.headingExpired")
            : Lang.get("license.headingNormal"));
        headerTitle.getStyleClass().add("page-header-title");
        Label headerSub = new Label(utgaltatMode
            ? Lang.get("license.subtitleExpired")
            : Lang.get("license.subtitleNormal", LicenseManager.getStatusDescription()));
        headerSub.getStyleClass().add("page-header-subtitle");
        headerBox.getChildren().addAll(headerTitle, headerSub);

        // Content box
        VBox contentBox = new VBox();
        contentBox.getStyleClass().add("quick-dialog-content");

        if (utgaltatMode) {
            buildUtgaltatContent(contentBox);
        } else {
            buildNormalContent(contentBox);
        }

        root.getChildren().addAll(headerBox, contentBox);
        VBox.setVgrow(contentBox, Priority.ALWAYS);

        Scene scene = new Scene(root);
        stage.setScene(scene);
    }

    /**
     * Only a LICENSED status hides the form; every other status shows the trial days and the
     * activation form. Both branches end with a close bar that closes the window without exiting
     * the application.
     */
    private void buildNormalContent(VBox contentBox) {
        if (LicenseManager.getStatus() == LicenseManager.LicenseStatus.LICENSED) {
            VBox licenseBox = new VBox();
            licenseBox.getStyleClass().add("info-panel-blue");

            Label licensedLabel = new Label(Lang.get("license.licensed"));
            licensedLabel.getStyleClass().add("info-panel-blue-title");

            Label nameLabel = new Label(Lang.get("license.licensedTo", LicenseManager.getLicenseName()));
            nameLabel.getStyleClass().add("info-panel-blue-text");

            licenseBox.getChildren().addAll(licensedLabel, nameLabel);
            contentBox.getChildren().add(licenseBox);
        } else {
            int daysLeft = LicenseManager.getTrialDaysRemaining();
            // The day count is turned into text before being passed, so the message receives the
            // plain number.
            Label trialLabel = new Label(Lang.get("license.trialDays", String.valueOf(daysLeft)));
            trialLabel.getStyleClass().add("label-bold");
            VBox licensePanel = createLicenseForm();
            contentBox.getChildren().addAll(trialLabel, licensePanel);
        }

        HBox closeBar = new HBox();
        closeBar.getStyleClass().add("dialog-button-bar");
        closeBar.setAlignment(Pos.CENTER_RIGHT);
        Button closeBtn = new Button(Lang.get("common.close"));
        closeBtn.getStyleClass().add("btn-secondary");
        closeBtn.setOnAction(e -> stage.close());
        closeBar.getChildren().add(closeBtn);
        contentBox.getChildren().add(closeBar);
    }

    /**
     * Window order: info text, then the activation form, then a separator and the export buttons,
     * with the exit bar at the bottom.
     */
    private void buildUtgaltatContent(VBox contentBox) {
        Label info = new Label(Lang.get("license.expiredInfo"));
        info.getStyleClass().add("help-text");
        info.setWrapText(true);

        // Licens-aktivering forst
        VBox licensePanel = createLicenseForm();

        Separator sep = new Separator();

        // Export-sektion
        Label exportHeader = new Label(Lang.get("license.exportTitle"));
        exportHeader.getStyleClass().add("sidebar-section-header");

        HBox exportBar = new HBox();
        exportBar.getStyleClass().add("view-button-bar");
        exportBar.setAlignment(Pos.CENTER_LEFT);
        Button exportSieBtn = new Button(Lang.get("license.exportSIE"));
        exportSieBtn.getStyleClass().add("btn-secondary");
        exportSieBtn.setOnAction(e -> exportSIE4());
        Button exportSruBtn = new Button(Lang.get("license.exportSRU"));
        exportSruBtn.getStyleClass().add("btn-secondary");
        exportSruBtn.setOnAction(e -> generateSRU());
        exportBar.getChildren().addAll(exportSieBtn, exportSruBtn);

        HBox exitBar = new HBox();
        exitBar.getStyleClass().add("dialog-button-bar");
        exitBar.setAlignment(Pos.CENTER_RIGHT);
        Button exitBtn = new Button(Lang.get("license.exitBtn"));
        exitBtn.getStyleClass().add("btn-secondary");
        // Closes the window and then ends the JavaFX application with no confirmation, unlike a
        // close through the window frame, which goes through confirmExit.
        exitBtn.setOnAction(e -> {
            stage.close();
            javafx.application.Platform.exit();
        });
        exitBar.getChildren().add(exitBtn);

        contentBox.getChildren().addAll(info, licensePanel, sep, exportHeader, exportBar, exitBar);
    }

    /**
     * Builds a fresh form on each call, with its own fields and message label, and both modes use
     * it. The button handler validates the input and then activates through LicenseManager.
     */
    private VBox createLicenseForm() {
        VBox licensePanel = new VBox();
        licensePanel.getStyleClass().addAll("data-panel", "view-button-bar");

        Label licenseTitle = new Label(Lang.get("license.formTitle"));
        licenseTitle.getStyleClass().add("label-bold");

        GridPane licenseGrid = new GridPane();
        licenseGrid.getStyleClass().add("dialog-grid");

        TextField nameField = new TextField();
        nameField.setPromptText(Lang.get("license.promptName"));
        nameField.setPrefWidth(300);

        TextField keyField = new TextField();
        keyField.setPromptText(Lang.get("license.promptKey"));
        keyField.setPrefWidth(300);

        licenseGrid.addRow(0, new Label(Lang.get("license.labelName")), nameField);
        licenseGrid.addRow(1, new Label(Lang.get("license.labelKey")), keyField);

        Label messageLabel = new Label("");
        messageLabel.setWrapText(true);

        Button activateBtn = new Button(Lang.get("license.activateBtn"));
        activateBtn.getStyleClass().add("btn-green");
        activateBtn.setOnAction(e -> {
            // Both inputs are trimmed, so a name or key made only of spaces counts as empty.
            String name = nameField.getText().trim();
            String key = keyField.getText().trim();

            // The name is checked before the key: with both empty, only the name error is shown
            // and focus goes to the name field.
            if (name.isEmpty()) {
                messageLabel.setText(Lang.get("license.errorNameEmpty"));
                // Both status classes are removed before one is added, so after repeated clicks
                // the label never carries text-success and text-error at once.
                messageLabel.getStyleClass().removeAll("text-success", "text-error");
                messageLabel.getStyleClass().add("text-error");
                nameField.requestFocus();
                return;
            }

            if (key.isEmpty()) {
                messageLabel.setText(Lang.get("license.errorKeyEmpty"));
                messageLabel.getStyleClass().removeAll("text-success", "text-error");
                messageLabel.getStyleClass().add("text-error");
                keyField.requestFocus();
                return;
            }

            // On success the message stays visible for 1.5 seconds before the window closes
            // itself, in either mode; on failure the window stays open for another try.
            if (LicenseManager.activateLicense(name, key)) {
                activated = true;
                messageLabel.getStyleClass().removeAll("text-success", "text-error");
                messageLabel.getStyleClass().add("text-success");
                messageLabel.setText(Lang.get("license.activated"));
                javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1.5));
                pause.setOnFinished(event -> stage.close());
                pause.play();
            } else {
                messageLabel.getStyleClass().removeAll("text-success", "text-error");
                messageLabel.getStyleClass().add("text-error");
                messageLabel.setText(Lang.get("license.invalidKey"));
            }
        });

        licensePanel.getChildren().addAll(licenseTitle, licenseGrid, activateBtn, messageLabel);
        return licensePanel;
    }

    /**
     * Asks for a year, then a target file, then exports that calendar year from January 1 to
     * December 31. Cancelling either dialog returns without exporting, and any exception from
     * these steps is shown in an error dialog with its message.
     */
    private void exportSIE4() {
        try {
            // Anvandaren valjer vilket ar som ska exporteras
            int currentYear = java.time.LocalDate.now().getYear();

            javafx.scene.control.ChoiceDialog<Integer> picker = new javafx.scene.control.ChoiceDialog<>(currentYear);
            picker.setTitle(Lang.get("importExport.sieYearTitle"));
            picker.setHeaderText(Lang.get("importExport.sieYearHeader"));
            picker.setContentText(Lang.get("importExport.sieYearLabel"));
            // Choices run from the current year down six years, seven entries in all: for a
            // current year Y that is Y, Y-1 down to Y-6, with Y preselected.
            for (int y = currentYear; y >= currentYear - 6; y--) {
                picker.getItems().add(y);
            }
            ThemeManager.applyTheme(picker.getDialogPane());
            Integer year = picker.showAndWait().orElse(null);
            if (year == null) return; // avbruten

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Lang.get("license.sieChooserTitle"));
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("SIE-filer", "*.se")
            );
            // The suggested name carries the chosen year, so year Y gives bokforing_Y.se, and the
            // filter shows only *.se files.
            fileChooser.setInitialFileName("bokforing_" + year + ".se");

            File file = fileChooser.showSaveDialog(stage);
            if (file != null) {
                SIEHandler.exportSIE(file, java.time.LocalDate.of(year, 1, 1),
                                            java.time.LocalDate.of(year, 12, 31));
                Dialogs.info(
                    Lang.get("license.sieDoneTitle"),
                    null,
                    Lang.get("license.sieDoneContent", file.getAbsolutePath())
                );
            }
        } catch (Exception e) {
            Dialogs.error(
                Lang.get("license.sieErrorTitle"),
                null,
                Lang.get("license.sieErrorContent", e.getMessage())
            );
        }
    }

    /**
     * Follows the same flow as exportSIE4, but the user picks a directory instead of a file and
     * SRUGenerator decides what is written there.
     */
    private void generateSRU() {
        try {
            // Låt användaren välja vilket år som ska exporteras
            // Standard: föregående år
            int currentYear = java.time.LocalDate.now().getYear();
            // Preselects the previous year, unlike the SIE picker, which preselects the current
            // one; the list itself holds the same seven years.
            javafx.scene.control.ChoiceDialog<Integer> yearDialog = new javafx.scene.control.ChoiceDialog<>(
                currentYear - 1  // Default: föregående år
            );
            yearDialog.setTitle(Lang.get("license.sruYearTitle"));
            yearDialog.setHeaderText(Lang.get("license.sruYearHeader"));
            yearDialog.setContentText(Lang.get("license.sruYearLabel"));
            // Lägg till år: nuvarande och 6 bakåt
            for (int y = currentYear; y >= currentYear - 6; y--) {
                yearDialog.getItems().add(y);
            }
            ThemeManager.applyTheme(yearDialog.getDialogPane());

            java.util.Optional<Integer> result = yearDialog.showAndWait();
            // An empty Optional means the year dialog was cancelled or closed, so nothing is
            // generated.
            if (result.isEmpty()) {
                return; // Användaren avbröt
            }
            int year = result.get();

            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle(Lang.get("license.sruChooserTitle"));
            dirChooser.setInitialDirectory(new File(System.getProperty("user.home")));

            File directory = dirChooser.showDialog(stage);
            if (directory != null) {
                SRUGenerator.generateSRU(directory.toPath(), year);
                Dialogs.info(
                    Lang.get("license.sruDoneTitle"),
                    null,
                    Lang.get("license.sruDoneContent", directory.getAbsolutePath(), String.valueOf(year))
                );
            }
        } catch (Exception e) {
            Dialogs.error(
                Lang.get("license.sruErrorTitle"),
                null,
                Lang.get("license.sruErrorContent", e.getMessage())
            );
        }
    }

    /**
     * Only a click on the yes button exits. Any other outcome, including closing the alert, counts
     * as no and leaves the license window open.
     */
    private void confirmExit() {
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
            javafx.scene.control.Alert.AlertType.CONFIRMATION);
        alert.setTitle(Lang.get("license.confirmExitTitle"));
        alert.setHeaderText(null);
        alert.setContentText(Lang.get("license.confirmExitContent"));
        javafx.scene.control.ButtonType yes = new javafx.scene.control.ButtonType(Lang.get("license.confirmExitYes"));
        javafx.scene.control.ButtonType no = new javafx.scene.control.ButtonType(Lang.get("license.confirmExitNo"));
        alert.getButtonTypes().setAll(yes, no);
        java.util.Optional<javafx.scene.control.ButtonType> result = Dialogs.show(alert);
        if (result.orElse(no) == yes) {
            // The close-request handler is cleared before the stage closes, and then the
            // application exits.
            stage.setOnCloseRequest(null);
            stage.close();
            javafx.application.Platform.exit();
        }
    }

    /**
     * Meant to be read after showAndWait returns; it is true only if a key was accepted while this
     * dialog existed.
     */
    public boolean wasActivated() {
        return activated;
    }

    /**
     * Themes the scene on each call and blocks until the window is closed or the application
     * exits.
     */
    public void showAndWait() {
        ThemeManager.applyTheme(stage.getScene());
        stage.showAndWait();
    }
}
