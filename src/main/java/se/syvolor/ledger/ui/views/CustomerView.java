/*
 * Builds the customer page: a header, a bar with search and action buttons, and a table of
 * customers read directly from the customers table with JDBC. All rows live in the customers list,
 * which filteredCustomers wraps and the table displays. The search field only swaps the filter
 * predicate, while add, edit and delete go through CustomerDialog or SQL and then reload the whole
 * list. The constructor loads no rows, so refresh() must be called before the table shows any
 * data. The count label is recomputed after every reload and every search change from the sizes of
 * the two lists.
 */
package se.syvolor.ledger.ui.views;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Customer;
import se.syvolor.ledger.ui.dialogs.CustomerDialog;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;

public class CustomerView {
    
    /**
     * Root node returned by getView(); the header and content are placed inside it.
     */
    private final VBox view;
    private TableView<Customer> table;
    /**
     * Source list holding every loaded customer. Only loadCustomers writes to it, and the filtered
     * list and the table follow its changes.
     */
    private ObservableList<Customer> customers;
    /**
     * Wraps customers with the current search predicate. The table shows this list, so the table's
     * selection and this list's size both refer to the filtered rows.
     */
    private FilteredList<Customer> filteredCustomers;
    private Label countLabel;
    
    public CustomerView() {
        view = new VBox();
        
        // ======================================================================
        // BLÅ SIDRUBRIK
        // ======================================================================
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        
        Label title = new Label(Lang.get("customer.view.header"));
        title.getStyleClass().add("page-header-title");
        
        header.getChildren().add(title);
        
        // ======================================================================
        // KNAPPRAD
        // ======================================================================
        VBox content = new VBox();
        content.getStyleClass().add("view-content");
        VBox.setVgrow(content, Priority.ALWAYS);
        
        // Knapprad med sök + actions
        HBox buttonBar = new HBox();
        buttonBar.getStyleClass().add("view-button-bar");
        buttonBar.setAlignment(Pos.CENTER_LEFT);
        
        // Sökfält
        TextField searchField = new TextField();
        searchField.setPromptText(Lang.get("customer.view.search"));
        searchField.setPrefWidth(250);
        searchField.getStyleClass().add("search-field");
        
        // CRUD knappar
        Button newBtn = new Button(Lang.get("customer.view.newBtn"));
        newBtn.getStyleClass().add("btn-secondary");
        newBtn.setOnAction(e -> addCustomer());
        
        Button editBtn = new Button(Lang.get("customer.view.editBtn"));
        editBtn.getStyleClass().add("btn-secondary");
        editBtn.setOnAction(e -> editCustomer());
        
        Button deleteBtn = new Button(Lang.get("customer.view.deleteBtn"));
        deleteBtn.getStyleClass().add("btn-secondary");
        deleteBtn.setOnAction(e -> deleteCustomer());
        
        // Spacer
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // Räknare
        countLabel = new Label("");
        countLabel.getStyleClass().add("text-muted");
        
        buttonBar.getChildren().addAll(searchField, newBtn, editBtn, deleteBtn, spacer, countLabel);
        
        // ======================================================================
        // TABELL
        // ======================================================================
        createTable();
        // createTable must already have run here and before the search listener is added, since
        // both use the table and filteredCustomers that it creates.
        VBox.setVgrow(table, Priority.ALWAYS);
        
        // Sökfunktion
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            // The filter text is lowercased and trimmed once per change; null or blank text gives
            // the empty filter, which lets every customer through.
            String filter = newVal == null ? "" : newVal.toLowerCase().trim();
            // Name, email, city and phone are lowercased before matching, while organization and
            // personal numbers are matched as stored, and null fields are skipped. Example: typing
            // " Sto " gives the filter "sto", which matches any customer whose city contains "sto"
            // in any letter case.
            filteredCustomers.setPredicate(customer -> {
                if (filter.isEmpty()) return true;
                // Sök i namn, email, stad, telefon, org.nr och personnr
                if (customer.getName() != null && 
                    customer.getName().toLowerCase().contains(filter)) return true;
                if (customer.getEmail() != null && 
                    customer.getEmail().toLowerCase().contains(filter)) return true;
                if (customer.getCity() != null && 
                    customer.getCity().toLowerCase().contains(filter)) return true;
                if (customer.getPhone() != null && 
                    customer.getPhone().toLowerCase().contains(filter)) return true;
                if (customer.getOrganizationNumber() != null && 
                    customer.getOrganizationNumber().contains(filter)) return true;
                if (customer.getPersonalNumber() != null && 
                    customer.getPersonalNumber().contains(filter)) return true;
                return false;
            });
            // Runs after setPredicate so the label reflects the newly filtered size.
            updateCount();
        });
        
        // ======================================================================
        // LAYOUT
        // ======================================================================
        content.getChildren().addAll(buttonBar, table);
        view.getChildren().addAll(header, content);
        
        // Klicka utanför tabellen = avmarkera
        view.setOnMouseClicked(e -> {
            // A click on the page while the pointer is not over the table clears the table
            // selection.
            if (!table.isHover()) {
                table.getSelectionModel().clearSelection();
            }
        });
    }
    
    private void createTable() {
        customers = FXCollections.observableArrayList();
        // The always-true predicate shows every row until the search field sets another one.
        filteredCustomers = new FilteredList<>(customers, p -> true);
        
        table = new TableView<>(filteredCustomers);
        // Constrained resizing fits the columns to the table width, so the preferred widths below
        // are starting points that the policy adjusts.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(Lang.get("customer.view.placeholder")));
        
        // ========== NAMN ==========
        TableColumn<Customer, String> nameCol = new TableColumn<>(Lang.get("customer.view.colName"));
        // PropertyValueFactory looks up the "name" property or getter on Customer by reflection;
        // the email and phone columns work the same way.
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameCol.setPrefWidth(200);
        
        // ========== TYP (Person/Företag) ==========
        TableColumn<Customer, String> typeCol = new TableColumn<>(Lang.get("customer.view.colType"));
        typeCol.setCellValueFactory(data -> {
            // Computed columns create a new string property per request, so their values are fixed
            // at that moment and change only when the list is reloaded.
            boolean isCompany = data.getValue().isCompany();
            String type = isCompany ? Lang.get("customer.view.typeCompany") : Lang.get("customer.view.typePerson");
            return new SimpleStringProperty(type);
        });
        typeCol.setPrefWidth(110);
        
        // ========== PERSONNR/ORGNR ==========
        TableColumn<Customer, String> idCol = new TableColumn<>(Lang.get("customer.view.colId"));
        idCol.setCellValueFactory(data -> {
            Customer c = data.getValue();
            // Shows the organization number for companies and the personal number otherwise; a
            // null number becomes an empty cell.
            String id = c.isCompany() ? c.getOrganizationNumber() : c.getPersonalNumber();
            return new SimpleStringProperty(id != null ? id : "");
        });
        idCol.setPrefWidth(150);
        
        // ========== ADRESS ==========
        TableColumn<Customer, String> addressCol = new TableColumn<>(Lang.get("customer.view.colAddress"));
        addressCol.setCellValueFactory(data -> {
            Customer c = data.getValue();
            // Parts are joined only when non-empty, with ", " before the postal code and a space
            // before the city. Example: address "Road 1", postal code "111 22" and city "Town"
            // give "Road 1, 111 22 Town"; with only a city the result is just "Town", with no
            // leading separator.
            StringBuilder address = new StringBuilder();
            if (c.getAddress() != null && !c.getAddress().isEmpty()) {
                address.append(c.getAddress());
            }
            if (c.getPostalCode() != null && !c.getPostalCode().isEmpty()) {
                if (address.length() > 0) address.append(", ");
                address.append(c.getPostalCode());
            }
            if (c.getCity() != null && !c.getCity().isEmpty()) {
                if (address.length() > 0) address.append(" ");
                address.append(c.getCity());
            }
            return new SimpleStringProperty(address.toString());
        });
        addressCol.setPrefWidth(250);
        
        // ========== EMAIL ==========
        TableColumn<Customer, String> emailCol = new TableColumn<>(Lang.get("customer.view.colEmail"));
        emailCol.setCellValueFactory(new PropertyValueFactory<>("email"));
        emailCol.setPrefWidth(180);
        
        // ========== TELEFON ==========
        TableColumn<Customer, String> phoneCol = new TableColumn<>(Lang.get("customer.view.colPhone"));
        phoneCol.setCellValueFactory(new PropertyValueFactory<>("phone"));
        phoneCol.setPrefWidth(130);
        
        table.getColumns().addAll(nameCol, typeCol, idCol, addressCol, emailCol, phoneCol);
        
        // Dubbelklick = redigera
        table.setRowFactory(tv -> {
            TableRow<Customer> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Clicking a row slot below the data clears the selection; a double-click on a
                // filled row opens the editor for the selected customer.
                if (row.isEmpty()) {
                    table.getSelectionModel().clearSelection();
                } else if (event.getClickCount() == 2) {
                    editCustomer();
                }
            });
            return row;
        });
    }
    
    private void loadCustomers() {
        // The list is cleared first, so a failed query leaves an empty table rather than stale
        // rows; the error is only written to standard error.
        customers.clear();
        
        // Sorting in SQL sets the display order until the user sorts by a column header.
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
                // is_company is stored as an integer; only 1 counts as a company, and any other
                // value counts as a person.
                customer.setCompany(rs.getInt("is_company") == 1);
                
                customers.add(customer);
            }
            
        } catch (SQLException e) {
            System.err.println("Error loading customers: " + ErrorHandler.friendly(e));
        }
        
        // The search predicate stays set on the filtered list, so reloaded rows are filtered at
        // once and the count matches what is shown.
        updateCount();
    }
    
    private void updateCount() {
        // Example: with 12 customers loaded and 3 matching the search, the filtered text gets "3"
        // and "12"; when the filter hides nothing the two sizes are equal and the all-customers
        // text gets "12".
        int total = customers.size();
        int filtered = filteredCustomers.size();
        if (filtered == total) {
            countLabel.setText(Lang.get("customer.view.countAll", String.valueOf(total)));
        } else {
            countLabel.setText(Lang.get("customer.view.countFiltered", String.valueOf(filtered), String.valueOf(total)));
        }
    }
    
    private void addCustomer() {
        CustomerDialog dialog = new CustomerDialog();
        // The list is reloaded only when the dialog reports a save, so cancelling runs no query.
        if (dialog.show()) {
            loadCustomers(); // Ladda om listan
        }
    }
    
    private void editCustomer() {
        // The selection comes from the filtered table, so a customer hidden by the search cannot
        // be edited until it is visible again.
        Customer customer = table.getSelectionModel().getSelectedItem();
        
        if (customer == null) {
            showInfo(Lang.get("customer.view.selectToEdit"));
            return;
        }
        
        CustomerDialog dialog = new CustomerDialog(customer);
        if (dialog.show()) {
            loadCustomers(); // Ladda om listan
        }
    }
    
    private void deleteCustomer() {
        Customer customer = table.getSelectionModel().getSelectedItem();
        
        if (customer == null) {
            showInfo(Lang.get("customer.view.selectToDelete"));
            return;
        }
        
        // Kontrollera om kunden har fakturor
        int invoiceCount = countInvoicesForCustomer(customer.getId());
        
        String message = Lang.get("customer.view.confirmDelete", customer.getName());
        if (invoiceCount > 0) {
            // The singular text is used for exactly one invoice and the plural text for two or
            // more.
            String fakturaWord = invoiceCount > 1 ? Lang.get("customer.view.invoicePlural") : Lang.get("customer.view.invoiceSingular");
            message += Lang.get("customer.view.confirmDeleteWithInvoices", String.valueOf(invoiceCount), fakturaWord);
        }
        message += Lang.get("customer.view.confirmDeleteWarning");
        
        // A declined confirmation returns before any SQL runs.
        if (!Dialogs.confirm(Lang.get("customer.view.confirmDeleteTitle"),
                Lang.get("customer.view.confirmDeleteHeader"), message)) {
            return;
        }
        
        // Ta bort kunden
        try {
            String sql = "DELETE FROM customers WHERE id = ?";
            
            try (Connection conn = DatabaseManager.getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                
                pstmt.setInt(1, customer.getId());
                int rowsAffected = pstmt.executeUpdate();
                
                // The list is reloaded only when a row was actually removed; if no row matched the
                // id, nothing is refreshed or reported.
                if (rowsAffected > 0) {
                    loadCustomers(); // Ladda om listan
                    System.out.println("Kund borttagen: " + customer.getName());
                }
            }
            
        } catch (SQLException e) {
            showError(Lang.get("customer.view.errorDelete", ErrorHandler.friendly(e)));
        }
    }
    
    /**
     * Returns the number of invoice rows that reference the customer. Any SQLException, or a
     * missing result row, gives 0, and the confirmation then leaves out the invoice sentence.
     */
    private int countInvoicesForCustomer(int customerId) {
        String sql = "SELECT COUNT(*) FROM invoices WHERE customer_id = ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, customerId);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            // Ignorera fel
        }
        
        return 0;
    }
    
    private void showInfo(String message) {
        Dialogs.info(Lang.get("common.info"), null, message);
    }
    
    private void showError(String message) {
        Dialogs.error(Lang.get("common.error"), null, message);
    }
    
    public VBox getView() {
        // Returns the same node on every call, so it can be placed in a scene once and kept there.
        return view;
    }
    
    /** Återinläser kundlistan från databasen. */
    public void refresh() {
        loadCustomers();
    }
}
