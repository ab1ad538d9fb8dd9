package se.syvolor.ledger.utils;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Justerar en dialogs höjd efter innehållet i en ScrollPane, inom givna
 * min- och maxgränser.
 */
public final class DialogSizing {

    /** Högsta antal korrigeringspass. */
    private static final int MAX_PASS = 3;

    /** Tolerans i pixlar för avrundningsskillnader i layouten. */
    private static final double TROSKEL = 0.5;

    private DialogSizing() {}

    /**
     * Sets the first height from the preferred heights, then corrects it over later layout passes.
     * Bottom part may be null. Heights are clamped to [minHöjd, maxHöjd], e.g. content 700 plus
     * bottom 60 with max 600 gives 600.
     */
    public static void passaEfterInnehall(Stage etapp, ScrollPane ram, Region innehall, Region
            nederDel, double referensBredd, double minHöjd, double maxHöjd) {
        Scene scen = etapp.getScene();
        // Without a scene whose root is a Region there is nothing to size, so the call does
        // nothing.
        if (!(scen != null && scen.getRoot() instanceof Region rot)) return;

        // CSS and layout are applied first so prefHeight reflects the styled content and not
        // default sizes.
        rot.applyCss();
        rot.layout();

        double nedre = (nederDel == null ? 0 : nederDel.prefHeight(referensBredd));
        double onskat = klampa(innehall.prefHeight(referensBredd) + nedre, minHöjd, maxHöjd);
        rot.setPrefHeight(onskat);
        etapp.sizeToScene();

        korrigera(etapp, ram, innehall, maxHöjd, 1);
    }

    private static void korrigera(Stage etapp, ScrollPane ram, Region innehall, double maxHöjd, int pass) {
        if (pass > MAX_PASS) return;
        /* Vänta tills ScrollPanens viewport har räknats ut i nästa layoutpass. */
        Platform.runLater(() -> {
            Scene s = etapp.getScene();
            if (s == null || ram.getViewportBounds() == null) return;
            // Positive when the content is taller than the visible viewport, i.e. when a scrollbar
            // would be needed.
            double luft = innehall.getHeight() - ram.getViewportBounds().getHeight();
            if (luft <= TROSKEL) return;
            /* Fönstret får inte bli högre än maxHöjd plus fönsterramen. */
            double chromeMarginal = etapp.getHeight() - s.getHeight();
            // Grows by the missing height but caps at maxHöjd plus that frame; e.g. max 600, frame
            // 30, window 580 and 100 px missing gives 630.
            double mål = Math.min(maxHöjd + chromeMarginal, etapp.getHeight() + luft);
            // Stops once the cap is reached, so the recursion ends before MAX_PASS when no more
            // growth is allowed.
            if (mål <= etapp.getHeight() + TROSKEL) return;
            etapp.setHeight(mål);
            korrigera(etapp, ram, innehall, maxHöjd, pass + 1);
        });
    }

    private static double klampa(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
