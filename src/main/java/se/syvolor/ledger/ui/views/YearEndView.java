/*
 * Builds the year-end closing screen as a JavaFX node tree: a header, an info panel, a panel for
 * picking and closing a year, and a history of closed years. The fields resultBox and historyBox
 * are created in createUI and filled later by showResult and loadHistory, so createUI must run
 * first, as the constructor ensures. Pressing the close button runs closeYear on the UI thread. It
 * checks, asks for confirmation, closes the year through YearEndService, shows the figures,
 * reloads the history and reports success. loadHistory fetches closed years on a background thread
 * and builds the rows when the Task succeeds.
 */
package se.syvolor.ledger.ui.views;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import se.syvolor.ledger.services.YearEndService;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.RegelBrott;

/**
 * View för årsbokslutet.
 * Låter användaren välja år och stänga räkenskapsåret.
 */
public class YearEndView {

    /**
     * Root node returned by getView; every panel built in createUI is added to it.
     */
    private final VBox view;
    /**
     * Holds the figures from the latest closing; hidden until showResult fills it.
     */
    private VBox resultBox;
    /**
     * Rows for closed years; cleared and rebuilt on every loadHistory call.
     */
    private VBox historyBox;

    public YearEndView() {
        view = new VBox();
        view.getStyleClass().add("report-container"); // Återanvänd rapport-container stilen
        createUI();
    }

    private void createUI() {
        // ==================== HEADER ====================
        Label titleLabel = new Label(Lang.get("yearEnd.title"));
        titleLabel.getStyleClass().add("content-header");

        Label subtitleLabel = new Label(Lang.get("yearEnd.subtitle"));
        subtitleLabel.getStyleClass().add("subtitle-muted");

        VBox headerBox = new VBox(titleLabel, subtitleLabel);
        headerBox.getStyleClass().add("dialog-header");

        // ==================== INFO-PANEL ====================
        VBox infoPanel = new VBox();
        infoPanel.getStyleClass().add("info-panel-blue");
        infoPanel.setMaxWidth(800);

        Label infoTitleLabel = new Label(Lang.get("yearEnd.infoTitle"));
        infoTitleLabel.getStyleClass().add("info-panel-blue-title");

        Label infoTextLabel = new Label(Lang.get("yearEnd.infoText"));
        infoTextLabel.getStyleClass().add("info-panel-blue-text");
        infoTextLabel.setWrapText(true);

        infoPanel.getChildren().addAll(infoTitleLabel, infoTextLabel);

        // ==================== BOKSLUT-PANEL ====================
        VBox panelBox = new VBox();
        panelBox.getStyleClass().add("panel-white");
        panelBox.setMaxWidth(800);

        Label panelTitleLabel = new Label(Lang.get("yearEnd.panelTitle"));
        panelTitleLabel.getStyleClass().add("panel-title");

        // År-val
        HBox controlRow = new HBox();
        controlRow.getStyleClass().add("dialog-section-wide");
        controlRow.setAlignment(Pos.CENTER_LEFT);

        Label yearLabel = new Label(Lang.get("yearEnd.yearLabel"));
        yearLabel.getStyleClass().add("label-bold");

        ComboBox<Integer> yearCombo = new ComboBox<>();
        // Offers the current year and the five before it, newest first: six entries from Y down to
        // Y-5.
        int currentYear = LocalDate.now().getYear();
        for (int y = currentYear; y >= currentYear - 5; y--) {
            yearCombo.getItems().add(y);
        }
        // Y-1 is always among the items added above, so the combo starts with a valid selection.
        yearCombo.setValue(currentYear - 1); // Föreslå förra året som default
        yearCombo.setPrefWidth(150);

        Button closeButton = new Button(Lang.get("yearEnd.closeBtn"));
        closeButton.getStyleClass().add("btn-blue");
        closeButton.setPrefWidth(150);

        controlRow.getChildren().addAll(yearLabel, yearCombo, closeButton);

        // Resultat-box (dold till en början)
        resultBox = new VBox();
        resultBox.getStyleClass().add("dialog-section-wide");
        // Invisible and unmanaged, so the box takes no layout space until showResult flips both
        // flags.
        resultBox.setVisible(false);
        resultBox.setManaged(false);

        panelBox.getChildren().addAll(panelTitleLabel, controlRow, resultBox);

        // ==================== HISTORIK-PANEL ====================
        VBox historyPanel = new VBox();
        historyPanel.getStyleClass().add("panel-white");
        historyPanel.setMaxWidth(800);

        Label historyTitleLabel = new Label(Lang.get("yearEnd.historyTitle"));
        historyTitleLabel.getStyleClass().add("panel-title");

        historyBox = new VBox();
        historyBox.getStyleClass().add("dialog-section");

        historyPanel.getChildren().addAll(historyTitleLabel, historyBox);

        // ==================== EVENT HANDLERS ====================
        closeButton.setOnAction(e -> closeYear(yearCombo.getValue()));

        view.getChildren().addAll(headerBox, infoPanel, panelBox, historyPanel);

        // Runs last because it writes into historyBox, which must already be assigned.
        loadHistory();
    }

    /**
     * The service calls here run on the UI thread, unlike loadHistory. Every failure is turned
     * into an error dialog, so none escapes the button handler.
     */
    private void closeYear(int year) {
        try {
            // Kontrollera om året redan är stängt.
            if (YearEndService.isYearClosed(year)) {
                // The check comes before the confirmation, so the user is never asked to confirm
                // closing a year that is already closed.
                Dialogs.error(
                        Lang.get("yearEnd.alreadyClosedTitle"),
                        Lang.get("yearEnd.alreadyClosedHeader"),
                        Lang.get("yearEnd.alreadyClosedContent", String.valueOf(year))
                );
                return;
            }

            // Bekräfta stängning
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle(Lang.get("yearEnd.confirmTitle"));
            confirm.setHeaderText(Lang.get("yearEnd.confirmHeader", String.valueOf(year)));
            confirm.setContentText(Lang.get("yearEnd.confirmContent"));

            ButtonType buttonTypeYes = new ButtonType(Lang.get("yearEnd.confirmYes"), ButtonBar.ButtonData.OK_DONE);
            ButtonType buttonTypeNo = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
            // Replaces the default OK/Cancel buttons, so the identity check below can compare
            // against these exact instances.
            confirm.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);

            Optional<ButtonType> result = Dialogs.show(confirm);

            // An empty Optional, such as a dialog closed without a button, counts as cancel, so
            // the year is closed only on an explicit yes.
            if (result.orElse(buttonTypeNo) != buttonTypeYes) {
                return;
            }

            // Utför årsbokslut
            YearEndService.YearEndResult bokslut = YearEndService.closeYear(year);

            // Visa resultat
            showResult(bokslut);

            // Uppdatera historik
            loadHistory();

            // Visa framgångsmeddelande
            Dialogs.info(
                    Lang.get("yearEnd.successTitle"),
                    Lang.get("yearEnd.successHeader", String.valueOf(year)),
                    Lang.get("yearEnd.successContent",
                        String.valueOf(year),
                        Money.amountFromKr(bokslut.getProfit()),
                        String.valueOf(bokslut.getVerificationId()))
            );

        } catch (IllegalStateException e) {
            // Both this catch and the RegelBrott catch show the friendly message directly, without
            // technical logging.
            Dialogs.error(
                    Lang.get("common.error"),
                    Lang.get("yearEnd.errorHeader"),
                    ErrorHandler.friendly(e)
            );
        } catch (RegelBrott e) {
            Dialogs.error(
                    Lang.get("common.error"),
                    Lang.get("yearEnd.errorHeader"),
                    ErrorHandler.friendly(e)
            );
        } catch (Exception e) {
            // Any other exception is wrapped in the unexpected-error text, and it is the only case
            // that is also logged technically.
            Dialogs.error(
                    Lang.get("common.error"),
                    Lang.get("yearEnd.errorHeader"),
                    Lang.get("yearEnd.unexpectedError", ErrorHandler.friendly(e))
            );
            ErrorHandler.loggaTekniskt(e);
        }
    }

    /**
     * Called only after a successful closing, with the result that closeYear returned.
     */
    private void showResult(YearEndService.YearEndResult bokslut) {
        // Clearing first means a second closing replaces the previous figures instead of stacking
        // them.
        resultBox.getChildren().clear();

        Label titleLabel = new Label(Lang.get("yearEnd.result.title"));
        titleLabel.getStyleClass().add("report-title");

        VBox resultPanel = new VBox();
        resultPanel.getStyleClass().addAll("data-panel", "dialog-section");

        // Profit gets a status style: zero or more is shown as success, any negative amount as
        // error.
        resultPanel.getChildren().addAll(
                createResultRow(Lang.get("yearEnd.result.year"), String.valueOf(bokslut.getYear())),
                new Separator(),
                createResultRow(Lang.get("yearEnd.result.revenue"), Money.krFromKr(bokslut.getRevenue())),
                createResultRow(Lang.get("yearEnd.result.costs"), Money.krFromKr(bokslut.getCosts())),
                new Separator(),
                createResultRow(Lang.get("yearEnd.result.profit"), Money.krFromKr(bokslut.getProfit()),
                        bokslut.getProfit() >= 0 ? "text-success" : "text-error"),
                new Separator(),
                createResultRow(Lang.get("yearEnd.result.assets"), Money.krFromKr(bokslut.getAssets())),
                createResultRow(Lang.get("yearEnd.result.liabilities"), Money.krFromKr(bokslut.getLiabilities())),
                createResultRow(Lang.get("yearEnd.result.equity"), Money.krFromKr(bokslut.getEquity())),
                new Separator(),
                createResultRow(Lang.get("yearEnd.result.verification"), Lang.get("common.verificationRef", String.valueOf(bokslut.getVerificationId())))
        );

        // Visa utestående poster om det finns några
        if (bokslut.getOutstandingCount() > 0) {
            // The outstanding-items row appears only when the count is positive; a count of zero
            // adds nothing.
            resultPanel.getChildren().add(
                    createResultRow(Lang.get("yearEnd.result.outstanding"),
                            Lang.get("yearEnd.result.outstandingValue", String.valueOf(bokslut.getOutstandingCount()), Money.amountFromKr(bokslut.getOutstandingTotal())))
            );
        }

        // Exactly one balance label is added, in success or error style, depending on the result's
        // isBalanced flag.
        if (bokslut.isBalanced()) {
            Label balancedLabel = new Label(Lang.get("yearEnd.result.balanced"));
            balancedLabel.getStyleClass().add("text-success");
            resultPanel.getChildren().add(balancedLabel);
        } else {
            Label balancedLabel = new Label(Lang.get("yearEnd.result.notBalanced"));
            balancedLabel.getStyleClass().add("text-error");
            resultPanel.getChildren().add(balancedLabel);
        }

        resultBox.getChildren().addAll(titleLabel, resultPanel);
        // Both flags are needed: visible alone would still leave the box out of layout, and
        // managed alone would keep it hidden.
        resultBox.setVisible(true);
        resultBox.setManaged(true);
    }

    private void loadHistory() {
        // Clears at once on the UI thread. New rows arrive only later, in the Task callbacks.
        historyBox.getChildren().clear();

        // Hämta stängda år i bakgrunden så att DB-anropen inte fryser UI-tråden.
        Task<Map<Integer, YearEndService.YearEndResult>> task =
                new Task<>() {
                    // Runs on the background thread, so it must not touch any JavaFX node.
                    @Override
                    protected Map<Integer, YearEndService.YearEndResult> call() throws Exception {
                        return YearEndService.getClosedYears();
                    }
                };

        // JavaFX runs onSucceeded on the application thread, so historyBox can be changed here.
        task.setOnSucceeded(e -> {
            Map<Integer, YearEndService.YearEndResult> stangdaAr = task.getValue();

            if (stangdaAr.isEmpty()) {
                Label emptyLabel = new Label(Lang.get("yearEnd.noHistory"));
                emptyLabel.getStyleClass().addAll("text-muted", "text-italic");
                historyBox.getChildren().add(emptyLabel);
            } else {
                // Rows follow the iteration order of the map the service returns; no sorting is
                // done here.
                for (Map.Entry<Integer, YearEndService.YearEndResult> entry : stangdaAr.entrySet()) {
                    YearEndService.YearEndResult bokslut = entry.getValue();

                    HBox row = new HBox();
                    row.setAlignment(Pos.CENTER_LEFT);
                    row.getStyleClass().addAll("section-box", "year-history-row");

                    // The year shown comes from the result object itself, not from the map key.
                    Label yearLabel = new Label(String.valueOf(bokslut.getYear()));
                    yearLabel.getStyleClass().add("year-label-large");
                    yearLabel.setPrefWidth(80);

                    Label resultLabel = new Label(Lang.get("yearEnd.historyResult", Money.amountFromKr(bokslut.getProfit())));
                    resultLabel.getStyleClass().add("text-medium");
                    resultLabel.setPrefWidth(200);

                    Label verifLabel = new Label(Lang.get("common.verificationRef", String.valueOf(bokslut.getVerificationId())));
                    verifLabel.getStyleClass().addAll("text-medium", "text-muted");

                    // A spacer that grows to fill the free width, pushing the closed label to the
                    // right edge of the row.
                    Region spacer = new Region();
                    HBox.setHgrow(spacer, Priority.ALWAYS);

                    Label closedLabel = new Label(Lang.get("yearEnd.historyClosed"));
                    closedLabel.getStyleClass().add("text-success");

                    row.getChildren().addAll(yearLabel, resultLabel, verifLabel, spacer, closedLabel);
                    historyBox.getChildren().add(row);
                }
            }
        });

        // Like onSucceeded, this runs on the application thread and appends a single error line in
        // place of the rows.
        task.setOnFailed(e -> {
            Label errorLabel = new Label(Lang.get("yearEnd.historyError", ErrorHandler.friendly((Exception) task.getException())));
            errorLabel.getStyleClass().add("text-error");
            historyBox.getChildren().add(errorLabel);
        });

        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM alive if the app exits while the query is still
        // running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Passing null means the value label gets only its base style.
     */
    private HBox createResultRow(String label, String value) {
        return createResultRow(label, value, null);
    }

    private HBox createResultRow(String label, String value, String styleClass) {
        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_LEFT);

        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("result-row-label");
        labelNode.setPrefWidth(150);

        Label valueNode = new Label(value);
        valueNode.getStyleClass().add("result-row-value");
        // The extra class is added on top of result-row-value, not in place of it.
        if (styleClass != null) {
            valueNode.getStyleClass().add(styleClass);
        }

        row.getChildren().addAll(labelNode, valueNode);
        return row;
    }

    public VBox getView() {
        return view;
    }

    /**
     * Reloads only the history; any result already shown in resultBox stays as it is.
     */
    public void refresh() {
        loadHistory();
    }
}
