/*
 * Builds a modal guide of recommended accounts whose text comes entirely from Lang keys.
 * loadCategories flattens each category into one String array. The constructor unpacks each array
 * back into number, name and description triples and passes them to createCategoryPane. That
 * method stacks createAccountCard results inside a TitledPane added to an Accordion. The whole
 * window is built in the constructor; showAndWait blocks until the window closes, while show
 * returns immediately.
 */
package se.syvolor.ledger.ui.dialogs;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Guide listing recommended accounts, each with a short plain-language
 * description of what it is for, organized into collapsible categories
 * rather than one long flat list.
 * <p>
 * The category data is read from the language resources
 * (see {@link #loadCategories()}).
 */
public class RecommendedAccountsDialog {

    private final Stage stage;

    /**
     * Loads this dialog's category/account structure from the language resources.
     * <p>
     * Each category lives under {@code recAccounts.cat<N>.*} for N = 1..
     * {@code recAccounts.categoryCount} — a "title", a "subtitle", a "count" of
     * accounts, and then accounts under {@code recAccounts.cat<N>.a<M>.*} for
     * M = 1..count (each with a {@code number}, a short {@code name}, and a full
     * explanatory {@code desc}).
     * <p>
     * The result has the shape {@code String[][] {title, subtitle,
     * account1Number, account1Name, account1Desc, ...}} per category.
     */
    private static String[][] loadCategories() {
        // Integer.parseInt throws NumberFormatException if this value, or a category's count, is
        // not an integer, and the exception propagates out of the constructor.
        int categoryCount = Integer.parseInt(Lang.get("recAccounts.categoryCount"));
        String[][] categories = new String[categoryCount][];
        for (int c = 1; c <= categoryCount; c++) {
            String catPrefix = "recAccounts.cat" + c + ".";
            String title = Lang.get(catPrefix + "title");
            String subtitle = Lang.get(catPrefix + "subtitle");
            int accountCount = Integer.parseInt(Lang.get(catPrefix + "count"));

            // Two header slots plus three slots per account. For example, an accountCount of 2
            // gives length 8, and account 2 starts at base 2 + 1 * 3 = 5, filling indices 5, 6 and
            // 7.
            String[] row = new String[2 + accountCount * 3];
            row[0] = title;
            row[1] = subtitle;
            for (int a = 1; a <= accountCount; a++) {
                String accPrefix = catPrefix + "a" + a + ".";
                int base = 2 + (a - 1) * 3;
                row[base] = Lang.get(accPrefix + "number");
                row[base + 1] = Lang.get(accPrefix + "name");
                row[base + 2] = Lang.get(accPrefix + "desc");
            }
            // Keys are numbered from 1, but the array is indexed from 0.
            categories[c - 1] = row;
        }
        return categories;
    }

    public RecommendedAccountsDialog() {
        stage = new Stage();
        Dialogs.forbered(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Lang.get("recAccounts.title"));
        stage.setWidth(700);
        stage.setHeight(650);

        VBox root = new VBox();

        VBox header = new VBox();
        header.getStyleClass().addAll("page-header-blue", "onboarding-header");
        Label heading = new Label(Lang.get("recAccounts.heading"));
        heading.getStyleClass().add("page-header-title");
        Label subHeading = new Label(Lang.get("recAccounts.subtitle"));
        subHeading.getStyleClass().add("page-header-subtitle");
        header.getChildren().addAll(heading, subHeading);

        VBox body = new VBox();
        body.getStyleClass().add("accordion-content");
        Label intro = new Label(Lang.get("recAccounts.intro"));
        intro.getStyleClass().add("subtitle-muted");
        intro.setWrapText(true);

        Accordion accordion = new Accordion();
        for (String[] category : loadCategories()) {
            String title = category[0];
            String subtitle = category[1];
            // This reverses the layout from loadCategories: an array of length 8 yields (8 - 2) /
            // 3 = 2 accounts.
            int accountCount = (category.length - 2) / 3;
            String[][] accounts = new String[accountCount][3];
            for (int i = 0; i < accountCount; i++) {
                int base = 2 + i * 3;
                // For i = 1, base = 5, matching the slots that loadCategories wrote for account 2.
                accounts[i] = new String[]{ category[base], category[base + 1], category[base + 2] };
            }
            accordion.getPanes().add(createCategoryPane(title, subtitle, accounts));
        }
        // Expand the first category by default.
        accordion.setExpandedPane(accordion.getPanes().get(0));

        // The accordion sits inside a ScrollPane, so expanding a long category scrolls vertically
        // instead of stretching the fixed-size window.
        ScrollPane scroll = new ScrollPane(accordion);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("edge-to-edge");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        body.getChildren().addAll(intro, scroll);

        HBox footer = new HBox();
        footer.getStyleClass().add("quick-dialog-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);
        Label hint = new Label(Lang.get("recAccounts.footerHint"));
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        // The hint takes all spare width, which keeps the close button pushed to the right edge.
        HBox.setHgrow(hint, Priority.ALWAYS);
        Button closeBtn = new Button(Lang.get("common.close"));
        closeBtn.getStyleClass().add("btn-secondary");
        closeBtn.setOnAction(e -> stage.close());
        footer.getChildren().addAll(hint, closeBtn);

        root.getChildren().addAll(header, body, footer);
        // The body, and the scroll pane inside it, absorb any extra height between the header and
        // the footer.
        VBox.setVgrow(body, Priority.ALWAYS);

        Scene scene = new Scene(root);
        stage.setScene(scene);
    }

    /**
     * Builds one collapsible category section: its intro paragraph plus its stack
     * of {@link #createAccountCard accounts}.
     */
    private TitledPane createCategoryPane(String title, String subtitle, String[][] accounts) {
        // The subtitle comes first, followed by one card per account triple in array order.
        VBox content = new VBox();
        content.getStyleClass().add("category-pane-content");

        Label sub = new Label(subtitle);
        sub.getStyleClass().add("text-muted");
        sub.setWrapText(true);
        content.getChildren().add(sub);
        for (String[] acc : accounts) {
            content.getChildren().add(createAccountCard(acc[0], acc[1], acc[2]));
        }

        TitledPane pane = new TitledPane(title, content);
        pane.setAnimated(true);
        return pane;
    }

    private HBox createAccountCard(String accountNumber, String name, String description) {
        HBox card = new HBox();
        card.getStyleClass().add("account-card");
        card.setAlignment(Pos.TOP_LEFT);

        Label accLabel = new Label(accountNumber);
        accLabel.getStyleClass().add("account-number-badge");
        // Badges get a minimum width of 55 with centered text, so account numbers of different
        // lengths line up in a column.
        accLabel.setMinWidth(55);
        accLabel.setAlignment(Pos.CENTER);

        VBox text = new VBox();
        text.getStyleClass().add("account-card-text");
        HBox.setHgrow(text, Priority.ALWAYS);

        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("account-card-name");

        Label descLabel = new Label(description);
        descLabel.getStyleClass().add("account-card-desc");
        // Descriptions wrap inside the text column, which grows to fill the card's width.
        descLabel.setWrapText(true);

        text.getChildren().addAll(nameLabel, descLabel);
        card.getChildren().addAll(accLabel, text);
        return card;
    }

    /**
     * Blocks until the window is closed; the theme is applied on each call.
     */
    public void showAndWait() {
        ThemeManager.applyTheme(stage.getScene());
        stage.showAndWait();
    }

    /**
     * Returns immediately and leaves the guide open alongside the caller's window.
     */
    public void show() {
        ThemeManager.applyTheme(stage.getScene());
        stage.show();
    }
}
