/*
 * Builds the start page as a scrollable JavaFX column: a greeting and date header, then an update
 * banner, an overdue-invoice list, a reminders box, four quick-action buttons and a
 * recent-activity list. The constructor builds the widgets and starts the background update check.
 * The data sections stay hidden or show a loading text until refresh() runs. refresh() gathers
 * overdue invoices, recent verifications, the five newest invoices and active reminders on a
 * daemon thread. It then hands one StartData bundle to the update methods on the JavaFX thread.
 * Sections hide with setVisible(false) together with setManaged(false), so they leave no gap, and
 * the reminders box keeps its closed state in the stored setting reminders_box_hidden.
 */
package se.syvolor.ledger.ui.views;

import java.awt.Desktop;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Invoice;
import se.syvolor.ledger.services.DashboardService;
import se.syvolor.ledger.services.InvoiceActionService;
import se.syvolor.ledger.services.RecurringInvoiceService;
import se.syvolor.ledger.services.ReminderService;
import se.syvolor.ledger.services.UpdateCheckService;
import se.syvolor.ledger.ui.MainLayout;
import se.syvolor.ledger.utils.DateUtil;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;

/**
 * Startsida / välkomstvy.
 *
 * <p>Visar:
 * <ul>
 *   <li>Välkomsthälsning med dagens datum</li>
 *   <li>Uppdateringsbanner (om en ny version finns)</li>
 *   <li>Förfallna fakturor (om det finns några)</li>
 *   <li>Påminnelser</li>
 *   <li>Snabbåtgärder (ny faktura, ny verifikation, bankimport, ny kund)</li>
 *   <li>Senaste aktivitet (verifikationer + fakturor)</li>
 * </ul>
 * </p>
 */
public class StartView {

    /**
     * Root node returned by getView(). Content is stretched to the viewport width, the vertical
     * bar appears only when content overflows, and horizontal scrolling is turned off.
     */
    private final ScrollPane view;

    // Innehållskomponenter
    private VBox remindersBox;
    /**
     * updateReminders switches this text between the normal title and the all-clear title.
     */
    private Label remindersTitle;
    /**
     * Shown only in the all-clear state. Clicking it hides the box and stores reminders_box_hidden
     * as true, so later refreshes with no reminders keep the box hidden.
     */
    private Button dismissRemindersBtn;
    /**
     * Holds the loading label from construction until the first successful refresh replaces all of
     * its children.
     */
    private VBox activityList;
    /**
     * Child 0 is always the header row built in createOverdueSection. updateOverdueSection removes
     * and rebuilds every child after it.
     */
    private VBox overdueSection;
    /**
     * Starts with the default text and gets the overdue count on each refresh that finds overdue
     * invoices.
     */
    private Label overdueCountLabel;

    // Callbacks för snabbåtgärder
    private Runnable onNewInvoice;
    /**
     * Each callback stays null until its setter is called. The button handlers check for null, so
     * a click before wiring does nothing.
     */
    private Runnable onNewVerification;
    /**
     * Not tied to a quick-action button. It runs from the create button on recurring-invoice
     * reminder rows.
     */
    private Runnable onNewFromTemplate;
    private Runnable onBankImport;
    private Runnable onNewCustomer;

    /**
     * Loads no data except the update check started by createUpdateBanner. Callers must call
     * refresh() to fill the overdue, reminder and activity sections.
     */
    public StartView() {
        VBox root = new VBox();

        // --- Sidhuvud ---
        VBox header = new VBox();
        header.getStyleClass().add("page-header");

        // The date is read once here, so the subtitle keeps showing the day the view was built.
        LocalDate today = LocalDate.now();
        Label welcomeLabel = new Label(Lang.get("start.header.greeting"));
        welcomeLabel.getStyleClass().add("page-header-title");

        Label dateLabel = new Label(DateUtil.longDate(today));
        dateLabel.getStyleClass().add("page-header-subtitle");

        header.getChildren().addAll(welcomeLabel, dateLabel);

        // --- Innehåll ---
        VBox content = new VBox();
        content.getStyleClass().add("start-content");

        // Uppdateringsbanner (dold tills vi vet att det finns en ny version)
        VBox updateBanner = createUpdateBanner();

        // Förfallnas-sektion (dold tills det finns förfallna fakturor)
        overdueSection  = createOverdueSection();
        // Påminnelser
        remindersBox    = createRemindersBox();
        // Snabbåtgärder
        VBox quickActionsSection = createQuickActionsSection();
        // Senaste aktivitet
        VBox activitySection = createActivitySection();

        // The create methods must run before any refresh, because they assign the fields that the
        // update methods read. The order of this list sets the top-to-bottom order on screen.
        content.getChildren().addAll(
                updateBanner, overdueSection, remindersBox, quickActionsSection, activitySection
        );

        root.getChildren().addAll(header, content);

        view = new ScrollPane(root);
        view.setFitToWidth(true);
        view.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        view.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    }

    // =========================================================================
    // Sektioner
    // =========================================================================

    private VBox createOverdueSection() {
        // Starts hidden and unmanaged until updateOverdueSection finds at least one overdue
        // invoice. Unmanaged nodes take no space in the VBox.
        VBox section = new VBox();
        section.getStyleClass().add("start-overdue-section");
        section.setVisible(false);
        section.setManaged(false);

        HBox header = new HBox();
        header.getStyleClass().add("start-overdue-header");
        header.setAlignment(Pos.CENTER_LEFT);

        Label icon = new Label("⚠");
        icon.getStyleClass().add("start-overdue-icon");

        overdueCountLabel = new Label(Lang.get("start.overdue.defaultLabel"));
        overdueCountLabel.getStyleClass().add("start-section-title-warning");

        header.getChildren().addAll(icon, overdueCountLabel);
        section.getChildren().add(header);
        return section;
    }

    private VBox createRemindersBox() {
        // Starts hidden. On each refresh, updateReminders decides whether the box shows reminders,
        // the all-clear message or nothing.
        VBox box = new VBox();
        box.getStyleClass().add("reminders-box");
        box.setVisible(false);
        box.setManaged(false);

        remindersTitle = new Label(Lang.get("start.reminders.title"));
        remindersTitle.getStyleClass().add("widget-title");

        dismissRemindersBtn = new Button("✕");
        dismissRemindersBtn.getStyleClass().add("btn-dismiss-reminders");
        dismissRemindersBtn.setVisible(false);
        dismissRemindersBtn.setManaged(false);
        // Unlike the update banner's dismiss, this hiding is persisted. It is undone only when
        // updateReminders later gets a non-empty list and stores false.
        dismissRemindersBtn.setOnAction(e -> {
            box.setVisible(false);
            box.setManaged(false);
            DatabaseManager.saveSetting("reminders_box_hidden", "true");
        });

        // The growing spacer pushes the close button to the right edge of the header row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox header = new HBox();
        header.getStyleClass().add("reminders-header");
        header.setAlignment(Pos.CENTER_LEFT);
        header.getChildren().addAll(remindersTitle, spacer, dismissRemindersBtn);

        box.getChildren().add(header);
        return box;
    }

    /**
     * Lays out four equal buttons in one grid row under a section title.
     */
    private VBox createQuickActionsSection() {
        VBox section = new VBox();
        section.getStyleClass().add("start-quick-section");

        Label title = new Label(Lang.get("start.quickActions.title"));
        title.getStyleClass().add("start-section-title");

        GridPane grid = new GridPane();
        grid.getStyleClass().add("start-quick-grid");
        // Four columns at 25 percent each split the width evenly, one for each button placed below
        // at columns 0 to 3.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(25);
            cc.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(cc);
        }

        // SVG-ikoner
        String iconInvoice     = "M14 2H6a2 2 0 00-2 2v16a2 2 0 002 2h12a2 2 0 002-2V8z M14 2v6h6 M8 13h8v1H8z M8 17h8v1H8z M8 9h3v1H8z";
        String iconVerify      = "M2 3h6a4 4 0 014 4v14a3 3 0 00-3-3H2z M22 3h-6a4 4 0 00-4 4v14a3 3 0 013-3h7z";
        String iconBank        = "M3 21h18v-2H3z M5 17h2V7H5z M9 17h2V7H9z M13 17h2V7h-2z M17 17h2V7h-2z M2 7l10-5 10 5z";
        String iconCustomer    = "M16 21v-2a4 4 0 00-4-4H5a4 4 0 00-4 4v2z M8.5 11a4 4 0 100-8 4 4 0 000 8z M19.5 8h1v6h-1z M17 10.5h6v1h-6z";

        // Each handler reads its callback field at click time, so setters called after
        // construction still take effect. A missing callback makes the click a no-op.
        Button invBtn = createQuickActionButton(Lang.get("start.quickActions.newInvoice"), iconInvoice,  e -> { if (onNewInvoice     != null) onNewInvoice.run();     });
        Button verBtn = createQuickActionButton(Lang.get("start.quickActions.newVerification"), iconVerify, e -> { if (onNewVerification != null) onNewVerification.run(); });
        Button bnkBtn = createQuickActionButton(Lang.get("start.quickActions.bankImport"),           iconBank,   e -> { if (onBankImport       != null) onBankImport.run();       });
        Button cusBtn = createQuickActionButton(Lang.get("start.quickActions.newCustomer"),           iconCustomer, e -> { if (onNewCustomer      != null) onNewCustomer.run();      });

        grid.add(invBtn, 0, 0);
        grid.add(verBtn, 1, 0);
        grid.add(bnkBtn, 2, 0);
        grid.add(cusBtn, 3, 0);

        section.getChildren().addAll(title, grid);
        return section;
    }

    /** Skapar en kvick-åtgärdsknapp med SVG-ikon ovanför texten. */
    private Button createQuickActionButton(String label, String svgContent,
                                           EventHandler<ActionEvent> handler) {
        SVGPath icon = new SVGPath();
        icon.setContent(svgContent);
        icon.getStyleClass().add("start-quick-icon");
        // Skala SVG:n så att största sidan blir 20 och centrera i en 24x24 StackPane
        double scale = 20.0 / Math.max(icon.getLayoutBounds().getWidth(), icon.getLayoutBounds().getHeight());
        // Layout bounds ignore the scale transform, so they give the path's own size. For example,
        // a path 24 wide and 20 high gets scale 20 / 24 ≈ 0.83, which brings its larger side down
        // to 20.
        icon.setScaleX(scale);
        icon.setScaleY(scale);
        StackPane iconPane = new StackPane(icon);
        // Fixing min, pref and max at 24 gives every icon slot the same size whatever the path
        // bounds, so the button texts line up across the row.
        iconPane.setPrefSize(24, 24);
        iconPane.setMinSize(24, 24);
        iconPane.setMaxSize(24, 24);
        Button btn = new Button(label);
        btn.setGraphic(iconPane);
        // ContentDisplay.TOP puts the icon above the label, with a 6-pixel gap between them.
        btn.setContentDisplay(ContentDisplay.TOP);
        btn.setGraphicTextGap(6);
        btn.getStyleClass().add("start-quick-btn");
        // An unbounded max width lets the button fill its 25 percent column instead of stopping at
        // its preferred width.
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setOnAction(handler);
        return btn;
    }

    private VBox createActivitySection() {
        VBox section = new VBox();
        section.getStyleClass().add("start-activity-section");

        Label title = new Label(Lang.get("start.activity.title"));
        title.getStyleClass().add("start-section-title");

        // Kept as a field so updateActivityList can clear and refill it. The loading label stays
        // until a refresh succeeds.
        activityList = new VBox();
        activityList.getStyleClass().add("start-activity-list");

        Label loadingLabel = new Label(Lang.get("start.activity.loading"));
        loadingLabel.getStyleClass().addAll("text-muted", "text-italic");
        activityList.getChildren().add(loadingLabel);

        section.getChildren().addAll(title, activityList);
        return section;
    }

    /**
     * Skapar uppdateringsbannern. Dold som standard — visas om en
     * bakgrundskontroll hittar en nyare version.
     *
     * <p>Om versionen är markerad som fiskalt kritisk får bannern en egen
     * stilklass samt en kritisk titel och text.</p>
     */
    private VBox createUpdateBanner() {
        VBox banner = new VBox();
        banner.getStyleClass().add("update-banner");
        banner.setVisible(false);
        banner.setManaged(false);  // Tar inte plats i layouten medan den är dold

        HBox topRow = new HBox();
        topRow.getStyleClass().add("update-banner-row");
        topRow.setAlignment(Pos.CENTER_LEFT);

        // Title and description start empty. They are filled on the JavaFX thread only once an
        // update is reported.
        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("update-banner-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button downloadBtn = new Button(Lang.get("start.update.downloadBtn"));
        downloadBtn.getStyleClass().add("btn-green");

        Button dismissBtn = new Button("✕");
        dismissBtn.getStyleClass().add("btn-dismiss");
        // Dismissing only hides the banner in this view and stores nothing, so a new StartView
        // runs the check again and can show the banner again.
        dismissBtn.setOnAction(e -> {
            banner.setVisible(false);
            banner.setManaged(false);
        });

        topRow.getChildren().addAll(titleLabel, spacer, downloadBtn, dismissBtn);

        Label descriptionLabel = new Label();
        descriptionLabel.getStyleClass().add("update-banner-text");
        descriptionLabel.setWrapText(true);

        banner.getChildren().addAll(topRow, descriptionLabel);

        // Starta bakgrundstråd för att kontrollera uppdateringar
        Thread checkThread = new Thread(() -> {
            // Runs off the JavaFX thread so a slow check does not block the window. A null result
            // skips the UI work entirely, and the banner stays hidden and unmanaged.
            UpdateCheckService.UpdateInfo updateInfo = UpdateCheckService.checkForUpdate();
            if (updateInfo != null) {
                // Controls may only be changed on the JavaFX thread, so every change to the banner
                // goes through Platform.runLater.
                Platform.runLater(() -> {
                    titleLabel.setText(Lang.get("start.update.newVersion", updateInfo.getLatestVersion()));
                    // A null or empty message leaves the description label blank.
                    if (updateInfo.getMessage() != null && !updateInfo.getMessage().isEmpty()) {
                        descriptionLabel.setText(updateInfo.getMessage());
                    }

                    // Visuellt urskilj fiskalt kritisk uppdatering — egen stilklass och tydlig titel
                    if (updateInfo.isFiscalCritical()) {
                        // This runs after the normal title and message are set. For a critical
                        // update, both are replaced by the fixed critical texts, and the version
                        // number no longer shows in the title.
                        banner.getStyleClass().add("update-banner-critical");
                        titleLabel.setText(Lang.get("start.update.criticalTitle"));
                        descriptionLabel.setText(Lang.get("start.update.criticalMsg"));
                    }

                    // Öppna nedladdningslänken i standardwebbläsaren
                    if (updateInfo.getDownloadUrl() != null && !updateInfo.getDownloadUrl().isEmpty()) {
                        downloadBtn.setOnAction(e -> {
                            try {
                                // The URI constructor throws on a malformed address, and Desktop
                                // can throw when browsing is unsupported. Both cases are only
                                // logged to standard error.
                                Desktop.getDesktop().browse(new URI(updateInfo.getDownloadUrl()));
                            } catch (Exception ex) {
                                System.err.println("Kunde inte öppna nedladdningslänk: " + ex.getMessage());
                            }
                        });
                    } else {
                        // Without a download URL, the button is taken out of the layout rather
                        // than left with no action.
                        downloadBtn.setVisible(false);
                        downloadBtn.setManaged(false);
                    }

                    // The banner is shown last, after all texts and the button action are in
                    // place.
                    banner.setVisible(true);
                    banner.setManaged(true);
                });
            }
        });
        // As a daemon, this thread does not keep the application alive if the check is still
        // running at exit.
        checkThread.setDaemon(true);
        checkThread.setName("RBS-UpdateCheck");
        checkThread.start();

        return banner;
    }

    // =========================================================================
    // Datauppdatering
    // =========================================================================

    public void refresh() {
        // Each call starts its own daemon thread and redraws all three data sections when it
        // finishes. Calls are not coordinated, so overlapping refreshes each apply their result in
        // the order they complete.
        Task<StartData> task = new Task<>() {
            @Override
            protected StartData call() throws Exception {
                // StartData starts with empty lists, so a section whose fetch fails below reaches
                // the UI as empty.
                StartData d = new StartData();

                // Förfallna fakturor
                try {
                    LocalDate today = LocalDate.now();
                    // Overdue means status 'Obetald' with due_date strictly before today, so an
                    // invoice due today is not yet overdue. The total adds VAT per row, for
                    // example 2 × 100 at vat_rate 0.25 gives 2 × 100 × 1.25 = 250. COALESCE makes an
                    // invoice with no rows count as 0, not null.
                    String sql = "SELECT customer, due_date, (SELECT COALESCE(SUM(quantity * unit_price * (1 + vat_rate)), 0) " +
                                 " FROM invoice_rows WHERE invoice_id = i.id) AS total_amount " +
                                 "FROM invoices i WHERE i.status = 'Obetald' AND i.due_date < ?";
                    // Rows are collected locally and assigned only after the loop ends. A failure
                    // partway, such as a due_date that LocalDate.parse cannot read, leaves the
                    // whole overdue list empty rather than partly filled.
                    List<OverdueInvoice> overdueList = new ArrayList<>();
                    try (Connection conn = DatabaseManager.getConnection();
                         PreparedStatement ps = conn.prepareStatement(sql)) {
                        // Today is bound as an ISO yyyy-MM-dd string. With due_date in the same
                        // form, which LocalDate.parse below requires, the SQL string comparison
                        // follows date order.
                        ps.setString(1, today.toString());
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                String customer = rs.getString("customer");
                                String due = rs.getString("due_date");
                                double amount = rs.getDouble("total_amount");
                                // The query only returns due dates before today, so this is at
                                // least 1. For example, a due date three days ago gives 3.
                                long daysOver = ChronoUnit.DAYS.between(
                                        LocalDate.parse(due), today);
                                // The amount is turned into display text by Money.krHeltalFromKr
                                // here, so OverdueInvoice stores a ready string.
                                overdueList.add(new OverdueInvoice(customer,
                                        Money.krHeltalFromKr(amount), daysOver));
                            }
                        }
                    }
                    d.overdueInvoices = overdueList;
                } catch (Exception e) {
                    System.err.println("Kunde inte hämta förfallna fakturor: " + e.getMessage());
                }

                // Senaste verifikationer
                try {
                    // Each fetch has its own try block, so one failing source does not stop the
                    // others from showing. Errors only go to standard error.
                    d.recentVerifications = DashboardService.getRecentVerifications();
                } catch (Exception e) {
                    System.err.println("Kunde inte hämta senaste verifikationer: " + e.getMessage());
                }

                // Senaste fakturor (5 st, nyaste datum först)
                try {
                    List<Invoice> allInvoices = InvoiceActionService.getAllInvoices();
                    // Comparing b to a puts the newest date first. If either date fails to parse,
                    // the comparator returns 0 and treats the pair as equal. Only the first five
                    // invoices after sorting are kept.
                    d.recentInvoices = allInvoices.stream()
                            .sorted((a, b) -> {
                                // Sortera på datum om möjligt
                                try {
                                    return LocalDate.parse(b.getDate())
                                            .compareTo(LocalDate.parse(a.getDate()));
                                } catch (Exception ex) { return 0; }
                            })
                            .limit(5)
                            .toList();
                } catch (Exception e) {
                    System.err.println("Kunde inte hämta senaste fakturor: " + e.getMessage());
                }

                // Påminnelser — kör automatiska kontroller först
                try {
                    // The automatic checks run first. Active reminders are read only after them
                    // and a 300 ms pause, while refreshRemindersNoChecks skips both steps.
                    ReminderService.runAutomaticChecks();
                    Thread.sleep(300);
                    d.reminders = ReminderService.getActiveReminders();
                } catch (Exception e) {
                    System.err.println("Kunde inte hämta påminnelser: " + e.getMessage());
                }

                return d;
            }
        };

        // onSucceeded runs on the JavaFX thread, so it can touch the widgets. All three update
        // methods use the same StartData snapshot.
        task.setOnSucceeded(e -> {
            StartData d = task.getValue();
            updateOverdueSection(d.overdueInvoices);
            updateReminders(d.reminders);
            updateActivityList(d.recentVerifications, d.recentInvoices);
        });

        // Reached only if call() throws outside its per-section try blocks. The page is left as it
        // was.
        task.setOnFailed(e -> {
            System.err.println("Fel vid laddning av startsida: " + task.getException().getMessage());
        });

        // A new daemon thread per refresh, so a pending load does not keep the application open.
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    /** Uppdaterar sektionen med förfallna fakturor — visas bara om det finns några. */
    private void updateOverdueSection(List<OverdueInvoice> invoices) {
        // Ta bort alla rader förutom header (index 0)
        if (overdueSection.getChildren().size() > 1) {
            // remove(from, to) drops everything from index 1 to the end in one change and keeps
            // the header at index 0. The size guard skips the call when only the header exists.
            overdueSection.getChildren().remove(1, overdueSection.getChildren().size());
        }

        // Null and empty both hide the section, which also covers a failed overdue query.
        if (invoices == null || invoices.isEmpty()) {
            overdueSection.setVisible(false);
            overdueSection.setManaged(false);
            return;
        }

        overdueSection.setVisible(true);
        overdueSection.setManaged(true);

        // The count is the number of rows returned, passed to the language string as text.
        overdueCountLabel.setText(
            Lang.get("start.overdue.countLabel", String.valueOf(invoices.size()))
        );

        for (OverdueInvoice inv : invoices) {
            HBox row = new HBox();
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("start-overdue-item");

            // The customer label grows to take spare width, which pushes the days text and the
            // amount to the right edge. Children are added in customer, days, amount order.
            Label customerLabel = new Label(inv.customer);
            customerLabel.getStyleClass().add("label-bold");
            HBox.setHgrow(customerLabel, Priority.ALWAYS);

            Label amountLabel = new Label(inv.total);
            amountLabel.getStyleClass().add("text-error");

            Label daysLabel = new Label(Lang.get("start.overdue.daysOverdue", String.valueOf(inv.daysOverdue)));
            daysLabel.getStyleClass().add("text-muted");

            row.getChildren().addAll(customerLabel, daysLabel, amountLabel);
            overdueSection.getChildren().add(row);
        }
    }

    /**
     * Laddar om påminnelser UTAN att köra automatiska kontroller.
     * Används av åtgärderna på påminnelseraderna.
     */
    private void refreshRemindersNoChecks() {
        // Only reads the active reminders in the background and redraws the box. No automatic
        // checks and no pause happen here.
        Task<List<ReminderService.Reminder>> task =
                new Task<>() {
                    @Override protected List<ReminderService.Reminder> call() throws Exception {
                        return ReminderService.getActiveReminders();
                    }
                };
        task.setOnSucceeded(e -> updateReminders(task.getValue()));
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Must run on the JavaFX thread. Both callers invoke it from task success handlers, which run
     * there.
     */
    private void updateReminders(List<ReminderService.Reminder> reminders) {
        // Keeps only the header at index 0. Every earlier reminder row or all-clear label is
        // removed before the box is rebuilt.
        remindersBox.getChildren().removeIf(node -> node != remindersBox.getChildren().get(0));

        if (reminders == null || reminders.isEmpty()) {
            // A missing setting counts as false, so the all-clear box shows until the user closes
            // it.
            boolean isHidden = "true".equals(DatabaseManager.getSetting("reminders_box_hidden", "false"));
            if (isHidden) {
                remindersBox.setVisible(false);
                remindersBox.setManaged(false);
                return;
            }

            // The contains check stops the style class from being added twice over repeated empty
            // refreshes.
            if (!remindersBox.getStyleClass().contains("reminders-ok")) {
                remindersBox.getStyleClass().add("reminders-ok");
            }
            remindersTitle.setText(Lang.get("start.reminders.titleOk"));
            remindersBox.setVisible(true);
            remindersBox.setManaged(true);
            dismissRemindersBtn.setVisible(true);
            dismissRemindersBtn.setManaged(true);

            Label noReminders = new Label(Lang.get("start.reminders.noReminders"));
            noReminders.getStyleClass().addAll("text-success", "text-italic");
            remindersBox.getChildren().add(noReminders);
        } else {
            // Removing the all-clear class and storing false here means any new reminder shows the
            // box again, even after the user closed the all-clear message.
            remindersBox.getStyleClass().remove("reminders-ok");
            remindersTitle.setText(Lang.get("start.reminders.title"));
            remindersBox.setVisible(true);
            remindersBox.setManaged(true);
            // The box-level close button is offered only in the all-clear state. Rows with
            // reminders are handled one by one through their own buttons.
            dismissRemindersBtn.setVisible(false);
            dismissRemindersBtn.setManaged(false);
            DatabaseManager.saveSetting("reminders_box_hidden", "false");

            for (ReminderService.Reminder reminder : reminders) {
                HBox reminderRow = new HBox();
                reminderRow.setAlignment(Pos.CENTER_LEFT);
                reminderRow.getStyleClass().add("reminder-item");

                Label icon = new Label(reminder.getIcon());
                icon.getStyleClass().add("reminder-icon");
                // Using the preferred size as the minimum stops the icon from being squeezed when
                // the message is long.
                icon.setMinWidth(Region.USE_PREF_SIZE);

                VBox messageBox = new VBox();
                messageBox.getStyleClass().add("reminder-text-box");
                HBox.setHgrow(messageBox, Priority.ALWAYS);

                Label title = new Label(reminder.getTitle());
                title.getStyleClass().add("reminder-title");
                Label message = new Label(reminder.getMessage());
                message.getStyleClass().add("reminder-message");
                message.setWrapText(true);
                messageBox.getChildren().addAll(title, message);

                // The reminder type string picks the buttons for the row. Any other type falls
                // through to a plain dismiss button.
                if ("RECURRING_INVOICE".equals(reminder.getType())) {
                    Button createBtn = new Button(Lang.get("reminder.createInvoiceBtn"));
                    createBtn.getStyleClass().add("btn-secondary");
                    createBtn.setTooltip(new Tooltip(Lang.get("reminder.createInvoiceTooltip")));
                    // Opens the template flow through the callback. It neither removes the
                    // reminder nor reloads the list.
                    createBtn.setOnAction(e -> { if (onNewFromTemplate != null) onNewFromTemplate.run(); });

                    // Referens-id som används av hoppa över/sluta påminna
                    final int recId = reminder.getReferenceId();

                    // Skip and stop act on the reference id of the recurring invoice, not on the
                    // reminder's own id that dismiss uses.
                    Button skipBtn = new Button("⏭");
                    skipBtn.getStyleClass().add("btn-dismiss");
                    skipBtn.setTooltip(new Tooltip(Lang.get("reminder.skipTooltip")));
                    skipBtn.setOnAction(e -> {
                        // Dialogs.confirm returns the user's answer. Only a confirmed choice calls
                        // the service on the JavaFX thread, and the list is then reloaded in the
                        // background.
                        boolean confirmed = Dialogs.confirm(
                                Lang.get("reminder.skipConfirmTitle"), null,
                                Lang.get("reminder.skipConfirmContent"),
                                Lang.get("reminder.skipConfirmBtn")
                        );
                        if (confirmed) {
                            try {
                                // If this throws a SQLException, the error is logged and the
                                // reload is skipped, so the row stays until the next refresh.
                                RecurringInvoiceService.skipOccurrence(recId);
                                refreshRemindersNoChecks();
                            } catch (SQLException ex) {
                                System.err.println("Fel vid hoppa över: " + ex.getMessage());
                            }
                        }
                    });

                    Button stopBtn = new Button("🔕");
                    stopBtn.getStyleClass().add("btn-dismiss");
                    stopBtn.setTooltip(new Tooltip(Lang.get("reminder.stopTooltip")));
                    stopBtn.setOnAction(e -> {
                        boolean confirmed = Dialogs.confirm(
                                Lang.get("reminder.stopConfirmTitle"), null,
                                Lang.get("reminder.stopConfirmContent"),
                                Lang.get("reminder.stopConfirmBtn")
                        );
                        if (confirmed) {
                            try {
                                // Same flow as skip, but it stops the recurring reminder instead
                                // of passing over one occurrence.
                                RecurringInvoiceService.stopRecurring(recId);
                                refreshRemindersNoChecks();
                            } catch (SQLException ex) {
                                System.err.println("Fel vid sluta påminna: " + ex.getMessage());
                            }
                        }
                    });

                    reminderRow.getChildren().addAll(icon, messageBox, skipBtn, stopBtn, createBtn);

                } else if ("PROFILE_INCOMPLETE".equals(reminder.getType())) {
                    Button settingsBtn = new Button(Lang.get("reminder.goToSettingsBtn"));
                    settingsBtn.getStyleClass().add("btn-secondary");
                    settingsBtn.setMinWidth(Region.USE_PREF_SIZE);
                    settingsBtn.setOnAction(e -> {
                        // getInstance may return null, in which case the click does nothing.
                        MainLayout layout = MainLayout.getInstance();
                        if (layout != null) layout.showSettings();
                    });
                    reminderRow.getChildren().addAll(icon, messageBox, settingsBtn);

                } else if ("BACKUP_INCOMPLETE".equals(reminder.getType())) {
                    Button backupBtn = new Button(Lang.get("reminder.goToSettingsBtn"));
                    backupBtn.getStyleClass().add("btn-secondary");
                    backupBtn.setMinWidth(Region.USE_PREF_SIZE);
                    backupBtn.setOnAction(e -> {
                        MainLayout layout = MainLayout.getInstance();
                        if (layout != null) layout.showImportExport();
                    });
                    // Backup-påminnelsen avfärdas först efter bekräftelse
                    Button dismissBtn = new Button("✓");
                    dismissBtn.getStyleClass().add("btn-dismiss");
                    dismissBtn.setTooltip(new Tooltip(Lang.get("start.reminders.dismissTooltip")));
                    // The backup reminder asks for confirmation first. Returning early on cancel
                    // leaves it in place.
                    dismissBtn.setOnAction(e -> {
                        boolean confirmed = Dialogs.confirm(
                                Lang.get("reminder.backupDismissConfirmTitle"), null,
                                Lang.get("reminder.backupDismissConfirmContent"),
                                Lang.get("reminder.backupDismissConfirmBtn")
                        );
                        if (!confirmed) return;
                        try {
                            // Dismisses by the reminder's own id, then reloads without rerunning
                            // the automatic checks.
                            ReminderService.dismissReminder(reminder.getId());
                            refreshRemindersNoChecks();
                        } catch (SQLException ex) {
                            System.err.println("Fel vid avfärdande: " + ex.getMessage());
                        }
                    });
                    reminderRow.getChildren().addAll(icon, messageBox, backupBtn, dismissBtn);

                } else {
                    Button dismissBtn = new Button("✓");
                    dismissBtn.getStyleClass().add("btn-dismiss");
                    dismissBtn.setTooltip(new Tooltip(Lang.get("start.reminders.dismissTooltip")));
                    // Reminders of any other type are dismissed at once, with no confirmation.
                    dismissBtn.setOnAction(e -> {
                        try {
                            ReminderService.dismissReminder(reminder.getId());
                            refreshRemindersNoChecks();
                        } catch (SQLException ex) {
                            System.err.println("Fel vid avfärdande: " + ex.getMessage());
                        }
                    });
                    reminderRow.getChildren().addAll(icon, messageBox, dismissBtn);
                }

                remindersBox.getChildren().add(reminderRow);
            }
        }
    }

    /** Uppdaterar listan med senaste aktivitet (verifikationer och fakturor). */
    private void updateActivityList(
            List<DashboardService.RecentVerification> verifications,
            List<Invoice> invoices) {

        // Clearing first removes the loading label or the previous rows. hasContent records
        // whether either list added anything.
        activityList.getChildren().clear();
        boolean hasContent = false;

        // Verifikationer
        if (verifications != null && !verifications.isEmpty()) {
            hasContent = true;
            Label verLabel = new Label(Lang.get("start.activity.recentVerifications"));
            // Only the verification heading gets the first-subtitle class. When there are no
            // verifications, the invoice heading opens the list without it.
            verLabel.getStyleClass().addAll("start-activity-subtitle", "start-activity-subtitle-first");
            activityList.getChildren().add(verLabel);

            for (DashboardService.RecentVerification v : verifications) {
                HBox row = new HBox();
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("start-activity-item");

                Label dateLabel = new Label(v.date);
                dateLabel.getStyleClass().add("text-muted");
                // Fixed minimum widths of 90 and 50 keep dates and numbers in aligned columns
                // across rows.
                dateLabel.setMinWidth(90);

                Label numLabel = new Label("#" + v.id);
                numLabel.getStyleClass().add("label-bold");
                numLabel.setMinWidth(50);

                // A null description is shown as a dash.
                Label descLabel = new Label(v.description != null ? v.description : "—");
                descLabel.getStyleClass().add("text-muted");
                HBox.setHgrow(descLabel, Priority.ALWAYS);

                row.getChildren().addAll(dateLabel, numLabel, descLabel);
                activityList.getChildren().add(row);
            }
        }

        // Fakturor
        if (invoices != null && !invoices.isEmpty()) {
            hasContent = true;
            Label invLabel = new Label(Lang.get("start.activity.recentInvoices"));
            invLabel.getStyleClass().add("start-activity-subtitle");
            activityList.getChildren().add(invLabel);

            for (Invoice inv : invoices) {
                HBox row = new HBox();
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("start-activity-item");

                Label dateLabel = new Label(inv.getDate());
                dateLabel.getStyleClass().add("text-muted");
                dateLabel.setMinWidth(90);

                Label customerLabel = new Label(inv.getCustomer());
                customerLabel.getStyleClass().add("label-bold");
                HBox.setHgrow(customerLabel, Priority.ALWAYS);

                Label totalLabel = new Label(inv.getTotal());

                // isPaid chooses both the text and the style class. Paid rows get a check mark and
                // the paid style, while the rest get the unpaid badge.
                Label statusLabel = new Label(inv.isPaid() ? "✓ " + Lang.get("start.invoice.paid") : Lang.get("start.invoice.unpaid"));
                statusLabel.getStyleClass().add(inv.isPaid() ? "status-paid" : "status-badge-unpaid");
                statusLabel.setMinWidth(75);

                row.getChildren().addAll(dateLabel, customerLabel, totalLabel, statusLabel);
                activityList.getChildren().add(row);
            }
        }

        // Shown only when both lists are null or empty, for example when both fetches failed.
        if (!hasContent) {
            Label noData = new Label(Lang.get("start.activity.empty"));
            noData.getStyleClass().addAll("text-muted", "text-italic", "start-activity-empty");
            activityList.getChildren().add(noData);
        }
    }

    // =========================================================================
    // Callbacks
    // =========================================================================

    public void setOnNewInvoice(Runnable cb)       { this.onNewInvoice     = cb; }
    /**
     * Setters only store the callback. Buttons read the field when clicked, so these can be called
     * before or after the view is shown.
     */
    public void setOnNewVerification(Runnable cb)  { this.onNewVerification = cb; }
    public void setOnNewFromTemplate(Runnable cb)  { this.onNewFromTemplate  = cb; }
    public void setOnBankImport(Runnable cb)       { this.onBankImport      = cb; }
    public void setOnNewCustomer(Runnable cb)      { this.onNewCustomer     = cb; }

    /**
     * Returns the same ScrollPane on every call, built once in the constructor.
     */
    public ScrollPane getView() {
        return view;
    }

    // =========================================================================
    // Dataklasser
    // =========================================================================

    private static class OverdueInvoice {
        /**
         * total holds text already formatted for a label. daysOverdue is at least 1 for rows from
         * the overdue query.
         */
        final String customer;
        final String total;
        final long daysOverdue;

        OverdueInvoice(String customer, String total, long daysOverdue) {
            this.customer = customer;
            this.total = total;
            this.daysOverdue = daysOverdue;
        }
    }

    /**
     * Fields start as empty immutable lists, so a section whose fetch failed still gives the
     * update methods a non-null list.
     */
    private static class StartData {
        List<OverdueInvoice> overdueInvoices   = List.of();
        List<DashboardService.RecentVerification> recentVerifications = List.of();
        List<Invoice>       recentInvoices     = List.of();
        List<ReminderService.Reminder> reminders = List.of();
    }
}
