/*
 * Drives a full start of the program on the JavaFX thread. It waits for the first-run window,
 * saves the settings that window would save, and closes it. It then opens the settings view in the
 * main window and checks that the cash method, automatic backup and chosen backup folder are shown
 * there.
 */
package se.syvolor.ledger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.services.BackupService;
import se.syvolor.ledger.utils.Lang;

class StartWindowTest extends DataFolderTest {

    @Test
    void mainWindowIsBuiltAfterTheWizardAndShowsWhatItSaved() throws Exception {
        Path backups = Files.createDirectories(dataDir.resolve("backups"));
        // The Stage has to be created on the JavaFX thread, hence Fx.call.
        Stage main = Fx.call(Stage::new);
        // Uses runLater, not Fx.call, so the test goes on while start is still in progress and can
        // find the wizard.
        Platform.runLater(() -> new RBS().start(main));
        // The wizard is taken to be any showing window other than main.
        Stage wizard = await(() -> (Stage) Window.getWindows().stream()
            .filter(w -> w != main && w.isShowing()).findFirst().orElse(null));
        // What the wizard saves on "Börja bokföra"
        DatabaseManager.saveSetting("bookkeeping_method", "KONTANT");
        DatabaseManager.saveSetting("bookkeeping_method_confirmed", "true");
        BackupService.setBackupPath(backups.toString());
        BackupService.setAutoBackupEnabled(true);
        DatabaseManager.saveSetting("onboarding_completed", "true");
        Fx.run(wizard::close);
        await(() -> main.isShowing() ? main : null);
        try {
            TabPane tabs = Fx.call(() -> {
                // Finds the settings button by its localized text and fires it. The tab pane is
                // then reached through the scroll pane's content.
                main.getScene().getRoot().lookupAll(".menu-btn").stream().map(n -> (Button) n)
                    .filter(b -> Lang.get("nav.settings").equals(b.getText())).findFirst().orElseThrow().fire();
                return (TabPane) ((Parent) ((ScrollPane) main.getScene().getRoot().lookup(".scroll-pane")).getContent())
                    .lookup(".settings-tabs");
            });
            // The first tab must hold a combo box whose value is the localized cash method.
            assertTrue(Fx.call(() -> tabs.getTabs().get(0).getContent().lookupAll(".combo-box").stream()
                .anyMatch(n -> Lang.get("settings.method.cash").equals(((ComboBox<?>) n).getValue()))));
            // Copies the nodes on the JavaFX thread, so the checks below work on a fixed snapshot.
            List<Node> data = Fx.call(() -> List.copyOf(tabs.getTabs().get(1).getContent().lookupAll("*")));
            assertTrue(data.stream().anyMatch(n -> n instanceof CheckBox c
                && Lang.get("settings.autoBackupCheck").equals(c.getText()) && c.isSelected()));
            // The backup folder path must appear as the text of some label or other labeled
            // control.
            assertTrue(data.stream().anyMatch(n -> n instanceof Labeled l && backups.toString().equals(l.getText())));
        } finally {
            // Closing in finally keeps a failed check from leaving the window open.
            Fx.run(main::close);
        }
    }

    private static <T> T await(Callable<T> found) throws Exception {
        // Polls up to 300 times with 100 ms pauses, about 30 seconds plus the time of each call,
        // and returns the first non-null result.
        for (int i = 0; i < 300; i++) {
            T t = Fx.call(found);
            if (t != null) return t;
            Thread.sleep(100);
        }
        throw new AssertionError("not shown");
    }
}
