/*
 * Shows a modal window listing the open pending supplier invoices returned by
 * SupplierInvoiceService, with a pay button on each row. Pressing a pay button swaps the list for
 * a payment form in the same scroll area. Confirming the form calls payPendingInvoice and rebuilds
 * the list from the service. The constructor builds the scene and loads the list once, and show()
 * blocks until the window closes. After show() returns, the caller reads wasAnyPaid and
 * getLastPaidVerificationId, which the confirm handler updates. Each visibility change also sets
 * managed to the same value, so hidden boxes take no layout space.
 */
package se.syvolor.ledger.ui.dialogs;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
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

import se.syvolor.ledger.services.SupplierInvoiceService;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Dialog listing open pending supplier invoices (accounts payable).
 * Each row shows the description plus the owed amount and invoice date,
 * with a pay button that opens an inline form (payment date and, for
 * non-SEK invoices, the actual conversion rate). Confirming books the
 * payment and refreshes the list.
 * <p>
 * {@link #getLastPaidVerificationId()} and {@link #wasAnyPaid()} are
 * exposed so the caller can react after the dialog closes.
 */
public class PendingSupplierInvoicesDialog {

    private final Stage stage;
    /**
     * Set to true only after payPendingInvoice returns without an exception, and never reset while
     * the dialog lives.
     */
    private boolean anyPaid = false;
    /**
     * Stays -1 until a payment succeeds; each later successful payment overwrites it, so only the
     * most recent id is kept.
     */
    private int lastPaidVerificationId = -1;

    /**
     * Holds one row per open invoice; at most one of listBox and payFormBox is meant to be visible
     * at a time.
     */
    private final VBox listBox = new VBox();
    /**
     * Holds the form for a single invoice; showPayForm replaces its children each time it runs.
     */
    private final VBox payFormBox = new VBox();
    /**
     * Shown instead of listBox when the service returns no open invoices.
     */
    private final Label emptyLabel;

    public PendingSupplierInvoicesDialog() {
        stage = new Stage();
        Dialogs.forbered(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Lang.get("supplierInvoice.dialogTitle"));
        stage.setWidth(620);
        stage.setHeight(560);
        stage.setResizable(false);

        VBox root = new VBox();

        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        Label heading = new Label(Lang.get("supplierInvoice.heading"));
        heading.getStyleClass().add("page-header-title");
        Label subtitle = new Label(Lang.get("supplierInvoice.subtitle"));
        subtitle.getStyleClass().add("page-header-subtitle");
        header.getChildren().addAll(heading, subtitle);

        emptyLabel = new Label(Lang.get("supplierInvoice.emptyState"));
        emptyLabel.getStyleClass().addAll("text-muted", "text-italic");
        // Starts hidden and unmanaged; refreshList decides whether it appears.
        emptyLabel.setVisible(false);
        emptyLabel.setManaged(false);

        listBox.getStyleClass().add("quick-dialog-content");
        payFormBox.getStyleClass().add("quick-dialog-content");
        payFormBox.setVisible(false);
        payFormBox.setManaged(false);

        VBox content = new VBox();
        // All three boxes share one VBox inside a single ScrollPane, so the pay form takes the
        // list's place rather than opening a second window.
        content.getChildren().addAll(emptyLabel, listBox, payFormBox);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("edge-to-edge");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        HBox footer = new HBox();
        footer.getStyleClass().add("quick-dialog-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);
        Button closeBtn = new Button(Lang.get("common.close"));
        closeBtn.getStyleClass().add("btn-secondary");
        closeBtn.setOnAction(e -> stage.close());
        footer.getChildren().add(closeBtn);

        root.getChildren().addAll(header, scroll, footer);
        stage.setScene(new Scene(root));

        // Runs during construction, so a database error shows its error dialog before the window
        // itself is displayed.
        refreshList();
    }

    /**
     * Clears both boxes and hides the form first, so any half-filled pay form is discarded. On
     * SQLException it reports the error and returns, leaving the list empty and the earlier
     * visibility of the list and the empty label unchanged.
     */
    private void refreshList() {
        listBox.getChildren().clear();
        payFormBox.getChildren().clear();
        payFormBox.setVisible(false);
        payFormBox.setManaged(false);

        List<SupplierInvoiceService.PendingInvoice> open;
        try {
            open = SupplierInvoiceService.getOpenPendingInvoices();
        } catch (SQLException e) {
            Dialogs.error(Lang.get("supplierInvoice.dialogTitle"), null,
                    Lang.get("quickBooking.errorSave", e.getMessage()));
            return;
        }

        // An empty result shows only the empty label; otherwise only the list is shown.
        boolean empty = open.isEmpty();
        emptyLabel.setVisible(empty);
        emptyLabel.setManaged(empty);
        listBox.setVisible(!empty);
        listBox.setManaged(!empty);

        for (SupplierInvoiceService.PendingInvoice pi : open) {
            HBox row = new HBox();
            row.getStyleClass().add("reminder-item");
            row.setAlignment(Pos.CENTER_LEFT);

            VBox info = new VBox();
            info.getStyleClass().add("reminder-text-box");
            HBox.setHgrow(info, Priority.ALWAYS);

            Label desc = new Label(pi.getDescription());
            desc.getStyleClass().add("reminder-title");

            // Invoices in exactly "SEK" show only the booked SEK amount. Any other currency,
            // including a null one, shows the foreign amount and currency code followed by the
            // booked SEK amount in parentheses. The word inside the parentheses is fixed in the
            // format string and does not come from Lang.
            String amountText = "SEK".equals(pi.getCurrency())
                    ? Money.krFromKr(pi.getAmountSek())
                    : String.format("%s %s (%s bokfört)",
                            Money.amountFromKr(pi.getForeignAmount()),
                            pi.getCurrency(),
                            Money.krFromKr(pi.getAmountSek()));
            Label meta = new Label(Lang.get("supplierInvoice.rowInfo", pi.getInvoiceDate(), amountText));
            meta.getStyleClass().add("reminder-message");
            meta.setWrapText(true);

            info.getChildren().addAll(desc, meta);

            Button payBtn = new Button(Lang.get("supplierInvoice.payBtn"));
            payBtn.getStyleClass().add("btn-secondary");
            payBtn.setMinWidth(Region.USE_PREF_SIZE);
            // The lambda captures this row's invoice, so each button opens the form for its own
            // invoice.
            payBtn.setOnAction(e -> showPayForm(pi));

            row.getChildren().addAll(info, payBtn);
            listBox.getChildren().add(row);
        }
    }

    /**
     * Builds the form for one invoice and then hides the list. The rate row, rate hint and owed
     * amount are added only when the currency is not exactly "SEK".
     */
    private void showPayForm(SupplierInvoiceService.PendingInvoice pi) {
        payFormBox.getChildren().clear();

        Label heading = new Label(Lang.get("supplierInvoice.payHeading", pi.getDescription()));
        heading.getStyleClass().add("label-bold");

        GridPane grid = new GridPane();
        grid.getStyleClass().add("dialog-grid");

        Label dateLabel = new Label(Lang.get("supplierInvoice.payDateLabel"));
        // The payment date defaults to today's date.
        DatePicker payDate = new DatePicker(LocalDate.now());
        DateUtil.applyIsoFormat(payDate);
        grid.addRow(0, dateLabel, payDate);

        boolean foreign = !"SEK".equals(pi.getCurrency());
        // Created even for SEK invoices so the confirm handler can capture it; its text is read
        // only when foreign is true.
        TextField rateField = new TextField();
        if (foreign) {
            rateField.setPromptText(Lang.get("quickBooking.ratePrompt"));
            Label rateLabel = new Label(Lang.get("supplierInvoice.payRateLabel", pi.getCurrency()));
            rateLabel.setMinWidth(Region.USE_PREF_SIZE);
            grid.addRow(1, rateLabel, rateField);
            Label rateInfo = new Label(Lang.get("quickBooking.rateHint"));
            rateInfo.getStyleClass().addAll("text-muted", "text-xsmall");
            rateInfo.setWrapText(true);
            // The hint goes under the rate field in column 1, row 2, and the owed amount goes in
            // row 3.
            grid.add(rateInfo, 1, 2);
            Label owedLabel = new Label(Lang.get("supplierInvoice.owedInfo",
                    Money.amountFromKr(pi.getForeignAmount()), pi.getCurrency()));
            owedLabel.getStyleClass().addAll("text-muted", "text-italic");
            grid.add(owedLabel, 1, 3);
        }
        dateLabel.setMinWidth(Region.USE_PREF_SIZE);

        HBox footer = new HBox();
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 0, 0, 0));

        Button cancel = new Button(Lang.get("common.cancel"));
        cancel.getStyleClass().add("btn-secondary");
        // Cancel only switches visibility back; the form's nodes stay in payFormBox until the next
        // showPayForm or refreshList clears them.
        cancel.setOnAction(e -> {
            payFormBox.setVisible(false);
            payFormBox.setManaged(false);
            listBox.setVisible(true);
            listBox.setManaged(true);
        });

        Button confirm = new Button(Lang.get("supplierInvoice.payConfirmBtn"));
        confirm.getStyleClass().add("btn-green");
        // Checks run in this order: date present, rate non-empty, rate parses, rate finite and
        // positive. Each failure warns and returns, leaving the form open with its input kept.
        confirm.setOnAction(e -> {
            LocalDate date = payDate.getValue();
            if (date == null) {
                Dialogs.warn(Lang.get("supplierInvoice.dialogTitle"), null, Lang.get("quickBooking.errorNoDate"));
                return;
            }
            // SEK invoices always pass a rate of 1.0.
            double rate = 1.0;
            if (foreign) {
                String rateStr = rateField.getText().trim();
                if (rateStr.isEmpty()) {
                    Dialogs.warn(Lang.get("supplierInvoice.dialogTitle"), null, Lang.get("quickBooking.errorNoRate"));
                    return;
                }
                try {
                    rate = Money.parse(rateStr);
                } catch (NumberFormatException ex) {
                    Dialogs.warn(Lang.get("supplierInvoice.dialogTitle"), null, Lang.get("quickBooking.errorInvalidRate"));
                    return;
                }
                // This catches input that parses but is unusable. For example, "0" parses to 0.0
                // and is rejected here, just as a NaN or infinite result would be.
                if (!Double.isFinite(rate) || rate <= 0) {
                    Dialogs.warn(Lang.get("supplierInvoice.dialogTitle"), null, Lang.get("quickBooking.errorInvalidRate"));
                    return;
                }
            }
            try {
                // The flags change only if the call returns normally; on SQLException they keep
                // their earlier values and the form stays open.
                lastPaidVerificationId = SupplierInvoiceService.payPendingInvoice(pi.getId(), date, rate);
                anyPaid = true;
                payFormBox.setVisible(false);
                payFormBox.setManaged(false);
                listBox.setVisible(true);
                listBox.setManaged(true);
                // Rebuilds the rows from the service after the booking and clears the finished
                // form.
                refreshList();
            } catch (SQLException ex) {
                Dialogs.error(Lang.get("supplierInvoice.dialogTitle"), null,
                        Lang.get("quickBooking.errorSave", ex.getMessage()));
            }
        });

        footer.getChildren().addAll(cancel, confirm);

        payFormBox.getChildren().addAll(heading, grid, footer);

        // Switches the view from the invoice list to the newly built form.
        listBox.setVisible(false);
        listBox.setManaged(false);
        payFormBox.setVisible(true);
        payFormBox.setManaged(true);
    }

    /** True if any payment was recorded while this dialog was open. */
    public boolean wasAnyPaid() {
        return anyPaid;
    }

    /** The verification id of the most recent payment recorded while this dialog was open, or -1 if none. */
    public int getLastPaidVerificationId() {
        return lastPaidVerificationId;
    }

    /**
     * The theme is applied just before display. showAndWait blocks until the stage closes, so the
     * caller's getter results are final once this returns.
     */
    public void show() {
        ThemeManager.applyTheme(stage.getScene());
        stage.showAndWait();
    }
}
