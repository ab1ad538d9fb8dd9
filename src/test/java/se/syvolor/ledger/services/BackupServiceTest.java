/*
 * Tests backup and restore against the shared data folder. Each test gives BackupService its own
 * temporary backup folder and books verifications with attachments the way the program does. One
 * test takes a backup, deletes a verification with its rows and file, restores, and checks that
 * both come back. The others cover pruning to a keep count, a missing attachment file reported as
 * a warning, and refusal when no folder is set.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.utils.PathManager;

class BackupServiceTest extends DataFolderTest {

    /** Bokför som programmet gör och lägger till en bilaga som AdvancedVerificationDialog gör. */
    private static int verificationWithAttachment(String fileName, String content) throws Exception {
        // Books a balanced 100 kr verification dated today. It writes the attachment file where
        // PathManager places files for that id, registers it, and returns the verification id.
        int id = VerificationService.saveVerification(LocalDate.now(), "Kontorsmaterial " + fileName, List.of(
            new TransactionRow(6110, "Kontorsmateriel", 100.0, 0.0),
            new TransactionRow(1930, "Företagskonto", 0.0, 100.0)));
        Path dest = Path.of(PathManager.getAttachmentPath(String.valueOf(id), fileName));
        // The folder for a new id may not exist yet, so it is created first.
        Files.createDirectories(dest.getParent());
        Files.writeString(dest, content);
        LedgerService.addAttachment(String.valueOf(id), dest.toString(), fileName);
        return id;
    }

    /**
     * True only when exactly one verification row has this id.
     */
    private static boolean verificationExists(int id) throws Exception {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM verifications WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) == 1;
            }
        }
    }

    @Test
    void backupThenRestoreBringsBackDeletedVerificationWithAttachment(@TempDir Path folder) throws Exception {
        // Every test sets its own backup folder, because the data folder and its settings are
        // shared by all tests in the class.
        BackupService.setBackupPath(folder.toString());
        int id = verificationWithAttachment("kvitto.pdf", "kvitto-innehåll");
        Path file = Path.of(LedgerService.getAttachments(String.valueOf(id)).get(0).filePath);
        // The backup is taken while the verification and its file still exist.
        BackupService.BackupResult backup = BackupService.performBackup();
        assertTrue(backup.success, backup.message);

        // Dataförlust efter backupen: verifikationen, dess rader och bilagefilen försvinner
        LedgerService.removeAllAttachments(String.valueOf(id));
        try (Connection c = DatabaseManager.getConnection()) {
            // Transactions are deleted before the verification they belong to.
            c.createStatement().executeUpdate("DELETE FROM transactions WHERE verification_id = " + id);
            c.createStatement().executeUpdate("DELETE FROM verifications WHERE id = " + id);
        }
        // Files.delete throws NoSuchFileException if the file is gone, so this step also expects
        // removeAllAttachments to leave the file on disk.
        Files.delete(file);
        assertFalse(verificationExists(id));

        List<Path> backups = BackupService.listAvailableBackups(folder);
        // Exactly one backup, because this test's folder started empty.
        assertEquals(1, backups.size());
        BackupService.RestoreResult restore = BackupService.performRestore(backups.get(0));
        assertTrue(restore.success, restore.message);
        // The verification is checked only after applyPendingRestore and a new initialize, the
        // steps that complete the restore here.
        BackupService.applyPendingRestore();
        DatabaseManager.initialize();

        assertTrue(verificationExists(id));
        List<LedgerService.Attachment> attachments = LedgerService.getAttachments(String.valueOf(id));
        assertEquals(1, attachments.size());
        // Matching content shows the file itself came back, not just its record.
        assertEquals("kvitto-innehåll", Files.readString(Path.of(attachments.get(0).filePath)));
        // After the restore is applied, the staging folder must no longer be in the data folder.
        assertFalse(Files.exists(dataDir.resolve("pending-restore")));
    }

    @Test
    void keepCountPrunesOldestBackups(@TempDir Path folder) {
        BackupService.setBackupPath(folder.toString());
        BackupService.setKeepCount(2);
        assertTrue(BackupService.performBackup().success);
        // Taken while only one backup exists, so index 0 is that first backup.
        Path oldest = BackupService.listAvailableBackups(folder).get(0);
        assertTrue(BackupService.performBackup().success);
        assertTrue(BackupService.performBackup().success);

        // Listed from getBackupUnitPath, where the pruning is checked.
        List<Path> left = BackupService.listAvailableBackups(Path.of(BackupService.getBackupUnitPath()));
        assertEquals(2, left.size());
        assertFalse(left.contains(oldest));
        // The two kept backups must also have different readable dates.
        assertEquals(2, left.stream().map(BackupService::readableBackupDate).distinct().count());
        // Set back to 10 so the three backups here do not cause pruning in later tests of this
        // data folder.
        BackupService.setKeepCount(10);
    }

    @Test
    void missingAttachmentGivesWarningNotFailure(@TempDir Path folder) throws Exception {
        BackupService.setBackupPath(folder.toString());
        int id = verificationWithAttachment("borta.pdf", "x");
        // Only the file is removed. The attachment record stays, so backup finds a record without
        // a file.
        Files.delete(Path.of(LedgerService.getAttachments(String.valueOf(id)).get(0).filePath));

        BackupService.BackupResult result = BackupService.performBackup();
        assertTrue(result.success, result.message);
        assertTrue(result.harVarningar());
        // Each missing file is listed as "V" plus the verification id and the file name, such as
        // "V3: borta.pdf".
        assertTrue(result.saknadeBilagor.contains("V" + id + ": borta.pdf"), result.saknadeBilagor.toString());
    }

    @Test
    void noFolderIsRefusedAndScheduledFailureLeavesReminder() throws Exception {
        // An empty path counts as no folder chosen.
        BackupService.setBackupPath("");
        assertFalse(BackupService.performBackup().success);
        assertFalse(BackupService.performBackup("SCHEMALAGD").success);
        // After both refused runs, the last of them scheduled, a BACKUP_FAILED reminder must be
        // active.
        assertTrue(ReminderService.getActiveReminders().stream()
            .anyMatch(r -> "BACKUP_FAILED".equals(r.getType())));
    }
}
