/*
 * Guides the user through restoring a backup in a fixed order: instructions, folder choice, backup
 * choice, confirmation, and then BackupService.performRestore. Cancelling a picker, or finding no
 * backups, returns before any restore is attempted. Only a successful restore reaches System.exit.
 * The class holds one static entry point and cannot be instantiated.
 */
package se.syvolor.ledger.ui.dialogs;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import se.syvolor.ledger.services.BackupService;
import se.syvolor.ledger.utils.Dialogs;
import se.syvolor.ledger.utils.Lang;

/**
 * Shared "restore an automated file backup" flow.
 * <p>
 * After a successful restore (see {@link BackupService#performRestore}) this
 * flow always ends with {@link System#exit(int)}, with the user told to start
 * the app manually afterwards.
 */
public final class RestoreFlow {

    private RestoreFlow() {}

    /**
     * Runs the full restore-from-backup flow (instructions, folder picker,
     * backup picker, confirmation, actual restore, user notification), using
     * {@code window} as owner of the folder picker.
     */
    public static void run(Window window) {
        Dialogs.info(Lang.get("settings.restoreInstructHeader"),
                Lang.get("settings.restoreInstructHeader"),
                Lang.get("settings.restoreInstructContent"));

        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(Lang.get("settings.restoreChooserTitle"));
        String currentBackupPath = BackupService.getBackupPath();
        // The chooser starts in the configured backup path when it is non-empty and is a
        // directory; otherwise it starts in the user's home directory.
        File initialDir = (!currentBackupPath.isEmpty() && new File(currentBackupPath).isDirectory())
                ? new File(currentBackupPath)
                : new File(System.getProperty("user.home"));
        // Checked again because the home fallback may also not be a directory, and in that case no
        // initial directory is set.
        if (initialDir.isDirectory()) {
            chooser.setInitialDirectory(initialDir);
        }

        File selectedFolder = chooser.showDialog(window);
        if (selectedFolder == null) return; // user cancelled

        // An empty list means the chosen folder holds nothing that listAvailableBackups
        // recognizes, so the flow stops with an error.
        List<Path> availableBackups = BackupService.listAvailableBackups(selectedFolder.toPath());
        if (availableBackups.isEmpty()) {
            Dialogs.error(null,
                    Lang.get("settings.restoreInvalidHeader"),
                    Lang.get("settings.restoreInvalidContent"));
            return;
        }

        // LinkedHashMap keeps the listing order for the choices. Backups whose readable dates are
        // equal collapse into one entry, and the later path wins.
        LinkedHashMap<String, Path> labels = new LinkedHashMap<>();
        for (Path p : availableBackups) {
            labels.put(BackupService.readableBackupDate(p), p);
        }
        List<String> labelList = new ArrayList<>(labels.keySet());

        // Defaults to the first label; labelList cannot be empty here because availableBackups had
        // at least one entry.
        Optional<String> picked = Dialogs.valj(
                Lang.get("settings.restorePickTitle"),
                Lang.get("settings.restorePickHeader"),
                Lang.get("settings.restorePickContent"),
                labelList.get(0),
                labelList
        );
        if (picked.isEmpty()) return;

        Path selectedBackup = labels.get(picked.get());

        Alert confirm = new Alert(Alert.AlertType.WARNING);
        confirm.setTitle(Lang.get("settings.restoreConfirmTitle"));
        confirm.setHeaderText(Lang.get("settings.restoreConfirmHeader"));
        confirm.setContentText(Lang.get("settings.restoreConfirmContent", picked.get()));

        ButtonType restoreBtn = new ButtonType(Lang.get("settings.restoreConfirmYes"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType(Lang.get("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        confirm.getButtonTypes().setAll(restoreBtn, cancelBtn);

        Optional<ButtonType> result = Dialogs.show(confirm);
        // Closing the alert without pressing a button yields an empty Optional, which counts as
        // cancel; only the restore button proceeds.
        if (result.orElse(cancelBtn) != restoreBtn) {
            return; // user cancelled at the final confirmation step
        }

        BackupService.RestoreResult restoreResult = BackupService.performRestore(selectedBackup);

        // On failure the service's message is shown and the application keeps running.
        if (!restoreResult.success) {
            Dialogs.error(null,
                    Lang.get("settings.restoreFailedHeader"),
                    restoreResult.message);
            return;
        }

        // The ready message is shown and must be dismissed before the process exits.
        Dialogs.info(
                Lang.get("settings.restoreReadyTitle"),
                Lang.get("settings.restoreReadyHeader"),
                Lang.get("settings.restoreReadyContent")
        );

        // Terminate the application; the user starts it again manually.
        System.exit(0);
    }
}
