/*
 * Builds icon-only JavaFX buttons: button wraps an SVG path string, usually one of the constants
 * below, in a fixed 22px glyph box that becomes the button graphic, and can attach a timed
 * tooltip. Stroke width, caps and scale are set in code, while style classes on the button, path
 * and box leave the rest to stylesheet rules.
 */
package se.syvolor.ledger.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Duration;

/**
 * Small icon-only button backed by an SVG glyph in a 22px square box.
 */
public final class ActionIcon {

    /**
     * The constructor is private because every member is static.
     */
    private ActionIcon() {}

    /**
     * Each constant is SVG path data. A space followed by M starts a new subpath, so one glyph can
     * combine separate strokes.
     */
    public static final String EYE =
            "M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7-10-7-10-7z"
            + " M12 15a3 3 0 1 0 0-6 3 3 0 0 0 0 6z";

    public static final String PAPERCLIP =
            "M21.44 11.05l-9.19 9.19a6 6 0 0 1-8.49-8.49l9.19-9.19"
            + "a4 4 0 0 1 5.66 5.66l-9.2 9.19a2 2 0 0 1-2.83-2.83l8.49-8.48";

    public static final String MESSAGE =
            "M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z";

    public static final String PRINTER =
            "M6 9V2h12v7 M6 18H4a2 2 0 0 1-2-2v-5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v5a2 2 0 0 1-2 2h-2"
            + " M6 14h12v8H6z";

    public static final String BANKNOTE =
            "M4 6h16a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z"
            + " M12 14a2 2 0 0 1 0-4 2 2 0 0 1 0 4z";

    public static final String SEND =
            "M22 2L11 13 M22 2l-7 20-4-9-9-4 20-7z";

    public static final String FILE_MINUS =
            "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z"
            + " M14 2v6h6 M9 15h6";

    public static final String TRASH =
            "M3 6h18 M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6"
            + "m3 0V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2 M10 11v6 M14 11v6";

    /** Button with the given glyph path and a hover tooltip. */
    public static Button button(String content, String tooltipText) {
        Button b = new Button();
        b.setGraphic(glyph(content));
        b.getStyleClass().add("btn-icon");
        // A null or empty text leaves the button without any tooltip.
        if (tooltipText != null && !tooltipText.isEmpty()) {
            b.setTooltip(tooltip(tooltipText));
        }
        return b;
    }

    /** Shared hover tooltip, shown for up to 20s. */
    public static Tooltip tooltip(String text) {
        Tooltip t = new Tooltip(text);
        // The tooltip appears 250ms after the pointer rests on the node and goes away 100ms after
        // it leaves.
        t.setShowDelay(Duration.millis(250));
        t.setHideDelay(Duration.millis(100));
        t.setShowDuration(Duration.seconds(20));
        return t;
    }

    private static StackPane glyph(String content) {
        SVGPath path = new SVGPath();
        path.setContent(content);
        path.getStyleClass().add("action-glyph");
        // 1.5px stroke scaled by 24/18, i.e. 2px.
        path.setStrokeWidth(1.5 * 24.0 / 18.0);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        double scale = 12.0 / 18.0;                 // 12px icon in an 18px viewBox
        // Node scaling also shrinks the stroke, so the 2px width is drawn at about 2 × 2/3 ≈
        // 1.33px on screen.
        path.setScaleX(scale);
        path.setScaleY(scale);
        StackPane box = new StackPane(path);
        box.getStyleClass().add("action-glyph-box");
        // Equal min, pref and max sizes pin the box at 22 by 22, whatever space its parent offers.
        box.setMinSize(22, 22);
        box.setPrefSize(22, 22);
        box.setMaxSize(22, 22);
        // Centering keeps the scaled path in the middle of the box.
        box.setAlignment(Pos.CENTER);
        return box;
    }
}
