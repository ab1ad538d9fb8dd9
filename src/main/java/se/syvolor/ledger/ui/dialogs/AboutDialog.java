/*
 * Builds a modal, fixed-size About window showing the app name and version, the license state, a
 * description, a developer link and a close button. The constructor reads the license status once
 * and chooses between a plain licensed row and a trial panel with buy and enter-key buttons.
 * Activating a key from that panel restyles the same label in place, hides the buttons and sets a
 * flag. Callers construct the dialog, call showAndWait, then read wasLicenseChanged to learn
 * whether a license was activated.
 */
package se.syvolor.ledger.ui.dialogs;

import java.awt.Desktop;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.RBS;
import se.syvolor.ledger.services.LicenseManager;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.ThemeManager;

public class AboutDialog {
    
    /**
     * Opened in the system browser by the buy button, which exists only when the dialog was built
     * without a license.
     */
    private static final String BUY_URL = "https://vendor.example/app/order.html";

    private final Stage stage;
    /**
     * Set only by the enter-key handler after a successful activation and never reset, so it stays
     * true for the rest of this instance's life.
     */
    private boolean licenseChanged = false;

    /**
     * Create about dialog.
     */
    public AboutDialog() {
        stage = new Stage();
        Dialogs.forbered(stage);
        // Application modality blocks the other windows, so showAndWait returns only after the
        // user closes this dialog.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Lang.get("about.title"));
        stage.setWidth(480);
        stage.setHeight(440);
        stage.setResizable(false);

        VBox root = new VBox();

        // Header with app name and version
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");

        Label appName = new Label(Lang.get("about.appName"));
        appName.getStyleClass().add("page-header-title");
        
        Label version = new Label(Lang.get("about.version", RBS.getVersion()));
        version.getStyleClass().add("page-header-subtitle");
        
        header.getChildren().addAll(appName, version);

        // Content - uses CSS for sizing/padding
        VBox content = new VBox();
        content.getStyleClass().add("about-dialog-content");
        content.setAlignment(Pos.TOP_LEFT);

        // License status
        VBox licenseBox = new VBox();
        licenseBox.setAlignment(Pos.CENTER_LEFT);
        
        // Status is read once here; if the license changes elsewhere while the dialog is open, the
        // display is not refreshed.
        LicenseManager.LicenseStatus status = LicenseManager.getStatus();
        Label licenseStatusLabel = new Label();
        licenseStatusLabel.setWrapText(true);
        
        // Only LICENSED gets the compact row; every other status falls through to the trial panel.
        if (status == LicenseManager.LicenseStatus.LICENSED) {
            licenseStatusLabel.setText("✓ " + Lang.get("about.licensed", LicenseManager.getLicenseName()));
            licenseStatusLabel.getStyleClass().add("about-license-row");
            licenseBox.getChildren().add(licenseStatusLabel);
        } else {
            // Style as panel
            licenseBox.getStyleClass().add("data-panel");
            
            int daysRemaining = LicenseManager.getTrialDaysRemaining();
            
            // Zero counts as an active trial, so 0 shows the trial-days text with "0"; only
            // negative values show the expired text in error style.
            if (daysRemaining >= 0) {
                licenseStatusLabel.setText(Lang.get("about.trialDays", String.valueOf(daysRemaining)));
                licenseStatusLabel.getStyleClass().add("label-bold");
            } else {
                licenseStatusLabel.setText(Lang.get("about.trialExpired"));
                licenseStatusLabel.getStyleClass().addAll("label-bold", "text-error");
            }
            
            licenseBox.getChildren().add(licenseStatusLabel);
            
            // Buttons
            HBox buyBox = new HBox();
            buyBox.getStyleClass().add("dialog-button-bar");
            buyBox.setAlignment(Pos.CENTER);
            
            Button buyButton = new Button(Lang.get("about.buyLicense"));
            buyButton.getStyleClass().add("btn-secondary");
            // Browser failures, such as an unsupported desktop or an I/O error, are caught and
            // logged to standard error, and the dialog stays open.
            buyButton.setOnAction(e -> {
                try {
                    Desktop.getDesktop().browse(new java.net.URI(BUY_URL));
                } catch (Exception ex) {
                    System.err.println("Could not open buy URL: " + ex.getMessage());
                }
            });
            
            // Add "Enter License Key" button
            Button enterKeyButton = new Button(Lang.get("about.enterKey"));
            enterKeyButton.getStyleClass().add("btn-secondary");
            enterKeyButton.setOnAction(e -> {
                // The license dialog runs nested and modal, so the code below runs only after it
                // closes.
                LicenseDialog dialog = new LicenseDialog(false);
                dialog.showAndWait();
                
                // On activation the trial styling is stripped from both label and panel; removeAll
                // ignores classes that are not present, so it works whether the trial or the
                // expired styling was applied.
                if (dialog.wasActivated()) {
                    licenseChanged = true;
                    // Update license status display
                    licenseStatusLabel.setText("✓ " + Lang.get("about.licensed", LicenseManager.getLicenseName()));
                    licenseStatusLabel.getStyleClass().removeAll("text-error", "label-bold", "info-panel-blue-title");
                    licenseBox.getStyleClass().removeAll("data-panel", "info-panel-blue");
                    
                    // Style class lists accept duplicates, so the check keeps the class from being
                    // added twice.
                    if (!licenseStatusLabel.getStyleClass().contains("about-license-row")) {
                        licenseStatusLabel.getStyleClass().add("about-license-row");
                    }
                    
                    // Hide buy box
                    buyBox.setVisible(false);
                    // Clearing managed as well as visible makes the VBox reclaim the space instead
                    // of leaving an empty gap.
                    buyBox.setManaged(false);
                }
            });
            
            buyBox.getChildren().addAll(buyButton, enterKeyButton);
            licenseBox.getChildren().add(buyBox);
        }

        // Description
        Label desc = new Label(Lang.get("about.description"));
        desc.getStyleClass().add("text-muted");
        desc.setWrapText(true);

        // Separator
        Separator sep = new Separator();

        // Developer info - uses CSS for sizing
        VBox devInfo = new VBox();
        devInfo.getStyleClass().add("about-dev-info");
        devInfo.setAlignment(Pos.CENTER_LEFT);

        // Website link
        HBox websiteBox = new HBox();
        websiteBox.setAlignment(Pos.CENTER_LEFT);
        websiteBox.getStyleClass().add("about-dev-row");
        
        Label devLabel = new Label(Lang.get("about.developer") + " · ");
        devLabel.getStyleClass().addAll("text-muted", "text-xsmall");
        
        Label linkLabel = new Label(Lang.get("about.website"));
        linkLabel.getStyleClass().addAll("link-label", "text-xsmall");
        // The label acts as a hyperlink through a mouse-click handler; failures are logged the
        // same way as the buy button's.
        linkLabel.setOnMouseClicked(e -> {
            try {
                Desktop.getDesktop().browse(new java.net.URI("https://vendor.example/app"));
            } catch (Exception ex) {
                System.err.println("Could not open URL: " + ex.getMessage());
            }
        });
        
        websiteBox.getChildren().addAll(devLabel, linkLabel);

        // Copyright
        Label copyright = new Label(Lang.get("about.copyright"));
        copyright.getStyleClass().addAll("text-muted", "text-xsmall");

        devInfo.getChildren().addAll(websiteBox, copyright);

        content.getChildren().addAll(licenseBox, desc, sep, devInfo);

        // Footer
        HBox footer = new HBox();
        footer.getStyleClass().add("about-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);
        
        Button closeButton = new Button(Lang.get("common.close"));
        closeButton.getStyleClass().add("btn-secondary");
        closeButton.setOnAction(e -> stage.close());
        footer.getChildren().add(closeButton);

        root.getChildren().addAll(header, content, footer);
        // Content absorbs the spare height of the fixed 440-pixel window, which keeps the footer
        // at the bottom.
        VBox.setVgrow(content, Priority.ALWAYS);

        Scene scene = new Scene(root);
        stage.setScene(scene);
    }

    /**
     * Check if the license was changed (activated) during dialog.
     */
    public boolean wasLicenseChanged() {
        // Meaningful once showAndWait has returned; it is true only when a key was activated from
        // the trial panel.
        return licenseChanged;
    }

    /**
     * Show dialog and wait for close.
     */
    public void showAndWait() {
        // The theme is applied at every show rather than in the constructor, so the current theme
        // is used each time.
        ThemeManager.applyTheme(stage.getScene());
        stage.showAndWait();
    }
}
