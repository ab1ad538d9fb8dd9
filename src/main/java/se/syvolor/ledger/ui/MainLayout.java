/*
 * Builds the main window: a fixed-width sidebar of navigation buttons on the left and a content
 * area whose center is swapped for one view at a time. The constructor creates every view once,
 * wires the start and overview views' shortcut callbacks to the show methods, builds the sidebar,
 * then shows the start view. Each show method puts a view's node in the content area, usually asks
 * that view to refresh, and marks the matching button active through a shared list of all menu
 * buttons. A theme switch row and an about link at the foot of the sidebar work with ThemeManager
 * and LicenseManager. The most recently constructed instance is reachable through a static
 * accessor.
 */
package se.syvolor.ledger.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import se.syvolor.ledger.services.LicenseManager;
import se.syvolor.ledger.ui.dialogs.AboutDialog;
import se.syvolor.ledger.ui.views.BankImportView;
import se.syvolor.ledger.ui.views.CustomerView;
import se.syvolor.ledger.ui.views.DeclarationView;
import se.syvolor.ledger.ui.views.GeneralLedgerView;
import se.syvolor.ledger.ui.views.HelpView;
import se.syvolor.ledger.ui.views.InvoicingView;
import se.syvolor.ledger.ui.views.LedgerView;
import se.syvolor.ledger.ui.views.OverviewView;
import se.syvolor.ledger.ui.views.ReportsView;
import se.syvolor.ledger.ui.views.SettingsView;
import se.syvolor.ledger.ui.views.StartView;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Keeps one object of every view for the life of the layout, so switching screens reuses the same
 * view objects rather than constructing new ones.
 */
public class MainLayout {

    /**
     * Set by the constructor, so it points at the most recently constructed layout; it is null
     * until then and nothing here clears it.
     */
    private static MainLayout instance;

    /** Returns the singleton MainLayout instance, or null if not yet created. */
    public static MainLayout getInstance() {
        return instance;
    }

    /**
     * Root node returned by getLayout: the sidebar sits on its left, contentArea in its center.
     */
    private final BorderPane layout;
    /**
     * Nested pane whose center holds the current view; each show method replaces that center, so
     * only one view is attached at a time.
     */
    private final BorderPane contentArea;

    // Menu buttons
    private Button startBtn;
    private Button ledgerBtn;
    private Button generalLedgerBtn;
    private Button invoicingBtn;
    private Button customersBtn;
    private Button bankBtn;
    private Button overviewBtn;
    private Button reportsBtn;
    private Button declarationBtn;
    private Button helpBtn;
    private Button settingsBtn;
    /**
     * Every navigation button that setActiveMenu walks: nine added in createSidebar's first batch
     * after clearing, then Help and Settings, eleven in all. A button left out of this list would
     * keep its active style after another screen is chosen.
     */
    private final java.util.List<Button> allMenuButtons = new java.util.ArrayList<>();

    // Theme toggle switch
    private HBox themeToggleRow;
    /**
     * These theme fields are filled by createThemeToggleRow and read by applySwitchState and
     * updateThemeButtonText; they stay null until the sidebar is built.
     */
    private Label themeToggleLabel;
    private javafx.scene.layout.Region themeSwitchTrack;
    private javafx.scene.layout.Region themeSwitchThumb;

    // Views
    private final StartView startView;
    private final OverviewView overviewView;
    private final LedgerView ledgerView;
    private final GeneralLedgerView generalLedgerView;
    private final InvoicingView invoicingView;
    private final CustomerView customerView;
    private final ReportsView reportsView;
    private final DeclarationView declarationView;
    private final BankImportView bankImportView;
    private final SettingsView settingsView;
    private final HelpView helpView;

    // Icon color for inactive nav items
    private static final String NAV_ICON_COLOR = "#64748b";

    public MainLayout() {
        // Assigned before anything else, so getInstance already returns this object while the
        // views and sidebar below are still being built.
        instance = this;
        layout = new BorderPane();
        contentArea = new BorderPane();

        // Initialize views
        startView = new StartView();
        overviewView = new OverviewView();
        ledgerView = new LedgerView();
        generalLedgerView = new GeneralLedgerView();
        invoicingView = new InvoicingView();
        customerView = new CustomerView();
        reportsView = new ReportsView();
        declarationView = new DeclarationView();
        bankImportView = new BankImportView();
        settingsView = new SettingsView();
        helpView = new HelpView();

        // Wire up navigation callbacks for overview
        overviewView.setOnNewInvoice(this::showInvoicing);
        overviewView.setOnNewVerification(this::showLedger);
        // Switches to invoicing first, so that view is placed and refreshed before
        // openNewFromTemplate runs on it.
        overviewView.setOnNewFromTemplate(() -> {
            showInvoicing();
            invoicingView.openNewFromTemplate();
        });

        // Wire up navigation callbacks for start view
        startView.setOnNewInvoice(this::showInvoicing);
        startView.setOnNewVerification(this::showLedger);
        startView.setOnBankImport(this::showBankImport);
        startView.setOnNewCustomer(this::showCustomers);
        startView.setOnNewFromTemplate(() -> {
            showInvoicing();
            invoicingView.openNewFromTemplate();
        });

        // Build layout
        layout.setLeft(createSidebar());
        // The sidebar must exist before showStart below, since setActiveMenu needs startBtn and
        // the filled button list.
        layout.setCenter(contentArea);

        // Set minimum layout size
        layout.setMinWidth(1200);
        layout.setMinHeight(700);

        // Show start view by default
        showStart();
    }

    private BorderPane createSidebar() {
        BorderPane sidebar = new BorderPane();
        sidebar.getStyleClass().add("sidebar");
        // Equal preferred and minimum widths of 240 stop the sidebar from shrinking when the
        // window narrows.
        sidebar.setPrefWidth(240);
        sidebar.setMinWidth(240);

        // Create all menu buttons with icons
        startBtn = createMenuButton(Lang.get("nav.start"), NavIcon.HOME, NAV_ICON_COLOR, this::showStart);
        ledgerBtn = createMenuButton(Lang.get("nav.ledger"), NavIcon.LEDGER, NAV_ICON_COLOR, this::showLedger);
        generalLedgerBtn = createMenuButton(Lang.get("nav.generalLedger"), NavIcon.GENERAL_LEDGER, NAV_ICON_COLOR, this::showGeneralLedger);
        invoicingBtn = createMenuButton(Lang.get("nav.invoicing"), NavIcon.INVOICING, NAV_ICON_COLOR, this::showInvoicing);
        customersBtn = createMenuButton(Lang.get("nav.customers"), NavIcon.CUSTOMERS, NAV_ICON_COLOR, this::showCustomers);
        bankBtn = createMenuButton(Lang.get("nav.bank"), NavIcon.BANK, NAV_ICON_COLOR, this::showBankImport);
        overviewBtn = createMenuButton(Lang.get("nav.overview"), NavIcon.OVERVIEW, NAV_ICON_COLOR, this::showOverview);
        reportsBtn = createMenuButton(Lang.get("nav.reports"), NavIcon.REPORTS, NAV_ICON_COLOR, this::showReports);
        declarationBtn = createMenuButton(Lang.get("nav.declaration"), NavIcon.DECLARATION, NAV_ICON_COLOR, this::showDeclaration);

        // Register all menu buttons for active state tracking
        allMenuButtons.clear();
        java.util.Collections.addAll(allMenuButtons,
                startBtn, ledgerBtn, generalLedgerBtn, invoicingBtn, customersBtn, bankBtn,
                overviewBtn, reportsBtn, declarationBtn);

        // Top navigation (menu items and section headers)
        VBox topNav = new VBox();
        topNav.getStyleClass().add("sidebar-top-nav");
        // Section headers and the 20-pixel spacer sit between the buttons as plain nodes; only the
        // buttons take part in active-state tracking.
        topNav.getChildren().addAll(
                createSpacer(20), startBtn,
                createSectionHeader(Lang.get("nav.section.daily")), ledgerBtn, generalLedgerBtn, invoicingBtn, customersBtn, bankBtn,
                createSectionHeader(Lang.get("nav.section.analysis")), overviewBtn, reportsBtn, declarationBtn
        );

        // Bottom navigation, anchored at the bottom of the sidebar
        VBox bottomNav = new VBox();
        bottomNav.getStyleClass().add("sidebar-bottom-nav");

        // Building the row fills the theme fields used by applySwitchState; it needs no menu
        // button, so it can come before Help and Settings exist.
        themeToggleRow = createThemeToggleRow();
        themeToggleRow.setId("themeToggleRow");

        // License status label
        Label licenseStatusLabel = new Label(LicenseManager.getStatusDescription());
        licenseStatusLabel.getStyleClass().add("sidebar-license-label");
        licenseStatusLabel.setWrapText(true);
        licenseStatusLabel.setMaxWidth(Double.MAX_VALUE);

        // Subtle separator above system nav
        javafx.scene.layout.Region navSeparator = new javafx.scene.layout.Region();
        navSeparator.getStyleClass().add("sidebar-separator");

        // About link — opens AboutDialog
        Hyperlink aboutLink = new Hyperlink(Lang.get("nav.aboutFooter"));
        aboutLink.getStyleClass().add("sidebar-about-link");
        // showAndWait blocks until the dialog closes, so wasLicenseChanged is checked after the
        // user is done; the label is a local captured by this lambda, not a field.
        aboutLink.setOnAction(e -> {
            AboutDialog aboutDialog = new AboutDialog();
            aboutDialog.showAndWait();
            if (aboutDialog.wasLicenseChanged()) {
                licenseStatusLabel.setText(LicenseManager.getStatusDescription());
            }
        });

        // System nav buttons: Help, Settings
        helpBtn = createMenuButton(Lang.get("nav.help"), NavIcon.HELP, NAV_ICON_COLOR, this::showHelp);
        settingsBtn = createMenuButton(Lang.get("nav.settings"), NavIcon.SETTINGS, NAV_ICON_COLOR, this::showSettings);
        // Added to the tracked list so setActiveMenu also clears these two when another screen is
        // chosen.
        java.util.Collections.addAll(allMenuButtons, helpBtn, settingsBtn);

        // Bottom group: separator, Help, Settings, Theme, About, License
        bottomNav.getChildren().addAll(navSeparator, helpBtn, settingsBtn, themeToggleRow, aboutLink, licenseStatusLabel);

        sidebar.setTop(topNav);
        sidebar.setBottom(bottomNav);

        return sidebar;
    }

    /**
     * Creates a theme toggle row with a modern toggle switch.
     */
    private HBox createThemeToggleRow() {
        HBox row = new HBox();
        row.getStyleClass().add("sidebar-theme-toggle");
        row.setAlignment(Pos.CENTER_LEFT);

        // Theme label
        themeToggleLabel = new Label(Lang.get("nav.themeDark"));
        themeToggleLabel.getStyleClass().add("sidebar-theme-label");

        // Spacer
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Toggle switch -- track + thumb
        themeSwitchTrack = new javafx.scene.layout.Region();
        themeSwitchTrack.getStyleClass().add("theme-switch-track");

        themeSwitchThumb = new javafx.scene.layout.Region();
        themeSwitchThumb.getStyleClass().add("theme-switch-thumb");

        // Thumb is stacked over the track and aligned left; where it appears for each state is
        // left to the style classes set by applySwitchState.
        StackPane switchPane = new StackPane(themeSwitchTrack, themeSwitchThumb);
        switchPane.getStyleClass().add("theme-switch");
        switchPane.setAlignment(Pos.CENTER_LEFT);

        // Set initial state
        applySwitchState(ThemeManager.isDarkMode());

        // Click handler -- whole row toggles
        row.setOnMouseClicked(e -> toggleTheme());

        row.getChildren().addAll(themeToggleLabel, spacer, switchPane);

        return row;
    }

    /**
     * Updates the toggle switch visual state based on current theme.
     */
    private void applySwitchState(boolean isDark) {
        // Does nothing until createThemeToggleRow has run. Both classes are removed before one is
        // added, so each part carries a single state class; for example dark mode leaves the track
        // with theme-switch-on and the thumb with theme-switch-thumb-on.
        if (themeSwitchTrack == null || themeSwitchThumb == null) return;
        themeSwitchTrack.getStyleClass().removeAll("theme-switch-on", "theme-switch-off");
        themeSwitchTrack.getStyleClass().add(isDark ? "theme-switch-on" : "theme-switch-off");
        themeSwitchThumb.getStyleClass().removeAll("theme-switch-thumb-on", "theme-switch-thumb-off");
        themeSwitchThumb.getStyleClass().add(isDark ? "theme-switch-thumb-on" : "theme-switch-thumb-off");
    }

    /**
     * Sets the active state on the clicked button, removing it from all others.
     */
    private void setActiveMenu(Button activeButton) {
        // Buttons are compared by identity and null entries are skipped. The contains check
        // matters because a style-class list accepts duplicates while remove drops one occurrence,
        // so a doubled class would survive deselection. Passing null or a button not in the list
        // clears the active style from all of them.
        for (Button btn : allMenuButtons) {
            if (btn == null) continue;
            if (btn == activeButton) {
                if (!btn.getStyleClass().contains("menu-btn-active")) {
                    btn.getStyleClass().add("menu-btn-active");
                }
            } else {
                btn.getStyleClass().remove("menu-btn-active");
            }
        }
    }

    /**
     * Creates a section header label for the sidebar navigation.
     */
    private Label createSectionHeader(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("sidebar-section-header");
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /**
     * The button is its text, a 22-pixel icon box and a 12-pixel gap; unbounded max width lets it
     * span the sidebar column with content left-aligned. The Runnable runs on every action event,
     * so each click calls the show method passed in.
     */
    private Button createMenuButton(String text, String iconPath, String iconColor, Runnable action) {
        Button btn = new Button(text);
        btn.setGraphic(createIconBox(iconPath, iconColor));
        btn.setGraphicTextGap(12);
        btn.getStyleClass().add("menu-btn");
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setAlignment(Pos.CENTER_LEFT);
        btn.setOnAction(e -> action.run());
        return btn;
    }

    /**
     * Wraps a SVGPath icon in a fixed-size StackPane for consistent menu alignment.
     */
    private StackPane createIconBox(String path, String color) {
        SVGPath icon = new SVGPath();
        icon.setContent(path);
        icon.setFill(Color.web(color));
        icon.getStyleClass().add("nav-icon");
        // The larger side of the path's own bounds sets a uniform scale that keeps its aspect
        // ratio; a path spanning 24 units gives 16 / 24 ≈ 0.667, so its larger side draws at 16
        // pixels inside the 22-pixel box.
        double naturalSize = Math.max(icon.getLayoutBounds().getWidth(), icon.getLayoutBounds().getHeight());
        double scale = 16.0 / naturalSize;
        icon.setScaleX(scale);
        icon.setScaleY(scale);

        // Min, preferred and max all at 22 fix the box size, so every button's text starts at the
        // same offset whatever the icon's shape.
        StackPane box = new StackPane(icon);
        box.setPrefWidth(22);
        box.setMinWidth(22);
        box.setMaxWidth(22);
        box.setPrefHeight(22);
        box.setMinHeight(22);
        box.setMaxHeight(22);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    /**
     * Uses a fixed 0.75 scale instead of fitting to the path's bounds, so the drawn size follows
     * the path's own coordinates.
     */
    private SVGPath createNavIcon(String path, String color) {
        SVGPath icon = new SVGPath();
        icon.setContent(path);
        icon.setFill(Color.web(color));
        icon.getStyleClass().add("nav-icon");
        icon.setScaleX(0.75);
        icon.setScaleY(0.75);
        return icon;
    }

    /**
     * Overload that fills the icon with the inactive navigation color.
     */
    private SVGPath createNavIcon(String path) {
        return createNavIcon(path, NAV_ICON_COLOR);
    }

    private Region createSpacer(int height) {
        Region spacer = new Region();
        spacer.setPrefHeight(height);
        return spacer;
    }

    // Navigation methods

    public void showStart() {
        // Show methods follow one order: attach the view, refresh it, then move the active marker
        // to its button.
        contentArea.setCenter(startView.getView());
        startView.refresh();
        setActiveMenu(startBtn);
    }

    public void showOverview() {
        contentArea.setCenter(overviewView.getView());
        overviewView.refresh();
        setActiveMenu(overviewBtn);
    }

    public void showLedger() {
        contentArea.setCenter(ledgerView.getView());
        ledgerView.refresh();
        setActiveMenu(ledgerBtn);
    }

    public void showGeneralLedger() {
        contentArea.setCenter(generalLedgerView.getView());
        generalLedgerView.refresh();
        setActiveMenu(generalLedgerBtn);
    }

    public void showInvoicing() {
        contentArea.setCenter(invoicingView.getView());
        invoicingView.refresh();
        setActiveMenu(invoicingBtn);
    }

    public void showCustomers() {
        contentArea.setCenter(customerView.getView());
        customerView.refresh();
        setActiveMenu(customersBtn);
    }

    public void showBankImport() {
        contentArea.setCenter(bankImportView.getView());
        bankImportView.refresh();
        setActiveMenu(bankBtn);
    }

    public void showReports() {
        contentArea.setCenter(reportsView.getView());
        reportsView.refresh();
        setActiveMenu(reportsBtn);
    }

    public void showDeclaration() {
        // Attaches the view and marks its button without calling refresh on it.
        contentArea.setCenter(declarationView.getView());
        setActiveMenu(declarationBtn);
    }

    public void showSettings() {
        contentArea.setCenter(settingsView.getView());
        settingsView.refresh();
        setActiveMenu(settingsBtn);
    }

    /**
     * Reuses showSettings for placement, refresh and the active marker, then selects the data tab,
     * so the tab choice comes after the refresh.
     */
    public void showImportExport() {
        // Navigate to Settings > Data tab
        showSettings();
        settingsView.showDataTab();
        // No setActiveMenu -- showSettings already handles it
    }

    public void showHelp() {
        // Like showDeclaration, attaches the view and marks the button with no refresh call.
        contentArea.setCenter(helpView.getView());
        setActiveMenu(helpBtn);
    }

    private void toggleTheme() {
        // ThemeManager flips the theme first, so the isDarkMode read inside updateThemeButtonText
        // sees the new value.
        ThemeManager.toggleTheme();
        updateThemeButtonText();
    }

    /**
     * Updates the theme label and toggle switch to reflect the current theme.
     */
    public void updateThemeButtonText() {
        // Reads the mode from ThemeManager instead of taking a parameter, so a call after any
        // theme change brings the switch back in step with it.
        boolean isDark = ThemeManager.isDarkMode();
        if (themeToggleLabel != null) {
            themeToggleLabel.setText(Lang.get("nav.themeDark"));
        }
        applySwitchState(isDark);
    }

    public BorderPane getLayout() {
        return layout;
    }

    // SVG path data for navigation icons
    private static final class NavIcon {

        /**
         * Strings in SVG path syntax, handed to SVGPath.setContent by createIconBox; each is
         * rescaled there to fit 16 pixels, so their coordinate ranges need not match one another.
         */
        static final String HOME = "M3 12l9-9 9 9M5 10v10a1 1 0 001 1h3a1 1 0 001-1v-4a1 1 0 011-1h2a1 1 0 011 1v4a1 1 0 001 1h3a1 1 0 001-1V10";
        static final String OVERVIEW = "M3 3h8v8H3z M13 3h8v8h-8z M3 13h8v8H3z M13 13h8v8h-8z";
        static final String LEDGER = "M2 3h6a4 4 0 014 4v14a3 3 0 00-3-3H2z M22 3h-6a4 4 0 00-4 4v14a3 3 0 013-3h7z";
        static final String GENERAL_LEDGER = "M3 3h18v18H3z M7 7h10v1H7z M7 10h10v1H7z M7 13h10v1H7z M7 16h6v1H7z";
        static final String INVOICING = "M14 2H6a2 2 0 00-2 2v16a2 2 0 002 2h12a2 2 0 002-2V8z M14 2v6h6 M8 13h8v1H8z M8 17h8v1H8z M8 9h3v1H8z";
        static final String CUSTOMERS = "M16 21v-2a4 4 0 00-4-4H5a4 4 0 00-4 4v2z M8.5 11a4 4 0 100-8 4 4 0 000 8z M19.5 8h1v6h-1z M17 10.5h6v1h-6z";
        static final String BANK = "M3 21h18v-2H3z M5 17h2V7H5z M9 17h2V7H9z M13 17h2V7h-2z M17 17h2V7h-2z M2 7l10-5 10 5z";
        static final String REPORTS = "M4 20h3V14H4z M10 20h3V8h-3z M16 20h3V4h-3z";
        static final String DECLARATION = "M16 4h2a2 2 0 012 2v14a2 2 0 01-2 2H6a2 2 0 01-2-2V6a2 2 0 012-2h2 M15 2H9a1 1 0 00-1 1v1a1 1 0 001 1h6a1 1 0 001-1V3a1 1 0 00-1-1z M9 14l2 2 4-4";
        static final String IMPORT_EXPORT = "M12 3L4 9h5v6h6V9h5z M12 21l8-6h-5V9H9v6H4z";
        static final String HELP = "M12 22c5.523 0 10-4.477 10-10S17.523 2 12 2 2 6.477 2 12s4.477 10 10 10z";
        static final String THEME_DARK = "M21 12.79A9 9 0 1111.21 3 7 7 0 0021 12.79z";
        static final String THEME_LIGHT = "M12 17a5 5 0 100-10 5 5 0 000 10z M11 0h2v4h-2z M11 20h2v4h-2z M0 11h4v2H0z M20 11h4v2h-4z M3.51 3.51l1.42 1.42 1.41-1.41-1.41-1.42z M17.66 17.66l1.42 1.42 1.41-1.41-1.42-1.42z M3.51 20.49l1.42-1.42 1.41 1.41-1.41 1.42z M17.66 6.34l1.42-1.42 1.41 1.41-1.42 1.42z";
        static final String SETTINGS = "M12 15a3 3 0 100-6 3 3 0 000 6z M19.4 15a1.65 1.65 0 00.33 1.82l.06.06a2 2 0 010 2.83 2 2 0 01-2.83 0l-.06-.06a1.65 1.65 0 00-1.82-.33 1.65 1.65 0 00-1 1.51V21a2 2 0 01-2 2 2 2 0 01-2-2v-.09A1.65 1.65 0 009 19.4a1.65 1.65 0 00-1.82.33l-.06.06 a2 2 0 01-2.83 0 2 2 0 010-2.83l.06-.06A1.65 1.65 0 004.68 15a1.65 1.65 0 00-1.51-1H3a2 2 0 01-2-2 2 2 0 012-2h.09A1.65 1.65 0 004.6 9a1.65 1.65 0 00-.33-1.82l-.06-.06a2 2 0 010-2.83 2 2 0 012.83 0l.06.06 A1.65 1.65 0 009 4.68a1.65 1.65 0 001-1.51V3a2 2 0 012-2 2 2 0 012 2v.09a1.65 1.65 0 001 1.51 1.65 1.65 0 001.82-.33l.06-.06a2 2 0 012.83 0 2 2 0 010 2.83l-.06.06A1.65 1.65 0 0019.4 9 a1.65 1.65 0 001.51 1H21a2 2 0 012 2 2 2 0 01-2 2h-.09a1.65 1.65 0 00-1.51 1z";
        static final String INFO = "M12 22c5.523 0 10-4.477 10-10S17.523 2 12 2 2 6.477 2 12s4.477 10 10 10z";
    }
}
