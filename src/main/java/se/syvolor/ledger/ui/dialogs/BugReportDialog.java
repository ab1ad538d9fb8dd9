/*
 * Shows a modal, fixed-size form where the user describes a fault, then has BugReportService write
 * a report under the application data directory. The generate handler trims the text and checks
 * it. Empty text gets a red status message; otherwise the report is written, the status turns
 * green, and an information alert shows the report's absolute path with an option to open the
 * folder. Any exception while locating the directory or writing the report is shown in the status
 * label and logged through ErrorHandler. In that case the window stays open so the user can try
 * again. show applies the theme and blocks until the stage closes.
 */
package se.syvolor.ledger.ui.dialogs;

import java.awt.Desktop;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.services.BugReportService;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Dialog för att skapa buggrapport
 */
public class BugReportDialog {
    
    /**
     * Built in the constructor. It closes on cancel, and after a report succeeds once its
     * confirmation alert is dismissed.
     */
    private final Stage stage;
    
    public BugReportDialog() {
        stage = new Stage();
        Dialogs.forbered(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Lang.get("bugReport.title"));
        stage.setWidth(580);
        stage.setHeight(520);
        // Size is fixed at 580 by 520, so the growing text area only shares space inside these
        // bounds.
        stage.setResizable(false);
        
        VBox root = new VBox();
        
        // Header
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        
        Label titleLabel = new Label(Lang.get("bugReport.title"));
        titleLabel.getStyleClass().add("page-header-title");
        
        Label subtitleLabel = new Label(Lang.get("bugReport.subtitle"));
        subtitleLabel.getStyleClass().add("page-header-subtitle");
        
        header.getChildren().addAll(titleLabel, subtitleLabel);
        
        // Content
        VBox content = new VBox();
        content.getStyleClass().add("quick-dialog-content");
        
        // Beskrivning
        Label descLabel = new Label(Lang.get("bugReport.descLabel"));
        descLabel.getStyleClass().add("label-bold");
        
        TextArea descriptionArea = new TextArea();
        descriptionArea.setPromptText(Lang.get("bugReport.descPrompt"));
        descriptionArea.setWrapText(true);
        descriptionArea.setPrefRowCount(8);
        // Lets the description area take spare height inside the content box, which itself grows
        // to fill the window below.
        VBox.setVgrow(descriptionArea, Priority.ALWAYS);
        
        // Info-ruta
        VBox infoBox = new VBox();
        infoBox.getStyleClass().add("info-panel-blue");
        
        Label infoTitleLabel = new Label(Lang.get("bugReport.infoTitle"));
        infoTitleLabel.getStyleClass().add("info-panel-blue-title");
        
        Label infoTextLabel = new Label(Lang.get("bugReport.infoText"));
        infoTextLabel.getStyleClass().add("info-panel-blue-text");
        infoTextLabel.setWrapText(true);
        
        infoBox.getChildren().addAll(infoTitleLabel, infoTextLabel);
        
        // Status label
        Label statusLabel = new Label("");
        // Starts empty. The generate handler fills it and switches its style class between
        // text-success and text-error.
        statusLabel.setWrapText(true);
        
        content.getChildren().addAll(
            descLabel,
            descriptionArea,
            infoBox,
            statusLabel
        );
        
        // Footer med knappar
        HBox footer = new HBox();
        footer.getStyleClass().add("quick-dialog-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);
        
        Button cancelBtn = new Button(Lang.get("common.cancel"));
        cancelBtn.getStyleClass().add("btn-secondary");
        cancelBtn.setOnAction(e -> stage.close());
        
        Button generateBtn = new Button(Lang.get("bugReport.generateBtn"));
        generateBtn.getStyleClass().add("btn-blue");
        generateBtn.setOnAction(e -> {
            // Trimming makes input made only of spaces or newlines count as empty.
            String description = descriptionArea.getText().trim();
            
            if (description.isEmpty()) {
                statusLabel.setText(Lang.get("bugReport.validationEmpty"));
                // Both state classes are removed before one is added, so repeated clicks never
                // leave the label with both colours.
                statusLabel.getStyleClass().removeAll("text-success", "text-error");
                statusLabel.getStyleClass().add("text-error");
                // Returns focus to the text area so the user can type straight away after the
                // warning.
                descriptionArea.requestFocus();
                return;
            }
            
            try {
                // The same directory Path is used both to write the report and as the folder
                // opened from the alert.
                Path appDataDir = Paths.get(PathManager.getAppDataDir());
                Path reportPath = BugReportService.generateReport(description, appDataDir);
                
                statusLabel.getStyleClass().removeAll("text-success", "text-error");
                statusLabel.getStyleClass().add("text-success");
                statusLabel.setText(Lang.get("bugReport.statusCreated"));
                
                // Visa bekräftelse med sökväg till rapporten
                Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
                successAlert.setTitle(Lang.get("bugReport.successTitle"));
                successAlert.setHeaderText(Lang.get("bugReport.successHeader"));
                // The absolute report path is passed as the argument of the localized message, so
                // the user sees the full location even if the service returned a relative path.
                successAlert.setContentText(
                    Lang.get("bugReport.successContent", String.valueOf(reportPath.toAbsolutePath()))
                );
                
                ButtonType openFolderBtn = new ButtonType(Lang.get("bugReport.openFolder"));
                // CANCEL_CLOSE marks this as the cancel button, so dismissing the alert without
                // choosing resolves to it rather than to the open-folder button.
                ButtonType closeBtn = new ButtonType(Lang.get("common.close"), ButtonBar.ButtonData.CANCEL_CLOSE);
                
                successAlert.getButtonTypes().setAll(openFolderBtn, closeBtn);
                
                // An empty result falls back to closeBtn, so the folder is opened only on an
                // explicit click of the open-folder button.
                ButtonType result = Dialogs.show(successAlert).orElse(closeBtn);
                
                if (result == openFolderBtn) {
                    try {
                        // Failure to open the folder is ignored, so a report that was already
                        // written still ends with the dialog closing.
                        Desktop.getDesktop().open(appDataDir.toFile());
                    } catch (Exception ignored) {}
                }
                
                // Closes the dialog once the alert is dismissed, whichever button was chosen.
                stage.close();
                
            } catch (Exception ex) {
                statusLabel.getStyleClass().removeAll("text-success", "text-error");
                statusLabel.getStyleClass().add("text-error");
                // The exception message is inserted into the localized error text; the full
                // exception is then logged separately.
                statusLabel.setText(Lang.get("bugReport.errorCreate", ex.getMessage()));
                ErrorHandler.loggaTekniskt(ex);
            }
        });
        
        footer.getChildren().addAll(cancelBtn, generateBtn);
        
        root.getChildren().addAll(header, content, footer);
        // Gives the content box the window's spare height so the footer stays at the bottom.
        VBox.setVgrow(content, Priority.ALWAYS);
        
        Scene scene = new Scene(root);
        stage.setScene(scene);
    }
    
    public void show() {
        ThemeManager.applyTheme(stage.getScene());
        stage.showAndWait();
    }
}
