package se.syvolor.ledger.utils;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Enhetliga dialogrutor med svenska knapptexter.
 *
 * <p>Varje dialogruta tilldelas ett ägarfönster så att den visas över
 * programmet. Ägaren väljs bland JavaFX:s fönster (det som har fokus); finns
 * inget sådant används huvudfönstret från {@link #setHuvudfonster(Stage)}
 * som reserv.</p>
 */
public final class Dialogs {

    private Dialogs() {}

    /** Huvudfönstret. Reserv-ägare när inget annat fönster har fokus. */
    private static Stage huvudfonster;

    /** Registrerar programmets huvudfönster. */
    public static void setHuvudfonster(Stage fonster) {
        huvudfonster = fonster;
    }

    /** Det fönster som en ny dialogruta ska ägas av: aktivt fönster första hand, huvudfönstret som reserv. */
    private static Window agare() {
        // The first showing, focused window wins, so a dialog opened from a wizard is owned by the
        // wizard rather than the main window.
        for (Window fonster : Window.getWindows()) {
            if (fonster.isShowing() && fonster.isFocused()) {
                return fonster;
            }
        }
        // Returns null when nothing is focused and the main window is unset or hidden; callers
        // then leave the dialog without an owner.
        return (huvudfonster != null && huvudfonster.isShowing()) ? huvudfonster : null;
    }

    /**
     * Förbereder ett vanligt fönster (t.ex. en modal wizard) inför att det
     * visas: ärver fönsterikonen från huvudfönstret, och tilldelar ägarfönstret
     * så att det visas över programmet.
     */
    public static void forbered(Stage fonster) {
        if (fonster == null) {
            return;
        }
        if (huvudfonster != null && !huvudfonster.getIcons().isEmpty()) {
            fonster.getIcons().setAll(huvudfonster.getIcons());
        }
        // initOwner is only allowed before the first show and only once, so an existing owner or a
        // visible window is left as it is.
        if (fonster.getOwner() == null && !fonster.isShowing()) {
            Window agare = agare();
            // A window cannot own itself, which can happen when the window being prepared is the
            // focused one.
            if (agare != null && agare != fonster) {
                try {
                    fonster.initOwner(agare);
                } catch (IllegalStateException e) {
                    // Ägaren kan inte längre sättas - lämna fönstret utan ägare.
                }
            }
        }
    }

    /** Information. Väntar tills användaren lämnar den. */
    public static void info(String titel, String rubrik, String text) {
        build(AlertType.INFORMATION, titel, rubrik, text).showAndWait();
    }

    /** Varning. Väntar tills användaren lämnar den. */
    public static void warn(String titel, String rubrik, String text) {
        build(AlertType.WARNING, titel, rubrik, text).showAndWait();
    }

    /** Felruta. Väntar tills användaren lämnar den. */
    public static void error(String titel, String rubrik, String text) {
        build(AlertType.ERROR, titel, rubrik, text).showAndWait();
    }

    /**
     * Bekräftelse med Ja/Nej. Returnerar {@code true} bara vid Ja.
     * Stängning med krysset räknas som Nej.
     */
    public static boolean confirm(String titel, String rubrik, String text) {
        Alert a = build(AlertType.CONFIRMATION, titel, rubrik, text);
        ButtonType ja = new ButtonType(Lang.get("common.yes"), ButtonBar.ButtonData.YES);
        ButtonType nej = new ButtonType(Lang.get("common.no"), ButtonBar.ButtonData.NO);
        a.getButtonTypes().setAll(ja, nej);
        // Closing with the window cross gives an empty result, which falls back to No, so only an
        // explicit Yes returns true.
        return a.showAndWait().orElse(nej) == ja;
    }

    /**
     * Bekräftelse där bekräftelseknappen har ett eget verb (t.ex. "Ta bort").
     * Returnerar {@code true} bara vid bekräftelse.
     */
    public static boolean confirm(String titel, String rubrik, String text,
                                  String okText) {
        Alert a = build(AlertType.CONFIRMATION, titel, rubrik, text);
        ButtonType ok = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        ButtonType avbryt = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        a.getButtonTypes().setAll(ok, avbryt);
        // Closing without a choice counts as cancel; the comparison is by identity with this
        // call's own ButtonType.
        return a.showAndWait().orElse(avbryt) == ok;
    }

    /**
     * Visar en redan byggd Alert (t.ex. med egna verbknappar) i enhetlig
     * stil - temat appliceras. Returnerar det knappval som gjordes.
     */
    public static Optional<ButtonType> show(Alert a) {
        prepare(a);
        return a.showAndWait();
    }

    /**
     * Rullista med val. Samma tema och ägarfönster som övriga rutor.
     * Returnerar valt alternativ, eller tomt vid avbryt.
     */
    public static <T> Optional<T> valj(String titel, String rubrik, String text,
                                       T standard, List<T> alternativ) {
        ChoiceDialog<T> dialog = new ChoiceDialog<>(standard, alternativ);
        dialog.setTitle(titel);
        dialog.setHeaderText(rubrik);
        dialog.setContentText(text);
        labelaSvenska(dialog);
        prepare(dialog);
        return dialog.showAndWait();
    }

    /**
     * Textfråga med enhetlig stil - samma tema och ägarfönster som övriga
     * rutor. Returnerar det inmatade värdet, eller tomt vid avbryt.
     */
    public static Optional<String> fraga(String titel, String rubrik, String text,
                                         String standard) {
        // The no-argument constructor is used for null, so the field starts empty rather than
        // being given null.
        TextInputDialog dialog = standard == null
                ? new TextInputDialog() : new TextInputDialog(standard);
        dialog.setTitle(titel);
        dialog.setHeaderText(rubrik);
        dialog.setContentText(text);
        labelaSvenska(dialog);
        prepare(dialog);
        return dialog.showAndWait();
    }

    /** Namnger standardknapparna på svenska - appens konvention. */
    private static void labelaSvenska(Dialog<?> dialog) {
        // The buttons exist only after the pane has its button types; the pattern match skips a
        // dialog that has no OK or Cancel button.
        if (dialog.getDialogPane().lookupButton(ButtonType.OK) instanceof Button ok) {
            ok.setText(Lang.get("common.ok"));
        }
        if (dialog.getDialogPane().lookupButton(ButtonType.CANCEL) instanceof Button b) {
            b.setText(Lang.get("common.cancel"));
        }
    }

    private static Alert build(AlertType type, String titel, String rubrik, String text) {
        Alert a = new Alert(type);
        a.setTitle(titel);
        a.setHeaderText(rubrik);
        a.setContentText(text);
        // Build already calls prepare, so callers of info, warn, error and confirm must not
        // prepare again; a second call would reapply the theme and skip the owner, which is
        // already set.
        prepare(a);
        return a;
    }

    /**
     * Ger en Alert samma utseende och ägarfönster som övriga rutor -
     * för ställen som konstruerar sin Alert direkt (t.ex. med egna knappar)
     * men ändå ska följa app-standarden.
     */
    public static void prepare(Alert a) {
        prepare((Dialog<?>) a);
    }

    /**
     * Ger en dialogruta (Alert eller TextInputDialog m.fl.) samma utseende och
     * ägarfönster som övriga rutor.
     *
     * <p>Minsta höjden sätts till den önskade höjden, så att innehållet inte
     * kläms ihop.</p>
     */
    public static void prepare(Dialog<?> dialog) {
        // USE_PREF_SIZE stops long content text from being cut off when the pane would otherwise
        // shrink below its preferred height.
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        ThemeManager.applyTheme(dialog.getDialogPane());
        sattAgare(dialog);
    }

    /** Sätter ägarfönstret på en dialogruta som ännu inte har något - no-op annars. */
    private static void sattAgare(Dialog<?> dialog) {
        // Dialogs that the caller gave an owner keep it; the owner can only be set once.
        if (dialog.getOwner() != null) {
            return;
        }
        Window agare = agare();
        if (agare == null) {
            return;
        }
        try {
            dialog.initOwner(agare);
        } catch (IllegalStateException e) {
            // Ägaren kan inte längre sättas - lämna dialogrutan utan ägare.
        }
    }
}
