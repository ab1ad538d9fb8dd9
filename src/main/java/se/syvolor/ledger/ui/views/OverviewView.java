/*
 * Builds the dashboard screen of the ledger as a scrolling JavaFX view and fills it with figures,
 * an update banner and reminders loaded on background threads. The constructor builds every node
 * once and keeps references to the value labels. It also starts a one-off update check that shows
 * the banner through Platform.runLater. refresh() computes account sums and invoice and RUT counts
 * in a Task and writes them to both the card grid and the year-result widget. A second later it
 * calls updateReminders, which rebuilds the reminder rows below the reminders header. The
 * quick-action and template buttons only act once their callbacks have been set through the
 * setters.
 */
package se.syvolor.ledger.ui.views;

import java.awt.Desktop;
import java.net.URI;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.services.DashboardService;
import se.syvolor.ledger.services.RecurringInvoiceService;
import se.syvolor.ledger.services.ReminderService;
import se.syvolor.ledger.services.UpdateCheckService;
import se.syvolor.ledger.ui.MainLayout;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;

/**
 * Cockpit Overview with finansiella nyckeltal, årets resultat, snabbåtgärder och påminnelser.
 * Wrappad i en ScrollPane så att resultatkorten är åtkomliga på alla skärmstorlekar.
 */
public class OverviewView {
    /**
     * Root node handed out by getView(); it wraps the whole page so the cards stay reachable when
     * the window is short.
     */
    private final ScrollPane view;
    /**
     * Value labels of the six summary cards, pulled out of createCard's VBox at index 1; refresh()
     * rewrites their text and style classes.
     */
    private Label revenueLabel;
    private Label costsLabel;
    private Label profitLabel;
    private VBox profitCard;
    private Label vatLabel;
    private Label unpaidInvoicesLabel;
    private Label pendingRUTLabel;
    /**
     * Holds the reminders header as child 0 and then either a loading label, an all-good label, an
     * error label or one row per reminder; updateReminders relies on the header always staying
     * first.
     */
    private VBox remindersBox;
    private Label remindersTitle;
    /**
     * Shown only in the all-good state; clicking it hides the box and stores a setting that keeps
     * the all-good message hidden on later loads.
     */
    private Button dismissRemindersBtn;
    /**
     * Labels of the year-result widget; they receive the same revenue, costs and profit values as
     * the first card row.
     */
    private Label runningRevenueLabel;
    private Label runningCostsLabel;
    private Label runningProfitLabel;

    // Callbacks for quick actions
    private Runnable onNewInvoice;
    private Runnable onNewVerification;
    /**
     * Unlike the other two callbacks, this one is not a quick action; the create-invoice button on
     * recurring-invoice reminder rows calls it.
     */
    private Runnable onNewFromTemplate;

    /**
     * Builds all nodes in one pass, starts the background update check and leaves every figure at
     * zero until refresh() is called.
     */
    public OverviewView() {
        VBox root = new VBox();

        // Page header: "Översikt" (Dashboard)
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("page-header");
        
        Label title = new Label(Lang.get("overview.title"));
        title.getStyleClass().add("page-header-title");
        
        header.getChildren().add(title);
        
        // Main content area
        VBox content = new VBox();
        content.getStyleClass().add("overview-content");

        // Quick actions - buttons to create new invoice/verification
        HBox quickActions = createQuickActions();
        
        // Running result - updated on refresh
        VBox runningResultBox = createRunningResultBox();

        // Grid with summary cards - 3 columns, 2 rows
        GridPane summaryGrid = new GridPane();
        summaryGrid.getStyleClass().add("overview-cards-grid");
        
        // Skapa 3 kolumner med 33.33% bredd var
        for (int i = 0; i < 3; i++) {
            // Each of the three columns takes a third of the grid width, so the cards line up in
            // equal columns whatever the window width is.
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(33.33);
            col.setHgrow(Priority.ALWAYS);
            summaryGrid.getColumnConstraints().add(col);
        }

        // Rad 1: Nyckeltal
        VBox revenueCard = createCard(Lang.get("overview.revenueCard"), 0, "card-neutral");
        // Index 1 is the value label because createCard adds the title first and the value second;
        // changing that order in createCard breaks this cast and the five below it.
        revenueLabel = (Label) revenueCard.getChildren().get(1);
        GridPane.setHgrow(revenueCard, Priority.ALWAYS);
        revenueCard.setMaxWidth(Double.MAX_VALUE);

        VBox costsCard = createCard(Lang.get("overview.costsCard"), 0, "card-neutral");
        costsLabel = (Label) costsCard.getChildren().get(1);
        GridPane.setHgrow(costsCard, Priority.ALWAYS);
        costsCard.setMaxWidth(Double.MAX_VALUE);

        VBox profitCardInstance = createCard(Lang.get("overview.profitCard"), 0, "card-neutral");
        profitCard = profitCardInstance; // Store reference for later
        profitLabel = (Label) profitCardInstance.getChildren().get(1);
        GridPane.setHgrow(profitCardInstance, Priority.ALWAYS);
        profitCardInstance.setMaxWidth(Double.MAX_VALUE);

        summaryGrid.add(revenueCard, 0, 0);
        summaryGrid.add(costsCard, 1, 0);
        summaryGrid.add(profitCardInstance, 2, 0);

        // Rad 2: Moms, fakturor som inte är betalade, väntande RUT-utbetalningar
        VBox vatCard = createCard(Lang.get("overview.vatCard"), 0, "card-neutral");
        vatLabel = (Label) vatCard.getChildren().get(1);
        GridPane.setHgrow(vatCard, Priority.ALWAYS);
        vatCard.setMaxWidth(Double.MAX_VALUE);

        VBox invoicesCard = createCard(Lang.get("overview.unpaidCard"), 0, "card-neutral");
        unpaidInvoicesLabel = (Label) invoicesCard.getChildren().get(1);
        GridPane.setHgrow(invoicesCard, Priority.ALWAYS);
        invoicesCard.setMaxWidth(Double.MAX_VALUE);

        VBox rutCard = createCard(Lang.get("overview.rutCard"), 0, "card-neutral");
        pendingRUTLabel = (Label) rutCard.getChildren().get(1);
        GridPane.setHgrow(rutCard, Priority.ALWAYS);
        rutCard.setMaxWidth(Double.MAX_VALUE);

        summaryGrid.add(vatCard, 0, 1);
        summaryGrid.add(invoicesCard, 1, 1);
        summaryGrid.add(rutCard, 2, 1);

        // Reminders/notifications - dold tills påminnelserna har laddats
        remindersBox = new VBox();
        remindersBox.getStyleClass().add("reminders-box");
        // Visible and managed are both switched off so the hidden box takes no layout space; the
        // two flags are always changed together in this class.
        remindersBox.setVisible(false);
        remindersBox.setManaged(false);
        
        // Header med titel och X-knapp för att dölja "Allt ser bra ut"
        remindersTitle = new Label(Lang.get("overview.remindersTitle"));
        remindersTitle.getStyleClass().add("widget-title");
        
        // X-knapp för att dölja "Allt ser bra ut"-boxen
        dismissRemindersBtn = new Button("✕");
        dismissRemindersBtn.getStyleClass().add("btn-dismiss-reminders");
        dismissRemindersBtn.setVisible(false);
        dismissRemindersBtn.setManaged(false);
        // Hiding only happens here, and the stored flag is read back in updateReminders when the
        // reminder list is empty, so the all-good box stays hidden on later refreshes.
        dismissRemindersBtn.setOnAction(e -> {
            remindersBox.setVisible(false);
            remindersBox.setManaged(false);
            // Spara att användaren har dolt rutan
            DatabaseManager.saveSetting("reminders_box_hidden", "true");
        });
        
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        
        HBox remindersHeader = new HBox();
        remindersHeader.getStyleClass().add("reminders-header");
        remindersHeader.setAlignment(Pos.CENTER_LEFT);
        remindersHeader.getChildren().addAll(remindersTitle, headerSpacer, dismissRemindersBtn);
        
        remindersBox.getChildren().add(remindersHeader);

        // Update banner - visas kompakt i toppen om en ny version finns
        VBox updateBanner = new VBox();
        updateBanner.getStyleClass().add("update-banner");
        updateBanner.setVisible(false);
        updateBanner.setManaged(false);
        HBox bannerHeader = new HBox();
        bannerHeader.getStyleClass().add("update-banner-row");
        bannerHeader.setAlignment(Pos.CENTER_LEFT);
        Label bannerTitleLabel = new Label();
        bannerTitleLabel.getStyleClass().add("update-banner-title");
        Region bannerSpacer = new Region();
        HBox.setHgrow(bannerSpacer, Priority.ALWAYS);
        Button downloadBtn = new Button(Lang.get("overview.downloadBtn"));
        downloadBtn.getStyleClass().add("btn-green");
        Button dismissBtn = new Button("✕");
        dismissBtn.getStyleClass().add("btn-dismiss");
        // The banner is only hidden for this view instance; nothing is stored, and the update
        // check runs only in the constructor.
        dismissBtn.setOnAction(e -> {
            updateBanner.setVisible(false);
            updateBanner.setManaged(false);
        });
        bannerHeader.getChildren().addAll(bannerTitleLabel, bannerSpacer, downloadBtn, dismissBtn);
        Label bannerBodyLabel = new Label();
        bannerBodyLabel.getStyleClass().add("update-banner-text");
        bannerBodyLabel.setWrapText(true);
        updateBanner.getChildren().addAll(bannerHeader, bannerBodyLabel);

        // Kontrollera för uppdateringar i bakgrunden
        Thread updateCheckThread = new Thread(() -> {
            // Runs off the JavaFX thread, so a slow check never freezes the UI; a null result
            // leaves the banner hidden and unchanged.
            UpdateCheckService.UpdateInfo updateInfo = UpdateCheckService.checkForUpdate();
            if (updateInfo != null) {
                // Node changes must happen on the JavaFX application thread, so all banner updates
                // are posted back with runLater.
                Platform.runLater(() -> {
                    bannerTitleLabel.setText(Lang.get("overview.updateTitle", updateInfo.getLatestVersion()));
                    if (updateInfo.getMessage() != null && !updateInfo.getMessage().isEmpty()) {
                        bannerBodyLabel.setText(updateInfo.getMessage());
                    }
                    // This branch runs after the normal title and message were set, so for a
                    // fiscally critical update its own texts replace them and the extra style
                    // class marks the banner.
                    if (updateInfo.isFiscalCritical()) {
                        updateBanner.getStyleClass().add("update-banner-critical");
                        bannerTitleLabel.setText(Lang.get("overview.updateTitleCritical"));
                        bannerBodyLabel.setText(Lang.get("overview.updateMsgCritical"));
                    }
                    // Without a non-empty URL the download button is hidden and removed from
                    // layout instead of being left with no action.
                    if (updateInfo.getDownloadUrl() != null && !updateInfo.getDownloadUrl().isEmpty()) {
                        downloadBtn.setOnAction(e -> {
                            try {
                                Desktop.getDesktop().browse(new URI(updateInfo.getDownloadUrl()));
                            } catch (Exception ex) {
                                // Any failure to parse the URL or open the browser is only printed
                                // to standard error; the banner stays as it is.
                                System.err.println("Could not open download URL: " + ex.getMessage());
                            }
                        });
                    } else {
                        downloadBtn.setVisible(false);
                        downloadBtn.setManaged(false);
                    }
                    // The banner becomes visible only after its texts and button are set up, so a
                    // half-filled banner is never shown.
                    updateBanner.setVisible(true);
                    updateBanner.setManaged(true);
                });
            }
        });
        // A daemon thread does not keep the JVM alive, so closing the app is not held up by a slow
        // update check.
        updateCheckThread.setDaemon(true);
        updateCheckThread.setName("RBS-UpdateCheck");
        updateCheckThread.start();

        // Bygg hela vyn
        // Ordning: Snabbknappar → Uppdateringsbanner (om tillgänglig) → Påminnelser → Årets resultat → Nyckeltal
        content.getChildren().addAll(quickActions, updateBanner, remindersBox, runningResultBox, summaryGrid);
        // The header sits above the content box, so it scrolls along with the rest of the page
        // inside the ScrollPane.
        root.getChildren().addAll(header, content);
        
        // ScrollPane för att hantera olika skärmstorlekar
        view = new ScrollPane(root);
        // With fitToWidth the root is stretched to the viewport width, which lets the grid columns
        // use the full width; with horizontal scrolling switched off, content can only scroll
        // vertically.
        view.setFitToWidth(true);
        view.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        view.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    }

    /**
     * Skapar snabbåtgärd-knappar i toppen av Översikten.
     */
    private HBox createQuickActions() {
        // The buttons read the callback fields only when clicked, so setters called after
        // construction still take effect.
        HBox container = new HBox();
        container.setAlignment(Pos.CENTER_LEFT);
        container.getStyleClass().add("overview-quick-actions");
        
        // Ny faktura-knapp
        Button newInvoiceBtn = new Button(Lang.get("overview.newInvoiceBtn"));
        newInvoiceBtn.getStyleClass().add("btn-secondary");
        // Until setOnNewInvoice has been called the button does nothing, instead of throwing.
        newInvoiceBtn.setOnAction(e -> {
            if (onNewInvoice != null) {
                onNewInvoice.run();
            }
        });
        
        // Ny verifikation-knapp
        Button newVerificationBtn = new Button(Lang.get("overview.newVerificationBtn"));
        newVerificationBtn.getStyleClass().add("btn-secondary");
        newVerificationBtn.setOnAction(e -> {
            if (onNewVerification != null) {
                onNewVerification.run();
            }
        });
        
        container.getChildren().addAll(newInvoiceBtn, newVerificationBtn);
        return container;
    }
    
    /**
     * Skapar "Årets resultat"-widget som uppdateras vid refresh.
     */
    private VBox createRunningResultBox() {
        // The year in the title is read from LocalDate.now() once, when the widget is built;
        // refresh() updates only the three amounts, not the title.
        VBox box = new VBox();
        box.getStyleClass().add("running-result-box");
        box.setMaxWidth(600.0);
        
        // Titel
        Label title = new Label(Lang.get("overview.runningResultTitle", String.valueOf(LocalDate.now().getYear())));
        title.getStyleClass().add("widget-title");
        
        // Grid med värden
        GridPane grid = new GridPane();
        grid.getStyleClass().add("running-result-grid");
        
        // Intäkter-rad
        Label revenueTitle = new Label(Lang.get("overview.revenueLabel"));
        revenueTitle.getStyleClass().add("data-label");
        // Each amount starts as a formatted zero and is replaced by the first successful
        // refresh().
        runningRevenueLabel = new Label(Money.krFromKr(0));
        runningRevenueLabel.getStyleClass().add("value-medium");
        
        // Kostnader-rad
        Label costsTitle = new Label(Lang.get("overview.costsLabel"));
        costsTitle.getStyleClass().add("data-label");
        runningCostsLabel = new Label(Money.krFromKr(0));
        runningCostsLabel.getStyleClass().add("value-medium");
        
        // Lägg till raderna i griden
        grid.add(revenueTitle, 0, 0);
        grid.add(runningRevenueLabel, 1, 0);
        grid.add(costsTitle, 0, 1);
        grid.add(runningCostsLabel, 1, 1);
        
        // Separator
        Separator separator = new Separator();
        
        // Resultat-rad (större text)
        HBox profitBox = new HBox();
        profitBox.setAlignment(Pos.CENTER_LEFT);
        profitBox.getStyleClass().add("running-result-profit-row");
        
        Label profitTitle = new Label(Lang.get("overview.profitLabel"));
        profitTitle.getStyleClass().add("profit-label-title");
        
        runningProfitLabel = new Label(Money.krFromKr(0));
        runningProfitLabel.getStyleClass().add("value-xlarge");
        
        profitBox.getChildren().addAll(
            profitTitle,
            runningProfitLabel
        );

        // The separator goes between the revenue and costs grid and the profit row, setting the
        // larger result figure apart.
        box.getChildren().addAll(title, grid, separator, profitBox);
        return box;
    }

    /**
     * Creates a card with a title and a large number.
     */
    private VBox createCard(String title, double value, String styleClass) {
        // Returns a VBox whose child 0 is the title and child 1 is the value label; the
        // constructor reads child 1 by index, so this order is a contract. All six shown callers
        // pass 0 as the value.
        VBox card = new VBox();
        card.getStyleClass().add("card");
        card.getStyleClass().add(styleClass);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("card-title");

        // The value is formatted through Money.krFromKr, the same formatter refresh() uses, so the
        // starting zero looks like later values.
        Label valueLabel = new Label(Money.krFromKr(value));
        valueLabel.getStyleClass().add("card-value");

        card.getChildren().addAll(titleLabel, valueLabel);
        return card;
    }

    /**
     * Updates all values in the Overview.
     * Uses background thread for DB queries to avoid blocking UI.
     */
    public void refresh() {
        // All database work runs in call() on a background thread. The 3000–3999 sum is negated
        // before use, so a stored sum of -120000 shows as revenue of 120000. Costs are summed as
        // stored.
        Task<double[]> task = new Task<>() {
            @Override
            protected double[] call() throws Exception {
                // Calculate all data in background
                double revenue = DashboardService.calculateSumCurrentYear(3000, 3999) * -1;
                double costs = DashboardService.calculateSumCurrentYear(4000, 8999);
                // With revenue 120000 and costs 45000, profit is 75000; a negative result is kept
                // and later styled as negative.
                double profit = revenue - costs;
                // The VAT figure is the absolute value of the output VAT sum (2610–2639) minus the
                // input VAT sum (2640–2649), as in the VAT declaration. For example, -25000 output
                // and 10000 input give 25000 - 10000 = 15000. It uses calculateSum, not the
                // current-year variant used for revenue and costs.
                double vat = Math.abs(DashboardService.calculateSum(2610, 2639)) -
                            DashboardService.calculateSum(2640, 2649);
                
                // Hämta fakturor som inte är betalade
                int unpaidCount = DashboardService.getUnpaidInvoicesCount();
                // The count and the amount come from two separate service calls, so each is read
                // on its own.
                double unpaidAmount = DashboardService.getUnpaidInvoicesAmount();
                
                // Hämta väntande RUT-utbetalningar
                double[] rutData = DashboardService.getPendingRUTSummary();
                // The RUT summary array carries the count at index 0 and the amount at index 1;
                // the count is cast back to int here.
                int pendingRUTCount = (int) rutData[0];
                double pendingRUTAmount = rutData[1];
                
                // Everything is packed as doubles in a fixed order: 0 revenue, 1 costs, 2 profit,
                // 3 VAT, 4 unpaid count, 5 unpaid amount, 6 RUT count, 7 RUT amount. The success
                // handler reads by these indexes, so both sides must change together.
                return new double[]{revenue, costs, profit, vat, unpaidCount, unpaidAmount, pendingRUTCount, pendingRUTAmount};
            }
        };
        
        // Task success handlers run on the JavaFX application thread, so labels can be set here
        // directly without runLater.
        task.setOnSucceeded(e -> {
            double[] data = task.getValue();
            double revenue = data[0];
            double costs = data[1];
            double profit = data[2];
            double vat = data[3];
            // Counts were widened to double for the array and are cast back to int here; whole
            // numbers survive the round trip unchanged.
            int unpaidCount = (int) data[4];
            double unpaidAmount = data[5];
            int pendingRUTCount = (int) data[6];
            double pendingRUTAmount = data[7];

            // Uppdatera alla labels i UI-tråden
            revenueLabel.setText(Money.krFromKr(revenue));
            costsLabel.setText(Money.krFromKr(costs));
            profitLabel.setText(Money.krFromKr(profit));
            vatLabel.setText(Money.krFromKr(vat));
            
            // The two count cards use a localized template with the count and an amount from
            // amountFromKr, not krFromKr, so their text format differs from the single-value
            // cards.
            unpaidInvoicesLabel.setText(Lang.get("overview.countAndAmount", String.valueOf(unpaidCount), Money.amountFromKr(unpaidAmount)));
            pendingRUTLabel.setText(Lang.get("overview.countAndAmount", String.valueOf(pendingRUTCount), Money.amountFromKr(pendingRUTAmount)));
            
            // Uppdatera resultat-färgen
            profitLabel.getStyleClass().removeAll("num-positive", "num-negative");
            // Both classes are cleared first, so exactly one remains after each refresh; a profit
            // of exactly 0 counts as positive.
            profitLabel.getStyleClass().add(profit >= 0 ? "num-positive" : "num-negative");
            
            // Uppdatera fakturor som inte är betalade med varning
            unpaidInvoicesLabel.getStyleClass().removeAll("num-warn");
            // The warning class is cleared on every refresh and added back only while the count is
            // above zero, so it drops off once all invoices are paid.
            if (unpaidCount > 0) {
                unpaidInvoicesLabel.getStyleClass().add("num-warn");
            }
            
            // Uppdatera motsvarande värden i "Årets resultat"-widgeten
            runningRevenueLabel.setText(Money.krFromKr(revenue));
            runningCostsLabel.setText(Money.krFromKr(costs));
            runningProfitLabel.setText(Money.krFromKr(profit));
            
            // Uppdatera resultat-färgen i running result
            runningProfitLabel.getStyleClass().removeAll("text-success", "text-error", "num-positive", "num-negative");
            // The clear also removes text-success and text-error, so only one of num-positive or
            // num-negative is left on the label whatever classes it carried before.
            runningProfitLabel.getStyleClass().add(profit >= 0 ? "num-positive" : "num-negative");

            // Kör automatiska påminnelse-kontroller i bakgrunden, med fördröjning
            Thread remindersThread = new Thread(() -> {
                // The reminder load starts only after a successful refresh, waits one second on
                // its own daemon thread and then goes back to the FX thread, because
                // updateReminders touches nodes.
                try {
                    Thread.sleep(1000); // Vänta 1 sekund
                    Platform.runLater(this::updateReminders);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag so the thread ends quietly; no reminder load is
                    // scheduled in that case.
                    Thread.currentThread().interrupt();
                }
            });
            remindersThread.setDaemon(true);
            remindersThread.start();
        });
        
        // On failure only the exception message is printed; the labels keep their previous values
        // and no reminder load is started.
        task.setOnFailed(e -> {
            System.err.println("Error refreshing overview: " + task.getException().getMessage());
        });
        
        // Kör i bakgrundstråd
        Thread thread = new Thread(task);
        // Each refresh() starts a new daemon thread for its Task.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Updates the reminders section with current reminders.
     */
    private void updateReminders() {
        // This overload is used after refresh() and runs the automatic reminder checks before
        // loading reminders.
        updateReminders(true); // Default: run checks
    }
    
    /**
     * runChecks is false when called from a reminder button, so after a skip, stop or dismiss the
     * list is only read again and no checks create new reminders. Must be called on the FX thread,
     * since it edits remindersBox at once.
     */
    private void updateReminders(boolean runChecks) {
        // Ta bort gamla påminnelser men behåll header
        remindersBox.getChildren().removeIf(node -> node != remindersBox.getChildren().get(0));
        
        // Visa laddningsindikator
        Label loading = new Label(Lang.get("overview.loadingReminders"));
        // The loading label is removed again by the same keep-the-header filter in both the
        // success and the failure handler.
        loading.getStyleClass().addAll("text-muted", "text-italic");
        remindersBox.getChildren().add(loading);
        
        // Hämta påminnelser i bakgrunden
        Task<List<ReminderService.Reminder>> task = new Task<>() {
            @Override
            protected List<ReminderService.Reminder> call() throws Exception {
                // The checks and the half-second pause run inside the Task, so neither blocks the
                // UI thread.
                if (runChecks) {
                    // Kör automatiska kontroller (skapa påminnelser)
                    ReminderService.runAutomaticChecks();
                    
                    // Vänta kort
                    Thread.sleep(500);
                }
                
                // Hämta aktiva påminnelser
                return ReminderService.getActiveReminders();
            }
        };
        
        // Runs on the FX thread. It clears everything below the header again before building the
        // new state, so a repeated call does not stack rows.
        task.setOnSucceeded(event -> {
            // Ta bort laddningsindikator
            remindersBox.getChildren().removeIf(node -> node != remindersBox.getChildren().get(0));
            
            List<ReminderService.Reminder> reminders = task.getValue();
            
            // An empty list leads either to nothing shown, if the user earlier closed the all-good
            // box, or to the all-good box with its close button.
            if (reminders.isEmpty()) {
                // Om rutan redan är dold, visa inte "Allt ser bra ut" igen
                String hidden = DatabaseManager.getSetting("reminders_box_hidden", "false");
                // Any stored value other than the exact string "true", including the default
                // "false", shows the all-good message.
                if ("true".equals(hidden)) {
                    remindersBox.setVisible(false);
                    remindersBox.setManaged(false);
                    return; // Avbryt - visa inget
                }
                
                // Visa "Allt ser bra ut"-meddelande med grön styling
                remindersBox.getStyleClass().add("reminders-ok");
                // The title is changed to the all-good text here and changed back in the branch
                // for a non-empty list.
                remindersTitle.setText(Lang.get("overview.remindersTitleOk"));
                remindersBox.setVisible(true);
                remindersBox.setManaged(true);
                // Only in the all-good state can the user close the box; with real reminders
                // present the close button is hidden.
                dismissRemindersBtn.setVisible(true);
                dismissRemindersBtn.setManaged(true);
                
                Label allGoodLabel = new Label(Lang.get("overview.noReminders"));
                allGoodLabel.getStyleClass().addAll("text-success", "text-italic");
                remindersBox.getChildren().add(allGoodLabel);
            } else {
                // Ta bort grön styling om den fanns
                remindersBox.getStyleClass().remove("reminders-ok");
                // Restores the normal title in case an earlier load had switched it to the
                // all-good text.
                remindersTitle.setText(Lang.get("overview.remindersTitle"));
                remindersBox.setVisible(true);
                remindersBox.setManaged(true);
                // The close button is hidden here so real reminders cannot be hidden as a group;
                // each row has its own actions instead.
                dismissRemindersBtn.setVisible(false);
                dismissRemindersBtn.setManaged(false);
                
                // Återställ "hidden"-inställningen eftersom det finns påminnelser igen
                DatabaseManager.saveSetting("reminders_box_hidden", "false");
                
                // Visa varje påminnelse
                for (ReminderService.Reminder reminder : reminders) {
                    // Each reminder gets one row: icon, a text box that takes the spare width,
                    // then buttons chosen by the reminder type string.
                    HBox reminderRow = new HBox();
                    reminderRow.setAlignment(Pos.CENTER_LEFT);
                    reminderRow.getStyleClass().add("reminder-item");
                    
                    // Icon
                    Label icon = new Label(reminder.getIcon());
                    icon.getStyleClass().add("reminder-icon");
                    // The icon keeps its preferred width so it is not squeezed when the message
                    // text is long.
                    icon.setMinWidth(Region.USE_PREF_SIZE);
                    
                    // Text-box med titel och meddelande
                    VBox textBox = new VBox();
                    textBox.getStyleClass().add("reminder-text-box");
                    HBox.setHgrow(textBox, Priority.ALWAYS);
                    
                    Label title = new Label(reminder.getTitle());
                    title.getStyleClass().add("reminder-title");
                    
                    Label message = new Label(reminder.getMessage());
                    message.getStyleClass().add("reminder-message");
                    message.setWrapText(true);
                    
                    textBox.getChildren().addAll(title, message);
                    
                    // Declared before the branches because two of them assign it; the profile and
                    // backup branches use buttons of their own.
                    Button dismissBtn;
                    if ("RECURRING_INVOICE".equals(reminder.getType())) {
                        // Special handling for återkommande fakturor
                        Button createBtn = new Button(Lang.get("reminder.createInvoiceBtn"));
                        // Creating an invoice goes through the onNewFromTemplate callback and does
                        // nothing while that is unset; no reminder is dismissed by it.
                        createBtn.getStyleClass().add("btn-secondary");
                        createBtn.setTooltip(new Tooltip(Lang.get("reminder.createInvoiceTooltip")));
                        createBtn.setOnAction(e -> {
                            if (onNewFromTemplate != null) {
                                onNewFromTemplate.run();
                            }
                        });
                        
                        // Spara final-referenser för lambdaerna
                        final int recurringId = reminder.getReferenceId();
                        
                        // Skip-knapp (hoppa över detta tillfälle)
                        dismissBtn = new Button("⏭");
                        // Skip acts on the recurring schedule's reference id, not on the reminder
                        // id, and asks for confirmation first.
                        dismissBtn.getStyleClass().add("btn-dismiss");
                        dismissBtn.setTooltip(new Tooltip(Lang.get("reminder.skipTooltip")));
                        dismissBtn.setOnAction(e -> {
                            boolean confirmed = Dialogs.confirm(
                                    Lang.get("reminder.skipConfirmTitle"),
                                    null,
                                    Lang.get("reminder.skipConfirmContent"),
                                    Lang.get("reminder.skipConfirmBtn")
                            );
                            
                            if (confirmed) {
                                try {
                                    // After a successful skip the list is reloaded without checks;
                                    // on a SQLException only a message is printed and the row
                                    // stays.
                                    RecurringInvoiceService.skipOccurrence(recurringId);
                                    updateReminders(false); // Uppdatera utan att köra kontroller igen
                                } catch (SQLException ex) {
                                    System.err.println("Error skipping recurring reminder: " + ex.getMessage());
                                }
                            }
                        });
                        
                        // Stop-knapp (stoppa återkommande helt)
                        Button stopBtn = new Button("🔕");
                        // Stop ends the recurring schedule for the same reference id; like skip,
                        // it needs confirmation and then reloads without checks.
                        stopBtn.getStyleClass().add("btn-dismiss");
                        stopBtn.setTooltip(new Tooltip(Lang.get("reminder.stopTooltip")));
                        stopBtn.setOnAction(e -> {
                            boolean confirmed = Dialogs.confirm(
                                    Lang.get("reminder.stopConfirmTitle"),
                                    null,
                                    Lang.get("reminder.stopConfirmContent"),
                                    Lang.get("reminder.stopConfirmBtn")
                            );
                            
                            if (confirmed) {
                                try {
                                    RecurringInvoiceService.stopRecurring(recurringId);
                                    updateReminders(false); // Uppdatera utan att köra kontroller igen
                                } catch (SQLException ex) {
                                    System.err.println("Error stopping recurring reminder: " + ex.getMessage());
                                }
                            }
                        });
                        
                        // Child order fixes the button order in the row: skip, stop, then create.
                        reminderRow.getChildren().addAll(icon, textBox, dismissBtn, stopBtn, createBtn);
                    } else if ("PROFILE_INCOMPLETE".equals(reminder.getType())) {
                        // Special handling: Show "Go to Settings" button instead of dismiss button
                        Button settingsBtn = new Button(Lang.get("reminder.goToSettingsBtn"));
                        // This row has no dismiss button, so the reminder stays as long as the
                        // reminder service keeps returning it.
                        settingsBtn.getStyleClass().add("btn-secondary");
                        settingsBtn.setMinWidth(Region.USE_PREF_SIZE);
                        settingsBtn.setOnAction(e -> {
                            // MainLayout.getInstance() may return null here; in that case the
                            // click does nothing.
                            MainLayout mainLayout = MainLayout.getInstance();
                            if (mainLayout != null) {
                                mainLayout.showSettings();
                            }
                        });
                        reminderRow.getChildren().addAll(icon, textBox, settingsBtn);
                    } else if ("BACKUP_INCOMPLETE".equals(reminder.getType())) {
                        // Backup reminder: "Gå till inställningar" + "Gjort"
                        Button gotoSettingsBtn = new Button(Lang.get("reminder.goToSettingsBtn"));
                        gotoSettingsBtn.getStyleClass().add("btn-secondary");
                        gotoSettingsBtn.setMinWidth(Region.USE_PREF_SIZE);
                        // Despite the shared settings button text, this button calls
                        // showImportExport on the main layout.
                        gotoSettingsBtn.setOnAction(e -> {
                            MainLayout mainLayout = MainLayout.getInstance();
                            if (mainLayout != null) {
                                mainLayout.showImportExport();
                            }
                        });

                        Button dismissBackupBtn = new Button("✓");
                        dismissBackupBtn.getStyleClass().add("btn-dismiss");
                        dismissBackupBtn.setTooltip(new Tooltip(Lang.get("overview.dismissTooltip")));
                        // Unlike the standard dismiss, the backup reminder asks for confirmation
                        // before it is dismissed by reminder id and the list reloaded.
                        dismissBackupBtn.setOnAction(e -> {
                            boolean confirmed = Dialogs.confirm(
                                    Lang.get("reminder.backupDismissConfirmTitle"),
                                    null,
                                    Lang.get("reminder.backupDismissConfirmContent"),
                                    Lang.get("reminder.backupDismissConfirmBtn")
                            );
                            if (confirmed) {
                                try {
                                    ReminderService.dismissReminder(reminder.getId());
                                    updateReminders(false);
                                } catch (SQLException ex) {
                                    System.err.println("Error dismissing reminder: " + ex.getMessage());
                                }
                            }
                        });
                        reminderRow.getChildren().addAll(icon, textBox, gotoSettingsBtn, dismissBackupBtn);
                    } else {
                        // Standard dismiss button for other reminder types
                        dismissBtn = new Button("✓");
                        dismissBtn.getStyleClass().add("btn-dismiss");
                        dismissBtn.setTooltip(new Tooltip(Lang.get("overview.dismissTooltip")));
                        // Other types are dismissed at once by reminder id with no confirmation,
                        // then the list is reloaded without checks.
                        dismissBtn.setOnAction(e -> {
                            try {
                                ReminderService.dismissReminder(reminder.getId());
                                updateReminders(false); // Uppdatera utan att köra kontroller igen
                            } catch (SQLException ex) {
                                System.err.println("Error dismissing reminder: " + ex.getMessage());
                            }
                        });
                        reminderRow.getChildren().addAll(icon, textBox, dismissBtn);
                    }
                    
                    // Rows are appended in the order the service returned the reminders.
                    remindersBox.getChildren().add(reminderRow);
                }
            }
        });
        
        // Any exception from the checks or the query lands here: the loading label is swapped for
        // an error label, and the box's visibility is not changed.
        task.setOnFailed(e -> {
            // Ta bort laddningsindikator vid fel
            remindersBox.getChildren().removeIf(node -> node != remindersBox.getChildren().get(0));
            
            System.err.println("Error updating reminders: " + task.getException().getMessage());
            Label errorLabel = new Label(Lang.get("overview.remindersError"));
            errorLabel.getStyleClass().add("text-error");
            remindersBox.getChildren().add(errorLabel);
        });
        
        // Kör i bakgrundstråd
        Thread thread = new Thread(task);
        // Each call, including every reload from a reminder button, starts its own daemon thread.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sätt callback för "Ny faktura"-knappen.
     */
    public void setOnNewInvoice(Runnable callback) {
        // Can be set at any time; the button reads this field on each click.
        this.onNewInvoice = callback;
    }

    /**
     * Sätt callback för "Ny verifikation"-knappen.
     */
    public void setOnNewVerification(Runnable callback) {
        this.onNewVerification = callback;
    }
    
    /**
     * Set callback for "New from template"-button.
     */
    public void setOnNewFromTemplate(Runnable callback) {
        // Used only by the create-invoice button on recurring-invoice reminder rows, read when
        // that button is clicked.
        this.onNewFromTemplate = callback;
    }

    /**
     * Returns the ScrollPane containing the Overview.
     */
    public ScrollPane getView() {
        // Returns the same ScrollPane instance on every call; it is built once in the constructor.
        return view;
    }
}
