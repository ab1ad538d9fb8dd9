/*
 * Lets the user pick a saved invoice template from a modal window and hands the fully loaded
 * template back to the caller. The constructor builds the window and fills the list from
 * InvoiceTemplateService right away, so a caller only has to construct the dialog and call show().
 * show() blocks until the window closes. Only a successful selectAndClose sets selectedTemplate
 * before closing, so cancelling, closing the window or a failed load all return null. Deleting
 * removes the template through the service and then reloads the whole list.
 */
package se.syvolor.ledger.ui.dialogs;

import java.sql.SQLException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.services.InvoiceTemplateService;
import se.syvolor.ledger.services.InvoiceTemplateService.InvoiceTemplate;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Dialog för att välja en faktura-mall.
 * 
 * Visar alla sparade mallar i en lista och låter användaren välja en.
 * Klick på "Välj" laddar mallen och stänger dialogen.
 */
public class TemplatePickerDialog {
    
    private final Stage dialog;
    private ListView<InvoiceTemplate> listView;
    /**
     * Result handed out by show(). It stays null unless a full template load succeeded, which is
     * how the caller tells a pick from a cancel.
     */
    private InvoiceTemplate selectedTemplate = null;
    
    public TemplatePickerDialog() {
        dialog = new Stage();
        Dialogs.forbered(dialog);
        dialog.setTitle(Lang.get("templatePicker.title"));
        // Application modality keeps the other windows of the program inactive while showAndWait
        // in show() waits for this one.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setWidth(520);
        dialog.setHeight(480);
        
        VBox root = new VBox();
        root.getStyleClass().add("dialog-background");
        
        // Header
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        
        Label title = new Label(Lang.get("templatePicker.heading"));
        title.getStyleClass().add("page-header-title");
        
        Label subtitle = new Label(Lang.get("templatePicker.subtitle"));
        subtitle.getStyleClass().add("page-header-subtitle");
        
        header.getChildren().addAll(title, subtitle);
        
        // Content
        VBox content = new VBox();
        content.getStyleClass().add("quick-dialog-content");
        
        // Lista med mallar
        listView = new ListView<>();
        listView.setPrefHeight(250);
        listView.setPlaceholder(new Label(Lang.get("templatePicker.placeholder")));
        // Each row shows the template name in bold over a muted line joining customer name,
        // payment terms and the creation text with bullets.
        listView.setCellFactory(lv -> new ListCell<InvoiceTemplate>() {
            @Override
            protected void updateItem(InvoiceTemplate template, boolean empty) {
                super.updateItem(template, empty);
                
                // Cells are reused while scrolling, so an empty or null slot must clear both text
                // and graphic, or it would keep showing a previous template.
                if (empty || template == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    VBox vbox = new VBox();
                    vbox.getStyleClass().add("list-cell-content");
                    
                    Label nameLabel = new Label(template.getName());
                    nameLabel.getStyleClass().add("label-bold");
                    
                    Label detailsLabel = new Label(
                        template.getCustomerName() + " • " + 
                        template.getPaymentTerms() + " • " +
                        Lang.get("templatePicker.created", template.getCreatedAt())
                    );
                    detailsLabel.getStyleClass().add("label-muted");
                    
                    vbox.getChildren().addAll(nameLabel, detailsLabel);
                    setGraphic(vbox);
                }
            }
        });
        
        // Dubbelklick = välj
        listView.setOnMouseClicked(e -> {
            // The null check ignores double-clicks on the empty area below the rows, where nothing
            // is selected.
            if (e.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) {
                selectAndClose();
            }
        });
        
        // Knappar
        HBox buttonBar = new HBox();
        buttonBar.getStyleClass().add("dialog-button-bar");
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        
        Button deleteBtn = new Button(Lang.get("templatePicker.deleteBtn"));
        deleteBtn.getStyleClass().add("btn-red");
        deleteBtn.setOnAction(e -> deleteSelected());
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        Button cancelBtn = new Button(Lang.get("common.cancel"));
        cancelBtn.getStyleClass().add("btn-secondary");
        // Cancel only closes the window; selectedTemplate is left untouched, so show() returns
        // null.
        cancelBtn.setOnAction(e -> dialog.close());
        
        Button selectBtn = new Button(Lang.get("templatePicker.selectBtn"));
        selectBtn.getStyleClass().add("btn-blue");
        selectBtn.setOnAction(e -> selectAndClose());
        
        buttonBar.getChildren().addAll(deleteBtn, spacer, cancelBtn, selectBtn);
        
        content.getChildren().addAll(listView, buttonBar);
        
        root.getChildren().addAll(header, content);
        
        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        dialog.setResizable(false);
        dialog.setScene(scene);
        
        // Ladda mallar
        loadTemplates();
    }
    
    /**
     * Replaces the list items with a fresh list from the service. On a database error the message
     * only goes to standard error and the previous items remain; on the first load that is the
     * empty list, so the placeholder shows.
     */
    private void loadTemplates() {
        try {
            List<InvoiceTemplate> templates = InvoiceTemplateService.getAllTemplates();
            listView.setItems(FXCollections.observableArrayList(templates));
        } catch (SQLException e) {
            System.err.println("Kunde inte ladda mallar: " + e.getMessage());
        }
    }
    
    private void selectAndClose() {
        InvoiceTemplate template = listView.getSelectionModel().getSelectedItem();
        // Pressing the select button with nothing chosen shows a warning and keeps the dialog
        // open.
        if (template == null) {
            Dialogs.warn(Lang.get("templatePicker.noSelectionTitle"),
                null, Lang.get("templatePicker.noSelectionContent"));
            return;
        }
        
        // The list entry is loaded again by its id. The window closes only after that load
        // succeeds, so on an SQLException the error is shown, the dialog stays open and
        // selectedTemplate keeps its earlier value.
        try {
            // Ladda full mall
            selectedTemplate = InvoiceTemplateService.loadTemplate(template.getId());
            dialog.close();
        } catch (SQLException e) {
            Dialogs.error(Lang.get("templatePicker.errorLoadTitle"),
                null, Lang.get("templatePicker.errorLoadContent", e.getMessage()));
        }
    }
    
    private void deleteSelected() {
        InvoiceTemplate template = listView.getSelectionModel().getSelectedItem();
        // Unlike selecting, deleting with nothing selected does nothing and shows no message.
        if (template == null) {
            return;
        }
        
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(Lang.get("templatePicker.confirmDeleteTitle"));
        confirm.setHeaderText(Lang.get("templatePicker.confirmDeleteHeader", template.getName()));
        confirm.setContentText(Lang.get("templatePicker.confirmDeleteContent"));
        
        // Only an explicit OK deletes; any other button, or closing the alert, leaves the template
        // in place. After a deletion the list is rebuilt from the database, which drops the
        // current selection.
        Dialogs.show(confirm).ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    InvoiceTemplateService.deleteTemplate(template.getId());
                    loadTemplates(); // Reload
                } catch (SQLException e) {
                    Dialogs.error(Lang.get("templatePicker.errorDeleteTitle"),
                        null, Lang.get("templatePicker.errorDeleteContent", e.getMessage()));
                }
            }
        });
    }
    
    /**
     * Visar dialogen och returnerar vald mall.
     * 
     * @return Den valda mallen, eller null om användaren avbröt
     */
    public InvoiceTemplate show() {
        // Blocks until the window closes by any route, then returns whatever selectAndClose
        // stored.
        dialog.showAndWait();
        return selectedTemplate;
    }
}
