/*
 * Starts the program's main class with --backup in a child JVM that points at this class's data
 * folder. It checks that the exit code reports failure before a backup folder is saved and success
 * afterwards, with exactly one zip written.
 */
package se.syvolor.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.syvolor.ledger.services.BackupService;

/** `RBS --backup` as the scheduled task starts it, in a process of its own. */
class ScheduledBackupTest extends DataFolderTest {

    private static int runBackup() throws Exception {
        List<String> classPath = Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator));
        // The child reuses this JVM's class path. The entries containing "javafx-" also go on the
        // module path, so javafx.controls can be added as a module.
        String fx = classPath.stream().filter(p -> p.contains("javafx-")).collect(Collectors.joining(File.pathSeparator));
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Ddev.mode=true", "-Dapp.data.path=" + dataDir,
            "--module-path", fx, "--add-modules", "javafx.controls",
            "-cp", String.join(File.pathSeparator, classPath), "se.syvolor.ledger.RBS", "--backup"));
        // inheritIO sends the child's output to the test log, and waitFor returns the child's exit
        // code.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        return p.waitFor();
    }

    @Test
    void backupFlagWritesBackupAndReportsByExitCode(@TempDir Path folder) throws Exception {
        // Relies on the fresh data folder having no backup path saved yet, so this run must come
        // before setBackupPath.
        assertEquals(1, runBackup());                    // no backup folder chosen
        // Saved in the shared data folder, which the child also reads through -Dapp.data.path.
        BackupService.setBackupPath(folder.toString());
        assertEquals(0, runBackup());
        try (Stream<Path> files = Files.list(Path.of(BackupService.getBackupUnitPath()))) {
            assertEquals(1, files.filter(f -> f.toString().endsWith(".zip")).count());
        }
    }
}
