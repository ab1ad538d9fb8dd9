/*
 * Builds a JavaFX page with three tabs, where the middle tab lets the user pick a year, preview
 * the declaration field amounts that SRUGenerator computes for it, and write an SRU file to a
 * chosen folder. The constructor builds the whole node tree once and loads the preview for the
 * default year. Choosing a year in the combo or pressing the preview button calls loadPreview,
 * which rebuilds the preview card from scratch. The card's generate button calls generateSRU for
 * the year that card was built for. The only shared state is the combo, the preview container and
 * the status label.
 */
package se.syvolor.ledger.ui.views;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import se.syvolor.ledger.services.SRUGenerator;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.Money;
import se.syvolor.ledger.utils.ProfileRequirements;

/**
 * The other two tabs hold a YearEndView and a VATDeclarationView, which are created eagerly when
 * this view is built.
 */
public class DeclarationView {

    /**
     * Root node returned by getView; it holds the header and the tab pane.
     */
    private final VBox view = new VBox();

    /**
     * These three fields are assigned in buildUI before its final loadPreview call, which reads
     * all of them, so that call must stay last.
     */
    private ComboBox<Integer> yearCombo;
    private VBox previewBox;
    private Label statusLabel;

    public DeclarationView() {
        buildUI();
    }

    private void buildUI() {
        // Header
        var header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("page-header-blue");

        var title = new Label(Lang.get("decl.title"));
        title.getStyleClass().add("page-header-title");
        header.getChildren().add(title);

        var scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("scroll-transparent");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        var contentBox = new VBox();
        contentBox.getStyleClass().add("declaration-content");

        // Year selection
        var yearSection = new VBox();
        yearSection.getStyleClass().add("declaration-year-section");

        var yearLabel = new Label(Lang.get("decl.yearTitle"));
        yearLabel.getStyleClass().add("section-header");

        var selectRow = new HBox();
        selectRow.getStyleClass().add("report-filter-row");
        selectRow.setAlignment(Pos.CENTER_LEFT);

        yearCombo = new ComboBox<>();
        yearCombo.setPrefWidth(120);
        int currentYear = java.time.LocalDate.now().getYear();
        // Offers seven years, from the current year down to six years back: if the current year is
        // Y, the items are Y through Y-6.
        for (int y = currentYear; y >= currentYear - 6; y--) {
            yearCombo.getItems().add(y);
        }
        // Defaults to the previous year, so the first preview needs no user action.
        yearCombo.setValue(currentYear - 1);

        // Gemensam hjälptextlabel under Visa-knappen: byter innehåll mellan
        // statisk hint (hint-purple) och varning (hint-error) beroende på om det
        // valda året är rimligt. SRU deklarerar föregående verksamhetsår.
        var hintLabel = new Label("");
        hintLabel.getStyleClass().add("hint-purple");

        yearCombo.setOnAction(e -> {
            int selected = yearCombo.getValue();
            // Any year from the current one onward gets the warning, whose text names the previous
            // year as the expected choice.
            if (selected >= currentYear) {
                hintLabel.setText(Lang.get("decl.yearWarning",
                    String.valueOf(selected), String.valueOf(currentYear - 1)));
                hintLabel.getStyleClass().remove("hint-purple");
                if (!hintLabel.getStyleClass().contains("hint-error")) {
                    hintLabel.getStyleClass().add("hint-error");
                }
            } else {
                // Dölj hinten när året är giltigt.
                hintLabel.setText("");
            }
            // The preview reloads on every selection, including one that triggered the warning.
            loadPreview();
        });

        var loadBtn = new Button(Lang.get("decl.previewBtn"));
        loadBtn.getStyleClass().add("btn-secondary");

        // Statisk hjälptext; finns kvar även efter att preview:n genererats.
        var caseHint = new Label(Lang.get("decl.yearHint"));
        caseHint.getStyleClass().addAll("text-muted", "text-italic");

        // Reloads the preview, then reuses the same hint label for a scroll message and switches
        // it back to the neutral style.
        loadBtn.setOnAction(e -> {
            loadPreview();
            // Bläddra ner till preview-rutan och visa scroll-info i samma hint-rad.
            // Platform.runLater så att scrollen sker EFTER att layouten uppdaterats.
            hintLabel.setText(Lang.get("decl.scrollHint"));
            hintLabel.getStyleClass().remove("hint-error");
            if (!hintLabel.getStyleClass().contains("hint-purple")) {
                hintLabel.getStyleClass().add("hint-purple");
            }
            // Runs later so the scroll happens after the new preview has been laid out; 0.35 is a
            // fraction of the scrollable height.
            javafx.application.Platform.runLater(() -> scrollPane.setVvalue(0.35));
        });

        selectRow.getChildren().addAll(new Label(Lang.get("decl.yearLabel")), yearCombo, loadBtn);
        yearSection.getChildren().addAll(yearLabel, selectRow, caseHint, hintLabel);

        // Preview area
        previewBox = new VBox();
        // Hidden until loadPreview first runs, which makes it visible even when fetching fails.
        previewBox.setVisible(false);

        statusLabel = new Label("");
        statusLabel.getStyleClass().add("status-text");
        statusLabel.setWrapText(true);

        contentBox.getChildren().addAll(yearSection, previewBox, statusLabel);
        scrollPane.setContent(contentBox);

        // TabPane med flikarna Bokslut, Deklaration och Moms.
        var tabPane = new TabPane();
        // Tabs cannot be closed, so the three views stay reachable.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        var bokslutTab = new Tab(Lang.get("decl.tab.yearEnd"));
        // Bokslut-vyn är en egen VBox.
        // Pack den i en ScrollPane så den scrollar oberoende av resten av fliken.
        var bokslutScroll = new ScrollPane(new YearEndView().getView());
        bokslutScroll.setFitToWidth(true);
        bokslutScroll.getStyleClass().add("scroll-transparent");
        bokslutTab.setContent(bokslutScroll);

        var deklarationTab = new Tab(Lang.get("decl.tab.declaration"));
        deklarationTab.setContent(scrollPane);

        var vatTab = new Tab(Lang.get("decl.tab.vat"));
        // VATDeclarationView är en egen VBox → packa i ScrollPane för scroll.
        var vatScroll = new ScrollPane(new VATDeclarationView().getView());
        vatScroll.setFitToWidth(true);
        vatScroll.getStyleClass().add("scroll-transparent");
        vatTab.setContent(vatScroll);

        tabPane.getTabs().addAll(bokslutTab, deklarationTab, vatTab);
        view.getChildren().addAll(header, tabPane);

        // Ladda förhandsgranskningen direkt
        loadPreview();
    }

    @SuppressWarnings("unchecked")
    private void loadPreview() {
        // Removes the previous card and clears the status, so a success or error message from an
        // earlier action disappears on reload.
        previewBox.getChildren().clear();
        previewBox.setVisible(true);
        statusLabel.setText("");

        int year = yearCombo.getValue();
        Map<String, Double> fields;
        try {
            // A failure here shows a styled error and returns early, which leaves the preview area
            // visible but empty.
            fields = SRUGenerator.previewNEFields(year);
        } catch (SQLException e) {
            statusLabel.setText(Lang.get("decl.errorFetchData", ErrorHandler.friendly(e)));
            // Both state classes are removed before one is added, so the label never carries both
            // colours at once.
            statusLabel.getStyleClass().removeAll("text-success", "text-error");
            statusLabel.getStyleClass().add("text-error");
            return;
        }

        // Each value array holds the description string at index 0 and a Boolean at index 1. Rows
        // appear in this map's iteration order.
        Map<String, Object[]> descriptions = SRUGenerator.getFieldDescriptions();

        // Preview card
        var card = new VBox();
        card.getStyleClass().add("declaration-preview");

        var titleLabel = new Label(Lang.get("decl.previewTitle", String.valueOf(year)));
        titleLabel.getStyleClass().add("section-header");

        var subtitleLabel = new Label(Lang.get("decl.previewSubtitle"));
        subtitleLabel.getStyleClass().add("text-small");
        subtitleLabel.setWrapText(true);

        // Grid of fields
        var grid = new GridPane();
        grid.getStyleClass().add("declaration-grid");

        var colCode = new Label(Lang.get("decl.colCode"));
        var colDesc = new Label(Lang.get("decl.colDesc"));
        var colAmount = new Label(Lang.get("decl.colAmount"));
        for (var hdr : new Label[]{colCode, colDesc, colAmount}) {
            hdr.getStyleClass().add("field-header");
        }
        grid.add(colCode, 0, 0);
        grid.add(colDesc, 1, 0);
        grid.add(colAmount, 2, 0);

        grid.add(new Separator(), 0, 1, 3, 1);

        // Row 0 holds the column headers and row 1 the separator, so field rows start at 2.
        int row = 2;
        for (var entry : descriptions.entrySet()) {
            var fieldCode = entry.getKey();
            // 7010 visas inte i förhandsgranskningen.
            if (fieldCode.equals("7010")) continue;
            var desc = (String) entry.getValue()[0];
            var skipPositiveCheck = (Boolean) entry.getValue()[1];
            // A code that has a description but no computed amount is shown as zero.
            double value = fields.getOrDefault(fieldCode, 0.0);

            var codeLabel = new Label(fieldCode);
            codeLabel.getStyleClass().add("field-code");

            var descLabel = new Label(desc);

            var valueLabel = new Label();
            // The zero check comes first, so a zero 7440 is also shown muted, with no sign or
            // result colour.
            if (value == 0) {
                valueLabel.setText(Money.krHeltal(0L));
                valueLabel.getStyleClass().add("text-muted");
            } else if (fieldCode.equals("7440")) {
                // For 7440, a value of 1500 gets a "+" prefix and the success style, while -1500
                // gets no added prefix and the error style.
                String prefix = value >= 0 ? "+" : "";
                valueLabel.setText(prefix + Money.krHeltalFromKr(value));
                valueLabel.getStyleClass().addAll("field-value-result", value >= 0 ? "text-success" : "text-error");
            } else {
                valueLabel.setText(Money.krHeltalFromKr(value));
                valueLabel.getStyleClass().add("field-value");
            }

            // Add separator before 7440
            if (fieldCode.equals("7440")) {
                // The separator takes its own row, so row is advanced once for it and once more
                // after the field row.
                grid.add(new Separator(), 0, row++, 3, 1);
            }

            grid.add(codeLabel, 0, row);
            grid.add(descLabel, 1, row);
            grid.add(valueLabel, 2, row);
            row++;
        }

        // Child 1 is the description header, the second node added to the grid, so the description
        // column takes any extra width.
        GridPane.setHgrow(grid.getChildren().get(1), Priority.ALWAYS);

        // Generate-knappen placeras under titel+intro, ovanför griden.
        var generateRow = new HBox();
        generateRow.getStyleClass().add("declaration-generate-row");
        generateRow.setAlignment(Pos.CENTER_LEFT);

        var generateBtn = new Button(Lang.get("decl.generateBtn"));
        generateBtn.getStyleClass().add("btn-secondary");
        // Captures this preview's year, so the file matches the figures shown in the card.
        generateBtn.setOnAction(e -> generateSRU(year));

        var generateHint = new Label(Lang.get("decl.generateHint"));
        generateHint.getStyleClass().addAll("text-muted", "text-italic");

        generateRow.getChildren().addAll(generateBtn, generateHint);

        card.getChildren().addAll(titleLabel, subtitleLabel, generateRow, new Separator(), grid);
        previewBox.getChildren().add(card);
    }

    /**
     * Stops silently if the profile check fails or the user cancels the folder dialog. Otherwise
     * it writes the file and reports the result in the status label.
     */
    private void generateSRU(int year) {
        // Pre-check: SRU kräver fullständig profilinformation
        if (!ProfileRequirements.ensureReady(ProfileRequirements.missingForSru(), "profileReq.sruTitle")) return;

        var dirChooser = new DirectoryChooser();
        dirChooser.setTitle(Lang.get("decl.chooserTitle"));
        dirChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        // Needs the view to be attached to a scene in a Stage window; the dialog is owned by that
        // window.
        var stage = (Stage) view.getScene().getWindow();
        var dir = dirChooser.showDialog(stage);
        if (dir == null) return;

        try {
            // Returns the path of the written file, which is then shown as an absolute path in the
            // success message.
            Path outFile = SRUGenerator.generateSRU(dir.toPath(), year);
            statusLabel.getStyleClass().removeAll("text-success", "text-error");
            statusLabel.getStyleClass().add("text-success");
            statusLabel.setText(Lang.get("decl.successMessage", String.valueOf(outFile.toAbsolutePath())));

            try {
                // Tries to open the file with the explorer command; any failure is ignored because
                // the file was already written.
                Runtime.getRuntime().exec(new String[]{"explorer", outFile.toAbsolutePath().toString()});
            } catch (Exception ignored) {}
        } catch (Exception ex) {
            statusLabel.getStyleClass().removeAll("text-success", "text-error");
            statusLabel.getStyleClass().add("text-error");
            statusLabel.setText(Lang.get("decl.errorGenerate", ErrorHandler.friendly(ex)));
            // Besides the user-facing message, the full exception goes to the technical log.
            ErrorHandler.loggaTekniskt(ex);
        }
    }

    /**
     * Returns the same root node on every call.
     */
    public VBox getView() {
        return view;
    }
}
