/*
 * Builds a modal window that lists ten bookkeeping example scenarios. Each scenario is a collapsed
 * titled pane with a description, a debit account line, a credit account line and a tip. The
 * constructor reads all text through Lang: loadScenarios turns each scenario's seven keys into a
 * row of strings, and createScenarioCard turns each row into a pane. The panes are stacked in a
 * scrollable box between a header and a footer with a close button. show applies the theme to the
 * scene the constructor already built, then blocks until the window is closed.
 */
package se.syvolor.ledger.ui.dialogs;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Dialog som visar vanliga bokföringstransaktioner med kontoplankoder.
 * <p>
 * Läser scenarierna via Lang under
 * {@code bookkeepingGuide.sN.*} där N = 1..10. Varje scenario innehåller:
 * <ul>
 *   <li>{@code title} – rubriken</li>
 *   <li>{@code desc}  – kort beskrivning</li>
 *   <li>{@code debitCode} / {@code debitName}</li>
 *   <li>{@code creditCode} / {@code creditName}</li>
 *   <li>{@code tip}   – pedagogiskt tips</li>
 * </ul>
 */
public class BookkeepingGuideDialog {

    /**
     * Created once in the constructor; show applies the theme to its scene and then displays this
     * same stage.
     */
    private final Stage stage;
    /**
     * Holds one TitledPane per scenario in the order loadScenarios returns them, and is wrapped by
     * the scroll pane.
     */
    private final VBox contentBox;

    /**
     * The loop adds one to the zero-based index, so this count makes the keys run from s1 to s10.
     */
    private static final int SCENARIO_COUNT = 10;

    /**
     * Bygger arrayen {@code [title, desc, debitCode, debitName, creditCode,
     * creditName, tip]} för scenario 1..N genom att slå upp i Lang.
     */
    private static String[][] loadScenarios() {
        // The inner arrays allocated here are replaced at every index below. Each row must still
        // hold seven entries, because createScenarioCard reads indexes 0 to 6.
        String[][] data = new String[SCENARIO_COUNT][7];
        for (int i = 0; i < SCENARIO_COUNT; i++) {
            // Builds the key prefix; for example i = 2 gives "bookkeepingGuide.s3.", so the title
            // key becomes "bookkeepingGuide.s3.title".
            String p = "bookkeepingGuide.s" + (i + 1) + ".";
            // Position fixes meaning: title 0, desc 1, debit code 2, debit name 3, credit code 4,
            // credit name 5, tip 6. This must match the reads in createScenarioCard.
            data[i] = new String[] {
                    Lang.get(p + "title"),
                    Lang.get(p + "desc"),
                    Lang.get(p + "debitCode"),
                    Lang.get(p + "debitName"),
                    Lang.get(p + "creditCode"),
                    Lang.get(p + "creditName"),
                    Lang.get(p + "tip")
            };
        }
        return data;
    }

    public BookkeepingGuideDialog() {
        stage = new Stage();
        // Modality is set here, before the stage is ever shown, which JavaFX requires for
        // initModality.
        Dialogs.forbered(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(Lang.get("bookkeepingGuide.title"));
        stage.setWidth(720);
        stage.setHeight(650);

        VBox root = new VBox();

        // Header
        VBox header = new VBox();
        header.getStyleClass().add("page-header-blue");
        Label title = new Label(Lang.get("bookkeepingGuide.heading"));
        title.getStyleClass().add("page-header-title");
        Label subtitle = new Label(Lang.get("bookkeepingGuide.subtitle"));
        subtitle.getStyleClass().add("page-header-subtitle");
        header.getChildren().addAll(title, subtitle);

        // Accordion-liknande lista med TitledPane
        contentBox = new VBox();
        contentBox.getStyleClass().add("accordion-content");

        // Cards appear on screen in scenario order, s1 first.
        for (String[] scenario : loadScenarios()) {
            contentBox.getChildren().add(createScenarioCard(scenario));
        }

        ScrollPane scrollPane = new ScrollPane(contentBox);
        // Stretches the content to the viewport width, so the wrapping description and tip labels
        // break at the visible edge instead of widening the box.
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("scroll-transparent");
        // Gives the scroll pane all height left over by the header and footer, which keeps the
        // footer at the bottom of the window.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // Footer
        HBox footer = new HBox();
        footer.getStyleClass().add("quick-dialog-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);

        Button closeBtn = new Button(Lang.get("common.close"));
        closeBtn.getStyleClass().add("btn-secondary");
        // Closing the stage returns control from showAndWait in show.
        closeBtn.setOnAction(e -> stage.close());
        footer.getChildren().add(closeBtn);

        root.getChildren().addAll(header, scrollPane, footer);

        Scene scene = new Scene(root);
        stage.setScene(scene);
    }

    /**
     * Turns one seven-element row from loadScenarios into a card. A shorter array throws
     * ArrayIndexOutOfBoundsException at the first missing index.
     */
    private TitledPane createScenarioCard(String[] data) {
        String transactionTitle = data[0];
        String transactionDesc = data[1];
        String debitCode = data[2];
        String debitName = data[3];
        String creditCode = data[4];
        String creditName = data[5];
        String tip = data[6];
        VBox cardContent = new VBox();
        cardContent.getStyleClass().add("scenario-card-content");

        Label descLabel = new Label(transactionDesc);
        descLabel.getStyleClass().add("subtitle-muted");
        descLabel.setWrapText(true);

        // Bokföring-tabell
        GridPane bookkeepingGrid = new GridPane();
        bookkeepingGrid.getStyleClass().add("scenario-grid");

        Label debitHeader = new Label(Lang.get("bookkeepingGuide.debitHeader"));
        debitHeader.getStyleClass().add("text-success");
        Label creditHeader = new Label(Lang.get("bookkeepingGuide.creditHeader"));
        creditHeader.getStyleClass().add("text-error");

        // Code and name are joined with two spaces; for example, code 100 and name Cash give "100
        // Cash".
        Label debitValue = new Label(debitCode + "  " + debitName);
        debitValue.getStyleClass().add("field-code");

        Label creditValue = new Label(creditCode + "  " + creditName);
        creditValue.getStyleClass().add("field-code");

        // Column 0 is debit and column 1 is credit; row 0 holds the headers and row 1 holds the
        // account lines.
        bookkeepingGrid.add(debitHeader, 0, 0);
        bookkeepingGrid.add(creditHeader, 1, 0);
        bookkeepingGrid.add(debitValue, 0, 1);
        bookkeepingGrid.add(creditValue, 1, 1);

        // Tips
        HBox tipBox = new HBox();
        tipBox.getStyleClass().add("dialog-section-compact");
        tipBox.setAlignment(Pos.CENTER_LEFT);

        Label tipLabel = new Label("💡 " + tip);
        tipLabel.getStyleClass().addAll("text-muted", "text-italic");
        tipLabel.setWrapText(true);
        tipBox.getChildren().add(tipLabel);

        cardContent.getChildren().addAll(descLabel, bookkeepingGrid, tipBox);

        TitledPane pane = new TitledPane(transactionTitle, cardContent);
        // Every card starts collapsed. The cards sit in a plain VBox rather than an Accordion, so
        // several can be open at the same time.
        pane.setExpanded(false);
        pane.setAnimated(true);

        return pane;
    }

    public void show() {
        // The theme is applied to the scene on every call, just before the window is displayed.
        ThemeManager.applyTheme(stage.getScene());
        stage.showAndWait();
    }
}
