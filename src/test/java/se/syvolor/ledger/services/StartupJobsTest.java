/*
 * Covers what happens when the application starts on a data folder: onboarding detection, the
 * trial licence and key checks, the bug-report archive, help and about texts in both languages,
 * and the stored theme and language. Tests that change process-wide state, such as system
 * properties, the Lang locale or the default Locale, restore it in finally blocks. A restart is
 * imitated by building a new Scene, or by re-reading the language setting after clearing the
 * bundle cache.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.BookkeepingMethod;
import se.syvolor.ledger.ui.dialogs.AboutDialog;
import se.syvolor.ledger.ui.dialogs.OnboardingWizard;
import se.syvolor.ledger.ui.views.HelpView;
import se.syvolor.ledger.utils.AccountingMethodGate;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.ThemeManager;

class StartupJobsTest extends DataFolderTest {

    @Test
    void newFolderNeedsOnboardingAndWhatTheWizardSavesEndsIt() throws Exception {
        assertTrue(OnboardingWizard.isNeeded());
        // The wizard is only constructed; the values below are saved directly rather than through
        // its pages.
        Fx.run(OnboardingWizard::new);
        Path backups = Files.createDirectories(dataDir.resolve("backups"));
        Map<String, String> saved = Map.of("company_name", "Syvolor Snickeri", "company_org", "800101-1234",
            "company_address", "Storgatan 1", "company_postal", "35230", "company_city", "Växjö",
            "company_email", "info@syvolor.example");
        saved.forEach(DatabaseManager::saveSetting);
        DatabaseManager.saveSetting("bookkeeping_method", "KONTANT");
        DatabaseManager.saveSetting("bookkeeping_method_confirmed", "true");
        BackupService.setBackupPath(backups.toString());
        BackupService.setAutoBackupEnabled(true);
        DatabaseManager.saveSetting("onboarding_completed", "true");

        assertFalse(OnboardingWizard.isNeeded());
        Map<String, String> info = DatabaseManager.getCompanyInfo();
        // Company keys come back from getCompanyInfo without their company_ prefix.
        saved.forEach((key, value) -> assertEquals(value, info.get(key.substring("company_".length())), key));
        assertEquals(BookkeepingMethod.KONTANT, BookkeepingMethod.current());
        assertTrue(AccountingMethodGate.ensureConfirmedBeforeInvoicing());
        assertEquals(backups.toString(), BackupService.getBackupPath());
        assertTrue(BackupService.isAutoBackupEnabled());

        // With the flag deleted, isNeeded still answers false, and after that call the flag reads
        // true again.
        DatabaseManager.deleteSetting("onboarding_completed");
        assertFalse(OnboardingWizard.isNeeded());
        assertEquals("true", DatabaseManager.getSetting("onboarding_completed", "false"));
    }

    @Test
    void newFolderRunsASixtyDayTrialThatDevModeCanExpire() {
        // A new folder starts an active trial with 60 days left, and the status text shows the
        // number.
        assertEquals(LicenseManager.LicenseStatus.TRIAL_ACTIVE, LicenseManager.getStatus());
        assertEquals(60, LicenseManager.getTrialDaysRemaining());
        assertTrue(LicenseManager.getStatusDescription().contains("60"));
        // dev.trial.remaining overrides the days left: -1 gives an expired trial, 0 still counts
        // as active, and with dev.mode false the override is ignored. The finally block sets
        // dev.mode back to true and removes the override for later tests.
        try {
            System.setProperty("dev.trial.remaining", "-1");
            assertEquals(LicenseManager.LicenseStatus.TRIAL_EXPIRED, LicenseManager.getStatus());
            System.setProperty("dev.trial.remaining", "0");
            assertEquals(LicenseManager.LicenseStatus.TRIAL_ACTIVE, LicenseManager.getStatus());
            System.setProperty("dev.trial.remaining", "-1");
            System.setProperty("dev.mode", "false");
            assertEquals(LicenseManager.LicenseStatus.TRIAL_ACTIVE, LicenseManager.getStatus());
        } finally {
            System.setProperty("dev.mode", "true");
            System.clearProperty("dev.trial.remaining");
        }
        // Once the override is removed, the count is 60 again.
        assertEquals(60, LicenseManager.getTrialDaysRemaining());
    }

    @Test
    void wrongLicenceKeysAreRefusedAndNothingIsStored() {
        // A well-formed but wrong key, a blank name or key, and nulls are all refused. Nothing is
        // recorded: there is no licence, the name is empty and the status is not LICENSED.
        assertFalse(LicenseManager.activateLicense("Syvolor Snickeri", "RBS-AAAAA-BBBBB-CCCCC-DDDDD"));
        assertFalse(LicenseManager.activateLicense("Syvolor Snickeri", "   "));
        assertFalse(LicenseManager.activateLicense("  ", "RBS-AAAAA-BBBBB-CCCCC-DDDDD"));
        assertFalse(LicenseManager.activateLicense(null, null));
        assertFalse(LicenseManager.isLicensed());
        assertEquals("", LicenseManager.getLicenseName());
        assertNotEquals(LicenseManager.LicenseStatus.LICENSED, LicenseManager.getStatus());
    }

    @Test
    void bugReportZipLandsInTheDataFolderWithItsEntriesAndNoSensitiveSettings() throws Exception {
        // A phone number is saved so the report can be checked against it.
        DatabaseManager.saveSetting("company_phone", "070-9998877");
        Path logs = Files.createDirectories(Path.of(PathManager.getLogsDir()));
        Files.writeString(logs.resolve("rbs.log"), "loggrad");
        // A log file is placed in the logs folder first, so the report has one to copy.
        Path zip = BugReportService.generateReport("Knappen gör inget", Path.of(PathManager.getAppDataDir()));

        // The archive is written directly into the folder given as the second argument, here the
        // data folder.
        assertEquals(dataDir, zip.getParent());
        // Entries are read as UTF-8 text into a TreeMap, so the key list below is in sorted name
        // order.
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : z.stream().toList()) {
                try (InputStream in = z.getInputStream(e)) {
                    entries.put(e.getName(), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        assertEquals(List.of("01_problem_description.txt", "02_system_info.txt", "03_rbs_settings.txt",
            "04_database_stats.txt", "logs/rbs.log"), List.copyOf(entries.keySet()));
        assertEquals("Knappen gör inget", entries.get("01_problem_description.txt"));
        assertEquals("loggrad", entries.get("logs/rbs.log"));
        // No entry, the settings dump included, may contain the saved phone number.
        assertFalse(String.join("\n", entries.values()).contains("070-9998877"));
    }

    @Test
    void aboutDialogAndHelpViewBuildWithEveryTextInBothLanguages() throws Exception {
        try {
            for (String lang : List.of("sv", "en")) {
                Lang.setLocale(new Locale(lang));
                // The about dialog is only built, to show it constructs without failing; texts are
                // gathered from the help view alone.
                List<String> texts = Fx.call(() -> {
                    new AboutDialog();
                    List<String> out = new ArrayList<>();
                    texts(new HelpView().getView(), out);
                    return out;
                });
                assertTrue(texts.size() > 50, lang);
                // No text may hold a bracketed dotted key: letters, a dot, then letters, digits,
                // underscores or dots, inside square brackets. (?s) lets the check span texts with
                // line breaks, and null texts are skipped.
                assertEquals(List.of(), texts.stream()
                    .filter(t -> t != null && t.matches("(?s).*\\[[a-zA-Z]+\\.[A-Za-z0-9_.]+\\].*")).toList(), lang);
            }
        } finally {
            // The locale is put back to Swedish even when an assertion fails.
            Lang.setLocale(new Locale("sv"));
        }
    }

    @Test
    void themeSwitchChangesTheStylesheetAndTheChoiceSurvivesARestart() throws Exception {
        // Stylesheets are compared as the external URL strings of the two theme resources.
        String light = getClass().getResource("/light-theme.css").toExternalForm();
        String dark = getClass().getResource("/dark-theme.css").toExternalForm();
        // A fresh scene starts with the light sheet only.
        assertEquals(List.of(light), startScene());
        // Toggling replaces the sheet rather than adding one, and the next fresh scene starts
        // dark, so the choice was kept.
        assertEquals(List.of(dark), Fx.call(() -> {
            Scene scene = new Scene(new Pane());
            ThemeManager.initialize(scene);
            ThemeManager.toggleTheme();
            return List.copyOf(scene.getStylesheets());
        }));
        assertEquals(List.of(dark), startScene());
        assertTrue(ThemeManager.isDarkMode());
        // Toggling back makes later scenes start light again.
        Fx.run(ThemeManager::toggleTheme);
        assertEquals(List.of(light), startScene());
    }

    @Test
    void savedLanguageIsInForceAfterARestartWhateverTheSystemLanguage() throws Exception {
        Locale system = Locale.getDefault();
        String key = "nav.settings";
        // Both bundles are loaded without locale fallback, so each text comes from its own lookup,
        // and the two must differ.
        String en = bundle(Locale.ENGLISH).getString(key);
        String sv = bundle(new Locale("sv")).getString(key);
        assertNotEquals(en, sv);
        try {
            DatabaseManager.saveSetting("language", "en");
            restartLanguage();
            assertEquals(en, Lang.get(key));
            // The system default becomes English before Swedish is chosen, showing that the saved
            // setting wins over the system locale.
            Locale.setDefault(Locale.ENGLISH);
            DatabaseManager.saveSetting("language", "sv");
            restartLanguage();
            assertEquals(sv, Lang.get(key));
        } finally {
            Locale.setDefault(system);
            Lang.setLocale(new Locale("sv"));
        }
        // Both message files must define exactly the same keys.
        assertEquals(keys("/messages.properties"), keys("/messages_en.properties"));
    }

    /**
     * Imitates a start: builds a new scene, lets ThemeManager.initialize style it and returns its
     * stylesheets.
     */
    private static List<String> startScene() throws Exception {
        return Fx.call(() -> {
            Scene scene = new Scene(new Pane());
            ThemeManager.initialize(scene);
            return List.copyOf(scene.getStylesheets());
        });
    }

    /**
     * Imitates a restart: clears cached bundles and sets Lang from the saved language, or Swedish
     * when none is saved.
     */
    private static void restartLanguage() {
        ResourceBundle.clearCache();
        Lang.setLocale(new Locale(DatabaseManager.getSetting("language", "sv")));
    }

    /**
     * With the no-fallback control, a missing bundle does not fall back to the default locale, so
     * the result does not depend on the machine's language.
     */
    private static ResourceBundle bundle(Locale locale) {
        return ResourceBundle.getBundle("messages", locale,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /**
     * Loads a properties resource and returns its keys in sorted order.
     */
    private static java.util.Set<Object> keys(String resource) throws Exception {
        Properties p = new Properties();
        try (InputStream in = StartupJobsTest.class.getResourceAsStream(resource)) {
            p.load(in);
        }
        return new java.util.TreeSet<>(p.keySet());
    }

    /**
     * Collects label texts depth-first. Controls are not entered through their children, so skin
     * internals are skipped. Scroll pane and titled pane content and accordion panes are followed
     * explicitly. A TitledPane is itself Labeled, so its title is added before its content.
     */
    private static void texts(Node node, List<String> out) {
        if (node instanceof Labeled l) out.add(l.getText());
        if (node instanceof ScrollPane sp && sp.getContent() != null) texts(sp.getContent(), out);
        if (node instanceof TitledPane tp && tp.getContent() != null) texts(tp.getContent(), out);
        if (node instanceof Accordion a) a.getPanes().forEach(p -> texts(p, out));
        if (node instanceof Parent p && !(node instanceof Control)) p.getChildrenUnmodifiable().forEach(c -> texts(c, out));
    }
}
