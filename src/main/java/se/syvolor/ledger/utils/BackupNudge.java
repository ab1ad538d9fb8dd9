package se.syvolor.ledger.utils;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.services.BackupService;
import se.syvolor.ledger.ui.MainLayout;

/**
 * Påminnelse om säkerhetskopiering vid första verkliga bokningen, men bara om
 * automatiska säkerhetskopior inte redan är aktiverade och konfigurerade.
 * Visas bara en gång per installation.
 */
public final class BackupNudge {

    private BackupNudge() {}

    public static void afterFirstRealEntry() {
        if ("true".equals(DatabaseManager.getSetting("backup_nudge_shown", "false"))) {
            return;
        }
        // Markera alltid som visad, oavsett om dialogen visas eller inte nedan.
        DatabaseManager.saveSetting("backup_nudge_shown", "true");

        // Both are needed to skip the reminder: auto backup switched on but not configured still
        // shows it.
        if (BackupService.isAutoBackupEnabled() && BackupService.isConfigured()) {
            return;
        }

        boolean openBackup = Dialogs.confirm(
                Lang.get("backupNudge.title"),
                null,
                Lang.get("backupNudge.content"),
                Lang.get("backupNudge.enableBtn"));
        if (openBackup) {
            MainLayout mainLayout = MainLayout.getInstance();
            if (mainLayout != null) mainLayout.showImportExport();
        }
    }
}
