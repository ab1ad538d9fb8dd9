/*
 * Builds a modal form that creates a new customer when given null, or edits the given customer,
 * and writes the result to the customers table. The constructor builds every field, then copies in
 * the customer's values when editing. The company checkbox decides which of the personal-number
 * and organization-number fields is enabled. saveCustomer checks the name and the ID number that
 * applies, then runs an INSERT for a new customer or an UPDATE by id for an existing one. It sets
 * saved only after that succeeds, then closes. show blocks until the window closes and returns
 * that flag; this class only reads the passed Customer and never changes it.
 */
package se.syvolor.ledger.ui.dialogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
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
 * Dialog för att skapa/editera kunder
 */
public class CustomerDialog {

    /**
     * Created in createDialog; show applies the theme to its scene and displays it.
     */
    private Stage dialog;
    /**
     * null means create mode. It decides the title, the heading, whether populateFields runs and
     * whether saving inserts or updates.
     */
    private Customer customer;
    /**
     * Becomes true only after a database write finishes without SQLException. Cancel, closing the
     * window or a failed save leave it false.
     */
    private boolean saved = false;

    private TextField nameField;
    private TextField personalNumberField;
    private TextField organizationNumberField;
    private TextField addressField;
    private TextField postalCodeField;
    private TextField cityField;
    private TextField emailField;
    private TextField phoneField;
    private TextArea notesArea;
    /**
     * Decides which ID field is enabled and which one is validated. Both ID fields are still
     * written to the database whatever its state.
     */
    private CheckBox isCompanyCheckBox;

    public CustomerDialog() {
        // Delegates with null, so the form opens empty in create mode.
        this(null); // Ny kund
    }

    public CustomerDialog(Customer customer) {
        this.customer = customer;
        // createDialog must run first, because populateFields writes into the fields it creates.
        createDialog();
        if (customer != null) {
            populateFields();
        }
    }

    private void createDialog() {
        dialog = new Stage();
        Dialogs.forbered(dialog);
        dialog.setTitle(customer == null ? Lang.get("customer.dialog.titleNew") : Lang.get("customer.dialog.titleEdit"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setWidth(800);
        dialog.setHeight(780);

        VBox content = new VBox();
        content.getStyleClass().add("dialog-content");

        // Heading
        Label heading = new Label(customer == null ? Lang.get("customer.dialog.headingNew") : Lang.get("customer.dialog.headingEdit"));
        heading.getStyleClass().add("panel-title");

        // Foretag-checkbox
        isCompanyCheckBox = new CheckBox(Lang.get("customer.dialog.companyCheckbox"));
        isCompanyCheckBox.getStyleClass().add("text-medium");
        // Toggling reruns updateFieldVisibility, so the enabled ID field follows the checkbox at
        // once.
        isCompanyCheckBox.setOnAction(e -> updateFieldVisibility());

        // Fält
        GridPane fieldsGrid = new GridPane();
        fieldsGrid.getStyleClass().add("dialog-grid");

        nameField = new TextField();
        nameField.setPromptText(Lang.get("customer.dialog.promptName"));

        personalNumberField = new TextField();
        personalNumberField.setPromptText(Lang.get("customer.dialog.promptPersonalNumber"));

        organizationNumberField = new TextField();
        organizationNumberField.setPromptText(Lang.get("customer.dialog.promptOrgNumber"));

        addressField = new TextField();
        addressField.setPromptText(Lang.get("customer.dialog.promptAddress"));

        postalCodeField = new TextField();
        postalCodeField.setPromptText(Lang.get("customer.dialog.promptPostalCode"));

        cityField = new TextField();
        cityField.setPromptText(Lang.get("customer.dialog.promptCity"));

        emailField = new TextField();
        emailField.setPromptText(Lang.get("customer.dialog.promptEmail"));

        phoneField = new TextField();
        phoneField.setPromptText(Lang.get("customer.dialog.promptPhone"));

        notesArea = new TextArea();
        notesArea.setPromptText(Lang.get("customer.dialog.promptNotes"));
        notesArea.setPrefRowCount(3);

        // row is post-incremented after each field, so every label and field pair gets its own
        // row: name in row 0 through notes in row 8.
        int row = 0;
        fieldsGrid.add(new Label(Lang.get("customer.dialog.name")), 0, row);
        fieldsGrid.add(nameField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.personalNumber")), 0, row);
        fieldsGrid.add(personalNumberField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.organizationNumber")), 0, row);
        fieldsGrid.add(organizationNumberField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.address")), 0, row);
        fieldsGrid.add(addressField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.postalCode")), 0, row);
        fieldsGrid.add(postalCodeField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.city")), 0, row);
        fieldsGrid.add(cityField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.email")), 0, row);
        fieldsGrid.add(emailField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.phone")), 0, row);
        fieldsGrid.add(phoneField, 1, row++);
        fieldsGrid.add(new Label(Lang.get("customer.dialog.notes")), 0, row);
        fieldsGrid.add(notesArea, 1, row++);

        // Info om RUT
        VBox rutInfo = new VBox();
        rutInfo.getStyleClass().add("info-box");
        Label rutText = new Label(Lang.get("customer.dialog.rutInfo"));
        rutText.getStyleClass().add("info-text-subtle");
        rutInfo.getChildren().add(rutText);

        // Knappar
        HBox buttonBox = new HBox();
        buttonBox.getStyleClass().add("dialog-button-bar");
        buttonBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        Button saveBtn = new Button(Lang.get("common.save"));
        saveBtn.getStyleClass().add("btn-green");
        saveBtn.setOnAction(e -> saveCustomer());

        Button cancelBtn = new Button(Lang.get("common.cancel"));
        cancelBtn.getStyleClass().add("btn-secondary");
        cancelBtn.setOnAction(e -> dialog.close());

        buttonBox.getChildren().addAll(cancelBtn, saveBtn);

        content.getChildren().addAll(
            heading,
            new Separator(),
            isCompanyCheckBox,
            fieldsGrid,
            rutInfo,
            buttonBox
        );

        // The whole form sits in a scroll pane, so the lower fields and the buttons stay reachable
        // when the window is shorter than the content.
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);

        Scene scene = new Scene(scrollPane);
        dialog.setScene(scene);

        // The checkbox is still unchecked here, so the form starts with the personal number
        // enabled and the organization number disabled.
        updateFieldVisibility();
    }

    /**
     * Requires a non-null customer; it is called only from the constructor after createDialog.
     */
    private void populateFields() {
        nameField.setText(customer.getName());
        personalNumberField.setText(customer.getPersonalNumber());
        organizationNumberField.setText(customer.getOrganizationNumber());
        addressField.setText(customer.getAddress());
        postalCodeField.setText(customer.getPostalCode());
        cityField.setText(customer.getCity());
        emailField.setText(customer.getEmail());
        phoneField.setText(customer.getPhone());
        notesArea.setText(customer.getNotes());
        isCompanyCheckBox.setSelected(customer.isCompany());
        // setSelected does not fire the checkbox's action handler, so the field states are
        // refreshed explicitly here.
        updateFieldVisibility();
    }

    /**
     * Keeps exactly one ID field enabled. The contains checks stop "field-disabled" from being
     * added twice, since a style class list can hold duplicates. removeAll then drops every copy.
     */
    private void updateFieldVisibility() {
        if (isCompanyCheckBox.isSelected()) {
            // Företag: aktivera organisationsnummer, inaktivera personnummer
            personalNumberField.setDisable(true);
            if (!personalNumberField.getStyleClass().contains("field-disabled")) {
                personalNumberField.getStyleClass().add("field-disabled");
            }
            organizationNumberField.setDisable(false);
            organizationNumberField.getStyleClass().removeAll("field-disabled");
        } else {
            // Privatperson: aktivera personnummer, inaktivera organisationsnummer
            personalNumberField.setDisable(false);
            personalNumberField.getStyleClass().removeAll("field-disabled");
            organizationNumberField.setDisable(true);
            if (!organizationNumberField.getStyleClass().contains("field-disabled")) {
                organizationNumberField.getStyleClass().add("field-disabled");
            }
        }
    }

    /**
     * Checks run in order: name first, then the ID number for the chosen type. The first failure
     * shows an error and returns before any database access.
     */
    private void saveCustomer() {
        // Validering
        if (nameField.getText().trim().isEmpty()) {
            showError(Lang.get("customer.dialog.errorNameRequired"));
            return;
        }

        if (isCompanyCheckBox.isSelected()) {
            // Företag: validera organisationsnummer
            if (organizationNumberField.getText().trim().isEmpty()) {
                showError(Lang.get("customer.dialog.errorOrgRequired"));
                return;
            }
            // The organization number must be both present and accepted by
            // Customer.isValidOrganizationNumber when the customer is a company.
            if (!Customer.isValidOrganizationNumber(organizationNumberField.getText())) {
                showError(Lang.get("customer.dialog.errorOrgInvalid"));
                return;
            }
        } else {
            // Privatperson: validera personnummer (optional men måste vara giltigt om ifyllt)
            String pn = personalNumberField.getText().trim();
            // For a private person the personal number is optional: empty text passes, and only
            // non-empty text is checked.
            if (!pn.isEmpty() && !Customer.isValidPersonalNumber(pn)) {
                showError(Lang.get("customer.dialog.errorPnrInvalid"));
                return;
            }
        }

        try {
            if (customer == null) {
                insertCustomer();
            } else {
                updateCustomer();
            }

            // Reached only when the insert or update returned normally. On SQLException the dialog
            // stays open with the entered data so the user can correct it and retry.
            saved = true;
            dialog.close();

        } catch (SQLException e) {
            // The user sees the friendly error text, while the full exception goes to the
            // technical log.
            showError(Lang.get("customer.dialog.errorSave", ErrorHandler.friendly(e)));
            ErrorHandler.loggaTekniskt(e);
        }
    }

    private void insertCustomer() throws SQLException {
        String sql = "INSERT INTO customers (name, personal_number, organization_number, address, " +
                     "postal_code, city, email, phone, is_company, notes) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // try-with-resources closes the statement and the connection after each write, including
        // when executeUpdate throws.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, nameField.getText().trim());
            // Both ID numbers are written whatever the checkbox says, each passed through the
            // Customer formatter. A disabled field still contributes whatever text it holds.
            stmt.setString(2, Customer.formatPersonalNumber(personalNumberField.getText().trim()));
            stmt.setString(3, Customer.formatOrganizationNumber(organizationNumberField.getText().trim()));
            stmt.setString(4, addressField.getText().trim());
            stmt.setString(5, postalCodeField.getText().trim());
            stmt.setString(6, cityField.getText().trim());
            stmt.setString(7, emailField.getText().trim());
            stmt.setString(8, phoneField.getText().trim());
            // is_company is stored as the integer 1 for a company and 0 otherwise.
            stmt.setInt(9, isCompanyCheckBox.isSelected() ? 1 : 0);
            stmt.setString(10, notesArea.getText().trim());

            stmt.executeUpdate();
            System.out.println("✓ Customer created: " + nameField.getText());
        }
    }

    private void updateCustomer() throws SQLException {
        String sql = "UPDATE customers SET name = ?, personal_number = ?, organization_number = ?, " +
                     "address = ?, postal_code = ?, city = ?, email = ?, phone = ?, " +
                     "is_company = ?, notes = ? WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, nameField.getText().trim());
            // Same value mapping as the insert, so a customer saved from either path stores fields
            // the same way.
            stmt.setString(2, Customer.formatPersonalNumber(personalNumberField.getText().trim()));
            stmt.setString(3, Customer.formatOrganizationNumber(organizationNumberField.getText().trim()));
            stmt.setString(4, addressField.getText().trim());
            stmt.setString(5, postalCodeField.getText().trim());
            stmt.setString(6, cityField.getText().trim());
            stmt.setString(7, emailField.getText().trim());
            stmt.setString(8, phoneField.getText().trim());
            stmt.setInt(9, isCompanyCheckBox.isSelected() ? 1 : 0);
            stmt.setString(10, notesArea.getText().trim());
            // The row is matched by the id of the customer passed to the constructor.
            stmt.setInt(11, customer.getId());

            stmt.executeUpdate();
            System.out.println("✓ Customer updated: " + nameField.getText());
        }
    }

    private void showError(String message) {
        // The error alert has a null header, so only the title and the message are shown.
        Dialogs.error(Lang.get("common.error"), null, message);
    }

    /**
     * Returns true only if a save succeeded while the window was open.
     */
    public boolean show() {
        ThemeManager.applyTheme(dialog.getScene());
        dialog.showAndWait();
        return saved;
    }
}
