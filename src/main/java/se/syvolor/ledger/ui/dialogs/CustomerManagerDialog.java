/*
 * Shows every row of the customers table in a modal window and lets the user add, edit or delete a
 * customer. The constructor builds the window and fills the table at once, and show() then blocks
 * until the window is closed. Add and edit hand off to CustomerDialog, while delete runs its own
 * SQL. After a reported change the whole list is reloaded from the database rather than patched in
 * place.
 */
package se.syvolor.ledger.ui.dialogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Customer;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Customer manager dialog - view, edit, add, delete customers
 */
public class CustomerManagerDialog {

    /**
     * The modal stage is built once in the constructor and reused by each call to show().
     */
    private Stage dialog;
    private TableView<Customer> table;
    /**
     * Backing list of the table: loadCustomers clears and refills it, and the TableView observes
     * it, so changes appear without touching the table directly.
     */
    private ObservableList<Customer> customers;

    public CustomerManagerDialog() {
        createDialog();
    }

    /**
     * The layout runs top to bottom: title, separator, toolbar, table, close bar.
     */
    private void createDialog() {
        dialog = new Stage();
        Dialogs.forbered(dialog);
        dialog.setTitle(Lang.get("customerManager.title"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setWidth(800);
        dialog.setHeight(600);

        VBox mainBox = new VBox();
        mainBox.getStyleClass().add("view-content");

        Label titleLabel = new Label(Lang.get("customerManager.title"));
        titleLabel.getStyleClass().add("panel-title");

        // Toolbar
        HBox toolbar = new HBox();
        toolbar.getStyleClass().add("report-button-row");
        toolbar.setAlignment(Pos.CENTER_LEFT);

        Button addBtn = new Button(Lang.get("customerManager.newBtn"));
        addBtn.getStyleClass().add("btn-green");
        addBtn.setOnAction(e -> addCustomer());

        Button editBtn = new Button(Lang.get("customerManager.editBtn"));
        editBtn.getStyleClass().add("btn-secondary");
        editBtn.setOnAction(e -> editCustomer());

        Button deleteBtn = new Button(Lang.get("customerManager.deleteBtn"));
        deleteBtn.getStyleClass().add("btn-secondary");
        deleteBtn.setOnAction(e -> deleteCustomer());

        toolbar.getChildren().addAll(addBtn, editBtn, deleteBtn);

        // Table
        createTable();
        // Only the table is given spare height, so enlarging the window grows the list while the
        // toolbar and close bar keep their size.
        VBox.setVgrow(table, Priority.ALWAYS);

        // Bottom buttons
        HBox bottomBar = new HBox();
        bottomBar.setAlignment(Pos.CENTER_RIGHT);

        Button closeBtn = new Button(Lang.get("common.close"));
        closeBtn.getStyleClass().add("btn-secondary");
        closeBtn.setOnAction(e -> dialog.close());

        bottomBar.getChildren().add(closeBtn);

        mainBox.getChildren().addAll(titleLabel, new Separator(), toolbar, table, bottomBar);

        Scene scene = new Scene(mainBox);
        dialog.setScene(scene);

        // This must run after createTable, since it clears the customers list that createTable
        // creates; called earlier, that list would still be null.
        loadCustomers();
    }

    /**
     * Name, city and email read bean properties through PropertyValueFactory, while type and ID
     * are computed per row. CONSTRAINED_RESIZE_POLICY makes the columns together fill the table
     * width.
     */
    private void createTable() {
        customers = FXCollections.observableArrayList();
        table = new TableView<>(customers);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<Customer, String> nameCol = new TableColumn<>(Lang.get("customerManager.colName"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameCol.setPrefWidth(200);

        TableColumn<Customer, String> typeCol = new TableColumn<>(Lang.get("customerManager.colType"));
        // Type is derived from the company flag: a company row shows the typeCompany text and any
        // other row the typePerson text.
        typeCol.setCellValueFactory(data -> {
            String type = data.getValue().isCompany() ? Lang.get("customerManager.typeCompany") : Lang.get("customerManager.typePerson");
            return new javafx.beans.property.SimpleStringProperty(type);
        });
        typeCol.setPrefWidth(100);

        TableColumn<Customer, String> orgNrCol = new TableColumn<>(Lang.get("customerManager.colId"));
        // One column serves both identifiers: companies show their organization number and persons
        // their personal number, so the other field is not shown here.
        orgNrCol.setCellValueFactory(data -> {
            Customer customer = data.getValue();
            String orgNr = customer.isCompany() ? customer.getOrganizationNumber() : customer.getPersonalNumber();
            return new javafx.beans.property.SimpleStringProperty(orgNr);
        });
        orgNrCol.setPrefWidth(150);

        TableColumn<Customer, String> cityCol = new TableColumn<>(Lang.get("customerManager.colCity"));
        cityCol.setCellValueFactory(new PropertyValueFactory<>("city"));
        cityCol.setPrefWidth(120);

        TableColumn<Customer, String> emailCol = new TableColumn<>(Lang.get("customerManager.colEmail"));
        emailCol.setCellValueFactory(new PropertyValueFactory<>("email"));
        emailCol.setPrefWidth(180);

        table.getColumns().addAll(nameCol, typeCol, orgNrCol, cityCol, emailCol);

        // Double-click to edit
        table.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                editCustomer();
            }
        });
    }

    /**
     * Reads every row, ordered by name, into a fresh Customer. On SQLException the message goes
     * only to standard error, and the list keeps whatever was added before the failure, which is
     * nothing if the query itself failed.
     */
    private void loadCustomers() {
        customers.clear();

        String sql = "SELECT * FROM customers ORDER BY name";

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                Customer customer = new Customer();
                customer.setId(rs.getInt("id"));
                customer.setName(rs.getString("name"));
                customer.setPersonalNumber(rs.getString("personal_number"));
                customer.setOrganizationNumber(rs.getString("organization_number"));
                customer.setAddress(rs.getString("address"));
                customer.setPostalCode(rs.getString("postal_code"));
                customer.setCity(rs.getString("city"));
                customer.setEmail(rs.getString("email"));
                customer.setPhone(rs.getString("phone"));
                customer.setNotes(rs.getString("notes"));
                // The flag is stored as an integer and only 1 means company, so 0, any other
                // number or NULL (which getInt returns as 0) gives a person.
                customer.setCompany(rs.getInt("is_company") == 1);

                customers.add(customer);
            }

        } catch (SQLException e) {
            System.err.println("Error loading customers: " + ErrorHandler.friendly(e));
        }
    }

    /**
     * CustomerDialog does its own saving, and its show() result decides whether to reload, so a
     * cancelled dialog leaves the table untouched.
     */
    private void addCustomer() {
        CustomerDialog dialog = new CustomerDialog();
        if (dialog.show()) {
            loadCustomers();
        }
    }

    private void editCustomer() {
        Customer selected = table.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError(Lang.get("customerManager.selectToEdit"));
            return;
        }

        // The selected object is handed to CustomerDialog as it is, and the reload afterwards
        // replaces every row with fresh copies from the database.
        CustomerDialog dialog = new CustomerDialog(selected);
        if (dialog.show()) {
            loadCustomers();
        }
    }

    /**
     * Asks for confirmation with the customer's name, deletes by id, and reloads only if a row was
     * removed; if the id no longer exists, nothing is refreshed and no message is shown.
     */
    private void deleteCustomer() {
        Customer selected = table.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError(Lang.get("customerManager.selectToDelete"));
            return;
        }

        if (!Dialogs.confirm(Lang.get("customerManager.confirmDeleteTitle"),
                             Lang.get("customerManager.confirmDeleteHeader"),
                             Lang.get("customerManager.confirmDelete", selected.getName()))) {
            return;
        }

        try {
            String sql = "DELETE FROM customers WHERE id = ?";

            try (Connection conn = DatabaseManager.getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setInt(1, selected.getId());

                int deleted = pstmt.executeUpdate();
                if (deleted > 0) {
                    loadCustomers();
                    System.out.println("✓ Customer deleted: " + selected.getName());
                }
            }

        } catch (SQLException e) {
            // Delete failures go to an error dialog, unlike load failures, which go only to
            // standard error.
            showError(Lang.get("customerManager.errorDelete", ErrorHandler.friendly(e)));
        }
    }

    private void showError(String message) {
        Dialogs.error(Lang.get("common.error"), null, message);
    }

    /**
     * Applies the current theme on each call, so a theme change made between openings is picked
     * up; showAndWait blocks the caller until the window closes.
     */
    public void show() {
        ThemeManager.applyTheme(dialog.getScene());
        dialog.showAndWait();
    }
}
