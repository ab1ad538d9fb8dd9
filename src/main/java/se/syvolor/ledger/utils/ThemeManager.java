package se.syvolor.ledger.utils;

import java.net.URL;

import javafx.scene.Scene;
import javafx.scene.control.DialogPane;

import se.syvolor.ledger.database.DatabaseManager;

/**
 * ThemeManager - Hanterar ljust/mörkt tema för applikationen.
 * Centraliserar all tema-hantering.
 */
public class ThemeManager {

    private static Scene currentScene;
    private static boolean isDarkMode = false;

    private static final String LIGHT_THEME = "/light-theme.css";
    private static final String DARK_THEME = "/dark-theme.css";

    /**
     * Initialiserar ThemeManager med huvudscenen.
     * Anropa detta en gång vid uppstart.
     *
     * @param scene Huvudscenen
     */
    public static void initialize(Scene scene) {
        // The scene must be set before the saved setting is applied, or applyTheme only logs an
        // error.
        currentScene = scene;

        // Ladda sparad temaföreinställning
        String savedTheme = DatabaseManager.getSetting("theme", "light");
        // Any stored value other than "dark" selects the light theme.
        isDarkMode = "dark".equals(savedTheme);

        applyTheme();
    }

    /**
     * Växlar mellan ljust och mörkt läge.
     */
    public static void toggleTheme() {
        isDarkMode = !isDarkMode;
        // The new theme is applied before the preference is saved; if initialize was not called,
        // only the flag and setting change.
        applyTheme();
        saveThemePreference();
    }

    /**
     * Applicerar det nuvarande temat på scenen.
     */
    private static void applyTheme() {
        if (currentScene == null) {
            System.err.println("ThemeManager not initialized!");
            return;
        }
        applyTheme(currentScene);
    }

    /**
     * Applicerar det nuvarande temat på vilken scen som helst.
     *
     * @param scene Scenen att applicera tema på
     */
    public static void applyTheme(Scene scene) {
        if (scene == null) {
            System.err.println("Cannot apply theme to null scene!");
            return;
        }

        // Rensa nuvarande stilmallar
        scene.getStylesheets().clear();

        // Välj rätt stilmall baserat på läge
        String stylesheet = isDarkMode ? DARK_THEME : LIGHT_THEME;

        try {
            URL resource = ThemeManager.class.getResource(stylesheet);
            if (resource != null) {
                String css = resource.toExternalForm();
                scene.getStylesheets().add(css);

                // Debug info
                System.out.println("✓ Theme applied to scene: " + (isDarkMode ? "DARK" : "LIGHT"));
            } else {
                System.err.println("✗ Theme stylesheet not found in resources: " + stylesheet);
            }
        } catch (Exception e) {
            System.err.println("✗ Failed to load theme: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Applicerar tema på en DialogPane.
     *
     * @param dialogPane DialogPane att applicera tema på
     */
    public static void applyTheme(DialogPane dialogPane) {
        if (dialogPane == null) {
            return;
        }

        // Rensa nuvarande stilmallar
        dialogPane.getStylesheets().clear();

        // Välj rätt stilmall baserat på läge
        String stylesheet = isDarkMode ? DARK_THEME : LIGHT_THEME;

        URL resource = ThemeManager.class.getResource(stylesheet);
        if (resource != null) {
            dialogPane.getStylesheets().add(resource.toExternalForm());
        } else {
            System.err.println("✗ Theme stylesheet not found in resources: " + stylesheet);
        }
    }

    /**
     * Sparar temaföreinställningen i databasen.
     */
    private static void saveThemePreference() {
        DatabaseManager.saveSetting("theme", isDarkMode ? "dark" : "light");
    }

    /**
     * Kontrollerar om mörkt läge är aktivt.
     *
     * @return true om mörkt läge är aktivt
     */
    public static boolean isDarkMode() {
        return isDarkMode;
    }

    /**
     * Sätter temaläget.
     *
     * @param darkMode true för mörkt läge, false för ljust läge
     */
    public static void setDarkMode(boolean darkMode) {
        // Only a real change reapplies the theme and writes the setting.
        if (isDarkMode != darkMode) {
            isDarkMode = darkMode;
            applyTheme();
            saveThemePreference();
        }
    }
}
