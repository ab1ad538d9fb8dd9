package se.syvolor.ledger;

import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.services.BackupService;
import se.syvolor.ledger.services.LicenseManager;
import se.syvolor.ledger.ui.MainLayout;
import se.syvolor.ledger.ui.dialogs.LicenseDialog;
import se.syvolor.ledger.ui.dialogs.OnboardingWizard;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.ErrorHandler;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * RBS (Rapid Business Suite) - Main Application
 *
 * Format för versionen: X.Y Beta N  (t.ex. "1.0 Beta 2")
 */
public class RBS extends Application {

    // =========================================================================
    // VERSIONSINFO
    // =========================================================================
    /** Produktnamn */
    private static final String APP_TITLE   = "Rapid Business Suite";
    /** Versionsnummer */
    private static final String APP_VERSION = "1.0 Beta 7";

    /** Returnerar appens versionssträng. */
    public static String getVersion() { return APP_VERSION; }
    // =========================================================================

    private static final int MIN_WIDTH  = 1200;
    private static final int MIN_HEIGHT = 700;

    public static void main(String[] args) {
        // Aktivera produktions-läge när appen inte körs i utvecklingsläge
        if (!PathManager.isDevMode())
            System.setProperty(PathManager.PROD_FLAGGA, "true");

        // Schemalagd backup: kör utan GUI om --backup flaggas
        if (args != null) {
            // Any argument equal to --backup selects headless mode, wherever it appears; the
            // remaining arguments are ignored and launch() is never reached.
            for (String arg : args) {
                if ("--backup".equals(arg)) {
                    runScheduledBackup();
                    return;
                }
            }
        }

        // Setup runs before launch() so a failed database or directory setup stops the process
        // before any window or FX thread exists, and exits with status 1.
        boolean initialized = initializeApplication();
        if (!initialized) {
            System.err.println("✗ Kritiskt fel vid initialisering — appen kan inte starta.");
            System.exit(1);
        }
        launch(args);
    }

    // ── Schemalagd backup ─────────────────────────────────────────────────────

    /**
     * Kör backup utan GUI – anropas med flaggan --backup.
     * Avslutar processen med kod 0 vid lyckad backup, annars 1.
     */
    private static void runScheduledBackup() {
        try {
            new java.io.File(PathManager.getAppDataDir()).mkdirs();
            new java.io.File(PathManager.getDatabaseDir()).mkdirs();
            new java.io.File(PathManager.getAttachmentsDir()).mkdirs();
            new java.io.File(PathManager.getLogsDir()).mkdirs();

            DatabaseManager.initialize();
            DatabaseManager.setupTables();

            // The backup path skips applyPendingRestore, so a scheduled run backs up the current
            // database even if a restore is waiting for the next GUI start.
            BackupService.BackupResult result = BackupService.performBackup("SCHEMALAGD");
            if (result.success)
                System.out.println("✓ Schemalagd backup klar: " + result.message);
            else
                System.out.println("✗ Schemalagd backup misslyckades: " + result.message);

            DatabaseManager.checkpointOnShutdown();
            // The exit code reports the backup result to the caller: 0 on success, 1 on failure.
            // The checkpoint runs first because System.exit skips stop().
            System.exit(result.success ? 0 : 1);
        } catch (Exception e) {
            // A thrown exception also exits with 1, but here the database is not checkpointed.
            System.err.println("✗ Schemalagd backup-fel: " + e.getMessage());
            System.exit(1);
        }
    }

    // ── Initialisering ────────────────────────────────────────────────────────

    private static boolean initializeApplication() {
        try {
            new java.io.File(PathManager.getAppDataDir()).mkdirs();
            new java.io.File(PathManager.getDatabaseDir()).mkdirs();
            new java.io.File(PathManager.getAttachmentsDir()).mkdirs();
            new java.io.File(PathManager.getLogsDir()).mkdirs();

            // Återställ databas från väntande backup om det finns en sådan
            BackupService.applyPendingRestore();

            DatabaseManager.initialize();
            DatabaseManager.setupTables();

            // With no saved setting, the language falls back to "sv".
            String savedLang = DatabaseManager.getSetting("language", "sv");
            Lang.setLocale(new Locale(savedLang));

            System.out.println("✓ Application initialized successfully");
            System.out.println("  - App Data: " + PathManager.getAppDataDir());
            System.out.println("  - Database: " + PathManager.getDatabasePath());
            return true;
        } catch (Exception e) {
            System.err.println("✗ Failed to initialize application: " + e.getMessage());
            ErrorHandler.loggaTekniskt(e);
            return false;
        }
    }

    @Override
    public void start(Stage primaryStage) {
        try {
            // Ladda app-ikon
            loadAppIcon(primaryStage);

            // Registrera primaryStage för Dialogs-klassen
            Dialogs.setHuvudfonster(primaryStage);

            // Auto-backup i bakgrunden (körs om backup är aktiverat)
            Thread backupThread = new Thread(() -> {
                try {
                    BackupService.performAutoBackupIfEnabled();
                } catch (Exception e) {
                    System.err.println("⚠ Auto-backup failed: " + e.getMessage());
                }
            });
            backupThread.setDaemon(true);
            backupThread.setName("RBS-AutoBackup");
            backupThread.start();

            // Licenskontroll:

            // 1. Onboarding-wizard: visas när den behövs
            if (OnboardingWizard.isNeeded()) {
                new OnboardingWizard().showAndWait();
                // Appen tillåts köra oavsett om wizarden genomförts eller avbrutits
            }

            // Huvudfönstrets vyer byggs efter wizarden, så att de läser dess sparade värden
            MainLayout mainLayout = new MainLayout();
            BorderPane root = mainLayout.getLayout();
            Scene scene = new Scene(root);
            ThemeManager.initialize(scene);
            mainLayout.updateThemeButtonText();

            // 2. Utgången testperiod: visa aktiveringsdialogrutan
            LicenseManager.LicenseStatus status = LicenseManager.getStatus();
            if (status == LicenseManager.LicenseStatus.TRIAL_EXPIRED) {
                LicenseDialog dlg = new LicenseDialog(true);
                dlg.showAndWait();
                // Returning here leaves the stage unshown. Once the last dialog closes, JavaFX by
                // default ends the application and calls stop().
                if (!dlg.wasActivated()) return; // Visa inte huvudfönstret om licens ej aktiverades
            }

            // Uppdatera titellisten
            boolean devMode = PathManager.isDevMode();
            String suffix;
            // Dev mode takes precedence over the trial suffix, so a trial count is never shown in
            // dev mode.
            if (devMode) {
                suffix = "  ⚠ TESTLÄGE — " + PathManager.getAppDataDir();
            } else if (status == LicenseManager.LicenseStatus.TRIAL_ACTIVE) {
                long dagar = LicenseManager.getTrialDaysRemaining();
                suffix = "  —  Testperiod (" + dagar + " dagar kvar)";
            } else {
                suffix = "";   // Inget extra i titeln
            }
            primaryStage.setTitle(APP_TITLE + " v" + APP_VERSION + suffix);
            primaryStage.setScene(scene);
            primaryStage.setMinWidth(MIN_WIDTH);
            primaryStage.setMinHeight(MIN_HEIGHT);

            // Beräkna storlek som 90% av bredden och 85% av höjden på skärmens användbara yta, aldrig under minimum
            Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
            // The size never drops below the minimum. On a 1920x1040 usable area this gives
            // 1728x884; on a 1280x720 area the 1152x612 result is raised to 1200x700.
            double width  = Math.max(MIN_WIDTH,  visualBounds.getWidth()  * 0.90);
            double height = Math.max(MIN_HEIGHT, visualBounds.getHeight() * 0.85);
            primaryStage.setWidth(width);
            primaryStage.setHeight(height);
            // Centrera fönstret på skärmen
            primaryStage.setX(visualBounds.getMinX() + (visualBounds.getWidth()  - width)  / 2);
            primaryStage.setY(visualBounds.getMinY() + (visualBounds.getHeight() - height) / 2);
            primaryStage.show();

            System.out.println("✓ Application started (" + (int)width + "x" + (int)height + ")");

        } catch (Exception e) {
            System.err.println("✗ Failed to start application: " + e.getMessage());
            ErrorHandler.loggaTekniskt(e);
            Dialogs.error(APP_TITLE, null, "Programmet kunde inte starta: " + e.getMessage());
            Platform.exit();
        }
    }

    /**
     * Laddar app-ikonen för fönsterramen och aktivitetsfältet.
     * Söker först i classpath och därefter i arbetskatalogen.
     */
    private void loadAppIcon(Stage stage) {
        try {
            // Sök i classpath (resources/) — prioritetsordning
            for (String name : new String[]{"/rapid.png", "/icon.png", "/rbs.png"}) {
                java.io.InputStream is = getClass().getResourceAsStream(name);
                if (is != null) {
                    // try-with-resources on an existing variable closes the stream once the Image
                    // has read it, including when Image throws.
                    try (is) {
                        stage.getIcons().add(new Image(is));
                        System.out.println("✔ App icon loaded from classpath: " + name);
                    }
                    return;
                }
            }
            // Sök i arbetskatalogen
            for (String name : new String[]{"rapid.png", "icon.png", "resources/rapid.png"}) {
                java.io.File f = new java.io.File(name);
                if (f.exists()) {
                    // File paths resolve against the current working directory, so this lookup
                    // depends on where the process was started.
                    stage.getIcons().add(new Image(f.toURI().toString()));
                    System.out.println("✔ App icon loaded from: " + f.getAbsolutePath());
                    return;
                }
            }
            System.out.println("⚠ No app icon found — using Java default");
        } catch (Exception e) {
            System.err.println("⚠ Could not load app icon: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        System.out.println("Application closing...");
        // stop() runs only on a normal JavaFX exit. It is the single place in the GUI path that
        // checkpoints the database.
        DatabaseManager.checkpointOnShutdown();
    }
}
