/*
 * Presents a modal dialog in which the user picks one of fifteen booking templates, fills in date,
 * amount and description, and saves a verification. Choosing a template changes which controls are
 * shown: VAT, pending, currency and rate fields, or a button that opens the pending supplier
 * invoice list. The save handler checks the input and then routes by template type. Mileage and
 * plain bookings are written here as two or three transaction rows. Plain bookings marked pending,
 * and foreign purchases, go to SupplierInvoiceService. A direct SEK foreign purchase gets a
 * four-row reverse-charge verification written here. Callers construct the dialog, call show(),
 * and then read wasSaved() and getSavedVerificationId().
 */
package se.syvolor.ledger.ui.dialogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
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
import se.syvolor.ledger.models.fiscal.FiscalConstants;
import se.syvolor.ledger.services.YearEndService;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;

/**
 * Dialog för snabbregistrering av vanliga transaktioner
 * 
 * - Fördefinierade mallar för vanliga transaktioner
 */
public class QuickBookingDialog {
    
    /**
     * Owned by this instance. The constructor builds its whole scene, and show() displays it.
     */
    private final Stage stage;
    /**
     * Set to true only after a booking succeeds, or when the invoice list dialog reports that
     * something was paid. Cancelling leaves it false.
     */
    private boolean saved = false;
    /**
     * Stays at -1 unless a booking call or the invoice list dialog returns an ID.
     */
    private int savedVerificationId = -1;
    
    // Fördefinierade transaktionsmallar
    // Format: [Beskrivning, Debet-konto, Kredit-konto, Info-text, Typ ("N"=normal, "P"=betala inkommande faktura, "F"=utländskt inköp, "M"=milersättning), Stöder pending-checkbox ("1"/"0")]
    // Beskrivning + info-text översätts via Lang (quickBooking.tX och quickBooking.tX.desc).
    // VIKTIGT: Listor + TEMPLATE_COUNT + loadTemplates() uppdateras alltid ihop.
    private static final int TEMPLATE_COUNT = 15;
    // Debet/kredit-konton per mall (oförändrade mellan språk)
    private static final String[][] TEMPLATE_ACCOUNTS = {
        {"2013", "1930"},
        {"1930", "2018"},
        {"4010", "1930"},
        {"5410", "1930"},
        {"4010", "1930"},
        {"6230", "1930"},
        {"6212", "1930"},
        {"6570", "1930"},
        {"6310", "1930"},
        {"6110", "1930"},
        {"2650", "1930"},
        {"4531", "1930"},
        {"4535", "1930"},
        {"4515", "1930"},
        {"5841", "2018"}
    };
    // Transaktionstyp per mall
    private static final String[] TEMPLATE_TYPES =
            {"N", "N", "N", "N", "P", "N", "N", "N", "N", "N", "N", "F", "F", "F", "M"};
    // Vilka mallar som stöder pending-checkboxen
    private static final boolean[] TEMPLATE_SUPPORTS_PENDING =
            {false, false, true, false, false, false, false, false, false, false, false, true, true, true, false};

    /** Bygger [beskrivning, dt, ct, beskrivning (info), typ, pending-stöd] för UI-språket. */
    private static String[][] loadTemplates() {
        // Each row combines the three parallel static arrays at the same index with two translated
        // texts. TEMPLATE_COUNT therefore must not exceed the length of any of those arrays, or
        // the loop throws ArrayIndexOutOfBoundsException.
        String[][] tmpl = new String[TEMPLATE_COUNT][6];
        for (int i = 0; i < TEMPLATE_COUNT; i++) {
            // Keys are 1-based and follow the unsorted static order, so the first accounts row
            // (2013/1930) reads quickBooking.t1 and quickBooking.t1.desc.
            String key = "quickBooking.t" + (i + 1);
            // The pending flag is stored as "1" or "0" so that every column of the row is a
            // String. The template handler compares it with "1".
            tmpl[i] = new String[] {
                Lang.get(key), TEMPLATE_ACCOUNTS[i][0], TEMPLATE_ACCOUNTS[i][1],
                Lang.get(key + ".desc"), TEMPLATE_TYPES[i], TEMPLATE_SUPPORTS_PENDING[i] ? "1" : "0" };
        }
        // Ordna mallarna alfabetiskt i locale-ordning (Collator, inte ren kod-punkt-sortering).
        java.text.Collator coll = java.text.Collator.getInstance();
        // Sorting runs after translation, so the final order depends on the UI language. From here
        // on, a template's position refers to this sorted array, never to the static arrays'
        // indexes.
        java.util.Arrays.sort(tmpl, (x, y) -> coll.compare(x[0], y[0]));
        return tmpl;
    }

    /**
     * Builds the full UI in one pass. The event handlers below are lambdas that share the local
     * controls and the TEMPLATES array, so all wiring has to happen inside this constructor.
     */
    public QuickBookingDialog() {
        stage = new Stage();
        se.syvolor.ledger.utils.Dialogs.forbered(stage);
        // JavaFX requires modality to be set before the stage is first shown. APPLICATION_MODAL
        // blocks input to the application's other windows while this one is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Lang.get("quickBooking.title"));
        stage.setWidth(680);
        stage.setHeight(800);
        stage.setResizable(false);

        // Loaded per instance, so the labels and the sort order follow the language that is active
        // when the dialog is created.
        String[][] TEMPLATES = loadTemplates();
        
        // Root layout
        VBox root = new VBox();
        
        // Header (blå tema)
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        
        Label headerTitle = new Label(Lang.get("quickBooking.heading"));
        headerTitle.getStyleClass().add("page-header-title");
        
        Label headerSubtitle = new Label(Lang.get("quickBooking.subtitle"));
        headerSubtitle.getStyleClass().add("page-header-subtitle");
        
        header.getChildren().addAll(headerTitle, headerSubtitle);
        
        // Content
        VBox content = new VBox();
        content.getStyleClass().add("quick-dialog-content");
        
        // Transaktionsmall-val
        Label templateLabel = new Label(Lang.get("quickBooking.pickLabel"));
        templateLabel.getStyleClass().add("label-bold");
        
        ComboBox<String> templateComboBox = new ComboBox<>();
        templateComboBox.setPrefWidth(400);
        
        // Names are added in TEMPLATES order, so the combo's selected index is also the row index
        // into TEMPLATES. Both handlers rely on this, even when two translated names happen to be
        // equal.
        for (String[] template : TEMPLATES) {
            templateComboBox.getItems().add(template[0]);
        }
        
        templateComboBox.setPromptText(Lang.get("quickBooking.promptCombo"));
        
        // Info-panel (visas när mall är vald)
        VBox infoPanel = new VBox();
        infoPanel.getStyleClass().add("info-panel-blue");
        // Hidden until a template is chosen. Setting managed to false as well lets the hidden
        // panel take up no layout space.
        infoPanel.setVisible(false);
        infoPanel.setManaged(false);
        
        Label infoText = new Label();
        infoText.getStyleClass().add("info-panel-blue-text");
        infoText.setWrapText(true);
        
        Label accountInfo = new Label();
        accountInfo.getStyleClass().add("info-panel-blue-title");
        accountInfo.setWrapText(true);
        
        infoPanel.getChildren().addAll(infoText, accountInfo);
        
        // Belopp och datum 
        GridPane inputGrid = new GridPane();
        inputGrid.getStyleClass().add("dialog-grid");
        // The grid stays hidden until a non-"P" template is chosen. For "P" templates the list
        // button takes its place.
        inputGrid.setVisible(false);
        inputGrid.setManaged(false);
        
        // Datum
        DatePicker datePicker = new DatePicker(LocalDate.now());
        se.syvolor.ledger.utils.DateUtil.applyIsoFormat(datePicker); // datumfält visar YYYY-MM-DD
        datePicker.setPrefWidth(180);
        
        TextField amountField = new TextField();
        amountField.setPromptText(Lang.get("quickBooking.amountPrompt"));
        amountField.setPrefWidth(180);
        
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(350);
        
        // Moms-checkbox
        CheckBox vatCheckbox = new CheckBox(Lang.get("quickBooking.inclVat"));
        vatCheckbox.setSelected(false);
        
        Label vatInfoLabel = new Label(Lang.get("quickBooking.vatHint"));
        vatInfoLabel.getStyleClass().add("text-muted");
        vatInfoLabel.getStyleClass().add("text-xsmall");
        // The hint appears only while the VAT box is ticked; see the checkbox handler further
        // down.
        vatInfoLabel.setVisible(false);
        vatInfoLabel.setManaged(false);

        // Pending-checkbox: visas bara vid faktureringsmetoden och för mallar som stöder pending.
        CheckBox pendingCheckbox = new CheckBox(Lang.get("quickBooking.pendingCheck"));
        // The template handler decides its visibility. It is shown only when the chosen template
        // supports pending and the bookkeeping method is not KONTANT.
        pendingCheckbox.setVisible(false);
        pendingCheckbox.setManaged(false);
        
        // Valuta-väljare + kurs — visas bara för utlandsmallar (typ F) vid faktureringsmetoden.
        ComboBox<String> currencyBox = new ComboBox<>();
        // The currency list is fixed. SEK is the default, and SEK means no rate is needed.
        currencyBox.getItems().addAll("SEK", "EUR", "USD", "GBP");
        currencyBox.setValue("SEK");
        currencyBox.setPrefWidth(100);
        Label currencyLabel = new Label(Lang.get("quickBooking.currencyLabel"));

        TextField rateField = new TextField();
        rateField.setPromptText(Lang.get("quickBooking.ratePrompt"));
        rateField.setPrefWidth(120);
        Label rateLabel = new Label(Lang.get("quickBooking.rateLabel"));
        Label rateHint = new Label(Lang.get("quickBooking.rateHint"));
        rateHint.getStyleClass().addAll("text-muted", "text-xsmall");
        rateHint.setWrapText(true);
        Label sekPreview = new Label();
        sekPreview.getStyleClass().addAll("text-muted", "text-italic");

        // Every currency and rate control starts hidden and collapsed. The template handler
        // reveals the currency picker, and the currency handler reveals the rate controls.
        currencyLabel.setVisible(false); currencyLabel.setManaged(false);
        currencyBox.setVisible(false);   currencyBox.setManaged(false);
        rateLabel.setVisible(false);     rateLabel.setManaged(false);
        rateField.setVisible(false);     rateField.setManaged(false);
        rateHint.setVisible(false);      rateHint.setManaged(false);
        sekPreview.setVisible(false);    sekPreview.setManaged(false);

        // Uppdatera SEK-förhandsvisning när belopp/kurs ändras
        Runnable updatePreview = () -> {
            // Shows the SEK equivalent only when both fields parse. For example, 100 at a rate of
            // 11.5 previews 1150 kr. Any parse failure, including an empty rate, hides the preview
            // instead of showing an error.
            try {
                double amount = Money.parse(amountField.getText());
                double rate = Money.parse(rateField.getText());
                sekPreview.setText(Lang.get("quickBooking.sekPreview",
                    Money.amountFromKr(amount * rate)));
                sekPreview.setVisible(true); sekPreview.setManaged(true);
            } catch (NumberFormatException ex) {
                sekPreview.setVisible(false); sekPreview.setManaged(false);
            }
        };
        // Amount edits refresh the preview only while a non-SEK currency is visible. Otherwise the
        // preview would appear for SEK bookings.
        amountField.textProperty().addListener((obs, o, n) -> {
            if (currencyBox.isVisible() && !"SEK".equals(currencyBox.getValue())) updatePreview.run();
        });
        // Rate edits always refresh the preview. The rate field can only be edited while it is
        // visible, which happens only for a non-SEK currency.
        rateField.textProperty().addListener((obs, o, n) -> updatePreview.run());

        // När valutan byts ut visas kursfältet; byts den tillbaka döljs det
        currencyBox.setOnAction(e -> {
            // Runs whenever the currency value changes. The rate controls follow the choice, while
            // the preview waits for a parsable amount and rate.
            boolean foreign = !"SEK".equals(currencyBox.getValue());
            rateLabel.setVisible(foreign); rateLabel.setManaged(foreign);
            rateField.setVisible(foreign); rateField.setManaged(foreign);
            rateHint.setVisible(foreign);  rateHint.setManaged(foreign);
            // Utländsk valuta tvingar pending-registrering.
            if (foreign) {
                // Ticking and disabling the checkbox keeps it consistent with the save handler,
                // which books any non-SEK currency as pending in all cases.
                pendingCheckbox.setSelected(true);
                pendingCheckbox.setDisable(true);
            } else {
                pendingCheckbox.setDisable(false);
                // Switching back to SEK re-enables the checkbox but leaves its ticked state as it
                // was. The user can then choose between pending and direct booking.
                sekPreview.setVisible(false); sekPreview.setManaged(false);
            }
        });
        
        Label dateLabel = new Label(Lang.get("quickBooking.dateLabel"));
        // Rows 0 to 2 hold the always-visible inputs. Rows 3 to 9 hold optional controls that
        // collapse when unmanaged.
        inputGrid.addRow(0, dateLabel, datePicker);
        
        Label amountLabel = new Label(Lang.get("quickBooking.amountLabel"));
        inputGrid.addRow(1, amountLabel, amountField);
        
        Label descLabel = new Label(Lang.get("quickBooking.descLabel"));
        inputGrid.addRow(2, descLabel, descriptionField);
        
        // VAT-checkboxen på separat rad
        inputGrid.add(vatCheckbox, 1, 3);
        // The hint sits under the VAT box in column 1, so it lines up with the input fields rather
        // than the labels.
        inputGrid.add(vatInfoLabel, 1, 4);
        // Inmatningsetiketterna får inte krympas under sin önskade bredd.
        for (Label lbl : new Label[]{dateLabel, amountLabel, descLabel, currencyLabel, rateLabel}) {
            // Without this, the fixed 680 px stage could squeeze the labels to an ellipsis when
            // the optional rows widen the grid.
            lbl.setMinWidth(Region.USE_PREF_SIZE);
        }
        // Rows 5 to 9 stack pending, currency, rate, rate hint and preview in that order. Hidden
        // rows take no space, so the visible ones close up.
        inputGrid.add(pendingCheckbox, 1, 5);
        inputGrid.addRow(6, currencyLabel, currencyBox);
        inputGrid.addRow(7, rateLabel, rateField);
        inputGrid.add(rateHint, 1, 8);
        inputGrid.add(sekPreview, 1, 9);
        
        // Lokal referens till spara-knappen — används av mallvalet för att dölja/visa den.
        // Sätts när spara-knappen skapas längre ned.
        final Button[] saveButtonRef = new Button[1];

        // "Öppna listan med ej betalda fakturor"-knapp — visas istället för inmatningsfälten.
        Button openListBtn = new Button(Lang.get("supplierInvoice.openListBtn"));
        openListBtn.getStyleClass().add("btn-secondary");
        openListBtn.setVisible(false);
        openListBtn.setManaged(false);
        // Opens the pending supplier invoice list. When that dialog reports a payment, its last
        // verification ID is passed on as this dialog's result. This dialog then closes whether or
        // not anything was paid.
        openListBtn.setOnAction(e -> {
            PendingSupplierInvoicesDialog listDialog = new PendingSupplierInvoicesDialog();
            listDialog.show();
            if (listDialog.wasAnyPaid()) {
                // Något betalades i listan — signalera att huvudlistan behöver uppdateras.
                this.saved = true;
                this.savedVerificationId = listDialog.getLastPaidVerificationId();
            }
            stage.close();
        });

        // När mall väljs
        templateComboBox.setOnAction(e -> {
            // The index is -1 when nothing is selected, and the guard ignores that case.
            int selectedIndex = templateComboBox.getSelectionModel().getSelectedIndex();
            if (selectedIndex >= 0) {
                String[] template = TEMPLATES[selectedIndex];
                String type = template[4];
                // Type "P" has no inputs of its own; it only offers the list button. "M" reads the
                // amount as a distance, and "F" enables currency and acquisition VAT handling.
                boolean isListButton = "P".equals(type);
                boolean isMileage = "M".equals(type);
                boolean isForeign = "F".equals(type);
                
                // Visa info + grid
                infoText.setText(template[3]);
                infoPanel.setVisible(true);
                infoPanel.setManaged(true);

                // Visa "Öppna listan"-knappen (typ "P") istället för inmatningsfälten.
                openListBtn.setVisible(isListButton);
                openListBtn.setManaged(isListButton);
                inputGrid.setVisible(!isListButton);
                inputGrid.setManaged(!isListButton);

                if (isListButton) {
                    // Listknappen ersätter inmatningsfälten och spara-knappen; kontoinfo töms.
                    accountInfo.setText("");
                    // saveButtonRef[0] is assigned later in the constructor, before the stage can
                    // be shown, so it is never null by the time this handler runs.
                    saveButtonRef[0].setVisible(false);
                    saveButtonRef[0].setManaged(false);
                    return;
                }

                // Normal registrering: visa spara-knappen igen och sätt accountInfo
                saveButtonRef[0].setVisible(true);
                saveButtonRef[0].setManaged(true);
                
                // Visa konton
                if (isForeign) {
                    // Foreign templates show only the debit account. In the direct case the credit
                    // account is used, together with the acquisition VAT accounts.
                    accountInfo.setText(Lang.get("quickBooking.foreignAccountInfo", template[1]));
                } else {
                    accountInfo.setText(Lang.get("quickBooking.accountInfo", template[1], template[2]));
                }
                
                // Förifyll beskrivningen med mallens namn; etikett och prompt för beloppet
                // beror på om mallen gäller milersättning
                descriptionField.setText(template[0]);
                // For mileage the amount field holds a distance in mil rather than kronor, so both
                // the label and the prompt change.
                amountLabel.setText(Lang.get(isMileage ? "quickBooking.mileageAmountLabel" : "quickBooking.amountLabel"));
                amountField.setPromptText(Lang.get(isMileage ? "quickBooking.mileagePrompt" : "quickBooking.amountPrompt"));
                
                // Visa moms-checkbox endast för normala transaktioner (inte kilometers/utländska)
                boolean showVat = !isMileage
                        && !isForeign
                        && !template[1].equals("2013")  // Inte eget uttag
                        && !template[1].equals("1930")  // Inte eget insättning
                        && !template[1].equals("2650"); // Inte moms-betalning
                
                // VAT is offered only for plain expenses. It is excluded for mileage and foreign
                // templates and for debit accounts 2013, 1930 and 2650. Among the templates above,
                // that excludes the 2013/1930, 1930/2018 and 2650/1930 rows.
                vatCheckbox.setVisible(showVat);
                vatCheckbox.setManaged(showVat);
                // Cleared on every template change, so a VAT choice never carries over to another
                // template.
                vatCheckbox.setSelected(false);
                vatInfoLabel.setVisible(false);
                vatInfoLabel.setManaged(false);
                
                // Pending-checkbox visas bara om:
                //   (a) bokföringsmetoden är faktureringsmetoden
                //   (b) den valda mallen stöder pending
                boolean invoicingMethod =
                    !"KONTANT".equals(DatabaseManager.getSetting("bookkeeping_method", "FAKTURERING"));
                // Any stored method other than "KONTANT" counts as invoicing. A missing setting
                // defaults to "FAKTURERING", which enables pending.
                boolean pendingSupported = "1".equals(template[5]) && invoicingMethod;
                pendingCheckbox.setVisible(pendingSupported);
                pendingCheckbox.setManaged(pendingSupported);
                pendingCheckbox.setSelected(false);
                // Re-enabled because choosing a foreign currency on a previous template may have
                // disabled it.
                pendingCheckbox.setDisable(false);

                // Valuta + kurs: bara på utlandsmallar vid faktureringsmetoden.
                boolean currencySupported = isForeign && invoicingMethod;
                currencyLabel.setVisible(currencySupported);
                currencyLabel.setManaged(currencySupported);
                currencyBox.setVisible(currencySupported);
                currencyBox.setManaged(currencySupported);
                // Every template change resets the currency to SEK and clears and hides the rate,
                // so a new foreign booking never reuses the previous rate.
                currencyBox.setValue("SEK");
                rateLabel.setVisible(false); rateLabel.setManaged(false);
                rateField.setVisible(false); rateField.setManaged(false);
                rateField.clear();
                rateHint.setVisible(false);  rateHint.setManaged(false);
                sekPreview.setVisible(false); sekPreview.setManaged(false);
            }
        });
        
        // Uppdatera info om momsavdrag när checkbox ändras
        vatCheckbox.setOnAction(e -> {
            // The hint follows the checkbox state directly, so it disappears again when the box is
            // unticked.
            vatInfoLabel.setVisible(vatCheckbox.isSelected());
            vatInfoLabel.setManaged(vatCheckbox.isSelected());
        });
        
        // Montera
        content.getChildren().addAll(templateLabel, templateComboBox, infoPanel, openListBtn, inputGrid);
        
        // Vertical scrolling only. Fit-to-width makes the content follow the dialog's fixed width,
        // and the vertical grow setting lets the scroll area take the height left between header
        // and footer.
        ScrollPane contentScroll = new ScrollPane(content);
        contentScroll.setFitToWidth(true);
        contentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        contentScroll.getStyleClass().add("edge-to-edge");
        VBox.setVgrow(contentScroll, Priority.ALWAYS);
        
        // Footer
        HBox footer = new HBox();
        footer.getStyleClass().add("quick-dialog-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);
        
        Button cancelButton = new Button(Lang.get("common.cancel"));
        cancelButton.getStyleClass().add("btn-secondary");
        // Closes without touching saved or savedVerificationId, so callers see false and -1.
        cancelButton.setOnAction(e -> stage.close());
        
        Button saveButton = new Button(Lang.get("quickBooking.saveBtn"));
        saveButton.getStyleClass().add("btn-green");
        // Stored so the template handler, defined earlier but run later, can reach this button.
        saveButtonRef[0] = saveButton; // så mallvalet kan dölja/visa spara-knappen
        saveButton.setOnAction(e -> {
            // Validera mall-val
            int selectedIndex = templateComboBox.getSelectionModel().getSelectedIndex();
            // Checks run in a fixed order: template, non-empty amount, parsable amount, positive
            // amount, then date. The first failure shows a warning and stops.
            if (selectedIndex < 0) {
                showError(Lang.get("quickBooking.errorNoTemplate"));
                return;
            }
            
            // Tolka beloppet
            String amountStr = amountField.getText().trim();
            if (amountStr.isEmpty()) {
                showError(Lang.get("quickBooking.errorNoAmount"));
                amountField.requestFocus();
                return;
            }
            
            double amount;
            try {
                amount = Money.parse(amountStr);
                // Rejects zero, negative, NaN and infinite values with one message. The catch
                // below covers text that does not parse.
                if (!Double.isFinite(amount) || amount <= 0) {
                    showError(Lang.get("quickBooking.errorNegative"));
                    amountField.requestFocus();
                    return;
                }
            } catch (NumberFormatException ex) {
                showError(Lang.get("quickBooking.errorInvalidAmount"));
                amountField.requestFocus();
                return;
            }
            
            // Skapa verifikat
            String[] template = TEMPLATES[selectedIndex];
            String description = descriptionField.getText().trim();
            if (description.isEmpty()) {
                // The description field is prefilled on template choice, so this fallback applies
                // only when the user clears it.
                description = template[0]; // Använd mallens beskrivning
            }
            
            LocalDate date = datePicker.getValue();
            
            // Validera datum
            if (date == null) {
                // A DatePicker value becomes null when the user clears the date text, so this
                // guard is needed before booking.
                showError(Lang.get("quickBooking.errorNoDate"));
                return;
            }
            
            // Requiring visibility makes sure a hidden checkbox can never add VAT, for example on
            // mileage, foreign or excluded accounts.
            boolean includeVat = vatCheckbox.isSelected() && vatCheckbox.isVisible();
            
            // Skapa verifikat
            try {
                // Each of the three branches assigns savedVerificationId before saved is set. A
                // failing call leaves the dialog open with saved still false.
                if ("M".equals(template[4])) {
                    // Speciellt fall: milersättning
                    // Ersättning per mil för datumets år, i öre.
                    // The rate is looked up from the booking date, so back-dated trips use that
                    // date's rate.
                    long mileageRateOre = FiscalConstants.mileageRateOrePerMil(date);

                    // amount är antal mil
                    long totalMileageOre = Math.round(amount * mileageRateOre);
                    // The distance is multiplied by the rate for the booking date and rounded to
                    // whole öre. For example, 12.5 mil at 2500 öre per mil gives 31250 öre.
                    // Mileage is always booked without VAT.
                    double mileageAmount = DatabaseManager.oreToKr(totalMileageOre); // kr-vy för DB
                    String mileageRateKr = Money.kr(mileageRateOre);

                    String mileageDescription = description +
                        String.format(" (%s mil à %s)", amountField.getText().trim(), mileageRateKr);

                    // The description adds the distance exactly as typed, not the parsed value,
                    // plus the rate in kronor.
                    savedVerificationId = createVerification(date, mileageDescription,
                        Integer.parseInt(template[1]), Integer.parseInt(template[2]),
                        mileageAmount, false);
                } else if ("F".equals(template[4])) {
                    // Utlandsmallar. Tre lägen:
                    //   (a) utländsk valuta → pending-registrering med angiven kurs
                    //   (b) pending valt → pending-registrering i SEK
                    //   (c) annars → direktbokning i SEK med förvärvsmoms
                    String sourceCurrency = (currencyBox.isVisible() && !"SEK".equals(currencyBox.getValue()))
                        ? currencyBox.getValue() : "SEK";
                    // Both flags take visibility into account, so values left over from hidden
                    // controls cannot select a pending or foreign-currency path.
                    boolean pendingChecked = pendingCheckbox.isVisible() && pendingCheckbox.isSelected();

                    // There are three outcomes. A non-SEK currency needs a positive finite rate
                    // and is registered as a pending foreign purchase. A ticked pending box
                    // registers a SEK pending purchase at rate 1.0. Otherwise a direct
                    // reverse-charge verification is written by the method below.
                    if (!"SEK".equals(sourceCurrency)) {
                        // Utländsk valuta kräver en giltig kurs
                        String rateStr = rateField.getText().trim().replace(",", ".");
                        if (rateStr.isEmpty()) {
                            showError(Lang.get("quickBooking.errorNoRate"));
                            rateField.requestFocus();
                            return;
                        }
                        double rate;
                        try {
                            rate = Money.parse(rateStr);
                        } catch (NumberFormatException ex) {
                            showError(Lang.get("quickBooking.errorInvalidRate"));
                            rateField.requestFocus();
                            return;
                        }
                        // Zero, negative and non-finite rates are rejected with the same message
                        // as text that does not parse.
                        if (!Double.isFinite(rate) || rate <= 0.0) {
                            showError(Lang.get("quickBooking.errorInvalidRate"));
                            rateField.requestFocus();
                            return;
                        }
                        // Only the debit account is passed. The service receives the original
                        // currency amount together with the rate.
                        savedVerificationId = se.syvolor.ledger.services
                            .SupplierInvoiceService.registerPendingForeignPurchase(
                                date, description, Integer.parseInt(template[1]),
                                sourceCurrency, amount, rate);
                    } else if (pendingChecked) {
                        // Pending i SEK
                        savedVerificationId = se.syvolor.ledger.services
                            .SupplierInvoiceService.registerPendingForeignPurchase(
                                date, description, Integer.parseInt(template[1]),
                                "SEK", amount, 1.0);
                    } else {
                        // Direktbokning i SEK, ingen kurs.
                        savedVerificationId = createForeignPurchaseVerification(date, description,
                            Integer.parseInt(template[1]), Integer.parseInt(template[2]), amount);
                    }
                } else {
                    // The VAT flag is passed to the pending service as well, so a pending plain
                    // booking can include VAT.
                    if (pendingCheckbox.isVisible() && pendingCheckbox.isSelected()) {
                        // Faktureringsflöde: registrera som pending
                        savedVerificationId = se.syvolor.ledger.services.SupplierInvoiceService
                            .registerPendingSimple(date, description,
                                    Integer.parseInt(template[1]), amount, includeVat);
                    } else {
                        // Normal transaktion
                        savedVerificationId = createVerification(date, description,
                            Integer.parseInt(template[1]), Integer.parseInt(template[2]),
                            amount, includeVat);
                    }
                    // Efter bokning: visa ev. notiser för det bokförda beloppet (exkl. moms)
                    double dBookedKr = includeVat ? amount * 0.8 : amount;
                    // With VAT the notice uses 80 % of the gross, the same net share that
                    // createVerification books. For example, 125 kr gross is checked as 100 kr.
                    // This runs for both pending and direct plain bookings, but not for mileage or
                    // foreign templates.
                    se.syvolor.ledger.utils.BookingNotices.afterQuickBooking(
                        date, Integer.parseInt(template[1]), DatabaseManager.krToOre(dBookedKr));
                }
                
                // Reached only when the chosen path returned without throwing.
                saved = true;
                stage.close();
                
            } catch (SQLException ex) {
                // On an SQLException the dialog stays open with the input intact, so the user can
                // correct the data and save again.
                showError(Lang.get("quickBooking.errorSave", ex.getMessage()));
            }
        });
        
        footer.getChildren().addAll(cancelButton, saveButton);
        
        // Assemble
        root.getChildren().addAll(header, contentScroll, footer);
        
        // Scene
        Scene scene = new Scene(root);
        stage.setScene(scene);
    }
    
    /**
     * Skapa verifikat, med momsuppdelning om includeVat=true.
     * Då bokförs 20 % av bruttobeloppet (dvs. 25 % moms på netto) på konto 2641
     * och resten som nettobelopp på debetkontot.
     */
    private int createVerification(LocalDate date, String description,
                                   int debitAccount, int creditAccount,
                                   double amount, boolean includeVat) throws SQLException {
        // Verifikatet sparas NU → datumet måste ligga i ett öppet år
        se.syvolor.ledger.services.YearEndService.kravAretOppet(date);
        // Both date checks run before any connection is opened, so a rejected date writes nothing.
        se.syvolor.ledger.services.YearEndService.ensureNotFutureDate(date);
        try (Connection conn = DatabaseManager.getConnection()) {
            // Turning off autocommit makes the verification header and its transaction rows commit
            // together. Otherwise a failure partway through could leave a header without rows.
            conn.setAutoCommit(false);
            
            try {
                // Generera ID
                int verificationId = DatabaseManager.getNextId(conn, "verifications");
                
                // Spara verifikat
                String verificationSql = "INSERT INTO verifications (id, date, description, comment) " +
                                        "VALUES (?, ?, ?, ?)";
                
                // The ID comes from the same connection and transaction that inserts the header.
                try (PreparedStatement stmt = conn.prepareStatement(verificationSql)) {
                    stmt.setInt(1, verificationId);
                    stmt.setString(2, date.toString());
                    stmt.setString(3, description);
                    // The comment column is written as an empty string rather than left null.
                    stmt.setString(4, "");
                    stmt.executeUpdate();
                }
                
                // Spara transaktioner
                String transSql = "INSERT INTO transactions " +
                                "(verification_id, account_number, description, debit, credit, debit_ore, credit_ore) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?)";
                
                // With VAT there are three rows: net and VAT on the debit side and the gross on
                // the credit side. Without VAT there is one debit row and one credit row for the
                // same amount.
                if (includeVat) {
                    // Momsuppdelning: 25% moms på konto 2641
                    // amount är brutto (inkl moms)
                    // Netto = amount × 0.80
                    // Moms = amount × 0.20
                    double vatAmount = amount * 0.2;
                    // Precis öre: netto = brutto - moms
                    long vatOre = DatabaseManager.krToOre(vatAmount);
                    // The net öre value is derived by subtraction, so the two debit rows add up to
                    // the credit row. For example, 125 kr gives 2500 öre of VAT and 10000 öre net
                    // against 12500 öre credited.
                    long totalOre = DatabaseManager.krToOre(amount);
                    long amountExclOre = totalOre - vatOre;
                    // The kronor column is derived back from the öre value so that it matches the
                    // öre column of the net row.
                    double amountExclVat = DatabaseManager.oreToKr(amountExclOre);
                    
                    try (PreparedStatement stmt = conn.prepareStatement(transSql)) {
                        // 1. Debet: Nettobelopp (exkl moms)
                        stmt.setInt(1, verificationId);
                        stmt.setInt(2, debitAccount);
                        stmt.setString(3, description + " " + Lang.get("quickBooking.exclVatSuffix"));
                        // Each row stores the amount twice, as kronor in debit/credit and as öre
                        // in debit_ore/credit_ore. The unused side is zero in both forms.
                        stmt.setDouble(4, amountExclVat);
                        stmt.setDouble(5, 0);
                        stmt.setLong(6, amountExclOre);
                        stmt.setLong(7, 0);
                        stmt.executeUpdate();

                        // 2. Debet: Moms (25%) på konto 2641
                        stmt.setInt(1, verificationId);
                        stmt.setInt(2, 2641); // Ingående moms
                        stmt.setString(3, Lang.get("quickBooking.vatDescription"));
                        stmt.setDouble(4, vatAmount);
                        stmt.setDouble(5, 0);
                        stmt.setLong(6, vatOre);
                        stmt.setLong(7, 0);
                        stmt.executeUpdate();
                        
                        // 3. Kredit: Totalbelopp
                        stmt.setInt(1, verificationId);
                        // The credit row carries the full gross amount and the plain description,
                        // without the excl-VAT suffix.
                        stmt.setInt(2, creditAccount);
                        stmt.setString(3, description);
                        stmt.setDouble(4, 0);
                        stmt.setDouble(5, amount);
                        stmt.setLong(6, 0);
                        stmt.setLong(7, totalOre);
                        stmt.executeUpdate();
                    }
                    
                } else {
                    // Utan moms - enkel transaktion
                    long amountOre = DatabaseManager.krToOre(amount);
                    
                    // One prepared statement is reused for both rows, and every parameter is set
                    // again before each execute.
                    try (PreparedStatement stmt = conn.prepareStatement(transSql)) {
                        // Debet
                        stmt.setInt(1, verificationId);
                        stmt.setInt(2, debitAccount);
                        stmt.setString(3, description);
                        stmt.setDouble(4, amount);
                        stmt.setDouble(5, 0);
                        stmt.setLong(6, amountOre);
                        stmt.setLong(7, 0);
                        stmt.executeUpdate();
                        
                        // Kredit
                        stmt.setInt(1, verificationId);
                        stmt.setInt(2, creditAccount);
                        stmt.setString(3, description);
                        stmt.setDouble(4, 0);
                        stmt.setDouble(5, amount);
                        stmt.setLong(6, 0);
                        stmt.setLong(7, amountOre);
                        stmt.executeUpdate();
                    }
                }
                
                // Committing only after every insert keeps the verification balanced as stored.
                conn.commit();
                // Logs to standard output only after a successful commit.
                System.out.println("✓ Quick booking V" + verificationId + ": " + description +
                                 " — " + String.format("%.2f", amount) + " kr" + 
                                 (includeVat ? " (inkl. moms)" : ""));
                return verificationId;
                
            } catch (SQLException e) {
                // Undoes the partial inserts before rethrowing. The try-with-resources block then
                // closes the connection, and the save handler reports the error.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Bokför ett utländskt inköp i SEK med omvänd skattskyldighet.
     *
     * Verifikation:
     *   D debetkonto   K kreditkonto   (hela beloppet)
     *   K 2614 Utgående moms på förvärv (25 % av beloppet)
     *   D 2645 Beräknad ingående moms  (samma belopp)
     */
    private int createForeignPurchaseVerification(LocalDate date, String description,
                                                  int debitAccount, int creditAccount,
                                                  double amount) throws SQLException {
        // Rejected dates throw before any amounts are computed or a connection is opened.
        YearEndService.kravAretOppet(date);
        YearEndService.ensureNotFutureDate(date);

        // Everything is computed in öre. For example, 100 kr gives 10000 öre, and the acquisition
        // VAT is 25 % of that, 2500 öre, rounded to the nearest öre.
        long amountOre = DatabaseManager.krToOre(amount);
        // Förvärvsmoms: 25 % på beloppet
        long vatOre = Math.round(amountOre * 0.25);

        try (Connection conn = DatabaseManager.getConnection()) {
            // Autocommit is turned off so the header and all four rows are committed or rolled
            // back together.
            conn.setAutoCommit(false);
            try {
                // The verification number comes from the same connection that inserts the header.
                int verNr = DatabaseManager.getNextId(conn, "verifications");

                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO verifications (id, date, description, comment) VALUES (?, ?, ?, ?)")) {
                    ps.setInt(1, verNr);
                    ps.setString(2, date.toString());
                    ps.setString(3, description);
                    ps.setString(4, "");
                    ps.executeUpdate();
                }

                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO transactions (verification_id, account_number, description, " +
                    "debit, credit, debit_ore, credit_ore) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    // D debetkonto
                    ps.setInt(1, verNr); ps.setInt(2, debitAccount); ps.setString(3, description);
                    // The kronor columns are derived from the öre values, so both forms of each
                    // row stay equal.
                    ps.setDouble(4, DatabaseManager.oreToKr(amountOre)); ps.setDouble(5, 0);
                    ps.setLong(6, amountOre); ps.setLong(7, 0L);
                    ps.executeUpdate();

                    // K kreditkonto
                    ps.setInt(1, verNr); ps.setInt(2, creditAccount); ps.setString(3, description);
                    ps.setDouble(4, 0); ps.setDouble(5, DatabaseManager.oreToKr(amountOre));
                    ps.setLong(6, 0L); ps.setLong(7, amountOre);
                    ps.executeUpdate();

                    // 2614 utgående moms på förvärv (omvänd skattskyldighet)
                    ps.setInt(1, verNr); ps.setInt(2, 2614);
                    // The VAT credit on 2614 and the equal debit on 2645 cancel each other. The
                    // verification therefore still balances on the full amount, for example 10000
                    // öre on each side plus 2500 öre on each side.
                    ps.setString(3, Lang.get("quickBooking.acqVatOutDescription"));
                    ps.setDouble(4, 0); ps.setDouble(5, DatabaseManager.oreToKr(vatOre));
                    ps.setLong(6, 0L); ps.setLong(7, vatOre);
                    ps.executeUpdate();

                    // 2645 beräknad ingående moms (samma belopp, D-sida)
                    ps.setInt(1, verNr); ps.setInt(2, 2645);
                    // Uses the same vatOre as the 2614 row, so the two VAT rows always match
                    // exactly.
                    ps.setString(3, Lang.get("quickBooking.acqVatInDescription"));
                    ps.setDouble(4, DatabaseManager.oreToKr(vatOre)); ps.setDouble(5, 0);
                    ps.setLong(6, vatOre); ps.setLong(7, 0L);
                    ps.executeUpdate();
                }

                // Committed only after all four inserts have succeeded.
                conn.commit();
                System.out.println("✓ Foreign purchase V" + verNr + ": " + description +
                    " — " + String.format("%.2f kr (förvärvsmoms %.2f kr)", amount, DatabaseManager.oreToKr(vatOre)));
                return verNr;
            } catch (SQLException e) {
                // Rolls back the partial rows, then rethrows so the save handler can show the
                // error.
                conn.rollback();
                throw e;
            }
        }
    }

    private void showError(String message) {
        // Every validation and save error goes through this one warning dialog with a shared
        // title.
        se.syvolor.ledger.utils.Dialogs.warn(Lang.get("quickBooking.errorDialogTitle"), null, message);
    }
    
    /**
     * Meaningful only after show() returns, because it is set by actions taken while the dialog is
     * open.
     */
    public boolean wasSaved() {
        return saved;
    }
    
    /**
     * ID för det verifikat som sparades i dialogen. -1 om inget verifikat skapades
     * (avbryt, valideringsfel etc).
     */
    public int getSavedVerificationId() {
        // Read together with wasSaved(). It is -1 when nothing was booked.
        return savedVerificationId;
    }
    
    public void show() {
        // The theme is applied on every show(), so it follows the current theme even if that
        // changed after the dialog was built.
        se.syvolor.ledger.utils.ThemeManager.applyTheme(stage.getScene());
        // Blocks until the stage closes, so the result getters can be read as soon as show()
        // returns.
        stage.showAndWait();
    }
}
